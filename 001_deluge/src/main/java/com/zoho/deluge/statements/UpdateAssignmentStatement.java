/*
 * Carries out an assignment to a form field through two entry points: execute takes the target
 * from the parse tree, and executeUsingExpr takes it from a DotExpression. Both follow the same
 * steps. The right-hand value is evaluated first and, if it is a LocalValueObject, reduced to PKs
 * or to lookup values. A subform target resolves the subform's referenced form and its entity set,
 * converts the value once for the field's kind, and writes it into each row whose PK the fetched
 * value object lists. Any other target gets a string or JSON array written through updateValue on
 * the current form, and every exception is logged and passed to fileError as error 105.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.DotExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.ExternalInterface;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.util.DataTypesUtil;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

/**
 * This Class handles the Update assignment statement for fields in forms and subforms.
 *       
 *       For a plain form field, the right hand side value is converted to a string
 *       (or a JSON array for lists) and updated in the corresponding field.
 *       
 *       For a subform field, the new value is written into each matching entity
 *       of the subform's entity set.
 *
 */
public class UpdateAssignmentStatement extends StatementImpl {

	/**
	 * Key used to look up the current form's NView in the symbol table; the simple-assignment
	 * branch writes to that form.
	 */
	protected Long formId;

	/**
	 * Component of the current form whose referenced NView is the form whose rows get updated; it
	 * is read only in the subform branch.
	 */
	protected Long subFormCompId;

	/**
	 * Right-hand side used by executeUsingExpr; execute evaluates through
	 * evalExpression(referencer) instead.
	 */
	protected DelugeExpression rhsExpression;
	
	
    private static final Logger LOGGER = Logger.getLogger(UpdateAssignmentStatement.class.getName());
	
	protected UpdateAssignmentStatement() {
		super();
	}

	/**
	 * Creates an UpdateAssignmentStatement for a form or subform field.
	 * 
	 * @param statementTree	Parse Tree for the form update
	 * @param refVar		reference variable passed to the statement
	 * @param formId		form whose field is getting updated
	 * @param subFormCompId Component ID for subform
	 */
	public UpdateAssignmentStatement(CommonTree statementTree, String refVar, Long formId, Long subFormCompId) {
		super(statementTree, refVar);
		this.formId = formId ;
		this.subFormCompId = subFormCompId;
	}
	
	/**
	 * Expression-based form: lhsExpression goes to the parent, and rhsExpression is kept here for
	 * executeUsingExpr.
	 */
	public UpdateAssignmentStatement(DelugeExpression lhsExpression, DelugeExpression rhsExpression, String refVar, Long formId, Long subFormCompId, int lineNo) {
		super(lhsExpression, lineNo, refVar);
		this.formId = formId;
		this.subFormCompId = subFormCompId;
		this.rhsExpression = rhsExpression;
	}

	@Override
	public void execute(ExecutionReferencer referencer) {
		try {
			// The value is evaluated before the target is examined, so a failing right-hand side
			// is filed as error 105 before any field is written.
			Object value = evalExpression(referencer);
			CommonTree variableTree = (CommonTree)statementTree.getChild(0);
			ExternalInterface external = referencer.getExternal();
			
			// Stays false unless the value came from a LocalValueObject, and is passed to
			// updateGroupFieldEntity alongside the target's own isCurrentEntity.
			boolean isCurrentValue = false;
			
			NView currentNView = referencer.getSymbolTable().getNView(formId);
			
			//Local value objects are reduced to their PKs (group fields) or their lookup field values
			if ( value instanceof LocalValueObject ) {
				ValueInterface valObj = (ValueInterface) value;
				isCurrentValue = valObj.isCurrentEntity();
				value = valObj.getNViewComponent().isGroupField() ? valObj.getPKs() : valObj.getLookupFieldValues();
			}
			
			//Handle Left Hand Side Expression
			if ( variableTree.getType() == 191 || variableTree.getType() == 28 ) {
				// The target's first child names the fetched value object; that child's own first
				// child holds the subform field's component id as text, and an optional second
				// child can select a sub-field.
				CommonTree fetchDet = (CommonTree) variableTree.getChild(0);
				
				// The fetched value object must hold a list of Long PKs, and its isCurrentEntity
				// flag chooses which rows of the entity set are read for each PK.
				ValueInterface valObj = referencer.getWfResult().getValueObject(fetchDet.getText());
				boolean isCurrentEntity = valObj.isCurrentEntity();
				List<Long> pkList = (ArrayList<Long>)valObj.getValue();
				
				Long formCompID = Long.valueOf(fetchDet.getChild(0).getText());
				// subFormCompId must name a component of the current form that refers to another
				// form, and that form's app id and form id locate the runtime entity set.
				NView refForm = currentNView.getNViewCompDetail(subFormCompId).getRefNView();
				EntitySet refEntitySet = referencer.getRunTimeApp(refForm.getAppID()).getForm(refForm.getFormID()).getEntitySet();
				NViewComponent subFormComp = refForm.getNViewCompDetail(formCompID);
				
				// The conversion runs once, before the loop, so every row receives the same
				// converted value.
				if ( subFormComp != null ) {
					//Lookup values are resolved through the lookup entity; group fields take the first list element
					if ( subFormComp.isSingleSelectComponent() || subFormComp.isMultiSelectComponent() ) {
						value = external.updateLookupEntity(referencer.getRunTimeApp(), subFormComp, value, subFormComp.getColumnName());
					}
					else if ( subFormComp.isGroupField() ) {  
						// For example, the list [7, 9] becomes 7, an empty list becomes null, and
						// a value that is not a list is kept as it is.
						value = value instanceof List ? (((List) value).size() > 0 ? ((List)value).get(0) : null) : value ;
					}
				}
				if ( !pkList.isEmpty() ) {
					LOGGER.log(Level.SEVERE, "pksize check for subform iteration");
				}
				// A PK with no matching row is skipped without any error.
				for ( int ind = 0 ; ind < pkList.size() ; ind++ ) {
					Long pk = pkList.get(ind);
					Entity subFormEntity = refEntitySet.getEntity(pk, isCurrentEntity);
					if(subFormEntity != null) {
						if ( subFormComp.isGroupField() ) {
							// The row's current group PK, or null when the column is absent, is
							// passed to updateGroupFieldEntity, and the column then stores the PK
							// of the returned entity, or null if none is returned.
							Long groupPk = subFormEntity.hasColumn(subFormComp.getColumnName()) ? (Long)subFormEntity.getValue(subFormComp.getColumnName()) : null;
							NViewComponent subGroupComp = null;
							
							// A second child with token type 815 selects a component inside the
							// group, and the value is cast to suit that component; otherwise
							// subGroupComp stays null.
							if ( fetchDet.getChild(1) != null && fetchDet.getChild(1).getType() == 815 ) {
								Long subGroupCompID = Long.valueOf(fetchDet.getChild(1).getText());
								subGroupComp = subFormComp.getGroupComponent(subGroupCompID);
								value = DataTypesUtil.typecastBasedOnNViewComp(subGroupComp, value, referencer);
							}
							
							Entity groupEntity = external.updateGroupFieldEntity( subFormComp, subGroupComp, referencer.getRunTimeApp(), groupPk, isCurrentEntity, value, isCurrentValue );
							subFormEntity.addOrUpdateColumn(subFormComp.getColumnName(),  ( groupEntity != null ? groupEntity.getPK() :  null ));
						}
						else {
							// System lookup fields turn each user value into a user id, using the
							// target's optional second child as the sub-field name; every element
							// must be a String.
							if ( subFormComp.isSystemLookup() ) {
								String subFieldName = null;
								if ( fetchDet.getChildCount() > 1 ) {
									subFieldName = fetchDet.getChild(1).getText();
								}
								// A list is stored under the relation table name and a single
								// value under the column name.
								if ( value instanceof List ) {
									List valueList = new ArrayList<>();
									for ( int i = 0 ; i < ((List)value).size() ; i++ ) {
										valueList.add(external.getUserIdFromUserValue((String)((List)value).get(i), subFieldName, subFormComp.getComponentID()));
									}
									subFormEntity.addOrUpdateColumn(subFormComp.getRelTableName(), valueList);
								}
								else {
									subFormEntity.addOrUpdateColumn(subFormComp.getColumnName(), external.getUserIdFromUserValue((String)value, subFieldName, subFormComp.getComponentID()));
								}
							}
							else if ( subFormComp.isSingleSelectComponent() || subFormComp.isMultiSelectComponent() ) {
									// Select values were already resolved through
									// updateLookupEntity before the loop and are written under the
									// relation table name.
									subFormEntity.addOrUpdateColumn(subFormComp.getRelTableName(), value);
							}
							else if ( subFormComp.isFileBasedComponent() && value != null ) {
								Object stratusJson = external.getDelugeFileSource().getTempFileValue(value, subFormComp.getComponentType(), subFormComp.getComponentID());
								value = external.getDelugeFileSource().getZFSFilePathValue(stratusJson, subFormComp.getComponentType(), external.getSystemProperties().getAdminZuID());
								subFormEntity.addOrUpdateColumn(subFormComp.getColumnName(), value);
							}
							else {
								// Notes fields skip validation and are keyed by link name and
								// component id, so link "remarks" with id 42 gives the key
								// "remarks_42"; other fields are validated with a context label
								// that separates current subform rows from temp rows.
								if ( !subFormComp.isNotesComponent() ) {
									String context = isCurrentEntity ? "Sub form Data Assignment" : "Temp row Data Assignment";
									value = external.validateAndGetValue(subFormComp, value, true, false, context);
								}
								subFormEntity.addOrUpdateColumn( subFormComp.isNotesComponent() ? (subFormComp.getLinkName() + "_" + subFormComp.getComponentID()) : subFormComp.getColumnName() , value);
							}
						}
					}
				}
			}
			else {
				//Handle Simple Assignment like Approver = 11234
				LOGGER.log(Level.SEVERE, "UpdateAssignment case - not FEV or Fetch field :::: {0}", new Object[] {value});
				// For example, the list [1, 2] is written as a JSON array, while 11234 is cast to
				// the string "11234".
				if ( DataTypes.isList(value) ) {
					value = DataTypes.convertListToJSONArray((List)value);
				}
				else {
					value = (String)DataTypesUtil.typeCast(value, DataTypes.DelugeType.STRING, referencer);
				}
				// The form id comes from the NView found by formId.
				updateValue(currentNView.getFormID(), value, referencer);
			}
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Error while executing UpdateAssignmentStatement ::::",ex);
			fileError(ExecutionException.getInstance(105, "invalidStatementCause", "invalidUpdateStateDet", getLine(), ex), referencer);
		}
	}

	/**
	 * Mirrors execute, with four differences: the value comes from rhsExpression through a new
	 * ExecutionContext, and the subform branch is taken when leftExpression is a DotExpression.
	 * isReferenceID also replaces the token-type test for the group sub-component, and the simple
	 * branch calls updateValueUsingExpr.
	 */
	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) {
		try {
            ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
			Object value = evalExpression(rhsExpression, executionContext);
			ExternalInterface external = referencer.getExternal();
			
			boolean isCurrentValue = false;
			
			NView currentNView = referencer.getSymbolTable().getNView(formId);
			
			//Local value objects are reduced to their PKs (group fields) or their lookup field values
			if ( value instanceof LocalValueObject ) {
				ValueInterface valObj = (ValueInterface) value;
				isCurrentValue = valObj.isCurrentEntity();
				value = valObj.getNViewComponent().isGroupField() ? valObj.getPKs() : valObj.getLookupFieldValues();
			}
			
			//Handle Left Hand Side Expression
			if (leftExpression instanceof DotExpression) {
				DotExpression dotExpression = (DotExpression)leftExpression;
				DotExpression.Member fetchDet = dotExpression.getChild(0);

				ValueInterface valObj = referencer.getWfResult().getValueObject(fetchDet.getText());
				boolean isCurrentEntity = valObj.isCurrentEntity();
				List<Long> pkList = (ArrayList<Long>)valObj.getValue();

				Long formCompID = Long.valueOf(fetchDet.getChild(0).getText());
				NView refForm = currentNView.getNViewCompDetail(subFormCompId).getRefNView();
				EntitySet refEntitySet = referencer.getRunTimeApp(refForm.getAppID()).getForm(refForm.getFormID()).getEntitySet();
				NViewComponent subFormComp = refForm.getNViewCompDetail(formCompID);

				if ( subFormComp != null ) {
					//Lookup values are resolved through the lookup entity; group fields take the first list element
					if ( subFormComp.isSingleSelectComponent() || subFormComp.isMultiSelectComponent() ) {
						value = external.updateLookupEntity(referencer.getRunTimeApp(), subFormComp, value, subFormComp.getColumnName());
					}
					else if ( subFormComp.isGroupField() ) {
						value = value instanceof List ? (((List) value).size() > 0 ? ((List)value).get(0) : null) : value ;
					}
				}
				if ( !pkList.isEmpty() ) {
					LOGGER.log(Level.SEVERE, "pksize check for subform iteration");
				}
				// Rows are visited in the order the fetched PK list gives them, and rows that are
				// not found are skipped.
				for ( int ind = 0 ; ind < pkList.size() ; ind++ ) {
					Long pk = pkList.get(ind);
					Entity subFormEntity = refEntitySet.getEntity(pk, isCurrentEntity);
					if(subFormEntity != null) {
						if ( subFormComp.isGroupField() ) {
							Long groupPk = subFormEntity.hasColumn(subFormComp.getColumnName()) ? (Long)subFormEntity.getValue(subFormComp.getColumnName()) : null;
							NViewComponent subGroupComp = null;

							// isReferenceID here plays the role of the token type test in execute
							// for picking a component inside the group.
							if ( fetchDet.getChild(1) != null && fetchDet.getChild(1).isReferenceID() ) {
								Long subGroupCompID = Long.valueOf(fetchDet.getChild(1).getText());
								subGroupComp = subFormComp.getGroupComponent(subGroupCompID);
								value = DataTypesUtil.typecastBasedOnNViewComp(subGroupComp, value, referencer);
							}

							Entity groupEntity = external.updateGroupFieldEntity( subFormComp, subGroupComp, referencer.getRunTimeApp(), groupPk, isCurrentEntity, value, isCurrentValue );
							subFormEntity.addOrUpdateColumn(subFormComp.getColumnName(),  ( groupEntity != null ? groupEntity.getPK() :  null ));
						}
						else {
							if ( subFormComp.isSystemLookup() ) {
								String subFieldName = null;
								if ( fetchDet.getChildCount() > 1 ) {
									subFieldName = fetchDet.getChild(1).getText();
								}
								if ( value instanceof List ) {
									List valueList = new ArrayList<>();
									for ( int i = 0 ; i < ((List)value).size() ; i++ ) {
										valueList.add(external.getUserIdFromUserValue((String)((List)value).get(i), subFieldName, subFormComp.getComponentID()));
									}
									subFormEntity.addOrUpdateColumn(subFormComp.getRelTableName(), valueList);
								}
								else {
									subFormEntity.addOrUpdateColumn(subFormComp.getColumnName(), external.getUserIdFromUserValue((String)value, subFieldName, subFormComp.getComponentID()));
								}
							}
							else if ( subFormComp.isSingleSelectComponent() || subFormComp.isMultiSelectComponent() ) {
								subFormEntity.addOrUpdateColumn(subFormComp.getRelTableName(), value);
							}
							else if ( subFormComp.isFileBasedComponent() && value != null ) {
								Object stratusJson = external.getDelugeFileSource().getTempFileValue(value, subFormComp.getComponentType(), subFormComp.getComponentID());
								value = external.getDelugeFileSource().getZFSFilePathValue(stratusJson, subFormComp.getComponentType(), external.getSystemProperties().getAdminZuID());
								subFormEntity.addOrUpdateColumn(subFormComp.getColumnName(), value);
							}
							else {
								if ( !subFormComp.isNotesComponent() ) {
									String context = isCurrentEntity ? "Sub form Data Assignment" : "Temp row Data Assignment";
									value = external.validateAndGetValue(subFormComp, value, true, false, context);
								}
								subFormEntity.addOrUpdateColumn( subFormComp.isNotesComponent() ? (subFormComp.getLinkName() + "_" + subFormComp.getComponentID()) : subFormComp.getColumnName() , value);
							}
						}
					}
				}
			}
			else {
				//Handle Simple Assignment like Approver = 11234
				LOGGER.log(Level.SEVERE, "UpdateAssignment case - not FEV or Fetch field :::: {0}", new Object[] {value});
				if ( DataTypes.isList(value) ) {
					value = DataTypes.convertListToJSONArray((List)value);
				}
				else {
					value = (String)DataTypesUtil.typeCast(value, DataTypes.DelugeType.STRING, referencer);
				}
				updateValueUsingExpr(currentNView.getFormID(), value, referencer);
			}
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"Error while executing UpdateAssignmentStatement ::::",ex);
			// Errors report their line through getLineUsingExpr, since this path is built from
			// expressions rather than from a parse tree.
			fileError(ExecutionException.getInstance(105, "invalidStatementCause", "invalidUpdateStateDet", getLineUsingExpr(), ex), referencer);
		}
	}
}
