/*
 * Builds an alert dialog from a string resource and an optional exception description kept in the
 * fragment's arguments, and tells a DialogListener when it is dismissed.
 */
package com.brinorio.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brinorio.rhino.DevLog;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * Shows an error: a message resource and the text of the exception behind it.
 */
public class ErrorDialogFragment extends DialogFragment {

	/**
	 * Set only by showDialog and not kept in the arguments, so a fragment the framework recreates
	 * has no listener and its dismissal goes unreported.
	 */
	private DialogListener listener;

	/**
	 * Message and details go into the arguments bundle so the text survives the fragment being
	 * recreated; a null exception leaves the details out.
	 */
	public static ErrorDialogFragment create(int message, Throwable e) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putInt("message", message);
		if (e != null) {
			args.putString("details", DevLog.getNicerException(e));
		}
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The listener is told when the dialog is dismissed.
	 */
	public void showDialog(FragmentActivity activity, DialogListener listener) {
		this.listener = listener;
		show(activity.getSupportFragmentManager(), "error");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getString(getArguments().getInt("message"));
		String details = getArguments().getString("details");
		if (details != null) {
			message += "\n\n" + details;
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.error)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null) {
			listener.dialogDismissed(this);
		}
	}

}
