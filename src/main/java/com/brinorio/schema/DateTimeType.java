/*
 * Formats and serializes Date values. valueToString gives either the elapsed time for format "%G"
 * or a full local date and time. The protobuf form is the epoch time in seconds.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.TimeFormat;

import java.util.Calendar;
import java.util.Date;

/**
 * A point in time, shown in local time. Stored, like DateType, in whole seconds.
 */
public class DateTimeType extends Primitive<Date> {

    protected DateTimeType() {
        super(Date.class);
    }

    @Override
    public String toString() {
        return "DateTime";
    }

    @Override
    protected String valueToString(final Date value, final String format) {
        if ("%G".equals(format)) {
            // The span is measured from the current clock, so the text changes from call to call.
            return TimeFormat.getElapsedTime(System.currentTimeMillis() - value.getTime(), false, true, true);
        }
        // Calendar.getInstance uses the default time zone, which makes the date and time local.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(value);
        return TimeFormat.getFullDate(calendar) + " " + TimeFormat.getFullTime(calendar);
    }

    @Override
    protected Message.Value toPbImplementation(final Object value) {
        // Integer division drops the milliseconds: 1500 ms is stored as 1 s.
        return Message.Value.newBuilder().setType(Message.Value.Type.TIMESTAMP).setTimestamp(((Date) value).getTime() / 1000).build();
    }

    @Override
    protected Object fromPbImplementation(final Message.Value pb) {
        // Multiplying back gives whole-second Dates, so 1500 ms reads back as 1000 ms; a message
        // without a timestamp gives null.
        return pb.hasTimestamp() ? new Date(pb.getTimestamp() * 1000) : null;
    }
}
