/*
 * Runs the sync service end to end under Robolectric against a BackendServer that serves the test
 * app's files, with SCHEMA swapped in. Each test resets static state, starts the server and
 * enrolls a second remote device, then enrolls this device. It uploads or queues changes, asks for
 * a full sync and calls drive() until the service settles. Results are read from the device's
 * SQLiteStore, its store-and-forward queue, the scheduled alarms and the progress broadcasts that
 * progress() encodes as numbers.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.android.diagnostics.Diagnostic;
import com.brinorio.android.impl.AndroidRemoteService;
import com.brinorio.android.impl.AndroidSyncImplementation;
import com.brinorio.android.impl.SQLiteStfQueue;
import com.brinorio.data.Item;
import com.brinorio.data.SQLiteStore;
import com.brinorio.remote.SyncImplementation;
import com.brinorio.schema.Primitive;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/**
 * The sync service run against the backend stand-in, serving the test app with companies added.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Served in place of the test app's schema.xml: a person belongs to a company, which the
     * relationship test needs when it saves Ann with Acme.
     */
    static final String SCHEMA = "<data-model><object name='company' label='Company'>"
            + "<field name='name' label='Name' type='text'/><display format='{name}'/></object>"
            + "<object name='person' label='Person'><field name='name' label='Name' type='text'/>"
            + "<belongs-to type='company'/>"
            + "<display format='{name}'/></object></data-model>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One Robolectric application shared by this device, the other remote and the store, so they
     * all see the same preferences and files.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    /** Another enrolled device, talking to the server directly. */
    private AndroidRemoteService other;

    @Before
    public void start() throws Exception {
        // Reset first as well as in stop(), so the server and enrollment below never meet state
        // left by an earlier test class.
        freshProcess();
        // The folder comes from the TemporaryFolder rule, so the served files are removed after
        // each test.
        server = serve(folder.newFolder(), "schema.xml", SCHEMA);
        other = new AndroidRemoteService(context, server.getBaseUrl());
        // Only the other remote enrolls here; the device enrolls inside each test, so one test can
        // start with credentials the server does not know.
        enroll(server, other);
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // The server is stopped before the reset, so no late reply can change the statics after
        // they are cleared.
        freshProcess();
    }

    /**
     * The app's static state as a new process has it (Robolectric keeps statics between tests):
     * no sync progress, and no diagnostics refresh that would keep the next one short.
     */
    public static void freshProcess() throws Exception {
        SyncImplementation.clearTemporaryData();
        // lastRefresh is private, so it is reached through reflection; setLong with a null target
        // works only while the field stays static.
        Field lastRefresh = Diagnostic.class.getDeclaredField("lastRefresh");
        lastRefresh.setAccessible(true);
        lastRefresh.setLong(null, 0);
    }

    /**
     * A server on a free port, serving the test app's files (with any given as name, content
     * pairs replaced) from the folder.
     */
    public static BackendServer serve(File dir, String... replacements) throws IOException {
        for (Map.Entry<String, String> file : TestApp.files(replacements).entrySet()) {
            // Every file, replaced or not, is written as UTF-8 under its own name in dir before
            // the server is given that folder.
            FileUtils.writeStringToFile(new File(dir, file.getKey()), file.getValue(), "UTF-8");
        }
        BackendServer server = new BackendServer(0, dir);
        server.start();
        return server;
    }

    /**
     * Enrolls with the server's current code and signs the remote in with the credentials.
     */
    public static Message.UserCredentials enroll(BackendServer server, AndroidRemoteService remote) throws IOException {
        String code = server.getEnrollmentCode();
        // Only the part after the last '#' is sent; with no '#' in the code, lastIndexOf gives -1
        // and the whole code is used.
        Message.EnrollRequest request = Message.EnrollRequest.newBuilder().setCode(code.substring(code.lastIndexOf('#') + 1)).build();
        Message.UserCredentials credentials = Message.UserCredentials.parseFrom(remote.call(Message.Request.Type.ENROLL, request));
        // Later calls on this remote carry these details; the credentials are also returned so
        // enrollDevice can store them for the device.
        remote.setAuthDetails(UUID.from(credentials.getEnrollmentId().toByteArray()), credentials.getKey());
        return credentials;
    }

    /**
     * Runs the sync service on the intents started for it, and the main looper meanwhile, until
     * the service has emptied its queue after the last one started.
     */
    public static void drive() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // One service instance takes every start, as a running Android service would, and is
        // destroyed only after the loop ends.
        ServiceController<AndroidSyncImplementation> service = Robolectric.buildService(AndroidSyncImplementation.class).create();
        int startId = 0;
        // runs starts at Integer.MAX_VALUE so the loop cannot end before any intent is handed
        // over; done counts the 20 broadcasts (state 2, action 0: all done) seen so far.
        int runs = Integer.MAX_VALUE;
        int done = 0;
        // Ends once done exceeds runs, meaning one more completion has arrived since the last
        // hand-over, or after 3000 rounds of at least 10 ms. Example: the first start finds no
        // 20s, so runs is 0, and the loop waits until a 20 makes done 1.
        for (int i = 0; i < 3000 && done <= runs; i++) {
            done = Collections.frequency(progress(), 20);
            // Work posted to the main thread runs between polls, and it may start further intents
            // for the loop below to pick up.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(AndroidSyncImplementation.class.getName())) {
                    // The target moves to the count at hand-over, so an intent started later, such
                    // as a state the service queued for itself, makes the loop wait for one more
                    // completion.
                    runs = done = Collections.frequency(progress(), 20);
                    service.get().onStartCommand(intent, 0, ++startId);
                }
            }
            // The service works on another thread (see the copy in progress()), so each round
            // sleeps to give it time.
            Thread.sleep(10);
        }
        // Fails when the round limit ended the loop instead of a completion.
        assertTrue("sync service still busy", done > runs);
        service.destroy();
        // The looper is idled once more so main-thread work posted during teardown runs before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Message.Item person(UUID id, String name) {
        // Carries only the name attribute; the id goes over as the UUID's raw bytes.
        return Message.Item.newBuilder().setId(ByteString.copyFrom(id.getBytes())).setType("person")
                .addAttribute(Message.Attribute.newBuilder().setName("name").setValue(Primitive.STRING.toPb(name))).build();
    }

    private void upload(Message.CRUD crud) throws IOException {
        // Sent by the other device, so the server holds a change that this device must download.
        other.call(Message.Request.Type.STF, Message.StfMessage.newBuilder().setType(Message.StfMessage.Type.CRUD)
                .setData(crud.toByteString()).build());
    }

    /**
     * Enrolls the device with the server's current code.
     */
    public static void enrollDevice(BackendServer server) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The credentials from a new remote go to Env.enroll with the server's URL, which is how
        // the device itself gets enrolled.
        Env.enroll(app, server.getBaseUrl(), enroll(server, new AndroidRemoteService(app, server.getBaseUrl())));
    }

    private SQLiteStore store() throws IOException {
        return Env.getStore(context, Env.getApplication(context, null));
    }

    /**
     * The progress broadcasts so far, each as 10 * state + action, plus 100 if it tells of a new package.
     */
    private static List<Integer> progress() {
        List<Integer> sent = new ArrayList<Integer>();
        // Copied at once, as the service thread adds to it
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
            if (AndroidSyncImplementation.PROGRESS_BROADCAST.equals(broadcast.getAction())) {
                // Examples: state 1 with action 3 gives 13, and state 2 with action 4 on a new
                // package gives 124. A broadcast with neither extra counts as 0 * 10 - 1 = -1.
                sent.add(broadcast.getIntExtra(AndroidSyncImplementation.EXTRA_STATE, 0) * 10
                        + broadcast.getIntExtra(AndroidSyncImplementation.EXTRA_ACTION, -1)
                        + (broadcast.getBooleanExtra(AndroidSyncImplementation.EXTRA_SYNCED, false) ? 100 : 0));
            }
        }
        return sent;
    }

    @Test
    public void fullSyncUploadsDownloadsTheAppAndBringsOtherDevicesChanges() throws Exception {
        UUID ann = UUID.create();
        UUID bob = UUID.create();
        // Ann is uploaded by the other device before this one enrolls, so she has to come down;
        // Bob is queued locally, so he has to go up.
        upload(Message.CRUD.newBuilder().addCreate(person(ann, "Ann")).build());
        enrollDevice(server);
        Env.getSyncInterface(context).enqueue(Message.StfMessage.Type.CRUD, Message.CRUD.newBuilder().addCreate(person(bob, "Bob")).build(), false);

        Env.getSyncInterface(context).fullSync();
        drive();
        // An empty queue shows that Bob's message left the device.
        assertFalse(new SQLiteStfQueue(context).haveWaitingMessages());
        SQLiteStore store = store();
        assertEquals("Ann", store.get("person", ann).get("name"));
        assertEquals("Bob", store.get("person", bob).get("name"));
        // Busy (state 1) and done (2) with the upload (action 3), the new package (4), the data (1),
        // and all (0) once, after the states the service queued for itself
        assertEquals(Arrays.asList(13, 13, 14, 124, 13, 11, 21, 13, 13, 20), progress());
        assertTrue(AndroidSyncImplementation.getState().isComplete());

        // The same store object is checked after the second sync, so Ann's existing row must be
        // updated in place, not only new rows added.
        upload(Message.CRUD.newBuilder().addUpdate(person(ann, "Anna")).build());
        Env.getSyncInterface(context).fullSync();
        drive();
        assertEquals("Anna", store.get("person", ann).get("name"));
    }

    @Test
    public void hashMismatchNarrowsToTheBadRangeAndHealsIt() throws Exception {
        // 260 people get update ids 1 to 260, downloaded in two parts.
        UUID[] ids = new UUID[260];
        Message.CRUD.Builder crud = Message.CRUD.newBuilder();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = UUID.create();
            crud.addCreate(person(ids[i], "P" + i));
        }
        upload(crud.build());
        enrollDevice(server);
        Env.getSyncInterface(context).fullSync();
        drive();
        SQLiteStore store = store();
        assertEquals("P259", store.get("person", ids[259]).get("name"));

        // A stale row the hashes cannot tell (its hash kept), and a bad one far from it.
        Item stale = store.get("person", ids[5]);
        // Update ids start at 1, so index 5 holds id 6 and index 200 holds id 201; each row is
        // rewritten under its own id.
        store.update("person", ids[5], person(ids[5], "Stale"), 6, stale.getHash());
        // The good hash is kept so the healed row can be compared with it afterwards.
        int hash = store.get("person", ids[200]).getHash();
        store.update("person", ids[200], person(ids[200], "Bad"), 201, 12345);
        Env.getSyncInterface(context).fullSync();
        drive();
        assertEquals("P200", store.get("person", ids[200]).get("name"));
        // The range 201 to 202 holds only ids[200]'s row, so its hash must equal the row hash
        // saved before the damage.
        assertEquals(hash, store.calculateHash(201, 202).getHash());
        // Only the narrowed range came again.
        assertEquals("Stale", store.get("person", ids[5]).get("name"));
    }

    @Test
    public void serverErrorQueuesARetryAlarmAndUnauthorizedUnenrolls() throws Exception {
        Message.CRUD bob = Message.CRUD.newBuilder().addCreate(person(UUID.create(), "Bob")).build();
        // Credentials the server does not know
        Env.enroll(context, server.getBaseUrl(), Message.UserCredentials.newBuilder().setAccountId("other")
                .setEnrollmentId(ByteString.copyFrom(UUID.create().getBytes())).setKey(7).setAppName(TestApp.NAME).build());
        Env.getSyncInterface(context).enqueue(Message.StfMessage.Type.CRUD, bob, false);
        Env.getSyncInterface(context).fullSync();
        drive();
        assertFalse(Env.isEnrolled(context));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // An unauthorized answer is not retried, so no alarm is left.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        enrollDevice(server);
        Env.getSyncInterface(context).enqueue(Message.StfMessage.Type.CRUD, bob, false);
        // With the server down the sync cannot connect; the device stays enrolled and Bob's
        // message stays queued.
        server.stop();
        Env.getSyncInterface(context).fullSync();
        drive();
        assertTrue(Env.isEnrolled(context));
        assertTrue(new SQLiteStfQueue(context).haveWaitingMessages());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Robolectric's clock only moves when told to, so the first retry lands exactly 1000 ms
        // from now.
        assertEquals(1000, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
        // The alarm hands the retry back to the service, which fails again and waits longer.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        drive();
        alarm = alarms.peekNextScheduledAlarm();
        assertEquals(10000, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
        // Only one alarm is pending, the longer one, after the fired alarm has run.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void aSyncFailingAfterTheApplicationStepReportsFailure() throws Exception {
        enrollDevice(server);
        // The first sync installs the app package, which the main view needs before it can open.
        Env.getSyncInterface(context).fullSync();
        drive();
        ViewActivity view = ViewActivityTest.openMain().get();
        // The server is stopped after the view is open, so the menu sync gets past the application
        // step and then fails on the data.
        server.stop();
        shadowOf(view).clickMenuItem(R.id.menu_synchronize);
        drive();
        assertEquals("Failed to synchronize data", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedItemsReachTheServerWithTheirRelationships() throws Exception {
        enrollDevice(server);
        Env.getSyncInterface(context).fullSync();
        drive();
        SQLiteStore store = store();
        // Acme is saved before Ann so the server gets the company ahead of the person who refers
        // to it.
        Item acme = store.create("company", null);
        acme.set("name", "Acme");
        acme.save();
        Item ann = store.create("person", null);
        ann.set("name", "Ann");
        ann.set("company", acme);
        ann.save();
        // Saved changes go into the sync interface's queue here; drive() then sends them.
        store.storeAndForward(Env.getSyncInterface(context));
        drive();
        assertFalse(new SQLiteStfQueue(context).haveWaitingMessages());

        // The other device's sync gets both, in the order saved, Ann with her company.
        Message.SyncRequest request = Message.SyncRequest.newBuilder().addDataRequests(Message.DataRequest.newBuilder()
                .setRange(Message.ObjectRange.newBuilder().setStart(1))).build();
        Message.DataResponse data = Message.SyncResponse.parseFrom(other.call(Message.Request.Type.SYNC, request)).getData(0);
        // Two objects in save order, so index 0 is Acme and index 1 is Ann.
        assertEquals(2, data.getObjectsCount());
        Message.Item person = Message.Item.parseFrom(data.getObjects(1).getData());
        assertEquals(ann.getId(), UUID.from(person.getId().toByteArray()));
        assertEquals("Ann", Primitive.STRING.fromPb(person.getAttribute(0).getValue()));
        assertEquals("company", person.getRelationship(0).getName());
        // The relationship's left side holds the id of the company Ann was linked to.
        assertEquals(acme.getId(), UUID.from(person.getRelationship(0).getLeft().toByteArray()));
    }
}
