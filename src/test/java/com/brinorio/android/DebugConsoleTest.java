/*
 * Opens the debug settings screen from its URI, checks that the URI's values reach both the stored
 * settings and the screen, then speaks the console's line-based JSON protocol over a socket. The
 * ask helper writes one request line and reads the one-line answer on a separate thread, while the
 * test thread keeps idling the main looper, because the answers for a connected view are produced
 * by code that runs there. The order of steps matters: the service's binder is registered before
 * the activity starts, the socket is opened only after the service has been started, and the token
 * is sent before any code request can succeed.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brinorio.android.impl.SharedPreferenceSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The debug settings screen opened by its URI, and the JavaScript console of the service it
 * starts, spoken to on port 3015 with the development token, with and without a view connected.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugConsoleTest {

    /**
     * A single reader thread keeps the blocking readLine off the thread that idles the looper, and
     * it keeps answers in request order.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor();
    /**
     * Set, together with out, once the socket connects; ask must not be called before that.
     */
    private BufferedReader in;
    private PrintWriter out;

    /** Sends one request line and idles the main looper, where the view's code runs, until the answer. */
    private String ask(String request) throws Exception {
        out.println(request);
        // A PrintWriter built on a bare OutputStream does not flush on its own, so without this
        // the request would sit in the buffer and the read would wait.
        out.flush();
        Future<String> answer = reader.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return in.readLine();
            }
        });
        // Polls every 5 ms for up to 20 seconds, idling the looper between checks so that work
        // posted to the main thread can produce the answer.
        long end = System.currentTimeMillis() + 20000;
        while (!answer.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Returns the line that was read, which is null if the server closed the stream; a read
        // failure surfaces here wrapped by the Future.
        return answer.get();
    }

    @Test
    public void debugUriStoresSettingsAndConsoleAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The URI carries three settings: the dev flag, the dev server and the token "T", which
        // later authorizes the console.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("brinorio://debug?dev=enabled&dev_server=http://127.0.0.1:9/dev&token=T"));
        // Proves that the manifest's intent filter routes this URI to DebugActivity, rather than
        // only constructing the class directly.
        assertEquals(DebugActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ServiceController<JsDebuggerService> controller = Robolectric.buildService(JsDebuggerService.class).create();
        JsDebuggerService service = controller.get();
        // Registered before the activity is set up, so that when the activity binds, it receives
        // this service instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JsDebuggerService.class),
                service.onBind(null));

        // setup drives the activity through create, start and resume; the stored settings and the
        // checked widgets below are read only afterwards.
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
        SharedPreferenceSettings settings = Env.getSettings(app);
        assertTrue(settings.isDevelopmentMode());
        assertEquals("http://127.0.0.1:9/dev", settings.getDevelopmentServer());
        assertEquals("T", settings.getDevelopmentToken());
        assertTrue(((CheckBox) activity.findViewById(R.id.CheckDevelopmentMode)).isChecked());
        assertEquals("http://127.0.0.1:9/dev", ((TextView) activity.findViewById(R.id.TextDevelopmentServer)).getText().toString());
        // Besides binding, the activity starts the service; the start appears in the shadow's
        // queue of started services.
        assertEquals(JsDebuggerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Socket socket = null;
        // Retries every 50 ms for about 200 attempts (roughly 10 seconds), since the listener may
        // open only after the service starts; beyond that, the ConnectException is rethrown.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", 3015);
            } catch (java.net.ConnectException e) {
                if (i > 200) throw e;
                Thread.sleep(50);
            }
        }
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = new PrintWriter(socket.getOutputStream());
        // Nothing runs until a request of the connection carries the development token
        assertEquals("{\"status\":\"error\",\"error\":\"Not authorized\"}", ask("{\"code\": \"1+1\", \"token\": \"X\"}"));
        // The hello request carries "T" and so authorizes the connection; the requests after it
        // leave the token out and are still served.
        assertEquals("hello", new JSONObject(ask("{\"hello\": true, \"token\": \"T\"}")).getString("status"));
        // Once authorized but with no view connected, a code request echoes its code as cmd and
        // reports the error.
        assertEquals("{\"cmd\":\"1+1\",\"status\":\"error\",\"error\":\"No view connected.\"}", ask("{\"code\": \"1+1\"}"));

        // The main view, opened in development mode, connects its debug interface to the bound service
        TestApp.install(app, "main.view.xml", "<view title='M'/>", "main.js", "", "app.js", "function greet(n) { return 'Hi ' + n; }");
        ViewActivityTest.openMain();
        // The prefix "gre" completes to the function that app.js defines.
        assertEquals("{\"status\":\"success\",\"completions\":\"greet\"}", ask("{\"complete\": \"gre\"}"));
        // The result is itself JSON text, so the string "Hi Ann" comes back quoted inside the
        // result string.
        assertEquals("{\"cmd\":\"greet('Ann')\",\"status\":\"success\",\"result\":\"\\\"Hi Ann\\\"\"}",
                ask("{\"code\": \"greet('Ann')\"}"));
        // An unclosed block is reported with its own status, "incomplete", which is distinct from
        // error.
        assertEquals("incomplete", new JSONObject(ask("{\"code\": \"if (true) {\"}")).getString("status"));
        assertEquals("error", new JSONObject(ask("{\"code\": \"nosuch()\"}")).getString("status"));
        // A request that carries none of the known keys is rejected as unknown.
        assertEquals("{\"status\":\"error\",\"error\":\"Unknown request type\"}", ask("{\"what\": 1}"));
        // Quit is answered with plain text, not JSON.
        assertEquals("Goodbye.", ask("{\"quit\": true}"));
        socket.close();
        // The socket is closed before the service is destroyed.
        controller.destroy();
    }
}
