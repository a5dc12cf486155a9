/*
 * Validates and regenerates a loop that walks a list. The statement tree's first child holds the
 * loop variable name and the list expression, and its second child holds the body. validate
 * requires the expression to be of a list type, registers the variable as BIGINT, validates the
 * body, and returns the list's type. getSyntax fills template placeholders to rebuild the loop's
 * source text.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;

public class ListIteratorValidator extends LoopingStatementValidator {

	public ListIteratorValidator(DelugeReferencer wfReferencer, CommonTree statementTree) {
		super(wfReferencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		CommonTree iterDetails = (CommonTree) statementTree.getChild(0);
		CommonTree liExpr = (CommonTree) iterDetails.getChild(1);
		// The expression is validated first, so its type is known before the list check; any other
		// type stops validation with listIterateError, reporting the expression text, its type and
		// the statement's line.
		String exprDataType = getExpressionValidator().validateExpression(liExpr).getDataType();
		if(!FunctionsUtil.isList(exprDataType)) {
			throw new PopulateException("listIterateError",new String[]{liExpr.getText(),exprDataType},statementTree.getLine());
		}
		String varName = iterDetails.getChild(0).getText();
		// The variable is registered as BIGINT, not as the element type, before the body is
		// checked, so body references to it resolve.
		getExpressionValidator().checkAlreadyDefinedOrAdd(varName, VariableDataType.getInstance("BIGINT", false),iterDetails);
		validateStatements((CommonTree) statementTree.getChild(1), false);
		// The result is the list expression's type, not the variable's BIGINT type.
		return VariableDataType.getInstance(exprDataType);
	}
	
	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		return null;
	}

	@Override
	public int getType() {
		return 374;
	}

	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) throws Exception {
		HashMap<String, Object> forEachIndMap = getStatementDetContainer(tabSpace);
		CommonTree variableTree = (CommonTree) statementTree.getChild(0);
		String varName = variableTree.getChild(0).getText();
		forEachIndMap.put("<VARIABLE>", varName);
		CommonTree liExpr = (CommonTree) variableTree.getChild(1);
		String value = getExpressionGenerator().getExpressionString(liExpr);
		forEachIndMap.put("<VALUE>", value);
		forEachIndMap.put("<ADDITIONAL_SPACE>", tabSpace);

		// The body is generated with the same tabSpace passed in, and the result fills the
		// WORKFLOW placeholder.
		String workflow = generateStatements((CommonTree) statementTree.getChild(1), tabSpace);
		forEachIndMap.put("<WORKFLOW>", workflow);

		return getTemplate().getSyntaxDef(getTemplate().getForEachIndexSyntax(), forEachIndMap);
	}
}
