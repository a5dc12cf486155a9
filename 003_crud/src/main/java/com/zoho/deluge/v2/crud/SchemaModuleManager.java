/*
 * Holds the schema of each registered table, keyed by table name in the inherited module map, and
 * turns the engine's record actions into queries run through the persistence handler. The validate
 * methods check a RecordActionBean against that schema and throw DelugeException on unknown
 * modules, fields or types. The execute methods build select, update, delete or insert queries,
 * convert the criteria tree with generateCriteria and update the usage counters. Fetched rows are
 * turned back into engine values by each column's declared type.
 */
package com.zoho.deluge.v2.crud;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.deluge.v2.core.engine.expression.ModuleManagerImpl;
import com.zoho.deluge.v2.core.engine.expression.RecordActionBean;
import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.expression.criteria.CriteriaData;
import com.zoho.deluge.v2.core.expression.criteria.CriteriaOperator;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.object.CustomModuleMeta;
import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.DelugeDateTime;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeRecord;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.table.DelugeTable;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.object.util.DelugeObjectUtil;
import com.zoho.deluge.v2.crud.mickey.PersistenceHandler;
import com.zoho.deluge.v2.crud.mickey.datatype.DelugeMickeyDO;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class SchemaModuleManager extends ModuleManagerImpl<TableMetadata> {

    /**
     * Runs every query and transaction call this class makes; it is set once, by the constructor.
     */
    PersistenceHandler persistenceHandler;

    public SchemaModuleManager(PersistenceHandler persistenceHandler) {
        // The inherited map starts empty for each manager, and addTable is the only method here
        // that fills it.
        super.moduleMap = new HashMap<>();
        this.persistenceHandler = persistenceHandler;
    }

    /**
     * Only one-element paths resolve: the single element names a column of the module, and
     * getColumn throws if that column is absent. Longer paths and unregistered modules throw.
     */
    public Class<? extends DelugeObject> getVariableReturnType(CustomModuleMeta module, String[] path) {
        if (path.length == 0) {
            throw new DelugeException("Invalid field provided");
        }

        if (path.length == 1) {
            // Check if it's a column in this table
            if (hasTable(module.getModuleName())) {
                return super.moduleMap.get(
                        module.getModuleName()).getColumn(
                                path[0]).getDataType();
            }
            throw new DelugeException("Unknown Module or variable: " + module.getModuleName());
        }

        throw new DelugeException("Unknown Module or variable: " + module.getModuleName());
    }

    public void addTable(TableMetadata tableMetadata) {
        // A table with the same name replaces the one registered before it.
        super.moduleMap.put(tableMetadata.getTableName(), tableMetadata);
    }

    /**
     * Only the first path element is checked and any further elements are ignored, so a path of
     * Price then x is true whenever column Price exists.
     */
    public boolean hasVariableValue(CustomModuleMeta moduleObj, String[] path) {
        if (path.length == 0) {
            return false;
        }

        TableMetadata table = super.moduleMap.get(moduleObj.getModuleName());
        if (table == null) {
            return false;
        }
        String columnName = path[0];
        return table.hasColumn(columnName);
    }

    @Override
    public TableMetadata getModuleObjects(String moduleName) {
        return super.moduleMap.get(moduleName);
    }

    // Utility methods
    public boolean hasTable(String tableName) {
        return super.moduleMap.containsKey(tableName);
    }

    @Override
    public String toString() {
        return "SchemaModuleManager{" +
                "tables=" + super.moduleMap.size() +
                ", tableNames=" + super.moduleMap.keySet() +
                '}';
    }

    /**
     * Walks the criteria tree and checks each leaf's left-hand column against the table. AND and
     * OR descend into both sides, NOT only into its left child, and any other type passes
     * unchecked. The column is the last path element here while generateCriteria uses the first;
     * for one-element paths they are the same.
     */
    private void validateCriteriaColumnsExist(String tableName, CriteriaData criteria) {
        switch (criteria.getType()) {
            case BINARY:
            case UNARY:
            case FILTER:
                String[] lhsColumn = criteria.getLhsColumn();
                if (lhsColumn != null && lhsColumn.length > 0) {
                    String columnName = getColumnNameFromPath(lhsColumn);
                    validateColumnExists(tableName, columnName);
                }
                break;
            case AND:
            case OR:
                validateCriteriaColumnsExist(tableName, criteria.getLeft());
                validateCriteriaColumnsExist(tableName, criteria.getRight());
                break;
            case NOT:
                validateCriteriaColumnsExist(tableName, criteria.getLeft());
                break;
            default:
                break;
        }
    }

    /**
     * Checks only the module and the columns the criteria name; sort and selected fields are not
     * examined here.
     */
    public void validateModuleAndCriteria(RecordActionBean recordActionBean) {
        if(!moduleMap.containsKey(recordActionBean.getModuleName())) {
            throw new DelugeException("Module " + recordActionBean.getModuleName() + " does not exist");
        }
        validateCriteriaColumnsExist(recordActionBean.getModuleName(), recordActionBean.getCriteria());
    }

    /**
     * Returns the declared type of each selected field in the order the fields were listed, or an
     * empty list when none were selected; each field's first element must name a column. An empty
     * sort column counts as no sort.
     */
    public List<Class<? extends DelugeObject>> validateFetchRecordsAction(RecordActionBean recordActionBean) {
        String tableName = recordActionBean.getModuleName();
        validateTableExists(tableName);

        String sortColumn = recordActionBean.getSortColumn();
        if(sortColumn != null && !sortColumn.isEmpty()) {
            validateColumnExists(tableName, sortColumn);
        }

        validateCriteriaColumnsExist(tableName, recordActionBean.getCriteria());
        TableMetadata table = moduleMap.get(tableName);
        List<String[]> fields = recordActionBean.getSelectedFields();
        List<Class<? extends DelugeObject>> fieldDataTypes = new ArrayList<>();
        if(fields != null && !fields.isEmpty()) {
            for(String[] fieldName : fields) {
                validateColumnExists(tableName, fieldName[0]);
                TableColumn column = table.getColumn(fieldName[0]);
                Class<? extends DelugeObject> dataType = getDataTypeForColumn(column);
                fieldDataTypes.add(dataType);
            }
        }
        return fieldDataTypes;
    }

    public void validateDeleteRecordsAction(RecordActionBean recordActionBean) {
        String tableName = recordActionBean.getModuleName();
        validateTableExists(tableName);
    }

    /**
     * Each column's set of value types passes when it holds the column's own type or DelugeObject
     * itself: for a DelugeNumber column a set of DelugeText throws, while a set holding
     * DelugeObject passes. With no value types the method returns without checks.
     */
    public void validateUpdateFields(RecordActionBean recordActionBean) {
        String tableName = recordActionBean.getModuleName();

        Map<String[], Set<Class<? extends DelugeObject>>> valuesDataTypes = recordActionBean.getValuesDataTypes();
        if(valuesDataTypes != null) {
            // No existence check is made here; validateColumnExists below throws first when the
            // module is unknown, so getColumn is never reached with a null table.
            TableMetadata table = moduleMap.get(tableName);
            for(String[] columnPath : valuesDataTypes.keySet()) {
                String columnName = getColumnNameFromPath(columnPath);
                validateColumnExists(tableName, columnName);
                // The map is keyed by arrays, which hash by identity, so this lookup finds the
                // entry only because the key comes from this same keySet.
                Set<Class<? extends DelugeObject>> types = valuesDataTypes.get(columnPath);
                TableColumn column = table.getColumn(columnName);
                if(!types.contains(column.getDataType()) && !types.contains(DelugeObject.class)) {
                    throw new DelugeException("Incompatible data type for field: '" + columnName + "'. Expected: " + getDisplayName(column.getDataType()));
                }
            }
        }

    }

    /**
     * A column is required when it is not nullable, has no default and is not the primary key; any
     * required column missing from the values throws. When the bean carries no value types,
     * neither the column check nor the required check runs.
     */
    public void validateCreateRecordsAction(RecordActionBean recordActionBean) {
        String tableName = recordActionBean.getModuleName();
        validateTableExists(tableName);
        
        TableMetadata table = moduleMap.get(tableName);
        Map<String[], Set<Class<? extends DelugeObject>>> valuesDataTypes = recordActionBean.getValuesDataTypes();
        
        if(valuesDataTypes != null) {
            Set<String> providedColumns = new HashSet<>();
            
            for(String[] columnPath : valuesDataTypes.keySet()) {
                String columnName = getColumnNameFromPath(columnPath);
                validateColumnExists(tableName, columnName);
                providedColumns.add(columnName);
            }

            for(TableColumn column : table.getAllColumns()) {
                if(!column.isNullable() && 
                   column.getDefaultValue() == null && 
                   !column.isPrimaryKey() &&
                   !providedColumns.contains(column.getColumnName())) {
                    throw new DelugeException("Required Field not provided: " + column.getColumnName());
                }
            }
        }
    }

    /**
     * getSelectQuery must run before the row loop because, when no fields were selected, it fills
     * the bean's selected fields with every column, and the loop reads that list. Each row becomes
     * a DelugeRecord keyed by the primary-key column, each selected value converted by its
     * column's declared type.
     */
    public DelugeTable executeFetchRecordsAction(RecordActionBean recordActionBean) {
        UsageHolder.getInstance().incrementQueryCount();
        SelectQuery selectQuery = getSelectQuery(recordActionBean);
        DataObject dataObject = persistenceHandler.get(selectQuery);
        try{
            // Rows are read under the module name, the same name the query's table was built from.
            Iterator<Row> rowIterator = dataObject.getRows(recordActionBean.getModuleName());
            List<DelugeRecord> delugeRecords = new ArrayList<>();
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                DelugeRecord delugeRecord = new DelugeRecord(recordActionBean.getModuleName(), super.moduleMap.get(recordActionBean.getModuleName()).getPrimaryKeyColumn().getColumnName());

                for(String[] columnPath : recordActionBean.getSelectedFields()) {
                    String columnName = columnPath[0];
                    Object value = row.get(columnName);
                    DelugeObject delugeValue = convertToDelugeObject(value, 
                        super.moduleMap.get(recordActionBean.getModuleName()).getColumn(columnName).getDataType());
                    delugeRecord.setModuleField(new String[]{null, columnName}, delugeValue);
                }
                delugeRecords.add(delugeRecord);
            }

            // Rows read are counted by the number of records built, after all conversions have
            // succeeded.
            UsageHolder.getInstance().incrementRowsReadCount(delugeRecords.size());
            return new DelugeMickeyDO(recordActionBean.getModuleName(), delugeRecords, dataObject);
        } catch (DataAccessException e) {
            // A data access failure surfaces as a DelugeException carrying only its message.
            throw new DelugeException("Error executing fetch records action: " + e.getMessage());
        }
    }

    /**
     * Null becomes the null instance; DelugeNumber accepts only numbers, DelugeText takes any
     * value's toString, a date-time gets the engine's default format, and other target types throw.
     */
    public static DelugeObject convertToDelugeObject(@Nullable Object value, Class<? extends DelugeObject> dataType) {
        if (value == null) {
            return DelugeObject.getNullInstance();
        }
        if(dataType.equals(DelugeNumber.class)) {
            if (value instanceof Number) {
                return DelugeNumber.getValueFromJavaObject(value);
            } else {
                throw new DelugeException("Cannot convert value to DelugeNumber: " + value);
            }
        } else if(dataType.equals(DelugeText.class)) {
            return DelugeText.getInstance(value.toString());
        } else if(dataType.equals(DelugeBoolean.class)) {
            return DelugeBoolean.getValueFromJavaObject(value);
        } else if(dataType.equals(DelugeDateTime.class) && value instanceof ZonedDateTime dateTime) {
            return new DelugeDateTime(dateTime, DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"));
        }
        throw new DelugeException("Unsupported data type conversion for: " + dataType.getSimpleName());
    }

    /**
     * A BINARY leaf compares the first element of the left-hand path with the right-hand value's
     * text form, or with its values when it is a list.
     */
    private Criteria generateCriteria(CriteriaData criteria, String tableName) {
        switch (criteria.getType()) {
            case BINARY:
                String[] lhsColumn = criteria.getLhsColumn();
                Object rhsValue = criteria.getRhsValue().getJavaObject() instanceof Collection<?> values ? values
                        : criteria.getRhsValue().getTextValue();
                CriteriaOperator op = criteria.getOperator();
                // Comparison operator codes understood by Criteria
                final int sqlOp = switch (op) {
                    case DOUBLE_EQUALS -> 0;
                    case NOT_EQUAL, IS_NOT -> 1;
                    case GREATERTHAN_EQUAL -> 4;
                    case GREATERTHAN -> 5;
                    case LESSTHAN_EQUAL -> 6;
                    case LESSTHAN -> 7;
                    case IN -> 8;
                    case NOT_IN -> 9;
                    default -> 0;
                };
                String columnName = lhsColumn[0];
                Column column = new Column(tableName, columnName);
                return new Criteria(column, rhsValue, sqlOp);

            // AND, OR and NOT rebuild the tree recursively, so the result nests exactly as the
            // input criteria do.
            case AND:
                return generateCriteria(criteria.getLeft(), tableName).and(generateCriteria(criteria.getRight(), tableName));

            case OR:
                return generateCriteria(criteria.getLeft(), tableName).or(generateCriteria(criteria.getRight(), tableName));

            case NOT:
                return generateCriteria(criteria.getLeft(), tableName).negate();

            case UNARY:
                // A bare column, as in Guest[Member], holds when the column is true.
                return new Criteria(new Column(tableName, criteria.getLhsColumn()[0]), "true", 0);

            case FILTER:
                // The column lies in [start, end) of the date range the filter names, as the first
                // engine's filter criteria compute it: from today's start in this machine's time
                // zone, weeks starting on Monday as in toStartOfWeek.
                long n = criteria.getCount() == null ? 0 : Long.parseLong(((DelugeObject) criteria.getCount()).getTextValue());
                ZonedDateTime today = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS);
                // If today is Wednesday the 10th, week is Monday the 8th, so THIS_WEEK spans the
                // 8th to the 15th and LAST_WEEK the 1st to the 8th.
                ZonedDateTime week = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                ZonedDateTime month = today.withDayOfMonth(1);
                ZonedDateTime year = today.withDayOfYear(1);
                List<ZonedDateTime> range = switch (criteria.getOperator()) {
                    case LAST_DAYS -> List.of(today.minusDays(n), today);
                    case LAST_WEEKS -> List.of(week.minusWeeks(n), today);
                    // LAST_MONTHS starts from the first of an earlier month but ends at today, so
                    // n = 1 covers all of last month plus this month up to yesterday.
                    case LAST_MONTHS -> List.of(month.minusMonths(n), today);
                    case LAST_YEARS -> List.of(year.minusYears(n), today);
                    case LAST_WEEK -> List.of(week.minusWeeks(1), week);
                    case LAST_MONTH -> List.of(month.minusMonths(1), month);
                    case LAST_YEAR -> List.of(year.minusYears(1), year);
                    case NEXT_DAYS -> List.of(today.plusDays(1), today.plusDays(1 + n));
                    case NEXT_WEEKS -> List.of(week.plusWeeks(1), week.plusWeeks(1 + n));
                    case NEXT_MONTHS -> List.of(month.plusMonths(1), month.plusMonths(1 + n));
                    case NEXT_YEARS -> List.of(year.plusYears(1), year.plusYears(1 + n));
                    case NEXT_WEEK -> List.of(week.plusWeeks(1), week.plusWeeks(2));
                    case NEXT_MONTH -> List.of(month.plusMonths(1), month.plusMonths(2));
                    case NEXT_YEAR -> List.of(year.plusYears(1), year.plusYears(2));
                    case THIS_WEEK -> List.of(week, week.plusWeeks(1));
                    case THIS_MONTH -> List.of(month, month.plusMonths(1));
                    case THIS_YEAR -> List.of(year, year.plusYears(1));
                    case AGO_DAYS -> List.of(today.minusDays(n), today.minusDays(n - 1));
                    case AGO_WEEKS -> List.of(week.minusWeeks(n), week.minusWeeks(n - 1));
                    case AGO_MONTHS -> List.of(month.minusMonths(n), month.minusMonths(n - 1));
                    case AGO_YEARS -> List.of(year.minusYears(n), year.minusYears(n - 1));
                    default -> throw new DelugeException("Invalid operator for filter criteria: " + criteria.getOperator().getOperator());
                };
                Column dateColumn = new Column(tableName, criteria.getLhsColumn()[0]);
                // 4 and 7 are the codes the operator switch above gives GREATERTHAN_EQUAL and
                // LESSTHAN, making the start inclusive and the end exclusive.
                return new Criteria(dateColumn, range.get(0), 4).and(new Criteria(dateColumn, range.get(1), 7));
        }
        // Any criteria type not handled above yields null.
        return null;
    }

    /**
     * Checks only that the module exists, then deletes rows matching the criteria and returns the
     * handler's count of deleted rows.
     */
    public DelugeNumber executeDeleteRecordsAction(RecordActionBean recordActionBean) {
        validateDeleteRecordsAction(recordActionBean);
        UsageHolder.getInstance().incrementQueryCount();
        DeleteQuery deleteQuery = new DeleteQueryImpl(recordActionBean.getModuleName());
        deleteQuery.setCriteria(generateCriteria(recordActionBean.getCriteria(), recordActionBean.getModuleName()));
        deleteQuery.setLimit(200);
        int noOfRowsDeleted = persistenceHandler.delete(deleteQuery);
        return DelugeNumber.getInstance(noOfRowsDeleted);
    }

    /**
     * Sets each value's column, taken as the last path element, to the value's Java object on the
     * rows matching the criteria, then adds the handler's updated-row count to rows written. No
     * validation runs inside this method.
     */
    public void executeUpdateRecordsAction(RecordActionBean recordActionBean) {
        UsageHolder.getInstance().incrementQueryCount();
        UpdateQuery updateQuery = new UpdateQueryImpl(recordActionBean.getModuleName());
        Criteria criteria = generateCriteria(recordActionBean.getCriteria(), recordActionBean.getModuleName());
        updateQuery.setCriteria(criteria);
        recordActionBean.getValues().forEach((columnPath, delugeValue) -> {
            String columnName = getColumnNameFromPath(columnPath);        
            Object value = delugeValue.getJavaObject();
            updateQuery.setUpdateColumn(columnName, value);
        });
        int noOfRowsUpdated = persistenceHandler.update(updateQuery);
        UsageHolder.getInstance().incrementRowsWriteCount(noOfRowsUpdated);
    }

    /**
     * Builds a single row from the values, each column taken from the last path element, inserts
     * it through a fresh WritableDataObject and returns 1. The write is counted before the insert
     * runs, and a DataAccessException is rethrown wrapped in a RuntimeException rather than a
     * DelugeException.
     */
    public DelugeNumber executeInsertRecordAction(RecordActionBean recordActionBean) {
        UsageHolder.getInstance().incrementQueryCount();
        Map<String[], DelugeObject> values = recordActionBean.getValues();
        Row row = new Row(recordActionBean.getModuleName());
        for (Map.Entry<String[], DelugeObject> entry : values.entrySet()) {
            String columnName = getColumnNameFromPath(entry.getKey());
            DelugeObject delugeValue = entry.getValue();
            row.set(columnName, delugeValue.getJavaObject());
        }
        UsageHolder.getInstance().incrementRowsWriteCount(1L);
        try {
            DataObject writableDataObject = new WritableDataObject();
            writableDataObject.addRow(row);
            persistenceHandler.insert(writableDataObject);
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        }
        return DelugeNumber.getInstance(1L);
    }

    private void validateTableExists(String tableName) {
        if(!hasTable(tableName)) {
            throw new DelugeException("Module does not exist: " + tableName);
        }
    }

    /**
     * An unknown table also throws, with the same field message.
     */
    private void validateColumnExists(String tableName, String columnName) {
        TableMetadata table = moduleMap.get(tableName);
        if(table == null || !table.hasColumn(columnName)) {
            throw new DelugeException("Field '" + columnName + "' does not exist in module '" + tableName + "'");
        }
    }

    /**
     * Takes the last element, so a path of a then b names column b; a null or empty path throws.
     */
    private String getColumnNameFromPath(String[] columnPath) {
        if(columnPath == null || columnPath.length == 0) {
            throw new DelugeException("Invalid column path");
        }
         return columnPath[columnPath.length - 1];
    }

    private Class<? extends DelugeObject> getDataTypeForColumn(TableColumn column) {
        return column.getDataType();
    }

    @Deprecated
    static public String getDisplayName(Class<? extends DelugeObject> dataTypeClass) {
        return DelugeObjectUtil.getDisplayName(dataTypeClass);
    }

    /**
     * Builds the select for a fetch. With no fields selected it selects every column and stores
     * them back into the bean as one-element paths, which executeFetchRecordsAction then reads;
     * that column order follows the metadata's HashMap, which has no defined order.
     */
    private SelectQuery getSelectQuery(RecordActionBean recordActionBean) {
        SelectQuery selectQuery;
        selectQuery = new SelectQueryImpl(new Table(recordActionBean.getModuleName()));

        if(recordActionBean.getSelectedFields() != null && !recordActionBean.getSelectedFields().isEmpty()) {
            for(String[] columnPath : recordActionBean.getSelectedFields()) {
                selectQuery.addSelectColumn(new Column(recordActionBean.getModuleName(), columnPath[0]));
            }
        } else {
            Collection<TableColumn> columns = this.moduleMap.get(recordActionBean.getModuleName()).getAllColumns();
            List<String[]> allFields = new ArrayList<>();
            for(TableColumn column : columns) {
                selectQuery.addSelectColumn(new Column(recordActionBean.getModuleName(), column.getColumnName()));
                allFields.add(new String[]{column.getColumnName()});
            }
            recordActionBean.setSelectedFields(allFields);
        }

        // Without criteria the query has no filter and returns every row, subject only to the
        // range below.
        if(recordActionBean.getCriteria() != null) {
            selectQuery.setCriteria(generateCriteria(recordActionBean.getCriteria(), recordActionBean.getModuleName()));
        }

        if(recordActionBean.getSortColumn() != null) {
            // Descending order passes false as the ascending flag; no direction sorts ascending.
            if(Boolean.TRUE.equals(recordActionBean.getDesc())) {
                selectQuery.addSortColumn(new SortColumn(new Column(recordActionBean.getModuleName(), recordActionBean.getSortColumn()), false));
            } else {
                selectQuery.addSortColumn(new SortColumn(new Column(recordActionBean.getModuleName(), recordActionBean.getSortColumn()), true));
            }
        }

        // A range is set only when both bounds are present; bounds that are not Integer throw
        // ClassCastException. Both ends count from 1 and are inclusive, so "range from 2 to 3"
        // is the window of 2 rows from the second.
        if(recordActionBean.getStartRange() != null && recordActionBean.getEndRange() != null) {
            int start = (Integer) recordActionBean.getStartRange();
            selectQuery.setRange(new Range(start, (Integer) recordActionBean.getEndRange() - start + 1));
        }

        return selectQuery;
    }

    /**
     * The three transaction calls pass straight to the handler; this class keeps no transaction
     * state of its own.
     */
    public void beginTransaction() {
        persistenceHandler.beginTransaction();
    }

    public void commitTransaction() {
        persistenceHandler.commitTransaction();
    }

    public void rollbackTransaction() {
        persistenceHandler.rollbackTransaction();
    }
}
