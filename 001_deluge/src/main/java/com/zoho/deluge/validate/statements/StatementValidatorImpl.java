/*
 * Base class that gives every statement validator defaults of null, "", 0 or false and forwards
 * all shared services (symbol tables, validators, generators, analyzer, syntax template, external
 * client) to the DelugeReferencer passed at construction. Subclasses override the validate,
 * analyze, render and JSON methods they need and use the protected helpers to build template maps
 * and JSON containers. Per-statement state (declared variable name and type, looping and static
 * flags, parent statement, skip flag) lives in plain fields with accessors.
 * fixExpressionTreeForVisualJSON corrects function nodes in a tree before it is turned into visual
 * JSON.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.analyzer.ExpressionAnalyzer;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.generator.ExpressionGeneratorAsJSON;
import com.zoho.deluge.generator.WorkflowGenerator;
import com.zoho.deluge.generator.WorkflowGeneratorAsJSON;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.validate.ExpressionValidator;
import com.zoho.deluge.validate.WorkflowValidator;
import com.zoho.workengine.parser.external.ClientInterface;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StatementValidatorImpl implements StatementValidator {
	/**
	 * Used only by getNView, to log lookup failures.
	 */
	Logger logger = Logger.getLogger(StatementValidatorImpl.class.getName());
	/**
	 * Every service accessor reads through this object, so a null referencer fails on the first
	 * accessor call.
	 */
	private DelugeReferencer referencer	= null;
	private String variableName			= null;
	private VariableDataType variableInstance = null;
	/**
	 * Set through setIsLooping, but isLoopingStatement does not read it and returns false on its
	 * own.
	 */
	private boolean isLooping			= false;
	private StatementValidator parentStatement = null;
	private boolean skipValidation		= false;
	/**
	 * @param isLooping the isLooping to set
	 */
	public void setIsLooping(boolean isLooping) {
		this.isLooping = isLooping;
	}

	public boolean  getIsLooping() {
		return this.isLooping;
	}

	private boolean isStaticFunction		= false;


	/**
	 * The statement tree is ignored here; each method receives the tree it works on as a
	 * parameter.
	 */
	public StatementValidatorImpl(DelugeReferencer referencer, CommonTree statementTree) {
		this.referencer	= referencer;
	}

	protected WorkFlowSymbolTable getWFSymTable() {

		return this.referencer.getWfSymTable();
	}

	protected SymbolTable getSymbolTable() {
		return this.referencer.getSymbolTable();
	}

	protected NView getFormBean() {
		return this.referencer.getNView();
	}

	protected ClientInterface getExternal() {
		return this.referencer.getExternal();
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		return null;
	}

	public DelugeStatement analyze(CommonTree statementTree) throws Exception {
		return null;
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) throws Exception {
		return null;
	}

	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) throws Exception {
		return null;
	}

	@Override
	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
		return null;
	}

	public DelugeReferencer getReferencer() {
		return this.referencer;
	}

	public ExpressionValidator getExpressionValidator() {
		return this.referencer.getExpValidator();
	}

	public WorkflowValidator getWorkflowValidator() {
		return this.referencer.getWfValidator();
	}

	public WorkflowGenerator getWorkflowGenerator() {
		return this.referencer.getWfGenerator();
	}

	public WorkflowGeneratorAsJSON getWorkflowGeneratorAsJSON() {
		return this.referencer.getWFGeneratorAsJSON();
	}

	public ExpressionGenerator getExpressionGenerator() {
		return this.referencer.getExpGenerator();
	}

	public ExpressionGeneratorAsJSON getExpressionGeneratorAsJSON() {
		return this.referencer.getExpGeneratorAsJSON();
	}

	public DelugeSyntaxes getTemplate() {
		return this.referencer.getTemplate();
	}

	public void analyzeExpression(CommonTree expressionTree) {
		this.referencer.getExpAnalyzer().analyzeExpression(expressionTree);
	}

	public ExpressionAnalyzer getExpressionAnalyzer() {
		return this.referencer.getExpAnalyzer();
	}

	protected void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	@Override
	public String getVariableName() {
		return this.variableName;
	}

	protected void setVariableInstance(VariableDataType variableDataType) {
		this.variableInstance = variableDataType;

	}

	@Override
	public VariableDataType getVariableInstance() {

		return this.variableInstance;
	}

	/**
	 * Returns false when the referencer has no NView, rather than calling through a null.
	 */
	public boolean hasNViewComp(String compName) {
		return this.getFormBean() != null && this.getFormBean().hasNViewComp(compName);
	}

	public int getWorkFlowAction() {
		return this.getWFSymTable().getWorkFlowType();
	}

	@Override
	public StatementValidator getParentStatement() {
		return this.parentStatement;
	}

	@Override
	public void setParentStatement(StatementValidator parentStatement) {
		this.parentStatement = parentStatement;
	}
	
	/**
	 * Any exception from the lookup is logged at SEVERE with its message and converted into a null
	 * result.
	 */
	public NView getNView(String formLinkName) {
		NView nview = null;

		try {
			nview = this.getSymbolTable().getNView(formLinkName);
		} catch (Exception ex) {
			logger.log(Level.SEVERE,ex.getMessage());
		}
		return nview;
	}


	@Override
	public int getType() {
		return 0;
	}

	/**
	 * addToDetContainer drops null values, so a null tabSpace leaves "<ADDITIONAL_SPACE>" out of
	 * the map.
	 */
	protected HashMap<String, Object> getStatementDetContainer(String tabSpace) {
		HashMap<String, Object> container = new HashMap<>();
		addToDetContainer(container, "<ADDITIONAL_SPACE>", tabSpace);
		return container;
	}
	
	/**
	 * During visual-builder bean generation the object is returned empty. Otherwise level counts
	 * the template's tab units plus one for an all-whitespace tabSpace and is 1 for any other:
	 * with a unit of four spaces and tabSpace of eight spaces the level is 3, and an empty
	 * tabSpace gives 1.
	 */
	protected JSONObject getStatementJSONContainer(String tabSpace, int line) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		if(!this.getReferencer().getWfSymTable().isVisualBuilderBeanGeneration()) {
			jsonObject.put("levelSpace", tabSpace);
			jsonObject.put("level", tabSpace.trim().isEmpty() ? (StringUtils.countMatches(tabSpace, this.getTemplate().getTabSpace()) + 1) : 1);
			// The object is new, so this check always passes and dataType is always "string".
			if (!jsonObject.has("dataType")) {
				jsonObject.put("dataType", "STRING".toLowerCase());
			}
			jsonObject.put("line", line);
		}
		return jsonObject;
	}

	/**
	 * A null value leaves the key absent, which the template can tell apart from an empty value.
	 */
	protected void addToDetContainer(HashMap<String, Object> container, String key, Object value) {
		if (value != null) {
			container.put(key, value);
		}
	}

	public boolean isBlockStatement() {
		return false;
	}

	@Override
	public boolean isLoopingStatement() {
		return false;
	}

	@Override
	public boolean isSkipValidation() {
		return skipValidation;
	}

	@Override
	public void setSkipValidation(boolean skipValidation) {
		this.skipValidation = skipValidation;
	}



	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree)  throws Exception {
		return null;		
	}
	
	/**
	 * Walks the tree depth first, correcting each node before its children. Type 135 nodes get a
	 * node correction and then a signature correction on their first child, while type 29 nodes
	 * get only the signature correction.
	 */
	protected void fixExpressionTreeForVisualJSON(CommonTree tree) {
		 
		if(tree == null) {
			return;
		}
		
		int type = tree.getType();
		
		// node types 29 and 135 carry function calls that need correcting
		if(type == 29 || type == 135) {
			
			if(type == 135) {
				this.getExpressionValidator().correctFunctionNode(tree);
			}
			
			if(tree.getChildCount()>0) {
				this.getExpressionValidator().correctFunctionSign((CommonTree) tree.getChild(0));
			}
		}
		
		for(int i = 0; i< tree.getChildCount(); i++) {
			fixExpressionTreeForVisualJSON((CommonTree) tree.getChild(i));
		}
		
	}

	@Override
	public String generateScriptfromJSON(JSONObject statementJSON,DelugeSyntaxes template,String tabSpace)  throws Exception {
		// The default rebuilds no script and returns an empty string, not null.
		return "";
	}
	
	@Override
	public String generateScriptHeaderFromJSON(JSONObject statementJSON,DelugeSyntaxes template,String tabSpace)  throws Exception {
		return this.generateScriptfromJSON(statementJSON,template, tabSpace);
	}

	@Override
	public boolean isStaticFunction() {
		return this.isStaticFunction;
	}

	public void setIsStaticFunction(boolean isStaticFunction) {
		this.isStaticFunction = isStaticFunction;
	}

}
