/*
 * Converts values to the script type STRING and turns backslash escapes into real characters.
 * typecast checks for date-time values first, then maps, BigDecimal and ResponseObject, and falls
 * back to toString. The date and map cases read the default date format and zone from the factory
 * passed to the constructor. replaceEscapeChars is static and reads no instance state; isStrict
 * chooses whether bad escapes throw or are kept as text.
 */
package com.zoho.deluge.v1.core.datatype.primitive;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DelugeDatatype;
import com.zoho.deluge.v1.exceptions.messages.DataTypeException;

import java.math.BigDecimal;
import java.util.HashMap;

public class DelugeTextDatatype extends DelugeDatatype<String> {

  public DelugeTextDatatype(DatatypeFactory datatypeFactoryCtx) {
    super(datatypeFactoryCtx);
  }

  @Override
  public String getObject(String objectString) {
   return objectString;
  }

  @Override
  public boolean hasTypecaster(Class<? extends Object> fromClass) {
    return true;
  }

  @Override
  public String typecast(Object fromValue) {
    if (DataTypes.isDateTime(fromValue)) {
      // Date-time values are checked first, so they are formatted with the factory's default date
      // format rather than through toString.
      return DataTypes.convertDateToString(fromValue, datatypeFactoryCtx.getDefaultDateFormat(), true);
    }
    else if(DataTypes.isMap(fromValue)){
       // The value is cast to HashMap and formatted with both the JVM's local zone and the
       // factory's default zone, plus the factory itself.
       return DataTypes.mapToString((HashMap)(fromValue), datatypeFactoryCtx.getDefaultDateFormat(), DelugeDatetimeDatatype.LOCALTIMEZONE, datatypeFactoryCtx.getDefaultTimezone(), datatypeFactoryCtx,true);
      }
    else if (fromValue instanceof BigDecimal) {
      // toPlainString avoids exponent notation, e.g. BigDecimal "1E+3" gives "1000" rather than
      // "1E+3".
      return ((BigDecimal)(fromValue)).toPlainString();
    }else if (fromValue instanceof ResponseObject) {
      // The text comes from the response object's own conversion, getValueAsString.
      return ((ResponseObject)(fromValue)).getValueAsString();
    }
    return fromValue.toString();
  }

  @Override
  public String getDatatypeName() {    
    return "STRING";
  }

  @Override
  public Class<String> getDatatypeClass() {    
    return String.class;
  }

  public static String replaceEscapeChars(String s,boolean isStrict) {
		StringBuilder stringBuilder = new StringBuilder();
		// Scans s once from left to right. A backslash and the character after it are read
		// together as one escape; every other character is copied unchanged.
		int len = s.length();
		
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			
			// A lone backslash as the last character has no following character, so it is copied
			// as a plain character.
			if (ch == '\\' && i + 1 < len) {
				i++;
				char nextChar = s.charAt(i);
				
				switch (nextChar) {
					case 'n':
					stringBuilder.append('\n');
					break;
					case 'r':
					stringBuilder.append('\r');
					break;
					case 't':
					stringBuilder.append('\t');
					break;
					case 'b':
					stringBuilder.append('\b');
					break;
					case 'f':
					stringBuilder.append('\f');
					break;
					case '\'':
					stringBuilder.append('\'');
					break;
					case '"':
					stringBuilder.append('"');
					break;
					case '\\':
					stringBuilder.append('\\');
					break;
					case 'u':
					if(s.length() < i + 5){
						if(isStrict){
							throw (new DataTypeException(DataTypeException.DataTypeExceptionMessages.INVALID_UNICODE_CHARACTER, null, -1));
						} else {
							stringBuilder.append('\\');
							stringBuilder.append('u');
						}
					} else {
						try{
							int unicodeValue = Integer.parseInt(s.substring(i + 1, i + 5), 16);
							// A code of zero is not converted: the backslash and u are kept and i
							// is not advanced, so the four zeros are copied as ordinary
							// characters. Strict mode does not throw here.
							if(unicodeValue == 0){
								stringBuilder.append('\\');
								stringBuilder.append('u');
							} else {
								char unicodeChar = (char) unicodeValue;
								stringBuilder.append(unicodeChar);
								i += 4;
							}
						} catch(Exception e) {
							if(isStrict){
								throw (new DataTypeException(DataTypeException.DataTypeExceptionMessages.INVALID_UNICODE_CHARACTER, null, -1));
							} else {
								// In lenient mode, invalid hex keeps the backslash and u, and the
								// characters after them are copied on later passes.
								stringBuilder.append('\\');
								stringBuilder.append('u');	
							}
						}
					}
					break;
					default:
					if(isStrict){
						throw (new DataTypeException(DataTypeException.DataTypeExceptionMessages.INVALID_ESCAPE_SEQUENSE, null, -1));
					} else{
						// In lenient mode, an unknown escape such as \q is kept as the same two
						// characters.
						stringBuilder.append("\\" + nextChar);
					}
					break;
				}
			} else {
				stringBuilder.append(ch);
			}
		}
		return stringBuilder.toString();		
	} 

  @Override
  public boolean isIteratable() {
    // The STRING type is reported as iterable.
    return true;
  }
  
}
