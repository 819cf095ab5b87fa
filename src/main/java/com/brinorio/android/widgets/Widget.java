/*
 * Base for form widgets that pair a ViewItem with an Android view inside a WidgetEnvironment. The
 * static create method maps each item type to its widget class and falls back to the PluginManager
 * for any other type. construct then builds the view inside a parent and, for WidgetGroup
 * instances, builds the children. Subclasses must call setView from constructView before refresh
 * or setVisibility are used, because both of those dereference the view. validate checks the
 * required flag and the bound variable's rules against the environment scope, then passes the
 * result to onValidation. The activity-result and lifecycle methods are empty defaults for
 * subclasses to override.
 */
package com.brinorio.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.data.ValidationError;
import com.brinorio.rhino.DevLog;
import com.brinorio.rhino.ui.BarcodeItem;
import com.brinorio.rhino.ui.ButtonItem;
import com.brinorio.rhino.ui.ChecklistItem;
import com.brinorio.rhino.ui.ColumnGroup;
import com.brinorio.rhino.ui.DateItem;
import com.brinorio.rhino.ui.DateTimeItem;
import com.brinorio.rhino.ui.DisplayImageItem;
import com.brinorio.rhino.ui.GpsItem;
import com.brinorio.rhino.ui.HeadingItem;
import com.brinorio.rhino.ui.HtmlItem;
import com.brinorio.rhino.ui.InfoItem;
import com.brinorio.rhino.ui.ItemGroup;
import com.brinorio.rhino.ui.ListItem;
import com.brinorio.rhino.ui.MenuItem;
import com.brinorio.rhino.ui.PictureItem;
import com.brinorio.rhino.ui.SignatureItem;
import com.brinorio.rhino.ui.SingleChoiceDropdownItem;
import com.brinorio.rhino.ui.SingleChoiceRadioItem;
import com.brinorio.rhino.ui.TableItem;
import com.brinorio.rhino.ui.TextInputItem;
import com.brinorio.rhino.ui.ViewItem;
import com.brinorio.rhino.ui.ViewPictureItem;
import com.brinorio.schema.Variable;
import com.journeyapps.PluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Superclass of all form widgets.
 *
 */
public abstract class Widget<I extends ViewItem> {
	protected static final DevLog devLog = DevLog.getInstance();

	protected WidgetEnvironment environment;
	protected FragmentActivity activity;
	protected I item;

	/**
	 * Must be set after the layout is inflated.
	 */
	protected View view;

	/**
	 * A null item is rejected at once, and a null environment fails at getActivity. The activity
	 * is stored here, but getActivity reads it from the environment on each call.
	 */
	protected Widget(WidgetEnvironment environment, I item) {
		if (item == null) {
			throw new NullPointerException("item is null");
		}

		this.activity = environment.getActivity();
		this.item = item;
		this.environment = environment;
	}

	public I getItem() {
		return item;
	}

    /*
     Derived from the item's cid, offset by one for ListDropdownImpl.
     */
    public int getId() {
        // For example, cid 7 gives id 70 for most widgets and 71 for a ListDropdownImpl.
        int id = getItem().getCid()*10;
        if (this instanceof ListDropdownImpl) {
            return id + 1;
        } else {
            return id;
        }
    }

	/**
	 * Inflate a view from the given layout-id.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends View> T inflateFormComponent(ViewGroup parent, int layoutId) {
		// With attachToRoot false, the view takes the parent's layout params but is not added to
		// the parent, so the caller must add it.
		return (T) activity.getLayoutInflater().inflate(layoutId, parent, false);
	}

	public void setView(View view) {
		this.view = view;
	}

	public abstract void constructView(ViewGroup parent);

	public View getView() {
		return view;
	}

	public Context getContext() {
		return getActivity();
	}

	public FragmentActivity getActivity() {
		return environment.getActivity();
	}

	//Refresh whole widget
	public void refresh(Evaluable localScope) {
		// Only visibility is handled here. A hidden item becomes GONE and takes no layout space.
		boolean hidden = item.isHidden(localScope);
		setVisibility(!hidden);		
	}

	/**
	 * Override in sub-class if interested in activity results.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Override in sub-class if interested in activity results.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data,
			Bundle extras) {
		// call simpler variant by default
		onActivityResult(requestCode, resultCode, data);
	}

	// Does this field have some data?
	public boolean hasValue(Evaluable localData) {
		// Any non-null bound value counts as present, including an empty string.
		return localData.evaluate(item.getBinding()) != null;
	}

	public void submitData(Evaluable localData) {
	}

	/**
	 * Factory method: create a widget from ViewItem
	 */
	public static Widget create(WidgetEnvironment environment, ViewItem item) {
		// The first matching instanceof wins, so an item that matches more than one type gets the
		// earlier widget. ColumnGroup is checked inside the ItemGroup branch before the plain
		// LinearForm.
		Widget widget;
		if (item instanceof InfoItem) {
			widget = new InfoImpl(environment, (InfoItem) item);
        } else if (item instanceof ButtonItem) {
            widget = new ButtonImpl(environment, (ButtonItem) item);
		} else if (item instanceof HeadingItem) {
			widget = new HeadingImpl(environment, (HeadingItem) item);
		} else if (item instanceof TextInputItem) {
			widget = new TextInputImpl(environment, (TextInputItem) item);
		} else if (item instanceof SingleChoiceDropdownItem) {
			widget = new SelectBoxImpl(environment,
					(SingleChoiceDropdownItem) item);
		} else if (item instanceof SingleChoiceRadioItem) {
			widget = new RadioBoxImpl(environment,
					(SingleChoiceRadioItem) item);
		} else if (item instanceof ChecklistItem) {
			widget = new ChecklistImpl(environment, (ChecklistItem) item);
		} else if (item instanceof ListItem) {
			ListItem listItem = (ListItem) item;
			// List types 2 and 3 get the static list widget, and every other type gets the
			// dropdown.
			switch (listItem.getListType()) {
			case 2:
			case 3:
				widget = new ListStaticImpl(environment, listItem);
				break;
			default:
				widget = new ListDropdownImpl(environment, listItem);
				break;
			}
		} else if (item instanceof BarcodeItem) {
			widget = new BarcodeImpl(environment, (BarcodeItem) item);
		} else if (item instanceof SignatureItem) {
			widget = new SignatureImpl(environment, (SignatureItem) item);
		} else if (item instanceof PictureItem) {
			widget = new PictureImpl(environment, (PictureItem) item);
		} else if (item instanceof ViewPictureItem) {
			widget = new ViewPictureImpl(environment, (ViewPictureItem) item);
		} else if (item instanceof HtmlItem) {
			widget = new HtmlImpl(environment, (HtmlItem) item);
		} else if (item instanceof MenuItem) {
			widget = new MenuImpl(environment, (MenuItem) item);
		} else if (item instanceof DateItem) {
			widget = new DateImpl(environment, (DateItem) item);
		} else if (item instanceof DateTimeItem) {
			widget = new DateTimeImpl(environment, (DateTimeItem) item);
		} else if (item instanceof TableItem) {
			widget = new TableImpl(environment, (TableItem) item);
		} else if (item instanceof GpsItem) {
			widget = new MapboxGpsImpl(environment, (GpsItem) item);
		}  else if (item instanceof DisplayImageItem) {
			widget = new DisplayImageImpl(environment,
					(DisplayImageItem) item);
		} else if (item instanceof ItemGroup) {
			ItemGroup group = (ItemGroup) item;
			if (item instanceof ColumnGroup) {
				widget = new ColumnGroupImpl(environment, (ColumnGroup) item);
			} else {
				widget = new LinearForm(environment, group);
			}
		} else {
			PluginManager pluginManager = PluginManager.getInstance(environment.getActivity());
			widget = pluginManager.createWidget(environment, item);
		}
		return widget;
	}

	/**
	 * Factory and container method: create form-component and add into
	 * containing widget set.
	 * 
	 * @param parent
	 *            - the container to construct the view in; may be null.
	 * @param item
	 */
	public static Widget construct(WidgetEnvironment environment, ViewGroup parent,
			ViewItem item) {
		Widget widget = create(environment, item);

		if (widget != null) {
			// With a null parent no view is built, but a group's children are still constructed.
			if (parent != null) {
				widget.constructView(parent);
			}
			if (widget instanceof WidgetGroup) {
				((WidgetGroup) widget).constructChildren();
			}
		}
		return widget;
	}

	protected boolean isWritable() {
		// Writability is decided by the Evaluator for the binding path in the current scope, not
		// by the item's editable flag.
		return Evaluator.isWritable(environment.getScope(), getBinding());
	}
	
	/**
	 * Message shown when a required value is missing.
	 * @return resource ID
	 */
	public int getRequiredValidationMessage() {
		return R.string.validation_required;
	}

	/**
	 * Produces no errors for a hidden item, and a single NOT_PRESENT failure for a required item
	 * with no value. Otherwise, if the item is editable and bound, it returns the failures from
	 * the bound variable's own rules. The returned list may be fixed-size or immutable, so callers
	 * must not add to it.
	 */
	public List<ValidationFailure> validate() {
		List<ValidationFailure> errors;
		Evaluable data = environment.getScope();
		if (item.isHidden(data)) {
			errors = Collections.emptyList();
		} else {
			if (item.isRequired() && !hasValue(data)) {
				errors = Arrays.asList(new ValidationFailure(this,
						new ValidationError(ValidationError.ValidationType.NOT_PRESENT)));
			} else if (isEditable() && getBinding() != null) {
				String path = getBinding();
				Object val = data.evaluate(path);
				// The variable definition is looked up from the scope's type by the same path that
				// was used to read the value.
				Variable binding = Evaluator.getVariable(data.getType(), path);
				List<ValidationError> list = binding.validate(val);
				errors = new ArrayList<ValidationFailure>();
				for (ValidationError ve : list) {
					errors.add(new ValidationFailure(this, ve));
				}

			} else {
				errors = Collections.emptyList();
			}
		}
		// onValidation is called even with an empty list.
		onValidation(errors);
		return errors;
	}

	public void onValidation(List<ValidationFailure> errors) {
		// ignore

	}

	public final boolean isEditable() {
		return item.isEditable();
	}
	
	public final String getBinding() {
		return item.getBinding();
	}

	public void onPause() {	
	}

	public void onStop() {
	}

	public void onResume() {
	}

	/*
	 * Convenience method
	 */
	protected Evaluable getScope() {
		return environment.getScope();
	}

	public void setVisibility(boolean visible) {
		// GONE is used rather than INVISIBLE, so a hidden widget leaves no gap in the form.
		getView().setVisibility(visible ? View.VISIBLE :  View.GONE);
		
	}

}
