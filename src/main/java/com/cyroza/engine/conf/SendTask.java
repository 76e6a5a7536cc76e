/*
 * Wraps one runSend call for the static send executor. It skips the run when LogSender has no
 * report URL, and it logs any RuntimeException rather than letting it propagate into the pool
 * thread.
 */
package com.cyroza.engine.conf;

import com.cyroza.engine.util.Logger;

/** 发送任务：在 logUrl 非 null 时执行 runSend，捕获 RuntimeException 并打日志。 */
final class SendTask implements Runnable {
    final LogSender sender;
    private final ResultListener listener;

    public SendTask(LogSender sender, ResultListener listener) {
        this.sender = sender;
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (sender.logUrl != null) {
            try {
                sender.runSend(listener);
            } catch (RuntimeException e) {
                Logger.error("LogSender", "catch a RuntimeException", e);
            }
        }
    }
}
