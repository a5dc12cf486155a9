package com.zoho.deluge.validate;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.connections.ConnectorStatementType;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.function.DelugeFunctions;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.services.config.Function;
import com.zoho.workengine.services.config.FunctionsConfig;
import com.zoho.workengine.services.config.Param;
import com.zoho.workengine.services.invokeaction.ActionElementsBean;
import com.zoho.workengine.services.invokeaction.InvokeActionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

public class ExpressionValidator {
	private static final Logger LOGGER = Logger.getLogger(ExpressionValidator.class.getName());
	private final DelugeReferencer reference;

	private String validateInvokeActionTask(String completeFunctionName, CommonTree functionTree) throws Exception {
		CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33); // parameter of the function
		String connection = extractConnectionName(argumentsTree);
		String functionName;
		InvokeActionInterface invokeActionInterface = reference.getInvokeActionInterface();
		// Element 2 is the name used in error messages. Element 0 is the value shown with
		// actionNotFound.
		functionName = invokeActionInterface.getDelugeServiceAndVersion(completeFunctionName)[2];
		try {
			invokeActionInterface.invokeActionValidation(reference.getSymbolTable(), connection, completeFunctionName);
			List<ActionElementsBean> actionElements = invokeActionInterface.getActionElements(connection, completeFunctionName);
			if(argumentsTree.getChildCount() > actionElements.size()) {
				fileError("numArgMisMatchFunc",new String[] {functionName, String.valueOf(actionElements.size()), String.valueOf(argumentsTree.getChildCount())}, functionTree.getLine());
			}
			if (actionElements == null || actionElements.size() == 0) {
				fileError("actionNotFound", new String[] {functionName, invokeActionInterface.getDelugeServiceAndVersion(completeFunctionName)[0]}, functionTree.getLine());
			}
			// Keyed by sequence number. Positional arguments are looked up from index 1, so
			// sequence numbers are expected to start at 1.
			Map<Integer, ActionElementsBean> positionMap = new TreeMap<>();
			Map<String, ActionElementsBean> nameMap = new HashMap<>();
	
			// Store action elements in maps for quick lookup
			for (int actEle = 0; actEle < actionElements.size(); actEle++) {
				ActionElementsBean actionElement = actionElements.get(actEle);
				positionMap.put(actionElement.getSequenceNumber(), actionElement);
				nameMap.put(actionElement.getName(), actionElement);
			}
	
			// Track provided arguments to check for duplicates
			Map<String, String> providedArgs = new HashMap<>();
			int positionalIndex = 1;
	
			for (int i = 0; i < argumentsTree.getChildCount(); i++) {
				CommonTree arg = (CommonTree) argumentsTree.getChild(i);
				// Named argument: key and value as children
				if (13 == arg.getType()) {
					CommonTree keyNode = (CommonTree) arg.getChild(0);
					CommonTree valueNode = (CommonTree) arg.getChild(1);
					if (keyNode == null || valueNode == null) {
						throw new PopulateException("unknownNamedArgument", new String[] { arg.getText() }, functionTree.getLine());
					}
					// Named keys may hold only letters, digits and underscores.
					String linkName = "^[a-zA-Z0-9_]+$"; // Invalid linkName in Invokeaction
					String key = keyNode.getText();
					String dataType = "";
					// Validate argument types
					if (343 == keyNode.getType()) {
						String connectionName = ConstantsUtil.removeQuotes(valueNode.getText());
						if (!getExternal().validateConnectionAvailability(getAppBean(), connectionName,
								ConnectorStatementType.INVOKE_ACTION)) {
							fileError("connectionError", connectionName,
									argumentsTree.getLine());
						}
						try {
							getExternal().validateConnection(getAppBean(), connectionName);
							dataType = "CONNECTION";
						} catch (PopulateException populateEx) {
							populateEx.setLineNumber(functionTree.getLine());
							throw populateEx;
						}
					} else {
						if (!key.matches(linkName)) {
							throw new PopulateException("linkNameExpected", new String[] { key },
									functionTree.getLine());
						}
						// "connection" is accepted as a key even when the action does not declare
						// it.
						if (!nameMap.containsKey(key) && !key.equals("connection")) {
							fileError("unknownNamedArgument", key, functionTree.getLine());
						}
						dataType = validateExpression(valueNode).getDataType();
						if (nameMap.containsKey(key)) {
							String fieldType = nameMap.get(key).getFieldType();
							boolean isDynamic = nameMap.get(key).isDynamic();
							if (!isDynamic && fieldType != null && !fieldType.equals(dataType)) {
								throw new PopulateException("argDtMisMatchFunc",
										new String[] { key, fieldType,
												dataType },
										functionTree.getLine());
							}
						}
					}
	
					// Check for duplicate named arguments
					if (providedArgs.containsKey(key)) {
						throw new PopulateException("duplicateParameter", new String[] { key, functionName },
								functionTree.getLine());
					}
					providedArgs.put(key, dataType);
	
				} else {
					// Positional argument
					ActionElementsBean param = positionMap.get(positionalIndex);
					String dataType;
					if (param.getName().equals("connection")) {
						String connectionName = ConstantsUtil.removeQuotes(arg.getText());
						if (!getExternal().validateConnectionAvailability(getAppBean(), connectionName,
								ConnectorStatementType.INVOKE_ACTION)) {
							fileError("connectionError", connectionName,
									argumentsTree.getLine());
						}
						try {
							getExternal().validateConnection(getAppBean(), connectionName);
							dataType = "CONNECTION";
						} catch (PopulateException populateEx) {
							populateEx.setLineNumber(functionTree.getLine());
							throw populateEx;
						}
					} else {
						dataType = validateExpression(arg).getDataType();
					}
					if (!param.isDynamic() && param.getFieldType() != null
							&& !param.getFieldType().equals(dataType)) {
						fileError("misMatchParamType",
								new String[] { String.valueOf(param.getSequenceNumber()), functionName,
										String.valueOf(param.getFieldType()), dataType },
								functionTree.getLine(),
								new String[] { String.valueOf(param.getSequenceNumber()), functionName, dataType,
										String.valueOf(param.getFieldType()) },
								new String[] { String.valueOf(param.getFieldType()),
										String.valueOf(param.getSequenceNumber()), functionName });
					}
					// Check for duplicate positional arguments
					if (providedArgs.containsKey(param.getName())) {
						throw new PopulateException("duplicateParameter", new String[] { param.getName() },
								functionTree.getLine());
					}
					// Only the keys of providedArgs are read. The value is the data type for named
					// arguments and the raw text for positional ones.
					providedArgs.put(param.getName(), arg.getText());
				}
				// Named arguments also advance the index, so a positional argument after a named
				// one is matched by its overall position.
				positionalIndex++;
			}
	
			// Check for missing mandatory arguments
			for (int actEle = 0; actEle < actionElements.size(); actEle++) {
				ActionElementsBean actEleJSON = actionElements.get(actEle);
				if (actEleJSON.isMandatory() && !providedArgs.containsKey(actEleJSON.getName())) {
					throw new PopulateException("mandatoryParamMissingExp",
							new String[] { actEleJSON.getName(), functionName },
							functionTree.getLine());
				}
			}
		} catch (PopulateException pex) {
			pex.setLineNo(functionTree.getLine());
			throw pex;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"[ExpressionValidator] [validateInvokeActionTask] ::: exception trace ",e);
			fileError("invokeActionException", new String[] { functionName }, functionTree.getLine());
		}
	
		// The result type is the same for every action.
		return "RESPONSEOBJECT";
	}

	public String extractConnectionName(CommonTree argumentsTree) throws Exception {
		if (argumentsTree == null)
			return null;

		String connectionName = null;
		CommonTree connectionNode = null;

		for (int i = 0; i < argumentsTree.getChildCount(); i++) {
			CommonTree argTree = (CommonTree) argumentsTree.getChild(i);

			// Type-808 arguments keep replacing the candidate, so the last one wins. A named
			// "connection" argument takes priority and ends the scan.
			if (808 == argTree.getType()) {
				connectionNode = argTree;
				connectionName = argTree.getText();
			} else if (13 == argTree.getType()) {
				CommonTree keyNode = (CommonTree) argTree.getChild(0);
				CommonTree valueNode = (CommonTree) argTree.getChild(1);

				if (keyNode != null && valueNode != null && "connection".equals(keyNode.getText())) {
					connectionNode = valueNode;
					connectionName = valueNode.getText();
					break;
				}
			}
		}

		// Returns null when no connection argument is present.
		if (connectionName == null) {
			return null;
		}

		String strippedName = ConstantsUtil.removeQuotes(connectionName);

		// A blank name is reported, but validation continues with it.
		if (strippedName.trim().isEmpty()) {
			LOGGER.log(Level.SEVERE, "connection is empty");
			fileError("connectionError", strippedName, argumentsTree.getLine());
		}

		String connectionsDataType = validateExpression(connectionNode).getDataType();
		// Java's && binds tighter than ||, so this reads as: not STRING, or (not a type-808 node
		// and not the name Bookings_RunTime_Connection). A STRING held in a type-808 node skips
		// the constant check.
		if (!connectionsDataType.equals("STRING") || connectionNode.getType() != 808
				&& !connectionName.equalsIgnoreCase("Bookings_RunTime_Connection")) {
			if (!connectionsDataType.equals("CONNECTION")) {
				ValidationRestrictionInterface validationRestrictionInterface = reference.getWfValidator()
						.getValidationRestrictionInterface();
				if (!validationRestrictionInterface.isConnectionConstantAllowed(getAppBean())) {
					fileError("misMatchParamTypeInTask",
							new String[] { "connection", "InvokeAction", connectionsDataType, "CONNECTION LINKNAME" },
							connectionNode.getLine());
				}
			}
		}
		// The returned name never has surrounding quotes.
		return ConstantsUtil.removeQuotes(connectionName);
	}
	
  private String validateIntegrationFunction(String functionName, CommonTree functionTree) throws Exception {
    boolean isStatic = false;
    List<String> argsType = new ArrayList<>();
    String returnType = null;
    List<DataTypes.DelugeType> argumentType = null;// Actual param type of the func
    Object[] functionDetail = null; // returnType origin param size, comp param size and arg types seperated by
                                    // colon
    Function functionDetails = null; // Particular function detail in json
    String listType = DataTypes.DelugeType.LIST.getTypeAsString().toUpperCase();
    // Extra restrictions are checked before any argument or name handling.
    ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface(); //Extra Validation
    if(validationRestrictionInterface!=null) {
      validationRestrictionInterface.validateRestrictIntegrationTask(functionName, reference.getWfSymTable().getWorkFlowType(), functionTree.getLine());
    }
    
    // Only apps whose metadata carries DS_DATE are remapped. If the task was altered after that
    // time (modifiedTime 200 > DS_DATE 100), the replacement function's full name is used from
    // here on.
    if(getAppBean()!=null && getAppBean().getDsMeta().containsKey("DS_DATE") ) {
      DelugeFunctionUtil.Integ_Task_Alteration integTask = DelugeFunctionUtil.Integ_Task_Alteration.getNewFunctionDetails(functionName);
      Long dsExportedDate = (Long) getAppBean().getDsMeta().get("DS_DATE");
      if (integTask != null && integTask.modifiedTime > dsExportedDate) {
          Function integFunObj = FunctionsConfig.getFunction(integTask.newFunctionOperator);
          if (integFunObj != null) {
              functionName = integFunObj.getFullName();
          }
      }  
    }
    
    // Replaces the parent's first child with a new type-810 node that carries the possibly renamed
    // function and keeps child 1 of the original tree. This assumes functionTree is that first
    // child.
    CommonTree leftTree = new CommonTree(new CommonToken(810, functionName));
    leftTree.addChild(functionTree.getChild(1));
    CommonTree parentTree = functionTree.parent;
    parentTree.setChild(0, leftTree);
    
    CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33); // parameter of the function
    /*
     * Get the function details by its operator, then check the mandatory and
     * the rest of the arguments along with the given values
     */
    String functionOperId = DelugeFunctions.integrationFuncNameVsOper.getOrDefault(functionName.toLowerCase(), functionName);
    
    functionDetails = FunctionsConfig.getFunction(functionOperId);
    
    // Check if client allowed to use service
    String serviceName = functionDetails.getService().getName();
    // A function whose service is not allowed is reported as not found.
    if (!reference.getExternal().getAllowedServices().contains(serviceName)) {
        fileError("notAbleToFindFunc", functionName, functionTree.getLine());
    }
    List<Param> params = functionDetails.getParams() == null ? null
        : functionDetails.getParams().values().stream().collect(Collectors.toList());
    Param eachargDetail = null;
    String returnTypes = functionDetails.getReturnType().toUpperCase();
    // A return type such as "LIST<MAP>" is reported as plain "LIST".
    returnTypes = returnTypes.startsWith(listType) ? listType : returnTypes;// For List<Map>=List
    int totalArgs = params == null ? 0 : params.size();
    int compulArgs = functionDetails.getMandatoryParamSize();

    for (int argInd = 0; argInd < totalArgs; argInd++) {
      eachargDetail = params.get(argInd);
      argumentType = new ArrayList<>(Arrays.asList(eachargDetail.getDelugeType()));
      // String.valueOf on a list gives "[STRING, LIST]", and the substring drops the brackets to
      // leave "STRING, LIST". A parameter with several types therefore matches by contains()
      // below, not by equals().
      argsType.add(String.valueOf(argumentType).substring(1, argumentType.toString().length() - 1));
      
    }
    String[] arType = new String[argsType.size()];
    arType = argsType.toArray(arType); 
    // The layout is return type, total parameter count, mandatory count and per-parameter type
    // strings. Indexes 0 to 3 are read back below.
    functionDetail = new Object[] {returnTypes, totalArgs, compulArgs, arType};
    returnType = functionDetail[0].toString();
    int originalParamSize = (Integer) functionDetail[1];
    int givenParamSize = argumentsTree != null ? argumentsTree.getChildCount() : 0;
    
    boolean isExternalConnection = false;
    // The count reported here is the mandatory count, not the maximum that was exceeded.
    if (givenParamSize > originalParamSize) {
      fileError("numArgMismatch", new String[] { functionName, String.valueOf(compulArgs) }, functionTree.getLine(),
          new String[] { functionName, String.valueOf(compulArgs) },
          new String[] { functionName, String.valueOf(compulArgs) });
    } else if (originalParamSize > 0) {
      CommonTree argTree;
      
      String[] argTypes = (String[]) functionDetail[3];
      int compulsoryParamSize = (Integer) functionDetail[2];
      // Arguments are type-checked only when at least the mandatory count is given. Trailing
      // optional parameters that are left out are not checked.
      if (givenParamSize >= compulsoryParamSize && compulsoryParamSize >= 0) {
        /*
         * Compare each given argument with the function's argument type and
         * validate the connection arguments
         */
        for (int argInd = 0; argInd < givenParamSize; argInd++) {
          argTree = (CommonTree) argumentsTree.getChild(argInd);
          String dataType = validateExpression(argTree).getDataType(); 
          String expectedDataType = argTypes[argInd];
          eachargDetail = params.get(argInd);
					List<String> possibleParams = new ArrayList<>();
          // A mismatch is accepted when the parameter lists the actual type as possible. It is
          // also accepted when the actual type is OBJECT or RESPONSEOBJECT, or when a plain LIST
          // is given for a list-typed parameter.
          if (!dataType.equals(expectedDataType)) {
						if (expectedDataType.equals(DataTypes.DelugeType.OBJECT.getTypeAsString()) || expectedDataType.contains(dataType)) {
							possibleParams = Arrays.asList(eachargDetail.getPossibleDelugeTypes());
						}
						if (!possibleParams.contains(dataType)) {
							if (!dataType.equals(DataTypes.DelugeType.OBJECT.getTypeAsString())
									&& !dataType.equals(DataTypes.DelugeType.RESPONSEOBJECT.getTypeAsString())
									&& !(FunctionsUtil.isListDataType(expectedDataType) && dataType.equals(DataTypes.DelugeType.LIST.getTypeAsString()))
									) {
								fileError("misMatchParamType",
										new String[] { String.valueOf(argInd + 1), functionName, expectedDataType, dataType },
										functionTree.getLine(),
										new String[] { String.valueOf(argInd + 1), functionName, dataType, expectedDataType },
										new String[] { expectedDataType, String.valueOf(argInd + 1), functionName });
							}
						}
          }
          // Any connection parameter among the given arguments turns off the service's default
          // connection check at the end.
          if (eachargDetail.isConnection()) {
            isExternalConnection = true;
          }
          if (eachargDetail.isConnection()) {
            String connectionLinkName = argTree.getText();
            String connectionsDataType = validateExpression(argTree).getDataType();
            
            if (!connectionsDataType.equals("STRING") || argTree.getType() != 808
                && !connectionLinkName.equalsIgnoreCase("Bookings_RunTime_Connection")) { // STRING is connection value like
                                                      // "connection_1", CONNECTION is for getConnection("connection_1")

							if (!connectionsDataType.equals("CONNECTION") && validationRestrictionInterface != null
									&& !validationRestrictionInterface.isConnectionConstantAllowed(getAppBean())) {
								fileError("misMatchParamTypeInTask", new String[] { "connection", functionName,
										connectionsDataType, "CONNECTION LINKNAME" }, argTree.getLine());
							}

            }
            // Availability and existence are checked only for a literal string argument.
            // Expressions are checked by type alone.
            if (argTree.getType() == 808 && connectionsDataType.equals("STRING")) {
							connectionLinkName = ConstantsUtil.removeQuotes(argTree.getText());
							if (!getExternal().validateConnectionAvailability(getAppBean(), connectionLinkName,
									ConnectorStatementType.INTEGRATION_TASK)) {
								fileError("connectionError", connectionLinkName, argumentsTree.getLine());
							}
							try {
								getExternal().validateConnection(getAppBean(), connectionLinkName);
							} catch (PopulateException populateEx) {
								populateEx.setLineNumber(argumentsTree.getLine());
								throw populateEx;
							}
            }
          }  
        }
      } else if (givenParamSize < compulsoryParamSize && originalParamSize > 0) {
        /*
         * if the no of given args is less than compulsory args(not optional),then throw
         * no of args mismatch error
         */
        fileError("numArgMismatch", new String[] { functionName, String.valueOf(compulsoryParamSize) }, functionTree.getLine(),
            new String[] { functionName, String.valueOf(compulsoryParamSize) },
            new String[] { functionName, String.valueOf(compulsoryParamSize) });
      }
    }
    // The check is skipped when no connection argument was passed, when the service names no
    // connection, or when its connection is in the not-used list. Underscores become "--" before
    // lookup, so "a_b" is looked up as "a--b". A failure is filed under the exception's own
    // message key.
    if(!isExternalConnection){
    	String connectionname = FunctionsConfig.getFunction(functionName).getService().getValueFromMap("connectionname");
    		List<String> notUsedConnectionsList = DelugeFunctionUtil.getNotUsedInternalConnections();
		    if(connectionname!=null && !connectionname.isEmpty() && !notUsedConnectionsList.contains(connectionname)) {
		    		try {
		    			reference.getConnection().validateSystemConnection(connectionname.replace("_", "--"),  getExternal(), getAppBean());
		    		}catch(PopulateException populateEx) {
		    		    fileError(populateEx.getMessageKey(), connectionname, functionTree.getLine());
		    		}
		      }		    
    }
    return returnType;
  }
	
	private WorkFlowSymbolTable validateFuncSign(CommonTree functionTree, boolean isUpdate) throws Exception {
		String functionName = functionTree.getText();
		String nameSpace = null;
		// Used when the signature has no return type node.
		String returnType = "VOID"; // is it ok or should be STRING
		Hashtable<String, Object> functionDetails = new Hashtable<>();

		// Validate the function signature.
		CommonTree nameSpaceTree = (CommonTree) functionTree.getFirstChildWithType(37);
		if (nameSpaceTree != null) {
			nameSpace = nameSpaceTree.getChild(0).getText();
			functionDetails.put("nameSpace", nameSpace);
		}
		String completeFuncName = nameSpace != null ? nameSpace + "." + functionName : functionName;
		// The duplicate check is skipped on update and for functions still in lazy load.
		if (!isUpdate && getAppBean().hasFunction(functionName, nameSpace) && !getAppBean().isFuncInLazyLoad(completeFuncName)) {
			fileError("userFuncAlreadyExist", functionTree.getLine());
		}

		WorkFlowSymbolTable wfSymTable = new WorkFlowSymbolTable(functionName, Boolean.TRUE);
		wfSymTable.setWorkFlowName(functionName);
		wfSymTable.setNameSpace(nameSpace);

		CommonTree paramTree = (CommonTree) functionTree.getFirstChildWithType(35);
		Hashtable<Integer, String> paramDetails = null;
		if (paramTree != null) {
			paramDetails = addParameters(paramTree, wfSymTable);
			functionDetails.put("params", paramDetails);
		}
		CommonTree returnTypeTree = (CommonTree) functionTree.getFirstChildWithType(38);
		if (returnTypeTree != null) {
			// The type name is uppercased before lookup. An unknown type files invReturnType.
			returnType = BuiltInFunctions.getDelugeReturnType(returnTypeTree.getChild(0).getText().toUpperCase());
			if (returnType == null) {
				fileError("invReturnType", functionTree.getLine());
			}
		}
		wfSymTable.setReturnType(returnType);
		functionDetails.put("appLinkName", getAppBean().getAppLinkName());
		functionDetails.put("functionName", functionName);
		functionDetails.put("returnType", returnType);
		getAppBean().addFunction(functionDetails);
		return wfSymTable;
	}

	private Hashtable<Integer, String> addParameters(CommonTree paramsTree, WorkFlowSymbolTable wfSymTable)
			throws Exception {
		// Get the param name, param type and add to the symbol table
		String paramName = null;
		String paramType = null;
		boolean isNViewVariable = false;
		Hashtable<Integer, String> paramDetails = new Hashtable<>();
		for (int paramInd = 0; paramInd < paramsTree.getChildCount(); paramInd++) {
			// Each parameter starts as a form-typed variable. Built-in argument types clear the
			// flag, and any other type must name a form in the app.
			isNViewVariable = true;
			CommonTree paramTree = (CommonTree) paramsTree.getChild(paramInd);
			// Untyped parameters take STRING.
			paramType = "STRING"; // parameters without a type default to STRING
			if (paramTree.getType() == 36) {
				paramType = paramTree.getChild(0).getText();
				paramName = paramTree.getChild(1).getText();
			} else {
				paramName = paramTree.getText();
			}
			String delugeParamType = paramType;
			if (BuiltInFunctions.isUserDefinedArgType(paramType)) {
				delugeParamType = BuiltInFunctions.getDelugeArgType(paramType);
				isNViewVariable = false;
			} else if (!getAppBean().hasForm(delugeParamType)) {
				fileError("formNotExistInApp", delugeParamType, paramTree.getLine());
			}
			// Keyed by zero-based position, which matches the sequence number set on the variable.
			paramDetails.put(paramInd, delugeParamType);

			VariableDataType varType = VariableDataType.getInstance(delugeParamType, isNViewVariable);
			varType.setSeqNo(paramInd);
			if (isNViewVariable) {
				// Only form-typed variables get the form's NView attached.
				varType.setRefNView(getAppBean().getNView(delugeParamType));
			}
			wfSymTable.addVariable(paramName, varType);
		}
		return paramDetails;
	}
}
