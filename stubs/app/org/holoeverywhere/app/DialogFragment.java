/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.app.DialogFragment (with its ActionBarSherlock
 * add-on): ActionBarSherlock's dialog fragment on the support library, with nothing added.
 */
package org.holoeverywhere.app;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class DialogFragment extends SherlockDialogFragment {
}
