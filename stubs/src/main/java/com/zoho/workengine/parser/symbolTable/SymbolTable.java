// Stand-in for the host application's symbol table: the application's forms, views, reports, pages, functions and settings.
package com.zoho.workengine.parser.symbolTable;

import java.util.Hashtable;
import java.util.Set;

import org.antlr.runtime.tree.CommonTree;

public interface SymbolTable
{
    Long getAppID();

    String getAppLinkName();

    Long getOwnerZUID();

    String getDelugeVersion();

    String getDateFormat();

    String getTimeZone();

    boolean is24HrFormat();

    boolean isMigration();

    boolean isCorpDataMigration();

    void setHasZohoAdminUser(boolean hasZohoAdminUser);

    boolean isAdminConsole();

    boolean isImportFunction();

    boolean isVisualBuilderBeanGeneration();

    boolean getDsCompatiblityFlag();

    boolean isUserAcceptedDSCompatiblityRestrictions();

    boolean isValidApp(String appLinkName);

    /** Facts about where the application came from, such as "DS_DATE" (Long) for an imported one. */
    java.util.Map<String, Object> getDsMeta();

    SymbolTable getParticipatingSymbolTable(String appLinkName);

    boolean hasForm(String formLinkName);

    boolean hasForm(Long formID);

    NView getNView(String formLinkName);

    NView getNView(Long formID);

    Long getFormID(String formLinkName);

    Set<Long> getFormIDsList();

    void setFormIDsList(Set<Long> formIDs);

    boolean hasView(String viewLinkName);

    Long getViewID(String viewLinkName);

    NView getNViewForView(String viewLinkName);

    Long getNViewIDForViewID(Long viewID);

    boolean hasReports(String reportLinkName);

    Long getReportID(String reportLinkName);

    boolean hasPage(String pageLinkName);

    Long getPageID(String pageLinkName);

    boolean hasC5Page(String pageLinkName);

    Long getC5PageID(String pageLinkName);

    Long getBlueprintID(String formLinkName, String blueprintName);

    Long getStageID(String formLinkName, String blueprintName, String stageName);

    Long getTransitionID(String formLinkName, String blueprintName, String transitionName);

    void addFunction(Hashtable<String, Object> functionDetails);

    boolean hasFunction(String functionName, String nameSpace);

    Hashtable<String, Object> getFunction(String functionName, String nameSpace);

    Hashtable<String, Object> getFunction(Long functionID);

    boolean isFuncNamePresent(String completeFunctionName);

    boolean isFuncInLazyLoad(String completeFunctionName);

    CommonTree getLazyFuncTree(String completeFunctionName);

    Hashtable<String, Object> populateFunctionDetails(String appLinkName, String functionName, String nameSpace);

    void addUserDefinedFuncToFile(Hashtable<String, Object> functionDetails, CommonTree functionTree, Object dataObject);

    void addWorkflowSymbolTable(String workflowName, WorkFlowSymbolTable wfSymTable);
}
