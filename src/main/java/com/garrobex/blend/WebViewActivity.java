package com.garrobex.blend;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garrobex.blend.bbid.BbidManager;
import com.garrobex.blend.e.BridgeRequestToken;
import com.garrobex.blend.device.DeviceAuthInfo;
import com.garrobex.blend.devicelogin.DevicePasswordLoginActivity;
import com.garrobex.blend.events.ConnectionTracker;
import com.garrobex.blend.events.QuipCounterReporter;
import com.garrobex.blend.events.QuipCounters;
import com.garrobex.blend.filemanager.FileTransferService;
import com.garrobex.blend.filemanager.FilePickerListener;
import com.garrobex.blend.filemanager.OpenFileService;
import com.garrobex.blend.filemanager.TransferCommands;
import com.garrobex.blend.filemanager.WebCaller;
import com.garrobex.blend.filemanager.WebFileManager;
import com.garrobex.blend.notifications.AppChannel;
import com.garrobex.blend.notifications.NotificationsClient;
import com.garrobex.blend.service.DownloadContentService;
import com.garrobex.pp2p.PP2PDevice;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class WebViewActivity extends FragmentActivity implements FilePickerListener, WebCaller {

    static final String logTag = WebViewActivity.class.getSimpleName();

    /** Non-zero if user initiated a secondary activity */
    private int pendingRequest;

    /**
     * Shared by the file manager, both upload paths and the session reporter as the source of the
     * credential and cookie string.
     */
    private WebViewAuthProvider authProvider = new WebViewAuthProvider(this);

    private DeviceAuthInfo authInfo;
    private PP2PDevice device;
    String credential;
    /**
     * URL that was showing before a disconnect or login screen blanked the page. resolveStartUrl
     * reloads it afterwards, and it is then set back to null.
     */
    private String lastUrl;
    private WebFileManager fileManager;
    private BlendWebAppClient webAppClient;
    private ConnectionCallbacks pageActions;
    private LifecycleListener keyboardController;
    private BackPressHandler backPressHandler;
    private QuipCounterReporter sessionMonitor;
    boolean pendingReconnect;
    WebView webView;
    private BridgeRequestToken requestToken;
    /**
     * Registered only between onStart and onStop, for the ACTION_CONNECT_DISCONNECTED broadcast.
     */
    private BroadcastReceiver connectionReceiver = new DeviceDisconnectReceiver(this);
    private ServiceConnection serviceConnection = new FileManagerServiceConnection(this);
    QuipCounters sessionStore;
    NotificationsClient notificationManager;
    /**
     * Sent with every loadUrl and rebuilt by applyHeaders from the device auth info.
     */
    Map<String, String> extraHeaders;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // started for a file upload or a notification: finish immediately
        if ("com.garrobex.blend.blendservice.ACTION_FILEUPLOAD_REQUESTED".equals(intent.getAction())
                || "com.garrobex.blend.DISPLAY_NOTIFICATION".equals(intent.getAction())) {
            // onDestroy tests the same two actions and returns early, so none of its teardown runs
            // against the fields left unset here.
            finish();
            return;
        }

        pendingRequest = 0;
        requestToken = new BridgeRequestToken();

        // finish if we got here before login completed
        BlendApplication application = BlendApplication.getInstance();
        BbidManager loginManager = application.getLoginManager();
        // A missing login manager counts as not logged in. Either way the activity finishes before
        // the layout or any field below is set.
        if (loginManager == null || !loginManager.isAuthenticated()) {
            Logger.warn(logTag, "Relaunch application as BBID is not currently logged in");
            finish();
            return;
        }

        setContentView(R.layout.webview);

        authInfo = intent.getParcelableExtra(
                "com.garrobex.blend.intent.extra.EXTRA_DEVICE_AUTHINFO");
        // applyHeaders calls getLocale and getRegion directly on this object, so the starting
        // intent must carry the auth info; it also switches the application locale.
        applyHeaders(authInfo);
        device = intent.getParcelableExtra("com.garrobex.blend.intent.extra.DEVICE");
        credential = intent.getStringExtra("com.garrobex.blend.intent.extra.CREDENTIAL");
        pageActions = new WebViewBridge(this);
        keyboardController = new KeyboardController(this);
        backPressHandler = new BackPressHandler();

        notificationManager = new NotificationsClient(getApplicationContext());
        application.setNotificationHandler(notificationManager);

        if (!BuildConfigHelper.isRelease()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // automatically turn on remote inspection for debug builds
            try {
                // When adb_enabled reads 1, WebView remote inspection is turned on; any other
                // value leaves it off. A missing setting is logged and inspection also stays off.
                int inDebugMode = Settings.Global.getInt(getContentResolver(), "adb_enabled");
                if (inDebugMode == 1) {
                    Logger.info(logTag, "USB Debugging detected, enabling WebView remote debugging");
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            } catch (Settings.SettingNotFoundException e) {
                Logger.errorWithThrowable(logTag, e.getLocalizedMessage(), e);
            }
        }

        // this needs to be created before the Javascript bridge which references it
        fileManager = new WebFileManager(authProvider, this, this);

        webView = (WebView) findViewById(R.id.webview);

        // getExtras() is dereferenced directly, so the intent must have extras; a missing key
        // yields 0.
        int authTtl = intent.getExtras().getInt("com.garrobex.blend.intent.extra.EXTRA_AUTH_COOKIE_TIMEOUT");
        webAppClient = new BlendWebAppClient(notificationManager, pageActions, keyboardController,
                requestToken, fileManager, authInfo, authTtl, this);
        // Page script reaches the same webAppClient instance as BlendNative and the application
        // settings as BlendSettings.
        webView.addJavascriptInterface(webAppClient, "BlendNative");
        webView.addJavascriptInterface(BlendApplication.getInstance().getSettings(), "BlendSettings");

        ConnectionTracker tracker = BlendApplication.getInstance().getCclStore();
        // Marks the connection as up in the shared tracker; handleDisconnectResult does the same
        // after a reconnect.
        tracker.reportConnected();
        sessionStore = new QuipCounters();
        // Reporting starts in onStart and stops in onStop, so it runs only while the activity is
        // visible.
        sessionMonitor = new QuipCounterReporter(authProvider, sessionStore, tracker.getQueue());

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new BlendWebViewClient(this));
        webView.setWebChromeClient(new WebViewChromeClient(this, requestToken));

        WebSettings settings = webView.getSettings();
        if (settings != null) {
            settings.setSupportMultipleWindows(true);
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // With multiple windows on, a page's request to open a new window goes to the chrome
            // client instead of loading in this view.
            settings.setMinimumFontSize(4);
        }

        // set auth cookies for access to authenticated resources
        setAuthCookies(intent.getExtras().getString("com.garrobex.blend.intent.extra.EXTRA_AUTH_COOKIE"));
        // This must come after the webView lookup because it may call webView.clearCache.
        resetCacheIfStale(authInfo);
        OpenFileService.clearTempFiles(this);
        // The first load always uses the base endpoint; lastUrl only matters after a disconnect or
        // login screen.
        loadUrl("http://127.0.0.1:2708/blendcore");
    }

    /**
     * Handles the disconnect screen's result. Cancel or result 3 ends this activity. Any other
     * result brings a new device, credential, cookie and auth info, which replace the old ones
     * before the saved or default page reloads. Only that reconnect case returns true, which
     * clears pendingRequest.
     */
    private boolean handleDisconnectResult(int result, Intent data) {
        boolean clearRequest = false;
        if (result == RESULT_CANCELED || result == 3) {
            finish();
        } else {
            // data is read without a null check, so every result other than cancel or 3 must come
            // with an intent.
            device = data.getParcelableExtra("com.garrobex.blend.intent.extra.DEVICE");
            credential = data.getStringExtra("com.garrobex.blend.intent.extra.CREDENTIAL");
            // credential is assigned first because setAuthCookies builds the PP2PAuth cookie from
            // that field, not from its argument.
            setAuthCookies(data.getExtras().getString("com.garrobex.blend.intent.extra.EXTRA_AUTH_COOKIE"));
            // The URL is resolved before lastUrl is cleared below, so the page shown before the
            // disconnect is the one reloaded.
            final String targetUrl = resolveStartUrl();
            BlendApplication.getInstance().getCclStore().reportConnected();
            authInfo = data.getParcelableExtra("com.garrobex.blend.intent.extra.EXTRA_DEVICE_AUTHINFO");
            applyHeaders(authInfo);
            resetCacheIfStale(authInfo);
            lastUrl = null;
            loadUrl(targetUrl);
            clearRequest = true;
        }

        return clearRequest;
    }

    /**
     * Compares the device's version, locale and region with those stored after the previous run.
     * Unless VersionValidator returns VALID, the WebView cache is cleared and the HTTP response
     * cache is emptied. The new values are then stored, so the next launch compares against this
     * device. On a first run the stored values are null and the validator alone decides.
     */
    private void resetCacheIfStale(DeviceAuthInfo authInfo) {

        boolean cacheValid;
        // compare with last successful version
        SharedPreferences p = getSharedPreferences("com.garrobex.blend.ACCOUNT_PREFERENCES_NAME", MODE_PRIVATE);
        String oldVersion = p.getString("com.garrobex.blend.LAST_DEVICE_VERSION", null);
        String oldLocale = p.getString("com.garrobex.blend.LAST_DEVICE_LANGUAGE", null);
        String oldRegion = p.getString("com.garrobex.blend.LAST_DEVICE_REGION", null);
        String newVersion = authInfo.getVersion();
        String newLocale = authInfo.getLocale();
        String newRegion = authInfo.getRegion();

        VersionValidator validator = new VersionValidator(oldVersion, oldLocale, oldRegion);
        // specify locale as well
        ValidationResult result = validator.validate(
                newVersion, newLocale, newRegion);
        cacheValid = result == ValidationResult.VALID;

        if (cacheValid) {
            Logger.debug(logTag, "Requesting cache to be preserved");
        } else {
            webView.clearCache(true);
            Logger.info(logTag, "WebView cache cleared");
        }

        installHttpCache(!cacheValid);

        // store the current version, locale and region for the next comparison
        SharedPreferences.Editor editor = p.edit();
        editor.putString("com.garrobex.blend.LAST_DEVICE_VERSION", newVersion);
        editor.putString("com.garrobex.blend.LAST_DEVICE_LANGUAGE", newLocale);
        editor.putString("com.garrobex.blend.LAST_DEVICE_REGION", newRegion);
        // commit writes synchronously, so the values are saved before the page starts loading.
        editor.commit();
    }

    /**
     * Installs a 1 MiB HttpResponseCache in the app cache's http folder. When forceDelete is set
     * and the cache holds data, the cache is deleted and a fresh, empty one is installed in its
     * place, because delete also uninstalls it.
     */
    private void installHttpCache(boolean forceDelete) {
        try {
            File httpCacheDir = new File(getCacheDir(), "http");
            // 1024 * 1024 = 1,048,576 bytes.
            long httpCacheSize = 1024 * 1024; // 1 MiB
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (forceDelete && cache.size() > 0) {
                cache.delete();
                Logger.info(logTag, "HttpResponseCache deleted");
                HttpResponseCache.install(httpCacheDir, httpCacheSize);
            }
        } catch (IOException e) {
            // catch exception -- in this case, the request should work, but it is
            // not going to be cached.
            Logger.info(logTag, "HTTP response cache installation failed:" + e);
        }
    }

    /**
     * Reports the result as handled whenever the file picker was the pending screen, even after a
     * cancel, so pendingRequest gets cleared. The upload starts only for RESULT_OK with data while
     * the notifications client is connected. The file goes to the file manager's current path with
     * the auth provider's cookies and credential.
     */
    private boolean handleFilePickResult(int result, Intent data) {
        boolean handled = pendingRequest == 2;
        if (handled && result == RESULT_OK && data != null
                && notificationManager.isConnected()) {
            // user selected a file
            TransferCommands.uploadFile(data.getData(), fileManager.currentFilePath(),
                    authProvider.getCookies(), authProvider.getCredential(), this);
        }

        return handled;
    }

    /**
     * Null URLs are skipped. Every load carries extraHeaders, so applyHeaders must run before the
     * first call.
     */
    final void loadUrl(String url) {
        if (url != null) {
            webView.loadUrl(url, extraHeaders);
        }
    }

    /**
     * Handles the login screen's result. While the disconnect screen is pending, the result is
     * dropped and pendingRequest stays 1. RESULT_OK installs the new cookie and reloads the saved
     * page. Codes 2 to 5, 7, 8 and cancel disconnect, and code 6 only logs. Any other code matches
     * no case, yet pendingRequest is still cleared.
     */
    private boolean handleLoginResult(int result, Intent data) {
        boolean clearRequest = true;
        if (pendingRequest == 1) {
            Logger.debug(logTag, "Disconnect screen is being displayed, ignoring login result.");
            clearRequest = false;
        } else {
            switch (result) {
                case RESULT_OK:
                    setAuthCookies(data.getExtras().getString("com.garrobex.blend.intent.extra.EXTRA_AUTH_COOKIE"));
                    // Resolved before lastUrl is cleared, as in handleDisconnectResult.
                    final String targetUrl = resolveStartUrl();
                    lastUrl = null;
                    loadUrl(targetUrl);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                    // Need to disconnect.
                    Logger.info(logTag, "Problem logging in. Disconnecting...");
                    disconnect();
                    break;
                case 6:
                    // nothing to do here
                    Logger.info(logTag, "Login terminated due to tunnel disconnect event.");
                    break;
                case RESULT_CANCELED:
                    Logger.info(logTag, "User cancelled login. Disconnecting...");
                    disconnect();
                    break;
                case 8:
                    // user requested switch device page
                    Logger.info(logTag, "User asked to switch device. Disconnecting...");
                    disconnect();
                    break;
            }
        }

        return clearRequest;
    }

    /**
     * Replaces the WebView's cookies with two for the local endpoint: PP2PAuth from the credential
     * field, marked HttpOnly, and Authi_P from the argument. For example, credential "abc" and
     * cookie "xyz" give "PP2PAuth=abc; HttpOnly" and "Authi_P=xyz".
     */
    private void setAuthCookies(String authCookie) {

        if (authCookie == null) {
            Logger.error(logTag, "No auth cookie provided on re-connect.");
        }

        // ensure that old cookie values are wiped out before setting new ones
        CookieManager manager = CookieManager.getInstance();
        // removeAllCookie clears every cookie the WebView holds, not only those for this host.
        manager.removeAllCookie();
        manager.setAcceptCookie(true);

        manager.setCookie("http://127.0.0.1:2708/blendcore",
                String.format("%s=%s; HttpOnly", "PP2PAuth", credential));

        manager.setCookie("http://127.0.0.1:2708/blendcore",
                String.format("%s=%s", "Authi_P", authCookie));
    }

    /**
     * Called before a disconnect or login screen opens, so the old page stops; resolveStartUrl
     * never restores this page.
     */
    final void showBlankPage() {
        webView.loadUrl("about:blank");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean clearRequest = false;
        // Codes match startActivityWithCode: 1 is the disconnect screen, 2 the file picker and 3
        // login. An unknown code leaves pendingRequest unchanged.
        switch (requestCode) {
            case 1:
                clearRequest = handleDisconnectResult(resultCode, data);
                break;

            case 2:
                clearRequest = handleFilePickResult(resultCode, data);
                break;

            case 3:
                clearRequest = handleLoginResult(resultCode, data);
                break;
        }

        if (clearRequest) {
            pendingRequest = 0;
        }
    }

    /**
     * Logs the installed HTTP response cache's counters and then closes it; only onDestroy calls
     * this, and a failed close is ignored.
     */
    private void logCacheStats() {
        // grab cache usage stats
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            Logger.debug(logTag, String.format("Cache stats: networkCount=%d, requestCount=%d, hit=%d, size=%d",
                    cache.getNetworkCount(), cache.getRequestCount(), cache.getHitCount(), cache.size()));
            try {
                cache.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        backPressHandler.handleBackPress(this, pageActions);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(logTag, "Pause activity");

        ConnectionTracker tracker = BlendApplication.getInstance().getCclStore();
        tracker.suspend();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        webView.restoreState(savedState);
        Logger.debug(logTag, "Instance state restored");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(logTag, "Resume activity");
        BlendApplication context = BlendApplication.getInstance();
        // launchDisconnectScreen saves the current URL and blanks the page before showing the
        // disconnect screen.
        if (!context.isInForeground()) {
            launchDisconnectScreen();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history goes into the same bundle and is read back in
        // onRestoreInstanceState.
        webView.saveState(outState);
        Logger.debug(logTag, "Instance state saved");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug(logTag, "Start activity");

        // The bind, the receiver registration and the reporting start here are each undone in
        // onStop, which keeps them balanced as the activity is shown and hidden.
        bindService(new Intent(this, FileTransferService.class), serviceConnection, BIND_AUTO_CREATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garrobex.blend.blendservice.ACTION_CONNECT_DISCONNECTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, intentFilter);
        sessionMonitor.startReporting();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(logTag, "Stop activity");
        sessionMonitor.stopReporting();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);

        unbindService(serviceConnection);
    }

    /**
     * Shows the disconnect screen and waits for its result.
     */
    final void launchDisconnectScreen() {

        notificationManager.onDisconnected();

        // remember the current url unless it is the blank page
        final String currentUrl = webView.getUrl();
        // The blank page is never saved, so a repeated disconnect keeps the URL saved by the
        // earlier one.
        if (!"about:blank".equalsIgnoreCase(currentUrl)) {
            lastUrl = currentUrl;
        }

        showBlankPage();

        // launch and wait for result
        Logger.debug(logTag, "Lauch activity for disconnection");
        Intent intent = new Intent(this, DisconnectActivity.class);
        intent.putExtra("com.garrobex.blend.intent.extra.DEVICE", device);

        // cancel the existing request
        if (pendingRequest != 0) {
            // Closes an open file picker, login screen or older disconnect screen before the new
            // disconnect screen starts.
            finishActivity(pendingRequest);
        }

        startActivityWithCode(intent, 1);
    }

    private void startActivityWithCode(Intent intent, int requestCode) {
        // pendingRequest is set before the launch so that showLoginPrompt and
        // launchDisconnectScreen can see which screen is open.
        pendingRequest = requestCode;
        startActivityForResult(intent, pendingRequest);
    }

    /**
     * Activity will load the login prompt.
     */
    final void showLoginPrompt() {

        if (pendingRequest == 3) {
            Logger.debug(logTag, "Login prompt is already being displayed.");
        } else {
            BlendApplication app = BlendApplication.getInstance();
            String userToken = app.getDeviceSession().getLoginToken();
            boolean hasUserToken = userToken != null && !userToken.isEmpty();
            boolean isCookieMode = !authInfo.isEnabled();
            // a login prompt is not expected with a user token or an active cookie policy
            if (hasUserToken || isCookieMode) {
                Logger.warn(logTag, "Unexpected login prompt. Disconnecting.");
                launchDisconnectScreen();
            } else {
                notificationManager.onDisconnected();

                // Unlike launchDisconnectScreen, this saves the URL even when it is about:blank;
                // resolveStartUrl maps that back to the base endpoint.
                lastUrl = webView.getUrl();
                showBlankPage();

                Logger.debug(logTag, "Lauching login prompt activity.");
                Intent intent = new Intent(this, DevicePasswordLoginActivity.class);
                intent.putExtra("com.garrobex.blend.intent.extra.DEVICE", device);
                intent.putExtra("com.garrobex.blend.intent.extra.CREDENTIAL", credential);
                intent.putExtra("com.garrobex.blend.intent.extra.EXTRA_DEVICE_AUTHINFO", authInfo);

                // close the file picker if it is open
                if (pendingRequest == 2) {
                    finishActivity(pendingRequest);
                }

                startActivityWithCode(intent, 3);
            }
        }
    }

    private String resolveStartUrl() {
        String url = lastUrl != null ? lastUrl : "http://127.0.0.1:2708/blendcore";

        // don't automatically restore about:blank page if that page is restored
        if (url.equalsIgnoreCase("about:blank")) {
            url = "http://127.0.0.1:2708/blendcore";
        }

        return url;
    }

    @Override
    public void executeScript(String value) {
        // The null callback discards whatever value the script returns.
        webView.evaluateJavascript(value, null);
    }

    /**
     * Disconnects from the device.
     */
    public void disconnect() {
        // Marks the tracker as closing and the notifications as disconnected at once, then posts
        // StopOrFinishRunnable to the WebView's queue so it runs after the current call returns.
        BlendApplication.getInstance().getCclStore().beginClosing();
        notificationManager.onDisconnected();
        webView.post(new StopOrFinishRunnable(this));
    }

    @Override
    public void showFilePicker() {

        // Lets the user pick any openable document; the result arrives as request code 2 in
        // handleFilePickResult.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        startActivityWithCode(intent, 2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Intent intent = getIntent();

        if ("com.garrobex.blend.blendservice.ACTION_FILEUPLOAD_REQUESTED".equals(intent.getAction())
                || "com.garrobex.blend.DISPLAY_NOTIFICATION".equals(intent.getAction())) {
            // Matches the early finish in onCreate, which leaves the fields unset, so the teardown
            // below is skipped for such an instance.
            return;
        }

        // This also removes the PP2PAuth and Authi_P cookies written by setAuthCookies.
        CookieManager.getInstance().removeAllCookie();

        logCacheStats();

        OpenFileService.clearTempFiles(this);
        // notificationManager stays null when onCreate finished early after the login check.
        if (null != notificationManager) {
            notificationManager.onDisconnected();
            BlendApplication.getInstance().setNotificationHandler(null);
        }

        Intent backgroundSvc = new Intent(this, DownloadContentService.class);
        stopService(backgroundSvc);
        backgroundSvc = new Intent(this, FileTransferService.class);
        stopService(backgroundSvc);
        BlendApplication app = BlendApplication.getInstance();
        app.stopBlend();
        // restoreLocale comes after the switchLocale call made in applyHeaders.
        app.restoreLocale();
        ConnectionTracker connectionTracker = app.getCclStore();
        if (connectionTracker != null) {
            connectionTracker.close();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent with no action is ignored; only the notification and file-upload actions are
        // handled.
        if (intent.getAction() == null) {
            return;
        }

        if ("com.garrobex.blend.DISPLAY_NOTIFICATION".equals(intent.getAction())) {
            final String caseInsensitiveKey = intent.getExtras().getString("NOTIFICIATION_URL_KEY");
            // The URL is looked up with the key from the extras; a null result is logged and
            // nothing loads.
            String targetUrl = notificationManager.getUrlAndClear(caseInsensitiveKey);

            if (targetUrl != null) {
                loadUrl(targetUrl);
                // find the type of notification and clear it
                AppChannel type = (AppChannel) intent.getExtras().getSerializable(
                        "NOTIFICIATION_TYPE_KEY");
                if (type != null) {
                    notificationManager.cancelType(type);
                }
            } else {
                Logger.error(logTag, "Failed to find url for given key.");
            }
        } else if ("com.garrobex.blend.blendservice.ACTION_FILEUPLOAD_REQUESTED".equals(intent.getAction())) {
            Uri sourceUri = (Uri) intent.getExtras().getParcelable("com.garrobex.blend.intent.extra.EXTRA_UPLOAD_SERVICE_SOURCE_PATH");

            // upload to the shared downloads folder
            TransferCommands.uploadFile(sourceUri, "/blendcore/device/webdav/shared/downloads",
                    authProvider.getCookies(), authProvider.getCredential(), this);
        }
    }

    /**
     * Builds a fresh header map on each call, so headers from a previous device never carry over.
     * For example, locale "en-US" and region "US" give {Accept-Language=en-US, BlendRegion=US},
     * and a null value leaves its header out. switchLocale runs even when both values are null.
     */
    private void applyHeaders(DeviceAuthInfo authInfo) {
        extraHeaders = new HashMap();
        String locale = authInfo.getLocale();
        if (locale != null) {
            extraHeaders.put("Accept-Language", locale);
        }

        String region = authInfo.getRegion();
        if (region != null) {
            extraHeaders.put("BlendRegion", region);
        }

        if (extraHeaders.size() > 0) {
            Logger.debug(logTag, String.format("Additional WebView headers: %s", extraHeaders));
        }

        // switch the application locale to the device's locale and region
        BlendApplication.getInstance().switchLocale(locale, region);
    }
}
