/*
 * Builds a Custom CCL message named Connection that describes one connection event. It is
 * prefilled with the device model, the OS release, the app version, the current time in epoch
 * seconds, and default Cause, Duration and Transport entries that the setters overwrite. The host
 * and client strings are computed once, when the class initializes, and that step needs the
 * application instance.
 */
package com.garrobex.blend.events;

import android.os.Build;

import com.garrobex.blend.BlendApplication;

import java.util.Locale;

public class ConnectionEvent extends CustomEvent {
    private static final String hostModel = String.format(Locale.US, "Android (%s)", Build.MODEL);
    private static final String hostVersion = String.format(Locale.US, "%s", Build.VERSION.RELEASE);
    private static final String clientVersion = BlendApplication.getInstance().getVersionName();

    public ConnectionEvent(EventType event) {
        super("Connection");

        putString("Type", event.name().toLowerCase(Locale.US));
        putString("Host", hostModel);
        putString("HostVer", hostVersion);
        putString("ClientVer", clientVersion);
        putLong("Time", System.currentTimeMillis() / 1000);
        putString("Cause", "");
        putLong("Duration", 0);
        putLong("Transport", 3);
    }

    @Override
    public String serialize() {
        // Formats each entry with its own toString, so the result reads like [Type|connected;
        // Cause|; Time|...; Duration|0] rather than bare values.
        return String.format(
                Locale.US,
                "[%s; %s; %s; %s]",
                entries.get("Type"),
                entries.get("Cause"),
                entries.get("Time"),
                entries.get("Duration"));
    }

    public void setCauseCode(long causeCode) {
        putString("Cause", Long.toString(causeCode));
    }

    public void setCause(String cause) {
        putString("Cause", cause);
    }

    public void setDuration(long duration) {
        putLong("Duration", duration);
    }
}
