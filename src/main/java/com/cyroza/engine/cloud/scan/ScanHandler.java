/*
 * Posts scan events to a Looper as messages: 10001 for a check, 10003 for a result, 10004 for
 * finish and 10005 for cancel, with the code in arg1. Once a finish or cancel has been sent, the
 * finished flag blocks every later post, so the receiver gets at most one terminal message and
 * nothing after it. Result and check posts share the read lock and can run together. Finish and
 * cancel take the write lock, so no post can slip in between another thread's flag check and its
 * send.
 */
package com.cyroza.engine.cloud.scan;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyroza.engine.scan.ScanResult;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ScanHandler extends Handler {
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private volatile AtomicBoolean finished = new AtomicBoolean(false);
	

	public ScanHandler(final Looper looper, final Handler.Callback callback) {
		super(looper, callback);
	}

	/**
	 * Drops queued messages not yet delivered, including results, so the terminal message is the
	 * last one the receiver handles.
	 */
	private void clearPendingMessages() {
		this.removeMessages(10001);
		this.removeMessages(10002);
		this.removeMessages(10003);
		this.removeMessages(10004);
		this.removeMessages(10005);
	}
	

	public final void sendCheckMessage() {
		final Lock readLock = this.lock.readLock();
		readLock.lock();
		
		try {
			final boolean complete = this.finished.get();
			if (!complete) {
				this.sendEmptyMessage(10001);
			}
			
		} finally {
			readLock.unlock();
		}
	}

	public final void sendCancelMessage(final int code) {
		final Lock writeLock = this.lock.writeLock();
		writeLock.lock();
		
		try {
			final boolean complete = this.finished.get();
			
			if (!complete) {
				this.clearPendingMessages();
				// The cancel code travels in arg1; arg2 is always 0.
				final Message msg = this.obtainMessage(10005, code, 0);
				this.sendMessage(msg);
				this.finished.set(true);
			}
		} finally {
			writeLock.unlock();
		}
	}

	public final void sendResult(final ScanResult result) {
		final Lock readLock = this.lock.readLock();
		readLock.lock();
		
		try {
			final boolean complete = this.finished.get();
			
			if (!complete) {
				final Message msg = this.obtainMessage(10003, result);
				this.sendMessage(msg);
			}
			
		} finally {
			readLock.unlock();
		}
	}

	public final void sendFinishMessage() {
		final Lock writeLock = this.lock.writeLock();
		writeLock.lock();
		
		try {
			final boolean complete = this.finished.get();
			
			if (!complete) {
				this.clearPendingMessages();
				this.sendEmptyMessage(10004);
				this.finished.set(true);
			}
		} finally {
			writeLock.unlock();
		}
	}
}
