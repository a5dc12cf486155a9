/*
 * Turns form metadata into query objects. It maps script operators to numeric criteria codes and
 * adds plain select columns or nested RelatedQuery sub-queries for lookup, multi-select user,
 * group and multi-file components. It also builds primary-key criteria and copies column types
 * from table metadata. addSelectColumn, addJoin and addSubCols call each other, so a lookup's
 * referral columns reach its child query by the same path, one level deeper per call. That nesting
 * is tracked by an underscore-joined path of component IDs, and the shared subReferralsList map is
 * read and trimmed along the way.
 */
package com.zoho.deluge.query;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class QueryUtil {

	
	public static final int INNER_JOIN = 1;
	public static final int LEFT_JOIN = 2;
	
	 //Deluge Funcs that has direct mapping with Criteria
	 public static final String COUNT_FUNC = "count";
	 public static final String AVG_FUNC = "avg";
	 public static final String SUM_FUNC = "sum";
	 public static final String MAX_FUNC = "max";
	 public static final String MIN_FUNC = "min";
	 public static final String DISTINCT_FUNC = "distinct";
	 
	 public static final String IN = "in";
	 public static final String EQUAL = "=";
	 public static final String NOT_EQUAL = "!=";
	 public static final String LESS_THAN = "<";
	 public static final String GREATER_THAN = ">";
	 public static final String LESS_THAN_EQUAL = "<=";
	 public static final String GREATER_THAN_EQUAL = ">=";
	 public static final String STARTS_WITH = "startsWith";
	 public static final String ENDS_WITH = "endsWith";
	 public static final String CONTAINS = "contains";
	 
	//user params (different types - is and is_not is for user lookup)
	 public static final String IS = "is";
	 public static final String IS_NOT = "IS_NOT";
	 public static final String NOT_IN = "NOT_IN";
	 
	 /**
	  * Keys are case-sensitive: "is" is lower case while "IS_NOT" and "NOT_IN" are upper case, so
	  * callers must pass those exact spellings. "=", "==" and "is" share one code, and "!=" and
	  * "IS_NOT" share another.
	  */
	 public static HashMap<String,Integer> delugeVSMickeyOpr = new HashMap<>();
	 
	 private static final Logger LOGGER = Logger.getLogger(QueryUtil.class.getName());
	 
	 // Maps Deluge operators to the numeric criteria operator codes
	 static {
		 delugeVSMickeyOpr.put(EQUAL, 0);
		 delugeVSMickeyOpr.put("==", 0);
		 delugeVSMickeyOpr.put(NOT_EQUAL, 1);
		 delugeVSMickeyOpr.put(LESS_THAN, 7);
		 delugeVSMickeyOpr.put(GREATER_THAN, 5);
		 delugeVSMickeyOpr.put(LESS_THAN_EQUAL, 6);
		 delugeVSMickeyOpr.put(GREATER_THAN_EQUAL, 4);
		 delugeVSMickeyOpr.put(STARTS_WITH, 10);
		 delugeVSMickeyOpr.put(ENDS_WITH, 11);
		 delugeVSMickeyOpr.put(CONTAINS, 12);
		 delugeVSMickeyOpr.put(IN, 8);
		 // For Users lookup
		 delugeVSMickeyOpr.put(IS, 0);
		 delugeVSMickeyOpr.put(IS_NOT, 1);
		 delugeVSMickeyOpr.put(NOT_IN, 9);
	 }
	 
	 /**
	  * Resolves in three steps: a map entry wins, then a built-in function name gets its SQL
	  * operator from DelugeFunctionUtil, and anything else gives 0. For example "==" gives 0 and
	  * "<=" gives 6. An unknown word that is not a built-in function also gives 0, the same code
	  * as "=".
	  */
	 public static int getCriteriaOperator(String operator) {
		 if(delugeVSMickeyOpr.containsKey(operator)) {
			 return delugeVSMickeyOpr.get(operator);
		 }
		 else if(DelugeFunctionUtil.isBuiltInFunction(operator)) {
			 return DelugeFunctionUtil.getSQLOperator(operator);
		 }
		 return 0;
	 }
	 
	 /**
	  * Returns null both when the map is null and when the path has no entry, so callers cannot
	  * tell the two apart.
	  */
	 public static String getIndexedTableName(HashMap<String,String> indexedTables,String path) {
		 if(indexedTables != null && indexedTables.containsKey(path)) {
			 return indexedTables.get(path);
		 }
		 return null;
	 }
	 
	 /**
	  * Attaches one RelatedQuery to selQry, choosing by component kind: a relation table
	  * (multi-select users or lookup) first, then a group field, then a multi-file field. Any
	  * other component adds nothing. Each child query gets a criteria on the parent key with code
	  * 8, the code the operator map gives "in", and a null value. refCols lists referral component
	  * IDs to pull from the lookup form, and tmpPathID is the ID path that led here.
	  */
	 public static String addJoin(SelectQuery selQry,NView refForm,NViewComponent nviewComp, boolean addReferralColumns, List<Long> refCols,HashMap<String, List<Long>> subReferralsList,String tmpPathID) {
		 NView lkpRefForm = nviewComp.getRefNView();
		 String aliasName = null;
		 if(nviewComp.getRelTableName() != null){
			 if(nviewComp.isMultiSelectUsersField()) {
				 //NestedRelQuery

				 String relTable = nviewComp.getRelTableName();
				 // The relation table is its own alias. The child selects the parent key and the
				 // referenced component column straight from it, with no join, and the
				 // RelatedQuery is flagged multi-select.
				 SelectQuery childQuery = new SelectQuery(new Table(relTable,relTable));
				 childQuery.addSelectColumn(new SelectColumn(new Table(relTable,relTable), refForm.getPk()));
				 childQuery.addSelectColumn(new SelectColumn(new Table(relTable,relTable), nviewComp.getRefNViewComp()));
				 childQuery.setCriteria(new Criteria(new com.adventnet.ds.query.Column(nviewComp.getRelTableName(),refForm.getPk()), null, 8));
				 RelatedQuery relQuery = new RelatedQuery(new Table(relTable), nviewComp.getColumnName(), childQuery, nviewComp.getRelTableName(), new Column(new Table(relTable), refForm.getPk()), nviewComp.getRefNViewComp(),false,true);
				 selQry.addSubQueries(relQuery);
				 
			 }
			 else {
				 // Self-lookups link through a separate key on the relation table instead of the
				 // lookup form's primary key. That key is used in the join and as the RelatedQuery
				 // update column.
				 String refPk = lkpRefForm.getPk();
				 if(nviewComp.isSelfLookUp()) {
					 refPk = nviewComp.getSelfLookUpRelPK();
				 }
				 SelectQuery childQuery = new SelectQuery(new Table(lkpRefForm.getTableName()));
				 childQuery.addSelectColumn(new SelectColumn(new Table(nviewComp.getRelTableName(),nviewComp.getRelTableName()), refForm.getPk()));
				 childQuery.addSelectColumn(new SelectColumn(new Table(nviewComp.getRelTableName(),nviewComp.getRelTableName()), refPk));
				 childQuery.setCriteria(new Criteria(new com.adventnet.ds.query.Column(nviewComp.getRelTableName(),refForm.getPk()), null, 8));
				 if(refCols != null) {
					 for(int refColInd=0; refColInd < refCols.size(); refColInd++) {
						 Long eachCompID = refCols.get(refColInd);
						 String prevTmpPathID = tmpPathID;
						 // Extends the path for this referral: with tmpPathID "12" and ID 34 it
						 // becomes "12_34", and with no path yet it is just "34". The old value is
						 // restored after the recursive call, so sibling referrals start from the
						 // same prefix.
						 tmpPathID = (tmpPathID == null) ? ""+eachCompID : tmpPathID+"_"+eachCompID;
						 List<Long> subRefCols = (subReferralsList != null) ? subReferralsList.get(tmpPathID) : null ;
						 // When the list for this path names the same ID again, that ID is removed
						 // from the shared list before recursing. For a self-lookup it stays only
						 // if a deeper path such as "12_34_34" also has an entry. The caller and
						 // later calls see this removal.
						 if(subRefCols != null && subRefCols.contains(eachCompID)) {
							 if(!nviewComp.isSelfLookUp() || nviewComp.isSelfLookUp() && !subReferralsList.containsKey(tmpPathID+"_"+eachCompID)) {
								 subRefCols.remove(eachCompID);
							 }
						 }
						 // May come back into addJoin with subRefCols, so referrals nest one level
						 // per call.
						 addSubCols(childQuery,lkpRefForm, eachCompID, subRefCols,subReferralsList,tmpPathID);
						 tmpPathID = prevTmpPathID;
					 }
				 }
				 // Joins the lookup form table to the relation table, matching the lookup form's
				 // key against refPk, with the LEFT_JOIN code.
				 Join refJoin = new Join(new com.adventnet.ds.query.Table(lkpRefForm.getTableName()),new com.adventnet.ds.query.Table(nviewComp.getRelTableName()), new String[] {lkpRefForm.getPk()}, new String[] {refPk}, LEFT_JOIN);
				 childQuery.addJoin(refJoin);
				 if(addReferralColumns) {
					 childQuery.addSelectColumn(new SelectColumn(new Table(lkpRefForm.getTableName()), lkpRefForm.getPk()));
					 childQuery.addSelectColumn(new SelectColumn(new Table(lkpRefForm.getTableName()), nviewComp.getColumnName()));
					 if(nviewComp.isIntegrationComponent()) {
						 for(String columnName : nviewComp.getIntegDisplayColumnName()) {
							 childQuery.addSelectColumn(new SelectColumn(new Table(lkpRefForm.getTableName()), columnName));
						 }
					 }
				 }
				 // The multi-select flag copies the component's, and refPk becomes the update
				 // column.
				 RelatedQuery relQuery = new RelatedQuery(new Table(nviewComp.getRelTableName()) ,nviewComp.getRelTableName() , childQuery, nviewComp.getRelTableName() , new Column(new Table(refForm.getTableName()),refForm.getPk()), refPk,false,nviewComp.isMultiSelectComponent());
				 selQry.addSubQueries(relQuery);
			 }

		 }

		 else if(nviewComp.isGroupField())
		 {
			 // For group fields, the parent column holds the group row key. The child inner-joins
			 // the parent form table to the group table on that column against the group key, and
			 // selects every group component column.
			 String groupTableName =nviewComp.getRefNViewTableName();
			 String groupTablePk =nviewComp.getRefNViewPK();
			 SelectQuery childQuery = new SelectQuery(new Table(groupTableName));
			 childQuery.addSelectColumn(new SelectColumn(new Table(groupTableName,groupTableName), groupTablePk));
			 childQuery.addSelectColumn(new SelectColumn(new Table(refForm.getTableName(),refForm.getTableName()), refForm.getPk()));
			 List<NViewComponent> groupComponents = nviewComp.getGroupComponents();
			 for(NViewComponent groupComponent:groupComponents) {
				 childQuery.addSelectColumn(new SelectColumn(new Table(groupTableName,groupTableName), groupComponent.getColumnName()));
			 }
			 childQuery.setCriteria(new Criteria(new com.adventnet.ds.query.Column(refForm.getTableName(),refForm.getPk()), null, 8));
			 Join refJoin = new Join(new com.adventnet.ds.query.Table(refForm.getTableName()),new com.adventnet.ds.query.Table(groupTableName), new String[] {nviewComp.getColumnName()}, new String[] {groupTablePk}, INNER_JOIN);
			 childQuery.addJoin(refJoin);
			 RelatedQuery relQuery = new RelatedQuery(new Table(refForm.getTableName()) ,nviewComp.getColumnName() , childQuery, groupTableName , new Column(new Table(refForm.getTableName()),refForm.getPk()), groupTablePk,true);
			 selQry.addSubQueries(relQuery);	

		 }
		 else if(nviewComp.isMultiFileComponent()) {
			 // Multi-file rows live in a nested form whose table carries the parent key column.
			 // The join matches that same column name on both tables, and the RelatedQuery is
			 // flagged multi-file.
			 lkpRefForm = nviewComp.getNestedFormCompBean().getNView();
			 SelectQuery childQuery = new SelectQuery(new Table(lkpRefForm.getTableName()));
			 childQuery.addSelectColumn(new SelectColumn(new Table(lkpRefForm.getTableName()), refForm.getPk()));
			 childQuery.setCriteria(new Criteria(new com.adventnet.ds.query.Column(lkpRefForm.getTableName(),refForm.getPk()), null, 8));
			 Join refJoin = new Join(new com.adventnet.ds.query.Table(refForm.getTableName()),new com.adventnet.ds.query.Table(lkpRefForm.getTableName()), new String[] {refForm.getPk()}, new String[] {refForm.getPk()}, LEFT_JOIN);
			 childQuery.addJoin(refJoin);	
			 if(addReferralColumns) {
				 childQuery.addSelectColumn(new SelectColumn(new Table(refForm.getTableName()),refForm.getPk() ));
				 childQuery.addSelectColumn(new SelectColumn(new Table(lkpRefForm.getTableName()), nviewComp.getNestedFormCompBean().getColumnName()));
				 childQuery.addSelectColumn(new SelectColumn(new Table(lkpRefForm.getTableName()), lkpRefForm.getPk()));
			 }
			 RelatedQuery relQuery = new RelatedQuery(new Table(lkpRefForm.getTableName()) ,lkpRefForm.getPk() , childQuery, lkpRefForm.getTableName() ,new Column(new Table(refForm.getTableName()), refForm.getPk()), lkpRefForm.getPk(),false,false,true);
			 selQry.addSubQueries(relQuery);	
		 }
		 return aliasName;
	 }
	 
	 /**
	  * Skips components that are unknown, notes or sections. && binds tighter than ||, so the
	  * inline test applies only to select components. Multi-file, lookup, group and multi-select
	  * user components always get a related join, and everything else becomes a plain column on
	  * nview's table.
	  */
	 public static void addSubCols(SelectQuery selQry,NView nview , Long directColumn,List<Long> refCols,HashMap<String, List<Long>> subReferralsList, String tmpPath) {
		 NViewComponent nviewComp = nview.getNViewCompDetail(directColumn);
		 if(nviewComp != null && !nviewComp.isNotesComponent() && !nviewComp.isSectionComponent()) {
			 addSelectColumn(selQry, nview, nviewComp, nviewComp.isSelectComponent() && !nviewComp.isInlineComponent() || nviewComp.isMultiFileComponent() || nviewComp.isLookup() || nviewComp.isGroupField() || nviewComp.isMultiSelectUsersField(),nview.getTableName(), refCols,  subReferralsList, tmpPath);
		 }
		 
	 }
	 
	 
	 /**
	  * Passes no referral columns and no path, and reads plain columns from refForm's own table.
	  */
	 public static void addSelectColumn(SelectQuery selQry,NView refForm,NViewComponent nviewComp,boolean addRelatedJoin) {
		 addSelectColumn(selQry,refForm,nviewComp,addRelatedJoin,refForm.getTableName(),null,null,null);
	 }
	 
	 /**
	  * tableName is used only when no related join is requested; the plain column then carries the
	  * component's SQL data type.
	  */
	 public static void addSelectColumn(SelectQuery selQry,NView refForm,NViewComponent nviewComp,boolean addRelatedJoin,String tableName,List<Long> refCols,HashMap<String, List<Long>> subReferralsList, String tmpPath) {
		 if(addRelatedJoin) {
			 QueryUtil.addJoin(selQry,refForm,nviewComp, true,refCols,subReferralsList,tmpPath);
		 }
		 else {
			 selQry.addSelectColumn(new SelectColumn(new Table(tableName), nviewComp.getColumnName(), nviewComp.getSqlDataType()));
		 }
	 }
	 
	 /**
	  * Matches refForm's primary key against every ID in pks using code 8. pks must not be null
	  * because toArray is called on it.
	  */
	 public static Criteria formPKCriteria(NView nview, List<Long> pks){
		 Criteria pkCriteria = new Criteria(new com.adventnet.ds.query.Column(nview.getTableName(),nview.getPk()),pks.toArray(), 8);
		 return pkCriteria;
	 }
	 
	 /**
	  * A null table name or a missing definition is logged as severe and leaves the column
	  * untouched. A MetaDataException is logged and swallowed, so callers get no sign that the
	  * types were not set.
	  */
	 public static void setColumnDataType(com.adventnet.ds.query.Column column, String tableName) {
			try {
				if(tableName != null) {
					String columnName = column.getColumnName();
					TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
					if (tableDefinition != null) {
						column.setDataType(tableDefinition.getColumnType(columnName));
						column.setType(tableDefinition.getSQLType(columnName));
					} else {
						LOGGER.log(java.util.logging.Level.SEVERE, "Error setting columnType in QueyryUtil :: TableDefinition is null");
					}
				}
				else {
					LOGGER.log(java.util.logging.Level.SEVERE, "Error setting columnType in QueyryUtil :: TableName is null");
				}
			} catch (MetaDataException mae) {
				LOGGER.log(java.util.logging.Level.SEVERE, "Error fetching columnType in QueryUtil");
			}
	 }
	 
	 
}
