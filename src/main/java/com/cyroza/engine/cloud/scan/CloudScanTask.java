/*
 * Runs one scan request on a pool thread. It hashes the file and, if the controller already holds
 * a timed-out input with the same hash, sends a TIMEOUT result with certificate info and skips the
 * scan. Otherwise it waits out any pause, scans through the controller, and hands the result to
 * the handler. Cancellation is checked before the wait, after it and again before sending, so a
 * cancelled run delivers nothing.
 */
package com.cyroza.engine.cloud.scan;

import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;
import com.cyroza.engine.scan.ScanVerdict;
import com.cyroza.engine.scan.core.extra.ExtraUtil;
import com.cyroza.engine.util.Logger;

final class CloudScanTask implements Runnable {

	/** the parent controller */
	final LocalScanController controller;
	
	private final ScanHandler callback;

	/** the target file to scan */
	private final ScanInput request;
	
	/**
	 * @param c the controller
	 * @param i the input
	 * @param h the callback
	 */
	CloudScanTask(final LocalScanController c, final ScanInput i, final ScanHandler h) {
		this.controller = c;
		this.request = i;
		this.callback = h;
	}
	

	@Override
	public final void run() {
		final ScanResult result;
		
		request.computeFileHash();
		// The map is keyed by file hash and filled by the controller's onMissedInput, so the hash
		// must be computed first or the lookup cannot match.
		final ScanInput input = (ScanInput) this.controller.pendingResults.get(request.getFileHash());

		if (input != null) {
			result = new ScanResult(request);

			result.setVerdict(ScanVerdict.TIMEOUT);
			ExtraUtil.fillCertInfo(this.controller.context, result, this.controller.strategy);
			this.callback.sendResult(result);
			Logger.logf("CloudScan", "%s is timeout, skip scanning", request.getFilePath());
			
		} else if (!this.controller.cancelled.get()) {
			// wait while paused unless cancelled
			while (this.controller.paused.get() && !this.controller.cancelled.get()) {
				try {
					Thread.sleep(100);
				} catch (final InterruptedException e) {
					// ignore this, check will done when finish waiting
				}
			}

			if (!this.controller.cancelled.get()) {
				// Flag 2 is the only flag value for which the controller's scan considers an
				// enhanced scan; scanWithMinDelay sets 1 instead.
				request.setFlags(2);
				result = this.controller.scan(request);

				// A second pause wait holds the finished result, so nothing is delivered while
				// paused; an interrupt just re-enters the loop check.
				while (this.controller.paused.get() && !this.controller.cancelled.get()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}

				if (!this.controller.cancelled.get()) {
					this.callback.sendResult(result);
				}
			}
		}
	}
}
