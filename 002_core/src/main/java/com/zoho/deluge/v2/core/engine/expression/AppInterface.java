package com.zoho.deluge.v2.core.engine.expression;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * This exposes APIs for configurations which are related to the app including date/time formatting,
 * time zone, data center, etc... which are mandatory for executing the script.
 * <p>
 * The values of these instances are reflected in the standard tasks.
 * </p>
 */
@DefaultQualifier(NonNull.class)
public abstract class AppInterface {
    /**
     * Every getter is non-null by the class default, so implementations must always supply a
     * value.
     */
    public abstract String getDateFormat();

    public abstract String getTimeFormat();

    public abstract String getDateTimeFormat();

    public abstract String getAppTimeZone();

    public abstract String getDataCenter();

    public abstract String getEnvironment();

}
