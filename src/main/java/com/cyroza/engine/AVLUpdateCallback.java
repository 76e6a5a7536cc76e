package com.cyroza.engine;

// updateEnd: <0 失败, 0 无需更新, >0 下载的字节数
public interface AVLUpdateCallback {
    void updateStart();

    void updateProgress(int progress);

    void updateEnd(int result);
}
