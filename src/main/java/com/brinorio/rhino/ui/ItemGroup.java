/*
 * Keeps an ordered list of child items and a label style number used to lay them out. Children are
 * appended in the order add is called and are never removed here. The style starts at 0.
 */
package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

import java.util.ArrayList;
import java.util.List;

/**
 * Items shown one below the other, such as a view's content.
 */
public class ItemGroup extends ViewItem {
    private final List<ViewItem> children = new ArrayList<>();
    /**
     * 0 default, 1 labels above, 2 labels left.
     */
    private int labelStyle;

    public ItemGroup(View view) {
        this(view, null);
    }

    protected ItemGroup(View view, FormatString label) {
        super(view, label);
    }

    public void add(ViewItem item) {
        children.add(item);
    }

    public List<ViewItem> getChildren() {
        // Returns the live list, so a caller's changes alter the group itself.
        return children;
    }

    public int getLabelStyle() {
        return labelStyle;
    }

    /**
     * Values outside 0 to 2 are stored without a check.
     */
    public void setLabelStyle(int labelStyle) {
        this.labelStyle = labelStyle;
    }
}
