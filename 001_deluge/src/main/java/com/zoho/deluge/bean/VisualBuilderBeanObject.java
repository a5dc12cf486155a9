/*
 * Collects the metadata for one visual-builder block into a single JSONObject and, when it is read
 * back, checks that the block's task is in the supported set. The constructor seeds the task name
 * and block id and flushes the referencer's symbol-table record of referred variables. The setters
 * then add or overwrite keys in that shared map. getVisualBuilderMetaMap is meant to be called
 * last: it rewrites unsupported function tasks into a script expression built by
 * generateScriptfromJSON and getArguments, rejects other unsupported tasks, and fills in
 * referredVariables and vbTaskName when they are missing.
 */
package com.zoho.deluge.bean;

import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisualBuilderBeanObject {
	/**
	 * getVisualBuilderMetaMap reads referred variables from this referencer's symbol table, and
	 * the constructor dereferences it at once, so it must not be null.
	 */
	public DelugeReferencer referencer;
	
	public static final Set<String> SUPPORTEDTASKS;
	static {
		// Task names are matched exactly and case-sensitively against vbTaskName or taskName.
		// Set.of returns an unmodifiable set and throws during class initialisation if any name
		// appears twice, so a duplicate added here stops the class from loading.
		SUPPORTEDTASKS = Set.of(
			"Assignment",
			"MailStatement",
			"scriptExpression",
			"SuccessMessage",
			"SendSMS",
			"zoho.pushNotification",
			"If",
			"Else",
			"ElseIf",
			"EachElementIteration",
			"EachIndexIteration",
			"break",
			"continue",
			"FetchRecords",
			"addRecord",
			"aggregateFunction",
			"UpdateMultiColumn",
			"DeleteRecords",
			"tryStatement",
			"catchStatement",
			"info",
			"zoho.ai.analyseSentiment",
			"zoho.ai.translate",
			"zoho.ai.findNamedEntities",
			"zoho.ai.parseAddress",
			"zoho.ai.parsePhoneNumber",
			"zoho.ai.predictLanguage",
			"zoho.ai.recognizeText",
			"zoho.ai.detectFace",
			"zoho.ai.detectObject",
			"zoho.ai.extractKeywords",
			"invokeurl",
			"invokeapi",
			"Comment",
			"throws",
			//zoho projects
			"zoho.projects.getRecordById",
			"zoho.projects.getPortals",
			"zoho.projects.updateAssociatedLogs",
			"zoho.projects.createProject",
			"zoho.projects.create",
			"zoho.projects.update",
			"zoho.projects.getRecords",
			"zoho.projects.associateLogs",
			"zoho.projects.getProjectDetails",
			// zoho creator
			"zoho.creator.getRecordById",
			"zoho.creator.updateRecord",
			"zoho.creator.getRecords",
			"zoho.creator.createRecord",
			"zoho.creator.updateRecords",
			// zoho books
			"zoho.books.getTemplates",
			"zoho.books.getRecordsByID",
			"zoho.books.updateRecord",
			"zoho.books.markStatus",
			"zoho.books.getRecords",
			"zoho.books.createRecord",
			"zoho.books.getOrganizations",
			// zoho crm
			"zoho.crm.getRecordById",
			"zoho.crm.updateRelatedRecord",
			"zoho.crm.updateRecord",
			"zoho.crm.bulkUpdate",
			"zoho.crm.getRecords",
			"zoho.crm.createRecord",
			"zoho.crm.convertLead",
			"zoho.crm.getRelatedRecords",
			"zoho.crm._create",
			"zoho.crm.upsert",
			"zoho.crm.bulkCreate",
			"zoho.crm.searchRecords",
			"zoho.crm.attachFile",
			// thisapp.portal
			"thisapp.portal.assignUserInProfile",
			"thisapp.portal.deleteUser",
			"thisapp.portal.adminEmailIds",
			"thisapp.portal.adminUserNames",
			"thisapp.portal.loginUserEmailId",
			"thisapp.portal.loginUserName",
			"thisapp.portal.loginUserProfile",
			"thisapp.portal.profileForUser",
			"thisapp.portal.isUserInProfile",
			// thisapp.permissions
			"thisapp.permissions.assignUserInProfile",
			"thisapp.permissions.deleteUser",
			"thisapp.permissions.adminEmailIds",
			"thisapp.permissions.adminUserNames",
			"thisapp.permissions.loginUserEmailId",
			"thisapp.permissions.loginUserName",
			"thisapp.permissions.loginUserProfile",
			"thisapp.permissions.profileForUser",
			"thisapp.permissions.roleForUser",
			"thisapp.permissions.isUserInProfile",
			"thisapp.permissions.isUserInRole"
		);
	}
	

	/**
	 * Callers can use these key strings to read entries from the map that getVisualBuilderMetaMap
	 * returns.
	 */
	public enum VisualBlockJSONKeys {
		TASK_NAME("taskName"),
		VB_TASK_NAME("vbTaskName"),
		DESCRIPTION("description"),
		BLOCK_ID("blockId"),
		SUMMARY("summary"),
		SCRIPT("script"),
		CHILD_TASKS("childTasks"),
		SUB_TASKS("subTasks"),
		VISUAL_JSON("visualJSON"),
		STATEMENT_MAP("statementMap"),
		REFERENCES("references");

		private final String key;

		VisualBlockJSONKeys(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	/**
	 * Keys under which setVariables, setConnections and setComponents store their lists.
	 */
	private enum VisualBlockReferences {
		VARIABLES("variables"),
		CONNECTIONS("connections"),
		COMPONENTS("components"),
		FUNCTIONS("functions");
		

		private final String key;

		VisualBlockReferences(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}

	}

	/**
	 * These arrays accumulate across calls to setSubTask and setChildTask. The same array instance
	 * is stored in the map, so later appends also show up there.
	 */
	private JSONArray subTasks = new JSONArray();
	private JSONArray childTasks = new JSONArray();

	/**
	 * Every setter writes to this one map, and getVisualBuilderMetaMap hands it out directly
	 * rather than a copy.
	 */
	private JSONObject visualBlockMetaMap = new JSONObject();

	public VisualBuilderBeanObject(String name, String description, String summary,String blockId,DelugeReferencer referencer) throws Exception {
		// org.json drops a key when put is given null, so a null name or blockId leaves that key
		// absent. Description and summary are also skipped when they are empty.
		this.visualBlockMetaMap.put(VisualBlockJSONKeys.TASK_NAME.getKey(), name);
		this.visualBlockMetaMap.put(VisualBlockJSONKeys.BLOCK_ID.getKey(), blockId);
		if (description != null && !description.isEmpty()) {
			visualBlockMetaMap.put(VisualBlockJSONKeys.DESCRIPTION.getKey(), description);
		}
		if (summary != null && !summary.isEmpty()) {
			visualBlockMetaMap.put(VisualBlockJSONKeys.SUMMARY.getKey(), summary);
		}
		this.referencer = referencer;
		// This runs at construction, so the referred variables that getVisualBuilderMetaMap reads
		// later reflect the table's state after this flush.
		this.referencer.getWfSymTable().flushReferredVariables();
	}

	public void setReferences(HashMap<String,String> references) throws Exception {
		visualBlockMetaMap.put(VisualBlockJSONKeys.REFERENCES.getKey(), references);
	}
	
	public void setVariables(List<String> list) throws Exception {
		visualBlockMetaMap.put(VisualBlockReferences.VARIABLES.getKey(), list);
	}

	public void setConnections(List<String> list) throws Exception {
		visualBlockMetaMap.put(VisualBlockReferences.CONNECTIONS.getKey(), list);
	}

	public void setComponents(List<String> list) throws Exception {
		visualBlockMetaMap.put(VisualBlockReferences.COMPONENTS.getKey(), list);
	}

	public void setTaskName(String name) throws Exception {
		visualBlockMetaMap.put(VisualBlockJSONKeys.TASK_NAME.getKey(), name);
	}

	public void setVBTaskName(String name) throws Exception {
		visualBlockMetaMap.put(VisualBlockJSONKeys.VB_TASK_NAME.getKey(), name);
	}

	/**
	 * Writes any key and can overwrite a value that a typed setter stored under the same name.
	 */
	public void setValues(String key, Object value) throws Exception {
		visualBlockMetaMap.put(key, value);
	}

	public void setChildTask(JSONArray childTask) throws Exception {
		// Appends rather than replaces: a call with 2 tasks and then one with 3 leaves 5 entries
		// under childTasks.
		for (int i = 0; i < childTask.length(); i++) { 
			this.childTasks.put(childTask.get(i));
		}
		visualBlockMetaMap.put(VisualBlockJSONKeys.CHILD_TASKS.getKey(), childTasks);
	}

	public void setSubTask(JSONArray subTask) throws Exception {
		for (int i = 0; i < subTask.length(); i++) { 
			this.subTasks.put(subTask.get(i));
		}
		visualBlockMetaMap.put(VisualBlockJSONKeys.SUB_TASKS.getKey(), subTasks);
	}

	public void setVisualJson(JSONObject visualJson) throws Exception {
		visualBlockMetaMap.put(VisualBlockJSONKeys.VISUAL_JSON.getKey(), visualJson);
	}

	public void setStatementMap(JSONObject statementMap) throws Exception {
		visualBlockMetaMap.put(VisualBlockJSONKeys.STATEMENT_MAP.getKey(), statementMap);
	}

	/**
	 * Copies every top-level key of taskMap, replacing any existing entry with the same key. The
	 * values themselves are shared, not deep-copied.
	 */
	public void setTaskMap(JSONObject taskMap) throws Exception {
		Iterator<String> keys = taskMap.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			visualBlockMetaMap.put(key, taskMap.get(key));
		}
	}

	public JSONObject getVisualBuilderMetaMap() throws Exception {
		// Unsupported function tasks are turned into a plain script expression
		if (visualBlockMetaMap.has(VisualBlockJSONKeys.VISUAL_JSON.getKey())) {
			// vbTaskName must already be present here, because JSONObject.get throws when the key
			// is missing.
			if (((JSONObject) visualBlockMetaMap.get(VisualBlockJSONKeys.VISUAL_JSON.getKey()))
					.has("functionType") && !SUPPORTEDTASKS
					.contains(visualBlockMetaMap.get(VisualBlockJSONKeys.VB_TASK_NAME.getKey()).toString())) {
				// The argument is evaluated before the put, so generateScriptfromJSON still reads
				// the original visualJSON and vbTaskName. vbTaskName is replaced only afterwards,
				// and the two steps must stay in this order.
				visualBlockMetaMap.put(VisualBlockJSONKeys.VISUAL_JSON.getKey(),
						new JSONObject().put("value",
								new JSONObject()
										.put("value", generateScriptfromJSON(visualBlockMetaMap, new DelugeSyntaxes(), ""))
										.put("valueType", "expression")));
				// scriptExpression is in SUPPORTEDTASKS, so a rewritten task, for example one
				// named other.call, passes the checks below.
				visualBlockMetaMap.put(VisualBlockJSONKeys.VB_TASK_NAME.getKey(), "scriptExpression");
			}
		}
		// Without vbTaskName, taskName is checked; when vbTaskName is present, only vbTaskName
		// counts. In both branches the error argument is taskName.
		if (!visualBlockMetaMap.has(VisualBlockJSONKeys.VB_TASK_NAME.getKey()) && visualBlockMetaMap.has(VisualBlockJSONKeys.TASK_NAME.getKey()) && !SUPPORTEDTASKS.contains(visualBlockMetaMap.get(VisualBlockJSONKeys.TASK_NAME.getKey()).toString())) {
			throw new PopulateException("unsupportedVisualBuilderTask", new String[] {
					visualBlockMetaMap.get(VisualBlockJSONKeys.TASK_NAME.getKey()).toString() }, -1);
		} else if (visualBlockMetaMap.has(VisualBlockJSONKeys.VB_TASK_NAME.getKey()) && !SUPPORTEDTASKS.contains(visualBlockMetaMap.get(VisualBlockJSONKeys.VB_TASK_NAME.getKey()).toString())) {
			throw new PopulateException("unsupportedVisualBuilderTask", new String[] {
					visualBlockMetaMap.get(VisualBlockJSONKeys.TASK_NAME.getKey()).toString() }, -1);
		}
		// This is set only if absent, so a referredVariables value already placed through
		// setValues or setTaskMap is kept.
		if(!visualBlockMetaMap.has("referredVariables")) {
			visualBlockMetaMap.put("referredVariables",referencer.getWfSymTable().getReferredVariables());
		}
		// Defaults vbTaskName to taskName, so the returned map carries vbTaskName whenever
		// taskName was set.
		if(!visualBlockMetaMap.has(VisualBlockJSONKeys.VB_TASK_NAME.getKey())) {
			visualBlockMetaMap.put(VisualBlockJSONKeys.VB_TASK_NAME.getKey(), visualBlockMetaMap.get(VisualBlockJSONKeys.TASK_NAME.getKey()));
		}
		return visualBlockMetaMap;
	}

	public void putVisualBuilderMetaMap(String key, Object value) throws Exception {
		visualBlockMetaMap.put(key, value);
	}

/**
 * Fills the function-call syntax template from placeholders: <ADDITIONAL_SPACE> holds the indent
 * and <FUNCTION> the vbTaskName. <APPLIEDVAR> and <PARAMETERS> are added only when visualJSON has
 * appliedVar or ARGUMENTS. statementJSON must contain visualJSON and vbTaskName, or getJSONObject
 * and get throw.
 */
public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws JSONException {
		HashMap<String, Object> detailsMap = new HashMap<>();
		detailsMap.put("<ADDITIONAL_SPACE>", tabSpace);
		JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
		if (visualJSON.has("appliedVar")) {
			detailsMap.put("<APPLIEDVAR>", visualJSON.get("appliedVar"));
		}
		detailsMap.put("<FUNCTION>", statementJSON.get(VisualBlockJSONKeys.VB_TASK_NAME.getKey()));
		if (visualJSON.has("ARGUMENTS")) {
			detailsMap.put("<PARAMETERS>", getArguments((JSONArray) visualJSON.get("ARGUMENTS")));
		}
		return template.getSyntaxDef(template.getFunctionSyntax(), detailsMap);
	}
	
	/**
	 * Joins the value strings of the argument objects with a comma and space, skipping objects
	 * that have no value. For example, [{value:a},{type:x},{value:b}] gives "a, b", and an empty
	 * array gives an empty string.
	 */
	public String getArguments(JSONArray args) throws JSONException {
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < args.length(); i++) {
	        JSONObject arg = args.getJSONObject(i);
	        if (arg.has("value")) {
	            if (sb.length() > 0) sb.append(", ");
	            sb.append(arg.getString("value"));
	        }
	    }
	    return sb.toString();
	}
	
}
