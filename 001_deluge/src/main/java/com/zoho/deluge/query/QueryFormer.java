/*
 * Collects the settings for a query on one form (sort columns, a row range, a fetch-all flag, one
 * key criterion and column referrals per form) and turns them into select, update or insert query
 * objects. createSelectQuery looks up the form's view in the referencer's symbol table. It selects
 * the primary key and based-ID column, expands each referral through QueryUtil.addSubCols, and
 * then applies sorting, range, fetch-all and criteria. addSelectColumns merges a second referencer
 * for the same form into the stored one in place. It pulls in sub-path entries recursively.
 * Setters must run before the create methods to have any effect.
 */
package com.zoho.deluge.query;

import com.zoho.deluge.analyzer.ColumnReferencer;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class QueryFormer implements Serializable
{
	private static final Logger LOGGER = Logger.getLogger(QueryFormer.class.getName());
	protected  QueryType type = null;
	protected Long formID = null;
	/**
	 * Column name to ascending flag, kept in insertion order so the select sorts by columns in the
	 * order they were added.
	 */
	protected LinkedHashMap<String, Boolean> sortColums = null;
	/**
	 * Null until setRange; startInd and noOfObj are set and cleared together.
	 */
	protected Integer startInd = null;
	protected Integer noOfObj = null;
	protected boolean allrowsfetch = false;
	/**
	 * Transient, so it is not serialized; formCriteria reads only its first key.
	 */
	protected transient  Map<String, Object> criteriaMap = null;
	/**
	 * Keyed by form ID; a second referencer for the same form is merged into the first rather than
	 * replacing it.
	 */
	protected HashMap<Long, ColumnReferencer> colRefMap = null;
	protected CriteriaFormer criteriaformer; 
	/**
	 * Keyed by component ID; createSelectQuery does not read this map, only getSortFieldMap
	 * exposes it.
	 */
	protected LinkedHashMap<Long,Boolean> sortfieldMap;

	public QueryFormer()
	{
		
	}

	public QueryFormer(QueryType type, Long formID)
	{
		this.type = type;
		this.formID = formID;
	}

	public QueryType getType()
	{
		 return type;
	}

	public Long getFormID()
	{
		return formID;
	}
	
	public void setFormID(Long formID)
	{
		this.formID = formID;
	}

	public HashMap<Long, ColumnReferencer> getcolRefMap()
	{
		return colRefMap;
	}

	/**
	 * Adds order by to SelectQuery
	 * 
	 * @param sortColums
	 *            Column name
	 * @param isAsc
	 *            Ascending or not
	 */
	public void addSortColumns(String sortColums, Boolean isAsc)
	{
		// Putting an existing column again changes its direction but keeps its original position
		// in the sort order.
		this.sortColums = this.sortColums == null ? new LinkedHashMap<String, Boolean>() : this.sortColums;
		this.sortColums.put(sortColums, isAsc);
	}

	/**
	 * Gets sort columns
	 * 
	 * @return the sort columns details
	 */
	public HashMap<String, Boolean> getSortColumns()
	{
		// Returns the live map, or null if no sort column was ever added.
		return sortColums;
	}

	/**
	 * Sets range to SelectQuery
	 * 
	 * @param startInd
	 * @param noOfObj
	 */
	public void setRange(int startInd, int noOfObj)
	{
		this.startInd = startInd;
		this.noOfObj = noOfObj;
	}

	/**
	 * Removes range from SelectQuery
	 * 
	 */
	public void removeRange()
	{
		this.startInd = null;
		this.noOfObj = null;
	}

	/**
	 * Checks if query has range
	 * 
	 * @return boolean
	 */
	public boolean hasRange()
	{
		// Only startInd is checked, since setRange sets both values at once.
		return startInd != null;
	}

	/**
	 * Marks that all rows to be fetched
	 */
	public void markAllRowsToFetched()
	{
		allrowsfetch = true;
	}

	/**
	 * Checks whether all rows are marked to be fetched
	 */
	public boolean isAllRowsMarkedToFetch()
	{
		return allrowsfetch;
	}

	public void setCriteriaMap(String pkColumn, Object val)
	{
		// A repeated key overwrites its value; with several keys, which one formCriteria uses
		// depends on HashMap iteration order.
		criteriaMap = criteriaMap == null ? new HashMap<String, Object>() : criteriaMap;
		criteriaMap.put(pkColumn, val);
	}
	
	public SelectQuery createSelectQuery(ExecutionReferencer referencer) throws Exception
	{
		NView form = referencer.getSymbolTable().getNView(this.formID);
		Table table = new Table(form.getTableName());
		SelectQuery qryObj = new SelectQuery(table);

		// Primary key and based-ID columns are selected before any referred columns.
		if(form.getPk() != null)
		{
			qryObj.addSelectColumn(new SelectColumn(table,form.getPk()));
		}

		if(form.getBasedIDColumn() != null)
		{
			qryObj.addSelectColumn(new SelectColumn(table,form.getBasedIDColumn()));
		}
		if(colRefMap != null)
		{
			for(Long formID : colRefMap.keySet())
			{
				ColumnReferencer colref = colRefMap.get(formID);
				NView refNview = referencer.getSymbolTable().getNView(formID);
				HashMap<Long, List<Long>> directPaths = colref.getDirectReferrals();
				HashMap<String, List<Long>> subPaths = colref.getSubPathReferrals();

				if(directPaths != null)
				{
					Iterator<Long> columns;
					// -1 refers to all components of the form
					if(directPaths.containsKey(-1l))
					{
						// With -1 present every component ID of the referred form is walked, and
						// directPaths.get yields null sub-lists for IDs not in the map.
						List<NViewComponent> components = refNview.getNViewComponents();
						List<Long> componentIDs = new ArrayList<Long>();
						for(NViewComponent eachComponent: components)
						{
							componentIDs.add(eachComponent.getComponentID());
						}
						
						columns = componentIDs.iterator();
					}
					else
					{
						columns = directPaths.keySet().iterator();
					}
					while(columns.hasNext() && qryObj != null)
					{ 
						Long directColumn = columns.next();
						// Each column is added with its own list of sub-IDs plus the whole
						// sub-path map, so nested columns can be resolved.
						QueryUtil.addSubCols(qryObj, refNview, directColumn, directPaths.get(directColumn), subPaths, null);
					}			
				}		
			}	
		}		

		if(sortColums != null && !sortColums.isEmpty())
		{
			for(String columns : sortColums.keySet())
			{
				// Sort columns are qualified with the form's table name and added in insertion
				// order.
				qryObj.addSortColumn(new com.adventnet.ds.query.SortColumn(new com.adventnet.ds.query.Column(form.getTableName(),columns), sortColums.get(columns)));
			}
		}

		if(startInd != null)
		{
			qryObj.setRange(new com.adventnet.ds.query.Range(startInd,noOfObj));
		}

		if(allrowsfetch)
		{
			qryObj.markAllRowsToFetched();
		}

		if(criteriaMap != null)
		{
			// Criteria come only from criteriaMap; criteriaformer is not consulted here.
			qryObj.setCriteria(formCriteria(form.getTableName()));
		}
		

		return qryObj;
	}

	public UpdateQuery createUpdateQuery(ExecutionReferencer referencer) throws Exception
	{
		NView form = referencer.getSymbolTable().getNView(this.formID);
		String tableName = form.getTableName();
		String pk = form.getPk();
		UpdateQuery updQry = new UpdateQuery(new Table(tableName));
		if(criteriaMap != null)
		{
			updQry.setCriteria(formCriteria(tableName));
		}
		else
		{
			// With no criteriaMap the update gets a primary-key criterion with a null value and
			// operator 8, the same operator formCriteria uses for a null value.
			updQry.setCriteria(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column(tableName,pk), null, 8));
		}
		return updQry;
	}

	public InsertQuery createInsertQuery(String tableName) throws Exception
	{
		Table table = new Table(tableName);
		return new InsertQuery(table);
	}

	private com.adventnet.ds.query.Criteria formCriteria(String tableName) throws Exception
	{
		// criteriaMap is only non-null after setCriteriaMap has put an entry, so index 0 exists.
		String pkColumn = (String) criteriaMap.keySet().toArray()[0];
		Object paramVal  = criteriaMap.get(pkColumn);
		int operator = 0;
		// For example, a List [1, 2] becomes Object[] {1, 2} with operator 8, and a Long[] or null
		// keeps its value with operator 8. A single Long such as 5 keeps operator 0.
		if(paramVal instanceof List || paramVal instanceof Long[] || paramVal == null)
		{
			operator = 8;
			if(paramVal instanceof List)
			{
				 paramVal =	((List<?>) paramVal).toArray();
			}
		}
		return new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column(tableName,pkColumn), paramVal, operator, true); 
	}

	public void addSelectColumns(Long formID, ColumnReferencer colRef)
	{
		// The first referencer for a form is stored as the object itself, so later merges change
		// that caller's referencer.
		colRefMap = colRefMap == null ? new HashMap<Long, ColumnReferencer>() : colRefMap;
		if(colRefMap.containsKey(formID))
		{
			ColumnReferencer columnReferencer = colRefMap.get(formID);
			HashMap<Long, List<Long>> directRef = colRef.getDirectReferrals();
			HashMap<String, List<Long>> subRef = colRef.getSubPathReferrals();
			addDirectandSubPaths(columnReferencer, directRef, subRef);
		}
		else
		{
			colRefMap.put(formID, colRef);
		}
	}

	private void addDirectandSubPaths(ColumnReferencer colRef, HashMap<Long, List<Long>> directRef, HashMap<String, List<Long>> subRef)
	{
		HashMap<Long, List<Long>> directPath = colRef.getDirectReferrals();
		HashMap<String, List<Long>> subPath = colRef.getSubPathReferrals();

		// A new direct key stores the incoming list object itself, while an existing key gets only
		// the IDs it lacks appended. Either way, each ID's sub-path is copied if it is absent.
		for(Long dkey : directRef.keySet())
		{
			if(!directPath.containsKey(dkey))
			{
				List<Long> dvalue = directRef.get(dkey);
				directPath.put(dkey, dvalue);
				if(!dvalue.isEmpty())
				{
					for(Long val : dvalue)
					{
						// Sub-path keys are decimal IDs, e.g. ID 42 gives key "42".
						String sub = val+"";
						if (subRef.containsKey(sub) && !subPath.containsKey(sub))
						{ 
							List<Long> svalue = subRef.get(sub);
							subPath.put(sub, svalue);
							addSubPath(sub, svalue, subRef, subPath);
						}
					}
				}
			}
			else
			{
				List<Long> dvalue = directRef.get(dkey);
				List<Long> values = directPath.get(dkey);
				if(!dvalue.isEmpty())
				{
					for(Long val : dvalue)
					{
						if(!values.contains(val))
						{
							values.add(val);
							// The put stores the same list again; the add above already changed it
							// in place.
							directPath.put(dkey, values);
						}
						String sub = val+"";
						if (subRef.containsKey(sub) && !subPath.containsKey(sub))
						{ 
							List<Long> svalue = subRef.get(sub);
							subPath.put(sub, svalue);
							addSubPath(sub, svalue, subRef, subPath);
						}
					}
				}
			}
		}	
	}
	
	private void addSubPath(String sub, List<Long> svalue, HashMap<String, List<Long>> subRef, HashMap<String, List<Long>> subPath)
	{
		for(Long val :svalue)
		{
			// Keys nest with underscores, e.g. sub "42" and val 7 give "42_7", then "42_7_3".
			// Recursion stops where a key is missing or already present, so existing entries are
			// not revisited.
			String subStr = sub+"_"+val ;
			if (subRef.containsKey(subStr))
			{  
				if(!subPath.containsKey(subStr))
				{
					List<Long> sval = subRef.get(subStr);
					subPath.put(subStr, sval);
					addSubPath(subStr, sval, subRef, subPath);
				}
			}
		}
	}

	public void setSort(Long formcompID, Boolean isAsc)
	{
		sortfieldMap = sortfieldMap == null ? new LinkedHashMap<Long,Boolean>() : sortfieldMap;
		sortfieldMap.put(formcompID, isAsc);
	}

	public LinkedHashMap<Long,Boolean> getSortFieldMap()
	{
		return this.sortfieldMap;
	}

	public void setCriteriaFormer(CriteriaFormer criteriaformer)
	{
		this.criteriaformer = criteriaformer;
	}
	public CriteriaFormer getCriteriaFormer() 
	{
		return criteriaformer;
	}

	public int getStartIndex()
	{
		// Call only when hasRange() is true, since unboxing a null startInd throws
		// NullPointerException; the same holds for getNoOfObjects.
		return startInd;
	}

	public int getNoOfObjects()
	{
		return noOfObj;
	}

	/**
	 * Each constant carries a display string; nothing in this file reads qryType.
	 */
	public enum QueryType
	{
		SELECT("Select"),
		UPDATE("Update"),
		DELETE("Delete"),
		INSERT("Insert");

		String qryType;

		private QueryType(String qryType)
		{
			this.qryType = qryType;
		}
	}

}
