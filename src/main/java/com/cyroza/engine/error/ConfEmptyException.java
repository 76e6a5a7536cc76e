/*
 * Works like the other SdkException subclasses: the chainable forEngine and forSigLib store
 * "engine" or "siglib" in detail, which getDetail reads back, as in throw new
 * ConfEmptyException(msg).forSigLib().
 */
package com.cyroza.engine.error;

public final class ConfEmptyException extends SdkException {

    public ConfEmptyException(String msg) {
        super(msg);
    }

    public ConfEmptyException(Throwable throwable) {
        super(throwable);
    }

    public ConfEmptyException forEngine() {
        detail = "engine";
        return this;
    }

    public ConfEmptyException forSigLib() {
        detail = "siglib";
        return this;
    }

    @Override
    public String getDetail() {
        return detail;
    }
}
