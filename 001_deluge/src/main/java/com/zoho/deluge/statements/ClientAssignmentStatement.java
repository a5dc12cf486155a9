/*
 * Runs a client-side assignment that puts a script value into a form field, a subform field or a
 * group field. It writes the value into the in-memory entity and queues a "setvariable" task on
 * the result's client holder for the client side. There are two parallel paths with the same
 * branching. execute walks the parsed statement tree, and executeUsingExpr walks DelugeExpression
 * objects built from leftExpression and rightExpr. Each path picks one of four cases: a group
 * field, a subform row found through the current entity's relation key list, a subform row found
 * through a fetched variable, or a plain form field. Both paths share the evaluation, user-lookup,
 * entity-writing and group-field helpers. Any caught exception is logged, filed as error 105, and
 * then the superclass step runs.
 */
package com.zoho.deluge.statements;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.workengine.message.FieldDetails;
import com.zoho.commons.db.rdbms.datatype.Time;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.DotExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.ExpressionUtil;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.ExternalInterface;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.RunTimeApp;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.Table;
import com.zoho.deluge.util.DataTypesUtil;
import com.zoho.deluge.util.TransactionUtil;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

/**
 * Holds the target component id and the right-hand expression set by the constructors. execute,
 * executeUsingExpr and getRightExpression read them, and nothing else in the class changes them.
 */
public class ClientAssignmentStatement extends StatementImpl implements Serializable {

	/**
	 * Id of the component in the current NView whose details choose the branch. It stays null for
	 * the constructors that don't take it. Only a non-null component from the lookup with this id
	 * can enter the subform or group branch.
	 */
	protected Long formCompID = null;
	/**
	 * Right-hand expression that evalexprUsingExpr evaluates. It stays null when the statement is
	 * built from a tree, and the tree path then evaluates through evalExpression(referencer).
	 */
	protected DelugeExpression rightExpr;

	public ClientAssignmentStatement() {
	}

	public ClientAssignmentStatement(CommonTree statementTree, String variableName) {
		super(statementTree, variableName);
	}

	public ClientAssignmentStatement(DelugeExpression leftExpr, DelugeExpression rightExpr, String variableName, int lineNo) {
		super(leftExpr, lineNo, variableName);
		this.rightExpr = rightExpr;
	}

	public ClientAssignmentStatement(CommonTree statementTree, String variableName, Long formCompID) {
		super(statementTree, variableName);
		this.formCompID = formCompID;
	}

	public ClientAssignmentStatement(DelugeExpression leftExpr, DelugeExpression rightExpr, String variableName, Long formCompID, int lineNO) {
		super(leftExpr, lineNO, variableName);
		this.formCompID = formCompID;
		this.rightExpr = rightExpr;
	}

	/**
	 * Shared by every error path in the class. Both the evaluation helpers and the catch blocks
	 * log at SEVERE.
	 */
	public static final Logger LOGGER = Logger.getLogger(ClientAssignmentStatement.class.getName());

	/**
	 * Tree path. Child 0 of statementTree is the assignment target. Its token type, together with
	 * the component found for formCompID, picks the branch.
	 */
	@Override
	public void execute(ExecutionReferencer referencer) {
		try {
			// Every branch sends its result to the client by calling addTask on this holder with a
			// FieldDetails and the "setvariable" action.
			ClientTaskConstructor clientTaskHolder = referencer.getResultant().getClientHolder();
			CommonTree variableTree = (CommonTree) statementTree.getChild(0);
			NView currentNView = getNView(referencer);
			String formLinkName = currentNView.getFormLinkName();
			// comp may be null here. The condition below then sends control to the plain-field
			// branch, which looks up its own component from the target's text.
			NViewComponent comp = currentNView.getNViewCompDetail(formCompID);
			ExternalInterface external = referencer.getExternal();
			// token types 191 and 28 mark a fetch on a subform or group field
			if (comp != null && !comp.isUsersField() && (variableTree.getType() == 191 || variableTree.getType() == 28)) {
				// The first child of fetchDet holds the inner component id as text. A non-numeric
				// text throws NumberFormatException, which the catch turns into error 105. This
				// local formCompID shadows the field from here on.
				CommonTree fetchDet = (CommonTree) variableTree.getChild(0);
				Long formCompID = Long.valueOf(fetchDet.getChild(0).getText());
				// The value is evaluated once, before any branch. For a script component a failed
				// evaluation returns null instead of throwing.
				Object value = evalexpr(comp, referencer);
				NView refForm = null;
				// Only non-group components have a referenced form. A group field never reads
				// refForm, so it stays null for that case.
				if (!comp.isGroupField()) {
					refForm = comp.getRefNView();
				}
				// The current record of the form being run. It supplies the relation key list and
				// the rowNo values used below.
				Entity entity = referencer.getRunTimeApp(currentNView.getAppID()).getForm(currentNView.getFormID()).getCurrentEntity();
				List<Long> pkList = null;
				// Group-field target: the value is cast to the inner group component's type and
				// stored through updateValue. One task is queued, flagged as a group field, with
				// the inner component's link name as the sub field.
				if (comp.isGroupField()) {
					NViewComponent groupComponent = comp.getGroupComponent(formCompID);
					value = DataTypesUtil.typecastBasedOnNViewComp(groupComponent, value, referencer);
					updateValue(value, referencer);
					FieldDetails field = new FieldDetails(formLinkName, comp.getLinkName(),true, groupComponent.getLinkName());
					field.setErrorLine(statementTree.getLine());
					clientTaskHolder.addTask(field, "setvariable", value);
				} 
				
				else {
					// The subform row is taken from the primary-key list that the current entity
					// stores under the component's relation table name. If that list is empty, no
					// entity is written and no task is queued.
					if (fetchDet.getType() == 815) {
						NViewComponent subFormComp = refForm.getNViewCompDetail(formCompID);
						pkList = (List<Long>) entity.getValue(comp.getRelTableName());
						if (!pkList.isEmpty()) {
							// Only the first key is used. For example, a list [501, 502] resolves
							// to row 501, and 501 is also the record id given to FieldDetails.
							Long pk = pkList.get(0);
							List<Long> subFormPk = pkList;
							// A subform row is looked up with getCurrentEntity on the referenced
							// form's entity set. Any other reference component uses getEntity.
							// Both are keyed by the first primary key.
							Entity subFormEntity = comp.isSubForm() ? referencer.getRunTimeApp(comp.getRefNView().getAppID()).getForm(comp.getRefNView().getFormID()).getEntitySet().getCurrentEntity(subFormPk.get(0)) : referencer.getRunTimeApp(comp.getRefNView().getAppID()).getForm(comp.getRefNView().getFormID()).getEntitySet().getEntity(subFormPk.get(0));
							// The flag is read before the typecast below reassigns value, so it
							// describes the evaluated result. It is passed on to the group-field
							// update.
							boolean isCurrentValue = value instanceof LocalValueObject && ((LocalValueObject) value).isCurrentEntity();
							value = DataTypesUtil.typecastBasedOnNViewComp(subFormComp, value, referencer);
							FieldDetails field = new FieldDetails(formLinkName, comp.getLinkName(), subFormComp.getLinkName(),  pk);
							field.setErrorLine(statementTree.getLine());
							// For a subform, the record id sent to the client becomes the row's
							// rowNo column. When that column is null, a fixed string is used
							// instead.
							if(comp.isSubForm()) {
								Object rowNo = subFormEntity.getValue("rowNo");
								if(rowNo == null) {
									rowNo = "t::row_1";
								}
								field.setRecId(rowNo);
							}
							// For a users field, the sub field name comes from the target's
							// great-grandchild node. getUserFieldValue turns the value into a user
							// id and records that name on field.
							if (subFormComp.isUsersField()) {
								value = getUserFieldValue(variableTree.getChild(0).getChild(0).getChild(0) != null ? variableTree.getChild(0).getChild(0).getChild(0).getText() : null, field,value, subFormComp.getComponentID(), referencer);
							}
							// A group field inside a subform is handled in full by
							// updateClientHolderForGroupField. That method updates the group
							// entity and the subform row and queues one or more tasks.
							if (subFormComp.isGroupField()) {
								field.setGroupField(true);
								updateClientHolderForGroupField(field, fetchDet, subFormEntity, subFormComp, value,isCurrentValue, referencer);
							} else if (subFormComp.isFileBasedComponent() && value != null) {
								if(referencer.getSystemProperties().isClientBasedAction()) {
									value = external.getDelugeFileSource().getTempFileValue(value, subFormComp.getComponentType(),subFormComp.getComponentID());
									Object entityValue = external.getDelugeFileSource().getZFSFilePathValue(value,subFormComp.getComponentType(), external.getSystemProperties().getAdminZuID());
									setEntityValueForSubFormFields(comp.getRefNView(), subFormComp, field,entityValue, subFormEntity, referencer);
									clientTaskHolder.addTask(field, "setvariable", value);
								}
								else {
									value = setEntityValueForSubFormFields(comp.getRefNView(), subFormComp, field,value, subFormEntity, referencer);
									clientTaskHolder.addTask(field, "setvariable", value);
								}	
							}
							
							else {
								value = setEntityValueForSubFormFields(comp.getRefNView(), subFormComp,field, value, subFormEntity, referencer);
								clientTaskHolder.addTask(field, "setvariable", value);
							}
						}

					} 
					else {
						// The subform row is reached through a fetched variable named by
						// fetchDet's text. Its value is a List whose first element is the primary
						// key used to find the row in the variable's reference form.
						NViewComponent subFormComp = refForm.getNViewCompDetail(formCompID);
						String fetchVarName = fetchDet.getText();
						ValueInterface valObj = getWFResult(referencer).getValueObject(fetchVarName);
						Object pk = valObj.getValue();
						Entity subFormEntity = referencer.getRunTimeApp(valObj.getReferenceForm().getAppID()).getForm(valObj.getReferenceForm().getFormID()).getEntitySet().getCurrentEntity((Long)((List)pk).get(0));
						// Under a subform action, pk is the record id sent to the client, and it
						// becomes a row number rather than a key. The first choice is the row's
						// own rowNo column, then the current entity's rowNo if that is a String.
						if(referencer.getSystemProperties().isSubFormAction()) {
							if(subFormEntity.hasColumn("rowNo") ) {
								pk = subFormEntity.getValue("rowNo");
							}
							else {
								if(entity.getValue("rowNo") instanceof String) {
								 pk = entity.getValue("rowNo");
								}
								else {
									// An integer rowNo is read as a 1-based index into the
									// relation key list. For example, rowNo 2 with [501, 502, 503]
									// selects index 1, which is 502.
									int rowNo = (int) entity.getValue("rowNo");
									pkList = (List<Long>) entity.getValue(comp.getRelTableName());
									if(pkList.size() > rowNo-1) {
									    pk = pkList.get(rowNo-1) ;
									}else {
									    pk = ((Long)pk) * rowNo;
									}
								}
							}
						}else {
							// Outside a subform action, the record id is the row's rowNo column,
							// which may be null.
							pk = subFormEntity.getValue("rowNo");
						}
						// The fetched variable's reference form supplies the table name under
						// which setEntityValueForSubFormFields writes its columns.
						NView formBean = valObj.getReferenceForm();
						boolean isCurrentValue = value instanceof LocalValueObject && ((LocalValueObject) value).isCurrentEntity();
						value = DataTypesUtil.typecastBasedOnNViewComp(subFormComp, value, referencer);
						FieldDetails field = new FieldDetails(formLinkName, comp.getLinkName(), subFormComp.getLinkName(),pk);
						if (subFormComp.isUsersField()) {
							value = getUserFieldValue(variableTree.getChild(0).getChild(0).getChild(0) != null ? variableTree.getChild(0).getChild(0).getChild(0).getText() : null, field, value, subFormComp.getComponentID(), referencer);
						}
						field.setErrorLine(statementTree.getLine());
						if (subFormComp.isGroupField()) {
							field.setGroupField(true);
							updateClientHolderForGroupField(field, fetchDet, subFormEntity, subFormComp, value, isCurrentValue, referencer);
						} else if (subFormComp.isFileBasedComponent() && value != null ) {
							if(referencer.getSystemProperties().isClientBasedAction()) {
								value = external.getDelugeFileSource().getTempFileValue(value, subFormComp.getComponentType(), subFormComp.getComponentID());
								Object entityValue = external.getDelugeFileSource().getZFSFilePathValue(value, subFormComp.getComponentType(),external.getSystemProperties().getAdminZuID());
								setEntityValueForSubFormFields(formBean, subFormComp, field, entityValue,subFormEntity, referencer);
								clientTaskHolder.addTask(field, "setvariable", value);
							}
							else {
								value = setEntityValueForSubFormFields(formBean, subFormComp, field, value,subFormEntity, referencer);
								clientTaskHolder.addTask(field, "setvariable", value);
							}	
						} else {
							value = setEntityValueForSubFormFields(formBean, subFormComp,field, value, subFormEntity, referencer);
							clientTaskHolder.addTask(field, "setvariable", value);
						}
					}
				}

			} else {
				// Plain-field branch. A 191 or 28 target is unwrapped so that the node's text is a
				// component id. comp is then replaced by the component named by that text.
				variableTree = variableTree.getType() == 191 || variableTree.getType() == 28 ? (CommonTree) variableTree.getChild(0): variableTree;
				Long formCompID = Long.valueOf(variableTree.getText());
				comp = currentNView.getNViewCompDetail(formCompID);
				Object value = evalexpr(comp, referencer);
				// variableName is parsed as a component id. formComp supplies the link name, the
				// type for casting and the file handling, while comp decides the time, users,
				// custom and group handling.
				NViewComponent formComp = currentNView.getNViewCompDetail(Long.valueOf(variableName));
				// A time component's value becomes a Time. A string that Time.isValidTime accepts
				// is parsed directly. A Timestamp's text is parsed with the SQL date format plus "
				// HH:mm:ss" and re-formatted as HH:mm:ss, so only the time of day is kept.
				if(comp.isTimeComponent()) {
					if(Time.isValidTime(value.toString())) {
						 value  = Time.from(value.toString());
					}
					else if(value instanceof Timestamp) {
						String format = TransactionUtil.sqlDateFormat + " HH:mm:ss";
						Date date = new SimpleDateFormat(format).parse(value.toString());		
						String newTime = new SimpleDateFormat("HH:mm:ss").format(date);
						value  = Time.from(newTime);
					}	
					
				}
				// Read before the typecast for the same reason as in the subform branch. Here it
				// is used for the group entity lookup below.
				boolean isCurrentValue = value instanceof LocalValueObject && ((LocalValueObject) value).isCurrentEntity();
				value = DataTypesUtil.typecastBasedOnNViewComp(formComp, value, referencer);
				// A LocalValueObject is replaced by its lookup field values, so both the entity
				// and the client get those values rather than the object.
				if(value instanceof LocalValueObject) {
					ValueInterface obj = (ValueInterface)value;
					value = obj.getLookupFieldValues();
				}
				FieldDetails field = new FieldDetails(formLinkName, formComp.getLinkName());
				// For a users field, a List is converted element by element into a new list of
				// user ids. A single value is converted once. Either way, the target's first child
				// gives the sub field name.
				if (comp.isUsersField()) {
					if (value instanceof List) {
						List valueList = new ArrayList();
						for (int i = 0; i < ((List) value).size(); i++) {
							valueList.add(getUserFieldValue(variableTree.getChild(0) != null ? variableTree.getChild(0).getText() : null, field, ((List) value).get(i), comp.getComponentID(), referencer));
						}
						value = valueList;
					} else {
						value = getUserFieldValue(variableTree.getChild(0) != null ? variableTree.getChild(0).getText() : null, field, value, comp.getComponentID(), referencer);
					}
				}
				else if(variableTree.getType() == 815 && variableTree.getChild(0)!=null && comp.isCustomField() && !comp.isUsersField() ) {
					RunTimeForm liveForm = referencer.getRunTimeForm();
					String actualVal = "";
					if(liveForm.getEntitySet().hasEntity()) {
						actualVal = (String) liveForm.getCurrentEntity().getValue(comp.getColumnName());
					}
					value = referencer.getExternal().constructCustomField(comp, variableTree.getChild(0).getText(), value, actualVal);
				}
				// entityValue is kept apart from value so that, for file components, updateValue
				// stores the path value while the client task carries the temp-file value.
				Object entityValue = value;
				if (formComp.isFileBasedComponent() && value != null) {
					value = external.getDelugeFileSource().getTempFileValue(value, formComp.getComponentType(),formComp.getComponentID());
					entityValue = external.getDelugeFileSource().getZFSFilePathValue(value, formComp.getComponentType(),external.getSystemProperties().getAdminZuID());
				}
				updateValue(entityValue, referencer);
				field.setErrorLine(statementTree.getLine());
				// For a group field, value is taken as the group record's primary key. One task is
				// queued per group component, carrying that component's column from the group
				// entity. When value is null, an empty string is sent instead.
				if (comp.isGroupField()) {
					Entity groupEntity  = value == null ? null : referencer.getRunTimeApp(comp.getNView().getAppID()).getForm(comp.getGroupFormId()).getEntitySet().getEntity((Long)value, isCurrentValue);
					List<NViewComponent> groupComponents = comp.getGroupComponents();
					for (NViewComponent groupComponent : groupComponents) {
						String columnName = groupComponent.getColumnName();
						Object columnValue = groupEntity != null ? groupEntity.getValue(columnName) : "";
						field.setErrorLine(statementTree.getLine());
						field.setSubFieldName(groupComponent.getLinkName());
						field.setGroupField(true);
						clientTaskHolder.addTask(field, "setvariable", columnValue);
						// A new FieldDetails is made after each task so that every queued task has
						// its own object. Setting the sub field name on the next pass does not
						// touch the one just queued.
						field = new FieldDetails(formLinkName, formComp.getLinkName());
					}
				}else {
					clientTaskHolder.addTask(field, "setvariable", value);
				}
			}

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ":::Exception in client assignment statement:::", ex);
			ExecutionException rootEx = ExecutionException.getInstance(105, "invalidStatementCause", "invalidClientStateDet", getLine());
			if (ex instanceof ExecutionException) {
				ExecutionException childEx = (ExecutionException) ex;
				childEx.setLine(statementTree.getLine());
				childEx.setRootExcep(rootEx);
				fileError(childEx, referencer);
			} else {
				LOGGER.log(Level.SEVERE, "Error while executing ClientAssignmentStatement ::::", ex);
				fileError(rootEx, referencer);
			}
		}
		// Runs after the try block, including after a caught exception was filed.
		super.execute(referencer);
	}


	/**
	 * comp is read only on failure. A script component has its failure flag cleared and returns
	 * null, so the assignment goes on with a null value. Any other component rethrows the
	 * exception.
	 */
	public Object evalexpr(NViewComponent comp,ExecutionReferencer referencer) {
		try {
			return evalExpression(referencer);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::Exception in client assignment statement:::", e);
			if(comp.isScriptComponent()) {
				referencer.getResultant().setFailure(false);
				return null;
			}	
			throw e;
		}
	}
	
	/**
	 * Same failure handling as evalexpr, but it evaluates rightExpr in the given context and
	 * reaches the failure flag through the context's referencer.
	 */
	public Object evalexprUsingExpr(NViewComponent comp, ExecutionContext executionContext) {
        try {
          return evalExpression(this.rightExpr, executionContext);
        } catch (Exception e) {
          LOGGER.log(Level.SEVERE, ":::Exception in client assignment statement:::", e);
          if(comp.isScriptComponent()) {
            executionContext.getReference().getResultant().setFailure(false);
            return null;
          }	
          throw e;
        }
      }

	/**
	 * Side effect: the resolved sub field name is written onto the caller's field before the
	 * lookup. value is cast to String, so a non-String value throws ClassCastException, which the
	 * caller's catch handles.
	 */
	public Long getUserFieldValue(String subcompname, FieldDetails field,Object value, Long componentId, ExecutionReferencer referencer) {
		subcompname = referencer.getExprEvaluator().getUserCompName(subcompname);
		field.setSubFieldName(subcompname);
		return referencer.getExternal().getUserIdFromUserValue((String) value,subcompname, componentId);
	}

	/**
	 * Reads the group key stored on the subform row and updates or creates the group entity
	 * through updateGroupFieldEntity. It then writes that entity's key, or null, back onto the
	 * row's column. When fetchDet has a second child, only that one sub field is sent. Otherwise
	 * every group component is sent.
	 */
	public void updateClientHolderForGroupField(FieldDetails field, CommonTree fetchDet, Entity subFormEntity, NViewComponent groupField, Object value,boolean isCurrentValue,ExecutionReferencer referencer)  {
		CommonTree subFieldTree = fetchDet.getChildCount() > 1 ? ((CommonTree) fetchDet.getChild(1)) : null;
		NViewComponent subFieldComp = null;
		if(subFieldTree != null) {
			subFieldComp = groupField.getGroupComponent(Long.valueOf(subFieldTree.toString()));
		}
		Long groupPk = (Long)subFormEntity.getValue(groupField.getColumnName());
		RunTimeApp app = referencer.getRunTimeApp(groupField.getNView().getAppID());
	    Entity groupEntity = referencer.getExternal().updateGroupFieldEntity(groupField,subFieldComp,  app, groupPk, true, value,isCurrentValue);
		subFormEntity.addOrUpdateColumn(groupField.getColumnName(), groupEntity != null ? groupEntity.getPK() : null);
		ClientTaskConstructor clientHolder = referencer.getResultant().getClientHolder();
		if(subFieldComp != null) {
			field.setSubFieldName(subFieldComp.getLinkName());
			// The caller's field is reused for the single sub field, with its sub field name
			// overwritten.
			clientHolder.addTask(field, "setvariable", value);
			return;
		}
		String formName = field.getFormName();
		String subFormName = field.getSubFormName();
		String fieldName = field.getFieldName();
		Object recId = field.getRecId();
		List<NViewComponent> groupComponents = groupField.getGroupComponents();
		// Each group component gets a new FieldDetails that copies the form, subform, field names
		// and record id, and is flagged as a group field. It receives null when
		// updateGroupFieldEntity returned no entity.
		for(NViewComponent groupComponent : groupComponents) {
		    FieldDetails subFieldDetail =	new FieldDetails(formName, subFormName, fieldName, true, groupComponent.getLinkName(), recId);
		    Object columnValue = groupEntity != null ? (groupEntity.getValue(groupComponent.getColumnName())) : null;
		    clientHolder.addTask(subFieldDetail, "setvariable", columnValue);
		}
	}
	/**
	 * Same steps as updateClientHolderForGroupField, but the optional second child is read from a
	 * DotExpression member instead of a tree node. executeUsingExpr calls it for group fields
	 * inside subforms.
	 */
	public void updateClientHolderForGroupFieldUsingExpr(FieldDetails field, DotExpression.Member expressionNode, 
	                                                     Entity subFormEntity, NViewComponent groupField, Object value,
	                                                     boolean isCurrentValue, ExecutionReferencer referencer) {
		DotExpression.Member subFieldNode = expressionNode.getChildCount() > 1 ? expressionNode.getChild(1) : null;
		NViewComponent subFieldComp = null;
		if(subFieldNode != null) {
			subFieldComp = groupField.getGroupComponent(Long.valueOf(subFieldNode.toString()));
		}
		Long groupPk = (Long)subFormEntity.getValue(groupField.getColumnName());
		RunTimeApp app = referencer.getRunTimeApp(groupField.getNView().getAppID());
	    Entity groupEntity = referencer.getExternal().updateGroupFieldEntity(groupField,subFieldComp,  app, groupPk, true, value,isCurrentValue);
		subFormEntity.addOrUpdateColumn(groupField.getColumnName(), groupEntity != null ? groupEntity.getPK() : null);
		ClientTaskConstructor clientHolder = referencer.getResultant().getClientHolder();
		if(subFieldComp != null) {
			field.setSubFieldName(subFieldComp.getLinkName());
			clientHolder.addTask(field, "setvariable", value);
			return;
		}
		String formName = field.getFormName();
		String subFormName = field.getSubFormName();
		String fieldName = field.getFieldName();
		Object recId = field.getRecId();
		List<NViewComponent> groupComponents = groupField.getGroupComponents();
		for(NViewComponent groupComponent : groupComponents) {
		    FieldDetails subFieldDetail =	new FieldDetails(formName, subFormName, fieldName, true, groupComponent.getLinkName(), recId);
		    Object columnValue = groupEntity != null ? (groupEntity.getValue(groupComponent.getColumnName())) : null;
		    clientHolder.addTask(subFieldDetail, "setvariable", columnValue);
		}
	}

	/**
	 * Writes one column of the subform row and returns the value with any lookup unwrapped.
	 * Callers send that return to the client. A non-inline select component is resolved through
	 * updateLookupEntity and stored under the relation table name. Any other component is stored
	 * under its own column name.
	 */
	public Object setEntityValueForSubFormFields(NView formBean,NViewComponent subFormComp, FieldDetails field, Object value,Entity subFormEntity, ExecutionReferencer referencer)throws DataAccessException {
		
		if(value instanceof LocalValueObject) {
			ValueInterface obj = (ValueInterface)value;
			value = obj.getLookupFieldValues();
		}
		if (subFormComp.isSelectComponent() && !subFormComp.isInlineComponent()) {
			Object val = referencer.getExternal().updateLookupEntity(referencer.getRunTimeApp(subFormComp.getNView().getAppID()), subFormComp, value, subFormComp.getColumnName());
			subFormEntity.addColumn(Util.convertToColumnValObj(new Table(formBean.getTableName()), subFormComp.getRelTableName(), val));
		} else {
			Object entityVal = value;
			// A date-time value is shifted from the symbol table's time zone to the external time
			// zone for the entity only. The method still returns the unshifted value, so the
			// client sees the script's time while the stored column holds the converted one.
			if(subFormComp.isDateTimeComponent() && (value instanceof Timestamp || value instanceof Date)) {
				Timestamp timestamp = value instanceof Timestamp ? (Timestamp) value : new Timestamp(((Date) value).getTime());
				entityVal = DataTypes.convertTimeZone(timestamp, referencer.getSymbolTable().getTimeZone(),referencer.getExternal().getTimeZone());
			}
			subFormEntity.addColumn(Util.convertToColumnValObj(new Table(formBean.getTableName()), subFormComp.getColumnName(), entityVal));
		}
		return value;
	}

/**
 * Expression path. It mirrors execute but reads DotExpression members instead of tree nodes and
 * takes line numbers from getLineUsingExpr. It also loads the referenced form's component details
 * when the target component is not yet present.
 */
@Override
public void executeUsingExpr(ExecutionReferencer referencer){
	  try {
	    ExecutionContext context = new ExecutionContext(referencer, new ExpressionLevelContext());
	    ClientTaskConstructor clientTaskHolder = referencer.getResultant().getClientHolder();
	    NView currentNView = getNView(referencer);
	    String formLinkName = currentNView.getFormLinkName();
	    NViewComponent comp = currentNView.getNViewCompDetail(formCompID);
	    ExternalInterface external = referencer.getExternal();
	    // The subform or group branch is taken when comp exists, is not a users field, and the
	    // left side is a DotExpression. This takes the place of the tree path's token-type check.
	    if (comp != null && (!comp.isUsersField()) &&
	        leftExpression instanceof DotExpression) {
	      DotExpression dotExpression = (DotExpression) leftExpression;
	      DotExpression.Member fetchDet = dotExpression.getChild(0);
	      Long formCompId = Long.valueOf(fetchDet.getChild(0).getText());
	      Object value = evalexprUsingExpr(comp, context);
	      NView refForm = null;
	      if (!comp.isGroupField()) {
	        refForm = comp.getRefNView();
	        // Loads the details only when the target component is missing. Without this,
	        // getNViewCompDetail below could return nothing for that id.
	        if(!refForm.hasNViewComp(formCompId)) {	          
	          refForm.loadNViewCompDetails();
	        }
	      }
	      Entity entity = referencer.getRunTimeApp(currentNView.getAppID()).
	                          getForm(currentNView.getFormID()).
	                          getCurrentEntity();
	      List<Long> pkList = null;
	      if (comp.isGroupField()) {
	        NViewComponent groupComponent = comp.getGroupComponent(formCompId);
	        value = DataTypesUtil.typecastBasedOnNViewComp(groupComponent, value, referencer);
	        updateValueUsingExpr(value, referencer);
	        FieldDetails field = new FieldDetails(formLinkName, comp.getLinkName(), true,
	                                              groupComponent.getLinkName());
	        field.setErrorLine(getLineUsingExpr());
	        clientTaskHolder.addTask(field, "setvariable", value);
	      } else {
	        // isReferenceID picks the branch that resolves the row from the current entity's
	        // relation key list. The else branch resolves it through a fetched variable.
	        if (fetchDet.isReferenceID()) {
	          NViewComponent subFormComp = refForm.getNViewCompDetail(formCompId);
	          pkList = (List<Long>) entity.getValue(comp.getRelTableName());
	          if (!pkList.isEmpty()) {
	            Long pk = pkList.get(0);
	            List<Long> subFormPk = pkList;
	            Entity subFormEntity = comp.isSubForm() ? referencer.getRunTimeApp(comp.getRefNView().getAppID()).
	                                                          getForm(comp.getRefNView().getFormID()).
	                                                          getEntitySet().
	                                                          getCurrentEntity(subFormPk.get(0)) :
                                                            referencer.getRunTimeApp(comp.getRefNView().getAppID()).
                                                                getForm(comp.getRefNView().getFormID()).
                                                                getEntitySet().
                                                                getEntity(subFormPk.get(0));
	            boolean isCurrentValue =
	              value instanceof LocalValueObject && ((LocalValueObject) value).isCurrentEntity();
	            value = DataTypesUtil.typecastBasedOnNViewComp(subFormComp, value, referencer);
	            FieldDetails field = new FieldDetails(formLinkName, comp.getLinkName(), subFormComp.getLinkName(), pk);
	            field.setErrorLine(getLineUsingExpr());
	            if (comp.isSubForm()) {
	              Object rowNo = subFormEntity.getValue("rowNo");
	              if (rowNo == null) {
	                rowNo = "t::row_1";
	              }
	              field.setRecId(rowNo);
	            }
	            if (subFormComp.isUsersField()) {
	              // fetchDet is already the left side's first member, so the users sub field name
	              // sits one level shallower than in the tree path.
	              value = getUserFieldValue(fetchDet.getChild(0).getChild(0) != null ?
	                                        fetchDet.getChild(0).getChild(0).getText() : null, field,
	                                        value, subFormComp.getComponentID(), referencer);
	            }
	            if (subFormComp.isGroupField()) {
	              field.setGroupField(true);
	              updateClientHolderForGroupFieldUsingExpr(field, fetchDet, subFormEntity, subFormComp,
	                                                       value, isCurrentValue, referencer);
	            } else if (subFormComp.isFileBasedComponent() && value != null) {
	              if (referencer.getSystemProperties().isClientBasedAction()) {
	                value =
	                    external.getDelugeFileSource().getTempFileValue(value, subFormComp.getComponentType(),
	                                                                    subFormComp.getComponentID());
	                Object entityValue = external.getDelugeFileSource().
	                    getZFSFilePathValue(value, subFormComp.getComponentType(),
	                                        external.getSystemProperties().getAdminZuID());
	                setEntityValueForSubFormFields(comp.getRefNView(), subFormComp, field,
	                                               entityValue, subFormEntity, referencer);
	                clientTaskHolder.addTask(field, "setvariable", value);
	              } else {
	                value =
	                    setEntityValueForSubFormFields(comp.getRefNView(), subFormComp, field, value,
	                                                   subFormEntity, referencer);
	                clientTaskHolder.addTask(field, "setvariable", value);
	              } 
	            } else {
	              value =
	                  setEntityValueForSubFormFields(comp.getRefNView(), subFormComp, field, value,
	                                                 subFormEntity, referencer);
	              clientTaskHolder.addTask(field, "setvariable", value);
	            }
	          } 
	        } else {
	          // The same fetched-variable lookup as in execute. The variable's value must be a
	          // List whose first element is a Long key.
	          NViewComponent subFormComp = refForm.getNViewCompDetail(formCompId);
	          String fetchVarName = fetchDet.getText();
	          ValueInterface valObj = getWFResult(referencer).getValueObject(fetchVarName);
	          Object pk = valObj.getValue();
	          Entity subFormEntity = referencer.getRunTimeApp(valObj.getReferenceForm().getAppID()).
	                                     getForm(valObj.getReferenceForm().getFormID()).
	                                     getEntitySet().
	                                     getCurrentEntity((Long) ((List) pk).get(0));
	          if (referencer.getSystemProperties().isSubFormAction()) {
	            if (subFormEntity.hasColumn("rowNo")) {
	              pk = subFormEntity.getValue("rowNo");
	            } else {
	              if (entity.getValue("rowNo") instanceof String) {
	                pk = entity.getValue("rowNo");
	              } else {
	                // An integer rowNo is read as a 1-based index into the relation key list. For
	                // example, rowNo 1 with [501] selects 501.
	                int rowNo = (int) entity.getValue("rowNo");
	                pkList = (List<Long>) entity.getValue(comp.getRelTableName());
	                if (pkList.size() > rowNo - 1) {
	                  pk = pkList.get(rowNo - 1);
	                } else {
	                  pk = ((Long) pk) * rowNo;
	                }
	              }
	            }
	          } else {
	            pk = subFormEntity.getValue("rowNo");
	          }
	          NView formBean = valObj.getReferenceForm();
	          boolean isCurrentValue =
	            value instanceof LocalValueObject && ((LocalValueObject) value).isCurrentEntity();
	          value = DataTypesUtil.typecastBasedOnNViewComp(subFormComp, value, referencer);
	          FieldDetails field =
	            new FieldDetails(formLinkName, comp.getLinkName(), subFormComp.getLinkName(), pk);
	          if (subFormComp.isUsersField()) {
	            value = getUserFieldValue(fetchDet.getChild(0).getChild(0) != null ?
	                                      fetchDet.getChild(0).getChild(0).getText() : null, field,
	                                      value, subFormComp.getComponentID(), referencer);
	          }
	          field.setErrorLine(getLineUsingExpr());
	          if (subFormComp.isGroupField()) {
	            field.setGroupField(true);
	            updateClientHolderForGroupFieldUsingExpr(field, fetchDet, subFormEntity, subFormComp,
	                                                     value, isCurrentValue, referencer);
	          } else if (subFormComp.isFileBasedComponent() && value != null) {
	            if (referencer.getSystemProperties().isClientBasedAction()) {
	              value =
	                  external.getDelugeFileSource().getTempFileValue(value, subFormComp.getComponentType(),
	                                                                  subFormComp.getComponentID());
	              Object entityValue = external.getDelugeFileSource().
	                                       getZFSFilePathValue(value, subFormComp.getComponentType(),
	                                                           external.getSystemProperties().getAdminZuID());
	              setEntityValueForSubFormFields(formBean, subFormComp, field, entityValue, subFormEntity,
	                                             referencer);
	              clientTaskHolder.addTask(field, "setvariable", value);
	            } else {
	              value =
	                  setEntityValueForSubFormFields(formBean, subFormComp, field, value, subFormEntity,
	                                                 referencer);
	              clientTaskHolder.addTask(field, "setvariable", value);
	            } 
	          } else {
	            value =
	                setEntityValueForSubFormFields(formBean, subFormComp, field, value, subFormEntity,
	                                               referencer);
	            clientTaskHolder.addTask(field, "setvariable", value);
	          }
	        } 
	      } 
	    } else {
	      // isEndlessValue is true when the left side is a DotExpression. The component id then
	      // comes from the first member's text. Otherwise it comes from the whole expression's
	      // text.
	      boolean isEndlessValue = leftExpression instanceof DotExpression;
	      Long formCompID =
	        Long.valueOf(isEndlessValue? 
	                     ((DotExpression) leftExpression).getChild(0).getText() :
	                     ExpressionUtil.getTextOfExpression(leftExpression));
	      comp = currentNView.getNViewCompDetail(formCompID);
	      Object value = evalexprUsingExpr(comp, context);
	      NViewComponent formComp = currentNView.getNViewCompDetail(Long.valueOf(variableName));
	      if (comp.isTimeComponent()) {
	        if (Time.isValidTime(value.toString())) {
	          value = Time.from(value.toString());
	        } else if (value instanceof Timestamp) {
	          String format = TransactionUtil.sqlDateFormat + " HH:mm:ss";
	          Date date = new SimpleDateFormat(format).parse(value.toString());
	          String newTime = new SimpleDateFormat("HH:mm:ss").format(date);
	          value = Time.from(newTime);
	        }
	      }
	      boolean isCurrentValue = value instanceof LocalValueObject && ((LocalValueObject) value).isCurrentEntity();
	      value = DataTypesUtil.typecastBasedOnNViewComp(formComp, value, referencer);
	      if (value instanceof LocalValueObject) {
	        ValueInterface obj = (ValueInterface) value;
	        value = obj.getLookupFieldValues();
	      }
	      FieldDetails field = new FieldDetails(formLinkName, formComp.getLinkName());
	      String fieldName = null;
	      // fieldName is non-null only for a dotted left side whose first member has a child. It
	      // feeds both the users sub field name and the custom-field construction.
	      if (isEndlessValue) {
	        DotExpression dotExpression = (DotExpression)leftExpression;
	        fieldName = dotExpression.getChild(0).getChild(0) != null ?
	                                  dotExpression.getChild(0).getChild(0).getText() : null;
	      }
	      if (comp.isUsersField()) {
	        if (value instanceof List) {
	          List valueList = new ArrayList();
	          for (int i = 0; i < ((List) value).size(); i++) {
	            valueList.add(getUserFieldValue(fieldName, field, ((List) value).get(i),
	                                            comp.getComponentID(), referencer));
	          }
	          value = valueList;
	        } else {
	          value = getUserFieldValue(fieldName, field, value, comp.getComponentID(), referencer);
	        }
	      } else if (leftExpression instanceof DotExpression &&
	          ((DotExpression)leftExpression).getChild(0).isReferenceID()  &&
	        fieldName != null &&
	        comp.isCustomField() && (!comp.isUsersField())) {
	          RunTimeForm liveForm = referencer.getRunTimeForm();
	          String actualVal = "";
	        if (liveForm.getEntitySet().hasEntity()) {
	            actualVal = (String) liveForm.getCurrentEntity().getValue(comp.getColumnName());
	          }
	          value = referencer.getExternal().constructCustomField(comp, fieldName, value, actualVal);
	        }
	        // Keeps the path value for the entity and the temp-file value for the client, as in
	        // execute.
	        Object entityValue = value;
	        if (formComp.isFileBasedComponent() && value != null) {
	          value =
	              external.getDelugeFileSource().getTempFileValue(value, formComp.getComponentType(),
	                                                              formComp.getComponentID());
	          entityValue = external.getDelugeFileSource().
	              getZFSFilePathValue(value, formComp.getComponentType(), external.getSystemProperties().getAdminZuID());
	        }
	        updateValueUsingExpr(entityValue, referencer);
	        field.setErrorLine(getLineUsingExpr());
	        // For a group field, the value is the group record's key. Each group component gets
	        // its own task with that component's column value, or an empty string when the key is
	        // null.
	        if (comp.isGroupField()) {
	          Entity groupEntity =
	            value == null ? null : referencer.getRunTimeApp(comp.getNView().getAppID()).
	                                   getForm(comp.getGroupFormId()).
	                                   getEntitySet().
	                                   getEntity((Long) value, isCurrentValue);
	          List<NViewComponent> groupComponents = comp.getGroupComponents();
	          for (NViewComponent groupComponent : groupComponents) {
	            String columnName = groupComponent.getColumnName();
	            Object columnValue = groupEntity != null ? groupEntity.getValue(columnName) : "";
	            field.setErrorLine(getLineUsingExpr());
	            field.setSubFieldName(groupComponent.getLinkName());
	            field.setGroupField(true);
	            clientTaskHolder.addTask(field, "setvariable", columnValue);
	            field = new FieldDetails(formLinkName, formComp.getLinkName());
	          }
	        } else {
	          clientTaskHolder.addTask(field, "setvariable", value);
	        }
	      }
	    } catch (Exception ex) {
	      LOGGER.log(Level.SEVERE, ":::Exception in client assignment statement:::", ex);
	      ExecutionException rootEx =
	        ExecutionException.getInstance(105, "invalidStatementCause",
	                                       "invalidClientStateDet", getLineUsingExpr());
	      if (ex instanceof ExecutionException) {
	        ExecutionException childEx = (ExecutionException) ex;
	        childEx.setLine(getLineUsingExpr());
	        childEx.setRootExcep(rootEx);
	        fileError(childEx, referencer);
	      } else {
	        LOGGER.log(Level.SEVERE, "Error while executing ClientAssignmentStatement ::::",
	                   ex);
	        fileError(rootEx, referencer);
	      }
	    }
	    super.executeUsingExpr(referencer);
	  }

	/**
	 * Returns rightExpr, which is null for statements built from a tree.
	 */
	@Override
	public DelugeExpression getRightExpression() { return rightExpr;}
}
