/*
 * Validates and runs the invoke-integration webhook task. At compile time,
 * validateWebhookAndGetReturnTypes checks each argument subtree of the parsed task against the
 * datatypes allowed for it. It uses LEXER_TO_STRING to name the argument in errors and
 * BODY_DATATYPES to pick the allowed types by body kind. getWebhookTaskDetails copies the literal
 * service name, path, url, method and connection into a string map. At run time, execute builds a
 * DelugeHttpRequest from evaluated values and returns the response body, while the protected
 * helpers turn parameter and header values into maps whose keys and values are cast to text.
 */
package com.zoho.deluge.v1.core.engine.webhook;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.connections.ConnectorStatementType;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.core.engine.webhook.exception.WebhookException;
import com.zoho.deluge.v1.integration.properties.InvokeIntegrationMetaDetails;
import com.zoho.workengine.http.exception.DelugeHttpException;
import com.zoho.workengine.http.request.DelugeHttpEntity;
import com.zoho.workengine.http.request.DelugeHttpRequest;
import com.zoho.workengine.http.request.builder.DelugeHttpEntityBuilder;
import com.zoho.workengine.http.request.builder.DelugeHttpRequestBuilder;
import com.zoho.workengine.http.response.DelugeHttpResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.tree.CommonTree;

/**
 * Keeps no instance state, so one instance can serve every task that is validated or executed.
 */
public class InvokeIntegTaskDetail implements WebhookDetail {

    /**
     * Task name placed into the mismatch error messages, so the user can see which task rejected
     * the argument.
     */
    public static final String TASK_NAME="invokeintegration";

    /**
     * SERVICE_NAME, PATH, URL and CONNECTION are both keys of the details map and argument labels,
     * METHOD is only a key, and TYPE, PARAMETERS, HEADERS and BODY are only labels in
     * LEXER_TO_STRING.
     */
    public static final String SERVICE_NAME = "serviceName";
    public static final String PATH ="path" ;
    public static final String METHOD ="method" ;
    public static final String TYPE = "type";
    public static final String PARAMETERS="parameters";
    public static final String HEADERS="headers";
    public static final String BODY="body";
    public static final String CONNECTION="connection";
    public static final String URL = "url";

    /**
     * Maps the token type of an argument subtree to the argument name shown in errors; validation
     * checks the same numbers, so a failure under 242 is reported as parameters.
     */
    public static final Map<Integer, String> LEXER_TO_STRING;
    /**
     * Each list names the types that an argument's value may be cast to; validateArgument passes
     * when the value converts to any one of them, so parameters accept either a MAP or a STRING.
     */
    public static final List<String>SERVICE_DATATYPES = Arrays.asList("STRING");
    public static final List<String>URL_DATATYPES = Arrays.asList("STRING");
    public static final List<String>PATH_DATATYPES = Arrays.asList("STRING");
    public static final List<String>PARAMETER_DATATYPES = Arrays.asList("MAP","STRING");
    public static final List<String>HEADER_DATATYPES = Arrays.asList("MAP");
    /**
     * Keyed by the lowercased body kind written in the task: a formdata body may be a MAP or a
     * STRING, while a binary body needs a FILE.
     */
    public static final Map<String,List<String>>BODY_DATATYPES;
    public static final List<String> MULTIPART_BODY_DATATYPES = Arrays.asList("LIST","MAP","FILE");
    public static final List<String> FORM_URL_BODY_DATATYPES = Arrays.asList("MAP","STRING");
    public static final List<String> BINARY_BODY_DATATYPES = Arrays.asList("FILE");
    public static final List<String> RAW_BODY_DATATYPES = Arrays.asList("STRING");
    
    static {
        // Both maps are filled at class load, before any validation can read them.
        LEXER_TO_STRING = new HashMap<Integer, String>();
        LEXER_TO_STRING.put(275, SERVICE_NAME);
        LEXER_TO_STRING.put(276,PATH);
        LEXER_TO_STRING.put(637,TYPE);
        LEXER_TO_STRING.put(242,PARAMETERS);
        LEXER_TO_STRING.put(243, HEADERS);
        LEXER_TO_STRING.put(246,BODY);
        LEXER_TO_STRING.put(60,CONNECTION);
        LEXER_TO_STRING.put(239,URL);

        BODY_DATATYPES = new HashMap<String,List<String>>();
        BODY_DATATYPES.put("multipartdata",MULTIPART_BODY_DATATYPES);
        BODY_DATATYPES.put("formdata", FORM_URL_BODY_DATATYPES);
        BODY_DATATYPES.put("binary", BINARY_BODY_DATATYPES);
        BODY_DATATYPES.put("raw", RAW_BODY_DATATYPES);

    }

    /**
     * Checks each argument present in args, which maps a token type to the inferred datatypes of
     * its value, and returns STRING as the task's only result type. Service name and connection
     * are checked as literals, and the other arguments go through validateArgument. The first
     * failure throws a WebhookException that carries the line of the offending subtree.
     */
    @Override
    public String[] validateWebhookAndGetReturnTypes(Map<Integer,List<String>> args, ConnectionInterface connectionInterface,
                                 DatatypeFactory datatypeFactory,CommonTree commonTree) throws Exception{

        // Service name, path and url sit under the child of type 244, while parameters, headers,
        // body and connection are direct children of the task tree.
        CommonTree urlContentTree = (CommonTree) commonTree.getFirstChildWithType(244);
        if(urlContentTree.getFirstChildWithType(275) != null) {
            CommonTree serviceNameTree = (CommonTree)
                    urlContentTree.getFirstChildWithType(275).getChild(0);
            String serviceName = serviceNameTree.getText().toLowerCase();

            // Only a token of type 808 whose text starts with a quote is accepted here; anything
            // else is rejected as CONSTANT_MISMATCHES with TEXT as the expected type.
            if(!(serviceNameTree.getType() == 808 && serviceName.startsWith("\""))){
                throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.CONSTANT_MISMATCHES,
                        new String[]{"TEXT",LEXER_TO_STRING.get(275), TASK_NAME},
                        serviceNameTree.getLine());
            }
            // The name is lowercased before the quotes are stripped, so "MyService" is looked up
            // as myservice.
            serviceName = serviceName.replace("\"","");
            if(InvokeIntegrationMetaDetails.getIntegration(serviceName) ==null){
                throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.SERVICE_DOESNOT_EXIST, serviceNameTree.getLine());
            }
        }

        // Path and url subtrees are fetched from the 244 node, so their error lines come from
        // there.
        if(args.containsKey(276)){
            List<String> pathDatatypes = args.get(276);
            CommonTree pathTree = (CommonTree) urlContentTree.getFirstChildWithType(276);
            validateArgument(datatypeFactory,pathDatatypes,PATH_DATATYPES,276,pathTree.getLine());
        }

        if (args.containsKey(239)) {
            List<String> urlDatatypes = args.get(239);
            CommonTree urlTree = (CommonTree) urlContentTree.getFirstChildWithType(239);
            validateArgument(datatypeFactory, urlDatatypes, URL_DATATYPES, 239, urlTree.getLine());
        }

        if(args.containsKey(242)){
            List<String> paramDatatypes  = args.get(242);
            CommonTree paramTree = (CommonTree)commonTree.getFirstChildWithType(242);
            validateArgument(datatypeFactory,paramDatatypes,PARAMETER_DATATYPES,242,paramTree.getLine());
        }

        if(args.containsKey(243)){
            List<String> headerDatatypes  = args.get(243);
            CommonTree paramTree = (CommonTree)commonTree.getFirstChildWithType(243);
            validateArgument(datatypeFactory,headerDatatypes,HEADER_DATATYPES,243,paramTree.getLine());
        }

        // The allowed body types depend on the body kind: the first child of the type-245 node is
        // lowercased to match a BODY_DATATYPES key, so RAW selects raw, which allows only STRING.
        if(args.containsKey(246)){
            CommonTree bodyTypeTree = (CommonTree) commonTree.getFirstChildWithType(245)
                    .getChild(0);
            String bodytype = bodyTypeTree.getText().toLowerCase();
            List<String> bodyDatatype = args.get(246);
            CommonTree bodyTree = (CommonTree)commonTree.getFirstChildWithType(246);
            validateArgument(datatypeFactory,bodyDatatype,BODY_DATATYPES.get(bodytype),246,bodyTree.getLine());
        }

        if(args.containsKey(60)){
            CommonTree connectionTree = (CommonTree) commonTree
                    .getFirstChildWithType(60)
                    .getChild(0);
            List<String> connectionDatatypes  = args.get(60);
            String connectionLinkName = connectionTree.getText();
            if(connectionTree.getType() == 808 && connectionLinkName.startsWith("\"")){
                // a quoted link name is validated against the available connections
                connectionLinkName =  connectionLinkName.replace("\"","");
                connectionInterface.validateConnectionLinkName(connectionLinkName,null,null,null, ConnectorStatementType.INVOKE_INTEGRATION_TASK);
            }else if(!connectionDatatypes.get(0).equals("CONNECTION")){
                throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.CONSTANT_MISMATCHES,
                        new String[]{"TEXT",LEXER_TO_STRING.get(60), TASK_NAME},
                        connectionTree.getLine());
            }
        }
        // The result type is fixed as STRING, whatever arguments were given.
        return new String[]{"STRING"};
    }

    /**
     * Converts each name in fromArgs to a class, then tries the targets in toArgs in order and
     * returns on the first one the factory can typecast the whole source collection to. If no
     * target matches, it throws a datatype mismatch that names the argument through
     * LEXER_TO_STRING, gives both type lists, and carries the line. For example, fromArgs [MAP]
     * against PARAMETER_DATATYPES [MAP, STRING] returns on MAP.
     */
    public void validateArgument(DatatypeFactory datatypeFactory, List<String>fromArgs,
                                 List<String>toArgs, int argType, int lineNumber) throws WebhookException {
        List<Class<? extends Object>> fromClasses = new ArrayList<Class<? extends Object>>();
        for (String fromArgType : fromArgs) {
            fromClasses.add(datatypeFactory.getClassfromName(fromArgType));
        }

        for(String toArgType: toArgs){
            if(datatypeFactory.hasTypecasterFrom((Collection) fromClasses, datatypeFactory.getClassfromName(toArgType))){
                return;
            }
        }
        throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.WEBHOOK_DATATYPE_MISMATCHES,
                new String[]{TASK_NAME,LEXER_TO_STRING.get(argType),fromArgs.toString(),toArgs.toString()},
                lineNumber);
    }

    /**
     * Builds the map of literal settings that WebhookEngine records. A quoted value loses its
     * first and last characters. A service name, path or url that is present but not quoted is
     * stored as null under its key, and an absent one gets no key at all.
     */
    @Override
    public Map<String,String> getWebhookTaskDetails(CommonTree taskTree){
        Map<String,String>invokeIntegrationDetails = new HashMap<String,String>();
        CommonTree urlContentTree = (CommonTree) taskTree.getFirstChildWithType(244) ;

        CommonTree serviceNameTree = urlContentTree.getFirstChildWithType(275)!=null ?
                (CommonTree) urlContentTree.getFirstChildWithType(275).getChild(0): null;
        if(serviceNameTree != null){
            String serviceName = null;
            if (serviceNameTree.getText().startsWith("\"")){
                serviceName = serviceNameTree.getText();
                // For example, "/v1/items" becomes /v1/items; unlike validation, this keeps the
                // case and removes only the outer pair of quotes.
                serviceName = serviceName.substring(1,serviceName.length()-1);
            }
            invokeIntegrationDetails.put(SERVICE_NAME,serviceName);
        }

        CommonTree pathTree = urlContentTree.getFirstChildWithType(276)!=null ?
                (CommonTree) urlContentTree.getFirstChildWithType(276).getChild(0): null;
        if(pathTree != null){
            String path = null;
            if (pathTree.getText().startsWith("\"")){
                path = pathTree.getText();
                path = path.substring(1,path.length()-1);
            }
            invokeIntegrationDetails.put(PATH,path);
        }

        CommonTree urlTree = urlContentTree.getFirstChildWithType(239) != null ?
                (CommonTree) urlContentTree.getFirstChildWithType(239).getChild(0) : null;
        if (urlTree != null) {
            String url = null;
            if (urlTree.getText().startsWith("\"")) {
                url = urlTree.getText();
                url = url.substring(1, url.length() - 1);
            }
            invokeIntegrationDetails.put(URL, url);
        }
        
        // The type-247 child is read without a null check and its text is lowercased, so GET is
        // stored as get; the method key is therefore always set when this method returns.
        CommonTree httpType = (CommonTree) taskTree.getFirstChildWithType(247)
                .getChild(0);

        String method = httpType.getText().toLowerCase();
        invokeIntegrationDetails.put(METHOD,method);

        CommonTree connectionTree = taskTree.getFirstChildWithType(60) !=null ?
                (CommonTree) taskTree.getFirstChildWithType(60).getChild(0) :null;
        if(connectionTree != null){
            String connectionLinkName = connectionTree.getText();
            // Every quote is removed, not only the outer pair, and a connection that is not a
            // literal is stored as its token text.
            connectionLinkName =  connectionLinkName.replace("\"","");
            invokeIntegrationDetails.put(CONNECTION,connectionLinkName);
        }
        return invokeIntegrationDetails;
    }

    /**
     * Sends the HTTP request built from the evaluated arguments and returns the response body. A
     * body entity is attached only when bodyType and body are both non-null, and the response type
     * is upper-cased before it is set. A DelugeHttpException is rethrown as a WebhookException
     * with line -1 in place of a source line.
     */
    @Override
    public Object execute(String urlString, String type, Object headerObj, Object paramObj, String bodyType,
                           Object body, String respType, String connectionLinkname, ExecutionReferencer referencer) throws Exception{


        DelugeHttpRequestBuilder requstBuilder = DelugeHttpRequestBuilder.create(referencer);

        requstBuilder.setUrl(urlString);
        requstBuilder.setType(type);
        requstBuilder.addHeaders(headerObj);
        requstBuilder.addParameters(paramObj);
        requstBuilder.setConnectionLinkName(connectionLinkname);
        if(bodyType != null && body != null){
            // The entity builder is chosen by bodyType and receives the whole body through
            // addMultipleParts; the referencer is given to the builder and then set on the built
            // entity as well.
            DelugeHttpEntityBuilder delugeHttpEntityBuilder = DelugeHttpEntityBuilder.create(bodyType, referencer);
            delugeHttpEntityBuilder.addMultipleParts(body);
            DelugeHttpEntity delugeHttpEntity = delugeHttpEntityBuilder.buildEntity();
            delugeHttpEntity.setExecutionReferencer(referencer);
            requstBuilder.addBody(delugeHttpEntity);
        }
        requstBuilder.setResponseType(respType.toUpperCase());
        DelugeHttpRequest request = requstBuilder.build();
        try {
            DelugeHttpResponse response = request.execute();
            return response.getBody();
        }catch (DelugeHttpException e) {
            throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.DELUGE_HTTP_EXCEPTION,
                    new String[]{e.getMessage()}, -1);
        }
    }

    /**
     * Maps a method name in any case to its HttpMethod constant, so post becomes POST; an unknown
     * name makes Enum.valueOf throw IllegalArgumentException.
     */
    protected DelugeHttpRequest.HttpMethod getType (String type){
        return DelugeHttpRequest.HttpMethod.valueOf(type.toUpperCase());
    }

    /**
     * A map becomes a new map of text keys and text values, and a string is returned unchanged;
     * any other value, null included, throws RuntimeException.
     */
    protected Object getParamMap (Object params,ExecutionReferencer referencer) throws Exception {
        if(params instanceof Map){
            return getStringKeyValueMap((Map)params,referencer);
        } else if (params instanceof String){
            return params;
        }
        throw new RuntimeException();
    }

    /**
     * Asks the referencer's connection interface for the authentication data of this request. It
     * passes a shallow copy of requestMap, so the caller's own map object is never handed over.
     * The remaining flags and empty slots are fixed values for the invoke-integration statement
     * type.
     */
    protected HashMap<String,Object> getAuthenticationDetails(String connectionLinkname, String urlString,
                                                                         String typeString, Map requestMap,
                                                                         ExecutionReferencer referencer)
            throws Exception{
        Map newParamMap = new HashMap(requestMap);
        ConnectionInterface connectionInterface = referencer.getConnectionInterface();
        HashMap<String,Object> authenticationMap = new HashMap<String,Object>();
       authenticationMap= (HashMap) connectionInterface.getAuthenticationMap(urlString, newParamMap, connectionLinkname,
                typeString, false,false, null,
                null, null,null, ConnectorStatementType.INVOKE_INTEGRATION_TASK);
        return authenticationMap;
    }


    /**
     * Casts each key and each value to STRING using the symbol table's date format and the
     * external and symbol-table time zones, and collects the results in a TSHashMap. A null map
     * gives an empty map. Keys that become the same text after casting overwrite each other, and
     * the later entry in iteration order wins.
     */
    protected Map getStringKeyValueMap(Map map,ExecutionReferencer referencer) throws Exception{
        Map stringHeaderMap = new TSHashMap();
        if ( map != null ){
            Set<Map.Entry<Object,Object>> headerMapEntry = map.entrySet();
            for (Map.Entry<Object,Object> entry : headerMapEntry) {
                String key = (String) DataTypes.typeCast(entry.getKey(), DataTypes.DelugeType.STRING,
                        referencer.getSymbolTable().getDateFormat(),
                        referencer.getExternal().getTimeZone(), referencer.getSymbolTable().getTimeZone(),
                        true, referencer.getDatatypeFactory(), null);
                String value = (String) DataTypes.typeCast(entry.getValue(), DataTypes.DelugeType.STRING,
                        referencer.getSymbolTable().getDateFormat(),
                        referencer.getExternal().getTimeZone(), referencer.getSymbolTable().getTimeZone(),
                        true, referencer.getDatatypeFactory(), null);
                stringHeaderMap.put(key, value);
            }
        }
        return  stringHeaderMap;
    }

    /**
     * A non-null value is first cast to a MAP by the expression evaluator and then converted to
     * text keys and values; null gives an empty TSHashMap.
     */
    protected Map getHeaderMap(Object obj,ExecutionReferencer referencer) throws Exception{

        if(obj!=null)
        {
            Map<Object,Object> headerMap= (HashMap) referencer.getExprEvaluator().typeCast(obj, DataTypes.DelugeType.MAP);
            return getStringKeyValueMap(headerMap,referencer);
        }
        return new TSHashMap();
    }

}
