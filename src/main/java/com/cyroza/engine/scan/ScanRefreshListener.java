/*
 * Registered in ScanControlManager's constructor, it rebuilds the delegate's scan option from the
 * current ScanConfig on each update.
 */
package com.cyroza.engine.scan;

import com.cyroza.engine.core.UpdateListener;

final class ScanRefreshListener implements UpdateListener {
    final ScanControlManager owner;

    ScanRefreshListener(ScanControlManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onUpdated() {
        owner.applyScanOption();
    }
}
