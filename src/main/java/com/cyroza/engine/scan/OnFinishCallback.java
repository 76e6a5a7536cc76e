/*
 * Hook that ScanHandler invokes, then clears, when a scan completes or is cancelled.
 */
package com.cyroza.engine.scan;

public interface OnFinishCallback {

	/**
	 * 在扫描任务执行完后调用
	 */
	void onFinish();
}
