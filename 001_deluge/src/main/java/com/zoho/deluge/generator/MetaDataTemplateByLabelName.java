/*
 * Renders metadata references as readable link names instead of IDs. Forms, fields, views,
 * reports, templates and functions are still resolved to IDs and passed to the inherited
 * getValueForId, but its result is dropped and a name is returned. Functions are rebuilt from the
 * symbol table's function details into an app, namespace and function-name path. Special variables
 * come from the referencer's factory and connections from its external lookup. Field and variable
 * references carry an input. prefix, and the criteria flag makes no difference.
 */
package com.zoho.deluge.generator;

import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.util.Hashtable;

public class MetaDataTemplateByLabelName extends MetaDataTemplate{
	
	MetaDataTemplateByLabelName(DelugeReferencer reference) {
		super(reference);
	}
	
	public static MetaDataTemplateByLabelName getInstance(DelugeReferencer reference) {
		return new MetaDataTemplateByLabelName(reference);
	}

	@Override
	public String getVariableStr(String variableName) {
		return "input."+variableName;
	}
	
	@Override
	public String getFormCompTemplateStr(String field, Boolean isCriteria) {
		return getFormCompTemplateStr(field);
	}

	@Override
	public String getFormCompTemplateStr(String field) {
		return "input."+getFormCompTemplateStr(getNView(),field);
	}

	@Override
	public String getFormCompTemplateStr(NView refNViewDet, String field) {
		NViewComponent nviewComp = refNViewDet.getNViewCompDetail(field);
		return getFormCompTemplateStr(nviewComp);
	}

	@Override
	public String getFormCompTemplateStr(NViewComponent nviewComp) {
		// getValueForId still runs for the component ID, but its return value is not used; the
		// output is the component's link name.
		getValueForId("formcomponent", nviewComp.getComponentID());
		return nviewComp.getLinkName();
	}
	
	@Override
	public String getFormTemplateStr(NView refNView) {
		getValueForId("form", refNView.getFormID());
		return refNView.getFormLinkName();
	}
	
	@Override
	public String getViewTemplateStr(String viewLinkName) {
		Long viewID = getSymbolTable().getViewID(viewLinkName);
		getValueForId("view", viewID);
		return viewLinkName;
	}
	
	@Override
	public String getReportTemplateStr(String reportName) {
		// No view lookup is tried first here. The name is always resolved as a report and then
		// returned unchanged.
		Long reportID = getSymbolTable().getReportID(reportName);
		getValueForId("report", reportID);
		return reportName;
	}

	@Override
	public String getTemplateStr(String templateName, NView frmSymTable) {
		Long templateID = Long.parseLong(frmSymTable.getTemplateID(templateName));
		getValueForId("template", templateID);
		return templateName;
	}

	@Override
	public String getFunctionStr(Long functionID) throws Exception{
		// The details table is read for functionID, nameSpace, functionName and appLinkName
		// entries. The stored functionID, not the argument, is what reaches getValueForId.
		Hashtable<String, Object> functionDetails = getSymbolTable().getFunction(functionID);
		getValueForId("function", (Long) functionDetails.get("functionID"));
		String workflowNameSpace = (String) functionDetails.get("nameSpace");
		// A null or whitespace-only namespace adds nothing; otherwise it becomes a dotted prefix.
		// For example, nameSpace "ns" and functionName "calc" give "ns.calc".
		workflowNameSpace = ((workflowNameSpace != null) && (!workflowNameSpace.trim().isEmpty())) ? workflowNameSpace + "." : "";
		String workflowName = (String) functionDetails.get("functionName");
		String appLinkName = (String) functionDetails.get("appLinkName");
		workflowName = workflowNameSpace + workflowName;
		getSymbolTable().getAppLinkName();
		// A function of the current application is written as thisapp.ns.calc. One from an app
		// "other" becomes other.ns.calc, and an empty app link name leaves just ns.calc.
		if(DelugeSyntaxes.isCurrentApplication(getSymbolTable(), appLinkName)) {
			workflowName = "thisapp." + workflowName;
		}else {
			workflowName = (!appLinkName.isEmpty()) ? appLinkName + "." + workflowName : workflowName;
		}
		return workflowName;
	}

	@Override
	public String getIntegrationFunctionStr(String integrationFn) {
		return integrationFn;
	}

	@Override
	public String getInvokeActionString(String functionName,Long actionID)
	{
		return functionName;
	}
	
	@Override
	public String getConnectionTemplateStr(Long connectionID) {
		// Connections are named through the referencer's external lookup rather than through the
		// symbol table.
		return reference.getExternal().getConnectionLinkName(connectionID);
	}
	@Override
	public String getSpecialVariableTemplateStr(SpecialVariable specialVariable) {
		// The variable is fetched again from the factory by its ID, so the group and name come
		// from the factory's object rather than from the argument.
		SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable(specialVariable.getSpecialVariableID());
		// The group name becomes a dotted prefix unless it is null or equals $default ignoring
		// case. Group "g" with name "v" gives "g.v", while group "$DEFAULT" gives just "v".
		return ((variable.getSpecialGroupName() != null) && !(variable.getSpecialGroupName().equalsIgnoreCase("$default")) ? variable.getSpecialGroupName() + "." : "") + variable.getSpecialVariableName();
	}

	@Override
	public String getBlueprintWfTemplateStr(String formName, String blueprintName) {
		// Blueprint, stage and transition names are returned as given, with no symbol-table
		// lookup.
		return blueprintName;
	}

	@Override
	public String getStageTemplateStr(String formName, String blueprintName, String stageName) {
		return stageName;
	}

	@Override
	public String getTransitionTemplateStr(String formName, String blueprintName, String transitionName) {
		return transitionName;
	}

}
