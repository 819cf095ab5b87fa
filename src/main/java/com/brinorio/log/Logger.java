/*
 * Routes log messages from named components to a class-wide list of LogWriter sinks. Messages
 * below one global threshold are dropped. Each Logger instance holds only its component name. The
 * level and the writers are static, so setLevel, addWriter and removeWriter affect every logger at
 * once.
 */
package com.brinorio.log;

import java.util.ArrayList;
import java.util.List;

public class Logger {
   // Pseudo logger for the "System" component.
   public static final Logger SYSTEM = new Logger("System");
   
   /**
    * Filtering compares these values numerically with >=, so only their order matters there. The
    * values are 0, 1, 2, 4, 8 and 16.
    */
   public static final int TRACE = 0;
   public static final int DEBUG = 1;
   public static final int INFO = 1 << 1;
   public static final int WARN = 1 << 2;
   public static final int ERROR = 1 << 3;
   public static final int FATAL = 1 << 4;
   
   /**
    * Starts at INFO, so trace and debug messages are dropped until setLevel lowers it.
    */
   private static int level = INFO;
   /**
    * Each access in add, remove and log synchronizes on this list, so the list cannot change while
    * a message is being dispatched.
    */
   private static final List<LogWriter> writers = new ArrayList<LogWriter>();
   
   private static String lastStatus = null;
   
   public static void setLevel(int level) {
      Logger.level = level;
   }
   
   public static void addWriter(LogWriter writer) {
      synchronized(writers) {
         writers.add(writer);
      }
   }
   
   public static void removeWriter(LogWriter writer) {
      synchronized(writers) {
         writers.remove(writer);
      }
   }
   
   /**
    * Values that are not a defined level are shown in parentheses; for example, 3 gives "(3)".
    */
   public static String getLevelText(int l) {
      String level;
      switch (l) {
         case TRACE : level = "TRACE"; break;
         case DEBUG : level = "DEBUG"; break;
         case INFO  : level = "INFO"; break;
         case WARN  : level = "WARN"; break;
         case ERROR : level = "ERROR"; break;
         case FATAL : level = "FATAL"; break;
         default  : level = "(" + l + ")";
      }
      
      return level;
   }
   
   /**
    * Returns a new instance on every call, so two loggers with the same component name are
    * distinct objects.
    */
   public static Logger get(String component) {
      return new Logger(component);
   }
   
   private String component;
   
   private Logger(String component) {
      this.component = component;
   }
   
   /**
    * Example: at the default INFO (2), warn (4) passes and debug (1) is dropped. Writers run in
    * the order they were added, inside the list lock. A writer must not add or remove writers from
    * inside its own log call, because the list is being iterated.
    */
   public void log(int level, String message, Throwable e) {
      if (level >= Logger.level) {
         if (level >= ERROR) {
            SYSTEM.logStatus();
         }
         
         synchronized(writers) {
            for (LogWriter writer : writers) {
               writer.log(component, level, message, e);
            }
         }
      }
   }
   
   public void log(int level, String message) {
      log(level, message, null);
   }
   
   public void log(int level, Throwable e) {
      // An exception-only call passes an empty message rather than null.
      log(level, "", e);
   }
   
   public void error(String message, Throwable e) {
      log(ERROR, message, e);
   }
   
   public void error(Exception e) {
      log(ERROR, e);
   }
   
   public void error(String message) {
      log(ERROR, message);
   }
   
   public void info(String message) {
      log(INFO, message);
   }
   
   public void debug(String message) {
      log(DEBUG, message);
   }
   
   public void trace(String message) {
      log(TRACE, message);
   }
   
   public void warn(String message) {
      log(WARN, message);
   }
   
   public void warn(String message, Exception e) {
      log(WARN, message, e);
   }
   
   public void logStatus() {
      if (this == SYSTEM) return;
   }
}
