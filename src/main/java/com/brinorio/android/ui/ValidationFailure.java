/*
 * Pairs a widget with the ValidationError its value produced and picks the text to show for it.
 */
package com.brinorio.android.ui;

import com.brinorio.android.widgets.Widget;
import com.brinorio.data.ValidationError;

/**
 * A widget whose value failed a check, and why.
 */
public class ValidationFailure {
    private final Widget widget;
    private final ValidationError error;

    public ValidationFailure(Widget widget, ValidationError error) {
        this.widget = widget;
        this.error = error;
    }

    public Widget getWidget() {
        return widget;
    }

    /**
     * The message shown to the user. A missing value gives the widget's own required message.
     */
    public String getError() {
        // A missing value gives the widget's own required message, read from its string resource,
        // rather than the error's message.
        if (error.getType() == ValidationError.ValidationType.NOT_PRESENT) {
            return widget.getContext().getString(widget.getRequiredValidationMessage());
        }
        return error.getMessage();
    }
}
