/*
 * Checks that Logger's level applies to every registered writer, and checks DevLog's unread-error
 * flag. The writer formats each entry as level text, component and message, plus the exception
 * message, so the whole run compares as one string. Writers and the level are static, so reset()
 * removes the writer and restores INFO after each test.
 */
package com.brinorio.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinorio.rhino.DevLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class LoggerTest {
  private final List<String> lines = new ArrayList<String>();
  private final LogWriter writer = new LogWriter() {
    @Override
    public void log(String component, int level, String message, Throwable e) {
      lines.add(Logger.getLevelText(level) + " " + component + ": " + message + (e == null ? "" : " " + e.getMessage()));
    }
  };

  @After
  public void reset() {
    Logger.removeWriter(writer);
    Logger.setLevel(Logger.INFO);
  }

  @Test
  public void levelsFilterMessagesForEveryWriter() {
    Logger.addWriter(writer);
    Logger log = Logger.get("Sync");
    // At the default INFO level, trace and debug are dropped.
    log.trace("t");
    log.debug("d");
    log.info("i");
    log.warn("w", new RuntimeException("boom"));
    log.error("e");
    Logger.setLevel(Logger.TRACE);
    log.trace("t2");
    Logger.setLevel(Logger.FATAL);
    // At FATAL even error is dropped, while an explicit FATAL entry on the next line still passes.
    log.error("e2");
    log.log(Logger.FATAL, "f");
    Logger.removeWriter(writer);
    // Once the writer is removed it receives nothing, even at FATAL.
    log.log(Logger.FATAL, "gone");

    assertEquals("[INFO Sync: i, WARN Sync: w boom, ERROR Sync: e, TRACE Sync: t2, FATAL Sync: f]", lines.toString());
    // A level with no name renders as its number in parentheses.
    assertEquals("(3)", Logger.getLevelText(3));
  }

  @Test
  public void devLogReportsOnlyUnreadErrors() {
    // DevLog is a single shared instance, so it is cleared first to ignore entries from other
    // tests.
    DevLog devLog = DevLog.getInstance();
    devLog.clear();
    // Info entries never set the unread-error flag; only error does, and markAllAsRead resets it.
    devLog.info("i");
    assertFalse(devLog.hasUnreadErrors());
    devLog.error("e", null);
    assertTrue(devLog.hasUnreadErrors());
    devLog.markAllAsRead();
    assertFalse(devLog.hasUnreadErrors());
  }
}
