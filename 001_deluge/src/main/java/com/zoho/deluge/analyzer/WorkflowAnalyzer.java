/*
 * Builds a Transaction from a statement tree. Each child node, from last to first, goes to a
 * StatementValidator from StatementInitiator, the returned DelugeStatements are collected, and the
 * result is handed to a TransactionLayer. It also analyses standalone criteria and expression
 * trees through an ExpressionAnalyzer. It prepares type-815 function arguments by forming a select
 * query from each argument's current value and fetching records through the query interface.
 * treeStack is shared by all these paths: analyzeCriteria and analyzeExpression replace it, so a
 * later analyzeTree or logMaxAdditionExpression sees the replacement.
 */
package com.zoho.deluge.analyzer;

import com.adventnet.ds.query.Range;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.FunctionParam;
import com.zoho.deluge.execute.Transaction;
import com.zoho.deluge.execute.TransactionImpl;
import com.zoho.deluge.execute.TransactionLayer;
import com.zoho.deluge.execute.adaptor.TriggerAIAgentInterface;
import com.zoho.deluge.livedata.SpecialVariableFactory;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.livedata.WorkflowResult;
import com.zoho.deluge.query.QueryFormer;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.util.StatementInitiator;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.deluge.validate.statements.StatementValidator;
import com.zoho.deluge.validate.statements.StatementValidatorImpl;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.services.invokeaction.InvokeActionInterface;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class WorkflowAnalyzer {
	private ExecutionReferencer reference = null;
	private TreeOptimizerReferrals treeStack = null;
	private TransactionLayer transactionLayer = null;
	private StatementInitiator initiator = null;
    /**
     * Variable names already assigned to a statement by analyzeTree on this instance. The list
     * only grows, so each name is handed out at most once per analyzer.
     */
    private List<String> previousRemovedVariables = new ArrayList<>();
	static Logger logger = Logger.getLogger(WorkflowAnalyzer.class.getName());

	/**
	 * Creates a new analyzer that returns the statements from the Tree Structure
	 */
	public static WorkflowAnalyzer getInstance(ExecutionReferencer reference) {
		// Each call gives a separate analyzer, so previousRemovedVariables and treeStack are never
		// shared between instances.
		return new WorkflowAnalyzer(reference);
	}

	/**
	 * Constructor to initiate the class fields
	 */
	WorkflowAnalyzer(ExecutionReferencer reference) {
		this.reference = reference;
		// Built from the current workflow result; analyzeCriteria and analyzeExpression swap it
		// for a fresh one.
		this.treeStack = new TreeOptimizerReferrals(reference.getWfResult());
		transactionLayer = TransactionLayer.getInstance();
		initiator = StatementInitiator.getInstance(reference.getSymbolTable());
		
	}

	/**
	 * It takes the input as tree structure and optimizes the queries run and
	 * returns using iterator
	 */
	public TransactionLayer optimizeTree(CommonTree treeOptimizer) throws Exception {
		Transaction transaction = analyzeTree(treeOptimizer);
		// The transaction is set on the layer taken at construction, and that same layer object is
		// returned.
		transactionLayer.setTransaction(transaction);
		return transactionLayer;
	}

	public void updateParamFunctionVals(CommonTree argumentTree) {
		try {
			WorkflowResult wfResult = reference.getWfResult();
			// The whole loop runs inside one try, so an exception on one argument stops processing
			// of every argument after it.
			for (int argInd = 0; (argInd < argumentTree.getChildCount()); argInd++) {
				CommonTree argTree = ((CommonTree) (argumentTree.getChild(argInd)));
				// token type 815 marks an argument whose first child holds a form ID
				if (argTree.getChild(0).getType() == 815) {
					int maxRowsToBeFetched = reference.getSystemProperties().getMaxWorkflowStatementLimit();
					Long formID = Long.valueOf(argTree.getChild(0).getText());
					String argName = argTree.getChild(1).getText();
					SelectQuery selectQry = initiator.getDelugeReferencer().getExpAnalyzer().formQueryForFunctionParam(formID, argName, wfResult.getValue(argName), reference);
					// When no query was formed, the argument is skipped without a fetch.
					if (selectQry != null) {
						ValueInterface valObj = wfResult.getValueObject(argName);
						try {
							// The size checks below only log and never cap or reject. Any
							// exception raised here is logged, and the fetch still goes ahead.
							List<Long> pks = valObj.getPKs();
							if ((pks != null) && (!pks.isEmpty())) {
								int size = pks.size();
								if (size > 5000) {
									logger.log(Level.SEVERE, "function pks fetched ::: element size exceeds 5000 :: size :: {0} ", size);
								}
								if (size > 10000) {
									// Past the first threshold, the size is logged divided by 5000
									// with integer division: 12000 PKs log 12000 at the 5000 check
									// and 2 at the 10000 check.
									logger.log(Level.SEVERE, "function pks fetched ::: element size exceeds 10000 :: size :: {0} ", size / 5000);
								}
								if (size > 25000) {
									logger.log(Level.SEVERE, "function pks fetched ::: element size exceeds 25000 :: size :: {0} ", size / 5000);
								}
								if (size > maxRowsToBeFetched) {
									logger.log(Level.SEVERE, "function pks fetched ::: element size exceeds statementlimit :: size :: {0} ", size / 5000);
								}
							}
						}
						catch (Exception z) {
							logger.log(Level.SEVERE, "Exception Occured");
						}
						boolean allPkRowsToBeFetched = selectQry.shouldAllRowsBeFetched();
						Range rangeApplied = selectQry.getRange();
						// A query without its own range gets one starting at 0 with the statement
						// limit as its bound, such as Range(0, 1000) for a limit of 1000. An
						// existing range is left as it is.
						if (rangeApplied == null) {
							selectQry.setRange(new Range(0, maxRowsToBeFetched));
						}
						// Only in the all-rows case is the query kept on the value object; the
						// fetch below happens either way.
						if (allPkRowsToBeFetched) {
							logger.log(Level.SEVERE, " :: argument used for allPk case ::");
							valObj.setSelectQuery(selectQry);
						}
						reference.getQueryInterface().fetchRecords(selectQry,reference);
					}
				}
			}
		}
		catch (SQLException sex) {
			logger.log(Level.SEVERE, "SQLException:", sex);
			// SQL failures are filed as error 104 at the argument tree's line; any other exception
			// is only logged.
			ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", argumentTree.getLine());
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Error on fetching param details", ex);
		}
	}

	public CommonTree analyzeCriteria(NView nview, CommonTree criteriaTree) {
		// Replaces the shared treeStack, so state from earlier tree analysis is not carried into
		// the criteria.
		treeStack = new TreeOptimizerReferrals(reference.getWfResult());
		// The NView ties the criteria to a form; analyzeExpression builds its referencer without
		// one.
		DelugeReferencer referencer = new DelugeReferencer(reference.getSymbolTable(), nview);
		referencer.loadCriteriaAnalyzerDependencies(this, treeStack, reference.getSystemProperties());
		ExpressionAnalyzer analyzer = referencer.getExpAnalyzer();
		analyzer.analyzeCriteria(criteriaTree);
		return criteriaTree;
	}

	public CommonTree analyzeExpression(CommonTree exprTree) {
		treeStack = new TreeOptimizerReferrals(reference.getWfResult());
		DelugeReferencer referencer = new DelugeReferencer(reference.getSymbolTable());
		referencer.loadCriteriaAnalyzerDependencies(this, treeStack, reference.getSystemProperties());
		ExpressionAnalyzer analyzer = referencer.getExpAnalyzer();
		analyzer.analyzeExpression(exprTree);
		return exprTree;
	}

	/**
	 * It takes the input as tree structure and optimizes the queries run and
	 * returns using iterator
	 */
	private Transaction analyzeTree(CommonTree tree) throws Exception {
		return analyzeTree(tree, false);
	}
	

	/**
	 * It takes the input as tree structure and optimizes the queries run and
	 * returns using iterator
	 */
	public Transaction analyzeTree(CommonTree tree, boolean isLooping) throws Exception {
		Transaction transac = new TransactionImpl();
		DelugeStatement statement = null;
		int totalNodes = tree.getChildCount();
		// Children are visited from last to first, so for children A, B, C, addStatement is called
		// with C's statement, then B's, then A's.
		for (int treeInd = totalNodes - 1; treeInd >= 0; treeInd--) {
			CommonTree treeNode = (CommonTree) tree.getChild(treeInd);			
			boolean isCPA = reference.isDelugeVersion1_1();
			StatementValidator analyzer = initiator.getStatementAnalyzer(this, treeNode, treeStack, reference.getSystemProperties(),reference.getExternal(),isCPA,isLooping);
			((StatementValidatorImpl) analyzer).setIsLooping(isLooping);
			// Expression-based flows use analyzeForExpr; a null external reference falls back to
			// analyze.
			if(reference.getExternal()!=null && reference.getExternal().isExpressionBasedFlow()) {
				statement = analyzer.analyzeForExpr(treeNode);
			}else {
				statement = analyzer.analyze(treeNode);
			}
			// A null statement is dropped and takes no variables.
			if (statement != null) {
				// Outside loops, each variable newly reported by treeStack is handed to exactly
				// one statement: the first analysed, i.e. the latest in tree order.
				// previousRemovedVariables keeps it from being handed out again. Nothing is set
				// when no new variable is found.
				if (!isLooping) {
			        // A copy is made so removeAll does not alter the list held by treeStack.
			        List<String> newVariables = new ArrayList<>(treeStack.getVariables());
			        newVariables.removeAll(previousRemovedVariables);
				    if (!newVariables.isEmpty()) {
				        statement.setVariablesToBeRemoved(newVariables);
				        previousRemovedVariables.addAll(newVariables);
				    }
				}
				transac.addStatement(statement);
			}
		}
		return transac;
	}

	public void logMaxAdditionExpression() {
		if (treeStack.getMaxDepthOfExpression() > 3) {
			logger.log(Level.SEVERE, "--max addition depth {0}---", treeStack.getMaxDepthOfExpression());
		}
	}

	public NView getNView() {
		try {
			// Without a run-time form there is no NView. Exceptions also return null, so callers
			// get null in both cases.
			if (reference.getRunTimeForm() == null) {
				return null;
			}
			return reference.getSymbolTable().getNView(reference.getRunTimeForm().getFormID());
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in getNview", ex);
			return null;
		}
	}

	public TransactionLayer createTransactionLayer(Transaction transaction) {
		// Gets a layer through getInstance rather than using the field, and sets the given
		// transaction on it.
		TransactionLayer transacLayer = TransactionLayer.getInstance();
		transacLayer.setTransaction(transaction);
		return transacLayer;
	}
	public SpecialVariableFactory getSpecialVariableFactory() {
		return reference.getSpecialVariableFactory();
	}

	public void updateParamFunctionVals(List<FunctionParam> functionParams) {
		try {
			WorkflowResult wfResult = reference.getWfResult();
			for (FunctionParam arg:functionParams) {
				if ((arg.getType() == 815)) {
					int maxRowsToBeFetched = reference.getSystemProperties().getMaxWorkflowStatementLimit();
					Long formID = arg.getFormId();
					String argName = arg.getName();
					QueryFormer queryFormer = initiator.getDelugeReferencer().getExpAnalyzer().formQueryFormerForFunctionParam(formID, argName, wfResult.getValue(argName));
					arg.setQueryFormer(queryFormer);
					setSelectQueryInValObj(arg, wfResult, maxRowsToBeFetched);
				}
			}
		}
		catch (SQLException sex) {
			logger.log(Level.SEVERE, "SQLException:", sex);
			ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", 1);
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Error on fetching param details", ex);
		}
	}
	
	/**
	 * Relies on QueryFormers already stored on the parameters, as updateParamFunctionVals does. A
	 * parameter without one builds no query and fetches nothing.
	 */
	public void updateParamFunctionValsWithCache(List<FunctionParam> arguments) {
		try {
			WorkflowResult wfResult = reference.getWfResult();
			for (FunctionParam arg:arguments) {
				if ((arg.getType() == 815)) {
					int maxRowsToBeFetched = reference.getSystemProperties().getMaxWorkflowStatementLimit();
					setSelectQueryInValObj(arg, wfResult, maxRowsToBeFetched);
				}
			}
		}
		catch (SQLException sex) {
			logger.log(Level.SEVERE, "SQLException:", sex);
			ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", 1);
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Error on fetching param details", ex);
		}
	}

	private void setSelectQueryInValObj(FunctionParam arg, WorkflowResult wfResult, int maxRowsToBeFetched) throws Exception {
		String argName = arg.getName();
		SelectQuery selectQry = null;
		
		QueryFormer queryFormer = arg.getQueryFormer();
		if(queryFormer != null) {
			NView refForm = reference.getSymbolTable().getNView(queryFormer.getFormID());
			// The criteria are reset to the referenced form's PK and the argument's current value
			// on every call, so a stored former always queries the latest value.
			queryFormer.setCriteriaMap(refForm.getPk(), wfResult.getValue(argName));
			selectQry = queryFormer.createSelectQuery(reference);
		}

		// From here, the size logging, range default, all-rows handling and fetch match the
		// tree-based updateParamFunctionVals.
		if (selectQry != null) {
			ValueInterface valObj = wfResult.getValueObject(argName);
			try {
				List<Long> pks = valObj.getPKs();
				if ((pks != null) && (!pks.isEmpty())) {
					int size = pks.size();
					if (size > 5000) {
						logger.log(Level.SEVERE, "function pks fetched ::: element size exceeds 5000 :: size :: {0} ", size);
					}
					if (size > 10000) {
						logger.log(Level.SEVERE, "function pks fetched ::: element size exceeds 10000 :: size :: {0} ", size / 5000);
					}
					if (size > 25000) {
						logger.log(Level.SEVERE, "function pks fetched ::: element size exceeds 25000 :: size :: {0} ", size / 5000);
					}
					if (size > maxRowsToBeFetched) {
						logger.log(Level.SEVERE, "function pks fetched ::: element size exceeds statementlimit :: size :: {0} ", size / 5000);
					}
				}
			}
			catch (Exception z) {
				logger.log(Level.SEVERE, "Exception Occured");
			}
			boolean allPkRowsToBeFetched = selectQry.shouldAllRowsBeFetched();
			Range rangeApplied = selectQry.getRange();
			if (rangeApplied == null) {
				selectQry.setRange(new Range(0, maxRowsToBeFetched));
			}
			if (allPkRowsToBeFetched) {
				logger.log(Level.SEVERE, " :: argument used for allPk case ::");
				valObj.setSelectQuery(selectQry);
			}
			// Exceptions from the fetch propagate to the caller's catch blocks.
			reference.getQueryInterface().fetchRecords(selectQry,reference);
		}
	}
	
	public TriggerAIAgentInterface getTriggerAIAgentInterface() {
		return reference.getTriggerAIAgentInterface();
	}
	
	public InvokeActionInterface getInvokeActionInterface() {
		return reference.getInvokeActionInterface();
	}
}
