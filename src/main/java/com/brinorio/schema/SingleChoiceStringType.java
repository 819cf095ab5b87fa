/*
 * Models a single choice among options keyed by string. The chosen key displays as its label, or
 * as itself when unlabelled, and is stored as TEXT.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One of a list of options keyed by their string value.
 */
public class SingleChoiceStringType extends Type<String> {
    private final Map<String, String> options = new LinkedHashMap<String, String>();

    public SingleChoiceStringType() {
        super(String.class);
    }

    public void addOption(final String value, final String text) {
        options.put(value, text);
    }

    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    protected String valueToString(final String value, final String format) {
        final String text = options.get(value);
        // Because of the fallback to the key itself, a value outside the option list still
        // displays.
        return text == null ? value : text;
    }

    @Override
    protected Message.Value toPbImplementation(final Object value) {
        return Message.Value.newBuilder().setType(Message.Value.Type.TEXT).setText((String) value).build();
    }

    @Override
    protected Object fromPbImplementation(final Message.Value pb) {
        // An absent text field reads back as null, not as text.
        return pb.hasText() ? pb.getText() : null;
    }

    @Override
    public String toString() {
        return "SingleChoice";
    }
}
