package com.zoho.deluge.statements;

import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.execute.ExecutionReferencer;

import org.antlr.runtime.tree.CommonTree;

/**
 * 
 * This Represents thrown Statement
 * 
 */

public class ThrowsTask extends Task {
	private String error;
	
	/**
	 * Constructor for the class ThrowsTask to initializes the instance variable
	 * 
	 */
	protected ThrowsTask() {
		
	}

	/**
	 * Constructor for the class ThrowsTask to initializes the instance variable
	 * 
	 * @param statementTree
	 *            CommonTree contains for thrown statement
	 */

	public ThrowsTask(CommonTree statementTree) {
		super(statementTree);
	}
	
	/**
	 * error must be non-null. The quotes are stripped once at construction and reused on every
	 * run.
	 */
	public ThrowsTask(String error, int lineNo) {
		super(null, lineNo);
		// Removes one leading and one trailing double quote only, e.g. "\"bad\"" becomes bad;
		// inner quotes are kept.
		this.error = error.replaceAll("^\"|\"$", "");
	}

	/**
	 * Function to executeStatement the ThrowsTask.
	 * 
	 */

	@Override
	public void execute(ExecutionReferencer referencer) {
		// The tree path strips the quotes from the first child's text on each run.
		String error = statementTree.getChild(0).getText().replaceAll("^\"|\"$", "");
		// Files error 131 with the unquoted text as its only argument.
		ErrorConstants.fileError(131,"throwsExcep",
				 "throwsExcep", new String[]{error},
				 statementTree.getLine());
		super.execute(referencer);
	}
	
	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) {
		ErrorConstants.fileError(131,"throwsExcep",
				 "throwsExcep", new String[]{error}, getLineUsingExpr());
		super.executeUsingExpr(referencer);
	}
}
