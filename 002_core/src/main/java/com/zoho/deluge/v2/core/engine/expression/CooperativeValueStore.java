/*
 * Keeps a script's variable values and, separately, the set of types each variable may hold,
 * resolving paths whose first element is the variable name. For paths longer than one element,
 * type queries and checks branch on the stored types. Table and record variables defer to the
 * ModuleManager through the table's module meta, and record variables find that meta through their
 * associated table variable. Each field typed through a table or record is logged as a selected
 * field of that table variable. Reads and writes branch on the runtime value instead, and writes
 * into records reach the ModuleManager before the in-memory record changes.
 */
package com.zoho.deluge.v2.core.engine.expression;

import com.zoho.deluge.v2.core.engine.expression.http.HttpResponse;
import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.exception.VariableException;
import com.zoho.deluge.v2.core.object.CustomModuleMeta;
import com.zoho.deluge.v2.core.object.DelugeExceptionObject;
import com.zoho.deluge.v2.core.object.DelugeRecord;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.collection.DelugeArrayList;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.table.DelugeTable;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class CooperativeValueStore implements ValueStore {

    /**
     * Candidate type sets keyed by top-level variable name; repeated single-element declarations
     * widen a set by union and never replace it.
     */
    Map<String, Set<Class<? extends DelugeObject>>> variableReturnTypeStore = new HashMap<>();
    /**
     * Runtime values keyed by top-level variable name; getVariableStoreMap returns this map
     * itself, so callers see and change the same entries.
     */
    private transient Map<String, DelugeObject> variableStore = new HashMap<>();


    /**
     * Module meta per table variable name; setVariableModuleStore lets each name be registered
     * once.
     */
    Map<String, CustomModuleMeta> tableVariableModuleStoreMapping = new HashMap<>();


    /**
     * Per table variable, every sub-path (without the variable name) that was typed through it, in
     * lookup order with duplicates kept.
     */
    Map<String, List<String[]>> tableVariableSelectedFieldMapping = new HashMap<>();


    /**
     * Maps a record variable to the table variable it came from, so record field paths can find
     * the table's module meta.
     */
    private transient Map<String, String> associatedTableVariableMapping = new HashMap<>();


    ModuleManager mm;

    public CooperativeValueStore(ModuleManager mm) {
        this.mm = mm;
    }

    /**
     * Reports false for every path.
     */
    @Override
    public boolean hasVariableReturnType(String[] path) {
        return false;
    }

    @Override
    public Set<Class<? extends DelugeObject>> getVariableReturnType(String[] path) {
        // A one-element path returns the stored set itself, or null if the variable was never
        // typed, so changing the result changes the store.
        Set<Class<? extends DelugeObject>> currentVarRetType = variableReturnTypeStore.get(path[0]);
        if (path.length == 1)
            return currentVarRetType;
        if (currentVarRetType == null) {
            throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
        }

        // The first handled type met in HashSet order decides and returns; for example
        // {"t","Name"} with {DelugeTable} yields the module's type for Name and logs {"Name"}
        // under "t". If no stored type is handled, the result is an empty set.
        for (Object retType : currentVarRetType) {
            Set<Class<? extends DelugeObject>> tempRetType = new HashSet<>();
            if (retType == DelugeTable.class) {
                CustomModuleMeta module = tableVariableModuleStoreMapping.get(path[0]);
                if (module == null) {
                    throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
                }
                tempRetType.add(mm.getVariableReturnType(module, Arrays.copyOfRange(path, 1, path.length)));
                addSelectedField(path[0], Arrays.copyOfRange(path, 1, path.length));
                return tempRetType;

            } else if (retType == DelugeRecord.class) {
                // Records resolve their fields through the table variable they were taken from
                String associatedTableVariable = associatedTableVariableMapping.get(path[0]);
                CustomModuleMeta module = tableVariableModuleStoreMapping.get(associatedTableVariable);
                tempRetType.add(mm.getVariableReturnType(module, Arrays.copyOfRange(path, 1, path.length)));
                addSelectedField(associatedTableVariable, Arrays.copyOfRange(path, 1, path.length));

                return tempRetType;
            } else if (retType == HttpResponse.class) {
                // The response gets the whole path, variable name included, unlike the table and
                // record branches.
                tempRetType.addAll(HttpResponse.getSubFieldReturnType(path));
                return tempRetType;
            } else if (retType == DelugeCollection.class || retType == DelugeExceptionObject.class) {
                // Collection elements and exception fields have no known type here, so only the
                // base type is reported.
                tempRetType.add(DelugeObject.class);
                return tempRetType;
            }
        }
        return new HashSet<>();
    }

    /**
     * Creates the list on first use for a table variable and appends to it afterwards.
     */
    private void addSelectedField(String tableVariable, String[] path) {
        if (tableVariableSelectedFieldMapping.get(tableVariable) == null) {
            List<String[]> selectedFields = new ArrayList<>();
            selectedFields.add(path);
            tableVariableSelectedFieldMapping.put(tableVariable, selectedFields);
        } else {
            List<String[]> existingSelectedColumns = tableVariableSelectedFieldMapping.get(tableVariable);
            existingSelectedColumns.add(path);
            tableVariableSelectedFieldMapping.put(tableVariable, existingSelectedColumns);
        }
    }


    @Override
    public void setVariableReturnType(String[] path, Set<Class<? extends DelugeObject>> returnTypes) {
        // Single-element paths declare or widen types. Longer paths store nothing and only check
        // that the assigned types fit the field.
        Set<Class<? extends DelugeObject>> currentVarRetType = variableReturnTypeStore.get(path[0]);
        if (path.length == 1) {
            if (currentVarRetType == null) {
                // The store keeps its own copy, so the caller's set can change without affecting
                // it.
                currentVarRetType = new HashSet<>();
                currentVarRetType.addAll(returnTypes);
                // Only a first declaration is checked here: a name that is already associated with
                // a table cannot be declared as a record, and a widening call skips the test.
                if (returnTypes.contains(DelugeRecord.class) && associatedTableVariableMapping.containsKey(path[0])) {
                    throw new VariableException(VariableException.Type.VARIABLE_CANNOT_BE_UPDATED);
                } else {
                    variableReturnTypeStore.put(path[0], currentVarRetType);
                }
            } else {
                currentVarRetType.addAll(returnTypes);
            }
        } else {
            if (currentVarRetType == null) {
                throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
            }
            // The table check comes before the record check, so a variable holding both types is
            // validated against its own module meta.
            if (currentVarRetType.contains(DelugeTable.class)) {
                CustomModuleMeta module = tableVariableModuleStoreMapping.get(path[0]);
                if (module == null) {
                    throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
                }
                Class<? extends DelugeObject> variableClass = mm.getVariableReturnType(module, Arrays.copyOfRange(path, 1, path.length));
                // Passes when the field's type is among the assigned types or DelugeObject is; a
                // text field assigned {DelugeNumber} throws, and {DelugeObject} passes.
                if (!returnTypes.contains(variableClass) && !returnTypes.contains(DelugeObject.class)) {
                    throw new VariableException(VariableException.Type.VARIABLE_CANNOT_BE_UPDATED_WITH_DIFFERENT_TYPE);
                }

            } else if (currentVarRetType.contains(DelugeRecord.class)) {
                String associatedTableVariable = associatedTableVariableMapping.get(path[0]);
                CustomModuleMeta module = tableVariableModuleStoreMapping.get(associatedTableVariable);
                Class<? extends DelugeObject> variableClass = mm.getVariableReturnType(module, Arrays.copyOfRange(path, 1, path.length));
                if (!returnTypes.contains(variableClass) && !returnTypes.contains(DelugeObject.class)) {
                    throw new VariableException(VariableException.Type.VARIABLE_CANNOT_BE_UPDATED_WITH_DIFFERENT_TYPE);
                }
            } else if (!currentVarRetType.contains(DelugeCollection.class))
                throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
        }
    }

    @Override
    public void setVariableModuleStore(String varName, CustomModuleMeta moduleObj) {
        // A second registration throws even when the same meta is given.
        if (tableVariableModuleStoreMapping.containsKey(varName)) {
            throw new VariableException(VariableException.Type.VARIABLE_CANNOT_BE_UPDATED);
        }
        tableVariableModuleStoreMapping.put(varName, moduleObj);
    }

    @Override
    public CustomModuleMeta getVariableModuleStore(String varName) {
        return tableVariableModuleStoreMapping.get(varName);
    }

    @Override
    public boolean hasValue(String[] path) {
        // Module meta values defer to the ModuleManager. Otherwise a one-element path reports true
        // even when the variable is absent, and a longer path throws instead of returning false.
        DelugeObject val = variableStore.get(path[0]);
        if (val instanceof CustomModuleMeta) return mm.hasVariableValue((CustomModuleMeta) val, Arrays.copyOfRange(path, 1, path.length));
        else if (path.length == 1) return true;
        throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
    }

    @Override
    public DelugeObject getValue(String[] path) {
        // A one-element path returns the stored value, or null when absent.
        DelugeObject val = variableStore.get(path[0]);
        if (path.length > 1) {
            return getNestedValue(val, path);
        }
        return val;
    }

    /**
     * Lists and maps are told apart by isList and isMap. A missing variable matches no branch and
     * throws.
     */
    private DelugeObject getNestedValue(DelugeObject val, String[] path) {
        if (val instanceof CustomModuleMeta) {
            return getCustomModuleValue((CustomModuleMeta) val, path);
        } else if (val instanceof HttpResponse) {
            return getHttpResponseValue((HttpResponse) val, path);
        } else if (val instanceof DelugeCollection && ((DelugeCollection) val).isList()) {
            return getCollectionValue((DelugeCollection) val, path);
        } else if (val instanceof DelugeCollection && ((DelugeCollection) val).isMap()) {
            return getMapNestedValue((DelugeCollection) val, path);
        } else if (val instanceof DelugeTable) {
            // A table resolves the path against its next record
            OperationUtil.ValueIteratorOperation.DelugeValueIterator collection = ((DelugeTable) val).getDelugeValueIterator();
            return getRecordValue((DelugeRecord) collection.getNextValue(), path);
        } else if (val instanceof DelugeRecord) {
            return getRecordValue((DelugeRecord) val, path);
        } else if (val instanceof DelugeExceptionObject) {
            // Only path[1] is used; any further elements are ignored.
            return ((DelugeExceptionObject) val).getField(path[1]);
        }
        throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
    }

    /**
     * Walks path[1..] as map keys. With m = {"a":{"b":1}}, {"m","a","b"} gives 1, {"m","x","b"}
     * gives DelugeObject.NULL at the missing "x", and {"m","a","b","c"} throws because 1 is not a
     * map.
     */
    private DelugeObject getMapNestedValue(DelugeCollection val, String[] path) {
        DelugeObject current = val;
        for (int i = 1; i < path.length; i++) {
            if (!(current instanceof DelugeCollection) || ((DelugeCollection) current).isList()) {
                throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
            }
            DelugeObject next = ((DelugeCollection) current).cGet(DelugeText.getValueFromJavaObject(path[i]));
            if (next == null) {
                return DelugeObject.NULL;
            }
            current = next;
        }
        return current;
    }

    private DelugeObject getCustomModuleValue(CustomModuleMeta val, String[] path) {
        return mm.getVariableValue(val, Arrays.copyOfRange(path, 1, path.length));
    }

    private DelugeObject getHttpResponseValue(HttpResponse val, String[] path) {
        return val.getSubField(path);
    }

    private DelugeObject getCollectionValue(DelugeCollection val, String[] path) {
        // A list value is read as a list of records; only the first record answers, and it gets
        // the full path.
        DelugeArrayList<DelugeRecord> delugeRecords = (DelugeArrayList<DelugeRecord>) val.getObj();
        if (delugeRecords.isEmpty()) {
            throw new DelugeException("Result is an empty set,can't retrieve an value");
        }
        return ((DelugeRecord) delugeRecords.get(0)).getModuleField(path);
    }

    private DelugeObject getRecordValue(DelugeRecord val, String[] path) {
        return val.getModuleField(path);
    }


    @Override
    public void setValue(String[] path, DelugeObject value) {
        // A one-element path creates or replaces the variable outright.
        if (path.length > 1) setNestedValue(path, value);
        else variableStore.put(path[0], value);

    }

    private void setNestedValue(String[] path, DelugeObject value) {
        // Only existing values of the handled kinds accept nested writes; an absent variable falls
        // through to the exception.
        DelugeObject val = variableStore.get(path[0]);
        if (val instanceof CustomModuleMeta)
            setCustomModuleValue((CustomModuleMeta) val, path, value);
        else if (val instanceof DelugeTable) {
            OperationUtil.ValueIteratorOperation.DelugeValueIterator collection = ((DelugeTable) val).getDelugeValueIterator();
            setRecordOrCollectionValue(collection.getNextValue(), path, value);
        } else if (val instanceof DelugeRecord || (val instanceof DelugeCollection && ((DelugeCollection) val).isList()))
            setRecordOrCollectionValue(val, path, value);
        else if (val instanceof DelugeCollection && ((DelugeCollection) val).isMap())
            setMapNestedValue((DelugeCollection) val, path, value);
        else
            throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
    }

    /**
     * Keys path[1..n-2] must each lead to a map, and the last key is updated in the innermost one.
     * For {"m","a","b"}, m.a must be a map, then its "b" is set. Unlike reads, a missing
     * intermediate key throws.
     */
    private void setMapNestedValue(DelugeCollection val, String[] path, DelugeObject value) {
        DelugeCollection current = val;
        for (int i = 1; i < path.length - 1; i++) {
            DelugeObject nested = current.cGet(DelugeText.getValueFromJavaObject(path[i]));
            if (nested instanceof DelugeCollection && ((DelugeCollection) nested).isList())
                throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
            if (!(nested instanceof DelugeCollection)) {
                throw new VariableException(VariableException.Type.VARIABLE_PATH_DOES_NOT_EXIST);
            }
            current = ((DelugeCollection) nested);
        }
        current.cUpdate(DelugeText.getValueFromJavaObject(path[path.length - 1]), value);
    }

    private void setCustomModuleValue(CustomModuleMeta val, String[] path, DelugeObject value) {
        mm.setVariableValue(val, Arrays.copyOfRange(path, 1, path.length), value);
    }

    private void setRecordOrCollectionValue(DelugeObject val, String[] path, DelugeObject value) {
        DelugeRecord delugeRecord = extractRecord(val);
        // The update is keyed by the sub-path without the variable name and targets the record by
        // module name and primary key value.
        Map<String[], DelugeObject> updateValues = new HashMap<>();
        updateValues.put(Arrays.copyOfRange(path, 1, path.length), value);
        RecordActionBean recordActionBean = new RecordActionBean();
        recordActionBean.setModuleName(delugeRecord.getModuleName());
        recordActionBean.setValues(updateValues);
        recordActionBean.setRecordId(delugeRecord.getpKValue());
        // The ModuleManager update runs first, so if it throws, the in-memory record keeps its old
        // value.
        mm.executeUpdateSingleRecordAction(recordActionBean);

        delugeRecord.setModuleField(path, value);
    }

    /**
     * A list yields its first record, and an empty list throws; any other value is cast to a
     * record.
     */
    private DelugeRecord extractRecord(DelugeObject val) {
        if (val instanceof DelugeCollection) {
            DelugeArrayList<DelugeRecord> delugeRecords = (DelugeArrayList<DelugeRecord>) ((DelugeCollection) val).getObj();
            if (delugeRecords.isEmpty()) {
                throw new DelugeException("Result is an empty set,can't retrieve an value");
            }
            return (DelugeRecord) delugeRecords.get(0);
        }
        return (DelugeRecord) val;
    }


    @Override
    public String getUniversalName(String[] path) {
        // For example {"r","Name"} gives "CooperativeValueStore:r.Name".
        return "CooperativeValueStore:" + String.join(".", path);
    }

    @Override
    public List<String[]> getSelectedFields(String[] variablePath) {
        // Only path[0] is used; the result is null if no field was typed through that table
        // variable.
        return tableVariableSelectedFieldMapping.get(variablePath[0]);
    }

    @Override
    public void setAssociatedTableVariable(String varName, String tableVarName) {
        // A later call for the same record variable replaces the earlier association.
        associatedTableVariableMapping.put(varName, tableVarName);
    }

    @Override
    public Map<String, DelugeObject> getVariableStoreMap() {
        return variableStore;
    }

    @Override
    public void removeVariable(String variableName) {
        // Only the value is removed; the variable's type set, module meta and selected fields
        // stay.
        variableStore.remove(variableName);
    }
}
