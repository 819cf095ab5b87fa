/*
 * Lets validation show or clear a message on a control without knowing its concrete type.
 */
package com.brinorio.android.ui;

/**
 * A control that shows a validation message; null clears it.
 */
public interface Validatable {
    void setError(CharSequence error);
}
