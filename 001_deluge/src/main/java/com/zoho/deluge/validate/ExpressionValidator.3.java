package com.zoho.deluge.validate;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.deluge.v1.core.engine.webhook.exception.WebhookException;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.util.OperatorConstants;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

public class ExpressionValidator {
    private final DelugeReferencer reference;

    public void validateTriggerAIAgent(CommonTree triggerAIAgentTree) throws Exception {
		CommonTree triggerAIAgentContent = (CommonTree) triggerAIAgentTree.getFirstChildWithType(238);
		CommonTree agentNameTree = (CommonTree) triggerAIAgentContent.getFirstChildWithType(317);
		CommonTree agentName = (CommonTree) agentNameTree.getChild(0);

		// The agent-enabled check comes before any argument is type-checked.
		if(!reference.getTriggerAIAgentInterface().isAIAgentEnabled()) {
			fileError("AI_Agent Not enabled",triggerAIAgentTree.getLine());
		}

		CommonTree queryTree = (CommonTree) triggerAIAgentContent.getFirstChildWithType(318);
		CommonTree parametersTree = (CommonTree) triggerAIAgentContent.getFirstChildWithType(242);
		CommonTree filesTree = (CommonTree) triggerAIAgentContent.getFirstChildWithType(250);

		String agentNameDataType = validateExpression(agentName).getDataType();
		// OBJECT is accepted alongside the expected type in every argument check here.
		if(!agentNameDataType.equals("STRING") && !agentNameDataType.equals("OBJECT")) {
			fileError("triggerAIAgentParamTypeMisMatch", new String[]{"agent_name", agentNameDataType, "STRING"}, agentNameTree.getLine());
		}
		// Query, parameters and files are optional, while the agent name is read without a null
		// check.
		if(queryTree != null) {
			String queryDataType = validateExpression((CommonTree) queryTree.getChild(0)).getDataType();
			if(!queryDataType.equals("STRING") && !queryDataType.equals("OBJECT")) {
				fileError("triggerAIAgentParamTypeMisMatch", new String[]{"query", queryDataType, "STRING"}, queryTree.getLine());
			}
		}
		if(parametersTree != null) {
			String parametersDataType = validateExpression((CommonTree) parametersTree.getChild(0)).getDataType();
			// Parameters also accept a COLLECTION value, and files also accept a STRING value.
			if(!parametersDataType.equals("MAP") && !parametersDataType.equals("OBJECT") && !parametersDataType.equals("COLLECTION")) {
				fileError("triggerAIAgentParamTypeMisMatch", new String[]{"parameters", parametersDataType, "MAP"}, parametersTree.getLine());
			}
		}
		if(filesTree != null) {
			String filesTreeDataType = validateExpression((CommonTree) filesTree.getChild(0)).getDataType();
			if(!filesTreeDataType.equals("FILE") && !filesTreeDataType.equals("OBJECT") && !filesTreeDataType.equals("STRING")) {
				fileError("triggerAIAgentParamTypeMisMatch", new String[]{"files", filesTreeDataType, "FILE"}, filesTree.getLine());
			}
		}

		// Attach the OBJECT return type to the task tree
		String returnType = "OBJECT";
		// The OBJECT return type node is appended after all argument checks.
		CommonTree returnTree = new CommonTree(new CommonToken(38, "RETURNTYPE"));
		returnTree.addChild(new CommonTree(new CommonToken(810, returnType)));

		triggerAIAgentTree.addChild(returnTree);
	}

    public void validateInvokeIntegTask(CommonTree invokeIntegTaskTree) throws Exception {
		ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
		// The restriction interface is optional; when it is absent, no statement restriction is
		// applied.
		if(validationRestrictionInterface!=null) {
			validationRestrictionInterface.validateRestrictStatement("INVOKEINTEGRATION", invokeIntegTaskTree.getLine());
		}

		CommonTree delugeIntegContentTree = (CommonTree) invokeIntegTaskTree.getFirstChildWithType(227);
		Map<Integer, List<String>> invokeIntegDetails = new HashMap<>();

		CommonTree urlContentTree = (CommonTree) delugeIntegContentTree.getFirstChildWithType(244);
			// Each optional part is a wrapper node whose first child holds the expression; null
			// means the part was not written.
			CommonTree serviceNameTree = (CommonTree) urlContentTree.getFirstChildWithType(275)!=null?(CommonTree) urlContentTree.getFirstChildWithType(275).getChild(0):null;
			if (serviceNameTree != null) {
				List<String> serviceDatatypes = validateExpression(serviceNameTree).getDataTypeList();
				invokeIntegDetails.put(275, serviceDatatypes);
			}
			CommonTree pathTree = (CommonTree) urlContentTree.getFirstChildWithType(276)!=null?(CommonTree) urlContentTree.getFirstChildWithType(276).getChild(0):null;
			if (pathTree != null) {
				List<String> pathDatatypes = validateExpression(pathTree).getDataTypeList();
				invokeIntegDetails.put(276, pathDatatypes);
			}

		CommonTree urlTree = (CommonTree) urlContentTree.getFirstChildWithType(239)!=null?(CommonTree) urlContentTree.getFirstChildWithType(239).getChild(0):null;
		if(urlTree!=null){
			List<String> urlDatatypes = validateExpression(urlTree).getDataTypeList();
			invokeIntegDetails.put(239, urlDatatypes);
		}
		// A url cannot be combined with service or path. This check runs only after all three have
		// been validated, so type errors inside them are reported first.
		if (urlTree!=null && (serviceNameTree!=null || pathTree!=null)){
			throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.DELUGE_HTTP_EXCEPTION, new String[]{"url can not be used along with service and path."}, invokeIntegTaskTree.getLine());
		}

		CommonTree typeTree = (CommonTree) delugeIntegContentTree.getFirstChildWithType(247)!=null?(CommonTree) delugeIntegContentTree.getFirstChildWithType(247).getChild(0):null;
		// The request type is mandatory, but only its presence is checked here; its expression is
		// not type-checked.
		if(typeTree==null) {
			throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.DELUGE_HTTP_EXCEPTION, new String[]{"Request type is mandatory for invokeIntegration task."}, invokeIntegTaskTree.getLine());
		}

		CommonTree parameterTree = (CommonTree) delugeIntegContentTree.getFirstChildWithType(242)!=null?(CommonTree) delugeIntegContentTree.getFirstChildWithType(242).getChild(0):null;
		if(parameterTree != null) {
			List<String> parameterDatatypes = validateExpression(parameterTree).getDataTypeList();
			invokeIntegDetails.put(242, parameterDatatypes);
		}

		CommonTree headerTree = (CommonTree) delugeIntegContentTree.getFirstChildWithType(243)!=null?(CommonTree) delugeIntegContentTree.getFirstChildWithType(243).getChild(0):null;
		if (headerTree!=null){
			List<String> headerDatatypes = validateExpression(headerTree).getDataTypeList();
			invokeIntegDetails.put(243, headerDatatypes);
		}

		CommonTree bodyTypeTree = (CommonTree) delugeIntegContentTree.getFirstChildWithType(245)!=null?(CommonTree) delugeIntegContentTree.getFirstChildWithType(245).getChild(0):null;
		CommonTree bodyTree = (CommonTree) delugeIntegContentTree.getFirstChildWithType(246)!=null?(CommonTree) delugeIntegContentTree.getFirstChildWithType(246).getChild(0):null;
		// Body and body-type must be given together or not at all. Only the body's expression
		// types are collected; body-type is checked for presence only.
		if (bodyTree!=null || bodyTypeTree!=null){
			if (bodyTree==null || bodyTypeTree==null){
				throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.DELUGE_HTTP_EXCEPTION, new String[]{"body and body-type should coexist in invokeintegration statement."}, invokeIntegTaskTree.getLine());
			}
			List<String> bodyDatatypes = validateExpression(bodyTree).getDataTypeList();
			invokeIntegDetails.put(246, bodyDatatypes);
		}
		CommonTree connectionTree = (CommonTree) delugeIntegContentTree.getFirstChildWithType(60)!=null?(CommonTree) delugeIntegContentTree.getFirstChildWithType(60).getChild(0):null;
		if (connectionTree!=null){
			List<String> connectionDatatypes = validateExpression(connectionTree).getDataTypeList();
			invokeIntegDetails.put(60, connectionDatatypes);

		}


		// The map keys are the same token types used to find each part. Only parts that are
		// present are put in, so a missing key means that part was omitted.
		reference.getWebhookEngine().validateWebhook(226, invokeIntegDetails, delugeIntegContentTree, reference.getDatatypeFactory());
		String returnType = "OBJECT";
		CommonTree returnTree = new CommonTree(new CommonToken(38, "RETURNTYPE"));
		returnTree.addChild(new CommonTree(new CommonToken(810, returnType)));

		invokeIntegTaskTree.addChild(returnTree);
	}

    public String validateExecuteShellScriptTask(CommonTree executeShellScriptTaskTree) throws Exception{
		try {
			ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
			if(validationRestrictionInterface != null) {
				validationRestrictionInterface.validateRestrictStatement("EXECUTESHELLSCRIPT", executeShellScriptTaskTree.getLine());
			}
		} catch (PopulateException ex) {
			// Restriction errors are stamped with the statement's line before being rethrown.
			ex.setLineNo(executeShellScriptTaskTree.getLine());
			throw ex;
		}
		
		CommonTree fileContentTree = (CommonTree) executeShellScriptTaskTree.getFirstChildWithType(703);
		CommonTree cmdArgsContentTree = (CommonTree) executeShellScriptTaskTree.getFirstChildWithType(33);

		Map<String, Object> executeShellScriptTaskDetail = new HashMap<>();
		String file = null;
		String[] arguments = null;
	
		if(fileContentTree!=null){
			// Only a quoted .sh or .bat file name literal is accepted
			if( (fileContentTree.getChild(0).getText().startsWith("\"")) && (fileContentTree.getChild(0).getText().endsWith(".sh\"") || fileContentTree.getChild(0).getText().endsWith(".bat\"")) ) {
				file = fileContentTree.getChild(0).getText();
				file = file.substring(1,file.length() - 1);
			} else {
				String contentTypeDataType = validateExpression(fileContentTree).getDataType();
				fileError("misMatchType", new String[]{"executeShellScript", "content-type","STRING",contentTypeDataType }, fileContentTree.getLine());
			}
			
			executeShellScriptTaskDetail.put("file",file);
		}

		if ( cmdArgsContentTree != null ) {
			CommonTree argTree = (CommonTree)cmdArgsContentTree.getChild(0);
			String argDataType = validateExpression(argTree).getDataType();
			
			// Accepts list, map, file, string or object arguments; the error message names LIST as
			// the expected type.
			if( !argDataType.equals("LIST") && !argDataType.equals("MAP") && !argDataType.equals("FILE") && !argDataType.equals("STRING") && !argDataType.equals("OBJECT")) {
				String foundDataType = FunctionsUtil.getDataTypeText(argDataType);
				fileError("misMatchParamTypeInTask", new String[]{"arguments","executeShellScript", foundDataType, "LIST"}, argTree.getLine());
			}

		}

		executeShellScriptTaskDetail.put("file",arguments);

		getWFSymTable().addExecuteShellScriptTaskDetails(executeShellScriptTaskDetail);
		return "OBJECT";
	}

    public void validateCPAUpdateTask(CommonTree updateTaskTree) throws Exception {
        // Client actions cannot run a multi-column update; this is checked before anything else is
        // validated.
        if (RestrictionUtil.isClientAction(getWorkFlowAction())) {
            fileError("updateMultiColumnNotSupported", "", updateTaskTree.getLine());
        }
        ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();

        // The returned symbol table is used for the data-access check. Its form link name is then
        // used to reload the view from the app bean.
        NView updateFrmSymTable = validateCrDataObjectTask(updateTaskTree, false, null, new Stack<>());

        if(valRestrictIntf != null) {
            valRestrictIntf.validateDataAccessRestriction("UPDATESTATEMENT", updateFrmSymTable, updateTaskTree.getLine());
        }

        CommonTree boolExpr = (CommonTree) ((CommonTree) updateTaskTree.getChild(0)).getFirstChildWithType(8);
        // Updating a form without criteria is rejected, since the update would otherwise have no
        // filter.
        if (boolExpr == null && getAppBean().hasForm((updateTaskTree.getChild(0).getChild(0).getText()))) {
            fileError("provideCriteriaInStatement", "Update Multiple Column", updateTaskTree.getLine());
        }

        // The target form reference must not carry a sub-field.
        if (updateTaskTree.getChild(0).getChild(0).getChildCount() > 0) {
            fileError("cannotUpdateField", updateTaskTree.getChild(0).getChild(0).getChild(0).getText(), updateTaskTree.getLine());
        }

        String formLinkName = updateFrmSymTable.getFormLinkName();
        try {
            updateFrmSymTable = getAppBean().getNView(formLinkName);
        } catch (Exception ex) {
            fileError("formNotExistInApp", formLinkName, updateTaskTree.getLine());
        }

        if (updateFrmSymTable.isStatelessForm()) {
            fileError("notSupportedStatelessFormTask", "Update MultiColumn", updateTaskTree.getLine());
        }

        CommonTree fieldsTree = (CommonTree) updateTaskTree.getChild(1);
        String exprType;

        String expectedDataType;
        String fieldLinkName = null;
        NViewComponent nviewComp;
        String groupType;
        VariableDataType varType;
        CommonTree eachFieldSet = null;
        CommonTree valueTree;
        for (int i = 0; i < fieldsTree.getChildCount(); i++) {
            // Reset for every field so that a group type from the previous field does not leak
            // into this one.
            expectedDataType = null;
            groupType = null;
            eachFieldSet = (CommonTree) fieldsTree.getChild(i);
            fieldLinkName = eachFieldSet.getChild(0).getText();
            if (!updateFrmSymTable.hasNViewComp(fieldLinkName)) {
                fileError("fieldNotExistInForm", new String[]{fieldLinkName, formLinkName}, eachFieldSet.getLine());
            }
            nviewComp = updateFrmSymTable.getNViewCompDetail(fieldLinkName);

            if(valRestrictIntf != null) {
                valRestrictIntf.validateRestrictNviewComponent("UPDATE_STATEMENT", nviewComp, false, eachFieldSet.getLine(), getWFSymTable());
            }

            // These component kinds and system fields are never updatable, so this throws directly
            // instead of filing an error.
            if (nviewComp.isNotesComponent() || nviewComp.isScriptComponent() || nviewComp.isAutoNumberComponent() || nviewComp.isARField() || nviewComp.isSubForm() || nviewComp.isZiaField() || nviewComp.getComponentType().intValue() == 36 || OperatorConstants.isSystemField(fieldLinkName)) {
                throw new PopulateException("cannotUpdateField", new String[]{fieldLinkName}, eachFieldSet.getLine());
            } else if (nviewComp.isCustomField() && eachFieldSet.getChild(0).getChildCount()>0) {
                throw new PopulateException("customfieldunupdatable", new String[]{eachFieldSet.getChild(0).getChild(0).getText()}, eachFieldSet.getLine());
            } else if (nviewComp.isGroupField()) {
                if (eachFieldSet.getChild(0).getChildCount() > 0) {
                    nviewComp = validateAndGetGroupComp(nviewComp, eachFieldSet.getChild(0).getChild(0).getText(), eachFieldSet.getLine());
                    fieldLinkName = eachFieldSet.getChild(0).getChild(0).getText();
                    expectedDataType = nviewComp.getDataType();
                    groupType = expectedDataType;
                } else {
                    expectedDataType = nviewComp.getRefNViewName();
                    groupType = fieldLinkName + " Object";
                }
            } else if (nviewComp.isLinkField() && !nviewComp.isARField()) {
                throw new PopulateException("stageRestr", eachFieldSet.getLine());
            } else if (eachFieldSet.getChild(0).getChildCount() > 0 && !nviewComp.isCustomField() && !nviewComp.isGroupField()) {
                throw new PopulateException("inDirectFieldUpd", new String[]{fieldLinkName + "." + eachFieldSet.getChild(0).getChild(0)}, eachFieldSet.getLine());
            }

            valueTree = (CommonTree) eachFieldSet.getChild(1);
            varType = validateExpression(valueTree);
            exprType = varType.getDataType();
            // Falls back to the form component's own type when no group type was set above.
            expectedDataType = expectedDataType != null ? expectedDataType : getNViewCompType(updateFrmSymTable, fieldLinkName);
            // Group fields are checked with isCompatible rather than by comparing type names.
            if (nviewComp.isGroupField() && !nviewComp.isCompatible(varType)) {
                throw new PopulateException("expectingDatatype", new String[]{groupType, exprType}, eachFieldSet.getLine(), -1, new String[]{exprType, groupType}, new String[]{groupType});

            } else if (exprType.equals(DataTypes.DelugeType.COLLECTION.getTypeAsString())) {
                if (!expectedDataType.equals("MAP") && !FunctionsUtil.isList(expectedDataType)) {
                    throw new PopulateException("expectingDatatype", new String[]{expectedDataType, exprType}, eachFieldSet.getLine(), -1, new String[]{exprType, expectedDataType}, new String[]{expectedDataType});
                }
            } else if (!expectedDataType.equals(exprType) && !exprType.equals("NULLTYPE") && !expectedDataType.equals("STRINGLIST")
                    && !exprType.equals("LIST") && !expectedDataType.equals("DECIMAL")
                    && !exprType.equals("BIGINT") && !exprType.equals("OBJECT") && !exprType.equals("STRING")
                    && !(expectedDataType.equals("BIGINT") && varType.isNView())
                    && !(exprType.equals(DataTypes.DelugeType.TIMESTAMP.getTypeAsString()) && expectedDataType.equals(DataTypes.DelugeType.TIME.getTypeAsString()))) {
                // Reached only when no exemption in the condition applies. NULLTYPE, LIST, BIGINT,
                // OBJECT and STRING values always pass. STRINGLIST and DECIMAL fields accept any
                // value. A BIGINT field accepts an NView-typed value, and a TIMESTAMP value may go
                // into a TIME field.
                throw new PopulateException("expectingDatatype", new String[]{expectedDataType, exprType}, eachFieldSet.getLine(), -1, new String[]{exprType, expectedDataType}, new String[]{expectedDataType});

            }
        }

    }

    public void validateInsertTask(CommonTree insertTaskTree) throws Exception {
        String formLinkName = insertTaskTree.getChild(0).getText();
        // Existence is checked before the view is loaded. A failed load is reported with the same
        // error.
        if (!getAppBean().hasForm(formLinkName)) {
            fileError("formNotExistInApp", formLinkName, insertTaskTree.getLine());
        }

        NView insertFrmSymTable = null;
        try {
            insertFrmSymTable = getAppBean().getNView(formLinkName);
        } catch (Exception ex) {
            fileError("formNotExistInApp", formLinkName, insertTaskTree.getLine());
        }
        ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();

        if(valRestrictIntf != null) {
            valRestrictIntf.validateDataAccessRestriction("INSERTTASK", insertFrmSymTable, insertTaskTree.getLine());
        }
        // Insert into a stateless form is not supported.
        if (insertFrmSymTable.isStatelessForm()) {
            fileError("insNotSupportedStatelessFormTask", insertTaskTree.getLine());
        }


        CommonTree fieldsTree = (CommonTree) insertTaskTree.getChild(1);
        NViewComponent nviewComp;
        String fieldDataType = null;
        for (int i = 0; i < fieldsTree.getChildCount(); i++) {
            CommonTree eachFieldSet = (CommonTree) fieldsTree.getChild(i);
            String fieldLinkName = eachFieldSet.getChild(0).getText();
            if (!insertFrmSymTable.hasNViewComp(fieldLinkName)) {
                String[] excarr = {fieldLinkName, formLinkName};
                fileError("fieldNotExistInForm", excarr, eachFieldSet.getLine());
            }
            nviewComp = insertFrmSymTable.getNViewCompDetail(fieldLinkName);

            if(valRestrictIntf != null) {
                valRestrictIntf.validateRestrictNviewComponent("INSERT_STATEMENT", nviewComp, false, eachFieldSet.getLine(), getWFSymTable());
            }

            // Each of these field-kind restrictions is skipped during a migration, and also when
            // there is no app bean.
            if (nviewComp.isNotesComponent() && getAppBean() != null && !getAppBean().isMigration()) {
                fileError("updatePlain", fieldLinkName, eachFieldSet.getLine());
            } else if (nviewComp.isAutoNumberComponent() && getAppBean() != null && !getAppBean().isMigration()) {
                fileError("autoNumberFieldsNoUpd", fieldLinkName, eachFieldSet.getLine());
            } else if (nviewComp.isScriptComponent() && getAppBean() != null && !getAppBean().isMigration()) {
                fileError("formulaFieldNoUpd", fieldLinkName, eachFieldSet.getLine());
            } else if (nviewComp.isZiaField() && getAppBean() != null && !getAppBean().isMigration()) {
                fileError("ziaFieldNoUpd", fieldLinkName, eachFieldSet.getLine());
            } else if (nviewComp.getComponentType().intValue() == 36 && getAppBean() != null && !getAppBean().isMigration()) {
                fileError("signatureFieldNoUpd", fieldLinkName, eachFieldSet.getLine());
            } else if (!fieldLinkName.equals("Added_User") && OperatorConstants.isSystemField(fieldLinkName) && getAppBean() != null && !getAppBean().isMigration()) {
                fileError("systemFieldsNoUpd", fieldLinkName, eachFieldSet.getLine());
            } else if (nviewComp.isGroupField()) {
                if (eachFieldSet.getChild(0).getChildCount() > 0) {
                    String subCompName = eachFieldSet.getChild(0).getChild(0).getText();
                    nviewComp = validateAndGetGroupComp(nviewComp, subCompName, eachFieldSet.getLine());
                    fieldDataType = getNViewCompType(nviewComp);
                } else {
                    fieldDataType = nviewComp.getGroupFieldDataType();
                }
            } else if (nviewComp.isLinkField() && !nviewComp.isARField()) {
                fileError("stageRestr", eachFieldSet.getLine());
            }
            fieldDataType = fieldDataType != null ? fieldDataType : getNViewCompType(insertFrmSymTable, fieldLinkName);
            CommonTree expressionTree = (CommonTree) eachFieldSet.getChild(1);
            // Added_User may only be set to zoho.loginuser or zoho.adminuser
            if (fieldLinkName.equals("Added_User")) {
                if (expressionTree.getType() == 191) {
                    // The first child holds the variable name, and its own child holds the field
                    // name.
                    String fetchVar = expressionTree.getChild(0).getText();
                    String fetchField = expressionTree.getChild(0).getChild(0).getText();
                    // The variable part is upper-cased and the field part lower-cased before
                    // comparing. So zoho.LoginUser becomes ZOHO.loginuser, which makes both halves
                    // case-insensitive.
                    String fetchText = fetchVar.toUpperCase() + "." + fetchField.toLowerCase();
                    if (!fetchText.equals("ZOHO.loginuser") && !fetchText.equals("ZOHO.adminuser")) {
                        fileError("addedUserRestriction", eachFieldSet.getLine());
                    }
                } else {
                    fileError("addedUserRestriction", eachFieldSet.getLine());
                }
            }

            VariableDataType variableDataType = validateExpression(expressionTree);
            String expressionType = variableDataType.getDataType();
            // Only group fields get a type check here; other values are validated but not compared
            // with the field type.
            if (nviewComp.isGroupField() && !nviewComp.isCompatible(variableDataType)) {
                throw new PopulateException("fieldTypeMisMatch", new String[]{expressionType, nviewComp.getGroupFieldDataType()}, expressionTree.getLine());
            }
        }

    }
}
