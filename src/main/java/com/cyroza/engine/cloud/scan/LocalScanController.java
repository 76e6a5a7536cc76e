/*
 * Decides a verdict for each scanned APK. A result from the async cloud listener is tried first,
 * then the local result cache, with the engine delegate as the fallback. An enhanced engine scan
 * may also run, limited by a daily quota, a time window and power and network conditions. The
 * start method reads the trust, extra and enhance settings, restores the daily enhanced-scan count
 * from preferences, and runs a ScanExecutor on a fixed thread pool. That executor's CloudScanTask
 * runs call scan for each input. Those tasks poll the shared cancelled and paused flags, and the
 * pending-results map marks inputs that already timed out. The prepare method builds the cache
 * that start and scan use, and needs the scanner to be set already.
 */
package com.cyroza.engine.cloud.scan;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.cyroza.engine.conf.LogManager;
import com.cyroza.engine.enhance.EnhanceStartStore;
import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.core.SdkConfFile;
import com.cyroza.engine.core.SharedPrefs;
import com.cyroza.engine.core.ValueSource;
import com.cyroza.engine.scan.ScanDelegate;
import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;
import com.cyroza.engine.scan.ScanVerdict;
import com.cyroza.engine.cloud.cache.ScanCache;
import com.cyroza.engine.cloud.cache.ScanCacheBuilder;
import com.cyroza.engine.scan.id.PackedId;
import com.cyroza.engine.scan.config.EnhanceConfig;
import com.cyroza.engine.scan.config.ScanConfig;
import com.cyroza.engine.scan.config.flags.ExtraMask;
import com.cyroza.engine.scan.config.flags.ScanSchedule;
import com.cyroza.engine.scan.config.flags.TrustMask;
import com.cyroza.engine.scan.core.extra.ExtraUtil;
import com.cyroza.engine.cloud.protocol.CloudDetailRecord;
import com.cyroza.engine.cloud.protocol.CloudQueryRecord;
import com.cyroza.engine.scan.source.ApkFileSource;
import com.cyroza.engine.scan.source.ApkSource;
import com.cyroza.engine.scan.source.InstalledPackageSource;
import com.cyroza.engine.security.AVLScanOption;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.util.NamedThreadFactory;
import com.cyroza.engine.util.NetworkUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 本地扫描控制：先查询缓存结果，必要时调用本地引擎扫描，并按配置执行增强扫描
 */
public final class LocalScanController extends BaseScanComponent {

	/** 后备引擎接口 */
	ScanDelegate scanner;
	/** 异步云操作的回调 */
	AsyncCloudScanController listener;
	/** 线程数量 */
	int threadCount;
	/** 上下文 */
	final Context context;
	/** 已超时的扫描输入，按文件哈希索引 */
	final Map pendingResults;
	/** 是否已经接收到<code>[STOP]</code>指令 */
	final AtomicBoolean cancelled;
	/** 是否已经接收到<code>[PAUSE]</code>指令 */
	final AtomicBoolean paused;
	/** 扫描配置参数 */
	ScanConfig scanConfig;
	
	/**
	 * Counts today's enhanced scans. start restores it, scan reserves a slot by incrementing and
	 * gives it back on every path that ends without an enhanced scan, and ScanExecutor saves it
	 * when the scan ends.
	 */
	final AtomicInteger dailyScanCount = new AtomicInteger();
	/**
	 * Serialises reads and writes of the stored daily record between saveDailyCount and
	 * loadDailyCount.
	 */
	private final Object lock = new Object();
	/**
	 * Extra-information flags: flag 1 adds "certMd5" to the fields copied onto engine input, and
	 * the mask is also passed to fillCertInfo and reportTo.
	 */
	ExtraMask strategy;
	/**
	 * Trust rule deciding which listener verdicts are accepted without further lookup; while null,
	 * listener results never short-circuit scan.
	 */
	private TrustMask ruleSet;
	/**
	 * Conditions for enhanced scans, set in start only when enhance is enabled; while null, no
	 * charge, screen, network or window check is applied.
	 */
	private ScanSchedule powerPolicy;
	private ScanExecutor scanTask;
	/**
	 * When false, the last gate in scan refuses every enhanced scan.
	 */
	private boolean rescanEnabled;
	
	/**
	 * Initialize the required parameters, which are context &amp;
	 * state flags.
	 * @param config common parameters
	 */
	LocalScanController(final EngineConfig config) {
		super(config);
		
		this.context = this.getConfig().getContext();
		// Synchronized because pool threads running CloudScanTask read it while onMissedInput
		// writes it from elsewhere.
		this.pendingResults = Collections.synchronizedMap(new HashMap());
		this.cancelled = new AtomicBoolean(false);
		this.paused = new AtomicBoolean(false);
	}
	
	/**
	 * Returns the result of the preferences write; the record packs the day and the count.
	 */
	final boolean saveDailyCount(final PackedId dailyRecord) {
		boolean result = false;

		synchronized (this.lock) {
			result = this.getPrefs().putLong("daily_e_scanned_count", dailyRecord.toLong());
		}

		return result;
	}
	
	/**
	 * @param status battery status extra
	 * @return whether the status is charging or full
	 */
	private static boolean isBatteryInCharging(final int status) {
		return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	}
	
	private static boolean isScreenInInteractive(final PowerManager pm) {
		boolean result = false;
		
		// isInteractive exists from API 20 (KITKAT_WATCH); older devices fall back to isScreenOn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			result = pm.isInteractive();
			
		} else {
			result = pm.isScreenOn();
		}

		return result;
	}
	
	/**
	 * Checks whether the cached result was produced with a sig lib that is at
	 * most {@code period} days older than the current one.
	 */
	private boolean isCacheFresh(final ScanInput src, final int period) {
		boolean result = false;
		
		if (period > 0 && src != null && this.cache != null) {
			// The lookup key uses the enhanced option hash rather than the normal scan hash, so it
			// finds only entries that scan stored after a successful enhanced scan.
			final ScanInput request = new ScanInput();
			request.setFileHash(src.getFileHash());

			final AVLScanOption options = new AVLScanOption();
			final EnhanceConfig data = this.scanConfig.getEnhance();
			options.setScanOpt(data.getScanOpt());
			options.setCategory(data.getCategory());
			request.putExtra("scanHash", options.getHash());
			request.putExtra("engineVer", src.getExtra("engineVer"));
			request.putExtra("siglibVer", src.getExtra("siglibVer"));
			request.putExtra("query_cache_type", "1");
			
			final ScanResult response = this.cache.find(request);
			
			// scan sets file type 1 on a record after a successful enhanced scan, so other cache
			// hits are treated as not fresh.
			if (response != null && response.getFileType() == 1) {
				final String record = response.getExtra("scanned_siglib_version");
				// local is the sig lib version of current engine
				// and record is the sig lib version of the cached data
				final String local = this.scanner.getSigLibVersion();

				if (!TextUtils.isEmpty(record) && !TextUtils.isEmpty(local)) {
					// Only the part before the first dot is compared, parsed as yyyyMMdd. For
					// example, with period 7, a cached library from day D and a current one from
					// day D+5 counts as fresh, but D+8 does not. Any parse failure returns false.
					final String[] remote = record.split("\\.");
					final String[] now = local.split("\\.");

					if (remote.length > 0 && now.length > 0) {
						final SimpleDateFormat format = new SimpleDateFormat(
								"yyyyMMdd", Locale.US);
						Date r = null;
						Date n = null;

						try {
							r = format.parse(remote[0]);
							n = format.parse(now[0]);
							
						} catch (final ParseException e) {
							// can't determine whether cache is valid or not
							return result;
						}

						final long store = r.getTime();
						// 24L forces long arithmetic, so period times milliseconds per day cannot
						// overflow int.
						final long limit = period * 24L * 60L * 60L * 1000L + store;
						final long curr = n.getTime();

						if (curr <= limit) {
							result = true;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the stored packed record. A missing key gives the fixed default, and a value stored
	 * with another type gives the same default.
	 */
	private PackedId loadDailyCount() {
		PackedId dailyRecord = null;

		synchronized (this.lock) {
			final SharedPrefs prefs = this.getPrefs();
			
			try {
				long value = prefs.getLong("daily_e_scanned_count", 20170101L);
				dailyRecord = new PackedId(value);
				
			} catch (final ClassCastException e) {
				// a value of another type counts as none: the default day
				dailyRecord = new PackedId(20170101L);
			}
		}

		return dailyRecord;
	}

	public final void setListener(final AsyncCloudScanController listener) {
		this.listener = listener;
	}
	
	public final void start(final ApkSource source, final ScanOutput output) {
		// Resets only the cancel flag, so a controller stopped by cancel can be started again;
		// paused is left as it is.
		this.cancelled.set(false);
		
		// Stamps the cache with the scanner's current engine and signature versions, so lookups
		// and upserts in this run carry them.
		if (this.cache != null) {
			final ScanCache cache = (ScanCache) this.cache;
			cache.setEngineVer(this.scanner.getEngineVersion());
			cache.setSiglibVer(this.scanner.getSigLibVersion());
		}

		this.ruleSet = this.scanConfig.getTrust();
		this.strategy = this.scanConfig.getExtra();
		
		if (this.scanConfig.getEnhance().isEnabled()) {
			this.powerPolicy = this.scanConfig.getEnhance().getSwitch();
			PackedId dailyRecord = this.loadDailyCount();
			final int last = dailyRecord.getLow();
			final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
			// Writing today as the integer yyyyMMdd makes numeric comparison follow calendar
			// order.
			final int today = Integer.parseInt(format.format(new Date(System.currentTimeMillis())));
			int base = 0;

			// A new day resets the count to 0 and stores it at once. A stored day equal to today,
			// or later than it, keeps the stored count.
			if (today > last) {
				// update history time and reset history count
				dailyRecord.setLow(today);
				dailyRecord.setHigh(0);
				this.saveDailyCount(dailyRecord);
				
				base = 0;
				
			} else {
				// didn't modify history count
				base = dailyRecord.getHigh();
			}
			
			this.dailyScanCount.set(base);
		}

		// Drops timed-out inputs left from an earlier run, so CloudScanTask does not report them
		// as TIMEOUT again.
		this.pendingResults.clear();
		
		// The pool has equal core and maximum sizes and an unbounded queue. The ScanExecutor runs
		// on it and later submits its per-file tasks to the same pool.
		final ThreadPoolExecutor executor = new ThreadPoolExecutor(this.threadCount, this.threadCount,
				0, TimeUnit.MILLISECONDS, new LinkedBlockingDeque(), new NamedThreadFactory("lemon"));
		this.scanTask = new ScanExecutor(this, executor, output, source);

		executor.execute(this.scanTask); // schedule scan task
	}

	/**
	 * For a recursive input, the listener rescans every installed package; otherwise it rescans
	 * only that input's file path. Without a listener, nothing happens.
	 */
	public final void notifyResult(final ScanInput input) {
		if (this.listener != null) {
			ApkSource source = null;
			
			if (input.isRecursive()) {
				source = new InstalledPackageSource(this.context, false);
				
			} else {
				source = new ApkFileSource(input.getFilePath());
			}

			this.listener.startFinderScan(source);
		}
	}
	
	public final void setRescanEnabled(final boolean enabled) {
		this.rescanEnabled = enabled;
	}

	/**
	 * Always returns true. It replaces any existing cache with one stamped with the scanner's
	 * versions, so the scanner must be set first.
	 */
	public final boolean prepare() {
		final ScanCacheBuilder builder = new ScanCacheBuilder(this.context);

		builder
				.setEngineVer(this.scanner.getEngineVersion())
				.setSiglibVer(this.scanner.getSigLibVersion());
		// assign built cache manager to local data member
		this.cache = builder.build();

		return true;
	}

	public final void notifyFinished() {
		if (this.listener != null) {
			this.listener.startAsyncScan();
		}
	}

	/**
	 * Records a timed-out input by its hash; a CloudScanTask whose hash is found there reports
	 * TIMEOUT instead of scanning.
	 */
	@Override
	public final void onMissedInput(final ScanInput input) {
		this.pendingResults.put(input.getFileHash(), input);
	}

	/**
	 * Returns a result on every path. A hashing failure gives HASH_EXCEPTION. An accepted listener
	 * record or a cache hit is reused, a null record leads to a full engine scan, and flag 3 leads
	 * to an enhanced scan on top of the reused record. Results marked need_save_cache are written
	 * back to the cache.
	 */
	public final ScanResult scan(final ScanInput input) {
		ScanResult result = null;
		ScanResult record = null;
		final long start = System.currentTimeMillis();
		final boolean hashed = input.computeFileHash();

		// These three extras form the cache key for a normal scan, so a scanner upgrade misses
		// older entries.
		input.putExtra("scanHash", this.scanner.getScanOptionId());
		input.putExtra("engineVer", this.scanner.getEngineVersion());
		input.putExtra("siglibVer", this.scanner.getSigLibVersion());

		if (hashed) {
			// The do/while(false) lets each break skip the remaining lookups and jump to the final
			// decision, with record holding the chosen result.
			do {
				if (this.listener != null) {
					record = this.listener.getCachedResult(input);

					if (record != null) {
						record.setRecursive(input.isRecursive());
						record.markReported();
					}

					// A listener record is accepted outright only when a trust rule exists and
					// allows its verdict.
					if (record != null && this.ruleSet != null && this.ruleSet.allows(record.getVerdict())) {
						// update result and send list change notification
						record.updateAction(input.getMode(), 4, true);

						result = record;
						break;
					}
				}
				
				// The cache is consulted even when the listener gave a record the trust rule
				// rejected.
				if (this.cache != null) {
					result = this.cache.find(input);

					if (result != null) {
						result.setRecursive(input.isRecursive());
					}
				}

				// This branch is taken only for a non-INFO listener record. A cache hit carrying a
				// virus name wins there; otherwise the code decides whether an enhanced scan is
				// due.
				if (record != null && record.getVerdict() != ScanVerdict.INFO) {
					if (result != null && !TextUtils.isEmpty(result.getVirusName())) {
						record = result;

						record.updateAction(input.getMode(), 2, true);
						break;
					}

					boolean needsEnhancedScan = false;

					if (input.getFlags() == 2) {
						if (record == null) { // no match
							needsEnhancedScan = false;
						} else {
							final EnhanceConfig ec = this.scanConfig.getEnhance();

							if (!ec.isEnabled()) { // switch is off
								needsEnhancedScan = false;
							} else {
								// switch enhanced scan off once its time window has passed
								final long last = EnhanceStartStore.getLastStartTime(this.getConfig());
								final int period = ec.getMaxTime();
								// The window is the last start time plus maxTime hours. For
								// example, with maxTime 24 and a start 30 hours ago, enhance is
								// switched off in the conf file, the start time is restamped and
								// no enhanced scan runs.
								final boolean condition = (last + period * 60L * 60L * 1000L < System.currentTimeMillis());

								if (condition) {
									final EngineConfig config = this.getConfig();
									
									if (config != null) {
										final ValueSource vs = config.getConfig();
										
										if (vs instanceof SdkConfFile) {
											final SdkConfFile sf = (SdkConfFile) vs;
											sf.putValue("av.enhance.enable", false);
											sf.saveConf();
										}
										
										// update the stored enhanced scan time
										EnhanceStartStore.markStartTime(config);
									}

									needsEnhancedScan = false;
									
								} else {
									final int limit = ec.getMaxScan();
									// getAndIncrement reserves a slot first, and each refusal
									// below returns it, so the count reflects attempted scans. For
									// example, with limit 10, count 9 takes the tenth slot, while
									// count 10 is refused and drops back to 10. A limit of 0 or
									// less refuses every scan.
									final int count = this.dailyScanCount.getAndIncrement();

									if (limit <= 0 || count >= limit) {
										this.dailyScanCount.decrementAndGet();
										needsEnhancedScan = false;
										
									} else {
										boolean allowed = true;

										if (this.powerPolicy != null) {
											// Stops at the first failed condition. Flag 2 needs
											// the battery charging or full, flag 4 needs the
											// screen not interactive, flag 1 needs network
											// generation 1, and isOutsideWindow returning true
											// refuses.
											do { // Have valid battery policy
												if (this.powerPolicy.hasFlag(2)) {
													// care about charging status
													final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
													// A null receiver returns the current sticky battery
													// intent without registering anything.
													final Intent status = this.context.registerReceiver(null, filter);

													if (status == null) { // check failed
														allowed = false;
														break;
														
													} else {
														final int state = status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
														final boolean plugged = isBatteryInCharging(state);

														if (!plugged) {
															allowed = false;
															break;
														}
													}
												}

												if (this.powerPolicy.hasFlag(4)) {
													// care about screen status
													final PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);

													if (pm == null) { // check failed
														allowed = false;
														break;
														
													} else if (isScreenInInteractive(pm)) {
														allowed = false;
														break;
													}
												}

												if (this.powerPolicy.hasFlag(1)) {
													// care about network status
													final int type = NetworkUtils.getNetworkGeneration(this.context);

													if (type != 1) {
														allowed = false;
														break;
													}
												}
												
												if (this.powerPolicy.isOutsideWindow()) {
													// care about scan period
													allowed = false;
													break;
												}
												// it is ok, can exec enhanced scan
											} while (false);
										}

										if (!allowed) {
											this.dailyScanCount.decrementAndGet();
											needsEnhancedScan = false;
											
										} else {
											final File target = new File(record.getFilePath());
											// A missing file has length 0, so exists() is checked
											// as well as the size limit.
											needsEnhancedScan = (target.exists() && target.length() <= ec.getMaxSize());

											if (!needsEnhancedScan) { // skip files that is too large
												this.dailyScanCount.decrementAndGet();
												needsEnhancedScan = false;
												
											} else {
												// Further gates: the record must have file type 1,
												// its enhanced cache entry must be older than the
												// protect time, and rescan must be enabled.
												if (record.getFileType() != 1) {
													this.dailyScanCount.decrementAndGet();
													needsEnhancedScan = false;
													
												} else if (this.isCacheFresh(input, ec.getScanProtectTime())) {
													this.dailyScanCount.decrementAndGet();
													needsEnhancedScan = false;
													
												} else if (!this.rescanEnabled) {
													this.dailyScanCount.decrementAndGet();
													needsEnhancedScan = false;
													
												} else {
													needsEnhancedScan = true;
												}
											}
										}
									}
								}
							}
						}
					}


					if (needsEnhancedScan) {
						// Flag 3 tells the code after the loop to run the enhanced scan on this
						// input and return the updated record.
						input.setFlags(3);
						record.updateAction(input.getMode(), 4, true);
						break;
					}
				}
				// mark engine scan input
				final List extra = new ArrayList();

				if (this.strategy.hasFlag(1)) {
					// append extra scan information about certificates
					extra.add("certMd5");
				}

				if (record != null) {
					// copy cached information to engine scan input
					record.copyInputTo(input, extra);
					
				} else if (result != null) {
					result.copyInputTo(input, extra);
				}
				final File file = new File(input.getFilePath());
				final long size = file.length();

				// A file over the local size limit gets a GRAY result without an engine scan. It
				// is still marked for caching, and its size is reported.
				if (size > this.scanConfig.getLocalScanMaxSize()) { // skip larger files
					record = new ScanResult(input);
					record.setVerdict(ScanVerdict.GRAY);
					ExtraUtil.fillCertInfo(this.context, record, this.strategy);
					Logger.log("LocalScanController", "preScan - local scan, input file is larger, skip");
					record.updateAction(input.getMode(), 2, false);
					record.putExtra("need_save_cache", "1");
					// report the skipped file size
					LogManager.report(new CloudDetailRecord(
							record.getFileName(), Long.toString(size)));
				} else if (result != null) {
					record = result;
					record.updateAction(input.getMode(), 2, true);

				} else {
					// A null record makes the code after the loop run a full engine scan.
					record = null;
				}
			} while (false);

			if (record == null) {
				result = this.scanner.scanFile(input);
				result.updateAction(input.getMode(), 2, false);
				result.putExtra("need_save_cache", "1");
				
			} else if (input.getFlags() == 3) {
				final AVLScanOption options = new AVLScanOption();
				final EnhanceConfig data = this.scanConfig.getEnhance();
				options.setScanOpt(data.getScanOpt());
				options.setCategory(data.getCategory());
				
				if (this.scanner.scanFileWithOption(input, options)) {
					record.setFileType(1);
					record.putExtra("scanHash", options.getHash());
					record.putExtra("engineVer", this.scanner.getEngineVersion());
					record.putExtra("siglibVer", this.scanner.getSigLibVersion());
					// update suspicious file cache
					record.putExtra("need_save_cache", "1");
				
				} else {
					this.dailyScanCount.decrementAndGet();
				}
				
				result = record;
				
			} else {
				result = record;
			}
			
			// do extra works
			result.reportTo(this.context, this.strategy);

			// save a copy of scan result into cache manager
			if (this.cache != null && result.getIntExtra("need_save_cache") == 1) {
				this.cache.upsert(result);
			}
		} else { // can't complete hashing
			result = new ScanResult(input);

			result.setVerdict(ScanVerdict.HASH_EXCEPTION);
			result.updateAction(input.getMode(), 2, false);
		}

		final long stop = System.currentTimeMillis();
		// The start time field holds elapsed milliseconds, not a timestamp. For example, a start
		// at 1000 and a stop at 1250 store 250.
		result.setStartTime(stop - start);
		result.setEndTime(stop);

		if (result != null && result.getAction() == 2) {
			final String md5 = result.getExtra("md5");
			final String label = result.getVirusName();
			final String time = Long.toHexString(result.getEndTime() / 1000L);
			final String val = Long.toString(result.getStartTime().longValue());

			// Action 2 results are reported with md5, virus name, elapsed milliseconds and the end
			// time as hex seconds.
			LogManager.report(new CloudQueryRecord("0x0002", md5, label, val, time));
		}
		
		return result;
	}

	/**
	 * Clears paused as well, so CloudScanTask wait loops exit and see the cancel; the executor and
	 * listener are then stopped.
	 */
	public final void cancel() {
		this.cancelled.set(true);
		this.paused.set(false);

		if (this.scanTask != null) {
			this.scanTask.cancel();
		}

		if (this.listener != null) {
			this.listener.stopScan();
		}
	}

	/**
	 * Flag 1 keeps these inputs out of enhanced scans. ruleSet and strategy are filled here if
	 * start has not run. The call is padded to the minimum time: with 500 ms configured and a 120
	 * ms scan, it sleeps 380 ms, and an interrupt only ends the sleep early.
	 */
	public final ScanResult scanWithMinDelay(final ScanInput input) {
		final long start = System.currentTimeMillis();
		final long period = this.scanConfig.getMinTime();
		input.setFlags(1);

		if (this.ruleSet == null) {
			this.ruleSet = this.scanConfig.getTrust();
		}

		if (this.strategy == null) {
			this.strategy = this.scanConfig.getExtra();
		}

		final ScanResult result = this.scan(input);
		final long stop = System.currentTimeMillis();

		// keep each scan at least the configured minimum time
		if (period != 0 && (stop - start) < period) {
			try {
				Thread.sleep(period - (stop - start));
			} catch (final InterruptedException e) {}
		}

		return result;
	}

	/**
	 * False before start has created the executor.
	 */
	public final boolean isRunning() {
		boolean result = false;

		if (this.scanTask != null) {
			result = this.scanTask.isRunning();
		}

		return result;
	}

	public final boolean isStopRequested() {
		boolean result = false;

		if (this.scanTask != null) {
			result = this.scanTask.isCancelled();
		}

		return result;
	}

}
