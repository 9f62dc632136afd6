package de.talnolor.android.rms;

/**
 * Walks the record ids that a store held when RecordStore.enumerateRecords was called, in
 * ascending order. Later changes to the store are not seen.
 */
public final class RecordEnumeration
{
   private int [] ids;
   private int    next;


   RecordEnumeration(int [] ids)
   {
      this.ids = ids;
      this.next = 0;
   }


   /*--------------------------------------------------------------------------
    * Indicates if another record id follows. False after destroy.
    *------------------------------------------------------------------------*/
   public boolean hasNextElement()
   {
      return this.next < this.ids.length;
   }


   /*--------------------------------------------------------------------------
    * Returns the next record id. Past the end it throws, as MIDP's
    * InvalidRecordIDException does.
    *------------------------------------------------------------------------*/
   public int nextRecordId()
   {
      if (!hasNextElement())
         throw new RecordStoreException("no more records");
      return this.ids[this.next++];
   }


   /*--------------------------------------------------------------------------
    * Releases the id list. The enumeration is empty afterwards.
    *------------------------------------------------------------------------*/
   public void destroy()
   {
      this.ids = new int[0];
      this.next = 0;
   }
}
