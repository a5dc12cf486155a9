/*
 * Turns Deluge script text into an executable TransactionLayer and runs it against an
 * ExecutionReferencer, for plain workflows, user-defined functions, workflow pages and custom
 * scripts; it also evaluates a lookup criteria string into JSON. Every execute method except
 * executeLookupCriteria first asks getExecutableTransactionFromCache for a layer cached under the
 * referencer's file id. On a miss it parses the script with ParserUtil and builds the layer
 * through WorkflowAnalyzer.optimizeTree; in the expression-based flow it also stores that layer in
 * the cache handler. Function arguments are bound into the referencer's WorkflowResult variables,
 * either from the parse tree or from the FunctionParam list kept on a cached layer. All run state
 * lives in the referencer given to getInstance.
 */
package com.zoho.deluge.execute;

import com.adventnet.ds.query.Criteria;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.commons.db.rdbms.datatype.Time;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.analyzer.TreeToExpressionConverter;
import com.zoho.deluge.analyzer.WorkflowAnalyzer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.livedata.WorkflowResult;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.util.ParserUtil;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

public class Executor {

    /**
     * The only per-instance state; the symbol table, cache handler, workflow result and resultant
     * are all reached through it, so an Executor is bound to one execution.
     */
    private ExecutionReferencer reference = null;
    /**
     * Base unit for the argument-size warnings: 10000 characters, scaled by 10 and 100 for the
     * larger thresholds in both loadFunctionArgVal overloads.
     */
    public static final Integer STRING_LENGTH = 10000;

    private static final Logger LOGGER = Logger.getLogger(Executor.class.getName());

    /**
     * Builds a new Executor on every call; nothing is pooled or shared between callers.
     */
    public static Executor getInstance(ExecutionReferencer refer) {
        return new Executor(refer);
    }

    private Executor(ExecutionReferencer refer) {
        this.reference = refer;
    }

    /**
     * The cache lookup passes null arguments, so a cached layer with declared parameters gets its
     * defaults through loadFunctionArgVal; only a miss parses the script.
     */
    public TransactionLayer getTransaction(String script) throws Exception {
        TransactionLayer transactionLayer = this.getExecutableTransactionFromCache(null);
        if (transactionLayer != null) {
            return transactionLayer;
        }
        CommonTree workflowTree = this.getWorkFlowTree(script);
        return this.getTransaction(workflowTree);
    }

    /**
     * Skips the cache and always analyses the given tree, with no arguments and no return type.
     */
    public TransactionLayer getTransaction(CommonTree parsedCommonTree) throws Exception {
        return this.getTransactionInstance(parsedCommonTree);
    }

    /**
     * Runs the layer against the same referencer it was built from, then stamps the time taken and
     * logs the statement count under the WORKFLOW label.
     */
    public Resultant executeWorkflow(String script) throws Exception {
        TransactionLayer transac = this.getTransaction(script);
        Resultant resultant = transac.processTransaction(this.reference);
        resultant.setTimeTaken();
        this.logTotalStatementsExecuted("WORKFLOW");
        // The match-count logging sits in its own try so that a failure while reading the owner id
        // cannot fail an otherwise finished run.
        try {
            if (resultant.getMatchesFunctions() > 0) {
                LOGGER.log(Level.SEVERE, ":: Workflow :: Matches Count :: User :: {0}", this.reference.getSymbolTable().getOwnerZUID());
                LOGGER.log(Level.SEVERE, ":: Workflow :: Matches Count :: Count :: {0}", resultant.getMatchesFunctions());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Error while printing Matches Function count");
        }
        return resultant;
    }

    /**
     * When the function has no statements the layer is null and the referencer's existing
     * resultant is returned unprocessed, still with its time stamped.
     */
    public Resultant executeUserDefinedWorkflow(String script, String newScript, List<Object> argVals) throws Exception {
        TransactionLayer transac = this.getTransactionInstance(script, newScript, argVals);
        Resultant resultant = transac != null ? transac.processTransaction(this.reference) : this.reference.getResultant();
        resultant.setTimeTaken();
        return resultant;
    }

    /**
     * Argument values go to the cache lookup so that a cached layer can bind them without
     * reparsing; only a miss parses the script as a user-defined function.
     */
    public TransactionLayer getTransactionInstance(String script, String newScript, List<Object> argVals) throws Exception {
        TransactionLayer transactionLayer = this.getExecutableTransactionFromCache(argVals);
        if (transactionLayer != null) {
            return transactionLayer;
        }

        CommonTree functionTree = getUserDefinedWorkFlowTree(script);
        return getTransactionInstanceFromTree(functionTree, argVals);
    }

    /**
     * Child 0 is taken as the function node; its children of types 6, 38 and 35 are read as the
     * statements, return type and arguments subtrees.
     */
    private TransactionLayer getTransactionInstanceFromTree(CommonTree functionTree, List<Object> argVals) throws Exception {
        functionTree = (CommonTree) functionTree.getChild(0);
        CommonTree statementsTree = (CommonTree) functionTree.getFirstChildWithType(6);
        // A function without a statements subtree yields null, which executeUserDefinedWorkflow
        // treats as nothing to run.
        if (statementsTree == null) {
            return null;
        }

        CommonTree returnTypeTree = (CommonTree) functionTree.getFirstChildWithType(38);
        // The return type node's text is upper-cased before the lookup, so the spelling of the
        // type name in the script does not matter; the result is set on the workflow result before
        // any analysis.
        String returnType = BuiltInFunctions.getDelugeReturnType(returnTypeTree.getChild(0).getText().toUpperCase());
        reference.getWfResult().setReturnType(returnType);

        CommonTree argumentTree = (CommonTree) functionTree.getFirstChildWithType(35);
        return this.getTransactionInstance(statementsTree, argumentTree, argVals, returnType);
    }

    /**
     * Builds one FunctionParam per argument node for the expression-based flow; with zero children
     * it returns null rather than an empty list, and callers check for both.
     */
    private List<FunctionParam> getFunctionParams(CommonTree argumentTree, WorkflowAnalyzer workflowAnalyzer) {
        int childCount = argumentTree.getChildCount();
        List<FunctionParam> functionParams = childCount > 0 ? new ArrayList() : null;

        for (int i = 0; i < childCount; i++) {
            CommonTree argTree = (CommonTree) argumentTree.getChild(i);
            String argName = argTree.getText();
            // A bare argument node uses its own text as the name; a node with children takes the
            // name from child 1 and the type from child 0.
            if (argTree.getChildCount() > 0) {
                argName = argTree.getChild(1).getText();
            }

            // Without children there is no type node, so the type falls back to ANTLR's invalid
            // token type and no form id is read.
            int argType = argTree.getChildCount() > 0 ? argTree.getChild(0).getType() : Token.INVALID_TOKEN_TYPE;
            Long formId = null;
            // form-typed arguments carry the form id as the type node's text
            if (argType == 815) {
                formId = Long.valueOf(argTree.getChild(0).getText());
            }

            // Child 2, when present, is the default-value expression; it is converted once here
            // with a fresh DelugeReferencer wired to the same symbol table, special variables and
            // analyzer, and is evaluated later only when the caller passes null for that argument.
            CommonTree argValExprTree = (CommonTree) argTree.getChild(2);
            DelugeExpression argValExpr = null;
            if (argValExprTree != null) {
                DelugeReferencer delugeReferencer = new DelugeReferencer(reference.getSymbolTable());
                delugeReferencer.setSpecialVariableFactory(reference.getSpecialVariableFactory());
                delugeReferencer.setWfAnalyzer(workflowAnalyzer);
                argValExpr = TreeToExpressionConverter.convertToExpression(argValExprTree, delugeReferencer);
            }
            FunctionParam functionParam = new FunctionParam(argName, formId, argType, argValExpr);
            functionParams.add(functionParam);
        }
        return functionParams;
    }

    /**
     * Unlike the other paths, a miss here can reuse a parsed tree from the cache handler instead
     * of reparsing the page script.
     */
    public Resultant executeWorkflowPage(String script) throws Exception {
        TransactionLayer transac = this.getExecutableTransactionFromCache(null);

        boolean setCommonTreeToCache = false;
        CommonTree pageCommonTree = null;

        if (transac == null) {
            // The cached tree is read only when a cache handler is set, tree caching is enabled and a file id exists.
            // setCommonTreeToCache is true only after a miss, so a hit is never written back.
            if (reference.getDelugeCacheHandler() != null && reference.getDelugeCacheHandler().isCommonTreeCachingEnabled() && reference.getFileID() != null) {
                pageCommonTree = reference.getDelugeCacheHandler().getWorkflowTree(reference.getFileID());
                if (pageCommonTree == null) {
                    setCommonTreeToCache = true;
                }
            }

            // Parses only when no cached tree was found or tree caching is off.
            if (pageCommonTree == null) {
                pageCommonTree = this.getWorkflowPageTree(script);
            }

            // The statements subtree is searched under the first grandchild of the page tree; a
            // page with no statements returns null, before the page flag is set and before any
            // cache write.
            CommonTree statementsTree = (CommonTree) ((CommonTree) pageCommonTree.getChild(0).getChild(0)).getFirstChildWithType(6);

            if (statementsTree == null) {
                return null;
            }

            // The page flag is raised on the external layer before analysis, and only on a miss; a
            // cached layer skips it.
            this.reference.getExternal().setPageWorkflow(true);
            transac = this.getTransactionInstance(statementsTree);
        }

        Resultant resultant = transac.processTransaction(this.reference);
        // The parsed tree is written to the cache only after processTransaction returns, so a run
        // that throws never caches its tree.
        if (setCommonTreeToCache) {
            reference.getDelugeCacheHandler().setWorkflowTree(reference.getFileID(), pageCommonTree);
        }

        resultant.setTimeTaken();
        this.logTotalStatementsExecuted("PAGE");
        try {
            if (resultant.getMatchesFunctions() > 0) {
                LOGGER.log(Level.SEVERE, ":: WorkflowPages :: Matches Count :: User :: " + this.reference.getSymbolTable().getOwnerZUID());
                LOGGER.log(Level.SEVERE, ":: WorkflowPages :: Matches Count :: Count :: " + resultant.getMatchesFunctions());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Error while printing Matches Function count");
        }
        return resultant;
    }

    /**
     * Same cache-then-parse path as executeWorkflow, but the layer is built inline and logging
     * uses the CUSTOM SCRIPT label.
     */
    public Resultant executeCustomScript(String script) throws Exception {

        TransactionLayer transac = this.getExecutableTransactionFromCache(null);

        if (transac == null) {
            CommonTree workflowTree = this.getWorkFlowTree(script);
            transac = this.getTransactionInstance(workflowTree);
        }

        Resultant resultant = transac.processTransaction(this.reference);
        resultant.setTimeTaken();
        this.logTotalStatementsExecuted("CUSTOM SCRIPT");
        try {
            if (resultant.getMatchesFunctions() > 0) {
                LOGGER.log(Level.SEVERE, ":: CustomScript :: Matches Count :: User :: " + this.reference.getSymbolTable().getOwnerZUID());
                LOGGER.log(Level.SEVERE, ":: CustomScript :: Matches Count :: Count :: " + resultant.getMatchesFunctions());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Error while printing Matches Function count");
        }
        return resultant;
    }

    /**
     * Two referencers take part: the passed referencer drives criteria evaluation, record fetching
     * and formatting settings, while this executor's own referencer supplies the analyzer, query
     * interface and user-field lookups.
     */
    public Resultant executeLookupCriteria(ExecutionReferencer referencer, String criteria, NView refNView, List selectColumns, SelectQuery qryObj, Map<Long, Long> fieldsMap) throws Exception {
        EvalExpression evalExp = EvalExpression.getInstance(referencer);
        CommonTree criteriaTree = ParserUtil.parseCriteria(criteria);
        WorkflowAnalyzer analyze = WorkflowAnalyzer.getInstance(this.reference);
        analyze.analyzeCriteria(refNView, criteriaTree);
        // The criteria is analysed against refNView before conversion, and the converted Criteria
        // is set on the caller's query object, which is then fetched.
        Criteria cri = evalExp.getCriteria(refNView, criteriaTree, qryObj, CriteriaUtil.CriteriaContext.FILTER);
        qryObj.setCriteria(cri);
        HashMap<String, EntitySet> record = this.reference.getQueryInterface().fetchRecords(qryObj, referencer);

        Resultant resultant = Resultant.getInstance(this.reference);
        JSONArray array = new JSONArray();

        // With no records the result is an empty JSON array; otherwise the array holds exactly one
        // object, keyed by each entity's primary key, because recordJson is created once outside
        // the loop.
        if (record != null && !record.keySet().isEmpty()) {
            Iterator<Entity> recordItr = record.get(refNView.getTableName()).getEntities();
            JSONObject recordJson = new JSONObject();
            while (recordItr.hasNext()) {
                Entity entity = recordItr.next();
                JSONObject selectColumnValues = new JSONObject();
                for (Long fieldID : (List<Long>) selectColumns) {
                    // fieldsMap redirects a selected field to the field whose value is read,
                    // defaulting to the field itself; for example a mapping of 5 to 9 reads
                    // component 9's column for selected field 5.
                    Long valFieldID = fieldsMap.getOrDefault(fieldID, fieldID);
                    NViewComponent nviewComp = refNView.getNViewCompDetail(valFieldID);

                    Object value = entity.getValue(nviewComp.getColumnName());
                    // A group field's stored value is the key of a row in the group table; that
                    // row is looked up in the same fetch result and its column read instead, and
                    // the output key switches to the group component's id.
                    if (nviewComp.isGroupField()) {
                        String groupTableName = nviewComp.getRefNViewTableName();
                        nviewComp = nviewComp.getGroupComponent(fieldID);
                        if (value != null) {
                            Entity groupEntity = record.get(groupTableName).getEntity((Long) value);
                            value = groupEntity.getValue(nviewComp.getColumnName());
                        }
                    } else if (nviewComp.isUsersField()) {
                        value = reference.getExternal().getUserFieldDisplayValue(Objects.toString(value, null), nviewComp);
                    }

                    // Null values are written as JSONObject.NULL so that every selected column
                    // appears in each record object.
                    if (value == null) {
                        selectColumnValues.put(nviewComp.getComponentID().toString(), JSONObject.NULL);
                        continue;
                    }
                    // Time values are rebuilt from their text and rendered in 24-hour or AM/PM
                    // form according to the symbol table setting.
                    if (DataTypes.isTime(value)) {
                        value = Time.from(value.toString());
                        value = referencer.getSymbolTable().is24HrFormat() ? ((Time) value).format(Time.TimeFormat.HH_MM_SS) : ((Time) value).format(Time.TimeFormat.HH_MM_SS_XM);
                    } else if (value instanceof Date) {
                        String userFormat = referencer.getSymbolTable().getDateFormat();
                        // Only timestamps are shifted from the external time zone to the symbol
                        // table's zone and get a time part; with a date format of dd-MM-yyyy and
                        // 24-hour mode the pattern becomes "dd-MM-yyyy HH:mm:ss", while plain
                        // dates keep the bare date format.
                        if (value instanceof Timestamp) {
                            value = DataTypes.convertTimeZone((Date) value, referencer.getExternal().getTimeZone(), referencer.getSymbolTable().getTimeZone());
                            userFormat = userFormat + " " + (referencer.getSymbolTable().is24HrFormat() ? "HH:mm:ss" : "hh:mm:ss a");
                        }
                        value = new SimpleDateFormat(userFormat).format(value);
                    }

                    selectColumnValues.put(nviewComp.getComponentID().toString(), value);
                }
                recordJson.put(entity.getPK() + "", selectColumnValues);
            }
            array.put(recordJson);
        }
        resultant.setResult(ReturnObject.getInstance(array));
        resultant.setTimeTaken();
        return resultant;
    }

    /**
     * Tree-based binding for the non-expression flow: each argument is evaluated and written
     * straight into the workflow result's variables by position.
     */
    private void loadFunctionArgVal(List<Object> argVals, CommonTree argumentTree, WorkflowResult wfRestult) {
        try {
            // Returns early only when there are neither values nor declared arguments; null values
            // with declared arguments fail on the first get and end in the catch, which files
            // error 118.
            if (argVals == null && (argumentTree == null || argumentTree.getChildCount() == 0)) {
                return;
            }

            int argInd = 0;
            for (; argInd < argumentTree.getChildCount(); argInd++) {
                CommonTree argTree = (CommonTree) argumentTree.getChild(argInd);
                String argName = argTree.getText();
                // Values are matched to arguments by position; fewer values than arguments throws
                // out of get and is reported by the catch as a parameter mismatch.
                Object value = argVals.get(argInd);
                // The default expression is evaluated only for an explicit null, so a passed value
                // always wins over the default.
                if (value == null) {
                    CommonTree defaultValTree = (CommonTree) argTree.getChild(2);
                    if (defaultValTree != null) {
                        value = this.reference.getExprEvaluator().evaluateExpression(defaultValTree);
                    }
                }

                // The three checks are independent, so a 150000-character string logs both the
                // 100KB and the 10KB lines, and a 1000000-character one logs all three.
                if (value != null && value instanceof String && ((String) value).length() >= STRING_LENGTH * 100) {
                    LOGGER.log(Level.SEVERE, "-----String Lenght more than 1MB----{0}", ((String) value).length());
                }

                if (value != null && value instanceof String && ((String) value).length() >= STRING_LENGTH * 10) {
                    LOGGER.log(Level.SEVERE, "-----String Lenght more than 100KB----{0}", ((String) value).length());
                }

                if (value != null && value instanceof String && ((String) value).length() >= STRING_LENGTH) {
                    LOGGER.log(Level.SEVERE, "-----String Lenght more than 10KB----{0}", ((String) value).length());
                }

                ValueInterface valObj;

                // A value that is already a LocalValueObject is wrapped in a new instance through
                // getNewInstance instead of being bound as is.
                if (value instanceof LocalValueObject) {
                    valObj = LocalValueObject.getNewInstance((ValueInterface) value);
                } else if (argTree.getChildCount() > 0 && argTree.getChild(0).getType() == 815) {
                    Long formID = Long.valueOf(argTree.getChild(0).getText());
                    valObj = LocalValueObject.getInstance(this.reference.getSymbolTable().getNView(formID));
                    List<Long> values = null;
                    if (value instanceof Long) {
                        values = new ArrayList<>();
                        values.add((Long) value);
                    } else if (value instanceof Long[]) {
                        List listVals = Arrays.asList((Long[]) value);
                        values = new ArrayList<>(listVals);
                    } else if (value instanceof List) {
                        values = (List) value;
                    }
                    valObj.setPKs(values);
                } else {
                    valObj = new LocalValueObject(value);
                }
                // The name is re-read from child 1 here, matching getFunctionParams, because the
                // node text alone names only bare arguments.
                if (argTree.getChildCount() > 0) {
                    argName = argTree.getChild(1).getText();
                }
                wfRestult.addVariable(argName, valObj);
            }
            // Surplus values are only logged at INFO level; they are not bound and do not fail the
            // call.
            if (argVals.size() > argInd) {
                LOGGER.log(Level.INFO, "NUMBER OF ARG IN THE CALLING FUNCTION IS GREATER THAN ACTUAL COUNT");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "NUMBER OF ARG IN THE CALLING FUNCTION IS LESS THAN ACTUAL COUNT", ex);
            this.reference.getResultant().fileError(118, "paramMisMatchExcep", "paramMisMatchDet", argumentTree.getLine());
        }
    }

    /**
     * Map-returning twin of the tree-based binder for FunctionParam lists; callers decide whether
     * the map replaces or is added to the workflow variables.
     */
    private Map<String, ValueInterface> loadFunctionArgVal(List<Object> argVals, List<FunctionParam> arguments) {
        try {
            if (argVals == null && (arguments == null || arguments.isEmpty())) {
                return Collections.emptyMap();
            }

            Map<String, ValueInterface> argMap = new HashMap();
            int argInd = 0;
            for (; argInd < arguments.size(); argInd++) {
                FunctionParam functionParam = arguments.get(argInd);
                String argName = functionParam.getName();
                Object value = argVals.get(argInd);
                if (value == null) {
                    DelugeExpression defaultValExpr = functionParam.getExpression();
                    if (defaultValExpr != null) {
                        // Defaults are evaluated through the expression API with a fresh
                        // ExpressionLevelContext per argument, so no level state carries over
                        // between arguments.
                        value = defaultValExpr.evaluate(new ExecutionContext(this.reference, new ExpressionLevelContext()));
                    }
                }

                if (value != null && value instanceof String && ((String) value).length() >= STRING_LENGTH * 100) {
                    LOGGER.log(Level.SEVERE, "-----String Lenght more than 1MB----{0}", ((String) value).length());
                }

                if (value != null && value instanceof String && ((String) value).length() >= STRING_LENGTH * 10) {
                    LOGGER.log(Level.SEVERE, "-----String Lenght more than 100KB----{0}", ((String) value).length());
                }

                if (value != null && value instanceof String && ((String) value).length() >= STRING_LENGTH) {
                    LOGGER.log(Level.SEVERE, "-----String Lenght more than 10KB----{0}", ((String) value).length());
                }

                ValueInterface valObj;

                if (value instanceof LocalValueObject) {
                    valObj = LocalValueObject.getNewInstance((ValueInterface) value);
                } else if (arguments.get(argInd).getType() == 815) {
                    valObj = LocalValueObject.getInstance(this.reference.getSymbolTable().getNView(functionParam.getFormId()));
                    List<Long> values = null;
                    if (value instanceof Long) {
                        values = new ArrayList<>();
                        values.add((Long) value);
                    } else if (value instanceof Long[]) {
                        List listVals = Arrays.asList((Long[]) value);
                        values = new ArrayList<>(listVals);
                    } else if (value instanceof List) {
                        values = (List) value;
                    }
                    valObj.setPKs(values);
                } else {
                    valObj = new LocalValueObject(value);
                }
                argMap.put(argName, valObj);
            }
            // argInd equals the number of parameters after the loop, so any count above it means
            // the caller passed extra values.
            if (argVals.size() > argInd) {
                LOGGER.log(Level.INFO, "NUMBER OF ARG IN THE CALLING FUNCTION IS GREATER THAN ACTUAL COUNT");
            }
            return argMap;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "NUMBER OF ARG IN THE CALLING FUNCTION IS LESS THAN ACTUAL COUNT", ex);
            this.reference.getResultant().fileError(118, "paramMisMatchExcep", "paramMisMatchDet", 1);
            return Collections.emptyMap();
        }
    }

    private CommonTree getWorkFlowTree(String script) throws RecognitionException {
        return ParserUtil.parseWorkflow(script);
    }

    private CommonTree getUserDefinedWorkFlowTree(String script) throws RecognitionException {
        return ParserUtil.parseUserDefinedWorkflow(script);
    }

    private CommonTree getWorkflowPageTree(String script) throws RecognitionException {
        return ParserUtil.parseWorkflowPage(script);
    }

    private TransactionLayer getTransactionInstance(CommonTree workflowTree) throws Exception {
        return this.getTransactionInstance(workflowTree, null, null, null);
    }

    /**
     * Shared builder for all paths; argumentsTree, argVals and returnType are null for plain
     * workflows, pages and custom scripts.
     */
    private TransactionLayer getTransactionInstance(CommonTree workflowTree, CommonTree argumentsTree, List<Object> argVals, String returnType) throws Exception {

        WorkflowAnalyzer analyzer = WorkflowAnalyzer.getInstance(this.reference);
        // A shallow copy of the variables taken before optimizeTree runs, passed with the analysed
        // variables when no parameters replace it.
        HashMap<String, ValueInterface> executionSpecialVars = (HashMap) this.reference.getWfResult().getVariables().clone();

        TransactionLayer transactionLayer;
        // The expression-based branch requires a file id, a cache handler and the external flag,
        // the same three conditions checked by getExecutableTransactionFromCache, so only layers
        // built here are ever found there.
        if (this.reference.getFileID() != null && this.reference.getDelugeCacheHandler() != null && this.reference.getExternal().isExpressionBasedFlow()) {
            List<FunctionParam> functionParams = null;
            if (argumentsTree != null) {
                functionParams = this.getFunctionParams(argumentsTree, analyzer);
            }
            // In this branch the tree is analysed before arguments are bound, and the analysed
            // variables are recorded a second time with the argument map once parameters exist.
            transactionLayer = analyzer.optimizeTree(workflowTree);
            transactionLayer.setAnalysedVariables(reference.getWfResult().getVariables(), executionSpecialVars);
            if (functionParams != null && !functionParams.isEmpty()) {
                transactionLayer.setFunctionParams(functionParams);
                Map<String, ValueInterface> argMap = loadFunctionArgVal(argVals, functionParams);
                // An empty map, including the one returned after a mismatch, leaves the current
                // variables in place instead of clearing them.
                if (!argMap.isEmpty()) {
                    reference.getWfResult().setVariables(argMap);
                }
                analyzer.updateParamFunctionVals(functionParams);
                transactionLayer.setAnalysedVariables(reference.getWfResult().getVariables(), argMap);
            }
            transactionLayer.setReturnType(returnType);
            if (reference.getSymbolTable().getFormIDsList() != null && !reference.getSymbolTable().getFormIDsList().isEmpty()) {
                // The symbol table's form id list is copied into a set on the layer so that a
                // later cache hit can restore it.
                transactionLayer.setFormIdsList(new HashSet<>(reference.getSymbolTable().getFormIDsList()));
            }
            this.reference.getDelugeCacheHandler().setTransactionLayer(reference.getFileID(), transactionLayer);
        } else {
            // In the other branch arguments are bound into the workflow result before the tree is
            // optimised, and the layer is not cached.
            if (argumentsTree != null) {
                this.loadFunctionArgVal(argVals, argumentsTree, this.reference.getWfResult());
            }
            transactionLayer = analyzer.optimizeTree(workflowTree);
            if (argumentsTree != null) {
                analyzer.updateParamFunctionVals(argumentsTree);
            }
        }
        analyzer.logMaxAdditionExpression();
        return transactionLayer;
    }

    /**
     * Logs nothing when there is no file id; otherwise always logs at SEVERE, bucketed by count,
     * so 12000 statements falls in the above-10000 branch and 4000 in the below-5000 branch.
     */
    private void logTotalStatementsExecuted(String component) {
        int totalStatements = this.reference.getResultant().getTotalStatements();
        Long workflowId = this.reference.getFileID();
        if (workflowId == null) {
            return;
        }
        if (totalStatements > 100000) {
            LOGGER.log(Level.SEVERE, "TOTAL STATEMENTS EXCEEDED 100000 :: WORKFLOW ID: {0} ::: TOTAL STATEMENTS: {1} COMPONENT: {2}", new Object[]{workflowId, totalStatements, component});
        } else if (totalStatements > 10000) {
            LOGGER.log(Level.SEVERE, "TOTAL STATEMENTS EXCEEDED 10000 :: WORKFLOW ID: {0} ::: TOTAL STATEMENTS: {1} COMPONENT: {2}", new Object[]{workflowId, totalStatements, component});
        } else if (totalStatements > 5000) {
            LOGGER.log(Level.SEVERE, "TOTAL STATEMENTS EXCEEDED 5000 :: WORKFLOW ID: {0} ::: TOTAL STATEMENTS: {1} COMPONENT: {2}", new Object[]{workflowId, totalStatements, component});
        } else {
            LOGGER.log(Level.SEVERE, "TOTAL STATEMENTS LESS THAN 5000 :: WORKFLOW ID: {0} ::: TOTAL STATEMENTS: {1} COMPONENT: {2}", new Object[]{workflowId, totalStatements, component});
        }
    }

    /**
     * Returns null when caching does not apply or misses; on a hit it restores everything
     * getTransactionInstance recorded, so the layer can run without reparsing.
     */
    private TransactionLayer getExecutableTransactionFromCache(List<Object> argVals) throws Exception {
        TransactionLayer transactionLayer = null;
        if (this.reference.getFileID() != null && this.reference.getDelugeCacheHandler() != null && this.reference.getExternal().isExpressionBasedFlow()) {
            transactionLayer = reference.getDelugeCacheHandler().getTransactionLayer(reference.getFileID());
            if (transactionLayer != null) {
                // Arguments are bound first through addVariable, then setVariables applies the
                // analysed variables stored on the layer with the symbol table.
                if (transactionLayer.getFunctionParams() != null && !transactionLayer.getFunctionParams().isEmpty()) {
                    Map<String, ValueInterface> argValMap = loadFunctionArgVal(argVals, transactionLayer.getFunctionParams());
                    for (Map.Entry<String, ValueInterface> entry : argValMap.entrySet()) {
                        this.reference.getWfResult().addVariable(entry.getKey(), entry.getValue());
                    }
                }
                this.reference.getWfResult().setVariables(transactionLayer.getAnalysedVariables(), this.reference.getSymbolTable());
                // A layer built without a return type, as for workflows, pages and custom scripts,
                // reports VOID.
                this.reference.getWfResult().setReturnType(transactionLayer.getReturnType() != null ? transactionLayer.getReturnType() : "VOID");
                WorkflowAnalyzer analyzer = WorkflowAnalyzer.getInstance(this.reference);
                if (transactionLayer.getFunctionParams() != null && !transactionLayer.getFunctionParams().isEmpty()) {
                    // Parameter values are refreshed on the analyzer with the cache-specific
                    // update, not updateParamFunctionVals, since the layer was not analysed in
                    // this run.
                    analyzer.updateParamFunctionValsWithCache(transactionLayer.getFunctionParams());
                }
                if (transactionLayer.getFormIdsList() != null && !transactionLayer.getFormIdsList().isEmpty()) {
                    this.reference.getSymbolTable().setFormIDsList(transactionLayer.getFormIdsList());
                }
                analyzer.logMaxAdditionExpression();
            }
        }
        return transactionLayer;
    }
}
