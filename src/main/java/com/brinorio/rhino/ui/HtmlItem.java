/*
 * An unlabelled item whose only state is the src format string, fixed at construction and returned
 * as given.
 */
package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * An HTML page shown in the view; src names it.
 */
public class HtmlItem extends ViewItem {
    private final FormatString src;

    public HtmlItem(View view, FormatString src) {
        super(view, null);
        this.src = src;
    }

    public FormatString getSrc() {
        return src;
    }
}
