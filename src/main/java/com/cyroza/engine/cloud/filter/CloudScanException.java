/*
 * Carries cloud scan failures together with a numeric code chosen from the cause type, and
 * getMessage puts that code in front of the message.
 */
package com.cyroza.engine.cloud.filter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import org.json.JSONException;

public final class CloudScanException extends Exception {
    private final int errorCode;

    public CloudScanException(String message) {
        super(message);
        errorCode = 0;
    }

    /**
     * The checks run from most to least specific because MalformedURLException and
     * ProtocolException extend IOException. Those give 2 and 3, other IOExceptions 4,
     * JSONException 6, any other cause 1 and a null cause 5.
     */
    public CloudScanException(String s, Throwable cause) {
        super(s, cause);
        final Throwable type;
        if ((type = this.getCause()) == null) {
            errorCode = 5;
        } else {
            if (type instanceof MalformedURLException) {
                errorCode = 2;
                return;
            }
            if (type instanceof ProtocolException) {
                errorCode = 3;
                return;
            }
            if (type instanceof IOException) {
                errorCode = 4;
                return;
            }
            if (type instanceof JSONException) {
                errorCode = 6;
                return;
            }

            errorCode = 1;
        }
    }

    @Override
    public final String getMessage() {
        // Code 0, set only by the message-only constructor, leaves the message bare. Any other
        // code gives a message like "4:Bad network connection".
        if (this.errorCode != 0) {
            return String.format("%s:%s", this.errorCode, super.getMessage());
        }

        return super.getMessage();
    }
}
