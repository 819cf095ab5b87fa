/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.app.Activity (with its ActionBarSherlock
 * add-on): an ActionBarSherlock fragment activity. What the app calls on it (menus, progress,
 * fragments, window) SherlockFragmentActivity already has, so nothing is added here.
 */
package org.holoeverywhere.app;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class Activity extends SherlockFragmentActivity {
}
