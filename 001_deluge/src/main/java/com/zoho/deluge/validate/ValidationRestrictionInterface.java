/*
 * Declares the restriction checks that statement validators run while validating a script, such as
 * which tasks, statements, functions, fields, attachments, criteria operators and async calls are
 * allowed. Every check except isConnectionConstantAllowed takes the source line number so a
 * rejection can point at the offending statement. Most of the checks declare PopulateException or
 * a broader Exception for reporting a rejection. AssignmentStatementValidator reaches an
 * implementation through getReferencer().getWfValidator().getValidationRestrictionInterface() and
 * calls three of these checks.
 */
package com.zoho.deluge.validate;

import com.adventnet.persistence.DataAccessException;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;
import java.util.List;

public interface ValidationRestrictionInterface {

	public void validateFocusTaskSupported(List<String> taskNames, DelugeReferencer referencer, int lineNumber) throws Exception;

	public void validateRestrictIntegrationTask(String taskName, int invokerType, int lineNumber) throws PopulateException;

	public void isAllowedInvokeAPIService(String serviceName, int lineNumber) throws Exception;

	public void validateRestrictStatement(String methodName, int lineNumber) throws PopulateException;

	public void validateRestrictFunction(String moduleName, String taskName, NViewComponent component, int lineNumber) throws PopulateException;

	/**
	 * The assignment validator passes "ASSIGNMENT_STATEMENT" as methodName and the target
	 * component's own isSubForm() result as isParentSubForm.
	 */
	public void validateRestrictNviewComponent(String methodName, NViewComponent nViewComp, boolean isParentSubForm, int lineNumber, WorkFlowSymbolTable workFlowSymbolTable) throws Exception;

	void validateDataAccessRestriction(String taskName, NView nView, int lineNumber) throws PopulateException;

	/**
	 * Declares no checked exception, so any rejection must be an unchecked exception. The
	 * assignment validator calls it for a lookup's sub-field, and the sub-component it passes can
	 * be null when the lookup's form lacks that name.
	 */
	void validateSubFieldRestriction(NViewComponent parentComponent, NViewComponent subComponent, int lineNumber);

	void validateAttachments(String functionName, NView nView, int lineNumber) throws PopulateException;

	/**
	 * For a dotted target such as Field.part on a custom field, the assignment validator passes
	 * the field's component, the text after the dot as subFieldName, and "ASSIGNMENT_STATEMENT" as
	 * statementType.
	 */
	void validateCustomField(NViewComponent nViewComponent, String subFieldName, int lineNumber, String statementType);

	HashMap<String, Object> validateCustomFieldAndGetDetails(NViewComponent nViewComponent, String subFieldName, int lineNumber, String statementType);

	void  validateCriteriaOperator(NViewComponent nViewComponent, String operator, int lineNumber) throws PopulateException;

	void validateAsyncFunctionCall(Long id, Integer taskEngine, String taskName, int lineNumber) throws PopulateException;

	/**
	 * Takes only a symbol table and no line number, so this check is decided per script rather
	 * than per statement.
	 */
	Boolean isConnectionConstantAllowed(SymbolTable symbolTable) throws DataAccessException;
	
	
}
