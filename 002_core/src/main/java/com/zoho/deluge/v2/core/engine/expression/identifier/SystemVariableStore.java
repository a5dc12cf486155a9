/*
 * Serves the read-only built-in variables system.date, system.time and system.datetime. Every
 * method first requires a two-segment path whose first segment equals "system" ignoring case;
 * otherwise it throws VARIABLE_PATH_DOES_NOT_EXIST. It then matches the lowercased second segment.
 * Reads build a fresh value from the current clock with the matching formatter given to the
 * constructor, and every attempt to change a value or its type throws.
 */
package com.zoho.deluge.v2.core.engine.expression.identifier;

import com.zoho.deluge.v2.core.exception.VariableException;
import com.zoho.deluge.v2.core.object.DelugeDate;
import com.zoho.deluge.v2.core.object.DelugeDateTime;
import com.zoho.deluge.v2.core.object.DelugeTime;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * System Variable Store will incorporate all the system variables and the type available inside Deluge.
 * Only Sub path variables are allowed
 * System is the keyword which helps in registering all the values to sub path. <br>
 * <p>
 * Variables :<br>
 * system.date
 * system.time <br>
 * system.datetime <br>
 */
@DefaultQualifier(NonNull.class)
public class SystemVariableStore implements ValueStore {
    public static final String SYSTEM = "system";
    /**
     * The switches compare against path[1].toLowerCase(), so these names must stay lowercase or
     * they would never match.
     */
    public static final String DATE = "date";
    public static final String TIME = "time";
    public static final String DATETIME = "datetime";


    /**
     * Set once by the constructor and passed to every DelugeDateTime, DelugeDate and DelugeTime
     * built by getValue.
     */
    DateTimeFormatter dateTimeFormat;
    DateTimeFormatter dateFormat;
    DateTimeFormatter timeFormat;

    public SystemVariableStore(DateTimeFormatter dateTimeFormat, DateTimeFormatter dateFormat, DateTimeFormatter timeFormat) {
        this.dateTimeFormat = dateTimeFormat;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
    }

    @Override
    public Set<Class<?>> getVariableReturnType(String[] path) {
        // Example: {"SYSTEM","Date"} passes here and later matches DATE, while {"system"} or
        // {"system","date","x"} fail here.
        if (path.length != 2 || !path[0].equalsIgnoreCase(SYSTEM)) {
            throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
        }
        // A new set is built on each call, so a caller that changes it does not affect later
        // lookups.
        Set<Class<?>> returnTypes = new HashSet<>();
        switch (path[1].toLowerCase()) {
            case DATE:
                returnTypes.add(DelugeDate.class);
                break;
            case TIME:
                returnTypes.add(DelugeTime.class);
                break;
            case DATETIME:
                returnTypes.add(DelugeDateTime.class);
                break;
            default:
                // A valid prefix with an unknown name, such as system.year, gives this error
                // instead of the path error.
                throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
        }
        return returnTypes;
    }

    @Override
    public Set<Class<?>> setVariableReturnType(String[] path, Set<Class<?>> returnType) {
        if (path.length != 2 || !path[0].equalsIgnoreCase(SYSTEM)) {
            throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
        }
        // Known names report VARIABLE_CANNOT_BE_UPDATED, which tells the caller the variable
        // exists but is fixed.
        switch (path[1].toLowerCase()) {
            case DATE:
            case TIME:
            case DATETIME:
                throw new VariableException(VariableException.Type.VARIABLE_CANNOT_BE_UPDATED);
            default:
                throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
        }
    }

    @Override
    public DelugeObject getValue(String[] path) {
        if (path.length != 2 || !path[0].equalsIgnoreCase(SYSTEM)) {
            throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
        }
        switch (path[1].toLowerCase()) {
            case DATE:
                // now() runs on every read, so two reads of the same variable in one run can
                // return different values.
                return new DelugeDate(ZonedDateTime.now(), dateFormat);
            case TIME:
                // Time comes from LocalTime and so carries no zone, unlike date and datetime,
                // which use ZonedDateTime.
                return new DelugeTime(LocalTime.now(), timeFormat);
            case DATETIME:
                return new DelugeDateTime(ZonedDateTime.now(), dateTimeFormat);
            default:
                throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
        }
    }

    @Override
    public DelugeObject setValue(String[] path, DelugeObject value) {
        if (path.length != 2 || !path[0].equalsIgnoreCase(SYSTEM)) {
            throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
        }
        // As in setVariableReturnType, an unknown name here reports VARIABLE_DOES_NOT_EXIST.
        switch (path[1].toLowerCase()) {
            case DATE:
            case TIME:
            case DATETIME:
                throw new VariableException(VariableException.Type.VARIABLE_CANNOT_BE_UPDATED);
            default:
                throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
        }
    }

    @Override
    public String getUniversalName(String[] path) {
        if (path.length != 2 || !path[0].equalsIgnoreCase(SYSTEM)) {
            throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
        }
        // No universal name is kept for system variables, so every system path yields null.
        return null;
    }
}
