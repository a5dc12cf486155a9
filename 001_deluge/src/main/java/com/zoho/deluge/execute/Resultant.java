package com.zoho.deluge.execute;

import com.adventnet.iam.xss.IAMEncoder;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.RunTimeApp;
import com.zoho.deluge.livedata.SpecialVariableFactory;
import com.zoho.deluge.livedata.SystemProperties;
import com.zoho.deluge.logger.Category;
import com.zoho.deluge.logger.DebugLogger;
import com.zoho.deluge.logger.WebhookLogger;
import com.zoho.deluge.statements.ClientTaskConstructor;
import com.zoho.deluge.v1.exceptions.messages.FunctionExecutionException;
import com.zoho.workengine.parser.symbolTable.NView;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class Resultant is responsible to store the values during the function or workflow execution till completion of execution. Values include
 * logger object, list of Clienttasks along with the execution counters. Any change w.r.t execution
 * during runtime execution shall be reflected here.
 *
 * @see DebugLogger
 */
public class Resultant {
	/**
	 * While this is null, getResult hands out a fresh wrapper of null, and addToPageBuffer
	 * replaces it with a StringBuffer result.
	 */
	ReturnObject result = null;	
	
	boolean isFailure = false;

	/**
	 * Must be set through setLoggers before addLogger, mergeLoggers or getDebugLoggers is called.
	 */
	com.zoho.deluge.logger.Logger loggers;

	/**
	 * Once any client statements are called this below json array is used to hold
	 * the client task body object.
	 */
	JSONArray clientTaskList = null;
	
	/**
	 * Count of the total notify statements called
	 */
	int mailStatements = 0;
    
	/**
	 * Count of the total getUrl/postUrl statements called.
	 */
	int webhookStatements = 0;
	
	/**
	 * Count of the total Sendsms statements called.
	 */
	int sendSMSStatements = 0;
	
	/**
	 * Count of the matches function calls.
	 */
	int matchesFunction = 0;
	
	/**
	 * time taken to execute workflow / and function
	 */
	long timeTaken = 0;
	

	/**
	 * Count of the total async statements called.
	 */
	int asyncStatements = 0;
	/**
	 * Count of the total integration statements called.
	 */
	int integrationStatements = 0;

	/**
	 * Count of the total blueprintfunction statements called.
	 */
	int blueprintFunctionStatements = 0;

	/**
	 * Depth count of the total blueprintfunction statements called.
	 */
	int blueprintFuncDepthCount = 0;

	/**
	 * Count of the total Addrecord statements called.
	 */
	int addRecordStatements = 0;

	/**
	 * Count of the total Statements executed.
	 */
	int totalStatements = 0;
	
	/**
	 * Whether a return statement has already been executed.
	 */
	boolean isRetuned = false;

	/**
	 * ExecutionException object used to handle the exceptions occurred during the execution
	 */
	ExecutionException eex = null;

	/**
	 * This variable 'referencer' is used to referred the referencer object from resultant inBuilt functions used inside function definition at runtime execution
	 */
	ExecutionReferencer referencer = null;

	/**
	 * This variable 'recordInfoHolder' is used to referred the Information about the record modified during the execution
	 */
	Hashtable<String, RecordInfoHolder> recordInfoHolder = null;

	/**
	 * This variable 'addToPicklist' is used to refered the information about the picklist value added to the form
	 */
	Hashtable<String, JSONObject> addToPicklist = null;

	/**
	 * This variable 'sharetask' is used to refered the information about the sharetask value added for the form
	 */
	List<Hashtable<String, Object>> sharetask = null;

	/**
	 * This variable 'clientTaskHolder' is used to referred the client task details during execution
	 */
	ClientTaskConstructor clientTaskHolder = new ClientTaskConstructor();
	
	/**
	 * Keyed by alert key; a later value for the same key replaces the earlier one.
	 */
	Map<String,String> fieldAlertMap = new HashMap<String, String>();

	TransactionLayer transactionLayer;
	

	/**
	 * This variable 'responseWriter' is used to store the response stream object to send the content from output connector into the response stream
	 */
	private Writer responseWriter = null;

	/**
	 * This variable 'faasfunctioncallCount' is used to store the FaasFunction Statements count information during the execution
	 */
	private int faasfunctioncallCount = 0;



	/**
	 * Sizes in bytes as doubles, for example LIMIT_KB = 500 * 1024 = 512000.0.
	 */
	public static final Double ONE_MB = (1024.0 * 1024.0);
	public static final Double ONE_KB = 1024.0;
	public static final Double LIMIT_KB = (500.0 * ONE_KB);

	/**
	 * Count of the total function call statement executed.
	 */
	int functionCallStatements = 0;
	
	/**
	 * Accumulates across calls and keeps duplicate ids.
	 */
	List<Long> updatedFormulaComps = new ArrayList<>();

	/**
	 * Fixed at 20; there is no setter.
	 */
	private int clientAddLimit = 20;

	/**
	 * This variable 'limit' is used during the batch processing
	 */
    public int limit = 0;
	/**
	 * The variable 'limitExceeded' is used to check whether the current execution limit exceeds the limit value
	 */
	public boolean limitExceeded = false;

	/**
	 * The getter returns this live map, so callers' changes land here.
	 */
	private HashMap<String, HashMap<String, List<String>>> orgFunctionHolder = new HashMap<String, HashMap<String, List<String>>>();
	
	/**
	 * Replaced by the user's info limit on every size-checked addLogger call.
	 */
	public Integer maxLoggerSize = 500000; //in characters; limits the total size of the logged messages
	
	/**
	 * Must stay declared after maxLoggerSize. The text captures the value held when this object is
	 * built.
	 */
	public DebugLogger loggerSizeExceeded = DebugLogger.getInstance("info messages stopped as the size tried to exceeded "+maxLoggerSize+" characters",2);
	private static final Logger LOGGER = Logger.getLogger(Resultant.class.getName());

	/**
	 * Instantiates a new resultant.
	 */
	Resultant(ExecutionReferencer referencer) {
		this.referencer = referencer;
	}
	/**
	 * This method is responsible to return the Resultant Instance
	 * @param referencer Execution Referencer
	 * @return Resultant
	 */
	public static Resultant getInstance(ExecutionReferencer referencer) {
		return new Resultant(referencer);
	}

	/**
	 * Types 2 and 4 share a character budget that is tracked on the workflow result, not on this
	 * object. For example, with a limit of 500000, 499990 already used and a 15-character message,
	 * 15 > 10, so the notice is written instead. Once the limit is hit, later type 2 and 4
	 * messages are dropped.
	 */
	public void addLogger(DebugLogger log) {
		// the size limit applies only to logger types 2 and 4
		if((log.getType()==2||log.getType()==4)&&!referencer.getWfResult().getLoggerLimitExceeded()) {
			// A null message counts as 0 characters. A non-String message would fail this cast.
			Integer loglength = log.getMessage() != null ? ((String) log.getMessage()).length() : 0;
            maxLoggerSize = referencer.getSystemProperties().getUserExecutionDetails().getInfoLimit();

			if(loglength <= (maxLoggerSize - referencer.getWfResult().getCurrentLoggerSize())) {
				loggers.writeDebugLogger(log);
				referencer.getWfResult().addCurrentLoggerSize(loglength);
			}else {
				loggers.writeDebugLogger(loggerSizeExceeded);
				// Pins the running size at the limit so the remaining budget reads as zero.
				referencer.getWfResult().setCurrentLoggerSize(maxLoggerSize);
				referencer.getWfResult().setLoggerLimitExceeded(true);
			}
		}else if(log.getType()!=2&&log.getType()!=4){
			loggers.writeDebugLogger(log);
		}
	}

	public WebhookLogger addWebhookLogger(Category category , String funcName ,Integer line ,String serviceName) {
		return loggers.getWebhookLoggerInstance(category, funcName, line, serviceName);
	}

	/*
	 * For - Function call - Add call function name and merge logger
	 */
	public void mergeLoggers(Resultant resultant, String functionName) {
		if(resultant.getDebugLoggers() != null) {
			List<DebugLogger> debugLoggers = resultant.getDebugLoggers();
			for (DebugLogger logger : debugLoggers) {
				logger.setCallFunctionName(functionName);
			}
		loggers.mergeDebugLoggers(debugLoggers);
		}
	}
	public int getLimit() {
		return limit;
	}
	/**
	 * This method is responsible to mark the current execution as already returned
	 */
	public void setReturned(){
		this.isRetuned = true;
	}
	/**
	 * This method is responsible to return the details for the return statement is already executed at that position of stack
	 * @return True when already executed return statement else False
	 */
	public boolean isReturned(){
		return this.isRetuned;

	}
	public ClientTaskConstructor getClientHolder(){
		return clientTaskHolder;
	}

	/**
	 * Never returns null. An unset result yields a new wrapper that is not stored.
	 */
	public ReturnObject getResult() {
		if(result == null){
			return ReturnObject.getInstance(null);
		}
		return result;
	}

	public void setResult(ReturnObject result) {
		this.result = result;
	}

	/**
	 * With a response writer, content is HTML-attribute encoded and streamed. Otherwise it is
	 * appended unencoded to a StringBuffer result, so a result set earlier to another value type
	 * fails the cast.
	 */
	public void addToPageBuffer(Object content) {
		if(responseWriter != null){
			try {

				String encodedContent = IAMEncoder.encodeHTMLAttribute(String.valueOf(content));
				responseWriter.write(encodedContent);


			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				// Records error 101 with the content's character count and does not throw, so
				// execution continues with the failure flag set.
				int size = String.valueOf(content).length();
				ExecutionException ex = ExecutionException.getInstance(101, "fileLimitCause", "fileSizeLimitExceeded", new String[] { String.valueOf(size) }, -1);
				setExecException(ex);
			}

		} else {
			if(result == null){
				result = ReturnObject.getInstance(new StringBuffer());
			}
			((StringBuffer)result.getReturnValue()).append(content);
		}
	}

	

	public boolean isFailure() {
		return isFailure;
	}

	public void setFailure(boolean isFailure) {
		this.isFailure = isFailure;
	}

	public com.zoho.deluge.logger.Logger getLoggers() {
		return loggers;
	}
	public void setLoggers(com.zoho.deluge.logger.Logger logger) {
		this.loggers=logger;
	}
	public List<DebugLogger> getDebugLoggers() {
		return loggers.getDebugLoggersList();
	}

	public void fileError(int errorCode, String cause,String message,  int line){
		fileError(errorCode, cause, message, null, line);
	}

	public void fileError(int errorCode, String cause, String message, String[] messageArr,int line){
		fileError(errorCode, cause,null, message, messageArr, line);
	}

	public void fileError(int errorCode, String cause,String[] causeArr, String message, String[] messageArr,int line){
		ExecutionException ex = ExecutionException.getInstance(errorCode, cause, causeArr, message, messageArr, line);
		fileError(ex);
	}

	/**
	 * Stores the exception and sets the failure flag before throwing, so both survive even if a
	 * caller catches it.
	 */
	public void fileError(ExecutionException ex) {
		setExecException(ex);
		throw ex;
	}

	/**
	 * Sets only the failure flag; getExecException does not see this exception.
	 */
	public void fileError(FunctionExecutionException ex) {
		setFailure(Boolean.TRUE);
		throw ex;
	}

	public void incrementFaasFunction() {
		faasfunctioncallCount = faasfunctioncallCount+1;
	}
	
	public void setFaasFunctionCount(int faasfunctioncallCount) {
		this.faasfunctioncallCount = faasfunctioncallCount;	
	}

	public int getFaasFunctionCallCount() {
		return faasfunctioncallCount;
	}


	/**
	 * Increments the statement count. After every statement called the count
	 * incremented.
	 */
	public void statementIncremental(){
		this.totalStatements ++;
	}

	public void setTotalStatements(int totalStatements){
		this.totalStatements= totalStatements;
	}
	public int getTotalStatements(){
		return totalStatements;
	}

	public void addRecordStatementInc(){
		this.addRecordStatements ++;
	}

	public int getAddRecordStatemens(){
		return addRecordStatements;
	}

	/**
	 * Has no floor; the count can go negative.
	 */
	public void reduceAddRecCount(){
		this.addRecordStatements --;
	}

	/**
	 * Method called to add the client task objects to the JSONArray format
	 *
	 * @param clientTaskObject the client task object
	 */
	public void addClientTask(JSONObject clientTaskObject){
		// Created on first add; getClientTaskList returns null until then.
		clientTaskList = clientTaskList ==  null ? new JSONArray():clientTaskList;

		clientTaskList.put(clientTaskObject);
	}

	/**
	 * Appends in order. An element that fails to read is logged and skipped.
	 */
	public void addClientTasks(JSONArray clientTaskObject){
		int i =0;
		clientTaskList = clientTaskList ==  null ? new JSONArray():clientTaskList;

		while(i < clientTaskObject.length()){
			try {
				// The index advances before get runs, so a throwing element cannot make the loop
				// repeat forever.
				clientTaskList.put(clientTaskObject.get(i++));
			} catch (JSONException e) {
				LOGGER.log(Level.INFO,"Error on addClientTasks func :: {0}",e.getMessage());
			}

		}
	}


	/**
	 * Method to obtain all the tasks from the JSONArray.
	 *
	 * @return the client task list
	 */
	public JSONArray getClientTaskList(){
		return this.clientTaskList;
	}

	/**
	 * Mail task incremental.
	 */
	public void mailTaskIncremental(){
		this.mailStatements ++;

	}
	
	public void webhookIncremental(){
		this.webhookStatements ++;
	}
	
	public void sendSMSIncremental(){
		this.sendSMSStatements ++;
	}
	
	public int getWebhookStatement(){
		return webhookStatements;
	}

	public void integrationStateIncremental(){
		this.integrationStatements ++;
	}

	public void blueprintFunctionIncremental(){
		this.blueprintFunctionStatements ++;
	}
	public void matchesIncremental(){
		this.matchesFunction ++;
	}
	public int getMatchesFunctions(){
		return matchesFunction;
	}

	public void blueprintFuncDepthCountIncremental(){
		this.blueprintFuncDepthCount ++;
	}

	public void blueprintFuncDepthCountDecremental(){
		this.blueprintFuncDepthCount --;
	}

	public void setBlueprintFunctionStatementCount(int blueprintFunctionStatements){
		this.blueprintFunctionStatements = blueprintFunctionStatements;
	}

	public int getBlueprintFunctionStatementCount(){
		return this.blueprintFunctionStatements ;
	}

	public void setBlueprintFuncDepthCount(int blueprintFuncDepthCount){
		this.blueprintFuncDepthCount= blueprintFuncDepthCount;
	}

	public int getBlueprintFuncDepthCount(){
		return blueprintFuncDepthCount;
	}


	/**
	 * Builds a new map on every call, keyed by fixed codes that consumers look up. The matches,
	 * function call and depth counters are not included.
	 */
	public Map<Integer, Integer> getExecLimitProps() {
		Map<Integer, Integer> execLimitProps = new HashMap<>();
		execLimitProps.put(0, totalStatements);
		execLimitProps.put(1, mailStatements);
		execLimitProps.put(12, webhookStatements);
		execLimitProps.put(7, integrationStatements);	
		execLimitProps.put(23, sendSMSStatements);
		execLimitProps.put(6, addRecordStatements);
		execLimitProps.put(15, faasfunctioncallCount);
		execLimitProps.put(16, blueprintFunctionStatements);
		execLimitProps.put(1047,asyncStatements);
		return execLimitProps;
	}

	/**
	 * Keeps only the latest exception; an earlier one is replaced.
	 */
	public void setExecException(ExecutionException execExcep){
		setFailure(Boolean.TRUE);
		eex = execExcep;
		LOGGER.log(Level.FINE,"Error occured during Execution:: ", execExcep);
	}

	public ExecutionException getExecException(){
		return eex;
	}

	/**
	 * Add the record information into the holder
	 * @param recordType
	 * @param formBean
	 */
	public void addRecordInfo(String recordType, NView formBean, EntitySet entitySet){
		addRecordInfo(recordType, formBean, entitySet, null);
	}

	/**
	 * Add the record information into the holder
	 * @param recordType
	 * @param formBean
	 */
	public void addRecordInfo(String recordType, NView formBean, EntitySet entitySet, Hashtable<Long,Set<Long>> compsVsPKs){
		RecordInfoHolder recInfo = null;
		Long formID = formBean.getFormID();
		if(recordInfoHolder == null){
			recInfo = RecordInfoHolder.getInstance(recordType, formBean, entitySet, compsVsPKs);
			
			recordInfoHolder = new Hashtable<String, RecordInfoHolder>();
			recordInfoHolder.put(recordType, recInfo);
		}else if(recordInfoHolder.get(recordType) != null ){
			recInfo= recordInfoHolder.get(recordType);
			List formIDs = recordInfoHolder.get(recordType).getFormIDs();

			if(formIDs.contains(formID)){
				EntitySet existingEntity = recInfo.getEntitSet(formID);
				// The stored entity set is merged in place.
				existingEntity.mergeEntities(entitySet);
				recInfo.setEntitySet(formID, existingEntity);
				
				//if the previous component information available then merge with the passing new component information
				Hashtable<Long,Set<Long>> newCompAndPk;
				Hashtable<Long,Set<Long>> oldCompAndPk = recInfo.getUsedCompIDS(formID);
				// Merges per component. For example, old {5:[1,2]} with new {5:[3], 6:[4]} gives
				// {5:[3,1,2], 6:[4]}. The caller's sets are mutated and kept, and compsVsPKs must
				// be non-null on this path.
				if(oldCompAndPk!=null){
					Iterator compItr = compsVsPKs.keySet().iterator();
					while(compItr.hasNext()){
						Long compID = (Long)compItr.next();
						Set<Long> newPks = compsVsPKs.get(compID);
						if(oldCompAndPk.containsKey(compID)){
							Set<Long> oldPks = oldCompAndPk.get(compID);
							newPks.addAll(oldPks);
							oldCompAndPk.put(compID,newPks);
						}
						else{
							oldCompAndPk.put(compID,newPks);
						}
					}
					newCompAndPk = oldCompAndPk;
				}
				else{
					// Without earlier component data, the passed map is stored as is, even if
					// null.
					newCompAndPk = compsVsPKs;
				}				
				recInfo.setUsedCompIDS(formID,newCompAndPk);
			}
			else{
				recInfo.addRecordHolder(recordType, formBean, entitySet,compsVsPKs);
			}
		}
		else{
			recInfo = RecordInfoHolder.getInstance(recordType, formBean, entitySet, compsVsPKs);
			recordInfoHolder.put(recordType, recInfo);
		}
	}

	/**
	 * Merges the given record information into the holder
	 * @param recordInfo
	 */
	public void mergeRecordInfoHolder(Hashtable<String, RecordInfoHolder> recordInfo){
		if(recordInfoHolder == null){
			recordInfoHolder = recordInfo;
		}else{
			Iterator<String> keys = recordInfo.keySet().iterator();
			while(keys.hasNext()){
				String recordType = keys.next();
				RecordInfoHolder newHolder = recordInfo.get(recordType);
				if(recordInfoHolder.containsKey(recordType)){
					List<Long> formIDs = newHolder.getFormIDs();
					for(int ind=0; ind< formIDs.size();ind++){
						Long formID= formIDs.get(ind);
						addRecordInfo(recordType, newHolder.getForm(formID), newHolder.getEntitSet(formID),newHolder.getUsedCompIDS(formID));
					}
				}else{
					recordInfoHolder.put(recordType, newHolder);
				}
			}
		}
	}

	/**
	 * Add the share task
	 * @param shareObjectTable
	 */
	public void addsharetask(Hashtable<String, Object> shareObjectTable) {

		if(sharetask == null ){
			sharetask = new ArrayList<Hashtable<String ,Object>>();
		}

		sharetask.add(shareObjectTable);
	}

	/**
	 * Returns the share tasks
	 */
	public List<Hashtable<String,Object>> getsharetask() {

		return sharetask;
	}

	/**
	 * Returns the record information.
	 */
	public Hashtable<String, RecordInfoHolder> getRecordInfo(){
		return recordInfoHolder;
	}

	/**
	 * Returns the add to picklist.
	 */
	public Hashtable<String, JSONObject> getAddToPicklist(){
		return addToPicklist;
	}

	/**
	 * Returns the add to picklist.
	 */
	public JSONObject getAddToPicklist(String key){
		// Requires an earlier addToPickList, because the table is created lazily.
		return addToPicklist.get(key);
	}
	/**
	 * This method is responsible to remove the object from Pick list given key
	 * @param key String Key
	 */
	public void removeFromPicklist(String key){
		addToPicklist.remove(key);
	}
	/**
	 * This method is responsible to check whether given key present in add to pick list
	 * @param key key String Key
	 * @return
	 */
	public Boolean hasAddToPicklist(String key){
		// The only picklist accessor that tolerates a table that was never created.
		return addToPicklist == null ? false : addToPicklist.containsKey(key);
	}
	/**
	 * Add the pick list
	 * @param key
	 * @param value
	 */
	public void addToPickList(String key, JSONObject value) {
		if(addToPicklist == null ){
			addToPicklist = new Hashtable<String,JSONObject>();
		}
		// A later value for the same key replaces the earlier one.
		addToPicklist.put(key, value);
	}

	public RunTimeApp getRunTimeApp(){
		return referencer.getRunTimeApp();
	}

	public SystemProperties getSystemProps(){
		return referencer.getSystemProperties();
	}

	public ExecutionReferencer getExecutionReferencer(){
		return referencer;
	}
	
	public void setFieldAlertMap(String key, String val) {
		fieldAlertMap.put(key,val);
	}
	
	public Map getFieldAlertMap() {
		return fieldAlertMap;
	}

	/**
	 * Increments the function call statement count.
	 */
	public void functionCallStatementIncremental(){
		this.functionCallStatements ++;
	}



	public void setFunctionCallStatements(int functionCallStatements){
		this.functionCallStatements= functionCallStatements;
	}
	public int getFunctionCallStatements(){
		return functionCallStatements;
	}

	public HashMap<String, HashMap<String, List<String>>> getOrgFunctionDetails() {
		return orgFunctionHolder;
	}
	
	public void addUpdatedFormulaComps(List<Long> updatedCompIDs){
		// Throws on a null list.
		updatedFormulaComps.addAll(updatedCompIDs);
	}
	
	public List<Long> getUpdatedFormulaComps(){
		return updatedFormulaComps;
	}

	public int getClientAddLimit() {
		return clientAddLimit;
	}

	public void updateSpecialVariables(){
		// Does nothing when the referencer has no special variable factory.
		if(referencer.getSpecialVariableFactory() != null){
			referencer.getSpecialVariableFactory().updateAllVariables();
		}
	}

	public SpecialVariableFactory getSpecialVariableFactory(){
		return referencer.getSpecialVariableFactory();
	}

	public void setResponseWriter(Writer responseWriter) {
		this.responseWriter = responseWriter;
	}

	
	public long getTimeTaken() {
		return timeTaken;
	}
	/**
	 * time taken to execute workflow / and function
	 */
	public void setTimeTaken() {
		// Milliseconds since the start time in the user execution details. Each call measures
		// again up to now.
		this.timeTaken = System.currentTimeMillis() - referencer.getSystemProperties().getUserExecutionDetails().getStartTime();
	}
	public int getAsyncStatements() {
		return asyncStatements;
	}
	public void setAsyncStatements(int asyncStatements) {
		this.asyncStatements = asyncStatements;
	}
	public void asyncIncremental() {
		this.asyncStatements++;	
	}
	public void setTransactionLayer(TransactionLayer layer) {
		transactionLayer = layer;
	}
	public TransactionLayer getTransactionLayer() {
      return transactionLayer;
	}
}
