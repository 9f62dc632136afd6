/*
 * Sets a given hint on the owner's editor; TextInputField runs it on the UI thread.
 */
package de.talnolor.ui;

class SetHintRunnable implements Runnable
{
	final TextInputField owner;
	final String hint;
    SetHintRunnable( TextInputField owner, String hint )
    {
		this.owner = owner;
    	this.hint = hint;
    }
	@Override
	public void run() {
		owner.editor.setHint(hint);
	}
}
