/*
 * Dialog button handler: under the owner's lock it sets JNICallback.responseReady and wakes every
 * thread waiting on that lock.
 */
package de.talnolor.android;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {
		final ErrorDialogRunnable owner;

		DialogClickListener(ErrorDialogRunnable owner) {
			this.owner = owner;
		}

		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			synchronized (owner.lock) {
				JNICallback.responseReady = true;
				owner.lock.notifyAll();
			}
		}

	}
