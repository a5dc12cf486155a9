/*
 * Implements ExternalInterface as a minimal host for the Deluge engine: most lookups answer null,
 * false or an empty list, and task methods return without doing anything. The methods that do more
 * are few: the system properties, a fixed service name, the JVM default time zone, pass-through
 * user IDs and app names, Criteria built straight from a column, value and operator, an MD5 digest
 * with lower-case hex encoding, and one file size limit. The transaction layer, argument tree and
 * page-workflow flag are per-instance state, written only by their setters and read back by
 * matching getters.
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
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.execute.TransactionLayer;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.FetchCriteria;
import com.zoho.deluge.execute.expression.FunctionExpression;
import com.zoho.deluge.execute.expression.ThisAppVariableExpression;
import com.zoho.deluge.file.File;
import com.zoho.deluge.function.FunctionDetailInterface;
import com.zoho.deluge.function.RunTimeArg;
import com.zoho.deluge.query.CriteriaFormer;
import com.zoho.deluge.query.InsertQuery;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.QueryUtil;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.UpdateQuery;
import com.zoho.deluge.statements.CustomStatement;
import com.zoho.deluge.util.BuiltInUtil;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.antlr.runtime.tree.CommonTree;
import org.apache.commons.codec.binary.Hex;

public class ExternalInterfaceImpl implements ExternalInterface{

	/**
	 * Set once by the constructor and returned unchanged by getSystemProperties; no other method
	 * here reads it.
	 */
	SystemProperties sysProps = null;
	/**
	 * Stays null until setTransactionLayer is called, so getTransactionLayer returns null before
	 * that.
	 */
	TransactionLayer transacLayer = null;
	/**
	 * Stays null until setArgumentTree is called; getArgumentTree returns whatever tree was set
	 * last.
	 */
	CommonTree argumentTree = null;
	/**
	 * False for a new instance; only setPageWorkflow changes it, and isPageWorkflow reads it back.
	 */
	boolean isPageWorkflow = false;

	/**
	 * sysProps is stored as given, null included, and nothing here checks it.
	 */
	public ExternalInterfaceImpl(SystemProperties sysProps) {
		this.sysProps = sysProps; 
	}
	
	/**
	 * Creates a new object on each call instead of sharing one. The transaction layer, argument
	 * tree and page-workflow flag set on one instance therefore never show up in another.
	 */
	public static ExternalInterfaceImpl getInstance (SystemProperties sysProps) {
		return new ExternalInterfaceImpl(sysProps);
	}
	public String getISCTicket(String account) {
		return null;
	}


	public List<String> getAppUserEmailIds(Long scopeID) {
		return null;
	}


	@Override
	public SystemProperties getSystemProperties() {
		return sysProps;
	}

	@Override
	public void executeCustomStatement(CustomStatement customStatement) {
		
	}
	@Override
	public void executeShareTask(Integer actionType, Long viewID, List recordID, boolean mailNeeded) throws DataAccessException {
		return;
	}
	@Override
	public String getAPIKey(){
		return null;
	}
	@Override
	public void executeMailTask(MailClient mailClient) throws Exception {
		return ;
	}

	public void updateFormulaFields(NView refNView, UpdateQuery updQry,  List<Long> compBeansOfFormula, Entity entity, List<Long> updatedCompIds ) {

	}

	@Override
	public Object getHandledValue(NViewComponent nviewComp, Object value) {
		return null;
	}
	
	@Override
	public Object updateLookupEntity(RunTimeApp runTimeApp, NViewComponent compBean, Object value,String keyColumn) throws DataAccessException{
		return null;
	}

	@Override
	public Object validateAndGetValue(NViewComponent nviewComp, Object value, boolean isInsert, boolean fromClient) throws Exception{
		return null;
	}

	public void checkForMandatoryFields(NView currentForm, Set<Long> absentColumnIDs) throws DataAccessException, ExecutionException{
		return;
	}

	@Override
	public void addDefaultColumns(NView nView, InsertQuery insertQuery, Entity entity) throws DataAccessException{
		return;
	}

	/**
	 * Returns the same fixed service name whoever asks, with no lookup.
	 */
	@Override
	public String getCurrentServiceName() {
		return "zoho";
	}
	@Override
	public Hashtable<String, Object> getFileContent(String serviceName, String apiKey, boolean isFromAPIKey, int multipartThreshold, int maxUploadLimit) {
		return null;
	}

	@Override
	public List<Long> addInitialColumns(NView nView, InsertQuery insertQuery, Entity entity) throws Exception{
		return null;
	}

	public List<Long> getUsedCompsInFormula(NView refNView, Long formCmopID) {
		return null;
	}
	
	@Override
	public String getScope(String refDomainName) {
		return null;
	}

	public boolean enableDefaultMail() {
		return false;
	}

	public void addFormulaFields(NView nView, InsertQuery insertQuery, EntitySet entitySet) {
		return;
	}

	@Override
	public Object convertDateTimeValue(String format,String time_zone, Object value) {
		return null;
	}

	@Override
	public void updateRefFormula(Long formComponentID, Long recID) {
		return;		
	}

	public void addRecordIntoRelComponent(NView frmNView, NViewComponent frmComp, Long relatedFormKeyValue, Object subFormKeyValue) {

	}

	@Override
	public void populateRelatedCompValues(RunTimeApp rtApp,
			NView nView, NViewComponent nViewComp, Entity entity, boolean isDotOps) throws DataAccessException{
	}


	public void dataSyncAndScheduleActions( Resultant resultant) throws Exception{
	}

	@Override
	public Object getDefaultValue(int actionType,NViewComponent nViewComp) {
		return null;
	}

	public void updateDefaultColumns( NView nView, UpdateQuery updateQuery ) throws Exception{

	}

	@Override
	public String getSendMailServerAddr() {
		return null;
	}

	@Override
	public String getSendMailPort() {
		return null;
	}

	public List<String> getAppUsers(Long scopeID) {
		return null;
	}

	public List<String> getAppRoles(Long scopeID) {
		return null;
	}

	public List<String> getAppProfiles(Long scopeID) {
		return null;
	}

	public Hashtable getAttachmentFilePaths(Long viewID , String recordID, Criteria criteria,String logoUrl) throws Exception{
		return null;
	}

	public boolean isUserInRole(String role , Long zuId, Long scopeID){
		return false;
	}

	public String getEmailIdForUser(String userName , Long scopeID){
		return null;
	}

	public String getRoleForUser(String emailAddress , Long scopeID){
		return null;
	}

	public boolean isUserInProfile(String profile , Long zuId, Long scopeID){
		return false;
	}

	public String getProfileForUser(String emailAddress , Long scopeID){
		return null;
	}
	
	@Override
	public Hashtable getReportContent(Long notificationCompID) throws Exception{
		return null;
	}

	public Hashtable getTemplateDetails(Long templateID, Long scopeID, String serviceName) throws Exception{
		return null;
	}

	public String getLoginUserName(Long zuid,Long scopeID){
		return null;
	}

	public String getLoginUserEmailId(Long zuid,Long scopeID){
		return null;
	}

	public String getLoginUserRole(Long zuid,Long scopeID){
		return null;
	}

	public String getLoginUserProfile(Long zuid,Long scopeID){
		return null;
	}

	public List<String> getAdminUserNames(Long scopeID){
		return null;
	}

	public List<String> getAdminEmailIds(Long appID) {
		return null;
	}

	@Override
	public String getBaseIDColumn() {
		return null;
	}

	@Override
	public String getUserSubmittedData(String keyStroke, Object formMaster, boolean isInitiated, boolean isLastKeyPressed) {
		return null;
	}


	/**
	 * Returns the ID of the JVM default zone, for example "UTC" when the JVM runs in UTC. If the
	 * default is changed with TimeZone.setDefault, later calls return the new ID, so the value is
	 * not fixed for the life of this object.
	 */
	@Override
	public String getTimeZone() {
		return TimeZone.getDefault().getID();
	}


	@Override
	public String getServiceAPIUrl(String serviceName) {
		return null;
	}


	/**
	 * Treats the row ID itself as the user ID, whatever the component. A null row ID comes back as
	 * null.
	 */
	@Override
	public Object getUserId(Object rowID, NViewComponent nviewComp) {
		return rowID;
	}

	/**
	 * Returns the given ID as the ISC ID, so both IDs are the same here.
	 */
	public Long getISCZuid(Long zuid){
		return zuid;
	}


	@Override
	public List<Object> getCustomFetchValues(NViewComponent nviewComp, String targetColumn, List<Object> pkValues, boolean order) {
		return null;
	}


	@Override
	public Object constructCustomField(NViewComponent targetComp, String columnValue, Object key, Object subKeyVal) {
		return null;
	}
	
	public void populateCustomFieldValues(RunTimeApp runTimeApp, NViewComponent targetComp, Entity entity) throws DataAccessException {
		return ;
	}

	/**
	 * Replaces any layer set earlier. The field is written without synchronization, so an instance
	 * shared between threads has no ordering guarantee between set and get.
	 */
	public void setTransactionLayer(TransactionLayer transacLayer) {
		this.transacLayer = transacLayer;
	}
	
	public TransactionLayer getTransactionLayer() {
		return transacLayer;
	}

	/**
	 * Replaces any tree set earlier. A null argument clears the stored tree.
	 */
	public void setArgumentTree (CommonTree argTree) {
		argumentTree = argTree; 
	}

	public CommonTree getArgumentTree () {
		return argumentTree;
	}


	@Override
	public String sha512(String input) {
		return null;
	}

	@Override
	public String md5(String input) {
		return null;
	}

	public Entity createGroupFieldEntity(NViewComponent compBean, Entity entity, RunTimeApp rtApp) {
		return null;
	}

	public List<Query> updateGroupFieldValues(CommonTree exprTree, Entity objectEntity,NView runTimeNView, NViewComponent compBean, Long pkValue, UpdateQuery updQuery, Object updateValue, Long entityPKValue, RunTimeApp rtApp) {
		return null;
	}

	@Override
	public List<Entity> getEntityForHardCodedValues(String tableName, String values, List<Long> keyValues) {
		return null;
	}

	public Long updatePKColumnHandling(NView nView, InsertQuery insertQuery, Entity newEntity) {
		return null;
	}

	public Long updatePKColumnHandling(NView nView, InsertQuery insertQuery,
			boolean appendToQuery, Entity newEntity) {
		return null;
	}

	@Override
	public List<Long> getFormFieldsSortBySeqNo(Long formID) {
		return null;
	}

	@Override
	public String generateURLTaskErrorMessage(String addURLError) {
		return null;
	}
	public SymbolTable getAppBean(String appOwner, String appLinkName){
		return null;
	}
	public Long updatePKColumnHandling(NView nView, InsertQuery insertQuery,
			boolean appendToQuery) {
		return null;
	}

	/**
	 * List brackets are never reported as needed here.
	 */
	@Override
	public boolean isListBracketsNeeded() {
		return false;
	}
	
	public Map<String, String> getUserTransmailProperties() {
		return null;
	}

	@Override
	public String sha256(String string) throws Exception{
		return null;
	}

	/**
	 * Returns userValue unchanged, as getUserId does with its row ID.
	 */
	@Override
	public String getUserFieldDisplayValue(String userValue, NViewComponent nviewComponent) throws Exception {
		return userValue;
	}

	@Override
	public void addDefaultColumns(NView nviewObj, Entity entity) throws DataAccessException {
		return;
	}

	@Override
	public HashMap<String, EntitySet> fetchIntegrationData(NViewComponent compDetails, String formLinkName) throws Exception {
		return null;
	}

	/**
	 * Returns the shared immutable empty list rather than null. Callers can iterate over it or
	 * check its size, but adding to it throws UnsupportedOperationException.
	 */
	@Override
	public List<Long> getReferredFields(Long sourceFieldID) throws Exception {
		return Collections.emptyList();
	}

	@Override
	public List<Long> getUserID(String email, Object defaultEmail) {
		return null;
	}

	@Override
	public List getUserIDs(CommonTree tree, Boolean isMultiSelect, Object nativeObj, NViewComponent compDetails) {
		return null;
	}

	@Override
	public List getUserIDs(FetchCriteria<?, ?> fetchCriteria, Boolean isMultiSelect, Object nativeObj, NViewComponent compDetails) {
		return null;
	}

	@Override
	public Entity updateGroupFieldEntity(NViewComponent rootComp, NViewComponent compDetails, RunTimeApp appObj, Long formId,
			boolean isInsertandUpdate, Object fieldValue, boolean isMultiselect) {
		return null;
	}

	@Override
	public Column constructColumnObjectForCustomField(SelectQuery query, NViewComponent compDetails, boolean isNextColumn) {
		return null;
	}

	@Override
	public List<Entity> populateRelatedValues(RunTimeApp currentRunTimeApp, NViewComponent compDetail, NViewComponent relatedCompDetail,
			List<Entity> excludedEntityList, boolean isDotOps) throws DataAccessException {
		return null;
	}

	/**
	 * Only column, nativeObj, tree and caseSensitive affect the result.
	 * QueryUtil.getCriteriaOperator chooses the operator from the text of the tree's root node,
	 * and the value is passed through unchanged. tree must not be null, or tree.getText() throws
	 * NullPointerException.
	 */
	@Override
	public Criteria getFunctionCriteriaForFetchTask(Query query, NView schema, NViewComponent comp,
			CommonTree tree, Boolean caseSensitive, Object nativeObj, Column column) {
		return new Criteria(column, nativeObj, QueryUtil.getCriteriaOperator(tree.getText()), caseSensitive);
	}

	@Override
	public Criteria getFunctionCriteriaForFetchTask(Query query, NView schema, NViewComponent comp,
			FetchCriteria<?, ?> fetchCriteria, Boolean caseSensitive, Object nativeObj, Column column) {
		return null;
	}

	@Override
	public Boolean isURLContainsXSSVector(String url) {
		return Boolean.FALSE;
	}

	@Override
	public void restrictOneToOneDuplicateEntries(NViewComponent relatedComp, Object pk) throws DataAccessException {
		return;
	}

	@Override
	public boolean isClientSelectTaskEnabled() {
		return false;
	}

	@Override
	public String getCompositeFieldValueFromEntity(Entity entity, NViewComponent compDetails) {
		return null;
	}

	@Override
	public Column constructColumnObjectForMultiselectUserField(SelectQuery query, NViewComponent compDetails, NViewComponent relatedComp) {
		return null;
	}

	@Override
	public FieldCriteria getDelugeCriteria(ExecutionReferencer executionReferencer, NView schema, CommonTree tree,
			boolean prepareForCriteriaExecEngine) {
		return null;
	}

	@Override
	public FieldCriteria getDelugeCriteriaUsingExpr(ExecutionContext executionContext, NView schema, FetchCriteria<?, ?> fetchCriteria,
			boolean prepareForCriteriaExecEngine) {
		return null;
	}

	/**
	 * isCPAEnabled and the three CPA checks after it each report false, as does
	 * isExpressionBasedFlow.
	 */
	@Override
	public boolean isCPAEnabled() {
		return false;
	}

	@Override
	public boolean isCPAFetchCriteriaEnabled() {
		return false;
	}

	@Override
	public boolean isCPAFetchCriteriaFormerEnabled() {
		return false;
	}

	@Override
	public boolean isCPAInsertEnabled() {
		return false;
	}

	@Override
	public boolean isExpressionBasedFlow() {
		return false;
	}

	@Override
	public Hashtable<String, Object> getAttachmentContent(String serviceName, String apiKey, int maxUploadLimit) {
		return null;
	}

	@Override
	public Object validateAndGetValue(NViewComponent comp, Object val, boolean isInsert, boolean fromClient, String errorFieldLinkName)
			throws Exception {
		return null;
	}

	@Override
	public FieldCriteria getCPACriteria(NView schema, CriteriaFormer criteriaFormer, SymbolTable symbolTable) {
		return null;
	}

	@Override
	public void evalSubFormTask(ExecutionReferencer referencer, String subForm, ValueInterface childObj, List parentFieldVal,
			CommonTree tree, FunctionExpression functionExpression) {
		return;
	}

	@Override
	public Object updateMultiSelectCheckBoxComponent(ExecutionReferencer referencer, String formName,
			NViewComponent compDetails, RunTimeArg compValue, RunTimeApp currentRunTimeApp,
			RunTimeForm currentRunTimeForm) throws DataAccessException {
		return null;
	}

	@Override
	public Long getUserIdFromUserValue(String systemUserName, String zuid, Long userId) {
		return null;
	}

	@Override
	public Object evalServiceTask(String name, CommonTree functionTree, FunctionExpression fe, ExecutionReferencer executionReferencer) {
		return null;
	}

	/**
	 * Reports false whatever state the engine is in.
	 */
	@Override
	public boolean isOldPopBuiltinFunc() {
		return false;
	}

	@Override
	public boolean checkPkInFormEntity(EntitySet fetchedEntitySet, List<Long> entityIDsList, String refFormName, boolean isInsert) {
		return false;
	}

	/**
	 * Every feature ID, known or unknown, is reported as disabled.
	 */
	@Override
	public boolean isFeatureEnabled(int featureId) {
		return false;
	}

	/**
	 * Builds the Criteria straight from column, value and operator ID. The value is not converted
	 * and opId is not range-checked.
	 */
	@Override
	public Criteria getProperCriteria(Column column, Object nativeObj, int opId) {
		return new Criteria(column, nativeObj, opId);
	}

	@Override
	public List<InsertQuery> addZiaFields(NView nviewObj, InsertQuery insertQuery, HashMap<String, EntitySet> collModifyingEntity) throws Exception {
		return null;
	}

	/**
	 * Returns boxed FALSE and never null, so callers can unbox it safely for any email ID, null
	 * included.
	 */
	@Override
	public Boolean isEmailConfirmed(String currentUserEmailID) {
		return Boolean.FALSE;
	}

	@Override
	public boolean isCollectionObjectSizeSkipNeeded() {
		return false;
	}

	@Override
	public FunctionDetailInterface getFunctionDetail(Long formId, Long functionID) throws Exception {
		return null;
	}

	@Override
	public void checkAndUpdFileAttCnt(List<String> ids1, List<String> ids2) {
		return;
	}

	@Override
	public String sha1(String value) throws Exception {
		return null;
	}

	@Override
	public List<Long> getLinkFieldIDs(Object criteriaVal, NViewComponent compDetails, Long sourceFormId) throws Exception {
		return null;
	}

	@Override
	public Column constructColumnObjForLinkField(SelectQuery query, NView schema, NViewComponent compDetails, NViewComponent finalCompDetails) {
		return null;
	}

	/**
	 * Only column, nativeObj and opId affect the result. The link-field and source-criteria
	 * arguments play no part, so the result is identical to getProperCriteria(column, nativeObj,
	 * opId).
	 */
	@Override
	public Criteria buildFinalCriteria(Column column, Object nativeObj, NViewComponent compDetails, String refFormLN, int opId, CriteriaUtil.CriteriaContext sourceCriteria, NViewComponent finalCompDetails) {
		return new Criteria(column, nativeObj, opId);
	}

	@Override
	public void setAppChainingHeader(ExecutionReferencer executionReferencer, HashMap<String, String> queryParamValues, String appName) {
		return;
	}

	/**
	 * Any URL, null included, is reported as not matching.
	 */
	@Override
	public boolean isCreatorURL(String url) {
		return false;
	}

	/**
	 * Returns the app link name unchanged.
	 */
	@Override
	public String getSystemAppName(String app) {
		return app;
	}

	@Override
	public boolean isFileSizeLimitation() {
		return false;
	}

	/**
	 * Only the file size limit, in bytes, taken from File.FILE_LIMIT. No regex limit is set, so the
	 * regex functions keep their defaults.
	 */
	@Override
	public Map<String, Object> loadAndGetBuiltInLimitations() {
		// singletonMap returns an immutable map. A caller that tries to add or change a limit gets
		// UnsupportedOperationException.
		return Collections.singletonMap(BuiltInUtil.FILE_SIZE_LIMIT, (Object) File.FILE_LIMIT);
	}

	@Override
	public DelugeFileSource getDelugeFileSource() {
		return null;
	}

	/**
	 * Reports false for every form ID, including null.
	 */
	@Override
	public boolean isBlueprintV2Enabled(Long sourceFormId) throws Exception {
		return false;
	}

	/**
	 * Overwrites the flag each time it is called; the last value written is the one isPageWorkflow
	 * returns.
	 */
	@Override
	public void setPageWorkflow(boolean isPageWorkflow) {
		this.isPageWorkflow = isPageWorkflow;
	}

	@Override
	public boolean isPageWorkflow() {
		return isPageWorkflow;
	}

	@Override
	public boolean isPKRestrictionEnabled() {
		return false;
	}

	/**
	 * A new MD5 digest on every call, so no instance is shared between threads.
	 */
	@Override
	public MessageDigest MD() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has to support MD5, so this branch is not expected to run.
			// Wrapping the checked exception in an unchecked one means callers of MD need no
			// throws clause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lower-case hex, two characters a byte.
	 */
	@Override
	public String BASE16_ENCODE(byte[] digest) {
		// For example, the bytes 0x0A and 0xFF encode to "0aff", so a 16-byte MD5 digest becomes
		// 32 characters.
		return Hex.encodeHexString(digest);
	}

	@Override
	public void pushMessage(String message, String platform, String registerId) throws Exception {
		return;
	}

	@Override
	public boolean hasSecretKeyPair(String secretKeyPairName) {
		return false;
	}

	@Override
	public KeyPair getSecretKeyPair(String secretKeyPairName) {
		return null;
	}

	/**
	 * Both overloads, by numeric ID here and by name below, report every environment as disabled.
	 */
	@Override
	public boolean isEnvironmentEnabled(Long environmentID) {
		return false;
	}

	@Override
	public boolean isEnvironmentEnabled(String environment) {
		return false;
	}

	@Override
	public Object getThisAppData(SymbolTable runTimeSymbolTable, CommonTree functionTree, ExecutionReferencer referencer)
			throws ExecutionException {
		return null;
	}

	@Override
	public Object getThisAppData(SymbolTable runTimeSymbolTable, ThisAppVariableExpression expression, ExecutionReferencer referencer)
			throws ExecutionException {
		return null;
	}

	/**
	 * No name is accepted as a valid variable, and both getThisAppData overloads above return
	 * null.
	 */
	@Override
	public boolean isValidThisAppVariable(String variableName) {
		return false;
	}
}
