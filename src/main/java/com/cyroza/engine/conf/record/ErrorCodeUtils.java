/*
 * Joins a step and a code by plain concatenation, with no separator or padding.
 */
package com.cyroza.engine.conf.record;

public final class ErrorCodeUtils {

    // 步骤 + 错误码, 如 "3" + "0300"
    public static String buildErrorCode(String step, String code) {
        return step + code;
    }
}
