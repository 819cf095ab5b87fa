/*
 * Checks how the launcher handles a scanned text; the scan helper is also used by EnrollmentTest.
 * The launcher starts the scanner as soon as it is set up, and the test feeds back the scanner's
 * result as an activity result.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * A new launcher, which starts the scanner, handed the text as the scanner's result.
     */
    public static LauncherActivity scan(String text) {
        // On setup, the launcher starts the scan activity at once; the next assertion relies on
        // that.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent scan = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Delivers the scanned text under SCAN_RESULT, with RESULT_OK, as a reply to the very
        // intent the launcher started.
        shadowOf(launcher).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        return launcher;
    }

    @Test
    public void unenrolledOrReEnrollScans() throws Exception {
        // A scanned text that is no enrollment code leaves the device unenrolled.
        LauncherActivity launcher = scan("hello");
        assertEquals("This is not an enrollment barcode", ShadowToast.getTextOfLatestToast());
        assertFalse(Env.isEnrolled(launcher));

        // Even with a package installed, opening the launcher with EXTRA_SCAN_ENROLLMENT makes it
        // start the scanner again.
        TestApp.install(RuntimeEnvironment.getApplication());
        Intent reEnroll = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra(OptionsMenu.EXTRA_SCAN_ENROLLMENT, true);
        launcher = Robolectric.buildActivity(LauncherActivity.class, reEnroll).setup().get();
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(launcher).getNextStartedActivity().getAction());
    }
}
