/*
 * Describes one built-in function: its name, the types it applies to, its return type, argument
 * types and how many of them are compulsory, flags for task, encoding, integration and
 * deprecation, and documentation text such as description, example, argument names and keys. The
 * second constructor calls the first with fixed defaults and then sets the deprecation flag.
 * Argument counts and array handling are read through the held ArgTypes, giving zero or false when
 * it is null.
 */
package com.zoho.deluge.function;

import com.zoho.deluge.DataTypes.DelugeType;

import java.util.List;
import java.util.Map;

class FunctionDetail {

    private String functionName = null;
    /**
     * Always starts equal to functionName and is never reassigned, so both name getters return the
     * same value.
     */
    private String properFunctionName = null;
    private AppliedType appliedType = null;
    private DelugeType returnType = null;
    private ArgTypes argTypes = null;
    private int compulsoryArgs = 0;
    private boolean isReturnSameAsApply = false;
    /**
     * Returned by getCriteriaSQLOpr, stored exactly as passed, with 0 as the default.
     */
    private int mickeyOpr = 0;
    private boolean isTask = false;
    private boolean isEncode = false;
    private boolean isIntegration = false;
    private String description = null;
    private List<String> argKeys = null;
    private String crudOperation = null;
    private String example = null;
    private List<String> argNames = null;
    private List<List<String>> modulesList = null;
    private boolean hasArrayArgs = false;
    private Map customValuesMap = null;
    private boolean isDeprecated = false;
    
    FunctionDetail(String functionName, AppliedType appliedType, DelugeType returnType, int compulsoryArgs, ArgTypes argType, int mickeyOpr, boolean isTask, boolean isEncode, boolean isIntegration, String description, 
    Boolean isReturnSame, List<String> argKeys, String crudOperation, String example, List<String> argNames, List<List<String>> modulesList, Map customValuesMap){
        this.functionName = functionName;
        this.appliedType = appliedType;
        this.properFunctionName = functionName;
        this.returnType = returnType;
        this.compulsoryArgs = compulsoryArgs;
        this.argTypes = argType;
        this.mickeyOpr = mickeyOpr;
        this.isTask = isTask;
        this.isEncode = isEncode;
        this.isIntegration = isIntegration;
        this.description = description;
        // isReturnSame is a Boolean unboxed into a boolean field, so passing null throws
        // NullPointerException.
        this.isReturnSameAsApply = isReturnSame;
        this.argKeys = argKeys;
        this.crudOperation = crudOperation;
        this.example = example;
        this.argNames = argNames;
        this.modulesList = modulesList;
        this.customValuesMap = customValuesMap;
    }

    /**
     * For the function list read from its definition file: not encoding, not integration, no
     * custom values, and flagged deprecated or not.
     */
    FunctionDetail(String functionName, AppliedType appliedType, DelugeType returnType, int compulsoryArgs, ArgTypes argType, int mickeyOpr, boolean isTask, String description,
    Boolean isReturnSame, List<String> argKeys, String crudOperation, String example, List<String> argNames, List<List<String>> modulesList, Boolean isDeprecated){
        // Passes false for encode and integration and null for the custom values map, then sets
        // deprecation afterwards because the delegated constructor has no such parameter; a null
        // isDeprecated throws NullPointerException on unboxing.
        this(functionName, appliedType, returnType, compulsoryArgs, argType, mickeyOpr, isTask, false, false, description, isReturnSame, argKeys, crudOperation, example, argNames, modulesList, null);
        this.isDeprecated = isDeprecated;
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }

    public AppliedType getAppliedType() {
        return appliedType;
    }

    /**
     * Gives false when no ArgTypes was given; otherwise it gives the flag ArgTypes fixed when it
     * was built.
     */
    public boolean hasArrayArgs() { return getArgumentTypes() == null ? false : getArgumentTypes().hasArrayArgs(); }

    public int getTotalArgs(){
        // Zero when argTypes is null; otherwise the number of positions in its map.
        return argTypes != null ? argTypes.getTotalArgs() : 0;
    }

    /**
     * Not checked against getTotalArgs; the value is returned exactly as passed.
     */
    public int getCompulsoryArgs(){
        return compulsoryArgs;
    }

    public ArgTypes getArgumentTypes() {
        return argTypes;
    }

    /**
     * The only field with a setter; all other fields stay as the constructor left them.
     */
    public void setIsReturnSameAsApply( boolean isReturnSame ) { this.isReturnSameAsApply = isReturnSame; }

    public String getFunctionName() { return functionName; }

    public String getProperFunctionName(){ return properFunctionName; }

    public DelugeType getReturnType() {
        return returnType;
    }

    public int getCriteriaSQLOpr() {
        return mickeyOpr;
    }

    public boolean isReturnSameAsApplied() {
        return isReturnSameAsApply;
    }

    public boolean isTask() {
        return isTask;
    }

    public boolean isEncode() {
        return isEncode;
    }

    public boolean isIntegration() {
        return isIntegration;
    }

	public String getDescription() {
		return description;
	}

    /**
	 * @return the argKeys
	 */
	public List<String> getArgKeys() {
		return argKeys;
	}

    /**
	 * @return the crudOperation
	 */
	public String getCrudOperation() {
		return crudOperation;
	}

	public String getExample() {
		return example;
	}

    /**
     * Returns the list that was passed in, not a copy, so edits made through it change this
     * record.
     */
    public List<String> getArgNames() {
        return argNames;
    }

    public List<List<String>> getModulesList() { return modulesList; }

    /**
     * Null for every instance built through the second constructor.
     */
    public Map getCustomValuesMap() {
        return customValuesMap;
    }
}
