/*
 * Binds one declared function parameter into the expression engine. An optional type name is
 * resolved to a Deluge datatype class, and the incoming argument is converted to it. The
 * variable's allowed type set and its value are then stored under the parameter's name.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.FunctionException;
import com.zoho.deluge.v2.core.object.datatype.DatatypeEngine;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class Parameter {
	protected String paramName;
	protected @Nullable String parameterType;

	public Parameter(String paramName, @Nullable String parameterType) {
		this.paramName = paramName;
		this.parameterType = parameterType;
	}

	/**
	 * A typed parameter registers exactly its resolved class, while an untyped one registers
	 * DelugeObject, so any value is accepted. Any conversion failure surfaces as a
	 * datatype-mismatch error naming the parameter and the expected class.
	 */
	public void execute(Object argumentValue, EngineSet engineSet) {
		Set<Class<? extends DelugeObject>> parameterTypeSet = new HashSet<>();

		if (parameterType != null) {
			Class<? extends DelugeObject> paramType = DatatypeEngine.getDelugeDataType(parameterType);
			try {
				argumentValue = DatatypeEngine.typecast(argumentValue, paramType);
			} catch (Exception ex) {
				throw new FunctionException(FunctionException.Type.PARAMETER_DATATYPE_MISMATCH, paramName, new Class[] { paramType});
			}
			parameterTypeSet.add(paramType);
		} else {
			parameterTypeSet.add(DelugeObject.class);
		}

		engineSet.getExpressionEngine().setVariableReturnType(new String[] { paramName }, parameterTypeSet);
		engineSet.getExpressionEngine().setVariableValue(new String[] { paramName }, (DelugeObject) argumentValue);
	}

	public @Nullable String getParameterType() {
		return parameterType;
	}

}
