/*
 * Checks an integration-invoking task against its parse tree and inferred argument types, pulls
 * literal details out of that tree, and runs the resulting HTTP call. Arguments are keyed by
 * parser token type: the same numbers index the `args` map, pick children from the tree, and,
 * through `LEXER_TO_STRING`, name arguments in error messages. Validation runs the service-name,
 * path, url, parameters, headers, body and connection checks in sequence, and each one applies
 * only when that argument is present. At run time `execute` feeds the evaluated values into the
 * request and entity builders, and the protected helpers turn maps into string-to-string maps.
 */
package com.zoho.deluge.v2.core.engine.webhook;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.connections.ConnectorStatementType;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.core.engine.webhook.WebhookDetail;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.tree.CommonTree;

public class InvokeIntegTaskDetail implements WebhookDetail { 	
	public static final String TASK_NAME = "invokeintegration";
	public static final String SERVICE_NAME = "serviceName";
	public static final String PATH = "path";
	public static final String METHOD = "method";
	public static final String TYPE = "type";
	public static final String PARAMETERS = "parameters";
	public static final String HEADERS = "headers";
	public static final String BODY = "body";
	public static final String CONNECTION = "connection";
	public static final String URL = "url";
	
	// Parser token types mapped to argument names
	public static final Map<Integer, String> LEXER_TO_STRING = new HashMap<Integer, String>();
	static {
		// Each key serves three roles: it is an `args` key, a child type looked up in the tree,
		// and its value is the argument name shown in exception messages.
		LEXER_TO_STRING.put(274, SERVICE_NAME);
		LEXER_TO_STRING.put(275, PATH);
		LEXER_TO_STRING.put(634, TYPE);
		LEXER_TO_STRING.put(241, PARAMETERS);
		LEXER_TO_STRING.put(242, HEADERS);
		LEXER_TO_STRING.put(245, BODY);
		LEXER_TO_STRING.put(60, CONNECTION);
		LEXER_TO_STRING.put(238, URL);
	}

	/**
	 * Each list names the target types one argument may take; `validateArgument` accepts the
	 * argument if its inferred types can be cast to any one of them.
	 */
	public static final List<String> SERVICE_DATATYPES = Arrays.asList("STRING");
	
	public static final List<String> URL_DATATYPES = Arrays.asList("STRING");
	
	public static final List<String> PATH_DATATYPES = Arrays.asList("STRING");
	
	public static final List<String> PARAMETER_DATATYPES = Arrays.asList("MAP","STRING");
	
	public static final List<String> HEADER_DATATYPES = Arrays.asList("MAP");
	
	public static final List<String> MULTIPART_BODY_DATATYPES = Arrays.asList("LIST","MAP", "FILE");
	
	public static final List<String> FORM_URL_BODY_DATATYPES = Arrays.asList("MAP", "STRING");
	
	public static final List<String> BINARY_BODY_DATATYPES = Arrays.asList("FILE");
	
	public static final List<String> RAW_BODY_DATATYPES = Arrays.asList("STRING");
	
	/**
	 * Keys are the lowercased body-type text from the tree, so a body type written as "RAW"
	 * selects `RAW_BODY_DATATYPES`.
	 */
	public static final Map<String,List<String>> BODY_DATATYPES = new HashMap<String,List<String>>();
	static {
		BODY_DATATYPES.put("multipartdata", MULTIPART_BODY_DATATYPES);
		BODY_DATATYPES.put("formdata", FORM_URL_BODY_DATATYPES);
		BODY_DATATYPES.put("binary", BINARY_BODY_DATATYPES);
		BODY_DATATYPES.put("raw", RAW_BODY_DATATYPES);
	}

	@Override
	public String[] validateWebhookAndGetReturnTypes(Map<Integer,List<String>> args, ConnectionInterface connectionInterface, DatatypeFactory datatypeFactory, CommonTree wh)
			throws Exception {
	
		// The child of type 243 holds the service name, path and url, so those are read from
		// `urlContentTree`; parameters, headers, body type, body and connection are read directly
		// from `wh`.
		CommonTree urlContentTree = (CommonTree) wh.getFirstChildWithType(243);
		
		if (urlContentTree.getFirstChildWithType(274) != null) {
			CommonTree serviceNameTree = (CommonTree) urlContentTree.getFirstChildWithType(274).getChild(0);
			String serviceName = serviceNameTree.getText().toLowerCase();
			
			// The service name must be a token of type 805 whose text starts with a quote; any
			// other form raises a constant mismatch that reports "TEXT" as the expected kind.
			if (!((serviceNameTree.getType() == 805) && serviceName.startsWith("\""))) {
				throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.CONSTANT_MISMATCHES, new String[] { "TEXT", LEXER_TO_STRING.get(274), TASK_NAME }, serviceNameTree.getLine());
			}
			
			// All quotes are removed and the lowercased name is looked up, so a literal `"MyApp"`
			// is checked as `myapp`.
			serviceName = serviceName.replace("\"", "");
			
	        if (InvokeIntegrationMetaDetails.getIntegration(serviceName) == null) {
				throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.SERVICE_DOESNOT_EXIST, serviceNameTree.getLine());
	        }
		}
    	
    	// Path and url take their line numbers from their own subtrees, so a type mismatch is
    	// reported on the line where that argument appears.
    	if (args.containsKey(275)) {
    		List<String> pathDatatypes = args.get(275);
        	CommonTree pathTree  = (CommonTree) urlContentTree.getFirstChildWithType(275);
    		validateArgument(datatypeFactory, pathDatatypes, PATH_DATATYPES, 275, pathTree.getLine());
    	}
    	
    	if (args.containsKey(238)) {
    		List<String> urlDatatypes = args.get(238);
        	CommonTree urlTree  = (CommonTree) urlContentTree.getFirstChildWithType(238);
    		validateArgument(datatypeFactory, urlDatatypes, URL_DATATYPES, 238, urlTree.getLine());
    	}
    	
		if (args.containsKey(241)) {
			List<String> paramDatatypes = args.get(241);
        	CommonTree paramTree  = (CommonTree) wh.getFirstChildWithType(241);
        	validateArgument(datatypeFactory, paramDatatypes, PARAMETER_DATATYPES, 241, paramTree.getLine());
		}
		
		if (args.containsKey(242)) {
			List<String> headerDatatypes = args.get(242);
        	CommonTree paramTree  = (CommonTree) wh.getFirstChildWithType(242);
        	validateArgument(datatypeFactory, headerDatatypes, HEADER_DATATYPES, 242, paramTree.getLine());
		}
		
		// The body's allowed types depend on the chosen body type, so the first child of the
		// type-244 node is lowercased and used as the key into `BODY_DATATYPES`.
		if (args.containsKey(245)) {
			//Fetch the body type from CommonTree
			CommonTree bodyTypeTree = (CommonTree) wh.getFirstChildWithType(244).getChild(0);
			String bodytype = bodyTypeTree.getText().toLowerCase();

			//Get validation body type datatypes based on bodyTypeTree value
			List<String> bodyDatatype = args.get(245);
        	CommonTree bodyTree  = (CommonTree) wh.getFirstChildWithType(245);
        	validateArgument(datatypeFactory, bodyDatatype, BODY_DATATYPES.get(bodytype), 245, bodyTree.getLine());
		}
		
		if (args.containsKey(60)) {
			CommonTree connectionTree = (CommonTree) wh.getFirstChildWithType(60).getChild(0);
			List<String> connectionDatatypes = args.get(60);
			String connectionLinkName = connectionTree.getText();
			
			// A quoted literal connection is checked by link name through the connection
			// interface; any other expression passes only if its first inferred type is
			// CONNECTION.
			if ((connectionTree.getType() == 805) && connectionLinkName.startsWith("\"")) {
				connectionLinkName = connectionLinkName.replace("\"", "");
				connectionInterface.validateConnectionLinkName(connectionLinkName, null, null, null, ConnectorStatementType.INVOKE_INTEGRATION_TASK);
			} else if (!connectionDatatypes.get(0).equals("CONNECTION")) {
				throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.CONSTANT_MISMATCHES, new String[] { "TEXT", LEXER_TO_STRING.get(60), TASK_NAME }, connectionTree.getLine());
			}
		}
    	
    	//String is returned for all possible values of invoke integration response.
		return new String[] { "STRING" };
	}
	/**
	 * Each inferred type name is converted to a class, and the whole list of classes is tested
	 * against each allowed target in turn. The method returns at the first target the factory can
	 * cast to. If none matches, the exception reports the task name, the argument name, and both
	 * type lists.
	 */
	public void validateArgument(DatatypeFactory datatypeFactory, List<String> fromArgs, List<String> toArgs, int argType, int lineNumber) throws WebhookException {
		List<Class<?extends Object>> fromClasses = new ArrayList<Class<?extends Object>>();
		for (String fromArgType : fromArgs) {
			fromClasses.add(datatypeFactory.getClassfromName(fromArgType));
		}
		for (String toArgType : toArgs) {
			if(datatypeFactory.hasTypecasterFrom(fromClasses, datatypeFactory.getClassfromName(toArgType))) {
				return;
			}
		}
    	throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.WEBHOOK_DATATYPE_MISMATCHES, 
    			new String[] { TASK_NAME, LEXER_TO_STRING.get(argType), fromArgs.toString(), toArgs.toString() }, lineNumber);
    }

	
	/**
	 * Builds a flat string map from the task tree for its caller. The serviceName, path, url and
	 * connection keys appear only when their subtrees exist, while method is always set.
	 */
	@Override
	public Map<String, String> getWebhookTaskDetails(CommonTree taskTree) {
		Map<String, String> invokeIntegrationDetails = new HashMap<String, String>();
		
    	CommonTree urlContentTree = (CommonTree) taskTree.getFirstChildWithType(243);
    	
    	CommonTree serviceNameTree = (urlContentTree.getFirstChildWithType(274)==null)?
    			null:(CommonTree) urlContentTree.getFirstChildWithType(274).getChild(0);
    	if(serviceNameTree != null) {
    		String serviceName = null;
    		// Only a quoted literal yields a value: `substring` drops the first and last
    		// character, so `"abc"` becomes abc. A non-literal still stores its key, with a null
    		// value.
    		if(serviceNameTree.getText().startsWith("\"")) {
    			serviceName = serviceNameTree.getText();
    			serviceName = serviceName.substring(1, (serviceName.length()-1));
    		}
    		invokeIntegrationDetails.put("serviceName", serviceName);
    	}
    	
    	CommonTree pathTree = (urlContentTree.getFirstChildWithType(275)==null)?
    			null:(CommonTree) urlContentTree.getFirstChildWithType(275).getChild(0);
    	if(pathTree != null) {
    		String path = null;
    		if(pathTree.getText().startsWith("\"")) {
    			path = pathTree.getText();
    			path = path.substring(1, (path.length()-1));
    		}
    		invokeIntegrationDetails.put("path", path);
    	}
    	
    	
    	CommonTree urlTree = (urlContentTree.getFirstChildWithType(238)==null)?
    			null:(CommonTree) urlContentTree.getFirstChildWithType(238).getChild(0);
    	if(urlTree != null) {
    		String url = null;
    		if(urlTree.getText().startsWith("\"")) {
    			url = urlTree.getText();
    			url = url.substring(1, (url.length()-1));
    		}
    		invokeIntegrationDetails.put("url", url);
    	}

        // The method child of type 246 is read without a null check and is lowercased, so a `POST`
        // token is stored as post.
        CommonTree httpType = (CommonTree) taskTree.getFirstChildWithType(246).getChild(0);
        String method = httpType.getText().toLowerCase();
        invokeIntegrationDetails.put("method", method);
    	
    	
    	CommonTree connectionTree = (taskTree.getFirstChildWithType(60)==null)?
    			null:(CommonTree) taskTree.getFirstChildWithType(60).getChild(0);
    	if(connectionTree != null) {
    		String connectionLinkName = connectionTree.getText();
    		// Every quote character is removed, whether or not the text was a literal, so a
    		// variable name is stored unchanged.
    		connectionLinkName = connectionLinkName.replace("\"", "");
    		invokeIntegrationDetails.put("connection", connectionLinkName);
    	}
		
		return invokeIntegrationDetails;
	}

    /**
     * Builds the request from the evaluated arguments in this order: url, method type, headers,
     * parameters, then connection link name. It then optionally attaches a body, sets the response
     * type, builds the request and executes it, returning the response body.
     */
    @Override
    public Object execute(String urlString, String type, Object headerObj, Object paramObj, String bodyType, Object body, String respType, String connectionLinkname, ExecutionReferencer referencer) throws Exception {

        DelugeHttpRequestBuilder requstBuilder = DelugeHttpRequestBuilder.create(referencer);
        requstBuilder.setUrl(urlString);
        requstBuilder.setType(type);
        requstBuilder.addHeaders(headerObj);
        requstBuilder.addParameters(paramObj);
        requstBuilder.setConnectionLinkName(connectionLinkname);

        // A body entity is built only when both a body type and a body value are supplied;
        // otherwise the request is sent with no entity.
        if(bodyType != null && body != null)
        {
            DelugeHttpEntityBuilder      delugeHttpEntityBuilder = DelugeHttpEntityBuilder.create(bodyType,referencer);
            delugeHttpEntityBuilder.addMultipleParts(body);
            DelugeHttpEntity delugeHttpEntity = delugeHttpEntityBuilder.buildEntity();
            delugeHttpEntity.setExecutionReferencer(referencer);

            requstBuilder.addBody(delugeHttpEntity);
        }   
        
        // The response type is uppercased before it is passed to the builder, so any letter case
        // from the caller is normalised.
        requstBuilder.setResponseType(respType.toUpperCase());
        DelugeHttpRequest request = requstBuilder.build();
        DelugeHttpResponse response;
        
        try {
        	    response = request.execute();
        	    return response.getBody();
        } catch (DelugeHttpException e) {
            throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.DELUGE_HTTP_EXCEPTION, new String[] { e.getMessage() },-1);
        }
    }
    /**
     * `valueOf` matches the uppercased name exactly and throws `IllegalArgumentException` for a
     * name that is not an `HttpMethod` constant.
     */
    protected DelugeHttpRequest.HttpMethod getType(String type)
    {
        return DelugeHttpRequest.HttpMethod.valueOf(type.toUpperCase());
    }
  
    /**
     * A map argument becomes a string-to-string map through `getStringKeyValueMap`, and a string
     * argument is returned unchanged. Any other type, including null, throws a `RuntimeException`
     * with no message.
     */
    protected Object getParamMap(Object params, ExecutionReferencer referencer) throws Exception {
        Object paramMap = params;
        if(paramMap instanceof Map)
        {
        	
        	paramMap = getStringKeyValueMap((Map)paramMap, referencer);
        	return paramMap;
        }
        else if(paramMap instanceof String)
        {
            return paramMap;
        }
        throw new RuntimeException();
    
    }
    
    /**
     * The request map is copied into a new `HashMap` before it is handed to the connection
     * interface, and the interface's result is cast to `HashMap`.
     */
    protected HashMap<String, Object> getAuthenticationDetails(String connectionLinkname,String urlString, String typeString, Map requestMap, ExecutionReferencer referencer) throws Exception {
    	Map newParamMap=new HashMap<>(requestMap);
    	ConnectionInterface connectionInterface=referencer.getConnectionInterface();
    	HashMap<String, Object> authenticationMap=new HashMap<>();
    	authenticationMap=(HashMap<String, Object>)connectionInterface.getAuthenticationMap(urlString, newParamMap, connectionLinkname, typeString, false,false,null,null,null,null,ConnectorStatementType.INVOKE_INTEGRATION_TASK);
        return authenticationMap;
       
    }
    
    /**
     * Each key and value is cast to STRING using the symbol table's date format and time zones
     * together with the external time zone. If two keys convert to the same string, the later one
     * in iteration order overwrites the earlier. A null map yields an empty `TSHashMap`, so
     * callers never receive null.
     */
    protected Map getStringKeyValueMap(Map map, ExecutionReferencer referencer) throws Exception {

    	Map stringHeaderMap = new TSHashMap();
    	
		if (map != null) {
			Set<Map.Entry<Object, Object>> headerMapEntry = map.entrySet();
			for(Map.Entry e:headerMapEntry) {
				String key = (String) DataTypes.typeCast( e.getKey(), DataTypes.DelugeType.STRING, referencer.getSymbolTable().getDateFormat(), referencer.getExternal().getTimeZone(), referencer.getSymbolTable().getTimeZone(), true, referencer.getDatatypeFactory(), null);
				String value = (String) DataTypes.typeCast( e.getValue(), DataTypes.DelugeType.STRING, referencer.getSymbolTable().getDateFormat(), referencer.getExternal().getTimeZone(), referencer.getSymbolTable().getTimeZone(), true, referencer.getDatatypeFactory(), null);
				stringHeaderMap.put(key, value);
			}
			
			
			return stringHeaderMap;
		}
		
		return stringHeaderMap;
    }
    
    /**
     * A non-null header value is first cast to a MAP by the expression evaluator and then
     * converted to strings; null gives an empty `TSHashMap`.
     */
    protected Map getHeaderMap(Object obj, ExecutionReferencer referencer) throws Exception {

    	if (obj != null) {
			HashMap<Object,Object> headerMap = (HashMap<Object, Object>)referencer.getExprEvaluator().typeCast(obj, DataTypes.DelugeType.MAP);
			return getStringKeyValueMap(headerMap, referencer);
		} else {
			return new TSHashMap();
		}
    }


}
