package de.talnolor.android.rms;

import android.content.Context;

import de.talnolor.android.launcher.TalnolorActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A store of byte records after MIDP's RMS, kept as one file per store in the app's private
 * files. Record ids start at 1 and are never reused. Every change rewrites the store file, so a
 * later open sees it.
 *
 * File "<name, URL-encoded>.rms", written with a DataOutputStream:
 * int next record id, int record count, then per record in ascending id order int id, int length
 * and the bytes.
 *
 * Opening a store that is already open returns the same object, and it stays open until it has
 * been closed as often as it was opened.
 */
public final class RecordStore
{
   /**
    * Set by AppHelper.migrateDatabase to the database file on external storage, or null. When set,
    * the stores are kept in the directory of that file instead of Context.getFilesDir().
    */
   public static File storeFile;

   private static final String SUFFIX = ".rms";

   /** Open stores by file path. */
   private static Hashtable<String, RecordStore> openStores = new Hashtable<String, RecordStore>();
   /** The files directory of the last context seen, for calls that come without a context. */
   private static File filesDir;

   /* Object fields */
   private String  name;
   private File    file;
   private int     nextId;
   private TreeMap<Integer, byte []> records;
   private int     openCount;


   private RecordStore(String name, File file)
   {
      this.name = name;
      this.file = file;
      this.nextId = 1;
      this.records = new TreeMap<Integer, byte []>();
   }


   /*--------------------------------------------------------------------------
    * Opens the named store. With create false a missing store throws
    * RecordStoreNotFoundException; with create true it is made empty.
    *------------------------------------------------------------------------*/
   public static RecordStore open(Context context, String name, boolean create)
      throws RecordStoreNotFoundException
   {
      synchronized (RecordStore.class)
      {
         File file = fileFor(context, name);
         RecordStore store = openStores.get(file.getPath());
         if (store == null)
         {
            store = new RecordStore(name, file);
            if (file.exists())
               store.read();
            else if (create)
               store.write();
            else
               throw new RecordStoreNotFoundException("record store " + name + " not found");
            openStores.put(file.getPath(), store);
         }
         store.openCount++;
         return store;
      }
   }


   /*--------------------------------------------------------------------------
    * Opens the named store with the launcher activity as the context.
    *------------------------------------------------------------------------*/
   public static RecordStore open(String name, boolean create)
      throws RecordStoreNotFoundException
   {
      return open(null, name, create);
   }


   /*--------------------------------------------------------------------------
    * Deletes the named store. An open handle of it is closed.
    *------------------------------------------------------------------------*/
   public static void delete(Context context, String name)
      throws RecordStoreNotFoundException
   {
      synchronized (RecordStore.class)
      {
         File file = fileFor(context, name);
         RecordStore store = openStores.remove(file.getPath());
         if (store != null)
            store.openCount = 0;
         if (!file.exists())
            throw new RecordStoreNotFoundException("record store " + name + " not found");
         if (!file.delete())
            throw new RecordStoreException("record store " + name + " could not be deleted");
      }
   }


   /*--------------------------------------------------------------------------
    * Deletes the named store, with the launcher activity as the context.
    *------------------------------------------------------------------------*/
   public static void delete(String name)
      throws RecordStoreNotFoundException
   {
      delete(null, name);
   }


   /*--------------------------------------------------------------------------
    * Returns the names of all stores, an empty array if there are none or
    * no context is known yet.
    *------------------------------------------------------------------------*/
   public static String [] listRecordStores()
   {
      synchronized (RecordStore.class)
      {
         Vector<String> names = new Vector<String>();
         File [] files = null;
         try
         {
            files = directory(null).listFiles();
         }
         catch (RecordStoreException ex)
         { }
         if (files != null)
            for (int I=0; I<files.length; I++)
            {
               String fileName = files[I].getName();
               if (files[I].isFile() && fileName.endsWith(SUFFIX))
                  names.addElement(decode(fileName.substring(0, fileName.length() - SUFFIX.length())));
            }
         String [] res = new String[names.size()];
         names.copyInto(res);
         return res;
      }
   }


   /*--------------------------------------------------------------------------
    * Adds a record and returns its id. data may be null when numBytes is 0.
    *------------------------------------------------------------------------*/
   public int addRecord(byte [] data, int offset, int numBytes)
   {
      synchronized (RecordStore.class)
      {
         checkOpen();
         int id = this.nextId;
         this.records.put(Integer.valueOf(id), copy(data, offset, numBytes));
         this.nextId++;
         try
         {
            write();
         }
         catch (RecordStoreException ex)
         {
            this.records.remove(Integer.valueOf(id));
            this.nextId = id;
            throw ex;
         }
         return id;
      }
   }


   /*--------------------------------------------------------------------------
    * Returns a copy of the record's bytes (an empty array for an empty
    * record). An unknown or deleted id throws RecordStoreException.
    *------------------------------------------------------------------------*/
   public byte [] getRecord(int recordId)
   {
      synchronized (RecordStore.class)
      {
         checkOpen();
         byte [] data = recordFor(recordId);
         return copy(data, 0, data.length);
      }
   }


   /*--------------------------------------------------------------------------
    * Replaces the bytes of an existing record.
    *------------------------------------------------------------------------*/
   public void setRecord(int recordId, byte [] data, int offset, int numBytes)
   {
      synchronized (RecordStore.class)
      {
         checkOpen();
         byte [] old = recordFor(recordId);
         this.records.put(Integer.valueOf(recordId), copy(data, offset, numBytes));
         try
         {
            write();
         }
         catch (RecordStoreException ex)
         {
            this.records.put(Integer.valueOf(recordId), old);
            throw ex;
         }
      }
   }


   /*--------------------------------------------------------------------------
    * Deletes a record. Its id is not given out again.
    *------------------------------------------------------------------------*/
   public void deleteRecord(int recordId)
   {
      synchronized (RecordStore.class)
      {
         checkOpen();
         byte [] old = recordFor(recordId);
         this.records.remove(Integer.valueOf(recordId));
         try
         {
            write();
         }
         catch (RecordStoreException ex)
         {
            this.records.put(Integer.valueOf(recordId), old);
            throw ex;
         }
      }
   }


   /*--------------------------------------------------------------------------
    * Returns the id the next added record will get.
    *------------------------------------------------------------------------*/
   public int getNextRecordID()
   {
      synchronized (RecordStore.class)
      {
         checkOpen();
         return this.nextId;
      }
   }


   /*--------------------------------------------------------------------------
    * Enumerates the ids of the current records in ascending order. Filter
    * and comparator are not supported and must be null; the enumeration is
    * a snapshot whatever keepUpdated says.
    *------------------------------------------------------------------------*/
   public RecordEnumeration enumerateRecords(Object filter, Object comparator, boolean keepUpdated)
   {
      if (filter != null || comparator != null)
         throw new IllegalArgumentException("record filters and comparators are not supported");
      synchronized (RecordStore.class)
      {
         checkOpen();
         int [] ids = new int[this.records.size()];
         int I = 0;
         for (Integer id : this.records.keySet())
            ids[I++] = id.intValue();
         return new RecordEnumeration(ids);
      }
   }


   public String getName()
   {
      return this.name;
   }


   /*--------------------------------------------------------------------------
    * Closes one open of the store. A store that is not open throws.
    *------------------------------------------------------------------------*/
   public void close()
   {
      synchronized (RecordStore.class)
      {
         checkOpen();
         this.openCount--;
         if (this.openCount == 0)
            openStores.remove(this.file.getPath());
      }
   }


   /*--------------------------------------------------------------------------
    * Private helpers
    *------------------------------------------------------------------------*/
   private void checkOpen()
   {
      if (this.openCount <= 0)
         throw new RecordStoreException("record store " + this.name + " is not open");
   }


   private byte [] recordFor(int recordId)
   {
      byte [] data = this.records.get(Integer.valueOf(recordId));
      if (data == null)
         throw new RecordStoreException("invalid record id " + recordId + " in " + this.name);
      return data;
   }


   private static byte [] copy(byte [] data, int offset, int numBytes)
   {
      byte [] res = new byte[numBytes];
      if (numBytes > 0)
         System.arraycopy(data, offset, res, 0, numBytes);
      return res;
   }


   private static File directory(Context context)
   {
      if (storeFile != null)
         return storeFile.getAbsoluteFile().getParentFile();
      if (context == null)
         context = TalnolorActivity.activity;
      if (context != null)
         filesDir = context.getFilesDir();
      if (filesDir == null)
         throw new RecordStoreException("no context to find the app's files");
      return filesDir;
   }


   private static File fileFor(Context context, String name)
   {
      return new File(directory(context), encode(name) + SUFFIX);
   }


   private static String encode(String name)
   {
      try
      { return URLEncoder.encode(name, "UTF-8"); }
      catch (UnsupportedEncodingException ex)
      { throw new RuntimeException(ex.toString()); }
   }


   private static String decode(String fileName)
   {
      try
      { return URLDecoder.decode(fileName, "UTF-8"); }
      catch (UnsupportedEncodingException ex)
      { throw new RuntimeException(ex.toString()); }
   }


   /*--------------------------------------------------------------------------
    * Reads the store file into this object.
    *------------------------------------------------------------------------*/
   private void read()
   {
      DataInputStream in = null;
      try
      {
         in = new DataInputStream(new BufferedInputStream(new FileInputStream(this.file)));
         this.nextId = in.readInt();
         int count = in.readInt();
         for (int I=0; I<count; I++)
         {
            int id = in.readInt();
            byte [] data = new byte[in.readInt()];
            in.readFully(data);
            this.records.put(Integer.valueOf(id), data);
         }
      }
      catch (IOException ex)
      { throw new RecordStoreException("record store " + this.name + " unreadable: " + ex); }
      finally
      {
         if (in != null)
            try
            { in.close(); }
            catch (IOException ex)
            { }
      }
   }


   /*--------------------------------------------------------------------------
    * Writes this object to a temporary file and renames it over the store
    * file, so the file always holds a whole store.
    *------------------------------------------------------------------------*/
   private void write()
   {
      File tmp = new File(this.file.getPath() + ".tmp");
      DataOutputStream out = null;
      try
      {
         this.file.getParentFile().mkdirs();
         out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
         out.writeInt(this.nextId);
         out.writeInt(this.records.size());
         for (Map.Entry<Integer, byte []> entry : this.records.entrySet())
         {
            byte [] data = entry.getValue();
            out.writeInt(entry.getKey().intValue());
            out.writeInt(data.length);
            out.write(data);
         }
         out.close();
         out = null;
         if (!tmp.renameTo(this.file))
            throw new IOException("cannot replace " + this.file);
      }
      catch (IOException ex)
      { throw new RecordStoreFullException("record store " + this.name + " not written: " + ex); }
      finally
      {
         if (out != null)
            try
            { out.close(); }
            catch (IOException ex)
            { }
         // Gone already after a successful rename.
         tmp.delete();
      }
   }
}
