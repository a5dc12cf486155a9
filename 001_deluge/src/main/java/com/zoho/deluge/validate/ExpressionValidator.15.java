package com.zoho.deluge.validate;

import com.zoho.conf.Configuration;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.function.DelugeFunctions;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.services.config.Function;
import com.zoho.workengine.services.config.FunctionsConfig;
import java.util.HashMap;
import org.antlr.runtime.tree.CommonTree;

/**
 * Validates criteria trees and some inline task calls, filing errors or throwing PopulateException
 * on invalid input, and returns the data type of what was validated.
 */
public class ExpressionValidator {

    private final DelugeReferencer reference;
    /**
     * Read once per instance. When false, none of the multi-select and group field criteria
     * restrictions below apply.
     */
    private final boolean isCPACriteriaLimitationsEnabled = Configuration.getBoolean("com.zoho.cpa.criteria_restriction.enable");

    /**
     * Recursive, and returns the expression's data type as a string. Composite, filter and
     * fall-through cases always return "BOOLEAN".
     */
    public String validateCrDataObjectCrit(CommonTree boolExprTree, NView frmSymTable) throws Exception {
        // Wrapper nodes (token types 8, 367 with children, 754) are validated through their first child
        if (boolExprTree.getType() == 8 || ((boolExprTree.getType() == 367) && (boolExprTree.getChildCount() > 0)) || boolExprTree.getType() == 754) {
            return validateCrDataObjectCrit((CommonTree) boolExprTree.getChild(0), frmSymTable);
        }else if(boolExprTree.getType() == 140){
            HashMap returnMap = validateFilterCriteria(boolExprTree,frmSymTable);
            NViewComponent nViewComp = ((NViewComponent) returnMap.get("Component"));
            validateExprOperator(nViewComp,(String) returnMap.get("Function"),null,null,boolExprTree.getLine(),boolExprTree,false);
            return "BOOLEAN";

        }else if (boolExprTree.getChildCount() == 2 && (boolExprTree.getType() == 753 || boolExprTree.getType() == 752)) {
            validateCrDataObjectCrit((CommonTree) boolExprTree.getChild(0), frmSymTable);
            validateCrDataObjectCrit((CommonTree) boolExprTree.getChild(1), frmSymTable);

            return "BOOLEAN";
        }else if((boolExprTree.getChildCount() == 1) && (boolExprTree.getType() == 29 || boolExprTree.getChild(0).getType() == 29)) {

                CommonTree functionTree = (CommonTree) boolExprTree.getChild(0);
                HashMap returnMap = validateFunctionBasedCriteria(functionTree,frmSymTable);
                NViewComponent nViewComp = ((NViewComponent) returnMap.get("Component"));
                validateExprOperator(nViewComp,(String) returnMap.get("Function"),null,null,boolExprTree.getLine(),boolExprTree,false);


                return (String) returnMap.get("DataType");
        }else if (boolExprTree.getChildCount() <= 1) {

            HashMap leftMap = validateLeftExpression(boolExprTree, frmSymTable);
            return (String) leftMap.get("DataType");

        } else if (boolExprTree.getChildCount() > 1) {
            CommonTree lExprTree = (CommonTree) boolExprTree.getChild(0);
            CommonTree rExprTree = (CommonTree) boolExprTree.getChild(1);

            // The left side must be either a type 191 reference or a leaf; any other node with
            // children is rejected.
            if (lExprTree.getType() != 191 && lExprTree.getChildCount() > 0) {
                fileError("exprNotAllowedInLexpr", boolExprTree.getLine());
            }else if(lExprTree.getType() == 191){
                validateLeftTraversalLimit(boolExprTree,frmSymTable);
                if(isCPACriteriaLimitationsEnabled)
                {
                    // Rejects a reference whose single-child head is a multi-select field and
                    // whose own child is also a multi-select field.
                    if(boolExprTree.getChild(0).getChild(0).getChildCount()==1) {
                        CommonTree subFormTree = (CommonTree)boolExprTree.getChild(0).getChild(0);
                        NViewComponent nviewComp = (frmSymTable.hasNViewComp(subFormTree.toString())) ?  frmSymTable.getNViewCompDetail(subFormTree.toString()) : null;
                        if(nviewComp!=null && (nviewComp.isMultiSelectComponent() || nviewComp.isMultiSelectUsersField()) && subFormTree.getChildCount() == 1) {
                            CommonTree subTree = (CommonTree) subFormTree.getChild(0);
                            NViewComponent nViewComp = (frmSymTable.hasNViewComp(subTree.toString()))?  frmSymTable.getNViewCompDetail(subTree.toString()) : null;
                            if(nViewComp!=null && (nViewComp.isMultiSelectComponent() || nViewComp.isMultiSelectUsersField())) {
                                fileError("criMultiSelectREstrict", new String[0], lExprTree.getLine());
                            }
                        }
                    }
                }
            }

            // For a type 48 right tree, its children are not checked against form fields.
            if (rExprTree.getType() != 48) {
                for (int i = 0; i < rExprTree.getChildCount(); i++) {
                    // form fields are not allowed in the right expression unless a workflow variable has the same name
                    if (!(getWFSymTable()).hasVariable(rExprTree.getChild(i).getText()) && frmSymTable.hasNViewComp(rExprTree.getChild(i).getText())) {
                        fileError("formFieldInExpression", rExprTree.getChild(i).getText(),
                                rExprTree.getLine());
                    }
                }
            }
            HashMap leftMap = validateLeftExpression(lExprTree, frmSymTable);
            String lExprDataType = (String) leftMap.get("DataType");
            String rExprDataType = null;
            if (rExprTree != null) {
                // Matched case-insensitively anywhere in the text, after quotes are removed.
                // "thisapp.variables.grp.x" splits into 4 parts, giving group "grp" and name "x".
                // "thisapp.variables.x" has 3 parts, giving group "$default" and name data[2]. An
                // unknown variable leaves rExprDataType null, which falls through to
                // validateCriteria below.
                if (rExprTree.getText().toUpperCase().contains("THISAPP.VARIABLES")) {
                    String variablesString = rExprTree.getText().replaceAll("\"", "");
                    String groupName = "$default";
                    int variableIndex = 2;
                    String[] data = variablesString.split("\\.");
                    if (data.length == 4) {

                        groupName = data[variableIndex];
                        variableIndex++;
                    }

                    String variableName = data[variableIndex];
                    if (reference.getSpecialVariableFactory()!=null && reference.getSpecialVariableFactory().hasSpecialVariable("THISAPP.VARIABLES", groupName, variableName)) {
                        SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable("THISAPP.VARIABLES", groupName, variableName);
                        rExprDataType = variable.getSpecialDatatType().getTypeAsString();
                    }

                } else {
                    rExprDataType = validateRightExpression(rExprTree, frmSymTable);
                }
            }
            NViewComponent leftnViewComp = (NViewComponent) leftMap.get("Component");
            String opr = boolExprTree.getText();

            // Applies only to LIST values with more than 6 children. contains(">") and
            // contains("<") also match operators such as ">=" and "<=".
            if (isCPACriteriaLimitationsEnabled && (leftnViewComp.isMultiSelectComponent() || leftnViewComp.isMultiSelectUsersField()) && (rExprDataType != null && rExprDataType.equals("LIST")) && (rExprTree.getChildCount() > 6) && (opr.equalsIgnoreCase("IN") || opr.equalsIgnoreCase("IS")||opr.equals("==")||opr.equals("!=")||opr.contains(">")||opr.contains("<")))
            {
                throw new PopulateException("msVSlistInFetchFieldCritRestr",new String[0],lExprTree.getLine());
            }

            // A leaf right side that names a form field marks that field as used, whether or not a
            // restriction then fires. Only == and != between incompatible field kinds are
            // rejected.
            if (isCPACriteriaLimitationsEnabled && rExprTree.getChildCount() <= 0) {
                String fieldName = rExprTree.getText();
                if (frmSymTable.hasNViewComp(fieldName)) {

                    frmSymTable.markNViewComponentUsed(fieldName);
                    NViewComponent rightnViewComp = frmSymTable.getNViewCompDetail(fieldName);

                    boolean multiSelectComp = rightnViewComp.isMultiSelectComponent() || rightnViewComp.isMultiSelectUsersField();
                    boolean singleSelectComp = rightnViewComp.isSingleSelectComponent() ||  rightnViewComp.isInlineComponent();
                    boolean groupComp = rightnViewComp.isGroupField();

                    if ((leftnViewComp.isMultiSelectComponent() || leftnViewComp.isMultiSelectUsersField()) && multiSelectComp && (boolExprTree.getText().equalsIgnoreCase("==") || boolExprTree.getText().equalsIgnoreCase("!=")))
                    {
                        throw new PopulateException("msVSmsInFetchFieldCritRestr", new String[0], lExprTree.getLine());
                    }
                    else if ((leftnViewComp.isMultiSelectComponent() || leftnViewComp.isMultiSelectUsersField()) && singleSelectComp && (boolExprTree.getText().equalsIgnoreCase("==") || boolExprTree.getText().equalsIgnoreCase("!=")))
                    {
                        throw new PopulateException("msVSssInFetchFieldCritRestr", new String[0], lExprTree.getLine());
                    }
                    else if ((leftnViewComp.isSingleSelectComponent() || leftnViewComp.isInlineComponent()) && multiSelectComp && (boolExprTree.getText().equalsIgnoreCase("==") || boolExprTree.getText().equalsIgnoreCase("!=")))
                    {
                        throw new PopulateException("msVSssInFetchFieldCritRestr", new String[0], lExprTree.getLine());
                    }
                    else if (leftnViewComp.isGroupField() && groupComp && (boolExprTree.getText().equalsIgnoreCase("==") || boolExprTree.getText().equalsIgnoreCase("!=")))
                    {
                        throw new PopulateException("gfVSgfInFetchFieldCritRestr", new String[0], lExprTree.getLine());
                    }
                }

            }
            // Fallback when no type was found above. The copy constructor copies only the token,
            // so the children are added separately; they are the same node objects, not copies.
            if (rExprDataType == null) {
                CommonTree rCloneTree =new CommonTree(rExprTree);
                if (rExprTree.getChildCount()>0){
                    rCloneTree.addChildren(rExprTree.getChildren());
                }
                rExprDataType = validateCriteria(rExprTree);
                // restore the original right tree for input references
                if(rCloneTree.getType() == 28 || rCloneTree.getType() == 191){
                    CommonTree fetchDetail  = (CommonTree)rCloneTree.getChild(0);
                    String fetVarName = fetchDetail.getText();
                    // "INPUT" is matched case-insensitively, and only then is child 1 put back.
                    if(fetVarName.toUpperCase().equals("INPUT")) {
                        boolExprTree.setChild(1, rCloneTree);
                    }
                }
            }

            String oprString = boolExprTree.getText();
            return validateExprOperator((NViewComponent) leftMap.get("Component"), oprString, lExprDataType,
                    rExprDataType, boolExprTree.getLine(), boolExprTree, true);

        }
        return "BOOLEAN";

    }

    /**
     * Reassigning functionName affects only the lookups in this method. Once the app's DS_DATE is
     * set, a task altered after that date is looked up under its replacement's full name.
     */
    private void restrictIntegrationTask(String functionName, CommonTree functionTree) {
        if (getAppBean() != null && getAppBean().getDsMeta().containsKey("DS_DATE")) {
            DelugeFunctionUtil.Integ_Task_Alteration integTask = DelugeFunctionUtil.Integ_Task_Alteration.getNewFunctionDetails(functionName);
            Long dsExportedDate = (Long) getAppBean().getDsMeta().get("DS_DATE");
            if (integTask != null && integTask.modifiedTime > dsExportedDate) {
                Function integFunObj = FunctionsConfig.getFunction(integTask.newFunctionOperator);
                if (integFunObj != null) {
                    functionName = integFunObj.getFullName();
                }
            }
        }
        // Lower-cased name is mapped to its operator id, or the name itself is used if it is not
        // mapped.
        String functionOperId = DelugeFunctions.integrationFuncNameVsOper.getOrDefault(functionName.toLowerCase(), functionName);
        DelugeFunctionUtil.Integ_Task_Alteration integTask = DelugeFunctionUtil.Integ_Task_Alteration.getFunctionDetailByFunctionID(functionOperId);
        // A null restrictedTime means the task is never flagged. The admin console is exempt even
        // past that time.
        if (integTask != null && integTask.restrictedTime != null && System.currentTimeMillis() > integTask.restrictedTime && !getAppBean().isAdminConsole()) {
            fileError("deprecatedIntegrationTasks", functionTree.getLine());
        }
    }

    /**
     * Expects exactly two arguments: a field link name of the current form and a STRING
     * expression.
     */
    private void validateAlertFunction(String functionName, CommonTree functionTree) throws Exception {
        // Messages use the "Inline "-prefixed name, while the argument-count error uses the bare
        // name.
        String funcDisplayName = "Inline " + functionName;
        if (!RestrictionUtil.isAlertAllowed(getWorkFlowAction())) {
            fileError("cancelSubmitInOnValidate", funcDisplayName, functionTree.getLine());
        }
        CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
        int argumentCount = (argumentsTree != null) ? argumentsTree.getChildCount() : 0;
        if (argumentCount != 2) {
            fileError("numArgMisMatchTask", functionName, functionTree.getLine());
        }
        // validate the first argument
        String fieldLinkName = argumentsTree.getChild(0).toString();
        // An unknown name that is a leaf is reported as a missing field. Otherwise, a type 191
        // tree headed by type 424 reports inputPrefRestr, and any other tree reports
        // subFieldsRestr.
        if (!getFormBean().hasNViewComp(fieldLinkName)) {
            if (argumentsTree.getChild(0).getChildCount() == 0) {
                fileError("fieldNotExist", fieldLinkName, functionTree.getLine());
            }
            CommonTree compTree = (CommonTree) argumentsTree.getChild(0);
            if (argumentsTree.getChild(0).getType() == 191 && compTree.getChild(0).getType() == 424) {
                fileError("inputPrefRestr", funcDisplayName, functionTree.getLine());
            } else {
                fileError("subFieldsRestr", funcDisplayName, functionTree.getLine());
            }
        } else if (RestrictionUtil.isAlertFunctionRestricted(fieldLinkName, getFormBean())) {
            fileError("compRestr", new String[]{funcDisplayName, fieldLinkName}, functionTree.getLine());
        }
        // validate the second argument
        CommonTree exprTree = (CommonTree) argumentsTree.getChild(1);
        String exprType = validateExpression(exprTree).getDataType();
        // Only an exact "STRING" type passes; the error names both the expected and the actual
        // type.
        if (!exprType.equals("STRING")) {
            fileError("expectingDatatype", new String[]{"STRING", exprType}, exprTree.getLine(), new String[]{exprType, "STRING"}, new String[]{"STRING"});
        }
    }

    /**
     * Argument 0 is the form name and argument 1 is the blueprint name, both with all double
     * quotes removed. CHANGESTAGE and EXECUTETRANSITION also read argument 2.
     */
    private void validateBlueprintFunc(String functionName, CommonTree functionTree) throws Exception {

        if (RestrictionUtil.isBlueprintRestrictedAction(getWorkFlowAction())) {
            fileError("restrictedBlueprintAction", new String[0], functionTree.getLine());
        }

        CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);

        String formName = argTree.getChild(0).getText().replaceAll("\"", "");
        String blueprintWfName = argTree.getChild(1).getText().replaceAll("\"", "");

        SymbolTable symTable = reference.getSymbolTable();

        if (!reference.getExternal().isValidFormName(symTable, formName)) {
            fileError("invalidForm", new String[]{formName}, functionTree.getLine());
        }

        if (!reference.getExternal().isValidBlueprintWfName(symTable, formName, blueprintWfName)) {

            fileError("invalidBlueprint", new String[]{blueprintWfName, formName}, functionTree.getLine());

        }

        if (functionName.equalsIgnoreCase("THISAPP.BLUEPRINT.CHANGESTAGE")) {

            // A value starting with a quote is a literal and is checked against the blueprint's
            // stages. A type 810 node naming a declared workflow variable is accepted unchecked,
            // and anything else is an error. "three" names the argument position in the message.
            if (argTree.getChild(2).getText().indexOf("\"") == 0) {

                String stageName = argTree.getChild(2).getText().replaceAll("\"", "");
                if (!reference.getExternal().isValidStageName(symTable, formName, blueprintWfName, stageName)) {
                    fileError("invalidStage", new String[]{stageName, blueprintWfName}, functionTree.getLine());
                }
            } else if (argTree.getChild(2).getType() == 810 && reference.getWfSymTable().getVariables().get(argTree.getChild(2).getText()) != null) {

                // if its variable then no need to validate it.

            } else {
                fileError("stageVariableOrString", new String[]{"three"}, functionTree.getLine());
            }
        } else if (functionName.equalsIgnoreCase("THISAPP.BLUEPRINT.EXECUTETRANSITION")) {
            // Same rule as stage names: the literal is checked against the blueprint's
            // transitions, a declared variable is accepted, and anything else is an error.
            if (argTree.getChild(2).getText().indexOf("\"") == 0) {

                String transitionName = argTree.getChild(2).getText().replaceAll("\"", "");
                if (!reference.getExternal().isValidTransitionName(symTable, formName, blueprintWfName, transitionName)) {
                    fileError("invalidTransition", new String[]{transitionName, blueprintWfName}, functionTree.getLine());
                }
            } else if (argTree.getChild(2).getType() == 810 && reference.getWfSymTable().getVariables().get(argTree.getChild(2).getText()) != null) {

                // if its variable then no need to validate it.

            } else {
                fileError("transitionVariableOrString", new String[]{"three"}, functionTree.getLine());
            }
        }
    }

}
