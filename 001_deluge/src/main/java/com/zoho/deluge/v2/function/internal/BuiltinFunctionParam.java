/*
 * Holds one builtin function argument as parsed from XML: its name, its accepted type names and an
 * isArray flag. It exposes these through ParamDetails, and getType hands back the stored list
 * reference itself.
 */
package com.zoho.deluge.v2.function.internal;

import com.zoho.deluge.v2.core.engine.function.ParamDetails;

import java.util.List;

public class BuiltinFunctionParam implements ParamDetails {
    private String name;
    private List<String> argTypes;
    private boolean isArray;

    public BuiltinFunctionParam(String name, List<String> argTypes, boolean isArray) {
        this.name = name;
        this.argTypes = argTypes;
        this.isArray = isArray;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getType() {
        return argTypes;
    }

    public boolean isArray() {
        return isArray;
    }
}
