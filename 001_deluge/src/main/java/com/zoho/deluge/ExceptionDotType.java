/*
 * Exposes an ExecutionException's message and line number as named fields. Static tables shared by
 * every instance give each field's type name and VariableDataType, so field and type queries also
 * work on the registry's empty instance. Field values live in each object and are set only by the
 * exception constructor.
 */
package com.zoho.deluge;

import com.zoho.deluge.error.ExecutionException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;

import java.util.HashMap;
import java.util.Map;

public class ExceptionDotType extends DotType {
    private static final String MESSAGE = "message";
    private static final String LINENO = "lineNo";
    private static final Map<String,String> FIELDS_VS_DATATYPE = new HashMap<>();
    private static final Map<String,VariableDataType> FIELDS_VS_VARIABLEINSTANCE = new HashMap<>();
    Map<String, Object> fieldVsValue = new HashMap<>();

    static {
        FIELDS_VS_DATATYPE.put(MESSAGE,"STRING");
        FIELDS_VS_DATATYPE.put(LINENO,"BIGINT");
        // A type name of DOTTYPE is stored as OBJECT, and every other name is resolved as itself.
        FIELDS_VS_DATATYPE.forEach( (key,value)-> {
            VariableDataType type =
                    FIELDS_VS_VARIABLEINSTANCE.put(key, value.equals("DOTTYPE") ? VariableDataType.getInstance("OBJECT") : VariableDataType.getInstance(value));
        });
    }

    public ExceptionDotType() {
    }

    public ExceptionDotType(ExecutionException e) {
        // These keys must match the MESSAGE and LINENO entries so that hasField and getValue
        // agree.
        fieldVsValue.put("message", e.getMessage());
        fieldVsValue.put("lineNo", e.getLine());
    }

    @Override
    public String toString() {
        return "Error at line : "+fieldVsValue.get("lineNo")+", "+fieldVsValue.get("message");
    }

    @Override
    public Object getValue(String fieldName) {
        return fieldVsValue.get(fieldName);
    }

    @Override
    public boolean hasField(String fieldName) {
        return FIELDS_VS_DATATYPE.containsKey(fieldName);
    }

    @Override
    public String getFieldType(String fieldName) {
        return FIELDS_VS_DATATYPE.get(fieldName);
    }

    @Override
    public VariableDataType getInstance(String fieldName) {
        return FIELDS_VS_VARIABLEINSTANCE.get(fieldName);
    }

    @Override
    public String getFields(String fieldName) {
        // Ignores its argument and lists all field names, such as [message, lineNo], in HashMap
        // order.
        return FIELDS_VS_DATATYPE.keySet().toString();
    }
}
