/*
 * A StatusSource that reads the global SdkFlags on each call, so it reflects the error code init
 * sets: 0 after success, 1 on a repeat call.
 */
package com.cyroza.engine.init;

import com.cyroza.engine.core.SdkFlags;
import com.cyroza.engine.core.StatusSource;

final class SystemInfoProvider implements StatusSource {

    @Override
    public final boolean isReady() {
        return SdkFlags.isEnabled();
    }

    @Override
    public final int getCode() {
        return SdkFlags.getErrorCode();
    }
}
