/*
 * Backs TransferProgress.CREATOR: createFromParcel calls the package-private Parcel constructor,
 * and newArray returns an array filled with nulls.
 */
package com.garrobex.blend.filemanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds TransferProgress from a Parcel.
 */
final class TransferProgressCreator implements Parcelable.Creator<TransferProgress> {
    @Override
    public TransferProgress createFromParcel(Parcel source) {
        return new TransferProgress(source);
    }

    @Override
    public TransferProgress[] newArray(int size) {
        return new TransferProgress[size];
    }
}
