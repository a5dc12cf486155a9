package com.zoho.deluge.analyzer;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Transaction;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.livedata.ExternalValueObject;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.QueryFormer;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.statements.RecoverStatement;
import com.zoho.deluge.statements.ShareTask;
import com.zoho.deluge.v1.statements.SelectStatement;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;

/**
 * Turns parsed statement subtrees into executable statements, registering fetched variables on the
 * tree stack and dropping select statements whose result nothing refers to.
 */
public class ExpressionAnalyzer
{
    /**
     * Null until assigned; the select, recover and function-param paths dereference it, so it must
     * be set before they run.
     */
    private DelugeReferencer reference = null;
    private static final Logger LOGGER = Logger.getLogger(ExpressionAnalyzer.class.getName());

    private SelectStatement analyzeCPASelectStatement(CommonTree statement)
    {
        String variableName = statement.getChild(0).getText();
        // A variable that is neither referred to, locally referenced nor used by an aggregate task
        // is recorded as unused, and its fetch is dropped by returning null.
        if(!getTreeStack().hasReferral(variableName)  && !getTreeStack().hasLocalReference(variableName) && !getTreeStack().hasAggregateTask(variableName))
        {
            getTreeStack().addToNotUsedVariables(variableName);
            return null;
        }
        try
        {
            CommonTree exprTree = (CommonTree) statement.getChild(1); // EXPRESSION
            CommonTree doStatement = (CommonTree) exprTree.getFirstChildWithType(26); //DB
            // A non-numeric form id throws NumberFormatException, which the catch below turns into
            // a logged null result.
            Long formID = Long.valueOf(doStatement.getChild(0).getText()); //REF FORM ID
            NView refForm = reference.getSymbolTable().getNView(formID);
            ValueInterface valObj = new ExternalValueObject(refForm);
            // The variable is registered on the workflow stack only when isExistingNViewVariable
            // agrees; otherwise valObj is not used.
            if(isExistingNViewVariable(formID, variableName))
            {
                getTreeStack().getWorkflowStack().addVariable(variableName, valObj );
            }
            CommonTree criteriaTree = (CommonTree) doStatement.getFirstChildWithType(8);
            CommonTree sortAndRangeTree = (CommonTree) exprTree.getFirstChildWithType(39);
            CommonTree sortTree = null;
            CommonTree rangeTree = null;
            if(sortAndRangeTree != null)
            {
                sortTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(40);
                rangeTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(41);
                if(rangeTree != null) {
                    // The from bound is read without a null check, so a range node is expected to
                    // always hold a type 42 child; the to bound is optional.
                    CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
                    analyzeExpression((CommonTree) fromTree.getChild(0));  // from
                    CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
                    if (toTree != null) {
                        analyzeExpression((CommonTree) toTree.getChild(0)); //to
                    }
                }
            }
            SelectStatement fetchState = new SelectStatement(statement, variableName, criteriaTree, sortTree, rangeTree);
            QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, ((refForm != null) ? refForm.getFormID() : null) );
            analyzeCriteria(criteriaTree);
            fetchState.setQueryFormer(qryFormer);
            // iterateReferrals decides whether any referral needs the fetched record; when none
            // does, the statement is dropped.
            boolean isStatementNeed = iterateReferrals(variableName, qryFormer, false, null);
            if(!isStatementNeed)
            {
                return null;
            }
            return fetchState;
        }
        catch(Exception ex)
        {
            // Any failure while analysing drops this statement instead of aborting the whole
            // analysis; the cause is logged at SEVERE.
            LOGGER.log(Level.SEVERE," Select Statement Analyzer issue :: ", ex);
        }
        return null;
    }

    private com.zoho.deluge.statements.SelectStatement analyzeSelectStatementForExpr(CommonTree statement)
    {
        String variableName = statement.getChild(0).getText();
        if(!getTreeStack().hasReferral(variableName)  && !getTreeStack().hasLocalReference(variableName) && !getTreeStack().hasAggregateTask(variableName))
        {
            getTreeStack().addToNotUsedVariables(variableName);
            return null;
        }
        try
        {
            CommonTree exprTree = (CommonTree) statement.getChild(1); // EXPRESSION
            CommonTree doStatement = (CommonTree) exprTree.getFirstChildWithType(26); //DB
            Long formID = Long.valueOf(doStatement.getChild(0).getText()); //REF FORM ID
            NView refForm = reference.getSymbolTable().getNView(formID);
            // Unlike the CPA variants, this path wraps the form in a LocalValueObject rather than
            // an ExternalValueObject.
            ValueInterface valObj = LocalValueObject.getInstance(refForm);
            if(isExistingNViewVariable(formID, variableName))
            {
                getTreeStack().getWorkflowStack().addVariable(variableName, valObj );
            }
            CommonTree criteriaTree = (CommonTree) doStatement.getFirstChildWithType(8);
            CommonTree sortAndRangeTree = (CommonTree) exprTree.getFirstChildWithType(39);
            CommonTree rangeTree = null;
            if(sortAndRangeTree != null)
            {
                rangeTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(41);
                if(rangeTree != null) {
                    CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
                    analyzeExpression((CommonTree) fromTree.getChild(0));  // from
                    CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
                    if (toTree != null) {
                        analyzeExpression((CommonTree) toTree.getChild(0)); //to
                    }
                }
            }
            QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, ((refForm != null) ? refForm.getFormID() : null) );
            analyzeCriteria(criteriaTree);
            DelugeExpression right = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1),reference);
            DelugeExpression left = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0),reference);
            com.zoho.deluge.statements.SelectStatement fetchState = new com.zoho.deluge.statements.SelectStatement(left, right, variableName, statement.getLine());
            fetchState.setQueryFormer(qryFormer);
            boolean isStatementNeed = iterateReferrals(variableName, qryFormer, false, null);
            if(!isStatementNeed)
            {
                return null;
            }
            return fetchState;
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE," Select Statement Analyzer issue :: ", ex);
        }
        return null;
    }

    private SelectStatement analyzeCPASelectStatementForExpr(CommonTree statement)
    {
        String variableName = statement.getChild(0).getText();
        if(!getTreeStack().hasReferral(variableName)  && !getTreeStack().hasLocalReference(variableName) && !getTreeStack().hasAggregateTask(variableName))
        {
            getTreeStack().addToNotUsedVariables(variableName);
            return null;
        }
        try
        {
            CommonTree exprTree = (CommonTree) statement.getChild(1); // EXPRESSION
            CommonTree doStatement = (CommonTree) exprTree.getFirstChildWithType(26); //DB
            Long formID = Long.valueOf(doStatement.getChild(0).getText()); //REF FORM ID
            NView refForm = reference.getSymbolTable().getNView(formID);
            ValueInterface valObj = new ExternalValueObject(refForm);
            if(isExistingNViewVariable(formID, variableName))
            {
                getTreeStack().getWorkflowStack().addVariable(variableName, valObj );
            }
            CommonTree criteriaTree = (CommonTree) doStatement.getFirstChildWithType(8);
            CommonTree sortAndRangeTree = (CommonTree) exprTree.getFirstChildWithType(39);
            if(sortAndRangeTree != null)
            {
                CommonTree rangeTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(41);
                if(rangeTree != null) {
                    CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
                    analyzeExpression((CommonTree) fromTree.getChild(0));  // from
                    CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
                    if (toTree != null) {
                        analyzeExpression((CommonTree) toTree.getChild(0)); //to
                    }
                }
            }
            QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, ((refForm != null) ? refForm.getFormID() : null) );
            analyzeCriteria(criteriaTree);
            DelugeExpression rightExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1),reference);
            DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0),reference);
            SelectStatement fetchState = new SelectStatement(leftExpr, rightExpr, variableName, statement.getLine());
            fetchState.setQueryFormer(qryFormer);
            boolean isStatementNeed = iterateReferrals(variableName, qryFormer, false, null);
            if(!isStatementNeed)
            {
                return null;
            }
            return fetchState;
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE," Select Statement Analyzer issue :: ", ex);
        }
        return null;
    }

    //try{alert('healthy'); } catch(alert e){alert(''+ e);}
    public RecoverStatement analyzeRecoverStatement(CommonTree statementTree) throws Exception
    {
        RecoverStatement recoverStatement = new RecoverStatement(statementTree);
        boolean isLooping = reference.isLooping();
        CommonTree tryBlock = (CommonTree) statementTree.getFirstChildWithType(193);
        // A try node with exactly one child holds the type 6 block; with any other count the try
        // layer is left unset.
        if(tryBlock.getChildCount() == 1)
        {
            tryBlock = (CommonTree) tryBlock.getFirstChildWithType(6);
            Transaction transaction = getWfAnalyzer().analyzeTree(tryBlock, true);
            recoverStatement.setTransactionLayer(getWfAnalyzer().createTransactionLayer(transaction));
        }
        CommonTree catchBlock = (CommonTree) statementTree.getFirstChildWithType(194);
        // Only a catch node with two children, the variable and the type 197 block, has a body to
        // analyse.
        if(catchBlock.getChildCount() == 2)
        {
            CommonTree blockTree = (CommonTree) catchBlock.getFirstChildWithType(197);
            catchBlock = (CommonTree) blockTree.getFirstChildWithType(6);
            Transaction transaction = getWfAnalyzer().analyzeTree(catchBlock, isLooping);
            recoverStatement.setCatchTrasactionLayer(getWfAnalyzer().createTransactionLayer(transaction));
        }
        return recoverStatement;
    }

    public RecoverStatement analyzeRecoverStatementForExpr(CommonTree statementTree) throws Exception
    {
        // Captured on entry: the try body is always analysed with looping set to true, while the
        // catch body keeps the looping state read here.
        boolean isLooping = reference.isLooping();
        CommonTree tryBlock = (CommonTree) statementTree.getFirstChildWithType(193);
        Transaction tryTransaction = null;
        // With any other child count tryTransaction stays null, and a layer is still created from
        // that null below.
        if(tryBlock.getChildCount() == 1)
        {
            tryBlock = (CommonTree) tryBlock.getFirstChildWithType(6);
            tryTransaction = getWfAnalyzer().analyzeTree(tryBlock, true);
        }
        Transaction catchTransaction = null;
        CommonTree catchBlock = (CommonTree) statementTree.getFirstChildWithType(194);
        // The catch variable is read before the child count is checked, so every catch node must
        // carry a type 196 child whose first child is the name, even when there is no block.
        String catchVarName =  catchBlock.getFirstChildWithType(196).getChild(0).getText();
        if(catchBlock.getChildCount() == 2)
        {
            CommonTree blockTree = (CommonTree) catchBlock.getFirstChildWithType(197);
            catchBlock = (CommonTree) blockTree.getFirstChildWithType(6);
            catchTransaction = getWfAnalyzer().analyzeTree(catchBlock, isLooping);
        }
        RecoverStatement recoverStatement = new RecoverStatement(catchVarName, statementTree.getLine());
        recoverStatement.setTransactionLayer(getWfAnalyzer().createTransactionLayer(tryTransaction));
        recoverStatement.setCatchTrasactionLayer(getWfAnalyzer().createTransactionLayer(catchTransaction));
        return recoverStatement;
    }

    public ShareTask analyzeShareTask(CommonTree statementTree)
    {
        boolean isShare = statementTree.getText().equals("share");
        CommonTree shareTaskTree = (CommonTree) statementTree.getChild(0);
        String shareType = shareTaskTree.getText();
        CommonTree expressionTree = (CommonTree) shareTaskTree.getChild(0);
        // Application shares always take the first child as the expression; other share types take
        // the second child when there are two or more, the first then being the component id.
        if(!shareType.equals("application") && shareTaskTree.getChildCount() > 1)
        {
            expressionTree = (CommonTree) shareTaskTree.getChild(1);
        }
        ShareTask shareTask = new ShareTask(statementTree, isShare);
        analyzeExpression(expressionTree);
        return shareTask;
    }

    public ShareTask analyzeShareTaskForExpr(CommonTree statementTree)
    {
        boolean isShare = statementTree.getText().equals("share");
        CommonTree shareTaskTree = (CommonTree) statementTree.getChild(0);
        String shareType = shareTaskTree.getText();
        CommonTree expressionTree = (CommonTree) shareTaskTree.getChild(0);
        if(!shareType.equals("application") && shareTaskTree.getChildCount() > 1)
        {
            expressionTree = (CommonTree) shareTaskTree.getChild(1);
        }
        analyzeExpression(expressionTree);
        Long compId = null;
        CommonTree shareToTree = (CommonTree) shareTaskTree.getChild(0);
        // with two children, the first one holds the component id and the second the share target
        if(!shareType.equals("application") && shareTaskTree.getChildCount() > 1)
        {
            // Long.parseLong throws NumberFormatException on a non-numeric id, and unlike the
            // select paths nothing in this method catches it.
            compId = Long.parseLong(shareToTree.getText());
            shareToTree = (CommonTree) shareTaskTree.getChild(1);
        }
        DelugeExpression shareToExpr = TreeToExpressionConverter.convertToExpression(shareToTree,reference);
        ShareTask.ShareTaskInfo shareTaskInfo = new ShareTask.ShareTaskInfo(shareType,compId,shareToExpr);
        return new ShareTask(null,statementTree.getLine(), shareTaskInfo, isShare);
    }
    /**
     * Checks only local references, not referrals or aggregate tasks as the select paths do.
     */
    private boolean hasReference(String variableName)
    {
        return getTreeStack().hasLocalReference(variableName);
    }

    public QueryFormer formQueryFormerForFunctionParam(Long formID, String variableName, Object paramVal) throws Exception
    {
        NView refForm = reference.getSymbolTable().getNView(formID);
        QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, ((refForm != null) ? refForm.getFormID() : null) );
        // refForm may be null when building the QueryFormer above, but getPk is then read from it,
        // so formID must resolve to a view on this path.
        qryFormer.setCriteriaMap(refForm.getPk(), paramVal);
        boolean isStatementNeed = iterateReferrals(variableName, qryFormer, false, null);
        if(isStatementNeed)
        {
            return qryFormer;
        }
        return null;
    }

    public SelectQuery formQueryForFunctionParam(Long formID, String variableName, Object paramVal, ExecutionReferencer referencer) throws Exception
    {
        NView refForm = reference.getSymbolTable().getNView(formID);
        QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, ((refForm != null) ? refForm.getFormID() : null) );
        qryFormer.setCriteriaMap(refForm.getPk(), paramVal);
        boolean isStatementNeed = iterateReferrals(variableName, qryFormer, false, null);
        // The select query is created before the need check, so createSelectQuery runs even when
        // null is returned.
        SelectQuery qryObj = qryFormer.createSelectQuery(referencer);
        if(isStatementNeed)
        {
            return qryObj;
        }
        return null;
    }
}
