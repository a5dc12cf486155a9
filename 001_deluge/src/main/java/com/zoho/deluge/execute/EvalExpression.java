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

public class EvalExpression {
    ExecutionReferencer reference = null;
    EvalFunction evalFunc = null;
    CypherFunctions cypherFunctions = null;
    private final static Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());
    boolean loggerPurpose = false;
    public final static Integer STRING_LENGTH = 1000000;
    public static  Integer errorStringLength = null;
    boolean isNOTUsed = false;
    int countofMultiSelect = 0;
    public static final int RECORD_STATUS = 38;
    public static boolean isDreSpecific = ClientServiceFactory.getInstance().isDRESpecific();
    boolean isCPACriteriaLimitationsEnabled = Configuration.getBoolean("com.zoho.cpa.criteria_restriction.enable");
    public static Set<String> responseObjectVariables = new HashSet<>(Arrays.asList("status", "headers", "vendor", "data", "error", "usage","status_code","raw_response"));
    boolean notOperator = false;
    static
    {
        ConnectionInterface connectionInterface = ClientServiceFactory.getInstance().getConnectionMeta();
        String errorStringLengthtemp = connectionInterface.getConfigurationProperty("com.zoho.dre.string.lenght.limit");
        // Integer.parseInt throws on non-numeric text, which fails class initialisation. When the
        // property is absent, strings are only logged and never rejected.
        if(errorStringLengthtemp != null)
        {
            errorStringLength = Integer.parseInt(errorStringLengthtemp);
        }
     }


    public static EvalExpression getInstance(ExecutionReferencer reference) {
        return new EvalExpression(reference);
    }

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


    public Object evalExpressionAndReutrnCastVal(CommonTree expression, DataTypes.DelugeType delugeType)
    {


        Object val = evaluateExpression(expression);

        return typeCast(val, delugeType);
    }

    public Object evaluateExpression(CommonTree expression) {
        Stack<Object> dataStack = new Stack<>();
        evaluateExpression(expression, dataStack, 0);
        if (!dataStack.empty()) {
            Object value = dataStack.pop();
            return value;
        }
        return null;
    }

    private void evaluateExpression(CommonTree expression, Stack<Object> dataStack, int depth) {


        // This test is not part of the else-if chain that follows, so a node of this type is still
        // checked against every branch below after its value is pushed.
        if(expression.getType() == 49)                      // SYSTEM PROPERTY
        {
            Object val = evalSystemProperty((CommonTree) expression.getChild(0));
            dataStack.push(val);

        }

        // The child and grandchild are checked for null first; the short-circuit order keeps
        // getText from running on a missing child.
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
            ValueInterface valObj = evalFetch(expression);
            dataStack.push(valObj);

        } else if (expression.getType() == 48) {
            Object val = evalFetchFieldData(expression, false);
            dataStack.push(oldAndNewModelForNewLineReplacement(val,expression,3,false));
        } else if (expression.getType() == 29) {
            Object returnVal = evaluateFunction(expression);
            dataStack.push(oldAndNewModelForNewLineReplacement(returnVal,expression,4,false));

        } else if (expression.getType() == 27) {
            Object returnVal = evaluateAggregate(expression);
            dataStack.push(oldAndNewModelForNewLineReplacement(returnVal,expression,5,false));

        } else if (expression.getType() == 13) {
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
            // A null is pushed explicitly, so the parent pops a null operand instead of finding
            // the stack empty.
            if (expression.getType() == 768) {
                dataStack.push( null);
            } else if (ConstantsUtil.isConstant(expression.getType()) == true) {
                try {
                    Object ret=null;
                    // Version 1.1 strips quotes and applies new-line replacement before parsing.
                    // The older path parses the raw text and replaces new lines only when the
                    // client enables that property.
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
                    // The value is already on the stack before this check. Over 1,000,000
                    // characters it is only logged. A limit exception is raised only when the
                    // configured limit is set and also exceeded.
                    if(ret instanceof String && ((String) ret).length() > STRING_LENGTH)
                    {
                        if(errorStringLength != null && ((String) ret).length() > errorStringLength)
                        {
                            ErrorConstants.fileError(101, "stringlimit", "stringlimitMsg" ,new String[]{String.valueOf(errorStringLength)}, expression.getLine());
                        }
                        // The custom log key is added just before this entry and removed just
                        // after, so it tags only this one log line.
                        ClientServiceFactory.getInstance().addCustomLogs("_c_stringlength",((String) ret).length());
                        LOGGER.log(Level.SEVERE ,"-----String Lenght----{0}",((String) ret).length());
                        ClientServiceFactory.getInstance().removeCustomLogs("_c_stringlength");
                    }
                }
                catch (ExecutionException ee)
                {
                    // A line of -1 means the exception carries no position, so the node's line is
                    // used before it is filed again.
                    if(ee.getLine()==-1)
                    {
                        ee.setLine(expression.getLine());
                    }
                    fileError(ee);
                }
                catch (ParseException pae)
                {
                    fileError(115,"unParsableDate","unParsableDateDet",expression.getLine());
                }
            } else if (hasLocalVariable(expression.getText())) {
                dataStack.push(getVariableValue(expression.getText()));
            }else if (!reference.getWfResult().hasVariable(expression.getText()) && ConstantsUtil.isZohoField(expression.getText())) {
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

                // With a runtime form, any lookup failure is only logged and nothing is pushed, so
                // the expression evaluates to null.
                if(reference.getRunTimeForm() != null){
                    try {
                        if(expression.getType()==815)
                        {
                            Object val = getFieldValue(Long.valueOf(expression.getText()));
                            dataStack.push(oldAndNewModelForNewLineReplacement(val, expression, 7, false));
                        }
                        else if("formdata".equals(expression.getText())){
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
            int oprType = OperatorConstants.getOperatorForLexerType(expression.getType());
            Object leftVal = null;
            Object rightVal = null;
            int newDepth = 0;
            // Depth grows only through 748 nodes. Under any other operator the children restart at
            // 0 instead of inheriting depth.
            if (expression.getType() == 748) {
                newDepth = depth + 1;
            }
            evaluateExpression((CommonTree) expression.getChild(0), dataStack, newDepth);
            // A child that pushed nothing leaves its operand as null rather than popping a
            // sibling's value.
            if (!dataStack.isEmpty()) {
                leftVal =  dataStack.pop();
            }
            evaluateExpression((CommonTree) expression.getChild(1), dataStack, newDepth);
            if (!dataStack.isEmpty()) {
                rightVal =  dataStack.pop();
            }

            // Two-child operators that are neither boolean nor arithmetic push nothing, so
            // evaluateExpression returns null for them.
            if (OperatorConstants.isArithmeticOperator(oprType)) {
                Object val = evalArithmetic(leftVal, rightVal, oprType, expression, newDepth);
                dataStack.push(val);
            }
        }
       
    }

public HashMap<String, Object> entityToHashMap(ValueInterface valObj){
            Entity currentEntity = getEntity(valObj);
            NView nview = valObj.getReferenceForm();
            HashMap resultMap = entityToHashMap(currentEntity, nview);
        return resultMap;
}

    /**
     * Keys are link names. Notes components and components without a column name are left out of
     * the map.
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
                    // A failed lookup fetch is logged and the link name maps to null.
                    try {
                        value = getValue(getLookupEntity(nviewComp.getRefNView(), nviewComp, entities,false,false), nviewComp.getColumnName());
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO,e.getMessage(), e);
                    }
                    Object relValue = currentEntity.getValue(nviewComp.getRelTableName());
                    // A lookup always takes the fetched value. A select takes it only when the
                    // relation value is non-null, non-empty and not an empty list; otherwise the
                    // raw relation value is stored.
                    if ((nviewComp.isLookup() || (relValue != "" && relValue != null && !((relValue instanceof List) && ((List) relValue).isEmpty())))) {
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
                    // When the group column is null the link name maps to an empty map. Only the
                    // first composite entity is read, and null subfield values are left out.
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
     * Values become keys, so when records share a value, the pk seen last in getPKs order wins. A
     * record without the column is stored under a null key.
     */
    public void addValuesVsPks(EntitySet entityset, String columnName, ValueInterface valObj) {
        Map valuesVsPks =  valObj.getValuesVsPks();
        NViewComponent nviewComponent = valObj.getNViewComponent();
        for(Long pk: entityset.getPKs()) {
            Entity entity = entityset.getEntity(pk);
            Object value = entity.hasColumn(columnName) ? entity.getValue(columnName) : null;
            if (nviewComponent.isValidatedValueNeeded()) {
                // If the value cannot be converted, the raw column value is kept and the error
                // only logged.
                try {
                    value = reference.getExternal().getHandledValue(nviewComponent, value);
                } catch (Exception e) {
                    LOGGER.log(Level.INFO,e.getMessage(), e);
                }
            }
            valuesVsPks.put(value, pk);
        }
    }
}
