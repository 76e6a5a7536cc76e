package com.cyroza.engine.scan.config.flags;

import android.text.TextUtils;

import com.cyroza.engine.util.Logger;

import java.util.Calendar;

/**
 * Scan window and flag container.
 *
 * Configuration string format (pipe-separated parts):
 *   - A part "(HH,HH)" → hour window (e.g. "(8,20)")
 *   - Any other part   → flag mask, 0 if not a valid integer (e.g. "7")
 *
 * Hour values are hours of the day (0–23).
 */
public final class ScanSchedule {

    private int startHour;
    private int endHour;
    private int flags;

    /**
     * Parses the schedule from a pipe-separated configuration string.
     */
    public ScanSchedule(String raw) {
        // Null or empty input leaves all fields 0, which means no hour window and no flags.
        if (!TextUtils.isEmpty(raw)) {
            parseParts(raw.split("\\|"));
        }
    }

    // ─── Parsing ──────────────────────────────────────────────────────────────

    /**
     * Classifies and stores each non-empty segment from the split input.
     * A segment wrapped in parentheses is treated as an hour window;
     * every other segment is treated as the flag mask.
     */
    private void parseParts(String[] parts) {
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) continue;

            // A lone "(" fails the endsWith test, so the substring below always gets at least "()"
            // and never a negative range.
            boolean looksLikeRange = (part.charAt(0) == '(') && part.endsWith(")");

            if (looksLikeRange) {
                String inner = part.substring(1, part.length() - 1);
                // Bounds are not trimmed, so in "(8, 20)" the second bound " 20" fails to parse.
                String[] bounds = inner.split(",");
                if (bounds.length != 2) continue;
                try {
                    startHour = Integer.parseInt(bounds[0]);
                    endHour   = Integer.parseInt(bounds[1]);
                } catch (NumberFormatException e) {
                    Logger.warn("can not parse time scope");
                }
            } else {
                int mask = 0;
                try {
                    mask = Integer.parseInt(part);
                } catch (NumberFormatException e) {
                    // leave as 0
                }
                // Later parts overwrite earlier ones, and a part that is not a valid integer
                // resets the mask to 0; e.g. "7|x" leaves flags at 0.
                flags = mask;
            }
        }
    }

    // ─── Public API ───────────────────────────────────────────────────────────

    /**
     * Returns true when the current hour falls OUTSIDE the configured [startHour, endHour) window.
     *
     * Always returns false when the window is degenerate (startHour >= endHour).
     */
    public boolean isOutsideWindow() {
        // This covers the unset window (0,0) and any window that wraps past midnight, such as
        // (22,6), which is never applied.
        if (startHour >= endHour) {
            return false;
        }
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The end hour is exclusive: with (8,20), hours 7 and 20 are outside and hour 8 is inside.
        return (currentHour < startHour) || (currentHour >= endHour);
    }

    /**
     * Tests whether the given single bit is set in the flag mask.
     *
     * @param bit must be 1, 2, or 4; any other value always returns false.
     */
    public boolean hasFlag(int bit) {
        switch (bit) {
            case 1:  return (flags & 1) != 0;
            case 2:  return (flags & 2) != 0;
            case 4:  return (flags & 4) != 0;
            default: return false;
        }
    }
}
