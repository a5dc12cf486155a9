/*
 * Runs a for-each loop statement over records or plain collections by building an iterator, a
 * parent value object and an entity flag, then handing all three to the LoopingStatement
 * superclass. execute reads its source from the parsed statement tree, and executeUsingExpr reads
 * it from a DelugeExpression and source variable name set by the expression constructor. When a
 * query former is present the fetch runs in two phases. First, getPKValues or getpkUsingExpr
 * fetches the primary keys using criteria, sort and a range from setRange, setRangeUsingExpr or
 * setBatchRange. The data query is then restricted to those keys. Without a query former the loop
 * walks the keys of an existing record variable, the records reached through a dynamic dot path,
 * or a List, Iterable, Map or TSCollection value, and failures in these steps are caught and filed
 * against the statement line.
 */
package com.zoho.deluge.statements;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.conf.Configuration;
import com.zoho.creator.cpa.field.SortField;
import com.zoho.creator.cpa.manager.QueryManager;
import com.zoho.creator.cpa.query.criteria.FieldCriteria;
import com.zoho.creator.cpa.util.CPAEnums;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.EvalExpression;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.DotExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.ExpressionUtil;
import com.zoho.deluge.execute.expression.FetchRecordExpression;
import com.zoho.deluge.execute.expression.ReferenceIDExpression;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.CriteriaFormer;
import com.zoho.deluge.query.QueryUtil;
import com.zoho.deluge.query.SelectColumn;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.Table;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

/**
 * Holds the optional criteria, sort and range subtrees that the tree-based path reads. setCriteria
 * must be called before execute for them to take effect, and a tree left null means that clause is
 * absent. The expression-based path does not read these three fields; it takes the same clauses
 * from a FetchRecordExpression source instead.
 */
public class RecordIterator extends LoopingStatement
{
	private CommonTree criteriaTree = null;
	private CommonTree sortTree = null;
	private CommonTree rangeTree = null;
	/**
	 * When true, the query-former branch filters the query on the keys the source variable already
	 * holds, rather than building criteria, sort or range. Set through
	 * setFetchFieldDataCollection.
	 */
	private boolean isFetchFieldDataCollection = false;
	private static final Logger LOGGER = Logger.getLogger(RecordIterator.class.getName());
	/**
	 * Read from configuration when each instance is created. When true and the query's sort has no
	 * old picklist, three things follow: the key range is applied inside the key query, that query
	 * groups by the key column, and execute drops the data query's range because the window was
	 * already taken.
	 */
	private final boolean isCPACriteriaLimitationsEnabled = Configuration.getBoolean("com.zoho.cpa.criteria_restriction.enable");
	/**
	 * Name that executeUsingExpr looks up in the workflow result; it is assigned only by the
	 * expression constructor.
	 */
	private String sourceVariableName = null;
	/**
	 * Loop source for the expression-based path. A FetchRecordExpression supplies the criteria,
	 * sort columns and range for the key fetch, while a DotExpression or ReferenceIDExpression is
	 * resolved by setReferenceForm.
	 */
	private DelugeExpression sourceExpression = null;


	protected RecordIterator()
	{
		super();
	}

	/**
	 * Tree-based constructor; execute and getExpressionTree expect the loop source at child 1 of
	 * the tree's first child.
	 */
	public RecordIterator(CommonTree statementTree, String variableName)
	{
		super(statementTree, variableName);
	}

	/**
	 * Expression-based constructor for use with executeUsingExpr; no statement tree is passed, so
	 * the loop source, criteria and range come from sourceExpression.
	 */
	public RecordIterator(DelugeExpression sourceExpression, String variableName,String sourceVariableName,int lineNo)
	{
		super(variableName,lineNo);
		this.sourceExpression = sourceExpression;
		this.sourceVariableName = sourceVariableName;
		
	}

	/**
	 * Any argument may be null, meaning that clause was not written. The trees are read later by
	 * execute, getPKValues, setRange and setBatchRange.
	 */
	public void setCriteria(CommonTree criteriaTree, CommonTree sortTree, CommonTree rangeTree)
	{
		this.criteriaTree = criteriaTree; 
		this.sortTree 	= sortTree;
		this.rangeTree = rangeTree;
	}

	public void setFetchFieldDataCollection(boolean isFetchFieldDataCollection)
	{
		this.isFetchFieldDataCollection = isFetchFieldDataCollection;
	}

	/**
	 * Works out what to iterate from the statement tree, then runs the loop body through the
	 * superclass. SQLException, ExecutionException and any other Exception raised while building
	 * the iterator are caught here and filed through fileError or ErrorConstants, not rethrown
	 * from the catch blocks.
	 */
	@Override
	public void execute(ExecutionReferencer referencer)
	{	

		EntitySet entitySet = null;
		NView refNView = null;
		Iterator collection = null;
		ValueInterface parentObj = null;
		boolean isEntity = false;
		// Read once. In getPKValues the same flag decides whether keys come from the CPA
		// QueryManager. Here it decides whether joins, sort and range are stripped from the data
		// query and whether the fetched keys are reused as the loop keys.
		boolean isCPAFetchEnabled = referencer.getExternal().isCPAFetchCriteriaEnabled();
		SelectQuery selectQuery = null;
		try
		{
			// Text of the loop source node, checked as a variable name in the workflow result by
			// the branches below.
			String variable = statementTree.getChild(0).getChild(1).getText();
			// With a query former, records are fetched from the database. The three inner branches
			// differ only in how the query's criteria are formed, and all of them end in the
			// shared data query at fireQueryTest.
			if(hasQueryFormer())
			{
				selectQuery = qryFormer.createSelectQuery(referencer);
				ValueInterface valobj = null;
				List<Long> pks = null;
				if(isFetchFieldDataCollection)
				{
					CommonTree expr = (CommonTree)statementTree.getChild(0).getChild(1);
					// The named variable must hold a value with a reference form; that form's
					// table and key column shape the key filter built below.
					valobj = getValueObject(expr.getText(), referencer);
					Table table = new Table(valobj.getReferenceForm().getTableName());
					refNView = valobj.getReferenceForm();

					try
					{
						// Diagnostic only: large key lists are logged at three size thresholds,
						// and any exception inside is swallowed so that logging cannot stop the
						// fetch.
						List<Long> pksList = valobj.getPKs();
						if(pksList != null && !pksList.isEmpty())
						{
							int size=pksList.size();
							if(size > 25000) {
								LOGGER.log(Level.SEVERE,"Subform recordsub pks fetched ::: element size exceeds 25000 :: size :: {0} ",new Object[]{size});
							}
							else if(size > 10000) {
								LOGGER.log(Level.SEVERE,"Subform recordsub pks fetched ::: element size exceeds 10000 :: size :: {0} ",new Object[]{size});
							}
							else if(size > 5000) {
								LOGGER.log(Level.SEVERE,"Subform recordsub pks fetched ::: element size exceeds 5000 :: size :: {0} ",size);
							}
						}
					}
					catch(Exception z)
					{
						LOGGER.log(Level.SEVERE,"Exception occured ::");
					}
					
					// Restricts the data query to the variable's existing keys on the form's
					// primary key column. getPKs is called again here, outside the logging try, so
					// a failure in it reaches the outer catch as a fetch error.
					selectQuery.setCriteria(new Criteria(new Column(table.getTableName(), refNView.getPk()), valobj.getPKs().toArray(), 8));
				}
				else
				{
					// The loop's reference form comes from the superclass value object, whichever
					// branch below forms the criteria.
					refNView = getValueObject(referencer).getReferenceForm();

					if(getExpressionTree().getType() == 191) // dot expression
					{
						// Evaluates the source tree to a value object and filters the data query
						// on its keys. A null key list fails at toArray and lands in the generic
						// catch at the end of the method.
						valobj = (ValueInterface) referencer.getExprEvaluator().evaluateExpression(getExpressionTree());
						List<Long> pksList = valobj.getPKs();
						try
						{
							if(pksList != null && !pksList.isEmpty())
							{
								int size=pksList.size();
								if(size > 5000) {
									LOGGER.log(Level.SEVERE,"record pks fetched ::: element size exceeds 5000 :: size :: {0} ",size);
								}
								if(size > 10000) {
									LOGGER.log(Level.SEVERE,"record pks fetched ::: element size exceeds 10000 :: size :: {0} ",size/5000);
								}
								if(size > 25000) {
									LOGGER.log(Level.SEVERE,"record pks fetched ::: element size exceeds 25000 :: size :: {0} ",size/5000);
								}
							}
						}
						catch(Exception z)
						{
							LOGGER.log(Level.SEVERE,"Exception occured ::");
						}
						
						selectQuery.setCriteria(referencer.getExprEvaluator().getCriteriaObject(getValueObject(referencer).getReferenceForm(), 8, pksList.toArray()));
						
					}
					else
					{
						// The variable's value object is kept only so its NViewComponent can be
						// copied onto the result object after the query. A non-null value is also
						// logged at SEVERE with the file and app ids.
						valobj = getWFResult(referencer).isNView(variable) ? getValueObject(variable, referencer) : null;
						if(valobj != null) {
							Long appID = referencer.getRunTimeApp() != null ? referencer.getRunTimeApp().getAppID() : null;
							LOGGER.log(Level.SEVERE,"RecordIterator ::: valobj is not null for variable {0} ::: fileID = {1} :: appId = {2}",new Object[] {variable,referencer.getFileID(),appID});
						}

						// Captured before getPKValues, in its SQL branch, swaps the query's
						// columns for the key column. It is then handed to setFetchStatement so
						// the data query is built with the columns the query former chose.
						List<SelectColumn>	selectColumns = selectQuery.getColumns();
						Criteria	userCriteria = null;

						// Stays null when no criteria clause was written, and that null is what
						// setCriteria receives below.
						if(criteriaTree != null)
						{
							userCriteria = referencer.getExprEvaluator().getCriteria(refNView, criteriaTree, selectQuery, CriteriaUtil.CriteriaContext.DELUGE);	
						}
						
						
						Range dataQueryRange;
						// Sort is put on the query before the key fetch so the key query sees it.
						// The last argument tells the evaluator whether criteria are also present.
						if(sortTree != null)
						{
	  							referencer.getExprEvaluator().setSortToQuery(selectQuery, sortTree, refNView, criteriaTree != null);  							
						}
						selectQuery.setCriteria(userCriteria);

						// A range limit of -1 selects the normal flow. Any other value means a
						// batch run, whose limit setBatchRange applies.
						if(referencer.getSystemProperties().getUserExecutionDetails().getRangeLimit() != -1) // batch flow
						{
							dataQueryRange = setBatchRange(referencer, selectQuery);
						}
						else	// non batch flow
						{
							dataQueryRange = setRange(referencer, selectQuery);
						}
						
						// Runs only after criteria, sort and range are on the query, since
						// getPKValues reads the range and, in its SQL branch, fires this same
						// query with only the key column.
						pks 				= getPKValues(refNView, referencer, selectQuery);
						
  						boolean isCloud = isCPACriteriaLimitationsEnabled;
						// When the key fetch already applied the window (CPA fetch, or cloud with
						// no old picklist in the sort), the data query drops its range. Otherwise
						// it gets the data range returned by setRange or setBatchRange.
						if(isCPAFetchEnabled || (isCloud && !selectQuery.hasOldPicklistInSort()))
						{
							selectQuery.removeRange();//Range was already applied while fetching the pks.
						}
						else
						{
							selectQuery.setRange(dataQueryRange);
						}
						// The fetched key list becomes a key filter, which setFetchStatement
						// merges with the query and the saved columns to form the data query.
						Criteria pkCriteria = QueryUtil.formPKCriteria(refNView, pks);
						if(isCPAFetchEnabled)
						{
							selectQuery.removeJoins();//Joins are already applied in the CPA fetch.
							selectQuery.removeSortColumns();//Sort is already applied in the CPA fetch.
						}
						referencer.getExprEvaluator().setFetchStatement(selectQuery, pkCriteria, selectColumns);
						
	    					
					}
				}

				
				
			
				// Fires the data query built by whichever branch above ran.
				entitySet = fireQueryTest(selectQuery, referencer);

				// A new local value object on the reference form carries the loop keys and the
				// source's component. It is passed to the superclass as the parent, with isEntity
				// true.
				ValueInterface valObj = LocalValueObject.getInstance(refNView);
				valObj.setNViewComponent(valobj != null ? valobj.getNViewComponent(): null);

				// With CPA fetch on and a key list fetched, those keys are used. Otherwise,
				// including the field-data and dot branches where pks is still null, the keys come
				// from the data query's entity set.
				pks = isCPAFetchEnabled && pks != null ? pks : entitySet.getPKs();				

				valObj.setPKs(pks);			

				collection 	= pks.iterator();
				parentObj = valObj;
				isEntity = true;
			}
			else
			{
				// No query former: an existing record variable, or a variable holding a group
				// field value object, is iterated by its keys without running any query.
				if(getWFResult(referencer).isNView(variable) || (getWFResult(referencer).hasVariable(variable) && getValueObject(variable, referencer).isGroupFieldValObj()))	
				{
					
					ValueInterface valObj = getValueObject(variable, referencer);
	
					// For a dynamic value, the loop variable is registered up front with a fresh
					// holder bound to the same form and component.
					if(valObj.IsDynamic() == true)
					{
						NView refForm = valObj.getReferenceForm();
						NViewComponent nviewComp =valObj.getNViewComponent();

						ValueInterface variableHolder = LocalValueObject.getInstance(refForm);
						variableHolder.setNViewComponent(nviewComp);

						getWFResult(referencer).addVariable(getVariableName(), variableHolder);
					}
					try
					{
						List<Long> pksList = valObj.getPKs();
						if(pksList != null && !pksList.isEmpty())
						{
							int size=pksList.size();
							if(size > 5000) {
								LOGGER.log(Level.SEVERE,"recorditr pks fetched ::: element size exceeds 5000 :: size :: {0} ",size);
							}
							if(size > 10000) {
								LOGGER.log(Level.SEVERE,"recorditr pks fetched ::: element size exceeds 10000 :: size :: {0} ",size/5000);
							}
							if(size > 25000) {
								LOGGER.log(Level.SEVERE,"recorditr pks fetched ::: element size exceeds 25000 :: size :: {0} ",size/5000);
							}
						}
					}
					catch(Exception z)
					{
						LOGGER.log(Level.SEVERE,"Exception occured ::");
					}
					
					// The keys are read again here, outside the logging try, so a failure in
					// getPKs reaches the outer catch.
					collection 	= valObj.getPKs().iterator();
	
					parentObj = valObj;
					isEntity = true;
				}
				else
				{
					// The source is not a known record variable, so the evaluator resolves its
					// reference form and component from the expression tree into an empty holder.
					CommonTree expressionTree = (CommonTree)statementTree.getChild(0).getChild(1);

					ValueInterface variableHolder = LocalValueObject.getInstance(null);
					referencer.getExprEvaluator().setReferenceForm(expressionTree, variableHolder);

					// When the holder is dynamic and the tree has the same type checked in the
					// query-former branch, the referenced table is queried. The query selects its
					// key plus every component column that is not a related component, filtered by
					// the values of the evaluated path.
					if(expressionTree.getType() ==  191 && variableHolder.IsDynamic())
					{
						NView refForm = variableHolder.getReferenceForm();
						NViewComponent nviewComp = variableHolder.getNViewComponent();

						boolean isFetVarNameOLD = false;
						getWFResult(referencer).addVariable(getVariableName(), variableHolder);

						List<NViewComponent> components = refForm.getNViewComponents();
						String tableName = refForm.getTableName();

						SelectQuery selQry = new SelectQuery(new Table(tableName));
						selQry.addSelectColumn(new SelectColumn(new Table(tableName), refForm.getPk()));

						for(NViewComponent component : components)
						{
							String columnName = Util.isRelatedComponent(component) ? null : component.getColumnName();
							if(columnName != null)
							{
								selQry.addSelectColumn(new SelectColumn(new Table(tableName), columnName));
							}
						}

						Object val = EvalExpression.getInstance(referencer).evaluateExpression(expressionTree);
						// The evaluated value is either a LocalValueObject, whose keys are used,
						// or it is cast to a list of keys. A value that is not a List fails the
						// cast and is caught as a fetch error.
						List<Long> pksList = val instanceof LocalValueObject ? ((ValueInterface) val).getPKs() : (List<Long>) val;
						
						try
						{
							if(pksList != null && !pksList.isEmpty())
							{
								int size=pksList.size();
								if(size > 5000) {
									LOGGER.log(Level.SEVERE,"recorditr2 pks fetched ::: element size exceeds 5000 :: size :: {0} ",size);
								}
								if(size > 10000) {
									LOGGER.log(Level.SEVERE,"recorditr2 pks fetched ::: element size exceeds 10000 :: size :: {0} ",size/5000);
								}
								if(size > 25000) {
									LOGGER.log(Level.SEVERE,"recorditr2 pks fetched ::: element size exceeds 25000 :: size :: {0} ",size/5000);
								}
							}
						}
						catch(Exception z)
						{
							LOGGER.log(Level.SEVERE,"Exception occured ::");
						}
						
						// A LocalValueObject filters on the form's primary key and becomes the
						// loop parent with isEntity true. Otherwise the values are matched against
						// the component's column, and the loop gets bare keys with no parent.
						if(val instanceof LocalValueObject)
						{
							isFetVarNameOLD = true;
							selQry.setCriteria(new Criteria(new Column(tableName, refForm.getPk()), pksList.toArray(), 8));
						}
						else
						{
							selQry.setCriteria(new Criteria(new Column(tableName, nviewComp.getColumnName()), pksList.toArray(), 8));
						}

						entitySet = fireQueryTest(selQry, referencer);
						if(isFetVarNameOLD)
						{
							collection  = entitySet.getPKs().iterator();
							parentObj = (ValueInterface)val;
							isEntity = true;
						}
						else
						{
							collection  = entitySet.getPKs().iterator();
						}
					}				
					else
					{
						// Any other source is evaluated as a plain value and iterated by type. A
						// null result leaves the collection null.
						Object val = evalExpression(expressionTree, referencer);
						if(val == null)
						{
							// nothing to iterate
						}
						else if(val instanceof List)
						{
							collection 	= ((List<?>)val).iterator();
						}
						else if(val instanceof Iterable)
						{
							collection 	= ((Iterable<?>)val).iterator();
						}
						else if(val instanceof Map)
						{
							// Only the map's values are iterated; its keys are not visited.
							collection 	= ((Map<?,?>)val).values().iterator();
						}
						else if(val instanceof TSCollection)
						{
							// A TSCollection with no underlying object gives an empty iterator.
							// Otherwise the backing object of its values is iterated as a List.
							if(((TSCollection) val).getObj() == null)
							{
								collection 	= new ArrayList<Object>().iterator();
							}
							else
							{
								collection 	= ((List)((TSCollection) val).values().collObj).iterator();
							}
						}
						else
						{
							// Unsupported types are filed as a type mismatch, naming List as
							// expected and the value's class as found, at the source tree's line.
							// The collection stays null.
							ExecutionException ex = ExecutionException.getInstance(100, "mismatchDataTypeExp", "dataTypeMismatch"
									, new String[]{List.class.getSimpleName(), val.getClass().getSimpleName().toString()}, expressionTree.getLine());
							fileError(ex, referencer);
						}
					}
				}
			}
		}
		catch(SQLException sex)
		{
			// SQL failures are logged with their stack trace and filed through ErrorConstants at
			// the statement line, without the wrapping used for ExecutionException.
			LOGGER.log(Level.SEVERE,  "SQLException:", sex);
			ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", statementTree.getLine());
		}
		catch(ExecutionException ex)
		{	
			// Execution errors are wrapped in a fetch error for the statement line, with the
			// original kept as the root cause.
			ExecutionException ex1 = ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", statementTree.getLine());
			
			ex1.setRootExcep(ex);
			
			fileError(ex1, referencer);
		}
		catch(Exception ex)
		{
			// Any other exception is logged with its stack trace and filed as a fetch error.
			LOGGER.log(Level.SEVERE,"Exception:::", ex);
			fileError(ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", statementTree.getLine()), referencer);
		}

		// Reached only when no error was filed above.
		super.execute(referencer, collection, parentObj, isEntity);
	}

	/**
	 * Fetches the primary keys of the records matching the query's criteria, sort and range. With
	 * CPA fetch enabled, the keys come from the QueryManager by form id. It uses a CPA criteria
	 * built by a CriteriaFormer or by the evaluator, the sortTree's fields, and the query's range
	 * converted to CPA form. Otherwise the query itself is fired with only the key column, so
	 * callers must set criteria, sort and range on selectQuery first.
	 */
	public List<Long> getPKValues(NView refNView, ExecutionReferencer referencer, SelectQuery selectQuery) throws Exception
	{
		// Read before either branch. A null range means no start or count is passed to the CPA
		// fetch.
		Range rangeApplied = selectQuery.getRange();
		boolean isCloud = isCPACriteriaLimitationsEnabled;
		List<Long> pks;
		if(referencer.getExternal().isCPAFetchCriteriaEnabled())
		{
			FieldCriteria fCriteria;
			if(referencer.getExternal().isCPAFetchCriteriaFormerEnabled())
			{
				CriteriaFormer criteriaformer = CriteriaFormer.getInstance(refNView, criteriaTree, CriteriaUtil.CriteriaContext.DELUGE, referencer.getExprEvaluator());
				fCriteria = referencer.getExternal().getCPACriteria(refNView,criteriaformer, referencer.getSymbolTable());
			}
			else
			{
				fCriteria = referencer.getExprEvaluator().getCPACriteria(refNView, criteriaTree,false);
			}
			try	
			{
				SortField[] sort = sortTree != null ? referencer.getExprEvaluator().returnCpaSortfields(sortTree, refNView) :null;
			
				com.zoho.creator.cpa.query.Range range = rangeApplied != null ? com.zoho.creator.cpa.query.Range.getInstance(rangeApplied.getStartIndex(),rangeApplied.getNumberOfObjects()) :null;
				
				// The SQL query is not fired on this path, so its joins and sort stay on it.
				// execute removes them afterwards because the CPA fetch already applied them.
				pks = QueryManager.getInstance(CPAEnums.DataContext.DELUGE).getPKValues(refNView.getFormID(),fCriteria,sort,range);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"::::Fetch of PKs failed using CPA ::::",e);
				// Logged and rethrown so the caller's catch files the fetch error.
				throw e;
			}
			
		}
		else
		{

			List<SelectColumn> pkColumns = new ArrayList<SelectColumn>();
			SelectColumn pkColumn = new SelectColumn(new Table(refNView.getTableName()), refNView.getPk());
			pkColumns.add(pkColumn);
			// The query's columns are replaced by the key column and stay that way on return,
			// which is why execute saves the original columns beforehand.
			selectQuery.removeAndAddColumns(pkColumns);
			if(isCloud && !selectQuery.hasOldPicklistInSort())
			{				
				// Grouping by the key column makes each key appear at most once in the result.
				selectQuery.addGroupByColumn(pkColumn);
			}
			pks					= (List<Long>) referencer.getQueryInterface().fireAndGetColumnValues(selectQuery, refNView.getTableName(), refNView.getPk());
			if(isCloud && !selectQuery.hasOldPicklistInSort())
			{				
				// The group-by is removed again so the same query object can serve as the data
				// query. The condition repeats the one above, so only a group-by that was added
				// here is removed.
				selectQuery.removeGroupByColumn();
			}

		}
		try
		{
			if(pks != null && !pks.isEmpty())
			{
				int size=pks.size();
				if(size > 5000) {
					LOGGER.log(Level.SEVERE,"direct records pks fetched ::: element size exceeds 5000 :: size :: {0} ",size);
				}
				if(size > 10000) {
					LOGGER.log(Level.SEVERE,"direct records pks fetched ::: element size exceeds 10000 :: size :: {0} ",size/5000);
				}
				if(size > 25000) {
					LOGGER.log(Level.SEVERE,"direct records pks fetched ::: element size exceeds 25000 :: size :: {0} ",size/5000);
				}
			}
		}
		catch(Exception z)
		{
			LOGGER.log(Level.SEVERE,"Exception Occured");
		}
		return pks;
	}
	
	/**
	 * Expression-based counterpart of getPKValues. Criteria and sort come from sourceExpression
	 * when it is a FetchRecordExpression and are null otherwise. The SQL branch fires the key
	 * query without the cloud group-by.
	 */
	public List<Long> getpkUsingExpr(NView refNView, ExecutionContext executionContext, SelectQuery selectQuery) throws Exception
	{
		ExecutionReferencer referencer = executionContext.getReference();
		FetchRecordExpression fetchRecordExpression = sourceExpression instanceof FetchRecordExpression ? (FetchRecordExpression) sourceExpression : null;
		Range rangeApplied = selectQuery.getRange();
		List<Long> pks;
		if(referencer.getExternal().isCPAFetchCriteriaEnabled())
		{
			FieldCriteria fCriteria;
			if(referencer.getExternal().isCPAFetchCriteriaFormerEnabled())
			{
				CriteriaFormer<?, ?> criteriaformer = CriteriaFormer.getInstance(refNView, fetchRecordExpression != null ? fetchRecordExpression.getCriteria() : null, CriteriaUtil.CriteriaContext.DELUGE, executionContext);
				fCriteria = referencer.getExternal().getCPACriteria(refNView,criteriaformer,referencer.getSymbolTable());
			}
			else
			{
				fCriteria = ExpressionUtil.getCPACriteria(refNView, fetchRecordExpression != null ? fetchRecordExpression.getCriteria() : null, false, executionContext);
			}
			try	
			{
				SortField[] sort = fetchRecordExpression != null && fetchRecordExpression.getSortColumns() != null ? ExpressionUtil.returnCpaSortfields(fetchRecordExpression.getSortColumns(), refNView) : null;
			
				com.zoho.creator.cpa.query.Range range = rangeApplied != null ? com.zoho.creator.cpa.query.Range.getInstance(rangeApplied.getStartIndex(),rangeApplied.getNumberOfObjects()) :null;
				
				pks = QueryManager.getInstance(CPAEnums.DataContext.DELUGE).getPKValues(refNView.getFormID(),fCriteria,sort,range);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"::::Fetch of PKs failed using CPA ::::",e);
				throw e;
			}
			
		}
		else
		{

			List<SelectColumn> pkColumns = new ArrayList<SelectColumn>();
			SelectColumn pkColumn = new SelectColumn(new Table(refNView.getTableName()), refNView.getPk());
			pkColumns.add(pkColumn);
			selectQuery.removeAndAddColumns(pkColumns);
			pks	= (List<Long>) referencer.getQueryInterface().fireAndGetColumnValues(selectQuery, refNView.getTableName(), refNView.getPk());

		}
		try
		{
			if(pks != null && !pks.isEmpty())
			{
				int size=pks.size();
				if(size > 5000) {
					LOGGER.log(Level.SEVERE,"direct records pks fetched ::: element size exceeds 5000 :: size :: {0} ",size);
				}
				if(size > 10000) {
					LOGGER.log(Level.SEVERE,"direct records pks fetched ::: element size exceeds 10000 :: size :: {0} ",size/5000);
				}
				if(size > 25000) {
					LOGGER.log(Level.SEVERE,"direct records pks fetched ::: element size exceeds 25000 :: size :: {0} ",size/5000);
				}
			}
		}
		catch(Exception z)
		{
			LOGGER.log(Level.SEVERE,"Exception Occured");
		}
		return pks;
	}

	/**
	 * Computes the ranges for the normal flow, capped at the statement fetch limit, and returns
	 * the data query's range. For example, with a limit of 1000 and a written range of start 20,
	 * count 5000, the key query gets start 20, count 1000. The data query gets start 0, count
	 * 1000, because it is already limited to those keys. With no written range, the key query is
	 * windowed to start 0, count 1000 only in the cloud case, and start 0, count 1000 is returned.
	 */
	public Range setRange(ExecutionReferencer referencer, SelectQuery selectQuery)
	{
		int maxRowsToBeFetched = referencer.getSystemProperties().getMaxWorkflowStatementLimit();
		Range pkfetchRange;
		Range dataQueryRange;
		boolean isCloud = isCPACriteriaLimitationsEnabled;
		if(this.rangeTree != null)
		{
			Range customRangeApplied = referencer.getExprEvaluator().getRangeFromTree(this.rangeTree);					
			if(customRangeApplied.getNumberOfObjects() > maxRowsToBeFetched)	// cap at the statement-level fetch limit
			{
				customRangeApplied = new Range(customRangeApplied.getStartIndex(), maxRowsToBeFetched);	
			}
			selectQuery.setRange(pkfetchRange = customRangeApplied);
			dataQueryRange = new Range(0, pkfetchRange.getNumberOfObjects());	
		}
		else	// nothing specified
		{
			pkfetchRange = new Range(0, maxRowsToBeFetched);
			if(isCloud && !selectQuery.hasOldPicklistInSort())
			{				
				selectQuery.setRange(pkfetchRange);
			}
			dataQueryRange = pkfetchRange;
		}
		return dataQueryRange;
	}
	
	/**
	 * Same as setRange, but the range is read from a FetchRecordExpression source. With no range
	 * written, the query is left untouched and start 0 with the statement limit is returned, with
	 * no cloud check.
	 */
	public Range setRangeUsingExpr(ExecutionContext executionContext, SelectQuery selectQuery)
	{
		ExecutionReferencer referencer = executionContext.getReference();
		FetchRecordExpression expression = sourceExpression instanceof FetchRecordExpression ? (FetchRecordExpression) sourceExpression : null;
		int maxRowsToBeFetched = referencer.getSystemProperties().getMaxWorkflowStatementLimit();
		Range pkfetchRange;
		Range dataQueryRange;
		if(expression != null && expression.getFromRange() != null)
		{
			Range customRangeApplied = ExpressionUtil.getRangeFromExpr(expression,executionContext);					
			if(customRangeApplied.getNumberOfObjects() > maxRowsToBeFetched)	// cap at the statement-level fetch limit
			{
				customRangeApplied = new Range(customRangeApplied.getStartIndex(), maxRowsToBeFetched);	
			}
			selectQuery.setRange(pkfetchRange = customRangeApplied);
			dataQueryRange = new Range(0, pkfetchRange.getNumberOfObjects());	
		}
		else	// nothing specified
		{
			pkfetchRange = new Range(0, maxRowsToBeFetched);
			dataQueryRange = pkfetchRange;
		}
		return dataQueryRange;
	}

	/**
	 * Batch counterpart of setRange. A written range is passed to checkFetchRecordRange and
	 * applied to the key query without the statement-limit cap. The data range is the query's
	 * earlier range if it had one, else start 0 with the written count. With no written range both
	 * ranges use start 0 and the batch limit; a limit of 200 gives start 0, count 200 for both.
	 */
	public Range setBatchRange(ExecutionReferencer referencer, SelectQuery selectQuery) throws ExecutionException
	{
		Range pkfetchRange;
		// Read before the setRange call below replaces it.
		Range dataQueryRange = selectQuery.getRange();
		
		if(rangeTree != null)
		{
			Range customRangeApplied = referencer.getExprEvaluator().getRangeFromTree(rangeTree);
			referencer.getSystemProperties().getUserExecutionDetails().checkFetchRecordRange(customRangeApplied.getNumberOfObjects());	
			selectQuery.setRange(pkfetchRange = customRangeApplied);

			if(dataQueryRange == null)
			{
				dataQueryRange = new Range(0, pkfetchRange.getNumberOfObjects());
			}
		}
		else
		{
			selectQuery.setRange(pkfetchRange = new Range(0, referencer.getSystemProperties().getUserExecutionDetails().getRangeLimit()));
			dataQueryRange = pkfetchRange;				
		}	
		return dataQueryRange;
	}

	@Override
	public CommonTree getExpressionTree()
	{
		// Expression-built instances may have no statement tree, in which case null is returned.
		if(statementTree != null)
		{
			return (CommonTree)statementTree.getChild(0).getChild(1);
		}
		return null;
	}
	
	/**
	 * Expression-based twin of execute: the same branches, but the source comes from
	 * sourceExpression and sourceVariableName and is evaluated in one ExecutionContext. Unlike
	 * execute, the data range is put back on the query after the key fetch, and removed only when
	 * CPA fetch is on, with no cloud check.
	 */
	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) 
	{
		EntitySet entitySet = null;
		NView refNView = null;
		Iterator collection = null;
		ValueInterface parentObj = null;
		boolean isEntity = false;
		boolean isCPAFetchEnabled = referencer.getExternal().isCPAFetchCriteriaEnabled();
		// One context is shared by evaluation, criteria, range and key fetch for this call.
		ExecutionContext executionContext = new ExecutionContext(referencer,new ExpressionLevelContext());
		SelectQuery selectQuery = null;
		try
		{
			String variable = sourceVariableName;
			if(hasQueryFormer())
			{
				selectQuery = qryFormer.createSelectQuery(referencer);
				ValueInterface valobj = null;
				List<Long> pks = null;
				if(isFetchFieldDataCollection)
				{
					// Looks up the source variable by name directly rather than reading the name
					// from a tree.
					valobj = getValueObject(sourceVariableName, referencer);
					Table table = new Table(valobj.getReferenceForm().getTableName());
					refNView = valobj.getReferenceForm();

					try
					{
						List<Long> pksList = valobj.getPKs();
						if(pksList != null && !pksList.isEmpty())
						{
							int size=pksList.size();
							if(size > 25000) {
								LOGGER.log(Level.SEVERE,"Subform recordsub pks fetched ::: element size exceeds 25000 :: size :: {0} ",new Object[]{size});
							}
							else if(size > 10000) {
								LOGGER.log(Level.SEVERE,"Subform recordsub pks fetched ::: element size exceeds 10000 :: size :: {0} ",new Object[]{size});
							}
							else if(size > 5000) {
								LOGGER.log(Level.SEVERE,"Subform recordsub pks fetched ::: element size exceeds 5000 :: size :: {0} ",size);
							}
						}
					}
					catch(Exception z)
					{
						LOGGER.log(Level.SEVERE,"Exception occured ::");
					}
					
					selectQuery.setCriteria(new Criteria(new Column(table.getTableName(), refNView.getPk()), valobj.getPKs().toArray(), 8));
				}
				else
				{
					refNView = getValueObject(referencer).getReferenceForm();

					// Here a DotExpression source takes the place of the tree type check used in
					// execute.
					if(sourceExpression instanceof DotExpression)
					{
						valobj = (ValueInterface) sourceExpression.evaluate(executionContext);
						List<Long> pksList = valobj.getPKs();
						try
						{
							if(pksList != null && !pksList.isEmpty())
							{
								int size=pksList.size();
								if(size > 5000) {
									LOGGER.log(Level.SEVERE,"record pks fetched ::: element size exceeds 5000 :: size :: {0} ",size);
								}
								if(size > 10000) {
									LOGGER.log(Level.SEVERE,"record pks fetched ::: element size exceeds 10000 :: size :: {0} ",size/5000);
								}
								if(size > 25000) {
									LOGGER.log(Level.SEVERE,"record pks fetched ::: element size exceeds 25000 :: size :: {0} ",size/5000);
								}
							}
						}
						catch(Exception z)
						{
							LOGGER.log(Level.SEVERE,"Exception occured ::");
						}
						
						selectQuery.setCriteria(referencer.getExprEvaluator().getCriteriaObject(getValueObject(referencer).getReferenceForm(), 8, pksList.toArray()));

					}
					else
					{
						// Null when the source is not a FetchRecordExpression; in that case no
						// criteria, sort or written range are applied.
						FetchRecordExpression fetchRecordExpression = sourceExpression instanceof FetchRecordExpression ? (FetchRecordExpression) sourceExpression : null;

						valobj = getWFResult(referencer).isNView(variable) ? getValueObject(variable, referencer) : null;
						if(valobj != null) {
							Long appID = referencer.getRunTimeApp() != null ? referencer.getRunTimeApp().getAppID() : null;
							LOGGER.log(Level.SEVERE,"RecordIterator ::: valobj is not null for variable {0} ::: fileID = {1} :: appId = {2}",new Object[] {variable,referencer.getFileID(),appID});
						}

						List<SelectColumn>	selectColumns = selectQuery.getColumns();
						Criteria	userCriteria = null;

						if(fetchRecordExpression != null && fetchRecordExpression.getCriteria() != null)
						{
							userCriteria = fetchRecordExpression.getCriteria().getCriteria(refNView, selectQuery ,Boolean.TRUE, CriteriaUtil.CriteriaContext.DELUGE,executionContext);
						}
						
						
						Range rangeApplied = null;
						if(fetchRecordExpression != null && fetchRecordExpression.getSortColumns() != null)
						{
							ExpressionUtil.setSortToQuery(selectQuery, (FetchRecordExpression)sourceExpression, refNView,executionContext);
						}
						selectQuery.setCriteria(userCriteria);

						if(referencer.getSystemProperties().getUserExecutionDetails().getRangeLimit() != -1) // batch flow
						{
							rangeApplied = ExpressionUtil.setBatchRangeUsingExpr(selectQuery, fetchRecordExpression, executionContext);
						}
						else	// non batch flow
						{
							rangeApplied = setRangeUsingExpr(executionContext, selectQuery);
						}
						
						// The key fetch reads the range set just above. The data range then
						// replaces it before the key filter is added.
						pks = getpkUsingExpr(refNView, executionContext, selectQuery);
						
						selectQuery.setRange(rangeApplied);

						Criteria pkCriteria = QueryUtil.formPKCriteria(refNView, pks);
						if(isCPAFetchEnabled)
						{
							selectQuery.removeJoins();//Joins are already applied in the CPA fetch.
							selectQuery.removeSortColumns();//Sort is already applied in the CPA fetch.
							selectQuery.removeRange();//Range is already applied in the CPA fetch.
						}
						referencer.getExprEvaluator().setFetchStatement(selectQuery, pkCriteria, selectColumns);
					}
				}
				
			
				entitySet = fireQueryTest(selectQuery, referencer);

				ValueInterface valObj = LocalValueObject.getInstance(refNView);
				valObj.setNViewComponent(valobj != null ? valobj.getNViewComponent(): null);

				pks = isCPAFetchEnabled && pks != null ? pks : entitySet.getPKs();				

				valObj.setPKs(pks);			

				collection 	= pks.iterator();
				parentObj = valObj;
				isEntity = true;
			}
			else
			{
				if(getWFResult(referencer).isNView(variable) || (getWFResult(referencer).hasVariable(variable) && getValueObject(variable, referencer).isGroupFieldValObj()))	
				{
					
					ValueInterface valObj = getValueObject(variable, referencer);
	
					if(valObj.IsDynamic() == true)
					{
						NView refForm = valObj.getReferenceForm();
						NViewComponent nviewComp =valObj.getNViewComponent();

						ValueInterface variableHolder = LocalValueObject.getInstance(refForm);
						variableHolder.setNViewComponent(nviewComp);

						getWFResult(referencer).addVariable(getVariableName(), variableHolder);
					}
					try
					{
						List<Long> pksList = valObj.getPKs();
						if(pksList != null && !pksList.isEmpty())
						{
							int size=pksList.size();
							if(size > 5000) {
								LOGGER.log(Level.SEVERE,"recorditr pks fetched ::: element size exceeds 5000 :: size :: {0} ",size);
							}
							if(size > 10000) {
								LOGGER.log(Level.SEVERE,"recorditr pks fetched ::: element size exceeds 10000 :: size :: {0} ",size/5000);
							}
							if(size > 25000) {
								LOGGER.log(Level.SEVERE,"recorditr pks fetched ::: element size exceeds 25000 :: size :: {0} ",size/5000);
							}
						}
					}
					catch(Exception z)
					{
						LOGGER.log(Level.SEVERE,"Exception occured ::");
					}
					
					collection 	= valObj.getPKs().iterator();
	
					parentObj = valObj;
					isEntity = true;
				}
				else
				{
					ValueInterface variableHolder = LocalValueObject.getInstance(null);
					// Resolves the component of a DotExpression or ReferenceIDExpression source
					// into the empty holder; for other sources the holder gets a null component.
					setReferenceForm(variableHolder, referencer);
					if(sourceExpression instanceof DotExpression && variableHolder.IsDynamic())
					{
						NView refForm = variableHolder.getReferenceForm();
						NViewComponent nviewComp = variableHolder.getNViewComponent();

						boolean isFetVarNameOLD = false;
						getWFResult(referencer).addVariable(getVariableName(), variableHolder);

						List<NViewComponent> components = refForm.getNViewComponents();
						String tableName = refForm.getTableName();

						SelectQuery selQry = new SelectQuery(new Table(tableName));
						selQry.addSelectColumn(new SelectColumn(new Table(tableName), refForm.getPk()));

						for(NViewComponent comp : components)
						{
							String columnName = Util.isRelatedComponent(comp) ? null : comp.getColumnName();
							if(columnName != null)
							{
								selQry.addSelectColumn(new SelectColumn(new Table(tableName), columnName));
							}
						}

						Object val = sourceExpression.evaluate(executionContext);
						List<Long> pksList = val instanceof LocalValueObject ? ((ValueInterface) val).getPKs() : (List<Long>) val;

						try
						{
							if(pksList != null && !pksList.isEmpty())
							{
								int size=pksList.size();
								if(size > 5000) {
									LOGGER.log(Level.SEVERE,"recorditr2 pks fetched ::: element size exceeds 5000 :: size :: {0} ",size);
								}
								if(size > 10000) {
									LOGGER.log(Level.SEVERE,"recorditr2 pks fetched ::: element size exceeds 10000 :: size :: {0} ",size/5000);
								}
								if(size > 25000) {
									LOGGER.log(Level.SEVERE,"recorditr2 pks fetched ::: element size exceeds 25000 :: size :: {0} ",size/5000);
								}
							}
						}
						catch(Exception z)
						{
							LOGGER.log(Level.SEVERE,"Exception occured ::");
						}
						
						if(val instanceof LocalValueObject)
						{
							isFetVarNameOLD = true;
							selQry.setCriteria(new Criteria(new Column(tableName, refForm.getPk()), pksList.toArray(), 8));
						}
						else
						{
							selQry.setCriteria(new Criteria(new Column(tableName, nviewComp.getColumnName()), pksList.toArray(), 8));
						}

						entitySet = fireQueryTest(selQry, referencer);
						if(isFetVarNameOLD)
						{
							collection  = entitySet.getPKs().iterator();
							parentObj = (ValueInterface)val;
							isEntity = true;
						}
						else
						{
							collection  = entitySet.getPKs().iterator();
						}
					}
					
					else
					{
						// Plain values are handled as in execute, except that mismatch errors use
						// the source expression's line.
						Object val = sourceExpression.evaluate(executionContext);
						if(val == null)
						{
							// nothing to iterate
						}
						else if(val instanceof List)
						{
							collection 	= ((List<?>)val).iterator();
						}
						else if(val instanceof Iterable)
						{
							collection 	= ((Iterable<?>)val).iterator();
						}
						else if(val instanceof Map)
						{
							collection 	= ((Map<?,?>)val).values().iterator();
						}
						else if(val instanceof TSCollection)
						{
							if(((TSCollection) val).getObj() == null)
							{
								collection 	= new ArrayList<Object>().iterator();
							}
							else
							{
								collection 	= ((List)((TSCollection) val).values().collObj).iterator();
							}
						}
						else
						{
							ExecutionException ex = ExecutionException.getInstance(100, "mismatchDataTypeExp", "dataTypeMismatch"
									, new String[]{List.class.getSimpleName(), val.getClass().getSimpleName().toString()}, sourceExpression.getLine());
							fileError(ex, referencer);
						}
					}
				}
			}
		}
		catch(SQLException sex)
		{
			LOGGER.log(Level.SEVERE,  "SQLException:", sex);
			// Without a statement tree, the line number comes from getLineUsingExpr.
			ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", getLineUsingExpr());
		}
		catch(ExecutionException ex)
		{	
			ExecutionException ex1 = ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", getLineUsingExpr());
			
			ex1.setRootExcep(ex);
			
			fileError(ex1, referencer);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Exception:::", ex);
			fileError(ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", getLineUsingExpr()), referencer);
		}

		super.executeUsingExpr(referencer, collection, parentObj, isEntity);
	}

	/**
	 * Walks a DotExpression from its first member through each child component id, stepping into
	 * the referenced form of every lookup or subform, and stores the last component reached on
	 * valObj. When the first member is a reference id, the walk starts from the current runtime
	 * form; otherwise it starts from the named workflow variable's reference form. A
	 * ReferenceIDExpression resolves a single component of the current form.
	 */
	private void setReferenceForm(ValueInterface valObj, ExecutionReferencer referencer)
	{
		NView nviewObj = null;
		NViewComponent nviewComp = null;
		if(sourceExpression instanceof DotExpression)
		{
			DotExpression dotExpression = (DotExpression)sourceExpression;
			DotExpression.Member expressionNode = dotExpression.getChild(0);
			if(expressionNode.isReferenceID())
			{
				RunTimeForm liveForm = referencer.getRunTimeForm();
				Long formID = liveForm.getFormID();
				try
				{
					nviewObj = referencer.getSymbolTable().getNView(formID);

					// The member's text is parsed as a component id. A parse or lookup failure
					// here is only logged at INFO, leaving the form as resolved so far, possibly
					// null.
					Long formCompID = Long.valueOf(expressionNode.getText());
					if(nviewObj.hasNViewComp(formCompID))
					{
						NViewComponent nviewCompObj = nviewObj.getNViewCompDetail(formCompID);
						if(nviewCompObj.isLookup() || nviewCompObj.isSubForm())
						{
							nviewObj = nviewCompObj.getRefNView();
						}
					}
				}
				catch (Exception e) 
				{
					LOGGER.log(Level.INFO, "Error on getting form ID :: {0}", new Object[]{e.getMessage()});
				}
			}
			else
			{
				nviewObj = getWFResult(referencer).getReferenceForm(expressionNode.getText());
			}
			// Each child's text is another component id, looked up in the current form. A
			// non-numeric id or a null form raises an exception that propagates to
			// executeUsingExpr's catch.
			int totalCnt = expressionNode.getChildCount();
			for (int eachInd=0; eachInd < totalCnt; eachInd++)
			{
				Long nviewCompID = Long.valueOf(expressionNode.getChild(eachInd).getText());
				nviewComp = nviewObj.getNViewCompDetail(nviewCompID);
				if(nviewComp.isLookup() || nviewComp.isSubForm())
				{
					nviewObj = nviewComp.getRefNView();
				}
			}
		}
		else if(sourceExpression instanceof ReferenceIDExpression)
		{
			RunTimeForm liveForm = referencer.getRunTimeForm();
			Long formID = liveForm.getFormID();
			try 
			{
				nviewObj = referencer.getSymbolTable().getNView(formID);
			} 
			catch (Exception e)
			{
				LOGGER.log(Level.INFO, "Error on getting nview {0}", new Object[]{e.getMessage()});
			}

			// The expression's text is the component id. If getNView failed above, the null form
			// makes this lookup throw.
			Long nviewCompID = Long.valueOf(((ReferenceIDExpression)sourceExpression).getText());
			nviewComp = nviewObj.getNViewCompDetail(nviewCompID);
			if(nviewComp.isLookup() || nviewComp.isSubForm())
			{
				nviewObj = nviewComp.getRefNView();
			}
		}
		// With a null holder, the resolved component is discarded.
		if(valObj !=null)
		{
			valObj.setNViewComponent(nviewComp);
		}
	}
	
	/**
	 * Exposes the expression-path source; it is null for instances built by the other two
	 * constructors.
	 */
	public DelugeExpression getSourceExpression() 
	{
		return sourceExpression; 
	}
}
