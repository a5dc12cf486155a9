package com.zoho.deluge.analyzer;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.Transaction;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.QueryFormer;
import com.zoho.deluge.statements.BlockStatement;
import com.zoho.deluge.statements.InsertStatement;
import com.zoho.deluge.statements.ListIterator;
import com.zoho.deluge.statements.RecordIterator;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

/**
 * Turns parsed statement trees into executable statement objects, resolving form and field IDs
 * through the symbol table held by reference.
 */
public class ExpressionAnalyzer {

    private DelugeReferencer reference = null;

    private static final Logger LOGGER = Logger.getLogger(ExpressionAnalyzer.class.getName());

    /**
     * Builds an InsertStatement whose field values stay as parse trees. A group field addressed
     * through a sub-child is keyed by the sub ID, and groupFormComps maps it back: group 10 with
     * sub 11 gives formComps {11: tree} and groupFormComps {11: 10}. A field assigned twice keeps
     * its last value.
     */
    public InsertStatement analyzeInsertStatement(String variableName, CommonTree statement) {
        InsertStatement instStatement = null;
        try {
            // The first child must parse as a Long; if it does not, the generic catch below logs
            // it and the method returns null.
            Long formID = Long.valueOf(statement.getChild(0).getText());
            NView refForm = reference.getSymbolTable().getNView(formID);
            // A form ID absent from the symbol table still yields a QueryFormer, built with a null
            // form ID.
            QueryFormer insertQueryFormer = new QueryFormer(QueryFormer.QueryType.INSERT, refForm != null ? refForm.getFormID() : null);
            CommonTree fields = (CommonTree) statement.getFirstChildWithType(16);
            HashMap<Long, Object> formComps = new HashMap<>();
            HashMap<Long, Long> groupFormComps = new HashMap<>();
            for (int fieldCnt = 0; fieldCnt < fields.getChildCount(); fieldCnt++) {
                CommonTree fieldTree = (CommonTree) fields.getChild(fieldCnt);
                // Each field's first child must be of type 815; any other type raises an
                // ExecutionException carrying the field's line, which the catch below passes on.
                if (fieldTree.getChild(0).getType() != 815) {
                    throw ExecutionException.getInstance(100, "dataTypError", "fieldNotPresentCause", fieldTree.getLine());
                }
                Long formCompID = Long.valueOf(fieldTree.getChild(0).getText());
                CommonTree valTree = (CommonTree) fieldTree.getChild(1);
                analyzeExpression(valTree);
                // Child 1 is read again after analysis, so that a node analysis put in its place
                // in the parent is the one stored, not the detached original.
                valTree = (CommonTree) fieldTree.getChild(1);
                // A sub-child changes the key only for group fields; a plain field with a
                // sub-child keeps its own ID.
                if (refForm.getNViewCompDetail(formCompID).isGroupField() && fieldTree.getChild(0).getChild(0) != null) {
                    Long subVarID = Long.valueOf(fieldTree.getChild(0).getChild(0).getText());
                    groupFormComps.put(subVarID, formCompID);
                    formCompID = subVarID;
                }
                formComps.put(formCompID, valTree);
            }
            instStatement = new InsertStatement(statement, formID, formComps, variableName, groupFormComps);
            instStatement.setQueryFormer(insertQueryFormer);
        } catch (ExecutionException eex) {
            throw eex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in analyzeInsertStatement", ex);
        }
        return instStatement;
    }

    /**
     * Same walk as analyzeInsertStatement, but each value is converted to a DelugeExpression, and
     * the statement keeps only the line number, not the tree.
     */
    public InsertStatement analyzeInsertStatementForExpr(String variableName, CommonTree statement) {
        InsertStatement instStatement = null;
        try {
            Long formID = Long.valueOf(statement.getChild(0).getText());
            NView refForm = reference.getSymbolTable().getNView(formID);
            QueryFormer insertQueryFormer = new QueryFormer(QueryFormer.QueryType.INSERT, refForm != null ? refForm.getFormID() : null);
            CommonTree fields = (CommonTree) statement.getFirstChildWithType(16);
            HashMap<Long, Object> formComps = new HashMap<>();
            HashMap<Long, Long> groupFormComps = new HashMap<>();
            for (int fieldCnt = 0; fieldCnt < fields.getChildCount(); fieldCnt++) {
                CommonTree fieldTree = (CommonTree) fields.getChild(fieldCnt);
                if (fieldTree.getChild(0).getType() != 815) {
                    throw ExecutionException.getInstance(100, "dataTypError", "fieldNotPresentCause", fieldTree.getLine());
                }
                Long formCompID = Long.valueOf(fieldTree.getChild(0).getText());
                CommonTree valTree = (CommonTree) fieldTree.getChild(1);
                analyzeExpression(valTree);
                valTree = (CommonTree) fieldTree.getChild(1);
                if (refForm.getNViewCompDetail(formCompID).isGroupField() && fieldTree.getChild(0).getChild(0) != null) {
                    Long subVarID = Long.valueOf(fieldTree.getChild(0).getChild(0).getText());
                    groupFormComps.put(subVarID, formCompID);
                    formCompID = subVarID;
                }
                // Conversion must use the re-read valTree, not the tree that existed before
                // analysis.
                formComps.put(formCompID, TreeToExpressionConverter.convertToExpression(valTree, reference));
            }
            instStatement = new InsertStatement(formID, formComps, variableName, groupFormComps, statement.getLine());
            instStatement.setQueryFormer(insertQueryFormer);
        } catch (ExecutionException eex) {
            throw eex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in analyzeInsertStatementForExpr", ex);
        }
        return instStatement;
    }

    /**
     * v1 variant with no groupFormComps: sub-field values nest under their group ID, so group 10
     * with subs 11 and 12 gives {10: {11: t1, 12: t2}}. A group field without a sub-child is
     * stored directly under its own ID.
     */
    public com.zoho.deluge.v1.statements.InsertStatement analyzeCPAInsertStatement(String variableName, CommonTree statement) {
        com.zoho.deluge.v1.statements.InsertStatement instStatement = null;
        try {
            Long formID = Long.valueOf(statement.getChild(0).getText());
            NView refForm = reference.getSymbolTable().getNView(formID);
            QueryFormer insertQueryFormer = new QueryFormer(QueryFormer.QueryType.INSERT, refForm != null ? refForm.getFormID() : null);
            CommonTree fields = (CommonTree) statement.getFirstChildWithType(16);
            HashMap<Long, Object> formComps = new HashMap<>();
            new HashMap<>();
            for (int fieldCnt = 0; fieldCnt < fields.getChildCount(); fieldCnt++) {
                CommonTree fieldTree = (CommonTree) fields.getChild(fieldCnt);
                if (fieldTree.getChild(0).getType() != 815) {
                    throw ExecutionException.getInstance(100, "dataTypError", "fieldNotPresentCause", fieldTree.getLine());
                }
                Long formCompID = Long.valueOf(fieldTree.getChild(0).getText());
                CommonTree valTree = (CommonTree) fieldTree.getChild(1);
                analyzeExpression(valTree);
                valTree = (CommonTree) fieldTree.getChild(1);
                if (refForm.getNViewCompDetail(formCompID).isGroupField()) {
                    if (fieldTree.getChild(0).getChild(0) != null) {
                        // The map left by an earlier sub-field of the same group is reused, so
                        // several sub-fields accumulate under one key.
                        HashMap<Long, Object> hashVal = formComps.get(formCompID) == null ? new HashMap<>() : (HashMap<Long, Object>) formComps.get(formCompID);
                        Long subVarID = Long.valueOf(fieldTree.getChild(0).getChild(0).getText());
                        hashVal.put(subVarID, valTree);
                        formComps.put(formCompID, hashVal);
                    } else {
                        formComps.put(formCompID, valTree);
                    }
                } else {
                    formComps.put(formCompID, valTree);
                }
            }
            instStatement = new com.zoho.deluge.v1.statements.InsertStatement(statement, formID, formComps, variableName);
            instStatement.setQueryFormer(insertQueryFormer);
        } catch (ExecutionException eex) {
            throw eex;
        } catch (Exception ex) {
            // Other failures are logged at INFO with the message only, without the stack trace,
            // and null is returned.
            LOGGER.log(Level.INFO, ex.getMessage());
        }
        return instStatement;
    }

    /**
     * Expression form of analyzeCPAInsertStatement, with the same nesting rule, storing
     * DelugeExpression values.
     */
    public com.zoho.deluge.v1.statements.InsertStatement analyzeCPAInsertStatementForExpr(String variableName, CommonTree statement) {
        com.zoho.deluge.v1.statements.InsertStatement instStatement = null;
        try {
            Long formID = Long.valueOf(statement.getChild(0).getText());
            NView refForm = reference.getSymbolTable().getNView(formID);
            QueryFormer insertQueryFormer = new QueryFormer(QueryFormer.QueryType.INSERT, refForm != null ? refForm.getFormID() : null);
            CommonTree fields = (CommonTree) statement.getFirstChildWithType(16);
            HashMap<Long, Object> formComps = new HashMap<>();
            new HashMap<>();
            for (int fieldCnt = 0; fieldCnt < fields.getChildCount(); fieldCnt++) {
                CommonTree fieldTree = (CommonTree) fields.getChild(fieldCnt);
                if (fieldTree.getChild(0).getType() != 815) {
                    throw ExecutionException.getInstance(100, "dataTypError", "fieldNotPresentCause", fieldTree.getLine());
                }
                Long formCompID = Long.valueOf(fieldTree.getChild(0).getText());
                CommonTree valTree = (CommonTree) fieldTree.getChild(1);
                analyzeExpression(valTree);
                valTree = (CommonTree) fieldTree.getChild(1);
                // Converted once before branching, so the same expression object goes into
                // whichever slot applies.
                DelugeExpression valExpression = TreeToExpressionConverter.convertToExpression(valTree, reference);
                if (refForm.getNViewCompDetail(formCompID).isGroupField()) {
                    if (fieldTree.getChild(0).getChild(0) != null) {
                        HashMap<Long, Object> hashVal = formComps.get(formCompID) == null ? new HashMap<>() : (HashMap<Long, Object>) formComps.get(formCompID);
                        Long subVarID = Long.valueOf(fieldTree.getChild(0).getChild(0).getText());
                        hashVal.put(subVarID, valExpression);
                        formComps.put(formCompID, hashVal);
                    } else {
                        formComps.put(formCompID, valExpression);
                    }
                } else {
                    formComps.put(formCompID, valExpression);
                }
            }
            instStatement = new com.zoho.deluge.v1.statements.InsertStatement(formID, formComps, variableName, statement.getLine());
            instStatement.setQueryFormer(insertQueryFormer);
        } catch (ExecutionException eex) {
            throw eex;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage());
        }
        return instStatement;
    }

    /**
     * Picks a ListIterator or RecordIterator from the type of the iterated expression, registers
     * the loop variable with its form, and attaches the analyzed body as a transaction layer.
     */
    public BlockStatement analyzeRecordIterator(CommonTree statementTree) {
        CommonTree iterDetails = (CommonTree) statementTree.getChild(0);
        // This call is outside the try, so its failures propagate. Failures after it,
        // ExecutionException included, are logged and null is returned.
        analyzeExpression(iterDetails);
        String variableName = iterDetails.getChild(0).getText();
        BlockStatement blockStatement = null;
        try {
            // The body is analyzed before any branch below registers the loop variable and calls
            // iterateReferrals; keep that order.
            CommonTree childStatementsTree = (CommonTree) statementTree.getFirstChildWithType(6);
            Transaction transaction = null;
            if (childStatementsTree != null) {
                transaction = getWfAnalyzer().analyzeTree(childStatementsTree, true);
            }
            int appliedExprType = iterDetails.getChild(1).getType();
            if (appliedExprType == 815) {
                Long formID = Long.valueOf(iterDetails.getChild(1).getText());
                // The special-variable check comes first, so an ID that is also a special variable
                // is iterated as a list of its special value.
                if (reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable(formID)) {
                    ListIterator listIterator = new ListIterator(statementTree, variableName);
                    Object value = reference.getSpecialVariableFactory().getSpecialVariable(formID).getSpecialValue();
                    ValueInterface valObj = new LocalValueObject(value);
                    getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
                    iterateReferrals(variableName, null, true, null);
                    blockStatement = listIterator;
                } else if ((reference.getNView() != null && reference.getNView().hasNViewComp(formID)) || reference.getSymbolTable().getNView(formID) == null) {
                    // && binds tighter than ||, so the else branch runs only when the action is
                    // client or validation based, the ID is a component of the view, and that
                    // component is a subform.
                    if (!reference.getSystemProp().isClientBasedAction() && !reference.getSystemProp().isValidationBasedAction() || !reference.getNView().hasNViewComp(formID) || !reference.getNView().getNViewCompDetail(formID).isSubForm()) {
                        ListIterator listIterator = new ListIterator(statementTree, variableName);
                        blockStatement = listIterator;
                        if (reference.getNView() != null && reference.getNView().hasNViewComp(formID)) {
                            NViewComponent nviewComp = reference.getNView().getNViewCompDetail(formID);
                            if (nviewComp.isLookup()) {
                                NView refForm = nviewComp.getRefNView();
                                ValueInterface valObj = LocalValueObject.getInstance(refForm);
                                valObj.setFormCompName(nviewComp.getLinkName());
                                getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
                                QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, refForm != null ? refForm.getFormID() : null);
                                iterateReferrals(variableName, qryFormer, true, null);
                            }
                        }
                        // The referral is keyed by the raw text of child 1.
                        addReferral(iterDetails.getChild(1).getText(), listIterator);
                    } else {
                        ListIterator listIterator = new ListIterator(statementTree, variableName);
                        NViewComponent nviewComp = reference.getNView().getNViewCompDetail(formID);
                        NView refForm = nviewComp.getRefNView();
                        ValueInterface valObj = LocalValueObject.getInstance(refForm);
                        valObj.setFormCompName(nviewComp.getLinkName());
                        getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
                        blockStatement = listIterator;
                        QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, refForm != null ? refForm.getFormID() : null);
                        listIterator.setQueryFormer(qryFormer);
                        iterateReferrals(variableName, qryFormer, true, null);
                        // Only this client or validation subform path gives the list iterator a
                        // QueryFormer and analyzes client updates.
                        analyzeClientUpdateStatement(statementTree, nviewComp, variableName);
                        addReferral(iterDetails.getChild(1).getText(), listIterator);
                    }
                } else {
                    // Otherwise the ID names a form in the symbol table, and its records are
                    // iterated.
                    RecordIterator recIterator = new RecordIterator(statementTree, variableName);
                    NView refForm = reference.getSymbolTable().getNView(formID);
                    ValueInterface valObj = LocalValueObject.getInstance(refForm);
                    getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
                    QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, refForm != null ? refForm.getFormID() : null);
                    recIterator.setQueryFormer(qryFormer);
                    iterateReferrals(variableName, qryFormer, true, null);
                    blockStatement = recIterator;
                }
            } else if (appliedExprType == 19) {
                RecordIterator recIterator = new RecordIterator(statementTree, variableName);
                CommonTree fetchTree = (CommonTree) iterDetails.getChild(1);
                CommonTree doTree = (CommonTree) fetchTree.getFirstChildWithType(26);
                Long formID = Long.valueOf(doTree.getChild(0).getText());
                NView refForm = reference.getSymbolTable().getNView(formID);
                ValueInterface valObj = LocalValueObject.getInstance(refForm);
                getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
                QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, refForm != null ? refForm.getFormID() : null);
                CommonTree criteriaTree = (CommonTree) doTree.getFirstChildWithType(8);
                CommonTree sortRangeTree = (CommonTree) fetchTree.getFirstChildWithType(39);
                CommonTree sortTree = null;
                CommonTree rangeTree = null;
                if (sortRangeTree != null) {
                    sortTree = (CommonTree) sortRangeTree.getFirstChildWithType(40);
                    rangeTree = (CommonTree) sortRangeTree.getFirstChildWithType(41);
                    if (rangeTree != null) {
                        // A range must contain a from part (type 42); the to part (type 43) is
                        // optional.
                        CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
                        analyzeExpression((CommonTree) fromTree.getChild(0));
                        CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
                        if (toTree != null) {
                            analyzeExpression((CommonTree) toTree.getChild(0));
                        }
                    }
                }
                if (criteriaTree != null) {
                    analyzeCriteria(criteriaTree);
                }
                recIterator.setCriteria(criteriaTree, sortTree, rangeTree);
                recIterator.setQueryFormer(qryFormer);
                iterateReferrals(variableName, qryFormer, true, null);
                blockStatement = recIterator;
            } else if (getTreeStack().hasReferral(variableName) && appliedExprType != 135) {
                RecordIterator recIterator = new RecordIterator(statementTree, variableName);
                String referalText = iterDetails.getChild(1).getText();
                // The loop variable takes the form of the source variable only when that source is
                // a known NView variable.
                if (getTreeStack().getWorkflowStack().hasVariable(referalText) && getTreeStack().getWorkflowStack().isNView(referalText)) {
                    ValueInterface valObj = LocalValueObject.getInstance(getTreeStack().getWorkflowStack().getReferenceForm(referalText));
                    getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
                }
                // For type 191 the referral name is the text of its first child.
                if (iterDetails.getChild(1).getType() == 191) {
                    referalText = iterDetails.getChild(1).getChild(0).getText();
                }
                // The name OLD, in any case, is never registered as a referral query object.
                if (!referalText.toUpperCase().equals("OLD")) {
                    getTreeStack().addReferralQueryObjects(referalText, recIterator);
                    ColumnReferencer colRef = getTreeStack().getColumnsList(variableName);
                    if (colRef != null) {
                        recIterator.setFetchFieldDataCollection(true);
                    }
                }
                blockStatement = recIterator;
            } else {
                ListIterator listIterator = new ListIterator(statementTree, variableName);
                blockStatement = listIterator;
                if (iterDetails.getChild(1).getType() == 135) {
                    // Rebuild the node as a FUNCTION tree in place, then analyze it as an expression
                    CommonTree functionNodeTree = (CommonTree) iterDetails.getChild(1);
                    CommonTree functionTree = new CommonTree(new CommonToken(29, "FUNCTION"));
                    // addChild reparents the type 31 and 33 nodes into childTree, taking them out
                    // of functionNodeTree.
                    CommonTree childTree = new CommonTree(new CommonToken(810, functionNodeTree.getChild(0).getText()));
                    if (functionNodeTree.getFirstChildWithType(31) != null) {
                        childTree.addChild(functionNodeTree.getFirstChildWithType(31));
                    }
                    if (functionNodeTree.getFirstChildWithType(33) != null) {
                        childTree.addChild(functionNodeTree.getFirstChildWithType(33));
                    }
                    functionTree.addChild(childTree);
                    // The new tree goes in at the same index, so reading child 1 again returns it.
                    functionNodeTree.getParent().setChild(functionNodeTree.getChildIndex(), functionTree);
                    analyzeExpression((CommonTree) iterDetails.getChild(1));
                } else if (iterDetails.getChild(1).getType() == 29) {
                    analyzeFunction((CommonTree) iterDetails.getChild(1));
                } else {
                    addReferral(iterDetails.getChild(1).getText(), listIterator);
                }
            }
            if (childStatementsTree != null) {
                // Only attached when a body exists; transaction is still null otherwise.
                blockStatement.setTransactionLayer(getWfAnalyzer().createTransactionLayer(transaction));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in analyzeRecordIterator", ex);
        }
        return blockStatement;
    }
}
