/*
 * Chains several ApkSource instances behind one. list concatenates their lists in order. scan runs
 * each child with its own CountingListener, and these share one counter so that only a single
 * combined addCount reaches the caller.
 */
package com.cyroza.engine.scan.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class CompositeSource implements ApkSource {
    private final List sources;
    /**
     * Set by a CountingListener when the caller's onItem returns false. The loop then stops before
     * the next source, and finish is skipped.
     */
    volatile boolean stopped;

    public CompositeSource(List list) {
        this.sources = list;
    }

    @Override
    public final List list() {
        if (sources != null && !sources.isEmpty()) {
            final List list = new ArrayList();
            final Iterator iterator = sources.iterator();
            while (iterator.hasNext()) {
                list.addAll(((ApkSource) iterator.next()).list());
            }
            return list;
        }
        return Collections.emptyList();
    }

    @Override
    public final void scan(ScanListener cb) {

        cb.start();
        if (sources == null || sources.isEmpty()) {
            cb.addCount(0);
            cb.finish(0);
            return;
        }

        final int size = sources.size();
        // A one-element array, so every CountingListener can add to the same running total.
        final int[] found = {0};

        final Iterator iterator = sources.iterator();
        int i = 0;

        while (iterator.hasNext() && !stopped) {
            final ApkSource source = (ApkSource) iterator.next();
            final int n = i + 1;

            if (source != null) {
                source.scan(new CountingListener(this, cb, found, n, size));
            }

            i = n;
        }

        if (!stopped) {
            // Reports the summed addCount values, not a count of onItem calls.
            cb.finish(found[0]);
        }
    }

    @Override
    public final void setCancelled(boolean cancelled) {
        final Iterator iterator = sources.iterator();
        while (iterator.hasNext()) {
            ((ApkSource) iterator.next()).setCancelled(cancelled);
        }
    }
}
