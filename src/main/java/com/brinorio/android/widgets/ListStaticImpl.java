/*
 * Rebuilds every row on each refresh from the list's query. With no objects it shows the empty
 * text. Otherwise it adds an optional heading row of column labels, then one row per object with a
 * cell per column or the object's display text, and marks the bound object's row activated. Each
 * row's click listener keeps its own object. press runs a clickable list's action on it, or, for a
 * writable selection list, stores it through the item and schedules the next tick.
 */
package com.brinorio.android.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.InfoItem;
import com.brinorio.rhino.ui.ListItem;

import java.util.List;

/**
 * The objects of a list's collection shown as rows: the object's display text, or a cell per
 * column under a heading row. Pressing a row runs the list's action on the object (offering a
 * choice when there are several), or, for a list with a binding, selects the object.
 */
public class ListStaticImpl extends Widget<ListItem> {
	/**
	 * Holds the rows; set in constructView and emptied at the start of every refresh.
	 */
	private LinearLayout rows;

	public ListStaticImpl(WidgetEnvironment environment, ListItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		View root = inflateFormComponent(parent, R.layout.form_list_static);
		rows = (LinearLayout) root.findViewById(R.id.widget_rows);
		setView(root);
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		WidgetUtil.showText(view.findViewById(R.id.widget_label), item.getLabel(localScope));
		// Rows are removed before the empty check, so a list that becomes empty keeps no stale
		// rows.
		rows.removeAllViews();
		Query query = item.getCollection(localScope);
		boolean empty = query == null || query.size() == 0;
		// The empty text is evaluated only when there are no objects; otherwise null is passed.
		WidgetUtil.showText(view.findViewById(R.id.widget_empty), empty ? item.getEmptyText(localScope) : null);
		if (empty) {
			return;
		}
		List<InfoItem> columns = item.getColumns();
		if (item.hasHeaderRow()) {
			LinearLayout heading = addRow();
			for (InfoItem column : columns) {
				String label = column.getLabel(localScope);
				// A null column label becomes an empty cell, so heading cells stay aligned with
				// the value cells below.
				addCell(heading, label == null ? "" : label, R.layout.form_list_heading_cell);
			}
		}
		// Without a binding selected stays null; object.equals(null) is then false, so no row is
		// activated.
		Item selected = item.getBinding() == null ? null : item.getObject(localScope);
		for (final Item object : query.execute()) {
			LinearLayout row = addRow();
			if (item.hasColumns()) {
				for (InfoItem column : columns) {
					// Each column's value is formatted against the row's object, not the widget's
					// scope.
					addCell(row, column.getValue().format(object), R.layout.form_list_cell);
				}
			} else {
				addCell(row, object.getDisplay(), R.layout.form_list_cell);
			}
			row.setActivated(object.equals(selected));
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					press(object);
				}
			});
		}
	}

	private LinearLayout addRow() {
		// The row is inflated against rows without attaching, so it gets layout parameters for
		// that container, and is then added explicitly.
		LinearLayout row = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.form_list_row, rows, false);
		rows.addView(row);
		return row;
	}

	private void addCell(LinearLayout row, String text, int layout) {
		// Cells are inflated against their row in the same way, using the heading or normal cell
		// layout passed in.
		TextView cell = (TextView) activity.getLayoutInflater().inflate(layout, row, false);
		cell.setText(text);
		row.addView(cell);
	}

	private void press(final Item object) {
		// Clickable lists take precedence; a list that is both clickable and a selection list runs
		// actions and never changes the selection.
		if (item.isClickableList()) {
			final List<ListItem.Action> actions = item.getActions();
			// A single action runs at once. With several, a dialog titled with the object's
			// display text lists the action labels formatted in the widget's scope, and the chosen
			// index picks the action; choosing the second entry runs the action at index 1.
			if (actions.size() == 1) {
				environment.performAction(new FunctionCall(actions.get(0).getOnPress(), object));
			} else {
				String[] labels = new String[actions.size()];
				for (int i = 0; i < labels.length; i++) {
					labels[i] = actions.get(i).getLabel().format(getScope());
				}
				new AlertDialog.Builder(activity).setTitle(object.getDisplay())
						.setItems(labels, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								environment.performAction(new FunctionCall(actions.get(which).getOnPress(), object));
							}
						}).show();
			}
		} else if (item.isSelectionList() && isWritable()) {
			try {
				// The object is stored without comparing it to the current one, and the next tick
				// follows so the change is processed; refresh is what moves the activated mark.
				item.setObject(getScope(), object);
				environment.nextTick();
			} catch (ScriptError e) {
				environment.showError(R.string.error_action, e);
			}
		}
	}
}
