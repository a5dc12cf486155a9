package com.zoho.deluge.validate;

import com.zoho.deluge.DotType;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.util.OperatorConstants;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

public class ExpressionValidator {
  private final DelugeReferencer reference;

  private static final List INVOKEAPIRESPONSE = Arrays.asList("status", "headers", "status_code");
  private static final List ZIARESPONSE = Arrays.asList("status", "data", "error");

  /**
   * Resolves the type of a fetch field reference (such as ZOHO, THIS, ROW, INPUT, OLD and form or
   * workflow variables) and pushes the matching variable data type onto the given stack.
   */
  private String validateFetchField(CommonTree fetchFieldTree, Stack<VariableDataType> dataTypeStack, boolean fetchAll) throws Exception {
    CommonTree variableDefTree = (CommonTree) fetchFieldTree.getChild(0);
    VariableDataType vdt = null;
    String fetVarName = variableDefTree.getText(); //Fetch Variable name in expression
    /*Fetch Root would be:
     * Case1: LookupID(Leads)
     * Case2: SubFormField(Phones)
     * Case3: Variable(p)(TOP 100), GETALL(p)
     * Case4: Form directly if Deluge -> fetch.zoho_cf_amount*/
    CommonTree lookupTree = (CommonTree) variableDefTree.getChild(0);
    String fieldLinkName = lookupTree.getText(); // field Link Name should be LookUp Name

    ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();
    String lookupChildVar = null;
    if (lookupTree.getChildCount() > 0) {
      lookupChildVar = lookupTree.getChild(0).getText(); //fetch Field of Lookup
    }
    // In the older syntax, the sub-field sits as the second child of the variable node instead of
    // under the lookup node.
    if (lookupChildVar == null && variableDefTree.getChildCount() > 1) { //For deprecated syntax which has lookup Field Name as child of variableDef
      lookupChildVar = variableDefTree.getChild(1).getText();
    }

    String fieldType = null;
    if (OperatorConstants.isSystemReservedFetKeyWord(fetVarName)) {   //The starting of fetch expression is any of the type, INPUT, OLD, ZOHO, ROW, THIS.
      if (fetVarName.toUpperCase().equals("ZOHO")) {
        String zohoExpr = fetVarName + "." + fieldLinkName;
        // check if the given zoho field is valid or not.
        // eg: ZOHO.currentdate is valid, where as ZOHO.bloodgroup is invalid.
        if (!ConstantsUtil.isZohoField(zohoExpr)) {
          fileError("undefinedVariable", fetVarName, variableDefTree.getLine());
        }

        // Using ZOHO.currenttime marks the workflow as depending on current view variables.
        if (zohoExpr.equalsIgnoreCase("ZOHO.currenttime")) {
          getWFSymTable().setHasCurrentNViewVariables(true);
        }

        getWFSymTable().setHasZohoVariables(true);
        String sysField = ConstantsUtil.getSystemConstForZohoConst(zohoExpr);
        // flag admin user usage during corporate data migration
        if (getAppBean() != null && getAppBean().isCorpDataMigration() && sysField != null && (sysField.equals("System.adminuser".toUpperCase()) || sysField.equals("System.adminuserid".toUpperCase()))) {
          getAppBean().setHasZohoAdminUser(true);
        }

        CommonTree sysTree = new CommonTree(new CommonToken(49, "SYSTEMFIELD"));
        sysTree.addChild(new CommonTree(new CommonToken(810, sysField)));
        if (lookupChildVar != null) {
          // Only loginuser and device accept a sub-field. Its display name replaces lookupChildVar
          // and is added as a second child of the SYSTEMFIELD tree.
          if (sysField.toLowerCase().equals("System.loginuser".toLowerCase()) || sysField.toLowerCase().equals("System.device".toLowerCase())) {
            HashMap systemVariableDetail = getExternal().getSystemProperties().getSystemVariableDetail(sysField.toLowerCase(), lookupChildVar.toLowerCase());
            if (systemVariableDetail == null) {
              fileError("valNotFetchColl", fetchFieldTree.getLine());
            }
            lookupChildVar = (String) systemVariableDetail.get("displayname");
            fieldType = (String) systemVariableDetail.get("datatype");
            sysTree.addChild(new CommonTree(new CommonToken(810, lookupChildVar)));
          } else {
            fileError("valNotFetchColl", fetchFieldTree.getLine());
          }
        } else {
          // System.device needs a sub-field. Every other ZOHO constant without one is typed
          // straight from its system constant.
          if (sysField.toLowerCase().equals("System.device".toLowerCase())) {
            fileError("undefinedVariable", fetchFieldTree.getLine());
          }

          fieldType = ConstantsUtil.getZohoDataType(sysField);
        }
        CommonTree parentTree = (CommonTree) fetchFieldTree.getParent();
        // The ZOHO fetch node is replaced in its parent by the SYSTEMFIELD tree built above. Later
        // passes therefore see a system field instead of a fetch, so this must run after all
        // children have been added to sysTree.
        parentTree.setChild(fetchFieldTree.childIndex, sysTree);
      } else if (fetVarName.equalsIgnoreCase("THIS") && OperatorConstants.isThisFieldConstant(fieldLinkName)) {
        fieldType = OperatorConstants.getThisFieldConstantType(fieldLinkName);
      } else if (fetVarName.equalsIgnoreCase("THIS") && fieldLinkName.equalsIgnoreCase("VARIABLES")) {
        String groupName = "$default";
        int variableIndex = 1;
        // Three children means the group is spelled out, as in THIS.VARIABLES.group.name. The
        // variable name then moves from child 1 to child 2, and the group defaults to "$default"
        // otherwise.
        if (variableDefTree.getChildCount() == 3) {
          groupName = variableDefTree.getChild(1).getText();
          variableIndex += 1;
        }
        String variableName = variableDefTree.getChild(variableIndex).getText();
        if (reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable("THIS.VARIABLES", groupName, variableName)) {
          fieldType = reference.getSpecialVariableFactory().getSpecialVariable("THIS.VARIABLES", groupName, variableName).getSpecialDatatType().getTypeAsString();
        } else {
          // This reference comparison is true only when no group child was given, because
          // groupName then still holds the same literal. A group name read from the tree never
          // matches this way, even when its text is "$default".
          boolean isDefaultGroup = groupName == "$default";
          boolean isGroupExists = reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasGroup(groupName);
          String messageKey = isDefaultGroup ? "specialVariableNotExistsError" : (!isGroupExists ? "specialVariableGroupNotExistsError" : "specialVariableGroupExistsAndVariableNotExistsError");
          fileError(messageKey, new String[] {"Global Variable", variableName, groupName}, fetchFieldTree.getLine());
        }
      } else if (fetVarName.toUpperCase().equals("ROW") && RestrictionUtil.isSubFormAction(getWorkFlowAction())) { //ROW.A
        if (valRestrictIntf != null) { // For Restrict mode
          valRestrictIntf.validateRestrictFunction(fetVarName.toUpperCase(), "FETCHFIELD", null, fetchFieldTree.getLine());
        }
        String subFormCompName = getWFSymTable().getSubFormFieldLinkName();

        NViewComponent subFormComp = getFormBean().getNViewCompDetail(subFormCompName);
        NView refNView = subFormComp.getRefNView();
        // The component details must be loaded before hasNViewComp and getNViewCompDetail are
        // asked about the subform's fields.
        refNView.loadNViewCompDetails();

        VariableDataType varType = VariableDataType.getInstance(refNView.getFormLinkName());
        varType.setRefNView(refNView);
        varType.setNewNView(Boolean.TRUE);

        // ROW is registered as a variable of the subform's referenced form, marked as a new view.
        checkAlreadyDefinedOrAdd(fetVarName, varType, fetchFieldTree);

        if (!refNView.hasNViewComp(fieldLinkName)) {
          fileError("undefinedVariable", fieldLinkName, fetchFieldTree.getLine());
        }

        if (lookupChildVar != null) {
          vdt = validateSubFormOrLookupComponents(fieldLinkName, fetchFieldTree, lookupChildVar, refNView, fetchAll);
          fieldType = vdt.getDataType();
        } else {
          NViewComponent nviewComp = refNView.getNViewCompDetail(fieldLinkName);
          fieldType = getNViewCompType(nviewComp);
          if (isGroupFieldType(fieldType)) {
            vdt = VariableDataType.getInstance(fieldType);
            vdt.setNViewComponent(nviewComp);
          }
        }
      } else if (fetVarName.toUpperCase().equals("INPUT") && reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable(fetVarName, null, variableDefTree.getChild(0).getText())) {
        SpecialVariable var = reference.getSpecialVariableFactory().getSpecialVariable(fetVarName, null, variableDefTree.getChild(0).getText());
        fieldType = var.getSpecialDatatType().getTypeAsString();
      } else if (fetVarName.toUpperCase().equals("INPUT")) {
        if (valRestrictIntf != null) { // For Restrict mode
          valRestrictIntf.validateRestrictFunction(fetVarName.toUpperCase(), "FETCHFIELD", null, fetchFieldTree.getLine());
        }

        // INPUT resolves one of three ways. Outside custom workflows with no sub-field, the type
        // comes from the lookup tree. In custom workflows, the name is looked up in the symbol
        // table. Outside custom workflows with a sub-field, it is checked as a form subform or
        // lookup.
        if (!RestrictionUtil.isCustomWorkflow(getWorkFlowAction()) && lookupChildVar == null) {
          vdt = getVariableDataType(lookupTree);
          fieldType = vdt.getDataType();
        } else if (RestrictionUtil.isCustomWorkflow(getWorkFlowAction())) {
          if (!getWFSymTable().hasVariable(fieldLinkName)) {
            fileError("undefinedVariable", fieldLinkName, fetchFieldTree.getLine());
          }
          fieldType = getWFSymTable().getVariableDataType(fieldLinkName);
          if (lookupChildVar != null) {
            if (!getWFSymTable().isNViewVariable(fieldLinkName)) {
              fileError("valNotFetchColl", fetchFieldTree.getLine());
            } else if (getWFSymTable().isNViewVariable(fieldLinkName)) {
              NView refNView = getNViewObjRef(fieldLinkName);
              if (!refNView.hasNViewComp(lookupChildVar)) {
                fileError("varNotInFrm", new String[] {fieldLinkName, refNView.getFormLinkName()}, fetchFieldTree.getLine());
              }
              if (valRestrictIntf != null) { // For Restrict mode
                valRestrictIntf.validateRestrictNviewComponent("FETCHFIELD", refNView.getNViewCompDetail(lookupChildVar), false, lookupTree.getLine(), null);
              }
              fieldType = getNViewCompType(refNView, lookupChildVar);
            }
          }
        } else {
          vdt = validateSubFormOrLookupComponents(fieldLinkName, fetchFieldTree, lookupChildVar, getFormBean(), fetchAll);
          fieldType = vdt.getDataType();
        }
        // The error is filed whenever no branch above produced a type.
        if (fieldType == null) {
          fileError("undefinedVariable", fieldLinkName, fetchFieldTree.getLine());
        }
      } else if (fetVarName.toUpperCase().equals("OLD") && getWorkFlowAction() == 12) {
        if (valRestrictIntf != null) { // For Restrict mode
          valRestrictIntf.validateRestrictFunction(fetVarName.toUpperCase(), "FETCHFIELD", null, fetchFieldTree.getLine());
        }
        if (!getFormBean().hasNViewComp(fieldLinkName)) {
          throw new PopulateException("undefinedVariable", fieldLinkName, fetchFieldTree.getLine());
        }
        if (valRestrictIntf != null && getFormBean().hasNViewComp(fieldLinkName)) { // For Restrict mode
          valRestrictIntf.validateRestrictNviewComponent("OLD", getFormBean().getNViewCompDetail(fieldLinkName), false, fetchFieldTree.getLine(), null);
        }

        if (lookupChildVar != null) {
          vdt = validateSubFormOrLookupComponents(fieldLinkName, fetchFieldTree, lookupChildVar, getFormBean(), fetchAll);
          fieldType = vdt.getDataType();
        } else {
          NViewComponent nviewComp = getFormBean().getNViewCompDetail(fieldLinkName);
          fieldType = getNViewCompType(nviewComp);
          if (isGroupFieldType(fieldType)) {
            vdt = VariableDataType.getInstance(fieldType);
            vdt.setNViewComponent(nviewComp);
          }
        }

        // OLD is registered as a variable typed by the current form so later references resolve
        // against it.
        VariableDataType varType = VariableDataType.getInstance(getFormBean().getFormLinkName());
        varType.setRefNView(getFormBean());
        checkAlreadyDefinedOrAdd(fetVarName, varType, fetchFieldTree);
      } else {
        if (!getWFSymTable().isNViewVariable(fetVarName)) {
          throw new PopulateException("undefinedVariable", fetVarName, fetchFieldTree.getLine());
        }
        NView fetFrmSymTable = getNViewObjRef(fetVarName);
        if (!fetFrmSymTable.hasNViewComp(fieldLinkName)) {
          throw new PopulateException("varNotInFrm", new String[] {fieldLinkName, fetFrmSymTable.getFormLinkName()}, fetchFieldTree.getLine());
        }
        NViewComponent nviewComp = fetFrmSymTable.getNViewCompDetail(fieldLinkName);
        fieldType = getNViewCompType(nviewComp);
        if (isGroupFieldType(fieldType)) {
          vdt = VariableDataType.getInstance(fieldType);
          vdt.setNViewComponent(nviewComp);
        }
      }
    } else if (!RestrictionUtil.isCustomWorkflow(getWorkFlowAction()) && (getFormBean() != null && getFormBean().hasNViewComp(fetVarName))) {    //		fetVarName is a field in the Form
      vdt = validateSubFormOrLookupComponents(fetVarName, fetchFieldTree, fieldLinkName, getFormBean(), fetchAll);
      fieldType = vdt.getDataType();

    } else if (getWFSymTable().hasVariable(fetVarName) && (getWFSymTable().getVariableDTypeInstance(fetVarName)).isGroupFieldType()) {
      NViewComponent groupField = getWFSymTable().getVariableDTypeInstance(fetVarName).getNViewComponent();
      validateGroupComp(groupField, fieldLinkName, fetchFieldTree.getLine());
      if (lookupChildVar != null) {
        throw new PopulateException("valNotFetchColl", fetchFieldTree.getLine());
      }
      fieldType = getNViewCompType(groupField.getGroupComponent(fieldLinkName));
    } else if (fetVarName.toLowerCase().equals("THISAPP".toLowerCase()) && reference.getExternal().isValidThisAppVariable(variableDefTree.getChild(0).getText().toLowerCase())) {
      fieldType = reference.getExternal().validateThisAppVariablesRHSExpression(reference, variableDefTree);
    } else if (getWFSymTable().hasVariable(fetVarName) && (getWFSymTable().isNViewVariable(fetVarName) || getWFSymTable().getVariableDTypeInstance(fetVarName).getRefNView() != null)) {
      // Plain Variable fetch in loop
      NView fetFrmSymTable = getNViewObjRef(fetVarName);
      if (!fetFrmSymTable.hasNViewComp(fieldLinkName)) {
        throw new PopulateException("varNotInFrm", new String[] {fieldLinkName, fetFrmSymTable.getFormLinkName()}, fetchFieldTree.getLine());
      }
      if (lookupChildVar == null) {
        fieldType = getNViewCompType(fetFrmSymTable, fieldLinkName);
        NViewComponent nviewCompDetail = fetFrmSymTable.getNViewCompDetail(fieldLinkName);
        if (fetchAll && valRestrictIntf != null) { // For Restrict mode
          valRestrictIntf.validateRestrictNviewComponent("GETALL", nviewCompDetail, false, fetchFieldTree.getLine(), null);
        }
        if (nviewCompDetail.isBlueprintLookupField()) {
          fileError("varBlueprintNotSupported", fieldLinkName, fetchFieldTree.getLine());
        }
        if (fetchAll && nviewCompDetail.isARField() ) {
          fileError("funcNotApplicable", new String[] {"getAll", nviewCompDetail.getLinkName()}, fetchFieldTree.getLine());
        }
        // Subform and lookup fields keep their component and referenced view on the pushed type so
        // that further fetches can resolve against it.
        if (nviewCompDetail.isSubForm() || nviewCompDetail.isLookup()) {
          vdt = VariableDataType.getInstance(fieldType);
          vdt.setNViewComponent(nviewCompDetail);
          vdt.setRefNView(nviewCompDetail.getRefNView());
        } else if (nviewCompDetail.isGroupField()) {
          vdt = VariableDataType.getInstance(fieldType);
          if (isGroupFieldType(fieldType)) {
            vdt.setNViewComponent(nviewCompDetail);
          }
        }
      } else {
        vdt = validateSubFormOrLookupComponents(fieldLinkName, fetchFieldTree, lookupChildVar, fetFrmSymTable, fetchAll);
        fieldType = vdt.getDataType();
      }
      if (fieldType == null) {
        throw new PopulateException("varNotInFrm", new String[] {fieldLinkName, fetFrmSymTable.getFormLinkName()}, fetchFieldTree.getLine());
      }
    } else if (getWFSymTable().hasVariable(fetVarName) && getWFSymTable().getVariableDTypeInstance(fetVarName).getDotType() != null) {
      // Plain Variable fetch when it is of Dot type
      DotType dotType = getWFSymTable().getVariableDTypeInstance(fetVarName).getDotType();
      if (!dotType.hasField(fieldLinkName)) {
        throw new PopulateException("incorrectAttributeForDotVar", new String[] {fieldLinkName, dotType.getFields(fetVarName)}, fetchFieldTree.getLine());
      }
      // dot type variable cannot be used with lookup child var or child components of the sub-Form
      if (variableDefTree.getChildCount() > 1) {
        throw new PopulateException("incorrectDotVarSyntax", fieldLinkName, fetchFieldTree.getLine());
      }
      vdt = dotType.getInstance(fieldLinkName);
    } else if (getWFSymTable().hasVariable(fetVarName) && !getWFSymTable().isNViewVariable(fetVarName)) { //fetVarName is an ordinary variable
      fieldType = getWFSymTable().getVariableDataType(fetVarName);
      // Among plain variables, only response objects support a field fetch. Every other type is
      // rejected here.
      if (!fieldType.equalsIgnoreCase("RESPONSEOBJECT") && !fieldType.equalsIgnoreCase("ZIARESPONSEOBJECT")) {
        throw new PopulateException("valNotFetchColl", fetchFieldTree.getLine());
      }
      
      if (fieldType.equalsIgnoreCase("RESPONSEOBJECT") && !fieldLinkName.toLowerCase().equals("status") && !fieldLinkName.toLowerCase().equals("headers") && !fieldLinkName.toLowerCase().equals("status_code") && !fieldLinkName.toLowerCase().equals("raw_response")) {
        throw new PopulateException("valNotFetchResponseObject", new String[] {fieldLinkName, INVOKEAPIRESPONSE.toString()}, fetchFieldTree.getLine());
      }
      if (fieldType.equalsIgnoreCase("ZIARESPONSEOBJECT") && !fieldLinkName.toLowerCase().equals("status") && !fieldLinkName.toLowerCase().equals("error") && !fieldLinkName.toLowerCase().equals("vendor") && !fieldLinkName.toLowerCase().equals("data") && !fieldLinkName.toLowerCase().equals("usage")) {
        throw new PopulateException("valNotFetchResponseObject", new String[] {fieldLinkName, ZIARESPONSE.toString()}, fetchFieldTree.getLine());
      }
      // status code/header is fetching from Variable
      if ((fieldType.equalsIgnoreCase("ZIARESPONSEOBJECT") || fieldType.equalsIgnoreCase("RESPONSEOBJECT")) && fieldLinkName != null) {
        vdt = VariableDataType.getInstance("OBJECT");
        fieldType = vdt.getDataType();
      }
    } else {
      throw new PopulateException("undefinedVariable", fetVarName, fetchFieldTree.getLine());
    }
    // When no branch built a richer type instance, a plain one is made from the type name. This
    // needs fieldType to be set by that point.
    if (vdt == null) {
      vdt = VariableDataType.getInstance(fieldType.toString());
    }
    // Assignment expressions pass a null stack. The type is then only returned, never pushed.
    if (dataTypeStack != null) { // To handle the assignment expressions where stack need not be passed
      dataTypeStack.push(vdt);
    }
    return fieldType;
  }

}
