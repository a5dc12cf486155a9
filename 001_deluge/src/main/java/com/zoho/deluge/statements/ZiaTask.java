/*
 * Runs a script statement that sends a user message, with at most one attached file, to an AI chat
 * or vision endpoint and stores the response object in a script variable. Two entry points do the
 * same work: execute reads its arguments from a parse tree, and executeUsingExpr reads them from
 * the precompiled expressions held in ZiaTaskInfo. Each one takes the vendor, headers and models
 * from the client's portal info, encodes any file as a base64 data URI, checks type and size
 * limits, and builds the JSON body. It then hands the request to executePlatFormAI or its
 * UsingExpr twin, which post it, turn timeouts into a fixed overload reply, bind the result to
 * variableName and pass control on to Task.
 */
package com.zoho.deluge.statements;

import com.adventnet.workengine.message.ClientInterface;
import com.zoho.conf.Configuration;
import com.zoho.creator.deluge.livedata.DelugeFileSource;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.file.File;
import com.zoho.deluge.livedata.SystemProperties;
import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.response.ZiaResponseObject;
import com.zoho.deluge.util.BuiltInUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;
import com.zoho.workengine.http.exception.DelugeHttpException;
import com.zoho.workengine.http.request.DelugeHttpRequest;
import com.zoho.workengine.http.response.DelugeHttpResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaTask extends Task {
    /**
     * Leaves both the parse tree and ziaCompleteTaskInfo unset.
     */
    protected ZiaTask(){
		
	}
	
	/**
	 * Builds the tree-driven form. execute later finds the argument nodes under statementTree, and
	 * ziaCompleteTaskInfo stays null.
	 */
	public ZiaTask(String variableName, CommonTree statementTree){
		super(statementTree, variableName);
	}
    /**
     * Builds the expression-driven form with a null statementTree. executeUsingExpr reads every
     * argument from ziaCompleteTaskInfo and takes error lines from getLineUsingExpr.
     * validateparameters checks for the null tree to choose that same line source.
     */
    public ZiaTask(String variableName, int lineNo, ZiaTaskInfo ziaCompleteTaskInfo) {
		super(null, lineNo, variableName);
		 this.ziaCompleteTaskInfo = ziaCompleteTaskInfo;
	}

    /**
     * Holds the six argument expressions for executeUsingExpr. Only the message expression is
     * evaluated unconditionally; each of the other five may be null, which means the argument was
     * not given.
     */
    public static class ZiaTaskInfo {
        
		private DelugeExpression messageExpression;
		private DelugeExpression filesExpression;
		private DelugeExpression contextExpression;
		private DelugeExpression paramExpression;
		private DelugeExpression vendorExpression;
		private DelugeExpression modelExpression;
		
		/**
		 * Leaves all six expressions null.
		 */
		protected ZiaTaskInfo() {
		}

		public ZiaTaskInfo(DelugeExpression messageExpression, DelugeExpression filesExpression, DelugeExpression contextExpression, DelugeExpression paramExpression, DelugeExpression vendorExpression, DelugeExpression modelExpression) {

            this.messageExpression = messageExpression;
            this.filesExpression = filesExpression;
            this.contextExpression = contextExpression;
            this.paramExpression = paramExpression;
            this.vendorExpression = vendorExpression;
            this.modelExpression = modelExpression;

		}

		public DelugeExpression getMessageExpression() {
			return messageExpression;
		}

		public DelugeExpression getFilesExpression() {
			return filesExpression;
		}
		public DelugeExpression getContextExpression() {
			return contextExpression;
		}
		public DelugeExpression getParamExpression() {
			return paramExpression;
		}
		
		public DelugeExpression getVendorExpression() {
			return vendorExpression;
		}
		public DelugeExpression getModelExpression() {
			return modelExpression;
		}
	}

	/**
	 * Cached endpoint base. It is filled on the first call to getPlatformAIUrl and reused for the
	 * life of this instance.
	 */
	private String platformURL = null;
	private static final String CONTENT = "content";
	private static final String CONTEXT = "context";
	private static final String TYPE="type";
	private static final String IMAGE="image";
	private static final String BASE64="base64";
	public static final Logger LOGGER = Logger.getLogger(ZiaTask.class.getName());
	private static final String ZUID = "zuid";
	private static final String PORTAL_ID = "portal_id";
	private static final String SERVICE_ORG_ID = "service_org_id";
	private static final String SERVICE = "service";
	private static final String ROLE = "role";
	private static final String USER = "user";
	private static final String TOKEN_ID = "token_id";
	private static final String MESSAGES = "messages";
	private static final String MODEL = "model";
	private static final String FILES = "files";
	/**
	 * Extensions accepted for vendor id 3. The \b on both sides makes the whole extension match,
	 * so jpg and jpeg both pass through jpe?g, while jpgx fails because no boundary follows the g.
	 */
	public static final String GOOGLE_FILETYPE_REGEXSTRING = "\\b(?:jpe?g|png|gif|webp|pdf)\\b";
	public static final Pattern GOOGLE_FILETYPE_PATTERN = Pattern.compile(GOOGLE_FILETYPE_REGEXSTRING);

	/**
	 * Extensions accepted for vendor id 2; gif and webp are not in this list.
	 */
	public static final String ZIA_FILETYPE_REGEXSTRING = "\\b(?:jpe?g|png|pdf)\\b";
	public static final Pattern ZIA_FILETYPE_PATTERN = Pattern.compile(ZIA_FILETYPE_REGEXSTRING);

	/**
	 * Extensions accepted for every other non-null vendor, including ids 1 and 4. The list holds
	 * images only, so pdf is refused.
	 */
	public static final String COMMON_FILETYPE_REGEXSTRING = "\\b(?:jpe?g|png|gif|webp)\\b";
	public static final Pattern COMMON_FILETYPE_PATTERN = Pattern.compile(COMMON_FILETYPE_REGEXSTRING);

	/**
	 * The only parameter keys that validateparameters copies into the request body; any other
	 * String key is reported as invalid.
	 */
	private static final List PARAMETERS = Arrays.asList(new String[] { "temperature", "top_p", "top_k", "max_tokens" });

	/**
	 * Set only by the expression constructor and read only by executeUsingExpr.
	 */
	private ZiaTaskInfo ziaCompleteTaskInfo;
	private static final String ZIAOVERLOADERROR="Zia task got too many request, kindly try again later";

	/**
	 * Shared body used as the reply when the AI call times out. It is built once in the static
	 * block below with a single error entry.
	 */
	private static final JSONObject TIMEOUTRESPONSE = new JSONObject();
	
	static {
		// A failure here is logged and leaves TIMEOUTRESPONSE without its error entry, so class
		// loading still completes.
		try {
			TIMEOUTRESPONSE.put("error", ZIAOVERLOADERROR);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "[ZiaTask][static][Exception]", e);;	
        }
	}

	/**
	 * Builds the base URL from the platformai.internal.domain configuration value; each request
	 * URL appends a vendor segment and /chat or /vision to it. Because the result is cached in
	 * platformURL, an instance that has already built it does not see later configuration changes.
	 */
	private String getPlatformAIUrl()
	{
	    
	    if(platformURL==null){
		platformURL= "https://"+Configuration.getString("platformai.internal.domain")+"/v2/ai/";
	    }
	    return platformURL;
	}

    /**
     * Tree-driven run. It evaluates the required message and the optional arguments, resolves the
     * vendor from portal info, builds the headers and body, then calls executePlatFormAI. The
     * catch blocks turn failures into script errors tied to this statement's line.
     */
    @Override
	public void execute(ExecutionReferencer referencer) {
		try {
			// parser token types of the zia task node and its parameter nodes
			CommonTree ziaTree = (CommonTree) statementTree.getFirstChildWithType(236);
			// messageTree is dereferenced without a null check, so the message argument must be
			// present. The other five lookups may return null and are tested before use.
			CommonTree messageTree = (CommonTree) ziaTree.getFirstChildWithType(635);
			CommonTree filesTree = (CommonTree) ziaTree.getFirstChildWithType(250);
			CommonTree contextTree = (CommonTree) ziaTree.getFirstChildWithType(313);
			CommonTree parametersTree = (CommonTree) ziaTree.getFirstChildWithType(315);
			CommonTree modelTree = (CommonTree) ziaTree.getFirstChildWithType(316);
			CommonTree vendorTree = (CommonTree) ziaTree.getFirstChildWithType(314);
			String message = (String)evalExpression((CommonTree)messageTree.getChild(0), DataTypes.DelugeType.STRING, referencer);
			Object imageObject = null;
			if(filesTree != null){
				// The files argument is first evaluated untyped to see whether it yields a File or
				// a String. It is then evaluated again with that target type. Any other result
				// leaves imageObject null, so the request goes out as text only.
				Object files = evalExpression((CommonTree)filesTree.getChild(0),referencer);
				if(files instanceof File){
					((File)files).getName();
					imageObject = (File)evalExpression((CommonTree)filesTree.getChild(0), DataTypes.DelugeType.FILE, referencer);
				}else if(files instanceof String){
					// A String is taken as a reference to a stored file, which is resolved through
					// the file source further down.
					imageObject = evalExpression((CommonTree)filesTree.getChild(0),DataTypes.DelugeType.STRING,referencer);
				}
			}
			String context = null;
			if(contextTree!=null){
				context = (String)evalExpression((CommonTree)contextTree.getChild(0), DataTypes.DelugeType.STRING, referencer);
			}
			Map parameters = null;
			if(parametersTree!=null){
				parameters = (Map)evalExpression((CommonTree)parametersTree.getChild(0), DataTypes.DelugeType.MAP, referencer);
			}
			String vendor = "";
			if(vendorTree!=null){
				vendor = (String)evalExpression((CommonTree)vendorTree.getChild(0), DataTypes.DelugeType.STRING, referencer);
			}
			String model = "1";
			if(modelTree!=null){
				model = (String)evalExpression((CommonTree) modelTree.getChild(0), DataTypes.DelugeType.STRING, referencer);
			}

			// Filled by one of three body-building branches below: chat with a file, vision with a
			// file, or plain chat.
			String urlString = null;
			String modelForChat = "";
			String modelForVision = "";

			JSONObject jsonObject = new JSONObject();

			ClientInterface clientInterface = referencer.getClientInterface();
			String responseVendor = null;
			String configVendor = null;
			// Headers sent with every request are the org scope, the service constant and, on this
			// path, the super admin's ZUID. The portal id, authorization and token id are added
			// only when portal info carries them.
			Map<String, String> headerMap = new HashMap<String, String>();
			headerMap.put(SERVICE_ORG_ID, clientInterface.getScopeId().toString());
			headerMap.put(SERVICE, String.valueOf(clientInterface.getServiceConstant()));
			headerMap.put(ZUID, String.valueOf(clientInterface.getSuperAdminZuid()));
			// Portal info drives both the vendor choice and the models. Without a vendorId,
			// configVendor and responseVendor stay null and both models stay empty.
			Map portalInfo = clientInterface.getZiaPortalInfo();
			if(portalInfo.get("portalId")!=null){
				headerMap.put(PORTAL_ID, portalInfo.get("portalId").toString());
			}
			if(portalInfo.get("authToken")!=null){
				headerMap.put("Authorization", "Zoho-oauthtoken " + portalInfo.get("authToken").toString());
			}
			if(portalInfo.get("vendorId")!=null){
				// This unboxing cast needs an Integer. Any other type throws ClassCastException,
				// which ends in the generic internal error below.
				int vendorId = (int) portalInfo.get("vendorId");
				modelForChat = portalInfo.get("model")!=null ? portalInfo.get("model").toString() : "";
				modelForVision = portalInfo.get("visionModel")!=null ? portalInfo.get("visionModel").toString() : "";
				// Maps the numeric vendor id to two names: the URL path segment (configVendor) and
				// the name passed to response parsing (responseVendor). Ids 1, 3 and 4 also need a
				// tokenId entry; if it is missing, toString raises a NullPointerException.
				switch (vendorId) {
					case 1:
						configVendor = "openai";
						headerMap.put(TOKEN_ID, portalInfo.get("tokenId").toString());
						responseVendor = "openai";
						break;
					case 2:
						configVendor = "zia";
						responseVendor = "zoho";
						break;
					case 3:
						configVendor = "google_ai";
						headerMap.put(TOKEN_ID, portalInfo.get("tokenId").toString());
						responseVendor = "google";
						break;
					case 4:
						configVendor = "anthropic";
						headerMap.put(TOKEN_ID, portalInfo.get("tokenId").toString());
						responseVendor = "anthropic";
						break;
					default:
						// Any id other than 1 to 4 is reported as a non-portal error.
						ErrorConstants.fileError(144, "ZiaNonPortal", "ZiaNonPortal", statementTree.getLine());
						break;
				}
			}
			// Taken from the attached file's extension and read later by the vendor type check and
			// both file body builders; it stays null for text-only calls.
			String fileType = null;
			if (imageObject != null) {
				String base64EncodedString = null;
				String fileName = null;
				String mimeType = null;
				if(imageObject instanceof String) {
					Map<String,Object> fileDetails = null;
					byte[] bytes = null;
					// Stored files are looked up under the admin ZUID scope. The result is a
					// details map, and a failed lookup is detected with isFailureStatus.
					String adminscope = clientInterface.getAdminZUID().toString();
                	DelugeFileSource delugeDataSource = referencer.getExternal().getDelugeFileSource();
					fileDetails = delugeDataSource.getFileOrImageDetailsMapWithSizeRestr(imageObject.toString(),adminscope);
					if(delugeDataSource.isFailureStatus(fileDetails)){
						// On failure only a log line is written. base64EncodedString stays null,
						// so the InvalidFile check below reports the problem.
						LOGGER.log(Level.SEVERE, "Exception While fetching File Details");
					} else {
						fileName = fileDetails.get("filename").toString();
						bytes = (byte[]) fileDetails.get("filecontent");
						// The extension is everything after the last dot, lowercased. For
						// report.Final.PDF, lastIndexOf gives 12 and the substring is PDF, which
						// becomes pdf. A name with no dot gives -1 + 1 = 0, so the whole name
						// becomes the type.
						fileType = fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
						if(fileType != null){
							if(fileType.equals("pdf")){
								mimeType = "application/pdf";
							} else {
								mimeType = "image/"+fileType;
							}
						}
						// Builds a data URI: a png, for example, becomes data:image/png;base64,
						// followed by the encoded bytes. Any extension other than pdf is sent as
						// image/ plus that extension.
						base64EncodedString = "data:"+mimeType+";base64,"+Base64.getEncoder().encodeToString(bytes);
					}
				} 
				else if(imageObject instanceof File)
				{
					int size = ((File) imageObject).getSize();
					// The limit is 50 * 1024 * 1024 = 52,428,800 bytes. It is checked here only
					// for File objects; files fetched by reference are not size-checked in this
					// method.
					if(size > 50*1024*1024){
						ErrorConstants.fileError(146, "ZiaFileSizeError", "ZiaFileSizeError", statementTree.getLine());
					}
					fileName = ((File) imageObject).getName();
					fileType = fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
					if(fileType != null){
						if(fileType.equals("pdf")){
							mimeType = "application/pdf";
						} else {
							mimeType = "image/"+fileType;
						}
					}
					base64EncodedString = "data:"+mimeType+";base64,"+Base64.getEncoder().encodeToString(((File)imageObject).getContentByteArray());
				}
				// Covers both a failed file lookup and a files value that produced no encoding.
				if(base64EncodedString == null){
					ErrorConstants.fileError(145, "InvalidFile", "InvalidFile", statementTree.getLine());
				}
				// This check must follow vendor resolution because it depends on configVendor.
				// With a null vendor, isAllowedFileType returns false, so a file sent without a
				// portal vendor is rejected. The message names the file type and responseVendor.
				if(fileType != null && !isAllowedFileType(configVendor,fileType)){
					ErrorConstants.fileError(145, "ZiaFileTypeNotAllowedMessage", "ZiaFileTypeNotAllowedMessage", new String[]{fileType,responseVendor}, statementTree.getLine());
				}
				// The 1,200,000-character message cap applies only when a file is attached;
				// text-only calls skip this check.
				if(message.length() > 1200000){
					ErrorConstants.fileError(143, "ZiaMessageSizeError", "ZiaMessageSizeError", statementTree.getLine());
				}
				// Vendor id 2 uses the vision endpoint with a flat files/content body; every other
				// vendor value uses the chat endpoint with a multi-part message.
				if(configVendor != "zia"){
					urlString = getPlatformAIUrl()+configVendor+"/chat";
					// Chat body shape: messages holds one user message whose contents list the
					// file part first and the text part second. The part type is file for pdf and
					// image otherwise, and mime-type repeats the extension.
					JSONObject imageMap = new JSONObject();
					imageMap.put("type", BASE64);
					imageMap.put(BASE64, base64EncodedString);
					JSONObject imageMap2 = new JSONObject();
					if(fileType!=null)	{
						if(fileType.equals("pdf")) {
							imageMap.put("mime-type","application/"+fileType);
							imageMap2.put("type","file");
							imageMap2.put("file",imageMap);
						} else {
							imageMap.put("mime-type","image/"+fileType);
							imageMap2.put("type",IMAGE);
							imageMap2.put(IMAGE,imageMap);
						}
					}
					JSONObject textMap = new JSONObject();
					textMap.put("type","text");
					textMap.put("text",message);
					JSONArray contentsArray = new JSONArray();
					contentsArray.put(imageMap2);
					contentsArray.put(textMap);
					JSONObject messageMap = new JSONObject();
					messageMap.put(ROLE,USER);
					messageMap.put("contents",contentsArray);
					JSONArray messageArray = new JSONArray();
					messageArray.put(messageMap);
					// Chat model from portal info, or empty if none was given.
					jsonObject.put(MODEL,modelForChat);
					jsonObject.put(MESSAGES,messageArray);
				}
				else{
					// Vision body: model comes from visionModel, files holds one map keyed by its
					// own type (image, or pdf for pdf files) plus a type entry, and content holds
					// the message. The context argument is not sent on either file path.
					urlString = getPlatformAIUrl()+configVendor+"/vision";
					Map<String, Object> base64Map = new HashMap<String, Object>();
					base64Map.put(TYPE,BASE64);
					base64Map.put(BASE64,base64EncodedString);
					Map<String, Object> FileTypeMap = new HashMap<String, Object>();
					String type = IMAGE;
					if(fileType.equals("pdf")) {
						type=fileType;
					}
					FileTypeMap.put(type, base64Map);
					FileTypeMap.put(TYPE,type);
					List fileList = new ArrayList();
					fileList.add(FileTypeMap);
					JSONArray base64Array = new JSONArray();
					base64Array.put(base64Map);
					jsonObject.put(MODEL,modelForVision);
					jsonObject.put(FILES,fileList);
					jsonObject.put(CONTENT,message);
				}
			} else {
				// Text-only path. The vendor segment is a placeholder replaced by configVendor;
				// when portal info gave no vendor, the placeholder stays in the URL.
				urlString = getPlatformAIUrl()+"{ai_vendor}/chat";
				if(configVendor != null){
					urlString = urlString.replace("{ai_vendor}",configVendor);
				}
                // The body carries one user message with the text as content, the optional context
                // at top level, and the chat model.
                Map<String, Object> newMap = new HashMap<String, Object>();
				newMap.put(ROLE,USER);
				newMap.put(CONTENT,message);
				JSONArray newJsonArray = new JSONArray();
				newJsonArray.put(newMap);
			    if(context != null){
					jsonObject.put(CONTEXT,context);
				}
				jsonObject.put(MODEL,modelForChat);
				jsonObject.put(MESSAGES,newJsonArray);
			}
			// Tuning parameters are merged into the body last, after the branch-specific keys are
			// set, so a parameter key overwrites any same-named key.
			if(parameters != null && !parameters.isEmpty()){
				validateparameters(parameters,jsonObject);
			}
			// Added after all portal headers, so it is always present on the outgoing request.
			headerMap.put("content-type","application/json");
			executePlatFormAI(urlString,jsonObject,headerMap,responseVendor, referencer); 
		}
		 catch (ExecutionException executeEx) {
			// Any ExecutionException from the body is stamped with this statement's line and
			// rethrown otherwise unchanged.
			executeEx.setLine(statementTree.getLine());
			throw executeEx;
		}
		catch(NumberFormatException | NullPointerException nullEx) {
			// Null pointers (for example a missing tokenId or filename) and number format errors
			// are logged and reported as one shared error.
			LOGGER.log(Level.SEVERE, "[zia] [Execute] Error while executing zia task -  exception ",nullEx);
			ErrorConstants.fileError(143, "ziaNullPointerException", "ziaNullPointerException", statementTree.getLine());
		}
		catch (Exception ex) {
			// Anything else, such as a ClassCastException from a mistyped portal value or an HTTP
			// failure rethrown by executePlatFormAI, becomes an internal error.
			LOGGER.log(Level.SEVERE, "[zia] [Execute] Error while executing zia task ",ex);
			ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[]{}, statementTree.getLine());
		}
	}

    /**
     * Same request flow as execute, with four differences. Arguments come from
     * ziaCompleteTaskInfo, evaluated in a fresh ExecutionContext. Error lines come from
     * getLineUsingExpr. The ZUID header is the logged-in user's rather than the super admin's. The
     * result goes to executePlatFormAIUsingExpr.
     */
    @Override
	public void executeUsingExpr(ExecutionReferencer referencer) {
		try {
			// One context with a new ExpressionLevelContext is shared by every argument evaluation
			// in this run.
			ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
			String message = (String)evalExpressionAndReutrnCastValUsingExpr(ziaCompleteTaskInfo.getMessageExpression(), DataTypes.DelugeType.STRING, executionContext);
			Object imageObject = null;
			if(ziaCompleteTaskInfo.getFilesExpression() != null){
				// As in execute, the files expression is evaluated untyped once to choose the File
				// or String route, then again with the matching target type.
				Object files = ziaCompleteTaskInfo.getFilesExpression().evaluate(executionContext);
				if(files instanceof File){
					((File)files).getName();
					imageObject = (File)evalExpression(ziaCompleteTaskInfo.getFilesExpression(), DataTypes.DelugeType.FILE, executionContext);
				}else if(files instanceof String){
					imageObject = evalExpression(ziaCompleteTaskInfo.getFilesExpression(),DataTypes.DelugeType.STRING,executionContext);
				}
			}
			String context = null;
			if(ziaCompleteTaskInfo.getContextExpression() != null){
				context = (String)evalExpression(ziaCompleteTaskInfo.getContextExpression(), DataTypes.DelugeType.STRING, executionContext);
			}
			Map parameters = null;
			if(ziaCompleteTaskInfo.getParamExpression() != null){
				parameters = (Map)evalExpression(ziaCompleteTaskInfo.getParamExpression(), DataTypes.DelugeType.MAP, executionContext);
			}
			String vendor = "";
			if(ziaCompleteTaskInfo.getVendorExpression() != null){
				vendor = (String)evalExpression(ziaCompleteTaskInfo.getVendorExpression(), DataTypes.DelugeType.STRING, executionContext);
			}
			String model = "1";
			if(ziaCompleteTaskInfo.getModelExpression() != null){
				model = (String)evalExpression(ziaCompleteTaskInfo.getModelExpression(), DataTypes.DelugeType.STRING, executionContext);
			}

			String urlString = null;
			String modelForChat = "";
			String modelForVision = "";

			JSONObject jsonObject = new JSONObject();

			ClientInterface clientInterface = referencer.getClientInterface();
			String configVendor = null;
			String responseVendor = null;
			Map<String, String> headerMap = new HashMap<String, String>();
			headerMap.put(SERVICE_ORG_ID, clientInterface.getScopeId().toString());
			headerMap.put(SERVICE, String.valueOf(clientInterface.getServiceConstant()));
			SystemProperties sysProperties = referencer.getSystemProperties();
			// When no login ZUID is known, a null value is stored; HashMap accepts it, so the
			// header map then carries a null entry.
			headerMap.put(ZUID, sysProperties.getLoginZUID()!=null ? sysProperties.getLoginZUID().toString() : null);
			Map portalInfo = clientInterface.getZiaPortalInfo();
			if(portalInfo.get("portalId")!=null){
				headerMap.put(PORTAL_ID, portalInfo.get("portalId").toString());
			}
			if(portalInfo.get("authToken")!=null){
				headerMap.put("Authorization", "Zoho-oauthtoken " + portalInfo.get("authToken").toString());
			}
			if(portalInfo.get("vendorId")!=null){
				int vendorId = (int) portalInfo.get("vendorId");
				// Unlike execute, these values are cast rather than converted with toString. A
				// model that is not a String raises ClassCastException and ends as an internal
				// error.
				modelForChat = portalInfo.get("model")!=null ? (String) portalInfo.get("model") : "";
				modelForVision = portalInfo.get("visionModel")!=null ? (String) portalInfo.get("visionModel") : "";
				switch (vendorId) {
					case 1:
						configVendor = "openai";
						headerMap.put(TOKEN_ID, portalInfo.get("tokenId").toString());
						responseVendor = "openai";
						break;
					case 2:
						configVendor = "zia";
						responseVendor = "zoho";
						break;
					case 3:
						configVendor = "google_ai";
						headerMap.put(TOKEN_ID, portalInfo.get("tokenId").toString());
						responseVendor = "google";
						break;
					case 4:
						configVendor = "anthropic";
						headerMap.put(TOKEN_ID, portalInfo.get("tokenId").toString());
						responseVendor = "anthropic";
						break;
					default:
						ErrorConstants.fileError(144, "ZiaNonPortal", "ZiaNonPortal", getLineUsingExpr());
						break;
				}
			}
			String fileType = null;
			if (imageObject != null) {
				String base64EncodedString = null;
				String fileName = null;
				String mimeType = null;
				// File resolution, data URI building, and the type, size and message checks match
				// execute step for step.
				if(imageObject instanceof String) {
					Map<String,Object> fileDetails = null;
					byte[] bytes = null;
					String adminscope = clientInterface.getAdminZUID().toString();
                	DelugeFileSource delugeDataSource = referencer.getExternal().getDelugeFileSource();
					fileDetails = delugeDataSource.getFileOrImageDetailsMapWithSizeRestr(imageObject.toString(),adminscope);
					if(delugeDataSource.isFailureStatus(fileDetails)){
						LOGGER.log(Level.SEVERE, "Exception While fetching File Details");
					} else {
						fileName = fileDetails.get("filename").toString();
						bytes = (byte[]) fileDetails.get("filecontent");
						fileType = fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
						if(fileType != null){
							if(fileType.equals("pdf")){
								mimeType = "application/pdf";
							} else {
								mimeType = "image/"+fileType;
							}
						}
						base64EncodedString = "data:"+mimeType+";base64,"+Base64.getEncoder().encodeToString(bytes);
					}
				} 
				else if(imageObject instanceof File)
				{
					int size = ((File) imageObject).getSize();
					if(size > 50*1024*1024){
						ErrorConstants.fileError(146, "ZiaFileSizeError", "ZiaFileSizeError", getLineUsingExpr());
					}
					fileName = ((File) imageObject).getName();
					fileType = fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
					if(fileType != null){
						if(fileType.equals("pdf")){
							mimeType = "application/pdf";
						} else {
							mimeType = "image/"+fileType;
						}
					}
					base64EncodedString = "data:"+mimeType+";base64,"+Base64.getEncoder().encodeToString(((File)imageObject).getContentByteArray());
				}
				if(base64EncodedString == null){
					ErrorConstants.fileError(145, "InvalidFile", "InvalidFile", getLineUsingExpr());
				}
				if(fileType != null && !isAllowedFileType(configVendor,fileType)){
					ErrorConstants.fileError(145, "ZiaFileTypeNotAllowedMessage", "ZiaFileTypeNotAllowedMessage", new String[]{fileType,responseVendor}, getLineUsingExpr());
				}
				if(message.length() > 1200000){
					ErrorConstants.fileError(143, "ZiaMessageSizeError", "ZiaMessageSizeError", getLineUsingExpr());
				}
				// The endpoint choice and both body shapes are the same as in execute.
				if(configVendor != "zia"){
					urlString = getPlatformAIUrl()+configVendor+"/chat";
					JSONObject imageMap = new JSONObject();
					imageMap.put(TYPE, BASE64);
					imageMap.put(BASE64, base64EncodedString);
					JSONObject imageMap2 = new JSONObject();
					if(fileType!=null)	{
						if(fileType.equals("pdf")) {
							imageMap.put("mime-type","application/"+fileType);
							imageMap2.put(TYPE,"file");
							imageMap2.put("file",imageMap);
						} else {
							imageMap.put("mime-type","image/"+fileType);
							imageMap2.put(TYPE,IMAGE);
							imageMap2.put(IMAGE,imageMap);
						}
					}
					JSONObject textMap = new JSONObject();
					textMap.put(TYPE,"text");
					textMap.put("text",message);
					JSONArray contentsArray = new JSONArray();
					contentsArray.put(imageMap2);
					contentsArray.put(textMap);
					JSONObject messageMap = new JSONObject();
					messageMap.put(ROLE,USER);
					messageMap.put("contents",contentsArray);
					JSONArray messageArray = new JSONArray();
					messageArray.put(messageMap);
					jsonObject.put(MODEL,modelForChat);
					jsonObject.put(MESSAGES,messageArray);
				}
				else{
					urlString = getPlatformAIUrl()+configVendor+"/vision";
					Map<String, Object> base64Map = new HashMap<String, Object>();
					base64Map.put(TYPE,BASE64);
					base64Map.put(BASE64,base64EncodedString);
					Map<String, Object> FileTypeMap = new HashMap<String, Object>();
					String type = IMAGE;
					if(fileType.equals("pdf")) {
						type=fileType;
					}
					FileTypeMap.put(type, base64Map);
					FileTypeMap.put(TYPE,type);
					List fileList = new ArrayList();
					fileList.add(FileTypeMap);
					JSONArray base64Array = new JSONArray();
					base64Array.put(base64Map);
					jsonObject.put(MODEL,modelForVision);
					jsonObject.put(FILES,fileList);
					jsonObject.put(CONTENT,message);
				}
			} else {
				urlString = getPlatformAIUrl()+"{ai_vendor}/chat";
				if(configVendor != null){
					urlString = urlString.replace("{ai_vendor}",configVendor);
				}
                Map<String, Object> newMap = new HashMap<String, Object>();
				newMap.put(ROLE,USER);
				newMap.put(CONTENT,message);
				JSONArray newJsonArray = new JSONArray();
				newJsonArray.put(newMap);
			    if(context != null){
					jsonObject.put(CONTEXT,context);
				}
				jsonObject.put(MODEL,modelForChat);
				jsonObject.put(MESSAGES,newJsonArray);
			}
			if(parameters != null && !parameters.isEmpty()){
				validateparameters(parameters,jsonObject);
			}
			headerMap.put("content-type","application/json");
			executePlatFormAIUsingExpr(urlString,jsonObject,headerMap,responseVendor, referencer); 
		}
		 catch (ExecutionException executeEx) {
				// Stamps the expression-path line number before rethrowing.
				executeEx.setLine(getLineUsingExpr());
			throw executeEx;
		}
		catch(NumberFormatException | NullPointerException nullEx) {
			LOGGER.log(Level.SEVERE, "[zia] [Execute] Error while executing zia task -  exception ",nullEx);
			ErrorConstants.fileError(143, "ziaNullPointerException", "ziaNullPointerException", getLineUsingExpr());
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "[zia] [Execute] Error while executing zia task ",ex);
			ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[]{}, getLineUsingExpr());
		}
	}
	
	/**
	 * Sends the JSON body by POST and converts the HTTP response into a ResponseObject for
	 * responseVendor. It stores that object under variableName with a null-timezone date factory,
	 * then continues with Task.execute. Socket and connection timeouts become the fixed overload
	 * reply instead of failing the statement; other exceptions go back to the caller's catch
	 * blocks.
	 */
	public void executePlatFormAI(String urlString,JSONObject jsonObject,Map<String, String> headerMap,String responseVendor, ExecutionReferencer referencer) throws Exception{
		ResponseObject responseObject = null;
		try{
			DelugeHttpResponse response = BuiltInUtil.invokeAPI(urlString, DelugeHttpRequest.HttpMethod.POST,null,jsonObject.toString(),headerMap,"application/json",null,"DEFAULT",null,0,referencer,false,null,null);	
			responseObject = (ResponseObject) BuiltInUtil.getSimpleOrDetailedResponse(response,responseVendor);
		}
		catch(Exception ex){
			// An exception without a message cannot be compared with the timeout messages, so it
			// is rethrown at once.
			if(ex.getMessage()==null) {
				throw ex;
			}
			if(ex.getMessage().equals(DelugeHttpException.DelugeHttpExceptionMessages.SOCKET_TIMEOUT.getErrorMessage()) || ex.getMessage().equals(DelugeHttpException.DelugeHttpExceptionMessages.CONNECTION_TIMEOUT.getErrorMessage())){
				responseObject = getOverLoadResponse(responseVendor);
			} else {
				throw ex;
			}
        }
		// Reached only with a response object: on a timeout the variable still receives one, whose
		// status is false.
		getWFResult(referencer).addVariable(variableName, responseObject, null, DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY);
		super.execute(referencer);
	}

	/**
	 * Twin of executePlatFormAI for the expression path. Only the variable binding call and the
	 * continuation into Task differ.
	 */
	public void executePlatFormAIUsingExpr(String urlString,JSONObject jsonObject,Map<String, String> headerMap,String responseVendor, ExecutionReferencer referencer) throws Exception{
		ResponseObject responseObject = null;
		try{
			DelugeHttpResponse response = BuiltInUtil.invokeAPI(urlString, DelugeHttpRequest.HttpMethod.POST,null,jsonObject.toString(),headerMap,"application/json",null,"DEFAULT",null,0,referencer,false,null,null);	
			responseObject = (ResponseObject) BuiltInUtil.getSimpleOrDetailedResponse(response,responseVendor);
		}
		catch(Exception ex){
			if(ex.getMessage()==null) {
				throw ex;
			}
			if(ex.getMessage().equals(DelugeHttpException.DelugeHttpExceptionMessages.SOCKET_TIMEOUT.getErrorMessage()) || ex.getMessage().equals(DelugeHttpException.DelugeHttpExceptionMessages.CONNECTION_TIMEOUT.getErrorMessage())){
				responseObject = getOverLoadResponse(responseVendor);
			} else {
				throw ex;
			}
        }
		getWFResult(referencer).addVariableUsingExpr(variableName, responseObject, null, DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY);
		super.executeUsingExpr(referencer);
	}

	/**
	 * Chooses GOOGLE_FILETYPE_PATTERN, ZIA_FILETYPE_PATTERN or COMMON_FILETYPE_PATTERN by
	 * configVendor and uses find, so any match between word boundaries passes. For example, webp
	 * passes the first and last patterns but fails the middle one. A dotless name such as scan-pdf
	 * passes the pdf patterns because the hyphen creates a boundary. A null vendor always gives
	 * false.
	 */
	public Boolean isAllowedFileType(String vendor, String fileType){
		if(vendor != null){
			if(vendor.equals("google_ai")){
				  Matcher matcher = GOOGLE_FILETYPE_PATTERN.matcher(fileType);
				  return matcher.find();
			} else if(vendor.equals("zia")){
				Matcher matcher = ZIA_FILETYPE_PATTERN.matcher(fileType);
				return matcher.find();
			} else {
				Matcher matcher = COMMON_FILETYPE_PATTERN.matcher(fileType);
				return matcher.find();
			}
		} else{
			return false;
		}
	}

	/**
	 * Copies each allowed String key and its value into the request body. Non-String keys are
	 * skipped without a report. An unknown String key is reported together with the allowed list,
	 * using the tree line when statementTree exists and the expression line otherwise. Any
	 * exception in the loop is logged and not rethrown, so keys copied before it stay in the body.
	 */
	public void validateparameters(Map parameters,JSONObject jsonObject){
		try{
			for (Object key : parameters.keySet()) {
			if(key instanceof String ) {
				String strKey = (String) key;
			if(!PARAMETERS.contains(strKey)){
				ErrorConstants.fileError(143, "ZiaInvalidParameter", "ZiaInvalidParameter", new String[]{strKey,PARAMETERS.toString()}, statementTree != null? statementTree.getLine(): getLineUsingExpr() );
				continue;
			}
			jsonObject.put(strKey,parameters.get(strKey));
			}
		}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "[zia] [validateparameters] Error while validating parameters :: {0} ::",new String[]{e.getMessage()});
		}
	}

	/**
	 * Wraps the shared TIMEOUTRESPONSE as a vendor response, marks it failed and sets its class to
	 * Map. The casts require getSimpleOrDetailedResponse to return a ZiaResponseObject here.
	 */
	private ResponseObject getOverLoadResponse(String responseVendor) {
		ResponseObject responseObject = (ResponseObject) BuiltInUtil.getSimpleOrDetailedResponse(TIMEOUTRESPONSE,responseVendor);
		((ZiaResponseObject) responseObject).setStatus(false);
        ((ZiaResponseObject) responseObject).setClassName(Map.class);
		return responseObject;
	}


}
