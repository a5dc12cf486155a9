/*
 * Describes the script type TIMESTAMP, backed by DelugeDatetime and not iterable. It also holds
 * the public default date, time and zone constants that other datatypes read, such as
 * DelugeTextDatatype when it turns maps into text.
 */
package com.zoho.deluge.v1.core.datatype.primitive;

import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DelugeDatatype;
import com.zoho.deluge.v1.core.object.DelugeDate;
import com.zoho.deluge.v1.core.object.DelugeDatetime;

import java.util.TimeZone;

public class DelugeDatetimeDatatype extends DelugeDatatype<DelugeDatetime> {

  public DelugeDatetimeDatatype(DatatypeFactory datatypeFactoryCtx) {
    super(datatypeFactoryCtx);
  }

  /**
   * The pattern is a two-digit day, an abbreviated month name and a four-digit year, joined by
   * hyphens. DEFAULTDATETIMEFORMAT is this date pattern and DEFAULTTIMEFORMAT joined by one space.
   */
  public static final String DEFAULTDATEFORMAT   =    "dd-MMM-yyyy";
	public static final String DEFAULTTIMEFORMAT   =    "HH:mm:ss";
	public static final String DEFAULTDATETIMEFORMAT =  "dd-MMM-yyyy HH:mm:ss";
	/**
	 * Holds a fixed zone id, independent of the machine the code runs on.
	 */
	public static final String DEFAULTTIMEZONE     =    "America/Los_Angeles";
  /**
   * Read once when the class is initialised, so a later TimeZone.setDefault call does not change
   * this value.
   */
  public static final String LOCALTIMEZONE       =    TimeZone.getDefault().getID();

  @Override
  public DelugeDatetime getObject(String objectString) {
    return null;
  }

  @Override
  public boolean hasTypecaster(Class<? extends Object> fromClass) {
    return fromClass == String.class || fromClass == DelugeDatetime.class || fromClass == DelugeDate.class || fromClass == Object.class;
  }

  @Override
  public DelugeDatetime typecast(Object fromValue) {
    return null;
  }

  @Override
  public String getDatatypeName() {
    return "TIMESTAMP";
  }

  @Override
  public Class<? extends DelugeDatetime> getDatatypeClass() {    
    return DelugeDatetime.class;
  }

  @Override
  public boolean isIteratable() {
    return false;
  }
  
}
