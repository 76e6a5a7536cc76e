/*
 * Starts update checks and updates on a two-thread pool and guards against two tasks of the same
 * kind running at once. Each kind has an AtomicBoolean that is set on submission and cleared,
 * together with the task reference, by the task's own finally block. The tasks reach the shared
 * Updater through package-level fields. A successful submission calls the config's onUpdateStart,
 * and cancel goes straight to the Updater.
 */
package com.cyroza.engine.update;

import com.cyroza.engine.pool.ThreadPool;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 更新管理器 —— 协调检查和升级任务的编排。
 * <p>持有名为 "update-manager-thread" 的 {@link ThreadPool}，使用 AtomicBoolean 标志
 * 防止同类任务同时运行。
 * <p>对外 API：{@link #startCheck} 和 {@link #startUpdate}。
 */
public final class UpdateManager {

    /** 用于异步任务编排的内部线程池。 */
    private final ThreadPool executor;

    /** 升级配置和来源。 */
    private final UpdateConfigBase config;

    /** 执行检查与升级的更新器。 */
    final Updater updater;

    /** 是否有检查任务正在运行。 */
    final AtomicBoolean checking;

    /** 是否有升级任务正在运行。 */
    final AtomicBoolean updating;

    /** 当前检查任务引用。 */
    CheckTask checkTask;

    /** 当前升级任务引用。 */
    UpdateTask updateTask;

    public UpdateManager(UpdateConfigBase config) {
        this.config = config;
        this.executor = new ThreadPool(2,
                "update-manager-thread");
        this.updater = new Updater(config);
        this.checking = new AtomicBoolean(false);
        this.updating = new AtomicBoolean(false);
    }

    /**
     * 取消进行中的检查或升级，返回更新器的结果码。
     */
    public int cancel() {
        return this.updater.cancel();
    }

    /**
     * 启动后台检查任务。
     * <p>返回码：
     * <ul>
     *   <li>0 - 任务已提交</li>
     *   <li>-1 - 已有任务在运行</li>
     *   <li>-2 - 功能未启用</li>
     *   <li>-4 - 网络不可用</li>
     * </ul>
     *
     * @param res 用于接收回调的 Handler
     * @return 返回码
     */
    public int startCheck(UpdateMessageHandler res) {
        int ret = -1;
        // The running flag is tested before the feature and network checks, so a busy manager
        // returns -1 even when the feature is off.
        if (!this.checking.get()) {
            if (!this.config.isFeatureEnabled()) {
                ret = -2;
            } else if (!this.config.isSupported()) {
                ret = -4;
            } else {
                // All three conditions must hold. getAndSet runs last, so the flag is claimed only
                // after the other two pass; if two threads race past the earlier get(), only one
                // sees false here, and the other gets -1.
                boolean canStart = this.checkTask == null
                        && !this.updater.isChecking()
                        && !this.checking.getAndSet(true);
                if (canStart) {
                    this.checkTask = new CheckTask(this, res);
                    this.executor.execute(this.checkTask);
                    ret = 0;
                }

                // onUpdateStart runs on the calling thread after the task is queued, and never
                // when a refusal code is returned.
                if (ret == 0) {
                    this.config.onUpdateStart();
                }
            }
        }
        return ret;
    }

    /**
     * 启动后台升级任务。
     * <p>与 {@link #startCheck} 类似，但提交的是 {@link UpdateTask}。
     *
     * @param res 用于接收升级回调的 Handler
     * @return 返回码（同 startCheck）
     */
    public int startUpdate(UpdateMessageHandler res) {
        int ret = -1;
        if (!this.updating.get()) {
            if (!this.config.isFeatureEnabled()) {
                ret = -2;
            } else if (!this.config.isSupported()) {
                ret = -4;
            } else {
                // This is the same guard as in startCheck, using the update flag, updateTask and
                // updater.isUpdating(). Because the two kinds use separate flags, a check and an
                // update can run together.
                boolean canStart = this.updateTask == null
                        && !this.updater.isUpdating()
                        && !this.updating.getAndSet(true);
                if (canStart) {
                    this.updateTask = new UpdateTask(this, res);
                    this.executor.execute(this.updateTask);
                    ret = 0;
                }

                if (ret == 0) {
                    this.config.onUpdateStart();
                }
            }
        }
        return ret;
    }
}
