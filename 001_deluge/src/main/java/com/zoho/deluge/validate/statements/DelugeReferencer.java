/*
 * Holds the shared context that the validator, generator and analyzer of a workflow script read
 * while they process it: a symbol table, one or two views, and the engines and interfaces each
 * phase needs. The constructor fixes the symbol table and views. One of the load...Dependencies
 * methods then fills the fields for a single phase, taking several of them from the validator,
 * generator or analyzer passed in. The expression validator, generators and analyzer are created
 * on first get and receive this object, so they read the same state. Setting a workflow validator
 * or generator also replaces nview with that object's view, so the order of calls decides which
 * view is stored.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.analyzer.ExpressionAnalyzer;
import com.zoho.deluge.analyzer.TreeOptimizerReferrals;
import com.zoho.deluge.analyzer.WorkflowAnalyzer;
import com.zoho.deluge.execute.adaptor.TriggerAIAgentInterface;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.generator.ExpressionGeneratorAsJSON;
import com.zoho.deluge.generator.MetaDataTemplateByID;
import com.zoho.deluge.generator.MetaDataTemplateByLabelName;
import com.zoho.deluge.generator.MetaDataTemplateForVisualBean;
import com.zoho.deluge.generator.NewFlowGenerator;
import com.zoho.deluge.generator.WorkflowGenerator;
import com.zoho.deluge.generator.WorkflowGeneratorAsJSON;
import com.zoho.deluge.livedata.ExternalInterface;
import com.zoho.deluge.livedata.SpecialVariableFactory;
import com.zoho.deluge.livedata.SystemProperties;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.syntax.MailHTMLSyntaxes;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.core.engine.function.FunctionEngine;
import com.zoho.deluge.v1.core.engine.webhook.WebhookEngine;
import com.zoho.deluge.validate.ExpressionValidator;
import com.zoho.deluge.validate.WorkflowValidator;
import com.zoho.workengine.parser.external.ClientInterface;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.services.invokeaction.InvokeActionInterface;

/**
 * Every field starts as null or false, and getters other than the lazy ones return null until a
 * matching setter or load method has run.
 */
public class DelugeReferencer {
	private  SymbolTable symTable = null;
	private  NView nview = null;
	/**
	 * Set only by the three-argument constructor; no setter changes it afterwards.
	 */
	private  NView refNView = null;
	private  ExpressionValidator expValidator =null;
	private WorkFlowSymbolTable wfSymTable =null;
	private ClientInterface external = null;
	private  WorkflowValidator wfValidator = null;
	private SpecialVariableFactory specialFactory  = null;
	private TriggerAIAgentInterface triggerAIAgentInterface =null;
	
	/**
	 * Which metadata template this generator uses depends on the last call that built it:
	 * setWfGenerator and getExpGenerator use the ID template, setWfGeneratorForVisualBean and
	 * getExpGeneratorVisualBean use the visual-bean template, and setWFGeneratorAsJSON and both
	 * loadExpresionGenerator methods use the label-name template.
	 */
	private ExpressionGenerator expGenerator = null;
	private DelugeSyntaxes template = null;
	private NewFlowGenerator newFlowGenerator = null;
	private WorkflowGenerator wfGenerator = null;
	private WorkflowGeneratorAsJSON wfGeneratorAsJSON = null;
	private ExpressionGeneratorAsJSON  expGeneratorAsJSON = null;
	
	private ExpressionAnalyzer expAnalyzer = null;
	private TreeOptimizerReferrals analyzerRef = null;
	private SystemProperties sysProps = null;
	private WorkflowAnalyzer wfAnalyzer = null;
	private ExternalInterface externalExecutor = null;
	/**
	 * This flag and isLooping have private setters, so only loadAnalyzerDependencies can change
	 * them.
	 */
	private boolean isCPA = false;
	private ConnectionInterface connectionInterface = null;
	private FunctionEngine functionEngine = null;
	private WebhookEngine webhookEngine = null;
	private DatatypeFactory datatypeFactory = null;
	private InvokeActionInterface invokeActionInterface = null;
	private boolean isLooping = false;
	
	
	/**
	 * Leaves refNView null.
	 */
	public DelugeReferencer(SymbolTable symTable,NView nview){
	    this(symTable,nview,null);
	}

	/**
	 * Leaves both views null until a setter such as setWfValidator or setSymTableNView provides
	 * one.
	 */
	public DelugeReferencer(SymbolTable symTable) {
		this(symTable,null);
	}
	
	public DelugeReferencer(SymbolTable symTable, NView nview, NView refNView) {
		this.symTable = symTable;
		this.nview = nview;
		this.refNView = refNView;
	}
	
	public SymbolTable getSymbolTable() { 
		return this.symTable;
	}
	
	public NView getNView() {
		return this.nview;
	}
	
	public NView getRefNView() {
		return this.refNView;
	}

	public WorkFlowSymbolTable getWfSymTable() {
		return wfSymTable;
	}

	public void setWfSymTable(WorkFlowSymbolTable wfSymTable) {
		this.wfSymTable = wfSymTable;
	}

	public ClientInterface getExternal() {
		return external;
	}
	
	/**
	 * Private, so external is set only through the load methods.
	 */
	private void setExternal(ClientInterface external) {
		this.external = external;
	}
	
	public ExternalInterface getExternalExecutor() {
		return externalExecutor;
	}

	public void setExternalExecutor(ExternalInterface externalExecutor) {
		this.externalExecutor = externalExecutor;
	}
	
	
	public WorkflowValidator getWfValidator() {
		return wfValidator;
	}

	/**
	 * Reads the view from the argument, so a null validator throws NullPointerException. Any view
	 * given to the constructor is overwritten.
	 */
	public void setWfValidator(WorkflowValidator wfValidator) {
		this.wfValidator = wfValidator;
		this.nview = wfValidator.getNView();
	}
	
	public NewFlowGenerator getNewFlowGenerator() {
		return newFlowGenerator;
	}

	public void setNewFlowGenerator(NewFlowGenerator newFlowGenerator) {
		this.newFlowGenerator = newFlowGenerator;
	}

	public WorkflowGenerator getWfGenerator() {
		return wfGenerator;
	}

	/**
	 * Besides replacing nview, this discards any expression generator set earlier, including one
	 * passed to setExpGenerator. It builds a new one with the ID metadata template.
	 */
	public void setWfGenerator(WorkflowGenerator wfGenerator) {
		this.wfGenerator = wfGenerator;
		this.nview = wfGenerator.getNView();
		this.expGenerator = ExpressionGenerator.getInstance(this, MetaDataTemplateByID.getInstance(this)); 
	}
	
	/**
	 * Same as setWfGenerator except that the new expression generator uses the visual-bean
	 * metadata template.
	 */
	public void setWfGeneratorForVisualBean(WorkflowGenerator wfGenerator) {		
		this.wfGenerator = wfGenerator;
		this.nview = wfGenerator.getNView();
		this.expGenerator = ExpressionGenerator.getInstance(this, MetaDataTemplateForVisualBean.getInstance(this)); 
	}
	
	/**
	 * Same pattern with the label-name metadata template, used for JSON output.
	 */
	public void setWFGeneratorAsJSON(WorkflowGeneratorAsJSON wfGeneratorAsJSON) {
		this.wfGeneratorAsJSON = wfGeneratorAsJSON;
		this.nview = wfGeneratorAsJSON.getNView();
		this.expGenerator = ExpressionGenerator.getInstance(this, MetaDataTemplateByLabelName.getInstance(this)); 
	}
	
	public WorkflowGeneratorAsJSON getWFGeneratorAsJSON() {
		return this.wfGeneratorAsJSON;
	}

	public DelugeSyntaxes getTemplate() {
		return template;
	}

	public void setTemplate(DelugeSyntaxes template) {
		this.template = template;
	}
	
	public TreeOptimizerReferrals getAnalyzerRef() {
		return analyzerRef;
	}

	private void setAnalyzerRef(TreeOptimizerReferrals analyzerRef) {
		this.analyzerRef = analyzerRef;
	}

	/**
	 * Obtained from ExpressionValidator.getInstance with this object on first call, then cached.
	 * Later calls return the cached value until setExpValidator replaces it.
	 */
	public ExpressionValidator getExpValidator() {
		if(this.expValidator == null ) {
			this.expValidator = ExpressionValidator.getInstance(this);
		}
		return this.expValidator;
	}

	public void setExpValidator(ExpressionValidator expValidator) {
		this.expValidator = expValidator;
	}

	public ExpressionGenerator getExpGenerator() {
		if(this.expGenerator == null ) {
			//default template for ID template
			this.expGenerator = ExpressionGenerator.getInstance(this, MetaDataTemplateByID.getInstance(this)); 
		}
		return this.expGenerator;
	}
	
	/**
	 * Built from getExpGenerator and getExpValidator, so the first call may also create those two.
	 * Once cached, it is not rebuilt when expGenerator is replaced later.
	 */
	public ExpressionGeneratorAsJSON getExpGeneratorAsJSON() {
		if(this.expGeneratorAsJSON == null ) {
			this.expGeneratorAsJSON = ExpressionGeneratorAsJSON.getInstace(getExpGenerator(), getExpValidator());
		}
		return this.expGeneratorAsJSON;
	}

	public void setExpGenerator(ExpressionGenerator expGenerator) {
		this.expGenerator = expGenerator;
	}

	/**
	 * Created with this object on first use and cached after that.
	 */
	public ExpressionAnalyzer getExpAnalyzer() {
		if( this.expAnalyzer==null) {
			this.expAnalyzer = new ExpressionAnalyzer(this);
		}
		return expAnalyzer;
	}

	public void setExpAnalyzer(ExpressionAnalyzer expAnalyzer) {
		this.expAnalyzer = expAnalyzer;
	}

	public SystemProperties getSystemProp() {
		return this.sysProps;
	}
	
	public void setSysProps(SystemProperties sysProps) {
		this.sysProps = sysProps;
	}

	/**
	 * Replaces only these two fields; refNView and every other field keep their values.
	 */
	public void setSymTableNView(SymbolTable symTable,NView nview){
		this.symTable = symTable;
		this.nview = nview;
	}
	
	public void loadValidatorDependencies(WorkflowValidator validator, WorkFlowSymbolTable symbolTable, ClientInterface external) {
		// Passes null for the function engine, webhook engine and datatype factory, which clears
		// any that were set before.
		this.loadValidatorDependencies(validator, symbolTable, external, null, null, null);
	}

	/**
	 * setWfValidator runs first, so nview becomes the validator's view. The validator must be
	 * non-null, because its getters supply the connection interface, special variable factory and
	 * invoke-action interface.
	 */
	public void loadValidatorDependencies(WorkflowValidator validator, WorkFlowSymbolTable symbolTable, ClientInterface external , FunctionEngine functionEngine, WebhookEngine webHookEngine, DatatypeFactory datatypeFactory) {
		this.setWfValidator(validator);
		this.setWfSymTable(symbolTable);
		this.setExternal(external);
		this.setFunctionEngine(functionEngine);
		this.setWebhookEngine(webHookEngine);
		this.setDatatypeFactory(datatypeFactory);
		this.setConnectionInterface(validator.getConnectionInterface());
		this.setSpecialVariableFactory(validator.getSpecialVariableFactory());
		this.setInvokeActionInterface(validator.getInvokeActionInterface());
	}

	
	
	public WebhookEngine getWebhookEngine() {
		return webhookEngine;
	}

	public void setWebhookEngine(WebhookEngine webhookEngine) {
		this.webhookEngine = webhookEngine;
	}

	public FunctionEngine getFunctionEngine() {
		return functionEngine;
	}
	
	public void setFunctionEngine(FunctionEngine functionEngine) {
		this.functionEngine = functionEngine;
	}
	public DatatypeFactory getDatatypeFactory() {
		return datatypeFactory;
	}

	public void setDatatypeFactory(DatatypeFactory datatypeFactory) {
		this.datatypeFactory = datatypeFactory;
	}
	
	public void loadTemplateDependencies(WorkflowGenerator generator, WorkFlowSymbolTable symbolTable, DelugeSyntaxes temp, ClientInterface external) {
		// Passes null for newFlowGenerator, which clears any earlier value.
		this.loadTemplateDependencies(generator, symbolTable, temp, external, null);
	}

	/**
	 * setWfGenerator runs first, replacing nview and the expression generator. The function engine
	 * comes from the generator. The webhook engine and datatype factory are left unchanged.
	 */
	public void loadTemplateDependencies(WorkflowGenerator generator, WorkFlowSymbolTable symbolTable, DelugeSyntaxes temp, ClientInterface external , NewFlowGenerator newFlowGenerator) {
		this.setWfGenerator(generator);
		this.setTemplate(temp);
		this.setNewFlowGenerator(newFlowGenerator);
		this.setWfSymTable(symbolTable);
		this.setExternal(external);
		this.setFunctionEngine(generator.getFunctionEngine());
		this.setConnectionInterface(generator.getConnectionInterface());
		this.setSpecialVariableFactory(generator.getSpecialVariableFactory());
		this.setInvokeActionInterface(generator.getInvokeActionInterface());
	}
	
	/**
	 * Order matters here. The connection interface and special variable factory are first taken
	 * from the generator and then overwritten by the validator's. setWfGeneratorForVisualBean runs
	 * after setWfValidator, so nview ends up as the generator's view and the expression generator
	 * uses the visual-bean template. The invoke-action interface is not set here.
	 */
	public void loadDependenciesForVisualBean(WorkflowValidator validator, WorkflowGenerator generator, WorkFlowSymbolTable symbolTable, DelugeSyntaxes temp, ClientInterface external , NewFlowGenerator newFlowGenerator) {
		this.setTemplate(temp);
		this.setNewFlowGenerator(newFlowGenerator);
		this.setWfSymTable(symbolTable);
		this.setExternal(external);
		this.setFunctionEngine(generator.getFunctionEngine());
		this.setConnectionInterface(generator.getConnectionInterface());
		this.setSpecialVariableFactory(generator.getSpecialVariableFactory());
		this.setWfValidator(validator);
		this.setWfGeneratorForVisualBean(generator);
		this.setWebhookEngine(validator.getWebHookEngine());
		this.setDatatypeFactory(validator.getDatatypeFactory());
		this.setConnectionInterface(validator.getConnectionInterface());
		this.setSpecialVariableFactory(validator.getSpecialVariableFactory());
	}
	

	/**
	 * Sets only four fields; engines, connection interface and special variable factory keep
	 * whatever an earlier load left.
	 */
	public void loadTemplateAsJSONDependencies(WorkflowGeneratorAsJSON generator, WorkFlowSymbolTable symbolTable, DelugeSyntaxes temp, ClientInterface external) {
		this.setWFGeneratorAsJSON(generator);
		this.setWfSymTable(symbolTable);
		this.setTemplate(temp);
		this.setExternal(external);
	}
	
	
	/**
	 * The analyzer must be non-null, because its getters supply the special variable factory and
	 * invoke-action interface. Unlike the validator and generator loads, nview is not changed.
	 */
	public void loadAnalyzerDependencies(WorkflowAnalyzer analyzer, TreeOptimizerReferrals refObj, SystemProperties sysProps,ExternalInterface externalExecutor, boolean isCPA, boolean isLooping){
		this.setWfAnalyzer(analyzer);
		this.setAnalyzerRef(refObj);
		this.setSysProps(sysProps);
		this.setExternalExecutor(externalExecutor);
		this.setCPA(isCPA);
		this.setLooping(isLooping);
		this.setSpecialVariableFactory(analyzer.getSpecialVariableFactory());
		this.setInvokeActionInterface(analyzer.getInvokeActionInterface());
	}

	private void setCPA(boolean isCPA) {
		 this.isCPA = isCPA;
	}
	
	public boolean isCPA() {
		return this.isCPA;
	}
	
	private void setLooping(boolean isLooping) {
		this.isLooping = isLooping;
	}

	public boolean isLooping() {
		return this.isLooping;
	}

	/**
	 * Unlike loadAnalyzerDependencies, this leaves the external executor, isCPA and isLooping as
	 * they were.
	 */
	public void loadCriteriaAnalyzerDependencies(WorkflowAnalyzer wfAnalyzer, TreeOptimizerReferrals refObj, SystemProperties sysProps) {
		this.setWfAnalyzer(wfAnalyzer);
		this.setAnalyzerRef(refObj);
		this.setSysProps(sysProps);
		this.setSpecialVariableFactory(wfAnalyzer.getSpecialVariableFactory());
		this.setInvokeActionInterface(wfAnalyzer.getInvokeActionInterface());
	}

	/**
	 * Sets no engines or connection interface, so those keep their earlier values.
	 */
	public void loadCriteriaValidatorDependencies(WorkflowValidator wfVal, WorkFlowSymbolTable symbolTable,
			ClientInterface external) {
		this.setWfValidator(wfVal);
		this.setWfSymTable(symbolTable);
		this.setExternal(external);
		this.setSpecialVariableFactory(wfVal.getSpecialVariableFactory());
		this.setInvokeActionInterface(wfVal.getInvokeActionInterface());
	}
	
	public void loadCriteriaGeneratorDependencies(WorkflowGenerator generator, WorkFlowSymbolTable symbolTable, DelugeSyntaxes temp) {
		// Passes null for external, which clears any earlier client interface.
		this.loadCriteriaGeneratorDependencies(generator, symbolTable, temp, null);
	}

	public void loadCriteriaGeneratorDependencies(WorkflowGenerator generator, WorkFlowSymbolTable symbolTable, DelugeSyntaxes temp, ClientInterface external) {
		this.setWfGenerator(generator);
		this.setWfSymTable(symbolTable);
		this.setTemplate(temp);
		this.setExternal(external);
		this.setSpecialVariableFactory(generator.getSpecialVariableFactory());
		this.setInvokeActionInterface(generator.getInvokeActionInterface());
	}
	
	
	/**
	 * Uses a new MailHTMLSyntaxes template and a label-name expression generator, replacing any
	 * existing generator. nview is left as it was.
	 */
	public void loadExpresionGenerator(WorkFlowSymbolTable symbolTable, ClientInterface external) {
		this.setTemplate(new MailHTMLSyntaxes());
		this.setWfSymTable(symbolTable);
		this.setExpGenerator(ExpressionGenerator.getInstance(this,MetaDataTemplateByLabelName.getInstance(this)));
		this.setExternal(external);
	}
	
	/**
	 * Same as loadExpresionGenerator except that the template is a new DelugeSyntaxes.
	 */
	public void loadExpresionGeneratorForHTML(WorkFlowSymbolTable symbolTable, ClientInterface external) {
		this.setTemplate(new DelugeSyntaxes());
		this.setWfSymTable(symbolTable);
		this.setExpGenerator(ExpressionGenerator.getInstance(this,MetaDataTemplateByLabelName.getInstance(this)));
		this.setExternal(external);
	}

	public WorkflowAnalyzer getWfAnalyzer() {
		return wfAnalyzer;
	}

	public void setWfAnalyzer(WorkflowAnalyzer wfAnalyzer) {
		this.wfAnalyzer = wfAnalyzer;
	}


	/**
	 * Returns the same field as getConnectionInterface.
	 */
	public ConnectionInterface getConnection(){
		return this.connectionInterface;
	}
	
	public void setConnectionInterface(ConnectionInterface connectionInterface){
		this.connectionInterface = connectionInterface;
	}
	
	public ConnectionInterface getConnectionInterface() {
		return this.connectionInterface;
	}
	
	public void setSpecialVariableFactory(SpecialVariableFactory specialFactory) {
		this.specialFactory = specialFactory;
	}
	
	public SpecialVariableFactory getSpecialVariableFactory() {
		return this.specialFactory;
	}
	
	public void setTriggerAIAgentInterface(TriggerAIAgentInterface triggerAIAgentInterface) {
		this.triggerAIAgentInterface = triggerAIAgentInterface;
	}
	
	public TriggerAIAgentInterface getTriggerAIAgentInterface() {
		return this.triggerAIAgentInterface;
	}


	/**
	 * Applies the visual-bean template only when no generator exists yet. Otherwise it returns the
	 * existing generator, whatever template that generator uses.
	 */
	public ExpressionGenerator getExpGeneratorVisualBean() {
		if(this.expGenerator == null ) {
			this.expGenerator = ExpressionGenerator.getInstance(this, MetaDataTemplateForVisualBean.getInstance(this));
		}
		return this.expGenerator;
	}
	
	public InvokeActionInterface getInvokeActionInterface() {
		return invokeActionInterface;
	}

	/**
	 * Several load methods call this with a value read from their validator, generator or
	 * analyzer, so the last load that sets it decides the stored interface.
	 */
	public void setInvokeActionInterface(InvokeActionInterface invokeActionInterface) {
		this.invokeActionInterface = invokeActionInterface;
	}


}
