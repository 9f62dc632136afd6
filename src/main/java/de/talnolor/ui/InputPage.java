/*
 * Base for pages that take text input: it holds the entered text and, depending on multiline or
 * inlineEdit, an editor view that InputPageInitializer builds on the UI thread when items are set.
 * Key releases copy the editor's text into text and report cmdInputDone, then cmdInputClear, to
 * the page's selection listener. setText stores the text at once and updates the editor later on
 * the UI thread, so reading text never waits for the view.
 */
package de.talnolor.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.android.launcher.TalnolorActivity;

public abstract class InputPage extends ContentScreen implements View.OnKeyListener {

	protected static final Choice cmdInputDone;
	protected static final Choice cmdInputAlt;
	protected static final Choice cmdInputClear;
	protected EditText editor;
	/**
	 * Current input; setText updates it at once, while the editor gets the value later on the UI
	 * thread.
	 */
	protected String text;
	protected int inputType;
	protected boolean inlineEdit;
	/**
	 * Chooses the editor InputPageInitializer builds: multiline takes precedence over inlineEdit,
	 * and with neither the page has no editor.
	 */
	protected boolean multiline;
	protected Button okButton;
	protected Button addButton;

	public InputPage() {
		this.editor = null;
		this.text = "";
		this.inputType = -1;
		this.inlineEdit = false;
		this.multiline = false;
		this.okButton = null;
		this.addButton = null;
	}

	@Override
	protected void setItems2(final ItemRow[] array) {
		// The editor is built on the UI thread, so it may still be null when setItems2 returns.
		TalnolorActivity.activity.runOnUiThread(new InputPageInitializer(this));
		super.setItems2(array);
	}

	@Override
	public boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
		final SelectionListener listener = this.getListener();
		// Acts only on key release (action 1, ACTION_UP) and ignores the centre key (code 23,
		// DPAD_CENTER).
		if (this.editor != null && listener != null && keyEvent.getAction() == 1) {
			if (keyCode != 23) {
				// A key from another view is replayed into the editor as down and up; if the
				// editor takes neither, the key is not treated as input.
				if (view != this.editor) {
					final boolean handledDown = this.editor.onKeyDown(keyCode, keyEvent);
					final boolean handledUp = this.editor.onKeyUp(keyCode, keyEvent);
					if (!handledDown && !handledUp) {
						return false;
					}
				}
				// The editor text is copied before the listener is told, so the listener can read
				// text.
				this.text = this.editor.getText().toString();
				listener.onSelected(InputPage.cmdInputDone, this);
				listener.onSelected(InputPage.cmdInputClear, this);
			}
		}
		// Always false, so the key still gets its default handling.
		return false;
	}

	/**
	 * Multiline pages read the live editor text; inline pages return text, which onKey copies from
	 * the editor on each key release.
	 */
	protected String refreshView() {
		if (!this.multiline || this.editor == null) {
			return this.text;
		}
		return this.editor.getText().toString();
	}

	public void setText(final String s) {
		this.text = s;
		TalnolorActivity.activity.runOnUiThread(new InputPageTextSetter(this, s));
	}

	/**
	 * Moves the editor's caret to the given position, at most to the end of its text. Without an
	 * editor nothing happens.
	 */
	protected void setCaretPosition(final int position) {
		if (this.editor != null) {
			// E.g. with text 'abc', position 7 gives 3 and -2 gives 0.
			this.editor.setSelection(Math.max(0, Math.min(position, this.editor.length())));
		}
	}

	/**
	 * Deletes up to count characters before the caret (the end of the text without an editor)
	 * and sets the rest as the text.
	 */
	protected void deleteBeforeCaret(final int count) {
		final String current = this.editor != null ? this.editor.getText().toString() : this.text;
		// getSelectionStart can be -1 without a selection; that and out-of-range values fall back
		// to the end. Example: 'hello' with caret 5 and count 2 gives 'hel'; count 9 clears
		// everything before the caret.
		int caret = this.editor != null ? this.editor.getSelectionStart() : current.length();
		if (caret < 0 || caret > current.length()) {
			caret = current.length();
		}
		final int start = Math.max(0, caret - count);
		this.setText(current.substring(0, start) + current.substring(caret));
	}

	public void onSelect2(final int n) {
	}

	@Override
	protected void onStepTwo(final int n) {
	}

	@Override
	protected void onStepFour(final int n) {
	}

	@Override
	protected void onStepSix(final int n) {
	}

	@Override
	protected void onResume() {
		// Puts the stored text back into the editor and re-adds the back command when one is set.
		if (this.editor != null) {
			this.editor.setText(this.text);
		}
		if (backCommand != null) {
			this.addItem(backCommand);
		}
	}

	static {
		cmdInputDone = new Choice("", Choice.TYPE_HIDDEN, 2);
		cmdInputAlt = new Choice("", Choice.TYPE_HIDDEN, 2);
		cmdInputClear = new Choice("", Choice.TYPE_HIDDEN, 2);
	}
}
