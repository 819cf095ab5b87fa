/*
 * Describes integer values with optional inclusive bounds. get returns the shared Primitive.INT
 * when both bounds are null and a new bounded instance otherwise. validate adds an INVALID_NUMBER
 * error to the base errors when a value lies outside the bounds, and the protobuf form uses the
 * integer field.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.data.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Whole numbers, optionally limited to [minValue, maxValue]. A null bound means no limit.
 */
public class IntegerType extends Primitive<Integer> {

    private Integer minValue;
    private Integer maxValue;

    protected IntegerType() {
        super(Integer.class);
    }

    /**
     * Without bounds this is the shared INT.
     */
    public static IntegerType get(final Integer minValue, final Integer maxValue) {
        if (minValue == null && maxValue == null) {
            // Unbounded types share one instance, and no bound is ever set on it here.
            return Primitive.INT;
        }
        final IntegerType type = new IntegerType();
        type.minValue = minValue;
        type.maxValue = maxValue;
        return type;
    }

    @Override
    public List<ValidationError> validate(final Integer value) {
        // The base errors are copied into a new list so that the range error can be appended.
        final List<ValidationError> result = new ArrayList<ValidationError>(super.validate(value));
        // Bounds are inclusive and each is checked only when set: with minValue 1 and maxValue 5,
        // 5 passes and 6 adds the error.
        if ((minValue != null && value < minValue) || (maxValue != null && value > maxValue)) {
            result.add(new ValidationError(ValidationError.ValidationType.INVALID_NUMBER));
        }
        return result;
    }

    @Override
    protected Message.Value toPbImplementation(final Object value) {
        return Message.Value.newBuilder().setType(Message.Value.Type.INTEGER).setInteger((Integer) value).build();
    }

    @Override
    protected Object fromPbImplementation(final Message.Value pb) {
        // A message without the integer field gives null.
        return pb.hasInteger() ? Integer.valueOf((int) pb.getInteger()) : null;
    }

    @Override
    public String toString() {
        return "Integer";
    }
}
