/*
 * Rebuilds BlendCalendarReminder objects from a Parcel through the reminder's Parcel constructor,
 * and makes typed arrays of a given size, as Parcelable.Creator requires.
 */
package com.garrobex.blend.notifications;

import android.os.Parcel;
import android.os.Parcelable;

final class ReminderParcelCreator implements Parcelable.Creator<BlendCalendarReminder> {
    @Override
    public BlendCalendarReminder createFromParcel(Parcel source) {
        return new BlendCalendarReminder(source);
    }

    @Override
    public BlendCalendarReminder[] newArray(int size) {
        return new BlendCalendarReminder[size];
    }
}
