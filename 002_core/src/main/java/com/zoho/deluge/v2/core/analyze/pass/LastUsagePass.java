/*
 * Finds, for each variable named in the root block's top-level statements, the index of the last
 * statement naming it, and stores those names grouped by index on the block. The visit overrides
 * fill a shared set that is cleared for each statement.
 */
package com.zoho.deluge.v2.core.analyze.pass;

import com.zoho.deluge.v2.core.analyze.visitor.AbstractASTVisitor;
import com.zoho.deluge.v2.core.expression.IdentifierExpression;
import com.zoho.deluge.v2.core.statement.AssignmentStatement;
import com.zoho.deluge.v2.core.statement.DelugeStatement;
import com.zoho.deluge.v2.core.statement.StatementBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LastUsagePass extends AbstractASTVisitor {

    private final Set<String> currentReferences = new HashSet<>();

    public void computeAndAnnotate(StatementBlock rootBlock) {
        Map<String, Integer> lastUsageIndex = new HashMap<>();
        DelugeStatement[] stmts = rootBlock.getStatements();
        for (int i = 0; i < stmts.length; i++) {
            // Clearing first keeps names seen in earlier statements out of this statement's set.
            currentReferences.clear();
            visitStatement(stmts[i]);
            for (String var : currentReferences) {
                // Later indexes overwrite earlier ones, so a variable named at statements 0 and 3
                // ends at 3.
                lastUsageIndex.put(var, i);
            }
        }
        Map<Integer, List<String>> cleanupMap = new HashMap<>();
        for (Map.Entry<String, Integer> entry : lastUsageIndex.entrySet()) {
            cleanupMap.computeIfAbsent(entry.getValue(), k -> new ArrayList<>()).add(entry.getKey());
        }
        rootBlock.setCleanupAfterIndex(cleanupMap);
    }

    @Override
    public void visitIdentifierExpression(IdentifierExpression expr) {
        currentReferences.add(expr.getVariableName()[0]);
    }

    @Override
    public void visitAssignmentStatement(AssignmentStatement stmt) {
        // The assigned variable counts as a use too, so a variable that is only written still gets
        // an index.
        currentReferences.add(stmt.getVariablePath()[0]);
        visitExpression(stmt.getExpression());
    }
}
