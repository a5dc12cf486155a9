/*
 * Keeps a record key and a component ID, and on execute hands both to the external handler's
 * reference formula update.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.ExecutionReferencer;

public class CalculateFormula
{
	private ExecutionReferencer	reference				= null;
	private Long				updatedComponentID		= null;
	private Long				recPK					= null;

	public CalculateFormula(ExecutionReferencer reference, Long recPK, Long updatedComponentID)
	{
		super();
		this.reference = reference;
		this.updatedComponentID = updatedComponentID;
		this.recPK = recPK;
	}

	public void execute()
	{
		// The component ID goes first and the record key second, the reverse of the constructor's
		// order.
		reference.getExternal().updateRefFormula(updatedComponentID, recPK);

	}

}
