/*
 * Base for items that pick one option of a binding whose type must be a single-choice integer,
 * string or boolean type. The constructor resolves the binding's type, rejects any other type, and
 * keeps both the type and its value-to-text options. getOptions filters those options through
 * selectOptions, which ChecklistItem shares. Options given to setOptions only narrow and reorder
 * the list; they never add entries.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;
import com.brinorio.schema.SingleChoiceBooleanType;
import com.brinorio.schema.SingleChoiceIntegerType;
import com.brinorio.schema.SingleChoiceStringType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Picks one option of a single-choice binding (integer, string or boolean options).
 */
public abstract class SingleChoiceItem extends ViewItem {
    private final String bind;
    private final Type bindingType;
    private final Map<?, String> typeOptions;
    private Object[] options;

    public SingleChoiceItem(View view, FormatString label, String bind) throws CodeError {
        super(view, label);
        this.bind = bind;
        Type type = view.getExpressionType(bind);
        if (type == null) {
            throw new UndefinedError(bind);
        }
        if (type instanceof SingleChoiceIntegerType) {
            typeOptions = ((SingleChoiceIntegerType) type).getOptions();
        } else if (type instanceof SingleChoiceStringType) {
            typeOptions = ((SingleChoiceStringType) type).getOptions();
        } else if (type instanceof SingleChoiceBooleanType) {
            typeOptions = ((SingleChoiceBooleanType) type).getOptions();
        } else {
            throw new UndefinedError(bind, "is not a single-choice type");
        }
        // Assigned only after the type is accepted, so a constructed item always holds a
        // single-choice type.
        this.bindingType = type;
    }

    public Type getBindingType() {
        return bindingType;
    }

    /**
     * Limits the options offered to these values, in this order.
     */
    public void setOptions(Object[] options) {
        this.options = options;
    }

    /**
     * Value to text of the options offered: all of the binding type's, or those set with
     * setOptions that the type has.
     */
    public Map<Object, String> getOptions() {
        return selectOptions(typeOptions, options);
    }

    static Map<Object, String> selectOptions(Map<?, String> typeOptions, Object[] options) {
        // A LinkedHashMap keeps insertion order, so the result follows the type's order when
        // options are null and the given order otherwise.
        Map<Object, String> result = new LinkedHashMap<>();
        if (options == null) {
            // Null options mean no limit, so every type option is copied; an empty array instead
            // gives an empty map.
            result.putAll(typeOptions);
        } else {
            for (Object option : options) {
                // A value the type lacks is skipped, and a repeated value stays at its first
                // position. For example, type options {1:"a", 2:"b"} with options [2, 3, 1] give
                // {2:"b", 1:"a"}.
                if (typeOptions.containsKey(option)) {
                    result.put(option, typeOptions.get(option));
                }
            }
        }
        return result;
    }

    @Override
    public String getBinding() {
        return bind;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
