package com.garrobex.blend;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;

import com.garrobex.ids.LoginActivity;
import com.garrobex.stubs.AndroidHost;
import com.garrobex.stubs.ShadowIDS;
import com.garrobex.stubs.ShadowPP2P;
import com.garrobex.stubs.ShadowRendererWebView;
import com.garrobex.stubs.SignInServer;

/**
 * Drives the app as its user would, with the stand-ins as peers: launches it, signs in on the
 * sign-in page and waits for screens. As a rule, it ends each test as the app's process would
 * end, so that the next test starts a new one.
 */
public class AppSession extends ExternalResource {
    static final long WAIT = 30000;
    public AndroidHost host;

    @Override
    protected void before() throws Exception {
        SignInServer.start();
        host = new AndroidHost();
    }

    @Override
    protected void after() {
        host.finishAll();
        Timer refresh = ReflectionHelpers.getField(BlendApplication.getInstance().getLoginManager(), "refreshTimer");
        if (refresh != null) {
            refresh.cancel();
        }
        ShadowPP2P.reset();
        try {
            ShadowIDS.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Activity launch(Class<? extends Activity> type) {
        return host.launch(new Intent(Intent.ACTION_MAIN).setClassName("com.garrobex.blend", type.getName()));
    }

    <T extends Activity> T await(Class<T> type) {
        assertTrue("waiting for " + type.getSimpleName() + ", top is " + host.top(),
                host.waitFor(() -> type.isInstance(host.top()), WAIT));
        return type.cast(host.top());
    }

    /** Waits for the sign-in page and submits it with the given account. */
    void submitSignIn(String user, String password) {
        await(LoginActivity.class);
        assertTrue(host.waitFor(() -> ShadowRendererWebView.lastShown != null
                && ShadowRendererWebView.lastShown.fields().containsKey("username"), WAIT));
        ShadowRendererWebView page = ShadowRendererWebView.lastShown;
        page.type("username", user);
        page.type("password", password);
        page.submitForm();
    }

    /** Launches the app and signs in as alice; returns the device list. */
    BlendSelectDeviceActivity signIn() {
        launch(LaunchActivity.class);
        submitSignIn("alice", "secret1");
        BlendSelectDeviceActivity list = await(BlendSelectDeviceActivity.class);
        waitForText(list, R.id.selectdevice_label_username, "alice");
        return list;
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void waitForText(Activity activity, int id, String text) {
        assertTrue("waiting for \"" + text + "\", shown: " + text(activity, id),
                host.waitFor(() -> text.equals(text(activity, id)), WAIT));
    }
}
