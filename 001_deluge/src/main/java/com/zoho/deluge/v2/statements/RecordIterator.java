/*
 * Sets up the collection for a record loop, then runs the inherited loop. With a query former
 * present, the collection comes from a clone of an existing variable, from evaluating the loop
 * expression, or from a fetch built from the trees given to setCriteria. Without one, it comes
 * from a clone of a named variable that must already exist in the workflow result. Each path calls
 * updateValue before setCollection. Caught exceptions are turned into error reports.
 */
package com.zoho.deluge.v2.statements;

import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.DSFetchUtil;
import com.zoho.deluge.livedata.ExternalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.CriteriaFormer;
import com.zoho.deluge.statements.LoopingStatement;
import com.zoho.workengine.parser.symbolTable.NView;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class RecordIterator extends LoopingStatement {

	/**
	 * The criteria, sort and range trees are set through setCriteria and are read only on the
	 * fetch path; sort and range are skipped when null.
	 */
	private CommonTree criteriaTree = null;
	private CommonTree sortTree = null;
	private CommonTree rangeTree = null;
	/**
	 * When true and a query former exists, the loop uses a clone of the variable named by the
	 * expression tree instead of fetching.
	 */
	private boolean isFetchFieldDataCollection = false;
	private static final Logger LOGGER = Logger.getLogger(RecordIterator.class.getName());
	public RecordIterator(CommonTree statementTree,String variableName) 
	{
		super(statementTree,variableName);	
	}
	
	public void setCriteria(CommonTree criteriaTree,CommonTree sortTree,CommonTree rangeTree) {
		this.criteriaTree = criteriaTree;
		this.sortTree = sortTree;
		this.rangeTree = rangeTree;
	}
	
	public void setFetchFieldDataCollection(boolean isFetchFieldDataCollection) {
		this.isFetchFieldDataCollection = isFetchFieldDataCollection;
	}

	@Override
	public void execute() 
	{
		try
		{
			NView refNView = null;
			
			if(hasQueryFormer())
			{ 
				// This node is the same one getExpressionTree returns.
				if(isFetchFieldDataCollection) {
					CommonTree expr = (CommonTree) ((CommonTree)statementTree.getChild(0)).getChild(1);
					ValueInterface valobj =  getValueObject(expr.getText());
					ValueInterface recHolder = valobj.returnClone();
					updateValue(recHolder);
					setCollection(recHolder.getIterator(), recHolder, true);
				}
				else if(getExpressionTree().getType() == 188) {//evaluate related records
					CommonTree fetchDet = (CommonTree) getExpressionTree().getChild(0);
					fetchDet.getChildCount();
					getValueObject( fetchDet.getText() );
					ValueInterface valob = (ExternalValueObject)getExprEvaluator().evaluateExpression(getExpressionTree());
					updateValue(valob);
					setCollection(valob.getIterator(), valob, true);
				}
				else {
					refNView =qryFormer.getForm();
					if (sortTree != null) {
						DSFetchUtil.setSortToQueryFormer(qryFormer, sortTree, getReference());
					}

					// The range is cleared before the optional setRange, so a range left on the
					// query former does not carry into a run that has no range tree.
					qryFormer.removeRange();

					if(rangeTree != null) 
						DSFetchUtil.setRangeToQueryFormer(qryFormer, rangeTree, getReference());

					// The criteria tree is passed through even when it is null.
					CriteriaFormer cri = CriteriaFormer.getInstance(refNView, criteriaTree,null, getReference().getExprEvaluator());
					qryFormer.setCriteriaFormer(cri);
					ValueInterface valob = DSFetchUtil.evalFetch(qryFormer,getReference());
					updateValue(valob);
					setCollection(valob.getIterator(), valob, true);
				}
			}			
			else
			{
				// The variable name is the text of the same node that getExpressionTree returns.
				// If the name is missing from the workflow result, error 111 is raised, which the
				// ExecutionException handler below wraps.
				if(!getWFResult().hasVariable(this.statementTree.getChild(0).getChild(1).getText())) {
					throw ExecutionException.getInstance(111, "inputValueunderDev", "inputValueunderDev", -1);
				}

				ValueInterface valObj =  getValueObject(this.statementTree.getChild(0).getChild(1).getText());
				ValueInterface recHolder = valObj.returnClone();
				updateValue(recHolder);
				setCollection(recHolder.getIterator(), recHolder, true);
			} 
			
		}
		catch(SQLException sex)
		{
			ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", statementTree.getLine());
		}
		catch(ExecutionException ex)
		{
			// The wrapped exception keeps the original as its root cause and uses the statement's
			// line.
			ExecutionException ex1 = ExecutionException.getInstance(111, "fetchExcep","forEachFetchRec",statementTree.getLine());
			ex1.setRootExcep(ex);
			fileError(ex1);
		}
		catch(Exception ex)
		{
			// Other exceptions are logged and filed under the same fetch error.
			LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
			fileError(ExecutionException.getInstance(111, "fetchExcep","forEachFetchRec",statementTree.getLine()));
		}
		// This line is also reached after any catch block completes normally, so the inherited
		// loop runs even when collection setup failed.
		super.execute();
	}

	@Override
	public CommonTree getExpressionTree()
	{
		return (CommonTree)statementTree.getChild(0).getChild(1);
	}
	
	
}
