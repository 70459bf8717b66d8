package com.garrobex.blend;

import android.os.Debug;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * <p>
 * Default implementation for {@link Thread.UncaughtExceptionHandler}.
 * </p>
 * <p>
 * This exception handler will dump the currently allocated Java heap on an {@link OutOfMemoryError} exception.
 * </p>
 *
 * @see Thread#setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler)
 */
public class CrashDumpHandler implements Thread.UncaughtExceptionHandler {

    private final static String logTag = CrashDumpHandler.class.getSimpleName();
    private static CrashDumpHandler instance = null;
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final String dumpDir;

    /**
     * Creates a {@code CrashDumpHandler} that initializes the dump destination directory.
     *
     * @param dumpDir
     *            The destination to store dump files.
     */
    private CrashDumpHandler(final String dumpDir) {

        this.dumpDir = dumpDir;
        // Captures the handler installed before this one so uncaught exceptions are still passed
        // on to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Installs the crash dump Java heap exception handler.
     *
     * @param logDir
     *            The destination directory to store dump files.
     */
    public static void install(final String logDir) {

        // Install default exception handler only once
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashDumpHandler)) {
            // The static reference keeps the installed instance reachable.
            CrashDumpHandler.instance = new CrashDumpHandler(logDir);
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
    }

    /**
     * Dump the instances on the Java heap
     */
    private void dumpHeap() {

        // Drain garbage collector
        System.gc();
        try {
            // Colons in the time are replaced with underscores; the name ends in FILE_EXTENSION so
            // DumpFileFilter finds it and later deletes it.
            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH_mm_ssZ", Locale.US);
            final String dumpFile = new File(dumpDir, df.format(new Date()) + DumpFileFilter.FILE_EXTENSION)
                    .getAbsolutePath();
            Logger.info(logTag, "Dumping hprof data to: " + dumpFile);
            Debug.dumpHprofData(dumpFile);
            Logger.info(logTag, "Hprof data dump successfully to file " + dumpFile);
        } catch (final Exception e) {
            Logger.errorWithThrowable(logTag, "Failed to dump hprof data.", e);
        }
    }

    /**
     * Lists all the dump files under the log directory
     *
     * @return All the dump files or {@code null} if log directory does not exist or not a directory or null of error
     *         occurred in accessing the directory.
     */
    public File[] listDumpFiles() {

        final DumpFileFilter dumpFileFilter = new DumpFileFilter(this);
        // Returns null when dumpDir is missing or not a directory, so callers must check for null.
        return new File(dumpDir).listFiles(dumpFileFilter);
    }

    /**
     * <p>
     * Delete all the existing dump files in the log directory
     * </p>
     */
    public void deleteDumpFiles() {

        final File[] dumpFiles = listDumpFiles();
        if (dumpFiles != null) {
            for (final File df : dumpFiles) {
                if (!df.delete()) {
                    Logger.warnFormat(logTag, null, "Failed to delete dump file: %s", df);
                }
            }
        }
    }

    /**
     * <p>
     * This implements the {@link Thread.UncaughtExceptionHandler#uncaughtException(Thread, Throwable)} method.
     * {@inheritDoc}
     * </p>
     * <p>
     * Logs the exception, deletes old dump files and dumps the heap on an {@link OutOfMemoryError}.
     * </p>
     *
     * @see Thread.UncaughtExceptionHandler#uncaughtException(Thread, Throwable)
     */
    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {

        // Keep exceptions from escaping the handler itself
        try {
            Logger.errorWithThrowable(logTag, "Uncaught exception: ", ex);
            Logger.errorWithThrowable(logTag, "Caused by: ", ex.getCause());
            // Old dumps are removed on every uncaught exception, before any new dump is written.
            deleteDumpFiles();
            // Only dump the heap for non-release builds
            if (!BuildConfigHelper.isRelease() &&
                    (ex.getClass().equals(OutOfMemoryError.class) ||
                    (ex.getCause() != null && ex.getCause().getClass().equals(OutOfMemoryError.class)))) {
                dumpHeap();
            }
        } catch (final Exception e) {
            // Do nothing
        }

        // Runs even when logging or dumping failed, so the previous handler still sees the
        // exception.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

}
