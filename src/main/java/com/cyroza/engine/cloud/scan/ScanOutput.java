/*
 * Receives scan lifecycle events from ScanController; OutputTimerThread paces results, while
 * ScanOutputDispatcher forwards them directly.
 */
package com.cyroza.engine.cloud.scan;

import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;

public interface ScanOutput extends ScanResultListener
{
  void notifyStart();

  void notifyTotalFound(int count);

  void addListener(ScanStateListener listener);

  void notifyInput(ScanInput input);

  void notifyResult(ScanResult result);

  void notifyFinished();

  void notifyError(int error);

  void detachHandler();

  boolean isRunning();
}
