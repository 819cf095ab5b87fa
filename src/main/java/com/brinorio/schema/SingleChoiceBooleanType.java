/*
 * Models a yes/no question with a label for each answer. Values display as their label and are
 * stored in a BOOLEAN message, and an absent field reads back as null.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A yes/no value with a label for each choice.
 */
public class SingleChoiceBooleanType extends Type<Boolean> {
    private final Map<Boolean, String> options = new LinkedHashMap<Boolean, String>();

    public SingleChoiceBooleanType() {
        super(Boolean.class);
    }

    public void addOption(final boolean value, final String text) {
        options.put(value, text);
    }

    public Map<Boolean, String> getOptions() {
        return options;
    }

    @Override
    protected String valueToString(final Boolean value, final String format) {
        final String text = options.get(value);
        // Without a label, the value prints as "true" or "false".
        return text == null ? value.toString() : text;
    }

    @Override
    protected Message.Value toPbImplementation(final Object value) {
        // Unboxes the value; toPb in Type calls this only for non-null values.
        return Message.Value.newBuilder().setType(Message.Value.Type.BOOLEAN).setBooleanValue((Boolean) value).build();
    }

    @Override
    protected Object fromPbImplementation(final Message.Value pb) {
        return pb.hasBooleanValue() ? Boolean.valueOf(pb.getBooleanValue()) : null;
    }

    @Override
    public String toString() {
        return "Boolean";
    }
}
