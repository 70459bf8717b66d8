/*
 * Appends formatted log entries to a rotating set of text files in a directory that must be set
 * first. Each public level method goes through log and logWithTag. These drop entries below
 * minPriority, build the message text and any stack trace, and pass it to writeEntry. writeEntry
 * holds the class lock, opens the newest file if needed, writes one line with a timestamp,
 * priority label, tag and thread, and counts the characters written. When the count passes
 * maxFileSize, each file moves down one slot, the oldest is deleted and a new file starts. Write
 * failures are dropped silently.
 */
package com.garrobex.ids;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logging and diagnostics.
 */
public class Ln
{
    /**
     * A null message is logged as a fixed placeholder instead of failing.
     */
    protected static String toLogString(Object msg)
    {
        return (msg != null) ? msg.toString() : "(null);";
    }

    /**
     * Synchronized on the class, so entries from different threads never interleave and the shared
     * writer, counter and date format are used by one thread at a time. An entry is one line:
     * timestamp, label, tag, " [id name] ", message. Any IOException from opening, rotating or
     * writing is swallowed, so the caller never sees it and the entry is lost.
     */
    protected synchronized static void writeEntry(int priority, String tag, String message)
    {
        // Until setLogFileBasePath has been called, every entry is discarded.
        if (logDirectory == null)
            return;

        try {
            // Must run before any write: it rotates if earlier entries pushed the count past the
            // limit, and it opens the file when no writer is open.
            openLogFile();
            String timestamp = timestampFormat.format(new Date());
            String priorityLabel = getPriorityLabel(priority);
            String threadLabel = " [" + Thread.currentThread().getId() + " " + Thread.currentThread().getName() + "] ";
            writer.write(timestamp);
            writer.write(priorityLabel);
            writer.write(tag);
            writer.write(threadLabel);
            writer.write(message);
            writer.newLine();
            // Flushing after each entry keeps the file complete up to the last entry if the
            // process dies.
            writer.flush();
            // Counts characters plus one for the newline, not encoded bytes. The limit is only
            // checked before the next entry, so a file can pass maxFileSize by one entry.
            bytesWritten += timestamp.length() + priorityLabel.length() + tag.length() + threadLabel.length() + message.length() + 1;
        }
        catch (IOException e) {
        }
    }

    /**
     * Every level method comes through here, so every entry is tagged with the package name.
     */
    protected static void log(int priority, Throwable t, Object fmt, Object[] arg)
    {
        logWithTag(priority, t, fmt, arg, "com.garrobex.ids");
    }

    /**
     * Builds the text as the formatted message, a newline, then the stack trace, so a call with
     * both gives the message line followed by the trace lines. A call with neither writes an empty
     * message.
     */
    protected static void logWithTag(int priority, Throwable t, Object fmt, Object[] arg, String tag)
    {
        // With minPriority at INFO, verbose and debug calls return here before any formatting.
        if (priority < minPriority)
            return;

        StringBuilder builder = new StringBuilder();
        if (fmt != null) {
            // Formatting only happens when arguments are given, so a fmt containing "%" with no
            // arguments is written literally. With arguments, fmt must be a String or the cast
            // fails. Example: i("n=%d", 5) writes "n=5".
            if ((arg != null) && (arg.length > 0))
                builder.append(String.format((String) fmt, arg));
            else
                builder.append(toLogString(fmt));
        }
        if (t != null) {
            if (builder.length() > 0)
                builder.append("\n");
            // getStackTraceString returns the throwable's class, message and stack frames as one
            // string.
            builder.append(android.util.Log.getStackTraceString(t));
        }
        writeEntry(priority, tag, builder.toString());
    }

    /**
     * Verbose-level log to file.
     *
     * @param fmt String to log, or format for string.
     * @param arg Optional formatting arguments.
     */
    public static void v(Object fmt, Object... arg)
    {
        log(android.util.Log.VERBOSE, null, fmt, arg);
    }

    /**
     * Verbose-level log to file.
     *
     * @param t Throwable to log.
     */
    public static void v(Throwable t)
    {
        log(android.util.Log.VERBOSE, t, null, null);
    }

    /**
     * Verbose-level log to file.
     *
     * @param fmt String to log, or format for string.
     * @param arg Optional formatting arguments.
     */
    public static void v(Throwable t, Object fmt, Object... arg)
    {
        log(android.util.Log.VERBOSE, t, fmt, arg);
    }

    /**
     * Debug-level log to file.
     *
     * @param fmt String to log, or format for string.
     * @param arg Optional formatting arguments.
     */
    public static void d(Object fmt, Object... arg)
    {
        log(android.util.Log.DEBUG, null, fmt, arg);
    }

    /**
     * Debug-level log to file.
     *
     * @param t Throwable to log.
     */
    public static void d(Throwable t)
    {
        log(android.util.Log.DEBUG, t, null, null);
    }

    /**
     * Debug-level log to file.
     *
     * @param fmt String to log, or format for string.
     * @param arg Optional formatting arguments.
     */
    public static void d(Throwable t, Object fmt, Object... arg)
    {
        log(android.util.Log.DEBUG, t, fmt, arg);
    }

    /**
     * Info-level log to file.
     *
     * @param fmt String to log, or format for string.
     * @param arg Optional formatting arguments.
     */
    public static void i(Object fmt, Object... arg)
    {
        log(android.util.Log.INFO, null, fmt, arg);
    }

    /**
     * Info-level log to file.
     *
     * @param t Throwable to log.
     */
    public static void i(Throwable t)
    {
        log(android.util.Log.INFO, t, null, null);
    }

    /**
     * Info-level log to file.
     *
     * @param fmt String to log, or format for string.
     * @param arg Optional formatting arguments.
     */
    public static void i(Throwable t, Object fmt, Object... arg)
    {
        log(android.util.Log.INFO, t, fmt, arg);
    }

    /**
     * Info-level log to file as a special "trace" entry
     *
     * @param fmt String to log, or format for string.
     * @param arg Optional formatting arguments.
     */
    public static void t(Object fmt, Object... arg)
    {
        // Same as i: trace entries use the INFO priority and label, so nothing in the file tells
        // them apart.
        log(android.util.Log.INFO, null, fmt, arg);
    }

    /**
     * Warning-level log to file.
     *
     * @param fmt String to log, or format for string.
     * @param arg Optional formatting arguments.
     */
    public static void w(Object fmt, Object... arg)
    {
        log(android.util.Log.WARN, null, fmt, arg);
    }

    /**
     * Warning-level log to file.
     *
     * @param t Throwable to log.
     */
    public static void w(Throwable t)
    {
        log(android.util.Log.WARN, t, null, null);
    }

    /**
     * Warning-level log to file.
     *
     * @param fmt String to log, or format for string.
     * @param arg Optional formatting arguments.
     */
    public static void w(Throwable t, Object fmt, Object... arg)
    {
        log(android.util.Log.WARN, t, fmt, arg);
    }

    /**
     * Error-level log to file.
     *
     * @param fmt String to log, or format for string.
     * @param arg Optional formatting arguments.
     */
    public static void e(Object fmt, Object... arg)
    {
        log(android.util.Log.ERROR, null, fmt, arg);
    }

    /**
     * Error-level log to file.
     *
     * @param t Throwable to log.
     */
    public static void e(Throwable t)
    {
        log(android.util.Log.ERROR, t, null, null);
    }

    /**
     * Error-level log to file.
     *
     * @param fmt String to log, or format for string.
     * @param arg Optional formatting arguments.
     */
    public static void e(Throwable t, Object fmt, Object... arg)
    {
        log(android.util.Log.ERROR, t, fmt, arg);
    }

    /** Must be called before logging can run, in order to choose where to save the log files. */
    public static void setLogFileBasePath(String path)
    {
        // Only new file names use this path. A writer that is already open keeps writing to its
        // old file until the next rotation closes it. The mkdirs result is not checked, so a bad
        // path shows up only as lost entries.
        logDirectory = path;
        new File(path).mkdirs();
    }

    public static final boolean LOGS_ENABLED = true;
    public static final boolean logToLogcat = false;
    /**
     * Limit on the character count kept by writeEntry; 500000 is about half a megabyte of ASCII
     * text per file.
     */
    public static final long maxFileSize = 500000;
    /**
     * Total files kept, including the current one: ids.txt, ids.2.txt and ids.3.txt.
     */
    public static final int maxNumFiles = 3;
    /**
     * LOGS_ENABLED is true, so this is INFO.
     */
    public static final int minPriority = LOGS_ENABLED ? android.util.Log.INFO : android.util.Log.ERROR;
    private static String logDirectory;
    /**
     * Not thread-safe on its own; it is only used inside the synchronized writeEntry. The trailing
     * space separates the timestamp from the label.
     */
    static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS ");
    /**
     * Null before the first entry and again right after a rotation; openLogFile reopens it when
     * needed.
     */
    static BufferedWriter writer;
    /**
     * Character count of the current file. It is reset to the file's length on each open, so
     * appending to an existing file after a restart continues the count.
     */
    static long bytesWritten = 0;

    /**
     * Rotation is checked before opening, so the first entry after the limit is crossed goes to a
     * new file. Files are opened in append mode, so entries from earlier runs are kept and
     * counted.
     */
    static void openLogFile()
            throws IOException
    {
        if (bytesWritten > maxFileSize)
            rotateLogFiles();

        if ((writer == null) && (logDirectory != null)) {
            String path = getLogFileName(1);
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, true)));
            // Example: reopening a 120000-character file sets the counter to 120000, which leaves
            // 380000 before the next rotation.
            bytesWritten = new File(path).length();
        }
    }

    /**
     * Moves files starting from the oldest slot, so no rename overwrites a file that has not moved
     * yet. With three files: delete ids.3.txt, rename ids.2.txt to ids.3.txt, then ids.txt to
     * ids.2.txt. Delete and rename results are ignored, so an empty slot is skipped quietly. The
     * counter is not reset here; openLogFile sets it from the new file's length.
     */
    static void rotateLogFiles()
            throws IOException
    {
        if (writer != null) {
            writer.close();
            writer = null;
        }

        new File(getLogFileName(maxNumFiles)).delete();
        for (int n = maxNumFiles - 1; n >= 1; n--)
            (new File(getLogFileName(n))).renameTo(new File(getLogFileName(n + 1)));
    }

    static String getLogFileName(int n)
    {
        // Slot 1 has no number and gives dir + "/ids.txt"; slot 2 gives dir + "/ids.2.txt".
        return logDirectory + "/ids" + (n == 1 ? "" : "." + Integer.toString(n)) + ".txt";
    }

    static String getPriorityLabel(int prioroty)
    {
        // Each label ends with a space so the tag can follow directly; an unknown priority gives
        // BADPRI.
        switch (prioroty)
        {
            case android.util.Log.VERBOSE:
                return "VERBOSE ";
            case android.util.Log.DEBUG:
                return "DEBUG ";
            case android.util.Log.INFO:
                return "INFO  ";
            case android.util.Log.WARN:
                return "WARN  ";
            case android.util.Log.ERROR:
                return "ERROR ";
            case android.util.Log.ASSERT:
                return "ASSERT ";
            default:
                return "BADPRI ";
        }
    }
}
