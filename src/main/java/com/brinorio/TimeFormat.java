package com.brinorio;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Text forms of dates, times and durations, made from calendar fields so that they do not depend
 * on the device's locale.
 */
public class TimeFormat {
    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    // Largest first. Months count as 30 days and years as 365.
    private static final long[] UNIT_LENGTHS = { 365 * DAY, 30 * DAY, DAY, HOUR, MINUTE, SECOND };
    private static final String[] UNIT_NAMES = { "year", "month", "day", "hour", "minute", "second" };

    /**
     * A duration in words.
     *
     * @param milliseconds the duration; when it is negative the time lies in the future
     * @param showSeconds whether seconds are counted; without them the smallest unit is a minute
     * @param largestUnitOnly true gives only the largest whole unit ("3 days"), false every
     *        unit down to the smallest ("3 days 4 hours 12 minutes")
     * @param relative true reads the duration as time from now: "3 days ago" for a past time,
     *        "in 3 days" for a future one and "just now" below the smallest unit; false gives the
     *        bare duration, "0 minutes" (or "0 seconds") below the smallest unit
     */
    public static String getElapsedTime(long milliseconds, boolean showSeconds, boolean largestUnitOnly, boolean relative) {
        long remaining = Math.abs(milliseconds);
        int units = showSeconds ? UNIT_LENGTHS.length : UNIT_LENGTHS.length - 1;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < units; i++) {
            long count = remaining / UNIT_LENGTHS[i];
            if (count > 0) {
                remaining -= count * UNIT_LENGTHS[i];
                if (sb.length() > 0) sb.append(' ');
                sb.append(count).append(' ').append(UNIT_NAMES[i]);
                if (count != 1) sb.append('s');
                if (largestUnitOnly) break;
            }
        }
        if (sb.length() == 0) {
            return relative ? "just now" : "0 " + UNIT_NAMES[units - 1] + "s";
        }
        if (!relative) {
            return sb.toString();
        }
        return milliseconds < 0 ? "in " + sb : sb + " ago";
    }

    /**
     * The calendar's date in its own time zone as year-month-day, for example "2013-07-04".
     */
    public static String getFullDate(Calendar calendar) {
        return pad(calendar.get(Calendar.YEAR), 4) + "-" + pad(calendar.get(Calendar.MONTH) + 1, 2) + "-"
                + pad(calendar.get(Calendar.DAY_OF_MONTH), 2);
    }

    /**
     * The calendar's time of day on a 24-hour clock with seconds, for example "09:05:30".
     */
    public static String getFullTime(Calendar calendar) {
        return pad(calendar.get(Calendar.HOUR_OF_DAY), 2) + ":" + pad(calendar.get(Calendar.MINUTE), 2) + ":"
                + pad(calendar.get(Calendar.SECOND), 2);
    }

    /**
     * A calendar in GMT set to the given moment. Dates are stored as GMT midnight, so this gives
     * back the stored day whatever the device's time zone.
     */
    public static Calendar getGMTCalendar(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(date);
        return calendar;
    }

    private static String pad(int value, int digits) {
        StringBuilder sb = new StringBuilder(Integer.toString(value));
        while (sb.length() < digits) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
