/*
 * One button of a BlendCalendarReminder, holding its index, label and value with the reminder that
 * owns it. It can be built from values, from defaults, from a Parcel, or as a copy for a new
 * owner. writeTo uses the owner's writeStringOrEmpty for both strings.
 */
package com.garrobex.blend.notifications;

import android.os.Parcel;

/**
 * Parcel order is label, value, index; the Parcel constructor and writeTo must keep the same order,
 * or the fields read back shifted.
 */
class ReminderButton {
    final BlendCalendarReminder reminder;
    int index;
    String label;
    String value;

    ReminderButton(BlendCalendarReminder reminder) {
        // Defaults are index 0 with an empty label and value.
        this(reminder, 0, "", "");
    }

    ReminderButton(BlendCalendarReminder reminder, int index, String label, String value) {
        this.reminder = reminder;
        this.index = index;
        this.label = label;
        this.value = value;
    }

    ReminderButton(BlendCalendarReminder reminder, Parcel source) {
        this.reminder = reminder;
        this.label = source.readString();
        this.value = source.readString();
        // Example: a button with label "Snooze", value "5" and index 2 is written as two strings
        // followed by an int, and is read back here in that same order.
        this.index = source.readInt();
    }

    /**
     * Copies another draft's fields into a draft owned by the given reminder.
     */
    ReminderButton(BlendCalendarReminder reminder, ReminderButton other) {
        this(reminder, other.index, other.label, other.value);
    }

    void writeTo(Parcel dest) {
        this.reminder.writeStringOrEmpty(dest, this.label);
        this.reminder.writeStringOrEmpty(dest, this.value);
        dest.writeInt(this.index);
    }
}
