/*
 * Turns parsed script syntax trees (ANTLR CommonTree nodes, told apart by numeric token types)
 * into generated script text and JSON criteria. getExpressionString sends each node type to a
 * builder for fetches, inserts, invoke tasks, collections, maps or calls, and getCriteriaString
 * renders conditions. The two recurse into each other and resolve names against the current form
 * view, special variables and workflow variables, writing metaDataTemplate placeholders instead of
 * raw names. Builders fill HashMaps keyed by placeholders such as "<PARAMETERS>" and pass them to
 * the template's getSyntaxDef. buildCriteriaJSONArray, the map-returning getFunction and the
 * visual bean methods emit JSON forms instead, and all lookups go through the referencer.
 */
package com.zoho.deluge.generator;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.BuiltInUtil;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.Util;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import java.util.HashMap;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.v1.integration.properties.InvokeAPIMetaDetails;
import com.zoho.deluge.validate.ExpressionValidator;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.util.OperatorConstants;
import java.util.logging.Level;
import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.function.DelugeFunctions;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeFunctionsExtractor;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeInteractor;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.services.config.Function;
import com.zoho.workengine.services.config.FunctionsConfig;
import com.zoho.workengine.services.config.Param;
import com.zoho.workengine.services.config.Service;
import com.zoho.workengine.services.invokeaction.ActionElementsBean;
import com.zoho.workengine.services.invokeaction.InvokeActionInterface;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import org.json.JSONObject;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import java.util.Hashtable;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import java.util.ArrayList;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import java.util.Set;

/**
 * Builds criteria and expression strings from syntax trees, resolving form components,
 * workflow variables and special variables into generated code.
 */
public class ExpressionGenerator {
	private static final String IS_EXPRESSION = "isExpression";
	JSONArray criteriaJSONs = new JSONArray();
	private static Logger logger = Logger.getLogger(ExpressionGenerator.class.getName());
	/**
	 * Holds the lookups this class relies on: symbol tables, the current and related form views,
	 * the syntax template object, and the connection and function services. Nothing here checks it
	 * for null, and most methods dereference it, so callers must pass a fully set-up referencer.
	 */
	private DelugeReferencer reference = null;
	/**
	 * Source of the placeholder strings that generated text uses in place of form, component,
	 * variable, connection and function names.
	 */
	MetaDataTemplate metaDataTemplate = null;

	ExpressionGenerator(DelugeReferencer reference, MetaDataTemplate metaDataTemplate) {
		this.reference = reference;
		this.metaDataTemplate = metaDataTemplate;
	}

	/**
	 * Creates a separate generator on every call; no instance is cached or shared, so each caller
	 * gets its own criteriaJSONs array.
	 */
	public static ExpressionGenerator getInstance(DelugeReferencer reference, MetaDataTemplate metaDataTemplate) {
		return new ExpressionGenerator(reference, metaDataTemplate);
	}

	/**
	 * Reads the symbol table from the referencer on each call; it is the same object the private
	 * getSymbolTable returns.
	 */
	public SymbolTable getAppBean() {
		return reference.getSymbolTable();
	}

	public DelugeReferencer getReferencer() {
    return reference;
	}

  //criteria string
	public String getCriteriaString(CommonTree criteriaTree) {
		// Scopes bare names to the referencer's current form view, which may be null, and renders
		// the tree as a left-hand expression.
		return  getCriteriaString(criteriaTree, getNView());
	}


  public String getCriteriaString(CommonTree criteriaTree, NView formBean) {
    return getCriteriaString(criteriaTree, formBean, Boolean.TRUE);
  }

  /**
   * Renders a condition tree as text, choosing by shape: a leaf naming a component of formBean, a
   * single-child node, a filter node (type 140), a two-child 753/752 node, a 48/191 fetch node, a
   * relation operator node, or anything else through getExpressionString. isLeftExpr marks which
   * side of a relation is being rendered. It enables lookup-path expansion on the left and
   * variable-template resolution on the right.
   */
  public String getCriteriaString(CommonTree criteriaTree, NView formBean, boolean isLeftExpr) {
    // With a null formBean, or a name that formBean lacks, the leaf is handled by the later
    // branches instead.
    if (criteriaTree.getChildCount() <= 0 && formBean != null && formBean.hasNViewComp(criteriaTree.getText())) {
      return getFormCompID(formBean, criteriaTree.getText());
    }
    else if (criteriaTree.getChildCount() == 1) {
			int operator = criteriaTree.getType();
      // These six node types only wrap their single child, which is rendered in their place with
      // the same scope and side.
      if(operator == 807 || operator == 766 || operator == 354 ||
              operator == 749 || operator == 85 || operator == 86) {
        return getCriteriaString((CommonTree) criteriaTree.getChild(0), formBean, isLeftExpr);
      }
			else if(operator == 754) {
        CommonTree subCriTree = (CommonTree) criteriaTree.getChild(0);
          String criteriaStr = getCriteriaString(subCriTree, formBean, isLeftExpr);
          if(subCriTree.getType() == 753 || subCriTree.getType() == 752) {
            criteriaStr = encloseWithBracket(criteriaStr, Boolean.TRUE);
          }
          return "!"+criteriaStr;
      }
      else if(criteriaTree.getType() == 191 && isLeftExpr && (!isCustomWorkflow() && getNView() != null && getNView().hasNViewComp(criteriaTree.getChild(0).getText()) ||
        (formBean!=null && formBean.hasNViewComp(criteriaTree.getChild(0).getText())))) {
        return getLookupRelatedExpression((CommonTree) criteriaTree.getChild(0),formBean);
      }
			else if(criteriaTree.getType() == 191 && criteriaTree.getChild(0).getType() == 424 && criteriaTree.getChild(0).getChildCount() == 1) {
				String compName = criteriaTree.getChild(0).getChild(0).getText();
				if(getNView() != null && getNView().hasNViewComp(compName)) {
					return metaDataTemplate.getFormCompTemplateStr(compName, true);
				}
        else if(getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable(criteriaTree.getChild(0).getText(), null, compName) && !compName.equals("searchString")) {
          SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable(criteriaTree.getChild(0).getText(), null, compName);
					return "ZC_INPUT."+metaDataTemplate.getSpecialVariableTemplateStr(variable);
        }
				else if(getWfSymbolTable().hasVariable(compName)) {
					return metaDataTemplate.getVariableStr(compName);
				}
				return "ZC_INPUT."+compName;
			}
			else if(operator == 29) {
        CommonTree funcTree = (CommonTree) criteriaTree.getChild(0);
        CommonTree variableTree = (CommonTree) funcTree.getChild(0);
        if(variableTree.getType() != 31 && !ConstantsUtil.isConditionalStatement(funcTree.getText()) && (variableTree.getChildCount() == 0 || variableTree.getType()==191 || variableTree.getType() == 28)) {
          String varIDStr="";
          // For a path receiver, the head decides the starting form. A workflow variable that
          // refers to a form keeps its name. 'input' (any case) starts from the current view
          // unless the workflow is custom. Anything else must be a component of formBean, whose
          // group view or referenced form is followed, so formBean must be non-null on that route.
          if(variableTree.getType()==191 || variableTree.getType() == 28) {
            CommonTree lookupVarTree = (CommonTree) variableTree.getChild(0);
            String lookupVar = lookupVarTree.getText();
            int pathCnt = lookupVarTree.getChildCount();
            NView refNView = null;
            NViewComponent nviewComponent = null;
            if(getWfSymbolTable().isNViewVariable(lookupVar)) {
              refNView = getWfSymbolTable().getRefNView(lookupVar);
              varIDStr = appendString(lookupVar, ".");
            }
            else if(lookupVar.toLowerCase().equals("input")){
              varIDStr = metaDataTemplate.getVariableStr("");
              if(!isCustomWorkflow()) {
                refNView = getNView();
              }
            }
            else {
              nviewComponent = formBean.getNViewCompDetail(lookupVar);
              refNView = nviewComponent.isGroupField() ? nviewComponent.getNView():nviewComponent.getRefNView();
              varIDStr = appendString(getFormCompID(nviewComponent), ".");
            }
            // With no form to walk, only the first path element is appended. It goes in as a
            // special input variable template, as a custom field's sub-component display name, or
            // as raw text.
            if(refNView == null) {
							String varName = lookupVarTree.getChild(0).getText();
              if(lookupVar.toLowerCase().equals("input") && getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable("input", null, varName)) {
                SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable("input", null, varName);
								varIDStr = varIDStr+metaDataTemplate.getSpecialVariableTemplateStr(variable);
              }
              else
              	varIDStr = appendString(varIDStr, (nviewComponent != null && nviewComponent.isCustomField()) ? reference.getExternal().getSubCompDisplayName(nviewComponent.getComponentType(), variableTree.getChild(0).getChild(0).getText()) : variableTree.getChild(0).getChild(0).getText());
            }
            else {
              // A special input variable takes precedence over walking the form, even when a form
              // is available.
              if(lookupVar.toLowerCase().equals("input") && getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable("input", null, lookupVarTree.getChild(0).getText())) {
                SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable("input", null, lookupVarTree.getChild(0).getText());
								varIDStr = varIDStr+metaDataTemplate.getSpecialVariableTemplateStr(variable);
              }
              else {
                // Loads the referenced form's components before any lookup; a load failure is only
                // logged.
                loadNViewCompDetails(refNView);
                // Walks every element except the last. Each element is resolved from the previous
                // component, or from refNView when none has been resolved yet, and appended as
                // placeholder plus '.'. For a head Customer with elements Address and City
                // (pathCnt 2), Address is appended with a dot and City is resolved afterwards from
                // Address's component.
                for (int pathInd = 0; pathInd < pathCnt - 1; pathInd++) {
                  String fieldName = lookupVarTree.getChild(pathInd).getText();
                  nviewComponent = nviewComponent != null ? nviewComponent.getNextComponent(fieldName) : refNView.getNViewCompDetail(fieldName);
                  varIDStr = appendString(varIDStr, getFormCompID(nviewComponent));
                  varIDStr = appendString(varIDStr, ".");
                }if (getAppBean().isMigration() && lookupVarTree.getChild(0) != null && lookupVarTree.getChild(0).getText().equals("null") && pathCnt == 1) {
												varIDStr = appendString(varIDStr, "null");
                }
                else {
                  // The last element becomes a custom field's sub-component display name when the
                  // previous component is custom. Otherwise it becomes the placeholder of the next
                  // component, or of refNView's field when nothing was walked.
                  String lastCompName = lookupVarTree.getChild(pathCnt - 1).getText();
                  if (nviewComponent != null && nviewComponent.isCustomField())
                    varIDStr = appendString(varIDStr,reference.getExternal().getSubCompDisplayName(nviewComponent.getComponentType(), lastCompName));
                  else
                    varIDStr = appendString(varIDStr, nviewComponent != null ? getFormCompID(nviewComponent.getNextComponent(lastCompName)) : getFormCompID(refNView, lastCompName));
                }
              }
            }
            // A second child of type 136 appends '.' + BuiltInUtil.GET_ALL + '()' to the receiver,
            // matching how getFetchField treats the same marker.
            if (variableTree.getChildCount() > 1 && variableTree.getChild(1).getType() == 136)
            {
              varIDStr = appendString(varIDStr, "." + BuiltInUtil.GET_ALL + "()");
            }
          }
          else {
            // In a custom workflow on the right side, a plain receiver that is a workflow variable
            // is resolved as an expression leaf. Otherwise it is re-rendered as a left-hand
            // criteria leaf.
            if (getWfSymbolTable().hasVariable(variableTree.getText()) && isCustomWorkflow() && !isLeftExpr) {
              varIDStr = getExpressionString(variableTree);
            }
            else
              varIDStr = getCriteriaString(variableTree, formBean, Boolean.TRUE);
          }
          // The call text is assembled without spaces: receiver R, name fn and arguments a,b give
          // 'R.fn(a,b)'. With no type 33 argument node the parentheses stay empty.
          varIDStr = appendString(varIDStr, ".");
          varIDStr = appendString(varIDStr, funcTree.getText());
          varIDStr = appendString(varIDStr, "(");
          CommonTree argTree = (CommonTree) funcTree.getFirstChildWithType(33);
          if (argTree != null) {
              varIDStr = appendString(varIDStr, getParamString(argTree));
          }
          varIDStr = appendString(varIDStr, ")");
          return varIDStr;
        }
				else {
					return getExpressionString(criteriaTree);
				}
			}
			else {
				return getExpressionString(criteriaTree);
			}
		} else if(criteriaTree.getType() == 140) {
      CommonTree argTree = (CommonTree) criteriaTree.getFirstChildWithType(33);
      String idStr = getCriteriaString((CommonTree)argTree.getChild(0), formBean, true);
      String criteriaStr = appendStringWithSpace(idStr, "in");
      criteriaStr = criteriaTree.getChild(0).getType()!=772 ?
      appendStringWithSpace(criteriaStr, criteriaTree.getChild(0).getText()) : criteriaStr;
      if(argTree.getChild(1) != null) {
        criteriaStr = appendStringWithSpace(criteriaStr, getExpressionString((CommonTree) argTree.getChild(1)));
      }
      criteriaStr = appendStringWithSpace(criteriaStr, criteriaTree.getChild(1).getText());
      criteriaStr = criteriaTree.getChild(0).getType() == 772 ?
              appendStringWithSpace(criteriaStr, criteriaTree.getChild(0).getText()) : criteriaStr;
      return criteriaStr;
    }
		else if (criteriaTree.getChildCount() == 2 && (criteriaTree.getType() == 753 || criteriaTree.getType() == 752)) {
        // Both operands are rendered as left-hand criteria. Each is bracketed only when the
        // precedence test on the operator text and the operand's top text asks for it, and the two
        // are joined by the mapped operator with template spaces.
        boolean isBracketNeeded = DelugeSyntaxes.isBracketNeeded(criteriaTree.getText(), criteriaTree.getChild(0).getText());
        String criteriaStr = getCriteriaString((CommonTree) criteriaTree.getChild(0), formBean, Boolean.TRUE);
        criteriaStr = encloseWithBracket(criteriaStr, isBracketNeeded);
        criteriaStr = appendStringWithSpace(criteriaStr, DelugeSyntaxes.getOperator(criteriaTree.getText()));
        isBracketNeeded = DelugeSyntaxes.isBracketNeeded(criteriaTree.getText(), criteriaTree.getChild(1).getText());
        String rExprCriStr = getCriteriaString((CommonTree) criteriaTree.getChild(1), formBean, Boolean.TRUE);
      	rExprCriStr = encloseWithBracket(rExprCriStr, isBracketNeeded);
        criteriaStr = appendStringWithSpace(criteriaStr, rExprCriStr);
        return criteriaStr;
    }
    else if (criteriaTree.getType() == 48 || criteriaTree.getType() == 191) {
        return getExpressionString(criteriaTree);
      }
    else {
        // Relation nodes render the left operand as a left expression and the right as a right
        // expression (isLeftExpr false). This switches off lookup expansion and switches on
        // variable-template handling for the value side.
        if(criteriaTree.getChildCount() > 1 && DelugeSyntaxes.isRelationOpr(criteriaTree.getText())) {
          String criteriaStr = getCriteriaString((CommonTree) criteriaTree.getChild(0), formBean, Boolean.TRUE);
          criteriaStr = appendStringWithSpace(criteriaStr, DelugeSyntaxes.getOperator(criteriaTree.getText()));
          String rExprCriStr = getCriteriaString((CommonTree) criteriaTree.getChild(1), formBean, Boolean.FALSE);
          criteriaStr = appendStringWithSpace(criteriaStr, rExprCriStr);
          return criteriaStr;
        }
        else if (!isLeftExpr && criteriaTree.getText().toUpperCase().contains("THISAPP.VARIABLES")){
					// The value is split on dots after removing quotes. Four parts put the group
					// at index 2 and the name at index 3; otherwise the group is '$default' and
					// the name is index 2. 'thisapp.variables.g1.v' gives (g1, v) and
					// 'thisapp.variables.v' gives ($default, v). An unknown variable is returned
					// as the quote-stripped text.
					String variableData = criteriaTree.getText().replaceAll("\"","");
          String groupName = "$default";
          int variableIndex = 2;
          String[] data = variableData.split("\\.");
					if(data.length == 4)
          {
            groupName = data[variableIndex];
            variableIndex+=1;
          }
          String variableName = data[variableIndex];
					if(getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable("THISAPP.VARIABLES", groupName, variableName)) {
						SpecialVariable variable = getReferencer().getSpecialVariableFactory().getSpecialVariable("THISAPP.VARIABLES", groupName, variableName);
      			return metaDataTemplate.getSpecialVariableTemplateStr(variable);
					}
					return variableData;
    		}
				else
      		return getExpressionString(criteriaTree);
    }
  }

	/**
	 * Expands a lookup path that starts at a component of parentNView: the head placeholder, a
	 * dot, then each child in turn. The current component advances only past related or group
	 * components, so later children of a plain field resolve against the same component.
	 * parentNView must contain the head. A custom-field head stops after its first child's
	 * sub-component display name.
	 */
	private String getLookupRelatedExpression(CommonTree expressionTree, NView parentNView)  {
    NView refNView = parentNView;
    int totalInd = expressionTree.getChildCount();
    String exprStr= getFormCompID(refNView, expressionTree.getText());
    NViewComponent nviewComp = refNView.getNViewCompDetail(expressionTree.getText());
    if (nviewComp.isCustomField()) {
      exprStr = appendString(exprStr, ".");
      exprStr = appendString(exprStr, reference.getExternal().getSubCompDisplayName(nviewComp.getComponentType(), expressionTree.getChild(0).getText()));
      return exprStr;
    }
    exprStr = appendString(exprStr, ".");
    for (int exprInd = 0; exprInd < totalInd; exprInd++) {
      CommonTree nodeTree = (CommonTree) expressionTree.getChild(exprInd);
      NViewComponent nodeComp = nviewComp.getNextComponent(nodeTree.getText());
      // Migration mode tolerates an unresolved first child by writing the literal null.
      if (getAppBean().isMigration() && nodeComp == null && exprInd == 0)
      {
        exprStr = appendString(exprStr, "null");
      }
      else{
	      // An unresolved later child under a custom-field predecessor becomes that field's
	      // sub-component display name. The continue also skips the separating dot and the
	      // component advance for this child.
	      if(nodeComp == null && exprInd > 0)
				{
					NViewComponent previousNodeComp = nviewComp.getNextComponent(expressionTree.getChild(exprInd-1).getText());// fetching previous nodes component details
          if(previousNodeComp!=null && previousNodeComp.isCustomField())
					{
						exprStr = appendString(exprStr, reference.getExternal().getSubCompDisplayName(previousNodeComp.getComponentType(), nodeTree.getText()));
						continue;
					}
				}
	      exprStr = appendString(exprStr, getFormCompID(nodeComp));
      }
      // Dots go only between children, so a head H with children a, b and c renders 'H.a.b.c'.
      exprStr = exprInd+1 < totalInd ? appendString(exprStr, ".") : exprStr;
      if (nodeComp != null && (Util.isRelatedComponent(nodeComp) || nodeComp.isGroupField())) {
        nviewComp = nodeComp;
      }
    }
    return exprStr;
  }

	  /**
	   * Renders with no indent, a fresh statement map and isExpression true; any task metadata
	   * written to that map is discarded.
	   */
	  public String getExpressionString(CommonTree expressionTree)  {
    return getExpressionString(expressionTree, "");
  }

  /**
   * Passes the indent through to the task builders, which store it under "<ADDITIONAL_SPACE>".
   */
  public String getExpressionString(CommonTree expressionTree, String tabSpace)  {
    return getExpressionString(expressionTree, tabSpace, new HashMap<String, Object>(), true);
  }


	/**
	 * Central dispatcher. Task and collection node types go to their builders, type 31 handles
	 * variable access under THIS/THISAPP, leaves resolve as names, two-child nodes become
	 * arithmetic or criteria text, and single-child 754 nodes become bracketed negations.
	 * statementMap collects metadata such as functionType and taskName from the builders that
	 * accept it. Unmatched shapes and org-function calls return null.
	 */
	public String getExpressionString(CommonTree expressionTree, String tabSpace,
			HashMap<String, Object> statementMap, boolean isExpression) {
		// Types 29, 135 and 32 hold the call in their first child; the call's metadata lands in
		// the caller's statementMap.
		if (expressionTree.getType() == 29 || expressionTree.getType() == 135
				|| expressionTree.getType() == 32) {
			return getFunction((CommonTree) expressionTree.getChild(0), null, statementMap);
		} else if (expressionTree.getType() == 19) {
			return getCrDataObjectTask(expressionTree);
		} else if (expressionTree.getType() == 26) {
			return getSubFormCrTask(expressionTree);
		} else if (expressionTree.getType() == 139) {
			return getCollectionDeclare(expressionTree);
		} else if (expressionTree.getType() == 13) {
			return getKeyValPair(expressionTree);
		} else if (expressionTree.getType() == 690 || expressionTree.getType() == 11
				|| expressionTree.getType() == 138) {
			return getListDeclare(expressionTree);
		} else if (expressionTree.getType() == 48) {
			return getCrDataObjectFetchFieldTask(expressionTree);
		} else if (expressionTree.getType() == 137 || expressionTree.getType() == 12) {
			return getMapDeclare(expressionTree);
		} else if (expressionTree.getType() == 191 || expressionTree.getType() == 28) {
			return getFetchField(expressionTree);
		} else if (expressionTree.getType() == 49) {
			return getSystemField(expressionTree);
		} else if (expressionTree.getType() == 14) {
			return getInsertTask(expressionTree, tabSpace, statementMap);
		} else if (expressionTree.getType() == 225) {
			return getInvokeUrlTask(expressionTree, tabSpace, statementMap, isExpression);
		} else if (expressionTree.getType() == 226) {
			return getInvokeIntegTask(expressionTree, tabSpace);
		}else if (expressionTree.getType() == 310) {
			return getExecuteShellScriptTask(expressionTree, tabSpace, isExpression);
		}else if (expressionTree.getType() == 27
				|| (expressionTree.getType() == 677 && expressionTree.getChildCount() > 0)) {
			return getAggregateRecord(null, expressionTree);
		}else if (expressionTree.getType() == 87) {
			return getPageScriptLet(expressionTree);
		}else if (expressionTree.getType() == 233) {
			return getInvokeApiTask(expressionTree, tabSpace, statementMap, isExpression);
		}else if (expressionTree.getType() == 235) {
			return getZiaTask(expressionTree, tabSpace, statementMap, isExpression);
		}
		else if (expressionTree.getType() == 237) {
			return getTriggerAIAgent(expressionTree, tabSpace, statementMap, isExpression);
		}
		else if (expressionTree.getType() == 228) {
			return getFtpTask(expressionTree, tabSpace, statementMap, isExpression);
		}
		else if(expressionTree.getType()==31) {
			// Type 31 emits its first child's text, extended by a 37 child. 'variables.<name>' or
			// 'variables.<group>.<name>' becomes a THIS.VARIABLES special-variable template when
			// the first child is THIS (any case), and a THISAPP.VARIABLES template otherwise. Any
			// other 37 text is appended after a dot.
			String returnString = expressionTree.getChild(0).getText();
			if (expressionTree.getFirstChildWithType(37) != null) {
				String exprString = expressionTree.getFirstChildWithType(37).getChild(0).getText();
				// The prefix test is case-sensitive against lower-case 'variables'. Two parts such
				// as 'variables.v' give group '$default' with name v.
				if(exprString.contains(".") && exprString.startsWith("VARIABLES".toLowerCase())) {
					String groupName = "$default";
					int variableIndex = 1;
					String[] data = exprString.split("\\.");
					if(data.length == 3) { // VARIABLES.GROUP.VARIABLE --> size is 3. VARIABLES.VARIABLE --> size is 2
						groupName = data[variableIndex];
						variableIndex++;
					}
					String variableName = data[variableIndex];
					String type = returnString.equalsIgnoreCase("THIS") ? "THIS.VARIABLES": "THISAPP.VARIABLES";
					if(getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable(type, groupName, variableName)) {
						SpecialVariable variable = getReferencer().getSpecialVariableFactory().getSpecialVariable(type, groupName, variableName);
						returnString = metaDataTemplate.getSpecialVariableTemplateStr(variable);
					}
				}
				else {
					returnString += "." + exprString;
				}
			}
			return returnString;
		}
		
		else if (expressionTree.getChildCount() <= 0) {
			
			// Leaves resolve in order. A non-button component of the current view becomes its
			// placeholder, and a special input variable becomes 'ZC_INPUT.' plus its template. Any
			// other text is recorded with setUsedVariable and emitted unchanged.
			String varType = "input";
			String exprStr = "";
			if (getNView() != null && getNView().hasNViewComp(expressionTree.getText()) && !getNView().getNViewCompDetail(expressionTree.getText()).isButtonComponent()) {
				exprStr = getFormCompID(expressionTree.getText()); 
			} else {
					if(getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable(varType, null, expressionTree.getText())) {
						SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable(varType, null, expressionTree.getText());
						return "ZC_INPUT." + metaDataTemplate.getSpecialVariableTemplateStr(variable);
					}
					getWfSymbolTable().setUsedVariable((expressionTree.getText()));
					exprStr = (expressionTree.getText());
				}

			return exprStr;
		}

		
			// Nodes with children reach this point. The parent's text, qualified by the app name
			// (first child) and namespace (the 37 child), is checked as an org function; for
			// example app A, namespace N and parent text f give 'A.N.f'. A match produces no text
			// and falls through to the null return.
			String completeFunctionName = expressionTree.getParent().getText();
			String Appname = expressionTree.getChild(0)!=null?expressionTree.getChild(0).getText():null;
			String NameSpace = expressionTree.getFirstChildWithType(37)!=null?expressionTree.getFirstChildWithType(37).getChild(0).getText():null;
			completeFunctionName = NameSpace!=null?NameSpace+"."+completeFunctionName:completeFunctionName;
			completeFunctionName = Appname!=null?Appname+"."+completeFunctionName:completeFunctionName;
		
		if(FunctionsUtil.isOrgFunction(completeFunctionName)){
			// nothing is generated for org functions here
		}else {
			
		if (expressionTree.getChildCount() == 2) {
			boolean isStringExpr = false, isDateCalcExpr = false;
			int operator = OperatorConstants.getOperatorForLexerType(expressionTree.getType());

			if (OperatorConstants.isArithmeticOperator(operator)) {
				String exprStr = "";
				if (expressionTree.getChild(0) != null) {
					String rootOpr = expressionTree.getText();
					String opr = expressionTree.getChild(0).getText();
					boolean isBracketNeeded;
					// Left-operand bracketing normally follows the precedence test, but a '-' root
					// over a '+' or '-' left child is never bracketed here.
					if(rootOpr.equals("-") && (opr.equals("+") || opr.equals("-"))){
						isBracketNeeded = false;
					}
					else isBracketNeeded = DelugeSyntaxes
							.isBracketNeeded(rootOpr, opr);
					
					exprStr = getExpressionString((CommonTree) expressionTree.getChild(0));

					try {
						// The left operand's validated data type marks string concatenation
						// (STRING, OBJECT) or date arithmetic (TIMESTAMP). A BIGINT, DECIMAL or
						// OBJECT left side facing a STRING right side has its own +/- child
						// bracketed: left '1 + 2' of type BIGINT with a STRING right side renders
						// '(1 + 2) + ...'.
						Object exprDataType = ExpressionValidator.getInstance(reference).validateExpression((CommonTree) expressionTree.getChild(0));
						String dataType = exprDataType.toString();

						if (dataType != null) {
							if (dataType.equals("STRING") || dataType.equals("OBJECT")) {
								isStringExpr = true;
							} else if (dataType.equals("TIMESTAMP")) {
								isDateCalcExpr = true;
							}

							// a numeric left operand followed by a string right operand
							// gets bracketed for + and -
							if (dataType.equals("BIGINT") || dataType.equals("OBJECT") || dataType.equals("DECIMAL")) {
								Object exprDataType1 = null;
								if(expressionTree.getChild(1) != null) {
									exprDataType1 = ExpressionValidator.getInstance(reference).validateExpression((CommonTree) expressionTree.getChild(1));
								}
								dataType = (expressionTree.getChild(1) != null ? exprDataType1.toString(): null);
								if (dataType != null && dataType.equals("STRING")
										&& (opr.equals("+") || opr.equals("-"))) {
									isBracketNeeded = true;
								}
							}
						}
					} catch (Exception e) {
						// Validation failures are only logged, and bracketing then keeps whatever
						// had been decided before the failure.
						logger.log(Level.SEVERE, "Error while getting the datatype", e);
					}
					exprStr = encloseWithBracket(exprStr, isBracketNeeded);
				}
				// The operator is the node's own text, separated by the template space on both
				// sides.
				exprStr = appendStringWithSpace(exprStr, expressionTree.getText());
				if (expressionTree.getChild(1) != null) {
					String opr = expressionTree.getChild(1).getText();
					boolean isBracketNeeded = DelugeSyntaxes.isBracketNeeded(expressionTree.getText(),
							expressionTree.getChild(1).getText());
					String rExprStr = getExpressionString((CommonTree)expressionTree.getChild(1));

					try {
						// After a string left side, a non-STRING right operand whose top node is
						// '+' or '-' is bracketed, giving '"a" + (1 + 2)'.
						Object exprDataType = ExpressionValidator.getInstance(reference).validateExpression((CommonTree) expressionTree.getChild(1));
						String dataType = exprDataType.toString();
						if (isStringExpr && dataType != null && !dataType.equals("STRING")
								&& (opr.equals("+") || opr.equals("-"))) {
							// a non-string right operand after a string gets bracketed
							isBracketNeeded = true;
						}

						// Date arithmetic holds only when both operands validate as TIMESTAMP; the
						// whole 'l op r' is then wrapped in brackets.
						isDateCalcExpr = (isDateCalcExpr && dataType.equals("TIMESTAMP"));
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Error while getting the datatype", e);
					}
					rExprStr = encloseWithBracket(rExprStr, isBracketNeeded);
					exprStr = appendStringWithSpace(exprStr, rExprStr);
					exprStr = (isDateCalcExpr ? encloseWithBracket(exprStr, true) : exprStr);
				}
				return exprStr;
			} else {
				// Two-child nodes with non-arithmetic operators are rendered as criteria against
				// the current view.
				String criteriaStr = getCriteriaString(expressionTree);
				return criteriaStr;
			}
		}else if (expressionTree.getChildCount() == 1) {
			// A 754 node whose child text is a logical operator is wrapped once more around the
			// criteria text, e.g. '!c' becomes '(!c)'.
			if (expressionTree.getType() == 754) {
				boolean isBracketNeeded = DelugeSyntaxes.isLogicalOpr(expressionTree.getChild(0).getText());
				String criteriaStr = getCriteriaString(expressionTree);
				criteriaStr = encloseWithBracket(criteriaStr, isBracketNeeded);
				return criteriaStr;
			}
		}
		}
		// Reached for org-function calls and for shapes matched by no branch; callers then receive
		// null rather than text.
		return null;
	}

	
/**
 * Collects the optional parts under content node 236: message, files, context, parameters, vendor
 * and model, each rendered from its first child. Missing parts leave their placeholder unset. The
 * operator id registered for this integration is resolved through getValueForId and stored under
 * the same key used to look it up. isExpression is stored as a Boolean rather than a string.
 */
private String getZiaTask(CommonTree ziaTaskTree, String tabSpace, HashMap<String, Object> statementMap,
			boolean isExpression) {
		CommonTree ziaContent = (CommonTree) ziaTaskTree.getFirstChildWithType(236);
		CommonTree messageTree = (CommonTree) ziaContent.getFirstChildWithType(635);
		CommonTree filesTree = (CommonTree) ziaContent.getFirstChildWithType(250);
		CommonTree contextTree = (CommonTree) ziaContent.getFirstChildWithType(313);
		CommonTree parameterTree = (CommonTree) ziaContent.getFirstChildWithType(315);
		CommonTree vendorTree = (CommonTree) ziaContent.getFirstChildWithType(314);
		CommonTree modelTree = (CommonTree) ziaContent.getFirstChildWithType(316);

		// putTaskMap stringifies the indent, so a null tabSpace becomes the text 'null'.
		HashMap<String, Object> ziaTaskBlockMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);

		if (messageTree != null) {
			ziaTaskBlockMap.put("<MESSAGE>",
					getExpressionString((CommonTree) messageTree.getChild(0)));
		}
		if (filesTree != null) {
			ziaTaskBlockMap.put("<FILES>", getExpressionString((CommonTree) filesTree.getChild(0)));
		}
		if (contextTree != null) {
			ziaTaskBlockMap.put("<CONTEXT>",
					getExpressionString((CommonTree) contextTree.getChild(0)));
		}
		if (parameterTree != null) {
			ziaTaskBlockMap.put("<PARAMETERS>",
					getExpressionString((CommonTree) parameterTree.getChild(0)));
		}
		if (vendorTree != null) {

			ziaTaskBlockMap.put("<VENDOR>",
					getExpressionString((CommonTree) vendorTree.getChild(0)));
		}
		if (modelTree != null) {

			ziaTaskBlockMap.put("<MODEL>", getExpressionString((CommonTree) modelTree.getChild(0)));
		}

		Long operatorId = InvokeAPIMetaDetails.getIntegration("zia").getInvokeAPIOperator();
		ziaTaskBlockMap.put("zia", getValueForId("zia", operatorId));

		ziaTaskBlockMap.put("isExpression", isExpression);

		String ziaSyntax = getTemplate().getZiaSyntax();
		return getTemplate().getSyntaxDef(ziaSyntax, ziaTaskBlockMap, statementMap);

	}

	/**
	 * Same pattern for content node 238: name, query, parameters and files are each optional and
	 * rendered from their first child. No operator id is resolved here, and statementMap is handed
	 * to getSyntaxDef.
	 */
	private String getTriggerAIAgent(CommonTree triggerAIAgentTree, String tabSpace,
			HashMap<String, Object> statementMap, boolean isExpression) {

		CommonTree triggerAIAgentContent = (CommonTree) triggerAIAgentTree
				.getFirstChildWithType(238);
		CommonTree agentNameTree = (CommonTree) triggerAIAgentContent
				.getFirstChildWithType(317);
		CommonTree messageTree = (CommonTree) triggerAIAgentContent.getFirstChildWithType(318);
		CommonTree paramtersTree = (CommonTree) triggerAIAgentContent.getFirstChildWithType(242);
		CommonTree filesTree = (CommonTree) triggerAIAgentContent
				.getFirstChildWithType(250);

		HashMap<String, Object> triggerAIAgentBlockMap = putTaskMap("<ADDITIONAL_SPACE>",
				tabSpace);

		if (agentNameTree != null) {
			triggerAIAgentBlockMap.put("<NAME>", getExpressionString((CommonTree) agentNameTree.getChild(0)));
		}
		if (messageTree != null) {
			triggerAIAgentBlockMap.put("<QUERY>",
					getExpressionString((CommonTree) messageTree.getChild(0)));
		}
		if (paramtersTree != null) {
			triggerAIAgentBlockMap.put("<PARAMETERS>",
					getExpressionString((CommonTree) paramtersTree.getChild(0)));
		}
		if (filesTree != null) {
			triggerAIAgentBlockMap.put("<FILES>",
					getExpressionString((CommonTree) filesTree.getChild(0)));
		}

		triggerAIAgentBlockMap.put("isExpression", isExpression);

		String triggerAIAgentSyntax = getTemplate().getTriggerAIAgentSyntax();
		return getTemplate().getSyntaxDef(triggerAIAgentSyntax, triggerAIAgentBlockMap, statementMap);
	}

	/**
	 * Wraps the rendered first child in the page-scriptlet template under "<EXPRESSION>"; no
	 * statement metadata is collected.
	 */
	private String getPageScriptLet(CommonTree expressionTree) {
		HashMap<String, Object> exprDetail = new HashMap<>();
		String exprString = getExpressionString((CommonTree) expressionTree.getChild(0));
		exprDetail.put("<EXPRESSION>", exprString);
		return getTemplate().getSyntaxDef(getTemplate().getPageScriptLet(), exprDetail);
	}

	/**
	 * Always throws PopulateException with the message key, arguments and source line, so
	 * statements after a call run only when its guard was false. Inside a try that catches
	 * Exception, the throw is caught there as well.
	 */
	private void fileError(String message, String[] args, int lineNo) throws PopulateException {
		throw new PopulateException(message, args, lineNo);
	}

	/**
	 * Renders a call with a throwaway statement map.
	 */
	public String getFunction(CommonTree functionTree, String variableName) {
		return getFunction(functionTree, variableName, new HashMap<String, Object>());
	}


    /**
     * Renders a call along one of two routes. Ordinary and cypher functions go through
     * invoke-action, zero-argument, user-defined (type 130), client, conditional, list/map
     * built-in, alert, blueprint and generic handling. Integration and packaged functions get an
     * ISC ticket, configured parameters and connection resolution. Most branches write
     * functionType and taskName into statementMap.
     */
    public String getFunction(CommonTree functionTree, String variableName, HashMap<String, Object> statementMap) {
        String appName = null;
        String namespace = null;
        boolean isNameSpace = false;
        // The first child carries app and namespace qualifiers unless it is already the argument
        // list (type 33). A 28/191 node holds the app as its child's text and the namespace as
        // that child's first child, or its second child when there are two. A node with one child
        // gives only a namespace. A node with more gives the app plus the second child's first
        // child as namespace.
        CommonTree appNameSpaceDetail = functionTree.getChild(0) != null ? (functionTree.getChild(0).getType() != 33 ? (CommonTree) functionTree.getChild(0) : null) : null;
        if (appNameSpaceDetail != null && (appNameSpaceDetail.getType() == 28 || appNameSpaceDetail.getType() == 191)) {
            CommonTree tempTree = (CommonTree) appNameSpaceDetail.getChild(0);
            appName = tempTree.getText();
            namespace = tempTree.getChild(0).getText();
            if (tempTree.getChildCount() > 1) {
                namespace = tempTree.getChild(1).getText();
            }
        } else if (appNameSpaceDetail != null && appNameSpaceDetail.getChildCount() == 1) {
            namespace = appNameSpaceDetail.getChild(0).getText();
        } else if (appNameSpaceDetail != null && appNameSpaceDetail.getChildCount() > 1) {
            appName = appNameSpaceDetail.getChild(0).getText();
            CommonTree nameSpaceTree = (CommonTree) appNameSpaceDetail.getChild(1);
            if (nameSpaceTree.getChildCount() > 0) {
                namespace = nameSpaceTree.getChild(0).getText();
            }
        }

        if (namespace != null) {
            isNameSpace = true;
        }
        String functionName = functionTree.getText();
        String completeFunctionName = functionName;
        /* qualify the complete function name with namespace and app name if exists */
        completeFunctionName = namespace != null ? namespace + "." + completeFunctionName : completeFunctionName;
        // Qualifiers are prepended namespace first, then app, so app A, namespace N and function f
        // give 'A.N.f'.
        completeFunctionName = appName != null ? appName + "." + completeFunctionName : completeFunctionName;

        HashMap<String, Object> functionMap = new HashMap<>();
        putTaskMap(functionMap, "<FUNCTION>", completeFunctionName);
        // Ordinary route: the function is not an integration function, and it is either not
        // packaged or is a cypher function. The map-returning getFunction uses exactly the
        // opposite test.
        if (!FunctionsUtil.isIntegrationFunction(completeFunctionName) && (!DelugeFunctions.isPackagedFunctionDetails(completeFunctionName) || FunctionsUtil.isCypherFunction(completeFunctionName))) {
            // Invoke actions need a connection name in the arguments, a passing
            // invokeActionValidation, action elements and connected ids. Any failure, including
            // the fileError calls for empty results, is caught below and rethrown as
            // invokeActionException with the function name.
            if (reference.getInvokeActionInterface().isInvokeAction(completeFunctionName)) {
                InvokeActionInterface invokeActionInterface = reference.getInvokeActionInterface();
                CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
                try {
                    String connectionName = ExpressionValidator.getInstance(reference).extractConnectionName(argumentsTree);
                    invokeActionInterface.invokeActionValidation(reference.getSymbolTable(), connectionName, completeFunctionName);
                    List<ActionElementsBean> actionElements = invokeActionInterface.getActionElements(connectionName, completeFunctionName);

                    if (actionElements == null || actionElements.size() == 0) {
                        fileError("actionDetails is Empty", new String[]{}, functionTree.getLine());
                    }
                    JSONObject idJSON = invokeActionInterface.getConnectedActionId(connectionName, completeFunctionName);
                    if (idJSON == null || idJSON.length() == 0) {
                        fileError("actionIDs are Empty", new String[]{}, functionTree.getLine());
                    }
                    if (idJSON.has("connection_id")) {
                        metaDataTemplate.getConnectionTemplateStr(idJSON.getLong("connection_id"));
                    }
                    // The function name becomes the invoke-action string built from
                    // connected_action_id, replacing the earlier "<FUNCTION>" entry.
                    completeFunctionName = metaDataTemplate.getInvokeActionString(completeFunctionName, idJSON.getLong("connected_action_id"));
                    putTaskMap(functionMap, "<FUNCTION>", completeFunctionName);
                    StringJoiner argExprs = new StringJoiner(",");
                    // Arguments align with actionElements by position, so there must be at least
                    // as many elements as arguments. key:value pairs with an empty value are
                    // dropped. The 'connection' key, or a positional argument at an element named
                    // 'connection', is replaced by the placeholder for connection_id.
                    for (int argInd = 0; argInd < argumentsTree.getChildCount(); argInd++) {
                        CommonTree argTree = (CommonTree) argumentsTree.getChild(argInd);
                        boolean isConnection = actionElements.get(argInd).getName().equals("connection");
                        if (argTree.getType() == 13) {
                            String key = getExpressionString((CommonTree) argTree.getChild(0));
                            String value = getExpressionString((CommonTree) argTree.getChild(1));
                            if (value != null && !value.isEmpty()) {
                                if (key.equals("connection")) {
                                    argExprs.add(key + ":" + metaDataTemplate.getConnectionTemplateStr(idJSON.getLong("connection_id")));
                                } else {
                                    argExprs.add(key + ":" + value);
                                }
                            }
                        } else if (isConnection) {
                            argExprs.add(metaDataTemplate.getConnectionTemplateStr(idJSON.getLong("connection_id")));
                        } else {
                            argExprs.add(getExpressionString(argTree));
                        }
                    }
                    functionMap.put("<PARAMETERS>", argExprs.toString());
                    return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);

                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in invokeAction generation flow", e);
                    throw new PopulateException("invokeActionException", new String[]{functionName}, functionTree.getLine());
                }
            }
            // A call with no children renders as the bare qualified name with no parameters and
            // records nothing in statementMap.
            if (functionTree.getChildCount() == 0) {
                return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);
            }

            // The first child's text is kept to recognise list and map built-ins, whose receiver
            // node reads 'list' or 'map'.
            CommonTree argtree = (CommonTree) functionTree.getChild(0);
            String appliedtype = argtree.getText();

            if (functionTree.getType() == 130) {
                return getUserDefinedFunction(functionTree, functionName);
            }

            // Client tasks take a field of the current view as receiver and keep only their first
            // argument. The name is lower-cased in the output but stored as written in taskName.
            if (OperatorConstants.isClientTask(functionName)) {
                String fieldLinkName = functionTree.getChild(0).getText();
                String idStr = metaDataTemplate.getFormCompTemplateStr(getNView().getNViewCompDetail(fieldLinkName));
                putTaskMap(functionMap, "<APPLIEDVAR>", idStr);
                putTaskMap(functionMap, "<FUNCTION>", functionName.toLowerCase());
                CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);

                if (argTree != null) {
                    String exprStr = getExpressionString((CommonTree) argTree.getChild(0));
                    putTaskMap(functionMap, "<PARAMETERS>", exprStr);
                }
                statementMap.put("functionType", "clientTask");
                statementMap.put("taskName", functionName);
                return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);
            }

            // Conditional functions keep the bare name and pass every argument, comma-separated.
            if (ConstantsUtil.isConditionalStatement(functionName)) {
                functionMap.put("<FUNCTION>", functionName);
                CommonTree args = (CommonTree) functionTree.getFirstChildWithType(33);
                int argCnt = args != null ? args.getChildCount() : 0;
                StringBuffer params = new StringBuffer("");
                for (int i = 0; i < argCnt; i++) {
                    params.append(getExpressionString((CommonTree) args.getChild(i)));
                    if (i < args.getChildCount() - 1) {
                        params.append(",");
                    }
                }
                functionMap.put("<PARAMETERS>", params);
                statementMap.put("functionType", "conditionalTask");
                statementMap.put("taskName", functionMap.get("<FUNCTION>"));
                return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);
            }

            // Parameters are emitted only when the built-in's detail array declares a positive
            // argument count in slot 0. With a count of 0, the call renders without "<PARAMETERS>"
            // even if arguments were written.
            if ((BuiltInFunctions.isListBuiltInTask(functionName) || BuiltInFunctions.isMapBuiltInTask(functionName)) && (appliedtype.equals("list") || appliedtype.equals("map"))) {
                String varName = getExpressionString((CommonTree) functionTree.getChild(0));
                functionMap.put("<APPLIEDVAR>", varName);
                functionMap.put("<FUNCTION>", functionName);
                Object[] paramDetail = BuiltInFunctions.getBuiltInTaskDetail(functionName);
                if (paramDetail != null && paramDetail.length > 0) {
                    int totalArg = (Integer) paramDetail[0];
                    if (totalArg > 0) { // the task takes arguments, so build the parameter list
                        CommonTree args = (CommonTree) functionTree.getFirstChildWithType(33);
                        int argCnt = args != null ? args.getChildCount() : 0;
                        StringBuffer params = new StringBuffer("");
                        for (int i = 0; i < argCnt; i++) {
                            params.append(getExpressionString((CommonTree) args.getChild(i)));
                            if (i < args.getChildCount() - 1) {
                                params.append(",");
                            }
                        }
                        functionMap.put("<PARAMETERS>", params);
                    }
                }
                statementMap.put("functionType", "builtInTask");
                statementMap.put("taskName", functionMap.get("<FUNCTION>"));
                return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);
            }

            // Alert functions take a current-view field and one expression argument; see
            // getAlertFunctionDetail.
            if (FunctionsUtil.isAlertFunction(functionName)) {
                statementMap.put("functionType", "clientTask");
                statementMap.put("taskName", functionName);
                return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), getAlertFunctionDetail(functionName, functionTree));
            }

            // Outside DRE-specific mode, the qualified name is rebuilt from a type 31 child: its
            // first child, plus '.' and the 37 child's first child when present, e.g. 'A.N.f'. A
            // missing 31 child leaves the bare name.
            if (!ClientServiceFactory.getInstance().isDRESpecific()) {
                namespace = null;
                CommonTree appNamespaceTree = (CommonTree) functionTree.getFirstChildWithType(31);
                if (appNamespaceTree != null && appNamespaceTree.getChildCount() > 0) {
                    namespace = appNamespaceTree.getChild(0).getText();
                    CommonTree NamespaceTree = (CommonTree) appNamespaceTree.getFirstChildWithType(37);
                    if (NamespaceTree != null && NamespaceTree.getChildCount() > 0) {
                        namespace = namespace + "." + NamespaceTree.getChild(0).getText();
                    }
                }
                completeFunctionName = namespace != null ? namespace + "." + functionName : functionName;
            }

            // Both branches replace functionMap, so the earlier "<FUNCTION>" entry is not kept.
            // The generic branch copies whatever functionType the detail map holds into
            // statementMap.
            if (BuiltInFunctions.isBlueprintRelatedFunc(completeFunctionName)) {
                functionMap = getBlueprintFunctionDetail(completeFunctionName, functionTree);
                statementMap.put("taskName", completeFunctionName);
                statementMap.put("functionType", "blueprintTask");
            } else {
                functionMap = getCompleteFunctionDetail(completeFunctionName, functionTree);
                statementMap.put("functionType", functionMap.get("functionType"));
                statementMap.put("taskName", completeFunctionName);
            }
            // A name wrapped as '-|-...-|-', the form getInvokeAPIIdMetaTemplate produces, is
            // reported to the new flow generator along with whether a namespace was given.
            if (functionMap.get("<FUNCTION>").toString().startsWith("-|-") && functionMap.get("<FUNCTION>").toString().endsWith("-|-") && reference.getNewFlowGenerator() != null) {
                reference.getNewFlowGenerator().replaceFunctionId(functionTree, isNameSpace, functionMap.get("<FUNCTION>").toString());
            }
            return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);
        }
        // Integration and packaged functions: when the qualified name contains 'solution', the
        // first argument, without quotes, names the developer app passed to ticket generation.
        String developerAppName = null;

        if (completeFunctionName.contains("solution")) {
            developerAppName = functionTree.getFirstChildWithType(33).getChild(0).getText();
            developerAppName = developerAppName.replaceAll("\"", "");
        }
        // Ticket generation failures are logged and generation continues.
        try {
            logger.log(java.util.logging.Level.SEVERE, "$$$$$$$$$$$$Start of generating accessToken:::ExpressionGenerator:: {0}", completeFunctionName);
            reference.getExternal().generateISCTicket(completeFunctionName, getAppBean().getAppID(), getAppBean().getOwnerZUID(), developerAppName);
            logger.log(java.util.logging.Level.SEVERE, "$$$$$$$$$$$$End  of generating accessToken::::ExpressionGenerator:: {0}", completeFunctionName);
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, "$$$$$$$$$$$$Error on generating ISC ticket" + ex.getMessage(), ex);
        }
        // Fills "<FUNCTION>" and the receiver entries the same way the ordinary route does.
        getFunctionDetail(functionMap, functionTree, functionName);

        CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);

        // The configured Function drives the parameter list; whenever arguments are present,
        // FunctionsConfig must know the qualified name.
        Function functionDetails = FunctionsConfig.getFunction(completeFunctionName);
        statementMap.put("taskName", completeFunctionName);
        statementMap.put("function", functionMap.get("function"));
        if (functionDetails != null) {
            statementMap.put("params", functionDetails.getParams());
        }
        statementMap.put("functionType", "IntegrationFunction");
        boolean isExternalConnection = false;
        StringJoiner argExprs = new StringJoiner(",");
        Long connectionId = null;
        if (argumentsTree != null) {
            List<Param> params = functionDetails.getParams().values()
                    .stream()
                    .collect(Collectors.toList());
            // Arguments pair with configured parameters by position and stop at the shorter list;
            // with three parameters and two arguments, only two are rendered.
            for (int argInd = 0; argInd < params.size() && argInd < argumentsTree.getChildCount(); argInd++) {
                Param param = params.get(argInd);
                CommonTree argTree = (CommonTree) argumentsTree.getChild(argInd);
                // A connection parameter written as a literal (type 808) is looked up by its link
                // name. A found id becomes the connection placeholder and its mapping is recorded.
                // An unknown name falls back to the literal expression, and a lookup exception is
                // reported through ErrorConstants.fileError.
                if (param.isConnection() && argTree.getType() == 808) {
                    String connectionLinkName = ConstantsUtil.removeQuotes(argTree.getText());
                    try {
                        isExternalConnection = true;
                        connectionId = getReferencer().getConnectionInterface().getConnectionServiceId(getSymbolTable(), connectionLinkName);
                        if (connectionId != null) {
                            argExprs.add(getReferencer().getExpGenerator().getConnectionID(connectionId));
                            reference.getWfSymTable().addFunctionConnectionMappingDetails(connectionId, reference.getConnection().getUserDefined(connectionLinkName), false);
                        } else {
                            argExprs.add(getExpressionString(argTree));
                        }
                    } catch (Exception ex) {
                        ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[]{"Connection " + argTree.getText() + " does not exist"}, argumentsTree.getLine());
                    }
                } else {
                    argExprs.add(getExpressionString(argTree));
                }
            }
        }
        // With no explicit connection, a service whose connectionname is set and not listed among
        // unused internal connections has its system connection id resolved; errors are only
        // logged.
        if (!isExternalConnection) {
            Service service = functionDetails.getService();
            String connectionname = service.getValueFromMap("connectionname");
            List<String> notUsedConnectionsList = DelugeFunctionUtil.getNotUsedInternalConnections();
            if ((connectionname != null && !connectionname.isEmpty()) && !notUsedConnectionsList.contains(connectionname)) {
                try {
                    String serviceLinkName = service.getName().toLowerCase();
                    Long systemConnectionId = getReferencer().getConnectionInterface().getSystemConnectionId(serviceLinkName);
                    if (systemConnectionId != null) {
                        getReferencer().getExpGenerator().getConnectionID(systemConnectionId);
                    }
                } catch (Exception e) {
                    logger.log(java.util.logging.Level.SEVERE, "Connection Error While Fetching Connections Details :: ##SystemConnection##", e);
                }
            }
        }
        // The joiner always exists, so "<PARAMETERS>" is always written, as the empty string when
        // there are no arguments.
        if (argExprs != null) {
            putTaskMap(functionMap, "<PARAMETERS>", argExprs.toString());
        }
        // When present, the new flow generator receives the qualifier node, the arguments, the
        // generated function text, the qualified name and the last resolved connection id.
        if (reference.getNewFlowGenerator() != null) {
            reference.getNewFlowGenerator().replaceIntegrationFunctions(appNameSpaceDetail, argumentsTree, functionMap.get("<FUNCTION>"), completeFunctionName, connectionId);
        }
        return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);
    }

    /**
     * Builds 'formPlaceholder.componentPlaceholder'. Lookup exceptions propagate, and
     * getFunctionDetail, its caller here, only logs them.
     */
    public String getFormRelFunction(String formName, String compName) throws Exception {
        NView nview = getAppBean().getNView(formName);
        return metaDataTemplate.getFormTemplateStr(nview) + "." + metaDataTemplate.getFormCompTemplateStr(nview.getNViewCompDetail(compName));
    }

    public String getValueForId(String base, Long id) {
        return metaDataTemplate.getValueForId(base, id);
    }

    private SymbolTable getSymbolTable() {
        return reference.getSymbolTable();
    }

    /**
     * Fills the call entries. A function-engine result is merged and wins outright. Otherwise
     * "<FUNCTION>" is set, a form-related call becomes a component reference, and a receiver
     * expression becomes "<APPLIEDVAR>". Exceptions are logged at INFO and leave whatever was
     * already set.
     */
    private void getFunctionDetail(HashMap<String, Object> functionMap, CommonTree functionTree, String functionName) {
        Map<String, Object> functionDetailMap = getFunctionDetail(functionTree);
        if (functionDetailMap != null) {
            functionMap.putAll(functionDetailMap);
            return;
        }
        CommonTree functionDefTree = (CommonTree) functionTree.getChild(0);
        CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31);
        // Names listed in integrationFuncNameVsOper (checked in lower case) are replaced by their
        // integration string.
        functionName = DelugeFunctions.integrationFuncNameVsOper.containsKey(functionName.toLowerCase()) ? metaDataTemplate.getIntegrationFunctionStr(functionName) : functionName;
        putTaskMap(functionMap, "<FUNCTION>", functionName);
        String formName = appNameVar != null && appNameVar.getChildCount() > 0 ? appNameVar.getChild(0).getText() : null;
        try {
            // A 31 child naming a form that has a component called like the function turns the
            // call into that component's reference.
            if (formName != null && getAppBean().hasForm(formName) && getAppBean().getNView(formName).hasNViewComp(functionTree.getText())) {
                putTaskMap(functionMap, "<FUNCTION>", getFormRelFunction(formName, functionTree.getText()));
            } else if (functionDefTree != null && functionDefTree.getType() != 33 && (appNameVar == null || appNameVar.getChildCount() > 0) && !FunctionsUtil.isOrgFunction(functionName)) {
                // Otherwise, a receiver that is not the argument list is rendered, provided the 31
                // child, if any, has children and the function is not an org function.
                String exprString = getExpressionString(functionDefTree);
                // Two-child receivers are bracketed ('a + b' becomes '(a + b)') unless the left
                // child is THISAPP; in that case the function is named by the call node's own
                // text. Single-child 754 receivers are bracketed too.
                if (functionDefTree.getChildCount() == 2) {
                    if (functionDefTree.getChild(0).getText().equalsIgnoreCase("THISAPP")) {
                        putTaskMap(functionMap, "<FUNCTION>", functionTree.getText());
                    } else {
                        exprString = encloseWithBracket(exprString, Boolean.TRUE);
                    }
                } else if (functionDefTree.getChildCount() == 1 && functionDefTree.getType() == 754) {
                    exprString = encloseWithBracket(exprString, Boolean.TRUE);
                }
                if (exprString != null) {
                    putTaskMap(functionMap, "<APPLIEDVAR>", exprString);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Consults the function engine only when the referencer has one, and returns null otherwise so
     * the caller falls back to tree-based resolution.
     */
    private HashMap<String, Object> getFunctionDetail(CommonTree functionTree) {
        HashMap<String, Object> functionExpressionData = null;
        if (reference.getFunctionEngine() != null) {
            FunctionTreeFunctionsExtractor functionsExtractor = new FunctionTreeFunctionsExtractor(functionTree, reference);
            functionsExtractor.parseFunctionTree();
            FunctionTreeInteractor<DelugeReferencer> functionTreeInteractor = functionsExtractor.getFunctionTreeInteractor();
            functionExpressionData = functionTreeInteractor.getExpressionGeneratorDetails(this, functionTree);
        }
        return functionExpressionData;
    }

    private HashMap<String, Object> getCompleteFunctionDetail(String functionName, CommonTree functionTree) {

        HashMap<String, Object> functionMap = new HashMap<>();
        CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
        String argExpr = "";
        if (argumentsTree != null) {
            argExpr = getParamString(argumentsTree);
            putTaskMap(functionMap, "<PARAMETERS>", argExpr);
        }
        // Parameters are written before this runs, so a function-engine map containing
        // "<PARAMETERS>" overwrites them through putAll.
        getFunctionDetail(functionMap, functionTree, functionName);
        return functionMap;
    }

    /**
     * Renders arguments comma-joined without spaces: arguments a and b give 'a,b', and an empty
     * argument list gives ''.
     */
    private String getParamString(CommonTree argumentTree) {
        StringJoiner argExprs = new StringJoiner(",");
        for (int argInd = 0; argInd < argumentTree.getChildCount(); argInd++) {
            CommonTree argTree = (CommonTree) argumentTree.getChild(argInd);
            // The match is case-insensitive. A matching argument is added as its variable's
            // template, or as its expression string when the variable is not found.
            if (argTree.getText().toUpperCase().contains("THISAPP.VARIABLES")) {
                String variableData = argTree.getText().replaceAll("\"", "");
                String groupName = "$default";
                int variableIndex = 2;
                String[] data = variableData.split("\\."); // thisapp.variables.<group>.<name>
                // Four parts put the group at index 2 and the name at index 3; otherwise the group
                // is '$default' and the name is index 2, so 'thisapp.variables.v' gives ($default,
                // v).
                if (data.length == 4) {
                    groupName = data[variableIndex];
                    variableIndex++;
                }
                String variableName = data[variableIndex];
                if (getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable("THISAPP.VARIABLES", groupName, variableName)) {
                    SpecialVariable variable = getReferencer().getSpecialVariableFactory().getSpecialVariable("THISAPP.VARIABLES", groupName, variableName);
                    // Adds this variable's template in place of the argument.
                    argExprs.add(metaDataTemplate.getSpecialVariableTemplateStr(variable));
                } else {
                    argExprs.add(getExpressionString(argTree));
                }
            } else {
                argExprs.add(getExpressionString(argTree));
            }
        }
        return argExprs.toString();
    }

    /**
     * Current form view of the script; callers test it for null before looking up components in
     * it.
     */
    private NView getNView() {
        return reference.getNView();
    }


    private NView getRelatedNView() {
        return reference.getRefNView();
    }

    public WorkFlowSymbolTable getWfSymbolTable() {
        return reference.getWfSymTable();
    }

    /**
     * Starts a new placeholder map holding one stringified entry.
     */
    public HashMap<String, Object> putTaskMap(String key, Object value) {
        HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
        putTaskMap(tempHashMap, key, value);
        return tempHashMap;
    }

    /**
     * Values are stored as strings via concatenation: null becomes 'null', a Boolean true becomes
     * 'true' and a StringJoiner becomes its joined text.
     */
    public void putTaskMap(HashMap<String, Object> tempHashMap, String key, Object value) {
        tempHashMap.put(key, "" + value);
    }

    private DelugeSyntaxes getTemplate() {
        return reference.getTemplate();
    }

    /**
     * Wraps in round brackets only when asked: 'a + b' with true gives '(a + b)', and false
     * returns the input unchanged.
     */
    public String encloseWithBracket(String exprString, boolean isBracketNeeded) {
        if (isBracketNeeded) {
            exprString = "(" + exprString + ")";
        }
        return exprString;
    }

    /**
     * Uses the template's space string; string concatenation turns a null operand into 'null'.
     */
    public String appendSpace(Object orgString) {
        return orgString + getTemplate().getSpace();
    }


    public String appendStringWithSpace(Object orgString, Object appendString) {
        orgString = appendSpace(orgString);
        return appendString(orgString, appendString);
    }

    /**
     * Plain concatenation; a null on either side appears as the text 'null'.
     */
    public String appendString(Object orgString, Object appendString) {
        return "" + orgString + appendString;
    }

    public String getFormCompID(String field) {
        return metaDataTemplate.getFormCompTemplateStr(field);
    }

    public String getTemplateID(String templateName, NView frmSymTable) {
        return metaDataTemplate.getTemplateStr(templateName, frmSymTable);
    }
    public String getConnectionID(Long connection) {
        return metaDataTemplate.getConnectionTemplateStr(connection);
    }

    public String getSpecialVariableID(SpecialVariable specialVariable){
        return metaDataTemplate.getSpecialVariableTemplateStr(specialVariable);
    }

    /**
     * Loads the form's components first, with failures only logged, then passes the looked-up
     * component to the template.
     */
    public String getFormCompID(NView refNViewDet, String field) {
        loadNViewCompDetails(refNViewDet);
        NViewComponent nviewComp = refNViewDet.getNViewCompDetail(field);
        return getFormCompID(nviewComp);
    }
    public String getFormCompID(NViewComponent nviewComp){
        return metaDataTemplate.getFormCompTemplateStr(nviewComp);
    }
    public String getFormID(NView refNView) {
        return metaDataTemplate.getFormTemplateStr(refNView);
    }

    public String getViewID(String viewLinkName) {
        return metaDataTemplate.getViewTemplateStr(viewLinkName);
    }

    public String getReportID(String reportName) {
        return metaDataTemplate.getReportTemplateStr(reportName);
    }
    /**
     * The detail map carries REF_NVIEW as an NView object alongside the string placeholders, and
     * the whole map goes to the fetch template.
     */
    private String getCrDataObjectTask(CommonTree fetStatement) {
        HashMap<String, Object> fetchDetail = getCrObjectDetail(fetStatement);
        return getTemplate().getSyntaxDef(getTemplate().getFetchSyntax(), fetchDetail);
    }

    /**
     * Same as getCrDataObjectTask, but the fetch source is a field path; see
     * getSubFormCrObjectDetail.
     */
    private String getSubFormCrTask(CommonTree fetStatement) {
        HashMap<String, Object> fetchDetail = getSubFormCrObjectDetail(fetStatement);
        return getTemplate().getSyntaxDef(getTemplate().getFetchSyntax(), fetchDetail);
    }

    /**
     * Fetch of a single field. The second child names the field in the fetched form. An optional
     * third child, other than the type 39 sort/range node, names a field inside the form that
     * field refers to.
     */
    private String getCrDataObjectFetchFieldTask(CommonTree fetchStatement) {
        HashMap<String, Object> fetchDetail = getCrObjectDetail(fetchStatement);

        NView refNView = (NView) fetchDetail.get("REF_NVIEW");

        String refField = fetchStatement.getChild(1).getText();
        if ((fetchStatement.getChild(2) != null) && (fetchStatement.getChild(2).getType() != 39)) {
            NView fetFrmSymTableLookupfield = null;
            try {
                fetFrmSymTableLookupfield = refNView.getNViewCompDetail(refField).getRefNView();
            } catch (Exception e) {
                logger.severe("Error while fetching the lookup form field ");
            }
            if (fetFrmSymTableLookupfield == null) {
                // A field without a referenced form stops generation with scriptSavingError.
                fileError("scriptSavingError", null, fetchStatement.getLine());
            }
            String lookupRefField = fetchStatement.getChild(2).getText();
            fetchDetail.put("<FETCHLOOKUPFIELDLINKNAME>", getFormCompID(fetFrmSymTableLookupfield, lookupRefField));
        }
        fetchDetail.put("<FETCHFIELDLINKNAME>", getFormCompID(refNView, refField));
        return getTemplate().getSyntaxDef(getTemplate().getFetchSyntax(), fetchDetail);
    }

    /**
     * Used to generate the attributes required for generation of the fetch
     * syntax from the fetch statement tree passed as parameter
     *
     * @param fetStatement
     * @return
     */
    public HashMap<String, Object> getCrObjectDetail(CommonTree fetStatement) {
        // The first child holds the source name and the optional criteria (type 8). The statement
        // itself may carry sort/range (39) and fetch-all (136) children.
        CommonTree doExpr = (CommonTree) fetStatement.getChild(0);
        String fetFormLinkName = doExpr.getChild(0).getText();
        NView fetFrmSymTable = null;

        String idStr = null;
        try {
            // A form name becomes the form placeholder. Any other name is taken as a workflow
            // variable: its referenced form supplies the fields, and the name itself is emitted
            // raw.
            if(getSymbolTable().hasForm(fetFormLinkName)) {
                fetFrmSymTable = getSymbolTable().getNView(fetFormLinkName);
                idStr = metaDataTemplate.getFormTemplateStr(fetFrmSymTable);
            } else {
                fetFrmSymTable = getWfSymbolTable().getRefNView(fetFormLinkName);
                idStr = fetFormLinkName;
            }
        } catch(Exception e) {
            // Lookup exceptions are printed and end generation through fileError.
            e.printStackTrace();
            fileError("scriptSavingError", null, fetStatement.getLine());
        }
        HashMap<String, Object> tempHashMap = putTaskMap("<FORMLINKNAME>", idStr);
        // REF_NVIEW keeps the NView object unstringified for later steps; the fetch-field,
        // aggregate and update builders read it back from this map.
        tempHashMap.put("REF_NVIEW", fetFrmSymTable);
        CommonTree boolExpr = (CommonTree) doExpr.getFirstChildWithType(8);
        if (boolExpr != null) {
            // Criteria are scoped to the fetched form, so bare names in the condition resolve to
            // its components rather than to the current view's.
            String criteriaStr = getCriteriaString((CommonTree) boolExpr.getChild(0), fetFrmSymTable);
            putTaskMap(tempHashMap, "<CONDITION>", criteriaStr);
        }
        if (fetStatement.getFirstChildWithType(39)!= null) {
            getSortAndRangeClause((CommonTree) fetStatement.getFirstChildWithType(39), fetFrmSymTable, tempHashMap);
        }
        if (fetStatement.getFirstChildWithType(136) != null) {
            // The fetch-all marker is recorded as the string 'true'.
            putTaskMap(tempHashMap,"FETCHALL", true);
        }
        return tempHashMap;
    }

    public HashMap<String, Object> getSubFormCrObjectDetail(CommonTree fetStatement) {
        // A source with children is a workflow variable plus a field of its referenced form,
        // emitted as 'var.placeholder'. A bare source is a field of the current view, emitted as
        // 'ZC_INPUT.placeholder', whose referenced form scopes the criteria.
        String fetFormLinkName = fetStatement.getChild(0).getText();
        CommonTree childTree = (CommonTree) fetStatement.getChild(0);
        NView fetFrmSymTable = null;
        String formIDStr = null;
        if(childTree.getChildren() != null && !childTree.getChildren().isEmpty()) {
            fetFrmSymTable = getWfSymbolTable().getRefNView(fetFormLinkName);
            String compLink = childTree.getChildren().get(0).toString();
            NViewComponent nViewComp = fetFrmSymTable.getNViewCompDetail(compLink);
            formIDStr = fetFormLinkName+"."+metaDataTemplate.getFormCompTemplateStr(nViewComp);
        } else {
            NViewComponent nviewComp = getNView().getNViewCompDetail(fetFormLinkName);
            fetFrmSymTable = nviewComp.getRefNView();
            formIDStr = "ZC_INPUT."+metaDataTemplate.getFormCompTemplateStr(nviewComp);
        }
        HashMap<String, Object> tempHashMap = putTaskMap("<FORMLINKNAME>", formIDStr);
        tempHashMap.put("REF_NVIEW", fetFrmSymTable);

        // Here the criteria node hangs directly off the statement rather than off its first child.
        CommonTree boolExpr = (CommonTree) fetStatement.getFirstChildWithType(8);
        if (boolExpr != null) {
            String criteriaStr = getCriteriaString((CommonTree) boolExpr.getChild(0), fetFrmSymTable);
            putTaskMap(tempHashMap, "<CONDITION>", criteriaStr);
        }
        if (fetStatement.getFirstChildWithType(39)!= null) {
            getSortAndRangeClause((CommonTree) fetStatement.getFirstChildWithType(39), fetFrmSymTable, tempHashMap);
        }
        return tempHashMap;
    }

    /**
     * Generates the sort and range clause based on the statement tree passed. This will also populate the required attribute in
     * the fetchDetail map.
     *
     * @param sortRangeTree
     * @param fetFrmSymbolTable
     * @param fetchDetail
     */
    private void getSortAndRangeClause(CommonTree sortRangeTree, NView fetFrmSymbolTable, HashMap<String, Object> fetchDetail) {
        // Sort fields become comma-joined placeholders, each followed by its direction child when
        // present; fields A with 'desc' and B give 'PA desc,PB'.
        CommonTree sortTree = (CommonTree) sortRangeTree.getFirstChildWithType(40);
        String expressionString;
        if (sortTree != null) {
            expressionString = "";
            for (int i = 0; i < sortTree.getChildCount(); i++) {
                String srtFieldLinkName = sortTree.getChild(i).getText();
                CommonTree sortChildTree = (CommonTree) sortTree.getChild(i);
                String idStr = metaDataTemplate.getFormCompTemplateStr(fetFrmSymbolTable.getNViewCompDetail(srtFieldLinkName));
                expressionString += idStr;
                if (sortChildTree.getChildCount() == 1) {
                    expressionString += " " + sortChildTree.getChild(0).getText();
                }
                if (i + 1 < sortTree.getChildCount()) {
                    expressionString += ",";
                }
            }
            fetchDetail.put("<SORTVALUE>", expressionString);
        }
        // The range node must hold a from-expression (type 42); a second child, when present, is
        // taken as the to-expression.
        CommonTree rangeTree = (CommonTree) sortRangeTree.getFirstChildWithType(41);
        if (rangeTree != null) {
            CommonTree fromExpr = (CommonTree) rangeTree.getFirstChildWithType(42);
            String fromExprStr = getExpressionString((CommonTree) fromExpr.getChild(0));
            fetchDetail.put("<FROM_RANGE>", fromExprStr);
            if (rangeTree.getChildCount() > 1) {
                CommonTree toExpr = (CommonTree) rangeTree.getChild(1);
                String toExprStr = getExpressionString((CommonTree) toExpr.getChild(0));
                fetchDetail.put("<TO_RANGE>", toExprStr);
            }
        }

    }
    /**
     * Types 690 and 138 give 'value(arg)', with an argument node of type 36 unwrapped to its
     * child. Type 11 gives '{a,b,c}' from its rendered children. Any other type returns null.
     */
    private String getListDeclare(CommonTree listTree) {
        String listExpr = null;
        if (listTree.getType() == 690 || listTree.getType() == 138) {
            String value = listTree.getChild(0).getText();//gives the list declaration
            String argStr = "";
            if (listTree.getChildCount() > 1) {
                CommonTree listArgTree = (CommonTree) listTree.getChild(1);
                if (listArgTree.getType() == 36) {
                    argStr = getExpressionString((CommonTree) listArgTree.getChild(0));
                } else {
                    argStr = getExpressionString(listArgTree);
                }

            }
            // In migration mode, a plain 'List' (any case) becomes 'List:String'.
            if (getAppBean().isMigration() && value.equalsIgnoreCase("List")) {
                value = "List:String";
            }
            listExpr = value + "(" + argStr + ")";
        } else if (listTree.getType() == 11) {
            String eleStr = "";
            for (int i = 0; i < listTree.getChildCount(); i++) {
                String eachEleStr = getExpressionString((CommonTree) listTree.getChild(i));
                if (i < listTree.getChildCount() - 1) {
                    eachEleStr = appendString(eachEleStr, ",");
                }
                eleStr = appendString(eleStr, eachEleStr);
            }
            listExpr = "{" + eleStr + "}";
        }

        return listExpr;
    }

    // Builds "Collection(...)" from the arguments, which are either expressions or key:value pairs
    private String getCollectionDeclare(CommonTree collectionTree) {
        // Each argument is rendered as 'k:v' for a type 13 pair or as an expression otherwise, and
        // the results are comma-joined; no arguments give 'Collection()'.
        StringBuffer collectionStr = new StringBuffer("Collection(");
        CommonTree argumentsTree = (CommonTree) collectionTree.getFirstChildWithType(33);
        if (argumentsTree != null) {
            int totalCnt = argumentsTree.getChildCount();
            for (int eachCollArgInd = 0; eachCollArgInd < totalCnt; eachCollArgInd++) {
                CommonTree eachArgTree = (CommonTree) argumentsTree.getChild(eachCollArgInd);
                String expressionString="";
                if (eachArgTree.getType() == 13) {
                    expressionString = getKeyValPair(eachArgTree);
                } else {
                    expressionString = getExpressionString(eachArgTree);
                }
                collectionStr.append(expressionString);
                if (eachCollArgInd < totalCnt - 1) {
                    collectionStr.append(",");
                }
            }
        }
        collectionStr.append(")");
        return collectionStr + "";
    }

    // key:value
    private String getKeyValPair(CommonTree eachArgTree) {
        return getExpressionString((CommonTree) eachArgTree.getChild(0)) + ":" + getExpressionString((CommonTree) eachArgTree.getChild(1));
    }
    // Map() / Map:String() declarations and { key1 : value1, key2 : value2 } literals
    private String getMapDeclare(CommonTree mapTree) {
        String mapStr = "";
        if (mapTree.getType() == 137) {
            // A first child of type 689 gives 'Map('; anything else gives 'Map:String('.
            if(mapTree.getChild(0).getType()==689){
                mapStr = "Map(";
            } else {
                mapStr = "Map:String(";
            }

            // A map-literal argument (type 12) is rendered inside the brackets, e.g. 'Map({a:1})';
            // any other argument is copied as its raw text.
            if(mapTree.getChild(0).getChildCount()>0){
                CommonTree mapParamTree = (CommonTree)((CommonTree)mapTree.getChild(0)).getFirstChildWithType(33);
                if(mapParamTree.getChild(0).getType() == 12) {
                    mapTree = (CommonTree) mapParamTree.getChild(0);
                    mapStr = mapStr.concat(getExpressionString(mapTree));
                } else {
                    mapStr = (mapParamTree!=null && mapParamTree.getChild(0)!=null) ? mapStr+mapParamTree.getChild(0).getText():mapStr;
                }
            }
            mapStr = mapStr + ")";
        } else if (mapTree.getType() == 12) {

            // Literal maps join each rendered key and value with ':' and separate pairs with ',',
            // e.g. '{a:1,b:2}'.
            mapStr = "{";
            for (int i = 0; i < mapTree.getChildCount(); i++) {
                String keyValStr = "";
                CommonTree keyValTree = (CommonTree) mapTree.getChild(i);
                keyValStr = getExpressionString((CommonTree) keyValTree.getChild(0));
                keyValStr = appendString(keyValStr, ":");
                String valStr = getExpressionString((CommonTree) keyValTree.getChild(1));
                keyValStr = appendString(keyValStr, valStr);
                if (i < mapTree.getChildCount() - 1) {
                    keyValStr = appendString(keyValStr, ",");
                }
                mapStr = appendString(mapStr, keyValStr);
            }
            mapStr = appendString(mapStr, "}");
        }
        return mapStr;
    }

    /**
     * Resolves a user-defined call to either a workflow name or a function-id placeholder.
     * Qualifiers are read from the name node, and THISAPP and the current app's own name are
     * dropped. A participating app is searched first, then the current app. Functions known by
     * neither id are first added to the output file from their lazily loaded tree.
     */
    private String getUserDefinedFunction(CommonTree functionTree, String functionName) {
        SymbolTable appBean = null;
        try {
            appBean = getAppBean();
        } catch (Exception e1) {
            logger.log(Level.SEVERE, "", e1.getStackTrace());
        }
        // Callers pass the type 130 node, so the name node is its first child, and functionName is
        // read from there.
        if (functionTree.getType() == 29 || functionTree.getType() == 130) {
            functionTree = (CommonTree) functionTree.getChild(0);
        }

        functionName = functionTree.getText();

        Hashtable<String, Object> functionDetail = null;
        CommonTree nameSpaceTree = (CommonTree) functionTree.getChild(0);
        String appLinkName_NameSpace = null;
        String nameSpace = null;
        // Qualifiers are compared against the current app link name with '-' replaced by '_'.
        String appName = appBean.getAppLinkName().replaceAll("-", "_");
        // A qualifier node with children gives the app qualifier from its first child and a
        // namespace from a 37 second child. 28 and 191 nodes take the namespace from
        // grandchildren, the 191 form joining two of them as 'a.b'. A childless node other than
        // type 31 is an app qualifier only.
        if (nameSpaceTree != null && nameSpaceTree.getChildCount() > 0) {
            appLinkName_NameSpace = nameSpaceTree.getChild(0).getText();
            if (nameSpaceTree.getChild(1) != null && nameSpaceTree.getChild(1).getType() == 37 && nameSpaceTree.getChild(1).getChildCount() > 0) {
                nameSpace = nameSpaceTree.getChild(1).getChild(0).getText();
            } else if (nameSpaceTree.getType() == 28 || nameSpaceTree.getType() == 191) {
                if (nameSpaceTree.getType() == 28) {
                    nameSpace = nameSpaceTree.getChild(0).getChild(0).getText();
                } else {
                    CommonTree nameSpaceChildTree = (CommonTree) nameSpaceTree.getChild(0);
                    nameSpace = nameSpaceChildTree.getChild(0).getText() + "." + nameSpaceChildTree.getChild(1).getText();
                }
            }
        } else if (nameSpaceTree != null && nameSpaceTree.getChildCount() == 0 && (nameSpaceTree.getType() != 31)) {
            appLinkName_NameSpace = nameSpaceTree.getText();
        }
        // A THISAPP app qualifier (any case) is cleared; otherwise a THISAPP namespace is cleared.
        if (appLinkName_NameSpace != null && appLinkName_NameSpace.toUpperCase().equals("THISAPP")) {
            appLinkName_NameSpace = null;
        } else if (nameSpace != null && nameSpace.toUpperCase().equals("THISAPP")) {
            nameSpace = null;
        }

        try {
            // An app qualifier equal to the current app is dropped too. The remaining parts
            // combine as 'app.ns', 'app' or 'ns' for the same-app search.
            appLinkName_NameSpace = ((appLinkName_NameSpace != null) && !(appLinkName_NameSpace != null && appLinkName_NameSpace.equals(appName)) ? appLinkName_NameSpace : null);
            String completeNameSpace = (appLinkName_NameSpace != null && nameSpace != null) ? appLinkName_NameSpace + "." + nameSpace : appLinkName_NameSpace != null ? appLinkName_NameSpace : nameSpace;
            // The proper link name for the qualifier is resolved first. A missing participating
            // symbol table leaves the detail null, so the same-app search runs.
            if (appLinkName_NameSpace != null) {//Function from participating App
                String funcAppLinkName = getReferencer().getExternal().getProperAppLinkName(appBean.getAppLinkName(), appLinkName_NameSpace, appBean);
                SymbolTable externalAppsymtable = appBean.getParticipatingSymbolTable(funcAppLinkName);
                functionDetail = (externalAppsymtable != null) ? externalAppsymtable.getFunction(functionName, nameSpace) : null;
            }
            if (functionDetail == null)//Function from same App
                functionDetail = appBean.getFunction(functionName, completeNameSpace);
        } catch (Exception ex) {
            ex.printStackTrace();
            fileError("scriptSavingError", null, functionTree.getLine());
        }
        CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
        String completeArgStr = "";
        if (argumentsTree != null) {
            int totalArg = argumentsTree.getChildCount();
            for (int i = 0; i < totalArg; i++) {
                CommonTree argTree = (CommonTree) argumentsTree.getChild(i);
                String argStr = getExpressionString(argTree);
                completeArgStr = appendString(completeArgStr, argStr);
                if (i < totalArg - 1) {
                    completeArgStr = appendString(completeArgStr, ",");
                }
            }
        }
        String completeFuncName = functionName; // excluding app name.
        // Namespace 'ns' and name 'f' give 'ns.f', the name used for the lazy tree lookup.
        completeFuncName = (nameSpace != null) ? nameSpace + "." + completeFuncName : completeFuncName;
        HashMap<String, Object> functionMap = putTaskMap("<PARAMETERS>", completeArgStr);
        // A detail holding neither functionID nor workflowID is first written out through
        // addUserDefinedFuncToFile. The lazy tree comes from the current app when its appLinkName
        // is absent or matches once '_' and '-' are treated alike, and from that participating app
        // otherwise.
        if ((!functionDetail.containsKey("functionID")) && (!functionDetail.containsKey("workflowID"))) {
            CommonTree workflowTree = null;
            /* *SYSTEM APP* check */
            String appname = (String) functionDetail.get("appLinkName");
            SymbolTable applicationBean = null;
            if (appname == null || appname.replaceAll("_", "-").equals(getSymbolTable().getAppLinkName().replaceAll("_", "-"))) {
                applicationBean = getSymbolTable();
                workflowTree = getSymbolTable().getLazyFuncTree(completeFuncName);
            } else {
                applicationBean = appBean.getParticipatingSymbolTable(appname);
                workflowTree = applicationBean.getLazyFuncTree(completeFuncName);
            }
            applicationBean.addUserDefinedFuncToFile(functionDetail, workflowTree, reference.getWfGenerator().getDataObject());
        }
        try {
            if (functionDetail.containsKey("workflowID")) {
                // Workflow-backed functions render as [app.][namespace.]name: 'other-app',
                // namespace 'ns' and name 'f' give 'other_app.ns.f'. The app part is omitted when
                // it equals the current app.
                String appLinkName = ((String) functionDetail.get("appLinkName")).replaceAll("-", "_");
                appLinkName = ((appLinkName != null) && !(appLinkName != null && appLinkName.equals(appName)) ? appLinkName : null);
                String workflowNameSpace = (String) functionDetail.get("nameSpace");
                workflowNameSpace = ((workflowNameSpace != null) && !workflowNameSpace.trim().isEmpty()) ? workflowNameSpace + "." : "";
                String workflowName = (String) functionDetail.get("functionName");
                workflowName = workflowNameSpace + workflowName;
                workflowName = appLinkName != null ? appLinkName + "." + workflowName : workflowName;
                putTaskMap(functionMap, "<FUNCTION>", workflowName);

            } else {
                // Otherwise the function-id placeholder is used; a failure is logged and leaves
                // "<FUNCTION>" unset.
                putTaskMap(functionMap, "<FUNCTION>", metaDataTemplate.getFunctionStr((Long) functionDetail.get("functionID")));
            }
        } catch (Exception e) {
            logger.severe(" Unable to load user defined function ::::: " + completeFuncName);
        }
        return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);
    }

    /**
     * Maps the first child through ConstantsUtil's system-variable map and lower-cases the result,
     * appending a second child as '.name'. The first child's text must be a key of that map.
     */
    private String getSystemField(CommonTree fetchFieldTree) {
        String systemField = fetchFieldTree.getChild(0).getText();
        Map<String, String> systemVsZohoVar = ConstantsUtil.SYSTEM_VS_ZOHOVAR;
        String value = systemVsZohoVar.get(systemField).toLowerCase();
        if (fetchFieldTree.getChildCount() == 2) {
            return value + "." + fetchFieldTree.getChild(1).getText();
        } else {
            return value;
        }
    }

	/**
	 * Renders a dotted field access. 'input' heads and 424 nodes shift one level and resolve a
	 * single name directly, and THIS.VARIABLES and valid THISAPP variables become templates. When
	 * a form context exists, the path is walked component by component from the head's form;
	 * without one, the text is emitted as 'var.field'.
	 */
	private String getFetchField(CommonTree fetchFieldTree) {
		CommonTree variableDefTree = (CommonTree) fetchFieldTree.getChild(0);
		String fetVarName = variableDefTree.getText();
		CommonTree lookupTree = (CommonTree) variableDefTree.getChild(0);
		String fieldLinkName = lookupTree.getText();
		String returnExpr = "";
		int ind = 0;
		// For 'input.Name' the head is 'input' and its one child is Name. Name then resolves as a
		// current-view component, a special input variable (not searchString), a workflow variable
		// when there is no current view, or raw text. ind becomes 1, so a later walk skips the
		// shifted element.
		if(variableDefTree.getType() == 424 || fetVarName.toLowerCase().equals("input")) {
			fetVarName = fieldLinkName;
			fieldLinkName = variableDefTree.getChildCount() > 1 ? variableDefTree.getChild(1).getText()
					: variableDefTree.getChild(0).getText();
			ind = 1;
			if (variableDefTree.getChildCount() == 1) {
				if (getNView() != null && getNView().hasNViewComp(fieldLinkName)) {
					return getFormCompID(fieldLinkName);
				} else if ((getReferencer().getSpecialVariableFactory() != null) && getReferencer().getSpecialVariableFactory().hasSpecialVariable(variableDefTree.getText(), null, fieldLinkName) && !fieldLinkName.equals("searchString")) {
					SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable(variableDefTree.getText(), null, fieldLinkName);
					return "ZC_INPUT." + metaDataTemplate.getSpecialVariableTemplateStr(variable);
				} else if (getNView() == null && getWfSymbolTable().hasVariable(fieldLinkName)) {
					return metaDataTemplate.getVariableStr(fieldLinkName);
				} else {
					return fieldLinkName;
				}
			}
		}
		// Variable access under THIS: three children put the group at child 1 and the name at
		// child 2; otherwise the group is '$default' and the name is child 1. THIS.VARIABLES.g.v
		// therefore resolves group g, name v.
		if ((fetVarName.equalsIgnoreCase("THIS") && fieldLinkName.equalsIgnoreCase("VARIABLES")) && reference.getSpecialVariableFactory() != null) {
			String groupName = "$default", type;
			CommonTree groupTree = null;
			int variableIndex = 1;
			if (variableDefTree.getChildCount() == 3) {
				groupTree = (CommonTree) variableDefTree.getChild(1);
				groupName = groupTree.getText();
				variableIndex++;
			}
			CommonTree variableTree = (CommonTree) variableDefTree.getChild(variableIndex);
			String variableName = variableTree.getText();
			type = fetVarName.equalsIgnoreCase("THIS") ? "THIS.VARIABLES" : "THISAPP.VARIABLES";
			SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable(type, groupName, variableName);
			returnExpr = metaDataTemplate.getSpecialVariableTemplateStr(variable);
		} else if(fetVarName.toLowerCase().equals("THISAPP".toLowerCase()) && reference.getExternal().isValidThisAppVariable(variableDefTree.getChild(0).getText().toLowerCase())) {
			// The external helper writes the expression for a THISAPP variable into the builder.
			StringBuilder stringBuilder = new StringBuilder();
			reference.getExternal().getThisAppVariableExpression(reference, metaDataTemplate, variableDefTree, stringBuilder);
			returnExpr = stringBuilder.toString();
		} else {
			// Form-aware resolution applies when the head refers to a form, is a group-field
			// variable, or when any current or related view exists. Otherwise the raw 'var.field'
			// text is emitted.
			if ((getWfSymbolTable() != null && getWfSymbolTable().getRefNView(fetVarName) != null)
					|| (getWfSymbolTable().hasVariable(fetVarName) && getWfSymbolTable().getVariableDTypeInstance(fetVarName).isGroupFieldType()) ||
							getNView() != null || getRelatedNView() != null) {
				NView fetFrmSymTable;
				// When a related view exists but lacks the head, the current view's components are
				// loaded before lookup.
				if(getRelatedNView() != null && !getRelatedNView().hasNViewComp(fetVarName))
					loadNViewCompDetails(getNView());
				// A head in the current view yields its placeholder plus '.'. A custom field
				// returns at once with the sub-component display name of the next element, and any
				// other field continues from the form it refers to.
				if (getNView() != null && getNView().hasNViewComp(fetVarName)) {
					String compIDStr = getFormCompID(fetVarName);
					returnExpr = appendString(compIDStr, ".");
					if (getNView().getNViewCompDetail(fetVarName).isCustomField()) {
						returnExpr = appendString(returnExpr,reference.getExternal().getSubCompDisplayName(getNView().getNViewCompDetail(fetVarName).getComponentType(), fieldLinkName));
						return returnExpr;
					}
					fetFrmSymTable = getNView().getNViewCompDetail(fetVarName).getRefNView();
				} else if (getRelatedNView() != null && getRelatedNView().hasNViewComp(fetVarName)) {
					// A head in the related view yields its placeholder within that view and
					// continues from its referenced form.
					String compIDStr = getFormCompID(getRelatedNView(), fetVarName);
					returnExpr = appendString(compIDStr, ".");
					fetFrmSymTable = getRelatedNView().getNViewCompDetail(fetVarName).getRefNView();
				} else {
					// Any other head is taken as a workflow variable whose form comes from
					// getNViewObjRef, and the name itself is emitted.
					fetFrmSymTable = getNViewObjRef(fetVarName);
					// "old" is written in lower case for workflow type 12
					fetVarName = fetVarName.toUpperCase().equals("OLD") && getWfSymbolTable().getWorkFlowType() == 12 
							? fetVarName.toLowerCase() : fetVarName;
					returnExpr = appendString(fetVarName, ".");
				}
				int lookupCnt = variableDefTree.getChildCount();
				String compName = null;
				NViewComponent nviewComp = null;
				loadNViewCompDetails(fetFrmSymTable);
				// Every element except the last appends its component placeholder and '.',
				// stepping through getNextComponent, while the last element's name stays in
				// compName. For 'rec.Customer.Name', Customer is appended and Name is resolved
				// after the loop.
				for (int lookupInd = ind; lookupInd < lookupCnt; lookupInd++) {
					compName = variableDefTree.getChild(lookupInd).getText();
					if (lookupInd >= lookupCnt - 1) {
						continue;
					}
					nviewComp = nviewComp != null ? nviewComp.getNextComponent(compName)
							: fetFrmSymTable.getNViewCompDetail(compName);
					String compIDStr = getFormCompID(nviewComp);
					returnExpr = appendString(returnExpr, appendString(compIDStr, "."));
					// A custom field ends the walk with the sub-component display name of the
					// following element.
					if (nviewComp.isCustomField() && (lookupInd + 1 < lookupCnt)) 
						return appendString(returnExpr,reference.getExternal().getSubCompDisplayName(nviewComp.getComponentType(), variableDefTree.getChild(lookupInd + 1).getText()));
				}
				// A form whose components cannot be loaded makes the whole expression null.
				if(fetFrmSymTable != null)
					try {
						fetFrmSymTable.loadNViewCompDetails();
					} catch (Exception e) {
						return null;
					}
				// In migration mode, a final 'null' element is written literally.
				if(getAppBean().isMigration() && compName.equals("null")) 
					returnExpr = appendString(returnExpr, "null");
				else if ((getWfSymbolTable().hasVariable(fetVarName) && getWfSymbolTable().getVariableDTypeInstance(fetVarName).isGroupFieldType())
						|| (getNView() != null && getNView().hasNViewComp(fetVarName) && getNView().getNViewCompDetail(fetVarName).isGroupField())) {
					// Group-field heads resolve the last element through the group's own
					// components. These come from the current view when it has the head, and from
					// the workflow variable's type otherwise.
					NViewComponent groupField = (getNView() != null && getNView().getNViewCompDetail(fetVarName) != null) ? getNView().getNViewCompDetail(fetVarName)
							: getWfSymbolTable().getVariableDTypeInstance(fetVarName).getNViewComponent();
					returnExpr = appendString(returnExpr, getFormCompID(groupField.getGroupComponent(compName)));
				} else {
					// Without a form, the access is written raw as 'var.field' after logging. A
					// head that is a current-view component instead stops generation with
					// valNotFetchColl.
					if(fetFrmSymTable == null) {
						if(getNView().hasNViewComp(fetVarName))
							fileError("valNotFetchColl", new String[]{}, fetchFieldTree.getLine());
						logger.log(Level.SEVERE, "fetFrmSymTable is null in ExpressionGenerator: {0}", compName);
						returnExpr = appendString(fetVarName, ".");
						returnExpr = appendString(returnExpr, fieldLinkName);
					} else {
						// The last placeholder comes from the previous component in the chain, or
						// straight from the form when nothing was walked.
						returnExpr = appendString(returnExpr,(nviewComp != null ? getFormCompID(nviewComp.getNextComponent(compName))
								: getFormCompID(fetFrmSymTable, compName)));
					}
				}
				// A fetch-all marker (136) on the access appends the GET_ALL call.
				if(fetchFieldTree.getChildCount() > 1 && fetchFieldTree.getChild(1).getType() == 136) {
					returnExpr = appendString(returnExpr, "." + BuiltInUtil.GET_ALL + "()");
				}
			} else {
				returnExpr = appendString(fetVarName, ".");
				returnExpr = appendString(returnExpr, fieldLinkName);
			}
		}
		return returnExpr;
	}

	/**
	 * Prefers the form a workflow variable refers to, else the form named by its data type; lookup
	 * exceptions are printed and give null.
	 */
	public NView getNViewObjRef(String refNViewName) {
		NView refNView = getWfSymbolTable().getRefNView(refNViewName);
		if (refNView == null) {
			try {
				refNView = getSymbolTable().getNView(getWfSymbolTable().getVariableDataType(refNViewName));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return refNView;
	}

	/**
	 * Builds an invoke URL statement. Each optional part (URL, service, path, type, body,
	 * parameters, headers, detail flag, files, content type, response decoding and format) is
	 * rendered from its first child into its placeholder. A literal connection name is resolved to
	 * a connection id and its mapping recorded. A 230 marker without a connection requests an auth
	 * token and rewrites every 'invokeurl' in the template to a prefixed task name.
	 */
	private String getInvokeUrlTask(CommonTree invokeUrlTaskTree, String tabSpace,
			HashMap<String, Object> statementMap, boolean isExpression) {
		HashMap<String, Object> ifBlockMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);
		CommonTree invokeUrlTree = (CommonTree) invokeUrlTaskTree.getFirstChildWithType(231);
		Boolean isSdpod = (CommonTree) invokeUrlTaskTree.getFirstChildWithType(230) != null;
		CommonTree typeTree = (CommonTree) invokeUrlTree.getFirstChildWithType(247);
		CommonTree requestBodyTree = (CommonTree) invokeUrlTree.getFirstChildWithType(246);
		CommonTree parameterTree = (CommonTree) invokeUrlTree.getFirstChildWithType(242);
		CommonTree headerTree = (CommonTree) invokeUrlTree.getFirstChildWithType(243);
		CommonTree isDetailed = (CommonTree) invokeUrlTree.getFirstChildWithType(249);
		CommonTree file = (CommonTree) invokeUrlTree.getFirstChildWithType(250);
		CommonTree connections = (CommonTree) invokeUrlTree.getFirstChildWithType(60);
		CommonTree userAccess = (CommonTree) invokeUrlTree.getFirstChildWithType(252);
		CommonTree contentTypeTree = (CommonTree) invokeUrlTree.getFirstChildWithType(253);
		CommonTree respDecodingTree = (CommonTree) invokeUrlTree.getFirstChildWithType(255);
		CommonTree respFormatTree = (CommonTree) invokeUrlTree.getFirstChildWithType(254);

		CommonTree urlContentTree = (CommonTree) invokeUrlTree.getFirstChildWithType(244);
		// Service name, path and URL sit one level deeper under the URL content node (244), which
		// must be present.
		CommonTree serviceNameTree = (CommonTree) urlContentTree.getFirstChildWithType(275) != null ?
				(CommonTree) urlContentTree.getFirstChildWithType(275).getChild(0) : null ;
		
		CommonTree urlTree = (CommonTree) urlContentTree.getFirstChildWithType(239) != null ?
				(CommonTree) urlContentTree.getFirstChildWithType(239).getChild(0) : null ;
		CommonTree pathTree = (CommonTree) urlContentTree.getFirstChildWithType(276) != null ? 
				(CommonTree) urlContentTree.getFirstChildWithType(276).getChild(0) : null ;
		
		if(serviceNameTree != null)
			ifBlockMap.put("<SERVICENAME>", getExpressionString(serviceNameTree));
		
		if(pathTree != null)
			ifBlockMap.put("<PATH>", getExpressionString(pathTree));
		
		if (urlTree != null) {
			ifBlockMap.put("<URLVALUE>", getExpressionString(urlTree));
		}
		
		if (typeTree != null) {
			ifBlockMap.put("<HTTPTYPE>", getExpressionString((CommonTree) typeTree.getChild(0)));
		}
		
		if (requestBodyTree != null) {
			ifBlockMap.put("<BODY>", getExpressionString((CommonTree) requestBodyTree.getChild(0)));
		}
		if (parameterTree != null) {
			ifBlockMap.put("<PARAMETERS>", getExpressionString((CommonTree) parameterTree.getChild(0)));
		}
		if (headerTree != null) {
			ifBlockMap.put("<HEADERVALUE>", getExpressionString((CommonTree) headerTree.getChild(0)));
		}
		if (isDetailed != null) {
			ifBlockMap.put("<ISDETAILED>", getExpressionString((CommonTree) isDetailed.getChild(0)));
		}
		if (file != null) {
			ifBlockMap.put("<FILES>", getExpressionString((CommonTree) file.getChild(0)));
		}
		if (contentTypeTree != null) {
			ifBlockMap.put("<CONTENT_TYPE>", getExpressionString((CommonTree) contentTypeTree.getChild(0)));
		}
		if (respDecodingTree != null) {
			ifBlockMap.put("<RESPONSE_DECODING>", getExpressionString((CommonTree) respDecodingTree.getChild(0)));
		}
		if (respFormatTree != null) {
			ifBlockMap.put("<RESPONSE_FORMAT>", getExpressionString((CommonTree) respFormatTree.getChild(0)));
		}
		if (connections != null) {
			CommonTree connectionValTree = (CommonTree) connections.getChild(0);
			String connectionExp = getExpressionString(connectionValTree);
			// Only a literal (808) connection is looked up; variables and expressions are emitted
			// as rendered.
			if (connectionValTree.getType() == 808) {
				String connectionLinkName = connectionExp.replace("\"", "");
				Long connectionId = null;
				try {
					ConnectionInterface connectionInterface = null;
					try {
						connectionInterface = reference.getConnection();
						connectionId = connectionInterface.getConnectionServiceId(getAppBean(), connectionLinkName);
					} catch (Exception ex) {
						// A lookup failure is reported through ErrorConstants.fileError. If that
						// returns, the id stays null and the literal is used.
						ErrorConstants.fileError(102, "internalExcep", "internalExcep",
								new String[]{"Connection "+connectionLinkName+" does not exist"}, connections.getLine());
					}
					if(connectionId != null) {
						ifBlockMap.put("<CONNECTIONS>", getReferencer().getExpGenerator().getConnectionID(connectionId));
						Boolean userAccessBool = false;
						if(userAccess != null) {
							// Boolean.parseBoolean yields true only for the text 'true' in any
							// case, so a variable or expression here records false.
							userAccessBool = Boolean.parseBoolean(getExpressionString((CommonTree) userAccess.getChild(0)));
						}
						// Records the connection the function uses, its user-defined details and
						// the user-access flag, then lets the new flow generator swap the
						// connection id into the tree.
						reference.getWfSymTable().addFunctionConnectionMappingDetails(connectionId, connectionInterface.getUserDefined(connectionLinkName), userAccessBool);
						if(reference.getNewFlowGenerator() != null)
							reference.getNewFlowGenerator().replaceConnectionIdInStatement(connectionValTree, connectionId);
					}
					else 
						ifBlockMap.put("<CONNECTIONS>", connectionExp);
				} catch (Exception ex) {
					logger.log(Level.SEVERE, ex.toString());
					ifBlockMap.put("<CONNECTIONS>", connectionExp);
				}
			}
			else {
				ifBlockMap.put("<CONNECTIONS>", connectionExp);
			}
		}
		else if(isSdpod) {
			// With a 230 marker and no connection, populateAuthToken is called with 12 and null; a
			// failure is logged and generation continues.
			try {
				reference.getExternal().populateAuthToken(12,null);
			}
			catch(Exception ex) {
				logger.log(Level.INFO, "Error on generating ISC ticket");
			}
		}
		ifBlockMap.put("isExpression",isExpression);
		String invokeUrlSyntax = getTemplate().getInvokeUrlSyntax();
		if(isSdpod) {
			invokeUrlSyntax = invokeUrlSyntax.replace("invokeurl", "zoho.sdp.invokeurl");
		}
		return getTemplate().getSyntaxDef(invokeUrlSyntax,ifBlockMap,statementMap);
	}
	
	/**
	 * Same structure as the invoke URL builder, for content node 227, with these differences. Each
	 * part is unwrapped to its value node during lookup, and any connection form is looked up, not
	 * only literals. The connection is written with getStringForId instead of a metaDataTemplate
	 * placeholder, isExpression is always true, and no statementMap is used.
	 */
	private String getInvokeIntegTask(CommonTree delugeIntegTaskTree, String tabSpace) {
		HashMap<String, Object> delugeIntegMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);
		CommonTree delugeIntegContentTree = (CommonTree) delugeIntegTaskTree.getFirstChildWithType(227);
		CommonTree urlContentTree = (CommonTree) delugeIntegContentTree.getFirstChildWithType(244);
		CommonTree serviceNameTree = (CommonTree) urlContentTree.getFirstChildWithType(275) != null ?
				(CommonTree) urlContentTree.getFirstChildWithType(275).getChild(0) : null;
		CommonTree pathTree = (CommonTree) urlContentTree.getFirstChildWithType(276) != null ? 
						(CommonTree) urlContentTree.getFirstChildWithType(276).getChild(0) : null ;
		CommonTree urlTree = (CommonTree) urlContentTree.getFirstChildWithType(239) != null ?
				(CommonTree) urlContentTree.getFirstChildWithType(239).getChild(0) : null ;
		CommonTree httpType = (CommonTree) delugeIntegContentTree.getFirstChildWithType(247) !=  null ? 
				(CommonTree) delugeIntegContentTree.getFirstChildWithType(247).getChild(0) : null ;
		CommonTree parameterTree = (CommonTree) delugeIntegContentTree.getFirstChildWithType(242) != null ?
				(CommonTree) delugeIntegContentTree.getFirstChildWithType(242).getChild(0) : null ;
		CommonTree headerTree = (CommonTree) delugeIntegContentTree.getFirstChildWithType(243) != null ?
				(CommonTree) delugeIntegContentTree.getFirstChildWithType(243).getChild(0) : null ;
		CommonTree bodyTypeTree = (CommonTree) delugeIntegContentTree.getFirstChildWithType(245) != null ?
				(CommonTree) delugeIntegContentTree.getFirstChildWithType(245).getChild(0) : null ;
		CommonTree bodyTree = (CommonTree) delugeIntegContentTree.getFirstChildWithType(246) != null ?
				(CommonTree) delugeIntegContentTree.getFirstChildWithType(246).getChild(0) : null ;
		CommonTree connectionTree = (CommonTree) delugeIntegContentTree.getFirstChildWithType(60) != null ?
				(CommonTree) delugeIntegContentTree.getFirstChildWithType(60).getChild(0) : null ;
		CommonTree userAccess = (CommonTree) delugeIntegContentTree.getFirstChildWithType(252) != null ?
				(CommonTree) delugeIntegContentTree.getFirstChildWithType(252).getChild(0) : null ;
		CommonTree respFormatTree = (CommonTree) delugeIntegContentTree.getFirstChildWithType(254) != null ?
				(CommonTree) delugeIntegContentTree.getFirstChildWithType(254).getChild(0) : null ;
		
		if (urlTree != null) {
			delugeIntegMap.put("<URLVALUE>", getExpressionString(urlTree));
		}
		
		if(serviceNameTree != null) 
			delugeIntegMap.put("<SERVICENAME>", getExpressionString(serviceNameTree));
		
		if(pathTree != null) 
			delugeIntegMap.put("<PATH>", getExpressionString(pathTree));
		
		if (httpType != null) 
			delugeIntegMap.put("<HTTPTYPE>", getExpressionString(httpType));
		
		if(parameterTree != null) 
			delugeIntegMap.put("<PARAMETERS>", getExpressionString(parameterTree));
		
		if(headerTree != null)
			delugeIntegMap.put("<HEADERVALUE>", getExpressionString(headerTree));
		
		if(bodyTypeTree != null) 
			delugeIntegMap.put("<BODY_TYPE>", getExpressionString(bodyTypeTree));
		
		if(bodyTree != null)
			delugeIntegMap.put("<BODY>", getExpressionString(bodyTree));
		
		if(respFormatTree != null) 
			delugeIntegMap.put("<RESPONSE_FORMAT>", getExpressionString(respFormatTree));
		
		if (connectionTree != null) {
			String connection = getExpressionString(connectionTree);
			String connectionLinkName = connection.replace("\"", "");
			Long connectedServiceId = null;
			try {
				ConnectionInterface connectionInterface = null;
				try {
					connectionInterface = reference.getConnection();
					connectedServiceId = connectionInterface.getConnectionServiceId(getAppBean(), connectionLinkName);
				} catch (Exception ex) {
					ErrorConstants.fileError(102, "internalExcep", "internalExcep",
							new String[]{"Connection "+connectionLinkName+" does not exist"}, connectionTree.getLine());
				}
				if(connectedServiceId != null) {
					Boolean userAccessBool = false;
					if(userAccess != null) {
						// userAccess already holds the value tree
						userAccessBool = Boolean.parseBoolean(getExpressionString(userAccess));
					}
					reference.getWfSymTable().addFunctionConnectionMappingDetails(connectedServiceId, connectionInterface.getUserDefined(connectionLinkName), userAccessBool);
					delugeIntegMap.put("<CONNECTIONS>", DelugeSyntaxes.getStringForId(connectedServiceId));
					if(reference.getNewFlowGenerator() != null)
						reference.getNewFlowGenerator().replaceConnectionIdInStatement(connectionTree, connectedServiceId);
				}
				else 
					delugeIntegMap.put("<CONNECTIONS>", connection);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, ex.toString());
				delugeIntegMap.put("<CONNECTIONS>", connection);
			}
		}
		delugeIntegMap.put("isExpression",true);
		String invokeIntegSyntax = getTemplate().getInvokeIntegSyntax();
		return getTemplate().getSyntaxDef(invokeIntegSyntax, delugeIntegMap);
	}
	
	/**
	 * The file-name part (703) is required; command arguments come from the first child of an
	 * optional argument node (33).
	 */
	private String getExecuteShellScriptTask(CommonTree executeShellScriptTaskTree, String tabSpace, boolean isExpression) {
		HashMap<String, Object> executeshellscriptMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);
		CommonTree fileContentTree = (CommonTree) executeShellScriptTaskTree.getFirstChildWithType(703);
		CommonTree cmdArgsContentTree = (CommonTree) executeShellScriptTaskTree.getFirstChildWithType(33);
		executeshellscriptMap.put("<FILE_NAME>", getExpressionString((CommonTree) fileContentTree.getChild(0)));
		if (cmdArgsContentTree != null) {
			executeshellscriptMap.put("<ARGUMENTS>", getExpressionString((CommonTree) cmdArgsContentTree.getChild(0)));
		}
		executeshellscriptMap.put("isExpression", isExpression);
		String executeShellScriptSyntax = getTemplate().getExecuteShellScriptSyntax();
		return getTemplate().getSyntaxDef(executeShellScriptSyntax, executeshellscriptMap);
	}

	/**
	 * Builds an insert. Each field/value pair becomes a template field line from the field's
	 * placeholder (or 'field.sub' for a group field with a sub-name) and the rendered value. An
	 * Added_User line with a fixed login-user value is appended unless the script set that field
	 * itself.
	 */
	public String getInsertTask(CommonTree insertTaskTree, String tabSpace, HashMap<String, Object> statementMap) {
		String formLinkName = insertTaskTree.getChild(0).getText();
		NView insertFrmSymTable = null;
		try {
			insertFrmSymTable = getSymbolTable().getNView(formLinkName);
		} catch (Exception e) {
			e.printStackTrace();
			fileError("scriptSavingError", null, insertTaskTree.getLine());
		}
		String formStr = getFormID(insertFrmSymTable);
		HashMap<String, Object> insertMap = putTaskMap("<FORMLINKNAME>", formStr);
		insertMap.put("<ADDITIONAL_SPACE>", tabSpace);
		CommonTree fieldsTree = (CommonTree) insertTaskTree.getChild(1);
		StringBuilder tmpStr = new StringBuilder();
		boolean hasAddedUser = false;
		for (int i = 0; i < fieldsTree.getChildCount(); i++) {
			CommonTree eachFieldSet = (CommonTree) fieldsTree.getChild(i);
			String fieldLinkName = eachFieldSet.getChild(0).getText();
			// Added_User is matched ignoring case.
			if (fieldLinkName.toLowerCase().equals("Added_User".toLowerCase())) {
				hasAddedUser = true;
			}
			String fieldStr = getFormCompID(insertFrmSymTable, fieldLinkName);
			NViewComponent nViewComp = insertFrmSymTable.getNViewCompDetail(fieldLinkName);
			if (nViewComp.isGroupField() && eachFieldSet.getChild(0).getChildCount() > 0) {
				String subVarName = eachFieldSet.getChild(0).getChild(0).getText();
				String subVarID = getFormCompID(nViewComp.getGroupComponent(subVarName));
				fieldStr = fieldStr + "."+subVarID;
			}
			CommonTree expressionTree = (CommonTree) eachFieldSet.getChild(1);
			String value = getExpressionString(expressionTree);
			tmpStr.append(getTemplate().getFieldSyntax(fieldStr, value, tabSpace));
		}
		if(!hasAddedUser){
			String fieldStr = getFormCompID(insertFrmSymTable, "Added_User");
			tmpStr.append(getTemplate().getFieldSyntax(fieldStr, "zoho.loginuser", tabSpace));
		}
		// All field lines are stored as one string under the literal key
		// '\t<FIELDLINKNAME>=<VALUE>\n'.
		putTaskMap(insertMap, "\t<FIELDLINKNAME>=<VALUE>\n", tmpStr.toString());
		
		return getTemplate().getSyntaxDef(getTemplate().getInsertSyntax(), insertMap ,statementMap);
	}
	
	
	/**
	 * A type 28 path is unwrapped to its grandchild. The name must be a component of the current
	 * view, or scriptSavingError stops generation. The result uses 'ZC_INPUT.' plus the
	 * placeholder as the source and the component's referenced form as REF_NVIEW.
	 */
	public HashMap<String, Object> getAppliedFieldExpressionForAggregate(CommonTree appliedTree) {
		appliedTree = appliedTree.getType() == 28 ? (CommonTree) appliedTree.getChild(0).getChild(0) : appliedTree;
		NViewComponent nviewComp = null;
		String idStr = null;
		if (getNView() != null) {

			String fieldName = appliedTree.getText();
			if (getNView().hasNViewComp(fieldName)) {
				nviewComp = getNView().getNViewCompDetail(fieldName);
			
			}
		}
		if (nviewComp == null) {
			fileError("scriptSavingError", null, appliedTree.getLine());
		}
		idStr = "ZC_INPUT."+metaDataTemplate.getFormCompTemplateStr(nviewComp);
       NView fetFrmSymTable = nviewComp.getRefNView();
		HashMap<String, Object> tempHashMap = putTaskMap("<FORMLINKNAME>", idStr);
		tempHashMap.put("REF_NVIEW", fetFrmSymTable);
		return tempHashMap;
	}
	
	/**
	 * Aggregates over a 28 path, or over a current-view subform field that is not itself a form,
	 * use getAppliedFieldExpressionForAggregate; others build a normal fetch detail. The function
	 * name is emitted lower-cased. For types 678 and 677, the first argument names the aggregated
	 * field inside REF_NVIEW.
	 */
	private String getAggregateRecord(String variableName, CommonTree expressionTree) {
		CommonTree fetchTree = (CommonTree) expressionTree.getChild(0);
		CommonTree doExpr = (CommonTree) fetchTree.getChild(0);
		CommonTree appliedTree = (CommonTree) doExpr.getChild(0);
		HashMap<String, Object> tempHashMap = null;
		if (appliedTree.getType() == 28
				|| ((!getAppBean().hasForm(appliedTree.getText()) && getNView() != null
						&& getNView().getNViewCompDetail(appliedTree.getText()) != null
						&& getNView().getNViewCompDetail(appliedTree.getText()).isSubForm()))) {
			tempHashMap = getAppliedFieldExpressionForAggregate(appliedTree);
		} else {
			tempHashMap = getCrObjectDetail(fetchTree);
		}
		String aggregatefunctionname = fetchTree.getText().toUpperCase();
		putTaskMap(tempHashMap, "<FUNCTION>", aggregatefunctionname.toLowerCase());

		if (fetchTree.getType() == 678 || fetchTree.getType() == 677) {
			CommonTree argumentsTree = (CommonTree) fetchTree.getFirstChildWithType(33);
			if (argumentsTree != null && argumentsTree.getChildCount() > 0) {
				NView refNView = (NView) tempHashMap.get("REF_NVIEW");
				String aggFieldLinkName = argumentsTree.getChild(0).getText();
				String idStr = metaDataTemplate.getFormCompTemplateStr(refNView.getNViewCompDetail(aggFieldLinkName));
				putTaskMap(tempHashMap, "<FIELDLINKNAME>", idStr);
			}
		}
		return getTemplate().getSyntaxDef(getTemplate().getAggregateSyntax(), tempHashMap);
	}
	

	/**
	 * A workflow counts as custom when it is user-defined, is an HTML view, or has a negative
	 * workflow type; such workflows skip current-view lookup on some paths.
	 */
	private boolean isCustomWorkflow() {
		return getWfSymbolTable().isUserDefined() || getWfSymbolTable().isHtmlView()
				|| getWfSymbolTable().getWorkFlowType() < 0;
	}


	/**
	 * Parameters are the placeholder of the current-view field named by the first argument plus
	 * the rendered second argument, e.g. 'P,expr'; any further arguments are ignored.
	 */
	private HashMap<String, Object> getAlertFunctionDetail(String functionName, CommonTree functionTree) {
		HashMap<String, Object> functionMap = new HashMap<String, Object>();
		StringJoiner argExprs = new StringJoiner(",");
		
		getFunctionDetail(functionMap, functionTree, functionName);
		CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
		String fieldName = argumentsTree.getChild(0).toString();
		NViewComponent nviewComp = getNView().getNViewCompDetail(fieldName);
		String compString = metaDataTemplate.getFormCompTemplateStr(nviewComp);
		argExprs.add(compString);
		String exprStr = getExpressionString((CommonTree) argumentsTree.getChild(1));
		argExprs.add(exprStr);
		putTaskMap(functionMap, "<PARAMETERS>", argExprs);
		return functionMap;
	}

	/**
	 * Arguments are: 0 the form name and 1 the blueprint name (quotes stripped), 2 a stage or
	 * transition, 3 the record id. Output order is the quoted form placeholder, the quoted
	 * blueprint placeholder, the stage or transition for those two functions, then the record id
	 * expression.
	 */
	private HashMap<String, Object> getBlueprintFunctionDetail(String functionName, CommonTree functionTree) {
		HashMap<String, Object> functionMap = new HashMap <String, Object>();
		putTaskMap(functionMap, "<FUNCTION>", functionName);
		try{
			CommonTree argTree = (CommonTree)functionTree.getFirstChildWithType(33);
			String formName = argTree.getChild(0).getText().replaceAll("\"", "");
			String blueprintWfName = argTree.getChild(1).getText().replaceAll("\"", "");
			String recID = this.getExpressionString((CommonTree) argTree.getChild(3));
			StringJoiner argExprs = new StringJoiner(",");
			argExprs.add("\"" + metaDataTemplate.getFormTemplateStr(getAppBean().getNView(formName)) + "\"");
			argExprs.add("\"" + metaDataTemplate.getBlueprintWfTemplateStr(formName, blueprintWfName) + "\"");
			
			if(functionName.equalsIgnoreCase("THISAPP.BLUEPRINT.CHANGESTAGE")) {
				String stageName = argTree.getChild(2).getText();
				// A quoted literal (quote at index 0) becomes a quoted stage placeholder; anything
				// else is rendered as an expression.
				if(stageName.indexOf("\"") == 0) {
					stageName = stageName.replaceAll("\"", "");
					argExprs.add("\""+metaDataTemplate.getStageTemplateStr(formName, blueprintWfName, stageName)+"\"");
				} else {
					argExprs.add(reference.getExpGenerator().getExpressionString((CommonTree) argTree.getChild(2)));
				}
			} else if (functionName.equalsIgnoreCase("THISAPP.BLUEPRINT.EXECUTETRANSITION")){
				String transitionName = argTree.getChild(2).getText();
				if(transitionName.indexOf("\"") == 0) {
					transitionName = transitionName.replaceAll("\"", "");
					argExprs.add("\""+ metaDataTemplate.getTransitionTemplateStr(formName, blueprintWfName, transitionName) + "\"");
				} else {
					argExprs.add(reference.getExpGenerator().getExpressionString((CommonTree) argTree.getChild(2)));
				}
			}
			argExprs.add(recID);
			putTaskMap(functionMap, "<PARAMETERS>", argExprs);
		}
		catch(Exception ex){
			// Any exception, including missing arguments, is logged and stops generation with
			// scriptSavingError on the parent's line.
			logger.log(Level.SEVERE, "Exception in Generation :: ", ex);
			fileError("scriptSavingError", null, functionTree.parent.getLine());
		}
		return functionMap;
	}


	/**
	 * Builds a multi-record update: criteria and source form come from getCrObjectDetail and
	 * sort/range from the first child's 39 node. Field lines are built as in getInsertTask but
	 * without the Added_User default, and no statement map is passed to the template.
	 */
	public String getUpdateTask(CommonTree updateMultiRecordTask, String tabSpace) {
		HashMap<String, Object> updateMap = getCrObjectDetail(updateMultiRecordTask);
		if (((CommonTree) updateMultiRecordTask.getChild(0)).getFirstChildWithType(39) != null) {
			getSortAndRangeClause((CommonTree) ((CommonTree)updateMultiRecordTask.getChild(0)).getFirstChildWithType(39), (NView) updateMap.get("REF_NVIEW"), updateMap);
		}
		updateMap.put("<ADDITIONAL_SPACE>", tabSpace);
		
		CommonTree fieldsTree = (CommonTree) updateMultiRecordTask.getChild(1);
		CommonTree eachFieldSet = null;
		String value = null;
		CommonTree expressionTree = null;
		String fieldValue = "";
		String fieldStr = null;
		NView updateFrmSymTable = (NView) updateMap.get("REF_NVIEW" );
		for (int i = 0; i < fieldsTree.getChildCount(); i++) {
			eachFieldSet = (CommonTree) fieldsTree.getChild(i);
			String fieldLinkName = eachFieldSet.getChild(0).getText();
			fieldStr = getFormCompID(updateFrmSymTable, fieldLinkName);
			NViewComponent nviewComponent = updateFrmSymTable.getNViewCompDetail(fieldLinkName);
			if (nviewComponent.isGroupField() && eachFieldSet.getChild(0).getChildCount() >0) {
				String subVarName = eachFieldSet.getChild(0).getChild(0).getText();
				String subVarID = getFormCompID(nviewComponent.getGroupComponent(subVarName));
				fieldStr = fieldStr + "."+subVarID;
			}
			expressionTree = (CommonTree) eachFieldSet.getChild(1);
			value = getExpressionString(expressionTree);
			
			fieldValue = fieldValue+getTemplate().getFieldSyntax(fieldStr, value, tabSpace);
		}
		putTaskMap(updateMap, "\t<FIELDLINKNAME>=<VALUE>\n", fieldValue);
		return getTemplate().getSyntaxDef(getTemplate().getMultiUpdateSyntax(), updateMap, null);
	
	}

	
	/**
	 * Builds an invoke API statement from content node 234. The service name selects an
	 * integration whose operator id becomes the service placeholder and is recorded with the
	 * service name. The other optional parts render from their first child. A literal connection
	 * is resolved as in the invoke URL builder, but failures are reported with code 139.
	 */
	private String getInvokeApiTask(CommonTree invokeUrlTaskTree, String tabSpace, HashMap<String, Object> statementMap,
			boolean isExpression) {
		CommonTree invokeApiTree = (CommonTree) invokeUrlTaskTree.getFirstChildWithType(234);
		CommonTree serviceNameTree = (CommonTree) invokeApiTree.getFirstChildWithType(275);
		CommonTree pathTree = (CommonTree) invokeApiTree.getFirstChildWithType(276);
		CommonTree typeTree = (CommonTree) invokeApiTree.getFirstChildWithType(247);
		CommonTree parameterTree = (CommonTree) invokeApiTree.getFirstChildWithType(242);
		CommonTree requestBodyTree = (CommonTree) invokeApiTree.getFirstChildWithType(246);
		CommonTree headerTree = (CommonTree) invokeApiTree.getFirstChildWithType(243);
		CommonTree connectionTree = (CommonTree) invokeApiTree.getFirstChildWithType(60);
		CommonTree responseFormatTree = (CommonTree) invokeApiTree.getFirstChildWithType(254);
		CommonTree responseDecodingTree = (CommonTree) invokeApiTree.getFirstChildWithType(255);

		String serviceName = null;
		HashMap<String, Object> invokeApiBlockMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);
		if (serviceNameTree != null) {
			serviceName = getExpressionString((CommonTree) serviceNameTree.getChild(0));
			// InvokeAPIMetaDetails is keyed by the lower-cased rendered service name, which must
			// be registered there.
			Long operatorId = InvokeAPIMetaDetails.getIntegration(serviceName.toLowerCase()).getInvokeAPIOperator();
			invokeApiBlockMap.put("<SERVICENAME>", getValueForId("<SERVICENAME>", operatorId));
			reference.getWfSymTable().addFunctionInvokeAPIMapping(operatorId, serviceName);
			if (reference.getNewFlowGenerator() != null) {
				reference.getNewFlowGenerator().replaceOperatorIdInStatement(serviceNameTree, operatorId);
			}
		}
		if (pathTree != null) {
			invokeApiBlockMap.put("<PATH>", getExpressionString((CommonTree) pathTree.getChild(0)));
		}
		if (typeTree != null) {
			invokeApiBlockMap.put("<HTTPTYPE>", getExpressionString((CommonTree) typeTree.getChild(0)));
		}
		if (parameterTree != null) {
			invokeApiBlockMap.put("<PARAMETERS>", getExpressionString((CommonTree) parameterTree.getChild(0)));
		}
		if (requestBodyTree != null) {
			invokeApiBlockMap.put("<BODY>", getExpressionString((CommonTree) requestBodyTree.getChild(0)));
		}
		if (headerTree != null) {
			invokeApiBlockMap.put("<HEADERVALUE>", getExpressionString((CommonTree) headerTree.getChild(0)));
		}
		if(responseFormatTree != null){
			invokeApiBlockMap.put("<RESPONSE_FORMAT>", getExpressionString((CommonTree) responseFormatTree.getChild(0)));
		}
		if(responseDecodingTree != null){
			invokeApiBlockMap.put("<RESPONSE_DECODING>", getExpressionString((CommonTree) responseDecodingTree.getChild(0)));
		}
		if (connectionTree != null) {
			CommonTree connectionValTree = (CommonTree) connectionTree.getChild(0);
			String connectionExp = getExpressionString(connectionValTree);
			if(connectionValTree.getType() == 808){
				String connectionLinkName = connectionExp.replace("\"", "");
				Long connectionId = null;
				try{
					ConnectionInterface connectionInterface = null;
					try {
						connectionInterface = reference.getConnection();
						connectionId = connectionInterface.getConnectionServiceId(getAppBean(), connectionLinkName);	
					} catch (Exception ex) {
						ErrorConstants.fileError(139,"connectionNotExistsError","invokeapiConnectionDoesnotExists", new String[] {"Connection "+connectionLinkName+" does not exist"}, connectionTree.getLine());
					}
					if (connectionId != null) {
						invokeApiBlockMap.put("<CONNECTIONS>", getReferencer().getExpGenerator().getConnectionID(connectionId));
						reference.getWfSymTable().addFunctionConnectionMappingDetails(connectionId, connectionInterface.getUserDefined(connectionLinkName), false);
						if (reference.getNewFlowGenerator() != null) {
							reference.getNewFlowGenerator().replaceConnectionIdInStatement(connectionValTree, connectionId);
						}
					} else {
						//Adding metadata for invoke connection whose connection does not exists
						invokeApiBlockMap.put("<CONNECTIONS>", connectionExp);
					}
				} catch (Exception ex) {
					logger.log(Level.SEVERE, ex.toString());
					invokeApiBlockMap.put("<CONNECTIONS>", connectionExp);
				}
			} else {
				invokeApiBlockMap.put("<CONNECTIONS>", connectionExp);
			}
		}

		invokeApiBlockMap.put("isExpression", isExpression);
		String invokeApiSyntax = getTemplate().getInvokeApiSyntax();
		return getTemplate().getSyntaxDef(invokeApiSyntax, invokeApiBlockMap, statementMap);
	}

	/**
	 * Builds an FTP statement from content node 232 with optional host, port, action, path and
	 * files. Connections follow the invoke API rules, and a 229 marker selects the SFTP template
	 * instead of the FTP one.
	 */
	private String getFtpTask(CommonTree ftpTaskTree, String tabSpace, HashMap<String, Object> statementMap, boolean isExpression) {
		CommonTree ftpContentTree = (CommonTree) ftpTaskTree.getFirstChildWithType(232);
		CommonTree sftpTree = (CommonTree) ftpTaskTree.getFirstChildWithType(229);
		CommonTree hostTree = (CommonTree) ftpContentTree.getFirstChildWithType(311);
		CommonTree portTree = (CommonTree) ftpContentTree.getFirstChildWithType(312);
		CommonTree actionTree = (CommonTree) ftpContentTree.getFirstChildWithType(248);
		CommonTree pathTree = (CommonTree) ftpContentTree.getFirstChildWithType(276);
		CommonTree filesTree = (CommonTree) ftpContentTree.getFirstChildWithType(250);
		CommonTree connectionTree = (CommonTree) ftpContentTree.getFirstChildWithType(60);
		HashMap<String, Object> ftpTaskBlockMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);
		
		if (hostTree != null) {
			ftpTaskBlockMap.put("<HOST>", getExpressionString((CommonTree) hostTree.getChild(0)));
		}
		
		if (portTree != null) {
			ftpTaskBlockMap.put("<PORT>", getExpressionString((CommonTree) portTree.getChild(0)));
		}
		
		if (actionTree != null) {
			ftpTaskBlockMap.put("<ACTION>", getExpressionString((CommonTree) actionTree.getChild(0)));
		}
		
		if (pathTree != null) {
			ftpTaskBlockMap.put("<PATH>", getExpressionString((CommonTree) pathTree.getChild(0)));
		}
		
		if (filesTree != null) {
			ftpTaskBlockMap.put("<FILES>", getExpressionString((CommonTree) filesTree.getChild(0)));
		}
		
		if (connectionTree != null) {
			CommonTree connectionValTree = (CommonTree) connectionTree.getChild(0);
			String connectionExp = getExpressionString(connectionValTree);
			if(connectionValTree.getType() == 808){
				String connectionLinkName = connectionExp.replace("\"", "");
				Long connectionId = null;
				try{
					ConnectionInterface connectionInterface = null;
					try {
						connectionInterface = reference.getConnection();
						connectionId = connectionInterface.getConnectionServiceId(getAppBean(), connectionLinkName);	
					} catch (Exception ex) {
						ErrorConstants.fileError(139,"connectionNotExistsError","ftpConnectionDoesNotExists", new String[] {"Connection "+connectionLinkName+" does not exist"}, connectionTree.getLine());
					}
					if (connectionId != null) {
						ftpTaskBlockMap.put("<CONNECTIONS>", getReferencer().getExpGenerator().getConnectionID(connectionId));
						reference.getWfSymTable().addFunctionConnectionMappingDetails(connectionId, connectionInterface.getUserDefined(connectionLinkName), false);
						if (reference.getNewFlowGenerator() != null) {
							reference.getNewFlowGenerator().replaceConnectionIdInStatement(connectionValTree, connectionId);
						}
					} else {
						//Adding metadata for ftp connection whose connection does not exists
						ftpTaskBlockMap.put("<CONNECTIONS>", connectionExp);
					}
				} catch (Exception ex ) {
					logger.log(Level.SEVERE, ex.toString());
					ftpTaskBlockMap.put("<CONNECTIONS>", connectionExp);
				}
			} else {
				ftpTaskBlockMap.put("<CONNECTIONS>", connectionExp);
			}
		}
		ftpTaskBlockMap.put("isExpression", isExpression);
		String ftpTaskSyntax = (sftpTree != null) ? getTemplate().getSftpTaskSyntax() : getTemplate().getFtpTaskSyntax();
		return getTemplate().getSyntaxDef(ftpTaskSyntax, ftpTaskBlockMap, statementMap);
	}
	
	/**
	 * Wraps an id as '-|-id-|-', so 42 gives '-|-42-|-'; getFunction hands names carrying these
	 * markers to the new flow generator.
	 */
	public String getInvokeAPIIdMetaTemplate(Long id){
		return "-|-"+id+"-|-";
	}

	/**
	 * Logs and swallows load failures, a null view included, so callers continue with whatever
	 * components are available.
	 */
	private static void loadNViewCompDetails(NView refNView) {
		try {
			refNView.loadNViewCompDetails();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error on loading lookup related fields", ex);
		}
	}

	/**
	 * Classifies a value for the visual JSON. Types 808, 809, 750 and 420 are 'static' unless the
	 * text names a workflow variable. Workflow variables and types 191 and 810 are 'variable', and
	 * everything else is 'expression'. A token of a static type whose text matches a variable name
	 * therefore reports 'variable'.
	 */
	public String valueType(CommonTree expression) {
		int expressionType = expression.getType();
		if (( expressionType == 808  || expressionType == 809
						|| expressionType == 750|| expressionType == 420)
				&& ! reference.getWfSymTable().hasVariable(expression.getText())) {
			return "static";
		} else if (reference.getWfSymTable().hasVariable(expression.getText())
				|| (expressionType == 191)
				|| (expressionType == 810)) {
			return "variable";
		} else {
			return "expression";
		}

	}

	public String getAsyncFunction(CommonTree asyncFunctionTree, String tabSpace) {

		HashMap<String, Object> queueMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);

		// async function definition
		CommonTree queueTree = (CommonTree) asyncFunctionTree.getFirstChildWithType(321);

		// method node
		CommonTree functionTree = (CommonTree) queueTree.getFirstChildWithType(32).getChild(0);
		functionTree.getText();

		// The queue node (321) holds the call under a 32 node and an optional tag as the first
		// child of its second child; the call text comes from getFunction with a throwaway
		// statement map.
		String callFunctionSyntax = getFunction(functionTree, null);
		String queueSyntax = this.getTemplate().getAsyncFunctionSyntax();

		if (callFunctionSyntax != null) {
			queueMap.put("<CALL_FUNCTION>", callFunctionSyntax);
		}

		// methods default tag
		if ((queueTree.getChildCount() > 1)) {

			CommonTree tagTree = (CommonTree) (queueTree.getChild(1)).getChild(0);
			queueMap.put("<TAG>", getExpressionString(tagTree));
		}
		String syntax = this.getTemplate().getSyntaxDef(queueSyntax, queueMap);

		return syntax;

	}

	/**
	 * Lower-cases the sub-component name before the external lookup, which takes the component
	 * type first.
	 */
	private String getSubCompDisplayName(String subComp, int compType) {
		return reference.getExternal().getSubCompDisplayName(compType, subComp.toLowerCase());
	}

	/**
	 * Builds the criteria as a JSON array; the last entry carries no group operator.
	 */
	public Object buildCriteriaJSONArray(CommonTree criteriaTree, NView refFormBean) throws Exception {

		// The recursive build may return a JSON array, a single JSON object or plain text; only
		// the first two are accepted below.
		Object criteriaResponse = buildCriteriaJSONArray(criteriaTree, refFormBean, true);

		// The last entry has no following condition, so its group operator is removed: [A(op),
		// B(op)] becomes [A(op), B]. A single object is wrapped as a one-element array, and
		// anything else raises unSupportedCriteriaBuilder.
		if (criteriaResponse instanceof JSONArray) {
			int len = ((JSONArray) criteriaResponse).length();
			if (len > 0) {
				Object lastObj = ((JSONArray) criteriaResponse).get(len - 1);
				if (lastObj instanceof JSONObject) {
					((JSONObject) lastObj).remove("conditionalGroupOperator");
				} 
			}
		} else if (criteriaResponse instanceof JSONObject) {
			criteriaResponse = new JSONArray().put(criteriaResponse);
		} else {
			throw new PopulateException("unSupportedCriteriaBuilder");
		}
		return criteriaResponse;
	}

	/**
	 * JSON counterpart of getCriteriaString with the same dispatch order. Relation, logical and
	 * function conditions become JSON, while component leaves return their raw name and other
	 * shapes return text. A THIS.VARIABLES value on the right side is returned without quotes.
	 */
	public Object buildCriteriaJSONArray(CommonTree criteriaTree, NView formBean, boolean isLeftExpr) throws Exception {
		if (criteriaTree.getChildCount() <= 0 && formBean != null && formBean.hasNViewComp(criteriaTree.getText())) {
			return criteriaTree.getText();
		} else if (criteriaTree.getChildCount() == 1) {
			return handleSingleChildCase(criteriaTree, formBean, isLeftExpr);
		} else if (criteriaTree.getType() == 140) {
			return handleFilterCriteriaCase(criteriaTree, formBean);
		} else if (criteriaTree.getChildCount() == 2
				&& (criteriaTree.getType() == 753 || criteriaTree.getType() == 752)) {
			return handleLogicalAndOrCase(criteriaTree, formBean);
		} else if (criteriaTree.getType() == 48 || criteriaTree.getType() == 191) {
			return getExpressionString(criteriaTree);
		} else if (criteriaTree.getChildCount() > 1 && DelugeSyntaxes.isRelationOpr(criteriaTree.getText())) {
			return handleRelationOperatorCase(criteriaTree, formBean);
		} else if (!isLeftExpr && criteriaTree.getText().toUpperCase().contains("THIS.VARIABLES")) {
			return criteriaTree.getText().replaceAll("\"", "");
		} else {
			return getExpressionString(criteriaTree);
		}
	}

	/**
	 * Wrappers recurse. A 754 node must wrap a non-leaf condition that yields one JSON object,
	 * which is returned as is; otherwise unSupportedCriteriaBuilder is raised. Negation of
	 * function conditions is applied in handleFunctionCriteria by checking the parent.
	 */
	private Object handleSingleChildCase(CommonTree criteriaTree, NView formBean, boolean isLeftExpr) throws Exception {
		int operator = criteriaTree.getType();
		if (operator == 807 || operator == 766 || operator == 354
				|| operator == 749 || operator == 85 || operator == 86) {
			return buildCriteriaJSONArray((CommonTree) criteriaTree.getChild(0), formBean, isLeftExpr);
		} else if (operator == 754) {
			CommonTree subCriTree = (CommonTree) criteriaTree.getChild(0);
			if (subCriTree.getChildCount() == 0) {
				throw new PopulateException("unSupportedCriteriaBuilder");
			}
			Object criteriaStr = buildCriteriaJSONArray(subCriTree, formBean, isLeftExpr);
			if (criteriaStr instanceof JSONObject) {
				return criteriaStr;
			} else {
				throw new PopulateException("unSupportedCriteriaBuilder");
			}
		} else if(criteriaTree.getType() == 191 && isLeftExpr && ((!isCustomWorkflow() && this.getNView()!=null && this.getNView().hasNViewComp(criteriaTree.getChild(0).getText())) 
				 || (formBean != null && formBean.hasNViewComp(criteriaTree.getChild(0).getText())))) {
			// Lookup paths on the left are rendered as text by getCriteriaString on the whole
			// node, scoped to the current view.
			return getCriteriaString(criteriaTree);
		} else if (criteriaTree.getType() == 191
				 && (criteriaTree.getChild(0).getType() == 424)
				 && criteriaTree.getChild(0).getChildCount() == 1) // input.<_inputs_>
		 {
			// input.<name> is returned literally as 'input.' plus the name, without resolving it.
			return "input".concat(".".concat(criteriaTree.getChild(0).getChild(0).getText()));
		 }
		else if (operator == 29) {
			return handleFunctionCriteria(criteriaTree);
		} else {
			return getExpressionString(criteriaTree);
		}
	}

	/**
	 * Uses the map-returning getFunction. A call that stands at the top, under a logical operator,
	 * or under a 754 node that is itself at the top or under a logical operator becomes a criteria
	 * object. That object uses the receiver as field, the mapped operator and the parameters as
	 * value. Nested elsewhere, the call becomes 'receiver.op(params)' text, and an empty map is
	 * returned as is.
	 */
	private Object handleFunctionCriteria(CommonTree criteriaTree) throws Exception {
		HashMap<String, Object> exprMap = getFunction((CommonTree) criteriaTree.getChild(0), false);
		if (!exprMap.isEmpty()) {
			String operatorVar = (String) exprMap.get("<FUNCTION>");
			boolean topLevelOrLogicalParent = criteriaTree.getParent() == null
					|| (criteriaTree.getParent() != null && DelugeSyntaxes.isLogicalOpr(criteriaTree.getParent().getText()))
					|| (criteriaTree.getParent() != null && criteriaTree.getParent().getType() == 754 && 
					(criteriaTree.getParent().getParent() == null || (criteriaTree.getParent().getParent() != null && DelugeSyntaxes.isLogicalOpr(criteriaTree.getParent().getParent().getText()))));

			if (topLevelOrLogicalParent) {
				JSONObject criteriaJSON = new JSONObject();
				JSONObject criteriaValueJson = new JSONObject();

				criteriaValueJson.put("criteriaField", (String) exprMap.get("<APPLIEDVAR>"));

				// A CONTAINS call under a 754 parent becomes NOT_CONTAINS, which is how negation
				// reaches the JSON.
				if(operatorVar.equalsIgnoreCase("CONTAINS")&& criteriaTree.getParent() != null && criteriaTree.getParent().getType() == 754 ) {
					operatorVar = "NOT_CONTAINS";
				}
				criteriaValueJson.put("relationOperator", DelugeSyntaxes.FilterOperation.getValueByOperator(DelugeSyntaxes.getVisualJSONCriteriaOperator(operatorVar)));

				JSONObject valueJSON = new JSONObject();
				valueJSON.put("value", (String) exprMap.get("<PARAMETERS>"));
				// valueType reflects only the first argument.
				CommonTree argListTree = (CommonTree) ((CommonTree) criteriaTree.getChild(0)).getFirstChildWithType(33);
				if (argListTree != null) {
					valueJSON.put("valueType", valueType((CommonTree) argListTree.getChild(0)));
				}

				criteriaValueJson.put("value", valueJSON);

				ArrayList<JSONObject> criteriaList = new ArrayList<JSONObject>();
				criteriaList.add(criteriaValueJson);
				// org.json wraps the list into a JSONArray, giving {criteria:[{criteriaField,
				// relationOperator, value}]}.
				criteriaJSON.put("criteria", criteriaList);

				return criteriaJSON;
			} else {
				return exprMap.get("<APPLIEDVAR>") + "." + operatorVar.toLowerCase() + "(" + exprMap.get("<PARAMETERS>") + ")";
			}
		} else {
			return exprMap;
		}
	}

	/**
	 * Produces the same text as the filter branch of getCriteriaString, but the id part comes from
	 * the JSON builder and is stringified when joined.
	 */
	private Object handleFilterCriteriaCase(CommonTree criteriaTree, NView formBean) throws Exception {
		CommonTree argTree = (CommonTree) criteriaTree.getFirstChildWithType(33);
		Object idStr = buildCriteriaJSONArray((CommonTree) argTree.getChild(0), formBean, true); // ids
		String criteriaStr = appendStringWithSpace(idStr, "in");
		criteriaStr = criteriaTree.getChild(0).getType() != 772 ? appendStringWithSpace(criteriaStr, criteriaTree.getChild(0).getText()) : criteriaStr;
		if (argTree.getChild(1) != null) {
			criteriaStr = appendStringWithSpace(criteriaStr, getExpressionString((CommonTree) argTree.getChild(1)));
		}
		criteriaStr = appendStringWithSpace(criteriaStr, criteriaTree.getChild(1).getText());
		criteriaStr = criteriaTree.getChild(0).getType() == 772 ? appendStringWithSpace(criteriaStr, criteriaTree.getChild(0).getText()) : criteriaStr;
		return criteriaStr;
	}

	/**
	 * Flattens an and/or node into one array in which each entry carries the group operator
	 * linking it to the next. Bracketed operands become nested {criteria,
	 * conditionalGroupOperator} entries with their own last operator removed. For 'A op B' with no
	 * parent and no brackets, A and B both receive op, and buildCriteriaJSONArray later strips it
	 * from B.
	 */
	private Object handleLogicalAndOrCase(CommonTree criteriaTree, NView formBean) throws Exception {
		JSONArray criteriaArray = new JSONArray();
		boolean isBracketNeeded = DelugeSyntaxes.isBracketNeeded(criteriaTree.getText(),(criteriaTree.getChild(0).getText()));
		Object criteriaStr = buildCriteriaJSONArray((CommonTree) criteriaTree.getChild(0), formBean, Boolean.TRUE);
		
		// A left object takes this node's operator, since it links to the right operand.
		if (criteriaStr instanceof JSONObject) {
			((JSONObject) criteriaStr).put("conditionalGroupOperator", DelugeSyntaxes.getOperator(criteriaTree.getText()));
		}

		// A bracketed left array is nested, with its last operator removed and this node's
		// operator on the wrapper. An unbracketed array becomes the base that the right side is
		// appended to.
		if (isBracketNeeded) {
			if (criteriaStr instanceof JSONArray) {
				JSONObject criteriaJSON = new JSONObject();
				criteriaJSON.put("criteria", criteriaStr);

				// remove the group operator from the last object of the criteriaStr
				JSONObject jsonObject = (JSONObject)((JSONArray)criteriaStr).get(((JSONArray)criteriaStr).length()-1);
				jsonObject.remove("conditionalGroupOperator");

				criteriaJSON.put("conditionalGroupOperator", DelugeSyntaxes.getOperator(criteriaTree.getText()));
				criteriaArray.put(criteriaJSON);
			} else if (criteriaStr instanceof JSONObject) {
				criteriaArray.put(criteriaStr);
			}
		} else if (criteriaStr instanceof JSONArray) {
			criteriaArray = (JSONArray) criteriaStr;
		} else {
			criteriaArray.put(criteriaStr);
		}

		JSONObject criteriaJSON = new JSONObject();
		isBracketNeeded = DelugeSyntaxes.isBracketNeeded(criteriaTree.getText(),(criteriaTree.getChild(1).getText()));
		
		Object rExprCriStr = buildCriteriaJSONArray((CommonTree) criteriaTree.getChild(1), formBean, Boolean.TRUE);
		if (rExprCriStr instanceof JSONObject) {
			// An unbracketed right object links to whatever follows this node, so it takes the
			// parent's operator when there is a parent and this node's operator otherwise.
			if (!isBracketNeeded && criteriaTree.getParent() != null) {
				((JSONObject) rExprCriStr).put("conditionalGroupOperator", DelugeSyntaxes.getOperator(criteriaTree.getParent().getText()));
			} else {
				((JSONObject) rExprCriStr).put("conditionalGroupOperator", DelugeSyntaxes.getOperator(criteriaTree.getText()));
			}
		}

		// Unbracketed right results are spliced in entry by entry, so nested groups stay flat.
		if (rExprCriStr != null && !isBracketNeeded) {
			if (rExprCriStr instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) rExprCriStr).length(); i++) {
					criteriaArray.put(((JSONArray) rExprCriStr).get(i));
				}
			} else {
				criteriaArray.put(rExprCriStr);
			}
		}

		// A bracketed right side is nested with its last inner operator removed and the parent's
		// operator on the wrapper, so a parent must exist in that case.
		if (isBracketNeeded) {
			if (rExprCriStr instanceof JSONArray) {
				JSONObject jsonObject = (JSONObject)((JSONArray)rExprCriStr).get(((JSONArray)rExprCriStr).length()-1);
				jsonObject.remove("conditionalGroupOperator");
			}
			criteriaJSON.put("criteria", rExprCriStr);
			criteriaJSON.put("conditionalGroupOperator", DelugeSyntaxes.getOperator(criteriaTree.getParent().getText()));
			criteriaArray.put(criteriaJSON);
		}
		return criteriaArray;
	}

	/**
	 * Builds one relation criterion. The left side's text is the field, the right side (rendered
	 * as a right expression) is the value with its valueType, and the operator text is mapped to a
	 * filter operation. The field's data type comes from a workflow variable, a system variable,
	 * formBean or the current view, in that order; no match raises unSupportedCriteriaBuilder.
	 */
	private Object handleRelationOperatorCase(CommonTree criteriaTree, NView formBean) throws Exception {
		JSONObject criteriaJSON = new JSONObject();

		String criteriaStr = buildCriteriaJSONArray((CommonTree) criteriaTree.getChild(0), formBean, true).toString();
		JSONObject criteriaValueJson = new JSONObject();

		criteriaValueJson.put("criteriaField", criteriaStr);

		String opr = criteriaTree.getText().toUpperCase();
		Object rExprCriStr = buildCriteriaJSONArray((CommonTree) criteriaTree.getChild(1), formBean, Boolean.FALSE);

		JSONObject valueJSON = new JSONObject();
		valueJSON.put("value", rExprCriStr);
		valueJSON.put("valueType", valueType((CommonTree) criteriaTree.getChild(1)));

		String dataType = null;

		if (getReferencer().getWfSymTable().getVariables().containsKey(criteriaStr)) {
			dataType = getReferencer().getWfSymTable().getVariables().get(criteriaStr).getDataType();
		} else if (DelugeSyntaxes.SystemVariable.isZohoSystemVariable(criteriaStr)) {
			dataType = DelugeSyntaxes.SystemVariable.getDataType(criteriaStr);
		} else if (formBean != null && (formBean.hasNViewComp(criteriaStr.split("\\.")[0]))) {
			dataType = reference.getExpValidator().validateLeftExpression((CommonTree) criteriaTree.getChild(0), formBean).get("DataType").toString();
		  } else if (reference.getNView() != null && reference.getNView().hasNViewComp(criteriaStr.split("\\.")[0])) {
			dataType = reference.getExpValidator().validateExpression((CommonTree)criteriaTree.getChild(0)).getDataType();
		} else {
			throw new PopulateException("unSupportedCriteriaBuilder");
		}

		// IS and IS_NOT against null, meaning a missing value or the text 'null', become ISNULL
		// and ISNOTNULL.
		if ((opr.equals("IS") || opr.equals("IS_NOT"))
				&& (rExprCriStr == null || rExprCriStr.toString().equals("null"))) {
			opr = opr.equals("IS") ? "ISNULL" : "ISNOTNULL";
		} else if ((getReferencer().getWfSymTable().getVariables().containsKey(criteriaStr) || (formBean != null && formBean.hasNViewComp(criteriaStr)))
				&& (dataType.equals("DATE")
						|| dataType.equals("TIME")
						|| dataType.equals("TIMESTAMP")
						|| dataType.equals("OBJECT"))
				&& (opr.equals("IS"))) {
			// IS on a DATE, TIME, TIMESTAMP or OBJECT variable or formBean field folds the value
			// into the operator, so value 'today' gives 'IS TODAY'.
			opr = opr +" "+rExprCriStr.toString().toUpperCase();
		}

		criteriaValueJson.put("relationOperator", DelugeSyntaxes.FilterOperation.getValueByOperator(DelugeSyntaxes.getVisualJSONCriteriaOperator(opr)));
		criteriaValueJson.put("value", valueJSON);

		JSONArray criteriaList = new JSONArray();
		criteriaList.put(criteriaValueJson);
		criteriaJSON.put("criteria", criteriaList);

		return criteriaJSON;
	}

	/**
	 * Map-returning twin of the text getFunction, used for visual and JSON output. It parses
	 * qualifiers the same way but returns entries such as <FUNCTION>, <APPLIEDVAR>, <PARAMETERS>,
	 * functionType, taskName and params instead of rendered text. isStatic is forced true for
	 * static org or built-in functions before their argument names are fetched.
	 */
	public HashMap<String, Object> getFunction(CommonTree functionTree,boolean isStatic) {
		String appName = null;
		String namespace = null;
		boolean isNameSpace = false;
		// the first child is the app/namespace detail unless it is already the argument list (type 33)
		CommonTree appNameSpaceDetail = (functionTree.getChild(0)!=null ? (functionTree.getChild(0).getType()!=33?(CommonTree) functionTree.getChild(0):null):null);
		if(appNameSpaceDetail!=null && (appNameSpaceDetail.getType() ==28 || appNameSpaceDetail.getType() ==191))
		{
			CommonTree tempTree=(CommonTree)appNameSpaceDetail.getChild(0);
			appName=tempTree.getText();
			namespace=tempTree.getChild(0).getText();
			if(tempTree.getChildCount()>1)
			{
				namespace=tempTree.getChild(1).getText();
			}
		}
		else if (appNameSpaceDetail!=null && appNameSpaceDetail.getChildCount()==1) {
			namespace = appNameSpaceDetail.getChild(0).getText();
		}
		else if (appNameSpaceDetail!=null && appNameSpaceDetail.getChildCount()>1) {
			appName = appNameSpaceDetail.getChild(0).getText();
			CommonTree nameSpaceTree =  (CommonTree) appNameSpaceDetail.getChild(1);
			if(nameSpaceTree.getChildCount()>0) {
				namespace=nameSpaceTree.getChild(0).getText();
			}
		}
		if(namespace!=null){
			isNameSpace=true;	// stays false if only appname is added or no namespace and appname there.
		}
		String functionName = functionTree.getText();
		
		// check for namespace and form function name like ToolName.ToolNamespace.Function
		String completeFunctionName = functionName;
		completeFunctionName =  (namespace!=null) ? namespace + "." + completeFunctionName : completeFunctionName;
		completeFunctionName =  (appName!=null) ? appName + "." + completeFunctionName : completeFunctionName;
		
		HashMap<String, Object> functionMap = new HashMap<String, Object>();
		putTaskMap(functionMap, "<FUNCTION>", functionName);		
	
		// Integration functions, and packaged functions that are not cypher functions, keep their
		// configured parameters, so FunctionsConfig must know the qualified name.
		if(FunctionsUtil.isIntegrationFunction(completeFunctionName) || DelugeFunctions.isPackagedFunctionDetails(completeFunctionName) && !FunctionsUtil.isCypherFunction(completeFunctionName)) {
			getFunctionDetail(functionMap, functionTree, functionName);
			CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
			Function functionDetails = FunctionsConfig.getFunction(completeFunctionName);
			functionMap.put("taskName", completeFunctionName);
			functionMap.put("function", functionMap.get("function"));
			functionMap.put("params", functionDetails.getParams());
			functionMap.put("functionType", "IntegrationFunction");
			StringJoiner argExprs = new StringJoiner(",");
			Long connectionId = null;
			if (argumentsTree != null) {
				// Arguments pair with configured parameters by position, stopping at the shorter
				// list.
				List<Param> params = functionDetails.getParams().values().stream().collect(Collectors.toList());
				for(int argInd = 0 ; argInd < params.size() && argInd < argumentsTree.getChildCount(); argInd++) {
					Param param = params.get(argInd);
					CommonTree argTree = (CommonTree) argumentsTree.getChild(argInd);
					// for a connection param given as a string literal, pass the connection link name without quotes
					if (param.isConnection() &&argTree.getType() == 808) {
						String connectionLinkName = ConstantsUtil
								.removeQuotes(argTree.getText());
						try {
							if (connectionLinkName != null) {
								argExprs.add(connectionLinkName);
							} else {
								argExprs.add(getExpressionString(argTree));
							}
						} catch (Exception ex) {
							ErrorConstants.fileError(102,
									"internalExcep", "internalExcep",
									new String[] { "Connection "
											+ argTree.getText() + " does not exist" },
									argumentsTree.getLine());
						}
					} else {
						argExprs.add(getExpressionString(argTree));	
					}
				}
			}
			if (argExprs != null)
				putTaskMap(functionMap, "<PARAMETERS>", argExprs.toString());

			return functionMap;
	}
		// A call without children returns just the bare name.
		if (functionTree.getChildCount() == 0) {
			return functionMap;
		}	
		CommonTree argtree = (CommonTree) functionTree.getChild(0);
		String appliedtype = argtree.getText();
		// User-defined calls resolve the function detail as getUserDefinedFunction does. The
		// result holds taskName from the detail's workflowName, functionType UserDefinedFunction,
		// and the comma-joined arguments under ARGUMENTS.
		if (functionTree.getType() == 130) {
			SymbolTable appBean = null;
			try {
				appBean = getAppBean();
			} catch (Exception e1) {
				logger.log(Level.SEVERE, "", e1.getStackTrace());
			}
			if ((functionTree.getType() == 29 || functionTree.getType() == 130)) { //function call or method call
				functionTree = (CommonTree) functionTree.getChild(0);
			}
			functionName = functionTree.getText();
			Hashtable<String, Object> functionDetail = null;
			CommonTree nameSpaceTree = (CommonTree) functionTree.getChild(0);
			String appLinkName_NameSpace = null;
			String nameSpace = null;
			String app_Name =  appBean.getAppLinkName().replaceAll("-", "_");
			if (nameSpaceTree!=null && nameSpaceTree.getChildCount()>0){
				appLinkName_NameSpace = nameSpaceTree.getChild(0).getText();
				if(nameSpaceTree.getChild(1)!=null && nameSpaceTree.getChild(1).getType() == 37 && nameSpaceTree.getChild(1).getChildCount()>0) {
					nameSpace = nameSpaceTree.getChild(1).getChild(0).getText();
				}
				else if(nameSpaceTree.getType() == 28 || nameSpaceTree.getType() == 191){
					if(nameSpaceTree.getType() == 28) {
						nameSpace = nameSpaceTree.getChild(0).getChild(0).getText();
					}
					else {
						CommonTree nameSpaceChildTree = (CommonTree) nameSpaceTree.getChild(0);
						nameSpace = nameSpaceChildTree.getChild(0).getText()+"."+nameSpaceChildTree.getChild(1).getText();
					}
				}
			}
			else if(nameSpaceTree !=null && nameSpaceTree.getChildCount()==0 && nameSpaceTree.getType()!=31){
				appLinkName_NameSpace = nameSpaceTree.getText();
			}
			if(appLinkName_NameSpace!=null && appLinkName_NameSpace.toUpperCase().equals("THISAPP")){
				appLinkName_NameSpace = null;
			}
			else if(nameSpace!=null && nameSpace.toUpperCase().equals("THISAPP")){
				nameSpace = null;
			}
			SymbolTable externalAppsymtable = null;
			try {
				// The app qualifier is dropped when it matches the current app's underscore form.
				appLinkName_NameSpace = (appLinkName_NameSpace==null || (appLinkName_NameSpace!=null && appLinkName_NameSpace.equals(app_Name)))?null:appLinkName_NameSpace;
				String completeNameSpace = (appLinkName_NameSpace!=null && nameSpace != null) ?appLinkName_NameSpace + "." + nameSpace
						: appLinkName_NameSpace != null ? appLinkName_NameSpace : nameSpace;
				if (appLinkName_NameSpace != null) {
					String funcAppLinkName = getReferencer()
							.getExternal()
							.getProperAppLinkName(
							appBean.getAppLinkName(),
									appLinkName_NameSpace,appBean); //check for Parent child relation
					externalAppsymtable = appBean
							.getParticipatingSymbolTable(funcAppLinkName);
					functionDetail = (externalAppsymtable != null ? externalAppsymtable.getFunction(functionName, nameSpace)//checking like functioname +namespace in app and parent-child app
							: null);
				}
				if(functionDetail==null) {
					functionDetail =  appBean.getFunction(functionName,completeNameSpace);
				}
			} catch (Exception ex) {
				// User Defined Function not found...
				ex.printStackTrace();
				fileError("scriptSavingError", null, functionTree.getLine());
			}
			functionMap.put("taskName", functionDetail.get("workflowName"));
			CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
			String completeArgStr = "";
			if (argumentsTree != null) {
				int totalArg = argumentsTree.getChildCount();
				for (int i = 0; i < totalArg; i++) {
					CommonTree argTree = (CommonTree) argumentsTree
							.getChild(i);
					String argStr = getExpressionString(argTree);
					completeArgStr = appendString(completeArgStr, argStr);

					if (i < (totalArg - 1)) {
						completeArgStr = appendString(completeArgStr, ",");
					}
				}
			}
			String completeFuncName = functionName;
			completeFuncName =  (nameSpace!=null) ? nameSpace + "." + completeFuncName : completeFuncName;
			HashMap<String,Object> userfunctionMap = putTaskMap(
					"<PARAMETERS>", completeArgStr);
			try {
				if (functionDetail.containsKey("workflowID")) {
					String appLinkName = (String) functionDetail.get("appLinkName");
					appLinkName =  appLinkName.replaceAll("-", "_");
					appLinkName = (appLinkName==null || (appLinkName!=null && appLinkName.equals(appName))) ? null : appLinkName ;	// Checking for appName
					String workflowNameSpace = (String) functionDetail.get("nameSpace");
					workflowNameSpace = workflowNameSpace != null && !workflowNameSpace.trim().isEmpty() ? workflowNameSpace + "." : "";

					String workflowName = (String) functionDetail.get("functionName");
					workflowName = workflowNameSpace + workflowName;

					workflowName = appLinkName != null ? appLinkName + "." + workflowName: workflowName;

					putTaskMap(userfunctionMap, "<FUNCTION>", workflowName);
				} else {
					putTaskMap(userfunctionMap, "<FUNCTION>",
							metaDataTemplate
							.getFunctionStr((Long) functionDetail
											.get("functionID")));
				}
			} catch (Exception e) {
				logger.severe(" Unable to load user defined function ::::: "
						+ completeFuncName);
			}
			functionMap.put("functionType", "UserDefinedFunction");
			functionMap.put("ARGUMENTS",userfunctionMap.get("<PARAMETERS>"));

			return functionMap;
		} else if (OperatorConstants.isClientTask(functionName)) {
			// Client tasks mirror the text route: the receiver is the current-view field
			// placeholder and only the first argument is kept.
			String fieldLinkName = functionTree.getChild(0).getText();
			String idStr = metaDataTemplate
					.getFormCompTemplateStr( getNView().getNViewCompDetail(fieldLinkName) );
			putTaskMap(functionMap, "<APPLIEDVAR>", idStr);
			putTaskMap(functionMap, "<FUNCTION>", functionName.toLowerCase());
			CommonTree argTree = (CommonTree) functionTree
					.getFirstChildWithType(33);
			if (argTree != null) {
				String exprStr = getExpressionString((CommonTree) argTree
						.getChild(0));
				putTaskMap(functionMap, "<PARAMETERS>", exprStr);
			}
			functionMap.put("functionType", "clientTask");
			functionMap.put("taskName", functionName);
			return functionMap;
		} else if (ConstantsUtil.isConditionalStatement(functionName)) {
			// Conditional functions keep every argument, comma-separated, in a StringBuffer value.
			functionMap.put("<FUNCTION>", functionName);
			CommonTree args = (CommonTree)functionTree.getFirstChildWithType(33);
			int argCnt =  args != null ? args.getChildCount() : 0;
			StringBuffer params = new StringBuffer("");
			for(int i = 0; i < argCnt; i++) {
				params.append(getExpressionString((CommonTree)args.getChild(i)));
				if(i < args.getChildCount()-1) {
					params.append(",");
				}
			}
			functionMap.put("<PARAMETERS>",params);
			functionMap.put("functionType", "conditionalTask");
			functionMap.put("taskName", functionMap.get("<FUNCTION>"));
			return functionMap;
		}else if ((BuiltInFunctions.isListBuiltInTask(functionName) || BuiltInFunctions.isMapBuiltInTask(functionName))
				&& (appliedtype.equals("list") || appliedtype.equals("map"))) {//list & map built in funtions
			String varName = getExpressionString(
					(CommonTree) functionTree.getChild(0));
			functionMap.put("<APPLIEDVAR>", varName);
			functionMap.put("<FUNCTION>", functionName);
			Object[] paramDetail = BuiltInFunctions
					.getBuiltInTaskDetail(functionName);
			if (paramDetail != null && paramDetail.length > 0) {
				int totalArg = (Integer) paramDetail[0];
				if (totalArg > 0) {
					CommonTree args = (CommonTree) functionTree.getFirstChildWithType(33);
					int argCnt =  args != null ? args.getChildCount() : 0;
					StringBuffer params = new StringBuffer("");
					for(int i = 0; i < argCnt; i++) {
						params.append(getExpressionString((CommonTree)args.getChild(i)));
						if(i < args.getChildCount()-1) {
							params.append(",");
						}
					}
					functionMap.put("<PARAMETERS>",params);
				}
			}
			// List and map built-ins record functionType aggregateFunction when the name is an
			// aggregate, and builtInTask otherwise.
			if(DelugeFunctionUtil.isAggregateFunction(functionName)){
				functionMap.put("functionType", "aggregateFunction");
			}
			else {
				functionMap.put("functionType", "builtInTask");
			}
			functionMap.put("taskName", functionMap.get("<FUNCTION>"));
			return functionMap;
		}
		else if(FunctionsUtil.isAlertFunction(functionName)){
			// Alert calls return a separate map built from getFunctionDetail plus the field
			// placeholder and the rendered second argument.
			functionMap.put("functionType", "clientTask");
			functionMap.put("taskName", functionName);
			HashMap<String, Object> alertfunctionMap = new HashMap<String, Object>();
			StringJoiner argExprs = new StringJoiner(",");
			getFunctionDetail(alertfunctionMap, functionTree, functionName);
			CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
			String fieldName = argumentsTree.getChild(0).toString();
			NViewComponent nviewComp = getNView().getNViewCompDetail(fieldName);
			String compString = metaDataTemplate.getFormCompTemplateStr( nviewComp );
			argExprs.add(compString);
			String exprStr = getExpressionString((CommonTree) argumentsTree
					.getChild(1));
			argExprs.add(exprStr);
			putTaskMap(alertfunctionMap, "<PARAMETERS>", argExprs);
			return alertfunctionMap;
		} else {
			// Generic calls: outside DRE-specific mode, the qualified name is rebuilt from the 31
			// node. Blueprint functions use getBlueprintFunctionDetail. The rest reuse
			// getCompleteFunctionDetail but reset <FUNCTION> to the bare name.
			if(!ClientServiceFactory.getInstance().isDRESpecific()) {
				// check for namespace and form function name like ToolName.ToolNamespace.Function
				namespace = null;
				CommonTree appNamespaceTree = (CommonTree) functionTree.getFirstChildWithType(31);
				if(appNamespaceTree!=null && appNamespaceTree.getChildCount()>0) {
					namespace = appNamespaceTree.getChild(0).getText();
					CommonTree NamespaceTree =  (CommonTree)appNamespaceTree.getFirstChildWithType(37);
					if(NamespaceTree!=null && NamespaceTree.getChildCount()>0) {
						namespace =  namespace + "." + NamespaceTree.getChild(0).getText() ;
					}
				}
				completeFunctionName =  (namespace!=null) ? namespace + "." + functionName : functionName;
			}
			if(BuiltInFunctions.isBlueprintRelatedFunc(completeFunctionName)) {
				functionMap = getBlueprintFunctionDetail(completeFunctionName, functionTree);
				functionMap.put("taskName", completeFunctionName);
				functionMap.put("functionType", "blueprintTask");
			} 
			else {
				boolean isOrgFunction = FunctionsUtil.isOrgFunction(completeFunctionName);
				functionMap = getCompleteFunctionDetail(completeFunctionName, functionTree);
				functionMap.put("<FUNCTION>", functionName);
				// functionType defaults to builtInTask when the detail gives none; taskName is
				// qualified only for org functions.
				functionMap.put("functionType", functionMap.get("functionType")!=null?functionMap.get("functionType"): "builtInTask");
				functionMap.put("taskName",isOrgFunction ? completeFunctionName :functionName);
				// Non-org calls without a receiver store the namespace, which may be null, as
				// <APPLIEDVAR>.
				if(!functionMap.containsKey("<APPLIEDVAR>") && !isOrgFunction){
					functionMap.put("<APPLIEDVAR>", namespace);
				}
				// Org and built-in functions refine functionType and, unless they are aggregates,
				// list their argument names through getArgNames, with static functions forcing
				// isStatic.
				if(FunctionsUtil.isOrgFunction(completeFunctionName) || DelugeFunctionUtil.isBuiltInFunction(completeFunctionName, null)){
					if(DelugeFunctionUtil.isAggregateFunction(functionName)){
						functionMap.put("functionType", "aggregateFunction");
					}
					else if(DelugeFunctionUtil.isBuiltInFunction(completeFunctionName, null)) {
						functionMap.put("functionType", "builtInTask");
					}
					if (DelugeFunctionUtil.isStaticFunction(completeFunctionName)) {
						isStatic = true;
						}
					if(!DelugeFunctionUtil.isAggregateFunction(functionName)) {
					functionMap.put("params", DelugeFunctionUtil.getArgNames(completeFunctionName, null,isStatic));
				}
			}
		}
	}
		return functionMap;
	}

	/**
	 * Wraps the fetch criteria JSON in a FetchRecords visual bean carrying the workflow's
	 * description, summary and current block id, and returns its meta map.
	 */
	public JSONObject getVisualBeanCrObjectDetail(CommonTree fetStatement) throws Exception{
		WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("FetchRecords", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
		JSONObject tempHashMap = getDataObjectCriteriaJSON(fetStatement);
		visualBuilderBeanObject.setVisualJson(tempHashMap);
		visualBuilderBeanObject.setVBTaskName("FetchRecords");
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}


    public JSONObject getDataObjectCriteriaJSON(CommonTree fetStatement) throws Exception {
        CommonTree doExpr = (CommonTree) fetStatement.getChild(0);
        String fetFormLinkName = doExpr.getChild(0).getText();
        NView fetFrmSymTable=null;
        JSONObject tempHashMap=new JSONObject();
        // A form name is used directly. Otherwise the name is a collection variable, recorded with
        // its valueType, whose data type names the form.
        if (getSymbolTable().hasForm(fetFormLinkName)) {
            fetFrmSymTable = getSymbolTable().getNView(fetFormLinkName);
            tempHashMap.put("formLinkName", new JSONObject().put("value", fetFormLinkName).put("valueType", "variable"));
        }else{
            // not a form: the name is a collection variable whose data type names the form
            tempHashMap.put("collectionVariable", new JSONObject().put("value", fetFormLinkName).put("valueType", valueType((CommonTree) doExpr.getChild(0))));
            fetFormLinkName=getWfSymbolTable().getVariableDataType(fetFormLinkName);
            fetFrmSymTable=getSymbolTable().getNView(fetFormLinkName);
            tempHashMap.put("formLinkName", new JSONObject().put("value", fetFrmSymTable.getFormLinkName()).put("valueType", "variable"));
        }
        CommonTree boolExpr = (CommonTree) doExpr.getFirstChildWithType(8);
        if (boolExpr != null) {
            // Criteria stay as generated text with valueType 'expression', scoped to the fetched
            // form.
            String criteriaStr =  getCriteriaString((CommonTree) boolExpr.getChild(0), fetFrmSymTable);
            tempHashMap.put("criteria", new JSONObject().put("value", criteriaStr).put("valueType", "expression"));
        }
        if (fetStatement.getFirstChildWithType(39) != null) {
            CommonTree sortRangeTree = (CommonTree)fetStatement.getFirstChildWithType(39);
            CommonTree sortTree = (CommonTree) sortRangeTree.getFirstChildWithType(40);
            if (sortTree != null) {
                JSONArray sortArray=new JSONArray();
                for (int i = 0; i < sortTree.getChildCount(); i++) {
                    String srtFieldLinkName = sortTree.getChild(i).getText();
                    CommonTree sortChildTree=(CommonTree)sortTree.getChild(i);
                    JSONObject sortFieldJson=new JSONObject();
                    // A sort field without a direction child defaults to 'asc'.
                    if(sortChildTree.getChildCount()==1){
                        sortFieldJson=new JSONObject().put("value", sortChildTree.getChild(0).getText()).put("valueType", "variable");
                    }else{
                        sortFieldJson=new JSONObject().put("value", "asc").put("valueType", "variable");
                    }
                    sortArray.put(new JSONObject().put("field", new JSONObject().put("value", srtFieldLinkName).put("valueType", "variable")).put("sortOrder",sortFieldJson));
                }
                tempHashMap.put("sortBy", sortArray);
            }
            CommonTree rangeTree = (CommonTree)sortRangeTree.getFirstChildWithType(41);
            if (rangeTree != null) {
                CommonTree fromExpr = (CommonTree) rangeTree.getFirstChildWithType(42);
                String fromExprStr = getExpressionString((CommonTree) fromExpr.getChild(0));
                // Range bounds keep their rendered text plus a valueType, which tells static
                // literals apart from variables and expressions.
                tempHashMap.put("fromIndex", new JSONObject().put("value", fromExprStr).put("valueType", valueType((CommonTree) fromExpr.getChild(0))));
                if (rangeTree.getChildCount() > 1) {
                    CommonTree toExpr = (CommonTree) rangeTree.getChild(1);
                    String toExprStr = getExpressionString((CommonTree) toExpr.getChild(0));
                    tempHashMap.put("toIndex", new JSONObject().put("value", toExprStr).put("valueType", valueType((CommonTree) toExpr.getChild(0))));
                }
            }
        }
        if (fetStatement.getFirstChildWithType(136) != null) {
            tempHashMap.put("fetchAll", new JSONObject().put("value", "true").put("valueType", "variable"));
        }
        return tempHashMap;
    }

    /**
     * Reuses the fetch visual JSON, built by a separate bean, and adds fieldsToFetch. When a third
     * child other than the sort/range node exists, it also adds the lookup field under
     * "<FETCHLOOKUPFIELDLINKNAME>".
     */
    public JSONObject getVisualBeanFieldDataObjectDetail(CommonTree fetchStatement) throws Exception {
        WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
        VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("FetchRecords", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
        JSONObject visualJSON = getVisualBeanCrObjectDetail(fetchStatement).getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
        visualJSON.put("fieldsToFetch", new JSONObject().put("value", fetchStatement.getChild(1).getText()).put("valueType", valueType((CommonTree) fetchStatement.getChild(1))));
        if(fetchStatement.getChild(2)!=null && (fetchStatement.getChild(2).getType() != 39)){
            String lookupRefField = fetchStatement.getChild(2).getText();
            visualJSON.put("<FETCHLOOKUPFIELDLINKNAME>", new JSONObject().put("value", lookupRefField).put("valueType", valueType((CommonTree) fetchStatement.getChild(2))));
        }
        visualBuilderBeanObject.setVisualJson(visualJSON);
        visualBuilderBeanObject.setVBTaskName("FetchRecords");
        return visualBuilderBeanObject.getVisualBuilderMetaMap();
    }

    /**
     * Uses the statement's first child as the aggregate fetch. The aggregate name and the raw
     * texts of its arguments, comma-joined, are added to the fetch visual JSON.
     */
    public JSONObject getVisualBeanAggregateFunctionDetail(CommonTree fetchStatement) throws Exception {
        WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
        CommonTree fetchTree = (CommonTree) fetchStatement.getChild(0);
        VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("aggregateFunction", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
        JSONObject visualJSON = getVisualBeanCrObjectDetail(fetchTree).getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
        visualJSON.put("aggregateFunction", new JSONObject().put("value", fetchTree.getText()).put("valueType", "variable"));
        if (fetchTree.getFirstChildWithType(33) != null) {
            CommonTree argumentsTree = (CommonTree) fetchTree.getFirstChildWithType(33);
            StringJoiner argExprs = new StringJoiner(",");
            for (int i = 0; i < argumentsTree.getChildCount(); i++) {
                CommonTree argTree = (CommonTree) argumentsTree.getChild(i);
                argExprs.add(argTree.getText());
            }
            visualJSON.put("appliedField", new JSONObject().put("value", argExprs.toString()).put("valueType", "variable"));
        }
        visualBuilderBeanObject.setVisualJson(visualJSON);
        visualBuilderBeanObject.setVBTaskName("aggregateFunction");
        return visualBuilderBeanObject.getVisualBuilderMetaMap();
    }

    /**
     * Returns one {valueType, value} object per argument, in order; a null argument node gives an
     * empty array.
     */
    public JSONArray getParamDetail(CommonTree argsTree) throws Exception{
        int argCnt = (argsTree!=null) ? argsTree.getChildCount() : 0;
        JSONArray paramDet = new JSONArray();
        for(int i = 0; i < argCnt; i++){
            JSONObject argDet = new JSONObject();
            argDet.put("valueType", valueType((CommonTree)argsTree.getChild(i)));
            argDet.put("value", getExpressionString((CommonTree)argsTree.getChild(i)));
            paramDet.put(argDet);
        }
        return paramDet;
    }

    /**
     * Pairs parameter names, in the Set's iteration order, with arguments by position. Names
     * beyond the argument count are skipped and extra arguments are ignored, so names {a, b, c}
     * with two arguments give two entries. The array is stored under ARGUMENTS.
     */
    public void getIntegrationParamDetail(CommonTree argsTree, Set valueMap, JSONObject statementMap) throws Exception{
        JSONArray argsArray = new JSONArray();
        int argCnt = (argsTree!=null) ? argsTree.getChildCount() : 0;
        int keyCnt = (valueMap!=null) ? valueMap.size() : 0;
        Object[] keys = (valueMap!=null) ? valueMap.toArray() : new Object[]{};
        for(int i = 0; i < keyCnt; i++){
            JSONObject argDet = new JSONObject();
            if(i < argCnt){
                argDet.put("valueType", valueType((CommonTree)argsTree.getChild(i)));
                argDet.put("value", getExpressionString((CommonTree)argsTree.getChild(i)));
                argDet.put("paramName", keys[i].toString());
                argsArray.put(argDet);
            }
        }
        statementMap.put("ARGUMENTS", argsArray);
    }

    /**
     * Same pairing, but each {valueType, value} object is put into statementMap under its
     * parameter name.
     */
    public void getIntegrationParamDetailDirect(CommonTree argsTree, Set valueMap, JSONObject statementMap) throws Exception{
        int argCnt = (argsTree!=null) ? argsTree.getChildCount() : 0;
        int keyCnt = (valueMap!=null) ? valueMap.size() : 0;
        Object[] keys = (valueMap!=null) ? valueMap.toArray() : new Object[]{};
        for(int i = 0; i < keyCnt; i++){
            JSONObject argDet = new JSONObject();
            if(i < argCnt){
                argDet.put("valueType", valueType((CommonTree)argsTree.getChild(i)));
                argDet.put("value", getExpressionString((CommonTree)argsTree.getChild(i)));
                statementMap.put(keys[i].toString(), argDet);
            }
        }
    }
}
