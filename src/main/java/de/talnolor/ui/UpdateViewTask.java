/*
 * Redraws the progress dialog on the UI thread from fields that the request thread updates. It
 * does nothing in states 0 and 2.
 */
package de.talnolor.ui;

import java.util.Enumeration;

class UpdateViewTask implements Runnable {

	final ProgressRequestDialog owner;

	UpdateViewTask(ProgressRequestDialog owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.state == 0) {
			return;
		}
		if (owner.state == 1) {
			StringBuffer buffer = new StringBuffer( "" );

			// 2048 bytes show "2 KByte", but exactly 1024 shows "1024 Byte".
			if ( owner.totalBytes > 1024 ) {
				buffer.append( owner.totalBytes / 1024 + " KByte" );
			} else {
				buffer.append( owner.totalBytes + " Byte" );
			}
			owner.sizeView.setText(buffer.toString());
			if( owner.statusMessage != null ) {
				owner.messageView.setText(owner.statusMessage);
			}
		
			buffer = new StringBuffer();
			// Walks the messages from newest to oldest, skipping empty slots.
			for (int temp = 0; temp < owner.messages.size(); temp++) {
				String entry = (String) owner.messages.elementAt( owner.messages.size()-temp-1 );
				if( entry != null ) {
					buffer.append( entry + "\n" );
				}		
			}
			String message = buffer.toString();
			// The toast appears only when the text changed, yet lastMessage is always updated.
			if( ( message.length() > 0 ) && 
				!message.equals( owner.lastMessage ) ) {
				owner.toast.cancel();
				owner.toast.setText(message);
				owner.toast.show();
			}
			owner.lastMessage = message;
		    
			owner.titleView.setText(owner.title);
			owner.momentView.setText(Localizer.getText("AW_MOMENT"));
			
			int overallSize = 1;
			
			int temp = 0;
			// The request's thread adds and removes levels meanwhile: the walk holds the list's lock.
			synchronized (owner.progressEntries) {
			// Combines the levels like mixed-radix digits, so {0,1},{2,5} gives overallSize 5 and
			// temp 2.
			for (Enumeration enumeration = owner.progressEntries.elements(); enumeration.hasMoreElements();) {
				int entry[] = (int[]) enumeration.nextElement();
				overallSize *= entry[1];
				temp *= entry[1];
				temp += entry[0];
			}
			}
		}
	}
}
