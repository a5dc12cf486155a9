/*
 * Literal constant node that keeps the constant's source text and asks the expression engine to
 * turn it into a value or a result class. The value is produced lazily on the first execute and
 * cached in transient fields. Equality and hashing use only the text and the range.
 */
package com.zoho.deluge.v2.core.expression;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.engine.expression.ExpressionEngine;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class ConstantExpression implements DelugeExpression {
	
	protected String scriptConstantString;
	
	/**
	 * These fields are transient, so Java serialization skips them: after deserialization the flag
	 * reads false and the value is recomputed on the next execute.
	 */
	private transient boolean isValueSet = false;
	private transient DelugeObject value;
	
	protected Range range;
	
	public ConstantExpression(String scriptConstantString, Range range) {
		this.scriptConstantString = scriptConstantString;
		this.range = range;
	}
	
	@Override
	public Range getRange() {
		return range;
	}
	
	@Override
	public DelugeObject execute(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
		try {
			return getValue(engineSet.getExpressionEngine());
		} catch (SuperDelugeException ex) {
			if(ex.getRange() == null) {
				ex.setRange(range);
			}
			ex.setLineNumber(range.getStartLine());
			throw ex;
		}
	}
	
	private DelugeObject getValue(ExpressionEngine ee) {
		// The flag, not a null check on value, marks the cache, so a null from the engine is
		// cached too. Only the engine passed to the first call is used; later calls return that
		// value whatever engine they receive.
		if(!isValueSet) {
			value = ee.getConstantValue(scriptConstantString);
			isValueSet = true;
		}
		return value;
	}

	@Override
	public Set<@NonNull Class<? extends DelugeObject>> validateExpression(
			@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, @NonNull ValidationDetails vd) {
		try {
			Set<Class<? extends DelugeObject>> returnDatatypes = new HashSet<>();
			// Validation does not touch the cache; it asks the engine only for the constant's
			// class.
			Class<? extends DelugeObject> returnDatatype = statementFactory.getEngineSet().getExpressionEngine().getConstantValueReturnType(scriptConstantString);
			returnDatatypes.add(returnDatatype);
			return returnDatatypes;
		} catch (SuperDelugeException ex) {
			if(ex.getRange() == null) {
				ex.setRange(range);
			}
			ex.setLineNumber(range.getStartLine());
			throw ex;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		ConstantExpression that = (ConstantExpression) obj;
		// Two constants with the same text at different ranges are unequal, and the cached value
		// plays no part.
		return scriptConstantString.equals(that.scriptConstantString) && range.equals(that.range);
	}
	
	@Override
	public int hashCode() {
		int result = scriptConstantString.hashCode();
		result = 31 * result + range.hashCode();
		return result;
	}
	
	public String getScriptConstantString() {
		return scriptConstantString;
	}
	
	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visitConstantExpression(this);
	}
	
	@Override
	public DelugeExpression accept(ASTTransformer transformer) {
		return transformer.transformConstantExpression(this);
	}
}
