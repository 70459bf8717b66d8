/*
 * Supplies the device and app facts the PP2P engine is initialized with: the build model, OS
 * release, a fixed platform string, the caller's device name, the package version name, and a
 * client GUID that is made once and then kept in private shared preferences.
 */
package com.garrobex.pp2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();

    protected Context context;
    protected String deviceName;

    public DeviceInfo(final Context context, final String deviceName) {
        this.context = context;
        this.deviceName = deviceName;
    }

    public Context getContext() {
        return context;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getPlatform() {
        return "Android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Returns null, after logging, if the package manager cannot find this app's own package.
     */
    public String getAppVersion() {
        String versionName;

        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = null;
            Log.e(TAG, "Failed to get app version", e);
        }

        return versionName;
    }

    public String getClientGuid() {
        final SharedPreferences prefs = context.getSharedPreferences("com.garrobex.pp2p", Context.MODE_PRIVATE);
        String clientGuid = prefs.getString("clientguid", null);
        // On the first call the GUID is built as "01" plus the hashed device ID and committed
        // synchronously, so later calls and later app runs read back the same stored value.
        if (clientGuid == null) {
            clientGuid = "01" + SystemUtils.computeDeviceId(context);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("clientguid", clientGuid);
            editor.commit();
        }

        return clientGuid;
    }

    public String getBridgeUrl() {
        return "https://inet.icrs.garrobex.com/icrs-bridge";
    }
}
