/*
 * Resolves a plain variable by looking up its source text through ExpressionUtil.getVariableValue
 * against the current execution referencer.
 */
package com.zoho.deluge.execute.expression;

public class VariableExpression extends NoChildExpression {

  public VariableExpression(int lineNumber, String text) {
    super(lineNumber, text);
  }
  
  protected VariableExpression() {
    
  }
  
  @Override
  public Object evaluate(ExecutionContext executionContext) {
    return ExpressionUtil.getVariableValue(getText(), executionContext.getReference());
  }
}
