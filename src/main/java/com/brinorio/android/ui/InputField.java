/*
 * Turns an EditText into a Validatable control. EditText already has a public
 * setError(CharSequence), which fulfils the interface without further code.
 */
package com.brinorio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of a text input, showing its validation message beside the text.
 */
public class InputField extends EditText implements Validatable {

    public InputField(Context context) {
        super(context);
    }

    /**
     * Used when the field is inflated from a layout.
     */
    public InputField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
