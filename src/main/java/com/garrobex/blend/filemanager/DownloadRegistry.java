package com.garrobex.blend.filemanager;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * It maintains the state of all pending download requests that the File Manager knows about. When Android
 * asks the file manager to download something, we can use this registry to remember downloads that are
 * queued up and active requests.
 *
 */
class DownloadRegistry
{
   // Map from file key to download task
   private Map downloadsByKey;
   
   // Map from request Id to file keys
   private SparseArray downloadsById;

   /**
    * Default constructor
    */
   DownloadRegistry()
   {
      this.downloadsByKey = new HashMap();
      this.downloadsById = new SparseArray();
   }
   
   /**
    * Returns the singleton registry
    * @return Pointer to the registry singleton
    */
   public static DownloadRegistry getInstance()
   {
      return DownloadRegistryHolder.instance;
   }
   
   /**
    * Gets the Download task matching a particular request
    * @param requestId Android download manager's requestId
    * @return Download task matching that id or null if nothing was found
    */
   public TransferTask getByRequestId(int requestId)
   {
      // Ids map to keys and keys map to tasks. An id whose key has since been removed returns
      // null.
      final String key = (String)this.downloadsById.get(requestId);
      if (key != null)
      {
         return (TransferTask)this.downloadsByKey.get(key);
      }
      
      return null;
   }
   
   /**
    * Gets the Download task matching a particular file key
    * @param key Key of the download
    * @return Download task matching that key or null if nothing was found
    */
   public TransferTask getByKey(String key)
   {
      return (TransferTask)this.downloadsByKey.get(key);
   }
   
   /**
    * Returns all the pending download requests in the registry
    * @return Collection of download tasks
    */
   public Collection getAll()
   {
      // This is the map's live values view, not a copy. Iterating it while tasks are added or
      // removed is unsafe.
      return this.downloadsByKey.values();
   }
   
   /**
    * Adds a new download task
    * @param task Task to add to the registry
    */
   public void add(TransferTask task)
   {
      // Add to all the maps
      this.downloadsByKey.put(task.source, task);
      // A task with an existing key or id replaces the earlier entry.
      this.downloadsById.put(task.transferId, task.source);
   }
   
   /**
    * Adds a requestId that a download key is associated with
    * @param key Key to the download
    * @param requestId requestId that was originally associated with a download
    */
   public void mapRequestId(String key, int requestId)
   {
      // Several ids may point to the same key. remove() clears only the task's own transferId, so
      // extra ids stay and resolve to null once the key is gone.
      this.downloadsById.put(requestId, key);
   }
   
   /**
    * removes a download task from the registry
    * @param task Download task to remove
    */
   public void remove(TransferTask task)
   {
      this.downloadsByKey.remove(task.source);
      this.downloadsById.remove(task.transferId);
   }
   
   /**
    * removes a download task from the registry based on its download key
    * @param key Key of the task
    */
   public void removeByKey(String key)
   {
      if (key != null)
      {
         final TransferTask task = getByKey(key);
         if (task != null)
         {
            remove(task);
         }
      }
   }

   /**
    * empties the download registry, but retains any requests that are marked for retry
    */
   public void clearExceptRetry()
   {
      // Save the retrying downloads
      List retrying = new ArrayList();
      // Retrying tasks are collected first because clear() would discard them.
      for (String key : (Set<String>)downloadsByKey.keySet())
      {
         final TransferTask task = (TransferTask)downloadsByKey.get(key);
         if (task.state == TaskState.RETRY)
         {
            retrying.add(task);
         }
      }

      // Reset our map
      downloadsByKey.clear();
      downloadsById.clear();

      // Put back our retrying tasks
      for (TransferTask task : (List<TransferTask>)retrying)
      {
         // Re-adding restores only the task's own key and transferId. Extra ids from mapRequestId
         // are not kept.
         add(task);
      }
   }

}
