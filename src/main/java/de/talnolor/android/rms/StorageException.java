package de.talnolor.android.rms;

/**
 * Base of all record store errors.
 * It is unchecked, and RecordStoreException extends it: RelationList.readData catches only this
 * class around AppHelper.openDatabase and getRecord, so a missing store must land here, and
 * RssChannel rethrows a RecordStoreFullException from methods that declare only
 * RecordStoreNotFoundException and IOException, so the whole family cannot be checked.
 */
public class StorageException extends RuntimeException
{
   public StorageException(String message)
   {
      super(message);
   }
}
