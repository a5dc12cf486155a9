package com.zoho.deluge.generator;

import com.adventnet.persistence.DataObject;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.execute.adaptor.TriggerAIAgentInterface;
import com.zoho.deluge.livedata.SpecialVariableFactory;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.StatementInitiator;
import com.zoho.deluge.util.Util;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.core.engine.function.FunctionEngine;
import com.zoho.deluge.validate.WorkflowValidator;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.deluge.validate.statements.PageExprValidator;
import com.zoho.deluge.validate.statements.StatementValidator;
import com.zoho.workengine.parser.external.ClientInterface;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.services.invokeaction.InvokeActionInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The type Workflow generator.
 */
public class WorkflowGenerator {
    /**
     * wfSymTable and frmSymTable hold per-call state. The generate, bean and criteria methods
     * overwrite them, and later helpers read them from these fields. An instance therefore serves
     * one generation at a time.
     */
    private SymbolTable symTable = null;
    private WorkFlowSymbolTable wfSymTable = null;
    private NView frmSymTable = null;
    private ClientInterface clientInterface;
    private FunctionEngine functionEngine = null;
    private ConnectionInterface connectionInterface = null;
    private DelugeSyntaxes template;
    private StatementInitiator initiator = null;
    private DataObject dataObject = null;
    private NewFlowGenerator newFlowGenerator =null;
    private SpecialVariableFactory specialVariableFactory = null;
    private TriggerAIAgentInterface triggerAIAgentInterface = null;
    private InvokeActionInterface invokeActionInterface = null;

    /**
     * Instantiates a new Workflow generator.
     *
     * @param symTable        the sym table
     * @param clientInterface the client interface
     * @param functionEngine  the function engine
     * @param connectionInterface the connection interface
     */
    public WorkflowGenerator(SymbolTable symTable, ClientInterface clientInterface, FunctionEngine functionEngine, ConnectionInterface connectionInterface, SpecialVariableFactory specialVariableFactory, TriggerAIAgentInterface triggerAIAgentInterface, InvokeActionInterface invokeActionInterface) {
        this.symTable = symTable;
        this.clientInterface = clientInterface;
        // This constructor creates its own syntax templates and leaves newFlowGenerator null until
        // the script generate overload sets it.
        this.template = new DelugeSyntaxes();
        this.initiator = StatementInitiator.getInstance(symTable);
        this.functionEngine = functionEngine;
        this.connectionInterface = connectionInterface;
        this.specialVariableFactory = specialVariableFactory;
        this.triggerAIAgentInterface = triggerAIAgentInterface;
        this.invokeActionInterface = invokeActionInterface;
    }

    /**
     * This constructor leaves invokeActionInterface null.
     */
    public WorkflowGenerator(SymbolTable symTable, ClientInterface clientInterface, DelugeSyntaxes template, FunctionEngine functionEngine, ConnectionInterface connectionInterface, NewFlowGenerator newFlowGenerator, SpecialVariableFactory specialVariableFactory, TriggerAIAgentInterface triggerAIAgentInterface) {
        this.symTable = symTable;
        this.clientInterface = clientInterface;
        this.template = template;
        this.initiator = StatementInitiator.getInstance(symTable);
        this.functionEngine = functionEngine;
        this.connectionInterface = connectionInterface;
        this.newFlowGenerator = newFlowGenerator;
        this.specialVariableFactory = specialVariableFactory;
        this.triggerAIAgentInterface = triggerAIAgentInterface;
    }

    /**
     * Gets n view.
     *
     * @return the n view
     */
    public NView getNView() {
        // Returns the view stored by the last call that set it, or null before any such call.
        return this.frmSymTable;
    }

    /**
     * Sets data object.
     *
     * @param dataObject the data object
     */
    public void setDataObject(DataObject dataObject) {
        this.dataObject = dataObject;
    }

    /**
     * Gets data object.
     *
     * @return the data object
     */
    public DataObject getDataObject() {
        return this.dataObject;
    }

    /**
     * Generate string.
     *
     * @param wfSymTable the wf sym table
     * @return the string
     * @throws Exception the exception
     */
    public String generate(WorkFlowSymbolTable wfSymTable) throws Exception {
        return this.generate(wfSymTable.getWorkflowTree(), wfSymTable);
    }

    /**
     * Generate string.
     *
     * @param workFlowTree the work flow tree
     * @return the string
     * @throws Exception the exception
     */
    public String generate(CommonTree workFlowTree) throws Exception {
        return this.generate(workFlowTree, (WorkFlowSymbolTable) null);
    }

    /**
     * Generate string.
     *
     * @param workFlowTree the work flow tree
     * @param wfSymTable   the wf sym table
     * @return the string
     * @throws Exception the exception
     */
    public String generate(CommonTree workFlowTree, WorkFlowSymbolTable wfSymTable) throws Exception {
        // Generates the statements only, with no function signature wrapper, and clears the form
        // view to null.
        return this.generate(workFlowTree, (NView)null, wfSymTable);
    }

    /**
     * Generate workflow builder string.
     *
     * @param workFlowTree the work flow tree
     * @param wfSymTable the wf sym table
     * @return the string
     * @throws Exception the exception
     */
    public String generateWorkflowBuilder(CommonTree workFlowTree, WorkFlowSymbolTable wfSymTable) throws Exception {
        // In builder mode the page tree is used as passed, with no descent to the inner statements
        // node.
        return this.generate(workFlowTree, wfSymTable, Boolean.TRUE, Boolean.TRUE);
    }

    /**
     * Generate string.
     *
     * @param workFlowTree the work flow tree
     * @param wfSymTable   the wf sym table
     * @param isHtmlView   the is html view
     * @return the string
     * @throws Exception the exception
     */
    public String generate(CommonTree workFlowTree, WorkFlowSymbolTable wfSymTable, boolean isHtmlView) throws Exception {

        return this.generate(workFlowTree,wfSymTable,isHtmlView,false);
    }

    /**
     * Generate string.
     *
     * @param wfSymTable  the wf sym table
     * @param frmSymTable the frm sym table
     * @param isWfScript  the is wf script
     * @return the string
     * @throws Exception the exception
     */
    public String generate(WorkFlowSymbolTable wfSymTable, NView frmSymTable, boolean isWfScript) throws Exception {
        CommonTree workflowTree = wfSymTable.getWorkflowTree();
        // Script mode generates only the type 6 statements body, with no extra indent. It then
        // wraps the body in the function declaration template under <WORKFLOW>. The inner generate
        // stores the body in the buffer, and the next line overwrites it with the full script.
        if (isWfScript) {
            this.wfSymTable = wfSymTable;
            HashMap<String, Object> functionSignMap = this.getFunctionDetail(workflowTree);
            String templateDef = this.template.getFunctionDeclSyntax();
            CommonTree statementsTree = (CommonTree) workflowTree.getFirstChildWithType(6);
            String script = this.generate(statementsTree, frmSymTable, wfSymTable);
            functionSignMap.put("<WORKFLOW>", script);
            script = this.template.getSyntaxDef(templateDef, functionSignMap);
            wfSymTable.setStringBuffer(new StringBuilder(script));
            return script;
        } else {
            // Non-script mode also produces a function declaration, but ignores frmSymTable.
            return this.generate(workflowTree, wfSymTable, Boolean.FALSE, Boolean.FALSE);
        }
    }

    /**
     * Generate the visual builder beans of a workflow.
     *
     * @param workflowTree   the workflow tree
     * @param wfSymTable     the wf sym table
     * @param wfValidator    the wf validator
     * @param frmSymTable    the frm sym table
     * @return the list of statement JSON objects
     * @throws Exception the exception
     */

    public List<JSONObject> generateBean(CommonTree workflowTree, WorkFlowSymbolTable wfSymTable, WorkflowValidator wfValidator, NewFlowGenerator newFlowGenerator, NView frmSymTable) throws Exception {
        this.frmSymTable = frmSymTable;
        this.wfSymTable = wfSymTable;
        return this.iterateWorkFlowToGenerateBean(workflowTree, wfValidator, newFlowGenerator);
    }

    /**
     * Generate bean statements json objects.
     *
     * @param workflowValidationTree the workflow validation tree
     * @return the list of statement JSON objects
     * @throws Exception the exception
     */

    public List<JSONObject> iterateWorkFlowToGenerateBean(CommonTree workflowValidationTree, WorkflowValidator validator, NewFlowGenerator newFlowGenerator) throws Exception
    {
        List<JSONObject> visualBlockJSONList= new ArrayList<>();
        // A type 29 tree holds its statements in the first type 6 child of its first child. Any
        // other tree is taken as the statement list itself.
        CommonTree statementsTree =workflowValidationTree.getType() == 29 ? (CommonTree) ((CommonTree) workflowValidationTree.getChild(0)).getFirstChildWithType(6): workflowValidationTree;
        if (statementsTree != null) {
            // Reset the current visual block context before the first statement, so values left by
            // an earlier run do not leak in.
            this.wfSymTable.setCurrentVisualBlockId("-1");
            this.wfSymTable.setCurrentVisualBlockDescription("");
            this.wfSymTable.setCurrentVisualBlockSummary("");
            // The initiator must be loaded before getStatementInstance is called in the loop.
            initiator.loadVisualBeanGenerationInstance(this,validator,template,wfSymTable, this.clientInterface, newFlowGenerator);
            for (int i = 0; i < statementsTree.getChildCount(); i++) {
                CommonTree eachStatement = (CommonTree) statementsTree.getChild(i);
                StatementValidator statement = initiator.getStatementInstance(eachStatement);
                JSONObject statementMap = new JSONObject();
                try {
                    statementMap = statement.generateStatementJSON(eachStatement);

                    // A statement whose visual task name is "scriptExpression" has no visual
                    // builder form. It fails with unsupportedVisualBuilderTask, naming the
                    // TASK_NAME value and the statement's line.
                    if(statementMap !=null && statementMap.has(VisualBuilderBeanObject.VisualBlockJSONKeys.VB_TASK_NAME.getKey()) && statementMap.getString(VisualBuilderBeanObject.VisualBlockJSONKeys.VB_TASK_NAME.getKey()).equals("scriptExpression"))
                    {
                        throw new com.zoho.workengine.parser.exception.PopulateException
                                ("unsupportedVisualBuilderTask",new String[]{statementMap.get(VisualBuilderBeanObject.VisualBlockJSONKeys.TASK_NAME.getKey()).toString()} , eachStatement.getLine());
                    }

                    String variable = statement.getVariableName();

                    VariableDataType dataType = variable != null ? statement.getVariableInstance() : null;
                    // Type tracking. A new variable is added with its type. An existing variable
                    // with a different type gets the new type added and its refNView replaced. The
                    // same type leaves the entry unchanged.
                    if (variable != null && dataType != null) {
                        if (!wfSymTable.hasVariable(variable)) {
                            wfSymTable.addVariable(variable, VariableDataType.getInstance(dataType));
                        } else if (wfSymTable.hasVariable(variable) && !wfSymTable.getVariableDTypeInstance(variable).getDataType().equals(dataType.getDataType())) {
                            VariableDataType existingTypeIns = wfSymTable.getVariableDTypeInstance(variable);
                            existingTypeIns.addDataType(dataType.getDataType());
                            existingTypeIns.setRefNView(dataType.getRefNView());
                        }
                        // Fetch tracking. The assigned variable becomes a fetch variable when the
                        // statement's first child has a child of type 19. Otherwise, if that child
                        // has exactly two children and the second names a known fetch variable,
                        // the first child's name is marked as a fetch variable too. An assignment
                        // from a fetch variable thus keeps the mark.
                        if (eachStatement.getChildCount() > 0) {
                            if (((CommonTree) eachStatement.getChild(0)).getFirstChildWithType(19) != null) {
                                wfSymTable.addFetchVariable(variable);
                            } else if (((CommonTree) eachStatement.getChild(0)).getChildCount() == 2 && wfSymTable.isFetchVariable(((CommonTree) eachStatement.getChild(0)).getChild(1).toString())) {
                                wfSymTable.addFetchVariable(((CommonTree) eachStatement.getChild(0)).getChild(0).toString());
                            }
                        }
                    }
                } catch (com.zoho.workengine.parser.exception.PopulateException ex) {
                    // A line number of -1 means none was set, so the current statement's line is
                    // filled in before rethrowing.
                    if (ex.getLineNumber() == -1) {
                        ex.setLineNo(eachStatement.getLine());
                    }
                    throw ex;
                }

                    // A null result adds no block, and referred variables are flushed only after a
                    // block is added.
                    if (statementMap != null) {
                    visualBlockJSONList.add(statementMap);
                    initiator.getDelugeReferencer().getWfSymTable().flushReferredVariables();
                }
            }

        }
        return visualBlockJSONList;
    }

    /**
     * Generate Statement Bean
     *
     * @param eachStatement the statement tree
     * @return the statement JSON object
     * @throws Exception the exception
     */
    public JSONObject generateStatementBean(CommonTree eachStatement) throws Exception {
        JSONObject statementMap = new JSONObject();
        // Type 29 statements are client function calls with their own validator. All others go
        // through the regular statement lookup.
        try {
           StatementValidator statement  = null;
           if(eachStatement.getType() == 29)
           {
               statement = initiator.clientCallFunctionValidator(initiator.getDelugeReferencer(), eachStatement);
           }
           else
           {
               statement = initiator.getStatementInstance(eachStatement);
           }
            // With no validator, the empty JSONObject is returned. A null from
            // generateStatementJSON is passed on as null.
            if (statement != null) {
                statement.setIsStaticFunction(false);
                statementMap = statement.generateStatementJSON(eachStatement);
            }
            return statementMap;
        } catch (com.zoho.workengine.parser.exception.PopulateException ex) {
            if (ex.getLineNumber() == -1) {
                ex.setLineNo(eachStatement.getLine());
            }
            throw ex;
        }
    }

    /**
     * Iterate work flow json array.
     *
     * @param workflowValidationTree the workflow validation tree
     * @param jsonArr                the json array
     * @return the JSONArray, or null on failure
     */
    public JSONArray iterateWorkFlow(CommonTree workflowValidationTree, JSONArray jsonArr) {

        // A statement's PopulateException, such as an unsupported visual builder task, is passed on
        // to the caller; any other exception is turned into a null return, and jsonArr may already
        // hold the statements generated before it. wfSymTable must have been set by an earlier
        // call; otherwise that error ends as null.
        try {
            this.wfSymTable.setCurrentVisualBlockId("-1");
            this.wfSymTable.setCurrentVisualBlockDescription("");
            this.wfSymTable.setCurrentVisualBlockSummary("");
            if (workflowValidationTree != null) {
                for (int i = 0; i < workflowValidationTree.getChildCount(); i++) {
                    CommonTree eachStatement = (CommonTree) workflowValidationTree.getChild(i);
                  	StatementValidator statement = initiator.getStatementInstance(eachStatement);
                  	JSONObject templateObj = new JSONObject();
                    try {
						templateObj = statement.generateStatementJSON(eachStatement);
						if(templateObj !=null && templateObj.has(VisualBuilderBeanObject.VisualBlockJSONKeys.VB_TASK_NAME.getKey()) && templateObj.getString(VisualBuilderBeanObject.VisualBlockJSONKeys.VB_TASK_NAME.getKey()).equals("scriptExpression"))
						{
							throw new com.zoho.workengine.parser.exception.PopulateException
									("unsupportedVisualBuilderTask",new String[]{templateObj.get(VisualBuilderBeanObject.VisualBlockJSONKeys.TASK_NAME.getKey()).toString()} , eachStatement.getLine());
						}
					} catch (com.zoho.workengine.parser.exception.PopulateException ex) {
						if (ex.getLineNumber() == -1) {
    						ex.setLineNo(eachStatement.getLine());
						}
						throw ex;
					}
  					if (templateObj != null) {
  						jsonArr.put(templateObj);
  					}
                }
            }
            return jsonArr;
        } catch(com.zoho.workengine.parser.exception.PopulateException ex){
            throw ex;
        } catch(Exception ex){
            return null;
        }
    }

    /**
     * Generate string.
     *
     * @param wfSymTable           the wf sym table
     * @param frmSymTable          the frm sym table
     * @param isWfScript           the is wf script
     * @param newFlowGeneratorInstance the new flow generator
     * @return the string
     * @throws Exception the exception
     */
    public String generate(WorkFlowSymbolTable wfSymTable, NView frmSymTable, boolean isWfScript, NewFlowGenerator newFlowGeneratorInstance) throws Exception {
        CommonTree workFlowTree = wfSymTable.getWorkflowTree();
        if (isWfScript) {
            // The flow generator must be set before generation, because every statement template
            // instance is created with it.
            this.newFlowGenerator = newFlowGeneratorInstance;
            this.wfSymTable = wfSymTable;
            HashMap<String, Object> functionSignMap = this.getFunctionDetail(workFlowTree);
            String templateDef = this.template.getFunctionDeclSyntax();
            CommonTree statementsTree = (CommonTree) workFlowTree.getFirstChildWithType(6);
            String script = this.generate(statementsTree, frmSymTable, wfSymTable);
            functionSignMap.put("<WORKFLOW>", script);
            script = this.template.getSyntaxDef(templateDef, functionSignMap);
            wfSymTable.setStringBuffer(new StringBuilder(script));
            return script;
        } else {
            return this.generate(workFlowTree, wfSymTable, Boolean.FALSE, Boolean.FALSE);
        }
    }

    /**
     * Generate string.
     *
     * @param workFlowTree the work flow tree
     * @param wfSymTable   the wf sym table
     * @param isHtmlView   the is html view
     * @param isBuilder    the is builder
     * @return the string
     * @throws Exception the exception
     */
    private String generate(CommonTree workFlowTree, WorkFlowSymbolTable wfSymTable, boolean isHtmlView, boolean isBuilder) throws Exception {
        CommonTree fullTree = workFlowTree;
        // An HTML page rendered outside the builder keeps its statements two levels down. fullTree
        // keeps the page node, because getHtmlViewDetail reads attributes from it.
        if (isHtmlView && !isBuilder) {
            workFlowTree = (CommonTree) workFlowTree.getChild(0).getChild(0);
        }
        this.wfSymTable = wfSymTable;
        HashMap<String, Object> functionSignMap;
        String templateDef;
        if (isHtmlView) {
            functionSignMap = this.getHtmlViewDetail(fullTree, isBuilder);
            templateDef = this.template.getWorkflowPageSyntax();
        } else {
            functionSignMap = this.getFunctionDetail(workFlowTree);
            templateDef = this.template.getFunctionDeclSyntax();
        }
        CommonTree statementsTree = !isBuilder ? (CommonTree) workFlowTree.getFirstChildWithType(6)
                : (CommonTree) workFlowTree.getFirstChildWithType(6);
        // The body gets one tab of indent. A missing statements node yields an empty body, and
        // <WORKFLOW> becomes "".
        StringBuilder sb = this.iterateWorkFlow(statementsTree);
        functionSignMap.put("<WORKFLOW>", sb.toString());
        String script = this.template.getSyntaxDef(templateDef, functionSignMap);
        // The symbol table's buffer is replaced by the complete script, signature included.
        wfSymTable.setStringBuffer(new StringBuilder(script));
        return script;
    }

    /**
     * Generate string.
     *
     * @param workFlowTree the work flow tree
     * @param frmSymTable  the frm sym table
     * @param wfSymTable   the wf sym table
     * @return the string
     * @throws Exception the exception
     */
    public String generate(CommonTree workFlowTree, NView frmSymTable, WorkFlowSymbolTable wfSymTable) throws Exception {
        this.frmSymTable = frmSymTable;
        this.wfSymTable = wfSymTable;
        StringBuilder buffer = this.iterateWorkFlow(workFlowTree, Boolean.TRUE);
        if (wfSymTable != null) {
            wfSymTable.setStringBuffer(buffer);
        }
        return buffer.toString();
    }

    /**
     * Generate criteria string.
     *
     * @param wfSymbolTable the wf symbol table
     * @param criteriaTree  the criteria tree
     * @param refNView      the ref n view
     * @return the string
     */
    public String generateCriteria(WorkFlowSymbolTable wfSymbolTable, CommonTree criteriaTree, NView refNView) {
        return generateCriteria(wfSymbolTable, criteriaTree, refNView, refNView);
    }

    /**
     * Generate criteria string.
     *
     * @param wfSymbolTable the wf symbol table
     * @param criteriaTree  the criteria tree
     * @param refNView      the ref n view
     * @param lkpNView      the lookup n view
     * @return the string
     */
    public String generateCriteria(WorkFlowSymbolTable wfSymbolTable, CommonTree criteriaTree, NView refNView, NView lkpNView) {
        // A type 8 node wraps the criteria, so generation starts at its first child.
        if (criteriaTree.getType() == 8) {
            criteriaTree = (CommonTree) criteriaTree.getChild(0);
        }
        // The lookup view becomes the current form view. The three-argument overload passes the
        // same view as both reference and lookup.
        this.frmSymTable = lkpNView;
        this.wfSymTable = wfSymbolTable;
        DelugeReferencer referencer = new DelugeReferencer(symTable, lkpNView, refNView);
        referencer.loadCriteriaGeneratorDependencies(this, wfSymbolTable, template, clientInterface);
        ExpressionGenerator generator = referencer.getExpGenerator();
        String criteriaString = generator.getCriteriaString(criteriaTree, refNView);
        if (criteriaString != null) {
            wfSymbolTable.setStringBuffer(new StringBuilder(criteriaString));
        }
        return criteriaString;
    }

    /**
     * Generate custom criteria string.
     *
     * @param wfSymbolTable the wf symbol table
     * @param criteriaTree  the criteria tree
     * @param refNView      the ref n view
     * @return the string
     */
    public String generateCustomCriteria(WorkFlowSymbolTable wfSymbolTable, CommonTree criteriaTree, NView refNView) {
        if (criteriaTree.getType() == 8) {
            criteriaTree = (CommonTree) criteriaTree.getChild(0);
        }
        this.wfSymTable = wfSymbolTable;
        // Custom criteria use a referencer built from the symbol table alone and leave frmSymTable
        // as it was.
        DelugeReferencer referencer = new DelugeReferencer(symTable);
        referencer.loadCriteriaGeneratorDependencies(this, wfSymbolTable, template, clientInterface);
        ExpressionGenerator generator = referencer.getExpGenerator();
        String criteriaString = generator.getCriteriaString(criteriaTree, refNView);
        if (criteriaString != null) {
            wfSymbolTable.setStringBuffer(new StringBuilder(criteriaString));
        }
        return criteriaString;
    }

    /**
     * Gets html view detail.
     *
     * @param pageTree  the page tree
     * @param isBuilder the is builder
     * @return the html view detail
     * @throws Exception the exception
     */
    private HashMap<String, Object> getHtmlViewDetail(CommonTree pageTree, boolean isBuilder) throws Exception {
        HashMap<String, Object> workflowPage = new HashMap<>();
        workflowPage.put("<PAGENAME>", wfSymTable.getWorkFlowName());
        // The default display name is the workflow name in double quotes. A display attribute
        // replaces it with its first child's text as it stands, with no quotes added.
        String displayName = "\"" + wfSymTable.getWorkFlowName() + "\"";
        CommonTree attributeTree = (CommonTree) pageTree.getFirstChildWithType(54);
        if (attributeTree != null) {
            CommonTree displayTree = (CommonTree) attributeTree.getFirstChildWithType(558);
            if (displayTree != null) {
                displayName = displayTree.getChild(0).getText();
            }
            CommonTree printTree = (CommonTree) attributeTree.getFirstChildWithType(745);
            if (printTree != null) {
                // The header and PDF options are only ever set to 1 here, never cleared. A reused
                // symbol table keeps earlier values.
                this.wfSymTable.setHeaderOpt(1);
            }
            CommonTree pdfTree = (CommonTree) attributeTree.getFirstChildWithType(746);
            if (pdfTree != null) {
                wfSymTable.setPdfOpt(1);
            }
        }
        CommonTree paramTree = null;
        // The builder tree holds parameters directly under the page node. The rendered tree holds
        // them two levels down, matching the descent in generate.
        if (isBuilder) {
            paramTree = (CommonTree) pageTree.getFirstChildWithType(35);
        } else {
            paramTree = (CommonTree) ((CommonTree) pageTree.getChild(0).getChild(0)).getFirstChildWithType(35);
        }
        // <PARAMETERS> is put only when a parameter list exists. Page parameters are written
        // without types.
        if (paramTree != null) {
            String paramStr = this.getParameterString(paramTree, false);
            workflowPage.put("<PARAMETERS>", paramStr);
        }
        workflowPage.put("<DISPLAY_NAME>", displayName);
        return workflowPage;
    }

    /**
     * Gets function detail.
     *
     * @param functionTree the function tree
     * @return the function detail
     * @throws Exception the exception
     */
    private HashMap<String, Object> getFunctionDetail(CommonTree functionTree) throws Exception {
        HashMap<String, Object> functionSignMap = new HashMap<>();
        functionSignMap.put("<FUCTIONNAME>", wfSymTable.getWorkFlowName());
        // <NAMESPACE> is put only when the symbol table has one.
        if (this.wfSymTable.getNameSpace() != null) {
            functionSignMap.put("<NAMESPACE>", this.wfSymTable.getNameSpace());
        }
        functionSignMap.put("<RETURNTYPE>", DelugeSyntaxes.getDelugeReturnType(this.wfSymTable.getReturnTypeDisp()));
        CommonTree paramTree = (CommonTree) functionTree.getFirstChildWithType(35);
        if (paramTree != null) {
            // Function signatures include parameter types, unlike page signatures.
            String paramStr = this.getParameterString(paramTree, true);
            functionSignMap.put("<PARAMETERS>", paramStr);
        }
        return functionSignMap;
    }

    /**
     * Gets parameter string.
     *
     * @param paramsTree       the params tree
     * @param includeParamType the include param type
     * @return the parameter string
     * @throws Exception the exception
     */
    private String getParameterString(CommonTree paramsTree, boolean includeParamType) throws Exception {
        String paramStr = "";
        if (paramsTree != null) {
            List<Long> ids = new ArrayList<>();
            for (int paramInd = 0; paramInd < paramsTree.getChildCount(); paramInd++) {
                CommonTree paramTree = (CommonTree) paramsTree.getChild(paramInd);
                String paramType = "STRING";
                String paramName;
                String paramDefaultVal = null;
                // A type 36 parameter carries a type, a name and an optional default. Any other
                // node is a bare name typed "STRING". If getChild(2) is absent, it returns null
                // and no default is written. With types included, "int count as 5" and bare "name"
                // give "int count as 5, STRING name". Without types they give "count as 5, name".
                if (paramTree.getType() == 36) {
                    paramType = paramTree.getChild(0).getText();
                    // A type that is not a Deluge parameter type names a form. Its ID is recorded
                    // once and the type text is replaced by the form's ID string.
                    if (!DelugeSyntaxes.isDelugeParamType(paramType)) {
                        NView paramNView = this.symTable.getNView(paramType);
                        Long formID = paramNView.getFormID();
                        if(!ids.contains(formID)) {
                            ids.add(formID);
                        }
                        paramType = this.clientInterface.getIDStringInDBFormat(paramNView.getFormID(), "form");
                    }
                    paramName = paramTree.getChild(1).getText();
                    if (paramTree.getChild(2) != null) {
                        paramDefaultVal = paramTree.getChild(2).getText();
                    }
                } else {
                    paramName = paramTree.getText();
                }
                paramStr += (includeParamType ? paramType + " " + paramName : paramName) + (paramDefaultVal == null ? "" : (" as " + paramDefaultVal));
                if (paramInd < paramsTree.getChildCount() - 1) {
                    paramStr += ", ";
                }
            }
            // Form IDs are registered on the symbol table only when at least one form-typed
            // parameter was found.
            if(ids.size() > 0) {
                this.wfSymTable.setUsedIds("form", ids);
            }
        }
        return paramStr;
    }

    /**
     * Iterate work flow string builder.
     *
     * @param workflowValidationTree the workflow validation tree
     * @return the string builder
     * @throws Exception the exception
     */
    public StringBuilder iterateWorkFlow(CommonTree workflowValidationTree) throws Exception {
        return iterateWorkFlow(workflowValidationTree, "");
    }

    /**
     * Iterate work flow string builder.
     *
     * @param workflowValidationTree the workflow validation tree
     * @param isFirstTime            the is first time
     * @return the string builder
     * @throws Exception the exception
     */
    public StringBuilder iterateWorkFlow(CommonTree workflowValidationTree, boolean isFirstTime) throws Exception {
        return this.iterateWorkFlow(workflowValidationTree, "", isFirstTime);
    }

    /**
     * Iterate work flow string builder.
     *
     * @param workflowValidationTree the workflow validation tree
     * @param tabSpace               the tab space
     * @return the string builder
     * @throws Exception the exception
     */
    public StringBuilder iterateWorkFlow(CommonTree workflowValidationTree, String tabSpace) throws Exception {
        return this.iterateWorkFlow(workflowValidationTree, tabSpace, Boolean.FALSE);
    }

    /**
     * Iterate work flow string builder.
     *
     * @param workflowValidationTree the workflow validation tree
     * @param tabSpace               the tab space
     * @param isFirstTime            the is first time
     * @return the string builder
     * @throws Exception the exception
     */
    public StringBuilder iterateWorkFlow(CommonTree workflowValidationTree, String tabSpace, boolean isFirstTime) throws Exception {
        StringBuilder wfBuffer = new StringBuilder();
        if (workflowValidationTree != null) {
            // Nested calls indent one template tab deeper than their parent's tabSpace.
            // isFirstTime suppresses that step, so top-level statements from generate(tree, NView,
            // wfSymTable) get no extra indent. iterateWorkFlow(tree) starts one level in.
            tabSpace += (!isFirstTime ? this.template.getTabSpace() : "");
            boolean isHtmlExpr = false;
            for (int i = 0; i < workflowValidationTree.getChildCount(); i++) {
                CommonTree eachStatement = (CommonTree) workflowValidationTree.getChild(i);
                StatementValidator statement = initiator.getStatementTemplateInstance(this, eachStatement, this.template, wfSymTable, this.clientInterface, this.newFlowGenerator);
                String workflowString = statement.getSyntax(eachStatement, tabSpace);
                workflowString = this.template.addTerminatorAndLineBreaks(statement.getType(), workflowString);
                if (statement instanceof PageExprValidator) {
                    // Page expressions are merged here. tempString is the text between the first
                    // "%>" and the first "<%" of the generated syntax. The syntax must contain
                    // "%>" with a later "<%"; otherwise substring throws.
                    String tempString = workflowString.substring(workflowString.indexOf("%>") + 2, workflowString.indexOf("<%")).trim();
                    if (isHtmlExpr && !Util.isFormReport(tempString) && !Util.isWidget(tempString)) {
                        // When the previous statement was also a plain HTML page expression, drop
                        // the buffer's last "<%" and the one character before it. Then append this
                        // statement's text from just past "%>" plus one character. Two
                        // neighbouring HTML blocks therefore become a single block. isHtmlExpr is
                        // only true after an appended page expression that held "<%", so
                        // lastIndexOf does not return -1 here.
                        wfBuffer.delete(wfBuffer.lastIndexOf("<%") - 1, wfBuffer.length());
                        wfBuffer.append("\t");
                        workflowString = workflowString.substring(workflowString.indexOf("%>") + 3);
                        wfBuffer.append(workflowString);
                        // Stay in HTML mode so a third consecutive HTML expression is merged into
                        // the same block.
                        isHtmlExpr = true;
                    } else if (!Util.isFormReport(tempString)&& !Util.isWidget(tempString) ) {
                        wfBuffer.append(workflowString);
                        isHtmlExpr = true;
                    } else {
                        wfBuffer.append(workflowString);
                        isHtmlExpr = false;
                    }
                } else {
                    wfBuffer.append(workflowString);
                    isHtmlExpr = false;
                }
            }
        }
        return wfBuffer;
    }

    /**
     * Gets function engine.
     *
     * @return the function engine
     */
    public FunctionEngine getFunctionEngine() {
        return functionEngine;
    }

    /**
     * Gets connection interface.
     *
     * @return the connection interface
     */
    public ConnectionInterface getConnectionInterface() {
        return connectionInterface;
    }

    /**
     * Gets specialVariable Interface.
     *
     * @return the SpecialVariable interface
     */
    public SpecialVariableFactory getSpecialVariableFactory() {
        return specialVariableFactory;
    }

    public void setSpecialVariableFactory(SpecialVariableFactory specialVariableFactory) {
        this.specialVariableFactory = specialVariableFactory;
    }

    public List<JSONObject> generateBean(CommonTree workflowTree, WorkFlowSymbolTable wfSymTable, NView frmSymTable) throws Exception {
        this.frmSymTable = frmSymTable;
        this.wfSymTable = wfSymTable;
        return this.iterateWorkFlowToGenerateBean(workflowTree);
    }

    public List<JSONObject> iterateWorkFlowToGenerateBean(CommonTree workflowValidationTree) throws Exception
    {
        List<JSONObject> visualBlockJSONList= new ArrayList<>();
        // This overload reads the statements as the second child of the tree's first child.
        CommonTree statementsTree=(CommonTree) workflowValidationTree.getChild(0).getChild(1);
        if (statementsTree != null) {
            for (int i = 0; i < statementsTree.getChildCount(); i++) {
                CommonTree eachStatement = (CommonTree) statementsTree.getChild(i);
                StatementValidator statement = initiator.getStatementTemplateInstance(this, eachStatement, this.template, wfSymTable, this.clientInterface, this.newFlowGenerator);
                DelugeReferencer referencer =  initiator.getDelugeReferencer();
                // The JSON template dependencies are reloaded for every statement, each time with
                // a new WorkflowGeneratorAsJSON and DelugeSyntaxes. The validator for the
                // statement has already been obtained at this point.
                referencer.loadTemplateAsJSONDependencies(new WorkflowGeneratorAsJSON(referencer.getSymbolTable(),null,referencer.getWfSymTable()),referencer.getWfSymTable(),new DelugeSyntaxes(),null);
                JSONObject statementMap = new JSONObject();
                try {
                    statementMap = statement.generateStatementJSON(eachStatement);
                } catch (com.zoho.workengine.parser.exception.PopulateException ex) {
                    if (ex.getLineNumber() == -1) {
                        ex.setLineNo(eachStatement.getLine());
                    }
                    throw ex;
                }
                if (statementMap != null) {
                    visualBlockJSONList.add(statementMap);
                }
                // Unlike the other bean loop, referred variables are flushed after every
                // statement, including those that produce no JSON.
                referencer.getWfSymTable().flushReferredVariables();
            }
        }

        return visualBlockJSONList;
    }
    public TriggerAIAgentInterface getTriggerAIAgentInterface() {
        return triggerAIAgentInterface;
    }
    public void setTriggerAIAgentInterface(TriggerAIAgentInterface triggerAIAgentInterface){
        this.triggerAIAgentInterface = triggerAIAgentInterface;
    }

    /**
     * Generate Criteria Bean
     *
     * @param criteriaTree         the criteria tree
     * @param wfValidator          the wf validator
     * @param symbolTable          the symbol table
     * @param formBean             the form bean
     * @param refFormBean          the referred form bean
     * @param preDeclaredVariables the pre-declared variables
     * @return the criteria JSONArray
     * @throws Exception the exception
     */
    public JSONArray generateCriteriaBean(CommonTree criteriaTree, WorkflowValidator wfValidator, SymbolTable symbolTable, NView formBean, NView refFormBean, JSONArray preDeclaredVariables, NewFlowGenerator newFlowGenerator) throws Exception {
        this.frmSymTable = formBean;
        // Each call builds a fresh workflow symbol table for the app, seeded with the pre-declared
        // variables so criteria can refer to them. this.wfSymTable is not changed.
        WorkFlowSymbolTable wfSymTable = new WorkFlowSymbolTable(symbolTable.getAppLinkName(), Boolean.TRUE);
        wfSymTable.setReferredVariables(preDeclaredVariables,symbolTable);
        initiator.loadVisualBeanGenerationInstance(this,wfValidator,template,wfSymTable, this.clientInterface, newFlowGenerator);
        return (JSONArray) initiator.getDelugeReferencer().getExpGeneratorVisualBean().buildCriteriaJSONArray(criteriaTree,refFormBean);
    }

    /**
     * Sets the tables and gives the initiator that WorkflowGeneratorAsJSON generates through, so the
     * nested statements it reaches through this generator share its referencer.
     */
    StatementInitiator shareInitiator(NView frmSymTable, WorkFlowSymbolTable wfSymTable) {
        this.frmSymTable = frmSymTable;
        this.wfSymTable = wfSymTable;
        return initiator;
    }

    public InvokeActionInterface getInvokeActionInterface() {
        return invokeActionInterface;
    }

    public void setInvokeActionInterface(InvokeActionInterface invokeActionInterface) {
        this.invokeActionInterface = invokeActionInterface;
    }
}
