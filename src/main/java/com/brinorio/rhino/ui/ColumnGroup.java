/*
 * An unlabelled ItemGroup that adds no state or behaviour of its own.
 */
package com.brinorio.rhino.ui;

/**
 * Columns shown side by side; its children are Columns.
 */
public class ColumnGroup extends ItemGroup {
    public ColumnGroup(View view) {
        super(view);
    }
}
