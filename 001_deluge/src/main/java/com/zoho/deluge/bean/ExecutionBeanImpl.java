/*
 * Forwards each script-execution request to the Executor that Executor.getInstance returns for the
 * given referencer, and returns that executor's Resultant unchanged. Every method looks the
 * executor up again on each call and keeps no state of its own, so the referencer alone decides
 * which executor runs the script.
 */
package com.zoho.deluge.bean;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Executor;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.workengine.parser.symbolTable.NView;

import java.util.List;
import java.util.Map;

public class ExecutionBeanImpl implements ExecutionBean {

	@Override
	public Resultant execute(ExecutionReferencer reference, String script) throws Exception {
		return getExecutor(reference).executeWorkflow(script);
	}
	
	@Override
	public Resultant executeFunction(ExecutionReferencer reference, String script,String newScript, List<Object> argVals) throws Exception {
		return getExecutor(reference).executeUserDefinedWorkflow(script,newScript,argVals);
	}


	@Override
	public Resultant executeWorkflowPage(ExecutionReferencer reference, String script) throws Exception {
		return getExecutor(reference).executeWorkflowPage(script);
	}
	
	@Override
	public Resultant executeCustomScript(ExecutionReferencer reference, String script) throws Exception {
		return getExecutor(reference).executeCustomScript(script);
	}
	
	@Override
	public Resultant executeLookupCriteria(ExecutionReferencer reference, String script, NView refNView, List columns,
			SelectQuery qryObj, Map<Long, Long> fieldsMap) throws Exception {
		// The referencer is used twice: once to pick the executor and again as an explicit
		// argument, because the lookup-criteria call takes it directly.
		return getExecutor(reference).executeLookupCriteria(reference, script, refNView, columns, qryObj, fieldsMap);
	}
	
	private static Executor getExecutor(ExecutionReferencer reference) {
		return Executor.getInstance(reference);
	}
}
