package com.zoho.deluge.livedata;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.execute.TransactionLayer;
import com.zoho.deluge.query.InsertQuery;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.UpdateQuery;
import com.zoho.deluge.statements.CustomStatement;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.antlr.runtime.tree.CommonTree;

/**
 * Default ExternalInterface that holds only the SystemProperties, transaction layer and argument
 * tree it is given. Lookups return null or false and actions do nothing, so callers must handle a
 * null result and cannot expect side effects.
 */
public class ExternalInterfaceImpl implements ExternalInterface{

	SystemProperties sysProps = null;
	TransactionLayer transacLayer = null;
	CommonTree argumentTree = null;

	public ExternalInterfaceImpl(SystemProperties sysProps) {
		this.sysProps = sysProps; 
	}
	
	/**
	 * Builds a new instance on every call with no caching, so a transaction layer or argument tree
	 * set on one instance is not seen by another.
	 */
	public static ExternalInterfaceImpl getInstance (SystemProperties sysProps) {
		return new ExternalInterfaceImpl(sysProps);
	}
	@Override
	public String getISCTicket(String account) {
		return null;
	}


	@Override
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

	@Override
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
	public Object validateAndGetValue(NViewComponent nviewComp, Object value) throws Exception{
		return null;
	}

	@Override
	public void checkForMandatoryFields(NView currentForm, Set<Long> absentColumnIDs) throws DataAccessException, ExecutionException{
		return;
	}

	@Override
	public void addDefaultColumns(NView nView, InsertQuery insertQuery) throws DataAccessException{
		return;
	}

	/**
	 * Always "zoho", whatever sysProps.getCurrentServiceName() reports.
	 */
	@Override
	public String getCurrentServiceName() {
		return "zoho";
	}
	@Override
	public Hashtable<String, Object> getFileContent(String formPath, String fileName) {
		return null;
	}

	@Override
	public List<Long> addInitialColumns(NView nView, InsertQuery insertQuery) throws Exception{
		return null;
	}

	@Override
	public List<Long> getUsedCompsInFormula(NView refNView, Long formCmopID) {
		return null;
	}
	
	@Override
	public String getScope(String refDomainName) {
		return null;
	}

	@Override
	public boolean enableDefaultMail() {
		return false;
	}

	@Override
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

	@Override
	public void addRecordIntoRelComponent(NView frmNView, NViewComponent frmComp, Long relatedFormKeyValue, Object subFormKeyValue) {

	}

	@Override
	public void populateRelatedCompValues(RunTimeApp rtApp,
			NView nView, NViewComponent nViewComp, Entity entity) throws DataAccessException{
	}


	public void dataSyncAndScheduleActions( Resultant resultant) throws Exception{
	}

	@Override
	public Object getDefaultValue(int actionType,NViewComponent nViewComp) {
		return null;
	}

	@Override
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

	@Override
	public List<String> getAppUsers(Long scopeID) {
		return null;
	}

	@Override
	public List<String> getAppRoles(Long scopeID) {
		return null;
	}

	@Override
	public List<String> getAppProfiles(Long scopeID) {
		return null;
	}

	@Override
	public Hashtable getAttachmentFilePaths(Long viewID , String recordID, Criteria criteria,String logoUrl) throws Exception{
		return null;
	}

	@Override
	public boolean isUserInRole(String role , Long zuId, Long scopeID){
		return false;
	}

	@Override
	public String getEmailIdForUser(String userName , Long scopeID){
		return null;
	}

	@Override
	public String getRoleForUser(String emailAddress , Long scopeID){
		return null;
	}

	@Override
	public boolean isUserInProfile(String profile , Long zuId, Long scopeID){
		return false;
	}

	@Override
	public String getProfileForUser(String emailAddress , Long scopeID){
		return null;
	}
	
	@Override
	public Hashtable getReportContent(Long notificationCompID) throws Exception{
		return null;
	}

	@Override
	public Hashtable getTemplateDetails(Long templateID, Long scopeID, String serviceName) throws Exception{
		return null;
	}

	@Override
	public String getLoginUserName(Long zuid,Long scopeID){
		return null;
	}

	@Override
	public String getLoginUserEmailId(Long zuid,Long scopeID){
		return null;
	}

	@Override
	public String getLoginUserRole(Long zuid,Long scopeID){
		return null;
	}

	@Override
	public String getLoginUserProfile(Long zuid,Long scopeID){
		return null;
	}

	@Override
	public List<String> getAdminUserNames(Long scopeID){
		return null;
	}

	@Override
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
	 * Uses the JVM default zone ID, such as "UTC", not a per-user zone, so the result changes with
	 * the host's settings.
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
	 * Returns rowID unchanged, so the row ID itself is used as the user ID.
	 */
	@Override
	public Object getUserId(Object rowID, NViewComponent nviewComp) {
		return rowID;
	}

	/**
	 * Returns the given zuid as is, and null stays null.
	 */
	@Override
	public Long getISCZuid(Long zuid){
		return zuid;
	}


	@Override
	public List<Object> getCustomFetchValues(NViewComponent nviewComp, String targetColumn, List<Object> pkValues) {
		return null;
	}


	@Override
	public Object constructCustomField(NViewComponent targetComp, String columnValue, Object key, Object subKeyVal) {
		return null;
	}
	
	@Override
	public void populateCustomFieldValues(RunTimeApp runTimeApp, NViewComponent targetComp, Entity entity) throws DataAccessException {
		return ;
	}

	/**
	 * Stored by reference for later getTransactionLayer calls. It stays null until this is called.
	 */
	@Override
	public void setTransactionLayer(TransactionLayer transacLayer) {
		this.transacLayer = transacLayer;
	}
	
	@Override
	public TransactionLayer getTransactionLayer() {
		return transacLayer;
	}

	/**
	 * Plain holder for the parsed argument tree. getArgumentTree returns null until this is set.
	 */
	@Override
	public void setArgumentTree (CommonTree argTree) {
		argumentTree = argTree; 
	}

	@Override
	public CommonTree getArgumentTree () {
		return argumentTree;
	}


	/**
	 * The hash methods here return null rather than a digest, so a caller comparing hashes gets
	 * null.
	 */
	@Override
	public String sha512(String input) {
		return null;
	}

	@Override
	public String md5(String input) {
		return null;
	}

	@Override
	public Entity createGroupFieldEntity(NViewComponent compBean, Entity entity, RunTimeApp rtApp) {
		return null;
	}

	@Override
	public List<Query> updateGroupFieldValues(CommonTree exprTree, Entity objectEntity,NView runTimeNView, NViewComponent compBean, Long pkValue, UpdateQuery updQuery, Object updateValue, Long entityPKValue, RunTimeApp rtApp) {
		return null;
	}

	@Override
	public List<Entity> getEntityForHardCodedValues(String tableName, String values, List<Long> keyValues) {
		return null;
	}

	/**
	 * All three updatePKColumnHandling overloads return null, so no generated key comes back
	 * whatever appendToQuery says.
	 */
	@Override
	public Long updatePKColumnHandling(NView nView, InsertQuery insertQuery, Entity newEntity) {
		return null;
	}

	@Override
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
	@Override
	public SymbolTable getAppBean(String appOwner, String appLinkName){
		return null;
	}
	@Override
	public Long updatePKColumnHandling(NView nView, InsertQuery insertQuery,
			boolean appendToQuery) {
		return null;
	}

	/**
	 * false means lists are rendered without brackets by callers that check this flag.
	 */
	@Override
	public boolean isListBracketsNeeded() {
		return false;
	}
	
	@Override
	public Map<String, String> getUserTransmailProperties() {
		return null;
	}

	@Override
	public String sha256(String string) throws Exception{
		return null;
	}
}
