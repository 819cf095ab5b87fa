/*
 * Checks the diagnostics screen of an enrolled device whose installed view declares a variable of
 * an undefined type. Each test starts from SyncTest.freshProcess and this broken package. The
 * screen starts one service per diagnostic. The helpers drain Robolectric's queue of started
 * services: one lists their names, the other builds each service, runs it until it stops itself
 * and then idles the looper so its result reaches the list. Group and child views are built
 * straight from the adapter, so the text checks need no layout pass. The second test walks every
 * options menu item and checks the intent, report, dialog or service that each one produces.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brinorio.data.DatabaseHelper;
import com.brinorio.rhino.DevLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The diagnostics screen of an enrolled device whose package has an error: its groups, the
 * diagnostic services it starts, the log group and each menu item.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {

    private Application app;

    @Before
    public void enrollWithBrokenPackage() throws Exception {
        SyncTest.freshProcess();
        app = RuntimeEnvironment.getApplication();
        TestApp.install(app, "main.view.xml", "<view title='M'><var name='x' type='nosuch'/></view>");
    }

    /**
     * Drains the queue: every getNextStartedService call removes an entry, so a later call sees
     * only services started since then.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The short name is relative to the package, for example ".diagnostics.GpsDiagnostic".
            names.add(intent.getComponent().getShortClassName());
        }
        return names;
    }

    /** Runs the diagnostic services the screen started, as Android would, until each has stopped. */
    @SuppressWarnings("unchecked")
    private void runStartedDiagnostics() throws Exception {
        // All services are built and started first and only then waited on, so they can run at the
        // same time.
        List<Service> running = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Starts each service with flags 0 and start id 1, passing the intent the screen used.
            running.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
        }
        for (Service service : running) {
            // Waits up to 2000 × 10 ms, which is 20 seconds, per service for stopSelf, and moves
            // on even if the service has not stopped.
            for (int i = 0; i < 2000 && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(10);
            }
        }
        // Results posted to the main thread reach the list only once the looper runs, so the list
        // is read after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(ExpandableListView list, int group, int child) {
        // A null convertView makes the adapter build a fresh row, whose diagnostics_content text
        // is read.
        View view = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        return ((TextView) view.findViewById(R.id.diagnostics_content)).getText().toString();
    }

    @Test
    public void showsGroupsResultsApplicationErrorsAndLogs() throws Exception {
        // Logged before the screen opens, so the Logs group shows the message with the exception's
        // message on the next line.
        DevLog.getInstance().error("Sync broke", new Exception("timeout"));
        // Turning GPS off is what yields the "301. GPS is disabled" result checked below.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        DiagnosticsActivity activity = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        runStartedDiagnostics();

        ExpandableListView list = activity.getExpandableListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View view = adapter.getGroupView(i, false, null, list);
            groups.add(((TextView) view.findViewById(R.id.diagnostics_content)).getText().toString());
        }
        // Group 0 is unnumbered; each diagnostic's result code begins with its group number, for
        // example 101 under "1. Network" and 301 under "3. GPS".
        assertEquals(Arrays.asList("Application info", "1. Network", "2. Storage", "3. GPS", "4. Application", "5. Logs"), groups);
        assertTrue(text(list, 0, 0), text(list, 0, 0).endsWith("Server: http://127.0.0.1:1/"));
        assertTrue(text(list, 1, 0), text(list, 1, 0).startsWith("101. Server http://127.0.0.1:1/ is not reachable"));
        // The free space varies from run to run, so only the shape of the line is matched.
        assertTrue(text(list, 2, 0), text(list, 2, 0).matches("200\\. \\d+ MB free, 0 items waiting for upload"));
        assertEquals("301. GPS is disabled", text(list, 3, 0));
        assertEquals("main.view.xml line 1: `nosuch` is not defined\n", text(list, 4, 0));
        assertTrue(text(list, 5, 0), text(list, 5, 0).contains(": Sync broke\ntimeout"));
        // Only groups 1 and 5 are checked to be expanded.
        assertTrue(list.isGroupExpanded(1) && list.isGroupExpanded(5));

        // Without the phone's own settings screen, the network action opens the wireless settings
        shadowOf(app).checkActivities(true);
        // With checkActivities(true), starting an intent that nothing resolves fails, so the
        // wireless settings activity registered here is the only target that can be started.
        ComponentName wireless = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wireless);
        IntentFilter filter = new IntentFilter(Settings.ACTION_WIRELESS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wireless, filter);
        // Child 1 of the network group is its action row; clicking it starts the wireless settings
        // intent.
        adapter.getChildView(1, 1, true, null, list).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Child 1 of the Logs group clears the log: afterwards the group shows "(empty)" and
        // DevLog returns no messages.
        View clear = adapter.getChildView(5, 1, true, null, list);
        clear.performClick();
        assertEquals("(empty)", text(list, 5, 0));
        assertEquals(0, DevLog.getInstance().getMessages(10).size());
    }

    @Test
    public void menuItemsDoTheirActions() throws Exception {
        DiagnosticsActivity activity = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        // The menu is built into a RoboMenu so that clickMenuItem can find the items by id.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(activity));
        // Discards the services the screen started on creation, so the next check sees only those
        // started by the restart.
        startedServices();

        shadowOf(activity).clickMenuItem(R.id.menu_restart_tests);
        // Compared as sets, because the order in which the four diagnostics are started is not
        // fixed.
        assertEquals(new TreeSet<>(Arrays.asList(".diagnostics.ConnectivityDiagnostic", ".diagnostics.GpsDiagnostic",
                ".diagnostics.StorageDiagnostic", ".diagnostics.ApplicationDiagnostic")), new TreeSet<>(startedServices()));

        shadowOf(activity).clickMenuItem(R.id.menu_re_enroll);
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        // Re-enroll goes back to the launcher with the flag that makes it scan again.
        assertTrue(launcher.getBooleanExtra(OptionsMenu.EXTRA_SCAN_ENROLLMENT, false));

        shadowOf(activity).clickMenuItem(R.id.menu_application_info);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is aimed at the app's own package through a package: URI.
        assertEquals("package:com.brinorio.android", details.getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_email_diagnostics);
        // The started activity carries the actual send intent in EXTRA_INTENT, so the send intent
        // is unwrapped from it.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String report = send.getStringExtra(Intent.EXTRA_TEXT);
        // The report has header lines for application, server and account, then a "## " section
        // per group with that group's results.
        assertTrue(report, report.contains("\nApplication: test-app\nServer: http://127.0.0.1:1/\nAccount: test-account\n"));
        assertTrue(report, report.contains("\n## 4. Application\nmain.view.xml line 1: `nosuch` is not defined\n"));

        SQLiteDatabase db = DatabaseHelper.getDatabase(app);
        ContentValues values = new ContentValues();
        values.put("id", "a");
        values.put("type", "person");
        values.put("uid", 1);
        values.put("hash", 0);
        // Puts a row into objects so that clearing the cache has something visible to remove.
        db.insert("objects", null, values);
        shadowOf(activity).clickMenuItem(R.id.menu_clear_cache);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clearing and its toast are posted to the main thread, so the looper is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "objects"));
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        // After the cache is cleared, the sync service, and only the sync service, is started.
        assertEquals(Arrays.asList(".impl.AndroidSyncImplementation"), startedServices());
    }
}
