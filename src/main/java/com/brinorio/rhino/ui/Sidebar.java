/*
 * Creates entries for a sidebar. Each entry is a ViewItem of the same view, so it takes that
 * view's next cid, and it carries its state and an optional icon reference.
 */
package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * A list of entries shown beside the view, each with a state: 0 normal, 1 active, 2 disabled.
 */
public class Sidebar extends ViewItem {
    private final View view;

    public Sidebar(View view) {
        super(view, null);
        this.view = view;
    }

    public Item addItem(FormatString label, int state) {
        // The new entry is returned but not stored in this sidebar, so keeping it is up to the
        // caller.
        return new Item(view, label, state);
    }

    public static class Item extends ViewItem {
        private final int state;
        private FormatString iconRef;

        public Item(View view, FormatString label, int state) {
            super(view, label);
            this.state = state;
        }

        public void setIconRef(FormatString iconRef) {
            this.iconRef = iconRef;
        }
    }
}
