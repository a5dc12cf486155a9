/*
 * Parses brace-delimited key/value text through TSTokener into an insertion-ordered map, and
 * prints it back as text through TSTokener.addValue. The valueDataType field picks between two
 * modes. When it is null, the map behaves as a plain LinkedHashMap. When it is set, tsGet, tsPut,
 * tsPutAll and printing route entries through DataTypes.typeCast. The currentDepth field is passed
 * with this map to TSUtil around each nested value while printing.
 */
package com.zoho.deluge.collectionobject;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.DataTypes.DelugeType;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives access to TSHashMap methods
 */
public class TSHashMap<K, V> extends LinkedHashMap {

	private static final Logger LOGGER = Logger.getLogger(TSHashMap.class.getName());

	/**
	 * Stop characters handed to nextValue for both keys and values; '=' and ';' are listed because
	 * the parser also accepts them as pair and entry separators.
	 */
	public static final String SPECIAL_CHARACTERS=",:}\"{;=";

	/**
	 * Null means untyped; setting it changes how tsGet, tsPut, tsPutAll and convertToStringBuilder
	 * behave for every later call.
	 */
	private DelugeType valueDataType = null;

	public int currentDepth=0;

	public boolean isInvokeUrlRes=false;
	
	/**
	 * Read once when the class loads; when false, printing skips the self-reference check.
	 */
	public static boolean isDreSpecific = ClientServiceFactory.getInstance().isDRESpecific();


	public TSHashMap() {
		super();
	}

	public TSHashMap(Map mapValue) {
		super(mapValue);
		// The value type is carried over only when copying another TSHashMap; any other Map yields
		// an untyped copy.
		if(mapValue instanceof TSHashMap) {
			valueDataType = ((TSHashMap) mapValue).getValueDataType();
		}
	}

	public void setIsInvokeUrlRes(boolean isInvokeUrlRes)
	{
		this.isInvokeUrlRes=isInvokeUrlRes;
	}

	public boolean isInvokeUrlRes()
	{
		return this.isInvokeUrlRes;
	}

	public TSHashMap(String mapString) throws Exception {
		this(TSTokener.getInstance(mapString));
	}

	public TSHashMap(String mapString, boolean strict) throws Exception {
		this(TSTokener.getInstance(mapString), strict);
	}

	public TSHashMap(TSTokener mapTokener) throws Exception {
		this(mapTokener, false);
	}

	/**
	 * A char of 0 from nextClean marks end of input, so '{a:1' fails at the case 0 branch. A
	 * trailing separator is tolerated: '{a:1,}' ends cleanly. With strict, anything after the
	 * closing brace fails; '{a:1} x' throws "Invalid JSON".
	 */
	public TSHashMap(TSTokener mapTokener, boolean strict) throws Exception {
		this();
		char c;
		Object key;

		if (mapTokener.nextClean() != '{') {
			throw new TSException("A JSONObject text must begin with '{'");
		}
		for (;;) {
			c = mapTokener.nextClean();
			switch (c) {
			case 0:
				throw new TSException("A JSONObject text must end with '}'");
			case '}':
				if(strict) {
					if(mapTokener.nextClean() == '\0')
						return;
					else
						throw new TSException("Invalid JSON");
				}
				return;
			default:
				mapTokener.back();
				key = mapTokener.nextValue(SPECIAL_CHARACTERS);
			}

			/*
			 * The key is followed by ':'. We will also tolerate '='.
			 */

			c = mapTokener.nextClean();
			if (c == ':' || c=='=') {
				this.put(key, mapTokener.nextValue(SPECIAL_CHARACTERS));
				
				// Once past 5000 entries this logs after every further pair, not only once.
				if(this.size() > 5000){
					LOGGER.log(Level.SEVERE,"------TSHashMap Size Initiallization------{0}",this.size());
				}
			} else {
				throw new TSException("Expected a ':' after a key");
			}

			/*
			 * Pairs are separated by ','. We will also tolerate ';'.
			 */

			switch (mapTokener.nextClean()) {
			case ';':
			case ',':
				// A separator followed directly by '}' closes the map; strict still demands that
				// input ends there.
				if (mapTokener.nextClean() == '}') {
					if(strict && mapTokener.nextClean() != '\0')
						throw new TSException("Invalid JSON");
					return;
				}
				mapTokener.back();
				break;
			case '}':
				if(strict) {
					if(mapTokener.nextClean() == '\0')
						return;
					else
						throw new TSException("Invalid JSON");
				}
				return;
			default:
				throw new TSException("Expected a ',' or '}'");
			}
		}
	}

	/**
	 * The type is set before tsPutAll so that every copied entry goes through the typed tsPut
	 * path.
	 */
	public TSHashMap(Map value,DelugeType valueDataType,String dateFormat,DatatypeFactory datatypeFactory, Boolean is24HrFormat) {
		super();
		this.valueDataType = valueDataType;
		this.tsPutAll(value, dateFormat, datatypeFactory, is24HrFormat);
	}

	public void setValueDataType(DelugeType valueDataType) {
		this.valueDataType = valueDataType;
	}

	public DelugeType getValueDataType() {
		return valueDataType;
	}

	@Override
	public String toString() {
		return toString(null,null,null,true,DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY, true);
	}
	
	public String toString(String dateFormate,String fromTimeZone,String toTimeZone,boolean withQoute){
		return toString(dateFormate,fromTimeZone,toTimeZone,withQoute,DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY, true);
	}
	
	public String toString(String dateFormate,String fromTimeZone,String toTimeZone,boolean withQoute,DatatypeFactory datatypeFactory, boolean is24HrFormat){
		try {
			StringBuilder sb = new StringBuilder() ;
			convertToStringBuilder(dateFormate,fromTimeZone,toTimeZone,withQoute,datatypeFactory, is24HrFormat, sb);
			return sb.toString();
		} catch(ExecutionException e) {
			throw e;
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while converting map to String", ex);
			return null;
		}
	}
	
	public void convertToStringBuilder(String dateFormate, String fromTimeZone, String toTimeZone, boolean withQoute, DatatypeFactory datatypeFactory, boolean is24HrFormat, StringBuilder sb) throws Exception {
		if(valueDataType == null) {
			sb.append('{');

			boolean notFirst = false;
			for (Object x: this.keySet()) {
				if(notFirst){
					sb.append(',');
				}

				// With isDreSpecific true, a key or value that is this same map throws
				// nestedMapError. Otherwise each key and value is written with its depth raised
				// before and reset after.
				if((this!=x&&this!=this.get(x))||!isDreSpecific){
					TSUtil.addCurrentDepth(this,x);
					TSTokener.addValue(x,dateFormate,fromTimeZone,toTimeZone,withQoute,datatypeFactory, is24HrFormat, sb);
					TSUtil.resetCurrentDepth(x);
					sb.append(':');
					TSUtil.addCurrentDepth(this,this.get(x));
					TSTokener.addValue(this.get(x),dateFormate,fromTimeZone,toTimeZone,withQoute,datatypeFactory, is24HrFormat, sb);
					TSUtil.resetCurrentDepth(this.get(x));
					notFirst = true;
				}else {
					throw ExecutionException.getInstance(128,"nestedMapListExp","nestedMapError", -1);
				}
			}

			sb.append('}');
			// The length counts chars, and the logged figure doubles it as a byte estimate:
			// 50,000,000 chars gives 100,000,000.
			if(sb.length() > 50_000_000) {
				LOGGER.log(Level.SEVERE, " :::::::  TSHashMap String Length Exceed 100MB {0} size :::::::: ", sb.length() * 2);
			}
		} else {
			// Builds an untyped copy in which only Map values are cast to valueDataType. Appending
			// it calls its no-argument toString, so the caller's date format and time zones are
			// not applied to the copy's printing.
			TSHashMap returnMap = new TSHashMap();
			for(Object key: this.keySet()) {
				if(get(key) instanceof Map) {
					returnMap.put(key,DataTypes.typeCast(get(key),valueDataType,dateFormate,null,null,true,datatypeFactory, is24HrFormat));
				} else {
					returnMap.put(key,get(key));
				}
			}
			sb.append(returnMap);		
		}
	}

	/**
	 * Returns the same instance when already a TSHashMap, so changes through the result affect the
	 * argument.
	 */
	public static TSHashMap getInstance(Map mapValue) {
		return mapValue instanceof TSHashMap? (TSHashMap)mapValue: new TSHashMap(mapValue);
	}

	public static TSHashMap getInstance(String mapString) throws Exception {
		return new TSHashMap(mapString);
	}

	public static TSHashMap getInstance(String mapString, boolean strict) throws Exception {
		return new TSHashMap(mapString, strict);
	}

	/**
	 * A missing key or null value returns get unchanged. A cast failing with ClassCastException or
	 * ParseException yields null instead of throwing.
	 */
	public Object tsGet(Object key, String userFormat, DatatypeFactory datatypeFactory, boolean is24HrFormat) {
		if(valueDataType != null && get(key) != null) {
			try {
				return DataTypes.typeCast(get(key),valueDataType,userFormat,null,null,true,datatypeFactory, is24HrFormat);
			} catch (ClassCastException | ParseException e) {
				return null;
			}
		} else {
			return get(key);		
		}
	}

	public Object tsPut(Object key, Object value, String userFormat, DatatypeFactory datatypeFactory, final Boolean is24HrFormat) {
        if (valueDataType == null) {
            return put(key, value);
        } else {
            // Plain maps, and TSHashMaps without a type, are rebuilt as STRING-typed TSHashMaps,
            // which recursively types their own nested maps.
            if (key instanceof Map && (!(key instanceof TSHashMap) || ((TSHashMap) key).getValueDataType() == null)) {
                key = new TSHashMap((Map) key, DelugeType.STRING, userFormat, datatypeFactory, is24HrFormat);
            }
            if (value instanceof Map && (!(value instanceof TSHashMap) || ((TSHashMap) value).getValueDataType() == null)) {
                value = new TSHashMap((Map) value, DelugeType.STRING, userFormat, datatypeFactory, is24HrFormat);
            }
        }
		try {
			// The cast is applied to the key. On failure the message is logged at INFO and the
			// original key is stored.
			key = DataTypes.typeCast(key,valueDataType,userFormat,null,null,true,datatypeFactory, is24HrFormat);
		} catch (ClassCastException | ParseException e) {
			LOGGER.log(Level.INFO,e.getMessage());
		}
		return put(key, value);
	}

	public void tsPutAll(Map map, String userFormat, DatatypeFactory datatypeFactory, final Boolean is24HrFormat) {
		int oldLength=this.size();
		if(valueDataType == null) {
			putAll(map);
		} else {
			if(map!=null) {
				for(Object key: map.keySet()) {
					tsPut(key,map.get(key),userFormat,datatypeFactory, is24HrFormat);
				}
			}
		}
		// Logs only when this call crosses 5000, 10000 or 50000 entries. For example, 4990 entries
		// plus 20 new ones reach 5010 and log once, while 5100 plus 100 logs nothing.
		if((oldLength < 5000 && this.size() >= 5000) || (oldLength < 10000 && this.size() >= 10000) || (oldLength < 50000 && this.size() >= 50000)){
			LOGGER.log(Level.SEVERE,"------TSHashMap Size putAll------{0}",this.size());
		}
	}

}
