package com.zoho.deluge.validate;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.conf.Configuration;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.livedata.SystemProperties;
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
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.connections.ConnectorStatementType;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.core.engine.webhook.InvokeIntegTaskDetail;
import com.zoho.deluge.v1.core.engine.webhook.exception.WebhookException;
import com.zoho.deluge.v1.integration.properties.InvokeIntegrationMetaDetails;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.commons.db.rdbms.datatype.Time;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.workengine.parser.external.ClientInterface;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import java.util.ArrayList;
import java.util.Collection;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.livedata.SpecialVariableFactory;
import java.util.Hashtable;
import com.zoho.deluge.v1.core.engine.function.FunctionEngine;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeFunctionsExtractor;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeInteractor;
import com.zoho.deluge.function.DelugeFunctions;
import com.zoho.workengine.services.config.Function;
import com.zoho.workengine.services.config.FunctionsConfig;
import com.zoho.workengine.services.config.Param;
import com.zoho.workengine.services.invokeaction.ActionElementsBean;
import com.zoho.workengine.services.invokeaction.InvokeActionInterface;
import java.util.TreeMap;
import java.util.stream.Collectors;
import com.zoho.deluge.DotType;
import com.zoho.deluge.v1.integration.properties.InvokeAPIMetaDetails;
import com.zoho.workengine.services.integration.DoHttpRequest;
import com.zoho.deluge.v1.core.engine.function.FunctionIdentifier;
import com.zoho.deluge.v1.function.DelugeFunctionDetails;
import com.zoho.deluge.v1.function.DelugeFunctionParam;

public class ExpressionValidator {

	private static final Logger LOGGER                  = Logger.getLogger(ExpressionValidator.class.getName());
	/**
	 * Read once when the class loads. It decides which list and map variant every instance uses.
	 *
	 * Read once when the class loads, so every correctFunctionSign call in this JVM takes the same
	 * branch.
	 *
	 * Read once at class load, so a single validation path is used for the whole JVM.
	 *
	 * Read once when the class loads, so every call to validateAsyncFunction takes the same branch
	 * for the life of the process.
	 */
	private static final boolean DRE_SPECIFIC           = ClientServiceFactory.getInstance().isDRESpecific();

	private final DelugeReferencer reference;
	/**
	 * This flag is read from configuration once per instance.
	 *
	 * Read once per instance, so a later configuration change does not affect an existing
	 * validator.
	 *
	 * Read once per instance. When false, none of the multi-select and group field criteria
	 * restrictions below apply.
	 */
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
				VariableDataType exprTypeObj = getWFSymTable().getVariables().get(field);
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
				String lExprDataType = dataTypeStack.pop().getDataType();
				String rExprDataType = dataTypeStack.pop().getDataType();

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
					dataTypeStack.push(VariableDataType.getInstance(variable.getSpecialDatatType().getTypeAsString()));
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


  /*
   * Validates map declarations and task statements of a parsed tree. Type mismatches are reported
   * through fileError, and trees are rewritten or annotated in place.
   */

  /**
   * Validates a map declaration and registers the variable as MAP in the workflow symbol table.
   * For the type-137 form with a parameter, it also rewrites the tree.
   */
  private void validateMapDeclareCreatorSpecific(String variableName, CommonTree mapTree, Stack<VariableDataType> dataTypeStack) throws Exception {
    throwFormulaError(mapTree);
    // MAP() in this form is reported when the app bean marks a migration.
    if(mapTree.getType()==137 && getAppBean() != null && getAppBean().isMigration())
    {
      fileError("MAP() in MIGRATION : LINR NO : "+mapTree.getLine(),mapTree.getLine());
    }
    if(mapTree.getType()==137 && mapTree.getChild(0).getChildCount() > 0){
      // The name passed in is replaced by the text of the parent's first child.
      variableName=mapTree.getParent().getChild(0).getText();
      CommonTree mapParamTree = (CommonTree)mapTree.getChild(0).getChild(0);
      //if it is map(param) type instead of map(foo)
      mapParamTree = mapParamTree.getType() == 33 ? (CommonTree)mapParamTree.getChild(0):mapParamTree;
      // Only the validation side effect is wanted here; the returned type is not checked.
      validateExpression(mapParamTree).getDataType();
      // The tree is changed in place: the single parameter is wrapped in a new ARGUMENTS node
      // (type 33), which becomes the first child of the declaration. It is validated before the
      // move.
      CommonTree argumentsTree = new CommonTree(new CommonToken(33,"ARGUMENTS"));
      argumentsTree.addChild(mapParamTree);
      CommonTree mapDeclTree=(CommonTree) mapTree.getChild(0);
      mapDeclTree.setChild(0,argumentsTree);
    }
    else if(mapTree.getType() == 12){
      for(int i=0;i<mapTree.getChildCount();i++){
        CommonTree keyValTree=(CommonTree)mapTree.getChild(i);
        // Each child is a pair: child 0 is the key and child 1 is the value.
        validateExpression((CommonTree)keyValTree.getChild(0)).getDataType();
        validateExpression((CommonTree)keyValTree.getChild(1));
      }
      // For a key-value literal, the target's name comes from the parent's first child. The passed
      // name is kept when the literal sits under a type-137 node, or when that first child is
      // itself a type-12 node.
      variableName=(!mapTree.hasAncestor(137) && mapTree.getParent().getChild(0).getType()!=12) ?mapTree.getParent().getChild(0).getText():variableName;
    }
    addToWorkflowSymbol(mapTree,variableName,"MAP",dataTypeStack);
  }

  /**
   * Same map checks as the creator variant, without the migration check or the unwrapping of an
   * existing type-33 parameter.
   */
  private void validateMapDeclareDRESpecific(String variableName, CommonTree mapTree, Stack<VariableDataType> dataTypeStack) throws Exception {
    throwFormulaError(mapTree);
    if(mapTree.getType()==137 && mapTree.getChild(0).getChildCount() > 0){
      CommonTree mapParamTree = (CommonTree)mapTree.getChild(0).getChild(0);
      validateExpression(mapParamTree).getDataType();
      CommonTree argumentsTree = new CommonTree(new CommonToken(33,"ARGUMENTS"));
      argumentsTree.addChild(mapParamTree);
      CommonTree mapDeclTree=(CommonTree) mapTree.getChild(0);
      mapDeclTree.setChild(0,argumentsTree);
    }
    else if(mapTree.getType() == 12){
      for(int i=0;i<mapTree.getChildCount();i++){
        CommonTree keyValTree=(CommonTree)mapTree.getChild(i);
        validateExpression((CommonTree)keyValTree.getChild(0)).getDataType();
        validateExpression((CommonTree)keyValTree.getChild(1));
      }
    }
    // Without a given name, the map tree's own text is used as the symbol name.
    if(variableName == null){
      variableName = mapTree.getText();
    }
    addToWorkflowSymbol(mapTree,variableName,"MAP",dataTypeStack);
  }

  /**
   * Checks each invokeurl clause's type and records url, method, service and connection details in
   * the workflow symbol table. Then it marks the task's result type as OBJECT.
   */
  public void validateInvokeUrlTask(CommonTree invokeUrlTaskTree) throws Exception {
    CommonTree invokeUrlTree = (CommonTree)invokeUrlTaskTree.getFirstChildWithType(231);
    CommonTree requestTree = (CommonTree)invokeUrlTree.getFirstChildWithType(242);
    CommonTree bodyTree = (CommonTree)invokeUrlTree.getFirstChildWithType(246);
    CommonTree headerTree = (CommonTree)invokeUrlTree.getFirstChildWithType(243);
    CommonTree isDetailedTree = (CommonTree)invokeUrlTree.getFirstChildWithType(249);
    CommonTree fileTree=(CommonTree)invokeUrlTree.getFirstChildWithType(250);
    CommonTree connectionTree = (CommonTree)invokeUrlTree.getFirstChildWithType(60);
    CommonTree userAccessTree = (CommonTree)invokeUrlTree.getFirstChildWithType(252);
    CommonTree sdpodTree = (CommonTree)invokeUrlTaskTree.getFirstChildWithType(230);
    CommonTree contentTypeTree = (CommonTree)invokeUrlTree.getFirstChildWithType(253);
    CommonTree respDecodingTree = (CommonTree)invokeUrlTree.getFirstChildWithType(255);
    CommonTree respFormatTree = (CommonTree)invokeUrlTree.getFirstChildWithType(254);
    CommonTree urlContentTree = (CommonTree) invokeUrlTree.getFirstChildWithType(244);
    // The service name and URL each sit one level under their wrapper node; each is null when its
    // wrapper is absent.
    CommonTree serviceNameTree = urlContentTree.getFirstChildWithType(275) != null ? (CommonTree) urlContentTree.getFirstChildWithType(275).getChild(0) : null;
    CommonTree urlTree = urlContentTree.getFirstChildWithType(239) != null ? (CommonTree) urlContentTree.getFirstChildWithType(239).getChild(0) : null;

    // Falls back to 100 when no external system properties exist. In that case a present sdpod
    // clause is always reported below.
    Integer zohoServiceNumber = getExternal() != null && getExternal().getSystemProperties() != null ? (Integer) ((SystemProperties) getExternal().getSystemProperties()).getDelugeExecutionDetails().get("CURRENT_PRODUCTNUMBER") : Integer.valueOf(100);
    
    if(sdpodTree != null && zohoServiceNumber != 104) {
      ErrorConstants.fileError(102, "taskIsNotSupported", "taskIsNotSupported", new String[]{"zoho.sdp.invokeurl", "SDPOnDemand"}, invokeUrlTaskTree.getLine()); 
    }

    Map<String, String> invokeUrlTaskDetail = new HashMap<>();
    String urlString = null;

    if (serviceNameTree != null) {
      String serviceName = serviceNameTree.getText().toLowerCase();
      // The service name must be token type 808 and start with a quote; any computed value is
      // rejected as a TEXT constant mismatch.
      if (serviceNameTree.getType() != 808 || !serviceName.startsWith("\"")) {
        throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.CONSTANT_MISMATCHES, new String[] { "TEXT", InvokeIntegTaskDetail.LEXER_TO_STRING.get(275), "invokeurl" }, serviceNameTree.getLine());
      }
      // The lookup uses the lowercased, unquoted name, e.g. "\"MySvc\"" becomes mysvc.
      serviceName = serviceName.replace("\"", "");
      if (InvokeIntegrationMetaDetails.getIntegration(serviceName) == null) {
        throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.SERVICE_DOESNOT_EXIST, serviceNameTree.getLine());
      }
      CommonTree pathTree = urlContentTree.getFirstChildWithType(276) != null ? (CommonTree) urlContentTree.getFirstChildWithType(276).getChild(0) : null;
      if (pathTree != null) {
        List<String> pathDatatypes = validateExpression(pathTree).getDataTypeList();
        // The path passes if any of its possible types is STRING or OBJECT, so a union type
        // containing STRING is accepted.
        if (!pathDatatypes.contains("STRING") && !pathDatatypes.contains("OBJECT")) {
          throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.WEBHOOK_DATATYPE_MISMATCHES, new String[] { "invokeurl", InvokeIntegTaskDetail.LEXER_TO_STRING.get(pathDatatypes), pathDatatypes.toString(), "String" }, pathTree.getLine());

        }
      }
      invokeUrlTaskDetail.put("service", serviceName);
    }

    String method;

    CommonTree httpType=(CommonTree) invokeUrlTree.getFirstChildWithType(247);
    if(httpType == null) {
      // With no method clause, the method defaults to get.
      method = "Get".toLowerCase();
    }
    else{
      method = httpType.getChild(0).getText().toLowerCase();
    }
    invokeUrlTaskDetail.put("method", method);
    httpType = httpType != null ? (CommonTree) httpType.getChild(0):null;


    // A body cannot be combined with content-type or parameters.
    if(bodyTree != null && (contentTypeTree != null || requestTree != null ))
    {
      fileError("InvokeUrlBodyMandated",bodyTree.getLine());
    }

    if(bodyTree != null)
    {
      bodyTree = (CommonTree)bodyTree.getChild(0);
      String bodyDataType = validateExpression(bodyTree).getDataType();
      if(!bodyDataType.equals("MAP") && !bodyDataType.equals("COLLECTION") && !bodyDataType.equals("OBJECT") && !bodyDataType.equals("STRING") )
        fileError("misMatchParamTypeInTask",new String[]{"Body","invokeUrl",bodyDataType,"MAP"},bodyTree.getLine());
    }

    // With a content-type, parameters are required and files are not allowed. The allowed
    // parameter types depend on the content type.
    if(contentTypeTree != null)
    {
      if(requestTree == null)
        fileError("paramsMandatedInvokeUrl",contentTypeTree.getLine());
      else {
        contentTypeTree = (CommonTree)contentTypeTree.getChild(0);
        TSArrayList possibleTypes = new TSArrayList();
        String expectedType = null;
        if(contentTypeTree.getType() == 808)
        {
          String contentType = contentTypeTree.getText();
          // Drops the first and last characters, i.e. the quotes, e.g.
          // "\"application/octet-stream\"" becomes application/octet-stream. Matching below
          // ignores case.
          contentType = contentType.substring(1,contentType.length() - 1);
          if(contentType.equalsIgnoreCase("multipart/form-data"))
          {
            possibleTypes.add("COLLECTION");
            possibleTypes.add("MAP");
            possibleTypes.add("OBJECT");
            expectedType =  "MAP / COLLECTION";
          }
          else if(contentType.equalsIgnoreCase("application/x-www-form-urlencoded"))
          {
            possibleTypes.add("COLLECTION");
            possibleTypes.add("MAP");
            possibleTypes.add("STRING");
            possibleTypes.add("OBJECT");
            expectedType = "MAP / STRING / COLLECTION";
          }
          else if(contentType.equalsIgnoreCase("application/octet-stream"))
          {
            possibleTypes.add("FILE");
            possibleTypes.add("OBJECT");
            expectedType = "FILE";
          }
          else{
            possibleTypes.add("STRING");
            possibleTypes.add("OBJECT");
            expectedType = "STRING";
          }
        }
        else
        {
          String contentTypeDataType = validateExpression(contentTypeTree).getDataType();
          if(!contentTypeDataType.equals("STRING") && !contentTypeDataType.equals("OBJECT") )
            fileError("misMatchParamTypeInTask",new String[]{"content-type","invokeUrl",contentTypeDataType,"STRING"},contentTypeTree.getLine());
          possibleTypes.add("COLLECTION");
          possibleTypes.add("MAP");
          possibleTypes.add("STRING");
          possibleTypes.add("FILE");
          possibleTypes.add("OBJECT");
          expectedType = "MAP / STRING / COLLECTION / FILE";
        }



        // Parameters are checked only after the allowed set has been chosen.
        requestTree=(CommonTree)requestTree.getChild(0);
        String requestDataType = validateExpression(requestTree).getDataType();
        if(!possibleTypes.contains(requestDataType))
          fileError("misMatchParamTypeInTask",new String[]{"Parameters","invokeUrl",requestDataType,expectedType},requestTree.getLine());

      }
      if(fileTree!=null)
        fileError("filesRestrictInvokeUrl",fileTree.getLine());
    }
    else
    {
      if(requestTree != null)
      {
        requestTree = (CommonTree)requestTree.getChild(0);
        String requestDataType = validateExpression(requestTree).getDataType();
        if(!requestDataType.equals("MAP") && !requestDataType.equals("COLLECTION") && !requestDataType.equals("OBJECT") && !requestDataType.equals("STRING"))
          fileError("misMatchParamTypeInTask",new String[]{"Parameters","invokeUrl",requestDataType,"MAP"},requestTree.getLine());
      }
      if(fileTree!=null)
      {
        fileTree = (CommonTree)fileTree.getChild(0);
        String fileDataType = validateExpression(fileTree).getDataType();
        if(!fileDataType.equals("LIST") && !fileDataType.equals("MAP") && !fileDataType.equals("FILE") && !fileDataType.equals("STRING") && !fileDataType.equals("OBJECT") && !fileDataType.equals("STRINGLIST")  )
          fileError("misMatchParamTypeInTask",new String[]{"files","invokeUrl",fileDataType,"LIST"},fileTree.getLine());
      }
    }

    if(headerTree != null)
    {
      headerTree = (CommonTree)headerTree.getChild(0);
      String headerDataType = validateExpression(headerTree).getDataType();
      if(!headerDataType.equals("MAP") && !headerDataType.equals("OBJECT"))
        fileError("misMatchParamTypeInTask",new String[]{"Headers","invokeUrl",headerDataType,"MAP"},headerTree.getLine());
    }

    if(isDetailedTree != null){
      isDetailedTree = (CommonTree)isDetailedTree.getChild(0);
    }

    if(connectionTree != null)
    {
      connectionTree = (CommonTree)connectionTree.getChild(0);
    }
    if(userAccessTree != null){
      userAccessTree = (CommonTree)userAccessTree.getChild(0);
    }
    if(respDecodingTree != null){
      respDecodingTree = (CommonTree)respDecodingTree.getChild(0);
    }

    // Only a quoted literal sets urlString. For an expression URL the "url" entry is stored as
    // null.
    if(urlTree!=null){
      if (urlTree.getText().startsWith("\"")) {
        urlString = urlTree.getText();
        urlString = urlString.substring(1, urlString.length() - 1);
      }
      invokeUrlTaskDetail.put("url", urlString);
      String urlDataType = validateExpression(urlTree).getDataType();
      if(!urlDataType.equals("STRING") && !urlDataType.equals("OBJECT"))
        fileError("misMatchParamTypeInTask",new String[]{"Url","invokeUrl",FunctionsUtil.getDataTypeText(urlDataType),FunctionsUtil.getDataTypeText("STRING")},urlTree.getLine());
    }


    if(isDetailedTree != null){
      String isDetailedDataType = validateExpression(isDetailedTree).getDataType();
      if(!isDetailedDataType.equals("BOOLEAN") && !isDetailedDataType.equals("OBJECT"))
        fileError("misMatchParamTypeInTask",new String[]{"detailed","invokeUrl",isDetailedDataType,"BOOLEAN"},isDetailedTree.getLine());
      // A BOOLEAN value is accepted only as token type 698; any other boolean-typed expression is
      // reported as urlRespParamNotExpr.
      if(isDetailedDataType.equals("BOOLEAN") && isDetailedTree.getType() != 698)
      {
        fileError("urlRespParamNotExpr",isDetailedTree.getLine());
      }
    }

    if(respDecodingTree != null){
      String respDecodingType = validateExpression(respDecodingTree).getDataType();
      if(!respDecodingType.equals("STRING") && !respDecodingType.equals("OBJECT"))
        fileError("misMatchParamTypeInTask",new String[]{"response-decoding","invokeUrl",respDecodingType,"STRING"},respDecodingTree.getLine());
    }

    String connectionLinkName;
    JSONObject json = new JSONObject();
    if(connectionTree != null){
      connectionLinkName = connectionTree.getText();
      String connectionsDataType =  validateExpression(connectionTree).getDataType();
      // A connections mismatch is reported only when all three hold: the value is neither a STRING
      // of token type 808 nor the name Platform_RunTime_Connection; its type is not CONNECTION;
      // and a restriction interface exists and disallows connection constants. With no restriction
      // interface this error is never filed.
      if(!(connectionsDataType.equals("STRING") && (connectionTree.getType() == 808 || connectionLinkName.equalsIgnoreCase("Platform_RunTime_Connection")))  && !connectionsDataType.equals("CONNECTION") && (getValidationRestrictionInterface() != null && !getValidationRestrictionInterface().isConnectionConstantAllowed(getAppBean())))
        fileError("misMatchParamTypeInTask",new String[]{"connections","invokeUrl",connectionsDataType,"CONNECTION LINKNAME"},connectionTree.getLine());
      
      // Connection metadata is resolved only for a quoted constant name, and only then is the
      // connection id recorded for impact details.
      if(connectionTree.getType() == 808 && connectionsDataType.equals("STRING")){
        ConnectionInterface connectionInterface = reference.getConnection();
        connectionLinkName = connectionLinkName.replace("\"", "");
        invokeUrlTaskDetail.put("connection", connectionLinkName);
        try {
          connectionInterface.validateConnectionLinkName(connectionLinkName,getExternal(),getAppBean(),validateExpression(connectionTree), ConnectorStatementType.INVOKE_URL_TASK);
          Long connectedServiceId = connectionInterface.getConnectionServiceId(getAppBean(), connectionLinkName);
          json.put("connectionId", connectedServiceId);
          json.put("connection", connectionInterface.getConnectionLinkName(connectionLinkName));
          json.put("service", connectionInterface.getConnectorLinkName(connectionLinkName));
        } catch (PopulateException populateEx) {
          populateEx.setLineNumber(connectionTree.getLine());
          throw populateEx;
        } catch (Exception ex) {
          ErrorConstants.fileError(102,"internalExcep", "internalExcep", new String[]{"Connection " + connectionInterface.getConnectionLinkName(connectionLinkName) + " does not exist"}, connectionTree.getLine());
        }
        if (urlString != null){
          // When the connection yields a multi-DC URL, it replaces the stored literal URL. The
          // domain check still runs against the literal URL.
          invokeUrlTaskDetail.put("url", connectionInterface.getMultiDCUrl(urlString,connectionLinkName) == null ? urlString :  connectionInterface.getMultiDCUrl(urlString,connectionLinkName));
          if(!connectionInterface.isValidDomainUrl(urlString,connectionLinkName)){
            ErrorConstants.fileError(102,"internalExcep", "internalExcep",new String[]{"Invalid Domain"},invokeUrlTree.getLine()); 
          }
        }
      }
    }
    if(userAccessTree != null){
      String userAccessDataType = validateExpression(userAccessTree).getDataType();
      if(!userAccessDataType.equals("BOOLEAN"))
        fileError("misMatchParamTypeInTask",new String[]{"useraccess","invokeUrl",userAccessDataType,"BOOLEAN"},userAccessTree.getLine());
      // Stores the raw token text of the useraccess value.
      json.put("useraccess", userAccessTree.getText());
    }
    // Impact details are recorded only when a connection constant or useraccess added entries.
    if(json.length() != 0) {
      getWFSymTable().addWebhookExecutionImpactDetails(json.toString());
    }
    // Task details are always recorded; they hold at least the method.
    getWFSymTable().addInvokeUrlTaskDetails(invokeUrlTaskDetail);
    // attach the task's return type to the tree
    String returnType="OBJECT";
    // The result type is attached as a RETURNTYPE node holding OBJECT, appended as the task tree's
    // last child.
    CommonTree returnTree = new CommonTree(new CommonToken(38,"RETURNTYPE"));
    returnTree.addChild(new CommonTree(new CommonToken(810,returnType)));
    invokeUrlTaskTree.addChild(returnTree);
  }

  /**
   * Checks the task's clause types, flags the symbol table, and marks the result type as
   * ZIARESPONSEOBJECT.
   */
  public void validateZiaTask(CommonTree ziaTaskTree) throws Exception {
    if (!getExternal().isZiaModelAllowed()) {
      fileError("betaReleaseErrorMessage", new String[]{"Zia Task"}, ziaTaskTree.getLine());
    }
    CommonTree ziaContent = (CommonTree) ziaTaskTree.getFirstChildWithType(236);
    // The message clause is required here; its child is read without a null check.
    CommonTree messageTree = (CommonTree) ziaContent.getFirstChildWithType(635);
    CommonTree filesTree =  (CommonTree) ziaContent.getFirstChildWithType(250);
    CommonTree contextTree = (CommonTree) ziaContent.getFirstChildWithType(313);
    CommonTree parametersTree = (CommonTree) ziaContent.getFirstChildWithType(315);
    CommonTree vendorTree = (CommonTree) ziaContent.getFirstChildWithType(314);
    CommonTree modelTree = (CommonTree) ziaContent.getFirstChildWithType(316);

    String messageTreeDataType =  validateExpression((CommonTree) messageTree.getChild(0)).getDataType();
    if(!messageTreeDataType.equals("STRING") && !messageTreeDataType.equals("OBJECT"))
      fileError("ziaParamTypeMisMatch",new String[]{"message",messageTreeDataType,"STRING"},messageTree.getLine());

    if (filesTree != null) {
      String filesTreeDataType =  validateExpression((CommonTree) filesTree.getChild(0)).getDataType();
      if(!filesTreeDataType.equals("FILE") && !filesTreeDataType.equals("OBJECT") && !filesTreeDataType.equals("STRING"))
        fileError("ziaParamTypeMisMatch",new String[]{"files",filesTreeDataType,"FILE"},messageTree.getLine());
    }

    if(contextTree != null){
      String contextTreeDataType =  validateExpression((CommonTree) contextTree.getChild(0)).getDataType();
      if(!contextTreeDataType.equals("STRING") && !contextTreeDataType.equals("OBJECT"))
        fileError("ziaParamTypeMisMatch",new String[]{"context",contextTreeDataType,"STRING"},messageTree.getLine());
    }
    if(parametersTree != null){
      String temperatureTreeDataType =  validateExpression((CommonTree) parametersTree.getChild(0)).getDataType();
      if(!temperatureTreeDataType.equals("MAP") && !temperatureTreeDataType.equals("OBJECT") &&  !temperatureTreeDataType.equals("COLLECTION"))
        fileError("ziaParamTypeMisMatch",new String[]{"parameters",temperatureTreeDataType,"MAP"},messageTree.getLine());
    }
    if(vendorTree != null){
      String vendorTreeDataType =  validateExpression((CommonTree) vendorTree.getChild(0)).getDataType();
      if(!vendorTreeDataType.equals("STRING") && !vendorTreeDataType.equals("OBJECT"))
        fileError("ziaParamTypeMisMatch",new String[]{"vendor",vendorTreeDataType,"STRING"},messageTree.getLine());
    }

    if(modelTree != null){
      String topKTreeDataType =  validateExpression((CommonTree) modelTree.getChild(0)).getDataType();
      if(!topKTreeDataType.equals("STRING") && !topKTreeDataType.equals("OBJECT"))
        fileError("ziaParamTypeMisMatch",new String[]{"model",topKTreeDataType,"STRING"},messageTree.getLine());
    }

    // The flag is set only after all clause checks have run.
    getWFSymTable().setZiaTask(true);
    String returnType="ZIARESPONSEOBJECT";
    CommonTree returnTree = new CommonTree(new CommonToken(38,"RETURNTYPE"));
    returnTree.addChild(new CommonTree(new CommonToken(810,returnType)));
    ziaTaskTree.addChild(returnTree);
  }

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

		executeShellScriptTaskDetail.put("arguments",arguments);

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

	/**
	 * Checks that at least one of the target argument types can be cast from the given source types.
	 * 
	 * @throws WebhookException
	 */
	public void validateArgument(DatatypeFactory datatypeFactory, List<String> fromArgs, List<String> toArgs,
			int argType, int lineNumber) throws WebhookException {
		// validateArgument succeeds on the first target type castable from the source types. An
		// empty toArgs always throws.
		List<Class<? extends Object>> fromClasses = new ArrayList<>();
		for (String fromArgType : fromArgs) {
			fromClasses.add(datatypeFactory.getClassfromName(fromArgType));
		}
		for (String toArgType : toArgs) {
			if (datatypeFactory.hasTypecasterFrom((Collection) fromClasses, datatypeFactory.getClassfromName(toArgType))) {
				return;
			}
		}
		throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.WEBHOOK_DATATYPE_MISMATCHES,
				new String[] { "invokeurl", InvokeIntegTaskDetail.LEXER_TO_STRING.get(argType), fromArgs.toString(),
						toArgs.toString() },
				lineNumber);
	}

	/**
	 * throwFormulaError raises an error only for workflow type 25 with an app bean present,
	 * outside migration. Otherwise it does nothing.
	 */
	private void throwFormulaError(CommonTree expressionTree) {
		if (getWFSymTable().getWorkFlowType() == 25
				&& getAppBean() != null && !getAppBean().isMigration()) {
			fileError("expressionNotSupported", expressionTree.getLine());
		}
	}

	public WorkFlowSymbolTable getWFSymTable() {
		return reference.getWfSymTable();
	}

	private SymbolTable getAppBean() {
		return reference.getSymbolTable();
	}

	private ClientInterface getExternal() {
		return reference.getExternal();
	}

	public NView getFormBean() {
		return reference.getNView();
	}

	/**
	 * Every fileError overload always throws, so code after a call never runs. Callers depend on
	 * this: a barcode field reports only the barcode error, and the catch during form lookup never
	 * leaves fetFrmSymTable null.
	 */
	private void fileError(String message, int lineNo) throws PopulateException {
		throw new PopulateException(message, lineNo);
	}

	private void fileError(String message, String arg, int lineNo) throws PopulateException {
		throw new PopulateException(message, arg, lineNo);
	}

	private void fileError(String message, String[] args, int lineNo) throws PopulateException {
		throw new PopulateException(message, args, lineNo);
	}

	private void fileError(String message, String[] args, int lineNo, String[] detailMsgArgs, String[] solnArgs)
			throws PopulateException {
		throw new PopulateException(message, args, lineNo, -1, detailMsgArgs, solnArgs);
	}

	public String getNViewCompType(NView frmSymTable, String compLinkName) {
		return getNViewCompType(frmSymTable.getNViewCompDetail(compLinkName));
	}

	/**
	 * Group fields are STRING in script actions and use their group type elsewhere. Multi-select
	 * users fields are LIST. A subform yields its referenced form's link name. A Deluge-typed
	 * field keeps its own type. Any other field takes its referenced component's type.
	 */
	public String getNViewCompType(NViewComponent nviewComponent) {
		String dataType = nviewComponent.getDataType();
		if (nviewComponent.isGroupField()) {
			dataType = getWFSymTable().isScriptAction() ? "STRING"
					: nviewComponent.getGroupFieldDataType();
		} else if (nviewComponent.isMultiSelectUsersField()) {
			dataType = "LIST";
		} else if (OperatorConstants.isDelugeType(dataType) || nviewComponent.isSubForm()) {
			if (nviewComponent.isSubForm()) {
				return nviewComponent.getRefNView().getFormLinkName();
			}
		} else {
			return nviewComponent.getRefNViewCompDataType();
		}
		return dataType;
	}

	/**
	 * Resolution order matters. A literal's constant type wins, then a non-button field of the
	 * current form, then a workflow variable, then a system field. So a form field shadows a
	 * workflow variable of the same name. An unresolved name throws undefinedVariable.
	 */
	private VariableDataType getVariableDataType(CommonTree expressionTree) throws Exception {
		int expressionType = expressionTree.getType();
		String field = expressionTree.getText();
		String dataType = OperatorConstants.getConstantDataType(expressionType, expressionTree.getText());
		WorkFlowSymbolTable wfSymTable = getWFSymTable();
		NView frmSymTable = getFormBean();
		if (dataType != null) {
			return VariableDataType.getInstance(dataType);
		}
		if (frmSymTable != null && frmSymTable.hasNViewComp(field)
				&& !(frmSymTable.getNViewCompDetail(field).isButtonComponent())) {
			NViewComponent nviewComp = frmSymTable.getNViewCompDetail(field);
			ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();
			if (valRestrictIntf != null) {
				valRestrictIntf.validateRestrictNviewComponent("FETCHFIELD",
						nviewComp, nviewComp.isSubForm(), expressionTree.getLine(), null);
			}
			// In a script action, script, barcode and multi-file fields cannot be referenced,
			// except from the admin console or during migration.
			if (getWFSymTable().isScriptAction() && (nviewComp.isScriptComponent()
					|| nviewComp.isBarCode() || nviewComp.isMultiFileComponent())) {
				if (!getAppBean().isAdminConsole() && !getAppBean().isMigration()) {
					if (valRestrictIntf != null) {
						valRestrictIntf.validateRestrictNviewComponent("FORMULA", nviewComp, false,
								expressionTree.getLine(), null);
					}
					LOGGER.log(Level.SEVERE, "Formula {0} used inside formula is not supported",
							nviewComp.getLinkName());
					if (nviewComp.isBarCode()) {
						fileError("barcodeInsideFormulaError", field, expressionTree.getLine());
					}
					fileError("formulaInsideFormulaError", field, expressionTree.getLine());
				}
			}
			dataType = getNViewCompType(nviewComp);
			// Marks that the workflow reads fields of the current form.
			wfSymTable.setHasCurrentNViewVariables(Boolean.TRUE);
			VariableDataType vdt = VariableDataType.getInstance(dataType);
			// Group fields carry their component, so later checks can reach subfield names.
			if (isGroupFieldType(dataType)) {
				vdt.setNViewComponent(nviewComp);
			}
			return vdt;
		} else if (wfSymTable.hasVariable(field)) {
			return wfSymTable.getVariables().get(field);
		} else if (ConstantsUtil.isZohoField(field)) {
			// The two admin-user system fields do not mark the workflow as using system variables.
			if (!field.equalsIgnoreCase("System.adminuser") && !field.equalsIgnoreCase("System.adminuserid")) {
				wfSymTable.setHasZohoVariables(Boolean.TRUE);
			}
			return VariableDataType.getInstance(ConstantsUtil.getZohoDataType(field));
		} else if (expressionType == 809) {
			// dataType is still null here, because any non-null constant type returned earlier. A
			// quoted literal becomes TIME only when its unquoted text parses as a Deluge time.
			// Otherwise getInstance receives null.
			dataType = (Time.isValidDelugeInputTime(ConstantsUtil
					.removeQuotes(field))) ? DataTypes.DelugeType.TIME.getTypeAsString() : dataType;
			return VariableDataType.getInstance(dataType);
		}
		if (dataType == null) {
			if (frmSymTable != null && frmSymTable.isStatelessForm()) {
				LOGGER.log(Level.SEVERE, "Stateless Form :: {0} System Field :: {1}",
						new Object[]{frmSymTable.getFormLinkName(), field});
			}
			fileError("undefinedVariable", field, expressionTree.getLine());
		}
		return null;
	}

	/**
	 * Validates a fetch statement and registers its result variable. The target must be a form of
	 * the app or a form variable, and a form variable may not have criteria (node 8). An app form
	 * takes precedence over a variable of the same name.
	 */
	public NView validateCrDataObjectTask(CommonTree fetStatement, boolean mustHaveCriteria, String variableName, Stack<VariableDataType> dataTypeStack)
			throws Exception {
		throwFormulaError(fetStatement);
		CommonTree doExpr = (CommonTree) fetStatement.getChild(0);

		String fetFormLinkName = doExpr.getChild(0).getText();
		if (!getAppBean().hasForm(fetFormLinkName)) {
			if (getWFSymTable().isNViewVariable(fetFormLinkName)
					&& (doExpr.getFirstChildWithType(8) != null)) {
				fileError("formVarInFetch", fetFormLinkName, fetStatement.getLine());
			} else if (!getWFSymTable().isNViewVariable(fetFormLinkName)) {
				fileError("formNotExistInApp", fetFormLinkName, fetStatement.getLine());
			}
		}
		NView fetFrmSymTable = null;
		try {
			fetFrmSymTable = getAppBean().hasForm(fetFormLinkName) ? getAppBean().getNView(fetFormLinkName)
					: getWFSymTable().getRefNView(fetFormLinkName);
		} catch (Exception ex) {
			fileError("formNotExistInApp", fetFormLinkName, fetStatement.getLine());
		}
		// Stateless forms cannot be fetched.
		if (fetFrmSymTable.isStatelessForm()) {
			fileError("dateAccessInStateless", fetStatement.getLine());
		}
		CommonTree boolExpr = (CommonTree) doExpr.getFirstChildWithType(8);
		if (boolExpr != null) {
			String isValid = validateDataObjectCriteria(boolExpr, fetFrmSymTable);
			// Criteria must evaluate to BOOLEAN.
			if (!(isValid.equals("BOOLEAN"))) {
				fileError("properCriteria", new String[] { isValid }, fetStatement.getLine(), new String[] { isValid, "BOOLEAN" }, new String[] { "BOOLEAN" });
			}
		} else if ((boolExpr == null) && (mustHaveCriteria)) {
			fileError("provideCriteria", fetStatement.getLine());
		}
		if (fetStatement.getFirstChildWithType(39) != null) {
			validateSortAndRangeClause((CommonTree) fetStatement.getFirstChildWithType(39),
					fetFrmSymTable, (boolExpr != null));
		}
		addToWorkflowSymbol(fetStatement, variableName, fetFormLinkName, dataTypeStack);
		return fetFrmSymTable;
	}

	private void validateSortAndRangeClause(CommonTree sortRangeTree, NView fetFrmSymbolTable,
			boolean hasCriteria) throws Exception {
		CommonTree sortTree = (CommonTree) sortRangeTree.getFirstChildWithType(40);
		if (sortTree != null) {
			for (int i = 0; i < sortTree.getChildCount(); i++) {
				String srtFieldLinkName = sortTree.getChild(i).getText();
				// This is read again for each sort field.
				boolean isCPACriteriaEnabled = getExternal().isCPAFetchCriteriaEnabled();
				if (!(fetFrmSymbolTable.hasNViewComp(srtFieldLinkName))) {
					fileError("varNotInFrm", new String[] { srtFieldLinkName, fetFrmSymbolTable.getFormLinkName() },
							sortRangeTree.getLine());
				}
				NViewComponent nviewComp = fetFrmSymbolTable.getNViewCompDetail(srtFieldLinkName);
				ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
				if (validationRestrictionInterface != null) {
					validationRestrictionInterface.validateRestrictNviewComponent("SORTBY", nviewComp,
							false, sortRangeTree.getLine(), null);
				}
				// AR fields are always rejected in sort. Composite and multi-select fields are
				// rejected when either CPA flag is on, and subforms only when the per-app flag is.
				if (nviewComp.isARField()) {
					fileError("fieldRestrInSort", new String[] { "AR" }, sortRangeTree.getLine());
				} else if (isCPACriteriaEnabled || isCPACriteriaLimitationsEnabled) {
					if (nviewComp.isGroupField()) {
						fileError("fieldRestrInSort", new String[] { "composite" }, sortRangeTree.getLine());
					} else if (isCPACriteriaEnabled && nviewComp.isSubForm()) {
						fileError("fieldRestrInSort", new String[] { "subform" }, sortRangeTree.getLine());
					} else if (nviewComp.isMultiSelectComponent()) {
						fileError("fieldRestrInSort", new String[] { "multi-select" }, sortRangeTree.getLine());
					}
					// Old picklists are only logged, not rejected, and only under the config flag
					// with criteria present.
					if (!isCPACriteriaEnabled && hasCriteria && nviewComp.isOldPicklistComponent()) {
						LOGGER.log(Level.SEVERE,
								"Found usage for Old picklist in sort by of fetch records with criteria - save flow ::: CompID = {0} :: CompName = {1} :: AppID = {2}",
								new Object[]{nviewComp.getComponentID(), nviewComp.getLinkName(), reference.getSymbolTable().getAppID()});
					}
				}
			}
		}
		CommonTree rangeTree = (CommonTree) sortRangeTree.getFirstChildWithType(41);
		if (rangeTree != null) {
			CommonTree fromExpr = (CommonTree) rangeTree.getFirstChildWithType(42);
			// Range bounds are validated for errors only. The resulting types are discarded. A
			// second child is taken as the end bound.
			validateExpression((CommonTree) fromExpr.getChild(0)).getDataType();
			if (rangeTree.getChildCount() > 1) {
				CommonTree toExpr = (CommonTree) rangeTree.getChild(1);
				validateExpression((CommonTree) toExpr.getChild(0)).getDataType();
			}
		}
	}

	public HashMap<String, Object> validateFilterCriteria(CommonTree boolExprTree, NView frmSymTable)
			throws Exception {
		HashMap<String, Object> returnMap = new HashMap<String, Object>();
		// The function name is the first two children joined by a space. It is also stored under
		// "Function" when validation is skipped.
		String functionName = boolExprTree.getChild(0) + " " + boolExprTree.getChild(1);
		returnMap.put("Function", functionName);
		boolean oper = BuiltInFunctions.isValidCriteria(functionName);
		NViewComponent nviewComp = null;
		if (oper && (boolExprTree.getFirstChildWithType(33) != null)) {
			CommonTree args = (CommonTree) boolExprTree.getFirstChildWithType(33);
			CommonTree fieldVal = new CommonTree();
			CommonTree field = (CommonTree) args.getFirstChildWithType(17);
			CommonTree count = (CommonTree) args.getFirstChildWithType(141);
			if (field != null) {
				String foundDataType = null;
				if (field.getChild(0) != null) {
					if ((field.getChild(0).getType() == 28)
							|| (field.getChild(0).getType() == 191)) {
						CommonTree fieldTree = (CommonTree) field.getChild(0).getChild(0);
						foundDataType = getLookupFieldDataType(fieldTree, frmSymTable, getAppBean());
						nviewComp = frmSymTable.getNViewCompDetail(fieldTree.getText());
						String text = fieldTree.getChild(0).getText();
						nviewComp = (nviewComp != null ? nviewComp.getNextComponent(text): null);
					} else {
						String text = field.getChild(0).getText();
						if (frmSymTable.hasNViewComp(text)) {
							foundDataType = getNViewCompType(frmSymTable, text);
							nviewComp = frmSymTable.getNViewCompDetail(text);
						} else {
							foundDataType = getLookupFieldDataType((CommonTree) field.getChild(0), frmSymTable,
									getAppBean());
						}
					}
					fieldVal = (CommonTree) field.getChild(0);
				} else {
					// When no field is given, the criterion defaults to the form's Added_Time
					// field.
					fieldVal = new CommonTree(
							new CommonToken(810, "Added_Time"));
					nviewComp = frmSymTable.getNViewCompDetail("Added_Time");
					foundDataType = getNViewCompType(nviewComp);
				}
				// This rewrites the parse tree in place, so later stages see the resolved field
				// node, or the synthetic Added_Time node, as argument 0.
				args.setChild(0, fieldVal);
				returnMap.put("DataType", foundDataType);
			}
			ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
			if (validationRestrictionInterface != null) {
				validationRestrictionInterface.validateRestrictNviewComponent("CRITERIA", nviewComp,
						false, boolExprTree.getLine(), null);
			}
			if (count != null) {
				validateExpression((CommonTree) count.getChild(0)).getDataType();
				fieldVal = (CommonTree) count.getChild(0);
				// The count expression replaces argument 1 only after it validates.
				args.setChild(1, fieldVal);
			}
			getWFSymTable().setHasZohoVariables(Boolean.TRUE);
		}
		// Component may be null: no field given, a lookup path with no next component, or criteria
		// that are not valid.
		returnMap.put("Component", nviewComp);
		return returnMap;
	}

	public void validateLeftTraversalLimit(CommonTree boolExprTree, NView frmSymTable) throws Exception {
		CommonTree leftExprTree = (CommonTree) boolExprTree.getChild(0);
		// At most two path segments are allowed. With exactly two, the first must be a subform or
		// lookup, and the second must be a group or users field. Deeper paths always fail with the
		// limit "2".
		if (leftExprTree.getChild(0).getChildCount() > 1) {
			if (leftExprTree.getChild(0).getChildCount() == 2) {
				CommonTree field1Tree = (CommonTree) leftExprTree.getChild(0);
				NViewComponent field1Comp = frmSymTable.hasNViewComp(field1Tree.toString()) ? frmSymTable.getNViewCompDetail(field1Tree.toString()) : null;
				ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
				if(validationRestrictionInterface != null) {
					validationRestrictionInterface.validateRestrictNviewComponent("CRITERIA", field1Comp, false, boolExprTree.getLine(), null);
				}
				// A first segment missing from the form passes here unchecked, after the
				// restriction check has received null.
				if (field1Comp != null) {
					if(field1Comp.isSubForm() || field1Comp.isLookup()) {
						NView refNView = field1Comp.getRefNView();
						loadNView(refNView,boolExprTree);
						String field2Name = field1Tree.getChild(0).getText();
						String subFieldName = field1Tree.getChild(1).getText();
						NViewComponent nViewComp = refNView.getNViewCompDetail(field2Name);
						if (nViewComp.isGroupField()) {
							validateGroupComp(nViewComp, subFieldName,boolExprTree.getLine());
						} else if(nViewComp.isUsersField()) {
							ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();
							if (valRestrictIntf != null) {
								valRestrictIntf.validateCustomField(nViewComp, subFieldName,boolExprTree.getLine(), "CRITERIA");
							}
						} else {
							fileError("lookupFieldTraversalLimt", new String[] { "Criteria", "2" },
									boolExprTree.getLine());
						}
					} else {
						fileError("lookupFieldTraversalLimt", new String[] { "Criteria", "2" },
								boolExprTree.getLine());
					}
				}
			} else {
				fileError("lookupFieldTraversalLimt", new String[] { "Criteria", "2" }, boolExprTree.getLine());
			}
		}
	}

	/*
	 * This method is used to validate Function Based Criteria
	 */
	public HashMap<String, Object> validateFunctionBasedCriteria(CommonTree expr, NView frmSymTable)
			throws Exception {
		HashMap<String, Object> returnMap = new HashMap<String, Object>();
		if (expr.getType() == 29) {
			// Unwrap the outer node to reach the function node.
			expr = (CommonTree) expr.getChild(0);
		}
		String functionName = expr.getText();
		returnMap.put("Function", functionName);

		// matches is always rejected. notContains is rejected only when the app has CPA fetch
		// criteria enabled.
		if (functionName.equalsIgnoreCase("matches")) {
			throw new PopulateException("errorOnFetchCriteria", new String[] { functionName }, expr.getLine());
		} else if (getExternal().isCPAFetchCriteriaEnabled() && functionName.equalsIgnoreCase("notContains")) {
			throw new PopulateException("funcRestrOnFetchCriteria", new String[] { functionName }, expr.getLine());
		}
		CommonTree variableTree = (CommonTree) expr.getChild(0);
		String variableName = null;
		String variableDataType = null;
		String returnType = null;
		NViewComponent nviewComp = null;
		// Empty node of type 31: the field is passed as the first argument. Removing the empty
		// node leaves the argument node (33) to supply the field.
		if ((variableTree.getType() == 31) && (variableTree.getChildCount() == 0)) {
			expr.deleteChild(0);
			variableTree = (CommonTree) expr.getFirstChildWithType(33);
			if (variableTree.getChild(0).getType() == 28) {
				variableDataType = getLookupFieldDataType((CommonTree) variableTree.getChild(0).getChild(0),
						frmSymTable, getAppBean());
			} else {
				String text = variableTree.getChild(0).getText();
				if (frmSymTable.hasNViewComp(text)) {
					nviewComp = frmSymTable.getNViewCompDetail(text);
					variableDataType = getNViewCompType(nviewComp);
				} else {
					variableDataType = getLookupFieldDataType((CommonTree) variableTree.getChild(0),
							frmSymTable, getAppBean());
				}
			}
			ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
			if (validationRestrictionInterface != null) {
				validationRestrictionInterface.validateRestrictNviewComponent("CRITERIA", nviewComp, false,
						expr.getLine(), null);
			}
			// Link fields allow only certain operators. AR fields and other link fields report
			// different errors.
			if ((nviewComp != null) && (nviewComp.isLinkField())
					&& !RestrictionUtil.isOprAllowedForField(nviewComp, functionName)) {
				if (nviewComp.isARField()) {
					throw new PopulateException("oprInARFieldCritRestr", new String[] { nviewComp.getLinkName(), functionName }, expr.getLine());
				} else {
					throw new PopulateException("oprInBluePrintCritRestr", new String[] { nviewComp.getLinkName(), functionName }, expr.getLine());
				}
			}
			returnType = validateStaticFunction(expr.getText(), expr, variableDataType);
			returnMap.put("DataType", returnType);
		} else if ((((variableTree.getType() == 31)
				&& (variableTree.getChildCount() > 0)) || (variableTree.getType() != 33))) {
			variableName = variableTree.getText();
			HashMap<String, Object> resultMap = validateLeftExpression(variableTree, frmSymTable);
			CommonTree argTree = (CommonTree) expr.getFirstChildWithType(33);
			int listCount = 0;
			// listCount is the number of items in a list literal given as the first argument, for
			// example 3 for a three-item list. It stays 0 for any other argument.
			if ((argTree != null) && (argTree.getChild(0).getType() == 11)) {
				listCount = argTree.getFirstChildWithType(11).getChildCount();
			}
			nviewComp = (NViewComponent) resultMap.get("Component");
			if ((nviewComp != null) && (nviewComp.isLinkField())
					&& !RestrictionUtil.isOprAllowedForField(nviewComp, functionName)) {
				if (nviewComp.isARField()) {
					throw new PopulateException("oprInARFieldCritRestr", new String[] { nviewComp.getLinkName(), functionName }, expr.getLine());
				} else {
					throw new PopulateException("oprInBluePrintCritRestr", new String[] { nviewComp.getLinkName(), functionName }, expr.getLine());
				}
			}
			if (isCPACriteriaLimitationsEnabled && nviewComp != null) {
				// With the config flag on, a multi-select field with contains may be given only
				// one value. listCount 2 or more is rejected.
				if ((nviewComp.isMultiSelectComponent() || nviewComp.isMultiSelectUsersField())
						&& functionName.equalsIgnoreCase("contains") && listCount > 1) {
					throw new PopulateException("mswithContainsInFetchFieldCritRestr", new String[] {}, expr.getLine());
				}
			}
			returnType = validateBasicBuiltInFunctions(expr, variableName, (String) resultMap.get("DataType"),
					new Stack<VariableDataType>());
			returnMap.put("DataType", returnType);
		}
		returnMap.put("Component", nviewComp);
		return returnMap;
	}

	/*
	 * Resolves the left and right sides of criteria against NView symbol tables, returns their data
	 * types and marks the referenced components as used.
	 */
	/**
	 * The map holds "DataType" and, when a component was resolved, "Component". It is empty for
	 * tree shapes not matched below. The tree itself may be rewritten.
	 */
	public HashMap<String,Object> validateLeftExpression(CommonTree leftExprTree, NView frmSymTable) throws Exception
	{
		HashMap<String,Object> returnMap = new HashMap<String,Object>();
		ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();
		if (leftExprTree.getChildCount() <= 0 ) { // single value in LHS.
			String fieldName = leftExprTree.getText(); //fieldName
			if (frmSymTable.hasNViewComp(fieldName)) {
				if(valRestrictIntf != null) {
					valRestrictIntf.validateRestrictNviewComponent("CRITERIA",frmSymTable.getNViewCompDetail(fieldName),false, leftExprTree.getLine(),null);
				}
				frmSymTable.markNViewComponentUsed(fieldName);
				String dataType = getNViewCompType(frmSymTable, fieldName);
				returnMap.put("Component", frmSymTable.getNViewCompDetail(fieldName));
				returnMap.put("DataType", dataType);
			} else { //field Value is not a field in the nview form
				LOGGER.log(Level.SEVERE, "Found case for single field in LHS without component :::: field name - {0} tree - {1}", new Object[]{fieldName,leftExprTree});
				// This can rewrite the parent's first child into a lookup.field node when the name
				// is found in a lookup-referenced form.
				String dataType = getLookupFieldDataType(leftExprTree, frmSymTable, getAppBean());
				returnMap.put("DataType", dataType);
			}
		} else if (leftExprTree.getChildCount() == 1) { // LHS
			CommonTree expr = (CommonTree) leftExprTree.getChild(0);

			if(expr.getChildCount() <= 0){ //Single Value in LHS
				String fieldName = expr.getText();

				if (frmSymTable.hasNViewComp(fieldName)) {
					if(valRestrictIntf != null) {
						valRestrictIntf.validateRestrictNviewComponent("CRITERIA",frmSymTable.getNViewCompDetail(fieldName),false, leftExprTree.getLine(),null);
					}
					frmSymTable.markNViewComponentUsed(fieldName);
					String dataType = getNViewCompType(frmSymTable, fieldName);
					returnMap.put("Component", frmSymTable.getNViewCompDetail(fieldName));
					returnMap.put("DataType", dataType);
				} else { //field Value is not a field in the nview form
					LOGGER.log(Level.SEVERE, "Found case for single field with built in function in LHS without component :::: field name - {0} tree - {1}", new Object[]{fieldName,leftExprTree});
					String dataType = getLookupFieldDataType(leftExprTree, frmSymTable, getAppBean());
					returnMap.put("DataType", dataType);
				}
			} else if(expr.getChildCount() == 1 || leftExprTree.getType() == 191 || leftExprTree.getType() == 28){

				String fieldLinkName = expr.getText();
				String childLinkName = expr.getChild(0).getText();

				if (!frmSymTable.hasNViewComp(fieldLinkName)) {
					fileError("fieldNotExistInForm", new String[]{fieldLinkName,frmSymTable.getFormLinkName()}, expr.getLine());
				}
				NViewComponent nviewComp = frmSymTable.getNViewCompDetail(fieldLinkName);
				// Captured before nviewComp is reassigned below, so the restriction check at the
				// end still sees whether the top-level field was a subform.
				boolean isSubFormChild = nviewComp.isSubForm();

				if(nviewComp.isCustomField() && nviewComp.isSystemLookup()) {
					return validateAndReturnUserSubComp(valRestrictIntf, nviewComp, childLinkName, expr.getLine());
				}

				if(!nviewComp.isSubForm() && !nviewComp.isLookup() && (childLinkName != null && !nviewComp.isGroupField())) {
					fileError("fieldIsNotLookup", fieldLinkName,expr.getLine());
				}

				NView refFrmSymTable = nviewComp.isGroupField() ? nviewComp.getNView() : nviewComp.getRefNView();
				// Referenced form components are loaded only when none are present yet, so the
				// child lookups below can find them.
				if(refFrmSymTable.getNViewComponents().isEmpty()){
					refFrmSymTable.loadNViewCompDetails();
				}

				// For a path like field.sub.child, this steps one level down so the checks below
				// run against the middle component.
				if(expr.getChildCount() == 2){
					nviewComp = nviewComp.getNextComponent(childLinkName);
					refFrmSymTable = nviewComp.getRefNView();
					childLinkName = expr.getChild(1).getText();
				}

				// Repeated after stepping a level, so a system-lookup custom field reached through
				// the middle segment also returns via the user sub-component path.
				if(nviewComp.isCustomField() && nviewComp.isSystemLookup()) {
					return validateAndReturnUserSubComp(valRestrictIntf, nviewComp, childLinkName, expr.getLine());
				}

				if(!nviewComp.hasNextComponent(childLinkName)){
					if (nviewComp.isGroupField()){
						fileError("childFieldDoesntExistInParentField", new String[]{childLinkName, fieldLinkName}, expr.getLine());
					}else{
						fileError("childFieldDoesntExistInPare", new String[]{childLinkName, fieldLinkName, refFrmSymTable.getFormLinkName()}, expr.getLine(),
								new String[]{childLinkName, refFrmSymTable.getFormLinkName()}, null);
					}
				}

				// The multi-select restriction applies when either the configuration flag or the
				// external setting is on. It never applies in the admin console.
				if((isCPACriteriaLimitationsEnabled || getExternal().isCPAFetchCriteriaEnabled()) && nviewComp.isMultiSelectComponent() && (refFrmSymTable.getNViewCompDetail(childLinkName).isMultiSelectComponent() || refFrmSymTable.getNViewCompDetail(childLinkName).isMultiFileComponent()) && !getAppBean().isAdminConsole()) {
					fileError("criMultiSelectREstrict", new String[]{}, expr.getLine());
				}

				nviewComp = nviewComp.getNextComponent(childLinkName);

				if(valRestrictIntf != null) {
					valRestrictIntf.validateRestrictNviewComponent("CRITERIA",nviewComp, isSubFormChild, expr.getLine(),null);
				}

				returnMap.put("Component", nviewComp);
				returnMap.put("DataType", getNViewCompType(nviewComp));

			} else {
				validateCrDataObjectCrit(expr,frmSymTable);
			}
		} else if(leftExprTree.getChildCount() == 2 && leftExprTree.getType() == 31 ) {
			// Type 28 matches the parent-type check in the single-child branch, which the
			// recursive call relies on.
			CommonTree fetFieldTree = new CommonTree(new CommonToken(28, "FETCHFIELD"));
			CommonTree refFieldTree = new CommonTree(new CommonToken(810, leftExprTree.getChild(0).getText()));
			
			CommonTree nameSpaceTree = (CommonTree) leftExprTree.getChild(1);
			
			// If the namespace node has no children, refFieldTree stays a leaf and the recursion
			// treats "a" as a single field.
			if(nameSpaceTree.getChildCount() > 0) {
				
				if(nameSpaceTree.getChild(0).getText().contains(".")) {
					// Splits on a literal dot, so each segment becomes its own child. For example,
					// "b.c" gives the two children b and c, in that order.
					String childs[] = (nameSpaceTree.getChild(0).getText().split("\\."));
					for(String child : childs) {
						refFieldTree.addChild(new CommonTree(new CommonToken(810, child)));
					}
				} else {
					refFieldTree.addChild(new CommonTree(new CommonToken(810, nameSpaceTree.getChild(0).getText())));
				}
			}
			
			fetFieldTree.addChild(refFieldTree);
			
			// replace the original node in its parent with the rebuilt fetch field tree
			CommonTree parentTree = (CommonTree)leftExprTree.getParent();
			// leftExprTree must have a parent here, or getParent() returns null and this throws.
			// Swapping the node in place means the caller's tree keeps the rebuilt fetch field
			// shape after this call returns.
			parentTree.setChild(leftExprTree.getChildIndex(), fetFieldTree);
			
			// The rebuilt node has type 28 and one child, so the recursion always takes the
			// single-child branch. For example, "a" with namespace "b.c" becomes FETCHFIELD(a(b,
			// c)) and resolves through the two-level path below.
			return validateLeftExpression(fetFieldTree, frmSymTable);
		}
		return returnMap;
	}

	/**
	 * Returns the data type as a string, or null when the reference cannot be resolved.
	 */
	public String validateRightExpression(CommonTree boolExprTree, NView frmSymTable) throws Exception
	{
		if(boolExprTree.getChildCount() <= 0) {
			String fieldName = boolExprTree.getText();
			if (frmSymTable.hasNViewComp(fieldName)) {
				frmSymTable.markNViewComponentUsed(fieldName);
				this.getWFSymTable().setHasCurrentNViewVariables(Boolean.TRUE);
				String datatype = getNViewCompType(frmSymTable, fieldName);
				return datatype;
			} else if(fieldName.toUpperCase().contains("THISAPP.VARIABLES")){
				// Quotes are removed before splitting, so quoted segments are looked up without
				// them.
				fieldName = fieldName.replaceAll("\"", "");
				String groupName = "$default";
				int variableIndex = 2;
				String[] data = fieldName.split("\\.");
				// "thisapp.variables.g.v" has 4 segments, so the group is g and the variable is
				// data[3]. "thisapp.variables.v" has 3 segments, so the group stays $default and
				// the variable is data[2]. Fewer than 3 segments makes the index below fail.
				if(data.length == 4){
					groupName = data[variableIndex];
					variableIndex++;
				}
				String variableName = data[variableIndex];
				if(reference.getSpecialVariableFactory()!= null && reference.getSpecialVariableFactory().hasSpecialVariable("THISAPP.VARIABLES", groupName, variableName)){
					SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable("THISAPP.VARIABLES",groupName, variableName);
					if(variable.getSpecialDatatType().equals(DataTypes.DelugeType.COLLECTION)) {
						fileError("specialVariableTypeCollectionNotAllowedInCriteriaError",new String[] {"Application Variable"},boolExprTree.getLine());
					}
					return variable.getSpecialDatatType().getDisplayType();
				} else {
					boolean isDefaultGroup = "$default".equals(groupName);
					boolean isGroupExists = reference.getSpecialVariableFactory()!= null && reference.getSpecialVariableFactory().hasGroup(groupName);
					// The error depends on the group: the default group reports a missing
					// variable, and a named group reports either a missing group or a missing
					// variable within an existing group.
					String messageKey = isDefaultGroup ? "specialVariableNotExistsError" : (!isGroupExists ? "specialVariableGroupNotExistsError" : "specialVariableGroupExistsAndVariableNotExistsError") ;
					fileError(messageKey,new String[] {"Application Variable",variableName,groupName},boolExprTree.getLine());
				}
			}
		} else if(boolExprTree.getChildCount() == 1){
			CommonTree expr = (CommonTree) boolExprTree.getChild(0);
			if(expr.getChildCount() <= 0){
				String fieldName = expr.getText();
				if (frmSymTable.hasNViewComp(fieldName)) {
					this.getWFSymTable().setHasCurrentNViewVariables(Boolean.TRUE);
					frmSymTable.markNViewComponentUsed(fieldName);
					return getNViewCompType(frmSymTable, fieldName);
				} else { //field Value is not a field in the nview form
					return getLookupFieldDataType(boolExprTree, frmSymTable, getAppBean());
				}
			} else if(boolExprTree.getType() == 29){
				Stack<VariableDataType> dType = new Stack<VariableDataType>();
				validateFunction(expr, false, null, dType);
				// After validateFunction, the top of the stack is taken as the function's result
				// type.
				return dType.pop().getDataType();
			} else if((expr.getChildCount() == 1 || expr.getType() == 424) && ((reference.getSpecialVariableFactory()!=null) && (reference.getSpecialVariableFactory().hasSpecialVariable(expr.getText(), null, expr.getChild(0).getText())))){
				SpecialVariable var = reference.getSpecialVariableFactory().getSpecialVariable(expr.getText(), null, expr.getChild(0).getText());
				return var.getSpecialDatatType().getTypeAsString();
			} else if (expr.getType() != 424 || getFormBean() == null || getFormBean().hasNViewComp(expr.getChild(0).getText())){
				if (expr.getChildCount() != 1 && expr.getType() != 424 && boolExprTree.getType() != 191 && boolExprTree.getType() != 28) {
					return validateCrDataObjectCrit(expr, frmSymTable);
				}
				String fieldLinkName = expr.getText();
				String childLinkName = expr.getChild(0).getText();

				if(expr.getType() == 424) {
					ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();
					// In a custom workflow, the child must be a declared workflow variable.
					if (RestrictionUtil.isCustomWorkflow(getWorkFlowAction()) && !this.getWFSymTable().hasVariable(childLinkName)){
						fileError("undefinedVariable", childLinkName, boolExprTree.getLine());
					} else if(expr.getChildCount() == 1) {
						this.getWFSymTable().setHasCurrentNViewVariables(Boolean.TRUE);
						if(getFormBean() != null) {
							if(valRestrictIntf != null) {
								valRestrictIntf.validateRestrictNviewComponent("CRITERIA",getFormBean().getNViewCompDetail(childLinkName),false, expr.getLine(),null);
							}
							return getNViewCompType(getFormBean(), childLinkName);
						} else {
							return this.getWFSymTable().getVariableDataType(childLinkName);
						}
					} else if(expr.getChildCount() == 2) {
						this.getWFSymTable().setHasCurrentNViewVariables(Boolean.TRUE);
						fieldLinkName = childLinkName;
						childLinkName = expr.getChild(1).getText();
						if(valRestrictIntf != null) {
							valRestrictIntf.validateSubFieldRestriction(getFormBean().getNViewCompDetail(fieldLinkName),getFormBean().getNViewCompDetail(childLinkName),expr.getLine());
						}
						// With two children, the lookup below runs against the form bean instead
						// of the table passed in.
						frmSymTable = getFormBean();
					} else {
						return validateCriteria(expr.parent);
					}
				}

				if(frmSymTable.hasNViewComp(fieldLinkName)) {
					NViewComponent nviewComp = frmSymTable.getNViewCompDetail(fieldLinkName);
					if (!nviewComp.isSubForm() && !nviewComp.isLookup() && !nviewComp.isGroupField() && childLinkName != null){
						// On the right side, unresolvable references return null instead of filing
						// an error.
						return null;
					}

					NView refFrmSymTable = nviewComp.isGroupField() ? nviewComp.getNView() : nviewComp.getRefNView();

					if(refFrmSymTable.getNViewComponents().isEmpty()){
						refFrmSymTable.loadNViewCompDetails();
					}

					if (!nviewComp.hasNextComponent(childLinkName)){
						return null;
					}
					return getNViewCompType(nviewComp.getNextComponent(childLinkName));
				} else {
					return null;
				}
			} else {
				fileError("fieldNotExistInForm", new String[] {expr.getChild(0).getText()},expr.getLine());
			}
		} else {
			String rExprDataType = validateExpression(boolExprTree).getDataType();
			return rExprDataType;
		}
		return null;
	}

	private String validateExprOperator(NViewComponent nviewComp, String oprName, String lExprDataType, String rExprDataType, int lineNumber, CommonTree boolExprTree,boolean isTypeValidationNeeded) {
		if(oprName!=null && nviewComp!=null){
			ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
			if(validationRestrictionInterface != null) {
				validationRestrictionInterface.validateCriteriaOperator(nviewComp,oprName,lineNumber);
			}
		}
		// Encrypted fields allow only =, ==, != and isEmpty. isEmpty is matched case-insensitively
		// and the others exactly.
		if(oprName!=null && nviewComp!=null && nviewComp.getIsEncrypted() && !oprName.equals("=") && !oprName.equals("==") && !oprName.equals("!=") && !oprName.equalsIgnoreCase("isEmpty")){
			throw new PopulateException("oprInCritRestr" , new String[] {oprName,nviewComp.getLinkName()},lineNumber);
		}
		
		// Link fields that reject the operator get a separate message key when they are AR fields.
		if (oprName!=null && nviewComp!=null && nviewComp.isLinkField() && !RestrictionUtil.isOprAllowedForField(nviewComp, oprName)) {
			if(nviewComp.isARField()) {
				throw new PopulateException("oprInARFieldCritRestr" , new String[] {nviewComp.getLinkName() ,oprName}, lineNumber);
			}
			throw new PopulateException("oprInBluePrintCritRestr" , new String[] {nviewComp.getLinkName() ,oprName}, lineNumber);
		}
		
		if(isTypeValidationNeeded)
		{
			int operator = boolExprTree.getType();
			// Tokens 752 and 753 give BOOLEAN without comparing operand types. validateCriteria
			// treats these same tokens as joining two criteria.
			if (operator == 752 
					|| operator == 753){
				return "BOOLEAN";
			}
			
			if (!isGroupFieldType(lExprDataType) && !isGroupFieldType(rExprDataType)) {
				return isValidCriteriaExpression(boolExprTree, lExprDataType, rExprDataType, operator);
			} else {
				return checkForGroupFieldType(boolExprTree, lExprDataType, rExprDataType, true);
			}
		}
		else {
			return "BOOLEAN";
		}
	}
	
	private String checkForGroupFieldType(CommonTree expressionTree, String lExprDataType, String rExprDataType, boolean isFetchTask) {
		expressionTree.getText();
		String taskName = isFetchTask ? "FETCH" : "IF";
		String criteriaOrCondition = isFetchTask ? "Criteria" : "Condition";
		// Equal types, or NULLTYPE on either side, pass without error.
		if ((isGroupFieldType(lExprDataType) || isGroupFieldType(rExprDataType)) && !rExprDataType.equals(lExprDataType) && !rExprDataType.equals("NULLTYPE") && !lExprDataType.equals("NULLTYPE")  ) {
			if (isGroupFieldType(lExprDataType)) {
				// The suggested subfield is first_name for Name Field and address_line_1 for any
				// other group type.
				fileError("groupFieldStringError", new String[] { criteriaOrCondition, taskName, lExprDataType, rExprDataType, lExprDataType.equals("Name Field") ? "NameField.first_name" : "AddressField.address_line_1" }, expressionTree.getLine());
			}
			fileError("groupFieldStringError", new String[] { criteriaOrCondition, taskName, rExprDataType, lExprDataType, rExprDataType.equals("Name Field") ? "NameField.first_name" : "AddressField.address_line_1" }, expressionTree.getLine());
		}
		return "BOOLEAN";
	}

	private String getLookupFieldDataType(CommonTree fieldTree, NView frmSymTable, SymbolTable symTable) throws Exception {
		String fieldLinkName = fieldTree.getText();
		String childLinkName = null;
		if(fieldTree.getChildCount() > 0) {
			childLinkName = fieldTree.getChild(0).getText();
		}
		if (frmSymTable.hasNViewComp(fieldLinkName)) {
			NViewComponent fieldDetail = frmSymTable.getNViewCompDetail(fieldLinkName);
			if(childLinkName != null){
				if(!fieldDetail.isLookup() && !fieldDetail.isSubForm()){
					fileError("fieldIsNotLookup",fieldLinkName,fieldTree.getLine());
				}

				String lkpRefNView = fieldDetail.getRefNViewName();
				NView lkpFrmSymTable = fieldDetail.getRefNView();
				loadNView(lkpFrmSymTable, fieldTree);

				if (lkpFrmSymTable.hasNViewComp(childLinkName)) {
					NViewComponent lkpFieldDetail = lkpFrmSymTable.getNViewCompDetail(childLinkName);
					frmSymTable.markNViewComponentUsed(fieldLinkName);
					String dataType = lkpFieldDetail.getDataType();
					if(!(OperatorConstants.isDelugeType(dataType))){
						dataType = lkpFieldDetail.getRefNViewCompDataType();
					}
					return dataType;
				}
				fileError("fieldNotExistInParentForm", new String[]{childLinkName, fieldLinkName, lkpRefNView}, fieldTree.getLine());
			}
			frmSymTable.markNViewComponentUsed(fieldLinkName);
			String dataType = fieldDetail.getDataType();
			if(!(OperatorConstants.isDelugeType(dataType))){
				return fieldDetail.getRefNViewCompDataType();
			}
			return dataType;
		} else {
			if(childLinkName == null) {
				// look for the field in the forms referred by the lookup fields
				List<String> lookupFields = frmSymTable.getLookupFieldDetails();
				// The first lookup field whose referenced form has the name wins, so the order of
				// getLookupFieldDetails decides ambiguous names.
				for (int lookupCnt=0; lookupCnt< lookupFields.size(); lookupCnt++){

					String fieldName = lookupFields.get(lookupCnt);
					NViewComponent nviewComp = frmSymTable.getNViewCompDetail(fieldName);
					if(nviewComp.isSelectComponent() && nviewComp.isLookup()){
						NView fetSym = symTable.getNView(nviewComp.getRefNViewName());
						if (fetSym.hasNViewComp(fieldLinkName)) {
							CommonTree lkp = new CommonTree(new CommonToken(810, nviewComp.getLinkName()));
							lkp.addChild(new CommonTree(new CommonToken(810, fieldLinkName)));
							// Child 0 of the parent is replaced with a lookup.field node, whatever
							// index fieldTree itself holds. Later stages then see the qualified
							// path instead of the bare name.
							fieldTree.parent.setChild(0, lkp);
							frmSymTable.markNViewComponentUsed(nviewComp.getLinkName());
							frmSymTable.markNViewComponentUsed(fieldLinkName);
							String dataType = fetSym.getNViewCompDataType(fieldLinkName);
							if(!(OperatorConstants.isDelugeType(dataType))){
								dataType = fetSym.getNViewCompDetail(fieldLinkName).getRefNViewCompDataType();
							}
							return dataType;
						}
					}
				}
				fileError("varNotInFrm", new String[]{fieldLinkName, frmSymTable.getFormLinkName()}, fieldTree.getLine());
			}

		}
		// A dotted name whose parent field is not in the form returns null here without filing an
		// error.
		return null;
	}

	public String validateCriteria(CommonTree childTree) throws Exception
	{
		if ( childTree.getChildCount() <= 0) {
			return validateExpression(childTree).getDataType();
		}else if (childTree.getChildCount() == 1){
			int operator = childTree.getType();
			// These single-child token types are unwrapped, and only their child is validated. Any
			// other single-child node is validated as an expression.
			if(operator == 807 
					|| operator == 766
					|| operator == 354
					|| operator == 749
					|| operator == 85 
					|| operator == 86  
					|| operator == 754 ) {
				return validateCriteria((CommonTree) childTree.getChild(0));
			} else {
				return validateExpression(childTree).getDataType();
			}
		} else if(childTree.getChildCount() == 2 && (childTree.getType() == 753 || childTree.getType() == 752)){
			validateCriteria((CommonTree) childTree.getChild(0));
			validateCriteria((CommonTree) childTree.getChild(1));
			return "BOOLEAN";
		} else if(childTree.getType() == 48 || childTree.getType() == 191){
			return validateExpression(childTree).getDataType();
		} else if(childTree.getChildCount() > 1) {
			String lExprDataType =validateExpression((CommonTree) childTree.getChild(0)).getDataType();
			String rExprDataType =validateExpression((CommonTree) childTree.getChild(1)).getDataType();
			int operator = childTree.getType();
			return isValidCriteriaExpression(childTree, lExprDataType, rExprDataType, operator);
		} 
		return null;
	}

	
	/**
	 * The match is exact and case-sensitive, and null gives false.
	 */
	private boolean isGroupFieldType(String dataType) {
		return "Name Field".equals(dataType) || "Address Field".equals(dataType);
	}

    private String isValidCriteriaExpression(CommonTree expressionTree, String lExprDataType, String rExprDataType,
            int operator) throws PopulateException {

        String operatorStr = expressionTree.getText();
        // BIGINT and DECIMAL are comparable in either order, although their type names differ.
        boolean isNumericExpr = (lExprDataType.equals("BIGINT") && rExprDataType.equals("DECIMAL"))
                || (lExprDataType.equals("DECIMAL") && rExprDataType.equals("BIGINT"));
        // Group field types are settled entirely by checkForGroupFieldType, and none of the rules
        // below apply to them.
        if (isGroupFieldType(lExprDataType) || isGroupFieldType(rExprDataType)) {
            return checkForGroupFieldType(expressionTree, lExprDataType, rExprDataType, false);
        }

        if (lExprDataType.equals("TIMESTAMP") && (rExprDataType.equals("STRING") || rExprDataType.equals("OBJECT"))) {
            String dateExpr = expressionTree.getChild(1).getText();
            int exprType = expressionTree.getChild(1).getType();
            // token types 809 and 808 are date constants
            if (exprType == 809 || exprType == 808) {
                validateDateConstant(dateExpr, expressionTree);
            } else if (rExprDataType.equals("STRING") || rExprDataType.equals("OBJECT")) {
                // String or object value: nothing to check
            } else {
                fileError("criteriaExprMisMatch", new String[] { FunctionsUtil.getDataTypeText(lExprDataType),
                        FunctionsUtil.getDataTypeText(rExprDataType), operatorStr }, expressionTree.getLine(),
                        new String[] { FunctionsUtil.getDataTypeText(lExprDataType),
                                FunctionsUtil.getDataTypeText(rExprDataType), operatorStr }, null);
            }
        }

        else if (lExprDataType.equals("TIME")
                && (rExprDataType.equals("STRING") || rExprDataType.equals("OBJECT") || rExprDataType.equals("TIMESTAMP"))) {
            String timeExpr = expressionTree.getChild(1).getText();
            timeExpr = ConstantsUtil.removeQuotes(timeExpr);
            int exprType = expressionTree.getChild(1).getType();
            // A TIME left side accepts a constant that is either a valid time or a date string.
            // Non-constant right operands are not checked.
            if ((exprType == 809 || exprType == 808)
                    && !(Time.isValidTime(timeExpr) || FunctionsUtil.isDateString(timeExpr))) {
                fileError("criteriaExprMisMatch", new String[] { lExprDataType, rExprDataType, operatorStr },
                        expressionTree.getLine(), new String[] { lExprDataType, rExprDataType, operatorStr }, null);
            }
        }

        else if (lExprDataType.equals("NULLTYPE") || rExprDataType.equals("NULLTYPE")
                || // Any type and NullType value
                ((isNumericExpr || lExprDataType.equals(rExprDataType)) || lExprDataType.equals("OBJECT")
                        || rExprDataType.equals("OBJECT")) // Any object expression with any one of the datatype
                || isValidListCritera(lExprDataType, rExprDataType) // checking for any type that is a
                                                                    // list of another type or vice versa
                || isValidCollectionCriteria(lExprDataType, rExprDataType)) // Map or List with Collection
        {
            // For STRING or BOOLEAN left operands, operators 749 and 334 always pass. Operator 807
            // passes only with "==" or "!=" text, and ">" text is rejected.
            if ((lExprDataType.equals("STRING") || lExprDataType.equals("BOOLEAN"))
                    && operator != 749 && operator != 334
                    && ((operator == 807 && !operatorStr.equals("==") && !operatorStr.equals("!="))
                            || operatorStr.equals(">"))) {
                fileError("invalidOperator",
                        new String[] { operatorStr, FunctionsUtil.getDataTypeText(lExprDataType) },
                        expressionTree.getLine(),
                        new String[] { operatorStr, FunctionsUtil.getDataTypeText(lExprDataType) }, null);
            } else if (FunctionsUtil.isList(rExprDataType) && ((operator == 354)
                    || (operator == 86))) {
                if(!rExprDataType.equals("LIST")
                        && !lExprDataType.equals(DelugeFunctionUtil.getListElementType(rExprDataType))) {
                    fileError("listMustBeSame", expressionTree.getLine());
                }
            }
        } else if ((lExprDataType.equals("BIGINT") || lExprDataType.equals("LIST"))
                && !OperatorConstants.isDelugeType(rExprDataType)
                || (rExprDataType.equals("BIGINT") || rExprDataType.equals("LIST"))
                        && !OperatorConstants.isDelugeType(lExprDataType)) {
            // BIGINT or LIST compared with a non-Deluge type is accepted
        } else // Mismatch occurred
        {
            fileError("criteriaExprMisMatch", new String[] { FunctionsUtil.getDataTypeText(lExprDataType),
                    FunctionsUtil.getDataTypeText(rExprDataType), operatorStr }, expressionTree.getLine(),
                    new String[] { FunctionsUtil.getDataTypeText(lExprDataType),
                            FunctionsUtil.getDataTypeText(rExprDataType), operatorStr },
                    null);
        }

        // A criteria comparison is typed BOOLEAN whichever branch above ran.
        return "BOOLEAN";
    }

    private void validateDateConstant(String expressionText, CommonTree expressionTree) {
        try {
            expressionText = ConstantsUtil.removeQuotes(expressionText); // Removal of quotes

            // Week built-in formats are not parsed as dates.
            if (!OperatorConstants.isWeekBuiltInDateFmt(expressionText)) {
                // The time flag is taken from the text of the tree node passed in, not from the
                // constant's text.
                boolean isTime = OperatorConstants.isTimeConstant(expressionTree.getText());
                OperatorConstants.getDateFromConstant(expressionText, getAppBean().getDateFormat(),
                        getAppBean().getTimeZone(), getExternal().getDefaultTimeZone(), isTime);
            }
        } catch (Exception ex) {
            fileError("invalidDate", expressionTree.getLine());
        }
    }

    /**
     * Validates If a list along with another type is used for comparsion
     * 
     * @param lExprDataType left expression datatype
     * @param rExprDataType right expression datatype
     * @return True if either one of the datatypes list and the other one is the
     *         elemtent type
     */
    private boolean isValidListCritera(String lExprDataType, String rExprDataType) {
        // An untyped LIST matches any type on the other side. A typed list matches only its own
        // element type.
        return (FunctionsUtil.isList(lExprDataType) && (lExprDataType.equals("LIST") || DelugeFunctionUtil.getListElementType(lExprDataType)
                .equals(rExprDataType)))
                || (FunctionsUtil.isList(rExprDataType) && (rExprDataType.equals("LIST")
                        || DelugeFunctionUtil.getListElementType(rExprDataType)
                                .equals(lExprDataType)));
    }

    /**
     * Validates If a List or Map with Collection
     * 
     * @param lExprDataType left expression datatype
     * @param rExprDataType right expression datatype
     * @return True if either one of the datatypes is a List or Map and the other
     *         one is a Collection
     */
    private boolean isValidCollectionCriteria(String lExprDataType, String rExprDataType) {
        // COLLECTION on either side matches a MAP or any list type on the other side.
        return (lExprDataType.equals("COLLECTION") && (rExprDataType.equals("MAP") || FunctionsUtil.isList(rExprDataType)))
                || (rExprDataType.equals("COLLECTION") && (lExprDataType.equals("MAP") || FunctionsUtil.isList(lExprDataType)));
    }

    /**
     * Validates a static function call.
     * 
     * @param functionName name of the function
     * @param functionTree function tree node
     * @param moduleName   data type the function applies to, or null to take it from the first argument
     * @return the return type of the function
     * @throws Exception if not able to find the function or arguments mismatched
     */
    private String validateStaticFunction(String functionName, CommonTree functionTree, String moduleName)
            throws Exception {
        if (!DelugeFunctionUtil.isValidFunction(functionName, moduleName, functionTree,
                Boolean.TRUE)) {
            fileError("notAbleToFindFunc", functionName, functionTree.getLine());
        }

        // token type 33 is the argument list
        CommonTree argumentsTree = (CommonTree) functionTree
                .getFirstChildWithType(33);
        // No argument-list node means zero arguments.
        int argCnt = argumentsTree != null ? argumentsTree.getChildCount() : 0;

        // The count must lie within [compulsory, total]. For example, with compulsory 1 and total
        // 3, calls with 1 to 3 arguments are accepted.
        if ((argCnt >= DelugeFunctionUtil.getCompulsoryArguments(functionName,
                moduleName, functionTree, Boolean.TRUE))
                && (argCnt <= DelugeFunctionUtil.getTotalArguments(functionName,
                        moduleName, functionTree, Boolean.TRUE))) {
            CommonTree argName = null;
            String exprDataType = null;
            // When moduleName is given, argument 0 is not validated here. When it is null,
            // argument 0's type becomes moduleName and is used to check every later argument.
            int argInd = (moduleName != null) ? 1 : 0;
            for (; argInd < argCnt; ++argInd) {
                argName = (CommonTree) argumentsTree.getChild(argInd);
                exprDataType = validateExpression(argName).getDataType();
                if (argInd == 0 && moduleName == null) {
                    moduleName = exprDataType;
                }
                DelugeFunctionUtil.validateArgType(functionName, moduleName, exprDataType,
                        argInd, functionTree, Boolean.TRUE);
            }
        } else {
            // The message reports the compulsory count even when too many arguments were given.
            int compArg = DelugeFunctionUtil.getCompulsoryArguments(functionName,
                    moduleName, functionTree, Boolean.TRUE);
            fileError("numArgMismatch",
                    new String[] { functionName, String.valueOf(compArg) },
                    functionTree.getLine(),
                    new String[] { functionName, String.valueOf(compArg) },
                    new String[] { functionName, String.valueOf(compArg) });
        }
        return DelugeFunctionUtil.getReturnType(functionName, moduleName, functionTree,
                Boolean.TRUE);
    }

    /**
     * Returns return type of function represented by functionTree.
     * 
     * @param functionTree node representing function
     * @return return type of function
     * @throws Exception in case the function is NOK
     */
    public String validateBasicBuiltInFunctions(CommonTree functionTree,
            String variableName, String variableDataType, Stack<VariableDataType> dataTypeStack) throws Exception {
        String functionName = functionTree.getText();
        String returnType = null;
        VariableDataType varDataType = variableDataType != null ? VariableDataType.getInstance(variableDataType) : null;

        if (functionTree.getChildCount() > 0) {
            // This runs before the applied expression (child 0) is read below.
            CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31);
            if (appNameVar != null && appNameVar.getChildCount() > 0) {
            	this.correctFunctionSign(functionTree);
            }
            if (variableDataType == null) {
                CommonTree appliedTree = (CommonTree) functionTree.getChild(0);
                // For THISAPP.VARIABLES references, the type comes from the special variable
                // factory instead of from expression validation.
                if (appliedTree.getChildCount() > 0 && appliedTree.getChild(0)
                        .getText().equalsIgnoreCase("THISAPP") && appliedTree.getChild(1)
                                                              .getChild(0).getText().toUpperCase().startsWith("VARIABLES")) {
                    	// The text is split on a literal dot. For example, "variables.g1.x" gives
                    	// 3 parts, so the group is "g1" and the name is "x", while "variables.x"
                    	// keeps the "$default" group and the name "x".
                    	String groupName = "$default";
                        int variableIndex = 1;
                        String[] data = appliedTree.getChild(1).getChild(0).getText().split("\\.");
                        if (data.length == 3) {
                            groupName = data[variableIndex];
                            variableIndex += 1;
                        }
                        String specialVariableName = data[variableIndex];
                    if (reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory()
                            .hasSpecialVariable("THISAPP.VARIABLES", groupName, specialVariableName)) {
                        SpecialVariable variable = reference.getSpecialVariableFactory()
                                .getSpecialVariable("THISAPP.VARIABLES", groupName,
                                        specialVariableName);
                        varDataType = VariableDataType
                                .getInstance(variable.getSpecialDatatType().getTypeAsString());
                    }
                } else {
                    // An applied expression containing a token of type 37 is reported, but it is
                    // still validated to obtain its type.
                    if (appliedTree.getFirstChildWithType(37) != null) {
                        fileError("invExprAppFunc", appliedTree.getLine());
                    }
                    varDataType = validateExpression(appliedTree);
                }
                // From here on variableDataType holds the resolved type rather than the caller's
                // null.
                variableDataType = varDataType.getDataType();
            }
        }

        String argDataType = null;
        boolean funcIsPresent = false;
        List listDataType = varDataType.getDataTypeList();
        List possibleListDataType = new ArrayList();
        // Only the types the expression may hold that actually define this function are kept as
        // candidates.
        for(int i=0; i<listDataType.size(); i++) {
            if (DelugeFunctionUtil.isValidFunction(functionName,
                    listDataType.get(i).toString(), functionTree, Boolean.FALSE)) {
                funcIsPresent = true;
                possibleListDataType.add(listDataType.get(i));
            }
        }

        // If none of the expression's types defines the function, STRING is tried as a fallback
        // candidate.
        if(possibleListDataType.size() == 0 && DelugeFunctionUtil.isValidFunction(functionName, DataTypes.DelugeType.STRING.toString(), functionTree, Boolean.FALSE)) {
            funcIsPresent = true;
            possibleListDataType.add(DataTypes.DelugeType.STRING.toString());
        }

        // Reported by throwing rather than filing, so the method stops before any candidate is
        // validated.
        if (!funcIsPresent) {
            throw new PopulateException("notAbleToFindFunc", new String[] { functionName },
                    functionTree.getLine());
        }
        // From here on the flag tracks whether some candidate validated successfully, not merely
        // whether the function exists for it.
        funcIsPresent = false;

        // Each candidate type is validated in turn. The first success sets the return type, and
        // any later success turns it into OBJECT, because the receiver type is not known exactly.
        for(int i=0; i<possibleListDataType.size(); i++) {
            try {
                variableDataType = possibleListDataType.get(i).toString();
                if (FunctionsUtil.isList(variableDataType)) {
                    if(returnType == null) {
                        returnType = validateListFunction(functionTree, functionName, variableName,
                                variableDataType, dataTypeStack);
                        funcIsPresent = true;
                    }
                    else {
                        // More than one candidate type matches, so the return type is OBJECT.
                        returnType = "OBJECT";
                        funcIsPresent = true;
                    }
                }

                else {
                    CommonTree argumentsTree = (CommonTree) functionTree
                            .getFirstChildWithType(33);
                    int totalParams = DelugeFunctionUtil.getTotalArguments(functionName,
                            variableDataType, functionTree, Boolean.FALSE);
                    if (totalParams > 0) {
                        int argCnt = argumentsTree != null ? argumentsTree.getChildCount() : 0;
                        // Only in migration mode is toTime with more than two arguments reported.
                        // The message text itself is used as the key.
                        if ((getAppBean() != null) && getAppBean().isMigration() && (argCnt > 2)
                                && (functionName.toLowerCase().equals("totime"))) {
                            fileError("toTime FUNCTION WITH MORE THAN TWO ARGUMENTS : LINE NO : "
                                    + functionTree.getLine(), functionTree.getLine());
                        }

                        int reqParams = DelugeFunctionUtil.getCompulsoryArguments(functionName,
                                variableDataType, functionTree, Boolean.FALSE);
                        // At least one argument is required to enter this branch, so a call with
                        // zero arguments skips per-argument checks. It is reported only when
                        // compulsory arguments exist.
                        if ((argCnt > 0) && (argCnt >= reqParams) && (argCnt <= totalParams)) {
                            CommonTree argName = null;
                            // argInd is advanced only inside the validateArgType call below
                            // (argInd++), so that call must stay exactly once per pass or the loop
                            // never ends.
                            for (int argInd = 0; argInd < argumentsTree.getChildCount();) {
                                argName = (CommonTree) argumentsTree.getChild(argInd);
                                if (argName.getText().toUpperCase().contains("THISAPP.VARIABLES")) {
                                    // Quotes are stripped before splitting. For example,
                                    // "thisapp.variables.g1.x" splits into 4 parts, giving group
                                    // "g1" and name "x", while "thisapp.variables.x" gives the
                                    // default group and name "x".
                                    String variableData = argName.getText().replaceAll("\"", "");
                                    String groupName = "$default";
                                    int variableIndex = 2;
                                    String[] data = variableData.split("\\.");
                                    if (data.length == 4) {
                                        groupName = data[variableIndex];
                                        variableIndex += 1;
                                    }
                                    String specialVariableName = data[variableIndex];
                                    if (reference.getSpecialVariableFactory() != null && reference
                                            .getSpecialVariableFactory()
                                            .hasSpecialVariable("THISAPP.VARIABLES", groupName, specialVariableName)) {
                                        SpecialVariable variable = reference
                                                .getSpecialVariableFactory()
                                                .getSpecialVariable("THISAPP.VARIABLES", groupName,
                                                        specialVariableName);
                                        // COLLECTION application variables are reported, but
                                        // argDataType is still set so the argument's type check
                                        // below still runs.
                                        if (variable.getSpecialDatatType()
                                                .equals(DataTypes.DelugeType.COLLECTION)) {
                                            fileError("specialVariableTypeCollectionNotAllowedInCriteriaError",
                                                    new String[] { "Application Variable" },
                                                    argumentsTree.getLine());
                                        }
                                        argDataType = variable.getSpecialDatatType()
                                                .getDisplayType();
                                    } else {
                                        boolean isDefaultGroup = "$default".equals(groupName);
                                        boolean isGroupExists = reference
                                                .getSpecialVariableFactory() != null
                                                && reference.getSpecialVariableFactory()
                                                        .hasGroup(groupName);
                                        String messageKey = (isDefaultGroup)
                                                ? "specialVariableNotExistsError"
                                                : (!isGroupExists)
                                                        ? "specialVariableGroupNotExistsError"
                                                        : "specialVariableGroupExistsAndVariableNotExistsError";
                                        fileError(messageKey,
                                                new String[] { "Application Variable", specialVariableName,
                                                        groupName },
                                                argumentsTree.getLine());
                                    }
                                } else {
                                    argDataType = validateExpression(argName).getDataType();
                                }
                                DelugeFunctionUtil.validateArgType(functionName, variableDataType,
                                        argDataType, argInd++, functionTree, Boolean.FALSE);
                            }
                        } else if ((reqParams > 0) && (reqParams != argCnt)) {
                            fileError("numArgMismatch",
                                    new String[] { functionName, String.valueOf(reqParams) },
                                    functionTree.getLine(),
                                    new String[] { functionName, String.valueOf(reqParams) },
                                    new String[] { functionName, String.valueOf(reqParams) });
                        }
                    } else if (argumentsTree != null && argumentsTree.getChildCount() > 0) // no arguments expected but some were given
                    {
                        // Reached when the function takes no parameters but arguments were
                        // supplied.
                        int reqParams = DelugeFunctionUtil.getCompulsoryArguments(functionName,
                                variableDataType, functionTree, Boolean.FALSE);
                        fileError("numArgMismatch",
                                new String[] { functionName, String.valueOf(reqParams) },
                                functionTree.getLine(),
                                new String[] { functionName, String.valueOf(reqParams) },
                                new String[] { functionName, String.valueOf(reqParams) });
                    }
                    if(returnType == null) {
                        returnType = DelugeFunctionUtil.getReturnType(functionName, variableDataType,
                                functionTree, Boolean.FALSE);
                        funcIsPresent = true;
                    }
                    else {

                        returnType = "OBJECT";
                        funcIsPresent = true;
                    }
                }
            }
            catch (Exception ex) {
                // Exceptions from every candidate but the last are swallowed. On the last one, a
                // PopulateException is rethrown as is. Any other exception becomes
                // notAbleToFindFunc only if no earlier candidate validated.
                if((i + 1) >= possibleListDataType.size()){
                    if(ex instanceof PopulateException) {
                        throw ex;
                    }

                    if(!funcIsPresent) {
                        throw new PopulateException("notAbleToFindFunc", new String[] { functionName },
                                functionTree.getLine());
                    }
                }
            }
        }
        return returnType;
    }

    
    public void correctFunctionSign(CommonTree functionTree) {
        if (DRE_SPECIFIC) {
            correctFunctionSignDRESpecific(functionTree);
        } else {
            correctFunctionSignCreatorSpecific(functionTree);
        }
    }

    /**
     * In the parser, incorrect parse tree is generated for applied name type variables (like input.field, otherform.field). This function fixes the parse tree.
     *
     * @param functionTree : function tree
     */
    private void correctFunctionSignCreatorSpecific(CommonTree functionTree) {
        // Finds the first child of this type, which need not be at index 0.
        CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31); //appNameTypeVar
        if (appNameVar != null && appNameVar.getChildCount() > 0) {
            String appOrNView = appNameVar.getChild(0).getText();
            CommonTree nameSpace = (CommonTree) appNameVar.getFirstChildWithType(37); //nameSpace
            if (nameSpace != null && nameSpace.getChildCount() > 0) {
                int nameSpaceCnt = nameSpace.getChildCount(); //get no of tokens in namespace
                // The extra token is only logged, and processing continues.
                if (nameSpaceCnt > 1) {//first_token.nameSpace
                    LOGGER.log(Level.SEVERE, "Namespace count is greater than 1 ::: {0}", nameSpace.getChild(1).getText());
                }
                // Only one or two namespace tokens are rewritten. Longer namespaces leave the tree
                // unchanged.
                if (nameSpaceCnt <= 2) {//namespaces with more than two tokens are skipped
                    String firstChildVal = nameSpace.getChild(0).getText();
                    CommonTree finalTree = null;
                    // Java binds && tighter than ||, so the parenthesised part holds when the
                    // workflow is neither do based nor a new NView action and its type is not 25,
                    // or when the form has no component named after either the prefix or the first
                    // namespace token. Names that are NView variables, or the two reserved
                    // prefixes, never reach this branch.
                    if (!this.getWFSymTable().isNViewVariable(appOrNView) && !appOrNView.toUpperCase().equals("INPUT") && !appOrNView.toUpperCase().equals("ZOHO".toUpperCase()) && (!OperatorConstants.doBasedWorkflow(getWFSymTable().getWorkFlowType()) && !OperatorConstants.isNewNViewAction(getWFSymTable().getWorkFlowType()) && reference.getWfSymTable().getWorkFlowType() != 25 || //excluding do based workflow and nview action, since record is their inbuilt argument. So they have to be tokenized beforehand
                            !getFormBean().hasNViewComp(appOrNView)
                            && !getFormBean().hasNViewComp(firstChildVal))) {
                        // A workflow variable with a dot type is rewritten into a fetch node. Any
                        // other name only has its namespace tokens merged.
                        if (this.getWFSymTable().hasVariable(appOrNView) && this.getWFSymTable().getVariableDTypeInstance(appOrNView).getDotType() != null) {
                            // Example: rec.Name with one undotted token becomes
                            // FETCHFIELD(rec(Name)).
                            if (nameSpaceCnt == 1 && !firstChildVal.contains(".")) {
                                finalTree = new CommonTree(new CommonToken(28, "FETCHFIELD"));
                                finalTree.setParent(functionTree);
                                // appliedvar.firstVal, first_token.nsp
                                CommonTree fetValNode = new CommonTree(new CommonToken(810, appOrNView));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                                finalTree.addChild(fetValNode);
                            } else if (firstChildVal.contains(".")) {
                                // split takes a regex, so the dot is escaped. For example,
                                // "Lookup.Field" gives ["Lookup", "Field"]. Only the first two
                                // parts are used in this branch.
                                String[] fieldVal = firstChildVal.split("\\.");
                                firstChildVal = fieldVal[0];
                                String lookupFieldName = fieldVal[1];
                                finalTree = new CommonTree(new CommonToken(191, "FETCH_ENDLESS_VALUE"));
                                finalTree.setParent(functionTree);
                                CommonTree fetValNode = null;
                                fetValNode = new CommonTree(new CommonToken(810, appOrNView));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, lookupFieldName)));
                                finalTree.addChild(fetValNode);
                            }
                            // Replaces child 0 of the function tree, whichever child the applied
                            // variable node was found at.
                            functionTree.setChild(0, finalTree);
                        } else {
                            // join all namespace tokens into a single namespace node
                            String completeNameSpace = "";
                            // Each child's text is appended with no separator. For example, tokens
                            // "a" and "b" give "ab".
                            for (int nameSpaceInd = 0; nameSpaceInd < nameSpaceCnt; nameSpaceInd++) {
                                completeNameSpace += nameSpace.getChild(nameSpaceInd);
                            }
                            CommonTree revampedNameSpaceTree = new CommonTree(new CommonToken(37, "NAMESPACE"));
                            revampedNameSpaceTree.addChild(new CommonTree(new CommonToken(810, completeNameSpace)));
                            // Assumes the namespace sits at index 1 of the applied variable node,
                            // right after the name at index 0.
                            appNameVar.setChild(1, revampedNameSpaceTree);
                        }
                    } else {
                        //else generate fetchfield tree
                        if (nameSpaceCnt == 1 && !firstChildVal.contains(".")) {
                            finalTree = new CommonTree(new CommonToken(28, "FETCHFIELD"));
                            finalTree.setParent(functionTree);
                            // appliedvar.firstVal, first_token.nsp
                            CommonTree fetValNode = new CommonTree(new CommonToken(810, appOrNView));
                            fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                            finalTree.addChild(fetValNode);
                        } else if (nameSpaceCnt == 2 && !appOrNView.toUpperCase().equals("INPUT") || firstChildVal.contains(".")) {
                            String lookupFieldName = null;
                            String[] fieldVal = null;
                            if (nameSpaceCnt == 2) {
                                lookupFieldName = nameSpace.getChild(1).getText();
                            } else {
                                fieldVal = firstChildVal.split("\\.");
                                firstChildVal = fieldVal[0];
                                lookupFieldName = fieldVal[1];
                            }
                            finalTree = new CommonTree(new CommonToken(191, "FETCH_ENDLESS_VALUE"));
                            finalTree.setParent(functionTree);
                            CommonTree fetValNode = null;
                            // INPUT keeps its own node only for a stateless form in workflow type
                            // 51. Otherwise the input prefix is dropped, as in the else branch.
                            if (!appOrNView.toUpperCase().equals("INPUT") || (appOrNView.toUpperCase().equals("INPUT") && reference.getNView().isStatelessForm()
                                    && reference.getWfSymTable().getWorkFlowType() == 51)) { //{form/val.lookup.direct as namespace
                                fetValNode = new CommonTree(new CommonToken(810, appOrNView));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, lookupFieldName)));
                            } else { //{input.field
                                // For input.field the field itself becomes the root and "input" is
                                // not kept.
                                fetValNode = new CommonTree(new CommonToken(810, firstChildVal));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, lookupFieldName)));
                            }
                            if (fieldVal != null) {
                                // Parts after the second are appended in order. For example,
                                // "a.b.c" gives prefix(a, b, c), or a(b, c) for input.
                                for (int i = 2; i < fieldVal.length; i++) {
                                    fetValNode.addChild(new CommonTree(new CommonToken(810, fieldVal[i])));
                                }
                            }
                            finalTree.addChild(fetValNode);
                        }
                        functionTree.setChild(0, finalTree);
                    }
                }
            } else { // case : plain identifier without namespace
                // A bare name is replaced by a single node holding only that name.
                CommonTree finalTree = new CommonTree(new CommonToken(810, appOrNView));
                finalTree.setParent(functionTree);
                functionTree.setChild(0, finalTree);
            }
        }
    }

    /**
     * In the parser, incorrect parse tree is generated for applied name type variables (like input.field). This function fixes the parse tree.
     *
     * @param functionTree : function tree
     */
    private void correctFunctionSignDRESpecific(CommonTree functionTree) {
        CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31); //appNameTypeVar
        if (appNameVar != null && appNameVar.getChildCount() > 0) {
            String appOrNView = appNameVar.getChild(0).getText();
            CommonTree nameSpace = (CommonTree) appNameVar.getFirstChildWithType(37); //nameSpace
            if (nameSpace != null && nameSpace.getChildCount() > 0) {
                int nameSpaceCnt = nameSpace.getChildCount(); //get no of tokens in namespace
                if (nameSpaceCnt <= 2) {//namespaces with more than two tokens are skipped
                    String firstChildVal = nameSpace.getChild(0).getText();
                    CommonTree finalTree = null;
                    // Unlike the creator variant, there is no workflow type 25 check here. The
                    // parenthesised part holds when the workflow is neither do based nor an NView
                    // action, or when the form has no component named after either token.
                    if (!this.getWFSymTable().isNViewVariable(appOrNView) && !appOrNView.toUpperCase().equals("INPUT") && !appOrNView.toUpperCase().equals("ZOHO".toUpperCase()) && (!(OperatorConstants.doBasedWorkflow(getWFSymTable().getWorkFlowType()) || OperatorConstants.isNewNViewAction(getWFSymTable().getWorkFlowType())) || //excluding do based workflow and nview action, since record is their inbuilt argument. So they have to be tokenized beforehand
                            (!getFormBean().hasNViewComp(appOrNView) && !getFormBean().hasNViewComp(firstChildVal)))) {
                        // join all namespace tokens into a single namespace node
                        String completeNameSpace = "";
                        for (int nameSpaceInd = 0; nameSpaceInd < nameSpaceCnt; nameSpaceInd++) {
                            completeNameSpace += nameSpace.getChild(nameSpaceInd);
                        }
                        CommonTree revampedNameSpaceTree = new CommonTree(new CommonToken(37, "NAMESPACE"));
                        revampedNameSpaceTree.addChild(new CommonTree(new CommonToken(810, completeNameSpace)));
                        appNameVar.setChild(1, revampedNameSpaceTree);
                    } else { //else generate fetchfield tree
                        if (nameSpaceCnt == 1 && !firstChildVal.contains(".")) {
                            finalTree = new CommonTree(new CommonToken(28, "FETCHFIELD"));
                            finalTree.setParent(functionTree);
                            // appliedvar.firstVal, first_token.nsp
                            CommonTree fetValNode = new CommonTree(new CommonToken(810, appOrNView));
                            fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                            finalTree.addChild(fetValNode);
                        } else if (nameSpaceCnt == 2 && !appOrNView.toUpperCase().equals("INPUT") || firstChildVal.contains(".")) {
                            String lookupFieldName = null;
                            if (nameSpaceCnt == 2) {
                                lookupFieldName = nameSpace.getChild(1).getText();
                            } else {
                                String fieldVal[] = firstChildVal.split("\\.");
                                firstChildVal = fieldVal[0];
                                lookupFieldName = fieldVal[1];
                            }
                            finalTree = new CommonTree(new CommonToken(191, "FETCH_ENDLESS_VALUE"));
                            finalTree.setParent(functionTree);
                            CommonTree fetValNode = null;
                            if (!appOrNView.toUpperCase().equals("INPUT")) { //{form/val.lookup(direct) as namespace
                                fetValNode = new CommonTree(new CommonToken(810, appOrNView));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, lookupFieldName)));
                            } else { //{input.field
                                fetValNode = new CommonTree(new CommonToken(810, firstChildVal));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, lookupFieldName)));
                            }
                            finalTree.addChild(fetValNode);
                        }
                        functionTree.setChild(0, finalTree);
                    }
                }
            } else { // case : plain identifier without namespace
                CommonToken appliedVarToken = new CommonToken(810, appOrNView);
                // Copies the function's line onto the new token so later errors report the source
                // line.
                appliedVarToken.setLine(functionTree.getLine());
                CommonTree finalTree = new CommonTree(appliedVarToken);
                finalTree.setParent(functionTree);
                functionTree.setChild(0, finalTree);
            }
        }
    }

    /**
     * Validate list function
     */
    private String validateListFunction(CommonTree expressionTree, String functionName, String variableName, String listType, Stack<VariableDataType> dataTypeStack) throws Exception {
        int totalArg = DelugeFunctionUtil.getTotalArguments(functionName, listType, expressionTree, Boolean.FALSE);
        String argDataType = null;
        int compulsoryParam = DelugeFunctionUtil.getCompulsoryArguments(functionName, listType, expressionTree, false);
        CommonTree argumentsTree = (CommonTree) expressionTree.getChild(1); //ARGUMENTS
        int argCnt = argumentsTree != null ? argumentsTree.getChildCount() : 0;
        // Both bounds are inclusive. An absent ARGUMENTS node counts as zero arguments.
        if (argCnt >= compulsoryParam && argCnt <= totalArg) {
            String[] argTypes = null;
            CommonTree argTree = null;
            for (int argInd = 0; argInd < argCnt; argInd++) {
                argTree = (CommonTree) argumentsTree.getChild(argInd);
                // Each argument is validated recursively first, and its type is then checked
                // against its position.
                argDataType = this.validateExpression(argTree).getDataType();
                DelugeFunctionUtil.validateArgType(functionName, listType, argDataType, argInd, expressionTree, false);
            }
        } else {
            // The message carries the compulsory count even when too many arguments were given.
            fileError("numArgMismatch", new String[]{functionName, String.valueOf(compulsoryParam)}, expressionTree.getLine(), new String[]{functionName, String.valueOf(compulsoryParam)}, new String[]{functionName, String.valueOf(compulsoryParam)});
        }
        String returnType = DelugeFunctionUtil.getReturnType(functionName, listType, expressionTree, false);
        return returnType;
    }

    /**
     * Validate criteria of data object
     */
    public String validateDataObjectCriteria(CommonTree boolExprTree, NView frmSymTable) throws Exception {
        return validateCrDataObjectCrit(boolExprTree, frmSymTable);
    }

    /**
     * Validate applied field for aggregate function
     */
    public NView validateAppliedFieldForAggregate(CommonTree appliedTree) throws Exception {
        // For a type 28 tree rooted at "input", the field name is taken from the grandchild, so
        // input.Items looks up Items.
        CommonTree fieldTree = (appliedTree.getType() == 28 && appliedTree.getChild(0).getText().equalsIgnoreCase("input")) ? (CommonTree) appliedTree.getChild(0).getChild(0) : appliedTree;
        NViewComponent nviewComp = null;
        if (this.getFormBean() != null) {
            String fieldName = fieldTree.getText();
            if (this.getFormBean().hasNViewComp(fieldName)) {
                nviewComp = this.getFormBean().getNViewCompDetail(fieldName);
            }
        }
        // Returns the referenced NView only for a subform component. Every other case gives null.
        if (nviewComp != null && nviewComp.isSubForm()) {
            return nviewComp.getRefNView();
        }
        return null;
    }

    /**
     * Validate aggregate record
     */
    private String validateAggregateRecord(String variableName, CommonTree expressionTree, Stack<VariableDataType> dataTypeStack) throws Exception {
        CommonTree fetchTree = (CommonTree) expressionTree.getChild(0);
        ValidationRestrictionInterface valRestrictIntf = this.getValidationRestrictionInterface();
        try {
            if (valRestrictIntf != null) {
                valRestrictIntf.validateRestrictFunction(fetchTree.getText().toUpperCase(), "AGGREGATEFUNCTION", null, expressionTree.getLine());
            }
        } catch (PopulateException ex) {
            ex.setLineNo(expressionTree.getLine());
            throw ex;
        }
        CommonTree doTree =  (CommonTree) fetchTree.getChild(0); 
        CommonTree appliedTree = (CommonTree) doTree.getChild(0);
        NView fetFrmSymTable = null;
        // Precedence gives: a type 28 tree, or a name that is not a form of the app but is a
        // subform component of the current form. Both are treated as applied variables.
        if ((appliedTree.getType() == 28 || !this.getAppBean().hasForm(appliedTree.getText()) && (this.getFormBean() != null && this.getFormBean().hasNViewComp(appliedTree.getText()) && this.getFormBean().getNViewCompDetail(appliedTree.getText()).isSubForm()))) {//applied var case
            fetFrmSymTable = validateAppliedFieldForAggregate(appliedTree);
        } else {
            fetFrmSymTable = validateCrDataObjectTask(fetchTree, false, null, null);
        }
        String datatype = null;
        // Only fetch types 677 and 678 are validated as aggregates. Any other type returns a null
        // datatype and adds nothing to the workflow symbols.
        if (fetchTree.getType() == 678 || fetchTree.getType() == 677) {
            if (valRestrictIntf != null) {
                valRestrictIntf.validateDataAccessRestriction("AGGREGATEFUNCTION", fetFrmSymTable, expressionTree.getLine());
            }
            String aggregate_arg = "";
            String aggregatefunctionname = fetchTree.getText().toUpperCase();
            if (fetFrmSymTable == null) {
                fileError("notAbleToFindFunc", aggregatefunctionname, expressionTree.getParent().getLine());
            }
            fetFrmSymTable.loadNViewCompDetails();
            CommonTree argumentsTree = (CommonTree) fetchTree.getFirstChildWithType(33); //arguments
            // Shorthand with no ARGUMENTS node but exactly two children is normalised. The second
            // child is wrapped in a new ARGUMENTS node at index 1, so the argument lookups below
            // find it.
            if (argumentsTree == null && fetchTree.getChildCount() == 2) {
                argumentsTree = new CommonTree(new CommonToken(33, "ARGUMENTS"));
                argumentsTree.addChild(fetchTree.getChild(1));
                fetchTree.setChild(1, argumentsTree);
            }
            // COUNT is the only aggregate that may be written without a field.
            if (!aggregatefunctionname.equals("COUNT") && (argumentsTree == null || argumentsTree.getChildCount() <= 0)) {
                fileError("specifyFieldForAggregateTask", aggregatefunctionname, expressionTree.getLine());
            }
            if (argumentsTree != null && argumentsTree.getChildCount() > 0) {
                aggregate_arg = argumentsTree.getChild(0).getText();
                if (!fetFrmSymTable.hasNViewComp(aggregate_arg)) {
                    fileError("varNotInFrm", new String[]{aggregate_arg, fetFrmSymTable.getFormLinkName()}, argumentsTree.getLine());
                } else {
                    NViewComponent nviewComp = fetFrmSymTable.getNViewCompDetail(aggregate_arg);
                    ValidationRestrictionInterface validationRestrictionInterface = this.getValidationRestrictionInterface();
                    if (validationRestrictionInterface != null) {
                        validationRestrictionInterface.validateRestrictNviewComponent(aggregatefunctionname, nviewComp, false, expressionTree.getLine(), null);
                    }
                    // AR fields allow only COUNT. Link fields allow only COUNT or DISTINCT, both
                    // compared ignoring case.
                    if (nviewComp != null && nviewComp.isARField() && !aggregatefunctionname.equalsIgnoreCase("COUNT")) {
                        fileError("aggrFuncForAR", new String[]{aggregatefunctionname}, expressionTree.getLine());
                    } else if (nviewComp != null && nviewComp.isLinkField() && (!aggregatefunctionname.equalsIgnoreCase("COUNT") && !aggregatefunctionname.equalsIgnoreCase("distinct"))) {
                        fileError("aggrFuncInStage", new String[]{aggregatefunctionname}, expressionTree.getLine());
                    }
                    datatype = getNViewCompType(nviewComp);
                }
            }
            // COUNT always yields BIGINT and AVG yields DECIMAL. DISTINCT yields the list type of
            // the field's type. Every other function keeps the field's type.
            datatype = aggregatefunctionname.equals("COUNT") ? "BIGINT" : aggregatefunctionname.equals("AVG") ? "DECIMAL" : aggregatefunctionname.equals("DISTINCT") ? BuiltInFunctions.getListType(datatype) : datatype;
            // The type check runs after the result type is derived, so AVG is checked as DECIMAL
            // and COUNT as BIGINT.
            if (!isValidAggregateDataType(aggregatefunctionname, datatype)) {
                throw new PopulateException("invalidAggFunc", new String[]{aggregate_arg, datatype, aggregatefunctionname}, fetchTree.getLine());
            }
            // Registers the result variable only after its aggregate type has passed validation.
            this.addToWorkflowSymbol(expressionTree, variableName, datatype, dataTypeStack);
        }
        return datatype;
    }

    /**
     * Validate data type for aggregate function
     */
    private boolean isValidAggregateDataType(String functionname, String datatype) {
        // Uppercased so the name matches regardless of the case it was written in.
        functionname = functionname.toUpperCase();
        // AVG, SUM and MEDIAN require a numeric type. MAXIMUM and MINIMUM also accept dates. Any
        // other name, including COUNT and DISTINCT, is always accepted.
        if (functionname.equals("MAXIMUM") || functionname.equals("MINIMUM") || functionname.equals("AVG") || functionname.equals("SUM") || functionname.equals("MEDIAN")) {
            if (functionname.equals("AVG") || functionname.equals("SUM") || functionname.equals("MEDIAN")) {
                if (!OperatorConstants.isNumeric(datatype)) {
                    return false;
                }
            } else if (!OperatorConstants.isNumeric(datatype) && !OperatorConstants.isDate(datatype)) {
                return false;
            }
        }
        return true;
    }

	/*
	 * Validates built-in function calls in a parsed Deluge tree. Argument problems are filed through
	 * fileError or thrown as PopulateException, and the URL functions append a RETURNTYPE child
	 * holding the type they resolved.
	 */

	/**
	 * Returns the resolved type, or null when the name matches none of the URL functions. Names
	 * are compared upper-cased, so case does not matter.
	 */
	private String validateUrlFunctions(String functionName, CommonTree functionTree) throws Exception {
		String returnType = null;
		CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
		int argCnt = argumentsTree.getChildCount();

		String functionNameUpper = functionName.toUpperCase();

		if (functionNameUpper.equals("openUrl".toUpperCase())) {

			// Accepts 2 or 3 arguments, each STRING or OBJECT. No RETURNTYPE child is added and
			// null is returned.
			if (argCnt <= 1 || argCnt >= 4) {
				fileError("numArgMisMatchFunc", new String[]{functionName, "3", String.valueOf(argCnt)}, functionTree.getLine());
			} else {

				String foundDataType = null;
				for (int i = 0; i < argCnt; i++) {
					CommonTree argTree = (CommonTree) argumentsTree.getChild(i);
					foundDataType = validateExpression(argTree).getDataType();
					if (!(foundDataType.equals("OBJECT") || foundDataType.equals("STRING"))) {
						fileError("misMatchParamType", new String[]{String.valueOf(i + 1), "openUrl".toUpperCase(), "STRING", foundDataType}, argumentsTree.getLine(),
								new String[]{String.valueOf(i + 1), "openUrl".toUpperCase(), foundDataType, "STRING"},
								new String[]{"STRING", String.valueOf(i + 1), "openUrl".toUpperCase()});
					}
				}
			}

		} else if (functionNameUpper.equals("getUrl".toUpperCase())) {

			// Accepts 1 to 3 arguments: a STRING or OBJECT URL, then MAP or BOOLEAN, then BOOLEAN.
			if (argCnt <= 0 || argCnt >= 4) {
				fileError("numArgMismatch", new String[]{functionName, "1"}, functionTree.getLine(), new String[]{functionName, "1"}, new String[]{functionName, "1"});
			} else {

				String foundDataType = null;
				CommonTree argTree = null;
				returnType = "MAP";

				for (int i = 0; i < argCnt; i++) {
					argTree = (CommonTree) argumentsTree.getChild(i);
					foundDataType = validateExpression(argTree).getDataType();
					if (i == 0 && (!foundDataType.equals("STRING") && !foundDataType.equals("OBJECT"))) {
						fileError("misMatchParamType", new String[]{"1", "getUrl", "STRING", foundDataType}, argTree.getLine(),
								new String[]{"1", "getUrl", foundDataType, "STRING"},
								new String[]{"STRING", "1", "getUrl"});
					} else if (argCnt >= 2 && i == 1 && (!foundDataType.equals("MAP") && !foundDataType.equals("BOOLEAN"))) {
						fileError("misMatchParamType", new String[]{String.valueOf(i + 1), "getUrl", "MAP/BOOLEAN", foundDataType}, argTree.getLine(),
								new String[]{String.valueOf(i + 1), "getUrl", foundDataType, "MAP/BOOLEAN"},
								new String[]{"MAP/BOOLEAN", String.valueOf(i + 1), "getUrl"});
					} else if (argCnt == 3 && i == 2 && (!foundDataType.equals("BOOLEAN"))) {
						fileError("misMatchParamType", new String[]{String.valueOf(i + 1), "getUrl", "BOOLEAN", foundDataType}, argTree.getLine(),
								new String[]{String.valueOf(i + 1), "getUrl", foundDataType, "BOOLEAN"},
								new String[]{"BOOLEAN", String.valueOf(i + 1), "getUrl"});
					} else if (foundDataType.equals("BOOLEAN") && argTree.getType() != 698) {
						fileError("urlRespParamNotExpr", argTree.getLine());
					}
					// returnType only ever moves from MAP to STRING here and never back.
					// getUrl(url) gives STRING, getUrl(url, true) gives STRING, and getUrl(url,
					// false) stays MAP.
					if ((argCnt == 1)
							|| (argCnt == 2 && (foundDataType == "MAP" || (foundDataType == "BOOLEAN" && argTree.getText().toLowerCase().equals("true"))))
							|| (argCnt == 3 && argTree.getText().toLowerCase().equals("true"))) {
						returnType = "STRING";
					}
				}
				// Appended after every argument is checked so that later stages can read the
				// resolved type from the call tree.
				CommonTree returnTree = new CommonTree(new CommonToken(38, "RETURNTYPE"));
				returnTree.addChild(new CommonTree(new CommonToken(810, returnType)));
				functionTree.addChild(returnTree);
			}
		} else if (functionNameUpper.equals("postUrl".toUpperCase()) || functionNameUpper.equals("putUrl".toUpperCase()) || functionNameUpper.equals("deleteUrl".toUpperCase())) {

			// Accepts 2 to 4 arguments. Messages name postUrl for putUrl and deleteUrl as well.
			if (argCnt <= 1 || argCnt > 4) {
				fileError("numArgMismatch", new String[]{functionName, "1"}, functionTree.getLine(), new String[]{functionName, "1"}, new String[]{functionName, "1"});
			} else {

				String foundDataType = null;
				CommonTree argTree = null;
				for (int i = 0; i < argCnt; i++) {
					argTree = (CommonTree) argumentsTree.getChild(i);
					foundDataType = validateExpression(argTree).getDataType();
					if (i == 0 && (!foundDataType.equals("STRING") && !foundDataType.equals("OBJECT"))) {
						fileError("misMatchParamType", new String[]{"1", "postUrl", "STRING", foundDataType}, argTree.getLine(), new String[]{"1", "postUrl", foundDataType, "STRING"},
								new String[]{"STRING", "1", "postUrl"});
					} else if (argCnt >= 2 && i == 1 && (!foundDataType.equals("MAP") && !foundDataType.equals("STRING") && !foundDataType.equals("OBJECT"))) {
						fileError("misMatchParamType", new String[]{"2", "postUrl", "STRING/MAP", foundDataType}, argTree.getLine(),
								new String[]{"2", "postUrl", foundDataType, "STRING/MAP"}, new String[]{"STRING/MAP", "2", "postUrl"});
					} else if (argCnt == 3 && i == 2 && (!foundDataType.equals("BOOLEAN") && !foundDataType.equals("MAP"))) {
						fileError("misMatchParamType", new String[]{String.valueOf(i + 1), "postUrl", "MAP/BOOLEAN", foundDataType}, argTree.getLine(),
								new String[]{String.valueOf(i + 1), "postUrl", foundDataType, "MAP/BOOLEAN"},
								new String[]{"MAP/BOOLEAN", String.valueOf(i + 1), "postUrl"});
					} else if (foundDataType.equals("BOOLEAN") && argTree.getType() != 698) {
						fileError("urlRespParamNotExpr", argTree.getLine());
					}
					// Unlike getUrl, returnType is reassigned on every pass, so the last argument
					// decides. postUrl(url, body) gives STRING, postUrl(url, body, true) gives
					// STRING, and postUrl(url, body, false) gives MAP.
					if ((argCnt == 2) || (argCnt == 3 && foundDataType == "MAP") || (argCnt == 4 || argCnt == 3) && argTree.getText().toLowerCase().equals("true")) {
						returnType = "STRING";
					} else {
						returnType = "MAP";
					}
				}
				CommonTree returnTree = new CommonTree(new CommonToken(38, "RETURNTYPE"));
				returnTree.addChild(new CommonTree(new CommonToken(810, returnType)));
				functionTree.addChild(returnTree);
			}
		} else if (functionNameUpper.equals("invokeUrl".toUpperCase())) {

			// Accepts 1 to 5 arguments. The allowed types of the third and fourth depend on the
			// total count.
			if (argCnt <= 0 || argCnt > 5) {
				fileError("numArgMismatch", new String[]{functionName, "2"}, functionTree.getLine(), new String[]{functionName, "2"}, new String[]{functionName, "2"});
			} else {

				String foundDataType = null;
				CommonTree argTree = null;
				for (int i = 0; i < argCnt; i++) {
					argTree = (CommonTree) argumentsTree.getChild(i);
					foundDataType = validateExpression(argTree).getDataType();
					// The first two arguments must be STRING, and OBJECT is not accepted here as
					// it is for the other URL functions.
					if ((i == 0 || i == 1) && !foundDataType.equals("STRING")) {
						fileError("misMatchParamType", new String[]{"" + (i + 1), "invokeUrl", "STRING", foundDataType}, argTree.getLine(), new String[]{"" + (i + 1), "invokeUrl", foundDataType, "STRING"}, new String[]{"STRING", "" + (i + 1), "invokeUrl"});
					} else if (argCnt == 3 && i == 2 && (!foundDataType.equals("MAP") && !foundDataType.equals("BOOLEAN"))) {
						fileError("misMatchParamType", new String[]{"" + (i + 1), "invokeUrl", "MAP/BOOLEAN", foundDataType}, argTree.getLine(),
								new String[]{"" + (i + 1), "invokeUrl", foundDataType, "MAP/BOOLEAN"},
								new String[]{"MAP/BOOLEAN", "" + (i + 1), "invokeUrl"});
					} else if (argCnt >= 4 && i == 2 && (!foundDataType.equals("MAP") && !foundDataType.equals("STRING"))) {
						fileError("misMatchParamType", new String[]{"" + (i + 1), "invokeUrl", "MAP/STRING", foundDataType}, argTree.getLine(),
								new String[]{"" + (i + 1), "invokeUrl", foundDataType, "MAP/STRING"},
								new String[]{"MAP/STRING", "" + (i + 1), "invokeUrl"});
					} else if (argCnt == 4 && i == 3 && (!foundDataType.equals("MAP") && !foundDataType.equals("BOOLEAN"))) {
						fileError("misMatchParamType", new String[]{"" + (i + 1), "invokeUrl", "MAP/BOOLEAN", foundDataType}, argTree.getLine(),
								new String[]{"" + (i + 1), "invokeUrl", foundDataType, "MAP/BOOLEAN"},
								new String[]{"MAP/BOOLEAN", "" + (i + 1), "invokeUrl"});
					} else if (argCnt == 5 && i == 3 && !foundDataType.equals("MAP")) {
						fileError("misMatchParamType", new String[]{"" + (i + 1), "invokeUrl", "MAP", foundDataType}, argTree.getLine(), new String[]{"" + (i + 1), "invokeUrl", foundDataType, "MAP"}, new String[]{"MAP", "" + (i + 1), "invokeUrl"});
					} else if (argCnt == 5 && i == 4 && !foundDataType.equals("BOOLEAN")) {
						fileError("misMatchParamType", new String[]{"" + (i + 1), "invokeUrl", "BOOLEAN", foundDataType}, argTree.getLine(), new String[]{"" + (i + 1), "invokeUrl", foundDataType, "BOOLEAN"}, new String[]{"BOOLEAN", "" + (i + 1), "invokeUrl"});
					} else if (foundDataType.equals("BOOLEAN") && argTree.getType() != 698) {
						fileError("urlRespParamNotExpr", argTree.getLine());
					}
					// Reassigned on every pass, so only the last argument counts. The call
					// resolves to STRING only when that argument is the BOOLEAN literal true, and
					// to MAP otherwise.
					if (foundDataType.equals("BOOLEAN") && argTree.getText().toLowerCase().equals("true")) {
						returnType = "STRING";
					} else {
						returnType = "MAP";
					}
				}
				CommonTree returnTree = new CommonTree(new CommonToken(38, "RETURNTYPE"));
				returnTree.addChild(new CommonTree(new CommonToken(810, returnType)));
				functionTree.addChild(returnTree);
			}

		} else if (functionNameUpper.equals("encodeUrl".toUpperCase())) {

			// Exactly one argument is allowed. STRING is returned even when the count or type is
			// wrong.
			if (argCnt == 1) {
				String foundDataType = validateExpression((CommonTree) argumentsTree.getChild(0)).getDataType();
				if (!(foundDataType.equals("STRING") || foundDataType.equals("OBJECT"))) {
					fileError("misMatchParamType", new String[]{"1", functionName, "STRING", foundDataType}, argumentsTree.getLine(), new String[]{"1", functionName, foundDataType, "STRING"},
							new String[]{"STRING", "1", functionName});
				}
			} else {
				fileError("numArgMismatch", new String[]{functionName, "1"}, functionTree.getLine(), new String[]{functionName, "1"}, new String[]{functionName, "1"});
			}

			returnType = "STRING";
		}
		return returnType;
	}

	/**
	 * Replaces the parent's first child with a node named after the function that carries this
	 * tree's second child. functionTree must therefore have a parent.
	 */
	private String validatePackageFunction(String functionName, CommonTree functionTree) throws Exception {
		CommonTree leftTree = new CommonTree(new CommonToken(810, functionName));
		leftTree.addChild(functionTree.getChild(1));
		CommonTree parentTree = functionTree.parent;
		parentTree.setChild(0, leftTree);

		CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
		// An absent arguments node counts as zero arguments.
		int argCnt = (argumentsTree != null) ? argumentsTree.getChildCount() : 0;
		if (FunctionsUtil.isCypherFunction(functionName)) {
			validateCypherFunction(functionName, functionTree);
		} else if (argCnt == 1) {
			String foundDataType = validateExpression((CommonTree) argumentsTree.getChild(0)).getDataType();

			// A non-String argument is only logged, not reported as an error.
			if (!foundDataType.equalsIgnoreCase("String")) {
				LOGGER.log(Level.SEVERE, "foundDataType not string:::::foundDataType = {0}:::::actionType = {1}:::::appId = {2}:::::", new Object[]{foundDataType, reference.getWfSymTable().getWorkFlowType(), reference.getSymbolTable().getAppID()});
			}
		} else {
			// The error reports the compulsory argument count for this function.
			int compArg = DelugeFunctionUtil.getCompulsoryArguments(functionName, null, functionTree, Boolean.TRUE);
			fileError("numArgMismatch", new String[]{functionName, String.valueOf(compArg)}, functionTree.getLine(), new String[]{functionName, String.valueOf(compArg)}, new String[]{functionName, String.valueOf(compArg)});
		}
		// Matched against the node text, not functionName. Only base64decodetofile resolves to
		// OBJECT, and every other package function resolves to STRING.
		if (functionTree.getText().equalsIgnoreCase("base64decodetofile")) {
			return "OBJECT";
		}

		return "STRING";
	}

	/**
	 * Throws PopulateException directly instead of filing, so the first count or type problem ends
	 * validation of the call.
	 */
	private void validateCypherFunction(String functionName, CommonTree functionTree) throws Exception {

		CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
		int argCnt = (argumentsTree != null) ? argumentsTree.getChildCount() : 0;
		if (FunctionsUtil.isAesEncryptionFunc(functionName)) {
			// Every AES-family name accepts 2 arguments, and the listed HMAC and AES names also
			// accept 3. aesEncode128, aesDecode128, AESEncode and AESDecode also accept 4. Names
			// are lowercased on both sides, so the match ignores case.
			if (!(argCnt == 2 || (argCnt == 3 && (functionName.toLowerCase().equals("zoho.encryption.hmacsha1".toLowerCase())
					|| functionName.toLowerCase().equals("zoho.encryption.hmacsha256".toLowerCase())
					|| functionName.toLowerCase().equals("zoho.encryption.hmacsha512".toLowerCase())
					|| functionName.toLowerCase().equals("zoho.encryption.aesEncode128".toLowerCase())
					|| functionName.toLowerCase().equals("zoho.encryption.aesDecode128".toLowerCase())
					|| functionName.toLowerCase().equals("zoho.encryption.AESEncode".toLowerCase())
					|| functionName.toLowerCase().equals("zoho.encryption.AESDecode".toLowerCase())))
					|| (argCnt == 4 && (functionName.toLowerCase().equals("zoho.encryption.aesDecode128".toLowerCase()) || functionName.toLowerCase().equals("zoho.encryption.aesEncode128".toLowerCase()) || functionName.toLowerCase().equals("zoho.encryption.AESEncode".toLowerCase()) || functionName.toLowerCase().equals("zoho.encryption.AESDecode".toLowerCase()))))) {
				int compArg = DelugeFunctionUtil.getCompulsoryArguments(functionName, null, functionTree, Boolean.TRUE);
				throw new PopulateException("numArgMismatch", new String[]{functionName, String.valueOf(compArg)}, functionTree.getLine(), -1, new String[]{functionName, String.valueOf(compArg)}, new String[]{functionName, String.valueOf(compArg)});
			}
			for (int i = 0; i < argumentsTree.getChildCount(); i++) {
				CommonTree tree = (CommonTree) argumentsTree.getChild(i);
				String foundDataType = validateExpression(tree).getDataType();
				// The four AES encode/decode names skip the type check. Every other argument here
				// must be STRING, and the first mismatch throws.
				if (!functionName.toLowerCase().equals("zoho.encryption.aesEncode128".toLowerCase()) && !functionName.toLowerCase().equals("zoho.encryption.aesDecode128".toLowerCase()) && !functionName.toLowerCase().equals("zoho.encryption.AESEncode".toLowerCase()) && !functionName.toLowerCase().equals("zoho.encryption.AESDecode".toLowerCase()) && !foundDataType.equals("STRING")) {
					throw new PopulateException("misMatchParamType", new String[]{Integer.toString(i + 1), functionName, "STRING", foundDataType}, argumentsTree.getLine(), -1, new String[]{Integer.toString(i + 1), functionName, foundDataType, "STRING"}, new String[]{"STRING", Integer.toString(i + 1), functionName});
				}
			}
		} else if (argCnt == 1 || (argCnt == 2 && (functionName.toLowerCase().equals("zoho.encryption.base64Decode".toLowerCase()) || functionName.toLowerCase().equals("zoho.encryption.SHA256".toLowerCase())))) {
			// Non-AES cypher functions take 1 argument, or 2 for base64Decode and SHA256, and a
			// non-STRING argument is only logged. Any other count falls through without a check
			// here.
			for (int i = 0; i < argumentsTree.getChildCount(); i++) {
				CommonTree tree = (CommonTree) argumentsTree.getChild(i);
				String foundDataType = validateExpression(tree).getDataType();
				if (!foundDataType.equals("STRING")) {
					LOGGER.log(Level.SEVERE, "foundDataType not string:::::foundDataType = {0}:::::actionType = {1}:::::appId = {2}:::::", new Object[]{foundDataType, reference.getWfSymTable().getWorkFlowType(), reference.getSymbolTable().getAppID()});
				}
			}
		}

	}

	/**
	 * Only org accounts can use portal functions. For others the name is reported as unknown and
	 * null is returned.
	 */
	private String validatePortalFunction(String functionName, CommonTree functionTree) throws Exception {
		if (isOrgAccount() == true) {
			CommonTree leftTree = new CommonTree(new CommonToken(810, functionName));
			leftTree.addChild(functionTree.getChild(1));
			CommonTree parentTree = functionTree.parent;
			parentTree.setChild(0, leftTree);

			CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
			int argCnt = argumentsTree.getChildCount();
			if (argCnt == 1) {
				String foundDataType = validateExpression((CommonTree) argumentsTree.getChild(0)).getDataType();
				if (!(foundDataType.equals("STRING"))) {
					fileError("misMatchParamType", new String[]{"1", functionName, "STRING", foundDataType}, argumentsTree.getLine(),
							new String[]{"1", functionName, foundDataType, "STRING"}, new String[]{"STRING", "1", functionName});
				}
			} else {
				fileError("numArgMismatch", new String[]{functionName, "1"}, functionTree.getLine(), new String[]{functionName, "1"}, new String[]{functionName, "1"});
			}
			return "MAP";
		} else {
			fileError("notAbleToFindFunc", functionName, functionTree.getLine());
		}
		return null;
	}

	/**
	 * A failed lookup is filed as invalidAccessException with line -1, and the account is treated
	 * as not an org account.
	 */
	private boolean isOrgAccount() {
		try {
			return getExternal().isOrgAccount(getAppBean().getOwnerZUID());
		} catch (Exception ex) {
			fileError("invalidAccessException", -1);
		}
		return false;
	}

	/**
	 * Picks the DRE or Creator path from DRE_SPECIFIC. On the Creator path a PopulateException
	 * gets the call's line number so the error points at the call.
	 */
	public void validateFunction(CommonTree functionTree, boolean isTask, String variableName, Stack<VariableDataType> dataTypeStack) throws Exception {
		if (DRE_SPECIFIC) {
			validateFunctionDRESpecific(functionTree, isTask, variableName, dataTypeStack);
		} else {
			try {
				validateFunctionCreatorSpecific(functionTree, isTask, variableName, dataTypeStack);
			} catch (PopulateException ex) {
				ex.setLineNo(functionTree.getLine());
				throw ex;
			} catch (Exception e) {
				throw e;
			}
		}
	}

    /*
     * Validates function-call nodes in the parse tree, reporting errors through fileError and
     * rewriting the tree in place for some call kinds.
     */

    /*    UserDefine Function,
            organization function,
            package function,
            Built-in function,
            integrationFunction
        */

    public void validateFunctionCreatorSpecific(CommonTree functionTree, boolean isTask, String variableName, Stack<VariableDataType> dataTypeStack) throws Exception {
        // A first child of type 33 is the node read below as the argument list, so then there is
        // no app or namespace qualifier.
        CommonTree appNameSpaceDetail = functionTree.getChild(0).getType() != 33 ? (CommonTree) functionTree.getChild(0) : null;
        String appName = null;
        String namespace = null;
        // For types 28 and 191 the qualifier's first child carries the app name. Its first child
        // is the namespace, which is replaced by its second child when there is one.
        if(appNameSpaceDetail != null && (appNameSpaceDetail.getType() == 28 || appNameSpaceDetail.getType() == 191)) {
            CommonTree tempTree = (CommonTree) appNameSpaceDetail.getChild(0);
            appName = tempTree.getText();
            namespace = tempTree.getChild(0).getText();
            if(tempTree.getChildCount() > 1) {
                namespace = tempTree.getChild(1).getText();
            }
        } else if(appNameSpaceDetail != null && appNameSpaceDetail.getChildCount() == 1) {
            namespace = appNameSpaceDetail.getChild(0).getText();
        } else if(appNameSpaceDetail != null && appNameSpaceDetail.getChildCount() > 1) {
            appName = appNameSpaceDetail.getChild(0).getText();
            CommonTree nameSpaceTree = (CommonTree) appNameSpaceDetail.getChild(1);
            if(nameSpaceTree.getChildCount() > 0) {
                namespace = nameSpaceTree.getChild(0).getText();
            }
        }
        String functionName = functionTree.getText();
        String completeFunctionName = functionName;
        String returnType = null;
        Exception userDefineFuncException = null;
        // The namespace is prefixed before the app name, so the app ends up outermost. For
        // example, app "app", namespace "ns" and function "f" give "app.ns.f".
        completeFunctionName = namespace != null ? namespace + "." + completeFunctionName : completeFunctionName;
        completeFunctionName = appName  != null ? appName + "." + completeFunctionName : completeFunctionName;
        Hashtable<String, Object> FuncDetails = isUserDefinedFunc(functionTree, functionName);
        ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();
        if (FuncDetails != null) {
            if (valRestrictIntf != null) {
                valRestrictIntf.validateRestrictFunction(functionName, "CALLFUNCTION", null, functionTree.getLine());
            }
            try {
                returnType = validateUserDefinedFunction(FuncDetails, functionTree, functionName);
                // A void user function is an error only where a value is expected, and never
                // during migration.
                if (!isTask && returnType.equals("VOID") && getAppBean() != null && !getAppBean().isMigration()) {
                    String completeFuncName = FunctionsUtil.getCompleteFunctionName(appName, namespace, functionName);
                    fileError("voidCannotBeUsed", new String[]{functionName}, functionTree.getLine(), new String[]{completeFuncName}, new String[]{completeFuncName});
                }
                if (!isTask) {
                    addToWorkflowSymbol(functionTree, variableName, returnType, dataTypeStack);
                }
                return;
            } catch (PopulateException e) {
                // Restructure the grandparent when it has a child of type 130: its first child is
                // removed and functionTree is appended as its last child.
                CommonTree UserFuncTree = (CommonTree) functionTree.getParent().getParent();
                if (UserFuncTree.getFirstChildWithType(130) != null) {
                    functionTree.getParent().getParent().deleteChild(0);
                    UserFuncTree.addChild(functionTree);
                }
                // A non-null returnType means validateUserDefinedFunction itself returned and the
                // failure came later, from fileError or addToWorkflowSymbol, so it is rethrown at
                // once. Otherwise the exception is held and the call falls through to the general
                // dispatch below. If that dispatch also throws, the held exception is the one
                // reported; if it succeeds, the held exception is dropped.
                if (returnType != null) {
                    throw e;
                }
                userDefineFuncException = e;
            }
        } else if(completeFunctionName.toUpperCase().startsWith("THISAPP.VARIABLES")) {
            String groupName = "$default";
            int variableIndex = 1;
            // namespace must be non-null and have at least two dot-separated parts, or data[1]
            // fails. For example, "variables.grp.cnt" gives group "grp" and variable "cnt", while
            // "variables.cnt" keeps group "$default" and variable "cnt".
            String[] data = namespace.split("\\.");
            if (data.length == 3) {
                groupName = data[variableIndex];
                variableIndex++;
            }
            String specialVariableName = data[variableIndex];
            if(reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable("THISAPP.VARIABLES", groupName, specialVariableName)) {
                try {
                    // isUpdateRestricted signals by throwing. The line number is set before
                    // rethrowing so the error points at this call.
                    reference.getSpecialVariableFactory().isUpdateRestricted();
                } catch (PopulateException popEx) {
                    popEx.setLineNo(functionTree.getLine());
                    throw popEx;
                }
                SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable("THISAPP.VARIABLES", groupName, specialVariableName);
                // Only methods listed for update, compared in lower case, are refused on a
                // non-modifiable variable; other calls pass.
                if (!variable.isModifiable() && SpecialVariableFactory.BUILTIN_METHODS_FOR_UPDATE.contains(functionName.toLowerCase())) {
                    fileError("specialVariableModificationDeniedVariableLevelError",  new String[]{"Application Variable", specialVariableName}, functionTree.getLine());
                }
            } else {
                boolean isDefaultGroup = "$default".equals(groupName);
                boolean isGroupExists = reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasGroup(groupName);
                String messageKey = isDefaultGroup ? "specialVariableNotExistsError" : !isGroupExists ? "specialVariableGroupNotExistsError" : "specialVariableGroupExistsAndVariableNotExistsError";
                fileError(messageKey, new String[]{"Application Variable", specialVariableName, groupName}, functionTree.getLine());
            }
        }
        // Every call reaches here except a user-defined function that validated cleanly.
        // Application-variable calls also continue here after their checks.
        try {
            boolean isSubFormCollection = false;
            // Packaged, integration, org, alert and invoke-action functions skip this task path
            // even when isTask is set, and are handled by the later branches.
            if (isTask && !DelugeFunctionUtil.isPackagedFunction(completeFunctionName) && !FunctionsUtil.isIntegrationFunction(functionName) && !FunctionsUtil.isOrgFunction(completeFunctionName) && !FunctionsUtil.isAlertFunction(completeFunctionName)
            && (reference.getInvokeActionInterface() == null || !reference.getInvokeActionInterface().isInvokeAction(completeFunctionName))) {
                if (OperatorConstants.isClientTask(functionName)) {
                    correctFunctionSign(functionTree);
                    CommonTree fieldTree = (CommonTree) functionTree.getChild(0);
                    if (!RestrictionUtil.isClientAction(getWorkFlowAction()) && !RestrictionUtil.isSubFormAction(getWorkFlowAction())) {
                        fileError("onloadFunctions", fieldTree.getText(), fieldTree.getLine());
                    }
                    String fieldLinkName = fieldTree.getText();
                    if (fieldTree.getType() == 28) {
                        fieldTree = (CommonTree) fieldTree.getChild(0);
                        if (fieldTree.getText().toUpperCase().equals("INPUT")) {
                            functionTree.setChild(0, fieldTree.getChild(0));
                        }
                        fieldLinkName = fieldTree.getChild(0).getText();
                    }
                    if (!getFormBean().hasNViewComp(fieldLinkName)) {
                        fileError("fieldNotExist", fieldLinkName, functionTree.getLine());
                    }
                    NViewComponent nviewComp = getFormBean().getNViewCompDetail(fieldLinkName);
                    String lwrfunctionName = functionName.toLowerCase();
                    if (lwrfunctionName.equals("select".toLowerCase()) && !nviewComp.isDropDownBehaviour()) {
                        fileError("selectTaskUsage", functionTree.getLine());
                    } else if (lwrfunctionName.equals("deselect".toLowerCase()) && !nviewComp.isDropDownBehaviour() || (lwrfunctionName.equals("selectall".toLowerCase()) || lwrfunctionName.equals("deselectall".toLowerCase())) && !nviewComp.isMultiSelectComponent()) {
                        fileError("deselectTaskUsage", functionTree.getLine());
                    }
                    Integer fieldComponentType = nviewComp.getComponentType();
                    // For component types 12, 13 and 29, at most one argument is allowed, and that
                    // argument is validated as an expression.
                    if (fieldComponentType.intValue() == 12 || fieldComponentType.intValue() == 13 || fieldComponentType.intValue() == 29) {
                        if (valRestrictIntf != null) {
                            valRestrictIntf.validateRestrictFunction(functionName, "CLIENTTASK", nviewComp, functionTree.getLine());
                        }
                        CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
                        if (argTree != null && argTree.getChildCount() > 1) {
                            fileError("numArgMisMatchFunc", new String[]{functionName, "1", "" + argTree.getChildCount()}, functionTree.getLine());
                        }
                        if (argTree != null) {
                            validateExpression((CommonTree) argTree.getChild(0));
                        }
                    }
                    // selectall / deselectall take no arguments
                    if (fieldComponentType.intValue() == 13 && (functionName.toLowerCase().equals("selectall") || functionName.toLowerCase().equals("deselectall"))) {
                        CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
                        if (argTree != null && argTree.getChildCount() > 0) {
                            int argumentCount = argTree != null ? argTree.getChildCount() : 0;
                            fileError("numArgMisMatchFunc", new String[]{functionName, "0", "" + argumentCount}, functionTree.getLine());
                            return;
                        }
                    }
                    // Client tasks return here, before the symbol-table step at the end, so they
                    // never add a workflow symbol.
                    return;
                }
                if (DelugeFunctionUtil.isBuiltInTask(functionName)) {
                    correctFunctionSign(functionTree);
                    VariableDataType dataType = null;
                    String appliedDataType = null;
                    // Resolve the type of the value the task is applied to
                    if(functionName.toUpperCase().equals("remove".toUpperCase()) || functionName.toUpperCase().equals("clear".toUpperCase()) || functionName.toUpperCase().equals("sort".toUpperCase())) {
                        CommonTree functionDefTree = (CommonTree) functionTree.getChild(0);
                        if (functionDefTree.getFirstChildWithType(37) != null) {
                            throw new PopulateException("invExprAppFunc", functionTree.getLine());
                        } else {
                            dataType = validateExpression(functionDefTree);
                            appliedDataType = dataType.getDataType();
                        }
                    }
                    // A null appliedDataType means the task is not remove, clear or sort, so only
                    // the name decides the branch. dataType.isNView() is reached only when
                    // appliedDataType is set, so dataType is non-null there.
                    if (DelugeFunctionUtil.isCollectionBuiltInTask(functionName) && (appliedDataType == null || appliedDataType.equals("COLLECTION") ||  appliedDataType.equals("OBJECT") || dataType.isNView())) {
                        validateCollectionTask(functionName, functionTree);
                    } else if(DelugeFunctionUtil.isListBuiltInTask(functionName) && (appliedDataType == null || FunctionsUtil.isList(appliedDataType))) {
                        validateListTask(functionName, functionTree);
                    } else if (DelugeFunctionUtil.isMapBuiltInTask(functionName) && (appliedDataType == null || appliedDataType.equals("MAP") ||  appliedDataType.equals("OBJECT"))) {
                        validateMapTask(functionName, functionTree);
                    } else if(FunctionsUtil.isWebHookFunction(functionName)) {
                        String retType = validateUrlFunctions(functionName, functionTree);
                        // A webhook task appends a type-810 node carrying its return type to the
                        // parent.
                        functionTree.parent.addChild(new CommonTree(new CommonToken(810, retType)));
                    } else if (FunctionsUtil.isFileFunction(functionName)) {
                        validateFileTask(functionName, functionTree);
                    } else if (BuiltInFunctions.isBuiltInFunction(functionName) || BuiltInFunctions.isBuiltInTask(functionName)) {
                        fileError("invExprAppFunc", functionTree.getLine());
                    }
                } else if (functionName.equals("if")) {
                    fileError("Conditionalif", functionTree.getLine());
                } else if (FunctionsUtil.isUrlFunction(functionName)) {
                    validateUrlFunctions(functionName, functionTree);
                } else {
                    fileError("notAbleToFindFunc", functionName, functionTree.getParent().getLine());
                }
            } else if (ConstantsUtil.isConditionalStatement(functionName)) {
                CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
                // "if" takes condition, then-value and else-value; the other conditionals take two
                // values. The last two arguments are typed either way.
                int expectedArgs = functionName.equalsIgnoreCase("if") ? 3 : 2;
                if (argumentsTree != null && argumentsTree.getChildCount() == expectedArgs) {
                    if (expectedArgs == 3) {
                        /* Conditional statement */
                        validateExpression((CommonTree) argumentsTree.getChild(0));
                    }
                    VariableDataType variableDataType1 =  validateExpression((CommonTree) argumentsTree.getChild(expectedArgs - 2));
                    VariableDataType variableDataType2 =  validateExpression((CommonTree) argumentsTree.getChild(expectedArgs - 1));
                    String expressionType1 = variableDataType1.getDataType();
                    String expressionType2 = variableDataType2.getDataType();
                    // Equal branch types are kept; any difference widens to OBJECT.
                    returnType = expressionType1.equals(expressionType2) ? expressionType1 : "OBJECT";
                    // Group field types are pushed here with the first branch's component. The
                    // final symbol step skips group field types, so this push takes its place.
                    if (isGroupFieldType(returnType)) {
                        VariableDataType variableDataType = VariableDataType.getInstance(returnType);
                        variableDataType.setNViewComponent(variableDataType1.getNViewComponent());
                        dataTypeStack.push(variableDataType);
                    }
                } else {
                    fileError("numArgMismatchif", new String[]{functionName.toUpperCase(), String.valueOf(expectedArgs)}, functionTree.getLine());
                }
            } else if (BuiltInFunctions.isFormRelatedFunction(functionName)) {
                if (valRestrictIntf != null) {
                    valRestrictIntf.validateRestrictFunction(functionName, "FORMRELATED_FUNCTION", null, functionTree.getLine());
                }
                correctFunctionSign(functionTree);
                // An empty type-31 child is removed as a bare receiver. A non-empty one names a
                // variable that must be an NView.
                if (functionTree.getChildCount() > 0 && functionTree.getChild(0).getType() == 31 && functionTree.getChild(0).getChildCount() <= 0) {
                    functionTree.deleteChild(0);
                } else if (functionTree.getChildCount() > 0 && functionTree.getChild(0).getType() == 31 && functionTree.getChild(0).getChildCount() > 0) {
                    String appVarName = functionTree.getChild(0).getChild(0).getText();
                    VariableDataType var = reference.getWfSymTable().getVariableDTypeInstance(appVarName);
                    if (!var.isNView()) {
                        fileError("funcNotApplicable", new String[]{functionName, appVarName}, functionTree.getLine());
                    }
                }
                // funcDetail holds the return type, the total parameter count, the compulsory
                // count and the parameter types, in that order. When the total is 0, arguments are
                // not checked at all.
                Object[] funcDetail = BuiltInFunctions.getBuiltInFunctionDetail(functionName, false);
                returnType = (String) funcDetail[0];
                CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
                int totalParams = (Integer) funcDetail[1];
                if (totalParams > 0) {
                    int compulsoryParam = (Integer) funcDetail[2];
                    if (argTree == null && compulsoryParam != 0) {
                        fileError("numArgMismatch", new String[]{functionName, String.valueOf(compulsoryParam)}, functionTree.getLine(), new String[]{functionName, String.valueOf(compulsoryParam)}, new String[]{functionName, String.valueOf(compulsoryParam)});
                    } else if ((argTree != null) && (argTree.getChildCount() >= compulsoryParam && argTree.getChildCount() <= totalParams)) {
                        String[] argParamTypes = (String[]) funcDetail[3];
                        String givenArgType = null;
                        String expectedArgType = null;
                        for (int argInd = 0; argInd < argTree.getChildCount(); argInd++) {
                            givenArgType = validateExpression((CommonTree) argTree.getChild(argInd)).getDataType();
                            expectedArgType = argParamTypes[argInd];
                            // An OBJECT argument satisfies any expected parameter type.
                            if (!givenArgType.equals(DataTypes.DelugeType.OBJECT.getTypeAsString()) && !givenArgType.equals(expectedArgType)) {
                                fileError("misMatchParamType", new String[]{String.valueOf(argInd + 1), functionName, expectedArgType, givenArgType}, functionTree.getLine(), new String[]{String.valueOf(argInd + 1), functionName, givenArgType, expectedArgType}, new String[]{expectedArgType, String.valueOf(argInd + 1), functionName});
                            }
                        }
                    } else {
                        fileError("numArgMismatch", new String[]{functionName, String.valueOf(compulsoryParam)}, functionTree.getLine(), new String[]{functionName, String.valueOf(compulsoryParam)}, new String[]{functionName, String.valueOf(compulsoryParam)});
                    }
                }
            } else if (FunctionsUtil.isOrgFunction(completeFunctionName)) {
                if (valRestrictIntf != null) {
                    valRestrictIntf.validateRestrictFunction(functionName, "ORGFUNCTION", null, functionTree.getLine());
                }
                if (BuiltInFunctions.isBlueprintRelatedFunc(completeFunctionName)) {
                    validateBlueprintFunc(completeFunctionName, functionTree);
                }
                returnType = validateStaticFunction(completeFunctionName, functionTree, null);
            } else if (DelugeFunctionUtil.isBuiltInFunction(functionName) && !DelugeFunctionUtil.isPackagedFunction(completeFunctionName)) {
                if (getAppBean() != null && getAppBean().isMigration() && (functionName.toLowerCase().equals("tolist") || functionName.toLowerCase().equals("tomap"))) {
                    fileError("toList OR toMap FUNCTION IN MIGRATION : LINE NO : " + functionTree.getLine(), functionTree.getLine());
                }
                String appliedVar = null;
                // A type-31 child with children names the variable the call is applied to. An
                // empty one is removed and marks the call as static.
                CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31);
                boolean isStatic = false;
                if (appNameVar != null && appNameVar.getChildCount() > 0) {
                    correctFunctionSign(functionTree);
                    appliedVar = functionTree.getChild(0).getText();
                } else if (appNameVar != null && appNameVar.getChildCount() == 0) {
                    functionTree.deleteChild(0);
                    isStatic = true;
                }
                // A function listed as static and called with its argument list as first child is
                // static even without a receiver node.
                if (!isStatic && functionTree.getChildCount() > 0 && functionTree.getChild(0).getType() == 33 && DelugeFunctionUtil.isStaticFunction(functionName)) {
                    isStatic = true;
                }
                if (isStatic) {
                    if (valRestrictIntf != null) {
                        valRestrictIntf.validateRestrictFunction(functionName, "BUILTINFUNCTION", null, functionTree.getLine());
                    }
                    returnType = validateStaticFunction(functionName, functionTree, null);
                } else if (DelugeFunctionUtil.isAggregateFunction(functionName) && (functionTree.getFirstChildWithType(33) != null || functionName.equals("count"))
                && (getAppBean().hasForm(appliedVar) || getWFSymTable().isNViewVariable(appliedVar) && (!RestrictionUtil.isSubFormAction(getWorkFlowAction()) || !"row".equalsIgnoreCase(functionTree.getChild(0).getText())) || 28 == functionTree.getChild(0).getType()
                || getFormBean() != null && getFormBean().hasNViewComp(appliedVar) && getFormBean().getNViewCompDetail(appliedVar).isSubForm())) {
                    // Rewrite the call as an aggregate record expression
                    CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33), aggregateTree = new CommonTree(new CommonToken(27, "AGGREGATERECORD")), aggregateFunc = new CommonTree(new CommonToken(678, functionName)), doTree = new CommonTree(new CommonToken(26,"DO"));
                    CommonTree appVarTree = (CommonTree) functionTree.getChild(0);
                    if(28 == appVarTree.getType()){
                        doTree.addChild(appVarTree);
                    } else {
                        doTree.addChild(new CommonTree(new CommonToken(810, appliedVar)));
                    }
                    aggregateFunc.addChild(doTree);
                    if (argumentsTree != null && argumentsTree.getChildCount() > 0) {
                        aggregateFunc.addChild(argumentsTree.getChild(0));
                    }
                    // Use the nearest type-29 ancestor, or a type-135 one when there is none. Its
                    // child index is where the grandparent's child is replaced.
                    CommonTree funcTree = (CommonTree) functionTree.getAncestor(29);
                    if (funcTree == null) {
                        funcTree = (CommonTree) functionTree.getAncestor(135);
                    }
                    int funcInd = funcTree.getChildIndex();
                    aggregateTree.addChild(aggregateFunc);
                    functionTree.getParent().getParent().setChild(funcInd, aggregateTree);
                    returnType = validateAggregateRecord(variableName, aggregateTree, dataTypeStack);
                } else if (functionName.toUpperCase().equals("GETALL") && (functionTree.getChild(0).getType() == 48 || functionTree.getChild(0).getType() == 191 || functionTree.getChild(0).getType() == 28 || getWFSymTable().isNViewVariable(appName) && namespace != null)) {
                    if (valRestrictIntf != null) {
                        valRestrictIntf.validateRestrictFunction(functionName, "FETCHFUNCTION", null, functionTree.getLine());
                    }
                    CommonTree funcTree = (CommonTree) functionTree.getAncestor(29);
                    int funcInd = funcTree.getChildIndex();
                    CommonTree fetchFieldData = (CommonTree) functionTree.getChild(0);
                    if (fetchFieldData.getType() == 48) {
                        // A type-136 FETCHALL node marks the fetch as returning all values.
                        fetchFieldData.addChild(new CommonTree(new CommonToken(136, "FETCHALL")));
                        returnType = validateCrDataObjectFieldTask(variableName, fetchFieldData, dataTypeStack, true);
                        funcTree = (CommonTree) fetchFieldData.getAncestor(29);
                        funcTree.getChildIndex();
                        funcTree = (CommonTree) funcTree.getParent();
                        funcTree.setChild(funcInd, fetchFieldData);
                    } else if (fetchFieldData.getType() == 191 || fetchFieldData.getType() == 28) {
                        funcTree = (CommonTree) functionTree.getParent().getParent();
                        fetchFieldData.addChild(new CommonTree(new CommonToken(136, "FETCHALL")));
                        funcTree.setChild(funcInd, fetchFieldData);
                        returnType = validateFetchField(fetchFieldData, dataTypeStack, true);
                    } else {
                        NView fetFrmSymTable = getNViewObjRef(appName);
                        if (!fetFrmSymTable.hasNViewComp(namespace)) {
                            fileError("varNotInFrm", namespace, functionTree.getLine());
                        }
                        CommonTree fetchField = new CommonTree(new CommonToken(28, "FETCHFIELD"));
                        CommonTree fetchData = new CommonTree(new CommonToken(810, appName));
                        fetchData.addChild(new CommonTree(new CommonToken(810, namespace)));
                        fetchField.addChild(fetchData);
                        fetchField.addChild(new CommonTree(new CommonToken(136, "FETCHALL")));
                        funcTree = (CommonTree) functionTree.getParent().getParent();
                        funcTree.setChild(funcInd, fetchField);
                        returnType = getNViewCompType(fetFrmSymTable, namespace);
                    }
                    // A Deluge type becomes its list type, since getAll yields many values.
                    returnType = OperatorConstants.isDelugeType(returnType) ? BuiltInFunctions.getListType(returnType) : returnType;
                } else {
                    if (valRestrictIntf != null) {
                        valRestrictIntf.validateRestrictFunction(functionName, "BUILTINFUNCTION", null, functionTree.getLine());
                    }
                    returnType = validateBasicBuiltInFunctions(functionTree, variableName, null , dataTypeStack);
                }
            } else if (DelugeFunctionUtil.isUrlFunction(functionName)) {
                if (valRestrictIntf != null) {
                    valRestrictIntf.validateRestrictFunction(functionName, "URLFUNCTION", null, functionTree.getLine());
                }
                returnType = validateUrlFunctions(functionName, functionTree);
            } else if (FunctionsUtil.isCypherFunction(completeFunctionName)) {
                if (valRestrictIntf != null) {
                    valRestrictIntf.validateRestrictFunction(completeFunctionName, "ENCRYPTION_FUNCTION", null, functionTree.getLine());
                }
                returnType = validatePackageFunction(completeFunctionName, functionTree);
            } else if (!DelugeFunctionUtil.isPackagedFunction(completeFunctionName) && !FunctionsUtil.isIntegrationFunction(functionName) && (getAppBean() == null || !getAppBean().getDsMeta().containsKey("DS_DATE") || DelugeFunctionUtil.Integ_Task_Alteration.getNewFunctionDetails(completeFunctionName) == null)) {
                if (BuiltInFunctions.isPortalFunction(completeFunctionName)) {
                    if (valRestrictIntf != null) {
                        valRestrictIntf.validateRestrictFunction(completeFunctionName, "PORTALFUNCTION", null, functionTree.getLine());
                    }
                    returnType = validatePortalFunction(completeFunctionName, functionTree);
                } else if (FunctionsUtil.isAlertFunction(completeFunctionName)) {
                    if (!isTask) {
                        fileError("voidFuncError", functionName, functionTree.getLine());
                    }
                    validateAlertFunction(completeFunctionName, functionTree);
                } else if (reference.getInvokeActionInterface() != null && reference.getInvokeActionInterface().isInvokeAction(completeFunctionName)) {
                    returnType = validateInvokeActionTask(completeFunctionName, functionTree);
                } else if (getAppBean().hasForm(namespace) && getAppBean().getNView(namespace).hasNViewComp(functionName)
                        && getAppBean().getNView(namespace).getNViewCompDetail(functionName).isSubForm()) {
                    returnType = getAppBean().getNView(namespace).getNViewCompDetail(functionName).getRefNView().getFormLinkName();
                    isSubFormCollection = true;
                    addToWorkflowSymbol(functionTree, variableName, returnType, dataTypeStack);
                    VariableDataType variableDataType = dataTypeStack.peek();
                    variableDataType.setNViewComponent(getAppBean().getNView(namespace).getNViewCompDetail(functionName));
                } else {
                    fileError("notAbleToFindFunc", functionName, functionTree.getParent().getLine());
                }
            } else {
                if (valRestrictIntf != null) {
                    valRestrictIntf.validateRestrictFunction(completeFunctionName, "INTEGRATION_FUNCTION",  null, functionTree.getLine());
                }
                restrictIntegrationTask(completeFunctionName, functionTree);
                returnType = validateIntegrationFunction(completeFunctionName, functionTree);
            }
            // A task used where a value is expected is an error.
            if (!isTask && DelugeFunctionUtil.isTask(functionName)) {
                fileError("taskNotAssignToVariable", new String[]{functionName}, functionTree.getLine());
            }
            // Group field types and subform collections have already pushed their entry, so they
            // are skipped here.
            if (!isTask && !isGroupFieldType(returnType) && !isSubFormCollection) {
                addToWorkflowSymbol(functionTree, variableName, returnType, dataTypeStack);
            }
        } catch (Exception e) {
            // Prefer the exception saved from the user-defined branch over the one just caught, so
            // a name that failed as a user function reports that failure first.
            userDefineFuncException = userDefineFuncException != null ? userDefineFuncException : e;
            throw userDefineFuncException;
        }
    }

  /**
   * Validates one function call by kind: function engine, portal, client task, if/ifnull,
   * form-related built-in or org function. Tasks get no return type, and the results of non-tasks
   * are registered in the workflow symbol table.
   */
  public void validateFunctionDRESpecific(CommonTree functionTree, boolean isTask, String variableName, Stack<VariableDataType> dataTypeStack) throws Exception {
    FunctionTreeFunctionsExtractor functionsExtractor = new FunctionTreeFunctionsExtractor(functionTree, reference);
    functionsExtractor.parseFunctionTree();
    FunctionTreeInteractor<DelugeReferencer> functionTreeInteractor = functionsExtractor.getFunctionTreeInteractor();
    String returnType = null;
    FunctionEngine functionEngine = reference.getFunctionEngine();
    boolean hasCompleteFunctionName = functionEngine.hasFullName(functionTreeInteractor.getFunctionFullName(), null);
    if (hasCompleteFunctionName) {
      returnType = validateFunctionEngineFunction(functionTree, functionTreeInteractor);
      // URL functions other than openUrl carry their resolved return type in an added RETURNTYPE
      // child.
      if (FunctionsUtil.isUrlFunction(functionTreeInteractor.getFunctionFullName()) && !functionTreeInteractor.getFunctionFullName().equalsIgnoreCase("openUrl")) {
        CommonTree returnTree = new CommonTree(new CommonToken(38, "RETURNTYPE"));
        returnTree.addChild(new CommonTree(new CommonToken(810, returnType)));
        functionTree.addChild(returnTree);
      }
      if (isTask) {
        // For a task, the return type is added to the parent node, so the call must have a parent.
        functionTree.getParent().addChild(new CommonTree(new CommonToken(810, returnType)));
      }
    } else if (BuiltInFunctions.isPortalFunction(functionTreeInteractor.getFunctionFullName())) {
      returnType = validatePortalFunction(functionTreeInteractor.getFunctionFullName(), functionTree);
    } else {
      if (isTask && OperatorConstants.isClientTask(functionTreeInteractor.getFunctionName())) {
        // The signature is corrected before child 0 is read as the field.
        correctFunctionSign(functionTree);
        CommonTree fieldTree = (CommonTree) functionTree.getChild(0);
        // Client tasks are only valid in client or subform workflow actions.
        if (!RestrictionUtil.isClientAction(getWorkFlowAction()) && !RestrictionUtil.isSubFormAction(getWorkFlowAction())) {
          fileError("onloadFunctions", fieldTree.getText(), fieldTree.getLine());
        }
        String fieldLinkName = fieldTree.getText();
        // For type 28 the field name sits one level deeper. An INPUT wrapper, matched in any case,
        // is dropped from the call.
        if (fieldTree.getType() == 28) {
          fieldTree = (CommonTree) fieldTree.getChild(0);
          if (fieldTree.getText().toUpperCase().equals("INPUT")) {
            functionTree.setChild(0, fieldTree.getChild(0));
          }
          fieldLinkName = fieldTree.getChild(0).getText();
        }
        if (!getFormBean().hasNViewComp(fieldLinkName)) {
          fileError("fieldNotExist", fieldLinkName, functionTree.getLine());
        }
        NViewComponent nviewComp = getFormBean().getNViewCompDetail(fieldLinkName);
        String lwrfunctionName = functionTreeInteractor.getFunctionName().toLowerCase();
        if (lwrfunctionName.equals("select".toLowerCase()) && !nviewComp.isSelectComponent()) {
          fileError("selectTaskUsage", functionTree.getLine());
        } else if (lwrfunctionName.equals("deselect".toLowerCase()) && !nviewComp.isSelectComponent()
            || (lwrfunctionName.equals("selectall".toLowerCase()) || lwrfunctionName.equals("deselectall".toLowerCase())) && !nviewComp.isMultiSelectComponent()) {
          fileError("deselectTaskUsage", functionTree.getLine());
        }
        Integer fieldComponentType = nviewComp.getComponentType();
        // Fields of component types 12, 13 and 29 take at most one argument, and it is validated.
        if (fieldComponentType.intValue() == 12 || fieldComponentType.intValue() == 13 || fieldComponentType.intValue() == 29) {
          CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
          if (argTree != null && argTree.getChildCount() > 1) {
            fileError("numArgMisMatchFunc", new String[] { functionTreeInteractor.getFunctionName(), "1", "" + argTree.getChildCount() }, functionTree.getLine());
          }
          if (argTree != null) {
            validateExpression((CommonTree) argTree.getChild(0));
          }
        }
        // selectall and deselectall on type 13 take no arguments.
        if (fieldComponentType.intValue() == 13 && (functionTreeInteractor.getFunctionName().toLowerCase().equals("selectall")
            || functionTreeInteractor.getFunctionName().toLowerCase().equals("deselectall"))) {
          CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
          if (argTree != null && argTree.getChildCount() > 0) {
            int argumentCount = argTree != null ? argTree.getChildCount() : 0;
            fileError("numArgMisMatchFunc", new String[] { functionTreeInteractor.getFunctionName(), "0", "" + argumentCount }, functionTree.getLine());
          }
        }
        // Client tasks leave here, so the task/return-type handling and addToWorkflowSymbol below
        // never run for them.
        return;
      }
      // The case-sensitive check catches if used as a task, while the conditional branch below
      // matches if in any case.
      if (isTask && functionTreeInteractor.getFunctionName().equals("if")) {
        fileError("Conditionalif", functionTree.getLine());
      } else if (ConstantsUtil.isConditionalStatement(functionTreeInteractor.getFunctionName())) {
        CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
        if (functionTreeInteractor.getFunctionName().toLowerCase().equals("if")) {
          // if needs exactly three arguments. The condition is validated only for its errors and
          // its type is dropped. The result takes the branch type when both branches agree and
          // OBJECT otherwise, so NUMBER and STRING give OBJECT.
          if (argumentsTree != null && argumentsTree.getChildCount() == 3) {
            validateExpression((CommonTree) argumentsTree.getChild(0)).getDataType();
            String expressionType1 = validateExpression((CommonTree) argumentsTree.getChild(1)).getDataType();
            String expressionType2 = validateExpression((CommonTree) argumentsTree.getChild(2)).getDataType();
            if (!expressionType1.equals(expressionType2)) {
              expressionType1 = "OBJECT";
            }
            returnType = expressionType1;
          } else {
            fileError("numArgMismatchif", new String[] { functionTreeInteractor.getFunctionName().toUpperCase(), "3" }, functionTree.getLine());
          }
        } else if (functionTreeInteractor.getFunctionName().toLowerCase().equals("ifnull")) {
          // ifnull follows the same rule with two arguments: matching types are kept, and
          // differing types give OBJECT.
          if (argumentsTree != null && argumentsTree.getChildCount() == 2) {
            String expressionType1 = validateExpression((CommonTree) argumentsTree.getChild(0)).getDataType();
            String expressionType2 = validateExpression((CommonTree) argumentsTree.getChild(1)).getDataType();
            if (!expressionType1.equals(expressionType2)) {
              expressionType1 = "OBJECT";
            }
            returnType = expressionType1;
          } else {
            fileError("numArgMismatchif", new String[] { functionTreeInteractor.getFunctionName().toLowerCase(), "2" }, functionTree.getLine());
          }
        }
      } else if (BuiltInFunctions.isFormRelatedFunction(functionTreeInteractor.getFunctionName())) {
        // An empty type-31 first child is removed. Otherwise its first child names a variable that
        // must be an NView.
        if (functionTree.getChildCount() > 0 && functionTree.getChild(0).getType() == 31 && functionTree.getChild(0).getChildCount() <= 0) {
          functionTree.deleteChild(0);
        } else if (functionTree.getChildCount() > 0 && functionTree.getChild(0).getType() == 31 && functionTree.getChild(0).getChildCount() > 0) {
          String appVarName = functionTree.getChild(0).getChild(0).getText();
          VariableDataType var = reference.getWfSymTable().getVariableDTypeInstance(appVarName);
          if (!var.isNView()) {
            fileError("funcNotApplicable", new String[] { functionTreeInteractor.getFunctionName(), appVarName }, functionTree.getLine());
          }
        }
        // Detail layout: return type, total params, compulsory params, param types
        Object[] funcDetail = BuiltInFunctions.getBuiltInFunctionDetail(functionTreeInteractor.getFunctionName(), false);
        returnType = (String) funcDetail[0];
        CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
        // Arity is only checked when the function declares parameters. With 1 compulsory and 3
        // total, 1 to 3 arguments are accepted. A missing argument list is accepted only when no
        // parameter is compulsory.
        int totalParams = (Integer) funcDetail[1];
        if (totalParams > 0) {
          int compulsoryParam = (Integer) funcDetail[2];
          if (argTree == null && compulsoryParam != 0) {
            fileError("numArgMismatch", null, functionTree.getLine(), new String[] { functionTreeInteractor.getFunctionName().toLowerCase(), "" + compulsoryParam },
                new String[] { functionTreeInteractor.getFunctionName(), "" + compulsoryParam });
          } else if (argTree != null && argTree.getChildCount() >= compulsoryParam && argTree.getChildCount() <= totalParams) {
            String[] argParamTypes = (String[]) funcDetail[3];
            String givenArgType = null;
            String expectedArgType = null;
            for (int argInd = 0; argInd < argTree.getChildCount(); argInd++) {
              givenArgType = validateExpression((CommonTree) argTree.getChild(argInd)).getDataType();
              expectedArgType = argParamTypes[argInd];
              // An OBJECT argument is accepted for any expected parameter type.
              if (!givenArgType.equals(DataTypes.DelugeType.OBJECT.getTypeAsString()) && !givenArgType.equals(expectedArgType)) {
                fileError("misMatchParamType", new String[] { String.valueOf(argInd + 1), functionTreeInteractor.getFunctionName(), expectedArgType, givenArgType }, functionTree.getLine(),
                    new String[] { String.valueOf(argInd + 1), functionTreeInteractor.getFunctionName(), givenArgType, expectedArgType },
                    new String[] { expectedArgType, String.valueOf(argInd + 1), functionTreeInteractor.getFunctionName() });
              }
            }
          } else {
            fileError("numArgMismatch", null, functionTree.getLine(), new String[] { functionTreeInteractor.getFunctionName().toLowerCase(), "" + compulsoryParam },
                new String[] { functionTreeInteractor.getFunctionName(), "" + compulsoryParam });
          }
        }
      } else if (FunctionsUtil.isOrgFunction(functionTreeInteractor.getFunctionFullName())) {
        returnType = validateStaticFunction(functionTreeInteractor.getFunctionFullName(), functionTree, null);
      } else {
        fileError("notAbleToFindFunc", functionTreeInteractor.getFunctionFullName(), functionTree.getParent().getLine());
      }
    }
    // Tasks yield no return type even when one was resolved above.
    if (isTask) {
      returnType = null;
    }
    // A task cannot be used as a value.
    if (!isTask && DelugeFunctionUtil.isTask(functionTreeInteractor.getFunctionName())) {
      fileError("taskNotAssignToVariable", new String[] { functionTreeInteractor.getFunctionName() }, functionTree.getLine());
    }
    if (!isTask) {
      addToWorkflowSymbol(functionTree, variableName, returnType, dataTypeStack);
    }
  }

  /**
   * Rewrites the call into a USERDEFFUNCTION node, checks the arguments against the declared
   * parameters and returns the declared return type. functeDetails must contain appLinkName.
   */
  private String validateUserDefinedFunction(Hashtable<String, Object> functeDetails, CommonTree childTree, String type) throws Exception {
    throwFormulaError(childTree);
    // Wrapper nodes of type 29 and then 130 are unwrapped, so a call that has already been wrapped
    // is handled the same way.
    if (childTree.getType() == 29) {
      childTree = (CommonTree) childTree.getChild(0);
    }
    if (childTree.getType() == 130) {
      childTree = (CommonTree) childTree.getChild(0);
    }
    type = childTree.getText();
    String functionReturnType = null;
    Long appid = (Long) functeDetails.get("appID");
    String appLinkName = (String) functeDetails.get("appLinkName");
    // Hyphens in the app link name become underscores here, which is the reverse of what
    // isUserDefinedFunc does before its lookup.
    appLinkName = appLinkName.replaceAll("-", "_");
    CommonTree parentTree = (CommonTree) childTree.getParent();
    // The node to rewrite is the parent when it is type 29 or 32, and the grandparent otherwise.
    parentTree = parentTree.getType() != 29 && parentTree.getType() != 32 ? (CommonTree) parentTree.getParent() : parentTree;
    // Wrap the function name in a USERDEFFUNCTION node, adding app and namespace where needed
    CommonTree newTree = new CommonTree(new CommonToken(130, "USERDEFFUNCTION"));
    newTree.addChild(childTree);
    // An app name child is added only for functions belonging to another app.
    if (!appLinkName.equals(getAppBean().getAppLinkName())) {
      CommonTree appTree = new CommonTree(new CommonToken(31, "APPNAME_VAR"));
      appTree.addChild(new CommonTree(new CommonToken(810, appLinkName)));
      newTree.addChild(appTree);
    }
    String orgNameSpace = (String) functeDetails.get("nameSpace");
    if (orgNameSpace != null && !orgNameSpace.trim().equals("")) {
      CommonTree newNameSpaceTree = new CommonTree(new CommonToken(37, "NAMESPACE"));
      newNameSpaceTree.addChild(new CommonTree(new CommonToken(810, orgNameSpace)));
      newTree.addChild(newNameSpaceTree);
    }
    CommonTree funcTree = (CommonTree) parentTree.getParent();
    // When the grandparent is of type 20 or 21, the wrapped name goes into slot 1 inside a
    // FUNCTIONNODE. Otherwise it replaces slot 0 of the parent.
    if (funcTree != null && (funcTree.getType() == 20 || funcTree.getType() == 21)) {
      CommonTree newfuncTree = new CommonTree(new CommonToken(135, "FUNCTIONNODE"));
      newfuncTree.addChild(newTree);
      parentTree.setChild(1, newfuncTree);
    } else {
      parentTree.setChild(0, newTree);
    }
    functionReturnType = (String) functeDetails.get("returnType");
    CommonTree argumentsTree = (CommonTree) childTree.getFirstChildWithType(33);
    Hashtable<Integer, String> fieldtypes = null;
    List<HashMap> paramNameType = null;
    if (functeDetails.containsKey("params")) {
      fieldtypes = (Hashtable<Integer, String>) functeDetails.get("params");
      paramNameType = (List<HashMap>) functeDetails.get("paramDetail");
    }
    String completeFuncName = FunctionsUtil.getCompleteFunctionName(appLinkName, orgNameSpace, type);
    // Arguments are only checked when the declaration lists parameters, and the count must match
    // exactly, so optional parameters are not allowed here.
    if (argumentsTree != null && fieldtypes != null) {
      if (argumentsTree.getChildCount() == fieldtypes.size()) {
        String argDataType = null;
        for (int i = 0; i < fieldtypes.size(); i++) {
          String paramType = fieldtypes.get(i);
          // Parameter types are keyed 0 to size-1, and every index in that range must be present.
          argDataType = fieldtypes.get(i).toUpperCase();
          CommonTree argTree = (CommonTree) argumentsTree.getChild(i);
          VariableDataType vardt = validateExpression(argTree);
          String foundDataType = null;
          // Group-field values are treated as STRING when matched against the declared type.
          if (vardt.isGroupFieldType()) {
            foundDataType = "STRING";
          }
          foundDataType = foundDataType == null ? vardt.getDataType() : foundDataType;
          // For a non-Deluge declared type the comparison ignores case. NULL and any pair allowed
          // by skipAssignCombination also pass.
          if (!OperatorConstants.isDelugeType(argDataType)) {
            foundDataType = foundDataType.toUpperCase();
            if (!foundDataType.equals(DataTypes.DelugeType.NULL_TYPE.getTypeAsString()) && (!argDataType.equalsIgnoreCase(foundDataType))
                && !OperatorConstants.skipAssignCombination(paramType, foundDataType)) {
              fileError("misMatchParamType", new String[] { (i + 1) + "", type, paramType, foundDataType }, argumentsTree.getLine(), new String[] { (i + 1) + "", completeFuncName,
                  foundDataType, paramType }, new String[] { paramType, (i + 1) + "", completeFuncName });
            }
          } else {
            // For Deluge types, OBJECT arguments are also accepted, and a TIMESTAMP may be passed
            // where TIME is declared.
            if (!foundDataType.equals(DataTypes.DelugeType.NULL_TYPE.getTypeAsString()) && !argDataType.equals(foundDataType) && !foundDataType.equals(DataTypes.DelugeType.OBJECT.getTypeAsString())
                && !OperatorConstants.skipAssignCombination(argDataType, foundDataType)
                && !(foundDataType.equals(DataTypes.DelugeType.TIMESTAMP.getTypeAsString()) && argDataType.equals(DataTypes.DelugeType.TIME.getTypeAsString()))) {
              fileError("misMatchParamType", new String[] { (i + 1) + "", type, argDataType, foundDataType }, argumentsTree.getLine(), new String[] { (i + 1) + "", completeFuncName,
                  foundDataType, argDataType }, new String[] { argDataType, (i + 1) + "", completeFuncName });
            }
          }
        }
      } else {
        fileError("numArgMismatch", new String[] { type, fieldtypes.size() + "" }, childTree.getLine(), new String[] { type, fieldtypes.size() + "" }, new String[] { type, fieldtypes.size() + "" });
      }
    } else if (argumentsTree == null && fieldtypes != null && fieldtypes.size() > 0) {
      fileError("numArgMismatch", new String[] { type, fieldtypes.size() + "" }, childTree.getLine(), new String[] { type, fieldtypes.size() + "" }, new String[] { type, fieldtypes.size() + "" });
    } else if (argumentsTree != null && argumentsTree.getChildCount() > 0) {
      fileError("noArgNeeded", new String[] { type }, argumentsTree.getLine(), new String[] { type }, null);
    }
    return functionReturnType;
  }

  /**
   * Returns the details of a user-defined function, or null when none is found.
   */
  public Hashtable<String, Object> isUserDefinedFunc(CommonTree tochangeTree, String funcName) throws Exception {
    SymbolTable appBean = getAppBean();
    if (tochangeTree.getType() == 29) {
      tochangeTree = (CommonTree) tochangeTree.getChild(0);
    }
    if (tochangeTree.getType() == 130) {
      tochangeTree = (CommonTree) tochangeTree.getChild(0);
    }
    funcName = tochangeTree.getText();
    // The first child of the name node carries the app and namespace qualifiers.
    CommonTree nameSpaceTree = (CommonTree) tochangeTree.getChild(0);
    String appLinkName = null;
    String nameSpace = null;
    if (nameSpaceTree != null && nameSpaceTree.getChildCount() > 0) {
      appLinkName = nameSpaceTree.getChild(0).getText();
      if (nameSpaceTree.getChild(1) != null && nameSpaceTree.getChild(1).getType() == 37 && nameSpaceTree.getChild(1).getChildCount() > 0) {
        nameSpace = nameSpaceTree.getChild(1).getChild(0).getText();
      } else if (nameSpaceTree.getType() == 28 && nameSpaceTree.getChild(0).getChildCount() > 0) {
        nameSpace = nameSpaceTree.getChild(0).getChild(0).getText();
      } else if (nameSpaceTree.getType() == 191 && nameSpaceTree.getChild(0).getChildCount() > 1) {
        CommonTree nameSpTree = (CommonTree) nameSpaceTree.getChild(0);
        nameSpace = nameSpTree.getChild(0).getText() + "." + nameSpTree.getChild(1).getText();
      }
    } else if (nameSpaceTree != null && nameSpaceTree.getChildCount() == 0 && nameSpaceTree.getType() != 31) {
      appLinkName = nameSpaceTree.getText();
    }
    // THISAPP, in any case, stands for the current app and clears the qualifier. The namespace is
    // only cleared when the app name was not THISAPP.
    if (appLinkName != null && appLinkName.toUpperCase().equals("THISAPP")) {
      appLinkName = null;
    } else if (nameSpace != null && nameSpace.toUpperCase().equals("THISAPP")) {
      nameSpace = null;
    }
    String completeFuncName = nameSpace != null ? nameSpace + "." + funcName : funcName;
    String newAppLinkName = null;
    if (appLinkName != null) {
      // Underscores go back to hyphens before the app lookup; validateUserDefinedFunction turns
      // them into underscores again when it builds the tree.
      newAppLinkName = appLinkName.contains("_") ? appLinkName.replaceAll("_", "-") : appLinkName;
      if (reference.getSymbolTable().isValidApp(newAppLinkName)) {
        newAppLinkName = reference.getExternal().getProperAppLinkName(appBean.getAppLinkName(), newAppLinkName, appBean);
      }
    }
    Long appID = reference.getExternal().getAppIdOfFunction(newAppLinkName, true);
    // With no app ID on either side, a name absent from the app bean means the function is not
    // user-defined.
    if (appBean != null && appBean.getAppID() == null && appID == null) {
      boolean isUserDefinedFunction = appBean.isFuncNamePresent(completeFuncName);
      if (!isUserDefinedFunction) {
        return null;
      }
    }
    Hashtable<String, Object> functionDetails = appBean != null ? appBean.populateFunctionDetails(appLinkName, funcName, nameSpace) : null;
    if (functionDetails == null) {
      // A lazily loaded function has no details until its signature has been validated, so
      // validateFuncSign must run before the second populateFunctionDetails call.
      if (appBean != null && appBean.isFuncInLazyLoad(completeFuncName)) {
        CommonTree funcTree = appBean.getLazyFuncTree(completeFuncName);
        validateFuncSign(funcTree, false);
        functionDetails = appBean.populateFunctionDetails(appLinkName, funcName, nameSpace);
      }
    }
    // Without an app ID, the workflow symbol table is flagged to need lazy function details.
    if (appBean != null && appBean.getAppID() == null) {
      if (!getWFSymTable().isLazyFuncDetail()) {
        getWFSymTable().setLazyFuncDetail(true);
      }
    }
    return functionDetails;
  }

	/*
	 * Validates built-in task calls on list, map, collection and file expressions. Each check confirms
	 * the receiver's type, that the argument count lies between the compulsory and total counts for
	 * the task, and each argument's type at its position.
	 */

	private void validateListTask(String funcName, CommonTree func) throws Exception {
		CommonTree functionDef = (CommonTree) func.getChild(0);
		String variableName = functionDef.getText();

		CommonTree appFunc = (CommonTree) functionDef.getFirstChildWithType(37);
		if (appFunc != null) {
			fileError("invExprAppFunc", func.getLine());
		}
		
		CommonTree getFunc = functionDef;
		String fieldLinkName = null;
		if(getFunc.getChildCount() == 0) {
			fieldLinkName = getFunc.getText();
		}
		else if(getFunc.getType() == 28) {
			getFunc = (CommonTree)getFunc.getChild(0);
			// The field link name is taken only when the getter's first node reads "input" in
			// lower case; for any other record variable it stays null and the restriction check
			// below is skipped.
			fieldLinkName = getFunc.getText().equals("INPUT".toLowerCase()) ? (getFunc.getChild(0) != null ? getFunc.getChild(0).getText() : null) : null;
		}
		// Only "add" on a field of the current form is passed to the restriction check, reported
		// as a BUILTINFUNCTION.
		if(fieldLinkName != null && this.getFormBean() != null && this.getFormBean().hasNViewComp(fieldLinkName) && funcName.equals("add")) {
			ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
			if(validationRestrictionInterface != null) {
				validationRestrictionInterface.validateRestrictFunction(funcName, "BUILTINFUNCTION",this.getFormBean().getNViewCompDetail(fieldLinkName), func.getLine());
			}
		}
		String variableDataType = this.validateExpression(functionDef).getDataType();

		if (variableDataType == null) {
			fileError("undefinedVariable", variableName, func.getLine());
		}

		if (!FunctionsUtil.isList(variableDataType)
				&& !variableDataType.contains("OBJECT")) {
			fileError("funcApplicableTo", new String[] { funcName, variableName, variableDataType, "LIST" }, func.getLine());
		}

		CommonTree arguments = (CommonTree) func.getFirstChildWithType(33);
		int totalArg = DelugeFunctionUtil.getTotalArgumentInTask(funcName);
		// A call with no argument node counts as zero arguments.
		int argCnt = arguments != null ? arguments.getChildCount() : 0;

		// The accepted range is inclusive: with 1 compulsory and 2 total, either 1 or 2 arguments
		// pass. A task whose total is 0 takes no arguments, so any argument there is a mismatch.
		if (totalArg > 0) {
			int reqArg = DelugeFunctionUtil.getCompulsoryArgumentsInTask(funcName);

			if (argCnt >= reqArg && argCnt <= totalArg) {
				for (int argInd = 0; argInd < argCnt; argInd++) {
					CommonTree argVal = (CommonTree) arguments.getChild(argInd);
					String argType =this.validateExpression(argVal).getDataType();
					DelugeFunctionUtil.validateTaskArgType(funcName, variableDataType, argType, argInd, func);
				}
			} else {
				fileError("numArgMismatch",
						new String[] { funcName, String.valueOf(reqArg) },
						func.getLine(), new String[] { funcName, String.valueOf(reqArg) }, new String[] { funcName, String.valueOf(reqArg) });
			}

		} else if (argCnt > 0) {
			int reqArg = DelugeFunctionUtil.getCompulsoryArgumentsInTask(funcName);

			fileError("numArgMismatch",
					new String[] { funcName, String.valueOf(reqArg) },
					arguments.getLine(), new String[] { funcName, String.valueOf(reqArg) }, new String[] { funcName, String.valueOf(reqArg) });
		}
	}

	private void validateMapTask(String funcName, CommonTree func) throws Exception {
		CommonTree functionDef = (CommonTree) func.getChild(0);
		String variableName = functionDef.getText();
		// The receiver's type is checked as a list of types, so "MAP" must be a whole element
		// rather than part of a type name.
		List variableDataType = this.validateExpression(functionDef).getDataTypeList();
		
		if (variableDataType == null) {
			fileError("undefinedVariable", variableName, func.getLine());
		}
		
		if (!variableDataType.contains("MAP") && !variableDataType.contains("OBJECT")) {
			fileError("funcApplicableTo", new String[] { funcName, variableName, variableDataType.toString(), "MAP" }, func.getLine());
		}
		
		// Arguments are read from the call's second child.
		CommonTree arguments = (CommonTree) func.getChild(1);
		int totalArg = DelugeFunctionUtil.getTotalArgumentInTask(funcName);
		int argCnt = arguments != null ? arguments.getChildCount() : 0;
		
		if(totalArg > 0) {
			int reqArg = DelugeFunctionUtil.getCompulsoryArgumentsInTask(funcName);
			if (argCnt >= reqArg && argCnt <= totalArg) {
				for (int i = 0; i < argCnt; i++) {
					CommonTree argVal = (CommonTree) arguments.getChild(i);
					String argType =this.validateExpression(argVal).getDataType();
					DelugeFunctionUtil.validateTaskArgType(funcName, "MAP", argType, i, func);
					// put with a single argument only accepts a map
					if(funcName.toUpperCase().equals("put".toUpperCase()) && argCnt == 1 && !argType.equals("MAP") && !argType.equals("OBJECT")) {
						// This throws instead of filing an error, so validation of this call stops
						// at the first argument that is not a map.
						throw new PopulateException("mismatchDTForFunc",new String[]{Integer.toString(i+1),funcName,"MAP",argType},func.getLine());
					}
				}
			} else {
				// put with a single argument only accepts a map
				if (funcName.toUpperCase().equals("put".toUpperCase()) && argCnt == 1) {
					CommonTree argVal = (CommonTree) arguments.getChild(0);
					String argType = this.validateExpression(argVal).getDataType();
					if (!argType.equals("MAP")
							&& !argType.equals("OBJECT")) {
						throw new PopulateException("mismatchDTForFunc", new String[] { Integer.toString(1), funcName, "MAP", argType },
								func.getLine());
					}
				} else {
					fileError("numArgMismatch", new String[] { funcName, String.valueOf(reqArg) },
							func.getLine(), new String[] { funcName, String.valueOf(reqArg) }, new String[] { funcName, String.valueOf(reqArg) });
				}
			}
		}
		else if(argCnt > 0) {
			int reqArg = DelugeFunctionUtil.getCompulsoryArgumentsInTask(funcName);
			fileError("numArgMismatch", new String[] { funcName, String.valueOf(reqArg) },
					arguments.getLine(), new String[] { funcName, String.valueOf(reqArg) }, new String[] { funcName, String.valueOf(reqArg) });
		}
	}

	private String validateCollectionTask(String funcName, CommonTree func) throws Exception {
		CommonTree functionDef = (CommonTree) func.getChild(0);
		String type = null;
		// Application variables are read from the name itself. "variables.count" splits into 2
		// parts, giving group "$default" and variable "count". "variables.g1.count" splits into 3,
		// giving group "g1" and variable "count".
		if (functionDef.getChildCount() > 1 && functionDef.getChild(0).getText().equalsIgnoreCase("THISAPP") && functionDef.getChild(1).getChild(0).getText().toUpperCase().startsWith("VARIABLES")) {
			CommonTree nameSpaceTree = (CommonTree) functionDef.getChild(1).getChild(0);
			String[] data = nameSpaceTree.getText().split("\\.");
			String groupName = "$default";
			int variableIndex = 1; 
			if(data.length == 3) {
				groupName = data[variableIndex];
				variableIndex++;
			}
			String variableName = data[variableIndex];
			if (reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable("THISAPP.VARIABLES", groupName, variableName)) {
				SpecialVariable variable = reference.getSpecialVariableFactory()
						.getSpecialVariable("THISAPP.VARIABLES", groupName, variableName);
				type = variable.getSpecialDatatType()
						.getDisplayType();
			} else {
				boolean isDefaultGroup = "$default".equals(groupName);
				boolean isGroupExists = reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasGroup(groupName);
				// The message names the narrowest missing piece: the default group, a group that
				// does not exist, or a variable missing from a group that exists.
				String messageKey = isDefaultGroup ? "specialVariableNotExistsError"
						: !isGroupExists ? "specialVariableGroupNotExistsError"
								: "specialVariableGroupExistsAndVariableNotExistsError";
				fileError(messageKey, new String[] { "Application Variable", variableName, groupName },
						functionDef.getLine());
			}
		} else {
			CommonTree appFunc = (CommonTree) functionDef.getFirstChildWithType(37);
			if (appFunc != null) {
				fileError("invExprAppFunc", func.getLine());
			}
			VariableDataType variableDataType = this.validateExpression(functionDef);
			type = variableDataType.getDataType();
		}
		String variableName = functionDef.getText();
		if (type == null) {
			fileError("undefinedVariable", variableName, func.getLine());
		}
		// A receiver that is not a collection can still be a subform field. The field is named by
		// the leftmost leaf under the expression, and the form is found through the data type of
		// the record variable.
		if (!type.contains("COLLECTION") && !type.contains("OBJECT")) {
			CommonTree getFunc = functionDef;
			while(getFunc.getChildCount() > 0) {
				getFunc = (CommonTree) getFunc.getChild(0);
			}
			try {
				if (!this.getAppBean().getNView(getWFSymTable().getVariables().get(functionDef.getChild(0).getText()).getDataType())
						.hasNViewComp(getFunc.getText())
						&& !this.getAppBean()
								.getNView(
										getWFSymTable().getVariables().get(functionDef.getChild(0).getText())
												.getDataType())
								.getNViewCompDetail(getFunc.getText())
								.isSubForm()) {
					fileError("funcApplicableTo",
							new String[] { funcName, variableName, type.toString(), "COLLECTION" },
							func.getLine());
				}
				if (!getNViewObjRef(functionDef.getChild(0).getText()).hasNViewComp(getFunc.getText()) || !getNViewObjRef(functionDef.getChild(0).getText()).getNViewCompDetail(getFunc.getText()).isSubForm()) {
					fileError("funcApplicableTo",
							new String[] { funcName, variableName, type.toString(), "COLLECTION" },
							func.getLine());
				}
			} catch (PopulateException ex) {
				throw ex;
			} catch (Exception ex) {
				// No need to handle.
			}
			// For a fetched record (not "input"), insert and clear on a subform field are checked
			// as SUBFORM_INSERT or SUBFORM_CLEAR against the subform's referenced form.
			if(functionDef.getType() == 28) {
				//Subform validation if getfunc	
				CommonTree varDefTree = (CommonTree)functionDef.getChild(0);
				String fetVarName = varDefTree.getText();
				CommonTree lookupTree = (CommonTree)varDefTree.getChild(0);
				String fieldLinkName = lookupTree.getText();
				if(!fetVarName.equals("INPUT".toLowerCase())){
					NView fetFrmSymTable = getNViewObjRef(fetVarName);
					NViewComponent fieldDet = fetFrmSymTable.getNViewCompDetail(fieldLinkName);
					
					if(fieldDet.isSubForm() && (funcName.equals("insert") || funcName.equals("clear")))	{
						String restrictedTask = funcName.equals("insert") ? "SUBFORM_INSERT" : "SUBFORM_CLEAR";
						ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
						if(validationRestrictionInterface != null) {
							validationRestrictionInterface.validateDataAccessRestriction(restrictedTask, fieldDet.getRefNView(), functionDef.getLine());
						}
					}
				}
				
			}
		}
		CommonTree arguments = (CommonTree) func.getFirstChildWithType(33);
		int argCnt = arguments != null ? arguments.getChildCount() : 0;
		// Tasks that take an array of arguments get an upper bound equal to the count given, so
		// only the compulsory minimum limits them.
		int totalArg = DelugeFunctionUtil.hasArray(funcName) ? argCnt
				: DelugeFunctionUtil.getTotalArgumentInTask(funcName);
		int reqArg = DelugeFunctionUtil.getCompulsoryArgumentsInTask(funcName);

		// With no arguments, an error is filed only when the task has compulsory ones.
		if (totalArg > 0 && argCnt > 0) {
			if (argCnt >= reqArg && argCnt <= totalArg) {
				for (int argInd = 0; argInd < argCnt; argInd++) {
					CommonTree argVal = (CommonTree) arguments.getChild(argInd);
					// A node of type 13 holds a key and a value. Both are checked against the task
					// at the same argument position.
					if(argVal.getType() == 13) {

						CommonTree keyTree = (CommonTree) argVal.getChild(0);
						CommonTree valueTree = (CommonTree) argVal.getChild(1);
						
						String keyargType = this.validateExpression(keyTree).getDataType();
						String valargType = this.validateExpression(valueTree).getDataType();
						
						DelugeFunctionUtil.validateTaskArgType(funcName, type, keyargType, argInd, func);
						DelugeFunctionUtil.validateTaskArgType(funcName, type, valargType, argInd, func);
						
					}
					else {
						String argType = this.validateExpression(argVal).getDataType();
						DelugeFunctionUtil.validateTaskArgType(funcName, type, argType, argInd, func);
					}
				}
			} else {
				fileError("numArgMismatchReqFnd", new String[] { funcName, Integer.toString(reqArg),
						Integer.toString(argCnt) }, func.getLine());
			}
		} else if (argCnt > 0 || reqArg > 0) {
			fileError("numArgMismatchReqFnd",
					new String[] { funcName, Integer.toString(reqArg), Integer.toString(argCnt) },
					func.getLine());
		}
		return type;
	}

	private String validateFunctionEngineFunction(CommonTree funcTree, FunctionTreeInteractor<DelugeReferencer> funcInteractor) throws Exception {
		String[] returnType = reference.getFunctionEngine().validateFunctionAndGetReturnTypes(funcInteractor, reference.getDatatypeFactory());
		// Only the first return type is used; null means the function engine returned none.
		return returnType != null ? returnType[0] : null;
	}

	private void validateFileTask(String funcName, CommonTree func) throws Exception {
		try {
			CommonTree functionDef = (CommonTree) func.getChild(0);
			String variableName = functionDef.getText();
			CommonTree appFunc = (CommonTree) functionDef.getFirstChildWithType(37);
			if (appFunc != null) {
				fileError("invExprAppFunc", func.getLine());
			}
			String variableDataType = this.validateExpression(functionDef).getDataType();
			if (variableDataType == null) {
				fileError("undefinedVariable", variableName, func.getLine());
			}
			// A file task accepts file or object receivers, and the error names OBJECT as the
			// expected type.
			if (!variableDataType.contains("OBJECT")
					&& !variableDataType.contains("FILE")) {
				fileError("funcApplicableTo", new String[] { funcName, variableName, variableDataType,
						"OBJECT" }, func.getLine());
			}
			CommonTree arguments = (CommonTree) func.getFirstChildWithType(33);
			int argCnt = arguments != null ? arguments.getChildCount() : 0;
			int totalArg = DelugeFunctionUtil.getTotalArgumentInTask(funcName);

			if (totalArg > 0) {
				int compArgCnt = DelugeFunctionUtil.getCompulsoryArgumentsInTask(funcName);
				if (argCnt >= compArgCnt && argCnt <= totalArg) {
					for (int argInd = 0; argInd < argCnt; argInd++) {
						CommonTree argVal = (CommonTree) arguments.getChild(argInd);
						String argType = this.validateExpression(argVal).getDataType();
						DelugeFunctionUtil.validateTaskArgType(funcName, variableDataType, argType, argInd, func);
					}
				} else {
					fileError("numArgMismatch", new String[] { funcName, String.valueOf(compArgCnt) },
							func.getLine(), new String[] { funcName, String.valueOf(compArgCnt) }, new String[] { funcName, String.valueOf(compArgCnt) });
				}
			} else if (argCnt > 0) {
				int compArgCnt = DelugeFunctionUtil.getCompulsoryArgumentsInTask(funcName);
				fileError("numArgMismatch", new String[] { funcName, String.valueOf(compArgCnt) },
						arguments.getLine(), new String[] { funcName, String.valueOf(compArgCnt) }, new String[] { funcName, String.valueOf(compArgCnt) });
			}

		} catch (Exception ex) {
			// The exception is logged and then rethrown, so the caller still sees the failure.
			LOGGER.log(Level.SEVERE, "[ExpressionValidator] [validateFileTask] ::: exception trace ", ex);
			throw ex;
		}
	}

	private String validateInvokeActionTask(String completeFunctionName, CommonTree functionTree) throws Exception {
		CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33); // parameter of the function
		String connection = extractConnectionName(argumentsTree);
		String functionName;
		InvokeActionInterface invokeActionInterface = reference.getInvokeActionInterface();
		// Element 2 is the name used in error messages. Element 0 is the value shown with
		// actionNotFound.
		functionName = invokeActionInterface.getDelugeServiceAndVersion(completeFunctionName)[2];
		try {
			invokeActionInterface.invokeActionValidation(reference.getSymbolTable(), connection, completeFunctionName);
			List<ActionElementsBean> actionElements = invokeActionInterface.getActionElements(connection, completeFunctionName);
			if (actionElements == null || actionElements.size() == 0) {
				fileError("actionNotFound", new String[] {functionName, invokeActionInterface.getDelugeServiceAndVersion(completeFunctionName)[0]}, functionTree.getLine());
			}
			if(argumentsTree != null && argumentsTree.getChildCount() > actionElements.size()) {
				fileError("numArgMisMatchFunc",new String[] {functionName, String.valueOf(actionElements.size()), String.valueOf(argumentsTree.getChildCount())}, functionTree.getLine());
			}
			// Keyed by sequence number. Positional arguments are looked up from index 1, so
			// sequence numbers are expected to start at 1.
			Map<Integer, ActionElementsBean> positionMap = new TreeMap<>();
			Map<String, ActionElementsBean> nameMap = new HashMap<>();
	
			// Store action elements in maps for quick lookup
			for (int actEle = 0; actEle < actionElements.size(); actEle++) {
				ActionElementsBean actionElement = actionElements.get(actEle);
				positionMap.put(actionElement.getSequenceNumber(), actionElement);
				nameMap.put(actionElement.getName(), actionElement);
			}
	
			// Track provided arguments to check for duplicates
			Map<String, String> providedArgs = new HashMap<>();
			int positionalIndex = 1;
	
			for (int i = 0; argumentsTree != null && i < argumentsTree.getChildCount(); i++) {
				CommonTree arg = (CommonTree) argumentsTree.getChild(i);
				// Named argument: key and value as children
				if (13 == arg.getType()) {
					CommonTree keyNode = (CommonTree) arg.getChild(0);
					CommonTree valueNode = (CommonTree) arg.getChild(1);
					if (keyNode == null || valueNode == null) {
						throw new PopulateException("unknownNamedArgument", new String[] { arg.getText() }, functionTree.getLine());
					}
					// Named keys may hold only letters, digits and underscores.
					String linkName = "^[a-zA-Z0-9_]+$"; // Invalid linkName in Invokeaction
					String key = keyNode.getText();
					String dataType = "";
					// Validate argument types
					if (343 == keyNode.getType()) {
						String connectionName = ConstantsUtil.removeQuotes(valueNode.getText());
						if (!getExternal().validateConnectionAvailability(getAppBean(), connectionName,
								ConnectorStatementType.INVOKE_ACTION)) {
							fileError("connectionError", connectionName,
									argumentsTree.getLine());
						}
						try {
							getExternal().validateConnection(getAppBean(), connectionName);
							dataType = "CONNECTION";
						} catch (PopulateException populateEx) {
							populateEx.setLineNumber(functionTree.getLine());
							throw populateEx;
						}
					} else {
						if (!key.matches(linkName)) {
							throw new PopulateException("linkNameExpected", new String[] { key },
									functionTree.getLine());
						}
						// "connection" is accepted as a key even when the action does not declare
						// it.
						if (!nameMap.containsKey(key) && !key.equals("connection")) {
							fileError("unknownNamedArgument", key, functionTree.getLine());
						}
						dataType = validateExpression(valueNode).getDataType();
						if (nameMap.containsKey(key)) {
							String fieldType = nameMap.get(key).getFieldType();
							boolean isDynamic = nameMap.get(key).isDynamic();
							if (!isDynamic && fieldType != null && !fieldType.equals(dataType)) {
								throw new PopulateException("argDtMisMatchFunc",
										new String[] { key, fieldType,
												dataType },
										functionTree.getLine());
							}
						}
					}
	
					// Check for duplicate named arguments
					if (providedArgs.containsKey(key)) {
						throw new PopulateException("duplicateParameter", new String[] { key, functionName },
								functionTree.getLine());
					}
					providedArgs.put(key, dataType);
	
				} else {
					// Positional argument
					ActionElementsBean param = positionMap.get(positionalIndex);
					String dataType;
					if (param.getName().equals("connection")) {
						String connectionName = ConstantsUtil.removeQuotes(arg.getText());
						if (!getExternal().validateConnectionAvailability(getAppBean(), connectionName,
								ConnectorStatementType.INVOKE_ACTION)) {
							fileError("connectionError", connectionName,
									argumentsTree.getLine());
						}
						try {
							getExternal().validateConnection(getAppBean(), connectionName);
							dataType = "CONNECTION";
						} catch (PopulateException populateEx) {
							populateEx.setLineNumber(functionTree.getLine());
							throw populateEx;
						}
					} else {
						dataType = validateExpression(arg).getDataType();
					}
					if (!param.isDynamic() && param.getFieldType() != null
							&& !param.getFieldType().equals(dataType)) {
						fileError("misMatchParamType",
								new String[] { String.valueOf(param.getSequenceNumber()), functionName,
										String.valueOf(param.getFieldType()), dataType },
								functionTree.getLine(),
								new String[] { String.valueOf(param.getSequenceNumber()), functionName, dataType,
										String.valueOf(param.getFieldType()) },
								new String[] { String.valueOf(param.getFieldType()),
										String.valueOf(param.getSequenceNumber()), functionName });
					}
					// Check for duplicate positional arguments
					if (providedArgs.containsKey(param.getName())) {
						throw new PopulateException("duplicateParameter", new String[] { param.getName() },
								functionTree.getLine());
					}
					// Only the keys of providedArgs are read. The value is the data type for named
					// arguments and the raw text for positional ones.
					providedArgs.put(param.getName(), arg.getText());
				}
				// Named arguments also advance the index, so a positional argument after a named
				// one is matched by its overall position.
				positionalIndex++;
			}
	
			// Check for missing mandatory arguments
			for (int actEle = 0; actEle < actionElements.size(); actEle++) {
				ActionElementsBean actEleJSON = actionElements.get(actEle);
				if (actEleJSON.isMandatory() && !providedArgs.containsKey(actEleJSON.getName())) {
					throw new PopulateException("mandatoryParamMissingExp",
							new String[] { actEleJSON.getName(), functionName },
							functionTree.getLine());
				}
			}
		} catch (PopulateException pex) {
			pex.setLineNo(functionTree.getLine());
			throw pex;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"[ExpressionValidator] [validateInvokeActionTask] ::: exception trace ",e);
			fileError("invokeActionException", new String[] { functionName }, functionTree.getLine());
		}
	
		// The result type is the same for every action.
		return "RESPONSEOBJECT";
	}

	public String extractConnectionName(CommonTree argumentsTree) throws Exception {
		if (argumentsTree == null)
			return null;

		String connectionName = null;
		CommonTree connectionNode = null;

		for (int i = 0; i < argumentsTree.getChildCount(); i++) {
			CommonTree argTree = (CommonTree) argumentsTree.getChild(i);

			// Type-808 arguments keep replacing the candidate, so the last one wins. A named
			// "connection" argument takes priority and ends the scan.
			if (808 == argTree.getType()) {
				connectionNode = argTree;
				connectionName = argTree.getText();
			} else if (13 == argTree.getType()) {
				CommonTree keyNode = (CommonTree) argTree.getChild(0);
				CommonTree valueNode = (CommonTree) argTree.getChild(1);

				if (keyNode != null && valueNode != null && "connection".equals(keyNode.getText())) {
					connectionNode = valueNode;
					connectionName = valueNode.getText();
					break;
				}
			}
		}

		// Returns null when no connection argument is present.
		if (connectionName == null) {
			return null;
		}

		String strippedName = ConstantsUtil.removeQuotes(connectionName);

		// A blank name is reported, but validation continues with it.
		if (strippedName.trim().isEmpty()) {
			LOGGER.log(Level.SEVERE, "connection is empty");
			fileError("connectionError", strippedName, argumentsTree.getLine());
		}

		String connectionsDataType = validateExpression(connectionNode).getDataType();
		// Java's && binds tighter than ||, so this reads as: not STRING, or (not a type-808 node
		// and not the name Bookings_RunTime_Connection). A STRING held in a type-808 node skips
		// the constant check.
		if (!connectionsDataType.equals("STRING") || connectionNode.getType() != 808
				&& !connectionName.equalsIgnoreCase("Bookings_RunTime_Connection")) {
			if (!connectionsDataType.equals("CONNECTION")) {
				ValidationRestrictionInterface validationRestrictionInterface = reference.getWfValidator()
						.getValidationRestrictionInterface();
				if (!validationRestrictionInterface.isConnectionConstantAllowed(getAppBean())) {
					fileError("misMatchParamTypeInTask",
							new String[] { "connection", "InvokeAction", connectionsDataType, "CONNECTION LINKNAME" },
							connectionNode.getLine());
				}
			}
		}
		// The returned name never has surrounding quotes.
		return ConstantsUtil.removeQuotes(connectionName);
	}
	
  private String validateIntegrationFunction(String functionName, CommonTree functionTree) throws Exception {
    boolean isStatic = false;
    List<String> argsType = new ArrayList<>();
    String returnType = null;
    List<DataTypes.DelugeType> argumentType = null;// Actual param type of the func
    Object[] functionDetail = null; // returnType origin param size, comp param size and arg types seperated by
                                    // colon
    Function functionDetails = null; // Particular function detail in json
    String listType = DataTypes.DelugeType.LIST.getTypeAsString().toUpperCase();
    // Extra restrictions are checked before any argument or name handling.
    ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface(); //Extra Validation
    if(validationRestrictionInterface!=null) {
      validationRestrictionInterface.validateRestrictIntegrationTask(functionName, reference.getWfSymTable().getWorkFlowType(), functionTree.getLine());
    }
    
    // Only apps whose metadata carries DS_DATE are remapped. If the task was altered after that
    // time (modifiedTime 200 > DS_DATE 100), the replacement function's full name is used from
    // here on.
    if(getAppBean()!=null && getAppBean().getDsMeta().containsKey("DS_DATE") ) {
      DelugeFunctionUtil.Integ_Task_Alteration integTask = DelugeFunctionUtil.Integ_Task_Alteration.getNewFunctionDetails(functionName);
      Long dsExportedDate = (Long) getAppBean().getDsMeta().get("DS_DATE");
      if (integTask != null && integTask.modifiedTime > dsExportedDate) {
          Function integFunObj = FunctionsConfig.getFunction(integTask.newFunctionOperator);
          if (integFunObj != null) {
              functionName = integFunObj.getFullName();
          }
      }  
    }
    
    // Replaces the parent's first child with a new type-810 node that carries the possibly renamed
    // function and keeps child 1 of the original tree. This assumes functionTree is that first
    // child.
    CommonTree leftTree = new CommonTree(new CommonToken(810, functionName));
    leftTree.addChild(functionTree.getChild(1));
    CommonTree parentTree = functionTree.parent;
    parentTree.setChild(0, leftTree);
    
    CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33); // parameter of the function
    /*
     * Get the function details by its operator, then check the mandatory and
     * the rest of the arguments along with the given values
     */
    String functionOperId = DelugeFunctions.integrationFuncNameVsOper.getOrDefault(functionName.toLowerCase(), functionName);
    
    functionDetails = FunctionsConfig.getFunction(functionOperId);
    
    // Check if client allowed to use service
    String serviceName = functionDetails.getService().getName();
    // A function whose service is not allowed is reported as not found.
    if (!reference.getExternal().getAllowedServices().contains(serviceName)) {
        fileError("notAbleToFindFunc", functionName, functionTree.getLine());
    }
    List<Param> params = functionDetails.getParams() == null ? null
        : functionDetails.getParams().values().stream().collect(Collectors.toList());
    Param eachargDetail = null;
    String returnTypes = functionDetails.getReturnType().toUpperCase();
    // A return type such as "LIST<MAP>" is reported as plain "LIST".
    returnTypes = returnTypes.startsWith(listType) ? listType : returnTypes;// For List<Map>=List
    int totalArgs = params == null ? 0 : params.size();
    int compulArgs = functionDetails.getMandatoryParamSize();

    for (int argInd = 0; argInd < totalArgs; argInd++) {
      eachargDetail = params.get(argInd);
      argumentType = new ArrayList<>(Arrays.asList(eachargDetail.getDelugeType()));
      // String.valueOf on a list gives "[STRING, LIST]", and the substring drops the brackets to
      // leave "STRING, LIST". A parameter with several types therefore matches by contains()
      // below, not by equals().
      argsType.add(String.valueOf(argumentType).substring(1, argumentType.toString().length() - 1));
      
    }
    String[] arType = new String[argsType.size()];
    arType = argsType.toArray(arType); 
    // The layout is return type, total parameter count, mandatory count and per-parameter type
    // strings. Indexes 0 to 3 are read back below.
    functionDetail = new Object[] {returnTypes, totalArgs, compulArgs, arType};
    returnType = functionDetail[0].toString();
    int originalParamSize = (Integer) functionDetail[1];
    int givenParamSize = argumentsTree != null ? argumentsTree.getChildCount() : 0;
    
    boolean isExternalConnection = false;
    // The count reported here is the mandatory count, not the maximum that was exceeded.
    if (givenParamSize > originalParamSize) {
      fileError("numArgMismatch", new String[] { functionName, String.valueOf(compulArgs) }, functionTree.getLine(),
          new String[] { functionName, String.valueOf(compulArgs) },
          new String[] { functionName, String.valueOf(compulArgs) });
    } else if (originalParamSize > 0) {
      CommonTree argTree;
      
      String[] argTypes = (String[]) functionDetail[3];
      int compulsoryParamSize = (Integer) functionDetail[2];
      // Arguments are type-checked only when at least the mandatory count is given. Trailing
      // optional parameters that are left out are not checked.
      if (givenParamSize >= compulsoryParamSize && compulsoryParamSize >= 0) {
        /*
         * Compare each given argument with the function's argument type and
         * validate the connection arguments
         */
        for (int argInd = 0; argInd < givenParamSize; argInd++) {
          argTree = (CommonTree) argumentsTree.getChild(argInd);
          String dataType = validateExpression(argTree).getDataType(); 
          String expectedDataType = argTypes[argInd];
          eachargDetail = params.get(argInd);
					List<String> possibleParams = new ArrayList<>();
          // A mismatch is accepted when the parameter lists the actual type as possible. It is
          // also accepted when the actual type is OBJECT or RESPONSEOBJECT, or when a plain LIST
          // is given for a list-typed parameter.
          if (!dataType.equals(expectedDataType)) {
						if (expectedDataType.equals(DataTypes.DelugeType.OBJECT.getTypeAsString()) || expectedDataType.contains(dataType)) {
							possibleParams = Arrays.asList(eachargDetail.getPossibleDelugeTypes());
						}
						if (!possibleParams.contains(dataType)) {
							if (!dataType.equals(DataTypes.DelugeType.OBJECT.getTypeAsString())
									&& !dataType.equals(DataTypes.DelugeType.RESPONSEOBJECT.getTypeAsString())
									&& !(FunctionsUtil.isListDataType(expectedDataType) && dataType.equals(DataTypes.DelugeType.LIST.getTypeAsString()))
									) {
								fileError("misMatchParamType",
										new String[] { String.valueOf(argInd + 1), functionName, expectedDataType, dataType },
										functionTree.getLine(),
										new String[] { String.valueOf(argInd + 1), functionName, dataType, expectedDataType },
										new String[] { expectedDataType, String.valueOf(argInd + 1), functionName });
							}
						}
          }
          // Any connection parameter among the given arguments turns off the service's default
          // connection check at the end.
          if (eachargDetail.isConnection()) {
            isExternalConnection = true;
          }
          if (eachargDetail.isConnection()) {
            String connectionLinkName = argTree.getText();
            String connectionsDataType = validateExpression(argTree).getDataType();
            
            if (!connectionsDataType.equals("STRING") || argTree.getType() != 808
                && !connectionLinkName.equalsIgnoreCase("Bookings_RunTime_Connection")) { // STRING is connection value like
                                                      // "connection_1", CONNECTION is for getConnection("connection_1")

							if (!connectionsDataType.equals("CONNECTION") && validationRestrictionInterface != null
									&& !validationRestrictionInterface.isConnectionConstantAllowed(getAppBean())) {
								fileError("misMatchParamTypeInTask", new String[] { "connection", functionName,
										connectionsDataType, "CONNECTION LINKNAME" }, argTree.getLine());
							}

            }
            // Availability and existence are checked only for a literal string argument.
            // Expressions are checked by type alone.
            if (argTree.getType() == 808 && connectionsDataType.equals("STRING")) {
							connectionLinkName = ConstantsUtil.removeQuotes(argTree.getText());
							if (!getExternal().validateConnectionAvailability(getAppBean(), connectionLinkName,
									ConnectorStatementType.INTEGRATION_TASK)) {
								fileError("connectionError", connectionLinkName, argumentsTree.getLine());
							}
							try {
								getExternal().validateConnection(getAppBean(), connectionLinkName);
							} catch (PopulateException populateEx) {
								populateEx.setLineNumber(argumentsTree.getLine());
								throw populateEx;
							}
            }
          }  
        }
      } else if (givenParamSize < compulsoryParamSize && originalParamSize > 0) {
        /*
         * if the no of given args is less than compulsory args(not optional),then throw
         * no of args mismatch error
         */
        fileError("numArgMismatch", new String[] { functionName, String.valueOf(compulsoryParamSize) }, functionTree.getLine(),
            new String[] { functionName, String.valueOf(compulsoryParamSize) },
            new String[] { functionName, String.valueOf(compulsoryParamSize) });
      }
    }
    // The check is skipped when no connection argument was passed, when the service names no
    // connection, or when its connection is in the not-used list. Underscores become "--" before
    // lookup, so "a_b" is looked up as "a--b". A failure is filed under the exception's own
    // message key.
    if(!isExternalConnection){
    	String connectionname = FunctionsConfig.getFunction(functionName).getService().getValueFromMap("connectionname");
    		List<String> notUsedConnectionsList = DelugeFunctionUtil.getNotUsedInternalConnections();
		    if(connectionname!=null && !connectionname.isEmpty() && !notUsedConnectionsList.contains(connectionname)) {
		    		try {
		    			reference.getConnection().validateSystemConnection(connectionname.replace("_", "--"),  getExternal(), getAppBean());
		    		}catch(PopulateException populateEx) {
		    		    fileError(populateEx.getMessageKey(), connectionname, functionTree.getLine());
		    		}
		      }		    
    }
    return returnType;
  }
	
	private WorkFlowSymbolTable validateFuncSign(CommonTree functionTree, boolean isUpdate) throws Exception {
		String functionName = functionTree.getText();
		String nameSpace = null;
		// Used when the signature has no return type node.
		String returnType = "VOID"; // is it ok or should be STRING
		Hashtable<String, Object> functionDetails = new Hashtable<>();

		// Validate the function signature.
		CommonTree nameSpaceTree = (CommonTree) functionTree.getFirstChildWithType(37);
		if (nameSpaceTree != null) {
			nameSpace = nameSpaceTree.getChild(0).getText();
			functionDetails.put("nameSpace", nameSpace);
		}
		String completeFuncName = nameSpace != null ? nameSpace + "." + functionName : functionName;
		// The duplicate check is skipped on update and for functions still in lazy load.
		if (!isUpdate && getAppBean().hasFunction(functionName, nameSpace) && !getAppBean().isFuncInLazyLoad(completeFuncName)) {
			fileError("userFuncAlreadyExist", functionTree.getLine());
		}

		WorkFlowSymbolTable wfSymTable = new WorkFlowSymbolTable(functionName, Boolean.TRUE);
		wfSymTable.setWorkFlowName(functionName);
		wfSymTable.setNameSpace(nameSpace);

		CommonTree paramTree = (CommonTree) functionTree.getFirstChildWithType(35);
		Hashtable<Integer, String> paramDetails = null;
		if (paramTree != null) {
			paramDetails = addParameters(paramTree, wfSymTable);
			functionDetails.put("params", paramDetails);
		}
		CommonTree returnTypeTree = (CommonTree) functionTree.getFirstChildWithType(38);
		if (returnTypeTree != null) {
			// The type name is uppercased before lookup. An unknown type files invReturnType.
			returnType = BuiltInFunctions.getDelugeReturnType(returnTypeTree.getChild(0).getText().toUpperCase());
			if (returnType == null) {
				fileError("invReturnType", functionTree.getLine());
			}
		}
		wfSymTable.setReturnType(returnType);
		functionDetails.put("appLinkName", getAppBean().getAppLinkName());
		functionDetails.put("functionName", functionName);
		functionDetails.put("returnType", returnType);
		getAppBean().addFunction(functionDetails);
		return wfSymTable;
	}

	private Hashtable<Integer, String> addParameters(CommonTree paramsTree, WorkFlowSymbolTable wfSymTable)
			throws Exception {
		// Get the param name, param type and add to the symbol table
		String paramName = null;
		String paramType = null;
		boolean isNViewVariable = false;
		Hashtable<Integer, String> paramDetails = new Hashtable<>();
		for (int paramInd = 0; paramInd < paramsTree.getChildCount(); paramInd++) {
			// Each parameter starts as a form-typed variable. Built-in argument types clear the
			// flag, and any other type must name a form in the app.
			isNViewVariable = true;
			CommonTree paramTree = (CommonTree) paramsTree.getChild(paramInd);
			// Untyped parameters take STRING.
			paramType = "STRING"; // parameters without a type default to STRING
			if (paramTree.getType() == 36) {
				paramType = paramTree.getChild(0).getText();
				paramName = paramTree.getChild(1).getText();
			} else {
				paramName = paramTree.getText();
			}
			String delugeParamType = paramType;
			if (BuiltInFunctions.isUserDefinedArgType(paramType)) {
				delugeParamType = BuiltInFunctions.getDelugeArgType(paramType);
				isNViewVariable = false;
			} else if (!getAppBean().hasForm(delugeParamType)) {
				fileError("formNotExistInApp", delugeParamType, paramTree.getLine());
			}
			// Keyed by zero-based position, which matches the sequence number set on the variable.
			paramDetails.put(paramInd, delugeParamType);

			VariableDataType varType = VariableDataType.getInstance(delugeParamType, isNViewVariable);
			varType.setSeqNo(paramInd);
			if (isNViewVariable) {
				// Only form-typed variables get the form's NView attached.
				varType.setRefNView(getAppBean().getNView(delugeParamType));
			}
			wfSymTable.addVariable(paramName, varType);
		}
		return paramDetails;
	}

  /**
   * Resolves the type of a fetch field reference (such as ZOHO, THIS, ROW, INPUT, OLD and form or
   * workflow variables) and pushes the matching variable data type onto the given stack.
   */
  private String validateFetchField(CommonTree fetchFieldTree, Stack<VariableDataType> dataTypeStack, boolean fetchAll) throws Exception {
    CommonTree variableDefTree = (CommonTree) fetchFieldTree.getChild(0);
    VariableDataType vdt = null;
    String fetVarName = variableDefTree.getText(); //Fetch Variable name in expression
    /*Fetch Root would be:
     * Case1: LookupID(Leads)
     * Case2: SubFormField(Phones)
     * Case3: Variable(p)(TOP 100), GETALL(p)
     * Case4: Form directly if Deluge -> fetch.zoho_cf_amount*/
    CommonTree lookupTree = (CommonTree) variableDefTree.getChild(0);
    String fieldLinkName = lookupTree.getText(); // field Link Name should be LookUp Name

    ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();
    String lookupChildVar = null;
    if (lookupTree.getChildCount() > 0) {
      lookupChildVar = lookupTree.getChild(0).getText(); //fetch Field of Lookup
    }
    // In the older syntax, the sub-field sits as the second child of the variable node instead of
    // under the lookup node.
    if (lookupChildVar == null && variableDefTree.getChildCount() > 1) { //For deprecated syntax which has lookup Field Name as child of variableDef
      lookupChildVar = variableDefTree.getChild(1).getText();
    }

    String fieldType = null;
    if (OperatorConstants.isSystemReservedFetKeyWord(fetVarName)) {   //The starting of fetch expression is any of the type, INPUT, OLD, ZOHO, ROW, THIS.
      if (fetVarName.toUpperCase().equals("ZOHO")) {
        String zohoExpr = fetVarName + "." + fieldLinkName;
        // check if the given zoho field is valid or not.
        // eg: ZOHO.currentdate is valid, where as ZOHO.bloodgroup is invalid.
        if (!ConstantsUtil.isZohoField(zohoExpr)) {
          fileError("undefinedVariable", fetVarName, variableDefTree.getLine());
        }

        // Using ZOHO.currenttime marks the workflow as depending on current view variables.
        if (zohoExpr.equalsIgnoreCase("ZOHO.currenttime")) {
          getWFSymTable().setHasCurrentNViewVariables(true);
        }

        getWFSymTable().setHasZohoVariables(true);
        String sysField = ConstantsUtil.getSystemConstForZohoConst(zohoExpr);
        // flag admin user usage during corporate data migration
        if (getAppBean() != null && getAppBean().isCorpDataMigration() && sysField != null && (sysField.equals("System.adminuser".toUpperCase()) || sysField.equals("System.adminuserid".toUpperCase()))) {
          getAppBean().setHasZohoAdminUser(true);
        }

        CommonTree sysTree = new CommonTree(new CommonToken(49, "SYSTEMFIELD"));
        sysTree.addChild(new CommonTree(new CommonToken(810, sysField)));
        if (lookupChildVar != null) {
          // Only loginuser and device accept a sub-field. Its display name replaces lookupChildVar
          // and is added as a second child of the SYSTEMFIELD tree.
          if (sysField.toLowerCase().equals("System.loginuser".toLowerCase()) || sysField.toLowerCase().equals("System.device".toLowerCase())) {
            HashMap systemVariableDetail = ((SystemProperties) getExternal().getSystemProperties()).getSystemVariableDetail(sysField.toLowerCase(), lookupChildVar.toLowerCase());
            if (systemVariableDetail == null) {
              fileError("valNotFetchColl", fetchFieldTree.getLine());
            }
            lookupChildVar = (String) systemVariableDetail.get("displayname");
            fieldType = (String) systemVariableDetail.get("datatype");
            sysTree.addChild(new CommonTree(new CommonToken(810, lookupChildVar)));
          } else {
            fileError("valNotFetchColl", fetchFieldTree.getLine());
          }
        } else {
          // System.device needs a sub-field. Every other ZOHO constant without one is typed
          // straight from its system constant.
          if (sysField.toLowerCase().equals("System.device".toLowerCase())) {
            fileError("undefinedVariable", fetchFieldTree.getLine());
          }

          fieldType = ConstantsUtil.getZohoDataType(sysField);
        }
        CommonTree parentTree = (CommonTree) fetchFieldTree.getParent();
        // The ZOHO fetch node is replaced in its parent by the SYSTEMFIELD tree built above. Later
        // passes therefore see a system field instead of a fetch, so this must run after all
        // children have been added to sysTree.
        parentTree.setChild(fetchFieldTree.childIndex, sysTree);
      } else if (fetVarName.equalsIgnoreCase("THIS") && OperatorConstants.isThisFieldConstant(fieldLinkName)) {
        fieldType = OperatorConstants.getThisFieldConstantType(fieldLinkName);
      } else if (fetVarName.equalsIgnoreCase("THIS") && fieldLinkName.equalsIgnoreCase("VARIABLES")) {
        String groupName = "$default";
        int variableIndex = 1;
        // Three children means the group is spelled out, as in THIS.VARIABLES.group.name. The
        // variable name then moves from child 1 to child 2, and the group defaults to "$default"
        // otherwise.
        if (variableDefTree.getChildCount() == 3) {
          groupName = variableDefTree.getChild(1).getText();
          variableIndex += 1;
        }
        String variableName = variableDefTree.getChild(variableIndex).getText();
        if (reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable("THIS.VARIABLES", groupName, variableName)) {
          fieldType = reference.getSpecialVariableFactory().getSpecialVariable("THIS.VARIABLES", groupName, variableName).getSpecialDatatType().getTypeAsString();
        } else {
          boolean isDefaultGroup = "$default".equals(groupName);
          boolean isGroupExists = reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasGroup(groupName);
          String messageKey = isDefaultGroup ? "specialVariableNotExistsError" : (!isGroupExists ? "specialVariableGroupNotExistsError" : "specialVariableGroupExistsAndVariableNotExistsError");
          fileError(messageKey, new String[] {"Global Variable", variableName, groupName}, fetchFieldTree.getLine());
        }
      } else if (fetVarName.toUpperCase().equals("ROW") && RestrictionUtil.isSubFormAction(getWorkFlowAction())) { //ROW.A
        if (valRestrictIntf != null) { // For Restrict mode
          valRestrictIntf.validateRestrictFunction(fetVarName.toUpperCase(), "FETCHFIELD", null, fetchFieldTree.getLine());
        }
        String subFormCompName = getWFSymTable().getSubFormFieldLinkName();

        NViewComponent subFormComp = getFormBean().getNViewCompDetail(subFormCompName);
        NView refNView = subFormComp.getRefNView();
        // The component details must be loaded before hasNViewComp and getNViewCompDetail are
        // asked about the subform's fields.
        refNView.loadNViewCompDetails();

        VariableDataType varType = VariableDataType.getInstance(refNView.getFormLinkName());
        varType.setRefNView(refNView);
        varType.setNewNView(Boolean.TRUE);

        // ROW is registered as a variable of the subform's referenced form, marked as a new view.
        checkAlreadyDefinedOrAdd(fetVarName, varType, fetchFieldTree);

        if (!refNView.hasNViewComp(fieldLinkName)) {
          fileError("undefinedVariable", fieldLinkName, fetchFieldTree.getLine());
        }

        if (lookupChildVar != null) {
          vdt = validateSubFormOrLookupComponents(fieldLinkName, fetchFieldTree, lookupChildVar, refNView, fetchAll);
          fieldType = vdt.getDataType();
        } else {
          NViewComponent nviewComp = refNView.getNViewCompDetail(fieldLinkName);
          fieldType = getNViewCompType(nviewComp);
          if (isGroupFieldType(fieldType)) {
            vdt = VariableDataType.getInstance(fieldType);
            vdt.setNViewComponent(nviewComp);
          }
        }
      } else if (fetVarName.toUpperCase().equals("INPUT") && reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable(fetVarName, null, variableDefTree.getChild(0).getText())) {
        SpecialVariable var = reference.getSpecialVariableFactory().getSpecialVariable(fetVarName, null, variableDefTree.getChild(0).getText());
        fieldType = var.getSpecialDatatType().getTypeAsString();
      } else if (fetVarName.toUpperCase().equals("INPUT")) {
        if (valRestrictIntf != null) { // For Restrict mode
          valRestrictIntf.validateRestrictFunction(fetVarName.toUpperCase(), "FETCHFIELD", null, fetchFieldTree.getLine());
        }

        // INPUT resolves one of three ways. Outside custom workflows with no sub-field, the type
        // comes from the lookup tree. In custom workflows, the name is looked up in the symbol
        // table. Outside custom workflows with a sub-field, it is checked as a form subform or
        // lookup.
        if (!RestrictionUtil.isCustomWorkflow(getWorkFlowAction()) && lookupChildVar == null) {
          vdt = getVariableDataType(lookupTree);
          fieldType = vdt.getDataType();
        } else if (RestrictionUtil.isCustomWorkflow(getWorkFlowAction())) {
          if (!getWFSymTable().hasVariable(fieldLinkName)) {
            fileError("undefinedVariable", fieldLinkName, fetchFieldTree.getLine());
          }
          fieldType = getWFSymTable().getVariableDataType(fieldLinkName);
          if (lookupChildVar != null) {
            if (!getWFSymTable().isNViewVariable(fieldLinkName)) {
              fileError("valNotFetchColl", fetchFieldTree.getLine());
            } else if (getWFSymTable().isNViewVariable(fieldLinkName)) {
              NView refNView = getNViewObjRef(fieldLinkName);
              if (!refNView.hasNViewComp(lookupChildVar)) {
                fileError("varNotInFrm", new String[] {fieldLinkName, refNView.getFormLinkName()}, fetchFieldTree.getLine());
              }
              if (valRestrictIntf != null) { // For Restrict mode
                valRestrictIntf.validateRestrictNviewComponent("FETCHFIELD", refNView.getNViewCompDetail(lookupChildVar), false, lookupTree.getLine(), null);
              }
              fieldType = getNViewCompType(refNView, lookupChildVar);
            }
          }
        } else {
          vdt = validateSubFormOrLookupComponents(fieldLinkName, fetchFieldTree, lookupChildVar, getFormBean(), fetchAll);
          fieldType = vdt.getDataType();
        }
        // The error is filed whenever no branch above produced a type.
        if (fieldType == null) {
          fileError("undefinedVariable", fieldLinkName, fetchFieldTree.getLine());
        }
      } else if (fetVarName.toUpperCase().equals("OLD") && getWorkFlowAction() == 12) {
        if (valRestrictIntf != null) { // For Restrict mode
          valRestrictIntf.validateRestrictFunction(fetVarName.toUpperCase(), "FETCHFIELD", null, fetchFieldTree.getLine());
        }
        if (!getFormBean().hasNViewComp(fieldLinkName)) {
          throw new PopulateException("undefinedVariable", fieldLinkName, fetchFieldTree.getLine());
        }
        if (valRestrictIntf != null && getFormBean().hasNViewComp(fieldLinkName)) { // For Restrict mode
          valRestrictIntf.validateRestrictNviewComponent("OLD", getFormBean().getNViewCompDetail(fieldLinkName), false, fetchFieldTree.getLine(), null);
        }

        if (lookupChildVar != null) {
          vdt = validateSubFormOrLookupComponents(fieldLinkName, fetchFieldTree, lookupChildVar, getFormBean(), fetchAll);
          fieldType = vdt.getDataType();
        } else {
          NViewComponent nviewComp = getFormBean().getNViewCompDetail(fieldLinkName);
          fieldType = getNViewCompType(nviewComp);
          if (isGroupFieldType(fieldType)) {
            vdt = VariableDataType.getInstance(fieldType);
            vdt.setNViewComponent(nviewComp);
          }
        }

        // OLD is registered as a variable typed by the current form so later references resolve
        // against it.
        VariableDataType varType = VariableDataType.getInstance(getFormBean().getFormLinkName());
        varType.setRefNView(getFormBean());
        checkAlreadyDefinedOrAdd(fetVarName, varType, fetchFieldTree);
      } else {
        if (!getWFSymTable().isNViewVariable(fetVarName)) {
          throw new PopulateException("undefinedVariable", fetVarName, fetchFieldTree.getLine());
        }
        NView fetFrmSymTable = getNViewObjRef(fetVarName);
        if (!fetFrmSymTable.hasNViewComp(fieldLinkName)) {
          throw new PopulateException("varNotInFrm", new String[] {fieldLinkName, fetFrmSymTable.getFormLinkName()}, fetchFieldTree.getLine());
        }
        NViewComponent nviewComp = fetFrmSymTable.getNViewCompDetail(fieldLinkName);
        fieldType = getNViewCompType(nviewComp);
        if (isGroupFieldType(fieldType)) {
          vdt = VariableDataType.getInstance(fieldType);
          vdt.setNViewComponent(nviewComp);
        }
      }
    } else if (!RestrictionUtil.isCustomWorkflow(getWorkFlowAction()) && (getFormBean() != null && getFormBean().hasNViewComp(fetVarName))) {    //		fetVarName is a field in the Form
      vdt = validateSubFormOrLookupComponents(fetVarName, fetchFieldTree, fieldLinkName, getFormBean(), fetchAll);
      fieldType = vdt.getDataType();

    } else if (getWFSymTable().hasVariable(fetVarName) && (getWFSymTable().getVariableDTypeInstance(fetVarName)).isGroupFieldType()) {
      NViewComponent groupField = getWFSymTable().getVariableDTypeInstance(fetVarName).getNViewComponent();
      validateGroupComp(groupField, fieldLinkName, fetchFieldTree.getLine());
      if (lookupChildVar != null) {
        throw new PopulateException("valNotFetchColl", fetchFieldTree.getLine());
      }
      fieldType = getNViewCompType(groupField.getGroupComponent(fieldLinkName));
    } else if (fetVarName.toLowerCase().equals("THISAPP".toLowerCase()) && reference.getExternal().isValidThisAppVariable(variableDefTree.getChild(0).getText().toLowerCase())) {
      fieldType = reference.getExternal().validateThisAppVariablesRHSExpression(reference, variableDefTree);
    } else if (getWFSymTable().hasVariable(fetVarName) && (getWFSymTable().isNViewVariable(fetVarName) || getWFSymTable().getVariableDTypeInstance(fetVarName).getRefNView() != null)) {
      // Plain Variable fetch in loop
      NView fetFrmSymTable = getNViewObjRef(fetVarName);
      if (!fetFrmSymTable.hasNViewComp(fieldLinkName)) {
        throw new PopulateException("varNotInFrm", new String[] {fieldLinkName, fetFrmSymTable.getFormLinkName()}, fetchFieldTree.getLine());
      }
      if (lookupChildVar == null) {
        fieldType = getNViewCompType(fetFrmSymTable, fieldLinkName);
        NViewComponent nviewCompDetail = fetFrmSymTable.getNViewCompDetail(fieldLinkName);
        if (fetchAll && valRestrictIntf != null) { // For Restrict mode
          valRestrictIntf.validateRestrictNviewComponent("GETALL", nviewCompDetail, false, fetchFieldTree.getLine(), null);
        }
        if (nviewCompDetail.isBlueprintLookupField()) {
          fileError("varBlueprintNotSupported", fieldLinkName, fetchFieldTree.getLine());
        }
        if (fetchAll && nviewCompDetail.isARField() ) {
          fileError("funcNotApplicable", new String[] {"getAll", nviewCompDetail.getLinkName()}, fetchFieldTree.getLine());
        }
        // Subform and lookup fields keep their component and referenced view on the pushed type so
        // that further fetches can resolve against it.
        if (nviewCompDetail.isSubForm() || nviewCompDetail.isLookup()) {
          vdt = VariableDataType.getInstance(fieldType);
          vdt.setNViewComponent(nviewCompDetail);
          vdt.setRefNView(nviewCompDetail.getRefNView());
        } else if (nviewCompDetail.isGroupField()) {
          vdt = VariableDataType.getInstance(fieldType);
          if (isGroupFieldType(fieldType)) {
            vdt.setNViewComponent(nviewCompDetail);
          }
        }
      } else {
        vdt = validateSubFormOrLookupComponents(fieldLinkName, fetchFieldTree, lookupChildVar, fetFrmSymTable, fetchAll);
        fieldType = vdt.getDataType();
      }
      if (fieldType == null) {
        throw new PopulateException("varNotInFrm", new String[] {fieldLinkName, fetFrmSymTable.getFormLinkName()}, fetchFieldTree.getLine());
      }
    } else if (getWFSymTable().hasVariable(fetVarName) && getWFSymTable().getVariableDTypeInstance(fetVarName).getDotType() != null) {
      // Plain Variable fetch when it is of Dot type
      DotType dotType = (DotType) getWFSymTable().getVariableDTypeInstance(fetVarName).getDotType();
      if (!dotType.hasField(fieldLinkName)) {
        throw new PopulateException("incorrectAttributeForDotVar", new String[] {fieldLinkName, dotType.getFields(fetVarName)}, fetchFieldTree.getLine());
      }
      // dot type variable cannot be used with lookup child var or child components of the sub-Form
      if (variableDefTree.getChildCount() > 1) {
        throw new PopulateException("incorrectDotVarSyntax", fieldLinkName, fetchFieldTree.getLine());
      }
      vdt = dotType.getInstance(fieldLinkName);
    } else if (getWFSymTable().hasVariable(fetVarName) && !getWFSymTable().isNViewVariable(fetVarName)) { //fetVarName is an ordinary variable
      fieldType = getWFSymTable().getVariableDataType(fetVarName);
      // Among plain variables, only response objects support a field fetch. Every other type is
      // rejected here.
      if (!fieldType.equalsIgnoreCase("RESPONSEOBJECT") && !fieldType.equalsIgnoreCase("ZIARESPONSEOBJECT")) {
        throw new PopulateException("valNotFetchColl", fetchFieldTree.getLine());
      }
      
      if (fieldType.equalsIgnoreCase("RESPONSEOBJECT") && !fieldLinkName.toLowerCase().equals("status") && !fieldLinkName.toLowerCase().equals("headers") && !fieldLinkName.toLowerCase().equals("status_code") && !fieldLinkName.toLowerCase().equals("raw_response")) {
        throw new PopulateException("valNotFetchResponseObject", new String[] {fieldLinkName, INVOKEAPIRESPONSE.toString()}, fetchFieldTree.getLine());
      }
      if (fieldType.equalsIgnoreCase("ZIARESPONSEOBJECT") && !fieldLinkName.toLowerCase().equals("status") && !fieldLinkName.toLowerCase().equals("error") && !fieldLinkName.toLowerCase().equals("vendor") && !fieldLinkName.toLowerCase().equals("data") && !fieldLinkName.toLowerCase().equals("usage")) {
        throw new PopulateException("valNotFetchResponseObject", new String[] {fieldLinkName, ZIARESPONSE.toString()}, fetchFieldTree.getLine());
      }
      // status code/header is fetching from Variable
      if ((fieldType.equalsIgnoreCase("ZIARESPONSEOBJECT") || fieldType.equalsIgnoreCase("RESPONSEOBJECT")) && fieldLinkName != null) {
        vdt = VariableDataType.getInstance("OBJECT");
        fieldType = vdt.getDataType();
      }
    } else {
      throw new PopulateException("undefinedVariable", fetVarName, fetchFieldTree.getLine());
    }
    // When no branch built a richer type instance, a plain one is made from the type name. This
    // needs fieldType to be set by that point.
    if (vdt == null) {
      vdt = VariableDataType.getInstance(fieldType.toString());
    }
    // Assignment expressions pass a null stack. The type is then only returned, never pushed.
    if (dataTypeStack != null) { // To handle the assignment expressions where stack need not be passed
      dataTypeStack.push(vdt);
    }
    return fieldType;
  }

	/*
	 * Checks parts of Deluge expressions against form symbol tables and works out the data type each
	 * part yields.
	 */

	/**
	 * Resolves the type of a field reached through a dotted lookup, subform or group path. Throws
	 * PopulateException when a step in the path does not exist or is not allowed.
	 */
	private VariableDataType validateSubFormOrLookupComponents(String fetVarName, CommonTree fetchFieldTree,
															   String lookupChildVar, NView fetFrmSymTable,
															   boolean fetchAll) throws Exception {
		if (fetFrmSymTable == null || !fetFrmSymTable.hasNViewComp(fetVarName)) {
			throw new PopulateException("valNotFetchColl",fetchFieldTree.getLine());
		}
		NViewComponent fieldDet = fetFrmSymTable.getNViewCompDetail(fetVarName);
		NViewComponent finalNViewDetail = fieldDet;
		String fieldType = getNViewCompType(fieldDet);
		CommonTree traversalTree = (CommonTree) fetchFieldTree.getChild(0);
		int traversalCount = traversalTree.getChildCount();
		// At most five path parts are allowed; six or more are rejected.
		if (traversalCount > 5){
			throw new PopulateException("lookupFieldTraversalLimt",new String[]{"Expression","5"},fetchFieldTree.getLine());
		}
		boolean isCollection=getWFSymTable().isNViewVariable(traversalTree.getText());
		boolean isCustomField = false;
		boolean isGroupField = fieldDet.isGroupField();
		HashMap<String,Object> subCompDetails = null;
		ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();
		// The first hop is resolved here only when the path does not start at "input", "old" or a
		// collection variable. For those roots, fieldDet stays the top-level component.
		if(!(traversalTree.getText().equals("input")) && !(traversalTree.getText().equals("old")) && !isCollection)
		{
			if(isGroupField){
				fieldDet = fieldDet.getGroupComponent(lookupChildVar);
				finalNViewDetail = fieldDet;
			}else {
				fetFrmSymTable = fieldDet.getRefNView();
				if (fetFrmSymTable != null) {
					loadNView(fetFrmSymTable, fetchFieldTree);
					if (valRestrictIntf != null) {
						valRestrictIntf.validateSubFieldRestriction(fieldDet, fetFrmSymTable.getNViewCompDetail(lookupChildVar), fetchFieldTree.getLine());
					}

					fieldDet = fetFrmSymTable.getNViewCompDetail(lookupChildVar);
					finalNViewDetail = fieldDet;
				}
			}
		}
		// Walks the path as adjacent pairs, so a path of n parts gives n-1 hops; for example a.b.c
		// checks (a,b) and then (b,c).
		for(int i=0;i<traversalCount-1;i++)
		{
			fetVarName=traversalTree.getChild(i).getText();
			lookupChildVar=traversalTree.getChild(i+1).getText();
			if(lookupChildVar!=null)
			{
				// A non-subform lookup in a tree of type 28 is rejected unless the workflow type
				// passes doBasedWorkflow.
				if(!fieldDet.isSubForm() && fieldDet.isLookup()  && ! OperatorConstants.doBasedWorkflow(getWorkFlowAction()) && (fetchFieldTree.getType()==28))
				{
					throw new PopulateException("lookupFieldValuesnotFet",fetVarName,fetchFieldTree.getLine());
				}
				if(!isCollection)
				{
					// Workflow type 16 rejects a path that does not start from a collection
					// variable.
					if(getWorkFlowAction() == 16)
					{
						throw new PopulateException("subformNotInAction",fetVarName,fetchFieldTree.getLine());
					}
				}
				if (valRestrictIntf != null && fetFrmSymTable != null && fetFrmSymTable.hasNViewComp(lookupChildVar)) {
					valRestrictIntf.validateSubFieldRestriction(fieldDet, fetFrmSymTable.getNViewCompDetail(lookupChildVar), fetchFieldTree.getLine());
				}

				if(!fieldDet.isCustomField()) {
					if(fieldDet.getRefNView() !=null){
						loadNView(fieldDet.getRefNView(),fetchFieldTree);
					}
					fetFrmSymTable=fieldDet.getRefNView();
					loadNView(fetFrmSymTable,fetchFieldTree);

					isGroupField = fieldDet.isGroupField();
					// loadNView skips a null form, so a non-group component without a referenced
					// form reaches this check.
					if(!isGroupField && fetFrmSymTable == null) {
						throw new PopulateException("valNotFetchColl", fetchFieldTree.getLine());
					}
					if (!fieldDet.hasNextComponent(lookupChildVar))
					{
						if(isGroupField) {
							throw new PopulateException("childFieldDoesntExistInParentField",new String[]{lookupChildVar,fetVarName}, fetchFieldTree.getLine());
						} else {
							throw new PopulateException("childFieldDoesntExistInPare", new String[]{lookupChildVar, fetVarName, fetFrmSymTable.getFormLinkName()}, fetchFieldTree.getLine(), -1, new String[]{lookupChildVar, fetFrmSymTable.getFormLinkName()}, null);
						}

					}
					fieldDet = fieldDet.getNextComponent(lookupChildVar);
					if(!fieldDet.isSubForm())
					{
						fieldType=getNViewCompType(fieldDet);
					}
				}
				else {
					// After a custom field is reached, later hops no longer move fieldDet. The
					// result type comes from the "datatype" entry that the restriction interface
					// returns.
					isCustomField = true;
					if (valRestrictIntf != null) {
						subCompDetails = valRestrictIntf.validateCustomFieldAndGetDetails(fieldDet, lookupChildVar, fetchFieldTree.getLine(), "FETCHFIELD");
					}
				}
			}
		}
		// The last path part is tried against the group field, then the current form, then the
		// custom field, then the current form again, then the referenced form. As a last try, the
		// referenced form is reloaded.
		String lastCompName = traversalTree.getChild(traversalTree.getChildCount()-1).getText();

		if (isGroupField){
			fieldType = getNViewCompType(fieldDet);
		} else if (!isCustomField && fieldDet.getNView().hasNViewComp(lastCompName)) {
			LOGGER.log(Level.SEVERE, "!CustomField ::: Form ::: {0} ::: Fields ::: {1}, {2}", new String[]{fieldDet.getNView().getFormLinkName(), fieldDet.getLinkName(), lastCompName});
			fieldType = getNViewCompType(fieldDet.getNView(), lastCompName);
			finalNViewDetail= fieldDet.getNView().getNViewCompDetail(lastCompName);
		} else if (fieldDet.isCustomField()){
			if(subCompDetails == null && valRestrictIntf != null){
				subCompDetails = valRestrictIntf.validateCustomFieldAndGetDetails(fieldDet, lastCompName, fetchFieldTree.getLine(), "FETCHFIELD");
			}
			fieldType = (String) subCompDetails.get("datatype");
		} else if (fieldDet.getNView().hasNViewComp(lastCompName)){
			LOGGER.log(Level.SEVERE, "Form ::: {0} ::: Fields ::: {1}, {2}", new String[]{fieldDet.getNView().getFormLinkName(), fieldDet.getLinkName(), lastCompName});
			fieldType = getNViewCompType(fieldDet.getNView(), lastCompName);
			finalNViewDetail = fieldDet.getNView().getNViewCompDetail(lastCompName);
		} else if (fieldDet.getRefNView().hasNViewComp(lastCompName)){
			fieldType = getNViewCompType(fieldDet.getRefNView(), lastCompName);
			finalNViewDetail = fieldDet.getRefNView().getNViewCompDetail(lastCompName);
		}
		else {
			if (fieldDet.getRefNView() != null) {
				fieldDet.getRefNView().loadNViewCompDetails();
			}
			//Check if the field exist in reference nview
			if (fieldDet.getRefNView().hasNViewComp(lastCompName)){
				fieldType = getNViewCompType(fieldDet.getRefNView(), lastCompName);
				finalNViewDetail = fieldDet.getRefNView().getNViewCompDetail(lastCompName);
			} else if (getAppBean() == null || !getAppBean().isMigration() || !lookupChildVar.equals("null")){
				throw new PopulateException("childFieldDoesntExistInPare", new String[]{lookupChildVar, fetVarName, fieldDet.getNView().getFormLinkName()}, fetchFieldTree.getLine(), -1, new String[]{lookupChildVar, fetFrmSymTable.getFormLinkName()}, null);
			}
		}

		if(fetchAll && finalNViewDetail.isARField()){
			fileError("funcNotApplicable",new String[]{"getAll",finalNViewDetail.getLinkName()},fetchFieldTree.getLine());
		}
		VariableDataType vdt =  VariableDataType.getInstance(fieldType);
		// Only group fields carry their component on the returned type.
		if(fieldDet.isGroupField()){
			vdt.setNViewComponent(fieldDet);
		}
		return vdt;
	}

	private int getWorkFlowAction()
	{
		return  getWFSymTable().getWorkFlowType();
	}

	/**
	 * Loads the component details of the given NView if they are not loaded yet.
	 * @param nviewObj refNView object of parent fetnview
	 * @param expressionTree actual formula tree
	 */
	public void loadNView(NView nviewObj, CommonTree expressionTree)
	{
		// Components are loaded only while the view is still empty. A load failure is logged and
		// reported against the expression line; it is not rethrown.
		if(nviewObj != null && nviewObj.getNViewComponents().isEmpty()) {
			try
			{
				nviewObj.loadNViewCompDetails();
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.SEVERE,"Error in loading refNView :: ",ex);
				LOGGER.log(Level.SEVERE,"Error in loading refNView :: Form Name :: {0} ",nviewObj.getFormLinkName());
				fileError("invalidColection",expressionTree.getLine());
			}
		}
	}

	/**
	 * Returns the NView object for the variable passed
	 * @param refNViewName variable name
	 * @return the NView object for the variable passed
	 * @throws Exception
	 */
	public NView getNViewObjRef(String refNViewName) throws Exception
	{
		NView refNView = getWFSymTable().getRefNView(refNViewName);

		// Falls back to the application's form for the variable's declared data type name.
		if (refNView == null){
			refNView = getAppBean().getNView(getWFSymTable().getVariableDataType(refNViewName));
		}
		return refNView;
	}

	/**
	 * Validates reading a field from a fetched record and pushes or records its type. Returns the
	 * type name, or LIST for getAll.
	 */
	private String validateCrDataObjectFieldTask(String variableName, CommonTree expressionTree,
												 Stack<VariableDataType> dataTypeStack, boolean fetchAll)
			throws Exception
	{
		throwFormulaError(expressionTree);
		NView fetFrmSymTable = validateCrDataObjectTask(expressionTree, Boolean.TRUE, variableName, dataTypeStack);
		String field = expressionTree.getChild(1).getText();
		String dataType = null;
		ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();

		// Field there ?
		if (!fetFrmSymTable.hasNViewComp(field)) {
			fileError("varNotInFrm", new String[]{field, fetFrmSymTable.getFormLinkName()},
					expressionTree.getLine());
		}

		if (valRestrictIntf != null) {
			valRestrictIntf.validateDataAccessRestriction("FETCHFIELDDATA", fetFrmSymTable, expressionTree.getLine());
		}

		NViewComponent nviewComp = fetFrmSymTable.getNViewCompDetail(field);
		if(fetchAll && valRestrictIntf != null){
			valRestrictIntf.validateRestrictNviewComponent("GETALL", nviewComp, false, expressionTree.getLine(), null);
		}
		if(fetchAll && (nviewComp.isBarCode() || nviewComp.isARField())){
			fileError("funcNotApplicable", new String[]{"getAll", nviewComp.getLinkName()}, expressionTree.getLine());
		}

		// Lookup case
		if (expressionTree.getChild(2) != null && expressionTree.getChild(2).getType() != 39) {
			if (nviewComp.isLookup() || nviewComp.isSubForm()){
				NView refNView;
				NViewComponent refNViewComp;
				refNView = nviewComp.getRefNView();
				String refComp = expressionTree.getChild(2).getText();

				// A load failure here is only logged, and validation goes on with whatever the
				// view already holds.
				try {
					refNView.loadNViewCompDetails();
				} catch (Exception ex) {
					LOGGER.log(Level.INFO, "Error in loading refNView", ex);
				}
				if (refNView.hasNViewComp(refComp) && valRestrictIntf != null) {
					valRestrictIntf.validateSubFieldRestriction(nviewComp, refNView.getNViewCompDetail(refComp), expressionTree.getLine());
				}
				// Is childfield there in refFrm ?
				refNViewComp = refNView.getNViewCompDetail(refComp);
				if (refNViewComp == null) {
					LOGGER.log(Level.SEVERE,
							"Error while fetching Component in Criteria :: Lookup :: {0}, Ref Form :: {1} Child Field ::: {2} ::: Line Number {3}",
							new Object[]{nviewComp.getLinkName(), refNView.getFormLinkName(), refComp, expressionTree.getLine()});
				} else if (valRestrictIntf != null){
					valRestrictIntf.validateRestrictNviewComponent("FETCHFIELD", refNViewComp, false, expressionTree.getLine(), null);
				}

				dataType = getNViewCompType(refNViewComp);
				if(fetchAll && refNViewComp.isARField()){
					fileError("funcNotApplicable", new String[]{ "getAll", refComp}, expressionTree.getLine());
				} else if (refNViewComp.isGroupField()){
					VariableDataType vdt =  VariableDataType.getInstance(dataType);
					if(isGroupFieldType(dataType)){
						vdt.setNViewComponent(refNViewComp);
					}
					if (dataTypeStack != null) {
						dataTypeStack.push(vdt);
					}
					// A group field returns early. Its type is never turned into LIST for getAll
					// and is never added to the workflow symbols.
					return dataType;
				}
			} else {
				fileError("fieldIsNotLookup", new String[]{field, fetFrmSymTable.getFormLinkName()},
						expressionTree.getLine());
			}
		} else {
			if (nviewComp.isGroupField()){
				dataType = nviewComp.getGroupFieldDataType();
				VariableDataType vdt =  VariableDataType.getInstance(dataType);
				if(isGroupFieldType(dataType)){
					vdt.setNViewComponent(nviewComp);
				}
				if (dataTypeStack != null) {
					dataTypeStack.push(vdt);
				}
				return dataType;
			} else{
				dataType = getNViewCompType(fetFrmSymTable, field);
			}
		}

		// getAll always yields LIST, which also keeps the result off the subform path below.
		if(fetchAll) { dataType = DataTypes.DelugeType.LIST.getDisplayType(); }

		boolean isSubForm = !fetchAll && fetFrmSymTable.getNViewCompDetail(field).isSubForm();
		if (isSubForm) {
			VariableDataType varType = VariableDataType.getInstance(dataType);
			varType.setRefNView(fetFrmSymTable.getNViewCompDetail(field).getRefNView());
			varType.setNViewComponent(fetFrmSymTable.getNViewCompDetail(field));
			// The subform type carries its referenced form and component so that later member
			// access can resolve subform fields. This path needs a non-null stack.
			dataTypeStack.push(varType);
		} else {
			addToWorkflowSymbol(expressionTree, variableName, dataType, dataTypeStack);
		}
		return dataType;
	}

	/**
	 * Works out the result type of a binary operator from the types of its two operands.
	 */
	private String validateArithmeticExpression(int operator, String lExprDataType, String rExprDataType,
												CommonTree expressionTree) throws Exception
	{
		// Group-field types count as STRING and form names count as OBJECT before the operator
		// table is consulted.
		if (isGroupFieldType(lExprDataType)){
			lExprDataType = "STRING";
		} else {
			if(getAppBean() != null && getAppBean().hasForm(lExprDataType)){
				lExprDataType = "OBJECT";
			}
		}
		if (isGroupFieldType(rExprDataType)){
			rExprDataType = "STRING";
		} else {
			if(getAppBean() != null && getAppBean().hasForm(rExprDataType)){
				rExprDataType = "OBJECT";
			}
		}

		String dataType = OperatorConstants.findExprDataType(operator, lExprDataType, rExprDataType, expressionTree);
		// When the operator table has no result and one side is NULLTYPE, the result falls back to
		// STRING instead of a mismatch error.
		if(dataType == null && (lExprDataType.equals("NULLTYPE") ||
				rExprDataType.equals("NULLTYPE")))
		{
			return "STRING";
		}

		// TIMESTAMP and BIGINT combined by operators 4 and 3 give BIGINT
		if( ((operator != 4 && operator != 3)) ||
				(! ((lExprDataType.equals("TIMESTAMP") && rExprDataType.equals("BIGINT")) ||
						(lExprDataType.equals("BIGINT") && rExprDataType.equals("TIMESTAMP")) )))
		{
			// Outside the TIMESTAMP/BIGINT case, a null result from the operator table means the
			// operand types do not fit.
			if(dataType == null)
			{
				fileError("mismatchExpType",new String[]{lExprDataType,rExprDataType,expressionTree.getText()},expressionTree.getLine(),new String[]{lExprDataType,rExprDataType,expressionTree.getText()},null);
			}
			return dataType;
		}
		else
		{
			return "BIGINT";
		}
	}

	private VariableDataType getVariableDataType(Stack<VariableDataType> dataTypeStack){
		return getVariableDataType(dataTypeStack, null);
	}

	private VariableDataType getVariableDataType(Stack<VariableDataType> dataTypeStack, NView refNView){
		// For a type that is neither a Deluge type nor a group field, the type name is a form
		// name. A reference view on the stack entry overrides the argument. If both are null, the
		// form is looked up and loaded by that name, and a failure leaves it null.
		VariableDataType dataType = dataTypeStack.peek();
		VariableDataType varType = VariableDataType.getInstance(dataType);
		if(!OperatorConstants.isDelugeType(dataType.getDataType()) && !OperatorConstants.isGroupField(dataType.getDataType())) {
			if(refNView == null && dataType.getRefNView() == null) {
				try {
					refNView = getAppBean().getNView(dataType.getDataType());
					refNView.loadNViewCompDetails();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			} else if (dataType.getRefNView() != null) {
				refNView = dataType.getRefNView();
			}
			varType.setRefNView(refNView);
		}
		return varType;
	}

    /*
     * Validates criteria trees and some inline task calls, filing errors or throwing PopulateException
     * on invalid input, and returns the data type of what was validated.
     */

    /**
     * Recursive, and returns the expression's data type as a string. Composite, filter and
     * fall-through cases always return "BOOLEAN".
     */
    public String validateCrDataObjectCrit(CommonTree boolExprTree, NView frmSymTable) throws Exception {
        // Wrapper nodes (token types 8, 367 with children, 754) are validated through their first child
        if (boolExprTree.getType() == 8 || ((boolExprTree.getType() == 367) && (boolExprTree.getChildCount() > 0)) || boolExprTree.getType() == 754) {
            return validateCrDataObjectCrit((CommonTree) boolExprTree.getChild(0), frmSymTable);
        }else if(boolExprTree.getType() == 140){
            HashMap returnMap = validateFilterCriteria(boolExprTree,frmSymTable);
            NViewComponent nViewComp = ((NViewComponent) returnMap.get("Component"));
            validateExprOperator(nViewComp,(String) returnMap.get("Function"),null,null,boolExprTree.getLine(),boolExprTree,false);
            return "BOOLEAN";

        }else if (boolExprTree.getChildCount() == 2 && (boolExprTree.getType() == 753 || boolExprTree.getType() == 752)) {
            validateCrDataObjectCrit((CommonTree) boolExprTree.getChild(0), frmSymTable);
            validateCrDataObjectCrit((CommonTree) boolExprTree.getChild(1), frmSymTable);

            return "BOOLEAN";
        }else if((boolExprTree.getChildCount() == 1) && (boolExprTree.getType() == 29 || boolExprTree.getChild(0).getType() == 29)) {

                CommonTree functionTree = (CommonTree) boolExprTree.getChild(0);
                HashMap returnMap = validateFunctionBasedCriteria(functionTree,frmSymTable);
                NViewComponent nViewComp = ((NViewComponent) returnMap.get("Component"));
                validateExprOperator(nViewComp,(String) returnMap.get("Function"),null,null,boolExprTree.getLine(),boolExprTree,false);


                return (String) returnMap.get("DataType");
        }else if (boolExprTree.getChildCount() <= 1) {

            HashMap leftMap = validateLeftExpression(boolExprTree, frmSymTable);
            return (String) leftMap.get("DataType");

        } else if (boolExprTree.getChildCount() > 1) {
            CommonTree lExprTree = (CommonTree) boolExprTree.getChild(0);
            CommonTree rExprTree = (CommonTree) boolExprTree.getChild(1);

            // The left side must be either a type 191 reference or a leaf; any other node with
            // children is rejected.
            if (lExprTree.getType() != 191 && lExprTree.getChildCount() > 0) {
                fileError("exprNotAllowedInLexpr", boolExprTree.getLine());
            }else if(lExprTree.getType() == 191){
                validateLeftTraversalLimit(boolExprTree,frmSymTable);
                if(isCPACriteriaLimitationsEnabled)
                {
                    // Rejects a reference whose single-child head is a multi-select field and
                    // whose own child is also a multi-select field.
                    if(boolExprTree.getChild(0).getChild(0).getChildCount()==1) {
                        CommonTree subFormTree = (CommonTree)boolExprTree.getChild(0).getChild(0);
                        NViewComponent nviewComp = (frmSymTable.hasNViewComp(subFormTree.toString())) ?  frmSymTable.getNViewCompDetail(subFormTree.toString()) : null;
                        if(nviewComp!=null && (nviewComp.isMultiSelectComponent() || nviewComp.isMultiSelectUsersField()) && subFormTree.getChildCount() == 1) {
                            CommonTree subTree = (CommonTree) subFormTree.getChild(0);
                            NViewComponent nViewComp = (frmSymTable.hasNViewComp(subTree.toString()))?  frmSymTable.getNViewCompDetail(subTree.toString()) : null;
                            if(nViewComp!=null && (nViewComp.isMultiSelectComponent() || nViewComp.isMultiSelectUsersField())) {
                                fileError("criMultiSelectREstrict", new String[0], lExprTree.getLine());
                            }
                        }
                    }
                }
            }

            // For a type 48 right tree, its children are not checked against form fields.
            if (rExprTree.getType() != 48) {
                for (int i = 0; i < rExprTree.getChildCount(); i++) {
                    // form fields are not allowed in the right expression unless a workflow variable has the same name
                    if (!(getWFSymTable()).hasVariable(rExprTree.getChild(i).getText()) && frmSymTable.hasNViewComp(rExprTree.getChild(i).getText())) {
                        fileError("formFieldInExpression", rExprTree.getChild(i).getText(),
                                rExprTree.getLine());
                    }
                }
            }
            HashMap leftMap = validateLeftExpression(lExprTree, frmSymTable);
            String lExprDataType = (String) leftMap.get("DataType");
            String rExprDataType = null;
            if (rExprTree != null) {
                // Matched case-insensitively anywhere in the text, after quotes are removed.
                // "thisapp.variables.grp.x" splits into 4 parts, giving group "grp" and name "x".
                // "thisapp.variables.x" has 3 parts, giving group "$default" and name data[2]. An
                // unknown variable leaves rExprDataType null, which falls through to
                // validateCriteria below.
                if (rExprTree.getText().toUpperCase().contains("THISAPP.VARIABLES")) {
                    String variablesString = rExprTree.getText().replaceAll("\"", "");
                    String groupName = "$default";
                    int variableIndex = 2;
                    String[] data = variablesString.split("\\.");
                    if (data.length == 4) {

                        groupName = data[variableIndex];
                        variableIndex++;
                    }

                    String variableName = data[variableIndex];
                    if (reference.getSpecialVariableFactory()!=null && reference.getSpecialVariableFactory().hasSpecialVariable("THISAPP.VARIABLES", groupName, variableName)) {
                        SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable("THISAPP.VARIABLES", groupName, variableName);
                        rExprDataType = variable.getSpecialDatatType().getTypeAsString();
                    }

                } else {
                    rExprDataType = validateRightExpression(rExprTree, frmSymTable);
                }
            }
            NViewComponent leftnViewComp = (NViewComponent) leftMap.get("Component");
            String opr = boolExprTree.getText();

            // Applies only to LIST values with more than 6 children. contains(">") and
            // contains("<") also match operators such as ">=" and "<=".
            if (isCPACriteriaLimitationsEnabled && (leftnViewComp.isMultiSelectComponent() || leftnViewComp.isMultiSelectUsersField()) && (rExprDataType != null && rExprDataType.equals("LIST")) && (rExprTree.getChildCount() > 6) && (opr.equalsIgnoreCase("IN") || opr.equalsIgnoreCase("IS")||opr.equals("==")||opr.equals("!=")||opr.contains(">")||opr.contains("<")))
            {
                throw new PopulateException("msVSlistInFetchFieldCritRestr",new String[0],lExprTree.getLine());
            }

            // A leaf right side that names a form field marks that field as used, whether or not a
            // restriction then fires. Only == and != between incompatible field kinds are
            // rejected.
            if (isCPACriteriaLimitationsEnabled && rExprTree.getChildCount() <= 0) {
                String fieldName = rExprTree.getText();
                if (frmSymTable.hasNViewComp(fieldName)) {

                    frmSymTable.markNViewComponentUsed(fieldName);
                    NViewComponent rightnViewComp = frmSymTable.getNViewCompDetail(fieldName);

                    boolean multiSelectComp = rightnViewComp.isMultiSelectComponent() || rightnViewComp.isMultiSelectUsersField();
                    boolean singleSelectComp = rightnViewComp.isSingleSelectComponent() ||  rightnViewComp.isInlineComponent();
                    boolean groupComp = rightnViewComp.isGroupField();

                    if ((leftnViewComp.isMultiSelectComponent() || leftnViewComp.isMultiSelectUsersField()) && multiSelectComp && (boolExprTree.getText().equalsIgnoreCase("==") || boolExprTree.getText().equalsIgnoreCase("!=")))
                    {
                        throw new PopulateException("msVSmsInFetchFieldCritRestr", new String[0], lExprTree.getLine());
                    }
                    else if ((leftnViewComp.isMultiSelectComponent() || leftnViewComp.isMultiSelectUsersField()) && singleSelectComp && (boolExprTree.getText().equalsIgnoreCase("==") || boolExprTree.getText().equalsIgnoreCase("!=")))
                    {
                        throw new PopulateException("msVSssInFetchFieldCritRestr", new String[0], lExprTree.getLine());
                    }
                    else if ((leftnViewComp.isSingleSelectComponent() || leftnViewComp.isInlineComponent()) && multiSelectComp && (boolExprTree.getText().equalsIgnoreCase("==") || boolExprTree.getText().equalsIgnoreCase("!=")))
                    {
                        throw new PopulateException("msVSssInFetchFieldCritRestr", new String[0], lExprTree.getLine());
                    }
                    else if (leftnViewComp.isGroupField() && groupComp && (boolExprTree.getText().equalsIgnoreCase("==") || boolExprTree.getText().equalsIgnoreCase("!=")))
                    {
                        throw new PopulateException("gfVSgfInFetchFieldCritRestr", new String[0], lExprTree.getLine());
                    }
                }

            }
            // Fallback when no type was found above. The copy constructor copies only the token,
            // so the children are added separately; they are the same node objects, not copies.
            if (rExprDataType == null) {
                CommonTree rCloneTree =new CommonTree(rExprTree);
                if (rExprTree.getChildCount()>0){
                    rCloneTree.addChildren(rExprTree.getChildren());
                }
                rExprDataType = validateCriteria(rExprTree);
                // restore the original right tree for input references
                if(rCloneTree.getType() == 28 || rCloneTree.getType() == 191){
                    CommonTree fetchDetail  = (CommonTree)rCloneTree.getChild(0);
                    String fetVarName = fetchDetail.getText();
                    // "INPUT" is matched case-insensitively, and only then is child 1 put back.
                    if(fetVarName.toUpperCase().equals("INPUT")) {
                        boolExprTree.setChild(1, rCloneTree);
                    }
                }
            }

            String oprString = boolExprTree.getText();
            return validateExprOperator((NViewComponent) leftMap.get("Component"), oprString, lExprDataType,
                    rExprDataType, boolExprTree.getLine(), boolExprTree, true);

        }
        return "BOOLEAN";

    }

    /**
     * Reassigning functionName affects only the lookups in this method. Once the app's DS_DATE is
     * set, a task altered after that date is looked up under its replacement's full name.
     */
    private void restrictIntegrationTask(String functionName, CommonTree functionTree) {
        if (getAppBean() != null && getAppBean().getDsMeta().containsKey("DS_DATE")) {
            DelugeFunctionUtil.Integ_Task_Alteration integTask = DelugeFunctionUtil.Integ_Task_Alteration.getNewFunctionDetails(functionName);
            Long dsExportedDate = (Long) getAppBean().getDsMeta().get("DS_DATE");
            if (integTask != null && integTask.modifiedTime > dsExportedDate) {
                Function integFunObj = FunctionsConfig.getFunction(integTask.newFunctionOperator);
                if (integFunObj != null) {
                    functionName = integFunObj.getFullName();
                }
            }
        }
        // Lower-cased name is mapped to its operator id, or the name itself is used if it is not
        // mapped.
        String functionOperId = DelugeFunctions.integrationFuncNameVsOper.getOrDefault(functionName.toLowerCase(), functionName);
        DelugeFunctionUtil.Integ_Task_Alteration integTask = DelugeFunctionUtil.Integ_Task_Alteration.getFunctionDetailByFunctionID(functionOperId);
        // A null restrictedTime means the task is never flagged. The admin console is exempt even
        // past that time.
        if (integTask != null && integTask.restrictedTime != null && System.currentTimeMillis() > integTask.restrictedTime && !getAppBean().isAdminConsole()) {
            fileError("deprecatedIntegrationTasks", functionTree.getLine());
        }
    }

    /**
     * Expects exactly two arguments: a field link name of the current form and a STRING
     * expression.
     */
    private void validateAlertFunction(String functionName, CommonTree functionTree) throws Exception {
        // Messages use the "Inline "-prefixed name, while the argument-count error uses the bare
        // name.
        String funcDisplayName = "Inline " + functionName;
        if (!RestrictionUtil.isAlertAllowed(getWorkFlowAction())) {
            fileError("cancelSubmitInOnValidate", funcDisplayName, functionTree.getLine());
        }
        CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
        int argumentCount = (argumentsTree != null) ? argumentsTree.getChildCount() : 0;
        if (argumentCount != 2) {
            fileError("numArgMisMatchTask", functionName, functionTree.getLine());
        }
        // validate the first argument
        String fieldLinkName = argumentsTree.getChild(0).toString();
        // An unknown name that is a leaf is reported as a missing field. Otherwise, a type 191
        // tree headed by type 424 reports inputPrefRestr, and any other tree reports
        // subFieldsRestr.
        if (!getFormBean().hasNViewComp(fieldLinkName)) {
            if (argumentsTree.getChild(0).getChildCount() == 0) {
                fileError("fieldNotExist", fieldLinkName, functionTree.getLine());
            }
            CommonTree compTree = (CommonTree) argumentsTree.getChild(0);
            if (argumentsTree.getChild(0).getType() == 191 && compTree.getChild(0).getType() == 424) {
                fileError("inputPrefRestr", funcDisplayName, functionTree.getLine());
            } else {
                fileError("subFieldsRestr", funcDisplayName, functionTree.getLine());
            }
        } else if (RestrictionUtil.isAlertFunctionRestricted(fieldLinkName, getFormBean())) {
            fileError("compRestr", new String[]{funcDisplayName, fieldLinkName}, functionTree.getLine());
        }
        // validate the second argument
        CommonTree exprTree = (CommonTree) argumentsTree.getChild(1);
        String exprType = validateExpression(exprTree).getDataType();
        // Only an exact "STRING" type passes; the error names both the expected and the actual
        // type.
        if (!exprType.equals("STRING")) {
            fileError("expectingDatatype", new String[]{"STRING", exprType}, exprTree.getLine(), new String[]{exprType, "STRING"}, new String[]{"STRING"});
        }
    }

    /**
     * Argument 0 is the form name and argument 1 is the blueprint name, both with all double
     * quotes removed. CHANGESTAGE and EXECUTETRANSITION also read argument 2.
     */
    private void validateBlueprintFunc(String functionName, CommonTree functionTree) throws Exception {

        if (RestrictionUtil.isBlueprintRestrictedAction(getWorkFlowAction())) {
            fileError("restrictedBlueprintAction", new String[0], functionTree.getLine());
        }

        CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);

        String formName = argTree.getChild(0).getText().replaceAll("\"", "");
        String blueprintWfName = argTree.getChild(1).getText().replaceAll("\"", "");

        SymbolTable symTable = reference.getSymbolTable();

        if (!reference.getExternal().isValidFormName(symTable, formName)) {
            fileError("invalidForm", new String[]{formName}, functionTree.getLine());
        }

        if (!reference.getExternal().isValidBlueprintWfName(symTable, formName, blueprintWfName)) {

            fileError("invalidBlueprint", new String[]{blueprintWfName, formName}, functionTree.getLine());

        }

        if (functionName.equalsIgnoreCase("THISAPP.BLUEPRINT.CHANGESTAGE")) {

            // A value starting with a quote is a literal and is checked against the blueprint's
            // stages. A type 810 node naming a declared workflow variable is accepted unchecked,
            // and anything else is an error. "three" names the argument position in the message.
            if (argTree.getChild(2).getText().indexOf("\"") == 0) {

                String stageName = argTree.getChild(2).getText().replaceAll("\"", "");
                if (!reference.getExternal().isValidStageName(symTable, formName, blueprintWfName, stageName)) {
                    fileError("invalidStage", new String[]{stageName, blueprintWfName}, functionTree.getLine());
                }
            } else if (argTree.getChild(2).getType() == 810 && reference.getWfSymTable().getVariables().get(argTree.getChild(2).getText()) != null) {

                // if its variable then no need to validate it.

            } else {
                fileError("stageVariableOrString", new String[]{"three"}, functionTree.getLine());
            }
        } else if (functionName.equalsIgnoreCase("THISAPP.BLUEPRINT.EXECUTETRANSITION")) {
            // Same rule as stage names: the literal is checked against the blueprint's
            // transitions, a declared variable is accepted, and anything else is an error.
            if (argTree.getChild(2).getText().indexOf("\"") == 0) {

                String transitionName = argTree.getChild(2).getText().replaceAll("\"", "");
                if (!reference.getExternal().isValidTransitionName(symTable, formName, blueprintWfName, transitionName)) {
                    fileError("invalidTransition", new String[]{transitionName, blueprintWfName}, functionTree.getLine());
                }
            } else if (argTree.getChild(2).getType() == 810 && reference.getWfSymTable().getVariables().get(argTree.getChild(2).getText()) != null) {

                // if its variable then no need to validate it.

            } else {
                fileError("transitionVariableOrString", new String[]{"three"}, functionTree.getLine());
            }
        }
    }

	/**
	 * Checks each invokeApi option's expression type, resolves a constant connection into impact
	 * details, and tags the task with its RESPONSEOBJECT return type. Absent optional options are
	 * skipped.
	 */
	public void validateInvokeApiTask(CommonTree invokeApiTaskTree) throws Exception {
		CommonTree invokeApiTree = (CommonTree) invokeApiTaskTree.getFirstChildWithType(234);

		CommonTree serviceNameTree = (CommonTree) invokeApiTree.getFirstChildWithType(275);
		CommonTree pathTree = (CommonTree) invokeApiTree.getFirstChildWithType(276);
		CommonTree typeTree = (CommonTree) invokeApiTree.getFirstChildWithType(247);
		CommonTree parametersTree = (CommonTree) invokeApiTree.getFirstChildWithType(242);
		CommonTree bodyTree = (CommonTree) invokeApiTree.getFirstChildWithType(246);
		CommonTree headerTree = (CommonTree) invokeApiTree.getFirstChildWithType(243);
		CommonTree connectionTree = (CommonTree) invokeApiTree.getFirstChildWithType(60);
		CommonTree respDecodingTree = (CommonTree) invokeApiTree.getFirstChildWithType(255);

		/* get the service name */
		serviceNameTree = (CommonTree) serviceNameTree.getChild(0);
		String serviceName = serviceNameTree.getText().toLowerCase();
		// A quoted service name is rejected. Only an unquoted name, lowercased, is looked up as an
		// integration.
		if (!serviceName.startsWith("\"")) {
			if (InvokeAPIMetaDetails.getIntegration(serviceName) == null) {
				fileError("invokeapiServiceNotValid", new String[] { serviceName }, serviceNameTree.getLine());
			}

			// Validation restrictions
			ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
			if(validationRestrictionInterface!=null) {
				validationRestrictionInterface.isAllowedInvokeAPIService(serviceName.toLowerCase(), serviceNameTree.getLine());

			}
		} else {
			fileError("invokeapiConstantRestricted", new String[] { "service", "TEXT" }, serviceNameTree.getLine());
		}

		if (pathTree == null) {
			fileError("Path is mandatory in invokeApi task", serviceNameTree.getLine());
		} else {
			/* get the path - starts Here */
			List<String> pathDatatypes = new ArrayList<String>();
			pathTree = (CommonTree) pathTree.getChild(0);
			String path = pathTree.getText().toLowerCase();
			// A quoted type-808 path has its quotes stripped and counts as STRING. Any other path
			// takes the type list of its expression, where OBJECT is also accepted.
			if (pathTree.getType() == 808 && path.startsWith("\"")) {
				path = path.replace("\"", "");
				pathDatatypes.add("STRING");

			} else {
				pathDatatypes = validateExpression(pathTree).getDataTypeList();
			}

			if (!pathDatatypes.contains("STRING") && !pathDatatypes.contains("OBJECT")) {
				throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.WEBHOOK_DATATYPE_MISMATCHES,
						new String[] { "invokeAPI", InvokeIntegTaskDetail.LEXER_TO_STRING.get(pathDatatypes),
								pathDatatypes.toString(), "String" },
						pathTree.getLine());
			}

			/* get the path Ends Here*/
		}

		// Defaults to GET when no type is given. valueOf throws IllegalArgumentException for a
		// name that is not an HttpMethod constant.
		DoHttpRequest.HttpMethod type = DoHttpRequest.HttpMethod.GET;
		if (typeTree != null) {
			type = DoHttpRequest.HttpMethod.valueOf(typeTree.getChild(0).getText().toUpperCase());
		}

		CommonTree contentTypeTree = null;

		/* get the header */
		if (headerTree != null) {
			headerTree = (CommonTree) headerTree.getChild(0);
			String headerDataType = validateExpression(headerTree).getDataType();

			if (!headerDataType.equals("OBJECT") && !headerDataType.equals("MAP")
					&& !headerDataType.equals("COLLECTION")) {
				fileError("invokeapiParamTypeMisMatch",
						new String[] { "headers", headerDataType, "COLLECTION / MAP" }, headerTree.getLine());
			}

			// Get the Value for Content-Type

			for (int i = 0; i < headerTree.getChildCount(); i++) {

				// The key text is compared with its first and last characters cut off, so a key
				// token "content-type" in quotes matches. The comparison is case-sensitive, and
				// only the first matching entry is kept.
				if (headerTree.getChild(i).getChild(0).getText()
						.substring(1, headerTree.getChild(i).getChild(0).getText().length() - 1).equals("content-type")) {
					contentTypeTree = (CommonTree) headerTree.getChild(i);
					break;
				}

			}

		}
		/* get the header - Ends Here*/

		/* validate the body type */
		if (contentTypeTree != null) {
			if (bodyTree == null) {
				fileError("invokeapiBodyMandatory", contentTypeTree.getLine());
			} else {
				// Child 1 of the header entry is its value; child 0 is the key matched above.
				contentTypeTree = (CommonTree) contentTypeTree.getChild(1);
				List<String> possibleTypes = new ArrayList<String>();
				possibleTypes.add("OBJECT");
				String expectedType = null;
				if (contentTypeTree.getType() == 808) {
					// Content-Type is a constant
					{
						String contentType = contentTypeTree.getText().substring(1,
								contentTypeTree.getText().length() - 1);

						// OBJECT is always accepted. A constant Content-Type then widens the
						// accepted body types: multipart/form-data allows MAP, form-urlencoded
						// allows MAP or STRING, octet-stream allows FILE, and any other value,
						// e.g. application/json, allows STRING.
						if (contentType.equalsIgnoreCase("multipart/form-data")) {
							possibleTypes.add("MAP");
							expectedType = "MAP";
						} else if (contentType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
							possibleTypes.add("MAP");
							possibleTypes.add("STRING");
							expectedType = "MAP / STRING";
						} else if (contentType.equalsIgnoreCase("application/octet-stream")) {
							possibleTypes.add("FILE");
							expectedType = "FILE";
						} else {
							possibleTypes.add("STRING");
							expectedType = "STRING";
						}
						String bodyDataType = validateExpression((CommonTree) bodyTree.getChild(0)).getDataType();

						if (!possibleTypes.contains(bodyDataType)) {
							fileError("invokeapiParamTypeMisMatch",
									new String[] { "body", bodyDataType, expectedType }, bodyTree.getLine());
						}
					}
				} else {
					String contentTypeDataType = validateExpression(contentTypeTree).getDataType();

					if (!(contentTypeDataType.equals("STRING") || contentTypeDataType.equals("OBJECT"))) {
						fileError("invokeapiParamTypeMisMatch",
								new String[] { "content-type", contentTypeDataType, "STRING" },
								contentTypeTree.getLine());
					}

					// Content-Type is a variable
					possibleTypes.add("MAP");
					possibleTypes.add("STRING");
					possibleTypes.add("FILE");
					possibleTypes.add("OBJECT"); // for unknown content type
					expectedType = "MAP / STRING / FILE";
				}
				bodyTree = (CommonTree) bodyTree.getChild(0);
				String bodyDataType = validateExpression(bodyTree).getDataType();

				if (!possibleTypes.contains(bodyDataType)) {
					fileError("misMatchParamTypeInTask",
							new String[] { "Parameters", "invokeApi", bodyDataType, expectedType },
							bodyTree.getLine());
				}
			}
		} else if (bodyTree != null) {
			bodyTree = (CommonTree) bodyTree.getChild(0);
			String requestDataType = validateExpression(bodyTree).getDataType();

			if (!requestDataType.equals("MAP") && !requestDataType.equals("OBJECT")
					&& !requestDataType.equals("STRING") && !requestDataType.equals("LIST")) {
				fileError("misMatchParamTypeInTask", new String[] { "body", "invokeApi", requestDataType, "MAP" },
						bodyTree.getLine());
			}

		}

		/* validate the parameters type */
		if (parametersTree != null) {
			parametersTree = (CommonTree) parametersTree.getChild(0);
			String parametersDataType = validateExpression(parametersTree).getDataType();

			if (!parametersDataType.equals("OBJECT") && !parametersDataType.equals("MAP")
					&& !parametersDataType.equals("COLLECTION")) {
				fileError("invokeapiParamTypeMisMatch",
						new String[] { "parameters", parametersDataType, "COLLECTION / MAP" },
						parametersTree.getLine());
			}
		}
		/* validate the parameters type ends here*/

		/* validate the responseDecoding Starts here */
		if (respDecodingTree != null) {
			respDecodingTree = (CommonTree) respDecodingTree.getChild(0);
			String respDecodingType = validateExpression(respDecodingTree).getDataType();

			if (!respDecodingType.equals("STRING") && !respDecodingType.equals("OBJECT")) {
				fileError("invokeapiParamTypeMisMatch",
						new String[] { "response-decoding", respDecodingType, "STRING" }, respDecodingTree.getLine());
			}

		}
		/* validate the responseDecoding Ends here*/

		JSONObject connectionData = new JSONObject();

		/* validate the connection */
		if (connectionTree == null) {
			fileError("invokeapiConnectionMandatory", pathTree.getLine());
		}
		if (connectionTree != null) {
			connectionTree = (CommonTree) connectionTree.getChild(0);
			String connectionLinkName = connectionTree.getText();
			String connectionsDataType = validateExpression(connectionTree).getDataType();

			ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();

			// If it's a variable, check whether it's of type CONNECTION
			if (!connectionsDataType.equals("STRING") || connectionTree.getType() != 808
					&& !connectionLinkName.equalsIgnoreCase("Platform_RunTime_Connection")) {
				if (!connectionsDataType.equals("CONNECTION")) {
					if(validationRestrictionInterface!=null && !validationRestrictionInterface.isConnectionConstantAllowed(getAppBean())) {
						fileError("invokeapiParamTypeMisMatch",
								new String[] { "connection", connectionsDataType, "STRING" },
								connectionTree.getLine());
					}
				}
			}

			/* validating if connection link name is constant */
			if (connectionTree.getType() == 808 && connectionsDataType.equals("STRING")) {
				ConnectionInterface connectionInterface = reference.getConnection();

				connectionLinkName = connectionLinkName.replace("\"", "");
				try {
					connectionInterface.validateConnectionLinkName(connectionLinkName, getExternal(), getAppBean(),
							validateExpression(connectionTree), ConnectorStatementType.INVOKE_API_TASK);

					/* getting connectionId, connector, connectionlinkname */
					Long connectedServiceId = connectionInterface.getConnectionServiceId(getAppBean(), connectionLinkName);
					connectionData.put("connectionId", connectedServiceId);
					connectionData.put("connection", connectionInterface.getConnectionLinkName(connectionLinkName));
					connectionData.put("service", connectionInterface.getConnectorLinkName(connectionLinkName));

				} catch (PopulateException ex) {
					// A PopulateException is reported under its own message key. Any other failure
					// while resolving the name is reported as a connection that does not exist.
					fileError(ex.getMessageKey(), connectionLinkName, connectionTree.getLine());
				} catch (Exception e) {
					fileError("invokeapiConnectionDoesnotExists", new String[] { connectionLinkName },
							connectionTree.getLine());
				}
			}
		}
		/* validate the connection Ends here*/

		if (connectionData.length() != 0) {
			getWFSymTable().addWebhookExecutionImpactDetails(connectionData.toString());
		}

		// Appends a RETURNTYPE child carrying RESPONSEOBJECT to the task tree. Each call adds
		// another such child.
		String returnType = "RESPONSEOBJECT";
		CommonTree returnTree = new CommonTree(new CommonToken(38, "RETURNTYPE"));
		returnTree.addChild(new CommonTree(new CommonToken(810, returnType)));
		invokeApiTaskTree.addChild(returnTree);

	}

	/**
	 * Validates the FTP content options in dependency order and tags the task with a
	 * RESPONSEOBJECT return type.
	 */
	public void validateFtpTask(CommonTree ftpTaskTree) throws Exception {

		CommonTree ftpContentTree = (CommonTree) ftpTaskTree.getFirstChildWithType(232);
		CommonTree sftpTree = (CommonTree) ftpTaskTree.getFirstChildWithType(229);

		CommonTree hostTree = (CommonTree) ftpContentTree.getFirstChildWithType(311);
		CommonTree pathTree = (CommonTree) ftpContentTree.getFirstChildWithType(276);
		CommonTree actionTree = (CommonTree) ftpContentTree.getFirstChildWithType(248);
		CommonTree portTree = (CommonTree) ftpContentTree.getFirstChildWithType(312);
		CommonTree connectionTree = (CommonTree) ftpContentTree.getFirstChildWithType(60);
		CommonTree fileTree = (CommonTree) ftpContentTree.getFirstChildWithType(250);


		// The action is validated first because the path and file rules depend on it: download
		// requires a path and rejects files, upload requires files.
		String action=validateAction(actionTree);
		validateFtpHost(hostTree);
		validateFtpPort(portTree);
		validateFtpPath(pathTree,action);
		validateFtpFiles(fileTree,action);
		validateFtpConnection(connectionTree, sftpTree);

		String returnType = "RESPONSEOBJECT";
		CommonTree returnTree = new CommonTree(new CommonToken(38, "RETURNTYPE"));
		returnTree.addChild(new CommonTree(new CommonToken(810, returnType)));
		ftpTaskTree.addChild(returnTree);

	}

	private void validateFtpHost(CommonTree hostTree) throws Exception {


			if (hostTree == null) {
				// There is no tree to take a line number from, so -1 is passed.
				fileError("ftpHostMandatory", -1);
			}
			hostTree = (CommonTree) hostTree.getChild(0);
			String hostDataType = validateExpression(hostTree).getDataType();

			// Quoted host text passes regardless of its type. Otherwise the host must be STRING or
			// OBJECT.
			if (!(hostTree.getText().startsWith("\"")) && !hostDataType.equals("STRING")
					&& !hostDataType.equals("OBJECT")) {
				fileError("ftpTaskConstantRestricted", new String[] { "host", "STRING" }, hostTree.getLine());
			}

	}

	private void validateFtpPort(CommonTree portTree) throws Exception {


			if (portTree != null) {

				portTree = (CommonTree) portTree.getChild(0);

				String portDataType = validateExpression(portTree).getDataType();

				if (!portDataType.equals("BIGINT") && !portDataType.equals("OBJECT")) {
					fileError("ftpTaskConstantRestricted", new String[] { "port", "INTEGER" }, portTree.getLine());
				}

				// A literal port is parsed from the token text and then range-checked.
				if (portTree.getText().matches("\\d+")) {
					long port = Long.parseLong(portTree.getText());
					isValidPort(port, portTree.getLine());
				}

			}
	}

	private String validateAction(CommonTree actionTree) {

			if (actionTree == null) {
				fileError("ftpActionMandatory", -1);
			}

			actionTree = (CommonTree) actionTree.getChild(0);

			String action = actionTree.getText().toLowerCase();

			// DELETE action is not supported
			if(action.equals("delete")) {
				fileError("ftpDeleteActionNotSupported", actionTree.getLine());
			}
			return action;

		}


	private void validateFtpPath(CommonTree pathTree,String action) throws Exception{

			if (pathTree != null) {
				pathTree = (CommonTree) pathTree.getChild(0);
				String pathDataType = validateExpression(pathTree).getDataType();

				// Same rule as the host: quoted text passes, otherwise STRING or OBJECT.
				if (!(pathTree.getText().startsWith("\"")) && !pathDataType.equals("STRING")
						&& !pathDataType.equals("OBJECT")) {
					fileError("ftpTaskConstantRestricted", new String[] { "path", "STRING" }, pathTree.getLine());
				}
			} else {
				if(action.equals("download")) {
					fileError("ftpPathMandatory", -1);
				}
			}

	}


	private void validateFtpFiles(CommonTree fileTree,String action) throws Exception {

			if (fileTree != null) {

				if(action.equals("download")) {
					fileError("ftpFileNotSupportedDownload",fileTree.getLine());
				}

				fileTree = (CommonTree) fileTree.getChild(0);
				String fileDataType = validateExpression(fileTree).getDataType();

				// OBJECT and RESPONSEOBJECT are accepted alongside the concrete types, though the
				// message names only LIST.
				if (!fileDataType.equals("LIST") && !fileDataType.equals("MAP") && !fileDataType.equals("FILE")
						&& !fileDataType.equals("STRING") && !fileDataType.equals("OBJECT")
						&& !fileDataType.equals("RESPONSEOBJECT")) {
					fileError("ftpParamTypeMisMatch", new String[] { "files", "ftpTask", fileDataType, "LIST" },
							fileTree.getLine());
				}
			} else {

				if(action.equals("upload")) {
					fileError("ftpFileMandatory",-1);
				}
			}

	}





	private void validateFtpConnection(CommonTree connectionTree, CommonTree sftpTree) throws Exception {


			JSONObject connectionData = new JSONObject();

			if (connectionTree != null) {

				/* Get the connectorStatementType */
				ConnectorStatementType connectorStatementType = null;
				// The presence of the sftp child alone selects the SFTP connector type used in
				// link-name validation.
				connectorStatementType = sftpTree == null ? ConnectorStatementType.FTP_CONNECTOR
						: ConnectorStatementType.SFTP_CONNECTOR;

				connectionTree = (CommonTree) connectionTree.getChild(0);
				String connectionLinkName = connectionTree.getText();
				String connectionsDataType = validateExpression(connectionTree).getDataType();
				// Passes a STRING token of type 808 or any CONNECTION-typed expression. Unlike
				// invokeApi, no restriction interface is consulted here.
				if ((!(connectionsDataType.equals("STRING") && connectionTree.getType() == 808))) {
					if (!connectionsDataType.equals("CONNECTION")) {
						fileError("ftpParamTypeMisMatch",
								new String[] { "connection", connectionsDataType, "STRING" }, connectionTree.getLine());
					}
				}
				/* validating if connection link name is constant */
				if (connectionTree.getType() == 808 && connectionsDataType.equals("STRING")) {
					ConnectionInterface connectionInterface = reference.getConnection();
					connectionLinkName = connectionLinkName.replace("\"", "");

					try {
						connectionInterface.validateConnectionLinkName(connectionLinkName, getExternal(), getAppBean(),
								validateExpression(connectionTree), connectorStatementType);
						Long connectedServiceId = connectionInterface.getConnectionServiceId(getAppBean(),
								connectionLinkName);
						connectionData.put("connectionId", connectedServiceId);
						connectionData.put("connection", connectionInterface.getConnectionLinkName(connectionLinkName));
						connectionData.put("service", connectionInterface.getConnectorLinkName(connectionLinkName));

					} catch (PopulateException ex) {
						fileError(ex.getMessageKey(), connectionLinkName, connectionTree.getLine());
					} catch (Exception e) {
						fileError("ftpConnectionDoesNotExists", new String[] { connectionLinkName },
								connectionTree.getLine());
					}
				}
			}
			if (connectionData.length() != 0) {
				getWFSymTable().addWebhookExecutionImpactDetails(connectionData.toString());
			}


	}

	private void isValidPort(long port, int lineNo) {

		// Accepted ports are 21, 22, or 1025 to 65534. Both bounds are exclusive, so 1024 and
		// 65535 are rejected even though they appear in the message.
		if (!((port == 21) || (port == 22) || (port > 1024 && port < 65535))) {
			fileError("ftpTaskPortRestricted",
					new String[] { String.valueOf(port), String.valueOf(1024), String.valueOf(65535) }, lineNo);
		}
	}

	/**
	 * validateGroupComp throws PopulateException for an unknown name, so the lookup runs only for
	 * existing child fields.
	 */
	public NViewComponent validateAndGetGroupComp(NViewComponent groupField, String fieldLinkName, int line) {
		validateGroupComp(groupField, fieldLinkName, line);

		return groupField.getGroupComponent(fieldLinkName);
	}

	public void validateGroupComp(NViewComponent groupField, String fieldLinkName, int line) {
		if (!groupField.hasGroupComponent(fieldLinkName)) {
			throw new PopulateException("childFieldDoesntExistInParentField",
					new String[] { fieldLinkName, groupField.getLinkName() }, line);
		}
	}

	/**
	 * Checks an async call: the statement restriction first, then the optional tag, then the
	 * called function and the types of its parameters.
	 */
	public void validateAsyncFunction(CommonTree statementTree) throws Exception {
		ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
		if (validationRestrictionInterface != null) {
			validationRestrictionInterface.validateRestrictStatement("ASYNCFUNCTION", statementTree.getLine());
		}

		CommonTree tagArgs = null;
		CommonTree queueTree = (CommonTree) statementTree.getFirstChildWithType(321);
		CommonTree functionTree = (CommonTree) queueTree.getFirstChildWithType(32).getChild(0);
		String functionName = functionTree.getText();
		// A second child of the queue node carries the tag. It must evaluate to STRING. The 255
		// limit applies to the tag's text as written, so a 256-character literal is filed even
		// before evaluation.
		if (queueTree.getChildCount() > 1) {
			tagArgs = (CommonTree) queueTree.getChild(1).getChild(0);
			String tagName = tagArgs.getText();
			String tagDataType = validateExpression(tagArgs).getDataType();
			if (!tagDataType.equals("STRING")) {
				fileError("misMatchParamTypeInTask", new String[] { "tag", "async", tagDataType, "STRING" }, queueTree.getLine());
			}
			if (tagName.length() > 255) {
				fileError("tagsizeExceeds", String.valueOf(255), queueTree.getLine());
			}
		}
		
		if (DRE_SPECIFIC) {
			FunctionTreeFunctionsExtractor functionsExtractor = new FunctionTreeFunctionsExtractor(functionTree, reference);
			functionsExtractor.parseFunctionTree();
			FunctionTreeInteractor<DelugeReferencer> functionTreeInteractor = functionsExtractor.getFunctionTreeInteractor();

			FunctionIdentifier functionIdentifier = functionTreeInteractor.getFunctionIdentifier();
			FunctionEngine functionEngine = reference.getFunctionEngine();
			DelugeFunctionDetails functionDetails = (DelugeFunctionDetails) functionEngine.getFunctionDetails(functionIdentifier);
			if (functionDetails == null) {
				fileError("notAbleToFindFuncInAsync", functionName, statementTree.getLine());
			}

			DelugeFunctionParam[] params = functionDetails.getArgumentDetails();
			List<List<String>> argTypes = functionTreeInteractor.getArgumentDatatypes();
			// Walks the arguments given at the call site and checks the declared parameter in the
			// same position. A FILE parameter is rejected because files cannot be passed to an
			// async call.
			for (int argIndex = 0; argIndex < argTypes.size(); argIndex++) {
				DelugeFunctionParam eachFunctionParam = params[argIndex];
				String paramType = eachFunctionParam.getParamType();
				if (paramType.equals(DataTypes.DelugeType.FILE.getTypeAsString())) {
					fileError("fileNotAllowedAsArg", queueTree.getLine());
				}
			}

			try {
				validateFunctionEngineFunction(functionTree, functionTreeInteractor);
			} catch (Exception ex) {
				throw ex;
			}
		} else {
			Hashtable<String, Object> FuncDetails = isUserDefinedFunc(functionTree, functionName);
			if (FuncDetails == null) {
				fileError("notAbleToFindAppFuncInAsync", functionName, statementTree.getLine());
			}
			Long appID = (Long) FuncDetails.get("appID");
			Integer languageID = (Integer) FuncDetails.get("language");

			if (validationRestrictionInterface != null) {
				validationRestrictionInterface.validateAsyncFunctionCall(appID, languageID, functionName, statementTree.getLine());
			}

			// Parameter checks run only when both the "paramDetail" and "params" entries are
			// present.
			if (FuncDetails.get("paramDetail") != null && FuncDetails.containsKey("params")) {
				Hashtable<Integer, String> paramDetails = (Hashtable<Integer, String>) FuncDetails.get("params");
				if (paramDetails != null) {
					String paramType = null;
					// Parameter types are keyed by position from 0 and uppercased before
					// comparison. Besides FILE, only Deluge types or DATE pass; anything else is
					// filed as a form object.
					for (int i = 0; i < paramDetails.size(); i++) {
						paramType = paramDetails.get(i).toUpperCase();
						if (paramType.equals(DataTypes.DelugeType.FILE.getTypeAsString())) {
							fileError("fileNotAllowedAsArg", queueTree.getLine());
						} else if (!OperatorConstants.isDelugeType(paramType) && !DataTypes.DelugeType.DATE.getTypeAsString().equals(paramType)) {
							fileError("formObjectNotAllowedAsArg", queueTree.getLine());
						}
					}
				}
			}

			try {
				validateUserDefinedFunction(FuncDetails, functionTree, functionName);
			} catch (PopulateException e) {
				throw e;
			}
		}
	}

	/**
	 * With no restriction interface, subCompDetail stays empty and the returned DataType is null.
	 */
	private HashMap<String, Object> validateAndReturnUserSubComp(ValidationRestrictionInterface restrictionInterface, NViewComponent nviewComp, String childLinkName, int line) throws Exception {
		HashMap<String, Object> subCompDetail = new HashMap<>();
		if (restrictionInterface != null) {
			subCompDetail = restrictionInterface.validateCustomFieldAndGetDetails(nviewComp, childLinkName, line, "CRITERIA");
			restrictionInterface.validateRestrictNviewComponent("CRITERIA", nviewComp, nviewComp.isSubForm(), line, null);
		}
		HashMap<String, Object> returnMap = new HashMap<>();
		returnMap.put("Component", nviewComp);
		returnMap.put("DataType", subCompDetail.get("datatype"));
		return returnMap;
	}

	/**
	 * A declared variable wins over the token type, so a static-type token whose text names a
	 * variable counts as "variable".
	 */
	public String valueType(CommonTree expression) {
		int expressionType = expression.getType();
		// Tokens of these types are static values unless they name a declared variable
		if ((expressionType == 808 || expressionType == 809 || expressionType == 750 || expressionType == 420)
				&& !reference.getWfSymTable().hasVariable(expression.getText())) {
			return "static";
		} else if (reference.getWfSymTable().hasVariable(expression.getText()) || expressionType == 810 || expressionType == 191) {
			return "variable";
		} else {
			return "expression";
		}
	}

	/**
	 * Null when there is no validator, in which case callers skip the restriction checks.
	 */
	private ValidationRestrictionInterface getValidationRestrictionInterface() {
		return reference.getWfValidator() != null ? reference.getWfValidator().getValidationRestrictionInterface() : null;
	}
}
