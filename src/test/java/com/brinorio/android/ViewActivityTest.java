/*
 * Drives ViewActivity under Robolectric along the path a user takes. Each test installs the test
 * app, opens the main view from the intent LauncherActivity starts, and waits with settle until
 * the view instance exists and is no longer busy. The helpers shown, shownTexts and press walk the
 * decor view tree, so tests only see and click widgets that are visible. The widget tests reuse
 * these static helpers, so their visibility rule, layout order and wait bound are shared by all of
 * them. Results are checked through the bound values of the view instance, toasts, dialogs, titles
 * and started intents.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brinorio.android.diagnostics.StorageDiagnostic;
import com.brinorio.data.Item;
import com.brinorio.data.ValidationError;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The test app's views, opened the way the launcher opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {

    /**
     * Reinstalls the default test app before every test; a test that needs other scripts or views
     * calls TestApp.install again, and that call replaces this default.
     */
    @Before
    public void install() throws Exception {
        TestApp.install(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens the view the intent names and waits until it is loaded and idle.
     */
    public static ActivityController<ViewActivity> open(Intent intent) {
        // setup() only takes the activity through create, start and resume; loading the view's
        // scripts continues after that, so settle must run before the controller is handed back.
        ActivityController<ViewActivity> controller = Robolectric.buildActivity(ViewActivity.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    /**
     * The main view, as the launcher of an enrolled device opens it.
     */
    public static ActivityController<ViewActivity> openMain() {
        // The launcher is used only for the intent it starts for an enrolled device; that intent
        // is taken from the shadow and opened like any other view intent.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return open(shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * Runs the main looper until the view's script work is done.
     */
    public static void settle(ViewActivity activity) {
        // The wait is capped at 500 rounds of idle plus a 10 ms sleep, about five seconds. If the
        // view never loads, the loop just ends without failing, and the caller's own assertions
        // report the problem.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Both conditions are needed: before loading, the instance is null; after loading, an
            // action may still be running.
            if (activity.getViewInstance() != null && !activity.isBusy()) {
                break;
            }
            try {
                // The sleep gives work on other threads time to post back to the main looper
                // before the next idle round.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // idle() alone skips delayed posts; moving the clock on by 200 ms also runs posts that
        // were scheduled with a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    /**
     * The views of the given class inside root that the user can see, in layout order.
     */
    public static <T extends View> List<T> shown(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped even if
        // they are VISIBLE themselves.
        if (root.getVisibility() == View.VISIBLE) {
            if (type.isInstance(root)) {
                found.add(type.cast(root));
            }
            // The depth-first pre-order walk (a parent before its children, children in index
            // order) gives the layout order that callers index into.
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    found.addAll(shown(((ViewGroup) root).getChildAt(i), type));
                }
            }
        }
        return found;
    }

    /**
     * Collects the text of every shown TextView, including Buttons and EditTexts, which extend
     * TextView; empty texts are kept, so indexes follow layout order.
     */
    public static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        for (TextView view : shown(activity.getWindow().getDecorView(), TextView.class)) {
            texts.add(view.getText().toString());
            // A text input shows its label as the hint.
            if (view.getHint() != null) {
                texts.add(view.getHint().toString());
            }
        }
        return texts;
    }

    /**
     * Clicks only the first shown button whose text matches the label exactly, including case; a
     * hidden button never matches.
     */
    public static void press(Activity activity, String label) {
        for (Button button : shown(activity.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(label)) {
                button.performClick();
                return;
            }
        }
        // The failure lists every shown text, so a misspelt or hidden label can be spotted from
        // the message.
        throw new AssertionError("No button " + label + " in " + shownTexts(activity));
    }

    @Test
    public void mainViewShowsEveryItemKind() {
        ViewActivity main = openMain().get();
        assertEquals("main", main.getView().getPath());
        List<String> texts = shownTexts(main);
        for (String text : new String[] { "Welcome", "Greeting", "Name", "Email", "Greet", "Open second",
                "Color", "Size", "Extras", "People", "Pick", "Table", "Day", "Moment", "Code", "Photo",
                "Shown photo", "Signature", "Position", "Left", "Right", "Menu", "Row" }) {
            assertTrue(text + " missing from " + texts, texts.contains(text));
        }
        // The flag starts false, so only the text for the off state is shown.
        assertTrue(texts.contains("flag off"));
        assertFalse(texts.contains("flag on"));

        // Values set directly on the view instance are not shown until refreshAll makes the
        // widgets read them again; the title is formatted from name, giving "Main Bob".
        main.getViewInstance().set("flag", true);
        main.getViewInstance().set("name", "Bob");
        main.refreshAll();
        texts = shownTexts(main);
        assertTrue(texts.contains("flag on"));
        assertFalse(texts.contains("flag off"));
        assertEquals("Main Bob", main.getTitle().toString());
    }

    @Test
    public void typingAndValidation() {
        ViewActivity main = openMain().get();
        // In layout order, the first two text inputs are name and then email.
        List<EditText> fields = shown(main.getWindow().getDecorView(), EditText.class);
        EditText name = fields.get(0);
        EditText email = fields.get(1);

        // setText alone pushes the text into the bound variable, with no press needed.
        email.setText("not an email");
        assertEquals("not an email", main.getViewInstance().get("email"));
        // With name empty and email invalid, the required check is the one reported; greeting
        // stays null because the action never ran.
        press(main, "Greet");
        settle(main);
        assertEquals(main.getString(R.string.validation_required), ShadowToast.getTextOfLatestToast());
        assertNull(main.getViewInstance().get("greeting"));

        name.setText("Bob");
        assertEquals("Bob", main.getViewInstance().get("name"));
        // Once name is filled, the email format check is the one that fails.
        press(main, "Greet");
        settle(main);
        assertEquals(new ValidationError(ValidationError.ValidationType.INVALID_EMAIL).getMessage(),
                ShadowToast.getTextOfLatestToast());
        assertNull(main.getViewInstance().get("greeting"));

        // With both fields valid, the action runs and builds greeting from name.
        email.setText("bob@example.com");
        press(main, "Greet");
        settle(main);
        assertEquals("Hello Bob", main.getViewInstance().get("greeting"));
    }

    @Test
    public void buttonLinkDismissAndSave() throws Exception {
        ActivityController<ViewActivity> controller = openMain();
        ViewActivity main = controller.get();
        shown(main.getWindow().getDecorView(), EditText.class).get(0).setText("Bob");
        Item person = (Item) main.getViewInstance().get("person");
        // The person starts out unsaved.
        assertFalse(person.isPersisted());

        // Pressing the link saves the person before the second view opens, which leaves work in
        // the storage queue. The view is started for a result so that its answer returns to main.
        press(main, "Open second");
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(person.isPersisted());
        assertTrue(StorageDiagnostic.getTotalQueueSize(main) > 0);
        // Main is paused, as Android does when another activity covers it.
        controller.pause();

        // The second view reads the same saved person, so its title becomes "Second Bob".
        ViewActivity second = open(opened).get();
        assertEquals("Second Bob", second.getTitle().toString());
        assertTrue(shownTexts(second).contains("Ann"));
        press(second, "Done");
        assertTrue(second.isFinishing());

        // Robolectric does not pass results between separate controllers, so the second view's
        // result code and intent are handed to main by hand.
        shadowOf(main).receiveResult(opened, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        controller.resume();
        settle(main);
        // The return handler of main sets back to "returned".
        assertEquals("returned", main.getViewInstance().get("back"));
        assertNotNull(Env.getStore(main, main.getApplicationInstance().getApplication()).get("person", person.getId()));
    }

    @Test
    public void failingActionShowsErrorAndViewStaysUsable() throws Exception {
        // fail counts its calls in tries and then throws a JavaScript TypeError by reading a
        // property of null.
        TestApp.install(RuntimeEnvironment.getApplication(), "main.js", "var tries = 0;\n",
                "app.js", "function fail() { tries++; null.x; }\n",
                "main.view.xml", "<view title='T'><button label='Fail' on-press='fail'/></view>");
        ViewActivity main = openMain().get();
        press(main, "Fail");
        settle(main);
        // The error appears as a dialog, and the view is not left busy.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isBusy());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // After the dialog is dismissed, the same action runs again. Rhino numbers are doubles, so
        // two calls read back as 2.0.
        press(main, "Fail");
        settle(main);
        assertEquals(2.0, main.getViewInstance().getScope().get("tries", main.getViewInstance().getScope()));
    }

    @Test
    public void updateBeforeLoadIsIgnoredAndViewNeedingNewerLauncherLoadsNothing() throws Exception {
        // A sync's update report reaching a main view that has no view instance is ignored
        Context app = RuntimeEnvironment.getApplication();
        Intent mainView = new Intent(app, ViewActivity.class);
        // init throws, so no view instance is ever created. settle waits for one, so it cannot be
        // used here; the loop below waits for the error dialog instead.
        TestApp.install(app, "main.js", "function init() { null.x; }");
        ViewActivity main = Robolectric.buildActivity(ViewActivity.class, mainView).setup().get();
        for (int i = 0; i < 500 && ShadowDialog.getShownDialogs().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(main.getViewInstance());
        // An update report for a view with no instance returns false and shows no second dialog.
        assertFalse(main.updateApplicationIfChanged(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The application now demands a minimum-version-android that this launcher does not meet.
        TestApp.install(app, "application.xml",
                "<application><name>" + TestApp.NAME + "</name><api>3.0</api><minimum-version-android>99.0</minimum-version-android></application>");
        main = open(mainView).get();
        // The view finishes, sends the user back to LauncherActivity and never inflates its main
        // container.
        assertTrue(main.isFinishing());
        assertEquals(LauncherActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(main.findViewById(R.id.main_container));
    }
}
