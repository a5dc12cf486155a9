package com.zoho.deluge.validate.statements;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.analyzer.TreeToExpressionConverter;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.execute.Transaction;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.statements.ListIndexIterator;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.VariableDataTypeClone;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validator for list index iteration statements.
 * 
 * <p>
 * Validates and analyzes index-based iteration over list data structures. The loop variable
 * holds the index position (BIGINT) while iterating through a list.
 * </p>
 * 
 * @see ExpressionValidator
 * @see ListIndexIterator
 */
public class ListIndexIteratorValidator extends LoopingStatementValidator {
	private static final Logger LOGGER = Logger.getLogger(ListIndexIteratorValidator.class.getName());

	/**
	 * Constructs a ListIndexIteratorValidator with referencer and statement tree.
	 * 
	 * @param referencer The DelugeReferencer instance
	 * @param statementTree The ANTLR parse tree node for the list iterator statement
	 */
	public ListIndexIteratorValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}

	/**
	 * Validates list index iteration statement semantics.
	 * 
	 * <p>
	 * Performs validation including:
	 * <ul>
	 * <li>Validates list expression is of type LIST, COLLECTION or OBJECT</li>
	 * <li>Logs OBJECT type usage</li>
	 * <li>Defines index variable in symbol table (as BIGINT type)</li>
	 * <li>Validates all statements within iterator body</li>
	 * </ul>
	 * </p>
	 * 
	 * @param statementTree The list iterator statement tree node
	 * @return The VariableDataType of the list expression
	 * @throws Exception if validation fails or list expression type is invalid
	 */
	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		// Child 0 carries the index variable name (child 0) and the list expression (child 1).
		// Statement child 1 is the body.
		CommonTree iterDetails = (CommonTree) statementTree.getChild(0);
		CommonTree liExpr = (CommonTree) iterDetails.getChild(1);
		VariableDataType varType = getExpressionValidator().validateExpression(liExpr);
		String exprDataType = varType.getDataType();
		// OBJECT passes the type check below, but every such use is logged at SEVERE.
		if (exprDataType.toUpperCase().equals("OBJECT")) {
			LOGGER.log(Level.SEVERE, "[ListIndexIteratorValidator][ObjectType]");			
		}
		// Empty branch on purpose: list types, COLLECTION and OBJECT (any case) pass. Anything
		// else raises listIterateError with the expression text and its type.
		if (FunctionsUtil.isList(exprDataType) || 
				exprDataType.equalsIgnoreCase(DataTypes.DelugeType.COLLECTION.getDisplayType()) ||
				exprDataType.equalsIgnoreCase("OBJECT")) {
		} else
			throw new PopulateException("listIterateError", new String[] { liExpr.getText(), exprDataType },
					statementTree.getLine());
		String varName = iterDetails.getChild(0).getText();
		// The index is always BIGINT, whatever the list holds. It is registered before the body is
		// validated so the body can refer to it.
		getExpressionValidator().checkAlreadyDefinedOrAdd(varName, VariableDataType.getInstance("BIGINT", false),
				iterDetails);
		validateStatements((CommonTree) statementTree.getChild(1), false);
		// Returns the list expression's type, not the index variable's.
		return varType;
	}

	/**
	 * Analyzes the list index iteration statement and creates a ListIndexIterator object.
	 * 
	 * <p>
	 * Performs semantic analysis including:
	 * <ul>
	 * <li>Creates ListIndexIterator object with index variable</li>
	 * <li>Analyzes the list expression</li>
	 * <li>Analyzes statements within the iterator body</li>
	 * <li>Sets up transaction layer for statement execution</li>
	 * </ul>
	 * </p>
	 * 
	 * @param statementTree The list iterator statement tree node
	 * @return ListIndexIterator object representing the analyzed iterator
	 * @throws Exception if analysis fails
	 */
	@Override
	public DelugeStatement analyze(CommonTree statementTree) throws Exception {
		CommonTree iterDetails = (CommonTree) statementTree.getChild(0);
		String varName = iterDetails.getChild(0).getText();

		// Built from the raw tree here, while analyzeForExpr builds it from the converted list
		// expression.
		ListIndexIterator listIterator = new ListIndexIterator(statementTree, varName);
		getExpressionAnalyzer().analyzeListIndexIterator(statementTree);
		analyzeExpression((CommonTree) statementTree.getChild(0).getChild(1));

		// The body is found by token type here, while validate and getSyntax take child 1. With no
		// such child the iterator gets no transaction layer.
		CommonTree childStatementsTree = (CommonTree) statementTree.getFirstChildWithType(6);
		if (childStatementsTree != null) {
			Transaction transaction = getExpressionAnalyzer().getWfAnalyzer().analyzeTree(childStatementsTree, true);
			listIterator.setTransactionLayer(getExpressionAnalyzer().getWfAnalyzer().createTransactionLayer(transaction));
		}

		return listIterator;
	}

	/**
	 * Analyzes the list index iteration statement for expression flow context.
	 * 
	 * <p>
	 * Similar to analyze() but builds the iterator from the converted list expression.
	 * </p>
	 * 
	 * @param statementTree The list iterator statement tree node
	 * @return ListIndexIterator object representing the analyzed iterator
	 * @throws Exception if analysis fails
	 */
	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) throws Exception {
		CommonTree iterDetails = (CommonTree) statementTree.getChild(0);
		String varName = iterDetails.getChild(0).getText();

		getExpressionAnalyzer().analyzeListIndexIterator(statementTree);
		analyzeExpression((CommonTree) statementTree.getChild(0).getChild(1));

		// Conversion happens only after the list expression has been analyzed.
		ListIndexIterator listIterator = new ListIndexIterator(
				TreeToExpressionConverter.convertToExpression((CommonTree) statementTree.getChild(0).getChild(1),
						getReferencer()),
				varName, statementTree.getLine());
		CommonTree childStatementsTree = (CommonTree) statementTree.getFirstChildWithType(6);
		if (childStatementsTree != null) {
			Transaction transaction = getExpressionAnalyzer().getWfAnalyzer().analyzeTree(childStatementsTree, true);
			listIterator.setTransactionLayer(getExpressionAnalyzer().getWfAnalyzer().createTransactionLayer(transaction));
		}
		return listIterator;
	}

	/**
	 * Returns the AST token type handled by this validator.
	 * 
	 * @return The token type constant
	 */
	@Override
	public int getType() {
		return 462;
	}

	/**
	 * Generates script syntax for the list index iteration statement.
	 * 
	 * @param statementTree The list iterator statement tree node
	 * @param tabSpace The indentation string for formatting
	 * @return The Deluge script code for the list iterator
	 * @throws Exception if script generation fails
	 */
	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) throws Exception {
		// The loop header and the generated body go into the same template map. The body is
		// indented with the same tabSpace.
		HashMap<String, Object> forEachIndMap = getStatementDetContainer(tabSpace);
		CommonTree variableTree = (CommonTree) statementTree.getChild(0);
		String varName = variableTree.getChild(0).getText();
		forEachIndMap.put("<VARIABLE>", varName);
		CommonTree liExpr = (CommonTree) variableTree.getChild(1);
		String value = getExpressionGenerator().getExpressionString(liExpr);
		forEachIndMap.put("<VALUE>", value);
		forEachIndMap.put("<ADDITIONAL_SPACE>", tabSpace);
		String workflow = generateStatements((CommonTree) statementTree.getChild(1), tabSpace);
		forEachIndMap.put("<WORKFLOW>", workflow);
		return getTemplate().getSyntaxDef(getTemplate().getForEachIndexSyntax(), forEachIndMap);
	}

	/**
	 * Generates JSON representation of the list index iteration statement.
	 * 
	 * <p>
	 * Creates a JSONObject containing:
	 * <ul>
	 * <li>statements: array of child statements</li>
	 * <li>visualJSON: visual builder representation with variable name and list expression</li>
	 * </ul>
	 * </p>
	 * 
	 * @param statementTree The list iterator statement tree node
	 * @param tabSpace The indentation string for formatting
	 * @return JSONObject containing the statement structure
	 * @throws Exception if JSON generation fails
	 */
	@Override
	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
		JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
		JSONObject visualJSON = new JSONObject();
		CommonTree variableTree = (CommonTree) statementTree.getChild(0);
		String varName = variableTree.getChild(0).getText();
		visualJSON.put("variableName", varName);
		CommonTree liExpr = (CommonTree) variableTree.getChild(1);
		// Adjusted before the text and valueType are taken, so both reflect the adjusted tree.
		fixExpressionTreeForVisualJSON(liExpr);
		ExpressionGenerator expGen = getExpressionGenerator();
		String value = expGen.getExpressionString(liExpr);
		visualJSON.put("listObject", new JSONObject().put("value", value).put("valueType", expGen.valueType(liExpr)));
		visualJSON.put("dataType", "BIGINT");
		// Registers the index as BIGINT before the children are converted, as validate does, so
		// the body's JSON sees it in scope.
		getExpressionValidator().checkAlreadyDefinedOrAdd(varName, VariableDataType.getInstance("BIGINT", false), variableTree);
		JSONArray statements = getJSONArray((CommonTree) statementTree.getChild(1), tabSpace);
		VariableDataType vdt = VariableDataType.getInstance("BIGINT", false);
		// dataType and dataTypeInstance both say BIGINT, matching the type registered above.
		visualJSON.put("dataTypeInstance", VariableDataTypeClone.getInstance(varName, vdt));
		statementDet.put("statements", statements);
		statementDet.put("visualJSON", visualJSON);
		return statementDet;
	}

	/**
	 * Creates the visual builder representation of the list index iteration statement.
	 * 
	 * <p>
	 * Constructs a VisualBuilderBeanObject with:
	 * <ul>
	 * <li>Block type: "EachIndexIteration"</li>
	 * <li>Description and summary from symbol table</li>
	 * <li>Child tasks (statements within the iterator body)</li>
	 * <li>Visual JSON with variable name and list object</li>
	 * </ul>
	 * </p>
	 * 
	 * @param statementTree The list iterator statement tree node
	 * @return the visual builder meta map of the statement
	 * @throws Exception if object creation fails
	 */
	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
		WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("EachIndexIteration",
				wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
		JSONObject statementMap = getJSON(statementTree, "");
		// getJSON always writes statements and visualJSON, so this cast and lookup hold for its
		// output.
		visualBuilderBeanObject.setChildTask((JSONArray) statementMap.get("statements"));
		visualBuilderBeanObject.setVisualJson(statementMap.getJSONObject("visualJSON"));
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}

	/**
	 * Generates Deluge script from a JSON representation of the list index iteration statement.
	 * 
	 * <p>
	 * Converts the JSON structure back to Deluge script code by:
	 * <ul>
	 * <li>Extracting variable name and list object from visualJSON</li>
	 * <li>Generating nested statements from childTasks array</li>
	 * <li>Formatting the final script using the template</li>
	 * </ul>
	 * </p>
	 * 
	 * @param statementJSON The JSON object containing the statement structure
	 * @param template The Deluge syntax template for code generation
	 * @param tabSpace The indentation string for formatting
	 * @return The generated Deluge script code
	 * @throws Exception if script generation fails
	 */
	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
		HashMap<String, Object> forEachIndMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);
		JSONObject visualJSON = statementJSON.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
		forEachIndMap.put("<VARIABLE>", visualJSON.getString("variableName"));
		// listObject.value is the plain expression text written by getJSON.
		forEachIndMap.put("<VALUE>", visualJSON.getJSONObject("listObject").getString("value"));
		forEachIndMap.put("<WORKFLOW>", generateStatementsFromJSON(statementJSON.getJSONArray(VisualBuilderBeanObject.VisualBlockJSONKeys.CHILD_TASKS.getKey()), tabSpace));
		return template.getSyntaxDef(template.getForEachIndexSyntax(), forEachIndMap);
	}
	
	@Override
	public String generateScriptHeaderFromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
		HashMap<String, Object> forEachIndMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);
		JSONObject visualJSON = statementJSON.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
		forEachIndMap.put("<VARIABLE>", visualJSON.getString("variableName"));
		forEachIndMap.put("<VALUE>", visualJSON.getJSONObject("listObject").getString("value"));
		// The workflow is empty, so only the loop header is produced. Otherwise the map matches
		// generateScriptfromJSON.
		forEachIndMap.put("<WORKFLOW>", "");
		return template.getSyntaxDef(template.getForEachIndexSyntax(), forEachIndMap);
	}
	
}
