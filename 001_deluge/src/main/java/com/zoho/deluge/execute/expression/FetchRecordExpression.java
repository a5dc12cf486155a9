package com.zoho.deluge.execute.expression;

import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.execute.DSFetchUtil;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.Query;
import com.zoho.workengine.parser.symbolTable.NView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents an expression to fetch the records of a form
 * based on the provided criteria and range.
 * <p>
 * This expression has all the things required for the fetching and sorting of
 * the records on the form during the execution.
 * </p>
 *
 * <p>{@link FetchCriteria} represents the criteria used in fetch query to filter
 * the records.</p>
 */
public class FetchRecordExpression extends DelugeExpressionImpl {
    /**
     * Represents the arguments required for fetching records:
     * formId: formId of the fetching records
     * criteria: the criteria used to filter
     * fromRange: the from range of the records
     * endRange: last range to fetch
     * sortColumns: sorting order and fields
     * @see FetchCriteria
     */
    static public class FetchRecordInfo {
        private long formId;
        private FetchCriteria<?, ?> criteria;
        private DelugeExpression fromRange;
        private DelugeExpression endRange;
        private SortColumn[] sortColumns;
        public FetchRecordInfo(long formId, FetchCriteria<?, ?> criteria, DelugeExpression fromRange, DelugeExpression endRange, SortColumn[] sortColumns) {
            this.formId = formId;
            this.criteria = criteria;
            this.fromRange = fromRange;
            this.endRange = endRange;
            // A null sortColumns becomes an empty array, so instances built here never return null
            // from getSortColumns. The protected constructor leaves it null.
            this.sortColumns = sortColumns != null ? sortColumns : new SortColumn[0];
        }
        protected FetchRecordInfo() {

        }

        public long getFormId() {
            return formId;
        }

        public FetchCriteria getCriteria() {
            return criteria;
        }

        public DelugeExpression getFromRange() {
            return fromRange;
        }

        public DelugeExpression getEndRange() {
            return endRange;
        }

        public SortColumn[] getSortColumns() {
            return sortColumns;
        }
    }

    /**
     * Represents the sorting column Id and its order that will be used to fetch
     * the records sorted on a particular field.
     *
     */
    static public class SortColumn {
        private Long sortFieldId;
        private boolean isAsc;

        public SortColumn(Long sortFieldId, boolean isAsc) {
            this.sortFieldId = sortFieldId;
            this.isAsc = isAsc;
        }
        protected SortColumn() {

        }
        public Long getSortFieldId() {
            return sortFieldId;
        }

        public boolean isAsc() {
            return isAsc;
        }
    }
    private static final Logger LOGGER = Logger.getLogger(FetchRecordExpression.class.getName());
    private FetchRecordInfo fetchRecordInfo;

    /**
     * Leaves fetchRecordInfo null, and every getter below delegates to it.
     */
    protected FetchRecordExpression() {
    }

    public FetchRecordExpression(int lineNumber, FetchRecordInfo fetchRecordInfo) {
        super(lineNumber);
        this.fetchRecordInfo = fetchRecordInfo;
    }

    public long getFormId() {
        return fetchRecordInfo.getFormId();
    }

    public FetchCriteria getCriteria() {
        return fetchRecordInfo.getCriteria();
    }

    public DelugeExpression getFromRange() {
        return fetchRecordInfo.getFromRange();
    }

    public DelugeExpression getEndRange() {
        return fetchRecordInfo.getEndRange();
    }

    public SortColumn[] getSortColumns() {
        return fetchRecordInfo.getSortColumns();
    }

    /**
     * Fetch the records using the execution context with the help of criteria and provide the PKs of the fetched records in a {@link ValueInterface} object.
     */
    @Override
    public Object evaluate(ExecutionContext executionContext) {
        ExecutionReferencer reference = executionContext.getReference();
        // The 1.1 path delegates entirely to DSFetchUtil.evalFetch and returns null on any
        // failure.
        if (reference.isDelugeVersion1_1()) {
            try {
                return DSFetchUtil.evalFetch(this, executionContext);
            } catch (SQLException exception) {
                LOGGER.log(Level.SEVERE, "SQLException:", exception);
                ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", getLine());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception due to evalFetch: ", e);
            }
            return null;
        }
        ValueInterface valObj = null;
        try {
            NView refForm = reference.getSymbolTable().getNView(getFormId());
            // Created before the query runs. An SQL failure files error 104; any other failure
            // returns null.
            valObj = LocalValueObject.getInstance(refForm);
            Query qry = ExpressionUtil.getExecutableQuery(this, false, executionContext);
            HashMap<String, EntitySet> resultSet = reference.getQueryInterface().fetchRecords(qry, reference);
            // Only the queried form's own table is read; other entries in resultSet are ignored.
            EntitySet entitySet = resultSet.get(qry.getTable().getTableName());
            if (entitySet != null && entitySet.hasEntity()) {
                valObj.setPKs(entitySet.getPKs());
            } else {
                // No match gives an empty PK list rather than null.
                valObj.setPKs(new ArrayList<>());
            }
        } catch (SQLException sex) {
            LOGGER.log(Level.SEVERE, "SQLException:", sex);
            ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", getLine());
        } catch (Exception e) {
            // Non-SQL failures are logged and file no error; null is returned.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            valObj = null;
        }
        return valObj;
    }
}
