/*
 * Evaluates parsed script expressions, given as ANTLR CommonTree nodes, against the workflow
 * variables, the live form and stored records, all reached through one ExecutionReferencer. The
 * private evaluateExpression dispatches on each node's token type to evaluators for system values,
 * field fetches, record fetches, functions, aggregates, lists, maps, constants, variables and
 * binary operators, and passes intermediate results on a Stack. Field and record fetches walk
 * NView and NViewComponent metadata and the runtime forms' entity sets. They return plain values
 * or LocalValueObject wrappers that carry PKs, lookup values and a value-to-PK map. Criteria trees
 * are either evaluated to booleans in memory by evaluateCriteria, or turned into query Criteria,
 * joins, sorts and ranges by getCriteria and getQueryObj for database fetches. Errors go to the
 * resultant through fileError, and many paths log sizes and usage.
 */
package com.zoho.deluge.execute;
import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.conf.Configuration;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.DataTypesUtil;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.util.OperatorConstants;
import com.zoho.workengine.services.connection.ConnectionInterface;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;
import com.zoho.deluge.DotType;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.util.BuiltInUtil;
import com.zoho.deluge.util.Util;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Collectors;
import com.adventnet.persistence.DataAccessException;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.response.InvokeActionResponseObject;
import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.response.ZiaResponseObject;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.deluge.query.SelectColumn;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.Table;
import java.util.Collection;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import java.util.TreeMap;
import org.antlr.runtime.CommonToken;
import org.json.JSONArray;
import org.json.JSONObject;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.LinkedHashSet;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.zoho.deluge.query.FunctionColumn;
import com.zoho.deluge.query.QueryUtil;
import java.text.SimpleDateFormat;
import org.antlr.runtime.RecognitionException;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.workengine.util.CriteriaUtil;
import java.math.RoundingMode;
import com.zoho.creator.cpa.field.FormField;
import com.zoho.creator.cpa.field.RelationshipPath;
import com.zoho.creator.cpa.field.SortField;
import com.zoho.creator.cpa.manager.QueryManager;
import com.zoho.creator.cpa.query.criteria.FieldCriteria;
import com.zoho.deluge.analyzer.WorkflowAnalyzer;
import com.zoho.deluge.util.ParserUtil;
import com.adventnet.db.adapter.DTTransformationUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.deluge.function.DelugeFunctionUtil;
import java.util.Calendar;
import java.util.Objects;
import com.zoho.deluge.livedata.ExternalValueObject;
import com.zoho.deluge.livedata.SystemProperties;
import com.zoho.deluge.livedata.WorkflowResult;
import com.zoho.deluge.limitation.ExecutionLimits;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeTextDatatype;
import com.zoho.deluge.v1.exceptions.messages.FunctionExecutionException;

/**
 * Static fields are shared by every instance in the JVM. loggerPurpose, notOperator and
 * countofMultiSelect belong to each instance and carry state from one call to the next. The
 * private getCriteria clears loggerPurpose before returning, the public wrapper resets
 * countofMultiSelect, and only the leaf branch of evaluateCriteria clears notOperator.
 */
public class EvalExpression {
    /**
     * Execution context for this evaluator. Every lookup of the symbol table, workflow variables,
     * runtime forms, query interface, external services and resultant goes through it, and the
     * constructor passes its external and client interfaces on to CypherFunctions.
     */
    ExecutionReferencer reference = null;
    /**
     * Built in the constructor around this instance; evaluateFunction hands it every call that
     * none of its own branches answers.
     */
    EvalFunction evalFunc = null;
    CypherFunctions cypherFunctions = null;
    private final static Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());
    /**
     * Set to true by constructColumnObj when a multi-select field is reached through another
     * multi-select path, so that the criteria builder writes extra log lines. The private
     * getCriteria sets it back to false just before it returns. It can also be read and set
     * through isLoggerPurpose and setLoggerPurpose.
     */
    boolean loggerPurpose = false;
    /**
     * Literal strings longer than this, 1,000,000 characters, are logged by evaluateExpression.
     * They are also reported as a string limit error when errorStringLength is configured and the
     * literal exceeds it as well.
     */
    public final static Integer STRING_LENGTH = 1000000;
    /**
     * Filled once by the static block from the connection configuration. It stays null when the
     * property is absent, and then long literals are only logged and never rejected.
     */
    public static  Integer errorStringLength = null;
    boolean isNOTUsed = false;
    /**
     * Number of multi-select fields met while one criteria tree is translated. The public
     * getCriteria wrapper logs it when it ends above 2, then resets it to 0 for the next tree.
     */
    int countofMultiSelect = 0;
    /**
     * Equals the literal 38 that getCriteria compares component types against before it writes a
     * usage log line.
     */
    public static final int RECORD_STATUS = 38;
    /**
     * Static, so setting it changes how "now" is computed for every instance in the JVM.
     *
     * Static, so this one flag applies to every instance. It switches the "if" function between
     * lenient and strict checks of the condition.
     *
     * Static, so setting it changes criteria evaluation for every instance in the JVM.
     *
     * Static, so one setting is shared by every instance; while true, replaceNewLine leaves the
     * delugeNL marker in place.
     */
    public static boolean isDreSpecific = ClientServiceFactory.getInstance().isDRESpecific();
    /**
     * Read from configuration once, when the instance is created.
     *
     * Read once per instance, when the object is created.
     *
     * Read once when each instance is created. Later configuration changes do not affect an
     * existing instance.
     */
    boolean isCPACriteriaLimitationsEnabled = Configuration.getBoolean("com.zoho.cpa.criteria_restriction.enable");
    /**
     * Attribute names that evalFetchFieldValue accepts on RESPONSEOBJECT variables. The attribute
     * text is lowercased before the contains check, so entries must be lowercase. Which names
     * actually return a value depends on the class of the response object.
     */
    public static Set<String> responseObjectVariables = new HashSet<>(Arrays.asList("status", "headers", "vendor", "data", "error", "usage","status_code","raw_response"));
    /**
     * Set by evaluateCriteria when it enters a negation node. Only the leaf branch reads it, to
     * log that the negation was applied to a non-boolean value, and that branch clears it.
     */
    boolean notOperator = false;
    /**
     * Runs once when the class is loaded. A missing property leaves errorStringLength null. A
     * present value must parse as an int, because Integer.parseInt throws otherwise and the class
     * then fails to initialise.
     */
    static
    {
        ConnectionInterface connectionInterface = ClientServiceFactory.getInstance().getConnectionMeta();
        String errorStringLengthtemp = connectionInterface.getConfigurationProperty("com.zoho.dre.string.lenght.limit");
        if(errorStringLengthtemp != null)
        {
            errorStringLength = Integer.parseInt(errorStringLengthtemp);
        }
     }


    /**
     * Returns a new evaluator on each call and caches nothing, so per-instance flags such as
     * loggerPurpose start fresh every time.
     */
    public static EvalExpression getInstance(ExecutionReferencer reference) {
        return new EvalExpression(reference);
    }

    /**
     * The referencer must be stored first, because the CypherFunctions constructor reads its
     * external and client interfaces through getReference().
     */
    EvalExpression(ExecutionReferencer reference) {
        this.reference = reference;
        evalFunc = new EvalFunction(this);
        cypherFunctions = new CypherFunctions(getReference().getExternal(), getReference().getClientInterface());
    }
    private void fileError(String message, int lineNo) throws PopulateException
    {
        throw new PopulateException(message, lineNo);
    }

    private void fileError(String message, String[] args, int lineNo) throws PopulateException
    {
        throw new PopulateException(message,args, lineNo);
    }


    /**
     * Evaluates the tree, then casts the result through typeCast. A null result stays null, dates
     * are kept as they are for DATE or TIMESTAMP targets, and a failed cast is filed as a
     * conversion error and gives null.
     */
    public Object evalExpressionAndReutrnCastVal(CommonTree expression, DataTypes.DelugeType delugeType)
    {


        Object val = evaluateExpression(expression);

        return typeCast(val, delugeType);
    }

    /**
     * Starts a fresh stack for each top-level call, so nested evaluations made by helpers cannot
     * disturb an outer one. When nothing was pushed the result is null rather than an exception,
     * for example for a two-child node whose operator is neither boolean nor arithmetic.
     */
    public Object evaluateExpression(CommonTree expression) {
        Stack<Object> dataStack = new Stack<>();
        evaluateExpression(expression, dataStack, 0);
        if (!dataStack.empty()) {
            Object value = dataStack.pop();
            return value;
        }
        return null;
    }

    /**
     * Each branch pushes its result on dataStack. depth only grows across consecutive nodes of
     * type 748; every other two-child node resets it to 0 for its children. addStrings uses depth
     * to decide when to switch to a StringBuilder.
     */
    private void evaluateExpression(CommonTree expression, Stack<Object> dataStack, int depth) {


        if(expression.getType() == 49)                      // SYSTEM PROPERTY
        {
            Object val = evalSystemProperty((CommonTree) expression.getChild(0));
            dataStack.push(val);

        }

        // Checked before the general 191 and 28 branch, so that this.x and thisapp.x paths,
        // matched without regard to case, go to evalThisFieldConstant instead of a variable or
        // field fetch. The head's first child must itself have a child for this branch to apply.
        if(expression.getType() == 191 && expression.getChild(0) != null && expression.getChild(0).getChild(0) != null && (expression.getChild(0).getText().toUpperCase().equals("THIS")  || expression.getChild(0).getText().toUpperCase().equals("THISAPP") ))// THIS FIELD CONSTANT
        {
            Object val = evalThisFieldConstant((CommonTree) expression.getChild(0));
            dataStack.push(val);
        }
        else if((expression.getType() == 191 || expression.getType() == 28) &&  expression.getChild(0).getText().equals("ZC_CRI_INPUT")){
            Object val = getFieldValue(Long.valueOf(expression.getChild(0).getChild(0).getText()));
            dataStack.push(oldAndNewModelForNewLineReplacement(val,expression,1,false));
        } else if (expression.getType() == 28 || expression.getType() == 191) {
            Object val = evalDotExpression(expression, false);
            dataStack.push( oldAndNewModelForNewLineReplacement(val,expression,2,false));
        } else if (expression.getType() == 19) {
            // Record fetches push the ValueInterface as it is; there is no new-line handling
            // because the result is not a String.
            ValueInterface valObj = evalFetch(expression);
            dataStack.push(valObj);

        } else if (expression.getType() == 48) {
            // With isList false the fetch query is limited to one row, so a single-valued field
            // yields one value rather than a list.
            Object val = evalFetchFieldData(expression, false);
            dataStack.push(oldAndNewModelForNewLineReplacement(val,expression,3,false));
        } else if (expression.getType() == 29) {
            // Function results, and aggregate results below, get the same new-line treatment as
            // fetched text before they are pushed.
            Object returnVal = evaluateFunction(expression);
            dataStack.push(oldAndNewModelForNewLineReplacement(returnVal,expression,4,false));

        } else if (expression.getType() == 27) {
            Object returnVal = evaluateAggregate(expression);
            dataStack.push(oldAndNewModelForNewLineReplacement(returnVal,expression,5,false));

        } else if (expression.getType() == 13) {
            // These container branches build a new object on every evaluation, and none of them
            // passes through new-line replacement.
            Object returnVal = evaluateKeyVal(expression);
            dataStack.push(returnVal);

        } else if (expression.getType() == 139) {
            Object returnVal = evaluateCollection(expression);
            dataStack.push(returnVal);
        } else if (expression.getType() == 138 || expression.getType() == 11) {//List
            List<Object> returnVal = evaluateList(expression);
            dataStack.push(returnVal);
        }else if (expression.getType() == 137 || expression.getType() == 12) {//Map
            Map<Object,Object> returnVal = evaluateMap(expression);
            dataStack.push(returnVal);
        }

		else if (expression.getChildCount() == 0) {
            // Leaves are tried in a fixed order: type 768 pushes null, then constants, workflow
            // variables, system field names, special variables by id, and finally live-form fields
            // or variables. A workflow variable therefore hides a system field of the same name,
            // because hasLocalVariable is tried first.
            if (expression.getType() == 768) {
                dataStack.push( null);
            } else if (ConstantsUtil.isConstant(expression.getType()) == true) {
                try {
                    Object ret=null;
                    // Version 1.1 strips the quotes and unescapes the text before parsing it.
                    // Older versions parse the raw token text and replace escaped new lines only
                    // when the client's new-line property is on.
                    if(reference.isDelugeVersion1_1()) {
                        String val = (String) oldAndNewModelForNewLineReplacement(ConstantsUtil.removeQuotes(expression.getText()), null, 0, true);
                        ret = DataTypesUtil.getObjectBasedValueDuplicateForNewStringParsing(val, expression.getType(), getReference());
                        dataStack.push(ret);
                    }
                    else {
                        ret = DataTypesUtil.getObjectBasedValue(expression.getText(), expression.getType(), getReference());
                        if(reference.getClientInterface().isNewLinePropertyEnabled()) {
                            ret=replaceNewLine(ret, expression, 6);
                        }
                        dataStack.push(ret);
                    }
                    // The check runs after the push, so the literal is already on the stack when
                    // the error is filed. Example: with errorStringLength 2,000,000, a
                    // 1,500,000-character literal is only logged, while a 2,500,000-character one
                    // is also reported as over the limit.
                    if(ret instanceof String && ((String) ret).length() > STRING_LENGTH)
                    {
                        if(errorStringLength != null && ((String) ret).length() > errorStringLength)
                        {
                            ErrorConstants.fileError(101, "stringlimit", "stringlimitMsg" ,new String[]{String.valueOf(errorStringLength)}, expression.getLine());
                        }
                        // The custom log field is added and removed around this single log call,
                        // so only that record carries the length.
                        ClientServiceFactory.getInstance().addCustomLogs("_c_stringlength",((String) ret).length());
                        LOGGER.log(Level.SEVERE ,"-----String Lenght----{0}",((String) ret).length());
                        ClientServiceFactory.getInstance().removeCustomLogs("_c_stringlength");
                    }
                }
                catch (ExecutionException ee)
                {
                    // An ExecutionException raised without a line (-1) takes the literal's line
                    // before it is filed.
                    if(ee.getLine()==-1)
                    {
                        ee.setLine(expression.getLine());
                    }
                    fileError(ee);
                }
                catch (ParseException pae)
                {
                    // A ParseException while parsing a date literal is reported as an unparsable
                    // date on the literal's line.
                    fileError(115,"unParsableDate","unParsableDateDet",expression.getLine());
                }
            } else if (hasLocalVariable(expression.getText())) {
                // Named workflow variables are read through getVariableValue; see there for how
                // the different kinds of value object are returned.
                dataStack.push(getVariableValue(expression.getText()));
            }else if (!reference.getWfResult().hasVariable(expression.getText()) && ConstantsUtil.isZohoField(expression.getText())) {
                // Reached only when no workflow variable has this name and the ConstantsUtil check
                // accepts it. The tree is logged and the name is then evaluated as a system
                // property.
                try{
                LOGGER.log(java.util.logging.Level.SEVERE,expression.toStringTree());
                } catch (Exception e){
                    LOGGER.log(Level.SEVERE,"log check");
                }

                Object val;
                val = evalSystemProperty(expression);
                dataStack.push(val);
            }
           else if(expression.getType() == 815 && this.reference.getSpecialVariableFactory()!=null && this.reference.getSpecialVariableFactory().hasSpecialVariable(Long.valueOf(expression.getText())))
            {
                Object val;
                val = this.reference.getSpecialVariableFactory().getSpecialVariable(Long.valueOf(expression.getText())).getSpecialValue();
                dataStack.push(val);
            }
            else {

                // With a live form, type 815 leaves read that form's field, the name formdata
                // yields an HTML summary from getFieldNamesVsValues, and other names are read as
                // variables. A failure is logged and nothing is pushed, so the enclosing call sees
                // null.
                if(reference.getRunTimeForm() != null){
                    try {
                        if(expression.getType()==815)
                        {
                            Object val = getFieldValue(Long.valueOf(expression.getText()));
                            dataStack.push(oldAndNewModelForNewLineReplacement(val, expression, 7, false));
                        }
                        else if("formdata".equals(expression.getText())){
                            // Both arguments are null, so the summary is rendered from the live
                            // form.
                            dataStack.push(getFieldNamesVsValues(null,null));
                        }
                        else{
                            dataStack.push(getVariableValue(expression.getText()));
                        }
                    }
                    catch (Exception e){
                        LOGGER.log(Level.SEVERE,"Error on fetching form details :: {0}",e.getMessage());
                    }
                }
                else{
                    dataStack.push(getVariableValue(expression.getText()));
                }
            }
        } else if ((expression.getChildCount() == 1 && expression.getType() == 754)|| (expression.getChildCount() == 2 && OperatorConstants.isBooleanOpr(expression.getType()))) {
            boolean result = evaluateCriteria(expression);
            dataStack.push(result);
        } else if (expression.getChildCount() == 2) {
            // Children are evaluated left then right on the same stack. Each child pushes at most
            // one value, and that value is popped at once, so the pair cannot mix with values left
            // by earlier siblings. Operators that are not arithmetic push nothing, so the result
            // is null.
            int oprType = OperatorConstants.getOperatorForLexerType(expression.getType());
            Object leftVal = null;
            Object rightVal = null;
            int newDepth = 0;
            if (expression.getType() == 748) {
                newDepth = depth + 1;
            }
            evaluateExpression((CommonTree) expression.getChild(0), dataStack, newDepth);
            if (!dataStack.isEmpty()) {
                leftVal =  dataStack.pop();
            }
            evaluateExpression((CommonTree) expression.getChild(1), dataStack, newDepth);
            if (!dataStack.isEmpty()) {
                rightVal =  dataStack.pop();
            }

            if (OperatorConstants.isArithmeticOperator(oprType)) {
                Object val = evalArithmetic(leftVal, rightVal, oprType, expression, newDepth);
                dataStack.push(val);
            }
        }
       
    }

/**
 * Resolves the value object's first record with getEntity and maps it using the value object's
 * reference form.
 */
public HashMap<String, Object> entityToHashMap(ValueInterface valObj){
            Entity currentEntity = getEntity(valObj);
            NView nview = valObj.getReferenceForm();
            HashMap resultMap = entityToHashMap(currentEntity, nview);
        return resultMap;
}

    /**
     * Builds a map from link name to value for one record. Lookups and non-inline select fields
     * are resolved through getLookupEntity on the referenced form. Lookups always get the resolved
     * value, while selects keep the raw relation value when that value is null, empty text or an
     * empty list. Group fields become nested maps of sub-field link names to their non-null
     * values, and other fields go through getHandledValue. Notes components and components without
     * a column are skipped.
     */
    public HashMap<String, Object> entityToHashMap(Entity currentEntity, NView nview) {
        List<NViewComponent> components = nview.getNViewComponents();
        HashMap resultMap = new HashMap<String, Object>();
        for (NViewComponent nviewComp : components) {
            if (!nviewComp.isNotesComponent() && nviewComp.getColumnName() != null) {
                if (nviewComp.isLookup() || (nviewComp.isSelectComponent() && !nviewComp.isInlineComponent())) {
                    List<Entity> entities = new ArrayList<>();
                    entities.add(currentEntity);
                    Object value = null;
                    try {
                        // Reads only the first of the given entities (fromAllEntities false), from
                        // stored rather than current records. A failure is logged and leaves the
                        // value null.
                        value = getValue(getLookupEntity(nviewComp.getRefNView(), nviewComp, entities,false,false), nviewComp.getColumnName());
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO,e.getMessage(), e);
                    }
                    Object relValue = currentEntity.getValue(nviewComp.getRelTableName());
                    if ((nviewComp.isLookup() || (!"".equals(relValue) && relValue != null && !((relValue instanceof List) && ((List) relValue).isEmpty())))) {
                        resultMap.put(nviewComp.getLinkName(), value);
                    } else {
                        resultMap.put(nviewComp.getLinkName(), relValue);
                    }
                }
                else if(nviewComp.isGroupField()){

                    List<Entity> entities = new ArrayList<>();
                    entities.add(currentEntity);
                    String columnName = nviewComp.getColumnName();
                    Map compositeMap =new HashMap<>();
                    // Without a stored group PK the field maps to an empty map. Otherwise the
                    // first entity returned by getCompositeFieldEntities supplies the sub-field
                    // values.
                    if(currentEntity.getValue(columnName)!=null) {
                        Entity compositeEntity = getCompositeFieldEntities(entities, nviewComp, false).get(0);
                        List<NViewComponent> groupComponents = nviewComp.getGroupComponents();
                        for (NViewComponent groupComponent : groupComponents) {
                            Object value=compositeEntity.getValue(groupComponent.getColumnName());
                            if (value != null) {
                                compositeMap.put(groupComponent.getLinkName(), value);
                            }
                        }
                    }
                    resultMap.put(nviewComp.getLinkName(), compositeMap);
                }
                else {
                    resultMap.put(nviewComp.getLinkName(), reference.getExternal().getHandledValue(nviewComp,currentEntity.getValue(nviewComp.getColumnName())));
                }
            }
        }
        return resultMap;
    }
    /**
     * Fills the value-to-PK map of valObj from every entity in the set. The map is keyed by value,
     * so two records with the same value leave only the PK read last. Entities lacking the column
     * map null to their PK. When the component asks for validated values, each value passes
     * through getHandledValue first, and a failure there keeps the raw value.
     */
    public void addValuesVsPks(EntitySet entityset, String columnName, ValueInterface valObj) {
        Map valuesVsPks =  valObj.getValuesVsPks();
        NViewComponent nviewComponent = valObj.getNViewComponent();
        for(Long pk: entityset.getPKs()) {
            Entity entity = entityset.getEntity(pk);
            Object value = entity.hasColumn(columnName) ? entity.getValue(columnName) : null;
            if (nviewComponent.isValidatedValueNeeded()) {
                try {
                    value = reference.getExternal().getHandledValue(nviewComponent, value);
                } catch (Exception e) {
                    LOGGER.log(Level.INFO,e.getMessage(), e);
                }
            }
            valuesVsPks.put(value, pk);
        }
    }

    /**
     * Runs a list function on a lookup value object, keeping its lookup values and PK list in step
     * through valuesVsPks. With a live form, the new PK list is then written into the current
     * entity's relation column when the lookup belongs to that form. A workflow variable that has
     * no lookup values yet receives this object's list. Only remove and sort return a value; the
     * other functions return null.
     */
    public Object valObjectListTasks(String functionName, ValueInterface valObj, Object arg, CommonTree functionTree) {

        Object returnval = null;
        List ids = new ArrayList();

        NView refForm = valObj.getReferenceForm();

        NViewComponent lookupComp = valObj.getNViewComponent();
        NViewComponent referenceComp = null;

        if (lookupComp != null) {
            // The component reached from the lookup through its referenced component id. Its
            // column is what values given by the user are matched against.
            referenceComp = lookupComp.getNextComponent(lookupComp.getRefNViewComp());

        } else {
            // A value object without a component is not a fetched lookup collection, and the error
            // names the function that was called.
            fileError(102, "mismatchDataTypeExp", "fetchedcollectionerror", new String[]{functionName}, functionTree.getLine());
        }

        String columnName = referenceComp.getColumnName();

        String refColumn = refForm.getBasedIDColumn();
        boolean isNonDefaultRef = false;
        if (!columnName.equals(refColumn)) {
            isNonDefaultRef = true;
        }

        Map valuesVsPks = valObj.getValuesVsPks();

        // arg is normalised into ids: a list contributes all its elements, any other non-null
        // value one element, and null none.
        if (arg != null) {
            if (arg instanceof List) {
                ids.addAll((List) arg);
            } else {
                ids.add(arg);
            }
        }

        if (valObj.getLookupFieldValues() == null) {
            valObj.setLookupFieldValues(new ArrayList());
        }

        // Values already in valuesVsPks reuse their PK, which is added only once, while the value
        // itself is always appended. Example: map {A=10} and PKs [10]; add(A) leaves the PKs at
        // [10] and appends a second A. Unknown values are looked up in the referenced table by the
        // reference column. Their entities are added to the runtime form's entity set before the
        // PKs, value map and values are extended.
        if (functionName.equalsIgnoreCase("add") || functionName.equalsIgnoreCase("addAll")) {

            List userGivenIDs = new ArrayList();
            Iterator iter = ids.iterator();
            List pkVals = valObj.getPKs();
            while (iter.hasNext()) {
                Object id = iter.next();
                if (valuesVsPks.containsKey(id)) {
                    Object pk = valuesVsPks.get(id);
                    if (!pkVals.contains(pk)) {
                        pkVals.add(pk);
                    }
                    valObj.getLookupFieldValues().add(id);
                } else {
                    userGivenIDs.add(id);
                }
            }

            if (userGivenIDs.size() > 0) {
                // Only the values not already mapped reach the database, in one lookup for the
                // whole batch.
                List<Entity> entities = reference.getExternal().getEntityForHardCodedValues(refForm.getTableName(), referenceComp.getColumnName(), userGivenIDs);
                EntitySet entitySet = EntitySet.getInstance();
                entitySet.addEntities(entities);
                List<Long> hardCodedPKs = entitySet.getValues(refForm.getPk());
                List<Long> hardCodedIDs = entitySet.getValues(referenceComp.getColumnName());
                getReference().getRunTimeApp(refForm.getAppID()).getForm(refForm.getFormID()).getEntitySet().addEntities(entities);
                valObj.getPKs().addAll(hardCodedPKs);
                addValuesVsPks(entitySet, referenceComp.getColumnName(), valObj);
                valObj.getLookupFieldValues().addAll(hardCodedIDs);
            }


        } else if (functionName.equalsIgnoreCase("clear")) {
            // clear empties both lists but leaves valuesVsPks untouched, so later adds of known
            // values still reuse their PKs.
            valObj.getPKs().clear();
            valObj.getLookupFieldValues().clear();

        } else if (functionName.equalsIgnoreCase("removeAll")) {

            // Each known value drops its PK, then every occurrence of each value is removed from
            // the lookup values.
            Iterator iter = ids.iterator();
            List<Long> pkVals = valObj.getPKs();
            while (iter.hasNext()) {
                Object id = iter.next();
                if (valuesVsPks.containsKey(id)) {
                    pkVals.remove(valuesVsPks.get(id));
                }
            }
            valObj.getLookupFieldValues().removeAll(ids);
        } else if (functionName.equalsIgnoreCase("removeElement")) {

            // The PK is kept while the value occurs more than once. Example: values [A, B, A] and
            // removeElement(A) keep A's PK and remove only the first A, leaving [B, A].
            boolean hasMoreOccurance = valObj.getLookupFieldValues().indexOf(arg) < valObj.getLookupFieldValues().lastIndexOf(arg);
            if (!hasMoreOccurance) {
                Iterator iter = ids.iterator();
                List<Long> pkVals = valObj.getPKs();
                while (iter.hasNext()) {
                    Long id = (Long) iter.next();
                    if (valuesVsPks.containsKey(id)) {
                        pkVals.remove(valuesVsPks.get(id));
                    }
                }
            }
            valObj.getLookupFieldValues().remove(arg);
        } else if (functionName.equalsIgnoreCase("remove")) {
            // arg is read as a zero-based index. An empty list, or an index at or past the size,
            // is reported before the value is read. Example: values [A, B, A] and remove(0) remove
            // the first A and return it, keeping A's PK because another A remains.
            int index = new Long(arg.toString()).intValue();
            if (valObj.getLookupFieldValues().isEmpty()) {
                fileError(102, "invalidValueExp", "functionappiledonNullErr", new String[]{functionName}, functionTree.getLine());
            } else if (valObj.getLookupFieldValues().size() <= index) {
                fileError(102, "indexOutOfBoundsExcep", "indexGreaterMessage", new String[]{arg.toString()}, functionTree.getLine());
            }
            ids = new ArrayList();
            arg = valObj.getLookupFieldValues().get(index); //Get removed Object value
            ids.add(arg);

            boolean hasMoreOccurance = valObj.getLookupFieldValues().indexOf(arg) < valObj.getLookupFieldValues().lastIndexOf(arg); // keep the PK while the value still occurs elsewhere in the list
            if (!hasMoreOccurance) {
                List<Long> pkVals = valObj.getPKs();
                Iterator<Object> iter = ids.iterator();
                while (iter.hasNext()) {
                    Object id = iter.next();
                    if (valuesVsPks.containsKey(id)) {
                        pkVals.remove(valuesVsPks.get(id));
                    }
                }
            }
            returnval = valObj.getLookupFieldValues().remove(index);
        } else if (functionName.equalsIgnoreCase("sort")) {
            // null or true sorts ascending, false descending. The PK list is then rebuilt in the
            // order of the distinct sorted values. Example: values [C, A, C] with A→1 and C→3 give
            // values [A, C, C] and PKs [1, 3]. A copy of the sorted values is returned.
            if ((arg == null) || (boolean) arg == true) {
                Collections.sort((List) valObj.getLookupFieldValues());
            } else {
                Collections.sort(valObj.getLookupFieldValues(), Collections.reverseOrder());
            }
            returnval = new ArrayList(valObj.getLookupFieldValues());
            List pks = new ArrayList();
            for (Object pk : valObj.getLookupFieldValues().stream().distinct().collect(Collectors.toList())) {
                pks.add(valuesVsPks.get(pk));
            }
            valObj.getPKs().clear();
            valObj.getPKs().addAll(pks);
        }

        // With a live form, the edited PKs are pushed back into its current record below.
        if (reference.getRunTimeForm() != null) {
            RunTimeForm liveForm = reference.getRunTimeForm();
            NView nview = null;
            try {
                nview = reference.getSymbolTable().getNView(liveForm.getFormID());
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }
            // Writes only when the live form contains this lookup, the current entity already has
            // the relation column, and the value object is not an old value.
            if (nview.hasNViewComp(lookupComp.getComponentID()) && reference.getRunTimeForm().getCurrentEntity().hasColumn(lookupComp.getRelTableName()) && !valObj.isOldValue()) {
                reference.getRunTimeForm().getCurrentEntity().addOrUpdateColumn(lookupComp.getRelTableName(), valObj.getPKs());
            }

            // Applies when the function was called on a plain workflow variable rather than a 815
            // field id or a 28 fetch node, and that variable has no lookup values yet. It then
            // gets this object's list, or null when that list is empty.
            if (functionTree.getChild(0) != null && functionTree.getChild(0).getType() != 815 && functionTree.getChild(0).getType() != 28 && getWFResult().hasVariable(functionTree.getChild(0).getText())) {
                String variableName = functionTree.getChild(0).getText();
                ValueInterface variableObj = getWFResult().getValueObject(variableName);
                if (variableObj.getLookupFieldValues() == null) {
                    LOGGER.log(Level.SEVERE, "Enters 'if' check :: variableObj.getLookupFieldValues() == null");
                    variableObj.setLookupFieldValues(valObj.getLookupFieldValues().isEmpty() ? null : valObj.getLookupFieldValues());
                }
            }
        }

        return returnval;
    }

    /**
     * Evaluates a fetch that names one field (type 48). The query from getExecutableQuery is
     * limited to one row unless isList is true, and the values are read from the table that holds
     * the field. Lookup, subform and group fields return LocalValueObject wrappers with PKs; other
     * fields return one value or a list. Version 1.1 delegates to DSFetchUtil. SQL errors are
     * filed, and other failures are logged and give null.
     */
    private Object evalFetchFieldData(CommonTree expression, boolean isList) {
        if (reference.isDelugeVersion1_1()) {
            try {
                Object test = DSFetchUtil.getEvalData(expression, isList, this.getReference());
                return test;

            } catch (SQLException sex) {
                LOGGER.log(Level.SEVERE, "SQLException:", sex);
                ErrorConstants.fileError(104, "sqlErrorCause", "sqlException",expression.getLine());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while evalfetchfieldData: ", e);
            }
            return null;
        }
                // The first child of type 26 carries the form id as its own first child; the
                // field's component id is the node's second child.
                CommonTree doTree = (CommonTree) expression.getFirstChildWithType(26);

        Long formID = Long.valueOf(doTree.getChild(0).getText());

        try {
                 NView refForm = getReference().getSymbolTable().getNView(formID);

            Long formCompID = Long.valueOf(expression.getChild(1).getText());
            NViewComponent nviewComp = refForm.getNViewCompDetail(formCompID);

            HashMap<String, EntitySet> resultSet = null;
            Query qry = null;
            try {
                qry = getExecutableQuery(expression, null, !isList);
                resultSet = getReference().getQueryInterface().fetchRecords(qry, getReference());
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "COMBINED VALUE::EXEC QUERY:::: ", ex);
                throw ex;
            }

            String columnName = nviewComp.getColumnName();

                    String tableName = qry.getTable().getTableName();
            String parentTable = tableName;

            List<Long> mainFormPKs = null;

            // The field's values live in another table for multi-file fields (the nested form) and
            // for related or group fields (the referenced form). parentTable keeps the main table
            // so the main rows can still be read.
            if (nviewComp.isMultiFileComponent()) { //multi file upload component
                tableName = nviewComp.getNestedFormCompBean().getNView().getTableName();
            } else if (Util.isRelatedComponent(nviewComp) || nviewComp.isGroupField()) {
                tableName = nviewComp.getRefNViewTableName();
            }

            EntitySet entitySet = resultSet.get(tableName);

                    // start stats
                    try {
                        // Statistics only. Sizes above 5,000, 10,000 and 25,000 each add a log
                        // line, so a size of 30,000 logs three times.
                        if (entitySet != null && entitySet.hasEntity()) {
                            int size = (entitySet.getEntityElements() == null) ? 0 : entitySet.getEntityElements().size();
                            if (size > 5000) {
                                LOGGER.log(Level.SEVERE, "pks fetched for getall2::: element size exceeds 5000 :: size :: {0} ", size);
                            }
                            if (size > 10000) {
                                LOGGER.log(Level.SEVERE, "pks fetched for getall2::: element size exceeds 10000 :: size :: {0} ", (size / 5000));
                            }
                            if (size > 25000) {
                                LOGGER.log(Level.SEVERE, "pks fetched for getall2::: element size exceeds 25000 :: size :: {0} ", (size / 5000));
                            }
                        }
                    } catch (Exception z) {
                        LOGGER.log(Level.SEVERE, "Error Occured while taking Stats");
                    }

            List values = null;

            if (entitySet != null && entitySet.hasEntity()) {

                List<Entity> entities = null;

                // A group field returns a value object over the form. It holds the PKs of the
                // composite rows, the composite text of each parent row in order, and the parent
                // PKs as main form PKs.
                if(nviewComp.isGroupField()){
                    ValueInterface valObj = LocalValueObject.getInstance(nviewComp.getNView());
                    valObj.setNViewComponent(nviewComp);

                    valObj.setPKs(entitySet.getPKs());
                    EntitySet parentEntitySet = resultSet.get(parentTable);

                    entities = parentEntitySet.getEntity(parentEntitySet.getPKs());
                    List<Entity> Group_Entities = getCompositeFieldEntities(entities, nviewComp, false);
                    values = getCompositeFieldsInOrder(Group_Entities, nviewComp);

                    valObj.setValue(values);
                    valObj.setLookupFieldValues(values);

                    mainFormPKs = parentEntitySet.getPKs();
                    valObj.setMainFormPKs(mainFormPKs);

                    if (isList) {
                        loggersForGetallAndDistinct(values.size(), "INLINE_FETCH", nviewComp.getComponentType(), BuiltInUtil.GET_ALL.toUpperCase(), ConstantsUtil.fetchFieldsLoggers.FIELD.getDescription());
                    }
                    return valObj;
                }

                boolean hasSecondRefComp = false;
                NViewComponent secRefComp = null;
                // Related and multi-file fields walk the fetched parent rows and collect
                // referenced records. A list of PKs is resolved through getEntities on stored
                // records, and a single Long comes from the runtime form's entity set. A third
                // child of type 815 names a field on the referenced form whose values are read
                // instead.
                if (Util.isRelatedComponent(nviewComp) || nviewComp.isMultiFileComponent()) {
                    NView refNView = nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getNView() : nviewComp.getRefNView();
                    EntitySet parentEntitySet = resultSet.get(parentTable);
                    List<Long> mainFormFetchedPks = resultSet.get(parentTable).getFetchedPKs();

                    if ((expression.getChild(2) != null) && (expression.getChild(2).getType() == 815)) {
                        hasSecondRefComp = true;
                        Long refCompID = Long.valueOf(expression.getChild(2).getText());
                        secRefComp = refNView.getNViewCompDetail(refCompID);
                    }

                    List<Entity> parentEntities = parentEntitySet.getEntity(mainFormFetchedPks);
                    entities = new ArrayList<>();
                    Iterator<Entity> iter = parentEntities.iterator();
                    while (iter.hasNext()) {
                        Entity entity = iter.next();
                        Object iterVal = null;
                        if (nviewComp.isMultiFileComponent()) {
                            iterVal = entity.getValue(nviewComp.getNestedFormCompBean().getNView().getPk());
                        } else {
                            iterVal = entity.hasColumn(nviewComp.getRelTableName()) ? entity.getValue(nviewComp.getRelTableName()) : null;
                        }
                        if (iterVal instanceof List) {
                            List<Long> listPKs = (List) iterVal;
                            entities.addAll(getEntities(refNView, listPKs, false));
                        } else if (iterVal instanceof Long) {
                            entities.add(reference.getRunTimeApp(refNView.getAppID()).getForm(refNView.getFormID()).getEntitySet().getEntity((Long) iterVal));
                        }
                    }
                    // With a second component the values come from that component, otherwise from
                    // the related field itself, and each passes through getHandledValue.
                    values = getHandledValueFromEntities(entities, hasSecondRefComp ? secRefComp : nviewComp);
                }

                // Fields that are not related take their values straight from the fetched entity
                // set, skipping rows without the column.
                values = (values != null) ? values : getHandledValueFromEntitySet(entitySet, nviewComp);

                if (!values.isEmpty()) {

                                    // Multi-select user values arrive as one list per row and are
                                    // flattened by getMultiSelectUserValues.
                                    values = nviewComp.isMultiSelectUsersField() ? getMultiSelectUserValues(values, isList) : values;

                    if (isList) {
                        if (hasSecondRefComp){
                            if (nviewComp.isSubForm()){
                                loggersForGetallAndDistinct(values.size(),"INLINE_FETCH",secRefComp.getComponentType(),BuiltInUtil.GET_ALL.toUpperCase(),ConstantsUtil.fetchFieldsLoggers.SUBFORM_SUBFIELD.getDescription());
                            }else if (nviewComp.isLookup()){
                                loggersForGetallAndDistinct(values.size(),"INLINE_FETCH",secRefComp.getComponentType(),BuiltInUtil.GET_ALL.toUpperCase(),ConstantsUtil.fetchFieldsLoggers.LOOKUP_SUBFIELD.getDescription());
                            }else{
                                loggersForGetallAndDistinct(values.size(),"INLINE_FETCH",secRefComp.getComponentType(),BuiltInUtil.GET_ALL.toUpperCase(),ConstantsUtil.fetchFieldsLoggers.UNKNOWN_FIELD.getDescription());
                            }
                        }else{
                            loggersForGetallAndDistinct(values.size(), "INLINE_FETCH", nviewComp.getComponentType(), BuiltInUtil.GET_ALL.toUpperCase(), ConstantsUtil.fetchFieldsLoggers.FIELD.getDescription());
                    }
                    }
                                                // A single value is returned only when isList is
                                                // false and the field cannot hold several values.
                                                // Example: one fetched text value [x] gives x, while
                                                // a multi-select field keeps the list.
                                                Object val = (!isList && !nviewComp.isMultiSelectComponent() && !nviewComp.isMultiSelectUsersField() && !nviewComp.isMultiFileComponent()) ? values.get(0) : values;



                    // A lookup or subform field without a second component is wrapped so later
                    // code can reach the referenced records. The wrapper holds the PKs of the
                    // collected entities, the parent rows' PKs, and a value map keyed by the
                    // referenced display column.
                    if ((nviewComp.isLookup() || nviewComp.isSubForm()) && !hasSecondRefComp) {
                        EntitySet lookupFetchedEntitySet = EntitySet.getInstance();
                        lookupFetchedEntitySet.addEntities(entities);
                        ValueInterface valObj = LocalValueObject.getInstance(nviewComp.getRefNView());
                        valObj.setValue(val);
                        valObj.setNViewComponent(nviewComp);


                        mainFormPKs = resultSet.get(parentTable).getPKs();
                        valObj.setMainFormPKs(mainFormPKs);
                        valObj.setPKs(lookupFetchedEntitySet.getPKs());
                        addValuesVsPks(lookupFetchedEntitySet, nviewComp.getRefNView().getNViewCompDetail(nviewComp.getRefNViewComp()).getColumnName(), valObj);
                        valObj.setLookupFieldValues(values);
                        return valObj;
                    }

                    return val;
                } else {
                    return null;
                }
            } else {
                // With no rows, lookups and single-valued fields give null. Multi-select fields,
                // and select fields when isList is true, give an empty list.
                if (nviewComp.isLookup() || (!(nviewComp.isMultiSelectComponent() || (isList && nviewComp.isSelectComponent())))) {
                    if (nviewComp.isMultiSelectComponent()) {
                        LOGGER.log(Level.SEVERE, "multiselect return null");
                    }
                    return null;
                } else {
                    return new ArrayList();
                }
            }

                } catch (SQLException sex) {
                    LOGGER.log(Level.SEVERE, "SQLException:", sex);
                    ErrorConstants.fileError(104, "sqlErrorCause", "sqlException",expression.getLine());
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,
                            "Exception due to corrupted criteria : Migration : " + e.getMessage(), e);
                }
        return null;
    }

    /**
     * Unlike getHandledValueFromEntitySet, entities are not checked for the column before reading.
     * Multi-file fields read the nested bean's column.
     */
    private List getHandledValueFromEntities(List<Entity> entities, NViewComponent nviewComp) {
        String columnName = nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getColumnName() : nviewComp.getColumnName();
        List values = new ArrayList<>();
        Iterator<Entity> iter = entities.iterator();
        while (iter.hasNext()) {
            values.add(reference.getExternal().getHandledValue(nviewComp, iter.next().getValue(columnName)));
        }
        return values;
    }

    /**
     * Entities that lack the column are skipped, so the result can be shorter than the set.
     */
    private List getHandledValueFromEntitySet(EntitySet entitySet, NViewComponent nviewComp) {
        String columnName = nviewComp.getColumnName();
        List values = new ArrayList<>();
        Iterator<Entity> iter = entitySet.getEntities();
        while (iter.hasNext()) {
            Entity entity = iter.next();
            if (entity.hasColumn(columnName)) {
                values.add(reference.getExternal().getHandledValue(nviewComp, entity.getValue(columnName)));
            }
        }
        return values;
    }

    /**
     * Evaluates a record fetch (type 19) into a LocalValueObject over the fetched form, holding
     * every matched PK; no rows give an empty PK list. No range is set on the query. SQL errors
     * are filed, and other failures are logged and give null. Version 1.1 delegates to
     * DSFetchUtil.
     */
    private ValueInterface evalFetch(CommonTree expression) {
        if (reference.isDelugeVersion1_1()) {
            try {
                ValueInterface valob = DSFetchUtil.evalFetch(expression, reference);
                return valob;

            } catch (SQLException sex) {
                LOGGER.log(Level.SEVERE, "SQLException:", sex);
                ErrorConstants.fileError(104, "sqlErrorCause", "sqlException",expression.getLine());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception due to evalFetch: ", e);
            }
            return null;
        }
        CommonTree doTree = (CommonTree) expression.getFirstChildWithType(26);
        Long formID = Long.valueOf(doTree.getChild(0).getText());

        ValueInterface valObj = null;

                try {
                    NView refForm = getReference().getSymbolTable().getNView(formID);
                    valObj = LocalValueObject.getInstance(refForm);

                    Query qry = getExecutableQuery(expression, null, false);
                    HashMap<String, EntitySet> resultSet = getReference().getQueryInterface().fetchRecords(qry, getReference());
                    EntitySet entitySet = resultSet.get(qry.getTable().getTableName());
                    if (entitySet != null && entitySet.hasEntity()) {
                        valObj.setPKs(entitySet.getPKs());
                    } else {
                        valObj.setPKs(new ArrayList());
                    }

                } catch (SQLException sex) {
                    LOGGER.log(Level.SEVERE, "SQLException:", sex);
                    ErrorConstants.fileError(104, "sqlErrorCause", "sqlException",expression.getLine());
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    valObj = null;
                }
        return valObj;
    }

    /**
     * The first child is the variable name; for DotType variables its own first child is the key.
     * Only DotType variables are read by key here, and every other head, fields and record
     * variables included, takes the full fetch path.
     */
    private Object evalDotExpression(CommonTree expression, boolean isList) {

        CommonTree fetchDet = (CommonTree) expression.getChild(0);

        String fetVarName = fetchDet.getText();

        ValueInterface valObj = getWFResult().getValueObject(fetVarName);

        if(valObj != null && valObj.isDotType()){
            return ((DotType)valObj.getValue()).getValue(fetchDet.getChild(0).getText());
        }else {
            return evalFetchFieldValue(expression,isList);
        }


    }

    /*
     * This class will get the values of a field and evaluate any expression.
     */

    /**
     * Evaluates a fetch expression such as a field path, a response object attribute or a special variable.
     * @param expression Expression to be evaluated.
     * @param isList Whether the result is expected as a list.
     * @return Evaluated result.
     */
    private Object evalFetchFieldValue(CommonTree expression, boolean isList) {
        // Version 1.1 delegates to DSFetchUtil and turns any exception into null after logging it.
        if(reference.isDelugeVersion1_1()) {
            Object test;
            try {
                test = DSFetchUtil.getEvalValue(expression, isList, reference);
                return test;
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE,"Exception due to evalfetchfieldValue : ",e);
                return null;
            }
        }
        // Resolution runs in three phases: choose the starting form and entities from the head of
        // the path, walk the intermediate children, then resolve the last child and read its
        // column. Response object attributes and special variables return directly from the first
        // phase.
        CommonTree fetchDet = (CommonTree) expression.getChild(0);
        String fetVarName = fetchDet.getText();
        int pathCount = fetchDet.getChildCount();
        NViewComponent nviewComp = null;
        NViewComponent parentNViewComp = null;
        List<Long> mainFormPKs = null;
        boolean isCurrentEntity = false;

        NView refForm = null;

        List<Entity> entities = new ArrayList<>();

        // 815 is the input prefix token type
        if (fetchDet.getType() == 815) {
            // The head is a field of the live form, so the walk starts from its current record.
            // Fields that are neither group nor custom switch at once to their referenced form's
            // records, and a multi-select field outside a subform forces list mode. Failures are
            // logged and leave the state unresolved.
            try {
                RunTimeForm liveForm = reference.getRunTimeForm();
                Long formID = liveForm.getFormID();
                refForm = reference.getSymbolTable().getNView(formID);
                nviewComp = refForm.getNViewCompDetail(Long.valueOf(fetVarName));
                parentNViewComp = nviewComp;
                isCurrentEntity = nviewComp.isGroupField() || nviewComp.isSubForm();
                if (liveForm.getEntitySet().hasEntity()) {
                    Entity currentEntity = liveForm.getCurrentEntity();
                    entities.add(currentEntity);
                }
                if (!nviewComp.isGroupField() && !nviewComp.isCustomField()) {
                    isList = isList ? isList : ((nviewComp.isMultiSelectComponent()) && (!nviewComp.isSubForm()) ? true : false);
                    entities = getLookupEntity(nviewComp.getRefNView(), nviewComp, entities, isCurrentEntity);
                    refForm = nviewComp.getRefNView();
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }

        } else if (this.getWFResult().getVariables().get(fetVarName) != null
				&& this.getWFResult().getVariables().get(fetVarName).getDataType() != null
				&& this.getWFResult().getVariables().get(fetVarName).getDataType()
						.equals(DataTypes.DelugeType.RESPONSEOBJECT)) {
            // The attribute is the head's first child, lowercased. Names in the set that the
            // object's class does not handle return nothing here and continue to the path walk.
            String fetInvokeVarName = fetchDet.getChild(0).getText().toLowerCase();
			if(responseObjectVariables.contains(fetInvokeVarName)) {
				if(reference.getWfResult().getVariables().get(fetVarName).getValue() instanceof ZiaResponseObject) {
					ZiaResponseObject result = (ZiaResponseObject) reference.getWfResult().getVariables().get(fetVarName).getValue();
					switch(fetInvokeVarName) {
					   case "status":
						   return result.getStatus();
					   case "data":
						   return result.data();
					   case "error":
						   return result.error();
					   case "vendor":
						   return result.vendor();
					   case "usage":
						   return result.usage();
					}
				} else if(reference.getWfResult().getVariables().get(fetVarName).getValue() instanceof InvokeActionResponseObject) {
					InvokeActionResponseObject result = (InvokeActionResponseObject) reference.getWfResult().getVariables().get(fetVarName).getValue();
					switch(fetInvokeVarName) {
					   case "status":
						   return result.getStatus();
					   case "status_code":
						   return result.getStatusCode();
					   case "headers":
						   return result.getHeaders();
					   case "raw_response":
						   return result.getRawResponse();
					}
				} else if(fetInvokeVarName.equals("status") || fetInvokeVarName.equals("headers")) {
					ResponseObject result = (ResponseObject) reference.getWfResult().getVariables().get(fetVarName).getValue();
					// Plain response objects expose only status, boxed as an Integer, and headers.
					return fetInvokeVarName.equals("status") ? Integer.valueOf(result.status()) : result.responseHeaders();
				}
			}
    	}else if (expression.getChild(0).getText().equalsIgnoreCase("THIS") && expression.getChild(0).getChild(0).getText().equalsIgnoreCase("VARIABLES")) {
			// The head has two or three children. With three, the middle child is the group and
			// the last is the name; otherwise the group is $default and the name is the second
			// child.
			CommonTree variableTree = (CommonTree) expression.getChild(0);
			String groupName = "$default", variableName;
			int variableIndex = 1;
			if (variableTree.getChildCount() == 3) {
				groupName = variableTree.getChild(1).getText();
				variableIndex += 1;
			}
			variableName = variableTree.getChild(variableIndex).getText();
			
			if (getReference().getSpecialVariableFactory() != null && getReference().getSpecialVariableFactory().hasSpecialVariable("THIS.VARIABLES", groupName, variableName)) {
				SpecialVariable variable = getReference().getSpecialVariableFactory().getSpecialVariable("THIS.VARIABLES", groupName, variableName);
				return variable.getSpecialValue();
			} else {
				// The message key tells apart a missing variable in the default group, a missing
				// group, and an existing group without the variable.
				String messageKey;
				boolean isDefaultGroup = groupName.equals("$default");
				boolean isGroupExists = (getReference().getSpecialVariableFactory() != null) && getReference().getSpecialVariableFactory().hasGroup(groupName);
				
				if (isDefaultGroup) {
					messageKey = "specialVariableNotExistsError";
				} else if (!isGroupExists) {
					messageKey = "specialVariableGroupNotExistsError";
				} else {
					messageKey = "specialVariableGroupExistsAndVariableNotExistsError";
				}
				
				ErrorConstants.fileError(139, "specialVariableFetchFailed", messageKey, new String[] { "Global Variable", variableName, groupName }, expression.getLine());
			}
		}else if (expression.getChild(0).getText().equalsIgnoreCase("THISAPP") && expression.getChild(0).getChild(0).getText().equalsIgnoreCase("VARIABLES")) {
            // thisapp.variables entries are addressed by the numeric id in the second child of the
            // head.
            if (getReference().getSpecialVariableFactory() != null && getReference().getSpecialVariableFactory().hasSpecialVariable(Long.valueOf(Long.parseLong(expression.getChild(0).getChild(1).getText())))) {
				SpecialVariable variable = getReference().getSpecialVariableFactory().getSpecialVariable(Long.valueOf(Long.parseLong(expression.getChild(0).getChild(1).getText())));
				return variable.getSpecialValue();
			} else {
                ErrorConstants.fileError(139, "specialVariableFetchFailed", "specialVariableFetchFailedError", new String[] { isDreSpecific ? "support@dre.example" : "support@app.example" }, expression.getLine());
			}
        } else if (this.getWFResult().getValueObject(fetVarName) != null) {
            // A workflow variable starts from its reference form and the records behind its PKs. A
            // collection whose component is multi-select forces list mode.
            refForm = this.getWFResult().getReferenceForm(fetVarName);

            ValueInterface valObj = this.getWFResult().getValueObject(fetVarName);

            nviewComp = valObj.getNViewComponent();
            isList = ((valObj.isCollection() && nviewComp != null && nviewComp.isMultiSelectComponent()) ? true : false) || isList;
            isCurrentEntity = valObj.isCurrentEntity();
            parentNViewComp = nviewComp;
            
            List<Entity> entityObj = getEntities(valObj, fetchDet);
            if(entityObj != null) entities.addAll(entityObj);
        }
        if (pathCount > 4) {
            LOGGER.log(Level.SEVERE, "path count check");
        }
        // Walks every child but the last. Each id is resolved one level below the previous
        // component, or on the reference form for the first step. Example: a.lookup1.lookup2.field
        // has children [lookup1, lookup2, field], so the loop handles lookup1 and lookup2 and
        // leaves field for the code below.
        for (int pathInd = 0; pathInd < (pathCount - 1); pathInd++) {
            String fieldName = fetchDet.getChild(pathInd).getText();
            LOGGER.log(Level.INFO, "EvalFFVaue::::{0}", new Object[]{fieldName});
            
            nviewComp = (nviewComp != null) ? nviewComp.getNextComponent(Long.valueOf(fieldName)) : refForm.getNViewCompDetail(Long.valueOf(fieldName));

            if(nviewComp.isLookup()) {
                LOGGER.log(Level.INFO, "EvalFFVaue::::isLookup");
                // After crossing a lookup the records come from stored entities, not current ones.
                // The next child's id is passed along so the referenced records can be checked for
                // that field.
                isCurrentEntity = false;
                Long compid = null;
                if (fetchDet.getChild(pathInd + 1) != null) {
                    compid = Long.parseLong(fetchDet.getChild(pathInd + 1).getText());
                }
                entities = getLookupEntity(nviewComp.getRefNView(), nviewComp, entities, isList, isCurrentEntity, compid);
            }
			
            // Group and custom fields have their values pulled in through the parent component's
            // referenced app before they can be read. A data access failure is only logged.
            if ((nviewComp.isGroupField() || nviewComp.isCustomField()) && parentNViewComp != null) {
				try {
					entities = this.getReference().getExternal().populateRelatedValues(getReference().getRunTimeApp(parentNViewComp.getRefNView().getAppID()), parentNViewComp, nviewComp, entities, isCurrentEntity);
				} catch (DataAccessException dae) {
                    LOGGER.severe(" Unable to get lookup entity for the field : "+ parentNViewComp.getRelTableName() + dae.getMessage());
				}
			}

            isList = isList ? isList : ((nviewComp.isMultiSelectComponent()));

            LOGGER.log(Level.INFO, "EvalFFVaue::::isList {0}", new Object[]{nviewComp.getComponentID()});
            parentNViewComp = nviewComp;
        }

        // Stays true only when the walk ended on a custom field. In that case the last child is a
        // custom column name rather than a component id.
        boolean isCustomField = true;

        if (nviewComp == null || !nviewComp.isCustomField()) {
			// The last child is resolved like the intermediate ones, either below the current
			// component or on the reference form.
			Long childVarName = Long.valueOf(fetchDet.getChild(pathCount - 1).getText());
			nviewComp = nviewComp != null ? nviewComp.getNextComponent(childVarName) : refForm.getNViewCompDetail(childVarName);
			isCustomField = false;
        }
        
        try {
            boolean isInputPrefix = fetchDet.getType() == 815;
            // Logging only. It flags a file-based field read from a ROW variable, a subform input
            // or a current-entity variable during an action for which RestrictionUtil does not
            // allow file paths.
            if (pathCount == 1 && (fetVarName.equalsIgnoreCase("ROW") || (isInputPrefix && parentNViewComp != null && parentNViewComp.isSubForm()) || (this.getWFResult().getValueObject(fetVarName) != null && this.getWFResult().getValueObject(fetVarName).isCurrentEntity())) && !RestrictionUtil.isFilePathAllowedAction(reference.getExternal().getSystemProperties().getActionType()) && nviewComp.isFileBasedComponent()) {
                LOGGER.log(Level.SEVERE, "[FILE PATH LOGGER] File Based component used before Form Submit");
            }
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "[FILE PATH LOGGER] Exception while printing loggers");
        }

        String columnName = null;
        
        //? Set entity as per new reference component 
        if (nviewComp.isLookup() || ((nviewComp.isSelectComponent() || nviewComp.isMultiFileComponent()) && !nviewComp.isInlineComponent())) {
            // Lookups, non-inline selects and multi-file fields are read from their referenced
            // form. Inside this branch, current-entity mode survives only for subforms.
            isCurrentEntity = nviewComp.isLookup() || nviewComp.isSelectComponent() || nviewComp.isMultiFileComponent() ? (nviewComp.isSubForm() ? isCurrentEntity : false) : isCurrentEntity;
            entities = getLookupEntity(nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getNView() : nviewComp.getRefNView(), nviewComp, entities, isList, isCurrentEntity);
        }

        // columnName is still null at this point, so it becomes the nested bean's column for
        // multi-file fields and the component's column otherwise.
        columnName = columnName != null ? columnName : nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getColumnName() : nviewComp.getColumnName();
        
        //? Set isList if multiselect is true
        isList = isList ? isList : (nviewComp.isMultiSelectComponent());

        if(nviewComp.isFileBasedComponent()) {
            LOGGER.log(Level.SEVERE, "File Based component usage {0}", nviewComp.getComponentType());
        }

        //? Populate related values of existing entity
        if (parentNViewComp != null && parentNViewComp.isLookup() && columnName != null) {
			// After a lookup step, the final field's related values are populated on the
			// referenced records so that its column can be read.
			try {
				entities = this.getReference().getExternal().populateRelatedValues(getReference().getRunTimeApp(parentNViewComp.getRefNView().getAppID()), parentNViewComp, nviewComp, entities, isCurrentEntity);
			} catch (DataAccessException dae) {
				LOGGER.severe(" Unable to get lookup entity for the field : "+ parentNViewComp.getRelTableName() + dae.getMessage());
			}
		}
        
        List<Entity> groupEntities = null;
		// Group handling applies when the field itself is a group field, or when its parent is one
		// and the head variable is not already a group-field value object.
		boolean isParentGroupField = parentNViewComp != null && parentNViewComp.isGroupField();
		boolean isGroupFieldValObj = this.getWFResult().hasVariable(fetVarName) && this.getWFResult().getValueObject(fetVarName).isGroupFieldValObj();
		List<?> vals;
		if ((isParentGroupField && !isGroupFieldValObj) || nviewComp.isGroupField()) {
			boolean isGroupField = nviewComp.isGroupField();
			parentNViewComp = isGroupField ? nviewComp : parentNViewComp;
			// mainFormPKs keeps the PKs of the rows that own the composite values.
			mainFormPKs = (List<Long>) (List) getValue(entities, nviewComp.getNView().getPk());
			groupEntities = getCompositeFieldEntities(entities, parentNViewComp, isCurrentEntity);
            
			// A whole group field yields the composite text of each row. A sub-field yields its
			// column for each composite row, with null kept for each row whose group entity is
			// null.
			vals = isGroupField ? getCompositeFieldsInOrder(groupEntities, nviewComp) : getValue(groupEntities, columnName, true);
			if (groupEntities == null) {
				groupEntities = new ArrayList<>();
			}
		} else {
			// Barcode custom fields pass the entities themselves, so getCustomFetchValues can read
			// whatever it needs from them.
			vals = (!nviewComp.isBarCode() || !isCustomField) ? getValue(entities, columnName) : entities;
		}

        if (isCustomField) {
            // The custom column name is the raw text of the last child, for example content.
            String customColumnName = fetchDet.getChild(pathCount - 1).getText();
            
            if(nviewComp.isFileBasedComponent() && customColumnName.equalsIgnoreCase("content")) {
                LOGGER.log(Level.SEVERE, "File Based component Content usage {0}", nviewComp.getComponentType());
                // Reading the content of an audio or video field throws an exception when the
                // external file size limitation is on.
                if(nviewComp.isAudioOrVideoComponent() && reference.getExternal().isFileSizeLimitation()) {
                    String fileType = nviewComp.isVideoComponent() ? "Video" : "Audio";
                    ExecutionException eex = ExecutionException.getInstance(105, "invalidStatementCause", "contentCannotBeFetched", new String[]{nviewComp.getLinkName(), fileType}, expression.getLine());
                    throw eex;
                }
            }

            vals = getReference().getExternal().getCustomFetchValues(nviewComp, customColumnName, (List<Object>) vals, isList);

            LOGGER.log(Level.SEVERE, "[EvalExpression] [evalFetchFieldValue] [CustomField] ::: {0} ::: {1}", new Object[]{nviewComp.getComponentType(), customColumnName});        
            isList = isList ? isList : nviewComp.isMultiSelectUsersField();
            // A single value is returned unless list mode applies or the field is a multi-select
            // users field. An empty or null result is returned as it is.
            Object val = vals != null && vals.size() > 0 && !isList ? vals.get(0) : vals;
            return val;
        }

        List<Object> temp = new ArrayList<>();
            
         // Last fetch
         if(vals != null) {
            // Null and empty-text values are kept as they are; all others go through
            // getHandledValue.
            for(Object value: vals) {
                if(value != null && !value.equals("")) {
                    value = this.reference.getExternal().getHandledValue(nviewComp, value);
                }
                temp.add(value);
            }
            vals = temp;
        }

        vals = nviewComp.isMultiSelectUsersField() ? getMultiSelectUserValues((List<Object>) vals, isList) : vals;

        isList = isList ? isList : (nviewComp.isMultiSelectUsersField() || nviewComp.isMultiFileComponent() ? true : false);
        // Example: vals [x] with isList false gives x, while an empty vals is returned as the
        // empty list, not null.
        Object val = (vals != null) && !vals.isEmpty() && !isList ? vals.get(0) : vals;
        
        if (nviewComp.isLookup() || nviewComp.isSubForm() || nviewComp.isGroupField()) {
            boolean isGroupField = nviewComp.isGroupField();
			// Lookup, subform and group results are wrapped. Group fields use their own form and
			// the composite records; the others use the referenced form and the fetched records.
			ValueInterface valObj = LocalValueObject.getInstance(isGroupField ? nviewComp.getNView() : nviewComp.getRefNView());
            valObj.setNViewComponent(nviewComp);
            valObj.setValue(val);
            valObj.setLookupFieldValues((List) vals);
            if (this.getWFResult().hasVariable(fetVarName)) {
                // Carries the head variable's old-value flag, which valObjectListTasks checks
                // before writing PKs back to the live form.
                valObj.setOldValue(this.getWFResult().getValueObject(fetVarName).isOldValue());
            }
            // Stats
            try {
                if (vals != null && !vals.isEmpty()) {
                    int size = vals.size();
                    if (size > 5000) {
                        LOGGER.log(Level.SEVERE, "lookup pks fetched ::: element size exceeds 5000 :: size :: {0} ", size);
                    }
                    if (size > 10000) {
                        LOGGER.log(Level.SEVERE, "lookup pks fetched ::: element size exceeds 10000 :: size :: {0} ", size/5000);
                    }
                    if (size > 25000) {
                        LOGGER.log(Level.SEVERE, "lookup pks fetched ::: element size exceeds 25000 :: size :: {0} ", size/5000);
                    }
                }
            }catch (Exception y) {
                LOGGER.log(Level.SEVERE, "Error Occured while taking Stats");
            }
            valObj.setMainFormPKs(mainFormPKs);

            if(isGroupField) {
                entities = groupEntities;
            }

            EntitySet es = EntitySet.getInstance();
            es.addEntities(entities);
            valObj.setPKs(es.getPKs());
            valObj.setIsCurrentEntity(isCurrentEntity);
            // The value map is keyed by the referenced form's display column; group fields get
            // none.
            if(!isGroupField && es.hasEntity()) {
                addValuesVsPks(es, nviewComp.getRefNView().getNViewCompDetail(nviewComp.getRefNViewComp()).getColumnName(), valObj);
            }
            return valObj;
        } else if (nviewComp.isSelectComponent() && val == null) {
            // A select field with no value gives an empty list when it is multi-select, and null
            // otherwise.
            val = nviewComp.isMultiSelectComponent() ? new ArrayList<>() : val;
        }


        return val;

    }

	/**
	 * appID or formName.fieldName.fetchField.getAll(),
	 * formName.fetchField.getAll()
	 */
	private Object evaluateFetchFieldForGetAll(CommonTree expression)
	{
		// Handles var.field.getAll() for variables that carry a SelectQuery. The saved query is
		// reused with its range and select columns replaced, so every matched record is read.
		// Input fields, and loop variables without a query, fall back to evalFetchFieldValue in
		// list mode. With the PK restriction on, a variable holding more PKs than the workflow
		// statement limit is an error.
		boolean pkFetchRestrictionEnabled =  getReference().getExternal().isPKRestrictionEnabled();
		int maxStatementLimit = getReference().getSystemProperties().getMaxWorkflowStatementLimit();
		CommonTree fetchDet = (CommonTree) expression.getChild(0);
		String fetVarName = fetchDet.getText();
		if (fetchDet.getType() == 815)
		{
			LOGGER.log(Level.SEVERE, "stats for input.field.Getall :" + " ");
			return evalFetchFieldValue(expression, true);
		}
		NView refForm = getWFResult().getReferenceForm(fetVarName);
		ValueInterface valObj = getWFResult().getValueObject(fetVarName);
		// A variable without a saved query was not filled by a fetch statement, so its field is
		// read from its own records.
		if (valObj != null && valObj.getSelectQuery() == null)
		{
			LOGGER.log(Level.SEVERE, "stats for loopvar.field.Getall :" + " ");
			return evalFetchFieldValue(expression, true);
		}
		if (pkFetchRestrictionEnabled && valObj != null) {
			if (valObj.getPKs() != null && valObj.getPKs().size() > maxStatementLimit) {
				ErrorConstants.fileError(111, "fetchExcepErr", "ErrorWhileFetchingMaxPK", new String[]{"getall"}, expression.getLine());
			}
		}
		//variable.fetchField.getAll()
		Long formCompID = Long.valueOf(fetchDet.getChild(0).getText());
		NViewComponent referredComponent = null;
		NViewComponent nviewComp = refForm.getNViewCompDetail(formCompID);
		try
		{
			SelectQuery selQry = valObj.getSelectQuery();
			// The range and select columns are replaced on the variable's query object before it
			// is run again.
			selQry.removeRange();
			selQry.removeSelectColumns();
			Table mainTable = selQry.getTable();
			// Selects the PK, the based ID column when the form has one, and the field column only
			// for plain fields that are not the based ID column.
			selQry.addSelectColumn(new SelectColumn(mainTable, refForm.getPk()));
			String basedIDColumn = refForm.getBasedIDColumn();
			if (basedIDColumn != null)
			{
				selQry.addSelectColumn(new SelectColumn(mainTable, basedIDColumn));
			}
			String columnName = nviewComp.getColumnName();
			boolean isGroupField = nviewComp.isGroupField();
			if (!Util.isRelatedComponent(nviewComp) && !isGroupField && (basedIDColumn == null || !basedIDColumn.equals(columnName)))
			{
				selQry.addSelectColumn(new SelectColumn(mainTable, columnName));
			}

			HashMap<String, EntitySet> completeEntitySet = getReference().getQueryInterface().fetchRecords(selQry,getReference());

			String tableName = selQry.getTable().getTableName();
			// Lookup and composite fields are read from the referred table; the parent rows stay under parentTable.
			String parentTable = tableName;
			if(Util.isRelatedComponent(nviewComp) || isGroupField) {
				tableName = nviewComp.getRefNViewTableName();
			}

			// getOrDefault with an empty set keeps missing tables from turning into nulls further
			// down.
			EntitySet entitySet = completeEntitySet.getOrDefault(tableName, EntitySet.getInstance());
			EntitySet parentEntitySet = completeEntitySet.getOrDefault(parentTable, EntitySet.getInstance());
			List<Entity> parentEntities = parentEntitySet.getEntity(parentEntitySet.getPKs());
			try {
				if ((entitySet != null) && entitySet.hasEntity()) {
					int size = ((entitySet.getEntityElements() == null) ? 0 : entitySet.getEntityElements().size());
					if(size>5000)
					{	
						LOGGER.log(Level.SEVERE,"pks fetched for getall1::: element size exceeds 5000 :: size :: {0} ",size);
					}	
					if(size>10000) 
					{
						LOGGER.log(Level.SEVERE,"pks fetched for getall1::: element size exceeds 10000 :: size :: {0} ",(size/5000));
					}
					if(size>25000)
					{	
						LOGGER.log(Level.SEVERE,"pks fetched for getall1::: element size exceeds 25000 :: size :: {0} ",(size/5000));
					}	
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Error Occured while taking Stats");
			}
			List<Object> values = null;
			referredComponent = nviewComp;
			NViewComponent secRefComp = null;
			List<Entity> entities = null;
			// Group fields: group.subField.getAll() (second child of type 815) returns the handled
			// sub-field values. group.getAll() returns a value object with the composite text of
			// each row and the composite PKs.
			if (isGroupField)
			{
				LOGGER.log(Level.SEVERE, ":: Address getAll() case ::");
				List<Entity> groupEntities = entitySet.getEntity(entitySet.getPKs());
				int fetchedsize = groupEntities.size();
				// Only logged; exceeding the statement limit does not stop the call.
				if (fetchedsize > maxStatementLimit) {
					LOGGER.log(Level.SEVERE, ":: getall more than statement count :: {0}", new Object[]{fetchedsize});
				}
				// The composite rows are read again from the parent rows, replacing the list taken
				// from the fetched set above.
				groupEntities = getCompositeFieldEntities(parentEntities, nviewComp, valObj.isCurrentEntity());
				if (fetchDet.getChild(1) != null && fetchDet.getChild(1).getType() == 815)
				{
					// composite.subField.getAll()
					LOGGER.log(Level.SEVERE, ":: Address subfield getAll() case ::");
					Long refCompID = Long.valueOf(fetchDet.getChild(1).getText());
					secRefComp = nviewComp.getGroupComponent(refCompID);
					referredComponent = secRefComp;
					values = getValue(groupEntities, referredComponent.getColumnName());
					List<Object> temp = new ArrayList<>();
					if (values != null)
					{
						for (Object eachValue : values)
						{
							if (eachValue != null && !eachValue.equals(""))
							{
								eachValue = reference.getExternal().getHandledValue(nviewComp, eachValue);
							}
							temp.add(eachValue);
						}
						values = temp;
					}
					loggersForGetallAndDistinct(values != null ? values.size() : 0, "FETCH_VARIABLE", secRefComp.getComponentType(),
							BuiltInUtil.GET_ALL.toUpperCase(), ConstantsUtil.fetchFieldsLoggers.GROUP_FIELD_SUBFIELD.getDescription());
					return values;
				}
				ValueInterface groupCompValObj = LocalValueObject.getInstance(nviewComp.getNView());
				values = getCompositeFieldsInOrder(groupEntities, nviewComp);
				loggersForGetallAndDistinct(values != null ? values.size() : 0, "FETCH_VARIABLE", nviewComp.getComponentType(), BuiltInUtil.GET_ALL.toUpperCase(), ConstantsUtil.fetchFieldsLoggers.FIELD.getDescription());
				groupEntities = groupEntities == null ? new ArrayList<>() : groupEntities;
				EntitySet es = EntitySet.getInstance();
				es.addEntities(groupEntities);
				List<Long> groupCompPks = es.getPKs();
				LOGGER.log(Level.SEVERE, ":: a.composite.getAll() case :: {0}", groupCompPks.size());
				groupCompValObj.setNViewComponent(nviewComp);
				groupCompValObj.setPKs(groupCompPks);
				groupCompValObj.setValue(values);
				groupCompValObj.setLookupFieldValues(values);
				return groupCompValObj;
			}
			else if (Util.isRelatedComponent(nviewComp))
			{ 
				// Related fields start from the first-level lookup PKs of the parent rows. A
				// second child of type 815 selects a field on the referenced form.
				LOGGER.log(Level.SEVERE, ":: Lookup Used in getAll ::");
				NView refNView = nviewComp.getRefNView();
				List<Long> firstCompPks = getLookupPksFromEntitySet(nviewComp, parentEntities);
				boolean hasSecondRefComp = false;
				// Only two levels of lookup are handled.
				if (fetchDet.getChild(1) != null && fetchDet.getChild(1).getType() == 815)
				{
					hasSecondRefComp = true;
					Long refCompID = Long.valueOf(fetchDet.getChild(1).getText());
					secRefComp = refNView.getNViewCompDetail(refCompID);
					referredComponent = secRefComp;
					LOGGER.log(Level.SEVERE, ":: Lookup subfield Used in getAll ::");
				}
				// For lookup.lookup.field, the second-level PKs come from the first-level
				// referenced rows, and the records from the second referenced table in the same
				// result.
				if (hasSecondRefComp && Util.isRelatedComponent(secRefComp)) 
				{ 
					// lookup.lookup.field.getall();
					List<Long> secLkpPks = getLookupPksFromEntitySet(secRefComp, entitySet.getEntity(firstCompPks));
					NView secRefNView = secRefComp.getRefNView();
					String secRefTableName = secRefNView.getTableName();
					EntitySet secCompEntitySet = completeEntitySet.getOrDefault(secRefTableName, EntitySet.getInstance());
					entities = secCompEntitySet.getEntity(secLkpPks);
					LOGGER.log(Level.SEVERE, ":: a.Lkp.Lkp.getAll() case :: {0}", secLkpPks.size());
				}
				else if (hasSecondRefComp && secRefComp.isGroupField()) 
				{
					// lookup.composite.getAll();
					List<Entity> lookupEntitys = entitySet.getEntity(firstCompPks);
					List<Entity> groupEntities = getCompositeFieldEntities(lookupEntitys, referredComponent, false);
					ValueInterface groupCompValObj = LocalValueObject.getInstance(referredComponent.getNView());
					values = getCompositeFieldsInOrder(groupEntities, referredComponent);
					groupEntities = groupEntities == null ? new ArrayList<>() : groupEntities;
					EntitySet es = EntitySet.getInstance();
					es.addEntities(groupEntities);
					List<Long> groupCompPks = es.getPKs();
					LOGGER.log(Level.SEVERE, ":: a.lookup.composite.getAll() case :: {0}", groupCompPks.size());
					groupCompValObj.setNViewComponent(referredComponent);
					groupCompValObj.setPKs(groupCompPks);
					groupCompValObj.setValue(values);
					groupCompValObj.setLookupFieldValues(values);
					return groupCompValObj;
				}
				else 
				{ 
					// a.lookup.field.getall();
					entities = entitySet.getEntity(firstCompPks);
				}
			}
			else
			{
				entities = entitySet.getEntity(entitySet.getPKs());
			}
			// Values of the referred component's column; non-empty ones pass through
			// getHandledValue.
			values = getValue(entities, referredComponent.getColumnName());

			List<Object> temp = new ArrayList<>();
			if (values != null)
			{
				for (Object eachValue : values)
				{
					if (eachValue != null && !eachValue.equals(""))
					{
						eachValue = reference.getExternal().getHandledValue(referredComponent, eachValue);
					}
					temp.add(eachValue);
				}
				values = temp;
			}
			int fetchedsize = values != null ? values.size() : 0;
			if (fetchedsize > maxStatementLimit) {
				LOGGER.log(Level.SEVERE, ":: getall more than statement count :: {0}", new Object[]{fetchedsize});
			}
			values = referredComponent.isMultiSelectUsersField() ? getMultiSelectUserValues(values,true) : values;
			// following are loggers for this method
			if (referredComponent != nviewComp)
			{
				if (nviewComp.isSubForm())
				{
					loggersForGetallAndDistinct(fetchedsize, "FETCH_VARIABLE", referredComponent.getComponentType(), BuiltInUtil.GET_ALL.toUpperCase(), ConstantsUtil.fetchFieldsLoggers.SUBFORM_SUBFIELD.getDescription());
				}
				else if (nviewComp.isLookup())
				{
					loggersForGetallAndDistinct(fetchedsize, "FETCH_VARIABLE", referredComponent.getComponentType(), BuiltInUtil.GET_ALL.toUpperCase(), ConstantsUtil.fetchFieldsLoggers.LOOKUP_SUBFIELD.getDescription());
				}
				else 
				{
					loggersForGetallAndDistinct(fetchedsize, "FETCH_VARIABLE", referredComponent.getComponentType(), BuiltInUtil.GET_ALL.toUpperCase(), ConstantsUtil.fetchFieldsLoggers.UNKNOWN_FIELD.getDescription());
				}
			}
			else
			{
				loggersForGetallAndDistinct(fetchedsize, "FETCH_VARIABLE", nviewComp.getComponentType(), BuiltInUtil.GET_ALL.toUpperCase(), ConstantsUtil.fetchFieldsLoggers.FIELD.getDescription());
			}
			// A lookup or subform referred component yields a value object with the record PKs
			// and, when any records exist, a value map keyed by the referenced display column.
			if(referredComponent.isLookup() || referredComponent.isSubForm())
			{
				LOGGER.log(Level.SEVERE, ":: lookup.getAll() case :: ");
				ValueInterface relValObj  = LocalValueObject.getInstance(referredComponent.getRefNView());
				relValObj.setValue(values);
				relValObj.setNViewComponent(referredComponent);
				EntitySet es = EntitySet.getInstance();
				es.addEntities(entities);
				relValObj.setPKs(es.getPKs());
				if (es.hasEntity())
				{
					addValuesVsPks(es, referredComponent.getRefNView().getNViewCompDetail(referredComponent.getRefNViewComp()).getColumnName(), relValObj);
				}
				relValObj.setLookupFieldValues(values);						
				return relValObj;
			}
			return values;
		} catch (SQLException sex) {
			// SQL failures are filed. Any other exception is logged and rethrown, wrapped in a
			// RuntimeException when it is checked.
			LOGGER.log(Level.SEVERE, "SQLException:", sex);
			ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", expression.getLine());
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, " Error For fectVar.field.getAll() Case :: ", exp);
			if (exp instanceof RuntimeException) {
				throw (RuntimeException) exp;
			}
			throw new RuntimeException(exp);
		}
		return null;
	}

	/**
	 * Flattens per-row multi-select user lists. With isList false only the first row is used: a
	 * list is expanded and a scalar kept, and an empty input gives an empty list. With isList true
	 * every row list is expanded and null rows stay null. A null input gives [null]. Example:
	 * [[u1, u2], null, [u3]] with isList true gives [u1, u2, null, u3].
	 */
	public List<Object> getMultiSelectUserValues(List<Object> vals,boolean isList) {
		List<Object> returnVals = new ArrayList<>();

		if(vals!=null) {	
			if(!isList) {
				Object val = vals.isEmpty() ? vals : vals.get(0);
				if(val instanceof List) {
					for(Object i: (List) val) {
						returnVals.add(i);
					}
				}else {
					returnVals.add(val);
				}
			}else {
				for(Object iterList : vals) {
					if(iterList!=null) {
						for(Object i: (List) iterList) {
							returnVals.add(i);
						}	
					}else {
						returnVals.add(iterList);
					}
				}
			}
		}else {
			returnVals.add(vals);
		}
		return returnVals;
	}

	/**
	 * Maps each row to its group entity through the PK stored in the group column, read from the
	 * group form's runtime entity set. An empty input gives null. Rows without the column get it
	 * added with null, so later reads find it, and contribute nothing. Rows whose value is null
	 * contribute nothing either, so the result can be shorter than the input.
	 */
	public List<Entity> getCompositeFieldEntities(List<Entity> entities, NViewComponent nviewComponent, boolean isCurrentEntity) {
		if(entities.isEmpty()) {
			return null;
		}
		List<Entity> groupEntities = new ArrayList<>();
		EntitySet entitySet = reference.getRunTimeApp(nviewComponent.getNView().getAppID()).getForm(nviewComponent.getGroupFormId()).getEntitySet();
		String columnName = nviewComponent.getColumnName();
		for (Entity entity : entities)
		{
			if (entity.hasColumn(columnName)) {
				Long groupPk = (Long) entity.getValue(columnName);
				// Only non-null group PKs are looked up, in current or stored records as
				// isCurrentEntity says.
				if (groupPk != null)
				{
					Entity groupEntity = entitySet.getEntity(groupPk, isCurrentEntity);
					groupEntities.add(groupEntity);
				}
			} else {
				entity.addOrUpdateColumn(columnName, null);
			}
		}
		return groupEntities;
	}

	/**
	 * Returns the value list for the given columnName.
	 * @param entities
	 * @param columnName
	 * @return List<Object>
	 */
	public List<Object> getValue(List<Entity> entities, String columnName)
	{
		// Column values of the entities, skipping those without the column; see the three-argument
		// overload.
		return getValue(entities, columnName, false);
	}

	/**
	 * Returns null, not an empty list, for null or empty input. Entities without the column are
	 * skipped, except that with isGroupComp a null entity adds null to keep positions aligned.
	 * Example: three entities with the middle one null and isGroupComp true give [v1, null, v3].
	 */
	public List<Object> getValue(List<Entity> entities, String columnName, Boolean isGroupComp)
	{
		List<Object> vals = null;
		if (entities != null)
		{
			vals = !entities.isEmpty() ? new ArrayList<Object>() : null;

			for (int i = 0; i < entities.size(); i++)
			{
				if (entities.get(i) != null && entities.get(i).hasColumn(columnName))
				{
					vals.add(entities.get(i).getValue(columnName));

				}
				else if(isGroupComp && (entities.get(i)==null))
				{
					vals.add(null);
				}
			}
		}
		return vals;
	}

	/**
	 * Collects PKs from each entity's relation column. An integral value is added as one PK, and
	 * any other non-null value is taken as a list of PKs. Example: values 7 and [8, 9] give [7, 8,
	 * 9].
	 */
	private List<Long> getLookupPksFromEntitySet(NViewComponent nviewComp, List<Entity> enityList)
	{
		String customColumnName = nviewComp.getRelTableName();
		List<Long> lkpPks = new ArrayList<>();
		for (int entInd = 0; entInd < enityList.size(); entInd++)
		{
			Entity entity = enityList.get(entInd);
			Object val = null;
			if (entity.hasColumn(customColumnName))
			{
				val = entity.getValue(customColumnName);
			}
			if (val != null)
			{
				if (DataTypes.isIntegeral(val))
				{
					lkpPks.add((Long) val);
				}
				else
				{
					lkpPks.addAll((List<Long>) val);
				}
			}
		}
		return lkpPks;
	}

	/**
	 * Returns entities of the reference form of the given nviewcomponent. This
	 * method is an overloaded method which calls
	 * getLookupEntity(NView refForm, NViewComponent nviewComp, List<Entity>
	 * currentEntities, Boolean fromAllEntities, Boolean fromSubFormCurrentEntity)
	 * by passing ''fromAllEntities''=true
	 * 
	 * @param refForm
	 * @param nviewComp
	 * @param currentEntities current entities of the form where reference component
	 *                        meets
	 * @param fromSubFormCurrentEntity
	 * @return List of Entities of the reference form of the given nviewcomponent
	 */
	private List<Entity> getLookupEntity(NView refForm, NViewComponent nviewComp, List<Entity> currentEntities, 
			Boolean fromSubFormCurrentEntity)
	{
		// Reads from every current entity (fromAllEntities true).
		return getLookupEntity(refForm, nviewComp, currentEntities, true,fromSubFormCurrentEntity);
	}

	/**
	 * @param refForm
	 * @param nviewComp
	 * @param currentEntities
	 * @param fromAllEntities
	 * @param fromSubFormCurrentEntity true means currentEntity and false means allEntities
	 */
	public List<Entity> getLookupEntity(NView refForm, NViewComponent nviewComp, List<Entity> currentEntities, 
			Boolean fromAllEntities,Boolean fromSubFormCurrentEntity) {
		// Calls the six-argument form without a sub-component id.
		return getLookupEntity(refForm, nviewComp, currentEntities, fromAllEntities, fromSubFormCurrentEntity, null);
	}
	/**
	 * Returns entities of the reference form of the given nviewcomponent.
	 * if fromAllEntities=true, then data is fetched from all the
	 * current entities, otherwise only for the first entity from the current
	 * entities.
	 * 
	 * @param refForm
	 * @param nviewComp
	 * @param currentEntities current entities of the form where reference component
	 *                        meets
	 * @param fromAllEntities
	 * @param fromSubFormCurrentEntity
	 * @param compid          componentid of sub component
	 * @return List of Entities of the reference form of the given nviewcomponent
	 */
	private List<Entity> getLookupEntity(NView refForm, NViewComponent nviewComp, List<Entity> currentEntities,
			Boolean fromAllEntities,Boolean fromSubFormCurrentEntity, Long compid)
	{

		// Relation column name. An empty relation table name becomes
		// rel_<componentId>_<refNViewId>, for example rel_12_34 for component 12 referring to view
		// 34. A null one falls back to the referenced form's PK for multi-file fields and to the
		// owning form's PK otherwise.
		String customColumnName = nviewComp.getRelTableName()!=null?(nviewComp.getRelTableName().equalsIgnoreCase("")?"rel_"+nviewComp.getComponentID()+"_"+nviewComp.getRefNViewID():nviewComp.getRelTableName()):
			nviewComp.isMultiFileComponent()?refForm.getPk():nviewComp.getNView().getPk();

			List<Long> lkpPks = new ArrayList<>();

			// With fromAllEntities false only the first entity is used. An empty list gives no
			// iterations and an empty result.
			int currentEntititesSize = currentEntities.size() <=0 ? 0 : ( fromAllEntities ? currentEntities.size() : 1 );
			for (int entInd = 0; entInd < currentEntititesSize; entInd++)
			{
				Entity entity = currentEntities.get(entInd);
				EntitySet lookupEntity = getReference().getRunTimeApp(refForm.getAppID()).getForm(refForm.getFormID()).getEntitySet();
				// Missing relation values are populated first so that the PKs below can be read.
				if (!entity.hasColumn(customColumnName)) {

					try {
						getReference().getExternal().populateRelatedCompValues(getReference().getRunTimeApp(refForm.getAppID()), refForm, nviewComp, entity, true);
					}catch(DataAccessException dae) {
						LOGGER.severe(" Unable to get lookup entity for the field : "+customColumnName+dae.getMessage());
					}
				}
				LOGGER.log(Level.INFO, "old picklist log 965:: {0}", new Object[]{entity.getEntityElements()});
				// The PKs currently stored on the row, used here only to ask whether the cached
				// referenced records must be reloaded.
				Object pk = entity.getValue(customColumnName);
				List<Long> pks = new ArrayList<>();
				if (pk instanceof Long)
				{
					pks.add((Long) pk);
				}
				else if (pk instanceof List)
				{
					pks.addAll((Collection<Long>) pk);
				}
				// When a sub-component id is given, its relation table name, or its column when it
				// has none, tells checkPkInFormEntity what the cached referenced records must
				// hold. A true answer, or a column that is still missing, repopulates the relation
				// values.
				NViewComponent ncomp= compid != null  ? refForm.getNViewCompDetail(compid):null;
				boolean updateEntity = getReference().getExternal().checkPkInFormEntity(lookupEntity, pks, ncomp!=null? (ncomp.getRelTableName()!=null? ncomp.getRelTableName():ncomp.getColumnName()) : null, fromSubFormCurrentEntity);
				if (!entity.hasColumn(customColumnName) || updateEntity)
				{
					try {
						// This time the last flag is the negation of fromSubFormCurrentEntity,
						// unlike the first populate call, which always passes true.
						getReference().getExternal().populateRelatedCompValues(getReference().getRunTimeApp(refForm.getAppID()),refForm, nviewComp, entity, !fromSubFormCurrentEntity);
					} catch(DataAccessException dae) {
						LOGGER.log(Level.INFO, dae.getMessage());
					}
				}
				Object val = entity.getValue(customColumnName);
				if (val != null)
				{
					if (DataTypes.isIntegeral(val))
					{
						lkpPks.add((Long) val);
					}
					else
					{
						lkpPks.addAll((List<Long>) val);
					}
				}

			}

			// The collected PKs are resolved on the referenced form, from current or stored
			// records as fromSubFormCurrentEntity says.
			return getEntities(refForm, lkpPks, fromSubFormCurrentEntity);
	}
	/**
	 * Overloaded method which calls
	 * evaluateFunction(CommonTree functionTree, boolean isTask) by passing
	 * ''isTask=true''
	 * 
	 * @param functionTree User defined application function tree
	 */
	public void evaluateFunctionCall(CommonTree functionTree)
	{
		// Task calls discard the result.
		evaluateFunction(functionTree, true);
	}

	/**
	 * Evaluates a non task function by calling
	 * evaluateFunction(CommonTree functionTree, boolean isTask) with
	 * ''isTask=false''.
	 * 
	 * @param functionTree   Function tree for user defined application function.
	 * @return result of the function evaluation
	 */
	private Object evaluateFunction(CommonTree functionTree)
	{
		// Expression calls keep the result.
		return evaluateFunction(functionTree, false);
	}
/**
 * The given node wraps the function node, whose optional first child is a namespace. Dispatch runs
 * in this order: conditional statements, functions that FunctionsUtil.isOrgFunction accepts,
 * getAll, openUrl, form-related functions, alert functions, form-row constructors, then
 * EvalFunction. An ExecutionException without a line gets the function's line before it is
 * rethrown.
 */
private Object evaluateFunction(CommonTree functionTree, boolean isTask) {
        functionTree = (CommonTree) functionTree.getChild(0);
        String functionName = functionTree.getText();
        String namespace = null;
        CommonTree appNamespaceTree = (CommonTree) functionTree.getChild(0);
        if (appNamespaceTree != null) {
            namespace = appNamespaceTree.getText();
            // A two-level namespace is rewritten as this.variables[.group].name or
            // thisapp.variables.<id> for special variables; otherwise the two names are joined by
            // a dot.
            if (appNamespaceTree.getChild(0) != null) {
                if (appNamespaceTree.getChild(0).getText().equalsIgnoreCase("THIS")) {
                    CommonTree variableTree = (CommonTree) appNamespaceTree.getChild(1).getChild(0);
                    if (variableTree.getText().startsWith("variables")) {
                        namespace = "THIS.VARIABLES".toLowerCase() + ".";
                        int variableIndex = 1;
                        // Example: the text variables.grp.name splits into three parts and gives
                        // the namespace this.variables.grp.name; with two parts the name follows
                        // this.variables. directly.
                        String[] variableData = variableTree.getText().split("\\.");
                        if (variableData.length == 3) {
                            namespace += variableData[1] + ".";
                            variableIndex++;
                        }
                        namespace += variableData[variableIndex];
                    }
                }
                else if (appNamespaceTree.getChild(0).getText().equalsIgnoreCase("THISAPP")) {
                    CommonTree variableTree = (CommonTree) appNamespaceTree.getChild(1).getChild(0);
                    if (variableTree.getText().startsWith("variables")) {
                        namespace = "THISAPP.VARIABLES".toLowerCase() + "." + variableTree.getText().split("\\.")[1];
                    }
                }
                else {
                    namespace += "." + appNamespaceTree.getChild(0).getText();
                }
            }
        }
        // completeFunctionName is namespace.function, or the bare name when there is no namespace.
        String completeFunctionName = namespace != null ? namespace + "." + functionName : functionName;
        try {
            if(ConstantsUtil.isConditionalStatement(functionName)) {
                return evaluateConditionalStatement(functionTree);
            } else if (FunctionsUtil.isOrgFunction(completeFunctionName)) {
                return getReference().getExternal().evalServiceTask(completeFunctionName.toUpperCase(), functionTree, null, getReference());
            } else if (functionName.toUpperCase().equals(BuiltInUtil.GET_ALL.toUpperCase())) {
                getReference().getExecutionRestrictions().validateRestrictFunction(functionName.toUpperCase(), "FETCHFUNCTION", null, functionTree.getLine());
                Object getAllEntities = evalFetchForGetAll(functionTree);
                try {
                    int size = 0;
                    if (getAllEntities instanceof List) {
                        size = ((List) getAllEntities).size();
                    } else if (getAllEntities instanceof LocalValueObject) {
                        size = ((ValueInterface) getAllEntities).getLookupFieldValues() != null ? ((ValueInterface) getAllEntities).getLookupFieldValues().size() : 0;
                    }
                    if (size > 100000) {
                        LOGGER.log(Level.SEVERE, "GetAll Function ::: element size exceeds 100000 :: size :: {0} ", size);
                    } else if (size > 75000) {
                        LOGGER.log(Level.SEVERE, "GetAll Function ::: element size exceeds 75000 :: size :: {0} ", size);
                    } else if (size > 50000) {
                        LOGGER.log(Level.SEVERE, "GetAll Function ::: element size exceeds 50000 :: size :: {0} ", size);
                    } else if (size > 25000) {
                        LOGGER.log(Level.SEVERE, "GetAll Function ::: element size exceeds 25000 :: size :: {0} ", size);
                    } else if (size > 10000) {
                        LOGGER.log(Level.SEVERE, "GetAll Function ::: element size exceeds 10000 :: size :: {0} ", size);
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, "Exception on printing GetAll Size");
                }
                return getAllEntities;
            } else if (functionName.toUpperCase().equals("openUrl".toUpperCase())) {//open url task
                evalOpenUrlTask(functionTree);
                return null;
            } else if (BuiltInFunctions.isFormRelatedFunction(functionName)) {
                // Only getFieldValue and getFieldNames are answered here. Any other form-related
                // name falls through to correctFunctionSign and EvalFunction.
                getReference().getExecutionRestrictions().validateRestrictFunction(functionName.toUpperCase(), "FORMRELATED_FUNCTION", null, functionTree.getLine());
                if (functionName.toUpperCase().equals("getFieldValue".toUpperCase())) {
                    return getFieldValue(functionTree);
                } else if (functionName.toUpperCase().equals("getFieldNames".toUpperCase())) {
                    return getFieldNames(functionTree);
                }
            } else if (FunctionsUtil.isAlertFunction(functionName)) {
             return evalAlertFunction(functionTree);
            } else if (appNamespaceTree != null && appNamespaceTree.getType() == 815 &&
                           getSymbolTable().hasForm(Long.valueOf(Long.parseLong(appNamespaceTree.getText()))) ) {
                       // used for getting values in form name(form id) tasks
                       try {
                           // formId.componentId(...) builds a new blank row of the component's
                           // referenced form when the id is a component of that form. Failures are
                           // logged and fall through to EvalFunction.
                           NView formNview = getSymbolTable().getNView(Long.valueOf(Long.parseLong(appNamespaceTree.getText())));
                           if (formNview.hasNViewComp(Long.valueOf(Long.parseLong(functionName)))) {
                               return getRowObject(Long.parseLong(functionName), formNview);
                           }
                       } catch (Exception e) {
                           LOGGER.log(Level.INFO, "Error on row object creation:: ");
                       }
                   }
            // Dot calls on DotType variables are rewritten before EvalFunction runs.
            correctFunctionSign(functionTree);
            return evalFunc.execute(functionTree, isTask);
        } catch(ExecutionException ex) {
            if(ex.getLine() == -1) {
                ex.setLine(functionTree.getLine());
            }
            throw ex;
        } catch(Exception e) {
           LOGGER.log(Level.SEVERE, "Error on evaluating function", e);
            throw e;
        }
    }

    /**
     * Rewrites var.key(...) when var is a DotType variable. Child 0 of the function is replaced
     * with a FETCHFIELD node (type 28) holding var with key as its child, so evaluation later
     * reaches evalDotExpression. It only applies when the namespace node (type 37) has exactly one
     * child.
     */
    private void correctFunctionSign(CommonTree functionTree) {
        CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31);
        if (appNameVar != null && appNameVar.getChildCount() > 0) {
            String appOrNView = appNameVar.getChild(0).getText();
            CommonTree nameSpace =  (CommonTree) appNameVar.getFirstChildWithType(37);
            if(nameSpace != null && nameSpace.getChildCount() == 1) {
                String firstChildVal = nameSpace.getChild(0).getText();
                CommonTree finalTree = null;
                if (getWFResult().hasVariable(appOrNView) && getWFResult().getValueObject(appOrNView).isDotType()) {
                    finalTree = new CommonTree(new CommonToken(28, "FETCHFIELD"));
                    finalTree.setParent(functionTree);
                    CommonTree fetValNode = new CommonTree(new CommonToken(810, appOrNView));
                    fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                    finalTree.addChild(fetValNode);
                    functionTree.setChild(0, finalTree);
                }
            }
        }
    }
    
    /**
     * Creates an unsaved record of the component's referenced form: a new Entity with default
     * columns and a temporary PK. The record is added to that form's runtime entity set and
     * wrapped in a non-collection value object pointing at the component.
     */
    public Object getRowObject(Long compID, NView formNview) throws DataAccessException {
        NViewComponent nviewComponent = formNview.getNViewCompDetail(compID);
        formNview = nviewComponent.getRefNView();
        ValueInterface valObj = LocalValueObject.getInstance(formNview);
        EntitySet entityset = reference.getRunTimeApp().getForm(formNview.getFormID()).getEntitySet();
        Entity entity = new Entity(formNview.getTableName(), formNview.getPk());
        getReference().getExternal().addDefaultColumns(formNview, entity);
        Long pk = entityset.getTemporaryPK();
        entity.setPK(pk);
        entityset.addEntity(entity);
        List<Long> pks = new ArrayList<Long>();
        pks.add(pk);
        valObj.setPKs(pks);
        valObj.setCollection(false);
        valObj.setNViewComponent(nviewComponent);
        return valObj;
    }

    /**
     * Link names of a form's visible fields in sequence order. On a variable (first child present
     * and no child of type 31) the variable's reference form is used, otherwise the live form.
     * Failures, including no form being found, are logged and give null.
     */
    private Object getFieldNames(CommonTree functionTree)
    {
        NView nView = null;
        try{
            if(functionTree.getChildCount() > 0 && functionTree.getFirstChildWithType(31) == null) {
                if (reference.getWfResult().hasVariable(functionTree.getChild(0).getText()) && reference.getWfResult().getReferenceForm(functionTree.getChild(0).getText()) != null) {
                    nView = reference.getWfResult().getReferenceForm(functionTree.getChild(0).getText());
                }
            }
            else if (reference.getRunTimeForm() != null) {
                RunTimeForm liveForm = reference.getRunTimeForm();
                Long formID = liveForm.getFormID();
                nView = reference.getSymbolTable().getNView(formID);
            }
            List<NViewComponent> nviewComponents = nView.getNViewComponents();
            // Keyed by sequence number, so of two fields with the same number only the later one
            // is kept.
            TreeMap<Integer,String> sortedMap=new TreeMap<Integer,String>();
            for(NViewComponent nviewComponent : nviewComponents) {
                if(!nviewComponent.isNotesComponent() && !nviewComponent.isHiddenField()) {
                    sortedMap.put(nviewComponent.getSequenceNumber(),nviewComponent.getLinkName());
                }
            }
            return new ArrayList<String>(sortedMap.values());
        }catch(Exception e) {
            LOGGER.log(Level.INFO, "Error on fetching form details :: {0}", new Object[] { e.getMessage() });
        }
        return null;
    }
    /**
     * getFieldValue("name") on a variable or on the live form. Notes fields and unknown names
     * raise ExecutionException, which the catch below files; other failures are logged and give
     * null.
     */
    private Object getFieldValue(CommonTree functionTree) {
        CommonTree argsTree = (CommonTree)functionTree.getFirstChildWithType(33);
        NView nView = null;
        NViewComponent nviewComp = null;
        Object val = null;
        // Double quotes are stripped from the evaluated name, so a quoted value still names the
        // field.
        String formCompName = (String)evaluateExpression((CommonTree)argsTree.getChild(0));
        formCompName = formCompName.replaceAll("\"", "");
        try{
        if(functionTree.getChildCount() > 0 && functionTree.getFirstChildWithType(31) == null) {
            if (reference.getWfResult().hasVariable(functionTree.getChild(0).getText()) && reference.getWfResult().getReferenceForm(functionTree.getChild(0).getText()) != null) {
                nView = reference.getWfResult().getReferenceForm(functionTree.getChild(0).getText());
                nviewComp = nView.getNViewCompDetail(formCompName);
                if(nviewComp != null) {
                    if(nviewComp.isNotesComponent()) {
                        throw ExecutionException.getInstance(105, "plainFieldCause", "plainFieldErr", functionTree.getLine());
                    }
                    if(nviewComp.isSubForm()) {
                        LOGGER.log(Level.INFO, "GetFieldValues for subform :: ");
                    } 
                }
                else {
                    throw ExecutionException.getInstance(105, "fieldNotPresentCause", "fieldNotPresentErr", new String[]{formCompName, nView.getFormLinkName()}, functionTree.getLine());
                }
            ValueInterface valObj = reference.getWfResult().getValueObject(functionTree.getChild(0).getText());
                // Reads the field from the variable's first record only. Because a runtime form is
                // passed, relation fields come back as raw value lists.
                List<Long> pks = valObj.getPKs();
                if(!pks.isEmpty()) {
                    Entity currentEntity = getReference().getRunTimeApp(nviewComp.getNView().getAppID()).getForm(nView.getFormID()).getEntitySet().getEntity(pks.get(0));
                    val = getFieldValue(nviewComp.getComponentID(), getReference().getRunTimeApp(nviewComp.getNView().getAppID()).getForm(nView.getFormID()), currentEntity);
                }
            }
        }
        else {
            if (reference.getRunTimeForm() != null) {
                RunTimeForm liveForm = reference.getRunTimeForm();
                Long formID = liveForm.getFormID();
                nView = reference.getSymbolTable().getNView(formID);
                nviewComp = nView.getNViewCompDetail(formCompName);
                if(nviewComp != null) {
                    if(nviewComp.isNotesComponent()) {
                        throw ExecutionException.getInstance(105, "plainFieldCause", "plainFieldErr", functionTree.getLine());
                    }
                    val = getFieldValue(nviewComp.getComponentID());
                    // For subforms on the live form the result becomes the RECORD_LINK_ID values
                    // of the current subform rows, or the empty PK list when there are none.
                    if(val != null && nviewComp.isSubForm()) {
                        List<Long> pks = ((ValueInterface) val).getPKs();
                        val = pks;
                        if (!pks.isEmpty()) {
                            List<Entity> entities = getReference().getRunTimeApp(nviewComp.getRefNView().getAppID()).getForm(nviewComp.getRefNViewID()).getEntitySet().getCurrentEntityList(pks);
                            val = getValue(entities, "RECORD_LINK_ID");
                        }
                    }
                }
                else {
                    throw ExecutionException.getInstance(105, "fieldNotPresentCause", "fieldNotPresentErr", new String[]{formCompName, nView.getFormLinkName()}, functionTree.getLine());
                }
            }
        }
        return val;
        } catch (ExecutionException e) {
            fileError(e);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error on fetching form details :: {0}", new Object[] { e.getMessage() });
        }
        return null;
    }

    /**
     * Builds an HTML summary of form data. With inFormID null it covers the live form: every
     * non-system, non-notes field is added through getUserSubmittedData, and subforms become
     * nested tables with one header row and one row per current record, ordered by PK. With
     * inFormID set it renders one subform row as <td> cells and returns only those. Errors are
     * rethrown unchecked.
     */
    private String getFieldNamesVsValues(Long inFormID, Entity entity)
    {
        String namesVsValues = "";
        boolean isFirst = Boolean.TRUE;
        Long formID = null;
        if(inFormID != null) {
            formID = inFormID;
        }
        else {
            if (reference.getRunTimeForm() != null) {
                RunTimeForm liveForm = reference.getRunTimeForm();
                formID = liveForm.getFormID();
            }
        }
        try{
            NView nview = reference.getSymbolTable().getNView(formID);
            Iterator<Long> nviewCompsIds = getReference().getExternal().getFormFieldsSortBySeqNo(formID).iterator();
            String subFormValueText = "";
            while(nviewCompsIds.hasNext()) {
                Long formCompID = nviewCompsIds.next();
                NViewComponent nviewComp = nview.getNViewCompDetail(formCompID);
                // System fields are skipped, both on the main form and among subform columns.
                if(OperatorConstants.isSystemField(nviewComp.getLinkName())) {
                    continue;
                }
                if(inFormID != null) {
                    Object val;
                    if(nviewComp.isSubForm()) {
                        val = "";
                    }
                    else {
                        val = getStringValue(nviewComp, reference.getRunTimeApp(nview.getAppID()).getForm(nview.getFormID()), entity);
                    }
                    subFormValueText += "<td>"+val+"</td>";
                    continue;
                }
                if(!nviewComp.isNotesComponent()) {
                    Object val;
                    if(nviewComp.isSubForm()) {
                        NView refNView = nviewComp.getRefNView();
                        Map entities = reference.getRunTimeApp(refNView.getAppID()).getForm(refNView.getFormID()).getEntitySet().getCurrentEntitySet();
                        val = "";
                        if (entities != null && entities.size() > 0) {
                            String subFormtext = "<table cellpadding=5><tr>";
                            List<Long> subFormCompIDs = getReference().getExternal().getFormFieldsSortBySeqNo(refNView.getFormID());
                            Iterator<Long> iterSubFormIDs = subFormCompIDs.iterator();
                            while (iterSubFormIDs.hasNext()) {
                                Long subFormCompID = iterSubFormIDs.next();
                                NViewComponent subFormComponent = refNView.getNViewCompDetail(subFormCompID);
                                if(OperatorConstants.isSystemField(subFormComponent.getLinkName())) {
                                    continue;
                                }
                                subFormtext = subFormtext + "<th>"+subFormComponent.getDisplayName()+"</th>";
                            }
                            subFormtext += "</tr>";
                            // Rows are sorted by PK so that the table order is stable.
                            List sortedKeys = new ArrayList(entities.keySet());
                            Collections.sort(sortedKeys);
                            Iterator iterator = sortedKeys.iterator();
                            while (iterator.hasNext()) {
                                subFormtext += "<tr>";
                                Long pk = (Long) iterator.next();
                                Entity mainEntity = (Entity) entities.get(pk);
                                subFormtext += getFieldNamesVsValues(refNView.getFormID(), mainEntity);
                                subFormtext += "</tr>";
                            }
                            subFormtext += "</table>";
                            val = subFormtext;
                        }
                    }
                    else {
                        val = getStringValue(nviewComp, null, null);
                    }
                    namesVsValues += reference.getExternal().getUserSubmittedData(nviewComp.getDisplayName(), val, isFirst, false);
                    isFirst = false;
                }
            }
           if(inFormID != null) {
               return subFormValueText;
           }
            namesVsValues += "</table>";
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error on fetching form details :: " + e.getMessage(), e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
        return namesVsValues;
    }

    /**
     * Display text of a field. Lookups become their combined values joined with <br>, multi-line
     * text has its newlines turned into <br>, and the value is then turned into a display value
     * and cast to STRING. Versions before 1.1 replace escaped new lines first.
     */
    public Object getStringValue(NViewComponent nviewComp, RunTimeForm runtimeform, Entity entity) throws Exception {
        Object val = getFieldValue(nviewComp.getComponentID(), runtimeform, entity);
if(!reference.isDelugeVersion1_1()) {
           val = replaceNewLine(val, null, 8);
        }
        if(nviewComp.isLookup()) {
            JSONObject jsonObj = Util.getCombinedValue(nviewComp, val, getReference(), null);
            List listVals = FunctionsUtil.jsonArrayToList((JSONArray)jsonObj.get("combinedValue"));
            Iterator iter = listVals.iterator();
            String listString = "";
            while(iter.hasNext()) {
                listString += iter.next().toString() + "<br>";
            }
            val = listString;
        }
        else if(nviewComp.isMultiLineComponent() && val != null) {
            val = val.toString().replaceAll("\n", "<br>");
        }
        val = Util.getDisplayValue(val, getReference().getExternal().getBaseIDColumn(), getReference());
        return DataTypesUtil.typeCast(val, DataTypes.DelugeType.STRING, reference);
    }
/**
 * Queues an openUrl client task with the URL, the window type and an optional window argument. A
 * URL that isURLContainsXSSVector flags is dropped without an error, and the other arguments are
 * then not evaluated.
 */
private void evalOpenUrlTask(CommonTree functionTree) {
        CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
        String urlString = (String) evalExpressionAndReutrnCastVal((CommonTree) argTree.getChild(0), DataTypes.DelugeType.STRING);
        if(!reference.getExternal().isURLContainsXSSVector(urlString)) {
            String windowType = (String) evalExpressionAndReutrnCastVal((CommonTree) argTree.getChild(1), DataTypes.DelugeType.STRING);
            String param = null;
            if (argTree.getChild(2) != null) {
                param = (String) evalExpressionAndReutrnCastVal((CommonTree) argTree.getChild(2), DataTypes.DelugeType.STRING);
            }
            LOGGER.log(Level.SEVERE, "Stats for Open Url Deluge Task ::: {0}", new Object[]{windowType});
            HashMap<String, Object> openUrlMap = new HashMap<String, Object>();
            openUrlMap.put("FUNCTION_NAME", "openUrl");
            if (urlString != null) {
                openUrlMap.put("urlString", urlString);
            }
            if (windowType != null) {
                openUrlMap.put("windowType", windowType);
            }
            openUrlMap.put("task", 280);
            if (param != null) {
                openUrlMap.put("windowSpecificArgument", param);
            }
            getResultant().getClientHolder().addTask(null, "openUrl", openUrlMap);
        }

    }


    /**
     * getAll on a dot node reads the variable's field; on a 48 node it runs the field fetch in
     * list mode. null becomes an empty list, and value objects are marked as collections so that
     * later list handling keeps all values.
     */
    private Object evalFetchForGetAll(CommonTree functionTree) {

        Object result = null;
        if (functionTree.getChild(0).getType() == 28 || functionTree.getChild(0).getType() == 191) {

            result = evaluateFetchFieldForGetAll((CommonTree) functionTree.getChild(0));
        } else if (functionTree.getChild(0).getType() == 48) {
            result = evalFetchFieldData((CommonTree) functionTree.getChild(0), true);
        }
        if (result == null) {
            result = new ArrayList();
        } else if (result instanceof LocalValueObject) {
            ((ValueInterface) result).setCollection(true);
        }
        return result;

    }

  /**
   * Keys are compared in upper case, so System.loginUser and SYSTEM.LOGINUSER match alike. Keys
   * not listed return null.
   */
  private Object evalSystemProperty(CommonTree systemTree) {
    String systemKey = systemTree.getText().toUpperCase();
    if (systemKey.equals("System.loginuser".toUpperCase())) {
      String value = getSystemProps().getLoginName();
      try {
        // With a second child on the parent node, the login user value is read through
        // getSystemVariableValue with that sub-key. A failure is logged and the login name is
        // kept.
        if(systemTree.parent.getChildCount() == 2) {
          value = getSystemProps().getSystemVariableValue(systemKey, systemTree.parent.getChild(1).getText());
        }
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "log check" + systemTree.toStringTree());
      }
      return value;
    } else if (systemKey.equals("System.adminuser".toUpperCase())) {
      return getSystemProps().getAdminName();
    } else if (systemKey.equals("System.adminuserid".toUpperCase())) {
      return getSystemProps().getAdminMailID();
    } else if (systemKey.equals("System.loginuserid".toUpperCase())) {
      return getSystemProps().getLoginMailID();
    } else if (systemKey.equals("System.currentdate".toUpperCase()) || systemKey.equals("today".toUpperCase())) {
      // today and the current date go through convertDateTimeValue with the symbol table's date
      // format and time zone.
      return convertDateTimeValue(new Date(System.currentTimeMillis()));
    } else if (systemKey.equals("System.currenttime".toUpperCase()) || systemKey.equals("now".toUpperCase())) {
      // now goes through convertDateTimeValue when isDreSpecific is set. Otherwise the timestamp
      // is moved from the external time zone to the symbol table's time zone.
      if(isDreSpecific) {
        return convertDateTimeValue(new Timestamp(System.currentTimeMillis()));
      }else {
        return DataTypes.convertTimeZone(new Timestamp(System.currentTimeMillis()), getReference().getExternal().getTimeZone(),
                getSymbolTable().getTimeZone());
      }
    } else if (systemKey.equals("System.appname".toUpperCase())) {
      final String appLinkName = getReference().getSymbolTable().getAppLinkName();
      return getReference().getExternal().getSystemAppName(appLinkName);
    } else if (systemKey.equals("System.appuri".toUpperCase())) {
      return getSystemProps().getAppURI();
    } else if (systemKey.equals("System.ipaddress".toUpperCase())) {
      return getSystemProps().getRemoteUserIP();
    } else if (systemKey.equals("tomorrow".toUpperCase())) {
      // tomorrow and yesterday build an EvalBuiltInFunction from the app settings and shift the
      // current date by one day before conversion.
      EvalBuiltInFunction evalBuiltin = new EvalBuiltInFunction(getReference().getSymbolTable().getDateFormat(),
              getReference().getExternal().getTimeZone(), getReference().getSymbolTable().getTimeZone(),
              getReference().getExternal().isListBracketsNeeded(), getReference().getDatatypeFactory(),
              getReference().getSymbolTable().is24HrFormat(), getReference().getExternal().loadAndGetBuiltInLimitations());
      return convertDateTimeValue(evalBuiltin.addday(new Date(System.currentTimeMillis()), new Long(1)));
    } else if (systemKey.equals("yesterday".toUpperCase())) {
      EvalBuiltInFunction evalBuiltin = new EvalBuiltInFunction(getReference().getSymbolTable().getDateFormat(),
              getReference().getExternal().getTimeZone(), getReference().getSymbolTable().getTimeZone(),
              getReference().getExternal().isListBracketsNeeded(), getReference().getDatatypeFactory(),
              getReference().getSymbolTable().is24HrFormat(), getReference().getExternal().loadAndGetBuiltInLimitations());
      return convertDateTimeValue(evalBuiltin.subday(new Date(System.currentTimeMillis()), new Long(1)));
    } 
  else if (systemKey.equals("System.device".toUpperCase())) {
    try {
      // Device, domain and data centre lookups turn any failure into an ExecutionException with
      // code 1 that names the key.
      return getSystemProps().getSystemVariableValue(systemKey, systemTree.parent.getChild(1).getText());
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error on EvalSystemProperty :: ", e);
      throw ExecutionException.getInstance(1, "invalidValueExp", "ErrorWhileFetchingValue", new String[]{"zoho.device.type"}, systemTree.getLine());
    }
  }
  else if (systemKey.equals("System.domain".toUpperCase())) {
    try {
        return getSystemProps().getZohoDomain();
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Error on EvalSystemProperty :: ", e);
        throw ExecutionException.getInstance(1, "invalidValueExp", "ErrorWhileFetchingValue", new String[]{"ZOHO.domain"}, systemTree.getLine());
      }
  }
  else if (systemKey.equals("System.datacenter".toUpperCase())) {
    try {
        return getSystemProps().getDataCenter();
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Error on EvalSystemProperty :: ", e);
        throw ExecutionException.getInstance(1, "invalidValueExp", "ErrorWhileFetchingValue", new String[]{"ZOHO.datacenter"}, systemTree.getLine());
      }
  }
    return null;
  }

  /**
   * Resolves this.* and thisapp.* constants. executioncount gives the total statements run so far,
   * this.variables[.group].name gives a special variable, and thisapp names that
   * isValidThisAppVariable accepts give the external data. Anything else, including an unknown
   * special variable, gives null.
   */
  private Object evalThisFieldConstant(CommonTree expression) {
    String expressionName = expression.getChild(0).getText().toUpperCase();
    if (expressionName.equals("EXECUTIONCOUNT".toUpperCase())) {
      return getResultant().getTotalStatements();
     }
    else if(expression.getText().equals("this") && expressionName.equals("VARIABLES".toUpperCase())) {
    	String groupName = "$default";
        int variableIndex = 1;
        if (expression.getChildCount() == 3) {
          groupName = expression.getChild(1).getText();
          variableIndex++;
        }
        String variableName = expression.getChild(variableIndex).getText(); 
        if(reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable("THIS.VARIABLES", groupName, variableName)) {
      	  SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable("THIS.VARIABLES", groupName, variableName);
      	  return variable.getSpecialValue();
        }
    }
    else if(expression.getText().toLowerCase().equals("thisapp") && reference.getExternal().isValidThisAppVariable(expression.getChild(0).getText().toLowerCase())) {
      return reference.getExternal().getThisAppData(getSymbolTable(),expression,reference);
    }
    return null;
  }

  /**
   * Formats with the symbol table's date format and time zone through the external service.
   */
  private Object convertDateTimeValue(Object value) {
    return getReference().getExternal().convertDateTimeValue(getSymbolTable().getDateFormat(),
            getSymbolTable().getTimeZone(), value);
  }

  public SymbolTable getSymbolTable() {
    return getReference().getSymbolTable();
  }

  /**
   * Type 11 is a literal list whose children are evaluated in order, and lists of 50,000 or more
   * children are logged. Otherwise the node is a typed declaration: the optional second child is
   * cast to LIST and its elements are copied in, while a null cast adds nothing.
   */
  private List<Object> evaluateList(CommonTree listTree) {
    List<Object> returnLi = new ArrayList();
    if (listTree.getType() == 11) {
      if (listTree.getChildCount() >= 50000) {
        LOGGER.log(Level.SEVERE, "List Element Length Check :: Current Length => {0}", listTree.getChildCount());
      }
      for (int eleInd = 0; eleInd < listTree.getChildCount(); eleInd++) {
        Object eleVal = evaluateExpression((CommonTree) listTree.getChild(eleInd));
        returnLi.add(eleVal);
      }
    } else {
      if (listTree.getChild(0).getText().equalsIgnoreCase("list:date")) {
        LOGGER.log(Level.SEVERE, "executing 'list:date' Assignment Statement");
      }
      if (listTree.getChildCount() > 1) {
        final List<Object> argLi = (List) evalExpressionAndReutrnCastVal((CommonTree) listTree.getChild(1), DataTypes.DelugeType.LIST);
        if (argLi != null) {
          returnLi.addAll(argLi);
        }
      }
    }
    return returnLi;
  }

  /**
   * Wraps evaluateColVal's result in a TSCollection; without an arguments child (type 33) the
   * collection stays empty.
   */
  private Object evaluateCollection(CommonTree collectionTree) {
    TSCollection collObj = new TSCollection();
    CommonTree argumentsTree = (CommonTree) collectionTree.getFirstChildWithType(33);
    if (argumentsTree != null) {
      collObj.setObj(evaluateColVal(argumentsTree));
    }
    return collObj;
  }
  
  /**
   * A key-value first argument makes the whole argument list a map. Otherwise a TSArrayList
   * flagged as a collection is built, and a key-value element among the list elements is an error.
   */
  public Object evaluateColVal(CommonTree argumentsTree) {
    if (argumentsTree.getChild(0).getType() == 13) {
      return evaluateKeyVal(argumentsTree);
    } else{
      final ArrayList listVal = new TSArrayList();
      for (int eachArgInd = 0; eachArgInd < argumentsTree.getChildCount(); eachArgInd++) {
        //		List collection should not contain map on list
        if(((CommonTree)argumentsTree.getChild(eachArgInd)).getType() == 13) {
          ErrorConstants.fileError(118, "listWithInvalidType", "listWithInvalidTypeMesage", new String[0], argumentsTree.getLine());
        }
        listVal.add(evaluateExpression((CommonTree) argumentsTree.getChild(eachArgInd)));
      }
      ((TSArrayList)listVal).setIsCollection();
      return listVal;
    }
  }
  
  /**
   * Each argument must have exactly two children, key and value, and both are evaluated. An equal
   * key later in the list replaces the earlier value.
   */
  public HashMap evaluateKeyVal(CommonTree argumentsTree) {
	final HashMap mapVal = new TSHashMap();
    for (int eachArgInd = 0; eachArgInd < argumentsTree.getChildCount(); eachArgInd++) {
        if(argumentsTree.getChild(eachArgInd).getChild(0) != null && argumentsTree.getChild(eachArgInd).getChildCount() == 2){
        	mapVal.put(evaluateExpression((CommonTree) argumentsTree.getChild(eachArgInd).getChild(0)),evaluateExpression((CommonTree) argumentsTree.getChild(eachArgInd).getChild(1)));
        } else{
          ErrorConstants.fileError(118, "keyValueWithInvalidType", "keyValueWithInvalidTypeMesage", new String[0], argumentsTree.getLine());
        }
    }
    return mapVal;
  }
  
  /**
   * A literal map (type 12) replaces value objects on either side with their plain values.
   * Otherwise the node is a typed declaration: the child's single child, if any, is cast to MAP. A
   * type other than plain MAP builds a TSHashMap with STRING type and the app's date settings,
   * while plain MAP copies the argument or starts empty.
   */
  private Map<Object, Object> evaluateMap(CommonTree mapTree) {
    HashMap<Object, Object> returnMap = null;
    if (mapTree.getType() == 12) {
      returnMap = new TSHashMap();
      for (int keyInd = 0; keyInd < mapTree.getChildCount(); keyInd++) {
        final CommonTree keyValuePair = (CommonTree) mapTree.getChild(keyInd);
        Object key = evaluateExpression((CommonTree) keyValuePair.getChild(0));
        // Keys and values that are value objects become plain values, so the map never holds
        // record wrappers.
        if(key instanceof LocalValueObject){
          key = getValuesFromValueObject((ValueInterface)key, false);
        }
        Object val = evaluateExpression((CommonTree) keyValuePair.getChild(1));
        if(val instanceof LocalValueObject){
          val = getValuesFromValueObject((ValueInterface)val, false);
        }
        returnMap.put(key, val);
      }
    } else {
      Map<Object, Object> argMap = null;
      mapTree = (CommonTree) mapTree.getChild(0);
      if (mapTree.getChildCount() == 1) {
        argMap = (Map) evalExpressionAndReutrnCastVal((CommonTree) mapTree.getChild(0), DataTypes.DelugeType.MAP);
      }
      if (!mapTree.getText().equalsIgnoreCase("MAP")) {
        returnMap = new TSHashMap(argMap, DataTypes.DelugeType.STRING, getSymbolTable().getDateFormat(), 
          getReference().getDatatypeFactory(),getSymbolTable().is24HrFormat());
      } else {
        returnMap = (argMap == null) ? new TSHashMap() : TSHashMap.getInstance(argMap);
      }
    }
    return returnMap;
  }

  /**
   * Aggregates subform values in memory and returns a list. DISTINCT keeps first-seen order with
   * nulls and gives null for empty input. Otherwise nulls are first removed from the caller's
   * list. COUNT counts what remains; SUM and AVG add with add(), AVG dividing by the count or
   * giving null when there is none. MAXIMUM, MINIMUM and MEDIAN sort the list. Example: MEDIAN of
   * [5, null, 1, 3] gives [3], and of [4, 1, 3, 2] gives [2, 3].
   */
  private List<Object> evaluateAggregateForAppliedField (List vals, String functionName, String dataType) throws Exception {
    if(functionName.equals("DISTINCT")){
      return (vals.isEmpty())?null:new ArrayList<>(new LinkedHashSet<>(vals));
    }
    vals.removeAll(Collections.singleton(null));
    Integer size = vals.size();
    List<Object> valueList = new ArrayList<>();
    if(functionName.equals("COUNT")){
      valueList.add(size);
    }else if(functionName.equals("SUM") || functionName.equals("AVG")){
      // Starts at long 0 for BIGINT fields and BigDecimal 0.0 otherwise. Example: SUM of BIGINT
      // values 2 and 3 gives long 5; on a decimal field 1.5 and 2 give BigDecimal 3.5.
      Object returnVal = (dataType.equals(DataTypes.DelugeType.BIGINT.getTypeAsString()))?0l:new BigDecimal("0.0");
      for(Object val : vals){
        returnVal = add(returnVal, val, null, 0);
      }
      // Example: AVG of 1 and 2 sums to 3, then divides exactly by 2 to give 1.5.
      returnVal = (functionName.equals("SUM"))?returnVal:(size>0)?divide(returnVal,size,null):null;
      valueList.add(returnVal);
    }
    if(size>0){
      Collections.sort(vals);
      if(functionName.equals("MAXIMUM")){
        valueList.add(vals.get(size-1));
      }else if(functionName.equals("MINIMUM")){
        valueList.add(vals.get(0));
      }else if(functionName.equals("MEDIAN")){
        if(size%2==0){
          valueList.add(vals.get((size/2)-1));
          valueList.add(vals.get(size/2));
        }else{
          valueList.add(vals.get(size/2));
        }
      }
    }
    return valueList;
  }


    /**
     * Aggregate evaluation in three modes: a subform field of the live form without a criteria is
     * aggregated in memory, a form with an optional criteria by SQL, and a fetched variable by the
     * three-argument overload. Single results are cast to DECIMAL or BIGINT, and MEDIAN with two
     * rows averages them.
     */
    private Object evaluateAggregate(CommonTree aggregateTree) {
        // block aggregate functions restricted in execution
        try {
            // Restricted aggregate functions are rejected first, with the aggregate's line set on
            // the exception.
            getReference().getExecutionRestrictions().validateRestrictFunction(aggregateTree.getChild(0).getText().toUpperCase(), "AGGREGATEFUNCTION", null, aggregateTree.getLine());
        } catch (ExecutionException ex) {
            ex.setLine(aggregateTree.getLine());
            throw ex;
        }

        // Version 1.1 delegates to DSFetchUtil. SQL errors are filed, other failures are logged,
        // and null is returned.
        if (reference.isDelugeVersion1_1()) {
            try {
                return DSFetchUtil.evaluateAggregate(aggregateTree, reference);
            } catch (SQLException sex) {
                LOGGER.log(Level.SEVERE, "SQLException:", sex);
                ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", aggregateTree.getLine());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception due to evaluateAggregate : ", e);
            }
            return null;
        }
        Object returnVal = null;
        try {
            CommonTree functionTree = (CommonTree) aggregateTree.getChild(0);
            String functionName = functionTree.getText();
            functionName = functionName.toUpperCase();
            CommonTree doTree = (CommonTree) aggregateTree.getChild(0).getChild(0);
            // A head of type 815 names either a subform field of the live form or a form to query.
            // Any other head is a fetched variable.
            if (doTree.getChild(0).getType() == 815) {
                Query qry = null;
                Long fcid = Long.valueOf(doTree.getChild(0).getText());
                List vals = new ArrayList();
                NView form = null;
                NViewComponent nviewComp = null;
                Long nviewCompID = null;
                if (functionTree.getFirstChildWithType(33) != null && functionTree.getFirstChildWithType(33).getChild(0) != null) {
                    nviewCompID = Long.valueOf(functionTree.getFirstChildWithType(33).getChild(0).getText());
                }
                CommonTree criteriaTree = (CommonTree) doTree.getFirstChildWithType(8);
                // A subform field of the live form used without a criteria is aggregated in memory
                // over the current subform rows.
                if (getReference().getRunTimeForm() != null && getSymbolTable().getNView(getReference().getRunTimeForm().getFormID()).hasNViewComp(fcid) && criteriaTree == null) {
                    form = getSymbolTable().getNView(getReference().getRunTimeForm().getFormID()).getNViewCompDetail(fcid).getRefNView();
                    ValueInterface valObj = (ValueInterface) getFieldValue(fcid);
                    List<Long> pks = valObj.getPKs();
                    List<Entity> subEntities = getReference().getRunTimeApp(form.getAppID()).getForm(form.getFormID()).getEntitySet().getCurrentEntityList(pks);
                    // COUNT without a field counts the rows.
                    if (nviewCompID == null && functionName.equals("COUNT")) {
                        vals.add(subEntities.size());
                    } else {
                        nviewComp = form.getNViewCompDetail(nviewCompID);
                        for (Entity entity : subEntities) {
                            // Lookups read their relation column. List values are flattened, a
                            // UniqueValueHolder counts as null, and Double values are turned into
                            // BigDecimal and handled before aggregation.
                            Object value = entity.getValue(nviewComp.isLookup() ? nviewComp.getRelTableName() : nviewComp.getColumnName());
                            if (value instanceof List) {
                                vals.addAll((List) value);
                            } else if (value instanceof UniqueValueHolder) {
                                vals.add(null);
                            } else if (value instanceof Double) {
                                vals.add(reference.getExternal().getHandledValue(nviewComp, new BigDecimal((Double) value)));
                            } else {
                                vals.add(value);
                            }
                        }
                        vals = evaluateAggregateForAppliedField(vals, functionName, nviewComp.getDataType());
                        if (functionName.equals("MEDIAN")) {
                            LOGGER.log(Level.SEVERE, "Found usage for SubForm.Median function");
                        }
                    }

                } else {
                    form = reference.getSymbolTable().getNView(fcid);
                    nviewComp = form.getNViewCompDetail(nviewCompID);

                    if (nviewComp != null && nviewComp.isMultiSelectComponent()) {
                        LOGGER.log(Level.SEVERE, "multiselect agg check");
                    }
                    // MEDIAN by query runs a count first, then getMedianQryObj fetches only the
                    // one or two middle rows.
                    if (functionName.equals("MEDIAN")) {
                        qry = getAggregateQueryObj(aggregateTree, "count");
                        try {
                            int cnt = Integer.parseInt(((List) fireQuery(qry)).get(0).toString());
                            qry = getMedianQryObj(aggregateTree, cnt);
                        } catch (SQLException ex) {
                            LOGGER.log(Level.SEVERE, "::SQLException while agg-median: {0}", ex.getMessage());
                            throw ex;
                        }
                    } else {
                        qry = getExecutableQuery(aggregateTree, null, false);
                    }
                    vals = (List) fireQuery(qry);
                }
                List<Object> values = new ArrayList<Object>();
                // Maximum, minimum and distinct values pass through getHandledValue, so they come
                // back in the field's handled form.
                if (vals != null && (functionName.equals("MAXIMUM") || functionName.equals("MINIMUM") || functionName.equals("DISTINCT"))) {
                    for (int i = 0; i < vals.size(); i++) {
                        values.add(i, reference.getExternal().getHandledValue(nviewComp, vals.get(i)));
                    }
                } else {
                    values = vals;
                }
                if (functionName.equals("DISTINCT")) {

                    if (values == null) {
                        returnVal = null;
                    } else {
                        if (values.isEmpty()) {
                            LOGGER.log(Level.SEVERE, "EVAL EXPR::DISTINCT::");
                        }
                        values.removeAll(Collections.singleton(null));
                        returnVal = values;
                    }
                    loggersForGetallAndDistinct(values.size(), "INLINE_FETCH", nviewComp != null ? nviewComp.getComponentType() : -444, functionName, ConstantsUtil.fetchFieldsLoggers.FIELD.getDescription());
                    return returnVal;
                } else {
                    // A single value is returned directly. A null SUM becomes 0.0 for DECIMAL
                    // fields, 0 for BIGINT fields and null for others. Decimal results are cast to
                    // DECIMAL unless the function is COUNT, and other numbers to BIGINT.
                    if (values.size() == 0) { // no values
                        returnVal = null;
                    } else if (values.size() == 1) {
                        returnVal = values.get(0);
                        if (returnVal == null && functionName.equals("SUM")) {
                            if (nviewComp.getDataType().equalsIgnoreCase(DataTypes.DelugeType.DECIMAL.getTypeAsString())) {
                                return 0.0;
                            } else if (nviewComp.getDataType().equalsIgnoreCase(DataTypes.DelugeType.BIGINT.getTypeAsString())) {
                                return 0;
                            } else {
                                return null;
                            }
                        }
                        if (DataTypes.isDecimal(returnVal) && !functionName.equals("COUNT")) {
                            returnVal = typeCast(returnVal, DataTypes.DelugeType.DECIMAL);
                        } else if (DataTypes.isNumeric(returnVal)) {
                            returnVal = typeCast(returnVal, DataTypes.DelugeType.BIGINT);
                        }
                    } else if (functionName.equals("MEDIAN")) {
                        // Two values for MEDIAN are averaged. Decimal fields average as doubles
                        // and go through getHandledValue; others use exact BigDecimal division and
                        // give a Long when the result has no point. Example: 3 and 4 give
                        // BigDecimal 3.5, while 2 and 4 give Long 3.
                        if (nviewComp.getDataType().equals(DataTypes.DelugeType.DECIMAL.getTypeAsString())) {
                            returnVal = new BigDecimal((new BigDecimal(values.get(0).toString()).doubleValue() + new BigDecimal(values.get(1).toString()).doubleValue()) / 2);
                            returnVal = reference.getExternal().getHandledValue(nviewComp, returnVal);

                        } else {
                            String str = new BigDecimal(values.get(0).toString()).add(new BigDecimal(values.get(1).toString())).divide(new BigDecimal(2)).toPlainString();
                            if (str.contains(".")) {
                                returnVal = (Object) new BigDecimal(str);
                            } else {
                                returnVal = (Object) Long.parseLong(str);
                            }
                        }
                    } else {
                        // Several values for any other function are returned as the list.
                        returnVal = values;
                    }
                }
            } else {

                returnVal = evaluateAggregate(aggregateTree, functionName, getWFResult().getValueObject(doTree.getChild(0).getText()));
            }

            // Null SUM and DISTINCT results are logged for statistics.
            if ((functionName.equals("SUM") || functionName.equals("DISTINCT")) && returnVal == null) {
                LOGGER.log(Level.SEVERE, "Aggregate Tasks null Cases :: function name :: {0}", functionName);
            }
        } catch (SQLException sex) {
            LOGGER.log(Level.SEVERE, "SQLException:", sex);
            ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", aggregateTree.getLine());
        } catch (ExecutionException ex) {
            // ExecutionExceptions are filed rather than rethrown. Other exceptions are logged, and
            // the value reached so far, usually null, is returned.
            fileError(ex);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
        }
        return returnVal;
    }

    /**
     * Aggregates over a fetched variable's PKs with one query filtered on those PKs. An empty PK
     * list returns 0 for COUNT and null for most functions, while SUM waits until the field is
     * known and then returns a typed zero. Related fields join through the relation table to the
     * referenced table, and multi-file fields join the nested table. MEDIAN counts first, then
     * rebuilds the query sorted on the field and ranged to the middle row or rows.
     */
    private Object evaluateAggregate(CommonTree aggregateTree, String functionName, ValueInterface vObj) throws Exception {

        boolean pkFetchRestrictionEnabled = getReference().getExternal().isPKRestrictionEnabled();
        int maxStatementLimit = getReference().getSystemProperties().getMaxWorkflowStatementLimit();
        Object returnVal = null;
        // Example: with the restriction on and a statement limit of 5,000, a variable holding
        // 6,000 PKs is an error before any query runs.
        int eleSize = vObj.getPKs() == null ? 0 : vObj.getPKs().size(); // fetch restricted if pk count exceeds the workflow statement limit
        if (pkFetchRestrictionEnabled && eleSize > maxStatementLimit) {
            ErrorConstants.fileError(111, "fetchExcepErr", "ErrorWhileFetchingMaxPK", new String[]{functionName}, aggregateTree.getLine());
        }
        try {
            if (eleSize > 100000) {
                LOGGER.log(Level.SEVERE, "Stats For Aggregate Tasks :: function name :: 100000 :: {0}--{1}", new Object[]{functionName, eleSize});
            } else if (eleSize > 75000) {
                LOGGER.log(Level.SEVERE, "Stats For Aggregate Tasks :: function name :: 75000 :: {0}--{1}", new Object[]{functionName, eleSize});
            } else if (eleSize > 50000) {
                LOGGER.log(Level.SEVERE, "Stats For Aggregate Tasks :: function name :: 50000 :: {0}--{1}", new Object[]{functionName, eleSize});
            } else if (eleSize > 25000) {
                LOGGER.log(Level.SEVERE, "Stats For Aggregate Tasks :: function name :: 25000 :: {0}--{1}", new Object[]{functionName, eleSize});
            } else if (eleSize > 5000) {
                LOGGER.log(Level.SEVERE, "Stats For Aggregate Tasks :: function name :: {0}--{1}--{2}--{3}--{4}--{5}--{6}", new Object[]{eleSize > getReference().getSystemProperties().getMaxWorkflowStatementLimit(), eleSize > 5000, eleSize > 10000, eleSize > 25000, eleSize > 50000, functionName, eleSize / 5000});
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while Taking Stats For Aggregate Tasks ", exp);
        }

        if (eleSize == 0) {
            if (functionName.equals("COUNT")) {
                return 0;
            } else if (functionName.equals("SUM")) {
                // the empty SUM result depends on the field's data type, handled below
            } else {
                return null;
            }
        }
        String columnName = null;
        NViewComponent nViewComp = null;
        CommonTree functionTree = (CommonTree) aggregateTree.getChild(0);
        CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
        NView nview = vObj.getReferenceForm();
        FunctionColumn funcCol = null;
        SelectQuery selQry = new SelectQuery(new Table(nview.getTableName()));
        Criteria cri = new Criteria(new Column(nview.getTableName(), nview.getPk()), vObj.getPKs().toArray(), 8);

        if (argTree != null && argTree.getChildCount() > 0) { //add the column
            nViewComp = nview.getNViewCompDetail(Long.parseLong(argTree.getChild(0).getText()));
            if (nViewComp != null && nViewComp.isMultiSelectComponent()) {
                LOGGER.log(Level.SEVERE, "multiselect agg check");
            }
            // An empty SUM gives 0.0 for DECIMAL fields, 0 for BIGINT fields and null for others.
            if (eleSize == 0 && functionName.equals("SUM")) {
                if (nViewComp.getDataType().equalsIgnoreCase(DataTypes.DelugeType.DECIMAL.getTypeAsString())) {
                    return 0.0;
                } else if (nViewComp.getDataType().equalsIgnoreCase(DataTypes.DelugeType.BIGINT.getTypeAsString())) {
                    return 0;
                } else {
                    return null;
                }
            }
            columnName = nViewComp.getColumnName();

            if (Util.isRelatedComponent(nViewComp)) {
                String baseTableName = nview.getTableName();
                String[] refCols = {nview.getPk()};
                String relTableName = nViewComp.getRelTableName();
                String childTableName = nViewComp.getRefNViewTableName();
                String[] childCol = {nViewComp.getRefNViewPK()};
                String refColumnName = nViewComp.getColumnName();
                // Joins are only added when their table is not yet in the query.
                if (!selQry.isTableInJoin(relTableName)) {
                    selQry.addJoin(new Join(baseTableName, relTableName, refCols, refCols, 1));
                }
                if (!selQry.isTableInJoin(childTableName)) {
                    selQry.addJoin(new Join(nViewComp.getRelTableName(), childTableName, childCol, childCol, 1));
                }
                // For MEDIAN this first query only counts; other functions use the SQL function
                // that Util.getSQLFunc returns.
                funcCol = functionName.equals("MEDIAN") ? new FunctionColumn("count", new Table(childTableName), refColumnName) : new FunctionColumn(Util.getSQLFunc(functionName), new Table(childTableName), refColumnName);
            } else if (nViewComp.isMultiFileComponent()) {
                String baseTableName = nview.getTableName();
                String[] refCols = {nview.getPk()};
                String relTableName = nViewComp.getNestedFormCompBean().getNView().getTableName();
                if (!selQry.isTableInJoin(relTableName)) {
                    selQry.addJoin(new Join(baseTableName, relTableName, refCols, refCols, 1));
                }
                funcCol = new FunctionColumn(Util.getSQLFunc(functionName), new Table(relTableName), nViewComp.getColumnName());
            } else {
                funcCol = functionName.equals("MEDIAN") ? new FunctionColumn("count", selQry.getTable(), nViewComp.getColumnName()) : new FunctionColumn(Util.getSQLFunc(functionName), selQry.getTable(), nViewComp.getColumnName());
            }
            selQry.addSelectColumn(funcCol);
            if (functionName.equals("MEDIAN")) {
                try {
                    selQry.setCriteria(cri);
                    int cnt = Integer.parseInt(((List) fireQuery(selQry)).get(0).toString());
                    // The count query is replaced by a fresh query on the form, joined to the
                    // field's table and sorted ascending. It keeps the PK filter, joined by and to
                    // a criteria on the column with null under operator 1.
                    selQry = new SelectQuery(new Table(nview.getTableName()));
                    String colTableName = Util.joinColumnTable(selQry, nview, nViewComp);
                    Column col = new Column(colTableName, nViewComp.getColumnName());
                    cri = cri.and(new Criteria(col, null, 1));
                    selQry.addSelectColumn(new SelectColumn(new Table(colTableName), nViewComp.getColumnName()));
                    selQry.addSortColumn(new SortColumn(col, true));
                    // Example: 4 values give Range(2, 2), and 5 values give Range(3, 1).
                    if (cnt % 2 == 0) {
                        selQry.setRange(new Range(cnt / 2, 2));
                    } else {
                        selQry.setRange(new Range((cnt / 2 + 1), 1));
                    }
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "::SQLException while agg-median: {0}", ex.getMessage());
                    throw ex;
                }
            }
        } else { //count(*) case
            // With no field argument the function is applied to the table as a whole.
            funcCol = new FunctionColumn(Util.getSQLFunc(functionName), selQry.getTable());
            selQry.addSelectColumn(funcCol);
        }

        selQry.setCriteria(cri);

        NViewComponent nviewComp = null;
        if (functionTree.getFirstChildWithType(33) != null && functionTree.getFirstChildWithType(33).getChild(0) != null) {
            Long nviewCompID = Long.valueOf(functionTree.getFirstChildWithType(33).getChild(0).getText());
            nviewComp = nview.getNViewCompDetail(nviewCompID);
        }

        List<Object> vals = (List) fireQuery(selQry);

        List<Object> values = new ArrayList<Object>();
        if (functionName.equals("MAXIMUM") || functionName.equals("MINIMUM") || functionName.equals("DISTINCT")) {
            for (int i = 0; i < vals.size(); i++) {
                values.add(i, reference.getExternal().getHandledValue(nviewComp, vals.get(i)));
            }
        } else {
            values = vals;
        }
        if (functionName.equals("DISTINCT")) {
            // Nulls are dropped from the distinct values.
            values.removeAll(Collections.singleton(null));
            loggersForGetallAndDistinct(values.size(), "FETCH_VARIABLE", nviewComp != null ? nviewComp.getComponentType() : -444, functionName, ConstantsUtil.fetchFieldsLoggers.FIELD.getDescription());
            return values;
        } else {
            if (values.size() == 0) { // no values
                returnVal = null;
            } else if (values.size() == 1) {
                // Same single-value and MEDIAN handling as the form path above, except that COUNT
                // is not excluded from the DECIMAL cast.
                returnVal = values.get(0);
                if (DataTypes.isDecimal(returnVal)) {
                    returnVal = typeCast(returnVal, DataTypes.DelugeType.DECIMAL);
                } else if (DataTypes.isNumeric(returnVal)) {
                    returnVal = typeCast(returnVal, DataTypes.DelugeType.BIGINT);
                }
            } else if (functionName.equals("MEDIAN")) {
                if (nViewComp.getDataType().equals(DataTypes.DelugeType.DECIMAL.getTypeAsString())) {
                    returnVal = new BigDecimal((new BigDecimal(values.get(0).toString()).doubleValue() + new BigDecimal(values.get(1).toString()).doubleValue()) / 2);
                    returnVal = reference.getExternal().getHandledValue(nViewComp, returnVal);
                } else {
                    String str = new BigDecimal(values.get(0).toString()).add(new BigDecimal(values.get(1).toString())).divide(new BigDecimal(2)).toPlainString();
                    if (str.contains(".")) {
                        returnVal = (Object) new BigDecimal(str);
                    } else {
                        returnVal = (Object) Long.parseLong(str);
                    }
                }
            } else {
                returnVal = values;
            }
        }
        return returnVal;
    }

    /**
     * if(condition, a, b) evaluates only the chosen branch. With isDreSpecific any non-null
     * non-boolean condition counts as true and null is an error; without it, a non-boolean
     * condition is an error. ifnull(x, y) returns x unless x is null, in which case y is evaluated
     * and returned. Any other name returns null.
     */
    private Object evaluateConditionalStatement(CommonTree functionTree) {
        Object returnVal = null;
        String functionName = functionTree.getText().toLowerCase();
        CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
        CommonTree arg0 = (CommonTree) argTree.getChild(0);
        Object val = evaluateExpression(arg0);
        DataTypes.DelugeType argType = DataTypes.getObjectDataType(val, arg0.getType());
        if (functionName.equals("if")) {
            Boolean condition = false;
            if (isDreSpecific) {
                if (DataTypes.isBoolean(val)) {
                    condition = (Boolean) val;
                } else if (val != null) {
                    condition = true; //any non-null, non-boolean value evaluates to true
                    LOGGER.log(Level.SEVERE, "[EvalExpression][evaluateConditionalStatement][ValueNotNul case]");
                } else {
                    getResultant().fileError(100, "invalidCriteriaCause", "invalidCriteriaDet", functionTree.getLine());
                }
            } else {
                if (!argType.equals(DataTypes.DelugeType.BOOLEAN)) {
                    getResultant().fileError(100, "invalidCriteriaCause", "invalidCriteriaDet", functionTree.getLine());
                }
                condition = (Boolean) val;
            }
            if (condition) {
                returnVal = evaluateExpression((CommonTree) argTree.getChild(1));
            } else {
                returnVal = evaluateExpression((CommonTree) argTree.getChild(2));
            }

        } else if (functionName.equals("ifnull")) {
            // local value objects are checked by their lookup field values
            Object tempval = val instanceof LocalValueObject ? ((ValueInterface) val).getLookupFieldValues() : val;
            if (tempval == null) {
                returnVal = evaluateExpression((CommonTree) argTree.getChild(1));
            } else {
                returnVal = val;
            }
        }
        return returnVal;
    }

    /**
     * Parses the string with the app date format, converts the parsed date to a decimal and
     * compares it exactly with the given decimal. Parse or cast failures give false.
     */
    public boolean compareDateAndString(Object decimalVal, String stringVal)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(reference.getSymbolTable().getDateFormat());

        try
        {
            java.util.Date inputDate = dateFormat.parse(stringVal);
            Object secVal = com.zoho.deluge.util.DataTypesUtil.typeCast(inputDate, DataTypes.DelugeType.DECIMAL, getReference());

            BigDecimal firstVal = new BigDecimal(decimalVal.toString());
            LOGGER.log(Level.SEVERE, "-----compareDateAndString-------{0}---{1}", new String[]{new java.util.Date(firstVal.longValue()).toString(), stringVal});
            BigDecimal secondVal = new BigDecimal(secVal.toString());

            return firstVal.compareTo(secondVal) == 0;
        }
        catch (ClassCastException e)
        {
            LOGGER.log(Level.INFO, "Error on comparing dates :: {0}", e.getMessage());
        }
        catch (ParseException e)
        {
            LOGGER.log(Level.INFO, "Error on comparing dates :: {0}", e.getMessage());
        }
        return false;
    }

    /**
     * get values from the valueobject which is used in lookup tables<br>
     *
     * @param valObj
     * @return Objects
     */
    @SuppressWarnings("unchecked")
    public Object getValuesFromValueObject(ValueInterface valObj, boolean includeFormObject)
    {
        // Reduces a value object to plain values. With a component it gives the lookup values:
        // cast to a string for group fields, or only the first value when the field is not
        // multi-select and the object is not a collection. Without a component the object itself
        // is returned, or cast to LIST when includeFormObject is true.
        Object value = valObj;

        NViewComponent nviewComp = valObj.getNViewComponent();

        if (nviewComp != null)
        {
            value = valObj.getLookupFieldValues();

            if (nviewComp.isGroupField())
            {
                value = typeCast(value, DataTypes.DelugeType.STRING);
            }
            else
            {
                value = (!nviewComp.isMultiSelectComponent() && value != null && !valObj.isCollection()) ? ((List) value).get(0) : value;
            }
        }
        else
        {
            if (includeFormObject)
            {
                try
                {
                    value = com.zoho.deluge.util.DataTypesUtil.typeCast(value, DataTypes.DelugeType.LIST, getReference());
                }
                catch (ParseException e)
                {
                    fileError(100, "convertionError", "convertionError", null);
                }
            }
        }

        return value;
    }

    /**
     * Parses the text with ParserUtil and evaluates the tree; a parse error propagates as
     * RecognitionException.
     */
    public boolean evaluateCriteria(String criString) throws RecognitionException
    {
        CommonTree boolTree = com.zoho.deluge.util.ParserUtil.parseCriteria(criString);

        return evaluateCriteria(boolTree);
    }

    /**
     * Evaluates a boolean tree in memory. Comparisons coerce the two sides step by step:
     * collections are unwrapped, value objects reduced, date-versus-timestamp equality treated as
     * a whole day, dates and times turned into decimals, list sides tested by membership, and
     * numbers brought to BigDecimal. Remaining equality is tested after casting to the left side's
     * type.
     */
    public boolean evaluateCriteria(CommonTree boolTree)
    {
        // negation node
        if (boolTree.getType() == 754)
        {
            // Records that a negation was seen, so the leaf branch can log a non-boolean operand.
            notOperator = true;
            return !evaluateCriteria((CommonTree) boolTree.getChild(0));
        }
        // function call node
        if (boolTree.getType() == 29)
        {
            Object returnVal = evaluateFunction(boolTree);
            // A boolean result is used as it is; any other non-null result counts as true, and
            // null is an error.
            if (DataTypes.isBoolean(returnVal))
            {
                return (Boolean) returnVal;
            }
            else if(returnVal != null) {
                return true;
            } else
            {
                getResultant().fileError(103, "functionInCriteria", "functionInCriDet", boolTree.getLine());
            }
        }
        // 753 is AND, 752 is OR
        else if ((boolTree.getChildCount() == 2) && ((boolTree.getType() == 753) || (boolTree.getType() == 752)))
        {
            boolean leftOprnd = evaluateCriteria((CommonTree) boolTree.getChild(0));
            // and and or short-circuit. Example: for a and b with a false, b is never evaluated;
            // the same holds for a or b with a true.
            if (!leftOprnd && boolTree.getType() == 753) return false;
            if (leftOprnd && boolTree.getType() == 752) return true;
            boolean rightOprnd = evaluateCriteria((CommonTree) boolTree.getChild(1));

            if (boolTree.getType() == 752)
            {
                return leftOprnd || rightOprnd;
            }
            else if (boolTree.getType() == 753)
            {
                return leftOprnd && rightOprnd;
            }
        }
        else if (boolTree.getChildCount() == 2)
        {
            int crioperator = boolTree.getType();

            String operator = boolTree.getText();

            CommonTree leftExpr = (CommonTree) boolTree.getChild(0);
            CommonTree rightExpr = (CommonTree) boolTree.getChild(1);
            Object leftVal = evaluateExpression(leftExpr);
            Object rightVal = evaluateExpression(rightExpr);
            // A TSCollection is replaced by its content, or by an empty TSArrayList when it holds
            // nothing.
            if (leftVal != null && leftVal instanceof TSCollection)
            {
                leftVal = (((TSCollection) (leftVal)).getObj() == null) ? new TSArrayList() : ((TSCollection) (leftVal)).getObj();
            }
            if (rightVal != null && rightVal instanceof TSCollection)
            {
                rightVal = (((TSCollection) (rightVal)).getObj() == null) ? new TSArrayList() : ((TSCollection) (rightVal)).getObj();
            }

            try
            {
                // Value objects on either side become plain values, including lists for form
                // objects.
                leftVal = (leftVal instanceof LocalValueObject) ? getValuesFromValueObject((ValueInterface) leftVal, true) : leftVal;
                rightVal = (rightVal instanceof LocalValueObject) ? getValuesFromValueObject((ValueInterface) rightVal, true) : rightVal;

                if (leftVal != null && rightVal != null && (QueryUtil.getCriteriaOperator(operator) == 0 || QueryUtil.getCriteriaOperator(operator) == 1))
                {
                    // A Timestamp compared with a Date under operator code 0 or 1 is true when it
                    // lies in the 24 hours starting at the date, inverted for code 1. Example: a
                    // date at 0 ms matches a timestamp at 3,600,000 ms but not one at 86,400,000
                    // ms.
                    if (rightVal instanceof java.sql.Date && (leftVal instanceof java.sql.Timestamp))
                    {
                        java.sql.Date dt = (java.sql.Date) rightVal;
                        java.sql.Timestamp time1 = new java.sql.Timestamp(dt.getTime());
                        java.sql.Timestamp time2 = new java.sql.Timestamp(time1.getTime() + (1000L * 60L * 60L * 24L));
                        java.sql.Timestamp time = (java.sql.Timestamp) leftVal;
                        Boolean conditionVal = (time1.getTime() <= time.getTime()) && (time.getTime() < time2.getTime());
                        if (QueryUtil.getCriteriaOperator(operator) == 1)
                        {
                            conditionVal = !conditionVal;
                        }
                        return conditionVal;
                    }
                    else if (leftVal instanceof java.sql.Date && (rightVal instanceof java.sql.Timestamp))
                    {
                        java.sql.Date dt = (java.sql.Date) leftVal;
                        java.sql.Timestamp time1 = new java.sql.Timestamp(dt.getTime());
                        java.sql.Timestamp time2 = new java.sql.Timestamp(time1.getTime() + (1000L * 60L * 60L * 24L));
                        java.sql.Timestamp time = (java.sql.Timestamp) rightVal;
                        Boolean conditionVal = (time1.getTime() <= time.getTime()) && (time.getTime() < time2.getTime());
                        if (QueryUtil.getCriteriaOperator(operator) == 1)
                        {
                            conditionVal = !conditionVal;
                        }
                        return conditionVal;
                    }
                }

//Time Casting

                if (DataTypes.isTime(leftVal))
                {
                    // Time values become decimals before any comparison.
                    leftVal = com.zoho.deluge.util.DataTypesUtil.typeCast(leftVal, DataTypes.DelugeType.DECIMAL, getReference());
                }
                // A Date or Timestamp on the left becomes a decimal. A String on the right is then
                // parsed as a date: equality is returned, negated for !=, and for ordering
                // operators the parsed date is compared below.
                if (leftVal instanceof java.sql.Date || leftVal instanceof java.sql.Timestamp)
                {
                    leftVal = com.zoho.deluge.util.DataTypesUtil.typeCast(leftVal, DataTypes.DelugeType.DECIMAL, getReference());

                    // A String compared with a date: ordering operators convert it with
                    // dateStringToDecimal. Other operators compare exactly through
                    // compareDateAndString and return at once, negated for operator code 1.
                    if (rightVal instanceof String)
                    {
                        if (operator.equals("<=") || operator.equals(">=") || operator.equals(">") || operator.equals("<"))
                        {
                            rightVal = com.zoho.deluge.execute.expression.CriteriaExpression.dateStringToDecimal(rightVal.toString(), getReference());
                        }
                        else
                        {
                            boolean isEqual = compareDateAndString(leftVal, rightVal.toString());
                            return QueryUtil.getCriteriaOperator(operator) == 1 ? !isEqual : isEqual;
                        }
                    }
                }


//                Time Casting

                if (DataTypes.isTime(rightVal))
                {
                    rightVal = com.zoho.deluge.util.DataTypesUtil.typeCast(rightVal, DataTypes.DelugeType.DECIMAL, getReference());
                }
                // The same conversion is applied when the date is on the right, comparing the left
                // String against it.
                if (rightVal instanceof java.sql.Date || rightVal instanceof java.sql.Timestamp)
                {
                    rightVal = com.zoho.deluge.util.DataTypesUtil.typeCast(rightVal, DataTypes.DelugeType.DECIMAL, getReference());

                    if (leftVal instanceof String)
                    {
                        if (operator.equals("<=") || operator.equals(">=") || operator.equals(">") || operator.equals("<"))
                        {
                            leftVal = com.zoho.deluge.execute.expression.CriteriaExpression.dateStringToDecimal(leftVal.toString(), getReference());
                        }
                        else
                        {
                            boolean isEqual = compareDateAndString(rightVal, leftVal.toString());
                            return QueryUtil.getCriteriaOperator(operator) == 1 ? !isEqual : isEqual;
                        }
                    }
                }



            }
            catch (ClassCastException e)
            {
                // A cast failure is reported with the class names of both sides.
                getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(), rightVal.getClass().getSimpleName()}, boolTree.getLine());
            }
            catch (ParseException e)
            {
                getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(), rightVal.getClass().getSimpleName()}, boolTree.getLine());
            }
            // For =, ==, !=, in and not_in with a list on one side, the scalar is looked up in the
            // list. With isDreSpecific, a BigDecimal scalar is matched by casting each element to
            // DECIMAL and using BigDecimal.equals, which also compares scale. Two lists compare
            // with equals, except under in, which leaves the result false. != and not_in invert
            // the result.
            if (leftVal != null && rightVal != null && ((leftVal instanceof List) || (rightVal instanceof List)) && (operator.equals("=") || operator.equals("==") || operator.equals("!=") || operator.equals("in") || operator.equalsIgnoreCase("not_in")))
            {
                Boolean retVal = false;
                if ((leftVal instanceof List) && !(rightVal instanceof List))
                {
                    if (rightVal instanceof BigDecimal && isDreSpecific)
                    {
                        retVal = false;
                        for (int i = 0; i < ((List) leftVal).size(); i++)
                        {
                            try
                            {
                                if (((BigDecimal) com.zoho.deluge.util.DataTypesUtil.typeCast(((List) leftVal).get(i), DataTypes.DelugeType.DECIMAL, getReference())).equals((BigDecimal) rightVal))
                                {
                                    retVal = true;
                                    LOGGER.log(Level.SEVERE, "[EvalExpression][evaluateCriteria][listComparision][left::list::Right::BigDecimal]::list:::{0}:::index:::{1}::BigDecimal:::{2}::Operator:::{3}]]{0}", new Object[]{leftVal, i, rightVal, operator});
                                    break;
                                }
                            }
                            catch (ClassCastException e)
                            {
                                getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(), rightVal.getClass().getSimpleName()}, boolTree.getLine());
                            }
                            catch (ParseException e)
                            {
                                getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(), rightVal.getClass().getSimpleName()}, boolTree.getLine());
                            }
                        }
                    }
                    else
                    {
                        retVal = ((List) leftVal).contains(rightVal);
                    }
                }
                else if ((rightVal instanceof List) && !(leftVal instanceof List))
                {
                    if (leftVal instanceof BigDecimal && isDreSpecific)
                    {
                        retVal = false;
                        for (int i = 0; i < ((List) rightVal).size(); i++)
                        {
                            try
                            {
                                if (((BigDecimal) com.zoho.deluge.util.DataTypesUtil.typeCast(((List) rightVal).get(i), DataTypes.DelugeType.DECIMAL, getReference())).equals((BigDecimal) leftVal))
                                {
                                    retVal = true;
                                    LOGGER.log(Level.SEVERE, "[EvalExpression][evaluateCriteria][listComparision][left::BigDecimal::Right::List]::BigDecimal:::{0}:::list:::{1}:::index:::{2}::Operator::{3}]]{0}", new Object[]{leftVal, rightVal, i, operator});
                                    break;
                                }
                            }
                            catch (ClassCastException e)
                            {
                                getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(), rightVal.getClass().getSimpleName()}, boolTree.getLine());
                            }
                            catch (ParseException e)
                            {
                                getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(), rightVal.getClass().getSimpleName()}, boolTree.getLine());
                            }
                        }
                    }
                    else
                    {
                        retVal = ((List) rightVal).contains(leftVal);
                    }
                }
                else if ((leftVal instanceof List) && (rightVal instanceof List) && !operator.equals("in"))
                {
                    retVal = leftVal.equals(rightVal);
                }
                if (operator.equals("!=") || operator.equalsIgnoreCase("not_in"))
                {
                    retVal = !retVal;
                }
                return retVal;
            }
            // When one side is numeric the other is cast to DECIMAL if its text contains a dot,
            // else to BIGINT, and both then become BigDecimal. Example: 5 against "5.0" gives 5
            // and 5.0, which compareTo treats as equal. A failed cast of the right side returns
            // false; a left side that stays non-numeric is reported as a comparison error.
            if (leftVal != null && rightVal != null && (DataTypes.isNumeric(leftVal) || DataTypes.isNumeric(rightVal)))
            {
                if (!DataTypes.isNumeric(leftVal))
                {
                    try
                    {
                        boolean isDecimal = leftVal.toString().contains(".");
                        DataTypes.DelugeType dataType = isDecimal ? DataTypes.DelugeType.DECIMAL : DataTypes.DelugeType.BIGINT;
                        leftVal = com.zoho.deluge.util.DataTypesUtil.typeCast(leftVal, dataType, getReference());
                    }
                    catch (Exception ex)
                    {
                        LOGGER.log(Level.INFO, ex.getMessage(), ex);
                    }
                }
                else
                {
                    try
                    {
                        boolean isDecimal = rightVal.toString().contains(".");
                        DataTypes.DelugeType dataType = isDecimal ? DataTypes.DelugeType.DECIMAL : DataTypes.DelugeType.BIGINT;
                        rightVal = com.zoho.deluge.util.DataTypesUtil.typeCast(rightVal, dataType, getReference());
                    }
                    catch (Exception ex)
                    {
                        if (rightVal instanceof BigDecimal && !rightVal.toString().contains("."))
                            LOGGER.log(Level.SEVERE, "[EvalExpression] [evaluateCriteria] [bigdecimal] :: leftVal {0} :: rightval {1} :: operator {2}", new Object[]{leftVal, rightVal.toString(), operator});
                        LOGGER.log(Level.SEVERE, "[EvalExpression] [evaluateCriteria] [non-string]");
                        return false;
                    }
                }
                if (!(DataTypes.isNumeric(leftVal) && DataTypes.isNumeric(rightVal)))
                {
                    LOGGER.log(Level.SEVERE, "[EvalExpression] [evaluateCriteria] [non-string]");
                    getResultant().fileError(100, "comparisonError", "comparisonDet", boolTree.getLine());
                }
                leftVal = new BigDecimal("" + leftVal);
                rightVal = new BigDecimal("" + rightVal);
            }
            // Two nulls are equal under =, == and is; every other operator gives false.
            if (leftVal == null && rightVal == null)
            {
                if (operator.equals("==") || operator.equals("=") || operator.toLowerCase().equals("is"))
                {
                    return true;
                }
                if (operator.equals("!="))
                {
                    return false;
                }
                else
                {
                    return false;
                }
            }
            if (leftVal != null && rightVal != null)
            {
                // Equality of non-numbers casts the right value to the left value's type first,
                // and a failed cast means not equal.
                if ((operator.equals("==") || operator.equals("=") || operator.toLowerCase().equals("is")) && !(DataTypes.isNumeric(leftVal) && DataTypes.isNumeric(rightVal)))
                {
                    DataTypes.DelugeType leftType = DataTypes.DelugeType.getDataType(leftVal);
                    DataTypes.DelugeType rightType = DataTypes.DelugeType.getDataType(rightVal);

                    if (!leftType.equals(rightType))
                    {
                        try
                        {
                            rightVal = com.zoho.deluge.util.DataTypesUtil.typeCast(rightVal, leftType, getReference());
                        }
                        catch (Exception ex)
                        {
                            return false;
                        }
                    }

                    return leftVal.equals(rightVal);
                }
                else if (operator.equals("!="))
                {
                    // Numbers use compareTo, so 5 and 5.00 are not different.
                    if (DataTypes.isNumeric(leftVal) && DataTypes.isNumeric(rightVal))
                    {
                        return !(((BigDecimal) leftVal).compareTo((BigDecimal) rightVal) == 0);
                    }
                    else
                    {
                        // Like equality, the right value is cast to the left value's type first.
                        // A failed cast means not equal.
                        DataTypes.DelugeType leftType = DataTypes.DelugeType.getDataType(leftVal);
                        if (!leftType.equals(DataTypes.DelugeType.getDataType(rightVal)))
                        {
                            try
                            {
                                rightVal = com.zoho.deluge.util.DataTypesUtil.typeCast(rightVal, leftType, getReference());
                            }
                            catch (Exception ex)
                            {
                                return true;
                            }
                        }
                        return !(leftVal.equals(rightVal));
                    }
                }
                else if (operator.equals("==") || operator.equals("=") || operator.toLowerCase().equals("is") || operator.equals("<=") || operator.equals(">=") || operator.equals(">") || operator.equals("<"))
                {
                    // Only numeric operands are expected to reach this point, after the coercion
                    // above. Anything else gives false.
                    if (!(leftVal instanceof BigDecimal && rightVal instanceof BigDecimal))
                    {
                        return false;
                    }
                    BigDecimal leftNum = (BigDecimal) leftVal;

                    BigDecimal rightNum = (BigDecimal) rightVal;
                    // compareTo ignores scale, so 2.50 == 2.5 is true.
                    if (operator.equals("==") || operator.equals("=") || operator.toLowerCase().equals("is"))
                    {
                        if (leftNum.compareTo(rightNum) == 0)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else if (operator.equals("<"))
                    {
                        if (leftNum.compareTo(rightNum) < 0)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else if (operator.equals("<="))
                    {
                        if (leftNum.compareTo(rightNum) <= 0)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else if (operator.equals(">"))
                    {
                        if (leftNum.compareTo(rightNum) > 0)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else if (operator.equals(">="))
                    {
                        if (leftNum.compareTo(rightNum) >= 0)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    return false;
                }
                return false;
            }
            else
            {
                // With exactly one side null, != and is_not are true and every other operator is
                // false.
                if (operator.equals("!=") || operator.toLowerCase().equals("is_not"))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        else if ((boolTree.getChildCount() == 0))
        {
            // A bare expression must give a boolean. With isDreSpecific any non-null value counts
            // as true and null is an error.
            Object returnVal = evaluateExpression(boolTree);
            if(isDreSpecific){
                if (DataTypes.isBoolean(returnVal)) {
                    return (Boolean) returnVal;
                } else if (returnVal != null) {
                    LOGGER.log(Level.SEVERE,"[EvalExpression][evaluateCriteria][if<notnullValue>]{0}",returnVal);
                    if( notOperator ) {
                        LOGGER.log(Level.SEVERE,"::: Not operator used with datatype other than boolean ::: {0}", returnVal);
                        notOperator = false;
                    }
                    return true;
                } else {
                    fileError(100, "invalidCriteriaCause", "invalidCriteriaDet", boolTree.getLine());
                }
            } else {
                if (!DataTypes.isBoolean(returnVal)) {
                    if(DataTypes.isString(returnVal) && isNOTUsed){
                        LOGGER.log(Level.SEVERE,"! is used with String {0}",((String)returnVal).equalsIgnoreCase("true") ||((String)returnVal).equalsIgnoreCase("false"));
                        notOperator = false;
                    }
                    fileError(100, "invalidCriteriaCause", "invalidCriteriaDet", boolTree.getLine());
                }
            }
            return (Boolean) returnVal;
        }
        else if (boolTree.getType() == 191 && boolTree.getChild(0).getText().equals("ZC_CRI_INPUT"))
        {
            // Field heads used as criteria give true only for a Boolean true value; anything else
            // gives false.
            Object val = getFieldValue(Long.valueOf(boolTree.getChild(0).getChild(0).getText()));

            if (val instanceof Boolean)
            {
                return (Boolean) val;
            }
        }
        else if (boolTree.getType() == 191 || (boolTree.getType() == 28))
        {
            Object val = evalFetchFieldValue(boolTree, false);

            if (val instanceof Boolean)
            {
                return (Boolean) val;
            }
        } else if (boolTree.getType() == 48) {

            Object val = evaluateExpression(boolTree);
            if (val instanceof Boolean) {
                return (Boolean) val;
            }
        }
        return false;
    }

    /**
     * Value objects are reduced to plain values first. Operator codes outside 1 to 5 return 0.
     */
    private Object evalArithmetic(Object leftObj, Object rightObj, int operator, CommonTree expressionTree, int depth)
    {
        leftObj = (leftObj instanceof LocalValueObject) ? getValuesFromValueObject((ValueInterface) leftObj, false) : leftObj;
        rightObj = (rightObj instanceof LocalValueObject) ? getValuesFromValueObject((ValueInterface) rightObj, false) : rightObj;
        // operator codes 1 to 5: add, subtract, multiply, divide, mod
        if (operator == 1)
        {
            return add(leftObj, rightObj, expressionTree, depth);

        }
        else if (operator == 2)
        {
            return subtract(leftObj, rightObj, expressionTree);
        }
        else if (operator == 3)
        {
            return multiply(leftObj, rightObj, expressionTree);
        }
        else if (operator == 4)
        {
            return divide(leftObj, rightObj, expressionTree);
        }
        else if (operator == 5)
        {
            return mod(leftObj, rightObj, expressionTree);
        }
        return 0;
    }


    /**
     * Both null gives null. One null with no string or StringBuilder side is a null-value error,
     * and one null beside a string goes to addStrings. Numbers add as BigDecimal; two integral
     * operands give a long, so 2 + 3 is 5L, while Long.MAX_VALUE + 1 stays a BigDecimal. Strings
     * concatenate display values, and two dates give a Timestamp of the summed milliseconds.
     */
    private Object add(Object leftObj, Object rightObj , CommonTree expressionTree,int depth) {
		if(leftObj == null && rightObj == null){
			return null;
		}
		if(!DataTypes.isString(leftObj) && !DataTypes.isString(rightObj) && !(rightObj instanceof StringBuilder) && !(leftObj instanceof StringBuilder) && (leftObj==null || rightObj == null)){
			String[] args = {"Addition"};
        	getResultant().fileError(100, "nullValueExp", "nullValueInExpression", args, expressionTree.getLine());
		} else {
			if(leftObj==null || rightObj == null) {
				Object leftVal = null, rightVal = null;
				if(leftObj instanceof StringBuilder) {
					leftVal = leftObj;
				} else {
					leftVal = typeCast(leftObj, DataTypes.DelugeType.STRING);
				}
				if(rightObj instanceof StringBuilder) {
					rightVal = rightObj;
				} else {
					rightVal = typeCast(rightObj, DataTypes.DelugeType.STRING);
				}
				return addStrings(leftVal, rightVal,expressionTree, depth);
			}
			if(DataTypes.isNumeric(leftObj) && DataTypes.isNumeric(rightObj)){
				BigDecimal leftVal = new BigDecimal(leftObj.toString());
				BigDecimal rightVal = new BigDecimal(rightObj.toString());
				BigDecimal retVal = leftVal.add(rightVal);
				if(DataTypes.isDecimal(leftObj) || DataTypes.isDecimal(rightObj)){
					return retVal;
				}
				else{
					// Two integral operands give a long. A sum outside the long range falls back
					// to the BigDecimal sum.
					try{
						return retVal.longValueExact();
					} catch (ArithmeticException e) {
						return retVal;
					}
				}
			}
			if(DataTypes.isString(leftObj)||DataTypes.isString(rightObj) || (leftObj instanceof StringBuilder) || (rightObj instanceof StringBuilder)) {
				Object leftVal = evalDispValue(leftObj);
				if(!(leftVal instanceof StringBuilder)) {
					leftVal = typeCast(leftVal, DataTypes.DelugeType.STRING);
				}
				Object rightVal = evalDispValue(rightObj);
				if(!(rightVal instanceof StringBuilder)) {
					rightVal = typeCast(rightVal, DataTypes.DelugeType.STRING);
				}
				return addStrings(leftVal, rightVal,expressionTree, depth);
			}
			if(DataTypes.isDateTime(leftObj) && DataTypes.isDateTime(rightObj)){
				Long lmsecTemp = ((java.util.Date) leftObj).getTime();
				BigDecimal lmsec = new BigDecimal(lmsecTemp.toString());
				Long rmsecTemp = ((java.util.Date) rightObj).getTime();
				BigDecimal rmsec = new BigDecimal(rmsecTemp.toString());
				return new Timestamp(lmsec.add(rmsec).longValueExact());
			}
		}
		return null;
	}
    
	/**
	 * A total length above 50 MiB (52,428,800 characters) is an error. Lengths from 10 MiB upward
	 * are logged by 10 MiB band; 45 MiB, for example, logs the 40 to 50 band. A builder is turned
	 * back into a String only at depth 1.
	 */
	private Object addStrings(Object leftVal, Object rightVal, CommonTree expressionTree, int depth) {
		int stringLength = (leftVal == null ? 0 : leftVal.toString().length()) + (rightVal == null ? 0 : rightVal.toString().length());
		if(stringLength > 50*1024*1024) {
			ErrorConstants.fileError(101, "stringlimit", "Concatenatedstringlimit", expressionTree.getLine());
		} else if (stringLength >= 40*1024*1024) {
			LOGGER.log(Level.SEVERE, "STRING CONCATENATION LENGTH IS BETWEEN 40MB AND 50MB ::  LENGTH :: {0}", new Object[]{stringLength/(1024*1024)});
		} else if (stringLength >= 30*1024*1024) {
			LOGGER.log(Level.SEVERE, "STRING CONCATENATION LENGTH IS BETWEEN 30MB AND 40MB ::  LENGTH :: {0}", new Object[]{stringLength/(1024*1024)});
		} else if (stringLength >= 20*1024*1024) {
			LOGGER.log(Level.SEVERE, "STRING CONCATENATION LENGTH IS BETWEEN 20MB AND 30MB ::  LENGTH :: {0}", new Object[]{stringLength/(1024*1024)});
		} else if (stringLength >= 10*1024*1024) {
			LOGGER.log(Level.SEVERE, "STRING CONCATENATION LENGTH IS BETWEEN 10MB AND 20MB ::  LENGTH :: {0}", new Object[]{stringLength/(1024*1024)});
		}
		// From depth 5 on, two Strings start a StringBuilder, so long chains of additions append
		// rather than copy.
		if(leftVal instanceof String && rightVal instanceof String && depth>4) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(leftVal);
			stringBuilder.append((String)rightVal);
			return stringBuilder;
		}
		if((leftVal instanceof StringBuilder) || (rightVal instanceof StringBuilder)) {
			if(leftVal instanceof StringBuilder) {
				if(depth == 1) {
					return ((StringBuilder)leftVal).append(rightVal).toString();
				}
				return ((StringBuilder)leftVal).append(rightVal);
			} else {
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(leftVal);
				stringBuilder.append(rightVal);
				if(depth == 1) {
					return stringBuilder.toString();
				}
				return stringBuilder;
			}
		} else {
			return ((String)leftVal) + ((String)rightVal);
		}
	}

	/**
	 * A list of entities is shown as the list of their base ID column values, and any
	 * UniqueValueHolder among them makes the whole result null. Other values are returned
	 * unchanged.
	 */
	public Object evalDispValue(Object val){
		
		if(val instanceof List && val != null && !((List)val).isEmpty() && ((List)val).get(0) instanceof Entity){
			List toRet = new ArrayList<>();
			List<Entity> value = (List<Entity>)val;
		    Object eachVal = null;
		    for (int i = 0; i < value.size(); i++) {
		        
		    	eachVal = value.get(i).getValue(getReference().getExternal().getBaseIDColumn());
		        
		        if(eachVal instanceof UniqueValueHolder){
		        	return null;
		        }
		        toRet.add(eachVal);
		    }
		    
		    return toRet.toString();
		}
		return val;
	}

	/**
	 * Numbers multiply as BigDecimal, giving a long for integral operands that fit. Without
	 * isDreSpecific, a string times an integer repeats the string, so "ab" * 3 gives ababab. A
	 * date times a number multiplies the milliseconds. Anything else, or one null side, is
	 * reported as an error.
	 */
	private Object multiply(Object leftObj, Object rightObj , CommonTree expressionTree){

		if(leftObj == null && rightObj== null ){
			return null;
		}
		if(leftObj!=null&&rightObj!=null){
			if(DataTypes.isNumeric(leftObj) && DataTypes.isNumeric(rightObj)){
				BigDecimal leftVal = new BigDecimal(leftObj.toString());
				BigDecimal rightVal = new BigDecimal(rightObj.toString());
				BigDecimal retVal = leftVal.multiply(rightVal);
				if(DataTypes.isDecimal(leftObj) || DataTypes.isDecimal(rightObj)){
					return retVal;
				}
				try{
					return retVal.longValueExact();
				} catch (Exception e) {
					return retVal;
				}
			}
			if( !isDreSpecific && (((DataTypes.isString(rightObj) || (rightObj instanceof StringBuilder))&&DataTypes.isIntegeral(leftObj)) || ((DataTypes.isString(leftObj) || (leftObj instanceof StringBuilder))&&DataTypes.isIntegeral(rightObj)))){
				Long ind = null;
				String val = null;
				StringBuilder returnStr = new StringBuilder();
				if(!DataTypes.isString(rightObj) && !(rightObj instanceof StringBuilder)){
					val =  leftObj.toString();
					ind = (Long) rightObj;

				}else{
					val =  rightObj.toString();
					ind = (Long) leftObj;
				}
				// Checked before any repetition, so an oversize result is never built. Example: a
				// 10-character string allows at most 5,242,880 repeats.
				if(val.length() > 0 && ind > (50L*1024*1024) / val.length()) {
					ErrorConstants.fileError(101, "stringlimit", "Concatenatedstringlimit", expressionTree.getLine());
					return null;
				}
				for(int i =0; i<ind; i++){ 
					returnStr =  returnStr.append(val);
				}
				LOGGER.log(Level.SEVERE, "[EvalExpression] [multiply] [string]");
				return returnStr;
			}
			if(( DataTypes.isDateTime(leftObj) && DataTypes.isNumeric(rightObj)) || (DataTypes.isNumeric(leftObj)&&DataTypes.isDateTime(rightObj))){
				leftObj = DataTypes.isDateTime(leftObj)?((java.util.Date) leftObj).getTime(): leftObj;
				rightObj = DataTypes.isDateTime(rightObj)?((java.util.Date) rightObj).getTime(): rightObj;
				BigDecimal leftVal = new BigDecimal(leftObj.toString());
				BigDecimal rightVal = new BigDecimal(rightObj.toString());
				return leftVal.multiply(rightVal).longValueExact();

			}
		}
		else{
			String[] args = {"Multiplication"};
        	getResultant().fileError(100, "nullValueExp", "nullValueInExpression", args, expressionTree.getLine());
		}
		getResultant().fileError(100,"cannotMultiply", "ErrMultiplyDet",
			expressionTree.getLine());

		return null;
	}

	/**
	 * Numbers divide exactly when possible, so 10 / 4 is 2.5. Non-terminating results fall back to
	 * 16 decimal places, so 1 / 3 gives 0.3333333333333333. Division by zero fails both attempts
	 * and is filed with the divide-by-zero cause. Date and number operands divide the milliseconds
	 * and give a long when the quotient is whole, else the 16-place fallback. One null side, or
	 * unsupported types, is reported as an error.
	 */
	private Object divide(Object leftObj , Object rightObj , CommonTree expressionTree) {
		if(leftObj == null && rightObj == null){
			return null;
		}
		if(leftObj!=null && rightObj!=null){
			if(DataTypes.isNumeric(leftObj) && DataTypes.isNumeric(rightObj)){
				BigDecimal leftVal = null;
				BigDecimal rightVal = null;

				leftVal = new BigDecimal(leftObj.toString());
				rightVal = new BigDecimal(rightObj.toString());
				try{
					return leftVal.divide(rightVal);
				}
				catch (ArithmeticException ae){
					try{
						// non-terminating quotient: fall back to a scale of 16, rounded half up
						return leftVal.divide(rightVal, 16, RoundingMode.HALF_UP);
					}
					catch (ArithmeticException e){
						String[] causeRpl = {"/",rightVal.compareTo(BigDecimal.ZERO)==0?" : Divide by zero error":"   "};
						getResultant().fileError(121,"arithmaticError","performingOperationErr",causeRpl,expressionTree.getLine());
					}
				}
			} else if( (DataTypes.isDateTime(leftObj) && DataTypes.isNumeric(rightObj)) ||  DataTypes.isNumeric(leftObj)&& DataTypes.isDateTime(rightObj)){
				leftObj = DataTypes.isDateTime(leftObj)?((java.util.Date) leftObj).getTime(): leftObj;
				rightObj = DataTypes.isDateTime(rightObj)?((java.util.Date) rightObj).getTime(): rightObj;

				BigDecimal leftVal = new BigDecimal(leftObj.toString());
				BigDecimal rightVal = new BigDecimal(rightObj.toString());
				try{
	                return leftVal.divide(rightVal).longValueExact();
	            }
	            catch (ArithmeticException ae){
	            	try{
	            		// inexact quotient: fall back to a scale of 16, rounded half up
	                	return leftVal.divide(rightVal, 16, RoundingMode.HALF_UP);
	            	}
	            	catch (ArithmeticException e){
	            		String[] causeRpl = {"/",(rightVal.compareTo(BigDecimal.ZERO) == 0)?" : Divide by zero error":"   "};
	                	getResultant().fileError(121,"arithmaticError","performingOperationErr",causeRpl,expressionTree.getLine());
	            	}
	            }
			}
		}
		else{
			String[] args = {"Division"};
        	getResultant().fileError(100, "nullValueExp", "nullValueInExpression", args, expressionTree.getLine());
		}

		String leftvalDatatype = (leftObj instanceof StringBuilder)? DataTypes.DelugeType.STRING.getTypeAsString() : DataTypes.DelugeType.getDataType(leftObj).getTypeAsString();
		String rightvalDatatype = (rightObj instanceof StringBuilder)? DataTypes.DelugeType.STRING.getTypeAsString() :DataTypes.DelugeType.getDataType(rightObj).getTypeAsString();
		String[] causeArr = {leftvalDatatype,rightvalDatatype};
		getResultant().fileError(100,"cannotDivide",causeArr,"cannotDivideDet",null,expressionTree.getLine());
		return null;
	}

	/**
	 * Only numeric operands are accepted. The result is the BigDecimal remainder, which takes the
	 * dividend's sign, so 7 mod 3 is 1 and -7 mod 3 is -1. Anything else is filed with both types
	 * and values.
	 */
	private Object mod(Object leftObj, Object rightObj, CommonTree expressionTree) {
		if(DataTypes.isNumeric(leftObj) && DataTypes.isNumeric(rightObj)) {
			BigDecimal leftVal = null;
			BigDecimal rightVal = null;
			leftVal = new BigDecimal(leftObj.toString());
			rightVal = new BigDecimal(rightObj.toString());
			BigDecimal[] remainderArr = leftVal.divideAndRemainder(rightVal);
			// divideAndRemainder returns a two-element array, with the remainder second.
			if(remainderArr.length > 1) {
				return remainderArr[1];
			}
			return 0;
		} 
		String leftvalDatatype = (leftObj instanceof StringBuilder)? DataTypes.DelugeType.STRING.getTypeAsString() : DataTypes.DelugeType.getDataType(leftObj).getTypeAsString();
		String rightvalDatatype = (rightObj instanceof StringBuilder)? DataTypes.DelugeType.STRING.getTypeAsString() :DataTypes.DelugeType.getDataType(rightObj).getTypeAsString();
		String[] causeArr = {leftvalDatatype,rightvalDatatype};
		getResultant().fileError(100,"connotMod",causeArr,"cannotModDet",new String[]{""+leftObj,""+rightObj},expressionTree.getLine());
		return null;
	}

	/**
	 * Numbers subtract as BigDecimal, integral operands giving a long when it fits. Two dates give
	 * their difference in milliseconds as a long, so dates one day apart give 86,400,000. One null
	 * side, or other types, is reported as an error.
	 */
	private Object subtract(Object leftObj , Object rightObj , CommonTree expressionTree) {
		if(leftObj == null && rightObj== null ){
			return null;
		}
		if(leftObj!=null && rightObj!=null){
			if(DataTypes.isNumeric(leftObj) && DataTypes.isNumeric(rightObj)){
				BigDecimal leftVal = new BigDecimal(leftObj.toString());
				BigDecimal rightVal = new BigDecimal(rightObj.toString());
				BigDecimal retVal = leftVal.subtract(rightVal);
				if(DataTypes.isDecimal(leftObj) || DataTypes.isDecimal(rightObj)){
					return retVal;
				}
				else{
					try{
						return retVal.longValueExact();
					} catch (ArithmeticException e) {
						return retVal;
					}
				}

			}
			if (DataTypes.isDateTime(leftObj)&& DataTypes.isDateTime(rightObj)){
				Long lmsecTemp = ((java.util.Date) leftObj).getTime();
				BigDecimal lmsec = new BigDecimal(lmsecTemp.toString());
				Long rmsecTemp = ((java.util.Date) rightObj).getTime();
				BigDecimal rmsec = new BigDecimal(rmsecTemp.toString());
				return lmsec.subtract(rmsec).longValueExact();
			}
		}
		else{
			String[] args = {"Subtraction"};
        	getResultant().fileError(100, "nullValueExp", "nullValueInExpression", args, expressionTree.getLine());
		}
		getResultant().fileError(100, "cannotSubtract", "cannotSubtractDet", new String[]{""+leftObj,""+rightObj},
			expressionTree.getLine());
		return null;

	}

	
	/**
	 * Always passes true as the final flag to the query interface's fireQuery.
	 */
	private Object fireQuery(Query qry) throws SQLException, QueryConstructionException{
		return reference.getQueryInterface().fireQuery(qry, reference, true);
	}
	
	/**
	 * Builds the query with isReplaceValue true; setRange limits field fetches to one row.
	 */
	public Query getExecutableQuery(CommonTree qryTree, List<String> columns,Boolean setRange) throws Exception {
		return this.getQueryObj(qryTree, columns,true,setRange);
	}
	
	/**
	 * Builds the second MEDIAN query: the field's column from the form, sorted ascending, with the
	 * fetch criteria (when present) joined by and to a criteria on the column with null under
	 * operator 1, and ranged to the middle row or rows. Example: a count of 6 gives Range(3, 2),
	 * and a count of 7 gives Range(4, 1).
	 */
	private Query getMedianQryObj(CommonTree qryTree,int cnt) throws Exception{
		qryTree = (CommonTree)qryTree.getChild(0);
		CommonTree doTree = (CommonTree)qryTree.getFirstChildWithType(26);
        Long formID = Long.valueOf(doTree.getChild(0).getText());
        NView refForm = getReference().getSymbolTable().getNView(formID);
        String tableName = refForm.getTableName();
        SelectQuery selQry = new SelectQuery(new Table(tableName));
		CommonTree argumentsTree = (CommonTree)qryTree.getFirstChildWithType(33);
		Long formCompID = Long.valueOf(argumentsTree.getChild(0).getText());
		NViewComponent nviewComp = refForm.getNViewCompDetail(formCompID);
		Column col = new Column(tableName, nviewComp.getColumnName());
        CommonTree criteriaTree = (CommonTree)doTree.getFirstChildWithType(8);
        if(criteriaTree != null) {
            Criteria cri = getCriteria(refForm, criteriaTree, selQry, CriteriaUtil.CriteriaContext.DELUGE);
			selQry.setCriteria(cri.and(new Criteria(col, null, 1)));
        }
		else{
			selQry.setCriteria(new Criteria(col, null, 1));
		}
        selQry.addSelectColumn(new SelectColumn(new Table(tableName), nviewComp.getColumnName()));
		selQry.addSortColumn(new SortColumn(col, true));
		if(cnt%2 ==0){
			selQry.setRange(new Range(cnt/2,2));
		}
		else{
			selQry.setRange(new Range(cnt/2+1,1));
		}
		return selQry;
	}
	
	
	/**
	 * Aggregate nodes get an aggregate query. Fetch nodes (48 and 19) select the form's PK and
	 * based ID columns with the optional criteria. 48 nodes also select the field, directly or
	 * through joins for related, multi-file, group and multi-select users fields. Sort children
	 * then add sort columns, ascending unless desc is given, and range children set the range.
	 */
	public Query getQueryObj(CommonTree qryTree, List<String> columns,boolean isReplaceValue,boolean setRange) throws Exception {
		Query qry = null;
		if(qryTree.getType() == 27) {//Aggregate Function
			String functionName = qryTree.getChild(0).getText();
			qry = getAggregateQueryObj(qryTree, functionName);
		} else if(qryTree.getType() == 48 || qryTree.getType() == 19){
			CommonTree doTree = (CommonTree)qryTree.getFirstChildWithType(26);
			Long formID = Long.valueOf(doTree.getChild(0).getText());
			NView refForm = getReference().getSymbolTable().getNView(formID);
			SelectQuery selQry = new SelectQuery(new Table(refForm.getTableName()));
			CommonTree criteriaTree = (CommonTree)doTree.getFirstChildWithType(8);
			if(criteriaTree != null) {
				Criteria cri = getCriteria(refForm, criteriaTree, selQry, CriteriaUtil.CriteriaContext.DELUGE);
				selQry.setCriteria(cri);
			}
			selQry.addSelectColumn(new SelectColumn(selQry.getTable(), refForm.getPk()));
			// Every fetch selects the PK and the based ID column, even when a field column is
			// added as well.
			selQry.addSelectColumn(new SelectColumn(selQry.getTable(), refForm.getBasedIDColumn()));
			if(qryTree.getType() == 48) {
				Long formCompID = Long.valueOf(qryTree.getChild(1).getText());
				NViewComponent selectComp = refForm.getNViewCompDetail(formCompID);
				String columnName = selectComp.getColumnName();
				String tableName = selQry.getTableName();
				if(Util.isRelatedComponent(selectComp) || selectComp.isMultiFileComponent()) {
					List<Long> refCols = null;
					if (qryTree.getChild(2) != null && qryTree.getChild(2).getType() == 815) {
						Long refCompID = Long.valueOf(qryTree.getChild(2).getText());
						refCols = new ArrayList<>();
						refCols.add(refCompID);
					}
					QueryUtil.addJoin(selQry, refForm, selectComp, true, refCols, null, null);
				} else if (selectComp.isGroupField() || selectComp.isMultiSelectUsersField()) {
					QueryUtil.addJoin(selQry, refForm, selectComp, false,null,null,null);
				} else {
					selQry.addSelectColumn(new SelectColumn(new Table(tableName), columnName));
				}
				// setRange true limits a field fetch to its first row.
				if(setRange){
					selQry.setRange(new Range(0, 1));
				}
			}
			CommonTree sortRangeTree = (CommonTree)qryTree.getFirstChildWithType(39);
			if(sortRangeTree != null) {
				CommonTree sortTree = (CommonTree)sortRangeTree.getFirstChildWithType(40);
				if(sortTree != null) {
					for(int childInd = 0; childInd < sortTree.getChildCount(); childInd++) {
						CommonTree sortChild = (CommonTree)sortTree.getChild(childInd);
						Boolean isAsc = true;
						if(sortChild.getChildCount() == 1) {
							String sortOption = sortChild.getChild(0).getText();
							if(sortOption.equalsIgnoreCase("desc")) {
								isAsc = false;
							}
						}
						Column sortColumn = constructColumnObj(selQry, refForm, sortChild);
						selQry.addSortColumn(new SortColumn(sortColumn, isAsc));
					}
				}
				CommonTree rangeTree = (CommonTree)sortRangeTree.getFirstChildWithType(41);
				if(rangeTree != null) {
					CommonTree fromTree = (CommonTree)rangeTree.getFirstChildWithType(42);
					// Example: a range from 1 to 5 gives Range(1, 5); with no upper bound the
					// count is -1.
					Long startInd = Long.valueOf(evaluateExpression((CommonTree) fromTree.getChild(0)).toString());
					int numberOfObj = -1;
					CommonTree toTree = (CommonTree)rangeTree.getFirstChildWithType(43);
					if(toTree != null) {
						Long endInd = Long.valueOf(evaluateExpression((CommonTree)toTree.getChild(0)).toString());
						numberOfObj = endInd.intValue() - startInd.intValue() + 1;
					}
					selQry.setRange(new Range(startInd.intValue(), numberOfObj));
				}
			}
			qry = selQry;
		}
		return qry;
	}
    
	/**
	 * Resolves the PKs that a fetch matches, then rewrites the query to select its original
	 * columns filtered by those PKs. With CPA fetch criteria enabled, the PKs come from
	 * QueryManager with the translated criteria, sort and range. Otherwise the query is fired
	 * selecting only the PK column. A CPA failure is logged and rethrown.
	 */
	public Query revampcriteriainquery(NView refNView, CommonTree criteriaTree,CommonTree sortRangeTree,Query query) throws Exception{
		List<Long> pks = null;
		List<SelectColumn> selectColumns = ((SelectQuery)query).getColumns();
		CommonTree sortTree = null,rangeTree = null;
        if(reference.getExternal().isCPAFetchCriteriaEnabled()){
            FieldCriteria fCriteria = getCPACriteria(refNView, criteriaTree,false);
            if(sortRangeTree !=null){
            	sortTree = (CommonTree) sortRangeTree.getFirstChildWithType(40);
	            rangeTree = (CommonTree) sortRangeTree.getFirstChildWithType(41);
            }
            try {
            	SortField[] sort = sortTree !=null?returnCpaSortfields(sortTree, refNView):null;
            	// When a sort exists but cannot be translated (returnCpaSortfields gave null), the
            	// PKs are first read by running the query itself.
            	if(sortTree!=null && sort==null){
            		 pks = (List<Long>) getReference().getQueryInterface().fireAndGetColumnValues(query,refNView.getTableName(),refNView.getPk());
            	}
            	com.zoho.creator.cpa.query.Range range = rangeTree !=null?getcpaRangeFromTree(rangeTree):null;
				pks = QueryManager.getInstance().getPKValues(refNView.getFormID(), fCriteria, sort,range);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"::::Fetch of PKs failed using CPA ::::",e);
				throw e;
			}
        }else{
        	List<SelectColumn> pkColumns = new ArrayList<>();
        	SelectColumn pkColumn = new SelectColumn(new Table(refNView.getTableName()),refNView.getPk());
        	pkColumns.add(pkColumn);
        	((SelectQuery) query).removeAndAddColumns(pkColumns);
        	pks = (List<Long>) reference.getQueryInterface().fireAndGetColumnValues(query,refNView.getTableName(),refNView.getPk());
        }
        // The final criteria is a PK filter, so the returned query no longer carries the original
        // criteria.
        Criteria pkCriteria = QueryUtil.formPKCriteria(refNView, pks);
        setFetchStatement(query, pkCriteria, selectColumns);
        return query;
    }	   

    /**
     * This Method accepts the query, pkCriteria Object and the select columns as arguments and forms the 
     * fetch statement
     *
     * @param  qry a SelectQuery Object
     * @param  pkCriteriaObj Criteria for the selectQuery. it would contain the Objects using in statement
     * @param  selectColumns columns to be selected by the query
     */
    public void setFetchStatement(Query qry,Criteria pkCriteriaObj,List<SelectColumn> selectColumns){
		((SelectQuery) qry).setCriteria(pkCriteriaObj);
		((SelectQuery) qry).removeAndAddColumns(selectColumns);		
    }
	
    /**
     * This method accepts the SelectQuery object, sort tree and the nview object ( of the form)
     * to construct the SortColumn object and set it to the query
     *
     * @param  selQuery a SelectQuery Object
     * @param  sortTree sorting details
     * @param  refNView nview object of the form
     * @param  hasCriteria whether the fetch has a criteria
     */
    public void setSortToQuery(SelectQuery selQuery,CommonTree sortTree,NView refNView,boolean hasCriteria){
        // Each child is a field with an optional asc or desc child, ascending by default. With the
        // CPA limitation flag on, sorting on multi-select or group fields is an error, and an old
        // picklist field sorted in a fetch with criteria marks the query. Other exceptions from
        // these checks are logged and the sort is still added.
        for(int childInd=0;childInd<sortTree.getChildCount();childInd++){
            CommonTree sortChild = (CommonTree) sortTree.getChild(childInd);
            Boolean isAsc = Boolean.TRUE;
            if(sortChild.getChildCount() == 1){
                String sortOption = sortChild.getChild(0).getText();
                if(sortOption.equalsIgnoreCase("desc")){
                    isAsc = Boolean.FALSE;
                }
            }
            Column sortColumn = constructColumnObj(selQuery, refNView, sortChild);
            try {
            	Long appID = reference.getRunTimeApp() != null?reference.getRunTimeApp().getAppID():null;
            	boolean isCloud = isCPACriteriaLimitationsEnabled;
            	if(isCloud){
            		NViewComponent sortField = refNView.getNViewCompDetail(Long.valueOf(sortChild.getText()));
            		if(sortField.isMultiSelectComponent() || sortField.isMultiSelectUsersField()){
            			LOGGER.log(Level.SEVERE,"sort multiselect:::: CompID = {0} :: CompName ={1} :: FileID ={2} :: AppID = {3} :: ",new Object[]{sortField.getComponentID(),sortField.getLinkName(),reference.getFileID(),appID});
            			ErrorConstants.fileError(102, "fieldRestrInSort", "fieldRestrInSort",new String[]{"multi-select"},sortChild.getLine());
            		}
            		else if(sortField.isGroupField()){
            			LOGGER.log(Level.SEVERE,"sort Group Component:::: CompID = {0} :: CompName ={1} :: FileID ={2} :: AppID = {3} :: ",new Object[]{sortField.getComponentID(),sortField.getLinkName(),reference.getFileID(),appID});
            			ErrorConstants.fileError(102, "fieldRestrInSort", "fieldRestrInSort",new String[]{"composite"},sortChild.getLine());		
            		}
            		if(hasCriteria && sortField.isOldPicklistComponent()){
            			LOGGER.log(Level.SEVERE,"Found usage for Old picklist in sort by of fetch records with criteria - execution flow ::: CompID = {0} :: CompName = {1} :: AppID = {2} ::  FileID = {3}",new Object[]{sortField.getComponentID(),sortField.getLinkName(),appID,reference.getFileID()});
            			selQuery.setOldPicklistInSort(true);	
            		}
            	}
			} catch (Exception e) {
				LOGGER.log(Level.INFO,"sort multiselect::::");
				if(e instanceof ExecutionException){
					throw (ExecutionException) e;
				}
			}
            selQuery.addSortColumn(new SortColumn(sortColumn,isAsc));
        }
    }

    /**
     * Builds the CPA sort fields for the sort tree; returns null when a multi-select field is sorted on.
     */
    public SortField[] returnCpaSortfields(CommonTree sortTree,NView parentNView) throws Exception {
    	// One sort field per child. Lookups and subforms sort on the referenced display field
    	// through a one-step relationship path, leaving the slot null when that field is missing.
    	// Other related fields sort on the component itself, and group fields on the owning form's
    	// ID field. A multi-select field makes the whole result null.
    	SortField[] sortfields = new SortField[sortTree.getChildCount()];
        for (int childInd = 0; childInd < sortTree.getChildCount(); childInd++) {
            CommonTree sortChild = (CommonTree) sortTree.getChild(childInd);
            Boolean isAsc = Boolean.TRUE;
            if(sortChild.getChildCount() ==1){
            	String sortOption = sortChild.getChild(0).getText();
            	if(sortOption.equalsIgnoreCase("desc")){
            		isAsc = Boolean.FALSE;
            	}
            }
            NViewComponent nviewCompDetail = null;
            if(sortChild.getType() == 815){
            	nviewCompDetail = parentNView.getNViewCompDetail(Long.valueOf(sortChild.getText()));
            }else{
            	String compName = sortChild.getText();
            	nviewCompDetail = parentNView.getNViewCompDetail(compName);
            }
            if(nviewCompDetail.isMultiSelectComponent() || nviewCompDetail.isMultiSelectUsersField()){
            	return null;
            }else{
            	SortField sortfield = null;
            	if(Util.isRelatedComponent(nviewCompDetail)){
            		try {
            			if(nviewCompDetail.isLookup() || nviewCompDetail.isSubForm()){
	            			NView refNView = nviewCompDetail.getRefNView();
	            			NViewComponent refcomp = refNView.getNViewCompDetail(nviewCompDetail.getRefNViewComp());
	            			if(refcomp != null){
		            			RelationshipPath relpath = RelationshipPath.getInstance(new Long[] { nviewCompDetail.getComponentID()});
		            			FormField formfield = FormField.getInstance(relpath, refcomp.getComponentID());
		            			sortfield = SortField.getInstance(formfield, isAsc);
		            		}
            			}else{
            				FormField formfield = FormField.getInstance(nviewCompDetail.getComponentID());
	            			sortfield = SortField.getInstance(formfield,isAsc);
            			}
            		} catch (Exception e) {
            			LOGGER.log(Level.SEVERE,"::::Fetch of PKs failed using CPA ::::",e);
            			throw e;
            		}
            	}else{
            		if(nviewCompDetail.isGroupField()){
            			NView parentnview = nviewCompDetail.getNView();
            			nviewCompDetail = parentnview.getNViewCompDetail("ID");
            		}
            		FormField formField = FormField.getInstance(nviewCompDetail.getComponentID());
        			sortfield = SortField.getInstance(formField, isAsc);
            	}
            	sortfields[childInd] = sortfield;
            }
        }
        return sortfields;
	}
    
    /**
     * This is used to evaluate the start and end Index and return the Range Object for the specified range
     *
     * @param  rangeTree range tree for select query
     * @return  Range object forms from the range tree
     */
    public Range getRangeFromTree(CommonTree rangeTree){
        // Negative bounds are errors. The count is end minus start plus one, so 0 to 9 gives
        // Range(0, 10). A start after the end is only logged and yields a count of zero or less.
        // Without an upper bound the count is -1.
        CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
        Long startInd = Long.valueOf(evaluateExpression((CommonTree) fromTree.getChild(0)).toString());
        if(startInd <0L){
            getResultant().fileError(103, "dynamicCriteriaExcep", "sqlNegativeRangeError",fromTree.getLine());
        }
        int numberOfObj=-1;
        LOGGER.log(Level.SEVERE,"::::::::::: Start index of Fetch Range = {0}",new String[]{startInd.toString()});
        CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
        if(toTree != null){
            Long endInd = Long.valueOf(evaluateExpression((CommonTree) toTree.getChild(0)).toString());
            if(endInd <0L){
                getResultant().fileError(103, "dynamicCriteriaExcep", "sqlNegativeRangeError",toTree.getLine());
            }
            numberOfObj = endInd.intValue() - startInd.intValue() + 1;
            if(startInd > endInd) {
                LOGGER.log(Level.SEVERE,":::Start index greater than End index :: Start index = {0} :: End index = {1} :: Number of Objects = {2}",new Object[]{startInd.toString(),endInd.toString(),numberOfObj});
            }
        }
        LOGGER.log(Level.SEVERE,"::::::::::: Start index of Fetch Range = {0},Number of Objects= {1}",new Object[]{startInd.toString(),numberOfObj});
        return new Range(startInd.intValue(), numberOfObj);
    }
    
    /**
     * Same bounds handling as getRangeFromTree, returning the CPA Range type; here a start after
     * the end is not logged.
     */
    public com.zoho.creator.cpa.query.Range getcpaRangeFromTree(CommonTree rangeTree){
        CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
        Long startInd = Long.valueOf(evaluateExpression((CommonTree) fromTree.getChild(0)).toString());
        if(startInd <0L){
            getResultant().fileError(103, "dynamicCriteriaExcep", "sqlNegativeRangeError",fromTree.getLine());
        }
        int numberOfObj=-1;
        LOGGER.log(Level.SEVERE,"::::::::::: Start index of Fetch Range = {0}",new String[]{startInd.toString()});
        CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
        if(toTree != null){
            Long endInd = Long.valueOf(evaluateExpression((CommonTree) toTree.getChild(0)).toString());
            if(endInd <0L){
                getResultant().fileError(103, "dynamicCriteriaExcep", "sqlNegativeRangeError",toTree.getLine());
            }
            numberOfObj = endInd.intValue() - startInd.intValue() + 1;
        }
        LOGGER.log(Level.SEVERE,"::::::::::: Start index of Fetch Range = {0},Number of Objects= {1}",new Object[]{startInd.toString(),numberOfObj});
        return com.zoho.creator.cpa.query.Range.getInstance(startInd.intValue(), numberOfObj);
    }

    /**
     * This method accepts the formLinkName and criteria as strings and assigns the criteria tree
     * to the Deluge Criteria Object and returns the same
     *
     * @param  formLinkName Linkname of the form
     * @param  criteria    criteria for select query
     * @return  returns the DelugeCriteria Object which is formed from the criteria  
     */
    public Criteria getCriteria(String formLinkName,String criteria){
    	// Always builds a query Criteria, never the CPA form.
    	return (Criteria)getCriteria(formLinkName, criteria,false);
    }
    
    /**
     * This method accepts the formLinkName and criteria as strings and assigns the criteria tree
     * to the Deluge Criteria Object and returns the same
     *
     * @param  formLinkName Linkname of the form
     * @param  criteria    criteria for select query
     * @return  returns the DelugeCriteria Object which is formed from the criteria  
     */
    public Object getCriteria(String formLinkName,String criteria,boolean isCPA){
    	 // A missing form is logged and passed on as null.
    	 NView refNView = null;
    	 try {
			refNView =  getSymbolTable().getNView(formLinkName);
		 } catch (Exception ex) {
				LOGGER.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
		 }
    	 return getCriteria(refNView, criteria,isCPA);
    }
    
    /**
     * This method overloads the getCriteria method and accept the NView(formdetails) of the linkname 
     * with the criteria string
     *
     * @param  refNView NView of the form
     * @param  criteria    criteria for select query
     * @return  returns the DelugeCriteria Object which is formed from the criteria  
     */
    public Object getCriteria(NView refNView,String criteria){
        // Builds the non-CPA form.
        return getCriteria(refNView, criteria,false);
    }
    
    /**
     * This method overloads the getCriteria method and accept the NView(formdetails) of the linkname 
     * with the criteria string
     *
     * @param  refNView NView of the form
     * @param  criteria    criteria for select query
     * @return  returns the DelugeCriteria Object which is formed from the criteria  
     */
    public Object getCriteria(NView refNView,String criteria,boolean isCPA){
    	// The input. and ZC_INPUT. prefixes are removed before parsing, and the analyzer checks
    	// the tree against the form. Parse errors are filed with the criteria text. The result is
    	// a CPA FieldCriteria when isCPA is set, else a FILTER-context query Criteria.
    	CommonTree criteriaTree = null;
        try {
            criteria = criteria.replaceAll("input.", "");
            criteria = criteria.replaceAll("ZC_INPUT.", "");
            criteriaTree = ParserUtil.parseCriteria(criteria);
            WorkflowAnalyzer analyze = WorkflowAnalyzer.getInstance(reference);
            analyze.analyzeCriteria(refNView,criteriaTree);
        } catch (RecognitionException rex) {
            getResultant().fileError(110, "dynamicCriteriaExcep", "dynamicCriteriaDet",new String[]{criteria},criteriaTree != null ? criteriaTree.getLine() : rex.line);
        }
        if(isCPA){
        	return getCPACriteria(refNView, criteriaTree,false);
        }
        return getCriteria(refNView,criteriaTree,CriteriaUtil.CriteriaContext.FILTER);
    }
    
    /**
     * Builds the non-CPA form.
     */
    public HashMap<String, Object> getCriteriaAndJoinDetails(String formLinkName,String criteria){
    	return getCriteriaAndJoinDetails(formLinkName, criteria, false);
    }
    
    /**
     * This method accepts the formLinkName and criteria as strings and assigns the criteria tree
     * to the Deluge Criteria Object and returns the same along with joinTabs details
     *
     * @param  formLinkName Linkname of the form
     * @param  criteria    criteria for select query
     * @return  returns the DelugeCriteria and joinTables Object which is formed from the criteria  
     */
    public HashMap<String,Object> getCriteriaAndJoinDetails(String formLinkName,String criteria,boolean isCPA){
    	// A missing form is logged and passed on as null.
    	NView refNView = null;
    	try {
    		refNView =  getSymbolTable().getNView(formLinkName);
    	} catch (Exception ex) {
    		LOGGER.log(java.util.logging.Level.INFO, "Error on fetching form details :: {0}", new Object[] {ex.getMessage()});
    	}
    	return getCriteriaAndJoinDetails(refNView, criteria, isCPA);
    }
    
    /**
     * This method overloads the getCriteria method and accept the NView(formdetails) of the linkname 
     * with the criteria string
     *
     * @param  refNView NView of the form
     * @param  criteria    criteria for select query
     * @return returns the DelugeCriteria and joinTabs Object which is formed from the criteria and nview 
     */
    public HashMap<String,Object> getCriteriaAndJoinDetails(NView refNView,String criteria){
       // Builds the non-CPA form.
       return getCriteriaAndJoinDetails(refNView, criteria, false);
    }
    
    /**
     * This method overloads the getCriteria method and accept the NView(formdetails) of the linkname 
     * with the criteria string
     *
     * @param  refNView NView of the form
     * @param  criteria    criteria for select query
     * @return returns the DelugeCriteria and joinTabs Object which is formed from the criteria and nview 
     */
    public HashMap<String,Object> getCriteriaAndJoinDetails(NView refNView,String criteria, boolean isCPA){
    	// Returns a map holding the criteria and, for non-CPA criteria, the joins added while
    	// building it under joindetails. Only input. prefixes are removed here.
    	CommonTree criteriaTree = null;
        try {
            criteria = criteria.replaceAll("input.", "");
            criteriaTree = ParserUtil.parseCriteria(criteria);
            WorkflowAnalyzer analyze = WorkflowAnalyzer.getInstance(reference);
            analyze.analyzeCriteria(refNView,criteriaTree);
        } catch (RecognitionException rex) {
            getResultant().fileError(110, "dynamicCriteriaExcep", "dynamicCriteriaDet",new String[]{criteria},criteriaTree != null ? criteriaTree.getLine() : rex.line);
        }
        HashMap<String,Object> qryDetails = new HashMap<String,Object>();
        Object cri = null;
        if(isCPA){
        	cri = getCPACriteria(refNView,criteriaTree,false);
        }
        else{
        	SelectQuery qry = new SelectQuery(new Table(refNView.getTableName()));
	        cri = getCriteria(refNView,criteriaTree,qry,CriteriaUtil.CriteriaContext.FILTER);
	        qryDetails.put("joindetails", qry.getJoins());
        }
        qryDetails.put("criteria", cri);
        return qryDetails;
    }
    
	/**
	 * Parses the string after removing input. prefixes and builds the criteria on the given query;
	 * a parse error is filed and gives null.
	 */
	public Criteria getCriteria(NView refNView,String criteria,SelectQuery qry,CriteriaUtil.CriteriaContext criteriaContext){
        CommonTree criteriaTree = null;
        try {
            criteria = criteria.replaceAll("input.", "");
            criteriaTree = ParserUtil.parseCriteria(criteria);
            return getCriteria(refNView,criteriaTree,qry,criteriaContext);
        } catch (RecognitionException rex) {
            getResultant().fileError(110, "dynamicCriteriaExcep", "dynamicCriteriaDet",new String[]{criteria},criteriaTree != null ? criteriaTree.getLine() : rex.line);
            return null;
        }
	}
	
	/**
	 * The translation is delegated entirely to the external service.
	 */
	public FieldCriteria getCPACriteria(NView refNView, CommonTree criteriaTree, boolean isNegate) {
		return reference.getExternal().getDelugeCriteria(reference,refNView,criteriaTree,isNegate);
	}
    
    
	/**
     * This method takes the criteria tree and  the refNView of the Form as input and return the corresponding Criteria Object
     *
     * @param  refNView NView of the form
     * @param  criteria  tree for select query
     *  @return  returns the DelugeCriteria Object from the criteria  
     */
    public Criteria getCriteria(NView refNView,CommonTree criteriaTree,CriteriaUtil.CriteriaContext criteriaContext){
        // Builds on a fresh query of the form's table, so any joins the criteria needs are not
        // returned to the caller.
        return getCriteria(refNView, criteriaTree, new SelectQuery(new Table(refNView.getTableName())), criteriaContext);
    }
	
    /**
     * This method takes the criteria tree and  the refNView of the Form and query as input and return the corresponding Criteria Object
     *
     * @param  refNView NView of the form and qry SelectQuery Object
     * @param  criteria  tree for select query
     * @return  returns the DelugeCriteria Object from the criteria  
     */
    public Criteria getCriteria(NView refNView,CommonTree criteriaTree,Query qry,CriteriaUtil.CriteriaContext criteriaContext){
        // Starts with isLeftExpr true.
        return getCriteria(refNView,criteriaTree,qry,Boolean.TRUE.booleanValue(),criteriaContext);
    }
    
	/**
	 * Starts without negation. The multi-select count is logged when above 2 and reset, so the
	 * next tree counts from zero.
	 */
	private Criteria getCriteria(NView refNView,CommonTree criteriaTree,Query qry,boolean isLeftExpr,CriteriaUtil.CriteriaContext criteriaContext)
    {
		Criteria cri = getCriteria(refNView,criteriaTree,qry,isLeftExpr,Boolean.FALSE.booleanValue(),criteriaContext); //No I18N
        if(countofMultiSelect>2){
            LOGGER.log(Level.SEVERE,"multiSelect fields inside the criteria > 2 total = {0}",new Object[]{countofMultiSelect});
        }
        countofMultiSelect =0;
        return cri;
    }


	/*
	 * Turns a criteria syntax tree into a query criteria, covering date-range built-ins,
	 * function criteria, negated criteria, and the normal field-versus-value comparison.
	 */
	private Criteria getCriteria (NView refNView, CommonTree criteriaTree, Query qry, boolean isLeftExpr, boolean isNegate, CriteriaUtil.CriteriaContext criteriaContext){
		// isLeftExpr false is only logged.
		if(isLeftExpr == false){
			LOGGER.log(Level.SEVERE , "::get criteria isLetExpr::FALSE");
		}
		// A wrapper node of type 8 is unwrapped to its first child.
		criteriaTree = criteriaTree.getType() == 8 ? (CommonTree) criteriaTree.getChild(0) : criteriaTree;		
		Long appID = null;
		if(reference.getRunTimeApp() != null){
			appID = reference.getRunTimeApp().getAppID();
		}
		Criteria cri = null;
		// Both sides receive isLeftExpr true and the caller's isNegate. Each leaf applies the
		// negation itself, so a negated join swaps and/or (not (a or b) is not a and not b).
		// Type 753 joins the sides with and, and type 752 with or.
		if (criteriaTree.getChildCount() == 2 && (criteriaTree.getType() == 753 || criteriaTree.getType() == 752)) {
			Criteria leftCri = getCriteria(refNView, (CommonTree) criteriaTree.getChild(0), qry, true, isNegate, criteriaContext);
			Criteria rightCri = getCriteria(refNView, (CommonTree) criteriaTree.getChild(1), qry, true, isNegate, criteriaContext);
			// The node type being and differs from isNegate for a plain and or a negated or, which
			// gives and; the other cases give or. Example: not(a and b) becomes (not a) or (not
			// b).
			if ((criteriaTree.getType() == 753) != isNegate) {
				cri = leftCri.and(rightCri);
			} else {
				cri = leftCri.or(rightCri);
			}
		} 
		else if (criteriaTree.getType() == 140) {
			// The first two children form a criteria name that BuiltInFunctions must accept. The
			// argument tree gives the field (child of type 17) and an optional count (type 141).
			// Each case builds two bounds from the current time in the app time zone, converted to
			// the database zone for date-time columns, and joins them with and; isNegate negates
			// the pair.
			String criteriaString = criteriaTree.getChild(0).getText() + " " + criteriaTree.getChild(1).getText();
			if (BuiltInFunctions.isValidCriteria(criteriaString)) {
				CommonTree argTree = (CommonTree) criteriaTree.getChild(2);
				CommonTree countTree = (CommonTree) argTree.getFirstChildWithType(141);
				// The count is evaluated and parsed as a long; without it, count stays null.
				Long count = countTree == null ? null :Long.parseLong(evaluateExpression( (CommonTree) countTree.getChild(0)).toString());
				Column columnObj = constructColumnObj(qry, refNView, (CommonTree) argTree.getFirstChildWithType(17).getChild(0), true, criteriaContext);
				Integer oprInt = BuiltInFunctions.getBuiltInInt(criteriaString, null);
				LOGGER.log(Level.SEVERE , "Criteria :: Date/DateTime based Filter Criteria Used :: Operator :: {0}",oprInt);
				EvalBuiltInFunction evalBuiltinFunc = new EvalBuiltInFunction(getReference().getSymbolTable().getDateFormat(), getReference().getExternal().getTimeZone(), getReference().getSymbolTable().getTimeZone(), getReference().getExternal().isListBracketsNeeded(), getReference().getDatatypeFactory(), false, getReference().getSymbolTable().is24HrFormat(), getReference().getExternal().loadAndGetBuiltInLimitations());
				Timestamp now = new Timestamp(System.currentTimeMillis());
				String appTimeZone = getReference().getSymbolTable().getTimeZone();
				String dbTimeZone = getReference().getExternal().getTimeZone();
				// appNow is the current instant shifted from the database time zone to the app
				// time zone, so the bounds are computed in app time.
				Timestamp appNow = DataTypes.convertTimeZone(now, dbTimeZone, appTimeZone);
				boolean isDateTimeColumn = columnObj.getDataType().equalsIgnoreCase(DataTypes.DelugeType.TIMESTAMP.getDisplayType());
				Criteria cri1 = null;
				Criteria cri2 = null;
				Timestamp start = null;
				Timestamp end = null;
				Calendar.getInstance();
				if(loggerPurpose){
					LOGGER.log(Level.SEVERE, "::Criteria::MultiSelectDotMultiselect::Filter::{0}::", oprInt);
				}
				switch (oprInt) {
				case 376:
					start = evalBuiltinFunc.setTimeToZero(appNow);
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					cri1 = new Criteria(columnObj, start, 7);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.subday(start, count), 4);
					break;
				case 377: 
					start = evalBuiltinFunc.tostartofweek(appNow);
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					end = evalBuiltinFunc.setTimeToZero(appNow);
					end = isDateTimeColumn ? DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone) : end;
					cri1 = new Criteria(columnObj, end, 7);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.subweek(start, count), 4);
					break;
				case 378: 	
					start = evalBuiltinFunc.tostartofmonth(appNow);
					start = evalBuiltinFunc.submonth(start, count);
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					end = evalBuiltinFunc.setTimeToZero(appNow);
					end = isDateTimeColumn ? DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone) : end;
					cri1 = new Criteria(columnObj, end, 7);
					cri2 = new Criteria(columnObj, start, 4);
					break;
				case 379: start = evalBuiltinFunc.tostartofyear(appNow);
				start = evalBuiltinFunc.subyear(start, count);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				end = evalBuiltinFunc.setTimeToZero(appNow);
				end = isDateTimeColumn ? DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone) : end;
				cri1 = new Criteria(columnObj, end, 7);
				cri2 = new Criteria(columnObj, start, 4);
				break;
				case 380: 
					start = evalBuiltinFunc.tostartofweek(appNow);
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					cri1 = new Criteria(columnObj, start, 7);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.subweek(start, new Long(1)), 4);
					break;
				case 381: 
					start = evalBuiltinFunc.tostartofmonth(appNow);
					end = evalBuiltinFunc.submonth(start, new Long(1));
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					end = isDateTimeColumn ? DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone) : end;
					cri1 = new Criteria(columnObj, start, 7);
					cri2 = new Criteria(columnObj, end, 4);
					break;
				case 382: start = evalBuiltinFunc.tostartofyear(appNow);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj, start, 7);
				cri2 = new Criteria(columnObj, evalBuiltinFunc.subyear(start, new Long(1)), 4);
				break;
				case 383:
					start = evalBuiltinFunc.setTimeToZero(evalBuiltinFunc.addday(appNow, new Long(1)));
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					end = evalBuiltinFunc.addday(start, count);
					cri1 = new Criteria(columnObj,start, 4);
					cri2 = new Criteria(columnObj,end, 7);
					break;
				case 384: 
					start = evalBuiltinFunc.addweek(evalBuiltinFunc.tostartofweek(appNow), new Long(1));
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.addweek(start, count), 7);
					break;
				case 385: 
					start = evalBuiltinFunc.addmonth(evalBuiltinFunc.tostartofmonth(appNow), new Long(1));
					end = evalBuiltinFunc.addmonth(start, count); 
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					end = isDateTimeColumn ? DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone) : end;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, end, 7);
					break;
				case 386: start = evalBuiltinFunc.addyear(evalBuiltinFunc.tostartofyear(appNow), new Long(1));
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj, start, 4);
				cri2 = new Criteria(columnObj, evalBuiltinFunc.addyear(start,count), 7);
				break;
				case 387: start = evalBuiltinFunc.tostartofweek(appNow);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj, evalBuiltinFunc.addweek(start, new Long(1)), 4);
				cri2 = new Criteria(columnObj, evalBuiltinFunc.addweek(start, new Long(2)), 7);
				break;
				case 388:
					start = evalBuiltinFunc.tostartofmonth(appNow);
					end = evalBuiltinFunc.addmonth(start, new Long(2));
					start = evalBuiltinFunc.addmonth(start, new Long(1));
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					end = isDateTimeColumn ? DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone) : end;
					cri1 = new Criteria(columnObj,start, 4);
					cri2 = new Criteria(columnObj,end, 7);
					break;
				case 389: start = evalBuiltinFunc.tostartofyear(appNow);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj, evalBuiltinFunc.addyear(start, new Long(1)), 4);
				cri2 = new Criteria(columnObj, evalBuiltinFunc.addyear(start, new Long(2)), 7);
				break;
				case 390: start = evalBuiltinFunc.tostartofweek(appNow);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj, start, 4);
				cri2 = new Criteria(columnObj, evalBuiltinFunc.addweek(start, new Long(1)), 7);
				break;
				case 391: start = evalBuiltinFunc.tostartofmonth(appNow);
				end = evalBuiltinFunc.addmonth(start, new Long(1));
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				end = isDateTimeColumn ? DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone) : end;
				cri1 = new Criteria(columnObj, start, 4);
				cri2 = new Criteria(columnObj, end, 7);
				break;
				case 392: start = evalBuiltinFunc.tostartofyear(appNow);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj, start, 4);
				cri2 = new Criteria(columnObj, evalBuiltinFunc.addyear(start, new Long(1)), 7);
				break;
				case 393:
					start = evalBuiltinFunc.setTimeToZero(evalBuiltinFunc.subday(appNow, count));
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					cri1 = new Criteria(columnObj,start, 4);
					cri2 = new Criteria(columnObj,evalBuiltinFunc.addday(start, new Long(1)), 7);
					break;
				case 394: start = evalBuiltinFunc.tostartofweek(appNow);
				start = evalBuiltinFunc.subweek(start, count);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj,start, 4);
				cri2 = new Criteria(columnObj,evalBuiltinFunc.addweek(start, new Long(1)), 7);
				break;
				case 395: start = evalBuiltinFunc.tostartofmonth(appNow);
				start = evalBuiltinFunc.submonth(start, count);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj,start, 4);
				cri2 = new Criteria(columnObj,evalBuiltinFunc.addmonth(start, new Long(1)), 7);
				break;
				case 396:
					start = evalBuiltinFunc.tostartofyear(appNow);
					start = evalBuiltinFunc.subyear(start, count);
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.addyear(start, new Long(1)), 7);
					break;
				default:
					break;
				}
				// Both bounds come from the case chosen above, and the pair is negated as a whole.
				cri = cri1.and(cri2);
				cri = isNegate ? cri.negate() : cri;
				LOGGER.log(Level.SEVERE , "This month cri:: {0}",new Object[]{cri});
			}
		}  else if (criteriaTree.getType() == 29 && isLeftExpr) {
			// Function criteria on the left side. With a namespace child (type 31) the column
			// comes from it and getProperCriteria builds the criteria; otherwise the field
			// component drives getFunctionCriteriaForFetchTask.
			CommonTree functionTree = (CommonTree) criteriaTree.getChild(0);
			String functionName = functionTree.getText();
			CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);

			Object expressionVal = null;
			if (argumentsTree != null) {
				expressionVal = evaluateExpression((CommonTree) argumentsTree.getChild(0));
			}
			CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31);
			if (appNameVar != null) {
				Column columnObj = constructColumnObj(qry, refNView, (CommonTree) appNameVar.getChild(0), true, criteriaContext);
				cri = getReference().getExternal().getProperCriteria(columnObj, expressionVal, QueryUtil.getCriteriaOperator(functionTree.getText()));
				cri = isNegate ? cri.negate() : cri;
				LOGGER.log(Level.SEVERE,"::Criteria::appNameVar::flow::");
			} else  {
				NViewComponent nviewComponent = getNViewComponent((CommonTree) functionTree.getChild(0), refNView);
				Column columnObj = constructColumnObj(qry, refNView, (CommonTree) functionTree.getChild(0), true, criteriaContext);

				boolean caseSensitive=true;
				if(nviewComponent.isMultiSelectComponent() || nviewComponent.isMultiSelectUsersField()){
					countofMultiSelect++;
				}
				try{
					if ((nviewComponent.isMultiSelectComponent()||  nviewComponent.isMultiSelectUsersField()) && isNegate && functionName.equalsIgnoreCase("contains")) {
						LOGGER.log(Level.SEVERE,"::Criteria::MultiSelect::NOT CONTAINS::");
					}
				}
				catch(Exception e){
					LOGGER.log(Level.INFO,"::Criteria::MultiSelect::Exception:::");
				}
				
				if(DelugeFunctionUtil.isStringFunction(functionName)){
					// Among string functions only startswith and endswith stay case sensitive;
					// non-string functions keep the default of true.
					caseSensitive = (functionName.equalsIgnoreCase("startswith")||functionName.equalsIgnoreCase("endswith"))?true:false;
				}
				if(loggerPurpose){
					LOGGER.log(Level.SEVERE, "::Criteria::MultiSelectDotMultiselect::Function::{0}::", functionName);
				}
				expressionVal = getFetchVal(expressionVal);
				// With the CPA limitation flag on, contains with a list of more than one value on
				// a multi-select field is an error.
				if (isCPACriteriaLimitationsEnabled && (nviewComponent.isMultiSelectComponent() || nviewComponent.isMultiSelectUsersField()) && functionName.equalsIgnoreCase("contains") && expressionVal != null && expressionVal instanceof List && ((List) expressionVal).size() > 1 ) {
					LOGGER.log(Level.SEVERE,"CONTAINS function is used with List of values :: size = {0} :: Value = {1,e}  :: FileID ={2} :: AppID = {3} :: CompID = {4} :: CompName ={5} ::", new Object[]{((List) expressionVal).size(), expressionVal.toString(), reference.getFileID(), appID, nviewComponent.getComponentID(), nviewComponent.getLinkName()});
					ErrorConstants.fileError(102, "mswithContainsInFetchFieldCritRestr", "mswithContainsInFetchFieldCritRestr", new String[] {}, functionTree.getLine());
				}
				
				logInvalidFnOperator(nviewComponent, functionName, expressionVal);
				if(nviewComponent.getComponentType() == 38){
					LOGGER.log(Level.SEVERE , "RECORD_STATUS FIELD USED IN FUNCTION CRITEIRIA :::: SCOPE ID - {0}",getReference().getSystemProperties().getAdminZuID().toString());
				}	
				cri = getReference().getExternal().getFunctionCriteriaForFetchTask(qry, refNView, nviewComponent, functionTree, caseSensitive, expressionVal, columnObj);
				cri = isNegate ? cri.negate() : cri;
			}
		} else if (criteriaTree.getType() == 754) {
			// A negation passes isNegate true down and leaves each leaf to negate itself.
			CommonTree functionTree = (CommonTree) criteriaTree.getChild(0);
			cri = getNegateCriteria(refNView, functionTree, qry, isLeftExpr, criteriaContext);
		} else if (((criteriaTree.getChildCount() == 0) && (criteriaTree.getType() == 815)) || ((criteriaTree.getChildCount() == 1) && (criteriaTree.getType() == 191))) {
			// A bare field becomes a criteria comparing its column with 1 under the operator named
			// by the node text.
			Column columnObj = constructColumnObj(qry, refNView, criteriaTree, true, criteriaContext);
			cri = getReference().getExternal().getProperCriteria(columnObj, 1, QueryUtil.getCriteriaOperator(criteriaTree.getText()));
			cri = isNegate ? cri.negate() : cri;
		} else {
			// Ordinary comparison. The right side is resolved in this order: another field of the
			// same form (a Column), a special variable, a live-form field value, or an evaluated
			// expression.
			CommonTree expression = (CommonTree) criteriaTree.getChild(1);
			NViewComponent nviewComp = null;
			Object expressionVal = null;
			// A numeric id on the right that names a field of the same form becomes a Column,
			// which gives a field-against-field comparison.
			if (expression.getType() == 815 && refNView.hasNViewComp(Long.valueOf(expression.getText()))) {
				expressionVal = constructColumnObj(qry, refNView, (CommonTree) criteriaTree.getChild(1), true, criteriaContext);
			}
			else if(expression.getType() == 815 && reference.getSpecialVariableFactory()!=null && reference.getSpecialVariableFactory().hasSpecialVariable(Long.valueOf(expression.getText()))) {
				expressionVal = reference.getSpecialVariableFactory().getSpecialVariable(Long.valueOf(expression.getText())).getSpecialValue();
			} else if (expression.getType() == 815 && reference.getRunTimeForm() != null) {
				LOGGER.log(Level.SEVERE,":::criteria:::getCurrentFieldValue:::");
				expressionVal =getFieldValue(Long.valueOf(expression.getText()));
			} else {
				expressionVal = evaluateExpression(expression);
			}
			CommonTree fieldTree = (CommonTree) criteriaTree.getChild(0);
			DataTypes.DelugeType delugeDataType=null;
			// The field's declared type is read from its component, and the value is aligned with
			// it below.
			if(fieldTree.getType() == 191) {
				nviewComp=getNViewComponent(fieldTree, refNView);
				delugeDataType=DataTypes.DelugeType.fromStringType(nviewComp.getDataType());
			}else {
				nviewComp = refNView.getNViewCompDetail(Long.valueOf(fieldTree.getText()));
				String strDataType=nviewComp.getDataType();
				 delugeDataType = DataTypes.DelugeType.fromStringType(strDataType);
			}
			
			Column columnObj = constructColumnObj(qry, refNView, (CommonTree) criteriaTree.getChild(0), true, criteriaContext);
			
			NViewComponent parentComp = null;
			if (nviewComp.isSystemLookup()) {
				// System lookup fields turn user names into ids. When a non-empty list resolves to
				// nothing, INVALID_USER_NAME is added so the list is not empty; a single value
				// that resolves to nothing becomes INVALID_USER_NAME.
				List val = getReference().getExternal().getUserIDs(fieldTree, true, expressionVal, nviewComp);
				if (expressionVal == null) {
					expressionVal = val;
				} else if (expressionVal instanceof List) {
					if(val.isEmpty() && !((List) expressionVal).isEmpty())
						val.add(OperatorConstants.INVALID_USER_NAME);
					expressionVal = val;
				} else {
					expressionVal = val.isEmpty() ? OperatorConstants.INVALID_USER_NAME : val.get(0);
				}
			} 
			else if (nviewComp.isLinkField()) {
				// In DELUGE context, link field values become ids, with INVALID_OPTION_ID standing
				// in when none resolve. In FILTER context the parent component is kept for the
				// criteria builder instead.
				if (CriteriaUtil.CriteriaContext.DELUGE.equals(criteriaContext) && expressionVal != null) {
					try {
						List val = getReference().getExternal().getLinkFieldIDs(expressionVal, nviewComp, refNView.getFormID());
						// This uses the same placeholder rule as for users, with
						// INVALID_OPTION_ID. If the ID lookup throws, the error is logged and
						// INVALID_OPTION_ID is used too.
						expressionVal = expressionVal instanceof List ? val.isEmpty() ? Arrays.asList(OperatorConstants.INVALID_OPTION_ID) : val :val.isEmpty() ? OperatorConstants.INVALID_OPTION_ID : val.get(0);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Unable to resolve link field value to ID", e);
						expressionVal = expressionVal instanceof List ? Arrays.asList(OperatorConstants.INVALID_OPTION_ID) : OperatorConstants.INVALID_OPTION_ID;
					}
				} else if (CriteriaUtil.CriteriaContext.FILTER.equals(criteriaContext)) {
					parentComp = getParentNViewComponent(fieldTree, refNView);
				}
			}
			
			if(nviewComp.isMultiSelectComponent()||  nviewComp.isMultiSelectUsersField()){
				countofMultiSelect++;
			}
			try{
				expressionVal = getFetchVal(expressionVal);
				// Align the value with the field's type before the criteria is built
				if(!(expressionVal instanceof Column ) && (delugeDataType != null)){
				if((nviewComp!=null) && (expressionVal instanceof String) && (((String)expressionVal).isEmpty()) &&(nviewComp.getDataType()!=DataTypes.DelugeType.STRING.getTypeAsString())){
					LOGGER.log(Level.SEVERE,"Empty Value in RHS and Non-Textual Field in LHS :: Field Type :: {0}", nviewComp.getDataType());
				}
				// A LIST field wraps a scalar, so the criteria always gets a list.
				if(delugeDataType==DataTypes.DelugeType.LIST && !(expressionVal instanceof List)){
					List temp = new ArrayList();
					temp.add(expressionVal);
					expressionVal = temp;
				}
				else if (expressionVal instanceof Boolean) {
					// Booleans are stored as 1 and 0.
					expressionVal = (boolean) expressionVal ? 1 : 0;

				} else if(expressionVal instanceof Date && nviewComp.isDateTimeComponent() && (criteriaTree.getText().equals(">") || QueryUtil.getCriteriaOperator(criteriaTree.getText()) ==0 || QueryUtil.getCriteriaOperator(criteriaTree.getText()) ==1)){
					// A date against a date-time field covers the whole day
					Date dt = ((Date)expressionVal); 
					// Example: a date at 0 ms against a date-time field under = becomes >= 0 and <
					// 86,400,000 ms after validation. Under > only the value is moved to the start
					// of the next day.
					Timestamp time1 = new Timestamp(dt.getTime());
					try {
						time1 = (Timestamp)getReference().getExternal().validateAndGetValue(nviewComp, time1, true, false);
					} catch (Exception e) {
						LOGGER.log(Level.INFO,"Unable to convert Date {0}",new Object[]{e.getMessage()});
					}
					expressionVal = new Timestamp(time1.getTime() + 24 * 60 * 60 * 1000);
					if (!(criteriaTree.getText().equals(">"))) {
						cri = getReference().getExternal().getProperCriteria(columnObj, time1, QueryUtil.getCriteriaOperator(">=")).and(getReference().getExternal().getProperCriteria(columnObj, expressionVal, QueryUtil.getCriteriaOperator("<")));
						if(QueryUtil.getCriteriaOperator(criteriaTree.getText()) ==1){
							cri = cri.negate();
						}
					}
				
				} 
				else if (expressionVal instanceof Timestamp && nviewComp.isDateComponent() && (QueryUtil.getCriteriaOperator(criteriaTree.getText()) ==0 || QueryUtil.getCriteriaOperator(criteriaTree.getText()) ==1)) {
					try {
						// A timestamp against a date field is validated into the field's type and
						// compared for equality, negated for operator code 1.
						expressionVal = reference.getExternal().validateAndGetValue(nviewComp, expressionVal, true, false);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE,"Unable to convert TimeStamp to Date :: {0}",new Object[]{e.getMessage()});
					}
						cri = getReference().getExternal().getProperCriteria(columnObj, expressionVal, QueryUtil.getCriteriaOperator("="));
						if(QueryUtil.getCriteriaOperator(criteriaTree.getText()) ==1){
							cri = cri.negate();
						}
				} else {
					if(expressionVal != null){
						// When the value's own type differs from the field's, the value's type
						// wins (except NVIEW) and the value is cast to it; mismatches are only
						// logged.
						DataTypes.DelugeType delugeValType = DataTypes.DelugeType.getDataType(expressionVal);
						if(delugeDataType == DataTypes.DelugeType.BIGINT && delugeValType == DataTypes.DelugeType.DECIMAL) {
							LOGGER.log(Level.SEVERE,"DECIMAL in RHS and BIGINT Field in LHS");
						}
						if(delugeValType!=null && !(delugeValType.equals(DataTypes.DelugeType.NVIEW))){
							if(!(delugeValType.getTypeAsString().equals(delugeDataType.getTypeAsString()))) {
						    	delugeDataType=delugeValType;
							}
						}
						Object originalVal=expressionVal;
						expressionVal=DataTypesUtil.typeCast(expressionVal, delugeDataType, getReference());
						try {
							if(expressionVal.equals("")){
								if(DataTypes.DelugeType.BIGINT.getTypeAsString().equals(nviewComp.getDataType())||DataTypes.DelugeType.DECIMAL.getTypeAsString().equals(nviewComp.getDataType())) {
										LOGGER.log(Level.SEVERE,"::PAGE PARAM AUTO TYPE CASTING NEEDED:::");									
								}							
							}
							if(!(originalVal.equals(expressionVal))){
								LOGGER.log(Level.SEVERE,"::TYPE CASTING NEEDED:::");
							}
						}
						catch(Exception e){
							LOGGER.log(Level.SEVERE,"::TYPE CASTING NEEDED Exception:::");
						}
						
					}
					//CHECK IF THE COMPONENT IS A DATE/DATETIME /TIME. IF YES THEN VALIDATE AND CONVERT THE VALUE
					try{
						// Date, date-time and time fields validate the value, and lookups whose
						// display field is date-time validate each element. Encrypted fields
						// transform the value so it can match the stored data.
						if (nviewComp.isDateComponent() || nviewComp.isDateTimeComponent() || nviewComp.isTimeComponent()) {
							expressionVal = reference.getExternal().validateAndGetValue(nviewComp, expressionVal, true, false);
						}
						//to handle datetime in look up
						if(nviewComp.isLookup()){
							refNView=nviewComp.getRefNView();
							NViewComponent refComp = refNView.getNViewCompDetail(nviewComp.getRefNViewComp());
							if(refComp.isDateTimeComponent()){
								if (expressionVal instanceof List) {
	                                List<Object> temp=new ArrayList<>();
	                                for(Object eachElement : ((List)expressionVal))
	                                {
	                                    Object validatedValue=reference.getExternal().validateAndGetValue(refComp, eachElement, true, false);
	                                    temp.add(validatedValue);
	                                }
	                                expressionVal=temp;
	                            }
	                            else{
	                                expressionVal = reference.getExternal().validateAndGetValue(refComp, expressionVal, true, false);
	                            }
							}
						}
						//Checks whether this field is a value encrypted field or not. If it is then encrypts the existing value so that
						//it can match with already encrypted data.
						if(nviewComp.getIsEncrypted() && !nviewComp.isDateComponent() && !nviewComp.isDateTimeComponent() && !nviewComp.isTimeComponent()) {
							try {
								String tableName = nviewComp.getNView().getTableName();
								String columnName = nviewComp.getColumnName();
								String dataType = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getDataType();
								expressionVal = DTTransformationUtil.transform(tableName, columnName, expressionVal, dataType);
							} catch (Exception e) {
								LOGGER.log(Level.SEVERE,"Unable to encrypt field value {0} for column  {1}", new Object[]{expressionVal, nviewComp.getDisplayName()});
							}
						}
					}catch(Exception e){
						LOGGER.log(Level.INFO,"Unable to type cast {0} to {1} based on the field type", new Object[]{expressionVal.getClass(), delugeDataType});
					}
				}
				}
			}catch(ParseException e){
				LOGGER.log(Level.INFO,"Unable to type cast {0} to  {1}", new Object[]{expressionVal.getClass(), delugeDataType});
			}
			logInvalidRangeOperator(nviewComp, criteriaTree.getText(), expressionVal);
			if(nviewComp.getComponentType() == 38){
				LOGGER.log(Level.SEVERE , "RECORD_STATUS FIELD USED IN NORMAL CRITEIRIA :::: SCOPE ID - {0}",getReference().getSystemProperties().getAdminZuID().toString());
			}
			
			// List values: =, == and is become in, while IS_NOT and != become NOT_IN.
			if (expressionVal instanceof List) {
				String oprStr = criteriaTree.getText();
			if(((nviewComp.isMultiSelectComponent())|| (nviewComp.isMultiSelectUsersField())) && ((!oprStr.equalsIgnoreCase("in")) && (!oprStr.equalsIgnoreCase("NOT_IN")))){
				LOGGER.log(Level.SEVERE, "Invalid Operator used with MultiSelect field in criteria:::operator={0} ",new Object[]{oprStr});
			}
				// Example: = with [A, B] becomes in and != becomes NOT_IN; other operators are
				// kept.
				oprStr = (!oprStr.equals("=") && !oprStr.equals("==")) && !oprStr.equals("is") ? (!oprStr.equals("IS_NOT") && !oprStr.equals("!=")) ? oprStr : "NOT_IN" : "in";
				try{
				// An empty list turns in into is and NOT_IN into IS_NOT against null. Example: =
				// [] becomes is null.
				if(((oprStr.equalsIgnoreCase("in")) || (oprStr.equalsIgnoreCase("NOT_IN"))) && (expressionVal != null) && ((List)expressionVal).size()==0) {
					oprStr = oprStr.equalsIgnoreCase("in") ? "is" : "IS_NOT";
					expressionVal=null;
					LOGGER.log(Level.SEVERE, "Criteria with empty list operand  :: FileID ={0} :: AppID = {1} :: CompID = {2} :: CompName ={3} :: oprStr = {4}", new Object[]{reference.getFileID(), appID, nviewComp.getComponentID(), nviewComp.getLinkName(), oprStr});
				}
				// Unless the former CPA criteria flag is on, a list holding nulls is split. The
				// non-null values go under in or NOT_IN and are joined with a null test, by or for
				// in and by and for NOT_IN. Example: in [A, null] matches A or null.
				if((oprStr.equalsIgnoreCase("in") || oprStr.equalsIgnoreCase("NOT_IN")) && expressionVal != null && ((List)expressionVal).contains(null) && !getReference().getExternal().isCPAFetchCriteriaFormerEnabled()) {
					List exprValList = new ArrayList<>((List) expressionVal);
					exprValList.removeIf(Objects::isNull);
					
					String nullOperator = oprStr.equalsIgnoreCase("in") ? "is" : "IS_NOT";
					int nullOpr = QueryUtil.getCriteriaOperator(nullOperator);
					
					if(exprValList.size() != 0 && !exprValList.isEmpty()) {
						LOGGER.log(Level.SEVERE,"Criteria with null values in RHS :: CompID = {0} :: CompName = {1} :: oprStr = {2}", new Object[] {nviewComp.getComponentID(),	nviewComp.getLinkName(), oprStr });
						
						int oper = QueryUtil.getCriteriaOperator(oprStr);
						Criteria leftCri = getReference().getExternal().buildFinalCriteria(columnObj, exprValList, nviewComp, refNView.getTableName(), oper, criteriaContext, parentComp); 							
						Criteria rightCri = getReference().getExternal().buildFinalCriteria(columnObj, null, nviewComp, refNView.getTableName(), nullOpr, criteriaContext, parentComp); 							
						
						cri = oprStr.equalsIgnoreCase("NOT_IN") ? leftCri.and(rightCri) : leftCri.or(rightCri);
					} else {
						LOGGER.log(Level.SEVERE,"Criteria with only null values in RHS :: CompID = {0} :: CompName = {1} :: oprStr = {2}", new Object[] {nviewComp.getComponentID(),	nviewComp.getLinkName(), oprStr });
						
						cri = getReference().getExternal().buildFinalCriteria(columnObj, null, nviewComp, refNView.getTableName(), nullOpr, criteriaContext, parentComp); 
					}
				} 
				// With the CPA limitation flag on, in with more than six values on a multi-select
				// field is an error.
				if(isCPACriteriaLimitationsEnabled && (nviewComp.isMultiSelectComponent() || nviewComp.isMultiSelectUsersField()) && oprStr.equals("in") && expressionVal != null && (((List) expressionVal).size() > 6)) {
					LOGGER.log(Level.SEVERE, "in operator used with list in mickey > 6   ::: size of list = {0} :: Value = {1,e}  :: FileID ={2} :: AppID = {3} :: CompID = {4} :: CompName ={5} ::", new Object[]{((List) expressionVal).size(), expressionVal.toString(), reference.getFileID(), appID, nviewComp.getComponentID(), nviewComp.getLinkName()});
					ErrorConstants.fileError(102, "msVSlistInFetchFieldCritRestr", "msVSlistInFetchFieldCritRestr", new String[] {}, fieldTree.getLine());
				}
				else if ((nviewComp.isMultiSelectComponent() || nviewComp.isMultiSelectUsersField()) && oprStr.equals("NOT_IN")){
					LOGGER.log(Level.SEVERE,"::Criteria::MultiSelect::NOT IN::");
				}
				if(expressionVal != null && (expressionVal == null || !((List)expressionVal).isEmpty())){
					if(oprStr.equals("in") && ((List)expressionVal).contains(null)) {
						LOGGER.log(Level.SEVERE,"::: [CASE 1] :: FIELD IN {NULL, Choice1, Choice2}:::");
					}
				}
				else {
					LOGGER.log(Level.SEVERE,"::: rightexpval is empty {0}:::", new Object[]{oprStr});
				}
				}
				catch(Exception e){
					LOGGER.log(Level.INFO,"::Criteria::MultiSelect::Exception:::");
					if(e instanceof ExecutionException)
					{
						throw (ExecutionException)e;
					}
				}
				int oper = QueryUtil.getCriteriaOperator(oprStr);
				if(loggerPurpose)
				{
					LOGGER.log(Level.SEVERE, "::Criteria::MultiSelectDotMultiselect::List:{0}::{1}", new Object[]{oper,oprStr});
				}
				// A criteria already built by the null split above is kept.
				if (cri == null) {
					cri = getReference().getExternal().buildFinalCriteria(columnObj, expressionVal, nviewComp, refNView.getTableName(), oper, criteriaContext, parentComp); 
				}
			}
			if (cri == null) {
				// Scalars and Columns use the node's operator directly.
				int oper= QueryUtil.getCriteriaOperator(criteriaTree.getText());
				if (loggerPurpose){
					LOGGER.log(Level.SEVERE, "::Criteria::MultiSelectDotMultiselect:::{0}::{1}", new Object[]{oper,criteriaTree.getText()});
				}
				// Field against field, with the CPA limitation flag on: multi-select against
				// multi-select under is, ==, != or an ordering operator is an error. So are
				// multi-select against single-select in either order and group field against group
				// field. Other cases are only logged.
				if (expressionVal instanceof Column) {
					LOGGER.log(Level.SEVERE,"::Criteria::Column Vs Column:::{0}", oper);
					NViewComponent fieldnviewCompDetail = null;
					NViewComponent exprnviewCompDetail = null;
					boolean isMultiSelect = false;
					try {
						if (fieldTree.getType() == 191) {
							fieldnviewCompDetail = refNView.getNViewCompDetail(Long.valueOf(fieldTree.getChild(0).getText()));
							if(fieldnviewCompDetail.isLookup()){
								NView refNViewTemp = fieldnviewCompDetail.getRefNView();
								fieldnviewCompDetail = refNViewTemp.getNViewCompDetail(Long.valueOf(fieldTree.getChild(0).getChild(0).getText()));
							}
						} else {
							if (fieldTree.getType() == 815) {
								fieldnviewCompDetail = refNView.getNViewCompDetail(Long.valueOf(fieldTree.getText()));
							}
						}
							
						if (expression.getType() == 815 && refNView.hasNViewComp(Long.valueOf(expression.getText()))) {
							exprnviewCompDetail = refNView.getNViewCompDetail(Long.valueOf(expression.getText()));
						}
						if (isCPACriteriaLimitationsEnabled && fieldnviewCompDetail !=null && ((fieldnviewCompDetail.isMultiSelectComponent() || fieldnviewCompDetail.isMultiSelectUsersField())) && (exprnviewCompDetail != null && (exprnviewCompDetail.isMultiSelectComponent() || exprnviewCompDetail.isMultiSelectUsersField()))){
							isMultiSelect=true;
							String opr = criteriaTree.getText();
							LOGGER.log(Level.SEVERE,"::Criteria::MultiSelect_Field Vs MultiSelect_Field:::{0}::Operator={1} :: FileID ={2} :: AppID = {3} :: LComp= {4}::{5} RComp={6}::{7} ::", new Object[]{oper,criteriaTree.getText(), reference.getFileID(), appID,fieldnviewCompDetail.getComponentID(),fieldnviewCompDetail.getLinkName(),exprnviewCompDetail.getComponentID(),exprnviewCompDetail.getLinkName()});
							if(opr.equalsIgnoreCase("IS") || opr.equals("==") || opr.equals("!=") || opr.contains(">") || opr.contains("<")){
								ErrorConstants.fileError(102, "msVSmsInFetchFieldCritRestr", "msVSmsInFetchFieldCritRestr", new String[] {}, fieldTree.getLine());
							}
						}
						else if (isCPACriteriaLimitationsEnabled && fieldnviewCompDetail !=null && (fieldnviewCompDetail.isMultiSelectComponent() || fieldnviewCompDetail.isMultiSelectUsersField()) && (exprnviewCompDetail != null && (exprnviewCompDetail.isSingleSelectComponent() || exprnviewCompDetail.isInlineComponent()))){
							LOGGER.log(Level.SEVERE,"::Criteria::MultiSelect_Field Vs SingleSelect_Field:::{0}::Operator={1} :: FileID ={2} :: AppID = {3} :: LComp= {4}::{5} RComp={6}::{7} ::", new Object[]{oper,criteriaTree.getText(), reference.getFileID(), appID,fieldnviewCompDetail.getComponentID(),fieldnviewCompDetail.getLinkName(),exprnviewCompDetail.getComponentID(),exprnviewCompDetail.getLinkName()});
							ErrorConstants.fileError(102, "msVSssInFetchFieldCritRestr", "msVSssInFetchFieldCritRestr", new String[] {}, fieldTree.getLine());
						}
						else if (isCPACriteriaLimitationsEnabled && fieldnviewCompDetail !=null && (fieldnviewCompDetail.isSingleSelectComponent() || fieldnviewCompDetail.isInlineComponent()) && (exprnviewCompDetail != null && (exprnviewCompDetail.isMultiSelectComponent() || exprnviewCompDetail.isMultiSelectUsersField()))){
							LOGGER.log(Level.SEVERE,"::Criteria::MultiSelect_Field Vs SingleSelect_Field:::{0}::Operator={1} :: FileID ={2} :: AppID = {3} :: LComp= {4}::{5} RComp={6}::{7} ::", new Object[]{oper,criteriaTree.getText(), reference.getFileID(), appID,fieldnviewCompDetail.getComponentID(),fieldnviewCompDetail.getLinkName(),exprnviewCompDetail.getComponentID(),exprnviewCompDetail.getLinkName()});
							ErrorConstants.fileError(102, "msVSssInFetchFieldCritRestr", "msVSssInFetchFieldCritRestr", new String[] {}, fieldTree.getLine());
						}
						else if(isCPACriteriaLimitationsEnabled && (fieldnviewCompDetail !=null && fieldnviewCompDetail.isGroupField())&& (exprnviewCompDetail != null && exprnviewCompDetail.isGroupField())){
							LOGGER.log(Level.SEVERE,"::Criteria::Group_Field in both right and left expressions:::::Operator={0} :: FileID ={1} :: AppID = {2} :: LComp= {3}::{4} RComp={5}::{6} ::",new Object[]{criteriaTree.getText(), reference.getFileID(), appID,fieldnviewCompDetail.getComponentID(),fieldnviewCompDetail.getLinkName(),exprnviewCompDetail.getComponentID(),exprnviewCompDetail.getLinkName()});
							if(fieldnviewCompDetail.getComponentID()==exprnviewCompDetail.getComponentID()){
								LOGGER.log(Level.SEVERE,"::Criteria::Same Group_Field in both right and left expressions:::Operator={0} :: FileID ={1} :: AppID = {2} :: LComp= {3}::{4} RComp={5}::{6} ::",new Object[]{criteriaTree.getText(), reference.getFileID(), appID,fieldnviewCompDetail.getComponentID(),fieldnviewCompDetail.getLinkName(),exprnviewCompDetail.getComponentID(),exprnviewCompDetail.getLinkName()});
							}
							ErrorConstants.fileError(102, "gfVSgfInFetchFieldCritRestr", "gfVSgfInFetchFieldCritRestr", new String[] {}, fieldTree.getLine());	
						}
						
						if(columnObj.getColumnName().equals(((Column)expressionVal).getColumnName())){
							LOGGER.log(Level.SEVERE,"::Criteria::Same Column in both right and left expressions:::");
							if(isMultiSelect && (fieldnviewCompDetail.getComponentID() == exprnviewCompDetail.getComponentID())){
								LOGGER.log(Level.SEVERE,"::Criteria::Same MultiSelect_Field in both right and left expressions:::");
							}
							else if(isMultiSelect){
								LOGGER.log(Level.SEVERE,"::Criteria::Different MultiSelect_Field in both right and left expressions:::");
							}
						}
						else{
							LOGGER.log(Level.SEVERE,"::Criteria::Different Columns in both right and left expressions:::");
							if(isMultiSelect){
								LOGGER.log(Level.SEVERE,"::Criteria::Different Type of MultiSelect_Field in both right and left expressions:::");
							}
						}
					}
					catch (Exception e){
						if(e instanceof ExecutionException)
						{
							throw (ExecutionException)e;
						}
					}
				}
				cri = getReference().getExternal().buildFinalCriteria(columnObj, expressionVal, nviewComp, refNView.getTableName(), oper, criteriaContext, parentComp);
			}
			// The whole leaf is negated when it lies inside a not.
			cri = isNegate ? cri.negate() : cri;
		}
		// Cleared on every return, so the next criteria starts without the extra logging.
		loggerPurpose=false;
		return cri;
	}

	/**
	 * Turns value objects into plain criteria values; other inputs are returned unchanged. Group
	 * fields give their PKs, and lookups read the referenced display field's values. Multi-select
	 * fields and collections keep the whole list, others the first value or null, and objects
	 * without a component give their lookup values. The result is cast to the chosen type, LIST by
	 * default; a parse failure is logged and leaves the value uncast.
	 */
	public Object getFetchVal(Object expressionVal) throws ClassCastException {
		DataTypes.DelugeType dataType = DataTypes.DelugeType.LIST;
		try {
			if (expressionVal instanceof LocalValueObject) {
				NViewComponent refComponent = ((ValueInterface) expressionVal).getNViewComponent();
				if (refComponent != null) {
					NViewComponent originalComponent = refComponent;
					if (refComponent.isGroupField()) {
						LOGGER.log(Level.SEVERE, "::Group Component::ValueObject::");
						expressionVal = ((ValueInterface) expressionVal).getPKs();
					} else
					{

						if (refComponent.isLookup()) {
							NView tempRefComp = refComponent.getRefNView();
							refComponent = tempRefComp.getNViewCompDetail(refComponent.getRefNViewComp());
						}

						if (refComponent != null) {
							dataType = DataTypes.DelugeType.fromStringType(refComponent.getDataType());
							ValueInterface valObj = (ValueInterface) expressionVal;
							List lookupValList = getLookupFieldValues(valObj);
							expressionVal = lookupValList;

							if (originalComponent.isMultiSelectComponent() || valObj.isCollection()) {
								dataType = DataTypes.DelugeType.LIST;//Don't retrieve the first item
							}else {

								if (lookupValList != null && lookupValList.size() > 0)
								{

									expressionVal = lookupValList.get(0);


								}
								else {
									expressionVal = null;
								}
							}
						} else {
							dataType = DataTypes.DelugeType.LIST;
						}
					}
				} else {

					expressionVal = getLookupFieldValues((ValueInterface) expressionVal);

				}

				expressionVal = expressionVal != null ? DataTypesUtil.typeCast(expressionVal, dataType, getReference()) : null;
			}
		} catch (ParseException e) {
			LOGGER.log(Level.INFO, "Unable to type cast {0} to  {1}", new Object[]{expressionVal.getClass(), dataType});
		}
		return expressionVal;
	}

	/**
	 * For 191 paths the user id is resolved only when the first component is not itself a system
	 * lookup; other trees always resolve it.
	 */
	private Object getValueForSystemLookupComponent(CommonTree fieldTree, NView refNView, NViewComponent nviewComp, Object val) {
		if (fieldTree.getType() == 191) {
			if (refNView.hasNViewComp(Long.valueOf(fieldTree.getChild(0).getText())) && !refNView.getNViewCompDetail(Long.valueOf(fieldTree.getChild(0).getText())).isSystemLookup()) {
				//component is not a system lookup, so resolve the user ID
				val = getReference().getExternal().getUserId(val, nviewComp);
			}
		} else {
			val = getReference().getExternal().getUserId(val, nviewComp);
		}
		return val;
	}

	/**
	 * Walks a field path to its component. 191 and 28 nodes step into their head: numeric ids
	 * resolve one level at a time and stop early at a custom field, while named heads resolve by
	 * link name. The last id or name is resolved below the component reached, or on the form.
	 */
	private NViewComponent getNViewComponent(CommonTree fieldTree, NView refNView) {
		String fieldLinkName = fieldTree.getText();
		NViewComponent nviewComp = null;
		if (fieldTree.getType() == 191 || fieldTree.getType() == 28) {
			fieldTree = (CommonTree) fieldTree.getChild(0);
			if (fieldTree.getType() == 815) {
				fieldLinkName = fieldTree.getText();
				int fieldCount = fieldTree.getChildCount();
				for (int child = 0; child < fieldCount; child++) {
					nviewComp = nviewComp != null ? nviewComp.getNextComponent(Long.valueOf(Long.parseLong(fieldLinkName))) :
							refNView.getNViewCompDetail(Long.valueOf(Long.parseLong(fieldLinkName)));
					if (nviewComp.isCustomField()) {
						return nviewComp;
					}
					fieldLinkName = fieldTree.getChild(child).getText();
				}
			} else {
				fieldLinkName = fieldTree.getChild(0).getText();
				LOGGER.log(Level.SEVERE, "Using linkName for getting nviewComp in execution: {0}", fieldLinkName);
				nviewComp = refNView.getNViewCompDetail(fieldLinkName);
			}
		}
		if (fieldTree.getType() == 815) {
			return nviewComp != null ? nviewComp.getNextComponent(Long.valueOf(Long.parseLong(fieldLinkName))) :
					refNView.getNViewCompDetail(Long.valueOf(Long.parseLong(fieldLinkName)));
		}
		LOGGER.log(Level.SEVERE, "Using linkName for getting final nviewComp in execution: {0}", fieldLinkName);
		return nviewComp != null ? nviewComp.getNextComponent(fieldLinkName) :
				refNView.getNViewCompDetail(fieldLinkName);

	}

	/**
	 * Returns the head component of a dotted path, or null for other trees. An unknown id is filed
	 * as an invalid criteria.
	 */
	private NViewComponent getParentNViewComponent(CommonTree fieldTree, NView refNView) {
		NViewComponent parentNViewComp = null;
		if (fieldTree.getType() == 191 || fieldTree.getType() == 28) {
			fieldTree = (CommonTree) fieldTree.getChild(0);
		} else {
			return parentNViewComp;
		}
		if (fieldTree.getType() == 815) {
			String fieldLinkName = fieldTree.getText();
			try {
				parentNViewComp = refNView.getNViewCompDetail(Long.valueOf(Long.parseLong(fieldLinkName)));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Unable to load form fields while constructColumnObj for the form ", e);
				fileError(100, "invalidCriteriaCause", "invalidCriteriaDet", fieldTree.getLine());
			}
		}
		return parentNViewComp;
	}

	/**
	 * Same builder with isNegate true.
	 */
	private Criteria getNegateCriteria(NView refNView, CommonTree functionTree, Query qry, boolean isLeftExpr, CriteriaUtil.CriteriaContext criteriaContext) {
		Criteria cri = getCriteria(refNView, functionTree, qry, isLeftExpr, Boolean.TRUE.booleanValue(), criteriaContext);
		return cri;
	}

	/**
	 * Non-criteria use, so no data type is set on the column.
	 */
	private Column constructColumnObj(Query qry, NView parentNView, CommonTree fieldTree) {
		return constructColumnObj(qry, parentNView, fieldTree, Boolean.FALSE.booleanValue(), CriteriaUtil.CriteriaContext.DELUGE);
	}

	/**
	 * Criteria on the form's PK column, with the column's data type set for the table.
	 */
	public Criteria getCriteriaObject(NView parentNView, int queryOperator, Object value) {
		String tableName = parentNView.getTableName();
		Column columnObj = new Column(tableName, parentNView.getPk());
		QueryUtil.setColumnDataType(columnObj, tableName);
		return new Criteria(columnObj, value, queryOperator);

	}

	/**
	 * Builds the Column for a field path and adds the joins needed to reach it. Related fields
	 * join the base, relation and referenced tables, aliasing the referenced table with the
	 * component id when the path is longer, the lookup is aliased, or its first sub-field is
	 * related, so one table can be joined twice. Users fields on the path, custom fields,
	 * multi-select users fields and FILTER link fields are delegated to external builders.
	 */
	private Column constructColumnObj(Query qry, NView parentNView, CommonTree fieldTree, boolean isCriteria, CriteriaUtil.CriteriaContext criteriaContext) {
		String tableName = parentNView.getTableName();
		String childTableName = tableName, tableAlias = tableName, childAlias = childTableName;
		StringBuilder aliasCompID = new StringBuilder();
		NViewComponent parentComponent = null;
		NViewComponent nviewCompDetail = null;
		if (fieldTree.getType() == 191 || fieldTree.getType() == 28) {
			fieldTree = (CommonTree) fieldTree.getChild(0);
			Long compID = Long.valueOf(fieldTree.getText());
			nviewCompDetail = parentNView.getNViewCompDetail(compID);
			parentComponent = nviewCompDetail;
			if (nviewCompDetail.isGroupField()) {
				// Group fields join their composite table under the alias <compId>_<table>.
				// Example: group component 12 with table T gives the alias 12_T.
				aliasCompID = new StringBuilder(compID + "_");
				childTableName = nviewCompDetail.getRefNViewTableName();
				childAlias = aliasCompID + childTableName;
				addJoin(qry, tableName, tableAlias, childTableName, childAlias, new String[] {nviewCompDetail.getColumnName()}, new String[] { nviewCompDetail.getRefNViewPK() });
				fieldTree = (CommonTree) fieldTree.getChild(0);
			} else if (Util.isRelatedComponent(nviewCompDetail)) {
				String relTableName = nviewCompDetail.getRelTableName();
				String relAlias = relTableName;
				NView refNView = nviewCompDetail.getRefNView();
				int totalPaths = fieldTree.getChildCount() - 1;
				// Example: lookup 12 to table T with a two-step path gets the alias 12_T for T.
				if (totalPaths > 1 || nviewCompDetail.isAliasedLookup() || Util.isRelatedComponent(refNView.getNViewCompDetail(Long.valueOf(fieldTree.getChild(0).getText())))) {//the same table may be joined more than once, so an alias is added
					aliasCompID.append(compID).append("_");
				}
				childTableName = refNView.getTableName();
				childAlias = aliasCompID + childTableName;
				String refNviewPk = refNView.getPk();
				if (nviewCompDetail.isSelfLookUp()) {
					refNviewPk = nviewCompDetail.getSelfLookUpRelPK();
				}
				addJoin(qry, tableName, tableAlias, relTableName, relAlias, new String[] { parentNView.getPk() }, new String[] { parentNView.getPk() });
				addJoin(qry, relTableName, relAlias, childTableName, childAlias, new String[] { refNviewPk }, new String[] { refNView.getPk() });
				// Each intermediate step moves the current table to the previous child, and group
				// steps add another aliased join.
				for (int pathInd = 0; pathInd < totalPaths; pathInd++) {
					compID = Long.valueOf(fieldTree.getChild(pathInd).getText());
					nviewCompDetail = nviewCompDetail.getNextComponent(compID);
					tableName = childTableName;
					tableAlias = childAlias;
					if (nviewCompDetail.isGroupField()) {
						aliasCompID.append(compID).append("_");
						childTableName = nviewCompDetail.getRefNViewTableName();
						childAlias = aliasCompID + childTableName;
						parentComponent = nviewCompDetail;
						addJoin(qry, tableName, tableAlias, childTableName, childAlias, new String[] {nviewCompDetail.getColumnName()}, new String[] { nviewCompDetail.getRefNViewPK() });
					}
					if (nviewCompDetail.isUsersField()) {
						return reference.getExternal().constructColumnObjectForCustomField((SelectQuery) qry, nviewCompDetail, isCriteria);
					}
				}
				//The last path element is resolved below
				parentNView = nviewCompDetail.getRefNView();
				fieldTree = (CommonTree) fieldTree.getChild(totalPaths);
			}
			else if (nviewCompDetail.isCustomField() && qry.isRead()) {

				return reference.getExternal().constructColumnObjectForCustomField((SelectQuery) qry, nviewCompDetail, isCriteria);

			}
		}

		String compName = fieldTree.getText();
		if (fieldTree.getType() == 815) {
			nviewCompDetail = nviewCompDetail != null ? nviewCompDetail.getNextComponent(Long.valueOf(compName)) :
					parentNView.getNViewCompDetail(Long.valueOf(compName));
		} else {
			LOGGER.log(Level.SEVERE, "::get criteria text::{0}", new Object[] {compName} );
			nviewCompDetail = nviewCompDetail != null ? nviewCompDetail.getNextComponent(compName) :
					parentNView.getNViewCompDetail(compName);
		}
		// A related final field adds its own two joins. With the CPA limitation flag on, a
		// multi-select field reached through a multi-select parent is an error.
		if (Util.isRelatedComponent(nviewCompDetail)) {
			tableName = childTableName;
			tableAlias = childAlias;
			String relTableName = nviewCompDetail.getRelTableName();
			String relAlias = relTableName;
			if (isCPACriteriaLimitationsEnabled && parentComponent != null && (parentComponent.isMultiSelectComponent() || parentComponent.isMultiSelectUsersField()) && (nviewCompDetail.isMultiSelectComponent() || nviewCompDetail.isMultiSelectUsersField()))
			{
				loggerPurpose = true;
				Long appID = null;
				if (reference.getRunTimeApp() != null) {
					appID = reference.getRunTimeApp().getAppID();
				}
				LOGGER.log(Level.SEVERE, "::DELUGE::MULTIDOTMULTI:: parentcomp= {0}::{1}::::childcomp={2}::{3} :::: FileID ={4} :: AppID = {5} :: ", new Object[] { parentComponent.getComponentID(), parentComponent.getLinkName(), nviewCompDetail.getComponentID(), nviewCompDetail.getLinkName(), reference.getFileID(), appID});
				ErrorConstants.fileError(102, "criMultiSelectREstrict", "criMultiSelectREstrict", new String[] { "" }, fieldTree.getLine());

			}
			if (nviewCompDetail.isAliasedLookup()) {
				aliasCompID.append(nviewCompDetail.getComponentID()).append("_");
			}
			NView refNView = nviewCompDetail.getRefNView();
			childTableName = refNView.getTableName();
			childAlias = aliasCompID + childTableName;
			String relTablePk = refNView.getPk();
			if (nviewCompDetail.isSelfLookUp()) {
				relTablePk = nviewCompDetail.getSelfLookUpRelPK();
			}
			if (parentComponent != null && parentComponent.isAliasedLookup()) {//parent is an aliased lookup, so the relation table is aliased too
				relAlias = aliasCompID + relTableName;
			}
			addJoin(qry, tableName, tableAlias, relTableName, relAlias, new String[] { parentNView.getPk() }, new String[] { parentNView.getPk() });
			addJoin(qry, relTableName, relAlias, childTableName, childAlias, new String[] { relTablePk }, new String[] { refNView.getPk() });

		} else if (nviewCompDetail.isMultiFileComponent()) {
			tableName = childTableName;
			tableAlias = childAlias;
			String relTableName = nviewCompDetail.getNestedFormCompBean().getNView().getTableName();
			String relAlias = relTableName;
			NView refNView = nviewCompDetail.getNestedFormCompBean().getNView();
			childTableName = refNView.getTableName();
			childAlias = aliasCompID + childTableName;
			addJoin(qry, tableName, tableAlias, relTableName, relAlias, new String[] { parentNView.getPk() }, new String[] { parentNView.getPk() });
		} else if (nviewCompDetail.isMultiSelectUsersField())  {

			LOGGER.log(Level.SEVERE, "::Multi select criteria ::{0}", nviewCompDetail.getComponentID());
			if (parentComponent != null && parentComponent.isMultiSelectComponent())
			{
				loggerPurpose = true;
				LOGGER.log(Level.SEVERE, "::DELUGE::MULTIDOTMULTIUSER::");

			}
			Column columnObj = reference.getExternal().constructColumnObjectForMultiselectUserField((SelectQuery) qry, parentComponent, nviewCompDetail);
			return columnObj;
		} else if (nviewCompDetail.isLinkField() && CriteriaUtil.CriteriaContext.FILTER.equals(criteriaContext)){

			return getReference().getExternal().constructColumnObjForLinkField((SelectQuery) qry, parentNView, nviewCompDetail, parentComponent);
		}

		// The column uses the child alias, so it binds to the right copy of a table that is joined
		// more than once.
		Column columnObj = new Column(childAlias, nviewCompDetail.isMultiFileComponent() ? nviewCompDetail.getNestedFormCompBean().getColumnName() : nviewCompDetail.getColumnName());

		if (isCriteria) {
			QueryUtil.setColumnDataType(columnObj, childTableName);
		}

		return columnObj;
	}

	/**
	 * Only read queries take joins, and an alias that is already joined is not added again, so
	 * repeated paths share one join.
	 */
	private void addJoin(Query qry, String tableName, String tableAlias, String childTableName, String childAlias, String[] baseTableColumns, String[] referencedTableColumns) {
		if (qry.isRead()) {
			SelectQuery selQry = (SelectQuery) qry;
			if (!selQry.isTableInJoin(childAlias)) {
				Join refJoin = new Join(new com.adventnet.ds.query.Table(tableName, tableAlias), new com.adventnet.ds.query.Table(childTableName, childAlias), baseTableColumns, referencedTableColumns, 1);
				selQry.addJoin(refJoin);
			}
		}
	}

	/**
	 * Finds the component at the end of a field path, following lookups and subforms into their
	 * referenced forms, and stores it on valObj. Input paths (815) start at the live form and
	 * variable paths at the variable's reference form; a failure to load a form is logged.
	 */
	public void setReferenceForm(CommonTree expressionTree, ValueInterface valObj) {
		NView nviewObj = null;
		NViewComponent nviewComp = null;
		if (expressionTree.getType() != 28 && expressionTree.getType() != 191) {
			if (expressionTree.getType() == 815) {
				CommonTree fetchTree = (CommonTree) expressionTree.getChild(0);
				RunTimeForm liveForm = reference.getRunTimeForm();
				Long formID = liveForm.getFormID();
				try {
					nviewObj = reference.getSymbolTable().getNView(formID);
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Error on getting nview {0}", new Object[] { e.getMessage() });
				}
				if (fetchTree != null) {
					int totalCnt = fetchTree.getChildCount();
					for (int eachInd = 0; eachInd < totalCnt; eachInd++) {
						Long nviewCompID = Long.valueOf(fetchTree.getChild(eachInd).getText());
						nviewComp = nviewObj.getNViewCompDetail(nviewCompID);
						if (nviewComp.isLookup() || nviewComp.isSubForm()) {
							nviewObj = nviewComp.getRefNView();
						}
					}
				}
			}
		} else {
			CommonTree fetchTree = (CommonTree) expressionTree.getChild(0);
			if (fetchTree.getType() == 815) {
				RunTimeForm liveForm = reference.getRunTimeForm();
				Long formID = liveForm.getFormID();

				try {
					nviewObj = reference.getSymbolTable().getNView(formID);
					Long formCompID = Long.valueOf(fetchTree.getText());
					if (nviewObj.hasNViewComp(formCompID)) {
						NViewComponent nviewCompObj = nviewObj.getNViewCompDetail(formCompID);

						if (nviewCompObj.isLookup() || nviewCompObj.isSubForm()) {
							nviewObj = nviewCompObj.getRefNView();
						}
					}
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Error on getting form ID :: {0}", new Object[] { e.getMessage() });
				}
			} else {
				nviewObj = getWFResult().getReferenceForm(fetchTree.getText());
			}
			int totalCnt = fetchTree.getChildCount();
			for (int eachInd = 0; eachInd < totalCnt; eachInd++) {
				Long nviewCompID = Long.valueOf(fetchTree.getChild(eachInd).getText());
				nviewComp = nviewObj.getNViewCompDetail(nviewCompID);
				if (nviewComp.isLookup() || nviewComp.isSubForm()) {
					nviewObj = nviewComp.getRefNView();
				}
			}
		}
		if (valObj != null) {
			valObj.setNViewComponent(nviewComp);
		}
	}

	public ExecutionReferencer getReference() {
		return reference;
	}

	public Resultant getResultant()
	{
		return getReference().getResultant();
	}

	private SystemProperties getSystemProps() {
		return getReference().getSystemProperties();
	}

	/**
	 * True whenever the workflow result has the variable, even when its value is null.
	 */
	private boolean hasLocalVariable(String variableName) {
		return getWFResult().hasVariable(variableName);
	}

	/**
	 * Missing variables give null. ExternalValueObjects give returnClone(), or their raw value for
	 * group fields. Form-typed objects are rewrapped with LocalValueObject.getNewInstance. Other
	 * objects give their stored value, and values whose class is exactly Object are logged.
	 */
	private Object getVariableValue(String variableName) {
		ValueInterface vObj = getWFResult().getValueObject(variableName);
		if (vObj == null) {
			return null;
		}

		if (vObj instanceof ExternalValueObject) {
			if (vObj.isGroupFieldValObj()) {
				return vObj.getValue();
			} else {
				return vObj.returnClone();
			}
		} else if (vObj.isNView()) {
			return LocalValueObject.getNewInstance(vObj);
		} else {
			Object val = vObj.getValue();
			if (val != null && val.getClass() == Object.class) {
				LOGGER.log(Level.SEVERE, "Analysis:Deluge:Getting a value with Object class {0}", variableName);
			}
			return val;
		}

	}

	private WorkflowResult getWFResult() {
		return getReference().getWfResult();
	}


  /**
   * Records behind a value object. A stored Entity gives a one-element list. null PKs are reported
   * as a fetch error, while an empty list is only logged. Group-field objects read from the group
   * form and others from the reference form, using current or stored records as the object says.
   */
  private List<Entity> getEntities(ValueInterface valObj, CommonTree fetchDet) {
    Object returnValue = valObj.getValue();
    if (returnValue instanceof Entity) {
      LOGGER.log(Level.SEVERE, "value inside ValueObject is instanceof Entity::: value = {0}", new Object[] { returnValue.toString() });
      List<Entity> returnEntity = new ArrayList<>();
      returnEntity.add((Entity) returnValue);
      return returnEntity;
    }
    List<Long> pks = valObj.getPKs();
    if (pks == null) {
      getResultant().fileError(111, "fetchExcep", "fetchExcepDet", new String[] { fetchDet.getText() }, fetchDet.getLine());
    } else if (pks.isEmpty()) {
      LOGGER.log(Level.SEVERE, "::Have to throw error stats::");
    }
    Long appID;
    Long formID;
    if (valObj.isGroupFieldValObj()) {
      NViewComponent nViewComponent = valObj.getNViewComponent();
      appID = nViewComponent.getNView().getAppID();
      formID = nViewComponent.getGroupFormId();
    } else {
      NView nviewObj = valObj.getReferenceForm();
      appID = nviewObj.getAppID();
      formID = nviewObj.getFormID();
    }
    RunTimeForm runTimeFormObj = getReference().getRunTimeApp(appID).getForm(formID);
    return valObj.isCurrentEntity() ? runTimeFormObj.getEntitySet().getCurrentEntityList(pks) : runTimeFormObj.getEntitySet().getEntity(pks);
  }

  /**
   * Uses the first element of the value list as the PK.
   */
  private Entity getEntity(ValueInterface valObj) {
    Object returnValue = valObj.getValue();
    if (returnValue instanceof Entity) {
      LOGGER.log(Level.SEVERE, "value inside ValueObject is instanceof Entity::: value = {0}", new Object[] { returnValue.toString() });
      return (Entity) returnValue;
    }
    Long pk = (Long) ((List) valObj.getValue()).get(0);
    NView nviewObj = valObj.getReferenceForm();
    RunTimeForm runTimeFormObj = getReference().getRunTimeApp(nviewObj.getAppID()).getForm(nviewObj.getFormID());
    return runTimeFormObj.getEntitySet().getEntity(pk);
  }

  /**
   * Current or stored records, taken from the form's runtime entity set.
   */
  private List<Entity> getEntities(NView refForm, List<Long> pks, boolean isCurrentEntity) {
    RunTimeForm liveForm = reference.getRunTimeApp(refForm.getAppID()).getForm(refForm.getFormID());
    return isCurrentEntity ? liveForm.getEntitySet().getCurrentEntityList(pks) : liveForm.getEntitySet().getEntity(pks);
  }

  /**
   * Same as getEntities, but reads from the group field's own form.
   */
  private List<Entity> getGroupEntities(NViewComponent groupField, List<Long> pks, boolean isCurrentEntity) {
    RunTimeForm liveForm = reference.getRunTimeApp(groupField.getNView().getAppID()).getForm(groupField.getGroupFormId());
    return isCurrentEntity ? liveForm.getEntitySet().getCurrentEntityList(pks) : liveForm.getEntitySet().getEntity(pks);
  }

  /**
   * These overloads forward to the resultant; the four-argument form passes line -1.
   */
  public void fileError(ExecutionException ex) {
    getReference().getResultant().fileError(ex);
  }

  public void fileError(FunctionExecutionException ex) {
    getReference().getResultant().fileError(ex);
  }

  public void fileError(int errorCode, String exceptionType, String message, String[] args) {
    fileError(errorCode, exceptionType, message, args, -1);
  }

  public void fileError(int errorCode, String exceptionType, String message, String[] args, int line) {
    getReference().getResultant().fileError(errorCode, exceptionType, message, args, line);
  }

  public void fileError(int errorCode, String exceptionType, String message, int lineNo) {
    getReference().getResultant().fileError(errorCode, exceptionType, message, lineNo);
  }

  /**
   * Rejects values that look like another kind before casting: digits only for DECIMAL, a number
   * with a decimal point for BIGINT, any colon for DATE, and three parts split by ., | or - for
   * TIMESTAMP. Example: 12 to DECIMAL throws, 12.5 to BIGINT throws, and 01-02-03 to TIMESTAMP
   * throws. Cast failures are filed as conversion errors naming Boolean as the target.
   */
  public static Object typeCastAdditionalTypes(Object val, DataTypes.DelugeType fromStringType, String dateFormat, boolean isListBracketNeeded, DatatypeFactory datatypeFactory) throws Exception {
    Object valTypecasted = null;
    if (fromStringType.equals(DataTypes.DelugeType.DECIMAL)) { if (val.toString().matches("[0-9]+")) { throw new Exception(); } }
    if (fromStringType.equals(DataTypes.DelugeType.BIGINT)) { if (val.toString().matches("[0-9]*\\.[0-9]+")) { throw new Exception(); } }
    if (fromStringType.equals(DataTypes.DelugeType.DATE)) { if (val.toString().contains(":")) { throw new Exception(); } }
    if (fromStringType.equals(DataTypes.DelugeType.TIMESTAMP)) { if (val.toString().matches("[0-9A-Za-z]*[.|-][0-9A-Za-z]*[.|-][0-9A-Za-z]*")) { throw new Exception(); } }
    try {
      valTypecasted = DataTypes.typeCast(val, fromStringType, dateFormat,null,null,isListBracketNeeded,datatypeFactory,null);
    } catch (ClassCastException | ParseException e) {
      ErrorConstants.fileError(102, "dataTypError", "convertionError", new String[]{val.getClass().getSimpleName(), "Boolean"}, -1);
    }
    return valTypecasted;
  }

  /**
   * null passes through. Date values are returned unchanged for DATE or TIMESTAMP targets, and
   * value objects become display values for STRING. A parse failure is filed and gives null.
   */
  public Object typeCast(Object val, DataTypes.DelugeType delugeType) {
    if (val == null) {
      return val;
    }
    try {
      if ((val instanceof Date || val instanceof Timestamp || val instanceof java.util.Date) && (delugeType.equals(DataTypes.DelugeType.DATE) || delugeType.equals(DataTypes.DelugeType.TIMESTAMP))) {
        return val;
      } else if (val instanceof ValueInterface && delugeType.equals(DataTypes.DelugeType.STRING)) {
        return Util.getDisplayValue(val, getReference().getExternal().getBaseIDColumn(), getReference());
      } else {
        return DataTypesUtil.typeCast(val, delugeType, getReference());
      }
    } catch (ParseException pae) {
      fileError(115, "dataTypError", "convertionError", new String[]{val + "", delugeType.getDisplayType()});
      return null;
    }
  }

  /**
   * Same pre-checks as the other overload, but passes the 24-hour flag to DataTypes.typeCast
   * instead of the list and factory settings.
   */
  public static Object typeCastAdditionalTypes(Object val, DataTypes.DelugeType fromStringType, String dateFormat, Boolean is24Hrformat) throws Exception {
    Object valTypecasted = null;
    if (fromStringType.equals(DataTypes.DelugeType.DECIMAL)) { if (val.toString().matches("[0-9]+")) { throw new Exception(); } }
    if (fromStringType.equals(DataTypes.DelugeType.BIGINT)) { if (val.toString().matches("[0-9]*\\.[0-9]+")) { throw new Exception(); } }
    if (fromStringType.equals(DataTypes.DelugeType.DATE)) { if (val.toString().contains(":")) { throw new Exception(); } }
    if (fromStringType.equals(DataTypes.DelugeType.TIMESTAMP)) { if (val.toString().matches("[0-9A-Za-z]*[.|-][0-9A-Za-z]*[.|-][0-9A-Za-z]*")) { throw new Exception(); } }
    try {
      valTypecasted = DataTypes.typeCast(val, fromStringType, dateFormat,null,null,null, null, is24Hrformat);
    } catch (ClassCastException | ParseException e) {
      ErrorConstants.fileError(102, "dataTypError", "convertionError", new String[]{val.getClass().getSimpleName(), "Boolean"}, -1);
    }
    return valTypecasted;
  }

  /**
   * Reads from the live form's current record.
   */
  public Object getFieldValue(Long nviewCompID) {
    return getFieldValue(nviewCompID, null, null);
  }

  /**
   * Reads a field from a record of a runtime form, by default the live form's current record.
   * Relation and multi-file fields resolve referenced records; with an explicit runtime form raw
   * value lists are returned, otherwise values are handled and lookups and subforms wrapped. Group
   * fields give a value object, plain columns a handled value, notes the workflow value by
   * component id, and anything else the action's default. Errors are logged and give null.
   */
  private Object getFieldValue(Long nviewCompID, RunTimeForm runTimeForm, Entity entity) {
    RunTimeForm liveForm = runTimeForm != null ? runTimeForm : reference.getRunTimeForm();
    Long formID = liveForm.getFormID();
    try {
      NView form = reference.getSymbolTable().getNView(formID);
      NViewComponent nviewComp = form.getNViewCompDetail(nviewCompID);
      LOGGER.log(Level.INFO, "old picklist log 111:: {0}", new Object[] { nviewComp.getColumnName() } );
      LOGGER.log(Level.INFO, "old picklist log 222:: {0}", new Object[] { nviewComp.getRelTableName() } );
      if (nviewComp.isFileBasedComponent()) {
        LOGGER.log(Level.SEVERE, "File Based component usage {0}", nviewComp.getComponentType());
      }
      // With no record present and no entity given, the result is null.
      if (!liveForm.getEntitySet().hasEntity() && entity == null) {
        return null;
      }
      Entity currentEntity = entity != null ? entity : liveForm.getCurrentEntity();
      if ((nviewComp.getRelTableName() != null && !nviewComp.isMultiSelectUsersField()) || nviewComp.isMultiFileComponent()) {
        LOGGER.log(Level.INFO, "old picklist log 333:::: has RelTable");
        List<Entity> currentEntities = new ArrayList<>();
        currentEntities.add(currentEntity);
        boolean isCurrentEntity = runTimeForm == null && nviewComp.isSubForm();
        List<Entity> entities = null;
        try {
          entities = getLookupEntity(nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getNView() : nviewComp.getRefNView(), nviewComp, currentEntities, Boolean.valueOf(isCurrentEntity));
        } catch(Exception e) {
          LOGGER.log(Level.INFO, "exception occured"+e.getMessage(),e);
        }
        Object relValue = currentEntity.getValue(nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getNView().getTableName() + "_PK" : nviewComp.getRelTableName());
        List<Object> vals = null;
        // Empty relation values outside subforms: -Select- and empty values of non-lookup fields
        // are returned raw.
        if (!nviewComp.isSubForm() && ("".equals(relValue) || relValue == null || relValue.equals("-Select-") || relValue instanceof List && ((List) relValue).isEmpty())) {
          if ("-Select-".equals(relValue)) {
            return relValue;
          } else if (!nviewComp.isLookup()) {
            return relValue;
          }
          // A lookup with an empty relation value continues with no records, giving an empty list
          // for multi-select and null otherwise.
          vals = nviewComp.isMultiSelectComponent() ? new ArrayList<>() : null;
          entities = new ArrayList<>();
        } else {
          String columnName = nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getColumnName() : nviewComp.getColumnName();
          LOGGER.log(Level.INFO, "old picklist log 444::::columnName::{0}", new Object[] { columnName } );
          vals = getValue(entities, columnName);
        }
        if (runTimeForm != null) {
          return vals;
        }
        Object val = null;
        boolean isList = nviewComp.isMultiSelectComponent() || nviewComp.isMultiSelectUsersField() || nviewComp.isMultiFileComponent();
        if (vals != null) {
          List<Object> temp = new ArrayList<>();
          for (Object value : vals) {
            if (value != null && !value.equals("")) {
              value = reference.getExternal().getHandledValue(nviewComp, value);
            }
            temp.add(value);
          }
          vals = temp;
        }
        val = vals != null && !vals.isEmpty() && !isList ? vals.get(0) : vals;
        LOGGER.log(Level.INFO, "old picklist log ::::val::{0}", new Object[] { val } );
        if (nviewComp.isLookup() || nviewComp.isSubForm()) {
          ValueInterface valObj = LocalValueObject.getInstance(nviewComp.getRefNView());
          valObj.setValue(val);
          valObj.setNViewComponent(nviewComp);
          valObj.setLookupFieldValues(vals);
          valObj.setIsCurrentEntity(isCurrentEntity);
          EntitySet es = EntitySet.getInstance();
          es.addEntities(entities);
          valObj.setPKs(es.getPKs());

          addValuesVsPks(es, nviewComp.getRefNView().getNViewCompDetail(nviewComp.getRefNViewComp()).getColumnName(), valObj);
          return valObj;
        } else {
          return val;
        }
      } else if (nviewComp.isGroupField()) {
        List<Entity> currentEntities = new ArrayList<>();
        currentEntities.add(currentEntity);
        boolean isCurrentEntity = runTimeForm == null;
        List<Entity> groupEntities = getCompositeFieldEntities(currentEntities, nviewComp, isCurrentEntity);
        List<Object> vals = getCompositeFieldsInOrder(groupEntities, nviewComp);
        // More than one composite value gives the list, one gives that text, and none gives an
        // empty string.
        Object val = vals.size() > 1 ? vals : vals.size() == 1 ? vals.get(0) : "";
        ValueInterface valObj = LocalValueObject.getInstance(nviewComp.getNView());
        valObj.setNViewComponent(nviewComp);
        valObj.setValue(val);
        valObj.setLookupFieldValues(vals);
        valObj.setIsCurrentEntity(isCurrentEntity);
        // mainFormPKs holds only the current record's PK.
        valObj.setMainFormPKs(List.of(currentEntity.getPK()));
        EntitySet es = EntitySet.getInstance();
        es.addEntities(groupEntities);
        valObj.setPKs(es.getPKs());
        return valObj;
      } else if (currentEntity.hasColumn(nviewComp.getColumnName())) {
        try {
          if (!RestrictionUtil.isFilePathAllowedAction(reference.getExternal().getSystemProperties().getActionType()) && nviewComp.isFileBasedComponent()) {
            LOGGER.log(Level.SEVERE, "[FILE PATH LOGGER] File Based component used before Form Submit");
          }
        } catch (Exception ex) {
          LOGGER.log(Level.SEVERE, "[FILE PATH LOGGER] Exception while printing loggers");
        }
        LOGGER.log(Level.INFO, "old picklist log ::::simple column::{0}", new Object[] { nviewComp.getColumnName() } );
        Object val = currentEntity.getValue(nviewComp.getColumnName());
        if (nviewComp.getColumnName().equals("RECORD_LINK_ID")) {
          LOGGER.log(Level.SEVERE, "Record Link ID fetched from entity :: {0}", new Object[] { val });
        }
        LOGGER.log(Level.INFO, "old picklist log ::::simple val::{0}", new Object[] { val } );
        if (val != null) {
          // The based ID column keeps only Long values; anything else becomes null.
          if (nviewComp.getColumnName().equals(form.getBasedIDColumn()) && !(val instanceof Long)) {
            val = null;
          }
          val = reference.getExternal().getHandledValue(nviewComp, val);
        }
        return val;
      } else if (nviewComp.isNotesComponent()) {
        return reference.getWfResult().getValue(nviewComp.getComponentID().toString());
      } else {
        return reference.getExternal().getDefaultValue(getSystemProps().getActionType(), nviewComp);
      }
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Error on fetching form details :: " + ex.getMessage(), ex);
    }
    return null;
  }

  /**
   * Composite text of each non-null group entity, in order; a null input gives null.
   */
  public List<Object> getCompositeFieldsInOrder(List<Entity> groupEntities, NViewComponent nviewComp) {
    List<Object> vals = null;
    if(groupEntities != null) {
      vals = new ArrayList<>();
      for(int i = 0; i < groupEntities.size(); i++){
        Entity groupEntity = groupEntities.get(i);
        if(groupEntity!=null) {
          vals.add(getReference().getExternal().getCompositeFieldValueFromEntity(groupEntity, nviewComp).toString());
        }
      }
    }
    return vals;
  }

  /**
   * flow only labels the log line that replaceNewLine writes. In version 1.1, non-constant strings
   * pass through unchanged.
   */
  private Object oldAndNewModelForNewLineReplacement(Object val, CommonTree tree, int flow, boolean isConstant) {
    // Deluge 1.1 unescapes constant strings; older versions replace escaped newlines when the property is enabled
    if(val instanceof String) {
      if(reference.isDelugeVersion1_1()){
        if(isConstant){
          return DelugeTextDatatype.replaceEscapeChars((String) val, false);
        }
      } else if  (reference.getClientInterface().isNewLinePropertyEnabled()) {
        val = replaceNewLine(val, tree, flow);
      }
    }
    return val;
  }

  /**
   * Escaped \n and \t become a real newline and tab. Without isDreSpecific the marker delugeNL is
   * then turned into the two characters \ and n, so text written with that marker keeps a literal
   * backslash-n.
   */
  private Object replaceNewLine(Object val, CommonTree tree, int flow) {
    if (val instanceof String && val != null) {
      if ((val.toString().contains("\\n") || val.toString().contains("\\t")) && tree != null) {
        LOGGER.log(Level.SEVERE, "NEW_LINE CHECK LINE_NO :: " + tree.getLine() + "::::::::" + flow);
      }
      val = val.toString().replace("\\n", "\n");
      val = val.toString().replace("\\t", "\t");
      if(val.toString().contains("delugeNL")) {
        LOGGER.log(Level.SEVERE, ":::[EvalExpression] [replaceNewLine] [delugeNL]:::");
      }
      if (!isDreSpecific) {
        val = val.toString().replaceAll("delugeNL", "\\\\n");
      }
    }
    return val;
  }

  /**
   * Without a component, gives the values of the form's ID field. Group fields give their
   * composite text. Otherwise the component's column is read from the records on the referenced
   * form, through getHandledValue when the referenced field is date-time and the first value is a
   * Timestamp.
   */
  public List<Object> getLookupFieldValues(ValueInterface valObj) {
    NViewComponent nviewComp = valObj.getNViewComponent();
    NView nview;
    if (nviewComp == null) {
      nviewComp = valObj.getReferenceForm().getNViewCompDetail("ID");
      nview = valObj.getReferenceForm();
    } else {
      nview = nviewComp.getRefNView();
    }
    List<Entity> lookupEntities = nviewComp.isGroupField() ? getGroupEntities(nviewComp, valObj.getPKs(), valObj.isCurrentEntity()) : getEntities(nview, valObj.getPKs(), valObj.isCurrentEntity());
    if (nviewComp.isGroupField()) {
      return getCompositeFieldsInOrder(lookupEntities, nviewComp);
    } else {
      EntitySet lookupEntitySet = EntitySet.getInstance();
      lookupEntitySet.addEntities(lookupEntities);
      String lookupCompName = nviewComp.getColumnName();
      List values = lookupEntitySet.getValues(lookupCompName);
      if(nviewComp.getRefNViewComp() != null && nview.getNViewCompDetail(nviewComp.getRefNViewComp()).isDateTimeComponent() && !values.isEmpty() && values.get(0) instanceof Timestamp) {
        List vals = new ArrayList();
        for(Object value : values) {
          vals.add(reference.getExternal().getHandledValue(nviewComp, value));
        }
        return vals;
      }
      else
        return values;
    }
  }

  /**
   * Maps user sub-field names to columns: null, username and USER_NAME give USER_NAME, emailid and
   * Email give EMAIL_ID, and others are returned unchanged. All matches ignore case.
   */
  public String getUserCompName(String subcompname) {
    if (subcompname != null && !subcompname.equalsIgnoreCase("username") && !subcompname.equalsIgnoreCase("USER_NAME")) {
      if (subcompname.equalsIgnoreCase("emailid") || subcompname.equalsIgnoreCase("Email")) {
        return "EMAIL_ID";
      }
      return subcompname;
    }
    return "USER_NAME";
  }

  /**
   * Stores a field alert message on the resultant under the field's link name. The alert count is
   * checked against the task limit before adding, and messages over 256 characters are errors.
   */
  private Object evalAlertFunction(CommonTree functionTree) {
    CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
    Resultant resultantObj = reference.getResultant();
    Integer maxLimit = ExecutionLimits.getTaskMaxLimit(23);
    String funcName = functionTree.getText();
    // Example: with a limit of 10, an alert made while ten are already stored is reported.
    if (maxLimit.intValue() == resultantObj.getFieldAlertMap().size()) {
      fileError(101, "limitExceedError", "alertLimitExceed", new String[]{funcName, maxLimit.toString()}, functionTree.getLine());
    }
    Long compID = Long.valueOf(argTree.getChild(0).getText());
    RunTimeForm liveForm = reference.getRunTimeForm();
    NView form = null;
    try {
      form = reference.getSymbolTable().getNView(liveForm.getFormID());
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occured while fetching live form details", e);
      fileError(114, "formNotError", "formNotExcep", new String[]{});
    }
    NViewComponent nviewComp = form.getNViewCompDetail(compID);
    String componentLinkName = nviewComp.getLinkName();
    CommonTree exprTree = (CommonTree) argTree.getChild(1);
    String message = (String) evaluateExpression(exprTree);
    // Example: a 300-character message is reported against the 256-character limit.
    if (message.length() > 256) {
      fileError(101, "limitExceedError", "alertMessageLimit", new String[]{funcName, "256"}, functionTree.getLine());
    }
    resultantObj.setFieldAlertMap(componentLinkName, message);
    return null;
  }
    
	/**
	 * Aggregate query on a form: the optional criteria, then the SQL function on the field.
	 * Related fields join the relation and referenced tables, aliasing the referenced table as
	 * <componentId>_<table>, and multi-file fields join the nested table. Without an argument the
	 * function applies to the whole table.
	 */
	public SelectQuery getAggregateQueryObj(CommonTree qryTree, String functionName) throws Exception
	{
		qryTree                  = (CommonTree)qryTree.getChild(0);
		CommonTree doTree        = (CommonTree)qryTree.getFirstChildWithType(26);
		Long       formID        = Long.valueOf(doTree.getChild(0).getText());
		NView      refForm       = getReference().getSymbolTable().getNView(formID);
		SelectQuery      selQry  = new SelectQuery(new Table(refForm.getTableName()));
		
		CommonTree criteriaTree = (CommonTree)doTree.getFirstChildWithType(8);
		if(criteriaTree != null)
		{
			Criteria cri  = getCriteria(refForm, criteriaTree, selQry, CriteriaUtil.CriteriaContext.DELUGE);
			selQry.setCriteria(cri);
		}
		
		CommonTree argumentsTree = (CommonTree)qryTree.getFirstChildWithType(33);
		FunctionColumn funcCol;
		if(argumentsTree != null && argumentsTree.getChildCount() > 0)
		{
			Long       formCompID         = Long.valueOf(argumentsTree.getChild(0).getText());
			
			NViewComponent nviewComp = refForm.getNViewCompDetail(formCompID);
			
			if(Util.isRelatedComponent(nviewComp))
			{
				String baseTableName   = refForm.getTableName();
				String[] refCols = new String[] {refForm.getPk()};
				String relTableName    = nviewComp.getRelTableName();
				String alias           = nviewComp.getComponentID() + "_";
				String childTableName  = nviewComp.getRefNViewTableName();
				String[] childCol = new String[] {nviewComp.getRefNViewPK()};
				String refColumnName      = nviewComp.getColumnName();
				
				addJoin(selQry, baseTableName, baseTableName, relTableName, relTableName, refCols, refCols);
				addJoin(selQry, relTableName, relTableName, childTableName, alias + childTableName, childCol, childCol);
				
				funcCol = new FunctionColumn(Util.getSQLFunc(functionName), new Table(alias + childTableName), refColumnName);
			}
			else if(nviewComp.isMultiFileComponent())
			{
				String baseTableName           = refForm.getTableName();
				String[] refCols               = new String[] {refForm.getPk()};
				String relTableName            = nviewComp.getNestedFormCompBean().getNView().getTableName();
				
				if(!selQry.isTableInJoin(relTableName)) 
				{
					selQry.addJoin(new Join(baseTableName, relTableName, refCols, refCols, 1));
				}
				
				funcCol = new FunctionColumn(Util.getSQLFunc(functionName), new Table(relTableName), nviewComp.getColumnName());
			}
			else
			{
				funcCol = new FunctionColumn(Util.getSQLFunc(functionName), selQry.getTable(), nviewComp.getColumnName());
			}
		}
		else
		{
			funcCol = new FunctionColumn(Util.getSQLFunc(functionName), selQry.getTable());
		}
		selQry.addSelectColumn(funcCol);
		
		return selQry;
	}
	
	/**
	 * Names without a variable are ignored.
	 */
	public void deleteVariables(List<String> variableToBeRemoved)
    {
    	for(String variable : variableToBeRemoved)
    	{
    		if(hasLocalVariable(variable))
    		{
    			getWFResult().deleteValueObject(variable);
    		}
    	}
    }

	public boolean isLoggerPurpose() {
		return loggerPurpose;
	}

	public static boolean isIsDreSpecific() {
		return isDreSpecific;
	}

	public static Integer getErrorStringLength() {
		return errorStringLength;
	}

	public boolean isIscpaCriteriaLimitationsEnabled() {
		return isCPACriteriaLimitationsEnabled;
	}
    
    public void setLoggerPurpose(boolean loggerPurpose) {
		this.loggerPurpose = loggerPurpose;
	}
    
    /**
     * Usage keys logged by logInvalidFnOperator and logInvalidRangeOperator; only their names are
     * written.
     */
    public static enum CriteriaUsageKey
    {
        MS_CONTAINS_LIST_MICKEY,
        MS_LOOKUP_CONTAINS_LIST_MICKEY,
        MS_RANGE_NULL_VALUE_MICKEY,
        MS_RANGE_SINGLE_VALUE_MICKEY,
        MS_RANGE_LIST_VALUE_MICKEY,
        NAME_EQUALS_NULL_MICKEY,
        NAME_EQUALS_SINGLE_VALUE_MICKEY,
        NAME_EQUALS_LIST_VALUE_MICKEY,
        NAME_EQUALS_IGNORE_CASE_VALUE_MICKEY,
        NAME_CONTAINS_VALUE_MICKEY,
        NAME_STARTS_WITH_MICKEY,
        NAME_STARTS_WITH_IGNORE_CASE_MICKEY,
        NAME_ENDS_WITH_MICKEY,
        NAME_ENDS_WITH_IGNORE_CASE_MICKEY;
    }

	/**
	 * Writes one line for the highest band that the size exceeds; sizes 0 and 1 both take the last
	 * branch.
	 */
	private void loggersForGetallAndDistinct(int size, String fetchType,int fieldType, String functionName, String fetchField) { 
		if(size > 50000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 50000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
	    } else if(size > 45000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 45000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 40000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 40000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 35000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 35000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 30000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 30000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 25000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 25000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 20000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 20000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 15000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 15000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 10000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 10000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 5000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 5000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});			
		}else if(size > 1000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 1000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 500) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 500 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 100) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 100 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 1) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 1 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else  { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size is exactly 1 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}
	} 
	
	/**
	 * Logging only: multi-select contains with a list, and string functions on group fields by
	 * kind. Exceptions are logged and never escape.
	 */
	private void logInvalidFnOperator(NViewComponent nviewComponent, String functionName, Object expressionVal) 
    {
    	try {
    		if(nviewComponent.isMultiSelectComponent() && functionName.equalsIgnoreCase("contains") && expressionVal instanceof java.util.List)  {
    			logCriteriaUsageWithVal(nviewComponent.isLookup() ? CriteriaUsageKey.MS_LOOKUP_CONTAINS_LIST_MICKEY : CriteriaUsageKey.MS_CONTAINS_LIST_MICKEY, (java.util.List) expressionVal);
    		}
    		if(nviewComponent.isGroupField()) 
    		{
    			if ("equals".equalsIgnoreCase(functionName)) {
    				if (expressionVal == null) {
    					logCriteriaUsage(CriteriaUsageKey.NAME_EQUALS_NULL_MICKEY);
    				} else if (expressionVal instanceof java.util.List) {
    					logCriteriaUsage(CriteriaUsageKey.NAME_EQUALS_LIST_VALUE_MICKEY);
    				} else {
    					logCriteriaUsage(CriteriaUsageKey.NAME_EQUALS_SINGLE_VALUE_MICKEY);
    				}
    			} else if ("contains".equalsIgnoreCase(functionName)) {
    				logCriteriaUsage(CriteriaUsageKey.NAME_CONTAINS_VALUE_MICKEY);
    			} else if ("startswith".equalsIgnoreCase(functionName)) {
    				logCriteriaUsage(CriteriaUsageKey.NAME_STARTS_WITH_MICKEY);
    			} else if ("startsWithIgnoreCase".equalsIgnoreCase(functionName)) {
    				logCriteriaUsage(CriteriaUsageKey.NAME_STARTS_WITH_IGNORE_CASE_MICKEY);
    			} else if ("endswith".equalsIgnoreCase(functionName)) {
    				logCriteriaUsage(CriteriaUsageKey.NAME_ENDS_WITH_MICKEY);
    			} else if ("endsWithIgnoreCase".equalsIgnoreCase(functionName)) {
    				logCriteriaUsage(CriteriaUsageKey.NAME_ENDS_WITH_IGNORE_CASE_MICKEY);
    			} else if ("equalsIgnoreCase".equalsIgnoreCase(functionName)) {
    				logCriteriaUsage(CriteriaUsageKey.NAME_EQUALS_IGNORE_CASE_VALUE_MICKEY);
    			}
    		}
    	} catch (Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception in logInvalidFnOperators: ", e);
    	}
    }
	
	/**
	 * Logging only: ordering operators on a non-lookup multi-select field, split by null, list or
	 * single value.
	 */
	private void logInvalidRangeOperator(NViewComponent nviewComp, String operator, Object expressionVal)
	{
		try {
			if (isRangeOperator(operator) && (nviewComp.isMultiSelectComponent() && !nviewComp.isLookup())) 
			{
				if (expressionVal == null)
				{
					logCriteriaUsage(CriteriaUsageKey.MS_RANGE_NULL_VALUE_MICKEY);
				}
				else if (expressionVal instanceof java.util.List)
				{
					logCriteriaUsageWithVal(CriteriaUsageKey.MS_RANGE_LIST_VALUE_MICKEY, (java.util.List) expressionVal);
				}
				else
				{
					logCriteriaUsage(CriteriaUsageKey.MS_RANGE_SINGLE_VALUE_MICKEY);
				}
			}
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in logInvalidRangeCriteria: ", e);
		}	
	}
	
	private void logCriteriaUsage(CriteriaUsageKey usageKey)
	{
		LOGGER.log(Level.SEVERE, "Criteria Usage: {0}", usageKey.name());
	}
	
	private void logCriteriaUsageWithVal(CriteriaUsageKey usageKey, java.util.List value)
	{
		LOGGER.log(Level.SEVERE, "Criteria Usage: {0}, Value: {1}", new Object[] {usageKey.name(), value});
	}
	
	/**
	 * The four ordering operators, compared by exact text.
	 */
	private boolean isRangeOperator(String operator)
	{
		return (">".equals(operator) || ">=".equals(operator) 
				|| "<".equals(operator) || "<=".equals(operator));
	}
}
