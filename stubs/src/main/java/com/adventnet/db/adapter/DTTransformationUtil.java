// Stand-in for the database layer's DTTransformationUtil: turns a value into the form a column of a data type stores.
package com.adventnet.db.adapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DTTransformationUtil {

    private DTTransformationUtil() {
    }

    /**
     * The value as the column's data type (a MetaDataUtil name) stores it: BIGINT and INTEGER as
     * Long / Integer, DECIMAL as BigDecimal, DOUBLE as Double, BOOLEAN as Boolean and CHAR as
     * String. Collections are turned element by element; null and other types stay as they are.
     * A value that does not fit the type throws IllegalArgumentException.
     */
    public static Object transform(String tableName, String columnName, Object value, String dataType) {
        if (value == null || dataType == null) {
            return value;
        }
        if (value instanceof Collection) {
            List<Object> transformed = new ArrayList<>();
            for (Object each : (Collection<?>) value) {
                transformed.add(transform(tableName, columnName, each, dataType));
            }
            return transformed;
        }
        String text = value.toString().trim();
        try {
            switch (dataType.toUpperCase()) {
                case "BIGINT":
                    return value instanceof Long ? value : new BigDecimal(text).longValueExact();
                case "INTEGER":
                    return value instanceof Integer ? value : new BigDecimal(text).intValueExact();
                case "DECIMAL":
                    return value instanceof BigDecimal ? value : new BigDecimal(text);
                case "DOUBLE":
                    return value instanceof Double ? value : Double.valueOf(text);
                case "BOOLEAN":
                    if (value instanceof Boolean) {
                        return value;
                    }
                    if (text.equalsIgnoreCase("true") || text.equals("1")) {
                        return Boolean.TRUE;
                    }
                    if (text.equalsIgnoreCase("false") || text.equals("0")) {
                        return Boolean.FALSE;
                    }
                    throw new IllegalArgumentException("Not a boolean: " + value);
                case "CHAR":
                    return value.toString();
                default:
                    return value;
            }
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException("Value " + value + " does not fit column " + tableName + "." + columnName
                    + " of type " + dataType, e);
        }
    }
}
