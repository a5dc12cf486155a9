/*
 * Defines the contract for stores that address variables by a path of name segments: reading and
 * writing values, their type sets and a universal name.
 */
package com.zoho.deluge.v2.core.engine.expression.identifier;

import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Set;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public interface ValueStore {
    Set<Class<?>> getVariableReturnType(String[] path);
    Set<Class<?>> setVariableReturnType(String[] path, Set<Class<?>> returnType);
    DelugeObject getValue(String[] path);
    DelugeObject setValue(String[] path, DelugeObject value);
    String getUniversalName(String[] path);

    /**
     * Joins the segments with dots for display, so {"system","date"} becomes "system.date" and an
     * empty path gives an empty string.
     */
    static String getDisplayPath(String[] path) {
        StringJoiner joiner = new StringJoiner(".");
        for(String i: path) {
            joiner.add(i);
        }
        return joiner.toString();
    }
    
}
