/*
 * Models a multiple-choice question whose option values are strings. Labels are looked up for
 * display, and the chosen set is stored as a list of texts. It is read back into a TreeSet, so it
 * comes back in natural string order.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Any number of options keyed by their string value, held as a sorted set of the chosen values.
 */
public class MultipleChoiceStringType extends Type<Set> {
    /**
     * Maps each stored value to its display label, in the order added; a repeated value replaces
     * the earlier label.
     */
    private final Map<String, String> options = new LinkedHashMap<String, String>();

    public MultipleChoiceStringType() {
        super(Set.class);
    }

    public void addOption(final String value, final String text) {
        options.put(value, text);
    }

    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    protected String valueToString(final Set value, final String format) {
        final StringBuilder result = new StringBuilder();
        for (Object option : value) {
            final String text = options.get(option);
            // A value without a label appears as the raw string, with ", " between entries.
            result.append(result.length() == 0 ? "" : ", ").append(text == null ? option : text);
        }
        return result.toString();
    }

    @Override
    protected Message.Value toPbImplementation(final Object value) {
        final Message.Value.Builder v = Message.Value.newBuilder().setType(Message.Value.Type.TEXT_SET);
        for (Object option : (Set) value) {
            // Every element must be a String, or the cast fails.
            v.addTexts((String) option);
        }
        return v.build();
    }

    @Override
    protected Object fromPbImplementation(final Message.Value pb) {
        return new TreeSet<String>(pb.getTextsList());
    }

    @Override
    public String toString() {
        return "MultipleChoice";
    }
}
