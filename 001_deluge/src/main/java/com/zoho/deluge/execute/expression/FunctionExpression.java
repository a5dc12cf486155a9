/*
 * Evaluates one parsed function call in the Deluge engine. evaluate hands off to evaluateFunction,
 * which first builds a namespace prefix from the receiver node. It then tries special cases in a
 * fixed order: if/ifnull, org functions, getAll, openUrl, form-related getters, field alerts and
 * blank-row creation. A call that matches none of them goes to the general EvalFunction
 * dispatcher. The getAll path adjusts the receiver's select query to fetch every matching record
 * and returns a plain list or a value object carrying primary keys. All helpers reach shared run
 * state through the ExecutionReferencer held by the ExecutionContext, and errors are filed on its
 * Resultant.
 */
package com.zoho.deluge.execute.expression;

import com.adventnet.persistence.DataAccessException;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.limitation.ExecutionLimits;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.SelectColumn;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.Table;
import com.zoho.deluge.util.BuiltInUtil;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FunctionExpression extends DelugeExpressionImpl {
	
	private static final Logger LOGGER = Logger.getLogger(FunctionExpression.class.getName());
	
	/**
	 * Name of the called function; in the row-creation case it is instead parsed as a numeric
	 * component ID of the receiver form.
	 */
	private String functionName;
	/**
	 * Receiver of the call, or null for a bare call; correctFunctionSign may replace it during
	 * evaluation.
	 */
	private FirstNodeExpression firstNode;
	/**
	 * Argument expressions, left unevaluated here; each branch evaluates only the ones it needs,
	 * so if() evaluates just one of its two result arguments.
	 */
	private DelugeExpression[] arguments;
	
	/**
	 * Wraps the expression to the left of the function name. The isAppNameVar flag marks a dotted
	 * app or namespace reference that evaluateFunction and correctFunctionSign read structurally
	 * instead of evaluating.
	 */
	public static class FirstNodeExpression extends DelugeExpressionImpl {

		private static final Logger LOGGER = Logger.getLogger(FirstNodeExpression.class.getName());
		private DelugeExpression expression;
		private boolean isAppNameVar;

		protected FirstNodeExpression() {
		}

		public FirstNodeExpression(DelugeExpression expression, boolean isAppNameVar) {
			this.expression = expression;
			this.isAppNameVar = isAppNameVar;
		}

		public boolean isAppNameVar() {
			return isAppNameVar;
		}
		
		public DelugeExpression getExpression() {
			return expression;
		}

		@Override
		public Object evaluate(ExecutionContext executionContext) {
			// Flagged or empty receivers have no runtime value in this context, so null is
			// returned after logging rather than evaluating the dotted path.
			if (isAppNameVar || expression == null) {
				LOGGER.log(Level.SEVERE, "AppNameVarExpr execution is not supported in this context :: deluge expression :: {0}", expression);
				return null;
			}
			return expression.evaluate(executionContext);
		}
	}
	
	protected FunctionExpression() {
	}

	public FunctionExpression(int lineNumber, String functionName, FirstNodeExpression firstNode, DelugeExpression[] arguments) {
		super(lineNumber);
		this.functionName = functionName;
		this.firstNode = firstNode;
		this.arguments = arguments;
	}

	public String getFunctionName() {
		return functionName;
	}

	public DelugeExpression[] getArguments() {
		return arguments;
	}

	public FirstNodeExpression getFirstChildExpression() {
		return firstNode;
	}

	public void setFirstNode(FirstNodeExpression firstNode) {
		this.firstNode = firstNode;
	}

	@Override
	public Object evaluate(ExecutionContext executionContext) {
		// The raw call result passes through the newline-replacement step before reaching the
		// caller; evaluateFunction skips that step, so callers using it directly get the
		// unconverted value.
		Object returnVal = evaluateFunction(executionContext);
		return ExpressionUtil.oldAndNewModelForNewLineReplacement(executionContext, returnVal, 4, false, this.getLine());
	}
	
	public Object evaluateFunction(ExecutionContext executionContext) {
		return evaluateFunction(false, executionContext);
	}
	
	/**
	 * isTask is only passed on to EvalFunction.execute; the special-case branches ignore it.
	 */
	public Object evaluateFunction(boolean isTask, ExecutionContext executionContext) {
		ExecutionReferencer referencer = executionContext.getReference();
		String functionName = getFunctionName();
		String namespace = null;
		// Derives a namespace prefix from a dotted receiver. For app-name receivers it is the
		// first member's text, rewritten for THIS and THISAPP variable paths. Otherwise it is the
		// first member and its first child joined by a dot, or just the member when it is app.
		if(firstNode != null && firstNode.getExpression() != null && firstNode.getExpression() instanceof DotExpression) {
			DotExpression dotExpression = (DotExpression) firstNode.getExpression();
			if(dotExpression.getChild(0) != null) {
				if(firstNode.isAppNameVar) {
					DotExpression.Member appNamespaceNode = dotExpression.getChild(0);
					namespace = appNamespaceNode.getText();
					if(appNamespaceNode.getText().equalsIgnoreCase("THIS")) {
						// Assumes a second member exists under THIS; its first child holds the
						// dotted variable path.
						DotExpression.Member variableNode = dotExpression.getChild(1).getChild(0);
						if(variableNode.getText().startsWith("variables")) {
							namespace = "THIS.VARIABLES".toLowerCase() + ".";
							// Example: text variables.x splits into two parts and yields
							// this.variables.x; variables.a.x splits into three, the middle part
							// is kept and the result is this.variables.a.x.
							int variableIndex = 1;
							String[] variableData = variableNode.getText().split("\\.");
							if(variableData.length == 3) {
								namespace = namespace + variableData[1] + ".";
								variableIndex++;
							}
							namespace = namespace + variableData[variableIndex];
						}
					} else if(appNamespaceNode.getText().equalsIgnoreCase("THISAPP")) {
						DotExpression.Member variableNode = dotExpression.getChild(1).getChild(0);
						// THISAPP keeps only the segment after variables, e.g. variables.x gives
						// thisapp.variables.x; any further segments are dropped.
						if(variableNode.getText().startsWith("variables")) {
							namespace = "THISAPP.VARIABLES".toLowerCase() + "." + variableNode.getText().split("\\.")[1];
						}
					}
				} else if(dotExpression.getChild(0).getChild(0) != null) {
					namespace = dotExpression.getChild(0).getText() + "." + dotExpression.getChild(0).getChild(0).getText();
				} else if (dotExpression.getChild(0) != null && dotExpression.getChild(0).getText().equalsIgnoreCase("app")) { //app.getAppName()
					namespace = dotExpression.getChild(0).getText();
				}
			}
		}	
		// The namespaced name is consulted only for the org-function check; every other branch
		// matches on the bare functionName.
		String completeFunctionName = (namespace!=null)?(namespace+ "." + functionName):functionName;
		try {
			// Branches are tried in order and the first match wins. A form-related call other than
			// the two handled names, and a row-creation attempt that fails, both drop through to
			// the general dispatcher at the end.
			if (ConstantsUtil.isConditionalStatement(functionName)) {
				return evaluateConditionalStatement(executionContext);
			}
			
			else if (FunctionsUtil.isOrgFunction(completeFunctionName)) {
				return referencer.getExternal().evalServiceTask(completeFunctionName.toUpperCase(), null, this, referencer);
			}

			else if(functionName.equalsIgnoreCase(BuiltInUtil.GET_ALL)) {
				// Validated against the FETCHFUNCTION restriction category before anything is
				// fetched.
				referencer.getExecutionRestrictions().validateRestrictFunction(functionName.toUpperCase(), "FETCHFUNCTION", null, getLine());
				Object getAllEntities = evalFetchAllEntityValues(executionContext);
				try{
					// Size is measured only for logging: a List by its length, a value object by
					// its lookup values (0 when those are null); any other type leaves it at 0.
					int size=0;
					if (getAllEntities instanceof List)
					{
						size=((List) getAllEntities).size();
					}
					else if (getAllEntities instanceof LocalValueObject)
					{
						size=(((ValueInterface) getAllEntities).getLookupFieldValues()!=null)?((ValueInterface) getAllEntities).getLookupFieldValues().size():0;
					}

					// Thresholds are checked from the largest down and each early return logs only
					// the highest one exceeded; e.g. 60000 logs the 50000 message. Every path,
					// including the caught exception, returns the same fetched object.
					if (size > 100000)
					{
						LOGGER.log(Level.SEVERE, "GetAll Function ::: element size exceeds 100000 :: size :: {0} ", size);
						return getAllEntities;
					}
					if (size > 75000)
					{
						LOGGER.log(Level.SEVERE, "GetAll Function ::: element size exceeds 75000 :: size :: {0} ", size);
						return getAllEntities;
					}
					if (size > 50000)
					{
						LOGGER.log(Level.SEVERE, "GetAll Function ::: element size exceeds 50000 :: size :: {0} ", size);
						return getAllEntities;
					}
					if (size > 25000)
					{
						LOGGER.log(Level.SEVERE, "GetAll Function ::: element size exceeds 25000 :: size :: {0} ", size);
						return getAllEntities;
					}
					if (size > 10000)
					{
						LOGGER.log(Level.SEVERE, "GetAll Function ::: element size exceeds 10000 :: size :: {0} ", size);
					}
				}
				catch(Exception ex){
					LOGGER.log(Level.INFO, "Exception on printing GetAll Size");
				}
				return getAllEntities;



			} else if (functionName.equalsIgnoreCase("openUrl")) {
				evalOpenUrlTask(executionContext);
				return null;
			} else if (BuiltInFunctions.isFormRelatedFunction(functionName)) {
				referencer.getExecutionRestrictions().validateRestrictFunction(functionName.toUpperCase(), "FORMRELATED_FUNCTION", null, getLine());
				if(functionName.equalsIgnoreCase("getFieldValue")) {
					return this.getFieldValue(executionContext);
				} else if (functionName.equalsIgnoreCase("getFieldNames")) {
					return this.getFieldNames(executionContext);
				}
			} else if (FunctionsUtil.isAlertFunction(functionName)) {
				return this.evalAlertFunction(executionContext);
			} else if (firstNode != null && firstNode.getExpression() instanceof ReferenceIDExpression && referencer.getSymbolTable().hasForm(Long.parseLong(((ReferenceIDExpression) firstNode.getExpression()).getText()))) {
				try {
					NView formNview = referencer.getSymbolTable().getNView(Long.parseLong(((ReferenceIDExpression) firstNode.getExpression()).getText())); 
					// The function name is read as a component ID of that form; a non-numeric name
					// throws NumberFormatException, which is caught, so the call falls through to
					// the general dispatcher.
					if (formNview.hasNViewComp(Long.parseLong(functionName))) {
						return this.getRowObject(Long.parseLong(functionName), formNview, referencer);						
					}
				} catch(Exception e) {
					LOGGER.log(Level.INFO, "Error on row object creation:: ");
				}
			} 

			// May rewrite firstNode before dispatch; see correctFunctionSign.
			correctFunctionSign(executionContext.getReference());
			return EvalFunction.execute(this, isTask, executionContext);
		} 
		catch (ExecutionException ex) {
			// Errors raised without a line number are stamped with this call's line before being
			// rethrown; other exceptions are logged and rethrown unchanged.
			if (ex.getLine() == -1) {
				ex.setLine(getLine());
			}
			throw ex;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error on evaluating function", e);
			throw e;
		}
	}
	
	/**
	 * Implements if(cond, a, b) and ifnull(val, alt) lazily: the first argument is always
	 * evaluated, but only the selected result argument is. if() needs three arguments and ifnull()
	 * needs two.
	 */
	private Object evaluateConditionalStatement(ExecutionContext executionContext) {
		
		ExecutionReferencer referencer = executionContext.getReference();
		
		Object returnVal = null;
		
		String functionName = getFunctionName().toLowerCase();
		
		DelugeExpression arg0 = getArguments()[0];
		
		Object val = arg0.evaluate(executionContext);
		
		DataTypes.DelugeType argType = EvalFunction.getDataType(val, arg0);
		
		if (functionName.equals("if")) {
			
			Boolean condition=false;
			
			// In DRE-specific mode the condition is lenient: a Boolean is used as is, any other
			// non-null value counts as true, and only null files an invalid-criteria error,
			// leaving condition false.
			if(executionContext.getIsDreSpecific())
			{
				if(DataTypes.isBoolean(val)){
					condition=(Boolean)val;
				}
				else if(val!=null){
					condition=true;
					LOGGER.log(Level.SEVERE, "[FunctionExpression][evaluateConditionalStatement][ValueNotNul case]");
				}
				else
				{
					referencer.getResultant().fileError(100, "invalidCriteriaCause", "invalidCriteriaDet", getLine());	

				}

			}
			else
			{
			 // Outside that mode the argument must be typed BOOLEAN; otherwise an invalid-criteria
			 // error is filed before the cast.
			 if (!argType.equals(DataTypes.DelugeType.BOOLEAN)) {
					referencer.getResultant().fileError(100, "invalidCriteriaCause", "invalidCriteriaDet", getLine());
				}
				condition = (Boolean) val;
			}
			
			// select expression
			if (condition) {
				returnVal = getArguments()[1].evaluate(executionContext);
			}
			else {
				returnVal = getArguments()[2].evaluate(executionContext);
			}
		}
		
		else if (functionName.equals("ifnull")) {
			// A value object counts as null when its lookup field values are null, which triggers
			// the fallback. When it is not null, the original object is returned rather than its
			// lookup values.
			Object tempval = val instanceof LocalValueObject ? ((ValueInterface) val).getLookupFieldValues() : val;
			
			if (tempval == null) {
				returnVal = getArguments()[1].evaluate(executionContext);
			}
			else {
				returnVal = val;
			}
		}
		// A conditional name other than if or ifnull leaves returnVal null.
		return returnVal;
	}
	
	/**
	 * Requires a non-null receiver. A DotExpression receiver goes through the query path below; a
	 * FetchFieldDataExpression is evaluated with the getAll flag set on the context; app-name
	 * receivers and other types produce no result.
	 */
	private Object evalFetchAllEntityValues(ExecutionContext executionContext) {
		Object result = null;
		
		if(!firstNode.isAppNameVar() && firstNode.getExpression() instanceof DotExpression) {
			result = evaluateFetchFieldForGetAll(executionContext);
		} else if(!firstNode.isAppNameVar() && firstNode.getExpression() instanceof FetchFieldDataExpression) {
			executionContext.setGetAll(true);
			result = firstNode.getExpression().evaluate(executionContext);
		}
		
		// A missing result becomes an empty list, so getAll never returns null to the script.
		if (result == null) {
			return new ArrayList<>();
		}
		// Fetched value objects are marked as collections so later code treats them as lists of
		// records.
		if (result instanceof LocalValueObject) {
			((ValueInterface) result).setCollection(true);
		}
		return result;
	}
	
	/**
	 * Resolves getAll on a dotted field path. The first member names the fetch variable or input
	 * reference, and its first child is the field's component ID. An optional second child picks a
	 * subfield of a composite field or a field of a looked-up form.
	 */
	private Object evaluateFetchFieldForGetAll(ExecutionContext executionContext) {
		ExecutionReferencer referencer = executionContext.getReference();

		// Read once up front: the PK restriction compares the receiver's key count with this
		// limit, and the same limit triggers logging for large results.
		boolean pkFetchRestrictionEnabled = referencer.getExternal().isPKRestrictionEnabled();
		int maxStatementLimit = referencer.getSystemProperties().getMaxWorkflowStatementLimit();
		
		DotExpression dotExpression = (DotExpression) firstNode.getExpression();
		DotExpression.Member fetchDet = dotExpression.getChild(0);
		String fetVarName = fetchDet.getText();
		
		// Reference-ID first members, and variables whose value object has no select query, are
		// read from data already loaded; the getAll flag tells the field evaluator to return every
		// value.
		if (fetchDet.isReferenceID()) {
			LOGGER.log(Level.SEVERE, "stats for input.field.Getall : ");
			executionContext.setGetAll(true);
			return ExpressionUtil.evalFetchFieldValue(dotExpression, executionContext);
		}

		NView refForm = referencer.getWfResult().getReferenceForm(fetVarName);
		ValueInterface valObj = referencer.getWfResult().getValueObject(fetVarName);
		
		if (valObj != null && valObj.getSelectQuery() == null) {
			LOGGER.log(Level.SEVERE, "stats for loopvar.field.Getall : ");
			executionContext.setGetAll(true);
			return ExpressionUtil.evalFetchFieldValue(dotExpression, executionContext);
		}

		// With the restriction on, a receiver holding more keys than the statement limit files a
		// fetch error before querying, e.g. 5001 keys against a limit of 5000.
		if (pkFetchRestrictionEnabled && valObj != null && valObj.getPKs() != null && valObj.getPKs().size() > maxStatementLimit) {
			ErrorConstants.fileError(111, "fetchExcepErr", "ErrorWhileFetchingMaxPK", new String[] { "getall" }, getLine());
		}
		
		// The field's component ID must be numeric; Long.valueOf throws NumberFormatException
		// otherwise.
		Long formCompID = Long.valueOf(fetchDet.getChild(0).getText());
		NViewComponent nviewComp = refForm.getNViewCompDetail(formCompID);
		
		try {
			// The receiver's query is adjusted: the range is removed so the fetch is not limited
			// to a slice. The columns are replaced by the PK, the optional based-ID column and the
			// target column.
			SelectQuery selQry = valObj.getSelectQuery();
			selQry.removeRange();
			selQry.removeSelectColumns();
			Table mainTable = selQry.getTable();
			selQry.addSelectColumn(new SelectColumn(mainTable, refForm.getPk()));
			String basedIDColumn = refForm.getBasedIDColumn();
			if (basedIDColumn != null) {
				selQry.addSelectColumn(new SelectColumn(mainTable, basedIDColumn));
			}
			String columnName = nviewComp.getColumnName();
			boolean isGroupField = nviewComp.isGroupField();
			// The target column is skipped for related and group fields, whose values come from
			// their own tables, and when it equals the based-ID column already added, which avoids
			// a duplicate column.
			if (!Util.isRelatedComponent(nviewComp) && !isGroupField && (basedIDColumn == null || !basedIDColumn.equals(columnName))) {
				selQry.addSelectColumn(new SelectColumn(mainTable, columnName));
			}
			// Results come back keyed by table name. Related and group fields read from the
			// referenced table, while parentEntities always come from the main table; missing
			// tables yield empty sets.
			HashMap<String, EntitySet> completeEntitySet = referencer.getQueryInterface().fetchRecords(selQry, referencer);
			String tableName = selQry.getTable().getTableName(); 
			String parentTable = tableName;
			if (Util.isRelatedComponent(nviewComp) || isGroupField) {
				tableName = nviewComp.getRefNViewTableName();
			}
			EntitySet entitySet = completeEntitySet.getOrDefault(tableName, EntitySet.getInstance());
			EntitySet parentEntitySet =  completeEntitySet.getOrDefault(parentTable, EntitySet.getInstance());
			List<Entity> parentEntities = parentEntitySet.getEntity(parentEntitySet.getPKs());
			
			try{
				// Stats only: the two higher thresholds log the size divided by 5000. Any error
				// here is swallowed, so logging cannot stop the fetch.
				if (entitySet!=null && entitySet.hasEntity()){
					int size=(entitySet.getEntityElements()==null)?0:entitySet.getEntityElements().size();

					if (size > 5000)
					{
						LOGGER.log(Level.SEVERE, "pks fetched for getall1::: element size exceeds 5000 :: size :: {0} ", size);
					}
					if (size > 10000)
					{
						LOGGER.log(Level.SEVERE, "pks fetched for getall1::: element size exceeds 10000 :: size :: {0} ", size/5000);
					}
					if (size > 25000)
					{
						LOGGER.log(Level.SEVERE, "pks fetched for getall1::: element size exceeds 25000 :: size :: {0} ", size/5000);
					}
				}
			}

			catch(Exception z){
				LOGGER.log(Level.SEVERE, "Error Occured while taking Stats");
			}

			
			// referredComponent tracks the component whose column is finally read: the field
			// itself, or the subfield or looked-up field named by the second child.
			NViewComponent referredComponent = nviewComp;
			NViewComponent secRefComp = null;
			List<Entity> entities = null;
			
			// Composite field: the entities fetched from its table are used only for the size log,
			// then replaced by entities derived from the parent rows.
			if (isGroupField) {
				LOGGER.log(Level.SEVERE, ":: Address getAll() case ::");
				List<Entity> Group_Entities = entitySet.getEntity(entitySet.getPKs());
				int fetchedsize= Group_Entities.size();
				
				if (fetchedsize > maxStatementLimit)
				{
					LOGGER.log(Level.SEVERE, ":: getall more than statement count :: {0}", new Object[] {fetchedsize});
				}
				
				Group_Entities = ExpressionUtil.getCompositeFieldEntities(parentEntities, nviewComp, valObj.isCurrentEntity(), referencer);
				
				// The subfield path returns a plain list of that subfield's values. Non-empty
				// values are converted through getHandledValue using the composite component,
				// while nulls and empty strings are kept so positions line up with records.
				if (fetchDet.getChild(1) != null && fetchDet.getChild(1).isReferenceID()) {
					LOGGER.log(Level.SEVERE, ":: Address subfield getAll() case ::");
					Long refCompID = Long.valueOf(fetchDet.getChild(1).getText());
					secRefComp = nviewComp.getGroupComponent(refCompID);
					referredComponent = secRefComp;
					List<Object> values = ExpressionUtil.getValue(Group_Entities, referredComponent.getColumnName());
					List<Object> temp = new ArrayList<>();
					if(values != null) {
						for(Object eachValue : values) {
							if(eachValue != null && !eachValue.equals("")) {
								eachValue = referencer.getExternal().getHandledValue(nviewComp, eachValue);
							}
							temp.add(eachValue);
						}
						values = temp;
					}
					return values;
				}
				
				// Whole composite: returns a value object holding the composite component, the
				// keys of the derived entities and the ordered composite values as both value and
				// lookup values.
				ValueInterface groupCompValObj = LocalValueObject.getInstance(nviewComp.getNView());
				List<Object> values = ExpressionUtil.getCompositeFieldsInOrder(Group_Entities, nviewComp,referencer);
				Group_Entities= Group_Entities==null ? new ArrayList<>():Group_Entities;
				EntitySet es = EntitySet.getInstance();
				es.addEntities(Group_Entities);
				List<Long> groupCompPks = es.getPKs();
				LOGGER.log(Level.SEVERE, ":: a.composite.getAll() case :: {0}", groupCompPks.size());
				groupCompValObj.setNViewComponent(nviewComp);
				groupCompValObj.setPKs(groupCompPks);
				groupCompValObj.setValue(values);
				groupCompValObj.setLookupFieldValues(values);
				return groupCompValObj;
			} else if (Util.isRelatedComponent(nviewComp)) {
				LOGGER.log(Level.SEVERE, ":: Lookup Used in getAll ::");
				NView refNView = nviewComp.getRefNView();
				List<Long> firstCompPks = getLookupPksFromEntitySet(nviewComp, parentEntities);
				boolean hasSecondRefComp = false;
				if (fetchDet.getChild(1) != null && fetchDet.getChild(1).isReferenceID()) {
					hasSecondRefComp = true;
					Long refCompID = Long.valueOf(fetchDet.getChild(1).getText());
					secRefComp = refNView.getNViewCompDetail(refCompID);
					referredComponent = secRefComp;
					LOGGER.log(Level.SEVERE, ":: Lookup subfield Used in getAll ::");
				}
				// Lookup of a lookup: keys of the second form are gathered from the first lookup's
				// records and resolved against the second form's table in the same result map.
				if(hasSecondRefComp && Util.isRelatedComponent(secRefComp)) {
					List<Long> secLkpPks = getLookupPksFromEntitySet(secRefComp,entitySet.getEntity(firstCompPks));
					NView secRefNView = secRefComp.getRefNView();
					String secRefTableName = secRefNView.getTableName();
					EntitySet secCompEntitySet = completeEntitySet.getOrDefault(secRefTableName, EntitySet.getInstance());
					entities = secCompEntitySet.getEntity(secLkpPks);
					LOGGER.log(Level.SEVERE, ":: a.Lkp.Lkp.getAll() case :: {0}", secLkpPks.size());
				}
				else {
					// Lookup to a composite field: builds the same kind of composite value object
					// as above, from the looked-up records instead of the parent rows.
					if(hasSecondRefComp && secRefComp.isGroupField()) {
						List<Entity> lookupEntitys = entitySet.getEntity(firstCompPks);
						List<Entity> Group_Entities = ExpressionUtil.getCompositeFieldEntities(lookupEntitys, referredComponent, false, referencer);
						ValueInterface groupCompValObj = LocalValueObject.getInstance(referredComponent.getNView());
						List<Object> values = ExpressionUtil.getCompositeFieldsInOrder(Group_Entities, referredComponent,referencer);
						Group_Entities= Group_Entities==null ? new ArrayList<>():Group_Entities;
						EntitySet es = EntitySet.getInstance();
						es.addEntities(Group_Entities);
						List<Long> groupCompPks = es.getPKs();
						LOGGER.log(Level.SEVERE, ":: a.lookup.composite.getAll() case :: {0}", groupCompPks.size());
						groupCompValObj.setNViewComponent(referredComponent);
						groupCompValObj.setPKs(groupCompPks);
						groupCompValObj.setValue(values);
						groupCompValObj.setLookupFieldValues(values);
						return groupCompValObj;
					}
					entities = entitySet.getEntity(firstCompPks);
				}
			} else {
				// Plain field: every record fetched for the main table.
				entities = entitySet.getEntity(entitySet.getPKs());
			}
			// Common tail for plain, lookup and lookup-of-lookup fields: values are read from
			// referredComponent's column and non-empty ones are converted through getHandledValue;
			// nulls and empty strings are kept as they are.
			List<Object> values = ExpressionUtil.getValue(entities, referredComponent.getColumnName());
			List<Object> temp = new ArrayList<>();
			if(values != null) {
				for(Object eachValue : values) {
					if(eachValue != null && !eachValue.equals("")) {
						eachValue = referencer.getExternal().getHandledValue(referredComponent, eachValue);
					}
					temp.add(eachValue);
				}
				values = temp;
			}
			int fetchedsize = (values != null) ? values.size() : 0;
			if (fetchedsize > maxStatementLimit)
			{
				LOGGER.log(Level.SEVERE, ":: getall more than statement count :: {0}", new Object[] {fetchedsize});
			}
			// Multi-select user fields have their values converted first. Only lookup and subform
			// components are then wrapped; everything else returns the plain list.
			values = referredComponent.isMultiSelectUsersField() ? ExpressionUtil.getMultiSelectUserValues(values, true) : values;
			if (!referredComponent.isLookup() && !referredComponent.isSubForm()) {
				return values;
			}
			LOGGER.log(Level.SEVERE, ":: lookup.getAll() case :: ");
			// Wraps lookup and subform results into a value object of the referenced form. It
			// carries the record keys and, when records exist, display values taken from the
			// referenced form's chosen column.
			ValueInterface relValObj = LocalValueObject.getInstance(referredComponent.getRefNView());
			relValObj.setValue(values);
			relValObj.setNViewComponent(referredComponent);
			EntitySet es = EntitySet.getInstance();
			es.addEntities(entities);
			relValObj.setPKs(es.getPKs());
			if(es.hasEntity()) {
				ExpressionUtil.addValuesVsPks(es, referredComponent.getRefNView().getNViewCompDetail(referredComponent.getRefNViewComp()).getColumnName(), relValObj,referencer);
			}
			relValObj.setLookupFieldValues(values);
			return relValObj;
		} catch (SQLException sex) {
			LOGGER.log(Level.SEVERE, "SQLException:", sex);
			ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", getLine());
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, " Error For fectVar.field.getAll() Case :: ",exp);
			if (exp instanceof RuntimeException) {
				throw (RuntimeException) exp;
			}
			throw new RuntimeException(exp);
		}

		return null;
	}
	
	/**
	 * Queues an openUrl task for the client only when the XSS check on the URL returns false;
	 * otherwise nothing is queued and no error is raised. Arguments are the URL, the window type
	 * and an optional window-specific argument, each cast to a string.
	 */
	private void evalOpenUrlTask(ExecutionContext executionContext) {
		ExecutionReferencer referencer = executionContext.getReference();
		String urlString = (String)ExpressionUtil.evalExpressionAndReutrnCastVal(getArguments()[0], DataTypes.DelugeType.STRING, executionContext);
		
		if (!referencer.getExternal().isURLContainsXSSVector(urlString)) {
			String windowType = (String)ExpressionUtil.evalExpressionAndReutrnCastVal(getArguments()[1], DataTypes.DelugeType.STRING, executionContext);
			
			String param =  null;
			if (getArguments().length > 2 && getArguments()[2] != null) {
				param = (String)ExpressionUtil.evalExpressionAndReutrnCastVal(getArguments()[2], DataTypes.DelugeType.STRING, executionContext);
			}
			LOGGER.log(Level.SEVERE, "Stats for Open Url Deluge Task ::: {0}", new Object[] {windowType});
			// Null entries are left out of the map, so the client receives only the keys that were
			// supplied.
			HashMap<String, Object> openUrlMap = new HashMap<>();
			openUrlMap.put("FUNCTION_NAME", "openUrl");
			if(urlString != null) {
				openUrlMap.put("urlString", urlString);
			}
			if(windowType != null) {
				openUrlMap.put("windowType", windowType);
			}
			openUrlMap.put("task", 280);
			if(param != null) {
				openUrlMap.put("windowSpecificArgument", param);
			}
			referencer.getResultant().getClientHolder().addTask(null, "openUrl", openUrlMap);
		}
	}
	
	/**
	 * Creates a blank record for the form referenced by component compID. The new entity gets
	 * default columns and a temporary key from the run-time form's entity set and is added to that
	 * set. It is returned as a single-record value object bound to the component.
	 */
	private Object getRowObject(Long compID, NView formNview, ExecutionReferencer referencer) throws DataAccessException {
		NViewComponent nviewComponent = formNview.getNViewCompDetail(compID);
		formNview = nviewComponent.getRefNView();
		ValueInterface valObj = LocalValueObject.getInstance(formNview);
		EntitySet entityset = referencer.getRunTimeApp().getForm(formNview.getFormID()).getEntitySet();
		Entity entity = new Entity(formNview.getTableName(), formNview.getPk());
		referencer.getExternal().addDefaultColumns(formNview,entity);
		Long pk = entityset.getTemporaryPK();
		entity.setPK(pk);
		entityset.addEntity(entity);
		List<Long> pks = new ArrayList<>();
		pks.add(pk);
		valObj.setPKs(pks);
		valObj.setCollection(false);
		valObj.setNViewComponent(nviewComponent);
		return valObj;
	}
	
	/**
	 * Records a field alert keyed by the component's link name. The first argument's text, not its
	 * evaluated value, is taken as the component ID; the second argument is evaluated as the
	 * message.
	 */
	private Object evalAlertFunction(ExecutionContext executionContext) {
		
		ExecutionReferencer referencer = executionContext.getReference();
		
		Resultant resultantObj = referencer.getResultant();
		
		Integer maxLimit = ExecutionLimits.getTaskMaxLimit(23);

		// An equality test against the current alert count, so the limit error is filed once the
		// count has reached the limit, before this alert is added.
		if(maxLimit == resultantObj.getFieldAlertMap().size()) {
			referencer.getResultant().fileError(101, "limitExceedError","alertLimitExceed",new String[] {getFunctionName(),maxLimit.toString()},getLine());
		}
		
		Long compID = Long.valueOf(getArguments()[0].toString());
		
		RunTimeForm liveForm = referencer.getRunTimeForm();
		
		NView form = null;
		// Alerts target the form currently running, looked up by its form ID; a lookup failure
		// files error 114.
		try {
			form = referencer.getSymbolTable().getNView(liveForm.getFormID());
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while fetching live form details", e);
			referencer.getResultant().fileError(114, "formNotError", "formNotExcep", new String[] {} ,getLine());
		}
		
		NViewComponent nviewComp = form.getNViewCompDetail(compID);
		
		String componentLinkName = nviewComp.getLinkName();
		
		String message = getArguments()[1].evaluate(executionContext).toString();
		
		// Messages over 256 characters file a limit error; if filing returns, the message is still
		// stored afterwards.
		if(message.length() > 256) {
			referencer.getResultant().fileError(101, "limitExceedError","alertMessageLimit",new String[] {getFunctionName(), "256"},getLine());
		}
		
		resultantObj.setFieldAlertMap(componentLinkName, message);
		
		return null;
	}
	
	/**
	 * Gathers referenced record keys from the column named by the component's related-table name.
	 * A single integral value is added directly and any other non-null value is treated as a key
	 * list, so rows holding 5 and [7, 8] give [5, 7, 8]. Duplicates stay, and rows lacking the
	 * column are skipped.
	 */
	private List<Long> getLookupPksFromEntitySet(NViewComponent nviewComp, List<Entity> enityList) {
		
		String customColumnName = nviewComp.getRelTableName();
		List<Long> lkpPks = new ArrayList<>();
		
		for (Entity entity : enityList) {
			Object val = null;
			if (entity.hasColumn(customColumnName)) {
				val = entity.getValue(customColumnName);
			}
			if (val != null) {
				if(DataTypes.isIntegeral(val)) {
					lkpPks.add((Long) val);
				} else {
					lkpPks.addAll((List<Long>) val);
				}
			}
		}
		
		return lkpPks;
	}
	
	/**
	 * Returns one field's value by link name. With a variable receiver it reads the first record
	 * of that variable's form; with no receiver, or an app-name receiver, it reads the running
	 * form. Execution errors are filed rather than thrown, and any failure returns null.
	 */
	private Object getFieldValue(ExecutionContext executionContext) {
		ExecutionReferencer referencer = executionContext.getReference();
		Object val = null;
		
		String formCompName = arguments[0].evaluate(executionContext).toString();
		// Double quotes are stripped so a quoted literal such as "Name" matches the link name
		// Name.
		formCompName = formCompName.replaceAll("\"", "");
		
		NViewComponent nviewComp = null;
		try {
			if(firstNode != null && !firstNode.isAppNameVar) {
				// Only a bare variable receiver gives a name; any other expression leaves it null.
				String fetchVarName = firstNode.getExpression() instanceof NoChildExpression ? ((NoChildExpression) firstNode.getExpression()).getText() : null;
				
				if (referencer.getWfResult().hasVariable(fetchVarName) && referencer.getWfResult().getReferenceForm(fetchVarName) != null) {
					NView nView = referencer.getWfResult().getReferenceForm(fetchVarName);
					nviewComp = nView.getNViewCompDetail(formCompName);
					if(nviewComp == null) {
						throw ExecutionException.getInstance(105, "fieldNotPresentCause", "fieldNotPresentErr",new String[] {formCompName, nView.getFormLinkName()}, getLine());
					}
					
					if(nviewComp.isNotesComponent()) {
						throw ExecutionException.getInstance(105, "plainFieldCause", "plainFieldErr", getLine());
					}

					if(nviewComp.isSubForm()) {
						LOGGER.log(Level.INFO,"GetFieldValues for subform :: ");
					}
					
					ValueInterface valObj = referencer.getWfResult().getValueObject(fetchVarName);
					List<Long> pks = valObj.getPKs();
					
					// Only the first key is used, so a multi-record variable returns the first
					// record's value; no keys leave the result null.
					if (!pks.isEmpty()) {
						Entity currentEntity = referencer.getRunTimeApp(nviewComp.getNView().getAppID()).getForm(nView.getFormID()).getEntitySet().getEntity(pks.get(0));
						val = ExpressionUtil.getFieldValue(nviewComp.getComponentID(), referencer, referencer.getRunTimeApp(nviewComp.getNView().getAppID()).getForm(nView.getFormID()), currentEntity);
					}
				}
			} else if(referencer.getRunTimeForm() != null) {
				RunTimeForm liveForm = referencer.getRunTimeForm();
				Long formID = liveForm.getFormID();
				NView nView = referencer.getSymbolTable().getNView(formID);
				nviewComp = nView.getNViewCompDetail(formCompName);
				
				if(nviewComp == null) {
					throw ExecutionException.getInstance(105, "fieldNotPresentCause", "fieldNotPresentErr",new String[] {formCompName, nView.getFormLinkName()}, getLine());
				}
				
				if(nviewComp.isNotesComponent()) {
					throw ExecutionException.getInstance(105, "plainFieldCause", "plainFieldErr", getLine());
				}
				
				val = ExpressionUtil.getFieldValue(nviewComp.getComponentID(), referencer);
				// Subform values become the list of their rows' RECORD_LINK_ID values, or the
				// empty key list when there are no rows.
				if (val != null && nviewComp.isSubForm()) {
					List<Long> pks = ((ValueInterface) val).getPKs();
					val = pks;
					if (!pks.isEmpty()) {
						List<Entity> entities = referencer.getRunTimeApp(nviewComp.getRefNView().getAppID()).getForm(nviewComp.getRefNViewID()).getEntitySet().getCurrentEntityList(pks);
						val = ExpressionUtil.getValue(entities, "RECORD_LINK_ID");
					}
				}
			}
			return val;
		} catch (ExecutionException e) {
			referencer.getResultant().fileError(e);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error on fetching form details :: {0}", new Object[] {e.getMessage()});
		}
		return null;
	}
	
	/**
	 * Lists the link names of a form's fields ordered by sequence number, excluding notes
	 * components. The form is resolved as in getFieldValue; if no form is resolved, the failure is
	 * caught and the method returns null.
	 */
	private Object getFieldNames(ExecutionContext executionContext) {
		
		ExecutionReferencer referencer = executionContext.getReference();
		NView nView = null;
		try {
			
			if(firstNode != null && !firstNode.isAppNameVar()) {
				String fetchVarName = firstNode.getExpression() instanceof NoChildExpression ? ((NoChildExpression) firstNode.getExpression()).getText() : null;
				if (referencer.getWfResult().hasVariable(fetchVarName) && referencer.getWfResult().getReferenceForm(fetchVarName) != null) {
					nView = referencer.getWfResult().getReferenceForm(fetchVarName);
				}
			}
			else if(referencer.getRunTimeForm() != null) {
				RunTimeForm liveForm = referencer.getRunTimeForm();
				Long formID = liveForm.getFormID();
				nView = referencer.getSymbolTable().getNView(formID);
			}
			
			List<NViewComponent> nviewComponents = nView.getNViewComponents();
			
			// Keyed by sequence number, so two components sharing a number keep only the later
			// one.
			TreeMap<Integer, String> sortedMap = new TreeMap<Integer, String>();
			
			for(NViewComponent nviewComponent : nviewComponents) 
			{
				if(!nviewComponent.isNotesComponent())
				{
					sortedMap.put(nviewComponent.getSequenceNumber(), nviewComponent.getLinkName());
				}
			}
			
			return new ArrayList<String>(sortedMap.values());
		}
		catch(Exception e) {
			LOGGER.log(Level.INFO, "Error on fetching form details :: {0}", new Object[] {e.getMessage()});
		}
		return null;
	}
	
	/**
	 * Rewrites an app-name receiver whose first member is a workflow variable holding a dot-type
	 * value object into an ordinary two-level DotExpression, so EvalFunction treats it as a field
	 * fetch. The new node replaces firstNode for good, so later evaluations of this call skip the
	 * app-name handling.
	 */
	private void correctFunctionSign(ExecutionReferencer referencer) {
		if (this.firstNode == null) {
			return;
		}
		
		if (this.firstNode.isAppNameVar()) {
			// App-name receivers are expected to hold a DotExpression; any other type throws
			// ClassCastException here.
			DotExpression dotExpression = (DotExpression) this.firstNode.getExpression();
			if (dotExpression != null && dotExpression.getChildCount() > 0) {
				String appOrNView = dotExpression.getChild(0) != null ? dotExpression.getChild(0).getText() : null ;
				DotExpression.Member nameSpace = dotExpression.getChild(1) != null ? dotExpression.getChild(1) : null;
				// Only a second member with exactly one child qualifies; deeper paths are left
				// untouched.
				if (nameSpace != null && nameSpace.getChildCount() == 1) {
					String firstChildVal = nameSpace.getChild(0).getText();
					if(referencer.getWfResult().hasVariable(appOrNView) && referencer.getWfResult().getValueObject(appOrNView).isDotType()) {
						DotExpression.Member fetValNode = new DotExpression.Member(false, appOrNView, new DotExpression.Member[1]);
						fetValNode.setChild(0, new DotExpression.Member(false, firstChildVal, new DotExpression.Member[0]));
						DotExpression expression = new DotExpression(getLine(), new DotExpression.Member[] {fetValNode});
						this.firstNode = new FirstNodeExpression(expression, false);
					}
				}
			}
		}
	}
	
	/**
	 * Throws a PopulateException carrying the message and line, so it never completes normally.
	 */
	private void fileError(String message,int lineNo) throws PopulateException { 
        throw new PopulateException(message,lineNo); 
    }
}
