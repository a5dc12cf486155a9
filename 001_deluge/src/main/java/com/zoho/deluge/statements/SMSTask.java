/*
 * Runs a send-SMS statement in one of two modes: execute reads its arguments from the parsed
 * syntax tree, and executeUsingExpr reads them from a prebuilt SMSTaskInfo. Both modes do the same
 * steps. They count the send and run the limit check, then evaluate the sender, the recipients and
 * the message to strings, joining the recipients with commas. When a connection is named, they
 * resolve its service name, build the matching SendSmsService, fetch authentication for that
 * service's API URL and send. A service error message becomes a filed execution error, and the
 * inherited Task execution then runs.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.connections.ConnectorStatementType;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ErrorUtil;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.NoChildExpression;
import com.zoho.workengine.services.integration.ClickatellSMS;
import com.zoho.workengine.services.integration.SendSmsService;
import com.zoho.workengine.services.integration.TwilioSMS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

/**
 * smsTaskInfo is set only by the SMSTaskInfo constructor, so executeUsingExpr needs an instance
 * built that way, while execute needs the tree-based one.
 */
public class SMSTask extends Task {
	private static final Logger LOGGER = Logger.getLogger(SMSTask.class.getName());
	private SMSTaskInfo smsTaskInfo;
	
	/**
	 * Holds the statement's expressions for the expression-based mode. fromExpr and
	 * connectionNameExpr may be null because both are checked, but toExprArray and messageExpr are
	 * read without a check and must be present.
	 */
	public static class SMSTaskInfo{
		private DelugeExpression fromExpr;
		private DelugeExpression[] toExprArray;
		private DelugeExpression messageExpr;
		private DelugeExpression connectionNameExpr;
				
		protected SMSTaskInfo() {}
				
		public SMSTaskInfo(DelugeExpression fromExpr,DelugeExpression[] toExprList,DelugeExpression messageExpr,DelugeExpression connectionNameExpr) {
			this.fromExpr=fromExpr;
			// Stores the caller's array reference as given, so later changes to that array are
			// seen at execution.
			this.toExprArray=toExprList;
			this.messageExpr=messageExpr;
			this.connectionNameExpr=connectionNameExpr;
		}
		
		public DelugeExpression getFromExpr() {
			return fromExpr;
		}
		public DelugeExpression[] getToExprArray() {
			return toExprArray;
		}
		public DelugeExpression getMessageExpr() {
			return messageExpr;
		}
		public DelugeExpression getConnectionNameExpr() {
			return connectionNameExpr;
		}
	}
	
	protected SMSTask() {}

	public SMSTask(CommonTree statementTree) {
		super(statementTree);
	}
	
	public SMSTask(SMSTaskInfo smsTaskInfo,int lineNo) {
		// The statement's own expression is null because every input comes from smsTaskInfo.
		super((DelugeExpression)(null), lineNo);
		this.smsTaskInfo = smsTaskInfo;
	}
	
	@Override
	public void execute(ExecutionReferencer referencer) {
		// The counter is bumped and the limit checked before any argument is evaluated, so a
		// statement that later fails on its arguments has still been counted.
		referencer.getResultant().sendSMSIncremental();
		ErrorUtil.throwLimitError(referencer, 23, 1, "sendSMSTask", statementTree);
		
		Map logDetailsMap = new HashMap();
		logDetailsMap.put("zuid",referencer.getSystemProperties().getScopeID());
		if(referencer.getRunTimeApp()!=null) logDetailsMap.put("appId",referencer.getRunTimeApp().getAppID());
		logDetailsMap.put("Action","Deluge Script");
		
		
		List<Object> argList = new ArrayList<Object>();
		CommonTree fromExprTree = (CommonTree) statementTree.getFirstChildWithType(42);
		
		// Without a from clause the sender stays the empty string; only the twilio branch passes
		// it on.
		String fromValue="";
		if(fromExprTree!=null)
		{
			fromValue = (String)referencer.getExprEvaluator().
				evalExpressionAndReutrnCastVal((CommonTree) fromExprTree.getChild(0),DataTypes.DelugeType.STRING);
		}
		
		CommonTree toExprTree = (CommonTree) statementTree.getFirstChildWithType(43);
		String toValue = "";
		// Example: recipients evaluating to "a" and "b" give "a" on the first pass, because no
		// separator is added to an empty string, and "a,b" on the second. The to clause must
		// exist, since it is read without a null check.
		for(int toInd=0; toInd<toExprTree.getChildCount();toInd++)
		{
			toValue = (toValue.isEmpty())?toValue:(toValue+",");
			toValue = toValue+(String)referencer.getExprEvaluator().
					evalExpressionAndReutrnCastVal((CommonTree) toExprTree.getChild(toInd),DataTypes.DelugeType.STRING);
		}
		argList.add(0,toValue);
		
		CommonTree messageExprTree = (CommonTree) statementTree.getFirstChildWithType(635);
		// The message clause is required; its first child is evaluated and cast to String.
		String message = (String)referencer.getExprEvaluator().
					evalExpressionAndReutrnCastVal((CommonTree) messageExprTree.getChild(0),DataTypes.DelugeType.STRING);
		argList.add(1,message);
		
		CommonTree connectionTree = (CommonTree) statementTree.getFirstChildWithType(60);
		if(connectionTree!= null){
			// The connection name is the literal token text with every double quote removed; it is
			// not evaluated as an expression.
			String connectionLinkName = connectionTree.getChild(0).getText().replace("\"","");
			try {
				Map<String,Object> authMap=null;
				Object smsService = null;
				
				// The link name is mapped to a service name, and that string alone selects the SMS
				// implementation below.
				String serviceName = referencer.getConnectionInterface().getConnectorLinkName(connectionLinkName);
				
				// Only two service names are handled: clickatell is built without a sender, twilio
				// with one.
				switch(serviceName){
				case "clickatell" :
					smsService = new ClickatellSMS(toValue,message);
					break;
				case "twilio" :
					smsService = new TwilioSMS(fromValue,toValue,message);
					break;
				default :
					ErrorConstants.fileError(103, "UnSupportedSMSConnection", "UnSupportedSMSConnection", null, connectionTree.getLine());
				}
				// Authentication is requested for the chosen service's API URL as a POST of the
				// SEND_SMS statement type, and it must be set before sendSMS is called.
				authMap =  referencer.getConnectionInterface()
						.getAuthenticationMap(((SendSmsService) smsService).getAPIUrl(), null, connectionLinkName,
								"POST", true, false, null, null, null, null, ConnectorStatementType.SEND_SMS);
				((SendSmsService) smsService).setAuthorization(authMap);
				((SendSmsService) smsService).sendSMS();
				// A non-null error message after sending is filed as error 102, with the message
				// as its parameter, at the connection clause's line.
				if(((SendSmsService) smsService).getErrorMsg() != null){
					ErrorConstants.fileError(102, "internalExcep", "internalExcep", 
							new String[]{((SendSmsService) smsService).getErrorMsg()}, connectionTree.getLine());
				}	
			}
			catch(ExecutionException e) {
				// Execution errors, including those filed above, are rethrown to the caller; any
				// other exception is only logged at SEVERE level, and the method goes on to the
				// inherited execute.
				throw e;
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE,e.getMessage(),e);
			}
		}
		
		super.execute(referencer);
	}


	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) {
		// A fresh evaluation context is built for each run and shared by every expression
		// evaluated below.
		ExecutionContext context = new ExecutionContext(referencer, new ExpressionLevelContext());

		referencer.getResultant().sendSMSIncremental();
		ErrorUtil.throwLimitError(referencer, 23, 1, "sendSMSTask",getLineUsingExpr());
		
		Map logDetailsMap = new HashMap();
		logDetailsMap.put("zuid",referencer.getSystemProperties().getScopeID());
		if(referencer.getRunTimeApp()!=null) logDetailsMap.put("appId",referencer.getRunTimeApp().getAppID());
		logDetailsMap.put("Action","Deluge Script");
			
		List<Object> argList = new ArrayList<Object>();
		
		String fromValue="";
		if(smsTaskInfo.getFromExpr() != null){
			fromValue = (String) evalExpression(smsTaskInfo.getFromExpr(),DataTypes.DelugeType.STRING,context);
		}
		
		String toValue = "";
		for(int toInd=0; toInd<smsTaskInfo.getToExprArray().length;toInd++)
		{
			toValue = (toValue.isEmpty())?toValue:(toValue+",");
			// Unlike execute, the result is appended without a String cast, so string
			// concatenation uses the value's string form.
			toValue = toValue + evalExpression(smsTaskInfo.getToExprArray()[toInd],DataTypes.DelugeType.STRING,context);
		}
		argList.add(0,toValue);
		
		String message = (String) evalExpression(smsTaskInfo.getMessageExpr(),DataTypes.DelugeType.STRING,context);
		argList.add(1,message);
		
		if(smsTaskInfo.getConnectionNameExpr() != null){
			// The connection expression must be a NoChildExpression; its raw text is used, with
			// quotes stripped as in execute.
			String connectionLinkName = ((NoChildExpression)smsTaskInfo.getConnectionNameExpr()).getText().replace("\"","");
			try {
				Map<String,Object> authMap=null;
				Object smsService = null;
				String serviceName = referencer.getConnectionInterface().getConnectorLinkName(connectionLinkName);
				
				switch(serviceName){
				case "clickatell" :
					smsService = new ClickatellSMS(toValue,message);
					break;
				case "twilio" :
					smsService = new TwilioSMS(fromValue,toValue,message);
					break;
				default :
					ErrorConstants.fileError(103, "UnSupportedSMSConnection", "UnSupportedSMSConnection", null, smsTaskInfo.getConnectionNameExpr().getLine());
				}
				authMap =  referencer.getConnectionInterface()
						.getAuthenticationMap(((SendSmsService) smsService).getAPIUrl(), null, connectionLinkName,
								"POST", true, false, null, null, null, null, ConnectorStatementType.SEND_SMS);
				((SendSmsService) smsService).setAuthorization(authMap);
				((SendSmsService) smsService).sendSMS();
				if(((SendSmsService) smsService).getErrorMsg() != null){
					ErrorConstants.fileError(102, "internalExcep", "internalExcep", 
							new String[]{((SendSmsService) smsService).getErrorMsg()}, smsTaskInfo.getConnectionNameExpr().getLine());
				}
			}
			catch(ExecutionException e) {
				throw e;
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE,e.getMessage(),e);
			}
		}
		
		// Runs the inherited expression-mode execution after the send attempt.
		super.executeUsingExpr(referencer);
	}
}
