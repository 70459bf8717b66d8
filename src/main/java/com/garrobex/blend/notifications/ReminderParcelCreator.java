package com.garrobex.blend.notifications;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds BlendCalendarReminder from a Parcel. newArray returns a BlendCalendarReminder array so
 * typed array reads get the right element type.
 */
final class ReminderParcelCreator implements Parcelable.Creator {
    public BlendCalendarReminder readReminder(Parcel in) {
        return new BlendCalendarReminder(in);
    }

    public BlendCalendarReminder[] newReminderArray(int size) {
        return new BlendCalendarReminder[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return readReminder(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newReminderArray(size);
    }
}
