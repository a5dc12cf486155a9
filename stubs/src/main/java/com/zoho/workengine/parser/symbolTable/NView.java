// Stand-in for the host application's form or view: its ids, table and fields, found by link name or id.
package com.zoho.workengine.parser.symbolTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds one form's ids, table and key column names and flags, set through the constructor and
 * chained setters, and keeps its fields in two maps: one keyed by lower-cased link name in the
 * order added, one by id for fields that have an id. Name lookups lower-case the argument, so any
 * case matches, and a null name gives false or null. The lists of lookup, script and flagged field
 * ids are rebuilt on each call by walking the fields in the order they were added.
 */
public class NView
{
    private final SymbolTable symbolTable;
    private final Long formID;
    private final String formLinkName;
    private String formName;
    private String tableName;
    private String pk;
    private String basedIDColumn;
    private String addedTimeColumn;
    private boolean statelessForm;
    private boolean thirdPartyForm;
    private final Map<String, NViewComponent> componentsByName = new LinkedHashMap<>();
    private final Map<Long, NViewComponent> componentsByID = new HashMap<>();
    private final Map<String, String> templates = new HashMap<>();
    private final Set<String> usedComponents = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<Integer, WorkFlowSymbolTable> workflowSymbolTables = new HashMap<>();

    public NView(SymbolTable symbolTable, Long formID, String formLinkName, String tableName, String pk)
    {
        this.symbolTable = symbolTable;
        this.formID = formID;
        this.formLinkName = formLinkName;
        this.formName = formLinkName;
        this.tableName = tableName;
        this.pk = pk;
    }

    /** Adds a field; it is then found by its link name (any case) and by its id. */
    public NView addNViewComponent(NViewComponent component)
    {
        componentsByName.put(component.getLinkName().toLowerCase(), component);
        if (component.getComponentID() != null) {
            componentsByID.put(component.getComponentID(), component);
        }
        return this;
    }

    public NView setFormName(String formName)
    {
        this.formName = formName;
        return this;
    }

    public NView setBasedIDColumn(String basedIDColumn)
    {
        this.basedIDColumn = basedIDColumn;
        return this;
    }

    public NView setAddedTimeColumn(String addedTimeColumn)
    {
        this.addedTimeColumn = addedTimeColumn;
        return this;
    }

    public NView setStatelessForm(boolean statelessForm)
    {
        this.statelessForm = statelessForm;
        return this;
    }

    public NView setThirdPartyForm(boolean thirdPartyForm)
    {
        this.thirdPartyForm = thirdPartyForm;
        return this;
    }

    /** Adds a record template of this form (used as a mail attachment). */
    public NView addTemplate(String templateLinkName, String templateID)
    {
        templates.put(templateLinkName, templateID);
        return this;
    }

    public SymbolTable getSymbolTable()
    {
        return symbolTable;
    }

    public Long getAppID()
    {
        return symbolTable == null ? null : symbolTable.getAppID();
    }

    public Long getFormID()
    {
        return formID;
    }

    public String getFormLinkName()
    {
        return formLinkName;
    }

    public String getFormName()
    {
        return formName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getPk()
    {
        return pk;
    }

    public String getBasedIDColumn()
    {
        return basedIDColumn;
    }

    public String getAddedTimeColumn()
    {
        return addedTimeColumn;
    }

    public boolean isStatelessForm()
    {
        return statelessForm;
    }

    public boolean getIsThirdPartyForm()
    {
        return thirdPartyForm;
    }

    public boolean hasNViewComp(String linkName)
    {
        return linkName != null && componentsByName.containsKey(linkName.toLowerCase());
    }

    public boolean hasNViewComp(Long componentID)
    {
        return componentsByID.containsKey(componentID);
    }

    public NViewComponent getNViewCompDetail(String linkName)
    {
        return linkName == null ? null : componentsByName.get(linkName.toLowerCase());
    }

    public NViewComponent getNViewCompDetail(Long componentID)
    {
        return componentsByID.get(componentID);
    }

    public List<NViewComponent> getNViewComponents()
    {
        return new ArrayList<>(componentsByName.values());
    }

    public String getNViewCompDataType(String linkName)
    {
        NViewComponent component = getNViewCompDetail(linkName);
        return component == null ? null : component.getDataType();
    }

    /** Link names of the lookup fields, in field order. */
    public List<String> getLookupFieldDetails()
    {
        List<String> lookups = new ArrayList<>();
        for (NViewComponent component : componentsByName.values()) {
            if (component.isLookup()) {
                lookups.add(component.getLinkName());
            }
        }
        return lookups;
    }

    public List<Long> getScriptComponentIds()
    {
        List<Long> ids = new ArrayList<>();
        for (NViewComponent component : componentsByName.values()) {
            if (component.isScriptComponent()) {
                ids.add(component.getComponentID());
            }
        }
        return ids;
    }

    public List<Long> getZiaComponentIds()
    {
        List<Long> ids = new ArrayList<>();
        for (NViewComponent component : componentsByName.values()) {
            if (component.isZiaField()) {
                ids.add(component.getComponentID());
            }
        }
        return ids;
    }

    /** Fields are held from the start, so there is nothing left to load. */
    public void loadNViewCompDetails()
    {
    }

    /** Records that validation used the field. */
    public void markNViewComponentUsed(String linkName)
    {
        usedComponents.add(linkName);
    }

    public boolean hasTemplate(String templateLinkName)
    {
        return templates.containsKey(templateLinkName);
    }

    /** The current link name of a template; this stand-in keeps no renames, so it is the name given. */
    public String getNewTemplateLinkName(String templateLinkName)
    {
        return templateLinkName;
    }

    public String getTemplateID(String templateLinkName)
    {
        return templates.get(templateLinkName);
    }

    /** Keeps the validated workflow of the given form action. */
    public void addWorkFlowSymbolTable(int workFlowAction, WorkFlowSymbolTable wfSymTable)
    {
        workflowSymbolTables.put(workFlowAction, wfSymTable);
    }
}
