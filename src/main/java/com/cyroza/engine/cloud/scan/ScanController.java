/*
 * Drives one scan on its own looper thread. run creates a ScanHandler whose codes 10001 to 10005
 * start the scan, feed an input, count a result, finish or fail. startScan submits a finder over
 * the ApkSource through the subclass's submitTask, with this object as the finder's ScanListener;
 * those callbacks pass items and the total count to the ScanOutput. The scan finishes once the
 * finder has ended and every found item has a result.
 */
package com.cyroza.engine.cloud.scan;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;
import com.cyroza.engine.scan.source.ApkSource;
import com.cyroza.engine.scan.source.ScanListener;
import com.cyroza.engine.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ScanController implements Handler.Callback, ScanStateListener, ScanListener, Runnable
{
  private final ApkSource dataSource;

  private final ScanOutput outputListener;

  /**
   * True only while run is inside its looper; isRunning combines it with the output's state.
   */
  private final AtomicBoolean threadStarted = new AtomicBoolean(false);

  private int completeCount;

  private int totalFound;

  /**
   * Set by finish; onSingleResult finishes the scan only after this is true.
   */
  private volatile boolean findFinished;

  private volatile boolean cancelled;

  private volatile boolean stopRequested;
  protected ScanHandler handler;

  public ScanController(ScanOutput outputListener, ApkSource dataSource)
  {
    if (dataSource == null)
    {
      throw new IllegalArgumentException("scanDataSource == null");
    }
    this.dataSource = dataSource;
    if (outputListener == null)
    {
      throw new IllegalArgumentException("ScanOutputListener == null");
    }
    this.outputListener = outputListener;
    // Registers for onScanFinished and onScanError, which set stopRequested.
    this.outputListener.addListener(this);
  }

  @Override
  public void start()
  {
    findFinished = false;
  }

  @Override
  public void finish(int foundCount)
  {
    findFinished = true;

    Logger.debug("ScanControlRunnable",
            "foundCount=%d,mCompleteCount=%d,mTotalFound=%d", foundCount,
            completeCount, totalFound);

    if (handler == null)
    {
      return;
    }

    if (cancelled)
    {
      return;
    }

    // 当返回的文件数量为0，或者已完成的文件数量和查到的总文件数相等时才结束
    if (foundCount == 0 || completeCount == totalFound)
    {
      // Otherwise the last onSingleResult sends the finish.
      handler.sendFinishMessage();
    }
  }

  protected void onSingleResult(ScanResult result)
  {
    outputListener.notifyResult(result);

    completeCount++;
    Logger.info("onScanSingleEnd:" + completeCount);
    if (handler == null)
    {
      return;
    }

    // Needs both the finder done and the counts equal: with totalFound 3 and finish arriving after
    // 2 results, the third result sends the finish here.
    if (findFinished && completeCount == totalFound)
    {
      handler.sendFinishMessage();
    }
  }

  @Override
  public boolean onItem(ScanInput input)
  {
    if (cancelled)
    {
      return false;
    }

    handleInput(input);

    // Returns false once cancelled, also when cancel came during handleInput.
    return !cancelled;
  }

  /**
   * Quitting the scan thread's looper makes run return and clears threadStarted; finishScan does
   * the same after a normal end.
   */
  protected void finishWithError(int error)
  {
    outputListener.notifyError(error);

    if (handler != null)
    {
      handler.getLooper().quit();
    }
  }

  protected void finishScan()
  {
    outputListener.notifyFinished();

    if (handler != null)
    {
      handler.getLooper().quit();
    }
  }

  protected void handleInput(ScanInput input)
  {
    outputListener.notifyInput(input);
  }

  @Override
  public final void addCount(int count)
  {
    Logger.debug("ScanControlRunnable", "onTotalFound:%d", count);
    totalFound = count;

    outputListener.notifyTotalFound(count);
  }

  protected void startScan()
  {
    cancelled = false;
    completeCount = 0;
    outputListener.notifyStart();
    dispatchScan();
  }

  protected void dispatchScan()
  {
    Runnable runnable = new DelegatingScanFinder(dataSource, this);
    submitTask(runnable);
  }

  /**
   * Runs the finder; the subclass chooses the thread or executor.
   */
  public abstract boolean submitTask(Runnable task);

  @Override
  public final void onScanError()
  {
    stopRequested = true;
  }

  @Override
  public final void onScanFinished()
  {
    stopRequested = true;
  }

  public final boolean isRunning()
  {
    return this.threadStarted.get() || outputListener.isRunning();
  }

  protected final boolean isCancelled()
  {
    return cancelled;
  }

  @Override
  public boolean handleMessage(Message msg)
  {
    switch (msg.what)
    {
      case 10001:
        startScan();
        break;

      case 10002:
        handleInput((ScanInput) msg.obj);
        break;

      case 10003:
        ScanResult result = (ScanResult) msg.obj;
        onSingleResult(result);
        break;

      case 10004:
        finishScan();
        break;

      case 10005:
        finishWithError(msg.arg1);
        break;

      default:
        break;

    }
    return false;
  }

  /**
   * Marks the scan and its source cancelled. If run has started, spins in 20 ms steps until its
   * handler exists and then sends the cancel through it; if no scan thread is running and the
   * output has not stopped, reports error 1 straight to the output.
   */
  public final void cancel()
  {
    cancelled = true;
    dataSource.setCancelled(true);
    if (this.threadStarted.get())
    {
      // the scan thread may not have created its handler yet
      while (this.handler == null)
      {
        try
        {
          Thread.sleep(20);
        }
        catch (InterruptedException ignored)
        {
        }
      }
      handler.sendCancelMessage(1);
    }
    else if (!stopRequested)
    {
      outputListener.notifyError(1);
    }
  }

  @Override
  public void run()
  {
    threadStarted.set(true);
    findFinished = false;
    Looper.prepare();
    Looper looper = Looper.myLooper();

    this.handler = new ScanHandler(looper, this);

    this.handler.sendCheckMessage();
    Looper.loop();
    // Reached after finishScan or finishWithError quits the looper.
    threadStarted.set(false);
  }
}
