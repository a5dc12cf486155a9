/*
 * Executes an update on the record or records held by a referenced form variable, either from a
 * parsed statement tree (execute) or from left and right expressions (executeUsingExpr). Both
 * paths first try to build an update query and look up a subform component, then check the data
 * access restriction. They then pick one route: client assignment, validation assignment,
 * assignment on a record with a temporary key, or a bulk updateRecords call that uses the column
 * map. setClientUpdate and setSubFormComp must be called before execution for the first two routes
 * to apply.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.UpdateQuery;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class UpdateStatement extends StatementImpl
{
	//this hash map contains the update columns with compid as the key and values as the value to the key
	String refNViewVar;
	DelugeExpression rightExpr;
	HashMap<Long, Object> updateColumns ;
	/**
	 * Defaults to false, so the client and validation routes stay unreachable until
	 * setClientUpdate(true) is called.
	 */
	boolean isClientUpdate = Boolean.FALSE;
	Long formID;
	/**
	 * Both IDs stay null unless setSubFormComp is called, and any exception from the lookup that
	 * uses them is caught in execute.
	 */
	Long subFormCompID;
    private static final Logger LOGGER = Logger.getLogger(UpdateStatement.class.getName());

	
    protected UpdateStatement()
	{
        
	}
	
	/**
	 * Wraps one component value in a one-entry map, so formCompID 5 with val "x" gives {5="x"}.
	 */
	public static UpdateStatement getInstance(CommonTree statementTree, String refNViewVar, String variableName, Long formCompID, Object val)
    {
        HashMap<Long, Object> updateColumns = new HashMap<>();
        updateColumns.put(formCompID, val);
        return new UpdateStatement(statementTree, refNViewVar, variableName, updateColumns);
    }
	
	/**
	 * Builds the same one-entry map as the tree factory but keeps both expressions and the line
	 * number for executeUsingExpr.
	 */
	public static UpdateStatement getInstance(DelugeExpression left, DelugeExpression rightExpr, String refNViewVar, String variableName, Long formCompID, Object val, int lineNo)
    {
		HashMap<Long, Object> updateColumns = new HashMap<>();
        updateColumns.put(formCompID, val);
        return new UpdateStatement(left, rightExpr, refNViewVar, variableName, updateColumns, lineNo);
    }
	
	public UpdateStatement (CommonTree statementTree, String refNViewVar, String variableName, HashMap<Long, Object> updateColumns)
	{
		super(statementTree, variableName);
		this.updateColumns = updateColumns;
		this.refNViewVar = refNViewVar;
	}
	
	public UpdateStatement (DelugeExpression leftExpr, DelugeExpression rightExpr, String refNViewVar, String variableName, HashMap<Long, Object> updateColumns, int lineNo)
	{
		super(leftExpr,lineNo, variableName);
		this.updateColumns = updateColumns;
		this.refNViewVar = refNViewVar;
		this.rightExpr = rightExpr;
	}
	
	public void setClientUpdate(boolean isClientUpdateSt){
		this.isClientUpdate = isClientUpdateSt;
	}
	
	public void setSubFormComp(Long subFormCompID, Long formID) {
		this.formID = formID;
		this.subFormCompID = subFormCompID;
	}
	/**
	 * Returns the map held by this statement, not a copy, so a caller's changes affect later
	 * updates.
	 */
	public HashMap<Long, Object> getColumnsToBeUpdated()
	{
		return updateColumns;
	}
			
	@Override
	public void execute(ExecutionReferencer referencer)
	{

        UpdateQuery updateQuery=null;
        // If building the query throws, the error is only logged and updateQuery stays null, which
        // is what updateRecords then receives.
        if (hasQueryFormer()) {
            try {
                updateQuery = qryFormer.createUpdateQuery(referencer);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage());
            }
        }
        NViewComponent subFormComp = null;
        try {
            // A failed lookup is logged and leaves subFormComp null, so the client route passes a
            // null component ID.
            subFormComp = referencer.getSymbolTable().getNView(this.formID).getNViewCompDetail(this.subFormCompID);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
        }

		ValueInterface valObj = getValueObject(refNViewVar, referencer);
		NView refNView = getWFResult(referencer).getReferenceForm(refNViewVar);
		//To validate update restriction
        referencer.getExecutionRestrictions().validateDataAccessRestriction("UPDATESTATEMENT", statementTree.getLine());
        // Only an ArrayList value is treated as a key list, through an unchecked cast. Any other
        // value gives an empty list, which rules out the temporary-key route.
        ArrayList<Long> tempPKs = valObj.getValue() instanceof ArrayList ? (ArrayList<Long>) valObj.getValue() : new ArrayList<>();
		// Branch order matters: the client and validation routes win whenever isClientUpdate is
		// set, before the keys are inspected.
		if(referencer.getSystemProperties().isClientBasedAction() && isClientUpdate){
			ClientAssignmentStatement statementObj = new ClientAssignmentStatement(statementTree, refNViewVar, subFormComp != null ? subFormComp.getComponentID() : null);
			statementObj.setTransaction(getTransaction());
			statementObj.execute(referencer);
		}
        else if(referencer.getSystemProperties().isValidationBasedAction() && isClientUpdate){
			UpdateAssignmentStatement statementObj = new UpdateAssignmentStatement(statementTree, refNViewVar, this.formID, this.subFormCompID);
			statementObj.setTransaction(getTransaction());
			statementObj.execute(referencer);
		}else if(!tempPKs.isEmpty() && referencer.getRunTimeApp().getForm(refNView.getFormID()).getEntitySet().isTemporaryPK(tempPKs.get(0))){
			UpdateAssignmentStatement statementObj = new UpdateAssignmentStatement(statementTree, refNViewVar, valObj.getNViewComponent().getNView().getFormID(), valObj.getNViewComponent().getComponentID());
			statementObj.setTransaction(getTransaction());
			statementObj.execute(referencer);
		}else{
	        // The tree is passed and the expression is null here; executeUsingExpr passes them the
	        // other way round.
	        referencer.getQueryInterface().updateRecords(statementTree, null, refNViewVar, updateColumns, updateQuery, referencer);
		}
		// The base execute runs after whichever route was taken.
		super.execute(referencer);
	}

	/**
	 * Same route selection as execute, but each delegate receives the left and right expressions,
	 * and line numbers come from getLineUsingExpr.
	 */
	@Override
	public void executeUsingExpr(ExecutionReferencer referencer)
	{

		UpdateQuery updateQuery = null;
		if (hasQueryFormer()) {
			try {
				updateQuery = qryFormer.createUpdateQuery(referencer);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage());
			}
		}
		NViewComponent subFormComp = null;
		try {
			subFormComp = referencer.getSymbolTable().getNView(this.formID).getNViewCompDetail(this.subFormCompID);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
		}

		ValueInterface valObj = getValueObject(refNViewVar, referencer);
		NView refNView = getWFResult(referencer).getReferenceForm(refNViewVar);
		//To validate update restriction
		referencer.getExecutionRestrictions().validateDataAccessRestriction("UPDATESTATEMENT", getLineUsingExpr());
		ArrayList<Long> tempPKs = valObj.getValue() instanceof ArrayList ? (ArrayList<Long>) valObj.getValue() : new ArrayList<>();
		if(referencer.getSystemProperties().isClientBasedAction() && isClientUpdate){
			ClientAssignmentStatement statementObj = new ClientAssignmentStatement(leftExpression,rightExpr, refNViewVar, subFormComp != null ? subFormComp.getComponentID() : null, getLineUsingExpr());
			statementObj.setTransaction(getTransaction());
			statementObj.executeUsingExpr(referencer);
		}
		else if(referencer.getSystemProperties().isValidationBasedAction() && isClientUpdate){
			UpdateAssignmentStatement statementObj = new UpdateAssignmentStatement(leftExpression, rightExpr, refNViewVar, this.formID, this.subFormCompID, getLineUsingExpr());
			statementObj.setTransaction(getTransaction());
			statementObj.executeUsingExpr(referencer);
		}else if(!tempPKs.isEmpty() && referencer.getRunTimeApp().getForm(refNView.getFormID()).getEntitySet().isTemporaryPK(tempPKs.get(0))){
			UpdateAssignmentStatement statementObj = new UpdateAssignmentStatement(leftExpression, rightExpr, refNViewVar, valObj.getNViewComponent().getNView().getFormID(), valObj.getNViewComponent().getComponentID(), getLineUsingExpr());
			statementObj.setTransaction(getTransaction());
			statementObj.executeUsingExpr(referencer);
		}else{
			// Passes a null tree with the left expression so updateRecords works from the
			// expression.
			referencer.getQueryInterface().updateRecords(null, leftExpression, refNViewVar, updateColumns, updateQuery, referencer);
		}
		super.executeUsingExpr(referencer);
	}
	

}
