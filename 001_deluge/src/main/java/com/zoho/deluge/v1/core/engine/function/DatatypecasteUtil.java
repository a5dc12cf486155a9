/*
 * Converts the runtime arguments of a function call to the parameter types declared by its
 * FunctionDetail. typecastFunctionDetailArguments walks the arguments by position and passes
 * through any value whose type already matches a declared type name. Any other value goes to
 * typecastValue, which asks the ExecutionReferencer's expression evaluator to cast it to each
 * declared type in turn.
 */
package com.zoho.deluge.v1.core.engine.function;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.execute.EvalFunction;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.exceptions.messages.FunctionException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatatypecasteUtil {
	 public static final Logger LOGGER = Logger.getLogger(EvalFunction.class.getName());
	public static List<Object> typecastFunctionDetailArguments(FunctionDetail functionDetail, List<Object> args,
			DatatypeFactory datatypeFactory, int lineNumber, boolean isApplied,
			ExecutionReferencer executionReferencer) throws Exception {
		ParamDetails[] paramDetails = functionDetail.getArgumentDetails();
		List<Object> typecastedArgs = new TSArrayList();
		// Each argument is matched to getArgumentDetails by position, so the detail array needs at
		// least as many entries as args, or the lookup goes out of bounds. Results keep the
		// argument order.
		for (int argIndex = 0; argIndex < args.size(); argIndex++) {

			Object arg = args.get(argIndex);
			com.zoho.deluge.DataTypes.DelugeType argDatatype = com.zoho.deluge.DataTypes.DelugeType.getDataType(arg);
			List<String> paramDatatypes = paramDetails[argIndex].getType();
			boolean typecastNeeded = true;

			for (int i = 0; i < paramDatatypes.size(); i++) {
				// Type names compare case-insensitively, and a declared type of object accepts any
				// value unchanged.
				if (argDatatype.getTypeAsString().equalsIgnoreCase(paramDatatypes.get(i))
						|| paramDatatypes.get(i).equalsIgnoreCase("object")) {
					typecastedArgs.add(arg);
					typecastNeeded = false;
					break;
				}
			}

			if (typecastNeeded) {
				try {
					Object typecastedArg = typecastValue(arg, datatypeFactory, paramDatatypes, argIndex,
							lineNumber, executionReferencer);
					typecastedArgs.add(typecastedArg);
				} catch (Exception e) {
					// Any cast failure is replaced by an argument type mismatch naming the
					// function's full name and the zero-based argument index. The original
					// exception is not attached.
					throw new FunctionException(
							FunctionException.CommonFunctionExceptionMessages.ARGUMENT_TYPE_MISMATCHES,
							new String[] { "service-custom", functionDetail.getFunctionIdenttifier().getFullName(),
									String.valueOf(argIndex) },
							lineNumber);
				}
			}
		}

		return typecastedArgs;
	}

	// Tries each allowed parameter type in order; rethrows the failure of the last one
	public static Object typecastValue(Object arg, DatatypeFactory datatypeFactory, List<String> paramDatatypes,
			int argIndex, int lineNumber, ExecutionReferencer executionReferencer) {
		// Failures on earlier types are discarded without logging. An empty type list skips the
		// loop entirely, so the method logs the message below and returns null, and the caller
		// then adds that null as the argument.
		for (int i = 0; i < paramDatatypes.size(); i++) {
			try {
				return executionReferencer.getExprEvaluator().typeCast(arg,
						DataTypes.DelugeType.fromStringType(paramDatatypes.get(i)));
			} catch (Exception ex) {
				if (i == paramDatatypes.size() - 1) {
					throw ex;
				}
			}
		}
		LOGGER.log(Level.SEVERE, "---should never enter here---");
		return null;
	}

}
