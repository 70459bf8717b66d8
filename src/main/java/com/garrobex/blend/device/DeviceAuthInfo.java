/*
 * Holds device authentication settings read from a JSON string and carries them between Android
 * components as a Parcelable. The public constructor fills each field from a named JSON key or a
 * default, while the package-private constructor rebuilds an instance from a Parcel written by
 * writeToParcel. Both Parcel paths must keep one field order: three strings, four booleans as
 * bytes, then four ints. No method changes the fields after construction, so callers read them
 * through getters and should check isLoaded before trusting them.
 */
package com.garrobex.blend.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.blend.Logger;

import org.json.JSONObject;

public class DeviceAuthInfo implements Parcelable {

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public final static Parcelable.Creator<DeviceAuthInfo> CREATOR = new DeviceAuthInfoCreator();
    private static final String logTag = DeviceAuthInfo.class.getSimpleName();
    private boolean adarp;
    private boolean corpLiable;
    private String locale;
    private String region;
    private String version;
    private boolean loaded;
    private boolean enabled;
    private int maxAttempts;
    private int remoteAttempts;
    private int currentAttempt;
    private int platformVersion;

    /**
     * Reads in exactly the order writeToParcel writes, so moving one read shifts every later
     * field; any nonzero byte decodes as true.
     */
    DeviceAuthInfo(Parcel src) {
        locale = src.readString();
        region = src.readString();
        version = src.readString();
        loaded = src.readByte() != 0;
        corpLiable = src.readByte() != 0;
        adarp = src.readByte() != 0;
        enabled = src.readByte() != 0;
        maxAttempts = src.readInt();
        remoteAttempts = src.readInt();
        currentAttempt = src.readInt();
        platformVersion = src.readInt();
    }

    public DeviceAuthInfo(String json) {
        parseJson(json);
    }

    private void parseJson(String json) {
        boolean lookLoaded = false;
        try {
            JSONObject jsObj = new JSONObject(json);
            locale = jsObj.optString("locale", "");
            region = jsObj.optString("region", "");
            version = jsObj.optString("version", "1.0.0.0");
            corpLiable = jsObj.optBoolean("isCorpLiable", false);
            adarp = jsObj.optBoolean("isAdarp", false);
            enabled = jsObj.optBoolean("enabled", false);
            maxAttempts = jsObj.optInt("maxAttempts", 0);
            remoteAttempts = jsObj.optInt("remoteAttempts", 0);
            currentAttempt = jsObj.optInt("currentAttempt", 0);
            platformVersion = jsObj.optInt("platformVersion", 0);

            // Set only after every opt call has run, so an exception part way through never
            // reports the object as loaded.
            lookLoaded = json != null && !json.isEmpty();
        } catch (Exception e) {
            Logger.errorWithThrowable(logTag, "Failed to parse device authinfo", e);
        }

        this.loaded = lookLoaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getLocale() {
        return locale;
    }

    public String getRegion() {
        return region;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isCorpLiable() {
        return corpLiable;
    }

    public boolean isAdarp() {
        return adarp;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public int getRemoteAttempts() {
        return remoteAttempts;
    }

    public int getCurrentAttempt() {
        return currentAttempt;
    }

    public int getPlatformVersion() {
        return platformVersion;
    }

    /**
     * Mirrors the Parcel constructor's read order, with each boolean written as a 1 or 0 byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(locale);
        dest.writeString(region);
        dest.writeString(version);
        dest.writeByte((byte) (loaded ? 1 : 0));
        dest.writeByte((byte) (corpLiable ? 1 : 0));
        dest.writeByte((byte) (adarp ? 1 : 0));
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(maxAttempts);
        dest.writeInt(remoteAttempts);
        dest.writeInt(currentAttempt);
        dest.writeInt(platformVersion);
    }
}
