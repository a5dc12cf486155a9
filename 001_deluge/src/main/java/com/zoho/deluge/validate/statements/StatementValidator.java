/*
 * Contract each statement validator meets: validate checks a parsed statement tree, analyze and
 * analyzeForExpr build statement objects, getSyntax and getJSON render the tree as script or JSON,
 * and generateStatementJSON with generateScriptfromJSON convert between the tree and
 * visual-builder JSON. Validators also carry a parent link, a skip-validation flag and a
 * static-function flag.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.symbolTable.VariableDataType;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

public interface StatementValidator {

	public VariableDataType validate(CommonTree statementTree) throws Exception;

	public DelugeStatement analyze(CommonTree statementTree) throws Exception;
	
	public DelugeStatement analyzeForExpr(CommonTree statementTree) throws Exception;
	
	public String getSyntax(CommonTree statementTree, String tabSpace) throws Exception;

	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception;

	public String getVariableName();

	public VariableDataType getVariableInstance();

	public int getType();

	public StatementValidator getParentStatement();

	public void setParentStatement(StatementValidator parentStatement);

	public boolean isLoopingStatement();

	public boolean isBlockStatement();

	public boolean isSkipValidation();

	public void setSkipValidation(boolean skipValidation);

	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception;
	
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception;

	/**
	 * In StatementValidatorImpl this forwards to generateScriptfromJSON, so a validator that
	 * overrides only the body method gets the same output for the header.
	 */
	public String generateScriptHeaderFromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception ;
	
	public boolean isStaticFunction();

	public void setIsStaticFunction(boolean isStaticFunction);

}
