/*
 * Infers a Deluge data type from a raw string and converts values to a requested type, enforcing
 * per-type size limits. Instances hold a limitations map, the syntax they were built with, and a
 * display label derived from that syntax. A caller usually predicts a type first and then passes
 * the value and type to typeCast. Dates go through parseDate, which tries the declared format and
 * then a format list filtered by year width. Collection strings go through typeCastCollection,
 * which falls back to rewriting them with parseCollection. Nested map and list elements are
 * re-predicted and cast by fresh no-argument instances, which carry no limits.
 */
package com.zoho.deluge.livedata;

import com.zoho.deluge.DataTypes.DelugeType;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.v1.collectionobject.Collection;
import com.zoho.workengine.parser.exception.PopulateException;

import java.math.BigDecimal;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
* Util to get system defined data type of variables
*
*/
public class SpecialVariableUtil {

    private static final Logger LOGGER = Logger.getLogger(SpecialVariableUtil.class.getName());
	/**
	 * Whole-string match of an optional minus followed by digits: "-12" matches, while "+12" and
	 * "1.0" do not.
	 */
	private static final Pattern INTEGER_PATTERN = Pattern.compile("^[-]?[0-9]+$");
	/**
	 * Needs digits on both sides of the dot: "3.14" matches, while ".5" and "3." do not.
	 */
	private static final Pattern DECIMAL_PATTERN = Pattern.compile("^[-]?[0-9]+\\.[0-9]+$");
	/**
	 * Case-insensitive whole-string "true" or "false"; "yes" or "1" do not match.
	 */
	private static final Pattern BOOLEAN_PATTERN = Pattern.compile("(^[Tt][Rr][Uu][Ee]$)|(^[Ff][Aa][Ll][Ss][Ee]$)");
	/**
	 * Three fields split by one of - . / space or comma, the last being 2 to 4 digits, with an
	 * optional ",yyyy" tail: "12-Jan-2024" matches as "12", "Jan", "2024".
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile("^([a-zA-Z]?[,]?[a-zA-Z0-9]{2,9})[-\\.\\/ ,]{1}[a-zA-Z0-9]{2,9}[-\\.\\/ ,]{1}[0-9]{2,4}(,[0-9]{4})?$");
	/**
	 * Two-digit hour, optional :mm and :ss, and optional AM/PM: "09:30 PM" matches, while "9:30"
	 * does not because the hour needs two digits.
	 */
	private static final Pattern NEW_TIME_PATTERN = Pattern.compile("^([0-9]{2})(:[0-9]{2})?(:[0-9]{2})?[ ]?(([aA]|[pP]){1}[mM]{1})?$");
	/**
	 * A date, whose first two fields are only 2 to 4 characters here, followed by a time:
	 * "12-Jan-2024 09:30" matches.
	 */
	private static final Pattern DATE_TIME_PATTERN = Pattern.compile("^([a-zA-Z]?[,]?[a-zA-Z0-9]{2,4})[-\\.\\/ ,]{1}[a-zA-Z0-9]{2,4}[-\\.\\/ ,]{1}[0-9]{2,4}(,[0-9]{4})?[,]?[ ]?([0-9]{2})(:[0-9]{2})?(:[0-9]{2})?[ ]?(([aA]|[pP]){1}[mM]{1})?$");
	/**
	 * Used with matches() in parseDate to choose formats containing yyyy; "12/05/2024" matches the
	 * first alternative and "12/05/24" matches none.
	 */
	private static final Pattern FOUR_DIGIT_YEAR_PATTERN = Pattern.compile("\\b(?:(?:\\d{2}[-/.]\\d{2}[-/.]\\d{4})|(?:\\d{4}[-/.]\\d{2}[-/.]\\d{2})|" +
			 "(?:\\d{2}[-/.](?:[A-Za-z]{3,9})[-/.]\\d{4})|(?:[A-Za-z]{3,9} \\d{2},\\d{4})|(?:\\d{2} (?:[A-Za-z]{3,9}),\\d{4})|(?:[A-Za-z]{3,9} \\d{2} \\d{4})|" +
			 "(?:\\d{2} (?:[A-Za-z]{3,9}) \\d{4})|(?:\\d{2} \\d{2} \\d{4})|(?:[A-Za-z]{3},(?:[A-Za-z]{3,9}) \\d{2},\\d{4}))\\b");
	/**
	 * Per-type ceilings read by typeCast: STRING is a character count, DECIMAL is fraction digits,
	 * and COLLECTION is the length of the collection's string form. The no-argument constructor
	 * leaves this empty, so no limit is checked.
	 */
	private Map<DelugeType, Integer> limitations = new HashMap<DelugeType, Integer>();
	private String variableType;
	private String syntax;
	
	private static final String THIS_VARIABLES_TYPE = "THIS.VARIABLES";
	private static final String GLOBAL_VARIABLE = "Global Variable";
	private static final String THISAPP_VARIABLES_TYPE = "THISAPP.VARIABLES";
	private static final String APP_VARIABLE = "Application Variable";
	private static final String INPUT_VARIABLES_TYPE = "INPUT";
	private static final String PAGE_VARIABLE = "Page Variable";
	private static final String SPECIAL_VARIABLE = "Special Variable";

	
	/**
	 * Built at class load from FunctionsUtil.dateFormatList and used as the candidate lists in
	 * parseDate.
	 */
	private static final List<String> FOUR_DIGIT_YEAR_FORMATS = initializeDateFormats(true);
	private static final List<String> TWO_DIGIT_YEAR_FORMATS = initializeDateFormats(false);

	/**
	 * Keeps the formats whose "yyyy" presence equals the flag, in their original order, so
	 * "dd-MM-yy" lands in the two-digit list; the result is unmodifiable.
	 */
	private static List<String> initializeDateFormats(boolean isFourDigit) {
        List<String> filteredFormats = new ArrayList<>();
        List<String> dateFormats = Arrays.asList(FunctionsUtil.dateFormatList);

        for (String format : dateFormats) {
            if (isFourDigit == format.contains("yyyy")) {
                filteredFormats.add(format);
            }
        }
        return Collections.unmodifiableList(filteredFormats);
    }
	
	private SpecialVariableUtil() {

	}

	/**
	 * syntax must be non-null, since equalsIgnoreCase is called on it.
	 */
	private SpecialVariableUtil(Map<DelugeType, Integer> limitations, String syntax) {

		this.limitations = limitations;
		this.syntax = syntax;
		// Case-insensitive mapping: "THIS.VARIABLES" gives Global, "THISAPP.VARIABLES" gives
		// Application, "INPUT" gives Page, and anything else gives Special Variable.
		variableType = syntax.equalsIgnoreCase(THIS_VARIABLES_TYPE) ? GLOBAL_VARIABLE
				: (syntax.equalsIgnoreCase(THISAPP_VARIABLES_TYPE) ? APP_VARIABLE
						: (syntax.equalsIgnoreCase(INPUT_VARIABLES_TYPE) ? PAGE_VARIABLE : SPECIAL_VARIABLE));
	}

	/**
	 * The returned instance has null syntax and type and an empty limits map.
	 */
	public static SpecialVariableUtil getInstance() {
		return new SpecialVariableUtil();
	}

	public static SpecialVariableUtil getInstance(Map<DelugeType, Integer> limitations, String syntax) {
		return new SpecialVariableUtil(limitations, syntax);
	}

	public String getType() {

		return variableType;
	}
	
	public String getSyntax() {
		return syntax;
	}

	/**
	 * Classifies a code-view literal by its delimiters first and its content second, returning
	 * null when nothing fits. For example, "'12-Jan-2024'" gives DATE and "\"x\"" gives STRING.
	 */
	public DelugeType predictCodeViewExpressionDataType(String expression) {

		DelugeType dataType = null;
		if (expression.startsWith("\"") && expression.endsWith("\"")) {
			dataType = DelugeType.STRING;
		} else if (expression.startsWith("\'") && expression.endsWith("\'")) {
			String dateString = expression.substring(1, expression.length() - 1);
			// When a colon is present only TIME or TIMESTAMP is tried, so a quoted value with a
			// colon that matches neither stays null.
			if(dateString.contains(":")) {
				if(NEW_TIME_PATTERN.matcher(dateString).find()) {
					dataType = DelugeType.TIME;
				}else if(DATE_TIME_PATTERN.matcher(dateString).find()) {
					dataType = DelugeType.TIMESTAMP;
				}
			}else if (DATE_PATTERN.matcher(dateString).find()) {
				dataType = DelugeType.DATE;
			}
		} else if ((expression.startsWith("{") && expression.endsWith("}"))
				|| (expression.startsWith("[") && expression.endsWith("]"))) {
			dataType = DelugeType.COLLECTION;
		} else {
			if (INTEGER_PATTERN.matcher(expression).find()) {
				dataType = DelugeType.BIGINT;
			} else if (DECIMAL_PATTERN.matcher(expression).find()) {
				dataType = DelugeType.DECIMAL;
			} else if (BOOLEAN_PATTERN.matcher(expression).find()) {
				dataType = DelugeType.BOOLEAN;
			}
		}

		return dataType;
	}

	/**
	 * Unlike the code-view version, this checks numbers and booleans before shapes and falls back
	 * to STRING instead of null: "true" gives BOOLEAN, "12:30" gives TIME and "hello" gives
	 * STRING.
	 */
	public DelugeType predictUIInputValueDataType(String value) {
		
		if (INTEGER_PATTERN.matcher(value).find()) {
			return DelugeType.BIGINT;
		} else if (DECIMAL_PATTERN.matcher(value).find()) {
			return DelugeType.DECIMAL;
		} else if (BOOLEAN_PATTERN.matcher(value).find()) {
			return DelugeType.BOOLEAN;
		} else if ((value.startsWith("{") && value.endsWith("}")) || (value.startsWith("[") && value.endsWith("]"))) {
			return DelugeType.COLLECTION;
		}else if(value.contains(":")) {
			if(NEW_TIME_PATTERN.matcher(value).find()) {
				return DelugeType.TIME;
			}else if(DATE_TIME_PATTERN.matcher(value).find()) {
				return DelugeType.TIMESTAMP;
			}
		}else if (DATE_PATTERN.matcher(value).find()) {
			return DelugeType.DATE;
		}
		return DelugeType.STRING;
	}

	/**
	 * valueObject must be non-null because its toString is used throughout. A PopulateException
	 * passes through unchanged, an ExecutionException is rewrapped with its message, and any other
	 * failure becomes a type-cast error for the requested type. Types not listed return null.
	 */
	public Object typeCast(Object valueObject, DelugeType dataType, String dateFormat) throws PopulateException {

		String value = valueObject.toString();
		try {
			switch (dataType) {
			case STRING:
				// With a limit of 10, an 11-character value throws with the limit and the display
				// type as arguments.
				if(limitations.containsKey(DelugeType.STRING) && value.length() > limitations.get(DelugeType.STRING)) {
					throw new PopulateException("specialVariableSizeLimitExceeded", new String[] {limitations.get(DelugeType.STRING).toString(), DelugeType.STRING.getDisplayType()},-1);
				}
				return value;
			case BIGINT:
				try {
					// "99999999999999999999" matches the integer pattern but overflows long, so it
					// gets the range key; "abc" gets the type-cast key.
					return (valueObject instanceof Long) ? valueObject : Long.parseLong(value);
				} catch (NumberFormatException ex) {
					String messageKey = INTEGER_PATTERN.matcher(value).find() ? "specialVariableValueRangeExceeded"
							: "specialVariableTypeCastError";
					throw new PopulateException(messageKey,
							new String[] { DelugeType.BIGINT.getTypeAsString() },-1);
				}
			case TIME:
				throw new PopulateException("specialVariableUnSupportedDataType", new String[] {DelugeType.TIME.getTypeAsString()},-1);
				
			case DATE:
			case TIMESTAMP:
				// Only a java.sql.Date instance is returned as is; anything else is parsed from
				// its string form.
				return (valueObject instanceof Date) ? valueObject : parseDate(value, dateFormat);
				
			case DECIMAL:
				// A non-numeric string makes the BigDecimal constructor throw, which ends in the
				// generic type-cast error; the integer part must then fit in a long.
				BigDecimal decimal = (valueObject instanceof BigDecimal) ? ((BigDecimal) valueObject)
						: new BigDecimal(value);
				String[] data = value.split("\\.");
				try {
					Long.parseLong(data[0]);
				} catch (NumberFormatException ex) {
					String messageKey = INTEGER_PATTERN.matcher(data[0]).find()
							? "specialVariableValueRangeExceeded"
							: "specialVariableTypeCastError";
					throw new PopulateException(messageKey, new String[] { DelugeType.DECIMAL.getTypeAsString() },-1);
				}
				// With a DECIMAL limit of 2, "1.234" has three fraction digits and is rejected.
				if(limitations.containsKey(DelugeType.DECIMAL) && data.length > 1 && data[1].length() > limitations.get(DelugeType.DECIMAL)) {
					throw new PopulateException("specialVariableDecimalFractionSizeExceeds", new String[] {limitations.get(DelugeType.DECIMAL).toString()},-1);
				}
				return decimal;
			case BOOLEAN:
				if (valueObject instanceof Boolean) {
					return (Boolean) valueObject;
				} else if (BOOLEAN_PATTERN.matcher(value).find()) {
					return Boolean.parseBoolean(value);
				} else {
					throw new PopulateException("specialVariableTypeCastError",
							new String[] { DelugeType.BOOLEAN.getTypeAsString() },-1);

				}
			case COLLECTION:
				Collection collection = null;
				// An existing Collection keeps its elements as they are; only the size limit below
				// applies to it.
				if (valueObject instanceof Collection) {
					collection = (Collection) valueObject;
				} else {
					collection = typeCastCollection(value);
					if (collection.isMap()) {
						TSHashMap parsedMap = (TSHashMap) collection.getObj();
						for (Object key : parsedMap.keySet()) {
							DelugeType valueDataType = predictUIInputValueDataType(parsedMap.get(key).toString());
							// Date-like elements are demoted to STRING so they stay text; an
							// element predicted as TIME will be rejected as unsupported.
							valueDataType = (valueDataType == DelugeType.DATE ? DelugeType.STRING : valueDataType);
							// Each map value is cast by a no-limit instance, so a value "5"
							// becomes Long 5 regardless of this instance's limits.
							parsedMap.put(key.toString(), new SpecialVariableUtil().typeCast(parsedMap.get(key), valueDataType, dateFormat));
						}
						collection = new Collection(parsedMap);
					}else {
						// Rebuilt in the original order as a fresh list of cast elements.
						LinkedList parsedList = new LinkedList();
						TSArrayList list = (TSArrayList) collection.getObj();
						for (int index = 0; index < list.size(); index++) {
							DelugeType valueDataType = predictUIInputValueDataType(list.get(index).toString());
							valueDataType = (valueDataType == DelugeType.DATE ? DelugeType.STRING : valueDataType);
							parsedList.add(new SpecialVariableUtil().typeCast(list.get(index),valueDataType, dateFormat));
						}
						collection = new Collection(parsedList);

					}
				}
				if(limitations.containsKey(DelugeType.COLLECTION) && collection.getObj().toString().length() > limitations.get(DelugeType.COLLECTION)) {
					// The limit is reported in whole KB by integer division, so 2048 becomes
					// "2KB".
					throw new PopulateException("specialVariableCollectionSizeLimitExceeded", new String[] {(limitations.get(DelugeType.COLLECTION)/1024)+"KB"},-1);
				}
				return collection;
			default:
				return null;
			}
		}catch (PopulateException parseEx) {
			throw parseEx;
		}catch (ExecutionException executeEx) {
			throw new PopulateException(executeEx.getMessage());
		}catch (Exception ex) {
			throw new PopulateException("specialVariableTypeCastError", new String[] { dataType.getTypeAsString() },-1);
		}
	}

	/**
	 * Formats any java.util.Date, including java.sql.Date, with the given pattern; any other value
	 * is returned unchanged.
	 */
	public Object parseDateString(Object value, String dateFormat) throws PopulateException {
		if (value instanceof java.util.Date) {
			SimpleDateFormat dateFormator = new SimpleDateFormat(dateFormat);
			return dateFormator.format(((java.util.Date) value));
		}
		return value;
	}

	private Date parseDate(String value, String dateFormat) throws PopulateException {

		return parseDate(value, dateFormat, new ArrayList<String>());
	}

	/**
	 * The format search works in steps. First, a strict parse is tried with the declared format.
	 * On failure, each candidate of the matching year width is tried strictly, and the first one
	 * that parses wins. Every format that fails goes into the skip list, which is shared across
	 * recursive retries so no format is tried twice.
	 */
	private Date parseDate(String value, String dateFormat, List<String> dateFormatToBeSkipped) throws PopulateException {

		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
		dateFormatter.setLenient(false); // this is required otherwise Illegal date will not throw Exception
		try {
			// Non-lenient parsing means "31/02/2024" fails instead of rolling over into March.
			return new Date(dateFormatter.parse(value).getTime());
		} catch (ParseException parseEx) {
			LOGGER.log(Level.SEVERE, "Provided Date was not in the declared format.");
		}

		String currentFormat = null;
		// "05/12/2024" searches only the yyyy formats, while "05/12/24" searches the formats
		// without yyyy.
		List<String> dateFormatToBeLooped = FOUR_DIGIT_YEAR_PATTERN.matcher(value).matches() ? FOUR_DIGIT_YEAR_FORMATS
				: TWO_DIGIT_YEAR_FORMATS;
		
		for (String eachFormat : dateFormatToBeLooped) {
			try {
				if (dateFormatToBeSkipped.contains(eachFormat)) {
					continue;
				}
				SimpleDateFormat dateFormatValidator = new SimpleDateFormat(eachFormat);
				dateFormatValidator.setLenient(false);
				dateFormatValidator.parse(value);
				currentFormat = eachFormat;
				break;
			} catch (ParseException parseEx1) {
				dateFormatToBeSkipped.add(eachFormat);
			}
		}
		
		if (currentFormat != null) {
			try {
				SimpleDateFormat currentDateFormatValidator = new SimpleDateFormat(currentFormat);
				currentDateFormatValidator.setLenient(false);
				Date date = new Date(currentDateFormatValidator.parse(value).getTime());
				// When the winning format differs from the declared one, the date is formatted and
				// re-parsed in that format before being returned.
				if (!currentFormat.equals(dateFormat)) {
					dateFormatter = new SimpleDateFormat(currentFormat);
					dateFormatter.setLenient(false);
					date = new Date(dateFormatter.parse(dateFormatter.format(date)).getTime());
				}
				return date;
			} catch (ParseException parseEx1) {
				// Gives up once the skip list is as long as the full format list; otherwise it
				// excludes this format and restarts the search.
				if (FunctionsUtil.dateFormatList.length == dateFormatToBeSkipped.size()) {
					throw new PopulateException("specialVariableTypeCastError",
							new String[] { DelugeType.DATE.getTypeAsString() },-1);
				}
				dateFormatToBeSkipped.add(currentFormat);
				return parseDate(value, dateFormat, dateFormatToBeSkipped);
			}

		} else {
			// Reached when no candidate format parses the value.
			throw new PopulateException("specialVariableUnSupportedDateFormat", new String[]{},-1);
		}
	}

	/**
	 * Builds a map for {...} and a list for [...], and rejects other shapes. If construction
	 * throws anything other than ExecutionException or PopulateException, the text is retried as a
	 * list; if that also fails, it is normalised by parseCollection and parsed again.
	 */
	private static Collection typeCastCollection(String data) throws PopulateException {
		Collection collection = null;
		try {
			if (data.startsWith("{") && data.endsWith("}")) {
				TSHashMap map = new TSHashMap(data);
				collection = new Collection(map);
			} else if (data.startsWith("[") && data.endsWith("]")) {
				TSArrayList list = new TSArrayList(data);
				collection = new Collection(list);
			} else {
				throw new PopulateException("specialVariableTypeCastError", new String[] { DelugeType.COLLECTION.getTypeAsString() },-1);
			}
		}catch(ExecutionException executeEx) {
			throw new PopulateException(executeEx.getMessage());
		} 
		catch(PopulateException popEx) {
			throw popEx;
		} 
		catch (Exception e) {
			try {
				if (data.startsWith("{") && data.endsWith("}")) {
					// "{1,2}" is retried as the list "[1,2]".
					data = "[" + data.substring(1, data.length() - 1) + "]";
				}
				TSArrayList list = new TSArrayList(data);
				collection = new Collection(list);

			}catch(ExecutionException executeEx) {
				throw new PopulateException(executeEx.getMessage());
			} 
			catch (Exception ex) {
				// The output of parseCollection is always wrapped in {} or [], so the recursive
				// call takes one of the direct branches again.
				collection = typeCastCollection(parseCollection(data));
			}
		}

		return collection;
	}

	/**
	 * Strips the outer brackets and walks the characters, writing every quote as a double quote. A
	 * ':' or ',' inside quotes is kept as text, and any unquoted ':' marks the result as a map.
	 * For example, "{'a':'b'}" becomes "{\"a\":\"b\"}".
	 */
	private static String parseCollection(String data) {

		Boolean isMap = false;
		data = data.substring(1, data.length() - 1);

		StringBuilder collectionString = new StringBuilder();
		StringBuilder eachString = null;
		boolean inCompleteString = false;

		char eachChar;
		for (int charIndex = 0; charIndex < data.length(); charIndex++) {
			eachChar = data.charAt(charIndex);
			switch (eachChar) {
			case '\"':
			case '\'':
				// Both quote kinds toggle the same flag, so a single quote can close a
				// double-quoted run.
				inCompleteString = !inCompleteString;
				if (eachString == null) {
					eachString = new StringBuilder();
				}
				eachString.append('"');
				break;
			case ':':
			case ',':
				if (inCompleteString) {
					if (eachString == null) {
						eachString = new StringBuilder();
					}
					eachString.append(eachChar);
					break;
				}
				if (eachChar == ':') {
					isMap = true;
				}
				String parsedString = eachString.toString();
				if ((parsedString.startsWith("{") && parsedString.endsWith("}"))
						|| (parsedString.startsWith("[") && parsedString.endsWith("]"))) {
					// A token that itself starts and ends with matching brackets is normalised
					// recursively before it is appended.
					parsedString = parseCollection(parsedString);
				}
				collectionString.append(parsedString);
				collectionString.append(eachChar);
				eachString = null;
				break;
			default:
				if (eachString == null) {
					eachString = new StringBuilder();
				}
				eachString.append(eachChar);
				break;
			}
		}
		// The text after the last separator is the final token and is handled like the others.
		String parsedString = eachString.toString();
		if ((parsedString.startsWith("{") && parsedString.endsWith("}"))
				|| (parsedString.startsWith("[") && parsedString.endsWith("]"))) {
			parsedString = parseCollection(parsedString);
		}
		collectionString.append(parsedString);
		return (isMap ? "{" + collectionString.toString() + "}" : "[" + collectionString.toString() + "]");

	}

}
