/*
 * Starts with a null label and adds nothing to ViewItem.
 */
package com.brinorio.rhino.ui;

/**
 * A heading; its text is the label.
 */
public class HeadingItem extends ViewItem {
    public HeadingItem(View view) {
        super(view, null);
    }
}
