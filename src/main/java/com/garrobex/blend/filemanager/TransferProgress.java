/*
 * Parcelable snapshot of one transfer's progress and metadata, for passing between components.
 * writeToParcel and the Parcel constructor must handle the fields in the same order. Null strings
 * are written as empty ones, so they come back as "". readFromBundle overlays only the keys
 * present in a bundle.
 */
package com.garrobex.blend.filemanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class TransferProgress implements Parcelable {
    /**
     * The fields are package-private, so other classes in the package read and set them directly.
     */
    long bytesTransferred;
    long fileSize;
    int transferId;
    boolean openOnCompletion = false;
    String fileName;
    String type;
    String source;
    String destination;
    String status;
    String clientData;
    
    public static final Parcelable.Creator<TransferProgress> CREATOR = new TransferProgressCreator();

    
    /**
     * Reads in exactly the order writeToParcel writes. openOnCompletion comes last as an int,
     * where any non-zero value means true.
     */
    TransferProgress(Parcel p) {
        bytesTransferred = p.readLong();
        fileSize = p.readLong();
        transferId = p.readInt();
        fileName = p.readString();
        type = p.readString();
        source = p.readString();
        destination = p.readString();
        status = p.readString();
        clientData = p.readString();
        openOnCompletion = p.readInt() != 0;
    }

    public TransferProgress(String fileName, String source,
            String destination, String type, long fileSize, int transferId,
            String clientData, boolean openOnCompletion) {
        bytesTransferred = 0;
        this.fileSize = fileSize;
        this.transferId = transferId;
        this.fileName = fileName;
        this.type = type;
        this.source = source;
        this.destination = destination;
        // A new transfer starts with zero bytes done and the status pending.
        this.status = "pending";
        this.clientData = clientData;
        this.openOnCompletion = openOnCompletion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(bytesTransferred);
        out.writeLong(fileSize);
        out.writeInt(transferId);
        writeStringOrEmpty(out, fileName);
        writeStringOrEmpty(out, type);
        writeStringOrEmpty(out, source);
        writeStringOrEmpty(out, destination);
        writeStringOrEmpty(out, status);
        writeStringOrEmpty(out, clientData);
        out.writeInt(openOnCompletion ? 1 : 0);
    }

    /**
     * Writing "" instead of null means every string comes back non-null after a parcel round trip.
     */
    private void writeStringOrEmpty(Parcel out, String string) {
        out.writeString(string != null ? string : "");
    }

    /**
     * Fields missing from the bundle keep their values, and a null bundle changes nothing. status,
     * clientData and openOnCompletion are never read from it.
     */
    public void readFromBundle(Bundle bundle) {
        if (null != bundle) {
            if (bundle.containsKey("com.garrobex.filemanager.constant.Transfer.BYTES")) {
                bytesTransferred = bundle.getLong("com.garrobex.filemanager.constant.Transfer.BYTES");
            }

            if (bundle.containsKey("com.garrobex.filemanager.constant.Transfer.FILESIZE")) {
                fileSize = bundle.getLong("com.garrobex.filemanager.constant.Transfer.FILESIZE");
            }

            if (bundle.containsKey("com.garrobex.filemanager.constant.Transfer.FILENAME")) {
                fileName = bundle.getString("com.garrobex.filemanager.constant.Transfer.FILENAME");
            }

            if (bundle.containsKey("com.garrobex.filemanager.constant.Transfer.TYPE")) {
                type = bundle.getString("com.garrobex.filemanager.constant.Transfer.TYPE");
            }

            if (bundle.containsKey("com.garrobex.filemanager.constant.Transfer.SRC")) {
                source = bundle.getString("com.garrobex.filemanager.constant.Transfer.SRC");
            }

            if (bundle.containsKey("com.garrobex.filemanager.constant.Transfer.DEST")) {
                destination = bundle.getString("com.garrobex.filemanager.constant.Transfer.DEST");
            }

            if (bundle.containsKey("com.garrobex.filemanager.constant.Transfer.ID")) {
                transferId = bundle.getInt("com.garrobex.filemanager.constant.Transfer.ID");
            }
        }
    }
}
