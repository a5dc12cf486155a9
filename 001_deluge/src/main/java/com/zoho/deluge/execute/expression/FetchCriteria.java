package com.zoho.deluge.execute.expression;

import com.adventnet.ds.query.Criteria;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.deluge.query.Query;
import com.zoho.workengine.parser.symbolTable.NView;

import java.util.logging.Logger;

/**
 * Represents the criteria used in fetch query that will be converted to
 * {@link Criteria} for fetching.
 * <p>
 * Each criteria node holds a left and a right hand side, the operator relating
 * them and its {@link FetchCriteriaType}. Subclasses provide the conversion
 * to {@link Criteria}.
 * </p>
 */
public abstract class FetchCriteria<L, R> {
    public static final Logger LOGGER = Logger.getLogger(FetchCriteria.class.getName());
    private L left;
    private R right;
    private String operator;
    private FetchCriteriaType fetchCriteriaType;

    /**
     * Leaves left, right, operator and fetchCriteriaType null; the getters then return null until
     * a subclass assigns nothing else, since the fields are private.
     */
    protected FetchCriteria() {
    }

    /**
     * Constructs a new {@code FetchCriteria} instance.
     *
     * @param left left hand side expression.
     * @param right right hand side expression.
     * @param operator by which both the sides are related.
     * @param fetchCriteriaType type supported by this fetch criteria.
     */
    protected FetchCriteria(L left, R right, String operator, FetchCriteriaType fetchCriteriaType) {
        this.left = left;
        this.right = right;
        this.operator = operator;
        this.fetchCriteriaType = fetchCriteriaType;
    }

    /**
     * The kinds of nodes in a criteria tree.
     */
    public enum FetchCriteriaType {
        LOGICAL_CRITERIA, UNARY_CRITERIA, NORMAL_CRITERIA, FILTER_CRITERIA, FUNCTION_CRITERIA, BOOLEAN_FIELD_CRITERIA
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

    public String getOperator() {
        return operator;
    }

    public FetchCriteriaType getFetchCriteriaType() {
        return fetchCriteriaType;
    }

    /**
     * Generates the {@link Criteria} instance for this {@code FetchCriteria}.
     */
    abstract public Criteria getCriteria(NView refNView, Query qry, boolean isLeftExpr, boolean isSubExpr, CriteriaUtil.CriteriaContext criteriaContext, ExecutionContext context);

    /**
     * Overload for callers that are not building a sub-expression: it forwards isSubExpr as false
     * to the abstract form, so subclasses only implement the six-argument version.
     */
    public Criteria getCriteria(NView refNView, Query qry, boolean isLeftExpr, CriteriaUtil.CriteriaContext criteriaContext, ExecutionContext context){
        return getCriteria(refNView, qry, isLeftExpr, Boolean.FALSE,criteriaContext, context);
    }
}
