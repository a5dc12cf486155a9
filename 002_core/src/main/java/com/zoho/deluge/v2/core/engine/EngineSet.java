/*
 * Bundles the expression and HTTP engines passed in by the caller with a DelugeAnalyzer that it
 * creates itself. Each EngineSet therefore owns its analyzer, while the engines may be shared with
 * other sets. The fields are protected, so subclasses can replace any of the three.
 */
package com.zoho.deluge.v2.core.engine;

import com.zoho.deluge.v2.core.analyze.DelugeAnalyzer;
import com.zoho.deluge.v2.core.engine.expression.ExpressionEngine;
import com.zoho.deluge.v2.core.engine.expression.http.HttpEngine;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class EngineSet {
    protected ExpressionEngine expressionEngine;
    protected HttpEngine httpEngine;
    protected DelugeAnalyzer delugeAnalyzer;

    public EngineSet(ExpressionEngine expressionEngine, HttpEngine httpEngine) {
        this.expressionEngine = expressionEngine;
        this.httpEngine = httpEngine;
        this.delugeAnalyzer = new DelugeAnalyzer();
    }

    public ExpressionEngine getExpressionEngine() {
        return expressionEngine;
    }

    public HttpEngine getHttpEngine() {
        return httpEngine;
    }

    public DelugeAnalyzer getDelugeAnalyzer() {
        return delugeAnalyzer;
    }

}
