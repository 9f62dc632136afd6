/*
 * Builds the input row of an InputPage on the UI thread, choosing by the page's flags: a multiline
 * page gets an auto-complete editor and buttons in one horizontal row, an inline page a single
 * edit text whose key events go to the page's onKey. Either view is inserted at index 0 of the
 * page's root layout, above the other content.
 */
package de.talnolor.ui;

import android.widget.LinearLayout;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.Talnolor;

class InputPageInitializer implements Runnable {
	final InputPage page;

	InputPageInitializer(final InputPage page) {
		this.page = page;
	}

	@Override
	public void run() {
		// Any exception is swallowed; the row is added last, so a failure leaves the page without
		// it.
		try {
			if (this.page.multiline) {
				final LinearLayout linearLayout = new LinearLayout(TalnolorActivity.activity);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				this.page.editor = ViewFactory.createAutoCompleteText(this.page.text,
						"< " + Localizer.getText("SL_INPUT_INIT_HELP"));
				// Weight 1 lets the editor take the width left after the buttons, which keep their
				// natural size with weight 0.
				linearLayout.addView(this.page.editor, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				this.page.okButton = ViewFactory.createButton(Localizer.getText("CMD_OK"));
				linearLayout.addView(this.page.okButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
				// The '+' button is always created and stored but only added when a location
				// server is known.
				this.page.addButton = ViewFactory.createButton(" + ");
				if (Talnolor.hasLocationServer()) {
					linearLayout.addView(this.page.addButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
				}
				this.page.rootLayout.addView(linearLayout, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			else if (this.page.inlineEdit) {
				this.page.editor = ViewFactory.createEditText(this.page.text, "< " + Localizer.getText("SL_INPUT_INIT_HELP"));
				this.page.editor.setOnKeyListener(this.page);
				this.page.rootLayout.addView(this.page.editor, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		catch (Exception ignored) {
		}
	}
}
