package com.zoho.deluge.util;

import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

/**
 * Groups numeric workflow action codes. One code can belong to several groups, for example 3 is an
 * alert, client and reload action.
 */
public class RestrictionUtil {
	
	
	/**
	 * Contains every subform code (21, 23, 24) and every submit code (1, 12, 15).
	 */
	public static boolean isAlertAction(int workFlowAction)
	{
		return (workFlowAction == 3
					|| workFlowAction == 1
					|| workFlowAction == 14
					|| workFlowAction == 12
					|| workFlowAction == 15
					|| workFlowAction == 11
					|| workFlowAction == 51
					|| workFlowAction == 23
					|| workFlowAction == 24
					|| workFlowAction == 21);
	}

	/**
	 * Inline field alerts run in the alert actions.
	 */
	public static boolean isAlertAllowed(int workFlowAction)
	{
		return isAlertAction(workFlowAction);
	}

	/**
	 * Blueprint tasks need a stored record, so validate, user-input and subform actions may not
	 * use them.
	 */
	public static boolean isBlueprintRestrictedAction(int workFlowAction)
	{
		return isSubmitAction(workFlowAction) || isClientAction(workFlowAction) || isSubFormAction(workFlowAction);
	}

	/**
	 * File paths exist once the form is submitted: in the commit actions and custom workflows.
	 */
	public static boolean isFilePathAllowedAction(int workFlowAction)
	{
		return isCommitAction(workFlowAction) || isCustomWorkflow(workFlowAction);
	}

	/**
	 * Link fields are compared by equality only: =, ==, != and isEmpty (any case).
	 */
	public static boolean isOprAllowedForField(NViewComponent nviewComp, String operator)
	{
		return operator.equals("=") || operator.equals("==") || operator.equals("!=") || operator.equalsIgnoreCase("isEmpty");
	}

	/**
	 * An inline alert may not target a field that the script cannot update.
	 */
	public static boolean isAlertFunctionRestricted(String fieldName, NView formNView)
	{
		return updateFieldRestrictions(fieldName, formNView);
	}

	public static boolean isSubFormAction(int workFlowAction)
	{
		return (workFlowAction == 23
					|| workFlowAction == 24
					|| workFlowAction == 21);
	}
	
	public static boolean isClientAction(int workFlowAction)
	{
		return (workFlowAction == 3
					|| workFlowAction == 11
					|| workFlowAction == 14
					|| workFlowAction == 23
					|| workFlowAction == 21);
	}
	
	public static boolean isCommitAction(int workFlowAction)
	{
		return (workFlowAction == 22
					|| workFlowAction == 2
					|| workFlowAction == 13
					|| workFlowAction == 16);
	}
	
	public static boolean isSubmitAction(int workFlowAction)
	{
		return (workFlowAction == 1
					 || workFlowAction == 12
					 || workFlowAction == 15);
	}
	
	/**
	 * -1 also counts as a custom workflow.
	 */
	public static boolean isCustomWorkflow(int workFlowAction)
	{
		return (workFlowAction == 102
				|| workFlowAction == -1);
	}
	
	public static boolean isReloadAction(int workFlowAction)
	{
		return (workFlowAction == 3
				|| workFlowAction == 51
				|| workFlowAction == 2
				|| workFlowAction == 1
				|| workFlowAction == 14
				|| workFlowAction == 13
				|| workFlowAction == 12
				|| workFlowAction == 10
				|| workFlowAction == 11);
	}
	
	
	public static boolean isDeleteAction(int workFlowAction)
	{
		// 15 is also a submit action and 16 is also a commit action.
		return (workFlowAction == 16 || workFlowAction == 15);
	}
	
	/**
	 * fieldName must name a component of formNView, because the looked-up component is used
	 * without a null check. Returns true when updating the field is restricted.
	 */
	public static boolean updateFieldRestrictions(String fieldName,NView formNView)
	{
		// To avoid Update inside automatic number components, script components & signature fields
		NViewComponent formComp = formNView.getNViewCompDetail(fieldName);
		Boolean isSignatureField = false ;
		if(formComp.getComponentType().intValue()==36){
			isSignatureField = true;
		}
		
		return formComp.isAutoNumberComponent() || formComp.isScriptComponent() || isSignatureField;
	}
}
