package de.talnolor.android.rms;

/**
 * The named store does not exist (open without create, delete).
 */
public class RecordStoreNotFoundException extends RecordStoreException
{
   public RecordStoreNotFoundException(String message)
   {
      super(message);
   }
}
