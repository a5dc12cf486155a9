/*
 * Runs an outgoing integration call through the WebhookEngine, passing method, parameters, body,
 * headers, response format and connection, and stores the response in variableName. The URL is
 * either given directly or built from a service name: the host comes from the client's
 * service-team integration details, falling back to InvokeIntegrationMetaDetails, and an optional
 * path is appended. execute reads each clause from the parse tree by token type, while
 * executeUsingExpr evaluates the expressions held in InvokeIntegrationInfo. Both first check the
 * statement restriction, count the call and apply the call limit, then file failures of the call
 * as code-102 errors rather than throwing.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ErrorUtil;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.ExpressionUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;
import com.zoho.deluge.v1.core.engine.webhook.WebhookEngine;
import com.zoho.deluge.v1.core.engine.webhook.exception.WebhookException;
import com.zoho.deluge.v1.integration.properties.InvokeIntegrationMetaDetails;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class InvokeIntegrationTask extends Task
{
	 public static final Logger LOGGER = Logger.getLogger(InvokeIntegrationTask.class.getName());
	 
	 /**
	  * Key in a service's details map whose value replaces the URL's host part.
	  */
	 public static final String HOSTNAME = "hostName";
	 
	 /**
	  * Key in a service's details map whose map of headers is merged into the request headers.
	  */
	 public static final String HEADERS = "headers";

	 /**
	  * Set only by the lineNo constructor; executeUsingExpr dereferences it without a null check,
	  * so that path needs this constructor.
	  */
	 private InvokeIntegrationInfo invokeIntegrationInfo;

	 /**
	  * Holds the pieces of one call: expressions evaluated anew on each run, plus fixed strings
	  * for type, bodyType and responseFormat. A null expression means that clause is absent.
	  */
	 public static class InvokeIntegrationInfo {

		 private DelugeExpression urlExpression;
		 private DelugeExpression serviceExpression;
		 private DelugeExpression pathExpression;
		 private String type;
		 private DelugeExpression requestMapExpression;
		 private DelugeExpression bodyExpression;
		 private String bodyType;
		 private DelugeExpression headerExpression;
		 private String responseFormat;
		 private DelugeExpression connectionExpression;
		 protected InvokeIntegrationInfo() {

		 }

		 /**
		  * urlExpression is read only when serviceExpression is null, and pathExpression only when
		  * it is not.
		  */
		 public InvokeIntegrationInfo(DelugeExpression urlExpression,DelugeExpression serviceExpression,DelugeExpression pathExpression,String type,
											 DelugeExpression requestMapExpression, DelugeExpression bodyExpression, String bodyType, DelugeExpression headerExpression,
											 String responseFormat, DelugeExpression connectionExpression){
			this.urlExpression = urlExpression;
			this.serviceExpression=serviceExpression;
			this.pathExpression=pathExpression;
			this.type=type;
			this.requestMapExpression=requestMapExpression;
			this.bodyExpression=bodyExpression;
			this.bodyType=bodyType;
			this.headerExpression=headerExpression;
			this.responseFormat=responseFormat;
			this.connectionExpression=connectionExpression;
		}

		 public DelugeExpression getUrlExpression() {
			return urlExpression;
		}

		 public DelugeExpression getServiceExpression() {
			return serviceExpression;
		}

		 public DelugeExpression getPathExpression() {
			return pathExpression;
		}

		 public String getType() {
			return type;
		}

		 public DelugeExpression getRequestMapExpression() {
			return requestMapExpression;
		}

		 public DelugeExpression getBodyExpression() {
			return bodyExpression;
		}

		 public String getBodyType() {
			return bodyType;
		}

		 public DelugeExpression getHeaderExpression() {
			return headerExpression;
		}

		 public String getResponseFormat() {
			return responseFormat;
		}

		 public DelugeExpression getConnectionExpression() {
			return connectionExpression;
		}
	 }

	protected InvokeIntegrationTask()
	{
	}

	/**
	 * Tree-based form; execute pulls every clause from statementTree, so invokeIntegrationInfo
	 * stays null.
	 */
	public InvokeIntegrationTask(String variableName, CommonTree statementTree)
	{
		super(statementTree, variableName);
	}

	public InvokeIntegrationTask(String variableName, InvokeIntegrationInfo invokeIntegrationInfo, int lineNo) {
		super(null, lineNo, variableName);
		this.invokeIntegrationInfo = invokeIntegrationInfo;
	}

	  @Override
	  public void execute(ExecutionReferencer referencer)
	  {
		  // These three checks run outside the try, so anything they throw is not filed here, and
		  // super.execute is then skipped.
		  referencer.getExecutionRestrictions().validateRestrictStatement("INVOKEINTEGRATION", statementTree.getLine());
		  // The call is counted before the limit check, so the check sees this call already
		  // included.
		  referencer.getResultant().webhookIncremental();
		  ErrorUtil.throwLimitError(referencer, Integer.valueOf(12), Integer.valueOf(1), "WebhookCallWarn", statementTree);
		  try{
			  LOGGER.log(Level.SEVERE, "::: Construction of invoke url task ::: ");
			  // The first child holds all clauses; each helper finds its clause by token type.
			  CommonTree delugeIntegTree = (CommonTree)this.statementTree.getChild(0);
			  String urlString = getUrlString(delugeIntegTree, referencer);
			  String type = getType(delugeIntegTree);
			  Object paramsObject = getParamMap(delugeIntegTree, referencer);
			  String bodyType = getBodyType(delugeIntegTree);
			  Object body = getBody(delugeIntegTree, referencer);
			  Map headerMap = (Map)getHeaderMap(delugeIntegTree, referencer);
			  String respType = getResponseType(delugeIntegTree);
			  String connectionLinkName = getConnectionLinkName(delugeIntegTree, referencer);
			  WebhookEngine webhookEngine = referencer.getWebhookEngine();
			  // The service-name clause is looked up again here, in the same place getUrlString
			  // reads it, so the name is evaluated a second time.
			  CommonTree serviceNameTree = (CommonTree)((CommonTree)delugeIntegTree.getFirstChildWithType(244)).getFirstChildWithType(275);
			 if(serviceNameTree != null){
				// Lowercasing does not affect matching, because keys are compared with
				// equalsIgnoreCase.
				String serviceName = ((String)evalExpression((CommonTree)serviceNameTree.getChild(0), referencer)).toLowerCase();
				Map<String, Map> serviceTeamIntegrationDetails = referencer.getClientInterface().getServiceTeamIntegrationDetails();
				if(serviceTeamIntegrationDetails != null){
					// first entry matching the service name that carries headers
					for(Map.Entry<String, Map> entry : serviceTeamIntegrationDetails.entrySet()) {
						if(entry.getKey().equalsIgnoreCase(serviceName) && entry.getValue().containsKey(HEADERS))
						{
							// putAll overwrites script headers with the same key; e.g. script
							// Accept=a and service Accept=b leaves b.
							headerMap.putAll((Map)entry.getValue().get(HEADERS));
							break;
						}
					}
				}
				
			}
			// Set after all merges, so this header is always "true" whatever the script or service
			// supplied.
			headerMap.put("ZSEC_USER_IMPORT_URL","true");
			Object response = webhookEngine.execute(226, urlString, type, headerMap, paramsObject, bodyType, body, respType, connectionLinkName, referencer);
			  // The response is stored with the factory that keeps no date time zone.
			  this.getWFResult(referencer).addVariable(this.variableName, response, null, DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY);
		  }
		  catch (ExecutionException | WebhookException ex) {
			LOGGER.log(Level.SEVERE, "[Invokeurl] [Execute] Error while executing Invoke url task ", ex);
			ErrorConstants.fileError(102, "exeExcep", "exeExcep", new String[] { ex.getMessage() }, this.statementTree.getLine());
		  }
		 catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "[Invokeurl] [Execute] Error while executing Invoke url task ", ex);
			// String.valueOf turns a null message into the text "null" instead of failing.
			ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[] { String.valueOf(ex.getMessage()) }, this.statementTree.getLine());
		 }
		  // Runs after both success and a filed error, since the try catches every Exception.
		  super.execute(referencer);
	  }

	@Override
	public void executeUsingExpr(ExecutionReferencer referencer)
	{
		referencer.getExecutionRestrictions().validateRestrictStatement("INVOKEINTEGRATION",getLineUsingExpr());
		referencer.getResultant().webhookIncremental();
		ErrorUtil.throwLimitError(referencer, Integer.valueOf(12), Integer.valueOf(1), "WebhookCallWarn",getLineUsingExpr());
		try {
			LOGGER.log(Level.SEVERE, "::: Construction of invoke url task ::: ");
			// Each run gets a fresh ExecutionContext around the referencer for evaluating the
			// stored expressions.
			ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
			String urlString = getUrlString(executionContext);
			String type = invokeIntegrationInfo.getType();
			// Absent clauses become null, except headers, which default to an empty TSHashMap so
			// the later putAll and put have a map to write into.
			Object paramsObject = invokeIntegrationInfo.getRequestMapExpression() != null ? invokeIntegrationInfo.getRequestMapExpression().evaluate(executionContext) : null;
			String bodyType = invokeIntegrationInfo.getBodyType();
			Object body = invokeIntegrationInfo.getBodyExpression() != null ? invokeIntegrationInfo.getBodyExpression().evaluate(executionContext) : null;
			Map headerMap = invokeIntegrationInfo.getHeaderExpression() != null ? (Map) invokeIntegrationInfo.getHeaderExpression().evaluate(executionContext) : new TSHashMap();
			String respType = invokeIntegrationInfo.getResponseFormat();
			// Any value the connection expression yields is turned to text with toString.
			String connectionLinkName = invokeIntegrationInfo.getConnectionExpression()!=null?invokeIntegrationInfo.getConnectionExpression().evaluate(executionContext).toString():null;
			WebhookEngine webhookEngine = referencer.getWebhookEngine();
			// Same merge as in execute: the first matching service entry that carries headers wins
			// and the loop stops.
			if (invokeIntegrationInfo.getServiceExpression() != null) {
				String serviceName = invokeIntegrationInfo.getServiceExpression().evaluate(executionContext).toString().toLowerCase();
				Map<String, Map> serviceTeamIntegrationDetails = referencer.getClientInterface().getServiceTeamIntegrationDetails();
				if (serviceTeamIntegrationDetails != null) {
					// first entry matching the service name that carries headers
					for (Map.Entry<String, Map> entry : serviceTeamIntegrationDetails.entrySet()) {
						if (entry.getKey().equalsIgnoreCase(serviceName) && entry.getValue().containsKey(HEADERS))
						{
							headerMap.putAll((Map)entry.getValue().get(HEADERS));
							break;
						}
					}
				}
			}
			headerMap.put("ZSEC_USER_IMPORT_URL", "true");
			// The URL, method and other values are passed in the order this engine call expects,
			// matching execute.
			Object response = webhookEngine.execute(226, urlString, type, headerMap, paramsObject, bodyType, body, respType, connectionLinkName, referencer);
			this.getWFResult(referencer).addVariableUsingExpr(this.variableName, response, null, DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY);
		} catch (ExecutionException | WebhookException ex) {
			LOGGER.log(Level.SEVERE, "[Invokeurl] [Execute] Error while executing Invoke url task ", ex);
			ErrorConstants.fileError(102, "exeExcep", "exeExcep", new String[] { ex.getMessage() }, getLineUsingExpr());
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "[Invokeurl] [Execute] Error while executing Invoke url task ", ex);
			ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[] { String.valueOf(ex.getMessage()) }, getLineUsingExpr());
		}
		super.executeUsingExpr(referencer);
	}

	  /**
	   * With a service-name clause, the URL is the service host plus an optional path; otherwise
	   * it is the direct-URL clause cast to STRING. A host from the service details comes first,
	   * and InvokeIntegrationMetaDetails is used only when no entry matched or no entry carried a
	   * host. E.g. host "h" with path "v1/items" gives "h/v1/items", and path "/v1" is appended
	   * unchanged as "h/v1".
	   */
	  protected String getUrlString(CommonTree delugeIntegTree, ExecutionReferencer referencer)
	  {
		  CommonTree urlContentTree = (CommonTree)delugeIntegTree.getFirstChildWithType(244);
		  CommonTree serviceNameTree = (CommonTree)urlContentTree.getFirstChildWithType(275);
		  String url = null;
		  if(serviceNameTree != null){
			  String serviceName = ((String)evalExpression((CommonTree)serviceNameTree.getChild(0), referencer)).toLowerCase();
			  Map<String, Map> serviceTeamIntegrationDetails = referencer.getClientInterface().getServiceTeamIntegrationDetails();
			  if(serviceTeamIntegrationDetails != null){
				  // first entry matching the service name that carries a host name
				  for(Map.Entry<String, Map> entry : serviceTeamIntegrationDetails.entrySet()) {
					  if(entry.getKey().equalsIgnoreCase(serviceName) && entry.getValue().containsKey(HOSTNAME))
					  {
						  url = (String)entry.getValue().get(HOSTNAME);
						  break;
					  }
				  }
			  }
			// Reached when no details map exists, no entry matched, or none carried a host name.
			if(url == null){
				url = InvokeIntegrationMetaDetails.getIntegration(serviceName).getIntegrationurl();
			}
			if(urlContentTree.getFirstChildWithType(276) != null){
				CommonTree pathTree = (CommonTree)urlContentTree.getFirstChildWithType(276).getChild(0);
				String path = (String)referencer.getExprEvaluator().evalExpressionAndReutrnCastVal(pathTree, DataTypes.DelugeType.STRING);
				if(path != null){
					// The path gets a leading slash only when it lacks one, so the host and path
					// always meet at a slash.
					path = path.startsWith("/") ? path : "/"+path;
					url = url+path;
				}
			}
			return url;
		  }
		// The direct-URL clause is read only when no service name is given.
		CommonTree urlTree = (CommonTree)urlContentTree.getFirstChildWithType(239).getChild(0);
		return (String)referencer.getExprEvaluator().evalExpressionAndReutrnCastVal(urlTree, DataTypes.DelugeType.STRING);
	  }

	/**
	 * Expression-based twin of the tree version: the same host lookup, fallback and path joining,
	 * with the service and path read from invokeIntegrationInfo.
	 */
	protected String getUrlString(ExecutionContext executionContext)
	{
		String url = null;
		if (invokeIntegrationInfo.getServiceExpression() != null) {
			String serviceName = invokeIntegrationInfo.getServiceExpression().evaluate(executionContext).toString().toLowerCase();
			Map<String, Map> serviceTeamIntegrationDetails = executionContext.getReference().getClientInterface().getServiceTeamIntegrationDetails();
			if (serviceTeamIntegrationDetails != null) {
				// first entry matching the service name that carries a host name
				for (Map.Entry<String, Map> entry : serviceTeamIntegrationDetails.entrySet()) {
					if (entry.getKey().equalsIgnoreCase(serviceName) && entry.getValue().containsKey(HOSTNAME))
					{
						url = (String) entry.getValue().get(HOSTNAME);
						break;
					}
				}
			}
			if (url == null) {
				url = InvokeIntegrationMetaDetails.getIntegration(serviceName).getIntegrationurl();
			}
			if (invokeIntegrationInfo.getPathExpression() != null) {
				String path = (String) ExpressionUtil.evalExpressionAndReutrnCastVal(invokeIntegrationInfo.getPathExpression(), DataTypes.DelugeType.STRING, executionContext);
				if (path != null) {
					path = path.startsWith("/") ? path : "/" + path;
					url = url + path;
				}
			}
			return url;
		}
		// With no service expression, the direct URL expression is evaluated and cast to STRING.
		return (String) ExpressionUtil.evalExpressionAndReutrnCastVal(invokeIntegrationInfo.getUrlExpression(), DataTypes.DelugeType.STRING, executionContext);
	}

	  
	  /**
	   * The method is the raw token text, not an evaluated expression; there is no null check, so
	   * the statement must carry this clause.
	   */
	  protected String getType(CommonTree delugeIntegTree)
	  {
		CommonTree typeTree = (CommonTree)delugeIntegTree.getFirstChildWithType(247).getChild(0);
		return typeTree.getText();
	  }
	  
	  /**
	   * The parameters clause is optional; when it is missing the result is null and the engine
	   * receives null.
	   */
	  protected Object getParamMap(CommonTree delugeIntegTree, ExecutionReferencer referencer)
	  {
		  CommonTree requestMapTree = (delugeIntegTree.getFirstChildWithType(242) != null ? (CommonTree)delugeIntegTree.getFirstChildWithType(242).getChild(0) : null);
		  return requestMapTree != null ? evalExpression(requestMapTree, referencer) : null;
	  }
	  
	  protected Object getHeaderMap(CommonTree delugeIntegTree, ExecutionReferencer referencer)
	  {
		CommonTree headerMapTree = (delugeIntegTree.getFirstChildWithType(243) != null ? (CommonTree)delugeIntegTree.getFirstChildWithType(243).getChild(0) : null);
		if (headerMapTree != null) {
		  return evalExpression(headerMapTree, referencer);
		}
		// A new empty map, rather than null, lets execute merge service headers and set its own
		// header.
		return new TSHashMap();
	  }
	  
	  protected String getBodyType(CommonTree delugeIntegTree)  {
		CommonTree bodyTypeTree = (delugeIntegTree.getFirstChildWithType(245) != null ? (CommonTree)delugeIntegTree.getFirstChildWithType(245).getChild(0) : null);
		// The body type is taken as raw token text, or null when the clause is missing.
		return bodyTypeTree != null ? bodyTypeTree.getText() : null;
	  }
	  
	  protected Object getBody(CommonTree delugeIntegTree, ExecutionReferencer referencer)
	  {
		CommonTree bodyTree = (delugeIntegTree.getFirstChildWithType(246) != null ? (CommonTree)delugeIntegTree.getFirstChildWithType(246).getChild(0) : null);
		return bodyTree != null ? evalExpression(bodyTree, referencer) : null;
	  }
	  
	  protected String getResponseType(CommonTree delugeIntegTree){
		CommonTree responseFormatTree = (delugeIntegTree.getFirstChildWithType(254) != null ? (CommonTree)delugeIntegTree.getFirstChildWithType(254).getChild(0) : null);
		// With no response-format clause the engine is told "NONE".
		return responseFormatTree != null ? responseFormatTree.getText() : "NONE";
	  }
	  
	  /**
	   * The evaluated connection value is cast to String; the method returns null when no
	   * connection clause exists.
	   */
	  protected String getConnectionLinkName(CommonTree delugeIntegTree, ExecutionReferencer referencer) throws Exception{
		  CommonTree connectionTree = (CommonTree)delugeIntegTree.getFirstChildWithType(60);
		  if(connectionTree!=null)
		  {
			String connectionLinkName=(String)evalExpression((CommonTree)connectionTree.getChild(0), referencer);
			return connectionLinkName;
		  }else{
			return null;
		  }
	  }

}
