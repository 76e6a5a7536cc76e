/*
 * Gates logging by bit flags that configuration refreshes. applyConfig reads sdk.logswitch to set
 * or clear bits 1 and 2 of the log flags. It also replaces the timezone blocklist from
 * sdk.logswitch.timezone. isEnabledFor then requires the requested bit, plus any extra mask, and a
 * device raw UTC offset in whole hours that is not on the blocklist. isEnabled only tests bit 1 of
 * the enabled flags given at construction, which applyConfig never touches.
 */
package com.cyroza.engine.logswitch;

import android.text.TextUtils;

import com.cyroza.engine.core.ValueSource;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/**
 * 日志开关控制器：根据配置项 sdk.logswitch 与 sdk.logswitch.timezone 决定日志是否启用。
 */
public final class LogSwitchController implements LogSwitchGate {

    private final AtomicInteger logFlags, enabledFlags;
    private AtomicInteger extraFlags;
    private List timeZoneOffsets;

    public LogSwitchController(int putFlags, int extractFlags) {
        logFlags = new AtomicInteger(putFlags);
        enabledFlags = new AtomicInteger(extractFlags);
    }

    private static boolean hasFlag(AtomicInteger target, int mask) {
        return (target.get() & mask) != 0;
    }

    /**
     * Returns 1 when the key is missing, empty or not an integer, so logging defaults to on. Any
     * other parsed number is returned unchanged.
     */
    private static int readLogSwitch(ValueSource valueSource) {
        String value = (String)valueSource.getValue("sdk.logswitch");
        int state = 1;

        if (!TextUtils.isEmpty(value)) {
            try {
                state = Integer.parseInt(value);

            } catch (NumberFormatException ignored) {
                // Intentionally left blank: non-numeric config defaults to enabled.
            }
        }
        return state;
    }

    /**
     * 设置不接受日志的时区，不是设置只接受日志的时区。
     *
     * @return false 时区未命中，可以写入日志<br/>
     *         true 时区命中，不能写入日志
     */
    private boolean isInTimeZoneList() {
        if (timeZoneOffsets == null || timeZoneOffsets.isEmpty()) {
            return false;
        } else {
            // getRawOffset ignores daylight saving, and integer division truncates. So UTC+5:30
            // (19800000 ms) becomes 5, and a half-hour zone can only match its truncated hour.
            int timeZoneOffset = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
            return timeZoneOffsets.contains(timeZoneOffset);
        }
    }

    private static boolean consumeFlag(AtomicInteger target, int mask) {
        int snapshot = target.get();
        boolean removed = false;

        if ((snapshot & mask) != 0) {
            // The check above proved the masked bits are set, so for a one-bit mask the
            // subtraction clears exactly that bit; for example, 3 - 1 = 2.
            target.set(snapshot - mask);
            removed = true;
        }
        return removed;
    }

    @Override
    public final void applyConfig(ValueSource valueSource) {
        int switchState = readLogSwitch(valueSource);

        // Values other than 1 and 0, such as 2, leave the log flags unchanged.
        if (switchState == 1) {
            logFlags.set((logFlags.get() | 1) | 2);
        } else if (switchState == 0) {
            consumeFlag(logFlags, 1);
            consumeFlag(logFlags, 2);
        }

        Object timezoneValue = valueSource.getValue("sdk.logswitch.timezone");
        List parsed = Collections.emptyList();

        if (timezoneValue instanceof JSONArray) {
            JSONArray array = (JSONArray)timezoneValue;
            int length = array.length();

            if (length > 0) {
                List cached = new CopyOnWriteArrayList();

                for (int i = 0; i < length; ++i) {
                    // Entries that are not integers become -100, which no whole-hour offset
                    // equals, so they block nothing.
                    cached.add(array.optInt(i, -100));
                }
                parsed = cached;
            }
        }
        // A missing, non-array or empty value resets the blocklist to empty, so each call fully
        // replaces the earlier timezone setting.
        timeZoneOffsets = parsed;
    }

    @Override
    public final boolean isEnabled() {
        return (enabledFlags.get() & 1) != 0;
    }

    @Override
    public final boolean isEnabledFor(int flag) {
        boolean enabled = true;

        // When there is no extra mask, only the config bit and the timezone decide. Otherwise the
        // bit must also be present in the extra mask.
        if (extraFlags == null) {
            enabled = hasFlag(logFlags, flag) && !isInTimeZoneList();
        } else {
            enabled = hasFlag(extraFlags, flag) && hasFlag(logFlags, flag) && !isInTimeZoneList();
        }
        return enabled;
    }
}
