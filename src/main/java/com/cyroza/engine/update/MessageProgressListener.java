/*
 * Converts update progress events into Handler messages whose what codes match the switch in
 * UpdateMessageHandler.handleMessage, so they are handled on the handler's looper thread rather
 * than the caller's.
 */
package com.cyroza.engine.update;

import android.os.Message;

/**
 * 内部消息进度包装类。
 * <p>将 {@link ProgressListener} 的事件包装为 Android {@link android.os.Message}，
 * 通过 Handler 机制转发到指定事件回调。
 */
final class MessageProgressListener extends ProgressListener {

    /** 目标消息处理器。 */
    private final UpdateMessageHandler handler;

    MessageProgressListener(UpdateMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onStateChanged(int stage) {
        // With a null handler every event is dropped.
        if (handler != null) {
            // 阶段 1 时通知升级开始
            if (stage == 1) {
                // Stages other than 1 send nothing.
                handler.sendEmptyMessage(2
                        /* UPDATING */);
            }
        }
    }

    @Override
    public void onFinished(int result) {
        if (handler != null) {
            // The result travels in arg1, and arg2 is always 0.
            Message msg = handler.obtainMessage(3
                    /* UPDATEEND */, result, 0);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onProgress(int progress) {
        if (handler != null) {
            Message msg = handler.obtainMessage(6
                    /* UPDATEPROGRESS */, progress, 0);
            handler.sendMessage(msg);
        }
    }

}
