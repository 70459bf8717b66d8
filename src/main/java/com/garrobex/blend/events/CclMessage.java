/*
 * Models a CCL message as a type, an optional token and entries keyed by entry key, where a later
 * entry with the same key replaces the earlier one. toString writes the newline form that parse
 * reads back, and serialize writes the same layout joined by semicolons. Both write ccl, the type,
 * the token if it is non-empty, an empty field, then each entry followed by the separator, in
 * HashMap order rather than insertion order.
 */
package com.garrobex.blend.events;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CclMessage {
    protected String type;
    protected String token;
    protected Map entries = new HashMap();

    public CclMessage(String type, String token) {
        this.type = type;
        this.token = token;
    }

    public static CclMessage parse(String data) {
        String[] lines = data.split("\\r?\\n");
        if (lines.length < 3 || !lines[0].equalsIgnoreCase("ccl")) {
            return null;
        }

        CclMessage msg = new CclMessage(lines[1], lines[2]);
        // When the token is empty, lines[2] is that empty line and CclEntry.parse returns null for
        // it. Otherwise the empty line written after the token falls at index 3 and is skipped the
        // same way, and invalid entries are dropped.
        for (int i = msg.token.isEmpty() ? 2 : 3; i < lines.length; ++i) {
            CclEntry e = CclEntry.parse(lines[i]);
            if (e != null && e.isValid()) {
                msg.addEntry(e);
            }
        }
        return msg;
    }

    public String serialize() {
        return serializeWith(";");
    }

    public String serializeWith(String separator) {
        // A message with no type or no entries serializes to an empty string.
        if (!this.isValid()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("ccl").append(separator);
        sb.append(this.type).append(separator);
        if (this.token != null && !token.isEmpty()) {
            sb.append(this.token).append(separator);
        }
        sb.append(separator);

        for (CclEntry e : (Collection<CclEntry>) this.entries.values()) {
            sb.append(e.toString()).append(separator);
        }
        return sb.toString();
    }

    public void addEntry(CclEntry entry) {
        entries.put(entry.getKey(), entry);
    }

    public void putLong(String key, long value) {
        putEntry(key, Long.toString(value), false);
    }

    public void putString(String key, String value) {
        putEntry(key, value, false);
    }

    public void putEntry(String key, String value, boolean removable) {
        // removable sets flags to 1, which CclEntry.toString then writes as a third field.
        entries.put(key, new CclEntry(key, value, removable ? 1 : 0));
    }

    public boolean isValid() {
        return this.type != null && !this.type.isEmpty() && !this.entries.isEmpty();
    }

    @Override
    public String toString() {
        return serializeWith("\n");
    }
}
