package com.zoho.deluge.statements;

import com.zoho.deluge.execute.expression.DelugeExpression;

import org.antlr.runtime.tree.CommonTree;

/**
 * Base for task statements. It only forwards its tree-based or expression-based constructors to
 * StatementImpl.
 */
public class Task extends StatementImpl {
	
	/**
	 * Constructor for the class Task to initializes the instance variable
	 * 
	 */
	protected Task() {

	}
	
	/**
	 * Constructor for the class Task to initializes the instance variable
	 * 
	 * @param statementTree
	 *            CommonTree contains for Task statement
	 */
	protected Task(CommonTree statementTree) {
		super(statementTree);
	}
	
	protected Task(CommonTree statementTree, String variableName) {
		super(statementTree, variableName);
	}
	
	/**
	 * Expression-based form, used when the statement is run through executeUsingExpr.
	 */
	protected Task(DelugeExpression expr, int lineNo) {
		super(expr, lineNo);
	}
	
	protected Task(DelugeExpression expr, int lineNo, String variableName) {
		super(expr, lineNo, variableName);
	}
}
