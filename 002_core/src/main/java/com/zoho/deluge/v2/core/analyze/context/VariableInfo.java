/*
 * Collects what the analysis pass learns about one variable name: its plain assignments, how often
 * it is read, which blocks touch it, and whether some assignment must be kept. The predicate
 * methods turn these facts into decisions about removing the name or substituting its value.
 */
package com.zoho.deluge.v2.core.analyze.context;

import com.zoho.deluge.v2.core.expression.ConstantExpression;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.IdentifierExpression;
import com.zoho.deluge.v2.core.statement.AssignmentStatement;
import com.zoho.deluge.v2.core.statement.StatementBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VariableInfo {

    private final String variableName;
    private final List<AssignmentStatement> assignments;
    private int readCount;
    /**
     * Set when the value can come from outside a plain local assignment or when a right side has
     * effects. It vetoes every removal and substitution check below.
     */
    private boolean hasSideEffectAssignment;
    private final Set<StatementBlock> accessingBlocks;

    public VariableInfo(String variableName) {
        this.variableName = variableName;
        this.assignments = new ArrayList<>();
        this.readCount = 0;
        this.hasSideEffectAssignment = false;
        this.accessingBlocks = new HashSet<>();
    }

    public String getVariableName() {
        return variableName;
    }

    public void addAssignment(AssignmentStatement stmt) {
        assignments.add(stmt);
    }

    public List<AssignmentStatement> getAssignments() {
        return assignments;
    }

    public void incrementReadCount() {
        readCount++;
    }

    public int getReadCount() {
        return readCount;
    }

    public void markSideEffectAssignment() {
        this.hasSideEffectAssignment = true;
    }

    public boolean hasSideEffectAssignment() {
        return hasSideEffectAssignment;
    }

    public boolean isUnused() {
        return readCount == 0;
    }

    /**
     * Assignments may be dropped only when nothing reads the name and none of them must be kept.
     */
    public boolean canRemoveAssignments() {
        return isUnused() && !hasSideEffectAssignment;
    }

    /**
     * True for exactly one recorded assignment whose right side is a constant, for example x = 5
     * with no other assignment to x anywhere.
     */
    public boolean isSingleConstantAssignment() {
        return assignments.size() == 1
                && !hasSideEffectAssignment
                && assignments.get(0).getExpression() instanceof ConstantExpression;
    }

    public boolean isSingleIdentifierAssignment() {
        return assignments.size() == 1
                && !hasSideEffectAssignment
                && assignments.get(0).getExpression() instanceof IdentifierExpression;
    }

    /**
     * Precondition: at least one assignment has been recorded, otherwise get(0) throws. The method
     * returns the first assignment's right side.
     */
    public DelugeExpression getSingleAssignmentExpression() {
        return assignments.get(0).getExpression();
    }

    public void addAccessingBlock(StatementBlock block) {
        accessingBlocks.add(block);
    }

    public Set<StatementBlock> getAccessingBlocks() {
        return accessingBlocks;
    }
}
