/*
 * Caches workflow TransactionLayer objects in two stores: a CGCache segment named
 * "WorkflowMetaData" keyed by the raw file id, and a memcache cache named DELUGE_WORKFLOW_CACHE
 * keyed by the prefix plus the id, which holds the object serialized to bytes. Every method
 * catches and logs its own failures, so callers never see an exception. Reads report a miss, a
 * disabled store and an error the same way, by returning null. Deleting a workflow removes its
 * memcache entry and then invalidates the whole CGCache segment.
 */
package com.zoho.deluge.execute;

import com.adventnet.cache.Cache;
import com.adventnet.cache.CacheFactory;
import com.adventnet.cache.memcache.admin.MemcacheAdmin;
import com.adventnet.workengine.util.PersistenceUtil;
import com.adventnet.workengine.util.WorkEngineUtil;
import com.zoho.cache.cg.CGCache;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheUtil
{

 public static Logger logger = Logger.getLogger(CacheUtil.class.getName());
 /**
  * Prefix joined to an id to form memcache keys, so id 42 gives "WorkFlow42". The put, get and
  * delete paths must all build keys this way or they will miss each other's entries.
  */
 public static final String DELUGE_WORKFLOW_PREFIX = "WorkFlow";
 public static final String DELUGE_WORKFLOW_CACHE = "DelugeWorkFlowCache";

 public static void putWorkflowToCache(Object wfFileID,TransactionLayer transc)
 {
    // Only the CGCache store is written here. The memcache copy is filled only by
    // putWorkFlowToMemCache.
    putWorkFlowToCGCache(wfFileID,transc);
 }

 public static void putWorkFlowToCGCache(Object wfFileID, TransactionLayer transc)
 {
    try{
       logger.log(Level.INFO,"Adding Workflow to CGCache...");
       CGCache cgCache = CGCache.getInstance("WorkflowMetaData");
       cgCache.put(wfFileID, transc);
    }catch(Exception e){
       logger.log(Level.SEVERE,"Error occured while adding workflow to CGCache",e);
    }
 }

 public static TransactionLayer getWorkFlowFromCGCache(Object wfFileID)
 {
    TransactionLayer transc = null;
    try{
       logger.log(Level.INFO,"Getting Workflow from CGCache for the file id ...");
       CGCache cgCache = CGCache.getInstance("WorkflowMetaData");
       // The stored object is cast back as it is. A miss yields null, and so does any exception,
       // which is logged and swallowed.
       transc = (TransactionLayer)cgCache.get(wfFileID);
    }catch(Exception e){
       logger.log(Level.SEVERE,"Error occured while getting workflow from CGCache",e);
    }
    return transc;
 }

 public static void deleteWorkflowThread(Long workflowID)
 {
    // Uses the same key form as putWorkFlowToMemCache, so workflowID 7 removes "WorkFlow7" through
    // the "Html" pool type.
    dropWorkflowMemCache("Html",DELUGE_WORKFLOW_PREFIX + workflowID);
    try{
       logger.log(Level.INFO,"Invalidating {0} CGCache segment...", "WorkflowMetaData");
       CGCache cgCache = CGCache.getInstance("WorkflowMetaData");
       // Drops every workflow in the segment, not just this one, so later CGCache reads for any
       // file id miss until entries are put again.
       cgCache.invalidate();
    }catch(Exception e){
       logger.log(Level.SEVERE,"Exception occured while invalidating workflow CGCache",e);
    }
 }

 public static void putWorkFlowToMemCache(Long wfFileID, TransactionLayer transc)
 {
  // A non-null transc with memcache disabled falls through both branches and returns without
  // logging anything.
  if(transc != null && PersistenceUtil.isMemCacheEnabled())
  {
    long time1 = System.currentTimeMillis();

    try
    {
     // Serializes transc to bytes. A null result skips the put, and any Throwable, including
     // serialization errors, is logged with the elapsed milliseconds.
     byte[] arr = WorkEngineUtil.getByteArray(transc);
     if(arr !=null)
     {
      Cache workflowCache =  CacheFactory.getInstance().getCache(DELUGE_WORKFLOW_CACHE);
      workflowCache.put(DELUGE_WORKFLOW_PREFIX + wfFileID, arr);
     }
    }
    catch (Throwable e)
    {
     logger.log(Level.SEVERE,"Error occured while putting workflow to Memcache [WorkflowID : "+wfFileID+",  Time : "+(System.currentTimeMillis() - time1)+"]",e);
    }
  }
  else if(transc == null)
   logger.log(Level.SEVERE," CacheUtil Adding Workflow to Memcache failed... "+(transc == null  ? "'WorkFlowStructure is null'" : (PersistenceUtil.isMemCacheEnabled() ? "'Reason unKnown'" : "'Memcache Disabled'")));

 }

 public static TransactionLayer getWorkFlowFromMemCache(Long wfFileID)
 {

  TransactionLayer transc = null;
  if(PersistenceUtil.isMemCacheEnabled())
  {

   byte [] arr = null;

   try
   {
       Cache workflowCache =  CacheFactory.getInstance().getCache(DELUGE_WORKFLOW_CACHE);
       arr = (byte[])workflowCache.get(DELUGE_WORKFLOW_PREFIX + wfFileID);
       if(arr !=null)
       {
         // Deserializes the stored bytes. A stored value that is not a byte[] fails the cast, is
         // caught below, and the method returns null.
         transc = (TransactionLayer)WorkEngineUtil.getObject(arr);
         logger.log(Level.INFO,"Got Workflow from Memcache FileID : {0}",wfFileID.toString());
       }
       else
         logger.log(Level.INFO,"Unable to find worflow in Memcache FileID : {0}",wfFileID.toString());
   }
   catch(Throwable e)
   {
     logger.log(Level.SEVERE,"Error occured while getting workflow from Memcache",e);
   }
  }
  else
     logger.log(Level.SEVERE,"MemCache is Diabled - Getting Workflow from Memcache failed...");

  return transc;
 }

 public static void dropWorkflowMemCache(String poolType, String key)
 {
  try
  {
    MemcacheAdmin memcacheAdmin = MemcacheAdmin.getInstance();
    // Only poolType "Html" does anything; any other value is ignored. A null key purges the whole
    // DELUGE_WORKFLOW_CACHE instead of one entry.
    if(key != null)
    {
      if(poolType.equals("Html"))
      {
       try
       {
         memcacheAdmin.deleteFromCache(key,DELUGE_WORKFLOW_CACHE);
       }
       catch(Exception exp)
       {
          // The exception is not passed to the logger, so only the key is recorded.
          logger.log(Level.SEVERE,"Unable to delete memcache for the key : {0}",key);
       }
      }
    }
    else
    {
     if(poolType.equals("Html"))
      memcacheAdmin.purgeCache(DELUGE_WORKFLOW_CACHE);
    }
  }
  catch(Exception e)
  {
   // A null poolType throws from equals, and that exception ends up in this catch.
   logger.log(Level.SEVERE,"Error while deleting memcache for the key : {0}",key);
  }
 }

}
