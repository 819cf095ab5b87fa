/*
 * Keeps a labelled, ordered list of ButtonItem children appended through add; getButtons returns
 * that live list.
 */
package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled group of buttons.
 */
public class MenuItem extends ViewItem {
    private final List<ButtonItem> buttons = new ArrayList<>();

    public MenuItem(View view, FormatString label) {
        super(view, label);
    }

    public void add(ButtonItem button) {
        buttons.add(button);
    }

    public List<ButtonItem> getButtons() {
        return buttons;
    }
}
