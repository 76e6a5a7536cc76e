package com.cyroza.engine.scan;

import com.cyroza.engine.cloud.scan.ScanOutput;

final class ScanFinishCallback implements OnFinishCallback {
    final ScanControlManager owner;
    private final ScanOutput scanner;

    public ScanFinishCallback(ScanControlManager owner, ScanOutput scanner) {
        this.owner = owner;
        this.scanner = scanner;
    }

    @Override
    public final void onFinish() {
        if (scanner != null) {
            scanner.detachHandler();
        }
    }
}
