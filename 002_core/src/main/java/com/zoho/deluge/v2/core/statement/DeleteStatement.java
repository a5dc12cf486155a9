/*
 * Deletes the records of a named module that match a criteria. At run time the criteria is
 * evaluated into CriteriaData, packed with the module name into a RecordActionBean and handed to
 * the module manager, and the manager's result is returned. Validation takes the same path with
 * validateCriteria and validateDeleteRecordsAction, so both phases build the bean the same way.
 * Errors from either phase are tagged with this statement's source position before they propagate.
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
import com.zoho.deluge.v2.core.expression.criteria.Criteria;
import com.zoho.deluge.v2.core.expression.criteria.CriteriaData;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class DeleteStatement implements DelugeStatement{

    protected String moduleName;
    protected Criteria criteria;
    protected Range range;

    public DeleteStatement(String moduleName, Criteria criteria, Range range){
        this.moduleName = moduleName;
        this.criteria = criteria;
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }
    @Override
    public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet) {
        ModuleManager moduleManager = engineSet.getExpressionEngine().getModuleManager();
        try{
            // The bean needs evaluated criteria data rather than the Criteria node, so evaluation
            // has to happen before the manager call.
            CriteriaData criteriaData = criteria.executeCriteria(engineSet, executionDetails);

            RecordActionBean recordActionBean = new RecordActionBean();
            recordActionBean.setModuleName(moduleName);
            recordActionBean.setCriteria(criteriaData);

            return moduleManager.executeDeleteRecordsAction(recordActionBean);
        }
        catch(SuperDelugeException ex){
            // Set fallback range if not already set
            if(ex.getRange() == null){
                ex.setRange(range);
            }
            ex.setLineNumber(range.getStartLine());
            throw ex;
        }
        catch(Exception ex)
        {
            // Other exceptions are wrapped in a DelugeException that carries this statement's
            // range, so they reach callers with a source position attached.
            throw new DelugeException(ex, range);
        }

    }
    @Override
    public Set<Class<? extends DelugeObject>> validateExpression(ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory,
            ValidationDetails vd) {
        // During validation, the module manager comes from the factory's engine set instead of an
        // EngineSet passed in.
        ModuleManager moduleManager = statementFactory.getEngineSet().getExpressionEngine().getModuleManager();
        try {
            CriteriaData criteriaData = criteria.validateCriteria(statementFactory, vd);

            RecordActionBean recordActionBean = new RecordActionBean();
            recordActionBean.setModuleName(moduleName);
            recordActionBean.setCriteria(criteriaData);

            // The bean is built exactly as in execute, so the manager validates the same module
            // name and criteria shape that will be deleted at run time.
            moduleManager.validateDeleteRecordsAction(recordActionBean);

            // An empty type set is returned whatever the validation found.
            return new HashSet<>();
        }
        catch (SuperDelugeException ex) {
            // Set fallback range if not already set
            if(ex.getRange() == null){
                ex.setRange(range);
            }
            ex.setLineNumber(range.getStartLine());
            throw ex;
        }
        catch(Exception ex)
        {
            throw new DelugeException(ex, range);
        }
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitDeleteStatement(this);
    }

    @Override
    public DelugeStatement accept(ASTTransformer transformer) {
        return transformer.transformDeleteStatement(this);
    }
}
