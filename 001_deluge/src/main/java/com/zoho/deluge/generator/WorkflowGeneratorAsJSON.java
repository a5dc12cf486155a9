/*
 * Converts a parsed workflow tree into a JSON array of statement objects. When the tree is a
 * function or HTML page, the array starts with a signature object. Each statement node gets a
 * validator from the initiator shared by the workflow generator, and that validator renders the
 * node. Nested statements come back through iterateWorkFlow. The generate and generateCriteria
 * methods write the view and workflow symbol tables into fields. Every later iterateWorkFlow call
 * reads those fields, so they must be set before statements are walked.
 */
package com.zoho.deluge.generator;

import com.adventnet.persistence.DataObject;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.StatementInitiator;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.deluge.validate.statements.StatementValidator;
import com.zoho.workengine.parser.external.ClientInterface;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowGeneratorAsJSON {
	private SymbolTable symTable = null;
	private WorkFlowSymbolTable wfSymTable = null;
	private NView frmSymTable = null;
	private ClientInterface clientInterface;
	private DelugeSyntaxes template;
	private StatementInitiator initiator = null;
	private Logger out = Logger.getLogger(WorkflowGeneratorAsJSON.class.getName());
	private DataObject dataObject = null;
	private WorkflowGenerator wfGenerator = null;
	
	public WorkflowGeneratorAsJSON(SymbolTable symTable, ClientInterface clientInterface) {
		this(symTable, clientInterface, new DelugeSyntaxes());
	}
	
	public WorkflowGeneratorAsJSON(SymbolTable symTable, ClientInterface clientInterface, WorkFlowSymbolTable wfSymTable) {
		this(symTable, clientInterface, new DelugeSyntaxes());
		this.wfSymTable = wfSymTable;
	}
	
	/**
	 * The statements' JSON code reaches nested statements, and the host's parts (invoke actions,
	 * special variables, connections), through the workflow generator, as in its generateBean.
	 */
	public WorkflowGeneratorAsJSON(SymbolTable symTable, ClientInterface clientInterface, WorkflowGenerator wfGenerator) {
		this(symTable, clientInterface, new DelugeSyntaxes());
		this.wfGenerator = wfGenerator;
	}
	
	public WorkflowGeneratorAsJSON(SymbolTable symTable, ClientInterface clientInterface, DelugeSyntaxes template) {
		this.symTable = symTable;
		this.clientInterface = clientInterface;
		this.template = template;
		initiator = StatementInitiator.getInstance(symTable);
		// The default generator gets only the symbol table, client and syntax template, with every
		// other argument null.
		wfGenerator = new WorkflowGenerator(symTable, clientInterface, template, null, null, null, null, null);
	}
	
	public void setDataObject(DataObject dataObject) {
		this.dataObject = dataObject;
	}
	
	public DataObject getDataObject() {
		return this.dataObject;
	}
	
	public NView getNView() {
		return frmSymTable;
	}
	
	public WorkflowGenerator getWorkflowGenerator() {
		return wfGenerator;
	}
	
	public JSONArray generate(CommonTree workFlowTree) throws Exception {
		// A null literal cannot be a boolean, so this resolves to the view-table overload: the
		// whole tree is walked as statements with a null view table and no signature object.
		return generate(workFlowTree, null, null);
	}
	
	public JSONArray generate(CommonTree workFlowTree, WorkFlowSymbolTable wfSymTable) throws Exception {
		return generate(workFlowTree, null, wfSymTable);
	}
	
	/**
	 * For an HTML view, the signature is read from the full page tree, while statements are read
	 * two levels down, from the first child of the first child.
	 */
	public JSONArray generate(CommonTree workFlowTree, WorkFlowSymbolTable wfSymTable, boolean isHtmlView) throws Exception{
		CommonTree fullTree = workFlowTree;

		if(isHtmlView){
			workFlowTree = (CommonTree) ((CommonTree) workFlowTree.getChild(0)).getChild(0);
		}

		this.wfSymTable = wfSymTable;
		
		JSONArray functionDetArr = new JSONArray();
		// The signature object is put first, and the statements are then appended to this same
		// array, so index 0 always holds it.
		if(isHtmlView)
			functionDetArr.put(getHtmlViewDetail(fullTree));
		else
			functionDetArr.put(getFunctionDetail(workFlowTree));
		
		// token type 6: statement list of the function body
		CommonTree statementsTree = (CommonTree) workFlowTree.getFirstChildWithType(6);
		// Passing true adds no tab indent at the top level; nested calls pass false and gain one
		// template tab per level.
		return iterateWorkFlow(statementsTree, "", Boolean.TRUE, functionDetArr);
	}
	
	public JSONArray generate(CommonTree workFlowTree, NView frmSymTable, WorkFlowSymbolTable wfSymTable) throws Exception {
		this.frmSymTable = frmSymTable;
		this.wfSymTable = wfSymTable;
		return iterateWorkFlow(workFlowTree, Boolean.TRUE);
	}
	
	private JSONObject getHtmlViewDetail(CommonTree pageTree) throws Exception {
		JSONObject workflowPage = new JSONObject();
		workflowPage.put("functionName", wfSymTable.getWorkFlowName());
		
		// The default display name is the workflow name wrapped in double quotes, e.g. orders
		// becomes "orders"; a type 558 child's text replaces it exactly as written.
		String displayName = "\"" + wfSymTable.getWorkFlowName() + "\"";
		CommonTree attributeTree = (CommonTree) pageTree.getFirstChildWithType(54);
		if(attributeTree != null){
			CommonTree displayTree = (CommonTree) attributeTree.getFirstChildWithType(558);
			if(displayTree != null){
				displayName = displayTree.getChild(0).getText();
			}
			CommonTree printTree = (CommonTree) attributeTree.getFirstChildWithType(745);
			// A type 745 child sets the header option to 1 and a type 746 child sets the PDF
			// option to 1; if either child is absent, that option is left untouched.
			if(printTree != null){
				wfSymTable.setHeaderOpt(1);
			}
			CommonTree pdfTree = (CommonTree) attributeTree.getFirstChildWithType(746);
			if(pdfTree != null){
				wfSymTable.setPdfOpt(1);
			}
		}
		
		// Parameters are looked up on the same first-child-of-first-child node that generate walks
		// for statements.
		CommonTree paramTree = (CommonTree) ((CommonTree) pageTree.getChild(0).getChild(0)).getFirstChildWithType(35);
		if(paramTree != null){
			JSONArray paramsList = getParameterString(paramTree, true);
			workflowPage.put("params", paramsList);
		}
		
		workflowPage.put("<DISPLAY_NAME>", displayName);
		workflowPage.put("taskName", "FunctionSign");
		
		return workflowPage;
	}
	
	private JSONObject getFunctionDetail(CommonTree functionTree) throws Exception {
		JSONObject functionDet = new JSONObject();
		functionDet.put("taskName", "FunctionSign");
		functionDet.put("functionName", wfSymTable.getWorkFlowName());
		// The nameSpace key is written only when the symbol table has one, so consumers must treat
		// it as optional.
		if(wfSymTable.getNameSpace() != null) {
			functionDet.put("nameSpace", wfSymTable.getNameSpace());
		}
		functionDet.put("return",DelugeSyntaxes.getDelugeReturnType(wfSymTable.getReturnTypeDisp()));
		CommonTree paramTree = (CommonTree) functionTree.getFirstChildWithType(35);
		if(paramTree != null) {
			JSONArray paramsList = getParameterString(paramTree, true);
			functionDet.put("params", paramsList);
		}
		return functionDet;
	}
	
	/**
	 * Returns null only when paramsTree is null; otherwise it returns one object per child, in
	 * source order. Without includeParamType, each object holds only paramName.
	 */
	private JSONArray getParameterString(CommonTree paramsTree, boolean includeParamType) throws Exception {
		JSONArray paramList = null;
		if(paramsTree != null) {
			paramList = new JSONArray();
			for(int paramInd=0; paramInd<paramsTree.getChildCount(); paramInd++ ){
				CommonTree paramTree = (CommonTree) paramsTree.getChild(paramInd);
				String paramName = null;
				// An untyped parameter keeps STRING as its type, and its node text is taken as the
				// name.
				String paramType = "STRING";
				String defaultValue = null;
				JSONObject eachParam = new JSONObject();
				// token type 36: typed parameter (type, name, optional default value)
				if(paramTree.getType() == 36){
					paramType = paramTree.getChild(0).getText();
					if(!DelugeSyntaxes.isDelugeParamType(paramType)) {
						// A type that is not a built-in parameter type is looked up as a form
						// view. The form's id is recorded as used, and its link name becomes the
						// emitted type.
						NView paramNView = symTable.getNView(paramType);
						List<Long> ids = new ArrayList<Long>();
						ids.add(paramNView.getFormID());
						wfSymTable.setUsedIds("form", ids);
						paramType = paramNView.getFormLinkName();
					}
					paramName = paramTree.getChild(1).getText();
					// The third child, when present, supplies the default value as raw token text.
					defaultValue = (paramTree.getChild(2)!=null)? paramTree.getChild(2).getText(): null;
				}else{
					paramName = paramTree.getText();
				}
				eachParam.put("paramName", paramName);
				if(includeParamType){
					eachParam.put("paramType", paramType);
					if(defaultValue != null){
						eachParam.put("paramDefaultVal", defaultValue);
					}
				}
				paramList.put(eachParam);
			}
		}
		return paramList;
	}

	public JSONArray iterateWorkFlow(CommonTree workflowValidationTree) {
		return iterateWorkFlow(workflowValidationTree,"");
	}

	public JSONArray iterateWorkFlow(CommonTree workflowValidationTree, boolean isFirstTime) {
		return iterateWorkFlow(workflowValidationTree,"", isFirstTime);
	}
	
	public JSONArray iterateWorkFlow(CommonTree workflowValidationTree,String tabSpace) {
		return iterateWorkFlow(workflowValidationTree, tabSpace, Boolean.FALSE);
	}
	
	public JSONArray iterateWorkFlow(CommonTree workflowValidationTree,String tabSpace, boolean isFirstTime) {
		return iterateWorkFlow(workflowValidationTree, tabSpace, isFirstTime, new JSONArray());
	}
	
	/**
	 * jsonArr is filled in place and also returned; on any failure, a single statement's included,
	 * the result is null, not the partial array.
	 */
	public JSONArray iterateWorkFlow(CommonTree workflowValidationTree, String tabSpace, boolean isFirstTime, JSONArray jsonArr) {
		try{
			// Nested statements come back through the workflow generator's initiator.
			initiator = wfGenerator.shareInitiator(frmSymTable, wfSymTable);
			if (workflowValidationTree != null) 
			{
				tabSpace = tabSpace + (!isFirstTime?template.getTabSpace():"");
				for (int i = 0; i < workflowValidationTree.getChildCount(); i++) 
				{
					CommonTree eachStatement = (CommonTree) workflowValidationTree.getChild(i);
					StatementValidator statement = initiator.getStatementJSONInstance(this, eachStatement, wfSymTable, template, clientInterface);
					
					JSONObject templateObj = new JSONObject();
					try{
						templateObj = statement.generateStatementJSON(eachStatement);
					}catch(Exception e) {
						throw e;
					}
					// A statement whose validator returns null is left out of the output, so the
					// array can be shorter than the child count.
					if(templateObj != null)
						jsonArr.put(templateObj);
				}
			}
			return jsonArr;	
		}catch(Exception ex){
			out.info("Error on construction JSON "+ ex.getMessage());
			return null; 
		}
	}
	
	public String generateCriteria(WorkFlowSymbolTable wfSymbolTable, CommonTree criteriaTree, NView refNView) {
		// The same view serves as both the referenced view and the lookup view.
		return generateCriteria(wfSymbolTable, criteriaTree, refNView, refNView);
	}
	
	public String generateCriteria(WorkFlowSymbolTable wfSymbolTable, CommonTree criteriaTree, NView refNView, NView lkpNView) {
		// token type 8: condition wrapper, the criteria is its first child
		if(criteriaTree.getType()==8){
			criteriaTree=(CommonTree)criteriaTree.getChild(0);
		}
		// These assignments change the shared fields, so later statement walks use the lookup view
		// and this workflow table.
		frmSymTable = lkpNView;
		wfSymTable = wfSymbolTable;
		DelugeReferencer referencer = new DelugeReferencer(symTable,lkpNView,refNView);
		referencer.loadTemplateAsJSONDependencies(this, wfSymTable, template, clientInterface);
		ExpressionGenerator generator = referencer.getExpGenerator();
		String criteriaString = generator.getCriteriaString(criteriaTree, refNView);
		// Internal input references are renamed for output, e.g. ZC_INPUT.Name == x becomes
		// input.Name == x.
		criteriaString = (criteriaString!=null)?criteriaString.replace("ZC_INPUT", "input"):criteriaString;
		if(criteriaString != null)
			wfSymbolTable.setStringBuffer(new StringBuilder(criteriaString));
		return criteriaString;
	}

	public String generateCustomCriteria(WorkFlowSymbolTable wfSymbolTable, CommonTree criteriaTree, NView refNView) {
		if(criteriaTree.getType() == 8){
			criteriaTree = (CommonTree)criteriaTree.getChild(0);
		}
		wfSymTable = wfSymbolTable;
		// Unlike generateCriteria, the referencer gets only the symbol table, and the view field
		// is not changed.
		DelugeReferencer referencer = new DelugeReferencer(symTable);
		referencer.loadTemplateAsJSONDependencies(this, wfSymTable, template, clientInterface);
		ExpressionGenerator generator = referencer.getExpGenerator();
		String criteriaString = generator.getCriteriaString(criteriaTree, refNView);
		criteriaString = (criteriaString!=null)?criteriaString.replace("ZC_INPUT", "input"):criteriaString;
		if(criteriaString != null)
			wfSymbolTable.setStringBuffer(new StringBuilder(criteriaString));
		return criteriaString;
	}
}
