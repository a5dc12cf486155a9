/*
 * Makes an HTTP request at run time and stores the response in a variable. Construction copies the
 * parts from an InvokeUrlConfig. Validation checks the types of the URL, headers, parameters and
 * body, checks a named connection, records the call's URL and method, and declares the target
 * variable as a response. Execution charges a call and socket time to the shared UsageHolder and
 * builds the request in a fixed order: URL, method, headers, parameters, body. It then sends the
 * request either directly or through an authorized connection and wraps the reply as an
 * HttpResponse.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.engine.expression.http.HttpResponse;
import com.zoho.deluge.v2.core.engine.expression.http.LimitedHttpConfiguration;
import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.exception.DelugeHttpException;
import com.zoho.deluge.v2.core.exception.ExpressionException;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.object.DelugeFile;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.collection.DelugeCollectionInterface;
import com.zoho.deluge.v2.core.object.collection.DelugeHashMap;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.object.util.DelugeObjectUtil;
import com.zoho.dre.sdk.delugev2.connection.ConnectionInterface;
import com.zoho.dre.sdk.http.request.DelugeHttpRequest;
import com.zoho.dre.sdk.http.request.builder.DelugeHttpRequestBuilder;
import com.zoho.dre.sdk.request.DelugeEntity;
import com.zoho.dre.sdk.request.DelugeRequest;
import com.zoho.dre.sdk.request.DelugeResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;

public class InvokeUrlStatement implements DelugeStatement{

    DelugeExpression url;
    /**
     * Literal URL text, used only to label the call in the validation record; "unknown" is
     * recorded when it is null.
     */
    String urlString;

    String type;
    String contentType;
    DelugeExpression parameters;
    DelugeExpression headers;
    DelugeExpression body;
    /**
     * Connection name with its quotes stripped; when null, the request is built without connection
     * authorization.
     */
    String connection;
    String []variablePath;
    Range range;
    /**
     * Transient, so Java serialization skips it; a non-null value turns on connection validation.
     */
    transient Integer connectionTokenIndex;

    public InvokeUrlStatement(String []variablePath,
                              InvokeUrlConfig config,
                              Range range) {
        this.variablePath = variablePath;
        this.url = config.url;
        this.urlString = config.urlString;
        this.type = config.type;
        this.parameters = config.parameters;
        this.headers = config.headers;
        this.body = config.body;
        // Quotes are stripped once here, so validation and execution both use the bare name.
        this.connection = config.connectionName != null ? DelugeObjectUtil.unQouteString(config.connectionName) : null;
        this.range = range;
        this.connectionTokenIndex = config.connectionTokenIndex;
    }

    @Override
    public Range getRange() {
        return range;
    }

    public DelugeExpression getUrlExpression() {
        return url;
    }

    public DelugeExpression getParametersExpression() {
        return parameters;
    }

    public DelugeExpression getHeadersExpression() {
        return headers;
    }

    public DelugeExpression getBodyExpression() {
        return body;
    }

    public String[] getVariablePath() {
        return variablePath;
    }

    @Override
    public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet) {
        // Counted before any check, so a call that later fails on time, types or the network still
        // counts.
        UsageHolder.getInstance().increamentWebhookCall();
        try {
            // Get remaining time from UsageHolder to use in HTTP configuration
            int remainingSocketTime = UsageHolder.getInstance().getRemainingIOSocketTimeInMillis();

            // Example: with no socket time left, the call stops here with IO_SOCKET_TIME_EXCEEDED
            // before any expression is evaluated.
            if (remainingSocketTime <= 0) {
                throw new DelugeHttpException(DelugeHttpException.Type.IO_SOCKET_TIME_EXCEEDED, range.getStartLine());
            }

            // Create LimitedHttpConfiguration with remaining socket time
            LimitedHttpConfiguration limitedConfig = new LimitedHttpConfiguration(remainingSocketTime);
            // The builder is configured with what is left of the socket-time budget, not a fixed
            // limit.
            DelugeHttpRequestBuilder requestBuilder = new DelugeHttpRequestBuilder(limitedConfig);

            if(this.url != null) {
                requestBuilder.setUrl(this.url.execute(executionDetails, engineSet).getTextValue());
            }

            // A missing method defaults to GET.
            requestBuilder.setType(this.type != null ? this.type : DelugeHttpRequest.HttpMethod.GET.name());

            String requestContentType = null;
            if(this.headers != null) {
                // The header result is cast to a collection whose backing object must be a map;
                // any other backing raises INVOKEURL_INVALID_HEADER at the header expression's
                // range.
                DelugeCollectionInterface collectionObj = ((DelugeCollection) this.headers.execute(executionDetails, engineSet)).getObj();
                if(!(collectionObj instanceof DelugeHashMap)) {
                    throw new ExpressionException(ExpressionException.Type.INVOKEURL_INVALID_HEADER,new Object[]{},this.headers.getRange());
                }
                Map<Object,Object> headers = ((DelugeHashMap<?, ?>) collectionObj).getJavaObject();

                // The header name is matched ignoring case. The value is read later by
                // setRequestBody, so headers must be handled before the body.
                for(Map.Entry<Object, Object> header : headers.entrySet()) {
                    // If more than one key matches, the last one in map iteration order wins, and
                    // its value is cast to String.
                    if("Content-Type".equalsIgnoreCase(String.valueOf(header.getKey()))) {
                        requestContentType = (String) header.getValue();
                    }
                }
                requestBuilder.addHeaders(headers);
            }

            if(this.parameters != null) {
                // Parameters follow the same rule as headers: a collection backed by a map.
                Object collectionObj = ((DelugeCollection) this.parameters.execute(executionDetails, engineSet)).getObj();
                if(!(collectionObj instanceof DelugeHashMap)) {
                    throw new ExpressionException(ExpressionException.Type.INVOKEURL_INVALID_PARAMETER,new Object[]{},this.parameters.getRange());
                }
                requestBuilder.addParameters(((DelugeHashMap<?, ?>) collectionObj).getJavaObject());
            }

            if(this.body != null) {
                DelugeObject requestBody = this.body.execute(executionDetails, engineSet);
                // A response read as the body gives its value, which is null when it had no body;
                // then no body is sent.
                if(requestBody != null) {
                    setRequestBody(requestBody,requestBuilder,requestContentType);
                }
            }

            // The response type is fixed, whatever the headers or body.
            requestBuilder.setResponseType("DEFAULT");

            // With a connection name, the connection interface builds and authorizes the request;
            // otherwise the builder builds it as is.
            Object request = this.connection != null ? engineSet.getExpressionEngine().getConnectionInterface().getAuthorizedRequest(requestBuilder,this.connection) : requestBuilder.build();

            assert request != null;
            HttpResponse httpResponse;
            try {
                httpResponse = this.getHttpResponse(((DelugeRequest) request).execute());
            } finally {
                // Socket time is added whether execute returns or throws.
                UsageHolder.getInstance().addIOSocketTimeUsedNanos(((DelugeRequest) request).getExecutionTimeNanos());
            }

            // The response is stored in the target variable, and the statement itself returns
            // null.
            engineSet.getExpressionEngine().setVariableValue(variablePath, httpResponse);

            return null;
        }
        catch (SuperDelugeException ex) {
            // Exceptions already of the script type pass through unchanged.
            throw ex;
        }
        catch (com.zoho.dre.sdk.http.exception.DelugeHttpException ex) {
            // Errors from the HTTP client library become the script's own HTTP exception, tagged
            // with this statement's start line.
            throw convertToDelugeHttpException(ex);
        }
        catch (Exception ex) {
            // Any other failure becomes INVOKEURL_ERROR, carrying the original message.
            throw new DelugeException(DelugeException.Type.INVOKEURL_ERROR, new Object[]{ex.getMessage()}, range.getStartLine());
        }
    }

    private DelugeHttpException convertToDelugeHttpException(com.zoho.dre.sdk.http.exception.DelugeHttpException ex) {
        // Keeps the library exception's message and the exception itself as cause.
        DelugeHttpException delugeHttpException = new DelugeHttpException(ex.getMessage(), ex);
        delugeHttpException.setLineNumber(range.getStartLine());
        return delugeHttpException;

    }

    @Override
    public Set<Class<? extends DelugeObject>> validateExpression(ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, ValidationDetails vd) {
        Map<String,String> invokeUrlDetail = new HashMap<>();
        // validateExpression returns the classes an expression may produce, so the URL passes
        // whenever text is among them.
        if(url != null && !url.validateExpression(statementFactory, vd).contains(DelugeText.class))
        {
            throw new ExpressionException(ExpressionException.Type.INVOKEURL_INVALID_URL,new Object[]{}, this.url.getRange());
        }
        if(headers != null && !headers.validateExpression(statementFactory, vd).contains(DelugeCollection.class))
        {
            throw new ExpressionException(ExpressionException.Type.INVOKEURL_INVALID_HEADER,new Object[]{}, this.headers.getRange());
        }
        if(parameters != null && !parameters.validateExpression(statementFactory, vd).contains(DelugeCollection.class))
        {
            throw new ExpressionException(ExpressionException.Type.INVOKEURL_INVALID_PARAMETER,new Object[]{}, this.parameters.getRange());
        }
        if(body != null) {
            Set<Class<? extends DelugeObject>> bodyType = body.validateExpression(statementFactory, vd);
            // The body passes if it may be text, a collection, a file or a response. Whether a
            // collection is map-backed is only checked during execution.
            if(!bodyType.contains(DelugeText.class) && !bodyType.contains(DelugeCollection.class) && !bodyType.contains(com.zoho.deluge.v2.core.object.DelugeFile.class) && !bodyType.contains(com.zoho.deluge.v2.core.engine.expression.http.HttpResponse.class))
            {
                throw new ExpressionException(ExpressionException.Type.INVOKEURL_INVALID_BODY,new Object[]{}, this.body.getRange());
            }
        }
        // Connection checks run only when a token index was parsed; the name is resolved to an id
        // that the validation details keep together with the index.
        if(connectionTokenIndex != null) {
            ConnectionInterface connectionInterface = statementFactory.getEngineSet().getExpressionEngine().getConnectionInterface();
            try {
                Long connectionId = connectionInterface.validateConnectionLinkName(connection);
                assert connectionId != null;
                invokeUrlDetail.put("connection",connection);
                vd.setConnectionContext(connectionId,connectionTokenIndex);
            } catch (Exception ex) {
                // Any failure while resolving the connection becomes INVOKEURL_INVALID_CONNECTION,
                // with the cause's message and this statement's start line.
                throw new ExpressionException(ExpressionException.Type.INVOKEURL_INVALID_CONNECTION, new Object[]{ex.getMessage(),this.range.getStartLine()}, range);
            }

        }
        // Example: with urlString and type both null, the record holds url "unknown" and method
        // "GET".
        invokeUrlDetail.put("url",urlString == null ? "unknown" : urlString);
        invokeUrlDetail.put("method",type != null ? type : DelugeHttpRequest.HttpMethod.GET.name());
        vd.addInvokeUrlDetail(invokeUrlDetail);

        Set<Class<? extends DelugeObject>> returnClasses = new HashSet<>();
        returnClasses.add(HttpResponse.class);
        // Declares the target variable as a response so later statements that use it type-check.
        statementFactory.getEngineSet().getExpressionEngine().setVariableReturnType(variablePath, returnClasses);

        return returnClasses;
    }
    /**
     * Picks the entity from the body's runtime class. Text is sent as plain text. A map-backed
     * collection is sent as form-urlencoded or multipart, depending on the Content-Type header
     * value. Anything else is cast to a file and sent as an octet stream.
     */
    private void setRequestBody(DelugeObject requestBody, DelugeHttpRequestBuilder requestBuilder, String contentType) {
        DelugeEntity delugeEntity;

        if(requestBody instanceof DelugeText) {
            delugeEntity = new DelugeEntity("text/plain", requestBody.getTextValue());
        } else if(requestBody instanceof DelugeCollection) {
            Object collectionObj = ((DelugeCollection) requestBody).getObj();
            if(!(collectionObj instanceof DelugeHashMap)) {
                assert this.body != null;
                throw new ExpressionException(ExpressionException.Type.INVOKEURL_INVALID_BODY,new Object[]{},this.body.getRange());
            }

            DelugeHashMap<DelugeObject, DelugeObject> formDataMap = (DelugeHashMap<DelugeObject, DelugeObject>) collectionObj;
            // The header value must match exactly and case-sensitively:
            // "application/x-www-form-urlencoded; charset=UTF-8" does not match, so that map goes
            // as multipart, and so does any map sent without a Content-Type header.
            if("application/x-www-form-urlencoded".equals(contentType)) {
                delugeEntity = new DelugeEntity("application/x-www-form-urlencoded", formDataMap.getJavaObject());
            } else {
                List<Object> multiPartRequestBody = new ArrayList<>();
                processMultiPartRequestMap(formDataMap, multiPartRequestBody);
                delugeEntity = new DelugeEntity("multipartdata", multiPartRequestBody);
            }
        } else {
            delugeEntity = new DelugeEntity("application/octet-stream", this.getDelugeFile((com.zoho.deluge.v2.core.object.DelugeFile) requestBody));
        }

        requestBuilder.addBody(delugeEntity);
    }

    /**
     * Turns each map entry into one multipart part, in the map's iteration order. A file becomes a
     * library file whose field name is the key; any other value becomes a name/content pair
     * holding its text.
     */
    private void processMultiPartRequestMap(DelugeHashMap<DelugeObject, DelugeObject> formDataMap, List<Object> multiPartRequestBody) {
        OperationUtil.KeyValueIteratorOperation.DelugeKeyValueIterator keyValueIterator = formDataMap.getDelugeKeyValueIterator();
        while (keyValueIterator.hasNext()) {
            Map.Entry<DelugeObject, DelugeObject> entry = keyValueIterator.getNextKeyValue();
            String partName = entry.getKey().getTextValue();
            DelugeObject value = entry.getValue();
            if (value instanceof com.zoho.deluge.v2.core.object.DelugeFile) {
                com.zoho.deluge.sdk.file.DelugeFile delugeFile = this.getDelugeFile((com.zoho.deluge.v2.core.object.DelugeFile) value);
                delugeFile.setMultiPartFieldName(partName);
                multiPartRequestBody.add(delugeFile);
            } else {
                Map<Object, Object> stringPart = new HashMap<>();
                stringPart.put("paramName", partName);
                stringPart.put("content", value.getTextValue());
                multiPartRequestBody.add(stringPart);
            }
        }
    }

    /**
     * Copies the name, bytes and content type into the HTTP library's file type.
     */
    private com.zoho.deluge.sdk.file.DelugeFile getDelugeFile(com.zoho.deluge.v2.core.object.DelugeFile file) {
        return new com.zoho.deluge.sdk.file.DelugeFile(file.getFileName(), file.getByte(), file.getContentType());
    }

    /**
     * A file body stays binary as a DelugeFile. Any other body is converted to text. A response
     * with no body, such as a 204, leaves the value null.
     */
    private HttpResponse getHttpResponse(DelugeResponse delugeResponse) {
        HttpResponse httpResponse = new HttpResponse(delugeResponse.getStatusCode(), delugeResponse.getHeaders());
        Object responseBody = delugeResponse.getBody();
        if(responseBody instanceof com.zoho.deluge.sdk.file.DelugeFile) {
            com.zoho.deluge.sdk.file.DelugeFile responseFile = (com.zoho.deluge.sdk.file.DelugeFile) responseBody;
            // Only the name and bytes are carried over; the response file's content type is not
            // passed to this constructor.
            com.zoho.deluge.v2.core.object.DelugeFile delugeFile = new DelugeFile(responseFile.getName(), responseFile.getContentByteArray());
            httpResponse.setValue(delugeFile);
        } else if(responseBody != null) {
            httpResponse.setValue(DelugeText.getValueFromJavaObject(responseBody));
        }
        return httpResponse;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitInvokeUrlStatement(this);
    }

    @Override
    public DelugeStatement accept(ASTTransformer transformer) {
        return transformer.transformInvokeUrlStatement(this);
    }

}
