/*
 * Routes variable reads and writes across a list of predefined stores and one
 * CooperativeValueStore built from the ModuleManager. A read ends at the first predefined store
 * that does not throw SuperDelugeException, otherwise the cooperative store answers. Writes reach
 * every predefined store and then the cooperative store. Module metadata, selected fields, table
 * associations, the variable map and removal go only to the cooperative store.
 */
package com.zoho.deluge.v2.core.engine.expression;

import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.object.CustomModuleMeta;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * A composite {@link ValueStore} implementation.
 * <p>
 * <b>CompleteValueStore</b> aggregates the predefined value stores (such as the system value store)
 * and a cooperative value store. Lookups try the predefined stores first and fall back to the
 * cooperative store; writes are passed to all of them.
 * </p>
 *
 * @see ValueStore
 * @see SystemValueStore
 * @see CooperativeValueStore
 */
@DefaultQualifier(NonNull.class)
public class CompleteValueStore implements ValueStore {

    List<ValueStore> predefinedVariableStore;
    CooperativeValueStore cooperativeValueStore;

    /**
     * The predefined list holds a single SystemValueStore built from the client interface. So a
     * read checks that store first and then the cooperative one.
     */
    public CompleteValueStore(ModuleManager mm, ClientInterface clientInterface) {
        this.predefinedVariableStore = new ArrayList<>();
        predefinedVariableStore.add(new SystemValueStore(clientInterface));
        this.cooperativeValueStore = new CooperativeValueStore(mm);
    }


    /**
     * Always false, whatever the underlying stores hold; hasValue below behaves the same.
     */
    @Override
    public boolean hasVariableReturnType(String[] path) {
        return false;
    }

    @Override
    public Set<Class<? extends DelugeObject>> getVariableReturnType(String[] path) {
        for (ValueStore s : predefinedVariableStore) {
            // A SuperDelugeException means this store cannot answer, so the loop moves on. Any
            // other exception reaches the caller. A normal return, even a null one, ends the
            // search.
            try {
                return s.getVariableReturnType(path);
            } catch (SuperDelugeException ignored) {
            }
        }
        return cooperativeValueStore.getVariableReturnType(path);
    }

    @Override
    public void setVariableReturnType(String[] path, Set<Class<? extends DelugeObject>> returnType) {
        for (ValueStore s : predefinedVariableStore) {
            try {
                // Failures from a predefined store are swallowed, so the write still reaches the
                // remaining stores and the cooperative one.
                s.setVariableReturnType(path, returnType);
            } catch (SuperDelugeException ignored) {
            }
        }
        cooperativeValueStore.setVariableReturnType(path, returnType);
    }

    @Override
    public void setVariableModuleStore(String varName, CustomModuleMeta moduleObj) {
        cooperativeValueStore.setVariableModuleStore(varName, moduleObj);
    }

    @Override
    public CustomModuleMeta getVariableModuleStore(String varName) {
        return cooperativeValueStore.getVariableModuleStore(varName);
    }

    @Override
    public boolean hasValue(String[] path) {
        return false;
    }

    @Override
    public DelugeObject getValue(String[] path) {

        // Same rule as getVariableReturnType: the first predefined store that returns without
        // SuperDelugeException wins, and the cooperative store is asked only if all of them threw.
        for (ValueStore s : predefinedVariableStore) {
            try {
                return s.getValue(path);
            } catch (SuperDelugeException ignored) {
            }
        }
        return cooperativeValueStore.getValue(path);
    }

    @Override
    public void setValue(String[] path, DelugeObject value) {
        for (ValueStore s : predefinedVariableStore) {
            try {
                s.setValue(path, value);
            } catch (SuperDelugeException ignored) {
            }
        }
        cooperativeValueStore.setValue(path, value);
    }

    @Override
    public String getUniversalName(String[] path) {
        // Returns null without consulting any underlying store.
        return null;
    }

    @Override
    public List<String[]> getSelectedFields(@NonNull String[] variablePath) {
        return cooperativeValueStore.getSelectedFields(variablePath);
    }

    @Override
    public void setAssociatedTableVariable(String varName, String tableVarName) {
        cooperativeValueStore.setAssociatedTableVariable(varName, tableVarName);
    }

    @Override
    public Map<String, DelugeObject> getVariableStoreMap() {
        return cooperativeValueStore.getVariableStoreMap();
    }

    @Override
    public void removeVariable(String variableName) {
        cooperativeValueStore.removeVariable(variableName);
    }

}
