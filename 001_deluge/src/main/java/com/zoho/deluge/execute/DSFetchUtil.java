/*
 * Builds SELECT queries on forms and runs them through the datasource held by an
 * ExecutionReferencer. It serves record fetches, single-field fetches, dotted value lookups and
 * aggregate functions. Each operation comes in two forms: one walks an ANTLR CommonTree by numeric
 * token types and evaluates bounds with the reference's expression evaluator, the other reads a
 * typed expression object evaluated against an ExecutionContext. The usual path resolves the
 * form's NView from the symbol table, creates a QueryFormer, attaches a CriteriaFormer and applies
 * sort, range and the all-rows flag. It then calls fetchRecords, fetchRecordData, fetchRecordValue
 * or getAggregateValue. All methods are static.
 */
package com.zoho.deluge.execute;

import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.expression.AggregateFunctionExpression;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.DotExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.FetchFieldDataExpression;
import com.zoho.deluge.execute.expression.FetchRecordExpression;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.CriteriaFormer;
import com.zoho.deluge.query.FCIDContainer;
import com.zoho.deluge.query.QueryFormer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class DSFetchUtil {

	public static final String ID = "ID";

	private static final Logger LOGGER = Logger.getLogger(DSFetchUtil.class.getName());
	
	/**
	 * Applies the optional sort child (token type 40) and range child (token type 41) of the
	 * sort/range node; a null node or a missing child leaves that part of the query untouched.
	 */
	private static void setsortAndRange(QueryFormer qryformer, CommonTree sortRangeTree, ExecutionReferencer reference) {
		
		if (sortRangeTree != null) {
			CommonTree sortTree = (CommonTree) sortRangeTree.getFirstChildWithType(40);
			if (sortTree != null) {
				setSortToQueryFormer(qryformer, sortTree, reference);
			}
			
			CommonTree rangeTree = (CommonTree) sortRangeTree.getFirstChildWithType(41);
			if (rangeTree != null) {
				setRangeToQueryFormer(qryformer, rangeTree, reference);
			}
		}
		
	}

	/**
	 * Evaluates the "from" and optional "to" bounds of the range tree and applies them to the query.
	 * Without an upper bound, all records from the start index are requested.
	 */
	public static void setRangeToQueryFormer(QueryFormer qryFormer,CommonTree rangeTree,ExecutionReferencer reference){
		CommonTree fromTree = (CommonTree)rangeTree.getFirstChildWithType(42);
		// The from expression's result is turned to text and parsed, so a non-numeric result
		// throws NumberFormatException before the query is touched.
		Long startInd = Long.valueOf(reference.getExprEvaluator().evaluateExpression((CommonTree)fromTree.getChild(0)).toString());
		int numberOfObj = -1;
		CommonTree toTree = (CommonTree)rangeTree.getFirstChildWithType(43);
		if (toTree != null) {
			Long endInd = Long.valueOf(reference.getExprEvaluator().evaluateExpression((CommonTree)toTree.getChild(0)).toString());
			// Bounds are inclusive: from 5 to 14 gives 14 - 5 + 1 = 10 records, computed on the
			// int values of both Longs.
			numberOfObj = endInd.intValue() - startInd.intValue() + 1;
			// Only a bounded range is checked against the user's fetch limit; an open range keeps
			// the count at -1 and skips this check.
			reference.getSystemProperties().getUserExecutionDetails().checkFetchRecordRange(numberOfObj);
		}
		qryFormer.setRange(startInd.intValue(), numberOfObj);
	}
	/**
	 * Same inclusive arithmetic as the tree form, but the bounds come from DelugeExpression
	 * objects evaluated in the given context; a null to gives an open range with count -1.
	 */
	public static void setRangeToQueryFormer(QueryFormer qryFormer,DelugeExpression from,DelugeExpression to,ExecutionContext executionContext){
		long startInd = Long.parseLong(from.evaluate(executionContext).toString());
		int numberOfObj = -1;
		if (to != null) {
			long endInd = Long.parseLong(to.evaluate(executionContext).toString());
			numberOfObj = (int)endInd - (int)startInd + 1;
			executionContext.getReference().getSystemProperties().getUserExecutionDetails().checkFetchRecordRange(numberOfObj);
		}
		qryFormer.setRange((int)startInd, numberOfObj);
	}
	/**
	 * Adds one sort per child, in child order: the child's text is the numeric field id, and a
	 * single child whose text is desc in any case makes it descending; no child, more than one
	 * child, or any other option keeps it ascending.
	 */
	public static void setSortToQueryFormer(QueryFormer qryFormer, CommonTree sortTree,ExecutionReferencer reference) {
		for(int childInd=0;childInd<sortTree.getChildCount();childInd++)
		  {
			CommonTree sortChild = (CommonTree)sortTree.getChild(childInd);
		    Boolean isAsc = true;
		    if(sortChild.getChildCount()==1)
		      {
		        String sortOption = sortChild.getChild(0).getText();
		        if(sortOption.equalsIgnoreCase("desc"))
		          {
		            isAsc = false;
		          }                  
		      }   
		    // Long.valueOf throws NumberFormatException if the node text is not a number.
		    qryFormer.setSort(Long.valueOf(sortChild.getText()), isAsc);  
		  } 
	}
	/**
	 * Sort columns are passed to setSort in array order; an empty array adds no sort.
	 */
	public static void setSortToQueryFormer(QueryFormer qryFormer,FetchRecordExpression.SortColumn[] sortColumns) {
		for(FetchRecordExpression.SortColumn sortColumn : sortColumns){
			qryFormer.setSort(sortColumn.getSortFieldId(), sortColumn.isAsc());
		}
	}
	
	
	/**
	 * Fetches the data of a field (and optionally a subform field) from the records of a form
	 * matching the criteria, sort and range of the expression tree.
	 */
	public static Object getEvalData(CommonTree expression,boolean isList,ExecutionReferencer reference) throws Exception{
		// The child of type 26 holds the form id as its first child and an optional criteria child
		// of type 8; the sort/range child of type 39 may be absent.
		CommonTree doTree = (CommonTree) expression.getFirstChildWithType(26);
		CommonTree sortRangeTree = (CommonTree) expression.getFirstChildWithType(39);

		Long formId = Long.valueOf(doTree.getChild(0).getText());
		NView refForm = reference.getSymbolTable().getNView(formId);

		QueryFormer qryformer = new QueryFormer(QueryFormer.QueryType.SELECT, formId);

		CommonTree criteriaTree = (CommonTree) doTree.getFirstChildWithType(8);
		CriteriaFormer cri = CriteriaFormer.getInstance(refForm, criteriaTree, null, reference.getExprEvaluator());
		qryformer.setCriteriaFormer(cri);

		setsortAndRange(qryformer, sortRangeTree, reference);

		// isList both marks all rows here and is passed to fetchRecordData below, so the query and
		// the result shape follow the same flag.
		if (isList) {
			qryformer.markAllRowsToFetched();
		}

		List<Object> fcids = new ArrayList<Object>();
		// Child 1 is the field component id; a child 2 of type 815 adds a subform field id after
		// it, so the container order is field, then subform field.
		fcids.add(Long.valueOf(expression.getChild(1).getText()));
		if((expression.getChild(2)!=null)&&(expression.getChild(2).getType()==815)){
		fcids.add(Long.valueOf(expression.getChild(2).getText()));
		}
		else if((expression.getChild(2)!=null)&&(expression.getChild(2).getType()!=815)&&(expression.getChild(2).getType()!=39))
		{
			// A child 2 of type 39 is the sort/range node already read above and is allowed; any
			// other type ends here with execution error 111.
			throw ExecutionException.getInstance(111, "userFieldunderDev", "userFieldunderDev", -1);

		}
		FCIDContainer fcidcontainer = new FCIDContainer(fcids);
		return reference.getDatasource().fetchRecordData(qryformer, fcidcontainer, isList);
	}
	
	/**
	 * Fetches the data of a field (and optionally a subform field) from the records of a form
	 * matching the criteria, sort and range of the expression.
	 * @param fetchFieldDataExpression
	 * @param isGetAll 
	 * @param executionContext
	 * @return
	 * @throws Exception 
	 */
	public static Object getEvalData(FetchFieldDataExpression fetchFieldDataExpression, boolean isGetAll, ExecutionContext executionContext) throws Exception {
		Long formId = fetchFieldDataExpression.getFormId();
		ExecutionReferencer reference = executionContext.getReference();
		NView refForm = reference.getSymbolTable().getNView(formId);
		QueryFormer qryformer = new QueryFormer(QueryFormer.QueryType.SELECT, formId);
		// Unlike the tree form, criteria are built against the execution context rather than the
		// expression evaluator.
		CriteriaFormer cri = CriteriaFormer.getInstance(refForm, fetchFieldDataExpression.getCriteria(), null, executionContext);
		qryformer.setCriteriaFormer(cri);

		setSortToQueryFormer(qryformer, fetchFieldDataExpression.getSortColumns());
		
		// The range is applied only when a from bound exists; a null end bound then yields an open
		// range.
		if(fetchFieldDataExpression.getFromRange()!=null){
			setRangeToQueryFormer(qryformer,fetchFieldDataExpression.getFromRange(), fetchFieldDataExpression.getEndRange(),executionContext);
		}

		if (isGetAll) {
			qryformer.markAllRowsToFetched();
		}

		List<Object> referenceIds = new ArrayList<Object>();
		// Ids keep the same order as in the tree form: form component first, optional subform
		// component second.
		referenceIds.add(fetchFieldDataExpression.getFormComponentId());
		if(fetchFieldDataExpression.getSubFormComponentId() !=null){
			referenceIds.add(fetchFieldDataExpression.getSubFormComponentId());
		}
		FCIDContainer fcidcontainer = new FCIDContainer(referenceIds);
		return reference.getDatasource().fetchRecordData(qryformer, fcidcontainer, isGetAll);
	}
	/**
	 * Resolves a workflow variable and a path beneath it: child 0 names the variable, and each of
	 * its children becomes one path step, a Long id for type 815 and plain text otherwise. For
	 * example, a variable node rec with children 42 (type 815) and name gives the path [42L,
	 * "name"]. A type-815 node in the variable position is rejected with error 111.
	 */
	public static Object getEvalValue(CommonTree expression,boolean isList,ExecutionReferencer reference) throws Exception{
		CommonTree fetchDet = (CommonTree) expression.getChild(0);
		ValueInterface valObj = null;
		NViewComponent nviewComp = null;
		if (fetchDet.getType() == 815) {
			throw ExecutionException.getInstance(111, "inputValueunderDev", "inputValueunderDev", -1);			
		}
		String fetVarName = fetchDet.getText();
			valObj = reference.getWfResult().getValueObject(fetVarName);
		
		List<Object> fcids = new ArrayList<Object>();
		for (int pathInd = 0; pathInd < fetchDet.getChildCount(); pathInd++) {
			if (fetchDet.getChild(pathInd).getType() == 815) {
				fcids.add(Long.valueOf(fetchDet.getChild(pathInd).getText()));
			}
			else {
				fcids.add(fetchDet.getChild(pathInd).getText());
			}
		}		
		// isList is passed through so the datasource decides between a single value and a list.
		return reference.getDatasource().fetchRecordValue(valObj, fcids, isList);
	}
	/**
	 * Mirrors the tree form, with isReferenceID in place of the type-815 test; the list/single
	 * choice comes from the context's isGetAll instead of a parameter.
	 */
	public static Object getEvalValue(DotExpression dotExpression, ExecutionContext executionContext) throws Exception {
		ExecutionReferencer reference = executionContext.getReference();
		DotExpression.Member fetchMember = dotExpression.getChild(0);
		if (fetchMember.isReferenceID()) {
			throw ExecutionException.getInstance(111, "inputValueunderDev", "inputValueunderDev", -1);			
		}
		String fetVarName = fetchMember.getText();
		ValueInterface valObj = reference.getWfResult().getValueObject(fetVarName);
		List<Object> referenceIds = new ArrayList<Object>();
		for (int pathInd = 0; pathInd < fetchMember.getChildCount(); pathInd++) {
			if (fetchMember.getChild(pathInd).isReferenceID()) {
				referenceIds.add(Long.valueOf(fetchMember.getChild(pathInd).getText()));
			}
			else {
				referenceIds.add(fetchMember.getChild(pathInd).getText());
			}
		}
		return reference.getDatasource().fetchRecordValue(valObj, referenceIds, executionContext.isGetAll());
	}

	/**
	 * Fetches all records of a form matching the criteria, sort and range of the expression tree.
	 * @param expression
	 * @param reference
	 * @return
	 * @throws Exception 
	 */
	public static ValueInterface evalFetch(CommonTree expression,ExecutionReferencer reference) throws Exception{
		CommonTree doTree = (CommonTree) expression.getFirstChildWithType(26);
		
		CommonTree criteriaTree = (CommonTree) doTree.getFirstChildWithType(8);
		CommonTree sortRangeTree = (CommonTree) expression.getFirstChildWithType(39);

		Long formID = Long.valueOf(doTree.getChild(0).getText());
		
		NView refForm = reference.getSymbolTable().getNView(formID);
		
		QueryFormer qryformer = new QueryFormer(QueryFormer.QueryType.SELECT, formID);
		
		CriteriaFormer cri = CriteriaFormer.getInstance(refForm, criteriaTree, null, reference.getExprEvaluator());
		qryformer.setCriteriaFormer(cri);

		// Every record fetch marks all rows, whereas in getEvalData this depends on isList.
		qryformer.markAllRowsToFetched();
		
		setsortAndRange(qryformer, sortRangeTree, reference);
			
		return reference.getDatasource().fetchRecords(qryformer);
	}
	public static ValueInterface evalFetch(FetchRecordExpression fetchRecordExpression, ExecutionContext executionContext) throws Exception {
		ExecutionReferencer referencer = executionContext.getReference();
		Long formID = fetchRecordExpression.getFormId();
		
		NView refForm = referencer.getSymbolTable().getNView(formID);
		QueryFormer qryformer = new QueryFormer(QueryFormer.QueryType.SELECT, formID);
		CriteriaFormer cri = CriteriaFormer.getInstance(refForm, fetchRecordExpression.getCriteria(), null, executionContext);
		qryformer.setCriteriaFormer(cri);
		qryformer.markAllRowsToFetched();
		setSortToQueryFormer(qryformer, fetchRecordExpression.getSortColumns());
		// Unlike getEvalData, the range is applied without a null check, so the from expression is
		// evaluated on every call.
		setRangeToQueryFormer(qryformer, fetchRecordExpression.getFromRange(), fetchRecordExpression.getEndRange(), executionContext);
		return referencer.getDatasource().fetchRecords(qryformer);
	}
	/**
	 * Fetches the records for an already prepared query.
	 * @param qryform
	 * @param reference
	 * @return
	 * @throws Exception 
	 */
	public static ValueInterface evalFetch(QueryFormer qryform,ExecutionReferencer reference) throws Exception{
		// No criteria, sort or range is added here; the query is fetched exactly as passed in.
		return reference.getDatasource().fetchRecords(qryform);
	}
	/**
	 * The function node (child 0) carries the function name, upper-cased before use, and its
	 * target as first child. It may also hold an arguments node (type 33) whose first child is the
	 * field component id, and a sort/range node. With no argument the field id stays null.
	 */
	public static Object evaluateAggregate(CommonTree aggregateTree, ExecutionReferencer reference) throws Exception
	{
		CommonTree functionTree = (CommonTree) aggregateTree.getChild(0);
		CommonTree doTree = (CommonTree) functionTree.getChild(0);
		CommonTree argumentsTree = (CommonTree)functionTree.getFirstChildWithType(33);
		CommonTree sortRangeTree = (CommonTree) functionTree.getFirstChildWithType(39);

		String functionName = functionTree.getText().toUpperCase();

		Long nviewCompID = null;
		if(argumentsTree != null && argumentsTree.getChild(0) != null)
		  {
			 nviewCompID = Long.valueOf(argumentsTree.getChild(0).getText());
			
		  }
		
		// A target of type 815 is a form id whose matching records are fetched and then
		// aggregated; any other target is a workflow variable name whose current value is
		// aggregated without a query.
		if(doTree.getChild(0).getType() == 815)
		{
			/*
			 * Here the table is found to be a form
			 * branch diverges
			 * */
			Long formId = Long.valueOf(doTree.getChild(0).getText());
			CommonTree criteriaTree = (CommonTree) doTree.getFirstChildWithType(8);
			// When a runtime form is set, its view contains formId as a component and no criteria
			// node is given, error 111 is raised; otherwise the query proceeds.
			if(reference.getRunTimeForm() != null && reference.getSymbolTable().getNView(reference.getRunTimeForm().getFormID()).hasNViewComp(formId) && criteriaTree == null) {
				throw ExecutionException.getInstance(111, "inputValueunderDev", "inputValueunderDev", -1);
			}
			NView form = reference.getSymbolTable().getNView(formId);
			QueryFormer qryformer = new QueryFormer(QueryFormer.QueryType.SELECT, formId);

			CriteriaFormer cri = CriteriaFormer.getInstance(form, criteriaTree, null, reference.getExprEvaluator());
			qryformer.setCriteriaFormer(cri);
			
			// Sort and range are honoured here; the expression-object form applies neither.
			setsortAndRange(qryformer, sortRangeTree, reference);
			qryformer.markAllRowsToFetched();
			
			ValueInterface valob=reference.getDatasource().fetchRecords(qryformer);
			
			return reference.getDatasource().getAggregateValue(valob, functionName, nviewCompID);
			
		}
		else
		{
			/*
			 * Aggregation over the value held by a workflow variable
			 * */
			ValueInterface valob = reference.getWfResult().getValueObject(doTree.getChild(0).getText());
			
			return reference.getDatasource().getAggregateValue(valob, functionName, nviewCompID);
		}
	}
	public static Object evaluateAggregate(AggregateFunctionExpression aggregateFunctionExpression,ExecutionContext executionContext) throws Exception{
		ExecutionReferencer referencer = executionContext.getReference();
		Long nviewCompID = aggregateFunctionExpression.getArgFieldId();
		// A non-null applied id selects the form branch; otherwise the applied variable name is
		// looked up in the workflow result.
		if(aggregateFunctionExpression.getAppliedId()!= null)
		{
			/*
			 * Here the table is found to be a form
			 * branch diverges
			 * */
			Long appliedID = aggregateFunctionExpression.getAppliedId();
			// Same guard as the tree form, with the criteria object standing in for the criteria
			// node.
			if(referencer.getRunTimeForm() != null && referencer.getSymbolTable().getNView(referencer.getRunTimeForm().getFormID()).hasNViewComp(appliedID) && aggregateFunctionExpression.getCriteria() == null) {
				throw ExecutionException.getInstance(111, "inputValueunderDev", "inputValueunderDev", -1);
			}
			NView form = referencer.getSymbolTable().getNView(appliedID);
			QueryFormer qryformer = new QueryFormer(QueryFormer.QueryType.SELECT, appliedID);
			CriteriaFormer cri = CriteriaFormer.getInstance(form, aggregateFunctionExpression.getCriteria(), null, executionContext);
			qryformer.setCriteriaFormer(cri);
			// No sort or range is applied in this form.
			qryformer.markAllRowsToFetched();
			ValueInterface valob=referencer.getDatasource().fetchRecords(qryformer);
			return referencer.getDatasource().getAggregateValue(valob, aggregateFunctionExpression.getFunctionName().toUpperCase(), nviewCompID);
		}
		else
		{
			/*
			 * Aggregation over the value held by a workflow variable
			 * */
			ValueInterface valueObject = referencer.getWfResult().getValueObject(aggregateFunctionExpression.getAppliedVariableName());
			
			return referencer.getDatasource().getAggregateValue(valueObject, aggregateFunctionExpression.getFunctionName().toUpperCase(), nviewCompID);
		}
	}
	
}
