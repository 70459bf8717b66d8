/*
 * Sends each message to logcat in non-release builds and, once setLogDir is called, appends it
 * with timestamp, priority, tag and thread to a text file in that directory. Every public method
 * goes through log, which builds the message and stack trace. log then calls writeLine, which
 * holds the class lock while it opens, rotates and writes the shared static writer. Files rotate
 * after about one megabyte, keeping the live file and up to nine numbered older ones.
 */
package com.garrobex.blend;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("static-method")
public class Logger {

  public static final boolean debugEnabled = !BuildConfigHelper.isRelease();
  @SuppressLint("SimpleDateFormat")
  static SimpleDateFormat dateFormat = new SimpleDateFormat(
    "yyyy/MM/dd HH:mm:ss.SSS ");
  private static String logDir;
  /**
   * Characters written to the live file, plus one per newline; set to the file's length whenever
   * the file is opened.
   */
  static long bytesWritten = 0;
  static BufferedWriter writer;

  public final static String getLogDir() {
    return logDir;
  }

  static String priorityLabel(int priority) {
    // Labels are padded so short names line up: INFO and WARN get two spaces. An unknown priority
    // gives BADPRI.
    String label = "BADPRI ";

    switch (priority) {
      case Log.VERBOSE:
        label = "VERBOSE ";
        break;
      case Log.DEBUG:
        label = "DEBUG ";
        break;
      case Log.INFO:
        label = "INFO  ";
        break;
      case Log.WARN:
        label = "WARN  ";
        break;
      case Log.ERROR:
        label = "ERROR ";
        break;
      case Log.ASSERT:
        label = "ASSERT ";
        break;
      default:
        break;
    }

    return label;
  }

  protected static String safeString(Object obj) {
    return (obj == null) ? "(null);" : obj.toString();
  }

  protected static synchronized void writeLine(int priority, String tag,
    String message) {

    try {
      // Until setLogDir runs, file logging is off and messages reach only logcat, and only when
      // debugEnabled is set.
      if (logDir == null) {
        return;
      }

      ensureWriterOpen();

      String dateStamp = dateFormat.format(new Date());
      String threadId = " [" + Thread.currentThread().getId() + " "
        + Thread.currentThread().getName() + "] ";
      String priorityLabel = priorityLabel(priority);

      writer.write(dateStamp);
      writer.write(priorityLabel);
      writer.write(tag);
      writer.write(threadId);
      writer.write(message);
      writer.newLine();
      // Flushed after each line so the file is current even if the process dies.
      writer.flush();

      final int lineLen = dateStamp.length() + priorityLabel.length()
        + tag.length() + threadId.length() + message.length() + 1; // one more
                                                                   // for newline
      bytesWritten += lineLen;
    } catch (IOException ex) {
      // Eat logging exceptions
    }
  }

  protected static void log(int type, String tag, Throwable ex, String msg,
    Object... args) {

    // Log.VERBOSE is the lowest Android priority, so smaller values are dropped.
    if (type < Log.VERBOSE) {
      return;
    }

    StringBuilder sb = new StringBuilder();

    if (msg != null) {
      // Only the Format methods pass arguments; the other methods send none, so a percent sign in
      // their message is written as is.
      if (args != null && args.length > 0) {
        sb.append(String.format(msg, args));
      } else {
        sb.append(safeString(msg));
      }
    }

    if (ex != null) {
      if (sb.length() > 0) {
        sb.append("\n");
      }
      sb.append(Log.getStackTraceString(ex));
    }

    if (debugEnabled) {
      Log.println(type, tag, sb.toString());
    }

    writeLine(type, tag, sb.toString());
  }

  /**
   * Changes only the directory; an already open writer keeps its file until the next rotation
   * reopens it in the new directory.
   */
  public static void setLogDir(String dir) {
    logDir = dir;
    File logDirectory = new File(dir);
    logDirectory.mkdirs();
  }

  public static void error(String tag, String msg) {
    log(Log.ERROR, tag, null, msg);
  }

  public static void errorFormat(String tag, Throwable ex, String msg,
    Object... args) {
    log(Log.ERROR, tag, ex, msg, args);
  }

  public static void errorWithThrowable(String tag, String msg, Throwable ex) {
    log(Log.ERROR, tag, ex, msg, new Object[] {});
  }

  /**
   * Index 1 is the live file and has no suffix; other indexes add ".N", e.g. 3 gives
   * com.garrobex.blend.3.txt.
   */
  static String logFilePath(int index) {
    String extension = "";
    if (index != 1) {
      extension = "." + index;
    }

    File file = new File(logDir, "com.garrobex.blend" + extension + ".txt");

    return file.getPath();
  }

  static void ensureWriterOpen() throws IOException {

    // 1024 * 1024 = 1048576; past this count the files rotate, and the live file reopens empty
    // below.
    if (bytesWritten > 1024 * 1024) {
      rotateLogFiles();
    }

    if (writer == null && logDir != null) {
      String logPath = logFilePath(1);
      writer = new BufferedWriter(new OutputStreamWriter(
        new FileOutputStream(logPath, true /* append */)));
      bytesWritten = new File(logPath).length();
    }
  }

  public static void warn(String tag, String msg) {
    log(Log.WARN, tag, null, msg);
  }

  public static void warnFormat(String tag, Throwable ex, String msg,
    Object... args) {
    log(Log.WARN, tag, ex, msg, args);
  }

  static void rotateLogFiles() throws IOException {
    if (writer != null) {
      writer.close();
      writer = null;
    }

    // Rotation deletes .10, then renames 9 to 10 down to 1 to 2, so the live file becomes .2 and
    // index 1 is free for ensureWriterOpen.
    new File(logFilePath(10)).delete();

    for (int fileN = 9; fileN >= 1; fileN--) {
      new File(logFilePath(fileN)).renameTo(new File(logFilePath(fileN + 1)));
    }
  }

  public static void info(String tag, String msg) {
    log(Log.INFO, tag, null, msg);
  }

  public static void debugFormat(String tag, Throwable ex, String msg,
    Object... args) {
    log(Log.DEBUG, tag, ex, msg, args);
  }

  public static void debug(String tag, String msg) {
    log(Log.DEBUG, tag, null, msg);
  }

  public static void verbose(String tag, String msg) {
    log(Log.VERBOSE, tag, null, msg);
  }
}
