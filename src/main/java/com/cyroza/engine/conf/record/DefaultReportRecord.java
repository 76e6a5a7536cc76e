/*
 * Record with a fixed body, so each line reads "<hex time>;#S;0".
 */
package com.cyroza.engine.conf.record;

// 日志开关关闭时上报的记录
public final class DefaultReportRecord extends BaseRecord {

    @Override
    public String format() {
        return "#S;0";
    }
}
