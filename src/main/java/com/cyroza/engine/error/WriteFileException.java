/*
 * Marks its failure with a message or a cause; forEngine and forSigLib write "engine" or "siglib"
 * into detail and return this, so a tag can be added where the exception is thrown.
 */
package com.cyroza.engine.error;

public final class WriteFileException extends SdkException {

    public WriteFileException(String msg) {
        super(msg);
    }

    public WriteFileException(Throwable throwable) {
        super(throwable);
    }

    public WriteFileException forEngine() {
        detail = "engine";
        return this;
    }

    public WriteFileException forSigLib() {
        detail = "siglib";
        return this;
    }

    @Override
    public String getDetail() {
        return detail;
    }
}
