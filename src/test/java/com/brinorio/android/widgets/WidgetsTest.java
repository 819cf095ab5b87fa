/*
 * Uses the choice, list and capture widgets of the test app's main view by clicks, selections,
 * touch events and returned activity results, then reads the bound values back from the view
 * instance. PEOPLE_JS seeds two saved people so that the object list, object table and pick
 * spinner have rows. The capture test follows photos and signatures into AttachmentQueue and its
 * attachment_queue table. The last test builds a small view to check label placement, nested
 * results and a required capture.
 */
package com.brinorio.android.widgets;

import static com.brinorio.android.ViewActivityTest.openMain;
import static com.brinorio.android.ViewActivityTest.press;
import static com.brinorio.android.ViewActivityTest.settle;
import static com.brinorio.android.ViewActivityTest.shown;
import static com.brinorio.android.ViewActivityTest.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinorio.UUID;
import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.TestApp;
import com.brinorio.android.ViewActivity;
import com.brinorio.data.DatabaseHelper;
import com.brinorio.data.Item;
import com.brinorio.data.Location;
import com.brinorio.rhino.ui.ViewInstance;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The choice, list and capture widgets of the test app's main view, used the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * init saves Ann as view.person, saves Bob, and binds people to a query over all people, so
     * every list shows both names.
     */
    private static final String PEOPLE_JS = "function init() { view.person = DB.person.create({name: 'Ann'});"
            + " view.person.save(); DB.person.create({name: 'Bob'}).save(); view.people = DB.person.all(); }";

    /**
     * Returns the first shown TextView whose text matches exactly, so where a name appears twice,
     * layout order decides which one is found.
     */
    private static TextView text(ViewActivity activity, String text) {
        for (TextView view : shown(activity.getWindow().getDecorView(), TextView.class)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("No text " + text + " in " + shownTexts(activity));
    }

    /**
     * Runs the people query again and returns the person with that name; the test compares by
     * item, not by text.
     */
    private static Item person(ViewInstance scope, String name) {
        for (Item person : ((com.brinorio.data.Query) scope.get("people")).execute()) {
            if (person.get("name").equals(name)) {
                return person;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void choicesAndListsSetBoundValues() throws Exception {
        TestApp.install(RuntimeEnvironment.getApplication(), "main.js", PEOPLE_JS);
        ViewActivity main = openMain().get();
        ViewInstance scope = main.getViewInstance();
        // In layout order, the first spinner is color and the second is pick.
        Spinner color = shown(main.getWindow().getDecorView(), Spinner.class).get(0);
        Spinner pick = shown(main.getWindow().getDecorView(), Spinner.class).get(1);

        // Selecting position 2 of color binds "blue"; clicking Large binds size 2; checking Sugar
        // adds 2 to the extras set.
        color.setSelection(2);
        ((RadioButton) text(main, "Large")).performClick();
        ((CheckBox) text(main, "Sugar")).performClick();
        // The object list comes before the object table, which shows the same names.
        ((View) text(main, "Bob").getParent()).performClick();
        // settle lets the selection listeners and the row click finish before the bound values are
        // read.
        settle(main);
        assertEquals("blue", scope.get("color"));
        assertEquals(2, scope.get("size"));
        assertEquals(new HashSet<Object>(Arrays.asList(2)), scope.get("extras"));
        assertEquals(person(scope, "Bob"), scope.get("chosen"));
        // The list row and the pick spinner share the chosen binding, so clicking Bob's row also
        // moves the spinner to Bob.
        assertEquals("Bob", pick.getSelectedItem());
        assertTrue(((View) text(main, "Bob").getParent()).isActivated());

        // Ann is found by her text, so the test does not depend on the order in which the spinner
        // lists people.
        for (int i = 0; i < pick.getCount(); i++) {
            if ("Ann".equals(pick.getItemAtPosition(i))) {
                pick.setSelection(i);
            }
        }
        settle(main);
        assertEquals(person(scope, "Ann"), scope.get("chosen"));
        // Only the row of the current choice stays activated; choosing Ann clears Bob's row.
        assertTrue(((View) text(main, "Ann").getParent()).isActivated());
        assertFalse(((View) text(main, "Bob").getParent()).isActivated());
        // Bob's rows in the object list and the object table
        assertEquals(2, Collections.frequency(shownTexts(main), "Bob"));
    }

    @Test
    public void captureResultsSetBoundValues() throws Exception {
        TestApp.install(RuntimeEnvironment.getApplication());
        // The camera capture needs a MediaStore provider, and the location capture needs the fine
        // location permission, so both are set up before the view opens.
        Robolectric.setupContentProvider(TestApp.MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ViewActivity main = openMain().get();
        ViewInstance scope = main.getViewInstance();

        // The scan starts the scanner intent for a result; the SCAN_RESULT extra of the reply
        // becomes code.
        press(main, "Scan");
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ABC-123"));
        assertEquals("ABC-123", scope.get("code"));

        // A cancelled capture leaves no value and no file behind.
        press(main, "Take photo");
        Intent cancelled = shadowOf(main).getNextStartedActivityForResult().intent;
        // One byte is written at the output path, so the test can see the file removed when the
        // capture is cancelled.
        File unused = new File(((Uri) cancelled.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileUtils.writeByteArrayToFile(unused, new byte[] { 1 });
        shadowOf(main).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertNull(scope.get("photo"));
        assertFalse(unused.exists());

        press(main, "Take photo");
        // The camera intent carries EXTRA_OUTPUT. After RESULT_OK, the file at that path is queued
        // under the UUID bound to photo.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileUtils.writeByteArrayToFile(photo, new byte[] { 1, 2, 3 });
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        AttachmentQueue queue = new AttachmentQueue(main);
        assertEquals(photo, queue.getFile((UUID) scope.get("photo")));

        // The fix is simulated on the shadow LocationManager after the press, and settle lets it
        // reach the binding: latitude -33.9, longitude 18.4, accuracy 5.
        press(main, "Capture location");
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.9);
        fix.setLongitude(18.4);
        fix.setAccuracy(5);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle(main);
        assertEquals(new Location(-33.9, 18.4, 0, 5), scope.get("position"));

        SignatureView pad = shown(main.getWindow().getDecorView(), SignatureView.class).get(0);
        // Down at (10,10), move to (50,40) and up at (90,20) give the path "M10.0 10.0 L50.0 40.0
        // L90.0 20.0": a move to the first point, then a line to each later one.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
        press(main, "Save signature");
        UUID signature = (UUID) scope.get("signature");
        String svg = FileUtils.readFileToString(queue.getFile(signature), "UTF-8");
        assertTrue(svg, svg.contains("<svg") && svg.contains("d=\"M10.0 10.0 L50.0 40.0 L90.0 20.0\""));

        // Only the kept photo and the signature are queued; the cancelled photo adds nothing.
        assertEquals(2, queue.getSize());
        // The signature's queue row records the SVG content type.
        Cursor types = DatabaseHelper.getDatabase(main).rawQuery(
                "SELECT content_type FROM attachment_queue WHERE id = ?", new String[] { signature.toString() });
        assertTrue(types.moveToFirst());
        assertEquals("image/svg+xml", types.getString(0));
        types.close();

        settle(main);
        // The location shows with six decimals and its accuracy in metres, and the photo
        // placeholder is gone once a photo is bound.
        assertTrue(shownTexts(main).containsAll(Arrays.asList("ABC-123", "-33.900000, 18.400000 (5 m)",
                "Signature saved")));
        assertFalse(shownTexts(main).contains("No photo"));
    }

    @Test
    public void nestedResultsLabelStyleAndRequiredCapture() throws Exception {
        // A minimal view: the labels_left style, a scan nested in columns, and a required
        // signature capture.
        TestApp.install(RuntimeEnvironment.getApplication(), "main.js", "", "main.view.xml",
                "<view title='Nested' style='labels_left'><var name='code' type='text'/>"
                        + "<var name='signature' type='signature'/><info label='Left' value='beside'/>"
                        + "<columns><column><scan-barcode label='Code' bind='code'/></column></columns>"
                        + "<capture-signature label='Sign' bind='signature' required='true'/>"
                        + "<button label='Go' on-press='go'/></view>");
        ViewActivity main = openMain().get();
        // With labels_left, the label and value sit side by side in a horizontal LinearLayout.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) text(main, "Left").getParent()).getOrientation());

        // A scan nested inside columns still delivers its result to the bound variable.
        press(main, "Scan");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "X1"));
        assertEquals("X1", main.getViewInstance().get("code"));

        // Go fails while the required signature is empty, with a message of its own for that
        // capture rather than the generic required text.
        press(main, "Go");
        assertEquals("A signature is required", ShadowToast.getTextOfLatestToast());
    }
}
