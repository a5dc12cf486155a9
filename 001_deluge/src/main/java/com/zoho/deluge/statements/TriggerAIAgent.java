/*
 * Runs a script statement that calls a named AI agent with a query and, optionally, a parameters
 * map and one file, then stores the agent's result in the statement's variable. There are two
 * entry points that do the same work: execute reads its operands from the ANTLR parse tree, and
 * executeUsingExpr reads them from the prebuilt expressions in TriggerAIAgentInfo. Each one checks
 * the agent name first and then builds a JSON object with optional "parameters" and "FILE" keys.
 * It hands that object to the referencer's agent interface and, on success, hands control to the
 * inherited Task execution. An ExecutionException is rethrown with this statement's line, and any
 * other exception is logged and refiled as an internal error.
 */
package com.zoho.deluge.statements;

import com.adventnet.workengine.message.ClientInterface;
import com.zoho.creator.deluge.livedata.DelugeFileSource;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.file.File;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

public class TriggerAIAgent extends Task {
	
	public static final Logger LOGGER = Logger.getLogger(TriggerAIAgent.class.getName());
	private static final String TYPE = "type";
	/**
	 * Serves both as the value of the file entry's "type" key and as the key that holds the
	 * encoded data.
	 */
	private static final String BASE64 = "base64";
    /**
     * Set only by the expression-based constructor; executeUsingExpr reads all four operands from
     * it, while execute ignores it and walks the parse tree instead.
     */
    private TriggerAIAgentInfo triggerAIAgentInfo;
    /**
     * Holds the four operand expressions for executeUsingExpr; agent and query are always
     * evaluated, while parameters and file are skipped when null.
     */
    public static class TriggerAIAgentInfo {
        private DelugeExpression agentExpression;
        private DelugeExpression queryExpression;
        private DelugeExpression parametersExpression;
        private DelugeExpression fileExpression;

        protected TriggerAIAgentInfo() {
        }

        public TriggerAIAgentInfo(DelugeExpression agentExpression, DelugeExpression queryExpression, DelugeExpression parametersExpression, DelugeExpression fileExpression) {
            this.agentExpression = agentExpression;
            this.queryExpression = queryExpression;
            this.parametersExpression = parametersExpression;
            this.fileExpression = fileExpression;
        }

        public DelugeExpression getAgentExpression() {
            return agentExpression;
        }

        public DelugeExpression getQueryExpression() {
            return queryExpression;
        }

        public DelugeExpression getParametersExpression() {
            return parametersExpression;
        }

        public DelugeExpression getFileExpression() {
            return fileExpression;
        }
    }

    protected TriggerAIAgent() {
    }

    /**
     * Tree-based form used by execute, which finds every operand under statementTree;
     * triggerAIAgentInfo is not set here.
     */
    public TriggerAIAgent(String variableName, CommonTree statementTree) {
        super(statementTree, variableName);
    }

    /**
     * Expression-based form whose operands are read by executeUsingExpr; the parent receives no
     * parse tree.
     */
    public TriggerAIAgent(String variableName, TriggerAIAgentInfo triggerAISkillInfo, int lineNo) {
        super(null, lineNo, variableName);
        this.triggerAIAgentInfo = triggerAISkillInfo;
    }

    /**
     * The content node and its agent and query children must be present in the tree, while the
     * parameters and files children are optional and are skipped when getFirstChildWithType finds
     * none.
     */
    @Override
    public void execute(ExecutionReferencer referencer) {
        // Gathers the optional "parameters" and "FILE" entries and is passed to the agent even
        // when it stays empty.
        JSONObject paramatersObject = new JSONObject();
        // Each operand is located by its token type, and only the first child of each node holds
        // the expression to evaluate.
        CommonTree triggerAIAgentContent = (CommonTree) statementTree.getFirstChildWithType(238);
        CommonTree agentNameTree = (CommonTree) triggerAIAgentContent.getFirstChildWithType(317);
        CommonTree queryTree = (CommonTree) triggerAIAgentContent.getFirstChildWithType(318);
        CommonTree paramtersTree = (CommonTree) triggerAIAgentContent.getFirstChildWithType(242);
        CommonTree filesTree = (CommonTree) triggerAIAgentContent.getFirstChildWithType(250);
        // Evaluated outside the try, so an error here keeps its own line and is not refiled by
        // the generic catch below.
        String agentName = (String) evalExpression((CommonTree) agentNameTree.getChild(0), DataTypes.DelugeType.STRING, referencer);
        try {
            // An unknown agent name stops the statement here with an AIAgentNotFound error, before
            // the query, parameters or file are evaluated; the first catch below stamps it with
            // this line.
            if(! referencer.getTriggerAIAgentInterface().isValidAIAgent(agentName)) {
                throw ExecutionException.getInstance(148, "AIAgentNotFound", "AIAgentNotFound", statementTree.getLine());
            }
            String query = (String) evalExpression((CommonTree) queryTree.getChild(0), DataTypes.DelugeType.STRING, referencer);
            // The parameters value must be a Map. Anything else throws in the cast, which the
            // generic catch files as an internal error, so the agent is not called and the variable
            // is not set.
            if(paramtersTree != null) {
                Object parameters = evalExpression((CommonTree) paramtersTree.getChild(0), referencer);
                // For example, a map with key a and value 1 produces {"parameters":{"a":1}} in the
                // object sent to the agent.
                paramatersObject.put("parameters", new JSONObject((Map<?, ?>) parameters));
            }
            if(filesTree != null) {
                Object fileObject = null;
                // The file operand is first evaluated without a type to choose how to read it: a
                // File is evaluated again as FILE and a String again as STRING, and any other
                // result leaves fileObject null so that no FILE entry is added.
                Object files = evalExpression((CommonTree) filesTree.getChild(0), referencer);
                if(files instanceof File) {
                    ((File) files).getName();
                    fileObject = (File) evalExpression((CommonTree) filesTree.getChild(0), DataTypes.DelugeType.FILE, referencer);
                }
                else if(files instanceof String) {
                    fileObject = evalExpression((CommonTree) filesTree.getChild(0), DataTypes.DelugeType.STRING, referencer);
                }
                ClientInterface clientInterface = referencer.getClientInterface();
                String fileType = null;
                if(fileObject != null) {
                    String base64EncodedString = null;
                    // A string is treated as a file reference and resolved through the file source
                    // under the admin id's scope; if the source reports a failure, only a log
                    // entry is written, base64EncodedString stays null, and the FILE map below
                    // still goes out with a null data value.
                    if(fileObject instanceof String) {
                        Map<String, Object> fileDetails = null;
                        String adminscope = clientInterface.getAdminZUID().toString();
                        DelugeFileSource delugeDataSource = referencer.getExternal().getDelugeFileSource();
                        fileDetails = delugeDataSource.getFileOrImageDetailsMapWithSizeRestr(fileObject.toString(), adminscope);
                        if (delugeDataSource.isFailureStatus(fileDetails)) {
                            LOGGER.log(Level.SEVERE, "Exception While fetching File Details");
                        }
                        else {
                            String fileName = fileDetails.get("filename").toString();
                            if(fileName != null) {
                                // The extension after the last dot becomes the type, so
                                // "photo.png" gives "png" and the prefix "data:image/png;base64,";
                                // a name with no dot keeps the whole name, because lastIndexOf
                                // returns -1 and substring then starts at 0.
                                fileType = fileName.substring(fileName.lastIndexOf(".") + 1);  
                            }
                            byte[] bytes = (byte[]) fileDetails.get("filecontent");
                            base64EncodedString = "data:image/" + fileType + ";"+"base64,"+Base64.getEncoder().encodeToString(bytes);
                        }
                    }
                    else if (fileObject instanceof File) {
                        // A File object's own format is lower-cased and placed right after
                        // "data:", so a format of "PNG" yields "data:png;base64," followed by the
                        // encoded content bytes.
                        fileType = ((File) fileObject).getFormat().toLowerCase();
                        base64EncodedString = "data:" + fileType + ";"+"base64,"+Base64.getEncoder().encodeToString(((File) fileObject).getContentByteArray());
                    }
                    // The FILE entry always has two keys: type set to "base64", and base64 holding
                    // the data URI built above.
                    Map<String, Object> base64Map = new HashMap<String, Object>();
                    base64Map.put(TYPE, BASE64);
                    base64Map.put(BASE64, base64EncodedString);
                    paramatersObject.put("FILE", base64Map);
                }
            }
            // The agent receives the name, the query and the collected JSON, and its result is
            // stored under variableName using the symbol table's 24-hour setting.
            Object aiResult = referencer.getTriggerAIAgentInterface().executeAIAgent(agentName, query, paramatersObject);
            getWFResult(referencer).addVariable(variableName, aiResult, null, referencer.getSymbolTable().is24HrFormat());
        } catch(ExecutionException eex) {
            eex.setLine(statementTree.getLine());
            throw eex;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while executing TriggerAIAgent", e);
            throw ExecutionException.getInstance(102, "internalExcep", "internalExcep", new String[] { String.valueOf(e.getMessage()) }, statementTree.getLine());
        }
        // Reached only after the agent call and the assignment have succeeded, because both
        // catches rethrow.
        super.execute(referencer);
    }

    /**
     * Follows execute step for step, with three differences: the operands come from
     * triggerAIAgentInfo, the result is stored with addVariableUsingExpr, and lines are reported
     * through getLineUsingExpr.
     */
    @Override
    public void executeUsingExpr(ExecutionReferencer referencer) {
        JSONObject paramatersObject = new JSONObject();
        // This one context is shared by every operand evaluation in this call.
        ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
        // As in execute, the agent name is evaluated outside the try, so its own errors are not
        // refiled as internal errors.
        String agentName = (String) evalExpression(triggerAIAgentInfo.getAgentExpression(), DataTypes.DelugeType.STRING, executionContext);
        try {
            if(! referencer.getTriggerAIAgentInterface().isValidAIAgent(agentName)) {
                throw ExecutionException.getInstance(148, "AIAgentNotFound", "AIAgentNotFound", getLineUsingExpr());
            }
            String query = (String) evalExpression(triggerAIAgentInfo.getQueryExpression(), DataTypes.DelugeType.STRING, executionContext);
            if(triggerAIAgentInfo.getParametersExpression() != null) {
                // The parameters expression is evaluated here without a type, and the result must
                // still be a Map or the cast below fails.
                Object parameters = triggerAIAgentInfo.getParametersExpression().evaluate(executionContext);
                paramatersObject.put("parameters", new JSONObject((Map<?, ?>) parameters));
            }
            if(triggerAIAgentInfo.getFileExpression() != null) {
                Object fileObject = null;
                // As in execute, the file expression is evaluated once without a type to choose
                // the branch, and then again with the chosen type.
                Object files = triggerAIAgentInfo.getFileExpression().evaluate(executionContext);
                if(files instanceof File) {
                    ((File) files).getName();
                    fileObject = evalExpression(triggerAIAgentInfo.getFileExpression(), DataTypes.DelugeType.FILE, executionContext);
                }
                else if(files instanceof String) {
                    fileObject = evalExpression(triggerAIAgentInfo.getFileExpression(), DataTypes.DelugeType.STRING, executionContext);
                }
                ClientInterface clientInterface = referencer.getClientInterface();
                String fileType = null;
                if(fileObject != null) {
                    String base64EncodedString = null;
                    if(fileObject instanceof String) {
                        Map<String, Object> fileDetails = null;
                        String adminscope = clientInterface.getAdminZUID().toString();
                        DelugeFileSource delugeDataSource = referencer.getExternal().getDelugeFileSource();
                        fileDetails = delugeDataSource.getFileOrImageDetailsMapWithSizeRestr(fileObject.toString(), adminscope);
                        if (delugeDataSource.isFailureStatus(fileDetails)) {
                            LOGGER.log(Level.SEVERE, "Exception While fetching File Details");
                        }
                        else {
                            String fileName = fileDetails.get("filename").toString();
                            if(fileName != null) {
                                fileType = fileName.substring(fileName.lastIndexOf(".") + 1);  
                            }
                            byte[] bytes = (byte[]) fileDetails.get("filecontent");
                            base64EncodedString = "data:image/" + fileType + ";"+"base64,"+Base64.getEncoder().encodeToString(bytes);
                        }
                    }
                    else if (fileObject instanceof File) {
                        fileType = ((File) fileObject).getFormat().toLowerCase();
                        base64EncodedString = "data:" + fileType + ";"+"base64,"+Base64.getEncoder().encodeToString(((File) fileObject).getContentByteArray());
                    }
                    Map<String, Object> base64Map = new HashMap<String, Object>();
                    base64Map.put(TYPE, BASE64);
                    base64Map.put(BASE64, base64EncodedString);
                    paramatersObject.put("FILE", base64Map);
                }
            }
            Object aiResult = referencer.getTriggerAIAgentInterface().executeAIAgent(agentName, query, paramatersObject);
            getWFResult(referencer).addVariableUsingExpr(variableName, aiResult, null, referencer.getSymbolTable().is24HrFormat());
        } catch(ExecutionException eex) {
            eex.setLine(getLineUsingExpr());
            throw eex;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while executing TriggerAIAgent", e);
            throw ExecutionException.getInstance(102, "internalExcep", "internalExcep", new String[] { String.valueOf(e.getMessage()) }, getLineUsingExpr());
        }
        // Reached only on success, as in execute.
        super.executeUsingExpr(referencer);

    }
}
