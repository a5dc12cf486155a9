package com.zoho.deluge.execute;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.limitation.ExecutionLimits;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.util.DataTypesUtil;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.deluge.util.Util;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeTextDatatype;
import com.zoho.deluge.v1.exceptions.messages.FunctionExecutionException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;

public class EvalExpression {
  ExecutionReferencer reference = null;
  private static final Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());
  /**
   * Static, so one setting is shared by every instance; while true, replaceNewLine leaves the
   * delugeNL marker in place.
   */
  public static boolean isDreSpecific = false;


  /**
   * An Entity held directly in the value is returned as a one-element list. Otherwise the stored
   * PKs are resolved against the form the value refers to.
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
    // Group field values read from the group form under the parent view's app.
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
   * Reads the first element of the value list as the PK, so an empty list throws
   * IndexOutOfBoundsException.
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

  private List<Entity> getEntities(NView refForm, List<Long> pks, boolean isCurrentEntity) {
    RunTimeForm liveForm = reference.getRunTimeApp(refForm.getAppID()).getForm(refForm.getFormID());
    return isCurrentEntity ? liveForm.getEntitySet().getCurrentEntityList(pks) : liveForm.getEntitySet().getEntity(pks);
  }

  private List<Entity> getGroupEntities(NViewComponent groupField, List<Long> pks, boolean isCurrentEntity) {
    RunTimeForm liveForm = reference.getRunTimeApp(groupField.getNView().getAppID()).getForm(groupField.getGroupFormId());
    return isCurrentEntity ? liveForm.getEntitySet().getCurrentEntityList(pks) : liveForm.getEntitySet().getEntity(pks);
  }

  public void fileError(ExecutionException ex) {
    getReference().getResultant().fileError(ex);
  }

  public void fileError(FunctionExecutionException ex) {
    getReference().getResultant().fileError(ex);
  }

  /**
   * -1 marks that no source line is known.
   */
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
   * Rejects text that looks like another type before any conversion, using a bare Exception.
   * DECIMAL rejects all-digit text such as "42", BIGINT rejects "3.5" or ".5", DATE rejects
   * anything with a ':', and TIMESTAMP rejects three alphanumeric groups split by '.', '|' or '-',
   * such as "12-ab-34".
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
   * Null passes through. Date values aimed at DATE or TIMESTAMP are returned as is, and value
   * objects aimed at STRING become their display value. A ParseException is filed as error 115 and
   * gives null.
   */
  public Object typeCast(Object val, DataTypes.DelugeType delugeType) {
    if (val == null) {
      return val;
    }
    try {
      // java.sql.Date and Timestamp both extend java.util.Date, so any date value is returned
      // without converting between DATE and TIMESTAMP.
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
   * Same pre-checks as the other overload, but passes is24Hrformat to the conversion and no
   * list-bracket flag or datatype factory.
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

  public Object getFieldValue(Long nviewCompID) {
    return getFieldValue(nviewCompID, null, null);
  }

  /**
   * A non-null runTimeForm makes this return the raw column values of that form's entity.
   * Otherwise the current live form is read and the result may be wrapped in a value object. Any
   * exception is logged and gives null.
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
      // Nothing to read when the form holds no entity and none was passed in.
      if (!liveForm.getEntitySet().hasEntity() && entity == null) {
        return null;
      }
      Entity currentEntity = entity != null ? entity : liveForm.getCurrentEntity();
      if ((nviewComp.getRelTableName() != null && !nviewComp.isMultiSelectUsersField()) || nviewComp.isMultiFileComponent()) {
        LOGGER.log(Level.INFO, "old picklist log 333:::: has RelTable");
        List<Entity> currentEntities = new ArrayList<>();
        currentEntities.add(currentEntity);
        // Only subform values read from the current form use the current entity list.
        boolean isCurrentEntity = runTimeForm == null && nviewComp.isSubForm();
        List<Entity> entities = null;
        // A failed lookup is logged and entities stays null.
        try {
          entities = getLookupEntity(nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getNView() : nviewComp.getRefNView(), nviewComp, currentEntities, Boolean.valueOf(isCurrentEntity));
        } catch(Exception e) {
          LOGGER.log(Level.INFO, "exception occured"+e.getMessage(),e);
        }
        // Multi-file components key on the nested form's table name plus "_PK", e.g. table "T"
        // gives column "T_PK".
        Object relValue = currentEntity.getValue(nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getNView().getTableName() + "_PK" : nviewComp.getRelTableName());
        List<Object> vals = null;
        // An empty relation on a non-subform field returns "-Select-" or the raw value for
        // non-lookups. A lookup goes on with no entities, and vals is an empty list for
        // multi-select or null otherwise.
        if (!nviewComp.isSubForm() && ("".equals(relValue) || relValue == null || relValue.equals("-Select-") || relValue instanceof List && ((List) relValue).isEmpty())) {
          if ("-Select-".equals(relValue)) {
            return relValue;
          } else if (!nviewComp.isLookup()) {
            return relValue;
          }
          vals = nviewComp.isMultiSelectComponent() ? new ArrayList<>() : null;
          entities = new ArrayList<>();
        } else {
          String columnName = nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getColumnName() : nviewComp.getColumnName();
          LOGGER.log(Level.INFO, "old picklist log 444::::columnName::{0}", new Object[] { columnName } );
          vals = getValue(entities, columnName);
        }
        // Caller-supplied form: values go back without getHandledValue or wrapping.
        if (runTimeForm != null) {
          return vals;
        }
        Object val = null;
        boolean isList = nviewComp.isMultiSelectComponent() || nviewComp.isMultiSelectUsersField() || nviewComp.isMultiFileComponent();
        if (vals != null) {
          // Null and empty entries are kept in place unhandled, so positions still line up with
          // entities.
          List<Object> temp = new ArrayList<>();
          for (Object value : vals) {
            if (value != null && !value.equals("")) {
              value = reference.getExternal().getHandledValue(nviewComp, value);
            }
            temp.add(value);
          }
          vals = temp;
        }
        // Single-value fields take the first value, e.g. [a, b] gives a. List fields, and an empty
        // or null vals, keep vals itself.
        val = vals != null && !vals.isEmpty() && !isList ? vals.get(0) : vals;
        LOGGER.log(Level.INFO, "old picklist log ::::val::{0}", new Object[] { val } );
        // Lookups and subforms return a value object carrying the PKs of the fetched entities, so
        // later access can reload the records.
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
        // More than one value gives the list, exactly one gives that value, none gives "".
        Object val = vals.size() > 1 ? vals : vals.size() == 1 ? vals.get(0) : "";
        ValueInterface valObj = LocalValueObject.getInstance(nviewComp.getNView());
        valObj.setNViewComponent(nviewComp);
        valObj.setValue(val);
        valObj.setLookupFieldValues(vals);
        valObj.setIsCurrentEntity(isCurrentEntity);
        valObj.setMainFormPKs(List.of(currentEntity.getPK()));
        EntitySet es = EntitySet.getInstance();
        es.addEntities(groupEntities);
        valObj.setPKs(es.getPKs());
        return valObj;
      } else if (currentEntity.hasColumn(nviewComp.getColumnName())) {
        // Logging only; any exception here is swallowed so it never changes the value read.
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
          // A base ID column value that is not a Long is cleared to null and still passed through
          // getHandledValue.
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
   * Null input gives null. Null entities are skipped, so the result can be shorter than the input;
   * order follows the input and each value is stored as a string.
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
   * Under Deluge 1.1 only constant strings are unescaped and other strings come back unchanged;
   * non-string values are always returned as they are.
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
   * Order matters here: literal "\n" and "\t" escapes become real newline and tab first. The
   * delugeNL marker is then turned into a literal backslash-n, so the marker's output is never
   * turned into a newline.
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
   * With no component on the value object, the reference form's "ID" component stands in.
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
      // Only the first value's type is checked; a Timestamp there sends every value through
      // getHandledValue.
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
   * Case-insensitive aliases: null, "username" and "USER_NAME" give "USER_NAME"; "emailid" and
   * "Email" give "EMAIL_ID"; anything else is returned unchanged.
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
   * The argument node of type 33 holds the component ID as its first child and the message
   * expression as its second.
   */
  private Object evalAlertFunction(CommonTree functionTree) {
    CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
    Resultant resultantObj = reference.getResultant();
    Integer maxLimit = ExecutionLimits.getTaskMaxLimit(23);
    String funcName = functionTree.getText();
    // Compared by equality, so the error fires when the map already holds exactly the task limit.
    if (maxLimit.intValue() == resultantObj.getFieldAlertMap().size()) {
      fileError(101, "limitExceedError", "alertLimitExceed", new String[]{funcName, maxLimit.toString()}, functionTree.getLine());
    }
    // Long.valueOf throws NumberFormatException if the first child's text is not numeric.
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
    // Messages longer than 256 characters file a limit error.
    if (message.length() > 256) {
      fileError(101, "limitExceedError", "alertMessageLimit", new String[]{funcName, "256"}, functionTree.getLine());
    }
    resultantObj.setFieldAlertMap(componentLinkName, message);
    return null;
  }
}
