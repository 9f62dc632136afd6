package de.talnolor.android.rms;

/**
 * The store file could not be written, which in the app's private files means no space is left.
 * The change that caused it is undone.
 */
public class RecordStoreFullException extends RecordStoreException
{
   public RecordStoreFullException(String message)
   {
      super(message);
   }
}
