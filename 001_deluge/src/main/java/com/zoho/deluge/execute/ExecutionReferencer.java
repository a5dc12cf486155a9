/*
 * Gathers everything one script execution needs into a single shared object: the symbol table, the
 * runtime app, the external, client, query and connection interfaces, and optional engines. Each
 * constructor creates a fresh WorkflowResult and a Resultant, and an EvalExpression bound to this
 * referencer. The constructors that take a data source also put "this", "old" or "row" into the
 * workflow result to describe the current form record. Static getInstance overloads choose which
 * constructor chain runs. Optional collaborators are attached later through setters. Termination
 * flags for transactions live in a map that is created lazily.
 */
package com.zoho.deluge.execute;

import com.adventnet.workengine.message.ClientInterface;
import com.zoho.creator.deluge.livedata.DelugeFileSource;
import com.zoho.deluge.datasource.DataSource;
import com.zoho.deluge.execute.adaptor.TriggerAIAgentInterface;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.ExternalInterface;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.RunTimeApp;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.livedata.SpecialVariableFactory;
import com.zoho.deluge.livedata.SystemProperties;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.livedata.WorkflowResult;
import com.zoho.deluge.query.CPAQueryConstructor;
import com.zoho.deluge.query.QueryInterface;
import com.zoho.deluge.v1.core.ExecutionConfigurations;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.core.engine.function.FunctionEngine;
import com.zoho.deluge.v1.core.engine.function.FunctionEngineFactory;
import com.zoho.deluge.v1.core.engine.webhook.WebhookEngine;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.SymbolTableImpl;
import com.zoho.workengine.services.invokeaction.InvokeActionInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/*
 * all referencer in this class
 */
public class ExecutionReferencer {

    /**
     * Used only by the data-source constructors, which log just the exception message at SEVERE
     * level and then carry on.
     */
    private static Logger logger = Logger.getLogger(ExecutionReferencer.class.getName());

    /**
     * The data-source constructor replaces a null argument with a new SymbolTableImpl. The
     * six-argument base constructor does not, and it calls getDelugeVersion on this field, so it
     * needs a non-null table.
     */
    private SymbolTable symTable = null;
    private RunTimeApp runTimeApp = null;
    private ExternalInterface external = null;
    /**
     * Holds the named script variables that the constructors put in ("this", "old", "row").
     * setWfResult or initializeResultantAndWFResult can replace it wholesale.
     */
    private WorkflowResult wfResult = null;
    private Resultant resultant = null;
    private RunTimeForm runTimeForm = null;
    private EvalExpression expression = null;
    /**
     * Never set by a constructor; it stays null until setFileID is called.
     */
    private Long fileID = null;
    private ClientInterface clientinterface = null;
    /**
     * Set by every constructor chain except the six-argument base constructor when that
     * constructor is called on its own.
     */
    private ConnectionInterface connectionInterface = null;
    private DatatypeFactory datatypeFactory = null;
    private QueryInterface qryInterface = null;
    private DataSource datasource = null;
    private SpecialVariableFactory specialFactory = null;
    private InvokeActionInterface invokeActionInterface = null;

    /**
     * Package-private, unlike its neighbours, so classes in this package can read it without the
     * getter.
     */
    WebhookEngine webhookEngine = null;
    /**
     * Null unless a constructor supplies it. getFunctionEngine fills it with a default on first
     * access.
     */
    private FunctionEngine functionEngine = null;
    private ExecutionConfigurations executionConfigurations = null;
    /**
     * Public as well as exposed through accessors, so it can be changed without going through
     * setAppInfoHeader.
     */
    public JSONObject appInfoHeader = null;
    /**
     * Created eagerly, so getCpaQueryProcessor is non-null unless a caller passes null to the
     * setter.
     */
    private CPAQueryConstructor cpaQueryProcessor = new CPAQueryConstructor();
    private ExecutionRestrictionsInterface executionRestrictions;
    public int currentVisualBlockName;
    /**
     * Read from the symbol table at construction and checked only by isDelugeVersion1_1. Later
     * changes to the table's version are not seen here.
     */
    private String delugeAppVersion = null;
    private DelugeCacheHandler delugeCacheHandler;
    /**
     * Stays null until addTransaction or setTerminateTransaction first runs.
     * isTerminateTransaction treats a null map as "no flag set".
     */
    private Map<Transaction, Boolean> transactionMap = null;
    private AsyncFunctionInterface asyncFunctionInterface;
    private TriggerAIAgentInterface triggerAIAgentInterface = null;

    /**
     * Builds a referencer with no form and no data source, so no "this", "old" or "row" variable
     * is put in. The target constructor takes the query interface before the client interface, so
     * the argument order changes here.
     */
    public static ExecutionReferencer getInstance(SymbolTable symTable, RunTimeApp runTimeApp, ExternalInterface external, ClientInterface clientinterface, QueryInterface queryInterface, FunctionEngine functionEngine, ConnectionInterface connectionInterface, WebhookEngine webhookEngine, DatatypeFactory datatypeFactory, ExecutionConfigurations executionConfigurations, ExecutionRestrictionsInterface executionRestrictions) {
        return new ExecutionReferencer(symTable, runTimeApp, null, external, queryInterface, clientinterface, functionEngine, connectionInterface, webhookEngine, datatypeFactory, executionConfigurations, executionRestrictions);
    }

    /**
     * First runs the base constructor, then stores the engine-related collaborators, which the
     * base constructor leaves null.
     */
    ExecutionReferencer(SymbolTable symTable, RunTimeApp runTimeApp, RunTimeForm runTimeForm, ExternalInterface external, QueryInterface queryInterface, ClientInterface clientinterface, FunctionEngine functionEngine, ConnectionInterface connectionInterface, WebhookEngine webhookEngine, DatatypeFactory datatypeFactory, ExecutionConfigurations executionConfigurations, ExecutionRestrictionsInterface executionRestrictions) {
        this(symTable, runTimeApp, runTimeForm, external, queryInterface, executionRestrictions);
        this.clientinterface = clientinterface;
        this.connectionInterface = connectionInterface;
        this.datatypeFactory = datatypeFactory;
        this.functionEngine = functionEngine;
        this.webhookEngine = webhookEngine;
        this.executionConfigurations = executionConfigurations;
    }

    /**
     * Base chain: it assigns the core references and builds the result holders and the evaluator.
     * It does not read the system properties and puts in no variables.
     */
    ExecutionReferencer(SymbolTable symTable, RunTimeApp runTimeApp, RunTimeForm runTimeForm, ExternalInterface external, QueryInterface queryInterface, ExecutionRestrictionsInterface executionRestrictions) {
        this.symTable = symTable;
        this.runTimeApp = runTimeApp;
        this.external = external;
        // Runs before anything else could add variables, so the constructor always starts from an
        // empty workflow result.
        initializeResultantAndWFResult();
        this.runTimeForm = runTimeForm;
        this.qryInterface = queryInterface;
        // The evaluator keeps this referencer and gets its shared state through it.
        this.expression = new EvalExpression(this);
        this.executionRestrictions = executionRestrictions;
        this.delugeAppVersion = symTable.getDelugeVersion();
    }

    /**
     * Factory for runs that need the record's earlier values under the name "old".
     */
    public static ExecutionReferencer getInstance(SymbolTable symTable, RunTimeApp runTimeApp, RunTimeForm runTimeForm, ExternalInterface external, ClientInterface clientInterface, QueryInterface qryInterface, EntitySet oldvalues, DataSource datasource, ConnectionInterface connectionInterface, ExecutionRestrictionsInterface executionRestrictions) {
        return new ExecutionReferencer(symTable, runTimeApp, runTimeForm, external, clientInterface, qryInterface, oldvalues, datasource, connectionInterface, executionRestrictions);
    }

    /**
     * Factory for runs that act on one specific row. The row's form and primary key come from the
     * caller.
     */
    public static ExecutionReferencer getInstance(SymbolTable symTable, RunTimeApp runTimeApp, RunTimeForm runTimeForm, ExternalInterface external, ClientInterface clientInterface, QueryInterface qryInterface, NView refForm, Long currentRowPK, String formCompLink, DataSource datasource, ConnectionInterface connectionInterface, ExecutionRestrictionsInterface executionRestrictions) {
        return new ExecutionReferencer(symTable, runTimeApp, runTimeForm, external, clientInterface, qryInterface, refForm, currentRowPK, formCompLink, datasource, connectionInterface, executionRestrictions);
    }

    /**
     * Factory for form-level runs. When the system properties allow it, the constructor adds
     * "this".
     */
    public static ExecutionReferencer getInstance(SymbolTable symTable, RunTimeApp runTimeApp, RunTimeForm runTimeForm, ExternalInterface external, ClientInterface clientInterface, QueryInterface qryInterface, DataSource datasource, ConnectionInterface connectionInterface, ExecutionRestrictionsInterface executionRestrictions) {
        return new ExecutionReferencer(symTable, runTimeApp, runTimeForm, external, clientInterface, qryInterface, datasource, connectionInterface, executionRestrictions);
    }

    /**
     * Calling this again after construction throws away every variable already added, including
     * "this", "old" and "row", and any result set with setWfResult.
     */
    public void initializeResultantAndWFResult() {
        wfResult = new WorkflowResult();
        resultant = new Resultant(this);
    }

    /**
     * Main constructor for runs backed by a data source. The other two data-source constructors
     * call it first and then add their own variable.
     */
    ExecutionReferencer(SymbolTable symTable, RunTimeApp runTimeApp, RunTimeForm runTimeForm, ExternalInterface external, ClientInterface clientInterface, QueryInterface qryInterface, DataSource datasource, ConnectionInterface connectionInterface, ExecutionRestrictionsInterface executionRestrictions) {
        this.symTable = ((symTable == null)?new SymbolTableImpl():symTable);
        this.runTimeApp = runTimeApp;
        this.runTimeForm = runTimeForm;
        this.external = external;
        this.clientinterface = clientInterface;
        this.qryInterface = qryInterface;
        initializeResultantAndWFResult();
        this.expression = new EvalExpression(this);
        this.datasource = datasource;
        this.connectionInterface = connectionInterface;
        this.executionRestrictions = executionRestrictions;
        // Reads the version from this.symTable, so the version lookup still works when the symbol
        // table argument was null.
        this.delugeAppVersion = this.symTable.getDelugeVersion();
        if(datasource != null){
            // Gives the data source a back-reference to this referencer, so the data source can
            // reach the same shared state.
            datasource.setReferencer(this);
        }
        // Any failure in this block is logged and swallowed, including a null external interface,
        // which throws a NullPointerException here. The referencer is still returned, just without
        // "this".
        try {
            SystemProperties sysProps = external.getSystemProperties();
            // Template-based actions get no "this" variable, even when a form is present.
            if(!sysProps.isTemplateBasedAction()){
                if (runTimeForm != null) {
                    NView refForm = this.symTable.getNView(runTimeForm.getFormID());
                    ValueInterface valObj = LocalValueObject.getInstance(refForm);
                    // Starts empty and gains at most the form's current entity, so "this" can end
                    // up with an empty primary-key list when the form has no entity.
                    EntitySet entitySet = EntitySet.getInstance();
                    if (runTimeForm.getEntitySet() != null && runTimeForm.getEntitySet().hasEntity()) {
                        entitySet.addEntity(runTimeForm.getCurrentEntity());
                    }
                    valObj.setPKs(entitySet.getPKs());
                    // Wraps the current form record so that scripts can read "this" fields through
                    // its primary keys.
                    wfResult.addVariable("this", valObj);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in ExecutionReferencer:{0}", new Object[]{ex.getMessage()});
        }
    }

    /**
     * Runs the main constructor first, so "this" may already be present before "old" is added.
     */
    ExecutionReferencer(SymbolTable symTable, RunTimeApp runTimeApp, RunTimeForm runTimeForm, ExternalInterface external, ClientInterface clientInterface, QueryInterface qryInterface, EntitySet oldValues, DataSource datasource, ConnectionInterface connectionInterface, ExecutionRestrictionsInterface executionRestrictions) {
        this(symTable, runTimeApp, runTimeForm, external, clientInterface, qryInterface, datasource, connectionInterface, executionRestrictions);
        try {
            // Both a form and old values are needed. If either is null, no "old" variable is
            // created.
            if (runTimeForm != null && oldValues != null) {
                NView refForm = this.symTable.getNView(runTimeForm.getFormID());
                ValueInterface valObj = LocalValueObject.getInstance(refForm);
                valObj.setValue(oldValues.getCurrentEntity());
                // Marks the value object as holding earlier values, which keeps it apart from the
                // "this" object built on the same form.
                valObj.setOldValue(true);
                wfResult.addVariable("old", valObj);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in ExecutionReferencer:{0}", new Object[]{ex.getMessage()});
        }
    }

    /**
     * The caller gives the form view directly here rather than having it looked up from
     * runTimeForm, so refForm and runTimeForm can name different forms.
     */
    ExecutionReferencer(SymbolTable symTable, RunTimeApp runTimeApp, RunTimeForm runTimeForm, ExternalInterface external, ClientInterface clientInterface, QueryInterface qryInterface, NView refForm, Long currentRowPK, String formCompLink, DataSource datasource, ConnectionInterface connectionInterface, ExecutionRestrictionsInterface executionRestrictions) {
        this(symTable, runTimeApp, runTimeForm, external, clientInterface, qryInterface, datasource, connectionInterface, executionRestrictions);
        try {
            if (runTimeForm != null && currentRowPK != null) {
                ValueInterface valObj = LocalValueObject.getInstance(refForm);
                // Wraps the single key in a one-element list. For example, currentRowPK 42 becomes
                // the list [42].
                List<Long> pk = new ArrayList<>();
                pk.add(currentRowPK);
                valObj.setPKs(pk);
                // Together with the current-entity flag, this ties "row" to the named form
                // component and to that one record.
                valObj.setFormCompName(formCompLink);
                valObj.setIsCurrentEntity(true);
                wfResult.addVariable("row", valObj);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in ExecutionReferencer:{0}", new Object[]{ex.getMessage()});
        }
    }

    public SymbolTable getSymbolTable() {
        return this.symTable;
    }

    public RunTimeApp getRunTimeApp() {
        return this.runTimeApp;
    }

    /**
     * A null appID, or one equal to the current app's ID, returns the current app. Any other ID is
     * resolved by the current app. For example, with current app 10, asking for 10 returns it,
     * while asking for 11 calls getApp(11).
     */
    public RunTimeApp getRunTimeApp(Long appID) {
        if (appID != null && !this.runTimeApp.getAppID().equals(appID)) {
            return this.runTimeApp.getApp(appID);
        } else {
            return this.runTimeApp;
        }
    }

    public ExternalInterface getExternal() {
        return this.external;
    }

    /**
     * Goes through the client interface rather than the external interface, so it needs a client
     * interface to have been supplied.
     */
    public SystemProperties getSystemProperties() {
        return getClientInterface().getSystemProperties();
    }

    public void setWfResult(WorkflowResult wfResult) {
        this.wfResult = wfResult;
    }

    public void setRunTimeForm(RunTimeForm runTimeForm) {
        this.runTimeForm = runTimeForm;
    }

    public WorkflowResult getWfResult() {
        return this.wfResult;
    }

    public Resultant getResultant() {
        return this.resultant;
    }

    public RunTimeForm getRunTimeForm() {
        return this.runTimeForm;
    }

    public EvalExpression getExprEvaluator() {
        return this.expression;
    }

    public void setFileID(Long fileID) {
        this.fileID = fileID;
    }

    public ClientInterface getClientInterface() {
        return this.clientinterface;
    }

    public ConnectionInterface getConnectionInterface() {
        return this.connectionInterface;
    }

    public Long getFileID() {
        return this.fileID;
    }

    public DatatypeFactory getDatatypeFactory() {
        return this.datatypeFactory;
    }

    public DataSource getDatasource() {
        return datasource;
    }
    
    public void setWebhookEngine(WebhookEngine webhookEngine) {
        this.webhookEngine = webhookEngine;
    }

    public WebhookEngine getWebhookEngine() {
        return this.webhookEngine;
    }

    public QueryInterface getQueryInterface() {
        return qryInterface;
    }

    public ExecutionConfigurations getExecutionConfigurations() {
        return this.executionConfigurations;
    }

    /**
     * On first access with no engine, a FunctionEngineFactory is created and kept for later calls.
     */
    public FunctionEngine getFunctionEngine(){
        if(this.functionEngine == null){
            this.functionEngine = new FunctionEngineFactory();
        }
        return this.functionEngine;
    }

    public void setAppInfoHeader(JSONObject appInfoHeader){
        this.appInfoHeader = appInfoHeader;
    }

    public JSONObject getAppInfoHeader(){
        return this.appInfoHeader;
    }

    public CPAQueryConstructor getCpaQueryProcessor() {
        return cpaQueryProcessor;
    }

    public void setCpaQueryProcessor(CPAQueryConstructor cpaQueryProcessor) {
        this.cpaQueryProcessor = cpaQueryProcessor;
    }
    /**
     * Delegates to the external interface on every call, so it needs a non-null external
     * interface.
     */
    public DelugeFileSource getDelugeDataSource(){
        return this.getExternal().getDelugeFileSource();
    }
    
    public void setSpecialVariableFactory(SpecialVariableFactory specialFactory){
        this.specialFactory = specialFactory;
    }
    public SpecialVariableFactory getSpecialVariableFactory(){
        return this.specialFactory;
    }

    public ExecutionRestrictionsInterface getExecutionRestrictions(){
        return this.executionRestrictions;
    }

    public InvokeActionInterface getInvokeActionInterface() {
        return invokeActionInterface;
    }

    public void setInvokeActionInterface(InvokeActionInterface invokeActionInterface) {
        this.invokeActionInterface = invokeActionInterface;
    }

    public void setExecutionRestrictions(ExecutionRestrictionsInterface executionRestrictions) {
        this.executionRestrictions = executionRestrictions;
    }

    public void setCurrentVisualBlockName(int currentVisualBlockName) {
        this.currentVisualBlockName = currentVisualBlockName;
    }

    public int getCurrentVisualBlockName() {
        return currentVisualBlockName;
    }

    public AsyncFunctionInterface getAsyncFunctionInterface() {
        return asyncFunctionInterface;
    }

    public void setAsyncFunctionInterface(AsyncFunctionInterface asyncFunctionInterface) {
        this.asyncFunctionInterface = asyncFunctionInterface;
    }

    public TriggerAIAgentInterface getTriggerAIAgentInterface() {
        return triggerAIAgentInterface;
    }

    public void setTriggerAIAgentInterface(TriggerAIAgentInterface triggerAIAgentInterface) {
        this.triggerAIAgentInterface = triggerAIAgentInterface;
    }

    public DelugeCacheHandler getDelugeCacheHandler() {
        return delugeCacheHandler;
    }

    public void setDelugeCacheHandler(DelugeCacheHandler delugeCacheHandler) {
        this.delugeCacheHandler = delugeCacheHandler;
    }

    /**
     * Registers the transaction as not terminated. Calling it again for a transaction that is
     * already known resets its flag to false.
     */
    public void addTransaction(Transaction transaction) {
        if(transactionMap == null) {
            transactionMap = new HashMap<Transaction, Boolean>();
        }
        transactionMap.put(transaction, false);
    }

    /**
     * Unknown transactions, and all transactions before any are registered, report false.
     */
    public boolean isTerminateTransaction(Transaction transaction) {
        if(transactionMap == null) {
            return false;
        }
        Boolean isTerminate = transactionMap.get(transaction);
        return isTerminate != null && isTerminate;
    }

    /**
     * Also works for a transaction that was never passed to addTransaction; it creates the map if
     * needed and records the flag directly.
     */
    public void setTerminateTransaction(Transaction transaction, boolean isTerminate) {
        if(transactionMap == null) {
            transactionMap = new HashMap<Transaction, Boolean>();
        }
        transactionMap.put(transaction, isTerminate);

    }

    /**
     * Compares the stored version string exactly. A null version, or "1.10", gives false; only
     * "1.1" gives true.
     */
    public boolean isDelugeVersion1_1() {
        return delugeAppVersion != null && delugeAppVersion.equals("1.1");
    }
}
