/*
 * Wraps one parsed function call (package, name, argument list, applied and task flags, source
 * line) and serves it at three stages: validation derives each argument's data types, execution
 * evaluates the arguments to values, and expression generation fills a placeholder map with
 * "<FUNCTION>", "<APPLIEDVAR>" and "<PARAMETERS>" entries. The untyped referencer is cast to a
 * different interface at each stage. The inner ArgumentsInteractor owns the argument list and, for
 * applied calls, treats argument 0 as the applied variable apart from the parameters.
 * setFunctionIdentifier must run before getExpressionGeneratorDetails, which looks up function
 * details by that identifier.
 */
package com.zoho.deluge.v1.core.engine.function;

import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.ArithmeticExpression;
import com.zoho.deluge.execute.expression.CriteriaExpression;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.livedata.SpecialVariableFactory;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class FunctionTreeInteractor<T> {

	/**
	 * Used only to log failures while resolving connection service ids.
	 */
	private static Logger logger = Logger.getLogger(FunctionTreeInteractor.class.getName());

	/**
	 * Cast to DelugeReferencer for validation and generation and to ExecutionReferencer for
	 * evaluation, so it must implement whichever interface the called method needs.
	 */
	private Object referencer;
	FunctionTreeInteractor<T>.ArgumentsInteractor argumentsInteractor = null;
	private Boolean isApplied = null;
	String packageName = null;
	String functionName = null;
	private Boolean isTask = null;
	private String packagePrefixes = null;
	private int lineNumber = -1;
	/**
	 * Set from outside after construction; getExpressionGeneratorDetails reads it to fetch the
	 * FunctionDetail.
	 */
	FunctionIdentifier functionIdentifier;

	public FunctionTreeInteractor(Object referencer, String packageName, String functionName, List<T> arguments, Boolean isApplied, Boolean isTask, int lineNumber) {
		this.referencer = referencer;
		this.packageName = packageName;
		this.functionName = functionName;
		this.isApplied = isApplied;
		this.isTask = isTask;
		this.lineNumber = lineNumber;
		// Built last because the ArgumentsInteractor constructor reads isApplied; a null argument
		// list becomes an empty one.
		this.argumentsInteractor = new ArgumentsInteractor(Objects.requireNonNullElseGet(arguments, ArrayList::new));
	}

	public String getPackageName() {
		return packageName;
	}

	public boolean isAppliedFunction() {
		return isApplied;
	}

	/**
	 * Casts to CommonTree, so it works only when the arguments are parse trees.
	 */
	public CommonTree getArgument(int i) {
		return (CommonTree) argumentsInteractor.arguments.get(i);
	}

	public Integer getArgumentsSize() {
		return argumentsInteractor.arguments != null ? argumentsInteractor.arguments.size(): null;
	}

	public Object getArguments() {
		return argumentsInteractor.arguments;
	}

	public boolean isTask() {
		return isTask;
	}

	public String getFunctionFullName() {
		// For package "pkg" and function "fn" this gives "pkg.fn"; with a null package it gives
		// "fn".
		return packageName == null ? functionName: packageName + "." + functionName;
	}

	public String getFunctionName() {
		return functionName;
	}

	public int getLine() {
		return lineNumber;
	}

	public FunctionIdentifier getFunctionIdentifier() {
		return functionIdentifier;
	}

	public void setFunctionIdentifier(FunctionIdentifier functionIdentifier) {
		this.functionIdentifier = functionIdentifier;
	}

	/**
	 * Yields one type list per CommonTree argument in order; any other argument is skipped, so the
	 * result can be shorter than the argument list.
	 */
	@SuppressWarnings("deprecation")
	public List<List<String>> getArgumentDatatypes() throws Exception {

		List<List<String>> argTypes = new ArrayList<>();
		// Only the first special variable met must be modifiable; later ones are not checked for
		// that.
		boolean isFirstVariable = true;
		boolean isSpecialVariable;

		List<T> commonTrees = argumentsInteractor.arguments;
		for (Object argumentTree : commonTrees) {

			isSpecialVariable = false;

			if (argumentTree instanceof CommonTree) {

				CommonTree commonTree = (CommonTree) argumentTree;

				// A type-31 tree whose first child is THIS or THISAPP and whose second child's
				// first child starts with VARIABLES is looked up as a special variable; any other
				// type-31 tree is narrowed to its first child before validation.
				if (commonTree.getType() == 31) {
					if (!(commonTree.getChild(0).getText().equalsIgnoreCase("THIS") || commonTree.getChild(0).getText().equalsIgnoreCase("THISAPP")) || !commonTree.getChild(1).getChild(0).getText().toUpperCase().startsWith("VARIABLES")) {
						commonTree = (CommonTree) commonTree.getChild(0);
					} else {

						String groupName = "$default";
						int variableIndex = 1;
						// "VARIABLES.grp.count" splits into three parts, giving group "grp" and
						// name "count"; "VARIABLES.count" splits into two, keeping "$default" and
						// name "count".
						String[] data = commonTree.getChild(1).getChild(0).getText().split("\\.");

						if (data.length == 3) {
							groupName = data[variableIndex];
							variableIndex++;
						}

						String variableName = data[variableIndex];
						String type = commonTree.getChild(0).getText().equalsIgnoreCase("THIS") ? "THIS.VARIABLES" : "THISAPP.VARIABLES";
						SpecialVariableFactory factory = ((DelugeReferencer) getReferencer()).getSpecialVariableFactory();
						String variableType = type.equalsIgnoreCase("THIS.VARIABLES") ? "Global Variable" : "Application Variable";

						if (!factory.hasSpecialVariable(type, groupName, variableName)) {

							//Variable not exists
							boolean isDefaultGroup = "$default".equals(groupName);
							boolean isGroupExists = factory.hasGroup(groupName);
							// Picks the message from the default group, a missing group, or an
							// existing group that lacks the variable, and reports it at the tree's
							// line.
							String messageKey = isDefaultGroup ? "specialVariableNotExistsError" : !isGroupExists ? "specialVariableGroupNotExistsError" : "specialVariableGroupExistsAndVariableNotExistsError";
							throw new PopulateException(messageKey, new String[] { variableType, variableName, groupName }, commonTree.getLine());

						}

						SpecialVariable variable = factory.getSpecialVariable(type, groupName, variableName);

						if (isFirstVariable && !variable.isModifiable()) {

							//Variable permission denied
							throw new PopulateException("specialVariableModificationDeniedVariableLevelError", new String[] { variableType, variableName }, commonTree.getLine());

						}

						isFirstVariable = false;
						isSpecialVariable = true;
						// A special variable contributes a one-element list holding its display
						// type.
						argTypes.add(List.of(variable.getSpecialDatatType().getDisplayType()));
					}
				}

				if (!isSpecialVariable) {
					// All other trees go to the referencer's expression validator.
					argTypes.add(((DelugeReferencer) referencer).getExpValidator().validateExpression(commonTree).getDataTypeList());
				}

			}
		}

		return argTypes;
	}

	@SuppressWarnings("deprecation")
	public List<Object> getArgumentValues(ExecutionContext executionContext) {

		// A null list yields zero arguments and an empty result.
		int argCount = argumentsInteractor.arguments != null ? argumentsInteractor.arguments.size(): 0, argInd;
		Object val, arg;
		List<Object> args = new TSArrayList();

		for (argInd = 0; argInd < argCount; argInd++) {
			arg = argumentsInteractor.arguments.get(argInd);
			// Parse trees go to the referencer's evaluator and ignore the context; expression
			// objects evaluate against the given context.
			if (arg instanceof CommonTree) {
				val = ((ExecutionReferencer) referencer).getExprEvaluator().evaluateExpression((CommonTree)arg);
			} else {
				val = ((DelugeExpression) arg).evaluate(executionContext);
			}
			args.add(val);
		}

		return args;
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getExpressionGeneratorDetails(ExpressionGenerator expressionGenerator, CommonTree functionTree) {
		HashMap<String, Object> functionExpressionData = new HashMap<>();
		FunctionDetail functionDetails = ((DelugeReferencer) getReferencer()).getFunctionEngine().getFunctionDetails(getFunctionIdentifier());
		// If the meta template matches the full name ignoring case, the name as written wins:
		// template "PKG.FN" with name "pkg.fn" puts "pkg.fn".
		functionExpressionData.put("<FUNCTION>", functionDetails.getFunctionMetaTemplate().equalsIgnoreCase(getFunctionFullName()) ? getFunctionFullName() : functionDetails.getFunctionMetaTemplate());
		if (argumentsInteractor != null) {
			argumentsInteractor.fillExpressionString(expressionGenerator, functionDetails, functionExpressionData);
		}
		return functionExpressionData;
	}

	@Deprecated
	public Object getReferencer() {
		return this.referencer;
	}

	@SuppressWarnings("javadoc")
	class ArgumentsInteractor {

		private List<T> arguments = null;
		/**
		 * Decided once in the constructor from argument 0.
		 */
		boolean isBracketNeededForAppliedVariable = false;

		ArgumentsInteractor(List<T> arguments) {
			this.arguments = arguments;
			// For an applied call, argument 0 must exist, because it is inspected here.
			if (isApplied && isBracketNeededForAppliedVariable(arguments.get(0))) {
				isBracketNeededForAppliedVariable = true;
			}
		}

		public void fillExpressionString(ExpressionGenerator expressionGenerator, FunctionDetail functionDetails, @SuppressWarnings("rawtypes") Map functionExpressionData) {

			int i=0;
			// The applied variable takes argument 0, so the parameters start at 1, yet
			// paramDetails is still indexed by the argument position i.
			if (fillAppliedVariableDetails(expressionGenerator, functionExpressionData)) {
				i++;
			}

			ParamDetails[] paramDetails = functionDetails.getArgumentDetails();
			String completeArgStr = "", argumentString;
			CommonTree argTree;
			ParamDetails eachParamDetails;

			for (; i < arguments.size(); i++) {

				int paramIndex = (i < arguments.size()) ? i: (arguments.size() - 1);
				argTree = (CommonTree)arguments.get(i);
				argumentString = expressionGenerator.getExpressionString(argTree);

				if (i == paramIndex && paramIndex < paramDetails.length) {
					eachParamDetails = paramDetails[i];
					// A CONNECTION parameter's literal, stripped of quotes, is resolved to a
					// service id and recorded in the symbol table; on failure the error is logged
					// and the original text stays, otherwise id 42 becomes "-|-42-|-".
					if (eachParamDetails.getParamType() != null && eachParamDetails.getParamType().equals("CONNECTION")) {
						Long connectedServiceId = null;
						try {
							connectedServiceId = ((DelugeReferencer)getReferencer()).getConnectionInterface().getConnectionServiceId(expressionGenerator.getAppBean(), argumentString.replace("\"", ""));
							((DelugeReferencer)getReferencer()).getWfSymTable().addFunctionConnectionMappingDetails(connectedServiceId, true, false);
						} catch (Exception e) {
							logger.log(Level.SEVERE, "[ExpressionGenerator][Connection Id][Replacement]", e);
						}
						if(connectedServiceId != null) {
							argumentString = "-|-"+connectedServiceId+"-|-";
						}
					}
				}

				completeArgStr = expressionGenerator.appendString(completeArgStr, argumentString);

				// A comma goes after every argument but the last, so arguments a, b, c give
				// "a,b,c".
				if (i < arguments.size()-1) {
					completeArgStr = expressionGenerator.appendString(completeArgStr, ",");
				}
			}

			// Left out when nothing was appended, as for an applied call with no further
			// arguments.
			if (!completeArgStr.isEmpty()) {
				functionExpressionData.put("<PARAMETERS>", completeArgStr);
			}
		}

		@SuppressWarnings("unchecked")
		public boolean fillAppliedVariableDetails(ExpressionGenerator expressionGenerator, @SuppressWarnings("rawtypes") Map functionExpressionData) {
			// Returns true only when argument 0 was used, telling the caller to skip it.
			if (isApplied) {
				String expString = expressionGenerator.getExpressionString((CommonTree)arguments.get(0));
				if (isBracketNeededForAppliedVariable) {
					expString = expressionGenerator.encloseWithBracket(expString, true);
				}
				functionExpressionData.put("<APPLIEDVAR>", expString);
				return true;
			}
			return false;
		}

		public boolean isBracketNeededForAppliedVariable(Object argument) {
			if (argument instanceof CommonTree) {
				CommonTree arg = (CommonTree) argument;
				// A tree needs brackets if it has two children and the first is not THIS or
				// THISAPP, or if it has one child and type 754; an expression object needs them if
				// it is arithmetic or a unary criteria.
				return (arg.getChildCount() == 2 && !(arg.getChild(0).getText().equalsIgnoreCase("THIS") || arg.getChild(0).getText().equalsIgnoreCase("THISAPP"))) || (arg.getChildCount() == 1 && arg.getType() == 754); 
			} else {
				DelugeExpression arg = (DelugeExpression) argument;
				return arg instanceof ArithmeticExpression || (arg instanceof CriteriaExpression && ((CriteriaExpression)arg).getCriteriaType().equals(CriteriaExpression.CriteriaType.UNARY));
			}
		}
	}
}
