/*
 * Restores the owner's stored hint on its editor; the field runs it on the UI thread.
 */
package de.talnolor.ui;

class ResetHintRunnable implements Runnable
{
	final TextInputField owner;
    ResetHintRunnable( TextInputField owner )
    {
		this.owner = owner;
    }
    
	@Override
	public void run()
	{
		owner.editor.setHint(owner.hint);
	}
}
