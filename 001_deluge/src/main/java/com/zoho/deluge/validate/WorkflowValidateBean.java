/*
 * Holds one flag, false by default, saying whether validation is to be skipped.
 */
package com.zoho.deluge.validate;

public class WorkflowValidateBean {
	
	private boolean skipValidation = false;

	public boolean isSkipValidation() {
		return skipValidation;
	}

	public void setSkipValidation(boolean skipValidation) {
		this.skipValidation = skipValidation;
	}
}
