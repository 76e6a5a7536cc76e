/*
 * Detaches the ScanOutput built in startScan from its handler once ScanHandler reports completion
 * or cancellation; a null output is ignored.
 */
package com.cyroza.engine.scan;

import com.cyroza.engine.cloud.scan.ScanOutput;

final class ScanFinishCallback implements OnFinishCallback {
    final ScanControlManager owner;
    private final ScanOutput output;

    public ScanFinishCallback(ScanControlManager owner, ScanOutput output) {
        this.owner = owner;
        this.output = output;
    }

    @Override
    public final void onFinish() {
        if (output != null) {
            output.detachHandler();
        }
    }
}
