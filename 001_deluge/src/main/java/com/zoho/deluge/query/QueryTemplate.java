/*
 * Builds SQL text by plain string concatenation from placeholder templates. getReadQuery fills
 * only the column placeholder of the select template, so its result still holds the table
 * placeholder. The helper methods build criteria text, bracketed groups and order-by clauses. No
 * method quotes or escapes the names or values it joins.
 */
package com.zoho.deluge.query;

import java.util.List;

public class QueryTemplate {
	
	public static final String TABLE = "-ZC_TABLE-";
	public static final String COLUMNS = "-ZC_COLUMNS-";
	public static final String CRITERIA_PATT = "-ZC_CRITERIA-";
	public static final String EXPRESSION = "-ZC_EXPRESSION-";
	public static final String VALUES = "-ZC_VALUES-";
		
	public static final String CRITERIA = " where "+CRITERIA_PATT;
	public static final String UPDATE_QUERY = "update "+TABLE+" set "+COLUMNS;
	public static final String SELECT_QUERY = "select "+COLUMNS+" from "+TABLE;
	public static final String DELETE_QUERY = "delete from "+TABLE;
	public static final String INSERT_QUERY = "insert into "+TABLE+" ( "+COLUMNS+") values ("+VALUES+");";
	
	public static String getReadQuery(SelectQuery selQry){
		
		String selectQry = SELECT_QUERY;
		
		List<SelectColumn> columns = selQry.getColumns();
		String columnStr = "";
		
		for (int colInd=0;colInd< columns.size() ; colInd++){
			
			SelectColumn column = columns.get(colInd);
			
			// A comma goes in before each column once some text is present, so columns a and b
			// give "t.a,t.b".
			if(!columnStr.trim().isEmpty()){
				columnStr = columnStr +  ",";
			}
			
			String colDef;
			
			if(column.isFunctionCol()){
				
				FunctionColumn funcColumn = (FunctionColumn)column;

				// A function column with no column name counts everything, so function count gives
				// "count(*)".
				String columnName = (funcColumn.getColumnName() != null ? (funcColumn.getTableName()+"."+funcColumn.getColumnName()) : "*");

				colDef = funcColumn.getFunctionName()+"("+columnName+")";
			}
			else {
				colDef = column.getTableName()+"."+column.getColumnName();
			}
			
			columnStr = columnStr + colDef;
		}
		
		// A select with no columns reads every column.
		if(columnStr.isEmpty()){
			columnStr = "*";
		}
		
		// replaceAll reads its second argument as a replacement pattern, so a "$" or "\" inside
		// the column text is handled as a group reference or escape, not as literal text.
		selectQry = selectQry.replaceAll("-ZC_COLUMNS-", columnStr);
		
		return selectQry;
	}
	
	public static String encloseWithBracket(Object criteria){
		String criteriaStr = criteria.toString();
		// Returned unchanged only when the leading "(" is closed by the last character: "(a=1)"
		// stays as it is, while "a=1" and "(a=1) or (b=2)" are enclosed.
		if(!criteriaStr.startsWith("(")){
			return "("+criteriaStr+")";
		}
		int depth = 0;
		// The last character is never checked, so depth falling to zero earlier means the leading
		// bracket closes before the end.
		for(int i = 0; i < criteriaStr.length() - 1; i++){
			depth += criteriaStr.charAt(i) == '(' ? 1 : (criteriaStr.charAt(i) == ')' ? -1 : 0);
			if(depth == 0){
				return "("+criteriaStr+")";
			}
		}
		return criteriaStr;
	}
	
	public static String getColumnVal(Column col, Object val){
		// The default operator is equality.
		return getColumnVal(col, "=", val);
	}
	
	public static String getColumnVal(Column col, String operator, Object value){

		// The value is joined through its toString with no quoting, and without the table name, so
		// column age, ">" and 5 give "age > 5".
		String returnStr = col.getColumnName()+" "+operator+" "+value;
		
		return returnStr;
	}
	
	/**
	 * Joins the per-column clauses in list order under one "order by", separated by commas. An
	 * empty list gives "".
	 */
	public static String getOrderByClause(List<SortColumn> sortColumns){
		
		String returnStr = "";
		for(int i=0 ; i < sortColumns.size(); i++){
			String clause = getOrderByClause(sortColumns.get(i));
			// Each later clause drops its own " order by " prefix, so ascending t.a then
			// descending t.b give " order by t.a,t.b desc".
			returnStr = returnStr + (i == 0 ? clause : "," + clause.substring(" order by ".length()));
		}
		
		return returnStr;
	}
	
	public static String getOrderByClause(SortColumn sortCol){
		
		// The column's table name is used here, not the table alias.
		String returnStr = " order by "+sortCol.getColumn().getTableName()+"."+sortCol.getColumnName();
		
		if(!sortCol.isAsc()){
			returnStr += " desc";
		}
		
		return returnStr;
	}
	
	public static String getLimit(Range range){
		
		String returnStr = " limit";
		
		
		return returnStr;
	}
}
