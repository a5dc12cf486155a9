package com.zoho.deluge.validate;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.commons.db.rdbms.datatype.Time;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.util.OperatorConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import org.antlr.runtime.tree.CommonTree;

public class ExpressionValidator {
    /**
     * Read once when the class loads, so every correctFunctionSign call in this JVM takes the same
     * branch.
     */
    private static final boolean DRE_SPECIFIC = ClientServiceFactory.getInstance().isDRESpecific();

    private final DelugeReferencer reference;

    private String isValidCriteriaExpression(CommonTree expressionTree, String lExprDataType, String rExprDataType,
            int operator) throws PopulateException {

        String operatorStr = expressionTree.getText();
        // BIGINT and DECIMAL are comparable in either order, although their type names differ.
        boolean isNumericExpr = (lExprDataType.equals("BIGINT") && rExprDataType.equals("DECIMAL"))
                || (lExprDataType.equals("DECIMAL") && rExprDataType.equals("BIGINT"));
        // Group field types are settled entirely by checkForGroupFieldType, and none of the rules
        // below apply to them.
        if (isGroupFieldType(lExprDataType) || isGroupFieldType(rExprDataType)) {
            return checkForGroupFieldType(expressionTree, lExprDataType, rExprDataType, false);
        }

        if (lExprDataType.equals("TIMESTAMP") && (rExprDataType.equals("STRING") || rExprDataType.equals("OBJECT"))) {
            String dateExpr = expressionTree.getChild(1).getText();
            int exprType = expressionTree.getChild(1).getType();
            // token types 809 and 808 are date constants
            if (exprType == 809 || exprType == 808) {
                validateDateConstant(dateExpr, expressionTree);
            } else if (rExprDataType.equals("STRING") || rExprDataType.equals("OBJECT")) {
                // String or object value: nothing to check
            } else {
                fileError("criteriaExprMisMatch", new String[] { FunctionsUtil.getDataTypeText(lExprDataType),
                        FunctionsUtil.getDataTypeText(rExprDataType), operatorStr }, expressionTree.getLine(),
                        new String[] { FunctionsUtil.getDataTypeText(lExprDataType),
                                FunctionsUtil.getDataTypeText(rExprDataType), operatorStr }, null);
            }
        }

        else if (lExprDataType.equals("TIME")
                && (rExprDataType.equals("STRING") || rExprDataType.equals("OBJECT") || rExprDataType.equals("TIMESTAMP"))) {
            String timeExpr = expressionTree.getChild(1).getText();
            timeExpr = ConstantsUtil.removeQuotes(timeExpr);
            int exprType = expressionTree.getChild(1).getType();
            // A TIME left side accepts a constant that is either a valid time or a date string.
            // Non-constant right operands are not checked.
            if ((exprType == 809 || exprType == 808)
                    && !(Time.isValidTime(timeExpr) || FunctionsUtil.isDateString(timeExpr))) {
                fileError("criteriaExprMisMatch", new String[] { lExprDataType, rExprDataType, operatorStr },
                        expressionTree.getLine(), new String[] { lExprDataType, rExprDataType, operatorStr }, null);
            }
        }

        else if (lExprDataType.equals("NULLTYPE") || rExprDataType.equals("NULLTYPE")
                || // Any type and NullType value
                ((isNumericExpr || lExprDataType.equals(rExprDataType)) || lExprDataType.equals("OBJECT")
                        || rExprDataType.equals("OBJECT")) // Any object expression with any one of the datatype
                || isValidListCritera(lExprDataType, rExprDataType) // checking for any type that is a
                                                                    // list of another type or vice versa
                || isValidCollectionCriteria(lExprDataType, rExprDataType)) // Map or List with Collection
        {
            // For STRING or BOOLEAN left operands, operators 749 and 334 always pass. Operator 807
            // passes only with "==" or "!=" text, and ">" text is rejected.
            if ((lExprDataType.equals("STRING") || lExprDataType.equals("BOOLEAN"))
                    && operator != 749 && operator != 334
                    && ((operator == 807 && !operatorStr.equals("==") && !operatorStr.equals("!="))
                            || operatorStr.equals(">"))) {
                fileError("invalidOperator",
                        new String[] { operatorStr, FunctionsUtil.getDataTypeText(lExprDataType) },
                        expressionTree.getLine(),
                        new String[] { operatorStr, FunctionsUtil.getDataTypeText(lExprDataType) }, null);
            } else if (FunctionsUtil.isList(rExprDataType) && ((operator == 354)
                    || (operator == 86))) {
                if(!rExprDataType.equals("LIST")
                        && !lExprDataType.equals(DelugeFunctionUtil.getListElementType(rExprDataType))) {
                    fileError("listMustBeSame", expressionTree.getLine());
                }
            }
        } else if ((lExprDataType.equals("BIGINT") || lExprDataType.equals("LIST"))
                && !OperatorConstants.isDelugeType(rExprDataType)
                || (rExprDataType.equals("BIGINT") || rExprDataType.equals("LIST"))
                        && !OperatorConstants.isDelugeType(lExprDataType)) {
            // BIGINT or LIST compared with a non-Deluge type is accepted
        } else // Mismatch occurred
        {
            fileError("criteriaExprMisMatch", new String[] { FunctionsUtil.getDataTypeText(lExprDataType),
                    FunctionsUtil.getDataTypeText(rExprDataType), operatorStr }, expressionTree.getLine(),
                    new String[] { FunctionsUtil.getDataTypeText(lExprDataType),
                            FunctionsUtil.getDataTypeText(rExprDataType), operatorStr },
                    null);
        }

        // A criteria comparison is typed BOOLEAN whichever branch above ran.
        return "BOOLEAN";
    }

    private void validateDateConstant(String expressionText, CommonTree expressionTree) {
        try {
            expressionText = ConstantsUtil.removeQuotes(expressionText); // Removal of quotes

            // Week built-in formats are not parsed as dates.
            if (!OperatorConstants.isWeekBuiltInDateFmt(expressionText)) {
                // The time flag is taken from the text of the tree node passed in, not from the
                // constant's text.
                boolean isTime = OperatorConstants.isTimeConstant(expressionTree.getText());
                OperatorConstants.getDateFromConstant(expressionText, getAppBean().getDateFormat(),
                        getAppBean().getTimeZone(), getExternal().getDefaultTimeZone(), isTime);
            }
        } catch (Exception ex) {
            fileError("invalidDate", expressionTree.getLine());
        }
    }

    /**
     * Validates If a list along with another type is used for comparsion
     * 
     * @param lExprDataType left expression datatype
     * @param rExprDataType right expression datatype
     * @return True if either one of the datatypes list and the other one is the
     *         elemtent type
     */
    private boolean isValidListCritera(String lExprDataType, String rExprDataType) {
        // An untyped LIST matches any type on the other side. A typed list matches only its own
        // element type.
        return (FunctionsUtil.isList(lExprDataType) && (lExprDataType.equals("LIST") || DelugeFunctionUtil.getListElementType(lExprDataType)
                .equals(rExprDataType)))
                || (FunctionsUtil.isList(rExprDataType) && (rExprDataType.equals("LIST")
                        || DelugeFunctionUtil.getListElementType(rExprDataType)
                                .equals(lExprDataType)));
    }

    /**
     * Validates If a List or Map with Collection
     * 
     * @param lExprDataType left expression datatype
     * @param rExprDataType right expression datatype
     * @return True if either one of the datatypes is a List or Map and the other
     *         one is a Collection
     */
    private boolean isValidCollectionCriteria(String lExprDataType, String rExprDataType) {
        // COLLECTION on either side matches a MAP or any list type on the other side.
        return (lExprDataType.equals("COLLECTION") && (rExprDataType.equals("MAP") || FunctionsUtil.isList(rExprDataType)))
                || (rExprDataType.equals("COLLECTION") && (lExprDataType.equals("MAP") || FunctionsUtil.isList(lExprDataType)));
    }

    /**
     * Validates a static function call.
     * 
     * @param functionName name of the function
     * @param functionTree function tree node
     * @param moduleName   data type the function applies to, or null to take it from the first argument
     * @return the return type of the function
     * @throws Exception if not able to find the function or arguments mismatched
     */
    private String validateStaticFunction(String functionName, CommonTree functionTree, String moduleName)
            throws Exception {
        if (!DelugeFunctionUtil.isValidFunction(functionName, moduleName, functionTree,
                Boolean.TRUE)) {
            fileError("notAbleToFindFunc", functionName, functionTree.getLine());
        }

        // token type 33 is the argument list
        CommonTree argumentsTree = (CommonTree) functionTree
                .getFirstChildWithType(33);
        // No argument-list node means zero arguments.
        int argCnt = argumentsTree != null ? argumentsTree.getChildCount() : 0;

        // The count must lie within [compulsory, total]. For example, with compulsory 1 and total
        // 3, calls with 1 to 3 arguments are accepted.
        if ((argCnt >= DelugeFunctionUtil.getCompulsoryArguments(functionName,
                moduleName, functionTree, Boolean.TRUE))
                && (argCnt <= DelugeFunctionUtil.getTotalArguments(functionName,
                        moduleName, functionTree, Boolean.TRUE))) {
            CommonTree argName = null;
            String exprDataType = null;
            // When moduleName is given, argument 0 is not validated here. When it is null,
            // argument 0's type becomes moduleName and is used to check every later argument.
            int argInd = (moduleName != null) ? 1 : 0;
            for (; argInd < argCnt; ++argInd) {
                argName = (CommonTree) argumentsTree.getChild(argInd);
                exprDataType = validateExpression(argName).getDataType();
                if (argInd == 0 && moduleName == null) {
                    moduleName = exprDataType;
                }
                DelugeFunctionUtil.validateArgType(functionName, moduleName, exprDataType,
                        argInd, functionTree, Boolean.TRUE);
            }
        } else {
            // The message reports the compulsory count even when too many arguments were given.
            int compArg = DelugeFunctionUtil.getCompulsoryArguments(functionName,
                    moduleName, functionTree, Boolean.TRUE);
            fileError("numArgMismatch",
                    new String[] { functionName, String.valueOf(compArg) },
                    functionTree.getLine(),
                    new String[] { functionName, String.valueOf(compArg) },
                    new String[] { functionName, String.valueOf(compArg) });
        }
        return DelugeFunctionUtil.getReturnType(functionName, moduleName, functionTree,
                Boolean.TRUE);
    }

    /**
     * Returns return type of function represented by functionTree.
     * 
     * @param functionTree node representing function
     * @return return type of function
     * @throws Exception in case the function is NOK
     */
    public String validateBasicBuiltInFunctions(CommonTree functionTree,
            String variableName, String variableDataType, Stack<VariableDataType> dataTypeStack) throws Exception {
        String functionName = functionTree.getText();
        String returnType = null;
        VariableDataType varDataType = variableDataType != null ? VariableDataType.getInstance(variableDataType) : null;

        if (functionTree.getChildCount() > 0) {
            // This runs before the applied expression (child 0) is read below.
            CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31);
            if (appNameVar != null && appNameVar.getChildCount() > 0) {
            	this.correctFunctionSign(functionTree);
            }
            if (variableDataType == null) {
                CommonTree appliedTree = (CommonTree) functionTree.getChild(0);
                // For THISAPP.VARIABLES references, the type comes from the special variable
                // factory instead of from expression validation.
                if (appliedTree.getChildCount() > 0 && appliedTree.getChild(0)
                        .getText().equalsIgnoreCase("THISAPP") && appliedTree.getChild(1)
                                                              .getChild(0).getText().toUpperCase().startsWith("VARIABLES")) {
                    	// The text is split on a literal dot. For example, "variables.g1.x" gives
                    	// 3 parts, so the group is "g1" and the name is "x", while "variables.x"
                    	// keeps the "$default" group and the name "x".
                    	String groupName = "$default";
                        int variableIndex = 1;
                        String[] data = appliedTree.getChild(1).getChild(0).getText().split("\\.");
                        if (data.length == 3) {
                            groupName = data[variableIndex];
                            variableIndex += 1;
                        }
                        String specialVariableName = data[variableIndex];
                    if (reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory()
                            .hasSpecialVariable("THISAPP.VARIABLES", groupName, specialVariableName)) {
                        SpecialVariable variable = reference.getSpecialVariableFactory()
                                .getSpecialVariable("THISAPP.VARIABLES", groupName,
                                        specialVariableName);
                        varDataType = VariableDataType
                                .getInstance(variable.getSpecialDatatType().getTypeAsString());
                    }
                } else {
                    // An applied expression containing a token of type 37 is reported, but it is
                    // still validated to obtain its type.
                    if (appliedTree.getFirstChildWithType(37) != null) {
                        fileError("invExprAppFunc", appliedTree.getLine());
                    }
                    varDataType = validateExpression(appliedTree);
                }
                // From here on variableDataType holds the resolved type rather than the caller's
                // null.
                variableDataType = varDataType.getDataType();
            }
        }

        String argDataType = null;
        boolean funcIsPresent = false;
        List listDataType = varDataType.getDataTypeList();
        List possibleListDataType = new ArrayList();
        // Only the types the expression may hold that actually define this function are kept as
        // candidates.
        for(int i=0; i<listDataType.size(); i++) {
            if (DelugeFunctionUtil.isValidFunction(functionName,
                    listDataType.get(i).toString(), functionTree, Boolean.FALSE)) {
                funcIsPresent = true;
                possibleListDataType.add(listDataType.get(i));
            }
        }

        // If none of the expression's types defines the function, STRING is tried as a fallback
        // candidate.
        if(possibleListDataType.size() == 0 && DelugeFunctionUtil.isValidFunction(functionName, DataTypes.DelugeType.STRING.toString(), functionTree, Boolean.FALSE)) {
            funcIsPresent = true;
            possibleListDataType.add(DataTypes.DelugeType.STRING.toString());
        }

        // Reported by throwing rather than filing, so the method stops before any candidate is
        // validated.
        if (!funcIsPresent) {
            throw new PopulateException("notAbleToFindFunc", new String[] { functionName },
                    functionTree.getLine());
        }
        // From here on the flag tracks whether some candidate validated successfully, not merely
        // whether the function exists for it.
        funcIsPresent = false;

        // Each candidate type is validated in turn. The first success sets the return type, and
        // any later success turns it into OBJECT, because the receiver type is not known exactly.
        for(int i=0; i<possibleListDataType.size(); i++) {
            try {
                variableDataType = possibleListDataType.get(i).toString();
                if (FunctionsUtil.isList(variableDataType)) {
                    if(returnType == null) {
                        returnType = validateListFunction(functionTree, functionName, variableName,
                                variableDataType, dataTypeStack);
                        funcIsPresent = true;
                    }
                    else {
                        // More than one candidate type matches, so the return type is OBJECT.
                        returnType = "OBJECT";
                        funcIsPresent = true;
                    }
                }

                else {
                    CommonTree argumentsTree = (CommonTree) functionTree
                            .getFirstChildWithType(33);
                    int totalParams = DelugeFunctionUtil.getTotalArguments(functionName,
                            variableDataType, functionTree, Boolean.FALSE);
                    if (totalParams > 0) {
                        int argCnt = argumentsTree != null ? argumentsTree.getChildCount() : 0;
                        // Only in migration mode is toTime with more than two arguments reported.
                        // The message text itself is used as the key.
                        if ((getAppBean() != null) && getAppBean().isMigration() && (argCnt > 2)
                                && (functionName.toLowerCase().equals("totime"))) {
                            fileError("toTime FUNCTION WITH MORE THAN TWO ARGUMENTS : LINE NO : "
                                    + functionTree.getLine(), functionTree.getLine());
                        }

                        int reqParams = DelugeFunctionUtil.getCompulsoryArguments(functionName,
                                variableDataType, functionTree, Boolean.FALSE);
                        // At least one argument is required to enter this branch, so a call with
                        // zero arguments skips per-argument checks. It is reported only when
                        // compulsory arguments exist.
                        if ((argCnt > 0) && (argCnt >= reqParams) && (argCnt <= totalParams)) {
                            CommonTree argName = null;
                            // argInd is advanced only inside the validateArgType call below
                            // (argInd++), so that call must stay exactly once per pass or the loop
                            // never ends.
                            for (int argInd = 0; argInd < argumentsTree.getChildCount();) {
                                argName = (CommonTree) argumentsTree.getChild(argInd);
                                if (argName.getText().toUpperCase().contains("THISAPP.VARIABLES")) {
                                    // Quotes are stripped before splitting. For example,
                                    // "thisapp.variables.g1.x" splits into 4 parts, giving group
                                    // "g1" and name "x", while "thisapp.variables.x" gives the
                                    // default group and name "x".
                                    String variableData = argName.getText().replaceAll("\"", "");
                                    String groupName = "$default";
                                    int variableIndex = 2;
                                    String[] data = variableData.split("\\.");
                                    if (data.length == 4) {
                                        groupName = data[variableIndex];
                                        variableIndex += 1;
                                    }
                                    String specialVariableName = data[variableIndex];
                                    if (reference.getSpecialVariableFactory() != null && reference
                                            .getSpecialVariableFactory()
                                            .hasSpecialVariable("THISAPP.VARIABLES", groupName, specialVariableName)) {
                                        SpecialVariable variable = reference
                                                .getSpecialVariableFactory()
                                                .getSpecialVariable("THISAPP.VARIABLES", groupName,
                                                        specialVariableName);
                                        // COLLECTION application variables are reported, but
                                        // argDataType is still set so the argument's type check
                                        // below still runs.
                                        if (variable.getSpecialDatatType()
                                                .equals(DataTypes.DelugeType.COLLECTION)) {
                                            fileError("specialVariableTypeCollectionNotAllowedInCriteriaError",
                                                    new String[] { "Application Variable" },
                                                    argumentsTree.getLine());
                                        }
                                        argDataType = variable.getSpecialDatatType()
                                                .getDisplayType();
                                    } else {
                                        // This compares references, so it is true only while
                                        // groupName still holds the literal assigned above; a
                                        // four-part name always counts as a named group, even if
                                        // its group text is "$default".
                                        boolean isDefaultGroup = groupName == "$default";
                                        boolean isGroupExists = reference
                                                .getSpecialVariableFactory() != null
                                                && reference.getSpecialVariableFactory()
                                                        .hasGroup(groupName);
                                        String messageKey = (isDefaultGroup)
                                                ? "specialVariableNotExistsError"
                                                : (!isGroupExists)
                                                        ? "specialVariableGroupNotExistsError"
                                                        : "specialVariableGroupExistsAndVariableNotExistsError";
                                        fileError(messageKey,
                                                new String[] { "Application Variable", variableName,
                                                        groupName },
                                                argumentsTree.getLine());
                                    }
                                } else {
                                    argDataType = validateExpression(argName).getDataType();
                                }
                                DelugeFunctionUtil.validateArgType(functionName, variableDataType,
                                        argDataType, argInd++, functionTree, Boolean.FALSE);
                            }
                        } else if ((reqParams > 0) && (reqParams != argCnt)) {
                            fileError("numArgMismatch",
                                    new String[] { functionName, String.valueOf(reqParams) },
                                    functionTree.getLine(),
                                    new String[] { functionName, String.valueOf(reqParams) },
                                    new String[] { functionName, String.valueOf(reqParams) });
                        }
                    } else if (argumentsTree != null && argumentsTree.getChildCount() > 0) // no arguments expected but some were given
                    {
                        // Reached when the function takes no parameters but arguments were
                        // supplied.
                        int reqParams = DelugeFunctionUtil.getCompulsoryArguments(functionName,
                                variableDataType, functionTree, Boolean.FALSE);
                        fileError("numArgMismatch",
                                new String[] { functionName, String.valueOf(reqParams) },
                                functionTree.getLine(),
                                new String[] { functionName, String.valueOf(reqParams) },
                                new String[] { functionName, String.valueOf(reqParams) });
                    }
                    if(returnType == null) {
                        returnType = DelugeFunctionUtil.getReturnType(functionName, variableDataType,
                                functionTree, Boolean.FALSE);
                        funcIsPresent = true;
                    }
                    else {

                        returnType = "OBJECT";
                        funcIsPresent = true;
                    }
                }
            }
            catch (Exception ex) {
                // Exceptions from every candidate but the last are swallowed. On the last one, a
                // PopulateException is rethrown as is. Any other exception becomes
                // notAbleToFindFunc only if no earlier candidate validated.
                if((i + 1) >= possibleListDataType.size()){
                    if(ex instanceof PopulateException) {
                        throw ex;
                    }

                    if(!funcIsPresent) {
                        throw new PopulateException("notAbleToFindFunc", new String[] { functionName },
                                functionTree.getLine());
                    }
                }
            }
        }
        return returnType;
    }

    
    public void correctFunctionSign(CommonTree functionTree) {
        if (DRE_SPECIFIC) {
            correctFunctionSignDRESpecific(functionTree);
        } else {
            correctFunctionSignCreatorSpecific(functionTree);
        }
    }
}
