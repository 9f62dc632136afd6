package de.talnolor.android;

import android.content.Intent;

/**
 * Listener interface for receiving callbacks from the Android system
 * indicating the requested startActivityForResult action has been handled.
 */
public interface ActivityResultListener
{
    /**
     * Method by which to receive Android callbacks for started activities.
     *
     * @param requestCode The code indicating the type of activity requested
     * @param resultCode The code indicating the return result of the activity
     * @param data The intent and any extra data that might have come back
     *  from the activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
