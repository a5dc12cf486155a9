package com.zoho.deluge.execute;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.workengine.parser.symbolTable.SymbolTable;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;

// This file is one section of the EvalExpression class. It holds helpers that evaluate
// system properties, this-related constants, lists, collections, maps and aggregate functions.
// Members of the class used here but declared elsewhere in the class:
//   public Object evalExpressionAndReutrnCastVal(CommonTree expression, DataTypes.DelugeType delugeType)
//   public Object evaluateExpression(CommonTree expression)
//   public Object getValuesFromValueObject(ValueInterface valObj, boolean includeFormObject)
//   private Object add(Object leftObj, Object rightObj, CommonTree expressionTree, int depth)
//   private Object divide(Object leftObj, Object rightObj, CommonTree expressionTree)
//   public ExecutionReferencer getReference()
//   public Resultant getResultant()
//   private SystemProperties getSystemProps()
public class EvalExpression {

  ExecutionReferencer reference = null;

  private static final Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());

  /**
   * Static, so setting it changes how "now" is computed for every instance in the JVM.
   */
  public static boolean isDreSpecific = false;

  private Object evalSystemProperty(CommonTree systemTree) {
    // Keys are upper-cased on both sides, which makes the property names case-insensitive.
    String systemKey = systemTree.getText().toUpperCase();
    if (systemKey.equals("System.loginuser".toUpperCase())) {
      String value = getSystemProps().getLoginName();
      try {
        // A two-child parent carries an argument for the login user. Any failure is only logged,
        // and the plain login name is returned.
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
      return convertDateTimeValue(new Date(System.currentTimeMillis()));
    } else if (systemKey.equals("System.currenttime".toUpperCase()) || systemKey.equals("now".toUpperCase())) {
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
      // The device argument is required here. Any failure, including a missing child, becomes an
      // ExecutionException naming zoho.device.type.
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
    // Unrecognised keys evaluate to null.
    return null;
  }

  private Object evalThisFieldConstant(CommonTree expression) {
    String expressionName = expression.getChild(0).getText().toUpperCase();
    // EXECUTIONCOUNT is checked before the this or thisapp distinction, so it works under either
    // prefix.
    if (expressionName.equals("EXECUTIONCOUNT".toUpperCase())) {
      return getResultant().getTotalStatements();
     }
    else if(expression.getText().equals("this") && expressionName.equals("VARIABLES".toUpperCase())) {
    	String groupName = "$default";
        int variableIndex = 1;
        // Three children means a group name precedes the variable name. Otherwise the "$default"
        // group is used and the name is child 1.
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
    // Also reached when no special variable factory exists or the variable is not defined.
    return null;
  }

  private Object convertDateTimeValue(Object value) {
    return getReference().getExternal().convertDateTimeValue(getSymbolTable().getDateFormat(),
            getSymbolTable().getTimeZone(), value);
  }

  public SymbolTable getSymbolTable() {
    return getReference().getSymbolTable();
  }

  private List<Object> evaluateList(CommonTree listTree) {
    List<Object> returnLi = new ArrayList();
    // Type 11 is a literal element list. A list with 50000 or more elements is only logged and is
    // still fully evaluated.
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
      // The declared form takes its initial contents from child 1. Its elements are copied into a
      // new list, and a null initializer gives an empty list.
      if (listTree.getChildCount() > 1) {
        final List<Object> argLi = (List) evalExpressionAndReutrnCastVal((CommonTree) listTree.getChild(1), DataTypes.DelugeType.LIST);
        if (argLi != null) {
          returnLi.addAll(argLi);
        }
      }
    }
    return returnLi;
  }

  private Object evaluateCollection(CommonTree collectionTree) {
    TSCollection collObj = new TSCollection();
    CommonTree argumentsTree = (CommonTree) collectionTree.getFirstChildWithType(33);
    // Without an arguments child of type 33, the collection is returned with no object set.
    if (argumentsTree != null) {
      collObj.setObj(evaluateColVal(argumentsTree));
    }
    return collObj;
  }
  
  public Object evaluateColVal(CommonTree argumentsTree) {
    // The first child alone decides between key-value and list mode. A type-13 child later in list
    // mode is reported through fileError.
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
  
  public HashMap evaluateKeyVal(CommonTree argumentsTree) {
	final HashMap mapVal = new TSHashMap();
    for (int eachArgInd = 0; eachArgInd < argumentsTree.getChildCount(); eachArgInd++) {
        // Each pair needs exactly two children. A repeated key overwrites the earlier value, and
        // keys and values are stored exactly as evaluated.
        if(argumentsTree.getChild(eachArgInd).getChild(0) != null && argumentsTree.getChild(eachArgInd).getChildCount() == 2){
        	mapVal.put(evaluateExpression((CommonTree) argumentsTree.getChild(eachArgInd).getChild(0)),evaluateExpression((CommonTree) argumentsTree.getChild(eachArgInd).getChild(1)));
        } else{
          ErrorConstants.fileError(118, "keyValueWithInvalidType", "keyValueWithInvalidTypeMesage", new String[0], argumentsTree.getLine());
        }
    }
    return mapVal;
  }
  
  private Map<Object, Object> evaluateMap(CommonTree mapTree) {
    HashMap<Object, Object> returnMap = null;
    if (mapTree.getType() == 12) {
      returnMap = new TSHashMap();
      for (int keyInd = 0; keyInd < mapTree.getChildCount(); keyInd++) {
        final CommonTree keyValuePair = (CommonTree) mapTree.getChild(keyInd);
        Object key = evaluateExpression((CommonTree) keyValuePair.getChild(0));
        // Local value objects are unwrapped so the map holds plain values. As with any put, a
        // repeated key keeps the last value.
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
      // An initializer is only read when the type node has exactly one child.
      if (mapTree.getChildCount() == 1) {
        argMap = (Map) evalExpressionAndReutrnCastVal((CommonTree) mapTree.getChild(0), DataTypes.DelugeType.MAP);
      }
      // A plain MAP copies the argument or starts empty. Any other type name goes through the
      // STRING-typed constructor, which receives argMap even when it is null.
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
   * Computes one aggregate over the values of a field. DISTINCT runs before nulls are dropped, so
   * it keeps them and keeps first-seen order; it returns null, not an empty list, when there are
   * no values.
   */
  private List<Object> evaluateAggregateForAppliedField (List vals, String functionName, String dataType) throws Exception {
    if(functionName.equals("DISTINCT")){
      return (vals.isEmpty())?null:new ArrayList<>(new LinkedHashSet<>(vals));
    }
    // Removes nulls from the caller's list in place, so COUNT, SUM, AVG and the sorted picks below
    // ignore nulls. For [3, null, 5], COUNT gives 2.
    vals.removeAll(Collections.singleton(null));
    Integer size = vals.size();
    List<Object> valueList = new ArrayList<>();
    if(functionName.equals("COUNT")){
      valueList.add(size);
    }else if(functionName.equals("SUM") || functionName.equals("AVG")){
      // BIGINT fields start from 0L and all other types from BigDecimal 0.0, so the running total
      // keeps the field's numeric kind.
      Object returnVal = (dataType.equals(DataTypes.DelugeType.BIGINT.getTypeAsString()))?0l:new BigDecimal("0.0");
      for(Object val : vals){
        returnVal = add(returnVal, val, null, 0);
      }
      // AVG divides the total by the non-null count. It yields null rather than dividing by zero
      // when every value was null.
      returnVal = (functionName.equals("SUM"))?returnVal:(size>0)?divide(returnVal,size,null):null;
      valueList.add(returnVal);
    }
    if(size>0){
      // Sorts the caller's list in place, so all remaining values must be mutually comparable.
      // With no values, MAXIMUM, MINIMUM and MEDIAN return an empty list.
      Collections.sort(vals);
      if(functionName.equals("MAXIMUM")){
        valueList.add(vals.get(size-1));
      }else if(functionName.equals("MINIMUM")){
        valueList.add(vals.get(0));
      }else if(functionName.equals("MEDIAN")){
        // An even count returns both middle values. Size 4 gives indices 1 and 2; size 5 gives
        // index 2 alone.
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

}
