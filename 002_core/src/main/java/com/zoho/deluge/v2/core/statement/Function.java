/*
 * Holds one script function, with its return type, parameters and statement body, and both
 * validates and runs it. validate records the function's name, package, parameters and return type
 * in the validation details, rejects repeated parameter names, validates the body, and requires a
 * return when the declared type isn't void. execute binds each argument to its parameter by
 * position and runs the body. A ReturnException is turned into the function's result after its
 * value is cast to the declared type.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.ExecutionStatus;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.FunctionException;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.flow.ReturnException;
import com.zoho.deluge.v2.core.object.DelugeVoid;
import com.zoho.deluge.v2.core.object.datatype.DatatypeEngine;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(value = NonNull.class)
public class Function {

	public static final Logger LOGGER = Logger.getLogger(Function.class.getName());
	protected StatementBlock statements;
	protected Class<? extends DelugeObject> returnDatatype;
	/**
	 * The order matters, because execute binds the argument array to these parameters by position.
	 */
	protected Parameter parameters [];
	protected @Nullable String packageName;
	protected String functionName;

	public Function(Class<? extends DelugeObject> returnDatatype, @Nullable String packageName, String functionName, Parameter[] parameters, StatementBlock statementBlock){
		this.returnDatatype = returnDatatype;
		this.packageName = packageName;
		this.functionName = functionName;
		statements = statementBlock;
		this.parameters=parameters;
	}

	public @Nullable String getPackageName(){
		return packageName;
	}

	public String getName(){
		return functionName;
	}

	/**
	 * Builds a new name-to-type map on each call; if two parameters shared a name, the later type
	 * would overwrite the earlier, which validate rejects before calling this.
	 */
	public Map<String, String> getParameters() {
		Map<String, String> parameterMaps = new HashMap<String, String>();
		for(Parameter parameter : parameters) {
			parameterMaps.put(parameter.paramName, parameter.parameterType);
		}
		return parameterMaps;
	}

	public void validate(ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, ValidationDetails validationDetails) {
		validationDetails.setReturnType(returnDatatype);
		validationDetails.setPackageName(packageName);
		validationDetails.setFunctionName(functionName);
		Set<String> paramNames = new HashSet<>();
	    for(Parameter parameter : parameters) {
	        if(!paramNames.add(parameter.paramName)) {
	            throw new FunctionException(FunctionException.Type.DUPLICATE_PARAM_NAME, new Object[]{parameter.paramName});
	        }
	    }
	    validationDetails.setParameters(this.getParameters());
		statements.validateExpression(statementFactory, validationDetails);
		// Whether a return exists is carried over only on the block's first validation pass; on
		// later passes the missing-return check below is skipped as well.
		if(statements.isFirstTime() && statements.isReturnExists()) {
			validationDetails.setReturnExists(true);
		}
		// For example, a function declared to return text whose body has no return statement fails
		// with MISSING_RETURN, while a void function passes.
		if(statements.isFirstTime() && !returnDatatype.equals(DelugeVoid.class) && !validationDetails.isReturnExists()) {
			throw new FunctionException(FunctionException.Type.MISSING_RETURN);
		}

	}

	public DelugeObject execute(Object[] arguments,ExecutionDetails executionDetails, EngineSet engineSet)  {
		// The recorded name is qualified with the package when one is set, such as pkg.fn, and is
		// otherwise just fn.
		executionDetails.setFunctionName(packageName == null ? functionName : packageName+"."+functionName);
		int index = 0;
		// Arity is checked before any parameter is bound, so a mismatch leaves no partial
		// bindings; the error reports the expected count.
		if(arguments.length != parameters.length) {
			throw new FunctionException(FunctionException.Type.ARGUMENT_VALUES_COUNT_MISMATCH, new Object[]{parameters.length});
		}
		for(Parameter parameter : parameters) {
			parameter.execute(arguments[index++], engineSet);
		}
		try {
			statements.execute(executionDetails, engineSet);
			executionDetails.setStatus(ExecutionStatus.SUCCESS);
			// A body that runs to its end, or a bare return, yields null with status SUCCESS. A
			// returned value is cast to the declared type and recorded as the return value, and a
			// failed cast becomes RETURN_TYPE_MISMATCH.
			return null;
		}
		catch(ReturnException re) {
			if(!re.hasReturnValue()){
				executionDetails.setStatus(ExecutionStatus.SUCCESS);
				return null;
			}
			try {
				// Any exception from the cast, of whatever kind, becomes RETURN_TYPE_MISMATCH
				// without its cause attached.
				DelugeObject returnValue = DatatypeEngine.typecast(re.getReturnValue(), returnDatatype);
				executionDetails.setReturnValue(returnValue);
				return returnValue;
			}
			catch(Exception ex) {
				throw new FunctionException(FunctionException.Type.RETURN_TYPE_MISMATCH);
			}
		}
		catch(SuperDelugeException e) {
			// Script exceptions from the body are recorded on the execution details and rethrown
			// as they are. A FunctionException thrown by the return cast above is raised inside a
			// sibling catch, so it is not recorded here.
			executionDetails.setException(e);
			throw e;
		} catch(Exception ex) {
			// Any other failure is wrapped in FUNCTION_EXECUTION_ERROR with the function name, and
			// the original exception is kept as its cause.
			FunctionException functionExecutionException = new FunctionException(FunctionException.Type.FUNCTION_EXECUTION_ERROR, new Object[]{functionName});
			functionExecutionException.initCause(ex);
			executionDetails.setException(functionExecutionException);
			throw functionExecutionException;
		}
	}

	public StatementBlock getStatements() {
		return statements;
	}

	public Class<? extends DelugeObject> getReturnDatatype() {
		return returnDatatype;
	}

	public Parameter[] getParameterArray() {
		return parameters;
	}
}
