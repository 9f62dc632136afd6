/*
 * Creates the shared MapScreen under the LiveMapLoader class lock if none exists; on failure it
 * stores the exception in loadError instead.
 */
package de.talnolor.android.livemap;

final class InitLiveMapTask implements Runnable {
	public void run() {
		synchronized (LiveMapLoader.class) {
			if (LiveMapLoader.liveMap == null) {
				try {
					LiveMapLoader.liveMap = new MapScreen(null);
				}
				catch (LiveMapException e) {
					LiveMapLoader.loadError = e;
					LiveMapLoader.liveMap = null;
				}
			}
		}
	}
}
