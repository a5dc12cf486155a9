/*
 * Checks and renders one assignment statement of the form target.field = expression, read from an
 * ANTLR parse tree. validateUpdateField does the checking. It branches on the left-hand variable
 * name (ROW, INPUT, THIS.VARIABLES, a field of the current form, or a record or group-typed
 * variable) and throws PopulateException for a target that may not be updated or a value of the
 * wrong type. Along the way it may add variables to the workflow symbol table. getSyntax fills
 * placeholder maps for either the update template or the set-variable template, and getJSON builds
 * the visual-builder description after running the same validation. generateScriptfromJSON turns
 * that JSON back into set-variable text.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.generator.MetaDataTemplateByID;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.deluge.validate.ExpressionValidator;
import com.zoho.deluge.validate.ValidationRestrictionInterface;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.VariableDataTypeClone;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.parser.util.OperatorConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

/**
 * Holds no state beyond the logger; the referencer and statement tree go to the superclass, and
 * every lookup goes through the symbol table and helpers reached from it.
 */
public class UpdateStatementValidator extends StatementValidatorImpl {
	private static final Logger LOGGER = Logger.getLogger(UpdateStatementValidator.class.getName());

	public UpdateStatementValidator(DelugeReferencer manager, CommonTree statementTree) {
		super(manager,statementTree);
	}

	/**
	 * An update produces no value, so callers get only the side effects of validateUpdateField: an
	 * exception for any rejected target or value, and possibly new symbol-table entries.
	 */
	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		validateUpdateField(statementTree);
		return null;
	}

	/**
	 * Child 0 of the statement node is the fetch-field node (left side plus value), which is what
	 * the analyzer consumes.
	 */
	@Override
	public DelugeStatement analyze(CommonTree statementTree) throws Exception {
		return getExpressionAnalyzer().analyzeUpdateStatement((CommonTree) statementTree.getChild(0));
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) throws Exception {
		return getExpressionAnalyzer().analyzeUpdateStatementForExpr((CommonTree) statementTree.getChild(0));
	}

	/**
	 * Fixed statement-type code for this validator; it is returned as is and never computed.
	 */
	@Override
	public int getType() {
		return 455;
	}

	/**
	 * Tree shape used throughout: statement → fetch-field node, whose child 0 wraps the variable
	 * node and whose child 1 is the value expression. The variable node's children are the field
	 * link name and an optional sub-field name.
	 */
	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) {
		HashMap<String, Object> updateMap = getStatementDetContainer(tabSpace);
		CommonTree fetchFieldTree = (CommonTree) statementTree.getChild(0);
		CommonTree variableDefTree = (CommonTree) fetchFieldTree.getChild(0).getChild(0);
		String fetVarName = variableDefTree.getText();
		String fieldLinkName = (variableDefTree.getChild(0).getText());
		boolean isSpecialVariable = false;
		// When the variable name is itself a component of the current form, its component ID goes
		// into the template instead of the raw name.
		if (getReferencer().getNView() != null && getReferencer().getNView().hasNViewComp(fetVarName)) {
			String idStr = getExpressionGenerator().getFormCompID(fetVarName);
			updateMap.put("<VARIABLE>", idStr);
		} else if (!(fetVarName.equalsIgnoreCase("THIS")||fetVarName.equalsIgnoreCase("THISAPP")) || !fieldLinkName.equalsIgnoreCase("VARIABLES")) {
			updateMap.put("<VARIABLE>", fetVarName);
		} else {
			isSpecialVariable = true;
		}
		// Any exception other than PopulateException raised inside this block is replaced by a
		// "formNotExistInApp" PopulateException in the catch below.
		try {
			// This branch covers a record variable or a variable typed as a group field. Either
			// way the field link name is replaced by a component ID.
			if (getWFSymTable().isNViewVariable(fetVarName)
					|| (getWFSymTable().hasVariable(fetVarName) && getWFSymTable().getVariableDTypeInstance(fetVarName).isGroupFieldType())) {
				String idStr;
				boolean isGroupFieldType = getWFSymTable().hasVariable(fetVarName)
							&& getWFSymTable().getVariableDTypeInstance(fetVarName).isGroupFieldType();
				// A group-typed variable resolves the field as one of its group's components; a
				// record variable resolves it on the form it refers to.
				if (isGroupFieldType) {
					NViewComponent nviewComponent = getWFSymTable().getVariableDTypeInstance(fetVarName).getNViewComponent();
					idStr = getExpressionGenerator().getFormCompID(nviewComponent.getGroupComponent(fieldLinkName));
				} else {
					NView refForm = getExpressionValidator().getNViewObjRef(fetVarName);
					idStr = getExpressionGenerator().getFormCompID(refForm, fieldLinkName);
					// A sub-field is appended after a dot. For rec.address.city, a custom field
					// gives "<id of address>.<display name of city>", and a group field gives "<id
					// of address>.<id of city>". Any other component type ignores the sub-field.
					if (variableDefTree.getChild(1) != null) {
						String subFieldLinkName = variableDefTree.getChild(1).getText();
						NViewComponent nviewComponent = refForm.getNViewCompDetail(fieldLinkName);
						if(nviewComponent.isCustomField()) {
							idStr = idStr+ "."+getExternal().getSubCompDisplayName(nviewComponent.getComponentType(), subFieldLinkName);
						}
						else if(nviewComponent.isGroupField()) {
							String subidStr = getExpressionGenerator().getFormCompID(getExpressionValidator().validateAndGetGroupComp(nviewComponent, subFieldLinkName, fetchFieldTree.getLine()));
							idStr = idStr+"."+subidStr;
						}
							
					}
				}
				updateMap.put("<FIELDLINKNAME>", idStr);
				CommonTree expressionTree = (CommonTree) fetchFieldTree.getChild(1);
				String value = getExpressionGenerator().getExpressionString(expressionTree);
				updateMap.put("<VALUE>", value);
			} else if (getReferencer().getNView() != null
					&& getReferencer().getNView().getNViewCompDetail(fetVarName) != null
					&& getReferencer().getNView().getNViewCompDetail(fetVarName).isCustomField()) {
				updateMap.put("<FIELDLINKNAME>", getExternal().getSubCompDisplayName(getReferencer().getNView().getNViewCompDetail(fetVarName).getComponentType(),
						fieldLinkName));
				String value = getExpressionGenerator().getExpressionString((CommonTree) fetchFieldTree.getChild(1));
				updateMap.put("<VALUE>", value);
			} else if (isSpecialVariable) {
				//THIS.VARIABLES[.group_name].variable_name.value = exp_value;
				String groupName = "$default";
				int variableIndex = 1;
				// Three children means a group is named. For THIS.VARIABLES.grp.v the children are
				// [VARIABLES, grp, v], so the name is read at index 2. For THIS.VARIABLES.v they
				// are [VARIABLES, v], so it is read at index 1 and the group stays "$default".
				if(variableDefTree.getChildCount() == 3) {
					groupName = variableDefTree.getChild(1).getText();
					variableIndex++;
				}
				String variableName = variableDefTree.getChild(variableIndex).getText();
				String type = (fetVarName.equalsIgnoreCase("THIS") ? "THIS.VARIABLES" : "THISAPP.VARIABLES");
				// If the factory is absent or lacks the variable, nothing more is put in the map.
				// Control then leaves the try block and reaches the update template at the end.
				if(getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable(type, groupName, variableName)) {
					try {
						// Called only for the exception it may throw. The statement's line number
						// is attached before rethrowing, so the error points at this statement.
						getReferencer().getSpecialVariableFactory().isUpdateRestricted();
					} catch(PopulateException popEx) {
						popEx.setLineNo(statementTree.getLine());
						throw popEx;
					} 
					SpecialVariable variable = getReferencer().getSpecialVariableFactory().getSpecialVariable(type, groupName, variableName);
					updateMap.put("<VARIABLE>", MetaDataTemplateByID.getInstance(getReferencer()).getSpecialVariableTemplateStr(variable));
					getExpressionGenerator().getExpressionString((CommonTree) fetchFieldTree.getChild(0));
					CommonTree rightExpr = (CommonTree) fetchFieldTree.getChild(1);
					// A right side of tree type 191 whose base name is the reserved
					// system-constant prefix must name a known constant. Otherwise the statement
					// is rejected as using an undefined variable.
					if(rightExpr.getType() == 191) {
						String rightFetchVarName = rightExpr.getChild(0).getText();
						String rightFieldLinkName = rightExpr.getChild(0).getChild(0).getText();
						if(rightFetchVarName.equalsIgnoreCase("ZOHO")) {
							String zohoExpression = rightFetchVarName + "." + rightFieldLinkName;
							if (!ConstantsUtil.isZohoField(zohoExpression)) {
								throw new PopulateException("undefinedVariable", fetVarName,
										variableDefTree.getLine());
							}
							// Every recognised constant sets the system-constant flag on the
							// symbol table; the current-time constant also sets the
							// current-form-variables flag.
							if(zohoExpression.equalsIgnoreCase("ZOHO.currenttime")) {
								getWFSymTable().setHasCurrentNViewVariables(true);
							}
							getWFSymTable().setHasZohoVariables(true);
							// Replace the ZOHO constant with its system field tree
							String sysField = ConstantsUtil.getSystemConstForZohoConst(zohoExpression);
							// A synthetic tree replaces the right side: a SYSTEMFIELD node holding
							// one child whose text is the mapped system field name. The generator
							// then prints it in place of the constant.
							CommonTree sysTree = new CommonTree(new CommonToken(49, "SYSTEMFIELD"));
							sysTree.addChild(new CommonTree(new CommonToken(810, sysField)));
							rightExpr = sysTree;
						}
					}
					String value = getExpressionGenerator().getExpressionString(rightExpr);
					updateMap.put("<VALUE>", value);
					// Special variables return here with the set-variable template; every other
					// path ends with the update template.
					return getTemplate().getSyntaxDef(getTemplate().getSetVariableSyntax(), updateMap);
				}
			}
		} catch (Exception e) {
			if (e instanceof PopulateException) {
				throw (PopulateException) e;
			} else {
				throw new PopulateException("formNotExistInApp");
			}
		}
		return getTemplate().getSyntaxDef(getTemplate().getUpdateSyntax(), updateMap);
	}

	/**
	 * Produces variableName, optionally dataType, dataTypeInstance, and a value object holding
	 * both the value string and its value type.
	 */
	@Override
	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
		JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
		CommonTree fetchFieldTree = (CommonTree) statementTree.getChild(0); //recordname.var_name = exp_val
		// Captured before validation runs, so it still refers to the original variable node even
		// after the INPUT branch swaps child 0. fetVarName and fieldLinkName below come from this
		// captured node.
		CommonTree variableTree = (CommonTree) fetchFieldTree.getChild(0).getChild(0);
		CommonTree variableDefTree = (CommonTree) fetchFieldTree.getChild(0).getChild(0);
		// Validation must come before the isInputField check, because only the INPUT branch of
		// validation rewrites the left side into a leaf.
		validateUpdateField(statementTree);
		// The INPUT branch of validation leaves a single leaf holding the field name as the left side.
		boolean isInputField = fetchFieldTree.getChild(0).getChildCount() == 0;
		CommonTree expressionTree = (CommonTree) fetchFieldTree.getChild(1);
		String fetVarName = variableTree.getText();
		String fieldLinkName = (variableTree.getChild(0).getText());
		boolean isSpecialVariable = (fetVarName.equalsIgnoreCase("THIS") || fetVarName.equalsIgnoreCase("THISAPP"))
										&& fieldLinkName.equalsIgnoreCase("VARIABLES");
		// For INPUT.name = x, variableName is just "name".
		if (isInputField) {
			statementDet.put("variableName", fieldLinkName);
		} else
		if (getWFSymTable().isNViewVariable(fetVarName)
					|| (getWFSymTable().hasVariable(fetVarName) && getWFSymTable().getVariableDTypeInstance(fetVarName).isGroupFieldType())) {
			String idStr;
			boolean isGroupFieldType = getWFSymTable().hasVariable(fetVarName)
					&& getWFSymTable().getVariableDTypeInstance(fetVarName).isGroupFieldType();
			if (isGroupFieldType) {
				NViewComponent nviewComponent = getWFSymTable().getVariableDTypeInstance(fetVarName).getNViewComponent();
				idStr = getExpressionGenerator().getFormCompID(nviewComponent.getGroupComponent(fieldLinkName));
			} else {
				NView refForm = getExpressionValidator().getNViewObjRef(fetVarName);
				idStr = getExpressionGenerator().getFormCompID(refForm, fieldLinkName);
				if (variableDefTree.getChild(1) != null) {
					String subFieldLinkName = variableDefTree.getChild(1).getText();
					NViewComponent nviewComponent = refForm.getNViewCompDetail(fieldLinkName);
					if(nviewComponent.isCustomField()) {
						idStr = idStr+ "."+getExternal().getSubCompDisplayName(nviewComponent.getComponentType(), subFieldLinkName);
					}
					else if(nviewComponent.isGroupField()) {
						String subidStr = getExpressionGenerator().getFormCompID(getExpressionValidator().validateAndGetGroupComp(nviewComponent, subFieldLinkName, fetchFieldTree.getLine()));
						idStr = idStr+"."+subidStr;
					}
						
				}
			}
			statementDet.put("variableName", fetVarName.concat(".").concat(idStr));
		} else if (getReferencer().getNView() != null
			&& getReferencer().getNView().getNViewCompDetail(fetVarName) != null
				&& getReferencer().getNView().getNViewCompDetail(fetVarName).isCustomField()) {
			statementDet.put("variableName", fetVarName.concat(".").concat(fieldLinkName));
			
		} else if (isSpecialVariable) {
			//THIS.VARIABLES[.group_name].variable_name.value = exp_value;
			String groupName = "$default";
			int variableIndex = 1;
			if(variableDefTree.getChildCount() == 3) {
				groupName = variableDefTree.getChild(1).getText();
				variableIndex++;
			}
			String variableName = variableDefTree.getChild(variableIndex).getText();
			String type = (fetVarName.equalsIgnoreCase("THIS") ? "THIS.VARIABLES" : "THISAPP.VARIABLES");
			if(getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable(type, groupName, variableName)) {
				statementDet.put("variableName", fetVarName.concat(".").concat(fieldLinkName).concat(".")
					.concat(groupName).concat(".").concat(variableName));
				SpecialVariable variable = getReferencer().getSpecialVariableFactory().getSpecialVariable(type, groupName, variableName);
				statementDet.put("dataType",variable.getSpecialDatatType().getDisplayType());
			}
			
		}
		// The value is always rendered from the expression tree, whichever branch above was taken.
		ExpressionGenerator expGen = getExpressionGenerator();
		Object value = new JSONObject().put("value", expGen.getExpressionString(expressionTree))
										.put("valueType", expGen.valueType(expressionTree));
		// Reads variableName, so one of the branches above must have set it; org.json's get throws
		// when the key is missing. The lookup matches only when that exact composed string is a
		// symbol-table variable; otherwise exprType is null and dataType stays unset unless the
		// special-variable branch set it.
		VariableDataType exprType = getWFSymTable().getVariables().get(statementDet.get("variableName"));
		if(!statementDet.has("dataType")&&exprType!=null)
		{
			statementDet.put("dataType",exprType.getDataType());
		}
		// The clone is built even when exprType is null.
		statementDet.put("dataTypeInstance", VariableDataTypeClone.getInstance(statementDet.get("variableName").toString(),exprType));
		statementDet.put("value", value);
		return statementDet;

	}
	/**
	 * The branches are tested in order: ROW (in a subform action), INPUT, THIS.VARIABLES, a name
	 * that is neither a record variable nor group-typed, and finally record or group-typed
	 * variables. A name that matches an earlier test never reaches the later ones.
	 */
	private void validateUpdateField(CommonTree statementTree) throws Exception {

		ValidationRestrictionInterface validationRestrictionInterface =getReferencer().getWfValidator().
		getValidationRestrictionInterface();
		ExpressionValidator validator = getExpressionValidator();
		CommonTree fetchFieldTree = (CommonTree) statementTree.getChild(0); //recordname.var_name = exp_val
		CommonTree variableDefTree = (CommonTree) fetchFieldTree.getChild(0).getChild(0);
		String fetVarName = variableDefTree.getText();
		String fieldLinkName = (variableDefTree.getChild(0).getText());
		// The system-constant prefix cannot be assigned to, unless a record variable of that name
		// shadows it.
		if (fetVarName.toUpperCase().equals("ZOHO") && !getWFSymTable().isNViewVariable(fetVarName)) {
			throw new PopulateException("systemFieldsNoUpd", fetVarName.toUpperCase(), variableDefTree.getLine());
		}
		// When the symbol table is missing, or during migration, the OLD restriction is skipped
		// entirely.
		if(getReferencer().getSymbolTable()!=null&&!getReferencer().getSymbolTable().isMigration()) {
			if (fetVarName.toUpperCase().equals("OLD") && (getWFSymTable().getWorkFlowType() == 12)) {
				throw new PopulateException("valNoUpd", fetVarName, statementTree.getLine());
			}
		}
		// ROW is registered as a variable typed by the subform's referenced form, and the field is
		// then checked on that form.
		if (fetVarName.toUpperCase().equals("ROW") && RestrictionUtil.isSubFormAction(this.getWorkFlowAction())) {
			String subFormFieldLink = getWFSymTable().getSubFormFieldLinkName();
			NViewComponent subFormComp = getFormBean().getNViewCompDetail(subFormFieldLink);
			validator.checkAlreadyDefinedOrAdd(fetVarName, VariableDataType.getInstance(subFormComp.getRefNViewName()),
					fetchFieldTree);
			NView refNView = subFormComp.getRefNView();
			// The referenced form's components are loaded first so the membership check has them
			// to test.
			refNView.loadNViewCompDetails();
			if (!refNView.hasNViewComp(fieldLinkName)) {
				throw new PopulateException("undefinedVariable", fieldLinkName, fetchFieldTree.getLine());
			}
			NViewComponent nviewComponent = refNView.getNViewCompDetail(fieldLinkName);
			
			validationRestrictionInterface.validateRestrictNviewComponent("ASSIGNMENT_STATEMENT", nviewComponent, true,
					statementTree.getLine(), getWFSymTable());
			
			// A group field with a sub-name narrows nviewComponent to the sub-component, so the
			// type checks below test the sub-field rather than the group.
			if (nviewComponent.isGroupField()) {
				if (variableDefTree.getChild(1) != null) {
					fieldLinkName = variableDefTree.getChild(1).getText();
					nviewComponent = validator.validateAndGetGroupComp(nviewComponent, fieldLinkName, statementTree.getLine());
				}
			} else if (nviewComponent.isCustomField() && variableDefTree.getChildCount() > 1) {
				if (variableDefTree.getChild(1).getText() != null) {
					validationRestrictionInterface.validateCustomField(nviewComponent,
							variableDefTree.getChild(1).getText(), statementTree.getLine(), "ASSIGNMENT_STATEMENT");

				}
			} else if(nviewComponent.isLinkField() && !nviewComponent.isARField()) {
				/**
				 * if the field is a lookupfield, then the update will be restricted **/
				throw new PopulateException("stageRestr", statementTree.getLine());
			}
			// Two type checks apply: group compatibility with the full expression type, then the
			// external check against a fresh instance built from the type name.
			CommonTree exprTree = (CommonTree) fetchFieldTree.getChild(1);
			VariableDataType vdt = validator.validateExpression(exprTree);
			String exprType = vdt.getDataType();
			if(nviewComponent.isGroupField() && !nviewComponent.isCompatible(vdt)) 
			{
				throw new PopulateException("typecannotbeassigned",new String[]{exprType,fieldLinkName}, statementTree.getLine());
			}
			if(!getExternal().validateAssignedType(nviewComponent,VariableDataType.getInstance(exprType)))
			{
				throw new PopulateException("typecannotbeassigned",new String[]{exprType,fieldLinkName}, statementTree.getLine());
			}	
		} else if (fetVarName.toUpperCase().equals("INPUT")) {
			// Log occurrences of INPUT updates
			try {
				LOGGER.log(Level.SEVERE,
						"Case found for input in update field :::: tree - {0} :::: field - {1}",
						new Object[] {fetchFieldTree.toStringTree(),fieldLinkName});				
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE,
						"Exception while logging case for input in update field",e);
			}

			// In forms that are neither HTML views nor user-defined, the field must exist on the
			// form. In user-defined or HTML views it must already be a declared variable.
			if (!getWFSymTable().isHtmlView() && !getWFSymTable().isUserDefined()
					&& !getFormBean().hasNViewComp(fieldLinkName)) {
				throw new PopulateException("fieldNotExistInNView", new String[] { fieldLinkName, fetVarName,
						getFormBean().getFormLinkName() }, fetchFieldTree.getLine());
			}
			// if userdefined, should be already declared else throw an
			// error
			if((getWFSymTable().isUserDefined()||getWFSymTable().isHtmlView()) && !getWFSymTable().hasVariable(fieldLinkName)) {
				throw new PopulateException("undefinedVariable", fieldLinkName, fetchFieldTree.getLine());
			}
			CommonTree exprTree = (CommonTree) fetchFieldTree.getChild(1);
			String exprType = validator.validateExpression(exprTree).getDataType();
			VariableDataType varType = VariableDataType.getInstance(exprType);
			// Declares the field name as a variable of the expression's type, or checks it against
			// an existing declaration.
			validator.checkAlreadyDefinedOrAdd(fieldLinkName, varType, exprTree);
			// The left side becomes a single leaf token holding the field name. getJSON relies on
			// this, detecting INPUT by the leaf having no children.
			CommonTree fieldExprTree = new CommonTree(new CommonToken(810, fieldLinkName));
			fetchFieldTree.setChild(0, fieldExprTree);
			if (getFormBean() != null && getFormBean().hasNViewComp(fieldLinkName)) {
				 
				NViewComponent component = getFormBean().getNViewCompDetail(fieldLinkName);
				
				validationRestrictionInterface.validateRestrictNviewComponent("ASSIGNMENT_STATEMENT", component, component.isSubForm(),
	        			statementTree.getLine(), getWFSymTable());	
			
				// Auto-number, formula, signature and AI fields are rejected only when
				// updateFieldRestrictions applies to this field.
				if (RestrictionUtil.updateFieldRestrictions(fieldLinkName, getFormBean())) {
					if (component.isAutoNumberComponent()) {
						throw new PopulateException("autoNumberFieldsNoUpd", fieldLinkName, variableDefTree.getLine());
					}else if (component.isScriptComponent()) {
						throw new PopulateException("formulaFieldNoUpd", fieldLinkName, variableDefTree.getLine());
					} /**
					 * To restrict updating signature field in
					 * workflow.
					 */
					else if (component.getComponentType().intValue() == 36) {
						throw new PopulateException("signatureFieldNoUpd", fieldLinkName, variableDefTree.getLine());
					} else if(component.isZiaField()) {
						throw new PopulateException("ziaFieldNoUpd", fieldLinkName, variableDefTree.getLine());
					}
				}

				// Type check uses the expression's type, rebuilt from its type name.
				NViewComponent nviewComp = getFormBean().getNViewCompDetail(fieldLinkName);
				if(!getExternal().validateAssignedType(nviewComp, varType))
				{
					throw new PopulateException("typecannotbeassigned",new String[]{varType.toString(),fieldLinkName}, statementTree.getLine());
				}
			}
			
		} else if (fetVarName.toUpperCase().equals("THIS")
					&& fieldLinkName.toUpperCase().equals("VARIABLES")) {
			//THIS.VARIABLES[.group_name].variable_name.value = exp_value;
			String groupName = "$default";
			int variableIndex = 1;
			if(variableDefTree.getChildCount() == 3) {
				groupName = variableDefTree.getChild(1).getText();
				variableIndex++;
			}
			String variableName = variableDefTree.getChild(variableIndex).getText();
			// The error key depends on the group. The default group gives
			// "specialVariableNotExistsError". A missing named group gives the group-not-exists
			// key. An existing group lacking the variable, e.g. THIS.VARIABLES.g.v with g present,
			// gives "specialVariableGroupExistsAndVariableNotExistsError".
			if(getReferencer().getSpecialVariableFactory() == null || !getReferencer().getSpecialVariableFactory().hasSpecialVariable("THIS.VARIABLES", groupName, variableName)) {
				boolean isDefaultGroup = ( "$default".equals(groupName));
				boolean isGroupExists = ( getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasGroup(groupName));
				String messageKey = isDefaultGroup ? "specialVariableNotExistsError" : !isGroupExists ? "specialVariableGroupNotExistsError" : "specialVariableGroupExistsAndVariableNotExistsError";
				throw new PopulateException(messageKey, new String[]{"Global Variable", variableName, groupName}, statementTree.getLine());
			} else {
				SpecialVariable variable = getReferencer().getSpecialVariableFactory().getSpecialVariable("THIS.VARIABLES", groupName, variableName);
				// Existing special variables still need the modifiable flag to be assigned.
				if(!variable.isModifiable()) {
					throw new PopulateException(
							"specialVariableModificationDeniedVariableLevelError",
							new String[]{"Global Variable", variableName},
							statementTree.getLine());
				}
				
			}
		} else if (!getWFSymTable().isNViewVariable(fetVarName) && (  !getWFSymTable().hasVariable(fetVarName) || !getWFSymTable().getVariableDTypeInstance(fetVarName).isGroupFieldType())
					               ) {
			    
			if (!RestrictionUtil.isCustomWorkflow(getWorkFlowAction()) && getFormBean() != null
					&& getFormBean().hasNViewComp(fetVarName)) {
				NViewComponent nviewComp = getFormBean().getNViewCompDetail(fetVarName);
				String expectedDataType = null;
				if (nviewComp.isCustomField()) {
					// For a custom field, the last child of the variable node is the sub-field
					// name, and the expected type comes from the "datatype" entry of the returned
					// details.
					HashMap<String, Object> subCompDetail = validationRestrictionInterface.
							validateCustomFieldAndGetDetails(nviewComp,
							variableDefTree.getChild(variableDefTree.getChildCount() - 1).getText(),
							statementTree.getLine(), "UPDATE_STATEMENT");
					expectedDataType = (String) subCompDetail.get("datatype");

				} else if (!nviewComp.isSubForm() && !nviewComp.isGroupField()) {
					throw new PopulateException("subFormRelatedFields", statementTree.getLine());
				}
				NView refNView = nviewComp.getRefNView();
				NViewComponent nextComponent = null;
				if (!nviewComp.isCustomField()) {
					// The field link name is looked up inside the subform or group; failing that
					// gives fieldNotExistInNView.
					nextComponent = nviewComp.getNextComponent(fieldLinkName);

					if (nextComponent == null) {
						throw new PopulateException("fieldNotExistInNView", new String[] { fieldLinkName,
								fetVarName, refNView.getFormLinkName() }, statementTree.getLine());
					}

					validationRestrictionInterface.validateRestrictNviewComponent("UPDATE_STATEMENT", nextComponent, nviewComp.isSubForm(),
		        			statementTree.getLine(), getWFSymTable());
					// A group field's expected type is its named sub-component's type if one is
					// given, or else the group's own data type.
					if (nextComponent.isGroupField()) {
						if (variableDefTree.getChild(1) != null) {
							String subCompName = variableDefTree.getChild(1).getText();
								expectedDataType = validator
									.validateAndGetGroupComp(nextComponent, subCompName,statementTree.getLine()).getDataType();
								
						} else {
							expectedDataType = nextComponent.getGroupFieldDataType();
						}
					}

				}
				CommonTree expressionTree = (CommonTree) fetchFieldTree.getChild(1);
				VariableDataType varType = validator.validateExpression(expressionTree);
				String exprType = varType.getDataType();
				
				// Reached for subform fields, where no expected type was set above.
				if (expectedDataType == null) {
					expectedDataType = validator.getNViewCompType(nviewComp.getNextComponent(fieldLinkName));
				}
				if(nextComponent != null && nextComponent.isGroupField() && !nextComponent.isCompatible(varType)) 
				{
					throw new PopulateException("expectingDatatype", new String[] { expectedDataType, exprType },
							statementTree.getLine(), -1, new String[] { exprType, expectedDataType },
							new String[] { expectedDataType });
				}
				// A mismatch fails only when no exemption applies. For example, expected DATE with
				// a STRING expression passes, since STRING is always exempt, while expected DATE
				// with a BOOLEAN expression fails.
				if (!expectedDataType.equals(exprType) && !exprType.equals("NULLTYPE") && !expectedDataType.equals("STRINGLIST") && !exprType.equals("LIST")
						&& !expectedDataType.equals("DECIMAL") && !exprType.equals("BIGINT")
						&& !exprType.equals("STRING")&& !exprType.equals("OBJECT")) {
					throw new PopulateException("expectingDatatype", new String[] { expectedDataType, exprType },
							statementTree.getLine(), -1, new String[] { exprType, expectedDataType },
							new String[] { expectedDataType });
				}
				// Non-custom targets are registered as a variable typed by the referenced form,
				// carrying the subform field name and form. Custom targets keep the expression's
				// type.
				if (!nviewComp.isCustomField()) {
					varType = VariableDataType.getInstance(nviewComp.getRefNViewName());
					varType.setSubFormField(fetVarName);
					varType.setRefNView(refNView);
				}
				getWFSymTable().addVariable(fetVarName, varType);
			} else {
				// THISAPP with a recognised variable is left to the external validator; every
				// other unknown name is undefined.
				if ((fetVarName.toLowerCase()).equals("THISAPP".toLowerCase()) && (getReferencer().getExternal().isValidThisAppVariable(fieldLinkName.toLowerCase())) ) {
						getReferencer().getExternal().validateThisAppVariablesLHSExpression(getReferencer(),fetchFieldTree);
				 }
				else {	
				// No Such Variable Defined
				throw new PopulateException("undefinedVariable", fetVarName, statementTree.getLine());
				}	
			}
		} else {
			// Reached for record variables and group-typed variables.
			NViewComponent nviewComp;
			boolean isGroupFieldType = getWFSymTable().hasVariable(fetVarName) && getWFSymTable().getVariableDTypeInstance(fetVarName).isGroupFieldType();

			// Both paths apply the partial-access check to the form concerned, the group's form or
			// the record's form, before resolving the component.
			if (isGroupFieldType) {
				NViewComponent nviewComponent = getWFSymTable().getVariableDTypeInstance(fetVarName).getNViewComponent();
				//Partial Access
				validationRestrictionInterface.
				validateDataAccessRestriction("UPDATESTATEMENT", nviewComponent.getNView(), statementTree.getLine());
				nviewComp = validator.validateAndGetGroupComp(nviewComponent, fieldLinkName,fetchFieldTree.getLine());
			} else {
				NView fetFrmSymTable = validator.getNViewObjRef(fetVarName);
				if (!fetFrmSymTable.hasNViewComp(fieldLinkName)) {	
					throw new PopulateException("fieldNotExistInNView", new String[] { fieldLinkName, fetVarName,
							fetFrmSymTable.getFormLinkName() }, statementTree.getLine());
				}
				//Partial Access
				validationRestrictionInterface.
				validateDataAccessRestriction("UPDATESTATEMENT", fetFrmSymTable, statementTree.getLine());
				nviewComp = fetFrmSymTable.getNViewCompDetail(fieldLinkName);
			}
			int workflowAction = getWFSymTable().getWorkFlowType();
			VariableDataType vdt = getReferencer().getWfSymTable().getVariableDTypeInstance(fetVarName);
			// True only when the variable's type carries a component that is a subform.
			boolean isSubFormComp = (vdt!=null? vdt.getNViewComponent()!=null && vdt.getNViewComponent().isSubForm() : false);
			validationRestrictionInterface.validateRestrictNviewComponent("UPDATE_STATEMENT", nviewComp, isSubFormComp, statementTree.getLine(),
					getWFSymTable());
			// Notes components can be updated only in client actions and never through fetched
			// variables.
			if(nviewComp.isNotesComponent() && (getWFSymTable().isFetchVariable(fetVarName)||!RestrictionUtil.isClientAction(workflowAction))) {
				throw new PopulateException("updatePlain", new String[]{fieldLinkName}, statementTree.getLine());
			}
			// Formula and AI fields are allowed only during migration. Auto-number fields,
			// component type 36 and system fields are always rejected.
			if (nviewComp.isScriptComponent()) {
				if (getReferencer().getSymbolTable() != null
						&& !getReferencer().getSymbolTable().isMigration()) {
					throw new PopulateException("formulaFieldNoUpd", new String[] { fieldLinkName },
							statementTree.getLine());
				}
			}
			if (nviewComp.isAutoNumberComponent()) {
				throw new PopulateException("autoNumberFieldsNoUpd", new String[] { fieldLinkName },
						statementTree.getLine());
			}
			if(nviewComp.isZiaField()) {
				if (getReferencer().getSymbolTable() != null
						&& !getReferencer().getSymbolTable().isMigration()) {
					throw new PopulateException("ziaFieldNoUpd", new String[] { fieldLinkName },
							statementTree.getLine());
				}
			}

			/* To restrict updating signature field in workflow. */
			if (nviewComp.getComponentType().intValue() == 36) {
				throw new PopulateException("signatureFieldNoUpd", fieldLinkName, variableDefTree.getLine());
			}
			if (OperatorConstants.isSystemField(fieldLinkName)) {
				throw new PopulateException("systemFieldsNoUpd", new String[] { fieldLinkName }, statementTree.getLine());
			}
			// A two-child variable node on a plain field is rejected as an indirect update, e.g.
			// rec.name.x where name is neither custom nor group.
			if (nviewComp.isCustomField() && variableDefTree.getChild(1) != null) {
				validationRestrictionInterface.validateCustomField(nviewComp,
						variableDefTree.getChild(1).getText(), statementTree.getLine(), "UPDATE_STATEMENT");
			} else if (nviewComp.isGroupField()) {
				if (variableDefTree.getChild(1) != null) {
					String subCompName = variableDefTree.getChild(1).getText();
					nviewComp = validator.validateAndGetGroupComp(nviewComp, subCompName, statementTree.getLine());
				}
			} else if (nviewComp.isLinkField() && !nviewComp.isARField()) {
				/**
				 * if the field is a lookupfield, then the update will be restricted **/
				throw new PopulateException("stageRestr", statementTree.getLine());
			} else if (variableDefTree.getChildCount() == 2 && !nviewComp.isCustomField() && !nviewComp.isGroupField()) {
				throw new PopulateException("inDirectFieldUpd", new String[] {fetVarName+"."+fieldLinkName+"."+variableDefTree.getChild(1)},statementTree.getLine());
			}
			CommonTree expressionTree = (CommonTree) fetchFieldTree.getChild(1);
			VariableDataType varType = validator.validateExpression(expressionTree);
			String exprType = varType.getDataType();
			// Uses the component after any group narrowing above.
			String expectedDataType = validator.getNViewCompType(nviewComp);
			if(nviewComp.isGroupField() && !nviewComp.isCompatible(varType)) {
				throw new PopulateException("expectingDatatype", new String[] { expectedDataType, exprType },
						statementTree.getLine(), -1, new String[] { exprType, expectedDataType },
						new String[] { expectedDataType });
				
			}
			// A collection may go only into a MAP or a list-typed field.
			if (exprType.equals(DataTypes.DelugeType.COLLECTION.getTypeAsString())) {
					if(!expectedDataType.equals("MAP")&&!FunctionsUtil.isList(expectedDataType)) {
								throw new PopulateException("expectingDatatype", new String[] { expectedDataType, exprType },
										statementTree.getLine(), -1, new String[] { exprType, expectedDataType },
										new String[] { expectedDataType });
					}
			} 
			else if (!expectedDataType.equals(exprType) && !exprType.equals("NULLTYPE") && !expectedDataType.equals("STRINGLIST")
					&& !exprType.equals("LIST") && !expectedDataType.equals("DECIMAL") && !exprType.equals("BIGINT")
					&& !exprType.equals("OBJECT") && !exprType.equals("RESPONSEOBJECT")
					&& !exprType.equals("STRING") &&

					// allow bigint to lookup field
					!(expectedDataType.equals("BIGINT") && varType.isNView())
					// allow timestamp vs time
					&& !(exprType.equals(DataTypes.DelugeType.TIMESTAMP.getTypeAsString())
									&& expectedDataType.equals(DataTypes.DelugeType.TIME.getTypeAsString()))
					// allow file type
					&& !(exprType.equals("FILE") && nviewComp.isFileBasedComponent())) {
				throw new PopulateException("expectingDatatype", new String[] { expectedDataType, exprType },
						statementTree.getLine(), -1, new String[] { exprType, expectedDataType },
						new String[] { expectedDataType });
			}
		}
		// Runs after every branch. OLD under workflow action 12 is registered as typed by the
		// current form, unless it is already a record variable.
		if (fetVarName.toUpperCase().equals("OLD") && (this.getWorkFlowAction() == 12) && !getWFSymTable().isNViewVariable(fetVarName)) {
			validator.checkAlreadyDefinedOrAdd(fetVarName,
					VariableDataType.getInstance(getFormBean().getFormLinkName()), variableDefTree);
		}

	}
	/**
	 * Wraps getJSON's result in an "UpdateRecord" bean named "Assignment". The tree is adjusted
	 * first because getJSON validates and reads it.
	 */
	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
		WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("UpdateRecord", wfSymTable.getDescription(),wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
		visualBuilderBeanObject.setVBTaskName("Assignment");
		fixExpressionTreeForVisualJSON(statementTree);
		JSONObject statementMap=getJSON(statementTree,"");
		visualBuilderBeanObject.setVisualJson(statementMap);
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}

	/**
	 * Reads visualJSON.variableName and visualJSON.value.value. It always uses the set-variable
	 * template, whichever kind of target produced the JSON.
	 */
	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
		HashMap<String, Object> statementMap = getStatementDetContainer(tabSpace);
		JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
		statementMap.put("<VARIABLE>",  visualJSON.getString("variableName"));
		statementMap.put("<VALUE>", visualJSON.getJSONObject("value").get("value"));
		return template.getSyntaxDef(template.getSetVariableSyntax(), statementMap);
	}

}
