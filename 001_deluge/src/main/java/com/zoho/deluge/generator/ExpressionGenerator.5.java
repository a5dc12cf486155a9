package com.zoho.deluge.generator;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.BuiltInUtil;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class ExpressionGenerator {
	private static Logger logger = Logger.getLogger(ExpressionGenerator.class.getName());
	private DelugeReferencer reference = null;
	MetaDataTemplate metaDataTemplate = null;

	private String getFetchField(CommonTree fetchFieldTree) {
		CommonTree variableDefTree = (CommonTree) fetchFieldTree.getChild(0);
		String fetVarName = variableDefTree.getText();
		CommonTree lookupTree = (CommonTree) variableDefTree.getChild(0);
		String fieldLinkName = lookupTree.getText();
		String returnExpr = "";
		int ind = 0;
		// For this tree type or a variable named input (any case), the first child becomes the
		// form name and the field is the second child if there is one. ind becomes 1 so the lookup
		// loop starts past the first child.
		if(variableDefTree.getType() == 424 || fetVarName.toLowerCase().equals("input")) {
			fetVarName = fieldLinkName;
			fieldLinkName = variableDefTree.getChildCount() > 1 ? variableDefTree.getChild(1).getText()
					: variableDefTree.getChild(0).getText();
			ind = 1;
			// A single child is a bare field. It is resolved in this order: form component,
			// special variable (except searchString), workflow variable when no form view is set,
			// and otherwise the raw name.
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
		if ((fetVarName.equalsIgnoreCase("THIS") && fieldLinkName.equalsIgnoreCase("VARIABLES")) && reference.getSpecialVariableFactory() != null) {
			String groupName = "$default", type;
			CommonTree groupTree = null;
			int variableIndex = 1;
			// The group name defaults to "$default". With three children, the middle child is the
			// group and the variable moves to index 2; otherwise the variable is at index 1.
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
			StringBuilder stringBuilder = new StringBuilder();
			reference.getExternal().getThisAppVariableExpression(reference, metaDataTemplate, variableDefTree, stringBuilder);
			returnExpr = stringBuilder.toString();
		} else {
			if ((getWfSymbolTable() != null && getWfSymbolTable().getRefNView(fetVarName) != null)
					|| (getWfSymbolTable().hasVariable(fetVarName) && getWfSymbolTable().getVariableDTypeInstance(fetVarName).isGroupFieldType()) ||
							getNView() != null || getRelatedNView() != null) {
				NView fetFrmSymTable;
				// If the related view lacks this name, the main view's component details are
				// loaded before the lookups below.
				if(getRelatedNView() != null && !getRelatedNView().hasNViewComp(fetVarName))
					loadNViewCompDetails(getNView());
				if (getNView() != null && getNView().hasNViewComp(fetVarName)) {
					String compIDStr = getFormCompID(fetVarName);
					returnExpr = appendString(compIDStr, ".");
					// A custom field ends the expression at its subcomponent display name, so no
					// further lookup or GET_ALL suffix is added.
					if (getNView().getNViewCompDetail(fetVarName).isCustomField()) {
						returnExpr = appendString(returnExpr,reference.getExternal().getSubCompDisplayName(getNView().getNViewCompDetail(fetVarName).getComponentType(), fieldLinkName));
						return returnExpr;
					}
					fetFrmSymTable = getNView().getNViewCompDetail(fetVarName).getRefNView();
				} else if (getRelatedNView() != null && getRelatedNView().hasNViewComp(fetVarName)) {
					String compIDStr = getFormCompID(getRelatedNView(), fetVarName);
					returnExpr = appendString(compIDStr, ".");
					fetFrmSymTable = getRelatedNView().getNViewCompDetail(fetVarName).getRefNView();
				} else {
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
				// The last child is skipped by the continue, so compName ends holding the last
				// child's text and only the earlier children are walked as lookup steps. For
				// example, with children a, b, c and ind 0, a and b are appended as component IDs
				// and c is resolved after the loop.
				for (int lookupInd = ind; lookupInd < lookupCnt; lookupInd++) {
					compName = variableDefTree.getChild(lookupInd).getText();
					if (lookupInd >= lookupCnt - 1) {
						continue;
					}
					nviewComp = nviewComp != null ? nviewComp.getNextComponent(compName)
							: fetFrmSymTable.getNViewCompDetail(compName);
					String compIDStr = getFormCompID(nviewComp);
					returnExpr = appendString(returnExpr, appendString(compIDStr, "."));
					if (nviewComp.isCustomField() && (lookupInd + 1 < lookupCnt)) 
						return appendString(returnExpr,reference.getExternal().getSubCompDisplayName(nviewComp.getComponentType(), variableDefTree.getChild(lookupInd + 1).getText()));
				}
				// Component details are loaded after the walk. Any exception makes the whole
				// method return null rather than a partial expression, so callers must handle
				// null.
				if(fetFrmSymTable != null)
					try {
						fetFrmSymTable.loadNViewCompDetails();
					} catch (Exception e) {
						return null;
					}
				if(getAppBean().isMigration() && compName.equals("null")) 
					returnExpr = appendString(returnExpr, "null");
				else if ((getWfSymbolTable().hasVariable(fetVarName) && getWfSymbolTable().getVariableDTypeInstance(fetVarName).isGroupFieldType())
						|| (getNView() != null && getNView().hasNViewComp(fetVarName) && getNView().getNViewCompDetail(fetVarName).isGroupField())) {
					// The form's own component is preferred; the workflow variable's component is
					// used only when the form has none under this name.
					NViewComponent groupField = (getNView() != null && getNView().getNViewCompDetail(fetVarName) != null) ? getNView().getNViewCompDetail(fetVarName)
							: getWfSymbolTable().getVariableDTypeInstance(fetVarName).getNViewComponent();
					returnExpr = appendString(returnExpr, getFormCompID(groupField.getGroupComponent(compName)));
				} else {
					// With no referenced view, an error is filed only when the name is a form
					// component. Either way the text falls back to "name.field".
					if(fetFrmSymTable == null) {
						if(getNView().hasNViewComp(fetVarName))
							fileError("valNotFetchColl", new String[]{}, fetchFieldTree.getLine());
						logger.log(Level.SEVERE, "fetFrmSymTable is null in ExpressionGenerator: {0}", compName);
						returnExpr = appendString(fetVarName, ".");
						returnExpr = appendString(returnExpr, fieldLinkName);
					} else {
						returnExpr = appendString(returnExpr,(nviewComp != null ? getFormCompID(nviewComp.getNextComponent(compName))
								: getFormCompID(fetFrmSymTable, compName)));
					}
				}
				// A second child of this type appends a GET_ALL() call after the resolved field.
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
	 * The reference view is tried first, then a view looked up by the variable's data type. A
	 * failed lookup is printed and null is returned.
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
	 * Builds the invoke URL statement from template placeholders. Only clauses present in the tree
	 * are put into the map, so absent ones stay unfilled in the template.
	 */
	private String getInvokeUrlTask(CommonTree invokeUrlTaskTree, String tabSpace,
			HashMap<String, Object> statementMap, boolean isExpression) {
		HashMap<String, Object> ifBlockMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);
		CommonTree invokeUrlTree = (CommonTree) invokeUrlTaskTree.getFirstChildWithType(231);
		// The presence of this child switches the syntax to zoho.sdp.invokeurl. When no connection
		// is given, it also triggers an auth token population whose failure is only logged.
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
			// Only connection values of this tree type are resolved to a service ID. Any other
			// expression is emitted exactly as written.
			if (connectionValTree.getType() == 808) {
				String connectionLinkName = connectionExp.replace("\"", "");
				Long connectionId = null;
				try {
					ConnectionInterface connectionInterface = null;
					try {
						connectionInterface = reference.getConnection();
						connectionId = connectionInterface.getConnectionServiceId(getAppBean(), connectionLinkName);
					} catch (Exception ex) {
						ErrorConstants.fileError(102, "internalExcep", "internalExcep",
								new String[]{"Connection "+connectionLinkName+" does not exist"}, connections.getLine());
					}
					if(connectionId != null) {
						ifBlockMap.put("<CONNECTIONS>", getReferencer().getExpGenerator().getConnectionID(connectionId));
						// User access defaults to false. parseBoolean gives true only for the text
						// "true" in any case.
						Boolean userAccessBool = false;
						if(userAccess != null) {
							userAccessBool = Boolean.parseBoolean(getExpressionString((CommonTree) userAccess.getChild(0)));
						}
						reference.getWfSymTable().addFunctionConnectionMappingDetails(connectionId, connectionInterface.getUserDefined(connectionLinkName), userAccessBool);
						// The statement tree is rewritten with the resolved ID only when a new
						// flow generator is present.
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
			try {
				reference.getExternal().populateAuthToken(12,null);
			}
			catch(Exception ex) {
				logger.log(Level.INFO, "Error on generating ISC ticket");
			}
		}
		// Tells the template whether the call is used as an expression or as a statement.
		ifBlockMap.put("isExpression",isExpression);
		String invokeUrlSyntax = getTemplate().getInvokeUrlSyntax();
		if(isSdpod) {
			invokeUrlSyntax = invokeUrlSyntax.replace("invokeurl", "zoho.sdp.invokeurl");
		}
		return getTemplate().getSyntaxDef(invokeUrlSyntax,ifBlockMap,statementMap);
	}
	
	/**
	 * Builds the integration task statement. Unlike the invoke URL path, each clause's value tree
	 * is unwrapped up front, and the connection is resolved whatever its tree type. The resolved
	 * ID is written via getStringForId.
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
					// A missing connection files an error and falls through with a null ID, so the
					// original connection text is emitted.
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
		// Always marked as an expression, unlike the invoke URL path, which takes the flag from
		// its caller.
		delugeIntegMap.put("isExpression",true);
		String invokeIntegSyntax = getTemplate().getInvokeIntegSyntax();
		return getTemplate().getSyntaxDef(invokeIntegSyntax, delugeIntegMap);
	}

}
