package com.zoho.deluge.validate;
import com.zoho.conf.Configuration;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.util.OperatorConstants;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

/**
 * Resolves the left and right sides of criteria against NView symbol tables, returns their data
 * types and marks the referenced components as used.
 */
public class ExpressionValidator {

	private static final Logger LOGGER = Logger.getLogger(ExpressionValidator.class.getName());
	
	/**
	 * Read once per instance, so a later configuration change does not affect an existing
	 * validator.
	 */
	private final boolean isCPACriteriaLimitationsEnabled = Configuration.getBoolean("com.zoho.cpa.criteria_restriction.enable");

	private final DelugeReferencer reference;
	/**
	 * The map holds "DataType" and, when a component was resolved, "Component". It is empty for
	 * tree shapes not matched below. The tree itself may be rewritten.
	 */
	public HashMap<String,Object> validateLeftExpression(CommonTree leftExprTree, NView frmSymTable) throws Exception
	{
		HashMap<String,Object> returnMap = new HashMap<String,Object>();
		ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();
		if (leftExprTree.getChildCount() <= 0 ) { // single value in LHS.
			String fieldName = leftExprTree.getText(); //fieldName
			if (frmSymTable.hasNViewComp(fieldName)) {
				if(valRestrictIntf != null) {
					valRestrictIntf.validateRestrictNviewComponent("CRITERIA",frmSymTable.getNViewCompDetail(fieldName),false, leftExprTree.getLine(),null);
				}
				frmSymTable.markNViewComponentUsed(fieldName);
				String dataType = getNViewCompType(frmSymTable, fieldName);
				returnMap.put("Component", frmSymTable.getNViewCompDetail(fieldName));
				returnMap.put("DataType", dataType);
			} else { //field Value is not a field in the nview form
				LOGGER.log(Level.SEVERE, "Found case for single field in LHS without component :::: field name - {0} tree - {1}", new Object[]{fieldName,leftExprTree});
				// This can rewrite the parent's first child into a lookup.field node when the name
				// is found in a lookup-referenced form.
				String dataType = getLookupFieldDataType(leftExprTree, frmSymTable, getAppBean());
				returnMap.put("DataType", dataType);
			}
		} else if (leftExprTree.getChildCount() == 1) { // LHS
			CommonTree expr = (CommonTree) leftExprTree.getChild(0);

			if(expr.getChildCount() <= 0){ //Single Value in LHS
				String fieldName = expr.getText();

				if (frmSymTable.hasNViewComp(fieldName)) {
					if(valRestrictIntf != null) {
						valRestrictIntf.validateRestrictNviewComponent("CRITERIA",frmSymTable.getNViewCompDetail(fieldName),false, leftExprTree.getLine(),null);
					}
					frmSymTable.markNViewComponentUsed(fieldName);
					String dataType = getNViewCompType(frmSymTable, fieldName);
					returnMap.put("Component", frmSymTable.getNViewCompDetail(fieldName));
					returnMap.put("DataType", dataType);
				} else { //field Value is not a field in the nview form
					LOGGER.log(Level.SEVERE, "Found case for single field with built in function in LHS without component :::: field name - {0} tree - {1}", new Object[]{fieldName,leftExprTree});
					String dataType = getLookupFieldDataType(leftExprTree, frmSymTable, getAppBean());
					returnMap.put("DataType", dataType);
				}
			} else if(expr.getChildCount() == 1 || leftExprTree.getType() == 191 || leftExprTree.getType() == 28){

				String fieldLinkName = expr.getText();
				String childLinkName = expr.getChild(0).getText();

				if (!frmSymTable.hasNViewComp(fieldLinkName)) {
					fileError("fieldNotExistInForm", new String[]{fieldLinkName,frmSymTable.getFormLinkName()}, expr.getLine());
				}
				NViewComponent nviewComp = frmSymTable.getNViewCompDetail(fieldLinkName);
				// Captured before nviewComp is reassigned below, so the restriction check at the
				// end still sees whether the top-level field was a subform.
				boolean isSubFormChild = nviewComp.isSubForm();

				if(nviewComp.isCustomField() && nviewComp.isSystemLookup()) {
					return validateAndReturnUserSubComp(valRestrictIntf, nviewComp, childLinkName, expr.getLine());
				}

				if(!nviewComp.isSubForm() && !nviewComp.isLookup() && (childLinkName != null && !nviewComp.isGroupField())) {
					fileError("fieldIsNotLookup", fieldLinkName,expr.getLine());
				}

				NView refFrmSymTable = nviewComp.isGroupField() ? nviewComp.getNView() : nviewComp.getRefNView();
				// Referenced form components are loaded only when none are present yet, so the
				// child lookups below can find them.
				if(refFrmSymTable.getNViewComponents().isEmpty()){
					refFrmSymTable.loadNViewCompDetails();
				}

				// For a path like field.sub.child, this steps one level down so the checks below
				// run against the middle component.
				if(expr.getChildCount() == 2){
					nviewComp = nviewComp.getNextComponent(childLinkName);
					refFrmSymTable = nviewComp.getRefNView();
					childLinkName = expr.getChild(1).getText();
				}

				// Repeated after stepping a level, so a system-lookup custom field reached through
				// the middle segment also returns via the user sub-component path.
				if(nviewComp.isCustomField() && nviewComp.isSystemLookup()) {
					return validateAndReturnUserSubComp(valRestrictIntf, nviewComp, childLinkName, expr.getLine());
				}

				if(!nviewComp.hasNextComponent(childLinkName)){
					if (nviewComp.isGroupField()){
						fileError("childFieldDoesntExistInParentField", new String[]{childLinkName, fieldLinkName}, expr.getLine());
					}else{
						fileError("childFieldDoesntExistInPare", new String[]{childLinkName, fieldLinkName, refFrmSymTable.getFormLinkName()}, expr.getLine(),
								new String[]{childLinkName, refFrmSymTable.getFormLinkName()}, null);
					}
				}

				// The multi-select restriction applies when either the configuration flag or the
				// external setting is on. It never applies in the admin console.
				if((isCPACriteriaLimitationsEnabled || getExternal().isCPAFetchCriteriaEnabled()) && nviewComp.isMultiSelectComponent() && (refFrmSymTable.getNViewCompDetail(childLinkName).isMultiSelectComponent() || refFrmSymTable.getNViewCompDetail(childLinkName).isMultiFileComponent()) && !getAppBean().isAdminConsole()) {
					fileError("criMultiSelectREstrict", new String[]{}, expr.getLine());
				}

				nviewComp = nviewComp.getNextComponent(childLinkName);

				if(valRestrictIntf != null) {
					valRestrictIntf.validateRestrictNviewComponent("CRITERIA",nviewComp, isSubFormChild, expr.getLine(),null);
				}

				returnMap.put("Component", nviewComp);
				returnMap.put("DataType", getNViewCompType(nviewComp));

			} else {
				validateCrDataObjectCrit(expr,frmSymTable);
			}
		} else if(leftExprTree.getChildCount() == 2 && leftExprTree.getType() == 31 ) {
			// Type 28 matches the parent-type check in the single-child branch, which the
			// recursive call relies on.
			CommonTree fetFieldTree = new CommonTree(new CommonToken(28, "FETCHFIELD"));
			CommonTree refFieldTree = new CommonTree(new CommonToken(810, leftExprTree.getChild(0).getText()));
			
			CommonTree nameSpaceTree = (CommonTree) leftExprTree.getChild(1);
			
			// If the namespace node has no children, refFieldTree stays a leaf and the recursion
			// treats "a" as a single field.
			if(nameSpaceTree.getChildCount() > 0) {
				
				if(nameSpaceTree.getChild(0).getText().contains(".")) {
					// Splits on a literal dot, so each segment becomes its own child. For example,
					// "b.c" gives the two children b and c, in that order.
					String childs[] = (nameSpaceTree.getChild(0).getText().split("\\."));
					for(String child : childs) {
						refFieldTree.addChild(new CommonTree(new CommonToken(810, child)));
					}
				} else {
					refFieldTree.addChild(new CommonTree(new CommonToken(810, nameSpaceTree.getChild(0).getText())));
				}
			}
			
			fetFieldTree.addChild(refFieldTree);
			
			// replace the original node in its parent with the rebuilt fetch field tree
			CommonTree parentTree = (CommonTree)leftExprTree.getParent();
			// leftExprTree must have a parent here, or getParent() returns null and this throws.
			// Swapping the node in place means the caller's tree keeps the rebuilt fetch field
			// shape after this call returns.
			parentTree.setChild(leftExprTree.getChildIndex(), fetFieldTree);
			
			// The rebuilt node has type 28 and one child, so the recursion always takes the
			// single-child branch. For example, "a" with namespace "b.c" becomes FETCHFIELD(a(b,
			// c)) and resolves through the two-level path below.
			return validateLeftExpression(fetFieldTree, frmSymTable);
		}
		return returnMap;
	}

	/**
	 * Returns the data type as a string, or null when the reference cannot be resolved.
	 */
	public String validateRightExpression(CommonTree boolExprTree, NView frmSymTable) throws Exception
	{
		if(boolExprTree.getChildCount() <= 0) {
			String fieldName = boolExprTree.getText();
			if (frmSymTable.hasNViewComp(fieldName)) {
				frmSymTable.markNViewComponentUsed(fieldName);
				this.getWFSymTable().setHasCurrentNViewVariables(Boolean.TRUE);
				String datatype = getNViewCompType(frmSymTable, fieldName);
				return datatype;
			} else if(fieldName.toUpperCase().contains("THISAPP.VARIABLES")){
				// Quotes are removed before splitting, so quoted segments are looked up without
				// them.
				fieldName = fieldName.replaceAll("\"", "");
				String groupName = "$default";
				int variableIndex = 2;
				String[] data = fieldName.split("\\.");
				// "thisapp.variables.g.v" has 4 segments, so the group is g and the variable is
				// data[3]. "thisapp.variables.v" has 3 segments, so the group stays $default and
				// the variable is data[2]. Fewer than 3 segments makes the index below fail.
				if(data.length == 4){
					groupName = data[variableIndex];
					variableIndex++;
				}
				String variableName = data[variableIndex];
				if(reference.getSpecialVariableFactory()!= null && reference.getSpecialVariableFactory().hasSpecialVariable("THISAPP.VARIABLES", groupName, variableName)){
					SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable("THISAPP.VARIABLES",groupName, variableName);
					if(variable.getSpecialDatatType().equals(DataTypes.DelugeType.COLLECTION)) {
						fileError("specialVariableTypeCollectionNotAllowedInCriteriaError",new String[] {"Application Variable"},boolExprTree.getLine());
					}
					return variable.getSpecialDatatType().getDisplayType();
				} else {
					boolean isDefaultGroup = groupName == "$default";
					boolean isGroupExists = reference.getSpecialVariableFactory()!= null && reference.getSpecialVariableFactory().hasGroup(groupName);
					// The error depends on the group: the default group reports a missing
					// variable, and a named group reports either a missing group or a missing
					// variable within an existing group.
					String messageKey = isDefaultGroup ? "specialVariableNotExistsError" : (!isGroupExists ? "specialVariableGroupNotExistsError" : "specialVariableGroupExistsAndVariableNotExistsError") ;
					fileError(messageKey,new String[] {"Application Variable",variableName,groupName},boolExprTree.getLine());
				}
			}
		} else if(boolExprTree.getChildCount() == 1){
			CommonTree expr = (CommonTree) boolExprTree.getChild(0);
			if(expr.getChildCount() <= 0){
				String fieldName = expr.getText();
				if (frmSymTable.hasNViewComp(fieldName)) {
					this.getWFSymTable().setHasCurrentNViewVariables(Boolean.TRUE);
					frmSymTable.markNViewComponentUsed(fieldName);
					return getNViewCompType(frmSymTable, fieldName);
				} else { //field Value is not a field in the nview form
					return getLookupFieldDataType(boolExprTree, frmSymTable, getAppBean());
				}
			} else if(boolExprTree.getType() == 29){
				Stack<VariableDataType> dType = new Stack<VariableDataType>();
				validateFunction(expr, false, null, dType);
				// After validateFunction, the top of the stack is taken as the function's result
				// type.
				return dType.pop().getDataType();
			} else if((expr.getChildCount() == 1 || expr.getType() == 424) && ((reference.getSpecialVariableFactory()!=null) && (reference.getSpecialVariableFactory().hasSpecialVariable(expr.getText(), null, expr.getChild(0).getText())))){
				SpecialVariable var = reference.getSpecialVariableFactory().getSpecialVariable(expr.getText(), null, expr.getChild(0).getText());
				return var.getSpecialDatatType().getTypeAsString();
			} else if (expr.getType() != 424 || getFormBean() == null || getFormBean().hasNViewComp(expr.getChild(0).getText())){
				if (expr.getChildCount() != 1 && expr.getType() != 424 && boolExprTree.getType() != 191 && boolExprTree.getType() != 28) {
					return validateCrDataObjectCrit(expr, frmSymTable);
				}
				String fieldLinkName = expr.getText();
				String childLinkName = expr.getChild(0).getText();

				if(expr.getType() == 424) {
					ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();
					// In a custom workflow, the child must be a declared workflow variable.
					if (RestrictionUtil.isCustomWorkflow(getWorkFlowAction()) && !this.getWFSymTable().hasVariable(childLinkName)){
						fileError("undefinedVariable", childLinkName, boolExprTree.getLine());
					} else if(expr.getChildCount() == 1) {
						this.getWFSymTable().setHasCurrentNViewVariables(Boolean.TRUE);
						if(getFormBean() != null) {
							if(valRestrictIntf != null) {
								valRestrictIntf.validateRestrictNviewComponent("CRITERIA",getFormBean().getNViewCompDetail(childLinkName),false, expr.getLine(),null);
							}
							return getNViewCompType(getFormBean(), childLinkName);
						} else {
							return this.getWFSymTable().getVariableDataType(childLinkName);
						}
					} else if(expr.getChildCount() == 2) {
						this.getWFSymTable().setHasCurrentNViewVariables(Boolean.TRUE);
						fieldLinkName = childLinkName;
						childLinkName = expr.getChild(1).getText();
						if(valRestrictIntf != null) {
							valRestrictIntf.validateSubFieldRestriction(getFormBean().getNViewCompDetail(fieldLinkName),getFormBean().getNViewCompDetail(childLinkName),expr.getLine());
						}
						// With two children, the lookup below runs against the form bean instead
						// of the table passed in.
						frmSymTable = getFormBean();
					} else {
						return validateCriteria(expr.parent);
					}
				}

				if(frmSymTable.hasNViewComp(fieldLinkName)) {
					NViewComponent nviewComp = frmSymTable.getNViewCompDetail(fieldLinkName);
					if (!nviewComp.isSubForm() && !nviewComp.isLookup() && !nviewComp.isGroupField() && childLinkName != null){
						// On the right side, unresolvable references return null instead of filing
						// an error.
						return null;
					}

					NView refFrmSymTable = nviewComp.isGroupField() ? nviewComp.getNView() : nviewComp.getRefNView();

					if(refFrmSymTable.getNViewComponents().isEmpty()){
						refFrmSymTable.loadNViewCompDetails();
					}

					if (!nviewComp.hasNextComponent(childLinkName)){
						return null;
					}
					return getNViewCompType(nviewComp.getNextComponent(childLinkName));
				} else {
					return null;
				}
			} else {
				fileError("fieldNotExistInForm", new String[] {expr.getChild(0).getText()},expr.getLine());
			}
		} else {
			String rExprDataType = validateExpression(boolExprTree).getDataType();
			return rExprDataType;
		}
		return null;
	}

	private String validateExprOperator(NViewComponent nviewComp, String oprName, String lExprDataType, String rExprDataType, int lineNumber, CommonTree boolExprTree,boolean isTypeValidationNeeded) {
		if(oprName!=null && nviewComp!=null){
			ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
			if(validationRestrictionInterface != null) {
				validationRestrictionInterface.validateCriteriaOperator(nviewComp,oprName,lineNumber);
			}
		}
		// Encrypted fields allow only =, ==, != and isEmpty. isEmpty is matched case-insensitively
		// and the others exactly.
		if(oprName!=null && nviewComp!=null && nviewComp.getIsEncrypted() && !oprName.equals("=") && !oprName.equals("==") && !oprName.equals("!=") && !oprName.equalsIgnoreCase("isEmpty")){
			throw new PopulateException("oprInCritRestr" , new String[] {oprName,nviewComp.getLinkName()},lineNumber);
		}
		
		// Link fields that reject the operator get a separate message key when they are AR fields.
		if (oprName!=null && nviewComp!=null && nviewComp.isLinkField() && !RestrictionUtil.isOprAllowedForField(nviewComp, oprName)) {
			if(nviewComp.isARField()) {
				throw new PopulateException("oprInARFieldCritRestr" , new String[] {nviewComp.getLinkName() ,oprName}, lineNumber);
			}
			throw new PopulateException("oprInBluePrintCritRestr" , new String[] {nviewComp.getLinkName() ,oprName}, lineNumber);
		}
		
		if(isTypeValidationNeeded)
		{
			int operator = boolExprTree.getType();
			// Tokens 752 and 753 give BOOLEAN without comparing operand types. validateCriteria
			// treats these same tokens as joining two criteria.
			if (operator == 752 
					|| operator == 753){
				return "BOOLEAN";
			}
			
			if (!isGroupFieldType(lExprDataType) && !isGroupFieldType(rExprDataType)) {
				return isValidCriteriaExpression(boolExprTree, lExprDataType, rExprDataType, operator);
			} else {
				return checkForGroupFieldType(boolExprTree, lExprDataType, rExprDataType, true);
			}
		}
		else {
			return "BOOLEAN";
		}
	}
	
	private String checkForGroupFieldType(CommonTree expressionTree, String lExprDataType, String rExprDataType, boolean isFetchTask) {
		expressionTree.getText();
		String taskName = isFetchTask ? "FETCH" : "IF";
		String criteriaOrCondition = isFetchTask ? "Criteria" : "Condition";
		// Equal types, or NULLTYPE on either side, pass without error.
		if ((isGroupFieldType(lExprDataType) || isGroupFieldType(rExprDataType)) && !rExprDataType.equals(lExprDataType) && !rExprDataType.equals("NULLTYPE") && !lExprDataType.equals("NULLTYPE")  ) {
			if (isGroupFieldType(lExprDataType)) {
				// The suggested subfield is first_name for Name Field and address_line_1 for any
				// other group type.
				fileError("groupFieldStringError", new String[] { criteriaOrCondition, taskName, lExprDataType, rExprDataType, lExprDataType.equals("Name Field") ? "NameField.first_name" : "AddressField.address_line_1" }, expressionTree.getLine());
			}
			fileError("groupFieldStringError", new String[] { criteriaOrCondition, taskName, rExprDataType, lExprDataType, rExprDataType.equals("Name Field") ? "NameField.first_name" : "AddressField.address_line_1" }, expressionTree.getLine());
		}
		return "BOOLEAN";
	}

	private String getLookupFieldDataType(CommonTree fieldTree, NView frmSymTable, SymbolTable symTable) throws Exception {
		String fieldLinkName = fieldTree.getText();
		String childLinkName = null;
		if(fieldTree.getChildCount() > 0) {
			childLinkName = fieldTree.getChild(0).getText();
		}
		if (frmSymTable.hasNViewComp(fieldLinkName)) {
			NViewComponent fieldDetail = frmSymTable.getNViewCompDetail(fieldLinkName);
			if(childLinkName != null){
				if(!fieldDetail.isLookup() && !fieldDetail.isSubForm()){
					fileError("fieldIsNotLookup",fieldLinkName,fieldTree.getLine());
				}

				String lkpRefNView = fieldDetail.getRefNViewName();
				NView lkpFrmSymTable = fieldDetail.getRefNView();
				loadNView(lkpFrmSymTable, fieldTree);

				if (lkpFrmSymTable.hasNViewComp(childLinkName)) {
					NViewComponent lkpFieldDetail = lkpFrmSymTable.getNViewCompDetail(childLinkName);
					frmSymTable.markNViewComponentUsed(fieldLinkName);
					String dataType = lkpFieldDetail.getDataType();
					if(!(OperatorConstants.isDelugeType(dataType))){
						dataType = lkpFieldDetail.getRefNViewCompDataType();
					}
					return dataType;
				}
				fileError("fieldNotExistInParentForm", new String[]{childLinkName, fieldLinkName, lkpRefNView}, fieldTree.getLine());
			}
			frmSymTable.markNViewComponentUsed(fieldLinkName);
			String dataType = fieldDetail.getDataType();
			if(!(OperatorConstants.isDelugeType(dataType))){
				return fieldDetail.getRefNViewCompDataType();
			}
			return dataType;
		} else {
			if(childLinkName == null) {
				// look for the field in the forms referred by the lookup fields
				List<String> lookupFields = frmSymTable.getLookupFieldDetails();
				// The first lookup field whose referenced form has the name wins, so the order of
				// getLookupFieldDetails decides ambiguous names.
				for (int lookupCnt=0; lookupCnt< lookupFields.size(); lookupCnt++){

					String fieldName = lookupFields.get(lookupCnt);
					NViewComponent nviewComp = frmSymTable.getNViewCompDetail(fieldName);
					if(nviewComp.isSelectComponent() && nviewComp.isLookup()){
						NView fetSym = symTable.getNView(nviewComp.getRefNViewName());
						if (fetSym.hasNViewComp(fieldLinkName)) {
							CommonTree lkp = new CommonTree(new CommonToken(810, nviewComp.getLinkName()));
							lkp.addChild(new CommonTree(new CommonToken(810, fieldLinkName)));
							// Child 0 of the parent is replaced with a lookup.field node, whatever
							// index fieldTree itself holds. Later stages then see the qualified
							// path instead of the bare name.
							fieldTree.parent.setChild(0, lkp);
							frmSymTable.markNViewComponentUsed(nviewComp.getLinkName());
							frmSymTable.markNViewComponentUsed(fieldLinkName);
							String dataType = fetSym.getNViewCompDataType(fieldLinkName);
							if(!(OperatorConstants.isDelugeType(dataType))){
								dataType = fetSym.getNViewCompDetail(fieldLinkName).getRefNViewCompDataType();
							}
							return dataType;
						}
					}
				}
				fileError("varNotInFrm", new String[]{fieldLinkName, frmSymTable.getFormLinkName()}, fieldTree.getLine());
			}

		}
		// A dotted name whose parent field is not in the form returns null here without filing an
		// error.
		return null;
	}

	public String validateCriteria(CommonTree childTree) throws Exception
	{
		if ( childTree.getChildCount() <= 0) {
			return validateExpression(childTree).getDataType();
		}else if (childTree.getChildCount() == 1){
			int operator = childTree.getType();
			// These single-child token types are unwrapped, and only their child is validated. Any
			// other single-child node is validated as an expression.
			if(operator == 807 
					|| operator == 766
					|| operator == 354
					|| operator == 749
					|| operator == 85 
					|| operator == 86  
					|| operator == 754 ) {
				return validateCriteria((CommonTree) childTree.getChild(0));
			} else {
				return validateExpression(childTree).getDataType();
			}
		} else if(childTree.getChildCount() == 2 && (childTree.getType() == 753 || childTree.getType() == 752)){
			validateCriteria((CommonTree) childTree.getChild(0));
			validateCriteria((CommonTree) childTree.getChild(1));
			return "BOOLEAN";
		} else if(childTree.getType() == 48 || childTree.getType() == 191){
			return validateExpression(childTree).getDataType();
		} else if(childTree.getChildCount() > 1) {
			String lExprDataType =validateExpression((CommonTree) childTree.getChild(0)).getDataType();
			String rExprDataType =validateExpression((CommonTree) childTree.getChild(1)).getDataType();
			int operator = childTree.getType();
			return isValidCriteriaExpression(childTree, lExprDataType, rExprDataType, operator);
		} 
		return null;
	}

	
	/**
	 * The match is exact and case-sensitive, and null gives false.
	 */
	private boolean isGroupFieldType(String dataType) {
		return "Name Field".equals(dataType) || "Address Field".equals(dataType);
	}
}
