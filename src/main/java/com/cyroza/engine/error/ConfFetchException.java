/*
 * Carries a message or a cause. The tag methods set detail to "engine" or "siglib" and return the
 * same object, and getDetail reports that tag or the inherited value.
 */
package com.cyroza.engine.error;

public final class ConfFetchException extends SdkException {

    public ConfFetchException(String msg) {
        super(msg);
    }

    public ConfFetchException(Throwable throwable) {
        super(throwable);
    }

    public ConfFetchException forEngine() {
        detail = "engine";
        return this;
    }

    public ConfFetchException forSigLib() {
        detail = "siglib";
        return this;
    }

    @Override
    public String getDetail() {
        return detail;
    }
}
