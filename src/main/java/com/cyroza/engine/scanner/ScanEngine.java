/*
 * Wraps the native antivirus engine as the SDK module named "av". A reference count makes only the
 * first acquire initialise the engine and only the last release free it and shut down the cleanup
 * executor. scanFile holds a shared read lock, and scanWithEngine holds the exclusive write lock
 * while it brings up and tears down a second native engine around one scan, so the two kinds of
 * scan never overlap. Engine options are read from configuration once, in the constructor, and
 * pushed into the engine after a successful first initialisation.
 */
package com.cyroza.engine.scanner;

import android.text.TextUtils;

import com.cyroza.engine.conf.LogManager;
import com.cyroza.engine.core.AbstractSdkModule;
import com.cyroza.engine.core.SdkModuleWrapper;
import com.cyroza.engine.scanner.option.DefaultScanOption;
import com.cyroza.engine.scanner.option.ScanOption;
import com.cyroza.engine.scanner.update.EngineUpdater;
import com.cyroza.engine.security.AVLA;
import com.cyroza.engine.security.AVLScanOption;
import com.cyroza.engine.security.EngineOption;
import com.cyroza.engine.update.UpdateConfigBase;
import com.cyroza.engine.update.UpdateManager;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 杀毒引擎
 */
public class ScanEngine extends SdkModuleWrapper {

	/**
	 * 引擎配置选项
	 */
	private final EngineOption engineOptions;

	/**
	 * 初始化次数
	 */
	private final AtomicInteger initCount = new AtomicInteger(0);

	/**
	 * 引擎升级任务
	 */
	private UpdateManager updateManager;

	/**
	 * 引擎升级任务锁
	 */
	private final Object updateLock = new Object();

	/**
	 * 定时任务执行器，引擎释放时关闭
	 */
	private ScheduledExecutorService cleanupExecutor;

	private final Object executorLock = new Object();

	/**
	 * 扫描锁，确保两个不同的API在执行不同的扫描时，能保持互斥
	 */
	private final ReentrantReadWriteLock scanLock = new ReentrantReadWriteLock();

	/**
	 * 扫描选项
	 */
	private ScanOption scanOption;

	public ScanEngine(AbstractSdkModule sdkModule, ScanOption scanOption) {
		super(sdkModule);
		if (scanOption != null) {
			this.scanOption = scanOption;
		} else {
			this.scanOption = new DefaultScanOption();
		}
		// Options are read only here, so this instance never sees later changes to the
		// configuration.
		this.engineOptions = new EngineOptionReader(getConfig()).loadOptions();
	}

	/**
	 * 日志模块已初始化时打开日志选项的第2位，否则清除该位
	 */
	private static void applyLogOption(AVLScanOption scanOption) {
		int logOption = scanOption.getScanLogOption();
		// Example: option 1 with logging initialised becomes 3. Option 3 without logging loses 2
		// and becomes 1, while option 1 without logging is left untouched.
		if (LogManager.isInitialized()) {
			scanOption.setScanLogOption(logOption | 2);
		} else {
			if ((logOption & 2) != 0) {
				logOption -= 2;
				scanOption.setScanLogOption(logOption);
			}
		}
	}

	@Override
	public final String getModuleName() {
		return "av";
	}

	/**
	 * @return 引擎初始化结果，负数表示初始化出错，引擎已初始化时返回666
	 */
	public final synchronized int acquire() {
		int result = 666;
		// Only the step from 0 to 1 initialises the native engine. Every later call skips it and
		// returns 666 unchanged.
		if (initCount.incrementAndGet() == 1) {
			result = AVLA.getInstance().initEngine();
			// Engine options are applied only when initEngine reports 0.
			if (result == 0) {
				AVLA.getInstance().setEngineOption(engineOptions);
			}
		}
		// A negative init result stores false for the last init state. Success does not write the
		// flag back to true here.
		if (result < 0) {
			getPrefs().putBoolean("AVLA_LAST_INIT_STATE", false);
		}
		return result;
	}

	public final synchronized int release() {
		int result = 666;
		// Only the step back to 0 frees the native engine. executorLock guards the executor
		// reference while it is shut down and cleared.
		if (initCount.decrementAndGet() == 0) {
			result = AVLA.getInstance().releaseEngine();
			synchronized (executorLock) {
				if (cleanupExecutor != null) {
					cleanupExecutor.shutdown();
					cleanupExecutor = null;
				}
			}
		}
		return result;
	}

	/**
	 * 扫描文件
	 *
	 * @param filePath     file absolute path
	 * @param scanOption   The scan option.
	 * @return The first item of the engine result, or null.
	 */
	public final String scanFile(String filePath, AVLScanOption scanOption) {
		String virusName = null;
		final ReentrantReadWriteLock.ReadLock readLock = scanLock.readLock();
		// The read lock lets several scanFile calls run together, but it blocks while
		// scanWithEngine holds the write lock.
		readLock.lock();
		applyLogOption(scanOption);
		String[] results;
		try {
			results = AVLA.getInstance().scanEx(filePath, scanOption.getNativeOption());
		} finally {
			readLock.unlock();
		}
		if (results != null) {
			if (results.length != 0) {
				final ScanReport report;
				// results[0] is always the returned name. A non-empty second entry is the raw
				// semicolon report, which is wrapped and sent to LogManager; for example, {"X",
				// ""} returns "X" and reports nothing.
				if (results.length == 1 || TextUtils.isEmpty(results[1])) {
					virusName = results[0];
					report = null;
				} else {
					virusName = results[0];
					report = new ScanReport(filePath, results[1]);
				}
				if (report != null) {
					LogManager.report(report);
				}
			}
		}
		return virusName;
	}

	/**
	 * 扫描文件
	 *
	 * @param filePath   file absolute path
	 * @param scanOption The scan option.
	 * @return The scan result.
	 * @throws ScanException ScanException
	 */
	public final String scanWithEngine(String filePath, AVLScanOption scanOption) throws ScanException {
		final ReentrantReadWriteLock.WriteLock writeLock = scanLock.writeLock();
		// The write lock excludes every scanFile call and any other scanWithEngine call while the
		// secondary engine exists.
		writeLock.lock();
		applyLogOption(scanOption);
		try {
			int result = AVLA.getInstance().initEnEngine();
			// Any non-zero init code becomes a ScanException carrying that code, and the finally
			// block still releases the write lock.
			if (result != 0) {
				throw new ScanException("initEnEngine failed:" + result);
			}
			String results = AVLA.getInstance().scan(filePath, scanOption.getNativeOption());
			// The secondary engine is released right after the scan, so each call pays for a full
			// init and release.
			AVLA.getInstance().releaseEnEngine();
			return results;
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * 通过更新管理器更新杀毒规则集
	 *
	 * @return the update manager
	 */
	public final UpdateManager getUpdateManager(UpdateConfigBase updateConfig) {
		synchronized (updateLock) {
			// The manager is created once, under updateLock. The config passed on later calls is
			// ignored, and a null config falls back to an EngineUpdater built on this engine.
			if (updateManager == null) {
				if (updateConfig == null) {
					updateManager = new UpdateManager(new EngineUpdater(this));
				} else {
					updateManager = new UpdateManager(updateConfig);
				}
			}
			return updateManager;
		}
	}

	public final ScanOption getScanOption() {
		return scanOption;
	}

}
