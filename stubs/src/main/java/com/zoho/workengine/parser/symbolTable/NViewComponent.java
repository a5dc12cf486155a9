// Stand-in for the host application's form field: its ids, names, type, storage and kind flags, as the host sets them.
package com.zoho.workengine.parser.symbolTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The id, link name, type and data type are fixed by the constructor, while the display and column
 * names start as the link name until set. Every other attribute sits in a property map filled
 * through set: each is-method counts a flag as true only when Boolean.TRUE is stored, except
 * isEditableComponent, which is true unless Boolean.FALSE is stored. The other getters cast the
 * stored value to their return type, so a value of another type fails with ClassCastException in
 * the caller. getNextComponent follows a path into a group field's members, or otherwise into the
 * fields of the referenced form.
 */
public class NViewComponent
{
    private final NView nview;
    private final Long componentID;
    private final String linkName;
    private final Integer componentType;
    private final String dataType;
    private String displayName;
    private String columnName;
    private NView refNView;
    private final List<NViewComponent> groupComponents = new ArrayList<>();
    // Everything else the host knows about the field, keyed by the member name without "is"/"get"
    // (for example "subForm", "lookup", "relTableName", "fileCount").
    private final Map<String, Object> properties = new HashMap<>();

    public NViewComponent(NView nview, Long componentID, String linkName, Integer componentType, String dataType)
    {
        this.nview = nview;
        this.componentID = componentID;
        this.linkName = linkName;
        this.componentType = componentType;
        this.dataType = dataType;
        this.displayName = linkName;
        this.columnName = linkName;
    }

    /** Sets one property read by the members below; returns this so calls chain. */
    public NViewComponent set(String property, Object value)
    {
        properties.put(property, value);
        return this;
    }

    public NViewComponent setDisplayName(String displayName)
    {
        this.displayName = displayName;
        return this;
    }

    public NViewComponent setColumnName(String columnName)
    {
        this.columnName = columnName;
        return this;
    }

    /** The form a subform, lookup or multi-select refers to. */
    public NViewComponent setRefNView(NView refNView)
    {
        this.refNView = refNView;
        return this;
    }

    /** Adds a member field of this group (name, address) field. */
    public NViewComponent addGroupComponent(NViewComponent component)
    {
        groupComponents.add(component);
        return this;
    }

    private boolean flag(String name)
    {
        return Boolean.TRUE.equals(properties.get(name));
    }

    @SuppressWarnings("unchecked")
    private <T> T prop(String name)
    {
        return (T) properties.get(name);
    }

    public NView getNView()
    {
        return nview;
    }

    public Long getComponentID()
    {
        return componentID;
    }

    public String getLinkName()
    {
        return linkName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public Integer getComponentType()
    {
        return componentType;
    }

    public String getDataType()
    {
        return dataType;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public NView getRefNView()
    {
        return refNView;
    }

    public Long getRefNViewID()
    {
        return refNView == null ? null : refNView.getFormID();
    }

    public String getRefNViewName()
    {
        return refNView == null ? null : refNView.getFormLinkName();
    }

    public String getRefNViewTableName()
    {
        return refNView == null ? null : refNView.getTableName();
    }

    public String getRefNViewPK()
    {
        return refNView == null ? null : refNView.getPk();
    }

    /** Link name of the field of the referenced form that this field shows. */
    public String getRefNViewComp()
    {
        return prop("refNViewComp");
    }

    /** Data type of the field of the referenced form that this field shows. */
    public String getRefNViewCompDataType()
    {
        String refComp = getRefNViewComp();
        if (refNView != null && refComp != null && refNView.hasNViewComp(refComp)) {
            return refNView.getNViewCompDetail(refComp).getDataType();
        }
        return prop("refNViewCompDataType");
    }

    public String getRelTableName()
    {
        return prop("relTableName");
    }

    public String getSelfLookUpRelPK()
    {
        return prop("selfLookUpRelPK");
    }

    public String getSqlDataType()
    {
        return prop("sqlDataType");
    }

    public Integer getSequenceNumber()
    {
        return prop("sequenceNumber");
    }

    public Integer getFileCount()
    {
        return prop("fileCount");
    }

    public Long getGroupFormId()
    {
        return prop("groupFormId");
    }

    /** The group type of a group field, "Name Field" or "Address Field". */
    public String getGroupFieldDataType()
    {
        return prop("groupFieldDataType");
    }

    public List<String> getIntegDisplayColumnName()
    {
        List<String> columns = prop("integDisplayColumnName");
        return columns == null ? new ArrayList<>() : columns;
    }

    public List<Map<String, Object>> getCombinedLookupProp()
    {
        return prop("combinedLookupProp");
    }

    /** The field of the nested form that stores a multi-file field's files. */
    public NViewComponent getNestedFormCompBean()
    {
        return prop("nestedFormCompBean");
    }

    public boolean getIsEncrypted()
    {
        return flag("encrypted");
    }

    public List<NViewComponent> getGroupComponents()
    {
        return groupComponents;
    }

    public NViewComponent getGroupComponent(Long componentID)
    {
        for (NViewComponent component : groupComponents) {
            if (component.getComponentID() != null && component.getComponentID().equals(componentID)) {
                return component;
            }
        }
        return null;
    }

    public NViewComponent getGroupComponent(String linkName)
    {
        for (NViewComponent component : groupComponents) {
            if (component.getLinkName() != null && component.getLinkName().equalsIgnoreCase(linkName)) {
                return component;
            }
        }
        return null;
    }

    public boolean hasGroupComponent(String linkName)
    {
        return getGroupComponent(linkName) != null;
    }

    /** The next field on a path: a member of a group field, else a field of the referenced form. */
    public NViewComponent getNextComponent(Long componentID)
    {
        if (isGroupField()) {
            return getGroupComponent(componentID);
        }
        return (refNView != null && refNView.hasNViewComp(componentID)) ? refNView.getNViewCompDetail(componentID) : null;
    }

    public NViewComponent getNextComponent(String linkName)
    {
        if (isGroupField()) {
            return getGroupComponent(linkName);
        }
        return (refNView != null && refNView.hasNViewComp(linkName)) ? refNView.getNViewCompDetail(linkName) : null;
    }

    public boolean hasNextComponent(String linkName)
    {
        return getNextComponent(linkName) != null;
    }

    /** A group field takes a value of its own group type, an untyped OBJECT or null. */
    public boolean isCompatible(VariableDataType varType)
    {
        if (varType == null || varType.getDataType() == null) {
            return false;
        }
        String type = varType.getDataType();
        return type.equals("OBJECT") || type.equals("NULLTYPE") || type.equals(getGroupFieldDataType());
    }

    public boolean isGroupField()
    {
        return flag("groupField") || !groupComponents.isEmpty();
    }

    public boolean isGroupComponent()
    {
        return flag("groupComponent");
    }

    public boolean isSubForm()
    {
        return flag("subForm");
    }

    public boolean isLookup()
    {
        return flag("lookup");
    }

    public boolean isSelfLookUp()
    {
        return flag("selfLookUp");
    }

    public boolean isAliasedLookup()
    {
        return flag("aliasedLookup");
    }

    public boolean isCustomLookup()
    {
        return flag("customLookup");
    }

    public boolean isSystemLookup()
    {
        return flag("systemLookup");
    }

    public boolean isBlueprintLookupField()
    {
        return flag("blueprintLookupField");
    }

    public boolean isCustomField()
    {
        return flag("customField");
    }

    public boolean isLinkField()
    {
        return flag("linkField");
    }

    public boolean isARField()
    {
        return flag("ARField");
    }

    public boolean isZiaField()
    {
        return flag("ziaField");
    }

    public boolean isUsersField()
    {
        return flag("usersField");
    }

    public boolean isMultiSelectUsersField()
    {
        return flag("multiSelectUsersField");
    }

    public boolean isHiddenField()
    {
        return flag("hiddenField");
    }

    public boolean isSelectComponent()
    {
        return flag("selectComponent");
    }

    public boolean isSingleSelectComponent()
    {
        return flag("singleSelectComponent");
    }

    public boolean isMultiSelectComponent()
    {
        return flag("multiSelectComponent");
    }

    public boolean isOldPicklistComponent()
    {
        return flag("oldPicklistComponent");
    }

    public boolean isDropDownBehaviour()
    {
        return flag("dropDownBehaviour");
    }

    public boolean isInlineComponent()
    {
        return flag("inlineComponent");
    }

    public boolean isDateComponent()
    {
        return flag("dateComponent");
    }

    public boolean isDateTimeComponent()
    {
        return flag("dateTimeComponent");
    }

    public boolean isTimeComponent()
    {
        return flag("timeComponent");
    }

    public boolean isFileBasedComponent()
    {
        return flag("fileBasedComponent");
    }

    public boolean isMultiFileComponent()
    {
        return flag("multiFileComponent");
    }

    public boolean isAudioOrVideoComponent()
    {
        return flag("audioOrVideoComponent");
    }

    public boolean isVideoComponent()
    {
        return flag("videoComponent");
    }

    public boolean isMultiLineComponent()
    {
        return flag("multiLineComponent");
    }

    public boolean isNotesComponent()
    {
        return flag("notesComponent");
    }

    public boolean isScriptComponent()
    {
        return flag("scriptComponent");
    }

    public boolean isAutoNumberComponent()
    {
        return flag("autoNumberComponent");
    }

    public boolean isSectionComponent()
    {
        return flag("sectionComponent");
    }

    public boolean isIntegrationComponent()
    {
        return flag("integrationComponent");
    }

    public boolean isBarCode()
    {
        return flag("barCode");
    }

    public boolean isClientActionRestricted()
    {
        return flag("clientActionRestricted");
    }

    public boolean isButtonComponent()
    {
        return flag("buttonComponent");
    }

    /** Editable unless the host marks it otherwise ("editableComponent" false). */
    public boolean isEditableComponent()
    {
        return !Boolean.FALSE.equals(properties.get("editableComponent"));
    }

    public boolean isValidatedValueNeeded()
    {
        return flag("validatedValueNeeded");
    }
}
