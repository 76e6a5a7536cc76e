/*
 * Callback for a scan input that reached its maximum wait without any result.
 */
package com.cyroza.engine.cloud.scan;

import com.cyroza.engine.scan.ScanInput;

public interface MissedInputListener
{
  void onMissedInput(ScanInput input);
}
