/*
 * Queues client-side actions, such as a success message or a field action like hide, show, add or
 * append, as tasks in the ClientTaskConstructor held by the run's resultant. Each run evaluates
 * the optional value expression. A SuccessMessage value is then flattened to a string. Any other
 * action gets a FieldDetails path to its target: the form itself, a plain field, a field in a
 * subform row, or a member of a group field. execute and executeUsingExpr have the same body; they
 * differ only in where the value expression and the error line come from. Errors other than
 * ExecutionException are logged and reported through ErrorConstants.fileError.
 */
package com.zoho.deluge.statements;

import com.adventnet.workengine.message.FieldDetails;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.util.DataTypesUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.io.Serializable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientTask extends Task implements Serializable {

	/**
	 * Component ID of the target field in the current form. When null, the task targets the form
	 * as a whole, and FieldDetails gets a null field name.
	 */
	Long formCompID = null;
	/**
	 * ID of a field inside the subform or group field named by formCompID. It is only read when
	 * formCompID is also set.
	 */
	Long subFormCompID = null;
	/**
	 * ID of a child component, reached through the subform field's getNextComponent. It adds one
	 * more level to the FieldDetails path.
	 */
	Long subFormChildCompID = null;
	/**
	 * Action name. It is compared with SuccessMessage, hide, show, enable, disable and focus
	 * ignoring case, but with add and append case-sensitively.
	 */
	String functionName = null;
	/**
	 * Value expression for the tree path. When null, the queued value is null, or for
	 * SuccessMessage the STRING cast of null.
	 */
	CommonTree expressionTree = null;
	/**
	 * Value expression for the expression path, used in place of expressionTree.
	 */
	DelugeExpression successMsgExpr = null;
	public static final Logger LOGGER = Logger.getLogger(ClientTask.class.getName());

	protected ClientTask() {

	}

	/**
	 * Tree form with no subform IDs and no row variable.
	 */
	public ClientTask(String functionName, Long formCompID, CommonTree expression, CommonTree statementTree) {
		this(functionName, formCompID, null, null, expression, null, statementTree);
	}

	/**
	 * Expression form with no subform IDs and no row variable.
	 */
	public ClientTask(String functionName, Long formCompID, DelugeExpression successMsgExpr, int line) {
		this(functionName, formCompID, null, null, successMsgExpr, null, line);
	}

	/**
	 * Expression-path constructor: Task gets a null tree plus the line number and the variable
	 * name. The variable name later picks the subform rows.
	 */
	public ClientTask(String functionName, Long formCompID, Long subFormCompID, Long subFormChildCompID,
			DelugeExpression successMsgExpr, String variableName, int lineNo) {
		super(null, lineNo, variableName);
		this.functionName = functionName;
		this.formCompID = formCompID;
		this.subFormCompID = subFormCompID;
		this.subFormChildCompID = subFormChildCompID;
		this.successMsgExpr = successMsgExpr;
	}

	/**
	 * Tree-path constructor. The statement tree supplies the error line, so it must not be null
	 * for execute.
	 */
	public ClientTask(String functionName, Long formCompID, Long subFormCompID, Long subFormChildCompID,
			CommonTree expressionTree, String variableName, CommonTree statementTree) {
		super(statementTree, variableName);
		this.functionName = functionName;
		this.formCompID = formCompID;
		this.subFormCompID = subFormCompID;
		this.subFormChildCompID = subFormChildCompID;
		this.expressionTree = expressionTree;
	}

	@Override
	public void execute(ExecutionReferencer referencer) {
		try {

			NViewComponent nviewCompClientTask = null;
			// The form's link name becomes the first element of every FieldDetails built below.
			NView formObj = this.getNView(referencer);
			String formLinkName = null;
			formLinkName = formObj.getFormLinkName();
			Object val = null;
			FieldDetails field = null;
			// The holder comes from the resultant, so tasks from every ClientTask run against that
			// resultant collect in one place. The select-task flag is copied from the external
			// settings only while it is still null, so only the first statement sets it.
			ClientTaskConstructor clientHolder = referencer.getResultant().getClientHolder();
			if (clientHolder.isClientSelectTaskEnabled() == null) {
				clientHolder.setClientSelectTaskEnabled(referencer.getExternal().isClientSelectTaskEnabled());
			}
			if (expressionTree != null) {
				val = evalExpression(expressionTree, referencer);
				// A TSCollection result is unwrapped to its inner object, so the holder stores
				// plain values.
				if (val instanceof TSCollection) {
					val = ((TSCollection) val).getObj();
				}
			}
			// SuccessMessage ignores formCompID and the subform IDs: the value becomes one string,
			// queued with a null FieldDetails.
			if (this.functionName.equalsIgnoreCase("SuccessMessage")) {
				// A record value is replaced by its lookup-field values before it is turned into a
				// string.
				if (val instanceof LocalValueObject) {
					ValueInterface obj = (ValueInterface) val;
					val = obj.getLookupFieldValues();
				}
				Object clientVal;
				// Lists are joined by listToString, using a date factory with a null timezone and
				// the script's 24-hour setting. Anything else goes through the STRING type cast.
				if (DataTypes.isList(val)) {
					clientVal = DataTypes.listToString((List) val, null, null, null, null, false,
							DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY,
							referencer.getSymbolTable().is24HrFormat());
				} else
					clientVal = (String) DataTypesUtil.typeCast(val, DataTypes.DelugeType.STRING, referencer);
				clientHolder.addTask(null, "SuccessMessage", clientVal);
			} else {
				if (this.formCompID != null) {
					// The component lookup must succeed; a null result fails on the next line and
					// ends in the generic error in the catch below.
					NViewComponent formComp = formObj.getNViewCompDetail(formCompID);
					nviewCompClientTask = formComp;
					// Branches are tried in order: a subform with subFormCompID, then a group
					// field with subFormCompID, then the plain field itself.
					if (formComp.isSubForm() && (this.subFormCompID != null)) {
						NView refNView = formComp.getRefNView();
						NViewComponent subFormFieldComp = refNView.getNViewCompDetail(subFormCompID);
						Entity entity = referencer.getRunTimeApp(formObj.getAppID()).getForm(formObj.getFormID())
								.getCurrentEntity();
						Object rowNo;
						Object relVal = null;
						List<Entity> subFormEntities = null;
						boolean isRow = false;

						// With a variable name, the subform rows come from that workflow variable,
						// and only a variable named exactly row starts isRow as true. Without one,
						// the rows come from the current record's related-table column for the
						// subform.
						if (this.variableName != null) {
							isRow = this.variableName.equals("row");
							ValueInterface valObject = getWFResult(referencer).getValueObject(this.variableName);
							relVal = valObject.getValue();
						} else {
							relVal = entity.getValue(formComp.getRelTableName());
						}
						// Only hide, show, enable, disable and focus keep isRow from the check
						// above; every other action is forced to target a row. Example: hide on
						// variable x leaves isRow false, so no record ID is set, while a value
						// action on the same variable sets one.
						if (!this.functionName.equalsIgnoreCase("hide") && !this.functionName.equalsIgnoreCase("show")
								&& !this.functionName.equalsIgnoreCase("enable")
								&& !this.functionName.equalsIgnoreCase("disable")
								&& !this.functionName.equalsIgnoreCase("focus")) {
							isRow = true;
						}
						// relVal is cast to List, so it must hold the row references that the
						// subform's entity set resolves to entities.
						subFormEntities = referencer.getRunTimeApp(refNView.getAppID()).getForm(refNView.getFormID())
								.getEntitySet().getEntity((List) relVal);
						nviewCompClientTask = subFormFieldComp;
						if (this.subFormChildCompID != null) {
							// The child's link name becomes the deepest element of the path, under
							// form, subform and subform field.
							String subFieldLinkName = subFormFieldComp.getNextComponent(this.subFormChildCompID)
									.getLinkName();
							field = new FieldDetails(formLinkName, formComp.getLinkName(),
									subFormFieldComp.getLinkName(), true, subFieldLinkName, null);
						} else
							field = new FieldDetails(formLinkName, formComp.getLinkName(),
									subFormFieldComp.getLinkName());

						// Fallback record ID, used when the first resolved row has no rowNo
						// column. When isRow is false or no rows resolve, setRecId is never
						// called.
						rowNo = "t::row_1";
						if (isRow && !subFormEntities.isEmpty()) {
							// Only the first resolved row supplies the record ID, even if relVal
							// refers to several rows.
							entity = subFormEntities.get(0);
							if (entity.hasColumn("rowNo"))
								rowNo = entity.getValue("rowNo");
							field.setRecId(rowNo);
						}

					} else if (formComp.isGroupField() && subFormCompID != null) {
						// The group member's component, not the group field, is what the
						// add/append limit check below looks at.
						NViewComponent subFieldComp = formComp.getGroupComponent(subFormCompID);
						nviewCompClientTask = subFieldComp;
						field = new FieldDetails(formLinkName, formComp.getLinkName(), true,
								subFieldComp.getLinkName());
					} else {
						field = new FieldDetails(formLinkName, formComp.getLinkName());
					}
				} else
					field = new FieldDetails(formLinkName, null);
				// Record values are reduced to their lookup-field values by the expression
				// evaluator, so the holder gets plain data.
				if (val instanceof LocalValueObject)
					val = referencer.getExprEvaluator().getLookupFieldValues((ValueInterface) val);
				// This path reads the line from statementTree, which only the tree constructors
				// set.
				field.setErrorLine(this.statementTree.getLine());
				clientHolder.addTask(field, this.functionName, val);
				// For components where isARField holds, the add or append list the holder keeps
				// for this FieldDetails is checked after queueing. The error is filed once the
				// list grows past the resultant's client add limit. Example: with a limit of 5,
				// the call that brings the list to 6 entries files error 105 naming this field's
				// link name.
				if (nviewCompClientTask != null && nviewCompClientTask.isARField()) {
					List addedList = null;
					if (this.functionName.equals("add")) {
						addedList = (List) clientHolder.getAddValue().get(field);
					} else if (this.functionName.equals("append")) {
						addedList = (List) clientHolder.getAppendValue().get(field);
					}
					if (addedList != null && addedList.size() > (referencer.getResultant().getClientAddLimit()))
						ErrorConstants.fileError(105,
								"invalidStatementCause", "sizeRestrictionAR",
								new String[] { "20", nviewCompClientTask.getLinkName() }, this.statementTree.getLine());
				}
			}

		} catch (ExecutionException exp) {
			throw exp;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ":::Exception in client statement:::", ex);
			ErrorConstants.fileError(105, "invalidStatementCause",
					"invalidClientStateDet", this.statementTree.getLine());

		}

	}

	/**
	 * Same steps as execute, with two differences: the value comes from successMsgExpr, evaluated
	 * in a fresh ExecutionContext, and error lines come from getLineUsingExpr. A change to either
	 * body needs the same change in the other.
	 */
	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) {
		try {
			NViewComponent nviewCompClientTask = null;
			NView formObj = this.getNView(referencer);
			String formLinkName = null;
			formLinkName = formObj.getFormLinkName();
			Object val = null;
			FieldDetails field = null;
			ClientTaskConstructor clientHolder = referencer.getResultant().getClientHolder();
			if (clientHolder.isClientSelectTaskEnabled() == null) {
				clientHolder.setClientSelectTaskEnabled(referencer.getExternal().isClientSelectTaskEnabled());
			}
			// The expression is evaluated in a new ExecutionContext with its own
			// ExpressionLevelContext.
			if (successMsgExpr != null) {
				ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
				val = evalExpression(successMsgExpr, executionContext);
				if (val instanceof TSCollection) {
					val = ((TSCollection) val).getObj();
				}
			}
			if (this.functionName.equalsIgnoreCase("SuccessMessage")) {
				if (val instanceof LocalValueObject) {
					ValueInterface obj = (ValueInterface) val;
					val = obj.getLookupFieldValues();
				}
				Object clientVal;
				if (DataTypes.isList(val)) {
					clientVal = DataTypes.listToString((List) val, null, null, null, null, false,
							DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY,
							referencer.getSymbolTable().is24HrFormat());
				} else
					clientVal = (String) DataTypesUtil.typeCast(val, DataTypes.DelugeType.STRING, referencer);
				clientHolder.addTask(null, "SuccessMessage", clientVal);
			} else {
				if (this.formCompID != null) {
					// The component lookup must succeed; a null result fails on the next line and
					// ends in the generic error in the catch below.
					NViewComponent formComp = formObj.getNViewCompDetail(formCompID);
					nviewCompClientTask = formComp;
					if (formComp.isSubForm() && (this.subFormCompID != null)) {
						NView refNView = formComp.getRefNView();
						NViewComponent subFormFieldComp = refNView.getNViewCompDetail(subFormCompID);
						Entity entity = referencer.getRunTimeApp(formObj.getAppID()).getForm(formObj.getFormID())
								.getCurrentEntity();
						Object rowNo;
						Object relVal = null;
						List<Entity> subFormEntities = null;
						boolean isRow = false;

						// Same row source and isRow rule as the tree path: the named variable when
						// there is one, otherwise the record's related-table column.
						if (this.variableName != null) {
							isRow = this.variableName.equals("row");
							ValueInterface valObject = getWFResult(referencer).getValueObject(this.variableName);
							relVal = valObject.getValue();
						} else {
							relVal = entity.getValue(formComp.getRelTableName());
						}
						if (!this.functionName.equalsIgnoreCase("hide") && !this.functionName.equalsIgnoreCase("show")
								&& !this.functionName.equalsIgnoreCase("enable")
								&& !this.functionName.equalsIgnoreCase("disable")
								&& !this.functionName.equalsIgnoreCase("focus")) {
							isRow = true;
						}
						subFormEntities = referencer.getRunTimeApp(refNView.getAppID()).getForm(refNView.getFormID())
								.getEntitySet().getEntity((List) relVal);
						nviewCompClientTask = subFormFieldComp;
						if (this.subFormChildCompID != null) {
							String subFieldLinkName = subFormFieldComp.getNextComponent(this.subFormChildCompID)
									.getLinkName();
							field = new FieldDetails(formLinkName, formComp.getLinkName(),
									subFormFieldComp.getLinkName(), true, subFieldLinkName, null);
						} else
							field = new FieldDetails(formLinkName, formComp.getLinkName(),
									subFormFieldComp.getLinkName());

						// Same fallback record ID as the tree path, set only when isRow holds and
						// at least one row resolves.
						rowNo = "t::row_1";
						if (isRow && !subFormEntities.isEmpty()) {
							entity = subFormEntities.get(0);
							if (entity.hasColumn("rowNo"))
								rowNo = entity.getValue("rowNo");
							field.setRecId(rowNo);
						}

					} else if (formComp.isGroupField() && subFormCompID != null) {
						NViewComponent subFieldComp = formComp.getGroupComponent(subFormCompID);
						nviewCompClientTask = subFieldComp;
						field = new FieldDetails(formLinkName, formComp.getLinkName(), true,
								subFieldComp.getLinkName());
					} else {
						field = new FieldDetails(formLinkName, formComp.getLinkName());
					}
				} else
					field = new FieldDetails(formLinkName, null);
				if (val instanceof LocalValueObject)
					val = referencer.getExprEvaluator().getLookupFieldValues((ValueInterface) val);
				// Lines come from getLineUsingExpr because this object may have no statementTree.
				field.setErrorLine(this.getLineUsingExpr());
				clientHolder.addTask(field, this.functionName, val);
				if (nviewCompClientTask != null && nviewCompClientTask.isARField()) {
					List addedList = null;
					if (this.functionName.equals("add")) {
						addedList = (List) clientHolder.getAddValue().get(field);
					} else if (this.functionName.equals("append")) {
						addedList = (List) clientHolder.getAppendValue().get(field);
					}
					// Same add/append size check as the tree path, against the resultant's client
					// add limit.
					if (addedList != null && addedList.size() > (referencer.getResultant().getClientAddLimit()))
						ErrorConstants.fileError(105,
								"invalidStatementCause", "sizeRestrictionAR",
								new String[] { "20", nviewCompClientTask.getLinkName() }, this.getLineUsingExpr());
				}
			}

		} catch (ExecutionException exp) {
			throw exp;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ":::Exception in client statement:::", ex);
			ErrorConstants.fileError(105, "invalidStatementCause",
					"invalidClientStateDet", this.getLineUsingExpr());
		}

	}

	/**
	 * Builds the JSON shape of one client task under the keys FUNCTION_NAME and fieldValue. A null
	 * value leaves fieldValue out, since org.json's put removes a key whose value is null.
	 */
	public static JSONObject getClientTaskTemplate(String functionName, Object value) throws JSONException {
		JSONObject clientJson = new JSONObject();
		clientJson.put("FUNCTION_NAME", functionName);
		clientJson.put("fieldValue", value);
		return clientJson;
	}

	/**
	 * Lets a caller change the target field after construction; setting it to null targets the
	 * form as a whole.
	 */
	public void setFormCompID(Long formCompID) {
		this.formCompID = formCompID;
	}

}
