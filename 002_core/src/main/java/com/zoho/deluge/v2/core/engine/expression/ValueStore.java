/*
 * Declares how the expression engine reads and writes variables, addressed by a path of name
 * segments such as {"zoho", "date"}. Besides values and their possible Deluge types, a store can
 * bind a variable name to custom module metadata or to a table variable. It can also list selected
 * field paths and remove variables by name.
 */
package com.zoho.deluge.v2.core.engine.expression;

import com.zoho.deluge.v2.core.object.CustomModuleMeta;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public interface ValueStore {

    boolean hasVariableReturnType(String[] path);
    Set<Class<? extends DelugeObject>> getVariableReturnType(String[] path);
    void setVariableReturnType(String[] path, Set<Class<? extends DelugeObject>> returnType);

    void setVariableModuleStore(String varName, CustomModuleMeta moduleObj);
    CustomModuleMeta getVariableModuleStore(String varName);

    boolean hasValue(String[] path);
    DelugeObject getValue(String[] path);
    void setValue(@NonNull String[] path, DelugeObject value);
    String getUniversalName(String[] path);

    /**
     * Joins the segments with dots for display, e.g. {"zoho", "loginuser"} gives "zoho.loginuser";
     * segments that themselves contain dots are not escaped, so the result cannot always be split
     * back into the same path.
     */
    static String getDisplayPath(String[] path) {
        StringJoiner joiner = new StringJoiner(".");
        for(String i : path) {
            joiner.add(i);
        }
        return joiner.toString();
    }
    List<String[]> getSelectedFields(@NonNull String[] variablePath);
    void setAssociatedTableVariable(String varName, String tableVarName);
    Map<String, DelugeObject> getVariableStoreMap();

    void removeVariable(String variableName);

}
