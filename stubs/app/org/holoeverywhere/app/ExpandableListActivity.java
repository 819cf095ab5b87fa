/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.app.ExpandableListActivity: an Activity (see
 * Activity here) whose content view holds an ExpandableListView with the id android.R.id.list.
 */
package org.holoeverywhere.app;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class ExpandableListActivity extends Activity {

    public ExpandableListView getExpandableListView() {
        return (ExpandableListView) findViewById(android.R.id.list);
    }

    public void setListAdapter(ExpandableListAdapter adapter) {
        getExpandableListView().setAdapter(adapter);
    }
}
