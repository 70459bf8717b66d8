/*
 * Holds one peer device's PIN, friendly name, IPv6 address, PEM certificate and Blend support
 * flag, and can be passed between components as a Parcelable. writeToParcel and the parcel
 * constructor must handle the fields in the same order, with the flag carried as one byte;
 * DeviceCreator calls that constructor through CREATOR.
 */
package com.garrobex.pp2p;

import android.os.Parcel;
import android.os.Parcelable;

public class PP2PDevice implements Parcelable {

    private String m_pin;
    private String m_friendlyName;
    private String m_ipv6;
    private String m_pemcert;
    private boolean m_isBlendSupported;

    PP2PDevice(final Parcel parcel) {
        m_pin = parcel.readString();
        m_friendlyName = parcel.readString();
        m_ipv6 = parcel.readString();
        m_pemcert = parcel.readString();
        // Any nonzero byte reads as true; writeToParcel only writes 1 or 0.
        m_isBlendSupported = parcel.readByte() != 0;
    }

    public PP2PDevice(final String pin, final String friendlyname, final String ipv6, final String pemcert, boolean isBlendSupported) {
        this.m_pin = pin;
        this.m_friendlyName = friendlyname;
        this.m_ipv6 = ipv6;
        this.m_pemcert = pemcert;
        this.m_isBlendSupported = isBlendSupported;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String friendlyName() {
        return this.m_friendlyName;
    }

    public String ipv6() {
        return this.m_ipv6;
    }

    public boolean isBlendSupported() {
        return this.m_isBlendSupported;
    }

    public String pemCert() {
        return this.m_pemcert;
    }

    public String pin() {
        return this.m_pin;
    }

    @Override
    public String toString() {
        // For example, PIN 123, name Den, address fe80::1 and Blend support give <PP2PDevice: 123-
        // "Den" - fe80::1(Y)>; the certificate is left out.
        StringBuilder sb = new StringBuilder("<PP2PDevice: ");
        sb.append(this.m_pin).append("- \"").append(this.m_friendlyName).append("\" - ").append(this.m_ipv6)
                .append(this.m_isBlendSupported ? "(Y)>" : "(N)>");

        return sb.toString();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(this.m_pin);
        parcel.writeString(this.m_friendlyName);
        parcel.writeString(this.m_ipv6);
        parcel.writeString(this.m_pemcert);
        parcel.writeByte((byte) (this.m_isBlendSupported ? 1 : 0));
    }

    /**
     * Android finds this static field by name when it unparcels a PP2PDevice, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<PP2PDevice> CREATOR = new DeviceCreator();
}
