package de.talnolor.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;

import de.talnolor.main.Talnolor;

/**
 * Voice button of the location search: starts speech recognition with request code 99699. The
 * page gets the result in onActivityResult and puts the first match into the input field.
 */
class VoiceSearchClickListener implements View.OnClickListener {
    final LocationFinderView owner;

    VoiceSearchClickListener(LocationFinderView view) {
        owner = view;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The page unregisters itself when the result arrives.
        Talnolor.instance.addResultListener(owner);
        try {
            Talnolor.instance.startActivityForResult(intent, 99699);
        } catch (ActivityNotFoundException e) {
            // No speech recognizer on this device: nothing to wait for.
            Talnolor.instance.removeResultListener(owner);
        }
    }
}
