/*
 * Parcelable creator for DeviceDiscoveryInfo. It rebuilds each instance with its Parcel
 * constructor, and newArray returns an array of nulls of the requested size.
 */
package com.garrobex.blend.device;

import android.os.Parcel;
import android.os.Parcelable;

final class DeviceDiscoveryInfoCreator implements Parcelable.Creator<DeviceDiscoveryInfo> {
    @Override
    public DeviceDiscoveryInfo createFromParcel(final Parcel parcel) {
        return new DeviceDiscoveryInfo(parcel);
    }

    @Override
    public DeviceDiscoveryInfo[] newArray(final int size) {
        return new DeviceDiscoveryInfo[size];
    }
}
