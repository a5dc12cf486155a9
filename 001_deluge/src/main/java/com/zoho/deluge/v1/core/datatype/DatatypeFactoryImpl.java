/*
 * Registers each Deluge datatype under both its name and its Java class, then answers lookups by
 * class, by name, or by a conversion query. Name lookups go name to class through nameVsClass,
 * then class to datatype through datatypeMapping, so both maps must agree. Each instance also
 * carries the default date format, datetime format and time zone that its datatypes read back
 * through the getters.
 */
package com.zoho.deluge.v1.core.datatype;

import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeBooleanDatatype;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeCollectionDatatype;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeConnectionDatatype;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeDateDatatype;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeDatetimeDatatype;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeDecimalDatatype;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeFileDatatype;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeListDatatype;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeMapDatatype;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeNumberDatatype;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeObjectDatatype;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeResponseObjectDatatype;
import com.zoho.deluge.v1.core.datatype.primitive.DelugeTextDatatype;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DatatypeFactoryImpl implements DatatypeFactory {
	/**
	 * Keys are exact Java classes; a subclass of a registered class does not match.
	 */
	Map<Class<? extends Object>, DelugeDatatype<?>> datatypeMapping =new HashMap<Class<? extends Object>, DelugeDatatype<?>>();
	Map<String, Class<? extends Object>> nameVsClass=new HashMap<String, Class<? extends Object>>();
	Map<Integer, DelugeDatatype<?>> premitiveConstantDatatypeMapping=new HashMap<Integer, DelugeDatatype<?>>();
    /**
     * Built by the private constructor, so its date format, datetime format and time zone all stay
     * null.
     */
    public static final DatatypeFactoryImpl DATE_TIMEZONE_NULL_DATATYPE_FACTORY =new DatatypeFactoryImpl();
    /**
     * Both arguments are null, so this factory uses "dd-MMM-yyyy", "dd-MMM-yyyy HH:mm:ss" and
     * "America/Los_Angeles".
     */
    public static final DatatypeFactoryImpl DEFAULT_DATATYPE_FACTORY =new DatatypeFactoryImpl(null, null);

    public String userDateFormat;

    public String userDateTimeFormat;

    public String userTimeZone;

    /**
     * Registers the same datatypes and list aliases as the public constructor but leaves the three
     * user settings null.
     */
    private DatatypeFactoryImpl() {
        addDelugeDatatype(new DelugeDateDatatype(this),true);
        addDelugeDatatype(new DelugeDatetimeDatatype(this),true);
        addDelugeDatatype(new DelugeTextDatatype(this),true);
        addDelugeDatatype(new DelugeNumberDatatype(this),true);
        addDelugeDatatype(new DelugeDecimalDatatype(this),true);
        addDelugeDatatype(new DelugeBooleanDatatype(this),true);
        addDelugeDatatype(new DelugeMapDatatype(this),true);
        addDelugeDatatype(new DelugeListDatatype(this),true);
        addDelugeDatatype(new DelugeCollectionDatatype(this),true);
        addDelugeDatatype(new DelugeObjectDatatype(this),true);
        addDelugeDatatype(new DelugeFileDatatype(this),true);
        addDelugeDatatype(new DelugeConnectionDatatype(this),true);
        addDelugeDatatype(new DelugeResponseObjectDatatype(this),true);
        // These list type names all resolve to TSArrayList, so a name lookup for them returns
        // whatever datatype is registered for that class, if any.
        nameVsClass.put("DECIMALLIST",TSArrayList.class);
        nameVsClass.put("BIGINTLIST", TSArrayList.class);
        nameVsClass.put("STRINGLIST", TSArrayList.class);
        nameVsClass.put("TIMESTAMPLIST", TSArrayList.class);
        nameVsClass.put("BOOLLIST", TSArrayList.class);
        nameVsClass.put("XMLLIST", TSArrayList.class);
        nameVsClass.put("MAPLIST", TSArrayList.class);
    }

    /**
     * The datetime format is derived from the date format; for example ("dd/MM/yyyy", null) gives
     * "dd/MM/yyyy HH:mm:ss" and the time zone "America/Los_Angeles".
     */
    public DatatypeFactoryImpl(String userDateFormat, String userTimeZone) {
        this.userDateFormat = userDateFormat == null ? "dd-MMM-yyyy" : userDateFormat;;
        this.userDateTimeFormat =  userDateFormat == null ? "dd-MMM-yyyy HH:mm:ss" : userDateFormat + " HH:mm:ss";
        this.userTimeZone = userTimeZone == null ? "America/Los_Angeles" : userTimeZone;;
        addDelugeDatatype(new DelugeDateDatatype(this),true);
        addDelugeDatatype(new DelugeDatetimeDatatype(this),true);
        addDelugeDatatype(new DelugeTextDatatype(this),true);
        addDelugeDatatype(new DelugeNumberDatatype(this),true);
        addDelugeDatatype(new DelugeDecimalDatatype(this),true);
        addDelugeDatatype(new DelugeBooleanDatatype(this),true);
        addDelugeDatatype(new DelugeMapDatatype(this),true);
        addDelugeDatatype(new DelugeListDatatype(this),true);
        addDelugeDatatype(new DelugeCollectionDatatype(this),true);
        addDelugeDatatype(new DelugeObjectDatatype(this),true);
        addDelugeDatatype(new DelugeFileDatatype(this),true);
        addDelugeDatatype(new DelugeConnectionDatatype(this),true);
        addDelugeDatatype(new DelugeResponseObjectDatatype(this),true);
        nameVsClass.put("DECIMALLIST",TSArrayList.class);
        nameVsClass.put("BIGINTLIST", TSArrayList.class);
        nameVsClass.put("STRINGLIST", TSArrayList.class);
        nameVsClass.put("TIMESTAMPLIST", TSArrayList.class);
        nameVsClass.put("BOOLLIST", TSArrayList.class);
        nameVsClass.put("XMLLIST", TSArrayList.class);
        nameVsClass.put("MAPLIST", TSArrayList.class);
    }


    /**
     * A later datatype with the same name or class replaces the earlier entry in the matching map.
     */
    public void addDelugeDatatype(DelugeDatatype<?> datatype,boolean premitive) {

        nameVsClass.put(datatype.getDatatypeName(), datatype.getDatatypeClass());
        datatypeMapping.put(datatype.getDatatypeClass(),datatype);
    }

    @Override
    public DelugeDatatype<? extends Object> getPrimitiveDatatypeDefinition(int premitiveDatatypeConstants) {
        return null;
    }

    @Override
    public <T> DelugeDatatype<T> getDatetypeBasedOnReturnType(Class<T> cls) {
        DelugeDatatype<T> delugeDatatype= (DelugeDatatype<T>) datatypeMapping.get(cls);
        return delugeDatatype;
    }

    @Override
    public <T> DelugeDatatype<T> getDatetypeBasedOnName(String name) {

        // Unlike getClassfromName, this lookup does not uppercase the name, so it must match
        // getDatatypeName exactly; an unknown name yields null.
        return (DelugeDatatype<T>) datatypeMapping.get(nameVsClass.get(name));
    }

    @Override
    public boolean hasTypecasterFrom(Collection<Class<? extends Object>> fromObjClass, Class<? extends Object> toObjClass) {
        // Returns true at the first class that can convert; an empty collection yields false.
        for (Class<? extends Object> cls:fromObjClass) {
            if(hasTypecasterFrom(cls, toObjClass)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasTypecasterFrom(Class<? extends Object> fromObjClass, Class<? extends Object> toObjClass) {
        // toObjClass must be registered in datatypeMapping, since the lookup result is used
        // without a null check.
        return getDatetypeBasedOnReturnType(toObjClass).hasTypecaster(fromObjClass);
    }

    @Override
    public <T> T typeCaste(Object fromObj, Class<T> toClass) {
        // Same precondition: toClass must be an exactly registered class.
        return (T) datatypeMapping.get(toClass).typecast(fromObj);
    }
    @Override
    public String getDefaultDatetimeFormat() {
        return this.userDateTimeFormat;
    }

    @Override
    public String getDefaultDateFormat() {
        return this.userDateFormat;
    }

    @Override
    public String getDefaultTimezone() {
        return this.userTimeZone;
    }

    @SuppressWarnings("unchecked")
	@Override
    public <T> Class<T> getClassfromName(String name) {
        // Uppercases before the lookup, so "stringlist" and "STRINGLIST" both resolve to
        // TSArrayList.
        return (Class<T>) nameVsClass.get(name.toUpperCase());
    }


}
