package com.garrobex.blend.notifications;

import android.os.Parcel;

/**
 * Parcel order is label, value, kind; the Parcel constructor and writeTo must keep the same order,
 * or the fields read back shifted.
 */
class ReminderDraft {
    final BlendCalendarReminder reminder;
    int kind;
    String label;
    String value;

    ReminderDraft(BlendCalendarReminder reminder) {
        // Defaults are kind 0 with an empty label and value.
        this(reminder, 0, "", "");
    }

    ReminderDraft(BlendCalendarReminder reminder, int kind, String label, String value) {
        this.reminder = reminder;
        this.kind = kind;
        this.label = label;
        this.value = value;
    }

    ReminderDraft(BlendCalendarReminder reminder, Parcel source) {
        this.reminder = reminder;
        this.label = source.readString();
        this.value = source.readString();
        this.kind = source.readInt();
    }

    /**
     * Copies another draft's fields into a draft owned by the given reminder.
     */
    ReminderDraft(BlendCalendarReminder reminder, ReminderDraft other) {
        this(reminder, other.kind, other.label, other.value);
    }

    void writeTo(Parcel dest) {
        this.reminder.writeStringOrEmpty(dest, this.label);
        this.reminder.writeStringOrEmpty(dest, this.value);
        dest.writeInt(this.kind);
    }
}
