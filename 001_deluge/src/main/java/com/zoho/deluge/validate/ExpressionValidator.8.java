package com.zoho.deluge.validate;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

/**
 * Validates built-in function calls in a parsed Deluge tree. Argument problems are filed through
 * fileError or thrown as PopulateException, and the URL functions append a RETURNTYPE child
 * holding the type they resolved.
 */
public class ExpressionValidator {

	private static final Logger LOGGER = Logger.getLogger(ExpressionValidator.class.getName());
	/**
	 * Read once at class load, so a single validation path is used for the whole JVM.
	 */
	private static final boolean DRE_SPECIFIC = ClientServiceFactory.getInstance().isDRESpecific();

	private final DelugeReferencer reference;

	/**
	 * Returns the resolved type, or null when the name matches none of the URL functions. Names
	 * are compared upper-cased, so case does not matter.
	 */
	private String validateUrlFunctions(String functionName, CommonTree functionTree) throws Exception {
		String returnType = null;
		CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
		int argCnt = argumentsTree.getChildCount();

		String functionNameUpper = functionName.toUpperCase();

		if (functionNameUpper.equals("openUrl".toUpperCase())) {

			// Accepts 2 or 3 arguments, each STRING or OBJECT. No RETURNTYPE child is added and
			// null is returned.
			if (argCnt <= 1 || argCnt >= 4) {
				fileError("numArgMisMatchFunc", new String[]{functionName, "3", String.valueOf(argCnt)}, functionTree.getLine());
			} else {

				String foundDataType = null;
				for (int i = 0; i < argCnt; i++) {
					CommonTree argTree = (CommonTree) argumentsTree.getChild(i);
					foundDataType = validateExpression(argTree).getDataType();
					if (!(foundDataType.equals("OBJECT") || foundDataType.equals("STRING"))) {
						fileError("misMatchParamType", new String[]{String.valueOf(i + 1), "openUrl".toUpperCase(), "STRING", foundDataType}, argumentsTree.getLine(),
								new String[]{String.valueOf(i + 1), "openUrl".toUpperCase(), foundDataType, "STRING"},
								new String[]{"STRING", String.valueOf(i + 1), "openUrl".toUpperCase()});
					}
				}
			}

		} else if (functionNameUpper.equals("getUrl".toUpperCase())) {

			// Accepts 1 to 3 arguments: a STRING or OBJECT URL, then MAP or BOOLEAN, then BOOLEAN.
			if (argCnt <= 0 || argCnt >= 4) {
				fileError("numArgMismatch", new String[]{functionName, "1"}, functionTree.getLine(), new String[]{functionName, "1"}, new String[]{functionName, "1"});
			} else {

				String foundDataType = null;
				CommonTree argTree = null;
				returnType = "MAP";

				for (int i = 0; i < argCnt; i++) {
					argTree = (CommonTree) argumentsTree.getChild(i);
					foundDataType = validateExpression(argTree).getDataType();
					if (i == 0 && (!foundDataType.equals("STRING") && !foundDataType.equals("OBJECT"))) {
						fileError("misMatchParamType", new String[]{"1", "getUrl", "STRING", foundDataType}, argTree.getLine(),
								new String[]{"1", "getUrl", foundDataType, "STRING"},
								new String[]{"STRING", "1", "getUrl"});
					} else if (argCnt >= 2 && i == 1 && (!foundDataType.equals("MAP") && !foundDataType.equals("BOOLEAN"))) {
						fileError("misMatchParamType", new String[]{String.valueOf(i + 1), "getUrl", "MAP/BOOLEAN", foundDataType}, argTree.getLine(),
								new String[]{String.valueOf(i + 1), "getUrl", foundDataType, "MAP/BOOLEAN"},
								new String[]{"MAP/BOOLEAN", String.valueOf(i + 1), "getUrl"});
					} else if (argCnt == 3 && i == 2 && (!foundDataType.equals("BOOLEAN"))) {
						fileError("misMatchParamType", new String[]{String.valueOf(i + 1), "getUrl", "BOOLEAN", foundDataType}, argTree.getLine(),
								new String[]{String.valueOf(i + 1), "getUrl", foundDataType, "BOOLEAN"},
								new String[]{"BOOLEAN", String.valueOf(i + 1), "getUrl"});
					} else if (foundDataType.equals("BOOLEAN") && argTree.getType() != 698) {
						fileError("urlRespParamNotExpr", argTree.getLine());
					}
					// returnType only ever moves from MAP to STRING here and never back.
					// getUrl(url) gives STRING, getUrl(url, true) gives STRING, and getUrl(url,
					// false) stays MAP.
					if ((argCnt == 1)
							|| (argCnt == 2 && (foundDataType == "MAP" || (foundDataType == "BOOLEAN" && argTree.getText().toLowerCase().equals("true"))))
							|| (argCnt == 3 && argTree.getText().toLowerCase().equals("true"))) {
						returnType = "STRING";
					}
				}
				// Appended after every argument is checked so that later stages can read the
				// resolved type from the call tree.
				CommonTree returnTree = new CommonTree(new CommonToken(38, "RETURNTYPE"));
				returnTree.addChild(new CommonTree(new CommonToken(810, returnType)));
				functionTree.addChild(returnTree);
			}
		} else if (functionNameUpper.equals("postUrl".toUpperCase()) || functionNameUpper.equals("putUrl".toUpperCase()) || functionNameUpper.equals("deleteUrl".toUpperCase())) {

			// Accepts 2 to 4 arguments. Messages name postUrl for putUrl and deleteUrl as well.
			if (argCnt <= 1 || argCnt > 4) {
				fileError("numArgMismatch", new String[]{functionName, "1"}, functionTree.getLine(), new String[]{functionName, "1"}, new String[]{functionName, "1"});
			} else {

				String foundDataType = null;
				CommonTree argTree = null;
				for (int i = 0; i < argCnt; i++) {
					argTree = (CommonTree) argumentsTree.getChild(i);
					foundDataType = validateExpression(argTree).getDataType();
					if (i == 0 && (!foundDataType.equals("STRING") && !foundDataType.equals("OBJECT"))) {
						fileError("misMatchParamType", new String[]{"1", "postUrl", "STRING", foundDataType}, argTree.getLine(), new String[]{"1", "postUrl", foundDataType, "STRING"},
								new String[]{"STRING", "1", "postUrl"});
					} else if (argCnt >= 2 && i == 1 && (!foundDataType.equals("MAP") && !foundDataType.equals("STRING") && !foundDataType.equals("OBJECT"))) {
						fileError("misMatchParamType", new String[]{"2", "postUrl", "STRING/MAP", foundDataType}, argTree.getLine(),
								new String[]{"2", "postUrl", foundDataType, "STRING/MAP"}, new String[]{"STRING/MAP", "2", "postUrl"});
					} else if (argCnt == 3 && i == 2 && (!foundDataType.equals("BOOLEAN") && !foundDataType.equals("MAP"))) {
						fileError("misMatchParamType", new String[]{String.valueOf(i + 1), "postUrl", "MAP/BOOLEAN", foundDataType}, argTree.getLine(),
								new String[]{String.valueOf(i + 1), "postUrl", foundDataType, "MAP/BOOLEAN"},
								new String[]{"MAP/BOOLEAN", String.valueOf(i + 1), "postUrl"});
					} else if (foundDataType.equals("BOOLEAN") && argTree.getType() != 698) {
						fileError("urlRespParamNotExpr", argTree.getLine());
					}
					// Unlike getUrl, returnType is reassigned on every pass, so the last argument
					// decides. postUrl(url, body) gives STRING, postUrl(url, body, true) gives
					// STRING, and postUrl(url, body, false) gives MAP.
					if ((argCnt == 2) || (argCnt == 3 && foundDataType == "MAP") || (argCnt == 4 || argCnt == 3) && argTree.getText().toLowerCase().equals("true")) {
						returnType = "STRING";
					} else {
						returnType = "MAP";
					}
				}
				CommonTree returnTree = new CommonTree(new CommonToken(38, "RETURNTYPE"));
				returnTree.addChild(new CommonTree(new CommonToken(810, returnType)));
				functionTree.addChild(returnTree);
			}
		} else if (functionNameUpper.equals("invokeUrl".toUpperCase())) {

			// Accepts 1 to 5 arguments. The allowed types of the third and fourth depend on the
			// total count.
			if (argCnt <= 0 || argCnt > 5) {
				fileError("numArgMismatch", new String[]{functionName, "2"}, functionTree.getLine(), new String[]{functionName, "2"}, new String[]{functionName, "2"});
			} else {

				String foundDataType = null;
				CommonTree argTree = null;
				for (int i = 0; i < argCnt; i++) {
					argTree = (CommonTree) argumentsTree.getChild(i);
					foundDataType = validateExpression(argTree).getDataType();
					// The first two arguments must be STRING, and OBJECT is not accepted here as
					// it is for the other URL functions.
					if ((i == 0 || i == 1) && !foundDataType.equals("STRING")) {
						fileError("misMatchParamType", new String[]{"" + (i + 1), "invokeUrl", "STRING", foundDataType}, argTree.getLine(), new String[]{"" + (i + 1), "invokeUrl", foundDataType, "STRING"}, new String[]{"STRING", "" + (i + 1), "invokeUrl"});
					} else if (argCnt == 3 && i == 2 && (!foundDataType.equals("MAP") && !foundDataType.equals("BOOLEAN"))) {
						fileError("misMatchParamType", new String[]{"" + (i + 1), "invokeUrl", "MAP/BOOLEAN", foundDataType}, argTree.getLine(),
								new String[]{"" + (i + 1), "invokeUrl", foundDataType, "MAP/BOOLEAN"},
								new String[]{"MAP/BOOLEAN", "" + (i + 1), "invokeUrl"});
					} else if (argCnt >= 4 && i == 2 && (!foundDataType.equals("MAP") && !foundDataType.equals("STRING"))) {
						fileError("misMatchParamType", new String[]{"" + (i + 1), "invokeUrl", "MAP/STRING", foundDataType}, argTree.getLine(),
								new String[]{"" + (i + 1), "invokeUrl", foundDataType, "MAP/STRING"},
								new String[]{"MAP/STRING", "" + (i + 1), "invokeUrl"});
					} else if (argCnt == 4 && i == 3 && (!foundDataType.equals("MAP") && !foundDataType.equals("BOOLEAN"))) {
						fileError("misMatchParamType", new String[]{"" + (i + 1), "invokeUrl", "MAP/BOOLEAN", foundDataType}, argTree.getLine(),
								new String[]{"" + (i + 1), "invokeUrl", foundDataType, "MAP/BOOLEAN"},
								new String[]{"MAP/BOOLEAN", "" + (i + 1), "invokeUrl"});
					} else if (argCnt == 5 && i == 3 && !foundDataType.equals("MAP")) {
						fileError("misMatchParamType", new String[]{"" + (i + 1), "invokeUrl", "MAP", foundDataType}, argTree.getLine(), new String[]{"" + (i + 1), "invokeUrl", foundDataType, "MAP"}, new String[]{"MAP", "" + (i + 1), "invokeUrl"});
					} else if (argCnt == 5 && i == 4 && !foundDataType.equals("BOOLEAN")) {
						fileError("misMatchParamType", new String[]{"" + (i + 1), "invokeUrl", "BOOLEAN", foundDataType}, argTree.getLine(), new String[]{"" + (i + 1), "invokeUrl", foundDataType, "BOOLEAN"}, new String[]{"BOOLEAN", "" + (i + 1), "invokeUrl"});
					} else if (foundDataType.equals("BOOLEAN") && argTree.getType() != 698) {
						fileError("urlRespParamNotExpr", argTree.getLine());
					}
					// Reassigned on every pass, so only the last argument counts. The call
					// resolves to STRING only when that argument is the BOOLEAN literal true, and
					// to MAP otherwise.
					if (foundDataType.equals("BOOLEAN") && argTree.getText().toLowerCase().equals("true")) {
						returnType = "STRING";
					} else {
						returnType = "MAP";
					}
				}
				CommonTree returnTree = new CommonTree(new CommonToken(38, "RETURNTYPE"));
				returnTree.addChild(new CommonTree(new CommonToken(810, returnType)));
				functionTree.addChild(returnTree);
			}

		} else if (functionNameUpper.equals("encodeUrl".toUpperCase())) {

			// Exactly one argument is allowed. STRING is returned even when the count or type is
			// wrong.
			if (argCnt == 1) {
				String foundDataType = validateExpression((CommonTree) argumentsTree.getChild(0)).getDataType();
				if (!(foundDataType.equals("STRING") || foundDataType.equals("OBJECT"))) {
					fileError("misMatchParamType", new String[]{"1", functionName, "STRING", foundDataType}, argumentsTree.getLine(), new String[]{"1", functionName, foundDataType, "STRING"},
							new String[]{"STRING", "1", functionName});
				}
			} else {
				fileError("numArgMismatch", new String[]{functionName, "1"}, functionTree.getLine(), new String[]{functionName, "1"}, new String[]{functionName, "1"});
			}

			returnType = "STRING";
		}
		return returnType;
	}

	/**
	 * Replaces the parent's first child with a node named after the function that carries this
	 * tree's second child. functionTree must therefore have a parent.
	 */
	private String validatePackageFunction(String functionName, CommonTree functionTree) throws Exception {
		CommonTree leftTree = new CommonTree(new CommonToken(810, functionName));
		leftTree.addChild(functionTree.getChild(1));
		CommonTree parentTree = functionTree.parent;
		parentTree.setChild(0, leftTree);

		CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
		// An absent arguments node counts as zero arguments.
		int argCnt = (argumentsTree != null) ? argumentsTree.getChildCount() : 0;
		if (FunctionsUtil.isCypherFunction(functionName)) {
			validateCypherFunction(functionName, functionTree);
		} else if (argCnt == 1) {
			String foundDataType = validateExpression((CommonTree) argumentsTree.getChild(0)).getDataType();

			// A non-String argument is only logged, not reported as an error.
			if (!foundDataType.equalsIgnoreCase("String")) {
				LOGGER.log(Level.SEVERE, "foundDataType not string:::::foundDataType = {0}:::::actionType = {1}:::::appId = {2}:::::", new Object[]{foundDataType, reference.getWfSymTable().getWorkFlowType(), reference.getSymbolTable().getAppID()});
			}
		} else {
			// The error reports the compulsory argument count for this function.
			int compArg = DelugeFunctionUtil.getCompulsoryArguments(functionName, null, functionTree, Boolean.TRUE);
			fileError("numArgMismatch", new String[]{functionName, String.valueOf(compArg)}, functionTree.getLine(), new String[]{functionName, String.valueOf(compArg)}, new String[]{functionName, String.valueOf(compArg)});
		}
		// Matched against the node text, not functionName. Only base64decodetofile resolves to
		// OBJECT, and every other package function resolves to STRING.
		if (functionTree.getText().equalsIgnoreCase("base64decodetofile")) {
			return "OBJECT";
		}

		return "STRING";
	}

	/**
	 * Throws PopulateException directly instead of filing, so the first count or type problem ends
	 * validation of the call.
	 */
	private void validateCypherFunction(String functionName, CommonTree functionTree) throws Exception {

		CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
		int argCnt = (argumentsTree != null) ? argumentsTree.getChildCount() : 0;
		if (FunctionsUtil.isAesEncryptionFunc(functionName)) {
			// Every AES-family name accepts 2 arguments, and the listed HMAC and AES names also
			// accept 3. aesEncode128, aesDecode128, AESEncode and AESDecode also accept 4. Names
			// are lowercased on both sides, so the match ignores case.
			if (!(argCnt == 2 || (argCnt == 3 && (functionName.toLowerCase().equals("zoho.encryption.hmacsha1".toLowerCase())
					|| functionName.toLowerCase().equals("zoho.encryption.hmacsha256".toLowerCase())
					|| functionName.toLowerCase().equals("zoho.encryption.hmacsha512".toLowerCase())
					|| functionName.toLowerCase().equals("zoho.encryption.aesEncode128".toLowerCase())
					|| functionName.toLowerCase().equals("zoho.encryption.aesDecode128".toLowerCase())
					|| functionName.toLowerCase().equals("zoho.encryption.AESEncode".toLowerCase())
					|| functionName.toLowerCase().equals("zoho.encryption.AESDecode".toLowerCase())))
					|| (argCnt == 4 && (functionName.toLowerCase().equals("zoho.encryption.aesDecode128".toLowerCase()) || functionName.toLowerCase().equals("zoho.encryption.aesEncode128".toLowerCase()) || functionName.toLowerCase().equals("zoho.encryption.AESEncode".toLowerCase()) || functionName.toLowerCase().equals("zoho.encryption.AESDecode".toLowerCase()))))) {
				int compArg = DelugeFunctionUtil.getCompulsoryArguments(functionName, null, functionTree, Boolean.TRUE);
				throw new PopulateException("numArgMismatch", new String[]{functionName, String.valueOf(compArg)}, functionTree.getLine(), -1, new String[]{functionName, String.valueOf(compArg)}, new String[]{functionName, String.valueOf(compArg)});
			}
			for (int i = 0; i < argumentsTree.getChildCount(); i++) {
				CommonTree tree = (CommonTree) argumentsTree.getChild(i);
				String foundDataType = validateExpression(tree).getDataType();
				// The four AES encode/decode names skip the type check. Every other argument here
				// must be STRING, and the first mismatch throws.
				if (!functionName.toLowerCase().equals("zoho.encryption.aesEncode128".toLowerCase()) && !functionName.toLowerCase().equals("zoho.encryption.aesDecode128".toLowerCase()) && !functionName.toLowerCase().equals("zoho.encryption.AESEncode".toLowerCase()) && !functionName.toLowerCase().equals("zoho.encryption.AESDecode".toLowerCase()) && !foundDataType.equals("STRING")) {
					throw new PopulateException("misMatchParamType", new String[]{Integer.toString(i + 1), functionName, "STRING", foundDataType}, argumentsTree.getLine(), -1, new String[]{Integer.toString(i + 1), functionName, foundDataType, "STRING"}, new String[]{"STRING", Integer.toString(i + 1), functionName});
				}
			}
		} else if (argCnt == 1 || (argCnt == 2 && (functionName.toLowerCase().equals("zoho.encryption.base64Decode".toLowerCase()) || functionName.toLowerCase().equals("zoho.encryption.SHA256".toLowerCase())))) {
			// Non-AES cypher functions take 1 argument, or 2 for base64Decode and SHA256, and a
			// non-STRING argument is only logged. Any other count falls through without a check
			// here.
			for (int i = 0; i < argumentsTree.getChildCount(); i++) {
				CommonTree tree = (CommonTree) argumentsTree.getChild(i);
				String foundDataType = validateExpression(tree).getDataType();
				if (!foundDataType.equals("STRING")) {
					LOGGER.log(Level.SEVERE, "foundDataType not string:::::foundDataType = {0}:::::actionType = {1}:::::appId = {2}:::::", new Object[]{foundDataType, reference.getWfSymTable().getWorkFlowType(), reference.getSymbolTable().getAppID()});
				}
			}
		}

	}

	/**
	 * Only org accounts can use portal functions. For others the name is reported as unknown and
	 * null is returned.
	 */
	private String validatePortalFunction(String functionName, CommonTree functionTree) throws Exception {
		if (isOrgAccount() == true) {
			CommonTree leftTree = new CommonTree(new CommonToken(810, functionName));
			leftTree.addChild(functionTree.getChild(1));
			CommonTree parentTree = functionTree.parent;
			parentTree.setChild(0, leftTree);

			CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
			int argCnt = argumentsTree.getChildCount();
			if (argCnt == 1) {
				String foundDataType = validateExpression((CommonTree) argumentsTree.getChild(0)).getDataType();
				if (!(foundDataType.equals("STRING"))) {
					fileError("misMatchParamType", new String[]{"1", functionName, "STRING", foundDataType}, argumentsTree.getLine(),
							new String[]{"1", functionName, foundDataType, "STRING"}, new String[]{"STRING", "1", functionName});
				}
			} else {
				fileError("numArgMismatch", new String[]{functionName, "1"}, functionTree.getLine(), new String[]{functionName, "1"}, new String[]{functionName, "1"});
			}
			return "MAP";
		} else {
			fileError("notAbleToFindFunc", functionName, functionTree.getLine());
		}
		return null;
	}

	/**
	 * A failed lookup is filed as invalidAccessException with line -1, and the account is treated
	 * as not an org account.
	 */
	private boolean isOrgAccount() {
		try {
			return getExternal().isOrgAccount(getAppBean().getOwnerZUID());
		} catch (Exception ex) {
			fileError("invalidAccessException", -1);
		}
		return false;
	}

	/**
	 * Picks the DRE or Creator path from DRE_SPECIFIC. On the Creator path a PopulateException
	 * gets the call's line number so the error points at the call.
	 */
	public void validateFunction(CommonTree functionTree, boolean isTask, String variableName, Stack<VariableDataType> dataTypeStack) throws Exception {
		if (DRE_SPECIFIC) {
			validateFunctionDRESpecific(functionTree, isTask, variableName, dataTypeStack);
		} else {
			try {
				validateFunctionCreatorSpecific(functionTree, isTask, variableName, dataTypeStack);
			} catch (PopulateException ex) {
				ex.setLineNo(functionTree.getLine());
				throw ex;
			} catch (Exception e) {
				throw e;
			}
		}
	}

}
