/*
 * Fetches the value of one field from the records matched by the inherited form, criteria, range
 * and sort settings, rather than just their primary keys. For the 1.1 engine the work is handed to
 * DSFetchUtil.getEvalData; otherwise a query is built through ExpressionUtil, run through the
 * reference's query interface, and the field's values are read from the result map, which is keyed
 * by table name. Depending on the component kind, the result is a single value, a list, an empty
 * list, null, or a ValueInterface that also carries the main form's primary keys and the fetched
 * related records.
 */
package com.zoho.deluge.execute.expression;

import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.execute.DSFetchUtil;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FetchFieldDataExpression extends FetchRecordExpression {
    private static final Logger LOGGER = Logger.getLogger(FetchFieldDataExpression.class.getName());
    /**
     * Id of the component within the fetched form whose data is returned; it is resolved against
     * the form's NView at evaluation time.
     */
    private Long formComponentId;
    /**
     * Optional id of a component inside the related or nested form; when it is non-null, values
     * are read from that component instead of the main one, and no ValueInterface wrapper is
     * built.
     */
    private Long subFormComponentId;

    protected FetchFieldDataExpression() {
    }

    public FetchFieldDataExpression(int lineNumber, FetchRecordInfo fetchRecordInfo, Long formComponentId, Long subFormComponentId) {
        super(lineNumber, fetchRecordInfo);
        this.formComponentId = formComponentId;
        this.subFormComponentId = subFormComponentId;
    }

    public Long getFormComponentId() {
        return formComponentId;
    }

    public Long getSubFormComponentId() {
        return subFormComponentId;
    }

    @Override
    public Object evaluate(ExecutionContext executionContext) {
        // The raw fetched value is passed through the newline-replacement helper before it is
        // returned to the caller.
        return ExpressionUtil.oldAndNewModelForNewLineReplacement(executionContext, evaluateFetchFieldData(executionContext), 3, false, getLine());
    }

    private Object evaluateFetchFieldData(ExecutionContext executionContext) {
        ExecutionReferencer reference = executionContext.getReference();
        boolean isGetAll = executionContext.isGetAll();
        // The 1.1 path files error 104 on an SQLException; any other exception is only logged.
        // Both cases return null.
        if (reference.isDelugeVersion1_1()) {
            try {
                return DSFetchUtil.getEvalData(this, isGetAll, executionContext);
            } catch (SQLException ex) {
                LOGGER.log(Level.SEVERE, "SQLException:", ex);
                ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", getLine());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while evalfetchfieldData: ", e);
            }
            return null;
        } else {
            try {
                NView refForm = reference.getSymbolTable().getNView(getFormId());
                NViewComponent nviewComp = refForm.getNViewCompDetail(getFormComponentId());
                Query qry = null;
                HashMap<String, EntitySet> resultSet = null;
                try {
                    // The second argument is the negation of the get-all flag, whereas the plain
                    // record fetch passes false here.
                    qry = ExpressionUtil.getExecutableQuery(this, !isGetAll, executionContext);
                    resultSet = reference.getQueryInterface().fetchRecords(qry, reference);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "COMBINED VALUE::EXEC QUERY:::: ", ex);
                    // The exception is rethrown after logging so the outer handlers decide the
                    // result: an SQLException files error 104 and anything else yields null.
                    throw ex;
                }
                String tableName = qry.getTable().getTableName();
                // The main form's table name is kept because the related, nested or group values
                // below are read starting from the main form's entities.
                String parentTable = tableName;
                List<Long> mainFormPKs = null;
                // Multi-file fields read from the nested form's table, while related and group
                // fields read from the referenced form's table.
                if (nviewComp.isMultiFileComponent()) {
                    tableName = nviewComp.getNestedFormCompBean().getNView().getTableName();
                } else if (Util.isRelatedComponent(nviewComp) || nviewComp.isGroupField()) {
                    tableName = nviewComp.getRefNViewTableName();
                }
                EntitySet entitySet = resultSet.get(tableName);
                //stats Table
                try {
                    // These checks only log oversized result sets, and any failure in them is
                    // swallowed so that gathering stats cannot break the fetch.
                    if (entitySet != null && entitySet.hasEntity()) {
                        int size = entitySet.getEntityElements() == null ? 0 : entitySet.getEntityElements().size();
                        if (size > 5000) {
                            LOGGER.log(Level.SEVERE, "pks fetched for getall2::: element size exceeds 5000 :: size :: {0} ", size);
                        }
                        if (size > 10000) {
                            LOGGER.log(Level.SEVERE, "pks fetched for getall2::: element size exceeds 10000 :: size :: {0} ", size / 5000);
                        }
                        if (size > 25000) {
                            LOGGER.log(Level.SEVERE, "pks fetched for getall2::: element size exceeds 25000 :: size :: {0} ", size / 5000);
                        }
                    }
                } catch (Exception z) {
                    LOGGER.log(Level.SEVERE, "Error Occured while taking Stats");
                }
                List values = null;
                if (entitySet != null && entitySet.hasEntity()) {
                    List<Entity> entities = null;
                    // For a group field, the values are rebuilt from the main form's entities into
                    // their ordered composite parts, and a ValueInterface holding both the values
                    // and the main form's primary keys is returned.
                    if (nviewComp.isGroupField()) {
                        ValueInterface valObj = LocalValueObject.getInstance(nviewComp.getNView());
                        valObj.setNViewComponent(nviewComp);
                        valObj.setPKs(entitySet.getPKs());
                        EntitySet parentEntitySet = resultSet.get(parentTable);
                        entities = parentEntitySet.getEntity(parentEntitySet.getPKs());
                        List<Entity> Group_Entities = ExpressionUtil.getCompositeFieldEntities(entities, nviewComp, false, reference);
                        values = ExpressionUtil.getCompositeFieldsInOrder(Group_Entities, nviewComp, reference);
                        valObj.setValue(values);
                        valObj.setLookupFieldValues(values);
                        mainFormPKs = parentEntitySet.getPKs();
                        valObj.setMainFormPKs(mainFormPKs);
                        return valObj;
                    } else {
                        boolean hasSecondRefComp = false;
                        // For related and multi-file fields, each fetched main-form entity is
                        // followed to its linked records: the link column holds either a list of
                        // keys or a single key, and any other value, such as a missing column, is
                        // skipped.
                        if (Util.isRelatedComponent(nviewComp) || nviewComp.isMultiFileComponent()) {
                            NView refNView = nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getNView() : nviewComp.getRefNView();
                            EntitySet parentEntitySet = resultSet.get(parentTable);
                            List<Long> mainFormFetchedPks = resultSet.get(parentTable).getFetchedPKs();
                            NViewComponent secRefComp = null;
                            if (getSubFormComponentId() != null) {
                                hasSecondRefComp = true;
                                Long refCompID = getSubFormComponentId();
                                secRefComp = refNView.getNViewCompDetail(refCompID);
                            }
                            List<Entity> parentEntities = parentEntitySet.getEntity(mainFormFetchedPks);
                            entities = new ArrayList<>();
                            Iterator<Entity> iter = parentEntities.iterator();
                            while (iter.hasNext()) {
                                Entity entity = iter.next();
                                Object iterVal = null;
                                if (nviewComp.isMultiFileComponent()) {
                                    // Multi-file links are read from the column named by the
                                    // nested form's primary key.
                                    iterVal = entity.getValue(nviewComp.getNestedFormCompBean().getNView().getPk());
                                } else {
                                    iterVal = entity.hasColumn(nviewComp.getRelTableName()) ? entity.getValue(nviewComp.getRelTableName()) : null;
                                }

                                if (iterVal instanceof List) {
                                    List<Long> listPKs = (List) iterVal;
                                    entities.addAll(ExpressionUtil.getEntities(refNView, listPKs, false, reference));
                                } else if (iterVal instanceof Long) {
                                    // A single key is resolved through the runtime app's form
                                    // entity set rather than through ExpressionUtil.getEntities.
                                    entities.add(reference.getRunTimeApp(refNView.getAppID()).getForm(refNView.getFormID()).getEntitySet().getEntity((Long) iterVal));
                                }
                            }
                            values = ExpressionUtil.getHandledValueFromEntities(entities, (hasSecondRefComp ? secRefComp : nviewComp), reference);
                        }
                        // For fields that are neither related nor multi-file, or when the related
                        // path produced no list, the values come straight from the fetched entity
                        // set.
                        values = values != null ? values : ExpressionUtil.getHandledValueFromEntitySet(entitySet, nviewComp, reference);
                        // An empty value list falls through to the final return of null.
                        if (!values.isEmpty()) {
                            values = nviewComp.isMultiSelectUsersField() ? ExpressionUtil.getMultiSelectUserValues(values, isGetAll) : values;
                            // Only single-valued fields outside get-all mode collapse to the first
                            // value. For example, values [a, b] on a plain text field with get-all
                            // false give a; with get-all true the whole list is returned.
                            Object val = (!isGetAll && (!nviewComp.isMultiSelectComponent() && !nviewComp.isMultiSelectUsersField() && !nviewComp.isMultiFileComponent())) ? values.get(0) : values;
                            if (nviewComp.isLookup() || nviewComp.isSubForm()) {
                                // When a secondary component is set, the plain value is returned
                                // without any lookup wrapper.
                                if (!hasSecondRefComp) {
                                    EntitySet lookupFetchedEntitySet = EntitySet.getInstance();
                                    lookupFetchedEntitySet.addEntities(entities);
                                    ValueInterface valObj = LocalValueObject.getInstance(nviewComp.getRefNView());
                                    valObj.setValue(val);
                                    valObj.setNViewComponent(nviewComp);
                                    mainFormPKs = resultSet.get(parentTable).getPKs();
                                    valObj.setMainFormPKs(mainFormPKs);
                                    valObj.setPKs(lookupFetchedEntitySet.getPKs());
                                    // Maps each fetched lookup record's value, taken from the
                                    // referenced component's column, to its primary key inside
                                    // valObj.
                                    ExpressionUtil.addValuesVsPks(lookupFetchedEntitySet, nviewComp.getRefNView().getNViewCompDetail(nviewComp.getRefNViewComp()).getColumnName(), valObj, reference);
                                    valObj.setLookupFieldValues(values);
                                    return valObj;
                                }
                            }
                            return val;
                        }
                    }
                } else if (nviewComp.isLookup() || !nviewComp.isMultiSelectComponent() && (!isGetAll || !nviewComp.isSelectComponent())) {
                    if (nviewComp.isMultiSelectComponent()) {
                        LOGGER.log(Level.SEVERE, "multiselect return null");
                    }
                } else {
                    return new ArrayList<>();
                }
                return null;
            } catch (SQLException sex) {
                LOGGER.log(Level.SEVERE, "SQLException:", sex);
                ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", getLine());
                return null;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception due to corrupted criteria : Migration : " + e.getMessage(), e);
                return null;
            }
        }
    }
}
