package com.zoho.deluge.execute;
import com.adventnet.persistence.DataAccessException;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.SelectColumn;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.Table;
import com.zoho.deluge.util.BuiltInUtil;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;

public class EvalExpression
{

	ExecutionReferencer reference = null;

	private static final Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());

	/**
	 * appID or formName.fieldName.fetchField.getAll(),
	 * formName.fetchField.getAll()
	 */
	private Object evaluateFetchFieldForGetAll(CommonTree expression)
	{
		boolean pkFetchRestrictionEnabled =  getReference().getExternal().isPKRestrictionEnabled();
		int maxStatementLimit = getReference().getSystemProperties().getMaxWorkflowStatementLimit();
		CommonTree fetchDet = (CommonTree) expression.getChild(0);
		String fetVarName = fetchDet.getText();
		// For token type 815 the expression is evaluated in memory, before any form or value
		// lookup.
		if (fetchDet.getType() == 815)
		{
			LOGGER.log(Level.SEVERE, "stats for input.field.Getall :" + " ");
			return evalFetchFieldValue(expression, true);
		}
		NView refForm = getWFResult().getReferenceForm(fetVarName);
		ValueInterface valObj = getWFResult().getValueObject(fetVarName);
		// A value object without a select query is evaluated in memory, since everything below
		// reruns that query.
		if (valObj != null && valObj.getSelectQuery() == null)
		{
			LOGGER.log(Level.SEVERE, "stats for loopvar.field.Getall :" + " ");
			return evalFetchFieldValue(expression, true);
		}
		// The pk count of the fetch variable is checked against the workflow statement limit;
		// beyond it, error 111 is filed.
		if (pkFetchRestrictionEnabled && valObj != null) {
			if (valObj.getPKs() != null && valObj.getPKs().size() > maxStatementLimit) {
				ErrorConstants.fileError(111, "fetchExcepErr", "ErrorWhileFetchingMaxPK", new String[]{"getall"}, expression.getLine());
			}
		}
		//variable.fetchField.getAll()
		Long formCompID = Long.valueOf(fetchDet.getChild(0).getText());
		NViewComponent referredComponent = null;
		NViewComponent nviewComp = refForm.getNViewCompDetail(formCompID);
		try
		{
			SelectQuery selQry = valObj.getSelectQuery();
			// Range and select columns are cleared so that every matching row is fetched, with
			// only the pk, the based-id column and the plain field column selected.
			selQry.removeRange();
			selQry.removeSelectColumns();
			Table mainTable = selQry.getTable();
			selQry.addSelectColumn(new SelectColumn(mainTable, refForm.getPk()));
			String basedIDColumn = refForm.getBasedIDColumn();
			if (basedIDColumn != null)
			{
				selQry.addSelectColumn(new SelectColumn(mainTable, basedIDColumn));
			}
			String columnName = nviewComp.getColumnName();
			boolean isGroupField = nviewComp.isGroupField();
			// Lookup and composite values are read from the referred table, so their column is not
			// selected here. The based-id column is not added a second time.
			if (!Util.isRelatedComponent(nviewComp) && !isGroupField && (basedIDColumn == null || !basedIDColumn.equals(columnName)))
			{
				selQry.addSelectColumn(new SelectColumn(mainTable, columnName));
			}

			HashMap<String, EntitySet> completeEntitySet = getReference().getQueryInterface().fetchRecords(selQry,getReference());

			String tableName = selQry.getTable().getTableName();
			// Lookup and composite fields are read from the referred table; the parent rows stay under parentTable.
			String parentTable = tableName;
			if(Util.isRelatedComponent(nviewComp) || isGroupField) {
				tableName = nviewComp.getRefNViewTableName();
			}

			// A table missing from the result gives an empty set, so the getEntity calls below see
			// no rows instead of failing.
			EntitySet entitySet = completeEntitySet.getOrDefault(tableName, EntitySet.getInstance());
			EntitySet parentEntitySet = completeEntitySet.getOrDefault(parentTable, EntitySet.getInstance());
			List<Entity> parentEntities = parentEntitySet.getEntity(parentEntitySet.getPKs());
			try {
				// This block only collects statistics. It sits in its own try so that a failure
				// here never stops the getAll evaluation.
				if ((entitySet != null) && entitySet.hasEntity()) {
					int size = ((entitySet.getEntityElements() == null) ? 0 : entitySet.getEntityElements().size());
					if(size>5000)
					{	
						LOGGER.log(Level.SEVERE,"pks fetched for getall1::: element size exceeds 5000 :: size :: {0} ",size);
					}	
					if(size>10000) 
					{
						// Only the first message logs the raw size. This one and the next log
						// size/5000, so 30000 rows produce three lines: 30000, 6 and 6.
						LOGGER.log(Level.SEVERE,"pks fetched for getall1::: element size exceeds 10000 :: size :: {0} ",(size/5000));
					}
					if(size>25000)
					{	
						LOGGER.log(Level.SEVERE,"pks fetched for getall1::: element size exceeds 25000 :: size :: {0} ",(size/5000));
					}	
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Error Occured while taking Stats");
			}
			List<Object> values = null;
			referredComponent = nviewComp;
			NViewComponent secRefComp = null;
			List<Entity> entities = null;
			if (isGroupField)
			{
				LOGGER.log(Level.SEVERE, ":: Address getAll() case ::");
				// These entities are used only for the size log; they are replaced at once by the
				// composite entities of the parent rows.
				List<Entity> groupEntities = entitySet.getEntity(entitySet.getPKs());
				int fetchedsize = groupEntities.size();
				if (fetchedsize > maxStatementLimit) {
					LOGGER.log(Level.SEVERE, ":: getall more than statement count :: {0}", new Object[]{fetchedsize});
				}
				groupEntities = getCompositeFieldEntities(parentEntities, nviewComp, valObj.isCurrentEntity());
				if (fetchDet.getChild(1) != null && fetchDet.getChild(1).getType() == 815)
				{
					// composite.subField.getAll()
					LOGGER.log(Level.SEVERE, ":: Address subfield getAll() case ::");
					Long refCompID = Long.valueOf(fetchDet.getChild(1).getText());
					secRefComp = nviewComp.getGroupComponent(refCompID);
					referredComponent = secRefComp;
					values = getValue(groupEntities, referredComponent.getColumnName());
					List<Object> temp = new ArrayList<>();
					if (values != null)
					{
						for (Object eachValue : values)
						{
							if (eachValue != null && !eachValue.equals(""))
							{
								// Conversion goes through the composite component nviewComp, not
								// the subfield. Null and empty-string values are kept as they are,
								// in their position.
								eachValue = reference.getExternal().getHandledValue(nviewComp, eachValue);
							}
							temp.add(eachValue);
						}
						values = temp;
					}
					loggersForGetallAndDistinct(values != null ? values.size() : 0, "FETCH_VARIABLE", secRefComp.getComponentType(),
							BuiltInUtil.GET_ALL.toUpperCase(), ConstantsUtil.fetchFieldsLoggers.GROUP_FIELD_SUBFIELD.getDescription());
					return values;
				}
				// The composite result is a value object on the composite's NView that carries the
				// group pks together with the ordered values.
				ValueInterface groupCompValObj = LocalValueObject.getInstance(nviewComp.getNView());
				values = getCompositeFieldsInOrder(groupEntities, nviewComp);
				loggersForGetallAndDistinct(values != null ? values.size() : 0, "FETCH_VARIABLE", nviewComp.getComponentType(), BuiltInUtil.GET_ALL.toUpperCase(), ConstantsUtil.fetchFieldsLoggers.FIELD.getDescription());
				groupEntities = groupEntities == null ? new ArrayList<>() : groupEntities;
				EntitySet es = EntitySet.getInstance();
				es.addEntities(groupEntities);
				List<Long> groupCompPks = es.getPKs();
				LOGGER.log(Level.SEVERE, ":: a.composite.getAll() case :: {0}", groupCompPks.size());
				groupCompValObj.setNViewComponent(nviewComp);
				groupCompValObj.setPKs(groupCompPks);
				groupCompValObj.setValue(values);
				groupCompValObj.setLookupFieldValues(values);
				return groupCompValObj;
			}
			else if (Util.isRelatedComponent(nviewComp))
			{ 
				LOGGER.log(Level.SEVERE, ":: Lookup Used in getAll ::");
				NView refNView = nviewComp.getRefNView();
				// Lookup pks come from the parent rows; a row whose lookup value is a list adds
				// every pk in it.
				List<Long> firstCompPks = getLookupPksFromEntitySet(nviewComp, parentEntities);
				boolean hasSecondRefComp = false;
				// Only two levels of lookup are handled.
				if (fetchDet.getChild(1) != null && fetchDet.getChild(1).getType() == 815)
				{
					hasSecondRefComp = true;
					Long refCompID = Long.valueOf(fetchDet.getChild(1).getText());
					secRefComp = refNView.getNViewCompDetail(refCompID);
					referredComponent = secRefComp;
					LOGGER.log(Level.SEVERE, ":: Lookup subfield Used in getAll ::");
				}
				if (hasSecondRefComp && Util.isRelatedComponent(secRefComp)) 
				{ 
					// lookup.lookup.field.getall();
					List<Long> secLkpPks = getLookupPksFromEntitySet(secRefComp, entitySet.getEntity(firstCompPks));
					NView secRefNView = secRefComp.getRefNView();
					String secRefTableName = secRefNView.getTableName();
					EntitySet secCompEntitySet = completeEntitySet.getOrDefault(secRefTableName, EntitySet.getInstance());
					entities = secCompEntitySet.getEntity(secLkpPks);
					LOGGER.log(Level.SEVERE, ":: a.Lkp.Lkp.getAll() case :: {0}", secLkpPks.size());
				}
				else if (hasSecondRefComp && secRefComp.isGroupField()) 
				{
					// lookup.composite.getAll();
					List<Entity> lookupEntitys = entitySet.getEntity(firstCompPks);
					// Here referredComponent is the composite subfield of the lookup, not
					// nviewComp.
					List<Entity> groupEntities = getCompositeFieldEntities(lookupEntitys, referredComponent, false);
					ValueInterface groupCompValObj = LocalValueObject.getInstance(referredComponent.getNView());
					values = getCompositeFieldsInOrder(groupEntities, referredComponent);
					groupEntities = groupEntities == null ? new ArrayList<>() : groupEntities;
					EntitySet es = EntitySet.getInstance();
					es.addEntities(groupEntities);
					List<Long> groupCompPks = es.getPKs();
					LOGGER.log(Level.SEVERE, ":: a.lookup.composite.getAll() case :: {0}", groupCompPks.size());
					groupCompValObj.setNViewComponent(referredComponent);
					groupCompValObj.setPKs(groupCompPks);
					groupCompValObj.setValue(values);
					groupCompValObj.setLookupFieldValues(values);
					return groupCompValObj;
				}
				else 
				{ 
					// a.lookup.field.getall();
					entities = entitySet.getEntity(firstCompPks);
				}
			}
			else
			{
				entities = entitySet.getEntity(entitySet.getPKs());
			}
			// Rows without the column are skipped, so values can be shorter than entities. An
			// empty entity list yields null.
			values = getValue(entities, referredComponent.getColumnName());

			List<Object> temp = new ArrayList<>();
			if (values != null)
			{
				for (Object eachValue : values)
				{
					if (eachValue != null && !eachValue.equals(""))
					{
						eachValue = reference.getExternal().getHandledValue(referredComponent, eachValue);
					}
					temp.add(eachValue);
				}
				values = temp;
			}
			int fetchedsize = values != null ? values.size() : 0;
			if (fetchedsize > maxStatementLimit) {
				LOGGER.log(Level.SEVERE, ":: getall more than statement count :: {0}", new Object[]{fetchedsize});
			}
			// Multi-select user fields are flattened, so [[a,b],null,[c]] becomes [a,b,null,c].
			// The result can then hold more entries than fetchedsize counted.
			values = referredComponent.isMultiSelectUsersField() ? getMultiSelectUserValues(values,true) : values;
			// following are loggers for this method
			if (referredComponent != nviewComp)
			{
				if (nviewComp.isSubForm())
				{
					loggersForGetallAndDistinct(fetchedsize, "FETCH_VARIABLE", referredComponent.getComponentType(), BuiltInUtil.GET_ALL.toUpperCase(), ConstantsUtil.fetchFieldsLoggers.SUBFORM_SUBFIELD.getDescription());
				}
				else if (nviewComp.isLookup())
				{
					loggersForGetallAndDistinct(fetchedsize, "FETCH_VARIABLE", referredComponent.getComponentType(), BuiltInUtil.GET_ALL.toUpperCase(), ConstantsUtil.fetchFieldsLoggers.LOOKUP_SUBFIELD.getDescription());
				}
				else 
				{
					loggersForGetallAndDistinct(fetchedsize, "FETCH_VARIABLE", referredComponent.getComponentType(), BuiltInUtil.GET_ALL.toUpperCase(), ConstantsUtil.fetchFieldsLoggers.UNKNOWN_FIELD.getDescription());
				}
			}
			else
			{
				loggersForGetallAndDistinct(fetchedsize, "FETCH_VARIABLE", nviewComp.getComponentType(), BuiltInUtil.GET_ALL.toUpperCase(), ConstantsUtil.fetchFieldsLoggers.FIELD.getDescription());
			}
			// A lookup or subform result is wrapped in a value object on the referred form. It
			// holds the pks of the fetched rows, and values are mapped to pks by the referred
			// form's display column.
			if(referredComponent.isLookup() || referredComponent.isSubForm())
			{
				LOGGER.log(Level.SEVERE, ":: lookup.getAll() case :: ");
				ValueInterface relValObj  = LocalValueObject.getInstance(referredComponent.getRefNView());
				relValObj.setValue(values);
				relValObj.setNViewComponent(referredComponent);
				EntitySet es = EntitySet.getInstance();
				es.addEntities(entities);
				relValObj.setPKs(es.getPKs());
				if (es.hasEntity())
				{
					addValuesVsPks(es, referredComponent.getRefNView().getNViewCompDetail(referredComponent.getRefNViewComp()).getColumnName(), relValObj);
				}
				relValObj.setLookupFieldValues(values);						
				return relValObj;
			}
			return values;
		} catch (SQLException sex) {
			LOGGER.log(Level.SEVERE, "SQLException:", sex);
			ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", expression.getLine());
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, " Error For fectVar.field.getAll() Case :: ", exp);
		}
		return null;
	}

	/**
	 * A null vals gives a list holding one null. With isList false only the first element is used,
	 * and an empty vals gives an empty result. With isList true every non-null element must be a
	 * List.
	 */
	public List<Object> getMultiSelectUserValues(List<Object> vals,boolean isList) {
		List<Object> returnVals = new ArrayList<>();

		if(vals!=null) {	
			if(!isList) {
				Object val = vals.isEmpty() ? vals : vals.get(0);
				if(val instanceof List) {
					for(Object i: (List) val) {
						returnVals.add(i);
					}
				}else {
					returnVals.add(val);
				}
			}else {
				for(Object iterList : vals) {
					if(iterList!=null) {
						for(Object i: (List) iterList) {
							returnVals.add(i);
						}	
					}else {
						returnVals.add(iterList);
					}
				}
			}
		}else {
			returnVals.add(vals);
		}
		return returnVals;
	}

	/**
	 * Empty input gives null rather than an empty list. Entities lacking the composite column get
	 * it added as null, which changes the caller's entities. Rows with a null group pk are
	 * skipped, so the result can be shorter than the input.
	 */
	public List<Entity> getCompositeFieldEntities(List<Entity> entities, NViewComponent nviewComponent, boolean isCurrentEntity) {
		if(entities.isEmpty()) {
			return null;
		}
		List<Entity> groupEntities = new ArrayList<>();
		EntitySet entitySet = reference.getRunTimeApp(nviewComponent.getNView().getAppID()).getForm(nviewComponent.getGroupFormId()).getEntitySet();
		String columnName = nviewComponent.getColumnName();
		for (Entity entity : entities)
		{
			if (entity.hasColumn(columnName)) {
				Long groupPk = (Long) entity.getValue(columnName);
				if (groupPk != null)
				{
					Entity groupEntity = entitySet.getEntity(groupPk, isCurrentEntity);
					groupEntities.add(groupEntity);
				}
			} else {
				entity.addOrUpdateColumn(columnName, null);
			}
		}
		return groupEntities;
	}

	/**
	 * Returns the value list for the given columnName.
	 * @param entities
	 * @param columnName
	 * @return List<Object>
	 */
	public List<Object> getValue(List<Entity> entities, String columnName)
	{
		return getValue(entities, columnName, false);
	}

	/**
	 * isGroupComp only keeps a null slot for null entities; entities lacking the column are
	 * skipped either way.
	 */
	public List<Object> getValue(List<Entity> entities, String columnName, Boolean isGroupComp)
	{
		List<Object> vals = null;
		if (entities != null)
		{
			vals = !entities.isEmpty() ? new ArrayList<Object>() : null;

			for (int i = 0; i < entities.size(); i++)
			{
				if (entities.get(i) != null && entities.get(i).hasColumn(columnName))
				{
					vals.add(entities.get(i).getValue(columnName));

				}
				else if(isGroupComp && (entities.get(i)==null))
				{
					vals.add(null);
				}
			}
		}
		return vals;
	}

	/**
	 * The relation column holds either a single pk or a list of pks; null or missing values add
	 * nothing.
	 */
	private List<Long> getLookupPksFromEntitySet(NViewComponent nviewComp, List<Entity> enityList)
	{
		String customColumnName = nviewComp.getRelTableName();
		List<Long> lkpPks = new ArrayList<>();
		for (int entInd = 0; entInd < enityList.size(); entInd++)
		{
			Entity entity = enityList.get(entInd);
			Object val = null;
			if (entity.hasColumn(customColumnName))
			{
				val = entity.getValue(customColumnName);
			}
			if (val != null)
			{
				if (DataTypes.isIntegeral(val))
				{
					lkpPks.add((Long) val);
				}
				else
				{
					lkpPks.addAll((List<Long>) val);
				}
			}
		}
		return lkpPks;
	}

	/**
	 * Returns entities of the reference form of the given nviewcomponent. This
	 * method is an overloaded method which calls
	 * getLookupEntity(NView refForm, NViewComponent nviewComp, List<Entity>
	 * currentEntities, Boolean fromAllEntities, Boolean fromSubFormCurrentEntity)
	 * by passing ''fromAllEntities''=true
	 * 
	 * @param refForm
	 * @param nviewComp
	 * @param currentEntities current entities of the form where reference component
	 *                        meets
	 * @param fromSubFormCurrentEntity
	 * @return List of Entities of the reference form of the given nviewcomponent
	 */
	private List<Entity> getLookupEntity(NView refForm, NViewComponent nviewComp, List<Entity> currentEntities, 
			Boolean fromSubFormCurrentEntity)
	{
		return getLookupEntity(refForm, nviewComp, currentEntities, true,fromSubFormCurrentEntity);
	}

	/**
	 * @param refForm
	 * @param nviewComp
	 * @param currentEntities
	 * @param fromAllEntities
	 * @param fromSubFormCurrentEntity true means currentEntity and false means allEntities
	 */
	public List<Entity> getLookupEntity(NView refForm, NViewComponent nviewComp, List<Entity> currentEntities, 
			Boolean fromAllEntities,Boolean fromSubFormCurrentEntity) {
		return getLookupEntity(refForm, nviewComp, currentEntities, fromAllEntities, fromSubFormCurrentEntity, null);
	}
	/**
	 * Returns entities of the reference form of the given nviewcomponent.
	 * if fromAllEntities=true, then data is fetched from all the
	 * current entities, otherwise only for the first entity from the current
	 * entities.
	 * 
	 * @param refForm
	 * @param nviewComp
	 * @param currentEntities current entities of the form where reference component
	 *                        meets
	 * @param fromAllEntities
	 * @param fromSubFormCurrentEntity
	 * @param compid          componentid of sub component
	 * @return List of Entities of the reference form of the given nviewcomponent
	 */
	private List<Entity> getLookupEntity(NView refForm, NViewComponent nviewComp, List<Entity> currentEntities,
			Boolean fromAllEntities,Boolean fromSubFormCurrentEntity, Long compid)
	{

		// The lookup column name is derived. An empty relTableName gives
		// "rel_<componentID>_<refNViewID>", so component 12 referring to view 34 gives
		// "rel_12_34". A null relTableName falls back to the referred form's pk for multi-file
		// components, and to the component's own form pk otherwise.
		String customColumnName = nviewComp.getRelTableName()!=null?(nviewComp.getRelTableName().equalsIgnoreCase("")?"rel_"+nviewComp.getComponentID()+"_"+nviewComp.getRefNViewID():nviewComp.getRelTableName()):
			nviewComp.isMultiFileComponent()?refForm.getPk():nviewComp.getNView().getPk();

			List<Long> lkpPks = new ArrayList<>();

			// An empty list gives zero passes. When fromAllEntities is false, only the first
			// entity is read.
			int currentEntititesSize = currentEntities.size() <=0 ? 0 : ( fromAllEntities ? currentEntities.size() : 1 );
			for (int entInd = 0; entInd < currentEntititesSize; entInd++)
			{
				Entity entity = currentEntities.get(entInd);
				EntitySet lookupEntity = getReference().getRunTimeApp(refForm.getAppID()).getForm(refForm.getFormID()).getEntitySet();
				if (!entity.hasColumn(customColumnName)) {

					try {
						getReference().getExternal().populateRelatedCompValues(getReference().getRunTimeApp(refForm.getAppID()), refForm, nviewComp, entity, true);
					}catch(DataAccessException dae) {
						LOGGER.severe(" Unable to get lookup entity for the field : "+customColumnName+dae.getMessage());
					}
				}
				LOGGER.log(Level.INFO, "old picklist log 965:: {0}", new Object[]{entity.getEntityElements()});
				// The pks are read before the refresh below, because checkPkInFormEntity decides
				// from them whether the entity must be repopulated.
				Object pk = entity.getValue(customColumnName);
				List<Long> pks = new ArrayList<>();
				if (pk instanceof Long)
				{
					pks.add((Long) pk);
				}
				else if (pk instanceof List)
				{
					pks.addAll((Collection<Long>) pk);
				}
				NViewComponent ncomp= compid != null  ? refForm.getNViewCompDetail(compid):null;
				boolean updateEntity = getReference().getExternal().checkPkInFormEntity(lookupEntity, pks, ncomp!=null? (ncomp.getRelTableName()!=null? ncomp.getRelTableName():ncomp.getColumnName()) : null, fromSubFormCurrentEntity);
				// The second population passes !fromSubFormCurrentEntity. A DataAccessException in
				// either population is only logged, and the loop carries on with whatever value
				// the entity holds.
				if (!entity.hasColumn(customColumnName) || updateEntity)
				{
					try {
						getReference().getExternal().populateRelatedCompValues(getReference().getRunTimeApp(refForm.getAppID()),refForm, nviewComp, entity, !fromSubFormCurrentEntity);
					} catch(DataAccessException dae) {
						LOGGER.log(Level.INFO, dae.getMessage());
					}
				}
				Object val = entity.getValue(customColumnName);
				if (val != null)
				{
					if (DataTypes.isIntegeral(val))
					{
						lkpPks.add((Long) val);
					}
					else
					{
						lkpPks.addAll((List<Long>) val);
					}
				}

			}

			// Pks are collected in row order and are not de-duplicated, so a record referred to by
			// two rows appears twice.
			return getEntities(refForm, lkpPks, fromSubFormCurrentEntity);
	}
	/**
	 * Overloaded method which calls
	 * evaluateFunction(CommonTree functionTree, boolean isTask) by passing
	 * ''isTask=true''
	 * 
	 * @param functionTree User defined application function tree
	 */
	public void evaluateFunctionCall(CommonTree functionTree)
	{
		evaluateFunction(functionTree, true);
	}

	/**
	 * Evaluates a non task function by calling
	 * evaluateFunction(CommonTree functionTree, boolean isTask) with
	 * ''isTask=false''.
	 * 
	 * @param functionTree   Function tree for user defined application function.
	 * @return result of the function evaluation
	 */
	private Object evaluateFunction(CommonTree functionTree)
	{
		return evaluateFunction(functionTree, false);
	}

}
