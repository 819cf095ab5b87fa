package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueueServiceTest {

  static final List<String> handled = Collections.synchronizedList(new ArrayList<String>());
  static final CountDownLatch release = new CountDownLatch(1);
  static final CountDownLatch empty = new CountDownLatch(1);
  static volatile Thread worker;

  public static class Recorder extends QueueService {
    public Recorder() {
      super("Recorder");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
      try {
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      worker = Thread.currentThread();
      handled.add(intent.getStringExtra("n"));
    }

    @Override
    protected void onQueueEmpty() {
      handled.add("empty");
      empty.countDown();
    }
  }

  private static Intent intent(String name, int action) {
    return new Intent(RuntimeEnvironment.getApplication(), Recorder.class).putExtra("n", name)
        .putExtra(QueueService.EXTRA_ACTION, action);
  }

  @Test
  public void runsIntentsInOrderOnItsThreadDroppingWaitingRefreshesThenStops() throws Exception {
    Recorder service = Robolectric.buildService(Recorder.class).create().get();
    service.onStartCommand(intent("a", 0), 0, 1);
    service.onStartCommand(intent("b", 1), 0, 2);
    service.onStartCommand(intent("c", 1), 0, 3);
    service.onStartCommand(intent("d", 0), 0, 4);
    service.onStartCommand(intent("e", 0), 0, 5);
    release.countDown();
    assertTrue(empty.await(10, TimeUnit.SECONDS));
    assertEquals("[a, b, d, e, empty]", handled.toString());
    assertNotSame(Thread.currentThread(), worker);
    // The service stops itself right after onQueueEmpty
    for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(50);
    assertTrue(shadowOf(service).isStoppedBySelf());
  }
}
