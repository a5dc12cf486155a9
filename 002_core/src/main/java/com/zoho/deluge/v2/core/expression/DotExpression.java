/*
 * Evaluates a field access on the value of a left-hand expression by reading the named column from
 * a record of a table result. execute runs the left side, takes one value from the table's value
 * iterator and asks that record for the module field. Any failure is rethrown with this node's
 * range attached. Validation is not supported and always throws. The visitor and transformer hooks
 * dispatch to the dot-specific callbacks.
 */
package com.zoho.deluge.v2.core.expression;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.DelugeAdminException;
import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.object.DelugeRecord;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.table.DelugeTable;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class DotExpression implements DelugeExpression {

    protected DelugeExpression lhsExpression;
    protected String columnName;
    protected Range range;

    public DotExpression(DelugeExpression lhsExpression, String columnName, Range range) {
        this.lhsExpression = lhsExpression;
        this.columnName = columnName;
        this.range = range;
    }

    public String getFetchColumnName() {
        return columnName;
    }

    public DelugeExpression getLHSExpression() {
        return lhsExpression;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet) {
        try {
            Object lhsValue = lhsExpression.execute(executionDetails, engineSet);
            if (lhsValue instanceof DelugeTable) {
                DelugeTable deTable = (DelugeTable) lhsValue;
                // Only one value is taken from the iterator, and the cast assumes it is a
                // DelugeRecord; any other value type raises a ClassCastException that the generic
                // handler below turns into a DelugeException.
                OperationUtil.ValueIteratorOperation.DelugeValueIterator iterator = deTable.getDelugeValueIterator();
                DelugeRecord passDerecord = (DelugeRecord) iterator.getNextValue();
                // getModuleField takes an array of names, so the single column is passed as a
                // one-element path.
                return passDerecord.getModuleField(new String[]{columnName});
            }
            // Any left value that is not a DelugeTable ends here, and the handler just below adds
            // this node's range and line to the exception.
            throw new DelugeException("The object does not have any sub fields to fetch");
        }
        catch (DelugeException ex) {
            // A range already set by a nested expression is kept, while the line number is always
            // overwritten with this node's start line.
            if (ex.getRange() == null) {
                ex.setRange(range);
            }
            ex.setLineNumber(range.getStartLine());
            throw ex;
        }
        catch (Exception ex) {
            // SuperDelugeException instances not caught above pass through with only a missing
            // range filled in; no line number is set on them.
            if (ex instanceof SuperDelugeException) {
                if (((SuperDelugeException) ex).getRange() == null) {
                    ((SuperDelugeException) ex).setRange(range);
                }
                throw ex;
            }
            // Any other failure is reported with this generic message, the original cause, this
            // node's range and its start line.
            DelugeException e = new DelugeException("Error while executing function");
            e.initCause(ex);
            e.setRange(range);
            e.setLineNumber(range.getStartLine());
            throw e;
        }
    }

    @Override
    public Set<Class<? extends DelugeObject>> validateExpression(ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, ValidationDetails vd) {
        // Calling validation on a dot node always fails with an admin error.
        throw new DelugeAdminException("Unexpected");
    }


    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitDotExpression(this);
    }

    @Override
    public DelugeExpression accept(ASTTransformer transformer) {
        return transformer.transformDotExpression(this);
    }

}
