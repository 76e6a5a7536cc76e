/*
 * Forwards each scan event to a ScanHandler on the main looper, without pacing or timeouts: start
 * as code 1, the total count as code 2 in arg1, each input as 3, each result as 4, finish as 5 and
 * an error as 6 in arg1, the same codes OutputTimerThread sends. Finish and error also mark it not
 * running and notify every registered ScanStateListener.
 */
package com.cyroza.engine.cloud.scan;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyroza.engine.scan.ScanHandler;
import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScanOutputDispatcher implements ScanOutput
{
  private final Set listeners;
  private final AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Guards handler, which detachHandler may set to null from another thread; each send checks it
   * under this lock.
   */
  private final Object lock = new Object();

  private Handler handler;
  
  public ScanOutputDispatcher(ScanHandler scanListener)
  {
    this.handler = new Handler(Looper.getMainLooper(), scanListener);
    this.listeners = new HashSet();
  }

  @Override
  public final void notifyStart()
  {
    this.running.set(true);
    synchronized (this.lock)
    {
      if (this.handler != null)
      {
        this.handler.sendEmptyMessage(1);
      }
    }
  }

  @Override
  public final void notifyTotalFound(int count)
  {
    synchronized (this.lock)
    {
      if (this.handler != null)
      {
        Message message = handler.obtainMessage(2, count, 0);
        this.handler.sendMessage(message);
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
    synchronized (this.lock)
    {
      if (this.handler != null)
      {
        Message message = handler.obtainMessage(3, input);
        this.handler.sendMessage(message);
      }
    }
  }

  @Override
  public final void notifyResult(ScanResult result)
  {
    synchronized (this.lock)
    {
      if (this.handler != null)
      {
        Message message = handler.obtainMessage(4, result);
        this.handler.sendMessage(message);
      }
    }
  }

  /**
   * Cloud results are ignored here.
   */
  @Override
  public final void onResults(Map results)
  {
  }

  @Override
  public final void notifyFinished()
  {
    // Running is cleared before code 5 is queued, and listeners are told only after it is queued.
    this.running.set(false);
    synchronized (this.lock)
    {
      if (this.handler != null)
      {
        this.handler.sendEmptyMessage(5);
      }
    }
    if (listeners != null && !listeners.isEmpty())
    {
      for (Object listener : listeners)
      {
        ((ScanStateListener) listener).onScanFinished();
      }
    }
  }

  @Override
  public final void notifyError(int error)
  {
    this.running.set(false);
    synchronized (this.lock)
    {
      if (this.handler != null)
      {
        Message message = handler.obtainMessage(6, error, 0);
        this.handler.sendMessage(message);
      }
    }
    if (listeners != null && !listeners.isEmpty())
    {
      for (Object object : listeners)
      {
        ScanStateListener listener = (ScanStateListener) object;
        listener.onScanError();
      }
    }

  }

  /**
   * Afterwards every notification is dropped, but listeners are still told of finish and error.
   */
  @Override
  public final void detachHandler()
  {
    synchronized (this.lock)
    {
      this.handler = null;
    }
  }

  @Override
  public final boolean isRunning()
  {
    return running.get();
  }
}
