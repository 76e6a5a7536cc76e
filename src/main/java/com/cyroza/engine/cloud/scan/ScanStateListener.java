/*
 * Told when a scan output has ended, normally or with an error.
 */
package com.cyroza.engine.cloud.scan;

public interface ScanStateListener
{
  void onScanFinished();

  void onScanError();
}
