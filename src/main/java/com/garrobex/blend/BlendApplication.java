/*
 * Holds process-wide state as a singleton reached through getInstance(), which onCreate sets
 * before anything else. On a supported device, onCreate builds the peer-to-peer engine, the login
 * manager, an empty shared device list, the startup locale and the connection tracker. On other
 * devices these stay null, so the getters and the registration pass-throughs assume support was
 * confirmed. configureDevice keeps the settings and session objects tied to the current device
 * PIN. promoteDevice moves a chosen device to the front of the shared list, saves that order and
 * broadcasts that the list changed.
 */
package com.garrobex.blend;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.blend.bbid.BbidManager;
import com.garrobex.blend.dumps.DumpCleanupTask;
import com.garrobex.blend.events.ConnectionTracker;
import com.garrobex.blend.f.DeviceCredentials;
import com.garrobex.blend.jsi.BlendSettings;
import com.garrobex.blend.notifications.NotificationsClient;
import com.garrobex.blend.util.DeviceOrder;
import com.garrobex.pp2p.DeviceInfo;
import com.garrobex.pp2p.PP2P;
import com.garrobex.pp2p.PP2PCallback;
import com.garrobex.pp2p.PP2PDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BlendApplication extends Application {
    static final String TAG = BlendApplication.class.getSimpleName();
    /**
     * Assigned in onCreate before the support check, so it is non-null for the rest of the process
     * even when the engine was never created.
     */
    private static BlendApplication instance = null;
    /**
     * Installed by BlendService while it runs and reset to null in its onDestroy.
     */
    PP2PCallback pp2pCallback;
    private BlendSettings settings = null;
    private DeviceCredentials deviceSession = null;
    private BbidManager loginManager;
    private NotificationsClient notificationHandler = null;
    private DeviceInfo pp2pConfig;
    /**
     * Default locale captured at startup; restoreLocale returns to it after switchLocale changed
     * the app locale. Stays null on unsupported devices.
     */
    private Locale deviceLocale;
    Application.ActivityLifecycleCallbacks activityCallbacks = new ActivityLifecycleLogger(this);
    PP2P pp2p;
    /**
     * Raw list of PP2PDevice entries shared with the activities, which read and clear it directly;
     * index 0 holds the preferred device.
     */
    List devices;
    /**
     * Package-visible with no writer in this class; isBlendReady returns false unless it is true.
     */
    boolean inForeground;
    ConnectionTracker cclStore;

    /**
     * Gets the BlendApplication.java instance that may be used to access runtime context.
     *
     * @return Instance of BlendApplication.java
     */
    public static BlendApplication getInstance() {
        return instance;
    }

    public void setNotificationHandler(NotificationsClient notificationHandler) {
        this.notificationHandler = notificationHandler;
    }

    public void setPp2pCallback(PP2PCallback callback) {
        this.pp2pCallback = callback;
    }

    /**
     * Configures the device so that app settings and user session can be persisted.
     *
     * @param device - information about ready device
     */
    public void configureDevice(PP2PDevice device) {
        // Settings are rebuilt only when none exist or the stored PIN differs from the new
        // device's PIN, so reconnecting to the same device keeps the existing object. For example,
        // stored PIN A and device B gives a new settings object for B.
        if (settings == null) {
            settings = new BlendSettings(getApplicationContext(), device);
        } else if (!settings.pin().equals(device.pin())) {
            settings = new BlendSettings(getApplicationContext(), device);
        }
        // Uses the same PIN rule as settings, checked on its own, so the two objects can be
        // replaced independently.
        if (deviceSession == null) {
            deviceSession = new DeviceCredentials(getApplicationContext(), device);
        } else if (!deviceSession.getPin().equals(device.pin())) {
            deviceSession = new DeviceCredentials(getApplicationContext(), device);
        }
    }

    public void switchLocale(String language, String country) {
        Locale locale = Utils.parseLocale(language);
        // A language that fails to parse, or one that already matches the current default locale,
        // leaves the app locale unchanged.
        if (locale == null || locale.equals(Locale.getDefault())) {
            Logger.error(TAG, "Failed to switch to device locale: " + language);
            return;
        }
        Utils.setAppLocale(BlendApplication.this, locale);
    }

    public void refreshHostRegistration(String userGuid, String token, String tokenSecret) {
        pp2p.refreshHostRegistration(userGuid, token, tokenSecret);
    }

    public String getVersionName() {
        String version;
        try {
            PackageInfo pInfo = getPackageManager().
                    getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback used when the package manager cannot resolve this app's own package.
            version = "0.0.0.0";
        }
        return version;
    }

    public void promoteDevice(PP2PDevice device) {
        String pin = device.pin();
        int index = -1;
        int pos = 0;
        // Linear search for the first entry with a matching PIN; a device not in the list leaves
        // index at -1, and nothing is saved or broadcast.
        for (Object obj : devices) {
            if (((PP2PDevice) obj).pin().equals(pin)) {
                index = pos;
                break;
            }
            pos++;
        }

        if (index != -1) {
            // Removing before inserting keeps each device in the list once: [A,B,C] with B
            // promoted becomes [B,A,C].
            PP2PDevice promoted = (PP2PDevice) devices.remove(index);
            devices.add(0, promoted);
            // The new order is saved first. The broadcast then uses the action the device
            // selection screen registers for, with a success flag set.
            DeviceOrder.savePreferredOrder(devices, getApplicationContext());
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
            Intent intent = new Intent("com.garrobex.blendbroadcastinfo.ACTION_RECEIVED_USER_DEVICES");
            intent.putExtra("com.garrobex.blendbroadcastinfo.KEY_SUCCESS", true);
            broadcaster.sendBroadcast(intent);
        }
    }

    public void refreshSipRegistration(String accountName, String token, String tokenSecret) {
        pp2p.refreshSipRegistration(accountName, token, tokenSecret);
    }

    public PP2P getPp2p() {
        return pp2p;
    }

    public void removeHostRegistration() {
        pp2p.removeHostRegistration();
    }

    public void removeSipRegistration() {
        pp2p.removeSipRegistration();
    }

    public void restoreLocale() {
        // deviceLocale is only assigned on supported devices, so this assumes onCreate got past
        // the support check.
        if (!deviceLocale.equals(Locale.getDefault())) {
            Utils.setAppLocale(BlendApplication.this, deviceLocale);
        }
    }

    /**
     * Detects if Blend is ready to be used, as determined by the device setting specific requirements.
     *
     * @return - true if ready, false if user action needs to take place (on ready device)
     */
    public boolean isBlendReady() {
        boolean blendReady = false;
        // Ready only when a notification client has been set, the app is in the foreground and
        // that client reports a connection; every other case returns false.
        if (notificationHandler != null && isInForeground()) {
            blendReady = notificationHandler.isConnected();
        }
        return blendReady;
    }

    /**
     * Gets the device settings API
     *
     * @return JavaScript Interface
     */
    public BlendSettings getSettings() {
        return settings;
    }

    /**
     * Gets the device session API
     */
    public DeviceCredentials getDeviceSession() {
        return deviceSession;
    }

    /**
     * Gets the BBID login manager.
     *
     * @return Instance of BbidManager.java
     */
    public BbidManager getLoginManager() {
        return loginManager;
    }

    public ConnectionTracker getCclStore() {
        return cclStore;
    }

    public List getDevices() {
        return devices;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    /**
     * Triggers the stop of Blend service.
     */
    public void stopBlend() {
        // Stops the service first, then tells the engine to disconnect.
        stopService(new Intent(this, BlendService.class));
        getPp2p().disconnect();
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The log directory is set before the first log call so the creation message is written
        // under the internal files directory.
        File logDir = new File(getFilesDir(), "logs");
        Logger.setLogDir(logDir.getPath());

        Logger.info(TAG, "Creating BlendApplication");
        File file = getExternalFilesDir(null);
        CrashDumpHandler.install(file.getAbsolutePath());

        // Set before the support check so getInstance() works on unsupported devices too.
        instance = this;
        if (DeviceSupportChecker.getDeviceSupport(this) == SupportStatus.SUPPORTED) {
            pp2p = new PP2P();
            pp2pConfig = new DeviceInfo(this, "Blend");
            // The engine is initialized with its config and callback before start() is called.
            pp2p.initialize(pp2pConfig, new BlendPP2PCallback(this));
            pp2p.start();
            loginManager = new BbidManager(getApplicationContext());
            devices = new ArrayList();
            deviceLocale = Locale.getDefault();
            cclStore = new ConnectionTracker(new File(getFilesDir(), "ccl"));

            registerActivityLifecycleCallbacks(activityCallbacks);
            // Connectivity changes are sent through a forwarder that holds this application.
            registerReceiver(new NetworkChangeReceiver(new ApplicationCallbackForwarder(this)), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // Cleans up over the log directory path given as the task argument.
            new DumpCleanupTask().execute(logDir.getAbsolutePath());
        }
    }
}
