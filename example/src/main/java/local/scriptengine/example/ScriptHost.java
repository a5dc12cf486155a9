/*
 * Implements the host-side interfaces the script engine calls back into, one nested class each.
 * Properties supplies the execution settings and owns a Limits, whose statement limit also sets
 * Properties' own limit; Client and Validation both hand out the same SystemProperties they are
 * built with. Limits refuses a task once its counted runs pass the task's maximum; NoRestrictions
 * lets everything through; NoActions answers that nothing is an invoke action and refuses the
 * rest. External looks up application functions by id through a FunctionEngine and records every
 * mail and push notification in lists the host can read after a run. None of the classes share
 * static state; each holds only what its constructor receives.
 */
package local.scriptengine.example;

import com.adventnet.workengine.executionlimit.TaskDetails;
import com.adventnet.workengine.message.ClientInterface;
import com.zoho.creator.deluge.livedata.DelugeFileSource;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.ExecutionRestrictionsInterface;
import com.zoho.deluge.function.FunctionDetailInterface;
import com.zoho.deluge.limitation.ExecutionLimits;
import com.zoho.deluge.limitation.Limitation;
import com.zoho.deluge.limitation.LimitationContants;
import com.zoho.deluge.limitation.UserExecutionDetails;
import com.zoho.deluge.livedata.ExternalInterfaceImpl;
import com.zoho.deluge.livedata.MailClient;
import com.zoho.deluge.livedata.RunTimeApp;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.livedata.SystemProperties;
import com.zoho.deluge.livedata.SystemPropertiesImpl;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.deluge.v1.core.ExecutionConfigurations;
import com.zoho.deluge.v1.core.engine.function.FunctionEngine;
import com.zoho.deluge.validate.ValidationRestrictionInterface;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.services.invokeaction.ActionElementsBean;
import com.zoho.workengine.services.invokeaction.InvokeActionInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

/**
 * The host application's parts that ScriptExample hands to the 001_deluge engine: the running
 * application, its account, its settings and limits, no restrictions and no invoke actions, what
 * validation asks of the host, and the engine's callbacks the host answers.
 */
final class ScriptHost {

    /**
     * Only a holder for the nested classes; it is never instantiated.
     */
    private ScriptHost() {
    }

    /** The running application: its id and the forms it has opened. */
    static final class App implements RunTimeApp {
        private final Long appID;
        /**
         * Forms keyed by form id; adding a form whose id is already present replaces the earlier
         * one.
         */
        private final Map<Long, RunTimeForm> forms = new HashMap<>();

        App(Long appID) {
            this.appID = appID;
        }

        public void addForm(RunTimeForm runTimeForm) {
            forms.put(runTimeForm.getFormID(), runTimeForm);
        }

        public RunTimeForm getForm(Long formID) {
            return forms.get(formID);
        }

        public RunTimeForm getFormFromTable(String tableName) {
            // Linear scan with a case-insensitive table name match; with no match the result is
            // null, and if two forms share a table name the one found first in HashMap iteration
            // order wins.
            for (RunTimeForm form : forms.values()) {
                if (form.getTableName().equalsIgnoreCase(tableName)) {
                    return form;
                }
            }
            return null;
        }

        public RunTimeApp getApp(Long appID) {
            // Answers null for every id, this application's own included.
            return null;
        }

        public Long getAppID() {
            return appID;
        }
    }

    /** No invokeurl settings and no task limitations beyond the engine's own. */
    static final class Configurations implements ExecutionConfigurations {
        public JSONObject getInvokeUrlConfiguration() {
            // Each call returns a fresh empty object, so a caller changing it affects nothing
            // here.
            return new JSONObject();
        }

        public JSONObject getTaskLimitations() {
            return new JSONObject();
        }
    }

    /** This host restricts no function, statement, task or data access, when a script is saved or run. */
    static final class NoRestrictions implements ExecutionRestrictionsInterface, ValidationRestrictionInterface {
        /**
         * Every validate method here is empty: returning without an exception lets the function,
         * statement or task pass.
         */
        public void validateRestrictFunction(String functionName, String functionType, NViewComponent component, int lineNumber) {
        }

        public void validateDataAccessRestriction(String taskName, int lineNumber) {
        }

        public void validateRestrictStatement(String statementName, int lineNumber) {
        }

        public boolean isAsyncFunctionExecution() {
            // Calls are never treated as running inside an async function.
            return false;
        }

        public void validateFocusTaskSupported(List<String> taskNames, DelugeReferencer referencer, int lineNumber) {
        }

        public void validateRestrictIntegrationTask(String taskName, int invokerType, int lineNumber) {
        }

        public void isAllowedInvokeAPIService(String serviceName, int lineNumber) {
        }

        public void validateRestrictNviewComponent(String methodName, NViewComponent nViewComp, boolean isParentSubForm, int lineNumber, WorkFlowSymbolTable workFlowSymbolTable) {
        }

        public void validateDataAccessRestriction(String taskName, NView nView, int lineNumber) {
        }

        public void validateSubFieldRestriction(NViewComponent parentComponent, NViewComponent subComponent, int lineNumber) {
        }

        public void validateAttachments(String functionName, NView nView, int lineNumber) {
        }

        public void validateCustomField(NViewComponent nViewComponent, String subFieldName, int lineNumber, String statementType) {
        }

        public HashMap<String, Object> validateCustomFieldAndGetDetails(NViewComponent nViewComponent, String subFieldName, int lineNumber, String statementType) {
            // Answers null rather than details for any custom field.
            return null;
        }

        public void validateCriteriaOperator(NViewComponent nViewComponent, String operator, int lineNumber) {
        }

        public void validateAsyncFunctionCall(Long id, Integer taskEngine, String taskName, int lineNumber) {
        }

        public Boolean isConnectionConstantAllowed(SymbolTable symbolTable) {
            // Connection constants are refused for every symbol table.
            return Boolean.FALSE;
        }
    }

    /** This host has no connected services, so no function is an invoke action. */
    static final class NoActions implements InvokeActionInterface {
        public boolean isInvokeAction(String functionName) {
            // Because nothing is an invoke action, the engine should not reach the methods below;
            // if it does, each throws.
            return false;
        }

        public String getInvokeActionString(Long actionId) {
            throw refused();
        }

        public String[] getDelugeServiceAndVersion(String actionName) {
            throw refused();
        }

        public List<ActionElementsBean> getActionElements(String connectionName, String actionName) {
            throw refused();
        }

        public void invokeActionValidation(SymbolTable symbolTable, String connectionName, String actionName) {
            throw refused();
        }

        public JSONObject getConnectedActionId(String connectionName, String actionName) {
            throw refused();
        }

        public Object executeAction(Long appId, String connectionName, String actionName, JSONObject arguments) {
            throw refused();
        }

        private static UnsupportedOperationException refused() {
            // A new exception per call, so its stack trace starts in the refused method that threw
            // it.
            return new UnsupportedOperationException("this host has no invoke actions");
        }
    }

    /** The execution's settings: info lines kept, a statement limit, this execution's limits and its user. */
    static final class Properties extends SystemPropertiesImpl {
        /**
         * Built with the Properties, so the execution start time that Limits reports is when this
         * Properties object was created.
         */
        private final Limits limits = new Limits();
        /** The workflow type the script runs as: -1 for a workflow, else a form action of Guest. */
        int actionType = -1;

        @Override
        public int getActionType() {
            return actionType;
        }

        /** Client actions (RestrictionUtil.isClientAction) run in the user's browser: a field set there goes to the client. */
        @Override
        public boolean isClientBasedAction() {
            // Follows actionType, so setting that field also switches whether field changes are
            // treated as client-side.
            return RestrictionUtil.isClientAction(actionType);
        }

        @Override
        public boolean isLoggerEnabled() {
            return true;
        }

        @Override
        public UserExecutionDetails getUserExecutionDetails() {
            return limits;
        }

        @Override
        public int getMaxWorkflowStatementLimit() {
            // The same constant Limits gives for the statement task and as the plan workflow
            // limit, so all three agree.
            return Limits.STATEMENT_LIMIT;
        }

        /** The account's user, who runs the script and administers the application. */
        @Override
        public String getLoginName() {
            return "admin";
        }

        @Override
        public String getAdminMailID() {
            return "admin@example.com";
        }

        @Override
        public String getCurrentServiceName() {
            return "example";
        }

        @Override
        public HashMap<String, Object> getDelugeExecutionDetails() {
            // A fresh empty map on each call.
            return new HashMap<>();
        }
    }

    /** Limits of one execution: the engine's task limits, a start time and sizes. */
    static final class Limits extends UserExecutionDetails {
        /**
         * The statement limit that getTaskLimitation, getPlanWorkflowLimit and Properties all
         * answer with.
         */
        static final int STATEMENT_LIMIT = 5000;
        /**
         * Taken once when Limits is built; both getExecutionStartTime and getStartTime answer with
         * it.
         */
        private final long startTime = System.currentTimeMillis();

        public Integer getTaskLimitation(int taskName) {
            if (taskName == LimitationContants.TASK_EXEC_LIMIT_STATEMENT) {
                return STATEMENT_LIMIT;
            }
            // Any other task takes the engine's own maximum when ExecutionLimits knows its
            // category; otherwise null, which throwLimitError treats as no limit.
            return ExecutionLimits.getTaskCatagory(taskName) == null ? null : ExecutionLimits.getTaskMaxLimit(taskName);
        }

        public JSONObject getExecutedTasksJSON() {
            return new JSONObject();
        }

        public Long getExecutionStartTime() {
            return startTime;
        }

        public Limitation getLimitation(int taskName) {
            // Reads the limitation map inherited from UserExecutionDetails.
            return limitation.get(taskName);
        }

        public Map<Integer, Integer> getExecutedTasks() {
            // Fresh empty maps here record nothing; throwLimitError reads the counts from the
            // referencer's resultant instead.
            return new HashMap<>();
        }

        public Map<String, Integer> getExecutedTasksNameVsCount() {
            return new HashMap<>();
        }

        public void manipulateTaskLimit(int key) {
        }

        /** Called after each counted task: refuses the task once its count passes its limit. */
        public void throwLimitError(ExecutionReferencer referencer, Integer type, Integer limitationType, String warning, int line, boolean isInternal, Long formId) {
            // The count of runs of this task so far, as the engine keeps it in the resultant.
            Integer count = referencer.getResultant().getExecLimitProps().get(type);
            Integer max = getTaskLimitation(type);
            // The check is strict: with a maximum of 5000, a count of 5000 passes and 5001 throws,
            // passing "5000" as the message argument; a null count, a null maximum or a negative
            // maximum never throws.
            if (count != null && max != null && max >= 0 && count > max) {
                throw ExecutionException.getInstance(1, "limitExceedError", warning, new String[] {String.valueOf(max)}, line);
            }
        }

        public long getPlanWorkflowLimit() {
            return STATEMENT_LIMIT;
        }

        public TaskDetails getTaskExecutionObj(int taskName, Long userId, Integer zoid) {
            return null;
        }

        public void updateFileCnt(String type, Long rowId) {
        }

        public int getInvokeurlDownloadSize() {
            // 5 * 1024 * 1024 = 5242880, the same for invokeurl and integration downloads.
            return 5 * 1024 * 1024;
        }

        public int getIntegDownloadSize() {
            return 5 * 1024 * 1024;
        }

        public int getInfoLimit() {
            return 500000;
        }

        public int getRangeLimit() {
            return 1000;
        }

        public long getStartTime() {
            return startTime;
        }

        public int getSocketTimeOut() {
            return 40000;
        }

        public int getInvokeActionLimit() {
            return 100;
        }

        public void checkFetchRecordRange(int recordCount) {
        }

        public void checkDeleteRecordCount(int recordCount) {
        }
    }

    /** The host's account and switches for one execution. */
    static final class Client implements ClientInterface {
        private final Long appID;
        private final String appLinkName;
        private final SystemProperties properties;

        Client(Long appID, String appLinkName, SystemProperties properties) {
            this.appID = appID;
            this.appLinkName = appLinkName;
            this.properties = properties;
        }

        public Long getAppId() {
            return appID;
        }

        public String getAppLinkName() {
            return appLinkName;
        }

        public Long getAdminZUID() {
            // No user or scope ids belong to this account, so each answers null.
            return null;
        }

        public Long getSuperAdminZuid() {
            return null;
        }

        public Long getIscZuid() {
            return null;
        }

        public Long getScopeId() {
            return null;
        }

        public int getServiceConstant() {
            return 0;
        }

        @SuppressWarnings("unchecked")
        public <T> T getSystemProperties() {
            // The cast is unchecked: the caller picks T, and a T other than what properties is
            // fails with ClassCastException at the caller's use of the result.
            return (T) properties;
        }

        /** No allow-list: every URL may be called. */
        public List<Map<String, String>> getWhitelistedURLs() {
            return null;
        }

        public JSONObject getServiceTeamHeaders() {
            return new JSONObject();
        }

        public Map<String, Map> getServiceTeamIntegrationDetails() {
            return Map.of();
        }

        public Map getZiaPortalInfo() {
            return Map.of();
        }

        /**
         * Runs the named file of the host's file store (DelugeFileSource's root) with sh and these
         * arguments, and answers its trimmed standard output and exit code. A name holding '/', '|'
         * or '>' is refused before anything runs, with the name as the message that the task reports.
         */
        public Map<String, Object> executeScript(String fileName, List<String> arguments) {
            // The whole name must match, so any '/', '|' or '>' anywhere refuses it: "run.sh"
            // passes, "../run.sh" is refused because of its '/'.
            if (fileName.matches(".*[/|>].*")) {
                throw ExecutionException.getInstance(102, "exeExcep", fileName, -1);
            }
            // The "--" ends sh's options, so a name starting with '-' is read as the file to run;
            // each argument becomes one separate word for sh, with no shell splitting before sh
            // receives it.
            List<String> command = new ArrayList<>(List.of("sh", "--", fileName));
            command.addAll(arguments);
            try {
                // The working directory is the file store's root, so the bare file name resolves
                // there; standard error goes to the host's own, so only standard output is
                // captured.
                Process process = new ProcessBuilder(command).directory(new DelugeFileSource().getRoot().toFile())
                        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                // Standard output is read to its end before waitFor, so the process never blocks
                // on a full output pipe; trimming turns "ok\n" into "ok".
                String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                Map<String, Object> result = new HashMap<>();
                result.put("output", output);
                // waitFor returns the exit code only after the process has ended.
                result.put("exitCode", process.waitFor());
                return result;
            } catch (IOException | InterruptedException e) {
                // Both a failed start or read and an interrupted wait are reported as an
                // IllegalStateException naming the file.
                throw new IllegalStateException("Cannot run " + fileName, e);
            }
        }

        public boolean isDebugDetail() {
            // Every switch here is off, and no sender address counts as verified.
            return false;
        }

        public boolean isInsertResetBehaviorEnabled() {
            return false;
        }

        public boolean isNewLinePropertyEnabled() {
            return false;
        }

        public boolean isParseEscapeCharactersPropertyEnabled() {
            return false;
        }

        public boolean isZeptomailEnabled() {
            return false;
        }

        public boolean isVerifiedFromAddress(String emailAddress) {
            return false;
        }

        public boolean needsEmailReplacement(String fromAddress) {
            return false;
        }
    }

    /** What validation and script generation ask of the host: no connections, services or custom statements. */
    static final class Validation implements com.zoho.workengine.parser.external.ClientInterface {
        /**
         * The same SystemProperties the Client holds, when both are built from one object.
         */
        private final SystemProperties properties;

        Validation(SystemProperties properties) {
            this.properties = properties;
        }

        @SuppressWarnings("unchecked")
        public <T> T getSystemProperties() {
            return (T) properties;
        }

        public String getDefaultTimeZone() {
            // The JVM's default time zone id.
            return TimeZone.getDefault().getID();
        }

        public boolean isFeatureEnabled(String zuid, int feature) {
            return false;
        }

        public boolean isAttachmentFeatureEnabled() {
            return false;
        }

        public boolean isCPAFetchCriteriaEnabled() {
            return false;
        }

        public boolean isZiaModelAllowed() {
            return false;
        }

        public boolean isOrgAccount(Long ownerZUID) {
            return false;
        }

        public void validateConnection(SymbolTable symTable, String connectionLinkName) {
            // Every connection name is unknown, so any statement that names a connection fails
            // validation with connectionNotFound and that name.
            throw new PopulateException("connectionNotFound", connectionLinkName, -1);
        }

        public boolean validateConnectionAvailability(SymbolTable symTable, String connectionLinkName, Enum<?> statementType) {
            return false;
        }

        public boolean isParseEscapeCharactersPropertyEnabled() {
            return false;
        }

        public Collection<String> getAllowedServices() {
            return List.of();
        }

        public Long getAppIdOfFunction(String appLinkName, boolean isFunction) {
            return null;
        }

        public String getConnectionLinkName(Long connectionID) {
            return null;
        }

        public List<String> getAdminEmailIds(Long appID) {
            // The one admin address from the properties, whatever appID is asked for.
            return List.of(properties.getAdminMailID());
        }

        public void generateISCTicket(String functionName, Long appID, Long ownerZUID, String developerAppName) {
        }

        public Long getEmailAddressVerifiedId(String emailAddress) {
            return null;
        }

        public String getSubCompDisplayName(int componentType, String subComponentName) {
            // A sub-component's display name is its name as given.
            return subComponentName;
        }

        public void validateMailServerConfig(int lineNumber) {
        }

        public void throwDSCompatibilityException(int code, int lineNumber) {
            // The numeric code becomes the message argument as a string.
            throw new PopulateException("dsCompatibility", String.valueOf(code), lineNumber);
        }

        public void populateAuthToken(int service, Object details) {
        }

        /** Any value may be given to a field: the record task turns it into the field's type when it runs. */
        public boolean validateAssignedType(NViewComponent component, VariableDataType varType) {
            return true;
        }

        public boolean isValidThisAppVariable(String variableName) {
            return false;
        }

        public void getThisAppVariableExpression(Object referencer, Object metaDataTemplate, CommonTree variableTree, StringBuilder expression) {
        }

        public void validateThisAppVariablesLHSExpression(Object referencer, CommonTree expressionTree) {
        }

        public String validateThisAppVariablesRHSExpression(Object referencer, CommonTree expressionTree) {
            // Null for every app-variable expression and custom statement, since this host defines
            // neither.
            return null;
        }

        public VariableDataType validateCustomStatement(Object statementValidator) {
            return null;
        }

        public <T> T analyzeCustomStatement(Object statementValidator) {
            return null;
        }

        public String generateSyntaxForCustomStatement(Object statementValidator, String tabSpace) {
            return null;
        }
    }

    /**
     * The engine's callbacks that this host answers: field values and dates as they are, the
     * application's functions by id, and the hand-over of sendmail and pushnotification, which keeps
     * each mail and each push for the host, standing in for its mail server and its users' devices.
     */
    static final class External extends ExternalInterfaceImpl {
        /**
         * Every mail handed over, in the order the tasks ran; nothing is sent.
         */
        final List<MailClient> mails = new ArrayList<>();
        /** Each push notification handed over: to, title and message, as the task passes them. */
        final List<List<String>> pushes = new ArrayList<>();
        /**
         * Used only to look up functions by id.
         */
        private final FunctionEngine functions;

        External(SystemProperties properties, FunctionEngine functions) {
            super(properties);
            this.functions = functions;
        }

        @Override
        public FunctionDetailInterface getFunctionDetail(Long ownerZUID, Long functionID) {
            // The cast holds for ScriptFunctions, whose getFunctionDetailsById returns a Function
            // implementing FunctionDetailInterface; an unknown id gives null, which casts without
            // error.
            return (FunctionDetailInterface) functions.getFunctionDetailsById(functionID);
        }

        @Override
        public Object getHandledValue(NViewComponent nviewComp, Object value) {
            // Field values and date-times pass through unchanged, with no conversion by component,
            // format or time zone.
            return value;
        }

        @Override
        public Object convertDateTimeValue(String format, String time_zone, Object value) {
            return value;
        }

        @Override
        public void executeMailTask(MailClient mailClient) {
            // Keeps the mail client as handed over, for the host to read after the run.
            mails.add(mailClient);
        }

        @Override
        public void pushMessage(String to, String title, String message) {
            // List.of rejects null elements, so a null to, title or message throws
            // NullPointerException here.
            pushes.add(List.of(to, title, message));
        }
    }
}
