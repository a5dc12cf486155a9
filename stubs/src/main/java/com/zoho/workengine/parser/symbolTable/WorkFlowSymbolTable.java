// Stand-in for the script validator's workflow table: what validating one script learns (variables and their types, return type, used ids, referred variables, tasks met).
package com.zoho.workengine.parser.symbolTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

import com.zoho.workengine.parser.exception.Warning;

public class WorkFlowSymbolTable
{
    private String workFlowName;
    private String nameSpace;
    private int workFlowType = -1;
    private boolean isUserDefined;
    private boolean isHtmlView;
    private CommonTree workflowTree;
    private String returnType = "VOID";
    private String returnTypeDisp;
    private boolean isReturnExist;
    private final HashMap<String, VariableDataType> variables = new HashMap<>();
    private final Set<String> fetchVariables = new HashSet<>();
    private final Set<String> referredVariables = new LinkedHashSet<>();
    private String subFormFieldLinkName;
    private List<Map<String, String>> parameterInfo = new ArrayList<>();
    private final HashMap<String, List<Long>> usedIds = new HashMap<>();
    private boolean hasZohoVariables;
    private boolean hasCurrentNViewVariables;
    private boolean lazyFuncDetail;
    private boolean visualBuilderBeanGeneration;
    private String currentBlockId = "-1";
    private String currentBlockDescription = "";
    private String currentBlockSummary = "";
    private String blockName;
    private int headerOpt;
    private int pdfOpt;
    private StringBuilder script;
    private final List<Warning> warnings = new ArrayList<>();
    private final Set<String> emailDomains = new LinkedHashSet<>();
    private final List<Map<String, List<String>>> mailTaskDetails = new ArrayList<>();
    private final List<Map<String, Object>> sendSmsTaskDetails = new ArrayList<>();
    private final Map<Long, Boolean[]> functionConnections = new HashMap<>();
    private final Map<Long, String> functionInvokeAPIs = new HashMap<>();
    private final Set<Long> verifiedEmailAddressIds = new LinkedHashSet<>();
    private final List<Map<String, String>> invokeUrlTaskDetails = new ArrayList<>();
    private final List<Map<String, Object>> executeShellScriptTaskDetails = new ArrayList<>();
    private final List<String> webhookExecutionImpactDetails = new ArrayList<>();
    private boolean ziaTask;

    /** The table of a form or other workflow action (see OperatorConstants for the codes). */
    public WorkFlowSymbolTable(int workFlowType)
    {
        this.workFlowType = workFlowType;
    }

    /** The table of a criteria or of an application-level script, named after it. */
    public WorkFlowSymbolTable(String workFlowName)
    {
        this.workFlowName = workFlowName;
    }

    /**
     * The table of a function (isUserDefined true) or of a page or form-bound criteria (false); a
     * table made with false is the one a page (html view) gets.
     */
    public WorkFlowSymbolTable(String workFlowName, boolean isUserDefined)
    {
        this.workFlowName = workFlowName;
        this.isUserDefined = isUserDefined;
        this.isHtmlView = !isUserDefined;
    }

    // ---- variables

    public void addVariable(String variableName, VariableDataType varType)
    {
        variables.put(variableName, varType);
    }

    public void addVariables(HashMap<String, VariableDataType> vars)
    {
        variables.putAll(vars);
    }

    public boolean hasVariable(String variableName)
    {
        return variables.containsKey(variableName);
    }

    public HashMap<String, VariableDataType> getVariables()
    {
        return variables;
    }

    public VariableDataType getVariableDTypeInstance(String variableName)
    {
        return variables.get(variableName);
    }

    /** The variable's current type name, or null when it is not declared. */
    public String getVariableDataType(String variableName)
    {
        VariableDataType varType = variables.get(variableName);
        return varType == null ? null : varType.getDataType();
    }

    /** True for a variable that holds a record of a form. */
    public boolean isNViewVariable(String variableName)
    {
        VariableDataType varType = variables.get(variableName);
        return varType != null && varType.isNView();
    }

    /** True for a variable that holds a new (subform row) record. */
    public boolean isNewNViewVariable(String variableName)
    {
        VariableDataType varType = variables.get(variableName);
        return varType != null && varType.isNewNView();
    }

    /** The form whose record the variable holds. */
    public NView getRefNView(String variableName)
    {
        VariableDataType varType = variables.get(variableName);
        return varType == null ? null : varType.getRefNView();
    }

    /** The subform field whose row the variable holds. */
    public String getRefSubFormField(String variableName)
    {
        VariableDataType varType = variables.get(variableName);
        return varType == null ? null : varType.getSubFormField();
    }

    /** The field behind a group-typed variable. */
    public NViewComponent getNViewComponent(String variableName)
    {
        VariableDataType varType = variables.get(variableName);
        return varType == null ? null : varType.getNViewComponent();
    }

    public void addFetchVariable(String variableName)
    {
        fetchVariables.add(variableName);
    }

    public boolean isFetchVariable(String variableName)
    {
        return fetchVariables.contains(variableName);
    }

    // ---- referred variables (the variables a visual block uses, written for the builder)

    /** Records that the current block uses the variable. */
    public void setUsedVariable(String variableName)
    {
        referredVariables.add(variableName);
    }

    /** The declared variables used since the last flush, each as a VariableDataTypeClone. */
    public JSONArray getReferredVariables()
    {
        JSONArray referred = new JSONArray();
        for (String variableName : referredVariables) {
            if (variables.containsKey(variableName)) {
                referred.put(VariableDataTypeClone.getInstance(variableName, variables.get(variableName)));
            }
        }
        return referred;
    }

    public void flushReferredVariables()
    {
        referredVariables.clear();
    }

    /** Declares the variables given as VariableDataTypeClone JSON (see getReferredVariables). */
    public void setReferredVariables(JSONArray clones, SymbolTable symTable)
    {
        if (clones == null) {
            return;
        }
        for (int i = 0; i < clones.length(); i++) {
            JSONObject clone = clones.getJSONObject(i);
            if (clone.has("variableName")) {
                addVariable(clone.getString("variableName"), VariableDataTypeClone.generareVarDataType(clone, symTable));
            }
        }
    }

    // ---- the workflow itself

    public String getWorkFlowName()
    {
        return workFlowName;
    }

    public void setWorkFlowName(String workFlowName)
    {
        this.workFlowName = workFlowName;
    }

    public String getNameSpace()
    {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace)
    {
        this.nameSpace = nameSpace;
    }

    public int getWorkFlowType()
    {
        return workFlowType;
    }

    public void setWorkFlowType(int workFlowType)
    {
        this.workFlowType = workFlowType;
    }

    /** A formula (script field) action. */
    public boolean isScriptAction()
    {
        return workFlowType == 25;
    }

    public boolean isUserDefined()
    {
        return isUserDefined;
    }

    public boolean isHtmlView()
    {
        return isHtmlView;
    }

    public CommonTree getWorkflowTree()
    {
        return workflowTree;
    }

    public void setWorkFlowTree(CommonTree workflowTree)
    {
        this.workflowTree = workflowTree;
    }

    public String getReturnType()
    {
        return returnType;
    }

    public void setReturnType(String returnType)
    {
        this.returnType = returnType;
    }

    public String getReturnTypeDisp()
    {
        return returnTypeDisp != null ? returnTypeDisp : returnType;
    }

    public void setReturnTypeDisp(String returnTypeDisp)
    {
        this.returnTypeDisp = returnTypeDisp;
    }

    public boolean isReturnExist()
    {
        return isReturnExist;
    }

    public void setIsReturnExist(boolean isReturnExist)
    {
        this.isReturnExist = isReturnExist;
    }

    public void setParameterInfo(List<Map<String, String>> parameterInfo)
    {
        this.parameterInfo = parameterInfo;
    }

    public String getSubFormFieldLinkName()
    {
        return subFormFieldLinkName;
    }

    public void setSubFormFieldLinkName(String subFormFieldLinkName)
    {
        this.subFormFieldLinkName = subFormFieldLinkName;
    }

    public void setHasZohoVariables(boolean hasZohoVariables)
    {
        this.hasZohoVariables = hasZohoVariables;
    }

    public void setHasCurrentNViewVariables(boolean hasCurrentNViewVariables)
    {
        this.hasCurrentNViewVariables = hasCurrentNViewVariables;
    }

    /** Set when a called function's details were not yet known and must be read later. */
    public boolean isLazyFuncDetail()
    {
        return lazyFuncDetail;
    }

    public void setLazyFuncDetail(boolean lazyFuncDetail)
    {
        this.lazyFuncDetail = lazyFuncDetail;
    }

    // ---- ids of the application components the script names, by kind ("form", "field", ...)

    public HashMap<String, List<Long>> getUsedIds()
    {
        return usedIds;
    }

    public void setUsedIds(String base, List<Long> ids)
    {
        usedIds.put(base, ids);
    }

    // ---- visual builder blocks

    public boolean isVisualBuilderBeanGeneration()
    {
        return visualBuilderBeanGeneration;
    }

    public void setVisualBuilderBeanGeneration(boolean visualBuilderBeanGeneration)
    {
        this.visualBuilderBeanGeneration = visualBuilderBeanGeneration;
    }

    public String getCurrentBlockId()
    {
        return currentBlockId;
    }

    public void setCurrentVisualBlockId(String blockId)
    {
        this.currentBlockId = blockId;
    }

    public String getDescription()
    {
        return currentBlockDescription;
    }

    public void setCurrentVisualBlockDescription(String description)
    {
        this.currentBlockDescription = description;
    }

    public String getSummary()
    {
        return currentBlockSummary;
    }

    public void setCurrentVisualBlockSummary(String summary)
    {
        this.currentBlockSummary = summary;
    }

    public void setBlockName(String blockName)
    {
        this.blockName = blockName;
    }

    // ---- page options and generated text

    public void setHeaderOpt(int headerOpt)
    {
        this.headerOpt = headerOpt;
    }

    public void setPdfOpt(int pdfOpt)
    {
        this.pdfOpt = pdfOpt;
    }

    public void setStringBuffer(StringBuilder script)
    {
        this.script = script;
    }

    // ---- what the tasks of the script use

    public void addWarning(Warning warning)
    {
        warnings.add(warning);
    }

    public void addEmailDomain(String domain)
    {
        emailDomains.add(domain);
    }

    public void addMailTaskDetails(List<String> to, List<String> cc, List<String> bcc)
    {
        Map<String, List<String>> details = new HashMap<>();
        details.put("to", to);
        details.put("cc", cc);
        details.put("bcc", bcc);
        mailTaskDetails.add(details);
    }

    public void addSendSmsTaskDetails(Map<String, Object> details)
    {
        sendSmsTaskDetails.add(details);
    }

    public void addInvokeUrlTaskDetails(Map<String, String> details)
    {
        invokeUrlTaskDetails.add(details);
    }

    public void addExecuteShellScriptTaskDetails(Map<String, Object> details)
    {
        executeShellScriptTaskDetails.add(details);
    }

    /** The connections and user access an outgoing call of the script depends on, as JSON text. */
    public void addWebhookExecutionImpactDetails(String details)
    {
        webhookExecutionImpactDetails.add(details);
    }

    public void setZiaTask(boolean ziaTask)
    {
        this.ziaTask = ziaTask;
    }

    public void addFunctionConnectionMappingDetails(Long connectionID, Boolean isUserDefined, Boolean isUserAccess)
    {
        functionConnections.put(connectionID, new Boolean[] { isUserDefined, isUserAccess });
    }

    public void addFunctionInvokeAPIMapping(Long operatorID, String serviceName)
    {
        functionInvokeAPIs.put(operatorID, serviceName);
    }

    public void addFunctionVerifiedEmailAddressMapping(Long verifiedEmailID)
    {
        verifiedEmailAddressIds.add(verifiedEmailID);
    }
}
