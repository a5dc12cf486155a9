/*
 * Sends a push notification built from three string-valued expressions: recipient, title and
 * message. execute reads them from child nodes of the parsed statement, and executeUsingExpr reads
 * them from a PushNotificationTaskInfo given at construction, so each path needs the state set by
 * its matching constructor. All three values are evaluated before the external push call. A
 * failure of that call is logged and filed as error 132 and does not stop the script, and the
 * base-class step runs afterwards in either case.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class PushNotificationTask extends Task
{
	/**
	 * Holds the three unevaluated expressions for the expression-based path; they are evaluated
	 * again on every run.
	 */
	public static class PushNotificationTaskInfo {
		private DelugeExpression toExpr;
		private DelugeExpression titleExpr;
		private DelugeExpression messageExpr;

		protected PushNotificationTaskInfo() {
		}

		public PushNotificationTaskInfo(DelugeExpression toExpr, DelugeExpression titleExpr, DelugeExpression messageExpr) {
			this.toExpr = toExpr;
			this.titleExpr = titleExpr;
			this.messageExpr = messageExpr;
		}

		public DelugeExpression getToExpr() {
			return toExpr;
		}

		public DelugeExpression getTitleExpr() {
			return titleExpr;
		}

		public DelugeExpression getMessageExpr() {
			return messageExpr;
		}
	}

	private static final Logger LOGGER=Logger.getLogger(PushNotificationTask.class.getName());

	/**
	 * Null for statements built from a syntax tree.
	 */
	private PushNotificationTaskInfo pushNotificationTaskInfo;

	protected PushNotificationTask()
	{
	}

	public PushNotificationTask(CommonTree statementTree)	{
		super(statementTree);
	}

	public PushNotificationTask(int lineNo, PushNotificationTaskInfo pushNotificationTaskInfo) {
		super(null, lineNo);
		this.pushNotificationTaskInfo = pushNotificationTaskInfo;
	}

	@Override
	public void execute(ExecutionReferencer referencer){


		CommonTree pushNotificationTree = statementTree;
		// Child node types 43, 543 and 635 hold the to, title and message expressions
		CommonTree toTree = (CommonTree) pushNotificationTree.getFirstChildWithType(43).getChild(0);
		CommonTree titleTree = (CommonTree) pushNotificationTree.getFirstChildWithType(543).getChild(0);
		CommonTree messageTree = (CommonTree) pushNotificationTree.getFirstChildWithType(635).getChild(0);

		// Each value is evaluated and cast to a string. An evaluation failure here is outside the
		// try below, so it is not reported as a push error.
		String to = (String) referencer.getExprEvaluator().evalExpressionAndReutrnCastVal(toTree,DataTypes.DelugeType.STRING);
		String title = (String) referencer.getExprEvaluator().evalExpressionAndReutrnCastVal(titleTree,DataTypes.DelugeType.STRING);
		String message = (String) referencer.getExprEvaluator().evalExpressionAndReutrnCastVal(messageTree,DataTypes.DelugeType.STRING);

		try {
			referencer.getExternal().pushMessage(to, title, message);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while executing Push Notification task ", ex);
			// The exception's message becomes the error's argument, and the line comes from the
			// syntax tree.
			ErrorConstants.fileError(132, "exeExcep", "pushNotificationError", new String[]{ex.getMessage()}, statementTree.getLine());

		}

		super.execute(referencer);
	}

    @Override
    public void executeUsingExpr(ExecutionReferencer referencer) {
        // The three evaluations share one context and run in to, title, message order.
        ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
        String to = (String) evalExpression(pushNotificationTaskInfo.getToExpr(), DataTypes.DelugeType.STRING, executionContext);
        String title = (String) evalExpression(pushNotificationTaskInfo.getTitleExpr(), DataTypes.DelugeType.STRING, executionContext);
        String message = (String) evalExpression(pushNotificationTaskInfo.getMessageExpr(), DataTypes.DelugeType.STRING, executionContext);

        try {
            referencer.getExternal().pushMessage(to, title, message);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while executing Push Notification task ", ex);
            // Same error as the tree path, but the line comes from the stored line number because
            // this path has no tree.
            ErrorConstants.fileError(132, "exeExcep", "pushNotificationError", new String[]{ex.getMessage()}, getLineUsingExpr());

        }

        super.executeUsingExpr(referencer);
    }

}
