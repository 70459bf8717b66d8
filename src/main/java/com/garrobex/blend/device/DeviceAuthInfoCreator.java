/*
 * Parcelable creator for DeviceAuthInfo. It rebuilds each instance through its Parcel constructor
 * and allocates empty typed arrays for Parcel array reads.
 */
package com.garrobex.blend.device;

import android.os.Parcel;
import android.os.Parcelable;

final class DeviceAuthInfoCreator implements Parcelable.Creator<DeviceAuthInfo> {
    @Override
    public DeviceAuthInfo createFromParcel(final Parcel parcel) {
        return new DeviceAuthInfo(parcel);
    }

    @Override
    public DeviceAuthInfo[] newArray(final int size) {
        return new DeviceAuthInfo[size];
    }
}
