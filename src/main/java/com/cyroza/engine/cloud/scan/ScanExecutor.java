/*
 * Connects the base ScanController to the local controller. Each input becomes a CloudScanTask
 * submitted to the controller's pool, and the futures are kept so unfinished tasks can be
 * cancelled at the end. Both finish paths save the daily enhanced-scan record when enhance is
 * enabled, then start a thread that trims the cache, then run the base finish, and lastly cancel
 * the futures and shut the pool down. Other hooks keep the async listener in step: pending
 * requests are cleared at start and added per item, and the listener is told when data is ready.
 */
package com.cyroza.engine.cloud.scan;

import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;
import com.cyroza.engine.scan.id.PackedId;
import com.cyroza.engine.scan.source.ApkSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

final class ScanExecutor extends ScanController {
	final LocalScanController controller;
	private final List futures;
	private final ThreadPoolExecutor executor;
	private volatile boolean stopRequested;
	private volatile boolean completed;
	private final Object stateLock = new Object();

	ScanExecutor(final LocalScanController controller, final ThreadPoolExecutor executor,
			final ScanOutput callback, final ApkSource source) {
		super(callback, source);

		this.controller = controller;
		this.executor = executor;
		this.stopRequested = false;
		this.completed = false;
		this.futures = new ArrayList();
	}
	
	private void startBackgroundUpdate() {
		final BackgroundUpdateTask task = new BackgroundUpdateTask(this.controller);
		final Thread background = new Thread(task);
		background.start();
	}
	
	/**
	 * Low holds today as yyyyMMdd and high the current count, the same layout start reads back.
	 */
	private PackedId createDailyRecord() {
		final PackedId dailyRecord = new PackedId(0L);

		final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		final int today = Integer.parseInt(format.format(new Date(System.currentTimeMillis())));
		dailyRecord.setLow(today);
		dailyRecord.setHigh(this.controller.dailyScanCount.get());

		return dailyRecord;
	}


	private void cancelFutures() {
		// cancel(true) interrupts running tasks; CloudScanTask swallows the interrupt in its
		// sleeps and goes on checking the controller flags.
		for (final Future f : (List<Future>) this.futures) {
			if (f != null && !f.isDone()) {
				f.cancel(true);
			}
		}

		this.futures.clear();
	}

	@Override
	public final void finish(int errorCode) {
		if (this.controller.listener != null) {
			this.controller.listener.notifyDataReady();
		}
		
		super.finish(errorCode);
	}

	@Override
	protected final void onSingleResult(ScanResult result) {
		super.onSingleResult(result);
	}


	@Override
	public final boolean onItem(ScanInput item) {
		if (this.controller.listener != null) {
			this.controller.listener.addPendingRequest(item);
		}
		
		return super.onItem(item);
	}

	@Override
	public final boolean submitTask(final Runnable task) {
		boolean result = false;

		synchronized (this) {
			// Once the pool is shut down, submission returns false instead of throwing
			// RejectedExecutionException.
			if (this.executor != null && !this.executor.isShutdown()) {
				final Future f = this.executor.submit(task);
				this.futures.add(f);
				result = true;
			}
		}

		return result;
	}

	@Override
	protected final void finishWithError(final int errCode) {
		if (this.controller.scanConfig.getEnhance().isEnabled()) {
			this.controller.saveDailyCount(this.createDailyRecord());
		}

		this.startBackgroundUpdate();

		super.finishWithError(errCode);

		synchronized (this.stateLock) {
			this.completed = true;
		}

		this.cancelFutures();
		this.executor.shutdown();
	}

	@Override
	protected final void finishScan() {
		if (this.controller.scanConfig.getEnhance().isEnabled()) {
			this.controller.saveDailyCount(this.createDailyRecord());
		}

		this.startBackgroundUpdate();

		super.finishScan();

		synchronized (this.stateLock) {
			this.completed = true;
		}

		this.cancelFutures();
		this.executor.shutdown();
	}

	@Override
	protected final void handleInput(final ScanInput input) {
		// The task sends results through the base class handler, so they pass through
		// ScanHandler's finished check.
		this.submitTask(new CloudScanTask(this.controller, input, this.handler));
		super.handleInput(input);
	}

	@Override
	protected final void startScan() {
		if (this.controller.listener != null) {
			this.controller.listener.clearPendingRequests();
		}
		super.startScan();
	}

	@Override
	protected final void dispatchScan() {
		synchronized (this.stateLock) {
			this.stopRequested = true;
		}
		
		super.dispatchScan();
	}

}
