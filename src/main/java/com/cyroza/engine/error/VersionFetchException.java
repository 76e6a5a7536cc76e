/*
 * Holds a message or a cause, plus a component tag set by forEngine ("engine") or forSigLib
 * ("siglib"). Both return this, and getDetail returns the tag, or the inherited detail if no tag
 * was set.
 */
package com.cyroza.engine.error;

public final class VersionFetchException extends SdkException {

    public VersionFetchException(String msg) {
        super(msg);
    }

    public VersionFetchException(Throwable throwable) {
        super(throwable);
    }

    public VersionFetchException forEngine() {
        detail = "engine";
        return this;
    }

    public VersionFetchException forSigLib() {
        detail = "siglib";
        return this;
    }

    @Override
    public String getDetail() {
        return detail;
    }
}
