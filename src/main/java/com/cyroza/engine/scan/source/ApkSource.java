/*
 * Supplies scan inputs either as a full list or streamed to a ScanListener.
 */
package com.cyroza.engine.scan.source;

import java.util.List;

public interface ApkSource {
    List list();

    void scan(ScanListener listener);

    void setCancelled(boolean flag);
}
