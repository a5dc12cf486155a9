/*
 * Checks a parsed script tree against an application's symbol tables and builds a
 * WorkFlowSymbolTable with the script's variables, parameters and return type. Entry points take
 * either source text, which ParserUtil parses, or a tree. Function-style paths first read the
 * signature through validateFuncSign, then pass the statement node to the shared validate core,
 * which seeds extra variables and calls iterateWorkFlow to run one statement validator per child
 * node. The wfSymTable and frmSymTable fields hold the current call's table and form, and each
 * entry point replaces them, so one instance serves one validation at a time.
 */
package com.zoho.deluge.validate;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.execute.adaptor.TriggerAIAgentInterface;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.livedata.SpecialVariableFactory;
import com.zoho.deluge.util.ParserUtil;
import com.zoho.deluge.util.StatementInitiator;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.core.engine.function.FunctionEngine;
import com.zoho.deluge.v1.core.engine.webhook.WebhookEngine;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.deluge.validate.statements.StatementValidator;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.external.ClientInterface;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.VariableDataTypeClone;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.parser.util.OperatorConstants;
import com.zoho.workengine.services.invokeaction.InvokeActionInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collaborators given at construction are only stored here. They are exposed through getters, or
 * handed on together with this instance to statement validators and referencers.
 */
public class WorkflowValidator {
  private SymbolTable symTable = null;
  /**
   * Form of the current call. It is overwritten by the core validate variant (even with null) and
   * by the criteria and expression paths, and returned by getNView.
   */
  private NView frmSymTable = null;
  private ConnectionInterface connectionInterface = null;
  /**
   * Table being built by the current call. Entry points create or replace it, the core validate
   * seeds it, and iterateWorkFlow writes the variables it discovers into it.
   */
  private WorkFlowSymbolTable wfSymTable = null;
  private ClientInterface clientInterface;
  private StatementInitiator initiator = null;
  private FunctionEngine functionEngine;
  private WebhookEngine webHookEngine;
  private DatatypeFactory datatypeFactory = null;
  /**
   * Skip flag used by overloads that take none. It is false until setSkipValidation changes it.
   */
  private boolean skipValidation = false;
  private SpecialVariableFactory specialVariableFactory = null;
  private InvokeActionInterface invokeActionInterface = null;
  private ValidationRestrictionInterface restrictionInterface = null;
  private TriggerAIAgentInterface triggerAIAgentInterface = null;
  private boolean isVisualWorkflow = false;

  /**
   * Only the app table and client are set here. The engines, factories and interfaces stay null;
   * some of them can be supplied later through their setters.
   */
  public WorkflowValidator(SymbolTable symTable, ClientInterface clientInterface) {
    this.symTable = symTable;
    this.clientInterface = clientInterface;
    // The initiator is obtained for this symbol table and supplies the per-node statement
    // validators used in iterateWorkFlow.
    this.initiator = StatementInitiator.getInstance(this.symTable);
  }


  public WorkflowValidator(SymbolTable symTable,ClientInterface clientInterface,ConnectionInterface connectionInterface,FunctionEngine functionEngine,WebhookEngine webHookEngine, DatatypeFactory datatypeFactory, SpecialVariableFactory specialVariableFactory) {
	  // Delegates with no form and with null restriction, AI-agent and invoke-action interfaces.
	  this(symTable, null, clientInterface, connectionInterface, functionEngine, webHookEngine, datatypeFactory, specialVariableFactory,null,null,null);
  }
  
  public WorkflowValidator(SymbolTable symTable,NView formBean,ClientInterface clientInterface,ConnectionInterface connectionInterface,FunctionEngine functionEngine,WebhookEngine webHookEngine, DatatypeFactory datatypeFactory, SpecialVariableFactory specialVariableFactory,ValidationRestrictionInterface restrictionInterface,TriggerAIAgentInterface triggerAIAgentInterface,InvokeActionInterface invokeActionInterface) {
	  this.symTable = symTable;
	  this.clientInterface = clientInterface;
	  this.initiator = StatementInitiator.getInstance(this.symTable);
	  this.functionEngine = functionEngine;
	  this.webHookEngine = webHookEngine;
	  this.datatypeFactory = datatypeFactory;
	  this.connectionInterface = connectionInterface;
	  this.specialVariableFactory = specialVariableFactory;
	  this.restrictionInterface = restrictionInterface;
	  this.triggerAIAgentInterface = triggerAIAgentInterface;
	  this.frmSymTable = formBean;
	  this.triggerAIAgentInterface = triggerAIAgentInterface;
	  this.invokeActionInterface = invokeActionInterface;
  }

  public WorkFlowSymbolTable validate(CommonTree workFlowTree) throws Exception {
	  // Uses action -1 and the instance skip flag. The called overload builds a fresh table for
	  // that action before walking the tree.
	  return validate(workFlowTree, -1, skipValidation);
  }
  
	public WorkFlowSymbolTable validate(CommonTree workFlowTree, boolean isHtmlView, int workFlowAction,
			boolean skipValidation) throws Exception {
		return validate(workFlowTree, workFlowAction, skipValidation);
	}
  
  public WorkFlowSymbolTable validate(CommonTree workFlowTree, boolean isHtmlView) throws Exception {
	  // Chain: isUpdate false, then isBuilder false, then the instance skip flag with no
	  // connection restriction, ending in the full tree overload with an empty referred-variable
	  // list.
	  return validate(workFlowTree, isHtmlView, Boolean.FALSE.booleanValue());
  }

  public WorkFlowSymbolTable validate(String script, boolean isHtmlView) throws Exception {
	  // Parses the text and ends in the full string overload with isUpdate and isBuilder false, no
	  // form, no connection restriction and an empty referred-variable list.
	  return validate(script, isHtmlView, Boolean.FALSE.booleanValue());
  }
  
	public WorkFlowSymbolTable validate(CommonTree workFlowTree, boolean isHtmlView, boolean isUpdate)
			throws Exception {
		return validate(workFlowTree, isHtmlView, isUpdate, Boolean.FALSE.booleanValue());
	}

	public WorkFlowSymbolTable validate(CommonTree workFlowTree, boolean isHtmlView, boolean isUpdate,
			JSONArray referredVariables) throws Exception {
		return validate(workFlowTree, isHtmlView, isUpdate, Boolean.FALSE.booleanValue(), referredVariables);
	}

	public WorkFlowSymbolTable validate(String script, boolean isHtmlView, boolean isUpdate) throws Exception {
		return validate(script, isHtmlView, isUpdate, Boolean.FALSE.booleanValue());
	}
  
	public WorkFlowSymbolTable validatePageBuilder(CommonTree workFlowTree, List<String> params) throws Exception {
		// params.get(0) names the table, so an empty list throws IndexOutOfBoundsException. Every
		// later entry becomes a STRING variable; for example ["p","a","b"] yields table p with a
		// and b typed STRING.
		wfSymTable = new WorkFlowSymbolTable(params.get(0), Boolean.TRUE.booleanValue());
		for (int eachInd = 1; eachInd < params.size(); eachInd++) {
			wfSymTable.addVariable(params.get(eachInd),
					VariableDataType.getInstance(DataTypes.DelugeType.STRING.getTypeAsString()));
		}
		// Return type and its display form are fixed to STRING before the walk, so return
		// statements are checked against STRING.
		wfSymTable.setReturnType("STRING");
		wfSymTable.setReturnTypeDisp("STRING");
		// A null form makes the core keep the table built above instead of creating a new one; the
		// tree is then walked with action -1.
		wfSymTable = validate(workFlowTree, null, -1, null, new JSONArray());
		return wfSymTable;
	}

	public WorkFlowSymbolTable validate(CommonTree workFlowTree, boolean isHtmlView, boolean isUpdate,
			int workFlowAction, boolean skipValidation) throws Exception {
		return validate(workFlowTree, isHtmlView, isUpdate, Boolean.FALSE.booleanValue(), skipValidation);
	}

  public WorkFlowSymbolTable validate(String script, boolean isHtmlView, boolean isUpdate, boolean isBuilder) throws Exception {
	  return validate(script, isHtmlView, isUpdate, isBuilder, null);
  }

	public WorkFlowSymbolTable validate(CommonTree workFlowTree, boolean isHtmlView, boolean isUpdate,
			boolean isBuilder) throws Exception {
		return validate(workFlowTree, isHtmlView, isUpdate, isBuilder, skipValidation);
	}

	public WorkFlowSymbolTable validate(CommonTree workFlowTree, boolean isHtmlView, boolean isUpdate,
			boolean isBuilder, JSONArray referredVariables) throws Exception {
		return validate(workFlowTree, isHtmlView, isUpdate, isBuilder, skipValidation, referredVariables);
	}

	public WorkFlowSymbolTable validate(String script, boolean isHtmlView, boolean isUpdate, boolean isBuilder,
			NView frmSymTable) throws Exception {
		return validate(script, isHtmlView, isUpdate, isBuilder, frmSymTable, false);
	}
  
	public WorkFlowSymbolTable validate(CommonTree workFlowTree,
			boolean isHtmlView, boolean isUpdate,boolean isBuilder, boolean skipValidation) throws Exception {
		return validate(workFlowTree, isHtmlView, isUpdate,isBuilder, skipValidation, false);
	}

	public WorkFlowSymbolTable validate(CommonTree workFlowTree, boolean isHtmlView, boolean isUpdate,
			boolean isBuilder, boolean skipValidation, JSONArray referredVariables) throws Exception {
		return validate(workFlowTree, isHtmlView, isUpdate, isBuilder, skipValidation, false, referredVariables);
	}

	public WorkFlowSymbolTable validate(CommonTree workFlowTree, boolean isHtmlView,
			boolean isUpdate, boolean isBuilder, boolean skipValidation, boolean restrictConnectionDataType)
			throws Exception {
		return validate(workFlowTree, isHtmlView, isUpdate, isBuilder, skipValidation, restrictConnectionDataType,
				new JSONArray());
	}
  
	public WorkFlowSymbolTable validate(CommonTree workFlowTree, boolean isHtmlView,
			boolean isUpdate, boolean isBuilder, boolean skipValidation, boolean restrictConnectionDataType,
			JSONArray referredVariables) throws Exception {
		// HTML views outside builder mode carry one extra wrapping node. It is removed here so
		// that the first child below is the page or function node.
		if (isHtmlView && !isBuilder) {
			workFlowTree = (CommonTree) workFlowTree.getChild(0);
		}
		CommonTree functionTree = (CommonTree) workFlowTree.getChild(0);
		if (isHtmlView && !isBuilder) { // adding variable declaration for html view
			// validateHtmlView records only the page name and parameters. The other branch also
			// rejects duplicate functions and registers the signature with the app table.
			wfSymTable = validateHtmlView(functionTree, isHtmlView, isUpdate);
		} else {
			wfSymTable = validateFuncSign(functionTree, isUpdate, restrictConnectionDataType);
		}
		// Each JSON object must carry variableName; org.json's getString throws JSONException when
		// the key is absent.
		if(referredVariables!=null) {
			for (int i = 0; i < referredVariables.length(); i++) {
				JSONObject varTypeClone= (JSONObject) referredVariables.get(i);
				wfSymTable.addVariable(varTypeClone.getString("variableName"), VariableDataTypeClone.generareVarDataType(varTypeClone, symTable));
			}
		}
		// The full tree is kept on the table, not only the function node.
		wfSymTable.setWorkFlowTree(workFlowTree);
		String functionName = wfSymTable.getWorkFlowName();
		// Builds the qualified name, for example namespace ns and function f give ns.f. It is the
		// key under which the finished table is registered.
		functionName = wfSymTable.getNameSpace() == null ? functionName : wfSymTable.getNameSpace() + "." + functionName;

		// The first child with token type 6 is the node whose children the statement loop walks.
		// The null form keeps the signature table set above.
		CommonTree statementsTree = (CommonTree) functionTree.getFirstChildWithType(6);
		wfSymTable = validate(statementsTree, null, -1, null, skipValidation);

		// Registration only happens when an app table was supplied at construction.
		if (symTable != null) {
			symTable.addWorkflowSymbolTable(functionName, wfSymTable);
		}
		return wfSymTable;
	}

  public WorkFlowSymbolTable validate(String script, boolean isHtmlView, boolean isUpdate, boolean isBuilder, NView frmSymTable, boolean restrictConnectionDataType) throws Exception {
	  return validate(script, isHtmlView, isUpdate, isBuilder, frmSymTable, restrictConnectionDataType, new JSONArray());
  }
	public WorkFlowSymbolTable validate(String script, boolean isHtmlView, boolean isUpdate, boolean isBuilder,
			NView frmSymTable, boolean restrictConnectionDataType, JSONArray referredVariables) throws Exception {
		CommonTree workflowTree = null;
		// Uses the user-defined parse, so the result is expected to wrap a function node with a
		// signature.
		workflowTree = ParserUtil.parseUserDefinedWorkflow(script);
		if (isHtmlView && !isBuilder) {
			workflowTree = (CommonTree) workflowTree.getChild(0);
		}
		CommonTree functionTree = (CommonTree) workflowTree.getChild(0);
		if (isHtmlView && !isBuilder) { // adding variable
											// declaration for html view
			wfSymTable = validateHtmlView(functionTree, isHtmlView, isUpdate);
		} else {
			wfSymTable = validateFuncSign(functionTree, isUpdate, restrictConnectionDataType);
		}
		
		if (referredVariables != null) {
			for (int i = 0; i < referredVariables.length(); i++) {
				JSONObject varTypeClone = (JSONObject) referredVariables.get(i);
				wfSymTable.addVariable(varTypeClone.getString("variableName"),
						VariableDataTypeClone.generareVarDataType(varTypeClone, symTable));
			}
		}

		// a function object node wraps the actual function tree
		if (workflowTree.getType() == 29) {
			wfSymTable.setWorkFlowTree((CommonTree) workflowTree.getChild(0));
		}
		else {
			wfSymTable.setWorkFlowTree(workflowTree);
		}
		String functionName = wfSymTable.getWorkFlowName();
		functionName = wfSymTable.getNameSpace() == null ? functionName : wfSymTable.getNameSpace() + "." + functionName;
		CommonTree statementsTree = (CommonTree) functionTree.getFirstChildWithType(6);
		// Without a form the call runs with action -1 and keeps the signature table. With a form
		// it runs as action 2, so the core builds a new table for that action in place of the
		// signature table and adds formdata before walking.
		if (frmSymTable == null) {
			wfSymTable = validate(statementsTree, (NView) null);
		} else {
			wfSymTable = validate(statementsTree, frmSymTable, 2, null, new JSONArray());
		}
		if (symTable != null) {
			symTable.addWorkflowSymbolTable(functionName, wfSymTable);
		}
		return wfSymTable;
	}
	
	public WorkFlowSymbolTable validateForWorkflowPageBuilder(CommonTree workFlowTree, boolean isUpdate) throws Exception {
	  // Builder mode: isHtmlView is true, but the unwrapping and page branch are skipped because
	  // isBuilder is also true, so the signature path runs.
	  return validate(workFlowTree, Boolean.TRUE.booleanValue(), isUpdate, Boolean.TRUE.booleanValue());
	}
	
	public WorkFlowSymbolTable validateForWorkflowPageBuilder(String script, boolean isUpdate) throws Exception {
	  return validate(script, Boolean.TRUE.booleanValue(), isUpdate, Boolean.TRUE.booleanValue());
	}

	public WorkFlowSymbolTable validate(String script, NView frmSymTable) throws Exception {
		// Uses the plain workflow parse, with no signature step: the parsed tree is walked
		// directly with action -1.
		CommonTree workflowTree = ParserUtil.parseWorkflow(script);
		return validate(workflowTree, frmSymTable);
	}

	public WorkFlowSymbolTable validate(String script) throws Exception {
		CommonTree workflowTree = ParserUtil.parseWorkflow(script);
		return validate(workflowTree);
	}
	
	public WorkFlowSymbolTable validate(CommonTree workFlowTree, NView frmSymTable) throws Exception {
		return validate(workFlowTree, frmSymTable, -1);
	}

	public WorkFlowSymbolTable validate(CommonTree workFlowTree, int workFlowAction) throws Exception {
		return validate(workFlowTree, workFlowAction, skipValidation);
	}
	
	public WorkFlowSymbolTable validate(CommonTree workFlowTree, int workFlowAction, boolean skipValidation) throws Exception {
		// A fresh table for the action replaces any previous one. The null form passed on then
		// leaves that table in place inside the core.
		wfSymTable = new WorkFlowSymbolTable(workFlowAction);
		wfSymTable.setWorkFlowTree(workFlowTree);
		return validate(workFlowTree, null, workFlowAction, null, skipValidation);
	}

	public WorkFlowSymbolTable validate(CommonTree workFlowTree, NView frmSymTable, int workFlowAction,
			JSONArray referredVariables) throws Exception {
		return validate(workFlowTree, frmSymTable, workFlowAction, null, referredVariables);
	}

	public WorkFlowSymbolTable validate(CommonTree workFlowTree, NView frmSymTable, int workFlowAction)
			throws Exception {
		return validate(workFlowTree, frmSymTable, workFlowAction, null, new JSONArray());
	}

	public WorkFlowSymbolTable validate(CommonTree workFlowTree, NView frmSymTable, int workFlowAction,
			String subFormCompName) throws Exception {
		return validate(workFlowTree, frmSymTable, workFlowAction, subFormCompName, new JSONArray());
	}

	public WorkFlowSymbolTable validate(CommonTree workFlowTree, NView frmSymTable, int workFlowAction,
			String subFormCompName, JSONArray referredVariables) throws Exception {
		return validate(workFlowTree, frmSymTable, workFlowAction, subFormCompName, skipValidation, referredVariables);
	}

	public WorkFlowSymbolTable validate(CommonTree workFlowTree, NView frmSymTable, int workFlowAction,
			String subFormCompName, boolean skipValidation) throws Exception {
		return validate(workFlowTree, frmSymTable, workFlowAction, subFormCompName, skipValidation, new JSONArray());

	}

  public WorkFlowSymbolTable validate(CommonTree workFlowTree, NView frmSymTable, int workFlowAction, String subFormCompName,
                                      boolean skipValidation, JSONArray referredVariables) throws Exception {

    // Only a non-null form gets a new table here. Otherwise the table left by the caller is
    // filled, so callers without a form must set wfSymTable first, as the overloads above do.
    this.frmSymTable = frmSymTable;
    if (this.frmSymTable != null) {
      wfSymTable = new WorkFlowSymbolTable(workFlowAction);
      wfSymTable.setWorkFlowTree(workFlowTree);
    }


    // For these action codes, a non-NView STRING variable named formdata is declared before the
    // walk.
    if (workFlowAction == 2 || workFlowAction == 13 || workFlowAction == 6
        || workFlowAction == 22 || workFlowAction == 16) {
      wfSymTable.addVariable("formdata", VariableDataType.getInstance("STRING", false));
    }

    if (referredVariables != null) {
      for (int i = 0; i < referredVariables.length(); i++) {
        JSONObject varTypeClone = (JSONObject) referredVariables.get(i);
        // Empty objects are skipped here instead of reaching getString.
        if (varTypeClone.length() > 0) {
          wfSymTable.addVariable(varTypeClone.getString("variableName"), VariableDataTypeClone.generareVarDataType(varTypeClone, symTable));
        }
      }
    }

    if (subFormCompName != null) {
      // Requires a form whose component detail exists for subFormCompName. The variable row is
      // typed by the subform's referenced form, flagged as NView, and linked back to that
      // component.
      NView refNView = this.frmSymTable.getNViewCompDetail(subFormCompName).getRefNView();
      VariableDataType varType = VariableDataType.getInstance(refNView.getFormLinkName());
      varType.setNView(true);
      varType.setNewNView(true);
      varType.setRefNView(refNView);
      varType.setSubFormField(subFormCompName);
      wfSymTable.addVariable("row", varType);
      wfSymTable.setSubFormFieldLinkName(subFormCompName);
    }
    // The workflow type is set only after all seeding, whatever table was chosen above.
    wfSymTable.setWorkFlowType(workFlowAction);

    // isFirstTime true makes this the top-level walk, where a return is recorded and a missing one
    // is reported.
    iterateWorkFlow(workFlowTree, true, null, skipValidation);
    // Only form actions with a form attach the finished table to it; other calls return it
    // without registering.
    if (OperatorConstants.isFormAction(workFlowAction) && frmSymTable != null) {
      frmSymTable.addWorkFlowSymbolTable(workFlowAction, wfSymTable);
    }
    return wfSymTable;


  }
  
  public WorkFlowSymbolTable validateWorkflowType(CommonTree workFlowTree, NView frmSymTable, int workFlowAction, String subFormCompName, JSONArray referredVariables) throws Exception {
	  // Performs the same seeding as the core validate, but without the statement walk or form
	  // registration, and returns the prepared table.
	  this.frmSymTable = frmSymTable;
	  if (this.frmSymTable != null) {
		  wfSymTable = new WorkFlowSymbolTable(workFlowAction);
		  wfSymTable.setWorkFlowTree(workFlowTree);
	  }
	  if (workFlowAction == 2 || workFlowAction == 13 || workFlowAction == 6 || workFlowAction == 22 || workFlowAction == 16) {
		  wfSymTable.addVariable("formdata", VariableDataType.getInstance("STRING", false));
	  }
	  if (referredVariables != null) {
		  for (int i = 0; i < referredVariables.length(); i++) {
			  JSONObject varTypeClone= (JSONObject) referredVariables.get(i);
			  if (varTypeClone.length() > 0) {
				  wfSymTable.addVariable(varTypeClone.getString("variableName"), VariableDataTypeClone.generareVarDataType(varTypeClone, symTable));
			  }
		  }
	  }
	  if (subFormCompName != null) {
		  NView refNView = this.frmSymTable.getNViewCompDetail(subFormCompName).getRefNView();
		  VariableDataType varType = VariableDataType.getInstance(refNView.getFormLinkName());
		  varType.setNView(true);
		  varType.setNewNView(true);
		  varType.setRefNView(refNView);
		  varType.setSubFormField(subFormCompName);
		  wfSymTable.addVariable("row", varType);
		  wfSymTable.setSubFormFieldLinkName(subFormCompName);
	  }
	  wfSymTable.setWorkFlowType(workFlowAction);
	  
	  return wfSymTable;
  }

  public WorkFlowSymbolTable validateCriteria(CommonTree criteriaTree, NView refNView) throws Exception {
    // The same form serves as both lookup form and reference form.
    return validateCriteria(criteriaTree, refNView, refNView);
  }

  public WorkFlowSymbolTable validatePageWorkflow(CommonTree workFlowTree, int workFlowAction) throws Exception {
	wfSymTable = new WorkFlowSymbolTable(workFlowAction);
	wfSymTable.setWorkFlowTree(workFlowTree);
	// Each special variable of syntax type input is declared with its own type before the walk;
	// without a factory none are added.
	if(this.specialVariableFactory!=null) {
		for(SpecialVariable variable:specialVariableFactory.getVariablesbySyntaxType("input")) {
			wfSymTable.addVariable(variable.getSpecialVariableName(),VariableDataType.getInstance(variable.getSpecialDatatType().getTypeAsString()));
		}
	}
	// For action -1 the tree is unwrapped two levels to the function node. The walk then starts at
	// that node's type-6 child, and the table takes the node's text as its name.
	if(workFlowAction == -1) {
		CommonTree functionTree = (CommonTree) workFlowTree.getChild(0).getChild(0);
		workFlowTree = (CommonTree) functionTree.getFirstChildWithType(6);
		wfSymTable.setWorkFlowName(functionTree.getText());
	}
    // The result is returned without registration in the app table or on a form.
    iterateWorkFlow(workFlowTree, true, null, skipValidation);

    return wfSymTable;
  }
  
  public WorkFlowSymbolTable validateZCPageCriteria(CommonTree fetchRecTaskTree, SymbolTable symTable) throws Exception {
	// The argument symTable, not the field, names the table and feeds the referencer.
	wfSymTable = new WorkFlowSymbolTable(symTable.getAppLinkName());
	if(this.specialVariableFactory!=null) {
		for(SpecialVariable variable:specialVariableFactory.getVariablesbySyntaxType("input")) {
			wfSymTable.addVariable(variable.getSpecialVariableName(),VariableDataType.getInstance(variable.getSpecialDatatType().getTypeAsString()));
		}
	}
	DelugeReferencer referencer = new DelugeReferencer(symTable);
	// The referencer receives this validator and the new table before its expression validator is
	// fetched, so the validator sees the seeded variables.
	referencer.loadCriteriaValidatorDependencies(this, wfSymTable, clientInterface);
	ExpressionValidator expValidator = referencer.getExpValidator();
	expValidator.validateCrDataObjectTask(fetchRecTaskTree, true, null, null);

	return wfSymTable;
  }

  public WorkFlowSymbolTable validateCustomCriteria (CommonTree criteriaTree, NView form) throws Exception {
    // The form's own symbol table is used here, not the field.
    SymbolTable symTable = form.getSymbolTable();
    wfSymTable = new WorkFlowSymbolTable(symTable.getAppLinkName());
    if (this.specialVariableFactory != null) {
      for (SpecialVariable variable : specialVariableFactory.getVariablesbySyntaxType("input")) {
        wfSymTable.addVariable(variable.getSpecialVariableName(), VariableDataType.getInstance(variable.getSpecialDatatType().getTypeAsString()));
      }
    }
    DelugeReferencer referencer = new DelugeReferencer(symTable);
    referencer.loadCriteriaValidatorDependencies(this, wfSymTable, clientInterface);
    ExpressionValidator expValidator = referencer.getExpValidator();
    expValidator.validateCrDataObjectCrit(criteriaTree, form);
    return wfSymTable;
  }

  public WorkFlowSymbolTable validateCriteria(CommonTree criteriaTree, NView lkpNView, NView refNView) throws Exception {
	return validateCriteria(criteriaTree, lkpNView, refNView, new JSONArray());
  }

	public WorkFlowSymbolTable validateCriteria(CommonTree criteriaTree, NView lkpNView, NView refNView,
			JSONArray referredVariables) throws Exception {
		return validateCriteria(criteriaTree, lkpNView, refNView, referredVariables, null);
	}

	public WorkFlowSymbolTable validateCriteria(CommonTree criteriaTree, NView lkpNView, NView refNView,
			JSONArray referredVariables, Map<String, String> paramDetails) throws Exception {
		this.frmSymTable = refNView;
		// The table is named after the lookup form's app, while the referencer and
		// this.frmSymTable use the reference form.
		wfSymTable = new WorkFlowSymbolTable(lkpNView.getSymbolTable().getAppLinkName());
		wfSymTable.setReferredVariables(referredVariables, this.symTable);

		// Each map entry declares a variable, with the key as name and the value as type name; for
		// example {"id":"STRING"} declares id as STRING.
		if (paramDetails != null && !paramDetails.isEmpty()) {
			paramDetails.forEach((k, v) -> {
				wfSymTable.addVariable(k, VariableDataType.getInstance(v));
			});
		}

		DelugeReferencer referencer = new DelugeReferencer(this.symTable, refNView);
		referencer.loadCriteriaValidatorDependencies(this, wfSymTable, this.clientInterface);
		ExpressionValidator expValidator = referencer.getExpValidator();
		expValidator.validateCrDataObjectCrit(criteriaTree, lkpNView);
		return wfSymTable;
	}
  
  public void validateConditionalCriteria(CommonTree criteriaTree, NView refNView,JSONArray referredVariables) throws Exception {
	this.frmSymTable = refNView;
	// The second constructor argument is false when a form is given and true when refNView is
	// null.
	wfSymTable = new WorkFlowSymbolTable(this.symTable.getAppLinkName(),refNView!=null?Boolean.FALSE:Boolean.TRUE);
	wfSymTable.setReferredVariables(referredVariables, this.symTable);
	DelugeReferencer referencer = new DelugeReferencer(this.symTable, refNView);
	referencer.loadCriteriaValidatorDependencies(this, wfSymTable, this.clientInterface);
	ExpressionValidator expValidator = referencer.getExpValidator();
	expValidator.validateCriteria(criteriaTree);
  }

  private WorkFlowSymbolTable validateHtmlView(CommonTree pageTree, boolean isHtmlView, boolean isUpdate) throws Exception {
    // The page name serves as both table key and workflow name. Both callers in this file pass
    // isHtmlView true, so the second constructor argument is false there.
    String pageName = pageTree.getText();
    WorkFlowSymbolTable wfSymTable = new WorkFlowSymbolTable(pageName, isHtmlView ? false : true);
    wfSymTable.setWorkFlowName(pageName);

    // The token type 35 child, when present, holds the parameters; they are added with connection
    // types allowed.
    CommonTree paramTree = (CommonTree) pageTree.getFirstChildWithType(35);
    if (paramTree != null) {
      addParameters(paramTree, wfSymTable);
    }
    return wfSymTable;

  }

	public WorkFlowSymbolTable validateFuncSign(CommonTree functionTree, boolean isUpdate,
			boolean restrictConnectionDataType) throws Exception {
		return validateFuncSign(functionTree, isUpdate, restrictConnectionDataType, new JSONArray());
	}

  
	public WorkFlowSymbolTable validateFuncSign(CommonTree functionTree, boolean isUpdate,
			boolean restrictConnectionDataType, JSONArray preDeclaredVariables) throws Exception {
				// The return type stays VOID unless a type-38 child declares one.
				String functionName = functionTree.getText();
				String nameSpace = null;
				String returnType = "VOID";

				// Hashtable rejects null values. That is why nameSpace and params are put only
				// when present, and returnType only after its null check.
				Hashtable<String, Object> functionDetails = new Hashtable<String, Object>();
				CommonTree nameSpaceTree = (CommonTree) functionTree.getFirstChildWithType(37);
				if (nameSpaceTree != null) {
					nameSpace = nameSpaceTree.getChild(0).getText();
					functionDetails.put("nameSpace", nameSpace);
				}
				
				// For example, namespace ns and name f give ns.f, the form checked against the
				// lazy-load list.
				String completeFuncName = nameSpace != null ? nameSpace+"."+functionName : functionName;

				// A new function whose name already exists in the app is rejected unless the call
				// is an update or the function is listed as lazily loaded.
				if (!isUpdate && symTable != null && symTable.hasFunction(functionName, nameSpace) && !symTable.isFuncInLazyLoad(completeFuncName)) {
					throw new PopulateException("userFuncAlreadyExist", functionTree.getLine());
				}

				WorkFlowSymbolTable wfSymTable = new WorkFlowSymbolTable(functionName, Boolean.TRUE.booleanValue());
				wfSymTable.setWorkFlowName(functionName);
				wfSymTable.setNameSpace(nameSpace);

				CommonTree paramTree = (CommonTree) functionTree.getFirstChildWithType(35);
				if (paramTree != null) {
					Hashtable<Integer, String> paramDetails = addParameters(paramTree, wfSymTable, restrictConnectionDataType);
					functionDetails.put("params", paramDetails);
				}

	    CommonTree returnTypeTree = (CommonTree) functionTree.getFirstChildWithType(38);
	    if (returnTypeTree != null) {
	      // Both lookups use the upper-cased type text. The display form is stored before the null
	      // check, so an unknown type still ends in invReturnType.
	      returnType = BuiltInFunctions.getDelugeReturnType(returnTypeTree.getChild(0).getText().toUpperCase());
	      String returnTypeDisp = BuiltInFunctions.getDelugeReturnTypeForDisplay(returnTypeTree.getChild(0).getText().toUpperCase());
	      wfSymTable.setReturnTypeDisp(returnTypeDisp);
	      
	      if (returnType == null) {
	    	  throw new PopulateException("invReturnType", functionTree.getLine());
	      }
	    }
	    wfSymTable.setReturnType(returnType);
	    functionDetails.put("functionName", functionName);
	    functionDetails.put("returnType", returnType);

	    // The signature is registered through addFunction only for apps that have a link name.
	    if (symTable != null && symTable.getAppLinkName() != null) {
	      functionDetails.put("appLinkName", symTable.getAppLinkName());
	      symTable.addFunction(functionDetails);
	    }
		// Pre-declared variables are added after the parameters and sit in the same table.
		wfSymTable.setReferredVariables(preDeclaredVariables, this.symTable);
		return wfSymTable;
	}
  
  private Hashtable<Integer, String> addParameters(CommonTree paramsTree, WorkFlowSymbolTable wfSymTable) throws Exception {
	  return addParameters(paramsTree, wfSymTable, false);
  }
  
  /**
   * Declares each parameter node as a variable in order and records its info. It returns a map
   * from position to internal type name.
   */
  private Hashtable<Integer, String> addParameters(CommonTree paramsTree, WorkFlowSymbolTable wfSymTable, boolean restrictConnectionDataType) throws Exception {
    String paramName = null;
    String paramType = null;

    String paramDefaultVal = null;
    boolean isNViewVariable = false;

    Hashtable<Integer, String> paramDetails = new Hashtable<>();
    List<Map<String, String>> parameterList = new ArrayList<>();
    
    List<String> paramNameList = new ArrayList<>();
    ExpressionValidator expr = null;
    for (int paramInd = 0; paramInd < paramsTree.getChildCount(); paramInd++) {
      Map<String, String> paramInfo = new HashMap<>();
      // Each parameter is treated as a form type unless its type turns out to be a built-in
      // argument type.
      isNViewVariable = true;
      CommonTree paramTree = (CommonTree) paramsTree.getChild(paramInd);
      // Untyped parameters keep the STRING default and take their name from the node text.
      paramType = "STRING";
      CommonTree paramDefaultValTree = (CommonTree) paramTree.getChild(2);
      // typed parameter: type, name and optional default value
      if (paramTree.getType() == 36) {
        paramType = paramTree.getChild(0).getText();
        paramName = paramTree.getChild(1).getText();
        if(paramDefaultValTree!=null) {
        	paramInfo.put("defaultValue", paramDefaultValTree.getText());
        }
      }
      else {
        paramName = paramTree.getText();
      }
      String delugeParamType = paramType;
      // Built-in types are mapped to their internal name, and CONNECTION is refused only when the
      // caller restricts it. Any other type name must be a form of the app that is not a
      // third-party form.
      if (BuiltInFunctions.isUserDefinedArgType(paramType)) {
        delugeParamType = BuiltInFunctions.getDelugeArgType(paramType);
        if (restrictConnectionDataType &&  delugeParamType.equals("CONNECTION")) {
          throw new PopulateException("invalidDataType", delugeParamType, paramTree.getLine());
        }
        isNViewVariable = false;
      }
      else if (!symTable.hasForm(delugeParamType)) {
        throw new PopulateException("formNotExistInApp", delugeParamType, paramTree.getLine());
      }
      else if (symTable.getNView(delugeParamType).getIsThirdPartyForm()) {
        throw new PopulateException("integFormNotSupportedAsFuncParam", delugeParamType,paramTree.getLine());
      }
      
      //DefaultParamValidator
      if(paramDefaultValTree!=null) {
    	  // Defaults are typed by an expression validator over the current table, so a default can
    	  // refer to parameters added in earlier iterations. The type strings must match exactly,
    	  // or defaultValMismatch reports the name, the expected type and the found type.
    	  DelugeReferencer defaultParamReferencer = new DelugeReferencer(symTable);
    	  defaultParamReferencer.loadValidatorDependencies(this, wfSymTable, clientInterface);
    	  expr = ExpressionValidator.getInstance(defaultParamReferencer);
    	  String defaultValType = expr.validateExpression(paramDefaultValTree).getDataType();
    	  
    	  if(!defaultValType.equals(delugeParamType)) {
    		  throw new PopulateException("defaultValMismatch", new String[] {paramName, delugeParamType, defaultValType}, paramTree.getLine());
    	  }
      }

      // Keys are parameter positions, for example two parameters give keys 0 and 1, matching the
      // seqNo set on each variable.
      paramDetails.put(paramInd, delugeParamType);
      VariableDataType varType = VariableDataType.getInstance(delugeParamType, isNViewVariable);
      varType.setSeqNo(paramInd);
      if (isNViewVariable) {
        // Form parameters link the variable to that form's NView so that field access can be
        // resolved.
        varType.setRefNView(symTable.getNView(delugeParamType));
      }
      wfSymTable.addVariable(paramName, varType);
      // Names are checked against those seen so far. The check runs after addVariable, so the
      // table already holds the repeated name when multipleParam is thrown.
      if (paramNameList.contains(paramName)) {
        throw new PopulateException("multipleParam", paramName, paramTree.getLine());
      }
      else {
        paramNameList.add(paramName);
      }
      
      paramInfo.put("paramName", paramName);
      paramInfo.put("paramType", varType.getDataType());
      
      parameterList.add(paramInfo);
      
    }
    
    // The list keeps declaration order, with name, type and any default text per parameter.
    wfSymTable.setParameterInfo(parameterList);
    
    return paramDetails;

  }

  public NView getNView() {
    return this.frmSymTable;
  }

  public boolean iterateWorkFlow(CommonTree workflowValidationTree, boolean isFirstTime, StatementValidator parentStatement) throws Exception {
	  // Uses the instance skip flag.
	  return iterateWorkFlow(workflowValidationTree, isFirstTime, parentStatement, skipValidation);
  }

	public boolean iterateWorkFlow(CommonTree workflowValidationTree, boolean isFirstTime,
			StatementValidator parentStatement, boolean skipValidation) throws Exception {
		
		try {
			StatementValidator statement;
			VariableDataType dataType;
			String variable, wfReturnType;

			boolean isReturnExist = false;
			boolean hasReturnExpr;

			CommonTree eachStatement;
			for (int i = 0; i < workflowValidationTree.getChildCount(); i++) {
				eachStatement = (CommonTree) workflowValidationTree.getChild(i);
				// A validator is chosen per node and given this instance, the current table, the
				// client and the engines, so it can read the getters below while validating.
				statement = this.initiator.getStatementValidator(this, eachStatement, wfSymTable, clientInterface,
						functionEngine, webHookEngine, datatypeFactory);

				if (parentStatement != null) {
					// Statements inside a block get the enclosing statement as their parent.
					statement.setParentStatement(parentStatement);
				}
				statement.setSkipValidation(skipValidation);

				dataType = statement.validate(eachStatement);

				variable = statement.getVariableName();

				// Only statements that both name a variable and yield a type change the table.
				if (variable != null && dataType != null) {
					if (!wfSymTable.hasVariable(variable)) {
						wfSymTable.addVariable(variable, VariableDataType.getInstance(dataType));
					} else if (wfSymTable.hasVariable(variable) && !wfSymTable.getVariableDTypeInstance(variable).getDataType().equals(dataType.getDataType())) {
						VariableDataType existingTypeIns = wfSymTable.getVariableDTypeInstance(variable);
						existingTypeIns.addDataType(dataType.getDataType());
						existingTypeIns.setRefNView(dataType.getRefNView());
					}
					if (eachStatement.getChildCount() > 0) {
						// Fetch tracking: a first child holding a type-19 node marks the variable
						// as fetched. A first child with exactly two children, whose second is
						// already a fetched variable, marks the first child's name as fetched too.
						if (((CommonTree) eachStatement.getChild(0)).getFirstChildWithType(19) != null) {
							wfSymTable.addFetchVariable(variable);
						} else if (((CommonTree) eachStatement.getChild(0)).getChildCount() == 2
								&& wfSymTable.isFetchVariable(((CommonTree) eachStatement.getChild(0)).getChild(1).toString())) {
							wfSymTable.addFetchVariable(((CommonTree) eachStatement.getChild(0)).getChild(0).toString());
						}
					}
				}

				// return statement
				if (eachStatement.getType() == 676) {
					// Only the presence of a return expression is checked here, not its type:
					// non-VOID tables need one and VOID tables must have none.
					wfReturnType = wfSymTable.getReturnType();
					hasReturnExpr = eachStatement.getChildCount() > 0 ? true : false;
					
					if (!wfReturnType.equals("VOID")) {
						if (!hasReturnExpr) {
							throw new PopulateException("misMatchReturnStatement", new String[] { wfReturnType, "INVALID" }, eachStatement.getLine(), -1, new String[] { "INVALID", wfReturnType}, new String[] {wfReturnType});
						}
					}
					else if (wfReturnType.equals("VOID") && hasReturnExpr) {
						throw new PopulateException("voidFuncMustNotReturn", eachStatement.getLine());
					}

					isReturnExist = true;
				}
			}
			// Only the top-level walk records that a return exists and reports a missing one. That
			// check covers user-defined tables with a non-VOID type and is skipped during
			// migration.
			if (isFirstTime && isReturnExist) {
				wfSymTable.setIsReturnExist(Boolean.TRUE);
			}
			if (isFirstTime && wfSymTable.isUserDefined()
					&& !wfSymTable.getReturnType().equals("VOID") && !wfSymTable.isReturnExist() && !symTable.isMigration()) {
				throw new PopulateException("missingReturnStatement", wfSymTable.getReturnType(),
						workflowValidationTree.getLine());
			}
			// Walks with isFirstTime false also report true once the table has already recorded a
			// return.
			if (!isFirstTime && wfSymTable.isReturnExist()) {
				isReturnExist = true;
			}
			return isReturnExist;
		} catch (PopulateException ex) {
			// The error is tagged with the table's current block id and rethrown. Other exception
			// types pass through untagged.
			ex.setBlockId(this.getWfSymTable().getCurrentBlockId());
			throw ex;
		}
	}

  public WorkFlowSymbolTable getWfSymTable() {
    return this.wfSymTable;
  }

  public ConnectionInterface getConnectionInterface() {
    return this.connectionInterface;
  }

  /**
   * Affects only later calls through overloads that read the field.
   */
  public void setSkipValidation(boolean skipValidation) {
    this.skipValidation = skipValidation;
  }

  public SpecialVariableFactory getSpecialVariableFactory() {
	return this.specialVariableFactory;
  }

  public void setSpecialVariableFactory(SpecialVariableFactory speFactory) {
	this.specialVariableFactory = speFactory;
  }
  
  public ValidationRestrictionInterface getValidationRestrictionInterface() {
	return this.restrictionInterface;
  }
  
  public void setValidationRestrictionInterface(ValidationRestrictionInterface restrictionInterface) {
	this.restrictionInterface = restrictionInterface;
  }
  
  public TriggerAIAgentInterface getTriggerAIAgentInterface() {
	return this.triggerAIAgentInterface;
  }
  
  public void setTriggerAIAgentInterface(TriggerAIAgentInterface triggerAIAgentInterface) {
	this.triggerAIAgentInterface = triggerAIAgentInterface;
  }
  
  public HashMap<String, VariableDataType> validate(CommonTree workFlowTree, HashMap<String, VariableDataType> usedVariables) throws Exception {
	CommonTree functionTree = (CommonTree) workFlowTree.getChild(0);
	// isUpdate true skips the duplicate-function check. The caller's variables are added before
	// the walk so statements can refer to them, and the table's variable map is returned.
	wfSymTable = validateFuncSign(functionTree, true, false);
	if (usedVariables != null) {
		wfSymTable.addVariables(usedVariables);
	}
	CommonTree statementsTree = (CommonTree) functionTree.getFirstChildWithType(6);
	// The null form keeps the signature table; the walk uses action -1 and no referred variables.
	wfSymTable = validate(statementsTree, null, -1, null, skipValidation);
	return wfSymTable.getVariables();
  }
  
  public FunctionEngine getFunctionEngine() {
	  return this.functionEngine;
  }
  
  public WebhookEngine getWebHookEngine() {
	  return this.webHookEngine;
  }

  public DatatypeFactory getDatatypeFactory() {
    return this.datatypeFactory;
  }
  
  public boolean getIsVisualWorkflow() {
	return this.isVisualWorkflow;
  }
  public void setIsVisualWorkflow(boolean isVisualWorkflow) {
  }
	public void validateCriteria(CommonTree criteriaTree, WorkFlowSymbolTable wfSymbolTable,
			DelugeReferencer referencer) throws Exception {
		// Uses the given table and referencer instead of building new ones; this.frmSymTable is
		// left unchanged.
		referencer.loadCriteriaValidatorDependencies(this, wfSymbolTable, clientInterface);
		ExpressionValidator expValidator = referencer.getExpValidator();
		expValidator.validateCriteria(criteriaTree);
	}

  public String validateExpression(CommonTree expressionTree,NView refNView, JSONArray referredVariables) throws Exception {
	  // The referencer is built before the fields change. The result is the type string the
	  // expression validator reports for the tree after validating it.
	  DelugeReferencer referencer = new DelugeReferencer(symTable, refNView);
	  this.frmSymTable = refNView;
	  wfSymTable = new WorkFlowSymbolTable(refNView.getSymbolTable().getAppLinkName());
	  wfSymTable.setReferredVariables(referredVariables, this.symTable);
	  referencer.loadValidatorDependencies(this, wfSymTable, clientInterface);
	  referencer.getExpValidator().validateExpression(expressionTree);
	  return referencer.getExpValidator().valueType(expressionTree);
  }
  
  public void setInvokeActionInterface(InvokeActionInterface invokeActionInterface) {
	  this.invokeActionInterface = invokeActionInterface;
  }
  
  public InvokeActionInterface getInvokeActionInterface() {
    return this.invokeActionInterface;
  }
}
