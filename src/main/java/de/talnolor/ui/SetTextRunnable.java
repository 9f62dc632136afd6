/*
 * Sets a given text on the owner's editor; TextInputField runs it on the UI thread.
 */
package de.talnolor.ui;

class SetTextRunnable implements Runnable
{
	final TextInputField owner;
	final String text;
    SetTextRunnable( TextInputField owner, String text )
    {
		this.owner = owner;
    	this.text = text;
    }
    
	@Override
	public void run() {
		owner.editor.setText(text);
	}
}
