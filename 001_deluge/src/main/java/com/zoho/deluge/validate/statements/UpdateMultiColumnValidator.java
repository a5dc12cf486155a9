/*
 * Converts an update statement that assigns several fields between its parse tree, script text and
 * visual-builder JSON. getJSON starts from the generator's data-object criteria JSON and resolves
 * the target form, either directly or through a variable's data type. It then records each field
 * assignment under its link name, extending a group field with its sub-field as name.sub.
 * generateScriptfromJSON reads the same shape back: the form or collection variable, an optional
 * criteria value, and the fieldsList object. Each fieldsList entry is rendered through the
 * template's field syntax and spliced into the multi-update template.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;
import java.util.Iterator;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

/**
 * Update task that sets multiple columns; validation and analysis reuse the CPA update task handling.
 */
public class UpdateMultiColumnValidator extends StatementValidatorImpl {
    public UpdateMultiColumnValidator(DelugeReferencer referencer, CommonTree statementTree) {
        super(referencer, statementTree);
    }

    @Override
    public VariableDataType validate(CommonTree statementTree) throws Exception {
        getExpressionValidator().validateCPAUpdateTask(statementTree);
        return null;
    }

    @Override
    public DelugeStatement analyze(CommonTree statementTree) {
        return getExpressionAnalyzer().analyzeCPAUpdateStatement(statementTree);
    }

    @Override
    public DelugeStatement analyzeForExpr(CommonTree statementTree) {
        return getExpressionAnalyzer().analyzeCPAUpdateStatementForExpr(statementTree);
    }

    @Override
    public String getSyntax(CommonTree updateMultiRecordTask, String tabSpace) throws Exception {
        // Script text comes entirely from the generator's update-task rendering.
        String workflowStr = getExpressionGenerator().getUpdateTask(updateMultiRecordTask, tabSpace);
        return workflowStr;
    }

    @Override
    public JSONObject getJSON(CommonTree updateTaskTree, String tabSpace) throws Exception {
        JSONObject statementDet = getStatementJSONContainer(tabSpace, updateTaskTree.getLine());
        ExpressionGenerator expGen = getExpressionGenerator();
        statementDet = expGen.getDataObjectCriteriaJSON(updateTaskTree);

        // Token type 16 marks the child holding the field assignments. Each of its children has
        // the field name node first and the value expression second.
        CommonTree fieldsTree = (CommonTree) updateTaskTree.getFirstChildWithType(16);

        // The form name comes from formLinkName when the criteria JSON has it, otherwise from
        // collectionVariable. If neither key is present, getJSONObject throws JSONException.
        String formName = (statementDet.has("formLinkName") ? statementDet.getJSONObject("formLinkName").getString("value") : statementDet.getJSONObject("collectionVariable").getString("value"));

        JSONObject fieldVal = new JSONObject();
        for (int i = 0; i < fieldsTree.getChildCount(); i++) {
            CommonTree eachFieldSet = (CommonTree) fieldsTree.getChild(i);
            String fieldLinkName = eachFieldSet.getChild(0).getText();
            // A name that is not a known form is treated as a variable and replaced by its data
            // type; for example, a variable whose data type is form Orders resolves to Orders. If
            // the resolved name passes hasForm, later fields skip this lookup.
            if(!getSymbolTable().hasForm(formName)) {
                formName = getWFSymTable().getVariableDataType(formName);
            }
            NViewComponent nviewComponent = getReferencer().getSymbolTable().getNView(formName).getNViewCompDetail(fieldLinkName);
            if (nviewComponent.isGroupField() && eachFieldSet.getChild(0).getChildCount() > 0) { //If the field is group field and we set value for any of the sub field then form the field link name
                // The name node's first child names the sub-field; for example, group field
                // Address with sub-field City is stored under Address.City. A field that is not a
                // group keeps its plain name even when its name node has children.
                String subVarName = eachFieldSet.getChild(0).getChild(0).getText();
                fieldLinkName += '.' + subVarName;
            }
            CommonTree expressionTree = (CommonTree) eachFieldSet.getChild(1);
            String value = expGen.getExpressionString(expressionTree);
            // Keys in a JSON object are unique, so a second assignment to the same link name
            // overwrites the first one in fieldsList.
            fieldVal.put(fieldLinkName, new JSONObject().put("valueType", expGen.valueType(expressionTree)).put("value",value));
        }
        statementDet.put("fieldsList", fieldVal);
        return statementDet;
    }

    @Override
    public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
        WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
        VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("UpdateMultiColumn", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
        fixExpressionTreeForVisualJSON(statementTree);
        JSONObject statementMap = getJSON(statementTree, "");
        visualBuilderBeanObject.setVisualJson(statementMap);
        return visualBuilderBeanObject.getVisualBuilderMetaMap();
    }

    @Override
    public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
        JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
        HashMap<String, Object> updateMap = new HashMap<>();
        // collectionVariable is checked before formLinkName here, the reverse of the order used
        // when getJSON resolves the form.
        updateMap.put("<FORMLINKNAME>", visualJSON.has("collectionVariable") ? visualJSON.getJSONObject("collectionVariable").getString("value") : visualJSON.getJSONObject("formLinkName").getString("value"));
        // The condition placeholder is filled only when the block carries criteria; otherwise it
        // stays out of the map.
        if (visualJSON.has("criteria")) {
            updateMap.put("<CONDITION>", visualJSON.getJSONObject("criteria").get("value"));
        }
        JSONObject fieldJson = visualJSON.getJSONObject("fieldsList");
        StringBuilder fieldValue = new StringBuilder();
        // Field lines are appended in the JSON object's key iteration order, which need not match
        // the order of assignments in the source script.
        for (Iterator<?> it = fieldJson.keys(); it.hasNext(); ) {
            String fieldKey = (String) it.next();
            JSONObject fieldObj = fieldJson.getJSONObject(fieldKey);
            String value = fieldObj.getString("value");
            fieldValue.append(template.getFieldSyntax(fieldKey, value, tabSpace));
        }
        // The template's field-line pattern itself is the map key, so the joined rendered field
        // lines take the place of that literal line in the multi-update syntax.
        updateMap.put("\t<FIELDLINKNAME>=<VALUE>\n", fieldValue.toString());
        return template.getSyntaxDef(template.getMultiUpdateSyntax(), updateMap, null);
    }
}
