/*
 * Signals cancellation with a fixed message; getDetail returns the inherited detail field
 * unchanged.
 */
package com.cyroza.engine.error;

public final class CancelException extends SdkException {

    public CancelException() {
        super("update cancelled");
    }

    @Override
    public String getDetail() {
        return detail;
    }
}
