/*
 * Holds the rows of a two-column table as InfoItems, appended in order through add. It also keeps
 * headings for the label and value columns, which stay null until set. The table itself has no
 * label and no binding, and getRows returns the live list.
 */
package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of label and value rows, with optional headings for the two columns.
 */
public class TableItem extends ViewItem {
    private FormatString labelHeading;
    private FormatString valueHeading;
    private final List<InfoItem> rows = new ArrayList<>();

    public TableItem(View view) {
        super(view, null);
    }

    public void add(InfoItem row) {
        rows.add(row);
    }

    public List<InfoItem> getRows() {
        return rows;
    }

    public FormatString getLabelHeading() {
        return labelHeading;
    }

    public void setLabelHeading(FormatString labelHeading) {
        this.labelHeading = labelHeading;
    }

    public FormatString getValueHeading() {
        return valueHeading;
    }

    public void setValueHeading(FormatString valueHeading) {
        this.valueHeading = valueHeading;
    }
}
