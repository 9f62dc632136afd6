package de.talnolor.ui;

/**
 * Run to continue after a callback
 */
class ResolveRunnable implements Runnable {

	final StationResolver owner;

	ResolveRunnable(StationResolver base) {
		owner = base;
	}

	/**
	 * Runs after each user pick. It commits once nothing is left, and otherwise starts another
	 * resolution pass.
	 */
	@Override
	public void run() {
		// Test if more unresolved are in the list
		if (!owner.hasUnresolved()) {
			// Commit changes
			owner.commit();
		} else {
			// if so continue
			new ResolveAsyncTask(owner).execute();
		}
	}
}
