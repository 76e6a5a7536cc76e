/*
 * A checked exception that holds a message and a detail string; the detail stays null until
 * setDetail is called after construction.
 */
package com.cyroza.engine.errors;

/**
 * 可附带详情信息（{@code detail}）的异常。
 */
public final class ErrorDetailException extends Exception {

    private String detail;

    public ErrorDetailException(String message) {
        super(message);
    }

    public final String getDetail() {
        return detail;
    }

    public final void setDetail(String detail) {
        this.detail = detail;
    }
}
