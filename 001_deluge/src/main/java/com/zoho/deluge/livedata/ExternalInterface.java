/*
 * Declares the calls the livedata layer makes into its host platform. They cover user and field
 * lookups, building insert and select queries and criteria, value validation, hashing, mail and
 * push tasks, feature and environment flags, and script-visible app data. Several jobs come in
 * overload pairs: one takes a parsed ANTLR CommonTree and the other an expression object such as
 * FetchCriteria or ThisAppVariableExpression, with the same return type. Checked exceptions differ
 * by method. Some declare Exception, some only DataAccessException or ExecutionException, and many
 * declare none, so callers handle each one as its signature requires.
 */
package com.zoho.deluge.livedata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.creator.cpa.query.criteria.FieldCriteria;
import com.zoho.creator.deluge.livedata.DelugeFileSource;
import com.zoho.deluge.encryption.KeyPair;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.FetchCriteria;
import com.zoho.deluge.execute.expression.FunctionExpression;
import com.zoho.deluge.execute.expression.ThisAppVariableExpression;
import com.zoho.deluge.function.FunctionDetailInterface;
import com.zoho.deluge.function.RunTimeArg;
import com.zoho.deluge.query.CriteriaFormer;
import com.zoho.deluge.query.InsertQuery;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.statements.CustomStatement;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.CommonTree;

public interface ExternalInterface {
	public SystemProperties getSystemProperties();

	public String getUserFieldDisplayValue(String userValue, NViewComponent nviewComponent) throws Exception;

	public void executeShareTask(Integer taskType, Long defaultUserId, List multiSelectValues, boolean isFromClientExecution) throws Exception;

	public String getAPIKey();

	public String getServiceAPIUrl(String serviceName);

	public String getScope(String serviceName);

	public String getCurrentServiceName();

	/**
	 * Returns the content in a String-keyed Hashtable; the two int arguments pass a multipart
	 * threshold and an upload cap through to the implementation.
	 */
	public Hashtable<String, Object> getFileContent(String serviceName, String apiKey, boolean isFromAPIKey,
			int multipartThreshold, int maxUploadLimit);

	/**
	 * Returns a list of Long IDs, unlike addDefaultColumns below, which works on the same NView,
	 * InsertQuery and Entity but returns nothing.
	 */
	public List<Long> addInitialColumns(NView nviewObj, InsertQuery insertQuery, Entity entity) throws Exception;

	public void addDefaultColumns(NView nviewObj, InsertQuery insertQuery, Entity entity) throws Exception;

	public Object getHandledValue(NViewComponent nViewComponent, Object value);
	
	/**
	 * Declares only DataAccessException, so an implementation can throw no other checked exception
	 * from this call.
	 */
	public Object updateLookupEntity(RunTimeApp appObj, NViewComponent compDetails, Object fieldValue, String lookupKey)
			throws DataAccessException;

	/**
	 * Results are keyed by String, one EntitySet per key, built from a component and a form link
	 * name.
	 */
	public HashMap<String, EntitySet> fetchIntegrationData(NViewComponent compDetails, String formLinkName) throws Exception;

	public void executeCustomStatement(CustomStatement customStatement);

	public List<Long> getReferredFields(Long sourceFieldID) throws Exception ;

	public void updateRefFormula(Long formComponentID, Long recID);

	/**
	 * Takes the runtime app, form, component and entity together; isDotOps is passed through
	 * unchanged and the method returns nothing.
	 */
	public void populateRelatedCompValues(RunTimeApp appObj, NView form, NViewComponent compDetails, Entity entity, boolean isDotOps) throws DataAccessException;

	public Object convertDateTimeValue(String componentValue, String componentURlName, Object cvObj);

	public Object getDefaultValue(int fcType, NViewComponent compDetails);

	public String getSendMailServerAddr();

	public String getSendMailPort();

	public Hashtable getReportContent(Long reportId) throws Exception;

	public String getBaseIDColumn();

	/**
	 * Maps one email to a list of user IDs, whereas getUserId below takes a single phone or email
	 * and returns a plain Object.
	 */
	public List<Long> getUserID(String email, Object defaultEmail);

	public String getUserSubmittedData(String value, Object nativeObj, boolean multiSelect, boolean email);

	public String getTimeZone();

	public Object getUserId(Object phoneOrEmail, NViewComponent compDetails);
	
	/**
	 * Overloaded with the next method: this one reads the condition from a parse tree, the other
	 * from a FetchCriteria, and both return a raw List.
	 */
	public List getUserIDs(CommonTree tree, Boolean isMultiSelect, Object nativeObj, NViewComponent compDetails);
	
	public List getUserIDs(FetchCriteria<?, ?> fetchCriteria, Boolean isMultiSelect, Object nativeObj, NViewComponent compDetails);

	/**
	 * Takes both the root component and the component being updated, plus the form ID, and returns
	 * the resulting Entity.
	 */
	public Entity updateGroupFieldEntity(NViewComponent rootComp, NViewComponent compDetails, RunTimeApp appObj, Long formId,
			boolean isInsertandUpdate, Object fieldValue, boolean isMultiselect);

	public List<Entity> getEntityForHardCodedValues(String string, String string2, List<Long> fields);

	public List<Long> getFormFieldsSortBySeqNo(Long refId);

	public String generateURLTaskErrorMessage(String error);

	public Column constructColumnObjectForCustomField(SelectQuery query, NViewComponent compDetails, boolean isNextColumn);

	public List<Entity> populateRelatedValues(RunTimeApp currentRunTimeApp, NViewComponent compDetail, NViewComponent relatedCompDetail,
			List<Entity> excludedEntityList, boolean isDotOps) throws DataAccessException;

	/**
	 * Overload pair for fetch-task criteria: the same query, schema, component and column
	 * arguments, with the condition given either as a CommonTree or as a FetchCriteria.
	 */
	public Criteria getFunctionCriteriaForFetchTask(Query query,NView schema, NViewComponent comp,
			CommonTree tree, Boolean caseSensitive,Object nativeObj,Column column);

	public Criteria getFunctionCriteriaForFetchTask(Query query,NView schema, NViewComponent comp,
			FetchCriteria<?, ?> fetchCriteria, Boolean caseSensitive,Object nativeObj,Column column);
	
	public Boolean isURLContainsXSSVector(String url);

	public void restrictOneToOneDuplicateEntries(NViewComponent relatedComp, Object pk) throws DataAccessException;

	public boolean isClientSelectTaskEnabled();

	public String getCompositeFieldValueFromEntity(Entity entity, NViewComponent compDetails);

	public Column constructColumnObjectForMultiselectUserField(SelectQuery query, NViewComponent compDetails, NViewComponent relatedComp);

	/**
	 * getDelugeCriteria works from an ExecutionReferencer and a tree, and
	 * getDelugeCriteriaUsingExpr from an ExecutionContext and a FetchCriteria. Both return a
	 * FieldCriteria and pass prepareForCriteriaExecEngine through.
	 */
	public FieldCriteria getDelugeCriteria(ExecutionReferencer executionReferencer, NView schema, CommonTree tree,
			boolean prepareForCriteriaExecEngine);

	public FieldCriteria getDelugeCriteriaUsingExpr(ExecutionContext executionContext, NView schema, FetchCriteria<?, ?> fetchCriteria,
			boolean prepareForCriteriaExecEngine);

	/**
	 * CPA is checked through one general flag and three narrower ones for fetch criteria, the
	 * criteria former and insert.
	 */
	public boolean isCPAEnabled();

	/**
	 * The missing public modifier changes nothing, since interface methods are implicitly public.
	 */
	boolean isCPAFetchCriteriaEnabled();

	boolean isCPAFetchCriteriaFormerEnabled();

	boolean isCPAInsertEnabled();

	public boolean isExpressionBasedFlow();

	/**
	 * Unlike getFileContent, there is no API-key flag or multipart threshold, only the upload
	 * limit.
	 */
	public Hashtable<String, Object> getAttachmentContent(String serviceName, String apiKey, int maxUploadLimit);

	public Object validateAndGetValue(NViewComponent comp, Object val, boolean isInsert, boolean fromClient) throws Exception;

	/**
	 * Same as the previous overload plus errorFieldLinkName; both declare Exception.
	 */
	public Object validateAndGetValue(NViewComponent comp, Object val, boolean isInsert, boolean fromClient, String errorFieldLinkName)
			throws Exception;

	/**
	 * Builds a FieldCriteria from a CriteriaFormer and a SymbolTable rather than from a tree or
	 * FetchCriteria.
	 */
	public FieldCriteria getCPACriteria(NView schema, CriteriaFormer criteriaFormer, SymbolTable symbolTable);

	public void evalSubFormTask(ExecutionReferencer referencer, String subForm, ValueInterface childObj, List parentFieldVal,
			CommonTree tree, FunctionExpression functionExpression);

	/**
	 * Takes both the current runtime app and the current runtime form along with the component
	 * value to apply.
	 */
	public Object updateMultiSelectCheckBoxComponent(ExecutionReferencer referencer,String formName,
			NViewComponent compDetails, RunTimeArg compValue, RunTimeApp currentRunTimeApp,
			RunTimeForm currentRunTimeForm) throws DataAccessException;

	public Long getUserIdFromUserValue(String systemUserName, String zuid, Long userId);
	
	public Object evalServiceTask(String name, CommonTree functionTree, FunctionExpression fe, ExecutionReferencer executionReferencer);

	public List<Object> getCustomFetchValues(NViewComponent compDetails, String nam, List<Object> customFetchValueList, boolean order);

	public Object constructCustomField(NViewComponent compDetails, String nam, Object userComMap,
			Object creatorDefinedValues);

	/**
	 * Of the string hash helpers, sha256 and sha1 declare Exception while sha512 and md5 declare
	 * none, so only the first two force callers to catch it.
	 */
	public String sha512(String value);
	
	public String sha256(String value) throws Exception;

	public String md5(String value);

	public boolean isOldPopBuiltinFunc();
	
	public boolean checkPkInFormEntity(EntitySet fetchedEntitySet, List<Long> entityIDsList, String refFormName, boolean isInsert);

	public boolean isFeatureEnabled(int featureId);

	public Criteria getProperCriteria(Column column, Object nativeObj, int opId);

	/**
	 * Overload without an InsertQuery that declares DataAccessException instead of Exception.
	 */
	public void addDefaultColumns(NView nviewObj, Entity entity) throws DataAccessException;

	/**
	 * Returns a list of InsertQuery objects and receives the modified entity sets keyed by String.
	 */
	public List<InsertQuery> addZiaFields(NView nviewObj, InsertQuery insertQuery, HashMap<String, EntitySet> collModifyingEntity) throws Exception;

	public Boolean isEmailConfirmed(String currentUserEmailID);

	public boolean isCollectionObjectSizeSkipNeeded();

	public FunctionDetailInterface getFunctionDetail(Long formId, Long functionID) throws Exception;

	public void checkAndUpdFileAttCnt(List<String> ids1, List<String> ids2);

	public String sha1(String value) throws Exception;

	public List<Long> getLinkFieldIDs(Object criteriaVal, NViewComponent compDetails, Long sourceFormId) throws Exception;

	public Column constructColumnObjForLinkField(SelectQuery query, NView schema, NViewComponent compDetails,NViewComponent finalCompDetails);

	/**
	 * Like getProperCriteria it takes a Column, a value and an operator ID. It adds the component,
	 * the referenced form's link name, a CriteriaUtil.CriteriaContext and the final component.
	 */
	public Criteria buildFinalCriteria(Column column, Object nativeObj, NViewComponent compDetails, String refFormLN, int opId, CriteriaUtil.CriteriaContext sourceCriteria, NViewComponent finalCompDetails);
	
	public void setAppChainingHeader(ExecutionReferencer executionReferencer, HashMap<String, String> queryParamValues, String appName);
	
	public boolean isCreatorURL(String url);

	public String getSystemAppName(String app);

	public boolean isFileSizeLimitation();

	public Map<String, Object> loadAndGetBuiltInLimitations();
	
	public DelugeFileSource getDelugeFileSource();
	
	public boolean isBlueprintV2Enabled(Long sourceFormId) throws Exception;

	/**
	 * Setter and getter pair, so an implementation holds this flag as state between calls.
	 */
	public void setPageWorkflow(boolean isPageWorkflow);

	public boolean isPageWorkflow();

	public boolean isPKRestrictionEnabled();

	public void executeMailTask(MailClient mailClient) throws Exception;
	
	public boolean isListBracketsNeeded();

	/**
	 * MD returns a java.security.MessageDigest and BASE16_ENCODE takes a byte array, so a digest
	 * computed with one can be hex-encoded by the other.
	 */
	public MessageDigest MD();
	
	public String BASE16_ENCODE(byte[] digest);
	
	public void pushMessage(String message, String platform, String registerId) throws Exception;

	/**
	 * Lets a caller test for a named key pair before fetching it with getSecretKeyPair.
	 */
	public boolean hasSecretKeyPair(String secretKeyPairName);

	public KeyPair getSecretKeyPair(String secretKeyPairName);

	/**
	 * Overloaded to check an environment either by its Long ID or by its String name.
	 */
	public boolean isEnvironmentEnabled(Long environmentID);

	public boolean isEnvironmentEnabled(String environment);

	/**
	 * Overload pair over the same SymbolTable and ExecutionReferencer, taking the variable either
	 * as a tree or as a ThisAppVariableExpression. Both declare ExecutionException, while
	 * isValidThisAppVariable checks only a name.
	 */
	public Object getThisAppData(SymbolTable runTimeSymbolTable, CommonTree functionTree, ExecutionReferencer referencer)
			throws ExecutionException;

	public Object getThisAppData(SymbolTable runTimeSymbolTable, ThisAppVariableExpression expression, ExecutionReferencer referencer)
			throws ExecutionException;
			
	public boolean isValidThisAppVariable(String variableName);

}
