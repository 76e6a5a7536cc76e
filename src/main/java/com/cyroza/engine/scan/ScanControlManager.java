/*
 * Runs local and cloud scans on top of ScanEngine. One LocalScanController, built on first use
 * around a ScanDelegateImpl, has a lazily built AsyncCloudScanController as its listener, and both
 * read one shared ScanConfig. startScan launches a whole scan from an ApkSource and installs a
 * ScanFinishCallback on the handler so the output is detached when the scan ends. scanFile scans a
 * single file and returns its result. Controller creation, startScan, cancel, pause and
 * applyScanOption lock the instance, and autoScanEnabled is volatile because disableAutoScan does
 * not lock.
 */
package com.cyroza.engine.scan;

import android.content.Context;
import android.text.TextUtils;

import com.cyroza.engine.core.AbstractSdkModule;
import com.cyroza.engine.scan.config.EnhanceConfig;
import com.cyroza.engine.scan.config.ScanConfig;
import com.cyroza.engine.scan.config.flags.ScanFlags;
import com.cyroza.engine.cloud.scan.AsyncCloudScanBuilder;
import com.cyroza.engine.cloud.scan.AsyncCloudScanController;
import com.cyroza.engine.cloud.scan.LocalScanController;
import com.cyroza.engine.cloud.scan.LocalScanControllerBuilder;
import com.cyroza.engine.cloud.scan.OutputTimerThread;
import com.cyroza.engine.cloud.scan.ScanOutput;
import com.cyroza.engine.cloud.scan.ScanOutputDispatcher;
import com.cyroza.engine.scan.config.ScanDelayConfig;
import com.cyroza.engine.scan.source.ApkSource;
import com.cyroza.engine.scan.core.extra.ExtraUtil;
import com.cyroza.engine.scan.core.extra.UpperCaseTransformer;
import com.cyroza.engine.scanner.description.VirusDescLoader;
import com.cyroza.engine.scanner.option.ScanOption;
import com.cyroza.engine.security.AVLScanOption;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.util.TimeoutCache;

import java.io.File;

/**
 * 扫描引擎的简单实现
 * 
 */
public final class ScanControlManager extends AbstractScanTask {
	// 缓存扫描结果的超时设置
	private final TimeoutCache timeoutCache;
	// 扫描配置
	private final ScanConfig scanConfig;
	// 上下文
	private final Context context;
	// 扫描代理
	private ScanDelegate delegate;
	// 扫描控制器
	private LocalScanController scanController;
	// 云查控制器
	private AsyncCloudScanController cloudController;

	// 自动进行扫描
	private volatile boolean autoScanEnabled = true;

	/**
	 * 创建扫描过程的管理者
	 * 
	 * <p>
	 * 扫描选项不是延时配置时，使用默认的超时设置
	 * 
	 * @param avl 核心类
	 * @param option 扫描选项
	 */
	public ScanControlManager(AbstractSdkModule avl, ScanDelayConfig option) {
		super(avl, option);

		context = avl.getContext();
		delegate = new ScanDelegateImpl(this);

		ScanOption scanOpt = super.getScanOption();
		// A ScanDelayConfig option supplies the TimeoutCache window through getDelayMs; any other
		// option type, or none, falls back to 500L.
		final ScanDelayConfig opt = scanOpt instanceof ScanDelayConfig ? (ScanDelayConfig) scanOpt : null;
		if (opt != null) {
			timeoutCache = new TimeoutCache(opt.getDelayMs());
		} else {
			timeoutCache = new TimeoutCache(500L);
		}
		scanConfig = new ScanConfig(getConfig());

		// cloudScanConfig is the same object as scanConfig, so the enhance settings land in the
		// config that both controllers are built from.
		ScanConfig cloudScanConfig = scanConfig;
		cloudScanConfig.setEnhance(new EnhanceConfig(getConfig()));

		//检测到有更新时，重新设置扫描选项
		avl.addListener(new ScanRefreshListener(this));
	}

	/**
	 * 获得本地扫描控制器
	 * 
	 * @return 本地扫描控制器
	 */
	private synchronized LocalScanController getScanController() {
		if (scanController != null) {
			return scanController;
		}

		if (delegate == null) {
			return null;
		}
		LocalScanControllerBuilder builder = new LocalScanControllerBuilder(this);
		// Options are pushed to the delegate before the controller is built, so its first scan
		// uses the current scan option and category.
		applyScanOption();
		LocalScanController controller = builder
				.setScanConfig(scanConfig).useDefaultThreads().setScanner(delegate).build();
		controller.prepare();
		// The cloud controller is created here on first use and registered as the local
		// controller's listener; getCloudController locks the same monitor, which is reentrant.
		controller.setListener(getCloudController());
		scanController = controller;
		return scanController;
	}


	private synchronized AsyncCloudScanController getCloudController() {
		if (cloudController != null) {
			return cloudController;
		}

		AsyncCloudScanController controller = new AsyncCloudScanBuilder(this)
				.setCloudConfig(scanConfig)
				.setMd5Provider(new UpperCaseTransformer())
				.build();
		controller.initCache();
		cloudController = controller;
		return cloudController;
	}

	/**
	 * Builds a fresh AVLScanOption from the current config each time. It runs when the local
	 * controller is first built and again after every update reported to ScanRefreshListener.
	 */
	final synchronized void applyScanOption() {
		if (delegate != null) {
			AVLScanOption scanOption = new AVLScanOption();
			scanOption.setScanOpt(scanConfig.getScanOpt());
			scanOption.setCategory(scanConfig.getCategory());
			delegate.setScanOption(scanOption);
		}
	}

	@Override
	public final synchronized int startScan(ApkSource source,
			ScanHandler handler) {
		final int code;
		final LocalScanController controller = getScanController();
		// Return codes: -5 when no controller exists, -1 while a scan is running or the
		// TimeoutCache window is still open, and 0 once the scan has been started.
		if (controller == null) {
			Logger.error("create controller fail");
			code = -5;
		} else if (timeoutCache.isWithinTimeout() || controller.isRunning()) {
			Logger.log("ScanControlManager",
					"already scanning all");
			code = -1;
		} else {
			final ScanOutput scanOutput;
			if (scanConfig != null) {
				scanOutput = new OutputTimerThread(scanConfig, handler, controller);
			} else {
				scanOutput = new ScanOutputDispatcher(handler);
			}
			// The handler calls this callback on batch-done or cancel messages, detaching
			// scanOutput. It is set before start, so it is already in place for any finish
			// message.
			ScanFinishCallback callback = new ScanFinishCallback(this, scanOutput);
			handler.setFinishCallback(callback);
			// Rescan is reset to off for each scan. It is turned on only when a request URL is
			// set, auto scan is enabled, cloud flags exist and flag 0 is clear.
			controller.setRescanEnabled(false);
			boolean cloudEnabled = !TextUtils.isEmpty(scanConfig.getRequestUrl());
			ScanFlags cloudScanFlags = null;
			if (scanConfig != null) {
				cloudScanFlags = scanConfig.getCloudScanFlags();
			}
			if (cloudEnabled && autoScanEnabled && cloudScanFlags != null
					&& !cloudScanFlags.hasFlag(0)) {
				controller.setRescanEnabled(true);
				controller.notifyFinished();
			}
			controller.start(source, scanOutput);
			code = 0;
		}
		return code;
	}

	@Override
	public final ScanResult scanFile(ScanInput input) {
		// Stays null when no controller exists, the path is empty, or the path is missing or is a
		// directory.
		ScanResult output = null;
		LocalScanController controller = getScanController();
		if (controller == null) {
			Logger.error(" create control fail ");
		} else {
			ExtraUtil.collectInfo(context, input, input.getFilePath(), 65792);
			String filePath = input.getFilePath();
			if (TextUtils.isEmpty(filePath)) {
				Logger.error("can not find the path, failed");
			} else {
				File file = new File(filePath);
				if (file.exists() && !file.isDirectory()) {
					boolean cloudEnabled = !TextUtils.isEmpty(scanConfig.getRequestUrl());
					ScanFlags cloudScanFlags = null;
					if (scanConfig != null) {
						cloudScanFlags = scanConfig.getCloudScanFlags();
					}
					// Same cloud condition as startScan; only when it holds is the input passed to
					// notifyResult.
					if (cloudEnabled && autoScanEnabled && cloudScanFlags != null
							&& !cloudScanFlags.hasFlag(0)) {
						getScanController().notifyResult(input);
					}
					output = getScanController().scanWithMinDelay(input);
					if (output != null && !TextUtils.isEmpty(output.getVirusName())) {
						ScanOption snapshot = getScanOption();
						// A description is attached only for a detected virus name at scan level
						// 1. putExtra drops empty values, so an empty or null description leaves
						// no virusInfo entry.
						if (snapshot != null && snapshot.getScanLevel() == 1) {
							VirusDescLoader dict = VirusDescLoader.getInstance(this);
							if (dict != null) {
								output.putExtra("virusInfo",
										dict.getDescription(output.getVirusName()));
							}
						}
					}
				} else {
					Logger.logFormat("ScanControlManager",
							"file : %s is not exist, or is a directory path", filePath);
				}
			}
		}
		return output;
	}

	@Override
	public final void disableAutoScan() {
		// Affects only the cloud condition checked by later startScan and scanFile calls; a
		// running scan continues.
		autoScanEnabled = false;
	}

	@Override
	public final synchronized int cancel() {
		// Shares pause's logic and return codes.
		return pause();
	}

	@Override
	public final synchronized int pause() {
		// Stops at most one scan per call: the local scan if it is running and not already
		// stopping, otherwise the cloud scan under the same test. Returns -1 when neither is
		// active.
		if (scanController != null && scanController.isRunning() && !scanController.isStopRequested()) {
			scanController.cancel();
		} else if (cloudController != null && cloudController.isScanning() && !cloudController.isStopping()) {
			cloudController.stopScan();
		} else {
			return -1;
		}
		return 0;
	}

}
