/*
 * Combines several value stores into one. Each lookup or update tries the added stores in the
 * order they were added and returns the first answer that does not throw SuperDelugeException.
 * When every added store throws, the call goes to the fallback VariableStore, whose own exceptions
 * reach the caller.
 */
package com.zoho.deluge.v2.core.engine.expression.identifier;

import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * <p>This is the final implementation of the variable store for running the scripts and Expression.
 *
 */
@DefaultQualifier(NonNull.class)
public class CompleteVariableStore implements ValueStore{
    /**
     * Consulted first, in the order addValueStore added them; a store that throws
     * SuperDelugeException for a path is skipped.
     */
    List<ValueStore> predefinedVariableStore = new ArrayList<>();
    /**
     * Fallback used only after every predefined store has thrown; any exception it raises is not
     * caught here.
     */
    VariableStore vs;

    @Override
    public Set<Class<?>> getVariableReturnType(String[] path) {
        for(ValueStore s : predefinedVariableStore) {
            try {
                // A null result still ends the search; only a SuperDelugeException moves on to the
                // next store.
                return s.getVariableReturnType(path);
            }catch(SuperDelugeException e){}
        }

        return vs.getVariableReturnType(path);
    }

    @Override
    public Set<Class<?>> setVariableReturnType(String[] path, Set<Class<?>> returnType) {
        for(ValueStore s : predefinedVariableStore) {
            try {
                // A write accepted by an earlier store returns at once, so the same path is not
                // also written to later stores or the fallback.
                return s.setVariableReturnType(path, returnType);
            }catch(SuperDelugeException e){}
        }
        return vs.setVariableReturnType(path, returnType);
    }

    @Override
    public DelugeObject getValue(String[] path) {
        for(ValueStore s : predefinedVariableStore) {
            try {
                return s.getValue(path);
            }catch(SuperDelugeException e){}
        }

        return vs.getValue(path);
    }

    @Override
    public DelugeObject setValue(String[] path, DelugeObject value) {
        for(ValueStore s : predefinedVariableStore) {
            try {
                return s.setValue(path, value);
            }catch(SuperDelugeException e){}
        }
        return vs.setValue(path, value);
    }

    @Override
    public String getUniversalName(String[] path) {
        for(ValueStore s : predefinedVariableStore) {
            try {
                return s.getUniversalName(path);
            }catch(SuperDelugeException e){}
        }
        return vs.getUniversalName(path);
    }

    /**
     * Call order sets priority: a store added earlier shadows later ones and the fallback for any
     * path it accepts.
     */
    public void addValueStore(ValueStore vs) {
        predefinedVariableStore.add(vs);
    }

}
