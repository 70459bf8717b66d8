/*
 * Rebuilds PP2PDevice objects from a Parcel through the device's parcel constructor and makes
 * typed arrays for Android's Parcelable machinery.
 */
package com.garrobex.pp2p;

import android.os.Parcel;
import android.os.Parcelable;

final class DeviceCreator implements Parcelable.Creator<PP2PDevice> {
    @Override
    public PP2PDevice createFromParcel(final Parcel parcel) {
        return new PP2PDevice(parcel);
    }

    @Override
    public PP2PDevice[] newArray(final int size) {
        return new PP2PDevice[size];
    }
}
