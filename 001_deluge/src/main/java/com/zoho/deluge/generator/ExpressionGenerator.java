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

/**
 * Builds criteria and expression strings from syntax trees, resolving form components,
 * workflow variables and special variables into generated code.
 */
public class ExpressionGenerator {
	private static final String IS_EXPRESSION = "isExpression";
	JSONArray criteriaJSONs = new JSONArray();
	private static Logger logger = Logger.getLogger(ExpressionGenerator.class.getName());
	private DelugeReferencer reference = null;
	MetaDataTemplate metaDataTemplate = null;

	ExpressionGenerator(DelugeReferencer reference, MetaDataTemplate metaDataTemplate) {
		this.reference = reference;
		this.metaDataTemplate = metaDataTemplate;
	}

	/**
	 * Each call returns a new generator bound to the given referencer and template.
	 */
	public static ExpressionGenerator getInstance(DelugeReferencer reference, MetaDataTemplate metaDataTemplate) {
		return new ExpressionGenerator(reference, metaDataTemplate);
	}

	public SymbolTable getAppBean() {
		return reference.getSymbolTable();
	}

	public DelugeReferencer getReferencer() {
    return reference;
	}

  //criteria string
	public String getCriteriaString(CommonTree criteriaTree) {
		return  getCriteriaString(criteriaTree, getNView());
	}


  public String getCriteriaString(CommonTree criteriaTree, NView formBean) {
    return getCriteriaString(criteriaTree, formBean, Boolean.TRUE);
  }

  public String getCriteriaString(CommonTree criteriaTree, NView formBean, boolean isLeftExpr) {
    // A leaf that names a component of formBean resolves straight to its component ID.
    if (criteriaTree.getChildCount() <= 0 && formBean != null && formBean.hasNViewComp(criteriaTree.getText())) {
      return getFormCompID(formBean, criteriaTree.getText());
    }
    else if (criteriaTree.getChildCount() == 1) {
			int operator = criteriaTree.getType();
      // These wrapper types are transparent; the single child is resolved with the same side flag.
      if(operator == 807 || operator == 766 || operator == 354 ||
              operator == 749 || operator == 85 || operator == 86) {
        return getCriteriaString((CommonTree) criteriaTree.getChild(0), formBean, isLeftExpr);
      }
			else if(operator == 754) {
        CommonTree subCriTree = (CommonTree) criteriaTree.getChild(0);
          String criteriaStr = getCriteriaString(subCriTree, formBean, isLeftExpr);
          // Binary sub-criteria are bracketed so the leading "!" negates the whole expression.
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
        // Only calls on a leaf variable or a lookup path are rebuilt here; anything else is
        // rendered whole by getExpressionString.
        if(variableTree.getType() != 31 && !ConstantsUtil.isConditionalStatement(funcTree.getText()) && (variableTree.getChildCount() == 0 || variableTree.getType()==191 || variableTree.getType() == 28)) {
          String varIDStr="";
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
              // When the base is neither an NView variable nor "input", it must be a component of
              // formBean, which is dereferenced here.
              nviewComponent = formBean.getNViewCompDetail(lookupVar);
              refNView = nviewComponent.isGroupField() ? nviewComponent.getNView():nviewComponent.getRefNView();
              varIDStr = appendString(getFormCompID(nviewComponent), ".");
            }
            // With no view to walk, only the base's first child is appended, either as a special
            // variable or as a plain or custom sub-component name.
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
              if(lookupVar.toLowerCase().equals("input") && getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable("input", null, lookupVarTree.getChild(0).getText())) {
                SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable("input", null, lookupVarTree.getChild(0).getText());
								varIDStr = varIDStr+metaDataTemplate.getSpecialVariableTemplateStr(variable);
              }
              else {
                loadNViewCompDetails(refNView);
                // This walks every segment but the last, appending each component ID and ".";
                // nviewComponent chains from the previous step. For a.b.c it emits "ID(a).ID(b)."
                // before the last segment.
                for (int pathInd = 0; pathInd < pathCnt - 1; pathInd++) {
                  String fieldName = lookupVarTree.getChild(pathInd).getText();
                  nviewComponent = nviewComponent != null ? nviewComponent.getNextComponent(fieldName) : refNView.getNViewCompDetail(fieldName);
                  varIDStr = appendString(varIDStr, getFormCompID(nviewComponent));
                  varIDStr = appendString(varIDStr, ".");
                }if (getAppBean().isMigration() && lookupVarTree.getChild(0) != null && lookupVarTree.getChild(0).getText().equals("null") && pathCnt == 1) {
												varIDStr = appendString(varIDStr, "null");
                }
                else {
                  String lastCompName = lookupVarTree.getChild(pathCnt - 1).getText();
                  if (nviewComponent != null && nviewComponent.isCustomField())
                    varIDStr = appendString(varIDStr,reference.getExternal().getSubCompDisplayName(nviewComponent.getComponentType(), lastCompName));
                  else
                    varIDStr = appendString(varIDStr, nviewComponent != null ? getFormCompID(nviewComponent.getNextComponent(lastCompName)) : getFormCompID(refNView, lastCompName));
                }
              }
            }
            // A second child of type 136 adds the GET_ALL built-in call with empty parentheses to
            // the lookup.
            if (variableTree.getChildCount() > 1 && variableTree.getChild(1).getType() == 136)
            {
              varIDStr = appendString(varIDStr, "." + BuiltInUtil.GET_ALL + "()");
            }
          }
          else {
            // In custom workflows, workflow variables on the right side render as expressions
            // instead of going through criteria resolution.
            if (getWfSymbolTable().hasVariable(variableTree.getText()) && isCustomWorkflow() && !isLeftExpr) {
              varIDStr = getExpressionString(variableTree);
            }
            else
              varIDStr = getCriteriaString(variableTree, formBean, Boolean.TRUE);
          }
          // The output shape is "<receiver>.<function>(<params>)". The parameters come from the
          // first child of type 33, and the parentheses stay empty if there is none.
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
      // When the first child has type 772, its text moves to the end. The result is "id in X arg
      // Y" normally and "id in arg Y X" otherwise.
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
        // Each operand is bracketed only when DelugeSyntaxes says its operator needs it under the
        // parent operator.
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
        // The left operand resolves as a left expression and the right one with isLeftExpr false,
        // so right-side rules such as THISAPP.VARIABLES apply only there.
        if(criteriaTree.getChildCount() > 1 && DelugeSyntaxes.isRelationOpr(criteriaTree.getText())) {
          String criteriaStr = getCriteriaString((CommonTree) criteriaTree.getChild(0), formBean, Boolean.TRUE);
          criteriaStr = appendStringWithSpace(criteriaStr, DelugeSyntaxes.getOperator(criteriaTree.getText()));
          String rExprCriStr = getCriteriaString((CommonTree) criteriaTree.getChild(1), formBean, Boolean.FALSE);
          criteriaStr = appendStringWithSpace(criteriaStr, rExprCriStr);
          return criteriaStr;
        }
        else if (!isLeftExpr && criteriaTree.getText().toUpperCase().contains("THISAPP.VARIABLES")){
					// Quotes are stripped before splitting, so a name like "thisapp.variables.g.v"
					// gives four parts: group g and variable v. With three parts, the variable is
					// part 2 and the group stays "$default".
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
					// The THISAPP.VARIABLES path is only reached on the right side of a relation.
					// Unresolved names come back as the unquoted dotted text.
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
	 * Builds "<compID>.<seg>.<seg>" for a lookup path rooted in parentNView. A custom-field root
	 * stops after its first child's display name.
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
      // In migration, an unknown first segment is written as the literal null rather than a
      // component ID.
      if (getAppBean().isMigration() && nodeComp == null && exprInd == 0)
      {
        exprStr = appendString(exprStr, "null");
      }
      else{
	      if(nodeComp == null)
				{
					// This looks up the previous segment's component on the same base, so text
					// after a custom field renders as its display name. The continue also skips
					// the "." separator and the base update below.
					NViewComponent previousNodeComp = nviewComp.getNextComponent(expressionTree.getChild(exprInd-1).getText());// fetching previous nodes component details
          if(previousNodeComp!=null && previousNodeComp.isCustomField())
					{
						exprStr = appendString(exprStr, reference.getExternal().getSubCompDisplayName(previousNodeComp.getComponentType(), nodeTree.getText()));
						continue;
					}
				}
	      exprStr = appendString(exprStr, getFormCompID(nodeComp));
      }
      exprStr = exprInd+1 < totalInd ? appendString(exprStr, ".") : exprStr;
      // Only related or group components become the base for the next segment; other segments keep
      // resolving against the earlier base.
      if (nodeComp != null && (Util.isRelatedComponent(nodeComp) || nodeComp.isGroupField())) {
        nviewComp = nodeComp;
      }
    }
    return exprStr;
  }

	  public String getExpressionString(CommonTree expressionTree)  {
    return getExpressionString(expressionTree, "");
  }

  public String getExpressionString(CommonTree expressionTree, String tabSpace)  {
    return getExpressionString(expressionTree, tabSpace, new HashMap<String, Object>(), true);
  }

}
