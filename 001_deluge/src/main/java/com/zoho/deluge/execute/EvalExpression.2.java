package com.zoho.deluge.execute;
import com.zoho.deluge.DotType;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.util.BuiltInUtil;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.antlr.runtime.tree.CommonTree;

public class EvalExpression {
    ExecutionReferencer reference = null;
    private static final Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());

    /**
     * Applies a list function to a lookup value object. It keeps its PK list and its lookup value
     * list in step, using valuesVsPks to go from value to PK. Only remove and sort return a value;
     * the other functions return null.
     */
    public Object valObjectListTasks(String functionName, ValueInterface valObj, Object arg, CommonTree functionTree) {

        Object returnval = null;
        List ids = new ArrayList();

        NView refForm = valObj.getReferenceForm();

        NViewComponent lookupComp = valObj.getNViewComponent();
        NViewComponent referenceComp = null;

        if (lookupComp != null) {
            referenceComp = lookupComp.getNextComponent(lookupComp.getRefNViewComp());

        } else {
            fileError(102, "mismatchDataTypeExp", "fetchedcollectionerror", new String[]{functionName}, functionTree.getLine());
        }

        String columnName = referenceComp.getColumnName();

        String refColumn = refForm.getBasedIDColumn();
        boolean isNonDefaultRef = false;
        if (!columnName.equals(refColumn)) {
            isNonDefaultRef = true;
        }

        Map valuesVsPks = valObj.getValuesVsPks();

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

        if (functionName.equalsIgnoreCase("add") || functionName.equalsIgnoreCase("addAll")) {

            List userGivenIDs = new ArrayList();
            Iterator iter = ids.iterator();
            List pkVals = valObj.getPKs();
            while (iter.hasNext()) {
                Object id = iter.next();
                // A value with a known PK adds that PK only once, while the value list keeps every
                // occurrence. valuesVsPks maps a lookup value to its PK.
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

            // Values with no known PK are looked up in the referenced table by the reference
            // column. The entities found are added to the referenced runtime form's entity set,
            // the PK list, the value-to-PK map and the value list.
            if (userGivenIDs.size() > 0) {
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
            // Only the PK and value lists are cleared; valuesVsPks is kept.
            valObj.getPKs().clear();
            valObj.getLookupFieldValues().clear();

        } else if (functionName.equalsIgnoreCase("removeAll")) {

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

            // The PK is dropped only when arg occurs at most once, because a duplicate value still
            // needs its PK. indexOf is less than lastIndexOf only for two or more occurrences; an
            // absent arg gives -1 and -1.
            boolean hasMoreOccurance = valObj.getLookupFieldValues().indexOf(arg) < valObj.getLookupFieldValues().lastIndexOf(arg);
            if (!hasMoreOccurance) {
                Iterator iter = ids.iterator();
                List<Long> pkVals = valObj.getPKs();
                while (iter.hasNext()) {
                    // ids elements are cast to Long here, so only Long arguments pass this branch.
                    Long id = (Long) iter.next();
                    if (valuesVsPks.containsKey(id)) {
                        pkVals.remove(valuesVsPks.get(id));
                    }
                }
            }
            valObj.getLookupFieldValues().remove(arg);
        } else if (functionName.equalsIgnoreCase("remove")) {
            // The index arrives as any object whose text parses as a long, for example "2" gives
            // 2.
            int index = new Long(arg.toString()).intValue();
            if (valObj.getLookupFieldValues().isEmpty()) {
                fileError(102, "invalidValueExp", "functionappiledonNullErr", new String[]{functionName}, functionTree.getLine());
            } else if (valObj.getLookupFieldValues().size() <= index) {
                fileError(102, "indexOutOfBoundsExcep", "indexGreaterMessage", new String[]{arg.toString()}, functionTree.getLine());
            }
            ids = new ArrayList();
            // arg is replaced by the value at the position, so the duplicate check and the PK
            // lookup below work on values, not on the index.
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
            // A null or true arg sorts ascending and false sorts descending. Any non-Boolean arg
            // throws ClassCastException at the cast.
            if ((arg == null) || (boolean) arg == true) {
                Collections.sort(valObj.getLookupFieldValues());
            } else {
                Collections.sort(valObj.getLookupFieldValues(), Collections.reverseOrder());
            }
            // The returned list is a copy, taken after sorting.
            returnval = new ArrayList(valObj.getLookupFieldValues());
            List pks = new ArrayList();
            // PKs are rebuilt in the new value order with each value taken once, so each PK
            // appears once. For example, values [3,1,3] sorted ascending give [1,3,3], distinct
            // [1,3], PKs [pk of 1, pk of 3]. A value missing from valuesVsPks adds a null PK.
            for (Object pk : (List<Object>) valObj.getLookupFieldValues().stream().distinct().collect(Collectors.toList())) {
                pks.add(valuesVsPks.get(pk));
            }
            valObj.getPKs().clear();
            valObj.getPKs().addAll(pks);
        }

        // After the change, the PK list is written to the current record's relation column. This
        // happens only when the lookup belongs to the current form and the value is not an old
        // value.
        if (reference.getRunTimeForm() != null) {
            RunTimeForm liveForm = reference.getRunTimeForm();
            NView nview = null;
            try {
                nview = reference.getSymbolTable().getNView(liveForm.getFormID());
            } catch (Exception e) {
                LOGGER.log(Level.INFO, e.getMessage(), e);
            }
            if (nview.hasNViewComp(lookupComp.getComponentID()) && reference.getRunTimeForm().getCurrentEntity().hasColumn(lookupComp.getRelTableName()) && !valObj.isOldValue()) {
                reference.getRunTimeForm().getCurrentEntity().addOrUpdateColumn(lookupComp.getRelTableName(), valObj.getPKs());
            }

            // A workflow variable named by the first child whose lookup values were never set
            // receives this list. An empty list is stored as null.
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
     * Fetches a field's values for an inline fetch. Version 1.1 scripts are delegated to
     * DSFetchUtil. Every failure path returns null after logging.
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
            }

            String columnName = nviewComp.getColumnName();

                    // If building or running the query threw, qry or resultSet is null here. The
                    // resulting exception reaches the outer catch, so the method returns null.
                    String tableName = qry.getTable().getTableName();
            String parentTable = tableName;

            List<Long> mainFormPKs = null;

            // tableName picks the entity set holding the field's values: the nested form's table
            // for multi-file, or the referenced table for related and group fields. parentTable
            // keeps the main form's table.
            if (nviewComp.isMultiFileComponent()) { //multi file upload component
                tableName = nviewComp.getNestedFormCompBean().getNView().getTableName();
            } else if (Util.isRelatedComponent(nviewComp) || nviewComp.isGroupField()) {
                tableName = nviewComp.getRefNViewTableName();
            }

            EntitySet entitySet = resultSet.get(tableName);

                    // start stats
                    try {
                        // This block only logs. The checks are not exclusive, so a size of 30000
                        // logs three times. The second and third messages log size / 5000 (6 for
                        // 30000), not the size itself.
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

                // A group field returns a value object whose value and lookup values are the
                // composite values in component order, plus the main-form PKs.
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
                // Values follow the main-form rows in fetched-PK order, so they can repeat. A row
                // whose reference is neither a List nor a Long adds nothing.
                if (Util.isRelatedComponent(nviewComp) || nviewComp.isMultiFileComponent()) {
                    NView refNView = nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getNView() : nviewComp.getRefNView();
                    EntitySet parentEntitySet = resultSet.get(parentTable);
                    List<Long> mainFormFetchedPks = resultSet.get(parentTable).getFetchedPKs();

                    // A third child of type 815 names a field of the referenced form, and values
                    // are read from that field instead.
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
                    values = getHandledValueFromEntities(entities, hasSecondRefComp ? secRefComp : nviewComp);
                }

                // When no values came from a related or multi-file path, values are read directly
                // from the entity set, skipping entities without the column.
                values = (values != null) ? values : getHandledValueFromEntitySet(entitySet, nviewComp);

                if (!values.isEmpty()) {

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
                                                // A single-value fetch returns the first value.
                                                // Multi-select, multi-user and multi-file fields
                                                // always return the whole list.
                                                Object val = (!isList && !nviewComp.isMultiSelectComponent() && !nviewComp.isMultiSelectUsersField() && !nviewComp.isMultiFileComponent()) ? values.get(0) : values;



                    // A lookup or subform without a sub-field is wrapped with its PKs and a
                    // value-to-PK map. This lets list tasks map values back to PKs later.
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
                // When there are no rows, a non-lookup multi-select, or a select in list mode,
                // yields an empty list. Every other case, including lookups, yields null.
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
     * Yields one value per entity, including repeats. Unlike the entity-set variant, no column
     * check is made. Multi-file fields read the nested bean's column.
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
     * Entities lacking the column are skipped, so the result can be shorter than the entity set.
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
     * Returns a value object holding the fetched PKs, with an empty list when no rows match. It is
     * null if the form lookup throws before the object is created, and setPKs is skipped if the
     * query throws afterwards.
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
                    LOGGER.log(Level.INFO, e.getMessage(), e);
                }
        return valObj;
    }

    /**
     * A variable holding a DotType returns the member named by the first child. Anything else is
     * evaluated as a fetched field value.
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
}
