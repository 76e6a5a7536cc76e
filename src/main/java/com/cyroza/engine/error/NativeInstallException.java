/*
 * Wraps a message or a cause and can be tagged by component: forEngine gives detail "engine" and
 * forSigLib gives "siglib"; each returns this so it chains into a throw statement.
 */
package com.cyroza.engine.error;

public final class NativeInstallException extends SdkException {

    public NativeInstallException(String msg) {
        super(msg);
    }

    public NativeInstallException(Throwable throwable) {
        super(throwable);
    }

    public NativeInstallException forEngine() {
        detail = "engine";
        return this;
    }

    public NativeInstallException forSigLib() {
        detail = "siglib";
        return this;
    }

    @Override
    public String getDetail() {
        return detail;
    }
}
