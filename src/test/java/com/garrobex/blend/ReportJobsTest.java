/*
 * Checks the error report, crash handling, minidump cleanup, log rotation and the network
 * broadcast, all against files in the app's logs directory. Report tests tap or launch the report
 * screen and read the chooser from app.host.outside, opening the shared zip through the content
 * resolver with zipped. The crash test swaps the process-wide default uncaught-exception handler
 * and restores it afterwards.
 */
package com.garrobex.blend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import com.garrobex.blend.dumps.DumpCleanupTask;
import com.garrobex.stubs.ShadowPP2P;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp")
public class ReportJobsTest {
    @Rule
    public final AppSession app = new AppSession();

    private final File logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");

    /**
     * Reads entries until getNextEntry returns null; try-with-resources closes both streams even
     * if reading fails.
     */
    private List<String> zipped(Uri uri) throws Exception {
        List<String> names = new ArrayList<>();
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void theErrorReportZipsTheLogsAndDumpsForAnAppTheUserPicks() throws Exception {
        BlendSelectDeviceActivity list = app.signIn();
        Files.write(new File(logs, "engine.dmp").toPath(), new byte[] {1, 2, 3});
        app.tap(list, list.getString(R.string.report_problem));

        // The chooser can arrive after the tap returns, so the test waits for it before reading.
        assertTrue(app.host.waitFor(() -> !app.host.outside.isEmpty(), AppSession.WAIT));
        Intent chooser = app.host.outside.get(0);
        // The chooser wraps the share intent in EXTRA_INTENT; its stream list holds one
        // FileProvider zip URI with the main log and the seeded dump inside.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("application/zip", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(android.os.Build.MODEL));
        Uri zip = share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("com.garrobex.blend.FileProviderAuthority", zip.getAuthority());
        List<String> names = zipped(zip);
        assertTrue(names.contains("com.garrobex.blend.txt"));
        assertTrue(names.contains("engine.dmp"));
    }

    @Test
    public void aReportThatCannotBeZippedSaysSoAndCancellingRemovesIt() throws Exception {
        app.launch(LaunchActivity.class);
        // A log that cannot be read makes the zip fail.
        new File(logs, "broken.txt").mkdirs();
        app.launch(ErrorReportActivity.class);
        assertTrue(app.host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), AppSession.WAIT));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_report_failed_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Cancelling the failure dialog ends ErrorReportActivity, and no .zip may be left in logs.
        dialog.cancel();
        app.host.settle();
        assertFalse(app.host.top() instanceof ErrorReportActivity);
        assertEquals(0, logs.listFiles((dir, name) -> name.endsWith(".zip")).length);
    }

    @Test
    public void uncaughtExceptionsAreLoggedAndPassedOnAndOldDumpsRemoved() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // The collecting handler is set before install, so it is the one the crash handler passes
        // each exception on to; the original goes back in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        try {
            CrashDumpHandler.install(logs.getAbsolutePath());
            File oldDump = new File(logs, "old_dump.hprof");
            Files.write(oldDump.toPath(), new byte[] {1});

            // The first exception both reaches the collector and removes the stale .hprof file.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            assertEquals("boom", passedOn.get(0).getMessage());
            assertFalse(oldDump.exists());
            // An OutOfMemoryError is passed on too, and the log records both the message and the
            // hprof dump path in logs.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new OutOfMemoryError());
            assertEquals(2, passedOn.size());
            String log = new String(Files.readAllBytes(new File(logs, "com.garrobex.blend.txt").toPath()));
            assertTrue(log.contains("boom"));
            assertTrue(log.contains("Dumping hprof data to: " + logs));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    @Test
    public void onlyTheTwoNewestMinidumpsStayAndTheLogRotatesAtItsLimit() throws Exception {
        app.launch(LaunchActivity.class);
        for (int i = 0; i < 4; i++) {
            File dump = new File(logs, i + ".dmp");
            Files.write(dump.toPath(), new byte[] {1});
            // Times rise with the index, 1,000,000 ms for 0.dmp up to 4,000,000 ms for 3.dmp, so
            // 2.dmp and 3.dmp are the two newest and the ones kept.
            dump.setLastModified(1000000L * (i + 1));
        }
        new DumpCleanupTask().execute(logs.getAbsolutePath());
        // The task runs asynchronously, so the test waits for 1.dmp to go before checking the
        // rest.
        assertTrue(app.host.waitFor(() -> !new File(logs, "1.dmp").exists(), AppSession.WAIT));
        assertFalse(new File(logs, "0.dmp").exists());
        assertTrue(new File(logs, "2.dmp").exists() && new File(logs, "3.dmp").exists());

        // A 1000-character line written 1200 times gives about 1.2 MB of text, over 1 MiB, so the
        // log rotates: the rotated file holds more than 1 MiB and the current one less.
        String line = new String(new char[1000]).replace('\0', 'x');
        for (int i = 0; i < 1200; i++) {
            Logger.info("ReportJobsTest", line);
        }
        assertTrue(new File(logs, "com.garrobex.blend.2.txt").length() > 1024 * 1024);
        assertTrue(new File(logs, "com.garrobex.blend.txt").length() < 1024 * 1024);
    }

    @Test
    public void aNetworkChangeReachesTheEngine() {
        app.launch(LaunchActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.host.settle();
        // The not-null check shows a state was reported at all before its value is checked as
        // disconnected.
        assertNotNull(ShadowPP2P.networkConnected);
        assertFalse(ShadowPP2P.networkConnected);
    }
}
