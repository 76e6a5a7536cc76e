package com.cyroza.engine.error;

public final class ConfParseException extends SdkException {

    public ConfParseException(String msg) {
        super(msg);
    }

    public ConfParseException(Throwable throwable) {
        super(throwable);
    }

    public ConfParseException forEngine() {
        detail = "engine";
        return this;
    }

    public ConfParseException forSigLib() {
        detail = "siglib";
        return this;
    }

    @Override
    public String getDetail() {
        return detail;
    }
}
