/*
 * Caches one SharedPreferences file per device and settings name in an in-memory map of strings,
 * loaded once in the constructor. Reads come only from the map, and writes update the map and,
 * when asked, the file; an extra "version" entry is held only in memory.
 */
package com.garrobex.blend.f;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrobex.blend.BlendApplication;
import com.garrobex.blend.Logger;
import com.garrobex.blend.jsi.BlendSettings;
import com.garrobex.pp2p.PP2PDevice;

import java.util.HashMap;
import java.util.Map;

public class DeviceSettings {

    private final static String logTag = BlendSettings.class.getSimpleName();

    private Context context;
    private Map values;
    private String prefsName;
    private String pin;

    public DeviceSettings(final Context context, final PP2PDevice device, final String settingsName) {
        this.context = context;
        values = new HashMap();
        // Example: settings name "deviceSettings" gives the file
        // "com.garrobex.blend.<pin>.deviceSettings", so each device pin has its own file.
        prefsName = String.format("com.garrobex.blend.%s.%s", device.pin(), settingsName);
        pin = device.pin();
        SharedPreferences prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            final Map<String, ?> map = prefs.getAll();
            for (Map.Entry<String, ?> pref : map.entrySet()) {
                final Object value = pref.getValue();
                // Every stored value, whatever its type, is kept as its string form, so the casts
                // to String in getSetting and putSetting hold; a null value becomes "".
                values.put(pref.getKey(), value != null ? value.toString() : "");
            }
        }
        values.put("version", BlendApplication.getInstance().getVersionName());
    }

    public String getPin(){return pin;}

    /**
     * A missing key yields "" after a debug log, so callers cannot tell it apart from a stored
     * empty string.
     */
    public String getSetting(final String settingName) {
        String ret;
        if (values.containsKey(settingName)) {
            ret = (String)values.get(settingName);
        } else {
            Logger.debug(logTag, String.format("Unavailable setting: %s", settingName));
            ret = "";
        }

        return ret;
    }

    /**
     * A null value is stored as "". With persist, the file is written only when the value differs
     * from the cached one, and apply writes it asynchronously; without persist only the map
     * changes, so a DeviceSettings built later will not see the value. printValue only decides
     * whether the value appears in the log.
     */
    public void putSetting(final String settingName, final String newValue, final boolean persist, final boolean printValue) {
        if (newValue == null) {
            putSetting(settingName, "", persist, printValue);
        } else {

            if (persist) {

                final String oldValue = (String) values.get(settingName);

                if (oldValue == null || !oldValue.equals(newValue)) {

                    if (printValue) {
                        Logger.debug(logTag, String.format("Update setting: %s, value: %s", settingName, newValue));
                    } else {
                        Logger.debug(logTag, String.format("Update setting: %s", settingName));
                    }

                    SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();

                    editor.putString(settingName, newValue);

                    editor.apply();
                }
            }

            values.put(settingName, newValue);
        }
    }

    public void removeSetting(final String settingName) {
        if (settingName == null) {
            Logger.debug(logTag, "Invalid setting name to be removed: <null>");
        } else {
            final SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();

            editor.remove(settingName);

            editor.apply();

            values.remove(settingName);
        }
    }
}
