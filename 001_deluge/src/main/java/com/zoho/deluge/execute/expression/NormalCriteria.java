/*
 * Builds a query Criteria for a single comparison between a form field and a value. getCriteria
 * first resolves the right operand to a column, a special variable, a current form field value or
 * an evaluated result, and looks up the left field's component and column. It then reshapes the
 * value for that field: user and link lookups become IDs, dates become day ranges, and values are
 * type-cast, validated and encrypted as the field needs. List values become "in"/"NOT_IN"
 * criteria, with separate handling for empty lists and null members, and column-against-column
 * comparisons are checked against multi-select and group-field restrictions. The criteria is built
 * through the referencer's external helper and negated last when requested.
 */
package com.zoho.deluge.execute.expression;

import com.adventnet.db.adapter.DTTransformationUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.QueryUtil;
import com.zoho.deluge.util.DataTypesUtil;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.util.OperatorConstants;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

/**
 * Criteria leaf of kind NORMAL_CRITERIA, whose left side is a field expression and whose right
 * side is a value expression; getCriteria is the only inherited method it overrides.
 */
public class NormalCriteria<L,R>  extends FetchCriteria<L,R> {

	public NormalCriteria(L left, R right, String operator) {
		super(left, right, operator,FetchCriteriaType.NORMAL_CRITERIA);
	}

	/**
	 * Starts with null left, right and operator, and getCriteria dereferences all three, so they
	 * must be set before it runs.
	 */
	protected NormalCriteria(){
		super(null,null,null,FetchCriteriaType.NORMAL_CRITERIA);
	}

	/**
	 * Builds the criteria for "left field <operator> right value". qry and criteriaContext are
	 * passed to column construction, and criteriaContext also picks the link-field handling
	 * (DELUGE resolves IDs, FILTER finds a parent component). isLeftExpr is not read here.
	 */
	@Override
	public Criteria getCriteria(NView refNView,Query qry,boolean isLeftExpr, boolean isNegate, CriteriaUtil.CriteriaContext criteriaContext,ExecutionContext executionContext) {

		ExecutionReferencer reference =executionContext.getReference();
		// appID is null when there is no runtime app and is only used in log arguments.
		Long appID =(reference.getRunTimeApp() !=null)?reference.getRunTimeApp().getAppID():null;
		// This flag gates the list-size, multi-select and group-field restriction errors further
		// down.
		boolean iscpaCriteriaLimitationsEnabled=executionContext.isCpaCriteriaLimitationsEnabled();

		Criteria cri =null;

		DelugeExpression rightExpression =(DelugeExpression) getRight();
		NViewComponent nviewComp = null;
		Object expressionVal = null; 
		// A reference ID that names a field of refNView becomes a Column, which leads to the
		// column-against-column path. Otherwise a special variable is tried, then the runtime
		// form's field value; if none of these matches, the value stays null.
		if(rightExpression instanceof NoChildExpression) {
			if(rightExpression instanceof ReferenceIDExpression) {
				ReferenceIDExpression expression = (ReferenceIDExpression) rightExpression;
				if(refNView.hasNViewComp(Long.valueOf(((ReferenceIDExpression) rightExpression).getText()))) { 
					expressionVal = ExpressionUtil.constructColumnObj(qry, refNView, rightExpression, Boolean.TRUE,criteriaContext, executionContext);	
				}
				else if(reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable(Long.valueOf(expression.getText()))){
					expressionVal = reference.getSpecialVariableFactory().getSpecialVariable(Long.valueOf(expression.getText())).getSpecialValue();
				} 
				else if(reference.getRunTimeForm()!=null) {
					LOGGER.log(Level.SEVERE, ":::criteria:::getCurrentFieldValue:::");
					expressionVal = ExpressionUtil.getFieldValue(Long.valueOf(expression.getText()), reference);	
				}
			}
			else  {
				expressionVal = rightExpression.evaluate(executionContext);				
			}	
		} else {
			expressionVal = rightExpression.evaluate(executionContext);			
		}

	     DataTypes.DelugeType delugeDataType ;
		DelugeExpression leftExpression =(DelugeExpression) getLeft();

		// The left side must be a DotExpression or a ReferenceIDExpression; any other type fails
		// the cast. delugeDataType starts as the field's declared type and may later be replaced
		// by the value's own type.
		if(leftExpression instanceof DotExpression) {
			nviewComp = ExpressionUtil.getNViewComponent(leftExpression, refNView);
			delugeDataType = DataTypes.DelugeType.fromStringType(nviewComp.getDataType());
		} else {
			nviewComp = refNView.getNViewCompDetail(Long.valueOf(((ReferenceIDExpression)leftExpression).getText()));
			String strDataType =nviewComp.getDataType();
			delugeDataType =DataTypes.DelugeType.fromStringType(strDataType);
		}
		// This one column object is used by every criteria built below.
		Column columnObj = ExpressionUtil.constructColumnObj(qry, refNView, leftExpression, Boolean.TRUE,criteriaContext, executionContext);
		NViewComponent parentComp =null;
		// User-lookup fields map the value to user IDs. A null value takes the whole returned
		// list. A non-empty list that resolves to nothing gets INVALID_USER_NAME, so it is not
		// treated as an empty list, which the list step would turn into a null test. A single
		// value takes the first ID, or the placeholder if none was found.
		if (nviewComp.isSystemLookup()) {
			List val = reference.getExternal().getUserIDs(this, Boolean.valueOf(true),expressionVal, nviewComp);
			if(expressionVal == null) {
				expressionVal = val;
			}
			else if(expressionVal instanceof List){
				if(val.isEmpty() && !((List) expressionVal).isEmpty()) {
					val.add(OperatorConstants.INVALID_USER_NAME);
				}
				expressionVal = val;
			}
			else {
				expressionVal = val.isEmpty()?OperatorConstants.INVALID_USER_NAME:val.get(0);
			}
		}
		else if(nviewComp.isLinkField()) {
			// Only the DELUGE context with a non-null value resolves link IDs. An unresolved or
			// failing lookup becomes INVALID_OPTION_ID, wrapped in a list when the input was a
			// list, so the value keeps its list or single shape.
			if(CriteriaUtil.CriteriaContext.DELUGE.equals(criteriaContext) && expressionVal!=null) {
				try {
					List val = reference.getExternal().getLinkFieldIDs(expressionVal,nviewComp,refNView.getFormID());
					expressionVal = (expressionVal instanceof List) ? (val.isEmpty()?Arrays.asList(OperatorConstants.INVALID_OPTION_ID):val ):(val.isEmpty()?OperatorConstants.INVALID_OPTION_ID:val.get(0));
				}catch(Exception e){
					LOGGER.log(Level.SEVERE,"Unable to resolve link field value to ID",e);
					expressionVal = (expressionVal instanceof List) ? Arrays.asList(OperatorConstants.INVALID_OPTION_ID) : OperatorConstants.INVALID_OPTION_ID;
					
				}
			}
			else if(CriteriaUtil.CriteriaContext.FILTER.equals(criteriaContext)) {
				parentComp = getParentNViewComponent(leftExpression,refNView,executionContext.getReference());
			}
		}

		try {
			// Column values and fields with no known type skip all the conversions that follow.
			expressionVal = ExpressionUtil.getFetchVal(expressionVal,reference);
			if(!(expressionVal instanceof Column) && delugeDataType != null) {
				// An empty string compared with a non-string field is only logged; the value
				// passes through unchanged.
				if( nviewComp!=null && (expressionVal instanceof String && ((String)expressionVal).isEmpty() && !DataTypes.DelugeType.STRING.getTypeAsString().equals(nviewComp.getDataType()))){				
					LOGGER.log(Level.SEVERE, "Empty Value in RHS and Non-Textual Field in LHS :: Field Type :: {0}",nviewComp.getDataType());
				}
				// LIST fields compare against lists, so a single value is wrapped: "x" becomes
				// ["x"], which then takes the list path below.
				if (delugeDataType == DataTypes.DelugeType.LIST && !(expressionVal instanceof List)) {
					//Handling for List values[] eg:- mail_1 list
					List temp= new ArrayList<>();
					temp.add(expressionVal);
					expressionVal = temp;
				}
				else if(expressionVal instanceof Boolean) {
					expressionVal = ((Boolean)expressionVal) ? 1 : 0 ;
				}	
				else if(expressionVal instanceof Date && nviewComp.isDateTimeComponent() && (getOperator().equals(">") || QueryUtil.getCriteriaOperator(getOperator()) == 0 || QueryUtil.getCriteriaOperator(getOperator()) == 1)) {
					Date dt = (Date) expressionVal;
					Timestamp time1 = new Timestamp(dt.getTime());
					try {
						time1 = (Timestamp) reference.getExternal().validateAndGetValue(nviewComp, time1,true,false);
					}catch(Exception e) {
						LOGGER.log(Level.INFO,"Unable to convert Date {0}",e.getMessage());
					}
					expressionVal = new Timestamp(time1.getTime()+86400000l);
					if(!getOperator().equals(">")) {
						cri = reference.getExternal().getProperCriteria(columnObj, time1, QueryUtil.getCriteriaOperator(">=")).and(reference.getExternal().getProperCriteria(columnObj, expressionVal, QueryUtil.getCriteriaOperator("<")));
						if(QueryUtil.getCriteriaOperator(getOperator()) == 1) {
							cri = cri.negate();
						}
					}
				} 
				else if(expressionVal instanceof Timestamp && nviewComp.isDateComponent() && (QueryUtil.getCriteriaOperator(getOperator()) == 0 || QueryUtil.getCriteriaOperator(getOperator()) == 1)) {
					try {
						expressionVal = reference.getExternal().validateAndGetValue(nviewComp, expressionVal,true,false);
					}catch(Exception e) {
						LOGGER.log(Level.SEVERE,"Unable to convert TimeStamp to Date :: {0}",e.getMessage());
					}
					cri = reference.getExternal().getProperCriteria(columnObj, expressionVal, QueryUtil.getCriteriaOperator("="));
					if(QueryUtil.getCriteriaOperator(getOperator()) == 1) {
						cri =cri.negate();
					}
				}
				else {
					if(expressionVal != null) {
					// When the value's type differs from the field's, except NVIEW, the value's
					// type becomes the cast target. For example, a DECIMAL value against a BIGINT
					// field is cast to DECIMAL, not truncated.
					DataTypes.DelugeType delugeValType = DataTypes.DelugeType.getDataType(expressionVal);
					if(delugeDataType == DataTypes.DelugeType.BIGINT && delugeValType == DataTypes.DelugeType.DECIMAL) {
						LOGGER.log(Level.SEVERE, "DECIMAL in RHS and BIGINT Field in LHS");
					}
					if(delugeValType !=null && !delugeValType.equals(DataTypes.DelugeType.NVIEW) && !delugeValType.getTypeAsString().equals(delugeDataType.getTypeAsString())) {
						delugeDataType = delugeValType;}

					Object originalVal = expressionVal;
					expressionVal = DataTypesUtil.typeCast(expressionVal, delugeDataType,reference);
					//For PageParam/ZohoDatetime comparison
								  try {
									  // These checks only log. originalVal is compared to see
									  // whether the cast changed the value, and any exception here
									  // is swallowed.
									  if(expressionVal.equals("") && (DataTypes.DelugeType.BIGINT.getTypeAsString().equals(nviewComp.getDataType())||DataTypes.DelugeType.DECIMAL.getTypeAsString().equals(nviewComp.getDataType()))){
										  LOGGER.log(Level.SEVERE,"::PAGE PARAM AUTO TYPE CASTING NEEDED:::");
									  }
									  if(!originalVal.equals(expressionVal)){
										  LOGGER.log(Level.SEVERE,"::TYPE CASTING NEEDED:::");
									  }
								  }catch(Exception e){
									  LOGGER.log(Level.SEVERE,"::TYPE CASTING NEEDED Exception:::");
								  } 
					}
					try {
						// Date, date-time and time fields have the value validated into the
						// field's storage form.
						if(nviewComp.isDateComponent() || nviewComp.isDateTimeComponent() || nviewComp.isTimeComponent()) {
							expressionVal = reference.getExternal().validateAndGetValue(nviewComp, expressionVal,true,false);
						}
						// For lookups, refNView is reassigned to the looked-up view, which also
						// changes the table name passed to buildFinalCriteria below. When the
						// referenced field is date-time, each list element is validated against
						// it.
						if(nviewComp.isLookup()) {
							refNView = nviewComp.getRefNView();
							NViewComponent refComp = refNView.getNViewCompDetail(nviewComp.getRefNViewComp());
							if(refComp.isDateTimeComponent()) {
								if(expressionVal instanceof List) {
									List<Object> temp =new ArrayList<>();
									for(Object eachElement :(List<Object>)expressionVal) {
										Object validatedValue = reference.getExternal().validateAndGetValue(refComp,eachElement,true,false);
										temp.add(validatedValue);
									}
									expressionVal = temp;
								}
								else {
									expressionVal = reference.getExternal().validateAndGetValue(refComp, expressionVal,true,false);
								}
							}}
						// Encrypted non-date fields have the value transformed using the column's
						// data type from table metadata, so it compares against the stored form.
						// On failure the value stays untransformed.
						if(nviewComp.getIsEncrypted() && !(nviewComp.isDateComponent()||nviewComp.isDateTimeComponent() || nviewComp.isTimeComponent())) {
							try {
								String tableName = nviewComp.getNView().getTableName();
								String columnName = nviewComp.getColumnName();
								String dataType = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getDataType();
								expressionVal = DTTransformationUtil.transform(tableName,columnName, expressionVal, dataType);
							}catch(Exception e) {
								LOGGER.log(Level.SEVERE,"Unable to encrypt field value {0} for column  {1}",new Object[]{expressionVal,nviewComp.getDisplayName()});
							}
						}
					}catch(Exception e) {
						LOGGER.log(Level.INFO,"Unable to type cast {0} to {1} based on the field type",new Object[]{expressionVal.getClass(),delugeDataType});
					}
				}}
		} catch (ParseException e) {
			LOGGER.log(Level.INFO,"Unable to type cast {0} to  {1}",new Object[]{expressionVal.getClass(),delugeDataType});
		}
		ExpressionUtil.displayLogs(getOperator(),nviewComp.isMultiSelectComponent(), expressionVal);
		// Component type 38 is only logged; the criteria is still built.
		if(nviewComp.getComponentType().intValue() == 38) {
			LOGGER.log(Level.SEVERE, "RECORD_STATUS FIELD USED IN NORMAL CRITEIRIA :::: SCOPE ID - {0}",reference.getSystemProperties().getAdminZuID().toString());
		}
		if(expressionVal instanceof List) {
			String oprStr = getOperator();	
			boolean isMultiSelectField = nviewComp.isMultiSelectComponent() || nviewComp.isMultiSelectUsersField();
			// Lists are compared with "in"/"NOT_IN": "is", "=" and "==" map to "in", "IS_NOT" and "!=" to "NOT_IN".
			if(isMultiSelectField && !oprStr.equalsIgnoreCase("in") && !oprStr.equalsIgnoreCase("NOT_IN")) {
				LOGGER.log(Level.SEVERE, "Invalid Operator used with MultiSelect field in criteria:::operator={0} ", new Object[] { oprStr});
			}
			oprStr = (oprStr.equals("=") || oprStr.equals("==") || oprStr.equals("is")) ? "in" : (oprStr.equals("IS_NOT") || oprStr.equals("!=")) ? "NOT_IN" : oprStr;

			try {
				// An empty list with "in" becomes an "is" null test, and with "NOT_IN" an "IS_NOT"
				// null test. expressionVal is set to null, so the null-member split below is
				// skipped.
				if((oprStr.equalsIgnoreCase("in") || oprStr.equalsIgnoreCase("NOT_IN")) && expressionVal != null  && ((List)expressionVal).size() == 0) {
					oprStr = (oprStr.equalsIgnoreCase("in")) ? "is" : "IS_NOT";
					expressionVal = null;
					LOGGER.log(Level.SEVERE,"Criteria with empty list operand  :: FileID ={0} :: AppID = {1} :: CompID = {2} :: CompName ={3} :: oprStr = {4}",new Object[]{reference.getFileID(), appID,nviewComp.getComponentID(),nviewComp.getLinkName(),oprStr});
				}
				// Null entries in the list are matched through a separate "is"/"IS_NOT" criteria.
				if((oprStr.equalsIgnoreCase("in") || oprStr.equalsIgnoreCase("NOT_IN")) && expressionVal != null  && ((List)expressionVal).contains(null) && !reference.getExternal().isCPAFetchCriteriaFormerEnabled()) {
					List exprValList = new ArrayList((List)expressionVal);
					exprValList.removeIf(Objects::isNull);
					String nullOperator = (oprStr.equalsIgnoreCase("in")) ? "is" : "IS_NOT";
					int nullOpr = QueryUtil.getCriteriaOperator(nullOperator);
					if(exprValList.size() != 0 && !exprValList.isEmpty()) {
						LOGGER.log(Level.SEVERE,"Criteria with null values in RHS :: CompID = {0} :: CompName = {1} :: oprStr = {2}",new Object[]{nviewComp.getComponentID(),nviewComp.getLinkName(),oprStr});
						int oper = QueryUtil.getCriteriaOperator(oprStr);
						Criteria leftCri = reference.getExternal().buildFinalCriteria(columnObj, exprValList, nviewComp, refNView.getTableName(), oper,criteriaContext,parentComp);
						Criteria rightCri = reference.getExternal().buildFinalCriteria(columnObj, null, nviewComp, refNView.getTableName(), nullOpr,criteriaContext,parentComp);
						cri = oprStr.equalsIgnoreCase("NOT_IN") ? leftCri.and(rightCri) : leftCri.or(rightCri);
					}
					else {
						LOGGER.log(Level.SEVERE,"Criteria with only null values in RHS :: CompID = {0} :: CompName = {1} :: oprStr = {2}",new Object[]{nviewComp.getComponentID(),nviewComp.getLinkName(),oprStr});
						cri = reference.getExternal().buildFinalCriteria(columnObj, null, nviewComp, refNView.getTableName(), nullOpr,criteriaContext,parentComp);
					}

				}

				// With the flag on, a multi-select field with "in" and more than 6 items files
				// error 102.
				if(iscpaCriteriaLimitationsEnabled && isMultiSelectField && oprStr.equals("in") && expressionVal != null && ((List)expressionVal).size() > 6) {
					LOGGER.log(Level.SEVERE,"in operator used with list in mickey > 6   ::: size of list = {0} :: Value = {1,e}  :: FileID ={2} :: AppID = {3} :: CompID = {4} :: CompName ={5} ::",new Object[]{((List)expressionVal).size(),expressionVal.toString(),reference.getFileID(),appID,nviewComp.getComponentID(),nviewComp.getLinkName()});
					ErrorConstants.fileError(102, "msVSlistInFetchFieldCritRestr", "msVSlistInFetchFieldCritRestr", leftExpression.getLine());
				}
				else if(isMultiSelectField && oprStr.equals("NOT_IN") ) {
					LOGGER.log(Level.SEVERE, "::Criteria::MultiSelect::NOT IN::");
				}
				if (expressionVal != null && !((List) expressionVal).isEmpty()) {
					if (oprStr.equals("in") && ((List)expressionVal).contains(null)) {
						LOGGER.log(Level.SEVERE, "::: [CASE 1] :: FIELD IN {NULL, Choice1, Choice2}:::");
					}
				} else {
					LOGGER.log(Level.SEVERE, "::: rightexpval is empty {0}:::", new Object[]{oprStr});
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO,"::Criteria::MultiSelect::Exception:::");//No I18N
				if (e instanceof ExecutionException) {
					throw (ExecutionException) e;
				}
			}
			int oper = QueryUtil.getCriteriaOperator(oprStr);
			if(executionContext.getIsLoggerPurpose()) {
				LOGGER.log(Level.SEVERE,"::Criteria::MultiSelectDotMultiselect::List:{0}::{1}",new Object[]{oper,oprStr});
			}
			// Builds with the mapped operator unless the null split already did. After the
			// empty-list case, this is a null value with "is" or "IS_NOT".
			if(cri == null){
				cri = reference.getExternal().buildFinalCriteria(columnObj, expressionVal, nviewComp, refNView.getTableName(), oper,criteriaContext,parentComp);
			}
		}
		
		// Reached only for non-list values not already handled by the date branches, and uses the
		// original operator.
		if(cri == null) {
			int oper = QueryUtil.getCriteriaOperator(getOperator());
			if(executionContext.getIsLoggerPurpose()) {
				LOGGER.log(Level.SEVERE,"::Criteria::MultiSelectDotMultiselect:::{0}::{1}",new Object[]{oper,getOperator()});
			}
			// Both field components are resolved only to enforce restrictions and to log; the
			// criteria is still built by the same call below. A dotted left side that goes through
			// a lookup resolves to the component in the referenced view.
			if(expressionVal instanceof Column){
				LOGGER.log(Level.SEVERE,"::Criteria::Column Vs Column:::{0}",oper);
				NViewComponent fieldnviewCompDetail = null;
				NViewComponent exprnviewCompDetail = null;
				boolean isMultiSelect = false;
				try{
					if(leftExpression instanceof DotExpression){
						DotExpression.Member fieldNode =  ((DotExpression)leftExpression).getChild(0);
						fieldnviewCompDetail=refNView.getNViewCompDetail(Long.valueOf(fieldNode.getText()));
						if(fieldnviewCompDetail.isLookup()){
							NView refNViewTemp = fieldnviewCompDetail.getRefNView();
							fieldnviewCompDetail=ExpressionUtil.getNViewCompDetail(refNViewTemp, Long.valueOf(fieldNode.getChild(0).getText()));
						}
					}
					else if(leftExpression instanceof ReferenceIDExpression)
					{
						fieldnviewCompDetail = refNView.getNViewCompDetail(Long.valueOf(((ReferenceIDExpression)leftExpression).getText()));
					}
					if(rightExpression instanceof ReferenceIDExpression)
					{
						if(refNView.hasNViewComp(Long.valueOf(((ReferenceIDExpression) rightExpression).getText())))
							exprnviewCompDetail = refNView.getNViewCompDetail(Long.valueOf(((ReferenceIDExpression)rightExpression).getText()));
					}
					// With the flag on, each of these files error 102: multi-select against
					// multi-select with IS, ==, != or any operator containing > or <; multi-select
					// against single-select or inline on either side; and group field against
					// group field.
					if(iscpaCriteriaLimitationsEnabled && (fieldnviewCompDetail != null && (fieldnviewCompDetail.isMultiSelectComponent() || fieldnviewCompDetail.isMultiSelectUsersField())) && (exprnviewCompDetail != null && (exprnviewCompDetail.isMultiSelectComponent() || exprnviewCompDetail.isMultiSelectUsersField()))) {
						isMultiSelect=true;
						String opr = getOperator();
						LOGGER.log(Level.SEVERE,"::Criteria::MultiSelect_Field Vs MultiSelect_Field:::{0}::Operator={1} :: FileID ={2} :: AppID = {3} :: LComp= {4}::{5} RComp={6}::{7} ::",new Object[]{oper,getOperator(),reference.getFileID(),appID,fieldnviewCompDetail.getComponentID(),fieldnviewCompDetail.getLinkName(),exprnviewCompDetail.getComponentID(),exprnviewCompDetail.getLinkName()});
						if((opr.equalsIgnoreCase("IS") || opr.equals("==") || opr.equals("!=") || opr.contains(">") || opr.contains("<")))
							ErrorConstants.fileError(102, "msVSmsInFetchFieldCritRestr", "msVSmsInFetchFieldCritRestr", new String[] {}, leftExpression.getLine());
					}else if( iscpaCriteriaLimitationsEnabled && (fieldnviewCompDetail != null && (fieldnviewCompDetail.isMultiSelectComponent() || fieldnviewCompDetail.isMultiSelectUsersField())) && (exprnviewCompDetail != null && (exprnviewCompDetail.isSingleSelectComponent() || exprnviewCompDetail.isInlineComponent()))){
						LOGGER.log(Level.SEVERE,"::Criteria::MultiSelect_Field Vs SingleSelect_Field:::{0}::Operator={1} :: FileID ={2} :: AppID = {3} :: LComp= {4}::{5} RComp={6}::{7} ::",new Object[]{oper,getOperator(),reference.getFileID(),appID,fieldnviewCompDetail.getComponentID(),fieldnviewCompDetail.getLinkName(),exprnviewCompDetail.getComponentID(),exprnviewCompDetail.getLinkName()});
						ErrorConstants.fileError(102, "msVSssInFetchFieldCritRestr", "msVSssInFetchFieldCritRestr", new String[] {}, leftExpression.getLine());
					}else if( iscpaCriteriaLimitationsEnabled && (fieldnviewCompDetail != null && (fieldnviewCompDetail.isSingleSelectComponent() || fieldnviewCompDetail.isInlineComponent())) && (exprnviewCompDetail != null && (exprnviewCompDetail.isMultiSelectComponent() || exprnviewCompDetail.isMultiSelectUsersField()))){
						LOGGER.log(Level.SEVERE,"::Criteria::MultiSelect_Field Vs SingleSelect_Field:::{0}::Operator={1} :: FileID ={2} :: AppID = {3} :: LComp= {4}::{5} RComp={6}::{7} ::",new Object[]{oper,getOperator(),reference.getFileID(),appID,fieldnviewCompDetail.getComponentID(),fieldnviewCompDetail.getLinkName(),exprnviewCompDetail.getComponentID(),exprnviewCompDetail.getLinkName()});
						ErrorConstants.fileError(102, "msVSssInFetchFieldCritRestr", "msVSssInFetchFieldCritRestr", new String[] {}, leftExpression.getLine());
					}else if( iscpaCriteriaLimitationsEnabled && (fieldnviewCompDetail != null && (fieldnviewCompDetail.isGroupField())) && (exprnviewCompDetail != null && (exprnviewCompDetail.isGroupField()))){
						LOGGER.log(Level.SEVERE,"::Criteria::Group_Field in both right and left expressions:::::Operator={0} :: FileID ={1} :: AppID = {2} :: LComp= {3}::{4} RComp={5}::{6} ::",new Object[]{getOperator(),reference.getFileID(),appID,fieldnviewCompDetail.getComponentID(),fieldnviewCompDetail.getLinkName(),exprnviewCompDetail.getComponentID(),exprnviewCompDetail.getLinkName()});
						if(fieldnviewCompDetail.getComponentID() == exprnviewCompDetail.getComponentID()){
							LOGGER.log(Level.SEVERE,"::Criteria::Same Group_Field in both right and left expressions:::Operator={0} :: FileID ={1} :: AppID = {2} :: LComp= {3}::{4} RComp={5}::{6} ::",new Object[]{getOperator(),reference.getFileID(),appID,fieldnviewCompDetail.getComponentID(),fieldnviewCompDetail.getLinkName(),exprnviewCompDetail.getComponentID(),exprnviewCompDetail.getLinkName()});
						}
						ErrorConstants.fileError(102, "gfVSgfInFetchFieldCritRestr", "gfVSgfInFetchFieldCritRestr", new String[] {}, leftExpression.getLine());
					}

					// Comparing the column names only selects which log line is written.
					if(columnObj.getColumnName().equals(((Column)expressionVal).getColumnName())){
						LOGGER.log(Level.SEVERE,"::Criteria::Same Column in both right and left expressions:::");
						if(isMultiSelect && (fieldnviewCompDetail.getComponentID() == exprnviewCompDetail.getComponentID()))
							LOGGER.log(Level.SEVERE,"::Criteria::Same MultiSelect_Field in both right and left expressions:::");
						else if(isMultiSelect)
							LOGGER.log(Level.SEVERE,"::Criteria::Different MultiSelect_Field in both right and left expressions:::");
					}
					else{
						LOGGER.log(Level.SEVERE,"::Criteria::Different Columns in both right and left expressions:::");
						if(isMultiSelect)
							LOGGER.log(Level.SEVERE,"::Criteria::Different Type of MultiSelect_Field in both right and left expressions:::");
					}
				}catch(Exception e){
					if (e instanceof ExecutionException) {
						throw (ExecutionException) e;
					}
				}
			}
			cri = reference.getExternal().buildFinalCriteria(columnObj, expressionVal, nviewComp, refNView.getTableName(), oper,criteriaContext,parentComp);		
		}
		// Negation is applied last, on top of any negation above, so a negated day range becomes
		// positive again.
		cri = (isNegate)?cri.negate() :cri;
		return cri;
	}

	/**
	 * Returns the component named by the first member of a dotted expression when that member is a
	 * reference ID, and null otherwise. A parse or lookup failure is logged, error 100 is filed,
	 * and null is returned.
	 */
	private static NViewComponent getParentNViewComponent(DelugeExpression expression, NView refNView,ExecutionReferencer referencer) {
		NViewComponent parentNViewComp =null;
		if(expression instanceof DotExpression) {
			DotExpression.Member fieldNode =  ((DotExpression)expression).getChild(0);
			if(fieldNode.isReferenceID()) {
				String fieldLinkName =fieldNode.getText();
				try {
					parentNViewComp = refNView.getNViewCompDetail(Long.parseLong(fieldLinkName));
				}catch(Exception e) {
					LOGGER.log(Level.SEVERE,"Unable to load form fields while constructColumnObj for the form ",e);
					referencer.getResultant().fileError(100,"invalidCriteriaCause", "invalidCriteriaDet", expression.getLine());
				}
			}
		}
		return parentNViewComp;
	}

}
