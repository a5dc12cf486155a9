/*
 * Wraps a function call used as a standalone statement. Execution passes back whatever the call
 * expression yields, and validation marks the expression with setNoReturn before delegating to it,
 * so the expression's type set becomes the statement's.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.expression.FunctionExpression;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;

public class FunctionCallStatement implements DelugeStatement{

	protected FunctionExpression valueExpression;
	protected Range range;

	public FunctionCallStatement(FunctionExpression valueExpression, Range range) {
		this.valueExpression = valueExpression;
		this.range = range;
	}

	@Override
	public Range getRange() {
		return range;
	}

	@Override
	public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet)  {
		return valueExpression.execute(executionDetails,engineSet);
	}

	@Override
	public Set<Class<? extends DelugeObject>> validateExpression(ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, ValidationDetails vd) {
		// The flag is set before the expression validates itself, so its validation runs with the
		// flag already in place.
		valueExpression.setNoReturn();
		Set<Class<? extends DelugeObject>> returnClass = valueExpression.validateExpression(statementFactory,vd);
		return returnClass;
	}

	/**
	 * Exposes the wrapped call, for example to visitors and transformers that inspect or rebuild
	 * this statement.
	 */
	public FunctionExpression getValueExpression(){
		return valueExpression;
	}

	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visitFunctionCallStatement(this);
	}

	@Override
	public DelugeStatement accept(ASTTransformer transformer) {
		return transformer.transformFunctionCallStatement(this);
	}

}
