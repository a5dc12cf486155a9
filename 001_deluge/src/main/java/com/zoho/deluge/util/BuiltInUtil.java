/*
 * Static helpers behind the script language's built-in web and integration calls: they send HTTP
 * requests, shape the replies, and convert records between maps, JSON and XML. Every invokeUrl
 * overload fills in defaults and passes the call down to the nineteen-argument version. That
 * version picks a request body and calls the thirteen-argument version, which filters headers and
 * runs a DoHttpRequest; the reply is then shaped by getInvokeurlResponse. invokeAPI builds a
 * DelugeHttpRequest instead and records its outcome in a WebhookLogger. The older HTTPClient
 * helpers and the XML builders share escapeXmlText and the NVPair conversion, and the only shared
 * state is the static lookup lists and maps filled at class load.
 */
package com.zoho.deluge.util;

import HTTPClient.AuthorizationInfo;
import HTTPClient.GoogleAuthorizationInfo;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;
import HTTPClient.URI;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.workengine.message.XMLTemplateData;
import com.adventnet.workengine.service.ClientServiceFactory;
import com.adventnet.workengine.service.ClientServiceInterface;
import com.adventnet.workengine.util.PredictUtil;
import com.adventnet.workengine.util.WorkEngineUtil;
import com.adventnet.workengine.util.XMLCharReplace;
import com.zoho.creator.deluge.util.APIUtil;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.file.File;
import com.zoho.deluge.file.FileUtil;
import com.zoho.deluge.logger.WebhookLogger;
import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.response.ZiaResponseObject;
import com.zoho.deluge.v1.core.engine.webhook.exception.WebhookException;
import com.zoho.workengine.WorkEngineServiceDetailsImpl;
import com.zoho.workengine.http.exception.DelugeHttpException;
import com.zoho.workengine.http.request.DelugeHttpEntity;
import com.zoho.workengine.http.request.DelugeHttpRequest;
import com.zoho.workengine.http.request.builder.DelugeHttpEntityBuilder;
import com.zoho.workengine.http.request.builder.DelugeHttpRequestBuilder;
import com.zoho.workengine.http.response.DelugeHttpResponse;
import com.zoho.workengine.services.integration.DoHttpRequest;
import com.zoho.workengine.services.integration.DoHttpResponse;
import com.zoho.workengine.services.integration.KeyValue;
import com.zoho.workengine.services.integration.Proxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.naming.SizeLimitExceededException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.execchain.RequestAbortedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class BuiltInUtil {

	/**
	 * Every log call in this class uses SEVERE, including routine lines such as the success
	 * message and size reports.
	 */
	public static final Logger LOGGER = Logger.getLogger(BuiltInUtil.class.getName());

	/**
	 * Holds getall, because the literal is lowercased once at class load, so any comparison
	 * against it needs lowercased input.
	 */
	public static final String GET_ALL = "GETALL".toLowerCase();

	/**
	 * getUrlResponse compares GET with equalsIgnoreCase, so GET or Get also select a GET request
	 * there.
	 */
	public static final String GET = "get";
	public static final String POST = "post";
	/**
	 * These three are the keys of the detailed response map built by getInvokeurlResponse,
	 * getUrlFunctionResponse and getSimpleOrDetailedResponse: status code, header map and body
	 * text.
	 */
	public static final String RESPONSETEXT = "responseText";
	public static final String RESPONSECODE = "responseCode";
	public static final String RESPONSEHEADER = "responseHeader";

	// PARAMS
	public static final String API = "api";
	public static final String RECORDS = "records";

	public static final String FUNCTIONNAME = "FUNCTIONNAME";
	public static final String APIKEYCONST = "apikey";
	public static final String ISCTICKETCONST = "iscticket";
	public static final String ADMINUSERNAME = "adminUserName";
	public static final String ADMINEMAILID = "adminEmailId";
	public static final String ISCSCOPE = "iscscope";

	/**
	 * createInvoice reads CUSTOMERURL from its param map and expects a {moduleName} placeholder in
	 * it, which it replaces with customers.
	 */
	public static final String CUSTOMERURL = "CUSTOMERURL";
	public static final String INVOICEOPENURL = "INVOICEOPENURL";
	public static final String ATTACHFILEURL = "ATTACHFILEURL";

	public static final String REGEX_LIMIT = "DL_REGEX_LIMIT";
	public static final String FILE_SIZE_LIMIT = "DL_FILE_SIZE_LIMIT";


	public static final String IS24HRFORMAT = "is24HrFormat";

	public static final String AUTHTOKEN = "authtoken";
	public static final String SCOPE = "scope";
	public static final String APIURL = "apiurl";

	public static final String ISCZUID = "isczuid";
	public static final String ZOHOAPIKEY = "ZOHO_API_KEY";
	public static final String ISCSERVICENAME = "iscservicename";
	public static final String ZSERVICE = "zservice";
	public static final String SERVICENAME = "servicename";
	public static final String ZUID = "zuid";
	public static final String ADMINSCOPE = "adminscope";
	public static final String IPADDRESS = "IPAddress";

	public static final String APPID = "appid";
	public static final String CURRENT_SCRIPT_APP_ID = "currentScriptAppID";

	// CUSTOMER URL
	public static final String URL_GETCUSTOMERDETAIL = "customerDetail";
	public static final String CONVERTINVOICEOPEN = "invoiceOpen";
	/**
	 * This name keeps mixed case, while the keys of crmValues are stored lowercased, so it must be
	 * lowercased before it is looked up there.
	 */
	public static final String URL_CRMATTACHFILE = "zoho.crm.attachFile";

	// ERROR CONSTANTS
	public static final String CTYPE_ERROR_MAP_COLLECTION = "MAP / COLLECTION";
	public static final String CTYPE_ERROR_MAP_STRING_COLLECTION = "MAP / STRING / COLLECTION";
	public static final String CTYPE_ERROR_MAP_STRING_COLLECTION_FILE = "MAP / STRING / COLLECTION / FILE";
	public static final String CTYPE_ERROR_MAP_STRING = "MAP / STRING";
	public static final String CTYPE_ERROR_MAP_STRING_FILE = "MAP / STRING / FILE";
	public static final String COLLECTION_MAP = "COLLECTION / MAP";
	public static final String COLLECTION_MAP_FILE = "COLLECTION / MAP / FILE";

	/**
	 * getCrmParameterMap compares the four order-type module names against these with
	 * equalsIgnoreCase, so the capitalised root name it builds still matches.
	 */
	public static final String CRM_LEADS = "leads";
	public static final String CRM_CONTACTS = "contacts";
	public static final String CRM_ACCOUNTS = "accounts";
	public static final String CRM_TASKS = "tasks";
	public static final String CRM_EVENTS = "events";
	public static final String CRM_POTENTIALS = "potentials";
	public static final String CRM_CASES = "cases";
	public static final String CRM_SOLUTIONS = "solutions";
	public static final String CRM_PRODUCTS = "products";
	public static final String CRM_PRICEBOOKS = "pricebooks";
	public static final String CRM_VENDORS = "vendors";
	public static final String CRM_QUOTES = "quotes";
	public static final String CRM_PURCHASEORDERS = "purchaseorders";
	public static final String CRM_SALESORDERS = "salesorders";
	public static final String CRM_INVOICES = "invoices";
	public static final String CRM_CAMPAIGNS = "campaigns";
	public static final String CRM_NOTES = "notes";

	/**
	 * These names keep mixed case here but are lowercased when added to RECRUIT_MODULES, so a
	 * membership check needs a lowercased name such as jobopenings.
	 */
	public static final String RECRUIT_JOBOPENINGS = "JobOpenings";
	public static final String RECRUIT_CANDIDATES = "Candidates";
	public static final String RECRUIT_CLIENTS = "Clients";
	public static final String RECRUIT_CLIENTCONTACTS = "ClientContacts";

	// PEOPLE
	public static final String PEOPLE_ASSET = "asset";
	public static final String PEOPLE_DESIGNATION = "designation";
	public static final String PEOPLE_EMPLOYEE = "employee";
	public static final String PEOPLE_LEAVE = "leave";
	public static final String PEOPLE_TRAVELEXPENSE = "travelexpenses";
	public static final String PEOPLE_TRAVELREQUEST = "travelrequest";
	public static final String PEOPLE_LOCATION = "location";

	// INT
	public static final int ONE_MB = 1048576;

	/**
	 * 52428800 bytes is 50 × ONE_MB (1048576). FIFTYMB_LIMIT is the same value under a second name
	 * and is the limit the HashMap-multipart invokeUrl overload passes down.
	 */
	public static final int WEBH0OK_RESPONSE_LIMIT = 52428800;
	public static final int FIFTYMB_LIMIT = WEBH0OK_RESPONSE_LIMIT;
	/**
	 * These are 5, 10 and 20 times ONE_MB, that is 5242880, 10485760 and 20971520 bytes.
	 */
	public static final int FIVEMB_LIMIT = 5242880;
	public static final int TENMB_LIMIT = 10485760;
	public static final int TWENTY_LIMIT = 20971520;

	/**
	 * These are plain public ArrayLists, so code elsewhere can still change them after the static
	 * block has filled them.
	 */
	public static final List<String> CRM_MODULES = new ArrayList<String>();
	public static final List<String> PEOPLE_MODULES = new ArrayList<String>();
	public static final List<String> RECRUIT_MODULES = new ArrayList<String>();

	private static final String C_XML_CONTENT_LENGTH = "_c_xml_contentlength";
	private static final Integer XML_SIZE_LIMITATION = TENMB_LIMIT;

	/**
	 * 2097152 bytes is 2 × ONE_MB. getUrlResponseString raises a predict event once a response
	 * body reaches this size.
	 */
	private static final Integer LIMITATION_TO_PRINT_LOGGER = 2097152;

	static {
		// Runs once at class load and fills the lists in this order: seventeen CRM names, then
		// four Recruit names lowercased, then seven People names.
		CRM_MODULES.add(CRM_LEADS);
		CRM_MODULES.add(CRM_CONTACTS);
		CRM_MODULES.add(CRM_ACCOUNTS);
		CRM_MODULES.add(CRM_TASKS);
		CRM_MODULES.add(CRM_EVENTS);
		CRM_MODULES.add(CRM_POTENTIALS);
		CRM_MODULES.add(CRM_CASES);
		CRM_MODULES.add(CRM_SOLUTIONS);
		CRM_MODULES.add(CRM_PRODUCTS);
		CRM_MODULES.add(CRM_PRICEBOOKS);
		CRM_MODULES.add(CRM_VENDORS);
		CRM_MODULES.add(CRM_QUOTES);
		CRM_MODULES.add(CRM_PURCHASEORDERS);
		CRM_MODULES.add(CRM_SALESORDERS);
		CRM_MODULES.add(CRM_INVOICES);
		CRM_MODULES.add(CRM_CAMPAIGNS);
		CRM_MODULES.add(CRM_NOTES);

		RECRUIT_MODULES.add(RECRUIT_JOBOPENINGS.toLowerCase());
		RECRUIT_MODULES.add(RECRUIT_CANDIDATES.toLowerCase());
		RECRUIT_MODULES.add(RECRUIT_CLIENTS.toLowerCase());
		RECRUIT_MODULES.add(RECRUIT_CLIENTCONTACTS.toLowerCase());

		PEOPLE_MODULES.add(PEOPLE_ASSET);
		PEOPLE_MODULES.add(PEOPLE_DESIGNATION);
		PEOPLE_MODULES.add(PEOPLE_EMPLOYEE);
		PEOPLE_MODULES.add(PEOPLE_LEAVE);
		PEOPLE_MODULES.add(PEOPLE_TRAVELEXPENSE);
		PEOPLE_MODULES.add(PEOPLE_TRAVELREQUEST);
		PEOPLE_MODULES.add(PEOPLE_LOCATION);

	}
	/**
	 * These maps act as sets of function names. Each name is stored lowercased with a null value,
	 * so containsKey is the useful check, get returns null for these keys, and a lookup must
	 * lowercase the name first.
	 */
	public static Map<String, Map<String, Object>> recruitValues = new HashMap<String, Map<String, Object>>();

	public static Map<String, Map<String, Object>> calendarValues = new HashMap<String, Map<String, Object>>();

	public static Map<String, Map<String, Object>> reportsValues = new HashMap<String, Map<String, Object>>();

	public static Map<String, Map<String, Object>> crmValues = new HashMap<String, Map<String, Object>>();

	public static Map<String, Map<String, Object>> invoiceValues = new HashMap<String, Map<String, Object>>();

	public static Map<String, Map<String, Object>> gappsValues = new HashMap<String, Map<String, Object>>();

	public static Map<String, Map<String, Object>> peopleValues = new HashMap<String, Map<String, Object>>();

	public static final String STATUS = "status";

	static {

		// Each literal is lowercased, so the mixed-case spellings only help the reader. For
		// example the key for ._getRecordById ends up all lowercase.
		recruitValues.put("zoho.recruit._addRecord".toLowerCase(), null);
		recruitValues.put("zoho.recruit._getRecords".toLowerCase(), null);
		recruitValues.put("zoho.recruit._getRecordById".toLowerCase(), null);
		recruitValues.put("zoho.recruit._searchRecords".toLowerCase(), null);
		recruitValues.put("zoho.recruit._updateRecord".toLowerCase(), null);
		recruitValues.put("zoho.recruit._uploadDocument".toLowerCase(), null);

		calendarValues.put("zoho.calendar.createEvent".toLowerCase(), null);

		reportsValues.put("zoho.reports.createrow".toLowerCase(), null);
		reportsValues.put("zoho.reports.deleteRow".toLowerCase(), null);
		reportsValues.put("zoho.reports.updatedata".toLowerCase(), null);

		crmValues.put("zoho.crm.create".toLowerCase(), null);
		crmValues.put("zoho.crm.getRecords".toLowerCase(), null);
		crmValues.put("zoho.crm.searchRecords".toLowerCase(), null);
		crmValues.put("zoho.crm.searchRecordsByPDC".toLowerCase(), null);
		crmValues.put("zoho.crm.updateRecord".toLowerCase(), null);
		crmValues.put("zoho.crm.getRelatedRecords".toLowerCase(), null);
		crmValues.put("zoho.crm.getRecordById".toLowerCase(), null);
		crmValues.put("zoho.crm.attachFile".toLowerCase(), null);

		peopleValues.put("zoho.people.create".toLowerCase(), null);
		peopleValues.put("zoho.people.update".toLowerCase(), null);
		peopleValues.put("zoho.people.getRecords".toLowerCase(), null);
		peopleValues.put("zoho.people.searchRecords".toLowerCase(), null);
		peopleValues.put("zoho.people.getRecordById".toLowerCase(), null);

		// Both the underscore and the plain spellings of invoice, draft and customer creation are
		// registered, so either form is found by a lowercased lookup.
		invoiceValues.put("zoho.invoice.createinvoice".toLowerCase(), null);
		invoiceValues.put("zoho.invoice._createinvoice".toLowerCase(), null);
		invoiceValues.put("zoho.invoice._createdraft".toLowerCase(), null);
		invoiceValues.put("zoho.invoice.createdraft".toLowerCase(), null);
		invoiceValues.put("zoho.invoice._createcustomer".toLowerCase(), null);
		invoiceValues.put("zoho.invoice.createcustomer".toLowerCase(), null);
		invoiceValues.put("zoho.invoice.getInvoiceInfo".toLowerCase(), null);
		invoiceValues.put("zoho.invoice.createexpense".toLowerCase(), null);
		invoiceValues.put("zoho.invoice.createestimate".toLowerCase(), null);
		invoiceValues.put("zoho.invoice.createexpensecategory".toLowerCase(), null);
		invoiceValues.put("zoho.invoice.createpayment".toLowerCase(), null);

		gappsValues.put("zoho.gapps.users".toLowerCase(), null);
		gappsValues.put("zoho.gapps.createEvent".toLowerCase(), null);
		gappsValues.put("zoho.gapps.createEvents".toLowerCase(), null);

	}

	/**
	 * The match is exact and case-sensitive against two fully lowercased names. A mixed-case name
	 * returns false, and a null name throws NullPointerException.
	 */
	public static boolean isInvoiceCreation(String funName) {
		return (funName.equals("zoho.invoice.createinvoice")
				|| funName.equals("zoho.invoice.createdraft"));
	}

	/**
	 * Tries three readings of the input and returns the first that works. First it is read as a
	 * JSON object converted through XMLCharReplace, then as a JSON array placed under the key json
	 * and converted the same way, and last as XML that is parsed and serialised back. Only the
	 * first two results get a root wrapper. Only the XML failure is rethrown.
	 */
	public static XMLTemplateData convertToXMLFormat(String xmlRawString) throws Exception {
		XMLTemplateData xmlData = new XMLTemplateData();
		try {
			XMLCharReplace xmlReplace = new XMLCharReplace(xmlRawString);
			// Raw newlines become the two characters backslash-n, so multi-line string values stay
			// valid JSON escapes. xmlRawString is reassigned only if the conversion succeeds, so
			// the fallbacks below still see the original text.
			xmlRawString = xmlReplace.toString(new TSHashMap(xmlRawString.replace("\n", "\\n")));

			// The converted output can hold several top-level elements, so one root element is put
			// around it to make a single document.
			xmlRawString = "<root>" + xmlRawString + "</root>";
			xmlData.setParsedXMLContent(xmlRawString);
			return xmlData;
		} catch (Exception ex) {
			try {
				TSArrayList jsonArray = new TSArrayList(xmlRawString.replace("\n", "\\n"));
				TSHashMap hashMapObj = new TSHashMap();

				// The array has no key of its own, so it goes under json. An input [1,2] is
				// therefore converted as if it were the map {"json":[1,2]}.
				hashMapObj.put("json", jsonArray);

				XMLCharReplace xmlReplace = new XMLCharReplace(xmlRawString);
				xmlRawString = xmlReplace.toString(hashMapObj);

				xmlRawString = "<root>" + xmlRawString + "</root>";
				xmlData.setParsedXMLContent(xmlRawString);
				return xmlData;
			} catch (Exception jsonArrayEx) {
				try {
					StringBuffer stringBuffer = new StringBuffer(xmlRawString);
					ByteArrayInputStream xmlInputStream = new ByteArrayInputStream(stringBuffer.toString().getBytes("UTF-8"));
					// The parser comes from SecurityUtil, so its configuration is whatever
					// SecurityUtil sets up, not JAXP defaults.
					DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();

					Document xmlDoc = docBuilder.parse(xmlInputStream);

					/* Serializes the parsed DOM back to XML text. */
					DOMSource domSource = new DOMSource(xmlDoc);
					// Only the output method is set to xml. The JAXP default then keeps the XML
					// declaration, and this third result is stored without a root wrapper.
					StringWriter writer = new StringWriter();
					TransformerFactory tf = TransformerFactory.newInstance();
					Transformer transformer = tf.newTransformer();
					transformer.setOutputProperty(OutputKeys.METHOD, "xml");
					transformer.transform(domSource, new StreamResult(writer));
					xmlData.setParsedXMLContent(writer.getBuffer().toString());
					return xmlData;
				} catch (Exception ex1) {
					// The exception from the XML parse is rethrown unchanged, so the caller never
					// learns why the two JSON readings failed.
					throw ex1;
				}
			}
		}
	}

	/**
	 * Parses the XML and logs whether internal entity expansion exceeds the limits.
	 */
	public static void printLoggerForInternalEntity(String xmlRawString) {
		// Only logs: it returns nothing and catches every exception. The first pass uses the
		// default SecurityUtil builder.
		StringBuffer stringBuffer = new StringBuffer(xmlRawString);
		try {
			ByteArrayInputStream xmlInputStream = new ByteArrayInputStream(stringBuffer.toString().getBytes("UTF-8"));
			DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
			docBuilder.parse(xmlInputStream);
		} catch (org.xml.sax.SAXParseException saxEx) {
			// A SAX failure in the first pass is checked against an expansion limit written as 0.
			// The text is then parsed again with createDocumentBuilder(true, false, null), and
			// that failure is checked against the limit written as 1,000.
			validateSAXException(saxEx, "0");
			try {
				ByteArrayInputStream xmlInputStream = new ByteArrayInputStream(stringBuffer.toString().getBytes("UTF-8"));
				DocumentBuilder docBuilder = SecurityUtil.createDocumentBuilder(true, false, null);
				docBuilder.parse(xmlInputStream);
			} catch (org.xml.sax.SAXParseException saxEx2) {
				validateSAXException(saxEx2, "1,000");
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "[XML EXCEPTION] :: Exception while using SecurityUtil.getDocumentBuilder with 1000 limit");
			}
		} catch (Exception e) {
			// Errors in the first pass that are not SAX errors, such as an encoding problem, are
			// logged without the exception object.
			LOGGER.log(Level.SEVERE, "[XML EXCEPTION] :: Exception while using SecurityUtil.getDocumentBuilder ");
		}
	}
	/**
	 * It checks if it is internal entity and logs accordingly.
	 */
	public static void validateSAXException(org.xml.sax.SAXParseException saxEx, String limit) {
		// Rebuilds the expected expansion-limit message for the given limit text and compares it
		// with equals. Any change in wording or number format, such as 1000 instead of 1,000,
		// sends the case to the generic branch.
		String entityExpansionError = "The parser has encountered more than \"" + limit + "\" entity expansions in this document; this is the limit imposed by the application.";
		String exMessage = saxEx.getMessage();
		if (exMessage != null && exMessage.equals(entityExpansionError)) {
			LOGGER.log(Level.SEVERE, "[XML EXCEPTION] :: Internal Entity Expansion Used :: Greater than {0}", limit);
		} else {
			// Any other message, including a null message, is logged as a generic parse error with
			// the stack trace.
			LOGGER.log(Level.SEVERE, "[XML EXCEPTION] :: Exception in Parsing :: Exception ::", saxEx);
		}
	}

	public static String validateUrlSecure(String urlString) {
		return urlString;
	}

	/**
	 * Convenience overload: no query parameters, no allow-list, the DoHttpResponse default size
	 * limit and no logger. It forwards to the twelve-argument overload.
	 */
	public static Object invokeUrl(String url, String httpType, Map<String, String> headerMap, Map requestMap, String requestValues, Boolean isSimple, List<KeyValue> filePart) {
		return invokeUrl(url, httpType, headerMap, requestMap, requestValues, isSimple, filePart, null, null, DoHttpResponse.CONTENT_LENGTH_LIMIT, false,null);
	}

	/**
	 * Same as the overload above, but it keeps the allow-list and logger supplied by the caller.
	 */
	public static Object invokeUrl(String url, String httpType, Map<String, String> headerMap, Map requestMap, String requestValues, Boolean isSimple, List<KeyValue> filePart, List<Map<String, String>> whitelistedURLs,WebhookLogger webhookLogger) {
		return invokeUrl(url, httpType, headerMap, requestMap, requestValues, isSimple, filePart, null,whitelistedURLs, DoHttpResponse.CONTENT_LENGTH_LIMIT, false, webhookLogger);
	}
	
	/**
	 * Sets the form-data and map-to-string flags to false, decoding and response type to null, and
	 * proxyRequired to true. It then goes through the seventeen-argument overload, which turns the
	 * null response type into DEFAULT.
	 */
	public static Object invokeUrl(String url, String httpType, Map<String, String> headerMap, Map requestMap, String requestValues, Boolean isSimple, List<KeyValue> filePart, Map queryParams, List<Map<String, String>> whitelistedURLs, int contentLengthLimit, Boolean isReturnDoHttpResponse,WebhookLogger webhookLogger) {
		return invokeUrl(url, httpType, headerMap, requestMap, requestValues, isSimple, filePart, false, queryParams, null, null, false, whitelistedURLs, true, contentLengthLimit, isReturnDoHttpResponse, webhookLogger);
	}

	/**
	 * End of the invokeUrl chain: checks the allow-list if one is given, escapes the URL, filters
	 * headers, and runs a DoHttpRequest. It returns the response still open, so the caller must
	 * close it, as the nineteen-argument overload does in its finally block.
	 */
	public static CloseableHttpResponse invokeUrl(String url, String httpType, Map headerMap, Map queryParams, Object bodyData, String bodyContentType, String respDecoding, DoHttpRequest.ResponseType respType, List<Map<String, String>> whitelistedURLs, Boolean proxyRequired, int contentLengthLimit, Integer socketTimeOut,WebhookLogger webhookLogger) throws Exception {

		// With no allow-list every URL passes. With a list, the URL and method must match an entry
		// before any other step runs.
		if(whitelistedURLs != null) {
			whitelistValidation(url, httpType, whitelistedURLs);
		}

		// httpType must equal an enum constant name of DoHttpRequest.HttpMethod exactly, or
		// valueOf throws IllegalArgumentException.
		DoHttpRequest.HttpMethod httpMethod = DoHttpRequest.HttpMethod.valueOf(httpType);
		Map<String, Object> enabledProperties = new HashMap<>();
		enabledProperties.put("enableNestedMapFix", Boolean.TRUE);

		// Escaping uses HTTPClient's URI.escape with the escaped-query character set. It runs
		// after the allow-list check, so allow-list entries are compared with the unescaped URL.
		url = URI.escape(url, URI.escpdQueryChar, true);
		// drops the user-agent and user import headers
		HashMap<String, String> newHeaderMap = new HashMap<>();
		// headerMap is cast to HashMap, so another Map type raises ClassCastException, which the
		// nineteen-argument overload rethrows instead of reporting. A null map gives an empty
		// header set.
		if(headerMap != null) {
			for (Map.Entry<String, String> entry : ((HashMap<String, String>) headerMap).entrySet()) {
				if (hasNoUserAgentAndUserImport(entry)) {
					newHeaderMap.put(entry.getKey(), entry.getValue());
				}
			}
		}

		DoHttpRequest requestObj = new DoHttpRequest(url, httpMethod, newHeaderMap, queryParams, bodyData, bodyContentType, contentLengthLimit, enabledProperties,webhookLogger);
		// Internal platform URLs are sent directly and all others through the proxy. When the
		// external proxy property is enabled, internalCall returns false, so every request then
		// uses the proxy.
		requestObj.setProxy(!internalCall(url));
		requestObj.setResponseDecoding(respDecoding);
		requestObj.setResponseType(respType);
		// A null timeout leaves DoHttpRequest's own default in place.
		if (socketTimeOut != null) {
			requestObj.setSocketTimeout(socketTimeOut);
		}
		return requestObj.execute();
	}

	public static final String SENDMAIL = "mail";
	/**
	 * The negative lookahead covers the whole string, so the pattern matches only text that
	 * nowhere contains user-agent or zsec_user_import_url as a whole word. (?s) lets the check see
	 * past newlines, and CASE_INSENSITIVE also catches User-Agent.
	 */
	public static final String ENTRY_REGEX_STRING = "(?s)^(?!.*\\b(user-agent|zsec_user_import_url)\\b).*";
	public static final Pattern ENTRY_REGEX_PATTERN = Pattern.compile(ENTRY_REGEX_STRING, Pattern.CASE_INSENSITIVE);

	/**
	 * Keeps an entry only if its key is non-null and free of both words, and its value is null or
	 * free of them. Accept: text/html is kept. User-Agent: x and X-My-User-Agent: x are dropped,
	 * because hyphens count as word boundaries. Accept: user-agent is dropped because values are
	 * checked too.
	 */
	public static boolean hasNoUserAgentAndUserImport(Map.Entry<String, String> entry) {

		boolean keyMatch = entry.getKey() != null && ENTRY_REGEX_PATTERN.matcher(entry.getKey()).matches();
		boolean valueMatch = entry.getValue() == null || ENTRY_REGEX_PATTERN.matcher(entry.getValue()).matches();

		return keyMatch && valueMatch;
	}




	/**
	 * Files come first in the list and string parts after them, each in its map's iteration order.
	 * A string part is a map holding content, an optional contentType (text/plain when the key is
	 * absent) and an optional encodingType (no charset when absent), and it becomes a StringBody.
	 */
	public static Object buildMultiPartMap(Map<String, Map<String, String>> stringPart,Map<String,File> filePart){
		List<KeyValue> multiPartMap = new TSArrayList();
		if (filePart != null && !filePart.isEmpty()) {
			Set keyset = filePart.keySet();
			Iterator<String> itr = keyset.iterator();
			while (itr.hasNext()) {
				String key  = itr.next();
				File file  = filePart.get(key);
				multiPartMap.add(new KeyValue(key, file));
			}
		}
		if (stringPart != null && !stringPart.isEmpty()) {
			Set keyset = stringPart.keySet();
			Iterator<String> itr = keyset.iterator();
			while (itr.hasNext()) {
				String key  = itr.next();
				Map<String, String> stringdetails = null;
				stringdetails  = stringPart.get(key);
				String contentType = stringdetails.containsKey("contentType") ? stringdetails.get("contentType") : ContentType.TEXT_PLAIN.getMimeType();
				String encodingType = stringdetails.containsKey("encodingType") ? stringdetails.get("encodingType") : null;
				multiPartMap.add(new KeyValue(key, new StringBody(stringdetails.get("content"), ContentType.create(contentType, encodingType))));
			}
		}
		return multiPartMap;
	}

	/**
	 * Converts a list of parts: Map values become StringBody parts built the same way as above,
	 * and File values are kept as they are. Values of any other type, such as a part holding 5,
	 * are dropped without notice.
	 */
	public static List<KeyValue> buildMultiPartMap(List<KeyValue> multiPartBody){
		List<KeyValue> multiPart = new TSArrayList();
		if (multiPartBody != null && !multiPartBody.isEmpty()) {
			Iterator<KeyValue> iter = multiPartBody.iterator();
			while (iter.hasNext()) {
				KeyValue part = iter.next();
				Object obj = part.getValue();
				if(obj instanceof Map){
					Map stringMap = (Map) obj;
					String contentType = stringMap.containsKey("contentType") ? (String) stringMap.get("contentType") : ContentType.TEXT_PLAIN.getMimeType();
					String encodingType = stringMap.containsKey("encodingType") ? (String) stringMap.get("encodingType") : null;
					multiPart.add(new KeyValue(part.getKey(), new StringBody((String) stringMap.get("content"), ContentType.create(contentType, encodingType))));
				} else if (obj instanceof File){
					multiPart.add(part);
				}
			}
		}
		return multiPart;
	}

	/**
	 * Runs the URL validation and the IP-based URL check, moves File values out of requestMap into
	 * a multipart part, picks the body, calls the thirteen-argument invokeUrl, and shapes the
	 * reply. Errors are reported through ErrorConstants.fileError instead of being thrown, except
	 * ExecutionException and ClassCastException, which pass through. If control comes back from
	 * the reporting, the method returns null.
	 */
	public static Object invokeUrl(String url, String httpType, Map headerMap, Map requestMap, String requestValues, Boolean isSimple, List<KeyValue> multiPartBody,Map queryParams, String responseDecoding,DoHttpRequest.ResponseType respType,List<Map<String,String>> whiteslitedURLs, boolean proxyRequired, int contentLengthLimit, Boolean isReturnDoHttpResponse,File binaryFile, Boolean isInvokeThroughFormData, Boolean isMapToStrConversionEnabled, Integer socketTimeOut,WebhookLogger webhookLogger) {

			// From here on url holds the value returned by WorkEngineUtil.validateUrlSecure, and
			// every later step uses it.
			url = WorkEngineUtil.validateUrlSecure(url);

		// checking ipbased url
		WorkEngineUtil.checkIPBasedURL(url);

		CloseableHttpResponse httpResp = null;
		try {
			// Each File value in requestMap is renamed to its key and removed through the
			// iterator, so it is not also sent as a form field. It travels instead as a multipart
			// part named content.
			if (requestMap != null) {
				KeyValue requestMapfile = null;
				Iterator<Map.Entry<Object, Object>> itr = requestMap.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<Object, Object> pair = itr.next();
					if (pair.getValue() instanceof File) {
						File file = (File) pair.getValue();
						file.setName((String) pair.getKey());
						requestMapfile = new KeyValue("content", file );
						itr.remove();
						LOGGER.log(Level.SEVERE, "FILEENTITY:::MAPTOFILE");
					}
				}
				if(requestMapfile != null){
					// A null part list is replaced by a new ArrayList so the file part has
					// somewhere to go. A list passed in by the caller is appended to in place.
					if(multiPartBody == null){
						multiPartBody = new ArrayList<>();
					}
					multiPartBody.add(requestMapfile);
				}
			}



			Object bodyData = null;
			String bodyContentType = null;
			// For methods that carry a body, the choice is in this order: raw requestValues text,
			// then multipart parts, then requestMap sent as form-urlencoded. If none of these is
			// present, the body stays null.
			if (DoHttpRequest.HttpMethod.isEntityEnclosingMethod(DoHttpRequest.HttpMethod.valueOf(httpType))) {
				if (requestValues!=null) {
					bodyData = requestValues;
					bodyContentType = ContentType.TEXT_PLAIN.getMimeType();
					if (headerMap != null) {
						// Only the exact key Content-Type is looked up, so a header written as
						// content-type leaves the body typed as text/plain.
						bodyContentType = (String) headerMap.getOrDefault("Content-Type", bodyContentType);
					}
				} else if (multiPartBody != null && !(multiPartBody.isEmpty())) {
					bodyData = buildMultiPartMap(multiPartBody);
					bodyContentType = DoHttpRequest.BodyType.MULTIPARTFORMDATA.getContentType();
				} else if (requestMap != null && (!requestMap.isEmpty()) ) {
					bodyData = requestMap;
					bodyContentType = DoHttpRequest.BodyType.FORMURLENCODED.getContentType();
				}
			} else {
				// For methods without a body, requestMap becomes the query parameters and replaces
				// any queryParams passed in. A GET with requestMap {a:1} sends a=1 whatever
				// queryParams held, and a null requestMap clears them.
				queryParams = requestMap;
			}
			httpResp = invokeUrl(url, httpType,  headerMap,  queryParams,  bodyData,  bodyContentType,  responseDecoding,  respType, whiteslitedURLs,  proxyRequired,  contentLengthLimit, socketTimeOut,webhookLogger);
			Object invokeurlResponse;
			LOGGER.log(Level.SEVERE,"HANDLING WEBHOOK LIMITS FOR SERVICE : INVOKEURL");
			// The reply is read while httpResp is still open. The finally block closes it only
			// after this call returns.
			invokeurlResponse = getInvokeurlResponse(httpResp, url, isSimple, responseDecoding, contentLengthLimit, respType, webhookLogger);
			return invokeurlResponse;
		} catch (SocketException | RequestAbortedException e) {
			// Socket errors and aborted requests are reported as error 102 under the
			// socketexception key, with no arguments.
			ErrorConstants.fileError(102, "socketexception", "socketexception", new String[] { }, -1);
		} catch (ExecutionException exe) {
			throw exe;
		} catch (ClassCastException exe) {
			throw exe;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while executing invokeurl task :: ", ex);
			// The message gives the limit actually in force in whole megabytes: 52428800 / 1048576
			// gives 50, and 10485760 gives 10. The log line says 50MB whatever the limit is.
			if (ex.getCause() instanceof SizeLimitExceededException) {
				LOGGER.log(Level.SEVERE, "::response size exceeded limit 50MB");
				String arg = "" + (contentLengthLimit / ONE_MB);
				ErrorConstants.fileError(101, "invokeUrlResponselimit", "invokeUrlResponselimitMsg", new String[] { arg }, -1);
			}
			// A NullPointerException is reported with a generic support message instead of its own
			// message, which is usually empty.
			if(ex instanceof NullPointerException) {
				ErrorConstants.fileError(102,"internalExcep","internalExcep",new String[]{"Something went wrong, Kindly contact support"},-1);
			}
			String errorMessage=ex.getMessage();
			// An exception without a message is reported as Internal Exception.
			if(errorMessage ==null ){
				errorMessage="Internal Exception";
			}
			ErrorConstants.fileError(102,"internalExcep","internalExcep",new String[]{errorMessage},-1);
		} finally {
			// A failure while closing is logged and swallowed, so it never replaces the result or
			// an error already raised.
			if (httpResp != null) {
				try {
					httpResp.close();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "::httpresp close error", e);
				}
			}
		}
		return null;
	}
	public static Object invokeUrl(String url, String httpType, Map headerMap, Map requestMap, String requestValues, Boolean isSimple, HashMap<String, File> filePart, Map<String, Map<String, String>> stringPart) {
		return invokeUrl(url, httpType, headerMap, requestMap, requestValues, isSimple, filePart, stringPart, null,null);
	}

	/**
	 * WorkEngineServiceDetailsImpl.buildMultipart turns the file and string maps into the part
	 * list. The request then goes out with the fifty-megabyte limit and proxyRequired set to true.
	 */
	public static Object invokeUrl(String url, String httpType, Map headerMap, Map requestMap, String requestValues, Boolean isSimple, HashMap<String, File> filePart, Map<String, Map<String, String>> stringPart, List<Map<String, String>> whitelistedURLs, String decodingType) {
		return invokeUrl(url, httpType, headerMap, requestMap, requestValues, isSimple, WorkEngineServiceDetailsImpl.buildMultipart(filePart, stringPart), false, null, decodingType, null, false, null, true,FIFTYMB_LIMIT, false,null);
	}

	public static Object invokeUrl(String url, String httpType, Map inputHeaderMap, Map requestMap, String requestValues, Boolean isSimple, List<KeyValue> multiPartBody, Boolean isInvokeThroughFormData, Map queryParams, String responseDecoding, DoHttpRequest.ResponseType respType, Boolean isMapToStrConversionEnabled, List<Map<String, String>> whiteslitedURLs, boolean proxyRequired, int contentLengthLimit, Boolean isReturnDoHttpResponse,WebhookLogger webhookLogger)
	{
		// A null response type becomes DEFAULT here, so the lower levels never receive null for
		// it. The binary file and socket timeout are passed down as null.
		if(respType == null) {
			respType = DoHttpRequest.ResponseType.DEFAULT;
		}
		return invokeUrl(url, httpType, inputHeaderMap, requestMap, requestValues, isSimple, multiPartBody, queryParams, responseDecoding, respType, whiteslitedURLs, proxyRequired, contentLengthLimit, isReturnDoHttpResponse, null, isInvokeThroughFormData, isMapToStrConversionEnabled, null,webhookLogger);
	}

	/**
	 * DoHttpResponse reads and decodes the body within contentLengthLimit. With isSimple true only
	 * the body is returned. Otherwise the method returns a map of status code, headers and body
	 * under the RESPONSE* keys. isSimple is unboxed, so null throws NullPointerException.
	 */
	public static Object getInvokeurlResponse(CloseableHttpResponse httpResp, String url, Boolean isSimple, String responseDecoding, int contentLengthLimit,DoHttpRequest.ResponseType responseType, WebhookLogger webhookLogger) throws IOException{
		DoHttpResponse doHttpResponse = DoHttpResponse.getInstance(url, httpResp, responseType, responseDecoding, contentLengthLimit, true, webhookLogger);

		if (isSimple) {
			return doHttpResponse.getBody();
		}

		Map<String, Object> responseMap = new HashMap<>();
		responseMap.put(BuiltInUtil.RESPONSECODE, httpResp.getStatusLine().getStatusCode());
		responseMap.put(BuiltInUtil.RESPONSEHEADER, doHttpResponse.getHeaders());
		responseMap.put(BuiltInUtil.RESPONSETEXT, doHttpResponse.getBody());

		try {
			LOGGER.log(Level.SEVERE," BuiltInUtil -MM-- SUCCESS::");

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE," BuiltInUtil -MMEX-- SUCCESS::");
		}

		return responseMap;

	}

	/**
	 * check whether this invokeurl call to zoho services internal calls such as
	 * attachments url.
	 *
	 * @param url
	 * @return boolean
	 */
	public static boolean internalCall(String url) {
		// Decides whether a URL points at the platform's own domains. With the external proxy
		// property enabled the answer is always false. A URL starting with one fixed blocked
		// prefix is reported as invalid through fileError.
		ClientServiceInterface clientInterface = ClientServiceFactory.getInstance();

		if (clientInterface.isExternalProxyPropertyEnabled()) {
			return false;
		}
		try {
			// The URL is lowercased before the prefix check and before the host is taken, so both
			// ignore case.
			url = url.toLowerCase();

			URIBuilder uriBuilder = new URIBuilder(url);
			// host keeps the scheme, so the patterns below can require http or https.
			String host = uriBuilder.getScheme() + "://" + uriBuilder.getHost();

			if (url.startsWith("https://blocked-endpoint.example/prod/album")) {
				ErrorConstants.fileError(102, url, "invalid url or domain", -1);
			}

			// A URL is internal when its host is not internal.wmsrouter on either scheme, starts
			// with a letter, and ends with the creator domain or the static domain suffix; the
			// dots in those are escaped for the regex. If the creator domain were .a.com,
			// app.a.com would count as internal but internal.wmsrouter.a.com would not.
			boolean internalcall = (
					!host.equals("https://internal.wmsrouter" + clientInterface.getCreatorDomain()) && !host.equals("http://internal.wmsrouter" + clientInterface.getCreatorDomain()))
					&& (host.matches("https?:\\/\\/[a-zA-Z].*" + clientInterface.getCreatorDomain().replaceAll("\\.", "\\\\.") + "$")
					|| host.matches("https?:\\/\\/[a-zA-Z].*" + clientInterface.getStaticDomainSuffix().replaceAll("\\.", "\\\\.") + "$")
					);

			if (internalcall) {
				// The query string is cut off before logging, so parameter values never reach the
				// stats line.
				url = url.indexOf("?") > -1 ? url.substring(0, url.indexOf("?")) : url;
				LOGGER.log(Level.SEVERE, "InternalCall urls stats :::: {0,e}", url);
			}
			return internalcall;
		} catch (URISyntaxException ex) {
			LOGGER.log(Level.SEVERE, "Exception Occured in Internal Exception Check", ex);
		}
		return false;
	}

	/**
	 * Returns a map for JSON object text, a list for JSON array text, and the string unchanged
	 * otherwise. The org.json parse only tests the shape; the FunctionsUtil result is what is
	 * returned. For [1,2] the object test fails and tolist is used; for abc both fail and abc is
	 * returned.
	 */
	public static Object getResponseContent(String responseString) {

		try {
			new JSONObject(responseString);	//if fails catches else execute tomap();
			return FunctionsUtil.tomap(responseString);
		} catch (Exception e) {
			try {
				new JSONArray(responseString);	//if fails catches else execute tolist();
				return FunctionsUtil.tolist(responseString);
			} catch (Exception e2) {
				// Do Nothing
			}
			return responseString;
		}
	}

	/**
	 * Reads the response body as text, or an error message for HTTP error codes
	 *
	 * @param response
	 * @return
	 */
	public static String getUrlResponseString(HTTPResponse response) {
		// Same as the two-argument form with throwHTTPError false, so error statuses come back as
		// fixed messages.
		String responseText = getUrlResponseString(response, false);
		return responseText;
	}

	/**
	 * Status 400 and above gives a fixed message from getHTTPErrorMessage, unless throwHTTPError
	 * is true; otherwise the body is decoded as UTF-8. Any exception, including one from a null
	 * response, leaves the empty string, so getUrlResponse returns an empty string when its
	 * request failed before a response existed.
	 */
	public static String getUrlResponseString(HTTPResponse response, boolean throwHTTPError) {
		String responseText = "";
		try {
			if (response.getStatusCode() >= 400 && !throwHTTPError) {
				responseText = "failure";
				int tempCode = response.getStatusCode();
				responseText = getHTTPErrorMessage(tempCode);
			} else {

				byte[] responseByte = response.getData();
				responseText = new String(responseByte, "UTF-8");
				try {
					// The size check runs after decoding. Bodies of 2097152 bytes or more raise
					// TOO_MUCH_DATA_RECEIVED_IN_HTTP_API_CALL with the byte count, and a failure
					// here does not change the returned text.
					if (responseByte != null && responseByte.length >= LIMITATION_TO_PRINT_LOGGER) {
						Map<Object, Object> commentMap = PredictUtil.getCommentMap();
						commentMap.put("RESPONSE_SIZE", responseByte.length);
						ClientServiceFactory.getInstance().raisePredictEvent("TOO_MUCH_DATA_RECEIVED_IN_HTTP_API_CALL", commentMap);
					}
				} catch (Exception e) {
					//ignore
				}
			}
		} catch (Exception ex) {
			//ignore
		}
		return responseText;
	}

	/**
	 * Only 400 to 404 and 500 to 502 have their own texts. Any other code, such as 405 or 503,
	 * returns HTTP Error.
	 */
	public static String getHTTPErrorMessage(int responseCode) {
		String responseText = "HTTP Error";
		switch (responseCode) {
			case 400:
				responseText = "The request had bad syntax or was inherently impossible to be satisfied.";
				break;
			case 401:
				//WWW-Authenticate
				responseText = "The parameter to this message gives a specification of authorization schemes which are acceptable. The client should retry the request with a suitable Authorization header.";
				break;
			case 402:
				responseText = "The parameter to this message gives a specification of charging schemes acceptable. The client may retry the request with a suitable ChargeTo header.";
				break;
			case 403:
				responseText = "The request is for something forbidden. Authorization will not help.";
				break;
			case 404:
				responseText = "The server has not found anything matching the URI given";
				break;
			case 500:
				responseText = "The server encountered an unexpected condition which prevented it from fulfilling the request.";
				break;
			case 501:
				responseText = "The server does not support the facility required.";
				break;
			case 502:
				responseText = "The server cannot process the request due to a high load.";
				break;
			default:
				// HTTP error will be sent
				break;
		}
		return responseText;
	}

	/**
	 * Scans every header and keeps the value of the last one whose name starts with Authorization.
	 * If that value starts with GoogleLogin and no Basic authorization with an empty realm is
	 * registered yet for the connection's host and port, a GoogleAuthorizationInfo carrying the
	 * token is registered under the given context. A null header array throws
	 * NullPointerException.
	 */
	public static void setGoogleAuthorization(NVPair[] header, HTTPConnection con, URL url, String context) {
		int headerSize = header.length;
		String googleAuthToken = null;
		for (int i = 0; i < headerSize; i++) {
			String headerName = header[i].getName();
			if (headerName.startsWith("Authorization")) {
				googleAuthToken = header[i].getValue();
			}
		}
		if ((googleAuthToken != null) && (googleAuthToken.startsWith("GoogleLogin"))) {
			AuthorizationInfo googleinfo = AuthorizationInfo.getAuthorization(con.getHost(), con.getPort(), "Basic", "", con.getContext());
			if (googleinfo == null) {
				googleinfo = new GoogleAuthorizationInfo(con.getHost(), con.getPort(), "Basic", "", (String) con.getContext(), url.getFile());
				googleinfo.setExtraInfo(googleAuthToken);
				AuthorizationInfo.addAuthorization(googleinfo, context);
			}
		}
	}

	/**
	 * With isSimple true only the formatted body is returned; with false, the RESPONSECODE,
	 * RESPONSETEXT and RESPONSEHEADER map. isSimple is unboxed, so null throws. The
	 * DelugeHttpResponse overload below works the same way.
	 */
	public static Object getSimpleOrDetailedResponse(DoHttpResponse response, Boolean isSimple) {
		if (isSimple) {
			return response.getFormattedResponse();
		} else {
			Map<String, Object> responseMap = new HashMap<>();
			responseMap.put(BuiltInUtil.RESPONSECODE, response.getStatusCode());
			responseMap.put(BuiltInUtil.RESPONSETEXT, response.getFormattedResponse());
			responseMap.put(BuiltInUtil.RESPONSEHEADER, response.getHeaders());
			return responseMap;
		}
	}

	public static Object getSimpleOrDetailedResponse(DelugeHttpResponse response,Boolean isSimple ) {

		if ( isSimple ) {
			return response.getFormattedResponse();
		}
		else {
			Map<String, Object> responseMap = new HashMap<>();
			responseMap.put(BuiltInUtil.RESPONSECODE, response.getStatusCode());
			responseMap.put(BuiltInUtil.RESPONSETEXT, response.getFormattedResponse());
			responseMap.put(BuiltInUtil.RESPONSEHEADER, response.getHeaders());
			return responseMap;
		}
	}

	/**
	 * Puts the same three values into a ResponseObject instead of a map.
	 */
	public static ResponseObject getSimpleOrDetailedResponse(DelugeHttpResponse response) {
		return new ResponseObject(response.getFormattedResponse(), response.getStatusCode(), response.getHeaders());
	}

	/**
	 * Both vendor overloads pass the response and vendor name unchanged to the ZiaResponseObject
	 * constructor.
	 */
	public static ZiaResponseObject getSimpleOrDetailedResponse(DelugeHttpResponse response,String vendor) {
		return new ZiaResponseObject(response,vendor);
	}

	public static ZiaResponseObject getSimpleOrDetailedResponse(Object response, String vendor) {
		return new ZiaResponseObject(response,vendor);
	}

	/**
	 * Get the Name - Value pair(NVPair) value from Hash Map
	 *
	 * @param dataMap
	 * @return
	 */
	public static NVPair[] getNVPairObjectFromHashMap(HashMap<Object, Object> dataMap) {

		// The array has one slot per map entry, filled in key iteration order. Keys must be
		// Strings or the cast throws ClassCastException. Values go through convertValueToString,
		// so {"a":5,"b":true} gives a=5 and b with an empty value. A null map returns null.
		if (dataMap != null) {
			NVPair[] nvPair = new NVPair[dataMap.size()];
			Set<Object> keySet = dataMap.keySet();
			Iterator<Object> keyIterator = keySet.iterator();
			String key = null;
			String value = null;
			Object tempValue = null;
			int index = 0;
			while (keyIterator.hasNext()) {
				key = (String) keyIterator.next();
				tempValue = dataMap.get(key);
				value = convertValueToString(tempValue);
				nvPair[index] = new NVPair(key, value);
				index++;
			}
			return nvPair;
		} else {
			return null;
		}
	}

	/**
	 * Logs the byte length of a String, counted in charSet, or of a File's content; other types
	 * log nothing. A length above 5,000,000 bytes adds a second warning. Exceptions, such as an
	 * unknown charset name, are logged and never thrown.
	 */
	public static void printContentLength(Object response, String charSet) {
		try {
			int byteLength = 0;
			if (response != null) {
				if (response instanceof String) {
					byteLength = ((String) response).getBytes(charSet).length;
					LOGGER.log(Level.SEVERE, "------Response content-length in bytes------{0}", byteLength);
				} else if (response instanceof File) {
					byteLength = ((File) response).getContentByteArray().length;
					LOGGER.log(Level.SEVERE, "------Response content-length in bytes------{0}", byteLength);
				}
				if (byteLength > 5000000) {
					LOGGER.log(Level.SEVERE, "-----Response content-length is more than 50L");
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occured while - printContentLength {0}", e.getMessage());
		}

	}

	/**
	 * Converts a value to its string form
	 *
	 * @param tempValue
	 * @return
	 */
	public static String convertValueToString(Object tempValue) {

		// Handles String, Integer, Long, Double, ArrayList, Map and Date. Anything else, including
		// null, Boolean, Float or a List that is not an ArrayList, gives the empty string. A Map
		// is cast to HashMap, so any other Map type throws ClassCastException.
		String value = "";
		if (tempValue instanceof String) {
			value = (String) tempValue;
		} else if (tempValue instanceof Integer) {
			value = ((Integer) tempValue).toString();
		} else if (tempValue instanceof Long) {
			value = ((Long) tempValue).toString();
		} else if (tempValue instanceof Double) {
			value = ((Double) tempValue).toString();
		} else if (tempValue instanceof ArrayList) {
			value = WorkEngineUtil.listToString((ArrayList) tempValue, null, null);
		} else if (tempValue instanceof Map) {
			value = WorkEngineUtil.mapToString((HashMap) tempValue, true);
		} else if (tempValue instanceof Date) {
			value = ((Date) tempValue).toString();
		}

		return value;
	}

	/**
	 * Looks only at the media type before any semicolon. Any type starting with image is a file;
	 * otherwise the subtype must contain zip, pdf, msword or x-msdownload. image/png; charset=x
	 * and application/x-zip-compressed give true; application/json and null give false.
	 */
	public static boolean isFileResponse(String contentType) {

		if (contentType != null) {
			String contentTypeDeclaration = contentType.split(";")[0];
			String[] contentTypeValue = contentTypeDeclaration.split("\\/");
			String type = contentTypeValue[0].toLowerCase();
			if (type.toLowerCase().startsWith("image")) {
				return true;
			}
			if (contentTypeValue.length > 1) {
				String format = contentTypeValue[1].toLowerCase();
				if (format.contains("zip") || format.contains("pdf") || format.contains("msword") || format.contains("x-msdownload")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tries three sources in order: the Content-Disposition header, then the last path segment of
	 * a URL that matches FileUtil.fileExtnPtrn, then the current time in milliseconds plus the
	 * content subtype.
	 */
	public static String getFileName(String urlString, String contentType, String contentDisposition, String charsetName) {
		String fileName = null;
		if (contentDisposition != null) {
			String[] dispositionParts = contentDisposition.split(";");
			// Only the second semicolon-separated part is read. For attachment;
			// filename="a%20b.pdf" this gives "a%20b.pdf" after the equals sign, decoding gives "a
			// b.pdf", and the cleanup below gives ab.pdf. A header with no second part yields an
			// empty name and falls through to the URL rule.
			String fileDeclaration = dispositionParts.length > 1 ? dispositionParts[1] : "";
			fileName = fileDeclaration.substring(fileDeclaration.indexOf("=") + 1).trim();
			try {
				fileName = URLDecoder.decode(fileName, charsetName);
			} catch (UnsupportedEncodingException e) {
				LOGGER.log(Level.SEVERE, "::File Name Decode");
			}
			// Removes single and double quotes, every occurrence of UTF-8, all whitespace and
			// percent signs. So filename*=UTF-8''x.pdf reduces to x.pdf, and spaces inside real
			// names vanish too.
			fileName = fileName.replaceAll("'|\"|UTF-8|\\s+|%", "");
			if (!fileName.equals("")) {
				return fileName;
			}
		}
		if (FileUtil.fileExtnPtrn.matcher(urlString).matches()) {
			String[] urlName = urlString.split("/");
			fileName = urlName[urlName.length - 1];
			try {
				fileName = URLDecoder.decode(fileName, charsetName);
			} catch (UnsupportedEncodingException e) {
				LOGGER.log(Level.SEVERE, "::File Name Decode");
			}
			return fileName;
		}
		// For the fallback name, a content type of image/png; charset=x gives the millisecond
		// count followed by .png. With no content type the name has no extension.
		fileName = "" + System.currentTimeMillis();
		if (contentType != null) {
			String contentTypeDeclaration = contentType.split(";")[0];
			contentType = contentTypeDeclaration.substring(contentTypeDeclaration.indexOf("/") + 1);
			fileName = fileName + "." + contentType;
		}
		return fileName;
	}

	/**
	 * Calls a remote URL with GET or POST and returns its response code and text
	 *
	 * @param parameterList
	 * @return
	 */
	public static HashMap<String, Object> getUrlFunctionResponse(List<Object> parameterList, String method) {
		// parameterList[0] is the URL. For method getUrl, an optional [1] is a header map. For any
		// other method, [1] is the parameter map, an optional [2] is the header map, and a POST is
		// sent. Any exception, such as a list too short for a POST, returns null instead of a map.
		try {

			HashMap<String, Object> responseMap = new HashMap<String, Object>();

			String urlString = (String) parameterList.get(0);
			urlString = validateUrlSecure(urlString);
			URL url = new URL(urlString);

			// initialize HTTPConnection, set timeout, set PROXY
			HTTPConnection con = new HTTPConnection(url);

			// The context name, built from the current time, scopes any authorization that
			// setGoogleAuthorization registers for this call. No proxy is used and the timeout is
			// 30000 ms.
			String context = "Workengine - " + System.currentTimeMillis();
			con.setContext(context);
			con.setCurrentProxy(null, -1);
			con.setTimeout(30000);

			NVPair[] formData = new NVPair[1];
			NVPair[] header = null;
			HTTPResponse response = null;

			String responseText;
			if (method.equals("getUrl")) {
				if (parameterList.size() > 1) {
					header = getNVPairObjectFromHashMap((HashMap) parameterList.get(1));
					setGoogleAuthorization(header, con, url, context);
					response = con.Get(url.getFile(), formData, header);
				} else {
					response = con.Get(url.getFile());
				}

				// For error statuses, responseText holds a fixed message while responseCode keeps
				// the real status.
				responseText = getUrlResponseString(response);
				responseMap.put(BuiltInUtil.RESPONSECODE, response.getStatusCode());
				responseMap.put(BuiltInUtil.RESPONSETEXT, (Object) responseText);
			} else {
				NVPair[] params = null;
				params = getNVPairObjectFromHashMap((HashMap) parameterList.get(1));

				if (parameterList.size() > 2) {
					header = getNVPairObjectFromHashMap((HashMap) parameterList.get(2));
					setGoogleAuthorization(header, con, url, context);
					response = con.Post(url.getFile(), params, header);
				} else {
					response = con.Post(url.getFile(), params);
				}

				responseText = getUrlResponseString(response);
				responseMap.put(BuiltInUtil.RESPONSECODE, response.getStatusCode());
				responseMap.put(BuiltInUtil.RESPONSETEXT, (Object) responseText);
			}
			return responseMap;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Calls the given URL with GET or POST and returns the response text
	 *
	 * @param urlString
	 * @param parameters
	 * @param method
	 * @return
	 */
	public static String getUrlResponse(String urlString, Map<Object, Object> parameters, String method) {

		// parameters must be non-null, since size() is called on it, and a HashMap for the cast;
		// an empty map sends the request without parameters. Any method other than get, in any
		// case, is sent as POST. Errors are logged, and the result is then the empty string from
		// getUrlResponseString.
		HTTPResponse response = null;
		NVPair[] params = null;
		try {
			URL url = new URL(urlString);

			// initialize HTTPConnection, set timeout, set PROXY
			HTTPConnection con = new HTTPConnection(url);

			String context = "Workengine - " + System.currentTimeMillis();
			con.setContext(context);
			con.setCurrentProxy(null, -1);
			if (parameters.size() > 0) {
				params = getNVPairObjectFromHashMap((HashMap) parameters);
			}
			if (method.equalsIgnoreCase(GET)) {
				if (params != null) {
					response = con.Get(url.getFile(), params);
				} else {
					response = con.Get(url.getFile());
				}
			} else {

				if (params != null) {
					response = con.Post(url.getFile(), params);
				} else {
					response = con.Post(url.getFile());
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while calling url in getUrlResponse", e);
		}
		String responseString = getUrlResponseString(response);
		return responseString;
	}

	/**
	 * Get Namespace Map (xmlns)
	 *
	 * @param xmlContent
	 * @return
	 */
	public static HashMap<String, String> getNameSpaceUrlMap(String xmlContent) {
		// Scans the raw text for each xmlns up to the next > without parsing it as XML. A prefixed
		// declaration maps its prefix to its URL, and default declarations get ns1, ns2 and so on
		// in the order found. <a xmlns="u1" xmlns:x="u2"> gives ns1=u1 and x=u2. A repeated prefix
		// keeps the last URL.
		HashMap<String, String> nameSpaceMap = new HashMap<>();

		int index = 0;
		int defaultNsCounter = 1;

		while (true) {
			int xmlnsIndex = xmlContent.indexOf("xmlns", index);
			if (xmlnsIndex == -1) break;

			int end = xmlContent.indexOf(">", xmlnsIndex);
			if (end == -1) break;

			String chunk = xmlContent.substring(xmlnsIndex, end);
			int equalsIndex = chunk.indexOf("=");
			// An xmlns with no equals sign before the next > is skipped. Moving on by 5, the
			// length of xmlns, keeps the same match from being found again.
			if (equalsIndex == -1) {
				index = xmlnsIndex + 5;
				continue;
			}

			String prefixPart = chunk.substring(0, equalsIndex).trim();
			// urlPart can run on into later attributes, as in "u1" xmlns:x="u2". cleanUrl cuts it
			// at the first space after removing quotes.
			String urlPart = chunk.substring(equalsIndex + 1).trim();

			String nsName;
			if (prefixPart.startsWith("xmlns:")) {
				nsName = prefixPart.substring(6).trim();
			} else if (prefixPart.equals("xmlns")) {
				nsName = "ns" + (defaultNsCounter++);
			} else {
				// Names such as xmlnsfoo= are not declarations and are skipped.
				index = xmlnsIndex + 5;
				continue;
			}

			String nsUrl = cleanUrl(urlPart);
			nameSpaceMap.put(nsName, nsUrl);

			index = xmlnsIndex + 5;
		}

		return nameSpaceMap;
	}

	/**
	 * Removes quotes, newlines, tabs and carriage returns, trims, and keeps the text before the
	 * first space, so "u1" xmlns:x="u2" becomes u1.
	 */
	private static String cleanUrl(String ns) {
		String url = ns.replace("\"", "")
				.replace("'", "")
				.replace("\n", "")
				.replace("\t", "")
				.replace("\r", "")
				.trim();

		int spaceIndex = url.indexOf(" ");
		if (spaceIndex != -1)
			url = url.substring(0, spaceIndex);

		return url;
	}

	/**
	 * Builds the CRM request parameters with the record as xml
	 *
	 * @param moduleName
	 * @param moduleInfo
	 * @param duplicateCheck
	 * @return
	 */
	public static Map<Object, Object> getCrmParameterMap(String moduleName, Map<Object, Object> moduleInfo, Long duplicateCheck) {
		// Only the first letter of the module name stays upper case, so SALESORDERS becomes
		// Salesorders, and that is the root element name. An empty name throws
		// StringIndexOutOfBoundsException.
		moduleName = moduleName.toLowerCase();
		moduleName = Character.toUpperCase(moduleName.charAt(0)) + moduleName.substring(1);

		// Each field becomes an FL element with the value inside CDATA, so values are not escaped,
		// and keys go in as they are. The returned map carries this xmlData together with
		// duplicateCheck, newFormat 1 and wfTrigger true.
		String xmlData = "<" + moduleName + "><row no='1'>{recordData}</row></" + moduleName + ">";
		Set<Object> moduleSet = moduleInfo.keySet();
		Iterator<Object> itr = moduleSet.iterator();
		String key = null;
		String recordData = "";
		Map<Object, Object> crmParams = new HashMap<>();
		while (itr.hasNext()) {
			key = (String) itr.next();
			// Products of quotes, salesorders, invoices and purchaseorders are written as product details
			if ((moduleName.equalsIgnoreCase(CRM_QUOTES) || moduleName.equalsIgnoreCase(CRM_SALESORDERS) || moduleName.equalsIgnoreCase(CRM_INVOICES) || moduleName.equalsIgnoreCase(CRM_PURCHASEORDERS)) && key.equals("Products")) {
				List<HashMap<Object, Object>> quoteval = null;
				try {
					quoteval = (List) moduleInfo.get(key);
					HashMap<Object, Object> valmap = null;
					if (quoteval.size() != 0) {
						recordData = recordData + "<FL val=\"Product Details\">";
						for (int i = 0; i < quoteval.size(); i++) {
							valmap = quoteval.get(i);
							Set<Object> st = valmap.keySet();
							Iterator<Object> iterate = st.iterator();
							recordData = recordData + "<product no=\"" + (i + 1) + "\">";
							while (iterate.hasNext()) {
								String prodKey = (String) iterate.next();
								recordData = recordData + "<FL val='" + prodKey + "'><![CDATA[" + valmap.get(prodKey) + "]]></FL>";
							}
							recordData = recordData + "</product>";
						}
						recordData = recordData + "</FL>";
					}
				} catch (Exception e) {
					// ignore
				}
			} else {
				recordData = recordData + "<FL val='" + key + "'><![CDATA[" + moduleInfo.get(key) + "]]></FL>";
			}
		}
		xmlData = xmlData.replace("{recordData}", recordData);
		crmParams.put("xmlData", xmlData);
		crmParams.put("duplicateCheck", duplicateCheck);
		crmParams.put("newFormat", 1);
		crmParams.put("wfTrigger", true);
		return crmParams;
	}

	/**
	 * This method used to convert the People parameter map to xml Format
	 *
	 * @param moduleName
	 * @param moduleParams
	 * @return
	 */

	public static Map<Object, Object> getPeopleParameterMap(String moduleName, Map<Object, Object> moduleParams) {
		// Builds a Request/Record document with one escaped field element per key, plus a
		// JSONObject with the same keys and raw values. Both go into the returned map as xmlData
		// and inputData. If JSONObject.put fails for a key, that key stays in the XML but is
		// missing from the JSON.
		moduleName = moduleName.toLowerCase();
		moduleName = Character.toUpperCase(moduleName.charAt(0)) + moduleName.substring(1);
		Map<Object, Object> peopleParams = new HashMap<Object, Object>();
		String xmlData = "<Request><Record>{recordData}</Record></Request>";
		JSONObject inputData = new JSONObject();
		String recordData = "";
		Set moduleSet = moduleParams.keySet();
		Iterator<Object> iterator = moduleSet.iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			try {
				recordData = recordData + "<field name='" + key + "'>" + escapeXmlText(moduleParams.get(key)) + "</field>";
				inputData.put(key, moduleParams.get(key));
			} catch (Exception e) {
				e.getMessage();
			}
		}
		xmlData = xmlData.replace("{recordData}", recordData);
		peopleParams.put("xmlData", xmlData);
		peopleParams.put("inputData", inputData);
		return peopleParams;

	}

	/**
	 * Ampersands are replaced first, so the entities added afterwards are not escaped twice: a<b &
	 * "c" becomes a&lt;b &amp; &quot;c&quot;. A null value becomes the text null.
	 */
	private static String escapeXmlText(Object value) {
		String text = String.valueOf(value);
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * This method used to get the node value of particular node
	 *
	 * @param xmlString
	 * @param nodeName
	 * @return String
	 */
	public static String getXMLnodeValue(String xmlString, String nodeName, String customerName) {
		// Parses the text and returns the text of the first child of the first element with the
		// given name. For CustomerID with several matches, it picks the position whose Name
		// element equals customerName, which assumes Name and CustomerID occur in the same order.
		// The last matching position wins, and the first CustomerID is used when none match. Any
		// failure, including a missing element, goes to fileError with the whole input in the
		// message.
		String nodeValue = null;
		try {
			DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
			InputStream xmlShareDetails = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
			Document xmlDoc = docBuilder.parse(xmlShareDetails);
			xmlDoc.getDocumentElement().normalize();
			if ("CustomerID".equals(nodeName)) {
				NodeList nl = xmlDoc.getElementsByTagName(nodeName);
				if (nl.getLength() > 1) {
					for (int i = 0; i < nl.getLength(); i++) {
						String nameNode = xmlDoc.getElementsByTagName("Name").item(i).getFirstChild().getTextContent();
						if (nameNode.equals(customerName)) {
							nodeValue = xmlDoc.getElementsByTagName(nodeName).item(i).getFirstChild().getTextContent();
						}
					}
					if (nodeValue == null) {
						nodeValue = xmlDoc.getElementsByTagName(nodeName).item(0).getFirstChild().getTextContent();
					}
				} else {
					nodeValue = xmlDoc.getElementsByTagName(nodeName).item(0).getFirstChild().getTextContent();
				}
			} else {
				nodeValue = xmlDoc.getElementsByTagName(nodeName).item(0).getFirstChild().getTextContent();
			}
		} catch (Exception ex) {
			ErrorConstants.fileError(102, "", "Unable to parse " + xmlString, -1);
		}
		return nodeValue;
	}

	/**
	 * This method used to add the payment details
	 *
	 * @param url
	 * @param invoiceId
	 * @param param
	 * @return
	 */
	public static String addPayment(String url, Long invoiceId, Map<Object, Object> param, String companyName) {
		// Builds a Payment document with the invoice id plus whichever of Mode, Description, Date,
		// ExchangeRate and Amount are in param, all escaped. The XML is stored in the caller's
		// param map as XMLString, so param is changed. The whole map, original keys included, is
		// posted through APIUtil.getResponse, and param must be a HashMap for the cast.
		String xmlString = "<Payment>";
		xmlString = xmlString + "<InvoiceID>" + invoiceId + "</InvoiceID>";
		if (param.containsKey("Mode")) {
			xmlString = xmlString + "<Mode>" + escapeXmlText(param.get("Mode")) + "</Mode>";
		}
		if (param.containsKey("Description")) {
			xmlString = xmlString + "<Description>" + escapeXmlText(param.get("Description")) + "</Description>";
		}
		if (param.containsKey("Date")) {
			xmlString = xmlString + "<Date>" + escapeXmlText(param.get("Date")) + "</Date>";
		}
		if (param.containsKey("ExchangeRate")) {
			xmlString = xmlString + "<ExchangeRate>" + escapeXmlText(param.get("ExchangeRate")) + "</ExchangeRate>";
		}
		if (param.containsKey("Amount")) {
			xmlString = xmlString + "<Amount>" + escapeXmlText(param.get("Amount")) + "</Amount>";
		}
		xmlString = xmlString + "</Payment>";
		param.put("XMLString", xmlString);
		if (companyName != null) {
			param.put("CompanyName", companyName);
		}
		return APIUtil.getResponse(url, (HashMap) param, "post");
	}

	/**
	 * This method used to add the expense details
	 *
	 * @param urlString
	 * @param param
	 * @param companyName
	 * @return
	 */
	public static String addExpense(String urlString, Map<Object, Object> param, String companyName) {
		// Follows the addPayment pattern for an Expense. CategoryName and ExpenseAmount are always
		// written, so a missing key gives the text null; the other elements appear only when their
		// key is present. CompanyName is put into param before the XML is built.
		String xmlString = "<Expense>";
		if (companyName != null) {
			param.put("CompanyName", companyName);
		}
		xmlString = xmlString + "<CategoryName>" + escapeXmlText(param.get("CategoryName")) + "</CategoryName>";
		xmlString = xmlString + "<ExpenseAmount>" + escapeXmlText(param.get("ExpenseAmount")) + "</ExpenseAmount>";
		if (param.containsKey("ExpenseDate")) {
			xmlString = xmlString + "<ExpenseDate>" + escapeXmlText(param.get("ExpenseDate")) + "</ExpenseDate>";
		}
		if (param.containsKey("ExpenseDescription")) {
			xmlString = xmlString + "<ExpenseDescription>" + escapeXmlText(param.get("ExpenseDescription")) + "</ExpenseDescription>";
		}
		if (param.containsKey("Tax1Name")) {
			xmlString = xmlString + "<Tax1Name>" + escapeXmlText(param.get("Tax1Name")) + "</Tax1Name>";
		}
		if (param.containsKey("IsInclusiveTax")) {
			xmlString = xmlString + "<IsInclusiveTax>" + escapeXmlText(param.get("IsInclusiveTax")) + "</IsInclusiveTax>";
		}
		if (param.containsKey("IsBillable")) {
			xmlString = xmlString + "<IsBillable>" + escapeXmlText(param.get("IsBillable")) + "</IsBillable>";
		}
		if (param.containsKey("Reference")) {
			xmlString = xmlString + "<Reference>" + escapeXmlText(param.get("Reference")) + "</Reference>";
		}
		if (param.containsKey("CustomerID")) {
			xmlString = xmlString + "<CustomerID>" + escapeXmlText(param.get("CustomerID")) + "</CustomerID>";
		}
		if (param.containsKey("CurrencyCode")) {
			xmlString = xmlString + "<CurrencyCode>" + escapeXmlText(param.get("CurrencyCode")) + "</CurrencyCode>";
		}
		if (param.containsKey("ExchangeRate")) {
			xmlString = xmlString + "<ExchangeRate>" + escapeXmlText(param.get("ExchangeRate")) + "</ExchangeRate>";
		}
		xmlString = xmlString + "</Expense>";
		param.put("XMLString", xmlString);
		String responseString = APIUtil.getResponse(urlString, (HashMap) param, "post");
		return responseString;
	}

	/**
	 * This method used to add the estimate details
	 *
	 * @param urlString
	 * @param customerId
	 * @param param
	 * @return
	 */

	public static String addEstimate(String urlString, Long customerId, Map<Object, Object> param, boolean send, String companyName) {
		// Items are chosen in this order: an Items list of HashMaps, each turned into XML by
		// APIUtil.getEstimateItems; otherwise a single ProductID; otherwise one inline item from
		// ItemName, ItemDescription, Price and Tax1Name. The send flag is stored in param as Send
		// before posting.
		String xmlString = "<Estimate>";
		xmlString = xmlString + "<CustomerID>" + customerId + "</CustomerID>";
		if (param.containsKey("EstimateDate")) {
			xmlString = xmlString + "<EstimateDate>" + escapeXmlText(param.get("EstimateDate")) + "</EstimateDate>";
		}
		if (param.containsKey("EstimateNumber")) {
			xmlString = xmlString + "<EstimateNumber>" + escapeXmlText(param.get("EstimateNumber")) + "</EstimateNumber>";
		}
		if (param.containsKey("ReferenceNumber")) {
			xmlString = xmlString + "<ReferenceNumber>" + escapeXmlText(param.get("ReferenceNumber")) + "</ReferenceNumber>";
		}
		if (param.containsKey("ExchangeRate")) {
			xmlString = xmlString + "<ExchangeRate>" + escapeXmlText(param.get("ExchangeRate")) + "</ExchangeRate>";
		}
		if (param.containsKey("Custom.Body")) {
			xmlString = xmlString + "<Custom.Body>" + escapeXmlText(param.get("Custom.Body")) + "</Custom.Body>";
		}
		if (param.containsKey("Custom.Subject")) {
			xmlString = xmlString + "<Custom.Subject>" + escapeXmlText(param.get("Custom.Subject")) + "</Custom.Subject>";
		}
		if (param.containsKey("Notes")) {
			xmlString = xmlString + "<Notes>" + escapeXmlText(param.get("Notes")) + "</Notes>";
		}
		if (param.containsKey("Terms")) {
			xmlString = xmlString + "<Terms>" + escapeXmlText(param.get("Terms")) + "</Terms>";
		}
		if (param.containsKey("Description")) {
			// Description is written as a single Comment inside Comments, not as a top-level
			// element.
			xmlString = xmlString + " <Comments><Comment><Description>" + escapeXmlText(param.get("Description")) + "</Description></Comment></Comments>";
		}
		xmlString = xmlString + "<EstimateItems>";
		if (param.containsKey("Items")) {
			List<Object> itemList = (List) param.get("Items");
			for (int i = 0; i < itemList.size(); i++) {
				HashMap<Object, Object> items = (HashMap<Object, Object>) itemList.get(i);
				xmlString += APIUtil.getEstimateItems(items);

			}
		} else if (param.containsKey("ProductID")) {
			xmlString += "<EstimateItem>" + "<ProductID>" + escapeXmlText(param.get("ProductID")) + "</ProductID>" + "</EstimateItem>";
		} else {
			xmlString = xmlString + "<EstimateItem>";
			if (param.containsKey("ItemName")) {
				xmlString = xmlString + "<ItemName>" + escapeXmlText(param.get("ItemName")) + "</ItemName>";
			}
			if (param.containsKey("ItemDescription")) {
				xmlString = xmlString + "<ItemDescription>" + escapeXmlText(param.get("ItemDescription")) + "</ItemDescription>";
			}
			if (param.containsKey("Price")) {
				xmlString = xmlString + "<Price>" + escapeXmlText(param.get("Price")) + "</Price>";
			}
			if (param.containsKey("Tax1Name")) {
				xmlString = xmlString + "<Tax1Name>" + escapeXmlText(param.get("Tax1Name")) + "</Tax1Name>";
			}
			xmlString += "</EstimateItem>";
		}
		xmlString += "</EstimateItems></Estimate>";
		param.put("XMLString", xmlString);
		param.put("Send", send);
		if (companyName != null) {
			param.put("CompanyName", companyName);
		}
		String responseString = APIUtil.getResponse(urlString, (HashMap) param, "post");
		return responseString;
	}

	/**
	 * This method used to add the expense category
	 *
	 * @param urlString
	 * @param categoryName
	 * @param description
	 * @param param
	 * @return
	 */
	public static String addExpenseCategory(String urlString, String categoryName, String description, Map<Object, Object> param, String companyName) {
		// Both values are escaped, and a null category name or description is written as the text
		// null. param is changed and posted as in addPayment.
		String xmlString = "<ExpenseCategory>";
		xmlString = xmlString + "<CategoryName>" + escapeXmlText(categoryName) + "</CategoryName>";
		xmlString = xmlString + "<Description>" + escapeXmlText(description) + "</Description>";
		xmlString = xmlString + "</ExpenseCategory>";
		param.put("XMLString", xmlString);
		if (companyName != null) {
			param.put("CompanyName", companyName);
		}
		String responseString = APIUtil.getResponse(urlString, (HashMap) param, "post");
		return responseString;
	}

	/**
	 * This method used to get the recruit module xml String
	 *
	 * @param moduleName
	 * @param xmlParam
	 * @param fileDet
	 * @return
	 */
	public static String getRecruitRow(String moduleName, Map<Object, Object> xmlParam, Hashtable<Object, Object> fileDet) {

		// The three attachment keys take their content from fileDet, not xmlParam: the filecontent
		// bytes are Base64 encoded and written together with a key_filename field. If fileDet is
		// empty, the attachment key is left out entirely. Other values are escaped, but
		// moduleName, keys and the file name go in as they are, and fileDet must not be null.
		String xmlData = "<" + moduleName + "><row no='1'>";
		Set<Object> keySet = xmlParam.keySet();
		Iterator<Object> itr = keySet.iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			if (key.equals("Attach doc") || key.equals("Attach resume") || key.equals("Attach contract doc")) {
				if (!fileDet.isEmpty()) {
					byte[] bytes = (byte[]) fileDet.get("filecontent");
					Base64.Encoder encoder = Base64.getEncoder();
					String fileContent = encoder.encodeToString(bytes);
					fileContent = fileContent.replaceAll("\\p{Cntrl}", "");
					xmlData = xmlData + "<FL val='" + key + "_filename'>" + fileDet.get("filename") + "</FL>";
					xmlData = xmlData + "<FL val='" + key + "'>" + fileContent + "</FL>";
				}
			} else {
				xmlData = xmlData + "<FL val='" + key + "'>" + escapeXmlText(xmlParam.get(key)) + "</FL>";
			}
		}
		xmlData = xmlData + "</row></" + moduleName + ">";
		return xmlData;
	}

	/**
	 * Gets the list contents of the given string by passing response key list
	 *
	 * @param responseString
	 * @return
	 */
	public static List<Object> getResponseStringAsList(String responseString) {
		// First asks APIUtil.getJSONAsList for val and content entries. If there are none, it
		// retries for code and message entries. A single error entry whose map has the key 4422
		// becomes an empty list; other error entries are returned as the result.
		List<String> keyList = new ArrayList<>();
		keyList.add("val");
		keyList.add("content");
		List<Object> returnList = APIUtil.getJSONAsList(responseString, new ArrayList<>(), keyList);
		if (returnList.size() <= 0) {
			keyList = new ArrayList();
			keyList.add("code");
			keyList.add("message");
			returnList = APIUtil.getJSONAsList(responseString, new ArrayList<>(), keyList);
			if (returnList.size() == 1) {
				HashMap<String, Object> errorDet = (HashMap<String, Object>) returnList.get(0);
				if (errorDet.containsKey("4422")) {
					returnList = new ArrayList<>();
				}
			}
		}
		return returnList;
	}

	/**
	 * This method used to add the invoice details
	 *
	 * @param param
	 * @param values
	 * @param sendInvoice
	 * @return
	 */
	public static String createInvoice(Map<Object, Object> param, Map<Object, Object> values, boolean sendInvoice) {
		// apiurl and CUSTOMERURL must contain {moduleName}. It is replaced by invoices for the
		// create call and by customers for the customer add and search calls. The customer id
		// found or added by APIUtil.findAndAddCustom is stored in param, then every entry of
		// values is copied over param, so values win on shared keys.
		String url = (String) param.get("apiurl");
		String customerUrl = (String) param.get(CUSTOMERURL);
		url = url.replace("{moduleName}", "invoices");
		String customerName = (String) values.get("CustomerName");
		String companyName = (String) values.get("CompanyName");
		HashMap<Object, Object> subparams = new HashMap<>();
		subparams.put("CustomerName", customerName);
		// putAll runs after the CustomerName put, so a CustomerName already in param overrides the
		// one taken from values.
		subparams.putAll(param);
		String searchCustomUrl = customerUrl.replace("{moduleName}", "customers");
		String addCustomUrl = ((String) param.get("apiurl")).replace("{moduleName}", "customers");
		// to get customer id
		Long customerId = APIUtil.findAndAddCustom(addCustomUrl, searchCustomUrl, subparams, companyName);

		param.put("customerId", customerId);
		param.putAll(values);
		url = url.replace("{moduleName}", "invoices");
		Object responseString = APIUtil.createInvoice(url, (HashMap) param, sendInvoice, companyName);
		return (String) responseString;
	}

	/**
	 * Expects a JSON object holding an EventIds array and returns its elements as strings. If that
	 * fails, for example because the text is an error message, the list holds the raw text as its
	 * only element.
	 */
	public static List<Object> getStringAsList(String responseString) throws JSONException {
		List<Object> responseList = new ArrayList<>();
		try {
			JSONObject jsonObj = new JSONObject(responseString);
			JSONArray jsonArr = jsonObj.getJSONArray("EventIds");
			for (int i = 0; i < jsonArr.length(); i++) {
				responseList.add(jsonArr.get(i).toString());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "builtinutil response {0}", responseString);
			responseList.add(responseString);
		}

		return responseList;
	}

	/**
	 * The map must hold a String under Message. Every {0} in it is replaced with companyName.
	 */
	public static String getErrorMessage(HashMap responseMap, String companyName) {
		String errorMsg = (String) responseMap.get("Message");
		if (errorMsg.contains("{0}")) {
			errorMsg = errorMsg.replace("{0}", companyName);
		}
		return errorMsg;
	}

	/**
	 * Copies the top-level keys of a JSON object; nested objects and arrays stay as org.json
	 * objects. Invalid JSON is reported through fileError, and if control returns, the map holds
	 * the raw text under message.
	 */
	public static HashMap<String, Object> getStringAsMap(String responseString) throws JSONException {
		HashMap<String, Object> response = new HashMap<String, Object>();
		try {
			JSONObject jsonObject = new JSONObject(responseString);
			Iterator iterateKeys = jsonObject.keys();
			while (iterateKeys.hasNext()) {
				String key = (String) iterateKeys.next();
				Object value = jsonObject.get(key);
				response.put(key, value);
			}
		} catch (Exception e) {
			ErrorConstants.fileError(102, "invalidJsonExcep", "jsonStringError", new String[0], -1);
			response.put("message", responseString);
		}
		return response;
	}

	/**
	 * Every array element must be a JSON object, or getJSONObject throws JSONException. Values are
	 * stored through toString, so nested objects become JSON text and a JSON null becomes null.
	 */
	public static List<Map> getJsonArrayAsListMap(JSONArray jsonArray) throws JSONException {
		List<Map> returnList = new ArrayList<Map>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Map<String, String> fieldValues = new HashMap<>();
			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				fieldValues.put(key, jsonObject.get(key).toString());
			}
			returnList.add(fieldValues);
		}
		return returnList;
	}

	/**
	 * Passes only if some entry's url equals the URL exactly and its type equals the method
	 * uppercased, so an entry with type post never matches. An empty list always leads to error
	 * 102. A match returns at once.
	 */
	public static void whitelistValidation(String urlString, String type, List<Map<String, String>> whitelistedURLs) {

		for(Map<String, String> eachURL : whitelistedURLs) {
			if(urlString.equals(eachURL.get("url")) && (type.toUpperCase()).equals(eachURL.get("type")))
				return;
		}
		ErrorConstants.fileError(102, urlString, "invalid url or domain", -1);
	}

	/**
	 * Builds a DelugeHttpRequest for the given referencer, with the same allow-list and header
	 * filtering as invokeUrl. A body is added only when both contentType and requestBody are
	 * non-null, and a proxy only when proxyRequired is true. A DelugeHttpException becomes a
	 * WebhookException carrying its message.
	 */
	public static DelugeHttpResponse invokeAPI(String url, DelugeHttpRequest.HttpMethod type, Map<String,Object> parameters, Object requestBody, Map<String,String> headers, String contentType, String responseDecoding, String responseFormat, List<Map<String,String>> whitelistedURLs,int contentLengthLimit, ExecutionReferencer referencer,boolean proxyRequired,Integer socketTimeOut,WebhookLogger webhookLogger) throws Exception {

		if(whitelistedURLs != null) {
			whitelistValidation(url, type.name(), whitelistedURLs);
		}

		DelugeHttpRequestBuilder requestBuilder = DelugeHttpRequestBuilder.create(referencer);

		requestBuilder.setUrl(url);
		requestBuilder.setType(type.toString());
		// drops the user-agent and user import headers
		HashMap<String, String> newHeaderMap = new HashMap<>();
		if(headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				if (hasNoUserAgentAndUserImport(entry)) {
					newHeaderMap.put(entry.getKey(), entry.getValue());
				}
			}
		}
		requestBuilder.addHeaders(newHeaderMap);
		requestBuilder.addParameters(parameters);

		if(contentType != null && requestBody != null) {
			DelugeHttpEntityBuilder delugeHttpEntityBuilder = DelugeHttpEntityBuilder.create(contentType,referencer);
			delugeHttpEntityBuilder.addInvokeAPIMultipleParts(requestBody);
			DelugeHttpEntity delugeHttpEntity = delugeHttpEntityBuilder.buildEntity();
			delugeHttpEntity.setExecutionReferencer(referencer);
			requestBuilder.addBody(delugeHttpEntity);
		}
		requestBuilder.setResponseType(responseFormat);
		requestBuilder.setResponseDecoding(responseDecoding);
		DelugeHttpRequest request = requestBuilder.invokeAPIbuild();
		// The timeout is set on the built request; null keeps the request's own default.
		if (socketTimeOut != null) {
			request.setSocketTimeout(socketTimeOut);
		}
		if(proxyRequired){
			Proxy proxy = ClientServiceFactory.getInstance().getProxyDetails(proxyRequired, url);
			request.setProxy(proxy);
		}
		DelugeHttpResponse response = null;
		try {
			response = request.execute();
			return response;
		} catch (DelugeHttpException e) {
			throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.DELUGE_HTTP_EXCEPTION, new String[]{e.getMessage()}, -1);
		}finally {
				// The logger is filled whether the call succeeded or failed, with status and
				// headers only when a response exists. Time taken is measured from the logger's
				// own start time, so that must be set before this call.
				if(webhookLogger != null) {
					if (response != null) {
						webhookLogger.setStatusCode(response.getStatusCode());
						webhookLogger.setResponseHeaderMap(response.getHeaders());
					}
					webhookLogger.setUrl(url);
					webhookLogger.setMethod(type.name());
					webhookLogger.setTimeTaken(System.currentTimeMillis() - webhookLogger.getStartTime());
				}
		}
	}
}
