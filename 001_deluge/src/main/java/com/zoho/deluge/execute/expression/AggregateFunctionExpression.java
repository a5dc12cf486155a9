/*
 * Evaluates a Deluge aggregate call such as COUNT, SUM, AVG, MAXIMUM, MINIMUM, MEDIAN or DISTINCT
 * over the records of an applied variable, optionally over a single argument field. The evaluate
 * method passes the result of evaluateAggregateFunction through ExpressionUtil. That method first
 * checks execution restrictions. It then either hands the whole job to DSFetchUtil for version 1.1
 * scripts, or takes one of three paths: aggregating subform entities already held in memory,
 * firing a query built by ExpressionUtil, or building its own SelectQuery in evaluateAggregate
 * over the primary keys of a workflow value. The last three paths end in a list that is reduced
 * alike: empty gives null, one element is unwrapped and number-cast, two elements are averaged for
 * MEDIAN, and longer lists are returned whole.
 */
package com.zoho.deluge.execute.expression;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.DataTypes.DelugeType;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.DSFetchUtil;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.FunctionColumn;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.SelectColumn;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.Table;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains details of a deluge aggregate function expression.<br><br>
 * <B>Example:</B><br>
 * For the below example, <br>
 * <pre>
 * max(applicant_app.Applicant_Name_component_, criteria3)
 * </pre>
 * <br>
 * This class contains the following details
 * <ul>
 * <li>function name - max</li>
 * <li>applied variable - applicant_app</li>
 * <li>argument field - Applicant_Name_component_</li>
 * <li>fetch criteria - criteria3</li>
 * </ul>
 */
public class AggregateFunctionExpression extends DelugeExpressionImpl {

	private static final Logger LOGGER = Logger.getLogger(AggregateFunctionExpression.class.getName());
	/**
	 * Compared only in upper case against names such as COUNT or MEDIAN, so the script may write
	 * the function in any case.
	 */
	private String functionName;
	private String appliedVariableName;
	/**
	 * When non-null, the result comes from form entities or a fired query; when null, it comes
	 * from the workflow value looked up by appliedVariableName.
	 */
	private Long appliedId;
	/**
	 * A non-null criteria rules out the in-memory subform path and forces a fired query.
	 */
	private FetchCriteria<?,?> criteria;
	/**
	 * Null when no argument field was given: COUNT then counts matched entities directly, and
	 * evaluateAggregate aggregates over the table without a column.
	 */
	private Long argFieldId;

	public AggregateFunctionExpression(String functionName, String appliedVariableName, FetchCriteria<?,?> criteria, Long appliedId, Long argFieldId, int lineNumber) {
	    super(lineNumber);
		this.functionName  = functionName;
		this.appliedVariableName = appliedVariableName;
		this.criteria=criteria;
		this.appliedId = appliedId;
		this.argFieldId = argFieldId;
	}

	protected AggregateFunctionExpression() {
	}

	public String getFunctionName() {
		return functionName;
	}

	public String getAppliedVariableName() {
		return appliedVariableName;
	}

	public FetchCriteria getCriteria() {
		return criteria;
	}
	
	public Long getArgFieldId() {
		return argFieldId;
	}

	public Long getAppliedId() {
		return appliedId;
	}

	@Override
	public Object evaluate(ExecutionContext executionContext) {
		// The aggregate is fully reduced first; only the finished value and this expression's line
		// are passed to ExpressionUtil.
		return ExpressionUtil.oldAndNewModelForNewLineReplacement(executionContext, evaluateAggregateFunction(executionContext), 5, false, getLine());
	}

	private Object evaluateAggregateFunction(ExecutionContext executionContext) {
		ExecutionReferencer reference = executionContext.getReference();
		try{
			// The restriction check runs before any data is read; a rejection is re-thrown
			// carrying this expression's line so the error points at the aggregate call.
			reference.getExecutionRestrictions().validateRestrictFunction(this.functionName.toUpperCase(), "AGGREGATEFUNCTION", null, getLine());
		}
		catch(ExecutionException ex) {
			ex.setLine(getLine());
			throw(ex);
		}

		// Version 1.1 scripts use DSFetchUtil for the whole evaluation: an SQL failure is filed as
		// error 104, any other exception is only logged, and null is returned afterwards.
		if(reference.isDelugeVersion1_1()) {
			try {
                return DSFetchUtil.evaluateAggregate(this, executionContext);
			} catch(SQLException sex) {
				LOGGER.log(Level.SEVERE, "SQLException:", sex);
				ErrorConstants.fileError(104, "sqlErrorCause", "sqlException" ,getLine());
			} catch(Exception e){
				LOGGER.log(Level.SEVERE, "Exception due to evaluateAggregate : ",e);
			}
			return null;
		}
		Object returnVal = null;
		try {
			String functionName = getFunctionName().toUpperCase();
			if(getAppliedId()!=null){
				Query qry = null;
				// Applied variable component id
				Long fcid = getAppliedId();
				List vals=new ArrayList();
				NView form = null;
				NViewComponent nviewComp = null;
				Long nviewCompID= getArgFieldId();

				// The in-memory path applies when a runtime form is active, its view contains the
				// applied component, and no criteria were given. Rows then come from the form's
				// current entity list for the subform PKs in the field value, without any query.
				if(reference.getRunTimeForm() != null && reference.getSymbolTable().getNView(reference.getRunTimeForm().getFormID()).hasNViewComp(fcid) && (this.getCriteria() == null)){

					form  = reference.getSymbolTable().getNView(reference.getRunTimeForm().getFormID()).getNViewCompDetail(fcid).getRefNView();
					ValueInterface valObj = (ValueInterface) ExpressionUtil.getFieldValue(fcid, reference);
					List<Long> pks = valObj.getPKs();
					List<Entity> subEntities = reference.getRunTimeApp(form.getAppID()).getForm(form.getFormID()).getEntitySet().getCurrentEntityList(pks);

					// With no argument field, COUNT is the number of current subform entities,
					// e.g. 3 rows give the single value 3.
					if(nviewCompID == null && functionName.equals("COUNT")) {
						vals.add(subEntities.size());
					}
					else {
						nviewComp = form.getNViewCompDetail(nviewCompID);
						for(Entity entity : subEntities) {
							// Lookup fields are read by their relation table name, others by
							// column name. List values are flattened, a UniqueValueHolder counts
							// as null, and doubles go through BigDecimal into the field's handled
							// value.
							Object value = entity.getValue(nviewComp.isLookup()?nviewComp.getRelTableName():nviewComp.getColumnName());
							if(value instanceof List) {
								vals.addAll((List) value);
							}
							else if(value instanceof UniqueValueHolder){
								vals.add(null);
							}
							else if(value instanceof Double) {
								vals.add(reference.getExternal().getHandledValue(nviewComp, new BigDecimal((Double)value)));
							}
							else {
								vals.add(value);
							}
						}
						// Reduces the gathered values into the same list shape the query path
						// returns.
						vals = evaluateAggregateForAppliedField(vals, functionName, nviewComp.getDataType(), executionContext);
					}
				}
				else{
					// Otherwise the applied id names a view directly, and the values come from a
					// query.
					form  = reference.getSymbolTable().getNView(fcid);
					nviewComp = form.getNViewCompDetail(nviewCompID);
					if(nviewComp!=null && nviewComp.isMultiSelectComponent()) {
						LOGGER.log(Level.SEVERE, "multiselect agg check");
					}
					// MEDIAN needs two queries: a count query whose first row gives the number of
					// values, then a query built from that count to fetch the middle rows.
					if(functionName.equals("MEDIAN")){
						qry = ExpressionUtil.getAggregateQueryObj(this, "count", executionContext);
						try{
							int cnt = Integer.parseInt(((List) ExpressionUtil.fireQuery(qry, reference)).get(0).toString());
							qry = ExpressionUtil.getMedianQryObj(this, cnt, executionContext);
						}
						catch(SQLException ex){
							LOGGER.log(Level.SEVERE, "::SQLException while agg-median: {0}", ex.getMessage());
							throw ex;
						}
					}
					else {
						qry = ExpressionUtil.getExecutableQuery(this, false, executionContext);
					}
					vals=(List) ExpressionUtil.fireQuery(qry, reference);
				}

				List<Object> values = new ArrayList<>();
				// Only maximum, minimum and distinct values are passed through getHandledValue for
				// the argument component; counts, sums, averages and medians stay as returned.
				if(vals != null && (functionName.equals("MAXIMUM") || functionName.equals("MINIMUM") || functionName.equals("DISTINCT"))) {
					for(int i=0; i<vals.size();i++) {
						values.add(i, reference.getExternal().getHandledValue(nviewComp, vals.get(i)));
					}
				} else {
					values =  vals;
				}

				if(functionName.equals("DISTINCT")){
					if(values == null){ // no rows matched: return null instead of an empty list
						return null;
					}
					if(values.isEmpty()) {
						LOGGER.log(Level.SEVERE, "EVAL EXPR::DISTINCT::");
					}
					// Null entries are dropped from distinct results, so a list holding only nulls
					// comes back empty.
					values.removeAll(Collections.singleton(null));
					return values;
				}
				// From here the list size decides the result: none gives null, one is the
				// aggregate itself, two are the middle values of a median, and anything else is
				// returned as a list.
				if(values.size() == 0) {
					returnVal = null;
				}
				else if(values.size() == 1) {

					returnVal = values.get(0);
					if(returnVal == null && functionName.equals("SUM")){ // a sum over only nulls gives 0 for number fields
						if(nviewComp.getDataType().equalsIgnoreCase(DelugeType.DECIMAL.getTypeAsString())) {
							return (double) 0;
						}
						else if(nviewComp.getDataType().equalsIgnoreCase(DelugeType.BIGINT.getTypeAsString())) {
							return 0;
						}
						else{
							return null;
						}
					}
					// A single decimal result is cast to DECIMAL unless the function is COUNT; a
					// COUNT result falls through to the numeric check and may become BIGINT.
					if(DataTypes.isDecimal(returnVal) && (!functionName.equals("COUNT"))){
						returnVal = (ExpressionUtil.typeCast(returnVal, DelugeType.DECIMAL, reference));
					}else if(DataTypes.isNumeric(returnVal)){
						returnVal = (ExpressionUtil.typeCast(returnVal, DelugeType.BIGINT, reference));
					}
				}
				else if(functionName.equals("MEDIAN")) {

					// For decimal fields the two middle values are averaged as doubles, e.g. 2.5
					// and 3.5 give 3, and the BigDecimal built from that double is then handled
					// for the field.
					if(nviewComp.getDataType().equals(DelugeType.DECIMAL.getTypeAsString())) {
						returnVal = new BigDecimal((new BigDecimal(values.get(0).toString()).doubleValue() + new BigDecimal(values.get(1).toString()).doubleValue()) / 2);
						returnVal = reference.getExternal().getHandledValue(nviewComp, returnVal);
					}
					else {
						// The integer median is exact, so 3 and 6 give 4.5 and 3 and 5 give 4.
						String str = new BigDecimal(values.get(0).toString()).add(new BigDecimal(values.get(1).toString())).divide(new BigDecimal(2)).toPlainString();
						// A fractional quotient keeps the result a BigDecimal; a whole quotient is
						// parsed into a Long.
						if(str.contains(".")) {
							returnVal = new BigDecimal(str);
						}
						else {
							returnVal = Long.parseLong(str);
						}
					}
				}
				else{
					returnVal = values;
				}

			}
			else
			{
                // Without an applied id, the aggregate runs over the PKs held in the workflow
                // value of the applied variable.
                returnVal = evaluateAggregate(functionName, reference.getWfResult().getValueObject(getAppliedVariableName()), reference);
			}
			if( (functionName.equals("SUM") || functionName.equals("DISTINCT")) && returnVal == null ){
				LOGGER.log(Level.SEVERE, "Aggregate Tasks null Cases :: function name :: {0}", functionName);
			}

		} catch(SQLException sex) {
			LOGGER.log(Level.SEVERE, "SQLException:", sex);
			ErrorConstants.fileError(104, "sqlErrorCause", "sqlException" ,getLine());
		} catch(ExecutionException ex){
			reference.getResultant().fileError(ex);
		} catch(Exception ex){
			LOGGER.log(Level.INFO, ex.getMessage(), ex);
		}

		return returnVal;
	}


	/**
	 * Builds and fires a SelectQuery over the view referenced by vObj, restricted to the PKs it
	 * holds, then reduces the result list the way evaluateAggregateFunction does. functionName
	 * must already be upper case.
	 */
	private Object evaluateAggregate(String functionName, ValueInterface vObj,ExecutionReferencer reference) throws Exception {

        boolean pkFetchRestrictionEnabled = reference.getExternal().isPKRestrictionEnabled();
        int maxStatementLimit = reference.getSystemProperties().getMaxWorkflowStatementLimit();

		Object returnVal = null;

		int eleSize = (vObj == null) || (vObj.getPKs() == null) ?  0 : vObj.getPKs().size();
		// With PK fetch restriction on, holding more PKs than the workflow statement limit is
		// filed as error 111 before any query is built.
		if(pkFetchRestrictionEnabled && eleSize > maxStatementLimit) {
			ErrorConstants.fileError(111, "fetchExcepErr", "ErrorWhileFetchingMaxPK", new String[]{functionName}, getLine());
		}

		try {
			// The size thresholds only feed logging; an exception while logging is caught so it
			// cannot stop the aggregate.
			if (eleSize > 100000) {
				LOGGER.log(Level.SEVERE, "Stats For Aggregate Tasks :: function name :: 100000 :: {0}--{1}", new Object[]{functionName, eleSize});
			} else if (eleSize > 75000) {
				LOGGER.log(Level.SEVERE, "Stats For Aggregate Tasks :: function name :: 75000 :: {0}--{1}", new Object[]{functionName, eleSize});
			} else if (eleSize > 50000) {
				LOGGER.log(Level.SEVERE, "Stats For Aggregate Tasks :: function name :: 50000 :: {0}--{1}", new Object[]{functionName, eleSize});
			} else if (eleSize > 25000) {
				LOGGER.log(Level.SEVERE, "Stats For Aggregate Tasks :: function name :: 25000 :: {0}--{1}", new Object[]{functionName, eleSize});
			} else if (eleSize > 5000) {
				LOGGER.log(Level.SEVERE, "Stats For Aggregate Tasks :: function name :: {0}--{1}--{2}--{3}--{4}--{5}--{6}",
                        new Object[]{(eleSize > reference.getSystemProperties().getMaxWorkflowStatementLimit()), ( eleSize > 5000), (eleSize > 10000), ( eleSize > 25000) , (eleSize > 50000), functionName, eleSize / 5000});
			}
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception while Taking Stats For Aggregate Tasks ", exp);
		}

		// With no PKs, COUNT is 0 and functions other than SUM return null without querying; SUM
		// continues so the field's data type can choose its zero.
		if(eleSize == 0){
			if(functionName.equals("COUNT"))
				return 0;
			else if(functionName.equals("SUM")){
				// a sum over no records gives 0 for number fields, handled below
			}
			else{
				return null;
			}
		}

		String columnName = null;
		NViewComponent nViewComp = null;

		NView nview = vObj.getReferenceForm();

		FunctionColumn funcCol = null;
		SelectQuery selQry = new SelectQuery(new Table(nview.getTableName()));

		// Restricts the query to rows whose primary key is among vObj's PKs.
		Criteria cri = new Criteria(new Column(nview.getTableName(),nview.getPk()), vObj.getPKs().toArray(), 8);
		if(getArgFieldId() != null)
		{
			nViewComp = nview.getNViewCompDetail(getArgFieldId());
			if(nViewComp!=null && nViewComp.isMultiSelectComponent()) {
				LOGGER.log(Level.SEVERE, "multiselect agg check");
			}
			if( (eleSize == 0) && functionName.equals("SUM") ){
				if(nViewComp.getDataType().equalsIgnoreCase(DelugeType.DECIMAL.getTypeAsString())) {
					return (double) 0;
				}
				else if(nViewComp.getDataType().equalsIgnoreCase(DelugeType.BIGINT.getTypeAsString())) {
					return 0;
				}
				else{
					return null;
				}
			}
			columnName = nViewComp.getColumnName();
			// Related fields live in a child table: the base table is joined to the relation table
			// on the base PK, that table is joined to the child table on the child PK, and the
			// function applies to the child column.
			if(Util.isRelatedComponent(nViewComp)){

				String baseTableName = nview.getTableName();
				String[] refCols = {nview.getPk()};
				String relTableName = nViewComp.getRelTableName();
				String childTableName = nViewComp.getRefNViewTableName();
				String[] childCol = {nViewComp.getRefNViewPK()};

				String refColumnName = nViewComp.getColumnName();
				//Adding Join field to the query
				if(!selQry.isTableInJoin(relTableName)){
					selQry.addJoin(new Join(baseTableName, relTableName, refCols, refCols, 1));
				}
				if(!selQry.isTableInJoin(childTableName)){
					selQry.addJoin(new Join(nViewComp.getRelTableName(), childTableName, childCol, childCol, 1));
				}
				funcCol = functionName.equals("MEDIAN") ? new FunctionColumn("count", new Table(childTableName), refColumnName) : new FunctionColumn(Util.getSQLFunc(functionName), new Table(childTableName), refColumnName);
			}
			else if(nViewComp.isMultiFileComponent()){
				// Multi-file fields are aggregated on the nested form's table, joined to the base
				// table on the base PK.
				String baseTableName = nview.getTableName();
				String[] refCols = {nview.getPk()};

				String relTableName = nViewComp.getNestedFormCompBean().getNView().getTableName();


				//Adding Join field to the query
				if(!selQry.isTableInJoin(relTableName)){
					selQry.addJoin(new Join(baseTableName, relTableName, refCols, refCols, 1));
				}
				funcCol = new FunctionColumn(Util.getSQLFunc(functionName), new Table(relTableName), nViewComp.getColumnName());

			}
			else{
				// For MEDIAN this first selects a count of the column; the middle rows are fetched
				// by the replacement query below.
				funcCol = functionName.equals("MEDIAN") ? new FunctionColumn("count", selQry.getTable(), nViewComp.getColumnName()) : new FunctionColumn(Util.getSQLFunc(functionName), selQry.getTable(), nViewComp.getColumnName());
			}

			selQry.addSelectColumn(funcCol);

			if(functionName.equals("MEDIAN")){
				try{
					selQry.setCriteria(cri);
					// The count query runs with the PK criteria only; its first row holds the
					// count that locates the middle rows.
					int cnt = Integer.parseInt(((List) ExpressionUtil.fireQuery(selQry, reference)).get(0).toString());

					// fetch the middle value(s) of the sorted non-null column values
					selQry = new SelectQuery(new Table(nview.getTableName()));
					String colTableName = Util.joinColumnTable(selQry, nview, nViewComp);
					Column col = new Column(colTableName, nViewComp.getColumnName());

					// The extended criteria reaches the new query only at the shared setCriteria
					// step after this block.
					cri = cri.and(new Criteria(col, null, 1));
					selQry.addSelectColumn(new SelectColumn(new Table(colTableName), nViewComp.getColumnName()));
					selQry.addSortColumn(new SortColumn(col, true));

					// An ascending sort plus a range picks the middle: 4 values give Range(2, 2)
					// and 5 values give Range(3, 1), i.e. rows 2 and 3, or row 3, counting from 1.
					if(cnt % 2 ==0){
						selQry.setRange(new Range((cnt/2), 2));
					}
					else{
						selQry.setRange(new Range(((cnt/2)+1),1));
					}
				}
				catch(SQLException ex){
					LOGGER.log(Level.SEVERE, "::SQLException while agg-median: {0}", ex.getMessage());
					throw ex;
				}
			}
		}
		else
		{
			// Without an argument field, the function column covers whole rows of the table, as
			// for a row count.
			funcCol = new FunctionColumn(Util.getSQLFunc(functionName), selQry.getTable());
			selQry.addSelectColumn(funcCol);
		}

		selQry.setCriteria(cri);
		// Holds the same component as nViewComp, looked up again for value handling; it stays null
		// when no argument field was given.
		NViewComponent nviewComp = null;
		if(getArgFieldId() != null) {
			Long nviewCompID = getArgFieldId();
			nviewComp = nview.getNViewCompDetail(nviewCompID);
		}
		List<Object> vals = (List) ExpressionUtil.fireQuery(selQry, reference);

		List<Object> values = new ArrayList<>();
		if(functionName.equals("MAXIMUM") || functionName.equals("MINIMUM") || functionName.equals("DISTINCT")) {
			for(int i=0; i<vals.size();i++) {
				values.add(i, reference.getExternal().getHandledValue(nviewComp, vals.get(i)));
			}
		} else {
			values =  vals;
		}

		// Distinct values have their nulls removed and are returned as a list.
		if(functionName.equals("DISTINCT")){
			values.removeAll(Collections.singleton(null));
			return values;
		}
		if(values.size() == 0) {
			returnVal = null;
		}
		else if(values.size() == 1) {
			returnVal = values.get(0);
			// A single decimal result is cast to DECIMAL and any other numeric result to BIGINT;
			// COUNT is not excluded from the decimal cast here.
			if(DataTypes.isDecimal(returnVal)){
				returnVal = (ExpressionUtil.typeCast(returnVal, DelugeType.DECIMAL, reference));
			}
			else if(DataTypes.isNumeric(returnVal)){
				returnVal = (ExpressionUtil.typeCast(returnVal, DelugeType.BIGINT, reference));
			}
		}
		else if(functionName.equals("MEDIAN")) {
			// An even count returns two middle values, which are averaged as in
			// evaluateAggregateFunction.
			if(nViewComp.getDataType().equals(DelugeType.DECIMAL.getTypeAsString())) {
				returnVal = new BigDecimal( (new BigDecimal(values.get(0).toString()).doubleValue() + new BigDecimal(values.get(1).toString()).doubleValue()) / 2);
				returnVal = reference.getExternal().getHandledValue(nViewComp, returnVal);
			}
			else {
				String str = new BigDecimal(values.get(0).toString()).add(new BigDecimal(values.get(1).toString())).divide(new BigDecimal(2)).toPlainString();
				if(str.contains(".")) {
					returnVal = new BigDecimal(str);
				}
				else {
					returnVal = Long.parseLong(str);
				}
			}
		}
		else{
			returnVal = values;
		}
		return returnVal;
	}

	/**
	 * Reduces in-memory field values to a list whose size the caller reads: one element for COUNT,
	 * SUM, AVG, MAXIMUM and MINIMUM, one or two for MEDIAN, and empty when no non-null values
	 * remain for the sorted functions.
	 */
	private List<Object> evaluateAggregateForAppliedField(List vals, String functionName, String dataType, ExecutionContext context) throws Exception {

		if(functionName.equals("DISTINCT")){
			// DISTINCT keeps nulls and first-seen order through a LinkedHashSet; an empty input
			// gives null, which the caller returns unchanged.
			return vals.isEmpty() ? null : new ArrayList<>(new LinkedHashSet(vals));
		}
		// Nulls are removed in place before counting, so COUNT counts only non-null values, e.g.
		// [5, null, 7] gives 2.
		vals.removeAll(Collections.singleton(null));
		Integer size = vals.size();
		List<Object> valueList = new ArrayList<>();
		if(functionName.equals("COUNT")){
			valueList.add(size);
		}
		else if(functionName.equals("SUM") || functionName.equals("AVG")) {
			// Sums start from 0 as a Long for BIGINT fields and from BigDecimal 0.0 otherwise. AVG
			// divides by the non-null count and is null when none remain, while SUM over nothing
			// stays at its zero.
			Object returnVal = dataType.equals(DelugeType.BIGINT.getTypeAsString()) ? 0l : new BigDecimal("0.0");
			for(Object val : vals){
				returnVal = ExpressionUtil.add(returnVal, val, getLine(), 0, context);
			}
			returnVal = functionName.equals("SUM") ? returnVal : (size > 0 ? ExpressionUtil.divide(returnVal, size, getLine(), context) : null);
			valueList.add(returnVal);
		}
		// Sorting runs for every function whenever values remain and needs them to be mutually
		// comparable; for 4 values MEDIAN takes indexes 1 and 2, for 5 values index 2.
		if(size > 0) {
			Collections.sort(vals);
			if (functionName.equals("MAXIMUM")) {
				valueList.add(vals.get(size - 1));
			} else if (functionName.equals("MINIMUM")) {
				valueList.add(vals.get(0));
			} else if (functionName.equals("MEDIAN")) {
				if (size % 2 == 0) {
					valueList.add(vals.get(size / 2 - 1));
					valueList.add(vals.get(size / 2));
				} else {
					valueList.add(vals.get(size / 2));
				}
			}
		}
		return valueList;
	}

}
