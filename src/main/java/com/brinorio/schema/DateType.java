/*
 * Converts java.util.Date values to display text, and to and from Message.Value timestamps.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.TimeFormat;

import java.util.Date;

public class DateType extends Primitive<Date> {

    protected DateType() {
        super(Date.class);
    }

    @Override
    public String toString() {
        return "Date";
    }

    @Override
    protected String valueToString(final Date value, final String format) {
        // "%G" renders the age of the value: the current time minus its time, in milliseconds. Any
        // other format, null included, gives the full date in GMT.
        if ("%G".equals(format)) {
            return TimeFormat.getElapsedTime(System.currentTimeMillis() - value.getTime(), false, true, true);
        } else {
            return TimeFormat.getFullDate(TimeFormat.getGMTCalendar(value));
        }
    }

    @Override
    protected Message.Value toPbImplementation(final Object value) {
        final Message.Value.Builder v = Message.Value.newBuilder();
        v.setType(Message.Value.Type.TIMESTAMP);
        // Integer division truncates, so 1500 ms is sent as 1 and read back as 1000 ms.
        v.setTimestamp(((Date) value).getTime() / 1000);
        return v.build();
    }

    @Override
    protected Object fromPbImplementation(final Message.Value pb) {
        return (pb.getTimestamp() == 0L || !pb.hasTimestamp()) ? null : new Date(pb.getTimestamp() * 1000);
    }
}
