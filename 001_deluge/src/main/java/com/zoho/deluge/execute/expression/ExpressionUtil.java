/*
 * Static helpers that the expression evaluator calls to read form field values, to follow lookup,
 * subform, multi-file and composite (group) fields to their related records, and to apply the
 * language's arithmetic, casting and collection rules. A field read starts from a form's current
 * entity or from a variable's value object. It gathers related primary keys through
 * getLookupEntity, loads the matching entities from the runtime form's entity set, and wraps
 * lookup-like results in a LocalValueObject that keeps the keys and a value-to-key map. The query
 * builders turn fetch, aggregate, sort and range expressions into SelectQuery objects, adding
 * aliased joins through constructColumnObj and addJoin. Errors are filed through the resultant's
 * fileError or ErrorConstants.fileError with a code, message keys and the expression's line, while
 * many paths only log and go on.
 */
package com.zoho.deluge.execute.expression;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.creator.cpa.field.FormField;
import com.zoho.creator.cpa.field.RelationshipPath;
import com.zoho.creator.cpa.field.SortField;
import com.zoho.creator.cpa.query.criteria.FieldCriteria;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.DataTypes.DelugeType;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.DSFetchUtil;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DotExpression.Member;
import com.zoho.deluge.execute.expression.FunctionExpression.FirstNodeExpression;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.ExternalValueObject;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.FunctionColumn;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.QueryUtil;
import com.zoho.deluge.query.SelectColumn;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.Table;
import com.zoho.deluge.response.InvokeActionResponseObject;
import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.response.ZiaResponseObject;
import com.zoho.deluge.util.DataTypesUtil;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.deluge.util.Util;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeTextDatatype;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance state: every member is static, and the logger is the only object shared
 * between calls.
 */
public class ExpressionUtil {
  
    private static final Logger LOGGER = Logger.getLogger(ExpressionUtil.class.getName());
    public static final int RECORD_STATUS = 38;

    /**
     * Applies escape handling to a string value and returns any non-string unchanged. When the
     * client enables escape-character parsing, the text is rewritten only if isNewModelUsable is
     * true, and the newline property is then not consulted at all. Only when escape parsing is off
     * does the newline property send the value through replaceNewLine, which uses the line number
     * and flow for its logging.
     */
    static Object oldAndNewModelForNewLineReplacement(ExecutionContext context,Object val, int flow, boolean isNewModelUsable,int lineNumber) {
	ExecutionReferencer referencer = context.getReference();
        if (val instanceof String) {
            if (referencer.getClientInterface().isParseEscapeCharactersPropertyEnabled()) {
                if (isNewModelUsable) {
                    val = DelugeTextDatatype.replaceEscapeChars((String) val, false);
                }
            } else if (referencer.getClientInterface().isNewLinePropertyEnabled()) {
		val = replaceNewLine(val, context,lineNumber,flow);
            }
        }
	return val;
    }
    /**
     * Turns the two-character sequences backslash-n and backslash-t into real newline and tab
     * characters, so the text a, backslash, n, b comes back with a line break between a and b.
     * Non-string values pass through untouched. The logging calls only record usage, and a
     * lineNumber of -1 suppresses the first of them.
     */
    public static Object replaceNewLine(Object val, ExecutionContext context,int lineNumber, int flow){
        if (val instanceof String) {
            if ((val.toString().contains("\\n") || val.toString().contains("\\t")) && (lineNumber != -1)) {
                LOGGER.log(Level.SEVERE, "NEW_LINE CHECK LINE_NO ::  {0}::::::::{1}",new Object[] { lineNumber,flow });
            }
            // Both escape replacements run before the marker step below, so the backslash-n text
            // that the marker step produces is not turned into a newline afterwards.
            val = val.toString().replace("\\n", "\n");
            val = val.toString().replace("\\t", "\t");
            if (val.toString().contains("delugeNL")){
                LOGGER.log(Level.SEVERE, ":::[ExpressionUtil] [replaceNewLine] [delugeNL]:::");
            }
            // Outside a DRE-specific context the literal marker delugeNL becomes the two
            // characters backslash and n. The replacement string is doubly escaped because
            // replaceAll treats a backslash in its replacement specially. In a DRE-specific
            // context the marker stays in the text.
            if (!context.getIsDreSpecific()){
                val = val.toString().replaceAll("delugeNL","\\\\n");
            }
        }
	return val;
    }
    /**
     * Reads a field of the current record of the referencer's live form, the same as the overload
     * below with no explicit form or entity.
     */
    public static Object getFieldValue(Long nviewCompID, ExecutionReferencer referencer) {
        return getFieldValue(nviewCompID, referencer, null,null);
    }

    /**
     * Reads one field, identified by its component ID, from a record. The form defaults to the
     * referencer's live form and the record to that form's current entity when runTimeForm or
     * entity is null. Relation-backed fields (lookups, subforms, multi-file) are resolved through
     * their related entities, composite fields through the group form, plain columns straight from
     * the entity, and notes from the workflow result. Anything else falls back to the client's
     * default value. Any exception is logged and yields null.
     */
    public static Object getFieldValue(Long nviewCompID, ExecutionReferencer reference, RunTimeForm runTimeForm,Entity entity) {
        RunTimeForm liveForm = runTimeForm != null ? runTimeForm : reference.getRunTimeForm();
        try {
            // Component metadata is looked up in the symbol-table view of the chosen form by its
            // form ID. The logging calls that follow have no effect on the result.
            NView form = reference.getSymbolTable().getNView(liveForm.getFormID());
            NViewComponent nviewComp = form.getNViewCompDetail(nviewCompID);
            LOGGER.log(Level.INFO,"old picklist log 111:: {0}",new Object[]{nviewComp.getColumnName()});
            LOGGER.log(Level.INFO,"old picklist log 222:: {0}",new Object[]{nviewComp.getRelTableName()});
            if(nviewComp.isFileBasedComponent()){
                LOGGER.log(Level.SEVERE, "File Based component usage {0}", nviewComp.getComponentType());
            }
            // With no record in the form's entity set and no entity passed in, there is nothing to
            // read, so the field value is null.
            if (!liveForm.getEntitySet().hasEntity() && entity == null) {
                return null;
            }
            Entity currentEntity = entity != null ? entity : liveForm.getCurrentEntity();
            // Relation branch: a component with a relation table (other than a multi-select users
            // field), or a multi-file component, keeps its related keys in a separate column of
            // the record, and the related entities must be loaded before values can be read.
            if ((nviewComp.getRelTableName() != null && !nviewComp.isMultiSelectUsersField()) || nviewComp.isMultiFileComponent()) {
                LOGGER.log(Level.INFO,"old picklist log 333:::: has RelTable");
                List<Entity> currentEntities = new ArrayList<>();
                currentEntities.add(currentEntity);
                // Only a subform read with no runTimeForm argument reads the current-entity list
                // of the related form; every other case reads its stored entities.
                boolean isCurrentEntity = (runTimeForm == null && nviewComp.isSubForm()) ? true : false;
                List<Entity> entities = null;
                try {
                    // A failure while loading related entities is logged and leaves entities null,
                    // so the read continues and getValue below returns null for the missing list.
                    entities = getLookupEntity(nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getNView() : nviewComp.getRefNView(), nviewComp, currentEntities, isCurrentEntity, reference);
                } catch(Exception e) {
                    LOGGER.log(Level.INFO, "exception occured" + e.getMessage(), e);
                }
                // The relation value is the key column on the record: the relation table name for
                // lookups, or the nested form's table name plus _PK for multi-file fields.
                Object relValue = currentEntity.getValue(nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getNView().getTableName() +"_PK" : nviewComp.getRelTableName());
                List<Object> vals;
                // Related values are read when the field is a subform or when the relation value
                // is set, meaning not null, not empty text, not the -Select- placeholder and not
                // an empty list.
                if (nviewComp.isSubForm() || (!"".equals(relValue) && relValue != null && !relValue.equals("-Select-") && !(relValue instanceof List && ((List) relValue).isEmpty()))) {
                    String columnName = nviewComp.isMultiFileComponent()?nviewComp.getNestedFormCompBean().getColumnName():nviewComp.getColumnName();
                    LOGGER.log(Level.INFO,"old picklist log 444::::columnName::{0}", new Object []{columnName});
                    vals = getValue(entities, columnName);
                }
                else {
                    // An unset relation value is returned as is when it is the -Select-
                    // placeholder or when the field is not a lookup. An unset lookup continues
                    // with no entities and no values: an empty list for multi-select and null
                    // otherwise.
                    if("-Select-".equals(relValue)){
                        return relValue;
                    }else if (!nviewComp.isLookup()) {
                        return relValue;
                    }
                    vals = nviewComp.isMultiSelectComponent() ? new ArrayList<>() : null;
                    entities = new ArrayList<>();
                }
                // When the caller supplied its own form, the raw list of related column values is
                // returned, with no handled-value conversion and no value object.
                if (runTimeForm != null) {
                    return vals;
                }
                boolean isList = nviewComp.isMultiSelectComponent() || nviewComp.isMultiSelectUsersField() || nviewComp.isMultiFileComponent();
                if (vals != null) {
                    List<Object> temp = new ArrayList<>();
                    for (Object value : vals) {
                        // Each non-null, non-empty value goes through the client's getHandledValue
                        // for this component. Null and empty text are kept in place, so positions
                        // still match the entities.
                        if (value != null && !value.equals("")) {
                            value = reference.getExternal().getHandledValue(nviewComp, value);
                        }
                        temp.add(value);
                    }
                    vals = temp;
                }
                // Multi-select, multi-select users and multi-file fields keep the whole list, and
                // other fields take the first value; a null or empty list is returned as it is.
                // For example, a single lookup whose values are [A] yields A.
                Object val = ((vals == null || vals.isEmpty() || isList) ? vals : vals.get(0));
                LOGGER.log(Level.INFO,"old picklist log ::::val::{0}", new Object []{val});
                // Lookups and subforms come back as a LocalValueObject for the referenced form. It
                // carries the value, the full value list, the related primary keys and a map from
                // each related record's display value to its key; getLookupFieldValues and
                // getFetchVal later read the records back through these keys.
                if (nviewComp.isLookup() || nviewComp.isSubForm()) {
                    ValueInterface valObj = LocalValueObject.getInstance(nviewComp.getRefNView());
                    valObj.setValue(val);
                    valObj.setNViewComponent(nviewComp);
                    valObj.setLookupFieldValues(vals);
                    valObj.setIsCurrentEntity(isCurrentEntity);
                    EntitySet es = EntitySet.getInstance();
                    es.addEntities(entities);
                    valObj.setPKs(es.getPKs());
                    // The display column is that of the referenced component (getRefNViewComp) in
                    // the referenced form.
                    addValuesVsPks(es, nviewComp.getRefNView().getNViewCompDetail(nviewComp.getRefNViewComp()).getColumnName(), valObj,reference);
                    return valObj;
                } else {
                    return val;
                }
            } else if (nviewComp.isGroupField()) {
                // Composite (group) branch: the group form's rows are found through the key stored
                // in this record's column, and the client composes each row into a composite
                // value.
                List<Entity> currentEntities = new ArrayList<>();
                currentEntities.add(currentEntity);
                // Here any read without an explicit form counts as a current-entity read, unlike
                // the relation branch, where only subforms do.
                boolean isCurrentEntity = runTimeForm == null;
                List<Entity> groupEntities = getCompositeFieldEntities(currentEntities, nviewComp, isCurrentEntity,reference);
                List<Object> vals = getCompositeFieldsInOrder(groupEntities,nviewComp,reference);
                // Two or more composite values stay a list, one becomes the single value, and none
                // becomes empty text.
                Object val = vals.size()>1 ? vals : vals.size()==1?vals.get(0):"";
                ValueInterface valObj = LocalValueObject.getInstance(nviewComp.getNView());
                valObj.setNViewComponent(nviewComp);
                valObj.setValue(val);
                valObj.setLookupFieldValues(vals);
                valObj.setIsCurrentEntity(isCurrentEntity);
                // The owning record's own key is stored as the main-form key of the value object.
                valObj.setMainFormPKs(List.of(currentEntity.getPK()));
                EntitySet es = EntitySet.getInstance();
                es.addEntities(groupEntities);
                valObj.setPKs(es.getPKs());
                return valObj;
            } else if (currentEntity.hasColumn(nviewComp.getColumnName())) {
                // Plain column branch: the value is read straight from the record. The try block
                // only logs file-based components read in actions where file paths are not
                // allowed, and any failure there is logged and ignored.
                try {
                    if (!RestrictionUtil.isFilePathAllowedAction(reference.getExternal().getSystemProperties().getActionType()) && nviewComp.isFileBasedComponent()) {
                        LOGGER.log(Level.SEVERE, "[FILE PATH LOGGER] File Based component used before Form Submit");
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "[FILE PATH LOGGER] Exception while printing loggers");
                }
                LOGGER.log(Level.INFO,"old picklist log ::::simple column::{0}", new Object []{nviewComp.getColumnName()});
                Object val = currentEntity.getValue(nviewComp.getColumnName());
                if(nviewComp.getColumnName().equals("RECORD_LINK_ID")){
                    LOGGER.log(Level.SEVERE, "Record Link ID fetched from entity :: {0}",new Object[]{val});
                }
                LOGGER.log(Level.INFO,"old picklist log ::::simple val::{0}", new Object []{val});
                if (val != null) {
                    // For the form's base ID column only a Long is kept; any other type there
                    // becomes null before it is handled.
                    if (nviewComp.getColumnName().equals(form.getBasedIDColumn())) {
                        if (!(val instanceof Long)) {
                            val = null;
                        }
                    }

                    val = reference.getExternal().getHandledValue(nviewComp, val);
                }
                return val;
            } else if(nviewComp.isNotesComponent()) {
                // Notes components are not read from the record; their value is the workflow
                // result variable named by the component ID.
                return reference.getWfResult().getValue(nviewComp.getComponentID().toString());
	    } else {
                // Components with no column on the record get the client's default value for the
                // current action type.
                return reference.getExternal().getDefaultValue(reference.getSystemProperties().getActionType(),nviewComp);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error on fetching form details :: " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Evaluates a dot expression that reads a field, optionally across lookup hops, and returns a
     * plain value, a list, or a LocalValueObject for lookup, subform and group fields. The first
     * member names the starting point: a field reference ID on the live form, a response-object
     * variable, or a variable that holds a value object. Its children are component IDs; every one
     * except the last is walked as a hop, and the last is the field read. isGetAll starts from the
     * context and is switched on by multi-select steps, so that list results are kept whole.
     */
    public static Object evalFetchFieldValue(DotExpression dotExpression, ExecutionContext context) {
        boolean isGetAll = context.isGetAll();
        ExecutionReferencer reference = context.getReference();
        // When the referencer's version 1.1 flag is set, evaluation is handed to
        // DSFetchUtil.getEvalValue instead; any exception there is logged and returns null.
        if (reference.isDelugeVersion1_1()) {
            try {
                return DSFetchUtil.getEvalValue(dotExpression, context);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception due to evalfetchfieldValue : " ,e);
                return null;
            }
        }
        // pathCount is the number of component IDs after the starting name. The loop below walks
        // pathCount - 1 of them, and the last one is the field read.
        Member fetchDet = dotExpression.getChild(0);
        String fetVarName = fetchDet.getText();
        int pathCount = fetchDet.getChildCount();
        NViewComponent nviewComp = null, parentNViewComp=null;
        List<Long> mainFormPKs = null;
        boolean isCurrentEntity = false;
        NView refForm = null;
        List<Entity> entities = new ArrayList<Entity>();
        // Starting from a field of the live form: unless it is a composite or custom field, its
        // related entities are loaded from the current record, and refForm moves to the referenced
        // form so that later IDs are looked up there. An exception here is logged and keeps
        // whatever state was set before it.
        if (fetchDet.isReferenceID()) {
            try {
                RunTimeForm liveForm = reference.getRunTimeForm();
                Long formID = liveForm.getFormID();
                refForm = reference.getSymbolTable().getNView(formID);
                nviewComp = refForm.getNViewCompDetail(Long.valueOf(fetVarName));
                parentNViewComp = nviewComp;
                // Composite fields and subforms read the current-entity list of their related
                // rows.
                isCurrentEntity = nviewComp.isGroupField()||nviewComp.isSubForm();
                if (liveForm.getEntitySet().hasEntity()) {
                    Entity currentEntity = liveForm.getCurrentEntity();
                    entities.add(currentEntity);
                }
                if(!nviewComp.isGroupField()&&!nviewComp.isCustomField()){
                // A multi-select field that is not a subform forces list results even when the
                // context did not ask for them.
                isGetAll = !isGetAll ? (nviewComp.isMultiSelectComponent() && !nviewComp.isSubForm()) : isGetAll;  //No I18N
                entities = getLookupEntity(nviewComp.getRefNView(), nviewComp, entities, isCurrentEntity, reference);
                refForm = nviewComp.getRefNView();  //No I18N
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO,e.getMessage(), e);
            }
        } else if(reference.getWfResult().getVariables().get(fetVarName).getDataType() != null && reference.getWfResult().getVariables().get(fetVarName).getDataType().equals(DelugeType.RESPONSEOBJECT)){
            String fetInvokeVarName = fetchDet.getChild(0).getText().toLowerCase();
            if(context.getResponseObjectVariables().contains(fetInvokeVarName)){
                if(reference.getWfResult().getVariables().get(fetVarName).getValue() instanceof ZiaResponseObject){
                    ZiaResponseObject result = (ZiaResponseObject) reference.getWfResult().getVariables().get(fetVarName).getValue();
                    switch (fetInvokeVarName) {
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
                }else if(reference.getWfResult().getVariables().get(fetVarName).getValue() instanceof InvokeActionResponseObject){
                    InvokeActionResponseObject result = (InvokeActionResponseObject) reference.getWfResult().getVariables().get(fetVarName).getValue();
                    switch (fetInvokeVarName) {
                    case "status":
                        return result.getStatus();
                    case "status_code":
                        return result.getStatusCode();
                    case "headers":
                        return result.getHeaders();
                    case "raw_response":
                        return result.getRawResponse();
                    }
                }else if(fetInvokeVarName.equals("status") || fetInvokeVarName.equals("headers")) {
                    ResponseObject result = (ResponseObject) reference.getWfResult().getVariables().get(fetVarName).getValue();
                    return fetInvokeVarName.equals("status") ? result.status() : result.responseHeaders(); 
                }
            }
        } else if (reference.getWfResult().getValueObject(fetVarName) != null) {
            refForm = reference.getWfResult().getReferenceForm(fetVarName);
            ValueInterface valObj = reference.getWfResult().getValueObject(fetVarName);
            nviewComp = valObj.getNViewComponent();
            // A collection held for a multi-select component turns list results on; otherwise the
            // context setting is kept.
            isGetAll = (valObj.isCollection() && (nviewComp != null && nviewComp.isMultiSelectComponent()) ? true : isGetAll);
            isCurrentEntity = valObj.isCurrentEntity();
            parentNViewComp = nviewComp;
            // getEntities returns the wrapped Entity itself when the value object holds one, and
            // files error 111 when the object has no key list.
            List<Entity> entityObj = getEntities(valObj, fetVarName, reference,dotExpression.getLine());
            if (entityObj != null) {
                entities.addAll(entityObj);
            }
        }
        if (pathCount > 4) {
            LOGGER.log(Level.SEVERE,  "path count check");
        }
        // Each intermediate ID moves to the next component: from the previous hop's component, or
        // from refForm at the first hop. A lookup hop replaces the entity list with its related
        // records, passing along the ID that follows it, when one exists, for the entity check.
        for (int pathInd = 0; pathInd < (pathCount - 1); pathInd++) {
            String fieldName = fetchDet.getChild(pathInd).getText();
            LOGGER.log(Level.INFO,"EvalFFVaue::::{0}", new Object[] { fieldName });
            nviewComp = nviewComp != null ? nviewComp.getNextComponent(Long.valueOf(fieldName))// No I18N
                    : refForm.getNViewCompDetail(Long.valueOf(fieldName));
            if (nviewComp.isLookup() ) {
                LOGGER.log(Level.INFO,"EvalFFVaue::::isLookup");
                isCurrentEntity = false;
                Long compid = null;
		if(fetchDet.getChild(pathInd+1)!=null){
                    compid = Long.parseLong(fetchDet.getChild(pathInd + 1).getText());
                }
                entities = getLookupEntity(nviewComp.getRefNView(), nviewComp, entities, isGetAll, isCurrentEntity,
                        compid, reference);
            }
            // For a composite or custom component reached after a known parent, the entity list is
            // replaced by what the client's populateRelatedValues returns. A data access failure
            // is logged and keeps the previous entities.
            if((nviewComp.isGroupField() || nviewComp.isCustomField()) && parentNViewComp != null) {
                try {
                    entities =  reference.getExternal().populateRelatedValues(reference.getRunTimeApp(parentNViewComp.getRefNView().getAppID()),parentNViewComp, nviewComp,entities,isCurrentEntity);
                }catch(DataAccessException dae) {
                    LOGGER.severe(" Unable to get lookup entity for the field : " +parentNViewComp.getRelTableName()+dae.getMessage());
                }
            }
            // Once any hop is multi-select, the final result stays a list.
            isGetAll = isGetAll ? isGetAll : (nviewComp.isMultiSelectComponent());
            LOGGER.log(Level.INFO, "EvalFFVaue::::isList {0}",
                    new Object[] { nviewComp.getComponentID() });
            parentNViewComp = nviewComp;
        }
        // A custom component reached by the walk is itself the field read, and its last child name
        // is used below as a custom column. Otherwise the last ID is resolved as the final
        // component and isCustomField becomes false.
        boolean isCustomField = true;
        if (nviewComp == null || (!nviewComp.isCustomField())) {
            Long childVarName = Long.valueOf(fetchDet.getChild(pathCount - 1).getText());
            nviewComp = nviewComp != null ? nviewComp.getNextComponent(childVarName)
                    : refForm.getNViewCompDetail(childVarName);
            isCustomField = false;
        }
	try {
            boolean isInputPrefix = fetchDet.isReferenceID();
            // Only single-step reads of the current record (ROW, a subform input, or a
            // current-entity variable) log file-based components used where the action does not
            // allow file paths. This block never changes the result.
            if (pathCount == 1 && (fetVarName.equalsIgnoreCase("ROW") || (isInputPrefix && parentNViewComp != null && parentNViewComp.isSubForm())||(reference.getWfResult().getValueObject(fetVarName) != null && reference.getWfResult().getValueObject(fetVarName).isCurrentEntity()))) {            //No I18N
                if (!RestrictionUtil.isFilePathAllowedAction(reference.getExternal().getSystemProperties().getActionType()) && nviewComp.isFileBasedComponent()) {
                    LOGGER.log(Level.SEVERE, "[FILE PATH LOGGER] File Based component used before Form Submit");
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[FILE PATH LOGGER] Exception while printing loggers");
        }
        String columnName = null;
        // When the final field is a lookup, or a select or multi-file field that is not inline,
        // its related records replace the entity list. These fields drop the current-entity view
        // unless they are subforms.
        if (nviewComp.isLookup() || ((nviewComp.isSelectComponent()||nviewComp.isMultiFileComponent()) && !nviewComp.isInlineComponent())) {
            isCurrentEntity = (nviewComp.isLookup()||nviewComp.isSelectComponent()||nviewComp.isMultiFileComponent()) && !nviewComp.isSubForm()?false:isCurrentEntity; //No I18N
            entities = getLookupEntity(nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getNView()
                    : nviewComp.getRefNView(), nviewComp, entities, isGetAll, isCurrentEntity, reference);
        }
        // Multi-file fields read the column of their nested form; every other field reads its own
        // column.
        columnName = nviewComp.isMultiFileComponent()?nviewComp.getNestedFormCompBean().getColumnName():nviewComp.getColumnName();
	isGetAll = !isGetAll ? nviewComp.isMultiSelectComponent() : isGetAll;
        if(nviewComp.isFileBasedComponent()){
            LOGGER.log(Level.SEVERE, "File Based component usage {0}", nviewComp.getComponentType());
        }
        // After a lookup hop, the entities are replaced by what the client's populateRelatedValues
        // returns for the final column, before any values are read.
        if(parentNViewComp != null && parentNViewComp.isLookup() && columnName != null) {
            try {
                entities = reference.getExternal().populateRelatedValues(reference.getRunTimeApp(parentNViewComp.getRefNView().getAppID()),parentNViewComp, nviewComp,entities,isCurrentEntity);
            }catch(DataAccessException dae) {
                LOGGER.severe(" Unable to get lookup entity for the field : " +parentNViewComp.getRelTableName()+dae.getMessage());
            }
        }
        List<?> vals;
        List<Entity> groupEntities = null;
	boolean isParentGroupField = parentNViewComp != null && parentNViewComp.isGroupField();
        boolean isGroupFieldValObj = reference.getWfResult().hasVariable(fetVarName) && reference.getWfResult().getValueObject(fetVarName).isGroupFieldValObj();
        // Composite handling applies when the final field is a group field, or when the previous
        // hop was a group field and the variable is not already a group-field value object.
        // mainFormPKs keeps the owning records' keys. A group field yields composed values, while
        // a field inside a group reads its column and keeps null for missing group rows.
        if (isParentGroupField && !isGroupFieldValObj || nviewComp.isGroupField()) {
            boolean isGroupField = nviewComp.isGroupField();
            parentNViewComp = isGroupField ? nviewComp :parentNViewComp;
            mainFormPKs = (List<Long>) (List) getValue(entities, nviewComp.getNView().getPk());
            groupEntities = getCompositeFieldEntities(entities, parentNViewComp,isCurrentEntity,reference);
            vals = isGroupField ? getCompositeFieldsInOrder(groupEntities,nviewComp,reference) : getValue(groupEntities, columnName, true);
            // getCompositeFieldEntities returns null for an empty entity list, so an empty list
            // takes its place before the records are added to an entity set below.
            if (groupEntities == null) {
                groupEntities = new ArrayList<>();
            }
        } else {
            // A barcode custom field hands the entities themselves to getCustomFetchValues below;
            // other fields read their column from each entity.
            vals = (nviewComp.isBarCode() && isCustomField) ? entities : getValue(entities, columnName);
        }
        if (isCustomField) {
          String customColumnName = fetchDet.getChild(pathCount - 1).getText();
          // Reading the content of an audio or video field is refused with error 105 when the
          // client reports a file size limitation; other file-based fields only log the use.
          if (nviewComp.isFileBasedComponent() && customColumnName.equalsIgnoreCase("content")) {
            LOGGER.log(Level.SEVERE, "File Based component Content usage {0}", nviewComp.getComponentType());
            if (nviewComp.isAudioOrVideoComponent() && reference.getExternal().isFileSizeLimitation()) {
                String fileType = nviewComp.isVideoComponent() ? "Video" : "Audio";
                throw ExecutionException.getInstance(105, "invalidStatementCause", "contentCannotBeFetched",
                        new String[]{nviewComp.getLinkName(), fileType}, dotExpression.getLine());
            }
          }
	  // Custom fields return whatever the client's getCustomFetchValues gives, with no
	  // handled-value conversion and no value object. Multi-select users and multi-file fields
	  // always keep the list.
	  vals = reference.getExternal().getCustomFetchValues(nviewComp,customColumnName,(List<Object>)vals,isGetAll);
	  LOGGER.log(Level.SEVERE,"[ExpressionUtil] [evalFetchFieldValue] [CustomField] ::: {0} ::: {1}",new Object[] {nviewComp.getComponentType(),customColumnName});
          isGetAll = isGetAll||(nviewComp.isMultiSelectUsersField()||nviewComp.isMultiFileComponent());
          Object val = ((vals == null || vals.isEmpty() || isGetAll) ? vals : vals.get(0));
          return val;
        }
        List<Object> temp = new ArrayList<>();
        if (vals != null) {
            for (Object value : vals) {
                // Non-empty values go through the client's getHandledValue; null and empty text
                // stay as they are.
                if (value != null && !value.equals("")) {
                    value = reference.getExternal().getHandledValue(nviewComp, value);
                }
                temp.add(value);
            }
            vals = temp;
        }
        // Multi-select users values are flattened by getMultiSelectUserValues and then always
        // returned as a list.
        vals = (nviewComp.isMultiSelectUsersField()) ? getMultiSelectUserValues((List<Object>)vals,isGetAll) : vals;
        isGetAll = isGetAll || (nviewComp.isMultiSelectUsersField() || nviewComp.isMultiFileComponent());
        // The result is the whole list when isGetAll is set or the list is null or empty, and
        // otherwise the first value. For example, two records with the values A and B and no list
        // request give A.
        Object val = ((vals == null || vals.isEmpty() || isGetAll) ? vals : vals.get(0));
        // Lookup, subform and group fields are wrapped in a LocalValueObject. It is built for the
        // referenced form, or for the field's own form when the field is a group field, and
        // carries the value, the full list, the keys of the related records, the main-form keys
        // and the current-entity flag.
        if (nviewComp.isLookup() || nviewComp.isSubForm() || nviewComp.isGroupField()) {
            boolean isGroupField = nviewComp.isGroupField();
            ValueInterface valObj = LocalValueObject.getInstance(isGroupField?nviewComp.getNView():nviewComp.getRefNView());
            valObj.setNViewComponent(nviewComp);
            valObj.setValue(val);
            valObj.setLookupFieldValues((List<Object>)vals);
            // The old-value flag is copied from the starting variable when a variable of that name
            // exists.
            if(reference.getWfResult().hasVariable(fetVarName)){
                valObj.setOldValue(reference.getWfResult().getValueObject(fetVarName).isOldValue());
            }
	    try {
                // The size checks only log large value lists at the 5000, 10000 and 25000 marks,
                // and a failure while logging is ignored.
                if(vals != null && !vals.isEmpty()) {
                    int size = vals.size();
                    if (size > 5000) {
                          LOGGER.log(Level.SEVERE,"lookup pks fetched ::: element size exceeds 5000 :: size :: {0} ",size);
                    }
                    if (size > 10000) {
                          LOGGER.log(Level.SEVERE,"lookup pks fetched ::: element size exceeds 10000 :: size :: {0} ",(size/5000));  //No i18N
                    } 
                    if (size > 25000) {
                          LOGGER.log(Level.SEVERE,"lookup pks fetched ::: element size exceeds 25000 :: size :: {0} ",(size/5000));  //No i18N
                    } 
                }
            } catch (Exception y) {
                 LOGGER.log(Level.SEVERE,"Error Occured while taking Stats");  //No I18N
            }
            valObj.setMainFormPKs(mainFormPKs);
            // For group fields the recorded keys are those of the group rows, not those of the
            // parent records.
            if(isGroupField) {
                entities = groupEntities;
            }
            EntitySet es = EntitySet.getInstance();
            es.addEntities(entities);
            valObj.setPKs(es.getPKs());
            valObj.setIsCurrentEntity(isCurrentEntity);
            // The value-to-key map is built only for non-group fields that found at least one
            // record.
            if(!isGroupField && es.hasEntity()) {
                 addValuesVsPks(es, nviewComp.getRefNView().getNViewCompDetail(nviewComp.getRefNViewComp()).getColumnName(), valObj,reference);
              }
            return valObj;
        } else {
            // An unset select field reads as an empty list when it is multi-select, and as null
            // otherwise.
            if(nviewComp.isSelectComponent() && val == null) {
                val = nviewComp.isMultiSelectComponent() ? new ArrayList<>() : val;
            }
            return val;
        }
    }
    
    /**
     * Flattens multi-select users values, where each record holds its own list of users. Without
     * isGetAll only the first record counts: [[u1, u2], [u3]] gives [u1, u2], and a first value
     * that is not a list is added as one element. With isGetAll every record's list is appended,
     * giving [u1, u2, u3], and a null entry becomes a null element. An empty input gives an empty
     * list, and a null input gives a list that holds one null.
     */
    public static List<Object> getMultiSelectUserValues(List<Object> vals,boolean isGetAll){
        List<Object> returnVals = new ArrayList<>();
        if (vals != null) {
            if (!isGetAll) {
                Object val = ((vals.isEmpty()) ? vals : vals.get(0));
                if(val instanceof List) {
                    returnVals.addAll((List)val);
                }else {
                    returnVals.add(val);
                }
            } else {
                for (Object iterList : vals) {
                    if (iterList != null) {
                        returnVals.addAll((List) iterList);
                    } else {
                        returnVals.add(iterList);
                    }
                }
            }
        } else {
            returnVals.add(vals);
        }
        return returnVals;
    }
    
    /**
     * Loads the entities of refForm's runtime form for the given keys. isCurrentEntity chooses the
     * current-entity list; otherwise the stored entities are read.
     */
    static List<Entity> getEntities(NView refForm,List<Long> pks,boolean isCurrentEntity, ExecutionReferencer referencer) {
        RunTimeForm liveForm = referencer.getRunTimeApp(refForm.getAppID()).getForm(refForm.getFormID());
        return isCurrentEntity ? liveForm.getEntitySet().getCurrentEntityList(pks) : liveForm.getEntitySet().getEntity(pks);
    }

    /**
     * Resolves the records behind a variable's value object. A value object that holds an Entity
     * directly returns just that entity. Otherwise its keys are looked up in the group form for a
     * group-field value object, or in its reference form, and the current-entity flag picks which
     * entity list is read. A null key list files error 111, and an empty one is only logged before
     * the lookup goes on.
     */
    private static List<Entity> getEntities(ValueInterface valObj, String fetchVarName, ExecutionReferencer referencer,int lineNo) {
        Object returnValue = valObj.getValue();
        if(returnValue instanceof Entity) {
            LOGGER.log(Level.SEVERE,"value inside ValueObject is instanceof Entity::: value = {0}",returnValue.toString());
            List<Entity> returnEntity = new ArrayList<Entity>();
            returnEntity.add((Entity)returnValue);
            return returnEntity;
        }
        List<Long> pks = valObj.getPKs();
        if(pks==null){
            referencer.getResultant().fileError(111,"fetchExcep","fetchExcepDet",new String[]{fetchVarName},lineNo);
        }
        else if(pks.isEmpty()){
            LOGGER.log(Level.SEVERE,"::Have to throw error stats::");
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
        RunTimeForm runTimeFormObj = referencer.getRunTimeApp(appID).getForm(formID);
        return valObj.isCurrentEntity() ? runTimeFormObj.getEntitySet().getCurrentEntityList(pks) : runTimeFormObj.getEntitySet().getEntity(pks);
    }
   
    /**
     * Performs the same lookup as getEntities, but in the group form of a composite field, inside
     * the application of the field's own form.
     */
    private static List<Entity> getGroupEntities(NViewComponent groupField, List<Long> pks, boolean isCurrentEntity, ExecutionReferencer reference) {
        RunTimeForm liveForm = reference.getRunTimeApp(groupField.getNView().getAppID()).getForm(groupField.getGroupFormId());
        return isCurrentEntity ? liveForm.getEntitySet().getCurrentEntityList(pks) : liveForm.getEntitySet().getEntity(pks) ;
    }

    /**
     * Reads one column from each entity; entities that lack the column are skipped.
     */
    static List<Object> getValue(List<Entity> entities, String columnName) {
        return getValue(entities, columnName, false);
    }

    /**
     * Returns null for a null or empty entity list, so callers cannot assume a list. With
     * isGroupComp set, a null entity adds a null value so that positions follow the group rows;
     * otherwise null entities and entities without the column are skipped. For entities [e1 with
     * col 5, null, e3 without col] and isGroupComp true, the result is [5, null].
     */
    private static List<Object> getValue(List<Entity> entities, String columnName, Boolean isGroupComp) {
        List<Object> vals = null;
        if (entities != null) {
            vals = !entities.isEmpty() ? new ArrayList<>() : null;
            for (Entity entity : entities) {
                if (entity != null && entity.hasColumn(columnName)) {
                    vals.add(entity.getValue(columnName));
                } else if(isGroupComp && entity == null){
                    vals.add(null);
                }
            }
        }
        return vals;
    }
    
    /**
     * Builds one composite value per non-null group entity through the client and skips null
     * entries, so the result can be shorter than the input. A null input returns null.
     */
    public static List<Object> getCompositeFieldsInOrder(List<Entity> groupEntities, NViewComponent nviewComp, ExecutionReferencer referencer) {
        List<Object> vals = null;
        if(groupEntities != null) {
            vals = new ArrayList<Object>();
            for (Entity groupEntity : groupEntities) {
                if (groupEntity != null) {
                    vals.add(referencer.getExternal().getCompositeFieldValueFromEntity(groupEntity,nviewComp));
                }
            }
        }
        return vals;
    }

    /**
     * Follows each record's composite column, which holds the key of a group-form row, to that row
     * in the group form's entity set. A record whose key is null adds nothing. A record without
     * the column adds nothing either, but gets the column added as null, so later reads find it.
     * An empty input returns null rather than an empty list.
     */
    public static List<Entity> getCompositeFieldEntities(List<Entity> entities, NViewComponent nviewComponent,boolean isCurrentEntity, ExecutionReferencer referencer) {
        if(entities.isEmpty()){
            return null;
        }
        List<Entity> groupEntities = new ArrayList<Entity>();
        EntitySet entitySet = referencer.getRunTimeApp(nviewComponent.getNView().getAppID()).getForm(nviewComponent.getGroupFormId()).getEntitySet();
        String columnName = nviewComponent.getColumnName();
        for(Entity entity:entities) {
           if(entity.hasColumn(columnName)) {
            Long groupPk = (Long) entity.getValue(columnName);
            if(groupPk != null) {
               Entity groupEntity = entitySet.getEntity(groupPk,isCurrentEntity);
               groupEntities.add(groupEntity);
            } 
           } else {
                entity.addOrUpdateColumn(columnName,null);
           }
        }
        return groupEntities;
    }

    /**
     * Loads related records for every current entity. fromSubFormCurrentEntity chooses between the
     * stored and the current-entity lists.
     */
    private static List<Entity> getLookupEntity(NView refForm, NViewComponent nviewComp, List<Entity> currentEntities, Boolean fromSubFormCurrentEntity, ExecutionReferencer referencer) {
        return getLookupEntity(refForm, nviewComp, currentEntities,true, fromSubFormCurrentEntity, referencer);

    }

    /**
     * Same as the private overload below, but with no following component, so the entity check
     * runs without a column name.
     */
    public static List<Entity> getLookupEntity(NView refForm, NViewComponent nviewComp, List<Entity> currentEntities, Boolean fromAllEntities, Boolean fromSubFormCurrentEntity, ExecutionReferencer referencer) {

        return getLookupEntity(refForm, nviewComp, currentEntities, fromAllEntities, fromSubFormCurrentEntity, null,
                referencer);
    }

    /**
     * Collects the keys of the records that nviewComp relates to currentEntities and loads those
     * records from refForm's runtime form. When fromAllEntities is false, only the first current
     * entity is used. Each entity's key column is filled through the client when it is missing,
     * and again when checkPkInFormEntity reports an update, before the keys are read. Keys are
     * collected in entity order, duplicates included.
     */
    private static List<Entity> getLookupEntity(NView refForm, NViewComponent nviewComp, List<Entity> currentEntities,
            Boolean fromAllEntities, Boolean fromSubFormCurrentEntity, Long compid, ExecutionReferencer referencer) {
        // The key column is the relation table name. An empty relation table name becomes rel_
        // plus the component ID, an underscore and the referenced form ID, for example rel_12_34
        // for component 12 and form 34. Without a relation table, multi-file fields use the
        // referenced form's primary key column and other fields use their own form's primary key
        // column.
        String customColumnName = nviewComp.getRelTableName() != null
                ? (nviewComp.getRelTableName().equalsIgnoreCase("") ? "rel_" + nviewComp.getComponentID() + "_" + //No I18N
                        nviewComp.getRefNViewID() : nviewComp.getRelTableName())
                : (nviewComp.isMultiFileComponent() ? refForm.getPk() : nviewComp.getNView().getPk());
        List<Long> lkpPks = new ArrayList<>();
        // An empty list gives no iterations; otherwise the loop covers every entity, or only the
        // first one when fromAllEntities is false.
        int currentEntititesSize = (currentEntities.size()<=0) ? 0 : (fromAllEntities ? currentEntities.size() :1);
        for (int entInd = 0; entInd < currentEntititesSize; entInd++) {
            Entity entity = currentEntities.get(entInd);
            EntitySet lookupEntity = referencer.getRunTimeApp(refForm.getAppID()).getForm(refForm.getFormID())
                    .getEntitySet();
            if(!entity.hasColumn(customColumnName)) {
                try {
                    referencer.getExternal().populateRelatedCompValues(referencer.getRunTimeApp(refForm.getAppID()),refForm,nviewComp,entity,true);
                }catch(DataAccessException dae) {
                    LOGGER.severe(" Unable to get lookup entity for the field : " +customColumnName+dae.getMessage());
                }
            }
            LOGGER.log(Level.INFO,"old picklist log 965:: {0}",new Object []{entity.getEntityElements()});
            // The current key value may be one Long or a list of keys. Both are gathered into pks
            // for the update check, and any other type leaves pks empty.
            Object pk = entity.getValue(customColumnName);
            List<Long> pks = new ArrayList<>();
            if (pk instanceof Long) {
                pks.add((Long) pk);
            } else if (pk instanceof List) {
                pks.addAll((Collection<? extends Long>) pk);
            }
            NViewComponent ncomp = compid != null ? refForm.getNViewCompDetail(compid) : null;
            // ncomp is the following field on the path, when one is known. Its relation table
            // name, or else its column name, is the column passed to the check.
            boolean updateEntity = referencer.getExternal().checkPkInFormEntity(lookupEntity,pks,ncomp!=null?(ncomp.getRelTableName()!=null?ncomp.getRelTableName():ncomp.getColumnName()):null,fromSubFormCurrentEntity);
            if (!entity.hasColumn(customColumnName) || updateEntity) {
                try {
                    referencer.getExternal().populateRelatedCompValues(referencer.getRunTimeApp(refForm.getAppID()),
                            refForm, nviewComp, entity, !fromSubFormCurrentEntity);
                } catch (DataAccessException dae) {
                    LOGGER.log(Level.INFO,dae.getMessage());
                }

            }
            // Keys are read again after any refill. An integral value is added as one key, and
            // anything else non-null is added as a list of keys.
            Object val = entity.getValue(customColumnName);
            if (val != null) {
                if (DataTypes.isIntegeral(val)) {
                    lkpPks.add((Long) val);
                } else {
                    lkpPks.addAll((List<Long>) val);
                }
            }
        }
        return getEntities(refForm, lkpPks,fromSubFormCurrentEntity, referencer);
    }

    /**
     * Reads the component's column from every entity in the set and passes each value through the
     * client's getHandledValue. Entities without the column are skipped, so the list can be
     * shorter than the set.
     */
    static List getHandledValueFromEntitySet(EntitySet entitySet, NViewComponent nviewComp,
            ExecutionReferencer reference) {
        String columnName = nviewComp.getColumnName();
        List values = new ArrayList();
        Iterator<Entity> iter = entitySet.getEntities();
        Entity entity;
        while (iter.hasNext()) {
            entity = iter.next();
            if (entity.hasColumn(columnName)) {
                values.add(reference.getExternal().getHandledValue(nviewComp, entity.getValue(columnName)));
            }
        }
        return values;
    }

    /**
     * Works like getHandledValueFromEntitySet, but on a list and without the column check, so
     * every entity contributes one value. Multi-file fields read their nested form's column.
     */
    static List getHandledValueFromEntities(List<Entity> entities, NViewComponent nviewComp,
            ExecutionReferencer reference) {
        String columnName = nviewComp.isMultiFileComponent()?nviewComp.getNestedFormCompBean().getColumnName():nviewComp.getColumnName();
        List values = new ArrayList();
        Iterator<Entity> iter = entities.iterator();
        Entity entity;
        while (iter.hasNext()) {
            entity = iter.next();
            values.add(reference.getExternal().getHandledValue(nviewComp, entity.getValue(columnName)));
        }
        return values;
    }

    /**
     * Fills the value object's values-to-keys map with one entry per record, mapping the record's
     * display column value (null when the column is missing) to its key. When the component needs
     * validated values, the value first goes through getHandledValue; a failure there is logged
     * and the raw value is used. Because Map.put replaces an existing key, two records with the
     * same value leave only the later key.
     */
    static void addValuesVsPks(EntitySet entityset, String columnName, ValueInterface valObj,
            ExecutionReferencer referencer) {
        Map valuesVsPks = valObj.getValuesVsPks();
        NViewComponent nviewComponent = valObj.getNViewComponent();
        for (Long pk : entityset.getPKs()) {
            Entity entity = entityset.getEntity(pk);
            Object value = entity.hasColumn(columnName) ? entity.getValue(columnName) : null;
            if (nviewComponent.isValidatedValueNeeded()) {
                try{
                    value = referencer.getExternal().getHandledValue(nviewComponent, value);
                }catch(Exception e){
                    LOGGER.log(Level.INFO,e.getMessage(),e);
                }
            }
            valuesVsPks.put(value, pk);
        }
    }

    static NViewComponent getNViewCompDetail(NView refNView, Long compID) {
        return refNView.getNViewCompDetail(compID);
    }

    /**
     * Implements the + operator. Text or a StringBuilder on either side concatenates, numbers add
     * exactly, and two date-times add their epoch milliseconds. Two nulls give null, while one
     * null with a non-text operand files error 100. Any other combination returns null.
     */
    public static Object add(Object leftObj, Object rightObj, int lineNo,int depth,ExecutionContext context) {
        ExecutionReferencer referencer = context.getReference();
        if (leftObj == null && rightObj == null) {
            return null;
        }
        // The empty branch only keeps text operands away from the null and numeric checks; they
        // are handled by the concatenation step below, so text + null still reaches addStrings.
        if (DataTypes.isString(leftObj) || DataTypes.isString(rightObj) || rightObj instanceof StringBuilder
                || leftObj instanceof StringBuilder) {
           
        } else if (leftObj == null || rightObj == null) {
            referencer.getResultant().fileError(100, "nullValueExp", "nullValueInExpression",new String[]{"Addition"}, lineNo);
        } else if (DataTypes.isNumeric(leftObj) && DataTypes.isNumeric(rightObj)) {
            // Operands are converted through their string form into BigDecimal, so operands whose
            // text is 0.1 and 0.2 sum to exactly 0.3.
            BigDecimal leftVal = new BigDecimal(leftObj.toString());
            BigDecimal rightVal = new BigDecimal(rightObj.toString());
            BigDecimal retVal = leftVal.add(rightVal);
            // If neither operand is decimal, the sum stays integral and comes back as a long. A
            // sum outside the long range, for example Long.MAX_VALUE + 1, falls back to the
            // BigDecimal sum.
            if (!DataTypes.isDecimal(leftObj) && !DataTypes.isDecimal(rightObj)) {
                try {
                    return retVal.longValueExact();
                } catch (ArithmeticException e) {
                    return retVal;
                }
            }
                return retVal;
        } 
        // Each side is first put into display form, so a list of entities becomes the text of its
        // ID list. It is then cast to text unless it is already a StringBuilder, which is kept so
        // that addStrings can append to it.
        if (DataTypes.isString(leftObj) || DataTypes.isString(rightObj) || leftObj instanceof StringBuilder || rightObj instanceof StringBuilder) {
            Object leftVal = evalDispValue(leftObj,referencer);
            leftVal = leftVal instanceof StringBuilder ? leftVal : typeCast(leftVal,DelugeType.STRING, referencer);
            Object rightVal = evalDispValue(rightObj,referencer);
            rightVal = rightVal instanceof StringBuilder ? rightVal : typeCast(rightVal,DelugeType.STRING, referencer);
	      return addStrings(leftVal, rightVal, lineNo,depth);
        } else if (DataTypes.isDateTime(leftObj) && DataTypes.isDateTime(rightObj)) {
            // Date-time addition sums the two millisecond counts: 1000 ms plus 2000 ms gives a
            // Timestamp 3000 ms after the epoch. longValueExact throws if the sum leaves the long
            // range.
            Long lmsecTemp = ((Date) leftObj).getTime();
            BigDecimal lmsec = new BigDecimal(lmsecTemp.toString());
            Long rmsecTemp = ((Date) rightObj).getTime();
            BigDecimal rmsec = new BigDecimal(rmsecTemp.toString());
            return new Timestamp((lmsec.add(rmsec)).longValueExact());
        }
        return null;
    }

    /**
     * Concatenates two text values. depth comes from the caller: at depth 1 the result is always a
     * String, while deeper levels return a StringBuilder, which a further call can append to
     * without copying the whole text. A StringBuilder on the left is appended to in place, so the
     * caller's builder changes too.
     */
    private static Object addStrings(Object leftVal, Object rightVal,int lineNo,int depth){
        // The combined length in characters is checked first. Above 50 × 1024 × 1024 (52,428,800),
        // error 101 is filed. From 10 MiB up, each 10 MiB band is logged with the length in MiB,
        // so a 25 MiB result logs in the 20 to 30 band.
        int stringLength = (leftVal == null ? 0 : leftVal.toString().length()) + (rightVal == null ? 0 : rightVal.toString().length());
         if(stringLength > 50*1024*1024){
          ErrorConstants.fileError(101, "stringlimit", "Concatenatedstringlimit",lineNo);
         } else if(stringLength >= 40*1024*1024){
           LOGGER.log(Level.SEVERE, "STRING CONCATENATION LENGTH IS BETWEEN 40MB AND 50MB ::  LENGTH :: {0}",new Object[] {(stringLength/(1024*1024))});  //No i18N
        } else if(stringLength >= 30*1024*1024){
           LOGGER.log(Level.SEVERE, "STRING CONCATENATION LENGTH IS BETWEEN 30MB AND 40MB ::  LENGTH :: {0}",new Object[] {(stringLength/(1024*1024))});  //No i18N
        } else if(stringLength >= 20*1024*1024){
            LOGGER.log(Level.SEVERE, "STRING CONCATENATION LENGTH IS BETWEEN 20MB AND 30MB ::  LENGTH :: {0}",new Object[] {(stringLength/(1024*1024))});  //No i18N
        } else if(stringLength >= 10*1024*1024){
            LOGGER.log(Level.SEVERE, "STRING CONCATENATION LENGTH IS BETWEEN 10MB AND 20MB ::  LENGTH :: {0}",new Object[] {(stringLength/(1024*1024))});  //No i18N
        }
	   // Two plain strings beyond depth 4 start a new StringBuilder, since depth is then not 1.
	   if(leftVal instanceof String && rightVal instanceof String && depth > 4){
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(leftVal);
            stringBuilder.append((String)rightVal);
            return stringBuilder;
        }
        if(leftVal instanceof StringBuilder || rightVal instanceof StringBuilder) {
            if (leftVal instanceof StringBuilder) {
            	if (depth == 1  ){
		    return ((StringBuilder) leftVal).append(rightVal).toString();
            	}else{   
                    return ((StringBuilder) leftVal).append(rightVal);
		}	
            }
            // When only the right side is a builder, a new builder is made, so the right operand
            // is not changed.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(leftVal);
            stringBuilder.append(rightVal);
            if (depth == 1){	
            	return stringBuilder.toString();
            }else{
                return stringBuilder;
	    }
        }else {
            // Otherwise both sides are plain strings at depth 4 or less and are joined with +,
            // where a null side appears as the text null.
            return (String) leftVal + (String) rightVal;
        }
    }
    /**
     * Gives a printable form for an operand. A non-empty list whose first element is an Entity
     * becomes the text of the list of each entity's base ID column value, for example [5, 7] for
     * two records. If any of those values is a UniqueValueHolder, the result is null. Anything
     * else is returned unchanged.
     */
    public static Object evalDispValue(Object val,ExecutionReferencer referencer) {
        if (val instanceof List && val != null && !(((List)val).isEmpty()) && ((List)val).get(0) instanceof Entity) {
            List toRet = new ArrayList();
            List<Entity> value = (List<Entity>)val;
            Object eachVal = null;
            for (int i = 0; i < value.size(); i++) {
                eachVal = value.get(i).getValue(referencer.getExternal().getBaseIDColumn());
                if (eachVal instanceof UniqueValueHolder) {
                    return null;
                }
                toRet.add(eachVal);
            }
            return toRet.toString();
        } else {
            return val;
        }
    }

    /**
     * Implements the / operator. Two nulls give null, and one null files error 100. Numbers divide
     * exactly when the quotient terminates, so 10 / 4 gives 2.5; otherwise the quotient is rounded
     * half-up to 16 decimal places, so 1 / 3 gives 0.3333333333333333. A zero divisor fails both
     * attempts and files error 121 with a divide-by-zero cause. A path that does not return ends
     * with the cannotDivide error, naming both operand types, and null.
     */
    public static Object divide(Object leftObj, Object rightObj, int lineNo, ExecutionContext context) {
        ExecutionReferencer referencer = context.getReference();
        if (leftObj == null && rightObj == null) {
            return null;
        }else if (leftObj == null || rightObj == null) {
	    referencer.getResultant().fileError(100, "nullValueExp", "nullValueInExpression",new String[]{"Division"}, lineNo);
        } else if (DataTypes.isNumeric(leftObj) && DataTypes.isNumeric(rightObj)) {
            BigDecimal leftVal = null;
            BigDecimal rightVal = null;
            leftVal = new BigDecimal(leftObj.toString());
            rightVal = new BigDecimal(rightObj.toString());
            try {
                return leftVal.divide(rightVal);
            } catch (ArithmeticException ae) {
                try {
                    return leftVal.divide(rightVal, 16, RoundingMode.HALF_UP);
                } catch (ArithmeticException e) {
                    referencer.getResultant().fileError(121, "arithmaticError","performingOperationErr", new String[] { "/", (rightVal.compareTo(BigDecimal.ZERO) == 0 ) ? " : Divide by zero error" : "   "}, lineNo);
                }
            }
        } else if ((DataTypes.isDateTime(leftObj) && DataTypes.isNumeric(rightObj))
                ||(DataTypes.isNumeric(leftObj) && DataTypes.isDateTime(rightObj))) {
            // A date-time on either side becomes its epoch milliseconds. An exact whole quotient
            // comes back as a long. A fractional or non-terminating quotient throws in
            // longValueExact or divide and falls back to the rounded BigDecimal, so 10 / 4 here
            // returns 2.5000000000000000.
            leftObj = DataTypes.isDateTime(leftObj) ? ((Date) leftObj).getTime() : leftObj;
            rightObj = DataTypes.isDateTime(rightObj) ? ((Date) rightObj).getTime() : rightObj;
            BigDecimal leftVal = new BigDecimal(leftObj.toString());
            BigDecimal rightVal = new BigDecimal(rightObj.toString());
            try {
                return leftVal.divide(rightVal).longValueExact();
            } catch (ArithmeticException ae) {
                try {
                    return leftVal.divide(rightVal, 16, RoundingMode.HALF_UP);
                } catch (ArithmeticException e) {
                    referencer.getResultant().fileError(121, "arithmaticError","performingOperationErr",
                        new String[] { "/", (rightVal.compareTo(BigDecimal.ZERO) == 0) ? " : Divide by zero error" : "   " },lineNo);
                }
            }
        }
        // StringBuilder operands are reported as text; every other operand is named by its
        // language type.
        String leftvalDatatype = leftObj instanceof StringBuilder?DelugeType.STRING.getTypeAsString():DataTypes.DelugeType.getDataType(leftObj).getTypeAsString();
	String rightvalDatatype = rightObj instanceof StringBuilder?DelugeType.STRING.getTypeAsString():DataTypes.DelugeType.getDataType(rightObj).getTypeAsString();
        String[] causeArr = new String[] { leftvalDatatype, rightvalDatatype };
        referencer.getResultant().fileError(100, "cannotDivide", causeArr, "cannotDivideDet", null, lineNo);
        return null;
    }

    /**
     * Casts a value to the requested language type. null stays null. A date or timestamp requested
     * as DATE or TIMESTAMP is returned unchanged, with no conversion between the two. A value
     * object cast to text becomes its display value, built from the base ID column. Everything
     * else goes through DataTypesUtil.typeCast. A ParseException files error 115 naming the value
     * and the target type, with -1 for the line, and returns null.
     */
    public static Object typeCast(Object val, DelugeType delugeType, ExecutionReferencer reference) {
        if (val == null) {
            return null;
        }
        try {

            if ((val instanceof java.sql.Date || val instanceof java.sql.Timestamp || val instanceof java.util.Date) && (delugeType.equals(DelugeType.DATE) || delugeType.equals(DelugeType.TIMESTAMP))) {
                return val;
            } else if (val instanceof ValueInterface && delugeType.equals(DelugeType.STRING)) {
                return Util.getDisplayValue(val, reference.getExternal().getBaseIDColumn(), reference);
            } else {
                return DataTypesUtil.typeCast(val, delugeType, reference);
            }
        } catch (ParseException pae) {
            reference.getResultant().fileError(115, "dataTypError", "convertionError", new String[]{"" + val, delugeType.getDisplayType()}, -1);
            return null;
        }
    }

    /**
     * Unwraps a value object for use as a plain value. With a component, group fields give their
     * composite values cast to text, multi-select components and collection objects keep the full
     * list, and other fields give the first entry. Without a component, the object is cast to a
     * list only when includeFormObject is set, and is returned unchanged otherwise.
     */
    public static Object getValuesFromValueObject(ValueInterface valObj, boolean includeFormObject,ExecutionReferencer referencer) {
        Object value = valObj;
        NViewComponent nviewComp = valObj.getNViewComponent();
        if (nviewComp != null) {
            value = valObj.getLookupFieldValues();
             if(nviewComp.isGroupField()) {
             value = typeCast(value,DelugeType.STRING,referencer);
             } else {
                value = (!nviewComp.isMultiSelectComponent() && (value != null) && !valObj.isCollection()) ? ((List<Object>) value).get(0) : value;
             }
        } else if (includeFormObject) {
            try {
                value = DataTypesUtil.typeCast(value, DelugeType.LIST, referencer);
            }catch(ParseException e) {
                referencer.getResultant().fileError(100, "convertionError", "convertionError", null, -1);
            }
        }
        return value;
    }

    /**
     * @param variableName
     * @return value of the variable; external value objects are cloned
     */
    static Object getVariableValue(String variableName, ExecutionReferencer referencer) {
	// A variable with no value object reads as null.
	ValueInterface vObj = referencer.getWfResult().getValueObject(variableName);
	if (vObj == null) {
	    return null;
	}
	// Group-field external value objects are the exception to cloning: their raw value is returned
	// instead.
	if (vObj instanceof ExternalValueObject) {
        if (vObj.isGroupFieldValObj()) {
            return vObj.getValue();
        }
	    return vObj.returnClone();
	} else if (vObj.isNView()) {
	    return LocalValueObject.getNewInstance(vObj);
	}
	Object val = vObj.getValue();
	// A value whose class is exactly Object is only logged; it is still returned.
	if (val != null && val.getClass() == Object.class) {
	    LOGGER.log(Level.SEVERE, "Analysis:Deluge:Getting a value with Object class {0}", variableName);
	}
	return val;
    }

    /**
     * Turns a LocalValueObject into the value a fetch comparison uses; any other value is returned
     * unchanged. Group fields give their key list. Lookups read the referenced display field,
     * whose data type becomes the cast target. Multi-select and collection objects keep the list
     * and are cast as a LIST, while others take the first value, or null when there is none. An
     * object without a component gives its lookup values as a list. A ParseException is logged,
     * and the value as converted so far is returned.
     */
    public static Object getFetchVal(Object expressionVal, ExecutionReferencer referencer) throws ClassCastException {
        NViewComponent refComponent;
        DelugeType dataType = DelugeType.LIST;
        try {
            if (expressionVal instanceof LocalValueObject) {
                refComponent = ((ValueInterface) expressionVal).getNViewComponent();
                if (refComponent != null) {
                    NViewComponent originalComponent = refComponent;
                    if (refComponent.isGroupField()) {
                        LOGGER.log(Level.SEVERE,"::Group Component::ValueObject::");
                        expressionVal = ((ValueInterface) expressionVal).getPKs();
                    } else {
                        // For a lookup, the data type comes from the referenced display component
                        // in the referenced form, not from the lookup component itself.
                        if (refComponent.isLookup()) {
                            NView tempRefComp = refComponent.getRefNView();
                            refComponent = tempRefComp.getNViewCompDetail(refComponent.getRefNViewComp());
                        }
                        if (refComponent != null) {
                            dataType = DelugeType.fromStringType(refComponent.getDataType());
                            ValueInterface valObj = (ValueInterface) expressionVal;
                            List lookupValList = getLookupFieldValues(valObj, referencer);
                            expressionVal = lookupValList;
                            if (originalComponent.isMultiSelectComponent() || valObj.isCollection()) {
                                dataType = DelugeType.LIST;
                            } else {
                                if (lookupValList != null && lookupValList.size() > 0) {
                                    expressionVal = lookupValList.get(0);
                                } else {
                                    expressionVal = null;
                                }
                            }
                        } else {
                            // Reached when the lookup's referenced component was not found:
                            // expressionVal is still the value object itself, and it is cast to a
                            // LIST below.
                            dataType = DelugeType.LIST;
                        }

                    }
                } else {
                    expressionVal = getLookupFieldValues((ValueInterface) expressionVal, referencer);
                }
                expressionVal = ((expressionVal != null) ? DataTypesUtil.typeCast(expressionVal, dataType, referencer) : null);
            }
        } catch (ParseException e) {
            LOGGER.log(Level.INFO, "Unable to type cast {0} to  {1}", new Object[]{expressionVal.getClass(), dataType});
        }
        return (expressionVal);
    }

    /**
     * Reads the display values of the records a value object points to. Without a component, the
     * reference form's ID component and the form itself are used. Group fields return the
     * composite values of the group rows. Otherwise the records' column values are gathered
     * through an entity set; when the referenced display field is a date-time and the first value
     * is a Timestamp, each value goes through getHandledValue.
     */
    public static List<Object> getLookupFieldValues(ValueInterface valObj, ExecutionReferencer referencer) {
        NViewComponent nviewComp = valObj.getNViewComponent();
        NView nview;
        if (nviewComp == null) {
            nviewComp = valObj.getReferenceForm().getNViewCompDetail("ID");
            nview = valObj.getReferenceForm();
        } else {
            nview = nviewComp.getRefNView();
        }
        List<Entity> lookupEntities = nviewComp.isGroupField() ? getGroupEntities(nviewComp, valObj.getPKs(),valObj.isCurrentEntity(),referencer) : getEntities(nview,valObj.getPKs(),valObj.isCurrentEntity(), referencer);
        if (nviewComp.isGroupField()) {
            return getCompositeFieldsInOrder(lookupEntities,nviewComp,referencer);
        }
        EntitySet lookupEntitySet = EntitySet.getInstance();
        lookupEntitySet.addEntities(lookupEntities);
        String lookupCompName = nviewComp.getColumnName();
        List values = lookupEntitySet.getValues(lookupCompName);
        if (nviewComp.getRefNViewComp() != null && nview.getNViewCompDetail(nviewComp.getRefNViewComp()).isDateTimeComponent()) {
            if (!values.isEmpty()) {
                if (values.get(0) instanceof Timestamp) {
                    List vals = new ArrayList();
                    for (Object value : values) {
                        vals.add(referencer.getExternal().getHandledValue(nviewComp, value));
                    }
                    return vals;
                }
            }
        }

        return values;
    }

    /**
     * Finds the component an expression refers to in refNView, after unwrapping a
     * FirstNodeExpression. For a dot expression of reference IDs, each ID is followed in turn and
     * a custom field met on the way is returned at once; the last ID, or the ID of a
     * ReferenceIDExpression, gives the final component. A dot expression whose first member is not
     * a reference ID is resolved by link name instead of by ID.
     */
    public static NViewComponent getNViewComponent(DelugeExpression expression, NView refNView) {
        if (expression instanceof FirstNodeExpression) {
            expression = ((FirstNodeExpression) expression).getExpression();
        }
        NViewComponent nviewComp = null;
        String fieldLinkName = null;
        Member fieldNode = null;
        if (expression instanceof DotExpression) { // For Related or Child Fields
            fieldNode = ((DotExpression) expression).getChild(0);
            if (fieldNode.isReferenceID()) {
                fieldLinkName = fieldNode.getText();
                int fieldCount = fieldNode.getChildCount();
                // The loop resolves the member's own text first and then every child except the
                // last. With text 10 and children [20, 30] it resolves 10 and then 20, leaving 30
                // for the final step.
                for (int child = 0; child < fieldCount; child++) {
                    nviewComp = nviewComp != null ? nviewComp
                            .getNextComponent(Long.parseLong(fieldLinkName))
                            : refNView.getNViewCompDetail(Long.parseLong(fieldLinkName));
                    if (nviewComp.isCustomField()) {
                        return nviewComp;
                    }
                    fieldLinkName = fieldNode.getChild(child).getText();
                }
            } else {
                fieldLinkName = fieldNode.getChild(0).getText();
                LOGGER.log(Level.SEVERE,"Using linkName for getting nviewComp in execution: {0}",fieldLinkName);
                nviewComp = refNView.getNViewCompDetail(fieldLinkName);
            }
        }
        fieldLinkName = expression instanceof ReferenceIDExpression ? ((ReferenceIDExpression) expression).getText(): fieldLinkName;
        if (!(expression instanceof ReferenceIDExpression) && ((fieldNode == null || !fieldNode.isReferenceID()))) {
            LOGGER.log(Level.SEVERE,"Using linkName for getting final nviewComp in execution: {0}",fieldLinkName);
            
            return ((nviewComp != null) ? nviewComp.getNextComponent(fieldLinkName) : refNView.getNViewCompDetail(fieldLinkName));
        } else {
            return  ((nviewComp != null) ? nviewComp.getNextComponent(Long.parseLong(fieldLinkName)) : refNView.getNViewCompDetail(Long.parseLong(fieldLinkName)));
          
        }
    }

    /**
     * Only logs; it returns nothing and does not change evaluation. It records operator uses such
     * as startsWith on a null multi-select value, IN with a non-list on a single field, or < with
     * any list. Operator names are matched ignoring case.
     */
    public static void displayLogs(String operatorName, boolean ismultiselect, Object val) {
        if (operatorName.equalsIgnoreCase("startswith")) {
            if (val == null) {
                if (ismultiselect) {
                    LOGGER.log(Level.SEVERE,"StartsWith used with NULL:: MULTISELECT");
                }
            } else if (val instanceof List) {
                LOGGER.log(Level.SEVERE,"StartsWith used with LIST:: MULTISELECT-{0}", ismultiselect);
            }
        } else if (operatorName.equalsIgnoreCase("endswith")) {
            if (val == null) {
                if (ismultiselect) {
                    LOGGER.log(Level.SEVERE,"EndsWith used with NULL:: MULTISELECT");
                }
            } else if (val instanceof List) {
                LOGGER.log(Level.SEVERE,"EndsWith used with LIST:: MULTISELECT-{0}", ismultiselect);
            }
        } else if (operatorName.equalsIgnoreCase("contains")) {
            if (val == null) {
                if (ismultiselect) {
                    LOGGER.log(Level.SEVERE,"Contains used with NULL:: MULTISELECT");
                }
            } else if (val instanceof List) {
                LOGGER.log(Level.SEVERE,"EndsWith used with LIST:: MULTISELECT-{0}", ismultiselect);
            }
        } else if (operatorName.equalsIgnoreCase("startsWithIgnoreCase")) {
            if (val == null) {
                if (ismultiselect) {
                    LOGGER.log(Level.SEVERE,"StartsWithIgnoreCase used with NULL:: MULTISELECT");
                }
            } else if (val instanceof List) {
                LOGGER.log(Level.SEVERE,"StartsWithIgnoreCase used with LIST:: MULTISELECT-{0}", ismultiselect);
            }
        } else if (operatorName.equalsIgnoreCase("endsWithIgnoreCase")) {
            if (val == null) {
                if (ismultiselect) {
                    LOGGER.log(Level.SEVERE,"EndsWithIgnoreCase used with NULL:: MULTISELECT");
                }
            } else if (val instanceof List) {
                LOGGER.log(Level.SEVERE,"EndsWithIgnoreCase used with LIST:: MULTISELECT-{0}", ismultiselect);
            }
        } else if (operatorName.equalsIgnoreCase("containsIgnoreCase")) {
            if (val == null) {
                if (ismultiselect) {
                    LOGGER.log(Level.SEVERE,"ContainsIgnoreCase used with NULL:: MULTISELECT");
                }
            } else if (val instanceof List) {
                LOGGER.log(Level.SEVERE,"ContainsIgnoreCase used with LIST:: MULTISELECT-{0}", ismultiselect);
            }
        } else if (operatorName.equalsIgnoreCase("equalsIgnoreCase")) {
            if (val == null) {
                if (ismultiselect) {
                    LOGGER.log(Level.SEVERE,"EqualsIgnoreCase used with NULL:: MULTISELECT");
                }
            } else if (val instanceof List) {
                LOGGER.log(Level.SEVERE,"EqualsIgnoreCase used with LIST:: MULTISELECT-{0}", ismultiselect);
            }
        } else if (operatorName.equalsIgnoreCase("in")) {
            // For IN and NOT_IN only single (non-multi-select) fields are logged, when the value
            // is null or not a list.
            if (!ismultiselect) {
                if (val == null) {
                    LOGGER.log(Level.SEVERE,"IN used with NULL:: NONMULTISELECT");
                } else if (!(val instanceof List)) {
                    LOGGER.log(Level.SEVERE,"IN used with OTHERVAL:: NONMULTISELECT");
                }
            }
        } else if (operatorName.equalsIgnoreCase("<")) {
            // The four comparison operators log null and list values for every field, and any
            // other value only for multi-select fields.
            if (val == null) {
                LOGGER.log(Level.SEVERE,"LESS_THAN used with NULL:: MULTISELECT-{0}", ismultiselect);
            } else if (val instanceof List) {
                LOGGER.log(Level.SEVERE,"LESS_THAN used with LIST:: MULTISELECT-{0}", ismultiselect);
            } else if (ismultiselect) {
                LOGGER.log(Level.SEVERE,"LESS_THAN used with OTHERVAL:: MULTISELECT");
            }
        } else if (operatorName.equalsIgnoreCase(">")) {
            if (val == null) {
                LOGGER.log(Level.SEVERE,"GREATER_THAN used with NULL:: MULTISELECT-{0}", ismultiselect);
            } else if (val instanceof List) {
                LOGGER.log(Level.SEVERE,"GREATER_THAN used with LIST:: MULTISELECT-{0}", ismultiselect);
            } else if (ismultiselect) {
                LOGGER.log(Level.SEVERE,"GREATER_THAN used with OTHERVAL:: MULTISELECT");
            }
        } else if (operatorName.equalsIgnoreCase("<=")) {
            if (val == null) {
                LOGGER.log(Level.SEVERE,"LESS_THAN_EQUAL used with NULL:: MULTISELECT-{0}", ismultiselect);
            } else if (val instanceof List) {
                LOGGER.log(Level.SEVERE,"LESS_THAN_EQUAL used with LIST:: MULTISELECT-{0}", ismultiselect);
            } else if (ismultiselect) {
                LOGGER.log(Level.SEVERE,"LESS_THAN_EQUAL used with OTHERVAL:: MULTISELECT");
            }
        } else if (operatorName.equalsIgnoreCase(">=")) {
            if (val == null) {
                LOGGER.log(Level.SEVERE,"GREATER_THAN_EQUAL used with NULL:: MULTISELECT-{0}", ismultiselect);
            } else if (val instanceof List) {
                LOGGER.log(Level.SEVERE,"GREATER_THAN_EQUAL used with LIST:: MULTISELECT-{0}", ismultiselect);
            } else if (ismultiselect) {
                LOGGER.log(Level.SEVERE,"GREATER_THAN_EQUAL used with OTHERVAL:: MULTISELECT");
            }
        } else if (operatorName.equalsIgnoreCase("NOT_IN")) {
            if (!ismultiselect) {
                if (val == null) {
                    LOGGER.log(Level.SEVERE,"NOT_IN used with NULL:: NONMULTISELECT");
                } else if (!(val instanceof List)) {
                    LOGGER.log(Level.SEVERE,"NOT_IN used with OTHERVAL:: NONMULTISELECT");
                }
            }
        }
    }

    /**
     * Evaluates the expression and casts the result with typeCast, so a failed cast files error
     * 115 and yields null.
     */
    public static Object evalExpressionAndReutrnCastVal(DelugeExpression expression, DelugeType delugeType, ExecutionContext context) {
        Object val = expression.evaluate(context);
        return typeCast(val, delugeType, context.getReference());
    }
    
    /**
     * Builds the runtime collection for a list or map literal. If the first argument is a
     * key-value pair, the whole literal becomes a map. Otherwise each argument is evaluated in
     * order into a list marked as a collection; a key-value pair found later in the list files
     * error 118, and its evaluated result is still added.
     */
    public static Object evaluateColVal(DelugeExpression[] arguments, ExecutionContext executionContext) {
        if (arguments.length != 0 && (arguments[0] instanceof KeyValuePairExpression)) {
            return evaluateKeyVal(arguments,executionContext);
        }
        ArrayList listVal = new TSArrayList();
        for (DelugeExpression argument : arguments) {
            if (argument instanceof KeyValuePairExpression) {
                ErrorConstants.fileError(118, "listWithInvalidType", "listWithInvalidTypeMesage", new String[]{}, argument.getLine());
            }
            listVal.add(argument.evaluate(executionContext));
        }
        ((TSArrayList) listVal).setIsCollection();
        return listVal;
    }
    
    /**
     * Evaluates each key-value pair into the map, key first and then value, and a later pair with
     * the same key replaces the earlier value. A non-pair argument files error 118 and is not
     * added.
     */
    private static HashMap evaluateKeyVal(DelugeExpression[] arguments, ExecutionContext executionContext) { 
        HashMap mapVal = new TSHashMap();
        for (DelugeExpression expression : arguments) {
            if (expression instanceof KeyValuePairExpression) {
                KeyValuePairExpression keyValuePairExpression = (KeyValuePairExpression) expression;
                mapVal.put(keyValuePairExpression.getKey().evaluate(executionContext),keyValuePairExpression.getValue().evaluate(executionContext));
            } else {
                ErrorConstants.fileError(118, "keyValueWithInvalidType", "keyValueWithInvalidTypeMesage", new String[]{}, expression.getLine());
            }
        }
        return mapVal;
    }

    /**
     * Builds the database query for a fetch or aggregate expression; any other kind of expression
     * gives null. A record fetch selects the form's primary key and base ID columns and applies
     * the criteria. It then adds the fetched field or the joins that field needs, followed by the
     * sort columns and the range.
     */
    public static Query getExecutableQuery(DelugeExpression fetchStatementExpression, boolean setRange, ExecutionContext context) throws Exception {
        Query qry = null;
        ExecutionReferencer referencer = context.getReference();
        if(fetchStatementExpression instanceof AggregateFunctionExpression){
            AggregateFunctionExpression aggregateFunctionExpression = (AggregateFunctionExpression) fetchStatementExpression;
            String functionName = aggregateFunctionExpression.getFunctionName();
            qry = getAggregateQueryObj(aggregateFunctionExpression, functionName, context);
        }
       else if(fetchStatementExpression instanceof FetchRecordExpression){
            FetchRecordExpression fetchStatement = (FetchRecordExpression) fetchStatementExpression;
            Long formID = fetchStatement.getFormId();
            NView refForm = referencer.getSymbolTable().getNView(formID);
            SelectQuery selQry = new SelectQuery(new Table(refForm.getTableName()));
            if (fetchStatement.getCriteria() != null) {
                Criteria cri = fetchStatement.getCriteria().getCriteria(refForm, selQry,Boolean.TRUE, Boolean.FALSE,CriteriaUtil.CriteriaContext.DELUGE,context);
                selQry.setCriteria(cri);
            }
            selQry.addSelectColumn(new SelectColumn(selQry.getTable(), refForm.getPk()));
            selQry.addSelectColumn(new SelectColumn(selQry.getTable(), refForm.getBasedIDColumn()));
            if (fetchStatementExpression instanceof FetchFieldDataExpression) {
                FetchFieldDataExpression fetchField = (FetchFieldDataExpression) fetchStatementExpression;
                Long formCompID = fetchField.getFormComponentId();
                NViewComponent selectComp = refForm.getNViewCompDetail(formCompID);
                String columnName = selectComp.getColumnName();
                String tableName = selQry.getTableName();
                // Related and multi-file fields are joined through QueryUtil.addJoin, limited to
                // the subform's chosen component when one is named. Composite and multi-select
                // users fields are joined without that limit, and plain fields add their own
                // column.
                if (Util.isRelatedComponent(selectComp) || selectComp.isMultiFileComponent()) {
                    List<Long> refCols = null;
                    if(fetchField.getSubFormComponentId() != null){ 
                        Long refCompID = fetchField.getSubFormComponentId();
                        refCols = new ArrayList<Long>();
                        refCols.add(refCompID);
                    }
                    QueryUtil.addJoin(selQry, refForm, selectComp, true, refCols, null, null);
                } else if (selectComp.isGroupField() || selectComp.isMultiSelectUsersField()) {
                    QueryUtil.addJoin(selQry, refForm, selectComp, false, null, null, null);
                } else {
                    selQry.addSelectColumn(new SelectColumn(new Table(tableName), columnName));
                }
                // setRange limits a field fetch to one row; a from-range on the expression
                // replaces that range below.
                if (setRange) {
                    selQry.setRange(new Range(0, 1));
                }
            }

            if(fetchStatement.getSortColumns() != null || fetchStatement.getFromRange()!=null){
                FetchRecordExpression.SortColumn[] sortColumns = fetchStatement.getSortColumns();
                if (sortColumns != null) {
                    for (FetchRecordExpression.SortColumn sortChild : sortColumns) {
                        // Each sort field ID is wrapped in a ReferenceIDExpression so that
                        // constructColumnObj can build its column and any joins it needs.
                        Column sortColumn = constructColumnObj(selQry, refForm, new ReferenceIDExpression(fetchStatementExpression.getLine(), String.valueOf(sortChild.getSortFieldId())), context); 
                        selQry.addSortColumn(new com.adventnet.ds.query.SortColumn(sortColumn, sortChild.isAsc()));
                    }
                }
                DelugeExpression rangeFromExpression = fetchStatement.getFromRange();
                if (rangeFromExpression!=null) {
                    // The from and to values are evaluated and parsed as ints, and the row count
                    // is to - from + 1, so from 1 to 10 gives Range(1, 10). Without a to value the
                    // count is -1.
                    int startInd = Integer.parseInt(rangeFromExpression.evaluate(context).toString());
                    int numberOfObj = -1;
                    DelugeExpression rangeToExpression = fetchStatement.getEndRange();
                    if (rangeToExpression!=null) {
                        int endInd = Integer.parseInt(String.valueOf(rangeToExpression.evaluate(context)));
                        numberOfObj = endInd - startInd + 1;
                    }
                    selQry.setRange(new Range(startInd, numberOfObj));
                }
            }
            qry =  selQry;
        }
        return qry;
    }
    
    /**
     * Builds a select query that computes one SQL aggregate over a form, applying the criteria
     * first when there are any. A related field joins the form to its relation table on the form's
     * key, then joins the referenced table under an alias of the component ID plus an underscore,
     * so component 42 over table T is read as 42_T. A multi-file field joins its nested form's
     * table once. Other fields, or no field at all, aggregate over the form's own table.
     */
    public static SelectQuery getAggregateQueryObj(AggregateFunctionExpression aggregateFunctionExpression, String functionName, ExecutionContext context) throws Exception {
        ExecutionReferencer referencer = context.getReference();
        Long formID = aggregateFunctionExpression.getAppliedId();
        NView refForm = referencer.getSymbolTable().getNView(formID);
        SelectQuery selQry = new SelectQuery(new Table(refForm.getTableName()));
        FetchCriteria<?, ?> criteriaInfo = aggregateFunctionExpression.getCriteria();
        if (criteriaInfo != null) {
            Criteria cri = getCriteria(refForm, criteriaInfo, selQry, CriteriaUtil.CriteriaContext.DELUGE,context);
            selQry.setCriteria(cri);
        }
        FunctionColumn funcCol;
        if (aggregateFunctionExpression.getArgFieldId() != null) {
            Long formCompID = aggregateFunctionExpression.getArgFieldId();
            NViewComponent nviewComp = refForm.getNViewCompDetail(formCompID);
            if(Util.isRelatedComponent(nviewComp)) {
                String baseTableName = refForm.getTableName();
                String[] refCols = { refForm.getPk() };
                String relTableName = nviewComp.getRelTableName();
                String alias = nviewComp.getComponentID() + "_";
                String childTableName = nviewComp.getRefNViewTableName();
                String[] childCol = { nviewComp.getRefNViewPK() };
                String refColumnName = nviewComp.getColumnName();
                addJoin(selQry, baseTableName, baseTableName, relTableName, relTableName, refCols, refCols);
                addJoin(selQry, relTableName, relTableName, childTableName, alias +childTableName, childCol, childCol);
                funcCol = new FunctionColumn(Util.getSQLFunc(functionName), new Table(alias+childTableName), refColumnName);
            }
            else if(nviewComp.isMultiFileComponent()){
                String baseTableName = refForm.getTableName();
                String[] refCols = {refForm.getPk()};
                String relTableName = nviewComp.getNestedFormCompBean().getNView().getTableName();
                // The nested table is joined only if it is not already part of the query.
                if (!selQry.isTableInJoin(relTableName)) {
                    selQry.addJoin(new Join(baseTableName, relTableName,refCols , refCols, 1));
                }
                funcCol = new FunctionColumn(Util.getSQLFunc(functionName), new Table(relTableName), nviewComp.getColumnName());
            }
            else {
                funcCol = new FunctionColumn(Util.getSQLFunc(functionName), selQry.getTable(),nviewComp.getColumnName());
            }
        } else {
            funcCol = new FunctionColumn(Util.getSQLFunc(functionName), selQry.getTable());
        }
        selQry.addSelectColumn(funcCol);
        return selQry;
    }

    public static Criteria getCriteria(NView refNView, FetchCriteria<?, ?> criteria, Query qry, CriteriaUtil.CriteriaContext criteriaContext,ExecutionContext context) {
        return criteria.getCriteria(refNView, qry, Boolean.TRUE, criteriaContext, context);
    }

    /**
     * Delegates to the referencer's query interface, passing true as its last argument.
     */
    static Object fireQuery(Query qry, ExecutionReferencer reference) throws SQLException, QueryConstructionException {
        return reference.getQueryInterface().fireQuery(qry, reference, true);
    }

    /**
     * Builds the median query for a row count cnt: the field's column, filtered by the criteria
     * when there are any, sorted ascending, with a range that picks the middle rows. For cnt = 4
     * the range is (2, 2), which is two rows; for cnt = 5 it is (3, 1), which is a single row.
     */
    static Query getMedianQryObj(AggregateFunctionExpression expression, int cnt, ExecutionContext context) throws Exception {
        ExecutionReferencer reference = context.getReference();
        Long formID = expression.getAppliedId();
        NView refForm = reference.getSymbolTable().getNView(formID);
        String tableName = refForm.getTableName();
        SelectQuery selQry = new SelectQuery(new Table(tableName));
        Long formCompID = expression.getArgFieldId();
        NViewComponent nviewComp = refForm.getNViewCompDetail(formCompID);
        Column col = new Column(tableName, nviewComp.getColumnName());
        if (expression.getCriteria() != null) {
            Criteria cri = getCriteria(refForm, expression.getCriteria(), selQry, CriteriaUtil.CriteriaContext.DELUGE,context);
            // A condition built from the column and a null value is always added, joined with AND
            // to any script criteria.
            selQry.setCriteria(cri.and(new Criteria(col, null, 1)));
        } else {
            selQry.setCriteria(new Criteria(col, null, 1));
        }
        selQry.addSelectColumn(new SelectColumn(new Table(tableName), nviewComp.getColumnName()));
        selQry.addSortColumn(new SortColumn(col, true));
        if (cnt % 2 == 0) {
            selQry.setRange(new Range(cnt / 2, 2));
        } else {
            selQry.setRange(new Range(cnt / 2 + 1, 1));
        }
        return selQry;
    }

    /**
     * Converts fetch criteria into the client's field-criteria form, negated when isNegate is set.
     */
    public static FieldCriteria getCPACriteria(NView refNView, FetchCriteria<?, ?> fetchCriteria, boolean isNegate, ExecutionContext context) {
        return context.getReference().getExternal().getDelugeCriteriaUsingExpr(context, refNView, fetchCriteria, isNegate);
    }

    /**
     * Builds criteria against a fresh select query on the form's table, for callers that have no
     * query of their own.
     */
    public static Criteria getCriteria(NView refNView, FetchCriteria<?, ?> criteria, CriteriaUtil.CriteriaContext criteriaContext, ExecutionContext context) {
        return getCriteria(refNView, criteria, new SelectQuery(new Table(refNView.getTableName())), criteriaContext,context);
    }

    /**
     * Adds each sort field of the expression to selQuery in the order written. When CPA criteria
     * limitations are on, sorting by a multi-select, multi-select users or composite field is
     * logged and filed as error 102. Any other exception in that check is logged and dropped,
     * while an ExecutionException is rethrown so that the error reaches the caller.
     */
    public static void setSortToQuery(SelectQuery selQuery, FetchRecordExpression expression, NView refNView,  ExecutionContext context) {
        ExecutionReferencer referencer = context.getReference();
        FetchRecordExpression.SortColumn[] sortColumns = expression.getSortColumns();
        for (FetchRecordExpression.SortColumn sortColumn : sortColumns) {
            boolean isAsc = sortColumn.isAsc();
            // The column, and any joins it needs, is built before the restriction check runs.
            Column column = constructColumnObj(selQuery, refNView, new ReferenceIDExpression(expression.getLine(),sortColumn.getSortFieldId().toString()), context);
            try {
                    Long appID = referencer.getRunTimeApp() != null ? referencer.getRunTimeApp().getAppID() : null;
                if (context.isCpaCriteriaLimitationsEnabled()) {
                    NViewComponent sortField = refNView.getNViewCompDetail(sortColumn.getSortFieldId());
                    if (sortField.isMultiSelectComponent() || sortField.isMultiSelectUsersField()) {
                        LOGGER.log(Level.SEVERE, "sort multiselect:::: CompID = {0} :: CompName ={1} :: FileID ={2} :: AppID = {3} :: ", new Object[]{sortField.getComponentID(), sortField.getLinkName(), referencer.getFileID(), appID});
                        ErrorConstants.fileError(102, "fieldRestrInSort", "fieldRestrInSort", new String[]{"multi-select"}, expression.getLine());
                    } else if (sortField.isGroupField()) {
                        LOGGER.log(Level.SEVERE, "sort Group Component:::: CompID = {0} :: CompName ={1} :: FileID ={2} :: AppID = {3} :: ", new Object[]{sortField.getComponentID(), sortField.getLinkName(), referencer.getFileID(), appID});
                        ErrorConstants.fileError(102, "fieldRestrInSort", "fieldRestrInSort", new String[]{"composite"}, expression.getLine());
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "sort multiselect::::");
                if (e instanceof ExecutionException) {
                    throw (ExecutionException) e;
                }
            }
            selQuery.addSortColumn(new com.adventnet.ds.query.SortColumn(column, isAsc));
        }
    }
    
    /**
     * Reads the fetch range from the expression, which must have a from value. A negative start or
     * end files error 103. The count is end - start + 1, so from 5 to 5 gives one row and from 5
     * to 4 gives zero; a start above the end is only logged. Without an end the count is -1.
     */
    public static Range getRangeFromExpr(FetchRecordExpression fetchStatement, ExecutionContext context) {
        ExecutionReferencer referencer = context.getReference();
        DelugeExpression rangeFromExpression = fetchStatement.getFromRange();
        int startInd = Integer.parseInt(rangeFromExpression.evaluate(context).toString());
        if(startInd<0){
            referencer.getResultant().fileError(103, "dynamicCriteriaExcep", "sqlNegativeRangeError", rangeFromExpression.getLine());
        }
        int numberOfObj = -1;
        LOGGER.log(Level.SEVERE,"::::::::::: Start index of Fetch Range = {0}",new String[]{String.valueOf(startInd)});
        DelugeExpression rangeToExpression = fetchStatement.getEndRange();
        if (rangeToExpression!=null) {
            int endInd = Integer.parseInt(String.valueOf(rangeToExpression.evaluate(context)));
            if(endInd<0){
                referencer.getResultant().fileError(103, "dynamicCriteriaExcep", "sqlNegativeRangeError", rangeToExpression.getLine());
            }
            numberOfObj = endInd - startInd + 1;
            if(startInd>endInd){
                LOGGER.log(Level.SEVERE,":::Start index greater than End index :: Start index = {0} :: End index = {1} :: Number of Objects = {2}", new Object[] {startInd,endInd,numberOfObj});
            }
        }
	LOGGER.log(Level.SEVERE,"::::::::::: Start index of Fetch Range = {0},Number of Objects= {1}",new Object[]{startInd,numberOfObj});
        return new Range(startInd, numberOfObj);
    }
    
    /**
     * Sets the range on a batch fetch query and returns the range the caller treats as applied. A
     * script range is first checked with its row count against the user's fetch limit and then set
     * on the query; the method returns the query's earlier range, or (0, count) when it had none.
     * Without a script range, the query gets (0, range limit) from the user's execution details,
     * and that range is returned.
     */
    public static Range setBatchRangeUsingExpr(SelectQuery query, FetchRecordExpression expression,ExecutionContext executionContext) throws ExecutionException {
	ExecutionReferencer referencer = executionContext.getReference();
        Range rangeApplied = query.getRange();
        if(expression != null && expression.getFromRange() != null) {
            Range customRangeApplied =  getRangeFromExpr(expression,executionContext);
            referencer.getSystemProperties().getUserExecutionDetails().checkFetchRecordRange(customRangeApplied.getNumberOfObjects());
            query.setRange(customRangeApplied);
            if(rangeApplied == null) {
                rangeApplied = new Range(0,customRangeApplied.getNumberOfObjects());
            }
        } else {
            rangeApplied = new Range(0, referencer.getSystemProperties().getUserExecutionDetails().getRangeLimit());
            query.setRange(rangeApplied);
        }
        return rangeApplied;
    }


    /**
     * Maps sort columns to CPA sort fields, one per column and in order. Any multi-select or
     * multi-select users sort field makes the whole result null. Lookups and subforms sort by
     * their referenced display field through a one-step relationship path, and an entry stays null
     * when that field is not found; other related fields sort by the field itself. Composite
     * fields sort by their form's ID component. Exceptions in the related branch are logged and
     * rethrown.
     */
    public static SortField[] returnCpaSortfields(FetchRecordExpression.SortColumn[] sortColumns, NView parentNView) throws Exception {
        SortField[] sortfields = new SortField[sortColumns.length];
         for (int childInd = 0; childInd < sortColumns.length; childInd++) {
            FetchRecordExpression.SortColumn sortChild = sortColumns[childInd];
            NViewComponent nviewCompDetail = null;
            nviewCompDetail = parentNView.getNViewCompDetail(sortChild.getSortFieldId());
            if (nviewCompDetail.isMultiSelectComponent() || nviewCompDetail.isMultiSelectUsersField()) {
                return null;
            }
            SortField sortfield = null;
            if (Util.isRelatedComponent(nviewCompDetail)) {
                try {
                    if (nviewCompDetail.isLookup() || nviewCompDetail.isSubForm()) {
                        NView refNView = nviewCompDetail.getRefNView();
                        NViewComponent refcomp = refNView.getNViewCompDetail(nviewCompDetail.getRefNViewComp());
                        if (refcomp != null) {
                            RelationshipPath relpath = RelationshipPath.getInstance(new Long[] { nviewCompDetail.getComponentID() });
                            FormField formfield = FormField.getInstance(relpath, refcomp.getComponentID());
                            sortfield = SortField.getInstance(formfield, sortChild.isAsc());
                        }
                    } else {
                        FormField formfield =FormField.getInstance(nviewCompDetail.getComponentID());
                        sortfield = SortField.getInstance(formfield, sortChild.isAsc());
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE,"::::Fetch of PKs failed using CPA ::::",e);
                    throw e;
                }
            } else {
                if(nviewCompDetail.isGroupField()) {
                    NView parentnview = nviewCompDetail.getNView();
                    nviewCompDetail = parentnview.getNViewCompDetail("ID");
                }
                FormField formField = FormField.getInstance(nviewCompDetail.getComponentID());
                sortfield = SortField.getInstance(formField, sortChild.isAsc());
            }
            sortfields[childInd] = sortfield;
        }
        return sortfields;
    }

    /**
     * Builds a sort column, not for criteria and in the default criteria context.
     */
    private static Column constructColumnObj(Query qry, NView parentNView, DelugeExpression expression,ExecutionContext context) {
        return constructColumnObj(qry, parentNView, expression, false,CriteriaUtil.CriteriaContext.DELUGE, context);
    }

    /**
     * Builds the Column that an expression refers to, adding to a read query the joins needed to
     * reach it. A dot expression starts with a component ID: a composite field joins its group
     * table under compID_ plus the table name, and a related field joins the relation and
     * referenced tables, walking further IDs and joining composite hops on the way. The final
     * component adds its own joins when it is related or multi-file, or returns a client column
     * for multi-select users fields and, under FILTER, link fields.
     */
    static Column constructColumnObj(Query qry, NView parentNView, DelugeExpression fieldExpression, boolean isCriteria, CriteriaUtil.CriteriaContext criteriaContext,ExecutionContext executionContext) {
        if (fieldExpression instanceof FirstNodeExpression) {
            fieldExpression = ((FirstNodeExpression) fieldExpression).getExpression();
            //formName.value
        }
        ExecutionReferencer referencer = executionContext.getReference();
        String tableName = parentNView.getTableName();
        String baseTableName = tableName;
        // All aliases start as the form's table name. Each join below moves baseTableAlias to the
        // previous child alias, so chained joins link alias to alias.
        String baseTableAlias = tableName;
        String childTableAlias = baseTableName;
        StringBuilder aliasCompID = new StringBuilder();
        NViewComponent parentComponent = null, nviewCompDetail = null;
        Member endlessValueNode = null;
        if (fieldExpression instanceof DotExpression) {
            endlessValueNode = ((DotExpression) fieldExpression).getChild(0);
            Long compID = Long.valueOf(endlessValueNode.getText());
            nviewCompDetail = getNViewCompDetail(parentNView, compID);
            parentComponent = nviewCompDetail;
            if (nviewCompDetail.isGroupField()) {
                aliasCompID = new StringBuilder(compID + "_");
                baseTableName = nviewCompDetail.getRefNViewTableName();
                childTableAlias = aliasCompID + baseTableName;
                addJoin(qry, tableName, baseTableAlias, baseTableName, childTableAlias, new String[] { nviewCompDetail.getColumnName() }, new String[] { nviewCompDetail.getRefNViewPK() });
                endlessValueNode = endlessValueNode.getChild(0);
		//formName.lookup.field -- gets a join to get the table and column
            } else if (Util.isRelatedComponent(nviewCompDetail)) {
                String relTableName = nviewCompDetail.getRelTableName();
                String relAlias = relTableName;
                NView refNView = nviewCompDetail.getRefNView();
                int totalPaths = endlessValueNode.getChildCount() - 1;
                // The prefix compID_ is added when the path goes on past one more field, when the
                // lookup is aliased, or when the next field is itself related. Because addJoin
                // skips an alias it already has, this keeps joins of the same table reached
                // through different components apart.
                if ((totalPaths > 1) || nviewCompDetail.isAliasedLookup() || Util.isRelatedComponent(nviewCompDetail.getRefNView().getNViewCompDetail(Long.valueOf(endlessValueNode.getChild(0).getText())))) {
                    aliasCompID.append(compID).append("_");
                }
                baseTableName = refNView.getTableName();
                childTableAlias = aliasCompID + baseTableName;
                String refNviewPk = refNView.getPk();
                // A self lookup joins through its own relation key column instead of the
                // referenced form's primary key.
                if (nviewCompDetail.isSelfLookUp()) {
                    refNviewPk = nviewCompDetail.getSelfLookUpRelPK();
                }
                // The joins go from the base table to the relation table on the parent form's key,
                // then from the relation table to the referenced table on the referenced key.
                addJoin(qry, tableName, baseTableAlias, relTableName, relAlias, new String[] { parentNView.getPk() }, new String[] { parentNView.getPk() });
                addJoin(qry, relTableName, relAlias, baseTableName, childTableAlias, new String[] { refNviewPk }, new String[] { refNView.getPk() });
                // totalPaths is the child count minus one, which leaves the last child for the
                // final step: for children [20, 30], only 20 is walked here and 30 is resolved
                // below.
                for (int pathInd = 0; pathInd < totalPaths; pathInd++) {
                    compID = Long.valueOf(endlessValueNode.getChild(pathInd).getText());
                    nviewCompDetail = nviewCompDetail.getNextComponent(compID);
                    tableName = baseTableName;
                    baseTableAlias = childTableAlias;
                    if (nviewCompDetail.isGroupField()) {
                        aliasCompID.append(compID).append("_");
                        baseTableName = nviewCompDetail.getRefNViewTableName();
                        childTableAlias = aliasCompID + baseTableName;
                        parentComponent = nviewCompDetail;
                        addJoin(qry, tableName, baseTableAlias, baseTableName, childTableAlias, new String[] { nviewCompDetail.getColumnName() }, new String[] { nviewCompDetail.getRefNViewPK() });
                    }
                    if (nviewCompDetail.isUsersField()) {
                        return referencer.getExternal().constructColumnObjectForCustomField((SelectQuery) qry, nviewCompDetail, isCriteria);
                    }
                }
                // After the walk, later lookups of the final field use the referenced form of the
                // last component reached.
                parentNView = nviewCompDetail.getRefNView();
                endlessValueNode = endlessValueNode.getChild(totalPaths);
            } else if (nviewCompDetail.isCustomField() && qry.isRead()) {
                // A custom field read by a select query gets its column from the client.
                return referencer.getExternal().constructColumnObjectForCustomField((SelectQuery) qry, nviewCompDetail, isCriteria);
            }
        }
        // compName is the text of a ReferenceIDExpression or of the remaining member. Reference
        // IDs are parsed as component IDs, and anything else is looked up by name.
        String compName = fieldExpression instanceof ReferenceIDExpression ? ((ReferenceIDExpression) fieldExpression).getText() : (endlessValueNode != null ? endlessValueNode.getText() : null);
        if ((fieldExpression instanceof ReferenceIDExpression) || (endlessValueNode != null && endlessValueNode.isReferenceID())) {
            nviewCompDetail = ((nviewCompDetail != null) ? nviewCompDetail.getNextComponent(Long.valueOf(compName)) // No I18N
                    : parentNView.getNViewCompDetail(Long.valueOf(compName)));
        } else {
            LOGGER.log(Level.SEVERE,"::get criteria text::{0}", new Object[] { compName });
            nviewCompDetail = (nviewCompDetail != null ? nviewCompDetail.getNextComponent(compName) : parentNView.getNViewCompDetail(compName)); // No I18N
        }
        if (Util.isRelatedComponent(nviewCompDetail)) {
            tableName = baseTableName;
            baseTableAlias = childTableAlias;
            String relTableName = nviewCompDetail.getRelTableName();
            String relAlias = relTableName;
            // With CPA limitations on, a multi-select field reached through a multi-select parent
            // is logged, turns on context logging and files error 102.
            if (executionContext.isCpaCriteriaLimitationsEnabled() && parentComponent != null && (parentComponent.isMultiSelectComponent() || parentComponent.isMultiSelectUsersField()) && (nviewCompDetail.isMultiSelectComponent() || nviewCompDetail.isMultiSelectUsersField())) {
                executionContext.setLoggingEnabled(true);
                Long appID = referencer.getRunTimeApp() != null ? referencer.getRunTimeApp().getAppID() : null;
                LOGGER.log(Level.SEVERE,"::DELUGE::MULTIDOTMULTI:: parentcomp= {0}::{1}::::childcomp={2}::{3} :::: FileID ={4} :: AppID = {5} :: ", new Object[] { parentComponent.getComponentID(), parentComponent.getLinkName(), nviewCompDetail.getComponentID(), nviewCompDetail.getLinkName(), referencer.getFileID(), appID });
                ErrorConstants.fileError(102, "criMultiSelectREstrict", "criMultiSelectREstrict", new String[] { ""},fieldExpression.getLine());
            }
	    //formName.lookupfield.lookupfield2.field
            if (nviewCompDetail.isAliasedLookup()) {
                // An aliased lookup adds its own ID to the alias prefix, and after an aliased
                // parent the relation table's alias takes the prefix as well.
                aliasCompID.append(nviewCompDetail.getComponentID()).append("_");
            }
            NView refNView = nviewCompDetail.getRefNView();
            baseTableName = refNView.getTableName();
            childTableAlias = aliasCompID + baseTableName;
            String relTablePk = refNView.getPk();
            if (nviewCompDetail.isSelfLookUp()) {
                relTablePk = nviewCompDetail.getSelfLookUpRelPK();
            }
            if (parentComponent != null && parentComponent.isAliasedLookup()) {
                relAlias = aliasCompID + relTableName;
            }
            addJoin(qry, tableName, baseTableAlias, relTableName, relAlias, new String[] { parentNView.getPk() }, new String[] { parentNView.getPk() });
            addJoin(qry, relTableName, relAlias, baseTableName, childTableAlias, new String[] { relTablePk }, new String[] { refNView.getPk() });
        }else if(nviewCompDetail.isMultiFileComponent()){
            // A multi-file field joins its nested form's table, aliased by its plain name, on the
            // parent form's key. The column below uses aliasCompID plus that table name.
            tableName = baseTableName;
            baseTableAlias = childTableAlias;
            String relTableName = nviewCompDetail.getNestedFormCompBean().getNView().getTableName();
            String relAlias = relTableName;
            NView refNView = nviewCompDetail.getNestedFormCompBean().getNView();
            baseTableName = refNView.getTableName();
            childTableAlias = aliasCompID + baseTableName;
            addJoin(qry, tableName, baseTableAlias, relTableName, relAlias, new String[] {parentNView.getPk()}, new String[] { parentNView.getPk() });
        } else {
            // Multi-select users fields, and link fields in FILTER criteria, get their column from
            // the client instead of a plain table column.
            if (nviewCompDetail.isMultiSelectUsersField()) {
                LOGGER.log(Level.SEVERE, "::Multi select criteria ::{0}", nviewCompDetail.getComponentID());
                if (parentComponent != null && parentComponent.isMultiSelectComponent()) {
                    executionContext.setLoggingEnabled(true);
                    LOGGER.log(Level.SEVERE, "::DELUGE::MULTIDOTMULTIUSER::");
                }
                return referencer.getExternal().constructColumnObjectForMultiselectUserField((SelectQuery) qry, parentComponent, nviewCompDetail);
            }
                if (nviewCompDetail.isLinkField() && CriteriaUtil.CriteriaContext.FILTER.equals(criteriaContext)) {
                return referencer.getExternal().constructColumnObjForLinkField((SelectQuery) qry, parentNView, nviewCompDetail, parentComponent);
            }	
        }
        // The column is read under the last child alias; multi-file fields use their nested form's
        // column name.
        Column columnObj = new Column(childTableAlias,nviewCompDetail.isMultiFileComponent() ? nviewCompDetail.getNestedFormCompBean().getColumnName() : nviewCompDetail.getColumnName());
        // Criteria columns also have their data type set through QueryUtil using baseTableName.
        if (isCriteria) {
            QueryUtil.setColumnDataType(columnObj, baseTableName);
        }
        return columnObj;
    }

    /**
     * Adds a join from tableName (under tableAlias) to childTableName (under childAlias), matching
     * the two column arrays position by position. Only read queries get joins, and an alias
     * already in the query is not joined again, so repeated calls for the same path add nothing.
     */
    private static void addJoin(Query qry, String tableName, String tableAlias, String childTableName, String childAlias, String[] baseTableColumns, String[] referencedTableColumns) {
        if (qry.isRead()) {
            SelectQuery selQry = (SelectQuery) qry;
            if (!selQry.isTableInJoin(childAlias)) {
	        Join refJoin = new Join(new com.adventnet.ds.query.Table(tableName, tableAlias), new com.adventnet.ds.query.Table(childTableName, childAlias), baseTableColumns, referencedTableColumns, 1);
                selQry.addJoin(refJoin);
            }
        }
    }
    /**
     * Gives a short text for an argument expression: a leaf's text, the first member's text of a
     * dot expression, or an arithmetic expression's operator type as text. Any other kind of
     * expression gives null.
     */
    public static String getTextOfExpression(DelugeExpression expression) {
    	String arg = null;
        if(expression instanceof NoChildExpression) {
		    NoChildExpression noChildExpression = (NoChildExpression)expression;
		    arg = noChildExpression.getText();
	    }else if(expression instanceof DotExpression){
            DotExpression dotExpression = (DotExpression)expression;
            Member member = dotExpression.getChild(0);
            arg = member != null ? member.getText() : null;
	    } else if(expression instanceof ArithmeticExpression) {
		    arg = String.valueOf(((ArithmeticExpression)expression).getOperatorType());
	    }
        return arg;
    }
    
}
