/*
 * Routes messages by their what code to five abstract callbacks, which run on whichever Looper the
 * subclass passes in.
 */
package com.cyroza.engine.update;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 更新消息事件抽象基类。
 * <p>按 Handler 消息的 what 值分发到对应的抽象回调方法。
 */
public abstract class UpdateMessageHandler extends Handler {

    public UpdateMessageHandler(Looper looper) {
        super(looper);
    }

    // ── Handler.handleMessage 中分发的抽象方法 ─────────

    protected abstract void onCheckStart();

    protected abstract void onUpdateProgress(int progress);

    protected abstract void onCheckEnd(UpdateCheckResult result);

    protected abstract void onUpdateStart();

    protected abstract void onUpdateEnd(int result);

    // ── Handler.handleMessage ──────────────────────────────────

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Codes 0, 1, 2, 3 and 6 are handled, and any other what value is ignored. For code 1,
        // msg.obj must be an UpdateCheckResult or the cast throws; codes 3 and 6 carry their value
        // in arg1.
        switch (msg.what) {
            case 0:
                onCheckStart();
                break;
            case 1:
                onCheckEnd((UpdateCheckResult) msg.obj);
                break;
            case 2:
                onUpdateStart();
                break;
            case 3:
                onUpdateEnd(msg.arg1);
                break;
            case 6:
                onUpdateProgress(msg.arg1);
                break;
        }
    }

}
