/*
 * Runs enrollment end to end against a stub backend serving from a temporary folder. A code whose
 * part after the last '#' is replaced fails and leaves the device unenrolled; the real code
 * enrolls, a sync is driven, and the launcher starts the main view and finishes itself. The
 * finally block stops the server and calls SyncTest.freshProcess again, even when an assertion
 * fails.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Idles the main looper while the launcher asks the backend for credentials.
     */
    private static void waitForEnrollment(LauncherActivity launcher) throws InterruptedException {
        // Loops while the enrolling text is shown, up to 1000 × 10 ms, which is 10 seconds, idling
        // the looper so the launcher can handle the backend's answer.
        String enrolling = launcher.getString(R.string.launcher_enrolling);
        for (int i = 0; i < 1000 && ViewActivityTest.shownTexts(launcher).contains(enrolling); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void scannedCodeEnrollsSyncsAndOpensTheMainView() throws Exception {
        SyncTest.freshProcess();
        BackendServer server = SyncTest.serve(folder.newFolder());
        try {
            String code = server.getEnrollmentCode();
            // Keeps everything up to and including the last '#' and replaces the rest, so "X#abc"
            // becomes "X#0000000000".
            LauncherActivity launcher = LauncherActivityTest.scan(code.substring(0, code.lastIndexOf('#') + 1) + "0000000000");
            waitForEnrollment(launcher);
            assertEquals("Enrollment failed: Invalid enrollment code", ShadowToast.getTextOfLatestToast());
            assertFalse(Env.isEnrolled(launcher));

            launcher = LauncherActivityTest.scan(code);
            waitForEnrollment(launcher);
            assertTrue(Env.isEnrolled(launcher));
            // The started main intent is read only after drive has run the sync.
            SyncTest.drive();
            Intent main = shadowOf(launcher).getNextStartedActivity();
            assertEquals("/main", main.getStringExtra("com.brinorio.view.name"));
            assertTrue(launcher.isFinishing());
            ViewActivity view = ViewActivityTest.open(main).get();
            assertTrue(ViewActivityTest.shownTexts(view).contains("Welcome"));
        } finally {
            server.stop();
            SyncTest.freshProcess();
        }
    }
}
