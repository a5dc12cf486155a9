package com.zoho.deluge.v2.core.object;

import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Represents a Deluge Runtime Object of type 'record'
 * <li>{@link #moduleFields} : Refer - {@link #getModuleField(String[])} and {@link #setModuleField(String[], DelugeObject)} for further documentation</li>
 */
@DefaultQualifier(NonNull.class)
public class DelugeRecord extends DelugeObject {
    /**
     * moduleName and pKColumnName are set in the constructor and can be replaced by their setters.
     * Neither is read by any other code in this class.
     */
    String moduleName;
    String pKColumnName;
    /**
     * Annotated MonotonicNonNull: null until setpKValue is first called, and once non-null it is
     * not expected to go back to null.
     */
    @MonotonicNonNull
    Long pKValue;

    /**
     * Holds the state of Module fields, keyed by field name.
     * <br>
     * Example:
     * <pre>{@code
     * input.Key.Value -> Field name is "Value"
     * }</pre>
     */
    transient Map<String, DelugeObject> moduleFields;

    /**
     * Will create the Record object with type {@link #moduleName}.
     *
     * @param moduleName  the name of the associated module
     * @param pKColumnName the name of the primary key column in {@code moduleName}
     */
    public DelugeRecord(String moduleName, String pKColumnName) {
        this.moduleName = moduleName;
        this.pKColumnName = pKColumnName;
        // Each record starts with its own empty field map.
        moduleFields = new HashMap<>();
    }

    /**
     * This method retrieves the value corresponding to the given field path.
     * Only {@code variablePath[1]} is used as the field name.
     * @param variablePath the field path to identify the field. Example: If {@code variablePath} is {@code {"input","name"}} the returned value will be the value of field {@code name}
     * @return the {@link DelugeObject} corresponding to the path
     */
    public DelugeObject getModuleField(String[] variablePath) {
        // The path must have at least two elements, or this throws ArrayIndexOutOfBoundsException.
        // Element 0 is ignored, so {"input","name"} and {"x","name"} read the same field. An
        // unknown field name yields null.
        return moduleFields.get(variablePath[1]);
    }

    /**
     * This method sets the value corresponding to the given field path.
     * Only {@code variablePath[1]} is used as the field name.
     * @param variablePath the field path. Example: If {@code variablePath} is {@code {"input","name"}} the value is set to field {@code name}
     * @param value       the value to be set to the field
     */
    public void setModuleField(String[] variablePath, DelugeObject value) {
        // Writing a field name that already exists replaces its old value.
        moduleFields.put(variablePath[1], value);
    }

    /**
     * Currently, there is no memory tracking for RECORD objects.
     */
    @Override
    public void addObjectCreationMemory() {

    }

    /**
     * @return the record's {@link #pKValue} as text
     */
    @Override
    public String getTextValue() {
        // setpKValue must have been called with a non-null value first, otherwise this
        // dereferences null.
        return pKValue.toString();
    }

    /**
     * Memory of records is currently not tracked.
     * @return always 0
     */
    @Override
    public int memSize() {
        return 0;
    }

    /**
     * Marks this record as visited and returns its own memory size.
     * @param visitedObjectList the objects for which memory has already been calculated
     * @return the memory in bytes
     */
    @Override
    public int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
        visitedObjectList.add(this);
        // Records contribute 0 bytes, but they are still added to the visited set like other
        // objects.
        return memSize();
    }

    /**
     * Returns the record object itself
     */
    @Override
    public Object getJavaObject() {
        return this;
    }

    /**
     * @return {@link ExecutionLogger.DataType#RECORD}
     */
    @Override
    public ExecutionLogger.DataType getObjectDataType() {
         return ExecutionLogger.DataType.RECORD;
    }

    @Override
    public DelugeObject duplicate() {
        return null;
    }

    public Long getpKValue() {
        return pKValue;
    }

    public void setpKValue(Long pKValue) {
        this.pKValue = pKValue;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getpKColumnName() {
        return pKColumnName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setpKColumnName(String pKColumnName) {
        this.pKColumnName = pKColumnName;
    }

    public Map<String, DelugeObject> getModuleFields() {
        // Returns the live map, not a copy, so changes made through it are seen by getModuleField.
        return moduleFields;
    }

    public void setModuleFields(Map<String, DelugeObject> moduleFields) {
        // The given map becomes the backing store directly and is not copied.
        this.moduleFields = moduleFields;
    }

}
