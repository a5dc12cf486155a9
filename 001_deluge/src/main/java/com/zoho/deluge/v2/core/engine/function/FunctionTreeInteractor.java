/*
 * Each accessor returns null whatever its input, so callers get no expression-generator details or
 * function names.
 */
package com.zoho.deluge.v2.core.engine.function;

import com.zoho.deluge.generator.ExpressionGenerator;

import java.util.HashMap;

public class FunctionTreeInteractor<T> {

  public HashMap<String, Object> getExpressionGeneratorDetails(ExpressionGenerator expressionGenerator) {
    return null;
  }

  public String getFunctionFullName() {
    return null;
  }
  public String getFunctionName() {
    return null;
  }
}
