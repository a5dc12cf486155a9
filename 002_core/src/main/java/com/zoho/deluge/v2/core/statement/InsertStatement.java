/*
 * Inserts one record into a named module and can store the new record's id in a variable.
 * Execution evaluates each field expression, packs the module name and the values into a
 * RecordActionBean and hands it to the module manager. Validation follows the same path, with each
 * expression's possible types in place of values. Both paths attach this statement's range and
 * start line to the errors they raise.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.engine.expression.ModuleManager;
import com.zoho.deluge.v2.core.engine.expression.RecordActionBean;
import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class InsertStatement implements DelugeStatement{

    protected @Nullable String @Nullable [] variablePath;
    protected String moduleName;
    /**
     * Keys are field paths as String arrays. HashMap compares arrays by identity, so a key matches
     * only the same array instance, and two paths with equal contents stay separate entries.
     */
    protected HashMap<String[],DelugeExpression> insertData;
    protected Range range;
    public InsertStatement(@Nullable String @Nullable [] variablePath, String moduleName, HashMap<String[],DelugeExpression> identifierToExpressionMap, Range range)
    {
        this.variablePath = variablePath;
        this.moduleName = moduleName;
        this.insertData = identifierToExpressionMap;
        this.range = range;
    }
    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public DelugeObject execute(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
        ModuleManager moduleManager = engineSet.getExpressionEngine().getModuleManager();
        Map<String[], DelugeObject> dataToInsert = new HashMap<>();
        try {
            // Values are computed in HashMap iteration order, which is not tied to the order
            // entries were added, so field expressions with side effects run in no fixed order.
            for (java.util.Map.Entry<String[], DelugeExpression> entry : insertData.entrySet()) {
                String[] column = entry.getKey();
                DelugeObject value = entry.getValue().execute(executionDetails, engineSet);
                dataToInsert.put(column, value);
            }

            RecordActionBean recordActionBean = new RecordActionBean();
            recordActionBean.setModuleName(moduleName);
            recordActionBean.setValues(dataToInsert);
            // The module manager performs the insert and returns the new record's id as a number.
            DelugeNumber recordId = moduleManager.executeInsertRecordAction(recordActionBean);
            // The id is stored only when a target variable path is given and is non-empty; it is
            // returned either way.
            if (variablePath != null && variablePath.length > 0) {
                engineSet.getExpressionEngine().setVariableValue(variablePath, recordId);
            }
            return recordId;
        }
        catch (SuperDelugeException ex) {
            // A range already set by a deeper expression is kept as the more precise location, and
            // only a missing one is filled with this statement's range. The line number is reset
            // to this statement's start line in both cases.
            if(ex.getRange() == null){
                ex.setRange(range);
            }
            ex.setLineNumber(range.getStartLine());
            throw ex;
        }
        catch (Exception ex) {
            // Failures not already of the script exception type are wrapped so they still carry
            // this statement's range.
            throw new DelugeException(ex, range);
        }
    }

    @Override
    public Set<@NonNull Class<? extends DelugeObject>> validateExpression(@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, @NonNull ValidationDetails vd) {
        ModuleManager moduleManager = statementFactory.getEngineSet().getExpressionEngine().getModuleManager();
        // Maps each field path to the set of classes its expression may produce;
        // validateCreateRecordsAction receives these in place of values.
        Map<String[],Set<Class<? extends DelugeObject>>> valuesDataType = new HashMap<>();
        try {
            for (java.util.Map.Entry<String[],DelugeExpression> entry : insertData.entrySet()) {
                String[] column = entry.getKey();
                Set<Class<? extends DelugeObject>> valueDataType = entry.getValue().validateExpression(statementFactory,vd);
                valuesDataType.put(column,valueDataType);

            }

            RecordActionBean recordActionBean = new RecordActionBean();
            recordActionBean.setModuleName(moduleName);
            recordActionBean.setValuesDataTypes(valuesDataType);

            moduleManager.validateCreateRecordsAction(recordActionBean);
            if(variablePath != null) {
                // Declares the target variable as holding a number so later statements that read
                // it type-check. Unlike execution, this step skips only a null path, not an empty
                // one.
                statementFactory.getEngineSet().getExpressionEngine().setVariableReturnType(variablePath, new HashSet<>(List.of(DelugeNumber.class)));
            }
            // The statement itself has no value type, which the empty set expresses.
            return new HashSet<>();
        }
        catch (SuperDelugeException ex) {
            if(ex.getRange() == null){
                ex.setRange(range);
            }
            ex.setLineNumber(range.getStartLine());
            throw ex;
        }
        catch (Exception ex) {
            throw new DelugeException(ex, range);
        }
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitInsertStatement(this);
    }

    @Override
    public DelugeStatement accept(ASTTransformer transformer) {
        return transformer.transformInsertStatement(this);
    }
}
