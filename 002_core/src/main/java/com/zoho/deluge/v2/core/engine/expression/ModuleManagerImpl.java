/*
 * Keeps custom module metadata in a map keyed by module name and answers module lookups and
 * module-existence checks from it. The map starts empty and is filled either by handing a whole
 * map to setModuleMap or by a subclass, since the field is protected. getModuleObjects and
 * validateModuleAndCriteria find nothing until one of these has happened.
 */
package com.zoho.deluge.v2.core.engine.expression;

import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.object.CustomModuleMeta;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.table.DelugeTable;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class ModuleManagerImpl<T extends CustomModuleMeta> implements ModuleManager {

    /**
     * setModuleMap swaps this reference rather than copying entries into it, so the initial empty
     * HashMap is dropped on that call.
     */
    protected Map<String, T> moduleMap = new HashMap<>();

    public ModuleManagerImpl() {
    }

    @Override
    public T getModuleObjects(String moduleName) {
        // Direct lookup by exact key; with the default HashMap an unregistered name, such as
        // "leads" when only "Leads" was added, gives null rather than an exception.
        return moduleMap.get(moduleName);
    }

    @Override
    public Class<? extends DelugeObject> getVariableReturnType(CustomModuleMeta module, String[] path) {
        return DelugeObject.class;
    }

    @Override
    public boolean hasVariableValue(CustomModuleMeta moduleObj, String[] path) {
        return false;
    }

    @Override
    public DelugeObject getVariableValue(CustomModuleMeta moduleObj, String[] path) {
        return null;
    }

    @Override
    public void setVariableValue(CustomModuleMeta moduleObj, String[] path, DelugeObject value) {

    }

    @Override
    public void beginTransaction() {

    }

    @Override
    public void commitTransaction() {

    }

    @Override
    public void rollbackTransaction() {

    }

    @Override
    public void validateModuleAndCriteria(RecordActionBean recordActionBean) {
        // Only the bean's module name is checked against the map keys; for example a bean naming
        // "Deals" with keys {"Leads"} throws DelugeException with the message "Module Deals does
        // not exist".
        if(!moduleMap.containsKey(recordActionBean.getModuleName())) {
            throw new DelugeException("Module " + recordActionBean.getModuleName() + " does not exist");
        }
    }

    @Override
    public List<Class<? extends DelugeObject>> validateFetchRecordsAction(RecordActionBean recordActionBean) {
        return null;
    }

    @Override
    public void validateDeleteRecordsAction(RecordActionBean recordActionBean) {

    }

    @Override
    public void validateUpdateFields(RecordActionBean recordActionBean) {

    }

    @Override
    public void validateCreateRecordsAction(RecordActionBean recordActionBean) {

    }

    @Override
    public DelugeTable executeFetchRecordsAction(RecordActionBean recordActionBean) {
        return null;
    }

    @Override
    public DelugeNumber executeDeleteRecordsAction(RecordActionBean recordActionBean) {
        return null;
    }

    @Override
    public void executeUpdateRecordsAction(RecordActionBean recordActionBean) {

    }

    @Override
    public DelugeNumber executeInsertRecordAction(RecordActionBean recordActionBean) {
        return DelugeNumber.getInstance(1L);
    }

    @Override
    public void executeUpdateSingleRecordAction(RecordActionBean recordActionBean) {
    }

    /**
     * The given map is kept as is, not copied, so later changes the caller makes to it show up in
     * lookups here.
     */
    public void setModuleMap(Map<String, T> moduleMap) {
        this.moduleMap = moduleMap;
    }

}
