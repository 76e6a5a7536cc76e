package com.cyroza.engine.update;

/**
 * 升级任务。
 * <p>实现 {@link Runnable}，在后台线程上执行引擎升级。
 * 由 {@link UpdateManager#startUpdate(UpdateMessageHandler)} 提交给内部线程池。
 * <p>使用 {@link MessageProgressListener} 将进度事件
 * 转发到指定的 Handler。
 */
final class UpdateTask implements Runnable {

    /** 编排管理器。 */
    final UpdateManager manager;

    /** 向主线程发送消息的进度监听器。 */
    private final ProgressListener listener;

    UpdateTask(UpdateManager manager, UpdateMessageHandler callback) {
        this.manager = manager;
        // Progress and results reach the handler as messages through MessageProgressListener.
        this.listener = new MessageProgressListener(callback);
    }

    @Override
    public void run() {
        try {
            this.manager.updater.startUpdate(this.listener);
        } finally {
            this.manager.updating.set(false);
            this.manager.updateTask = null;
        }
    }
}
