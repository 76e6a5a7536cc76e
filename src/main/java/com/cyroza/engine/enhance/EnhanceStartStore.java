/*
 * Keeps the wall-clock time, in milliseconds, of the last enhance start in the engine config's
 * preferences. A null config reads as 0 and a mark on it returns false. Both methods lock on the
 * class, so a read never overlaps a mark.
 */
package com.cyroza.engine.enhance;

import com.cyroza.engine.core.EngineConfig;

public final class EnhanceStartStore {

    public static synchronized long getLastStartTime(EngineConfig engineConfig) {
        return engineConfig != null ? engineConfig.getPrefs().getLong("enhance_last_start_time", 0L) : 0L;
    }

    public static synchronized boolean markStartTime(EngineConfig engineConfig) {
        boolean success = false;

        if (engineConfig != null) {
            success = engineConfig.getPrefs().putLong("enhance_last_start_time", System.currentTimeMillis());
        }
        return success;
    }
}
