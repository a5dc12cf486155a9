/*
 * Runs a fetch statement. When a query former exists, it is given sort, range and criteria from
 * the statement's subtrees. Then either the fetch is evaluated directly into a value object, or,
 * for one expression type, the query's column references are attached to an existing value object
 * and the whole expression is evaluated. The result goes to updateValue. SQL and other failures
 * are logged and filed with the statement's line, and the superclass execute runs after either
 * outcome.
 */
package com.zoho.deluge.v2.statements;

import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.DSFetchUtil;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.CriteriaFormer;
import com.zoho.deluge.statements.StatementImpl;
import com.zoho.workengine.parser.symbolTable.NView;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

	public class SelectStatement extends StatementImpl {
		private CommonTree criteriaTree=null;
		private CommonTree sortTree=null;
		private CommonTree rangeTree=null;

		Logger out=Logger.getLogger(SelectStatement.class.getName());
		public SelectStatement(CommonTree statementTree,String variableName,CommonTree criteriaTree,CommonTree sortTree,CommonTree rangeTree) {
			super(statementTree,variableName);
			
			this.criteriaTree=criteriaTree;
			this.sortTree=sortTree;
			this.rangeTree=rangeTree;
		}
		
		public void execute() {
			getReference().getSystemProperties().getMaxWorkflowStatementLimit();
			NView refNView = null;
			try{
				if(hasQueryFormer()){
					refNView = qryFormer.getForm();
					if(sortTree!=null){
						DSFetchUtil.setSortToQueryFormer(qryFormer, sortTree, getReference());
					}
					// Clears any range already on the inherited query former, so only rangeTree or
					// the user's range limit applies. A limit of -1 means no limit; a limit of 50
					// gives setRange(0, 50).
					qryFormer.removeRange();
					if(rangeTree!=null){
						DSFetchUtil.setRangeToQueryFormer(qryFormer, rangeTree, getReference());
					}
					else if(getReference().getSystemProperties().getUserExecutionDetails().getRangeLimit() != -1){
						qryFormer.setRange(0, getReference().getSystemProperties().getUserExecutionDetails().getRangeLimit());
					}
                    // Criteria are built last, against the form view taken from the query former.
                    CriteriaFormer cri = CriteriaFormer.getInstance(refNView, criteriaTree, null,getReference().getExprEvaluator());
					qryFormer.setCriteriaFormer(cri);	
				}
				if(getExpressionTree().getType()==190)
					{
					ValueInterface valob =getWFResult().getValueObject(variableName);
					CommonTree fetchDet=(CommonTree)getExpressionTree().getChild(0);
					String fetVarName=fetchDet.getText();
					int pathCount=fetchDet.getChildCount();
					// The text of the fetch node's last child is parsed as the related field id. A
					// non-numeric value throws and is filed by the generic handler below.
					Long relatedfcid=Long.valueOf(fetchDet.getChild(pathCount-1).getText());
					
					if(fetchDet.getType()==812)
					{int a=1; int i=a;	
					}					
					else
					{
						// For other fetch-node types, the value object is the one named by the
						// fetch node rather than the statement's own variable.
						valob =getWFResult().getValueObject(fetVarName);
					}
					// Column references are attached before the whole expression is evaluated. The
					// evaluated result, not valob, is what gets stored.
					valob.addComponents(qryFormer.getcolRefMap(),relatedfcid);
					Object val=evalExpression(getExpressionTree());
					updateValue(val);
					
					}
					else
					{
			        ValueInterface valob =DSFetchUtil.evalFetch(qryFormer, getReference());
			        
			        updateValue(valob);
					}
			}catch(SQLException sex) {
				out.log(Level.SEVERE, "SQLException:", sex);
				ErrorConstants.fileError(104, "sqlErrorCause", "sqlException",statementTree.getLine());
			}catch (Exception ex) {
				out.log(Level.SEVERE, "fetch task deluge not completed::::", ex);
				// A generic fetch error naming the variable is built for every non-SQL failure. An
				// ExecutionException keeps its own details, takes the statement line if its line
				// is -1, and carries the generic error as its root.
				ExecutionException ex1=ExecutionException.getInstance(111,"fetchExcepErr","fetchExcepDet",new String[] {variableName},statementTree.getLine());
			    if(ex instanceof ExecutionException) {
			        ExecutionException eex=(ExecutionException)ex;
			        if(eex.getLine()==-1) {
			            eex.setLine(statementTree.getLine());
			        }
			        eex.setRootExcep(ex1);
			        this.fileError(eex);
			    } else {
			        this.fileError(ex1);
			    }
			}
			super.execute();
		}
		
	}
