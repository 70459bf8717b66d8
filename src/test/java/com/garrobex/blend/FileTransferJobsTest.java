package com.garrobex.blend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.garrobex.stubs.DeviceStandIn;
import com.garrobex.stubs.ShadowRendererWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp")
public class FileTransferJobsTest {
    private static final String NOTES = "/blendcore/device/webdav/shared/documents/notes.txt";
    private static final byte[] NOTES_TEXT = "Notes kept on the phone.\n".getBytes();

    @Rule
    public final AppSession app = new AppSession();

    private WebViewActivity session;
    private ShadowRendererWebView page;
    private String token;
    private final Context context = RuntimeEnvironment.getApplication();

    private void startSession() throws Exception {
        session = app.session();
        page = app.page(session);
        // The bridge hands out a token through a prompt call, and every BlendNative call below
        // passes it back.
        token = page.prompt("", "blend:secure.bridge.request");
    }

    private static File downloads(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /**
     * Builds the download request JSON by concatenation, so source and name must not contain
     * quotes or backslashes.
     */
    private void download(String source, String name, long size) throws Exception {
        page.call("BlendNative", "requestNativeFileTransfer", token, "{\"type\":\"download\",\"files\":[{\"downloadSource\":\""
                + source + "\",\"fileName\":\"" + name + "\",\"clientData\":\"c\",\"size\":" + size + "}]}");
    }

    private boolean reported(String text) {
        for (String script : page.scripts) {
            // Progress reaches the page as script text with its quotes escaped, so backslashes are
            // removed before looking for a JSON fragment.
            if (script.contains("fileTransferProgress") && script.replace("\\", "").contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the page was told that bytes of a file arrived. */
    private boolean transferring() {
        // Allows one to three characters, such as an escaped quote, between the key and the colon,
        // and needs a first digit of 1 to 9, so bytesProcessed\":4096 matches and a progress of 0
        // does not.
        return Pattern.compile("bytesProcessed.{1,3}:[1-9]").matcher(String.join(" ", page.scripts)).find();
    }

    private Notification notification(int title) {
        for (Notification notification : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Notifications are matched by content title against the given string resource, and
            // the first match is returned.
            if (context.getString(title).equals(shadowOf(notification).getContentTitle())) {
                return notification;
            }
        }
        return null;
    }

    private boolean notified(int title) {
        return notification(title) != null;
    }

    /** A 512 KiB file on the phone, served slowly enough to act on while it downloads. */
    private byte[] bigFile(String path) throws Exception {
        // Seed 7 gives the same content on every run, so a resumed download can be compared byte
        // for byte; throttle 50 keeps the transfer running long enough to act on.
        byte[] data = new byte[512 * 1024];
        new Random(7).nextBytes(data);
        File file = new File("target/device-files/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        DeviceStandIn.connected().set("throttle", "50");
        return data;
    }

    @Test
    public void pageDownloadsAreSavedUnderUniqueNamesReportedNotifiedAndListed() throws Exception {
        startSession();
        download(NOTES, "notes.txt", NOTES_TEXT.length);
        // A second download under the same name is saved as notes(1).txt, and both count as
        // completed in the download manager.
        assertTrue(app.host.waitFor(() -> downloads("notes.txt").exists() && reported("\"completed\""), AppSession.WAIT));
        download(NOTES, "notes.txt", NOTES_TEXT.length);
        assertTrue(app.host.waitFor(() -> downloads("notes(1).txt").exists(), AppSession.WAIT));

        assertArrayEquals(NOTES_TEXT, Files.readAllBytes(downloads("notes(1).txt").toPath()));
        assertTrue(app.host.waitFor(() -> notified(R.string.notification_download_content_success), AppSession.WAIT));
        assertEquals(2, shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getCompletedDownloadsCount());
    }

    @Test
    public void aTransferCanCarryClientDataAndBeCancelled() throws Exception {
        startSession();
        bigFile("webdav/shared/big.bin");
        download("/blendcore/device/webdav/shared/big.bin", "big.bin", 512 * 1024);
        assertTrue(app.host.waitFor(this::transferring, AppSession.WAIT));
        // The first transferId in the pushed scripts belongs to the only running transfer.
        Matcher id = Pattern.compile("transferId.{1,3}:(\\d+)").matcher(String.join(" ", page.scripts));
        assertTrue(id.find());

        // Client data set here must show up in later progress; cancel must report cancelled and
        // leave no file once pending work settles.
        page.call("BlendNative", "nativeTransferControl", token, "clientData", id.group(1), "mine");
        assertTrue(app.host.waitFor(() -> reported("\"clientData\":\"mine\""), AppSession.WAIT));
        page.call("BlendNative", "nativeTransferControl", token, "cancel", id.group(1), "");
        assertTrue(app.host.waitFor(() -> reported("\"cancelled\""), AppSession.WAIT));
        app.host.settle();
        assertFalse(downloads("big.bin").exists());
    }

    @Test
    public void aDownloadCancelledWhileQueuedNeverRunsAndCanBeRequestedAgain() throws Exception {
        startSession();
        bigFile("webdav/shared/big.bin");
        bigFile("webdav/shared/big2.bin");
        download("/blendcore/device/webdav/shared/big.bin", "big.bin", 512 * 1024);
        download("/blendcore/device/webdav/shared/big2.bin", "big2.bin", 512 * 1024);
        download(NOTES, "notes.txt", NOTES_TEXT.length);
        assertTrue(app.host.waitFor(() -> reported("notes.txt"), AppSession.WAIT));
        // Transfer ids grow, so the queued notes.txt has the highest one.
        Matcher ids = Pattern.compile("transferId.{1,3}:(\\d+)").matcher(String.join(" ", page.scripts));
        int queued = 0;
        while (ids.find()) {
            queued = Math.max(queued, Integer.parseInt(ids.group(1)));
        }

        // Cancelling notes.txt while it waits behind both big files; with the throttle lifted big2
        // finishes, notes.txt must stay absent for 2 s, and a fresh request for it still goes
        // through.
        page.call("BlendNative", "nativeTransferControl", token, "cancel", String.valueOf(queued), "");
        DeviceStandIn.connected().set("throttle", "0");
        assertTrue(app.host.waitFor(() -> downloads("big2.bin").length() == 512 * 1024, AppSession.WAIT));
        assertFalse(app.host.waitFor(() -> downloads("notes.txt").exists(), 2000));
        download(NOTES, "notes.txt", NOTES_TEXT.length);
        assertTrue(app.host.waitFor(() -> downloads("notes.txt").exists(), AppSession.WAIT));
    }

    @Test
    public void aDownloadCutByALostConnectionResumesWithARangeRequest() throws Exception {
        startSession();
        byte[] data = bigFile("webdav/shared/big.bin");
        download("/blendcore/device/webdav/shared/big.bin", "big.bin", data.length);
        assertTrue(app.host.waitFor(this::transferring, AppSession.WAIT));

        DeviceStandIn.dropTunnel();
        app.tap(app.await(DisconnectActivity.class), "Reconnect");
        assertTrue(app.host.waitFor(() -> app.phoneReceived("push: addListener:notifications")
                && DeviceStandIn.connected().received.stream().anyMatch(line -> line.startsWith("range: bytes=")), AppSession.WAIT));
        DeviceStandIn.connected().set("throttle", "0");
        assertTrue(app.host.waitFor(() -> downloads("big.bin").length() == data.length, AppSession.WAIT));
        assertArrayEquals(data, Files.readAllBytes(downloads("big.bin").toPath()));
    }

    @Test
    public void aLostNetworkMarksTheRunningDownloadForRetry() throws Exception {
        startSession();
        bigFile("webdav/shared/big.bin");
        download("/blendcore/device/webdav/shared/big.bin", "big.bin", 512 * 1024);
        assertTrue(app.host.waitFor(this::transferring, AppSession.WAIT));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network and broadcasting the change is expected to move the running
        // task in the download registry to RETRY; the registry and the state are private, so
        // reflection reads them.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Object registry = ReflectionHelpers.callStaticMethod(Class.forName("com.garrobex.blend.filemanager.DownloadRegistry"), "getInstance");
        Object task = ((java.util.Collection<?>) ReflectionHelpers.callInstanceMethod(registry, "getAll")).iterator().next();
        assertTrue(app.host.waitFor(() -> "RETRY".equals(String.valueOf((Object) ReflectionHelpers.getField(task, "state"))), AppSession.WAIT));
    }

    private Uri pickedFile(String name) throws Exception {
        // The picked file is written under the app's files directory and handed over as a
        // FileProvider content URI, the form a picker returns.
        File file = new File(context.getFilesDir(), "logs/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "a picked file".getBytes());
        return FileProvider.getUriForFile(context, "com.garrobex.blend.FileProviderAuthority", file);
    }

    private void pickAndUpload(String name) throws Exception {
        // Asking for the picker records an outside intent; the latest one is answered with
        // RESULT_OK and the picked file, which starts the upload into the given folder.
        page.call("BlendNative", "displayFilePicker", token, "/blendcore/device/webdav/shared/downloads");
        app.host.settle();
        Intent picker = app.host.outside.get(app.host.outside.size() - 1);
        app.host.answerOutside(picker, Activity.RESULT_OK, new Intent().setData(pickedFile(name)));
    }

    @Test
    public void pickedFilesUploadUnderAFreeNameAndARefusedUploadFails() throws Exception {
        startSession();
        pickAndUpload("photo.txt");
        File first = new File("target/device-files/webdav/shared/downloads/photo.txt");
        assertTrue(app.host.waitFor(() -> first.exists() && notified(R.string.file_upload_finished), AppSession.WAIT));
        assertEquals("a picked file", new String(Files.readAllBytes(first.toPath())));
        pickAndUpload("photo.txt");
        // A name clash on upload adds -1 before the extension, giving photo-1.txt, unlike
        // downloads, which use notes(1).txt; a name with no extension such as Makefile becomes
        // Makefile-1.
        assertTrue(app.host.waitFor(() -> new File("target/device-files/webdav/shared/downloads/photo-1.txt").exists(), AppSession.WAIT));
        new File("target/device-files/webdav/shared/downloads/Makefile").createNewFile();
        pickAndUpload("Makefile");
        assertTrue(app.host.waitFor(() -> new File("target/device-files/webdav/shared/downloads/Makefile-1").exists(), AppSession.WAIT));

        DeviceStandIn.connected().set("readOnly", "true");
        pickAndUpload("photo.txt");
        assertTrue(app.host.waitFor(() -> notified(R.string.file_upload_failed), AppSession.WAIT));
    }

    private long opened() {
        // Counts view intents for notes.txt, that is, how often the downloaded file was handed to
        // another app to open.
        return app.host.outside.stream().filter(intent -> Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getDataString() != null && intent.getDataString().endsWith("notes.txt")).count();
    }

    @Test
    public void aDownloadLinkDownloadsThenOpensAndLaterOpensTheLocalCopy() throws Exception {
        startSession();
        // Following a link with download=1 saves the file and then opens it; following it again
        // opens the saved copy instead of saving notes(1).txt.
        page.follow("http://127.0.0.1:2708" + NOTES + "?download=1");
        assertTrue(app.host.waitFor(() -> opened() == 1, AppSession.WAIT));
        assertTrue(downloads("notes.txt").exists());

        page.follow("http://127.0.0.1:2708" + NOTES + "?download=1");
        assertTrue(app.host.waitFor(() -> opened() == 2, AppSession.WAIT));
        assertFalse(downloads("notes(1).txt").exists());
    }

    @Test
    public void attachmentsDownloadWithTheirNotificationAndTheTempFolderIsClearedPerSession() throws Exception {
        // A file left in the temp folder beforehand must be gone once a session starts.
        File temp = new File(context.getExternalFilesDir(null), "temp/old.txt");
        temp.getParentFile().mkdirs();
        Files.write(temp.toPath(), "left over".getBytes());
        startSession();
        assertFalse(temp.exists());

        // sendToken with an attachment URL downloads it as report.txt and posts the success
        // notification.
        page.call("BlendNative", "sendToken", token,
                "http://127.0.0.1:2708/blendcore/messages/broker/attachment?sid=1&mid=2&aid=3");
        assertTrue(app.host.waitFor(() -> notified(R.string.notification_download_content_success)
                && downloads("report.txt").exists(), AppSession.WAIT));

        // Swiping the progress notification away cancels the download.
        bigFile("attachments/4-big.bin");
        page.call("BlendNative", "sendToken", token,
                "http://127.0.0.1:2708/blendcore/messages/broker/attachment?sid=1&mid=2&aid=4");
        assertTrue(app.host.waitFor(() -> notification(R.string.notification_download_content_title) != null, AppSession.WAIT));
        // The delete intent is fired directly; the progress notification must then vanish and no
        // partial big.bin may remain after settling.
        notification(R.string.notification_download_content_title).deleteIntent.send();
        assertTrue(app.host.waitFor(() -> notification(R.string.notification_download_content_title) == null, AppSession.WAIT));
        app.host.settle();
        assertFalse(downloads("big.bin").exists());
    }
}
