package com.zoho.deluge.execute;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.FunctionColumn;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.SelectColumn;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.Table;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;

/**
 * Evaluates aggregate and conditional expressions from a parsed Deluge syntax tree, reading form
 * data through the execution reference.
 */
public class EvalExpression {
    ExecutionReferencer reference = null;
    private static final Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());
    /**
     * Static, so this one flag applies to every instance. It switches the "if" function between
     * lenient and strict checks of the condition.
     */
    public static boolean isDreSpecific;

    private Object evaluateAggregate(CommonTree aggregateTree) {
        // block aggregate functions restricted in execution
        try {
            // This check sits outside the main try, so a restricted function fails at once. The
            // exception gets the aggregate's line and is rethrown, not passed to fileError.
            getReference().getExecutionRestrictions().validateRestrictFunction(aggregateTree.getChild(0).getText().toUpperCase(), "AGGREGATEFUNCTION", null, aggregateTree.getLine());
        } catch (ExecutionException ex) {
            ex.setLine(aggregateTree.getLine());
            throw ex;
        }

        // Version 1.1 scripts hand the whole aggregate to DSFetchUtil. Errors other than SQL
        // errors are only logged, and the result is then null.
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
                // Values come from the entities held in memory only when a runtime form exists,
                // the field belongs to it and no criteria is given. In every other case the
                // database is queried.
                if (getReference().getRunTimeForm() != null && getSymbolTable().getNView(getReference().getRunTimeForm().getFormID()).hasNViewComp(fcid) && criteriaTree == null) {
                    form = getSymbolTable().getNView(getReference().getRunTimeForm().getFormID()).getNViewCompDetail(fcid).getRefNView();
                    ValueInterface valObj = (ValueInterface) getFieldValue(fcid);
                    List<Long> pks = valObj.getPKs();
                    List<Entity> subEntities = getReference().getRunTimeApp(form.getAppID()).getForm(form.getFormID()).getEntitySet().getCurrentEntityList(pks);
                    // COUNT with no field argument counts the sub-entities directly and never
                    // reads a component.
                    if (nviewCompID == null && functionName.equals("COUNT")) {
                        vals.add(subEntities.size());
                    } else {
                        nviewComp = form.getNViewCompDetail(nviewCompID);
                        for (Entity entity : subEntities) {
                            // Lookup fields are read by their relation table name and other fields
                            // by their column name.
                            Object value = entity.getValue(nviewComp.isLookup() ? nviewComp.getRelTableName() : nviewComp.getColumnName());
                            // A list value is flattened into the inputs. A UniqueValueHolder
                            // counts as one null entry. A Double is turned into a BigDecimal and
                            // handled per field before it is aggregated.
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
                        // After this call, vals holds the aggregated result rather than the raw
                        // entity values.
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
                    // MEDIAN needs two queries. The first counts the rows, and that count decides
                    // which middle rows the second query fetches.
                    if (functionName.equals("MEDIAN")) {
                        qry = getAggregateQueryObj(aggregateTree, "count");
                        try {
                            int cnt = Integer.parseInt(((List) fireQuery(qry)).get(0).toString());
                            qry = getMedianQryObj(aggregateTree, cnt);
                        } catch (SQLException ex) {
                            LOGGER.log(Level.SEVERE, "::SQLException while agg-median: {0}", ex.getMessage());
                        }
                    } else {
                        qry = getExecutableQuery(aggregateTree, null, false);
                    }
                    vals = (List) fireQuery(qry);
                }
                List<Object> values = new ArrayList<Object>();
                // Only MAXIMUM, MINIMUM and DISTINCT return stored field values, so only they go
                // through per-field handling. Computed results such as SUM or COUNT are left as
                // they are.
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
                        // Every null is removed, not just the first one, so DISTINCT never holds
                        // null entries.
                        values.removeAll(Collections.singleton(null));
                        returnVal = values;
                    }
                    loggersForGetallAndDistinct(values.size(), "INLINE_FETCH", nviewComp != null ? nviewComp.getComponentType() : -444, functionName, ConstantsUtil.fetchFieldsLoggers.FIELD.getDescription());
                    return returnVal;
                } else {
                    if (values.size() == 0) { // no values
                        returnVal = null;
                    } else if (values.size() == 1) {
                        returnVal = values.get(0);
                        // A single null SUM means no non-null values were found. The result is 0.0
                        // for DECIMAL fields, 0 for BIGINT fields and null otherwise, and typeCast
                        // is skipped.
                        if (returnVal == null && functionName.equals("SUM")) {
                            if (nviewComp.getDataType().equalsIgnoreCase(DataTypes.DelugeType.DECIMAL.getTypeAsString())) {
                                return 0.0;
                            } else if (nviewComp.getDataType().equalsIgnoreCase(DataTypes.DelugeType.BIGINT.getTypeAsString())) {
                                return 0;
                            } else {
                                return null;
                            }
                        }
                        // COUNT is never cast to DECIMAL, even when its value looks decimal.
                        // Numeric values become BIGINT.
                        if (DataTypes.isDecimal(returnVal) && !functionName.equals("COUNT")) {
                            returnVal = (Object) typeCast(returnVal, DataTypes.DelugeType.DECIMAL);
                        } else if (DataTypes.isNumeric(returnVal)) {
                            returnVal = (Object) typeCast(returnVal, DataTypes.DelugeType.BIGINT);
                        }
                    } else if (functionName.equals("MEDIAN")) {
                        if (nviewComp.getDataType().equals(DataTypes.DelugeType.DECIMAL.getTypeAsString())) {
                            returnVal = new BigDecimal((new BigDecimal(values.get(0).toString()).doubleValue() + new BigDecimal(values.get(1).toString()).doubleValue()) / 2);
                            returnVal = reference.getExternal().getHandledValue(nviewComp, returnVal);

                        } else {
                            String str = Integer.toString((Integer.parseInt(values.get(0).toString()) + Integer.parseInt(values.get(1).toString())) / 2);
                            if (str.contains(".")) {
                                returnVal = (Object) new BigDecimal(str);
                            } else {
                                returnVal = (Object) Integer.parseInt(str);
                            }
                        }
                    } else {
                        returnVal = values;
                    }
                }
            } else {

                // The argument is not a form field reference, so it is looked up by name as a
                // value object in the workflow result. Its records are then aggregated by their
                // PKs.
                returnVal = evaluateAggregate(aggregateTree, functionName, getWFResult().getValueObject(doTree.getChild(0).getText()));
            }

            if ((functionName.equals("SUM") || functionName.equals("DISTINCT")) && returnVal == null) {
                LOGGER.log(Level.SEVERE, "Aggregate Tasks null Cases :: function name :: {0}", functionName);
            }
        } catch (SQLException sex) {
            LOGGER.log(Level.SEVERE, "SQLException:", sex);
            ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", aggregateTree.getLine());
        } catch (ExecutionException ex) {
            fileError(ex);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
        }
        return returnVal;
    }

    /**
     * Aggregates over the records whose PKs the value object holds, using one SelectQuery limited
     * to those PKs. MEDIAN uses a count query and then a sorted query.
     */
    private Object evaluateAggregate(CommonTree aggregateTree, String functionName, ValueInterface vObj) throws Exception {

        boolean pkFetchRestrictionEnabled = getReference().getExternal().isPKRestrictionEnabled();
        int maxStatementLimit = getReference().getSystemProperties().getMaxWorkflowStatementLimit();
        Object returnVal = null;
        int eleSize = vObj.getPKs() == null ? 0 : vObj.getPKs().size(); // fetch restricted if pk count exceeds the workflow statement limit
        // Reported only when PK restriction is enabled and the PK count is above the workflow
        // statement limit.
        if (pkFetchRestrictionEnabled && eleSize > maxStatementLimit) {
            ErrorConstants.fileError(111, "fetchExcepErr", "ErrorWhileFetchingMaxPK", new String[]{functionName}, aggregateTree.getLine());
        }
        try {
            // The statistics logging is wrapped in its own try, so a failure here never stops the
            // aggregate.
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

        // With no PKs, COUNT gives 0 and functions other than SUM give null. SUM continues so its
        // empty result can depend on the field's data type.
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
        // Limits the query to rows whose primary key is among the value object's PKs.
        Criteria cri = new Criteria(new Column(nview.getTableName(), nview.getPk()), vObj.getPKs().toArray(), 8);

        if (argTree != null && argTree.getChildCount() > 0) { //add the column
            nViewComp = nview.getNViewCompDetail(Long.parseLong(argTree.getChild(0).getText()));
            if (nViewComp != null && nViewComp.isMultiSelectComponent()) {
                LOGGER.log(Level.SEVERE, "multiselect agg check");
            }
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

            // A related field's values live in a child table. The query joins base table to
            // relation table to child table and aggregates the child column. The isTableInJoin
            // checks keep each join from being added twice.
            if (Util.isRelatedComponent(nViewComp)) {
                String baseTableName = nview.getTableName();
                String[] refCols = {nview.getPk()};
                String relTableName = nViewComp.getRelTableName();
                String childTableName = nViewComp.getRefNViewTableName();
                String[] childCol = {nViewComp.getRefNViewPK()};
                String refColumnName = nViewComp.getColumnName();
                if (!selQry.isTableInJoin(relTableName)) {
                    selQry.addJoin(new Join(baseTableName, relTableName, refCols, refCols, 1));
                }
                if (!selQry.isTableInJoin(childTableName)) {
                    selQry.addJoin(new Join(nViewComp.getRelTableName(), childTableName, childCol, childCol, 1));
                }
                // For MEDIAN this first query only counts rows. The real values are fetched below.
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
            // The query is rebuilt from the base table, sorted ascending on the field, and limited
            // to the middle rows. A count of 4 gives start 2 and 2 rows; a count of 5 gives start
            // 3 and 1 row.
            if (functionName.equals("MEDIAN")) {
                try {
                    int cnt = Integer.parseInt(((List) fireQuery(selQry)).get(0).toString());
                    selQry = new SelectQuery(new Table(nview.getTableName()));
                    Column col = new Column(nview.getTableName(), nViewComp.getColumnName());
                    // The extra condition is joined to cri, which is set on the rebuilt query
                    // below.
                    cri = cri.and(new Criteria(col, null, 1));
                    selQry.addSelectColumn(new SelectColumn(new Table(nview.getTableName()), nViewComp.getColumnName()));
                    selQry.addSortColumn(new SortColumn(col, true));
                    if (cnt % 2 == 0) {
                        selQry.setRange(new Range(cnt / 2, 2));
                    } else {
                        selQry.setRange(new Range((cnt / 2 + 1), 1));
                    }
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "::SQLException while agg-median: {0}", ex.getMessage());
                }
            }
        } else { //count(*) case
            funcCol = new FunctionColumn(Util.getSQLFunc(functionName), selQry.getTable());
            selQry.addSelectColumn(funcCol);
        }

        // Set after the MEDIAN rebuild, so the PK criteria, plus any added condition, applies to
        // the query that is actually run.
        selQry.setCriteria(cri);

        // Resolved again here only for the per-field handling of MAXIMUM, MINIMUM and DISTINCT
        // values.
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
            // DISTINCT never holds null entries. The non-null values are returned as a list.
            values.removeAll(Collections.singleton(null));
            loggersForGetallAndDistinct(values.size(), "FETCH_VARIABLE", nviewComp != null ? nviewComp.getComponentType() : -444, functionName, ConstantsUtil.fetchFieldsLoggers.FIELD.getDescription());
            return values;
        } else {
            if (values.size() == 0) { // no values
                returnVal = null;
            } else if (values.size() == 1) {
                returnVal = values.get(0);
                if (DataTypes.isDecimal(returnVal)) {
                    returnVal = (Object) typeCast(returnVal, DataTypes.DelugeType.DECIMAL);
                } else if (DataTypes.isNumeric(returnVal)) {
                    returnVal = (Object) typeCast(returnVal, DataTypes.DelugeType.BIGINT);
                }
            } else if (functionName.equals("MEDIAN")) {
                if (nViewComp.getDataType().equals(DataTypes.DelugeType.DECIMAL.getTypeAsString())) {
                    returnVal = new BigDecimal((new BigDecimal(values.get(0).toString()).doubleValue() + new BigDecimal(values.get(1).toString()).doubleValue()) / 2);
                    returnVal = reference.getExternal().getHandledValue(nViewComp, returnVal);
                } else {
                    String str = Integer.toString((Integer.parseInt(values.get(0).toString()) + Integer.parseInt(values.get(1).toString())) / 2);
                    if (str.contains(".")) {
                        returnVal = (Object) new BigDecimal(str);
                    } else {
                        returnVal = (Object) Integer.parseInt(str);
                    }
                }
            } else {
                returnVal = values;
            }
        }
        return returnVal;
    }

    private Object evaluateConditionalStatement(CommonTree functionTree) {
        Object returnVal = null;
        String functionName = functionTree.getText().toLowerCase();
        CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
        CommonTree arg0 = (CommonTree) argTree.getChild(0);
        Object val = evaluateExpression(arg0);
        DataTypes.DelugeType argType = DataTypes.getObjectDataType(val, arg0.getType());
        if (functionName.equals("if")) {
            Boolean condition = false;
            // In lenient mode a boolean is used as it is, and any other non-null value counts as
            // true. Null is reported and leaves the condition false.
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
                // In strict mode the condition must have the BOOLEAN type. Anything else is
                // reported.
                if (!argType.equals(DataTypes.DelugeType.BOOLEAN)) {
                    getResultant().fileError(100, "invalidCriteriaCause", "invalidCriteriaDet", functionTree.getLine());
                }
                condition = (Boolean) val;
            }
            // Only the chosen branch is evaluated, so the other branch's side effects never run.
            if (condition) {
                returnVal = evaluateExpression((CommonTree) argTree.getChild(1));
            } else {
                returnVal = evaluateExpression((CommonTree) argTree.getChild(2));
            }

        } else if (functionName.equals("ifnull")) {
            // local value objects are checked by their lookup field values
            Object tempval = val instanceof LocalValueObject ? ((ValueInterface) val).getLookupFieldValues() : val;
            // The check uses the lookup field values, but the original value is what gets returned
            // when it is not null.
            if (tempval == null) {
                returnVal = evaluateExpression((CommonTree) argTree.getChild(1));
            } else {
                returnVal = val;
            }
        }
        return returnVal;
    }
}
