/*
 * Holds a fetch of records from a module, filtered by a criteria, with optional from and to bound
 * expressions and a sort column. The constructors and setters only store these parts. The visitor
 * and transformer hooks dispatch to the fetch-specific callbacks, so analysis passes can read or
 * replace the node.
 */
package com.zoho.deluge.v2.core.expression;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.expression.criteria.Criteria;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class FetchExpression implements DelugeExpression {

    /**
     * The module name is held as a String array, stored exactly as the caller passed it.
     */
    String[] moduleName;
    Criteria criteria;
    /**
     * Optional lower bound; it stays null when the three-argument constructor is used and
     * setFromExpression is never called.
     */
    @Nullable
    DelugeExpression from;
    /**
     * Optional upper bound with the same rule as from: null unless the five-argument constructor
     * or setToExpression supplies it.
     */
    @Nullable
    DelugeExpression to;

    /**
     * No constructor sets this, so it is null until setSortColumn is called.
     */
    @Nullable
    String sortColumn;
    Range range;

    public FetchExpression(String[] moduleName, Criteria criteria, Range range) {
        this.moduleName = moduleName;
        this.criteria = criteria;
        this.range = range;
    }

    /**
     * Delegates to the three-argument constructor first, so module, criteria and range are set
     * before the bounds are assigned.
     */
    public FetchExpression(String[] moduleName, Criteria criteria, DelugeExpression from, DelugeExpression to,
                           Range range) {
        this(moduleName, criteria, range);
        this.from = from;
        this.to = to;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet) {
        return DelugeObject.NULL; //TODO: Fetch expression
    }

    @Override
    public Set<Class<? extends DelugeObject>> validateExpression(ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, ValidationDetails vd) {
        return new HashSet<>(); //TODO: Fetch expression
    }

    /**
     * The setters overwrite whatever bound a constructor stored and may be called after either
     * constructor.
     */
    public void setFromExpression(DelugeExpression fromExpression) {
        this.from = fromExpression;
    }

    public void setToExpression(DelugeExpression toExpression) {
        this.to = toExpression;
    }

    public void setSortColumn(String sortColumn) {
        //TODO fetch expression
        this.sortColumn = sortColumn;
    }


    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitFetchExpression(this);
    }

    @Override
    public DelugeExpression accept(ASTTransformer transformer) {
        return transformer.transformFetchExpression(this);
    }

}
