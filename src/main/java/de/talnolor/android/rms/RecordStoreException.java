package de.talnolor.android.rms;

/**
 * A record store operation failed: unknown record id, store not open, unreadable store file.
 */
public class RecordStoreException extends StorageException
{
   public RecordStoreException(String message)
   {
      super(message);
   }
}
