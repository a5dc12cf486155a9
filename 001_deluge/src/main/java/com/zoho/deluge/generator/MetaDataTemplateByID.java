/*
 * Renders script metadata references as ID-based text. Forms, fields, views, reports, templates,
 * functions, integration functions, invoke actions, connections, special variables, blueprints,
 * stages and transitions are resolved to numeric IDs through the NView, the symbol table or
 * FunctionsConfig. Each ID is passed with a kind label to the inherited getValueForId, and that
 * string is returned. Field and variable references get a ZC_INPUT. prefix, or ZC_CRI_INPUT. for
 * criteria fields. The field overloads chain from a field name to its NView component and then to
 * the component ID, using the base class's getNView() when no NView is given.
 */
package com.zoho.deluge.generator;

import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.services.config.FunctionsConfig;

public class MetaDataTemplateByID extends MetaDataTemplate {

	MetaDataTemplateByID(DelugeReferencer reference) {
		super(reference);
	}

	public static MetaDataTemplateByID getInstance(DelugeReferencer reference) {
		return new MetaDataTemplateByID(reference);
	}

	@Override
	public String getVariableStr(String variableName) {
		return "ZC_INPUT." + variableName;
	}

	@Override
	public String getFormCompTemplateStr(String field, Boolean isCriteria) {
		// isCriteria is unboxed here, so it must not be null. True gives ZC_CRI_INPUT. plus the
		// component's ID string; false falls back to the ZC_INPUT. form.
		if (isCriteria) {
			return "ZC_CRI_INPUT." + getFormCompTemplateStr(getNView(), field);
		} else {
			return getFormCompTemplateStr(field);
		}
	}

	@Override
	public String getFormCompTemplateStr(String field) {
		return "ZC_INPUT." + getFormCompTemplateStr(getNView(), field);
	}

	@Override
	public String getFormCompTemplateStr(NView refNViewDet, String field) {
		// The field name is resolved against the given NView, and the component's ID, not its
		// name, ends up in the output.
		NViewComponent nviewComp = refNViewDet.getNViewCompDetail(field);
		return getFormCompTemplateStr(nviewComp);
	}

	@Override
	public String getFormCompTemplateStr(NViewComponent nviewComp) {
		String idStr = getValueForId("formcomponent", nviewComp.getComponentID());
		return idStr;
	}

	@Override
	public String getFormTemplateStr(NView refNView) {
		String idStr = getValueForId("form", refNView.getFormID());
		return idStr;
	}

	@Override
	public String getConnectionTemplateStr(Long connectionID) {
		String idStr = getValueForId("connection", connectionID);
		return idStr;
	}

	@Override
	public String getSpecialVariableTemplateStr(SpecialVariable specialVariable) {
		String idStr = getValueForId(specialVariable.getType(), specialVariable.getSpecialVariableID());
		return idStr;
    }

	@Override
	public String getViewTemplateStr(String viewLinkName) {
		Long viewID = getSymbolTable().getViewID(viewLinkName);
		String idStr = getValueForId("view", viewID);
		return idStr;
	}

	@Override
	public String getReportTemplateStr(String reportName) {
		// A name the symbol table knows as a view is encoded as a view ID under the kind "view".
		// Only names without such a view are looked up as reports.
		if(getSymbolTable().hasView(reportName)) {
			Long viewID = getSymbolTable().getViewID(reportName);
			String idStr = getValueForId("view", viewID);
			return idStr;
		}
		Long reportID = getSymbolTable().getReportID(reportName);
		String idStr = getValueForId("report", reportID);
		return idStr;
	}

	@Override
	public String getTemplateStr(String templateName, NView frmSymTable) {
		// The NView holds the template ID as text, so a value that is not a decimal number makes
		// parseLong throw NumberFormatException.
		Long templateID = Long.parseLong(frmSymTable.getTemplateID(templateName));
		String idStr = getValueForId("template", templateID);
		return idStr;
	}

	@Override
	public String getFunctionStr(Long functionID) throws Exception {
		return getValueForId("function", functionID);
	}

	@Override
	public String getIntegrationFunctionStr(String integrationFn) {
		// The integration function's operator number from FunctionsConfig serves as its ID,
		// widened from int to long for getValueForId.
		int integrationFnID = FunctionsConfig.getFunction(integrationFn).getOperator();
		return getValueForId("IntegrationFunction", (long) integrationFnID);
	}

	@Override
	public String getInvokeActionString(String functionName,Long actionID)
	{
		return getValueForId("InvokeAction", actionID);
	}

	@Override
	public String getBlueprintWfTemplateStr(String formName, String blueprintName) throws Exception{
		Long workflowID = reference.getSymbolTable().getBlueprintID(formName, blueprintName);
		return getValueForId("workflow", workflowID);
	}

	@Override
	public String getStageTemplateStr(String formName, String blueprintName, String stageName) throws Exception {
		// Stage and transition lookups pass the form and blueprint names along with their own
		// name, and each resolved ID is encoded under its own kind label.
		Long stageId = reference.getSymbolTable().getStageID(formName, blueprintName, stageName);
		return getValueForId("stage", stageId);
	}

	@Override
	public String getTransitionTemplateStr(String formName, String blueprintName, String transitionName) throws Exception {
		Long transitionId = reference.getSymbolTable().getTransitionID(formName, blueprintName, transitionName);
		return getValueForId("transition", transitionId);
	}
}
