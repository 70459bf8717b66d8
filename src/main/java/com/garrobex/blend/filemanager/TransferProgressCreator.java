package com.garrobex.blend.filemanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Raw Parcelable.Creator. The typed helpers return TransferProgress, and the overrides widen the
 * result to Object.
 */
final class TransferProgressCreator implements
        Parcelable.Creator {
    public TransferProgress createTransferProgress(Parcel p) {
        return new TransferProgress(p);
    }

    public TransferProgress[] newTransferProgressArray(int size) {
        return new TransferProgress[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return createTransferProgress(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newTransferProgressArray(size);
    }
}
