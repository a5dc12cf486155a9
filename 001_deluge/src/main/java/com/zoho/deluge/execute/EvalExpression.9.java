package com.zoho.deluge.execute;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.QueryUtil;
import com.zoho.deluge.query.SelectColumn;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.Table;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;

/**
 * Evaluates the arithmetic operators of an expression tree on Deluge values and builds queries
 * from query trees. Mistyped or null operands file an error and give null.
 */
public class EvalExpression {
	ExecutionReferencer reference = null;
    private static final Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());

    public static boolean isDreSpecific = false;

    private Object add(Object leftObj, Object rightObj , CommonTree expressionTree,int depth) {
		if(leftObj == null && rightObj == null){
			return null;
		}
		// Null with a non-string operand files a null-value error. Null with a string or builder
		// falls through and the null is cast to a string and concatenated.
		if(!DataTypes.isString(leftObj) && !DataTypes.isString(rightObj) && !(rightObj instanceof StringBuilder) && !(leftObj instanceof StringBuilder) && (leftObj==null || rightObj == null)){
			String[] args = {"Addition"};
        	getResultant().fileError(100, "nullValueExp", "nullValueInExpression", args, expressionTree.getLine());
		} else {
			if(leftObj==null || rightObj == null) {
				Object leftVal = null, rightVal = null;
				if(leftObj instanceof StringBuilder) {
					leftVal = leftObj;
				} else {
					leftVal = typeCast(leftObj, DataTypes.DelugeType.STRING);
				}
				if(rightObj instanceof StringBuilder) {
					rightVal = rightObj;
				} else {
					rightVal = typeCast(rightObj, DataTypes.DelugeType.STRING);
				}
				return addStrings(leftVal, rightVal,expressionTree, depth);
			}
			if(DataTypes.isNumeric(leftObj) && DataTypes.isNumeric(rightObj)){
				BigDecimal leftVal = new BigDecimal(leftObj.toString());
				BigDecimal rightVal = new BigDecimal(rightObj.toString());
				BigDecimal retVal = leftVal.add(rightVal);
				if(DataTypes.isDecimal(leftObj) || DataTypes.isDecimal(rightObj)){
					return retVal;
				}
				else{
					// Two integral operands give a long. longValueExact throws ArithmeticException
					// if the sum leaves the long range; it is not caught here.
					return retVal.longValueExact();
				}
			}
			if(DataTypes.isString(leftObj)||DataTypes.isString(rightObj) || (leftObj instanceof StringBuilder) || (rightObj instanceof StringBuilder)) {
				Object leftVal = evalDispValue(leftObj);
				if(!(leftVal instanceof StringBuilder)) {
					leftVal = typeCast(leftVal, DataTypes.DelugeType.STRING);
				}
				Object rightVal = evalDispValue(rightObj);
				if(!(rightVal instanceof StringBuilder)) {
					rightVal = typeCast(rightVal, DataTypes.DelugeType.STRING);
				}
				return addStrings(leftVal, rightVal,expressionTree, depth);
			}
			if(DataTypes.isDateTime(leftObj) && DataTypes.isDateTime(rightObj)){
				Long lmsecTemp = ((java.util.Date) leftObj).getTime();
				BigDecimal lmsec = new BigDecimal(lmsecTemp.toString());
				Long rmsecTemp = ((java.util.Date) rightObj).getTime();
				BigDecimal rmsec = new BigDecimal(rmsecTemp.toString());
				// Two date-times add as epoch milliseconds and give a Timestamp of the sum.
				return new Timestamp(lmsec.add(rmsec).longValueExact());
			}
		}
		return null;
	}
    
	private Object addStrings(Object leftVal, Object rightVal, CommonTree expressionTree, int depth) {
		int stringLength = (leftVal == null ? 0 : leftVal.toString().length()) + (rightVal == null ? 0 : rightVal.toString().length());
		// The limit is 50*1024*1024 = 52,428,800 characters, counted across both operands. Lengths
		// from 10 MB up to that limit are only logged in 10 MB bands, reported in whole MB.
		if(stringLength > 50*1024*1024) {
			ErrorConstants.fileError(101, "stringlimit", "Concatenatedstringlimit", expressionTree.getLine());
		} else if (stringLength >= 40*1024*1024) {
			LOGGER.log(Level.SEVERE, "STRING CONCATENATION LENGTH IS BETWEEN 40MB AND 50MB ::  LENGTH :: {0}", new Object[]{stringLength/(1024*1024)});
		} else if (stringLength >= 30*1024*1024) {
			LOGGER.log(Level.SEVERE, "STRING CONCATENATION LENGTH IS BETWEEN 30MB AND 40MB ::  LENGTH :: {0}", new Object[]{stringLength/(1024*1024)});
		} else if (stringLength >= 20*1024*1024) {
			LOGGER.log(Level.SEVERE, "STRING CONCATENATION LENGTH IS BETWEEN 20MB AND 30MB ::  LENGTH :: {0}", new Object[]{stringLength/(1024*1024)});
		} else if (stringLength >= 10*1024*1024) {
			LOGGER.log(Level.SEVERE, "STRING CONCATENATION LENGTH IS BETWEEN 10MB AND 20MB ::  LENGTH :: {0}", new Object[]{stringLength/(1024*1024)});
		}
		// Past depth 4 two plain Strings are joined into a StringBuilder instead of a new String,
		// so deeper levels of a long concatenation chain append to one buffer rather than copying
		// the whole text at each level.
		if(leftVal instanceof String && rightVal instanceof String && depth>4) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(leftVal);
			stringBuilder.append((String)rightVal);
			return stringBuilder;
		}
		// A StringBuilder operand is appended to in place and passed upward. Only depth 1, the
		// outermost expression, turns it back into a String, so callers there never see a builder.
		if((leftVal instanceof StringBuilder) || (rightVal instanceof StringBuilder)) {
			if(leftVal instanceof StringBuilder) {
				if(depth == 1) {
					return ((StringBuilder)leftVal).append(rightVal).toString();
				}
				return ((StringBuilder)leftVal).append(rightVal);
			} else {
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(leftVal);
				stringBuilder.append(rightVal);
				if(depth == 1) {
					return stringBuilder.toString();
				}
				return stringBuilder;
			}
		} else {
			return ((String)leftVal) + ((String)rightVal);
		}
	}

	public Object evalDispValue(Object val){
		
		// A list of entities is shown as the list of their base ID values, rendered by
		// List.toString, e.g. "[1, 2]". If any value is a UniqueValueHolder, the whole result is
		// null.
		if(val instanceof List && val != null && !((List)val).isEmpty() && ((List)val).get(0) instanceof Entity){
			List toRet = new ArrayList<>();
			List<Entity> value = (List<Entity>)val;
		    Object eachVal = null;
		    for (int i = 0; i < value.size(); i++) {
		        
		    	eachVal = value.get(i).getValue(getReference().getExternal().getBaseIDColumn());
		        
		        if(eachVal instanceof UniqueValueHolder){
		        	return null;
		        }
		        toRet.add(eachVal);
		    }
		    
		    return toRet.toString();
		}
		return val;
	}

	private Object multiply(Object leftObj, Object rightObj , CommonTree expressionTree){

		if(leftObj == null && rightObj== null ){
			return null;
		}
		if(leftObj!=null&&rightObj!=null){
			if(DataTypes.isNumeric(leftObj) && DataTypes.isNumeric(rightObj)){
				BigDecimal leftVal = new BigDecimal(leftObj.toString());
				BigDecimal rightVal = new BigDecimal(rightObj.toString());
				BigDecimal retVal = leftVal.multiply(rightVal);
				if(DataTypes.isDecimal(leftObj) || DataTypes.isDecimal(rightObj)){
					return retVal;
				}
				// An integer product outside the long range is returned as the BigDecimal instead
				// of failing.
				try{
					return retVal.longValueExact();
				} catch (Exception e) {
					return retVal;
				}
			}
			// Number times string repeats the string. Only an integral count qualifies, and it is
			// cast to Long. The static isDreSpecific flag turns this off for every instance at
			// once.
			if( !isDreSpecific && (((DataTypes.isString(rightObj) || (rightObj instanceof StringBuilder))&&DataTypes.isIntegeral(leftObj)) || ((DataTypes.isString(leftObj) || (leftObj instanceof StringBuilder))&&DataTypes.isIntegeral(rightObj)))){
				Long ind = null;
				String val = null;
				StringBuilder returnStr = new StringBuilder();
				if(!DataTypes.isString(rightObj) && !(rightObj instanceof StringBuilder)){
					val =  leftObj.toString();
					ind = (Long) rightObj;

				}else{
					val =  rightObj.toString();
					ind = (Long) leftObj;
				}
				// Comparing the count with the limit divided by the text length avoids multiplying
				// them. With a 10-character string, up to 5,242,880 repeats pass. A zero or
				// negative count skips the loop and yields an empty builder.
				if(val.length() > 0 && ind > (50L*1024*1024) / val.length()) {
					ErrorConstants.fileError(101, "stringlimit", "Concatenatedstringlimit", expressionTree.getLine());
					return null;
				}
				for(int i =0; i<ind; i++){ 
					returnStr =  returnStr.append(val);
				}
				LOGGER.log(Level.SEVERE, "[EvalExpression] [multiply] [string]");
				return returnStr;
			}
			if(( DataTypes.isDateTime(leftObj) && DataTypes.isNumeric(rightObj)) || (DataTypes.isNumeric(leftObj)&&DataTypes.isDateTime(rightObj))){
				// A date-time operand takes part through its epoch milliseconds. The product must
				// fit in a long, or longValueExact throws.
				leftObj = DataTypes.isDateTime(leftObj)?((java.util.Date) leftObj).getTime(): leftObj;
				rightObj = DataTypes.isDateTime(rightObj)?((java.util.Date) rightObj).getTime(): rightObj;
				BigDecimal leftVal = new BigDecimal(leftObj.toString());
				BigDecimal rightVal = new BigDecimal(rightObj.toString());
				return leftVal.multiply(rightVal).longValueExact();

			}
		}
		else{
			String[] args = {"Multiplication"};
        	getResultant().fileError(100, "nullValueExp", "nullValueInExpression", args, expressionTree.getLine());
		}
		getResultant().fileError(100,"cannotMultiply", "ErrMultiplyDet",
			expressionTree.getLine());

		return null;
	}

	private Object divide(Object leftObj , Object rightObj , CommonTree expressionTree) {
		if(leftObj == null && rightObj == null){
			return null;
		}
		if(leftObj!=null && rightObj!=null){
			if(DataTypes.isNumeric(leftObj) && DataTypes.isNumeric(rightObj)){
				BigDecimal leftVal = null;
				BigDecimal rightVal = null;

				leftVal = new BigDecimal(leftObj.toString());
				rightVal = new BigDecimal(rightObj.toString());
				// An exact quotient is tried first, so terminating results such as 1/4 keep their
				// natural scale (0.25). A zero divisor fails both attempts and is reported with
				// the divide-by-zero cause.
				try{
					return leftVal.divide(rightVal);
				}
				catch (ArithmeticException ae){
					try{
						// non-terminating quotient: fall back to a scale of 16, rounded half up
						return leftVal.divide(rightVal, 16, RoundingMode.HALF_UP);
					}
					catch (ArithmeticException e){
						String[] causeRpl = {"/",rightVal.compareTo(BigDecimal.ZERO)==0?" : Divide by zero error":"   "};
						getResultant().fileError(121,"arithmaticError","performingOperationErr",causeRpl,expressionTree.getLine());
					}
				}
			} else if( (DataTypes.isDateTime(leftObj) && DataTypes.isNumeric(rightObj)) ||  DataTypes.isNumeric(leftObj)&& DataTypes.isDateTime(rightObj)){
				leftObj = DataTypes.isDateTime(leftObj)?((java.util.Date) leftObj).getTime(): leftObj;
				rightObj = DataTypes.isDateTime(rightObj)?((java.util.Date) rightObj).getTime(): rightObj;

				BigDecimal leftVal = new BigDecimal(leftObj.toString());
				BigDecimal rightVal = new BigDecimal(rightObj.toString());
				// longValueExact also throws when the quotient has a fraction, so 10/4 lands in
				// the same handler and comes back as 2.5000000000000000 rather than a long.
				try{
	                return leftVal.divide(rightVal).longValueExact();
	            }
	            catch (ArithmeticException ae){
	            	try{
	            		// inexact quotient: fall back to a scale of 16, rounded half up
	                	return leftVal.divide(rightVal, 16, RoundingMode.HALF_UP);
	            	}
	            	catch (ArithmeticException e){
	            		String[] causeRpl = {"/",rightVal.equals(BigDecimal.ZERO)?" : Divide by zero error":"   "};
	                	getResultant().fileError(121,"arithmaticError","performingOperationErr",causeRpl,expressionTree.getLine());
	            	}
	            }
			}
		}
		else{
			String[] args = {"Division"};
        	getResultant().fileError(100, "nullValueExp", "nullValueInExpression", args, expressionTree.getLine());
		}

		String leftvalDatatype = (leftObj instanceof StringBuilder)? DataTypes.DelugeType.STRING.getTypeAsString() : DataTypes.DelugeType.getDataType(leftObj).getTypeAsString();
		String rightvalDatatype = (rightObj instanceof StringBuilder)? DataTypes.DelugeType.STRING.getTypeAsString() :DataTypes.DelugeType.getDataType(rightObj).getTypeAsString();
		String[] causeArr = {leftvalDatatype,rightvalDatatype};
		getResultant().fileError(100,"cannotDivide",causeArr,"cannotDivideDet",null,expressionTree.getLine());
		return null;
	}

	private Object mod(Object leftObj, Object rightObj, CommonTree expressionTree) {
		if(DataTypes.isNumeric(leftObj) && DataTypes.isNumeric(rightObj)) {
			BigDecimal leftVal = null;
			BigDecimal rightVal = null;
			leftVal = new BigDecimal(leftObj.toString());
			rightVal = new BigDecimal(rightObj.toString());
			// The remainder takes the dividend's sign: -7 mod 3 gives -1. A zero divisor makes
			// divideAndRemainder throw ArithmeticException.
			BigDecimal[] remainderArr = leftVal.divideAndRemainder(rightVal);
			if(remainderArr.length > 1) {
				return remainderArr[1];
			}
			return 0;
		} 
		String leftvalDatatype = (leftObj instanceof StringBuilder)? DataTypes.DelugeType.STRING.getTypeAsString() : DataTypes.DelugeType.getDataType(leftObj).getTypeAsString();
		String rightvalDatatype = (rightObj instanceof StringBuilder)? DataTypes.DelugeType.STRING.getTypeAsString() :DataTypes.DelugeType.getDataType(rightObj).getTypeAsString();
		String[] causeArr = {leftvalDatatype,rightvalDatatype};
		getResultant().fileError(100,"connotMod",causeArr,"cannotModDet",new String[]{""+leftObj,""+rightObj},expressionTree.getLine());
		return null;
	}

	private Object subtract(Object leftObj , Object rightObj , CommonTree expressionTree) {
		if(leftObj == null && rightObj== null ){
			return null;
		}
		if(leftObj!=null && rightObj!=null){
			if(DataTypes.isNumeric(leftObj) && DataTypes.isNumeric(rightObj)){
				BigDecimal leftVal = new BigDecimal(leftObj.toString());
				BigDecimal rightVal = new BigDecimal(rightObj.toString());
				BigDecimal retVal = leftVal.subtract(rightVal);
				if(DataTypes.isDecimal(leftObj) || DataTypes.isDecimal(rightObj)){
					return retVal;
				}
				else{
					return retVal.longValueExact();
				}

			}
			if (DataTypes.isDateTime(leftObj)&& DataTypes.isDateTime(rightObj)){
				Long lmsecTemp = ((java.util.Date) leftObj).getTime();
				BigDecimal lmsec = new BigDecimal(lmsecTemp.toString());
				Long rmsecTemp = ((java.util.Date) rightObj).getTime();
				BigDecimal rmsec = new BigDecimal(rmsecTemp.toString());
				// Two date-times subtract to their difference in milliseconds as a long, not a
				// date.
				return lmsec.subtract(rmsec).longValueExact();
			}
		}
		else{
			String[] args = {"Subtraction"};
        	getResultant().fileError(100, "nullValueExp", "nullValueInExpression", args, expressionTree.getLine());
		}
		getResultant().fileError(100, "cannotSubtract", "cannotSubtractDet", new String[]{""+leftObj,""+rightObj},
			expressionTree.getLine());
		return null;

	}

	
	private Object fireQuery(Query qry) throws SQLException, QueryConstructionException{
		return reference.getQueryInterface().fireQuery(qry, reference, true);
	}
	
	public Query getExecutableQuery(CommonTree qryTree, List<String> columns,Boolean setRange) throws Exception {
		return this.getQueryObj(qryTree, columns,true,setRange);
	}
	
	private Query getMedianQryObj(CommonTree qryTree,int cnt) throws Exception{
		qryTree = (CommonTree)qryTree.getChild(0);
		CommonTree doTree = (CommonTree)qryTree.getFirstChildWithType(26);
        Long formID = Long.valueOf(doTree.getChild(0).getText());
        NView refForm = getReference().getSymbolTable().getNView(formID);
        String tableName = refForm.getTableName();
        SelectQuery selQry = new SelectQuery(new Table(tableName));
		CommonTree argumentsTree = (CommonTree)qryTree.getFirstChildWithType(33);
		Long formCompID = Long.valueOf(argumentsTree.getChild(0).getText());
		NViewComponent nviewComp = refForm.getNViewCompDetail(formCompID);
		Column col = new Column(tableName, nviewComp.getColumnName());
        CommonTree criteriaTree = (CommonTree)doTree.getFirstChildWithType(8);
        if(criteriaTree != null) {
            Criteria cri = getCriteria(refForm, criteriaTree, selQry, CriteriaUtil.CriteriaContext.DELUGE);
			// Any criteria from the query are ANDed with the condition on the measured column, not
			// replaced by it.
			selQry.setCriteria(cri.and(new Criteria(col, null, 1)));
        }
		else{
			selQry.setCriteria(new Criteria(col, null, 1));
		}
        selQry.addSelectColumn(new SelectColumn(new Table(tableName), nviewComp.getColumnName()));
		selQry.addSortColumn(new SortColumn(col, true));
		// This selects the middle of cnt rows sorted ascending. For cnt 4 the range starts at 2
		// and takes two rows; for cnt 5 it starts at 3 and takes one.
		if(cnt%2 ==0){
			selQry.setRange(new Range(cnt/2,2));
		}
		else{
			selQry.setRange(new Range(cnt/2+1,1));
		}
		return selQry;
	}
	
	
	public Query getQueryObj(CommonTree qryTree, List<String> columns,boolean isReplaceValue,boolean setRange) throws Exception {
		Query qry = null;
		// Type 27 is an aggregate whose first child holds the function name. Types 48 and 19 build
		// a select on the form named under the type-26 child.
		if(qryTree.getType() == 27) {//Aggregate Function
			String functionName = qryTree.getChild(0).getText();
			qry = getAggregateQueryObj(qryTree, functionName);
		} else if(qryTree.getType() == 48 || qryTree.getType() == 19){
			CommonTree doTree = (CommonTree)qryTree.getFirstChildWithType(26);
			Long formID = Long.valueOf(doTree.getChild(0).getText());
			NView refForm = getReference().getSymbolTable().getNView(formID);
			SelectQuery selQry = new SelectQuery(new Table(refForm.getTableName()));
			CommonTree criteriaTree = (CommonTree)doTree.getFirstChildWithType(8);
			if(criteriaTree != null) {
				Criteria cri = getCriteria(refForm, criteriaTree, selQry, CriteriaUtil.CriteriaContext.DELUGE);
				selQry.setCriteria(cri);
			}
			// The primary key and base ID column are always selected, before any field-specific
			// columns or joins.
			selQry.addSelectColumn(new SelectColumn(selQry.getTable(), refForm.getPk()));
			selQry.addSelectColumn(new SelectColumn(selQry.getTable(), refForm.getBasedIDColumn()));
			if(qryTree.getType() == 48) {
				Long formCompID = Long.valueOf(qryTree.getChild(1).getText());
				NViewComponent selectComp = refForm.getNViewCompDetail(formCompID);
				String columnName = selectComp.getColumnName();
				String tableName = selQry.getTableName();
				if(Util.isRelatedComponent(selectComp) || selectComp.isMultiFileComponent()) {
					List<Long> refCols = null;
					// A child of type 815 names one referenced component, so the join covers only
					// that column instead of the default set.
					if (qryTree.getChild(2) != null && qryTree.getChild(2).getType() == 815) {
						Long refCompID = Long.valueOf(qryTree.getChild(2).getText());
						refCols = new ArrayList<>();
						refCols.add(refCompID);
					}
					QueryUtil.addJoin(selQry, refForm, selectComp, true, refCols, null, null);
				} else if (selectComp.isGroupField() || selectComp.isMultiSelectUsersField()) {
					QueryUtil.addJoin(selQry, refForm, selectComp, false,null,null,null);
				} else {
					selQry.addSelectColumn(new SelectColumn(new Table(tableName), columnName));
				}
				if(setRange){
					// A single-field fetch keeps only the first matching row when setRange is
					// requested.
					selQry.setRange(new Range(0, 1));
				}
			}
			CommonTree sortRangeTree = (CommonTree)qryTree.getFirstChildWithType(39);
			if(sortRangeTree != null) {
				CommonTree sortTree = (CommonTree)sortRangeTree.getFirstChildWithType(40);
				if(sortTree != null) {
					for(int childInd = 0; childInd < sortTree.getChildCount(); childInd++) {
						CommonTree sortChild = (CommonTree)sortTree.getChild(childInd);
						Boolean isAsc = true;
						// A sort entry with one child carries an order option. Only "desc", in any
						// case, sorts descending; anything else stays ascending.
						if(sortChild.getChildCount() == 1) {
							String sortOption = sortChild.getChild(0).getText();
							if(sortOption.equalsIgnoreCase("desc")) {
								isAsc = false;
							}
						}
						Column sortColumn = constructColumnObj(selQry, refForm, sortChild);
						selQry.addSortColumn(new SortColumn(sortColumn, isAsc));
					}
				}
				CommonTree rangeTree = (CommonTree)sortRangeTree.getFirstChildWithType(41);
				if(rangeTree != null) {
					CommonTree fromTree = (CommonTree)rangeTree.getFirstChildWithType(42);
					// Both bounds are evaluated as expressions and parsed through their string
					// form, so they must evaluate to whole numbers.
					Long startInd = Long.valueOf(evaluateExpression((CommonTree) fromTree.getChild(0)).toString());
					int numberOfObj = -1;
					CommonTree toTree = (CommonTree)rangeTree.getFirstChildWithType(43);
					if(toTree != null) {
						Long endInd = Long.valueOf(evaluateExpression((CommonTree)toTree.getChild(0)).toString());
						// The to-bound is inclusive: from 1 to 10 gives 10 rows. With no to-bound
						// the count stays -1.
						numberOfObj = endInd.intValue() - startInd.intValue() + 1;
					}
					selQry.setRange(new Range(startInd.intValue(), numberOfObj));
				}
			}
			qry = selQry;
		}
		return qry;
	}
}
