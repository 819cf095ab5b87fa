/*
 * onCreate either starts the scan or tries openMainView, falling back to synchronize. A scan
 * result passes through enroll on a background thread, confirmEnroll back on the main thread, then
 * synchronize. synchronize registers syncReceiver once and starts a full sync, and progress
 * broadcasts retry openMainView until it succeeds. The status TextView is the whole layout and
 * shows the current step or error; the receiver is unregistered in onDestroy.
 */
package com.brinorio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.brinorio.Message;
import com.brinorio.android.impl.AndroidRemoteService;
import com.brinorio.android.impl.AndroidSyncImplementation;
import com.brinorio.log.Logger;
import com.brinorio.rhino.Application;

/**
 * The start of the app. An enrolled device whose application loads goes straight to the main view.
 * Otherwise, or when asked to (OptionsMenu.EXTRA_SCAN_ENROLLMENT), an enrollment barcode is scanned
 * by the barcode scanner app: its text is the backend's base URL, '#' and a one-time code. The
 * backend gives the credentials for the code, the device enrolls, and a full sync downloads the
 * application; the main view opens once it has arrived.
 */
public class LauncherActivity extends Activity {

    private static final Logger log = Logger.get("LauncherActivity");

    /**
     * Intent action of the external barcode scanner app; its result comes back in the SCAN_RESULT
     * extra.
     */
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";

    private static final int REQUEST_SCAN = 1;

    /**
     * Created on the main thread, so posting through it brings the enrollment outcome back to the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private TextView status;
    /**
     * Keeps synchronize from registering twice and onDestroy from unregistering a receiver that
     * was never registered.
     */
    private boolean receiverRegistered;

    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // State 2 reports a finished step: the package download (action 4) or the whole sync
            // (action 0). Once the main view is opened the launcher is finishing and ignores them.
            if (!isFinishing() && intent.getIntExtra(AndroidSyncImplementation.EXTRA_STATE, 0) == 2
                    && !openMainView()
                    && intent.getIntExtra(AndroidSyncImplementation.EXTRA_ACTION, -1) == 0) {
                // Only a finished whole sync that still gives no loadable application reports
                // failure; a finished package download with nothing to open just keeps waiting.
                status.setText(R.string.launcher_no_application);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        setContentView(status);
        // On recreation the earlier scan or sync is not started again; a pending scan result still
        // arrives through onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        if (getIntent().getBooleanExtra(OptionsMenu.EXTRA_SCAN_ENROLLMENT, false)
                || !Env.isEnrolled(this)) {
            status.setText(R.string.launcher_scan);
            startActivityForResult(new Intent(SCAN_ACTION), REQUEST_SCAN);
        } else if (!openMainView()) {
            synchronize();
        }
    }

    /**
     * Opens the main view and finishes if the enrolled application loads. An application that
     * needs a newer launcher is not opened (the view would only restart here); that is shown
     * instead.
     */
    private boolean openMainView() {
        try {
            Application app = Env.getApplication(this, null);
            if (app != null && !app.isSupportedLauncherVersion(DeviceData.getLauncherVersion(this))) {
                status.setText(R.string.launcher_unsupported);
                // Returning true makes callers stop: onCreate does not sync and the receiver does
                // not overwrite this message.
                return true;
            } else if (app != null) {
                startActivity(ViewActivity.getMainIntent(this, app));
                finish();
                return true;
            }
        } catch (Exception e) {
            // A load error is logged and treated as no application, so the caller synchronizes or
            // keeps waiting.
            log.error("Failed to load application", e);
        }
        return false;
    }

    private void synchronize() {
        status.setText(R.string.launcher_synchronizing);
        if (!receiverRegistered) {
            registerReceiver(syncReceiver, new IntentFilter(AndroidSyncImplementation.PROGRESS_BROADCAST));
            receiverRegistered = true;
        }
        // The main view is opened later from syncReceiver, when a broadcast reports a finished
        // step.
        Env.getSyncInterface(this).fullSync();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SCAN) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_OK && data != null) {
            enroll(data.getStringExtra("SCAN_RESULT"));
        } else {
            // A cancelled or empty scan closes the launcher.
            finish();
        }
    }

    /**
     * Asks the backend for credentials off the main thread, then enrolls and synchronizes.
     */
    private void enroll(String barcode) {
        status.setText(R.string.launcher_enrolling);
        // Split at the last '#', so the URL part may itself contain '#'. Example: 'U#C' gives base
        // URL 'U' and code 'C', and 'U#V#C' gives 'U#V' and 'C'; a result with no '#' or a null
        // result fails at once.
        final int hash = barcode == null ? -1 : barcode.lastIndexOf('#');
        if (hash < 0) {
            failed(getString(R.string.launcher_invalid_barcode));
            return;
        }
        final String baseUrl = barcode.substring(0, hash);
        final String code = barcode.substring(hash + 1);
        // The network request must not run on the main thread; both outcomes are posted back
        // through handler.
        new Thread(new Runnable() {

            public void run() {
                try {
                    // Built for the scanned base URL, not an enrolled one, since the device may
                    // not be enrolled yet.
                    AndroidRemoteService remote = new AndroidRemoteService(LauncherActivity.this, baseUrl);
                    Message.EnrollRequest request = Message.EnrollRequest.newBuilder().setCode(code).build();
                    final Message.UserCredentials credentials = Message.UserCredentials.parseFrom(
                            remote.call(Message.Request.Type.ENROLL, request));
                    handler.post(new Runnable() {

                        public void run() {
                            confirmEnroll(baseUrl, credentials);
                        }
                    });
                } catch (final Exception e) {
                    log.error("Enrollment failed", e);
                    handler.post(new Runnable() {

                        public void run() {
                            // The exception's message is formatted into the string resource.
                            failed(getString(R.string.launcher_enrollment_failed, e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Enrolling into another account deletes the data still waiting for upload, so that needs the
     * user's consent.
     */
    private void confirmEnroll(final String baseUrl, final Message.UserCredentials credentials) {
        // When no data would be lost, the device enrolls straight away without asking.
        if (!Env.willLoseData(this, credentials.getAccountId())) {
            Env.enroll(this, baseUrl, credentials);
            synchronize();
            return;
        }
        new AlertDialog.Builder(this).setMessage(R.string.launcher_lose_data)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Env.enroll(LauncherActivity.this, baseUrl, credentials);
                        synchronize();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false).show();
    }

    private void failed(String message) {
        status.setText(message);
        // The launcher stays open showing the message; nothing is retried.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            Util.safeUnregisterReceiver(this, syncReceiver);
            receiverRegistered = false;
        }
    }
}
