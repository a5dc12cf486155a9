package com.zoho.deluge.execute;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.conf.Configuration;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.livedata.ExternalValueObject;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.livedata.SystemProperties;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.livedata.WorkflowResult;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.QueryUtil;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.util.DataTypesUtil;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import java.text.ParseException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;

public class EvalExpression {

	ExecutionReferencer reference = null;
	private static final java.util.logging.Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());
	boolean loggerPurpose = false;
	/**
	 * Read once per instance, when the object is created.
	 */
	boolean isCPACriteriaLimitationsEnabled = Configuration.getBoolean("com.zoho.cpa.criteria_restriction.enable");

	/**
	 * Only LocalValueObject values are converted; any other value is returned unchanged.
	 */
	public Object getFetchVal(Object expressionVal) throws ClassCastException {
		DataTypes.DelugeType dataType = DataTypes.DelugeType.LIST;
		try {
			if (expressionVal instanceof LocalValueObject) {
				NViewComponent refComponent = ((ValueInterface) expressionVal).getNViewComponent();
				if (refComponent != null) {
					NViewComponent originalComponent = refComponent;
					if (refComponent.isGroupField()) {
						LOGGER.log(Level.SEVERE, "::Group Component::ValueObject::");
						// Group fields give their primary keys, and the target type stays LIST.
						expressionVal = ((ValueInterface) expressionVal).getPKs();
					} else
					{

						// For a lookup the type is taken from the field it points to, not from the
						// lookup itself.
						if (refComponent.isLookup()) {
							NView tempRefComp = refComponent.getRefNView();
							refComponent = tempRefComp.getNViewCompDetail(refComponent.getRefNViewComp());
						}

						if (refComponent != null) {
							dataType = DataTypes.DelugeType.fromStringType(refComponent.getDataType());
							ValueInterface valObj = (ValueInterface) expressionVal;
							List lookupValList = getLookupFieldValues(valObj);
							expressionVal = lookupValList;

							// Multi-select and collection values keep the whole list; a single
							// value yields its first element, or null when the list is null or
							// empty.
							if (originalComponent.isMultiSelectComponent() || valObj.isCollection()) {
								dataType = DataTypes.DelugeType.LIST;//Don't retrieve the first item
							}else {

								if (lookupValList != null && lookupValList.size() > 0)
								{

									expressionVal = lookupValList.get(0);


								}
								else {
									expressionVal = null;
								}
							}
						} else {
							dataType = DataTypes.DelugeType.LIST;
						}
					}
				} else {

					expressionVal = getLookupFieldValues((ValueInterface) expressionVal);

				}

				// Null stays null without a cast.
				expressionVal = expressionVal != null ? DataTypesUtil.typeCast(expressionVal, dataType, getReference()) : null;
			}
		} catch (ParseException e) {
			LOGGER.log(Level.INFO, "Unable to type cast {0} to  {1}", new Object[]{expressionVal.getClass(), dataType});
		}
		return expressionVal;
	}

	private Object getValueForSystemLookupComponent(CommonTree fieldTree, NView refNView, NViewComponent nviewComp, Object val) {
		// For this node type the user ID is resolved only when the first child names a component
		// that exists on refNView and is not a system lookup; otherwise val is returned unchanged.
		if (fieldTree.getType() == 191) {
			if (refNView.hasNViewComp(Long.valueOf(fieldTree.getChild(0).getText())) && !refNView.getNViewCompDetail(Long.valueOf(fieldTree.getChild(0).getText())).isSystemLookup()) {
				//component is not a system lookup, so resolve the user ID
				val = getReference().getExternal().getUserId(val, nviewComp);
			}
		} else {
			val = getReference().getExternal().getUserId(val, nviewComp);
		}
		return val;
	}

	private NViewComponent getNViewComponent(CommonTree fieldTree, NView refNView) {
		String fieldLinkName = fieldTree.getText();
		NViewComponent nviewComp = null;
		if (fieldTree.getType() == 191 || fieldTree.getType() == 28) {
			fieldTree = (CommonTree) fieldTree.getChild(0);
			if (fieldTree.getType() == 815) {
				fieldLinkName = fieldTree.getText();
				int fieldCount = fieldTree.getChildCount();
				// Walks every path element but the last: for a node "10" with children "20" and
				// "30" this resolves 10, then 20, leaving "30" to be resolved after the loop. A
				// custom field stops the walk and is returned as is.
				for (int child = 0; child < fieldCount; child++) {
					// Long.parseLong throws NumberFormatException if a path element is not
					// numeric.
					nviewComp = nviewComp != null ? nviewComp.getNextComponent(Long.valueOf(Long.parseLong(fieldLinkName))) :
							refNView.getNViewCompDetail(Long.valueOf(Long.parseLong(fieldLinkName)));
					if (nviewComp.isCustomField()) {
						return nviewComp;
					}
					fieldLinkName = fieldTree.getChild(child).getText();
				}
			} else {
				fieldLinkName = fieldTree.getChild(0).getText();
				LOGGER.log(Level.SEVERE, "Using linkName for getting nviewComp in execution: {0}", fieldLinkName);
				nviewComp = refNView.getNViewCompDetail(fieldLinkName);
			}
		}
		if (fieldTree.getType() == 815) {
			return nviewComp != null ? nviewComp.getNextComponent(Long.valueOf(Long.parseLong(fieldLinkName))) :
					refNView.getNViewCompDetail(Long.valueOf(Long.parseLong(fieldLinkName)));
		}
		// Non-numeric nodes are resolved by link name rather than by component ID.
		LOGGER.log(Level.SEVERE, "Using linkName for getting final nviewComp in execution: {0}", fieldLinkName);
		return nviewComp != null ? nviewComp.getNextComponent(fieldLinkName) :
				refNView.getNViewCompDetail(fieldLinkName);

	}

	/**
	 * Returns null unless the node wraps a component-ID path; a failed lookup files error 100 and
	 * also returns null.
	 */
	private NViewComponent getParentNViewComponent(CommonTree fieldTree, NView refNView) {
		NViewComponent parentNViewComp = null;
		if (fieldTree.getType() == 191 || fieldTree.getType() == 28) {
			fieldTree = (CommonTree) fieldTree.getChild(0);
		} else {
			return parentNViewComp;
		}
		if (fieldTree.getType() == 815) {
			String fieldLinkName = fieldTree.getText();
			try {
				parentNViewComp = refNView.getNViewCompDetail(Long.valueOf(Long.parseLong(fieldLinkName)));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Unable to load form fields while constructColumnObj for the form ", e);
				fileError(100, "invalidCriteriaCause", "invalidCriteriaDet", fieldTree.getLine());
			}
		}
		return parentNViewComp;
	}

	private Criteria getNegateCriteria(NView refNView, CommonTree functionTree, Query qry, boolean isLeftExpr, CriteriaUtil.CriteriaContext criteriaContext) {
		// Same as getCriteria with the fifth flag set to true.
		Criteria cri = getCriteria(refNView, functionTree, qry, isLeftExpr, Boolean.TRUE.booleanValue(), criteriaContext);
		return cri;
	}

	private Column constructColumnObj(Query qry, NView parentNView, CommonTree fieldTree) {
		// Uses the DELUGE context with isCriteria false, so no column data type is set.
		return constructColumnObj(qry, parentNView, fieldTree, Boolean.FALSE.booleanValue(), CriteriaUtil.CriteriaContext.DELUGE);
	}

	/**
	 * Builds a criterion on the primary key column of the form's table.
	 */
	public Criteria getCriteriaObject(NView parentNView, int queryOperator, Object value) {
		String tableName = parentNView.getTableName();
		Column columnObj = new Column(tableName, parentNView.getPk());
		QueryUtil.setColumnDataType(columnObj, tableName);
		return new Criteria(columnObj, value, queryOperator);

	}

	/**
	 * Joins use aliases of the form "<componentID>_<table>" so one table reached through different
	 * components gets distinct aliases; e.g. group field 42 over table T is joined as "42_T". The
	 * column is built on the last child alias, which stays the base table name when no join is
	 * added.
	 */
	private Column constructColumnObj(Query qry, NView parentNView, CommonTree fieldTree, boolean isCriteria, CriteriaUtil.CriteriaContext criteriaContext) {
		String tableName = parentNView.getTableName();
		String childTableName = tableName, tableAlias = tableName, childAlias = childTableName;
		StringBuilder aliasCompID = new StringBuilder();
		NViewComponent parentComponent = null;
		NViewComponent nviewCompDetail = null;
		if (fieldTree.getType() == 191 || fieldTree.getType() == 28) {
			fieldTree = (CommonTree) fieldTree.getChild(0);
			Long compID = Long.valueOf(fieldTree.getText());
			nviewCompDetail = parentNView.getNViewCompDetail(compID);
			parentComponent = nviewCompDetail;
			if (nviewCompDetail.isGroupField()) {
				aliasCompID = new StringBuilder(compID + "_");
				childTableName = nviewCompDetail.getRefNViewTableName();
				childAlias = aliasCompID + childTableName;
				addJoin(qry, tableName, tableAlias, childTableName, childAlias, new String[] {nviewCompDetail.getColumnName()}, new String[] { nviewCompDetail.getRefNViewPK() });
				fieldTree = (CommonTree) fieldTree.getChild(0);
			} else if (Util.isRelatedComponent(nviewCompDetail)) {
				String relTableName = nviewCompDetail.getRelTableName();
				String relAlias = relTableName;
				NView refNView = nviewCompDetail.getRefNView();
				// The last child names the field to read, so only the earlier children are walked
				// as path steps; it is resolved after the loop through the referenced form.
				int totalPaths = fieldTree.getChildCount() - 1;
				// Prefixing with the component ID keeps the alias distinct when the same table may
				// be joined again later in the path.
				if (totalPaths > 1 || nviewCompDetail.isAliasedLookup() || Util.isRelatedComponent(refNView.getNViewCompDetail(Long.valueOf(fieldTree.getChild(0).getText())))) {//the same table may be joined more than once, so an alias is added
					aliasCompID.append(compID).append("_");
				}
				childTableName = refNView.getTableName();
				childAlias = aliasCompID + childTableName;
				String refNviewPk = refNView.getPk();
				if (nviewCompDetail.isSelfLookUp()) {
					refNviewPk = nviewCompDetail.getSelfLookUpRelPK();
				}
				// The relation table is joined on the parent primary key on both sides, then the
				// referenced table on refNviewPk, which is the self-lookup relation key for self
				// lookups.
				addJoin(qry, tableName, tableAlias, relTableName, relAlias, new String[] { parentNView.getPk() }, new String[] { parentNView.getPk() });
				addJoin(qry, relTableName, relAlias, childTableName, childAlias, new String[] { refNviewPk }, new String[] { refNView.getPk() });
				for (int pathInd = 0; pathInd < totalPaths; pathInd++) {
					compID = Long.valueOf(fieldTree.getChild(pathInd).getText());
					nviewCompDetail = nviewCompDetail.getNextComponent(compID);
					tableName = childTableName;
					tableAlias = childAlias;
					if (nviewCompDetail.isGroupField()) {
						aliasCompID.append(compID).append("_");
						childTableName = nviewCompDetail.getRefNViewTableName();
						childAlias = aliasCompID + childTableName;
						parentComponent = nviewCompDetail;
						addJoin(qry, tableName, tableAlias, childTableName, childAlias, new String[] {nviewCompDetail.getColumnName()}, new String[] { nviewCompDetail.getRefNViewPK() });
					}
					// A users field anywhere in the path ends the walk; its column comes from the
					// external resolver instead of a join.
					if (nviewCompDetail.isUsersField()) {
						return reference.getExternal().constructColumnObjectForCustomField((SelectQuery) qry, nviewCompDetail, isCriteria);
					}
				}
				//The last path element is resolved below
				parentNView = nviewCompDetail.getRefNView();
				fieldTree = (CommonTree) fieldTree.getChild(totalPaths);
			}
			else if (nviewCompDetail.isCustomField() && qry.isRead()) {

				return reference.getExternal().constructColumnObjectForCustomField((SelectQuery) qry, nviewCompDetail, isCriteria);

			}
		}

		String compName = fieldTree.getText();
		if (fieldTree.getType() == 815) {
			nviewCompDetail = nviewCompDetail != null ? nviewCompDetail.getNextComponent(Long.valueOf(compName)) :
					parentNView.getNViewCompDetail(Long.valueOf(compName));
		} else {
			LOGGER.log(Level.SEVERE, "::get criteria text::{0}", new Object[] {compName} );
			nviewCompDetail = nviewCompDetail != null ? nviewCompDetail.getNextComponent(compName) :
					parentNView.getNViewCompDetail(compName);
		}
		if (Util.isRelatedComponent(nviewCompDetail)) {
			tableName = childTableName;
			tableAlias = childAlias;
			String relTableName = nviewCompDetail.getRelTableName();
			String relAlias = relTableName;
			// With the restriction on, a multi-select component reached through a multi-select
			// parent files error 102 but still builds the joins below.
			if (isCPACriteriaLimitationsEnabled && parentComponent != null && (parentComponent.isMultiSelectComponent() || parentComponent.isMultiSelectUsersField()) && (nviewCompDetail.isMultiSelectComponent() || nviewCompDetail.isMultiSelectUsersField()))
			{
				loggerPurpose = true;
				Long appID = null;
				if (reference.getRunTimeApp() != null) {
					appID = reference.getRunTimeApp().getAppID();
				}
				LOGGER.log(Level.SEVERE, "::DELUGE::MULTIDOTMULTI:: parentcomp= {0}::{1}::::childcomp={2}::{3} :::: FileID ={4} :: AppID = {5} :: ", new Object[] { parentComponent.getComponentID(), parentComponent.getLinkName(), nviewCompDetail.getComponentID(), nviewCompDetail.getLinkName(), reference.getFileID(), appID});
				ErrorConstants.fileError(102, "criMultiSelectREstrict", "criMultiSelectREstrict", new String[] { "" }, fieldTree.getLine());

			}
			if (nviewCompDetail.isAliasedLookup()) {
				aliasCompID.append(nviewCompDetail.getComponentID()).append("_");
			}
			NView refNView = nviewCompDetail.getRefNView();
			childTableName = refNView.getTableName();
			childAlias = aliasCompID + childTableName;
			String relTablePk = refNView.getPk();
			if (nviewCompDetail.isSelfLookUp()) {
				relTablePk = nviewCompDetail.getSelfLookUpRelPK();
			}
			// When the parent is an aliased lookup the relation table gets the same prefix, so two
			// paths through one relation table do not share an alias.
			if (parentComponent != null && parentComponent.isAliasedLookup()) {//parent is an aliased lookup, so the relation table is aliased too
				relAlias = aliasCompID + relTableName;
			}
			addJoin(qry, tableName, tableAlias, relTableName, relAlias, new String[] { parentNView.getPk() }, new String[] { parentNView.getPk() });
			addJoin(qry, relTableName, relAlias, childTableName, childAlias, new String[] { relTablePk }, new String[] { refNView.getPk() });

		} else if (nviewCompDetail.isMultiFileComponent()) {
			tableName = childTableName;
			tableAlias = childAlias;
			String relTableName = nviewCompDetail.getNestedFormCompBean().getNView().getTableName();
			String relAlias = relTableName;
			NView refNView = nviewCompDetail.getNestedFormCompBean().getNView();
			childTableName = refNView.getTableName();
			childAlias = aliasCompID + childTableName;
			addJoin(qry, tableName, tableAlias, relTableName, relAlias, new String[] { parentNView.getPk() }, new String[] { parentNView.getPk() });
		} else if (nviewCompDetail.isMultiSelectUsersField())  {

			LOGGER.log(Level.SEVERE, "::Multi select criteria ::{0}", nviewCompDetail.getComponentID());
			if (parentComponent != null && parentComponent.isMultiSelectComponent())
			{
				loggerPurpose = true;
				LOGGER.log(Level.SEVERE, "::DELUGE::MULTIDOTMULTIUSER::");

			}
			// Multi-select user fields get their column from the external resolver, with no join
			// added here.
			Column columnObj = reference.getExternal().constructColumnObjectForMultiselectUserField((SelectQuery) qry, parentComponent, nviewCompDetail);
			return columnObj;
		} else if (nviewCompDetail.isLinkField() && CriteriaUtil.CriteriaContext.FILTER.equals(criteriaContext)){

			return getReference().getExternal().constructColumnObjForLinkField((SelectQuery) qry, parentNView, nviewCompDetail, parentComponent);
		}

		Column columnObj = new Column(childAlias, nviewCompDetail.isMultiFileComponent() ? nviewCompDetail.getNestedFormCompBean().getColumnName() : nviewCompDetail.getColumnName());

		if (isCriteria) {
			QueryUtil.setColumnDataType(columnObj, childTableName);
		}

		return columnObj;
	}

	private void addJoin(Query qry, String tableName, String tableAlias, String childTableName, String childAlias, String[] baseTableColumns, String[] referencedTableColumns) {
		// Only read queries get joins; for other queries this does nothing.
		if (qry.isRead()) {
			SelectQuery selQry = (SelectQuery) qry;
			// Joins are keyed by child alias, so resolving the same path twice adds its join only
			// once; this is why alias prefixes must differ per component.
			if (!selQry.isTableInJoin(childAlias)) {
				Join refJoin = new Join(new com.adventnet.ds.query.Table(tableName, tableAlias), new com.adventnet.ds.query.Table(childTableName, childAlias), baseTableColumns, referencedTableColumns, 1);
				selQry.addJoin(refJoin);
			}
		}
	}

	/**
	 * Walks the field path from the live form or a referenced form, moving into the referenced
	 * form at each lookup or subform, and stores the last component on valObj. With no path
	 * elements that component is null.
	 */
	public void setReferenceForm(CommonTree expressionTree, ValueInterface valObj) {
		NView nviewObj = null;
		NViewComponent nviewComp = null;
		if (expressionTree.getType() != 28 && expressionTree.getType() != 191) {
			if (expressionTree.getType() == 815) {
				CommonTree fetchTree = (CommonTree) expressionTree.getChild(0);
				RunTimeForm liveForm = reference.getRunTimeForm();
				Long formID = liveForm.getFormID();
				try {
					nviewObj = reference.getSymbolTable().getNView(formID);
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Error on getting nview {0}", new Object[] { e.getMessage() });
				}
				if (fetchTree != null) {
					int totalCnt = fetchTree.getChildCount();
					for (int eachInd = 0; eachInd < totalCnt; eachInd++) {
						Long nviewCompID = Long.valueOf(fetchTree.getChild(eachInd).getText());
						nviewComp = nviewObj.getNViewCompDetail(nviewCompID);
						if (nviewComp.isLookup() || nviewComp.isSubForm()) {
							nviewObj = nviewComp.getRefNView();
						}
					}
				}
			}
		} else {
			CommonTree fetchTree = (CommonTree) expressionTree.getChild(0);
			if (fetchTree.getType() == 815) {
				RunTimeForm liveForm = reference.getRunTimeForm();
				Long formID = liveForm.getFormID();

				try {
					nviewObj = reference.getSymbolTable().getNView(formID);
					Long formCompID = Long.valueOf(fetchTree.getText());
					if (nviewObj.hasNViewComp(formCompID)) {
						NViewComponent nviewCompObj = nviewObj.getNViewCompDetail(formCompID);

						// The first element switches the form only when it is a lookup or subform;
						// other components leave the live form as the starting point.
						if (nviewCompObj.isLookup() || nviewCompObj.isSubForm()) {
							nviewObj = nviewCompObj.getRefNView();
						}
					}
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Error on getting form ID :: {0}", new Object[] { e.getMessage() });
				}
			} else {
				nviewObj = getWFResult().getReferenceForm(fetchTree.getText());
			}
			int totalCnt = fetchTree.getChildCount();
			for (int eachInd = 0; eachInd < totalCnt; eachInd++) {
				Long nviewCompID = Long.valueOf(fetchTree.getChild(eachInd).getText());
				nviewComp = nviewObj.getNViewCompDetail(nviewCompID);
				if (nviewComp.isLookup() || nviewComp.isSubForm()) {
					nviewObj = nviewComp.getRefNView();
				}
			}
		}
		if (valObj != null) {
			valObj.setNViewComponent(nviewComp);
		}
	}

	public ExecutionReferencer getReference() {
		return reference;
	}

	public Resultant getResultant()
	{
		return getReference().getResultant();
	}

	private SystemProperties getSystemProps() {
		return getReference().getSystemProperties();
	}

	private boolean hasLocalVariable(String variableName) {
		return getWFResult().hasVariable(variableName);
	}

	private Object getVariableValue(String variableName) {
		ValueInterface vObj = getWFResult().getValueObject(variableName);
		if (vObj == null) {
			return null;
		}

		// Non-group external values are returned through returnClone, group-field ones as the
		// stored value; form values are wrapped in a new LocalValueObject.
		if (vObj instanceof ExternalValueObject) {
			if (vObj.isGroupFieldValObj()) {
				return vObj.getValue();
			} else {
				return vObj.returnClone();
			}
		} else if (vObj.isNView()) {
			return LocalValueObject.getNewInstance(vObj);
		} else {
			Object val = vObj.getValue();
			// A value whose class is exactly Object is only logged and still returned.
			if (val != null && val.getClass() == Object.class) {
				LOGGER.log(Level.SEVERE, "Analysis:Deluge:Getting a value with Object class {0}", variableName);
			}
			return val;
		}

	}

	private WorkflowResult getWFResult() {
		return getReference().getWfResult();
	}

}
