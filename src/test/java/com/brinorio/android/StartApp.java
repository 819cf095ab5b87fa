package com.brinorio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinorio.android.impl.AndroidSyncImplementation;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the host's part of the README start command, run only when named (mvn -q test
 * -Dtest=StartApp -Dsteps=FILE). It starts the app as Android does, from the manifest's launcher
 * activity, under Robolectric, plays the user's steps from FILE and prints the screen after each.
 * As the device, it keeps the activity stack, runs the services the app starts, hands results
 * back and idles the main looper until background work (sync service, view scripts, network) is
 * done. Other apps (barcode scanner, camera, mail) are not there: what they are asked is printed,
 * and a scan step answers. The app's log goes to target/start-app.log. Steps, one a line:
 * <pre>
 * scan TEXT | scan @FILE   the scanner hands back TEXT, or the last "Enrollment code: " in FILE
 * type LABEL = TEXT        types TEXT into the input labelled LABEL
 * press LABEL              presses the button (the shown dialog's first)
 * menu TITLE               picks the options menu item
 * back                     presses Back
 * launcher                 closes the app's screens and starts the launcher, as its icon does
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** An activity on the stack; asker is the activity waiting for its result. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity asker;
        Intent intent;
        boolean resumed = true;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<String> lines = new ArrayList<>();
    /** What another app was asked for, and who waits for its result. */
    private Intent otherApp;
    private Activity otherAppAsker;
    private int toasts;
    private int startId;

    @Test
    public void run() throws Exception {
        List<String> steps = new ArrayList<>(Files.readAllLines(Paths.get(System.getProperty("steps", "give -Dsteps=FILE"))));
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/start-app.log"), true);
        System.setErr(ShadowLog.stream); // Robolectric prints each broadcast there
        steps.add(0, "launcher");
        for (String step : steps) {
            if (step.trim().isEmpty() || step.trim().startsWith("#")) continue;
            try {
                step(step.trim());
            } catch (Exception | AssertionError e) {
                lines.add("!! " + e);
            }
            settle();
            print(step.trim());
        }
        step("close");
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
    }

    private void step(String step) throws Exception {
        String word = step.split(" ")[0];
        String arg = step.substring(word.length()).trim();
        Activity top = stack.isEmpty() ? null : top().controller.get();
        if (word.equals("scan") && otherApp != null) {
            Matcher code = Pattern.compile("Enrollment code: (\\S+#\\w+)").matcher(arg.startsWith("@")
                    ? new String(Files.readAllBytes(Paths.get(arg.substring(1))), "UTF-8") : "");
            while (code.find()) arg = code.group(1);
            if (step.startsWith("scan @")) lines.add("(hands back " + arg + ")");
            Intent request = otherApp;
            otherApp = null;
            returnTo(otherAppAsker, request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", arg));
        } else if (word.equals("type")) {
            find(EditText.class, arg.substring(0, arg.indexOf('=')).trim()).setText(arg.substring(arg.indexOf('=') + 1).trim());
        } else if (word.equals("press")) {
            find(Button.class, arg).performClick();
        } else if (word.equals("menu")) {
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
            top.onBackPressed();
        } else if (word.equals("launcher") || word.equals("close")) {
            while (!stack.isEmpty()) finish(top());
            otherApp = null;
            if (word.equals("launcher")) {
                open(new IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1), null);
            }
        } else {
            throw new IllegalArgumentException(word.equals("scan") ? "No app asked for a scan" : "Unknown step");
        }
    }

    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    /** Starts one of the app's activities on top, or notes what another app is asked. */
    @SuppressWarnings("unchecked")
    private void open(IntentForResult start, Activity asker) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(start.intent, 0);
        boolean ours = info != null && info.activityInfo.packageName.equals(app.getPackageName());
        if (!stack.isEmpty() && top().resumed && (ours || start.requestCode >= 0)) {
            top().controller.pause().stop();
            top().resumed = false;
        }
        if (!ours) {
            lines.add("(another app is asked: " + start.intent + ")");
            if (start.requestCode >= 0) {
                otherApp = start.intent;
                otherAppAsker = asker;
            }
            return;
        }
        Entry entry = new Entry();
        entry.asker = start.requestCode >= 0 ? asker : null;
        entry.intent = start.intent;
        entry.controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), start.intent).setup();
        stack.add(entry);
    }

    /** Ends the activity; the one below comes back, with the result if it asked for one. */
    private void finish(Entry entry) {
        boolean top = entry == top();
        if (entry.resumed) entry.controller.pause().stop();
        stack.remove(entry);
        Activity activity = entry.controller.get();
        if (top || entry.asker != null) {
            returnTo(entry.asker, entry.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        entry.controller.destroy();
    }

    private void returnTo(Activity asker, Intent request, int resultCode, Intent result) {
        Entry top = stack.isEmpty() || top().resumed ? null : top();
        if (top != null) top.controller.restart();
        if (asker != null && !asker.isDestroyed()) shadowOf(asker).receiveResult(request, resultCode, result);
        if (top != null) {
            top.controller.resume();
            top.resumed = true;
        }
    }

    /** Idles the main looper, starting the activities and services asked for, until all is done. */
    @SuppressWarnings("unchecked")
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; quiet++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; quiet = -1) {
                String name = service.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), service).create());
                }
                services.get(name).withIntent(service).startCommand(0, ++startId);
            }
            List<IntentForResult> started = new ArrayList<>();
            for (IntentForResult start; (start = shadowOf(app).getNextStartedActivityForResult()) != null; quiet = -1) {
                started.add(0, start);
            }
            shadowOf(app).clearNextStartedActivities();
            for (IntentForResult start : started) open(start, stack.isEmpty() ? null : top().controller.get());
            for (Entry entry : new ArrayList<>(stack)) {
                if (entry.controller.get().isFinishing()) {
                    finish(entry);
                    quiet = -1;
                }
            }
            Activity top = stack.isEmpty() ? null : top().controller.get();
            boolean busy = AndroidSyncImplementation.getState().isBusy() || top instanceof ViewActivity && ((ViewActivity) top).isBusy();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= thread != Thread.currentThread() && !thread.isDaemon()
                        && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED);
            }
            quiet = busy ? -1 : quiet;
            Thread.sleep(20);
        }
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
        if (dialog() != null) {
            lines.add("[dialog]");
            describe(dialog().getWindow().getDecorView());
        }
        if (ShadowToast.shownToastCount() > toasts) lines.add("[toast] " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        if (otherApp != null) lines.add("[waiting for another app: " + otherApp.getAction() + "]");
        for (String line : lines) System.out.println("  " + line.replace("\n", "\n    "));
        lines.clear();
    }

    /** A line for each visible text, input and button; a horizontal row of texts as one line. */
    private void describe(View view) {
        List<TextView> texts = ViewActivityTest.shown(view, TextView.class);
        if (view instanceof EditText) {
            lines.add("[input] " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
        } else if (view instanceof CompoundButton) {
            lines.add((((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText());
        } else if (view instanceof Button) {
            lines.add("[button] " + ((Button) view).getText());
        } else if (view instanceof TextView) {
            if (((TextView) view).getText().length() > 0) lines.add(((TextView) view).getText().toString());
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
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The input (by hint) or button (by text) shown with that label, in the shown dialog first. */
    private <T extends TextView> T find(Class<T> type, String label) {
        List<T> views = new ArrayList<>();
        if (dialog() != null) views.addAll(ViewActivityTest.shown(dialog().getWindow().getDecorView(), type));
        views.addAll(ViewActivityTest.shown(top().controller.get().findViewById(android.R.id.content), type));
        for (T view : views) {
            if (label.equals(String.valueOf(type == EditText.class ? view.getHint() : view.getText()))) return view;
        }
        throw new IllegalArgumentException("No " + type.getSimpleName() + " " + label);
    }
}
