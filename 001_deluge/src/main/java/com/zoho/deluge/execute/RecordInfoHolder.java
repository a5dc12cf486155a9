/*
 * Groups per-form data under one record type, keyed by form ID. Each entry is a RecordHolder that
 * carries the form view, its entity set and an optional table of used component IDs. The
 * constructor stores the first form, addRecordHolder stores more, and each form-ID accessor
 * delegates to the matching holder. Each of those accessors needs its ID to have been stored
 * first, since an unknown ID yields a null holder and a NullPointerException.
 */
package com.zoho.deluge.execute;

import com.zoho.deluge.livedata.EntitySet;
import com.zoho.workengine.parser.symbolTable.NView;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.IteratorUtils;

public class RecordInfoHolder {

	private String recordType = null;
	private Hashtable<Long,RecordHolder> recordDetail = null;
	
	public static RecordInfoHolder getInstance(String recordType, NView form,EntitySet entitySet)
	{
		return new RecordInfoHolder(recordType,form, entitySet);
	}
	
	public static RecordInfoHolder getInstance(String recordType, NView form,EntitySet entitySet,Hashtable<Long,Set<Long>> pkVsComps)
	{
		return new RecordInfoHolder(recordType,form, entitySet,pkVsComps);
	}
	
	RecordInfoHolder(String recordType, NView form,EntitySet entitySet)
	{
		this(recordType, form,entitySet,null);
	}
	
	/**
	 * Creates the map and stores a holder for the given form. A null usedCompIds picks the
	 * two-argument holder, whose used-component table stays null until it is set.
	 */
	RecordInfoHolder(String recordType, NView form,EntitySet entitySet,Hashtable<Long,Set<Long>> usedCompIds)
	{
		this.recordType = recordType;
		if(recordDetail != null)
		{
			RecordHolder recordHolder = null;
			if(usedCompIds != null)
			{
				recordHolder = RecordHolder.getInstance(form,entitySet,usedCompIds);
			}
			else
			{
				recordHolder = RecordHolder.getInstance(form,entitySet);

			}
			recordDetail.put(form.getFormID(), recordHolder);
		}
		else
		{
			recordDetail = new Hashtable<Long,RecordHolder>();
			RecordHolder recordHolder = null;
			if(usedCompIds != null)
			{
				recordHolder = RecordHolder.getInstance(form,entitySet,usedCompIds);
			}
			else
			{
				recordHolder = RecordHolder.getInstance(form,entitySet);

			}
			recordDetail.put(form.getFormID(), recordHolder);

		}
	}
	/**
	 * Adds a form to this record type, replacing the holder of the same form ID.
	 */
	public void addRecordHolder(String recordType, NView form,EntitySet entitySet,Hashtable<Long,Set<Long>> usedCompIds)
	{
		recordDetail.put(form.getFormID(), usedCompIds != null ? RecordHolder.getInstance(form,entitySet,usedCompIds) : RecordHolder.getInstance(form,entitySet));
	}
	/**
	 * Copies the keys into a new list, so later additions don't change it. The order follows
	 * Hashtable iteration, not insertion.
	 */
	public List<Long> getFormIDs()
	{
		Iterator<Long> itr = recordDetail.keySet().iterator();
		return IteratorUtils.toList(itr);
	}
	public String getRecordType()
	{
		return recordType;
	}
	
	public List getRecordIdList(Long formID)
	{
		return recordDetail.get(formID).getRecordIDList();
	}
	
	public List<Long> getPKIDList(Long formID)
	{
		return recordDetail.get(formID).getPkIDList();
	}
	
	public EntitySet getEntitSet(Long formID)
	{
		return recordDetail.get(formID).getEntitySet();
	}
	
	public void setEntitySet(Long formID,EntitySet newEntitySet)
	{
		recordDetail.get(formID).setEntitySet(newEntitySet);
	}
	
	public Hashtable<Long,Set<Long>> getUsedCompIDS(Long formID)
	{
		return recordDetail.get(formID).getUsedCompIds();
	}
	
	public void setUsedCompIDS(Long formID,Hashtable<Long,Set<Long>> compIDS)
	{
		 recordDetail.get(formID).setUsedCompIds(compIDS);
	}
	public NView getForm(Long formID)
	{
		return recordDetail.get(formID).getForm();
	}
	
	
	
	
	
	/**
	 * Per-form bundle in which the entity set and the used-component table can be swapped after
	 * construction while the form stays fixed.
	 */
	static class RecordHolder
	{
		private EntitySet entitySet = null;
		private NView form = null;
		private Hashtable<Long,Set<Long>> usedCompIDs = null;
		
		static RecordHolder getInstance(NView form,EntitySet entitySet)
		{
			return new RecordHolder(form,entitySet);
		}
		
		static RecordHolder getInstance(NView form,EntitySet entitySet,Hashtable<Long,Set<Long>> usedCompIds)
		{
			return new RecordHolder(form,entitySet,usedCompIds);

		}
		
		RecordHolder(NView form,EntitySet entitySet)
		{
			this.entitySet = entitySet;
			this.form = form;
		}
		
		RecordHolder(NView form,EntitySet entitySet,Hashtable<Long,Set<Long>> usedCompIds)
		{
			this.entitySet = entitySet;
			this.form = form;
			this.usedCompIDs = usedCompIds;
		}
		
		NView getForm()
		{
			return form;
		}
		
		/**
		 * Returns null when no entity set is held; otherwise returns the values of the form's
		 * based ID column.
		 */
		List getRecordIDList()
		{
			if(entitySet != null)
			{
				String columnName = form.getBasedIDColumn();
	 			return entitySet.getValues(columnName);
			}
			return null;
		}
		
		/**
		 * Unlike getRecordIDList, this has no null check, so an entity set must be present before
		 * calling.
		 */
		List<Long> getPkIDList()
		{
				return entitySet.getPKs();
		}
		
		EntitySet getEntitySet()
		{
			return entitySet;
		}
		
		void setEntitySet(EntitySet newEntitySet)
		{
			 this.entitySet = newEntitySet;
		}
		
		Hashtable<Long,Set<Long>> getUsedCompIds()
		{
			return usedCompIDs;
		}
		
		void setUsedCompIds(Hashtable<Long,Set<Long>> usedCompIds)
		{
			// Replace when nothing is stored yet or the mapping is cleared, otherwise merge.
			if(this.usedCompIDs == null || usedCompIds == null)
			{
				this.usedCompIDs = usedCompIds;
				return;
			}
			// putAll replaces whole sets per key instead of uniting them: stored {5:{1,2}} plus
			// incoming {5:{3}} gives {5:{3}}. It also changes the stored table in place, and that
			// may be the same table a caller passed to the constructor.
			this.usedCompIDs.putAll(usedCompIds);
		}
		
	}
}
