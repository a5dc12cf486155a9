/*
 * Keeps script variables in a tree of nested stores. Every path segment but the last names a child
 * store, and the last names an entry in that store's value, type and universal-name maps. Writes
 * create missing child stores, while reads throw VARIABLE_DOES_NOT_EXIST. For reads of values and
 * types, that error falls back to HttpResponse sub-fields when the first segment holds an
 * HttpResponse.
 */
package com.zoho.deluge.v2.core.engine.expression.identifier;

import com.zoho.deluge.v2.core.engine.expression.http.HttpResponse;
import com.zoho.deluge.v2.core.exception.VariableException;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * In-memory variable store; each path segment except the last one maps to a nested store.
 */
@DefaultQualifier(NonNull.class)
public class VariableStore implements ValueStore {
    private final Map<String, DelugeObject> values = new HashMap<>();
    private final Map<String, Set<Class<?>>> returnTypes = new HashMap<>();

    private final Map<String, String> universalName = new HashMap<>();
    /**
     * Kept apart from values, so one name can hold both a value and child variables.
     */
    private final Map<String, VariableStore> subPaths = new HashMap<>();

    @Override
    public DelugeObject getValue(String[] path) {

        try {
            VariableStore v = getVariableStore(path, false, 0);
            // A missing last segment yields null; only a missing intermediate segment throws.
            return v.values.get(path[path.length-1]);
        }
        catch (VariableException ex) {
            if(ex.t == VariableException.Type.VARIABLE_DOES_NOT_EXIST) {
                // Example: for {"resp","code"} with no child store "resp", this looks up
                // values.get("resp") and, if it is an HttpResponse, passes the whole path to
                // getSubField.
                Object value =values.get(path[0]);
                if (value instanceof HttpResponse){
                    return ((HttpResponse) value).getSubField(path);
                }
            }
            throw ex;
        }
    }

    @Override
    public DelugeObject setValue(String[] path, DelugeObject value) {
        VariableStore v = getVariableStore(path, true, 0);
        return v.values.put(path[path.length-1], value);
    }

    @Override
    public Set<Class<?>> getVariableReturnType(String[] path) {
        try {
            VariableStore v = getVariableStore(path, false, 0);
            return v.returnTypes.get(path[path.length-1]);
        }
        catch (VariableException ex) {
            if(ex.t == VariableException.Type.VARIABLE_DOES_NOT_EXIST) {
                Set<Class<?>> ret = new HashSet<>();
                // Every type recorded for the first segment must be HttpResponse, or the original
                // error is rethrown; an unknown first segment gives an empty set.
                if(returnTypes.get(path[0]) != null) {
                    for (Class<?> returnType : returnTypes.get(path[0])) {
                        if (returnType == HttpResponse.class) {
                            ret.addAll(HttpResponse.getSubFieldReturnType(path));
                        } else {
                            throw ex;
                        }
                    }
                }
                return ret;
            }
            throw ex;
        }
    }

    @Override
    public Set<Class<?>> setVariableReturnType(String[] path, Set<Class<?>> returnType) {
        VariableStore v = getVariableStore(path, true, 0);
        return v.returnTypes.put(path[path.length-1], returnType);
    }

    @Override
    public String getUniversalName(String[] path) {
        VariableStore v = getVariableStore(path, false, 0);
        return v.universalName.get(path[path.length-1]);
    }

    private VariableStore getVariableStore(String[] path, boolean createSubPathIfNotExist, int index) {
        // For {"a","b","c"} this walks child a, then b, and returns b's store, where "c" is then
        // read or written.
        if(index + 1 == path.length) {
            return this;
        }
        // With creation off, the mapping function throws, so computeIfAbsent stores nothing and
        // reads never add empty stores.
        VariableStore s = subPaths.computeIfAbsent(path[index], key -> {
            if(createSubPathIfNotExist) {
                return new VariableStore();
            }
            else {
                throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
            }
        });
        return s.getVariableStore(path, createSubPathIfNotExist, index+1);
    }

}
