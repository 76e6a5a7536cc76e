package com.cyroza.engine.update;

// 升级进度: 阶段 (1 开始升级), 进度百分比, 结果
abstract class ProgressListener {

    public abstract void onStateChanged(int stage);

    public abstract void onProgress(int progress);

    public abstract void onFinished(int result);
}
