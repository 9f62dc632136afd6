/*
 * Carries a text to the UI thread and puts it into the page's editor, when the page has one.
 */
package de.talnolor.ui;

class InputPageTextSetter implements Runnable {
	final InputPage page;
	final String text;

	InputPageTextSetter(final InputPage page, final String text) {
		this.page = page;
		this.text = text;
	}

	@Override
	public void run() {
		if (this.page.editor != null) {
			this.page.editor.setText(this.text);
		}
	}
}
