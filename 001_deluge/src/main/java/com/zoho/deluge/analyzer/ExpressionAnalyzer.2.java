package com.zoho.deluge.analyzer;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.function.DelugeFunctions;
import com.zoho.deluge.livedata.WorkflowResult;
import com.zoho.deluge.statements.AssignmentStatement;
import com.zoho.deluge.statements.ClientAssignmentStatement;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.v1.statements.SelectStatement;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

public class ExpressionAnalyzer {

    /**
     * Every analysis path dereferences this, so it must be set before any public method runs.
     */
    private DelugeReferencer reference = null;

    /**
     * Rewrites child 0 of a function-call tree into a fetch node built from the app or NView
     * prefix and its namespace. The tree is changed in place and nothing is returned.
     */
    private void correctFunctionSign(CommonTree functionTree) {

        CommonTree appNameDetails = null;
        String namespace = null;
        String appName = null;
        if (functionTree.getChild(0)!=null){
            appNameDetails = (CommonTree) functionTree.getChild(0);
        }

        CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31);
        CommonTree nameSpace = appNameVar != null ? (CommonTree) appNameVar.getFirstChildWithType(37) : null;
        String appOrNView = "";
        if(appNameVar != null && appNameVar.getChildCount() > 0){
            appOrNView = appNameVar.getChild(0).getText();
        }

        if(appNameVar != null && appNameVar.getChildCount() > 0){
            if (appNameDetails != null && appNameDetails.getChildCount()==1) {
                namespace = appNameDetails.getChild(0).getText();
            } else if (appNameDetails != null && appNameDetails.getChildCount()>1){
                appName = appNameDetails.getChild(0).getText();
                CommonTree nameSpaceTree = (CommonTree) appNameDetails.getChild(1);
                if (nameSpaceTree.getChildCount()>0)
                    namespace = nameSpaceTree.getChild(0).getText();
            }

            String functionName = functionTree.getText();
            String completeFunctionName = functionName;
            // The name is built inside-out: appName "crm", namespace "util" and function "calc"
            // give "crm.util.calc". Every function-kind check below uses this full name.
            completeFunctionName =  namespace != null ? namespace+"."+completeFunctionName : completeFunctionName;
            completeFunctionName =  appName != null ? appName+"."+completeFunctionName : completeFunctionName;


            if(nameSpace != null && nameSpace.getChildCount() > 0 && !FunctionsUtil.isOrgFunction(completeFunctionName)) {
                int nameSpaceCnt = nameSpace.getChildCount();
                boolean isFCID = false;
                // A namespace with more than two children leaves the tree unchanged.
                if (nameSpaceCnt <= 2) {
                    String firstChildVal = nameSpace.getChild(0).getText();
                    if (firstChildVal.contains(".")) {
                        // Only the segment before the first dot decides the FCID form. With
                        // DataTypes.isNumber accepting "12", "12.name" counts and "name.12" does
                        // not.
                        String[] fields = firstChildVal.split("\\.");
                        isFCID = DataTypes.isNumber(fields[0]);
                    }

                    CommonTree finalTree = null;
                    // Rewrites only a prefix that is not INPUT and not an FCID. A ZOHO prefix
                    // passes only for integration, packaged or cypher functions. The NView lookup
                    // is skipped for template actions or when there is no NView. Both prefix
                    // comparisons ignore case.
                    if (!isFCID && nameSpace.getChild(0).getType() != 815 && !appOrNView.toUpperCase().equals("INPUT")
                            && (!appOrNView.toUpperCase().equals(("ZOHO").toUpperCase()) || FunctionsUtil.isIntegrationFunction(completeFunctionName) || DelugeFunctions.isPackagedFunctionDetails(completeFunctionName) || FunctionsUtil.isCypherFunction(completeFunctionName))
                            && (reference.getSystemProp().isTemplateBasedAction() || reference.getNView() == null || (!reference.getNView().hasNViewComp(appOrNView) && !reference.getNView().hasNViewComp(firstChildVal)))) {
                        // finalTree stays unused here. Child 0 changes only when the prefix node
                        // has type 815, and the new nodes get fixed types 815 and 810 instead of
                        // copies of the originals.
                        if (appNameVar.getChild(0).getType() == 815) {
                            CommonTree fetchfield = new CommonTree(new CommonToken(28, "FETCHFIELD"));
                            CommonTree fetchchild = new CommonTree(new CommonToken(815, appOrNView));
                            fetchchild.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                            fetchfield.addChild(fetchchild);
                            functionTree.setChild(0, fetchfield);
                        }
                    } else {
                        if (nameSpaceCnt == 1 && !firstChildVal.contains(".")) {
                            finalTree = new CommonTree(new CommonToken(28, "FETCHFIELD"));
                            finalTree.setParent(functionTree);
                            // Token types are copied from the original prefix and namespace nodes,
                            // so later stages see the same types.
                            CommonTree fetValNode = new CommonTree(new CommonToken(appNameVar.getChild(0).getType(), appOrNView));
                            fetValNode.addChild(new CommonTree(new CommonToken(nameSpace.getChild(0).getType(), firstChildVal)));
                            finalTree.addChild(fetValNode);
                        } else if ((nameSpaceCnt == 2 || firstChildVal.contains(".")) && (!appOrNView.toUpperCase().equals("INPUT"))) {
                            int lkpFieldType = nameSpace.getChild(0).getType();
                            String lookupFieldName = null;
                            int fcidCount = 0;
                            String[] fieldVal = null;
                            // With two children the second one supplies both the lookup name and
                            // its type. In the dotted form lkpFieldType keeps the first child's
                            // type.
                            if (nameSpaceCnt == 2) {
                                lookupFieldName = nameSpace.getChild(1).getText();
                                lkpFieldType = nameSpace.getChild(1).getType();
                            } else {
                                // Dotted form: "12.34.name" gives fcidCount 3, firstChildVal "12"
                                // and lookupFieldName "34". The FCID loop below emits all three
                                // segments, not just the first two.
                                fieldVal = firstChildVal.split("\\.");
                                fcidCount = fieldVal.length;
                                firstChildVal = fieldVal[0];
                                lookupFieldName = fieldVal[1];
                            }
                            finalTree = new CommonTree(new CommonToken(191, "FETCH_ENDLESS_VALUE"));
                            finalTree.setParent(functionTree);
                            CommonTree fetValNode = new CommonTree(new CommonToken(appNameVar.getChild(0).getType(), appOrNView));
                            if (isFCID) {
                                for (int i = 0; i < fcidCount; i++) {
                                    // Each segment's token type follows its own text, so
                                    // "12.34.name" yields types 815, 815 and 810.
                                    int type = DataTypes.isNumber(fieldVal[i]) ? 815 : 810;
                                    fetValNode.addChild(new CommonTree(new CommonToken(type, fieldVal[i])));
                                }
                            } else {
                                fetValNode.addChild(new CommonTree(new CommonToken(nameSpace.getChild(0).getType(), firstChildVal)));
                                fetValNode.addChild(new CommonTree(new CommonToken(lkpFieldType, lookupFieldName)));
                            }
                            finalTree.addChild(fetValNode);
                        }
                        functionTree.setChild(0, finalTree);
                    }
                }
            }else if (!FunctionsUtil.isIntegrationFunction(completeFunctionName) && !FunctionsUtil.isCypherFunction(completeFunctionName)){
                CommonTree finalTree = new CommonTree(new CommonToken(appNameVar.getChild(0).getType(), appOrNView));
                if(nameSpace != null && nameSpace.getChildCount() > 0) {
                    // Only the first namespace child is attached, and the node itself is attached
                    // rather than a copy.
                    finalTree.addChild(nameSpace.getChild(0));
                }
                finalTree.setParent(functionTree);
                functionTree.setChild(0, finalTree);
            }
        }
    }

    private void addReferral(String variableName, DelugeStatement referralObj) {
        getTreeStack().addReferralQueryObjects(variableName, referralObj);
    }

    private TreeOptimizerReferrals getTreeStack() {
        return reference.getAnalyzerRef();
    }

    public WorkflowResult getWorkflowResult() {
        return getTreeStack().getWorkflowStack();
    }

    public DelugeStatement analyzeStatement(CommonTree statementTree) throws Exception {
        return analyzeStatement(statementTree,false);
    }
    public DelugeStatement analyzeStatement(CommonTree statementTree, boolean isLooping) throws Exception {
        // The statement node is unwrapped first. The inner node must have a left child at 0 and a
        // right child at 1.
        statementTree = (CommonTree) statementTree.getChild(0);
        int innerExprType = statementTree.getChild(1).getType();
        int leftExprType = statementTree.getChild(0).getType();
        // When the left side has type 191, its first child's text must parse as a long, or
        // Long.valueOf throws NumberFormatException. getNView() must be non-null here.
        NViewComponent nviewcomp = ((leftExprType == 191) &&  (reference.getNView().hasNViewComp(Long.valueOf(statementTree.getChild(0).getChild(0).getText())))) ?  reference.getNView().getNViewCompDetail(Long.valueOf(statementTree.getChild(0).getChild(0).getText())) : null;
        DelugeStatement statement;
        // In client-based actions, left sides of type 815 and group or users fields always take
        // the assignment path. Any other type 191 left side still becomes an update below.
        if(reference.getSystemProp().isClientBasedAction() && ((leftExprType == 815) || ( nviewcomp != null && (nviewcomp.isGroupField() || nviewcomp.isUsersField()
        )))){
            statement = analyzeAssignStatement(statementTree);
        }else{
            // Outside template and script actions, a type 815 left side is an update. Inside them
            // it falls through to the select or assignment checks.
            if (!reference.getSystemProp().isTemplateBasedAction() && !reference.getSystemProp().isScriptAction() && leftExprType == 815)
                statement = analyzeUpdateStatement(statementTree);
            else if (leftExprType == 28 || leftExprType == 191) { // For #update and @update statement
                statement = analyzeUpdateStatement(statementTree);
            } else {
                if (innerExprType == 19) {
                    if (reference.isCPA())
                        statement =  analyzeCPASelectStatement(statementTree);
                    else
                        statement =  analyzeSelectStatement(statementTree);
                } else {
                    statement = analyzeAssignStatement(statementTree, isLooping);
                }
            }
        }

        return statement;
    }

    /**
     * The dispatch here must match analyzeStatement, but every branch builds expression-based
     * statements.
     */
    public DelugeStatement analyzeStatementForExpr(CommonTree statementTree, boolean isLooping) throws Exception {
        statementTree = (CommonTree) statementTree.getChild(0);
        int innerExprType = statementTree.getChild(1).getType();
        int leftExprType = statementTree.getChild(0).getType();
        NViewComponent nviewcomp = ((leftExprType == 191) &&  (reference.getNView().hasNViewComp(Long.valueOf(statementTree.getChild(0).getChild(0).getText())))) ?  reference.getNView().getNViewCompDetail(Long.valueOf(statementTree.getChild(0).getChild(0).getText())) : null;
        DelugeStatement statement;
        if(reference.getSystemProp().isClientBasedAction() && ((leftExprType == 815) || ( nviewcomp != null && (nviewcomp.isGroupField() || nviewcomp.isUsersField()
        )))){
            statement = analyzeAssignStatementForExpr(statementTree);
        }else{
            if (!reference.getSystemProp().isTemplateBasedAction() && !reference.getSystemProp().isScriptAction() && leftExprType == 815)
                statement = analyzeUpdateStatementForExpr(statementTree);
            else if (leftExprType == 28 || leftExprType == 191) { // For #update and @update statement
                statement = analyzeUpdateStatementForExpr(statementTree);
            } else {
                if (innerExprType == 19) {
                    if (reference.isCPA())
                        statement =  analyzeCPASelectStatementForExpr(statementTree);
                    else
                        statement =  analyzeSelectStatementForExpr(statementTree);
                } else {
                    statement = analyzeAssignStatementForExpr(statementTree, isLooping);
                }
            }
        }

        return statement;
    }
    private DelugeStatement analyzeAssignStatement(CommonTree statement) throws Exception {
        return analyzeAssignStatement(statement,false);
    }
    private DelugeStatement analyzeAssignStatementForExpr(CommonTree statement) throws Exception {
        return analyzeAssignStatementForExpr(statement,false);
    }

    private DelugeStatement analyzeAssignStatement(CommonTree statement , boolean isLooping) throws Exception {
        CommonTree variableTree = (CommonTree) statement.getChild(0);
        CommonTree expressionTree = (CommonTree) statement.getChild(1);
        DelugeStatement assignState = null;
        String variableName = variableTree.getText();
        // A plain self-assignment such as x = x yields null, so callers must accept a null
        // statement.
        if ((expressionTree.getType() == 810) && (variableName.equals(expressionTree.toString())))//avoids redundant query
            return null;
        // Client checks come before the right-side type checks, so a client assignment whose right
        // side is an insert or a task is still recorded as a client assignment.
        if(reference.getSystemProp().isClientBasedAction()  && variableTree.getType() == 815) {
            assignState = new ClientAssignmentStatement(statement, variableName);
            analyzeExpression((CommonTree)expressionTree);
        }else if(reference.getSystemProp().isClientBasedAction() && variableTree.getType() == 191
                && reference.getNView().hasNViewComp(Long.valueOf(statement.getChild(0).getChild(0).getText()))) {
            NViewComponent nviewComp = reference.getNView().
                    getNViewCompDetail(Long.valueOf(statement.getChild(0).getChild(0).getText()));
            // If the field is neither a group nor a users field, no other branch of the chain runs
            // and the method returns null.
            if (nviewComp.isGroupField() || nviewComp.isUsersField()) {
                variableName = variableTree.getChild(0).getText();
                assignState = new ClientAssignmentStatement(statement, variableName , nviewComp.getComponentID());
                analyzeExpression((CommonTree) expressionTree);
            }
        }else if (expressionTree.getType() == 14) {
            if (reference.isCPA()) {
                assignState = analyzeCPAInsertStatement(variableName, expressionTree);
            }else {
                assignState = analyzeInsertStatement(variableName, expressionTree);
            }
        }else if (expressionTree.getType() == 225) {
            assignState = analyzeInvokeUrlTask(variableName, expressionTree);
        }else if (expressionTree.getType() == 233) {
            assignState = analyzeInvokeApiTask(variableName, expressionTree);
        }else if (expressionTree.getType() == 228) {
            assignState = analyzeFtpTask(variableName, expressionTree);
        } else if (expressionTree.getType() == 226) {
            assignState = analyzeInvokeIntegrationTask(variableName, expressionTree);
        } else if (expressionTree.getType() == 310) {
            assignState = analyzeExecuteShellScriptTask(variableName, expressionTree);
        } else if (expressionTree.getType() == 235) {
            assignState = analyzeZiaTask(variableName, expressionTree);
        } else if (expressionTree.getType() == 237) {
            assignState = analyzeTriggerAIAgent(variableName, expressionTree);
        }else if (getTreeStack().hasReferral(variableName) || (hasReference(variableName)) || variableTree.getType() == 815 || (hasFunction(statement)) || isLooping) {
            analyzeExpression(expressionTree);
            // Re-read child 1 after analysis so the referral and the statement use the node now in
            // the tree, not the one fetched before.
            expressionTree = (CommonTree) statement.getChild(1);

            if (expressionTree.getType() == 191) {

                if (reference.isCPA()) {
                    // The CPA path builds the v1 SelectStatement imported above; the non-CPA path
                    // below names the other SelectStatement class in full.
                    assignState = new SelectStatement(statement, variableName, null, null, null);
                    getTreeStack().addReferralQueryObjects(expressionTree.getChild(0).getText(), assignState);
                }else if (expressionTree.getChild(0).getText().toLowerCase().equals("thisapp")&& reference.getExternalExecutor().isValidThisAppVariable(expressionTree.getChild(0).getChild(0).getText().toLowerCase())) {
                    assignState = new AssignmentStatement(statement, variableName);
                } else {
                    assignState = new com.zoho.deluge.statements.SelectStatement(statement, variableName, null, null, null);
                    getTreeStack().addReferralQueryObjects(expressionTree.getChild(0).getText(), assignState);
                }
            } else {
                // A form-related built-in with no type 31 child, whose first child has children,
                // is keyed by that first child's own first child rather than by the call text.
                if (expressionTree.getType() == 29 && BuiltInFunctions.isFormRelatedFunction(expressionTree.getChild(0).getText()) && expressionTree.getFirstChildWithType(31) == null
                        && expressionTree.getChild(0).getChildCount() > 0) {
                    expressionTree = (CommonTree) expressionTree.getChild(0).getChild(0);
                }
                assignState = new AssignmentStatement(statement, variableName);
                getTreeStack().addReferralQueryObjects(expressionTree.getText(), assignState);
                // Type 48 right sides also walk the referrals of the assigned variable.
                if (expressionTree.getType() == 48)
                    iterateReferrals( variableName, null, false, assignState);
            }
        }

        return assignState;
    }

    private DelugeStatement analyzeAssignStatementForExpr(CommonTree statement , boolean isLooping) throws Exception {
        CommonTree variableTree = (CommonTree) statement.getChild(0);
        CommonTree expressionTree = (CommonTree) statement.getChild(1);
        DelugeStatement assignState = null;
        String variableName = variableTree.getText();
        // A plain self-assignment such as x = x yields null, so callers must accept a null
        // statement.
        if ((expressionTree.getType() == 810) && (variableName.equals(expressionTree.toString())))//avoids redundant query
            return null;
        if(reference.getSystemProp().isClientBasedAction()  && variableTree.getType() == 815) {
            analyzeExpression((CommonTree)expressionTree);
            // Conversion runs after analyzeExpression so both expressions reflect the analyzed
            // tree.
            DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree)statement.getChild(0),reference);
            DelugeExpression rightExpr = TreeToExpressionConverter.convertToExpression((CommonTree)statement.getChild(1),reference);
            assignState = new ClientAssignmentStatement(leftExpr, rightExpr, variableName, statement.getLine());
        }else if(reference.getSystemProp().isClientBasedAction() && variableTree.getType() == 191
                && reference.getNView().hasNViewComp(Long.valueOf(statement.getChild(0).getChild(0).getText()))) {
            NViewComponent nviewComp = reference.getNView().
                    getNViewCompDetail(Long.valueOf(statement.getChild(0).getChild(0).getText()));
            // If the field is neither a group nor a users field, no other branch of the chain runs
            // and the method returns null.
            if (nviewComp.isGroupField() || nviewComp.isUsersField()) {
                variableName = variableTree.getChild(0).getText();
                analyzeExpression((CommonTree) expressionTree);
                DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree)statement.getChild(0),reference);
                DelugeExpression right = TreeToExpressionConverter.convertToExpression((CommonTree)statement.getChild(1),reference);
                assignState = new ClientAssignmentStatement(leftExpr, right, variableName , nviewComp.getComponentID(),statement.getLine());
            }
        }else if (expressionTree.getType() == 14) {
            if (reference.isCPA()) {
                assignState = analyzeCPAInsertStatementForExpr(variableName, expressionTree);
            }else {
                assignState = analyzeInsertStatementForExpr(variableName, expressionTree);
            }
        }else if (expressionTree.getType() == 225) {
            assignState = analyzeInvokeUrlTaskForExprFlow(variableName, expressionTree);
        }else if (expressionTree.getType() == 233) {
            assignState = analyzeInvokeApiTaskForExprFlow(variableName, expressionTree);
        }else if (expressionTree.getType() == 228) {
            assignState = analyzeFtpTaskForExprFlow(variableName, expressionTree);
        } else if (expressionTree.getType() == 226) {
            assignState = analyzeInvokeIntegrationTaskForExprFlow(variableName, expressionTree);
        } else if (expressionTree.getType() == 310) {
            assignState = analyzeExecuteShellScriptTaskForExpFlow(variableName, expressionTree);
        } else if (expressionTree.getType() == 235) {
            assignState = analyzeZiaTaskForExprFlow(variableName, expressionTree);
        } else if (expressionTree.getType() == 237) {
            assignState = analyzeTriggerAIAgentForExprFlow(variableName, expressionTree);
        }else if (getTreeStack().hasReferral(variableName) || (hasReference(variableName)) || variableTree.getType() == 815 || (hasFunction(statement)) || isLooping) {
            analyzeExpression(expressionTree);
            // Re-read child 1 after analysis so the conversions below use the node now in the
            // tree.
            expressionTree = (CommonTree) statement.getChild(1);

            if (expressionTree.getType() == 191) {

                // Both sides are converted once before branching, and all three constructors below
                // share them.
                DelugeExpression fetchExpr = TreeToExpressionConverter.convertToExpression(expressionTree,reference);
                DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree)statement.getChild(0),reference);
                if (reference.isCPA()) {
                    assignState = new SelectStatement(leftExpr, fetchExpr, variableName, statement.getLine());
                    getTreeStack().addReferralQueryObjects(expressionTree.getChild(0).getText(), assignState);
                }else if (expressionTree.getChild(0).getText().toLowerCase().equals("thisapp")&& reference.getExternalExecutor().isValidThisAppVariable(expressionTree.getChild(0).getChild(0).getText().toLowerCase())) {
                    assignState = new AssignmentStatement(leftExpr, fetchExpr, variableName,statement.getLine());
                } else {
                    assignState = new com.zoho.deluge.statements.SelectStatement(leftExpr, fetchExpr, variableName, statement.getLine());
                    getTreeStack().addReferralQueryObjects(expressionTree.getChild(0).getText(), assignState);
                }
            } else {
                if (expressionTree.getType() == 29 && BuiltInFunctions.isFormRelatedFunction(expressionTree.getChild(0).getText()) && expressionTree.getFirstChildWithType(31) == null
                        && expressionTree.getChild(0).getChildCount() > 0) {
                    expressionTree = (CommonTree) expressionTree.getChild(0).getChild(0);
                }
                DelugeExpression leftExpression = TreeToExpressionConverter.convertToExpression((CommonTree)statement.getChild(0),reference);
                // This converts the full right side taken from the statement, even when
                // expressionTree was narrowed above. Only the referral key uses the narrowed node.
                DelugeExpression rightExpression = TreeToExpressionConverter.convertToExpression((CommonTree)statement.getChild(1),reference);
                assignState = new AssignmentStatement(leftExpression, rightExpression, variableName,statement.getLine());
                getTreeStack().addReferralQueryObjects(expressionTree.getText(), assignState);
                if (expressionTree.getType() == 48)
                    iterateReferrals( variableName, null, false, assignState);
            }
        }

        return assignState;
    }
}
