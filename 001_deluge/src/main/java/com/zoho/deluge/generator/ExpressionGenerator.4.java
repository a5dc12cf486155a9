package com.zoho.deluge.generator;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class ExpressionGenerator {
    private static Logger logger = Logger.getLogger(ExpressionGenerator.class.getName());
    private DelugeReferencer reference = null;
    MetaDataTemplate metaDataTemplate = null;

    private NView getNView() {
        return reference.getNView();
    }


    private NView getRelatedNView() {
        return reference.getRefNView();
    }

    public WorkFlowSymbolTable getWfSymbolTable() {
        return reference.getWfSymTable();
    }

    public HashMap<String, Object> putTaskMap(String key, Object value) {
        HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
        putTaskMap(tempHashMap, key, value);
        return tempHashMap;
    }

    /**
     * Values are stored as text through "" + value, so true becomes "true" and null becomes
     * "null".
     */
    public void putTaskMap(HashMap<String, Object> tempHashMap, String key, Object value) {
        tempHashMap.put(key, "" + value);
    }

    private DelugeSyntaxes getTemplate() {
        return reference.getTemplate();
    }

    public String encloseWithBracket(String exprString, boolean isBracketNeeded) {
        if (isBracketNeeded) {
            exprString = "(" + exprString + ")";
        }
        return exprString;
    }

    public String appendSpace(Object orgString) {
        return orgString + getTemplate().getSpace();
    }


    public String appendStringWithSpace(Object orgString, Object appendString) {
        orgString = appendSpace(orgString);
        return appendString(orgString, appendString);
    }

    /**
     * Concatenating from "" renders null on either side as "null".
     */
    public String appendString(Object orgString, Object appendString) {
        return "" + orgString + appendString;
    }

    public String getFormCompID(String field) {
        return metaDataTemplate.getFormCompTemplateStr(field);
    }

    public String getTemplateID(String templateName, NView frmSymTable) {
        return metaDataTemplate.getTemplateStr(templateName, frmSymTable);
    }
    public String getConnectionID(Long connection) {
        return metaDataTemplate.getConnectionTemplateStr(connection);
    }

    public String getSpecialVariableID(SpecialVariable specialVariable){
        return metaDataTemplate.getSpecialVariableTemplateStr(specialVariable);
    }

    public String getFormCompID(NView refNViewDet, String field) {
        loadNViewCompDetails(refNViewDet);
        NViewComponent nviewComp = refNViewDet.getNViewCompDetail(field);
        return getFormCompID(nviewComp);
    }
    public String getFormCompID(NViewComponent nviewComp){
        return metaDataTemplate.getFormCompTemplateStr(nviewComp);
    }
    public String getFormID(NView refNView) {
        return metaDataTemplate.getFormTemplateStr(refNView);
    }

    public String getViewID(String viewLinkName) {
        return metaDataTemplate.getViewTemplateStr(viewLinkName);
    }

    public String getReportID(String reportName) {
        return metaDataTemplate.getReportTemplateStr(reportName);
    }
    private String getCrDataObjectTask(CommonTree fetStatement) {
        HashMap<String, Object> fetchDetail = getCrObjectDetail(fetStatement);
        return getTemplate().getSyntaxDef(getTemplate().getFetchSyntax(), fetchDetail);
    }

    private String getSubFormCrTask(CommonTree fetStatement) {
        HashMap<String, Object> fetchDetail = getSubFormCrObjectDetail(fetStatement);
        return getTemplate().getSyntaxDef(getTemplate().getFetchSyntax(), fetchDetail);
    }

    private String getCrDataObjectFetchFieldTask(CommonTree fetchStatement) {
        HashMap<String, Object> fetchDetail = getCrObjectDetail(fetchStatement);

        NView refNView = (NView) fetchDetail.get("REF_NVIEW");

        String refField = fetchStatement.getChild(1).getText();
        // A third child of type 39 is the sort/range clause and not a lookup field, so only other
        // types are read as the nested field name.
        if ((fetchStatement.getChild(2) != null) && (fetchStatement.getChild(2).getType() != 39)) {
            NView fetFrmSymTableLookupfield = null;
            try {
                fetFrmSymTableLookupfield = refNView.getNViewCompDetail(refField).getRefNView();
            } catch (Exception e) {
                logger.severe("Error while fetching the lookup form field ");
            }
            String lookupRefField = fetchStatement.getChild(2).getText();
            fetchDetail.put("<FETCHLOOKUPFIELDLINKNAME>", getFormCompID(fetFrmSymTableLookupfield, lookupRefField));
        }
        fetchDetail.put("<FETCHFIELDLINKNAME>", getFormCompID(refNView, refField));
        return getTemplate().getSyntaxDef(getTemplate().getFetchSyntax(), fetchDetail);
    }

    /**
     * Used to generate the attributes required for generation of the fetch
     * syntax from the fetch statement tree passed as parameter
     *
     * @param fetStatement
     * @return
     */
    public HashMap<String, Object> getCrObjectDetail(CommonTree fetStatement) {
        CommonTree doExpr = (CommonTree) fetStatement.getChild(0);
        String fetFormLinkName = doExpr.getChild(0).getText();
        NView fetFrmSymTable = null;

        String idStr = null;
        try {
            // A form of the current application is emitted by its template ID. Any other name is
            // resolved through the workflow symbol table and emitted by its link name as written.
            if(getSymbolTable().hasForm(fetFormLinkName)) {
                fetFrmSymTable = getSymbolTable().getNView(fetFormLinkName);
                idStr = metaDataTemplate.getFormTemplateStr(fetFrmSymTable);
            } else {
                fetFrmSymTable = getWfSymbolTable().getRefNView(fetFormLinkName);
                idStr = fetFormLinkName;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        HashMap<String, Object> tempHashMap = putTaskMap("<FORMLINKNAME>", idStr);
        // Stored as the object itself rather than as text, so callers can resolve fields against
        // the fetched form.
        tempHashMap.put("REF_NVIEW", fetFrmSymTable);
        // The criteria are resolved against the fetched form, so field names in the condition
        // belong to that form and not to the current one.
        CommonTree boolExpr = (CommonTree) doExpr.getFirstChildWithType(8);
        if (boolExpr != null) {
            String criteriaStr = getCriteriaString((CommonTree) boolExpr.getChild(0), fetFrmSymTable);
            putTaskMap(tempHashMap, "<CONDITION>", criteriaStr);
        }
        if (fetStatement.getFirstChildWithType(39)!= null) {
            getSortAndRangeClause((CommonTree) fetStatement.getFirstChildWithType(39), fetFrmSymTable, tempHashMap);
        }
        if (fetStatement.getFirstChildWithType(136) != null) {
            // The mere presence of a type-136 child sets FETCHALL, stored as the text "true".
            putTaskMap(tempHashMap,"FETCHALL", true);
        }
        return tempHashMap;
    }

    public HashMap<String, Object> getSubFormCrObjectDetail(CommonTree fetStatement) {
        String fetFormLinkName = fetStatement.getChild(0).getText();
        CommonTree childTree = (CommonTree) fetStatement.getChild(0);
        NView fetFrmSymTable = null;
        String formIDStr = null;
        // A first child with children is a form.subform reference, prefixed by the form link name.
        // Otherwise the name is a subform field of the current form and is prefixed by
        // "ZC_INPUT.".
        if(childTree.getChildren() != null && !childTree.getChildren().isEmpty()) {
            fetFrmSymTable = getWfSymbolTable().getRefNView(fetFormLinkName);
            String compLink = childTree.getChildren().get(0).toString();
            NViewComponent nViewComp = fetFrmSymTable.getNViewCompDetail(compLink);
            formIDStr = fetFormLinkName+"."+metaDataTemplate.getFormCompTemplateStr(nViewComp);
        } else {
            NViewComponent nviewComp = getNView().getNViewCompDetail(fetFormLinkName);
            fetFrmSymTable = nviewComp.getRefNView();
            formIDStr = "ZC_INPUT."+metaDataTemplate.getFormCompTemplateStr(nviewComp);
        }
        HashMap<String, Object> tempHashMap = putTaskMap("<FORMLINKNAME>", formIDStr);
        tempHashMap.put("REF_NVIEW", fetFrmSymTable);

        CommonTree boolExpr = (CommonTree) fetStatement.getFirstChildWithType(8);
        if (boolExpr != null) {
            String criteriaStr = getCriteriaString((CommonTree) boolExpr.getChild(0), fetFrmSymTable);
            putTaskMap(tempHashMap, "<CONDITION>", criteriaStr);
        }
        if (fetStatement.getFirstChildWithType(39)!= null) {
            getSortAndRangeClause((CommonTree) fetStatement.getFirstChildWithType(39), fetFrmSymTable, tempHashMap);
        }
        return tempHashMap;
    }

    /**
     * Generates the sort and range clause based on the statement tree passed. This will also populate the required attribute in
     * the fetchDetail map.
     *
     * @param sortRangeTree
     * @param fetFrmSymbolTable
     * @param fetchDetail
     */
    private void getSortAndRangeClause(CommonTree sortRangeTree, NView fetFrmSymbolTable, HashMap<String, Object> fetchDetail) {
        CommonTree sortTree = (CommonTree) sortRangeTree.getFirstChildWithType(40);
        String expressionString;
        if (sortTree != null) {
            expressionString = "";
            // Each sort field becomes its component ID, followed by the order text when the field
            // node has exactly one child. Fields are joined by commas with no trailing comma, as
            // in "<idA> asc,<idB>".
            for (int i = 0; i < sortTree.getChildCount(); i++) {
                String srtFieldLinkName = sortTree.getChild(i).getText();
                CommonTree sortChildTree = (CommonTree) sortTree.getChild(i);
                String idStr = metaDataTemplate.getFormCompTemplateStr(fetFrmSymbolTable.getNViewCompDetail(srtFieldLinkName));
                expressionString += idStr;
                if (sortChildTree.getChildCount() == 1) {
                    expressionString += " " + sortChildTree.getChild(0).getText();
                }
                if (i + 1 < sortTree.getChildCount()) {
                    expressionString += ",";
                }
            }
            fetchDetail.put("<SORTVALUE>", expressionString);
        }
        CommonTree rangeTree = (CommonTree) sortRangeTree.getFirstChildWithType(41);
        if (rangeTree != null) {
            CommonTree fromExpr = (CommonTree) rangeTree.getFirstChildWithType(42);
            String fromExprStr = getExpressionString((CommonTree) fromExpr.getChild(0));
            fetchDetail.put("<FROM_RANGE>", fromExprStr);
            // The upper bound is optional, so with a single child only <FROM_RANGE> is set. The
            // upper bound is taken by position, while the lower bound is found by type 42.
            if (rangeTree.getChildCount() > 1) {
                CommonTree toExpr = (CommonTree) rangeTree.getChild(1);
                String toExprStr = getExpressionString((CommonTree) toExpr.getChild(0));
                fetchDetail.put("<TO_RANGE>", toExprStr);
            }
        }

    }
    private String getListDeclare(CommonTree listTree) {
        String listExpr = null;
        // Types 690 and 138 are declarations with an optional argument, and type 11 is a literal
        // list. Any other type returns null.
        if (listTree.getType() == 690 || listTree.getType() == 138) {
            String value = listTree.getChild(0).getText();//gives the list declaration
            String argStr = "";
            if (listTree.getChildCount() > 1) {
                CommonTree listArgTree = (CommonTree) listTree.getChild(1);
                // An argument wrapped in a type-36 node is unwrapped to its first child.
                if (listArgTree.getType() == 36) {
                    argStr = getExpressionString((CommonTree) listArgTree.getChild(0));
                } else {
                    argStr = getExpressionString(listArgTree);
                }

            }
            // In migration mode a bare List declaration becomes List:String. The match ignores
            // case, so "list" qualifies too.
            if (getAppBean().isMigration() && value.equalsIgnoreCase("List")) {
                value = "List:String";
            }
            listExpr = value + "(" + argStr + ")";
        } else if (listTree.getType() == 11) {
            String eleStr = "";
            for (int i = 0; i < listTree.getChildCount(); i++) {
                String eachEleStr = getExpressionString((CommonTree) listTree.getChild(i));
                // A comma follows every element but the last, giving {1,2,3}. An empty literal
                // gives "{}".
                if (i < listTree.getChildCount() - 1) {
                    eachEleStr = appendString(eachEleStr, ",");
                }
                eleStr = appendString(eleStr, eachEleStr);
            }
            listExpr = "{" + eleStr + "}";
        }

        return listExpr;
    }

    // Builds "Collection(...)" from the arguments, which are either expressions or key:value pairs
    private String getCollectionDeclare(CommonTree collectionTree) {
        StringBuffer collectionStr = new StringBuffer("Collection(");
        CommonTree argumentsTree = (CommonTree) collectionTree.getFirstChildWithType(33);
        // Without an arguments node the result is "Collection()".
        if (argumentsTree != null) {
            int totalCnt = argumentsTree.getChildCount();
            for (int eachCollArgInd = 0; eachCollArgInd < totalCnt; eachCollArgInd++) {
                CommonTree eachArgTree = (CommonTree) argumentsTree.getChild(eachCollArgInd);
                String expressionString="";
                // Type-13 arguments are key:value pairs; every other type is a plain expression.
                if (eachArgTree.getType() == 13) {
                    expressionString = getKeyValPair(eachArgTree);
                } else {
                    expressionString = getExpressionString(eachArgTree);
                }
                collectionStr.append(expressionString);
                if (eachCollArgInd < totalCnt - 1) {
                    collectionStr.append(",");
                }
            }
        }
        collectionStr.append(")");
        return collectionStr + "";
    }

    // key:value
    private String getKeyValPair(CommonTree eachArgTree) {
        return getExpressionString((CommonTree) eachArgTree.getChild(0)) + ":" + getExpressionString((CommonTree) eachArgTree.getChild(1));
    }
    // Map() / Map:String() declarations and { key1 : value1, key2 : value2 } literals
    private String getMapDeclare(CommonTree mapTree) {
        String mapStr = "";
        if (mapTree.getType() == 137) {
            // A first child of type 689 gives an untyped Map; any other type gives Map:String.
            if(mapTree.getChild(0).getType()==689){
                mapStr = "Map(";
            } else {
                mapStr = "Map:String(";
            }

            if(mapTree.getChild(0).getChildCount()>0){
                CommonTree mapParamTree = (CommonTree)((CommonTree)mapTree.getChild(0)).getFirstChildWithType(33);
                // A type-12 parameter is a map literal rendered inside the parentheses. Otherwise
                // the parameter's text is copied.
                if(mapParamTree.getChild(0).getType() == 12) {
                    // Reassigning mapTree here cannot reach the type-12 branch below, because that
                    // if/else chain has already been decided.
                    mapTree = (CommonTree) mapParamTree.getChild(0);
                    mapStr = mapStr.concat(getExpressionString(mapTree));
                } else {
                    mapStr = (mapParamTree!=null && mapParamTree.getChild(0)!=null) ? mapStr+mapParamTree.getChild(0).getText():mapStr;
                }
            }
            mapStr = mapStr + ")";
        } else if (mapTree.getType() == 12) {

            mapStr = "{";
            for (int i = 0; i < mapTree.getChildCount(); i++) {
                String keyValStr = "";
                CommonTree keyValTree = (CommonTree) mapTree.getChild(i);
                keyValStr = getExpressionString((CommonTree) keyValTree.getChild(0));
                keyValStr = appendString(keyValStr, ":");
                String valStr = getExpressionString((CommonTree) keyValTree.getChild(1));
                keyValStr = appendString(keyValStr, valStr);
                if (i < mapTree.getChildCount() - 1) {
                    keyValStr = appendString(keyValStr, ",");
                }
                mapStr = appendString(mapStr, keyValStr);
            }
            mapStr = appendString(mapStr, "}");
        }
        return mapStr;
    }

    private String getUserDefinedFunction(CommonTree functionTree, String functionName) {
        SymbolTable appBean = null;
        try {
            appBean = getAppBean();
        } catch (Exception e1) {
            logger.log(Level.SEVERE, "", e1.getStackTrace());
        }
        // Types 29 and 130 wrap the call, so the function node is their first child.
        if (functionTree.getType() == 29 || functionTree.getType() == 130) {
            functionTree = (CommonTree) functionTree.getChild(0);
        }

        functionName = functionTree.getText();

        Hashtable<String, Object> functionDetail = null;
        CommonTree nameSpaceTree = (CommonTree) functionTree.getChild(0);
        String appLinkName_NameSpace = null;
        String nameSpace = null;
        String appName = appBean.getAppLinkName().replaceAll("-", "_");
        // A namespace node with children names the app first. A second child of type 37 carries
        // the namespace. Type 28 carries a one-part namespace and type 191 a two-part one, whose
        // parts are joined with a dot.
        if (nameSpaceTree != null && nameSpaceTree.getChildCount() > 0) {
            appLinkName_NameSpace = nameSpaceTree.getChild(0).getText();
            if (nameSpaceTree.getChild(1) != null && nameSpaceTree.getChild(1).getType() == 37 && nameSpaceTree.getChild(1).getChildCount() > 0) {
                nameSpace = nameSpaceTree.getChild(1).getChild(0).getText();
            } else if (nameSpaceTree.getType() == 28 || nameSpaceTree.getType() == 191) {
                if (nameSpaceTree.getType() == 28) {
                    nameSpace = nameSpaceTree.getChild(0).getChild(0).getText();
                } else {
                    CommonTree nameSpaceChildTree = (CommonTree) nameSpaceTree.getChild(0);
                    nameSpace = nameSpaceChildTree.getChild(0).getText() + "." + nameSpaceChildTree.getChild(1).getText();
                }
            }
        } else if (nameSpaceTree != null && nameSpaceTree.getChildCount() == 0 && (nameSpaceTree.getType() != 31)) {
            appLinkName_NameSpace = nameSpaceTree.getText();
        }
        // "thisapp" in any letter case means the current app and is discarded. When the app part
        // is cleared, a namespace of "thisapp" is kept.
        if (appLinkName_NameSpace != null && appLinkName_NameSpace.toUpperCase().equals("THISAPP")) {
            appLinkName_NameSpace = null;
        } else if (nameSpace != null && nameSpace.toUpperCase().equals("THISAPP")) {
            nameSpace = null;
        }

        try {
            // A qualifier equal to the current app's link name (with hyphens turned into
            // underscores) is dropped as well, so only other apps go through the participating-app
            // lookup.
            appLinkName_NameSpace = ((appLinkName_NameSpace != null) && !(appLinkName_NameSpace != null && appLinkName_NameSpace.equals(appName)) ? appLinkName_NameSpace : null);
            // Joins whichever parts remain. App "crm" with namespace "utils" gives "crm.utils",
            // and either part alone is used as it is.
            String completeNameSpace = (appLinkName_NameSpace != null && nameSpace != null) ? appLinkName_NameSpace + "." + nameSpace : appLinkName_NameSpace != null ? appLinkName_NameSpace : nameSpace;
            if (appLinkName_NameSpace != null) {//Function from participating App
                String funcAppLinkName = getReferencer().getExternal().getProperAppLinkName(appBean.getAppLinkName(), appLinkName_NameSpace, appBean);
                SymbolTable externalAppsymtable = appBean.getParticipatingSymbolTable(funcAppLinkName);
                functionDetail = (externalAppsymtable != null) ? externalAppsymtable.getFunction(functionName, nameSpace) : null;
            }
            // Also reached when the participating app or its function is not found, so the lookup
            // falls back to the current app using the full qualifier.
            if (functionDetail == null)//Function from same App
                functionDetail = appBean.getFunction(functionName, completeNameSpace);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
        String completeArgStr = "";
        if (argumentsTree != null) {
            int totalArg = argumentsTree.getChildCount();
            for (int i = 0; i < totalArg; i++) {
                CommonTree argTree = (CommonTree) argumentsTree.getChild(i);
                String argStr = getExpressionString(argTree);
                completeArgStr = appendString(completeArgStr, argStr);
                if (i < totalArg - 1) {
                    completeArgStr = appendString(completeArgStr, ",");
                }
            }
        }
        // Leaves out the app part. Namespace "utils" and name "calc" give "utils.calc", the key
        // used for the lazily parsed tree.
        String completeFuncName = functionName; // excluding app name.
        completeFuncName = (nameSpace != null) ? nameSpace + "." + completeFuncName : completeFuncName;
        HashMap<String, Object> functionMap = putTaskMap("<PARAMETERS>", completeArgStr);
        // A function with neither a functionID nor a workflowID is added to the output from its
        // lazily parsed tree. App names are compared with underscores and hyphens treated alike.
        if ((!functionDetail.containsKey("functionID")) && (!functionDetail.containsKey("workflowID"))) {
            CommonTree workflowTree = null;
            /* *SYSTEM APP* check */
            String appname = (String) functionDetail.get("appLinkName");
            SymbolTable applicationBean = null;
            if (appname == null || appname.replaceAll("_", "-").equals(getSymbolTable().getAppLinkName().replaceAll("_", "-"))) {
                applicationBean = getSymbolTable();
                workflowTree = getSymbolTable().getLazyFuncTree(completeFuncName);
            } else {
                applicationBean = appBean.getParticipatingSymbolTable(appname);
                workflowTree = applicationBean.getLazyFuncTree(completeFuncName);
            }
            applicationBean.addUserDefinedFuncToFile(functionDetail, workflowTree, reference.getWfGenerator().getDataObject());
        }
        try {
            // Workflow functions are emitted by name: the app when it differs from the current
            // one, then the namespace, then the function name, as in "crm.utils.calc". A blank
            // namespace adds no dot. All other functions are emitted through the template string
            // for their functionID.
            if (functionDetail.containsKey("workflowID")) {
                String appLinkName = ((String) functionDetail.get("appLinkName")).replaceAll("-", "_");
                appLinkName = ((appLinkName != null) && !(appLinkName != null && appLinkName.equals(appName)) ? appLinkName : null);
                String workflowNameSpace = (String) functionDetail.get("nameSpace");
                workflowNameSpace = ((workflowNameSpace != null) && !workflowNameSpace.trim().isEmpty()) ? workflowNameSpace + "." : "";
                String workflowName = (String) functionDetail.get("functionName");
                workflowName = workflowNameSpace + workflowName;
                workflowName = appLinkName != null ? appLinkName + "." + workflowName : workflowName;
                putTaskMap(functionMap, "<FUNCTION>", workflowName);

            } else {
                putTaskMap(functionMap, "<FUNCTION>", metaDataTemplate.getFunctionStr((Long) functionDetail.get("functionID")));
            }
        } catch (Exception e) {
            // On failure only a log entry is written; <FUNCTION> stays unset and the syntax is
            // still generated.
            logger.severe(" Unable to load user defined function ::::: " + completeFuncName);
        }
        return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);
    }

    private String getSystemField(CommonTree fetchFieldTree) {
        String systemField = fetchFieldTree.getChild(0).getText();
        Map<String, String> systemVsZohoVar = ConstantsUtil.SYSTEM_VS_ZOHOVAR;
        // The system field name must be a key of SYSTEM_VS_ZOHOVAR. The mapped value is
        // lowercased, and a second child appends ".<text>", so value "abc" with child "name" gives
        // "abc.name".
        String value = systemVsZohoVar.get(systemField).toLowerCase();
        if (fetchFieldTree.getChildCount() == 2) {
            return value + "." + fetchFieldTree.getChild(1).getText();
        } else {
            return value;
        }
    }
}
