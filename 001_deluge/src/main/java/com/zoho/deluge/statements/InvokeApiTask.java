/*
 * Runs a script statement that sends an HTTP request to an integration service or to a
 * connection-supplied URL, and stores the response in a script variable. It has two entry points
 * that build the same request in the same order. execute reads each option from the statement's
 * parsed syntax tree, while executeUsingExpr evaluates the pre-built expressions held in
 * InvokeApiInfo. Each resolves a base URL, appends an optional path, evaluates parameters, body,
 * headers and response options, applies connection authentication, and adds service-origin
 * headers. It then calls BuiltInUtil.invokeAPI under a webhook logger, stores the result under
 * variableName, and hands control back to the base Task.
 */
package com.zoho.deluge.statements;

import com.adventnet.workengine.message.ClientInterface;
import com.adventnet.workengine.service.ClientServiceFactory;
import com.adventnet.workengine.util.WorkEngineUtil;
import com.zoho.conf.Configuration;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.connections.IConnections;
import com.zoho.deluge.connections.ConnectorStatementType;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ErrorUtil;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.ConstantExpression;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.ExpressionUtil;
import com.zoho.deluge.file.File;
import com.zoho.deluge.livedata.SystemProperties;
import com.zoho.deluge.logger.Category;
import com.zoho.deluge.logger.WebhookLogger;
import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.util.BuiltInUtil;
import com.zoho.deluge.util.DelugeHeaderInterface;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.core.engine.webhook.WebhookEngine;
import com.zoho.deluge.v1.integration.properties.InvokeAPIMetaDetails;
import com.zoho.workengine.http.request.DelugeHttpRequest;
import com.zoho.workengine.http.response.DelugeHttpResponse;
import com.zoho.workengine.services.integration.AbstractInternalService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;
import org.apache.http.entity.ContentType;
import org.json.JSONObject;

/**
 * The constructors that take a CommonTree leave invokeApiInfo null and suit execute, which walks
 * statementTree. The info-based constructor passes a null tree and suits executeUsingExpr, which
 * needs invokeApiInfo to be set.
 */
public class InvokeApiTask extends Task {

    private static final Logger					LOGGER						= Logger.getLogger(InvokeApiTask.class.getName());
    private static final String					FILE						= "file";
    private static final String					CUSTOM_HEADERS				= "customHeaders";
    /**
     * Equals 5 * 1024 * 1024 = 5,242,880 bytes and is passed to BuiltInUtil.invokeAPI as the
     * content-length limit for every call made by this task.
     */
    private static final Integer				CONTENT_LENGTH_LIMIT		= 5 * 1024 * 1024;
    private static final String					PARAM_MAP					= "paramMap";
    private static final String					HEADER_MAP					= "headerMap";
    public static final String					HOST_NAME					= "hostName";
    public static final String					HEADERS						= "headers";
    /**
     * Passed as the second message argument when the connection layer throws while building
     * authentication details.
     */
    public static final String					NOTIFICATION_FROM			= "support@mail.example";
    public static final String					CONTENT_TYPE				= "content-type";
    public static final String					ZOHOCRM						= "zohocrm";
    public static String						prefix						= "https://";
    /**
     * Set only by the three-argument constructor; null for tree-built tasks.
     */
    private InvokeApiInfo						invokeApiInfo;
    
    /**
     * Holds the statement's options as unevaluated expressions, plus the service ID, method name
     * and response format as plain values. It exposes getters only, so the values given to the
     * public constructor are fixed for the task's life.
     */
    public static class InvokeApiInfo {
        private Long serviceID;
        private DelugeExpression pathExpression;
        /**
         * Passed to HttpMethod.valueOf exactly as stored, with no upper-casing, so it must already
         * match an enum constant name.
         */
        private String type;
        private DelugeExpression requestMapExpression;
        private DelugeExpression bodyExpression;
        private DelugeExpression headerExpression;
        private DelugeExpression responseDecodingType;
        /**
         * Used as-is by executeUsingExpr; a null here stays null, because there is no "DEFAULT"
         * fallback as there is on the tree path.
         */
        private String responseFormat;
        private DelugeExpression connectionExpression;

        protected InvokeApiInfo() {

        }

        public InvokeApiInfo(Long serviceID, DelugeExpression pathExpression, String type, DelugeExpression requestMapExpression, DelugeExpression bodyExpression, DelugeExpression headerExpression, DelugeExpression responseDecodingType, String responseFormat, DelugeExpression connectionExpression) {
            this.serviceID = serviceID;
            this.pathExpression = pathExpression;
            this.type = type;
            this.requestMapExpression = requestMapExpression;
            this.bodyExpression = bodyExpression;
            this.headerExpression = headerExpression;
            this.responseDecodingType = responseDecodingType;
            this.responseFormat = responseFormat;
            this.connectionExpression = connectionExpression;
        }

        public Long getServiceID() {
            return serviceID;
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

        public DelugeExpression getHeaderExpression() {
            return headerExpression;
        }

        public DelugeExpression getResponseDecodingType() {
            return responseDecodingType;
        }

        public String getResponseFormat() {
            return responseFormat;
        }

        public DelugeExpression getConnectionExpression() {
            return connectionExpression;
        }

    }

    protected InvokeApiTask() {

    }

    public InvokeApiTask(CommonTree statementTree) {
        super(statementTree);
    }

    public InvokeApiTask(String variableName, CommonTree statementTree) {
        super(statementTree, variableName);
    }

    /**
     * Passing a null syntax tree means only executeUsingExpr can run such an instance; the line
     * number comes from lineNo instead.
     */
    public InvokeApiTask(String variableName, InvokeApiInfo invokeApiInfo, int lineNo) {
        super(null, lineNo, variableName);
        this.invokeApiInfo = invokeApiInfo;
    }


    @Override
    public void execute(ExecutionReferencer referencer) {
        // The webhook counter is incremented before the limit check, so the check already counts
        // this call.
        referencer.getResultant().webhookIncremental();
        ErrorUtil.throwLimitError(referencer, 12, 1, "WebhookCallWarn", statementTree);
        LOGGER.log(Level.SEVERE, "[InvokeAPI] [execute] - Execution Starts");
        // Every option is found with getFirstChildWithType on this subtree, so option order in the
        // script does not matter. An option that is absent comes back as null and keeps its
        // default.
        CommonTree invokeApiTree = (CommonTree) statementTree.getChild(0);
        CommonTree serviceNameTree = (CommonTree) invokeApiTree.getFirstChildWithType(275);
        String serviceName = null;
        String url = null;
        String path = null;

        HashMap<String, String> headers = new HashMap<>();

        // Only a statement carrying the service-ID child gets a serviceName and a base URL here;
        // otherwise url stays null until a connection supplies urlString.
        if (serviceNameTree != null) {
            //get operatorId
            Long serviceId = Long.parseLong(serviceNameTree.getChild(0).getText());
            // The numeric ID is mapped to a name through the static table in WebhookEngine; an ID
            // missing from that table yields a null name.
            serviceName = WebhookEngine.INVOKEAPI_OPERATOR_VS_NAME.get(serviceId);
            Map<String, Map> serviceTeamIntegrationDetails = referencer.getClientInterface().getServiceTeamIntegrationDetails();
            if (serviceTeamIntegrationDetails != null) {
                // The host and the extra headers come from two separate scans, each taking the
                // first key that equals serviceName ignoring case and holds the wanted entry. If
                // two keys differ only in case, the host and the headers may therefore come from
                // different entries.
                for (Map.Entry<String, Map> entry : serviceTeamIntegrationDetails.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(serviceName) && entry.getValue().containsKey(HOST_NAME)) {
                        url = (String) entry.getValue().get(HOST_NAME);
                        break;
                    }
                }
                for (Map.Entry<String, Map> entry : serviceTeamIntegrationDetails.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(serviceName) && entry.getValue().containsKey(HEADERS)) {
                        headers.putAll((Map) entry.getValue().get(HEADERS));
                        break;
                    }
                }
            }
            // Used only when the client details gave no host. One service name, checked against
            // the ZOHOCRM constant, asks the connection metadata for its URL; every other name
            // reads its endpoint from Configuration and adds prefix.
            if (url == null) {
                try {
                    if (serviceName.toLowerCase().equals(ZOHOCRM)) {
                        url = ClientServiceFactory.getInstance().getConnectionMeta().invokeAPIURL(InvokeAPIMetaDetails.getIntegration(serviceName.toLowerCase()).getInvokeAPIEndpoint());
                    } else {
                        url = InvokeApiTask.prefix + Configuration.getString(InvokeAPIMetaDetails.getIntegration(serviceName.toLowerCase()).getInvokeAPIEndpoint());
                    }

                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, " [InvokeAPI] [execute] Error while retriving url prefix ::: {0} ::::", new Object[]{e.getMessage()});
                }
            }
            if (invokeApiTree.getFirstChildWithType(276) != null) {
                CommonTree pathTree = (CommonTree) invokeApiTree.getFirstChildWithType(276).getChild(0);
                path = (String) referencer.getExprEvaluator().evalExpressionAndReutrnCastVal(pathTree, DataTypes.DelugeType.STRING);
                // A missing leading slash is added, so "v1/items" and "/v1/items" both append
                // "/v1/items" to the base URL. A null or empty path leaves url unchanged.
                if (path != null && !path.equals("")) {
                    path = (path.startsWith("/")) ? path : "/" + path;
                    url = url + path;
                }
            }
        }

        SystemProperties prop = referencer.getSystemProperties();

        CommonTree typeTree = (CommonTree) invokeApiTree.getFirstChildWithType(247);
        // GET is the default. The token text is upper-cased, so "post" gives POST, while a name
        // with no matching constant makes valueOf throw IllegalArgumentException.
        DelugeHttpRequest.HttpMethod type = DelugeHttpRequest.HttpMethod.GET;
        if (typeTree != null) {
            type = DelugeHttpRequest.HttpMethod.valueOf(typeTree.getChild(0).getText().toUpperCase());
        }
        CommonTree parametersTree = (CommonTree) invokeApiTree.getFirstChildWithType(242);
        Map parameters = new HashMap();
        // Accepts either a TSCollection wrapping a Map or a value DataTypes.isMap accepts;
        // whichever check matches supplies the parameters, and the second check runs last. A
        // collection wrapping a non-map value is reported through fileError, and a collection with
        // a null inner object leaves the parameters empty.
        if (parametersTree != null) {
            Object paramObject = evalExpression((CommonTree) parametersTree.getChild(0), referencer);
            if (paramObject instanceof TSCollection) {
                TSCollection collection = (TSCollection) paramObject;
                if (collection.getObj() != null) {
                    if (collection.getObj() instanceof Map) {
                        parameters = (HashMap) (collection.getObj());
                    } else {
                        ErrorConstants.fileError(139, "invalidValue", "valueShouldbeMap", new String[]{"parameters"}, parametersTree.getLine());
                    }
                }
            }
            if (paramObject != null && DataTypes.isMap(paramObject)) {
                parameters = (HashMap) paramObject;
            }
        }
        CommonTree bodyTree = (CommonTree) invokeApiTree.getFirstChildWithType(246);
        Object body = null;
        List fileNameList = new ArrayList();
        String contentType = null;
        if (bodyTree != null) {
            body = evalExpression((CommonTree) bodyTree.getChild(0), referencer);

            // The default content type follows the body's runtime type: a String gives text/plain,
            // a File gives application/octet-stream, and anything else gives multipart/form-data.
            // A null or absent body leaves it null. A content-type header handled below can still
            // replace it.
            if (body != null) {
                Class assignedClass = body.getClass();
                String className = assignedClass.toString();
                if (body instanceof String) {
                    contentType = ContentType.TEXT_PLAIN.getMimeType();
                } else if (body instanceof File) {
                    contentType = ContentType.DEFAULT_BINARY.getMimeType();
                } else {
                    contentType = ContentType.MULTIPART_FORM_DATA.getMimeType();
                }
            }
        }
        CommonTree headersTree = (CommonTree) invokeApiTree.getFirstChildWithType(243);
        // A TSCollection is unwrapped to its inner map, or to null when the inner object is null.
        // User keys starting with "x-", in any case, are dropped, so script headers never add X-
        // headers. The remaining keys replace same-named headers taken from the service-team
        // details.
        if (headersTree != null) {
            Object headerObject = evalExpression((CommonTree) headersTree.getChild(0), referencer);
            if (headerObject instanceof TSCollection) {
                TSCollection collection = (TSCollection) headerObject;
                if (collection.getObj() != null) {
                    if (collection.getObj() instanceof Map) {
                        headerObject = (HashMap) (collection.getObj());
                    } else {
                        ErrorConstants.fileError(139, "invalidValue", "valueShouldbeMap", new String[]{"headers"}, headersTree.getLine());
                    }
                }

                headerObject = collection.getObj() != null ? (HashMap) collection.getObj() : null;

            }
            if (headerObject != null && DataTypes.isMap(headerObject)) {
                for (Map.Entry<String, String> entry : ((Map<String, String>) headerObject).entrySet()) {
                    if (!entry.getKey().toLowerCase().startsWith("x-")) {
                        headers.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            // HashMap keys are case-sensitive, so only the exact key "content-type" overrides the
            // body-derived type. Because this sits inside the headers-option block, a
            // "content-type" that came only from the service-team headers is applied only when the
            // statement also has a headers option.
            if (headers.containsKey(CONTENT_TYPE)) {
                contentType = headers.get(CONTENT_TYPE);
            }
        }
        HashMap<String, String> newHeaderMap = new HashMap<>();
        // Execution-level custom headers are filled into a fresh map and then merged. They
        // therefore override user and service-team headers that share a key.
        DelugeHeaderInterface delugeheaders = prop.getDelugeExecutionDetails() != null ? (DelugeHeaderInterface) prop.getDelugeExecutionDetails().get(CUSTOM_HEADERS) : null;
        if (delugeheaders != null) {
            delugeheaders.fillHeaders(newHeaderMap);
            headers.putAll(newHeaderMap);
        }
        String responseDecoding = null;
        CommonTree responseDecodingTree = (CommonTree) invokeApiTree.getFirstChildWithType(255);
        if (responseDecodingTree != null) {
            responseDecoding = (String) referencer.getExprEvaluator().evalExpressionAndReutrnCastVal((CommonTree) responseDecodingTree.getChild(0), DataTypes.DelugeType.STRING);
        }
        // "DEFAULT" is used when the option is absent. When it is present, the token text is taken
        // verbatim and is not evaluated as an expression.
        String responseFormat = "DEFAULT";
        CommonTree responseFormatTree = (CommonTree) invokeApiTree.getFirstChildWithType(254);
        if (responseFormatTree != null) {
            String respFormat = responseFormatTree.getChild(0).getText();
            responseFormat = respFormat;
        }
        CommonTree appliedTree = null;
        CommonTree connectionTree = (CommonTree) invokeApiTree.getFirstChildWithType(60);
        String connectionLinkName = null;
        if (connectionTree != null) {
            appliedTree = (CommonTree) connectionTree.getChild(0);
            // The connection expression is evaluated even when it is a literal, although the
            // literal branch below uses only the token text.
            Object connectionValue = connectionTree != null ? evalExpression((CommonTree) connectionTree.getChild(0), referencer) : null;
            // a string literal names the connection directly
            if (appliedTree.getType() == 808) {
                connectionLinkName = appliedTree.getText();
                // All double quotes are stripped, so the literal text "\"mail_conn\"" yields the
                // link name mail_conn.
                connectionLinkName = connectionLinkName.replace("\"", "");

            } else {
                // A null evaluated value is reported before the type check. A non-null value is
                // read either as an IConnections link name or, failing that, cast to String.
                if (connectionValue == null) {
                    ErrorConstants.fileError(139, "connectionNotExistsError", "invokeapiConnectionValueShouldNotbeNull", new String[]{connectionLinkName}, connectionTree.getLine());
                }
                if (connectionValue instanceof IConnections) {
                    connectionLinkName = ((IConnections) connectionValue).getConnectionLinkName();
                } else {
                    connectionLinkName = (String) connectionValue;
                }
            }
        }
        // The connection layer receives the current URL, parameters, link name and method name.
        // From its result, the map under headerMap is merged into the headers, and urlString
        // replaces url entirely, so a connection decides the final address even when a service URL
        // was resolved above.
        if (connectionLinkName != null) {
            ConnectionInterface connectionInterface = referencer.getConnectionInterface();
            HashMap<String, Object> authenticationMap = new HashMap<>();
            try {
                authenticationMap = (HashMap<String, Object>) connectionInterface.getAuthenticationMap(url, parameters, connectionLinkName, type.name(), true, false,null,null,null,null,ConnectorStatementType.INVOKE_API_TASK);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ":::Exception in invokeapi statement:::", ex);
                ErrorConstants.fileError(139, "invokeAPIFailed", "invokeapiConnectionAccessError", new String[]{connectionLinkName, NOTIFICATION_FROM}, connectionTree.getLine());
            }

            // Authentication headers are merged after user and custom headers, so they win on any
            // clashing key.
            headers.putAll((HashMap) authenticationMap.get(HEADER_MAP));
            url = (String) authenticationMap.get("urlString");
        }
        // A from-service header naming the current product is added when the execution details
        // provide one. It is added after the script headers, which could not hold X- keys anyway.
        if (prop.getDelugeExecutionDetails() != null) {
            if (prop.getDelugeExecutionDetails().containsKey("CURRENT_PRODUCTNAME")) {
                headers.put("X-ZOHO-FROMSERVICE", prop.getDelugeExecutionDetails().get("CURRENT_PRODUCTNAME").toString());
            }
        }
        if (headers != null) {
            // The header is only logged here; it stays in the map and is sent with the request.
            if (headers.containsKey("remote_user_ip")) {
                LOGGER.log(Level.SEVERE, "---remote user ip set by user in invokeapi------");
            }
        }
        // Surrounding whitespace is removed, and the URL is passed to
        // WorkEngineUtil.checkIPBasedURL before any request is sent.
        url = url.trim();
        WorkEngineUtil.checkIPBasedURL(url);

        ClientInterface clientInterface = referencer.getClientInterface();
        // signed remote ip
        try {

            // The service-origin headers are added only for calls made through a service ID. The
            // JSON details header is added only when the client returns service-team headers, and
            // it carries the product name plus every key and value of those headers.
            if (serviceName != null) {

                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("X-ZOHO-SERVICEORIGIN", "dre/custom_function");
                JSONObject functionAndServiceNameJSON = new JSONObject();

                if (prop.getDelugeExecutionDetails() != null) {
                    if (prop.getDelugeExecutionDetails().containsKey("CURRENT_PRODUCTNAME")) {
                        functionAndServiceNameJSON.put("X-ZOHO-FROMSERVICE", prop.getDelugeExecutionDetails().get("CURRENT_PRODUCTNAME").toString());
                    }
                }

                JSONObject serviceTeamHeaders = referencer.getClientInterface().getServiceTeamHeaders();

                if (serviceTeamHeaders != null) {
                    Iterator<String> keys = serviceTeamHeaders.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();

                        functionAndServiceNameJSON.put(key, serviceTeamHeaders.getString(key));
                    }

                    headerMap.put("X-ZOHO-SERVICE-DETAILS", functionAndServiceNameJSON.toString());
                }

                if (connectionLinkName != null) {

                    headerMap.put("X-DRE-CONNECTIONNAME", connectionLinkName);
                }

                LOGGER.log(Level.INFO, "::: Inserting additional header values while executing api :::{0} ", new Object[]{headerMap.toString()});
                // The header map is handed to setSignedRemoteIP before it is merged, so whatever
                // that call places in the map is sent with the request.
                AbstractInternalService.setSignedRemoteIP(clientInterface, headerMap);

                // The merge comes last in this block, so these headers override earlier ones with
                // the same key. An exception anywhere earlier in the block means none of them are
                // added.
                if (!headerMap.isEmpty()) {
                    headers.putAll(headerMap);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " Error while printing service and connection details ::: API ");
        }
        List<Map<String, String>> whiteListedUrls = null;
        WebhookLogger webhookLogger = null;

        // The whitelist fetch sits inside the try, so its failure is reported like a request
        // failure. The webhook logger is registered with the statement line and service name
        // before the call, and the finally block writes it whether or not the call succeeds,
        // provided registration succeeded.
        try {
            whiteListedUrls = clientInterface.getWhitelistedURLs();            
            webhookLogger = referencer.getResultant().addWebhookLogger(Category.INVOKE_API, null, statementTree.getLine(), serviceName);
            DelugeHttpResponse response = BuiltInUtil.invokeAPI(url, type, parameters, body, headers, contentType, responseDecoding, responseFormat, whiteListedUrls, CONTENT_LENGTH_LIMIT, referencer, false, null, webhookLogger);
            // The HTTP response is turned into a ResponseObject and bound to variableName through
            // DATE_TIMEZONE_NULL_DATATYPE_FACTORY.
            ResponseObject responseObject = BuiltInUtil.getSimpleOrDetailedResponse(response);
            getWFResult(referencer).addVariable(variableName, responseObject, null, DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY);
        } catch (ExecutionException executeEx) {
            LOGGER.log(Level.SEVERE, "[InvokeApi] [Execute] Error while executing Invoke api task ", executeEx);
            ErrorConstants.fileError(139, "exeExcep", "exeExcep", new String[]{executeEx.getMessage()}, statementTree.getLine());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[InvokeApi] [Execute] Error while executing Invoke api task ", ex);
            ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[]{ex.getMessage() != null ? ex.getMessage() : ex.toString()}, statementTree.getLine());
		}
		finally {
		   	if (webhookLogger != null) {
		   		referencer.getResultant().getLoggers().writeWebhookLogger(webhookLogger);
		   	}
		}
        // Runs only after the logger is written, passing control to the base task's own execute
        // step.
        super.execute(referencer);
    }


    @Override
    public void executeUsingExpr(ExecutionReferencer referencer) {
        referencer.getResultant().webhookIncremental();
        ErrorUtil.throwLimitError(referencer, 12, 1, "WebhookCallWarn",this.getLineUsingExpr());
        LOGGER.log(Level.SEVERE, "[InvokeAPI] [execute] - Execution Starts");
        // One context is created per call and shared by every expression evaluated below.
        ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
        String serviceName = null;
        String url = null;

        HashMap<String, String> headers = new HashMap<>();

        // The service ID is already numeric here, so nothing is parsed from token text as on the
        // tree path.
        if (invokeApiInfo.getServiceID() != null) {
            //get operatorId
            Long serviceId = invokeApiInfo.getServiceID();
            serviceName = WebhookEngine.INVOKEAPI_OPERATOR_VS_NAME.get(serviceId);
            Map<String, Map> serviceTeamIntegrationDetails = referencer.getClientInterface().getServiceTeamIntegrationDetails();
            if (serviceTeamIntegrationDetails != null) {
                for (Map.Entry<String, Map> entry : serviceTeamIntegrationDetails.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(serviceName) && entry.getValue().containsKey(HOST_NAME)) {
                        url = (String) entry.getValue().get(HOST_NAME);
                        break;
                    }
                }
                for (Map.Entry<String, Map> entry : serviceTeamIntegrationDetails.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase(serviceName) && entry.getValue().containsKey(HEADERS)) {
                        headers.putAll((Map) entry.getValue().get(HEADERS));
                        break;
                    }
                }
            }
            if (url == null) {
                try {
                    if (serviceName.toLowerCase().equals(ZOHOCRM)) {
                        url = ClientServiceFactory.getInstance().getConnectionMeta().invokeAPIURL(InvokeAPIMetaDetails.getIntegration(serviceName.toLowerCase()).getInvokeAPIEndpoint());
                    } else {
                        url = InvokeApiTask.prefix + Configuration.getString(InvokeAPIMetaDetails.getIntegration(serviceName.toLowerCase()).getInvokeAPIEndpoint());
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, " [InvokeAPI] [execute] Error while retriving url prefix ::: {0} ::::", new Object[]{e.getMessage()});
                }
            }
            if (invokeApiInfo.getPathExpression() != null) {
                // Evaluated through ExpressionUtil as a string. A leading slash is added when
                // missing, and an empty result leaves the URL unchanged.
                String path = (String) ExpressionUtil.evalExpressionAndReutrnCastVal(invokeApiInfo.getPathExpression(), DataTypes.DelugeType.STRING, executionContext);
                if (path != null && !path.equals("")) {
                    path = (path.startsWith("/")) ? path : "/" + path;
                    url = url + path;
                }
            }
        }

        SystemProperties prop = referencer.getSystemProperties();
        DelugeHttpRequest.HttpMethod type = DelugeHttpRequest.HttpMethod.GET;
        if (invokeApiInfo.getType() != null) {
            // Unlike the tree path, the stored method name is not upper-cased, so "post" would
            // make valueOf throw.
            type = DelugeHttpRequest.HttpMethod.valueOf(invokeApiInfo.getType());
        }
        Map parameters = new HashMap();
        if (invokeApiInfo.getRequestMapExpression() != null) {
            Object paramObject = invokeApiInfo.getRequestMapExpression().evaluate(executionContext);
            if (paramObject instanceof TSCollection) {
                TSCollection collection = (TSCollection) paramObject;
                if (collection.getObj() != null) {
                    if (collection.getObj() instanceof Map) {
                        parameters = (HashMap) (collection.getObj());
                    } else {
                        // Reports with the message key "invokeapiValueShouldbeMap", whereas the
                        // tree path reports a non-map parameters value as "valueShouldbeMap".
                        ErrorConstants.fileError(139, "invalidValue", "invokeapiValueShouldbeMap", new String[]{"parameters"}, invokeApiInfo.getRequestMapExpression().getLine());
                    }
                }
            }
            if (paramObject != null && DataTypes.isMap(paramObject)) {
                parameters = (HashMap) paramObject;
            }
        }
        Object body = null;
        List fileNameList = new ArrayList();
        String contentType = null;
        if (invokeApiInfo.getBodyExpression() != null) {
        	// The body's runtime type selects the default content type exactly as on the tree
        	// path.
        	body = invokeApiInfo.getBodyExpression().evaluate(executionContext);

            if (body != null) {
                Class assignedClass = body.getClass();
                String className = assignedClass.toString();
                if (body instanceof String) {
                    contentType = ContentType.TEXT_PLAIN.getMimeType();
                } else if (body instanceof File) {
                    contentType = ContentType.DEFAULT_BINARY.getMimeType();
                } else {
                    contentType = ContentType.MULTIPART_FORM_DATA.getMimeType();
                }
            }
        }
        if (invokeApiInfo.getHeaderExpression() != null) {
            Object headerObject = invokeApiInfo.getHeaderExpression().evaluate(executionContext);
            if (headerObject instanceof TSCollection) {
                TSCollection collection = (TSCollection) headerObject;
                if (collection.getObj() != null) {
                    if (collection.getObj() instanceof Map) {
                        headerObject = (HashMap) (collection.getObj());
                    } else {
                        ErrorConstants.fileError(139, "invalidValue", "valueShouldbeMap", new String[]{"headers"}, invokeApiInfo.getHeaderExpression().getLine());
                    }
                }

                // Replaces headerObject with the wrapped map, or with null when the collection is
                // empty, before the X- filtering below.
                headerObject = collection.getObj() != null ? (HashMap) collection.getObj() : null;

            }
            if (headerObject != null && DataTypes.isMap(headerObject)) {
                for (Map.Entry<String, String> entry : ((Map<String, String>) headerObject).entrySet()) {
                    if (!entry.getKey().toLowerCase().startsWith("x-")) {
                        headers.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            if (headers.containsKey(CONTENT_TYPE)) {
                contentType = headers.get(CONTENT_TYPE);
            }
        }
        HashMap<String, String> newHeaderMap = new HashMap<>();
        DelugeHeaderInterface delugeheaders = prop.getDelugeExecutionDetails() != null ? (DelugeHeaderInterface) prop.getDelugeExecutionDetails().get(CUSTOM_HEADERS) : null;
        if (delugeheaders != null) {
            delugeheaders.fillHeaders(newHeaderMap);
            headers.putAll(newHeaderMap);
        }
        String responseDecoding = null;
        if (invokeApiInfo.getResponseDecodingType() != null) {
            responseDecoding = (String) ExpressionUtil.evalExpressionAndReutrnCastVal(invokeApiInfo.getResponseDecodingType(), DataTypes.DelugeType.STRING, executionContext);
        }
        // Taken directly from the info object, with no default.
        String responseFormat = invokeApiInfo.getResponseFormat();
        
        String connectionLinkName = null;
        if (invokeApiInfo.getConnectionExpression() != null) {
        	Object connectionValue = invokeApiInfo.getConnectionExpression().evaluate(executionContext);
        	// A ConstantExpression supplies its text with the quotes stripped, and the evaluated
        	// value is ignored. Any other expression must evaluate to an IConnections or a String.
        	if (invokeApiInfo.getConnectionExpression() instanceof ConstantExpression) {
                connectionLinkName = ((ConstantExpression)invokeApiInfo.getConnectionExpression()).getText();
                connectionLinkName = connectionLinkName.replace("\"", "");

            } else {
                if (connectionValue == null) {
                    ErrorConstants.fileError(139, "connectionNotExistsError", "invokeapiConnectionValueShouldNotbeNull", new String[]{connectionLinkName}, invokeApiInfo.getConnectionExpression().getLine());
                }
                if (connectionValue instanceof IConnections) {
                    connectionLinkName = ((IConnections) connectionValue).getConnectionLinkName();
                } else {
                    connectionLinkName = (String) connectionValue;
                }
            }
        }
        // Same authentication step as execute. The returned urlString replaces the URL, and the
        // returned headers override earlier ones.
        if (connectionLinkName != null) {
            ConnectionInterface connectionInterface = referencer.getConnectionInterface();
            HashMap<String, Object> authenticationMap = new HashMap<>();
            try {
                authenticationMap = (HashMap<String, Object>) connectionInterface.getAuthenticationMap(url, parameters, connectionLinkName, type.name(), true, false,null,null,null,null,ConnectorStatementType.INVOKE_API_TASK);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ":::Exception in client statement:::", ex);
                ErrorConstants.fileError(139, "invokeAPIFailed", "invokeapiConnectionAccessError", new String[]{connectionLinkName, NOTIFICATION_FROM}, invokeApiInfo.getConnectionExpression().getLine());
            }

            headers.putAll((HashMap) authenticationMap.get(HEADER_MAP));
            url = (String) authenticationMap.get("urlString");
        }

        if (prop.getDelugeExecutionDetails() != null) {
            if (prop.getDelugeExecutionDetails().containsKey("CURRENT_PRODUCTNAME")) {
                headers.put("X-ZOHO-FROMSERVICE", prop.getDelugeExecutionDetails().get("CURRENT_PRODUCTNAME").toString());
            }
        }

        if (headers != null) {
            if (headers.containsKey("remote_user_ip")) {
                LOGGER.log(Level.SEVERE, "---remote user ip set by user in invokeapi------");
            }
        }
        // Trimmed and checked through checkIPBasedURL before the service headers are built and the
        // request is sent.
        url = url.trim();
        WorkEngineUtil.checkIPBasedURL(url);

        ClientInterface clientInterface = referencer.getClientInterface();
        // signed remote ip
        try {

            // Adds the same service-origin headers as execute and merges them last, skipping them
            // entirely if anything in the block throws.
            if (serviceName != null) {

                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("X-ZOHO-SERVICEORIGIN", "dre/custom_function");
                JSONObject functionAndServiceNameJSON = new JSONObject();

                if (prop.getDelugeExecutionDetails() != null) {
                    if (prop.getDelugeExecutionDetails().containsKey("CURRENT_PRODUCTNAME")) {
                        functionAndServiceNameJSON.put("X-ZOHO-FROMSERVICE", prop.getDelugeExecutionDetails().get("CURRENT_PRODUCTNAME").toString());
                    }
                }

                JSONObject serviceTeamHeaders = referencer.getClientInterface().getServiceTeamHeaders();

                if (serviceTeamHeaders != null) {
                    Iterator<String> keys = serviceTeamHeaders.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();

                        functionAndServiceNameJSON.put(key, serviceTeamHeaders.getString(key));
                    }

                    headerMap.put("X-ZOHO-SERVICE-DETAILS", functionAndServiceNameJSON.toString());
                }

                if (connectionLinkName != null) {

                    headerMap.put("X-DRE-CONNECTIONNAME", connectionLinkName);
                }

                LOGGER.log(Level.INFO, "::: Inserting additional header values while executing api :::{0} ", new Object[]{headerMap.toString()});
                AbstractInternalService.setSignedRemoteIP(clientInterface, headerMap);

                if (!headerMap.isEmpty()) {
                    headers.putAll(headerMap);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " Error while printing service and connection details ::: API ");
        }
        List<Map<String, String>> whiteListedUrls = null;
        WebhookLogger webhookLogger = null;

        try {
            whiteListedUrls = clientInterface.getWhitelistedURLs();
            // The logger records the line from getLineUsingExpr, as do both error reports below.
            webhookLogger = referencer.getResultant().addWebhookLogger(Category.INVOKE_API, null, this.getLineUsingExpr(), serviceName);
            DelugeHttpResponse response = BuiltInUtil.invokeAPI(url, type, parameters, body, headers, contentType, responseDecoding, responseFormat, whiteListedUrls, CONTENT_LENGTH_LIMIT, referencer, false, null, webhookLogger);
            ResponseObject responseObject = BuiltInUtil.getSimpleOrDetailedResponse(response);
            // Binds through addVariableUsingExpr, the expression-mode counterpart of the
            // addVariable call used by execute.
            getWFResult(referencer).addVariableUsingExpr(variableName, responseObject, null, DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY);

        } catch (ExecutionException executeEx) {
            LOGGER.log(Level.SEVERE, "[InvokeApi] [Execute] Error while executing Invoke api task ", executeEx);
            ErrorConstants.fileError(139, "exeExcep", "exeExcep", new String[]{executeEx.getMessage()}, getLineUsingExpr());

        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[InvokeApi] [Execute] Error while executing Invoke api task ", ex);
            ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[]{ex.getMessage() != null ? ex.getMessage() : ex.toString()},getLineUsingExpr());
		}
		finally {
		   	if (webhookLogger != null) {
		   		referencer.getResultant().getLoggers().writeWebhookLogger(webhookLogger);
		   	}
		}
        // Runs after the webhook logger is written, continuing the base task's expression-mode
        // execution.
        super.executeUsingExpr(referencer);
    }


}
