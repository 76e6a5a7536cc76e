package com.cyroza.engine.scan;

import android.os.Handler;
import android.os.Message;

/**
 * 接收扫描事件的基本实现
 * 
 * <p>
 * 当实现此类时，只需要实现其中的特定方法
 */
public abstract class ScanHandler implements Handler.Callback {

	private OnFinishCallback finishCallback;

	/**
	 * 扫描开始
	 */
	public abstract void onStart();

	/**
	 * 找到的扫描文件总数
	 * 
	 * @param total 文件总数
	 */
	public abstract void onTotalFound(int total);

	/**
	 * 设置在扫描任务执行完后调用的回调函数
	 * 
	 * @param callback 回调函数
	 */
	public final void setFinishCallback(OnFinishCallback callback) {
		finishCallback = callback;
	}

	/**
	 * 一个文件即将开始扫描
	 * 
	 * @param input 扫描文件的基本信息
	 */
	public abstract void onFileStart(ScanInput input);

	/**
	 * 一个文件结束扫描
	 * 
	 * @param result 扫描文件的扫描结果
	 */
	public abstract void onFileResult(ScanResult result);

	/**
	 * 一批扫描任务完成
	 */
	public abstract void onBatchDone();

	/**
	 * 扫描被取消
	 */
	public abstract void onCancel();

	/**
	 * 扫描被暂停
	 */
	public abstract void onPause();

	/**
	 * what selects the event. arg1 carries the total (2) or the cancel flag (6); obj carries a
	 * ScanInput (3) or a ScanResult (4). The message is always reported as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1: // 开始
			onStart();
			break;
		case 2: // 总数
			onTotalFound(msg.arg1);
			break;
		case 3: // 文件开始
			onFileStart((ScanInput) msg.obj);
			break;
		case 4: // 文件结果
			onFileResult((ScanResult) msg.obj);
			break;
		case 5: // 批次完成
			onBatchDone();
			notifyFinish();
			break;
		case 6: // 取消
			// onCancel runs only when arg1 is 1, but the finish callback runs for every cancel
			// message.
			if (msg.arg1 == 1) {
				onCancel();
			}
			notifyFinish();
			break;
		case 7: // 暂停
			onPause();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Cleared after the call so the callback fires at most once, even if both batch-done and
	 * cancel arrive.
	 */
	private void notifyFinish() {
		if (finishCallback != null) {
			finishCallback.onFinish();
			finishCallback = null;
		}
	}

}
