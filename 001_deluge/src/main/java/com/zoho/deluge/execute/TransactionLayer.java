/*
 * Wraps one Transaction together with a function's metadata (parameters, return type and form id
 * set) and a map of analysed variables. setTransaction links the two objects in both directions by
 * handing the transaction this layer. processTransaction registers the transaction with the
 * ExecutionReferencer and runs it. It then refreshes the special variables on the referencer's
 * Resultant and returns that Resultant.
 */
package com.zoho.deluge.execute;

import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.deluge.livedata.CacheableValueObject;
import com.zoho.deluge.livedata.ValueInterface;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransactionLayer implements Serializable {
	private final Map<String, CacheableValueObject> analysedVariables = new HashMap<>();

	Transaction transaction = null;

	private List<FunctionParam> functionParams;
	private String returnType;
	private Set<Long> formIdsList;

	protected TransactionLayer() {

	}

	public static TransactionLayer getInstance() {
		return new TransactionLayer();
	}

	public void setTransaction(Transaction transac) {
		transaction = transac;
		transac.setLayer(this);
	}

	/**
	 * If no transaction is set, nothing runs, but the special variables are still updated and the
	 * current Resultant is returned.
	 */
	public Resultant processTransaction(ExecutionReferencer referencer) throws SQLException, QueryConstructionException {
		if (transaction != null) {
			transaction.setLayer(this);
			referencer.addTransaction(transaction);
			transaction.process(referencer);

		}
		Resultant result = referencer.getResultant();
		result.updateSpecialVariables();
		return result;
	}

	/**
	 * Throws NullPointerException if no transaction has been set.
	 */
	public String toString() {
		return transaction.toString();
	}

	public Map<String, CacheableValueObject> getAnalysedVariables() {
		return analysedVariables;
	}
	/**
	 * Copies a static variable only when the execution-specific map lacks its name. For example,
	 * static {a, b} with execution-specific {b} stores only a, wrapped as a CacheableValueObject.
	 * Entries already in the map with the same name are overwritten, and none are ever removed.
	 */
	public void setAnalysedVariables(Map<String, ValueInterface> staticVars,Map<String, ValueInterface> executionSpecificVars){
		for (Map.Entry<String, ValueInterface> entry : staticVars.entrySet()) {
			if(!executionSpecificVars.containsKey(entry.getKey())) {
				analysedVariables.put(entry.getKey(), CacheableValueObject.getNewInstance(entry.getValue()));
			}
		}
	}

    public void setFunctionParams(List<FunctionParam> functionParams) {
        this.functionParams = functionParams;
    }

	public List<FunctionParam> getFunctionParams() {
		return functionParams;
	}

	public String getReturnType() {
		return returnType;
	}

	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}

	public Set<Long> getFormIdsList() {
		return formIdsList;
	}

	public void setFormIdsList(Set<Long> formIdsList) {
		this.formIdsList = formIdsList;
	}
}
