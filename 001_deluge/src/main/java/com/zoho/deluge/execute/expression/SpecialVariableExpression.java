/*
 * Resolves special variables described by a SpecialVariableInfo. The execution count comes from
 * the resultant's statement total. This-variables are read from the special variable factory by
 * group and name, and app variables by id. Any variable that cannot be found yields null.
 */
package com.zoho.deluge.execute.expression;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.SpecialVariable;

/**
 * Model for special variables such as the execution count, THIS.VARIABLES
 * and app variables
 *
 */
public class SpecialVariableExpression extends DelugeExpressionImpl {

	/**
	 * The type picks which fields of SpecialVariableInfo evaluate reads: group and name for
	 * THIS_VARIABLES, id for THIS_APP_VARIABLES, and none for the count.
	 */
	public enum SpecialVariableType {
		THIS_EXECUTION_COUNT, THIS_VARIABLES, THIS_APP_VARIABLES
	}

	public static class SpecialVariableInfo {
		private SpecialVariableType variableType;
		private String groupName;
		private String variableName;
		private Long variableId;

		public SpecialVariableInfo(SpecialVariableType variableType, String groupName, String variableName,
				Long variableId) {
			this.variableType = variableType;
			this.groupName = groupName;
			this.variableName = variableName;
			this.variableId = variableId;
		}

		protected SpecialVariableInfo() {
		}

		public SpecialVariableType getVariableType() {
			return this.variableType;
		}

		public String getGroupName() {
			return this.groupName;
		}

		public String getVariableName() {
			return this.variableName;
		}

		public Long getVariableId() {
			return this.variableId;
		}
	}

	public SpecialVariableInfo specialVariableInfo;

	public SpecialVariableExpression(int lineNo, SpecialVariableInfo specialVariable) {
		super(lineNo);
		this.specialVariableInfo = specialVariable;
	}

	protected SpecialVariableExpression() {
	}

	@Override
	public Object evaluate(ExecutionContext executionContext) {
		ExecutionReferencer reference = executionContext.getReference();

		switch (specialVariableInfo.variableType) {
			case THIS_EXECUTION_COUNT:
				return reference.getResultant().getTotalStatements();
			case THIS_VARIABLES: {
				// A missing group name falls back to "$default", so THIS.VARIABLES lookups always
				// carry a group.
				String variableGroupName = specialVariableInfo.groupName == null ? "$default"
						: specialVariableInfo.groupName;
				if (reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory()
						.hasSpecialVariable("THIS.VARIABLES", variableGroupName, specialVariableInfo.variableName)) {
					SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable("THIS.VARIABLES",
							variableGroupName, specialVariableInfo.variableName);
					return variable.getSpecialValue();
				}
			}
			// If the factory is absent or lacks the variable, control leaves the switch and null
			// is returned.
			break;
			case THIS_APP_VARIABLES: {
				// App variables are matched only by id; group and name are ignored here.
				if (reference.getSpecialVariableFactory() != null
						&& reference.getSpecialVariableFactory().hasSpecialVariable(specialVariableInfo.variableId)) {
					SpecialVariable variable = reference.getSpecialVariableFactory()
							.getSpecialVariable(specialVariableInfo.variableId);
					return variable.getSpecialValue();
				}
			}
			break;
			default:
				break;
		}
		return null;
	}

	public SpecialVariableInfo getSpecialVariableInfo() {
		return this.specialVariableInfo;
	}
}
