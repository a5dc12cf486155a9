/*
 * Converts runtime values to Deluge types and to string or JSON form, pulling the date format,
 * time zones, 24-hour flag, list-bracket setting and datatype factory from the ExecutionReferencer
 * before passing the work to DataTypes. typeCast sends ValueInterface record references to
 * typeCastForNView, which turns their primary keys into column values (fetched through
 * TransactionUtil entity sets when needed) and feeds the resulting list back into typeCast.
 * typecastBasedOnNViewComp shapes a value to fit a form component: it unwraps collections, trims
 * single-select lists, casts list elements, and turns date components into SQL date types. The
 * three symbol-table getters fall back to null, null and true when the referencer has no symbol
 * table, so callers need not check for one.
 */
package com.zoho.deluge.util;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.execute.EvalFunction;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataTypesUtil {

    /**
     * Named after EvalFunction rather than this class, so these records appear under that logger.
     */
    public static Logger out = Logger.getLogger(EvalFunction.class.getName());
    public static final String FUNCTION_NAME = "FUNCTION_NAME";
    public static final String ARGUMENTS = "ARGUMENTS";
    public static final String ARGS_CNT = "ARGUMENTS_COUNT";
    public static final String IS_CUSTOM = "IS_CUSTOM";
    public static final String NAMESPACE = "NAMESPACE";
    public static final String APPLICATION = "APPLICATION";
    public static final String IS_URLFUNCTION = "IS_URLFUNCTION";
    public static final String IS_PACKEDFUNC = "IS_PACKEDFUNC";
    public static final String IS_CYPHERFUNC = "IS_CYPHERFUNC";
    public static final String IS_INVOKE_ACTION = "IS_INVOKE_ACTION";


    /**
     * Null cast to STRING yields the empty string, but null or "" for any other target is returned
     * unchanged, so "" cast to BIGINT stays "". The delegation below reads getExternal() without a
     * null check, while a null symbol table is tolerated by the getters.
     */
    public static Object typeCast(Object val, DataTypes.DelugeType delugeType, ExecutionReferencer referencer) throws ParseException,ClassCastException{
	    if(val==null && delugeType == DataTypes.DelugeType.STRING){
		    return "";
		}
		if (val == null || val.equals("")) {
			return val;
		}

		if (val instanceof ValueInterface) {
			return typeCastForNView(val, delugeType, referencer);
		}

        return DataTypes.typeCast(val, delugeType, getDateFormat(referencer.getSymbolTable()), referencer.getExternal().getTimeZone(), getTimeZone(referencer.getSymbolTable()), referencer.getExternal().isListBracketsNeeded(), referencer.getDatatypeFactory(), getTimeFormat(referencer.getSymbolTable()));
    }

	/**
	 * An NVIEW target returns the reference itself. Otherwise, when primary keys are present, one
	 * list of values is chosen by component kind and cast as a whole; without keys the reference's
	 * held value is returned uncast.
	 */
	public static Object typeCastForNView(Object val, DataTypes.DelugeType delugeType, ExecutionReferencer referencer) throws ClassCastException, ParseException {

		if (delugeType == DataTypes.DelugeType.NVIEW) {
			return val;
		}

		ValueInterface valObj = (ValueInterface) val;
		NView nview = valObj.getReferenceForm();
		if(valObj.getPKs() != null) {
		List retList;
			// Lookup components reuse the lookup field values already on the reference, with no
			// record fetch.
			if(valObj.getNViewComponent() != null && valObj.getNViewComponent().isLookup()){
				retList = valObj.getLookupFieldValues();
			}
			else if(valObj.getNViewComponent() != null && valObj.getNViewComponent().isSelectComponent() && !valObj.getNViewComponent().isInlineComponent()){
				EntitySet entitySet = TransactionUtil.getEntitySet(referencer, nview, valObj.getPKs());
				retList = entitySet.getValues(valObj.getNViewComponent().getColumnName());
			}
			else if(valObj.getNViewComponent() != null && valObj.getNViewComponent().isGroupField()) {
				// For a group field, a STRING target gets the lookup values and any other target
				// gets the raw keys. An empty list becomes null, so the method returns null
				// instead of casting an empty list.
				retList = (delugeType == DataTypes.DelugeType.STRING) ? valObj.getLookupFieldValues() : valObj.getPKs();
				retList = (retList != null && !retList.isEmpty()) ? retList : null;
			}
			else{
				// Any other case reads the view's based-ID column from the fetched records.
				EntitySet entitySet = TransactionUtil.getEntitySet(referencer, nview, valObj.getPKs());
				retList = entitySet.getValues(nview.getBasedIDColumn());
			}

			if (retList == null) {
				return null;
			}

			// For scalar targets a one-element list is unwrapped, so keys [42] cast to BIGINT give
			// 42. Two or more elements are cast as a list, and LIST or STRING targets always
			// receive the whole list.
			if (delugeType != DataTypes.DelugeType.LIST && delugeType != DataTypes.DelugeType.STRING) {
				return (retList.size() == 1) ? typeCast(retList.get(0), delugeType, referencer) : typeCast(retList, delugeType,referencer);
			} else {
				return  typeCast(retList, delugeType,referencer);
			}
        }
        return valObj.getValue();
    }

	public static Object typecastBasedOnNViewComp(NViewComponent comp,Object value, ExecutionReferencer referencer) throws Exception{
		// Unwrapped first so the list checks below see the underlying object, not the collection
		// wrapper.
		if(value instanceof TSCollection){
			value = ((TSCollection)value).getObj();
		}
		// A single-select keeps only the first element; an empty list becomes null.
		if(DataTypes.isList(value)&& comp.isSelectComponent() && !comp.isMultiSelectComponent()){
		    value	= ((List)value).isEmpty() ? null : ((List)value).get(0); 
		}
		// Group fields return early and skip the date handling below. They cast to STRING for
		// script actions or String input, otherwise to BIGINT.
		if(comp.isGroupField())
		{
			return value == null? null :typeCast(value, referencer.getSystemProperties().isScriptAction() || value instanceof String? DataTypes.DelugeType.STRING : DataTypes.DelugeType.BIGINT, referencer);
		}		   
		// Each element is cast to the element type of the component's list type; users fields use
		// the element type of STRINGLIST. This branch returns early, so its elements never reach
		// the date conversion.
		if((comp.isMultiSelectUsersField() || (comp.isMultiSelectComponent() && DataTypes.DelugeType.fromStringType(comp.getDataType())==DataTypes.DelugeType.NVIEW))&& value instanceof List){
			Iterator<ValueInterface>iter	= ((List)value).iterator();
			List<Object> listVals = new ArrayList<Object> ();
			while(iter.hasNext()){
				Object val = iter.next();
				val = DataTypesUtil.typeCast(val,DataTypes.DelugeType.fromStringType(BuiltInFunctions.getListElementType(comp.isUsersField()? "STRINGLIST":comp.getRefNViewCompDataType()) ), referencer);
				listVals.add(val);
			}
			value =listVals;
			return value;
		}
		else if(!comp.isFileBasedComponent()){
			try{
				// Only logs when a BigDecimal or Double reaches a BIGINT column. The catch keeps a
				// logging failure from stopping the cast.
				if(comp.getDataType().equalsIgnoreCase(DataTypes.DelugeType.BIGINT.getTypeAsString())&&(value instanceof BigDecimal||value instanceof Double)){
					out.log(Level.SEVERE, " TYPE CAST TO BIGINT FROM DECIMAL:::: {0}", new Object[]{value});
				}
			}catch(Exception e){
				out.log(Level.SEVERE, " TYPE CAST TO BIGINT FROM DECIMAL EXCEP::: ", e);
			}
			value = comp.getDataType().equalsIgnoreCase(DataTypes.DelugeType.BIGINT.getTypeAsString())||comp.getDataType().equalsIgnoreCase(DataTypes.DelugeType.DECIMAL.getTypeAsString())?referencer.getExternal().getHandledValue(comp, value):value;
			value = typeCast(value,DataTypes.DelugeType.fromStringType(comp.getDataType()), referencer);
		}
		// The value is parsed with the view's date format, then formatted and re-parsed with
		// sqlDateFormat. This round trip keeps only the fields that pattern holds before wrapping
		// the result as a java.sql.Date.
		if(value!= null && comp.isDateComponent()){
			value                = DataTypes.convertStringToDate(value.toString(), comp.getNView().getSymbolTable().getDateFormat(),null,null);
			if(value!=null){
				value                = new java.sql.Date(((java.util.Date)value).getTime());
				DateFormat df        = new SimpleDateFormat(TransactionUtil.sqlDateFormat);
				String formatedDate  = df.format(value);
				value = new java.sql.Date(df.parse(formatedDate).getTime());
			}
		}
		// Also parsed with the view's date format. The Timestamp's toString text is then parsed
		// back with sqlDateTimeFormat.
		if(value!= null && comp.isDateTimeComponent()){
			value                = DataTypes.convertStringToDate(value.toString(), comp.getNView().getSymbolTable().getDateFormat(),null,null);
			if(value!=null){
				value                = new java.sql.Timestamp(((java.util.Date)value).getTime());
				DateFormat df        = new SimpleDateFormat(TransactionUtil.sqlDateTimeFormat);
				value = new java.sql.Timestamp(df.parse(value.toString()).getTime());
			}
		}
		return value;
	}

    /**
     * Unlike the JSON conversions below, the string conversions use the referencer's own datatype
     * factory and, for lists, its bracket setting.
     */
    public static String listToString(List listValue, String separator, ExecutionReferencer referencer) throws ParseException {
        return DataTypes.listToString(listValue, separator, getDateFormat(referencer.getSymbolTable()), referencer.getExternal().getTimeZone(), getTimeZone(referencer.getSymbolTable()), referencer.getExternal().isListBracketsNeeded(), referencer.getDatatypeFactory(), getTimeFormat(referencer.getSymbolTable()));
    }

    /**
     * Uses the fixed DATE_TIMEZONE_NULL_DATATYPE_FACTORY instead of the referencer's factory, and
     * takes no list-bracket flag.
     */
    public static JSONArray listtoJson(List listValue, ExecutionReferencer referencer) throws Exception {
        return DataTypes.listtoJson(listValue, getDateFormat(referencer.getSymbolTable()), referencer.getExternal().getTimeZone(), getTimeZone(referencer.getSymbolTable()), DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY, getTimeFormat(referencer.getSymbolTable()));
    }

    public static String mapToString(HashMap mapValue, ExecutionReferencer referencer) {
        return DataTypes.mapToString(mapValue, getDateFormat(referencer.getSymbolTable()), referencer.getExternal().getTimeZone(), getTimeZone(referencer.getSymbolTable()), referencer.getDatatypeFactory(), getTimeFormat(referencer.getSymbolTable()));
    }

    public static JSONObject maptoJson(HashMap mapValue, ExecutionReferencer referencer) {
        return DataTypes.maptoJson(mapValue, getDateFormat(referencer.getSymbolTable()), referencer.getExternal().getTimeZone(), getTimeZone(referencer.getSymbolTable()), DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY, getTimeFormat(referencer.getSymbolTable()));
    }

    public static String convertDateToString(Object dateConst, ExecutionReferencer referencer) {
        return DataTypes.convertDateToString(dateConst, getDateFormat(referencer.getSymbolTable()), getTimeFormat(referencer.getSymbolTable()));
    }

    public static Object getObjectBasedValue(String val, int constantType, ExecutionReferencer referencer) throws ParseException {
        return DataTypes.getObjectBasedValue(val, constantType, getDateFormat(referencer.getSymbolTable()), referencer.getExternal().getTimeZone(), getTimeZone(referencer.getSymbolTable()), referencer.getDatatypeFactory(), getTimeFormat(referencer.getSymbolTable()));
    }

    public static Object convertStringToDate(String dateStr, ExecutionReferencer referencer) throws ParseException {
        // Calls the three-argument form with useDefaultFormat set to false.
        return convertStringToDate(dateStr, referencer, false);
    }

    public static Object convertStringToDate(String dateStr, ExecutionReferencer referencer, boolean useDefaultFormat) throws ParseException {
        return DataTypes.convertStringToDate(dateStr, getDateFormat(referencer.getSymbolTable()), referencer.getExternal().getTimeZone(), getTimeZone(referencer.getSymbolTable()), useDefaultFormat);
    }

    /**
     * A missing symbol table gives a null format, which is passed on to DataTypes as is.
     */
    public static String getDateFormat(SymbolTable symTable) {
        if(symTable != null) {
            return symTable.getDateFormat();
        }
        return null;
    }

    public static String getTimeZone(SymbolTable symTable) {
        if(symTable != null) {
            return symTable.getTimeZone();
        }
        return null;
    }
    /**
     * Defaults to 24-hour time (true) when there is no symbol table.
     */
    public static Boolean getTimeFormat(SymbolTable symTable) {
        if(symTable != null) {
            return symTable.is24HrFormat();
        }
        return true;
    }

    /**
     * Passes a fixed true as the last argument, and neither the time-format flag nor the bracket
     * setting.
     */
    public static Object getObjectBasedValueDuplicateForNewStringParsing(String val, int constantType, ExecutionReferencer referencer) throws ParseException {
        return DataTypes.getObjectBasedValueDuplicateForNewStringParsing(val, constantType, getDateFormat(referencer.getSymbolTable()), referencer.getExternal().getTimeZone(), getTimeZone(referencer.getSymbolTable()), referencer.getDatatypeFactory(), true);
    }

}
