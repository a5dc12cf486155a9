/*
 * Runs a named script through the client interface and stores the returned map as a workflow
 * variable. Each run first checks the EXECUTESHELLSCRIPT statement restriction, then goes no
 * further unless the configuration flag com.zoho.dre.statement.executeshellscript.enable is true.
 * The file name is evaluated to a string, and an optional argument expression is evaluated to a
 * list whose items are each cast to strings. execute reads these from the parse tree, while
 * executeUsingExpr reads them from an ExecuteShellScriptTaskInfo. Both paths file errors with code
 * 102 rather than rethrowing them.
 */
package com.zoho.deluge.statements;

import com.zoho.conf.Configuration;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.ExpressionUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class ExecuteShellScriptTask extends Task
{
	public static final Logger LOGGER   = Logger.getLogger(ExecuteShellScriptTask.class.getName());
	private ExecuteShellScriptTaskInfo executeShellScriptTaskInfo;

	/**
	 * Holds the file and argument expressions for the expression path; a null argument expression
	 * means the script runs with an empty argument list.
	 */
	public static class ExecuteShellScriptTaskInfo {
		private DelugeExpression fileExpression;
		private DelugeExpression argumentExpression;

		protected ExecuteShellScriptTaskInfo() {}

		public ExecuteShellScriptTaskInfo(DelugeExpression fileExpression, DelugeExpression argumentExpression) {
			this.fileExpression = fileExpression;
			this.argumentExpression = argumentExpression;
		}

		public DelugeExpression getFileExpression() {
			return fileExpression;
		}

		public DelugeExpression getArgumentExpression() {
			return argumentExpression;
		}
	}

	protected ExecuteShellScriptTask()
	{
		super();
	}

	public ExecuteShellScriptTask(String variableName,CommonTree statementTree)
	{
		super(statementTree, variableName);
	}

	/**
	 * Tree-less form used by executeUsingExpr; a null info object makes that method fail inside
	 * its try and file an internalExcep error.
	 */
	public ExecuteShellScriptTask(String variableName, ExecuteShellScriptTaskInfo executeShellScriptTaskInfo, int lineNo) {
		super(null, lineNo, variableName);
		this.executeShellScriptTaskInfo = executeShellScriptTaskInfo;
	}

	@Override
	public void execute(ExecutionReferencer referencer)
	{
		// The restriction check runs before the flag is read, so it applies even when the feature
		// is disabled.
		referencer.getExecutionRestrictions().validateRestrictStatement("EXECUTESHELLSCRIPT", statementTree.getLine());
		boolean enableProperty = Configuration.getBoolean("com.zoho.dre.statement.executeshellscript.enable");
		// When the flag is false, the method returns without evaluating anything, setting the
		// variable or calling super.execute.
		if(enableProperty)
		{		
			try
			{
				LOGGER.log(Level.SEVERE,"::: Construction of execute shell script task ::: ");
				// If the tree has no child of type 703, this is null, and the dereference two
				// lines down throws, which the generic catch files as internalExcep.
				CommonTree fileContentTree = (CommonTree)statementTree.getFirstChildWithType(703);
				CommonTree cmdArgsContentTree = (CommonTree)statementTree.getFirstChildWithType(33);
				String fileName = (String)referencer.getExprEvaluator().evalExpressionAndReutrnCastVal((CommonTree)fileContentTree.getChild(0), DataTypes.DelugeType.STRING);
				List<String> fileArguments = new ArrayList<>();
				if(cmdArgsContentTree != null)
				{
					CommonTree appliedTree = (CommonTree)cmdArgsContentTree.getChild(0);
					Object arguments= evalExpression(appliedTree, referencer);
					// The argument value is cast to a list first, then each element is cast to a
					// string in index order, so the script receives the arguments in list order.
					List list =   (List)DataTypes.typeCast(arguments, DataTypes.DelugeType.LIST, null, null, null,false,  null, null);
					for(int i=0;i<list.size();i++)
					{
						String temp = (String) DataTypes.typeCast(list.get(i), DataTypes.DelugeType.STRING, null, null, null, false, null, null);
						fileArguments.add(temp);
					}
				}
	
				Map <String, Object> responseMap = referencer.getClientInterface().executeScript(fileName,fileArguments);
				// The response map is stored under variableName in the workflow result; the
				// expression path uses addVariableUsingExpr instead.
				this.getWFResult(referencer).addVariable(variableName, responseMap, null, DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY);
			}
			catch (ExecutionException ex)
			{
				LOGGER.log(Level.SEVERE,"[ExecuteShellScript] [Execute] Error while executing Execute Shell Script task ",ex);
				// ExecutionExceptions are filed with code 102 under the exeExcep key, passing the
				// exception message as the single argument.
				ErrorConstants.fileError(102, 
						"exeExcep", "No '/', '|', or '>' are allowed", 
						new String[] {ex.getMessage()}, statementTree.getLine());
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.SEVERE,"[ExecuteShellScript] [Execute] Error while executing Execute Shell Script task ",ex);
				ErrorConstants.fileError(102, 
						"internalExcep", "internalExcep", 
						new String[] {ex.getMessage()}, statementTree.getLine());
			}
			// Runs only inside the enabled branch, after any error has been filed.
			super.execute(referencer);
		}
	}

	@Override
	public void executeUsingExpr(ExecutionReferencer referencer)
	{
		referencer.getExecutionRestrictions().validateRestrictStatement("EXECUTESHELLSCRIPT", getLineUsingExpr());
		boolean enableProperty = Configuration.getBoolean("com.zoho.dre.statement.executeshellscript.enable");
		if(enableProperty)
		{		
			try
			{
				LOGGER.log(Level.SEVERE,"::: Construction of execute shell script task ::: ");
				// A fresh ExpressionLevelContext is built on each run and shared by the file and
				// argument evaluations.
				ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
				String fileName = (String)ExpressionUtil.evalExpressionAndReutrnCastVal(executeShellScriptTaskInfo.getFileExpression(), DataTypes.DelugeType.STRING, executionContext);
				List<String> fileArguments = new ArrayList<>();
				if(executeShellScriptTaskInfo.getArgumentExpression() != null)
				{
					Object arguments= executeShellScriptTaskInfo.getArgumentExpression().evaluate(executionContext);
					List list =   (List)DataTypes.typeCast(arguments, DataTypes.DelugeType.LIST, null, null, null,false,  null, null);
					for(int i=0;i<list.size();i++)
					{
						String temp = (String) DataTypes.typeCast(list.get(i), DataTypes.DelugeType.STRING, null, null, null, false, null, null);
						fileArguments.add(temp);
					}
				}

				Map <String, Object> responseMap = referencer.getClientInterface().executeScript(fileName,fileArguments);
				this.getWFResult(referencer).addVariableUsingExpr(variableName, responseMap, null, DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY);
			}
			catch (ExecutionException ex)
			{
				LOGGER.log(Level.SEVERE,"[ExecuteShellScript] [Execute] Error while executing Execute Shell Script task ",ex);
				ErrorConstants.fileError(102,
						"exeExcep", "No '/', '|', or '>' are allowed",
						new String[] {ex.getMessage()}, getLineUsingExpr());
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.SEVERE,"[ExecuteShellScript] [Execute] Error while executing Execute Shell Script task ",ex);
				ErrorConstants.fileError(102,
						"internalExcep", "internalExcep",
						new String[] {ex.getMessage()}, getLineUsingExpr());
			}
			super.executeUsingExpr(referencer);
		}
	}
}
