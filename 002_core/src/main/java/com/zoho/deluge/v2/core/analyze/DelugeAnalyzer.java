/*
 * Thin instance wrapper that hands a whole function or a bare statement block, together with the
 * engine set, to the static optimization pipeline and returns its result.
 */
package com.zoho.deluge.v2.core.analyze;

import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.statement.Function;
import com.zoho.deluge.v2.core.statement.StatementBlock;

public class DelugeAnalyzer {
    public DelugeAnalyzer() {
    }

    public Function optimize(Function function, EngineSet engineSet) {
        return OptimizationPipeline.optimize(function, engineSet);
    }

    public StatementBlock optimizeSnippet(StatementBlock block, EngineSet engineSet) {
        return OptimizationPipeline.optimizeSnippet(block, engineSet);
    }
}
