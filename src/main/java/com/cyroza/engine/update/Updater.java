/*
 * Checks for and applies updates to a native engine and a siglib, each described by a properties
 * conf fetched over HTTP. The check path fetches both confs and turns them into an
 * UpdateCheckResult posted to a handler. The update path also downloads each file that is not
 * current, verifies its MD5, hands it to the host to install, and reports progress from 1 to 100.
 * Runs execute on the caller's thread, with locks that reject an overlapping check or update,
 * while cancel() raises flags polled between steps. Each run fills a SendRecord with step bits,
 * timings and a result code, saved through the host at the end.
 */
package com.cyroza.engine.update;

import android.os.Message;
import android.text.TextUtils;

import com.cyroza.engine.conf.LogManager;
import com.cyroza.engine.conf.record.ErrorCodeUtils;
import com.cyroza.engine.conf.record.ErrorRecord;
import com.cyroza.engine.conf.record.SendRecord;
import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.crypto.Md5Helper;
import com.cyroza.engine.error.CancelException;
import com.cyroza.engine.error.ChecksumException;
import com.cyroza.engine.error.ConfEmptyException;
import com.cyroza.engine.error.ConfFetchException;
import com.cyroza.engine.error.ConfParseException;
import com.cyroza.engine.error.NativeInstallException;
import com.cyroza.engine.error.SdkException;
import com.cyroza.engine.error.VersionFetchException;
import com.cyroza.engine.error.WriteFileException;
import com.cyroza.engine.http.HttpClient;
import com.cyroza.engine.http.HttpClientBuilder;
import com.cyroza.engine.http.client.HttpClientFactory;
import com.cyroza.engine.http.client.HttpClientImpl;
import com.cyroza.engine.http.util.HttpConnectionUtil;
import com.cyroza.engine.http.request.HttpGetRequest;
import com.cyroza.engine.http.request.HttpRequest;
import com.cyroza.engine.http.config.HttpRequestConfig;
import com.cyroza.engine.http.response.HttpResponse;
import com.cyroza.engine.http.response.HttpResponseBody;
import com.cyroza.engine.util.FileUtils;
import com.cyroza.engine.util.IoUtils;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * 升级处理类,支持升级功能启动和取消
 * 支持升级进度监听和升级结果监听
 */
public final class Updater {
	private static final String LOG_TAG = "Updater";

	/**
	 * Directory that receives downloaded files before they are installed; read once from the
	 * config at construction.
	 */
	private final String dataDir;
	/**
	 * Supplies local versions, conf URLs and network state, installs downloaded files and stores
	 * each run's SendRecord.
	 */
	private final UpdateConfigBase host;
	/**
	 * updateLock guards updateRunning and checkLock guards checkRunning; the two locks are
	 * separate, so a check and an update can run at the same time.
	 */
	private final Object updateLock = new Object();
	private final Object checkLock = new Object();
	/**
	 * Guards the read-and-clear of cancelRequested, so one cancel() yields at most one
	 * CancelException.
	 */
	private final Object cancelLock = new Object();
	/**
	 * Passed to the cached HttpClient's download so a transfer can stop mid-stream; unlike
	 * cancelRequested, polling does not clear it, and only startUpdate resets it.
	 */
	private final AtomicBoolean cancelFlag = new AtomicBoolean(false);

	/**
	 * Written under the matching lock but read without it by isUpdating, isChecking and cancel,
	 * hence volatile.
	 */
	private volatile boolean updateRunning;
	private volatile boolean checkRunning;
	/**
	 * Pending cancel request shared by check and update: whichever run polls throwIfCancelled
	 * first consumes it.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Last value given to setProgress; finishProgress sets it to 100.
	 */
	private volatile int progress;

	/**
	 * Built lazily by getCachedHttpClient and kept for later runs.
	 */
	private HttpClient httpClient;

	//构造函数
	public Updater(UpdateConfigBase sdkConfig) {
		this.host = sdkConfig;
		this.dataDir = sdkConfig.getUpdateDir();
	}

	/**
	 * 写入数据流数据到文件
	 * @param listener 进度监听器
	 * @param inputStream 数据流
	 * @param filePath 输出文件
	 * @param expectedProgress 请求开始时的进度标识
	 * @param endProgress 数据下载结果时的进度标识
	 * @param expectedSize    预期下载数据大小
	 * @return 0代表成功，其他值代表失败
	 */
	private int downloadToFile(ProgressListener listener, InputStream inputStream, String filePath, int expectedProgress, int endProgress, long expectedSize) throws CancelException {
		// Result code is 0 on success and 1 when the stream is null or a read or write fails.
		// CancelException propagates instead, after the finally has closed both streams.
		int result = 0;
		int progressInterval = 0;
		FileOutputStream outputStream = null;
		if(inputStream != null) {
			try {
				File file = new File(filePath);
				File parent = file.getParentFile();
				if(parent != null && !parent.exists()) {
					// If mkdirs fails, the FileOutputStream constructor throws
					// FileNotFoundException and the result becomes 1.
					parent.mkdirs();
				}
				outputStream = new FileOutputStream(file);
				// Reads per progress step, spreading expectedProgress..endProgress over the
				// expected download; endProgress must exceed expectedProgress. Example: 512000
				// bytes over 13..27 gives 512000 / 512 = 1000, divided by 14 is 71.4, truncated to
				// 71, plus 1 is 72 reads per step. The +1 keeps the interval at least 1 when
				// expectedSize is 0 or small.
				progressInterval = (int)((float)expectedSize / 512.0F / (float)(endProgress - expectedProgress)) + 1; //每读取progressInterval次数据更新一次进度标识
				byte[] buffer = new byte[512];
				int totalBytesRead = 0;
				int bytesRead;
				while((bytesRead = inputStream.read(buffer)) != -1) {
					// Polled once per read, so a cancel stops the download within one buffer.
					throwIfCancelled();
					outputStream.write(buffer, 0, bytesRead);
					// Counts read calls, not bytes; a read may return fewer than 512 bytes, so the
					// count only approximates the 512-byte units assumed in the interval.
					++totalBytesRead;
					if(totalBytesRead % progressInterval == 0) {
						// Continuing the example, after 144 reads this is 144 / 72 + 13 = 15.
						// Values that would reach endProgress are held back, so only the final
						// call reports it.
						int newProgress = totalBytesRead / progressInterval + expectedProgress;
						if(newProgress < endProgress) {
							setProgress(listener, newProgress);
						}
					}
				}

				outputStream.flush();
				if(totalBytesRead < endProgress - 1) {
					reportProgressRange(listener, totalBytesRead / progressInterval + expectedProgress, endProgress);
				}

				// The range end is reported on every successful download, even when the server
				// sent fewer bytes than expectedSize.
				setProgress(listener, endProgress);
			} catch(FileNotFoundException e) {
				e.printStackTrace();
				result = 1;
			} catch(IOException e) {
				e.printStackTrace();
				result = 1;
			} finally {
				IoUtils.closeQuietly(outputStream);
				IoUtils.closeQuietly(inputStream);
			}
		} else {
			Logger.log(LOG_TAG, "inputStream == null");
			result = 1;
		}

		return result;
	}

	/**
	 * 构建结果
	 * @param engineConfig 引擎配置信息
	 * @param sigLibConfig 特征库配置信息
	 * @return　更新检查结果信息
	 */
	private static UpdateCheckResult buildResult(UpdateProperties engineConfig, UpdateProperties sigLibConfig) throws SdkException {
		// Tracks which conf was being read, so a ConfParseException from a getter is tagged as
		// engine or siglib.
		boolean isEngine = true;
		UpdateCheckResult result = null;
		// A null conf is only logged and the method returns null; an empty conf is an error.
		if(engineConfig != null && sigLibConfig != null) {
			if(engineConfig.isEmpty()) {
				ConfEmptyException e = new ConfEmptyException("engine conf is empty.");
				e.forEngine();
				throw e;
			}

			if(sigLibConfig.isEmpty()) {
				ConfEmptyException e = new ConfEmptyException("siglib conf is empty.");
				e.forSigLib();
				throw e;
			}

			result = new UpdateCheckResult();

			try {
				// isNew() true means the local copy is current: the update flag is 0 and size and
				// version are not filled.
				if(!engineConfig.isNew()) {
					result.engineSize = engineConfig.getFileSize();
					result.engineUpdate = 1;
					result.engineVersion = engineConfig.getVersion();
				} else {
					result.engineUpdate = 0;
				}

				isEngine = false;
				if(!sigLibConfig.isNew()) {
					result.virusLibSize = sigLibConfig.getFileSize();
					result.virusLibUpdate = 1;
					result.virusLibVersion = sigLibConfig.getVersion();
				} else {
					result.virusLibUpdate = 0;
				}
			} catch(ConfParseException e) {
				e.printStackTrace();
				// A parse failure is rethrown as a ConfEmptyException wrapping the original, so
				// callers handle one exception type for unusable confs.
				ConfEmptyException confException = new ConfEmptyException(e);
				if(isEngine) {
					confException.forEngine();
				} else {
					confException.forSigLib();
				}

				throw confException;
			}
		} else {
			Logger.log(LOG_TAG, "engineConf = %s, libConf = %s", new Object[]{engineConfig, sigLibConfig});
		}

		return result;
	}

	/**
	 * 获取引擎的配置信息
	 */
	private UpdateProperties fetchEngineConf(HttpClientFactory client, SendRecord sendRecord) throws IOException, SdkException {
		long enginePathTime = System.currentTimeMillis();
		// Adds bit 1 to the step mask. fetchSigLibConf adds 2, the engine stage 4 and the siglib
		// stage 8; recordException reads bit 2 to tell which stage a failure reached.
		sendRecord.setStep(sendRecord.getStep() + 1);
		String localEngineVersion = host.getLocalEngineVersion();
		sendRecord.setLocalEngineVersion(localEngineVersion);
		String enginePathUrl = host.getEnginePath(localEngineVersion);
		sendRecord.setUrl(enginePathUrl);
		if(TextUtils.isEmpty(enginePathUrl)) {
			// An empty URL is blamed on the version when the host reported no local version,
			// otherwise on the URL lookup.
			String errorMsg = TextUtils.isEmpty(localEngineVersion) ? "get engine version failed." : "get engine conf url failed.";
			ConfFetchException confException = new ConfFetchException(errorMsg);
			confException.forEngine();
			throw confException;
		} else {
			UpdateProperties engineConf = requestConf(client, enginePathUrl, 0);
			// The time covers URL lookup, request and parse, and is recorded only on success.
			sendRecord.setFetchEngineTime(System.currentTimeMillis() - enginePathTime);
			return engineConf;
		}
	}

	/**
	 * 检查升级获取配置信息的HTTP请求
	 */
	private static UpdateProperties requestConf(HttpClientFactory client, String url, int configType) throws IOException, SdkException {
		HttpGetRequest request = new HttpGetRequest(url);
		HttpResponse response = client.execute(request);

		try {
			int statusCode = response.getStatusCode();
			// Any status other than 200 becomes a VersionFetchException whose message is the
			// status code, e.g. "404"; configType 0 tags it engine, any other value siglib.
			if(statusCode != 200) {
				String errorMsg = String.valueOf(statusCode);
				VersionFetchException confException = new VersionFetchException(errorMsg);
				if(configType == 0) {
					confException.forEngine();
				} else {
					confException.forSigLib();
				}

				response.close();
				throw confException;
			}

			// parseConf closes the body stream; the finally still closes the response on every
			// exit, including a parse failure.
			UpdateProperties updateProperties = parseConf(response);
			return updateProperties;
		} finally {
			if(response != null) {
				response.close();
			}

		}
	}

	/**
	 * 解析升级配置信息
	 * @return 更新配置信息
	 */
	private static UpdateProperties parseConf(HttpResponse response) throws IOException {
		HttpResponseBody body = response.getBody();
		InputStream inputStream = body.getStream();
		String encodingValue = body.getContentEncoding().getValue();
		// A gzip Content-Encoding is unwrapped before decoding; any other value is read as-is.
		if("gzip".equals(encodingValue)) {
			inputStream = new GZIPInputStream(inputStream);
		}

		UpdateProperties updateProperties = new UpdateProperties();
		InputStreamReader reader = null;

		try {
			String typeValue = body.getContentType().getValue();
			// Everything after "charset=" is taken as the charset: "text/plain; charset=GBK" gives
			// "GBK" after trim. At least one character must come before "charset="; with no match
			// or an empty value, utf-8 is used.
			String patternStr = "^(.+?)charset=(.+?)$";
			Pattern pattern = Pattern.compile(patternStr);
			Matcher matcher = pattern.matcher(typeValue);

			String encoding = "utf-8";
			if (matcher.find()) {
				encoding = matcher.group(2).trim();
				if(TextUtils.isEmpty(encoding)) {
					encoding = "utf-8";
				}
			}

			// An unsupported charset name makes this constructor throw
			// UnsupportedEncodingException, which is an IOException.
			reader = new InputStreamReader(inputStream, encoding);
			updateProperties.load(reader);
		} finally {
			// Closing the reader also closes the stream it wraps; the second close covers a
			// failure before the reader existed.
			IoUtils.closeQuietly(reader);
			IoUtils.closeQuietly(inputStream);
		}

		return updateProperties;
	}

	/**
	 * 构建更新信息
	 * @param listener 进度监听器
	 * @param engineConf 引擎配置信息
	 * @param sigConf  特征库配置信息
	 * @return 更新信息
	 */
	private UpdateInfoBean buildUpdateInfo(ProgressListener listener, UpdateProperties engineConf, UpdateProperties sigConf) throws SdkException {
		// Same validation and exception tagging as buildResult, but fills the download details the
		// update path needs; returns null only when a conf is null.
		UpdateInfoBean updateInfoBean = null;
		boolean isEngine = true;
		if(engineConf != null && sigConf != null) {
			if(engineConf.isEmpty()) {
				ConfEmptyException confException = new ConfEmptyException("engine conf is empty.");
				confException.forEngine();
				throw confException;
			}

			if(sigConf.isEmpty()) {
				ConfEmptyException confException = new ConfEmptyException("siglib conf is empty.");
				confException.forSigLib();
				throw confException;
			}

			updateInfoBean = new UpdateInfoBean();
			updateInfoBean.setEngineUpdate(false);
			updateInfoBean.setSigLibUpdate(false);

			try {
				if(!engineConf.isNew()) {
					// 需要更新引擎,则填入服务器上引擎的配置文件信息
					updateInfoBean.setEngineMd5(engineConf.getFileMd5());
					updateInfoBean.setEngineUrl(engineConf.getRealUpdateUrl());
					updateInfoBean.setEngineSize(engineConf.getFileSize());
					updateInfoBean.setEngineUpdate(true);
					// The target is dataDir, a separator, the current time in milliseconds and the
					// segment StringUtils.getLastSegment takes from the URL, with no separator
					// between time and segment. The time prefix makes the name differ between runs
					// started in different milliseconds.
					updateInfoBean.setEnginePath(this.dataDir + File.separator + System.currentTimeMillis() + StringUtils.getLastSegment(updateInfoBean.getEngineUrl(), "libavlm.so"));
					updateInfoBean.setEngineVersion(engineConf.getVersion());
				} else {
					updateInfoBean.setEngineUpdate(false);
					// With no engine update, the local version is kept so the record still shows
					// the version in use.
					updateInfoBean.setEngineVersion(host.getLocalEngineVersion());
				}

				// Progress 10 marks the engine conf as parsed; doUpdate reported 8 just before
				// this call.
				setProgress(listener, 10);
				isEngine = false;
				if(!sigConf.isNew()) {
					// 需要更新特征库,则填入服务器上特征库的配置文件信息
					updateInfoBean.setSigLibMd5(sigConf.getFileMd5());
					updateInfoBean.setSigLibUrl(sigConf.getRealUpdateUrl());
					updateInfoBean.setSigLibSize(sigConf.getFileSize());
					updateInfoBean.setSigLibUpdate(true);
					updateInfoBean.setSigLibPath(this.dataDir + File.separator + System.currentTimeMillis() + StringUtils.getLastSegment(updateInfoBean.getSigLibUrl(), "siglib.zip"));
					updateInfoBean.setSigLibVersion(sigConf.getVersion());
					// file_type is required only when the siglib must be updated, and is passed on
					// to installSigLib. A missing value raises ConfParseException, which the catch
					// converts to a siglib-tagged ConfEmptyException because isEngine is false by
					// then.
					String fileType = sigConf.getProperty("file_type");
					if(TextUtils.isEmpty(fileType)) {
						throw new ConfParseException("file_type can't be found");
					}

					updateInfoBean.setSigLibType(fileType.trim()); // 文件类型
				} else {
					// 无需更新特征库,则填入本地特征库的信息
					updateInfoBean.setSigLibUpdate(false);
					updateInfoBean.setSigLibVersion(host.getLocalSigLibVersion());
				}
			} catch(ConfParseException e) {
				e.printStackTrace();
				ConfEmptyException confException = new ConfEmptyException(e);
				if(isEngine) {
					confException.forEngine();
				} else {
					confException.forSigLib();
				}

				Logger.warn("parse conf fail", new Object[]{confException.getMessage()});
				throw confException;
			}
		} else {
			Logger.log(LOG_TAG, "invalid params, engineConf = %s, libConf = %s", new Object[]{engineConf, sigConf});
		}

		return updateInfoBean;
	}

	/**
	 * 设置错误信息
	 */
	private static void setErrorInfo(SdkException sdkException, SendRecord sendRecord) {
		// The record is saved later by the finally block of doUpdate or runCheck, carrying this
		// code and message.
		sendRecord.setCode(sdkException.getDetail());
		sendRecord.setErrorMessage(sdkException.getMessage());
	}

	/**
	 * 通知监听器升级状态
	 */
	private static void notifyState(ProgressListener listener, int progress) {
		// doUpdate sends 1 at start, then 3 when either part needs an update or 2 when both are
		// current.
		if(listener != null) {
			listener.onStateChanged(progress);
		}

	}
	
	/**
	 * 调整报告的进度范围
	 * @param listener    进度监听器
	 */
	private void reportProgressRange(ProgressListener listener, int last, int target) {
		// Emits every integer from last + 1 through target: for 13 and 31 that is 14..31, 18
		// calls. Nothing is emitted when last is already at or past target. Used to move the bar
		// across a phase that was skipped.
		while(last < target) {
			++last;
			setProgress(listener, last);
		}
	}

	/**
	 * 处理操作错误
	 * @param listener 进度监听器
	 * @param ex 相关发生的异常
	 */
	private void handleError(ProgressListener listener, Exception ex) {
		if(ex instanceof CancelException) {
			notifyFailure(listener);
		} else if(ex instanceof ChecksumException) {
			notifyFailure(listener);
		} else if(ex instanceof WriteFileException) {
			notifyFailure(listener);
		} else if(ex instanceof ConfFetchException) {
			notifyFailure(listener);
		} else if(ex instanceof NativeInstallException) {
			notifyFailure(listener);
		} else if(ex instanceof ConfEmptyException) {
			notifyFailure(listener);
		} else if(ex instanceof VersionFetchException) {
			notifyFailure(listener);
		} else {
			if(ex instanceof SocketTimeoutException) {
				notifyFailure(listener);
			}else {
				notifyFailure(listener);
			}
		}
	}

	/**
	 * 发送升级检查结果更新信息
	 */
	private static void postResult(UpdateMessageHandler handler, UpdateCheckResult result) {
		if(handler != null && handler != null) {
			// Sent with what = 1; runCheck sends what = 0 at the start, so the handler gets a
			// start message and an end message for each check.
			Message message = new Message();
			message.obj = result;
			message.what = 1;
			handler.sendMessage(message);
		}
	}

	/**
	 * 记录异常信息
	 */
	private static void recordException(Exception e, SendRecord sendRecord) {
		// Builds a step-specific error code: "0202" for a malformed URL, "0201" for any other
		// IOException.
		String errorCode = "0201";
		if(e instanceof MalformedURLException) {
			errorCode = "0202";
		}

		// Bit 2 set means the siglib conf fetch had begun. An error during the engine download has
		// step 1 + 2 + 4 = 7, giving "2"; a failure fetching the engine conf has step 1, giving
		// "1".
		String step = (sendRecord.getStep() & 2) != 0 ? "2" : "1";
		String errorId = ErrorCodeUtils.buildErrorCode(step, errorCode);
		sendRecord.setCode(errorId);
		String requestId = sendRecord.getRequestId();
		ErrorRecord errorRecord = new ErrorRecord();
		errorRecord.setTime(System.currentTimeMillis());
		errorRecord.setException(e);
		errorRecord.setRequestId(requestId);
		// The exception itself is reported separately, tagged with the record's request id.
		LogManager.report(errorRecord);
	}

	/**
	 * 判断网络情况
	 * @param networkType
	 * @return 是否允许联网检查
	 */
	private boolean isNetworkAllowed(int networkType) {
		int currentType = this.host.getNetworkGeneration();
		return currentType == networkType || currentType != 0;
	}

	/**
	 * 引擎库更新操作
	 * @param updateInfo 更新信息
	 * @param listener 进度监听器
	 */
	private boolean updateEngine(UpdateInfoBean updateInfo, ProgressListener listener) throws IOException, SdkException {
		// Streams the engine through a new HttpClientImpl, writes it to the planned path, checks
		// its MD5 and installs it. Returns false only when an update is needed but no URL exists;
		// every other failure throws, deleting the file when it was written.
		boolean result = false;
		String engineDownloadUrl = updateInfo.getEngineUrl();
		// A null URL means buildUpdateInfo left the engine out; progress moves through 14..31 so
		// the bar stays continuous.
		if(engineDownloadUrl == null) {
			reportProgressRange(listener, 13, 31);
			if(!updateInfo.isEngineUpdate()) {
				result = true;
			} else {
				Logger.log(LOG_TAG, "engine need update but engineDownloadUrl is empty");
				result = false;
			}
		} else {
			HttpRequest request = new HttpRequest(engineDownloadUrl);
			HttpClientFactory client = this.createHttpClient();
			HttpResponse response = client.execute(request);

			int statusCode;
			try {
				statusCode = response.getStatusCode();
				if(statusCode != 200) {
					String errorMsg = String.valueOf(statusCode);
					VersionFetchException ex = new VersionFetchException(errorMsg);
					ex.forEngine();
					response.close();
					throw ex;
				}

				InputStream inputStream = response.getBody().getStream();
				throwIfCancelled();
				// The download fills progress 13..27; checksum and install then report 29 and 31.
				statusCode = this.downloadToFile(listener, inputStream, updateInfo.getEnginePath(), 13, 27, updateInfo.getEngineSize());
				if(statusCode == 1) {
					FileUtils.deleteFile(updateInfo.getEnginePath());
					WriteFileException writeException = new WriteFileException("write engine file failed.");
					writeException.forEngine();
					throw writeException;
				}
			} finally {
				if(response != null) {
					response.close();
				}

			}

			// A cancel that arrived after the last read is caught here, before hashing and
			// installing.
			throwIfCancelled();

			boolean checkResult = verifyChecksum(updateInfo.getEngineMd5(), updateInfo.getEnginePath());
			this.setProgress(listener, 29);
			if(!checkResult) {
				FileUtils.deleteFile(updateInfo.getEnginePath());
				ChecksumException checksumException = new ChecksumException("checksum engine failed.");
				checksumException.forEngine();
				throw checksumException;
			}

			// installEngine returns 1 on success. The downloaded file is deleted before the result
			// is checked, so it is gone whether install succeeded or not.
			statusCode = this.host.installEngine(updateInfo.getEnginePath(), updateInfo.getEngineVersion());
			FileUtils.deleteFile(updateInfo.getEnginePath());
			if(statusCode != 1) {
				NativeInstallException installException = new NativeInstallException("native install engine failed.");
				installException.forEngine();
				throw installException;
			}

			setProgress(listener, 31);
			result = true;
		}

		return result;
	}

	/**
	 * 校验下载升级版本的Md5值
	 * @param expectedChecksum 期望的md5值
	 * @param filePath 待校验文件
	 */
	private static boolean verifyChecksum(String expectedChecksum, String filePath) {
		// Returns false when either MD5 string is empty. TextUtils.equals compares exactly, so
		// expected and computed hex must match in letter case.
		boolean result = false;
		String realChecksum = Md5Helper.md5FileStream(filePath);
		if(!TextUtils.isEmpty(expectedChecksum) && !TextUtils.isEmpty(realChecksum)) {
			result = TextUtils.equals(expectedChecksum, realChecksum);
		}

		return result;
	}

	/**
	 * 执行更新操作
	 * @param listener 进度监听器
	 * @return 成功时返回升级数据总大小，失败返回-1
	 */
	private int doUpdate(ProgressListener listener) {
		// stepResult stays -1 unless every stage completes. It decides whether finishProgress
		// passes onFinished the total size or -1.
		int stepResult = -1;
		notifyState(listener, 1);
		progress = 0;
		int newProgress = 1;
		// Progress plan: 1 start, 4 engine conf, 8 siglib conf, 10 parsed, 12 plan ready, 13..31
		// engine, 32..99 siglib, 100 in finishProgress.
		setProgress(listener, newProgress);
		int totalSize = 0;

		SendRecord sendRecord = new SendRecord();
		sendRecord.setStartTime(System.currentTimeMillis());
		sendRecord.setSdkVersion((host.getConfig()).getInfo().getVersion());

		try {
			int networkType = host.getNetworkGeneration();
			sendRecord.setNetworkType(networkType);
			throwIfCancelled(); // 判断是否用户取消操作

			// A failed network check only logs and leaves stepResult at -1, which ends the run as
			// a failure.
			if(!isNetworkAllowed(networkType)) {
				Logger.log(LOG_TAG, "can't update, networkType = %s", new Object[]{networkType});
			} else {
				HttpClientFactory httpClient = createHttpClient();

				// The same client instance serves both conf requests.
				UpdateProperties engineConf = fetchEngineConf(httpClient, sendRecord); // 获取引擎的配置信息
				setProgress(listener, 4);
				throwIfCancelled(); // 判断用户是否取消
				if(!isNetworkAllowed(networkType)) {
					Logger.log(LOG_TAG, "can't continue update, networkType = %s", new Object[]{networkType});
				} else {
					UpdateProperties sigConf = fetchSigLibConf(httpClient, sendRecord); // 获取特征库和signature的配置信息
					setProgress(listener, 8);
					// requestConf always returns a parsed object or throws, so both confs here are
					// non-null.
					UpdateInfoBean updateInfo = buildUpdateInfo(listener, engineConf, sigConf);
					if(updateInfo == null) {
						Logger.log(LOG_TAG, "updateInfo == null");
					} else {
						notifyState(listener, updateInfo.isSigLibUpdate() || updateInfo.isEngineUpdate() ? 3 : 2);
						setProgress(listener, 12);
						// Sizes are summed as longs and cast to int; a sum beyond int range wraps,
						// possibly to a negative value.
						totalSize = (int)(updateInfo.getEngineSize() + updateInfo.getSigLibSize());
						throwIfCancelled();
						if(!isNetworkAllowed(networkType)) {
							Logger.log(LOG_TAG, "can't continue update, networkType = %s", new Object[]{networkType});
						} else {
							long startTime = System.currentTimeMillis(); // 开始计时
							// The record's URL now points at the engine download, so a failure is
							// logged against it.
							sendRecord.setStep(sendRecord.getStep() + 4);
							sendRecord.setUrl(updateInfo.getEngineUrl());
							boolean engineUpdateResult;
							// The static UpdateConfigBase.isUpdating() picks the transport. When
							// false, updateEngine streams through a new HttpClientImpl. When true,
							// the cached HttpClient downloads with cancelFlag and
							// CheckProgressListener, which maps progress into 13..28.
							if(!UpdateConfigBase.isUpdating()) {
								engineUpdateResult = this.updateEngine(updateInfo, listener);
							} else {
								String engineDownloadUrl = updateInfo.getEngineUrl();
								if(updateInfo.isEngineUpdate()) {
									if(!TextUtils.isEmpty(engineDownloadUrl)) {
										this.throwIfCancelled();
										File destFile = new File(updateInfo.getEnginePath());
										HttpClient cachedHttpClient = this.getCachedHttpClient();
										// download watches cancelFlag. If it returns false because
										// of a cancel, the write error is skipped and
										// throwIfCancelled below raises CancelException, unless
										// the request was already consumed.
										boolean downloadResult = cachedHttpClient.download(engineDownloadUrl, destFile, new Updater.CheckProgressListener(this, listener), this.cancelFlag);
										if(!this.cancelFlag.get() && !downloadResult) {
											FileUtils.deleteFile(updateInfo.getEnginePath());
											WriteFileException ex = new WriteFileException("write engine file failed.");
											ex.forEngine();
											throw ex;
										}

										this.throwIfCancelled();
										// Same checksum, delete and install sequence as
										// updateEngine, with the same progress values 29 and 31.
										boolean checkResult1 = verifyChecksum(updateInfo.getEngineMd5(), updateInfo.getEnginePath());
										this.setProgress(listener, 29);
										if(!checkResult1) {
											FileUtils.deleteFile(updateInfo.getEnginePath());
											ChecksumException inner = new ChecksumException("checksum engine failed.");
											inner.forEngine();
											throw inner;
										}

										int installResult = this.host.installEngine(updateInfo.getEnginePath(), updateInfo.getEngineVersion());
										FileUtils.deleteFile(updateInfo.getEnginePath());
										if(installResult != 1) {
											NativeInstallException installException = new NativeInstallException("native install engine failed.");
											installException.forEngine();
											throw installException;
										}

										this.setProgress(listener, 31);
										engineUpdateResult = true;
									} else {
										// On this path, an engine update with an empty URL ends
										// the stage with false and no progress sweep.
										engineUpdateResult = false;
									}
								} else {
									this.reportProgressRange(listener, 13, 31);
									engineUpdateResult = true;
								}
							}

							// Version and duration are recorded only for a successful engine
							// stage; a failed stage stops before the siglib is attempted.
							if(engineUpdateResult){
								sendRecord.setEngineVersion(updateInfo.getEngineVersion()); // 引擎库版本
								sendRecord.setUpdateTime(System.currentTimeMillis() - startTime); //引擎库更新时间
							}
							if(!engineUpdateResult) {
								Logger.log(LOG_TAG, "updateEngine fail");
							} else {
								throwIfCancelled(); // 判断用户是否已取消了操作
								if(!isNetworkAllowed(networkType)) {
									Logger.log(LOG_TAG, "can\'t continue update, networkType = %s", new Object[]{networkType});
								} else {
									startTime = System.currentTimeMillis(); // 开始计时
									// Bit 8 marks the siglib stage, and the record's URL switches
									// to the siglib download.
									sendRecord.setStep(sendRecord.getStep() + 8);
									sendRecord.setUrl(updateInfo.getSigLibUrl());

									boolean updateLibResult;
									if(!UpdateConfigBase.isUpdating()) {
										updateLibResult = this.updateSigLib(updateInfo, listener);
									} else {
										String libDownloadUrl = updateInfo.getSigLibUrl();
										if(updateInfo.isSigLibUpdate()) {
											if(TextUtils.isEmpty(libDownloadUrl)) {
												updateLibResult = false;
											} else {
												this.throwIfCancelled();
												File libFile = new File(updateInfo.getSigLibPath());
												HttpClient cachedHttpClient = this.getCachedHttpClient();
												// DownloadProgressListener maps this download into
												// 32..95.
												boolean libDownloadResult = cachedHttpClient.download(libDownloadUrl, libFile, new Updater.DownloadProgressListener(this, listener), this.cancelFlag);
												if(!this.cancelFlag.get() && !libDownloadResult) {
													FileUtils.deleteFile(updateInfo.getSigLibPath());
													WriteFileException writeException = new WriteFileException("write siglib file failed.");
													writeException.forSigLib();
													throw writeException;
												}

												this.throwIfCancelled();
												boolean finalLibCheckResult = verifyChecksum(updateInfo.getSigLibMd5(), updateInfo.getSigLibPath());
												this.setProgress(listener, 97);
												if(!finalLibCheckResult) {
													FileUtils.deleteFile(updateInfo.getSigLibPath());
													ChecksumException checksumException = new ChecksumException("checksum siglib failed.");
													checksumException.forSigLib();
													throw checksumException;
												}

												int libInstallResult = this.host.installSigLib(updateInfo.getSigLibPath(), updateInfo.getSigLibVersion(), updateInfo.getSigLibType());
												FileUtils.deleteFile(updateInfo.getSigLibPath());
												if(libInstallResult != 1) {
													NativeInstallException finalInstallException = new NativeInstallException("native install siglib failed.");
													finalInstallException.forSigLib();
													throw finalInstallException;
												}

												this.setProgress(listener, 99);
												updateLibResult = true;
											}
										} else {
											// The siglib is already current, so the bar moves
											// through 33..99.
											this.reportProgressRange(listener, 32, 99);
											updateLibResult = true;
										}
									}
								
									if(updateLibResult){
										sendRecord.setSigLibVersion(updateInfo.getSigLibVersion()); // signature和特征库版本
										sendRecord.setSigLibUpdateTime(System.currentTimeMillis() - startTime); // 特征库和signature更新时间
									}
									if(!updateLibResult) {
										Logger.log(LOG_TAG, "updateLib fail");
									} else if(totalSize >= 0) { // 总大小为负时视为失败
										// Only this path marks success; every other exit leaves
										// stepResult at -1.
										stepResult = 1;
									}
								}
							}
						}
					}
				}
			}

			// Reached after a network refusal or a failed stage that threw nothing. The finally
			// still runs finishProgress and saves the record.
			if(stepResult < 0) {
				this.notifyFailure(listener);
				return -1;
			} else {
				// "00000" marks a successful run in the saved record.
				sendRecord.setCode("00000");
				return totalSize;
			}
		} catch(IOException e) {
			e.printStackTrace();
			recordException(e, sendRecord);
			handleError(listener, e);
		} catch(SdkException e) {
			e.printStackTrace();
			setErrorInfo(e, sendRecord);
			handleError(listener, e);
		} finally {
			// Runs on every exit, including the returns above. Success reports 100 and the total
			// size, any other outcome reports -1 to onFinished, and the record is always saved.
			finishProgress(listener, stepResult, totalSize);
			host.saveRecord(sendRecord);
		}

		Logger.log(LOG_TAG, "update fail");
		return -1;
	}

	/**
	 * 进行软件更新检查
	 * @return 升级版本信息结果
	 */
	private UpdateCheckResult runCheck(UpdateMessageHandler client) {
		if(client != null && client != null) {
			Message message = new Message();
			message.what = 0;
			client.sendMessage(message);
		}

		// Starts as an empty result, so the handler and caller get a non-null object even when the
		// check fails.
		UpdateCheckResult checkResult = new UpdateCheckResult();
		SendRecord sendRecord = new SendRecord();
		sendRecord.setStartTime(System.currentTimeMillis());
		int networkType = host.getNetworkGeneration();
		sendRecord.setNetworkType(networkType);
		// Created before the try; the same client serves both conf requests.
		HttpClientFactory httpClientFactory = this.createHttpClient();

		try {
			this.throwIfCancelled(); // 检查用户是否已经取消了操作
			sendRecord.setSdkVersion((host.getConfig()).getInfo().getVersion());
			this.throwIfCancelled();
			UpdateProperties engineConf = this.fetchEngineConf(httpClientFactory, sendRecord);
			this.throwIfCancelled();
			UpdateProperties sigLibConf = this.fetchSigLibConf(httpClientFactory, sendRecord); // 获取特征库和signature的配置信息
			// buildResult either returns a filled result or throws, since requestConf never hands
			// it a null conf.
			checkResult = buildResult(engineConf, sigLibConf);
			sendRecord.setCode("00000");
		} catch(MalformedURLException e) {
			e.printStackTrace();
			recordException(e, sendRecord);
		} catch(IOException e) {
			e.printStackTrace();
			recordException(e, sendRecord);
		} catch(SdkException e) {
			e.printStackTrace();
			setErrorInfo(e, sendRecord);
		} finally {
			// The handler receives the result with what = 1 whether it was filled or left empty.
			postResult(client, checkResult);
			this.host.saveRecord(sendRecord);
		}

		return checkResult;
	}

	/**
	 * 获取特征库的配置信息
	 */
	private UpdateProperties fetchSigLibConf(HttpClientFactory client, SendRecord record) throws IOException, SdkException {
		long startTime = System.currentTimeMillis();
		// Adds step bit 2, which recordException reads as a failure at or after the siglib conf
		// fetch.
		record.setStep(record.getStep() + 2);
		String localSigLibVersion = this.host.getLocalSigLibVersion();
		record.setLocalSigLibVersion(localSigLibVersion);
		String dataPathUrl = this.host.getSiglibPath(localSigLibVersion);
		record.setUrl(dataPathUrl);
		if(TextUtils.isEmpty(dataPathUrl)) {
			String errorMsg = TextUtils.isEmpty(localSigLibVersion) ? "get siglib version failed." : "get siglib conf url failed.";
			ConfFetchException confException = new ConfFetchException(errorMsg);
			confException.forSigLib();
			throw confException;
		} else {
			UpdateProperties result = requestConf(client, dataPathUrl, 1);
			record.setFetchSigLibTime(System.currentTimeMillis() - startTime);
			return result;
		}
	}

	/**
	 * 设置进度并通知监听器
	 */
	private void setProgress(ProgressListener listener, int newProgress) {
		// Values are neither checked nor clamped; their order comes from the callers' fixed
		// progress plan and the two download listeners.
		this.progress = newProgress;
		if(listener != null) {
			listener.onProgress(newProgress);
		}

	}

	/**
	 * 结束进度更新
	 */
	private void finishProgress(ProgressListener listener, int success, int result) {
		// success is doUpdate's stepResult. A value of 1 sends onProgress(100) and then
		// onFinished(result); any other value is passed to onFinished as-is, -1 from doUpdate,
		// with no final onProgress.
		this.progress = 100;
		if(listener != null) {
			if(success == 1) {
				listener.onProgress(100);
				listener.onFinished(result);
			} else {
				listener.onFinished(success);
			}
		}

	}

	/**
	 * 特征库更新操作
	 * @param updateInfo 更新信息
	 * @param listener 进度监听器
	 */
	private boolean updateSigLib(UpdateInfoBean updateInfo, ProgressListener listener) throws IOException, SdkException {
		// Mirror of updateEngine for the siglib: the download fills 32..95, checksum sets 97,
		// install sets 99. An empty URL moves the bar through 33..99 and succeeds only when no
		// update is needed.
		boolean libUpdateResult = false;
		String libDownloadUrl = updateInfo.getSigLibUrl();
		if(TextUtils.isEmpty(libDownloadUrl)) {
			reportProgressRange(listener, 32, 99);
			if(!updateInfo.isSigLibUpdate()) {
				libUpdateResult = true;
			} else {
				Logger.log(LOG_TAG, "siglib need update but libDownloadUrl is empty");
				libUpdateResult = false;
			}
		} else {
			HttpRequest request = new HttpRequest(libDownloadUrl);
			HttpClientFactory httpClient = createHttpClient();
			HttpResponse response = httpClient.execute(request);

			int downloadStatus;
			try {
				downloadStatus = response.getStatusCode();
				// A status other than 200 becomes a siglib-tagged VersionFetchException; the
				// finally closes the response.
				if(downloadStatus != 200) {
					String errorMsg = String.valueOf(downloadStatus);
					VersionFetchException ex = new VersionFetchException(errorMsg);
					ex.forSigLib();
					throw ex;
				}

				InputStream inputStream = response.getBody().getStream();
				throwIfCancelled();
				downloadStatus = this.downloadToFile(listener, inputStream, updateInfo.getSigLibPath(), 32, 95, updateInfo.getSigLibSize());
				if(downloadStatus == 1) {
					FileUtils.deleteFile(updateInfo.getSigLibPath());
					WriteFileException exception = new WriteFileException("write siglib file failed.");
					exception.forSigLib();
					throw exception;
				}
			} finally {
				if(response != null) {
					response.close();
				}

			}

			throwIfCancelled();
			boolean checkResult = verifyChecksum(updateInfo.getSigLibMd5(), updateInfo.getSigLibPath());
			setProgress(listener, 97);
			if(!checkResult) {
				FileUtils.deleteFile(updateInfo.getSigLibPath());
				ChecksumException checksumException = new ChecksumException("checksum siglib failed.");
				checksumException.forSigLib();
				throw checksumException;
			}

			// installSigLib also receives the conf's file_type. A return of 1 means success, and
			// the file is deleted before the result is checked.
			downloadStatus = host.installSigLib(updateInfo.getSigLibPath(), updateInfo.getSigLibVersion(), updateInfo.getSigLibType());
			FileUtils.deleteFile(updateInfo.getSigLibPath());
			if(downloadStatus != 1) {
				NativeInstallException exception = new NativeInstallException("native install siglib failed.");
				exception.forSigLib();
				throw exception;
			}

			this.setProgress(listener, 99);
			libUpdateResult = true;
		}

		return libUpdateResult;
	}

	private void notifyFailure(ProgressListener listener) {
		if(listener != null) {
			int currentProgress = this.progress;
		}
	}

	/**
	 * 获取HttpClient对象
	 */
	private HttpClientFactory createHttpClient() {
		// Builds a fresh client on each call; only the Connection header depends on the config.
		HttpRequestConfig config = new HttpRequestConfig();
		EngineConfig configBase = host.getConfig();
		boolean connectionClose = false;
		if(configBase != null) {
			Object connectionConf = configBase.getConfig().getValue("sdk.http.connection");
			// "Close" is sent when HttpConnectionUtil.hasFlag finds flag 2 in sdk.http.connection;
			// otherwise, and when there is no EngineConfig, "Keep-Alive".
			connectionClose = HttpConnectionUtil.hasFlag(connectionConf, 2);
		}

		String connectionValue;
		if(connectionClose) {
			connectionValue = "Close";
		} else {
			connectionValue = "Keep-Alive";
		}

		config.setString("Connection", connectionValue);
		config.setInt("CHUNKED_STREAMING_MODE", 8192);
		config.setInt("CONNECT_TIMEOUT", 10000);
		config.setInt("READ_TIMEOUT", 10000);
		config.setBoolean("INSTANCE_FOLLOW_REDIRECTS", true);
		config.setLong("DNS_TIMEOUT", 6000L);
		return new HttpClientImpl(config);
	}

	/**
	 * 是否需要取消操作请求
	 */
	private boolean consumeCancelRequest() {
		boolean cancel = false;
		// Read and clear happen under one lock, so a request set by cancel() is consumed exactly
		// once.
		synchronized(this.cancelLock) {
			if(this.cancelRequested) {
				this.cancelRequested = false;
				cancel = true;
			}

			return cancel;
		}
	}

	/**
	 * 检测用户操作，如果已取消，则抛出CancelException异常
	 */
	private void throwIfCancelled() throws CancelException {
		if(this.consumeCancelRequest()) {
			throw new CancelException();
		}
	}

	/**
	 * 获取缓存的Httpclient对象
	 */
	private HttpClient getCachedHttpClient() {
		if(this.httpClient == null) {
			HttpClientBuilder builder = new HttpClientBuilder();
			builder.setCacheDir(new File(host.getConfig().getTempDir())).setFactory(createHttpClient()).init();
			this.httpClient = builder.build();
		}
		return this.httpClient;
	}
	
	/**
	 * 外部处理客户端升级操作接口
	 * @param listener 进行检查升级过程中的监听器
	 * @return int 成功时返回升级数据总大小，-1代表失败或正在更新中
	 */
	public final int startUpdate(ProgressListener listener) {
		synchronized(this.updateLock) {
			if(this.updateRunning) // 已经在升级中不允许重复进行升级操作
				return -1;
			this.updateRunning = true;
			// Both cancel signals are cleared before the run starts, so a cancel left unconsumed
			// by an earlier run does not abort this one.
			this.cancelFlag.set(false);
			this.consumeCancelRequest();
		}

		// doUpdate runs outside the lock, so cancel(), isUpdating() and a rejected second call do
		// not wait for it.
		int result = this.doUpdate(listener);
		synchronized(this.updateLock) {
			this.updateRunning = false;
		}
	    
		if(this.host != null) {
			// Called after every update that passed the running check; a rejected duplicate
			// returns before reaching it.
			this.host.releaseLock();
		}

		return result;
	}

	/**
	 * 启动检查升级
	 * @return 检查结果，已在检查中时返回null
	 */
	public final UpdateCheckResult startCheck(UpdateMessageHandler msgHandler) {
		synchronized(this.checkLock) {
			if(this.checkRunning) { // 还在检查升级中
				return null;
			}

			this.checkRunning = true;
			// Clears a leftover cancel request. cancelFlag is not reset here because only update
			// downloads read it.
			this.consumeCancelRequest();
		}

		// Runs outside the lock, so isChecking() and a rejected second call return at once.
		UpdateCheckResult checkResult = this.runCheck(msgHandler);
		synchronized(this.checkLock) {
			this.checkRunning = false;
		}

		return checkResult;

	}

	public final boolean isChecking() {
		return this.checkRunning;
	}

	public final boolean isUpdating() {
		return this.updateRunning;
	}

	/**
	 * Returns -1 when neither a check nor an update is running, else 0. The next throwIfCancelled
	 * in either run consumes cancelRequested, and cancelFlag stays set until the next update
	 * starts.
	 */
	public final int cancel() {
		int result;
		if(!this.checkRunning && !this.updateRunning) {
			result = -1;
		} else {
			synchronized(this.cancelLock) {
				this.cancelRequested = true;
				this.cancelFlag.set(true);
				result = 0;
			}
		}

		return result;
	}

	// 特征库下载进度监听器
	private static class DownloadProgressListener implements HttpClient.DownloadProgressListener {
		private long total;
		private final ProgressListener listener;
		private final Updater owner;

		DownloadProgressListener(Updater owner, ProgressListener listener) {
			this.owner = owner;
			this.listener = listener;
		}

		@Override
		public void onStart(long total) {
			// A total of 0 or less, as when the length is unknown, disables progress updates.
			this.total = total;
		}

		@Override
		public void onProgress(long current, long delta) {
			if(current > 0L && this.total > 0L) {
				// Scales to 0..63 and caps overruns. For 500 of 1000 bytes, 500 * 63 / 1000 = 31,
				// reported as 63; a complete download reports 95.
				int percent = (int)(current * 63L / this.total);
				if(percent > 63) {
					percent = 63;
				}

				percent += 32;
				this.owner.setProgress(this.listener, percent);
			}
		}
	}

	// 引擎下载进度监听器
	private static class CheckProgressListener implements HttpClient.DownloadProgressListener {
		private final ProgressListener listener;
		private long total;
		private final Updater owner;

		CheckProgressListener(Updater owner, ProgressListener listener) {
			this.owner = owner;
			this.listener = listener;
		}

		@Override
		public void onStart(long contentLength) {
			// A length of 0 or less disables progress updates.
			this.total = contentLength;
		}

		@Override
		public void onProgress(long current, long delta) {
			if(current > 0L && this.total > 0L) {
				// For 500 of 1000 bytes, 500 * 15 / 1000 = 7, reported as 20. The cap holds the
				// value at 28 if more than the total arrives.
				int percent = (int)(current * 15L / this.total);
				if(percent > 15) {
					percent = 15;
				}

				percent += 13;
				this.owner.setProgress(this.listener, percent);
			}
		}
	}
}
