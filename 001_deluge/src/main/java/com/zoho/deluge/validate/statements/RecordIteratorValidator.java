/*
 * Validates a Deluge for-each statement tree and converts it into script text and visual-builder
 * JSON. validate classifies what is being iterated: a Deluge list, collection, map, file or
 * string, a form, a form component, a record variable, a dotted field access, or a THIS/THISAPP
 * variable. It declares the loop variable with a type derived from that target, may switch the
 * statement token between FOREACH and FOREACHRECORD, may replace the iteration-expression child,
 * and then validates the body. getSyntax and getJSON read that rewritten tree.
 * generateStatementJSON wraps getJSON, and the two FromJSON methods rebuild the loop script from
 * the JSON that getJSON produces.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.VariableDataTypeClone;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.parser.util.OperatorConstants;

import java.util.HashMap;
import java.util.Stack;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no fields of its own, so every piece of state it reads or changes lives in the base
 * class, the symbol tables or the statement tree.
 */
public class RecordIteratorValidator extends LoopingStatementValidator {

	public RecordIteratorValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}

	/****
	 * IMPORTANT : FOREACHRECORD token is added in the parent node of DO  to mention that this statement should be treated as FetchRecord statement. 
	 */
	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		// Returns null on every path. The real output is side effects: the loop variable is added
		// through checkAlreadyDefinedOrAdd, tree tokens and children may be replaced, and the body
		// (child 1 of the statement) is validated.
		WorkFlowSymbolTable wfSymTable = getWFSymTable();
		SymbolTable symTable = getSymbolTable();
		// Child 0 of the statement is the iteration-details node, and its first child holds the
		// loop variable's name.
		String varName = statementTree.getChild(0).getChild(0).getText();
		// Only some reserved fetch words are refused as loop variables, and only when validation
		// is not skipped. INPUT and THIS are always refused, OLD only in workflow type 12, and ROW
		// only for a subform action. Other reserved words pass. The comparison is case-insensitive
		// because of toUpperCase.
		if (OperatorConstants.isSystemReservedFetKeyWord(varName) && !isSkipValidation()) {
			if(varName.toUpperCase().equals("INPUT") || varName.toUpperCase().equals("THIS")) {
				throw new PopulateException("valNoUpd",varName,statementTree.getLine());
			} else if(varName.toUpperCase().equals("OLD") && getWFSymTable().getWorkFlowType() == 12) {
				throw new PopulateException("valNoUpd",varName,statementTree.getLine());
			} else if(varName.toUpperCase().equals("ROW") && RestrictionUtil.isSubFormAction(getWorkFlowAction())) {
				throw new PopulateException("valNoUpd",varName,statementTree.getLine());
			}
		}

		// 20 : FOREACH token, 47 : FOREACHRECORD token
		if (statementTree.getType() == 20) {
			// The form bean is read here because both the branch condition below and the
			// form-component branch consult it.
			NView frmSymTable = getFormBean();
			int workFlowAction = getWFSymTable().getWorkFlowType();
			boolean isCustomWorkflow = RestrictionUtil.isCustomWorkflow(getWorkFlowAction());
			CommonTree iterDetails = (CommonTree) statementTree.getChild(0);
			CommonTree liExpr = (CommonTree) iterDetails.getChild(1);
			String exprText = liExpr.getText();
			// Expressions of type 28 or 191 go to the else branch, which expects a dotted access
			// whose first child carries the owner name and, below it, the field name. Every other
			// expression is treated as a name or a general expression.
			if (liExpr.getType() != 28 && liExpr.getType() != 191) {
				// This branch is taken when exprText is not a form name and either the workflow is
				// custom or exprText is not a component of the form bean. So, outside custom
				// workflows, a component name such as a subform field skips this branch and
				// reaches the hasNViewComp branch further down.
				if ((isCustomWorkflow && symTable == null)
						|| (!symTable.hasForm(exprText) && (isCustomWorkflow || (!isCustomWorkflow && !frmSymTable.hasNViewComp(exprText))))) {
					/*
					 * Could be Formcomponent list type, variable list type, cumstom List type,
					 * List[] and other ities of Deluge.
					 */
					VariableDataType varType = getExpressionValidator().validateExpression(liExpr);
					String exprDataType = varType.getDataType();
					// The error needs every condition to hold. A non-list Deluge type with no
					// referenced NView passes on to the chain below only when it is a map, a file
					// or a string.
					if (!FunctionsUtil.isList(exprDataType) && !exprDataType.equals("OBJECT")
						&& symTable != null
						&& !symTable.hasForm(exprDataType) 
						&& OperatorConstants.isDelugeType(varType.getDataType())
						&& (varType.getRefNView() != null || !(exprDataType.equalsIgnoreCase("MAP") || exprDataType.equals("FILE") || exprDataType.equals("STRING")))) {
					    // The message gets the expression text and its type, for example the text
					    // of a numeric expression and the name of its type.
					    throw new PopulateException("listIterateError", new String[] { liExpr.getText(), exprDataType },
							    statementTree.getLine());
					}

					// isList is also true for COLLECTION, which has its own branch below.
					if (FunctionsUtil.isList(exprDataType) && !exprDataType.equals("COLLECTION")) {
						//In new form Lookups, even single record lookup is displayed as List type.
						VariableDataType vdt = wfSymTable.hasVariable(exprText) ? VariableDataType.getInstance(wfSymTable.getVariableDTypeInstance(exprText)) : null;				
						// For a lookup-backed list, the statement becomes FOREACHRECORD. The loop
						// variable keeps the referenced NView but takes the list's element type.
						if (vdt != null && vdt.getRefNView() != null) {
							// FORM.GetLookupVariable type statements
							statementTree.token = new CommonToken(47,
									"FOREACHRECORD");
							vdt.setDataType(DelugeFunctionUtil.getListElementType(exprDataType));
							getExpressionValidator().checkAlreadyDefinedOrAdd(varName, vdt, iterDetails);
						} else {
							// A plain list gives the loop variable the list's element type.
							String listType = DelugeFunctionUtil.getListElementType(exprDataType);
							getExpressionValidator().checkAlreadyDefinedOrAdd(varName, VariableDataType.getInstance(listType, false),
									iterDetails);
						}
					} else if (exprDataType.toUpperCase().equals(DataTypes.DelugeType.COLLECTION.getTypeAsString().toUpperCase())) {
						/*
						 * (letters = [{"name":...}, {"name":...}]; for each i in letters { info
						 * i.get("name"); })
						 */
						VariableDataType collectionVar = VariableDataType
								.getInstance(DataTypes.DelugeType.OBJECT.getTypeAsString(), false);
						// Collection elements are typed OBJECT because their entries can be maps,
						// as in the example above.
						getExpressionValidator().checkAlreadyDefinedOrAdd(varName, collectionVar, iterDetails);
					} else if (exprDataType.toUpperCase().equals(DataTypes.DelugeType.MAP.getTypeAsString().toUpperCase())
							|| exprDataType.equals("FILE")) {
						// MAP is matched case-insensitively, but FILE and STRING are matched
						// exactly. Both MAP and FILE give the loop variable the type OBJECT.
						VariableDataType mapVar = VariableDataType
								.getInstance(DataTypes.DelugeType.OBJECT.getTypeAsString(), false);
						getExpressionValidator().checkAlreadyDefinedOrAdd(varName, mapVar, iterDetails);
					} else if (exprDataType.equals("STRING")) {
						/*
						 * Eg. : Str = "abc,bcd,cde"; for each Word in Str.split(",") { info Word; }
						 */
						getExpressionValidator().checkAlreadyDefinedOrAdd(varName, VariableDataType.getInstance("STRING", false),iterDetails);
					} else if (wfSymTable.isNewNViewVariable(exprText)) {
						/*********************************************
						 * Validating the statements for the following cases. SubForm Object traversing in for-each.
						 *********************************************/
						statementTree.token = new CommonToken(20, "FOREACH");
						// The iteration expression is replaced by a DO node that wraps a token of
						// type 810 carrying the variable name. Later passes therefore see this
						// shape instead of the original expression.
						CommonTree doTree = new CommonTree(new CommonToken(26, "DO"));
						doTree.addChild(new CommonTree(new CommonToken(810, exprText)));
						iterDetails.setChild(1, doTree);
						// Only in new-NView workflow actions is the validated expression type
						// marked as an NView and tied to the subform field recorded for exprText.
						// That same type object then becomes the loop variable's type.
						if (OperatorConstants.isNewNViewAction(workFlowAction) && wfSymTable.isNewNViewVariable(exprText)) {
							varType.setNView(Boolean.TRUE);
							varType.setNewNView(Boolean.TRUE);
							varType.setSubFormField(wfSymTable.getRefSubFormField(exprText));
						}

						getExpressionValidator().checkAlreadyDefinedOrAdd(varName, varType, iterDetails);
					} else if (wfSymTable.isNViewVariable(exprText)) {
						/*********************************************
						 * Validating the statements for the following cases. SubForm Object traversing in for-each.
						 *********************************************/
						statementTree.token = new CommonToken(47, "FOREACHRECORD");
						// The loop variable is rebuilt from the record variable's type name,
						// referenced NView and component. addFetchVariable then registers it as a
						// fetch variable.
						VariableDataType vdt = VariableDataType.getInstance(wfSymTable.getVariableDataType(exprText));
						vdt.setRefNView(wfSymTable.getRefNView(exprText));
						vdt.setNViewComponent(wfSymTable.getNViewComponent(exprText));
						wfSymTable.addFetchVariable(varName);
						getExpressionValidator().checkAlreadyDefinedOrAdd(varName, vdt, iterDetails);
					} else if (wfSymTable.getVariableDTypeInstance(exprText) !=null
							&& wfSymTable.getVariableDTypeInstance(exprText).isGroupFieldType()) {
						statementTree.token = new CommonToken(47, "FOREACHRECORD");
						// The stored group-field type is cloned before it is handed to
						// checkAlreadyDefinedOrAdd as the loop variable's type.
						VariableDataType vdt = wfSymTable.getVariableDTypeInstance(exprText).clone();
						getExpressionValidator().checkAlreadyDefinedOrAdd(varName, vdt, iterDetails);
					} else if (exprDataType.equals("OBJECT")) {
						// If none of the branches in this chain matches, the loop variable is not
						// declared here at all.
						getExpressionValidator().checkAlreadyDefinedOrAdd(varName, VariableDataType.getInstance(exprDataType, false), iterDetails);
					}
				} else if (symTable.hasForm(exprText)) {
					/*
					 * Conversion to FETCH statement case. (New Form is also considered as CRData
					 * form).
					 */
					statementTree.token = new CommonToken(47, "FOREACHRECORD");
					// A bare form name is turned into a FETCHSTATMENT node whose DO child holds
					// the form name. The 47 branch below and getSyntax both look for this DO
					// child.
					CommonTree fetchStatement = new CommonTree(
							new CommonToken(19, "FETCHSTATMENT"));

					NView nView = symTable.getNView(exprText);
					// The loop variable is typed by the form name and points at the form's NView,
					// so each iteration yields one record of that form.
					VariableDataType varType = VariableDataType.getInstance(exprText);
					varType.setNView(Boolean.TRUE);
					varType.setRefNView(nView);

					CommonTree doTree = new CommonTree(new CommonToken(26, "DO"));
					doTree.addChild(new CommonTree(new CommonToken(810, exprText)));
					fetchStatement.addChild(doTree);
					iterDetails.setChild(1, fetchStatement);
					wfSymTable.addFetchVariable(varName);
					getExpressionValidator().checkAlreadyDefinedOrAdd(varName, varType, iterDetails);
				} else if (frmSymTable.hasNViewComp(exprText)) {
					/*********************************************
					 * Different cases determine in this step. Link name as a FOR value. SubForm in a for each loop.
					 * Lookup FormComponent in for loop. List type FormComponent in for loop.
					 *********************************************/
					statementTree.token = new CommonToken(20, "FOREACH");
					// The component's own data type is the default. Subforms and lookups override
					// it below.
					NViewComponent nViewComp = frmSymTable.getNViewCompDetail(exprText);
					String dataType = nViewComp.getDataType();
					VariableDataType varType = VariableDataType.getInstance(dataType);
					// A subform loop variable takes the subform's referenced form name as its type
					// and carries the NView, the field name and the component.
					if (nViewComp.isSubForm()) {
						dataType = nViewComp.getRefNViewName();
						varType.setNView(Boolean.TRUE);
						varType.setRefNView(nViewComp.getRefNView());
						varType.setDataType(dataType);
						varType.setSubFormField(exprText);
						varType.setNViewComponent(nViewComp);
					} else if (nViewComp.isLookup()) {
						// The referenced form's component details are loaded first, so that the
						// lookup's display component can be found. The type becomes the list type
						// of that component's data type.
						NView refNView = nViewComp.getRefNView();
						refNView.loadNViewCompDetails();
						NViewComponent nviewComp = refNView.getNViewCompDetail(nViewComp.getRefNViewComp());
						dataType = BuiltInFunctions.getListType(nviewComp.getDataType());
						varType.setDataType(dataType);
						varType.setNView(Boolean.TRUE);
						varType.setRefNView(refNView);
					}
					CommonTree doTree = new CommonTree(new CommonToken(26, "DO"));
					doTree.addChild(new CommonTree(new CommonToken(810, exprText)));
					// The expression is swapped for the DO node only when the resulting type is
					// not a list. A list-typed component keeps its original expression.
					if (!FunctionsUtil.isList(dataType)) {
						iterDetails.setChild(1, doTree);
					}
					// In new-NView actions, every component kind is flagged as a new NView and
					// bound to the component name.
					if (OperatorConstants.isNewNViewAction(workFlowAction)) {
						varType.setNewNView(Boolean.TRUE);
						varType.setSubFormField(exprText);
					}
					getExpressionValidator().checkAlreadyDefinedOrAdd(varName, varType, iterDetails);
				} else if (wfSymTable.isNViewVariable(exprText)) {
					// The loop variable takes the same type name as the record variable. Unlike
					// the earlier record-variable case, no NView reference is copied here.
					statementTree.token = new CommonToken(47, "FOREACHRECORD");
					getExpressionValidator().checkAlreadyDefinedOrAdd(varName,
							VariableDataType.getInstance(wfSymTable.getVariableDataType(exprText)), iterDetails);
				}
			} else { 
				/*
				 * For componentListType inside fetchTask.
				 * Eg 1 : for each i in zoho.appcreation.getAllApps.Application_Name{
				 * info i;
				 * }
				 * 
				 * Eg 2 : numberList = liveForm.NumberList.tolist().Multi_Field_Row; 
				 */
				CommonTree fetchDet = (CommonTree) liExpr.getChild(0);
				// For the example above, fetTaskName is "liveForm" and fetchFieldName is
				// "multiField".
				String fetTaskName = fetchDet.getText();
				String fetchFieldName = fetchDet.getChild(0).getText();
				// An owner that is not a record variable, INPUT, THIS or THISAPP is an error
				// unless it is OLD in workflow action 12. An undeclared owner gives
				// undefinedVariable, and a declared owner gives varAlreadyDefDT with its actual
				// type.
				if (!wfSymTable.isNViewVariable(fetTaskName) && !fetTaskName.equalsIgnoreCase("INPUT") && !fetTaskName.equalsIgnoreCase("THIS") && !fetTaskName.equalsIgnoreCase("THISAPP")) {
					if(!fetTaskName.toUpperCase().equals("OLD") || getWorkFlowAction() != 12) {
						/*
						 * 1. for each i in liveForm.multiField{ info i; }
						 */
						if (!wfSymTable.hasVariable(fetTaskName)) {
							throw new PopulateException("undefinedVariable", fetTaskName, fetchDet.getLine());
						}
						throw new PopulateException("varAlreadyDefDT",
								new String[] { fetTaskName, wfSymTable.getVariableDataType(fetTaskName) },
								fetchDet.getLine());
					}
					// OLD is accepted only for workflow action 12.
					if(!getFormBean().hasNViewComp(fetchFieldName)) {
						throw new PopulateException("undefinedVariable", fetchFieldName, fetchDet.getLine());
					}
					VariableDataType varType = VariableDataType.getInstance(getFormBean().getFormLinkName());
					varType.setRefNView(getFormBean());
					getExpressionValidator().checkAlreadyDefinedOrAdd(fetTaskName, varType, fetchDet);
				}
				// The type starts empty and variableDataType starts null. Each branch below either
				// fills both of them or throws.
				VariableDataType varType = new VariableDataType();
				String variableDataType = null;
				if((liExpr.getChild(0).getText().equalsIgnoreCase("THIS") || liExpr.getChild(0).getText().equalsIgnoreCase("THISAPP")) && liExpr.getChild(0).getChild(0).getText().equalsIgnoreCase("VARIABLES")){
					String groupName = "$default";
					int variableIndex = 1;
					// With three children the layout is VARIABLES, group, name. With two it is
					// VARIABLES, name, and the group stays "$default". For example,
					// THISAPP.VARIABLES.grp.x yields group "grp" and reads the name at index 2.
					if(liExpr.getChild(0).getChildCount()==3) {
						groupName = liExpr.getChild(0).getChild(variableIndex).getText();
						variableIndex++;
					}
					String variableName = liExpr.getChild(0).getChild(variableIndex).getText();
					String type = liExpr.getChild(0).getText().equalsIgnoreCase("THIS") ? "THIS.VARIABLES" : "THISAPP.VARIABLES";
					if(getReferencer().getSpecialVariableFactory().hasSpecialVariable(type, groupName, variableName)) {
						SpecialVariable variable = getReferencer().getSpecialVariableFactory().getSpecialVariable(type, groupName, variableName);
						// Only the display type of the special variable is used.
						varType.setDataType(variable.getSpecialDatatType().getDisplayType());
						// Only the main type is considered, not the subtype
						variableDataType = variable.getSpecialDatatType().getDisplayType();
					}
					else {
						boolean isDefaultGroup =  "$default".equals(groupName);
						boolean isGroupExists = getReferencer().getSpecialVariableFactory().hasGroup(groupName);
						String variableType = type.equalsIgnoreCase("THIS.VARIABLES") ? "Global Variable" : "Application Variable";
						// The error message depends on the case. The default group gives
						// specialVariableNotExistsError. A missing named group gives
						// specialVariableGroupNotExistsError. An existing group without that
						// variable gives the third key. The label says Global Variable for THIS
						// and Application Variable for THISAPP.
						String messageKey = isDefaultGroup ? "specialVariableNotExistsError" : (!isGroupExists ? "specialVariableGroupNotExistsError" : "specialVariableGroupExistsAndVariableNotExistsError");
						throw new PopulateException(messageKey, new String[] { variableType, variableName, groupName },
								liExpr.getLine());
					}
				}else { 
					if (!fetTaskName.equalsIgnoreCase("INPUT")) {
						/*
						 * for each i in liveForm.listField.tolist().slice(0,3){
						 * info i;
						 * }
						 */
						NView refNViewDet = getExpressionValidator().getNViewObjRef(fetTaskName);						
						if (refNViewDet.hasNViewComp(fetchFieldName)) {
							NViewComponent refNViewComp = refNViewDet.getNViewCompDetail(fetchFieldName);
							if(refNViewComp.isSubForm() || refNViewComp.isLookup()) {
								// Subform and lookup fields produce an NView-backed type. A lookup
								// again uses the list type of the referenced display component's
								// data type.
								variableDataType = refNViewComp.getDataType();
								if(refNViewComp.isLookup()) {
									NView refNView = refNViewComp.getRefNView();
									refNView.loadNViewCompDetails();
									NViewComponent nviewComp = refNView.getNViewCompDetail(refNViewComp.getRefNViewComp());
									variableDataType = BuiltInFunctions.getListType(nviewComp.getDataType());
								}
								varType.setDataType(variableDataType);
								varType.setNView(Boolean.TRUE);
								varType.setRefNView(refNViewComp.getRefNView());
								varType.setNViewComponent(refNViewComp);
							}else {
								// Ordinary fields take their type from getNViewCompType.
								variableDataType = getExpressionValidator().getNViewCompType(refNViewComp);
								varType.setDataType(variableDataType);
							}
						} else {
							throw new PopulateException("varNotInFrm",new String[] { fetchFieldName, refNViewDet.getFormLinkName() }, fetchDet.getLine());
						}
					} else if (fetTaskName.toUpperCase().equals("INPUT") && !isCustomWorkflow) {
						/*
						 * for each i in input.List-then field { info i; }
						 */
						if (frmSymTable.hasNViewComp(fetchFieldName)) {
							// INPUT outside custom workflows reads the field from the form bean. A
							// subform field's type is replaced by the subform's form name.
							variableDataType = getExpressionValidator().getNViewCompType(frmSymTable, fetchFieldName);
							NViewComponent refNViewComp = frmSymTable.getNViewCompDetail(fetchFieldName);
							if(refNViewComp.isSubForm() && OperatorConstants.isNewNViewAction(workFlowAction)) {
								varType.setNewNView(Boolean.TRUE);
								varType.setSubFormField(fetchFieldName);
							}
							if(refNViewComp.isSubForm()) {
								variableDataType = refNViewComp.getRefNViewName();
								varType.setNView(Boolean.TRUE);
								varType.setRefNView(refNViewComp.getRefNView());
								varType.setNViewComponent(refNViewComp);
							}else if(refNViewComp.isLookup()) {
								NView refNView = refNViewComp.getRefNView();
								refNView.loadNViewCompDetails();
								NViewComponent nviewComp = refNView.getNViewCompDetail(refNViewComp.getRefNViewComp());
								variableDataType = BuiltInFunctions.getListType(nviewComp.getDataType());
								varType.setDataType(variableDataType);
								varType.setNView(Boolean.TRUE);
								varType.setRefNView(refNView);
							}
							// The iteration expression becomes a bare token-810 node holding the
							// field name. The DO wrapping below may replace it again.
							iterDetails.setChild(1, new CommonTree(new CommonToken(810, fetchFieldName)));
						} else {
							throw new PopulateException("undefinedVariable", fetchFieldName, liExpr.getLine());
						}
					} else if (fetTaskName.toUpperCase().equals("INPUT")) {
						/*
						 *for each i in fileupload.zfile.toFile().addRow{
						 *	 info i;
						 *} 
						 */
						//Deluge Api - handling specialVariable 
						if(getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable(fetTaskName.toUpperCase(), null, fetchFieldName)) {
							variableDataType = wfSymTable.getVariableDataType(fetchFieldName);
							varType.setDataType(variableDataType);
							getExpressionValidator().checkAlreadyDefinedOrAdd(varName, varType, iterDetails);
							validateStatements((CommonTree) statementTree.getChild(1),false);
							return null;
						}	
						if (wfSymTable.hasVariable(fetchFieldName)) {
							// Otherwise the field must be a declared workflow variable, and its
							// declared type is the iteration type.
							variableDataType = wfSymTable.getVariableDataType(fetchFieldName);
							iterDetails.setChild(1, new CommonTree(new CommonToken(810, fetchFieldName)));
						} else {
							throw new PopulateException("undefinedVariable", fetchFieldName, liExpr.getLine());
						}
					}
				}
				
				/*
				 * (liveForm.multi_negative_field.tolist().orderAsc(); for each i in liveForm.multi_negative_field.tolist().orderAsc() { for each k in liveForm.multi_Field.tolist().orderAsc() , })
				 */
				if (!FunctionsUtil.isList(variableDataType) && OperatorConstants.isDelugeType(variableDataType)) {
					throw new PopulateException("listIterateError",
							new String[] { fetchDet.toStringTree(), variableDataType },
							statementTree.getLine());
				}
				// When the type is not a list and the field is not a subform of the form bean, the
				// expression is wrapped in a DO node. For INPUT the node holds the field name; for
				// any other owner it holds the fetch-detail subtree itself.
				if(!FunctionsUtil.isList(variableDataType) && (frmSymTable == null || !frmSymTable.hasNViewComp(fetchFieldName) || !frmSymTable.getNViewCompDetail(fetchFieldName).isSubForm())){
					CommonTree customFetch = new CommonTree(new CommonToken(26, "DO"));
					if(fetTaskName.toUpperCase().equals("INPUT")){
						customFetch.addChild(new CommonTree(new CommonToken(810, fetchFieldName)));
					}else {
						customFetch.addChild(fetchDet);
					}
					iterDetails.setChild(1,customFetch);
				}

				// A list type is reduced to its element type. Any other type is kept as it is.
				variableDataType = FunctionsUtil.isList(variableDataType) ? DelugeFunctionUtil.getListElementType(variableDataType) : variableDataType;
				varType.setDataType(variableDataType);
				getExpressionValidator().checkAlreadyDefinedOrAdd(varName, varType, iterDetails);
			}
			// The body is validated only after the loop variable has been declared, so references
			// to it inside the body resolve.
			validateStatements((CommonTree) statementTree.getChild(1),false);

		} else if (statementTree.getType() == 47) {
			// For CDB records iterate
			CommonTree iterDetails = (CommonTree) statementTree.getChild(0);
			// This branch handles trees that already carry the FOREACHRECORD token when validate
			// is called. Here the name sits under the expression's first child, for example the
			// form name inside a DO node.
			CommonTree formExpr = (CommonTree) iterDetails.getChild(1);
			String exprText = formExpr.getChild(0).getChild(0).getText();
			if (!symTable.hasForm(exprText)) {
				// A record variable cannot be the target of a record fetch. Any other non-form
				// expression must have a list type or a form's type.
				if (wfSymTable.isNViewVariable(exprText)) {
					throw new PopulateException("formVarInFetch", exprText,
							statementTree.getLine());
				} else {
					VariableDataType varType = getExpressionValidator().validateExpression(formExpr);
					String exprDataType = varType.getDataType();
					if (!FunctionsUtil.isList(exprDataType) && !symTable.hasForm(exprDataType)) {
						throw new PopulateException("listIterateError", new String[] { formExpr.getText(), exprDataType },
								statementTree.getLine());
					}

					if (FunctionsUtil.isList(exprDataType)) {
						String listType = DelugeFunctionUtil.getListElementType(exprDataType);
						getExpressionValidator().checkAlreadyDefinedOrAdd(varName, VariableDataType.getInstance(listType), iterDetails);
					} else {
						getExpressionValidator().checkAlreadyDefinedOrAdd(varName, VariableDataType.getInstance(exprDataType), iterDetails);
					}
				}
			} else {
				// else, FETCH STATEMENT case handling
				if (iterDetails.getChildCount() > 2) {
					throw new PopulateException("lookupIterationRestriction", statementTree.getLine());
				}
				CommonTree doExpr = (CommonTree) formExpr.getChild(0);
				String fetFormLinkName = doExpr.getChild(0).getText();
				NView fetFrmSymTable = null;
				// A record variable supplies its NView directly and replaces the expression with a
				// bare name node. Otherwise validateCrDataObjectTask resolves the NView from the
				// fetch expression, starting from an empty stack.
				if (wfSymTable.isNViewVariable(fetFormLinkName)) {
					fetFrmSymTable = wfSymTable.getRefNView(fetFormLinkName);
					iterDetails.setChild(1, new CommonTree(new CommonToken(810, fetFormLinkName)));
				} else {
					fetFrmSymTable = getExpressionValidator().validateCrDataObjectTask(formExpr, false, null, new Stack<>());
				}
				
				// The data-access restriction is checked against the resolved form before the loop
				// variable is declared.
				getReferencer().getWfValidator().getValidationRestrictionInterface().validateDataAccessRestriction("FOREACHRECORD",fetFrmSymTable,statementTree.getLine());
				
				String dataType = fetFrmSymTable.getFormLinkName();
				VariableDataType varType = VariableDataType.getInstance(dataType);
				varType.setNView(true);
				varType.setRefNView(fetFrmSymTable);
				getExpressionValidator().checkAlreadyDefinedOrAdd(varName, varType, iterDetails);
			}
			
			// Child 1 is re-read after any replacement. A record-variable target now has the 810
			// node, not type 19, so only true fetch statements register the loop variable as a
			// fetch variable.
			if (statementTree.getChild(0).getChild(1).getType() == 19) {
				wfSymTable.addFetchVariable(varName);
			}
			validateStatements((CommonTree) statementTree.getChild(1),false);
		}
		return null;

	}

	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		// CPA referencers use the CPA-specific analyzer methods; all others use the standard ones.
		if(getReferencer().isCPA()) {
			return getExpressionAnalyzer().analyzeCPARecordIterator(statementTree);
		}
		return getExpressionAnalyzer().analyzeRecordIterator(statementTree);
	}
	
	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		if(getReferencer().isCPA()) {
			return getExpressionAnalyzer().analyzeCPARecordIteratorForExpr(statementTree);
		}
		return getExpressionAnalyzer().analyzeRecordIteratorForExpr(statementTree);
	}
	
	@Override
	public int getType() {
		// Always reports 20, the FOREACH token type, even though validate may change the tree's
		// token to 47.
		return 20;
	}

	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) throws Exception {
		// The placeholder map is filled with the expression, the variable, the body and, for
		// lookups, the lookup variable, and then applied to the for-each template.
		HashMap<String, Object> forEachRecMap = getStatementDetContainer(tabSpace);
		CommonTree iterDetails = (CommonTree) statementTree.getChild(0);
		CommonTree formExpr = (CommonTree) iterDetails.getChild(1);
		String idStr = formExpr.getText();
		String varName = iterDetails.getChild(0).getText();

		// A DO child marks the fetch shape that validate builds for forms. Its first child is the
		// form name, and a third iteration child names the lookup field.
		if (formExpr.getChildCount() > 0 && formExpr.getChild(0).getType() == 26) {
			String formName = formExpr.getChild(0).getChild(0).getText();
			NView refNView = getExpressionGenerator().getNViewObjRef(varName);			
			if (iterDetails.getChildCount() > 2) {
				String lookupVar = iterDetails.getChild(2).getText();
				try {
					NView currentNView = getSymbolTable().getNView(formName);
					// Converting the lookup field to its component id may fail. The failure is
					// printed and <LOOKUP_VAR> is then left out of the map.
					lookupVar = getExpressionGenerator().getFormCompID(currentNView, lookupVar);
					forEachRecMap.put("<LOOKUP_VAR>", lookupVar);
				} catch (Exception e) {
					e.printStackTrace();
				}				
				getExpressionGenerator().getFormID(refNView);
			}
			idStr = getExpressionGenerator().getExpressionString(formExpr);
		}else if (formExpr.getChildCount() > 0 && formExpr.getChild(0).getText().equalsIgnoreCase("THISAPP") && formExpr.getChild(0).getChild(0).getText().toUpperCase().startsWith("VARIABLES")){
			// The THISAPP variable uses the same group and name child layout as in validate. If
			// the special variable is not found, idStr keeps the expression's raw text.
			CommonTree variableTree = (CommonTree) formExpr.getChild(0);
			String groupName = "$default";
			int variableIndex = 1;
			if(variableTree.getChildCount()==3) {
				groupName = variableTree.getChild(variableIndex).getText();
				variableIndex++;
			}
			String variableName = variableTree.getChild(variableIndex).getText();
			if(getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable("THISAPP.VARIABLES",groupName, variableName)) {
				SpecialVariable variable = getReferencer().getSpecialVariableFactory().getSpecialVariable("THISAPP.VARIABLES",groupName, variableName);
				idStr = getExpressionGenerator().getSpecialVariableID(variable);
			}
		}else {
			idStr = getExpressionGenerator().getExpressionString(formExpr);
		}
		forEachRecMap.put("<EXPRESSION>", idStr);
		forEachRecMap.put("<VARIABLE>", varName);
		// The body is generated with the same indentation and is then inserted as the workflow
		// part of the template.
		String workflowStr = generateStatements((CommonTree) statementTree.getChild(1), tabSpace);
		forEachRecMap.put("<WORKFLOW>", workflowStr);

		return getTemplate().getSyntaxDef(getTemplate().getForEachSyntax(), forEachRecMap);
	}

	@Override
	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
		CommonTree iteratorDetails = (CommonTree) statementTree.getChild(0);
		// The body is located as the first child of type 6, not by its position.
		CommonTree workflowTree = (CommonTree) statementTree.getFirstChildWithType(6);
		JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
		CommonTree expressionTree = (CommonTree)iteratorDetails.getChild(1);
		// The expression tree is adjusted before its string and value type are generated.
		fixExpressionTreeForVisualJSON(expressionTree);
		JSONObject valueDet = new JSONObject();
		ExpressionGenerator expGen = getExpressionGenerator();
		valueDet.put("value", expGen.getExpressionString(expressionTree));
		valueDet.put("valueType", expGen.valueType(expressionTree));
		JSONObject visualJSON = new JSONObject();
		visualJSON.put("iterationObject", valueDet);
		String exprText = iteratorDetails.getChild(1).getText();
		String varName = iteratorDetails.getChild(0).getText();
		WorkFlowSymbolTable wfSymTable = getWFSymTable();
		String iterable = ((CommonTree) iteratorDetails.getChild(1)).toString();
		VariableDataType varType = null;
		// A form name is typed directly as an NView reference. Everything else goes through
		// expression validation.
		if(getSymbolTable().hasForm(iterable)) {
			NView nView = getSymbolTable().getNView(exprText);
			varType = VariableDataType.getInstance(exprText);
			varType.setNView(Boolean.TRUE);
			varType.setRefNView(nView);
		}else {
			varType = getExpressionValidator().validateExpression((CommonTree) iteratorDetails.getChild(1));
		}
		String exprDataType = varType.getDataType();	
		valueDet.put("dataType", exprDataType);
		// The loop variable is first added with the type of the whole expression. The chain below
		// then passes it to checkAlreadyDefinedOrAdd with the element or iteration type.
		getWFSymTable().addVariable(varName, VariableDataType.getInstance(varType));
		// This chain mirrors validate's expression branch but has no lookup-record or group-field
		// cases. It rewrites the tree only by switching the token for NView variables.
		if (FunctionsUtil.isList(exprDataType)) {
			//In new form Lookups, even single record lookup is displayed as List type.				
				String listType = DelugeFunctionUtil.getListElementType(exprDataType);
				getExpressionValidator().checkAlreadyDefinedOrAdd(varName, VariableDataType.getInstance(listType, false),
						iteratorDetails);
			} else if (exprDataType.toUpperCase().equals(DataTypes.DelugeType.COLLECTION.getTypeAsString().toUpperCase())) {
				/*
				 * (letters = [{"name":...}, {"name":...}]; for each i in letters { info
				 * i.get("name"); })
				 */
				VariableDataType collectionVar = VariableDataType.getInstance(DataTypes.DelugeType.OBJECT.getTypeAsString(), false);
				getExpressionValidator().checkAlreadyDefinedOrAdd(varName, collectionVar, iteratorDetails);
			} else if (exprDataType.toUpperCase().equals(DataTypes.DelugeType.MAP.getTypeAsString().toUpperCase()) || exprDataType.equals("FILE")) {
				VariableDataType mapVar = VariableDataType.getInstance(DataTypes.DelugeType.OBJECT.getTypeAsString(), false);
				getExpressionValidator().checkAlreadyDefinedOrAdd(varName, mapVar, iteratorDetails);
			} else if (exprDataType.equals("STRING")) {
				getExpressionValidator().checkAlreadyDefinedOrAdd(varName, VariableDataType.getInstance("STRING", false),
						iteratorDetails);
			} else if (wfSymTable.isNewNViewVariable(exprText)) {
				// SubForm Object traversing in for-each.
				if (OperatorConstants.isNewNViewAction(wfSymTable.getWorkFlowType())
						&& wfSymTable.isNewNViewVariable(exprText)) {
					varType.setNView(Boolean.TRUE);
					varType.setNewNView(Boolean.TRUE);
					varType.setSubFormField(wfSymTable.getRefSubFormField(exprText));
				}
				getExpressionValidator().checkAlreadyDefinedOrAdd(varName, varType, iteratorDetails);
			} else if (wfSymTable.isNViewVariable(exprText)) {
			// SubForm Object traversing in for-each.
				statementTree.token = new CommonToken(47, "FOREACHRECORD");
				VariableDataType vdt = VariableDataType.getInstance(wfSymTable.getVariableDataType(exprText));
				vdt.setRefNView(wfSymTable.getRefNView(exprText));
				getExpressionValidator().checkAlreadyDefinedOrAdd(varName, vdt, iteratorDetails);
			} else if (exprDataType.equals("OBJECT")) {
				getExpressionValidator().checkAlreadyDefinedOrAdd(varName, VariableDataType.getInstance(exprDataType, false), iteratorDetails);
			}
		// dataTypeInstance is built from the expression's type, while dataType is read back from
		// the symbol table entry for the loop variable.
		visualJSON.put("dataTypeInstance", VariableDataTypeClone.getInstance(varName, varType));
		visualJSON.put("dataType",  wfSymTable.getVariableDataType(varName) );
		visualJSON.put("variableName", varName);
		statementDet.put("referredVariables",
					wfSymTable.getReferredVariables());
		JSONArray statements = getJSONArray(workflowTree, tabSpace);	
		statementDet.put("statements",statements);		
		String taskName = statementDet.has("taskName") ? statementDet.get("taskName").toString() : null;
		// The task is a record iteration when the container names FetchRecords, carries
		// formLinkName, or has a non-Deluge dataType. For example, a container with formLinkName
		// gives EachRecordIteration. Every other case gives EachElementIteration.
		if((taskName != null && taskName.equals("FetchRecords")) || (statementDet.has("formLinkName")) || (statementDet.has("dataType") && ! OperatorConstants.isDelugeType((String) statementDet.get("dataType")))) {
			taskName = "EachRecordIteration";
		}else {
			taskName = "EachElementIteration"; 
		}
		statementDet.put("taskName",taskName);
		statementDet.put("visualJSON",visualJSON);
		return statementDet;
	}

	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
		WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
		// The bean starts as EachRecordIteration. The taskName computed by getJSON is then stored
		// through setValues.
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("EachRecordIteration", wfSymTable.getDescription(),wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
		JSONObject statementMap = getJSON(statementTree,"");
		visualBuilderBeanObject.setChildTask((JSONArray) statementMap.get("statements"));	
		visualBuilderBeanObject.setValues("referredVariables", statementMap.get("referredVariables"));
		visualBuilderBeanObject.setValues("taskName", statementMap.get("taskName"));
		visualBuilderBeanObject.setVisualJson(statementMap.getJSONObject("visualJSON"));
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}
	
	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template , String tabSpace) throws Exception {
		HashMap<String, Object> forEachRecMap = getStatementDetContainer(tabSpace);
		JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
		// This reverses getJSON: the loop expression comes from iterationObject.value and the
		// variable from variableName. Child tasks are read under the CHILD_TASKS key.
		forEachRecMap.put("<EXPRESSION>", visualJSON.getJSONObject("iterationObject").get("value"));
		forEachRecMap.put("<VARIABLE>", visualJSON.get("variableName"));
		String workflowStr = generateStatementsFromJSON(statementJSON.getJSONArray(VisualBuilderBeanObject.VisualBlockJSONKeys.CHILD_TASKS.getKey()), tabSpace);
		forEachRecMap.put("<WORKFLOW>", workflowStr);
		return template.getSyntaxDef(template.getForEachSyntax(), forEachRecMap);
	}
	
	@Override
	public String generateScriptHeaderFromJSON(JSONObject statementJSON, DelugeSyntaxes template , String tabSpace) throws Exception {
		HashMap<String, Object> forEachRecMap = getStatementDetContainer(tabSpace);
		JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
		forEachRecMap.put("<EXPRESSION>", visualJSON.getJSONObject("iterationObject").get("value"));
		forEachRecMap.put("<VARIABLE>", visualJSON.get("variableName"));
		// An empty workflow renders only the loop header, using the same template as the full
		// script.
		forEachRecMap.put("<WORKFLOW>", "");
		return template.getSyntaxDef(template.getForEachSyntax(), forEachRecMap);
	}

}
