/*
 * Builds a key–value pair from two expressions, evaluating the key first and the value second and
 * wrapping both results in a KeyValueObject. Validation checks both sides and reports
 * KeyValueObject as the single result type. Unlike its sibling nodes it adds no range or line
 * information to exceptions, so failures from either side propagate as raised.
 */
package com.zoho.deluge.v2.core.expression;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.object.KeyValueObject;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class KeyValuePairExpression implements DelugeExpression {

  /**
   * The fields are protected and non-final, so subclasses in the package can replace either side
   * after construction.
   */
  protected DelugeExpression keyExpr;
  protected DelugeExpression valueExpr;
  protected Range range;

  public KeyValuePairExpression(DelugeExpression keyExpr, DelugeExpression valueExpr, Range range) {
    this.keyExpr = keyExpr;
    this.valueExpr = valueExpr;
    this.range = range;
  }

  @Override
  public Range getRange() {
    return range;
  }

  @Override
  public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet) {
    // The key is evaluated before the value; if the key throws, the value expression is never run.
    DelugeObject key = keyExpr.execute(executionDetails, engineSet);
    DelugeObject value = valueExpr.execute(executionDetails, engineSet);
    return new KeyValueObject(key, value);
  }

  @Override
  public Set<Class<? extends DelugeObject>> validateExpression(ExpressionFactory<ParserRuleContext,DelugeExpression> statementFactory,ValidationDetails vd){
    // Both sides are validated for their errors only; the node's result is a KeyValueObject.
    keyExpr.validateExpression(statementFactory, vd);
    valueExpr.validateExpression(statementFactory, vd);
    // Copied into a HashSet because Set.of returns an immutable set, so callers get a set they can
    // modify.
    return new HashSet<>(Set.of(KeyValueObject.class));
  }

  public DelugeExpression getKeyExpr() {
    return keyExpr;
  }

  public DelugeExpression getValueExpr() {
    return valueExpr;
  }

  @Override
  public void accept(ASTVisitor visitor) {
    visitor.visitKeyValuePairExpression(this);
  }

  @Override
  public DelugeExpression accept(ASTTransformer transformer) {
    return transformer.transformKeyValuePairExpression(this);
  }

}
