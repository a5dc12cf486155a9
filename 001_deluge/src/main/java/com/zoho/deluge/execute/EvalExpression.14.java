package com.zoho.deluge.execute;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.conf.Configuration;
import com.zoho.deluge.query.FunctionColumn;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.Table;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;

public class EvalExpression
{
    private static final Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());

    boolean loggerPurpose = false;
    /**
     * Static, so the value is shared by all instances. It may be null until it is assigned.
     */
    public static Integer errorStringLength;
    public static boolean isDreSpecific    =   false;

    /**
     * Read once when each instance is created. Later configuration changes do not affect an
     * existing instance.
     */
    boolean isCPACriteriaLimitationsEnabled = Configuration.getBoolean("com.zoho.cpa.criteria_restriction.enable");
    
	/**
	 * Builds an aggregate query from the parse tree. The first child of qryTree holds the form
	 * (type 26), its optional criteria (type 8) and optional arguments (type 33). Long.valueOf
	 * throws NumberFormatException if the form or component text is not numeric.
	 */
	public SelectQuery getAggregateQueryObj(CommonTree qryTree, String functionName) throws Exception
	{
		qryTree                  = (CommonTree)qryTree.getChild(0);
		CommonTree doTree        = (CommonTree)qryTree.getFirstChildWithType(26);
		Long       formID        = Long.valueOf(doTree.getChild(0).getText());
		NView      refForm       = getReference().getSymbolTable().getNView(formID);
		SelectQuery      selQry  = new SelectQuery(new Table(refForm.getTableName()));
		
		// The criteria is attached before any joins are added, so it is built against the base
		// table alone.
		CommonTree criteriaTree = (CommonTree)doTree.getFirstChildWithType(8);
		if(criteriaTree != null)
		{
			Criteria cri  = getCriteria(refForm, criteriaTree, selQry, CriteriaUtil.CriteriaContext.DELUGE);
			selQry.setCriteria(cri);
		}
		
		CommonTree argumentsTree = (CommonTree)qryTree.getFirstChildWithType(33);
		FunctionColumn funcCol;
		// With no argument the function is applied to the base table without a column.
		if(argumentsTree != null && argumentsTree.getChildCount() > 0)
		{
			Long       formCompID         = Long.valueOf(argumentsTree.getChild(0).getText());
			
			NViewComponent nviewComp = refForm.getNViewCompDetail(formCompID);
			
			if(Util.isRelatedComponent(nviewComp))
			{
				String baseTableName   = refForm.getTableName();
				String[] refCols = new String[] {refForm.getPk()};
				String relTableName    = nviewComp.getRelTableName();
				// The alias is the component ID followed by "_", prefixed to the child table name.
				// For example, component 12 and child table T give "12_T". This keeps the child
				// table separate from other joins of the same table.
				String alias           = nviewComp.getComponentID() + "_";
				String childTableName  = nviewComp.getRefNViewTableName();
				String[] childCol = new String[] {nviewComp.getRefNViewPK()};
				String refColumnName      = nviewComp.getColumnName();
				
				// Two joins: base to relation table on the base PK, then relation table to the
				// aliased child table on the child PK. The function reads the column from the
				// alias, not from the child table name.
				addJoin(selQry, baseTableName, baseTableName, relTableName, relTableName, refCols, refCols);
				addJoin(selQry, relTableName, relTableName, childTableName, alias + childTableName, childCol, childCol);
				
				funcCol = new FunctionColumn(Util.getSQLFunc(functionName), new Table(alias + childTableName), refColumnName);
			}
			else if(nviewComp.isMultiFileComponent())
			{
				String baseTableName           = refForm.getTableName();
				String[] refCols               = new String[] {refForm.getPk()};
				String relTableName            = nviewComp.getNestedFormCompBean().getNView().getTableName();
				
				// Skipped when the table is already joined, so it is never joined twice.
				if(!selQry.isTableInJoin(relTableName)) 
				{
					selQry.addJoin(new Join(baseTableName, relTableName, refCols, refCols, 1));
				}
				
				funcCol = new FunctionColumn(Util.getSQLFunc(functionName), new Table(relTableName), nviewComp.getColumnName());
			}
			else
			{
				funcCol = new FunctionColumn(Util.getSQLFunc(functionName), selQry.getTable(), nviewComp.getColumnName());
			}
		}
		else
		{
			funcCol = new FunctionColumn(Util.getSQLFunc(functionName), selQry.getTable());
		}
		selQry.addSelectColumn(funcCol);
		
		return selQry;
	}
	
	/**
	 * Only names that are local variables are removed. Other names are ignored. A null list throws
	 * NullPointerException.
	 */
	public void deleteVariables(List<String> variableToBeRemoved)
    {
    	for(String variable : variableToBeRemoved)
    	{
    		if(hasLocalVariable(variable))
    		{
    			getWFResult().deleteValueObject(variable);
    		}
    	}
    }

	public boolean isLoggerPurpose() {
		return loggerPurpose;
	}

	public static boolean isIsDreSpecific() {
		return isDreSpecific;
	}

	public static Integer getErrorStringLength() {
		return errorStringLength;
	}

	public boolean isIscpaCriteriaLimitationsEnabled() {
		return isCPACriteriaLimitationsEnabled;
	}
    
    public void setLoggerPurpose(boolean loggerPurpose) {
		this.loggerPurpose = loggerPurpose;
	}
    
    /**
     * The constant names are written to the log through name(), so renaming one changes the log
     * output.
     */
    public static enum CriteriaUsageKey
    {
        MS_CONTAINS_LIST_MICKEY,
        MS_LOOKUP_CONTAINS_LIST_MICKEY,
        MS_RANGE_NULL_VALUE_MICKEY,
        MS_RANGE_SINGLE_VALUE_MICKEY,
        MS_RANGE_LIST_VALUE_MICKEY,
        NAME_EQUALS_NULL_MICKEY,
        NAME_EQUALS_SINGLE_VALUE_MICKEY,
        NAME_EQUALS_LIST_VALUE_MICKEY,
        NAME_EQUALS_IGNORE_CASE_VALUE_MICKEY,
        NAME_CONTAINS_VALUE_MICKEY,
        NAME_STARTS_WITH_MICKEY,
        NAME_STARTS_WITH_IGNORE_CASE_MICKEY,
        NAME_ENDS_WITH_MICKEY,
        NAME_ENDS_WITH_IGNORE_CASE_MICKEY;
    }

	/**
	 * Buckets are tested from largest to smallest, and the first match wins. For example, a size
	 * of 12000 logs "exceeds 10000". Any size of 1 or less, including 0 or a negative value, falls
	 * into the "exactly 1" message. Every bucket logs at SEVERE.
	 */
	private void loggersForGetallAndDistinct(int size, String fetchType,int fieldType, String functionName, String fetchField) { 
		if(size > 50000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 50000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
	    } else if(size > 45000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 45000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 40000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 40000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 35000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 35000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 30000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 30000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 25000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 25000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 20000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 20000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 15000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 15000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 10000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 10000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 5000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 5000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});			
		}else if(size > 1000) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 1000 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 500) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 500 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 100) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 100 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else if(size > 1) { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size exceeds 1 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}else  { 
			LOGGER.log(Level.SEVERE, "{0} - values fetched by = {1} for component type = {2} from {3} :::  size is exactly 1 :: size :: {4} " , new Object[]{functionName, fetchType, fieldType, fetchField, size});
		}
	} 
	
	/**
	 * Logs only and never changes evaluation. Any exception is caught here, so a logging failure
	 * cannot stop the caller. The multi-select check and the group-field check are independent, so
	 * one call can log both.
	 */
	private void logInvalidFnOperator(NViewComponent nviewComponent, String functionName, Object expressionVal) 
    {
    	try {
    		// contains on a multi-select is logged only when the value is a List. The list itself
    		// is written to the log.
    		if(nviewComponent.isMultiSelectComponent() && functionName.equalsIgnoreCase("contains") && expressionVal instanceof java.util.List)  {
    			logCriteriaUsageWithVal(nviewComponent.isLookup() ? CriteriaUsageKey.MS_LOOKUP_CONTAINS_LIST_MICKEY : CriteriaUsageKey.MS_CONTAINS_LIST_MICKEY, (java.util.List) expressionVal);
    		}
    		if(nviewComponent.isGroupField()) 
    		{
    			// Function names are matched case-insensitively. A name not listed here is not
    			// logged.
    			if ("equals".equalsIgnoreCase(functionName)) {
    				if (expressionVal == null) {
    					logCriteriaUsage(CriteriaUsageKey.NAME_EQUALS_NULL_MICKEY);
    				} else if (expressionVal instanceof java.util.List) {
    					logCriteriaUsage(CriteriaUsageKey.NAME_EQUALS_LIST_VALUE_MICKEY);
    				} else {
    					logCriteriaUsage(CriteriaUsageKey.NAME_EQUALS_SINGLE_VALUE_MICKEY);
    				}
    			} else if ("contains".equalsIgnoreCase(functionName)) {
    				logCriteriaUsage(CriteriaUsageKey.NAME_CONTAINS_VALUE_MICKEY);
    			} else if ("startswith".equalsIgnoreCase(functionName)) {
    				logCriteriaUsage(CriteriaUsageKey.NAME_STARTS_WITH_MICKEY);
    			} else if ("startsWithIgnoreCase".equalsIgnoreCase(functionName)) {
    				logCriteriaUsage(CriteriaUsageKey.NAME_STARTS_WITH_IGNORE_CASE_MICKEY);
    			} else if ("endswith".equalsIgnoreCase(functionName)) {
    				logCriteriaUsage(CriteriaUsageKey.NAME_ENDS_WITH_MICKEY);
    			} else if ("endsWithIgnoreCase".equalsIgnoreCase(functionName)) {
    				logCriteriaUsage(CriteriaUsageKey.NAME_ENDS_WITH_IGNORE_CASE_MICKEY);
    			} else if ("equalsIgnoreCase".equalsIgnoreCase(functionName)) {
    				logCriteriaUsage(CriteriaUsageKey.NAME_EQUALS_IGNORE_CASE_VALUE_MICKEY);
    			}
    		}
    	} catch (Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception in logInvalidFnOperators: ", e);
    	}
    }
	
	/**
	 * Applies only to non-lookup multi-select components. Lookups are excluded before the value is
	 * inspected.
	 */
	private void logInvalidRangeOperator(NViewComponent nviewComp, String operator, Object expressionVal)
	{
		try {
			if (isRangeOperator(operator) && (nviewComp.isMultiSelectComponent() && !nviewComp.isLookup())) 
			{
				if (expressionVal == null)
				{
					logCriteriaUsage(CriteriaUsageKey.MS_RANGE_NULL_VALUE_MICKEY);
				}
				else if (expressionVal instanceof java.util.List)
				{
					logCriteriaUsageWithVal(CriteriaUsageKey.MS_RANGE_LIST_VALUE_MICKEY, (java.util.List) expressionVal);
				}
				else
				{
					logCriteriaUsage(CriteriaUsageKey.MS_RANGE_SINGLE_VALUE_MICKEY);
				}
			}
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in logInvalidRangeCriteria: ", e);
		}	
	}
	
	private void logCriteriaUsage(CriteriaUsageKey usageKey)
	{
		LOGGER.log(Level.SEVERE, "Criteria Usage: {0}", usageKey.name());
	}
	
	private void logCriteriaUsageWithVal(CriteriaUsageKey usageKey, java.util.List value)
	{
		LOGGER.log(Level.SEVERE, "Criteria Usage: {0}, Value: {1}", new Object[] {usageKey.name(), value});
	}
	
	/**
	 * Exact, case-sensitive comparison. Only the four symbols shown count, so a form such as "=>"
	 * or one with spaces is not treated as a range.
	 */
	private boolean isRangeOperator(String operator)
	{
		return (">".equals(operator) || ">=".equals(operator) 
				|| "<".equals(operator) || "<=".equals(operator));
	}

}
