/*
 * Runs one script invokeurl statement. It evaluates the URL or service, the request value,
 * headers, body, file parts and connection, then merges headers and params from several sources
 * and applies connection auth. It sends the request through one of four helper paths and stores
 * the response in the statement's variable. execute reads each clause from parse-tree children
 * found by token type, while executeUsingExpr reads prebuilt expressions from InvokeUrlInfo and
 * runs the same steps. The addMultiPart overloads and FetchUploadFile turn file clauses into
 * upload parts, and a webhook logger created partway through is written in the finally block.
 */
package com.zoho.deluge.statements;

import com.adventnet.workengine.message.ClientInterface;
import com.adventnet.workengine.service.ClientServiceFactory;
import com.adventnet.workengine.util.WorkEngineUtil;
import com.zoho.creator.iengine.client.IEClientServiceInfo;
import com.zoho.creator.iengine.dao.connection.ZCConnection;
import com.zoho.creator.iengine.dto.IntegRequestInfo;
import com.zoho.creator.iengine.dto.connection.AuthInfo;
import com.zoho.creator.iengine.exception.ValidationException;
import com.zoho.creator.iengine.factory.IEClientFactory;
import com.zoho.creator.iengine.httpclient.HttpClientFactory;
import com.zoho.creator.iengine.util.IntegrationUtil;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.connections.ConnectorStatementType;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ErrorUtil;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.EvalExpression;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.ExpressionUtil;
import com.zoho.deluge.file.File;
import com.zoho.deluge.livedata.SystemProperties;
import com.zoho.deluge.logger.Category;
import com.zoho.deluge.logger.WebhookLogger;
import com.zoho.deluge.util.BuiltInUtil;
import com.zoho.deluge.util.DelugeHeaderInterface;
import com.zoho.deluge.util.Util;
import com.zoho.deluge.v1.integration.properties.InvokeIntegrationMetaDetails;
import com.zoho.workengine.http.request.DelugeHttpRequest;
import com.zoho.workengine.http.response.DelugeHttpResponse;
import com.zoho.workengine.services.integration.AbstractInternalService;
import com.zoho.workengine.services.integration.DoHttpRequest;
import com.zoho.workengine.services.integration.KeyValue;
import com.zoho.workengine.services.integration.Proxy;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.json.JSONObject;

/**
 * Task node whose run first bumps the result's webhook counter and checks a limit, then sends the
 * request and stores the response. The tree-based constructor feeds execute, and the info-based
 * constructor feeds executeUsingExpr.
 */
public class InvokeUrlTask extends Task {

    /**
     * Multipart field name used when a map part gives no paramName, or when a file carries no
     * multipart field name. It is also the fallback file name for string content inside a map
     * part.
     */
    public static final String DEFAULT_FILE_PARAM_NAME = "content";
    /**
     * File name given to raw string text that is uploaded because no stored file matched it.
     */
    public static final String DEFAULT_FILE_NAME       = "file";
    /**
     * Header key looked up with this exact lower-case spelling in the user's header map on the
     * body path, so a key written as Content-Type does not match this lookup.
     */
    public static final String CONTENT_TYPE = "content-type" ;
    public static final Logger LOGGER = Logger.getLogger(InvokeUrlTask.class.getName());

    /**
     * Set only by the three-argument constructor. executeUsingExpr reads every clause from it,
     * while execute works from statementTree instead.
     */
    private InvokeUrlInfo invokeUrlInfo;
    /**
     * Holds the statement's clauses as prebuilt expressions so executeUsingExpr can evaluate them
     * on each run without walking a parse tree. type and responseFormat are fixed strings, and a
     * null field means that clause was absent.
     */
    public static class InvokeUrlInfo {
        /**
         * When true, the URL is treated as a path and prefixed with a base URL, service-team
         * headers are added, and proxy use is turned off.
         */
        private boolean isSdpod;
        private DelugeExpression urlExpression;
        private DelugeExpression serviceExpression;
        private DelugeExpression pathExpression;
        /**
         * HTTP method text, used as stored. GET is assumed only when it is null.
         */
        private String type;
        private DelugeExpression requestMapExpression;
        private DelugeExpression contentTypeExpression;
        private DelugeExpression bodyExpression;
        private DelugeExpression headerExpression;
        private DelugeExpression detailedValueExpression;
        /**
         * Evaluated to a string and upper-cased before it is handed to the request helpers.
         */
        private DelugeExpression responseDecodingType;
        /**
         * Must match a DoHttpRequest.ResponseType constant name exactly, because it goes through
         * Enum.valueOf. An unknown name raises IllegalArgumentException, which the run reports as
         * an internal error.
         */
        private String responseFormat;
        private DelugeExpression fileExpression;
        /**
         * The value it evaluates to is converted with toString and then used as a connection name
         * or as a numeric connection id.
         */
        private DelugeExpression connectionExpression;

        public InvokeUrlInfo(boolean isSdpod, DelugeExpression urlExpression, DelugeExpression serviceExpression, DelugeExpression pathExpression, String type, DelugeExpression requestMapExpression, DelugeExpression contentTypeExpression, DelugeExpression bodyExpression, DelugeExpression headerExpression, DelugeExpression detailedValueExpression, DelugeExpression responseDecodingType, String responseFormat, DelugeExpression fileExpression, DelugeExpression connectionExpression) {
            this.isSdpod = isSdpod;
            this.urlExpression = urlExpression;
            this.serviceExpression = serviceExpression;
            this.pathExpression = pathExpression;
            this.type = type;
            this.requestMapExpression = requestMapExpression;
            this.contentTypeExpression = contentTypeExpression;
            this.bodyExpression = bodyExpression;
            this.headerExpression = headerExpression;
            this.detailedValueExpression = detailedValueExpression;
            this.responseDecodingType = responseDecodingType;
            this.responseFormat = responseFormat;
            this.fileExpression = fileExpression;
            this.connectionExpression = connectionExpression;
        }

        /**
         * Leaves every field null and isSdpod false.
         */
        protected InvokeUrlInfo() {}

        public boolean isSdpod() {
            return isSdpod;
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

        public DelugeExpression getContentTypeExpression() {
            return contentTypeExpression;
        }

        public DelugeExpression getBodyExpression() {
            return bodyExpression;
        }

        public DelugeExpression getHeaderExpression() {
            return headerExpression;
        }

        public DelugeExpression getDetailedValueExpression() {
            return detailedValueExpression;
        }

        public DelugeExpression getResponseDecodingType() {
            return responseDecodingType;
        }

        public String getResponseFormat() {
            return responseFormat;
        }

        public DelugeExpression getFileExpression() {
            return fileExpression;
        }

        public DelugeExpression getConnectionExpression() {
            return connectionExpression;
        }
    }

    /**
     * Leaves invokeUrlInfo null.
     */
    protected InvokeUrlTask() {
    }

    /**
     * Tree-based form: execute later reads every clause from the children of statementTree.
     */
    public InvokeUrlTask(String variableName, CommonTree statementTree) {
        super(statementTree, variableName);
    }

    /**
     * Expression-based form: no tree is passed to Task, so only executeUsingExpr has its inputs,
     * and positions come from lineNumber.
     */
    public InvokeUrlTask(String variableName, InvokeUrlInfo invokeUrlInfo, int lineNumber) {
        super(null, lineNumber, variableName);
        this.invokeUrlInfo = invokeUrlInfo;
    }

    /**
     * Runs the statement from the parse tree. It evaluates each optional clause found by token
     * type, builds the final URL, params and headers, applies connection auth, sends the request
     * and stores the result under variableName. The webhook counter and limit check run before the
     * try block, so they count even when the call later fails.
     */
    @Override
    public void execute(ExecutionReferencer referencer) {
         referencer.getResultant().webhookIncremental();
         ErrorUtil.throwLimitError(referencer,12,1,"WebhookCallWarn",statementTree);
         // Declared outside the try so the finally block can write it. It stays null until the
         // headers are merged, so a failure before that point writes no log entry.
         WebhookLogger webhookLogger = null;
        try{
            LOGGER.log(Level.SEVERE, "::: Construction of invoke url task ::: ");

            // The first child is the invokeurl node, whose children are the individual clauses.
            // Only the sdpod flag is looked up on statementTree itself.
            CommonTree invokeUrlTree = (CommonTree)statementTree.getChild(0);

            // child nodes are looked up by their parser token type
            Boolean isSdpod = statementTree.getFirstChildWithType(230) != null;
            
            // URL clauses sit one level deeper, under the url-content node, and hold either a
            // service name or a literal url.
            CommonTree urlContentTree = (CommonTree) invokeUrlTree.getFirstChildWithType(244);
            CommonTree serviceNameTree = (CommonTree) urlContentTree.getFirstChildWithType(275) != null ? (CommonTree) urlContentTree.getFirstChildWithType(275).getChild(0) : null;
            CommonTree urlTree= (CommonTree)(urlContentTree.getFirstChildWithType(239) != null ? urlContentTree.getFirstChildWithType(239).getChild(0) : null);
            String urlString = null;
            String connectionLinkName = null;
            if (urlTree != null) {
                urlString = (String) referencer.getExprEvaluator().evalExpressionAndReutrnCastVal(urlTree ,DataTypes.DelugeType.STRING);
            }
            // A service name overrides any url clause. Its base URL comes from the integration
            // metadata keyed by the lower-cased name, and an optional path is appended with a
            // slash prepended when missing: base B with path v1/items gives B/v1/items, and
            // /v1/items gives the same.
            if (serviceNameTree != null) {
                String serviceName = (String) evalExpression(serviceNameTree, referencer);
                String url = InvokeIntegrationMetaDetails.getIntegration(serviceName.toLowerCase()).getIntegrationurl();
                if (urlContentTree.getFirstChildWithType(276) != null) {
                    CommonTree pathTree = (CommonTree)urlContentTree.getFirstChildWithType(276).getChild(0);
                    String path = (String) evalExpression(pathTree, DataTypes.DelugeType.STRING, referencer);
                    // A path that evaluates to null leaves the base URL unchanged.
                    if (path != null) {
                        path = path.startsWith("/") ? path : "/" + path;
                        url = url + path;
                    }
                }
                urlString = url;
            }

            SystemProperties prop = referencer.getSystemProperties();

            // A statement with neither a url nor a service reaches this line with a null string.
            // The NullPointerException is caught below and reported as an internal error.
            urlString = urlString.trim();
            CommonTree typeTree = (CommonTree)invokeUrlTree.getFirstChildWithType(247);
            // The default method here is GET, while the body path below defaults to POST.
            String typeString = "GET";
            if(typeTree!=null){
                // The method comes from the token text rather than from an evaluated expression
                // and is upper-cased, so get and GET behave the same.
                typeString=typeTree.getChild(0).getText().toUpperCase();
            }

            CommonTree requestMapTree = (CommonTree)invokeUrlTree.getFirstChildWithType(242);
            HashMap<Object,Object> requestMap=new HashMap<>();
             String requestString=null;
             Object requestObject = null;
            com.zoho.deluge.file.File binaryFile = null;
            // The request clause is evaluated without a cast, so its runtime type decides below
            // whether it becomes params, a raw string or a binary file.
            if(requestMapTree!=null){
                requestObject=evalExpression((CommonTree)requestMapTree.getChild(0),referencer);
            }

            CommonTree contentTypeTree=(CommonTree)invokeUrlTree.getFirstChildWithType(253);
            String contentType=null;
            // With an explicit content type, the request value is kept whole in requestObject and
            // neither requestMap nor requestString is filled. Only a file sent with
            // application/octet-stream is also kept as binaryFile. Without a content type, a map
            // such as {a:1} lands in requestMap and a string such as "x=1" lands in requestString.
            if(contentTypeTree!=null){
                contentType=(String)evalExpression((CommonTree)contentTypeTree.getChild(0),referencer);
                if (DataTypes.isFile(requestObject) && contentType.equals(ContentType.APPLICATION_OCTET_STREAM.getMimeType())) {
                    binaryFile = (com.zoho.deluge.file.File) requestObject;
                }
            } else if (DataTypes.isMap(requestObject)) {
                requestMap=(HashMap<Object,Object>)requestObject;
            } else if (DataTypes.isString(requestObject)) {
                requestString = (String) requestObject;
            }

            CommonTree bodyTree=(CommonTree)invokeUrlTree.getFirstChildWithType(246);
            Object body=null;
            // A body clause sets the content type from the body's runtime type: a string gives
            // text/plain, a file gives application/octet-stream, and anything else gives
            // multipart/form-data. This replaces any value from the content-type clause, while a
            // null body leaves contentType unchanged.
            if(bodyTree!=null){
                body=evalExpression((CommonTree)bodyTree.getChild(0),referencer);
                if(body!=null){
                    String bodyName = body.getClass().toString();
                    if(body instanceof String){
                        contentType= ContentType.TEXT_PLAIN.getMimeType();
                    }
                    else if(body instanceof File){
                        contentType=ContentType.DEFAULT_BINARY.getMimeType();
                    }
                    else{
                        contentType= ContentType.MULTIPART_FORM_DATA.getMimeType();
                    }
                }
            }

            CommonTree headerMapTree = (CommonTree)invokeUrlTree.getFirstChildWithType(243);
            HashMap<String,String> headerMap=new HashMap<>();
            // Evaluated with a MAP cast and then cast to HashMap. A value of another class throws
            // ClassCastException, which is reported as a data type mismatch.
            if(headerMapTree!=null){
                headerMap = (HashMap<String,String>) referencer.getExprEvaluator().evalExpressionAndReutrnCastVal((CommonTree)headerMapTree.getChild(0), DataTypes.DelugeType.MAP);
            }

            // Receives the user's headerMap before it is copied, so any entries it places there
            // flow into the request headers. It also sees the URL before sdpod prefixing and
            // connection auth.
            referencer.getExternal().setAppChainingHeader(referencer, headerMap, urlString);

            CommonTree detailedTree = (CommonTree)invokeUrlTree.getFirstChildWithType(249);
            // Defaults to false. On the body path, false returns only the responseText entry.
            Boolean isDetailed = false;
            if(detailedTree!=null){
                isDetailed = (Boolean)referencer.getExprEvaluator().evalExpressionAndReutrnCastVal((CommonTree)detailedTree.getChild(0), DataTypes.DelugeType.BOOLEAN);
            }

            CommonTree responseDecodingTree = (CommonTree) invokeUrlTree.getFirstChildWithType(255);
            String respDecoding = null;
            if (responseDecodingTree != null) {
                LOGGER.log(Level.SEVERE, "::: Decoding Type of invoke url task stats ::: ");
                // Upper-cased before use, so utf-8 becomes UTF-8.
                respDecoding = ((String) referencer.getExprEvaluator().evalExpressionAndReutrnCastVal((CommonTree)responseDecodingTree.getChild(0), DataTypes.DelugeType.STRING)).toUpperCase();
            }

            CommonTree responseFormatTree = (CommonTree) invokeUrlTree.getFirstChildWithType(254);
            DoHttpRequest.ResponseType respType = DoHttpRequest.ResponseType.DEFAULT;
            if(responseFormatTree != null){
                // Taken as raw token text and matched exactly against the ResponseType constants.
                // An unknown name throws IllegalArgumentException, which the generic catch turns
                // into an internal error.
                String respFormat = responseFormatTree.getChild(0).getText();
                respType = DoHttpRequest.ResponseType.valueOf(respFormat);
            }

            CommonTree fileTree = (CommonTree)invokeUrlTree.getFirstChildWithType(250);
            List<KeyValue> multipartBody = new ArrayList<>();
            // The file clause is flattened into multipartBody by addMultiPart, which recurses
            // through lists. An absent clause leaves the list empty.
            if(fileTree != null){
                CommonTree appliedTree = (CommonTree)fileTree.getChild(0);
                Object val = evalExpression(appliedTree,referencer);
                addMultiPart(val, multipartBody, referencer);
            }

            CommonTree connectionTree = (CommonTree)invokeUrlTree.getFirstChildWithType(60);
            // Only the token text is taken, so a quoted literal keeps its quotes until they are
            // stripped below. The runtime-connection case further down evaluates the same node as
            // an expression.
            if(connectionTree != null){
                CommonTree appliedTree = (CommonTree)connectionTree.getChild(0);
                connectionLinkName = appliedTree.getText();
            }

            // Header precedence follows insertion order: custom headers first, then user headers,
            // then connection auth headers, then the from-service header and sdpod service-team
            // headers. Each later put replaces an earlier value with the same key.
            HashMap<String,String> newHeaderMap=new HashMap<>();

            // The customHeaders entry of the execution details fills the starting headers when
            // both exist.
            DelugeHeaderInterface delugeheaders=prop.getDelugeExecutionDetails()!=null?(DelugeHeaderInterface)prop.getDelugeExecutionDetails().get("customHeaders"):null;
            if(delugeheaders!=null){
                delugeheaders.fillHeaders(newHeaderMap);
            }

            // Each user key and value is type-cast to a string, so a number becomes header text. A
            // key equal to a custom header key replaces that custom header's value.
            for(Map.Entry<String,String> entry:headerMap.entrySet()){
            String key=(String)DataTypes.typeCast(entry.getKey(), DataTypes.DelugeType.STRING,null,null,null,null,null, true);
            String value=(String)DataTypes.typeCast(entry.getValue(), DataTypes.DelugeType.STRING,null,null,null,null,null, true);
            newHeaderMap.put(key,value);
            }
            // Created only after every clause has been evaluated, so the finally block writes a
            // log only for calls that got this far.
            webhookLogger = referencer.getResultant().addWebhookLogger(Category.INVOKE_URL,null,invokeUrlTree.getLine(),null);

            // Copy of requestMap taken before connection auth. Auth params are later put into both
            // maps, but only newParamMap is sent as params on the plain path and used as query
            // params for methods without an entity.
            Map newParamMap = new HashMap(requestMap);
            ZCConnection connection = null;
            HashMap<String,Object> executionDetails = null;
            String sharedBy = null;
            Long zuId = null;
            Integer zohoServiceNumber = null;
            String zohoServiceName = "";
            Boolean isFlowConnection = false;

            // Audit logging of credentials found in the URL, params or Authorization header. The
            // block is wrapped so that any failure is logged and the call continues.
            try {
                if (isFlowConnection && prop.getDelugeExecutionDetails() != null) {
                    if (prop.getDelugeExecutionDetails().get("CURRENT_PRODUCTNAME") != null && prop.getDelugeExecutionDetails().get("CURRENT_PRODUCTNAME").toString().equals("ZohoSupport")) {
                        String urlDomain = urlString.contains("?") ? urlString.split("\\?")[0] : urlString;
                        if (urlString != null && urlString.contains("authtoken") || newParamMap.containsKey("authtoken") || newHeaderMap.containsKey("Authorization")) {
                            LOGGER.log(Level.SEVERE, "ZohoSupport :::  Hardcoded Authtoken ::: FunctionId - {0} :: SharedBy -{1} :: Url - {2}", new Object[]{prop.getDelugeExecutionDetails().get("functionId").toString(), prop.getScopeID().toString(), urlDomain});
                        }
                    }

                    if (prop.getDelugeExecutionDetails().get("CURRENT_PRODUCTNAME") != null && prop.getDelugeExecutionDetails().get("functionId") != null && ((urlString != null && urlString.contains("authtoken")) || newParamMap.containsKey("authtoken") || (newHeaderMap.containsKey("Authorization") && newHeaderMap.get("Authorization").startsWith("Zoho-authtoken")))) {
                        String urlDomain = urlString.contains("?") ? urlString.split("\\?")[0] : urlString;
                        LOGGER.log(Level.SEVERE, "[INVOKEURL WITH AUTHTOKEN USAGE] [{0}],[{1}],[{2}],[{3}]", new Object[] { prop.getScopeID().toString(), prop.getDelugeExecutionDetails().get("CURRENT_PRODUCTNAME").toString(), prop.getDelugeExecutionDetails().get("functionId").toString(), urlDomain });
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " Error while printing user details for ZohoSupport ::: Hardcoded Authtoken ");
            }

            // Connection lookup: a numeric name is looked up by id, and any other name has its
            // double quotes stripped and is looked up by name, so "my_conn" becomes my_conn.
            // connection stays null when the lookup reports it unavailable.
            if (connectionLinkName != null) {
                IEClientServiceInfo clientService = IEClientFactory.getInstance().getClientServiceInfo();
                boolean isConAvailable = false;
                Long appId = referencer.getClientInterface().getAppId();
                if (Util.isNumber(connectionLinkName)) {
                    Long connectionId = Long.parseLong(connectionLinkName);
                    isConAvailable = clientService.isConnectionAvailable(connectionId);
                    connection = isConAvailable == true ? ZCConnection.getInstance(connectionId, appId) : null;
                } else {
                    connectionLinkName = connectionLinkName.replace("\"", "");
                    isConAvailable = clientService.isConnectionAvailable(connectionLinkName);
                    connection = isConAvailable == true ? ZCConnection.getInstance(connectionLinkName, appId) : null;
                }
                // The reserved runtime name, compared ignoring case, means the real name is
                // computed at run time. The node is therefore evaluated as a string expression and
                // looked up again.
                if (!isConAvailable && connectionLinkName.equalsIgnoreCase("Platform_RunTime_Connection")) {
                    connectionLinkName = (String)referencer.getExprEvaluator().evalExpressionAndReutrnCastVal((CommonTree)connectionTree.getChild(0),DataTypes.DelugeType.STRING);
                    connection = clientService.isConnectionAvailable(connectionLinkName) == true ? ZCConnection.getInstance(connectionLinkName, appId) : null;
                }
                // The auth result replaces the URL and adds headers and params. The urlString,
                // headerMap and requestMap entries of the returned map are read without null
                // checks.
                if (connection != null) {
                    Map<String, Object> authMap = referencer.getConnectionInterface().getAuthenticationMap(urlString, requestMap, connectionLinkName , typeString, true, true, null, newHeaderMap, requestObject , contentType, ConnectorStatementType.INVOKE_URL_TASK);
                    urlString = (String) authMap.get("urlString");
                    newHeaderMap.putAll((Map<String, String>) authMap.get("headerMap"));
                    requestMap.putAll((Map<String, String>) authMap.get("requestMap"));
                    newParamMap.putAll((Map<String, String>) authMap.get("requestMap"));
                } else {
                    ErrorConstants.fileError(102,
                            "internalExcep", "internalExcep",
                            new String[] { "Connection not established for the connection " + connectionLinkName }, -1);
                }
            }

            // Adds a from-service header carrying the current product name. It is put after the
            // user and auth headers, so it overrides a user header with the same key.
            if(prop.getDelugeExecutionDetails()!=null && prop.getDelugeExecutionDetails().containsKey("CURRENT_PRODUCTNAME")){
                newHeaderMap.put("X-ZOHO-FROMSERVICE",prop.getDelugeExecutionDetails().get("CURRENT_PRODUCTNAME").toString());
            }
            
             // Only logs; the header is still sent as given.
             if(newHeaderMap != null && newHeaderMap.containsKey("remote_user_ip")) {
                    LOGGER.log(Level.SEVERE, "---remote user ip set by user in invokeurl------");
             }

            if(isSdpod) {
                String serviceTeamUrl = isSdpod ? null : "";
                if(serviceTeamUrl != null){
                    urlString = serviceTeamUrl+urlString;
                }else{
                    // The base is the CALLBACK value of the service details JSON when that key
                    // exists, otherwise the configured sdpodUrl integration URL. If this fails,
                    // the error is logged at FINE and the URL is left unprefixed.
                    try{
                        if( prop.getServiceDetails() != null ) {
                            JSONObject serviceDetailsJSON = new JSONObject( prop.getServiceDetails().toString() );
                            if( serviceDetailsJSON.has("CALLBACK") ){
                                urlString = serviceDetailsJSON.getString("CALLBACK")+urlString; //if CALLBACK service is present
                            } else {
                                urlString = ClientServiceFactory.getInstance().getConnectionMeta().getIntegrationUrl("sdpodUrl")+urlString;
                            }
                        } else {
                            urlString = ClientServiceFactory.getInstance().getConnectionMeta().getIntegrationUrl("sdpodUrl")+urlString;
                        }
                    }catch (Exception e1) {
                        LOGGER.log(Level.FINE,e1.toString());
                    }
                }
                // Service-team headers are added last, so they win over every earlier header with
                // the same key.
                Map<String,String> serviceTeamHeaders = AbstractInternalService.getServiceTeamParams("SDPOnDemand", referencer.getClientInterface().getServiceTeamIntegrationDetails(), "headers");
                if( !serviceTeamHeaders.isEmpty() ) {
                    newHeaderMap.putAll(serviceTeamHeaders);
                }
            }
                // Trimmed again after prefixing and auth rewriting, then recorded together with
                // the method in the webhook log.
                urlString = urlString.trim();
                if (webhookLogger != null) {
            webhookLogger.setUrl(urlString);
            webhookLogger.setMethod(typeString);
                }

            ClientInterface clientInterface = referencer.getClientInterface();
            // Runs on the final URL, after all prefixing and auth rewriting.
            WorkEngineUtil.checkIPBasedURL(urlString);
            Object str = null;

            // Per-user download size limit, passed to every request helper below.
            int contentLengthLimit = referencer.getSystemProperties().getUserExecutionDetails().getInvokeurlDownloadSize();

            // There are four request paths. No body and no content type uses the simple helper
            // with params, raw string and multipart parts. A content type with an entity method
            // sends requestObject as the entity, a content type with any other method sends map
            // requests as query params, and a body clause goes through invokeAPI.
            if(bodyTree == null) {
                if(contentType == null){
                    str = BuiltInUtil.invokeUrl( urlString, typeString, newHeaderMap, newParamMap, requestString , !isDetailed, multipartBody, null, respDecoding, respType, null, true, contentLengthLimit, false, binaryFile, false, false, referencer.getSystemProperties().getUserExecutionDetails().getSocketTimeOut(), webhookLogger);
                }else{
                    CloseableHttpResponse httpResp;

                    Map queryParams=null;
                    // HttpMethod.valueOf throws IllegalArgumentException for a name it does not
                    // define, and that ends as an internal error.
                    if(DoHttpRequest.HttpMethod.isEntityEnclosingMethod(DoHttpRequest.HttpMethod.valueOf(typeString))){
                        // When the param map has entries and the request was a map, the param map
                        // is sent in place of the raw request object.
                        if( !(newParamMap.isEmpty()) && requestObject instanceof Map)
                            requestObject = newParamMap;
                        // Proxy use is off in sdpod mode and is otherwise decided from the URL.
                        httpResp = BuiltInUtil.invokeUrl( urlString, typeString, newHeaderMap, queryParams, requestObject, contentType, respDecoding, respType, clientInterface.getWhitelistedURLs(), (!isSdpod && Proxy.isProxyRequired(urlString)), contentLengthLimit, referencer.getSystemProperties().getUserExecutionDetails().getSocketTimeOut(), webhookLogger);
                        str = BuiltInUtil.getInvokeurlResponse( httpResp, urlString, !isDetailed, respDecoding, contentLengthLimit, respType, webhookLogger);
                    }else{
                        // Without an entity, a map request is merged into the params and sent as
                        // query parameters. Any other request type is not sent on this path.
                        if(requestObject instanceof Map){
                            newParamMap.putAll((Map)requestObject);
                            queryParams=newParamMap;
                        }
                        CloseableHttpResponse response = BuiltInUtil.invokeUrl( urlString, typeString, newHeaderMap, queryParams, null, contentType, respDecoding, respType, clientInterface.getWhitelistedURLs(), (!isSdpod && Proxy.isProxyRequired(urlString)), contentLengthLimit, referencer.getSystemProperties().getUserExecutionDetails().getSocketTimeOut(), webhookLogger);
                        str = BuiltInUtil.getInvokeurlResponse(response, urlString, !isDetailed, respDecoding, contentLengthLimit, respType, webhookLogger);
                    }
                }
            }else{
                // A lower-case content-type header from the user overrides the type chosen from
                // the body.
                if(headerMap.containsKey(CONTENT_TYPE)){
                    contentType = headerMap.get(CONTENT_TYPE);
                }
                // Defaults to POST, and a given method is upper-cased before valueOf, so an
                // unknown name throws IllegalArgumentException.
                DelugeHttpRequest.HttpMethod type = DelugeHttpRequest.HttpMethod.POST;
                if(typeTree !=null){
                    type = DelugeHttpRequest.HttpMethod.valueOf(typeTree.getChild(0).getText().toUpperCase());
                }

                DelugeHttpResponse response = BuiltInUtil.invokeAPI( urlString, type, null, body, newHeaderMap, contentType, respDecoding, respType.toString(), clientInterface.getWhitelistedURLs(), contentLengthLimit, referencer, true, referencer.getSystemProperties().getUserExecutionDetails().getSocketTimeOut(), webhookLogger);
                // The response is first turned into a map. isDetailed then selects the whole map
                // or only its responseText entry.
                Map<String, Object> responseMap = (Map<String, Object>) BuiltInUtil.getSimpleOrDetailedResponse(response, false);
                if(isDetailed){
                    str = responseMap;
                } else {
                    str = responseMap.get("responseText");
                }
            }

            // Stores whatever the chosen path produced, possibly null, under the statement's
            // variable.
            getWFResult(referencer).addVariable(variableName, str, null, referencer.getSymbolTable().is24HrFormat());
        } catch (ExecutionException exe){
            // Keeps the statement's own exception but stamps it with this task's line.
            exe.setLine(getLine());
            throw exe;
        } catch(ClassCastException ex){
            LOGGER.log(Level.SEVERE,"[Invokeurl] [Execute] Error while executing Invoke url task ",ex);
            // Failed casts on evaluated values, such as a header value that is not a HashMap or a
            // non-string content type, become a data type mismatch at the statement line.
            ErrorConstants.fileError(100, "invokeUrlDataTypeMismatch","invokeUrlDataTypeMismatch",statementTree.getLine());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error While Executing invoke url task :: ", ex);
            // Any other failure, including unknown enum names and a null URL, becomes error 102
            // carrying the exception text.
            ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[]{ex.toString()}, -1);
        } finally {
            // Runs on both success and failure, so any log entry that was started is written.
            if (webhookLogger != null) {
                referencer.getResultant().getLoggers().writeWebhookLogger(webhookLogger);
            }
        }
        // Reached only when no exception escaped the try block.
        super.execute(referencer);
    }

    /**
     * Same steps as execute, but each clause is read from invokeUrlInfo through one
     * ExecutionContext, and positions come from getLineUsingExpr. The connection is validated
     * first, and auth is then built through the connection object instead of the connection
     * interface.
     */
    @Override
    public void executeUsingExpr(ExecutionReferencer referencer) {
        referencer.getResultant().webhookIncremental();
        ErrorUtil.throwLimitError(referencer, 12, 1, "WebhookCallWarn", getLineUsingExpr());
        WebhookLogger webhookLogger = null;
        try {
            LOGGER.log(Level.SEVERE, "::: Construction of invoke url task ::: ");

            // One context is shared by every clause evaluation in this run, so all expressions see
            // the same expression-level state.
            ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());

            String connectionLinkName = null;
            // A missing url expression leaves null. That null is replaced by a service URL or
            // fails at the trim below.
            String urlString = invokeUrlInfo.getUrlExpression() != null ?
                               (String) ExpressionUtil.evalExpressionAndReutrnCastVal(invokeUrlInfo.getUrlExpression(),
                                       DataTypes.DelugeType.STRING, executionContext) :
                               null;
            if (invokeUrlInfo.getServiceExpression() != null) {
                // The service value is cast straight to String without conversion, so a non-string
                // value throws ClassCastException and is reported as a mismatch.
                String serviceName = (String) invokeUrlInfo.getServiceExpression().evaluate(executionContext);
                String url = InvokeIntegrationMetaDetails.getIntegration(serviceName.toLowerCase()).getIntegrationurl();
                if (invokeUrlInfo.getPathExpression() != null) {
                    String path = (String) ExpressionUtil.evalExpressionAndReutrnCastVal(invokeUrlInfo.getPathExpression(),
                            DataTypes.DelugeType.STRING, executionContext);
                    if (path != null) {
                        path = path.startsWith("/") ? path : "/" + path;
                        url = url + path;
                    }
                }
                urlString = url;
            }

            SystemProperties prop = referencer.getSystemProperties();

            urlString = urlString.trim();
            // The stored method is used without upper-casing, so it must already match the enum
            // names for the later valueOf calls.
            String typeString = invokeUrlInfo.getType() != null ? invokeUrlInfo.getType() : "GET";

            HashMap<Object,Object> requestMap=new HashMap<>();
            String requestString=null;
            Object requestObject = null;
            com.zoho.deluge.file.File binaryFile = null;

            if (invokeUrlInfo.getRequestMapExpression() != null) {
                // Evaluated without a cast, so the runtime type selects params, raw string or
                // binary file, as in execute.
                requestObject = invokeUrlInfo.getRequestMapExpression().evaluate(executionContext);
            }

            String contentType=null;
            if (invokeUrlInfo.getContentTypeExpression() != null) {
                // A non-string content type value throws ClassCastException here. A file request
                // sent with application/octet-stream is also kept as binaryFile.
                contentType=(String) invokeUrlInfo.getContentTypeExpression().evaluate(executionContext);
                if (DataTypes.isFile(requestObject) && contentType.equals(ContentType.APPLICATION_OCTET_STREAM.getMimeType())) {
                    binaryFile = (com.zoho.deluge.file.File) requestObject;
                }
            } else if (DataTypes.isMap(requestObject)) {
                requestMap=(HashMap<Object,Object>)requestObject;
            } else if (DataTypes.isString(requestObject)) {
                requestString = (String) requestObject;
            }

            Object body=null;
            if (invokeUrlInfo.getBodyExpression() != null) {
                // Typing follows execute: a string gives text/plain, a file gives
                // application/octet-stream, anything else gives multipart/form-data, and null
                // leaves contentType unchanged.
                body = invokeUrlInfo.getBodyExpression().evaluate(executionContext);
                if(body!=null){
                    String bodyName = body.getClass().toString();
                    if(body instanceof String){
                        contentType= ContentType.TEXT_PLAIN.getMimeType();
                    } else if (body instanceof File) {
                        contentType=ContentType.DEFAULT_BINARY.getMimeType();
                    } else {
                        contentType= ContentType.MULTIPART_FORM_DATA.getMimeType();
                    }
                }
            }

            HashMap<String,String> headerMap=new HashMap<>();
            if (invokeUrlInfo.getHeaderExpression() != null) {
                // A header value that is not a HashMap fails this cast and is reported as a data
                // type mismatch.
                headerMap = (HashMap<String,String>) ExpressionUtil.evalExpressionAndReutrnCastVal(
                        invokeUrlInfo.getHeaderExpression(), DataTypes.DelugeType.MAP, executionContext);
            }
            // Sees headerMap before the copy into newHeaderMap, so entries it places there are
            // sent too.
            referencer.getExternal().setAppChainingHeader(referencer, headerMap, urlString);

            Boolean isDetailed = false;
            if (invokeUrlInfo.getDetailedValueExpression() != null) {
                isDetailed = (Boolean) ExpressionUtil.evalExpressionAndReutrnCastVal(invokeUrlInfo.getDetailedValueExpression(),
                        DataTypes.DelugeType.BOOLEAN, executionContext);
            }

            String respDecoding = null;
            if (invokeUrlInfo.getResponseDecodingType() != null) {
                LOGGER.log(Level.SEVERE, "::: Decoding Type of invoke url task stats ::: ");
                respDecoding = ((String) ExpressionUtil.evalExpressionAndReutrnCastVal(invokeUrlInfo.getResponseDecodingType(),
                        DataTypes.DelugeType.STRING, executionContext)).toUpperCase();
            }

            DoHttpRequest.ResponseType respType = DoHttpRequest.ResponseType.DEFAULT;
            if (invokeUrlInfo.getResponseFormat() != null) {
                String respFormat = invokeUrlInfo.getResponseFormat();
                respType = DoHttpRequest.ResponseType.valueOf(respFormat);
            }

            List<KeyValue> multipartBody = new ArrayList<>();
            if (invokeUrlInfo.getFileExpression() != null) {
                Object val = invokeUrlInfo.getFileExpression().evaluate(executionContext);
                addMultiPart(val, multipartBody, referencer);
            }

            // The evaluated value is converted with toString, so a numeric id expression also
            // works. A null value throws NullPointerException, which is reported as an internal
            // error.
            connectionLinkName = invokeUrlInfo.getConnectionExpression() != null ? invokeUrlInfo.getConnectionExpression().evaluate(executionContext).toString() : null;

            HashMap<String,String> newHeaderMap=new HashMap<>();
            DelugeHeaderInterface delugeheaders = prop.getDelugeExecutionDetails() != null ? (DelugeHeaderInterface) prop.getDelugeExecutionDetails().get("customHeaders") : null;
            if (delugeheaders != null) {
                delugeheaders.fillHeaders(newHeaderMap);
            }

            // User headers are copied as strings after the custom headers, so duplicates take the
            // user value.
            for (Map.Entry<String,String> entry : headerMap.entrySet()) {
                String key = (String) DataTypes.typeCast(entry.getKey(), DataTypes.DelugeType.STRING, null, null, null, null, null, true);
                String value = (String) DataTypes.typeCast(entry.getValue(), DataTypes.DelugeType.STRING,null,null,null,null,null, true);
                newHeaderMap.put(key, value);
            }
            // Created after clause evaluation, so failures above leave no log entry to write.
            webhookLogger = referencer.getResultant().addWebhookLogger(Category.INVOKE_URL,null,getLineUsingExpr(),null);

            // Snapshot of the request params before auth; auth params are added to it below.
            Map newParamMap = new HashMap(requestMap);
            ZCConnection connection = null;
            HashMap<String, Object> executionDetails = null;
            String sharedBy = null;
            Long zuId = null;
            Integer zohoServiceNumber = null;
            String zohoServiceName = "";
            Boolean isFlowConnection = false;

            try {
                if (isFlowConnection && prop.getDelugeExecutionDetails() != null) {
                    if (prop.getDelugeExecutionDetails().get("CURRENT_PRODUCTNAME") != null && prop.getDelugeExecutionDetails().get("CURRENT_PRODUCTNAME").toString().equals("ZohoSupport")) {
                        String urlDomain = urlString.contains("?") ? urlString.split("\\?")[0] : urlString;
                        if (urlString != null && urlString.contains("authtoken") || newParamMap.containsKey("authtoken") || newHeaderMap.containsKey("Authorization")) {
                            LOGGER.log(Level.SEVERE, "ZohoSupport :::  Hardcoded Authtoken ::: FunctionId - {0} :: SharedBy -{1} :: Url - {2}", new Object[]{prop.getDelugeExecutionDetails().get("functionId").toString(), prop.getScopeID().toString(), urlDomain});
                        }
                    }

                    if (prop.getDelugeExecutionDetails().get("CURRENT_PRODUCTNAME") != null && prop.getDelugeExecutionDetails().get("functionId") != null && ((urlString != null && urlString.contains("authtoken")) || newParamMap.containsKey("authtoken") || (newHeaderMap.containsKey("Authorization") && newHeaderMap.get("Authorization").startsWith("Zoho-authtoken")))) {
                        String urlDomain = urlString.contains("?") ? urlString.split("\\?")[0] : urlString;
                        LOGGER.log(Level.SEVERE, "[INVOKEURL WITH AUTHTOKEN USAGE] [{0}],[{1}],[{2}],[{3}]", new Object[] { prop.getScopeID().toString(), prop.getDelugeExecutionDetails().get("CURRENT_PRODUCTNAME").toString(), prop.getDelugeExecutionDetails().get("functionId").toString(), urlDomain });
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, " Error while printing user details for ZohoSupport ::: Hardcoded Authtoken ");
            }

            // Numeric names are looked up by id. Other names have double quotes stripped, so
            // "my_conn" becomes my_conn.
            if (connectionLinkName != null) {
                IEClientServiceInfo clientService = IEClientFactory.getInstance().getClientServiceInfo();
                boolean isConAvailable = false;
                Long appId = referencer.getClientInterface().getAppId();
                if (Util.isNumber(connectionLinkName)) {
                    Long connectionId = Long.parseLong(connectionLinkName);
                    isConAvailable = clientService.isConnectionAvailable(connectionId);
                    connection = isConAvailable == true ? ZCConnection.getInstance(connectionId, appId) : null;
                } else {
                    connectionLinkName = connectionLinkName.replace("\"", "");
                    isConAvailable = clientService.isConnectionAvailable(connectionLinkName);
                    connection = isConAvailable == true ? ZCConnection.getInstance(connectionLinkName, appId) : null;
                }
                // The reserved runtime name is resolved by evaluating the connection expression
                // again as a string and looking up the result.
                if (!isConAvailable && connectionLinkName.equalsIgnoreCase("Platform_RunTime_Connection")) {
                    connectionLinkName = (String) ExpressionUtil.evalExpressionAndReutrnCastVal(invokeUrlInfo.getConnectionExpression(), DataTypes.DelugeType.STRING, executionContext);
                    connection = clientService.isConnectionAvailable(connectionLinkName) == true ? ZCConnection.getInstance(connectionLinkName, appId) : null;
                }
                // Validation runs before any auth is built. A ValidationException becomes
                // ExecutionException 123 carrying the validation log details as its trace, and the
                // ExecutionException catch below rethrows it with this task's line.
                if (connection != null) {
                    try {
                        IntegrationUtil.validateConnection(appId, connection);
                    } catch (ValidationException exception) {
                        ExecutionException excep = ExecutionException.getInstance(123, "Invalid Connection", "Invalid Connection", 0);
                        excep.setTrace(exception.getLogDetails());
                        throw excep;
                    }
                    // The request as it stands so far (URL, method, params, headers and payload)
                    // is packaged so the connection can compute auth for exactly this call.
                    AuthInfo authInfo = new AuthInfo();
                    IntegRequestInfo integRequestInfo = new IntegRequestInfo();
                    integRequestInfo.setRequestURl(urlString);
                    integRequestInfo.setRequestType(typeString);
                    integRequestInfo.setRequestParams(requestMap);
                    integRequestInfo.setHeaderMap(newHeaderMap);
                    integRequestInfo.setPayload(requestObject);
                    authInfo.setIntegRequestInfo(integRequestInfo);
                    authInfo = connection.getAuthInfo(authInfo);
                    // Auth query parameters are appended to the URL itself. Auth request params go
                    // into requestMap and newParamMap.
                    urlString = HttpClientFactory.appendParamsToUrl(urlString, authInfo.getQueryParamMap());
                    // Auth headers are put after the user headers, so they replace any user header
                    // with the same key.
                    newHeaderMap.putAll(authInfo.getHeaderMap());
                    requestMap.putAll(authInfo.getRequestParams());
                    newParamMap.putAll(authInfo.getRequestParams());
                } else {
                    ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[]{"Connection not established for the connection " + connectionLinkName}, -1);
                }
            }

            // The from-service header is added after the auth headers and so overrides them for
            // that key.
            if (prop.getDelugeExecutionDetails() != null && prop.getDelugeExecutionDetails().containsKey("CURRENT_PRODUCTNAME")) {
                newHeaderMap.put("X-ZOHO-FROMSERVICE", prop.getDelugeExecutionDetails().get("CURRENT_PRODUCTNAME").toString());
            }

            if (newHeaderMap != null && newHeaderMap.containsKey("remote_user_ip")) {
                LOGGER.log(Level.SEVERE, "---remote user ip set by user in invokeurl------");
            }

            // In sdpod mode the URL is treated as a path; it gets a base prefix, and service-team
            // headers are put last.
            if (invokeUrlInfo.isSdpod()) {
                String serviceTeamUrl = invokeUrlInfo.isSdpod() ? null : "";
                if (serviceTeamUrl != null) {
                    urlString = serviceTeamUrl + urlString;
                } else {
                    try {
                        if (prop.getServiceDetails() != null) {
                            JSONObject serviceDetailsJSON = new JSONObject(prop.getServiceDetails().toString());
                            if (serviceDetailsJSON.has("CALLBACK")) {
                                urlString = serviceDetailsJSON.getString("CALLBACK") + urlString; //if CALLBACK service is present
                            } else {
                                urlString = ClientServiceFactory.getInstance().getConnectionMeta().getIntegrationUrl("sdpodUrl") + urlString;
                            }
                        } else {
                            urlString = ClientServiceFactory.getInstance().getConnectionMeta().getIntegrationUrl("sdpodUrl")+urlString;
                        }
                    } catch (Exception e1) {
                        LOGGER.log(Level.FINE, e1.toString());
                    }
                }
                Map<String, String> serviceTeamHeaders = AbstractInternalService.getServiceTeamParams("SDPOnDemand", referencer.getClientInterface().getServiceTeamIntegrationDetails(), "headers");
                if (!serviceTeamHeaders.isEmpty()) {
                    newHeaderMap.putAll(serviceTeamHeaders);
                }
            }
            // Trimmed after all rewriting, then recorded with the method in the webhook log.
            urlString = urlString.trim();
            if (webhookLogger != null) {
                webhookLogger.setUrl(urlString);
                webhookLogger.setMethod(typeString);
            }

            ClientInterface clientInterface = referencer.getClientInterface();
            // Runs on the final URL only.
            WorkEngineUtil.checkIPBasedURL(urlString);
            Object str = null;

            int contentLengthLimit = referencer.getSystemProperties().getUserExecutionDetails().getInvokeurlDownloadSize();

            // Path choice depends on whether a body expression exists, not on the value it
            // produced. A body that evaluated to null still goes through invokeAPI.
            if(invokeUrlInfo.getBodyExpression() == null) {
                if(contentType == null){
                    str = BuiltInUtil.invokeUrl( urlString, typeString, newHeaderMap, newParamMap, requestString, !isDetailed, multipartBody, null, respDecoding, respType, null, true, contentLengthLimit, false, binaryFile, false, false, referencer.getSystemProperties().getUserExecutionDetails().getSocketTimeOut(), webhookLogger);
                } else {
                    CloseableHttpResponse httpResp;

                    Map queryParams=null;
                    if(DoHttpRequest.HttpMethod.isEntityEnclosingMethod(DoHttpRequest.HttpMethod.valueOf(typeString))){
                        // The param map replaces a map request object only when it has entries.
                        if(!newParamMap.isEmpty() && requestObject instanceof Map)
                            requestObject = newParamMap;
                        // Proxy use is off in sdpod mode and otherwise decided from the URL.
                        httpResp = BuiltInUtil.invokeUrl( urlString, typeString, newHeaderMap, queryParams, requestObject, contentType, respDecoding, respType, clientInterface.getWhitelistedURLs(), (!invokeUrlInfo.isSdpod && Proxy.isProxyRequired(urlString)) , contentLengthLimit, referencer.getSystemProperties().getUserExecutionDetails().getSocketTimeOut(), webhookLogger);
                        str = BuiltInUtil.getInvokeurlResponse( httpResp, urlString, !isDetailed, respDecoding, contentLengthLimit, respType, webhookLogger);
                    }else{
                        // Methods without an entity send map requests merged into the params as
                        // query parameters.
                        if(requestObject instanceof Map){
                            newParamMap.putAll((Map) requestObject);
                            queryParams=newParamMap;
                        }
                        CloseableHttpResponse response = BuiltInUtil.invokeUrl( urlString, typeString, newHeaderMap, queryParams, null, contentType, respDecoding, respType, clientInterface.getWhitelistedURLs(), (!invokeUrlInfo.isSdpod() && Proxy.isProxyRequired(urlString)) , contentLengthLimit, referencer.getSystemProperties().getUserExecutionDetails().getSocketTimeOut(), webhookLogger);
                        str = BuiltInUtil.getInvokeurlResponse(response, urlString, !isDetailed, respDecoding, contentLengthLimit, respType, webhookLogger);
                    }
                }
            } else {
                // A lower-case content-type user header wins over the type derived from the body.
                if (headerMap.containsKey(CONTENT_TYPE)) {
                    contentType = headerMap.get(CONTENT_TYPE);
                }
                DelugeHttpRequest.HttpMethod type = DelugeHttpRequest.HttpMethod.POST;
                // The stored type is used without upper-casing, so a name such as put throws
                // IllegalArgumentException from valueOf.
                if (invokeUrlInfo.getType() != null) {
                    type = DelugeHttpRequest.HttpMethod.valueOf(invokeUrlInfo.getType());
                }

                DelugeHttpResponse response = BuiltInUtil.invokeAPI(urlString, type, null, body, newHeaderMap, contentType, respDecoding, respType.toString(), clientInterface.getWhitelistedURLs(), contentLengthLimit, referencer, true, referencer.getSystemProperties().getUserExecutionDetails().getSocketTimeOut(), webhookLogger);
                Map<String, Object> responseMap = (Map<String, Object>) BuiltInUtil.getSimpleOrDetailedResponse(response, false);
                // isDetailed selects the full response map or only its responseText entry.
                if (isDetailed) {
                    str = responseMap;
                } else {
                    str = responseMap.get("responseText");
                }
            }
            // Stored through the expression-path variant of addVariable.
            getWFResult(referencer).addVariableUsingExpr(variableName, str, null, referencer.getSymbolTable().is24HrFormat());
        } catch (ExecutionException exe) {
            // Rethrown with the expression-path line so the error points at this statement.
            exe.setLine(getLineUsingExpr());
            throw exe;
        } catch (ClassCastException ex) {
            LOGGER.log(Level.SEVERE, "[Invokeurl] [Execute] Error while executing Invoke url task ", ex);
            // Failed casts become a data type mismatch at this statement's line.
            ErrorConstants.fileError(100, "invokeUrlDataTypeMismatch", "invokeUrlDataTypeMismatch", getLineUsingExpr());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error While Executing invoke url task :: ", ex);
            // Any other failure becomes error 102 carrying the exception text.
            ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[]{ex.toString()}, -1);
        } finally {
            if (webhookLogger != null) {
                // Written on both success and failure whenever the logger was created.
                referencer.getResultant().getLoggers().writeWebhookLogger(webhookLogger);
            }
        }
        // Reached only when no exception escaped the try block.
        super.executeUsingExpr(referencer);
    }

    /**
     * Treats the string as a stored-file reference and loads it with a 52428800-byte (50 × 1024 ×
     * 1024) cap under the admin name. Returns a File, or null when the lookup reports failure, the
     * file is empty or any other non-execution error occurs. ExecutionException is rethrown so
     * errors raised by the data source reach the script.
     */
    private Object FetchUploadFile(String val,ExecutionReferencer referencer) {
        Map<String, Object> fileDetails = null;
        com.zoho.deluge.file.File file = null;
        try {
            // The line comes from the tree when one exists, else from the expression path, so both
            // execution modes report a position.
            fileDetails = referencer.getDelugeDataSource().getFileDetailsWithSizeRestr(val, referencer.getSystemProperties().getAdminName(), true,52428800,statementTree != null ? statementTree.getLine() : getLineUsingExpr());
            if (referencer.getDelugeDataSource().isFailureStatus(fileDetails)) {
                LOGGER.log(Level.SEVERE, "Exception While fetching File Details");
                // file is still null at this point, so the caller falls back to sending the
                // reference text itself.
                return file;
            }
            // The stored file name replaces the reference string.
            val = (String) fileDetails.get("filename");
            file = new com.zoho.deluge.file.File(val.toString(), (byte[]) fileDetails.get("filecontent"));
            int fileLength =  (int) fileDetails.get("filelength");
            // A zero-length file counts as not found, so the caller uploads the reference text
            // instead.
            if(fileLength == 0){
                return null;
            }
            return file;
        } catch (ExecutionException eex) {
            LOGGER.log(Level.SEVERE, "Execution Exception while Fetching File for filepath", eex);
            throw eex;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while Fetching Uploaded File:::::Empty or file doesnt exist");
            return null;
        }
    }


    /**
     * Flattens one file-clause value into ordered KeyValue parts and keeps duplicates. Lists
     * recurse per element, maps give a string part or a file part, strings are tried as
     * stored-file references and files go in directly. Values of other types add nothing.
     */
    public void addMultiPart(Object part,List<KeyValue> filePart, ExecutionReferencer referencer){
        EvalExpression evalExpr= EvalExpression.getInstance(referencer);
        // A TSCollection wrapper is unwrapped first, so its inner list or map takes the matching
        // branch.
        part = part instanceof TSCollection ? ((TSCollection) part).getObj() : part;
        if(part instanceof List){
            // Nested lists recurse, so [[f1],[f2]] yields two parts in order.
            List list = (List)evalExpr.typeCast(part, DataTypes.DelugeType.LIST);
            for(Object listObj : list){
                addMultiPart(listObj,filePart,referencer);
            }
        } else if(part instanceof Map){
            HashMap<String, Object> map = ( HashMap<String, Object>)evalExpr.typeCast(part, DataTypes.DelugeType.MAP );

            // stringPart is read as text and parsed with Boolean.parseBoolean, so only a
            // case-insensitive true marks a string part; a missing key means a file part. A field
            // name missing from paramName falls back to content.
            Boolean isStringPart = map.containsKey("stringPart") ? Boolean.parseBoolean((String) map.get("stringPart")) : false ;
            String fieldName = (map.containsKey("paramName")) ? (String) map.get("paramName") : InvokeUrlTask.DEFAULT_FILE_PARAM_NAME ;

            if(isStringPart){
                // The whole map is stored as the part's value under the field name.
                filePart.add(new KeyValue(fieldName,map));
                LOGGER.log(Level.SEVERE,"FILEENTITY:::MAPSTRING");
            }
            else{

                // String content becomes an in-memory file named by fileName, which defaults to
                // content. Any other content is cast to File, so a number there throws
                // ClassCastException.
                Object contents = map.get("content");
                if(contents instanceof String){
                    String content = (String) map.get("content");
                    LOGGER.log(Level.SEVERE, "converting String to Inputstream ::: size ::{0}", content.length());
                    String fileName = (String)map.getOrDefault("fileName", InvokeUrlTask.DEFAULT_FILE_PARAM_NAME) ;
                    com.zoho.deluge.file.File file = new com.zoho.deluge.file.File(fileName, content);
                    filePart.add(new KeyValue(fieldName, file));
                    LOGGER.log(Level.SEVERE,"FILEENTITY:::MAPFILE");
                }else{
                    filePart.add( new KeyValue(fieldName, (com.zoho.deluge.file.File)contents));
                    fileUploadLogger((com.zoho.deluge.file.File)contents);
                }
            }
        } else if(part instanceof String){
            // A string is first looked up as a stored file. Plain text such as "hello" that
            // resolves to nothing is sent as a file named file under the field content.
            String content = (String) evalExpr.typeCast(part, DataTypes.DelugeType.STRING);
            com.zoho.deluge.file.File file = (com.zoho.deluge.file.File) FetchUploadFile(content, referencer);
            fileUploadLogger(file);
            if (file != null) {
                // Recursing with the fetched File sends it through the File branch, which applies
                // its multipart field name.
                addMultiPart(file, filePart, referencer);
            } else {
                LOGGER.log(Level.SEVERE, "converting String to Inputstream ::: size ::{0}", content.length());
                filePart.add(new KeyValue(InvokeUrlTask.DEFAULT_FILE_PARAM_NAME, new com.zoho.deluge.file.File(InvokeUrlTask.DEFAULT_FILE_NAME, content)));
            }
        } else if(part instanceof com.zoho.deluge.file.File){
            com.zoho.deluge.file.File file = (com.zoho.deluge.file.File) part;
            fileUploadLogger(file);
            // A file keeps its own multipart field name when it has one, and otherwise uses
            // content.
            filePart.add(new KeyValue(file.getMultiPartFieldName() != null ? file.getMultiPartFieldName() : DEFAULT_FILE_PARAM_NAME,file));
            LOGGER.log(Level.SEVERE,"FILEENTITY:::FILE");
        }

    }

    /**
     * Logs size bands for an uploaded file without changing the upload. Any exception, such as one
     * from a null name, is caught and logged.
     */
    public void fileUploadLogger(com.zoho.deluge.file.File content) {
        try {
            String fileType = "";
            if (content != null) {
                // The extension is the text after the last dot: report.v2.pdf gives pdf, and a
                // name without a dot gives an empty string.
                String[] filetypearray  = content.getName().split("\\."); //.pdf, .png , .jpg
                fileType = filetypearray.length > 1 ? filetypearray[filetypearray.length - 1] : fileType;
            }
            // A null file counts as size 0 and logs nothing.
            int size = content == null ? 0 : content.getSize().intValue();
            // The checks add up: a 12582912-byte file (12 × 1024 × 1024) logs both the 10 MB and 5
            // MB lines, and a file over 52428800 bytes logs all four upper lines. The size in each
            // message uses integer division by 1048576, so 12582912 shows as 12.
            if(size > 52428800) {
                LOGGER.log(Level.SEVERE,"FILE SIZE UPLOAD LIMIT EXCEEDED 50MB :: size :: {0}",new Object[]{size/(1024 * 1024), fileType});
            }
            if(size > 15728640) {
                LOGGER.log(Level.SEVERE,"FILE SIZE UPLOAD LIMIT EXCEEDED 15MB :: size :: {0}",new Object[]{size/(1024 * 1024), fileType});
            }
            if(size > 10485760) {
                LOGGER.log(Level.SEVERE,"FILE SIZE UPLOAD LIMIT EXCEEDED 10MB :: size :: {0}",new Object[]{size/(1024 * 1024), fileType});
            }
            if(size > 5242880) {
                LOGGER.log(Level.SEVERE,"FILE SIZE UPLOAD LIMIT EXCEEDED 5MB :: size :: {0}",new Object[]{size/(1024 * 1024), fileType});
            }
            else if(size > (1024 * 1024) && size < 5242880) {
                LOGGER.log(Level.SEVERE,"FILE SIZE UPLOAD LIMIT LESS THAN 5MB :: size :: {0}",new Object[]{size/(1024 * 1024), fileType});
            }
        } catch(Exception z) {
            LOGGER.log(Level.SEVERE,"Exception Occured");
        } 
    }

    /**
     * Map-based variant: file parts go into filePart and string parts into stringPart, both keyed
     * by field name, so a later part with the same field replaces an earlier one. Two files
     * without field names leave only the second under content. Dispatch uses the value's script
     * data type rather than instanceof.
     */
    public void addMultiPart(Object part,HashMap<String, File> filePart,Map<String, Map<String, String>> stringPart, ExecutionReferencer referencer) throws Exception{
        DataTypes.DelugeType dataType = DataTypes.DelugeType.getDataType(part);
        EvalExpression evalExpr= EvalExpression.getInstance(referencer);
        if(dataType == DataTypes.DelugeType.LIST){
            List list = ( List )evalExpr.typeCast( part, DataTypes.DelugeType.LIST );
            for (int i = 0; i < list.size(); i++) {
                addMultiPart(list.get(i),filePart,stringPart,referencer);
            }
        } else if(dataType == DataTypes.DelugeType.MAP){
            HashMap<String, String> map = (HashMap<String, String>) evalExpr.typeCast(part, DataTypes.DelugeType.MAP);
            // stringPart must be exactly the string true here, unlike the case-insensitive parse
            // in the list variant.
            String isStringPart = map.containsKey("stringPart") ? map.get("stringPart") : "false";
            // Missing content leaves null, which the else branch stores as a null file under the
            // field name.
            Object content = (map.containsKey("content")) ? map.get("content") : null;
            String fieldName = (map.containsKey("paramName")) ? map.get("paramName") : InvokeUrlTask.DEFAULT_FILE_PARAM_NAME;
            if(isStringPart != null && isStringPart.equals("true")){
                stringPart.put(fieldName, map);
            }
            else if(content instanceof String){
                String fileName = map.containsKey("fileName") ? map.get("fileName") : InvokeUrlTask.DEFAULT_FILE_PARAM_NAME ;
                LOGGER.log(Level.SEVERE, "converting String to Inputstream ::: size ::{0}",((String) content).length());
                // String content is wrapped in a stream rather than kept as text, as the list
                // variant does.
                InputStream is = IOUtils.toInputStream((String) content);
                File file = new File(fileName, is);
                filePart.put(fieldName, file);
            }else{
                 filePart.put(fieldName, (File)content);
                // A non-File content value fails the cast above with ClassCastException before
                // this log runs.
                fileUploadLogger((File)content);
            }
        } 
        else if(dataType == DataTypes.DelugeType.STRING){
            String content = (String) evalExpr.typeCast(part, DataTypes.DelugeType.STRING);
            // Tried as a stored-file reference first; a fetched file recurses through the FILE
            // branch.
            File file = (File) FetchUploadFile(content, referencer);
            fileUploadLogger(file);
            if(file != null){
                addMultiPart(file,filePart,stringPart,referencer);
            } else {
                LOGGER.log(Level.SEVERE, "converting String to Inputstream ::: size ::{0}", content.length());
                InputStream is = IOUtils.toInputStream(content);
                file = new File(InvokeUrlTask.DEFAULT_FILE_NAME, is);
                // Fallback text is always stored under content, replacing any earlier part with
                // that field name.
                filePart.put(InvokeUrlTask.DEFAULT_FILE_PARAM_NAME, file); 
            }
        } 
        else if(dataType == DataTypes.DelugeType.FILE){
            com.zoho.deluge.file.File file = (com.zoho.deluge.file.File) part;
            fileUploadLogger(file);
            // A file keeps its own multipart field name when set, otherwise it goes under content,
            // replacing any earlier part there.
            if(file.getMultiPartFieldName() != null){
                filePart.put(file.getMultiPartFieldName(),file);
            } else {
                filePart.put(InvokeUrlTask.DEFAULT_FILE_PARAM_NAME,file);
            }
        }
    }
 
}
