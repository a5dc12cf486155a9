package com.zoho.deluge.execute;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ErrorUtil;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.file.File;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;
import com.zoho.security.api.wrapper.PatternMatcherWrapper;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.naming.SizeLimitExceededException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class EvalBuiltInFunction {
	/* 
	 * Most of the builtin functions.
	 */

	private String userFormat;
	private String fromTimeZone;
	private String toTimeZone;
	/**
	 * Every group is optional, so an empty string matches; isnumber rejects it separately.
	 * Accepted examples: "12", "-5", "-12.5", "-.5", ".5". Rejected: "+5", "1e3", "1,000".
	 */
	private final Pattern number_pattern = Pattern.compile("^([-]\\.?\\d)?(\\d+)?(\\.\\d+)?$");
	private boolean is24HrFormat = true;
	private static BigDecimal divisor = new BigDecimal(2);
	/**
	 * Per-task limits keyed by names such as DL_FILE_SIZE_LIMIT and DL_REGEX_LIMIT; tofile,
	 * matches and replaceall read from it. It starts out null.
	 */
	private Map<String, Object> taskLimitations=null;
	private static final Logger LOGGER = Logger.getLogger(EvalBuiltInFunction.class.getName());

	public boolean isdate(Long value)
	{
		// A Long is neither a String nor a Date, so isDate returns false for it; the BigDecimal
		// overload behaves the same.
		return isDate(value);
	}
	public boolean isdate(BigDecimal value)
	{
		return isDate(value);
	}
	public boolean isdate(Boolean value)
	{
		return false;
	}
	public boolean isdate(Date value)
	{
		return isDate(value);
	}
	public boolean isdate(Timestamp value)
	{
		return isDate(value);
	}
	public boolean isdate(Map value)
	{
		return false;
	}
	public boolean isdate(List value)
	{
		return false;
	}
	/**
	 * Strings are judged by whether todate can parse them, and Dates, including Timestamps, by
	 * todate as well. Any exception during conversion means false.
	 */
	public boolean isDate(Object value)
	{
		try
		{
			if(value instanceof String)
			{
				return this.todate(value.toString())!=null;
			}
			if(!(value instanceof Date))
			{
				return false;
			}
			return this.todate((Date)value)!=null;
		}catch(Exception e) {
			// a value that cannot be converted is not a date
		}
		return false;
	}

	/**
	 * Leading and trailing whitespace is ignored, so " 42 " is a number.
	 */
	public Boolean isnumber(String value)
	{
		if(value == null) {
			LOGGER.log(Level.SEVERE,":: isNumber is used with null String");
		}
		value = value.trim();
		return number_pattern.matcher(value).matches() && !(value.equals(""));
	}
	public boolean isnumber(Long value)
	{
		return true;
	}
	public boolean isnumber(BigDecimal value)
	{
		return true;
	}
	/**
	 * Boolean, Map and List inputs give null rather than false, here and in istext.
	 */
	public Boolean isnumber(Boolean value)
	{
		LOGGER.log(Level.SEVERE,":: isNumber is used with Boolean");
		return null;
	}
	public boolean isnumber(Date value)
	{
		return false;
	}
	public boolean isnumber(Timestamp value)
	{
		return false;
	}
	public Boolean isnumber(Map value)
	{
		LOGGER.log(Level.SEVERE,":: isNumber is used with Map");
		return null;
	}
	public Boolean isnumber(List value)
	{
		LOGGER.log(Level.SEVERE,":: isNumber is used with List");
		return null;
	}
	public boolean iseven(Long number) throws Throwable {
		BigDecimal bd=java.math.BigDecimal.valueOf(number);
		return isEven(bd);
	}
	public boolean iseven(BigDecimal number) throws Throwable {
		return isEven(number);
	}
	public boolean isodd(Long number) throws Throwable {
		return !iseven(number);
	}
	public boolean isodd(BigDecimal number) throws Throwable {
		LOGGER.log(Level.SEVERE,"::ISODD::FUNCTION::DECIMAL::");
		return !isEven(number);
	}
	private boolean isEven(BigDecimal value) throws Throwable {
		// compareTo ignores scale, so 4.00 counts as even; equals would not. A fractional value
		// such as 3.5 leaves 1.5 and is not even, so isodd reports it as odd. A negative odd value
		// leaves -1, also nonzero.
		return (value.remainder(divisor).compareTo(BigDecimal.ZERO) == 0);
	}
	public boolean istext(String value)
	{
		// The inverse of isnumber, so "-12" is not text but "12a" is.
		return !isnumber(value);
	}
	/**
	 * The value is judged by its decimal string, so a Long is never text.
	 */
	public boolean istext(Long value)
	{
		return istext(value+"");
	}
	public boolean istext(BigDecimal value)
	{
		return istext(value+"");
	}
	public Boolean istext(Boolean value)
	{
		LOGGER.log(Level.SEVERE,":: istext is used with boolean");
		return null;
	}
	public boolean istext(Date value)
	{
		return false;
	}
	public boolean istext(Timestamp value)
	{
		return false;
	}
	public Boolean istext(Map value)
	{
		LOGGER.log(Level.SEVERE,":: istext is used with map");
		return null;
	}
	public Boolean istext(List value)
	{
		LOGGER.log(Level.SEVERE,":: istext is used with list");
		return null;
	}
	public Boolean istext(File value)
	{
		LOGGER.log(Level.SEVERE,":: istext is used with file");
		return null;
	}
	public boolean isfile(String value)
	{
		return false;
	}
	public boolean isfile(Long value)
	{
		return false;
	}
	public boolean isfile(BigDecimal value)
	{
		return false;
	}
	public boolean isfile(Boolean value)
	{
		return false;
	}
	public boolean isfile(Date value)
	{
		return false;
	}
	public boolean isfile(Timestamp value)
	{
		return false;
	}
	public boolean isfile(Map value)
	{
		return false;
	}
	public boolean isfile(List value)
	{
		return false;
	}
	public boolean isfile(File value)
	{
		return true;
	}
	public File tofile(String stringContent, String fileName) throws Exception {

		// The limit is in bytes; the error message shows it in whole megabytes, e.g. 5242880 /
		// 1048576 = 5, with any remainder dropped.
		int maxContentSize=(Integer) taskLimitations.get("DL_FILE_SIZE_LIMIT");
		try {
			LOGGER.log(Level.SEVERE,"converting String to Inputstream ::: size ::{0}", stringContent.length());
			InputStream is = IOUtils.toInputStream(stringContent);
			File file = new File(fileName, is,maxContentSize);
			// The format is whatever follows the last dot: "report.tar.gz" gives "gz", and a name
			// ending in "." gives an empty format.
			if (fileName.contains(".")) {
				file.setFormat(fileName.substring((fileName.lastIndexOf(".") + 1)));
			}
			return file;
		} catch (RuntimeException exp) {
			LOGGER.log(Level.SEVERE, "Runtime Exception while Coverting text to File", exp);

			// Only a size-limit cause is filed as a user-facing error; the runtime exception is
			// rethrown in every case.
			if (exp.getCause() != null && exp.getCause() instanceof SizeLimitExceededException) {
				int size=maxContentSize/(1024*1024);
				ExecutionException eex = ExecutionException.getInstance(101, "fileLimitCause",
						"contentSizeLimitation", new String[] { "" +size }, -1);
				ErrorUtil.fileError(eex);
			}
			throw exp;
		} catch (Exception e) {
			throw e;
		}
	}
	public File tofile(TSCollection content, String fileName) throws Exception {
		// Map-backed collections are written as a map; everything else goes through the list
		// conversion.
		if(content.getObj() instanceof TSHashMap){
			return this.tofile((Map)content.getObj(), fileName);
		}
		return this.tofile(this.getListTypeCollection(content, "tofile"),fileName);
	}
	public File tofile(Map mapContent, String fileName) throws Exception {
		return this.tofile(DataTypes.mapToString((HashMap)mapContent, (String) userFormat, fromTimeZone, toTimeZone,DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY,this.is24HrFormat),fileName);
	}
	public File tofile(List listContent, String fileName) throws Exception {
		return this.tofile(DataTypes.listToString(listContent,null,(String) userFormat, fromTimeZone, toTimeZone,false,DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY,this.is24HrFormat),fileName);
	}
	public boolean contains(String text, String search) {
		return text.contains(search);
	}
	public boolean containsignorecase(String text, String search) {
		return contains(text.toLowerCase(), search.toLowerCase());
	}
	public boolean notcontains(String text, String search) {
		return !contains(text, search);
	}
	public boolean matches(String text, String regex) {
		long startTime=System.currentTimeMillis();
		int defaultTimeOut=(Integer) DelugeFunctionUtil.Functions_Default_Limits.REGEX_TIMEOUT.getLimitation();
		int defaultIterationCount=(Integer) DelugeFunctionUtil.Functions_Default_Limits.REGEX_ITERATION_LIMIT.getLimitation();
		// A task-level DL_REGEX_LIMIT replaces only the iteration limit; the timeout stays at the
		// default. In this branch only limit and syntax errors are caught, and anything else
		// propagates.
		if(taskLimitations.containsKey("DL_REGEX_LIMIT")){
			PatternMatcherWrapper matcherWrapper = null;
			int userIterationLimit = ((Integer) taskLimitations.get("DL_REGEX_LIMIT")).intValue();
			try {
				matcherWrapper = new PatternMatcherWrapper(regex,defaultTimeOut,userIterationLimit);
				// ERROR mode makes the wrapper throw IAMSecurityException once the timeout or
				// iteration limit is hit, which is reported as a ReDoS error and gives false.
				matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.ERROR);
				boolean result = matcherWrapper.matches(text); //throws redos exception
				long completionTime=System.currentTimeMillis()-startTime;
				// Only evaluations taking 25 ms or longer are logged.
				if(completionTime>=25){
					LOGGER.log(Level.SEVERE, "RegexMatchesEvaluationTime- NewPopulation- {0} ForExpression- {1}.matches({2}) Space_Id-{3}", new Object[]{completionTime, regex, regex, ClientServiceFactory.getInstance().getZohoSpaceId()});
				}
				return result;
			} catch (IAMSecurityException ex) {
				ErrorConstants.fileError(102, "regexPatternExcep", "redosRegularExp", new String[]{"" + defaultTimeOut, "" + userIterationLimit}, -1);
				return false;
			}catch(PatternSyntaxException ex) {
				ErrorConstants.fileError(102, "regexPatternExcep", "invalidRegularExp", new String[]{regex}, -1);
				return false;
			}
		} 
		else {
			PatternMatcherWrapper matcherWrapper = null;
			try {
				matcherWrapper = new PatternMatcherWrapper(regex,defaultTimeOut,defaultIterationCount);
				matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.ERROR);
				boolean result = matcherWrapper.matches(text);
				long completionTime=System.currentTimeMillis()-startTime;
				if(completionTime>=25){
					LOGGER.log(Level.SEVERE, "RegexMatchesEvaluationTime- NewPopulation- {0} ForExpression- {1}.matches({2}) Space_Id-{3}", new Object[]{completionTime, regex, regex, ClientServiceFactory.getInstance().getZohoSpaceId()});
				}
				return result;
			} catch (IAMSecurityException ex) {
				ErrorConstants.fileError(102, "regexPatternExcep", "redosRegularExp", new String[]{"" + defaultTimeOut, "" + defaultIterationCount}, -1);
				return false;
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE,"-------matches iamException--------", e);
				try //executing in LOGGING mode if exception occurs
				{
					matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.LOGGING);
					return matcherWrapper.matches(text);
				}catch(PatternSyntaxException ex) {
					ErrorConstants.fileError(102, "regexPatternExcep", "invalidRegularExp", new String[]{regex}, -1);
					return false;
				}
			}
		}
	}
	public boolean endswith(String text, String suffix) {
		return text.endsWith(suffix);
	}
	public boolean endswithignorecase(String text, String suffix) {
		return endswith(text.toLowerCase(), suffix.toLowerCase());
	}
	/**
	 * Both sides are trimmed and the other value compared by its text, so "5 " equals the Long 5.
	 */
	public boolean equals(String text, Object other) {
		return text.trim().equals(other.toString().trim());
	}
	/**
	 * Plain equals on the boxed types: Long 5 never equals BigDecimal 5, and BigDecimal 2.0 does
	 * not equal 2.00.
	 */
	public boolean equals(Long value, Object other) {
		return value.equals(other);
	}
	public boolean equals(BigDecimal value, Object other) {
		return value.equals(other);
	}
	public boolean equals(Boolean value, Object other) {
		return value.equals(other);
	}
	public boolean equals(Date value, Object other) {
		return value.equals(other);
	}
	public boolean equals(Timestamp value, Object other) throws ParseException {
		return value.equals(other);
	}
	public boolean equalsignorecase(String text, String other) {
		return text.equalsIgnoreCase(other);
	}
	public String getalpha(String text) {
		return text.replaceAll("[^a-zA-Z]", "");
	}
	public String getalphanumeric(String text) {
		return text.replaceAll("[^a-zA-Z0-9]", "");
	}
	/**
	 * Returns the full decimal form, so -12 keeps its minus sign.
	 */
	public String getalphanumeric(Long value) {
		return value.toString();
	}
	public Long getoccurencecount(String text, String search) {

		StringBuffer strBuffer = new StringBuffer(text);
		int startInd = -1;
		int count = 0;
		// find index of search within text
		if (!search.equals("")) {
			// Each match is deleted before searching again, so text that joins up after a deletion
			// counts too: "aabb" with "ab" finds index 1, leaves "ab", and gives 2. An empty
			// search is skipped and yields 0, because indexOf("") is always 0 and deleting nothing
			// would loop forever.
			do {

				startInd = strBuffer.indexOf(search);
				if (startInd < 0) {
					return new Long(count);
				}
				// find index of end of search string
				int endInd = startInd + search.length();
				// delete the found search string in text
				strBuffer.delete(startInd, endInd);
				count++;
			} while (startInd >= 0);
		}
		return new Long(count);
	}
	public String getprefix(String text, String search) {
		String tempStr = text;
		Integer startInd = tempStr.indexOf(search);
		// Returns an empty string when search is absent; _getprefix returns null in that case
		// instead.
		if (startInd >= 0) {
			return tempStr.substring(0, startInd);
		} else {
			LOGGER.log(Level.SEVERE,"DIFFFUNCTION---getprefix--524---");
			return "";
		}
	}

	public String getsuffix(String text, String search) {
		String tempStr = text;
		Integer startInd = tempStr.indexOf(search);
		if (startInd >= 0) {
			return tempStr.substring(startInd + search.length(), tempStr.length());
		} else {
			LOGGER.log(Level.SEVERE,"DIFFFUNCTION---getsuffix--534---");
			return "";
		}
	}
	
	// same as getprefix, but returns null when the search string is not found
	public String _getprefix(String text, String search) {
		String tempStr = text;
		Integer startInd = tempStr.indexOf(search);
		if (startInd >= 0) {
			return tempStr.substring(0, startInd);
		} else {
			LOGGER.log(Level.SEVERE,"DIFFFUNCTION---getprefix--524---");
			return null;
		}
	}

	// same as getsuffix, but returns null when the search string is not found
	public String _getsuffix(String text, String search) {
		String tempStr = text;
		Integer startInd = tempStr.indexOf(search);
		if (startInd >= 0) {
			return tempStr.substring(startInd + search.length(), tempStr.length());
		} else {
			LOGGER.log(Level.SEVERE,"DIFFFUNCTION---getsuffix--534---");
			return null;
		}
	}
	public String getprefixignorecase(String text, String search) {
		String tempStr = text;
		Integer startInd = tempStr.toLowerCase().indexOf(search.toLowerCase());
		// An absent search gives index -1, and substring then throws; that is caught, filed as
		// argumentNotFoundError, and null is returned.
		try {
			return tempStr.substring(0, startInd);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Error while executing getprefixignorecase",ex);
			ErrorConstants.fileError(102, "invalidValueExp", "argumentNotFoundError", new String[]{search}, -1);
			return null;
		}

	}
	public String getsuffixignorecase(String text, String search) {
		String tempStr = text;
		Integer startInd = tempStr.toLowerCase().indexOf(search.toLowerCase());
		// Unlike getprefixignorecase, the missing-match case is checked before substring.
		if (startInd < 0) {
			ErrorConstants.fileError(102, "invalidValueExp", "argumentNotFoundError", new String[]{search}, -1);
			return null;
		}
		try {
			return tempStr.substring(startInd + search.length(), tempStr.length());
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Error while executing getsuffixignorecase",ex);
			ErrorConstants.fileError(102, "invalidValueExp", "argumentNotFoundError", new String[]{search}, -1);
			return null;
		}

	}
	public Long indexof(String text, String search) {
		return new Long(text.indexOf(search));
	}
	public Long indexof(String text, String search, Long fromIndex) {
		// fromIndex is narrowed to int before searching; the result is -1 when nothing is found.
		return new Long(text.indexOf(search, fromIndex.intValue()));
	}
    public Long find(String text, String search) {
       return this.indexof(text, search);
    }
	public String leftpad(String text, Long size) {
		if(size>1000){
			LOGGER.log(Level.SEVERE,"LeftPad BuiltIn Function Limit Analysis ::: Size ::: {0}", size);
		}
		int pad_limit = (Integer) DelugeFunctionUtil.Functions_Default_Limits.PADDING_LIMIT.getLimitation();
		// Sizes above 1000 are only logged; sizes above the padding limit also file an error
		// before padding.
		if (size > pad_limit) {
			ErrorConstants.fileError(101, "limit Error", "paddingLimitExceed", new String[]{"" + pad_limit}, -1);
		}
		// Pads with spaces to a total length of size, e.g. "ab" with 5 gives "   ab"; text already
		// that long is returned unchanged.
		return StringUtils.leftPad(text, size.intValue());
	}
	public String rightpad(String text, Long size) {
		if(size>1000){
			LOGGER.log(Level.SEVERE,"RightPad BuiltIn Function Limit Analysis ::: Size ::: {0}", size);
		}
		int pad_limit = (Integer) DelugeFunctionUtil.Functions_Default_Limits.PADDING_LIMIT.getLimitation();
		if (size > pad_limit) {
			ErrorConstants.fileError(101, "limit Error", "paddingLimitExceed", new String[]{"" + pad_limit}, -1);
		}
		return StringUtils.rightPad(text, size.intValue());
	}
	public Long lastindexof(String text, String search) {
		return new Long(text.lastIndexOf(search));
	}
	public Long length(String text) {
		return new Long(text.length());
	}
	public Long len(String text) {
		return new Long(text.length());
	}
	public String remove(String text, String search) {
		// Removes every occurrence, matched literally rather than as a regex.
		return text.replace(search, "");
	}
	public String removeallalpha(String text) {
		return text.replaceAll("[a-zA-Z]", "");
	}
	public String removeallalphanumeric(String text) {
		return text.replaceAll("[a-zA-Z0-9]", "");
	}
	public String removefirstoccurence(String text, String search) {

		StringBuffer strBuffer = new StringBuffer(text);
		// find index of search within text
		int startInd = strBuffer.indexOf(search);
		// found a match to remove
		if (startInd >= 0) {
			// find index of end of search string
			int endInd = startInd + search.length();
			// delete the found search string in text
			strBuffer = strBuffer.delete(startInd, endInd);
		}
		return strBuffer.toString();
	}
	public String removelastoccurence(String text, String search) {
		StringBuffer strBuffer = new StringBuffer(text);
		int startInd = strBuffer.lastIndexOf(search);
		if (startInd >= 0) {
			int endInd = startInd + search.length();
			// delete the found search string in text
			strBuffer = strBuffer.delete(startInd, endInd);
		}
		return strBuffer.toString();
	}
	public String replaceall(String text, String regex, String replacement) {
		int defaultTimeOut=(Integer) DelugeFunctionUtil.Functions_Default_Limits.REGEX_TIMEOUT.getLimitation();
		int defaultIterationCount=(Integer) DelugeFunctionUtil.Functions_Default_Limits.REGEX_ITERATION_LIMIT.getLimitation();
		if(taskLimitations.containsKey("DL_REGEX_LIMIT")){
			PatternMatcherWrapper matcherWrapper = null;
			int userIterationLimit = ((Integer) taskLimitations.get("DL_REGEX_LIMIT")).intValue();
			try {
				matcherWrapper = new PatternMatcherWrapper(regex,defaultTimeOut,userIterationLimit);
				matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.ERROR);
				return matcherWrapper.replaceAll(text, replacement);
			} catch (IAMSecurityException ex) {
				ErrorConstants.fileError(102, "regexPatternExcep", "redosRegularExp", new String[]{"" + defaultTimeOut, "" + userIterationLimit}, -1);
			} catch(PatternSyntaxException ex) {
				ErrorConstants.fileError(102, "regexPatternExcep", "invalidRegularExp", new String[]{regex}, -1);
			}catch(NullPointerException ex){
				LOGGER.log(Level.SEVERE,"Null as argument in replaceAll function---");
				return text;
			}
		}
		else {
			PatternMatcherWrapper matcherWrapper = null;
			try {
				matcherWrapper = new PatternMatcherWrapper(regex,defaultTimeOut,defaultIterationCount);
				matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.ERROR);
				return matcherWrapper.replaceAll(text, replacement);
			} catch (IAMSecurityException ex) {
				ErrorConstants.fileError(102, "regexPatternExcep", "redosRegularExp", new String[]{"" + defaultTimeOut, "" + defaultIterationCount}, -1);
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE,"-------replaceAll iamException--------", e);
				try //executing in LOGGING mode if exception occurs
				{
					matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.LOGGING);
					return matcherWrapper.replaceAll(text, replacement);
				}catch(PatternSyntaxException ex) {
					ErrorConstants.fileError(102, "regexPatternExcep", "invalidRegularExp", new String[]{regex}, -1);
				}catch(NullPointerException ex){
					LOGGER.log(Level.SEVERE,"Null as argument in replaceAll function---");
					return text;
				}
			}
		}
		// Reached only after an error was filed in one of the catch blocks, so the caller gets
		// null; a NullPointerException instead returns the text unchanged.
		LOGGER.log(Level.SEVERE, "DIFFFUNCTION---replaceall--617---");
		return null;
	}
	public String replaceall(String text, String regex, String replacement, Boolean escapeRegex) {
		try {
			if (!escapeRegex) {
				return this.replaceall(text, regex, replacement);
			} else {
				// With escapeRegex true, the pattern is replaced literally, so "." replaces only
				// dots.
				return text.replace(regex, replacement);
			}
		} catch(PatternSyntaxException ex) {
			ErrorConstants.fileError(102, "regexPatternExcep", "invalidRegularExp", new String[]{regex}, -1);
			LOGGER.log(Level.SEVERE, "DIFFFUNCTION---replaceall--642---");
			return null;
		}catch(NullPointerException ex){
			LOGGER.log(Level.SEVERE,"Null as argument in replaceAll DIFFFUNCTION---");
			return text;
		}
	}
	public String replaceallignorecase(String text, String regex, String replacement) {
		try {
			// The inline (?i) flag makes the whole pattern case-insensitive while keeping the same
			// limits and error handling.
			return this.replaceall(text,"(?i)"+regex,replacement);
		} catch(PatternSyntaxException ex) {
			ErrorConstants.fileError(102, "regexPatternExcep", "invalidRegularExp", new String[]{regex}, -1);
		}
		return null;
	}
}
