package com.zoho.deluge.validate;
import com.zoho.commons.db.rdbms.datatype.Time;
import com.zoho.conf.Configuration;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.engine.webhook.InvokeIntegTaskDetail;
import com.zoho.deluge.v1.core.engine.webhook.exception.WebhookException;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.external.ClientInterface;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.parser.util.OperatorConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

public class ExpressionValidator {
	private static final Logger LOGGER = Logger.getLogger(ExpressionValidator.class.getName());
	private final DelugeReferencer reference;
	/**
	 * This flag is read from configuration once per instance.
	 */
	private final boolean isCPACriteriaLimitationsEnabled = Configuration
			.getBoolean("com.zoho.cpa.criteria_restriction.enable");

	/**
	 * Checks that at least one of the target argument types can be cast from the given source types.
	 * 
	 * @throws WebhookException
	 */
	public void validateArgument(DatatypeFactory datatypeFactory, List<String> fromArgs, List<String> toArgs,
			int argType, int lineNumber) throws WebhookException {
		// validateArgument succeeds on the first target type castable from the source types. An
		// empty toArgs always throws.
		List<Class<? extends Object>> fromClasses = new ArrayList<>();
		for (String fromArgType : fromArgs) {
			fromClasses.add(datatypeFactory.getClassfromName(fromArgType));
		}
		for (String toArgType : toArgs) {
			if (datatypeFactory.hasTypecasterFrom((Collection) fromClasses, datatypeFactory.getClassfromName(toArgType))) {
				return;
			}
		}
		throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.WEBHOOK_DATATYPE_MISMATCHES,
				new String[] { "invokeurl", InvokeIntegTaskDetail.LEXER_TO_STRING.get(argType), fromArgs.toString(),
						toArgs.toString() },
				lineNumber);
	}

	/**
	 * throwFormulaError raises an error only for workflow type 25 with an app bean present,
	 * outside migration. Otherwise it does nothing.
	 */
	private void throwFormulaError(CommonTree expressionTree) {
		if (getWFSymTable().getWorkFlowType() == 25
				&& getAppBean() != null && !getAppBean().isMigration()) {
			fileError("expressionNotSupported", expressionTree.getLine());
		}
	}

	public WorkFlowSymbolTable getWFSymTable() {
		return reference.getWfSymTable();
	}

	private SymbolTable getAppBean() {
		return reference.getSymbolTable();
	}

	private ClientInterface getExternal() {
		return reference.getExternal();
	}

	public NView getFormBean() {
		return reference.getNView();
	}

	/**
	 * Every fileError overload always throws, so code after a call never runs. Callers depend on
	 * this: a barcode field reports only the barcode error, and the catch during form lookup never
	 * leaves fetFrmSymTable null.
	 */
	private void fileError(String message, int lineNo) throws PopulateException {
		throw new PopulateException(message, lineNo);
	}

	private void fileError(String message, String arg, int lineNo) throws PopulateException {
		throw new PopulateException(message, arg, lineNo);
	}

	private void fileError(String message, String[] args, int lineNo) throws PopulateException {
		throw new PopulateException(message, args, lineNo);
	}

	private void fileError(String message, String[] args, int lineNo, String[] detailMsgArgs, String[] solnArgs)
			throws PopulateException {
		throw new PopulateException(message, args, lineNo, -1, detailMsgArgs, solnArgs);
	}

	public String getNViewCompType(NView frmSymTable, String compLinkName) {
		return getNViewCompType(frmSymTable.getNViewCompDetail(compLinkName));
	}

	/**
	 * Group fields are STRING in script actions and use their group type elsewhere. Multi-select
	 * users fields are LIST. A subform yields its referenced form's link name. A Deluge-typed
	 * field keeps its own type. Any other field takes its referenced component's type.
	 */
	public String getNViewCompType(NViewComponent nviewComponent) {
		String dataType = nviewComponent.getDataType();
		if (nviewComponent.isGroupField()) {
			dataType = getWFSymTable().isScriptAction() ? "STRING"
					: nviewComponent.getGroupFieldDataType();
		} else if (nviewComponent.isMultiSelectUsersField()) {
			dataType = "LIST";
		} else if (OperatorConstants.isDelugeType(dataType) || nviewComponent.isSubForm()) {
			if (nviewComponent.isSubForm()) {
				return nviewComponent.getRefNView().getFormLinkName();
			}
		} else {
			return nviewComponent.getRefNViewCompDataType();
		}
		return dataType;
	}

	/**
	 * Resolution order matters. A literal's constant type wins, then a non-button field of the
	 * current form, then a workflow variable, then a system field. So a form field shadows a
	 * workflow variable of the same name. An unresolved name throws undefinedVariable.
	 */
	private VariableDataType getVariableDataType(CommonTree expressionTree) throws Exception {
		int expressionType = expressionTree.getType();
		String field = expressionTree.getText();
		String dataType = OperatorConstants.getConstantDataType(expressionType, expressionTree.getText());
		WorkFlowSymbolTable wfSymTable = getWFSymTable();
		NView frmSymTable = getFormBean();
		if (dataType != null) {
			return VariableDataType.getInstance(dataType);
		}
		if (frmSymTable != null && frmSymTable.hasNViewComp(field)
				&& !(frmSymTable.getNViewCompDetail(field).isButtonComponent())) {
			NViewComponent nviewComp = frmSymTable.getNViewCompDetail(field);
			ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();
			if (valRestrictIntf != null) {
				valRestrictIntf.validateRestrictNviewComponent("FETCHFIELD",
						nviewComp, nviewComp.isSubForm(), expressionTree.getLine(), null);
			}
			// In a script action, script, barcode and multi-file fields cannot be referenced,
			// except from the admin console or during migration.
			if (getWFSymTable().isScriptAction() && (nviewComp.isScriptComponent()
					|| nviewComp.isBarCode() || nviewComp.isMultiFileComponent())) {
				if (!getAppBean().isAdminConsole() && !getAppBean().isMigration()) {
					if (valRestrictIntf != null) {
						valRestrictIntf.validateRestrictNviewComponent("FORMULA", nviewComp, false,
								expressionTree.getLine(), null);
					}
					LOGGER.log(Level.SEVERE, "Formula {0} used inside formula is not supported",
							nviewComp.getLinkName());
					if (nviewComp.isBarCode()) {
						fileError("barcodeInsideFormulaError", field, expressionTree.getLine());
					}
					fileError("formulaInsideFormulaError", field, expressionTree.getLine());
				}
			}
			dataType = getNViewCompType(nviewComp);
			// Marks that the workflow reads fields of the current form.
			wfSymTable.setHasCurrentNViewVariables(Boolean.TRUE);
			VariableDataType vdt = VariableDataType.getInstance(dataType);
			// Group fields carry their component, so later checks can reach subfield names.
			if (isGroupFieldType(dataType)) {
				vdt.setNViewComponent(nviewComp);
			}
			return vdt;
		} else if (wfSymTable.hasVariable(field)) {
			return (VariableDataType) wfSymTable.getVariables().get(field);
		} else if (ConstantsUtil.isZohoField(field)) {
			// The two admin-user system fields do not mark the workflow as using system variables.
			if (!field.equalsIgnoreCase("System.adminuser") && !field.equalsIgnoreCase("System.adminuserid")) {
				wfSymTable.setHasZohoVariables(Boolean.TRUE);
			}
			return VariableDataType.getInstance(ConstantsUtil.getZohoDataType(field));
		} else if (expressionType == 809) {
			// dataType is still null here, because any non-null constant type returned earlier. A
			// quoted literal becomes TIME only when its unquoted text parses as a Deluge time.
			// Otherwise getInstance receives null.
			dataType = (Time.isValidDelugeInputTime(ConstantsUtil
					.removeQuotes(field))) ? DataTypes.DelugeType.TIME.getTypeAsString() : dataType;
			return VariableDataType.getInstance(dataType);
		}
		if (dataType == null) {
			if (frmSymTable != null && frmSymTable.isStatelessForm()) {
				LOGGER.log(Level.SEVERE, "Stateless Form :: {0} System Field :: {1}",
						new Object[]{frmSymTable.getFormLinkName(), field});
			}
			fileError("undefinedVariable", field, expressionTree.getLine());
		}
		return null;
	}

	/**
	 * Validates a fetch statement and registers its result variable. The target must be a form of
	 * the app or a form variable, and a form variable may not have criteria (node 8). An app form
	 * takes precedence over a variable of the same name.
	 */
	public NView validateCrDataObjectTask(CommonTree fetStatement, boolean mustHaveCriteria, String variableName, Stack<VariableDataType> dataTypeStack)
			throws Exception {
		throwFormulaError(fetStatement);
		CommonTree doExpr = (CommonTree) fetStatement.getChild(0);

		String fetFormLinkName = doExpr.getChild(0).getText();
		if (!getAppBean().hasForm(fetFormLinkName)) {
			if (getWFSymTable().isNViewVariable(fetFormLinkName)
					&& (doExpr.getFirstChildWithType(8) != null)) {
				fileError("formVarInFetch", fetFormLinkName, fetStatement.getLine());
			} else if (!getWFSymTable().isNViewVariable(fetFormLinkName)) {
				fileError("formNotExistInApp", fetFormLinkName, fetStatement.getLine());
			}
		}
		NView fetFrmSymTable = null;
		try {
			fetFrmSymTable = getAppBean().hasForm(fetFormLinkName) ? getAppBean().getNView(fetFormLinkName)
					: getWFSymTable().getRefNView(fetFormLinkName);
		} catch (Exception ex) {
			fileError("formNotExistInApp", fetFormLinkName, fetStatement.getLine());
		}
		// Stateless forms cannot be fetched.
		if (fetFrmSymTable.isStatelessForm()) {
			fileError("dateAccessInStateless", fetStatement.getLine());
		}
		CommonTree boolExpr = (CommonTree) doExpr.getFirstChildWithType(8);
		if (boolExpr != null) {
			String isValid = validateDataObjectCriteria(boolExpr, fetFrmSymTable);
			// Criteria must evaluate to BOOLEAN.
			if (!(isValid.equals("BOOLEAN"))) {
				fileError("properCriteria", new String[] { isValid }, fetStatement.getLine(), new String[] { isValid, "BOOLEAN" }, new String[] { "BOOLEAN" });
			}
		} else if ((boolExpr == null) && (mustHaveCriteria)) {
			fileError("provideCriteria", fetStatement.getLine());
		}
		if (fetStatement.getFirstChildWithType(39) != null) {
			validateSortAndRangeClause((CommonTree) fetStatement.getFirstChildWithType(39),
					fetFrmSymTable, (boolExpr != null));
		}
		addToWorkflowSymbol(fetStatement, variableName, fetFormLinkName, dataTypeStack);
		return fetFrmSymTable;
	}

	private void validateSortAndRangeClause(CommonTree sortRangeTree, NView fetFrmSymbolTable,
			boolean hasCriteria) throws Exception {
		CommonTree sortTree = (CommonTree) sortRangeTree.getFirstChildWithType(40);
		if (sortTree != null) {
			for (int i = 0; i < sortTree.getChildCount(); i++) {
				String srtFieldLinkName = sortTree.getChild(i).getText();
				// This is read again for each sort field.
				boolean isCPACriteriaEnabled = getExternal().isCPAFetchCriteriaEnabled();
				if (!(fetFrmSymbolTable.hasNViewComp(srtFieldLinkName))) {
					fileError("varNotInFrm", new String[] { srtFieldLinkName, fetFrmSymbolTable.getFormLinkName() },
							sortRangeTree.getLine());
				}
				NViewComponent nviewComp = fetFrmSymbolTable.getNViewCompDetail(srtFieldLinkName);
				ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
				if (validationRestrictionInterface != null) {
					validationRestrictionInterface.validateRestrictNviewComponent("SORTBY", nviewComp,
							false, sortRangeTree.getLine(), null);
				}
				// AR fields are always rejected in sort. Composite and multi-select fields are
				// rejected when either CPA flag is on, and subforms only when the per-app flag is.
				if (nviewComp.isARField()) {
					fileError("fieldRestrInSort", new String[] { "AR" }, sortRangeTree.getLine());
				} else if (isCPACriteriaEnabled || isCPACriteriaLimitationsEnabled) {
					if (nviewComp.isGroupField()) {
						fileError("fieldRestrInSort", new String[] { "composite" }, sortRangeTree.getLine());
					} else if (isCPACriteriaEnabled && nviewComp.isSubForm()) {
						fileError("fieldRestrInSort", new String[] { "subform" }, sortRangeTree.getLine());
					} else if (nviewComp.isMultiSelectComponent()) {
						fileError("fieldRestrInSort", new String[] { "multi-select" }, sortRangeTree.getLine());
					}
					// Old picklists are only logged, not rejected, and only under the config flag
					// with criteria present.
					if (!isCPACriteriaEnabled && hasCriteria && nviewComp.isOldPicklistComponent()) {
						LOGGER.log(Level.SEVERE,
								"Found usage for Old picklist in sort by of fetch records with criteria - save flow ::: CompID = {0} :: CompName = {1} :: AppID = {2}",
								new Object[]{nviewComp.getComponentID(), nviewComp.getLinkName(), reference.getSymbolTable().getAppID()});
					}
				}
			}
		}
		CommonTree rangeTree = (CommonTree) sortRangeTree.getFirstChildWithType(41);
		if (rangeTree != null) {
			CommonTree fromExpr = (CommonTree) rangeTree.getFirstChildWithType(42);
			// Range bounds are validated for errors only. The resulting types are discarded. A
			// second child is taken as the end bound.
			validateExpression((CommonTree) fromExpr.getChild(0)).getDataType();
			if (rangeTree.getChildCount() > 1) {
				CommonTree toExpr = (CommonTree) rangeTree.getChild(1);
				validateExpression((CommonTree) toExpr.getChild(0)).getDataType();
			}
		}
	}

	public HashMap<String, Object> validateFilterCriteria(CommonTree boolExprTree, NView frmSymTable)
			throws Exception {
		HashMap<String, Object> returnMap = new HashMap<String, Object>();
		// The function name is the first two children joined by a space. It is also stored under
		// "Function" when validation is skipped.
		String functionName = boolExprTree.getChild(0) + " " + boolExprTree.getChild(1);
		returnMap.put("Function", functionName);
		boolean oper = BuiltInFunctions.isValidCriteria(functionName);
		NViewComponent nviewComp = null;
		if (oper && (boolExprTree.getFirstChildWithType(33) != null)) {
			CommonTree args = (CommonTree) boolExprTree.getFirstChildWithType(33);
			CommonTree fieldVal = new CommonTree();
			CommonTree field = (CommonTree) args.getFirstChildWithType(17);
			CommonTree count = (CommonTree) args.getFirstChildWithType(141);
			if (field != null) {
				String foundDataType = null;
				if (field.getChild(0) != null) {
					if ((field.getChild(0).getType() == 28)
							|| (field.getChild(0).getType() == 191)) {
						CommonTree fieldTree = (CommonTree) field.getChild(0).getChild(0);
						foundDataType = getLookupFieldDataType(fieldTree, frmSymTable, getAppBean());
						nviewComp = frmSymTable.getNViewCompDetail(fieldTree.getText());
						String text = fieldTree.getChild(0).getText();
						nviewComp = (nviewComp != null ? nviewComp.getNextComponent(text): null);
					} else {
						String text = field.getChild(0).getText();
						if (frmSymTable.hasNViewComp(text)) {
							foundDataType = getNViewCompType(frmSymTable, text);
							nviewComp = frmSymTable.getNViewCompDetail(text);
						} else {
							foundDataType = getLookupFieldDataType((CommonTree) field.getChild(0), frmSymTable,
									getAppBean());
						}
					}
					fieldVal = (CommonTree) field.getChild(0);
				} else {
					// When no field is given, the criterion defaults to the form's Added_Time
					// field.
					fieldVal = new CommonTree(
							new CommonToken(810, "Added_Time"));
					nviewComp = frmSymTable.getNViewCompDetail("Added_Time");
					foundDataType = getNViewCompType(nviewComp);
				}
				// This rewrites the parse tree in place, so later stages see the resolved field
				// node, or the synthetic Added_Time node, as argument 0.
				args.setChild(0, fieldVal);
				returnMap.put("DataType", foundDataType);
			}
			ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
			if (validationRestrictionInterface != null) {
				validationRestrictionInterface.validateRestrictNviewComponent("CRITERIA", nviewComp,
						false, boolExprTree.getLine(), null);
			}
			if (count != null) {
				validateExpression((CommonTree) count.getChild(0)).getDataType();
				fieldVal = (CommonTree) count.getChild(0);
				// The count expression replaces argument 1 only after it validates.
				args.setChild(1, fieldVal);
			}
			getWFSymTable().setHasZohoVariables(Boolean.TRUE);
		}
		// Component may be null: no field given, a lookup path with no next component, or criteria
		// that are not valid.
		returnMap.put("Component", nviewComp);
		return returnMap;
	}

	public void validateLeftTraversalLimit(CommonTree boolExprTree, NView frmSymTable) throws Exception {
		CommonTree leftExprTree = (CommonTree) boolExprTree.getChild(0);
		// At most two path segments are allowed. With exactly two, the first must be a subform or
		// lookup, and the second must be a group or users field. Deeper paths always fail with the
		// limit "2".
		if (leftExprTree.getChild(0).getChildCount() > 1) {
			if (leftExprTree.getChild(0).getChildCount() == 2) {
				CommonTree field1Tree = (CommonTree) leftExprTree.getChild(0);
				NViewComponent field1Comp = frmSymTable.hasNViewComp(field1Tree.toString()) ? frmSymTable.getNViewCompDetail(field1Tree.toString()) : null;
				ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
				if(validationRestrictionInterface != null) {
					validationRestrictionInterface.validateRestrictNviewComponent("CRITERIA", field1Comp, false, boolExprTree.getLine(), null);
				}
				// A first segment missing from the form passes here unchecked, after the
				// restriction check has received null.
				if (field1Comp != null) {
					if(field1Comp.isSubForm() || field1Comp.isLookup()) {
						NView refNView = field1Comp.getRefNView();
						loadNView(refNView,boolExprTree);
						String field2Name = field1Tree.getChild(0).getText();
						String subFieldName = field1Tree.getChild(1).getText();
						NViewComponent nViewComp = refNView.getNViewCompDetail(field2Name);
						if (nViewComp.isGroupField()) {
							validateGroupComp(nViewComp, subFieldName,boolExprTree.getLine());
						} else if(nViewComp.isUsersField()) {
							ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();
							if (valRestrictIntf != null) {
								valRestrictIntf.validateCustomField(nViewComp, subFieldName,boolExprTree.getLine(), "CRITERIA");
							}
						} else {
							fileError("lookupFieldTraversalLimt", new String[] { "Criteria", "2" },
									boolExprTree.getLine());
						}
					} else {
						fileError("lookupFieldTraversalLimt", new String[] { "Criteria", "2" },
								boolExprTree.getLine());
					}
				}
			} else {
				fileError("lookupFieldTraversalLimt", new String[] { "Criteria", "2" }, boolExprTree.getLine());
			}
		}
	}

	/*
	 * This method is used to validate Function Based Criteria
	 */
	public HashMap<String, Object> validateFunctionBasedCriteria(CommonTree expr, NView frmSymTable)
			throws Exception {
		HashMap<String, Object> returnMap = new HashMap<String, Object>();
		if (expr.getType() == 29) {
			// Unwrap the outer node to reach the function node.
			expr = (CommonTree) expr.getChild(0);
		}
		String functionName = expr.getText();
		returnMap.put("Function", functionName);

		// matches is always rejected. notContains is rejected only when the app has CPA fetch
		// criteria enabled.
		if (functionName.equalsIgnoreCase("matches")) {
			throw new PopulateException("errorOnFetchCriteria", new String[] { functionName }, expr.getLine());
		} else if (getExternal().isCPAFetchCriteriaEnabled() && functionName.equalsIgnoreCase("notContains")) {
			throw new PopulateException("funcRestrOnFetchCriteria", new String[] { functionName }, expr.getLine());
		}
		CommonTree variableTree = (CommonTree) expr.getChild(0);
		String variableName = null;
		String variableDataType = null;
		String returnType = null;
		NViewComponent nviewComp = null;
		// Empty node of type 31: the field is passed as the first argument. Removing the empty
		// node leaves the argument node (33) to supply the field.
		if ((variableTree.getType() == 31) && (variableTree.getChildCount() == 0)) {
			expr.deleteChild(0);
			variableTree = (CommonTree) expr.getFirstChildWithType(33);
			if (variableTree.getChild(0).getType() == 28) {
				variableDataType = getLookupFieldDataType((CommonTree) variableTree.getChild(0).getChild(0),
						frmSymTable, getAppBean());
			} else {
				String text = variableTree.getChild(0).getText();
				if (frmSymTable.hasNViewComp(text)) {
					nviewComp = frmSymTable.getNViewCompDetail(text);
					variableDataType = getNViewCompType(nviewComp);
				} else {
					variableDataType = getLookupFieldDataType((CommonTree) variableTree.getChild(0),
							frmSymTable, getAppBean());
				}
			}
			ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
			if (validationRestrictionInterface != null) {
				validationRestrictionInterface.validateRestrictNviewComponent("CRITERIA", nviewComp, false,
						expr.getLine(), null);
			}
			// Link fields allow only certain operators. AR fields and other link fields report
			// different errors.
			if ((nviewComp != null) && (nviewComp.isLinkField())
					&& !RestrictionUtil.isOprAllowedForField(nviewComp, functionName)) {
				if (nviewComp.isARField()) {
					throw new PopulateException("oprInARFieldCritRestr", new String[] { nviewComp.getLinkName(), functionName }, expr.getLine());
				} else {
					throw new PopulateException("oprInBluePrintCritRestr", new String[] { nviewComp.getLinkName(), functionName }, expr.getLine());
				}
			}
			returnType = validateStaticFunction(expr.getText(), expr, variableDataType);
			returnMap.put("DataType", returnType);
		} else if ((((variableTree.getType() == 31)
				&& (variableTree.getChildCount() > 0)) || (variableTree.getType() != 33))) {
			variableName = variableTree.getText();
			HashMap<String, Object> resultMap = validateLeftExpression(variableTree, frmSymTable);
			CommonTree argTree = (CommonTree) expr.getFirstChildWithType(33);
			int listCount = 0;
			// listCount is the number of items in a list literal given as the first argument, for
			// example 3 for a three-item list. It stays 0 for any other argument.
			if ((argTree != null) && (argTree.getChild(0).getType() == 11)) {
				listCount = argTree.getFirstChildWithType(11).getChildCount();
			}
			nviewComp = (NViewComponent) resultMap.get("Component");
			if ((nviewComp != null) && (nviewComp.isLinkField())
					&& !RestrictionUtil.isOprAllowedForField(nviewComp, functionName)) {
				if (nviewComp.isARField()) {
					throw new PopulateException("oprInARFieldCritRestr", new String[] { nviewComp.getLinkName(), functionName }, expr.getLine());
				} else {
					throw new PopulateException("oprInBluePrintCritRestr", new String[] { nviewComp.getLinkName(), functionName }, expr.getLine());
				}
			}
			if (isCPACriteriaLimitationsEnabled && nviewComp != null) {
				// With the config flag on, a multi-select field with contains may be given only
				// one value. listCount 2 or more is rejected.
				if ((nviewComp.isMultiSelectComponent() || nviewComp.isMultiSelectUsersField())
						&& functionName.equalsIgnoreCase("contains") && listCount > 1) {
					throw new PopulateException("mswithContainsInFetchFieldCritRestr", new String[] {}, expr.getLine());
				}
			}
			returnType = validateBasicBuiltInFunctions(expr, variableName, (String) resultMap.get("DataType"),
					new Stack<VariableDataType>());
			returnMap.put("DataType", returnType);
		}
		returnMap.put("Component", nviewComp);
		return returnMap;
	}

}
