// Stand-in for the script validator's variable-type snapshot: a variable's type written to JSON and read back against an application.
package com.zoho.workengine.parser.symbolTable;

import org.json.JSONArray;
import org.json.JSONObject;

public class VariableDataTypeClone
{
    private VariableDataTypeClone()
    {
    }

    /** The variable's name and type as JSON, the form that generareVarDataType reads back. */
    public static JSONObject getInstance(String variableName, VariableDataType varType)
    {
        JSONObject clone = new JSONObject();
        clone.put("variableName", variableName);
        if (varType == null) {
            return clone;
        }
        clone.put("dataType", varType.getDataType());
        clone.put("dataTypeList", new JSONArray(varType.getDataTypeList()));
        clone.put("isNView", varType.isNView());
        clone.put("isNewNView", varType.isNewNView());
        clone.put("seqNo", varType.getSeqNo());
        if (varType.getRefNView() != null) {
            clone.put("refNView", varType.getRefNView().getFormLinkName());
        }
        if (varType.getSubFormField() != null) {
            clone.put("subFormField", varType.getSubFormField());
        }
        NViewComponent component = varType.getNViewComponent();
        if (component != null && component.getNView() != null) {
            clone.put("nviewComponentForm", component.getNView().getFormLinkName());
            clone.put("nviewComponent", component.getLinkName());
        }
        return clone;
    }

    /** Rebuilds the type written by getInstance; form and field names are looked up in the application. */
    public static VariableDataType generareVarDataType(JSONObject clone, SymbolTable symTable)
    {
        VariableDataType varType = new VariableDataType();
        JSONArray dataTypeList = clone.optJSONArray("dataTypeList");
        if (dataTypeList != null) {
            for (int i = 0; i < dataTypeList.length(); i++) {
                varType.addDataType(dataTypeList.getString(i));
            }
        }
        if (clone.has("dataType")) {
            varType.addDataType(clone.getString("dataType"));
        }
        varType.setNView(clone.optBoolean("isNView"));
        varType.setNewNView(clone.optBoolean("isNewNView"));
        varType.setSeqNo(clone.optInt("seqNo", -1));
        varType.setSubFormField(clone.optString("subFormField", null));
        if (symTable != null) {
            String refNView = clone.optString("refNView", null);
            if (refNView != null) {
                varType.setRefNView(symTable.getNView(refNView));
            }
            String compForm = clone.optString("nviewComponentForm", null);
            NView form = compForm == null ? null : symTable.getNView(compForm);
            if (form != null) {
                varType.setNViewComponent(form.getNViewCompDetail(clone.optString("nviewComponent", null)));
            }
        }
        return varType;
    }
}
