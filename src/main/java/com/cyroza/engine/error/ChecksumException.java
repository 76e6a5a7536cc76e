/*
 * Tags an SdkException with a component: forEngine or forSigLib sets detail to "engine" or
 * "siglib" and returns this, so the tag can be added inline in a throw. Without a tag, getDetail
 * returns whatever SdkException left in detail.
 */
package com.cyroza.engine.error;

public final class ChecksumException extends SdkException {

    public ChecksumException(String msg) {
        super(msg);
    }

    public ChecksumException(Throwable throwable) {
        super(throwable);
    }

    public ChecksumException forEngine() {
        detail = "engine";
        return this;
    }

    public ChecksumException forSigLib() {
        detail = "siglib";
        return this;
    }

    @Override
    public String getDetail() {
        return detail;
    }
}
