package com.cyroza.engine.error;

// 升级配置缺少字段: UpdateProperties 的 getter 以 @SneakyThrows 抛出, 故为非受检异常
public final class ConfParseException extends RuntimeException {

    /**
     * Only the message is kept; there is no cause.
     */
    public ConfParseException(String msg) {
        super(msg);
    }
}
