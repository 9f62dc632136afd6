package de.talnolor.ui;

import de.talnolor.android.rms.RecordEnumeration;
import de.talnolor.android.rms.RecordStore;
import de.talnolor.android.rms.RecordStoreException;
import de.talnolor.android.rms.RecordStoreNotFoundException;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Simple implementation to cache RMS entries in a permanent Hashtable
 * to allow faster access.
 * Notice: The cached content is only initially read from the RMS, after that
 * every change on the RMS is additionally performed on the cached hashtable.
 */
public final class RecordStoreCache
{
   /* Object fields */
   private Hashtable entries;
   /**
    * Maps each key to the Integer record id that holds it in the store. put uses it to overwrite a
    * record in place, and remove uses it to delete one.
    */
   private Hashtable recordIds;
   private String    storeName;
   private ContextHolder    context;


   /*--------------------------------------------------------------------------
    * Private constructor to create a new cache object
    *------------------------------------------------------------------------*/
   private RecordStoreCache(ContextHolder context, String storeName, Hashtable entries, Hashtable recordIds, boolean populate)
   {
      super();
      this.entries = entries;
      this.recordIds = recordIds;
      this.storeName = storeName;
      this.context=context;
      // Only the first open for a store name reads the store. Later instances share the tables
      // that are already filled.
      if (populate)
      {
         loadFromStore(context);
      }
   }


   /*--------------------------------------------------------------------------
    * Static fields to store a global reference to the record store implementation
    * for every existing RMS. The reference for a specific is created if the
    * method open is called for the first time for a RMS. All objects which
    * are then opened for this record store have a reference to the same cache
    * implementation object.
    *------------------------------------------------------------------------*/
   private static Hashtable storesByName;
   /**
    * Both are keyed by store name. deleteAll resets them to null, so the next open rebuilds them
    * from the store. delete empties the tables of the one store in place.
    */
   private static Hashtable indexesByName;


   /*--------------------------------------------------------------------------
    * Opens a global RMS access. Every other call of the open() method for the
    * same record store no longer reads the content of the stored entries.
    *------------------------------------------------------------------------*/
   public synchronized static RecordStoreCache open(ContextHolder context, String storeName)
   {
     RecordStoreCache res = null;
      // Created on first use, and created again after delete or deleteAll has cleared them.
      if (RecordStoreCache.storesByName == null)
      {
         RecordStoreCache.storesByName = new Hashtable();
         RecordStoreCache.indexesByName = new Hashtable();
      }
      // All instances for one name get the same two tables, so locking on entries serialises them
      // across instances.
      Hashtable entries = (Hashtable)RecordStoreCache.storesByName.get(storeName);
      if (entries == null)
      {
         entries = new Hashtable();
         Hashtable indexes = new Hashtable();
         RecordStoreCache.storesByName.put(storeName, entries);
         RecordStoreCache.indexesByName.put(storeName, indexes);
         // The tables are registered before loading. If loading throws, this name still counts as
         // opened, with whatever was read.
         res = new RecordStoreCache(context,storeName, entries, indexes, true);
      }
      else
      {
         Hashtable indexes = (Hashtable)RecordStoreCache.indexesByName.get(storeName);
         res = new RecordStoreCache(context,storeName, entries, indexes, false);
      }
      return res;
   }

   public synchronized static RecordStoreCache open(String storeName)
   {
     // Uses the launcher activity as the context.
     return open(new ContextHolder(TalnolorActivity.activity), storeName);
   }


   /*--------------------------------------------------------------------------
    * Fills the whole store with an initial content
    *------------------------------------------------------------------------*/
   public void populate(Hashtable initialContent)
   {
      synchronized (this.entries)
      {
         // Adds to the existing entries rather than replacing them. An empty table only rewrites
         // the store.
         Enumeration K = initialContent.keys();
         String      key;
         byte []      bytes;

         while (K.hasMoreElements())
            try
            {
               key = (String)K.nextElement();
               Object obj_val = initialContent.get(key);
               try
               {
                  // Strings are stored encoded, byte arrays as given, and any other value as the
                  // encoding of its toString().
                  bytes = StringUtils.encodeText((String)obj_val);
               }
               catch (ClassCastException e1)
               {
                  try
                  {
                     bytes = (byte [])obj_val;
                  }
                  catch (ClassCastException e)
                  {
                     bytes = StringUtils.encodeText(obj_val.toString());
                  }
               }
               // An exception for one entry is logged and that entry is skipped. The other entries
               // are still stored.
               this.entries.put(key, bytes);
            }
            catch (Exception e)
            { System.out.println("RMS-populate: Exception "+e.toString()+" caught."); }
         // The whole store is rewritten once, after all entries are in the cache.
         syncToStore();
      }
   }


   /*--------------------------------------------------------------------------
    * Clears the whole RMS content
    *------------------------------------------------------------------------*/
   public void clear()
   {
      synchronized(this.entries)
      {
         this.entries.clear();
         this.recordIds.clear();
         // Deletes the store and recreates it empty.
         this.syncToStore();
      }
   }


   /*--------------------------------------------------------------------------
    * Indicates if an entry with the specified key exists
    *------------------------------------------------------------------------*/
   public boolean contains(String key)
   {
      synchronized(this.entries)
      {
         return this.entries.containsKey(key);
      }
   }


   /*--------------------------------------------------------------------------
    * Returns a value as byte array for the specified key. If no such
    * entry exists, the method returns null.
    *------------------------------------------------------------------------*/
   public byte [] getBytes(String key)
   {
      synchronized(this.entries)
      {
         return (byte [])this.entries.get(key);
      }
   }


   /*--------------------------------------------------------------------------
    * Returns a value as string for the specified key. If no such
    * entry exists, the method returns null.
    *------------------------------------------------------------------------*/
   public String getString(String key)
   {
      synchronized(this.entries)
      {
         String res;
         byte []  val;

         val = this.getBytes(key);
         if (val == null)
            res = null;
         else
         {
            try
            {
               res = StringUtils.decodeText(val);
            }
            catch (RuntimeException ex)
            {
               ex.printStackTrace();
               res = StringUtils.bytesToString(val);
            }
         }
         return res;
      }
   }


   /*--------------------------------------------------------------------------
    * Indicates if no entries exist on the RMS
    *------------------------------------------------------------------------*/
   public boolean isEmpty()
   {
      synchronized(this.entries)
      {
         return this.entries.isEmpty();
      }
   }


   /*--------------------------------------------------------------------------
    * Returns an enumeration of all keys used for a record
    *------------------------------------------------------------------------*/
   public Enumeration keys()
   {
      synchronized(this.entries)
      {
         // The enumeration walks the shared table itself, not a snapshot.
         return this.entries.keys();
      }
   }


   /*--------------------------------------------------------------------------
    * Saves an entry on the RMS
    *------------------------------------------------------------------------*/
   public void put(String key, byte [] val)
   {
      synchronized(this.entries)
      {
         RecordStore recStore = null;

         try
         {
            // Opening with create set to true makes the store if it does not exist yet.
            recStore = RecordStore.open(this.context.getContext(), this.storeName, true);
            byte [] zeroByte = new byte[]{0};
            byte [] keyBytes = StringUtils.encodeText(key);
            // Record layout is the key bytes, one zero byte, then the value. Example: key bytes K
            // and value {5,0,7} give K,0,5,0,7. loadFromStore splits at the first zero, so the
            // value may contain zeros but the encoded key may not.
            byte [] byteArray = StringUtils.concat(keyBytes, StringUtils.concat(zeroByte, val));

            // A key in entries has a record id here, because both tables are filled together.
            if (this.entries.containsKey(key))
            {
               // Record für den Key bereits vorhanden => anpassen
               int recordId = ((Integer)this.recordIds.get(key)).intValue();
               recStore.setRecord(recordId, byteArray, 0, byteArray.length);
            }
            else
            {
               // Noch kein Record für den Key vorhanden => neu erzeugen
               int recordId = recStore.addRecord(byteArray, 0, byteArray.length);
               this.recordIds.put(key, new Integer(recordId));
            }
            // The cache changes only after the store write succeeds. On failure the exception is
            // rethrown as a RuntimeException and the cache is left untouched.
            this.entries.put(key, val);
         }
         catch (Exception rsEx)
         { throw new RuntimeException(rsEx.toString()); }
         finally
         {
            try
            { if (recStore != null) recStore.close(); }
            catch (Exception ex)
            { }
         }
      }
   }


   /*--------------------------------------------------------------------------
    * Saves an entry on the RMS
    *------------------------------------------------------------------------*/
   public void put(String key, String val)
   {
      synchronized(this.entries)
      {
         // Strings are encoded the same way populate encodes them, so getString decodes both
         // alike.
         this.put(key, StringUtils.encodeText(val));
      }
   }


   /*--------------------------------------------------------------------------
    * Removes the entry with the specified key from the store
    *------------------------------------------------------------------------*/
   public void remove(String key)
   {
      synchronized(this.entries)
      {
         // Unknown keys are ignored without opening the store.
         if (this.entries.containsKey(key))
         {
            RecordStore recStore = null;

            // Cache anpassen
            this.entries.remove(key);
            // The cache entries go first. A RecordStoreException on open or delete is ignored, so
            // the key stays gone from the cache even if the record remains.
            int recordId = ((Integer)this.recordIds.remove(key)).intValue();

            try
            {
               // With create set to false, a missing store is not created just to delete from it.
               recStore = RecordStore.open(this.context.getContext(), this.storeName, false);
               recStore.deleteRecord(recordId);
            }
            catch (RecordStoreException rsEx)
            { }
            catch (Throwable t)
            { throw new RuntimeException(t.toString()); }
            finally
            {
               try
               { if (recStore != null) recStore.close(); }
               catch (Exception ex)
               { }
            }
         }
      }
   }


   /*--------------------------------------------------------------------------
    * Returns the number of saved entries
    *------------------------------------------------------------------------*/
   public int size()
   {
      synchronized(this.entries)
      {
         return this.entries.size();
      }
   }


   /*--------------------------------------------------------------------------
    * Deletes all RMS stores
    *------------------------------------------------------------------------*/
   public synchronized static void deleteAll()
   {
      // Forgetting the shared tables makes the next open reload from the store. Instances already
      // returned keep their old tables.
      RecordStoreCache.storesByName = null;
      RecordStoreCache.indexesByName = null;
      String [] recordStores = RecordStore.listRecordStores();
      if (recordStores != null)
      {
         for (int I=0; I<recordStores.length; I++)
         {
            try
            {
               System.out.print("Delete RecordStore "+recordStores[I]+"...");
               RecordStore.delete(recordStores[I]);
               System.out.println(" done");
            }
            catch (RecordStoreNotFoundException ex)
            { System.out.println("Couldn't delete RecordStore "+recordStores[I]); }
         }
      }
   }


   /*--------------------------------------------------------------------------
    * Deletes the specified RMS store
    *------------------------------------------------------------------------*/
   public synchronized static void delete(String storeName)
   {
      // Only the cached tables of storeName are emptied, in place, so every instance for it shares them.
      if (RecordStoreCache.storesByName != null)
      {
         Hashtable entries = (Hashtable)RecordStoreCache.storesByName.get(storeName);
         if (entries != null)
         {
            synchronized (entries)
            {
               entries.clear();
               ((Hashtable)RecordStoreCache.indexesByName.get(storeName)).clear();
            }
         }
      }
      try
      {
         System.out.print("Delete RecordStore "+storeName+"...");
         RecordStore.delete(storeName);
         System.out.println(" done");
      }
      catch (RecordStoreNotFoundException ex)
      { System.out.println("Couldn't delete RecordStore "+storeName); }
   }


   /*--------------------------------------------------------------------------
    * Reads the RMS content and adds all stored entries to the hashtable which
    * serves as cache
    *------------------------------------------------------------------------*/
   private void loadFromStore(ContextHolder context)
   {
      RecordStore recStore = null;
      RecordEnumeration recEnum = null;
      int recordId;
      byte [] data;
      String key;
      boolean doSync;

      // Both tables start empty, so a store that cannot be opened yields an empty cache.
      this.entries.clear();
      this.recordIds.clear();

      doSync = false;
      try
      {
         recStore = RecordStore.open(context.getContext(), this.storeName, false);
      }
      catch (RecordStoreException ex)
      { return; }
      catch (Throwable t)
      { throw new RuntimeException(t.toString()); }
      try
      {
         recEnum = recStore.enumerateRecords(null, null, false);
         while (recEnum.hasNextElement())
         {
            recordId = recEnum.nextRecordId();
            data = recStore.getRecord(recordId);
            // Splits at the first zero byte. A record without one is skipped.
            for (int I=0; I<data.length; I++)
               if (data[I] == (byte)0)
               {
                  byte [] keyBytes = StringUtils.subArray(data, 0, I);
                  byte [] valBytes = StringUtils.subArray(data, I+1, data.length);
                  try
                  {
                     key = StringUtils.decodeText(keyBytes);
                  }
                  catch (RuntimeException ex)
                  {
                     ex.printStackTrace();
                     // An undecodable key falls back to bytesToString and triggers a full rewrite
                     // below, so the store then holds it in the current encoding.
                     key = StringUtils.bytesToString(keyBytes);
                     doSync = true;
                  }
                  this.entries.put(key, valBytes);
                  this.recordIds.put(key, new Integer(recordId));
                  break;
               }
         }
      }
      catch (Throwable t)
      { throw new RuntimeException(t.toString()); }
      finally
      {
         // The store is closed before syncToStore deletes and recreates it.
         if (recEnum != null) recEnum.destroy();
         if (recStore != null)
            try
            { recStore.close(); }
            catch (Exception ex)
            { }
      }
      if (doSync) this.syncToStore();
   }


   /*--------------------------------------------------------------------------
    * Writes the whole RMS cache content to the RMS store
    *------------------------------------------------------------------------*/
   private void syncToStore()
   {
      RecordStore recStore = null;
      Enumeration K;
      String      key;
      byte []      val;

      try
      {
         try
         {
            // The context-free variants are used only when context is null. A failed delete, for
            // example of a store that does not exist, is ignored.
            if (this.context == null)
               RecordStore.delete(this.storeName);
            else
               RecordStore.delete(this.context.getContext(), this.storeName);
         }
         catch (RecordStoreException ex)
         { }
         if (this.context == null)
            recStore = RecordStore.open(this.storeName, true);
         else
            recStore = RecordStore.open(this.context.getContext(), this.storeName, true);
         // keys() and getBytes() lock entries again. Java monitors are reentrant, so a caller
         // already holding the lock does not block.
         K = keys();
         while (K.hasMoreElements())
         {
            key = (String)K.nextElement();
            val = getBytes(key);
            byte [] zeroByte = new byte[]{0};
            byte [] keyBytes = StringUtils.encodeText(key);
            byte [] byteArray = StringUtils.concat(keyBytes, StringUtils.concat(zeroByte, val));
            // Every record is added afresh, so each stored record id is replaced by the new one.
            int recordId = recStore.addRecord(byteArray, 0, byteArray.length);
            this.recordIds.put(key, new Integer(recordId));
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         throw new RuntimeException(ex.toString());
      }
      finally
      {
         if (recStore != null)
            try
            { recStore.close(); }
            catch (Exception ex)
            { }
      }
   }
}
