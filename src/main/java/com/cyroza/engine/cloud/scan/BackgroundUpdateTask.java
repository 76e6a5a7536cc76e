package com.cyroza.engine.cloud.scan;

final class BackgroundUpdateTask implements Runnable {
	/** the parent controller */
	final LocalScanController controller;
	
	/**
	 * @param c the controller
	 */
	BackgroundUpdateTask(final LocalScanController c) {
		this.controller = c;
	}
	

	@Override
	public final void run() {
		// The cache is only built by prepare(), so it can still be null here.
		if (this.controller.cache != null) {
			// invoked once the scan task has ended
			this.controller.cache.trim();
		}
	}
}
