/*
 * Captures one GPS fix into a location binding. capture registers the listener with the location
 * manager and sets capturing. The first fix reaches onLocationChanged, which unregisters, stores a
 * Location in the binding, queues on-change with it and schedules the next tick. refresh shows a
 * waiting text while capturing and the bound coordinates otherwise, and disables the button during
 * capture or when not writable. onPause also unregisters.
 */
package com.brinorio.android.widgets;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.data.Location;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.GpsItem;

import java.util.Locale;

/**
 * Shows the coordinates of a location binding and captures the device's location into it: the
 * first GPS fix after the button is pressed is stored and on-change runs with it. Listening stops
 * when the view pauses.
 */
public class MapboxGpsImpl extends Widget<GpsItem> {
	/**
	 * True from a successful request until the first fix or a pause. It guards removeUpdates,
	 * selects the waiting text and disables the button.
	 */
	private boolean capturing;

	/**
	 * One listener per widget, so removeUpdates unregisters the same object that
	 * requestLocationUpdates registered.
	 */
	private final LocationListener listener = new LocationListener() {

		@Override
		public void onLocationChanged(android.location.Location fix) {
			// Updates are removed before the fix is stored, so capture ends with this fix.
			stopCapture();
			// Latitude, longitude, altitude and accuracy, the last in metres, are copied from the
			// platform fix into the application's Location.
			Location location = new Location(fix.getLatitude(), fix.getLongitude(), fix.getAltitude(),
					fix.getAccuracy());
			try {
				getScope().evaluate(getBinding(), location);
				if (item.getOnChange() != null) {
					// On-change is queued with the new location rather than run inside the
					// location callback.
					environment.queueAction(new FunctionCall(item.getOnChange(), location));
				}
			} catch (ScriptError e) {
				environment.showError(R.string.error_action, e);
			}
			// The tick is scheduled even when storing failed, so the display leaves the waiting
			// state.
			environment.nextTick();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public MapboxGpsImpl(WidgetEnvironment environment, GpsItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		View root = inflateFormComponent(parent, R.layout.form_gps);
		root.findViewById(R.id.widget_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				capture();
			}
		});
		setView(root);
	}

	private LocationManager getLocationManager() {
		return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	public void capture() {
		try {
			// A minimum time of 0 and distance of 0 ask for every update the provider delivers;
			// the first one ends the capture.
			getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
			// Set only after the request succeeds; on either exception the toast is shown and
			// capturing stays false.
			capturing = true;
		} catch (SecurityException e) {
			// Thrown when location permission is missing; the IllegalArgumentException below
			// covers a device without the GPS provider.
			Toast.makeText(activity, R.string.location_unavailable, Toast.LENGTH_LONG).show();
		} catch (IllegalArgumentException e) {
			Toast.makeText(activity, R.string.location_unavailable, Toast.LENGTH_LONG).show();
		}
		// Scheduled after both outcomes, so refresh shows the waiting text or keeps the button
		// enabled.
		environment.nextTick();
	}

	private void stopCapture() {
		// The guard keeps removeUpdates from being called when nothing is registered.
		if (capturing) {
			getLocationManager().removeUpdates(listener);
			capturing = false;
		}
	}

	@Override
	public void onPause() {
		// A pause ends the capture; after resuming, the user must press the button again.
		stopCapture();
	}

	@Override
	public void refresh(Evaluable localScope) {
		super.refresh(localScope);
		WidgetUtil.showText(view.findViewById(R.id.widget_label), item.getLabel(localScope));
		// The binding must hold a Location or null, or this cast fails.
		Location location = (Location) localScope.evaluate(getBinding());
		String text;
		if (capturing) {
			text = activity.getString(R.string.location_waiting);
		} else if (location == null) {
			text = activity.getString(R.string.location_none);
		} else {
			// Locale.US keeps the decimal point whatever the device locale. Latitude 52.5,
			// longitude 13.4 and accuracy 12.3 show as "52.500000, 13.400000 (12 m)".
			text = String.format(Locale.US, "%.6f, %.6f (%.0f m)", location.getLatitude(),
					location.getLongitude(), location.getAccuracy());
		}
		WidgetUtil.showText(view.findViewById(R.id.widget_value), text);
		view.findViewById(R.id.widget_button).setEnabled(isWritable() && !capturing);
	}
}
