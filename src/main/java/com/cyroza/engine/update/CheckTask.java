/*
 * Runs one update check on a pool thread and then frees UpdateManager for the next check.
 */
package com.cyroza.engine.update;

/**
 * 检查任务。
 * <p>实现 {@link Runnable}，在后台线程上执行检查更新。
 * 由 {@link UpdateManager#startCheck(UpdateMessageHandler)} 提交给内部线程池。
 */
final class CheckTask implements Runnable {

    /** 编排管理器。 */
    final UpdateManager manager;

    /** 向主线程发送消息的回调 Handler。 */
    private final UpdateMessageHandler callback;

    CheckTask(UpdateManager manager, UpdateMessageHandler callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            manager.updater.startCheck(this.callback);
        } finally {
            manager.checking.set(false);
            manager.checkTask = null;
        }
    }
}
