/*
 * Collects reference IDs in two maps that hold no duplicates, one keyed by a direct-path ID and
 * one by a sub-path string, and carries a flag that can only be switched on. The add methods
 * append into the live lists. The getters return the maps themselves, and the clone shares those
 * same map instances.
 */
package com.zoho.deluge.analyzer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ColumnReferencer implements Serializable{
	
	HashMap<Long,List<Long>> directPaths =new HashMap<Long,List<Long>>();
	HashMap<String,List<Long>> subPaths =new HashMap<String,List<Long>>();
	boolean hasCollection = false;
	
	
	public void addToDirectPath(Long directPath,Long subPath)
	{
		List<Long> refSubPathIDs ;
		if(directPaths.containsKey(directPath))
		{
			refSubPathIDs=  (List)directPaths.get(directPath);
		}
		else
		{
			refSubPathIDs =new ArrayList<Long>();
		}
		// A sub-path of -1 is never stored, but the direct path is still put with its list: for
		// example, addToDirectPath(7L, -1L) on a new key leaves 7 mapped to an empty list.
		if(!refSubPathIDs.contains(subPath)&& subPath!= -1 ){
			refSubPathIDs.add(subPath);
		}
		directPaths.put(directPath, refSubPathIDs);
	}
	public void addToSubPath(String subPath,Long referID)
	{
		List<Long> refPathIDs ;
		if(subPaths.containsKey(subPath))
		{
			refPathIDs=  (List)subPaths.get(subPath);
		}
		else
		{
			refPathIDs =new ArrayList<Long>();
		}
		if(!refPathIDs.contains(referID)){
			refPathIDs.add(referID);
		}
		subPaths.put(subPath, refPathIDs);
	}
	
	public HashMap<Long,List<Long>> getDirectReferrals()
	{
		return directPaths;
	}
	public HashMap<String,List<Long>> getSubPathReferrals()
	{
		return subPaths;
	}
	public boolean hasCollection()
	{
		return hasCollection;
	}
	public void setHasCollection()
	{
		// Once set, the flag stays true, since nothing here clears it.
		hasCollection=!hasCollection?true:hasCollection;
	}
	
	public ColumnReferencer CloneColumnReferenecer()
	{
		HashMap<Long,List<Long>> directPath = getDirectReferrals();
		HashMap<String,List<Long>> subPath = getSubPathReferrals();
		
		ColumnReferencer colRef = new ColumnReferencer();
		colRef.directPaths=directPath;
		colRef.subPaths =subPath;
		colRef.hasCollection = hasCollection;
		return colRef;
	}
	
	protected ColumnReferencer() {
	}
	
	
}
