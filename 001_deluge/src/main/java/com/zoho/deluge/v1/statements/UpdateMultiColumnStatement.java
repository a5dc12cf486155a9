/*
 * Updates one form record from a parsed statement, then mirrors the changes into the cached entity
 * and reports the edit. Each entry in the component map is evaluated to a value, and the values
 * are written either to the first record matched by the query former's criteria or to the record
 * held in a variable. After the write, the cached entity for the returned record id gets resolved
 * relation values for multi-select, lookup and multi-file fields, and fresh values for script and
 * other dependent fields read back from the table. Two entry points share this flow: one works on
 * syntax trees, the other on prebuilt expressions.
 */
package com.zoho.deluge.v1.statements;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.zoho.creator.cpa.query.criteria.FieldCriteria;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.DSFetchUtil;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.ExpressionUtil;
import com.zoho.deluge.execute.expression.FetchCriteria;
import com.zoho.deluge.execute.expression.FetchRecordExpression;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.statements.StatementImpl;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

/**
 * Set up by one of two constructors: the tree fields feed execute, while criteria, sortColumns and
 * refVariableName feed executeUsingExpr.
 */
public class UpdateMultiColumnStatement extends StatementImpl
{
	
	/**
	 * Target form id, passed to the datasource only on the query-former path.
	 */
	private Long formID = null;
	
	/**
	 * Filled only by the expression constructor; the tree constructor hands its variable name to
	 * the superclass instead.
	 */
	private String refVariableName = null;
	
	private CommonTree criteriaTree = null;
	
	private CommonTree sortTree = null;
	
	private FetchCriteria<?, ?> criteria;
	
	private FetchRecordExpression.SortColumn []sortColumns;
	
	/**
	 * Key is a component id; the value is a tree or expression, or a HashMap of inner keys to
	 * trees or expressions.
	 */
	private HashMap<Long, Object> formComps = null;
	
	private static final Logger LOGGER = Logger.getLogger(UpdateMultiColumnStatement.class.getName());
	
	protected UpdateMultiColumnStatement()
	{
		
	}
	
	protected UpdateMultiColumnStatement(CommonTree statementTree)
	{
		super(statementTree);
	}
	
	/**
	 * Builds the tree form used by execute.
	 */
	public UpdateMultiColumnStatement( CommonTree statementTree,Long formID,CommonTree criteriaTree, CommonTree sortTree, HashMap<Long, Object> formComps,String variableName)
	{
		super(statementTree, variableName);
		this.criteriaTree = criteriaTree;
		this.sortTree = sortTree;
		this.formID = formID;
		this.formComps = formComps;
	}
	
	/**
	 * Builds the expression form used by executeUsingExpr; with no statement tree, error lines
	 * come from getLineUsingExpr.
	 */
	public UpdateMultiColumnStatement(Long formID,FetchCriteria<?, ?> criteria,FetchRecordExpression.SortColumn[] sortColumns,HashMap<Long,Object> formComps,String variableName,int lineNo) {
		super(null,lineNo);
		this.formID = formID;
		this.formComps = formComps;
		this.criteria = criteria;
		this.sortColumns = sortColumns;
		this.refVariableName = variableName;
	}

	@Override
	public void execute(ExecutionReferencer referencer)
	{
		try
		{
			Long recordID=0l;
			NView refNView = null;
			// Evaluates every assigned value before the write, so the datasource receives only
			// finished values.
			Iterator<Map.Entry<Long, Object>> formCompsItr = this.formComps.entrySet().iterator();
			HashMap<Long, Object> usercomps = new HashMap<Long, Object>();
			// Gets every component id, even one whose value matched neither branch below and so
			// has no entry in usercomps.
			List<Object> fcids = new ArrayList<Object>();
			ValueInterface valObj = null;
			while (formCompsItr.hasNext())
			{
				Map.Entry<Long, Object> entry = formCompsItr.next();
				// A nested map keeps its inner keys and evaluates each inner tree, so {5 -> {1 ->
				// tree}} becomes {5 -> {1 -> value}}.
				if (entry.getValue() instanceof HashMap)
				{
					HashMap<Long,Object> newVal = new HashMap<Long,Object>() ;
					HashMap<Long,Object> hashval =  (HashMap<Long,Object>)entry.getValue() ;
					for( Long key:hashval.keySet() )
					{
						newVal.put(key,referencer.getExprEvaluator().evaluateExpression((CommonTree)hashval.get(key))); 
					}
					usercomps.put(entry.getKey() , newVal);
				}
				else if (entry.getValue() instanceof CommonTree)
				{
					usercomps.put(entry.getKey(), referencer.getExprEvaluator().evaluateExpression((CommonTree) entry.getValue()));
				}
				fcids.add(entry.getKey());
			}
			// Query-former path: the record is chosen by criteria and sort rather than by a
			// variable.
			if (hasQueryFormer())
			{
				refNView = referencer.getSymbolTable().getNView(qryFormer.getFormID());
				if (sortTree != null)
				{
					// 40 is the parser token type of the sort criteria node
					DSFetchUtil.setSortToQueryFormer(qryFormer, (CommonTree)sortTree.getFirstChildWithType(40), referencer);
				}
				// A range of 0 to 1 limits the update to the first matching record, so one record
				// id is returned.
				qryFormer.setRange(0 , 1);
				FieldCriteria fieldCriteria = referencer.getExprEvaluator().getCPACriteria(refNView, criteriaTree, false);
				recordID=referencer.getDatasource().updateRecord(qryFormer, fieldCriteria, this.formID, fcids, usercomps);
			}
			else
			{
				// Variable path: the first child of the first child of the statement tree holds
				// the record variable's name.
				valObj = getValueObject(statementTree.getChild(0).getChild(0).getText(), referencer);
				recordID=referencer.getDatasource().updateRecord(valObj, fcids, usercomps);
			}
			
			// The form view comes from the query former's form or, on the variable path, from the
			// value object's reference form.
			refNView = refNView != null ? refNView : valObj.getReferenceForm();
			
			// The entity may be absent from the cache; then no relation values are stored, and
			// dependent fields are read but not kept.
			Entity mainEntity = referencer.getRunTimeApp(referencer.getRunTimeApp().getAppID()).getForm(refNView.getFormID()).getEntitySet().getEntity(recordID);
			
			Iterator<Long> formCompIDs = usercomps.keySet().iterator();
			// Maps each refreshed relation component id to a set holding the main entity's primary
			// key.
			Hashtable<Long,Set<Long>> pkVsComps= new Hashtable<Long, Set<Long>>();
			
			EntitySet entitySet = EntitySet.getInstance();
			
			while( formCompIDs.hasNext() )
			{
				Long formCompID = formCompIDs.next();
				
				// Only multi-select, lookup and multi-file components are refreshed, and never
				// integration components.
				if( mainEntity != null && ( refNView.getNViewCompDetail(formCompID).isMultiSelectComponent() || 
						refNView.getNViewCompDetail(formCompID).isLookup() || refNView.getNViewCompDetail(formCompID).isMultiFileComponent() ) &&
						!refNView.getNViewCompDetail(formCompID).isIntegrationComponent())
				{
					Object tempVal = usercomps.get(formCompID);
					NViewComponent nviewComp = refNView.getNViewCompDetail(formCompID);
					// For a multi-file field the rows sit in the nested form's view; for other
					// fields they sit in the referenced form's view.
					NView refNview = nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getNView() : nviewComp.getRefNView();
					
					Object val = usercomps.get(formCompID);
					
					// A lookup is matched in its relation table; other kinds are matched in the
					// referenced view's table.
					String tableName = nviewComp.isLookup() ? nviewComp.getRelTableName() : refNview.getTableName();
					
					Criteria lookupCriteria = null;
					
					if( nviewComp.isMultiFileComponent() )
					{
						// A multi-file field ignores the assigned value and uses the main entity's
						// value in its view's primary key column.
						val = mainEntity.getValue(nviewComp.getNView().getPk());
					}
					
					if( val != null && val instanceof LocalValueObject )
					{
						val = ((LocalValueObject) val).getValue();
					}
					if( val != null )
					{
						// A lookup assigned a plain Long is matched by the main entity's primary
						// key instead of by that Long.
						if( nviewComp.isLookup() && tempVal instanceof Long )
						{
							val = mainEntity != null ? mainEntity.getValue(nviewComp.getNView().getPk()) : null;
						}
						
						// Turns a single value into a one-element list, e.g. 42 becomes [42], so
						// the criteria always receive an array.
						val = val instanceof List ? val : List.of(val);
						// The match column is the view's primary key for lookups and multi-file
						// fields, and the component's own column otherwise.
						lookupCriteria = new Criteria(new Column(tableName, (nviewComp.isLookup() || nviewComp.isMultiFileComponent()) ? nviewComp.getNView().getPk() : nviewComp.getColumnName()),((List)val).toArray(),8 );
						
						// A lookup assigned a LocalValueObject uses the unwrapped list as its key
						// values with no query; every other case reads the referenced view's
						// primary key column for the matching rows.
						Object pkValue = tempVal instanceof LocalValueObject && nviewComp.isLookup() ? val : referencer.getDatasource().getValueForColumn(tableName,lookupCriteria,new Column(tableName,refNview.getPk()),nviewComp);
						
						if( pkValue != null && pkValue instanceof List )
						{
							// Copies a returned list into a new ArrayList before it is stored on
							// the entity.
							pkValue = new ArrayList<>((List)pkValue);
						}
						val = pkValue;
					}
					
					if( mainEntity != null )
					{
						// Multi-file values are stored under the component's column name, and the
						// other kinds under the relation table name; a null assigned value stores
						// null.
						mainEntity.addOrUpdateColumn(nviewComp.isMultiFileComponent() ? nviewComp.getColumnName() : nviewComp.getRelTableName(), val);
						
						entitySet.addEntity(mainEntity, true);
						
						pkVsComps.put(formCompID, new HashSet<Long>(Arrays.asList(mainEntity.getPK())));
					}
				}
			}
			
			// Dependent field values are read back from the table by record id rather than taken
			// from usercomps.
			if( !refNView.getScriptComponentIds().isEmpty() || !refNView.getZiaComponentIds().isEmpty() )
			{
				// The combined list holds the script component ids followed by the other dependent
				// ids.
				List<Long> dependentFieldIDs = refNView.getScriptComponentIds();
				dependentFieldIDs.addAll(refNView.getZiaComponentIds());
				
				for(int index = 0; index < dependentFieldIDs.size(); index++)
				{
					Long formCompID = dependentFieldIDs.get(index);
					NViewComponent nviewComp = refNView.getNViewCompDetail(formCompID);
					
					// Matches the single row whose primary key equals the updated record id.
					Criteria criteria = new Criteria( new Column(refNView.getTableName(), refNView.getPk()),recordID,0);
					Object value = referencer.getDatasource().getValueForColumn(refNView.getTableName(), criteria, new Column(refNView.getTableName(), nviewComp.getColumnName()), nviewComp);
					
					if( mainEntity != null )
					{
						mainEntity.addOrUpdateColumn(nviewComp.getColumnName(), value);
						
						entitySet.addEntity(mainEntity, true);
					}
				}
			}
			
			// Reports the edit with the form view, the touched entities and the component-to-key
			// map.
			referencer.getResultant().addRecordInfo("EDITRECORD", refNView, entitySet, pkVsComps);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"::::Exception while updating multiple column using cpa::::",ex);
			// Builds a wrapper error carrying the statement's line. An ExecutionException that was
			// thrown is kept, gets that line if its own is -1, and takes the wrapper as its root;
			// any other exception is replaced by the wrapper.
			ExecutionException excep = com.zoho.deluge.error.ExecutionException.getInstance(
                    140,
                    "updateStatementErrorCause",
                    "updateStatementErrorCause", this.statementTree.getLine()
                );
                if( ex instanceof ExecutionException )
                {
                	ExecutionException eex = (ExecutionException)ex;
                	if( eex.getLine() == -1 ) eex.setLine(this.statementTree.getLine());
                	eex.setRootExcep(excep);
                        fileError(eex,referencer);
                }
                else
                        fileError(excep,referencer);
		}
		// Runs on both success and failure, because the catch files the error without rethrowing.
		super.execute(referencer);
	}
	
	/**
	 * Same flow as execute, but values are DelugeExpression objects, sort and criteria come from
	 * prebuilt objects, and the variable name comes from refVariableName.
	 */
	@Override
	public void executeUsingExpr(ExecutionReferencer referencer)
	{
		try
		{
			Long recordID=0l;
			// One context is shared by every value evaluation and by the criteria conversion
			// below.
			ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
			NView refNView = null;
			Iterator<Map.Entry<Long, Object>> formCompsItr = this.formComps.entrySet().iterator();
			HashMap<Long, Object> usercomps = new HashMap<Long, Object>();
			List<Object> fcids = new ArrayList<Object>();
			ValueInterface valObj = null;
			while (formCompsItr.hasNext())
			{
				Map.Entry<Long, Object> entry = formCompsItr.next();
				if (entry.getValue() instanceof HashMap)
				{
					HashMap<Long,Object> newVal = new HashMap<Long,Object>() ;
					HashMap<Long,Object> hashval =  (HashMap<Long,Object>)entry.getValue() ;
					for( Long key:hashval.keySet() )
					{
						// Inner values are cast to DelugeExpression, so a nested map here must
						// hold only expressions.
						newVal.put(key,((DelugeExpression) hashval.get(key)).evaluate(executionContext));
					}
					usercomps.put(entry.getKey() , newVal);
				}
				else if (entry.getValue() instanceof DelugeExpression)
				{
					usercomps.put(entry.getKey(), ((DelugeExpression) entry.getValue()).evaluate(executionContext));
				}
				fcids.add(entry.getKey());
			}
			if (hasQueryFormer())
			{
				refNView = referencer.getSymbolTable().getNView(qryFormer.getFormID());
				if (sortColumns != null)
				{
					// Sort columns are applied directly, with no tree lookup as in execute.
					DSFetchUtil.setSortToQueryFormer(qryFormer, sortColumns);
				}
				qryFormer.setRange(0, 1);
				// Criteria are converted from the prebuilt FetchCriteria using the shared context.
				FieldCriteria fieldCriteria = ExpressionUtil.getCPACriteria(refNView, this.criteria, false,executionContext);
				recordID=referencer.getDatasource().updateRecord(qryFormer, fieldCriteria, this.formID, fcids, usercomps);
			}
			else
			{
				// The record variable is named by refVariableName rather than found in a statement
				// tree.
				valObj = getValueObject(refVariableName, referencer);
				recordID=referencer.getDatasource().updateRecord(valObj, fcids, usercomps);
			}
			
			refNView = refNView != null ? refNView : valObj.getReferenceForm();
			
			Entity mainEntity = referencer.getRunTimeApp(referencer.getRunTimeApp().getAppID()).getForm(refNView.getFormID()).getEntitySet().getEntity(recordID);
			
			Iterator<Long> formCompIDs = usercomps.keySet().iterator();
			Hashtable<Long,Set<Long>> pkVsComps= new Hashtable<Long, Set<Long>>();
			
			EntitySet entitySet = EntitySet.getInstance();
			
			while( formCompIDs.hasNext() )
			{
				Long formCompID = formCompIDs.next();
				
				// Same relation refresh as in execute; see the comments there for how each
				// component kind is matched.
				if( mainEntity != null && ( refNView.getNViewCompDetail(formCompID).isMultiSelectComponent() || 
						refNView.getNViewCompDetail(formCompID).isLookup() || refNView.getNViewCompDetail(formCompID).isMultiFileComponent() ) &&
						!refNView.getNViewCompDetail(formCompID).isIntegrationComponent())
				{
					Object tempVal = usercomps.get(formCompID);
					NViewComponent nviewComp = refNView.getNViewCompDetail(formCompID);
					NView refNview = nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getNView() : nviewComp.getRefNView();
					
					Object val = usercomps.get(formCompID);
					
					String tableName = nviewComp.isLookup() ? nviewComp.getRelTableName() : refNview.getTableName();
					
					Criteria lookupCriteria = null;
					
					if( nviewComp.isMultiFileComponent() )
					{
						val = mainEntity.getValue(nviewComp.getNView().getPk());
					}
					
					if( val != null && val instanceof LocalValueObject )
					{
						val = ((LocalValueObject) val).getValue();
					}
					if( val != null )
					{
						if( nviewComp.isLookup() && tempVal instanceof Long )
						{
							val = mainEntity != null ? mainEntity.getValue(nviewComp.getNView().getPk()) : null;
						}
						
						val = val instanceof List ? val : List.of(val);
						lookupCriteria = new Criteria(new Column(tableName, (nviewComp.isLookup() || nviewComp.isMultiFileComponent()) ? nviewComp.getNView().getPk() : nviewComp.getColumnName()),((List)val).toArray(),8 );
						
						Object pkValue = tempVal instanceof LocalValueObject && nviewComp.isLookup() ? val : referencer.getDatasource().getValueForColumn(tableName,lookupCriteria,new Column(tableName,refNview.getPk()),nviewComp);
						
						if( pkValue != null && pkValue instanceof List )
						{
							pkValue = new ArrayList<>((List)pkValue);
						}
						val = pkValue;
					}
					
					if( mainEntity != null )
					{
						mainEntity.addOrUpdateColumn(nviewComp.isMultiFileComponent() ? nviewComp.getColumnName() : nviewComp.getRelTableName(), val);
						
						entitySet.addEntity(mainEntity, true);
						
						pkVsComps.put(formCompID, new HashSet<Long>(Arrays.asList(mainEntity.getPK())));
					}
				}
			}
			
			// Same dependent field reload as in execute.
			if( !refNView.getScriptComponentIds().isEmpty() || !refNView.getZiaComponentIds().isEmpty() )
			{
				List<Long> dependentFieldIDs = refNView.getScriptComponentIds();
				dependentFieldIDs.addAll(refNView.getZiaComponentIds());
				
				for(int index = 0; index < dependentFieldIDs.size(); index++)
				{
					Long formCompID = dependentFieldIDs.get(index);
					NViewComponent nviewComp = refNView.getNViewCompDetail(formCompID);
					
					Criteria criteria = new Criteria( new Column(refNView.getTableName(), refNView.getPk()),recordID,0);
					Object value = referencer.getDatasource().getValueForColumn(refNView.getTableName(), criteria, new Column(refNView.getTableName(), nviewComp.getColumnName()), nviewComp);
					
					if( mainEntity != null )
					{
						mainEntity.addOrUpdateColumn(nviewComp.getColumnName(), value);
						
						entitySet.addEntity(mainEntity, true);
					}
				}
			}
			
			referencer.getResultant().addRecordInfo("EDITRECORD", refNView, entitySet, pkVsComps);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"::::Exception while updating multiple column using cpa::::",ex);
			// Error lines come from getLineUsingExpr, since this form may have no statement tree.
			ExecutionException excep = com.zoho.deluge.error.ExecutionException.getInstance(
									140,
									"updateStatementErrorCause",
									"updateStatementErrorCause", getLineUsingExpr()
								);
								if( ex instanceof ExecutionException )
								{
									ExecutionException eex = (ExecutionException)ex;
									if( eex.getLine() == -1 ) eex.setLine(getLineUsingExpr());
									eex.setRootExcep(excep);
										fileError(eex,referencer);
								}
								else
										fileError(excep,referencer);
		}
		// Like execute, always passes on to the superclass after the try block, whether or not an
		// error was filed.
		super.executeUsingExpr(referencer);
	}
}
