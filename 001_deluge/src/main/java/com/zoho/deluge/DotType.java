/*
 * Defines values whose named fields a script can read and check by type, and keeps a static
 * registry from a type name to one shared instance that answers those type queries.
 */
package com.zoho.deluge;

import com.zoho.workengine.parser.symbolTable.VariableDataType;

import java.util.HashMap;
import java.util.Map;

public abstract class DotType {

    public abstract String toString();

    public abstract Object getValue(String field);

    public abstract boolean hasField(String field);

    public abstract String getFieldType(String field);

    public abstract VariableDataType getInstance(String field);

    public abstract String getFields(String field);

    public static final String EXCEPTION_DOT_TYPE = "ExceptionDotType";

    public static final Map<String, DotType> DOT_TYPE_INSTANCE_HOLDER = new HashMap<String, DotType>() {{
        put(EXCEPTION_DOT_TYPE, new ExceptionDotType());
    }};

    /**
     * Returns null for a name that is not registered.
     */
    public static DotType getDotTypeInstance(String dotTypeName) {
        return DOT_TYPE_INSTANCE_HOLDER.get(dotTypeName);
    }
}
