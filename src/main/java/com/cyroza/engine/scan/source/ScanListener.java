/*
 * Callbacks a source drives during one scan: start, onItem for each input (false asks to stop),
 * addCount and finish.
 */
package com.cyroza.engine.scan.source;

import com.cyroza.engine.scan.ScanInput;

public interface ScanListener {
    boolean onItem(ScanInput item);

    void addCount(final int count);

    void start();

    void finish(int count);
}
