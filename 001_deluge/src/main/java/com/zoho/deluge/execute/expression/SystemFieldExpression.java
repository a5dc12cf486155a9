/*
 * Evaluates a built-in system keyword, such as "today", "now" or "System.loginuser", to its
 * runtime value. The constructor resolves the source text to a SystemField constant once, so an
 * unknown keyword fails when the expression is built rather than when it runs. evaluate then
 * switches on that constant. User, app and network values come from the SystemProperties held by
 * the execution context's referencer, and date values are built from the current clock. Dates and,
 * in DRE-specific mode, times are passed through convertDateTimeValue so they carry the script's
 * date format and time zone.
 */
package com.zoho.deluge.execute.expression;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.EvalBuiltInFunction;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.SystemProperties;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemFieldExpression extends DelugeExpressionImpl {

  /**
   * Maps each source keyword to a constant; aliases such as TODAY and SYSTEM_CURRENT_DATE are
   * separate constants that evaluate handles in one shared case.
   */
  enum SystemField {

    SYSTEM_LOGIN_USER("System.loginuser"), 
    SYSTEM_ADMIN_USER("System.adminuser"), 
    SYSTEM_ADMIN_USER_EMAILID("System.adminuserid"), 
    SYSTEM_LOGIN_USER_EMAILID("System.loginuserid"), 
    SYSTEM_CURRENT_DATE("System.currentdate"), 
    TODAY("today"), 
    SYSTEM_CURRENT_TIME("System.currenttime"), 
    NOW("now"), 
    SYSTEM_APP_NAME("System.appname"), 
    SYSTEM_APP_URI("System.appuri"), 
    SYSTEM_IPADDRESS("System.ipaddress"),
    TOMORROW("tomorrow"),
    /*Yesterday*/
    YESTERDAY("yesterday"),
    SYSTEM_DEVICE_TYPE("System.device"),
    SYSTEM_DOMAIN("System.domain"),
    SYSTEM_DATA_CENTER("System.datacenter");
    
    private String value;

    SystemField(String stringVal) {
      value = stringVal;
    }

    /**
     * Every listed constant uses the string constructor, so value is never null when
     * getSystemField compares it.
     */
    SystemField() {}

    /**
     * Linear scan over values() with a case-insensitive match, so "SYSTEM.LOGINUSER" and
     * "system.loginuser" both give SYSTEM_LOGIN_USER; a null or unmatched name matches nothing and
     * throws IllegalArgumentException.
     */
    private static SystemField getSystemField(String field) {
      for (SystemField systemField : SystemField.values()) {
        if (systemField.getStringValue().equalsIgnoreCase(field)) {
          return systemField;
        }
      }
      throw new IllegalArgumentException("Invalid system field: " + field);
    }

    private String getStringValue() {
      return value;
    }
  }

  private static final Logger LOGGER = Logger.getLogger(SystemFieldExpression.class.getName());

  private SystemField field;
  
  // Optional secondary field passed along when fetching some system variable values
  private String subField;

  public SystemFieldExpression(int lineNo, String field, String subField) {
    super(lineNo);
    this.field = SystemField.getSystemField(field);
    this.subField = subField;
  }

  protected SystemFieldExpression() {}

  @Override
  public Object evaluate(ExecutionContext executionContext) {
    ExecutionReferencer reference = executionContext.getReference();
    SystemProperties systemProperties = reference.getSystemProperties();
    // Decides below whether the current time goes through the date converter or through a direct
    // time-zone shift.
    boolean isDreSpecific = executionContext.getIsDreSpecific();

    switch (this.field) {
      case SYSTEM_LOGIN_USER:
        String value = null;
        try {
          // Without a subField the plain login name is returned; with one, the generic lookup is
          // keyed by the uppercased keyword "SYSTEM.LOGINUSER" plus the subField. A failure here
          // is only logged and null is returned, whereas the device, domain and data-center cases
          // raise an ExecutionException.
          if (this.subField == null) {
            value = systemProperties.getLoginName();
          } else {
            value = systemProperties.getSystemVariableValue(field.getStringValue().toUpperCase(), this.subField);
          }
        } catch (Exception e) {
          LOGGER.log(Level.SEVERE, "Error while fetching value for system variable: " + field.getStringValue().toUpperCase()
              + ", SubType: " + this.subField, e);
        }
        return value;

      case SYSTEM_ADMIN_USER:
        return systemProperties.getAdminName();

      case SYSTEM_ADMIN_USER_EMAILID:
        return systemProperties.getAdminMailID();

      case SYSTEM_LOGIN_USER_EMAILID:
        return systemProperties.getLoginMailID();

      case SYSTEM_CURRENT_DATE:
      case TODAY:
        // A java.sql.Date for the current instant is formatted through the script's date format
        // and time zone.
        return this.convertDateTimeValue(reference, new Date(System.currentTimeMillis()));

      case SYSTEM_CURRENT_TIME:
      case NOW:
        // In DRE-specific mode the timestamp uses the same converter as dates; otherwise it is
        // shifted from the external time zone into the symbol table's time zone by
        // DataTypes.convertTimeZone.
        if (isDreSpecific) {
          return this.convertDateTimeValue(reference, new Timestamp(System.currentTimeMillis()));
        } else {
          return DataTypes.convertTimeZone(new Timestamp(System.currentTimeMillis()), reference.getExternal().getTimeZone(),
              reference.getSymbolTable().getTimeZone());
        }

      case SYSTEM_APP_NAME:
        // The app name is looked up externally by the app link name stored in the symbol table.
        String appLinkName = reference.getSymbolTable().getAppLinkName();
        return reference.getExternal().getSystemAppName(appLinkName);

      case SYSTEM_APP_URI:
        return systemProperties.getAppURI();

      case SYSTEM_IPADDRESS:
        return systemProperties.getRemoteUserIP();

      case TOMORROW:
        // A fresh EvalBuiltInFunction is built on each evaluation from the script's date format,
        // both time zones, the list-bracket and 24-hour settings and the built-in limits, so
        // addday works in the script's context; tomorrow is today plus 1 day.
        EvalBuiltInFunction evalBuiltinTomorrow = new EvalBuiltInFunction(reference.getSymbolTable().getDateFormat(),
                    reference.getExternal().getTimeZone(), reference.getSymbolTable().getTimeZone(),
                    reference.getExternal().isListBracketsNeeded(), reference.getDatatypeFactory(), reference.getSymbolTable().is24HrFormat(), 
                    reference.getExternal().loadAndGetBuiltInLimitations());
        return this.convertDateTimeValue(reference, evalBuiltinTomorrow.addday(new Date(System.currentTimeMillis()), 1L));

        /*Yesterday*/
      case YESTERDAY:
        // Same setup as tomorrow, but subday takes 1 day off today.
        EvalBuiltInFunction evalBuiltinYesterday = new EvalBuiltInFunction(reference.getSymbolTable().getDateFormat(),
                    reference.getExternal().getTimeZone(), reference.getSymbolTable().getTimeZone(),
                    reference.getExternal().isListBracketsNeeded(), reference.getDatatypeFactory(), reference.getSymbolTable().is24HrFormat(), 
                    reference.getExternal().loadAndGetBuiltInLimitations());
        return this.convertDateTimeValue(reference, evalBuiltinYesterday.subday(new Date(System.currentTimeMillis()), 1L));
      case SYSTEM_DEVICE_TYPE:
    	try {
    		// The device type comes from the generic lookup keyed by "SYSTEM.DEVICE" and the
    		// subField; any failure is logged and rethrown as an ExecutionException carrying this
    		// expression's line.
    		return systemProperties.getSystemVariableValue(field.getStringValue().toUpperCase(), this.subField);
	    }  catch (Exception e) {
          LOGGER.log(Level.SEVERE, "Error on EvalSystemProperty :: ", e);
      	  throw ExecutionException.getInstance(1, "invalidValueExp", "ErrorWhileFetchingValue", new String[] {"zoho.device.type"}, this.getLine());
	    }
      case SYSTEM_DOMAIN:
    	  try {
    		  return systemProperties.getZohoDomain();
  	    }  catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error on EvalSystemProperty :: ", e);
        	throw ExecutionException.getInstance(1, "invalidValueExp", "ErrorWhileFetchingValue", new String[] {"ZOHO.domain"}, this.getLine());
  	    }
      case SYSTEM_DATA_CENTER:
    	  try {
    		  return systemProperties.getDataCenter();
  	    }  catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error on EvalSystemProperty :: ", e);
        	throw ExecutionException.getInstance(1, "invalidValueExp", "ErrorWhileFetchingValue", new String[] {"ZOHO.datacenter"}, this.getLine());
  	    }	  
      // Every constant has its own case, so this branch is reached only if a constant is added
      // without one.
      default:
        return null;
    }
  }
  
  /**
   * Hands the value to the external converter with the symbol table's date format and time zone.
   */
  private Object convertDateTimeValue(ExecutionReferencer referencer, Object value) {
	    return referencer.getExternal().convertDateTimeValue(referencer.getSymbolTable().getDateFormat(), referencer.getSymbolTable().getTimeZone(), value);
	  }

}
