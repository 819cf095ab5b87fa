/*
 * Holds a label plus a binding expression and a value format string, both null until set. It
 * overrides getBinding to return the set binding, but it keeps the base isEditable, so it never
 * reports itself as editable.
 */
package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * A label with a read-only value: the value text, or the bound value. Also a table row and a list
 * column, whose value is formatted against each object.
 */
public class InfoItem extends ViewItem {
    private String binding;
    private FormatString value;

    public InfoItem(View view, FormatString label) {
        super(view, label);
    }

    @Override
    public String getBinding() {
        return binding;
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    public FormatString getValue() {
        return value;
    }

    public void setValue(FormatString value) {
        this.value = value;
    }
}
