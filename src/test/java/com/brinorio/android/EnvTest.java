/*
 * Walks Env through one device's life in a single test, where each step depends on the state the
 * previous one left behind: enrolling, resolving the user's name, the data-loss rule, enrolling
 * again into the same or another account, and unenrolling. The credentials helper gives each call
 * a new enrollment id but the same app name and user type, with the account and user that the
 * caller chooses. Unenrolling is checked through its effects: no remote, no apps directory, a
 * launcher restart, and closing only the activities that were created before it.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.android.diagnostics.StorageDiagnostic;
import com.brinorio.schema.Primitive;
import com.google.protobuf.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnvTest {

  private static Message.UserCredentials credentials(String account, UUID user) {
    // Each call creates a new enrollment id, so two enrollments never share one even for the same
    // account and user.
    return Message.UserCredentials.newBuilder().setEnrollmentId(ByteString.copyFrom(UUID.create().getBytes()))
        .setKey(42).setAccountId(account).setAppName(TestApp.NAME).setUserId(ByteString.copyFrom(user.getBytes()))
        .setUserType("person").build();
  }

  @Test
  public void enrollsNamesTheUserWarnsOfDataLossAndUnenrolls() throws Exception {
    Application context = RuntimeEnvironment.getApplication();
    UUID user = UUID.create();
    assertFalse(Env.isEnrolled(context));
    assertNull(Env.getUserName(context));

    Env.enroll(context, "http://127.0.0.1:9/", credentials("acme", user));
    assertTrue(Env.isEnrolled(context));
    assertEquals("acme", Env.getAccountId(context));
    assertEquals("http://127.0.0.1:9/", Env.getRemote(context).getBaseUrl());
    // Without the package and the user's object, the user's id stands for the name
    assertEquals(user.toString(), Env.getUserName(context));

    TestApp.storePackage(context);
    // Stores the user's own object with a name attribute; from then on the name comes from that
    // object instead of the id.
    Env.getStore(context, Env.getApplication(context, null)).update("person", user, Message.Item.newBuilder()
        .addAttribute(Message.Attribute.newBuilder().setName("name").setValue(Primitive.STRING.toPb("Ann"))).build(), 1, 1);
    assertEquals("Ann", Env.getUserName(context));

    // Data is lost only when something waits for upload and the account changes
    assertFalse(Env.willLoseData(context, "other"));
    // Queues one CRUD message, so that something is waiting for upload.
    Env.getSyncInterface(context).enqueue(Message.StfMessage.Type.CRUD, Message.CRUD.getDefaultInstance(), false);
    assertFalse(Env.willLoseData(context, "acme"));
    assertTrue(Env.willLoseData(context, "other"));

    // Enrolling again into the same account keeps the data; another account clears it
    Env.enroll(context, "http://127.0.0.1:9/", credentials("acme", user));
    // The queued message survives enrolling again into "acme"; enrolling into "other" empties the
    // queue, from 1 to 0.
    assertEquals(1, StorageDiagnostic.getTotalQueueSize(context));
    Env.enroll(context, "http://127.0.0.1:9/", credentials("other", user));
    assertEquals(0, StorageDiagnostic.getTotalQueueSize(context));
    // Switching account also removes the user's object, so the name falls back to the user's id.
    assertEquals(user.toString(), Env.getUserName(context));

    Activity open = Robolectric.buildActivity(Activity.class).create().get();
    // Before unenrolling, an open activity is not marked to close.
    assertFalse(ViewCloser.shouldClose(open));
    Env.unenroll(context);
    assertFalse(Env.isEnrolled(context));
    assertNull(Env.getRemote(context));
    assertFalse(ApplicationSync.getAppsDir(context).exists());
    // The app starts again at the launcher; views opened before close, views opened after stay
    Intent restart = shadowOf(context).getNextStartedActivity();
    assertEquals("com.brinorio.android.LauncherActivity", restart.getComponent().getClassName());
    assertTrue(ViewCloser.shouldClose(open));
    // An activity created after unenrolling is not affected.
    assertFalse(ViewCloser.shouldClose(Robolectric.buildActivity(Activity.class).create().get()));
  }
}
