/*
 * Holds the named variables of one script run, together with counters kept beside them: the
 * declared return type, the call-function depth and its maximum, per-function call and logging
 * counts, and the logger size so far. Every assignment path ends in addVariable(String,
 * ValueInterface), which stores the holder in the variables map. The Object overloads first reuse
 * the holder already stored for that name, or wrap the value in a new LocalValueObject, and then
 * convert declared typed lists, adjust the data-type and NView flags and set the value. Deletion
 * only records a name, and hasVariable logs later lookups of such names. The two setVariables
 * overloads rebuild holders from cached descriptions or merge in holders from another map.
 */
package com.zoho.deluge.livedata;

import com.zoho.deluge.DataTypes.DelugeType;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ListExpression;
import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.SymbolTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

import static com.zoho.deluge.DataTypes.getListOfType;
import static com.zoho.deluge.function.DelugeFunctionUtil.getListElementType;
import static com.zoho.deluge.util.FunctionsUtil.getListDataType;
import static com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY;

public class WorkflowResult {

  /**
   * Maps each variable name to its holder; HashMap keys match exactly, so names that differ only
   * in case are separate entries.
   */
  HashMap<String, ValueInterface> variables = new HashMap<>();
  /**
   * Stays "VOID" until setReturnType replaces it.
   */
  String returnType = "VOID";
  /**
   * Null until setCallFunctionId is called.
   */
  Long callFunctionId = null;

  /**
   * Per-function call counts, created lazily by addFunctionJson; null until the first call or a
   * setFunctionJson call.
   */
  Map<Long,Integer> functionJson = null;

  /**
   * Per-function logging counts, created lazily by addFunctionLoggingJson or supplied through
   * setFunctionLoggingJson.
   */
  Map<Long,Integer> functionLoggingJson = null;

  public Integer currentLoggerSize = 0;

  public boolean loggerLimitExceeded = false;

  public void setLoggerLimitExceeded(boolean limitExceeded)
  {
    this.loggerLimitExceeded = limitExceeded;
  }

  public boolean getLoggerLimitExceeded()
  {
    return this.loggerLimitExceeded;
  }

  public void setCurrentLoggerSize(Integer size)
  {
    this.currentLoggerSize = size;
  }

  /**
   * Adds to the running total; the field starts at 0, so with no setCurrentLoggerSize call, adding
   * 100 and then 50 leaves 150.
   */
  public void addCurrentLoggerSize(Integer size)
  {
    this.currentLoggerSize += size;
  }

  public Integer getCurrentLoggerSize()
  {
    return this.currentLoggerSize;
  }
  public Long getCallFunctionId() {
    return callFunctionId;
  }

  public void setCallFunctionId(Long callFunctionId) {
    this.callFunctionId = callFunctionId;
  }

  public void updateCallFunctionDepth(Integer depth)
  {
    this.callFunctionDepth = depth;
  }

  public void updateCallFunctionDepthMax(Integer depthMax)
  {
    this.callFunctionDepthMax = depthMax;
  }

  public Integer getCallFunctionDepthMax()
  {
    return this.callFunctionDepthMax;
  }



  public Integer getCallFunctionDepth()
  {
    return this.callFunctionDepth;
  }

  /**
   * Both depth counters start at 0; because they are public, they change through the update
   * methods or by direct field writes.
   */
  public Integer callFunctionDepthMax = 0;
  public Integer callFunctionDepth = 0;


  public Map<Long,Integer> getFunctionJson()
  {
    return functionJson;
  }

  /**
   * The first call for an id stores 0 and each later call adds one, so the stored count is the
   * number of calls minus one: three calls for id 7 leave 7 -> 2.
   */
  public void addFunctionJson(Long functionId)
  {
    if(functionJson == null)
    {
      functionJson = new HashMap<Long,Integer>();
    }
    if(functionJson.containsKey(functionId))
    {
      functionJson.put(functionId,functionJson.get(functionId)+1);
    }
    else
    {
      functionJson.put(functionId,0);
    }
  }

  public void setFunctionJson(Map<Long,Integer> functionJson)
  {
    this.functionJson = functionJson;
  }

  public Map<Long,Integer> getFunctionLoggingJson()
  {
    return functionLoggingJson;
  }

  public void setFunctionLoggingJson(Map<Long,Integer> functionLoggingJson)
  {
    this.functionLoggingJson = functionLoggingJson;
  }

  /**
   * Unlike addFunctionJson, a new id starts at 1, so the stored value equals the number of calls:
   * three calls for an id leave 3.
   */
  public void addFunctionLoggingJson(Long functionId)
  {
    if(functionLoggingJson == null)
    {
      functionLoggingJson = new HashMap<Long,Integer>();
    }
    if(functionLoggingJson.containsKey(functionId))
    {
      functionLoggingJson.put(functionId,functionLoggingJson.get(functionId)+1);
    }
    else
    {
      functionLoggingJson.put(functionId,1);
    }
  }

  /**
   * Adds each incoming count onto this result's counts, so merging {5=2} into {5=1, 6=4} gives
   * {5=3, 6=4}; a null argument counts as empty. The receiver's map is used directly, so it must
   * already exist through setFunctionLoggingJson or addFunctionLoggingJson.
   */
  public void mergeFunctionLoggingJson(Map<Long,Integer> callfunctionLoggingJson)
  {
    if(callfunctionLoggingJson == null)
    {
      callfunctionLoggingJson = new HashMap<Long,Integer>();
    }
    for(Map.Entry<Long,Integer> functionEntry: callfunctionLoggingJson.entrySet())
    {
      if(this.functionLoggingJson.containsKey(functionEntry.getKey()))
      {
        this.functionLoggingJson.put(functionEntry.getKey(),this.functionLoggingJson.get(functionEntry.getKey())+functionEntry.getValue());
      }
      else
      {
        this.functionLoggingJson.put(functionEntry.getKey(),functionEntry.getValue());
      }

    }
  }

  /**
   * Only place where a holder is stored. A name equal to THISAPP in any letter case is logged with
   * its data type and NView flag first. The try covers only that logging: a null holder makes the
   * log line throw, the catch records it, and the null is still put.
   */
  public void addVariable(String variableName, ValueInterface valObj) {

    try {
      if (variableName != null && variableName.equalsIgnoreCase("THISAPP")) {
        LOGGER.log(Level.SEVERE, "thisapp is used as a variable ::: {0} ::: data type {1} ::: isNview {2}", new Object[]{variableName, valObj.getDataType(), valObj.isNView()});
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error occurred while this app logging", e);
    }

    // Replaces any earlier holder under the same name.
    variables.put(variableName, valObj);
  }

  /**
   * Passes no statement tree, so the typed-list conversion in the overload below is skipped for
   * these assignments.
   */
  public void addVariable(String variableName, Object value) {
    addVariable(variableName,value,null,DATE_TIMEZONE_NULL_DATATYPE_FACTORY);
  }

  /**
   * Reuses the holder already stored under the name, so the update is seen by anything sharing
   * that object; an unknown name gets a new LocalValueObject that wraps the value. A value that is
   * already a ValueInterface replaces the holder outright.
   */
  public void addVariable(String variableName, Object value,CommonTree statementTree, DatatypeFactory datatypeFactory) {


    ValueInterface valObj = null;

    if (!(value instanceof ValueInterface)) {

      valObj = (variables.containsKey(variableName) ? variables.get(variableName) : new LocalValueObject(value));

      // For a lookup component, a list assignment replaces only the lookup values; setValue and
      // the data-type steps below are skipped.
      if (valObj.getNViewComponent() != null && valObj.getNViewComponent().isLookup() && value instanceof List) {
        valObj.setLookupFieldValues((List) value);
      }
      else {

        // A list gets its type from the statement only when the statement's second child has node
        // type 138; the element type is read from that child's first child. When the type check
        // passes, a non-empty list is converted, and the holder's data type is set even for an
        // empty list.
        if(value instanceof List && statementTree != null && statementTree.getChild(1).getType() == 138) {
          String listTree=statementTree.getChild(1).getChild(0).toString();
          if(getListDataType(listTree)!="LIST"){
            if(!((List) value).isEmpty()) {
              value = getListOfType(value, DelugeType.fromStringType(getListElementType(getListDataType(listTree))),datatypeFactory, true);
            }
            valObj.setDataType(DelugeType.fromStringType(getListElementType(getListDataType(listTree))));
          }
        }
        else {
          // Sits in the else branch, so an undeclared list keeps whatever data type was set
          // before. Assigning a non-list clears the element type left from an earlier typed list:
          // a name that held a typed list and is then given a string no longer reports that type.
          if(!(value instanceof List) && valObj.getDataType() != null) {
            valObj.setDataType(null);
          }
        }

        // Runs after the reset above, so a ResponseObject assigned here ends up tagged
        // RESPONSEOBJECT.
        if (value instanceof ResponseObject) {
          valObj.setDataType(DelugeType.RESPONSEOBJECT);
        }

        // Only a holder tied to a component drops its earlier references, and it does so before
        // null is stored.
        if (valObj.getNViewComponent() != null && value == null) {
          valObj.clearPreviousObjectReferences();

        }

        valObj.setValue(value);
      }
    }
    else {
      valObj = (ValueInterface)value;
    }

    addVariable(variableName, valObj);
  }


  /**
   * Follows the tree-based overload, but the element type comes from a ListExpression marked as a
   * declared list. The type is compared with "LIST" by value, so an untyped LIST declaration
   * leaves both the list and the data type unchanged.
   */
  public void addVariableUsingExpr(String variableName, Object value, DelugeExpression rhsExpression, DatatypeFactory datatypeFactory) {

    ValueInterface valObj = null;

    if (!(value instanceof ValueInterface)) {

      valObj = (variables.containsKey(variableName) ? variables.get(variableName) : new LocalValueObject(value));

      if (valObj.getNViewComponent() != null && valObj.getNViewComponent().isLookup() && value instanceof List) {
        valObj.setLookupFieldValues((List) value);
      }
      else {

        if(value instanceof List && rhsExpression instanceof ListExpression && ((ListExpression) rhsExpression).isDeclaredList()) {
          String listTree=((ListExpression) rhsExpression).getListType();
          if(!Objects.equals(getListDataType(listTree), "LIST")){
            if(!((List) value).isEmpty()) {
              value = getListOfType(value, DelugeType.fromStringType(getListElementType(getListDataType(listTree))),datatypeFactory, true);
            }
            valObj.setDataType(DelugeType.fromStringType(getListElementType(getListDataType(listTree))));
          }
        }
        else {
          if(!(value instanceof List) && valObj.getDataType() != null) {
            valObj.setDataType(null);
          }
        }

        if (value instanceof ResponseObject) {
          valObj.setDataType(DelugeType.RESPONSEOBJECT);
        }

        if (valObj.getNViewComponent() != null && value == null) {
          valObj.clearPreviousObjectReferences();

        }

        valObj.setValue(value);
      }
    }
    else {
      valObj = (ValueInterface)value;
    }

    addVariable(variableName, valObj);
  }

  /**
   * Boolean variant: conversions use the null-timezone factory and pass is24hFormat on, where the
   * factory overload passes true.
   */
  public void addVariable(String variableName, Object value,CommonTree statementTree, Boolean is24hFormat) {


    ValueInterface valObj = null;

    if (!(value instanceof ValueInterface)) {

      if (variables.containsKey(variableName)) {

        valObj = variables.get(variableName);

        // On a lookup component, an empty list also resets the primary keys to empty, while a
        // non-empty list is only logged; either way the lookup values are replaced.
        if (valObj.getNViewComponent() != null && valObj.getNViewComponent().isLookup() && value instanceof List) {
          List newVals = (List) value;
          if (newVals.isEmpty()) {
            valObj.setPKs(newVals);
          }
          else {
            LOGGER.log(Level.SEVERE, "WFRESULT addVariable :: ");
          }
          valObj.setLookupFieldValues(newVals);
        }
        else {
          // Null counts as non-Entity here, so null and ordinary values clear the NView flag. A
          // non-null Entity keeps the flag and is logged, but setValue below still stores it. This
          // reuse path neither clears an earlier data type for scalars nor tags ResponseObject
          // values.
          if (!(value instanceof Entity)) {
            if (value instanceof List && statementTree != null && statementTree.getChild(1).getType() == 138) {
              String listTree=statementTree.getChild(1).getChild(0).toString();
              if(getListDataType(listTree)!="LIST"){
                if(!((List)value).isEmpty()) {
                  value = getListOfType(value, DelugeType.fromStringType(getListElementType(getListDataType(listTree))),DATE_TIMEZONE_NULL_DATATYPE_FACTORY, is24hFormat);
                }
                valObj.setDataType(DelugeType.fromStringType(getListElementType(getListDataType(listTree))));
              }
            }
            valObj.setIsNView(false);
          }
          else if (value != null) {
            LOGGER.log(Level.SEVERE, "value inside ValueObject is set as instanceof Entity::: value = {0}",new Object[]{value.toString()});
          }
          if (valObj.getNViewComponent() != null && value == null) {
            valObj.clearPreviousObjectReferences();
          }

          valObj.setValue(value);
        }
      }
      else {
        // A new holder already carries the raw value from its constructor; setValue replaces it
        // only when a non-empty declared list is converted.
        valObj = new LocalValueObject(value);
        if(value instanceof List && statementTree != null && statementTree.getChild(1).getType() == 138) {
          String listTree=statementTree.getChild(1).getChild(0).toString();
          if(getListDataType(listTree)!="LIST"){
            if(!((List) value).isEmpty()) {
              valObj.setValue(getListOfType(value, DelugeType.fromStringType(getListElementType(getListDataType(listTree))),DATE_TIMEZONE_NULL_DATATYPE_FACTORY, is24hFormat));
            }
            valObj.setDataType(DelugeType.fromStringType(getListElementType(getListDataType(listTree))));
          }
        }
        if (value instanceof ResponseObject) {
          valObj.setDataType(DelugeType.RESPONSEOBJECT);
        }
      }

      addVariable(variableName, valObj);
    }
    else {
      valObj = (ValueInterface) value;
      addVariable(variableName, valObj);
    }
  }

  /**
   * Expression-based twin of the overload above: a declared ListExpression supplies the element
   * type instead of the statement tree.
   */
  public void addVariableUsingExpr(String variableName, Object value,DelugeExpression rhsExpression,Boolean is24hFormat) {


    ValueInterface valObj = null;

    if (!(value instanceof ValueInterface)) {

      if (variables.containsKey(variableName)) {

        valObj = variables.get(variableName);

        if (valObj.getNViewComponent() != null && valObj.getNViewComponent().isLookup() && value instanceof List) {
          List newVals = (List) value;
          if (newVals.isEmpty()) {
            valObj.setPKs(newVals);
          }
          else {
            LOGGER.log(Level.SEVERE, "WFRESULT addVariable :: ");
          }
          valObj.setLookupFieldValues(newVals);
        }
        else {
          if (!(value instanceof Entity)) {
            if (value instanceof List && rhsExpression instanceof ListExpression && ((ListExpression) rhsExpression).isDeclaredList()) {
              String listTree=((ListExpression) rhsExpression).getListType();
              if(!Objects.equals(getListDataType(listTree), "LIST")){
                if(!((List) value).isEmpty()) {
                  value = getListOfType(value, DelugeType.fromStringType(getListElementType(getListDataType(listTree))),DATE_TIMEZONE_NULL_DATATYPE_FACTORY, is24hFormat);
                }
                valObj.setDataType(DelugeType.fromStringType(getListElementType(getListDataType(listTree))));
              }
            }
            valObj.setIsNView(false);
          }
          else if (value != null) {
            LOGGER.log(Level.SEVERE, "value inside ValueObject is set as instanceof Entity::: value = {0}",new Object[]{value.toString()});
          }
          if (valObj.getNViewComponent() != null && value == null) {
            valObj.clearPreviousObjectReferences();
          }

          valObj.setValue(value);
        }
      }
      else {
        valObj = new LocalValueObject(value);
        if(value instanceof List && rhsExpression instanceof ListExpression && ((ListExpression) rhsExpression).isDeclaredList()) {
          String listTree=((ListExpression) rhsExpression).getListType();
          if(getListDataType(listTree)!="LIST"){
            if(!((List) value).isEmpty()) {
              valObj.setValue(getListOfType(value, DelugeType.fromStringType(getListElementType(getListDataType(listTree))),DATE_TIMEZONE_NULL_DATATYPE_FACTORY, is24hFormat));
            }
            valObj.setDataType(DelugeType.fromStringType(getListElementType(getListDataType(listTree))));
          }
        }
        if (value instanceof ResponseObject) {
          valObj.setDataType(DelugeType.RESPONSEOBJECT);
        }
      }

      addVariable(variableName, valObj);
    }
    else {
      valObj = (ValueInterface) value;
      addVariable(variableName, valObj);
    }
  }

  /**
   * Names passed to deleteValueObject, in call order; duplicates are kept and contains scans the
   * list linearly.
   */
  List<String> alreadyRemovedVariables=new ArrayList<>();

  /**
   * Logs a debug line when a recorded deleted name is queried, then answers from the map.
   * deleteValueObject removes nothing, so a deleted name that was stored still returns true.
   */
  public boolean hasVariable(String variableName) {
    if (alreadyRemovedVariables.contains(variableName)) {
      LOGGER.log(Level.SEVERE, "[Debugging Logger] - Value for {0} is missing.",new String[]{variableName});
    }
    return variables.containsKey(variableName);
  }

  /**
   * Both lookups use the holder directly, so for an unknown name getValueObject returns null and
   * the call throws NullPointerException.
   */
  public NView getReferenceForm(String variableName) {
    return getValueObject(variableName).getReferenceForm();
  }

  public Object getValue(String variableName) {
    return getValueObject(variableName).getValue();
  }

  public ValueInterface getValueObject(String variableName) {
    return variables.get(variableName);
  }

  /**
   * Goes through hasVariable, so an unknown name gives false instead of throwing, and a deleted
   * name is logged.
   */
  public boolean isNView(String variableName) {

    if (hasVariable(variableName)) {
      return getValueObject(variableName).isNView();
    }

    return false;
  }

  /**
   * Same guard as isNView.
   */
  public boolean isCollection(String variableName) {
    if (hasVariable(variableName)) {
      return getValueObject(variableName).isCollection();
    }

    return false;
  }

  /**
   * Returns the live map, so a caller's changes affect this result directly.
   */
  public HashMap<String, ValueInterface> getVariables() {
    return variables;
  }

  public void setReturnType(String returnType) {
    this.returnType = returnType;
  }

  public String getReturnType() {
    return returnType;
  }

  private static final Logger LOGGER = Logger.getLogger(WorkflowResult.class.getName());

  // The variable is kept; its name is only recorded so that hasVariable logs later lookups of it.
  public void deleteValueObject(String variableName) {

    alreadyRemovedVariables.add(variableName);
  }

  /**
   * Rebuilds holders from cached descriptions: LOCAL entries become new LocalValueObject instances
   * resolved against the symbol table, and EXTERNAL entries become an ExternalValueObject for the
   * resolved reference form. Entries overwrite same-named variables, a type matching neither case
   * adds nothing, and addVariable's THISAPP logging is bypassed.
   */
  public void setVariables(Map<String, CacheableValueObject> variableMap, SymbolTable symbolTable) throws Exception {

    for (Map.Entry<String, CacheableValueObject> entry : variableMap.entrySet()) {
      switch (entry.getValue().getType()) {
        case LOCAL:
          variables.put(entry.getKey(), LocalValueObject.getNewInstance(entry.getValue(), symbolTable));
          break;
        case EXTERNAL:
          variables.put(entry.getKey(), new ExternalValueObject(entry.getValue().getReferenceForm(symbolTable)));
          break;
      }
    }
  }

  /**
   * Merges without overwriting: on a name clash putIfAbsent keeps the holder already stored. A
   * name currently mapped to null counts as absent and is filled.
   */
  public void setVariables(Map<String, ValueInterface> variableMap) throws Exception {

    for (Map.Entry<String, ValueInterface> entry : variableMap.entrySet()) {
      variables.putIfAbsent(entry.getKey(),entry.getValue());
    }
  }

}
