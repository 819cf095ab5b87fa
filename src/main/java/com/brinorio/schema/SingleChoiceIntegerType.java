/*
 * Models a single choice among numbered, labelled options. The value displays as its option's
 * label and is stored as an INTEGER message, reading back as null when no integer was set.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One of a list of numbered options. Options without a value are numbered by their position,
 * from 0.
 */
public class SingleChoiceIntegerType extends Type<Integer> {
    private final Map<Integer, String> options = new LinkedHashMap<Integer, String>();

    public SingleChoiceIntegerType() {
        super(Integer.class);
    }

    public void addOption(final int value, final String text) {
        options.put(value, text);
    }

    public void addOption(final String text) {
        // Takes the current option count as the value, so "A" and "B" added this way get 0 and 1.
        // After addOption(1, "A"), the next call here also gets 1 and replaces that label.
        addOption(options.size(), text);
    }

    public boolean hasOption(final int value) {
        // Lets callers check a value against the defined options; nothing in this type enforces
        // that check itself.
        return options.containsKey(value);
    }

    public Map<Integer, String> getOptions() {
        return options;
    }

    @Override
    protected String valueToString(final Integer value, final String format) {
        final String text = options.get(value);
        // A value without a label prints as its number.
        return text == null ? String.valueOf(value) : text;
    }

    @Override
    protected Message.Value toPbImplementation(final Object value) {
        return Message.Value.newBuilder().setType(Message.Value.Type.INTEGER).setInteger((Integer) value).build();
    }

    @Override
    protected Object fromPbImplementation(final Message.Value pb) {
        return pb.hasInteger() ? Integer.valueOf((int) pb.getInteger()) : null;
    }

    @Override
    public String toString() {
        return "SingleChoiceInteger";
    }
}
