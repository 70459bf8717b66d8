/*
 * Runs whole web sessions through AppSession: a session opens a rendered page on ROOT, each test
 * drives it (bridge calls, link follows, new windows, back presses), and then checks what reached
 * the phone, Android or app.host. BlendNative bridge calls take the token the page gets by
 * prompting with blend:secure.bridge.request, and a call with another token returns null. The last
 * tests share a file into the app with and without a session.
 */
package com.garrobex.blend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.garrobex.blend.filemanager.OpenFileService;
import com.garrobex.stubs.DeviceStandIn;
import com.garrobex.stubs.ShadowRendererWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp")
public class WebSessionJobsTest {
    private static final String ROOT = "http://127.0.0.1:2708/blendcore";

    @Rule
    public final AppSession app = new AppSession();

    private WebViewActivity session;
    private ShadowRendererWebView page;

    private void startSession() throws Exception {
        session = app.session();
        page = app.page(session);
    }

    private boolean received(String text) {
        return app.phoneReceived(text);
    }

    @Test
    public void aSessionSetsCookiesHeadersAndLocaleLoadsThePageAndOpensThePushChannel() throws Exception {
        Locale before = Locale.getDefault();
        // Locale and region are set on the device before the session starts so that it picks them
        // up.
        DeviceStandIn.find("2A3B4C5E").set("locale", "fr-FR");
        DeviceStandIn.find("2A3B4C5E").set("region", "FR");
        startSession();

        // PP2PAuth comes from the session's credential and Authi_P from the auth cookie extra in
        // its launch intent.
        String cookies = CookieManager.getInstance().getCookie(ROOT);
        assertTrue(cookies.contains("PP2PAuth=" + session.credential));
        assertTrue(cookies.contains("Authi_P=" + session.getIntent().getStringExtra("com.garrobex.blend.intent.extra.EXTRA_AUTH_COOKIE")));
        assertEquals("fr-FR", page.getLastAdditionalHttpHeaders().get("Accept-Language"));
        // The session switches the default locale to the device's language, clears the web cache,
        // sends the region to the phone and adds the notifications listener.
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertTrue(page.wasClearCacheCalled());
        assertTrue(received("chooser: region FR"));
        assertTrue(received("push: addListener:notifications"));

        // Finishing the session returns to the device list and restores the locale saved in
        // before.
        session.finish();
        app.await(BlendSelectDeviceActivity.class);
        assertEquals(before, Locale.getDefault());
    }

    @Test
    public void bridgeCallsNeedTheTokenAndReachTheNotificationChannelAndSettings() throws Exception {
        startSession();
        String token = page.prompt("", "blend:secure.bridge.request");

        // The same call with the real token returns transfer status JSON listing no files.
        assertNull(page.call("BlendNative", "getTransferStatus", "12345"));
        assertTrue(((String) page.call("BlendNative", "getTransferStatus", token)).contains("\"files\":[]"));
        page.call("BlendNative", "clearPersonalToken", "12345");
        page.call("BlendNative", "clearPersonalToken", token);
        // Each action is seen by the push it sends: personal-token for clearPersonalToken,
        // enterprise-token for disconnect.
        assertTrue(app.host.waitFor(() -> received("push: personal-token:"), AppSession.WAIT));
        page.call("BlendNative", "disconnect", token);
        assertTrue(app.host.waitFor(() -> received("push: enterprise-token:"), AppSession.WAIT));

        // BlendSettings calls take no token, and getSetting returns the stored value as the string
        // true.
        page.call("BlendSettings", "setSetting", "notifications-all", "true", "true");
        assertEquals("true", page.call("BlendSettings", "getSetting", "notifications-all"));
    }

    @Test
    public void bridgeCallsShowTheKeyboardPickerErrorReportAndLoginPrompt() throws Exception {
        startSession();
        String token = page.prompt("", "blend:secure.bridge.request");
        InputMethodManager keyboard = (InputMethodManager) session.getSystemService(Context.INPUT_METHOD_SERVICE);

        // start shows the soft keyboard and stop hides it; settling runs the queued work before
        // each check.
        page.call("BlendNative", "start", token);
        app.host.settle();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        page.call("BlendNative", "stop", token);
        app.host.settle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        page.call("BlendNative", "displayFilePicker", token, "/blendcore/device/webdav/shared/documents");
        app.host.settle();
        // The picker shows up as the last intent sent outside the app.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, app.host.outside.get(app.host.outside.size() - 1).getAction());

        // The error report is made and handed to the chooser at once.
        page.call("BlendNative", "hideProgress", token);
        assertTrue(app.host.waitFor(() -> app.host.launched.contains(ErrorReportActivity.class)
                && app.host.outside.get(app.host.outside.size() - 1).getAction().equals(Intent.ACTION_CHOOSER), AppSession.WAIT));

        // The phone asks for no password, so the login prompt ends at the disconnect screen.
        page.call("BlendNative", "showProgress", token);
        app.await(DisconnectActivity.class);
    }

    /**
     * Runs the queued work after the press so its result can be checked at once.
     */
    private void back() {
        session.onBackPressed();
        app.host.settle();
    }

    @Test
    public void backGoesBackInTheFileManagerReloadsOtherPagesAndAsksBeforeExiting() throws Exception {
        startSession();
        back();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // Back on the root asks first, and the negative button keeps the session on top.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.host.settle();
        assertSame(session, app.host.top());

        page.follow(ROOT + "/filemanager/index.html");
        app.host.waitFor(() -> page.currentUrl().endsWith("index.html"), AppSession.WAIT);
        back();
        // The file manager handles back itself, so the last script run is its goback call.
        assertEquals("window.androidFileManager.goback();", page.scripts.get(page.scripts.size() - 1));

        page.follow(ROOT + "/messages/index.html");
        app.host.waitFor(() -> page.currentUrl().contains("messages"), AppSession.WAIT);
        back();
        // Back on any other page under ROOT loads ROOT again.
        assertTrue(app.host.waitFor(() -> ROOT.equals(page.currentUrl()), AppSession.WAIT));

        back();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.await(BlendSelectDeviceActivity.class);
        assertTrue(session.isDestroyed());
        assertNull(app.host.service(BlendService.class));
    }

    @Test
    public void linksGoToTheMailHandlerTheDownloaderOrOutsideAndOtherHostsAreBlocked() throws Exception {
        startSession();
        page.follow("mailto:bob@example.com?cc=carol@example.com&subject=Hello");
        app.host.settle();
        String mail = page.scripts.get(page.scripts.size() - 1);
        // The mailto link is not loaded; its to, cc and subject reach externalMailtoClicked in
        // that order.
        assertTrue(mail, mail.contains("externalMailtoClicked('bob@example.com','carol@example.com','Hello')"));

        page.follow("http://example.org/");
        app.host.settle();
        // A link to another host is blocked, so the page stays on ROOT.
        assertEquals(ROOT, page.currentUrl());

        page.openWindow("http://example.org/doc");
        app.host.settle();
        // A new window for another host opens outside as ACTION_VIEW with the same URL.
        Intent opened = app.host.outside.get(app.host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.org/doc", opened.getDataString());

        page.follow(ROOT + "/device/webdav/shared/documents/notes.txt?download=1");
        // A download link under the device's webdav path starts OpenFileService.
        assertTrue(app.host.waitFor(() -> app.host.service(OpenFileService.class) != null, AppSession.WAIT));
    }

    private Uri sharedFile() throws Exception {
        // The file goes under logs, a path the provider must serve for getUriForFile to succeed.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/photo.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "a shared file".getBytes());
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.garrobex.blend.FileProviderAuthority", file);
    }

    private Intent share(Uri uri) {
        // Aims a send intent straight at BlendShareFileActivity with the file in EXTRA_STREAM.
        return new Intent(Intent.ACTION_SEND).setClassName("com.garrobex.blend", BlendShareFileActivity.class.getName())
                .putExtra(Intent.EXTRA_STREAM, uri);
    }

    @Test
    public void aFileSharedDuringASessionIsUploadedToTheSharedDownloads() throws Exception {
        startSession();
        app.host.launch(share(sharedFile()));

        // The upload lands in the device's shared downloads folder under the same name, polled
        // until it exists.
        File uploaded = new File("target/device-files/webdav/shared/downloads/photo.txt");
        assertTrue(app.host.waitFor(uploaded::exists, AppSession.WAIT));
        assertEquals("a shared file", new String(Files.readAllBytes(uploaded.toPath())));
    }

    @Test
    public void aFileSharedWithoutASessionShowsWhyAndCloseLeaves() throws Exception {
        BlendShareFileActivity screen = (BlendShareFileActivity) app.host.launch(share(sharedFile()));
        // With no session running, the share screen offers only Close, and closing finishes it.
        assertEquals(screen.getString(R.string.launch_blend_close),
                ((TextView) screen.findViewById(R.id.launchblend_label_action)).getText().toString());
        app.tap(screen, screen.getString(R.string.launch_blend_close));
        app.host.settle();
        assertTrue(screen.isFinishing());
        // The ternary turns a false contains into null, so this passes only if LaunchActivity was
        // launched.
        assertNotNull(app.host.launched.contains(LaunchActivity.class) ? "" : null);
    }
}
