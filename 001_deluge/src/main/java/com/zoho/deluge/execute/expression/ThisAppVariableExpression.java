/*
 * Keeps the second and third tokens of a multi-part reference. When evaluated, it passes itself
 * with the symbol table and referencer to the external getThisAppData call, which can read the
 * tokens back through the getters.
 */
package com.zoho.deluge.execute.expression;

import com.zoho.deluge.execute.ExecutionReferencer;

public class ThisAppVariableExpression extends DelugeExpressionImpl {

  private final String secondToken;
  private final String thirdToken;

  public ThisAppVariableExpression(int lineNo, String secondToken, String thirdToken) {
    super(lineNo);
    this.secondToken = secondToken;
    this.thirdToken = thirdToken;
  }

  @Override
  public Object evaluate(ExecutionContext executionContext) {
    ExecutionReferencer executionReferencer = executionContext.getReference();
    return executionReferencer.getExternal().getThisAppData(executionReferencer.getSymbolTable(), this, executionReferencer);
  }

  public String getSecondToken() {
    return secondToken;
  }

  public String getThirdToken() {
    return thirdToken;
  }

}
