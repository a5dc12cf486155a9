package com.zoho.deluge.generator;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.integration.properties.InvokeAPIMetaDetails;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import java.util.HashMap;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class ExpressionGenerator {

	private static Logger logger = Logger.getLogger(ExpressionGenerator.class.getName());
	private DelugeReferencer reference = null;
	MetaDataTemplate metaDataTemplate = null;
	
	private String getExecuteShellScriptTask(CommonTree executeShellScriptTaskTree, String tabSpace, boolean isExpression) {
		HashMap<String, Object> executeshellscriptMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);
		CommonTree fileContentTree = (CommonTree) executeShellScriptTaskTree.getFirstChildWithType(703);
		CommonTree cmdArgsContentTree = (CommonTree) executeShellScriptTaskTree.getFirstChildWithType(33);
		executeshellscriptMap.put("<FILE_NAME>", getExpressionString((CommonTree) fileContentTree.getChild(0)));
		// Arguments are optional, but the file name node is read without a null check.
		if (cmdArgsContentTree != null) {
			executeshellscriptMap.put("<ARGUMENTS>", getExpressionString((CommonTree) cmdArgsContentTree.getChild(0)));
		}
		// The expression flag is passed to the template together with the placeholders.
		executeshellscriptMap.put("isExpression", isExpression);
		String executeShellScriptSyntax = getTemplate().getExecuteShellScriptSyntax();
		return getTemplate().getSyntaxDef(executeShellScriptSyntax, executeshellscriptMap);
	}

	public String getInsertTask(CommonTree insertTaskTree, String tabSpace, HashMap<String, Object> statementMap) {
		String formLinkName = insertTaskTree.getChild(0).getText();
		NView insertFrmSymTable = null;
		try {
			insertFrmSymTable = getSymbolTable().getNView(formLinkName);
		} catch (Exception e) {
			e.printStackTrace();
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
			// The comparison ignores case, so "added_user" or "ADDED_USER" in the script also
			// counts as setting Added_User.
			if (fieldLinkName.toLowerCase().equals("Added_User".toLowerCase())) {
				hasAddedUser = true;
			}
			String fieldStr = getFormCompID(insertFrmSymTable, fieldLinkName);
			NViewComponent nViewComp = insertFrmSymTable.getNViewCompDetail(fieldLinkName);
			// A group field written with a sub-name becomes "fieldID.subID". A group field without
			// a sub-name keeps the plain field id.
			if (nViewComp.isGroupField() && eachFieldSet.getChild(0).getChildCount() > 0) {
				String subVarName = (String)eachFieldSet.getChild(0).getChild(0).getText();
				String subVarID = getFormCompID(nViewComp.getGroupComponent(subVarName));
				fieldStr = fieldStr + "."+subVarID;
			}
			CommonTree expressionTree = (CommonTree) eachFieldSet.getChild(1);
			String value = getExpressionString(expressionTree);
			tmpStr.append(getTemplate().getFieldSyntax(fieldStr, value, tabSpace));
		}
		// When the script never assigns Added_User, an entry assigning zoho.loginuser is appended
		// after the script's own fields. A value given in the script is kept as it is.
		if(!hasAddedUser){
			String fieldStr = getFormCompID(insertFrmSymTable, "Added_User");
			tmpStr.append(getTemplate().getFieldSyntax(fieldStr, "zoho.loginuser", tabSpace));
		}
		// All field lines go into the map as one string, in the order they appear in the script.
		putTaskMap(insertMap, "\t<FIELDLINKNAME>=<VALUE>\n", tmpStr.toString());
		
		return getTemplate().getSyntaxDef(getTemplate().getInsertSyntax(), insertMap ,statementMap);
	}
	
	
	public HashMap<String, Object> getAppliedFieldExpressionForAggregate(CommonTree appliedTree) {
		// For a node of type 28, the field name is read from the first child of its first child.
		// Any other node is used as it is.
		appliedTree = appliedTree.getType() == 28 ? (CommonTree) appliedTree.getChild(0).getChild(0) : appliedTree;
		NViewComponent nviewComp = null;
		String idStr = null;
		if (getNView() != null) {

			String fieldName = appliedTree.getText();
			if (getNView().hasNViewComp(fieldName)) {
				nviewComp = (NViewComponent) getNView().getNViewCompDetail(fieldName);
			
			}
		idStr = "ZC_INPUT."+metaDataTemplate.getFormCompTemplateStr(nviewComp);
		}
       NView fetFrmSymTable = nviewComp.getRefNView();
		HashMap<String, Object> tempHashMap = putTaskMap("<FORMLINKNAME>", idStr);
		tempHashMap.put("REF_NVIEW", fetFrmSymTable);
		return tempHashMap;
	}
	
	private String getAggregateRecord(String variableName, CommonTree expressionTree) {
		CommonTree fetchTree = (CommonTree) expressionTree.getChild(0);
		CommonTree doExpr = (CommonTree) fetchTree.getChild(0);
		CommonTree appliedTree = (CommonTree) doExpr.getChild(0);
		HashMap<String, Object> tempHashMap = null;
		// The aggregate is treated as field-based in two cases: the applied node has type 28, or
		// its name is not a form of the app but is a subform field of the current view. Every
		// other case is resolved as a fetch from a form through getCrObjectDetail.
		if (appliedTree.getType() == 28
				|| ((!getAppBean().hasForm(appliedTree.getText()) && getNView() != null
						&& getNView().getNViewCompDetail(appliedTree.getText()) != null
						&& getNView().getNViewCompDetail(appliedTree.getText()).isSubForm()))) {
			tempHashMap = getAppliedFieldExpressionForAggregate(appliedTree);
		} else {
			tempHashMap = getCrObjectDetail(fetchTree);
		}
		// The function name is upper-cased and then lower-cased, so the <FUNCTION> value is always
		// lowercase.
		String aggregatefunctionname = fetchTree.getText().toUpperCase();
		putTaskMap(tempHashMap, "<FUNCTION>", aggregatefunctionname.toLowerCase());

		// Only for fetch types 678 and 677 with at least one argument, the first argument names a
		// field of the form stored under REF_NVIEW. That field's template string fills
		// <FIELDLINKNAME>.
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
	 * A workflow counts as custom when it is user defined, when it is an HTML view, or when its
	 * workflow type is negative.
	 */
	private boolean isCustomWorkflow() {
		return getWfSymbolTable().isUserDefined() || getWfSymbolTable().isHtmlView()
				|| getWfSymbolTable().getWorkFlowType() < 0;
	}


	private HashMap<String, Object> getAlertFunctionDetail(String functionName, CommonTree functionTree) {
		HashMap<String, Object> functionMap = new HashMap<String, Object>();
		StringJoiner argExprs = new StringJoiner(",");
		
		getFunctionDetail(functionMap, functionTree, functionName);
		CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
		// The first argument names a field of the current view and the second is an expression.
		// Parameters come out as "<field template>,<expression>".
		String fieldName = (String) argumentsTree.getChild(0).toString();
		NViewComponent nviewComp = getNView().getNViewCompDetail(fieldName);
		String compString = metaDataTemplate.getFormCompTemplateStr(nviewComp);
		argExprs.add(compString);
		String exprStr = getExpressionString((CommonTree) argumentsTree.getChild(1));
		argExprs.add(exprStr);
		putTaskMap(functionMap, "<PARAMETERS>", argExprs);
		return functionMap;
	}

	private HashMap<String, Object> getBlueprintFunctionDetail(String functionName, CommonTree functionTree) {
		HashMap<String, Object> functionMap = new HashMap <String, Object>();
		putTaskMap(functionMap, "<FUNCTION>", functionName);
		try{
			CommonTree argTree = (CommonTree)functionTree.getFirstChildWithType(33);
			// The arguments are read by position: 0 is the form, 1 is the blueprint, 2 is the
			// stage or transition, and 3 is the record id. Quotes are stripped from the names
			// before they are looked up.
			String formName = argTree.getChild(0).getText().replaceAll("\"", "");
			String blueprintWfName = argTree.getChild(1).getText().replaceAll("\"", "");
			String recID = this.getExpressionString((CommonTree) argTree.getChild(3));
			StringJoiner argExprs = new StringJoiner(",");
			argExprs.add("\"" + metaDataTemplate.getFormTemplateStr(getAppBean().getNView(formName)) + "\"");
			argExprs.add("\"" + metaDataTemplate.getBlueprintWfTemplateStr(formName, blueprintWfName) + "\"");
			
			if(functionName.equalsIgnoreCase("THISAPP.BLUEPRINT.CHANGESTAGE")) {
				String stageName = argTree.getChild(2).getText();
				// A quoted literal is resolved to its stage template string. Anything else is
				// emitted as an expression string.
				if(stageName.indexOf("\"") == 0) {
					stageName = stageName.replaceAll("\"", "");
					argExprs.add("\""+metaDataTemplate.getStageTemplateStr(formName, blueprintWfName, stageName)+"\"");
				} else {
					argExprs.add(reference.getExpGenerator().getExpressionString((CommonTree) argTree.getChild(2)));
				}
			} else if (functionName.equalsIgnoreCase("THISAPP.BLUEPRINT.EXECUTETRANSITION")){
				String transitionName = argTree.getChild(2).getText();
				// A quoted literal is resolved to its transition template string. Anything else is
				// emitted as an expression string.
				if(transitionName.indexOf("\"") == 0) {
					transitionName = transitionName.replaceAll("\"", "");
					argExprs.add("\""+ metaDataTemplate.getTransitionTemplateStr(formName, blueprintWfName, transitionName) + "\"");
				} else {
					argExprs.add(reference.getExpGenerator().getExpressionString((CommonTree) argTree.getChild(2)));
				}
			}
			// The record id is always the last parameter. Other blueprint functions get only form,
			// blueprint and record id.
			argExprs.add(recID);
			putTaskMap(functionMap, "<PARAMETERS>", argExprs);
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, "Exception in Generation :: ", ex);
			fileError("scriptSavingError", null, functionTree.parent.getLine());
		}
		return functionMap;
	}


	public String getUpdateTask(CommonTree updateMultiRecordTask, String tabSpace) {
		HashMap<String, Object> updateMap = getCrObjectDetail(updateMultiRecordTask);
		// The sort and range clause is added only when the first child has a child of type 39.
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
				String subVarName = (String)eachFieldSet.getChild(0).getChild(0).getText();
				String subVarID = getFormCompID(nviewComponent.getGroupComponent(subVarName));
				fieldStr = fieldStr + "."+subVarID;
			}
			expressionTree = (CommonTree) eachFieldSet.getChild(1);
			value = getExpressionString(expressionTree);
			
			// Field assignments are concatenated in script order. Group sub-fields are handled the
			// same way as in getInsertTask.
			fieldValue = fieldValue+getTemplate().getFieldSyntax(fieldStr, value, tabSpace);
		}
		putTaskMap(updateMap, "\t<FIELDLINKNAME>=<VALUE>\n", fieldValue);
		return getTemplate().getSyntaxDef(getTemplate().getMultiUpdateSyntax(), updateMap, null);
	
	}

	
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
			// The service name is lower-cased before the integration lookup. The operator id is
			// then used in three places: the <SERVICENAME> value, the workflow symbol table
			// mapping, and the new flow statement when a new flow generator exists.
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
			// Only a connection value node of type 808 is resolved to a connection id, after its
			// double quotes are removed. Any other node is emitted as its expression string
			// unchanged.
			if(connectionValTree.getType() == 808){
				String connectionLinkName = connectionExp.replace("\"", "");
				Long connectionId = null;
				try{
					ConnectionInterface connectionInterface = null;
					// If the lookup throws, error 139 is filed against the connection's line and
					// connectionId stays null. The raw expression is then used below, so
					// generation continues.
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
			// Same resolution as in getInvokeApiTask, but the error key is
			// ftpConnectionDoesNotExists. A failed lookup still emits the raw expression.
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
		// The SFTP syntax is chosen when a child of type 229 is present, and the FTP syntax
		// otherwise. Both use the same placeholders.
		String ftpTaskSyntax = (sftpTree != null) ? getTemplate().getSftpTaskSyntax() : getTemplate().getFtpTaskSyntax();
		return getTemplate().getSyntaxDef(ftpTaskSyntax, ftpTaskBlockMap, statementMap);
	}
	
	public String getInvokeAPIIdMetaTemplate(Long id){
		// Wraps the id in "-|-" markers on both sides. For example, id 42 gives "-|-42-|-".
		return "-|-"+id+"-|-";
	}
	
}
