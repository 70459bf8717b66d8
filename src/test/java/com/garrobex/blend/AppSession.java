package com.garrobex.blend;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Timer;

import com.garrobex.blend.pairing.PairingActivity;
import com.garrobex.ids.LoginActivity;
import com.garrobex.stubs.AndroidHost;
import com.garrobex.stubs.DeviceStandIn;
import com.garrobex.stubs.ShadowIDS;
import com.garrobex.stubs.ShadowPP2P;
import com.garrobex.stubs.ShadowRendererWebView;
import com.garrobex.stubs.SignInServer;
import com.garrobex.stubs.Start;

/**
 * Drives the app as its user would, with the stand-ins as peers: launches it, signs in on the
 * sign-in page and waits for screens. As a rule, it ends each test as the app's process would
 * end, so that the next test starts a new one.
 */
public class AppSession extends ExternalResource {
    /**
     * The limit passed to every host.waitFor call in this class.
     */
    public static final long WAIT = 30000;
    /**
     * Replaced in each before(), so no activity carries over from one test to the next.
     */
    public AndroidHost host;

    @Override
    protected void before() throws Exception {
        // Started before the host, so the sign-in server is already running when the app is
        // launched.
        SignInServer.start();
        host = new AndroidHost();
    }

    @Override
    protected void after() {
        // Activities are finished first, before the statics they may use are cleared.
        host.finishAll();
        // refreshTimer is a private field read by reflection. Cancelling it stops its pending
        // tasks so none run during the next test.
        Timer refresh = ReflectionHelpers.getField(BlendApplication.getInstance().getLoginManager(), "refreshTimer");
        if (refresh != null) {
            refresh.cancel();
        }
        // Statics of the app and its libraries live as long as the process.
        Logger.writer = null;
        Logger.bytesWritten = 0;
        // Cleared so the next test builds a new LocalBroadcastManager with no receivers left over.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // An empty cache makes FileProvider read its path configuration again in the next test.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        try {
            // These classes are looked up by name at run time. If one is missing, teardown ends
            // with IllegalStateException.
            ReflectionHelpers.setStaticField(Class.forName("com.garrobex.blend.filemanager.TransferReceiver"), "instance", null);
            Object registry = ReflectionHelpers.callStaticMethod(Class.forName("com.garrobex.blend.filemanager.DownloadRegistry"), "getInstance");
            // Every declared field of the registry is replaced: a Map field gets a new HashMap and
            // any other field gets a new SparseArray. The registry must therefore declare only
            // fields of those kinds.
            for (java.lang.reflect.Field field : registry.getClass().getDeclaredFields()) {
                ReflectionHelpers.setField(registry, field.getName(),
                        field.getType() == java.util.Map.class ? new HashMap<>() : new android.util.SparseArray<>());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ShadowPP2P.reset();
        try {
            // A checked exception from the reset is rethrown unchecked, because after() cannot
            // declare one.
            ShadowIDS.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity launch(Class<? extends Activity> type) {
        // The component is named by package and class name, so the activity must belong to that
        // package.
        return host.launch(new Intent(Intent.ACTION_MAIN).setClassName("com.garrobex.blend", type.getName()));
    }

    public <T extends Activity> T await(Class<T> type) {
        // The message names the current top activity, which shows where a run stopped.
        assertTrue("waiting for " + type.getSimpleName() + ", top is " + host.top(),
                host.waitFor(() -> type.isInstance(host.top()), WAIT));
        return type.cast(host.top());
    }

    /** Waits for the sign-in page and submits it with the given account. */
    public void submitSignIn(String user, String password) {
        await(LoginActivity.class);
        // lastShown is the most recently shown renderer page. The wait passes once that page has a
        // username field.
        assertTrue(host.waitFor(() -> ShadowRendererWebView.lastShown != null
                && ShadowRendererWebView.lastShown.fields().containsKey("username"), WAIT));
        ShadowRendererWebView page = ShadowRendererWebView.lastShown;
        page.type("username", user);
        page.type("password", password);
        // Both fields are filled before the form is submitted, as a user would do it.
        page.submitForm();
    }

    /** Launches the app and signs in as alice; returns the device list. */
    public BlendSelectDeviceActivity signIn() {
        launch(LaunchActivity.class);
        // This account is submitted to the sign-in server started in before().
        submitSignIn("alice", "secret1");
        BlendSelectDeviceActivity list = await(BlendSelectDeviceActivity.class);
        // The device list counts as ready only once it shows the signed-in user name.
        waitForText(list, R.id.selectdevice_label_username, "alice");
        return list;
    }

    /** Taps the view showing the text (or its nearest clickable parent). */
    void tap(Activity activity, String text) {
        // Searches the whole decor view of the activity's window.
        assertTrue("no view shows \"" + text + "\"", Start.tap(activity.getWindow().getDecorView(), text));
    }

    /** From the device list, connects to a phone that asks for no pairing or password. */
    WebViewActivity connect(BlendSelectDeviceActivity list, String name) {
        tap(list, name);
        return await(WebViewActivity.class);
    }

    /** From the device list, connects to a phone for the first time, pairing on both sides. */
    void pair(BlendSelectDeviceActivity list, String name) throws Exception {
        tap(list, name);
        PairingActivity pairing = await(PairingActivity.class);
        tap(pairing, "Yes");
        assertTrue(host.waitFor(() -> DeviceStandIn.connected() != null
                && DeviceStandIn.connected().pairingCode() != null, WAIT));
        // true accepts the pairing on the phone side. The app side was already accepted by the tap
        // above.
        DeviceStandIn.connected().answerPairing(true);
    }

    void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Signs in and opens a web session on the Work Phone (paired, no password), its push channel open. */
    WebViewActivity session() throws Exception {
        BlendSelectDeviceActivity list = signIn();
        pair(list, "Alice Work Phone");
        WebViewActivity session = await(WebViewActivity.class);
        ShadowRendererWebView page = page(session);
        // The session counts as ready once the page is at the local blendcore URL and the phone
        // has received the calendar reminder listener message.
        assertTrue(host.waitFor(() -> "http://127.0.0.1:2708/blendcore".equals(page.currentUrl())
                && phoneReceived("push: addListener:calendarReminder"), WAIT));
        return session;
    }

    ShadowRendererWebView page(WebViewActivity session) {
        // Shadow.extract returns the Robolectric shadow behind the activity's webView.
        return Shadow.extract(session.webView);
    }

    boolean phoneReceived(String text) {
        return DeviceStandIn.connected() != null && DeviceStandIn.connected().received.contains(text);
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean visible(Activity activity, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void waitForText(Activity activity, int id, String text) {
        // The failure message includes the text actually shown, read again when the assertion
        // fails.
        assertTrue("waiting for \"" + text + "\", shown: " + text(activity, id),
                host.waitFor(() -> text.equals(text(activity, id)), WAIT));
    }
}
