/*
 * Reads device characteristics from an XML response stream and carries three feature flags across
 * processes as a Parcelable. parseStream uses a pull parser, checks for a RimTabletResponse start
 * tag and then a DeviceCharacteristics start tag, collects FuseInstalled, FuseEnabled and
 * BlendPolicy values through XmlUtils.readFields, and turns each into a boolean. The Parcel
 * constructor and writeToParcel handle only the three flags, in the same order.
 */
package com.garrobex.blend.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import com.garrobex.blend.Logger;
import com.garrobex.blend.util.XmlUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class DeviceDiscoveryInfo implements Parcelable {
    public final static Parcelable.Creator<DeviceDiscoveryInfo> CREATOR = new DeviceDiscoveryInfoCreator();
    private static final String logTag = DeviceDiscoveryInfo.class.getSimpleName();
    private boolean parsed;
    private boolean fuseInstalled;
    private boolean fuseEnabled;
    private boolean blendPolicy;

    DeviceDiscoveryInfo(Parcel src) {
        fuseInstalled = src.readByte() != 0;
        fuseEnabled = src.readByte() != 0;
        blendPolicy = src.readByte() != 0;
    }

    public DeviceDiscoveryInfo(InputStream stream) {
        parseStream(stream);
    }

    /**
     * Namespace processing is off, so tags match by their plain names. parsed becomes true
     * whenever no exception is thrown, even if the expected tags are absent; in that case all
     * three flags stay false and the defaults given to readBoolean are not applied.
     */
    private void parseStream(InputStream stream) {
        try {
            XmlPullParser xp = Xml.newPullParser();
            xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xp.setInput(stream, null);

            if (XmlUtils.isStartTag(xp, "RimTabletResponse") &&
                XmlUtils.isStartTag(xp, "DeviceCharacteristics")) {
                // Each key starts mapped to null; after readFields, readBoolean treats a value
                // that is still null as absent and falls back to its default.
                Map groupFields = new HashMap();
                groupFields.put("FuseInstalled", null);
                groupFields.put("FuseEnabled", null);
                groupFields.put("BlendPolicy", null);
                XmlUtils.readFields(xp, groupFields);

                // Defaults differ by flag: a missing FuseInstalled reads as false, while a missing
                // FuseEnabled or BlendPolicy reads as true.
                fuseInstalled = readBoolean(groupFields, "FuseInstalled", false);
                fuseEnabled = readBoolean(groupFields, "FuseEnabled", true);
                blendPolicy = readBoolean(groupFields, "BlendPolicy", true);
            }

            parsed = true;
        } catch (Exception e) {
            Logger.errorWithThrowable(logTag, "Failed to parse device discovery.cgi response", e);
        }
    }

    /**
     * Only the exact string "1" gives true; "true", "0" or " 1" give false. A missing key or a
     * null value returns defValue, so FuseEnabled mapped to null with default true returns true.
     */
    private boolean readBoolean(Map keysValues, String key, boolean defValue) {
        boolean boolValue = defValue;
        if (keysValues.containsKey(key)) {
            String value = (String)keysValues.get(key);
            if (value != null) {
                boolValue = "1".equals(value);
            }
        }
        return boolValue;
    }

    public boolean isParsed() {
        return parsed;
    }

    public boolean isFuseInstalled() {
        return fuseInstalled;
    }

    public boolean isFuseEnabled() {
        return fuseEnabled;
    }

    public boolean isBlendPolicy() {
        return blendPolicy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (fuseInstalled ? 1 : 0));
        dest.writeByte((byte) (fuseEnabled ? 1 : 0));
        dest.writeByte((byte) (blendPolicy ? 1 : 0));
    }

}
