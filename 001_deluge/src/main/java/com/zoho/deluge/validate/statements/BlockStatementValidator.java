/*
 * Base for statements that own a nested block: it routes block validation, script generation and
 * JSON export to the workflow validator and generator, and rebuilds a block's script from
 * visual-builder JSON. generateStatementsFromJSON takes each entry's "taskName", fetches the
 * matching validator, lets that validator render its own script, and prefixes each result with a
 * generated comment carrying the block id, description and summary.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.StatementInitiator;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

public class BlockStatementValidator extends StatementValidatorImpl {

	public BlockStatementValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}	

	protected boolean validateStatements(CommonTree workflowValidationTree, boolean isFirstTime) throws Exception {
		return getWorkflowValidator().iterateWorkFlow(workflowValidationTree, isFirstTime, this);
	}

	protected String generateStatements(CommonTree generateTree, String tabSpace) throws Exception {
		return getWorkflowGenerator().iterateWorkFlow(generateTree, tabSpace).toString();
	}

	 protected JSONArray getJSONArray(CommonTree workflowTree, String tabSpace) {
			return getWorkflowGenerator().iterateWorkFlow(workflowTree, new JSONArray());   
	 }

    /**
     * Generates the statements from JSON
     * @param statementJSON Block JSON
     * @param tabSpace Tab space for the statement
     * @return String Statement
     * @throws Exception Exception
     */
    protected String generateStatementsFromJSON(JSONArray statementJSON, String tabSpace) throws Exception {
        StringBuilder wfBuffer = new StringBuilder();
        DelugeSyntaxes template = new DelugeSyntaxes();
        if (statementJSON != null && statementJSON.length() > 0) {
            // Nested statements are indented one template tab deeper than the caller's tabSpace; a
            // null or empty array returns an empty string.
            tabSpace = tabSpace + template.getTabSpace();
            StatementInitiator initiator = StatementInitiator.getInstance();
            for (int i = 0; i < statementJSON.length(); i++) {
                JSONObject taskJSON = statementJSON.getJSONObject(i);
                // taskName is required, and get throws JSONException when it is missing, while
                // block id, summary and description fall back to "-1" and empty strings.
                String taskName = taskJSON.get("taskName").toString();
                StatementValidator statement = initiator.getStatementInstance(taskName);
                String blockID = taskJSON.optString(VisualBuilderBeanObject.VisualBlockJSONKeys.BLOCK_ID.getKey(), "-1");
                String summary = taskJSON.optString(VisualBuilderBeanObject.VisualBlockJSONKeys.SUMMARY.getKey(), "");
                String description = taskJSON.optString(VisualBuilderBeanObject.VisualBlockJSONKeys.DESCRIPTION.getKey(), "");
                String comment = DelugeSyntaxes.generateSystemGeneratedComments(blockID, description,summary , tabSpace);
                String workflowString = statement.generateScriptfromJSON(taskJSON, template, tabSpace);
                // The terminator and line breaks depend on the statement's type, and the comment
                // is placed on its own line above the statement text.
                workflowString = template.addTerminatorAndLineBreaks(statement.getType(), workflowString);
                workflowString = comment + "\n" +workflowString;
               wfBuffer.append(workflowString);
            }
        }
        return wfBuffer.toString();
    }

	@Override
	public boolean isBlockStatement() {
		// Every subclass reports itself as a block statement.
		return true;
	}
	
	/**
	 * Each call returns a new one-entry map, so callers can add to it freely.
	 */
	public HashMap<String, Object> putTaskMap(String key,String value){
		HashMap<String, Object> tempHashMap = new HashMap<>();
		tempHashMap.put(key, value);
		return tempHashMap;
	}
}
