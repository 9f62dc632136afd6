/*
 * Builds the auto-complete editor for a TextInputField on the UI thread. Suggestions start after
 * one typed character, focus changes are reported to the field, the suggestion source is set up,
 * and taps on suggestions go to SuggestionClickListener.
 */
package de.talnolor.ui;

import android.widget.AutoCompleteTextView;
import de.talnolor.android.ViewFactory;

class InitViewRunnable implements Runnable
{
	final TextInputField owner;
    InitViewRunnable( TextInputField owner )
    {
		this.owner = owner;
    }
    
	@Override
	public void run()
	{
		owner.editor = (AutoCompleteTextView) ViewFactory.createAutoCompleteText (owner.text, owner.hint);
        ((AutoCompleteTextView)owner.editor).setThreshold(1);
		owner.editor.setOnFocusChangeListener (owner);

		owner.setupAutoComplete();

		((AutoCompleteTextView) owner.editor).setOnItemClickListener(new SuggestionClickListener(this));

	}
}
