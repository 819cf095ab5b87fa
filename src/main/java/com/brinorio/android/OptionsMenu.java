/*
 * Helper an activity owns to fill and handle its options menu; the activity forwards its menu,
 * dialog and resume/pause callbacks to it. While resumed it listens for diagnostics broadcasts and
 * updates the Diagnostics icon each time one arrives.
 */
package com.brinorio.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.brinorio.android.diagnostics.Diagnostic;

import org.holoeverywhere.app.AlertDialog;

/**
 * The options menu of the app's screens: Synchronize and Diagnostics. The Diagnostics item shows
 * a tick or a cross for the latest diagnostics results. Synchronize on a device that is not
 * enrolled offers to scan an enrollment barcode instead.
 */
public class OptionsMenu {

	/**
	 * Boolean extra telling the launcher activity to scan an enrollment barcode even when the
	 * device is enrolled.
	 */
	public static final String EXTRA_SCAN_ENROLLMENT = "com.brinorio.android.SCAN_ENROLLMENT";

	/**
	 * Dialog id that createDialog answers to.
	 */
	private static final int DIALOG_NOT_ENROLLED = 1001;

	private final Activity activity;
	/**
	 * Null until the menu is created, which updateDiagnosticsItem checks, since onResume and
	 * broadcasts may come first.
	 */
	private MenuItem diagnosticsItem;

	private final BroadcastReceiver diagnosticsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateDiagnosticsItem();
		}
	};

	public OptionsMenu(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Must run before updates have an item to change; it also applies the current status at once.
	 */
	public void createOptionsMenu(Menu menu) {
		new MenuInflater(activity).inflate(R.menu.options, menu);
		diagnosticsItem = menu.findItem(R.id.menu_diagnostics);
		updateDiagnosticsItem();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_synchronize) {
			if (Env.isEnrolled(activity)) {
				// An enrolled device just starts a full sync, without waiting for its result.
				Env.getSyncInterface(activity).fullSync();
			} else {
				// Shown directly: Robolectric's showDialog only asks onCreateDialog(int), not the
				// onCreateDialog(int, Bundle) through which ViewActivity reaches createDialog.
				createDialog(DIALOG_NOT_ENROLLED, null).show();
			}
		} else if (itemId == R.id.menu_diagnostics) {
			activity.startActivity(new Intent(activity, DiagnosticsActivity.class));
		} else {
			// Unknown items return false so the activity can handle them itself.
			return false;
		}
		return true;
	}

	public Dialog createDialog(int id, Bundle args) {
		// Any other id returns null.
		Dialog dialog = null;
		if (id == DIALOG_NOT_ENROLLED) {
			dialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.not_enrolled)
					.setMessage(R.string.confirm_enroll)
					.setNegativeButton(R.string.no, null)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							scanEnrollmentBarcode();
						}
					}).create();
		}
		return dialog;
	}

	/**
	 * Sends the user to the launcher activity, which scans an enrollment barcode and enrolls the
	 * device with it.
	 */
	public void scanEnrollmentBarcode() {
		Intent intent = new Intent(activity, LauncherActivity.class);
		intent.putExtra(EXTRA_SCAN_ENROLLMENT, true);
		activity.startActivity(intent);
	}

	public void onResume() {
		// Registered only while resumed; the icon is refreshed here because results may have
		// changed while paused.
		activity.registerReceiver(diagnosticsReceiver, Diagnostic.getBroadcastFilter());
		updateDiagnosticsItem();
	}

	public void onPause() {
		// Tolerates an onPause without a matching registration.
		Util.safeUnregisterReceiver(activity, diagnosticsReceiver);
	}

	private void updateDiagnosticsItem() {
		if (diagnosticsItem != null) {
			// Status 0 shows the tick; any other status shows the cross.
			diagnosticsItem.setIcon(Diagnostic.getStatus() == 0 ? R.drawable.icon_tick : R.drawable.icon_cross);
		}
	}

}
