/*
 * Holds one entry of a CCL message as a key, a value and integer flags, and converts it to and
 * from the text form key|value or key|value|flags. Flags default to 0 and are written only when
 * non-zero, so "Duration|5|1" parses to key Duration, value 5, flags 1, and toString writes it
 * back the same way.
 */
package com.garrobex.blend.events;

public class CclEntry {
    private String key;
    private String value;
    private int flags;

    public CclEntry(String key, String value, int flags) {
        this.key = key;
        this.value = value;
        this.flags = flags;
    }

    public static CclEntry parse(String entry) {
        // split drops trailing empty fields, so "a|" gives one part and returns null, while "a||3"
        // gives an entry with an empty value that isValid rejects.
        String[] parts = entry.split("\\|");
        if (parts.length < 2) {
            return null;
        }

        CclEntry e = new CclEntry(parts[0], parts[1], 0);
        if (parts.length > 2) {
            try {
                e.flags = Integer.parseInt(parts[2]);
            } catch (NumberFormatException ex) {
                // keep the default flags
            }
        }
        return e;
    }

    public boolean isValid() {
        return key != null && !key.isEmpty() && value != null && !value.isEmpty();
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(key).append("|").append(value);
        if (flags != 0) {
            sb.append("|").append(flags);
        }
        return sb.toString();
    }
}
