/*
 * Holds the message and line number of a script error as a Deluge value. Construction charges
 * memory to the usage holder based on the message length. Scripts can read the two values through
 * getField by name, while Java callers get them as an ordered map.
 */
package com.zoho.deluge.v2.core.object;

import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DelugeExceptionObject extends DelugeObject {

    private static final long serialVersionUID = 1L;
    public static final String DISPLAY_NAME = "'Exception'";

    private final String message;
    private final int lineNo;

    /**
     * Memory is charged at once, so every instance, including duplicates, counts against the usage
     * limit.
     */
    public DelugeExceptionObject(String message, int lineNo) {
        this.message = message;
        this.lineNo = lineNo;
        addObjectCreationMemory();
    }

    @Override
    public void addObjectCreationMemory() {
        UsageHolder.USAGE.get().increaseObjectMemory(memSize());
    }

    @Override
    public @NonNull String getTextValue() {
        return "Error at line : " + lineNo + ", " + message;
    }

    @Override
    public int memSize() {
        // This counts two bytes per message character and zero for a null message. The line number
        // is not counted.
        return message != null ? 2 * message.length() : 0;
    }

    @Override
    public int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
        visitedObjectList.add(this);
        return memSize();
    }

    @Override
    public @NonNull Object getJavaObject() {
        // The LinkedHashMap keeps message before lineNo wherever the map is shown.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("message", this.message);
        map.put("lineNo", this.lineNo);
        return map;
    }

    @Override
    public ExecutionLogger.@NonNull DataType getObjectDataType() {
        // This is logged as a collection to match the map form returned by getJavaObject.
        return ExecutionLogger.DataType.COLLECTION;
    }

    @Override
    public DelugeObject duplicate() {
        // This goes through the constructor, so the copy is charged memory again.
        return new DelugeExceptionObject(this.message, this.lineNo);
    }

    @Override
    public String toString() {
        return getTextValue();
    }

    public String getMessage() {
        return message;
    }

    public int getLineNo() {
        return lineNo;
    }

    /**
     * Any name other than the two known fields gives the Deluge NULL value instead of an error.
     */
    public DelugeObject getField(String fieldName) {
        if ("message".equals(fieldName)) {
            return DelugeText.getInstance(message);
        } else if ("lineNo".equals(fieldName)) {
            return DelugeNumber.getValueFromJavaObject(lineNo);
        }
        return DelugeObject.NULL;
    }
}
