// Stand-in for the platform's workflow execution failure.
package com.adventnet.workengine.error.exception;

public class WorkFlowExecException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WorkFlowExecException() {
		super();
	}

	public WorkFlowExecException(String message) {
		super(message);
	}
}
