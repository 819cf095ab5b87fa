/*
 * Formats and serializes Double values. The protobuf form carries the double directly, and a
 * message without it reads back as null.
 */
package com.brinorio.schema;

import com.brinorio.Message;

public class DecimalType extends Primitive<Double> {

    protected DecimalType() {
        super(Double.class);
    }

    /**
     * A format gives the number of decimal places, e.g. "2" turns 1.5 into "1.50".
     */
    @Override
    protected String valueToString(final Double value, final String format) {
        // With no format, or one safeParseNumber cannot read, places stays at the -1 fallback and
        // Double.toString is used. A format of "0" rounds 1.5 to "2", and String.format applies
        // the default locale's decimal separator.
        final int places = format == null ? -1 : safeParseNumber(format, -1);
        return places < 0 ? value.toString() : String.format("%." + places + "f", value);
    }

    @Override
    protected Message.Value toPbImplementation(final Object value) {
        return Message.Value.newBuilder().setType(Message.Value.Type.DECIMAL).setDecimal((Double) value).build();
    }

    @Override
    protected Object fromPbImplementation(final Message.Value pb) {
        return pb.hasDecimal() ? Double.valueOf(pb.getDecimal()) : null;
    }

    @Override
    public String toString() {
        return "Decimal";
    }
}
