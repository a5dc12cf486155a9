package com.zoho.deluge.validate;

import com.zoho.deluge.DataTypes;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.util.OperatorConstants;
import java.util.HashMap;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;

/**
 * Checks parts of Deluge expressions against form symbol tables and works out the data type each
 * part yields.
 */
public class ExpressionValidator {

	private static final Logger LOGGER = Logger.getLogger(ExpressionValidator.class.getName());

	/**
	 * Resolves the type of a field reached through a dotted lookup, subform or group path. Throws
	 * PopulateException when a step in the path does not exist or is not allowed.
	 */
	private VariableDataType validateSubFormOrLookupComponents(String fetVarName, CommonTree fetchFieldTree,
															   String lookupChildVar, NView fetFrmSymTable,
															   boolean fetchAll) throws Exception {
		if (fetFrmSymTable == null || !fetFrmSymTable.hasNViewComp(fetVarName)) {
			throw new PopulateException("valNotFetchColl",fetchFieldTree.getLine());
		}
		NViewComponent fieldDet = fetFrmSymTable.getNViewCompDetail(fetVarName);
		NViewComponent finalNViewDetail = fieldDet;
		String fieldType = getNViewCompType(fieldDet);
		CommonTree traversalTree = (CommonTree) fetchFieldTree.getChild(0);
		int traversalCount = traversalTree.getChildCount();
		// At most five path parts are allowed; six or more are rejected.
		if (traversalCount > 5){
			throw new PopulateException("lookupFieldTraversalLimt",new String[]{"Expression","5"},fetchFieldTree.getLine());
		}
		boolean isCollection=getWFSymTable().isNViewVariable(traversalTree.getText());
		boolean isCustomField = false;
		boolean isGroupField = fieldDet.isGroupField();
		HashMap<String,Object> subCompDetails = null;
		ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();
		// The first hop is resolved here only when the path does not start at "input", "old" or a
		// collection variable. For those roots, fieldDet stays the top-level component.
		if(!(traversalTree.getText().equals("input")) && !(traversalTree.getText().equals("old")) && !isCollection)
		{
			if(isGroupField){
				fieldDet = fieldDet.getGroupComponent(lookupChildVar);
				finalNViewDetail = fieldDet;
			}else {
				fetFrmSymTable = fieldDet.getRefNView();
				if (fetFrmSymTable != null) {
					loadNView(fetFrmSymTable, fetchFieldTree);
					if (valRestrictIntf != null) {
						valRestrictIntf.validateSubFieldRestriction(fieldDet, fetFrmSymTable.getNViewCompDetail(lookupChildVar), fetchFieldTree.getLine());
					}

					fieldDet = fetFrmSymTable.getNViewCompDetail(lookupChildVar);
					finalNViewDetail = fieldDet;
				}
			}
		}
		// Walks the path as adjacent pairs, so a path of n parts gives n-1 hops; for example a.b.c
		// checks (a,b) and then (b,c).
		for(int i=0;i<traversalCount-1;i++)
		{
			fetVarName=traversalTree.getChild(i).getText();
			lookupChildVar=traversalTree.getChild(i+1).getText();
			if(lookupChildVar!=null)
			{
				// A non-subform lookup in a tree of type 28 is rejected unless the workflow type
				// passes doBasedWorkflow.
				if(!fieldDet.isSubForm() && fieldDet.isLookup()  && ! OperatorConstants.doBasedWorkflow(getWorkFlowAction()) && (fetchFieldTree.getType()==28))
				{
					throw new PopulateException("lookupFieldValuesnotFet",fetVarName,fetchFieldTree.getLine());
				}
				if(!isCollection)
				{
					// Workflow type 16 rejects a path that does not start from a collection
					// variable.
					if(getWorkFlowAction() == 16)
					{
						throw new PopulateException("subformNotInAction",fetVarName,fetchFieldTree.getLine());
					}
				}
				if (valRestrictIntf != null && fetFrmSymTable != null && fetFrmSymTable.hasNViewComp(lookupChildVar)) {
					valRestrictIntf.validateSubFieldRestriction(fieldDet, fetFrmSymTable.getNViewCompDetail(lookupChildVar), fetchFieldTree.getLine());
				}

				if(!fieldDet.isCustomField()) {
					if(fieldDet.getRefNView() !=null){
						loadNView(fieldDet.getRefNView(),fetchFieldTree);
					}
					fetFrmSymTable=fieldDet.getRefNView();
					loadNView(fetFrmSymTable,fetchFieldTree);

					isGroupField = fieldDet.isGroupField();
					// loadNView skips a null form, so a non-group component without a referenced
					// form reaches this check.
					if(!isGroupField && fetFrmSymTable == null) {
						throw new PopulateException("valNotFetchColl", fetchFieldTree.getLine());
					}
					if (!fieldDet.hasNextComponent(lookupChildVar))
					{
						if(isGroupField) {
							throw new PopulateException("childFieldDoesntExistInParentField",new String[]{lookupChildVar,fetVarName}, fetchFieldTree.getLine());
						} else {
							throw new PopulateException("childFieldDoesntExistInPare", new String[]{lookupChildVar, fetVarName, fetFrmSymTable.getFormLinkName()}, fetchFieldTree.getLine(), -1, new String[]{lookupChildVar, fetFrmSymTable.getFormLinkName()}, null);
						}

					}
					fieldDet = fieldDet.getNextComponent(lookupChildVar);
					if(!fieldDet.isSubForm())
					{
						fieldType=getNViewCompType(fieldDet);
					}
				}
				else {
					// After a custom field is reached, later hops no longer move fieldDet. The
					// result type comes from the "datatype" entry that the restriction interface
					// returns.
					isCustomField = true;
					if (valRestrictIntf != null) {
						subCompDetails = valRestrictIntf.validateCustomFieldAndGetDetails(fieldDet, lookupChildVar, fetchFieldTree.getLine(), "FETCHFIELD");
					}
				}
			}
		}
		// The last path part is tried against the group field, then the current form, then the
		// custom field, then the current form again, then the referenced form. As a last try, the
		// referenced form is reloaded.
		String lastCompName = traversalTree.getChild(traversalTree.getChildCount()-1).getText();

		if (isGroupField){
			fieldType = getNViewCompType(fieldDet);
		} else if (!isCustomField && fieldDet.getNView().hasNViewComp(lastCompName)) {
			LOGGER.log(Level.SEVERE, "!CustomField ::: Form ::: {0} ::: Fields ::: {1}, {2}", new String[]{fieldDet.getNView().getFormLinkName(), fieldDet.getLinkName(), lastCompName});
			fieldType = getNViewCompType(fieldDet.getNView(), lastCompName);
			finalNViewDetail= fieldDet.getNView().getNViewCompDetail(lastCompName);
		} else if (fieldDet.isCustomField()){
			if(subCompDetails == null && valRestrictIntf != null){
				subCompDetails = valRestrictIntf.validateCustomFieldAndGetDetails(fieldDet, lastCompName, fetchFieldTree.getLine(), "FETCHFIELD");
			}
			fieldType = (String) subCompDetails.get("datatype");
		} else if (fieldDet.getNView().hasNViewComp(lastCompName)){
			LOGGER.log(Level.SEVERE, "Form ::: {0} ::: Fields ::: {1}, {2}", new String[]{fieldDet.getNView().getFormLinkName(), fieldDet.getLinkName(), lastCompName});
			fieldType = getNViewCompType(fieldDet.getNView(), lastCompName);
			finalNViewDetail = fieldDet.getNView().getNViewCompDetail(lastCompName);
		} else if (fieldDet.getRefNView().hasNViewComp(lastCompName)){
			fieldType = getNViewCompType(fieldDet.getRefNView(), lastCompName);
			finalNViewDetail = fieldDet.getRefNView().getNViewCompDetail(lastCompName);
		}
		else {
			if (fieldDet.getRefNView() != null) {
				fieldDet.getRefNView().loadNViewCompDetails();
			}
			//Check if the field exist in reference nview
			if (fieldDet.getRefNView().hasNViewComp(lastCompName)){
				fieldType = getNViewCompType(fieldDet.getRefNView(), lastCompName);
				finalNViewDetail = fieldDet.getRefNView().getNViewCompDetail(lastCompName);
			} else if (getAppBean() == null || !getAppBean().isMigration() || !lookupChildVar.equals("null")){
				throw new PopulateException("childFieldDoesntExistInPare", new String[]{lookupChildVar, fetVarName, fieldDet.getNView().getFormLinkName()}, fetchFieldTree.getLine(), -1, new String[]{lookupChildVar, fetFrmSymTable.getFormLinkName()}, null);
			}
		}

		if(fetchAll && finalNViewDetail.isARField()){
			fileError("funcNotApplicable",new String[]{"getAll",finalNViewDetail.getLinkName()},fetchFieldTree.getLine());
		}
		VariableDataType vdt =  VariableDataType.getInstance(fieldType);
		// Only group fields carry their component on the returned type.
		if(fieldDet.isGroupField()){
			vdt.setNViewComponent(fieldDet);
		}
		return vdt;
	}

	private int getWorkFlowAction()
	{
		return  getWFSymTable().getWorkFlowType();
	}

	/**
	 * Loads the component details of the given NView if they are not loaded yet.
	 * @param nviewObj refNView object of parent fetnview
	 * @param expressionTree actual formula tree
	 */
	public void loadNView(NView nviewObj, CommonTree expressionTree)
	{
		// Components are loaded only while the view is still empty. A load failure is logged and
		// reported against the expression line; it is not rethrown.
		if(nviewObj != null && nviewObj.getNViewComponents().isEmpty()) {
			try
			{
				nviewObj.loadNViewCompDetails();
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.SEVERE,"Error in loading refNView :: ",ex);
				LOGGER.log(Level.SEVERE,"Error in loading refNView :: Form Name :: {0} ",nviewObj.getFormLinkName());
				fileError("invalidColection",expressionTree.getLine());
			}
		}
	}

	/**
	 * Returns the NView object for the variable passed
	 * @param refNViewName variable name
	 * @return the NView object for the variable passed
	 * @throws Exception
	 */
	public NView getNViewObjRef(String refNViewName) throws Exception
	{
		NView refNView = getWFSymTable().getRefNView(refNViewName);

		// Falls back to the application's form for the variable's declared data type name.
		if (refNView == null){
			refNView = getAppBean().getNView(getWFSymTable().getVariableDataType(refNViewName));
		}
		return refNView;
	}

	/**
	 * Validates reading a field from a fetched record and pushes or records its type. Returns the
	 * type name, or LIST for getAll.
	 */
	private String validateCrDataObjectFieldTask(String variableName, CommonTree expressionTree,
												 Stack<VariableDataType> dataTypeStack, boolean fetchAll)
			throws Exception
	{
		throwFormulaError(expressionTree);
		NView fetFrmSymTable = validateCrDataObjectTask(expressionTree, Boolean.TRUE, variableName, dataTypeStack);
		String field = expressionTree.getChild(1).getText();
		String dataType = null;
		ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();

		// Field there ?
		if (!fetFrmSymTable.hasNViewComp(field)) {
			fileError("varNotInFrm", new String[]{field, fetFrmSymTable.getFormLinkName()},
					expressionTree.getLine());
		}

		if (valRestrictIntf != null) {
			valRestrictIntf.validateDataAccessRestriction("FETCHFIELDDATA", fetFrmSymTable, expressionTree.getLine());
		}

		NViewComponent nviewComp = fetFrmSymTable.getNViewCompDetail(field);
		if(fetchAll && valRestrictIntf != null){
			valRestrictIntf.validateRestrictNviewComponent("GETALL", nviewComp, false, expressionTree.getLine(), null);
		}
		if(fetchAll && (nviewComp.isBarCode() || nviewComp.isARField())){
			fileError("funcNotApplicable", new String[]{"getAll", nviewComp.getLinkName()}, expressionTree.getLine());
		}

		// Lookup case
		if (expressionTree.getChild(2) != null && expressionTree.getChild(2).getType() != 39) {
			if (nviewComp.isLookup() || nviewComp.isSubForm()){
				NView refNView;
				NViewComponent refNViewComp;
				refNView = nviewComp.getRefNView();
				String refComp = expressionTree.getChild(2).getText();

				// A load failure here is only logged, and validation goes on with whatever the
				// view already holds.
				try {
					refNView.loadNViewCompDetails();
				} catch (Exception ex) {
					LOGGER.log(Level.INFO, "Error in loading refNView", ex);
				}
				if (refNView.hasNViewComp(refComp) && valRestrictIntf != null) {
					valRestrictIntf.validateSubFieldRestriction(nviewComp, refNView.getNViewCompDetail(refComp), expressionTree.getLine());
				}
				// Is childfield there in refFrm ?
				refNViewComp = refNView.getNViewCompDetail(refComp);
				if (refNViewComp == null) {
					LOGGER.log(Level.SEVERE,
							"Error while fetching Component in Criteria :: Lookup :: {0}, Ref Form :: {1} Child Field ::: {2} ::: Line Number {3}",
							new Object[]{nviewComp.getLinkName(), refNView.getFormLinkName(), refComp, expressionTree.getLine()});
				} else if (valRestrictIntf != null){
					valRestrictIntf.validateRestrictNviewComponent("FETCHFIELD", refNViewComp, false, expressionTree.getLine(), null);
				}

				dataType = getNViewCompType(refNViewComp);
				if(fetchAll && refNViewComp.isARField()){
					fileError("funcNotApplicable", new String[]{ "getAll", refComp}, expressionTree.getLine());
				} else if (refNViewComp.isGroupField()){
					VariableDataType vdt =  VariableDataType.getInstance(dataType);
					if(isGroupFieldType(dataType)){
						vdt.setNViewComponent(refNViewComp);
					}
					if (dataTypeStack != null) {
						dataTypeStack.push(vdt);
					}
					// A group field returns early. Its type is never turned into LIST for getAll
					// and is never added to the workflow symbols.
					return dataType;
				}
			} else {
				fileError("fieldIsNotLookup", new String[]{field, fetFrmSymTable.getFormLinkName()},
						expressionTree.getLine());
			}
		} else {
			if (nviewComp.isGroupField()){
				dataType = nviewComp.getGroupFieldDataType();
				VariableDataType vdt =  VariableDataType.getInstance(dataType);
				if(isGroupFieldType(dataType)){
					vdt.setNViewComponent(nviewComp);
				}
				if (dataTypeStack != null) {
					dataTypeStack.push(vdt);
				}
				return dataType;
			} else{
				dataType = getNViewCompType(fetFrmSymTable, field);
			}
		}

		// getAll always yields LIST, which also keeps the result off the subform path below.
		if(fetchAll) { dataType = DataTypes.DelugeType.LIST.getDisplayType(); }

		boolean isSubForm = !fetchAll && fetFrmSymTable.getNViewCompDetail(field).isSubForm();
		if (isSubForm) {
			VariableDataType varType = VariableDataType.getInstance(dataType);
			varType.setRefNView(fetFrmSymTable.getNViewCompDetail(field).getRefNView());
			varType.setNViewComponent(fetFrmSymTable.getNViewCompDetail(field));
			// The subform type carries its referenced form and component so that later member
			// access can resolve subform fields. This path needs a non-null stack.
			dataTypeStack.push(varType);
		} else {
			addToWorkflowSymbol(expressionTree, variableName, dataType, dataTypeStack);
		}
		return dataType;
	}

	/**
	 * Works out the result type of a binary operator from the types of its two operands.
	 */
	private String validateArithmeticExpression(int operator, String lExprDataType, String rExprDataType,
												CommonTree expressionTree) throws Exception
	{
		// Group-field types count as STRING and form names count as OBJECT before the operator
		// table is consulted.
		if (isGroupFieldType(lExprDataType)){
			lExprDataType = "STRING";
		} else {
			if(getAppBean() != null && getAppBean().hasForm(lExprDataType)){
				lExprDataType = "OBJECT";
			}
		}
		if (isGroupFieldType(rExprDataType)){
			rExprDataType = "STRING";
		} else {
			if(getAppBean() != null && getAppBean().hasForm(rExprDataType)){
				rExprDataType = "OBJECT";
			}
		}

		String dataType = OperatorConstants.findExprDataType(operator, lExprDataType, rExprDataType, expressionTree);
		// When the operator table has no result and one side is NULLTYPE, the result falls back to
		// STRING instead of a mismatch error.
		if(dataType == null && (lExprDataType.equals("NULLTYPE") ||
				rExprDataType.equals("NULLTYPE")))
		{
			return "STRING";
		}

		// TIMESTAMP and BIGINT combined by operators 4 and 3 give BIGINT
		if( ((operator != 4 && operator != 3)) ||
				(! ((lExprDataType.equals("TIMESTAMP") && rExprDataType.equals("BIGINT")) ||
						(lExprDataType.equals("BIGINT") && rExprDataType.equals("TIMESTAMP")) )))
		{
			// Outside the TIMESTAMP/BIGINT case, a null result from the operator table means the
			// operand types do not fit.
			if(dataType == null)
			{
				fileError("mismatchExpType",new String[]{lExprDataType,rExprDataType,expressionTree.getText()},expressionTree.getLine(),new String[]{lExprDataType,rExprDataType,expressionTree.getText()},null);
			}
			return dataType;
		}
		else
		{
			return "BIGINT";
		}
	}

	private VariableDataType getVariableDataType(Stack<VariableDataType> dataTypeStack){
		return getVariableDataType(dataTypeStack, null);
	}

	private VariableDataType getVariableDataType(Stack<VariableDataType> dataTypeStack, NView refNView){
		// For a type that is neither a Deluge type nor a group field, the type name is a form
		// name. A reference view on the stack entry overrides the argument. If both are null, the
		// form is looked up and loaded by that name, and a failure leaves it null.
		VariableDataType dataType = dataTypeStack.peek();
		VariableDataType varType = VariableDataType.getInstance(dataType);
		if(!OperatorConstants.isDelugeType(dataType.getDataType()) && !OperatorConstants.isGroupField(dataType.getDataType())) {
			if(refNView == null && dataType.getRefNView() == null) {
				try {
					refNView = getAppBean().getNView(dataType.getDataType());
					refNView.loadNViewCompDetails();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			} else if (dataType.getRefNView() != null) {
				refNView = dataType.getRefNView();
			}
			varType.setRefNView(refNView);
		}
		return varType;
	}

}
