package de.talnolor.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;

import de.talnolor.main.Talnolor;

/**
 * Microphone button of the home screen: starts speech recognition with request code 99698. The
 * home screen gets the result in onActivityResult and searches for the first match.
 */
class VoiceSearchListener implements View.OnClickListener
{
  final HomeScreen home;

  VoiceSearchListener(HomeScreen home) {
    this.home = home;
  }

  @Override
  public void onClick(View view) {
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    // The screen unregisters itself when the result arrives.
    Talnolor.instance.addResultListener(home);
    try {
      Talnolor.instance.startActivityForResult(intent, 99698);
    } catch (ActivityNotFoundException e) {
      // No speech recognizer on this device: nothing to wait for.
      Talnolor.instance.removeResultListener(home);
    }
  }
}
