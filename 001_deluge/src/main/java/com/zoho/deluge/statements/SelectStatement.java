/*
 * Runs a fetch statement that loads form records into a variable's value object. It works in two
 * steps: it first gets the list of matching primary keys, then fires a data query restricted to
 * those keys. The criteria, sort and range come either from parsed trees (execute) or from a fetch
 * expression (executeUsingExpr). When the right side is an evaluated expression rather than a
 * fetch, its result is copied or assigned instead. The range helpers mutate the shared SelectQuery
 * before the PK fetch, and getPKValues then swaps its columns for the PK column. The caller must
 * therefore save the original columns before the PK fetch and restore them afterwards.
 */
package com.zoho.deluge.statements;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.conf.Configuration;
import com.zoho.creator.cpa.field.SortField;
import com.zoho.creator.cpa.query.criteria.FieldCriteria;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.DotExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.ExpressionUtil;
import com.zoho.deluge.execute.expression.FetchRecordExpression;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.CriteriaFormer;
import com.zoho.deluge.query.QueryUtil;
import com.zoho.deluge.query.RelatedQuery;
import com.zoho.deluge.query.SelectColumn;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.Table;
import com.zoho.workengine.parser.symbolTable.NView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

/**
 * Runs a fetch statement and stores the matched PKs and the fetch query on the target value
 * object, after which control passes to the base statement.
 */
public class SelectStatement extends StatementImpl {

    /**
     * Criteria, sort and range trees are set only by the tree-based constructor; they stay null
     * for expression-built statements and when the clause is absent.
     */
    private CommonTree criteriaTree = null;
    private CommonTree sortTree = null;
    private CommonTree rangeTree = null;

    /**
     * Right-hand expression, set only by the expression-based constructor; executeUsingExpr
     * branches on whether it is a DotExpression or a FetchRecordExpression.
     */
    private DelugeExpression expression = null;
    private static final Logger LOGGER = Logger.getLogger(SelectStatement.class.getName());
    /**
     * Read from configuration once per instance at construction. getPKValues uses it to add and
     * later remove a group-by on the PK column.
     */
    private final boolean isCPACriteriaLimitationsEnabled = Configuration.getBoolean("com.zoho.cpa.criteria_restriction.enable");

    /**
     * Leaves every tree and the expression null.
     */
    protected SelectStatement() {
        super();
    }

    public SelectStatement(CommonTree statementTree,String variableName, CommonTree criteriaTree, CommonTree sortTree, CommonTree rangeTree) {
        super(statementTree,variableName);
        this.criteriaTree = criteriaTree;
        this.sortTree = sortTree;
        this.rangeTree = rangeTree;
    }

    /**
     * The left expression and line number go to the base class, and the right expression is kept
     * for executeUsingExpr and the range and PK helpers.
     */
    public SelectStatement(DelugeExpression leftExpression, DelugeExpression rightExpression, String variableName, int lineNo) {
        super(leftExpression, lineNo, variableName);
        this.expression = rightExpression;
    }

    @Override
    public void execute(ExecutionReferencer referencer) {

        // Upper bound on rows in the data query; range counts above it or not positive fall back
        // to it.
        int maxRowsToBeFetched = referencer.getSystemProperties().getMaxWorkflowStatementLimit();
        boolean isCPAEnabled = referencer.getExternal().isCPAFetchCriteriaEnabled();

        SelectQuery selectQuery = null;
        try {
            // Without a query former, selectQuery stays null.
            if(hasQueryFormer()) {
                selectQuery = qryFormer.createSelectQuery(referencer);
            }

            // refNView is null when there is no value object; both branches below read it.
            ValueInterface valObj = getValueObject(referencer);
            NView refNView = valObj != null ? valObj.getReferenceForm() : null;

            // Value assigned from an evaluated expression instead of a fetch
            if (getExpressionTree().getType() == 191) {

                try{
                    Object val = evalExpression(getExpressionTree(),referencer);

                    // Copies only when both sides are value objects, at least one is an nview, the
                    // target has a reference form and the result is not a group-field value; every
                    // other result goes through updateValue.
                    if (valObj != null && val instanceof ValueInterface  && (valObj.isNView() || ((ValueInterface) val).isNView()) && refNView != null && !((ValueInterface) val).isGroupFieldValObj()) {
                        ValueInterface resValObj = (ValueInterface) val;

                        valObj.setNViewComponent(resValObj.getNViewComponent());
                        valObj.setLookupFieldValues(resValObj.getLookupFieldValues());
                        valObj.setValue(resValObj.getValue());
                        valObj.setValuesVsPks(resValObj.getValuesVsPks());
                        // The source's PK list is used to build the criteria that re-fetches those
                        // same records against the target's reference form.
                        List<Long> pksList =  resValObj.getPKs();

                        selectQuery.setCriteria(referencer.getExprEvaluator().getCriteriaObject(valObj.getReferenceForm(), 8, pksList.toArray()));

                        // The target's PK list becomes the PKs actually returned by this query, or
                        // an empty list when nothing comes back, not the source list copied above.
                        EntitySet entitySet = fireQueryTest(selectQuery, referencer);

                        valObj.setIsNView(true);
                        if(entitySet != null && entitySet.hasEntity())
                        {
                            valObj.setPKs(entitySet.getPKs());
                        }
                        else{
                            valObj.setPKs(new ArrayList<>());
                        }
                    }
                    else {
                        updateValue(val, referencer);
                    }
                } catch (SQLException | ExecutionException exp) {
                    throw exp;
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "::Analysizing Deluge error ::", ex);
                    throw ex;
                }
            }
            else {
                Long time = System.currentTimeMillis();
                // Saved before getPKValues runs, because its non-CPA path replaces the query's
                // columns with just the PK column. setFetchStatement later receives this saved
                // list.
                List<SelectColumn> selectColumns = selectQuery.getColumns();

                // The user's sort is applied only when the query former has not already set sort
                // columns; the last argument says whether a criteria clause exists.
                if (sortTree != null) {
                    if(selectQuery.getSortColumns() == null){
                        referencer.getExprEvaluator().setSortToQuery(selectQuery, sortTree, refNView, criteriaTree != null);
                        }
                }

                Range dataQueryRange;
                // A range limit of -1 means no per-user batch limit, so the ordinary range rules
                // in setRange apply.
                if(referencer.getSystemProperties().getUserExecutionDetails().getRangeLimit()!=-1)
                {
                    dataQueryRange = setBatchRange(referencer, selectQuery);
                }
                else {
                    dataQueryRange = setRange(referencer, selectQuery);
                }
                // Fetching the PKs uses the range just placed on selectQuery. On the non-CPA path
                // this call also overwrites the query's criteria and columns.
                List<Long> pks = getPKValues(refNView, referencer, selectQuery);
                Criteria pkCriteria = QueryUtil.formPKCriteria(refNView, pks);

                // add sort by primary key for fetch key when sort is not mentioned
                if (selectQuery.getSortColumns() == null) {
                    selectQuery.addSortColumn(new SortColumn(new Column(refNView.getTableName(), refNView.getPk()), true));
                }

                // Set range to final query
                int noOfObjectTobeFetched = dataQueryRange.getNumberOfObjects() <= maxRowsToBeFetched && dataQueryRange.getNumberOfObjects() > 0 ? dataQueryRange.getNumberOfObjects() : maxRowsToBeFetched;
                // The start index is reset to 0 because the offset was already applied when the PK
                // list was fetched with the original range.
                selectQuery.setRange(new Range(0, noOfObjectTobeFetched));

                referencer.getExprEvaluator().setFetchStatement(selectQuery, pkCriteria, selectColumns);
                // Keeps the full query; on the CPA path selectQuery is then replaced by a reduced
                // copy, but this full version is what gets stored on the value object.
                SelectQuery completeQuery = selectQuery;

                if (isCPAEnabled) {
                    List<Long> pksToBeFetched;
                    //If PK count is higher than the range specified, we should only fetch the records from the pk column
                    if(pks.size() > noOfObjectTobeFetched )
                        pksToBeFetched = pks.subList(0, noOfObjectTobeFetched);
                    else
                        pksToBeFetched = pks;

                    selectQuery = getFiringQuery(refNView, pksToBeFetched, selectQuery);}

                // The component and lookup values are cleared before the fetch is fired. The PK
                // list stored here is the untruncated one.
                valObj.setNViewComponent(null);
                valObj.setLookupFieldValues(null);
                valObj.setPKs(pks);

                fireQueryTest(selectQuery, referencer);

                time = System.currentTimeMillis()-time;
                valObj.setIsNView(true);
                valObj.setSelectQuery(completeQuery);
                // Times of exactly 5000 or 10000 ms fall outside both conditions and are not
                // logged.
                if(time>5000 && time<10000)
                {
                    LOGGER.log(Level.SEVERE, "Fetch operation took place within 5 to 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}", new Object[]{time, referencer.getExternal().getSystemProperties().getActionType()});
                }
                else if(time>10000)
                {
                    LOGGER.log(Level.SEVERE, "Fetch operation took place in more than 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}}", new Object[]{time, referencer.getExternal().getSystemProperties().getActionType()});
                }
            }
        } catch (ExecutionException execEx) {
            // The statement's line always overwrites the exception's line, and the rethrow skips
            // super.execute.
            execEx.setLine(statementTree.getLine());
            throw execEx;
        } catch(SQLException sex){
            LOGGER.log(Level.SEVERE, "SQLException:", sex);
            // SQL failures are reported with error code 104 and the statement's line rather than
            // being rethrown here.
            ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", statementTree.getLine(), sex);
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "fetch task deluge not completed::::", ex);

            // Wraps any other failure in a code-111 fetch error that names the target variable and
            // the statement line.
            ExecutionException ex1 = ExecutionException.getInstance(111, "fetchExcepErr", "fetchExcepDet", new String[]{variableName}, statementTree.getLine(), ex);

            if (ex instanceof ExecutionException) {
                ExecutionException eex = (ExecutionException) ex;
                if (eex.getLine() == -1) {
                    eex.setLine(statementTree.getLine());
                }
                eex.setRootExcep(ex1);
                fileError(eex, referencer);
            } else {
                fileError(ex1, referencer);
            }
        }
        // Reached after a completed fetch or after an SQL or generic error has been filed. It is
        // not reached when an ExecutionException was rethrown.
        super.execute(referencer);
    }

    /**
     * Returns the PKs matching the user's criteria and sort within the range already set on
     * selectQuery. The CPA path asks the datasource and leaves the query's criteria and columns
     * untouched. The other path fires selectQuery itself after replacing its criteria and columns.
     */
    public List<Long> getPKValues(NView refNView, ExecutionReferencer referencer,SelectQuery selectQuery) throws Exception{
        List<Long> pks;
        Range rangeApplied = selectQuery.getRange();
        boolean isCPAEnabled = referencer.getExternal().isCPAFetchCriteriaEnabled();
        if (isCPAEnabled) {
            FieldCriteria fCriteria;
            // deluge criteria former for CPA
            if(referencer.getExternal().isCPAFetchCriteriaFormerEnabled()){
                // When the CPA criteria former is enabled, the criteria tree is turned into CPA
                // criteria by the external layer; otherwise the expression evaluator builds it
                // directly.
                CriteriaFormer criteriaformer = CriteriaFormer.getInstance(refNView,criteriaTree, CriteriaUtil.CriteriaContext.DELUGE,referencer.getExprEvaluator());
                fCriteria = referencer.getExternal().getCPACriteria(refNView, criteriaformer, referencer.getSymbolTable());
            }else {
                fCriteria = referencer.getExprEvaluator().getCPACriteria(refNView, criteriaTree,false);
            }
            try {
                SortField[] sort = (sortTree != null) ? referencer.getExprEvaluator().returnCpaSortfields(sortTree,refNView): null;
                // The query's range is converted to the CPA range type with the same start and
                // count; with no range, null is passed.
                com.zoho.creator.cpa.query.Range range = rangeApplied != null ? com.zoho.creator.cpa.query.Range.getInstance(rangeApplied.getStartIndex(),rangeApplied.getNumberOfObjects()) : null;

                pks = referencer.getDatasource().getPKValues(refNView.getFormID(), fCriteria,sort,range);
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "::::Fetch of PKs failed using CPA ::::", e);
                throw e;
            }
        }
        else {
            // The non-CPA path changes selectQuery in place, so callers must have saved its
            // columns beforehand.
            Criteria userCriteria = referencer.getExprEvaluator().getCriteria(refNView, criteriaTree, selectQuery, CriteriaUtil.CriteriaContext.DELUGE);
            selectQuery.setCriteria(userCriteria);
            List<SelectColumn> pkColumns = new ArrayList<SelectColumn>();
            SelectColumn pkColumn = new SelectColumn(new Table(refNView.getTableName()), refNView.getPk());
            pkColumns.add(pkColumn);
            selectQuery.removeAndAddColumns(pkColumns);
            boolean isCloud = isCPACriteriaLimitationsEnabled;
            // The group-by is added only when the config flag is on and no old picklist field is
            // in the sort. The same test afterwards removes it so it does not reach the later data
            // query.
            if(isCloud && !selectQuery.hasOldPicklistInSort()){
                selectQuery.addGroupByColumn(pkColumn);
            }
            pks = (List<Long>) referencer.getQueryInterface().fireAndGetColumnValues(selectQuery, refNView.getTableName(), refNView.getPk());
            if(isCloud && !selectQuery.hasOldPicklistInSort()){
                selectQuery.removeGroupByColumn();
            }
        }
        // Large results are only logged, not cut. For example, 12000 PKs logs just the "exceeds
        // 10000" message, because the branches are tested from the highest threshold down.
        if(pks != null && !pks.isEmpty()) {
            int size = pks.size();
            if (size > 25000) {
                LOGGER.log(Level.SEVERE, "pks fetched ::: element size exceeds 25000 :: size :: {0} ", size);
            } else if (size > 10000) {
                LOGGER.log(Level.SEVERE, "pks fetched ::: element size exceeds 10000 :: size :: {0} ", size);
            } else if (size > 5000) {
                LOGGER.log(Level.SEVERE, "pks fetched ::: element size exceeds 5000 :: size :: {0} ", size);
            }
        }

        return pks;
    }
    /**
     * Mirrors getPKValues, but takes criteria and sort from the FetchRecordExpression and
     * evaluates them through the given context. There is no group-by step. expression must be a
     * FetchRecordExpression, or the cast fails.
     */
    public List<Long> getpkUsingExpr(NView refNView, ExecutionContext context, SelectQuery selectQuery) throws Exception {
        ExecutionReferencer referencer = context.getReference();
        FetchRecordExpression fetchStatementExpr = (FetchRecordExpression) expression;
        List<Long> pks;
        Range rangeApplied = selectQuery.getRange();

        if (referencer.getExternal().isCPAFetchCriteriaEnabled()) {
            FieldCriteria fCriteria;
            // deluge criteria former for CPA
            if (referencer.getExternal().isCPAFetchCriteriaFormerEnabled()) {
                CriteriaFormer<?,?> criteriaformer = CriteriaFormer.getInstance(refNView, fetchStatementExpr.getCriteria(), CriteriaUtil.CriteriaContext.DELUGE, context);
                fCriteria = referencer.getExternal().getCPACriteria(refNView, criteriaformer, referencer.getSymbolTable());
            } else {
                fCriteria = ExpressionUtil.getCPACriteria(refNView, fetchStatementExpr.getCriteria(), false, context);
            }
            try {
                SortField[] sort = (fetchStatementExpr.getSortColumns() != null) ? ExpressionUtil.returnCpaSortfields(fetchStatementExpr.getSortColumns(), refNView) : null;
                com.zoho.creator.cpa.query.Range range = rangeApplied != null ? com.zoho.creator.cpa.query.Range.getInstance(rangeApplied.getStartIndex(), rangeApplied.getNumberOfObjects()) : null;
                pks = referencer.getDatasource().getPKValues(refNView.getFormID(), fCriteria, sort, range);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "::::Fetch of PKs failed using CPA ::::", e);
                throw e;
            }
        } else {
            // The criteria and PK-only columns replace those on selectQuery itself, just as in
            // getPKValues.
            Criteria userCriteria = ExpressionUtil.getCriteria(refNView, fetchStatementExpr.getCriteria(), selectQuery, CriteriaUtil.CriteriaContext.DELUGE, context);
            selectQuery.setCriteria(userCriteria);
            List<SelectColumn> pkColumns = new ArrayList<>();
            SelectColumn pkColumn = new SelectColumn(new Table(refNView.getTableName()), refNView.getPk());
            pkColumns.add(pkColumn);
            selectQuery.removeAndAddColumns(pkColumns);
            pks = (List<Long>) referencer.getQueryInterface().fireAndGetColumnValues(selectQuery, refNView.getTableName(), refNView.getPk());
        }

        // The same tiered size logging as in getPKValues.
        if (pks != null && !pks.isEmpty()) {
            int size = pks.size();
            if (size > 25000) {
                LOGGER.log(Level.SEVERE, "pks fetched ::: element size exceeds 25000 :: size :: {0} ", size);
            } else if (size > 10000) {
                LOGGER.log(Level.SEVERE, "pks fetched ::: element size exceeds 10000 :: size :: {0} ", size);
            } else if (size > 5000) {
                LOGGER.log(Level.SEVERE, "pks fetched ::: element size exceeds 5000 :: size :: {0} ", size);
            }
        }

        return pks;
    }

    /**
     * Sets the range for the PK fetch on selectQuery and returns the range whose count later caps
     * the data query. The choice depends on three things: whether a range clause exists, whether
     * the query wants all rows, and whether PK restriction is on. If none of these cases applies,
     * the query's own range is kept and returned.
     */
    public Range setRange(ExecutionReferencer referencer, SelectQuery selectQuery){
        boolean pkFetchRestrictionEnabled = referencer.getExternal().isPKRestrictionEnabled();
        int maxRowsToBeFetched = referencer.getSystemProperties().getMaxWorkflowStatementLimit();
        Range pkFetchRange = null;
        Range dataQueryRange = selectQuery.getRange();
        boolean allPkRowsToBeFetched = selectQuery.shouldAllRowsBeFetched();
        if (rangeTree != null && !allPkRowsToBeFetched) {
            Range customRangeApplied = referencer.getExprEvaluator().getRangeFromTree(rangeTree);
            // An oversized or open (-1) count is replaced by the existing query range's count, or
            // by the limit. For example, with a limit of 5000 and a clause of (10, 7000), no query
            // range gives (10, 5000).
            if(customRangeApplied.getNumberOfObjects()>maxRowsToBeFetched || customRangeApplied.getNumberOfObjects()==-1)
            {
                int noofObjects = dataQueryRange!=null?dataQueryRange.getNumberOfObjects():maxRowsToBeFetched;
                customRangeApplied = new Range(customRangeApplied.getStartIndex(), noofObjects);
            }
            pkFetchRange = customRangeApplied;
            selectQuery.setRange(pkFetchRange);
            if(dataQueryRange==null) {
                dataQueryRange = new Range(0, pkFetchRange.getNumberOfObjects());
            }
        } else {
            if(allPkRowsToBeFetched){
                if(rangeTree != null){
                    Range customRangeApplied = referencer.getExprEvaluator().getRangeFromTree(rangeTree);
                    // When all rows are wanted, the clause's count is kept even above the limit.
                    // With PK restriction on, that case is reported as a code-111 error first.
                    if (pkFetchRestrictionEnabled && customRangeApplied.getNumberOfObjects() > maxRowsToBeFetched) {
                        ErrorConstants.fileError(111, "fetchExcepErr", "ErrorWhileFetchingMaxPK", new String[]{"aggregate/getall"}, statementTree.getLine());
                    }
                    pkFetchRange = customRangeApplied;
                    selectQuery.setRange(pkFetchRange);
                    if(dataQueryRange==null) {
                        dataQueryRange = new Range(0, pkFetchRange.getNumberOfObjects());
                    }
                }
                else if (pkFetchRestrictionEnabled){
                    // Fetches one PK beyond the limit. For example, with a limit of 5000 the PK
                    // range is (0, 5001); in execute, 5001 then exceeds 5000, so the data query
                    // takes 5000 rows.
                    selectQuery.setRange(new Range(0, maxRowsToBeFetched + 1));
                    if(dataQueryRange==null) {
                        dataQueryRange = new Range(0, new Range(0, maxRowsToBeFetched + 1).getNumberOfObjects());
                    }
                }
                else {
                    // With no clause and no restriction, the PK fetch has no range at all, while
                    // the returned data range defaults to the limit.
                    selectQuery.removeRange();
                    if(dataQueryRange==null) {
                        dataQueryRange = new Range(0, maxRowsToBeFetched);
                    }
                }
            }
            else {
                // An existing query range is left as is and returned unchanged; only a missing one
                // gets (0, limit).
                if(dataQueryRange==null) {
                    pkFetchRange = new Range(0, maxRowsToBeFetched);
                    selectQuery.setRange(pkFetchRange);
                    dataQueryRange = pkFetchRange;
                }
        }
    }
        return dataQueryRange;
    }
    /**
     * Expression-based counterpart of setRange, which reads the range from the
     * FetchRecordExpression. In the no-restriction, all-rows case it removes the query range and
     * may return null. executeUsingExpr then defaults that null to (0, limit).
     */
    public Range setRangeUsingExpr(ExecutionContext context, SelectQuery selectQuery) {
        ExecutionReferencer referencer = context.getReference();
        boolean pkFetchRestrictionEnabled = referencer.getExternal().isPKRestrictionEnabled();
        int maxRowsToBeFetched = referencer.getSystemProperties().getMaxWorkflowStatementLimit();
        Range rangeApplied = selectQuery.getRange();
        boolean allPkRowsToBeFetched = selectQuery.shouldAllRowsBeFetched();
        DelugeExpression rangeExpr = ((FetchRecordExpression) expression).getFromRange();

        // The same capping as setRange. An oversized or -1 count takes the existing range's count,
        // or the limit when there is none.
        if (rangeExpr != null && !allPkRowsToBeFetched) {
            Range customRangeApplied = ExpressionUtil.getRangeFromExpr((FetchRecordExpression) expression, context);
            if (customRangeApplied.getNumberOfObjects() > maxRowsToBeFetched || customRangeApplied.getNumberOfObjects() == -1) {
                int noofObjects = (rangeApplied != null) ? rangeApplied.getNumberOfObjects() : maxRowsToBeFetched;
                customRangeApplied = new Range(customRangeApplied.getStartIndex(), noofObjects);
            }
            selectQuery.setRange(customRangeApplied);
            if (rangeApplied == null) {
                rangeApplied = new Range(0, customRangeApplied.getNumberOfObjects());
            }
        } else {
            if (allPkRowsToBeFetched) {
                if (rangeExpr != null) {
                    Range customRangeApplied = ExpressionUtil.getRangeFromExpr((FetchRecordExpression) expression, context);
                    if (pkFetchRestrictionEnabled && customRangeApplied.getNumberOfObjects() > maxRowsToBeFetched) {
                        // The error is filed with the line from getLineUsingExpr, since this path
                        // has no statement tree to read.
                        ErrorConstants.fileError(111, "fetchExcepErr", "ErrorWhileFetchingMaxPK", new String[]{"aggregate/getall"}, getLineUsingExpr());
                    }
                    selectQuery.setRange(customRangeApplied);
                    if (rangeApplied == null) {
                        rangeApplied = new Range(0, customRangeApplied.getNumberOfObjects());
                    }
                } else if (pkFetchRestrictionEnabled) {
                    selectQuery.setRange(new Range(0, maxRowsToBeFetched + 1));
                    if (rangeApplied == null) {
                        rangeApplied = new Range(0, new Range(0, maxRowsToBeFetched + 1).getNumberOfObjects());
                    }
                } else {
                    selectQuery.removeRange();
                }
            } else if (rangeApplied == null) {
                rangeApplied = new Range(0, maxRowsToBeFetched);
                selectQuery.setRange(rangeApplied);
            }
        }
        return rangeApplied;
    }

    /**
     * Used when the user has a range limit other than -1. A range clause is checked through
     * checkFetchRecordRange and then used as given. Without a clause, the PK range becomes (0,
     * range limit), for example (0, 200) for a limit of 200, and it replaces any existing data
     * range.
     */
    public Range setBatchRange(ExecutionReferencer referencer, SelectQuery selectQuery) throws ExecutionException {
        Range dataQueryRange = selectQuery.getRange();
        Range pkFetchRange ;
        if (rangeTree != null) {
            Range customRangeApplied = referencer.getExprEvaluator().getRangeFromTree(rangeTree);
            referencer.getSystemProperties().getUserExecutionDetails().checkFetchRecordRange(customRangeApplied.getNumberOfObjects());
            pkFetchRange = customRangeApplied;
            selectQuery.setRange(pkFetchRange);
            if(dataQueryRange==null) {
                dataQueryRange = new Range(0, customRangeApplied.getNumberOfObjects());
            }
        } else {
                pkFetchRange = new Range(0, referencer.getSystemProperties().getUserExecutionDetails().getRangeLimit());
                selectQuery.setRange(pkFetchRange);
                dataQueryRange = pkFetchRange;

        }
        return dataQueryRange;
    }

    /**
     * Builds a new query on the same table that carries only the PK criteria, the related
     * subqueries and the select columns. Sort, range and group-by from the source query are not
     * copied, so the row count is bounded by the PK list alone.
     */
    public SelectQuery getFiringQuery(NView nview, List<Long> pks, SelectQuery selectQuery) {
        SelectQuery mainTableQuery = new SelectQuery(selectQuery.getTable());
        Criteria pkCriteria = QueryUtil.formPKCriteria(nview,pks);
        mainTableQuery.setCriteria(pkCriteria);

        List<RelatedQuery> relQuery = selectQuery.getSubQueries();

        // A null subquery list is skipped; the columns are always copied.
        if(relQuery != null) {
            for (RelatedQuery subQueries : relQuery) {
                mainTableQuery.addSubQueries(subQueries);
            }
        }
        for (SelectColumn columns : selectQuery.getColumns()) {
            mainTableQuery.addSelectColumn(columns);
        }

        return mainTableQuery;
    }

    /**
     * Expression-based version of execute, with the same two-step PK-then-data fetch. It chooses
     * the copy branch when the expression is a DotExpression, and otherwise treats the expression
     * as a FetchRecordExpression.
     */
    @Override
    public void executeUsingExpr(ExecutionReferencer referencer){

        int maxRowsToBeFetched = referencer.getSystemProperties().getMaxWorkflowStatementLimit();
        // A fresh context with a new expression-level context is created for each execution and
        // shared by every evaluation below.
        ExecutionContext context = new ExecutionContext(referencer,new ExpressionLevelContext());
        boolean isCPAEnabled = referencer.getExternal().isCPAFetchCriteriaEnabled();

        SelectQuery selectQuery = null;
        try {
            if(hasQueryFormer()) {
                selectQuery = qryFormer.createSelectQuery(referencer);
            }

            ValueInterface valObj = getValueObject(referencer);
            NView refNView = valObj != null ? valObj.getReferenceForm() : null;

            // Value assigned from an evaluated expression instead of a fetch
            if (expression instanceof DotExpression) {
                try{
                    List<Long> pksList = null;
                    Object val = expression.evaluate(context);
                    // The same copy conditions as in execute. The target's PKs are then re-fetched
                    // by criteria built on the source's PK list.
                    if (valObj != null && val instanceof ValueInterface  && (valObj.isNView() || ((ValueInterface) val).isNView()) && refNView != null && !((ValueInterface) val).isGroupFieldValObj()) {
                        ValueInterface resValObj = (ValueInterface) val;

                        valObj.setNViewComponent(resValObj.getNViewComponent());
                        valObj.setLookupFieldValues(resValObj.getLookupFieldValues());
                        valObj.setValue(resValObj.getValue());
                        valObj.setValuesVsPks(resValObj.getValuesVsPks());
                        pksList = resValObj.getPKs();
                        selectQuery.setCriteria(referencer.getExprEvaluator().getCriteriaObject(valObj.getReferenceForm(), 8, pksList.toArray()));
                        EntitySet entitySet = fireQueryTest(selectQuery, referencer);

                        valObj.setIsNView(true);
                        if(entitySet != null && entitySet.hasEntity())
                        {
                            valObj.setPKs(entitySet.getPKs());
                        }
                        else{
                            valObj.setPKs(new ArrayList<>());
                        }
                    }
                    else {
                        updateValueUsingExpr(val, referencer);
                    }
                }catch (SQLException sex){
                    throw sex;
                } catch (ExecutionException exp) {
                    throw exp;
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "::Analysizing Deluge error ::", ex);
                    throw ex;
                }
            }
            else {
                Long time = System.currentTimeMillis();
                Range rangeApplied;
                // Saved before getpkUsingExpr replaces the query's columns with the PK column.
                List<SelectColumn> selectColumns = selectQuery.getColumns();

                if (expression instanceof FetchRecordExpression && ((FetchRecordExpression) expression).getSortColumns() != null) {
                    if(selectQuery.getSortColumns() == null){
                        ExpressionUtil.setSortToQuery(selectQuery, (FetchRecordExpression) expression, refNView, context);
                    }
                }

                if(referencer.getSystemProperties().getUserExecutionDetails().getRangeLimit()!=-1)
                {
                    // The cast requires a FetchRecordExpression here. On this path the batch range
                    // comes from the expression helper instead of setBatchRange.
                    rangeApplied = ExpressionUtil.setBatchRangeUsingExpr(selectQuery, (FetchRecordExpression) expression, context);
                }
                else {
                    rangeApplied = setRangeUsingExpr(context, selectQuery);
                }
                List<Long> pks = getpkUsingExpr(refNView, context, selectQuery);
                Criteria pkCriteria = QueryUtil.formPKCriteria(refNView, pks);

                // This covers a null from setRangeUsingExpr, which happens when all rows are
                // wanted and it removed the range.
                if (rangeApplied == null) {
                    rangeApplied = new Range(0, maxRowsToBeFetched);
                }
                if (selectQuery.getSortColumns() == null) {
                    selectQuery.addSortColumn(new SortColumn(new Column(refNView.getTableName(), refNView.getPk()), true));
                }

                // The same cap as execute. A count that is not positive or exceeds the limit falls
                // back to the limit.
                int noOfObjectTobeFetched = rangeApplied.getNumberOfObjects() <= maxRowsToBeFetched && rangeApplied.getNumberOfObjects() > 0 ? rangeApplied.getNumberOfObjects() : maxRowsToBeFetched;
                selectQuery.setRange(new Range(0, noOfObjectTobeFetched));

                referencer.getExprEvaluator().setFetchStatement(selectQuery, pkCriteria, selectColumns);
                SelectQuery completeQuery = selectQuery;

                if (isCPAEnabled) {
                    List<Long> pksToBeFetched;
                    // Only the first noOfObjectTobeFetched PKs reach the firing query, but valObj
                    // still gets the full list.
                    if(pks.size() > noOfObjectTobeFetched)
                         pksToBeFetched = pks.subList(0, noOfObjectTobeFetched);
                    else
                        pksToBeFetched = pks;

                    selectQuery = getFiringQuery(refNView, pksToBeFetched, selectQuery);}
                valObj.setNViewComponent(null);
                valObj.setLookupFieldValues(null);
                valObj.setPKs(pks);

                fireQueryTest(selectQuery, referencer);

                time = System.currentTimeMillis() - time;
                valObj.setIsNView(true);
                valObj.setSelectQuery(completeQuery);
                if (time > 5000 && time < 10000) {
                    LOGGER.log(Level.SEVERE, "Fetch operation took place within 5 to 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}", new Object[]{time, referencer.getExternal().getSystemProperties().getActionType()});
                } else if (time > 10000) {
                    LOGGER.log(Level.SEVERE, "Fetch operation took place in more than 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}}", new Object[]{time, referencer.getExternal().getSystemProperties().getActionType()});
                }
            }
        } catch (ExecutionException execEx) {
            // Lines on this path come from getLineUsingExpr. The rethrow skips
            // super.executeUsingExpr.
            execEx.setLine(getLineUsingExpr());
            throw execEx;
        } catch(SQLException sex){
            LOGGER.log(Level.SEVERE, "SQLException:", sex);
            ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", getLineUsingExpr() , sex);
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "fetch task deluge not completed::::", ex);

            // Wraps unexpected failures in a code-111 fetch error that carries the variable name
            // and expression line.
            ExecutionException ex1 = ExecutionException.getInstance(111, "fetchExcepErr", "fetchExcepDet", new String[]{variableName}, getLineUsingExpr(), ex);

            if (ex instanceof ExecutionException) {
                ExecutionException eex = (ExecutionException) ex;
                if (eex.getLine() == -1) {
                    eex.setLine(getLineUsingExpr());
                }
                eex.setRootExcep(ex1);
                fileError(eex, referencer);
            } else {
                fileError(ex1, referencer);
            }
        }
        // Reached after success or after an error was filed here.
        super.executeUsingExpr(referencer);
    }

    @Override
    public DelugeExpression getRightExpression(){
        return expression;
    }
    public DelugeExpression getExpression() {return expression;}

}
