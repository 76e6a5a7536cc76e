/*
 * Wraps the caller's listener for one child of a CompositeSource, passing items through but
 * keeping the child's start and finish from reaching the caller. index is the child's 1-based
 * position, so only the last child forwards the shared total: children reporting 2, 0 and 5 give
 * one addCount call with 7.
 */
package com.cyroza.engine.scan.source;

import com.cyroza.engine.scan.ScanInput;

final class CountingListener implements ScanListener {
    final CompositeSource owner;
    final ScanListener delegate;
    final int[] counter;
    final int index;
    final int total;

    CountingListener(CompositeSource owner, ScanListener delegate, int[] counter, int index, int total) {
        this.owner = owner;
        this.delegate = delegate;
        this.counter = counter;
        this.index = index;
        this.total = total;
    }

    @Override
    public final void start() {

    }

    @Override
    public final boolean onItem(ScanInput item) {
        if (delegate.onItem(item)) {
            return true;
        }
        owner.stopped = true;
        return false;
    }

    @Override
    public final void finish(int n) {

    }

    @Override
    public final void addCount(int n) {
        counter[0] = counter[0] + n;
        if (index == total) {
            delegate.addCount(counter[0]);
        }
    }
}
