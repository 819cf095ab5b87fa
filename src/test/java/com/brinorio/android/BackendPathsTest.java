/*
 * Robolectric tests of the device against a local BackendServer. Each test starts from a freshly
 * served app with one view and one script, an enrolled device and a successful application sync.
 * The tests then exercise attachments, script HTTP calls, the development console over Pusher, and
 * the connectivity diagnostic. Several stop the server midway to check the failure path, and the
 * console test drives the main looper by hand through event while it waits for Pusher messages.
 */
package com.brinorio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.brinorio.UUID;
import com.brinorio.android.diagnostics.ConnectivityDiagnostic;
import com.brinorio.android.diagnostics.DiagnosticsResult;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.remote.HttpException;
import com.obvovan.pusherclient.Pusher;
import com.obvovan.pusherclient.PusherListener;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.BackendServer;

/**
 * Attachments, the script http API, the console over Pusher and the connectivity diagnostic,
 * against the backend stand-in on a free port, the device enrolled with the code it hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendPathsTest {

    /**
     * One text variable shown by an info item, and two buttons that call the script functions
     * callCrm and headCrm.
     */
    private static final String VIEW = "<view title='Main'><var name='answer' type='text'/>"
            + "<info label='Answer' value='{answer}'/><button label='Call' on-press='callCrm'/>"
            + "<button label='Head' on-press='headCrm'/></view>";

    /**
     * callCrm posts {name: 'Ann'} to /accounts on the crm endpoint and writes "status body" into
     * view.answer, or "failed status" on error. headCrm sends a HEAD request and writes "head
     * status body".
     */
    private static final String JS = "function callCrm() { return http.post('crm', '/accounts', {data: {name: 'Ann'},"
            + " success: function(r) { view.answer = r.status + ' ' + r.body; },"
            + " error: function(r) { view.answer = 'failed ' + r.status; }}); }\n"
            + "function headCrm() { return http.head('crm', '/accounts', {success: function(r) { view.answer = 'head ' + r.status + ' ' + r.body; }}); }\n";

    private Application app;
    private BackendServer server;

    @Before
    public void enrollAtServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Serves the two files from a new temporary directory. Enrollment and a successful sync
        // must follow, so the main view and script are on the device before any test opens them.
        server = SyncTest.serve(Files.createTempDirectory("served").toFile(), "main.view.xml", VIEW, "main.js", JS);
        SyncTest.enrollDevice(server);
        assertTrue(new ApplicationSync(Env.getRemote(app)).syncApplication());
    }

    @After
    public void stopServer() {
        // Also runs after tests that have already stopped the server themselves.
        server.stop();
    }

    @Test
    public void attachmentIsUploadedAndDownloadedById() throws Exception {
        byte[] data = "photo bytes".getBytes(StandardCharsets.UTF_8);
        File captured = File.createTempFile("photo", ".jpg");
        FileUtils.writeByteArrayToFile(captured, data);
        UUID id = UUID.create();
        AttachmentQueue queue = new AttachmentQueue(app);
        queue.queue(id, captured, "image/jpeg");
        // Queueing alone leaves the attachment pending until uploadNext sends it.
        assertTrue(queue.hasNext());
        queue.uploadNext(Env.getRemote(app));
        assertFalse(queue.hasNext());

        // An id that was never uploaded must fail with a 404 and leave no file at its local path.
        UUID unknown = UUID.create();
        try {
            queue.download(unknown, Env.getRemote(app));
            fail();
        } catch (HttpException e) {
            assertEquals(404, e.getCode());
        }
        assertFalse(queue.getFile(unknown).exists());

        // Deleting the local copy first, and asserting that it existed, forces the download to
        // fetch the bytes from the server rather than reuse the file.
        assertTrue(queue.getFile(id).delete());
        assertArrayEquals(data, FileUtils.readFileToByteArray(queue.download(id, Env.getRemote(app))));
    }

    @Test
    public void scriptHttpCallReachesEndpointAndCallsBack() throws Exception {
        ViewActivity main = ViewActivityTest.openMain().get();
        ViewActivityTest.press(main, "Call");
        ViewActivityTest.settle(main);
        // The server answers with JSON describing the request it received. The expected text is
        // therefore the status, a space and that JSON, whose body field holds the posted object as
        // an escaped string.
        String answer = "200 {\"method\":\"POST\",\"endpoint\":\"crm\",\"path\":\"/accounts\",\"body\":\"{\\\"name\\\":\\\"Ann\\\"}\"}";
        assertTrue(ViewActivityTest.shownTexts(main).toString(), ViewActivityTest.shownTexts(main).contains(answer));
        // A response without a body
        ViewActivityTest.press(main, "Head");
        ViewActivityTest.settle(main);
        // A null body concatenated in the script shows as the word null.
        assertTrue(ViewActivityTest.shownTexts(main).toString(), ViewActivityTest.shownTexts(main).contains("head 200 null"));

        // With the server gone, the script's error callback runs and reports status 0.
        server.stop();
        ViewActivityTest.press(main, "Call");
        ViewActivityTest.settle(main);
        assertTrue(ViewActivityTest.shownTexts(main).toString(), ViewActivityTest.shownTexts(main).contains("failed 0"));
    }

    @Test
    public void consoleAnswersRunEventOverPusher() throws Exception {
        String baseUrl = server.getBaseUrl();
        SharedPreferenceSettings settings = Env.getSettings(app);
        settings.setDevelopmentMode(true);
        // The base URL ends in a slash, as the auth_device URL built from it below shows, so the
        // last character is cut off for the server setting.
        settings.setDevelopmentServer(baseUrl.substring(0, baseUrl.length() - 1));
        settings.setDevelopmentToken("T");
        settings.save();

        // The developer's side: another client on the device's channel
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        Pusher browser = new Pusher("YOUR_PUSHER_APP_KEY");
        browser.setPusherListener(new PusherListener() {
            @Override
            public void onConnect(String socketId) {
                received.add(socketId);
            }

            @Override
            public void onMessage(String message) {
                received.add(message);
            }

            @Override
            public void onDisconnect() {
            }
        });
        browser.connect();
        // Waits up to 10 seconds for the connection, because the socket id is needed to authorise
        // the subscription.
        String socketId = received.poll(10, TimeUnit.SECONDS);
        String channelName = "presence-device-" + DeviceData.getDeviceId(app);
        // The channel authorisation comes from the server's auth_device endpoint for this channel
        // name and socket id, and is handed to subscribe as JSON.
        Pusher.Channel channel = browser.subscribe(channelName, new JSONObject(IOUtils.toString(new URL(baseUrl
                + "auth_device?channel_name=" + URLEncoder.encode(channelName, "UTF-8") + "&socket_id=" + socketId),
                StandardCharsets.UTF_8)));

        ServiceController<JsDebuggerService> service = Robolectric.buildService(JsDebuggerService.class).create();
        try {
            // Makes binding to the JsDebuggerService component return this service's binder, so a
            // bind from the app reaches the service built here.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JsDebuggerService.class),
                    service.get().onBind(null));
            ViewActivity main = ViewActivityTest.openMain().get();

            // The device subscribes in the background: send until it answers
            String answer = null;
            // Repeats the run event up to 20 times with about a second of waiting each, because
            // the device subscribes in the background and may miss early sends.
            for (int i = 0; answer == null && i < 20; i++) {
                // The code both sets a view variable and yields 6 * 7, so the result can be
                // checked in the response and in the view.
                channel.send("run", new JSONObject().put("code", "view.answer = 'console'; 6 * 7"));
                answer = event(received, "client-response", 1000);
            }
            assertNotNull("No client-response event", answer);
            // The event's data field is itself a JSON string, so it is parsed a second time.
            JSONObject response = new JSONObject(new JSONObject(answer).getString("data"));
            assertEquals("success", response.getString("status"));
            assertEquals("42", response.getString("result"));
            assertEquals("console", main.getViewInstance().get("answer"));
        } finally {
            // The service and the second Pusher client are shut down even when an assertion fails.
            service.destroy();
            browser.disconnect();
        }
    }

    /**
     * The next message of that event within millis, or null, idling the main looper (where the
     * view's code runs) meanwhile.
     */
    private static String event(BlockingQueue<String> received, String name, long millis) throws Exception {
        // Messages for other events are taken off the queue and discarded. Each round idles the
        // main looper and then waits at most 10 milliseconds, so the deadline is checked often.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String message = received.poll(10, TimeUnit.MILLISECONDS);
            // A message is matched by the serialized "event":"name" pair in its raw text.
            if (message != null && message.contains("\"event\":\"" + name + "\"")) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void connectivityDiagnosticSeesServerUpAndDown() throws Exception {
        String baseUrl = server.getBaseUrl();
        ConnectivityDiagnostic diagnostic = Robolectric.buildService(ConnectivityDiagnostic.class).create().get();
        DiagnosticsResult result = diagnostic.run();
        // Code 100 means reachable; the description serves as the assertion message, so a failure
        // shows what the diagnostic reported.
        assertEquals(result.getDescription(app), 100, result.getCode());
        assertEquals("Server " + baseUrl + " is reachable", result.getDescription(app));

        server.stop();
        result = diagnostic.run();
        // Code 101 means not reachable. Only the start of the description is checked, because the
        // reason after the colon comes from the failed connection.
        assertEquals(result.getDescription(app), 101, result.getCode());
        assertTrue(result.getDescription(app), result.getDescription(app).startsWith("Server " + baseUrl + " is not reachable: "));
    }
}
