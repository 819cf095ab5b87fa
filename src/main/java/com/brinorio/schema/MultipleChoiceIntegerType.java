/*
 * Models a multiple-choice question with integer option values. Options are registered with
 * labels, and a chosen set is shown as a comma-separated list of those labels. The set is stored
 * as a list of integers and read back into a sorted TreeSet.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Any number of numbered options, held as a sorted set of the chosen values. Options without a
 * value are numbered by their position, from 0.
 */
public class MultipleChoiceIntegerType extends Type<Set> {
    /**
     * Insertion-ordered, so getOptions lists options as added; adding the same value again
     * replaces its label in place.
     */
    private final Map<Integer, String> options = new LinkedHashMap<Integer, String>();

    public MultipleChoiceIntegerType() {
        super(Set.class);
    }

    public void addOption(final int value, final String text) {
        options.put(value, text);
    }

    public void addOption(final String text) {
        // Numbers by the current count of options: after "A" and "B" are added this way as 0 and
        // 1, "C" gets 2.
        addOption(options.size(), text);
    }

    public Map<Integer, String> getOptions() {
        return options;
    }

    @Override
    protected String valueToString(final Set value, final String format) {
        final StringBuilder result = new StringBuilder();
        for (Object option : value) {
            final String text = options.get(option);
            // A chosen value with no label is printed as the number itself; for example, {0, 7}
            // with only 0 labelled "Yes" shows "Yes, 7".
            result.append(result.length() == 0 ? "" : ", ").append(text == null ? option : text);
        }
        return result.toString();
    }

    @Override
    protected Message.Value toPbImplementation(final Object value) {
        final Message.Value.Builder v = Message.Value.newBuilder().setType(Message.Value.Type.INTEGER_SET);
        for (Object option : (Set) value) {
            v.addIntegers((Integer) option);
        }
        return v.build();
    }

    @Override
    protected Object fromPbImplementation(final Message.Value pb) {
        // The TreeSet keeps the read-back values in ascending order, whatever order they were
        // stored in.
        final Set<Integer> result = new TreeSet<Integer>();
        for (Long option : pb.getIntegersList()) {
            result.add(option.intValue());
        }
        return result;
    }

    @Override
    public String toString() {
        return "MultipleChoiceInteger";
    }
}
