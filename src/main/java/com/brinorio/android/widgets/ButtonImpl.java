/*
 * Shows a button whose press either follows the item's link or runs its on-press function. Both go
 * through the environment, which checks the view's input first when the item is validating.
 * refresh rebuilds the button text from the label and the optional subtext.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.ButtonItem;

/**
 * A button that follows its link or runs its on-press function, checking the view's input first
 * unless the button is not validating.
 */
public class ButtonImpl extends Widget<ButtonItem> {

	public ButtonImpl(WidgetEnvironment environment, ButtonItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		Button button = inflateFormComponent(parent, R.layout.form_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				press();
			}
		});
		setView(button);
	}

	public void press() {
		// When the item has both a link and an on-press function, only the link is followed; with
		// neither, pressing does nothing.
		if (item.getLink() != null) {
			environment.performLink(item.getLink(), item.isValidating());
		} else if (item.getOnPress() != null) {
			environment.performButtonAction(item.getOnPress(), item.isValidating());
		}
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		String text = item.getLabel(localScope);
		String subtext = WidgetUtil.format(item.getSubtext(), localScope);
		// An empty formatted subtext leaves only the label; otherwise the subtext goes on a second
		// line, as in "Save\nDraft only".
		if (subtext.length() > 0) {
			text = text + "\n" + subtext;
		}
		((Button) view).setText(text);
	}
}
