/*
 * Plays a file of user steps against the app under Robolectric and prints the screen after each
 * step. run reads the steps, puts a launcher step first, and for each step calls step, then
 * settle, then print; a failing step becomes a "!!" line rather than ending the run. The harness
 * keeps a list of Entry objects as the activity back stack, a map of services by class name, and
 * the pending request to another app in otherApp and otherAppAsker. settle connects three sources
 * of new work to that state: started services, connections held back by the Binding shadow, and
 * activities started through the shadow application. Toasts and the lines list hold output until
 * print writes it out.
 */
package com.brinorio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinorio.android.impl.AndroidSyncImplementation;
import com.brinorio.android.widgets.SignatureView;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the host's part of the README start command, run only when named (mvn -q test
 * -Dtest=StartApp -Dsteps=FILE). It starts the app as Android does, from the manifest's launcher
 * activity, under Robolectric, plays the user's steps from FILE and prints the screen after each.
 * As the device, it keeps the activity stack, runs the services the app starts, hands results
 * back and idles the main looper until background work (sync service, view scripts, network) is
 * done. Other apps (barcode scanner, camera, phone, mail) are not there: what they are asked is
 * printed, a scan or photo step answers, and the next step returns from one asked without a result.
 * The app's log goes to target/start-app.log. Steps, one a line:
 * <pre>
 * scan TEXT | scan @FILE   the scanner hands back TEXT, or the last "Enrollment code: " in FILE
 * photo FILE               the camera writes FILE to the requested output and answers OK
 * sign                     draws one stroke on the shown signature pad
 * gps LAT LON              the GPS hands the app a fix at LAT, LON
 * type LABEL = TEXT        types TEXT into the input labelled LABEL
 * pick LABEL = TEXT        chooses TEXT in the dropdown labelled LABEL
 * press TEXT               taps the button, check box, radio button, list row or group heading showing TEXT (the dialog's first)
 * menu TITLE               picks the options menu item
 * back                     presses Back
 * open URI                 starts what handles the URI, as a link tapped elsewhere does
 * wait SECONDS             idles, while another program (a console client on 3015) talks to the app
 * launcher                 closes the app's screens and starts the launcher, as its icon does
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { StartApp.Binding.class, StartApp.Toasts.class })
public class StartApp {

    /** As on Android, bindService connects once the service runs: settle connects it to the harness's one. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binding extends ShadowContextImpl {
        /**
         * Static so that binds from every context share one map; it is keyed by connection, so
         * binding the same connection again replaces its intent.
         */
        static final Map<ServiceConnection, Intent> waiting = new HashMap<>();

        @Implementation
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            // Answers true at once without connecting; settle connects the binding once a service
            // of that class is running.
            waiting.put(connection, service);
            return true;
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            // Drops a binding that is still waiting; a connection that was already made gets no
            // disconnect call here.
            waiting.remove(connection);
        }
    }

    /** Keeps the text of every toast as it is shown. */
    @Implements(android.widget.Toast.class)
    public static class Toasts extends ShadowToast {
        /**
         * Static, shared across all toasts, and cleared by print after each step's output.
         */
        static final List<String> shown = new ArrayList<>();

        @Implementation
        protected void show() {
            super.show();
            // Reads the text only after super.show, which is what makes this toast the latest one.
            shown.add(getTextOfLatestToast());
        }
    }

    /** An activity on the stack; asker is the activity waiting for its result. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        /**
         * Null when the activity was started without a request for a result.
         */
        Activity asker;
        /**
         * Passed back with the result so the asker can match it to its request.
         */
        Intent intent;
        /**
         * Cleared by open when something covers the entry, and set again by returnTo when it comes
         * back.
         */
        boolean resumed = true;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // Output collected for the current step, written and cleared by print.
    private final List<String> lines = new ArrayList<>();
    /** What another app was asked for, and who waits for its result. */
    private Intent otherApp;
    // Null when the request came from an open step, which has no asker.
    private Activity otherAppAsker;
    // A single counter shared by all services, so start ids keep increasing across them.
    private int startId;

    @Test
    public void run() throws Exception {
        // Without -Dsteps, the default text is read as a path, and the read fails.
        List<String> steps = new ArrayList<>(Files.readAllLines(Paths.get(System.getProperty("steps", "give -Dsteps=FILE"))));
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/start-app.log"), true);
        // Robolectric prints each broadcast to stderr, so stderr goes to the log file too and
        // leaves stdout for the screens.
        System.setErr(ShadowLog.stream); // Robolectric prints each broadcast there
        // Grants every permission the manifest requests, so permission checks pass without any
        // prompts.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.setupContentProvider(TestApp.MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The first step is always launcher, so the script begins with the app started as its icon
        // starts it.
        steps.add(0, "launcher");
        for (String step : steps) {
            // Blank lines and lines starting with # are skipped, and their screens are not
            // printed.
            if (step.trim().isEmpty() || step.trim().startsWith("#")) continue;
            try {
                step(step.trim());
            } catch (Exception | AssertionError e) {
                // Both exceptions and failed assertions are recorded; settle and print still run
                // for that step.
                lines.add("!! " + e);
            }
            settle();
            print(step.trim());
        }
        // close finishes every activity without starting the launcher, and then every service is
        // destroyed.
        step("close");
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
    }

    private void step(String step) throws Exception {
        // For "type Name = Ann", the word is "type" and arg is "Name = Ann".
        String word = step.split(" ")[0];
        String arg = step.substring(word.length()).trim();
        // A paused top with no pending request means another app was asked without a result; the
        // step treats that app as closed and resumes the top with RESULT_CANCELED.
        if (!stack.isEmpty() && !top().resumed && otherApp == null) returnTo(null, null, Activity.RESULT_CANCELED, null);
        Activity top = stack.isEmpty() ? null : top().controller.get();
        // Splits at the first '=': "Name = Ann" gives label "Name" and text "Ann". Without '=',
        // label is empty and text is the whole arg.
        String label = arg.substring(0, Math.max(0, arg.indexOf('='))).trim(), text = arg.substring(arg.indexOf('=') + 1).trim();
        // scan and photo apply only while another app owes a result; otherwise they fall through
        // to the last branch.
        if (word.equals("scan") && otherApp != null) {
            // For @FILE, each "Enrollment code: " match replaces arg, so the last one wins. Plain
            // text is matched against an empty string, so arg stays unchanged.
            Matcher code = Pattern.compile("Enrollment code: (\\S+#\\w+)").matcher(arg.startsWith("@")
                    ? new String(Files.readAllBytes(Paths.get(arg.substring(1))), "UTF-8") : "");
            while (code.find()) arg = code.group(1);
            if (step.startsWith("scan @")) lines.add("(hands back " + arg + ")");
            answer(new Intent().putExtra("SCAN_RESULT", arg));
        } else if (word.equals("photo") && otherApp != null) {
            // The camera request names its output file as a Uri; the given file is copied to that
            // path.
            Uri output = otherApp.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Files.copy(Paths.get(arg), Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
            answer(new Intent());
        } else if (word.equals("sign")) {
            View pad = ViewActivityTest.shown(top.findViewById(android.R.id.content), SignatureView.class).get(0);
            // One stroke made of down, move and up, 20 ms apart, through x = 20, 80, 140 and y =
            // 40, 70, 40.
            long now = SystemClock.uptimeMillis();
            int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
            for (int i = 0; i < 3; i++) pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, actions[i], 20 + 60 * i, 40 + 30 * (i % 2), 0));
        } else if (word.equals("gps")) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            String[] at = arg.split(" +");
            fix.setLatitude(Double.parseDouble(at[0]));
            fix.setLongitude(Double.parseDouble(at[1]));
            // The fix gets a 5 m accuracy and the current time.
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        } else if (word.equals("type")) {
            find(EditText.class, label).setText(text);
        } else if (word.equals("pick")) {
            // Starts at the label's text and climbs the parents until one contains a Spinner; the
            // first Spinner inside it is used.
            View view = find(TextView.class, label);
            while (ViewActivityTest.shown(view, Spinner.class).isEmpty()) view = (View) view.getParent();
            Spinner spinner = ViewActivityTest.shown(view, Spinner.class).get(0);
            for (int i = 0; i < spinner.getCount(); i++) {
                // Items are compared by their string form; the first one equal to the text is
                // selected.
                if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                    spinner.setSelection(i);
                    return;
                }
            }
            throw new IllegalArgumentException("No entry " + text);
        } else if (word.equals("press")) {
            // Views in the dialog come first, so a dialog's matching text wins over one on the
            // screen.
            for (TextView shown : shown(TextView.class)) {
                if (!arg.equals(String.valueOf(shown.getText()))) continue;
                // Climbs from the matching text to the first ancestor that is clickable or a
                // CompoundButton, or to a row of an AdapterView, stopping below the root.
                for (View view = shown; view.getParent() instanceof View; view = (View) view.getParent()) {
                    if (view.hasOnClickListeners() || view instanceof CompoundButton) {
                        view.performClick();
                        return;
                    } else if (view.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) view.getParent();
                        int position = list.getPositionForView(view);
                        // A list row is tapped through the list, with its position and id, because
                        // the row itself has no click listener.
                        list.performItemClick(view, position, list.getItemIdAtPosition(position));
                        return;
                    }
                }
            }
            // Also reached when the text is shown but nothing it sits in can be tapped.
            throw new IllegalArgumentException("No button, row or heading " + arg);
        } else if (word.equals("menu")) {
            // The menu is rebuilt at every step, so it reflects what the top activity offers now.
            RoboMenu menu = new RoboMenu(top);
            top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            for (int i = 0; i < menu.size(); i++) {
                if (String.valueOf(menu.getItem(i).getTitle()).equals(arg)) {
                    shadowOf(top).clickMenuItem(menu.getItem(i).getItemId());
                    return;
                }
            }
            throw new IllegalArgumentException("No menu item " + arg);
        } else if (word.equals("back")) {
            // Back only asks the activity to finish itself; settle notices isFinishing and pops
            // the entry.
            top.onBackPressed();
        } else if (word.equals("open")) {
            // Request code -1 means no result is wanted, so nothing waits for an answer.
            open(new IntentForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)), -1), null);
        } else if (word.equals("wait")) {
            // Each pass moves the looper's clock 20 ms and sleeps 20 ms, so "wait 1.5" idles for
            // about 1500 ms of both clock and real time.
            for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000); System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } else if (word.equals("launcher") || word.equals("close")) {
            while (!stack.isEmpty()) finish(top());
            otherApp = null;
            if (word.equals("launcher")) {
                // Starts whatever the manifest names as the launch intent, with no asker.
                open(new IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1), null);
            }
        } else {
            // scan or photo with no pending request, or a word that no branch handles.
            throw new IllegalArgumentException(word.equals("scan") || word.equals("photo") ? "No app asked for it" : "Unknown step");
        }
    }

    /** The other app that was asked for a result answers OK. */
    private void answer(Intent result) {
        Intent request = otherApp;
        // Cleared before returnTo, so the request is no longer pending once it has been answered.
        otherApp = null;
        returnTo(otherAppAsker, request, Activity.RESULT_OK, result);
    }

    private Entry top() {
        // Fails on an empty stack; callers check isEmpty first.
        return stack.get(stack.size() - 1);
    }

    /** Starts one of the app's activities on top, or notes what another app is asked. */
    @SuppressWarnings("unchecked")
    private void open(IntentForResult start, Activity asker) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(start.intent, 0);
        // Only activities of this package are built; anything else is treated as another app.
        boolean ours = info != null && info.activityInfo.packageName.equals(app.getPackageName());
        // The top is paused and stopped even when another app is asked, since that app covers it.
        if (!stack.isEmpty() && top().resumed) {
            top().controller.pause().stop();
            top().resumed = false;
        }
        if (!ours) {
            lines.add("(another app is asked: " + start.intent + ")");
            // Only a request for a result leaves something pending; otherwise the next step
            // resumes the top.
            if (start.requestCode >= 0) {
                otherApp = start.intent;
                otherAppAsker = asker;
            }
            return;
        }
        Entry entry = new Entry();
        // The asker is kept only when a result was requested, so finish returns a result only to
        // those.
        entry.asker = start.requestCode >= 0 ? asker : null;
        entry.intent = start.intent;
        // setup runs create, start, postCreate and resume, so the new entry starts out resumed.
        entry.controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), start.intent).setup();
        stack.add(entry);
    }

    /** Ends the activity; the one below comes back, with the result if it asked for one. */
    private void finish(Entry entry) {
        // Worked out before the removal, because top() changes once the entry is gone.
        boolean top = entry == top();
        if (entry.resumed) entry.controller.pause().stop();
        stack.remove(entry);
        Activity activity = entry.controller.get();
        // Finishing the top brings the one below back; an entry below the top that was asked for a
        // result still delivers it.
        if (top || entry.asker != null) {
            returnTo(entry.asker, entry.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        entry.controller.destroy();
    }

    private void returnTo(Activity asker, Intent request, int resultCode, Intent result) {
        // Only a paused top is restarted and resumed; a resumed or missing top just lets the
        // result through.
        Entry top = stack.isEmpty() || top().resumed ? null : top();
        if (top != null) top.controller.restart();
        // The result arrives after restart and before resume, and an asker that is already
        // destroyed gets nothing.
        if (asker != null && !asker.isDestroyed()) shadowOf(asker).receiveResult(request, resultCode, result);
        if (top != null) {
            top.controller.resume();
            top.resumed = true;
        }
    }

    /** Idles the main looper, starting the activities and services asked for, until all is done. */
    @SuppressWarnings("unchecked")
    private void settle() throws Exception {
        // Caps each settle at 60 seconds of real time.
        long end = System.currentTimeMillis() + 60000;
        // Ends after 10 rounds in a row with no new work; any work sets quiet to -1, so the loop's
        // increment brings it back to 0.
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; quiet++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Each service class is built once and reused; every start goes to the same instance
            // with the next start id.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; quiet = -1) {
                String name = service.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), service).create());
                }
                services.get(name).withIntent(service).startCommand(0, ++startId);
            }
            // Iterates over a copy so entries can be removed; binds for services that are not yet
            // running stay and are retried next round.
            for (Map.Entry<ServiceConnection, Intent> bind : new ArrayList<>(Binding.waiting.entrySet())) {
                ServiceController<? extends Service> service = services.get(bind.getValue().getComponent().getClassName());
                if (service != null) {
                    Binding.waiting.remove(bind.getKey());
                    bind.getKey().onServiceConnected(bind.getValue().getComponent(), service.get().onBind(bind.getValue()));
                }
            }
            List<IntentForResult> started = new ArrayList<>();
            for (IntentForResult start; (start = shadowOf(app).getNextStartedActivityForResult()) != null; quiet = -1) {
                // Each start is put at the front, so they are opened in reverse of the order the
                // shadow hands them out.
                started.add(0, start);
            }
            shadowOf(app).clearNextStartedActivities();
            // The asker is whichever activity is on top at that moment, and each open may change
            // that.
            for (IntentForResult start : started) open(start, stack.isEmpty() ? null : top().controller.get());
            // Iterates over a copy because finish removes entries.
            for (Entry entry : new ArrayList<>(stack)) {
                if (entry.controller.get().isFinishing()) {
                    finish(entry);
                    quiet = -1;
                }
            }
            Activity top = stack.isEmpty() ? null : top().controller.get();
            // Busy while a sync is running, or while the top is a ViewActivity that reports itself
            // busy.
            boolean busy = AndroidSyncImplementation.getState().isBusy() || top instanceof ViewActivity && ((ViewActivity) top).isBusy();
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                // Any other non-daemon thread that is RUNNABLE or BLOCKED counts as busy, except
                // one waiting in ServerSocket.accept, which would otherwise keep settle busy until
                // the cap.
                busy |= thread.getKey() != Thread.currentThread() && !thread.getKey().isDaemon()
                        && (thread.getKey().getState() == Thread.State.RUNNABLE || thread.getKey().getState() == Thread.State.BLOCKED)
                        && !Arrays.toString(thread.getValue()).contains("java.net.ServerSocket.accept("); // waits for a connection
            }
            quiet = busy ? -1 : quiet;
            Thread.sleep(20);
        }
        // Records a note when the cap ended the loop, so the printed screen may be incomplete.
        if (System.currentTimeMillis() >= end) lines.add("(still busy after 60 s)");
    }

    private void print(String step) {
        System.out.println("\n> " + step);
        if (stack.isEmpty()) {
            lines.add("(no screen: the app is closed)");
        } else {
            Activity activity = top().controller.get();
            lines.add("== " + activity.getTitle() + " == (" + activity.getClass().getSimpleName() + ")");
            describe(activity.findViewById(android.R.id.content));
        }
        // A dialog that is showing is printed after the screen, under a "[dialog]" marker.
        if (dialog() != null) {
            lines.add("[dialog]");
            describe(dialog().getWindow().getDecorView());
        }
        for (String toast : Toasts.shown) lines.add("[toast] " + toast);
        Toasts.shown.clear();
        if (otherApp != null) lines.add("[waiting for another app: " + otherApp.getAction() + "]");
        // Lines that contain line breaks get their continuation lines indented further.
        for (String line : lines) System.out.println("  " + line.replace("\n", "\n    "));
        lines.clear();
    }

    /** A line for each visible text, input and button; a horizontal row of texts as one line. */
    private void describe(View view) {
        // Used only by the horizontal-row case, but computed for every view.
        List<TextView> texts = ViewActivityTest.shown(view, TextView.class);
        // EditText, CompoundButton and Button are all TextViews, so they must be tested before the
        // plain TextView case.
        if (view instanceof EditText) {
            lines.add("[input] " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
        } else if (view instanceof CompoundButton) {
            lines.add((((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText());
        } else if (view instanceof Button) {
            lines.add("[button] " + ((Button) view).getText());
        } else if (view instanceof TextView) {
            if (((TextView) view).getText().length() > 0) lines.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && ((ImageView) view).getDrawable().getIntrinsicWidth() > 0) {
            lines.add("[image " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight() + "]");
        } else if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL
                && texts.size() > 1 && ViewActivityTest.shown(view, Button.class).isEmpty()) {
            StringBuilder row = new StringBuilder();
            for (TextView text : texts) row.append(row.length() > 0 ? " | " : "").append(text.getText());
            lines.add(row.toString());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) describe(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the latest dialog only while it is still showing, so a dismissed dialog is
        // ignored.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The views of that type shown, in the shown dialog first. */
    private <T extends View> List<T> shown(Class<T> type) {
        List<T> views = new ArrayList<>();
        if (dialog() != null) views.addAll(ViewActivityTest.shown(dialog().getWindow().getDecorView(), type));
        // Needs a non-empty stack, because top() fails otherwise.
        views.addAll(ViewActivityTest.shown(top().controller.get().findViewById(android.R.id.content), type));
        return views;
    }

    /** The input (by hint) or text (by text) shown with that label, in the shown dialog first. */
    private <T extends TextView> T find(Class<T> type, String label) {
        for (T view : shown(type)) {
            // Inputs are matched by hint and other texts by their text, using the first match with
            // dialogs first.
            if (label.equals(String.valueOf(type == EditText.class ? view.getHint() : view.getText()))) return view;
        }
        throw new IllegalArgumentException("No " + type.getSimpleName() + " " + label);
    }
}
