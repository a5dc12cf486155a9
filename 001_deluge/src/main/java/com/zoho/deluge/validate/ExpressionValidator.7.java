package com.zoho.deluge.validate;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.parser.util.OperatorConstants;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

public class ExpressionValidator {
    private static final Logger LOGGER = Logger.getLogger(ExpressionValidator.class.getName());
    private final DelugeReferencer reference;

    /**
     * In the parser, incorrect parse tree is generated for applied name type variables (like input.field, otherform.field). This function fixes the parse tree.
     *
     * @param functionTree : function tree
     */
    private void correctFunctionSignCreatorSpecific(CommonTree functionTree) {
        // Finds the first child of this type, which need not be at index 0.
        CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31); //appNameTypeVar
        if (appNameVar != null && appNameVar.getChildCount() > 0) {
            String appOrNView = appNameVar.getChild(0).getText();
            CommonTree nameSpace = (CommonTree) appNameVar.getFirstChildWithType(37); //nameSpace
            if (nameSpace != null && nameSpace.getChildCount() > 0) {
                int nameSpaceCnt = nameSpace.getChildCount(); //get no of tokens in namespace
                // The extra token is only logged, and processing continues.
                if (nameSpaceCnt > 1) {//first_token.nameSpace
                    LOGGER.log(Level.SEVERE, "Namespace count is greater than 1 ::: {0}", nameSpace.getChild(1).getText());
                }
                // Only one or two namespace tokens are rewritten. Longer namespaces leave the tree
                // unchanged.
                if (nameSpaceCnt <= 2) {//namespaces with more than two tokens are skipped
                    String firstChildVal = nameSpace.getChild(0).getText();
                    CommonTree finalTree = null;
                    // Java binds && tighter than ||, so the parenthesised part holds when the
                    // workflow is neither do based nor a new NView action and its type is not 25,
                    // or when the form has no component named after either the prefix or the first
                    // namespace token. Names that are NView variables, or the two reserved
                    // prefixes, never reach this branch.
                    if (!this.getWFSymTable().isNViewVariable(appOrNView) && !appOrNView.toUpperCase().equals("INPUT") && !appOrNView.toUpperCase().equals("ZOHO".toUpperCase()) && (!OperatorConstants.doBasedWorkflow(getWFSymTable().getWorkFlowType()) && !OperatorConstants.isNewNViewAction(getWFSymTable().getWorkFlowType()) && reference.getWfSymTable().getWorkFlowType() != 25 || //excluding do based workflow and nview action, since record is their inbuilt argument. So they have to be tokenized beforehand
                            !getFormBean().hasNViewComp(appOrNView)
                            && !getFormBean().hasNViewComp(firstChildVal))) {
                        // A workflow variable with a dot type is rewritten into a fetch node. Any
                        // other name only has its namespace tokens merged.
                        if (this.getWFSymTable().hasVariable(appOrNView) && this.getWFSymTable().getVariableDTypeInstance(appOrNView).getDotType() != null) {
                            // Example: rec.Name with one undotted token becomes
                            // FETCHFIELD(rec(Name)).
                            if (nameSpaceCnt == 1 && !firstChildVal.contains(".")) {
                                finalTree = new CommonTree(new CommonToken(28, "FETCHFIELD"));
                                finalTree.setParent(functionTree);
                                // appliedvar.firstVal, first_token.nsp
                                CommonTree fetValNode = new CommonTree(new CommonToken(810, appOrNView));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                                finalTree.addChild(fetValNode);
                            } else if (firstChildVal.contains(".")) {
                                // split takes a regex, so the dot is escaped. For example,
                                // "Lookup.Field" gives ["Lookup", "Field"]. Only the first two
                                // parts are used in this branch.
                                String[] fieldVal = firstChildVal.split("\\.");
                                firstChildVal = fieldVal[0];
                                String lookupFieldName = fieldVal[1];
                                finalTree = new CommonTree(new CommonToken(191, "FETCH_ENDLESS_VALUE"));
                                finalTree.setParent(functionTree);
                                CommonTree fetValNode = null;
                                fetValNode = new CommonTree(new CommonToken(810, appOrNView));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, lookupFieldName)));
                                finalTree.addChild(fetValNode);
                            }
                            // Replaces child 0 of the function tree, whichever child the applied
                            // variable node was found at.
                            functionTree.setChild(0, finalTree);
                        } else {
                            // join all namespace tokens into a single namespace node
                            String completeNameSpace = "";
                            // Each child's text is appended with no separator. For example, tokens
                            // "a" and "b" give "ab".
                            for (int nameSpaceInd = 0; nameSpaceInd < nameSpaceCnt; nameSpaceInd++) {
                                completeNameSpace += nameSpace.getChild(nameSpaceInd);
                            }
                            CommonTree revampedNameSpaceTree = new CommonTree(new CommonToken(37, "NAMESPACE"));
                            revampedNameSpaceTree.addChild(new CommonTree(new CommonToken(810, completeNameSpace)));
                            // Assumes the namespace sits at index 1 of the applied variable node,
                            // right after the name at index 0.
                            appNameVar.setChild(1, revampedNameSpaceTree);
                        }
                    } else {
                        //else generate fetchfield tree
                        if (nameSpaceCnt == 1 && !firstChildVal.contains(".")) {
                            finalTree = new CommonTree(new CommonToken(28, "FETCHFIELD"));
                            finalTree.setParent(functionTree);
                            // appliedvar.firstVal, first_token.nsp
                            CommonTree fetValNode = new CommonTree(new CommonToken(810, appOrNView));
                            fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                            finalTree.addChild(fetValNode);
                        } else if (nameSpaceCnt == 2 && !appOrNView.toUpperCase().equals("INPUT") || firstChildVal.contains(".")) {
                            String lookupFieldName = null;
                            String[] fieldVal = null;
                            if (nameSpaceCnt == 2) {
                                lookupFieldName = nameSpace.getChild(1).getText();
                            } else {
                                fieldVal = firstChildVal.split("\\.");
                                firstChildVal = fieldVal[0];
                                lookupFieldName = fieldVal[1];
                            }
                            finalTree = new CommonTree(new CommonToken(191, "FETCH_ENDLESS_VALUE"));
                            finalTree.setParent(functionTree);
                            CommonTree fetValNode = null;
                            // INPUT keeps its own node only for a stateless form in workflow type
                            // 51. Otherwise the input prefix is dropped, as in the else branch.
                            if (!appOrNView.toUpperCase().equals("INPUT") || (appOrNView.toUpperCase().equals("INPUT") && reference.getNView().isStatelessForm()
                                    && reference.getWfSymTable().getWorkFlowType() == 51)) { //{form/val.lookup.direct as namespace
                                fetValNode = new CommonTree(new CommonToken(810, appOrNView));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, lookupFieldName)));
                            } else { //{input.field
                                // For input.field the field itself becomes the root and "input" is
                                // not kept.
                                fetValNode = new CommonTree(new CommonToken(810, firstChildVal));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, lookupFieldName)));
                            }
                            if (fieldVal != null) {
                                // Parts after the second are appended in order. For example,
                                // "a.b.c" gives prefix(a, b, c), or a(b, c) for input.
                                for (int i = 2; i < fieldVal.length; i++) {
                                    fetValNode.addChild(new CommonTree(new CommonToken(810, fieldVal[i])));
                                }
                            }
                            finalTree.addChild(fetValNode);
                        }
                        functionTree.setChild(0, finalTree);
                    }
                }
            } else { // case : plain identifier without namespace
                // A bare name is replaced by a single node holding only that name.
                CommonTree finalTree = new CommonTree(new CommonToken(810, appOrNView));
                finalTree.setParent(functionTree);
                functionTree.setChild(0, finalTree);
            }
        }
    }

    /**
     * In the parser, incorrect parse tree is generated for applied name type variables (like input.field). This function fixes the parse tree.
     *
     * @param functionTree : function tree
     */
    private void correctFunctionSignDRESpecific(CommonTree functionTree) {
        CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31); //appNameTypeVar
        if (appNameVar != null && appNameVar.getChildCount() > 0) {
            String appOrNView = appNameVar.getChild(0).getText();
            CommonTree nameSpace = (CommonTree) appNameVar.getFirstChildWithType(37); //nameSpace
            if (nameSpace != null && nameSpace.getChildCount() > 0) {
                int nameSpaceCnt = nameSpace.getChildCount(); //get no of tokens in namespace
                if (nameSpaceCnt <= 2) {//namespaces with more than two tokens are skipped
                    String firstChildVal = nameSpace.getChild(0).getText();
                    CommonTree finalTree = null;
                    // Unlike the creator variant, there is no workflow type 25 check here. The
                    // parenthesised part holds when the workflow is neither do based nor an NView
                    // action, or when the form has no component named after either token.
                    if (!this.getWFSymTable().isNViewVariable(appOrNView) && !appOrNView.toUpperCase().equals("INPUT") && !appOrNView.toUpperCase().equals("ZOHO".toUpperCase()) && (!(OperatorConstants.doBasedWorkflow(getWFSymTable().getWorkFlowType()) || OperatorConstants.isNewNViewAction(getWFSymTable().getWorkFlowType())) || //excluding do based workflow and nview action, since record is their inbuilt argument. So they have to be tokenized beforehand
                            (!getFormBean().hasNViewComp(appOrNView) && !getFormBean().hasNViewComp(firstChildVal)))) {
                        // join all namespace tokens into a single namespace node
                        String completeNameSpace = "";
                        for (int nameSpaceInd = 0; nameSpaceInd < nameSpaceCnt; nameSpaceInd++) {
                            completeNameSpace += nameSpace.getChild(nameSpaceInd);
                        }
                        CommonTree revampedNameSpaceTree = new CommonTree(new CommonToken(37, "NAMESPACE"));
                        revampedNameSpaceTree.addChild(new CommonTree(new CommonToken(810, completeNameSpace)));
                        appNameVar.setChild(1, revampedNameSpaceTree);
                    } else { //else generate fetchfield tree
                        if (nameSpaceCnt == 1 && !firstChildVal.contains(".")) {
                            finalTree = new CommonTree(new CommonToken(28, "FETCHFIELD"));
                            finalTree.setParent(functionTree);
                            // appliedvar.firstVal, first_token.nsp
                            CommonTree fetValNode = new CommonTree(new CommonToken(810, appOrNView));
                            fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                            finalTree.addChild(fetValNode);
                        } else if (nameSpaceCnt == 2 && !appOrNView.toUpperCase().equals("INPUT") || firstChildVal.contains(".")) {
                            String lookupFieldName = null;
                            if (nameSpaceCnt == 2) {
                                lookupFieldName = nameSpace.getChild(1).getText();
                            } else {
                                String fieldVal[] = firstChildVal.split("\\.");
                                firstChildVal = fieldVal[0];
                                lookupFieldName = fieldVal[1];
                            }
                            finalTree = new CommonTree(new CommonToken(191, "FETCH_ENDLESS_VALUE"));
                            finalTree.setParent(functionTree);
                            CommonTree fetValNode = null;
                            if (!appOrNView.toUpperCase().equals("INPUT")) { //{form/val.lookup(direct) as namespace
                                fetValNode = new CommonTree(new CommonToken(810, appOrNView));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, lookupFieldName)));
                            } else { //{input.field
                                fetValNode = new CommonTree(new CommonToken(810, firstChildVal));
                                fetValNode.addChild(new CommonTree(new CommonToken(810, lookupFieldName)));
                            }
                            finalTree.addChild(fetValNode);
                        }
                        functionTree.setChild(0, finalTree);
                    }
                }
            } else { // case : plain identifier without namespace
                CommonToken appliedVarToken = new CommonToken(810, appOrNView);
                // Copies the function's line onto the new token so later errors report the source
                // line.
                appliedVarToken.setLine(functionTree.getLine());
                CommonTree finalTree = new CommonTree(appliedVarToken);
                finalTree.setParent(functionTree);
                functionTree.setChild(0, finalTree);
            }
        }
    }

    /**
     * Validate list function
     */
    private String validateListFunction(CommonTree expressionTree, String functionName, String variableName, String listType, Stack<VariableDataType> dataTypeStack) throws Exception {
        int totalArg = DelugeFunctionUtil.getTotalArguments(functionName, listType, expressionTree, Boolean.FALSE);
        String argDataType = null;
        int compulsoryParam = DelugeFunctionUtil.getCompulsoryArguments(functionName, listType, expressionTree, false);
        CommonTree argumentsTree = (CommonTree) expressionTree.getChild(1); //ARGUMENTS
        int argCnt = argumentsTree != null ? argumentsTree.getChildCount() : 0;
        // Both bounds are inclusive. An absent ARGUMENTS node counts as zero arguments.
        if (argCnt >= compulsoryParam && argCnt <= totalArg) {
            String[] argTypes = null;
            CommonTree argTree = null;
            for (int argInd = 0; argInd < argCnt; argInd++) {
                argTree = (CommonTree) argumentsTree.getChild(argInd);
                // Each argument is validated recursively first, and its type is then checked
                // against its position.
                argDataType = this.validateExpression(argTree).getDataType();
                DelugeFunctionUtil.validateArgType(functionName, listType, argDataType, argInd, expressionTree, false);
            }
        } else {
            // The message carries the compulsory count even when too many arguments were given.
            fileError("numArgMismatch", new String[]{functionName, String.valueOf(compulsoryParam)}, expressionTree.getLine(), new String[]{functionName, String.valueOf(compulsoryParam)}, new String[]{functionName, String.valueOf(compulsoryParam)});
        }
        String returnType = DelugeFunctionUtil.getReturnType(functionName, listType, expressionTree, false);
        return returnType;
    }

    /**
     * Validate criteria of data object
     */
    public String validateDataObjectCriteria(CommonTree boolExprTree, NView frmSymTable) throws Exception {
        return validateCrDataObjectCrit(boolExprTree, frmSymTable);
    }

    /**
     * Validate applied field for aggregate function
     */
    public NView validateAppliedFieldForAggregate(CommonTree appliedTree) throws Exception {
        // For a type 28 tree rooted at "input", the field name is taken from the grandchild, so
        // input.Items looks up Items.
        CommonTree fieldTree = (appliedTree.getType() == 28 && appliedTree.getChild(0).getText().equalsIgnoreCase("input")) ? (CommonTree) appliedTree.getChild(0).getChild(0) : appliedTree;
        NViewComponent nviewComp = null;
        if (this.getFormBean() != null) {
            String fieldName = fieldTree.getText();
            if (this.getFormBean().hasNViewComp(fieldName)) {
                nviewComp = this.getFormBean().getNViewCompDetail(fieldName);
            }
        }
        // Returns the referenced NView only for a subform component. Every other case gives null.
        if (nviewComp != null && nviewComp.isSubForm()) {
            return nviewComp.getRefNView();
        }
        return null;
    }

    /**
     * Validate aggregate record
     */
    private String validateAggregateRecord(String variableName, CommonTree expressionTree, Stack<VariableDataType> dataTypeStack) throws Exception {
        CommonTree fetchTree = (CommonTree) expressionTree.getChild(0);
        ValidationRestrictionInterface valRestrictIntf = this.getValidationRestrictionInterface();
        try {
            if (valRestrictIntf != null) {
                valRestrictIntf.validateRestrictFunction(fetchTree.getText().toUpperCase(), "AGGREGATEFUNCTION", null, expressionTree.getLine());
            }
        } catch (PopulateException ex) {
            ex.setLineNo(expressionTree.getLine());
            throw ex;
        }
        CommonTree doTree =  (CommonTree) fetchTree.getChild(0); 
        CommonTree appliedTree = (CommonTree) doTree.getChild(0);
        NView fetFrmSymTable = null;
        // Precedence gives: a type 28 tree, or a name that is not a form of the app but is a
        // subform component of the current form. Both are treated as applied variables.
        if ((appliedTree.getType() == 28 || !this.getAppBean().hasForm(appliedTree.getText()) && (this.getFormBean() != null && this.getFormBean().hasNViewComp(appliedTree.getText()) && this.getFormBean().getNViewCompDetail(appliedTree.getText()).isSubForm()))) {//applied var case
            fetFrmSymTable = validateAppliedFieldForAggregate(appliedTree);
        } else {
            fetFrmSymTable = validateCrDataObjectTask(fetchTree, false, null, null);
        }
        String datatype = null;
        // Only fetch types 677 and 678 are validated as aggregates. Any other type returns a null
        // datatype and adds nothing to the workflow symbols.
        if (fetchTree.getType() == 678 || fetchTree.getType() == 677) {
            if (valRestrictIntf != null) {
                valRestrictIntf.validateDataAccessRestriction("AGGREGATEFUNCTION", fetFrmSymTable, expressionTree.getLine());
            }
            String aggregate_arg = "";
            String aggregatefunctionname = fetchTree.getText().toUpperCase();
            if (fetFrmSymTable == null) {
                fileError("notAbleToFindFunc", aggregatefunctionname, expressionTree.getParent().getLine());
            }
            fetFrmSymTable.loadNViewCompDetails();
            CommonTree argumentsTree = (CommonTree) fetchTree.getFirstChildWithType(33); //arguments
            // Shorthand with no ARGUMENTS node but exactly two children is normalised. The second
            // child is wrapped in a new ARGUMENTS node at index 1, so the argument lookups below
            // find it.
            if (argumentsTree == null && fetchTree.getChildCount() == 2) {
                argumentsTree = new CommonTree(new CommonToken(33, "ARGUMENTS"));
                argumentsTree.addChild(fetchTree.getChild(1));
                fetchTree.setChild(1, argumentsTree);
            }
            // COUNT is the only aggregate that may be written without a field.
            if (!aggregatefunctionname.equals("COUNT") && (argumentsTree == null || argumentsTree.getChildCount() <= 0)) {
                fileError("specifyFieldForAggregateTask", aggregatefunctionname, expressionTree.getLine());
            }
            if (argumentsTree != null && argumentsTree.getChildCount() > 0) {
                aggregate_arg = argumentsTree.getChild(0).getText();
                if (!fetFrmSymTable.hasNViewComp(aggregate_arg)) {
                    fileError("varNotInFrm", new String[]{aggregate_arg, fetFrmSymTable.getFormLinkName()}, argumentsTree.getLine());
                } else {
                    NViewComponent nviewComp = fetFrmSymTable.getNViewCompDetail(aggregate_arg);
                    ValidationRestrictionInterface validationRestrictionInterface = this.getValidationRestrictionInterface();
                    if (validationRestrictionInterface != null) {
                        validationRestrictionInterface.validateRestrictNviewComponent(aggregatefunctionname, nviewComp, false, expressionTree.getLine(), null);
                    }
                    // AR fields allow only COUNT. Link fields allow only COUNT or DISTINCT, both
                    // compared ignoring case.
                    if (nviewComp != null && nviewComp.isARField() && !aggregatefunctionname.equalsIgnoreCase("COUNT")) {
                        fileError("aggrFuncForAR", new String[]{aggregatefunctionname}, expressionTree.getLine());
                    } else if (nviewComp != null && nviewComp.isLinkField() && (!aggregatefunctionname.equalsIgnoreCase("COUNT") && !aggregatefunctionname.equalsIgnoreCase("distinct"))) {
                        fileError("aggrFuncInStage", new String[]{aggregatefunctionname}, expressionTree.getLine());
                    }
                    datatype = getNViewCompType(nviewComp);
                }
            }
            // COUNT always yields BIGINT and AVG yields DECIMAL. DISTINCT yields the list type of
            // the field's type. Every other function keeps the field's type.
            datatype = aggregatefunctionname.equals("COUNT") ? "BIGINT" : aggregatefunctionname.equals("AVG") ? "DECIMAL" : aggregatefunctionname.equals("DISTINCT") ? BuiltInFunctions.getListType(datatype) : datatype;
            // The type check runs after the result type is derived, so AVG is checked as DECIMAL
            // and COUNT as BIGINT.
            if (!isValidAggregateDataType(aggregatefunctionname, datatype)) {
                throw new PopulateException("invalidAggFunc", new String[]{aggregate_arg, datatype, aggregatefunctionname}, fetchTree.getLine());
            }
            // Registers the result variable only after its aggregate type has passed validation.
            this.addToWorkflowSymbol(expressionTree, variableName, datatype, dataTypeStack);
        }
        return datatype;
    }

    /**
     * Validate data type for aggregate function
     */
    private boolean isValidAggregateDataType(String functionname, String datatype) {
        // Uppercased so the name matches regardless of the case it was written in.
        functionname = functionname.toUpperCase();
        // AVG, SUM and MEDIAN require a numeric type. MAXIMUM and MINIMUM also accept dates. Any
        // other name, including COUNT and DISTINCT, is always accepted.
        if (functionname.equals("MAXIMUM") || functionname.equals("MINIMUM") || functionname.equals("AVG") || functionname.equals("SUM") || functionname.equals("MEDIAN")) {
            if (functionname.equals("AVG") || functionname.equals("SUM") || functionname.equals("MEDIAN")) {
                if (!OperatorConstants.isNumeric(datatype)) {
                    return false;
                }
            } else if (!OperatorConstants.isNumeric(datatype) && !OperatorConstants.isDate(datatype)) {
                return false;
            }
        }
        return true;
    }

}
