package com.zoho.deluge.validate;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.conf.Configuration;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeTextDatatype;
import com.zoho.deluge.v1.exceptions.messages.DataTypeException;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.util.OperatorConstants;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

public class ExpressionValidator {

	private static final Logger LOGGER                  = Logger.getLogger(ExpressionValidator.class.getName());
	/**
	 * Read once when the class loads. It decides which list and map variant every instance uses.
	 */
	private static final boolean DRE_SPECIFIC           = ClientServiceFactory.getInstance().isDRESpecific();

	private final DelugeReferencer reference;
	private final boolean isCPACriteriaLimitationsEnabled = Configuration.getBoolean("com.zoho.cpa.criteria_restriction.enable");

	ExpressionValidator(final DelugeReferencer reference){
		this.reference  = reference;
	}

	private static final List INVOKEAPIRESPONSE = Arrays.asList(new String[]{"status", "headers", "status_code"});
	private static final List ZIARESPONSE = Arrays.asList(new String[]{"status", "data", "error"});

	/**
	 * Each call builds a new validator bound to the given referencer. Nothing is shared between
	 * instances.
	 */
	public static ExpressionValidator getInstance(final DelugeReferencer reference){
		return new ExpressionValidator(reference);
	}

	public VariableDataType validateExpression(CommonTree expressionTree) throws Exception{
		return validateExpression(expressionTree,new Stack<VariableDataType>());
	}

	public VariableDataType validateExpression(CommonTree expressionTree,boolean isTask) throws Exception{
		return validateExpression(expressionTree,isTask,new Stack<VariableDataType>());
	}

	public VariableDataType validateExpression(CommonTree expressionTree,Stack<VariableDataType> dataTypeStack) throws Exception{
		return validateExpression(expressionTree, false, dataTypeStack);
	}

	/**
	 * The public entry point for every overload. A PopulateException passes through unchanged. Any
	 * other exception is logged and replaced by a "scriptSavingError" PopulateException carrying
	 * this tree's line. This includes a NullPointerException from a missing child node.
	 */
	public VariableDataType validateExpression(CommonTree expressionTree,boolean isTask,Stack<VariableDataType> dataTypeStack) throws Exception{
		try
		{
			return iterateExpression(expressionTree, isTask, dataTypeStack);
		}
		catch(PopulateException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Jave Error while saving script", ex);
			throw new PopulateException("scriptSavingError", expressionTree.getLine());
		}
	}

	private VariableDataType iterateExpression(CommonTree expressionTree , Stack<VariableDataType> dataTypeStack) throws Exception {
		return iterateExpression(expressionTree, false, dataTypeStack);
	}

	private VariableDataType iterateExpression(CommonTree expressionTree , boolean isTask, Stack<VariableDataType> dataTypeStack) throws Exception {
		if (expressionTree.getType() == 29 || expressionTree.getType() == 135) {
			if (expressionTree.getType() == 135) {
				correctFunctionNode(expressionTree);
			}
			validateFunction((CommonTree) expressionTree.getChild(0) ,isTask, null, dataTypeStack);
			return getVariableDataType(dataTypeStack);
		} else if (expressionTree.getType() == 19)
		{
			NView refNView = validateCrDataObjectTask(expressionTree,true,null,dataTypeStack);
			// The data access restriction is checked only when a restriction interface is
			// available.
			if(getValidationRestrictionInterface() != null)
			{
				getValidationRestrictionInterface().validateDataAccessRestriction("FETCHSTATEMENT", refNView, expressionTree.getLine());
			}
			return getVariableDataType(dataTypeStack, refNView);
		}
		else if(expressionTree.getType() == 690 || expressionTree.getType() == 11 || expressionTree.getType() == 138)
		{
			// Only types 11 and 138 file this error during migration. Type 690 does not.
			if(getAppBean() != null && getAppBean().isMigration() && (expressionTree.getType() == 11 || expressionTree.getType() == 138))
			{
				fileError("LIST IN MIGRATION : LINE NO : " + expressionTree.getLine(), expressionTree.getLine());
			}
			validateListDeclare(null, expressionTree, dataTypeStack);
			return getVariableDataType(dataTypeStack);
		}
		else if(expressionTree.getType() == 48)
		{
			validateCrDataObjectFieldTask(null,expressionTree, dataTypeStack,false);
			return getVariableDataType(dataTypeStack);
		}
		else if (expressionTree.getType() == 137 || expressionTree.getType() == 12) {
			validateMapDeclare(null,expressionTree,dataTypeStack);
			return getVariableDataType(dataTypeStack);
		}
		else if(expressionTree.getType() == 139)
		{
			validateCollection(null, expressionTree, dataTypeStack);
			return getVariableDataType(dataTypeStack);
		}
		else if(expressionTree.getType() == 191 || expressionTree.getType() == 28)
		{
			try
			{
				validateFetchField(expressionTree, dataTypeStack, false);
			}
			catch (PopulateException ex)
			{
				ex.setLineNo(expressionTree.getLine());
				throw ex;
			}
			catch(Exception e){
				throw e;
			}
			return getVariableDataType(dataTypeStack);
		}
		else if(expressionTree.getType() == 87)
		{
			// The child is validated on a separate stack so it leaves nothing on this one. The
			// result is always STRING.
			validateExpression((CommonTree) expressionTree.getChild(0));
			dataTypeStack.push(VariableDataType.getInstance("STRING"));
			return getVariableDataType(dataTypeStack);
		}
		else if(expressionTree.getType() == 49)
		{
			// The pushed type is the mapping of child 0's text through ConstantsUtil.
			String dispType = ConstantsUtil.getZohoDataType(expressionTree.getChild(0).getText());
			dataTypeStack.push(VariableDataType.getInstance(dispType));
			return getVariableDataType(dataTypeStack);
		}
		else if (expressionTree.getType() == 14) {
			validateInsertTask(expressionTree);
			dataTypeStack.push(VariableDataType.getInstance("BIGINT"));
			return getVariableDataType(dataTypeStack);
		}
		else if (expressionTree.getType() == 225) {
			validateInvokeUrlTask(expressionTree);
			// The return type is the text of the type 810 node under the type 38 child. Both must
			// exist, or the lookup fails with a NullPointerException.
			CommonTree returnTree = (CommonTree) expressionTree.getFirstChildWithType(38);
			String returnType = returnTree.getFirstChildWithType(810).getText();
			dataTypeStack.push(VariableDataType.getInstance(returnType));
			return getVariableDataType(dataTypeStack);
		}
		else if (expressionTree.getType() == 226) {
			validateInvokeIntegTask(expressionTree);
			CommonTree returnTree = (CommonTree) expressionTree.getFirstChildWithType(38);
			String returnType = returnTree.getFirstChildWithType(810).getText();
			dataTypeStack.push(VariableDataType.getInstance(returnType));
			return getVariableDataType(dataTypeStack);
		}
		else if (expressionTree.getType() == 310)
		{
			String returnType = validateExecuteShellScriptTask(expressionTree);
			dataTypeStack.push(VariableDataType.getInstance(returnType));
			return getVariableDataType(dataTypeStack);
		}
		else if (expressionTree.getType() == 233)
		{
			validateInvokeApiTask(expressionTree);
			CommonTree returnTree = (CommonTree) expressionTree.getFirstChildWithType(38);
			String returnType = returnTree.getFirstChildWithType(810).getText();
			dataTypeStack.push(VariableDataType.getInstance(returnType));
			return getVariableDataType(dataTypeStack);
		}
		else if(expressionTree.getType() == 235)
		{
			validateZiaTask(expressionTree);
			CommonTree returnTree = (CommonTree) expressionTree.getFirstChildWithType(38);
			String returnType = returnTree.getFirstChildWithType(810).getText();
			dataTypeStack.push(VariableDataType.getInstance(returnType));
			return getVariableDataType(dataTypeStack);
		}
		else if(expressionTree.getType() == 237)
		{
			validateTriggerAIAgent(expressionTree);
			CommonTree returnTree = (CommonTree) expressionTree.getFirstChildWithType(38);
			String returnType = returnTree.getFirstChildWithType(810).getText();
			dataTypeStack.push(VariableDataType.getInstance(returnType));
			return getVariableDataType(dataTypeStack);
		}
		else if (expressionTree.getType() == 228)
		{
			validateFtpTask(expressionTree);
			CommonTree returnTree = (CommonTree) expressionTree.getFirstChildWithType(38);
			String returnType = returnTree.getFirstChildWithType(810).getText();
			dataTypeStack.push(VariableDataType.getInstance(returnType));
			return getVariableDataType(dataTypeStack);
		}
		else if (expressionTree.getType() == 27
				|| (expressionTree.getType() == 677 && expressionTree.getChildCount() > 0)) {
			// This branch does not return. It falls through to the leaf and child-count checks
			// below. Type 677 enters it only when it has children.
			validateAggregateRecord(null, expressionTree, dataTypeStack);
		}
		else if (expressionTree.getType() == 15)
		{
			validateCPAUpdateTask(expressionTree);
			dataTypeStack.push(VariableDataType.getInstance("BIGINT"));
			return getVariableDataType(dataTypeStack);
		}
		if (expressionTree.getChildCount() <= 0)
		{
			NView frmSymTable = getFormBean();
			String field = expressionTree.getText();
			String expressionType = null;
			boolean isGroupField = false;
			if (frmSymTable != null && frmSymTable.hasNViewComp(field) && !frmSymTable.getNViewCompDetail(field).isButtonComponent())
			{
				NViewComponent nviewComp = frmSymTable.getNViewCompDetail(field);
				if(nviewComp.isGroupField()){
					expressionType = getNViewCompType(nviewComp);
					isGroupField = true;
					if(getValidationRestrictionInterface() != null)
					{
						getValidationRestrictionInterface().validateRestrictNviewComponent("FETCHFIELD", nviewComp, false, expressionTree.getLine(), null);
					}
					VariableDataType var = VariableDataType.getInstance(expressionType);
					if(isGroupFieldType(expressionType)){
						var.setNViewComponent(nviewComp);
					}
					dataTypeStack.push(var);
				}
			}
			VariableDataType dataType = null;
			if (expressionType == null){
				dataType = getVariableDataType(expressionTree);
				expressionType = dataType.getDataType();
				// Escape sequences are checked only when the external property is enabled and the
				// literal resolves to STRING or TIMESTAMP. The thrown error is given this node's
				// line.
				if(reference.getExternal() != null && reference.getExternal().isParseEscapeCharactersPropertyEnabled() && (dataType.getDataType().equalsIgnoreCase("STRING") || dataType.getDataType().equalsIgnoreCase("TIMESTAMP")))
				{
					String str = expressionTree.getText();
					try
					{
						DelugeTextDatatype.replaceEscapeChars(str, true); // check for invalid escape character
					}
					catch(DataTypeException e)
					{
						e.setLineNumber(expressionTree.getLine());
						throw e;
					}
				}
				// If the type could not be resolved, the unresolved VariableDataType is still
				// pushed. The stack then gains an entry for this leaf.
				if(expressionType == null){
					dataTypeStack.push(dataType);
				}
			}
			// A group field was already pushed above, so it is skipped here to avoid pushing it
			// twice.
			if (expressionType != null && !isGroupField)
			{
				// A workflow variable that refers to an NView is pushed as stored, so its
				// reference view is kept. A plain type would lose it.
				VariableDataType exprTypeObj = (VariableDataType) getWFSymTable().getVariables().get(field);
				if(exprTypeObj != null && exprTypeObj.isNView() && exprTypeObj.getRefNView() != null){
					dataTypeStack.push(exprTypeObj);
				}
				else{
					dataTypeStack.push(dataType == null ? VariableDataType.getInstance(expressionType) : dataType);
				}
			}
		}
		if (expressionTree.getChildCount() == 2)
		{
			int operator = OperatorConstants.getOperatorForLexerType(expressionTree.getType());
			if (OperatorConstants.isArithmeticOperator(operator))
			{
				// The right child is pushed before the left, so the first pop yields the left
				// operand's type. For "a - b", b's type is pushed, then a's. The pops return a's
				// type first, then b's.
				if (expressionTree.getChild(1) != null) {
					iterateExpression((CommonTree) expressionTree.getChild(1),dataTypeStack);
				}
				if (expressionTree.getChild(0) != null) {
					iterateExpression((CommonTree) expressionTree.getChild(0),dataTypeStack);
				}
				String lExprDataType = ((VariableDataType)dataTypeStack.pop()).getDataType();
				String rExprDataType = ((VariableDataType)dataTypeStack.pop()).getDataType();

				if (OperatorConstants.isArithmeticOperator(operator))
				{
					String expressionType = validateArithmeticExpression(operator, lExprDataType, rExprDataType,expressionTree);
					dataTypeStack.push(VariableDataType.getInstance(expressionType));
				}
			}
			else if (expressionTree.getType() == 13)
			{
				CommonTree keyTree = (CommonTree) expressionTree.getChild(0);
				CommonTree valueTree = (CommonTree) expressionTree.getChild(1);

				// The key and value are each validated on their own fresh stack. KEYVALUE is
				// pushed only when both yield a type.
				VariableDataType keyargType = validateExpression(keyTree);
				VariableDataType valargType = validateExpression(valueTree);

				if (keyargType != null && valargType != null)
				{
					dataTypeStack.push(VariableDataType.getInstance("KEYVALUE"));
				}
			}
			else if(expressionTree.getChild(0).getText().equalsIgnoreCase("THISAPP") &&
					expressionTree.getChild(1).getChild(0).getText().toUpperCase().startsWith("VARIABLES")
					){
				String groupName = "$default"; int variableIndex = 1;
				// The name is split on dots. "VARIABLES.x" gives 2 parts: group "$default", name
				// data[1]. "VARIABLES.g.x" gives 3 parts: group data[1], name data[2]. If the
				// special variable is unknown, nothing is pushed.
				String[] data = expressionTree.getChild(1).getChild(0).getText().split("\\.");
				if(data.length == 3)
				{
					groupName = data[variableIndex];
					variableIndex++;
				}
				String variableName = data[variableIndex];
				if(reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable("THISAPP.VARIABLES", groupName, variableName))
				{
					SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable("THISAPP.VARIABLES", groupName, variableName);
					dataTypeStack.push(VariableDataType.getInstance(variable.getSpecialDatatType().getDisplayType()));
				}
			}
			else
			{
				String isValid = validateCriteria(expressionTree);
				dataTypeStack.push(VariableDataType.getInstance(isValid));
			}
		}
		else if (expressionTree.getChildCount() == 1 && expressionTree.getType() == 754)
		{
			String isValid = validateCriteria(expressionTree);
			dataTypeStack.push(VariableDataType.getInstance(isValid));
		}
		return getVariableDataType(dataTypeStack);
	}

	/**
	 * Rewrites a type 135 node that has a child of type 31. Child 0's text becomes a new type 810
	 * node, and children 1..n-1 move under it. That node then replaces all the original children.
	 * For example, children [f, x, y] become [f(x, y)], so callers reading getChild(0) receive the
	 * rebuilt node.
	 */
	public void correctFunctionNode(CommonTree functionTree) {
		if(functionTree.getType()==135 && functionTree.getFirstChildWithType(31) != null){
			CommonTree newFuncNode = new CommonTree(new CommonToken(810,functionTree.getChild(0).getText()));
			for (int childCnt =1; childCnt< functionTree.getChildCount() ; childCnt++){
				newFuncNode.addChild(functionTree.getChild(childCnt));
			}
			newFuncNode.setParent(functionTree);
			functionTree.replaceChildren(0, functionTree.getChildCount()-1, newFuncNode);
		}
	}

	private void validateListDeclare(String variableName, CommonTree listTree, Stack<VariableDataType> dataTypeStack) throws Exception
	{
		if(DRE_SPECIFIC){
			validateListDeclareDRESpecific(variableName, listTree, dataTypeStack);
		}else{
			validateListDeclareCreatorSpecific(variableName, listTree, dataTypeStack);
		}
	}

	private void validateListDeclareCreatorSpecific(String variableName, CommonTree listTree, Stack<VariableDataType> dataTypeStack) throws Exception {
		throwFormulaError(listTree);
		String listDataType = DataTypes.DelugeType.LIST.getTypeAsString();
		if (listTree.getType() == 690 || listTree.getType() == 138)
		{
			if(listTree.getChildCount() > 1)
			{
				CommonTree listArgTree = (CommonTree) listTree.getChild(1);
				if(listArgTree.getType() == 11){
					for(int i=0;i<listArgTree.getChildCount();i++)
					{
						CommonTree expr = (CommonTree) listArgTree.getChild(i);
						validateExpression(expr);
					}
				}
				// The argument is wrapped in a type 36 "PARAM" node unless it already is one. A
				// second validation of the same tree therefore does not wrap it twice.
				if(listArgTree.getType() != 36){
					CommonTree paramTree = new CommonTree(new CommonToken(36,"PARAM"));
					paramTree.addChild(listArgTree);
					listTree.setChild(1,paramTree);
				}				
			}
		}
		else if(listTree.getType() == 11)
		{
			for(int i=0;i<listTree.getChildCount();i++)
			{
				CommonTree expr = (CommonTree) listTree.getChild(i);
				validateExpression(expr);
			}
		}
		addToWorkflowSymbol(listTree, variableName, listDataType, dataTypeStack);
	}

	private void validateListDeclareDRESpecific(String variableName, CommonTree listTree, Stack<VariableDataType> dataTypeStack) throws Exception {
		throwFormulaError(listTree);
		String listDataType = DataTypes.DelugeType.LIST.getTypeAsString();
		if (listTree.getType() == 690 || listTree.getType() == 138)
		{
			String value=listTree.getChild(0).getText();
			// The list's type is taken from the text of the first child instead of the plain LIST
			// type.
			listDataType = FunctionsUtil.getListDataType(value);
			if(listTree.getChildCount() > 1)
			{
				CommonTree listArgTree = (CommonTree) listTree.getChild(1);
				// The argument is always wrapped in a new "PARAM" node, whatever its current type.
				CommonTree paramTree = new CommonTree(new CommonToken(36,"PARAM"));
				paramTree.addChild(listArgTree);
				listTree.setChild(1,paramTree);
			}
		}
		else if(listTree.getType() == 11)
		{
			for(int i=0;i<listTree.getChildCount();i++)
			{
				CommonTree expr = (CommonTree) listTree.getChild(i);
				validateExpression(expr);
			}
		}
		addToWorkflowSymbol(listTree, variableName, listDataType, dataTypeStack);
	}

	/**
	 * The symbol is registered only when a variable name is given. The type is pushed only when a
	 * stack is supplied.
	 */
	private void addToWorkflowSymbol(final CommonTree expressionTree, String variableName, String dataType, final Stack<VariableDataType> dataTypeStack) throws PopulateException{
		if (variableName != null)
		{
			checkAlreadyDefinedOrAdd(variableName, VariableDataType.getInstance(dataType),expressionTree);
		}
		if(dataTypeStack != null){
			dataTypeStack.push(VariableDataType.getInstance(dataType));
		}
	}

	/**
	 * Returns true when the name is not yet a local variable and the type is non-null. This holds
	 * even if the name was not added to the symbol table.
	 */
	public boolean checkAlreadyDefinedOrAdd(String variableName,VariableDataType varType,CommonTree exprTree)throws PopulateException
	{
		String variableDataType = varType.getDataType();
		String localVarDataType = getWFSymTable().hasVariable(variableName) ? getWFSymTable().getVariableDataType(variableName) : null;
		String frmVarDataType = (getFormBean()!=null && getFormBean().hasNViewComp(variableName))?getFormBean().getNViewCompDataType(variableName):null;
		// The system, auto-number and type 36 component errors are filed only when an app bean
		// exists and the app is not in migration.
		if(getFormBean()!=null && getFormBean().hasNViewComp(variableName))
		{
			if(OperatorConstants.isSystemField(variableName) && getAppBean() != null && !getAppBean().isMigration()){
				fileError("systemFieldsNoUpd", variableName.toUpperCase(), exprTree.getLine());
			}else if(getFormBean().getNViewCompDetail(variableName).isAutoNumberComponent() && getAppBean() != null && !getAppBean().isMigration()){
				fileError("autoNumberFieldsNoUpd", variableName, exprTree.getLine());
			}else if(getFormBean().getNViewCompDetail(variableName).getComponentType().intValue() == 36 && getAppBean() != null && !getAppBean().isMigration()){
				fileError("signatureFieldNoUpd", variableName, exprTree.getLine());
			}
		}
		if ((localVarDataType == null && variableDataType != null))
		{
			// The variable is added unless all of these hold: the workflow is a form action, the
			// form has this field, the workflow type is not 25, and the field is editable.
			if(!OperatorConstants.isFormAction(getWFSymTable().getWorkFlowType()) || !getFormBean().hasNViewComp(variableName) || (getFormBean().hasNViewComp(variableName) && (getWFSymTable().getWorkFlowType() == 25 || !getFormBean().getNViewCompDetail(variableName).isEditableComponent()))){
				getWFSymTable().addVariable(variableName, varType);
			}
			return true;
		}
		return false;
	}

	/**
	 * A collection with no variable name is registered under its own node text. Each argument
	 * under the type 33 child is validated, with both sides for key-value pairs. The result is
	 * registered as COLLECTION.
	 */
	private void validateCollection(String variableName, CommonTree collectionTree, Stack<VariableDataType> dataTypeStack) throws Exception
	{
		throwFormulaError(collectionTree);
		if(variableName == null)
		{
			variableName = collectionTree.getText();
		}

		String dataType = "COLLECTION"; //default value of collection

		CommonTree argumentsTree = (CommonTree) collectionTree.getFirstChildWithType(33);
		if(argumentsTree != null){
			for(int eachCollArgInd = 0; eachCollArgInd < argumentsTree.getChildCount(); eachCollArgInd++)
			{
				CommonTree eachArgTree = (CommonTree) argumentsTree.getChild(eachCollArgInd);
				if(eachArgTree.getType() == 13)
				{
					if(dataType == "LIST")
					{
						fileError("collectionToOther", new String[]{"MAP","LIST"}, collectionTree.getLine());
					}
					CommonTree keyTree = (CommonTree) eachArgTree.getChild(0);
					CommonTree valueTree = (CommonTree) eachArgTree.getChild(1);

					validateExpression(keyTree).getDataType();
					validateExpression(valueTree).getDataType();
				}
				else
				{
					if(dataType == "MAP")
					{
						fileError("collectionToOther", new String[]{"LIST","MAP"}, collectionTree.getLine());
					}
					validateExpression(eachArgTree).getDataType();
				}
			}
		}
		addToWorkflowSymbol(collectionTree, variableName, dataType, dataTypeStack);
	}

	private void validateMapDeclare(String variableName, CommonTree mapTree, Stack<VariableDataType> dataTypeStack) throws Exception
	{
		if(DRE_SPECIFIC){
			validateMapDeclareDRESpecific(variableName, mapTree, dataTypeStack);
		}else{
			validateMapDeclareCreatorSpecific(variableName, mapTree, dataTypeStack);
		}
	}

}
