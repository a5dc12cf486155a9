/*
 * Declares the operations the expression engine needs from a store of custom modules, with T as
 * the module metadata type returned by a name lookup. Fields inside a module are addressed by a
 * path of name segments, for reading, writing and asking their Deluge type. Record work comes as
 * paired validate and execute methods for fetch, delete, update and insert. Each of these takes a
 * RecordActionBean carrying the module name, criteria, values and sort or range settings. The
 * begin, commit and rollback calls let that work be grouped into transactions.
 */
package com.zoho.deluge.v2.core.engine.expression;

import com.zoho.deluge.v2.core.object.CustomModuleMeta;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.table.DelugeTable;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public interface ModuleManager<T extends CustomModuleMeta> {

    T getModuleObjects(String moduleName);
    Class<? extends DelugeObject> getVariableReturnType(CustomModuleMeta moduleObj, String[] path);
    boolean hasVariableValue(CustomModuleMeta moduleObj, String[] path);
    DelugeObject getVariableValue(CustomModuleMeta moduleObj, String[] path);
    void setVariableValue(CustomModuleMeta moduleObj, String[] path, DelugeObject value);

    void beginTransaction();
    void commitTransaction();
    void rollbackTransaction();

    void validateModuleAndCriteria(RecordActionBean recordActionBean);

    List<Class<? extends DelugeObject>> validateFetchRecordsAction(RecordActionBean recordActionBean);
    void validateDeleteRecordsAction(RecordActionBean recordActionBean);
    void validateUpdateFields(RecordActionBean recordActionBean);
    void validateCreateRecordsAction(RecordActionBean recordActionBean);

    DelugeTable executeFetchRecordsAction(RecordActionBean recordActionBean);
    DelugeNumber executeDeleteRecordsAction(RecordActionBean recordActionBean);
    void executeUpdateRecordsAction(RecordActionBean recordActionBean);
    DelugeNumber executeInsertRecordAction(RecordActionBean recordActionBean);
    void executeUpdateSingleRecordAction(RecordActionBean recordActionBean);

}
