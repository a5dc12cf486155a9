package com.zoho.deluge.function;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Resultant;

import java.util.Map;

/**
 * This interface is used to get details about a particular function.
 */
public interface FunctionDetailInterface {
	/**
	 * 
	 * @return function name
	 */
	public String getFunctionName();
	/**
	 * 
	 * @return  namespace of the function.
	 */
	public String getNameSpace();
	/**
	 * 
	 * @return unique Id
	 */
	public Long getFunctionId();
	/**
	 * 
	 * @param refence
	 * @return workflowName.
	 */
	public String getWorkFlowName(ExecutionReferencer refence);
	/**
	 * Executes a function and returns the resultant of the function.
	 * @param runTimeArg 
	 *      Contains run time arguements and arguement types and number of arguements.
	 * @param refence
	 *      
	 * @return resultant of the function execution.
	 */
	public Resultant execute(RunTimeArg runTimeArg,ExecutionReferencer refence) throws Exception;
	/**
	 * 
	 * @return the script of the function
	 */
	public String getScript();
	/**
	 * Replaces the text that getScript returns for this function.
	 */
	public void setScript(String Script);
	/**
	 * 
	 * @return a map containing key-id of the arguements and their corresponding name.
	 */
	public Map<Integer,String> getparamDetails() ;
	

}
