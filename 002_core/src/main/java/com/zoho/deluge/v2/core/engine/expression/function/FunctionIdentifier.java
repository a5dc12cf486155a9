/*
 * Value key naming one function by applied flag, optional package, name and argument count.
 * Engines and the manager use it to find and compare functions. Equality treats an argument count
 * of -1 as matching any count. For that reason hashCode covers only the applied flag and the name.
 * getFullName gives the dotted name that engines check with hasFullName.
 */
package com.zoho.deluge.v2.core.engine.expression.function;

import java.io.Serializable;
import java.util.Objects;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class FunctionIdentifier implements Serializable{
    public final boolean isAppliedFunction;
    public final @Nullable String packageName;
    private final String functionName;
    public final int numberOfArgs;
    @Override
    public String toString() {
        // Example: applied false, package null, name f, 2 arguments gives false::null::f::2.
        return isAppliedFunction + "::" + packageName + "::" + functionName + "::" + numberOfArgs;
    }
    private FunctionIdentifier(boolean isAppliedFunction, @Nullable String packageName, String functionName, int numberOfArgs) {
        this.isAppliedFunction = isAppliedFunction;
        this.packageName = packageName;
        this.functionName = functionName;
        this.numberOfArgs = numberOfArgs;
    }
    public @Nullable String getPackageName() {
        return packageName;
    }
    @Override
    public int hashCode() {
        // Leaves out numberOfArgs and packageName, so identifiers that equals can match through
        // the -1 wildcard still land in the same hash bucket.
        return Objects.hash(isAppliedFunction, functionName);
    }
    @Override
    public boolean equals(Object obj) {
        try {
            if(!(obj instanceof FunctionIdentifier)){
                return false;
            }
            FunctionIdentifier tobj = (FunctionIdentifier)obj;
            // Identical references pass first, which covers two null package names. If only this
            // package name is null, the equals call throws and the catch returns false. Example:
            // counts 2 and -1 compare equal; counts 2 and 3 do not.
            return isAppliedFunction == tobj.isAppliedFunction
                && (functionName == tobj.functionName || functionName.equals(tobj.functionName))
                && (packageName == tobj.packageName || packageName.equals(tobj.packageName))
                && (numberOfArgs == tobj.numberOfArgs || numberOfArgs == -1 || tobj.numberOfArgs == -1);
        }catch (Exception e) {
            return false;
        }
    }

    public static FunctionIdentifier getFunctionIdentifier(boolean isAppliedFunction, String packageName, String functionName, int numberOfArgs){
        return new FunctionIdentifier(isAppliedFunction, packageName, functionName, numberOfArgs);
    }

    /**
     * Joins segments with dots, for example a and b give a.b.
     */
    public static String getPackageName(String[] packageNameArr) {
        StringJoiner packageNameJoiner = new StringJoiner(".");
        for (String eachStr : packageNameArr) {
            packageNameJoiner.add(eachStr);
        }
        return packageNameJoiner.toString();
    }

    /**
     * With package a.b and name f this gives a.b.f; with no package it is just f.
     */
    public String getFullName() {
        return packageName == null ? functionName : packageName + "." + functionName;
    }

    public String getFunctionName() {
        return functionName;
    }
}
