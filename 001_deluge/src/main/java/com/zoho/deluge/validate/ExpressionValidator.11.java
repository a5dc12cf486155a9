package com.zoho.deluge.validate;

import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeInteractor;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;

/**
 * Validates built-in task calls on list, map, collection and file expressions. Each check confirms
 * the receiver's type, that the argument count lies between the compulsory and total counts for
 * the task, and each argument's type at its position.
 */
public class ExpressionValidator {

	private static final Logger LOGGER = Logger.getLogger(ExpressionValidator.class.getName());
	private final DelugeReferencer reference;

	private void validateListTask(String funcName, CommonTree func) throws Exception {
		CommonTree functionDef = (CommonTree) func.getChild(0);
		String variableName = functionDef.getText();

		CommonTree appFunc = (CommonTree) functionDef.getFirstChildWithType(37);
		if (appFunc != null) {
			fileError("invExprAppFunc", func.getLine());
		}
		
		CommonTree getFunc = functionDef;
		String fieldLinkName = null;
		if(getFunc.getChildCount() == 0) {
			fieldLinkName = getFunc.getText();
		}
		else if(getFunc.getType() == 28) {
			getFunc = (CommonTree)getFunc.getChild(0);
			// The field link name is taken only when the getter's first node reads "input" in
			// lower case; for any other record variable it stays null and the restriction check
			// below is skipped.
			fieldLinkName = getFunc.getText().equals("INPUT".toLowerCase()) ? (getFunc.getChild(0) != null ? getFunc.getChild(0).getText() : null) : null;
		}
		// Only "add" on a field of the current form is passed to the restriction check, reported
		// as a BUILTINFUNCTION.
		if(fieldLinkName != null && this.getFormBean() != null && this.getFormBean().hasNViewComp(fieldLinkName) && funcName.equals("add")) {
			ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
			if(validationRestrictionInterface != null) {
				validationRestrictionInterface.validateRestrictFunction(funcName, "BUILTINFUNCTION",this.getFormBean().getNViewCompDetail(fieldLinkName), func.getLine());
			}
		}
		String variableDataType = this.validateExpression(functionDef).getDataType();

		if (variableDataType == null) {
			fileError("undefinedVariable", variableName, func.getLine());
		}

		if (!FunctionsUtil.isList(variableDataType)
				&& !variableDataType.contains("OBJECT")) {
			fileError("funcApplicableTo", new String[] { funcName, variableName, variableDataType, "LIST" }, func.getLine());
		}

		CommonTree arguments = (CommonTree) func.getFirstChildWithType(33);
		int totalArg = DelugeFunctionUtil.getTotalArgumentInTask(funcName);
		// A call with no argument node counts as zero arguments.
		int argCnt = arguments != null ? arguments.getChildCount() : 0;

		// The accepted range is inclusive: with 1 compulsory and 2 total, either 1 or 2 arguments
		// pass. A task whose total is 0 takes no arguments, so any argument there is a mismatch.
		if (totalArg > 0) {
			int reqArg = DelugeFunctionUtil.getCompulsoryArgumentsInTask(funcName);

			if (argCnt >= reqArg && argCnt <= totalArg) {
				for (int argInd = 0; argInd < argCnt; argInd++) {
					CommonTree argVal = (CommonTree) arguments.getChild(argInd);
					String argType =this.validateExpression(argVal).getDataType();
					DelugeFunctionUtil.validateTaskArgType(funcName, variableDataType, argType, argInd, func);
				}
			} else {
				fileError("numArgMismatch",
						new String[] { funcName, String.valueOf(reqArg) },
						func.getLine(), new String[] { funcName, String.valueOf(reqArg) }, new String[] { funcName, String.valueOf(reqArg) });
			}

		} else if (argCnt > 0) {
			int reqArg = DelugeFunctionUtil.getCompulsoryArgumentsInTask(funcName);

			fileError("numArgMismatch",
					new String[] { funcName, String.valueOf(reqArg) },
					arguments.getLine(), new String[] { funcName, String.valueOf(reqArg) }, new String[] { funcName, String.valueOf(reqArg) });
		}
	}

	private void validateMapTask(String funcName, CommonTree func) throws Exception {
		CommonTree functionDef = (CommonTree) func.getChild(0);
		String variableName = functionDef.getText();
		// The receiver's type is checked as a list of types, so "MAP" must be a whole element
		// rather than part of a type name.
		List variableDataType = this.validateExpression(functionDef).getDataTypeList();
		
		if (variableDataType == null) {
			fileError("undefinedVariable", variableName, func.getLine());
		}
		
		if (!variableDataType.contains("MAP") && !variableDataType.contains("OBJECT")) {
			fileError("funcApplicableTo", new String[] { funcName, variableName, variableDataType.toString(), "MAP" }, func.getLine());
		}
		
		// Arguments are read from the call's second child.
		CommonTree arguments = (CommonTree) func.getChild(1);
		int totalArg = DelugeFunctionUtil.getTotalArgumentInTask(funcName);
		int argCnt = arguments != null ? arguments.getChildCount() : 0;
		
		if(totalArg > 0) {
			int reqArg = DelugeFunctionUtil.getCompulsoryArgumentsInTask(funcName);
			if (argCnt >= reqArg && argCnt <= totalArg) {
				for (int i = 0; i < argCnt; i++) {
					CommonTree argVal = (CommonTree) arguments.getChild(i);
					String argType =this.validateExpression(argVal).getDataType();
					DelugeFunctionUtil.validateTaskArgType(funcName, "MAP", argType, i, func);
					// put with a single argument only accepts a map
					if(funcName.toUpperCase().equals("put".toUpperCase()) && argCnt == 1 && !argType.equals("MAP") && !argType.equals("OBJECT")) {
						// This throws instead of filing an error, so validation of this call stops
						// at the first argument that is not a map.
						throw new PopulateException("mismatchDTForFunc",new String[]{Integer.toString(i+1),funcName,"MAP",argType},func.getLine());
					}
				}
			} else {
				// put with a single argument only accepts a map
				if (funcName.toUpperCase().equals("put".toUpperCase()) && argCnt == 1) {
					CommonTree argVal = (CommonTree) arguments.getChild(0);
					String argType = this.validateExpression(argVal).getDataType();
					if (!argType.equals("MAP")
							&& !argType.equals("OBJECT")) {
						throw new PopulateException("mismatchDTForFunc", new String[] { Integer.toString(1), funcName, "MAP", argType },
								func.getLine());
					}
				} else {
					fileError("numArgMismatch", new String[] { funcName, String.valueOf(reqArg) },
							func.getLine(), new String[] { funcName, String.valueOf(reqArg) }, new String[] { funcName, String.valueOf(reqArg) });
				}
			}
		}
		else if(argCnt > 0) {
			int reqArg = DelugeFunctionUtil.getCompulsoryArgumentsInTask(funcName);
			fileError("numArgMismatch", new String[] { funcName, String.valueOf(reqArg) },
					arguments.getLine(), new String[] { funcName, String.valueOf(reqArg) }, new String[] { funcName, String.valueOf(reqArg) });
		}
	}

	private String validateCollectionTask(String funcName, CommonTree func) throws Exception {
		CommonTree functionDef = (CommonTree) func.getChild(0);
		String type = null;
		// Application variables are read from the name itself. "variables.count" splits into 2
		// parts, giving group "$default" and variable "count". "variables.g1.count" splits into 3,
		// giving group "g1" and variable "count".
		if (functionDef.getChildCount() > 1 && functionDef.getChild(0).getText().equalsIgnoreCase("THISAPP") && functionDef.getChild(1).getChild(0).getText().toUpperCase().startsWith("VARIABLES")) {
			CommonTree nameSpaceTree = (CommonTree) functionDef.getChild(1).getChild(0);
			String[] data = nameSpaceTree.getText().split("\\.");
			String groupName = "$default";
			int variableIndex = 1; 
			if(data.length == 3) {
				groupName = data[variableIndex];
				variableIndex++;
			}
			String variableName = data[variableIndex];
			if (reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable("THISAPP.VARIABLES", groupName, variableName)) {
				SpecialVariable variable = reference.getSpecialVariableFactory()
						.getSpecialVariable("THISAPP.VARIABLES", groupName, variableName);
				type = variable.getSpecialDatatType()
						.getDisplayType();
			} else {
				boolean isDefaultGroup = groupName == "$default";
				boolean isGroupExists = reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasGroup(groupName);
				// The message names the narrowest missing piece: the default group, a group that
				// does not exist, or a variable missing from a group that exists.
				String messageKey = isDefaultGroup ? "specialVariableNotExistsError"
						: !isGroupExists ? "specialVariableGroupNotExistsError"
								: "specialVariableGroupExistsAndVariableNotExistsError";
				fileError(messageKey, new String[] { "Application Variable", variableName, groupName },
						functionDef.getLine());
			}
		} else {
			CommonTree appFunc = (CommonTree) functionDef.getFirstChildWithType(37);
			if (appFunc != null) {
				fileError("invExprAppFunc", func.getLine());
			}
			VariableDataType variableDataType = this.validateExpression(functionDef);
			type = variableDataType.getDataType();
		}
		String variableName = functionDef.getText();
		if (type == null) {
			fileError("undefinedVariable", variableName, func.getLine());
		}
		// A receiver that is not a collection can still be a subform field. The field is named by
		// the leftmost leaf under the expression, and the form is found through the data type of
		// the record variable.
		if (!type.contains("COLLECTION") && !type.contains("OBJECT")) {
			CommonTree getFunc = functionDef;
			while(getFunc.getChildCount() > 0) {
				getFunc = (CommonTree) getFunc.getChild(0);
			}
			try {
				if (!this.getAppBean().getNView(((VariableDataType) getWFSymTable().getVariables().get(functionDef.getChild(0).getText())).getDataType())
						.hasNViewComp(getFunc.getText())
						&& !this.getAppBean()
								.getNView(
										((VariableDataType) getWFSymTable().getVariables().get(functionDef.getChild(0).getText()))
												.getDataType())
								.getNViewCompDetail(getFunc.getText())
								.isSubForm()) {
					fileError("funcApplicableTo",
							new String[] { funcName, variableName, type.toString(), "COLLECTION" },
							func.getLine());
				}
				if (!this.getFormBean().hasNViewComp(getFunc.getText()) || !this.getFormBean().getNViewCompDetail(getFunc.getText()).isSubForm()) {
					fileError("funcApplicableTo",
							new String[] { funcName, variableName, type.toString(), "COLLECTION" },
							func.getLine());
				}
			} catch (Exception ex) {
				// No need to handle.
			}
			// For a fetched record (not "input"), insert and clear on a subform field are checked
			// as SUBFORM_INSERT or SUBFORM_CLEAR against the subform's referenced form.
			if(functionDef.getType() == 28) {
				//Subform validation if getfunc	
				CommonTree varDefTree = (CommonTree)functionDef.getChild(0);
				String fetVarName = varDefTree.getText();
				CommonTree lookupTree = (CommonTree)varDefTree.getChild(0);
				String fieldLinkName = lookupTree.getText();
				if(!fetVarName.equals("INPUT".toLowerCase())){
					NView fetFrmSymTable = getNViewObjRef(fetVarName);
					NViewComponent fieldDet = fetFrmSymTable.getNViewCompDetail(fieldLinkName);
					
					if(fieldDet.isSubForm() && (funcName.equals("insert") || funcName.equals("clear")))	{
						String restrictedTask = funcName.equals("insert") ? "SUBFORM_INSERT" : "SUBFORM_CLEAR";
						ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
						if(validationRestrictionInterface != null) {
							validationRestrictionInterface.validateDataAccessRestriction(restrictedTask, fieldDet.getRefNView(), functionDef.getLine());
						}
					}
				}
				
			}
		}
		CommonTree arguments = (CommonTree) func.getFirstChildWithType(33);
		int argCnt = arguments != null ? arguments.getChildCount() : 0;
		// Tasks that take an array of arguments get an upper bound equal to the count given, so
		// only the compulsory minimum limits them.
		int totalArg = DelugeFunctionUtil.hasArray(funcName) ? argCnt
				: DelugeFunctionUtil.getTotalArgumentInTask(funcName);
		int reqArg = DelugeFunctionUtil.getCompulsoryArgumentsInTask(funcName);

		// With no arguments, an error is filed only when the task has compulsory ones.
		if (totalArg > 0 && argCnt > 0) {
			if (argCnt >= reqArg && argCnt <= totalArg) {
				for (int argInd = 0; argInd < argCnt; argInd++) {
					CommonTree argVal = (CommonTree) arguments.getChild(argInd);
					// A node of type 13 holds a key and a value. Both are checked against the task
					// at the same argument position.
					if(argVal.getType() == 13) {

						CommonTree keyTree = (CommonTree) argVal.getChild(0);
						CommonTree valueTree = (CommonTree) argVal.getChild(1);
						
						String keyargType = this.validateExpression(keyTree).getDataType();
						String valargType = this.validateExpression(valueTree).getDataType();
						
						DelugeFunctionUtil.validateTaskArgType(funcName, type, keyargType, argInd, func);
						DelugeFunctionUtil.validateTaskArgType(funcName, type, valargType, argInd, func);
						
					}
					else {
						String argType = this.validateExpression(argVal).getDataType();
						DelugeFunctionUtil.validateTaskArgType(funcName, type, argType, argInd, func);
					}
				}
			} else {
				fileError("numArgMismatchReqFnd", new String[] { funcName, Integer.toString(reqArg),
						Integer.toString(argCnt) }, func.getLine());
			}
		} else if (argCnt > 0 || reqArg > 0) {
			fileError("numArgMismatchReqFnd",
					new String[] { funcName, Integer.toString(reqArg), Integer.toString(argCnt) },
					func.getLine());
		}
		return type;
	}

	private String validateFunctionEngineFunction(CommonTree funcTree, FunctionTreeInteractor<DelugeReferencer> funcInteractor) throws Exception {
		String[] returnType = reference.getFunctionEngine().validateFunctionAndGetReturnTypes(funcInteractor, reference.getDatatypeFactory());
		// Only the first return type is used; null means the function engine returned none.
		return returnType != null ? returnType[0] : null;
	}

	private void validateFileTask(String funcName, CommonTree func) throws Exception {
		try {
			CommonTree functionDef = (CommonTree) func.getChild(0);
			String variableName = functionDef.getText();
			CommonTree appFunc = (CommonTree) functionDef.getFirstChildWithType(37);
			if (appFunc != null) {
				fileError("invExprAppFunc", func.getLine());
			}
			String variableDataType = this.validateExpression(functionDef).getDataType();
			if (variableDataType == null) {
				fileError("undefinedVariable", variableName, func.getLine());
			}
			// A file task accepts file or object receivers, and the error names OBJECT as the
			// expected type.
			if (!variableDataType.contains("OBJECT")
					&& !variableDataType.contains("FILE")) {
				fileError("funcApplicableTo", new String[] { funcName, variableName, variableDataType,
						"OBJECT" }, func.getLine());
			}
			CommonTree arguments = (CommonTree) func.getFirstChildWithType(33);
			int argCnt = arguments != null ? arguments.getChildCount() : 0;
			int totalArg = DelugeFunctionUtil.getTotalArgumentInTask(funcName);

			if (totalArg > 0) {
				int compArgCnt = DelugeFunctionUtil.getCompulsoryArgumentsInTask(funcName);
				if (argCnt >= compArgCnt && argCnt <= totalArg) {
					for (int argInd = 0; argInd < argCnt; argInd++) {
						CommonTree argVal = (CommonTree) arguments.getChild(argInd);
						String argType = this.validateExpression(argVal).getDataType();
						DelugeFunctionUtil.validateTaskArgType(funcName, variableDataType, argType, argInd, func);
					}
				} else {
					fileError("numArgMismatch", new String[] { funcName, String.valueOf(compArgCnt) },
							func.getLine(), new String[] { funcName, String.valueOf(compArgCnt) }, new String[] { funcName, String.valueOf(compArgCnt) });
				}
			} else if (argCnt > 0) {
				int compArgCnt = DelugeFunctionUtil.getCompulsoryArgumentsInTask(funcName);
				fileError("numArgMismatch", new String[] { funcName, String.valueOf(compArgCnt) },
						arguments.getLine(), new String[] { funcName, String.valueOf(compArgCnt) }, new String[] { funcName, String.valueOf(compArgCnt) });
			}

		} catch (Exception ex) {
			// The exception is logged and then rethrown, so the caller still sees the failure.
			LOGGER.log(Level.SEVERE, "[ExpressionValidator] [validateFileTask] ::: exception trace ", ex);
			throw ex;
		}
	}
}
