package com.zoho.deluge.analyzer;

import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.FetchCriteria;
import com.zoho.deluge.execute.expression.FetchRecordExpression;
import com.zoho.deluge.query.QueryFormer;
import com.zoho.deluge.statements.CommentStatement;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.statements.FtpTask;
import com.zoho.deluge.statements.TriggerAIAgent;
import com.zoho.deluge.statements.ZiaTask;
import com.zoho.deluge.v1.statements.UpdateMultiColumnStatement;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;

/**
 * Builds statement objects from parsed trees. Each task has a tree-keeping form and a ForExpr
 * form. The ForExpr form first analyses every argument value and then converts the option subtrees
 * into expressions.
 */
public class ExpressionAnalyzer {
	
	/**
	 * This starts null. It is used by every conversion and by the symbol-table lookup, so it must
	 * be in place before a ForExpr method or an update with a numeric form id runs.
	 */
	private DelugeReferencer reference = null;
	
	private static final Logger LOGGER = Logger.getLogger(ExpressionAnalyzer.class.getName());
	
	/**
	 * Tree form of the multi-column update. The field values stay as subtrees inside the
	 * statement.
	 */
	public UpdateMultiColumnStatement analyzeCPAUpdateStatement(CommonTree statement) {
		UpdateMultiColumnStatement updateStatement = null;
		try {
			analyzeExpression((CommonTree)statement.getChild(0).getChild(0));
			CommonTree doTree = (CommonTree)statement.getChild(0);
			// The same node supplies the variable name, the form id text and the expression
			// analysed above.
			String variableName = doTree.getChild(0).getText();
			CommonTree fields = (CommonTree)statement.getFirstChildWithType(16);
			NView refForm = null;
			String formObj = doTree.getChild(0).getText();
			// The form id stays 0 when the text is not a plain number. For example "42" gives 42
			// and "orders" gives 0. With 0, the criteria analysis and the query former below are
			// skipped.
			Long formID = 0L;
			try {
				formID = Long.valueOf(formObj);
			}catch(Exception ex) {
				LOGGER.log(Level.INFO, ex.getMessage());
			}
			HashMap<Long, Object> formComps = new HashMap<Long, Object>();
			for(int fieldCnt=0; fieldCnt < fields.getChildCount(); fieldCnt++) {
				CommonTree fieldTree = (CommonTree) fields.getChild(fieldCnt);
				// Each field target must be a node of type 815. Any other type aborts the whole
				// statement through the catch below.
				if(fieldTree.getChild(0).getType()!=815) {
					throw ExecutionException.getInstance(100, "dataTypError", "fieldNotPresentCause", fieldTree.getLine());
				}
				Long formCompID = Long.valueOf(fieldTree.getChild(0).getText());
				CommonTree valTree = (CommonTree)fieldTree.getChild(1);
				analyzeExpression(valTree);
				// The value is read again after analysis, so the map holds whatever node sits at
				// position 1 at that point.
				valTree= (CommonTree)fieldTree.getChild(1);
				// For a given form id, the values of several nested fields collect into one map
				// keyed by sub-field id. For example 10.1=a and 10.2=b give {10: {1: a, 2: b}}. A
				// repeated id or sub-field id keeps the later value.
				if(fieldTree.getChild(0).getChild(0)!=null) { // nested field: values are grouped by sub-field id
					HashMap<Long, Object> hashVal=formComps.get(formCompID)==null ? new HashMap<Long,Object>(): (HashMap<Long,Object>)formComps.get(formCompID);
					Long subVarID = Long.valueOf(fieldTree.getChild(0).getChild(0).getText());
					hashVal.put(subVarID, valTree);
					formComps.put(formCompID, hashVal);
				}
				else {
					formComps.put(formCompID, valTree);
				}
			}
			CommonTree criteriaTree = (CommonTree)doTree.getFirstChildWithType(8);
			CommonTree sortTree = (CommonTree)doTree.getFirstChildWithType(39);
			// The statement is built before the form lookup, so a failure from here on still
			// returns it, only without a query former. A failure before this line returns null.
			updateStatement = new UpdateMultiColumnStatement(statement, formID, criteriaTree, sortTree, formComps, variableName);
			if(formID != 0L) {
				analyzeCriteria(criteriaTree);
				refForm = reference.getSymbolTable().getNView(formID);
				// The query former gets a null form id when the symbol table has no view for this
				// id.
				QueryFormer updateQueryFormer = new QueryFormer(QueryFormer.QueryType.UPDATE, refForm != null ? refForm.getFormID() : null);
				updateStatement.setQueryFormer(updateQueryFormer);
			}
		}catch(Exception ex) {
			LOGGER.log(Level.INFO, ex.getMessage());
		}
		return updateStatement;
	}
	
	/**
	 * Expression form of the multi-column update. The field values, criteria and sort columns are
	 * converted before the statement is built.
	 */
	public UpdateMultiColumnStatement analyzeCPAUpdateStatementForExpr(CommonTree statement) {
		UpdateMultiColumnStatement updateStatement = null;
		try {
			analyzeExpression((CommonTree)statement.getChild(0).getChild(0));
			CommonTree doTree = (CommonTree)statement.getChild(0);
			String variableName = doTree.getChild(0).getText();
			CommonTree fields = (CommonTree)statement.getFirstChildWithType(16);
			NView refForm = null;
			String formObj = doTree.getChild(0).getText();
			Long formID = 0L;
			try {
				formID = Long.valueOf(formObj);
			}catch(Exception ex) {
				LOGGER.log(Level.INFO, ex.getMessage());
			}
			HashMap<Long, Object> formComps = new HashMap<Long, Object>();
			for(int fieldCnt=0; fieldCnt < fields.getChildCount(); fieldCnt++) {
				CommonTree fieldTree = (CommonTree) fields.getChild(fieldCnt);
				if(fieldTree.getChild(0).getType()!=815) {
					throw ExecutionException.getInstance(100, "dataTypError", "fieldNotPresentCause", fieldTree.getLine());
				}
				Long formCompID = Long.valueOf(fieldTree.getChild(0).getText());
				CommonTree valTree = (CommonTree)fieldTree.getChild(1);
				analyzeExpression(valTree);
				valTree= (CommonTree)fieldTree.getChild(1);
				if(fieldTree.getChild(0).getChild(0)!=null) { // nested field: values are grouped by sub-field id
					HashMap<Long, Object> hashVal=formComps.get(formCompID)==null ? new HashMap<Long,Object>(): (HashMap<Long,Object>)formComps.get(formCompID);
					Long subVarID = Long.valueOf(fieldTree.getChild(0).getChild(0).getText());
					hashVal.put(subVarID, TreeToExpressionConverter.convertToExpression(valTree, reference));
					formComps.put(formCompID, hashVal);
				}
				else {
					formComps.put(formCompID, TreeToExpressionConverter.convertToExpression(valTree, reference));
				}
			}
			CommonTree criteriaTree = (CommonTree)doTree.getFirstChildWithType(8);
			CommonTree sortTree = (CommonTree)doTree.getFirstChildWithType(39);
			FetchCriteria<?, ?> criteria = criteriaTree != null ? TreeToExpressionConverter.getFetchCriteria(criteriaTree, reference) : null;
			// A missing sort clause gives an empty array rather than null, while a missing
			// criteria clause gives null.
			FetchRecordExpression.SortColumn[] sortCols = sortTree != null ? TreeToExpressionConverter.getSortColumns(sortTree) : new FetchRecordExpression.SortColumn[0];  
			updateStatement = new UpdateMultiColumnStatement(formID, criteria, sortCols, formComps, variableName, statement.getLine());
			if(formID != 0L) {
				analyzeCriteria(criteriaTree);
				refForm = reference.getSymbolTable().getNView(formID);
				QueryFormer updateQueryFormer = new QueryFormer(QueryFormer.QueryType.UPDATE, refForm != null ? refForm.getFormID() : null);
				updateStatement.setQueryFormer(updateQueryFormer);
			}
		}catch(Exception ex) {
			LOGGER.log(Level.INFO, ex.getMessage());
		}
		return updateStatement;
	}
	
	public DelugeStatement analyzeFtpTask(String variableName, CommonTree statementTree) {
		CommonTree ftpContentTree = (CommonTree) statementTree.getFirstChildWithType(232);
		if(ftpContentTree != null) {
			for(int argInd = 0; argInd < ftpContentTree.getChildCount(); argInd++) {
				// Only the value child of each argument is analysed. The argument node itself is
				// not.
				analyzeExpression((CommonTree)ftpContentTree.getChild(argInd).getChild(0));
			}
		}
		return new FtpTask(variableName, statementTree);
	}
	
	public DelugeStatement analyzeFtpTaskForExprFlow(String variableName, CommonTree statementTree) {
		CommonTree ftpContentTree = (CommonTree) statementTree.getFirstChildWithType(232);
		if(ftpContentTree != null) {
			for(int argInd = 0; argInd < ftpContentTree.getChildCount(); argInd++) {
				analyzeExpression((CommonTree)ftpContentTree.getChild(argInd).getChild(0));
			}
		}
		// The task counts as SFTP only when the statement tree has a second child.
		CommonTree sftpTree = (CommonTree)statementTree.getChild(1);
		boolean isSftp = sftpTree != null;
		// Each option is optional and converts to null when absent. Its value is the option node's
		// first child. This code reads the content block without a null check, so the block must
		// be present here.
		CommonTree hostTree = ftpContentTree.getFirstChildWithType(311)!=null ? (CommonTree)ftpContentTree.getFirstChildWithType(311).getChild(0): null;
		DelugeExpression hostExpression = hostTree == null ? null : TreeToExpressionConverter.convertToExpression(hostTree, reference);
		CommonTree portTree = ftpContentTree.getFirstChildWithType(312)!=null ? (CommonTree)ftpContentTree.getFirstChildWithType(312).getChild(0): null;
		DelugeExpression portExpression = portTree == null ? null : TreeToExpressionConverter.convertToExpression(portTree, reference);
		CommonTree actionTree = ftpContentTree.getFirstChildWithType(248)!=null ? (CommonTree)ftpContentTree.getFirstChildWithType(248).getChild(0): null;
		// The action is kept as raw token text and is not converted to an expression.
		String actionType = actionTree == null ? null : actionTree.getText();
		CommonTree pathTree = ftpContentTree.getFirstChildWithType(276)!=null ? (CommonTree)ftpContentTree.getFirstChildWithType(276).getChild(0): null;
		DelugeExpression pathExpression = pathTree == null ? null : TreeToExpressionConverter.convertToExpression(pathTree, reference);
		CommonTree filesTree = ftpContentTree.getFirstChildWithType(250)!=null ? (CommonTree)ftpContentTree.getFirstChildWithType(250).getChild(0): null;
		DelugeExpression filesExpression = filesTree == null ? null : TreeToExpressionConverter.convertToExpression(filesTree, reference);
		CommonTree connectionTree = ftpContentTree.getFirstChildWithType(60)!=null ? (CommonTree)ftpContentTree.getFirstChildWithType(60).getChild(0): null;
		DelugeExpression connectionExpression = connectionTree == null ? null : TreeToExpressionConverter.convertToExpression(connectionTree, reference);
		FtpTask.FtpTaskInfo ftpTaskInfo = new FtpTask.FtpTaskInfo(isSftp, hostExpression, portExpression, actionType, pathExpression, filesExpression, connectionExpression);
		return new FtpTask(ftpTaskInfo, variableName);
	}
	
	public DelugeStatement analyzeZiaTask(String variableName, CommonTree statementTree) {
		CommonTree ziaContentTree = (CommonTree) statementTree.getFirstChildWithType(236);
		// Unlike the FTP content, this block is read without a null check, so it must be present.
		// The same applies to the AI agent block.
		for(int argInd = 0; argInd < ziaContentTree.getChildCount(); argInd++) {
			analyzeExpression((CommonTree)ziaContentTree.getChild(argInd).getChild(0));
		}
		return new ZiaTask(variableName, statementTree);
	}
	
	public DelugeStatement analyzeZiaTaskForExprFlow(String variableName, CommonTree statementTree) {
		CommonTree ziaContentTree = (CommonTree) statementTree.getFirstChildWithType(236);
		for(int argInd = 0; argInd < ziaContentTree.getChildCount(); argInd++) {
			analyzeExpression((CommonTree)ziaContentTree.getChild(argInd).getChild(0));
		}
		CommonTree messageTree = ziaContentTree.getFirstChildWithType(635)!=null ? (CommonTree)ziaContentTree.getFirstChildWithType(635).getChild(0): null;
		DelugeExpression messageExpression = messageTree == null ? null : TreeToExpressionConverter.convertToExpression(messageTree, reference);
		CommonTree filesTree = ziaContentTree.getFirstChildWithType(250)!=null ? (CommonTree)ziaContentTree.getFirstChildWithType(250).getChild(0): null;
		DelugeExpression filesExpression = filesTree == null ? null : TreeToExpressionConverter.convertToExpression(filesTree, reference);
		CommonTree contextTree = ziaContentTree.getFirstChildWithType(313)!=null ? (CommonTree)ziaContentTree.getFirstChildWithType(313).getChild(0): null;
		DelugeExpression contextExpression = contextTree == null ? null : TreeToExpressionConverter.convertToExpression(contextTree, reference);
		CommonTree parametersTree = ziaContentTree.getFirstChildWithType(315)!=null ? (CommonTree)ziaContentTree.getFirstChildWithType(315).getChild(0): null;
		DelugeExpression paramExpression = parametersTree == null ? null : TreeToExpressionConverter.convertToExpression(parametersTree, reference);
		CommonTree vendorTree = ziaContentTree.getFirstChildWithType(314)!=null ? (CommonTree)ziaContentTree.getFirstChildWithType(314).getChild(0): null;
		DelugeExpression vendorExpression = vendorTree == null ? null : TreeToExpressionConverter.convertToExpression(vendorTree, reference);
		CommonTree modelTree = ziaContentTree.getFirstChildWithType(316)!=null ? (CommonTree)ziaContentTree.getFirstChildWithType(316).getChild(0): null;
		DelugeExpression modelExpression = modelTree == null ? null : TreeToExpressionConverter.convertToExpression(modelTree, reference);
		ZiaTask.ZiaTaskInfo ziaTaskInfo = new ZiaTask.ZiaTaskInfo(messageExpression, filesExpression, contextExpression, paramExpression, vendorExpression, modelExpression);
		// The source line is passed along because this form keeps no tree to read it from later.
		return new ZiaTask(variableName, statementTree.getLine(), ziaTaskInfo);
	}
	
	public DelugeStatement analyzeTriggerAIAgent(String variableName, CommonTree statementTree) {
		CommonTree triggerAIAgentContentTree = (CommonTree) statementTree.getFirstChildWithType(238);
		for(int argInd = 0; argInd < triggerAIAgentContentTree.getChildCount(); argInd++) {
			analyzeExpression((CommonTree)triggerAIAgentContentTree.getChild(argInd).getChild(0));
		}
		return new TriggerAIAgent(variableName, statementTree);
	}
	
	public DelugeStatement analyzeTriggerAIAgentForExprFlow(String variableName, CommonTree statementTree) {
		CommonTree triggerAIAgentContentTree = (CommonTree) statementTree.getFirstChildWithType(238);
		for(int argInd = 0; argInd < triggerAIAgentContentTree.getChildCount(); argInd++) {
			analyzeExpression((CommonTree)triggerAIAgentContentTree.getChild(argInd).getChild(0));
		}
		CommonTree agentNameTree = triggerAIAgentContentTree.getFirstChildWithType(317)!=null ? (CommonTree)triggerAIAgentContentTree.getFirstChildWithType(317).getChild(0): null;
		DelugeExpression agentExpression = agentNameTree == null ? null : TreeToExpressionConverter.convertToExpression(agentNameTree, reference);
		CommonTree queryTree = triggerAIAgentContentTree.getFirstChildWithType(318)!=null ? (CommonTree)triggerAIAgentContentTree.getFirstChildWithType(318).getChild(0): null;
		DelugeExpression queryExpression = queryTree == null ? null : TreeToExpressionConverter.convertToExpression(queryTree, reference);
		CommonTree paramtersTree = triggerAIAgentContentTree.getFirstChildWithType(242)!=null ? (CommonTree)triggerAIAgentContentTree.getFirstChildWithType(242).getChild(0): null;
		DelugeExpression parametersExpression = paramtersTree == null ? null : TreeToExpressionConverter.convertToExpression(paramtersTree, reference);
		CommonTree filesTree = triggerAIAgentContentTree.getFirstChildWithType(250)!=null ? (CommonTree)triggerAIAgentContentTree.getFirstChildWithType(250).getChild(0): null;
		DelugeExpression filesExpression = filesTree == null ? null : TreeToExpressionConverter.convertToExpression(filesTree, reference);
		TriggerAIAgent.TriggerAIAgentInfo triggerAIAgentInfo = new TriggerAIAgent.TriggerAIAgentInfo(agentExpression, queryExpression, parametersExpression, filesExpression);
		return new TriggerAIAgent(variableName, triggerAIAgentInfo, statementTree.getLine());
	}
	
	/**
	 * Returns null when the comment statement cannot be built from the tree.
	 */
	public DelugeStatement analyzeCommentStatement(CommonTree statementTree) {
		CommentStatement commentStatement = null;
		try {
			commentStatement = new CommentStatement(statementTree);
		} catch (Exception e) {
			ExecutionException.getInstance(105, "invalidStatementCause", "invalidStatementCause", statementTree.getLine());
		}
		return commentStatement;
	}
}
