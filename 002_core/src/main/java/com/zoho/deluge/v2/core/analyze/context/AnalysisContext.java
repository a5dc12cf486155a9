/*
 * Holds the facts the analysis pass gathers and the optimization pass reads: per-name variable
 * facts, assignments judged dead, parent links between nested blocks, the first block that
 * assigned each name, and the names confined to one block. Names are plain strings, so one name
 * maps to one entry across the whole tree. The block-local sets stay empty until
 * computeBlockLocalVariables runs, after all scope links and accesses have been recorded.
 */
package com.zoho.deluge.v2.core.analyze.context;

import com.zoho.deluge.v2.core.statement.AssignmentStatement;
import com.zoho.deluge.v2.core.statement.StatementBlock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

public class AnalysisContext {

    private final Map<String, VariableInfo> variableInfoMap;

    private final Set<AssignmentStatement> deadStores;

    /**
     * Maps each child block to its parent. The root block has no entry, which is what ends the
     * upward walk in isDescendantOrSelf.
     */
    private final Map<StatementBlock, StatementBlock> scopeParent;
    /**
     * Holds the first block that assigned each name; later assignments in other blocks never
     * replace it.
     */
    private final Map<String, StatementBlock> variableDefiningScope;

    private final Map<StatementBlock, Set<String>> blockLocalVariables;

    public AnalysisContext() {
        this.variableInfoMap = new HashMap<>();
        this.deadStores = new HashSet<>();
        this.scopeParent = new HashMap<>();
        this.variableDefiningScope = new HashMap<>();
        this.blockLocalVariables = new HashMap<>();
    }

    public VariableInfo getOrCreateVariableInfo(String variableName) {
        return variableInfoMap.computeIfAbsent(variableName, VariableInfo::new);
    }

    public @Nullable VariableInfo getVariableInfo(String variableName) {
        return variableInfoMap.get(variableName);
    }

    public Map<String, VariableInfo> getVariableInfoMap() {
        return variableInfoMap;
    }

    public void markDeadStore(AssignmentStatement stmt) {
        deadStores.add(stmt);
    }

    public boolean isDeadStore(AssignmentStatement stmt) {
        return deadStores.contains(stmt);
    }

    /**
     * A null parent marks the root, so the root is never given a parent link.
     */
    public void setScopeParent(StatementBlock child, @Nullable StatementBlock parent) {
        if (parent != null) {
            scopeParent.put(child, parent);
        }
    }

    public void setVariableDefiningScope(String variableName, StatementBlock block) {
        variableDefiningScope.putIfAbsent(variableName, block);
    }

    public @Nullable StatementBlock getVariableDefiningScope(String variableName) {
        return variableDefiningScope.get(variableName);
    }

    public void addBlockLocalVariable(StatementBlock block, String variableName) {
        blockLocalVariables.computeIfAbsent(block, k -> new HashSet<>()).add(variableName);
    }

    public Set<String> getBlockLocalVariables(StatementBlock block) {
        // Blocks with no local names get an immutable empty set, so callers must not add to the
        // result.
        return blockLocalVariables.getOrDefault(block, Set.of());
    }

    /**
     * Climbs the parent links from block and matches ancestor by reference. For example, a loop
     * body inside an if inside the root reaches the root after two steps and returns true.
     */
    public boolean isDescendantOrSelf(StatementBlock block, StatementBlock ancestor) {
        StatementBlock current = block;
        while (current != null) {
            if (current == ancestor) {
                return true;
            }
            current = scopeParent.get(current);
        }
        return false;
    }

    public Set<AssignmentStatement> getDeadStores() {
        return deadStores;
    }

    /**
     * A name becomes local to its defining block when every block that read or assigned it lies
     * inside that block. Names defined in the root, or with no defining scope (for example names
     * that are only read), are never added. For example, x assigned and read only in a loop body
     * is local to that loop, but a single read of x in the root after the loop makes it escape.
     */
    public void computeBlockLocalVariables(StatementBlock rootBlock) {
        for (Map.Entry<String, VariableInfo> entry : variableInfoMap.entrySet()) {
            String varName = entry.getKey();
            VariableInfo info = entry.getValue();
            StatementBlock definingScope = variableDefiningScope.get(varName);
            if (definingScope != null && definingScope != rootBlock) {
                boolean escaped = false;
                for (StatementBlock accessBlock : info.getAccessingBlocks()) {
                    if (!isDescendantOrSelf(accessBlock, definingScope)) {
                        escaped = true;
                        break;
                    }
                }
                if (!escaped) {
                    addBlockLocalVariable(definingScope, varName);
                }
            }
        }
    }
}
