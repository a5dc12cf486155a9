/*
 * Holds a file's bytes together with its name, size, format and encoding, supplied up front or
 * fetched lazily from a source JSON. Constructors check the name for path-traversal patterns, and
 * several cap the content size. getContentByteArray, getSize and getContent call downloadFile when
 * the data is missing and sourceJSON is set. A successful download clears sourceJSON so it is not
 * repeated, while a failed one leaves it in place to be retried on the next access. Iteration is
 * allowed only for CSV content up to 2 MB and is handed to CSVIterator.
 */
package com.zoho.deluge.file;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.execute.CypherFunctions;
import com.zoho.deluge.execute.EvaluateUrlFunction;
import com.zoho.deluge.v1.exceptions.messages.FileException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class File implements Iterable
{
	/**
	 * @return the contentByteArray
	 */
	public byte[] getContentByteArray() {
		// Downloads only when bytes are absent and a source is set; if the download fails, null is
		// returned.
		if(this.contentByteArray==null && this.sourceJSON!=null){
			this.downloadFile();
		}		
		return this.contentByteArray;
	}

	/**
	 * @param contentByteArray the contentByteArray to set
	 */
	public void setContentByteArray(byte[] contentByteArray) {
		this.contentByteArray = contentByteArray;
	}

	public static final Logger LOGGER = Logger.getLogger(File.class.getName());

	protected String name   ;
	protected Integer size    ;
	protected String format ;
    protected String downloadFormat ;

	
	protected String multiPartFieldName;

	protected byte[] contentByteArray;
	protected String encodingType;
	
	protected String contentDisposition;
	protected JSONObject sourceJSON;
	
	// Marks the file as an invoke URL response
	protected boolean isInvokeUrlResponse = false;
	
	/**
	 * FILE_LIMIT is 52,428,800 bytes (50 MB) and FILE_SIZE_FOR_ITERATION is 2,097,152 bytes (2
	 * MB).
	 */
	public static final int ONE_MB = 1024 * 1024;
	public static final int FILE_LIMIT = 50 * ONE_MB;
	public static final int FILE_SIZE_FOR_ITERATION = 2 * ONE_MB;
	
	/**
	 * Read once when the class loads; it decides whether toString yields the name or the content.
	 */
	private static final boolean IS_DRESPECIFIC   = ClientServiceFactory.getInstance().isDRESpecific();
	
	public File()
	{
	
	}

	/**
	 * Lazy form: bytes, size and encoding stay unset until downloadFile succeeds.
	 */
	public File(String name,JSONObject sourceJSON, String format)
	{
		validateName(name);
		this.name = name;
		this.sourceJSON = sourceJSON;
		this.format = format;
	}
	public File(String name , String content)
	{
		try(LimitedStreamReader in = new LimitedStreamReader(IOUtils.toInputStream(content),FILE_LIMIT);){
			this.contentByteArray   = IOUtils.toByteArray(in)                       ;
		}
		catch (IOException e){
			// The IOException is only logged, and construction continues.
			LOGGER.log(Level.SEVERE, "-----string to bytearray conversion exception-----", e);
		}
		validateName(name);
		// Sets bytes, size and encoding from the string using the platform default charset.
		setContent(content);
		this.name = name;

	}
	
	public File(String name, InputStream inputStream) throws IOException
	{
		validateName(name);
		// The wrapper bounds the read at FILE_LIMIT; the finally block closes it whether or not
		// the read succeeds.
		LimitedStreamReader in = new LimitedStreamReader(inputStream,FILE_LIMIT);
		try {
			this.contentByteArray   = IOUtils.toByteArray(in);
		} finally {
			in.close();	
		}
		this.size    = this.contentByteArray.length;
		this.encodingType = Charset.defaultCharset().name();
		this.name = name;
	}
	
	public File(String name, InputStream inputStream, String charsetName) throws IOException
	{
		validateName(name);
		// This constructor reads the stream with no size wrapper and records the given charset, or
		// the platform default when it is null.
		this.contentByteArray   = IOUtils.toByteArray(inputStream);
		this.size    = this.contentByteArray.length;
		this.encodingType = charsetName == null ? Charset.defaultCharset().name() : charsetName;
		this.name = name;
	}
	
	public File(String name, byte[] byteArray) throws IOException
	{		
		// The size check runs before name validation; the error reports the limit as "50" (MB).
		if (byteArray.length > FILE_LIMIT)
		{
			ErrorConstants.fileError(102, "fileSizeExceeded", "fileSizeExceeded", new String[] { "50" }, -1);
		}	
		validateName(name);
		this.contentByteArray   = byteArray                                     ;
		this.size    = this.contentByteArray.length;
		this.encodingType = Charset.defaultCharset().name();
		this.name = name;
	}
	
	public File(String name, InputStream inputStream, int sizeLimit) throws IOException
	{
		// The caller's limit is clamped, so a request for 80 MB becomes 50 MB.
		if (sizeLimit > FILE_LIMIT)
		{
			sizeLimit = FILE_LIMIT;
		}	
		validateName(name);
		LimitedStreamReader in = new LimitedStreamReader(inputStream,sizeLimit);
		try {
			this.contentByteArray   = IOUtils.toByteArray(in);
		} finally {
			in.close();	
		}
		this.size    = this.contentByteArray.length;
		this.encodingType = Charset.defaultCharset().name();
		this.name = name;
	}
	
	public File(String name, byte[] byteArray, int sizeLimit) throws IOException
	{	
		if (sizeLimit > FILE_LIMIT)
		{
			sizeLimit = FILE_LIMIT;
		}	
		if (byteArray.length > sizeLimit)
		{
			// The limit is reported in whole MB by integer division: 10,485,760 gives "10", and
			// any limit under 1 MB shows "0".
			ErrorConstants.fileError(102, "fileSizeExceeded", "fileSizeExceeded", new String[] { sizeLimit / ONE_MB + "" }, -1);
		}
		validateName(name);
		this.contentByteArray   = byteArray                                     ;
		this.size    = this.contentByteArray.length;
		this.encodingType = Charset.defaultCharset().name();
		this.name = name;
	}
	
	@Override
	public String toString(){
		if (IS_DRESPECIFIC) {
			return this.name;
		}else{
			// Decodes with the platform default charset, downloading first if the bytes are
			// missing.
			String content = new String(this.getContentByteArray());
			return content;
		}
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		validateName(name);
		this.name = name;
	}
	/**
	 * A null name passes. Otherwise the name is URL-decoded twice, so once- or
	 * twice-percent-encoded sequences are checked in plain form. If decoding throws, the text
	 * decoded so far is checked.
	 */
	public void validateName(String name){

		if(name !=null){
			String temp = name;

			try{
				temp = CypherFunctions.encryption_urldecode(temp);
				temp = CypherFunctions.encryption_urldecode(temp);
			}
			catch(Exception ex){
				LOGGER.log(Level.SEVERE, "Exception while validating file name :: {0}", new String[] { name });
			}
			//Also ensuring that the file name cannot contains null char. 
			if(  temp.startsWith("../") || temp.startsWith("....//") || temp.contains("/../") || temp.contains("/....//") || temp.indexOf((char)0) >= 0){
				LOGGER.log(Level.SEVERE, "-------invaid file path-----");	
				ErrorConstants.fileError(127, "fileNamePatternError", "invalidFileNamePattern", new String[] { name }, -1);
			}
		}
	}
	public Integer getSize() {		
		// Here the trigger is a missing size rather than missing bytes.
		if(this.size==null && this.sourceJSON!=null){
			this.downloadFile();
		}
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public String getFormat() {
		return format;
	}
	
	public String getdownloadFormat() {
		return downloadFormat;
	}
	public void setFormat(String type) {
		this.format = type;
	}
	public void setdownloadFormat(String type) {
		this.downloadFormat = type;
	}

	public String getContent() throws UnsupportedEncodingException {
		if(this.contentByteArray==null && this.sourceJSON!=null){
			this.downloadFile();
		}
		// A missing encoding is replaced by the platform default and stored for later calls.
		if(this.encodingType == null){
			LOGGER.log(Level.SEVERE, "getcontent with encodingType null case");
			this.encodingType = Charset.defaultCharset().name();
		}
		// If the bytes are still null because there is no source or the download failed, new
		// String throws a NullPointerException.
		String content = new String(this.contentByteArray,this.encodingType);
		return content;
	}
	public void setContent(String content) {
		this.contentByteArray   = content.getBytes();
		this.size    = this.contentByteArray.length;
		this.encodingType = Charset.defaultCharset().name();
	}
	public void setContent(byte[] byteArray) {
		this.contentByteArray   = byteArray;
		this.size    = this.contentByteArray.length;
		this.encodingType = Charset.defaultCharset().name();
	}
	/**
	 * Fetches the URL in sourceJSON, optionally adding an Authorization header and a signature
	 * query parameter, and stores the response body as content.
	 */
	public void downloadFile(){

		try {
			
			String url = this.sourceJSON.getString("url");
			Object respObj = null;
			Map<String, String> headersMap = null;
			if(this.sourceJSON.has("Authorization")) {
				headersMap = new HashMap<String, String>();
				headersMap.put("Authorization", this.sourceJSON.getString("Authorization"));
			}
			if(this.sourceJSON.has("iscsignature") && this.sourceJSON.getBoolean("iscsignature")) {
				// Adds "&" when the URL already has a query string, so "x?a=1" becomes
				// "x?a=1&iscsignature=...", and "?" otherwise.
				url= url + ( url.contains("?")?"&":"?") ;
				url = url + "iscsignature=" + SecurityUtil.sign();
			}	
			// Only a Map result whose responseCode is 200 is used; any other result leaves the
			// content and sourceJSON unchanged.
			respObj = new EvaluateUrlFunction(null,null,null,null,null,null,null).geturl(url,headersMap, false);
			if(respObj instanceof Map){
				Map responseValue = (Map)respObj;
				if(Integer.valueOf(responseValue.get("responseCode").toString())==200){
					respObj = responseValue.get("responseText");
					// A File response gives its bytes and any other non-null body gives its text;
					// in both cases sourceJSON is cleared so the fetch is not repeated.
					if(respObj instanceof File) {
						this.setContent(((File)respObj).getContentByteArray());
					}
					else if (respObj != null) {
						this.setContent(respObj.toString());
					}
					this.sourceJSON = null;
				}
			}
		} catch (Exception e) {
			// Every exception is logged and swallowed, so callers see only the missing content.
			LOGGER.log(Level.SEVERE,":::::File not downloaded:::",e);
		}
	}
	
	public String getEncodingType() {
		return this.encodingType;
	}
	public void setEncodingType(String encodingType) {
		try {
			// A trial decode checks the charset; an unsupported one falls back to the platform
			// default.
			new String(this.contentByteArray,encodingType);			
			this.encodingType = encodingType;
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.SEVERE,"setcharset with Unsupported encodingTypecase :{0}", new Object[] {this.encodingType});
			this.encodingType = Charset.defaultCharset().name();
		}
	}
	
	public InputStream getInputStream() 
	{
		// Each call wraps the current bytes in a new stream, downloading them first if needed.
		ByteArrayInputStream inputStream
        = new ByteArrayInputStream(this.getContentByteArray());
		return inputStream;
	}

	public String getMultiPartFieldName() 
	{
		return this.multiPartFieldName;
	}
	
	
	public void setMultiPartFieldName(String multiPartFieldName) 
	{
		this.multiPartFieldName = multiPartFieldName;
	}
	
	public String getContentDisposition() {
		return this.contentDisposition;
	}
	
	public void setContentDisposition(String contentDisposition) {
		this.contentDisposition = contentDisposition;
	}	


	
	@Override
	public Iterator iterator() {
		// The size check comes before the format check, so a 3 MB CSV is reported as too large to
		// iterate.
		if(this.getContentByteArray().length > FILE_SIZE_FOR_ITERATION)
		{
			ErrorConstants.fileError(102, "fileSizeLargeForIterate", "fileSizeLargeForIterate", new String[] { Integer.toString(FILE_SIZE_FOR_ITERATION) }, -1);
		}
		if(isCSVFile()) {
			return new CSVIterator(this);
		}
		else {
			throw new FileException(FileException.FileExceptionMessages.SUPPORTED_FORMATES_ONLY,new String[] {".csv"}, -1);
		}
	}
	
	private boolean isCSVFile() {
		// A file counts as CSV if the name ends with ".csv" (case-sensitive) or the format is
		// exactly "text/csv".
		if(this.name != null && this.name.endsWith(".csv")) {
			return true;
		}
		else if(this.format != null && this.format.equals("text/csv")){
			return true;
		}
		return false;
	}
	public void setIsInvokeUrlRes(boolean isInvokeUrlRes) {
		this.isInvokeUrlResponse = isInvokeUrlRes;
	}
	
	public boolean isInvokeUrlRes() {
		return this.isInvokeUrlResponse;
	}
}
