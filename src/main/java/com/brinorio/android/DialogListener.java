/*
 * Callback interface through which ErrorDialogFragment reports its dismissal to whoever showed it.
 */
package com.brinorio.android;

import org.holoeverywhere.app.DialogFragment;

/**
 * Told when a dialog fragment goes away.
 */
public interface DialogListener {

	void dialogDismissed(DialogFragment dialog);

}
