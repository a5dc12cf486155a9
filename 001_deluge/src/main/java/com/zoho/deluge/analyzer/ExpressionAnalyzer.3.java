package com.zoho.deluge.analyzer;

import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.livedata.ExternalValueObject;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.QueryFormer;
import com.zoho.deluge.statements.AssignmentStatement;
import com.zoho.deluge.statements.ClientAssignmentStatement;
import com.zoho.deluge.statements.ClientTask;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.statements.UpdateStatement;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;

public class ExpressionAnalyzer {

    private DelugeReferencer reference = null; 
     private static final Logger LOGGER = Logger.getLogger(ExpressionAnalyzer.class.getName());

    /**
     * Checks whether the expression tree contains a function call.
     */
    private Boolean hasFunction(CommonTree statement) {

        int exprType = statement.getType();

        // Token types 29 and 32 count as a function call themselves.
        if (exprType == 29 || exprType == 32) {
            return true;
        } else if (exprType == 12) {
            Boolean temp = false;
            for (int keyind = 0; keyind < statement.getChildCount(); keyind++) {
                CommonTree keyValuePair = (CommonTree) statement.getChild(keyind);
                if (hasFunction((CommonTree) keyValuePair.getChild(0)) || hasFunction((CommonTree) keyValuePair.getChild(1)) || temp) {
                    return true;
                }
            }
        } else if (exprType == 11) {
            Boolean temp = false;
            for (int eleind = 0; eleind < statement.getChildCount(); eleind++) {
                if (hasFunction((CommonTree) statement.getChild(eleind)) || temp) {
                    return true;
                }
            }
        } else if (exprType == 138) {
            CommonTree listtree = (CommonTree) statement.getChild(0);
            if (listtree.getChildCount() == 1) {
                return hasFunction((CommonTree) listtree.getChild(0));
            }
        } else if(statement.getChildCount() == 2){
            return hasFunction((CommonTree) statement.getChild(0)) || hasFunction((CommonTree) statement.getChild(1));
        }
        return false;
    }
    
   
    /**
     * Analyses the statement tree of ClientAction subform task or validation task
     * @param statementTree
     * 
     * */
    public void analyzeClientUpdateStatement(CommonTree statementTree, NViewComponent nviewComp, String refVarName) {

        DelugeStatement statementObj = null;

        // A null referral list means nothing is marked.
        List<DelugeStatement> qryObjects = getTreeStack().getReferalQuyerObjects(refVarName);
        if (qryObjects != null) {
            for (int statementInd = 0; statementInd < qryObjects.size(); statementInd++) {

                statementObj = qryObjects.get(statementInd);
                // Statements are only changed for subform components. Update statements are marked
                // as client updates only in client-based or validation-based actions.
                if (nviewComp.isSubForm()) {
                    if (statementObj instanceof UpdateStatement && (reference.getSystemProp().isClientBasedAction() || reference.getSystemProp().isValidationBasedAction())) {
                        ((UpdateStatement) statementObj).setClientUpdate(true);
                        ((UpdateStatement) statementObj).setSubFormComp(nviewComp.getComponentID(), nviewComp.getNView().getFormID());
                    } else if (statementObj instanceof ClientTask) {
                        ((ClientTask) statementObj).setFormCompID(nviewComp.getComponentID());
                    }
                }
            }
        }
    }
    
    /**
     * Analyses the statement tree and returns the DelugeStatement Object
     *
     * @param statement - Tree part of the statement
     * @return statementObj -
     */
    public DelugeStatement analyzeUpdateStatement(CommonTree statement) throws Exception {
        
        
        // The right-hand expression is analysed first, on every path, including the early returns
        // below.
        CommonTree exprTree = (CommonTree) statement.getChild(1);        
        analyzeExpression(exprTree);            
        CommonTree fetchDet = (CommonTree) statement.getChild(0);
        String refFetch = "this";
        Long formCompID = null;
       
         Long compID = null;
         boolean isrefFetchFCID = false;
        // Token types 28 and 191 wrap the real target. From here on fetchDet is the inner node,
        // which is what setChild and toString use later.
        if (fetchDet.getType() == 28 || fetchDet.getType() == 191) {
            fetchDet = (CommonTree) fetchDet.getChild(0);
            if (fetchDet.getType() == 815) {
                isrefFetchFCID = true;
                compID = Long.valueOf(fetchDet.getText());
            }
            
           
            refFetch = fetchDet.getText();
            CommonTree fetchSubTree = (CommonTree) fetchDet.getChild(0);
            // When the target's first child has token type 815, its text is parsed as the form
            // component ID. The direct and sub paths are equal unless a second type-815 child
            // exists. For example, children "5" and "9" give direct 5 and sub 9, while "5" alone
            // gives 5 and 5.
            if (fetchSubTree.getType() == 815) {
                formCompID = Long.valueOf(fetchSubTree.getText());
                Long directPath = formCompID;
                Long subPath = directPath;
                if (fetchDet.getChild(1) != null && fetchDet.getChild(1).getType() == 815) {
                    subPath = Long.valueOf(fetchDet.getChild(1).getText());
                }
                getTreeStack().addDirectReferrals(refFetch, directPath, subPath);
            } else {
                if (reference.getSystemProp().isClientBasedAction()) {
                    // This writes the unwrapped inner node back into the statement tree as its
                    // left child, so the ClientAssignmentStatement and any later reader of this
                    // tree see the inner node, not the wrapper.
                    statement.setChild(0, fetchDet);
                    return new ClientAssignmentStatement(statement, fetchDet.getText());
                } else if (refFetch.equalsIgnoreCase("THIS") || refFetch.equalsIgnoreCase("THISAPP")) {
                    if (fetchSubTree.getText().equalsIgnoreCase("VARIABLES")) {
                        return new AssignmentStatement(statement, null);
                    }
                }
            }

            // For a group or users field on the current form, the target is treated as "this" and
            // compID replaces any formCompID set above.
            if (isrefFetchFCID && reference.getNView() != null && (reference.getNView().getNViewCompDetail(compID).isGroupField() || reference.getNView().getNViewCompDetail(compID).isUsersField())) {
                refFetch = "this";
                formCompID = compID;
            }
        } else if (fetchDet.getType() == 815) {
            formCompID = Long.valueOf(fetchDet.getText());
            // A special variable returns early with an AssignmentStatement registered under the
            // right-hand text. It never reaches addReferral or gets a QueryFormer.
            if (reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable(formCompID)) {
                DelugeStatement assignState = new AssignmentStatement(statement, fetchDet.getText());
                getTreeStack().addReferralQueryObjects(exprTree.getText(), assignState);
                if (exprTree.getType() == 48) {
                    iterateReferrals(fetchDet.getText(), null, false, assignState);
                }
                return assignState;
            }

        }

        // "row" is compared case-sensitively, unlike THIS, and is only special for subform
        // actions.
        if (refFetch.equals("row") && reference.getSystemProp().isSubFormAction()) {
            ValueInterface valObj = getWorkflowResult().getValueObject(refFetch);
            Long formCompId = this.getWfAnalyzer().getNView().getNViewCompDetail(valObj.getFormCompName()).getComponentID();
            return new ClientAssignmentStatement(statement, refFetch, formCompId);
        } else if (compID != null && getWfAnalyzer().getNView().hasNViewComp(compID) && getWfAnalyzer().getNView().getNViewCompDetail(compID).isSubForm()) {
            NViewComponent nviewComp = getWfAnalyzer().getNView().getNViewCompDetail(compID);
            NViewComponent subFormComp = nviewComp.getRefNView().getNViewCompDetail(formCompID);
            return new ClientAssignmentStatement(statement, subFormComp.getLinkName(), nviewComp.getComponentID());
        } else if (reference.getSystemProp().isValidationBasedAction() && compID != null && getWfAnalyzer().getNView().hasNViewComp(compID) && (this.getWfAnalyzer().getNView().getNViewCompDetail(compID).isGroupField() || this.getWfAnalyzer().getNView().getNViewCompDetail(compID).isUsersField())) {
           
            // In a validation action, a users field becomes a plain assignment keyed by the target
            // node's text form. A group field becomes a client assignment keyed by its component
            // ID.
            if(this.getWfAnalyzer().getNView().getNViewCompDetail(compID).isUsersField()) 
                return new AssignmentStatement(statement, fetchDet.toString());
            NViewComponent nviewComp = getWfAnalyzer().getNView().getNViewCompDetail(compID);
            return new ClientAssignmentStatement(statement, nviewComp.getComponentID().toString(), nviewComp.getComponentID());
        }
         // String concatenation turns a null formCompID into the text "null" here, while the Long
         // argument stays null.
         UpdateStatement updStatement = UpdateStatement.getInstance(statement, refFetch, formCompID + "", formCompID, statement.getChild(1));

        NView refNView = null;
        // The form to query is the current form for "this", or else the reference form of a
        // workflow variable with that name. With neither, no QueryFormer is set.
        if(refFetch.equals("this") && reference.getNView() != null) {
            refNView = reference.getNView();
        } else if(getTreeStack().getWorkflowStack().hasVariable(refFetch)) {
            ValueInterface valObj = getTreeStack().getWorkflowStack().getValueObject(refFetch);
            refNView = valObj.getReferenceForm();
        }
        if (refNView != null) {
            NViewComponent nviewComp = refNView.getNViewCompDetail(formCompID);
            if (nviewComp != null) {
                // A lookup without a relation table makes the update target the lookup's
                // referenced form. This is logged at SEVERE on every such statement.
                if (nviewComp.isLookup() && nviewComp.getRelTableName() == null) {
                    LOGGER.log(Level.SEVERE, "isLookup without a relTableName: {0}", nviewComp.getLinkName());
                    refNView = nviewComp.getRefNView();
                } 
            }

            
            // refNView is tested again because it may have been replaced by the lookup's
            // referenced form just above.
            QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.UPDATE, refNView!= null ? refNView.getFormID() : null);
            updStatement.setQueryFormer(qryFormer);            
        }
        // Only statements reaching the update path are registered here; every early return skips
        // this.
        addReferral(refFetch, updStatement);
        return updStatement;
    }
    
    /**
     * Analyses the statement tree and returns the DelugeStatement Object
     *
     * @param statement - Tree part of the statement
     * @return statementObj -
     */
    public DelugeStatement analyzeUpdateStatementForExpr(CommonTree statement) throws Exception {
        
        
        // Makes the same decisions as analyzeUpdateStatement, but builds statements from converted
        // left and right expressions and keeps the source line.
        CommonTree exprTree = (CommonTree) statement.getChild(1);        
        analyzeExpression(exprTree);            
        CommonTree fetchDet = (CommonTree) statement.getChild(0);
        String refFetch = "this";
        Long formCompID = null;
       
         Long compID = null;
         boolean isrefFetchFCID = false;
        if (fetchDet.getType() == 28 || fetchDet.getType() == 191) {
            fetchDet = (CommonTree) fetchDet.getChild(0);
            if (fetchDet.getType() == 815) {
                isrefFetchFCID = true;
                compID = Long.valueOf(fetchDet.getText());
            }
            
           
            refFetch = fetchDet.getText();
            CommonTree fetchSubTree = (CommonTree) fetchDet.getChild(0);
            if (fetchSubTree.getType() == 815) {
                formCompID = Long.valueOf(fetchSubTree.getText());
                Long directPath = formCompID;
                Long subPath = directPath;
                if (fetchDet.getChild(1) != null && fetchDet.getChild(1).getType() == 815) {
                    subPath = Long.valueOf(fetchDet.getChild(1).getText());
                }
                getTreeStack().addDirectReferrals(refFetch, directPath, subPath);
            } else {
                if (reference.getSystemProp().isClientBasedAction()) {                    
                    statement.setChild(0, fetchDet);
                    
                    // The left expression is converted only after the tree was rewritten above, so
                    // it is built from the unwrapped inner node.
                    DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0), reference);
                    DelugeExpression rightExpr =  TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1), reference);
                    return new ClientAssignmentStatement(leftExpr, rightExpr, fetchDet.getText(), statement.getLine());
                } else if (refFetch.equalsIgnoreCase("THIS") || refFetch.equalsIgnoreCase("THISAPP")) {
                    if (fetchSubTree.getText().equalsIgnoreCase("VARIABLES")) {
                       DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0), reference);
                    DelugeExpression rightExpr =  TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1), reference);
                        return new AssignmentStatement(leftExpr, rightExpr, null, statement.getLine());
                    }
                }
            }

            if (isrefFetchFCID && reference.getNView() != null && (reference.getNView().getNViewCompDetail(compID).isGroupField() || reference.getNView().getNViewCompDetail(compID).isUsersField())) {
                refFetch = "this";
                formCompID = compID;
            }
        } else if (fetchDet.getType() == 815) {
            formCompID = Long.valueOf(fetchDet.getText());
            if (reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable(formCompID)) {
                

                DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0), reference);
                    DelugeExpression rightExpr =  TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1), reference);
                DelugeStatement assignState = new AssignmentStatement(leftExpr, rightExpr, fetchDet.getText(), statement.getLine());
                getTreeStack().addReferralQueryObjects(exprTree.getText(), assignState);
                if (exprTree.getType() == 48) {
                    iterateReferrals(fetchDet.getText(), null, false, assignState);
                }
                return assignState;
            }

        }

        if (refFetch.equals("row") && reference.getSystemProp().isSubFormAction()) {
            ValueInterface valObj = getWorkflowResult().getValueObject(refFetch);
             DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0), reference);
                    DelugeExpression rightExpr =  TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1), reference);
            Long formCompId = this.getWfAnalyzer().getNView().getNViewCompDetail(valObj.getFormCompName()).getComponentID();
            return new ClientAssignmentStatement(leftExpr, rightExpr, refFetch, formCompId, statement.getLine());
        } else if (compID != null && getWfAnalyzer().getNView().hasNViewComp(compID) && getWfAnalyzer().getNView().getNViewCompDetail(compID).isSubForm()) {
            NViewComponent nviewComp = getWfAnalyzer().getNView().getNViewCompDetail(compID);
            NViewComponent subFormComp = nviewComp.getRefNView().getNViewCompDetail(formCompID);
                            DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0), reference);
                   DelugeExpression rightExpr =  TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1), reference);
            
            // Unlike the tree-based variant, the subform field is keyed by its component ID string
            // rather than its link name.
            return new ClientAssignmentStatement(leftExpr, rightExpr, subFormComp.getComponentID().toString(), nviewComp.getComponentID(), statement.getLine());
        } else if (reference.getSystemProp().isValidationBasedAction() && compID != null && getWfAnalyzer().getNView().hasNViewComp(compID) && (this.getWfAnalyzer().getNView().getNViewCompDetail(compID).isGroupField() || this.getWfAnalyzer().getNView().getNViewCompDetail(compID).isUsersField())) {
            DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0), reference);
            DelugeExpression rightExpr =  TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1), reference);
            
            if(this.getWfAnalyzer().getNView().getNViewCompDetail(compID).isUsersField()) 
                return new AssignmentStatement(leftExpr, rightExpr, fetchDet.toString(), statement.getLine());
            NViewComponent nviewComp = getWfAnalyzer().getNView().getNViewCompDetail(compID);
            return new ClientAssignmentStatement(leftExpr, rightExpr, nviewComp.getComponentID().toString(), nviewComp.getComponentID(), statement.getLine());
        }
        DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0), reference);
            DelugeExpression rightExpr =  TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1), reference);
         // rightExpr is passed twice, as the value and in the position where the tree-based
         // variant passes the tree's second child.
         UpdateStatement updStatement = UpdateStatement.getInstance(leftExpr, rightExpr, refFetch, formCompID + "", formCompID, rightExpr, statement.getLine());

        NView refNView = null;
        if(refFetch.equals("this") && reference.getNView() != null) {
            refNView = reference.getNView();
        } else if(getTreeStack().getWorkflowStack().hasVariable(refFetch)) {
            ValueInterface valObj = getTreeStack().getWorkflowStack().getValueObject(refFetch);
            refNView = valObj.getReferenceForm();
        }
        if (refNView != null) {
            NViewComponent nviewComp = refNView.getNViewCompDetail(formCompID);
            if (nviewComp != null) {
                if (nviewComp.isLookup() && nviewComp.getRelTableName() == null) {
                    LOGGER.log(Level.SEVERE, "isLookup without a relTableName: {0}", nviewComp.getLinkName());
                    refNView = nviewComp.getRefNView();
                } 
            }

            
            QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.UPDATE, refNView!= null ? refNView.getFormID() : null);
            updStatement.setQueryFormer(qryFormer);            
        }
        addReferral(refFetch, updStatement);
        return updStatement;
    }

    private boolean isExistingNViewVariable(Long formId, String variableName) {
        if(getTreeStack().getWorkflowStack().hasVariable(variableName)) {
               ValueInterface vobj = getTreeStack().getWorkflowStack().getValueObject(variableName);
               // Returns false only when the variable exists and is an NView or external value
               // whose reference form has this form ID. A missing variable returns true.
               if((vobj.isNView() && vobj.getReferenceForm() != null && vobj.getReferenceForm().getFormID().equals(formId)) || vobj instanceof ExternalValueObject && (vobj.getReferenceForm() != null && vobj.getReferenceForm().getFormID().equals(formId))) {
                   return false;
               }                    
          } 
        return true;
    }

    private com.zoho.deluge.statements.SelectStatement analyzeSelectStatement(CommonTree statement) {
        String variableName = statement.getChild(0).getText();
        // A select is analysed only when its variable is referenced, locally referenced or used by
        // an aggregate task. Otherwise it is recorded as unused.
        if(getTreeStack().hasReferral(variableName) || getTreeStack().hasLocalReference(variableName) || getTreeStack().hasAggregateTask(variableName)) {
        try {
            CommonTree exprTree = (CommonTree) statement.getChild(1);
            CommonTree doStatement = (CommonTree) exprTree.getFirstChildWithType(26);
            Long formID = Long.valueOf(doStatement.getChild(0).getText());
            NView refForm = reference.getSymbolTable().getNView(formID);
          
            ValueInterface valObj = LocalValueObject.getInstance(refForm);

             // The variable is rebound to a fresh local value unless it already refers to this
             // same form.
             if (isExistingNViewVariable(formID,variableName)) {
                getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
             }
            
            
            CommonTree criteriaTree = (CommonTree) doStatement.getFirstChildWithType(8);
            CommonTree sortAndRangeTree = (CommonTree) exprTree.getFirstChildWithType(39);
            CommonTree sortTree = null;
            CommonTree rangeTree = null;
            if (sortAndRangeTree != null) {
                sortTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(40);
                rangeTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(41);
                if (rangeTree != null) {
                    // A range always has a from expression, but the to expression is optional.
                    CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
                    analyzeExpression((CommonTree) fromTree.getChild(0));
                    CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
                    if (toTree != null) {
                        analyzeExpression((CommonTree) toTree.getChild(0));
                    }
                }
            }
          
            com.zoho.deluge.statements.SelectStatement fetchState = new com.zoho.deluge.statements.SelectStatement(statement, variableName, criteriaTree, sortTree, rangeTree);
            
             QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, refForm!= null ? refForm.getFormID() : null);            
            analyzeCriteria(criteriaTree);
            fetchState.setQueryFormer(qryFormer);
            
            // When iterateReferrals reports the select is not needed, the statement is dropped.
            // The variable binding made above stays.
            boolean isStatementNeed =iterateReferrals(variableName, qryFormer, false, null);
            if(!isStatementNeed)
            {
                return null;
            }
            return fetchState;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE," Select Statement Analyzer issue :: ",ex);
            return null;
        }
       }
       else
       {
           getTreeStack().addToNotUsedVariables(variableName);
           return null;
       }
    }
}
