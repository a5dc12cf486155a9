/*
 * Runs an if / else-if / else chain. The if condition is tested first, then each else-if in the
 * order it was added until one passes, and the else runs only when none did. Branches are attached
 * after construction through addElseIFStatement and addElseStatement, and setTransaction passes
 * the same transaction to every branch. Both execute forms call the superclass execute after the
 * chain, including when a continue or break escapes a branch, and then rethrow it.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Transaction;
import com.zoho.deluge.execute.expression.CriteriaExpression;
import com.zoho.deluge.v2.core.flow.BreakException;
import com.zoho.deluge.v2.core.flow.ContinueException;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class IFStatement extends ConditionalStatement {
    
    /**
     * Stays null until the first else-if is added; hasElseIFStatemnet depends on that null check.
     */
    List<ElseIFStatement> elseIfStatementsList=null;
    ElseStatement elseStatement=null;
    
    protected IFStatement() {
        super();
    }

    public  IFStatement(CommonTree treeNode)
    {
        super(treeNode);
    }
    public  IFStatement(CriteriaExpression criteriaExpression,int statemntNo)
    {
        super(criteriaExpression,statemntNo);
    }
    
    /**
     * Replaces any earlier else, so only one is kept.
     */
    public void addElseStatement(ElseStatement elseState)
    {
        this.elseStatement=elseState;
    }
    
    public void addElseIFStatement(ElseIFStatement elseIFStatement)
    {
        elseIfStatementsList=(elseIfStatementsList==null?new ArrayList<ElseIFStatement>():elseIfStatementsList);
        elseIfStatementsList.add(elseIFStatement);
    }
    
    public boolean hasElseStatement()
    {
        return elseStatement!=null;
    }
    
    public boolean hasElseIFStatemnet()
    {
        return elseIfStatementsList!=null;
    }
    
    @Override
     public void setTransaction(Transaction transac)
     {
         super.setTransaction(transac);
         if(hasElseStatement())
           elseStatement.setTransaction(transac);
         if(hasElseIFStatemnet())
         {
             for(ElseIFStatement  elseIFStatement:elseIfStatementsList)
                 elseIFStatement.setTransaction(transac);
         }
     }
    
    @Override
    public void execute(ExecutionReferencer referencer) {
        try
        {
            boolean isExecuted=false;
          // The first passing branch wins and the later ones are never tested: if the if fails and
          // the first else-if passes, a second else-if is not evaluated.
          if(isPassable(referencer))
          {
              processTransaction(referencer);
              isExecuted=true;
          }
          else if(hasElseIFStatemnet())
          {
              
              for(ElseIFStatement elseIFstate:elseIfStatementsList)
              {
                  if(elseIFstate.isPassable(referencer))
                  {
                    isExecuted=true;
                    elseIFstate.processTransaction(referencer);
                    break;
                  }
              }
          }
          // isExecuted stays false only when the if and every else-if failed, which is the only
          // case where the else runs.
          if(hasElseStatement()&&!isExecuted)
            {
                elseStatement.execute(referencer);
            }
            // The superclass step runs after whichever branch ran, or after none ran.
            super.execute(referencer);
        }
        catch(ContinueException|BreakException e)
        {
            super.execute(referencer);
            throw e;
        }
        
    }
    @Override
    public void executeUsingExpr(ExecutionReferencer referencer) {
        try
        {
            boolean isExecuted=false;
            if(isPassableUsingExpr(referencer))
            {
                processTransaction(referencer);
                isExecuted=true;
            }
            else if(hasElseIFStatemnet())
            {
            
                for(ElseIFStatement elseIFstate:elseIfStatementsList)
                {
                    if(elseIFstate.isPassableUsingExpr(referencer))
                    {
                    isExecuted=true;
                    elseIFstate.processTransaction(referencer);
                    break;
                    }
                }
            }
            if(hasElseStatement()&&!isExecuted)
            {
                elseStatement.executeUsingExpr(referencer);
            }
            super.executeUsingExpr(referencer);
        }
        catch(ContinueException|BreakException e)
        {
            super.executeUsingExpr(referencer);
            throw e;
        }
        
    }
}
