package com.zoho.deluge.validate;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.v1.core.engine.function.FunctionEngine;
import com.zoho.deluge.v1.core.engine.function.FunctionIdentifier;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeFunctionsExtractor;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeInteractor;
import com.zoho.deluge.v1.function.DelugeFunctionDetails;
import com.zoho.deluge.v1.function.DelugeFunctionParam;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.util.OperatorConstants;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import org.antlr.runtime.tree.CommonTree;

public class ExpressionValidator {

	private final DelugeReferencer reference;
	/**
	 * Read once when the class loads, so every call to validateAsyncFunction takes the same branch
	 * for the life of the process.
	 */
	private static final boolean DRE_SPECIFIC = ClientServiceFactory.getInstance().isDRESpecific();

	/**
	 * Checks an async call: the statement restriction first, then the optional tag, then the
	 * called function and the types of its parameters.
	 */
	public void validateAsyncFunction(CommonTree statementTree) throws Exception {
		ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
		if (validationRestrictionInterface != null) {
			validationRestrictionInterface.validateRestrictStatement("ASYNCFUNCTION", statementTree.getLine());
		}

		CommonTree tagArgs = null;
		CommonTree queueTree = (CommonTree) statementTree.getFirstChildWithType(321);
		CommonTree functionTree = (CommonTree) queueTree.getFirstChildWithType(32).getChild(0);
		String functionName = functionTree.getText();
		// A second child of the queue node carries the tag. It must evaluate to STRING. The 255
		// limit applies to the tag's text as written, so a 256-character literal is filed even
		// before evaluation.
		if (queueTree.getChildCount() > 1) {
			tagArgs = (CommonTree) queueTree.getChild(1).getChild(0);
			String tagName = tagArgs.getText();
			String tagDataType = validateExpression(tagArgs).getDataType();
			if (!tagDataType.equals("STRING")) {
				fileError("misMatchParamTypeInTask", new String[] { "tag", "async", tagDataType, "STRING" }, queueTree.getLine());
			}
			if (tagName.length() > 255) {
				fileError("tagsizeExceeds", String.valueOf(255), queueTree.getLine());
			}
		}
		
		if (DRE_SPECIFIC) {
			FunctionTreeFunctionsExtractor functionsExtractor = new FunctionTreeFunctionsExtractor(functionTree, reference);
			functionsExtractor.parseFunctionTree();
			FunctionTreeInteractor<DelugeReferencer> functionTreeInteractor = functionsExtractor.getFunctionTreeInteractor();

			FunctionIdentifier functionIdentifier = functionTreeInteractor.getFunctionIdentifier();
			FunctionEngine functionEngine = reference.getFunctionEngine();
			DelugeFunctionDetails functionDetails = (DelugeFunctionDetails) functionEngine.getFunctionDetails(functionIdentifier);
			if (functionDetails == null) {
				fileError("notAbleToFindFuncInAsync", functionName, statementTree.getLine());
			}

			DelugeFunctionParam[] params = (DelugeFunctionParam[]) functionDetails.getArgumentDetails();
			List<List<String>> argTypes = functionTreeInteractor.getArgumentDatatypes();
			// Walks the arguments given at the call site and checks the declared parameter in the
			// same position. A FILE parameter is rejected because files cannot be passed to an
			// async call.
			for (int argIndex = 0; argIndex < argTypes.size(); argIndex++) {
				DelugeFunctionParam eachFunctionParam = params[argIndex];
				String paramType = eachFunctionParam.getParamType();
				if (paramType.equals(DataTypes.DelugeType.FILE.getTypeAsString())) {
					fileError("fileNotAllowedAsArg", queueTree.getLine());
				}
			}

			try {
				validateFunctionEngineFunction(functionTree, functionTreeInteractor);
			} catch (Exception ex) {
				throw ex;
			}
		} else {
			Hashtable<String, Object> FuncDetails = isUserDefinedFunc(functionTree, functionName);
			if (FuncDetails == null) {
				fileError("notAbleToFindAppFuncInAsync", functionName, statementTree.getLine());
			}
			Long appID = (Long) FuncDetails.get("appID");
			Integer languageID = (Integer) FuncDetails.get("language");

			if (validationRestrictionInterface != null) {
				validationRestrictionInterface.validateAsyncFunctionCall(appID, languageID, functionName, statementTree.getLine());
			}

			// Parameter checks run only when both the "paramDetail" and "params" entries are
			// present.
			if (FuncDetails.get("paramDetail") != null && FuncDetails.containsKey("params")) {
				Hashtable<Integer, String> paramDetails = (Hashtable<Integer, String>) FuncDetails.get("params");
				if (paramDetails != null) {
					String paramType = null;
					// Parameter types are keyed by position from 0 and uppercased before
					// comparison. Besides FILE, only Deluge types or DATE pass; anything else is
					// filed as a form object.
					for (int i = 0; i < paramDetails.size(); i++) {
						paramType = paramDetails.get(i).toUpperCase();
						if (paramType.equals(DataTypes.DelugeType.FILE.getTypeAsString())) {
							fileError("fileNotAllowedAsArg", queueTree.getLine());
						} else if (!OperatorConstants.isDelugeType(paramType) && !DataTypes.DelugeType.DATE.getTypeAsString().equals(paramType)) {
							fileError("formObjectNotAllowedAsArg", queueTree.getLine());
						}
					}
				}
			}

			try {
				validateUserDefinedFunction(FuncDetails, functionTree, functionName);
			} catch (PopulateException e) {
				throw e;
			}
		}
	}

	/**
	 * With no restriction interface, subCompDetail stays empty and the returned DataType is null.
	 */
	private HashMap<String, Object> validateAndReturnUserSubComp(ValidationRestrictionInterface restrictionInterface, NViewComponent nviewComp, String childLinkName, int line) throws Exception {
		HashMap<String, Object> subCompDetail = new HashMap<>();
		if (restrictionInterface != null) {
			subCompDetail = restrictionInterface.validateCustomFieldAndGetDetails(nviewComp, childLinkName, line, "CRITERIA");
			restrictionInterface.validateRestrictNviewComponent("CRITERIA", nviewComp, nviewComp.isSubForm(), line, null);
		}
		HashMap<String, Object> returnMap = new HashMap<>();
		returnMap.put("Component", nviewComp);
		returnMap.put("DataType", subCompDetail.get("datatype"));
		return returnMap;
	}

	/**
	 * A declared variable wins over the token type, so a static-type token whose text names a
	 * variable counts as "variable".
	 */
	public String valueType(CommonTree expression) {
		int expressionType = expression.getType();
		// Tokens of these types are static values unless they name a declared variable
		if ((expressionType == 808 || expressionType == 809 || expressionType == 750 || expressionType == 420)
				&& !reference.getWfSymTable().hasVariable(expression.getText())) {
			return "static";
		} else if (reference.getWfSymTable().hasVariable(expression.getText()) || expressionType == 810 || expressionType == 191) {
			return "variable";
		} else {
			return "expression";
		}
	}

	/**
	 * Null when there is no validator, in which case callers skip the restriction checks.
	 */
	private ValidationRestrictionInterface getValidationRestrictionInterface() {
		return reference.getWfValidator() != null ? reference.getWfValidator().getValidationRestrictionInterface() : null;
	}
}
