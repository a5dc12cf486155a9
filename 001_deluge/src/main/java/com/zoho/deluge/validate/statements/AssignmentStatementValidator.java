/*
 * Checks and converts a Deluge assignment statement given as an ANTLR tree whose first child holds
 * the target at child 0 and the right-hand expression at child 1. validate resolves the target,
 * which may be a plain variable or a dotted form-field path. It applies reserved-word, workflow
 * and field-type restrictions, then checks that the expression's type fits the target field.
 * getSyntax turns the same tree into script text with form fields replaced by component IDs;
 * getJSON and generateStatementJSON build visual-builder JSON; generateScriptfromJSON renders that
 * JSON back to script. validate can rewrite the tree in place, so methods run later on the same
 * tree see the unwrapped target.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.deluge.validate.ExpressionValidator;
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

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

public class AssignmentStatementValidator extends StatementValidatorImpl {
  private static final Logger LOGGER = Logger.getLogger(AssignmentStatementValidator.class.getName());
  
  public AssignmentStatementValidator(DelugeReferencer referencer, CommonTree statementTree) {
    super(referencer, statementTree);
  }
  
  /**
   * Returns the data type of the right-hand expression. Along the way it fixes the target name
   * with setVariableName and throws PopulateException at the first restriction the target breaks.
   */
  public VariableDataType validate(CommonTree statementTree) throws Exception {
   
    
    CommonTree variableDefTree = (CommonTree)statementTree.getChild(0);
    String variableName = null;
    NViewComponent baseComp = null;
    ExpressionValidator validator = getExpressionValidator();
    // Reserved target words are checked only when validation is not skipped: INPUT and THIS are
    // never assignable, OLD is refused in workflow type 12, and ROW is refused in subform actions.
    if (OperatorConstants.isSystemReservedFetKeyWord(variableDefTree.getChild(0).getText()) && !isSkipValidation()) {
      String varName = variableDefTree.getChild(0).getText();
      if (varName.toUpperCase().equals("INPUT") || varName.toUpperCase().equals("THIS"))
        throw new PopulateException("valNoUpd", varName, statementTree.getLine()); 
      if (varName.toUpperCase().equals("OLD") && getWFSymTable().getWorkFlowType() == 12)
        throw new PopulateException("valNoUpd", varName, statementTree.getLine()); 
      if (varName.toUpperCase().equals("ROW") && RestrictionUtil.isSubFormAction(getWorkFlowAction()))
        throw new PopulateException("valNoUpd", varName, statementTree.getLine()); 
    } 
    // A type-191 target wraps a type-424 path node with one to three name children, or a
    // group-field node. Each branch below resolves the base component and, where it can, sets
    // variableName to the last path part so later checks apply to that sub-field.
    if (variableDefTree.getChild(0).getType() == 191) {
      CommonTree fetchEndLessTree = (CommonTree)variableDefTree.getChild(0).getChild(0);
      if (fetchEndLessTree.getType() == 424 && fetchEndLessTree.getChildCount() == 1) {
        // An unknown field behind input is only logged at SEVERE, not rejected.
        if (getFormBean() != null && !getFormBean().hasNViewComp(fetchEndLessTree.getChild(0).getText()))
          LOGGER.log(Level.SEVERE, "[STATS] Saving 'input.var' in Form Workflows"); 
        // unwrap "input.<field>" so the assignment targets the field directly
        fetchEndLessTree = (CommonTree)fetchEndLessTree.getChild(0);
        // Replaces the wrapper in the shared tree, so for input.Name child 0 of the definition
        // becomes the Name node. The fallback below then yields "Name", and getSyntax, getJSON and
        // analyze later read the rewritten tree.
        statementTree.getChild(0).setChild(0, fetchEndLessTree);
      } else if (fetchEndLessTree.getType() == 424 && fetchEndLessTree.getChildCount() == 2 && 
        getFormBean() != null) {
        // Two-part path Base.sub. Custom fields are handed to the restriction interface with the
        // sub-field name. Plain lookups check the sub-field in the referenced form. Group fields
        // and subforms take the final branch.
        if (getFormBean().getNViewCompDetail(fetchEndLessTree.getChild(0).getText()).isCustomField()) {
          NViewComponent customComp = getFormBean().getNViewCompDetail(fetchEndLessTree.getChild(0).getText());
          getReferencer().getWfValidator().getValidationRestrictionInterface().validateCustomField(customComp, fetchEndLessTree.getChild(1).getText(), statementTree.getLine(), "ASSIGNMENT_STATEMENT");
        } else if (!getFormBean().getNViewCompDetail(fetchEndLessTree.getChild(0).getText()).isGroupField() && !getFormBean().getNViewCompDetail(fetchEndLessTree.getChild(0).getText()).isSubForm()) {
          if (getFormBean().getNViewCompDetail(fetchEndLessTree.getChild(0).getText()).isLookup()) {
            baseComp = getFormBean().getNViewCompDetail(fetchEndLessTree.getChild(0).getText());
            // Loads the referenced form's component details before the sub-field is looked up in
            // it. The lookup result may be null, which is why the link-field test below checks for
            // null first.
            baseComp.getRefNView().loadNViewCompDetails();
            String subformComp = fetchEndLessTree.getChild(1).getText();
            NViewComponent nviewComp = baseComp.getRefNView().getNViewCompDetail(subformComp);
            getReferencer().getWfValidator().getValidationRestrictionInterface().validateSubFieldRestriction(getFormBean().getNViewCompDetail(fetchEndLessTree.getChild(0).getText()), nviewComp, statementTree.getLine());
            if (nviewComp != null && nviewComp.isLinkField())
              throw new PopulateException("stageRestr", variableDefTree.getLine()); 
          } 
        } else {
          // Group field or subform. For a subform the referenced form is loaded first; the
          // sub-field must exist under the parent or the error names both the sub-field and the
          // parent's link name. Link fields are refused with stageRestr.
          baseComp = getFormBean().getNViewCompDetail(fetchEndLessTree.getChild(0).getText());
          String subformComp = fetchEndLessTree.getChild(1).getText();
          if (baseComp.isSubForm()) {
            NView subformNView = baseComp.getRefNView();
            subformNView.loadNViewCompDetails();
          } 
          if (!baseComp.hasNextComponent(subformComp))
            throw new PopulateException("childFieldDoesntExistInParentField", new String[] { subformComp, baseComp.getLinkName() }, statementTree.getLine()); 
          if (baseComp.getNextComponent(subformComp).isLinkField())
            throw new PopulateException("stageRestr", variableDefTree.getLine()); 
          // From here baseComp and this sub-field name drive the type check at the end, instead of
          // a top-level form field.
          variableName = fetchEndLessTree.getChild(1).getText();
        } 
      } else if (fetchEndLessTree.getType() == 424 && fetchEndLessTree.getChildCount() == 3 && 
        getFormBean() != null) {
        // Three-part path subform.group.sub, accepted only when the middle part is a group field
        // inside the subform. Any other three-part path leaves variableName null and uses the
        // fallback.
        if (getFormBean().getNViewCompDetail(fetchEndLessTree.getChild(0).getText()).isSubForm()) {
          NViewComponent subFormComp = getFormBean().getNViewCompDetail(fetchEndLessTree.getChild(0).getText());
          if (subFormComp.getRefNView().hasNViewComp(fetchEndLessTree.getChild(1).getText()) && subFormComp.getRefNView().getNViewCompDetail(fetchEndLessTree.getChild(1).getText()).isGroupField()) {
            baseComp = subFormComp.getRefNView().getNViewCompDetail(fetchEndLessTree.getChild(1).getText());
            String subCompName = fetchEndLessTree.getChild(2).getText();
            validator.validateGroupComp(baseComp, subCompName, statementTree.getLine());
            variableName = subCompName;
          } 
        } 
      } else if (getFormBean() != null && getFormBean().getNViewCompDetail(fetchEndLessTree.getText()).isGroupField()) {
        baseComp = getFormBean().getNViewCompDetail(fetchEndLessTree.getText());
        String subCompName = fetchEndLessTree.getChild(0).getText();
        validator.validateGroupComp(baseComp, subCompName, statementTree.getLine());
        variableName = subCompName;
      }
      // Points again at the statement's definition node, whose child 0 may now be the unwrapped
      // field from the input case.
      variableDefTree = (CommonTree)statementTree.getChild(0);
    } 
    if (variableName == null)
      variableName = variableDefTree.getChild(0).getText(); 
    setVariableName(variableName);
    CommonTree expressionTree = (CommonTree)variableDefTree.getChild(1);
    // In delete actions a field of the current form cannot be assigned, unless the symbol table is
    // in migration mode.
    if (RestrictionUtil.isDeleteAction(getWorkFlowAction()))
      if (getReferencer().getSymbolTable() != null && !(getReferencer().getSymbolTable()).isMigration() && getReferencer().getNView().hasNViewComp(variableName))
        throw new PopulateException("updCurrentFieldinDelete", variableDefTree.getLine());  
    if (getFormBean() != null && getFormBean().hasNViewComp(variableName)) {
      NViewComponent component = getFormBean().getNViewCompDetail(variableName);
      int workFlowAction = getReferencer().getWfSymTable().getWorkFlowType();
      // The restriction interface is always consulted for a form-field target, before the
      // field-type checks that follow.
      getReferencer().getWfValidator().getValidationRestrictionInterface().validateRestrictNviewComponent("ASSIGNMENT_STATEMENT", component, component.isSubForm(), expressionTree.getLine(), getWFSymTable());
      // Workflow type 25 skips these checks, as do fields that updateFieldRestrictions does not
      // flag. Auto-number, formula, component type 36 and Zia fields are refused outside
      // migration; link fields are refused even in migration.
      if (workFlowAction != 25 && RestrictionUtil.updateFieldRestrictions(variableName, getFormBean())) {
        if (component.isAutoNumberComponent() && getReferencer().getSymbolTable() != null && !(getReferencer().getSymbolTable()).isMigration())
          throw new PopulateException("autoNumberFieldsNoUpd", variableName, variableDefTree.getLine()); 
        if (component.isScriptComponent() && getReferencer().getSymbolTable() != null && !(getReferencer().getSymbolTable()).isMigration())
          throw new PopulateException("formulaFieldNoUpd", variableName, variableDefTree.getLine()); 
        if (component.getComponentType().intValue() == 36 && getReferencer().getSymbolTable() != null && !(getReferencer().getSymbolTable()).isMigration())
          throw new PopulateException("signatureFieldNoUpd", variableName, variableDefTree.getLine()); 
        if (component.isZiaField() && getReferencer().getSymbolTable() != null && !(getReferencer().getSymbolTable()).isMigration())
          throw new PopulateException("ziaFieldNoUpd", variableName, variableDefTree.getLine()); 
        if (component.isLinkField())
          throw new PopulateException("stageRestr", variableDefTree.getLine()); 
      } 
      // Notes components cannot be assigned in commit or submit actions, except during migration.
      if ((RestrictionUtil.isCommitAction(workFlowAction) || RestrictionUtil.isSubmitAction(workFlowAction)) && component
        .isNotesComponent() && getReferencer().getSymbolTable() != null && !(getReferencer().getSymbolTable()).isMigration())
        throw new PopulateException("updatePlain", variableName, variableDefTree.getLine()); 
    } 
    // Outside custom workflows system fields are refused. The comparison is case-sensitive against
    // "id", so only a target spelled exactly "id" is exempt.
    if (!RestrictionUtil.isCustomWorkflow(getWorkFlowAction()) && 
      OperatorConstants.isSystemField(variableName) && !"ID".toLowerCase().equals(variableName))
      throw new PopulateException("systemFieldsNoUpd", variableName, statementTree.getLine()); 
    // For a type-48 expression a reserved word is refused as the target. ROW is still allowed
    // there, but only outside subform actions. OLD in workflow type 12 is refused again here.
    if (expressionTree.getType() == 48) {
      if (OperatorConstants.isSystemReservedFetKeyWord(variableName) && (!variableName.toUpperCase().equals("ROW") || 
        RestrictionUtil.isSubFormAction(getWorkFlowAction())))
        throw new PopulateException("reservedKeyword", variableName, statementTree.getLine()); 
      if (variableName.toUpperCase().equals("OLD") && getWFSymTable().getWorkFlowType() == 12)
        throw new PopulateException("valNoUpd", variableName, statementTree.getLine()); 
    } 
    VariableDataType varType = validator.validateExpression(expressionTree);
    // The type check runs only when the target is a form field or a sub-field of baseComp. When
    // baseComp is set it supplies the component; otherwise the form does. The error carries the
    // expression type's text and the target name.
    if ((getFormBean() != null && getFormBean().hasNViewComp(variableName)) || (baseComp != null && baseComp
      .hasNextComponent(variableName))) {
      NViewComponent nviewComp = (baseComp != null) ? baseComp.getNextComponent(variableName) : getFormBean().getNViewCompDetail(variableName);
      if (!getExternal().validateAssignedType(nviewComp, varType))
        throw new PopulateException("typecannotbeassigned", new String[] { varType.toString(), variableName }, statementTree.getLine()); 
    } 
    return varType;
  }
  
  public DelugeStatement analyze(CommonTree statementTree) throws Exception {
    // Analysis is fully delegated, together with whether the statement sits inside a loop.
    return getExpressionAnalyzer().analyzeStatement(statementTree, getIsLooping());
  }
  
  public DelugeStatement analyzeForExpr(CommonTree statementTree) throws Exception {
    return getExpressionAnalyzer().analyzeStatementForExpr(statementTree, getIsLooping());
  }
  
  public int getType() {
    return 749;
  }
  
  /**
   * Fills <VARIABLE> and <VALUE> into the set-variable template. Form fields other than buttons
   * become component IDs, and special input variables become "ZC_INPUT." followed by their ID.
   */
  public String getSyntax(CommonTree statementTree, String tabSpace) {
    HashMap<String, Object> statementMap = getStatementDetContainer(tabSpace);
    CommonTree variableDefTree = (CommonTree)statementTree.getChild(0);
    CommonTree expressionTree = null;
    String fieldLinkName = null;
    // For a type-191 target the path node is used. With two or more children, child 1 is the
    // sub-field and child 0 the base field. A one-child group node keeps its child as
    // fieldLinkName and returns to the wrapper, so Address.City yields "Address" and "City".
    if (variableDefTree.getChild(0).getType() == 191) {
      expressionTree = (CommonTree)variableDefTree.getChild(1);
      variableDefTree = (CommonTree)variableDefTree.getChild(0).getChild(0);
      if (variableDefTree.getChildCount() > 1) {
        fieldLinkName = variableDefTree.getChild(1).getText();
      } else if (variableDefTree.getChildCount() == 1 && getFormBean().getNViewCompDetail(variableDefTree.getText()).isGroupField()) {
        fieldLinkName = variableDefTree.getChild(0).getText();
        variableDefTree = (CommonTree)statementTree.getChild(0).getChild(0);
      } 
    } else {
      expressionTree = (CommonTree)variableDefTree.getChild(1);
    } 
    String variableName = variableDefTree.getChild(0).getText();
    // A list:date declaration is only logged, not refused.
    if (expressionTree.getText().equalsIgnoreCase("LIST_DECL") && expressionTree.getChild(0).getText().equalsIgnoreCase("list:date")) {
      LOGGER.log(Level.SEVERE, ":: saving 'list:date' Assignment statement");
    } 
    variableName = variableName.trim();
    if (hasNViewComp(variableName) && !getReferencer().getNView().getNViewCompDetail(variableName).isButtonComponent()) {
      String varName = variableName;
      variableName = getExpressionGenerator().getFormCompID(variableName);
      if (fieldLinkName != null) {
        NViewComponent nviewComp = getReferencer().getNView().getNViewCompDetail(varName);
        // Sub-field suffixes: custom fields use the display name from getSubCompDisplayName, group
        // fields use the group component's ID, and other fields use the ID of the next component.
        if (nviewComp.isCustomField()) {
          variableName += "." + getExternal().getSubCompDisplayName(nviewComp.getComponentType(), fieldLinkName);
        } else if (nviewComp.isGroupField()) {
          variableName += "." + getExpressionGenerator().getFormCompID(nviewComp.getGroupComponent(fieldLinkName));
        } else {
          NView subFormNView = nviewComp.getRefNView();
          // For a three-part subform path Items.Addr.City, the result is the ID of Items, then the
          // ID of the group Addr, then the ID of City, each joined by a dot.
          if (nviewComp.isSubForm() && subFormNView.getNViewCompDetail(fieldLinkName).isGroupField() && variableDefTree.getChildCount() == 3) {
            nviewComp = subFormNView.getNViewCompDetail(fieldLinkName);
            fieldLinkName = getExpressionGenerator().getFormCompID(nviewComp);
            variableName += "." + fieldLinkName;
            fieldLinkName = variableDefTree.getChild(2).getText();
          } 
          fieldLinkName = getExpressionGenerator().getFormCompID(nviewComp.getNextComponent(fieldLinkName));
          variableName += "." + fieldLinkName;
        } 
      } 
    } else if (getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable("input", null, variableName)) {
      SpecialVariable variable = getReferencer().getSpecialVariableFactory().getSpecialVariable("input", null, variableName);
      variableName = "ZC_INPUT." + getExpressionGenerator().getSpecialVariableID(variable);
    } 
    HashMap<String, Object> statementDetailsMap = new HashMap<>();
    // Tells the expression generator that the value is rendered as the right-hand side of an
    // assignment.
    statementDetailsMap.put("parentType", "Assignment");
    statementMap.put("<VARIABLE>", variableName);
    String value = getExpressionGenerator().getExpressionString(expressionTree, tabSpace, statementDetailsMap, true);
    statementMap.put("<VALUE>", value);
    return getTemplate().getSyntaxDef(getTemplate().getSetVariableSyntax(), statementMap);
  }
  
  /**
   * Builds visual-builder JSON holding the variable name, the expression's data type and a value
   * object with value, functionType and valueType. It also records the variable in the workflow
   * symbol table.
   */
  public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
    JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
    JSONObject visualJson = new JSONObject();
    CommonTree variableDefTree = (CommonTree)statementTree.getChild(0);
    CommonTree expressionTree = (CommonTree)variableDefTree.getChild(1);
    String variableName = getExpressionGenerator().getExpressionString((CommonTree)variableDefTree.getChild(0));
    variableName = variableName.trim();
    setVariableName(variableName);
    visualJson.put("variableName", variableName);
    VariableDataType variableDataType = getExpressionValidator().validateExpression((CommonTree)variableDefTree.getChild(1));
    visualJson.put("dataType", variableDataType.getDataType());
    JSONObject valueJSON = new JSONObject();
    HashMap<String, Object> valueMap = new HashMap<>();
    JSONObject statementJson = new JSONObject();
    // Expression types 19, 48 and 27 use dedicated bean builders; any other type uses the workflow
    // generator. Any of these may return null.
    if (expressionTree.getType() == 19) {
      statementJson = getExpressionGenerator().getVisualBeanCrObjectDetail(expressionTree);
    } else if (expressionTree.getType() == 48) {
      statementJson = getExpressionGenerator().getVisualBeanFieldDataObjectDetail(expressionTree);
    } else if (expressionTree.getType() == 27) {
      statementJson = getExpressionGenerator().getVisualBeanAggregateFunctionDetail(expressionTree);
    } else {
      statementJson = getWorkflowGenerator().generateStatementBean(expressionTree);
    } 
    setVariableInstance(variableDataType);
    // With no bean, the value falls back to the script string. That call also fills valueMap,
    // which supplies functionType, params and taskName; with a bean those keys stay absent.
    valueJSON.put("value", (statementJson != null) ? statementJson : getExpressionGenerator().getExpressionString(expressionTree, "", valueMap, true));
    valueJSON.put("functionType", valueMap.get("functionType"));
    valueJSON.put("valueType", (statementJson != null) ? "statement" : getExpressionGenerator().valueType(expressionTree));
    visualJson.put("value", valueJSON);
    // For a type-29 expression with no bean, the argument node is the first child of type 33 under
    // child 0. Integration functions add parameter details for the names in valueMap's params;
    // other calls store an ARGUMENTS array.
    if (expressionTree.getType() == 29 && statementJson == null)
      if (valueJSON.has("functionType") && valueJSON.getString("functionType").equals("IntegrationFunction")) {
        CommonTree args = (CommonTree)((CommonTree)expressionTree.getChild(0)).getFirstChildWithType(33);
        for (int i = 0; i < args.getChildCount(); i++) {
          getExpressionGenerator().getIntegrationParamDetail(args, ((HashMap)valueMap.get("params")).keySet(), visualJson);
        }
      } else if (((CommonTree)expressionTree.getChild(0)).getFirstChildWithType(33) != null) {
        CommonTree args = (CommonTree)((CommonTree)expressionTree.getChild(0)).getFirstChildWithType(33);
        for (int i = 0; i < args.getChildCount(); i++) {
          JSONArray paramDet = getExpressionGenerator().getParamDetail(args);
          visualJson.put("ARGUMENTS", paramDet);
        } 
      }  
    // org.json drops a key whose value is null, so this is false when the expression's data type
    // is null. In that case the variable is not registered in the symbol table.
    if (visualJson.has("dataType")) {
      if (getWFSymTable().hasVariable(variableName))
        getWFSymTable().setUsedVariable(variableName); 
      getWFSymTable().addVariable(variableName, VariableDataType.getInstance(variableDataType));
    } 
    // Expression types 139, 138 and 137 set the block's task name to createCollection, createList
    // and createMap respectively.
    if (expressionTree.getType() == 139 || expressionTree.getType() == 138 || expressionTree.getType() == 137)
      statementDet.put(VisualBuilderBeanObject.VisualBlockJSONKeys.TASK_NAME.getKey(), (expressionTree.getType() == 139) ? "createCollection" : (
          (expressionTree.getType() == 138) ? "createList" : "createMap")); 
    visualJson.put("dataTypeInstance", VariableDataTypeClone.getInstance(variableName, variableDataType));
    statementDet.put(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey(), visualJson);
    // taskName is null unless the fallback path filled valueMap, and org.json then omits the key.
    // That is why generateStatementJSON checks has("taskName").
    statementDet.put("taskName", valueMap.get("taskName"));
    return statementDet;
  }
  
  /**
   * Wraps the visual part of getJSON's result in a VisualBuilderBeanObject labelled "Assignment".
   * The bean takes its description, summary and current block ID from the workflow symbol table.
   */
  public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
    WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
    VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("Assignment", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
    JSONObject visualJson = getJSON(statementTree, "");
    visualBuilderBeanObject.setVisualJson(visualJson.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey()));
    if (visualJson.has("taskName"))
      visualBuilderBeanObject.setVBTaskName(visualJson.getString("taskName")); 
    return visualBuilderBeanObject.getVisualBuilderMetaMap();
  }
  
  public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
    HashMap<String, Object> statementMap = getStatementDetContainer(tabSpace);
    JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
    statementMap.put("<VARIABLE>", visualJSON.getString("variableName"));
    Object value = visualJSON.getJSONObject("value").get("value");
    // A nested JSONObject value is a statement bean and is rendered through
    // template.iterateWorkFlow; any other value is read back as a plain script string.
    if (value instanceof JSONObject) {
      value = template.iterateWorkFlow((JSONObject)value, "", false).toString();
    } else {
      value = visualJSON.getJSONObject("value").getString("value");
    } 
    statementMap.put("<VALUE>", value);
    return template.getSyntaxDef(template.getSetVariableSyntax(), statementMap);
  }
}
