/*
 * Receives update-check and update messages dispatched by UpdateMessageHandler and passes them to
 * the two public callback interfaces, either of which may be null. Check start and end go to the
 * check callback, with the end result wrapped in UpdateCheckInfo. Update start, progress and end
 * go to the update callback.
 */
package com.cyroza.engine.api;

import android.os.Looper;

import com.cyroza.engine.AVLUpdateCallback;
import com.cyroza.engine.AVLUpdateCheckCallBack;
import com.cyroza.engine.api.model.UpdateCheckInfo;
import com.cyroza.engine.update.UpdateCheckResult;
import com.cyroza.engine.update.UpdateMessageHandler;

/**
 * 更新回调桥接类。
 * <p>将内部 {@link UpdateMessageHandler} 回调转换为
 * 对外公开的 {@link AVLUpdateCallback} 和
 * {@link AVLUpdateCheckCallBack} 接口。
 * <p>在主线程（Looper.getMainLooper()）上运行回调。
 */
public final class UpdateCallbackHandler extends UpdateMessageHandler {

    /** 升级进度/结果回调。 */
    private final AVLUpdateCallback updateCallback;

    /** 检查结果回调。 */
    private final AVLUpdateCheckCallBack checkCallback;

    public UpdateCallbackHandler(
            AVLUpdateCallback updateCallback,
            AVLUpdateCheckCallBack checkCallback) {
        // Binding to the main looper makes every callback run on the main thread, whichever thread
        // posted the message.
        super(Looper.getMainLooper());
        this.updateCallback = updateCallback;
        this.checkCallback = checkCallback;
    }

    @Override
    protected void onCheckStart() {
        if (checkCallback != null) {
            checkCallback.updateCheckStart();
        }
    }

    @Override
    protected void onUpdateProgress(int progress) {
        if (updateCallback != null) {
            updateCallback.updateProgress(progress);
        }
    }

    @Override
    protected void onCheckEnd(UpdateCheckResult result) {
        if (checkCallback != null) {
            // The internal UpdateCheckResult is wrapped before it reaches the public callback.
            UpdateCheckInfo info = new UpdateCheckInfo(result);
            checkCallback.updateCheckEnd(info);
        }
    }

    @Override
    protected void onUpdateStart() {
        if (updateCallback != null) {
            updateCallback.updateStart();
        }
    }

    @Override
    protected void onUpdateEnd(int result) {
        if (updateCallback != null) {
            updateCallback.updateEnd(result);
        }
    }

}
