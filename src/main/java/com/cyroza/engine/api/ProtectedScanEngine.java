/*
 * Wraps EngineUpdater's engine and signature-library installs so that each runs between acquire
 * and release on the module registered as "av". onUpdateStart flushes pending log entries, and
 * saveRecord ignores the record it receives.
 */
package com.cyroza.engine.api;

import com.cyroza.engine.conf.LogManager;
import com.cyroza.engine.conf.record.BaseRecord;
import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.core.ModuleRegistry;
import com.cyroza.engine.scanner.ScanEngine;
import com.cyroza.engine.scanner.update.EngineUpdater;

/**
 * 带保护的 {@link EngineUpdater}。
 * <p>在两个扫描方法调用前后获取并释放 "av" 模块的锁；
 * 更新开始时刷新日志，更新结果回调为空实现。
 */
public final class ProtectedScanEngine extends EngineUpdater {

    public ProtectedScanEngine(EngineConfig config) {
        super(config);
    }

    // ── Scan methods with lock protection ───────────────────────

    @Override
    public final int installEngine(String path, String version) {
        int result = -1;
        // The module is looked up on every call; if none is registered under "av", the install is
        // skipped and -1 is returned. The cast assumes the registered object is a ScanEngine.
        ScanEngine impl = (ScanEngine) ModuleRegistry.getModule("av");
        if (impl != null) {
            impl.acquire();
            result = super.installEngine(path, version);
            impl.release();
        }
        return result;
    }

    @Override
    public final int installSigLib(String path, String version,
                                      String fileType) {
        int result = -1;
        ScanEngine impl = (ScanEngine) ModuleRegistry.getModule("av");
        if (impl != null) {
            impl.acquire();
            result = super.installSigLib(path, version, fileType);
            impl.release();
        }
        return result;
    }

    // ── UpdateListener callbacks ────────────────────────────────

    @Override
    public final void onUpdateStart() {
        LogManager.flushPending();
    }

    @Override
    public final void saveRecord(BaseRecord result) {
    }

}
