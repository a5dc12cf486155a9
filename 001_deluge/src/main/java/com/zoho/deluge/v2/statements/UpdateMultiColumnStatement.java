/*
 * Updates fields of one record and reports the edit. Each field's expression trees are evaluated
 * first. The record is then updated either through the query former, narrowed by criteria and sort
 * to one row, or through the value object named in the statement. The updated record is reloaded,
 * its multi-select, lookup and multi-file fields are rewritten as related keys, and script-backed
 * fields are re-read. The result then goes to the resultant as EDITRECORD. Errors are filed as
 * execution errors, and the query is marked fired either way.
 */
package com.zoho.deluge.v2.statements;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.DSFetchUtil;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.CriteriaFormer;
import com.zoho.deluge.statements.StatementImpl;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

	public class UpdateMultiColumnStatement extends StatementImpl {
			
			private Long formID= null;
			/**
			 * Set from updateRecord's result; it is later used to reload the entity and as the key
			 * in the script-field criteria.
			 */
			private Long recordID= 0L;
			private CommonTree criteriaTree=null;
			private CommonTree sortTree=null;
			/**
			 * Field id to either one expression tree or a map of sub-ids to expression trees.
			 */
			private HashMap<Long, Object> formComps = null;
			private static final Logger LOGGER = Logger.getLogger(UpdateMultiColumnStatement.class.getName());
			
			protected UpdateMultiColumnStatement(CommonTree statementTree){
				super(statementTree);
			}

			public UpdateMultiColumnStatement(CommonTree statementTree, Long formID, CommonTree criteriaTree,CommonTree sortTree,
					HashMap<Long, Object> formComps,String variableName) {
				super(statementTree,variableName);
				this.criteriaTree=criteriaTree;
				this.sortTree=sortTree;
				this.formID=formID;
				this.formComps = formComps;
			}


			public void execute() {
				try{
					NView refNView = null;
					Iterator<Map.Entry<Long, Object>> formCompsItr = formComps.entrySet().iterator();
					HashMap<Long, Object> usercomps = new HashMap<Long, Object>();
					List<Object> fcids = new ArrayList<Object>();
					ValueInterface valObj = null;
					while(formCompsItr.hasNext()){			
						Map.Entry<Long, Object> entry = formCompsItr.next();
						// Values are evaluated into usercomps under the same keys. Values of any
						// other type get no entry in usercomps, but their key still goes into
						// fcids.
						if(entry.getValue() instanceof HashMap<?, ?>) {
							HashMap<Long, Object> newVal = new HashMap<>();
							HashMap<Long, Object>hashval =(HashMap) entry.getValue();
						for(Long key:hashval.keySet())
							newVal.put(key, getReference().getExprEvaluator().evaluateExpression((CommonTree)hashval.get(key)));
						usercomps.put(entry.getKey(),newVal);
						}
						else if(entry.getValue() instanceof CommonTree) {
						usercomps.put(entry.getKey(), getReference().getExprEvaluator().evaluateExpression((CommonTree) entry.getValue()));
						}
						fcids.add(entry.getKey());
					}

					if(hasQueryFormer()){
						refNView = qryFormer.getForm();
						if(sortTree!=null){
							// Only the first child of sortTree with the given node type is used as
							// the sort.
							DSFetchUtil.setSortToQueryFormer(qryFormer, (CommonTree) sortTree.getFirstChildWithType(40), getReference());
						}
						CriteriaFormer cri = CriteriaFormer.getInstance(refNView,criteriaTree,null,getReference().getExprEvaluator());
						qryFormer.setCriteriaFormer(cri);
						// Range (0, 1) limits the update to the first matching record, so the sort
						// decides which record changes when several match.
						qryFormer.setRange(0,1);
						recordID = getReference().getDatasource().updateRecord(qryFormer, formID, fcids, usercomps);
					}else{
						// Without a query former, the target is the record held by the variable
						// named by the statement's first grandchild.
						valObj = getValueObject(statementTree.getChild(0).getChild(0).getText());
						recordID = getReference().getDatasource().updateRecord(valObj, fcids, usercomps);
					}
					// refNView comes from the query former, or otherwise from the value object's
					// form. mainEntity is the updated record reloaded by recordID and may be null.
					refNView = (refNView!= null) ? refNView : valObj.getReferenceForm(); 
					Entity mainEntity = getReference().getRunTimeApp(getReference().getRunTimeApp().getAppID()).getForm(refNView.getFormID()).getEntitySet().getEntity(recordID);
					Iterator<Long> formCompIDs = usercomps.keySet().iterator();
					Hashtable<Long, Set<Long>>pkVsComps=new Hashtable<>();
					EntitySet entitySet=EntitySet.getInstance();
					while(formCompIDs.hasNext()){
						Long formCompID = formCompIDs.next();
						// Only multi-select, lookup and multi-file fields that are not integration
						// fields are reworked, and only when the record was found. Their value is
						// replaced by keys read from the related table.
						if(mainEntity != null && (refNView.getNViewCompDetail(formCompID).isMultiSelectComponent() || refNView.getNViewCompDetail(formCompID).isLookup() || refNView.getNViewCompDetail(formCompID).isMultiFileComponent()) && !refNView.getNViewCompDetail(formCompID).isIntegrationComponent()){
							Object tempVal = usercomps.get(formCompID);
							// Multi select, lookup and multi file components
							NViewComponent nviewComp =  refNView.getNViewCompDetail(formCompID);
							// Multi-file fields resolve against their nested form's view, lookups
							// use their relation table, and multi-select fields use the referenced
							// view's table.
							NView refNview = (nviewComp.isMultiFileComponent() ? nviewComp.getNestedFormCompBean().getNView() : nviewComp.getRefNView());
							Object val = usercomps.get(formCompID);
							String tableName = nviewComp.isLookup() ? nviewComp.getRelTableName() :refNview.getTableName();
							Criteria lookupCriteria = null;
							if(nviewComp.isMultiFileComponent()){
								// For multi-file fields, the assigned value is ignored and the
								// main record's key becomes the match value.
								val = mainEntity.getValue(nviewComp.getNView().getPk());
							}
							if(val != null && (val instanceof LocalValueObject)){
								val = ((LocalValueObject)val).getValue();
							}
							if(val != null){
								// A lookup assigned a plain Long is matched by the main record's
								// key rather than by the Long itself.
								if(nviewComp.isLookup() && (tempVal instanceof Long)){
									val = (mainEntity != null) ? mainEntity.getValue(nviewComp.getNView().getPk()) : null;
								}
								// A single value is wrapped, e.g. 7L becomes [7L], so the criteria
								// receives an array.
								val= (val instanceof List) ? val : List.of(val);
								lookupCriteria = new Criteria(new Column(tableName, (nviewComp.isLookup() || nviewComp.isMultiFileComponent() ? nviewComp.getNView().getPk() : nviewComp.getColumnName())), ((List<Object>)val).toArray(), 8);
								// A lookup assigned a LocalValueObject keeps the unwrapped value
								// as its keys. Otherwise the related view's primary key column is
								// read for rows matching the criteria, and a list result is copied
								// into a new ArrayList.
								Object pkValue = (tempVal instanceof LocalValueObject && nviewComp.isLookup()) ? val : getReference().getDatasource().getValueForColumn(tableName, lookupCriteria,
										new Column(tableName, refNview.getPk()), nviewComp);
								if(pkValue !=null && pkValue instanceof List) {
									pkValue = new ArrayList<Object>((List) pkValue);
								}
								 val=pkValue;
							}
							if(mainEntity != null) {
								// Multi-file values go under the field's column name and the
								// others under the relation table name. The same entity is
								// re-added for each field, and pkVsComps maps the field id to a
								// one-element set holding the record's key.
								mainEntity.addOrUpdateColumn(nviewComp.isMultiFileComponent() ? nviewComp.getColumnName() : nviewComp.getRelTableName(), val);
								entitySet.addEntity(mainEntity, Boolean.TRUE);
								pkVsComps.put(formCompID, new HashSet<>(Arrays.asList(mainEntity.getPK())));
							} 
						}
					}

					// Script and getZiaComponentIds fields are re-read from the table by recordID,
					// so the entity carries their stored values after the update.
					if(!refNView.getScriptComponentIds().isEmpty() || !refNView.getZiaComponentIds().isEmpty()) {
					List<Long>dependentFieldIDs = refNView.getScriptComponentIds();
					dependentFieldIDs.addAll(refNView.getZiaComponentIds());
					for(int index=0; index < dependentFieldIDs.size(); index++) {
						Long formCompID = dependentFieldIDs.get(index);
						NViewComponent nviewComp =  refNView.getNViewCompDetail(formCompID);
						Criteria criteria = new Criteria(new Column(refNView.getTableName(), refNView.getPk()), recordID, 0);
						Object value = getReference().getDatasource().getValueForColumn(refNView.getTableName(), criteria,
								new Column(refNView.getTableName(), nviewComp.getColumnName()), nviewComp);
						if(mainEntity != null) {
						mainEntity.addOrUpdateColumn(nviewComp.getColumnName(), value);
						entitySet.addEntity(mainEntity, Boolean.TRUE);
						}
					}
				}
				// Reached only when every step above succeeded. The edit is reported with the
				// entity set and the relation fields' keys.
				getReference().getResultant().addRecordInfo("EDITRECORD", refNView, entitySet,pkVsComps);
				} catch(Exception ex){
					LOGGER.log(Level.SEVERE, "::::Exception while updating multiple column using cpa::::",ex);
					ExecutionException excep=ExecutionException.getInstance(140,"updateStatementErrorCause","updateStatementErrorCause",statementTree.getLine());
					if(ex instanceof ExecutionException) {
						ExecutionException eex=(ExecutionException)ex;
						if(eex.getLine()==-1) {
							eex.setLine(statementTree.getLine());
						}
						eex.setRootExcep(excep);
						this.fileError(eex);
					} else {
						this.fileError(excep);
					}
				}
				// Both calls run after either success or a filed error.
				this.updateQueryAsFired();
				super.execute();

			}

			
			

		}
