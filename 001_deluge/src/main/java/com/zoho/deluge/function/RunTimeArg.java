package com.zoho.deluge.function;

import com.zoho.deluge.DataTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class contains details about the run time arguements.
 */
public class RunTimeArg {
	List<Object> args = new ArrayList<Object>();
	Map<Integer, Object> argValues = new HashMap<Integer, Object>();
	Map<Integer, DataTypes.DelugeType> dataTypes = new HashMap<Integer, DataTypes.DelugeType>();
	Integer argCnt = 0;

	public RunTimeArg() {

	}

	/**
	 * 
	 * @param argCount
	 *    total no. of arguements.
	 */
	public void setTotalArg(Integer argCount) {
		argCnt = argCount;
	}

	/**
	 * 
	 * @return total no. of arguements.
	 */
	public Integer getTotalArg() {
		return argCnt;
	}

	/**
	 * 
	 * @param argInd
	 * @param value adds values to their corresponding id.
	 */
	public void addArgValue(Integer argInd, Object value) {
		argValues.put(argInd, value);
	}
	/**
	 * 
	 * @param argInd
	 * @param dtype 
	 *      adds datatype to their corresponding id.
	 */
	public void addArgType(Integer argInd, DataTypes.DelugeType dtype) {
		dataTypes.put(argInd, dtype);
	}

	/**
	 * Keeps the given list itself, so later changes made by the caller show through here.
	 */
	public void setArgs(List<Object> arg) {
		args = arg;
	}

	public List<Object> getArgs() {
		return args;
	}

	public Object getArgValue(Integer argInd) {
		return argValues.get(argInd);
	}

	public DataTypes.DelugeType getArgType(Integer argInd) {
		return dataTypes.get(argInd);
	}

	/**
	 * Values come in the map's iteration order; use getArgValue to read a specific index.
	 */
	public Object[] getArgsValues() {
		return argValues.values().toArray();
	}

	/**
	 * Each value is inserted at its own index, so indices must start at 0 with no gaps; otherwise
	 * ArrayList.add throws IndexOutOfBoundsException.
	 */
	public List getArgsValuesAsList() {
		List<Object> argList = new ArrayList<Object>();
		Object argValue;
		Integer argIndex;
		for (Map.Entry<Integer, Object> argEntry : argValues.entrySet()) {
			argIndex = argEntry.getKey();
			argValue = argEntry.getValue();
			argList.add(argIndex.intValue(), argValue);
		}
		return argList;
	}

	/**
	 * Types come in the map's iteration order, not matched to positions by index.
	 */
	public List<DataTypes.DelugeType> getArgsTypes() {
		List<DataTypes.DelugeType> delugeTypes = new ArrayList<DataTypes.DelugeType>();
		Iterator<DataTypes.DelugeType> types = dataTypes.values().iterator();
		while (types.hasNext()) {
			delugeTypes.add(types.next());

		}
		return delugeTypes;
	}

}
