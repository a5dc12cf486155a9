/*
 * Builds a database criteria that limits a date or timestamp column to a calendar window worked
 * out from the current moment, with the window chosen by the built-in operator id. The left
 * operand becomes the column and the right operand is evaluated to a whole-number count. The
 * current time is shifted into the application's time zone, where midnight and the starts of
 * weeks, months and years are found. Each case sets a lower and an upper boundary, converting them
 * back to the database zone only for timestamp columns. The two comparisons are joined with AND
 * and can be negated as a whole.
 */
package com.zoho.deluge.execute.expression;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.execute.EvalBuiltInFunction;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.query.Query;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import java.sql.Timestamp;
import java.util.logging.Level;

/**
 * Both constructors fix the criteria type to FILTER_CRITERIA; getCriteria casts left and right to
 * DelugeExpression.
 */
public class FilterCriteria<L, R> extends FetchCriteria<L, R> {

	protected FilterCriteria() {
		super(null, null, null, FetchCriteriaType.FILTER_CRITERIA); // NO I18N
	}
	
	public FilterCriteria(L left, R right, String operator) {
		super(left, right, operator, FetchCriteriaType.FILTER_CRITERIA);
	}
	
	@Override
	public Criteria getCriteria(NView refNView, Query qry, boolean isLeftExpr, boolean isNegate, CriteriaUtil.CriteriaContext criteriaContext, ExecutionContext executionContext) {
		ExecutionReferencer reference = executionContext.getReference();
		Criteria criteria = null;
		Criteria cri1=null;
		Criteria cri2=null;
		if (BuiltInFunctions.isValidCriteria(getOperator())) {
			// The right operand's value goes through toString and Long.parseLong, so text such as
			// "2.5" throws NumberFormatException; a missing right operand leaves the count null.
			Long Intvalue = getRight() == null ? null : Long.parseLong(((DelugeExpression) getRight()).evaluate(executionContext).toString());
			Column columnObj = ExpressionUtil.constructColumnObj(qry, refNView, (DelugeExpression) getLeft(), Boolean.TRUE, criteriaContext, executionContext);
			// The operator text is turned into the integer id that the switch below dispatches on.
			Integer oprInt = BuiltInFunctions.getBuiltInInt(getOperator(),null);
			LOGGER.log(Level.SEVERE, "Criteria :: Date/DateTime based Filter Criteria Used :: Operator :: {0}", oprInt);
			EvalBuiltInFunction evalBuiltinFunc = new EvalBuiltInFunction(reference.getSymbolTable().getDateFormat(), reference.getExternal().getTimeZone(),reference.getSymbolTable().getTimeZone(), reference.getExternal().isListBracketsNeeded(),reference.getDatatypeFactory(),false,reference.getSymbolTable().is24HrFormat(),reference.getExternal().loadAndGetBuiltInLimitations());			
			Timestamp now = new Timestamp(System.currentTimeMillis());
			String appTimeZone = reference.getSymbolTable().getTimeZone();
			String dbTimeZone = reference.getExternal().getTimeZone();
			// Shifting now from the database zone into the application zone makes setTimeToZero
			// and the tostartof calls work on the application's calendar day.
			Timestamp appNow = DataTypes.convertTimeZone(now, dbTimeZone, appTimeZone);
			// Only timestamp columns have their boundaries converted back to the database zone;
			// date columns are compared with the application-zone values as they are.
			boolean isDateTimeColumn = columnObj.getDataType().equalsIgnoreCase(DataTypes.DelugeType.TIMESTAMP.getDisplayType());
			Timestamp start, end;
			if(executionContext.getIsLoggerPurpose()){
				LOGGER.log(Level.SEVERE, "::Criteria::MultiSelectDotMultiselect::Filter::{0}::", oprInt);
			}
			// Each case builds a date range from the built-in operator id; comparators 7 and 4 bound the range
			switch (oprInt) {
				// Upper boundary is today's midnight and lower boundary is that value moved back
				// by the count in days; for example a count of 3 at 10:30 gives today 00:00 and
				// three days earlier 00:00, the subtraction running on the already converted
				// value.
				case 376:
					start = evalBuiltinFunc.setTimeToZero(appNow);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					cri1 = new Criteria(columnObj, start, 7);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.subday(start, Intvalue), 4);
					break;
				// Pairs today's midnight with the start of the current week moved back by the
				// count in weeks, the subtraction again applied after conversion.
				case 377:
					start = evalBuiltinFunc.tostartofweek(appNow);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					end = evalBuiltinFunc.setTimeToZero(appNow);
					end = isDateTimeColumn?DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone):end;
					cri1 = new Criteria(columnObj, end, 7);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.subweek(start, Intvalue), 4);
					break;
				// The month and year variants shift the start before converting; for example a
				// count of 2 in mid-May gives the first of March as the lower boundary and today's
				// midnight as the upper one.
				case 378:
					start = evalBuiltinFunc.tostartofmonth(appNow);
					start = evalBuiltinFunc.submonth(start, Intvalue);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					end = evalBuiltinFunc.setTimeToZero(appNow);
					end = isDateTimeColumn?DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone):end;
					cri1 = new Criteria(columnObj, end, 7);
					cri2 = new Criteria(columnObj, start, 4);
					break;
				case 379:
					start = evalBuiltinFunc.tostartofyear(appNow);
					start = evalBuiltinFunc.subyear(start, Intvalue);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					end = evalBuiltinFunc.setTimeToZero(appNow);
					end = isDateTimeColumn?DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone):end;
					cri1 = new Criteria(columnObj, end, 7);
					cri2 = new Criteria(columnObj, start, 4);
					break;
				// The cases from here to 382 ignore the count and span exactly one unit back from
				// the start of the current week, month or year.
				case 380:
					start = evalBuiltinFunc.tostartofweek(appNow);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					cri1 = new Criteria(columnObj, start, 7);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.subweek(start, 1L), 4);
					break;
				case 381:
					start = evalBuiltinFunc.tostartofmonth(appNow);
					end = evalBuiltinFunc.submonth(start, 1L);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					end = isDateTimeColumn?DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone):end;
					cri1 = new Criteria(columnObj, start, 7);
					cri2 = new Criteria(columnObj, end, 4);
					break;
				case 382:
					start = evalBuiltinFunc.tostartofyear(appNow);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					cri1 = new Criteria(columnObj, start, 7);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.subyear(start, 1L), 4);
					break;
				// From here on, cri1 holds the earlier boundary and cri2 the later one, while 4
				// still goes with the earlier value and 7 with the later one, as in the cases
				// above.
				case 383:
					// Tomorrow's midnight is taken before conversion and the end lies the count in
					// days after it, so a count of 7 covers the seven days starting tomorrow.
					start = evalBuiltinFunc.setTimeToZero(evalBuiltinFunc.addday(appNow, 1L));
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					end = evalBuiltinFunc.addday(start, Intvalue);
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, end, 7);
					break;
				case 384:
					start = evalBuiltinFunc.addweek(evalBuiltinFunc.tostartofweek(appNow), 1L);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.addweek(start, Intvalue), 7);
					break;
				case 385:
					start = evalBuiltinFunc.addmonth(evalBuiltinFunc.tostartofmonth(appNow), 1L);
					end = evalBuiltinFunc.addmonth(start, Intvalue);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					end = isDateTimeColumn?DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone):end;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, end, 7);
					break;
				case 386:
					start = evalBuiltinFunc.addyear(evalBuiltinFunc.tostartofyear(appNow), 1L);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.addyear(start, Intvalue), 7);
					break;
				// The cases up to 389 use no count and cover the unit after the next one, from one
				// to two units past the current start.
				case 387:
					start = evalBuiltinFunc.tostartofweek(appNow);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					cri1 = new Criteria(columnObj, evalBuiltinFunc.addweek(start, 1L), 4);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.addweek(start, 2L), 7);
					break;
				case 388:
					start = evalBuiltinFunc.tostartofmonth(appNow);
					end = evalBuiltinFunc.addmonth(start, 2L);
					start = evalBuiltinFunc.addmonth(start, 1L);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					end = isDateTimeColumn?DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone):end;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, end, 7);
					break;
				case 389:
					start = evalBuiltinFunc.tostartofyear(appNow);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					cri1 = new Criteria(columnObj, evalBuiltinFunc.addyear(start, 1L), 4);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.addyear(start, 2L), 7);
					break;
				// The cases up to 392 cover the current week, month or year, from its start to one
				// unit later.
				case 390:
					start = evalBuiltinFunc.tostartofweek(appNow);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.addweek(start, 1L), 7);
					break;
				case 391:
					start = evalBuiltinFunc.tostartofmonth(appNow);
					end = evalBuiltinFunc.addmonth(start, 1l);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					end = isDateTimeColumn?DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone):end;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, end, 7);
					break;
				case 392:
					start = evalBuiltinFunc.tostartofyear(appNow);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.addyear(start, 1l), 7);
					break;
				// The cases up to 396 cover a single unit lying the count back; for example a
				// count of 1 here gives yesterday 00:00 up to today 00:00.
				case 393:
					start = evalBuiltinFunc.setTimeToZero(evalBuiltinFunc.subday(appNow, Intvalue));
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.addday(start, 1L), 7);
					break;
				case 394:
					start = evalBuiltinFunc.tostartofweek(appNow);
					start = evalBuiltinFunc.subweek(start,Intvalue);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.addweek(start, 1L), 7);
					break;
				case 395:
					start = evalBuiltinFunc.tostartofmonth(appNow);
					start = evalBuiltinFunc.submonth(start, Intvalue);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.addmonth(start, 1L), 7);
					break;
				case 396:
					start = evalBuiltinFunc.tostartofyear(appNow);
					start = evalBuiltinFunc.subyear(start, Intvalue);
					start = isDateTimeColumn?DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone):start;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.addyear(start, 1L), 7);
					break;
				// Because of this throw, every path that reaches the combination below has set
				// both cri1 and cri2.
				default:
					LOGGER.log(Level.SEVERE, "Invalid operator for FilterCriteria: {0}", this.getOperator());
					throw new IllegalArgumentException("Invalid operator for FilterCriteria: " + this.getOperator());
			}
			criteria = cri1.and(cri2);
			// The negation wraps the joined pair, not each comparison separately.
			criteria = isNegate ? criteria.negate() : criteria;
			LOGGER.log(Level.SEVERE, "This month cri:: {0}", criteria);
		}
		// Stays null when the operator failed isValidCriteria.
		return criteria;
	}

}
