package com.zoho.deluge.mail;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.workengine.services.connection.ConnectionInterface;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Mail interface specify methods to be implemented by mail providers
 */

public abstract class Mail
{

	/*
	To send mail. Should be called by mail providers. Returns the response.
	*/
    public abstract JSONObject send() throws Exception;
    
    /*
    "from" adress of the mail
    */
    protected String fromAddr = null;
    
    /*
    "To" address list of the mail
    */
    protected List<String> toAddr = new ArrayList<String>();
    
    /*
    Subject of the mail
    */
    protected String subject = null;
    /**
     * All three flags default to false until their setters are called.
     */
    private boolean isBulkMail = false;
    private boolean includeReqID = false;
    private boolean includeDKIM = false;

    private Long scopeid = null;

    /**
     * Mail type codes for setMailType; a new mail starts as USERMAIL.
     */
    public static final int TEAMMAIL = 1;
    public static final int PRODUCTMAIL = 2;

    public static final int USERMAIL = 3;
    public static final int ACCOUNT_DELETE_NOTIFICATION_MAIL = 4;


    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor validates the to list.
     */
    private ConnectionInterface connectionMeta = ClientServiceFactory.getInstance().getConnectionMeta();

    
    /*
    Constructor, sets the from address, to address and subject for the mail.
    */
    public Mail(String from, List<String> to, String subject)
    {
    	// The to list is validated before any field is assigned. The list reference is then stored
    	// as given, so later changes by the caller show up in this mail.
    	connectionMeta.validateEmailAddress(to);
    	
        this.fromAddr = from;
        this.toAddr = to;
        this.subject = subject;
    }
    
    /*
    Returns "from" adress of the mail
    */
    public String getFromAddress()
    {
        return this.fromAddr;
    }
    
    /*
    Returns "To" address list of the mail
    */
    public List<String> getToAddress()
    {
        return this.toAddr;
    }
    
    /*
    Returns subject of the mail
    */
    public String getSubject()
    {
        return this.subject;
    }
    
    /*
    Supported format of email content
    */
	public enum ContentType
	{
		/**
		 * Each constant carries its MIME type string, returned by getType.
		 */
		TEXT("text/plain"), HTML("text/html");
		private String type;
		
		ContentType(String type)
		{
			this.type = type;
		}
		public String getType()
		{
			return this.type;
		}
	}
	
	/*
	sets attachment to the mail from byte array
	*/
	public abstract void setAttachment(String fileName, byte[] content, String contentType) throws Exception;
	
	/*
	sets inline image to the mail from InputStream
	*/
	public abstract void setInlineImage(String contentId, InputStream content, String contentType) throws Exception;
	
	/*
	email message
	*/
    private String message = null;
    /**
     * Defaults to TEXT. The one-argument setMessage leaves this unchanged, so it keeps any type
     * set earlier.
     */
    private ContentType messageContentType = ContentType.TEXT;
    
    /*
    sets the text message of the mail
    */
    public void setMessage(String message)
    {
        this.message = message;
    }
    
    /*
    sets the text message of the mail along with the message type
    */
    public void setMessage(String message, ContentType msgContentType)
    {
    	this.message = message;
    	this.messageContentType = msgContentType;
    }
    
    /*
    returns message type
    */
    public ContentType getMsgContentType()
    {
    	return this.messageContentType;
    }
     
    /*
    returns the text message of the mail
    */
    public String getMessage()
    {
        return this.message;
    }
     
    
    //reply to address of the mail
    private List<String> replytoAddr = new ArrayList<String>();
    /*
    returns reply to address of the mail
    */
    public List<String> getReplyToAddress()
    {
        return this.replytoAddr;
    }
    
    /*
    sets reply to address of the mail
    */
    public void setReplyToAddress(List<String> replytoAddr)
    {   	
    	this.replytoAddr = replytoAddr;
    }
    
    //BCC address of the mail
    private List<String> bccAddr = new ArrayList<String>();
    
    /*
    returns BCC address of the mail
    */
    public List<String> getBCCAddress()
    {
        return bccAddr;
    }
     
    /*
    sets BCC address of the mail
    */
    public void setBCCAddress(List<String> bccAddr)
    {
    	// Validation runs before the new list replaces the current one.
    	connectionMeta.validateEmailAddress(bccAddr);
    	
    	this.bccAddr = bccAddr;
    }
    
    //CC address of the mail
    private List<String> ccAddr = new ArrayList<String>();
    
    /*
    returns the CC address of the mail
    */
    public List<String> getCCAddress()
    {
        return this.ccAddr;
    }
    
    /*
    sets the CC address of the mail
    */
    public void setCCAddress(List<String> ccAddr)
    {
    	// Validation runs before the new list replaces the current one.
    	connectionMeta.validateEmailAddress(ccAddr);
    	
        this.ccAddr = ccAddr;
    }
    
    private String tag = null;
    /*
    return tag of the mail. Tag can be used to for tracking the messages.
    */
    public String getTag()
    {
        return tag;
    }

    /*
   sets tag of the mail. Tag can be used to for tracking the messages.
   */
    public void setTag(String tag)
    {
         this.tag=tag;
    }

    private String uniqueId = null;

    public String getUID()
    {
        return uniqueId;
    }

    public void setUID(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    /**
     * Defaults to USERMAIL. loadConfig is not called for this default, only through setMailType.
     */
    private int mailType = USERMAIL;

    public void setMailType(int mailType)
    {
        // The type is assigned before loadConfig runs, so the subclass's loadConfig sees the new
        // value.
        this.mailType = mailType;
        loadConfig();
    }

    public int getMailType()
    {
        return mailType;
    }

    public void setIsBulkMail(boolean isBulkMail)
    {
        this.isBulkMail = isBulkMail;
    }

    public boolean isBulkMail()
    {
        return this.isBulkMail;
    }
    public void setIncludeReqID(boolean includeReqID)
    {
        this.includeReqID = includeReqID;
    }

    public boolean includeReqID()
    {
        return this.includeReqID;
    }

    public void setDKIMConfig(boolean includeDKIM){
        this.includeDKIM = includeDKIM;
    }

    public boolean includeDKIM() {
        return this.includeDKIM;
    }

    /*
          sets ScopeID of the mail; only positive values are kept
    */
    public void setScopeID(Long scopeid)
    {
        // Null, zero and negative IDs are ignored and the previous value is kept, so a scope ID
        // cannot be reset to null once set.
        if(scopeid != null && scopeid>0){
            this.scopeid = scopeid;
        }
    }

    public Long getScopeID(){
        return this.scopeid;
    }

    /**
     * Called by setMailType after each change of mail type.
     */
    public abstract void loadConfig();

	/**
	* Returns corresponding file's content type
	*/
	public static Map<String,String> fileContentType = new HashMap<String,String>();
	/**
	 * The keys are lowercase extensions without a dot. Lookups are case-sensitive, and an unknown
	 * key gives null.
	 */
	static
	{
		fileContentType.put("pdf", "application/pdf");
		fileContentType.put("xls", "application/vnd.ms-excel");
		fileContentType.put("tsv", "text/tab-separated-values");
		fileContentType.put("csv", "text/csv");
		fileContentType.put("mixed", "application/octet-stream");
	}


	/*
	String that contains customer portal identifier
	*/
	String customerPortalId;

	public String getCustomerPortalId()
	{
		return this.customerPortalId;
	}

	public void setCustomerPortalId(String customerPortalId)
	{
		this.customerPortalId = customerPortalId;
	}

	/*
	String that contains current calling user's customerportal ticket name
	*/
	String currentUserTicket;

	public String getCurrentUserTicket()
	{
		return currentUserTicket;
	}

	public void setCurrentUserTicket(String currentUserTicket)
	{
		this.currentUserTicket = currentUserTicket;
	}

	boolean isZeptoMailIntegrated;

	public void setZeptoMailIntegrated(boolean isZeptoMailIntegrated) {
		this.isZeptoMailIntegrated = isZeptoMailIntegrated;
	}

	public boolean isZeptoMailIntegrated() {
		return this.isZeptoMailIntegrated;
	}
}
