/*
 * Blocks the first run of a StorageDiagnostic by holding Diagnostic's private static LOCK, which
 * is reached through reflection, and sends two equal refresh intents while that run is held. Once
 * the lock is released, only two runs take place and two results are broadcast: the blocked one
 * and a single queued one. The service then stops itself.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.brinorio.android.diagnostics.Diagnostic;
import com.brinorio.android.diagnostics.StorageDiagnostic;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * QueueService's rules, through a diagnostic service as the diagnostics screen starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueServiceTest {

  @Test
  public void aRefreshIsDroppedWhileAnEqualOneWaitsAndTheServiceStopsOnceDone() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    StorageDiagnostic service = Robolectric.buildService(StorageDiagnostic.class).create().get();
    Intent refresh = new Intent(app, StorageDiagnostic.class).putExtra(QueueService.EXTRA_ACTION, 1);
    // LOCK is private, so it is read through reflection; setAccessible is required before the get
    // below.
    Field lock = Diagnostic.class.getDeclaredField("LOCK");
    lock.setAccessible(true);
    synchronized (lock.get(null)) {
      service.onStartCommand(refresh, 0, 1);
      // The first run is held on the service's own thread, where it publishes its progress.
      Thread worker = null;
      // Polls every 50 ms, up to about 10 seconds, for the worker thread with the service's name
      // to be BLOCKED on the lock.
      for (int i = 0; i < 200 && (worker == null || worker.getState() != Thread.State.BLOCKED); i++) {
        Thread.sleep(50);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
          if (thread.getName().equals("QueueService[StorageDiagnostic]")) worker = thread;
        }
      }
      assertEquals(Thread.State.BLOCKED, worker.getState());
      // Both starts arrive while the first run is blocked: start 2 waits, and start 3 equals the
      // waiting one and is dropped.
      service.onStartCommand(refresh, 0, 2);
      service.onStartCommand(refresh, 0, 3);
    }
    // Leaving the synchronized block released the lock; this waits up to about 10 seconds for
    // stopSelf.
    for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(50);
    assertTrue(shadowOf(service).isStoppedBySelf());
    int results = 0;
    for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
      if (Diagnostic.DIAGNOSTIC_RESULT_BROADCAST.equals(broadcast.getAction())) results++;
    }
    // Start 1 ran, start 2 ran and start 3 was dropped, giving 2 result broadcasts.
    assertEquals(2, results);
  }
}
