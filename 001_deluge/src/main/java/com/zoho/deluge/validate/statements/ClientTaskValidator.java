/*
 * Validates, analyses and renders client-side task statements held as ANTLR CommonTree nodes. The
 * task itself is the statement's first child. validate checks each task's field arguments against
 * the form bean, the workflow symbol table and the workflow action, and throws a PopulateException
 * with a message key at the first problem. analyze and analyzeForExpr read the same tree shapes
 * into a ClientTask, and register it as a referral when its target variable has no value object
 * yet. getSyntax and getJSON turn the tree back into script text or a visual-builder JSON block,
 * and generateScriptfromJSON reverses getJSON through the taskName it stores. validate and
 * getSyntax may rewrite child nodes of the tree in place, so passes that run after them see the
 * rewritten shape.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.analyzer.TreeToExpressionConverter;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.statements.ClientTask;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.deluge.validate.ValidationRestrictionInterface;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.parser.util.OperatorConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

/**
 * Takes the referencer, form bean, symbol tables, template and expression helpers it uses from the
 * inherited TaskValidator accessors.
 */
public class ClientTaskValidator extends TaskValidator {

	public ClientTaskValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {

		// Every check below reads this task node; statementTree itself is read only for its type
		// and its line.
		CommonTree clientTree = (CommonTree) statementTree.getChild(0);
		String validateTask = null;
		// For type 25 the task name is the text of the function node under it, otherwise the
		// node's own text; validateTask is passed to each validateRestrictFunction call.
		if(clientTree.getType() == 25) {
			validateTask = clientTree.getChild(0).getText();
		} else {
			validateTask  = clientTree.getText();
		}
		ValidationRestrictionInterface validationRestrictionInterface = getReferencer().getWfValidator().getValidationRestrictionInterface();
		// Field checks run when the action is a client action and the node is not type 649, or for
		// type 437 under any action; type 649, type 83 and all other tasks go to the branches at
		// the end.
		if((RestrictionUtil.isClientAction(getWorkFlowAction()) && clientTree.getType() != 649) || clientTree.getType() == 437){
			int clientFuncType = clientTree.getType();

			// The six listed types take field arguments, one per child of the task node.
			if(clientFuncType == 623 || clientFuncType == 436 || clientFuncType == 674 || clientFuncType == 672 ||clientFuncType == 673 || clientFuncType == 437) {
				
				if(clientTree.getChildCount() > 1 && clientFuncType == 437) {
					throw new PopulateException("focusMultipleFieldError", clientTree.getLine());
				}
				
				// clientNView starts as the form bean and switches to a subform's referenced view
				// when an argument is qualified, so the existence checks run against the view that
				// owns the field.
				for (int argInd=0; argInd<clientTree.getChildCount(); argInd++) {

					CommonTree fieldTree = (CommonTree) clientTree.getChild(argInd);
					String fieldLinkName = fieldTree.getText();
					NView clientNView = getFormBean();
					NViewComponent nviewComp = null;
					List<String> childComps  = new ArrayList<>();

					// Types 28 and 191 wrap a qualified reference: the wrapper's child is the
					// qualifier and that qualifier's first child is the field. For example 28 ->
					// orders -> qty gives subFormField orders and fieldLinkName qty.
					if(fieldTree.getType() ==  28 || fieldTree.getType() ==  191) {

						fieldTree = (CommonTree) fieldTree.getChild(0);
						childComps.add(fieldTree.getText());
						String subFormField = fieldTree.getText();
						fieldLinkName = fieldTree.getChild(0).getText();
						// For type 437 the qualifier and all of its children go into childComps
						// for validateFocusTaskSupported, which may throw; a null child is kept as
						// a null entry.
						if(clientFuncType == 437) {
							if(fieldTree.getChildren() !=null ) {
								for(Object attribute : fieldTree.getChildren()) {
									childComps.add((attribute != null) ? ((CommonTree)attribute).getText() : null);
								}
							}
							validationRestrictionInterface.validateFocusTaskSupported(childComps , getReferencer(), clientTree.getLine());
						}

						// Outside a subform action an INPUT qualifier skips this block and leaves
						// nviewComp null, so the field is then looked up in the form bean itself.
						if(!RestrictionUtil.isSubFormAction(getWorkFlowAction()) && !subFormField.equalsIgnoreCase("INPUT")) {
							nviewComp = getFormBean().getNViewCompDetail(subFormField);

							if(getWFSymTable().hasVariable(subFormField) && nviewComp == null) {

								// A qualifier that is a symbol-table variable but not a form
								// component is accepted only for type 623, and only if it is a
								// view variable; every other such case is reported as undefined.
								if(clientFuncType != 623 || !getWFSymTable().isNViewVariable(subFormField)) {
									throw new PopulateException("undefinedVariable", subFormField, clientTree.getLine());
								}

								NView refNView = getWFSymTable().getRefNView(subFormField);
								// nviewComp becomes the form's subform component that the variable
								// refers to, so the block below switches clientNView to that
								// subform's view.
								nviewComp = getFormBean().getNViewCompDetail(getWFSymTable().getRefSubFormField(subFormField));
								// The referenced view is loaded before its field is read; the
								// field must exist there and must be a lookup or select component.
								refNView.loadNViewCompDetails();
								NViewComponent refComp = refNView.getNViewCompDetail(fieldLinkName);
								if(refComp == null) {
									throw new PopulateException("fieldNotExistInForm", new String[] {fieldLinkName, refNView.getFormLinkName()}, clientTree.getLine());
								}
								if(!refComp.isLookup() && !refComp.isSelectComponent()) {
									throw new PopulateException("clearSubForm", fieldTree.getLine());
								}


							}else if(nviewComp != null) {
								// A qualifier that names a form component must be a subform or a
								// group field.
								if(!nviewComp.isSubForm() &&  !nviewComp.isGroupField()) {
									throw new PopulateException("subFormField", subFormField, fieldTree.getLine());

								}
							} else {
								throw new PopulateException("undefinedVariable", subFormField, clientTree.getLine());
							}
						} else if(RestrictionUtil.isSubFormAction(getWorkFlowAction()) && subFormField.equalsIgnoreCase("ROW")) {
							String fieldName = getWFSymTable().getRefSubFormField(subFormField.toLowerCase());
							nviewComp = getFormBean().getNViewCompDetail(fieldName);
							clientNView = nviewComp.getRefNView();
						}else if(RestrictionUtil.isSubFormAction(getWorkFlowAction())) {
							throw new PopulateException("invalidTaskInSubForm", fieldTree.getLine());
						}

						// Unless the qualifier is INPUT or a group field, the field must exist in
						// the subform's referenced view, which is loaded first; a group field is
						// checked by validateGroupComp instead.
						boolean isGroupField = nviewComp != null && nviewComp.isGroupField();
						if(!subFormField.toUpperCase().equals("INPUT".toUpperCase()) && !isGroupField ) {
							clientNView = nviewComp.getRefNView();
							clientNView.loadNViewCompDetails();
						}
						if(isGroupField) {
							getExpressionValidator().validateGroupComp(nviewComp, fieldLinkName, clientTree.getLine());
						} else if(!clientNView.hasNViewComp(fieldLinkName)) {
							throw new PopulateException("fieldNotExistInForm", new String[] {fieldLinkName, clientNView.getFormLinkName()}, clientTree.getLine());
						}
					} else if(clientFuncType == 437) {
						childComps.add(fieldTree.getText());
						validationRestrictionInterface.validateFocusTaskSupported(childComps , getReferencer(), clientTree.getLine());
					}

					// This check runs for every argument, qualified or not: against nviewComp when
					// it is a group field, otherwise against clientNView.
					boolean isGroupField = nviewComp != null && nviewComp.isGroupField();
					if(isGroupField) {
						getExpressionValidator().validateGroupComp(nviewComp, fieldLinkName, clientTree.getLine());
					} else if(!clientNView.hasNViewComp(fieldLinkName)) {
						throw new PopulateException("fieldNotExistInForm", new String[] {fieldLinkName, clientNView.getFormLinkName()}, clientTree.getLine());
					}
					// The field's own component is the child of the resolved qualifier component,
					// or the field found in clientNView when no qualifier was resolved; every
					// check below runs on it.
					nviewComp = (nviewComp != null) ? nviewComp.getNextComponent(fieldLinkName) : clientNView.getNViewCompDetail(fieldLinkName);

					validationRestrictionInterface.validateRestrictFunction(validateTask, "CLIENTTASK", nviewComp, statementTree.getLine());

					// System fields and components flagged as client-action restricted reject
					// every task here.
					if(OperatorConstants.isSystemField(fieldLinkName) || nviewComp.isClientActionRestricted()) {
						throw new PopulateException("funcNotApplicable", new String[] {clientTree.getText(), fieldLinkName}, clientTree.getLine());
					}

					// Types 672 and 673 cannot target a subform, a notes component or a component
					// for which isZiaField is true.
					if((clientFuncType == 673 || clientFuncType == 672) && (nviewComp.isSubForm() || nviewComp.isNotesComponent() || nviewComp.isZiaField())) {
						throw new PopulateException("funcNotApplicable", new String[] {clientTree.getText(), fieldLinkName}, clientTree.getLine());
					}

					// A task whose text is clear, in any case, is only allowed on a field with
					// drop-down behaviour.
					if(clientTree.getText().equalsIgnoreCase("clear") && !nviewComp.isDropDownBehaviour() ) {
						throw new PopulateException("clearTaskUsage", clientTree.getLine());
					}

				}

			} else if(statementTree.getType() == 32) {
				getExpressionValidator().validateFunction((CommonTree) statementTree.getChild(0), true, null, null);
			}

			// The first child is read again for the single-target forms. With INPUT as qualifier
			// the tree is rewritten: one name replaces the whole wrapper with a type 810 node.
			// With two names, 28 -> INPUT -> (a, b) becomes 28 -> a -> b.
			String fieldLinkName = clientTree.getChild(0).getText();

			if(clientTree.getChild(0).getType() == 28 || clientTree.getChild(0).getType() == 191) {
				CommonTree fetchFieldTree = (CommonTree) clientTree.getChild(0).getChild(0);
				fieldLinkName = fetchFieldTree.getText();
				if(fieldLinkName.equalsIgnoreCase("INPUT")) {
					fieldLinkName = fetchFieldTree.getChild(0).getText();
					if(fetchFieldTree.getChildren().size() > 1) {
						CommonTree inputTree = (CommonTree) clientTree.getChild(0);
						inputTree.setChild(0, new CommonTree(new CommonToken(810,fieldLinkName)));
						inputTree.getChild(0).addChild(new CommonTree(new CommonToken(810,fetchFieldTree.getChild(1).getText())));
					}else {
						clientTree.setChild(0, new CommonTree(new CommonToken(810,fieldLinkName)));
					}
				}
			}

			// For type 25 the first child is the function node; its first child is the target
			// field and its second child is the value expression.
			if(clientTree.getType() == 25) { 
				NViewComponent nviewComp = null;
				CommonTree fieldTree = (CommonTree) clientTree.getChild(0).getChild(0);
				// A type 28 target under a subform or client action must be qualified by ROW in a
				// subform action, by a new view variable, or, under a client action, by a form
				// subform component or INPUT; any other qualifier is undefined.
				if(fieldTree.getType() == 28  && (RestrictionUtil.isSubFormAction(getWorkFlowAction())  || RestrictionUtil.isClientAction(getWorkFlowAction()))) {


					fieldTree = (CommonTree) fieldTree.getChild(0);
					String subFormField = fieldTree .getText();
					String subFormfieldLinkName = fieldTree.getChild(0).getText();
					NViewComponent subFormComp;


					if((subFormField.equalsIgnoreCase("ROW") && RestrictionUtil.isSubFormAction(getWorkFlowAction())) || getWFSymTable().isNewNViewVariable(subFormField)) {


						// A new view variable maps to the subform field it was created from, and
						// ROW maps to the symbol table's current subform field. The qualifier is
						// then passed to checkAlreadyDefinedOrAdd with a type built from that
						// subform's referenced view name and view.
						String subFormCompName = getWFSymTable().isNewNViewVariable(subFormField) ? getWFSymTable().getRefSubFormField(subFormField) : getWFSymTable().getSubFormFieldLinkName();
						nviewComp = getFormBean().getNViewCompDetail(subFormCompName);
						subFormComp = getFormBean().getNViewCompDetail(subFormCompName);
						VariableDataType varType = VariableDataType.getInstance(subFormComp.getRefNViewName(), Boolean.TRUE);
						varType.setRefNView(subFormComp.getRefNView());
						getExpressionValidator().checkAlreadyDefinedOrAdd(subFormField, varType, fieldTree);

						// The target field must be a child of that subform component.
						nviewComp = nviewComp.getNextComponent(subFormfieldLinkName);
						if(nviewComp == null) {
							throw new PopulateException("fieldNotExist", subFormfieldLinkName, clientTree.getLine());
						}

					}  else if(RestrictionUtil.isClientAction(getWorkFlowAction()) && getFormBean().hasNViewComp(subFormField)) {

						subFormComp = getFormBean().getNViewCompDetail(subFormField);
						// A form component used as qualifier must be a subform, and the field must
						// be one of its children.
						if(subFormComp.isSubForm()) {
							nviewComp = subFormComp.getNextComponent(subFormfieldLinkName);
							if(nviewComp == null) {
								throw new PopulateException("fieldNotExist", subFormfieldLinkName, clientTree.getLine());
							}
						} else {
							throw new PopulateException("subFormComponentInClient", clientTree.getLine());
						}

					}  else if(RestrictionUtil.isClientAction(getWorkFlowAction()) && subFormField.equalsIgnoreCase("INPUT")) {
						// For INPUT the field must exist in the form. The function node's target,
						// the type 28 wrapper, is then replaced by the field-name node itself, so
						// later passes read the name directly.
						if(!getFormBean().hasNViewComp(subFormfieldLinkName)) { 
							throw new PopulateException("fieldNotExist", subFormfieldLinkName, clientTree.getLine());
						}
						clientTree.getChild(0).setChild(0, fieldTree.getChild(0));
						nviewComp = getFormBean().getNViewCompDetail(subFormfieldLinkName);
						
					} else {
						throw new PopulateException("undefinedVariable", subFormField, clientTree.getLine());
					}
				} else {

					// Any other target is looked up by its node's own text and must exist in the
					// form bean.
					fieldLinkName = fieldTree.getText();

					if(!getFormBean().hasNViewComp(fieldLinkName)) {
						throw new PopulateException("fieldNotExist", fieldLinkName, clientTree.getLine());
					} else {
						nviewComp = getFormBean().getNViewCompDetail(fieldLinkName);
					}
				}


				if(clientTree.getType() == 25) { 

					CommonTree funcTree = (CommonTree) clientTree.getChild(0);
					String funcName = funcTree.getText().toUpperCase();
					
					// The resolved target must have drop-down behaviour and pass the restriction
					// check.
					if(!nviewComp.isDropDownBehaviour()) {
						throw new PopulateException("addItemUsage", funcName, clientTree.getLine());
					}
					
					validationRestrictionInterface.validateRestrictFunction(validateTask, "CLIENTTASK", nviewComp, statementTree.getLine());
					// The value's data type must not be a form known to the symbol table, and must
					// not be MAP.
					VariableDataType varType = getExpressionValidator().validateExpression((CommonTree) funcTree.getChild(1));
					String foundDataType = varType.getDataType();
					if(getSymbolTable().hasForm(foundDataType)) {
						throw new PopulateException("argMismatch", clientTree.getLine());
					}
					if(foundDataType.equals("MAP")) {
						throw new PopulateException("addItemUsage", funcName, clientTree.getLine());
					}
				}



			}

		} else if(clientTree.getType() == 649 && ! RestrictionUtil.isReloadAction(getWorkFlowAction())) {
			throw new PopulateException("reloadTaskUsage", clientTree.getLine());
		} else if(clientTree.getType() == 83) { 

			// Type 83 is allowed only when the workflow type is a commit action; its first child,
			// the message expression, is then validated.
			if(!RestrictionUtil.isCommitAction(getWFSymTable().getWorkFlowType())) {
				throw new PopulateException("onSuccessFunctions", "success message", clientTree.getLine());
			}
			getExpressionValidator().validateExpression((CommonTree) clientTree.getChild(0));
		} else {

			// Any other task outside the client-action branch is rejected unless the symbol table
			// is in migration mode.
			if(!getSymbolTable().isMigration() && clientTree.getType() != 649 && clientTree.getType() != 83) {
				throw new PopulateException("onloadFunctions", clientTree.getText(), clientTree.getLine());
			}
		}

		// Success is signalled only by the absence of an exception, so the result is always null.
		return null;
	}
	/**
	 * Builds a ClientTask that keeps the statement tree, taking the function name, form, subform
	 * and child component ids and the value expression from the tree shape. Ids are parsed from
	 * node text with Long.valueOf, so a non-numeric text there throws NumberFormatException.
	 */
	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		
		// Type 32 statements are analysed whole; otherwise only the task node is analysed, and
		// this happens before any field is read.
		if(statementTree.getType() == 32) {
			analyzeExpression(statementTree);
		} else {
			analyzeExpression((CommonTree)statementTree.getChild(0));
		}
		String referalVaribleName ;
		CommonTree clientTree = (CommonTree) statementTree.getChild(0);
		String functionName = clientTree.getText();
		
		CommonTree childTree = (CommonTree) clientTree.getChild(0);
		Long formCompId = null;
		Long subformCompId = null;
		Long subFormChildComp = null;
		CommonTree expressionTree = null;
		referalVaribleName = null;
		CommonTree variableTree = null;

		// Branches are tried in order and the first match wins; a task node with no children keeps
		// its own text as the function name and has no expression.
		if(clientTree.getChildCount() <= 0 ) {

			functionName = clientTree.getText();

		} else if(clientTree.getType() == 83) {
			expressionTree = (CommonTree) clientTree.getChild(0);
			analyzeExpression(expressionTree);
		} else if(statementTree.getChildCount() == 2) {
			functionName = "setvariable";
			formCompId = Long.valueOf(statementTree.getChild(0).toString());
			expressionTree = (CommonTree) statementTree.getChild(1);

		} else if(childTree.getChildCount() == 2) {

			functionName = childTree.getText();

			if(childTree.getChild(0).getType() == 28) {

				CommonTree fetchTree = (CommonTree) childTree.getFirstChildWithType(28);
				if(fetchTree.getChild(0).getType() == 815) {
					formCompId = Long.valueOf(fetchTree.getChild(0).toString());
				}else {
					// A variable qualifier is resolved through its value object in the workflow
					// result to the form component it holds. If there is no value object yet, the
					// name is kept so the task is registered at the end as a referral on that
					// variable.
					String fetVar = fetchTree.getChild(0).toString();
					variableTree = (CommonTree) fetchTree.getChild(0);
					ValueInterface valObj = getExpressionAnalyzer().getWorkflowResult().getValueObject(fetVar);
					if(valObj != null) {
						String formComp = valObj.getFormCompName();
						NViewComponent comp = getFormBean().getNViewCompDetail(formComp);
						formCompId = comp.getComponentID();
					} else {
						referalVaribleName = fetVar;
					}	
				}

				subformCompId = Long.valueOf(fetchTree.getChild(0).getChild(0).toString());
			} else {
				formCompId = Long.valueOf(childTree.getChild(0).toString());
			}

			expressionTree = (CommonTree) childTree.getChild(1);

		} else if(clientTree.getChild(0).getType() == 28 || clientTree.getChild(0).getType() == 191)  {

			CommonTree subformTree= (CommonTree) clientTree.getChild(0).getChild(0);
			subformCompId = Long.valueOf(subformTree.getChild(0).toString());
			subFormChildComp = (subformTree.getChildCount() > 1) ? Long.valueOf(subformTree.getChild(1).toString()) : null;

			if(subformTree.getType() == 815) {
				formCompId = Long.valueOf(subformTree.getText());
			}else {
				String fetVar = subformTree.getText();
				ValueInterface valObj = getExpressionAnalyzer().getWorkflowResult().getValueObject(fetVar);
				if(valObj != null) {
					String formComp = valObj.getFormCompName();
					NViewComponent comp = getFormBean().getNViewCompDetail(formComp);
					variableTree = subformTree ;
					formCompId = comp.getComponentID();
				} else {
					if(!fetVar.equalsIgnoreCase("row") || !getReferencer().getSystemProp().isSubFormAction()) {
						variableTree = subformTree;
						referalVaribleName = fetVar;
					}
				}	
			}

		} else if (clientTree.getFirstChildWithType(31) != null){

			CommonTree fieldTree = (CommonTree) clientTree.getChild(0);
			formCompId = Long.valueOf(fieldTree.getChild(0).toString());
			CommonTree argumentsTree = (CommonTree) clientTree.getFirstChildWithType(33);

			if(argumentsTree != null) {
				expressionTree = (CommonTree) argumentsTree.getChild(0);
			}

		} else if (childTree.getType() == 815){

			formCompId = Long.valueOf(childTree.getText());
			if(clientTree.getChildCount() > 1) {
				CommonTree argTree = (CommonTree) clientTree.getFirstChildWithType(33);
				expressionTree = (CommonTree) argTree.getChild(0);
			}

		} else {

			// Otherwise the first child of the task node is kept as the expression.
			expressionTree = (CommonTree) clientTree.getChild(0);
			
		}
		// The variable name stored is variableTree's text, or null when the target was an id or
		// ROW.
		ClientTask clientTask = new ClientTask(functionName,formCompId,subformCompId,subFormChildComp,expressionTree, (variableTree != null ? variableTree.getText() : null), statementTree);
		if(referalVaribleName != null) {
			// Registering the referral ties this task to the variable so that its form component
			// can be filled in later by the analyser.
			getReferencer().getAnalyzerRef().addReferralQueryObjects(referalVaribleName, clientTask);
		}
		return clientTask ;
	}
	/**
	 * Reads the tree branch for branch exactly like analyze. The ClientTask it builds differs only
	 * in two ways: it gets the expression converted by TreeToExpressionConverter, or null when
	 * there is none, and the statement's line number instead of the tree.
	 */
	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		
		if(statementTree.getType() == 32) {
			analyzeExpression(statementTree);
		} else {
			analyzeExpression((CommonTree)statementTree.getChild(0));
		}
		String referalVaribleName ;
		CommonTree clientTree = (CommonTree) statementTree.getChild(0);
		String functionName = clientTree.getText();
		
		CommonTree childTree = (CommonTree) clientTree.getChild(0);
		Long formCompId = null;
		Long subformCompId = null;
		Long subFormChildComp = null;
		CommonTree expressionTree = null;
		referalVaribleName = null;
		CommonTree variableTree = null;

		if(clientTree.getChildCount() <= 0 ) {

			functionName = clientTree.getText();

		} else if(clientTree.getType() == 83) {
			expressionTree = (CommonTree) clientTree.getChild(0);
			analyzeExpression(expressionTree);
		} else if(statementTree.getChildCount() == 2) {
			functionName = "setvariable";
			formCompId = Long.valueOf(statementTree.getChild(0).toString());
			expressionTree = (CommonTree) statementTree.getChild(1);

		} else if(childTree.getChildCount() == 2) {

			functionName = childTree.getText();

			if(childTree.getChild(0).getType() == 28) {

				CommonTree fetchTree = (CommonTree) childTree.getFirstChildWithType(28);
				if(fetchTree.getChild(0).getType() == 815) {
					formCompId = Long.valueOf(fetchTree.getChild(0).toString());
				}else {
					String fetVar = fetchTree.getChild(0).toString();
					variableTree = (CommonTree) fetchTree.getChild(0);
					ValueInterface valObj = getExpressionAnalyzer().getWorkflowResult().getValueObject(fetVar);
					if(valObj != null) {
						String formComp = valObj.getFormCompName();
						NViewComponent comp = getFormBean().getNViewCompDetail(formComp);
						formCompId = comp.getComponentID();
					} else {
						referalVaribleName = fetVar;
					}	
				}

				subformCompId = Long.valueOf(fetchTree.getChild(0).getChild(0).toString());
			} else {
				formCompId = Long.valueOf(childTree.getChild(0).toString());
			}

			expressionTree = (CommonTree) childTree.getChild(1);

		} else if(clientTree.getChild(0).getType() == 28 || clientTree.getChild(0).getType() == 191)  {

			CommonTree subformTree= (CommonTree) clientTree.getChild(0).getChild(0);
			subformCompId = Long.valueOf(subformTree.getChild(0).toString());
			subFormChildComp = (subformTree.getChildCount() > 1) ? Long.valueOf(subformTree.getChild(1).toString()) : null;

			if(subformTree.getType() == 815) {
				formCompId = Long.valueOf(subformTree.getText());
			}else {
				String fetVar = subformTree.getText();
				ValueInterface valObj = getExpressionAnalyzer().getWorkflowResult().getValueObject(fetVar);
				if(valObj != null) {
					String formComp = valObj.getFormCompName();
					NViewComponent comp = getFormBean().getNViewCompDetail(formComp);
					variableTree = subformTree ;
					formCompId = comp.getComponentID();
				} else {
					if(!fetVar.equalsIgnoreCase("row") || !getReferencer().getSystemProp().isSubFormAction()) {
						variableTree = subformTree;
						referalVaribleName = fetVar;
					}
				}	
			}

		} else if (clientTree.getFirstChildWithType(31) != null){

			CommonTree fieldTree = (CommonTree) clientTree.getChild(0);
			formCompId = Long.valueOf(fieldTree.getChild(0).toString());
			CommonTree argumentsTree = (CommonTree) clientTree.getFirstChildWithType(33);

			if(argumentsTree != null) {
				expressionTree = (CommonTree) argumentsTree.getChild(0);
			}

		} else if (childTree.getType() == 815){

			formCompId = Long.valueOf(childTree.getText());
			if(clientTree.getChildCount() > 1) {
				CommonTree argTree = (CommonTree) clientTree.getFirstChildWithType(33);
				expressionTree = (CommonTree) argTree.getChild(0);
			}

		} else {

			expressionTree = (CommonTree) clientTree.getChild(0);
			
		}
		// Conversion happens only here, after the branch chosen above has fixed which node is the
		// expression.
		ClientTask clientTask = new ClientTask(functionName,formCompId,subformCompId,subFormChildComp, expressionTree != null ? TreeToExpressionConverter.convertToExpression(expressionTree, getReferencer()) : null, (variableTree != null ? variableTree.getText() : null), statementTree.getLine());
		if(referalVaribleName != null) {
			getReferencer().getAnalyzerRef().addReferralQueryObjects(referalVaribleName, clientTask);
		}
		return clientTask ;
	}
	/**
	 * Renders the statement as script text by putting <VALUE> and <FIELDLINKNAME> into the
	 * placeholder map from getStatementDetContainer and filling the template's syntax for the
	 * task. Field names are replaced by component ids from the expression generator, and qualified
	 * ids are joined with dots.
	 */
	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) {

		CommonTree clientTree = (CommonTree) statementTree.getChild(0);
		NView frmSymTable = getFormBean();
		boolean isSubFormAction =  RestrictionUtil.isSubFormAction(getWorkFlowAction());
		HashMap<String, Object> clientMap = getStatementDetContainer(tabSpace);
		final int clientFuncType = clientTree.getType();

		// Type 83 fills <VALUE> with the message expression; type 649 uses the reload syntax with
		// no extra placeholders.
		if(clientFuncType == 83) {

			String value =	getExpressionGenerator().getExpressionString((CommonTree) clientTree.getChild(0));
			clientMap.put("<VALUE>", value);
			return getTemplate().getSyntaxDef(getTemplate().getSuccessMsgSyntax(), clientMap);

		} else if(clientFuncType == 649) {

			return getTemplate().getSyntaxDef(getTemplate().getReloadSyntax(), clientMap);

		} else if(clientFuncType == 623 || clientFuncType == 674 || clientFuncType == 436 || clientFuncType == 672 ||clientFuncType == 673 || clientFuncType == 437) {

			String fieldLinkName = null;
			String subFormField = null;
			String idStr;

			// <FIELDLINKNAME> collects the ids built for every argument, separated by commas.
			for(int argInd = 0; argInd < clientTree.getChildCount(); argInd++ ) {
				idStr = null;
				CommonTree fieldTree = (CommonTree) clientTree.getChild(argInd);
				fieldLinkName = fieldTree.getText();

				// A form-component qualifier gives subformId.childId. A view variable gives
				// variable.fieldId, with .childId appended when the qualifier has a second child.
				// For example orders -> qty gives the id of orders, a dot, and the id of qty
				// inside orders. INPUT, or a qualifier that is neither, leaves idStr null.
				if(fieldTree.getType() ==  28 || fieldTree.getType() ==  191){

					fieldTree = (CommonTree) fieldTree.getChild(0);
					subFormField = fieldTree.getText();

					if(!subFormField.equalsIgnoreCase("INPUT")) {
						String subFormfieldLinkName = fieldTree.getChild(0).getText();
						NViewComponent nviewComp = (frmSymTable != null) ? frmSymTable.getNViewCompDetail(subFormField) : null;

						if(nviewComp != null) {

							idStr = getExpressionGenerator().getFormCompID(frmSymTable, subFormField);

							NViewComponent subFormComp = frmSymTable.getNViewCompDetail(subFormField);
							idStr += ("." + getExpressionGenerator().getFormCompID(subFormComp.getNextComponent(subFormfieldLinkName)));

						} else if(getWFSymTable().isNViewVariable(subFormField)) {
							NView refNView = getWFSymTable().getRefNView(subFormField) ;
							idStr = subFormField + "." + getExpressionGenerator().getFormCompID(refNView, subFormfieldLinkName);

							if(fieldTree.getChildCount() > 1) {
								NViewComponent subFormComp = refNView.getNViewCompDetail(subFormfieldLinkName);
								idStr += "." + getExpressionGenerator().getFormCompID(subFormComp.getNextComponent(fieldTree.getChild(1).getText()));
							}
						}
					}

				} else {
					idStr = getExpressionGenerator().getFormCompID(frmSymTable, fieldLinkName);
				}
				// At index 0 a null idStr is stored as null; after that, string concatenation
				// appends it as the text null.
				clientMap.put("<FIELDLINKNAME>", (argInd == 0) ? idStr : clientMap.get("<FIELDLINKNAME>") + "," + idStr);
			}

			// The template is chosen by the task's node type through the Integer overload of
			// getSyntaxTemplate.
			String syntax = getSyntaxTemplate(Integer.valueOf(clientFuncType));
			return getTemplate().getSyntaxDef(syntax, clientMap);

		}else {

			// Other type 32 statements are printed as their expression, indented by tabSpace.
			if(statementTree.getType() == 32) {
				String workflowStr =	tabSpace + getExpressionGenerator().getExpressionString(statementTree);
				return workflowStr;
			}
			
			String fieldLinkName = clientTree.getChild(0).getText();
			
			// As in validate, an INPUT-qualified target is replaced in place by a type 810 node
			// holding the field name; here only type 28 is handled and only the first name is
			// kept.
			if(clientTree.getChild(0).getType() == 28) {
				CommonTree fetchFieldTree = (CommonTree) clientTree.getChild(0).getChild(0);
				fieldLinkName = fetchFieldTree.getText();
				if(fieldLinkName.equalsIgnoreCase("INPUT")) {
					fieldLinkName = fetchFieldTree.getChild(0).getText();
					clientTree.setChild(0, new CommonTree(new CommonToken(810,fieldLinkName)));
				}
			}

			if(clientTree.getType() == 25) {

				String idStr = null;
				String baseStr = null;

				CommonTree fieldTree = (CommonTree) clientTree.getChild(0).getChild(0);
				CommonTree funcTree = (CommonTree) clientTree.getChild(0);

				// ROW in a subform action, or a new view variable, gives variable.fieldId through
				// the subform's referenced view. A form component qualifier under a client action
				// gives subformId.childId. An unqualified target gives its id from the
				// one-argument getFormCompID. A qualified target matching none of these leaves
				// idStr null.
				if( fieldTree.getType() ==  28  && (isSubFormAction || RestrictionUtil.isClientAction(getWorkFlowAction()) ) ) {

					fieldTree = (CommonTree) fieldTree.getChild(0);
					String subFormField = fieldTree.getText();
					String subFormfieldLinkName = fieldTree.getChild(0).getText();

					if((subFormField.equalsIgnoreCase("ROW") && isSubFormAction) || getWFSymTable().isNewNViewVariable(subFormField)) {

						String subFormCompName = getWFSymTable().isNewNViewVariable(subFormField) ? getWFSymTable().getRefSubFormField(subFormField) : getWFSymTable().getSubFormFieldLinkName();
						NViewComponent nviewComp = frmSymTable.getNViewCompDetail(subFormCompName);
						NView clientNView = nviewComp.getRefNView();
						baseStr = getExpressionGenerator().getFormCompID(clientNView, subFormfieldLinkName);
						idStr = subFormField+"."+baseStr ;

					} else if(RestrictionUtil.isClientAction(getWorkFlowAction()) && frmSymTable.hasNViewComp(subFormField)) {

						NViewComponent subFormComp = frmSymTable.getNViewCompDetail(subFormField);
						baseStr = getExpressionGenerator().getFormCompID(frmSymTable,subFormField );
						String baseStr2 = getExpressionGenerator().getFormCompID(subFormComp.getNextComponent(subFormfieldLinkName));
						idStr = baseStr+"."+baseStr2 ;

					}

				} else {
					fieldLinkName = funcTree.getChild(0).getText();
					idStr = getExpressionGenerator().getFormCompID( fieldLinkName);
				}

				String value =	getExpressionGenerator().getExpressionString((CommonTree) funcTree.getChild(1));
				clientMap.put("<VALUE>", value);
				clientMap.put("<FIELDLINKNAME>", idStr);
				// The add or append syntax is chosen by the function node's text through the
				// single-String overload.
				String tempTaskName = getSyntaxTemplate(clientTree.getChild(0).getText());
				return getTemplate().getSyntaxDef(tempTaskName, clientMap);
			}
			// Any other task type has no script form here.
			return null;
		}
	}

	/**
	 * Maps the node type of one of the six field tasks to its template; any other type gives null.
	 */
	public String getSyntaxTemplate(Integer taskInt) {

		switch (taskInt) {
		case 436:
			return getTemplate().getShowSyntax();
		case 437:
			return getTemplate().getFocusSyntax();
		case 623:
			return getTemplate().getClearItemSyntax();
		case 672:
			return getTemplate().getEnableSyntax();
		case 673:
			return getTemplate().getDisableSyntax();
		case 674:
			return getTemplate().getHideSyntax();
		default:
			return null;
		}
	}

	/**
	 * Same mapping keyed by the lower-case task names that getJSON stores, reading from the
	 * template passed in; the match is case-sensitive, so any other spelling gives null.
	 */
	public String getSyntaxTemplate(String taskName, DelugeSyntaxes template) {
		switch (taskName) {
		case "hide":
			return template.getHideSyntax();
		case "show":
			return template.getShowSyntax();
		case "enable":
			return template.getEnableSyntax();
		case "disable":
			return template.getDisableSyntax();
		case "clear":
			return template.getClearItemSyntax();
		case "focus":
			return template.getFocusSyntax();
		default:
			return null;
		}
	}
	
	
	public String getSyntaxTemplate(String taskName) {

		// Only APPEND, in any case, selects the append syntax; every other name, including
		// AddTask, selects the add-item syntax.
		return (taskName.equalsIgnoreCase("APPEND")) ? getTemplate().getAppendItemSyntax() : getTemplate().getAddItemSyntax();
		
	}
	
	/**
	 * Builds a block holding taskName and a visual JSON object whose fieldName and value entries
	 * are each a value/valueType pair. taskName starts as Reload, so type 649, and any task
	 * matching no branch, is written as Reload.
	 */
	@Override
	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
        CommonTree clientTree = (CommonTree) statementTree.getChild(0);
        int clientFuncType = clientTree.getType();

        JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
        JSONObject statementJSON = new JSONObject();
        String taskName = "Reload";

        if (clientFuncType == 83) {
            String value = getExpressionGenerator().getExpressionString((CommonTree) clientTree.getChild(0));
            statementJSON.put("value", new JSONObject().put("value", value).put("valueType", getExpressionGenerator().valueType((CommonTree) clientTree.getChild(0))));
            taskName = "SuccessMessage";
            if(clientTree.getChildCount() > 1) {
            	statementJSON.put("duration", clientTree.getChild(1));  // optional duration argument
            }
        } else if (clientFuncType == 623 || clientFuncType == 674 || clientFuncType == 436 || clientFuncType == 673 || clientFuncType == 672 || clientFuncType == 437) {
            // Field tasks store the lower-cased node text, which generateScriptfromJSON matches
            // exactly, and the comma-joined names from getFieldName.
            taskName = clientTree.getText().toLowerCase();
            statementJSON.put("fieldName",new JSONObject().put("value", getFieldName(clientTree)).put("valueType", "variable"));
        } else if(clientFuncType == 25) {
        	// Type 25 is AddTask unless the function node's text is append, in any case; its value
        	// is the function node's second child.
        	taskName = "AddTask";
       	 statementJSON.put("fieldName",new JSONObject().put("value", getFieldName(clientTree)).put("valueType", "variable"));
       	 String funcName = clientTree.getChild(0).getText();
       	 if(funcName.equalsIgnoreCase("append")) {
       		 taskName = "AppendTask";
       	 }
       	 String value = getExpressionGenerator().getExpressionString((CommonTree) clientTree.getChild(0).getChild(1));
       	statementJSON.put("value", new JSONObject().put("value", value).put("valueType", getExpressionGenerator().valueType((CommonTree) clientTree.getChild(0).getChild(1))));
       } else if (statementTree.getType() == 32) {
            // Other type 32 statements keep the node text as taskName, the first child's text as
            // field name, and the first argument under a type 33 child, if any, as value.
            CommonTree functionTree = clientTree;
            taskName = functionTree.getText();
            String fieldLinkName = functionTree.getChild(0).getText();
            statementJSON.put("fieldName", new JSONObject().put("value", fieldLinkName).put("valueType", "variable"));
            CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
            if (argTree != null) {
                String exprStr = getExpressionGenerator().getExpressionString((CommonTree) argTree.getChild(0));
                statementJSON.put("value", new JSONObject().put("value", exprStr).put("valueType", getExpressionGenerator().valueType((CommonTree) argTree.getChild(0))));
            }
        }
        statementDet.put(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey(), statementJSON);
        statementDet.put("taskName", taskName);
        return statementDet;
    }

	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {

		      // The tree is adjusted by fixExpressionTreeForVisualJSON before getJSON reads it.
		      // The visual JSON and task name are then copied into a VisualBuilderBeanObject built
		      // from the workflow symbol table's description, summary and current block id, whose
		      // meta map is returned.
		      WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
	        VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("clientTask", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
	        fixExpressionTreeForVisualJSON(statementTree);
	        JSONObject statementMap = getJSON(statementTree, "");
	        visualBuilderBeanObject.setVisualJson(statementMap.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey()));
	        if(statementMap.has("taskName")) {
	        	 visualBuilderBeanObject.setVBTaskName(statementMap.getString("taskName"));
	        }
	      return visualBuilderBeanObject.getVisualBuilderMetaMap();
	    }

	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception{
		 // Reverses getJSON: SuccessMessage and Reload match in any case, the six field tasks only
		 // in lower case, and anything else is rendered as add or append.
		 JSONObject visualJSON =  statementJSON.getJSONObject("visualJSON");
		 String taskName = statementJSON.getString(VisualBuilderBeanObject.VisualBlockJSONKeys.VB_TASK_NAME.getKey());
		 HashMap<String, Object> clientMap = getStatementDetContainer(tabSpace);
		 if(taskName.equalsIgnoreCase("SuccessMessage")) {
			 clientMap.put("<VALUE>", visualJSON.getJSONObject("value").get("value"));
			 return  template.getSyntaxDef(template.getSuccessMsgSyntax(), clientMap);
		 }
		 else if(taskName.equalsIgnoreCase("Reload")) {
			 return template.getSyntaxDef(template.getReloadSyntax(), clientMap);
		 }
		 else if(taskName.equals("clear") || taskName.equals("hide") || taskName.equals("show") || taskName.equals("enable") || taskName.equals("disable") || taskName.equals("focus")) {
			 // The field value is put into <FIELDLINKNAME> as stored, since getJSON already wrote
			 // it in script form.
			 clientMap.put("<FIELDLINKNAME>", visualJSON.getJSONObject("fieldName").get("value"));
			 String syntax = getSyntaxTemplate(taskName, template);
			 return template.getSyntaxDef(syntax, clientMap);
		 } else {
			 // This branch reads value and fieldName from statementJSON itself, and maps
			 // AppendTask to APPEND so the single-String overload picks the append syntax.
			 clientMap.put("<VALUE>", statementJSON.getJSONObject("value").getString("value"));
			 clientMap.put("<FIELDLINKNAME>", statementJSON.getJSONObject("fieldName").getString("value"));
			 String tempTaskName = getSyntaxTemplate(taskName.equalsIgnoreCase("AppendTask") ? "APPEND" : taskName);
             return template.getSyntaxDef(tempTaskName, clientMap);
		 }
	}
	
	 /**
	  * For type 25 with a qualified target this returns "qualifier.field". Otherwise the names
	  * built for all children are returned, joined by commas.
	  */
	 private String getFieldName(CommonTree clientTree) {
	    	String fieldLinkName = clientTree.getText();
	    	String subFormField = null;
	    	CommonTree fieldTree;
	    	  if (clientTree.getType() == 25) {
	    		  fieldTree = (CommonTree) clientTree.getChild(0).getChild(0);
	    		  fieldLinkName = fieldTree.getText();
	  				// Returns at once for a qualified type 25 target, e.g. 28 -> orders -> qty
	  				// gives orders.qty; any other target falls through to the loop over the task
	  				// node's children.
	  				if(fieldTree.getType() == 191 ||fieldTree.getType() == 28) {
	  					fieldLinkName = fieldTree.getChild(0).getText();
	  					subFormField = fieldTree.getChild(0).getChild(0).getText();
	  					return fieldLinkName+"."+subFormField;
	  				}
	    	  }
	    	String fieldNames = null;
	    	for (int argInd = 0; argInd < clientTree.getChildCount(); argInd++) {

				 fieldTree = (CommonTree) clientTree.getChild(argInd);
				fieldLinkName = fieldTree.getText();
				// A type 28 argument becomes qualifier.field. If the node reached, the argument or
				// its unwrapped qualifier, has type 449 or 697, only its first child's text is
				// kept, replacing any qualifier.field built above.
				if(fieldTree.getType() == 28) {
					fieldTree = (CommonTree) fieldTree.getChild(0);
					subFormField = fieldTree.getText();
					fieldLinkName = subFormField+"."+fieldTree.getChild(0).getText();
				}
				if(fieldTree.getType() == 449 || fieldTree.getType() == 697) {
					fieldLinkName = fieldTree.getChild(0).getText();
	  			}
				fieldNames = (fieldNames == null) ? fieldLinkName : fieldNames + "," + fieldLinkName;
			}
	    	 // With no children the task node's own text is returned.
	    	 return (fieldNames != null) ? fieldNames : fieldLinkName;
		}

}
