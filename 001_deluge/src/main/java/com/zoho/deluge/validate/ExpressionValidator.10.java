package com.zoho.deluge.validate;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.deluge.v1.core.engine.function.FunctionEngine;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeFunctionsExtractor;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeInteractor;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.parser.util.OperatorConstants;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

public class ExpressionValidator {

  private final DelugeReferencer reference;

  /**
   * Validates one function call by kind: function engine, portal, client task, if/ifnull,
   * form-related built-in or org function. Tasks get no return type, and the results of non-tasks
   * are registered in the workflow symbol table.
   */
  public void validateFunctionDRESpecific(CommonTree functionTree, boolean isTask, String variableName, Stack<VariableDataType> dataTypeStack) throws Exception {
    FunctionTreeFunctionsExtractor functionsExtractor = new FunctionTreeFunctionsExtractor(functionTree, reference);
    functionsExtractor.parseFunctionTree();
    FunctionTreeInteractor<DelugeReferencer> functionTreeInteractor = functionsExtractor.getFunctionTreeInteractor();
    String returnType = null;
    FunctionEngine functionEngine = reference.getFunctionEngine();
    boolean hasCompleteFunctionName = functionEngine.hasFullName(functionTreeInteractor.getFunctionFullName(), null);
    if (hasCompleteFunctionName) {
      returnType = validateFunctionEngineFunction(functionTree, functionTreeInteractor);
      // URL functions other than openUrl carry their resolved return type in an added RETURNTYPE
      // child.
      if (FunctionsUtil.isUrlFunction(functionTreeInteractor.getFunctionFullName()) && !functionTreeInteractor.getFunctionFullName().equalsIgnoreCase("openUrl")) {
        CommonTree returnTree = new CommonTree(new CommonToken(38, "RETURNTYPE"));
        returnTree.addChild(new CommonTree(new CommonToken(810, returnType)));
        functionTree.addChild(returnTree);
      }
      if (isTask) {
        // For a task, the return type is added to the parent node, so the call must have a parent.
        functionTree.getParent().addChild(new CommonTree(new CommonToken(810, returnType)));
      }
    } else if (BuiltInFunctions.isPortalFunction(functionTreeInteractor.getFunctionFullName())) {
      returnType = validatePortalFunction(functionTreeInteractor.getFunctionFullName(), functionTree);
    } else {
      if (isTask && OperatorConstants.isClientTask(functionTreeInteractor.getFunctionName())) {
        // The signature is corrected before child 0 is read as the field.
        correctFunctionSign(functionTree);
        CommonTree fieldTree = (CommonTree) functionTree.getChild(0);
        // Client tasks are only valid in client or subform workflow actions.
        if (!RestrictionUtil.isClientAction(getWorkFlowAction()) && !RestrictionUtil.isSubFormAction(getWorkFlowAction())) {
          fileError("onloadFunctions", fieldTree.getText(), fieldTree.getLine());
        }
        String fieldLinkName = fieldTree.getText();
        // For type 28 the field name sits one level deeper. An INPUT wrapper, matched in any case,
        // is dropped from the call.
        if (fieldTree.getType() == 28) {
          fieldTree = (CommonTree) fieldTree.getChild(0);
          if (fieldTree.getText().toUpperCase().equals("INPUT")) {
            functionTree.setChild(0, fieldTree.getChild(0));
          }
          fieldLinkName = fieldTree.getChild(0).getText();
        }
        if (!getFormBean().hasNViewComp(fieldLinkName)) {
          fileError("fieldNotExist", fieldLinkName, functionTree.getLine());
        }
        NViewComponent nviewComp = getFormBean().getNViewCompDetail(fieldLinkName);
        String lwrfunctionName = functionTreeInteractor.getFunctionName().toLowerCase();
        if (lwrfunctionName.equals("select".toLowerCase()) && !nviewComp.isSelectComponent()) {
          fileError("selectTaskUsage", functionTree.getLine());
        } else if (lwrfunctionName.equals("deselect".toLowerCase()) && !nviewComp.isSelectComponent()
            || (lwrfunctionName.equals("selectall".toLowerCase()) || lwrfunctionName.equals("deselectall".toLowerCase())) && !nviewComp.isMultiSelectComponent()) {
          fileError("deselectTaskUsage", functionTree.getLine());
        }
        Integer fieldComponentType = nviewComp.getComponentType();
        // Fields of component types 12, 13 and 29 take at most one argument, and it is validated.
        if (fieldComponentType.intValue() == 12 || fieldComponentType.intValue() == 13 || fieldComponentType.intValue() == 29) {
          CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
          if (argTree != null && argTree.getChildCount() > 1) {
            fileError("numArgMisMatchFunc", new String[] { functionTreeInteractor.getFunctionName(), "1", "" + argTree.getChildCount() }, functionTree.getLine());
          }
          if (argTree != null) {
            validateExpression((CommonTree) argTree.getChild(0));
          }
        }
        // selectall and deselectall on type 13 take no arguments.
        if (fieldComponentType.intValue() == 13 && (functionTreeInteractor.getFunctionName().toLowerCase().equals("selectall")
            || functionTreeInteractor.getFunctionName().toLowerCase().equals("deselectall"))) {
          CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
          if (argTree != null && argTree.getChildCount() > 0) {
            int argumentCount = argTree != null ? argTree.getChildCount() : 0;
            fileError("numArgMisMatchFunc", new String[] { functionTreeInteractor.getFunctionName(), "0", "" + argumentCount }, functionTree.getLine());
          }
        }
        // Client tasks leave here, so the task/return-type handling and addToWorkflowSymbol below
        // never run for them.
        return;
      }
      // The case-sensitive check catches if used as a task, while the conditional branch below
      // matches if in any case.
      if (isTask && functionTreeInteractor.getFunctionName().equals("if")) {
        fileError("Conditionalif", functionTree.getLine());
      } else if (ConstantsUtil.isConditionalStatement(functionTreeInteractor.getFunctionName())) {
        CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
        if (functionTreeInteractor.getFunctionName().toLowerCase().equals("if")) {
          // if needs exactly three arguments. The condition is validated only for its errors and
          // its type is dropped. The result takes the branch type when both branches agree and
          // OBJECT otherwise, so NUMBER and STRING give OBJECT.
          if (argumentsTree != null && argumentsTree.getChildCount() == 3) {
            validateExpression((CommonTree) argumentsTree.getChild(0)).getDataType();
            String expressionType1 = validateExpression((CommonTree) argumentsTree.getChild(1)).getDataType();
            String expressionType2 = validateExpression((CommonTree) argumentsTree.getChild(2)).getDataType();
            if (!expressionType1.equals(expressionType2)) {
              expressionType1 = "OBJECT";
            }
            returnType = expressionType1;
          } else {
            fileError("numArgMismatchif", new String[] { functionTreeInteractor.getFunctionName().toUpperCase(), "3" }, functionTree.getLine());
          }
        } else if (functionTreeInteractor.getFunctionName().toLowerCase().equals("ifnull")) {
          // ifnull follows the same rule with two arguments: matching types are kept, and
          // differing types give OBJECT.
          if (argumentsTree != null && argumentsTree.getChildCount() == 2) {
            String expressionType1 = validateExpression((CommonTree) argumentsTree.getChild(0)).getDataType();
            String expressionType2 = validateExpression((CommonTree) argumentsTree.getChild(1)).getDataType();
            if (!expressionType1.equals(expressionType2)) {
              expressionType1 = "OBJECT";
            }
            returnType = expressionType1;
          } else {
            fileError("numArgMismatchif", new String[] { functionTreeInteractor.getFunctionName().toLowerCase(), "2" }, functionTree.getLine());
          }
        }
      } else if (BuiltInFunctions.isFormRelatedFunction(functionTreeInteractor.getFunctionName())) {
        // An empty type-31 first child is removed. Otherwise its first child names a variable that
        // must be an NView.
        if (functionTree.getChildCount() > 0 && functionTree.getChild(0).getType() == 31 && functionTree.getChild(0).getChildCount() <= 0) {
          functionTree.deleteChild(0);
        } else if (functionTree.getChildCount() > 0 && functionTree.getChild(0).getType() == 31 && functionTree.getChild(0).getChildCount() > 0) {
          String appVarName = functionTree.getChild(0).getChild(0).getText();
          VariableDataType var = reference.getWfSymTable().getVariableDTypeInstance(appVarName);
          if (!var.isNView()) {
            fileError("funcNotApplicable", new String[] { functionTreeInteractor.getFunctionName(), appVarName }, functionTree.getLine());
          }
        }
        // Detail layout: return type, total params, compulsory params, param types
        Object[] funcDetail = BuiltInFunctions.getBuiltInFunctionDetail(functionTreeInteractor.getFunctionName(), false);
        returnType = (String) funcDetail[0];
        CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
        // Arity is only checked when the function declares parameters. With 1 compulsory and 3
        // total, 1 to 3 arguments are accepted. A missing argument list is accepted only when no
        // parameter is compulsory.
        int totalParams = (Integer) funcDetail[1];
        if (totalParams > 0) {
          int compulsoryParam = (Integer) funcDetail[2];
          if (argTree == null && compulsoryParam != 0) {
            fileError("numArgMismatch", null, functionTree.getLine(), new String[] { functionTreeInteractor.getFunctionName().toLowerCase(), "" + compulsoryParam },
                new String[] { functionTreeInteractor.getFunctionName(), "" + compulsoryParam });
          } else if (argTree != null && argTree.getChildCount() >= compulsoryParam && argTree.getChildCount() <= totalParams) {
            String[] argParamTypes = (String[]) funcDetail[3];
            String givenArgType = null;
            String expectedArgType = null;
            for (int argInd = 0; argInd < argTree.getChildCount(); argInd++) {
              givenArgType = validateExpression((CommonTree) argTree.getChild(argInd)).getDataType();
              expectedArgType = argParamTypes[argInd];
              // An OBJECT argument is accepted for any expected parameter type.
              if (!givenArgType.equals(DataTypes.DelugeType.OBJECT.getTypeAsString()) && !givenArgType.equals(expectedArgType)) {
                fileError("misMatchParamType", new String[] { String.valueOf(argInd + 1), functionTreeInteractor.getFunctionName(), expectedArgType, givenArgType }, functionTree.getLine(),
                    new String[] { String.valueOf(argInd + 1), functionTreeInteractor.getFunctionName(), givenArgType, expectedArgType },
                    new String[] { expectedArgType, String.valueOf(argInd + 1), functionTreeInteractor.getFunctionName() });
              }
            }
          } else {
            fileError("numArgMismatch", null, functionTree.getLine(), new String[] { functionTreeInteractor.getFunctionName().toLowerCase(), "" + compulsoryParam },
                new String[] { functionTreeInteractor.getFunctionName(), "" + compulsoryParam });
          }
        }
      } else if (FunctionsUtil.isOrgFunction(functionTreeInteractor.getFunctionFullName())) {
        returnType = validateStaticFunction(functionTreeInteractor.getFunctionFullName(), functionTree, null);
      } else {
        fileError("notAbleToFindFunc", functionTreeInteractor.getFunctionFullName(), functionTree.getParent().getLine());
      }
    }
    // Tasks yield no return type even when one was resolved above.
    if (isTask) {
      returnType = null;
    }
    // A task cannot be used as a value.
    if (!isTask && DelugeFunctionUtil.isTask(functionTreeInteractor.getFunctionName())) {
      fileError("taskNotAssignToVariable", new String[] { functionTreeInteractor.getFunctionName() }, functionTree.getLine());
    }
    if (!isTask) {
      addToWorkflowSymbol(functionTree, variableName, returnType, dataTypeStack);
    }
  }

  /**
   * Rewrites the call into a USERDEFFUNCTION node, checks the arguments against the declared
   * parameters and returns the declared return type. functeDetails must contain appLinkName.
   */
  private String validateUserDefinedFunction(Hashtable<String, Object> functeDetails, CommonTree childTree, String type) throws Exception {
    throwFormulaError(childTree);
    // Wrapper nodes of type 29 and then 130 are unwrapped, so a call that has already been wrapped
    // is handled the same way.
    if (childTree.getType() == 29) {
      childTree = (CommonTree) childTree.getChild(0);
    }
    if (childTree.getType() == 130) {
      childTree = (CommonTree) childTree.getChild(0);
    }
    type = childTree.getText();
    String functionReturnType = null;
    Long appid = (Long) functeDetails.get("appID");
    String appLinkName = (String) functeDetails.get("appLinkName");
    // Hyphens in the app link name become underscores here, which is the reverse of what
    // isUserDefinedFunc does before its lookup.
    appLinkName = appLinkName.replaceAll("-", "_");
    CommonTree parentTree = (CommonTree) childTree.getParent();
    // The node to rewrite is the parent when it is type 29 or 32, and the grandparent otherwise.
    parentTree = parentTree.getType() != 29 && parentTree.getType() != 32 ? (CommonTree) parentTree.getParent() : parentTree;
    // Wrap the function name in a USERDEFFUNCTION node, adding app and namespace where needed
    CommonTree newTree = new CommonTree(new CommonToken(130, "USERDEFFUNCTION"));
    newTree.addChild(childTree);
    // An app name child is added only for functions belonging to another app.
    if (!appLinkName.equals(getAppBean().getAppLinkName())) {
      CommonTree appTree = new CommonTree(new CommonToken(31, "APPNAME_VAR"));
      appTree.addChild(new CommonTree(new CommonToken(810, appLinkName)));
      newTree.addChild(appTree);
    }
    String orgNameSpace = (String) functeDetails.get("nameSpace");
    if (orgNameSpace != null && !orgNameSpace.trim().equals("")) {
      CommonTree newNameSpaceTree = new CommonTree(new CommonToken(37, "NAMESPACE"));
      newNameSpaceTree.addChild(new CommonTree(new CommonToken(810, orgNameSpace)));
      newTree.addChild(newNameSpaceTree);
    }
    CommonTree funcTree = (CommonTree) parentTree.getParent();
    // When the grandparent is of type 20 or 21, the wrapped name goes into slot 1 inside a
    // FUNCTIONNODE. Otherwise it replaces slot 0 of the parent.
    if (funcTree != null && (funcTree.getType() == 20 || funcTree.getType() == 21)) {
      CommonTree newfuncTree = new CommonTree(new CommonToken(135, "FUNCTIONNODE"));
      newfuncTree.addChild(newTree);
      parentTree.setChild(1, newfuncTree);
    } else {
      parentTree.setChild(0, newTree);
    }
    functionReturnType = (String) functeDetails.get("returnType");
    CommonTree argumentsTree = (CommonTree) childTree.getFirstChildWithType(33);
    Hashtable<Integer, String> fieldtypes = null;
    List<HashMap> paramNameType = null;
    if (functeDetails.containsKey("params")) {
      fieldtypes = (Hashtable<Integer, String>) functeDetails.get("params");
      paramNameType = (List<HashMap>) functeDetails.get("paramDetail");
    }
    String completeFuncName = FunctionsUtil.getCompleteFunctionName(appLinkName, orgNameSpace, type);
    // Arguments are only checked when the declaration lists parameters, and the count must match
    // exactly, so optional parameters are not allowed here.
    if (argumentsTree != null && fieldtypes != null) {
      if (argumentsTree.getChildCount() == fieldtypes.size()) {
        String argDataType = null;
        for (int i = 0; i < fieldtypes.size(); i++) {
          String paramType = fieldtypes.get(i);
          // Parameter types are keyed 0 to size-1, and every index in that range must be present.
          argDataType = fieldtypes.get(i).toUpperCase();
          CommonTree argTree = (CommonTree) argumentsTree.getChild(i);
          VariableDataType vardt = validateExpression(argTree);
          String foundDataType = null;
          // Group-field values are treated as STRING when matched against the declared type.
          if (vardt.isGroupFieldType()) {
            foundDataType = "STRING";
          }
          foundDataType = foundDataType == null ? vardt.getDataType() : foundDataType;
          // For a non-Deluge declared type the comparison ignores case. NULL and any pair allowed
          // by skipAssignCombination also pass.
          if (!OperatorConstants.isDelugeType(argDataType)) {
            foundDataType = foundDataType.toUpperCase();
            if (!foundDataType.equals(DataTypes.DelugeType.NULL_TYPE.getTypeAsString()) && (!argDataType.equalsIgnoreCase(foundDataType))
                && !OperatorConstants.skipAssignCombination(paramType, foundDataType)) {
              fileError("misMatchParamType", new String[] { (i + 1) + "", type, paramType, foundDataType }, argumentsTree.getLine(), new String[] { (i + 1) + "", completeFuncName,
                  foundDataType, paramType }, new String[] { paramType, (i + 1) + "", completeFuncName });
            }
          } else {
            // For Deluge types, OBJECT arguments are also accepted, and a TIMESTAMP may be passed
            // where TIME is declared.
            if (!foundDataType.equals(DataTypes.DelugeType.NULL_TYPE.getTypeAsString()) && !argDataType.equals(foundDataType) && !foundDataType.equals(DataTypes.DelugeType.OBJECT.getTypeAsString())
                && !OperatorConstants.skipAssignCombination(argDataType, foundDataType)
                && !(foundDataType.equals(DataTypes.DelugeType.TIMESTAMP.getTypeAsString()) && argDataType.equals(DataTypes.DelugeType.TIME.getTypeAsString()))) {
              fileError("misMatchParamType", new String[] { (i + 1) + "", type, argDataType, foundDataType }, argumentsTree.getLine(), new String[] { (i + 1) + "", completeFuncName,
                  foundDataType, argDataType }, new String[] { argDataType, (i + 1) + "", completeFuncName });
            }
          }
        }
      } else {
        fileError("numArgMismatch", new String[] { type, fieldtypes.size() + "" }, childTree.getLine(), new String[] { type, fieldtypes.size() + "" }, new String[] { type, fieldtypes.size() + "" });
      }
    } else if (argumentsTree == null && fieldtypes != null && fieldtypes.size() > 0) {
      fileError("numArgMismatch", new String[] { type, fieldtypes.size() + "" }, childTree.getLine(), new String[] { type, fieldtypes.size() + "" }, new String[] { type, fieldtypes.size() + "" });
    } else if (argumentsTree != null && argumentsTree.getChildCount() > 0) {
      fileError("noArgNeeded", new String[] { type }, argumentsTree.getLine(), new String[] { type }, null);
    }
    return functionReturnType;
  }

  /**
   * Returns the details of a user-defined function, or null when none is found.
   */
  public Hashtable<String, Object> isUserDefinedFunc(CommonTree tochangeTree, String funcName) throws Exception {
    SymbolTable appBean = getAppBean();
    if (tochangeTree.getType() == 29) {
      tochangeTree = (CommonTree) tochangeTree.getChild(0);
    }
    if (tochangeTree.getType() == 130) {
      tochangeTree = (CommonTree) tochangeTree.getChild(0);
    }
    funcName = tochangeTree.getText();
    // The first child of the name node carries the app and namespace qualifiers.
    CommonTree nameSpaceTree = (CommonTree) tochangeTree.getChild(0);
    String appLinkName = null;
    String nameSpace = null;
    if (nameSpaceTree != null && nameSpaceTree.getChildCount() > 0) {
      appLinkName = nameSpaceTree.getChild(0).getText();
      if (nameSpaceTree.getChild(1) != null && nameSpaceTree.getChild(1).getType() == 37 && nameSpaceTree.getChild(1).getChildCount() > 0) {
        nameSpace = nameSpaceTree.getChild(1).getChild(0).getText();
      } else if (nameSpaceTree.getType() == 28 && nameSpaceTree.getChild(0).getChildCount() > 0) {
        nameSpace = nameSpaceTree.getChild(0).getChild(0).getText();
      } else if (nameSpaceTree.getType() == 191 && nameSpaceTree.getChild(0).getChildCount() > 1) {
        CommonTree nameSpTree = (CommonTree) nameSpaceTree.getChild(0);
        nameSpace = nameSpTree.getChild(0).getText() + "." + nameSpTree.getChild(1).getText();
      }
    } else if (nameSpaceTree != null && nameSpaceTree.getChildCount() == 0 && nameSpaceTree.getType() != 31) {
      appLinkName = nameSpaceTree.getText();
    }
    // THISAPP, in any case, stands for the current app and clears the qualifier. The namespace is
    // only cleared when the app name was not THISAPP.
    if (appLinkName != null && appLinkName.toUpperCase().equals("THISAPP")) {
      appLinkName = null;
    } else if (nameSpace != null && nameSpace.toUpperCase().equals("THISAPP")) {
      nameSpace = null;
    }
    String completeFuncName = nameSpace != null ? nameSpace + "." + funcName : funcName;
    String newAppLinkName = null;
    if (appLinkName != null) {
      // Underscores go back to hyphens before the app lookup; validateUserDefinedFunction turns
      // them into underscores again when it builds the tree.
      newAppLinkName = appLinkName.contains("_") ? appLinkName.replaceAll("_", "-") : appLinkName;
      if (reference.getSymbolTable().isValidApp(newAppLinkName)) {
        newAppLinkName = reference.getExternal().getProperAppLinkName(appBean.getAppLinkName(), newAppLinkName, appBean);
      }
    }
    Long appID = reference.getExternal().getAppIdOfFunction(newAppLinkName, true);
    // With no app ID on either side, a name absent from the app bean means the function is not
    // user-defined.
    if (appBean != null && appBean.getAppID() == null && appID == null) {
      boolean isUserDefinedFunction = appBean.isFuncNamePresent(completeFuncName);
      if (!isUserDefinedFunction) {
        return null;
      }
    }
    Hashtable<String, Object> functionDetails = appBean != null ? appBean.populateFunctionDetails(appLinkName, funcName, nameSpace) : null;
    if (functionDetails == null) {
      // A lazily loaded function has no details until its signature has been validated, so
      // validateFuncSign must run before the second populateFunctionDetails call.
      if (appBean != null && appBean.isFuncInLazyLoad(completeFuncName)) {
        CommonTree funcTree = appBean.getLazyFuncTree(completeFuncName);
        validateFuncSign(funcTree, false);
        functionDetails = appBean.populateFunctionDetails(appLinkName, funcName, nameSpace);
      }
    }
    // Without an app ID, the workflow symbol table is flagged to need lazy function details.
    if (appBean != null && appBean.getAppID() == null) {
      if (!getWFSymTable().isLazyFuncDetail()) {
        getWFSymTable().setLazyFuncDetail(true);
      }
    }
    return functionDetails;
  }

}
