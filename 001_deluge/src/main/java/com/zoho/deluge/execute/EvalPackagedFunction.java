/*
 * Provides the functions that scripts call for encoding, hashing, HMAC and AES, and for sending
 * records to remote business services. The encoding and cipher helpers are static and work on
 * their arguments alone. The md5, sha256 and sha512 methods are instance methods and route through
 * evalExpr. Each integration method reads its endpoint from the "apiurl" entry of the caller's
 * param map and writes its own request keys into that same map, or into a map derived from it. It
 * then sends the request through BuiltInUtil or InvokeAPI and turns the XML or JSON reply into a
 * map or list. Failures are reported through ErrorConstants.fileError, and if that call returns,
 * the method returns null.
 */
package com.zoho.deluge.execute;

import com.adventnet.workengine.util.InvokeAPI;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.file.File;
import com.zoho.deluge.util.BuiltInUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvalPackagedFunction {

	private static Logger out = Logger.getLogger(EvalPackagedFunction.class.getName());
	private int serviceID = 17;

	/**
	 * Script evaluator that supplies the external hashing helpers. It is only read by
	 * encryption_md5, encryption_sha256 and encryption_sha512.
	 */
	public EvalExpression evalExpr = null;

	/**
	 * Key lengths in bytes that setKey pads or cuts the user's key to: 32 bytes selects AES-256
	 * and 16 bytes selects AES-128.
	 */
	private final static int KEY_SIZE_256 = 32;
	private final static int KEY_SIZE_128 = 16;
	/**
	 * CBC mode needs a 16-byte IV. PKCS5 padding rounds the plaintext up to a multiple of 16
	 * bytes, so the ciphertext is never empty.
	 */
	private final static String AES_ENCRYPTION_ALG = "AES/CBC/PKCS5Padding";

	public EvalPackagedFunction(EvalExpression evalExpr) {
		this.evalExpr = evalExpr;
	}

	/**
	 * Leaves evalExpr null, so an instance built here can use the static functions and the CRM
	 * overload but not the three hashing methods that go through evalExpr.
	 */
	public EvalPackagedFunction() {

	}

	// encryption functions
	public static String encryption_base64encode(String url) {
		 // The text is turned into bytes with the platform default charset, so the output for
		 // non-ASCII input depends on the JVM's setting.
		 Base64.Encoder encoder = Base64.getEncoder();
		 return encoder.encodeToString(url.getBytes()).replace("\n", "");		
	}

	public static Object encryption_base64decode(String url) {		
	       try {
	            Base64.Decoder decoder = Base64.getDecoder();			
			    // Invalid Base64 makes decode throw IllegalArgumentException, which the catch
			    // reports. The decoded bytes are read back with the platform default charset.
			    return new String(decoder.decode(url));
		   }
		   catch(Exception ex) 
		   {
			   // If the report returns control, the method falls through and returns null.
			   ErrorConstants.fileError(102, "integrationExcep", "base64decodeError", -1);
		   }
		   return null;
	}

	public static String encryption_base64encode(com.zoho.deluge.file.File file) {
		 Base64.Encoder encoder = Base64.getEncoder();
		 // Encodes the file's raw bytes, so binary content round-trips through
		 // encryption_base64decodetofile unchanged.
		 return encoder.encodeToString(file.getContentByteArray()).replace("\n", "");		
	}

	public static com.zoho.deluge.file.File encryption_base64decodetofile(String url,String fileName ) {
	       try {
               Base64.Decoder decoder = Base64.getDecoder();
               // The whole decoded payload is held in memory and handed to the File as a stream
               // under the caller's fileName.
               byte[] first= decoder.decode(url);
               InputStream is = new ByteArrayInputStream(first);
               com.zoho.deluge.file.File retFile = new com.zoho.deluge.file.File(fileName, is);
               return  retFile;
 	   }
	   catch(Exception ex) 
	   {
		   ErrorConstants.fileError(102, "integrationExcep", "base64decodeError", -1);
	   }
	   return null;
	}

	public static String encryption_urlencode(String url) {	    
		try {
			// URLEncoder writes spaces as "+", and this line turns them into "%20". For example,
			// "a b+c" encodes to "a+b%2Bc" and ends as "a%20b%2Bc". A literal plus is already
			// "%2B", so it is left alone.
			return URLEncoder.encode(url, "UTF-8").replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			return null;
		}

	}

	public static String encryption_urldecode(String url) {
		 try {
				// URLDecoder turns "+" into a space and "%xx" into bytes read as UTF-8. Only
				// UnsupportedEncodingException is caught here, so an IllegalArgumentException from
				// a malformed escape such as "%G1" reaches the caller.
				url = URLDecoder.decode(url, "UTF-8");
				return url;
			} catch (UnsupportedEncodingException ex) {
				ErrorConstants.fileError(102, "integrationExcep", ex.getMessage(), -1);
			}

			return null;
	}

	public static String encryption_hmacsha1(String key, String plainText) {
		// HMAC-SHA1 yields 20 bytes, which Base64 encodes to 28 characters ending in one "=".
		return new String(Base64.getEncoder().encode(hmacSHA(key, plainText, "HmacSHA1"))).trim();
	}
	
	public static String encryption_hmacsha1(String key, String plainText,String outputType) {
		// The output type is lower-cased before the comparison, so "hex" passes in any letter
		// case.
		if(!outputType.toLowerCase().equals("hex")) ErrorConstants.fileError(123, "unexpectedValue", "invalidOutputType", new String[]{"hex"}, -1);
		// The 20 HMAC bytes become 40 lowercase hex characters.
		return Hex.encodeHexString(hmacSHA(key, plainText, "HmacSHA1"));
	}
	
	public static String encryption_hmacsha256(String key, String plainText) {
		// HMAC-SHA256 yields 32 bytes, which Base64 encodes to 44 characters.
		return new String(Base64.getEncoder().encode(hmacSHA(key, plainText, "HmacSHA256"))).trim();
	}
	
	public static String encryption_hmacsha256(String key, String plainText,String outputType) {
		if(!outputType.toLowerCase().equals("hex")) ErrorConstants.fileError(123, "unexpectedValue", "invalidOutputType", new String[]{"hex"}, -1);
		// The 32 HMAC bytes become 64 lowercase hex characters.
		return Hex.encodeHexString(hmacSHA(key, plainText, "HmacSHA256"));
	}

	public String encryption_md5(String key) {
		// Needs evalExpr and its reference chain to be set, which is true only for instances built
		// with the one-argument constructor.
		return evalExpr.getReference().getExternal().md5(key);
	}

	public String encryption_sha256(String key) throws Exception {
		return evalExpr.getReference().getExternal().sha256(key);
	}
	
	/**
	 * Computes the raw MAC for the given JCE algorithm name, which serves as both the key's
	 * algorithm and the Mac instance. The key and text bytes both use the platform default
	 * charset, so callers with non-ASCII input depend on the JVM setting.
	 */
	private static byte[] hmacSHA(String key, String plainText, String type) {
		try {

			SecretKey secretKey = null;

			byte[] keyBytes = key.getBytes();
			secretKey = new SecretKeySpec(keyBytes, type);

			Mac mac = Mac.getInstance(type);

			mac.init(secretKey);

			byte[] text = plainText.getBytes();
			return mac.doFinal(text);
		} catch (Exception e) {
			// Any failure, such as an unknown algorithm name or a rejected key, is reported here.
			// The method then returns null to the encoding step of its caller.
			ErrorConstants.fileError(123, "encryptionError", "errorOnEncryption", -1);
			return null;
		}
	}

	/**
	 * Encrypts with a 32-byte key derived by setKey and returns Base64 of the IV followed by the
	 * ciphertext. For "hello", the 5 bytes pad to 16 bytes of ciphertext; with the 16-byte IV that
	 * makes 32 bytes and 44 Base64 characters.
	 */
	public static String encryption_aesencode(String key, String textToEncrypt) throws Exception {
		try {
			SecretKeySpec skeySpec = setKey(key, KEY_SIZE_256);
			Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_ALG);
			// No IV is passed, so the cipher creates a random one. getIV reads it back, and it
			// must be stored because decryption cannot recover it otherwise.
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] cipherText = cipher.doFinal(textToEncrypt.getBytes("UTF-8"));

			byte[] iv = cipher.getIV();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// The IV is written first and the ciphertext second. encryption_aesdecode relies on
			// this order by slicing off the first 16 bytes.
			outputStream.write(iv);
			outputStream.write(cipherText);
			byte[] finalData = outputStream.toByteArray();
			return DatatypeConverter.printBase64Binary(finalData);
		} catch (Exception e) {
			ErrorConstants.fileError(123, "encryptionError", "errorOnEncryption", -1);
			return null;
		}
	}

	/**
	 * Reverses encryption_aesencode with the same 32-byte key derivation, so text encrypted by
	 * encryption_aesencode128 will not decrypt here.
	 */
	public static String encryption_aesdecode(String key, String textToDecrypt) throws Exception {
		try {
			byte[] encryptedData = DatatypeConverter.parseBase64Binary(textToDecrypt);
			SecretKeySpec skeySpec = setKey(key, KEY_SIZE_256);
			Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_ALG);
			// When the decoded data is shorter than 16 bytes, the second copyOfRange gets a start
			// index past the end and throws. The catch reports that.
			byte[] iv = Arrays.copyOfRange(encryptedData, 0, 16);
			byte[] cipherText = Arrays.copyOfRange(encryptedData, 16, encryptedData.length);
			IvParameterSpec iv_specs = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv_specs);
			// A wrong key or damaged data usually fails the padding check here, which is reported
			// as errorOnDecryption rather than returning garbage.
			byte[] plainTextBytes = cipher.doFinal(cipherText);
			return new String(plainTextBytes, "UTF-8");
		} catch (Exception e) {
			ErrorConstants.fileError(123, "decryptionError", "errorOnDecryption", -1);
			return null;
		}
	}

	/**
	 * Same layout as encryption_aesencode, with the IV first and then the ciphertext in Base64,
	 * but the key is cut or padded to 16 bytes for AES-128.
	 */
	public static String encryption_aesencode128(String key, String textToEncrypt) throws Exception {
		try {
			SecretKeySpec skeySpec = setKey(key, KEY_SIZE_128);
			Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_ALG);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] cipherText = cipher.doFinal(textToEncrypt.getBytes("UTF-8"));

			byte[] iv = cipher.getIV();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.write(iv);
			outputStream.write(cipherText);
			byte[] finalData = outputStream.toByteArray();
			return DatatypeConverter.printBase64Binary(finalData);
		} catch (Exception e) {
			ErrorConstants.fileError(123, "encryptionError", "errorOnEncryption", -1);
			return null;
		}
	}

	/**
	 * Pairs only with encryption_aesencode128, because the key is derived at 16 bytes.
	 */
	public static String encryption_aesdecode128(String key, String textToDecrypt) throws Exception {
		try {
			byte[] encryptedData = DatatypeConverter.parseBase64Binary(textToDecrypt);
			SecretKeySpec skeySpec = setKey(key, KEY_SIZE_128);
			Cipher cipher = Cipher.getInstance(AES_ENCRYPTION_ALG);
			byte[] iv = Arrays.copyOfRange(encryptedData, 0, 16);
			byte[] cipherText = Arrays.copyOfRange(encryptedData, 16, encryptedData.length);
			IvParameterSpec iv_specs = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv_specs);
			byte[] plainTextBytes = cipher.doFinal(cipherText);
			return new String(plainTextBytes, "UTF-8");
		} catch (Exception e) {
			ErrorConstants.fileError(123, "decryptionError", "errorOnDecryption", -1);
			return null;
		}
	}

	/**
	 * Builds the AES key straight from the UTF-8 bytes of the caller's string, without hashing
	 * them.
	 */
	private static SecretKeySpec setKey(String myKey, int byteCount) {
		MessageDigest sha = null;
		try {
			byte[] key = myKey.getBytes("UTF-8");
			// Arrays.copyOf truncates or pads with zero bytes to exactly byteCount. For example, a
			// 40-byte key keeps its first 32 bytes, and a 10-byte key gains 22 zero bytes for the
			// 256-bit variant. Two keys that share their first byteCount bytes therefore give the
			// same cipher key.
			key = Arrays.copyOf(key, byteCount);
			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
			return secretKey;
		} catch (Exception e) {
			ErrorConstants.fileError(123, "keyGeneration", "keyGenerationError", -1);
			return null;
		}
	}

	public String encryption_sha512(String text) {
		return evalExpr.getReference().getExternal().sha512(text);
	}

	// CRM functions
	public Object crm_create(String moduleName, Map<Object,Object> values, Map<Object,Object> param) {
		return crm_create(moduleName, values, new Long(2), param);
	}

	public static Object crm_create(String moduleName, Map<Object,Object> values, Long allowDupEntry, Map<Object,Object> param) {

		// The module name is lower-cased only for this membership test. The original casing is
		// what gets placed into the URL.
		if (BuiltInUtil.CRM_MODULES.contains(moduleName.toLowerCase())) {
			Map<Object, Object> parameterMap = BuiltInUtil.getCrmParameterMap(moduleName, values, allowDupEntry);
			// Caller params are copied over the built record map, so any key present in both takes
			// the value from param.
			parameterMap.putAll(param);

			String url = (String) param.get("apiurl");
			String attachUrl = (String) param.get("ATTACHFILEURL");

			// The endpoint in "apiurl" holds a "{moduleName}" placeholder that every CRM call
			// fills in.
			url = url.replace("{moduleName}", moduleName);

			try {

				Object responseString = BuiltInUtil.getUrlResponse(url, parameterMap, "post");
				// A record that carries an "Attachment" entry is created first, and its file is
				// then uploaded to the new record's Id.
				if (values.containsKey("Attachment")) {
					Hashtable fileDetail = (Hashtable) values.get("Attachment");
					HashMap respMap = InvokeAPI.getNodevalue((String) responseString);
					String crmAttachmentUrl = null;
					// The upload only runs when the parsed reply lacks "message" or "code". A
					// reply with both keys is returned as the raw response.
					if (!respMap.containsKey("message") || !respMap.containsKey("code")) {
						String recordId = (String) respMap.get("Id");
						attachUrl = attachUrl.replace("{moduleName}", moduleName);
						// These keys are written into the caller's param map, so they stay there
						// after the call.
						param.put("newFormat", "1");
						param.put("recordId", recordId);
						String resp = InvokeAPI.attachFile(fileDetail, attachUrl, (HashMap) param, null);
						resp = BuiltInUtil.getXMLnodeValue(resp, "message", "");
						respMap.put("Attachment", resp);
						// With a successful upload the result becomes the parsed reply map with
						// the upload message under "Attachment". Otherwise it stays the raw
						// response, so the return type differs between the two paths.
						responseString = respMap;
					}
				}
				return responseString;
			} catch (Exception ex) {
				ErrorConstants.fileError(102, "integrationExcep", "hardCodedError", new String[] { ex.getMessage() }, -1);
			}
		} else {
			ErrorConstants.fileError(102, "integrationExcep", "moduleNameError", new String[] { moduleName, "Zoho CRM" }, -1);
		}

		return null;
	}

	public static List<Object>  crm_getrecords(String module, Map<Object,Object> param) {
		// Defaults to records 1 through 20. The Recruit getter uses 0 through 20 instead.
		return crm_getrecords(module, new Long(1), new Long(20), param);
	}

	public static List<Object> crm_getrecords(String module, Long fromInd, Map<Object,Object> param) {
		return crm_getrecords(module, fromInd, new Long(20), param);
	}

	public static List<Object> crm_getrecords(String moduleName, Long fromInd, Long toInd, Map<Object,Object> param) {
		
		if (BuiltInUtil.CRM_MODULES.contains(moduleName.toLowerCase())) {
			String url = (String) param.get("apiurl");

			url = url.replace("{moduleName}", moduleName);
			url = url.replace("{recType}", "getRecords");
			// The range is stored in the caller's param map, so a map reused for later calls keeps
			// these values.
			param.put("fromIndex", fromInd);
			param.put("toIndex", toInd);

			try {
				List<String> keyList = new ArrayList<String>();
				keyList.add("val");
				keyList.add("content");

				String responseStr = BuiltInUtil.getUrlResponse(url, param, "get");

				// The JSON reply is flattened into a list, passing "val" and "content" as the keys
				// InvokeAPI uses for that conversion.
				List<Object> returnList = InvokeAPI.getJSONAsList(responseStr, new ArrayList<Object>(), keyList);

				return returnList;

			} catch (Exception ex) {
				ErrorConstants.fileError(102, "integrationExcep", "hardCodedError",
						new String[] { ex.getMessage() }, -1);
			}

			
		} else {
			ErrorConstants.fileError(102, "integrationExcep", "moduleNameError",
					new String[] { moduleName, "Zoho CRM" }, -1);
		}

		return null;
	}

	public static List  crm_searchrecords(String module, String condition, Map<Object,Object> param) {
		// Null bounds mean no range keys are sent, which leaves paging to whatever the service
		// does by default.
		return crm_searchrecords(module, condition, null, null, param);
	}

	public static List  crm_searchrecords(String module, String condition, Long start, Map<Object,Object> param) {
		return crm_searchrecords(module, condition, start, null, param);
	}

	public static List  crm_searchrecords(String moduleName, String condition, Long start, Long end, Map<Object,Object> param) {

		if (BuiltInUtil.CRM_MODULES.contains(moduleName.toLowerCase())) {
			String url = (String) param.get("apiurl");
			
			url = url.replace("{moduleName}", moduleName);
			// Asks the service to return every column of each matching record.
			param.put("selectColumns", "All");
			param.put("searchCondition",condition);
			// When a bound is null nothing is written, so a param map reused from an earlier call
			// may still hold an older fromIndex or toIndex.
			if (start != null)
				param.put("fromIndex", start);
			if (end != null)
				param.put("toIndex", end);

			try {
				List<String> keyList = new ArrayList<String>();
				keyList.add("val");
				keyList.add("content");

				String responseStr = BuiltInUtil.getUrlResponse(url, param, "get");

				return InvokeAPI.getJSONAsList(responseStr, new ArrayList<Object>(), keyList);

			} catch (Exception ex) {
				ErrorConstants.fileError(102, "integrationExcep", "hardCodedError",
						new String[] { ex.getMessage() }, -1);
			}
		} else {
			ErrorConstants.fileError(102, "integrationExcep", "moduleNameError",
					new String[] { moduleName, "Zoho CRM" }, -1);
		}

		return null;
	}

	public static List<Object> crm_searchrecordsbypdc(String moduleName, String columnName, String value, Map<Object,Object> param) {
		if(BuiltInUtil.CRM_MODULES.contains(moduleName.toLowerCase())) {
			
			String url = (String) param.get("apiurl");
			
			url = url.replace("{moduleName}", moduleName);
			param.put("selectColumns","All");
			// The search matches records whose named column has the given value, and all columns
			// are returned.
			param.put("searchColumn", columnName);
			param.put("searchValue",value);
			
			try {
				List<String> keyList = new ArrayList<String>();
				keyList.add("val");
				keyList.add("content");
				
				String responseStr =BuiltInUtil.getUrlResponse(url, param, "get");
				
				return InvokeAPI.getJSONAsList(responseStr, new ArrayList<Object>(), keyList);
			}
			catch(Exception ex) {
				ErrorConstants.fileError(102, "integrationExcep", "hardCodedError", new String[] {ex.getMessage()}, -1);
		}	
		}
		else {
			ErrorConstants.fileError(102, "integrationExcep", "moduleNameError", new String[] {moduleName, "Zoho CRM"}, -1);
		}
	return null;
	}

	public static String crm_updaterecord(String moduleName, String id, Map<Object,Object> values, Map<Object,Object> param) {

		if (BuiltInUtil.CRM_MODULES.contains(moduleName.toLowerCase())) {
			String url = (String) param.get("apiurl");
			url = url.replace("{moduleName}", moduleName);
			// Adds "moduleName" to the caller's values map before the record map is built, so the
			// caller sees that extra key afterwards.
			values.put("moduleName", moduleName);

			// Passes 1 as allowDupEntry, where record creation defaults to 2.
			Map<Object, Object> parameterMap = BuiltInUtil.getCrmParameterMap(moduleName, values, new Long(1));
			parameterMap.putAll(param);

			try {
				return BuiltInUtil.getUrlResponse(url, parameterMap, "post");
			} catch (Exception ex) {
				ErrorConstants.fileError(102, "integrationExcep", "hardCodedError", new String[] { ex.getMessage() }, -1);
			}
		} else {
			ErrorConstants.fileError(102, "integrationExcep", "moduleNameError", new String[] { moduleName, "Zoho CRM" }, -1);
		}

		return null;
	}

	public static List<Object> crm_getreleaterecords(String module, String parentModule, String id,Map<Object,Object> param) {
		// Forwards with no range. Unlike the other overload, its name is spelled "releate".
		return crm_getrelatedrecords(module, parentModule, id, null, null, param);
	}

	public static List<Object> crm_getrelatedrecords(String module, String parentModule, String id, Long start, Map<Object,Object> param) {
		return crm_getrelatedrecords(module, parentModule, id, start, null, param);
	}

	public static List<Object> crm_getrelatedrecords(String moduleName, String parentModule, String id, Long start, Long end, Map<Object,Object> param) {
		if (BuiltInUtil.CRM_MODULES.contains(moduleName.toLowerCase())) {
			
			String url = (String) param.get("apiurl");

			url = url.replace("{moduleName}", moduleName);
			param.put("parentModule",parentModule);
			param.put("id", id);
			// Unlike the search call, null bounds are written into param as null values rather
			// than left out.
			param.put("fromIndex",start);
			param.put("toIndex", end);
			
			try {
				List<String> keyList = new ArrayList<String>();
				keyList.add("val");
				keyList.add("content");
				
				String responseStr = BuiltInUtil.getUrlResponse(url, param, "get");
				
				
				return InvokeAPI.getJSONAsList(responseStr, new ArrayList<Object>(), keyList);
			}
			
			catch(Exception ex) 
			{	
				ErrorConstants.fileError(102, "integrationExcep", "hardCodedError",new String[] {ex.getMessage()} , -1);
			}
			
		}
		else {
			ErrorConstants.fileError(102, "integrationExcep", "moduleNameError", new String[] {moduleName, "Zoho CRM"}, -1);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static Map<Object,Object> crm_getrecordsbyid(String moduleName, Long recordId, Map<Object,Object> param) {
		if (BuiltInUtil.CRM_MODULES.contains(moduleName.toLowerCase())) {
			
			String url = (String) param.get("apiurl");
			url = url.replace("{moduleName}", moduleName);
			// The record id is sent as "id" together with a "newFormat" flag of 1.
			param.put("id", recordId);
			param.put("newFormat",1);
			
			try {
				List<String> keyList = new ArrayList<String>();
				keyList.add("val");
				keyList.add("content");
				
				String responseStr =BuiltInUtil.getUrlResponse(url, param, "get");
				
				List<Object> returnList = InvokeAPI.getJSONAsList(responseStr, new ArrayList<Object>(), keyList);
				
				// A lookup that finds nothing reports errorGettingRec with the id. If that report
				// returns, control falls through to return null.
				if(returnList.size() > 0)
					return (HashMap<Object,Object>)returnList.get(0);
				else
					ErrorConstants.fileError(102, "integrationExcep", "errorGettingRec",new String[] {recordId+""} , -1);		 
			}
			
			catch(Exception ex) 
			{	
				ErrorConstants.fileError(102, "integrationExcep", "hardCodedError",new String[] {ex.getMessage()} , -1);
			}
		}
		else {
			ErrorConstants.fileError(102, "integrationExcep", "moduleNameError", new String[] {moduleName,"Zoho CRM"}, -1);
		}
		
		return null;		
	}
	/**
	 * Uploads a file to an existing record at the "apiurl" endpoint and returns the parsed reply.
	 * param must be a HashMap, otherwise the cast below throws and the catch reports
	 * errorAttachFile.
	 */
	public static HashMap<Object, Object> crm_attachfile(String moduleName, Long recordId, Hashtable<String,Object> fileDetail,Map<Object,Object> param){
		if (BuiltInUtil.CRM_MODULES.contains(moduleName.toLowerCase())) {
			
			String url = (String) param.get("apiurl");
			url = url.replace("{moduleName}", moduleName);
			param.put("newFormat","1");
			param.put("recordId", recordId);
			
			try {
				// A null or empty fileDetail is reported before the upload is attempted.
				if (fileDetail == null || fileDetail.size() == 0)
				    ErrorConstants.fileError(102, "fileNotPresentExcep", "emptyOrNotPresent",-1);
				
				String responseStr= InvokeAPI.attachFile(fileDetail,url,(HashMap<Object,Object>)param, null);
				HashMap<Object, Object> responseMap=InvokeAPI.getNodevalue(responseStr);
				return responseMap;
			}
			catch(Exception ex) 
			{	
				ErrorConstants.fileError(102, "integrationExcep", "errorAttachFile", -1);
			}
		}
		
		else {
			ErrorConstants.fileError(102, "integrationExcep", "moduleNameError", new String[] {moduleName, "Zoho CRM"}, -1);
		}
		
		return null;
	}


	// Invoice Functions
	public static HashMap<Object, Object> invoice_createinvoice(Map<Object,Object> values,Map<Object,Object> param) {
		return invoice_createinvoice(values, false, param);
	}
	public static HashMap<Object, Object> invoice_createinvoice(Map<Object,Object> values, Boolean sendInvoice, Map<Object,Object> param) {
		return invoice_createinvoice(values, sendInvoice, null, param);
	}
	/**
	 * Creates an invoice, marks it open, and then returns the parsed create reply. "CustomerName"
	 * is required in values.
	 */
	public static HashMap<Object, Object> invoice_createinvoice(Map<Object,Object> values, Boolean sendInvoice, String  orgName, Map<Object,Object> param) {
		Object customerName=values.get("CustomerName");
		// Writes orgName into the caller's values map even when it is null, replacing any
		// "CompanyName" already there.
		values.put("CompanyName",orgName);
		
	    if(customerName== null)
	    	ErrorConstants.fileError(102, "nullValueExp", "mandatoryValueNull", new String[] {"CustomerName"}, -1);

		String responseString = BuiltInUtil.createInvoice(param, values, sendInvoice);
		
		String invoiceOpenUrl=(String) param.get("INVOICEOPENURL");
		// The new invoice id is read from the "InvoiceID" node of the XML reply and placed into
		// the "{invoiceId}" slot of INVOICEOPENURL. An empty id leaves that slot empty.
		String invoiceID = BuiltInUtil.getXMLnodeValue(responseString.toString(), "InvoiceID", "");
		
		invoiceOpenUrl=invoiceOpenUrl.replace("{invoiceId}",invoiceID);
		InvokeAPI.makeInvoiceOpen(invoiceOpenUrl, (HashMap<Object,Object>)param);

		// The reply of the open request is discarded, so the result reflects only the create call.
		return InvokeAPI.getNodevalue(responseString);
	}
	
	public static HashMap<Object, Object> invoice_createdraft(Map<Object,Object> values) {
		// This overload passes a null param map on to createInvoice.
		return invoice_createdraft(values, false, null);
	}
	public static HashMap<Object, Object> invoice_createdraft(Map<Object,Object> values, Boolean sendInvoice, Map<Object,Object> param) {
		return invoice_createdraft(values, sendInvoice, null, param);
	}
	/**
	 * Sends the same create request as invoice_createinvoice, but the invoice is never marked
	 * open.
	 */
	public static HashMap<Object, Object> invoice_createdraft(Map<Object,Object> values, Boolean sendInvoice, String orgName, Map<Object,Object> param) {
		
		String responseString = BuiltInUtil.createInvoice(param, values, sendInvoice);
		return InvokeAPI.getNodevalue(responseString);
		
	}
	
	public static HashMap<Object, Object> invoice_createcustomer(Map<Object,Object> values, Map<Object,Object> param) {
		return invoice_createcustomer(values, null, param);
	}
	
	public static HashMap<Object, Object> invoice_createcustomer(Map<Object,Object> customerValues, String companyName, Map<Object,Object> param) {
		
		String url = (String) param.get("apiurl");
		
				
		// A fresh map is built, so the caller's param stays unchanged. The order sets precedence:
		// param can replace "customerDetails", and "CompanyName" is written last so the
		// companyName argument always wins.
		Map<Object,Object> paramMap=new HashMap<Object,Object>();
		paramMap.put("customerDetails", customerValues);
		paramMap.putAll(param);
		paramMap.put("CompanyName", companyName);		

		Object responseString=InvokeAPI.addCustomer(url, (HashMap<Object,Object>)paramMap, true);
		
	    return InvokeAPI.getNodevalue((String)responseString);
	}	
	
	public static HashMap<Object, Object> invoice_getinvoiceinfo(Long invoiceId, Map<Object,Object> param) {
		return invoice_getinvoiceinfo(invoiceId, null, param);
	}
	
	public static HashMap<Object, Object> invoice_getinvoiceinfo(Long invoiceId, String companyName, Map<Object,Object> param) {
		
		
		String url = (String) param.get("apiurl");
		// Writes CompanyName into the caller's param, as null when the short overload is used.
		param.put("CompanyName", companyName);
		
		// With an id the URL gains a path segment; for example, base "u" and id 42 become "u/42".
		// Without an id the base URL is requested as is.
		if(invoiceId!=null)
		{
			url=url+"/"+invoiceId;		
		}
		
		String responseString =BuiltInUtil.getUrlResponse(url, param,"get");

	    return InvokeAPI.getNodevalue(responseString) ; 
	}	
	
	public static Object invoice_createexpense(Map<Object,Object> values, Map<Object,Object> param) {
		return invoice_createexpense(values, null, param);
	}
	
	public static HashMap<Object, Object> invoice_createexpense(Map<Object,Object> values, String companyName, Map<Object,Object> param) {
		String url = (String) param.get("apiurl");

		// The expense fields are merged into the caller's param map, which is then sent whole, so
		// values overwrite any param keys of the same name.
		param.putAll(values);
		
		String response=BuiltInUtil.addExpense(url,param,companyName);
		
       HashMap responseMap=InvokeAPI.getNodevalue(response);
		
		// A "Message" key in the parsed reply marks a failure. The text is built by
		// BuiltInUtil.getErrorMessage, and the map is still returned if the report returns
		// control.
		if(responseMap.containsKey("Message"))
		{
			String errorMsg= BuiltInUtil.getErrorMessage(responseMap, companyName);
			ErrorConstants.fileError(102, "integrationExcep", "hardCodedError",new String[] {errorMsg}, -1);			
		}
		return responseMap;
		
	}	
	

	public static HashMap<Object, Object> invoice_createestimate(Long customerId, Map<Object,Object> estimateInfo, Boolean sendInvoice, Map<Object,Object> param) {
		return invoice_createestimate(customerId, estimateInfo, sendInvoice, null, param);
	}
	public static HashMap<Object, Object> invoice_createestimate(Long customerId, Map<Object,Object> estimateInfo, Boolean sendInvoice, String companyName, Map<Object,Object> param) {
	
	    String url = (String) param.get("apiurl");
	    
		// The merge runs the other way here: param entries are copied into the caller's
		// estimateInfo and override its keys.
		estimateInfo.putAll(param);
		
	    String responseString =BuiltInUtil.addEstimate(url, customerId, estimateInfo,sendInvoice, companyName);
	    
	    HashMap responseMap=InvokeAPI.getNodevalue(responseString);
		
		if(responseMap.containsKey("Message")) {
			String errorMsg= BuiltInUtil.getErrorMessage(responseMap, companyName);
			ErrorConstants.fileError(102, "integrationExcep", "hardCodedError",new String[] {errorMsg}, -1);					
		}
		return responseMap;	
	}
	
	public static HashMap<Object, Object> invoice_createexpensecategory(String categoryName, String description, Map<Object,Object> param) {
		return invoice_createexpensecategory(categoryName, description, null, param);
	}
	
	public static HashMap<Object, Object> invoice_createexpensecategory(String categoryName, String description, String companyName, Map<Object,Object> param) {
		
		String url = (String) param.get("apiurl");
		
		// The category request is built by BuiltInUtil from the name, the description and param.
		String response=BuiltInUtil.addExpenseCategory(url, categoryName, description,param,companyName);		
		HashMap responseMap=InvokeAPI.getNodevalue(response);
		
		if(responseMap.containsKey("Message"))
		{
			String errorMsg= BuiltInUtil.getErrorMessage(responseMap, companyName);
			ErrorConstants.fileError(102, "integrationExcep", "hardCodedError",new String[] {errorMsg}, -1);			
		}
		return responseMap;
	}	
	
	public static HashMap<Object,Object> invoice_createpayment(Long invoiceId, Map<Object,Object> values, Map<Object,Object> param) {
			return invoice_createpayment(invoiceId, values, null, param);
		}
	
	public static HashMap<Object,Object> invoice_createpayment(Long invoiceId, Map<Object,Object> values, String companyName, Map<Object,Object> param) {
		
		
		String url = (String) param.get("apiurl");	

		// Payment fields overwrite same-named keys in the caller's param before it is sent.
		param.putAll(values);
		
		String responseString = BuiltInUtil.addPayment(url,invoiceId,param,companyName);

		HashMap responseMap=InvokeAPI.getNodevalue(responseString);
		
		if(responseMap.containsKey("Message"))
		{
			String errorMsg=BuiltInUtil.getErrorMessage(responseMap, companyName);
			ErrorConstants.fileError(102, "integrationExcep", "hardCodedError",new String[] {errorMsg}, -1);					
		}
		return responseMap;
	}
	
	/**
	 * Sends the event to the "apiurl" endpoint. Its start and end are split into separate date and
	 * time fields, and the reply is parsed as JSON. eventDet must hold StartDate and EndDate, and
	 * any loc, sum or desc value must be a String, since neither is checked before use.
	 */
	public static HashMap<Object,Object> calendar_createevent(String calendarName, Map<Object,Object> eventDet,Map<Object,Object>param) {
		String url = (String) param.get("apiurl");
		
		param.put("calName", calendarName);

		Calendar cal=Calendar.getInstance();
		// The date is parsed by InvokeAPI.calDate, and its fields are read in the JVM's default
		// time zone through Calendar.getInstance.
		cal.setTime(InvokeAPI.calDate(eventDet.get("StartDate").toString()));			
		param.put("sday", cal.get(Calendar.DATE));
		// Calendar months run from 0, so one is added; March gives 2 + 1 = 3.
		param.put("smonth", cal.get(Calendar.MONTH)+1);
		param.put("syear", cal.get(Calendar.YEAR));
		// Converts 12-hour fields to a 24-hour value. For example, 3:30 PM has HOUR 3 plus 12 =
		// 15, noon has HOUR 0 PM = 12, and midnight has HOUR 0 AM = 0.
		int hr=cal.get(Calendar.HOUR) +(cal.get(Calendar.AM_PM) == Calendar.PM ? 12 : 0) ;
		param.put("shour", hr);
		param.put("smin", cal.get(Calendar.MINUTE));	
		
		// The same Calendar is reused for the end date. This is why every start field is copied
		// into param first.
		cal.setTime(InvokeAPI.calDate(eventDet.get("EndDate").toString()));			
		param.put("eday", cal.get(Calendar.DATE));
		param.put("emonth", cal.get(Calendar.MONTH)+1);
		param.put("eyear", cal.get(Calendar.YEAR));			
		hr=cal.get(Calendar.HOUR) +(cal.get(Calendar.AM_PM) == Calendar.PM ? 12 : 0) ;
		param.put("ehour", hr);
		param.put("emin", cal.get(Calendar.MINUTE));	
		
		param.put("loc",(String)eventDet.get("loc") );
		param.put("sum",(String)eventDet.get("sum") );
		param.put("desc",(String)eventDet.get("desc") );	
		String responseString=BuiltInUtil.getUrlResponse(url, param,"post");
		
	HashMap responseMap=InvokeAPI.jsontoMap(responseString);
	// Errors here come as a lowercase "message" key, unlike the "Message" key checked by the
	// invoice calls.
	if(responseMap.containsKey("message"))
	ErrorConstants.fileError(102,"integrationExcep","hardCodedError",new String[] {(String)responseMap.get("message")},-1);		
		return responseMap;
	}
	
	
	// Recruit Functions
	public static Object recruit_addrecord(String moduleName, Map<Object,Object> values, Map<Object,Object> param) { 		
		// Defaults to no email alert, and the next overload adds duplicate checking.
		return recruit_addrecord(moduleName,values, false, param);
	}	
	public static Object recruit_addrecord(String moduleName, Map<Object,Object> value, boolean emailAlert, Map<Object,Object> param) { 		
		return recruit_addrecord(moduleName,value, emailAlert, true,param);
	}
	public static HashMap<Object, Object> recruit_addrecord(String moduleName, Map<Object,Object> value, boolean emailAlert, boolean duplicateCheck, Map<Object,Object> param) { 		
		
		String url = (String) param.get("apiurl");
		
		// The placeholder is filled before the module is validated. If the validation report
		// returns control, the request still goes out.
		url = url.replace("{moduleName}", moduleName);
				
		if(!BuiltInUtil.RECRUIT_MODULES.contains(moduleName.toLowerCase()))
		   ErrorConstants.fileError(102, "integrationExcep", "moduleNameError", new String[]{ moduleName,"Zoho Recruit" }, -1);
		
		param.put("emailAlert", emailAlert);
		// A duplicate check of true is sent as 2 and false as 1.
		int duplicateInt = (duplicateCheck) ? 2 : 1;
		param.put("duplicateCheck",duplicateInt);
		
		Hashtable fileDet = new Hashtable();
		
		// The presence of any one of the three attachment keys triggers the lookup. The key
		// actually read depends on the module alone.
		if (value.containsKey("Attach doc") || value.containsKey("Attach resume")  || value.containsKey("Attach contract doc")) {
			
			String attachKey = "Attach doc";
			
			// The comparison is exact-case, so "candidates" falls to "Attach doc" even though the
			// lower-cased module check accepted it. If the chosen key is missing, fileDet becomes
			// null.
			if("Candidates".equals(moduleName))
				attachKey = "Attach resume";
			else if("Clients".equals(moduleName))
				attachKey = "Attach contract doc";
			
			fileDet = (Hashtable) value.get(attachKey);
		}
		
		// Without attachments an empty Hashtable is passed, so the row is built with no file.
		String xmlData = BuiltInUtil.getRecruitRow(moduleName,value, fileDet);
		
		param.put("xmlData",xmlData);
		String responseString=BuiltInUtil.getUrlResponse(url, param,"post");
		
		return InvokeAPI.getNodevalue(responseString);		
	}

	public static List<Object> recruit_getrecords(String moduleName, Map<Object,Object> param) { 		
		// Defaults to records 0 through 20, using int rather than the Long bounds of the CRM
		// calls.
		return recruit_getrecords(moduleName,0,20, param);
	}	

	public static List<Object> recruit_getrecords(String moduleName, int fromInd, Map<Object,Object> param) { 		
		return recruit_getrecords(moduleName,fromInd,20, param);
	}
	
	public static List<Object> recruit_getrecords(String moduleName, int fromInd, int toInd, Map<Object,Object> param) {
		if(BuiltInUtil.RECRUIT_MODULES.contains(moduleName.toLowerCase()))
		{
			try {
				String url = (String) param.get("apiurl");
				
				url = url.replace("{moduleName}", moduleName);
				
				param.put("fromIndex", fromInd);
				param.put("toIndex", toInd);
				
	            // The reply is turned into a list by BuiltInUtil.getResponseStringAsList. Any
	            // failure, including a missing "apiurl", is reported as getRecForService.
	            String responseString =BuiltInUtil.getUrlResponse(url, param,"get");
				return BuiltInUtil.getResponseStringAsList(responseString);
			}
			catch(Exception ex) 
			{
				ErrorConstants.fileError(102, "integrationExcep", "getRecForService",new String[] {"Zoho Recruit",moduleName} , -1);
			}
		}
		else {
			ErrorConstants.fileError(102, "integrationExcep", "moduleNameError", new String[] {moduleName, "Zoho Recruit"}, -1);
		}		
		return null;		
	}
	
	public static List<Object> recruit_getrecordbyid(String moduleName, int id, Map<Object,Object> param) {  		
		
		if(BuiltInUtil.RECRUIT_MODULES.contains(moduleName.toLowerCase()))
		{
			try {
				
				String url = (String) param.get("apiurl");
				
				url = url.replace("{moduleName}", moduleName);
				
				// The int id is stored in the caller's param as "id" and stays there after the
				// call.
				param.put("id", id);
	            String responseString =BuiltInUtil.getUrlResponse(url, param,"get");
				return BuiltInUtil.getResponseStringAsList(responseString);
			}
			catch(Exception ex) 
			{	
				ErrorConstants.fileError(102, "integrationExcep", "getRecForService",new String[] {"Zoho Recruit",moduleName} , -1);
			}
		}
		else {
			ErrorConstants.fileError(102, "integrationExcep", "moduleNameError", new String[] {moduleName, "Zoho Recruit"}, -1);
		}		
		return null;		
	}	
	
	
	public static List<Object> recruit_searchrecords(String moduleName, String condition, Map<Object,Object> param) { 		
		// Defaults to records 0 through 20 for the search.
		return recruit_searchrecords(moduleName,condition,0,20, param);
	}	

	public static List<Object> recruit_searchrecords(String moduleName, String condition, int fromInd, Map<Object,Object> param) { 		
		return recruit_searchrecords(moduleName,condition,fromInd,20, param);
	}
		
	
	public static List<Object> recruit_searchrecords(String moduleName, String condition, int fromInd, int toInd, Map<Object,Object> param) {
		
		if(BuiltInUtil.RECRUIT_MODULES.contains(moduleName.toLowerCase()))
		{
			try {
				String url = (String) param.get("apiurl");
				
				url = url.replace("{moduleName}", moduleName);
				
				param.put("searchCondition", condition);
				param.put("fromIndex", fromInd);
				param.put("toIndex", toInd);
				
	            String responseString =BuiltInUtil.getUrlResponse(url, param,"get");
				return BuiltInUtil.getResponseStringAsList(responseString);
			}
			catch(Exception ex) 
			{	
				ErrorConstants.fileError(102, "integrationExcep", "getRecForService",new String[] {"Zoho Recruit",moduleName} , -1);
			}		
		}
		else {
			ErrorConstants.fileError(102, "integrationExcep", "moduleNameError", new String[] {moduleName, "Zoho Recruit"}, -1);
		}		
		return null;		
	}	
	
	
	public static HashMap<Object,Object> recruit_updaterecord(String moduleName, Long id, Map<Object,Object> valueMap, Map<Object,Object> param) {
		
		if(BuiltInUtil.RECRUIT_MODULES.contains(moduleName.toLowerCase()))
		{
			try {
				String url = (String) param.get("apiurl");
				
				url = url.replace("{moduleName}", moduleName);
				
				// An empty file table means an update never carries an attachment.
				Hashtable<Object,Object> fileDet = new Hashtable<Object,Object>();
				
				param.put("id", id);
				String xmlData = BuiltInUtil.getRecruitRow(moduleName, valueMap, fileDet);
				param.put("xmlData",xmlData);
				
				String responseString =BuiltInUtil.getUrlResponse(url, param,"post");
				
				return InvokeAPI.getNodevalue(responseString);
			}
			catch(Exception ex) 
			{	
				ErrorConstants.fileError(102, "integrationExcep", "updateRecForService",new String[] {moduleName, "Zoho Recruit"} , -1);
			}
		}
		else {
			ErrorConstants.fileError(102, "integrationExcep", "moduleNameError", new String[] {moduleName, "Zoho Recruit"}, -1);
		}		
		return null;
	}
	
	// Google Apps
	
	
	public static List<Object> gapps_users(Map<Object,Object> param) {
		
		try {
			String url = (String) param.get("apiurl");
			
			// "mode" picks the operation at the endpoint. The reply is reduced to its "emailId"
			// values.
			param.put("mode","getUsers");
			String responseString = BuiltInUtil.getUrlResponse(url, param, "post");
			return InvokeAPI.getJSONAsString(responseString, "emailId");

		} catch (Exception ex) {
			ErrorConstants.fileError(102, "integrationExcep", "hardCodedError", new String[] { ex.getMessage() }, -1);
		}
		return null;
	}
	
	/**
	 * Wraps one event map as a one-element array, so it uses the same "bulkEvent" request as the
	 * list overload.
	 */
	public static List<Object> gapps_createevent(String calendarName, Map<Object,Object> eventDetail, Map<Object,Object> param) throws JSONException {
		
        try {
			
			String url = (String) param.get("apiurl");
			
			param.put("mode","bulkEvent");
			param.put("gcalName",calendarName);
	
			
			JSONArray jsonArray= new JSONArray();
			JSONObject jsonObj=new JSONObject();	
			
			Set<Object> keySet = eventDetail.keySet();
			Iterator<Object> it = keySet.iterator();
			while(it.hasNext()) 
		      {
				Object key= it.next();
				// Keys must be Strings, or the cast throws and the catch reports it. Values go in
				// as they are, and org.json's put drops a key whose value is null.
				jsonObj.put((String)key,eventDetail.get(key));			 
		      }
			jsonArray.put(jsonObj);		
			
			param.put("jsonArray",jsonArray);	
			
			String responseString = BuiltInUtil.getUrlResponse(url, param, "post");
			return BuiltInUtil.getStringAsList(responseString);

		} catch (Exception ex) {
			ErrorConstants.fileError(102, "integrationExcep", "hardCodedError", new String[] { ex.getMessage() }, -1);
		}
		return null;
	}
	
	
	/**
	 * Sends every event map in one request. Each element must be a HashMap whose keys and values
	 * are Strings.
	 */
	public static List<Object> gapps_createevent(String calendarName, List<Object> listOfEvents, Map<Object,Object> param) throws JSONException {
		
		try {
			
			String url = (String) param.get("apiurl");
			
			param.put("mode","bulkEvent");
			param.put("gcalName",calendarName);
			

			JSONArray jsonArray= new JSONArray();
			
			for(int i=0;i<listOfEvents.size();i++) 
			{
				JSONObject jsonObj=new JSONObject();	
				HashMap<Object,Object> map=(HashMap<Object,Object>)listOfEvents.get(i);
				
				Set<Object> keySet = map.keySet();
				Iterator<Object> it = keySet.iterator();
				while(it.hasNext()) 
			      {
					Object key=it.next();
					// Unlike the single-event overload, values are cast to String here, so a
					// number or date value throws ClassCastException and is reported by the catch.
					jsonObj.put((String)key,(String)map.get(key));			 
			      }		
				jsonArray.put(jsonObj);
			}			
			
			param.put("jsonArray",jsonArray);	
			
			String responseString = BuiltInUtil.getUrlResponse(url, param, "post");
			// The reply is split into a list by BuiltInUtil.getStringAsList and returned as is.
			return BuiltInUtil.getStringAsList(responseString);

		} catch (Exception ex) {
			ErrorConstants.fileError(102, "integrationExcep", "hardCodedError", new String[] { ex.getMessage() }, -1);
		}
		return null;
	}
	
}
