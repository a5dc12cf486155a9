/*
 * Fetches records from a named module and stores the resulting table in a variable. The module
 * name, criteria, optional start and end range expressions, sort column and descending flag come
 * from a SelectStatementConfig. Validation and execution each build a RecordActionBean from these
 * and hand it to the engine's module manager. Validation also records the target variable's module
 * and its DelugeTable type, while execution evaluates the criteria and ranges before assigning the
 * fetched table. Errors in both paths are tied to this statement's range.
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
import com.zoho.deluge.v2.core.object.CustomModuleMeta;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.table.DelugeTable;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(Nullable.class)
public class SelectStatement implements DelugeStatement {

	/**
	 * Target variable path; element 0 is the root variable name used when recording its module
	 * during validation.
	 */
	protected @NonNull String @NonNull [] variablePath;
	protected @NonNull String moduleName;
	protected @NonNull Criteria criteria;
	/**
	 * Optional range bounds; when set they must evaluate to a DelugeNumber, and null means no
	 * bound is passed.
	 */
	protected DelugeExpression startRange;
	protected DelugeExpression endRange;
	protected String sortColumn;
	/**
	 * Nullable, and passed to the bean unchanged, so null is forwarded when no order was given.
	 */
	protected Boolean isDescOrder;
	protected @NonNull Range range;
	protected @NonNull List<String> selectedFields = new ArrayList<>();

	public SelectStatement(@NonNull String @NonNull [] variablePath, @NonNull SelectStatementConfig config,
			@NonNull Range range) {
		this.variablePath = variablePath;
		this.moduleName = config.moduleName;
		this.criteria = config.criteria;
		this.startRange = config.startRange;
		this.endRange = config.endRange;
		this.sortColumn = config.sortColumn;
		this.isDescOrder = config.isDescOrder;
		this.range = range;
	}

	@Override
	public @NonNull Range getRange() {
		return range;
	}

	@Override
	public DelugeObject execute(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
		ModuleManager<CustomModuleMeta> moduleManager = engineSet.getExpressionEngine().getModuleManager();
		try {

			CriteriaData criteriaData = criteria.executeCriteria(engineSet, executionDetails);
			DelugeObject start = startRange != null ? startRange.execute(executionDetails, engineSet)
					: null;
			DelugeObject end = endRange != null ? endRange.execute(executionDetails, engineSet) : null;

			RecordActionBean recordActionBean = new RecordActionBean();
			recordActionBean.setModuleName(moduleName);
			recordActionBean.setCriteria(criteriaData);
			recordActionBean.setSortColumn(sortColumn);
			// Range bounds go to the bean as integers. A non-numeric result fails the cast and is
			// wrapped as a DelugeException by the generic catch below.
			recordActionBean.setStartRange(start != null ? ((DelugeNumber) start).getIntegerValue() : null);
			recordActionBean.setEndRange(end != null ? ((DelugeNumber) end).getIntegerValue() : null);
			recordActionBean.setDesc(isDescOrder);
			// The field list comes from the engine's record for the target variable path.
			recordActionBean.setSelectedFields(engineSet.getExpressionEngine().getSelectedFields(variablePath));

			DelugeTable delugeRecord = moduleManager.executeFetchRecordsAction(recordActionBean);

			engineSet.getExpressionEngine().setVariableValue(variablePath, delugeRecord);
			return null;
		} catch (SuperDelugeException ex) {
			if (ex.getRange() == null) {
				ex.setRange(range);
			}
			ex.setLineNumber(range.getStartLine());
			throw ex;
		} catch (Exception ex) {
			throw new DelugeException(ex, range);
		}
	}

	@Override
	public Set<@NonNull Class<? extends DelugeObject>> validateExpression(
			@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory,
			@NonNull ValidationDetails vd) {

		ModuleManager moduleManager = statementFactory.getEngineSet().getExpressionEngine().getModuleManager();
		try {
			CriteriaData criteriaData = criteria.validateCriteria(statementFactory, vd);
			// Each range expression, when present, must have DelugeNumber among its possible
			// types. For example, an expression typed only as text fails with "Range must be a
			// number".
			if((startRange != null && !startRange.validateExpression(statementFactory, vd).contains(DelugeNumber.class)) || 
					(endRange != null && !endRange.validateExpression(statementFactory, vd).contains(DelugeNumber.class)))
				throw new DelugeException("Range must be a number");
			RecordActionBean recordActionBean = new RecordActionBean();
			recordActionBean.setModuleName(moduleName);
			recordActionBean.setCriteria(criteriaData);
			recordActionBean.setSortColumn(sortColumn);
			recordActionBean.setStartRange(startRange);
			recordActionBean.setEndRange(endRange);
			recordActionBean.setDesc(isDescOrder);
			
			moduleManager.validateFetchRecordsAction(recordActionBean);
			
			// After a successful check, the root variable is tied to the module's objects and
			// typed as DelugeTable. Later statements that use it then validate against a table.
			if(variablePath != null) {
				statementFactory.getEngineSet().getExpressionEngine()
	            .setVariableModuleStore(variablePath[0],moduleManager.getModuleObjects(moduleName));
				statementFactory.getEngineSet().getExpressionEngine().setVariableReturnType(variablePath,
					new HashSet<Class<? extends DelugeObject>>(List.of(DelugeTable.class)));
			}
			// As a statement, it contributes no result types.
			return new HashSet<>();

		} catch (SuperDelugeException ex) {
			if (ex.getRange() == null) {
				ex.setRange(range);
			}
			ex.setLineNumber(range.getStartLine());
			throw ex;
		} catch (Exception ex) {
			throw new DelugeException(ex, range);
		}
	}

	public void addUsedFields(@NonNull String field) {
		selectedFields.add(field);
	}

	@Override
	public void accept(@NonNull ASTVisitor visitor) {
		visitor.visitSelectStatement(this);
	}

	@Override
	public @NonNull DelugeStatement accept(@NonNull ASTTransformer transformer) {
		return transformer.transformSelectStatement(this);
	}

}
