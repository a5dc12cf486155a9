package com.zoho.deluge.analyzer;

import com.zoho.deluge.livedata.WorkflowResult;
import com.zoho.deluge.statements.DelugeStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.antlr.runtime.tree.CommonTree;

/**
 * TreeOptimizerReferrals stores the referrals used in the workflow/function
 * code to execute queries in fewer numbers. Useful for loop, conditions to
 * execute queries
 *
 * <p> Each statement in a workflow/function should analyze using
 * TreeOptimizerReferrals which will store the referrals. The stored referrals
 * can be used to execute a query efficiently.
 *
 * @see com.zoho.deluge.statements.RecordIterator
 *
 */
public class TreeOptimizerReferrals {
  /**
   * Current WorkflowResult holding the variable values of the
   * given instance of workflow
   */
  private WorkflowResult workflowStack = null;
  private List<Long> fetchedComps = new ArrayList<Long>();
  /**
   * Stores the referrals which are referred at the immediate workflow level,
   * arguments, assignments, conditions
   *
   * <P> Key is String which is variable name or NIV name
   * <P> Value is ColumnReferencer (Key will be fielID and value will be list of column Ids)
   */
  private HashMap<String, ColumnReferencer> referralColumns = new HashMap<String, ColumnReferencer>();

  /**
   * Stores the referrals which are referred at the statement like of="", for loop, etc
   * Outter queries
   *
   * <P> Key is String which is variable name or NIV name
   * <P> Value is List Deluge statements
   */

  private HashMap<String, List<DelugeStatement>> referralObjects = new HashMap<String, List<DelugeStatement>>();
  private List<String> notUsedVariable = new ArrayList<String>();
  /**
   * Keyed by variable name; a later statement for the same name replaces the earlier one.
   */
  private HashMap<String, DelugeStatement> dummyQueryStatements = new HashMap<String, DelugeStatement>();
  /**
   * List of variables which are declared in the current workflow stack.
   */
  private List<String> variables = new ArrayList<String>();
  /**
   * Variables whose referrals have been walked, so that assignments referring to each other are
   * walked once.
   */
  private Set<String> iteratedVariables = new HashSet<String>();
  /**
   * Fetch variables used by an aggregate task.
   */
  private Set<String> aggregateUsedVars = new HashSet<String>();
  /**
   * Deepest addition expression seen so far.
   */
  private int maxDepthOfExpression = 0;

  public TreeOptimizerReferrals(WorkflowResult workflowStack) {
    this.workflowStack = workflowStack;
  }

  public void addDummyQueryStatement(String variableName, DelugeStatement statObj) {
    dummyQueryStatements.put(variableName, statObj);
  }

  public HashMap<String, DelugeStatement> getDummyQueryStatements() {
    return dummyQueryStatements;
  }

  public void removeDummyQueryStatement(String variableName) {
    dummyQueryStatements.remove(variableName);
  }

  public void addDirectReferrals(String refNViewVar, Long directPath, Long subPath) {
    addDirectReferrals(refNViewVar, directPath, subPath, false);
  }

  /**
   * Passing false never clears a flag set earlier. The put stores a newly created referencer; for
   * an existing one it just maps the same object again.
   */
  public void addDirectReferrals(String refNViewVar, Long directPath, Long subPath, boolean hasCollection) {
    ColumnReferencer colRefer = getColumnReferencer(refNViewVar);
    colRefer.addToDirectPath(directPath, subPath);
    if (hasCollection) {
      colRefer.setHasCollection();
    }
    referralColumns.put(refNViewVar, colRefer);
  }

  public void addSubReferrals(String refNViewVar, String subPath, Long referalID) {
    addSubReferrals(refNViewVar, subPath, referalID, false);
  }

  public void addSubReferrals(String refNViewVar, String subPath, Long referalID, boolean hasCollection) {
    ColumnReferencer colRefer = getColumnReferencer(refNViewVar);
    colRefer.addToSubPath(subPath, referalID);
    if (hasCollection) {
      colRefer.setHasCollection();
    }

    referralColumns.put(refNViewVar, colRefer);
  }

  /**
   * The fresh instance is not stored here, so callers must put it into referralColumns themselves.
   * New instances come from getColumnReferenceInstance, so overriding that method changes what
   * gets created.
   */
  private ColumnReferencer getColumnReferencer(String refNViewVar) {
    ColumnReferencer colRefer = null;
    if (referralColumns.containsKey(refNViewVar)) {
      colRefer = referralColumns.get(refNViewVar);
    } else {
      colRefer = getColumnReferenceInstance();
    }
    return colRefer;
  }

  /**
   * Only qry is recorded, under refNViewVar; nothing is stored when qry is null.
   */
  public void addReferralColumns(String refNViewVar, Long directPath, CommonTree columnTree, DelugeStatement qry) {
    if (qry != null) {
      addReferralQueryObjects(refNViewVar, qry);
    }
  }

  public ColumnReferencer getColumnsList(String refNViewVar) {
    return referralColumns.get(refNViewVar);
  }

  /**
   * Statements are appended in call order and duplicates are kept.
   */
  public void addReferralQueryObjects(String refNViewVar, DelugeStatement qry) {
    if (referralObjects.containsKey(refNViewVar)) {
      List<DelugeStatement> refObject = referralObjects.get(refNViewVar);
      refObject.add(qry);
    } else {
      List<DelugeStatement> refObject = new ArrayList<DelugeStatement>();
      refObject.add(qry);
      referralObjects.put(refNViewVar, refObject);
    }
  }

  /**
   * True if the variable has either column referrals or query statements.
   */
  public boolean hasReferral(String refNViewVar) {
    return (referralColumns.containsKey(refNViewVar) || referralObjects.containsKey(refNViewVar));
  }

  public List<DelugeStatement> getReferalQuyerObjects(String refNViewVar) {
    return referralObjects.get(refNViewVar);
  }

  /**
   * Duplicates are kept, and lookups scan the list linearly.
   */
  public void addLocalReference(String variableName) {
    variables.add(variableName);
  }

  public boolean hasLocalReference(String variableName) {
    return variables.contains(variableName);
  }

  public ColumnReferencer getColumnReferenceInstance() {
    return new ColumnReferencer();
  }

  public void addToFetchedComps(Long compID) {
    fetchedComps.add(compID);
  }

  /**
   * Replaces the stack that processDummyQueryStatements reads values from.
   */
  public void setWorkflowStack(WorkflowResult workflowStack) {
    this.workflowStack = workflowStack;
  }

  public WorkflowResult getWorkflowStack() {
    return workflowStack;
  }

  public List<String> getVariables() {
    return variables;
  }

  public void addToIteratedVariables(String variableName) {
    iteratedVariables.add(variableName);
  }

  public boolean isIteratedVariables(String variableName) {
    return iteratedVariables.contains(variableName);
  }

  public void addToAggregateUsedVars(String variableName) {
    aggregateUsedVars.add(variableName);
  }

  public boolean hasAggregateTask(String variableName) {
    return aggregateUsedVars.contains(variableName);
  }

  /**
   * Keeps the larger of the depth held and the one given.
   */
  public void setMaxDepthOfExpression(int maxDepthOfExpression) {
    this.maxDepthOfExpression = Math.max(this.maxDepthOfExpression, maxDepthOfExpression);
  }

  public int getMaxDepthOfExpression() {
    return maxDepthOfExpression;
  }

  public void addToNotUsedVariables(String variableName) {
    notUsedVariable.add(variableName);
  }

  public List<String> getNotUsedVariables() {
    return notUsedVariable;
  }
}
