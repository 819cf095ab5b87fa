/*
 * Renders a read-only table that is rebuilt from scratch on every refresh. refresh empties the
 * TableLayout and adds a heading row when either heading is set. It then adds one row per visible
 * InfoItem, holding its label and the value that InfoImpl.getValue gives. addRow inflates the
 * heading or plain row layout and fills its two text views.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.InfoItem;
import com.brinorio.rhino.ui.TableItem;

/**
 * Rows of label and value, under a heading row when either heading is given. Hidden rows are left
 * out.
 */
public class TableImpl extends Widget<TableItem> {

	public TableImpl(WidgetEnvironment environment, TableItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		setView(inflateFormComponent(parent, R.layout.form_table));
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		TableLayout table = (TableLayout) view;
		// All rows are removed first, so repeated refreshes never stack duplicate rows, and rows
		// that became hidden disappear.
		table.removeAllViews();
		// With only one heading set, format turns the other, null, heading into an empty cell.
		if (item.getLabelHeading() != null || item.getValueHeading() != null) {
			addRow(table, WidgetUtil.format(item.getLabelHeading(), localScope),
					WidgetUtil.format(item.getValueHeading(), localScope), true);
		}
		for (InfoItem row : item.getRows()) {
			if (!row.isHidden(localScope)) {
				String label = row.getLabel(localScope);
				// A null label becomes an empty cell, so every row shows a string.
				addRow(table, label == null ? "" : label, InfoImpl.getValue(row, localScope), false);
			}
		}
	}

	private void addRow(TableLayout table, String label, String value, boolean heading) {
		// Inflating with attachToRoot false gives the row the table's layout params, and addView
		// below attaches it exactly once.
		View row = activity.getLayoutInflater().inflate(
				heading ? R.layout.form_table_heading : R.layout.form_table_row, table, false);
		((TextView) row.findViewById(R.id.row_label)).setText(label);
		((TextView) row.findViewById(R.id.row_value)).setText(value);
		table.addView(row);
	}
}
