package com.zoho.deluge.execute;

import com.adventnet.iam.security.IAMSecurityException;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.security.api.wrapper.PatternMatcherWrapper;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class EvalBuiltInFunction {

    private Map<String, Object> taskLimitations = null;
    private static final Logger LOGGER = Logger.getLogger(EvalBuiltInFunction.class.getName());

    public String replaceallignorecase(String text, String target, String replacement, Boolean escape) {
        
        try {
            if(!escape)
                return replaceall(text, "(?i)"+target, replacement);
            else
                return text.replace(target, replacement);
        } catch (PatternSyntaxException ex) {
            LOGGER.log(Level.SEVERE, "::REPLACE ALL2:::", ex);
            ErrorConstants.fileError(102,
                    "regexPatternExcep", "invalidRegularExp", new String[]{target}, -1);
        }
        return null;
    }

    public String replacefirstignorecase(String text, String target, String replacement) {
        try {
            return replacefirst(text, "(?i)" + target, replacement);
        } catch (PatternSyntaxException ex) {
            ErrorConstants.fileError(102,
                    "regexPatternExcep", "invalidRegularExp", new String[]{target}, -1);
        }
        return null;
    }

    public String replacefirstignorecase(String text, String target, String replacement, Boolean escape) {
        try {
            if(!escape)
                return replacefirst(text, "(?i)" + target, replacement);
            else {
                int index = text.toLowerCase().indexOf(target.toLowerCase());
                if(index != -1){
                    String preString = text.substring(0, index);
                    String postString = text.substring(target.length()+index);
                    text = preString + replacement + postString;
                }
                return text;
            }
        } catch (PatternSyntaxException ex) {
            ErrorConstants.fileError(102,
                    "regexPatternExcep", "invalidRegularExp", new String[]{target}, -1);
        }
        return null;
    }

    public String replacefirst(String text, String target, String replacement) {
        
            int defaultTimeOut = ((int) DelugeFunctionUtil.Functions_Default_Limits.REGEX_TIMEOUT.getLimitation());
            int defaultIterationCount = ((int) DelugeFunctionUtil.Functions_Default_Limits.REGEX_ITERATION_LIMIT.getLimitation());

            if (taskLimitations.containsKey("DL_REGEX_LIMIT")) {
                PatternMatcherWrapper matcherWrapper = null;
                int userIterationLimit = ((int) this.taskLimitations.get("DL_REGEX_LIMIT"));
                try {
                    matcherWrapper = new PatternMatcherWrapper(target, defaultTimeOut, userIterationLimit);
                    matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.ERROR);
                    return matcherWrapper.replaceFirst(text, replacement);
                } catch (IAMSecurityException ex) {
                    ErrorConstants.fileError(102,
                            "regexPatternExcep", "redosRegularExp", new String[]{"" + defaultTimeOut, "" + userIterationLimit}, -1);
                }
                 catch (PatternSyntaxException ex) {
                ErrorConstants.fileError(102,
                        "regexPatternExcep", "invalidRegularExp", new String[]{target}, -1);
                }
            } else {

                PatternMatcherWrapper matcherWrapper = null;
                try {
                    matcherWrapper = new PatternMatcherWrapper(target, defaultTimeOut, defaultIterationCount);
                    matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.ERROR);
                    return matcherWrapper.replaceFirst(text, replacement);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "-------replaceFirst iamException--------", e);
                    try {
                        // retry in logging mode, which reports instead of failing
                        matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.LOGGING);
                        return matcherWrapper.replaceFirst(text, replacement);
                    }catch (PatternSyntaxException ex) {
                        ErrorConstants.fileError(102,
                                "regexPatternExcep", "invalidRegularExp", new String[]{target}, -1);
                    }
                }
            }
            LOGGER.log(Level.SEVERE, "DIFFFUNCTION---replacefirst--653---");
            return null;
    }

    public String replacefirst(String text, String target, String replacement, Boolean escape) {
        try {
            if(!escape)
                return replacefirst(text, target, replacement);
            
            int index = text.indexOf(target);
            if(index != -1){
                String preString = text.substring(0, index);
                String postString = text.substring(target.length()+index);
                text = preString + replacement + postString;
            }
            return text;
        } catch (PatternSyntaxException ex) {
            ErrorConstants.fileError(102,
                    "regexPatternExcep", "invalidRegularExp", new String[]{target}, -1);
        }
        LOGGER.log(Level.SEVERE, "DIFFFUNCTION---replacefirst--679---");
        return null;
    }

    public boolean isascii(String text) {
        return StringUtils.isAsciiPrintable(text);
    }

    public boolean startswith(String text, String prefix) {
        return text.startsWith(prefix);
    }

    public boolean startswithignorecase(String text, String prefix) {
        return startswith(text.toLowerCase(), prefix.toLowerCase());
    }

    public String substring(String st, Long si) {
        return substring(st, si, new Long(-1));
    }

    public String substring(String st, Long si, Long ei) {
        Integer start = Integer.valueOf(""+si);
        Integer end = Integer.valueOf(""+ei);
        try {
            if (ei < 0) {
                return st.substring(start);
            } else if (ei >= si) {
                return st.substring(start, end);
            } else {
                ErrorConstants.fileError(102,
                        "indexOrderException", "indexOrderException", -1);
            }
        } catch (IndexOutOfBoundsException ie) {
            LOGGER.log(Level.SEVERE, "Error while executing substring", ie);
            ErrorConstants.fileError(102,
                    "indexOutOfBoundsExcep", "indexOutOfException", -1);
        }

        LOGGER.log(Level.SEVERE, "DIFFFUNCTION---substring--712---");
        return null;
    }

    public String subtext(String st, Long si) {
        return substring(st, si);
    }

    public String subtext(String st, Long si, Long ei) {
        return substring(st, si, ei);
    }

    public String mid(String st, Long si) {
        return substring(st, si);
    }

    public String mid(String st, Long si, Long ei) {
        return substring(st, si, ei);
    }

    public String left(String st, Long i) {
        return substring(st, new Long(0), i);
    }

    public String right(String st, Long i) {
        Long maxLength = length(st);
        return substring(st, maxLength-i, maxLength);
    }

    public String tolowercase(String text) {
        return text.toLowerCase();
    }

    public String lower(String text) {
        return text.toLowerCase();
    }

    public String touppercase(String text) {
        return text.toUpperCase();
    }

    public String upper(String text) {
        return text.toUpperCase();
    }

    public String proper(String text) {
        return WordUtils.capitalizeFully(text);
    }


    public String trim(String str){
        if(str == null){
            return "";
        }
        String s = str.trim();
        // also strip non-breaking spaces, which String.trim keeps
        return replaceall(s,"\u00A0", "", false);
    }

    public String trim(Long str){
        if(str == null){
            return "";
        }
        String s = str.toString().trim();
        return replaceall(s,"\u00A0", "", false);
    }

    public String ltrim(String str){
        return str.replaceAll( "^\\s+", "" );
    }

    public String rtrim(String str){
        return str.replaceAll( "\\s+$", "" );
    }


    public static String hextotext(String hexa) throws DecoderException
    {
        try {
            byte[] bytes = Hex.decodeHex(hexa.toCharArray());
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (DecoderException de) {
            ErrorConstants.fileError(102,
                    "dataTypError", "decoderException", new String[]{"hextotext", hexa}, -1);
        }
        return null;
    }

    public static String texttohex(String str) {
        char[] chars = Hex.encodeHex(str.getBytes(StandardCharsets.UTF_8));

        return String.valueOf(chars);
    }

    public String concat(String d1, String d2) {
        return d1.concat(d2);
    }

    public boolean isvalidobject(String obj){return isValidObject(obj);}
    public boolean isvalidobject(Long obj){return isValidObject(obj);}
    public boolean isvalidobject(BigDecimal obj){return isValidObject(obj);}
    public boolean isvalidobject(Boolean obj){return isValidObject(obj);}
    public boolean isvalidobject(Date obj){return isValidObject(obj);}
    public boolean isvalidobject(Timestamp obj){return isValidObject(obj);}

    public boolean isValidObject(Object obj) {
        return !isNull(obj) && !isBlank(obj);
    }

    public Long ceil(BigDecimal num) {
        Double toret = Math.ceil(num.doubleValue());
        return toret.longValue();
    }

    public Long floor(BigDecimal num) {
        Double toret = Math.floor(num.doubleValue());
        return toret.longValue();
    }

    
    public BigDecimal abs(BigDecimal number){
        return number.abs();
    }

    public Long abs(Long number){
        String temp = ""+number;
        BigDecimal absolute = abs(BigDecimal.valueOf(Long.valueOf(temp)));
        return Long.valueOf(""+absolute);
    }
    
    public BigDecimal log10(BigDecimal number){
        return BigDecimal.valueOf(Math.log10(Double.valueOf(""+number)));
    }

    public BigDecimal log10(Long number){
        return log10(BigDecimal.valueOf(number));
    }
    
    public BigDecimal cos(BigDecimal i)
    {
        return BigDecimal.valueOf(Math.cos(Double.valueOf(""+i)));
    }

    public BigDecimal cos(Long number){
        String temp = ""+number;
        return cos(BigDecimal.valueOf(Long.valueOf(temp)));
    }

    public static BigDecimal exp(final BigDecimal i) {
		return BigDecimal.valueOf(Math.exp(Double.valueOf(""+i)));
	}

    public static BigDecimal exp(Long i) {
		return BigDecimal.valueOf(Math.exp(Double.valueOf(""+i)));
	}

    public static BigDecimal acos(final BigDecimal i) {
		return BigDecimal.valueOf(Math.acos(Double.valueOf(""+i)));
	}

    public static BigDecimal acos(Long i) {
		return BigDecimal.valueOf(Math.acos(Double.valueOf(""+i)));
	}

    public static BigDecimal asin(final BigDecimal i) {
		return BigDecimal.valueOf(Math.asin(Double.valueOf(""+i)));
	}

    public static BigDecimal asin(Long i) {
		return BigDecimal.valueOf(Math.asin(Double.valueOf(""+i)));
	}

    public static BigDecimal atan(final BigDecimal i) {
		return BigDecimal.valueOf(Math.atan(Double.valueOf(""+i)));
	}

    public static BigDecimal atan(Long i) {
		return BigDecimal.valueOf(Math.atan(Double.valueOf(""+i)));
	}

    public static BigDecimal atanh(final BigDecimal x) {
        return BigDecimal.valueOf(0.5 * Math.log((1 + x.doubleValue()) / (1 - x.doubleValue())));
    }

    public static BigDecimal atanh(Long x) {
        return BigDecimal.valueOf(0.5 * Math.log((1 + x.doubleValue()) / (1 - x.doubleValue())));
    }

    public static BigDecimal acosh(final BigDecimal x) {
        return BigDecimal.valueOf(Math.log(x.doubleValue() + Math.sqrt((x.doubleValue()) * x.doubleValue() - 1)));
    }

    public static BigDecimal acosh(Long x) {
        return BigDecimal.valueOf(Math.log(x + Math.sqrt((x.doubleValue()) * x - 1)));
    }

    public static BigDecimal asinh(final BigDecimal x){
        return BigDecimal.valueOf(Math.log(x.doubleValue() + Math.sqrt((x.doubleValue()) * x.doubleValue() + 1)));
    }

    public static BigDecimal asinh(Long x){
        return BigDecimal.valueOf(Math.log(x + Math.sqrt((x.doubleValue()) * x + 1)));
    }

    public static BigDecimal tanh(BigDecimal value){
        return BigDecimal.valueOf(Math.tanh(value.doubleValue()));
    }

    public static BigDecimal tanh(Long value){
        return BigDecimal.valueOf(Math.tanh(value.doubleValue()));
    }

    public static BigDecimal cosh(BigDecimal value){
        return BigDecimal.valueOf(Math.cosh(value.doubleValue()));
    }

    public static BigDecimal cosh(Long value){
        return BigDecimal.valueOf(Math.cosh(value.doubleValue()));
    }

    public static BigDecimal sinh(BigDecimal value){
        return BigDecimal.valueOf(Math.sinh(value.doubleValue()));
    }

    public static BigDecimal sinh(Long value){
        return BigDecimal.valueOf(Math.sinh(value.doubleValue()));
    }

    public static BigDecimal atan2(Long y, Long x){
        return BigDecimal.valueOf(Math.atan2(y.doubleValue(), x.doubleValue()));
    }

    public static BigDecimal atan2(BigDecimal y, BigDecimal x){
        return BigDecimal.valueOf(Math.atan2(y.doubleValue(), x.doubleValue()));
    }
    public static BigDecimal atan2(BigDecimal y, Long x){
        return BigDecimal.valueOf(Math.atan2(y.doubleValue(), x.doubleValue()));
    }
    public static BigDecimal atan2(Long y, BigDecimal x){
        return BigDecimal.valueOf(Math.atan2(y.doubleValue(), x.doubleValue()));
    }

    public static BigDecimal log(final BigDecimal i) {
		return BigDecimal.valueOf(Math.log(Double.valueOf(""+i)));
	}

    public static BigDecimal log(final Long i) {
		return log(BigDecimal.valueOf(i));
	}

    public BigDecimal max(BigDecimal d1, BigDecimal d2)
    {
        return d1.max(d2);
    }
    public Long max(Long d1, Long d2)
    {
        BigDecimal bigd = max(BigDecimal.valueOf(Long.valueOf(""+d1)), BigDecimal.valueOf(Long.valueOf(""+d2)));
        return new Long(""+bigd);
    }
    public Object max(BigDecimal d1, Long d2){
        return max(d1, BigDecimal.valueOf(Long.valueOf(""+d2)));
    }
    public Object max(Long d1, BigDecimal d2){
        return max(BigDecimal.valueOf(Long.valueOf(""+d1)), d2);
    }
    public BigDecimal min(BigDecimal d1, BigDecimal d2)
    {
        return d1.min(d2);
    }
    public Long min(Long d1, Long d2)
    {
        BigDecimal bigd = min(BigDecimal.valueOf(Long.valueOf(""+d1)), BigDecimal.valueOf(Long.valueOf(""+d2)));
        return new Long(""+bigd);
    }
    public Object min(BigDecimal d1, Long d2){
        return min(d1, BigDecimal.valueOf(Long.valueOf(""+d2)));
    }
    public Object min(Long d1, BigDecimal d2){
        return min(BigDecimal.valueOf(Long.valueOf(""+d1)), d2);
    }

    public BigDecimal degrees(Long number) {
        return BigDecimal.valueOf(Math.toDegrees(number));
    }

    public BigDecimal degrees(BigDecimal number) {
        return BigDecimal.valueOf(Math.toDegrees(number.doubleValue()));
    }

    public BigDecimal signum(Long number)
    {
        return BigDecimal.valueOf(Math.signum(number.doubleValue()));
    }

    public BigDecimal signum(BigDecimal number)
    {
        return BigDecimal.valueOf(Math.signum(number.doubleValue()));
    }

    public BigDecimal truncate(BigDecimal number, Long scale) {
        return number.setScale(scale.intValue(), RoundingMode.DOWN);
    }

    public Long randomnumber()
    {
        return randomnumber(100000l);
    }

    public Long randomnumber(Long number)
    {
        try {
            Random rand = new Random();
            return (long) rand.nextInt(Math.toIntExact(number));
        }catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while executing randomnumber", e);
            throw ExecutionException.getInstance(1, "InvalidRange", "Arguments of the function - randomNumber must be between 0 and 2 billion", 0);
        }
    }
    public Long randomnumber(Long number1, Long number2){
        if(number1 > number2){
            return (long) (number2 + Math.random() * (number1 - number2));
        }
        return (long) (number1 + Math.random() * (number2 - number1));
    }

    public BigDecimal randomnumber(BigDecimal number1, BigDecimal number2){
        return BigDecimal.valueOf(randomnumber(number1.doubleValue(), number2.doubleValue())); 
    }

    public BigDecimal randomnumber(BigDecimal number1, Long number2){
        return  BigDecimal.valueOf(randomnumber(number1.doubleValue(), number2.doubleValue()));  
    }

    public BigDecimal randomnumber(Long number1, BigDecimal number2){
        return BigDecimal.valueOf(randomnumber(number1.doubleValue(), number2.doubleValue()));  
    }

    public double randomnumber(Double number1, Double number2){
        if(number1 > number2){
            return number2 + Math.random() * (number1 - number2);
        }
        return number1 + Math.random() * (number2 - number1);
    }

    public BigDecimal frac(BigDecimal number){
        BigDecimal frac = number.subtract(new BigDecimal(number.toBigInteger()));
        return frac;
    }

    public static BigDecimal power(final BigDecimal base, final BigDecimal exponent) {
		return BigDecimal.valueOf(Math.pow(Double.valueOf(""+base), Double.valueOf(""+exponent)));
	}

    public static Object power(final Long base, final Long exponent) {
        final BigDecimal ret = BigDecimal.valueOf(Math.pow(Double.valueOf(""+base), Double.valueOf(""+exponent)));
        if(exponent >= 0){
            return ret.longValue();
        }
        LOGGER.log(Level.SEVERE, "DIFFFUNCTION---power--866---{0}", new Object[]{exponent});
        return ret;
	}

    public static BigDecimal power(final BigDecimal base, final Long exponent) {
		return BigDecimal.valueOf(Math.pow(Double.valueOf(""+base), Double.valueOf(""+exponent)));
	}

    public static BigDecimal power(final Long base, final BigDecimal exponent) {
		return BigDecimal.valueOf(Math.pow(Double.valueOf(""+base), Double.valueOf(""+exponent)));
	}

    public BigDecimal round(BigDecimal d, Long decimal) {
        int a = decimal == null? 0 : decimal.intValue();
        if(a > 20){
            LOGGER.log(Level.SEVERE, "roundOff value to :::NEW::{0}", new Object[]{a});
            throw ExecutionException.getInstance(1, "roundLimit", "roundLimit", a);
        }
        return d.setScale(a, BigDecimal.ROUND_HALF_UP);
    }

    public Long round(BigDecimal d) {
        return Math.round(Double.valueOf(""+d));
    }
    public Long round(Long d) {
        return round(BigDecimal.valueOf(d));
    }
    public BigDecimal round(Long a, Long i){
        return BigDecimal.valueOf(a);
    }

    public static BigDecimal sin(final BigDecimal i) {
		return BigDecimal.valueOf(Math.sin(Double.valueOf(""+i)));
	}

    public static BigDecimal sin(Long i) {
		return BigDecimal.valueOf(Math.sin(Double.valueOf(""+i)));
	}

    public static BigDecimal sqrt(final BigDecimal i) {
		return BigDecimal.valueOf(Math.sqrt(Double.valueOf(""+i)));
	}

}
