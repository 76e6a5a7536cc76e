/*
 * Paces scan output on its own looper thread, one input at a time. Each input queued by
 * notifyInput is announced to the main-thread ScanHandler and held until notifyResult supplies its
 * result or the maximum wait expires; on expiry a TIMEOUT result is sent and the missed-input
 * listener is told. The timer handler drives this loop with internal codes 1 to 4, while the
 * output handler carries codes 1 to 6 to the ScanHandler. notifyStart begins pacing,
 * notifyFinished lets the loop end once the queues drain, and notifyError stops it at once.
 * Queues, pending results and the send flag are shared with caller threads.
 */
package com.cyroza.engine.cloud.scan;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cyroza.engine.core.AvlContext;
import com.cyroza.engine.core.ModuleRegistry;
import com.cyroza.engine.scan.ScanHandler;
import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;
import com.cyroza.engine.scan.ScanVerdict;
import com.cyroza.engine.scan.config.ScanConfig;
import com.cyroza.engine.scan.core.extra.ExtraUtil;
import com.cyroza.engine.scanner.ScanEngine;
import com.cyroza.engine.scanner.description.VirusDescLoader;
import com.cyroza.engine.scanner.option.ScanOption;
import com.cyroza.engine.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OutputTimerThread extends HandlerThread implements
		Handler.Callback, ScanOutput
{
	/**
	 * Inputs waiting to be paced; pollInput takes from here only when pauseQueue is empty.
	 */
	private final BlockingQueue inputQueue;
	private final MissedInputListener missedInputListener;
	/**
	 * Results that arrived before their input was processed, keyed by file hash, or by errorKey
	 * for HASH_EXCEPTION results; synchronized because notifyResult runs on a caller thread.
	 */
	private final Map pendingResults;
	private final Set listeners;
	private final long minTime;
	private final long maxTime;
	/**
	 * Inputs set aside while paused; polled before inputQueue, and pauseInput keeps any input from
	 * being added twice.
	 */
	private final BlockingQueue pauseQueue;
	/**
	 * Guards sendEnabled together with each post to timerHandler, so nothing is posted after
	 * quitThread runs under the same lock.
	 */
	private final Object sendLock = new Object();
	/**
	 * Guards outputHandler, which detachHandler may set to null from another thread.
	 */
	private final Object handlerLock = new Object();
	private final Object cloudLock = new Object();
	private final AtomicBoolean running = new AtomicBoolean(false);

	private volatile Map cloudResults;

	/**
	 * Hashes of unreported mode 6 results, matched against cloud results when the scan ends.
	 */
	private volatile List missCloudList;

	private Handler outputHandler;

	private Handler timerHandler;

	private int mode;

	private volatile boolean paused;

	private volatile boolean finishRequested;

	private volatile boolean startRequested;

	/**
	 * Starts true and is set true by onResults; buildCloudMessage waits up to 10 seconds while it
	 * is false.
	 */
	private volatile boolean cloudReturned = true;

	private volatile boolean sendEnabled;

	/**
	 * Sends to the caller's ScanHandler on the main looper and starts this thread at once;
	 * timerHandler stays null until onLooperPrepared, so pollInput does nothing before then.
	 */
	public OutputTimerThread(ScanConfig input, ScanHandler handler,
			MissedInputListener missedInputListener)
	{
		super("outTimerThread");

		this.outputHandler = new Handler(Looper.getMainLooper(), handler);
		this.minTime = input.getMinTime();
		this.maxTime = input.getMaxTime();
		this.missedInputListener = missedInputListener;
		this.pendingResults = Collections.synchronizedMap(new HashMap());
		this.listeners = new HashSet();
		this.inputQueue = new LinkedBlockingQueue();
		this.pauseQueue = new LinkedBlockingQueue();
		this.cloudResults = new HashMap();
		this.missCloudList = new ArrayList();

		super.start();
	}

	@Override
	public final void notifyStart()
	{
		cloudResults.clear();
		finishRequested = false;
		running.set(true);
		synchronized (handlerLock)
		{
			if (this.outputHandler != null)
			{
				this.outputHandler.sendEmptyMessage(1);
			}
		}
		// Same monitor as onLooperPrepared: whichever of the two runs second sees both
		// startRequested and timerHandler set, so the first poll is not lost whichever runs first.
		synchronized (OutputTimerThread.this)
		{
			startRequested = true;
			pollInput(0);
		}
	}

	@Override
	public final void notifyTotalFound(int count)
	{
		synchronized (handlerLock)
		{
			if (outputHandler != null)
			{
				Message message = outputHandler.obtainMessage(2, count, 0);
				this.outputHandler.sendMessage(message);
			}
		}

	}

	@Override
	public final void addListener(ScanStateListener listener)
	{
		this.listeners.add(listener);
	}

	@Override
	public final void notifyInput(ScanInput input)
	{
		this.inputQueue.add(input);
	}

	@Override
	public final void notifyResult(ScanResult result)
	{
		applyVirusInfo(result);
		// Unreported mode 6 results are remembered by hash so buildCloudMessage can pick up their
		// cloud verdicts later.
		if (result.getMode() == 6 && !result.isReported())
		{
			missCloudList.add(result.getFileHash());
		}
		// Keyed by errorKey instead of hash; takePendingResult tries that key when the input's
		// hash is empty.
		if (result.getVerdict() == ScanVerdict.HASH_EXCEPTION)
		{
			String key = errorKey(result.getFilePath(), result.getFileName());
			pendingResults.put(key, result);
		}
		else
		{
			this.pendingResults.put(result.getFileHash(), result);
		}
	}

	/**
	 * Replaces the whole map rather than merging, and ends the wait in buildCloudMessage.
	 */
	@Override
	public final void onResults(Map results)
	{
		synchronized (cloudLock)
		{
			this.cloudResults = results;
			cloudReturned = true;
			Logger.debug("cloud return Result");
		}
	}

	@Override
	public final void notifyFinished()
	{
		this.finishRequested = true;
	}

	/**
	 * Stops pacing at once: cancels timer codes 2, 3 and 4, tells every listener, drops queued
	 * inputs and pending results, quits the thread, then reports the error to the ScanHandler as
	 * code 6 with the error in arg1.
	 */
	@Override
	public final void notifyError(int error)
	{
		this.paused = false;
		// Waits in 20 ms steps until onLooperPrepared has created timerHandler; getLooper returns
		// null once the thread is no longer alive, which ends the wait.
		while (getLooper() != null && timerHandler == null)
		{
			try
			{
				Thread.sleep(20L);
			}
			catch (InterruptedException ignored)
			{
			}
		}
		this.timerHandler.removeMessages(2);
		this.timerHandler.removeMessages(4);
		this.timerHandler.removeMessages(3);
		for (Object listener : listeners)
		{
			((ScanStateListener) listener).onScanError();
		}
		inputQueue.clear();
		pauseQueue.clear();
		this.pendingResults.clear();
		running.set(false);
		// Clearing sendEnabled and quitting under sendLock means no pacing message can be posted
		// after the quit.
		synchronized (this.sendLock)
		{
			this.sendEnabled = false;
			this.quitThread();
		}
		synchronized (handlerLock)
		{
			if (this.outputHandler != null)
			{
				Message message = this.outputHandler.obtainMessage(6, error, 0);
				this.outputHandler.sendMessage(message);
			}
		}
	}

	@Override
	public final void detachHandler()
	{
		synchronized (handlerLock)
		{
			this.outputHandler = null;
		}
	}

	@Override
	public final boolean isRunning()
	{
		return running.get();
	}

	/**
	 * Returns a code 5 message holding cloud results for the remembered hashes, or null when mode
	 * is not 6 or no cloud results came; the caller then sends an empty code 5.
	 */
	private Message buildCloudMessage(int modeValue)
	{
	    Message message = null;
		if (6 == modeValue)
		{
			long waitCloudTime = 0L;
			// Checks every 100 ms, up to 10000 ms, for onResults; an interrupt is printed and the
			// wait continues without adding to the time.
			while (!cloudReturned && waitCloudTime < 10000L)
			{
				try
				{
					Thread.sleep(100);
					waitCloudTime += 100;
				}
				catch (InterruptedException e)
				{
				    e.printStackTrace();
				}
			}
			Logger.debug("waitCloudTime=" + waitCloudTime);
			synchronized (cloudLock)
			{
				if (!cloudResults.isEmpty())
				{
					List<ScanResult> outputs = new ArrayList<ScanResult>();
					// Only hashes in missCloudList are looked up; cloud results for other hashes
					// are dropped when the map is cleared.
					for (String hash : (List<String>) missCloudList)
					{
						ScanResult result = (ScanResult) cloudResults
								.get(hash);
						if (result != null)
						{
							applyVirusInfo(result);
							outputs.add(result);
						}
					}
					cloudResults.clear();
					message = outputHandler.obtainMessage(5, outputs);
				}
			}
		}
		return message;
	}

	/**
	 * Runs on this thread; the codes here are timer codes posted by pollInput and handleInput, not
	 * the codes sent to the ScanHandler.
	 */
	@Override
	public final boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		// Code 1 carries the input just polled, or null when both queues were empty.
		case 1:
			ScanInput input = (ScanInput) msg.obj;
			if (input == null)
			{
				// input为空，表明没有缓存的原始数据，当收到finish消息时则扫描结束
				if (finishRequested)
				{
					// Queues drained after notifyFinished: sends the final code 5, marks not
					// running, tells listeners and quits the thread.
					synchronized (handlerLock)
					{
						if (outputHandler != null)
						{
							Message cloudMessage = buildCloudMessage(mode);
							if (cloudMessage != null)
							{
								outputHandler.sendMessage(cloudMessage);
							}
							else
							{
								outputHandler
										.sendEmptyMessage(5);
							}
						}
					}
					running.set(false);
					for (Object listener : listeners)
					{
						((ScanStateListener) listener).onScanFinished();
					}
					synchronized (sendLock)
					{
						sendEnabled = false;
						quitThread();
					}
				}
				else
				{
					// 当缓存数据为空，没调用finish时确保数据来流时没有任务
					removeTimerMessages();
					// Waits up to 10 ms for a new input; a null poll posts code 1 again, so this
					// repeats until input arrives or finish is requested.
					pollInput(10);
				}
			}
			else
			{
				// A non-null input is only announced here, as code 3 to the ScanHandler; its
				// result is fetched later by the code 2 and code 3 timers.
				if (paused)
				{
					pauseInput(input);
				}
				else
				{
					if (outputHandler != null)
					{
						AvlContext avlContext = AvlContext.getInstance();
						if (avlContext != null)
						{
							ExtraUtil.fillAppInfo(avlContext, input);
						}
					}
					synchronized (handlerLock)
					{
						if (outputHandler != null)
						{
							Message msgScanPre = outputHandler.obtainMessage(3, input);
							outputHandler.sendMessage(msgScanPre);
						}
					}
				}
			}
			break;

		// Minimum wait passed: try to deliver the result now.
		case 2:
			handleInput((ScanInput) msg.obj);
			break;

		case 3:
			// the longest wait for a result has passed
			ScanInput timeoutInput = (ScanInput) msg.obj;
			if (timeoutInput == null)
			{
				return true;
			}
			if (paused)
			{
				pauseInput(timeoutInput);
				return true;
			}

			// Cancels the other timers so no later code 2 or 4 delivers this input a second time.
			removeTimerMessages();
			ScanResult scanResult = takePendingResult(timeoutInput);
			// A pause may have begun while the result was being taken; the input and result are
			// put back so the input is tried again after resuming.
			if (paused)
			{
				pauseInput(timeoutInput);
				if (scanResult != null)
				{
					this.pendingResults.put(timeoutInput.getFileHash(),
							scanResult);
				}
				return true;
			}
			// No result by the maximum wait, so a TIMEOUT result built from the input is sent
			// instead and the input goes to the missed-input listener.
			if (scanResult == null)
			{
				scanResult = new ScanResult(timeoutInput);
				scanResult.setVerdict(ScanVerdict.TIMEOUT);

				synchronized (handlerLock)
				{
					if (outputHandler != null)
					{
						outputHandler.sendMessage(outputHandler.obtainMessage(
								4, scanResult));
					}
				}

				if (this.missedInputListener != null)
				{
					this.missedInputListener.onMissedInput(timeoutInput);
				}
			}
			else
			{
				synchronized (handlerLock)
				{
					if (outputHandler != null)
					{
						Message message = outputHandler.obtainMessage(
								4, scanResult);
						outputHandler.sendMessage(message);
					}
				}
			}
			// However the input ended, the next one is polled without blocking.
			pollInput(0);

			break;

		// Code 4 is the retry handleInput posts while no result has arrived.
		case 4:
			handleInput((ScanInput) msg.obj);
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Creates the timer handler on this looper, enables sending and waits for a listener; if
	 * notifyStart already came, starts the first poll.
	 */
	@Override
	protected final void onLooperPrepared()
	{
		synchronized (OutputTimerThread.this)
		{
			this.timerHandler = new Handler(OutputTimerThread.this.getLooper(),
					this);
			sendEnabled = true;
			waitForListeners();
			if (startRequested)
			{
				pollInput(0);
			}
		}
	}

	/**
	 * Key for results without a usable hash: "ERROR_/sdcard/a.apk" when the path is set, otherwise
	 * "ERROR_a.apk" from the name when the path is null or empty.
	 */
	private static String errorKey(String filePath, String fileName)
	{
		return !TextUtils.isEmpty(filePath) ? "ERROR_".concat(filePath) : "ERROR_".concat(fileName);
	}

	/**
	 * Takes the next input, paused inputs first, posts it as code 1, then schedules code 2 after
	 * minTime and code 3 after maxTime; a zero time skips that timer. With time 0 the poll does
	 * not block; otherwise it blocks up to time ms.
	 */
	private void pollInput(long time)
	{
		if (timerHandler == null)
		{
			return;
		}

		if (paused)
		{
			Logger.debug("meet pause before poll input queue");
			return;
		}

		ScanInput input = null;
		if (time == 0)
		{
			// 如果暂停队列中有暂停数据，优先处理暂停队列中数据
			if (!pauseQueue.isEmpty())
			{
				Logger.debug("poll mInputPauseQueue first");
				input = (ScanInput) pauseQueue.poll();
			}
			else
			{
				input = (ScanInput) inputQueue.poll();
			}
		}
		else
		{
			try
			{
				// 如果暂停队列中有暂停数据，优先处理暂停队列中数据
				if (!pauseQueue.isEmpty())
				{
					input = (ScanInput) pauseQueue.poll(time,
							TimeUnit.MILLISECONDS);
				}
				else
				{
					input = (ScanInput) inputQueue.poll(time,
							TimeUnit.MILLISECONDS);
				}
			}
			catch (InterruptedException ignored)
			{
			}
		}

		// A pause may start while blocked on the queue; the input just taken goes to pauseQueue
		// instead of being lost.
		if (paused)
		{
			Logger.debug("meet pause after poll input queue");
			pauseInput(input);
			return;
		}

		// Posted even when input is null, so handleMessage can choose between finishing and
		// polling again.
		Message messageTimeout = timerHandler.obtainMessage(1, input);
		synchronized (sendLock)
		{
			if (sendEnabled)
			{
				timerHandler.sendMessage(messageTimeout);
			}
		}

		if (input != null)
		{
			if (minTime != 0)
			{
				Message messageDelay = timerHandler.obtainMessage(2, input);
				synchronized (sendLock)
				{
					if (sendEnabled)
					{
						timerHandler.sendMessageDelayed(messageDelay, minTime);
					}
				}
			}
			if (maxTime != 0)
			{
				Message messageDelay = timerHandler.obtainMessage(3, input);
				synchronized (sendLock)
				{
					if (sendEnabled)
					{
						timerHandler.sendMessageDelayed(messageDelay, maxTime);
					}
				}
			}
		}
	}

	/**
	 * While no result has arrived, reposts the input as code 4; once the result is found, cancels
	 * the timers, sends the result to the ScanHandler as code 4 and polls the next input.
	 */
	private void handleInput(ScanInput input)
	{
		if (input == null)
		{
			return;
		}

		if (paused)
		{
			pauseInput(input);
			return;
		}

		ScanResult result = takePendingResult(input);
		if (paused)
		{
			pauseInput(input);
			if (result != null)
			{
				this.pendingResults.put(input.getFileHash(), result);
			}
		}
		else if (result == null)
		{
			// no result yet, check again later
			long time = 5;
			// The retry delay is at least 5 ms: minTime 3 gives 5 ms, minTime 200 gives 200 ms.
			if (minTime > time)
			{
				time = minTime;
			}
			if (this.timerHandler != null)
			{
				Message message = this.timerHandler.obtainMessage(4, input);
				synchronized (this.sendLock)
				{
					if (this.sendEnabled)
					{
						this.timerHandler.sendMessageDelayed(message, time);
					}
				}
			}
		}
		else
		{
			removeTimerMessages();
			synchronized (handlerLock)
			{
				if (this.outputHandler != null)
				{
					Message message = this.outputHandler.obtainMessage(4, result);
					this.outputHandler.sendMessage(message);
				}
			}
			pollInput(0);
		}
	}

	/**
	 * Only when the result names a virus, the "av" module is registered and its scan level is 1
	 * does this add that virus's description under the "virusInfo" extra.
	 */
	private static void applyVirusInfo(ScanResult result)
	{
		if (result != null && !TextUtils.isEmpty(result.getVirusName()))
		{
			ScanEngine scanEngine = (ScanEngine) ModuleRegistry.getModule("av");
			if (scanEngine != null)
			{
				ScanOption scanOption = scanEngine.getScanOption();
				if (scanOption != null && scanOption.getScanLevel() == 1)
				{
					VirusDescLoader loader = VirusDescLoader
							.getInstance(scanEngine);
					if (loader != null)
					{
						result.putExtra("virusInfo", loader.getDescription(result
								.getVirusName()));
					}
				}
			}
		}
	}

	/**
	 * Removes and returns the input's pending result, or null; an input with an empty hash is
	 * first tried under its errorKey, then under its hash.
	 */
	private ScanResult takePendingResult(ScanInput input)
	{
		String fileHash = input.getFileHash();
		ScanResult result = null;
		if (TextUtils.isEmpty(fileHash))
		{
			String key = errorKey(input.getFilePath(), input.getFileName());
			result = (ScanResult) this.pendingResults.remove(key);
		}
		if (result == null)
		{
			result = (ScanResult) this.pendingResults.remove(input.getFileHash());
		}
		return result;
	}

	/**
	 * Null inputs and inputs already queued (by equals) are ignored, so no input is queued twice.
	 */
	private void pauseInput(ScanInput input)
	{
		if (input == null)
		{
			Logger.debug("input is null");
			return;
		}

		if (pauseQueue.contains(input))
		{
			Logger.debug("input is already in queue");
			return;
		}
		pauseQueue.add(input);

		Logger.verbose("TmLimControl", "pause queue %d size = %d",
				pauseQueue.hashCode(), pauseQueue.size());
	}

	/**
	 * Sleeps in 20 ms steps, up to 10000 ms, until addListener has been called, and quits the
	 * thread if none has been added. It runs under this object's monitor, so the poll in
	 * notifyStart waits behind it.
	 */
	private void waitForListeners()
	{
		long timeout = 0L;
		while (listeners.isEmpty() && timeout < 10000L)
		{
			try
			{
				Thread.sleep(20L);
			}
			catch (InterruptedException ignored)
			{
			}
			timeout += 20L;
		}
		if (timeout >= 10000L)
		{
			quitThread();
		}
	}

	private void removeTimerMessages()
	{
		if (timerHandler != null)
		{
			timerHandler.removeMessages(3);
			timerHandler.removeMessages(4);
			timerHandler.removeMessages(1);
			timerHandler.removeMessages(2);
		}
	}

	/**
	 * On API 18 and later, quitSafely lets messages already due run before the looper stops; older
	 * versions use quit, which drops all pending messages.
	 */
	@SuppressLint("NewApi")
	private void quitThread()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            quitSafely();
        }
        else
        {
            quit();
        }
	}
}
