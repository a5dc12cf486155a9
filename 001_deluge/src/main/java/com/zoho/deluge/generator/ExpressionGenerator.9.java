package com.zoho.deluge.generator;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import java.util.Set;
import java.util.StringJoiner;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns parsed fetch, aggregate and integration-call trees into value/valueType JSON entries.
 */
public class ExpressionGenerator {

    public JSONObject getDataObjectCriteriaJSON(CommonTree fetStatement) throws Exception {
        CommonTree doExpr = (CommonTree) fetStatement.getChild(0);
        String fetFormLinkName = doExpr.getChild(0).getText();
        NView fetFrmSymTable=null;
        JSONObject tempHashMap=new JSONObject();
        if (getSymbolTable().hasForm(fetFormLinkName)) {
            fetFrmSymTable = getSymbolTable().getNView(fetFormLinkName);
            tempHashMap.put("formLinkName", new JSONObject().put("value", fetFormLinkName).put("valueType", "variable"));
        }else{
            // not a form: the name is a collection variable whose data type names the form
            tempHashMap.put("collectionVariable", new JSONObject().put("value", fetFormLinkName).put("valueType", valueType((CommonTree) doExpr.getChild(0))));
            // From here on, fetFormLinkName holds the form name taken from the variable's data
            // type, not the variable name.
            fetFormLinkName=getWfSymbolTable().getVariableDataType(fetFormLinkName);
            fetFrmSymTable=getSymbolTable().getNView(fetFormLinkName);
            // The stored form name comes from the resolved view, so it matches the form and not
            // the collection variable.
            tempHashMap.put("formLinkName", new JSONObject().put("value", fetFrmSymTable.getFormLinkName()).put("valueType", "variable"));
        }
        // Criteria is written only when a type 8 child exists. Without it the criteria key is
        // absent, not empty.
        CommonTree boolExpr = (CommonTree) doExpr.getFirstChildWithType(8);
        if (boolExpr != null) {
            String criteriaStr =  getCriteriaString((CommonTree) boolExpr.getChild(0), fetFrmSymTable);
            tempHashMap.put("criteria", new JSONObject().put("value", criteriaStr).put("valueType", "expression"));
        }
        if (fetStatement.getFirstChildWithType(39) != null) {
            CommonTree sortRangeTree = (CommonTree)fetStatement.getFirstChildWithType(39);
            CommonTree sortTree = (CommonTree) sortRangeTree.getFirstChildWithType(40);
            if (sortTree != null) {
                JSONArray sortArray=new JSONArray();
                for (int i = 0; i < sortTree.getChildCount(); i++) {
                    String srtFieldLinkName = sortTree.getChild(i).getText();
                    CommonTree sortChildTree=(CommonTree)sortTree.getChild(i);
                    JSONObject sortFieldJson=new JSONObject();
                    // A sort child with exactly one child carries an explicit order. Any other
                    // count falls back to "asc".
                    if(sortChildTree.getChildCount()==1){
                        sortFieldJson=new JSONObject().put("value", sortChildTree.getChild(0).getText()).put("valueType", "variable");
                    }else{
                        sortFieldJson=new JSONObject().put("value", "asc").put("valueType", "variable");
                    }
                    sortArray.put(new JSONObject().put("field", new JSONObject().put("value", srtFieldLinkName).put("valueType", "variable")).put("sortOrder",sortFieldJson));
                }
                tempHashMap.put("sortBy", sortArray);
            }
            CommonTree rangeTree = (CommonTree)sortRangeTree.getFirstChildWithType(41);
            if (rangeTree != null) {
                CommonTree fromExpr = (CommonTree) rangeTree.getFirstChildWithType(42);
                String fromExprStr = getExpressionString((CommonTree) fromExpr.getChild(0));
                tempHashMap.put("fromIndex", new JSONObject().put("value", fromExprStr).put("valueType", valueType((CommonTree) fromExpr.getChild(0))));
                if (rangeTree.getChildCount() > 1) {
                    // The upper bound is read by position as the second child, while the lower
                    // bound is found by type 42. This needs the from-expression to come first.
                    CommonTree toExpr = (CommonTree) rangeTree.getChild(1);
                    String toExprStr = getExpressionString((CommonTree) toExpr.getChild(0));
                    tempHashMap.put("toIndex", new JSONObject().put("value", toExprStr).put("valueType", valueType((CommonTree) toExpr.getChild(0))));
                }
            }
        }
        if (fetStatement.getFirstChildWithType(136) != null) {
            // The flag is stored as the string "true", not a JSON boolean.
            tempHashMap.put("fetchAll", new JSONObject().put("value", "true").put("valueType", "variable"));
        }
        return tempHashMap;
    }

    public JSONObject getVisualBeanFieldDataObjectDetail(CommonTree fetchStatement) throws Exception {
        WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
        VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("FetchRecords", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
        // Starts from the visual JSON built for the fetch criteria and adds the fields to fetch on
        // top of it.
        JSONObject visualJSON = getVisualBeanCrObjectDetail(fetchStatement).getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
        visualJSON.put("fieldsToFetch", new JSONObject().put("value", fetchStatement.getChild(1).getText()).put("valueType", valueType((CommonTree) fetchStatement.getChild(1))));
        // A third child that is not the type 39 sort/range node is read as the lookup field.
        // Without that type check, the sort/range node would be stored as a lookup field.
        if(fetchStatement.getChild(2)!=null && (fetchStatement.getChild(2).getType() != 39)){
            String lookupRefField = fetchStatement.getChild(2).getText();
            visualJSON.put("<FETCHLOOKUPFIELDLINKNAME>", new JSONObject().put("value", lookupRefField).put("valueType", valueType((CommonTree) fetchStatement.getChild(2))));
        }
        visualBuilderBeanObject.setVisualJson(visualJSON);
        visualBuilderBeanObject.setVBTaskName("FetchRecords");
        return visualBuilderBeanObject.getVisualBuilderMetaMap();
    }

    public JSONObject getVisualBeanAggregateFunctionDetail(CommonTree fetchStatement) throws Exception {
        WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
        CommonTree fetchTree = (CommonTree) fetchStatement.getChild(0);
        VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("aggregateFunction", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
        JSONObject visualJSON = getVisualBeanCrObjectDetail(fetchTree).getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
        visualJSON.put("aggregateFunction", new JSONObject().put("value", fetchTree.getText()).put("valueType", "variable"));
        if (fetchTree.getFirstChildWithType(33) != null) {
            CommonTree argumentsTree = (CommonTree) fetchTree.getFirstChildWithType(33);
            // Argument texts are joined with commas with no spaces. For example, children "a" and
            // "b" give "a,b".
            StringJoiner argExprs = new StringJoiner(",");
            for (int i = 0; i < argumentsTree.getChildCount(); i++) {
                CommonTree argTree = (CommonTree) argumentsTree.getChild(i);
                argExprs.add(argTree.getText());
            }
            visualJSON.put("appliedField", new JSONObject().put("value", argExprs.toString()).put("valueType", "variable"));
        }
        visualBuilderBeanObject.setVisualJson(visualJSON);
        visualBuilderBeanObject.setVBTaskName("aggregateFunction");
        return visualBuilderBeanObject.getVisualBuilderMetaMap();
    }

    public JSONArray getParamDetail(CommonTree argsTree) throws Exception{
        // A null argsTree yields an empty array instead of failing.
        int argCnt = (argsTree!=null) ? argsTree.getChildCount() : 0;
        JSONArray paramDet = new JSONArray();
        for(int i = 0; i < argCnt; i++){
            JSONObject argDet = new JSONObject();
            argDet.put("valueType", valueType((CommonTree)argsTree.getChild(i)));
            argDet.put("value", getExpressionString((CommonTree)argsTree.getChild(i)));
            paramDet.put(argDet);
        }
        return paramDet;
    }

    public void getIntegrationParamDetail(CommonTree argsTree, Set valueMap, JSONObject statementMap) throws Exception{
        JSONArray argsArray = new JSONArray();
        int argCnt = (argsTree!=null) ? argsTree.getChildCount() : 0;
        int keyCnt = (valueMap!=null) ? valueMap.size() : 0;
        Object[] keys = (valueMap!=null) ? valueMap.toArray() : new Object[]{};
        // Arguments pair with keys by position in the set's iteration order, so the set needs a
        // stable order. Arguments past the key count are dropped, and keys past the argument count
        // get no entry.
        for(int i = 0; i < keyCnt; i++){
            JSONObject argDet = new JSONObject();
            if(i < argCnt){
                argDet.put("valueType", valueType((CommonTree)argsTree.getChild(i)));
                argDet.put("value", getExpressionString((CommonTree)argsTree.getChild(i)));
                argDet.put("paramName", keys[i].toString());
                argsArray.put(argDet);
            }
        }
        // ARGUMENTS is always written, as an empty array when there are no keys or no arguments.
        statementMap.put("ARGUMENTS", argsArray);
    }

    public void getIntegrationParamDetailDirect(CommonTree argsTree, Set valueMap, JSONObject statementMap) throws Exception{
        int argCnt = (argsTree!=null) ? argsTree.getChildCount() : 0;
        int keyCnt = (valueMap!=null) ? valueMap.size() : 0;
        Object[] keys = (valueMap!=null) ? valueMap.toArray() : new Object[]{};
        for(int i = 0; i < keyCnt; i++){
            JSONObject argDet = new JSONObject();
            if(i < argCnt){
                argDet.put("valueType", valueType((CommonTree)argsTree.getChild(i)));
                argDet.put("value", getExpressionString((CommonTree)argsTree.getChild(i)));
                // Each key becomes its own entry and replaces any value already stored under that
                // name in statementMap. A set holds no duplicate names, so one call writes each
                // name at most once.
                statementMap.put(keys[i].toString(), argDet);
            }
        }
    }
}
