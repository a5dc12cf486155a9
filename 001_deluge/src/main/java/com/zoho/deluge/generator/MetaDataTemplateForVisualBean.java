/*
 * Renders metadata references as the names it is given, with no symbol-table lookup and no call to
 * getValueForId. Variables and some field overloads add an input. prefix. Functions and
 * connections, which arrive only as IDs, are written as their decimal ID text.
 */
package com.zoho.deluge.generator;

import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

/** replaces the metadata to component name directly
 */
public class MetaDataTemplateForVisualBean extends MetaDataTemplate {

	MetaDataTemplateForVisualBean(DelugeReferencer reference) {
		super(reference);
	}

	public static MetaDataTemplate getInstance(DelugeReferencer delugeReferencer) {
		return new MetaDataTemplateForVisualBean(delugeReferencer);
	}

	@Override
	public String getFormCompTemplateStr(String field, Boolean isCriteria) {
		// Here the criteria case takes the input. prefix and the non-criteria case returns the
		// bare name, so "amount" gives "input.amount" or "amount". isCriteria must not be null
		// because it is unboxed.
		if (isCriteria) {
			return "input." + field;
		} else {
			return field;
		}
	}

	@Override
	public String getFormCompTemplateStr(String field) {
		return "input." + field;
	}

	@Override
	public String getFormCompTemplateStr(NView refNViewDet, String field) {
		// The NView argument is ignored, and unlike the one-argument overload no input. prefix is
		// added.
		return field;
	}

	@Override
	public String getFormCompTemplateStr(NViewComponent nviewComp) {
		return nviewComp.getLinkName();
	}

	@Override
	public String getFormTemplateStr(NView refNView) {
		return refNView.getFormLinkName();
	}

	@Override
	public String getViewTemplateStr(String viewLinkName) {
		return viewLinkName;
	}

	@Override
	public String getReportTemplateStr(String reportName) {
		return reportName;
	}

	@Override
	public String getTemplateStr(String templateName, NView frmSymTable) {
		return templateName;
	}

	@Override
	public String getFunctionStr(Long functionID) throws Exception {
		// Only the ID is available, so the function is written as its number; for example, 42
		// gives "42".
		return functionID.toString();
	}

	@Override
	public String getIntegrationFunctionStr(String integrationFn) {
		return integrationFn;
	}

	@Override
	public String getInvokeActionString(String functionName, Long actionID) {
		return functionName;
	}

	@Override
	public String getConnectionTemplateStr(Long connectionID) {
		return connectionID.toString();
	}

	@Override
	public String getSpecialVariableTemplateStr(SpecialVariable specialVariable) {
		// The name is taken from the argument as is, with no group prefix.
		return specialVariable.getSpecialVariableName();
	}

	@Override
	public String getBlueprintWfTemplateStr(String formName, String blueprintName) throws Exception {
		return blueprintName;
	}

	@Override
	public String getStageTemplateStr(String formName, String blueprintName, String stageName) throws Exception {
		return stageName;
	}

	@Override
	public String getTransitionTemplateStr(String formName, String blueprintName, String transitionName) throws Exception {
		return transitionName;
	}

	@Override
	public String getVariableStr(String variableName) {
		return "input." + variableName;
	}

}
