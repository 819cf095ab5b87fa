/*
 * A labelled ItemGroup that adds no state or behaviour of its own.
 */
package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * One column of a ColumnGroup, holding items one below the other.
 */
public class Column extends ItemGroup {
    public Column(View view, FormatString label) {
        super(view, label);
    }
}
