/*
 * Describes a checklist item bound to an expression whose type must be a multiple-choice integer
 * or string type. The constructor resolves the binding's type through the view and keeps that
 * type's value-to-text options. setOptions may later narrow them, and getOptions combines the two
 * through SingleChoiceItem.selectOptions.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;
import com.brinorio.schema.MultipleChoiceIntegerType;
import com.brinorio.schema.MultipleChoiceStringType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.util.Map;

/**
 * Picks any number of the options of a multiple-choice binding.
 */
public class ChecklistItem extends ViewItem {
    private final String bind;
    private final Map<?, String> typeOptions;
    private Object[] options;

    public ChecklistItem(View view, FormatString label, String bind) throws CodeError {
        super(view, label);
        this.bind = bind;
        Type type = view.getExpressionType(bind);
        // A null bind or an expression that does not resolve fails here, before the type is looked
        // at.
        if (type == null) {
            throw new UndefinedError(bind);
        }
        // Any other type, single-choice types included, is rejected by the last branch.
        if (type instanceof MultipleChoiceIntegerType) {
            typeOptions = ((MultipleChoiceIntegerType) type).getOptions();
        } else if (type instanceof MultipleChoiceStringType) {
            typeOptions = ((MultipleChoiceStringType) type).getOptions();
        } else {
            throw new UndefinedError(bind, "is not a multiple-choice type");
        }
    }

    /**
     * Limits the options offered to these values, in this order.
     */
    public void setOptions(Object[] options) {
        this.options = options;
    }

    /**
     * Value to text of the options offered, as in SingleChoiceItem.
     */
    public Map<Object, String> getOptions() {
        // With options left null, every type option is offered; given values that the type lacks
        // are dropped.
        return SingleChoiceItem.selectOptions(typeOptions, options);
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
