/*
 * Runs an assignment by evaluating the right-hand side, storing the value, and then handing
 * control to the parent's execute step. A list or map that comes straight from an existing
 * variable is copied first. Two paths do the same work: execute works from the statement tree held
 * by the parent, and executeUsingExpr evaluates the stored right-hand expression in a fresh
 * ExecutionContext. Numeric values with long string forms are logged after they are stored.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.NoChildExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

/**
 * AssignmentStatement implementation.
 */
public class AssignmentStatement extends StatementImpl {

  private static final Logger LOGGER = Logger.getLogger(AssignmentStatement.class.getName());
  /**
   * Numbers whose string form is longer than this are logged; for example -9223372036854775808 has
   * 20 characters, so it is logged even though it fits in a long.
   */
  private static final int MAX_DIGITS = 19;

  /**
   * Expression tree of the RHS.
   */
  private DelugeExpression rhsExpression;

  /**
   * @param statementTree
   */
  public AssignmentStatement(CommonTree statementTree, String variableName) {
    super(statementTree, variableName);
  }

  protected AssignmentStatement() {
    super();
  }

  /**
   * @param lhsExpression
   * @param rhsExpression
   */
  public AssignmentStatement(DelugeExpression lhsExpression, DelugeExpression rhsExpression, String variableName, int lineNo) {
    // The left-hand expression goes to the parent, and only the right-hand one is kept here for
    // executeUsingExpr and getRightExpression.
    super(lhsExpression, lineNo, variableName);
    this.rhsExpression = rhsExpression;

  }

  @SuppressWarnings("unchecked")
  @Override
  public void execute(ExecutionReferencer referencer){
    Object value = evalExpression(referencer);
    // A list or map taken from another variable is copied so both variables don't share one instance
    if ((value instanceof List<?> || value instanceof Map<?, ?>) && getExpressionTree().getChildCount() == 0 && getWFResult(referencer).hasVariable(getExpressionTree().getText())) {
      // Only a bare name, meaning a tree node with no children, that names a known variable is
      // copied; a literal or computed list or map is stored as it is.
      LOGGER.log(Level.SEVERE, ":: LIST ||| MAP :: new instance creation");
      // A list becomes a new ArrayList holding the same elements, and a map is rebuilt as a
      // TSHashMap whatever its original class.
      value = (value instanceof List<?>) ? new ArrayList<Object>((List<Object>) value) : new TSHashMap((Map) value);
    }
    updateValue(value, referencer);
    // This check runs after the store, so an over-long number is still assigned and is only
    // logged.
    if (value instanceof Number && value.toString().length() > MAX_DIGITS) {
      LOGGER.log(Level.SEVERE, "NUMERIC VALUE ASSIGNED:::VALUE={0}:::LENGTH={1}:::", new Object[] { value.toString(), value.toString().length() });
    }
    // The parent's step runs last, once the variable already holds its new value.
    super.execute(referencer);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void executeUsingExpr(ExecutionReferencer referencer){
    // Each run gets its own fresh expression-level context.
    ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
    Object value = evalExpression(rhsExpression, executionContext);
    // Here a bare variable name appears as a NoChildExpression on the right-hand side, which
    // matches the childless-tree check in execute.
    if ((value instanceof List<?> || value instanceof Map<?, ?>) && rhsExpression instanceof NoChildExpression && getWFResult(referencer).hasVariable(((NoChildExpression) rhsExpression).getText())) {
      LOGGER.log(Level.SEVERE, ":: LIST ||| MAP :: new instance creation");
      value = (value instanceof List<?>) ? new ArrayList<Object>((List<Object>) value) : new TSHashMap((Map) value);
    }
    updateValueUsingExpr(value, referencer);
    if (value instanceof Number && value.toString().length() > MAX_DIGITS) {
      LOGGER.log(Level.SEVERE, "NUMERIC VALUE ASSIGNED:::VALUE={0}:::LENGTH={1}:::", new Object[] { value.toString(), value.toString().length() });
    }
    super.executeUsingExpr(referencer);
  }
  
  @Override
  public DelugeExpression getRightExpression() {
    return rhsExpression;
  }
}
