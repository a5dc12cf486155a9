/*
 * Serves the built-in read-only variables zoho.date, zoho.time, zoho.datetime, zoho.adminuser,
 * zoho.loginuser, zoho.adminuserid and zoho.loginuserid as a ValueStore. A path is accepted only
 * with exactly two segments whose first is "zoho", both matched without regard to case. Time
 * values are computed fresh on each getValue from the current clock in the client's time zone and
 * formats, and user values are converted to text. Other paths raise VARIABLE_PATH_DOES_NOT_EXIST,
 * unknown names under zoho raise VARIABLE_DOES_NOT_EXIST, and any write to a known name raises
 * VARIABLE_CANNOT_BE_UPDATED.
 */
package com.zoho.deluge.v2.core.engine.expression;

import com.zoho.deluge.v2.core.exception.VariableException;
import com.zoho.deluge.v2.core.object.CustomModuleMeta;
import com.zoho.deluge.v2.core.object.DelugeDate;
import com.zoho.deluge.v2.core.object.DelugeDateTime;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.DelugeTime;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class SystemValueStore implements ValueStore {

    public static final String SYSTEM = "system";
    public static final String ZOHO = "zoho";
    public static final String DATE = "date";
    public static final String TIME = "time";
    public static final String DATETIME = "datetime";
    public static final String ADMIN_USER = "adminuser";
    public static final String LOGIN_USER = "loginuser";
    public static final String ADMIN_USER_ID = "adminuserid";
    public static final String LOGIN_USER_ID = "loginuserid";

    /**
     * Supplies the time zone id, the date, time and datetime formats and the four user values read
     * by getValue; it is queried on every read, so changes in it show up at the next read.
     */
    ClientInterface clientInterface;

    public SystemValueStore(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public boolean hasVariableReturnType(String[] path) {
        // Reports false for every path, including the zoho names that getVariableReturnType and
        // getValue do answer.
        return false;
    }

    @Override
    public Set<Class<? extends DelugeObject>> getVariableReturnType(String[] path) {
        // Segment 0 is compared with equalsIgnoreCase and segment 1 is lowercased before the
        // switch, so {"ZOHO", "LoginUser"} reaches the loginuser case and yields
        // {DelugeText.class}; a new set is built on each call.
        if (path.length == 2 && path[0].equalsIgnoreCase(ZOHO)) {
            Set<Class<? extends DelugeObject>> returnTypes = new HashSet<>();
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
                case ADMIN_USER:
                case LOGIN_USER:
                case ADMIN_USER_ID:
                case LOGIN_USER_ID:
                    returnTypes.add(DelugeText.class);
                    break;
                default:
                    throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
            }
            return returnTypes;
        }
        throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
    }

    @Override
    public void setVariableReturnType(String[] path, Set<Class<? extends DelugeObject>> returnType) {
        // Never returns normally: known names throw because they cannot be changed, and every
        // other path throws as in getVariableReturnType.
        if (path.length == 2 && path[0].equalsIgnoreCase(ZOHO)) {
            switch (path[1].toLowerCase()) {
                case DATE:
                case TIME:
                case DATETIME:
                case ADMIN_USER:
                case LOGIN_USER:
                case ADMIN_USER_ID:
                case LOGIN_USER_ID:
                    throw new VariableException(VariableException.Type.VARIABLE_CANNOT_BE_UPDATED);
                default:
                    throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
            }
        }
        throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
    }

    @Override
    public void setVariableModuleStore(String varName, CustomModuleMeta moduleObj) {
        return;
    }

    @Override
    public CustomModuleMeta getVariableModuleStore(String varName) {
        return null;
    }

    @Override
    public boolean hasValue(String[] path) {
        return false;
    }

    @Override
    public DelugeObject getValue(String[] path) {
        // Each call reads the clock again, so two reads of zoho.time can differ; ZoneId.of throws
        // DateTimeException if the client's time zone id is not a valid zone id.
        if (path.length == 2 && path[0].equalsIgnoreCase(ZOHO)) {
            switch (path[1].toLowerCase()) {
                case DATE:
                    return new DelugeDate(ZonedDateTime.now(ZoneId.of(clientInterface.getTimeZone())), clientInterface.getDateFormat());
                case TIME:
                    // Takes only the wall-clock time in the client's zone, while date and datetime
                    // are built from a full ZonedDateTime.
                    return new DelugeTime(LocalTime.now(ZoneId.of(clientInterface.getTimeZone())), clientInterface.getTimeFormat());
                case DATETIME:
                    return new DelugeDateTime(ZonedDateTime.now(ZoneId.of(clientInterface.getTimeZone())), clientInterface.getDateTimeFormat());
                case ADMIN_USER:
                    // The four user values come straight from the client interface and are wrapped
                    // by DelugeText.getValueFromJavaObject; the id variables are text too,
                    // matching the DelugeText type given by getVariableReturnType.
                    return DelugeText.getValueFromJavaObject(clientInterface.getAdminUser());
                case LOGIN_USER:
                    return DelugeText.getValueFromJavaObject(clientInterface.getLoginUser());
                case ADMIN_USER_ID:
                    return DelugeText.getValueFromJavaObject(clientInterface.getAdminUserId());
                case LOGIN_USER_ID:
                    return DelugeText.getValueFromJavaObject(clientInterface.getLoginUserId());
                default:
                    throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
            }
        }
        throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
    }

    @Override
    public void setValue(String[] path, DelugeObject value) {
        // Mirrors setVariableReturnType: no path can be written, and the exception type tells the
        // caller whether the name is known.
        if (path.length == 2 && path[0].equalsIgnoreCase(ZOHO)) {
            switch (path[1].toLowerCase()) {
                case DATE:
                case TIME:
                case DATETIME:
                case ADMIN_USER:
                case LOGIN_USER:
                case ADMIN_USER_ID:
                case LOGIN_USER_ID:
                    throw new VariableException(VariableException.Type.VARIABLE_CANNOT_BE_UPDATED);
                // An unknown name under "zoho" is reported here as a missing variable, as in
                // getValue.
                default:
                    throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
            }
        }
        throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
    }

    @Override
    public String getUniversalName(String[] path) {
        return null;
    }

    @Override
    public List<String[]> getSelectedFields(@NonNull String[] variablePath) {
        // Returns an immutable empty list for any path; adding to it throws
        // UnsupportedOperationException.
        return List.of();
    }

    @Override
    public void setAssociatedTableVariable(String varName, String tableVarName) {
        // No need of storing values for system variable
    }

    @Override
    public Map<String, DelugeObject> getVariableStoreMap() {
        // Map.of() is immutable and empty, so no system variable is listed here and callers cannot
        // add entries through it.
        return Map.of();
    }

    @Override
    public void removeVariable(String variableName) {

    }

}
