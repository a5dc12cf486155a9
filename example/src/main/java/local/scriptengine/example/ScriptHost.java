package local.scriptengine.example;

import com.adventnet.workengine.executionlimit.TaskDetails;
import com.adventnet.workengine.message.ClientInterface;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.ExecutionRestrictionsInterface;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.FetchCriteria;
import com.zoho.deluge.limitation.ExecutionLimits;
import com.zoho.deluge.limitation.Limitation;
import com.zoho.deluge.limitation.LimitationContants;
import com.zoho.deluge.limitation.UserExecutionDetails;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.RunTimeApp;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.livedata.SystemProperties;
import com.zoho.deluge.livedata.SystemPropertiesImpl;
import com.zoho.deluge.query.InsertQuery;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.QueryInterface;
import com.zoho.deluge.v1.core.ExecutionConfigurations;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.services.invokeaction.ActionElementsBean;
import com.zoho.workengine.services.invokeaction.InvokeActionInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

/**
 * The host application's parts that ScriptExample hands to the 001_deluge engine: an application
 * with no forms and no record store, its account, its settings and limits, no restrictions and no
 * invoke actions.
 */
final class ScriptHost {

    private ScriptHost() {
    }

    /** The running application: its id and the forms it has opened (none in this example). */
    static final class App implements RunTimeApp {
        private final Long appID;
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
            return null;
        }

        public RunTimeApp getApp(Long appID) {
            return null;
        }

        public Long getAppID() {
            return appID;
        }
    }

    /** This host keeps no records, so every record query is refused. */
    static final class NoRecords implements QueryInterface {
        public boolean isCPA() {
            return false;
        }

        public Object fireQuery(Query qryObj, ExecutionReferencer referencer, boolean isgetRecords) {
            throw refused();
        }

        public HashMap<String, EntitySet> fetchRecords(Query qryObj, ExecutionReferencer referencer) {
            throw refused();
        }

        public Object fireAndGetColumnValues(Query query, String columnName, String tableName) {
            throw refused();
        }

        public void fireWriteQueries(List<Query> queries) {
            throw refused();
        }

        public void fireWriteQueries(Query updQry) {
            throw refused();
        }

        public String getQueryString(Query qry) {
            throw refused();
        }

        public void deleteRecords(NView form, CommonTree node, FetchCriteria<?, ?> nfetchCriteria, ExecutionReferencer referencer, int executionType) {
            throw refused();
        }

        public void updateRecords(CommonTree node, DelugeExpression expression, String componentName, HashMap<Long, Object> insertMap, Query ZCqryObj, ExecutionReferencer referencer) {
            throw refused();
        }

        public HashMap<String, Long> insertRecords(NView design, HashMap<Long, Object> insertMap, InsertQuery insertQry, HashMap<Long, Long> RowSet, boolean isListValue, int executionType, ExecutionReferencer referencer) {
            throw refused();
        }

        private static UnsupportedOperationException refused() {
            return new UnsupportedOperationException("this host keeps no records");
        }
    }

    /** No invokeurl settings and no task limitations beyond the engine's own. */
    static final class Configurations implements ExecutionConfigurations {
        public JSONObject getInvokeUrlConfiguration() {
            return new JSONObject();
        }

        public JSONObject getTaskLimitations() {
            return new JSONObject();
        }
    }

    /** This host restricts no function, statement or data access. */
    static final class NoRestrictions implements ExecutionRestrictionsInterface {
        public void validateRestrictFunction(String functionName, String functionType, NViewComponent component, int lineNumber) {
        }

        public void validateDataAccessRestriction(String taskName, int lineNumber) {
        }

        public void validateRestrictStatement(String statementName, int lineNumber) {
        }

        public boolean isAsyncFunctionExecution() {
            return false;
        }
    }

    /** This host has no connected services, so no function is an invoke action. */
    static final class NoActions implements InvokeActionInterface {
        public boolean isInvokeAction(String functionName) {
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
            return new UnsupportedOperationException("this host has no invoke actions");
        }
    }

    /** The execution's settings: info lines kept, a statement limit and this execution's limits. */
    static final class Properties extends SystemPropertiesImpl {
        private final Limits limits = new Limits();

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
            return Limits.STATEMENT_LIMIT;
        }
    }

    /** Limits of one execution: the engine's task limits, a start time and sizes. */
    static final class Limits extends UserExecutionDetails {
        static final int STATEMENT_LIMIT = 5000;
        private final long startTime = System.currentTimeMillis();

        public Integer getTaskLimitation(int taskName) {
            if (taskName == LimitationContants.TASK_EXEC_LIMIT_STATEMENT) {
                return STATEMENT_LIMIT;
            }
            return ExecutionLimits.getTaskCatagory(taskName) == null ? null : ExecutionLimits.getTaskMaxLimit(taskName);
        }

        public JSONObject getExecutedTasksJSON() {
            return new JSONObject();
        }

        public Long getExecutionStartTime() {
            return startTime;
        }

        public Limitation getLimitation(int taskName) {
            return limitation.get(taskName);
        }

        public Map<Integer, Integer> getExecutedTasks() {
            return new HashMap<>();
        }

        public Map<String, Integer> getExecutedTasksNameVsCount() {
            return new HashMap<>();
        }

        public void manipulateTaskLimit(int key) {
        }

        /** Called after each counted task: refuses the task once its count passes its limit. */
        public void throwLimitError(ExecutionReferencer referencer, Integer type, Integer limitationType, String warning, int line, boolean isInternal, Long formId) {
            Integer count = referencer.getResultant().getExecLimitProps().get(type);
            Integer max = getTaskLimitation(type);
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
            return (T) properties;
        }

        public List<Map<String, String>> getWhitelistedURLs() {
            return List.of();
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

        public Map<String, Object> executeScript(String fileName, List<String> arguments) {
            throw new UnsupportedOperationException("this host runs no shell scripts");
        }

        public boolean isDebugDetail() {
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
}
