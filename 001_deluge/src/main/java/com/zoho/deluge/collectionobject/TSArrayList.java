package com.zoho.deluge.collectionobject;

import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Extended List Functions
 */

public class TSArrayList extends ArrayList {

	private static final Logger LOGGER = Logger.getLogger(TSArrayList.class.getName());

	private boolean isCollection=false;

	public boolean isInvokeUrlRes=false;

	public int currentDepth=0;


	public static final String SPECIAL_CHARACTERS=",]\"[;";

	/**
	 * Construct an empty JSONArray.
	 */
	public TSArrayList() {

	}

	/**
	 * Construct a JSONArray from a collection.
	 * 
	 * @param listValue
	 *            A List.
	 */
	public TSArrayList(List listValue) {
		super(listValue);
	}

	/**
	 * Construct a JSONArray from a source JSON text string.
	 * 
	 * @param listString
	 *            A string that begins with <code>[</code>&nbsp;<small>(left
	 *            bracket)</small> and ends with <code>]</code>
	 *            &nbsp;<small>(right bracket)</small>.
	 * @throws TSException
	 *             If there is a syntax error.
	 */
	public TSArrayList(String listString) throws Exception {
		this(TSTokener.getInstance(listString));
	}
	
	public void setIsCollection()
	{
		this.isCollection=true;

	}
	public boolean isCollection()
	{
		return this.isCollection;
	}
	
	public void setIsInvokeUrlRes(boolean isInvokeUrlRes)
	{
		this.isInvokeUrlRes=isInvokeUrlRes;
	}
	
	public boolean isInvokeUrlRes()
	{
		return this.isInvokeUrlRes;
	}

	/**
	 * Construct a JSONArray from a TSTokener.
	 * 
	 * @param listTokener
	 *            A TSTokener.
	 * @throws TSException
	 *             If there is a syntax error.
	 */
	public TSArrayList(TSTokener listTokener) throws Exception {
		this();
		// The text must open with '['. A ']' straight after it leaves the list empty.
		if (listTokener.nextClean() != '[') {
			throw new TSException("A JSONArray text must start with '['");
		}
		if (listTokener.nextClean() != ']') {
			listTokener.back();
			// An empty slot becomes an empty string. A leading comma adds one before the first
			// value, and a comma right before ']' adds one at the end, so "[,a,]" gives three
			// elements with "" first and last.
			for (;;) {
				if (listTokener.nextClean() == ',') {
					listTokener.back();
					this.add("");
				} else {
					listTokener.back();
					this.add(listTokener.nextValue(SPECIAL_CHARACTERS));
				}
				switch (listTokener.nextClean()) {
				case ',':
					if (listTokener.nextClean() == ']') {
						this.add("");
						return;
					}
					listTokener.back();
					break;
				case ']':
					return;
				default:
					throw new TSException("Expecting ',' or ']' at " + listTokener.getIndex());
				}
			}
		}
	}

	/**
	 * Make a JSON text of this JSONArray. If the conversion fails with an
	 * unexpected error then null will be returned instead.
	 *
	 * @return a printable, displayable, transmittable representation of the array.
	 */
	@Override
	public String toString() {
		return toString(null,null,null,null,true,DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY, true);
	}
	
	public String toString(String separator){
		return toString(separator,null,null,null,true,DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY, true);
	}
	
	public String toString(String separator,String dateFormate,String fromTimeZone,String toTimeZone,boolean withQoute){
		return toString(separator,dateFormate,fromTimeZone,toTimeZone,withQoute,DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY, true);
	}

	public String toString(String separator,String dateFormate,String fromTimeZone,String toTimeZone,boolean withQoute,DatatypeFactory datatypeFactory, boolean is24HrFormat) {
		try {
			StringBuilder sb = new StringBuilder();
			convertToStringBuilder(separator,dateFormate,fromTimeZone,toTimeZone,withQoute,datatypeFactory, is24HrFormat, sb);
			return sb.toString();
		} catch(ExecutionException e) {
			// ExecutionException, including the nested-list error, reaches the caller. Any other
			// failure is logged and gives a null result.
			throw e;
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while converting list to String", ex);
			return null;
		}
	}
	
	public void convertToStringBuilder(String separator, String dateFormate, String fromTimeZone, String toTimeZone, boolean withQoute, DatatypeFactory datatypeFactory, boolean is24HrFormat, StringBuilder sb) {
		// A null or empty separator falls back to ",".
		if(separator==null||separator.equals("")){
			separator=",";
		}
		int len = this.size();
		sb.append('[');
		for (int i = 0; i < len; i += 1) {
			if (i > 0) {
				sb.append(separator);
			}
			// An element that is this list, either directly or as the collObj of a TSCollection,
			// is rejected with an ExecutionException before anything of it is written.
			if(this.get(i) instanceof TSCollection && ((TSCollection)this.get(i)).collObj != null && this == ((TSCollection) this.get(i)).collObj){
				throw ExecutionException.getInstance(128,"nestedMapListExp","nestedListError", -1);
			}
			if(this == this.get(i)){
				throw ExecutionException.getInstance(128,"nestedMapListExp","nestedListError", -1);
			}

			// Every addCurrentDepth is paired with a resetCurrentDepth on the same element, and
			// the two stay around the single addValue call.
			TSUtil.addCurrentDepth(this,this.get(i));
			TSTokener.addValue(this.get(i),dateFormate,fromTimeZone,toTimeZone,withQoute,datatypeFactory, is24HrFormat, sb);
			TSUtil.resetCurrentDepth(this.get(i));

		}
		sb.append(']');
		// The limit counts chars. At two bytes per char, 50,000,000 chars is the 100MB in the
		// message, which is why the logged length is doubled.
		if(sb.length() > 50_000_000) {
			LOGGER.log(Level.SEVERE, " :::::::  TSArrayList String Length Exceed 100MB {0} size :::::::: ", sb.length() * 2);
		}
	}

	/**
	 * Get the TSArrayList which is produced from a List.
	 * 
	 * @param listValue a List
	 * @return a TSArrayList
	 */
	public static TSArrayList getInstance(List listValue) {
		// An existing TSArrayList is returned as is, so changes show through in the caller's list.
		// Any other List is copied into a new one.
		return listValue instanceof TSArrayList? (TSArrayList)listValue: new TSArrayList(listValue);
	}

	/**
	 * Get the TSArrayList which is produced from a source JSON text string.
	 * 
	 * @param string A string that begins with <code>[</code>&nbsp;<small>(left bracket)</small> and ends with <code>]</code> &nbsp;<small>(right bracket)</small>.
	 * @return a TSArrayList
	 * @throws TSException If there is a syntax error.
	 */
	public static TSArrayList getInstance(String string) throws Exception {
		return new TSArrayList(string);
	}

}
