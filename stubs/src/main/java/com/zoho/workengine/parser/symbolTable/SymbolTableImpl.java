// Stand-in for the host application's symbol table: an in-memory application whose forms, views, reports, pages and functions the host adds.
package com.zoho.workengine.parser.symbolTable;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.antlr.runtime.tree.CommonTree;

public class SymbolTableImpl implements SymbolTable
{
    private final Long appID;
    private final String appLinkName;
    private Long ownerZUID;
    private String delugeVersion;
    private String dateFormat = "dd-MMM-yyyy";
    private String timeZone = TimeZone.getDefault().getID();
    private boolean is24HrFormat;
    private boolean migration;
    private boolean corpDataMigration;
    private boolean hasZohoAdminUser;
    private boolean adminConsole;
    private boolean importFunction;
    private boolean visualBuilderBeanGeneration;
    private boolean dsCompatiblityFlag;
    private boolean userAcceptedDSCompatiblityRestrictions;
    private Set<Long> formIDsList;
    private final Map<String, Object> dsMeta = new HashMap<>();

    // Names are matched in any case: keys are lower-cased.
    private final Map<String, NView> formsByName = new HashMap<>();
    private final Map<Long, NView> formsByID = new HashMap<>();
    private final Map<String, Long> views = new HashMap<>();
    private final Map<Long, NView> viewForms = new HashMap<>();
    private final Map<String, Long> reports = new HashMap<>();
    private final Map<String, Long> pages = new HashMap<>();
    private final Map<String, Long> c5Pages = new HashMap<>();
    private final Map<String, Long> blueprintIDs = new HashMap<>();
    private final Map<String, Hashtable<String, Object>> functions = new HashMap<>();
    private final Map<String, CommonTree> lazyFunctions = new HashMap<>();
    private final Map<String, SymbolTable> participatingApps = new HashMap<>();
    private final Map<String, WorkFlowSymbolTable> workflowSymbolTables = new HashMap<>();

    public SymbolTableImpl()
    {
        this(null, null);
    }

    public SymbolTableImpl(Long appID, String appLinkName)
    {
        this.appID = appID;
        this.appLinkName = appLinkName;
    }

    private static String key(String name)
    {
        return name == null ? null : name.toLowerCase();
    }

    private static String key(String... parts)
    {
        return key(String.join("\u0000", parts));
    }

    private static String completeName(String functionName, String nameSpace)
    {
        return (nameSpace == null || nameSpace.isEmpty()) ? functionName : nameSpace + "." + functionName;
    }

    // ---- what the host sets up

    /** Adds a form; it is then found by its link name (any case) and by its id. */
    public SymbolTableImpl addNView(NView nview)
    {
        formsByName.put(key(nview.getFormLinkName()), nview);
        formsByID.put(nview.getFormID(), nview);
        return this;
    }

    /** Adds a view (list of records) of the given form. */
    public SymbolTableImpl addView(String viewLinkName, Long viewID, NView form)
    {
        views.put(key(viewLinkName), viewID);
        viewForms.put(viewID, form);
        return this;
    }

    public SymbolTableImpl addReport(String reportLinkName, Long reportID)
    {
        reports.put(key(reportLinkName), reportID);
        return this;
    }

    public SymbolTableImpl addPage(String pageLinkName, Long pageID)
    {
        pages.put(key(pageLinkName), pageID);
        return this;
    }

    public SymbolTableImpl addC5Page(String pageLinkName, Long pageID)
    {
        c5Pages.put(key(pageLinkName), pageID);
        return this;
    }

    public SymbolTableImpl addBlueprint(String formLinkName, String blueprintName, Long blueprintID)
    {
        blueprintIDs.put(key(formLinkName, blueprintName), blueprintID);
        return this;
    }

    public SymbolTableImpl addStage(String formLinkName, String blueprintName, String stageName, Long stageID)
    {
        blueprintIDs.put(key(formLinkName, blueprintName, "stage", stageName), stageID);
        return this;
    }

    public SymbolTableImpl addTransition(String formLinkName, String blueprintName, String transitionName, Long transitionID)
    {
        blueprintIDs.put(key(formLinkName, blueprintName, "transition", transitionName), transitionID);
        return this;
    }

    /** A function whose tree is known but whose signature is read only when it is first used. */
    public SymbolTableImpl addLazyFunction(String completeFunctionName, CommonTree functionTree)
    {
        lazyFunctions.put(key(completeFunctionName), functionTree);
        return this;
    }

    /** Another application whose functions and forms this one may use. */
    public SymbolTableImpl addParticipatingSymbolTable(SymbolTable symbolTable)
    {
        participatingApps.put(key(symbolTable.getAppLinkName()), symbolTable);
        return this;
    }

    public void setOwnerZUID(Long ownerZUID)
    {
        this.ownerZUID = ownerZUID;
    }

    public void setDelugeVersion(String delugeVersion)
    {
        this.delugeVersion = delugeVersion;
    }

    public void setDateFormat(String dateFormat)
    {
        this.dateFormat = dateFormat;
    }

    public void setTimeZone(String timeZone)
    {
        this.timeZone = timeZone;
    }

    public void set24HrFormat(boolean is24HrFormat)
    {
        this.is24HrFormat = is24HrFormat;
    }

    public void setMigration(boolean migration)
    {
        this.migration = migration;
    }

    public void setCorpDataMigration(boolean corpDataMigration)
    {
        this.corpDataMigration = corpDataMigration;
    }

    public void setAdminConsole(boolean adminConsole)
    {
        this.adminConsole = adminConsole;
    }

    public void setImportFunction(boolean importFunction)
    {
        this.importFunction = importFunction;
    }

    public void setVisualBuilderBeanGeneration(boolean visualBuilderBeanGeneration)
    {
        this.visualBuilderBeanGeneration = visualBuilderBeanGeneration;
    }

    public void setDsCompatiblityFlag(boolean dsCompatiblityFlag)
    {
        this.dsCompatiblityFlag = dsCompatiblityFlag;
    }

    public void setUserAcceptedDSCompatiblityRestrictions(boolean accepted)
    {
        this.userAcceptedDSCompatiblityRestrictions = accepted;
    }

    // ---- what the engine reads

    @Override
    public Long getAppID()
    {
        return appID;
    }

    @Override
    public String getAppLinkName()
    {
        return appLinkName;
    }

    @Override
    public Long getOwnerZUID()
    {
        return ownerZUID;
    }

    @Override
    public String getDelugeVersion()
    {
        return delugeVersion;
    }

    @Override
    public String getDateFormat()
    {
        return dateFormat;
    }

    @Override
    public String getTimeZone()
    {
        return timeZone;
    }

    @Override
    public boolean is24HrFormat()
    {
        return is24HrFormat;
    }

    @Override
    public boolean isMigration()
    {
        return migration;
    }

    @Override
    public boolean isCorpDataMigration()
    {
        return corpDataMigration;
    }

    @Override
    public void setHasZohoAdminUser(boolean hasZohoAdminUser)
    {
        this.hasZohoAdminUser = hasZohoAdminUser;
    }

    @Override
    public boolean isAdminConsole()
    {
        return adminConsole;
    }

    @Override
    public boolean isImportFunction()
    {
        return importFunction;
    }

    @Override
    public boolean isVisualBuilderBeanGeneration()
    {
        return visualBuilderBeanGeneration;
    }

    @Override
    public boolean getDsCompatiblityFlag()
    {
        return dsCompatiblityFlag;
    }

    @Override
    public boolean isUserAcceptedDSCompatiblityRestrictions()
    {
        return userAcceptedDSCompatiblityRestrictions;
    }

    @Override
    public boolean isValidApp(String appLinkName)
    {
        return appLinkName != null && (appLinkName.equalsIgnoreCase(this.appLinkName) || participatingApps.containsKey(key(appLinkName)));
    }

    /** The host may put entries in the returned map. */
    @Override
    public Map<String, Object> getDsMeta()
    {
        return dsMeta;
    }

    @Override
    public SymbolTable getParticipatingSymbolTable(String appLinkName)
    {
        if (appLinkName != null && appLinkName.equalsIgnoreCase(this.appLinkName)) {
            return this;
        }
        return participatingApps.get(key(appLinkName));
    }

    @Override
    public boolean hasForm(String formLinkName)
    {
        return formsByName.containsKey(key(formLinkName));
    }

    @Override
    public boolean hasForm(Long formID)
    {
        return formsByID.containsKey(formID);
    }

    @Override
    public NView getNView(String formLinkName)
    {
        return formsByName.get(key(formLinkName));
    }

    @Override
    public NView getNView(Long formID)
    {
        return formsByID.get(formID);
    }

    @Override
    public Long getFormID(String formLinkName)
    {
        NView form = getNView(formLinkName);
        return form == null ? null : form.getFormID();
    }

    @Override
    public Set<Long> getFormIDsList()
    {
        return formIDsList;
    }

    @Override
    public void setFormIDsList(Set<Long> formIDs)
    {
        this.formIDsList = formIDs;
    }

    @Override
    public boolean hasView(String viewLinkName)
    {
        return views.containsKey(key(viewLinkName));
    }

    @Override
    public Long getViewID(String viewLinkName)
    {
        return views.get(key(viewLinkName));
    }

    @Override
    public NView getNViewForView(String viewLinkName)
    {
        Long viewID = getViewID(viewLinkName);
        return viewID == null ? null : viewForms.get(viewID);
    }

    @Override
    public Long getNViewIDForViewID(Long viewID)
    {
        NView form = viewForms.get(viewID);
        return form == null ? null : form.getFormID();
    }

    @Override
    public boolean hasReports(String reportLinkName)
    {
        return reports.containsKey(key(reportLinkName));
    }

    @Override
    public Long getReportID(String reportLinkName)
    {
        return reports.get(key(reportLinkName));
    }

    @Override
    public boolean hasPage(String pageLinkName)
    {
        return pages.containsKey(key(pageLinkName));
    }

    @Override
    public Long getPageID(String pageLinkName)
    {
        return pages.get(key(pageLinkName));
    }

    @Override
    public boolean hasC5Page(String pageLinkName)
    {
        return c5Pages.containsKey(key(pageLinkName));
    }

    @Override
    public Long getC5PageID(String pageLinkName)
    {
        return c5Pages.get(key(pageLinkName));
    }

    @Override
    public Long getBlueprintID(String formLinkName, String blueprintName)
    {
        return blueprintIDs.get(key(formLinkName, blueprintName));
    }

    @Override
    public Long getStageID(String formLinkName, String blueprintName, String stageName)
    {
        return blueprintIDs.get(key(formLinkName, blueprintName, "stage", stageName));
    }

    @Override
    public Long getTransitionID(String formLinkName, String blueprintName, String transitionName)
    {
        return blueprintIDs.get(key(formLinkName, blueprintName, "transition", transitionName));
    }

    /**
     * Registers a user function from its details ("functionName", optional "nameSpace",
     * "returnType", "params", "appLinkName", and "functionID"/"workflowID" once saved). Details
     * added again under the same name replace the earlier ones.
     */
    @Override
    public void addFunction(Hashtable<String, Object> functionDetails)
    {
        String name = completeName((String) functionDetails.get("functionName"), (String) functionDetails.get("nameSpace"));
        if (!functionDetails.containsKey("appLinkName") && appLinkName != null) {
            functionDetails.put("appLinkName", appLinkName);
        }
        functions.put(key(name), functionDetails);
    }

    @Override
    public boolean hasFunction(String functionName, String nameSpace)
    {
        return functions.containsKey(key(completeName(functionName, nameSpace)));
    }

    @Override
    public Hashtable<String, Object> getFunction(String functionName, String nameSpace)
    {
        return functions.get(key(completeName(functionName, nameSpace)));
    }

    @Override
    public Hashtable<String, Object> getFunction(Long functionID)
    {
        for (Hashtable<String, Object> details : functions.values()) {
            if (functionID != null && functionID.equals(details.get("functionID"))) {
                return details;
            }
        }
        return null;
    }

    @Override
    public boolean isFuncNamePresent(String completeFunctionName)
    {
        return functions.containsKey(key(completeFunctionName)) || lazyFunctions.containsKey(key(completeFunctionName));
    }

    @Override
    public boolean isFuncInLazyLoad(String completeFunctionName)
    {
        return lazyFunctions.containsKey(key(completeFunctionName));
    }

    @Override
    public CommonTree getLazyFuncTree(String completeFunctionName)
    {
        return lazyFunctions.get(key(completeFunctionName));
    }

    /** Details of a function of this application, or of the participating one named. */
    @Override
    public Hashtable<String, Object> populateFunctionDetails(String appLinkName, String functionName, String nameSpace)
    {
        if (appLinkName == null || appLinkName.replace('_', '-').equalsIgnoreCase(String.valueOf(this.appLinkName).replace('_', '-'))) {
            return getFunction(functionName, nameSpace);
        }
        SymbolTable other = participatingApps.get(key(appLinkName.replace('_', '-')));
        if (other == null) {
            other = participatingApps.get(key(appLinkName));
        }
        return other == null ? null : other.getFunction(functionName, nameSpace);
    }

    /** Saving a not yet stored function with the generated script is the host's work; this in-memory table keeps it registered as it is. */
    @Override
    public void addUserDefinedFuncToFile(Hashtable<String, Object> functionDetails, CommonTree functionTree, Object dataObject)
    {
        addFunction(functionDetails);
    }

    @Override
    public void addWorkflowSymbolTable(String workflowName, WorkFlowSymbolTable wfSymTable)
    {
        workflowSymbolTables.put(workflowName, wfSymTable);
    }
}
