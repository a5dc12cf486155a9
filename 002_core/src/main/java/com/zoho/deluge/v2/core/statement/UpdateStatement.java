/*
 * Performs a record update. It evaluates each column's value expression and the criteria, packs
 * the module name, values and criteria into a RecordActionBean, and passes the bean to the
 * ModuleManager taken from the expression engine. Validation builds a similar bean: it checks the
 * module and criteria first, then validates each column's value and checks the update fields one
 * column at a time. SuperDelugeException errors receive the statement's range when they have none,
 * plus a line number. Any other exception is wrapped in a DelugeException with the statement's
 * range.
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
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class UpdateStatement implements DelugeStatement
{
	protected String[] variablePath;
	protected String moduleName;
	protected Criteria criteria;
	/**
	 * Keys are String arrays, and Java arrays compare by identity, so two keys holding the same
	 * names are still distinct entries.
	 */
	protected Map<String[], DelugeExpression> updateData;
	protected Range range;
	
	public UpdateStatement(final String[] variablePath, final String moduleName, final Criteria criteria, final Map<String[], DelugeExpression> updateData, final Range range)
	{
		this.variablePath=variablePath;
		this.moduleName=moduleName;
		this.criteria=criteria;
		this.updateData=updateData;
		this.range=range;
	}
	
	@Override
	public Range getRange()
	{
		return range;
	}

	@Override
	public DelugeObject execute(final ExecutionDetails executionDetails, final EngineSet engineSet)
	{
		ModuleManager moduleManager=engineSet.getExpressionEngine().getModuleManager();
		try
		{
			// Values are evaluated in the given map's iteration order, and all of them before the
			// criteria. An error in any value stops the update before the ModuleManager is called.
			final Map<String[], DelugeObject> data=new HashMap<>();
			for(final Map.Entry<String[], DelugeExpression> entry : updateData.entrySet())
			{
				final String[] column=entry.getKey();
				final DelugeObject value=entry.getValue().execute(executionDetails, engineSet);
				data.put(column, value);
			}
			final CriteriaData criteriaData=criteria.executeCriteria(engineSet, executionDetails);
			final RecordActionBean recordActionBean=new RecordActionBean();
			recordActionBean.setModuleName(moduleName);
			recordActionBean.setValues(data);
			recordActionBean.setCriteria(criteriaData);
			// The update action's outcome is not read, and the statement returns NULL.
			moduleManager.executeUpdateRecordsAction(recordActionBean);
			
			return DelugeObject.NULL;
		}
		catch(final SuperDelugeException ex)
		{
			// An existing range is kept so that the error still points at the inner location. The
			// line number is overwritten with the statement's start line in every case.
			if(ex.getRange() == null)
			{
				ex.setRange(range);
			}
			ex.setLineNumber(range.getStartLine());
			throw ex;
		}
		catch(final Exception ex)
		{
			// Exceptions outside the SuperDelugeException family are wrapped so that they carry
			// this statement's range.
			throw new DelugeException(ex, range);
		}
	}

	@Override
	public Set<@NonNull Class<? extends DelugeObject>> validateExpression(final @NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, final @NonNull ValidationDetails vd)
	{
		final ModuleManager moduleManager=statementFactory.getEngineSet().getExpressionEngine().getModuleManager();
		
		try
		{
			// The criteria are validated before the module check, so criteria errors are reported
			// first.
			final CriteriaData criteriaData=criteria.validateCriteria(statementFactory, vd);
			final RecordActionBean recordActionBean=new RecordActionBean();
			recordActionBean.setModuleName(moduleName);
			recordActionBean.setCriteria(criteriaData);
			
			try
			{
				// The module and criteria are checked before any value expression is validated.
				moduleManager.validateModuleAndCriteria(recordActionBean);
			}
			catch(final SuperDelugeException ex)
			{
				if(ex.getRange() == null)
				{
					ex.setRange(range);
				}
				ex.setLineNumber(range.getStartLine());
				throw ex;
			}
			
			for(final Map.Entry<String[], DelugeExpression> entry : updateData.entrySet())
			{
				final String[] column=entry.getKey();
				final Set<Class<? extends DelugeObject>> valueDataType=entry.getValue().validateExpression(statementFactory, vd);
				// A fresh single-entry map is built for each column, so each validateUpdateFields
				// call sees only the current column's type set, which replaces the previous one on
				// the shared bean.
				final Map<String[], Set<Class<? extends DelugeObject>>> valuesDataType=new HashMap<>();
				valuesDataType.put(column, valueDataType);
				recordActionBean.setValuesDataTypes(valuesDataType);
				
				try
				{
					moduleManager.validateUpdateFields(recordActionBean);
				}
				catch(final SuperDelugeException ex)
				{
					if(ex.getRange() == null)
					{
						ex.setRange(range);
					}
					// The line comes from the value expression rather than the statement, so in a
					// multi-line update the error points at the offending column's line.
					ex.setLineNumber(entry.getValue().getRange().getStartLine());
					throw ex;
				}
			}
			// Validation reports DelugeNumber as the statement's type.
			return new HashSet<>(List.of(DelugeNumber.class));
		}
		catch(final SuperDelugeException ex)
		{
			// Rethrown unchanged so that the range and line set by the inner handlers survive
			// instead of being wrapped below.
			throw ex;
		}
		catch(final Exception ex)
		{
			throw new DelugeException(ex, range);
		}
	}

	@Override
	public void accept(final ASTVisitor visitor)
	{
		visitor.visitUpdateStatement(this);
	}

	@Override
	public DelugeStatement accept(final ASTTransformer transformer)
	{
		return transformer.transformUpdateStatement(this);
	}
}
