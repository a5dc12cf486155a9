package com.zoho.deluge.execute;

import com.adventnet.db.adapter.DTTransformationUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.conf.Configuration;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.QueryUtil;
import com.zoho.deluge.util.DataTypesUtil;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.parser.util.OperatorConstants;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;

/**
 * Instance state carries over between calls. countofMultiSelect keeps growing across criteria and
 * is never reset here, and isCPACriteriaLimitationsEnabled is read once when the object is
 * created.
 */
public class EvalExpression {
	/**
	 * This must be set before getCriteria is called, because it is used without a null check.
	 */
	ExecutionReferencer reference = null;
	private static final Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());	

	boolean loggerPurpose = false;
	int countofMultiSelect = 0;
	boolean isCPACriteriaLimitationsEnabled = Configuration.getBoolean("com.zoho.cpa.criteria_restriction.enable");

	/*
	 * Turns a criteria syntax tree into a query criteria, covering date-range built-ins,
	 * function criteria, negated criteria, and the normal field-versus-value comparison.
	 */
	private Criteria getCriteria (NView refNView, CommonTree criteriaTree, Query qry, boolean isLeftExpr, boolean isNegate, CriteriaUtil.CriteriaContext criteriaContext){
		if(isLeftExpr == false){
			LOGGER.log(Level.SEVERE , "::get criteria isLetExpr::FALSE");
		}
		// A type 8 node wraps the real criteria, so its first child is used instead.
		criteriaTree = criteriaTree.getType() == 8 ? (CommonTree) criteriaTree.getChild(0) : criteriaTree;		
		Long appID = null;
		// appID stays null when there is no runtime app, and it is only used in log messages.
		if(reference.getRunTimeApp() != null){
			appID = reference.getRunTimeApp().getAppID();
		}
		Criteria cri = null;
		// Both sides receive isLeftExpr true and the caller's isNegate. Each leaf applies the
		// negation itself, and the joined result is not negated again here. Type 753 joins the
		// sides with and, and type 752 with or.
		if (criteriaTree.getChildCount() == 2 && (criteriaTree.getType() == 753 || criteriaTree.getType() == 752)) {
			Criteria leftCri = getCriteria(refNView, (CommonTree) criteriaTree.getChild(0), qry, true, isNegate, criteriaContext);
			Criteria rightCri = getCriteria(refNView, (CommonTree) criteriaTree.getChild(1), qry, true, isNegate, criteriaContext);
			if (criteriaTree.getType() == 753) {
				cri = leftCri.and(rightCri);
			} else {
				cri = leftCri.or(rightCri);
			}
		} 
		else if (criteriaTree.getType() == 140) {
			String criteriaString = criteriaTree.getChild(0).getText() + " " + criteriaTree.getChild(1).getText();
			// When the built-in name is not a valid criteria, cri stays null and null is returned.
			if (BuiltInFunctions.isValidCriteria(criteriaString)) {
				CommonTree argTree = (CommonTree) criteriaTree.getChild(2);
				CommonTree countTree = (CommonTree) argTree.getFirstChildWithType(141);
				// Count is read from the optional count child by parsing the evaluated value's
				// text as a long, so a non-numeric value throws NumberFormatException. Count is
				// null when the child is absent.
				Long count = countTree == null ? null :Long.parseLong(evaluateExpression( (CommonTree) countTree.getChild(0)).toString());
				Column columnObj = constructColumnObj(qry, refNView, (CommonTree) argTree.getFirstChildWithType(17).getChild(0), true, criteriaContext);
				Integer oprInt = BuiltInFunctions.getBuiltInInt(criteriaString, null);
				LOGGER.log(Level.SEVERE , "Criteria :: Date/DateTime based Filter Criteria Used :: Operator :: {0}",oprInt);
				EvalBuiltInFunction evalBuiltinFunc = new EvalBuiltInFunction(getReference().getSymbolTable().getDateFormat(), getReference().getExternal().getTimeZone(), getReference().getSymbolTable().getTimeZone(), getReference().getExternal().isListBracketsNeeded(), getReference().getDatatypeFactory(), false, getReference().getSymbolTable().is24HrFormat(), getReference().getExternal().loadAndGetBuiltInLimitations());
				// Now is shifted from the DB time zone to the app time zone, so day, week, month
				// and year boundaries follow the app's calendar. For date-time columns each
				// boundary is shifted back to the DB zone before it is compared, while date
				// columns keep the app-zone value.
				Timestamp now = new Timestamp(System.currentTimeMillis());
				String appTimeZone = getReference().getSymbolTable().getTimeZone();
				String dbTimeZone = getReference().getExternal().getTimeZone();
				Timestamp appNow = DataTypes.convertTimeZone(now, dbTimeZone, appTimeZone);
				boolean isDateTimeColumn = columnObj.getDataType().equalsIgnoreCase(DataTypes.DelugeType.TIMESTAMP.getDisplayType());
				Criteria cri1 = null;
				Criteria cri2 = null;
				Timestamp start = null;
				Timestamp end = null;
				Calendar.getInstance();
				if(loggerPurpose){
					LOGGER.log(Level.SEVERE, "::Criteria::MultiSelectDotMultiselect::Filter::{0}::", oprInt);
				}
				switch (oprInt) {
				case 376:
					start = evalBuiltinFunc.setTimeToZero(appNow);
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					cri1 = new Criteria(columnObj, start, 7);
					// The lower boundary is the app-zone start of today minus count days. With
					// count 7, it is the start of the day seven days before today.
					cri2 = new Criteria(columnObj, evalBuiltinFunc.subday(start, count), 4);
					break;
				case 377: 
					start = evalBuiltinFunc.tostartofweek(appNow);
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					end = evalBuiltinFunc.setTimeToZero(appNow);
					end = isDateTimeColumn ? DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone) : end;
					cri1 = new Criteria(columnObj, end, 7);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.subweek(start, count), 4);
					break;
				case 378: 	
					start = evalBuiltinFunc.tostartofmonth(appNow);
					// In this branch the month shift happens before the time-zone conversion, so
					// the boundary stays on an app-zone month start.
					start = evalBuiltinFunc.submonth(start, count);
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					end = evalBuiltinFunc.setTimeToZero(appNow);
					end = isDateTimeColumn ? DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone) : end;
					cri1 = new Criteria(columnObj, end, 7);
					cri2 = new Criteria(columnObj, start, 4);
					break;
				case 379: start = evalBuiltinFunc.tostartofyear(appNow);
				start = evalBuiltinFunc.subyear(start, count);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				end = evalBuiltinFunc.setTimeToZero(appNow);
				end = isDateTimeColumn ? DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone) : end;
				cri1 = new Criteria(columnObj, end, 7);
				cri2 = new Criteria(columnObj, start, 4);
				break;
				case 380: 
					start = evalBuiltinFunc.tostartofweek(appNow);
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					cri1 = new Criteria(columnObj, start, 7);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.subweek(start, new Long(1)), 4);
					break;
				case 381: 
					start = evalBuiltinFunc.tostartofmonth(appNow);
					end = evalBuiltinFunc.submonth(start, new Long(1));
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					end = isDateTimeColumn ? DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone) : end;
					cri1 = new Criteria(columnObj, start, 7);
					cri2 = new Criteria(columnObj, end, 4);
					break;
				case 382: start = evalBuiltinFunc.tostartofyear(appNow);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj, start, 7);
				cri2 = new Criteria(columnObj, evalBuiltinFunc.subyear(start, new Long(1)), 4);
				break;
				case 383:
					start = evalBuiltinFunc.setTimeToZero(evalBuiltinFunc.addday(appNow, new Long(1)));
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					end = evalBuiltinFunc.addday(start, count);
					cri1 = new Criteria(columnObj,start, 4);
					cri2 = new Criteria(columnObj,end, 7);
					break;
				case 384: 
					start = evalBuiltinFunc.addweek(evalBuiltinFunc.tostartofweek(appNow), new Long(1));
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.addweek(start, count), 7);
					break;
				case 385: 
					start = evalBuiltinFunc.addmonth(evalBuiltinFunc.tostartofmonth(appNow), new Long(1));
					end = evalBuiltinFunc.addmonth(start, count); 
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					end = isDateTimeColumn ? DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone) : end;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, end, 7);
					break;
				case 386: start = evalBuiltinFunc.addyear(evalBuiltinFunc.tostartofyear(appNow), new Long(1));
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj, start, 4);
				cri2 = new Criteria(columnObj, evalBuiltinFunc.addyear(start,count), 7);
				break;
				case 387: start = evalBuiltinFunc.tostartofweek(appNow);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj, evalBuiltinFunc.addweek(start, new Long(1)), 4);
				cri2 = new Criteria(columnObj, evalBuiltinFunc.addweek(start, new Long(2)), 7);
				break;
				case 388:
					start = evalBuiltinFunc.tostartofmonth(appNow);
					end = evalBuiltinFunc.addmonth(start, new Long(2));
					start = evalBuiltinFunc.addmonth(start, new Long(1));
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					end = isDateTimeColumn ? DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone) : end;
					cri1 = new Criteria(columnObj,start, 4);
					cri2 = new Criteria(columnObj,end, 7);
					break;
				case 389: start = evalBuiltinFunc.tostartofyear(appNow);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj, evalBuiltinFunc.addyear(start, new Long(1)), 4);
				cri2 = new Criteria(columnObj, evalBuiltinFunc.addyear(start, new Long(2)), 7);
				break;
				case 390: start = evalBuiltinFunc.tostartofweek(appNow);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj, start, 4);
				cri2 = new Criteria(columnObj, evalBuiltinFunc.addweek(start, new Long(1)), 7);
				break;
				case 391: start = evalBuiltinFunc.tostartofmonth(appNow);
				end = evalBuiltinFunc.addmonth(start, new Long(1));
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				end = isDateTimeColumn ? DataTypes.convertTimeZone(end, appTimeZone, dbTimeZone) : end;
				cri1 = new Criteria(columnObj, start, 4);
				cri2 = new Criteria(columnObj, end, 7);
				break;
				case 392: start = evalBuiltinFunc.tostartofyear(appNow);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj, start, 4);
				cri2 = new Criteria(columnObj, evalBuiltinFunc.addyear(start, new Long(1)), 7);
				break;
				case 393:
					start = evalBuiltinFunc.setTimeToZero(evalBuiltinFunc.subday(appNow, count));
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					cri1 = new Criteria(columnObj,start, 4);
					cri2 = new Criteria(columnObj,evalBuiltinFunc.addday(start, new Long(1)), 7);
					break;
				case 394: start = evalBuiltinFunc.tostartofweek(appNow);
				start = evalBuiltinFunc.subweek(start, count);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj,start, 4);
				cri2 = new Criteria(columnObj,evalBuiltinFunc.addweek(start, new Long(1)), 7);
				break;
				case 395: start = evalBuiltinFunc.tostartofmonth(appNow);
				start = evalBuiltinFunc.submonth(start, count);
				start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
				cri1 = new Criteria(columnObj,start, 4);
				cri2 = new Criteria(columnObj,evalBuiltinFunc.addmonth(start, new Long(1)), 7);
				break;
				case 396:
					start = evalBuiltinFunc.tostartofyear(appNow);
					start = evalBuiltinFunc.subyear(start, count);
					start = isDateTimeColumn ? DataTypes.convertTimeZone(start, appTimeZone, dbTimeZone) : start;
					cri1 = new Criteria(columnObj, start, 4);
					cri2 = new Criteria(columnObj, evalBuiltinFunc.addyear(start, new Long(1)), 7);
					break;
				default:
					break;
				}
				// Every handled operator code sets both cri1 and cri2, and the two criteria are
				// joined with and.
				cri = cri1.and(cri2);
				LOGGER.log(Level.SEVERE , "This month cri:: {0}",new Object[]{cri});
			}
		}  else if (criteriaTree.getType() == 29 && isLeftExpr) {
			CommonTree functionTree = (CommonTree) criteriaTree.getChild(0);
			String functionName = functionTree.getText();
			CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);

			Object expressionVal = null;
			// A function without arguments is passed a null value.
			if (argumentsTree != null) {
				expressionVal = evaluateExpression((CommonTree) argumentsTree.getChild(0));
			}
			CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31);
			if (appNameVar != null) {
				Column columnObj = constructColumnObj(qry, refNView, (CommonTree) appNameVar.getChild(0), true, criteriaContext);
				cri = getReference().getExternal().getProperCriteria(columnObj, expressionVal, QueryUtil.getCriteriaOperator(functionTree.getText()));
				LOGGER.log(Level.SEVERE,"::Criteria::appNameVar::flow::");
			} else  {
				NViewComponent nviewComponent = getNViewComponent((CommonTree) functionTree.getChild(0), refNView);
				Column columnObj = constructColumnObj(qry, refNView, (CommonTree) functionTree.getChild(0), true, criteriaContext);

				boolean caseSensitive=true;
				if(nviewComponent.isMultiSelectComponent() || nviewComponent.isMultiSelectUsersField()){
					countofMultiSelect++;
				}
				try{
					if ((nviewComponent.isMultiSelectComponent()||  nviewComponent.isMultiSelectUsersField()) && isNegate && functionName.equalsIgnoreCase("contains")) {
						LOGGER.log(Level.SEVERE,"::Criteria::MultiSelect::NOT CONTAINS::");
					}
				}
				catch(Exception e){
					LOGGER.log(Level.INFO,"::Criteria::MultiSelect::Exception:::");
				}
				
				// caseSensitive starts as true. Among string functions only startswith and
				// endswith stay case-sensitive, so for example contains becomes case-insensitive.
				// Functions that are not string functions keep true.
				if(DelugeFunctionUtil.isStringFunction(functionName)){
					caseSensitive = (functionName.equalsIgnoreCase("startswith")||functionName.equalsIgnoreCase("endswith"))?true:false;
				}
				if(loggerPurpose){
					LOGGER.log(Level.SEVERE, "::Criteria::MultiSelectDotMultiselect::Function::{0}::", functionName);
				}
				expressionVal = getFetchVal(expressionVal);
				// With the limitation flag on, contains on a multi-select field with a list of
				// more than one value is filed as error 102.
				if (isCPACriteriaLimitationsEnabled && (nviewComponent.isMultiSelectComponent() || nviewComponent.isMultiSelectUsersField()) && functionName.equalsIgnoreCase("contains") && expressionVal != null && expressionVal instanceof List && ((List) expressionVal).size() > 1 ) {
					LOGGER.log(Level.SEVERE,"CONTAINS function is used with List of values :: size = {0} :: Value = {1,e}  :: FileID ={2} :: AppID = {3} :: CompID = {4} :: CompName ={5} ::", new Object[]{((List) expressionVal).size(), expressionVal.toString(), reference.getFileID(), appID, nviewComponent.getComponentID(), nviewComponent.getLinkName()});
					ErrorConstants.fileError(102, "mswithContainsInFetchFieldCritRestr", "mswithContainsInFetchFieldCritRestr", new String[] {}, functionTree.getLine());
				}
				
				logInvalidFnOperator(nviewComponent, functionName, expressionVal);
				if(nviewComponent.getComponentType() == 38){
					LOGGER.log(Level.SEVERE , "RECORD_STATUS FIELD USED IN FUNCTION CRITEIRIA :::: SCOPE ID - {0}",getReference().getSystemProperties().getAdminZuID().toString());
				}	
				cri = getReference().getExternal().getFunctionCriteriaForFetchTask(qry, refNView, nviewComponent, functionTree, caseSensitive, expressionVal, columnObj);
				cri = isNegate ? cri.negate() : cri;
			}
		} else if (criteriaTree.getType() == 754) {
			CommonTree functionTree = (CommonTree) criteriaTree.getChild(0);
			// isNegate is not passed on, so the negation for this node comes only from
			// getNegateCriteria.
			cri = getNegateCriteria(refNView, functionTree, qry, isLeftExpr, criteriaContext);
		} else if (((criteriaTree.getChildCount() == 0) && (criteriaTree.getType() == 815)) || ((criteriaTree.getChildCount() == 1) && (criteriaTree.getType() == 191))) {
			Column columnObj = constructColumnObj(qry, refNView, criteriaTree, true, criteriaContext);
			cri = getReference().getExternal().getProperCriteria(columnObj, 1, QueryUtil.getCriteriaOperator(criteriaTree.getText()));
			cri = isNegate ? cri.negate() : cri;
		} else {
			CommonTree expression = (CommonTree) criteriaTree.getChild(1);
			NViewComponent nviewComp = null;
			Object expressionVal = null;
			// The right side is resolved in a fixed order. First a field of the same view, which
			// gives a Column for a column-versus-column comparison. Then a special variable, then
			// the current form's field value when a runtime form exists, and last plain
			// evaluation. A view field wins over a special variable with the same ID.
			if (expression.getType() == 815 && refNView.hasNViewComp(Long.valueOf(expression.getText()))) {
				expressionVal = constructColumnObj(qry, refNView, (CommonTree) criteriaTree.getChild(1), true, criteriaContext);
			}
			else if(expression.getType() == 815 && reference.getSpecialVariableFactory()!=null && reference.getSpecialVariableFactory().hasSpecialVariable(Long.valueOf(expression.getText()))) {
				expressionVal = reference.getSpecialVariableFactory().getSpecialVariable(Long.valueOf(expression.getText())).getSpecialValue();
			} else if (expression.getType() == 815 && reference.getRunTimeForm() != null) {
				LOGGER.log(Level.SEVERE,":::criteria:::getCurrentFieldValue:::");
				expressionVal =getFieldValue(Long.valueOf(expression.getText()));
			} else {
				expressionVal = evaluateExpression(expression);
			}
			CommonTree fieldTree = (CommonTree) criteriaTree.getChild(0);
			DataTypes.DelugeType delugeDataType=null;
			// A type 191 field tree is resolved through getNViewComponent. Any other field tree is
			// read as a component ID of refNView.
			if(fieldTree.getType() == 191) {
				nviewComp=getNViewComponent(fieldTree, refNView);
				delugeDataType=DataTypes.DelugeType.fromStringType(nviewComp.getDataType());
			}else {
				nviewComp = refNView.getNViewCompDetail(Long.valueOf(fieldTree.getText()));
				String strDataType=nviewComp.getDataType();
				 delugeDataType = DataTypes.DelugeType.fromStringType(strDataType);
			}
			
			Column columnObj = constructColumnObj(qry, refNView, (CommonTree) criteriaTree.getChild(0), true, criteriaContext);
			
			NViewComponent parentComp = null;
			if (nviewComp.isSystemLookup()) {
				List val = getReference().getExternal().getUserIDs(fieldTree, true, expressionVal, nviewComp);
				// A lookup that finds no user IDs must match nothing rather than become a null
				// check. A non-empty list that resolves to nothing therefore gets
				// INVALID_USER_NAME, so it does not reach the empty-list rewrite below. A scalar
				// that resolves to nothing becomes INVALID_USER_NAME, and a null value takes
				// whatever list the lookup returned.
				if (expressionVal == null) {
					expressionVal = val;
				} else if (expressionVal instanceof List) {
					if(val.isEmpty() && !((List) expressionVal).isEmpty())
						val.add(OperatorConstants.INVALID_USER_NAME);
					expressionVal = val;
				} else {
					expressionVal = val.isEmpty() ? OperatorConstants.INVALID_USER_NAME : val.get(0);
				}
			} 
			else if (nviewComp.isLinkField()) {
				if (CriteriaUtil.CriteriaContext.DELUGE.equals(criteriaContext) && expressionVal != null) {
					try {
						List val = getReference().getExternal().getLinkFieldIDs(expressionVal, nviewComp, refNView.getFormID());
						// This uses the same placeholder rule as for users, with
						// INVALID_OPTION_ID. If the ID lookup throws, the exception is swallowed
						// and the original value is kept.
						expressionVal = expressionVal instanceof List ? val.isEmpty() ? Arrays.asList(OperatorConstants.INVALID_OPTION_ID) : val :val.isEmpty() ? OperatorConstants.INVALID_OPTION_ID : val.get(0);
					} catch (Exception e) {}
				} else if (CriteriaUtil.CriteriaContext.FILTER.equals(criteriaContext)) {
					// In FILTER context the parent component is looked up only so that
					// buildFinalCriteria can receive it. In other contexts parentComp stays null.
					parentComp = getParentNViewComponent(fieldTree, refNView);
				}
			}
			
			if(nviewComp.isMultiSelectComponent()||  nviewComp.isMultiSelectUsersField()){
				countofMultiSelect++;
			}
			try{
				expressionVal = getFetchVal(expressionVal);
				// Align the value with the field's type before the criteria is built
				if(!(expressionVal instanceof Column ) && (delugeDataType != null)){
				if((nviewComp!=null) && (expressionVal instanceof String) && (((String)expressionVal).isEmpty()) &&(nviewComp.getDataType()!=DataTypes.DelugeType.STRING.getTypeAsString())){
					LOGGER.log(Level.SEVERE,"Empty Value in RHS and Non-Textual Field in LHS :: Field Type :: {0}", nviewComp.getDataType());
				}
				// A scalar compared with a LIST field is wrapped in a one-element list so that the
				// list handling below applies to it.
				if(delugeDataType==DataTypes.DelugeType.LIST && !(expressionVal instanceof List)){
					List temp = new ArrayList();
					temp.add(expressionVal);
					expressionVal = temp;
				}
				else if (expressionVal instanceof Boolean) {
					// Booleans are compared as numbers: true becomes 1 and false becomes 0.
					expressionVal = (boolean) expressionVal ? 1 : 0;

				} else if(expressionVal instanceof Date && nviewComp.isDateTimeComponent() && (criteriaTree.getText().equals(">") || QueryUtil.getCriteriaOperator(criteriaTree.getText()) ==0 || QueryUtil.getCriteriaOperator(criteriaTree.getText()) ==1)){
					// A date against a date-time field covers the whole day
					Date dt = ((Date)expressionVal); 
					Timestamp time1 = new Timestamp(dt.getTime());
					try {
						// If conversion fails, time1 keeps the raw date's milliseconds and the
						// range is still built from it.
						time1 = (Timestamp)getReference().getExternal().validateAndGetValue(nviewComp, time1, true, false);
					} catch (Exception e) {
						LOGGER.log(Level.INFO,"Unable to convert Date {0}",new Object[]{e.getMessage()});
					}
					// The next day's start is time1 + 86,400,000 ms, which is 24 * 60 * 60 * 1000.
					// For ">" only the value is replaced, so "> day d" compares against the start
					// of day d+1. For operator codes 0 and 1 a range from time1 up to the next
					// day's start is built, and code 1 negates that range.
					expressionVal = new Timestamp(time1.getTime() + 24 * 60 * 60 * 1000);
					if (!(criteriaTree.getText().equals(">"))) {
						cri = getReference().getExternal().getProperCriteria(columnObj, time1, QueryUtil.getCriteriaOperator(">=")).and(getReference().getExternal().getProperCriteria(columnObj, expressionVal, QueryUtil.getCriteriaOperator("<")));
						if(QueryUtil.getCriteriaOperator(criteriaTree.getText()) ==1){
							cri = cri.negate();
						}
					}
				
				} 
				else if (expressionVal instanceof Timestamp && nviewComp.isDateComponent() && (QueryUtil.getCriteriaOperator(criteriaTree.getText()) ==0 || QueryUtil.getCriteriaOperator(criteriaTree.getText()) ==1)) {
					try {
						expressionVal = reference.getExternal().validateAndGetValue(nviewComp, expressionVal, true, false);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE,"Unable to convert TimeStamp to Date :: {0}",new Object[]{e.getMessage()});
					}
						// A timestamp against a date field is reduced to the date by
						// validateAndGetValue and then compared with "=". Operator code 1 negates
						// that comparison.
						cri = getReference().getExternal().getProperCriteria(columnObj, expressionVal, QueryUtil.getCriteriaOperator("="));
						if(QueryUtil.getCriteriaOperator(criteriaTree.getText()) ==1){
							cri = cri.negate();
						}
				} else {
					if(expressionVal != null){
						DataTypes.DelugeType delugeValType = DataTypes.DelugeType.getDataType(expressionVal);
						if(delugeDataType == DataTypes.DelugeType.BIGINT && delugeValType == DataTypes.DelugeType.DECIMAL) {
							LOGGER.log(Level.SEVERE,"DECIMAL in RHS and BIGINT Field in LHS");
						}
						// When the value's own type is known, is not NVIEW and differs from the
						// field's type, the value's type wins. typeCast therefore converts to the
						// value's type, and later log messages report that type.
						if(delugeValType!=null && !(delugeValType.equals(DataTypes.DelugeType.NVIEW))){
							if(!(delugeValType.getTypeAsString().equals(delugeDataType.getTypeAsString()))) {
						    	delugeDataType=delugeValType;
							}
						}
						Object originalVal=expressionVal;
						expressionVal=DataTypesUtil.typeCast(expressionVal, delugeDataType, getReference());
						// This block only logs. None of these checks changes expressionVal.
						try {
							if(expressionVal.equals("")){
								if(DataTypes.DelugeType.BIGINT.getTypeAsString().equals(nviewComp.getDataType())||DataTypes.DelugeType.DECIMAL.getTypeAsString().equals(nviewComp.getDataType())) {
										LOGGER.log(Level.SEVERE,"::PAGE PARAM AUTO TYPE CASTING NEEDED:::");									
								}							
							}
							if(!(originalVal.equals(expressionVal))){
								LOGGER.log(Level.SEVERE,"::TYPE CASTING NEEDED:::");
							}
						}
						catch(Exception e){
							LOGGER.log(Level.SEVERE,"::TYPE CASTING NEEDED Exception:::");
						}
						
					}
					//CHECK IF THE COMPONENT IS A DATE/DATETIME /TIME. IF YES THEN VALIDATE AND CONVERT THE VALUE
					try{
						if (nviewComp.isDateComponent() || nviewComp.isDateTimeComponent() || nviewComp.isTimeComponent()) {
							expressionVal = reference.getExternal().validateAndGetValue(nviewComp, expressionVal, true, false);
						}
						//to handle datetime in look up
						if(nviewComp.isLookup()){
							// From here on refNView points at the lookup's referenced view for the
							// rest of this call, so the table names passed to buildFinalCriteria
							// and the component lookups in the column-versus-column checks use
							// that view, not the one passed in.
							refNView=nviewComp.getRefNView();
							NViewComponent refComp = refNView.getNViewCompDetail(nviewComp.getRefNViewComp());
							if(refComp.isDateTimeComponent()){
								if (expressionVal instanceof List) {
	                                List<Object> temp=new ArrayList<>();
	                                for(Object eachElement : ((List)expressionVal))
	                                {
	                                    Object validatedValue=reference.getExternal().validateAndGetValue(refComp, eachElement, true, false);
	                                    temp.add(validatedValue);
	                                }
	                                expressionVal=temp;
	                            }
	                            else{
	                                expressionVal = reference.getExternal().validateAndGetValue(refComp, expressionVal, true, false);
	                            }
							}
						}
						//Checks whether this field is a value encrypted field or not. If it is then encrypts the existing value so that
						//it can match with already encrypted data.
						if(nviewComp.getIsEncrypted() && !nviewComp.isDateComponent() && !nviewComp.isDateTimeComponent() && !nviewComp.isTimeComponent()) {
							try {
								String tableName = nviewComp.getNView().getTableName();
								String columnName = nviewComp.getColumnName();
								String dataType = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getDataType();
								expressionVal = DTTransformationUtil.transform(tableName, columnName, expressionVal, dataType);
							} catch (Exception e) {
								LOGGER.log(Level.SEVERE,"Unable to encrypt field value {0} for column  {1}", new Object[]{expressionVal, nviewComp.getDisplayName()});
							}
						}
					}catch(Exception e){
						LOGGER.log(Level.INFO,"Unable to type cast {0} to {1} based on the field type", new Object[]{expressionVal.getClass(), delugeDataType});
					}
				}
				}
			}catch(ParseException e){
				LOGGER.log(Level.INFO,"Unable to type cast {0} to  {1}", new Object[]{expressionVal.getClass(), delugeDataType});
			}
			logInvalidRangeOperator(nviewComp, criteriaTree.getText(), expressionVal);
			if(nviewComp.getComponentType() == 38){
				LOGGER.log(Level.SEVERE , "RECORD_STATUS FIELD USED IN NORMAL CRITEIRIA :::: SCOPE ID - {0}",getReference().getSystemProperties().getAdminZuID().toString());
			}
			
			if (expressionVal instanceof List) {
				String oprStr = criteriaTree.getText();
			if(((nviewComp.isMultiSelectComponent())|| (nviewComp.isMultiSelectUsersField())) && ((!oprStr.equalsIgnoreCase("in")) && (!oprStr.equalsIgnoreCase("NOT_IN")))){
				LOGGER.log(Level.SEVERE, "Invalid Operator used with MultiSelect field in criteria:::operator={0} ",new Object[]{oprStr});
			}
				// Equality operators on a list value are rewritten: "=", "==" and "is" become
				// "in", while "IS_NOT" and "!=" become "NOT_IN". Any other operator text is kept
				// as it is.
				oprStr = (!oprStr.equals("=") && !oprStr.equals("==")) && !oprStr.equals("is") ? (!oprStr.equals("IS_NOT") && !oprStr.equals("!=")) ? oprStr : "NOT_IN" : "in";
				try{
				// An empty list turns into a null check: "in" becomes "is" and "NOT_IN" becomes
				// "IS_NOT", with a null value. For example, field in {} ends up as field is null.
				if(((oprStr.equalsIgnoreCase("in")) || (oprStr.equalsIgnoreCase("NOT_IN"))) && (expressionVal != null) && ((List)expressionVal).size()==0) {
					oprStr = oprStr.equalsIgnoreCase("in") ? "is" : "IS_NOT";
					expressionVal=null;
					LOGGER.log(Level.SEVERE, "Criteria with empty list operand  :: FileID ={0} :: AppID = {1} :: CompID = {2} :: CompName ={3} :: oprStr = {4}", new Object[]{reference.getFileID(), appID, nviewComp.getComponentID(), nviewComp.getLinkName(), oprStr});
				}
				// Null elements cannot go into an IN list, so they are split off into a separate
				// null check. "in" becomes (in non-nulls) or (is null), and "NOT_IN" becomes (not
				// in non-nulls) and (is not null). This split is skipped when
				// isCPAFetchCriteriaFormerEnabled is true.
				if((oprStr.equalsIgnoreCase("in") || oprStr.equalsIgnoreCase("NOT_IN")) && expressionVal != null && ((List)expressionVal).contains(null) && !getReference().getExternal().isCPAFetchCriteriaFormerEnabled()) {
					// The list is copied so that removing nulls leaves expressionVal untouched.
					// Because cri is set here, the later build at the cri == null check is
					// skipped.
					List exprValList = new ArrayList<>((List) expressionVal);
					exprValList.removeIf(Objects::isNull);
					
					String nullOperator = oprStr.equalsIgnoreCase("in") ? "is" : "IS_NOT";
					int nullOpr = QueryUtil.getCriteriaOperator(nullOperator);
					
					if(exprValList.size() != 0 && !exprValList.isEmpty()) {
						LOGGER.log(Level.SEVERE,"Criteria with null values in RHS :: CompID = {0} :: CompName = {1} :: oprStr = {2}", new Object[] {nviewComp.getComponentID(),	nviewComp.getLinkName(), oprStr });
						
						int oper = QueryUtil.getCriteriaOperator(oprStr);
						Criteria leftCri = getReference().getExternal().buildFinalCriteria(columnObj, exprValList, nviewComp, refNView.getTableName(), oper, criteriaContext, parentComp); 							
						Criteria rightCri = getReference().getExternal().buildFinalCriteria(columnObj, null, nviewComp, refNView.getTableName(), nullOpr, criteriaContext, parentComp); 							
						
						cri = oprStr.equalsIgnoreCase("NOT_IN") ? leftCri.and(rightCri) : leftCri.or(rightCri);
					} else {
						LOGGER.log(Level.SEVERE,"Criteria with only null values in RHS :: CompID = {0} :: CompName = {1} :: oprStr = {2}", new Object[] {nviewComp.getComponentID(),	nviewComp.getLinkName(), oprStr });
						
						cri = getReference().getExternal().buildFinalCriteria(columnObj, null, nviewComp, refNView.getTableName(), nullOpr, criteriaContext, parentComp); 
					}
				} 
				// With the limitation flag on, "in" on a multi-select field with more than six
				// values is filed as error 102.
				if(isCPACriteriaLimitationsEnabled && (nviewComp.isMultiSelectComponent() || nviewComp.isMultiSelectUsersField()) && oprStr.equals("in") && expressionVal != null && (((List) expressionVal).size() > 6)) {
					LOGGER.log(Level.SEVERE, "in operator used with list in mickey > 6   ::: size of list = {0} :: Value = {1,e}  :: FileID ={2} :: AppID = {3} :: CompID = {4} :: CompName ={5} ::", new Object[]{((List) expressionVal).size(), expressionVal.toString(), reference.getFileID(), appID, nviewComp.getComponentID(), nviewComp.getLinkName()});
					ErrorConstants.fileError(102, "msVSlistInFetchFieldCritRestr", "msVSlistInFetchFieldCritRestr", new String[] {}, fieldTree.getLine());
				}
				else if ((nviewComp.isMultiSelectComponent() || nviewComp.isMultiSelectUsersField()) && oprStr.equals("NOT_IN")){
					LOGGER.log(Level.SEVERE,"::Criteria::MultiSelect::NOT IN::");
				}
				if(expressionVal != null && (expressionVal == null || !((List)expressionVal).isEmpty())){
					if(oprStr.equals("in") && ((List)expressionVal).contains(null)) {
						LOGGER.log(Level.SEVERE,"::: [CASE 1] :: FIELD IN {NULL, Choice1, Choice2}:::");
					}
				}
				else {
					LOGGER.log(Level.SEVERE,"::: rightexpval is empty {0}:::", new Object[]{oprStr});
				}
				}
				catch(Exception e){
					LOGGER.log(Level.INFO,"::Criteria::MultiSelect::Exception:::");
					if(e instanceof ExecutionException)
					{
						throw (ExecutionException)e;
					}
				}
				// The operator code comes from oprStr after the list rewrites, not from the tree
				// text.
				int oper = QueryUtil.getCriteriaOperator(oprStr);
				if(loggerPurpose)
				{
					LOGGER.log(Level.SEVERE, "::Criteria::MultiSelectDotMultiselect::List:{0}::{1}", new Object[]{oper,oprStr});
				}
				if (cri == null) {
					cri = getReference().getExternal().buildFinalCriteria(columnObj, expressionVal, nviewComp, refNView.getTableName(), oper, criteriaContext, parentComp); 
				}
			}
			if (cri == null) {
				int oper= QueryUtil.getCriteriaOperator(criteriaTree.getText());
				if (loggerPurpose){
					LOGGER.log(Level.SEVERE, "::Criteria::MultiSelectDotMultiselect:::{0}::{1}", new Object[]{oper,criteriaTree.getText()});
				}
				// The column-versus-column checks only log or file errors. The criteria itself is
				// still built below from the Column value.
				if (expressionVal instanceof Column) {
					LOGGER.log(Level.SEVERE,"::Criteria::Column Vs Column:::{0}", oper);
					NViewComponent fieldnviewCompDetail = null;
					NViewComponent exprnviewCompDetail = null;
					boolean isMultiSelect = false;
					try {
						if (fieldTree.getType() == 191) {
							// For a type 191 tree the ID is read from its first child. For a
							// lookup it is read from the grandchild within the referenced view.
							fieldnviewCompDetail = refNView.getNViewCompDetail(Long.valueOf(fieldTree.getChild(0).getText()));
							if(fieldnviewCompDetail.isLookup()){
								NView refNViewTemp = fieldnviewCompDetail.getRefNView();
								fieldnviewCompDetail = refNViewTemp.getNViewCompDetail(Long.valueOf(fieldTree.getChild(0).getChild(0).getText()));
							}
						} else {
							if (fieldTree.getType() == 815) {
								fieldnviewCompDetail = refNView.getNViewCompDetail(Long.valueOf(fieldTree.getText()));
							}
						}
							
						if (expression.getType() == 815 && refNView.hasNViewComp(Long.valueOf(expression.getText()))) {
							exprnviewCompDetail = refNView.getNViewCompDetail(Long.valueOf(expression.getText()));
						}
						if (isCPACriteriaLimitationsEnabled && fieldnviewCompDetail !=null && ((fieldnviewCompDetail.isMultiSelectComponent() || fieldnviewCompDetail.isMultiSelectUsersField())) && (exprnviewCompDetail != null && (exprnviewCompDetail.isMultiSelectComponent() || exprnviewCompDetail.isMultiSelectUsersField()))){
							isMultiSelect=true;
							String opr = criteriaTree.getText();
							LOGGER.log(Level.SEVERE,"::Criteria::MultiSelect_Field Vs MultiSelect_Field:::{0}::Operator={1} :: FileID ={2} :: AppID = {3} :: LComp= {4}::{5} RComp={6}::{7} ::", new Object[]{oper,criteriaTree.getText(), reference.getFileID(), appID,fieldnviewCompDetail.getComponentID(),fieldnviewCompDetail.getLinkName(),exprnviewCompDetail.getComponentID(),exprnviewCompDetail.getLinkName()});
							// For multi-select against multi-select, only "IS", "==", "!=" and
							// operators containing ">" or "<" are filed as errors.
							if(opr.equalsIgnoreCase("IS") || opr.equals("==") || opr.equals("!=") || opr.contains(">") || opr.contains("<")){
								ErrorConstants.fileError(102, "msVSmsInFetchFieldCritRestr", "msVSmsInFetchFieldCritRestr", new String[] {}, fieldTree.getLine());
							}
						}
						else if (isCPACriteriaLimitationsEnabled && fieldnviewCompDetail !=null && (fieldnviewCompDetail.isMultiSelectComponent() || fieldnviewCompDetail.isMultiSelectUsersField()) && (exprnviewCompDetail != null && (exprnviewCompDetail.isSingleSelectComponent() || exprnviewCompDetail.isInlineComponent()))){
							LOGGER.log(Level.SEVERE,"::Criteria::MultiSelect_Field Vs SingleSelect_Field:::{0}::Operator={1} :: FileID ={2} :: AppID = {3} :: LComp= {4}::{5} RComp={6}::{7} ::", new Object[]{oper,criteriaTree.getText(), reference.getFileID(), appID,fieldnviewCompDetail.getComponentID(),fieldnviewCompDetail.getLinkName(),exprnviewCompDetail.getComponentID(),exprnviewCompDetail.getLinkName()});
							ErrorConstants.fileError(102, "msVSssInFetchFieldCritRestr", "msVSssInFetchFieldCritRestr", new String[] {}, fieldTree.getLine());
						}
						else if (isCPACriteriaLimitationsEnabled && fieldnviewCompDetail !=null && (fieldnviewCompDetail.isSingleSelectComponent() || fieldnviewCompDetail.isInlineComponent()) && (exprnviewCompDetail != null && (exprnviewCompDetail.isMultiSelectComponent() || exprnviewCompDetail.isMultiSelectUsersField()))){
							LOGGER.log(Level.SEVERE,"::Criteria::MultiSelect_Field Vs SingleSelect_Field:::{0}::Operator={1} :: FileID ={2} :: AppID = {3} :: LComp= {4}::{5} RComp={6}::{7} ::", new Object[]{oper,criteriaTree.getText(), reference.getFileID(), appID,fieldnviewCompDetail.getComponentID(),fieldnviewCompDetail.getLinkName(),exprnviewCompDetail.getComponentID(),exprnviewCompDetail.getLinkName()});
							ErrorConstants.fileError(102, "msVSssInFetchFieldCritRestr", "msVSssInFetchFieldCritRestr", new String[] {}, fieldTree.getLine());
						}
						else if(isCPACriteriaLimitationsEnabled && (fieldnviewCompDetail !=null && fieldnviewCompDetail.isGroupField())&& (exprnviewCompDetail != null && exprnviewCompDetail.isGroupField())){
							LOGGER.log(Level.SEVERE,"::Criteria::Group_Field in both right and left expressions:::::Operator={0} :: FileID ={1} :: AppID = {2} :: LComp= {3}::{4} RComp={5}::{6} ::",new Object[]{criteriaTree.getText(), reference.getFileID(), appID,fieldnviewCompDetail.getComponentID(),fieldnviewCompDetail.getLinkName(),exprnviewCompDetail.getComponentID(),exprnviewCompDetail.getLinkName()});
							if(fieldnviewCompDetail.getComponentID()==exprnviewCompDetail.getComponentID()){
								LOGGER.log(Level.SEVERE,"::Criteria::Same Group_Field in both right and left expressions:::Operator={0} :: FileID ={1} :: AppID = {2} :: LComp= {3}::{4} RComp={5}::{6} ::",new Object[]{criteriaTree.getText(), reference.getFileID(), appID,fieldnviewCompDetail.getComponentID(),fieldnviewCompDetail.getLinkName(),exprnviewCompDetail.getComponentID(),exprnviewCompDetail.getLinkName()});
							}
							ErrorConstants.fileError(102, "gfVSgfInFetchFieldCritRestr", "gfVSgfInFetchFieldCritRestr", new String[] {}, fieldTree.getLine());	
						}
						
						if(columnObj.getColumnName().equals(((Column)expressionVal).getColumnName())){
							LOGGER.log(Level.SEVERE,"::Criteria::Same Column in both right and left expressions:::");
							if(isMultiSelect && (fieldnviewCompDetail.getComponentID() == exprnviewCompDetail.getComponentID())){
								LOGGER.log(Level.SEVERE,"::Criteria::Same MultiSelect_Field in both right and left expressions:::");
							}
							else if(isMultiSelect){
								LOGGER.log(Level.SEVERE,"::Criteria::Different MultiSelect_Field in both right and left expressions:::");
							}
						}
						else{
							LOGGER.log(Level.SEVERE,"::Criteria::Different Columns in both right and left expressions:::");
							if(isMultiSelect){
								LOGGER.log(Level.SEVERE,"::Criteria::Different Type of MultiSelect_Field in both right and left expressions:::");
							}
						}
					}
					catch (Exception e){
						if(e instanceof ExecutionException)
						{
							throw (ExecutionException)e;
						}
					}
				}
				cri = getReference().getExternal().buildFinalCriteria(columnObj, expressionVal, nviewComp, refNView.getTableName(), oper, criteriaContext, parentComp);
			}
			// The negation is applied last, so it also covers the date ranges and the null-split
			// criteria built above.
			cri = isNegate ? cri.negate() : cri;
		}
		// The flag is cleared on every return, including nested calls for and/or. A flag set
		// before the call therefore stops applying after the first nested criteria.
		loggerPurpose=false;
		return cri;
	}

}
