/*
 * Scales transfer progress into one band of the overall update progress and passes a value on
 * through Updater.access$1000 only when it rises.
 */
package com.cyroza.engine.update;

/**
 * 进度监听器。
 * <p>将 0..1 的进度映射到 13..27 的进度值，
 * 仅在数值增大时通过 {@link Updater} 上报。
 */
final class CheckProgressListener
        implements com.cyroza.engine.transfer.ProgressListener {

    /** 上一次上报的进度值。 */
    private int lastProgress;

    /** 外部 Updater 实例。 */
    final Updater owner;

    /** 委托的进度监听器。 */
    final ProgressListener task;

    CheckProgressListener(Updater owner, ProgressListener task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void onProgress(float progress) {
        // The cast truncates: progress 0.5 gives 13 + 7 = 20 and 1.0 gives 27. Because
        // lastProgress starts at 0, the first call always reports.
        int p = 13 + (int) (14.0F * progress);
        if (p > lastProgress) {
            lastProgress = p;
            Updater.access$1000(this.owner, this.task,
                    this.lastProgress);
        }
    }
}
