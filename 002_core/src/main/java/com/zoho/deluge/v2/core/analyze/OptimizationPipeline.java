/*
 * Runs three steps over a statement block in a fixed order. The analysis pass builds an
 * AnalysisContext, the optimization pass rewrites the block using that context, and the last-usage
 * pass runs over the result. The context is the only link between the first two steps, so analysis
 * must finish before optimization starts.
 */
package com.zoho.deluge.v2.core.analyze;

import com.zoho.deluge.v2.core.analyze.context.AnalysisContext;
import com.zoho.deluge.v2.core.analyze.pass.CombinedAnalysisPass;
import com.zoho.deluge.v2.core.analyze.pass.CombinedOptimizationPass;
import com.zoho.deluge.v2.core.analyze.pass.LastUsagePass;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.statement.Function;
import com.zoho.deluge.v2.core.statement.StatementBlock;

public class OptimizationPipeline {

    public static Function optimize(Function function, EngineSet engineSet) {
        StatementBlock stmts = function.getStatements();
        AnalysisContext context = new CombinedAnalysisPass(engineSet).analyze(stmts);
        // A parameter already holds the caller's value, so an assignment in the body is never its only one.
        function.getParameters().keySet().forEach(name -> context.getOrCreateVariableInfo(name).markSideEffectAssignment());
        StatementBlock optimized = new CombinedOptimizationPass(context, engineSet).optimize(stmts);
        new LastUsagePass().computeAndAnnotate(optimized);
        // A new Function is built only when the optimization pass returned a different block
        // instance. Otherwise the caller's own object is returned, after the last-usage pass has
        // run over its block.
        if (optimized == stmts) {
            return function;
        }
        return new Function(function.getReturnDatatype(), function.getPackageName(),
                function.getName(), function.getParameterArray(), optimized);
    }

    /**
     * Same steps as optimize, but there is no parameter list, so no name is pre-marked as
     * externally assigned. Every name is judged only by what happens inside the block.
     */
    public static StatementBlock optimizeSnippet(StatementBlock block, EngineSet engineSet) {
        AnalysisContext context = new CombinedAnalysisPass(engineSet).analyze(block);
        block = new CombinedOptimizationPass(context, engineSet).optimize(block);
        new LastUsagePass().computeAndAnnotate(block);
        return block;
    }
}
