package com.garrobex.pp2p;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Formatter;

public class SystemUtils {

    private static final String TAG = SystemUtils.class.getSimpleName();

    /**
     * Computes a device ID as the hex SHA-1 of the Wi-Fi MAC address, or of the
     * serial number when no MAC address is available.
     * 
     * @param context The context of the running activity.
     * @return The device ID, or null if it cannot be computed.
     */
    public static String computeDeviceId(final Context context) {
        final String macAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo().getMacAddress();
        // Build.SERIAL is used when no MAC address is reported, or only the fixed placeholder that
        // hides it.
        String serialNumber = macAddress;
        if (serialNumber == null || serialNumber.equals("02:00:00:00:00:00")) {
            serialNumber = Build.SERIAL;
        }
        if (serialNumber == null) {
            return null;
        }
        // getBytes uses the platform default charset.
        final byte[] sha1bytes = sha1(serialNumber.getBytes());
        if (sha1bytes == null) {
            return null;
        }
        // SHA-1 yields 20 bytes, so the ID is 40 uppercase hex digits.
        return toHex(sha1bytes);
    }

    public static void copyRawResource(Context c, int id, File dest) throws IOException {
        InputStream src = c.getResources().openRawResource(id);
        // Deleting first lets createNewFile succeed when an old copy exists. If creation still
        // fails, nothing is copied and no exception is thrown.
        dest.delete();
        if (dest.createNewFile()) {
            BufferedInputStream inputStream = new BufferedInputStream(src);
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(dest));
            try {
                copyStream(inputStream, outputStream);
            } finally {
                inputStream.close();
                // Closing the buffered stream flushes its remaining bytes to the file.
                outputStream.close();
            }
        }
    }

    public static void copyStream(InputStream src, OutputStream dest) throws IOException {
        int readbytes = 0;
        byte[] buffer = new byte[64 * 1024];
        // read returns -1 only at end of stream. Each pass writes exactly the bytes read, which
        // may be fewer than the 64 KB buffer.
        while ((readbytes = src.read(buffer)) != -1) {
            dest.write(buffer, 0, readbytes);
        }
    }

    public static byte[] sha1(byte[] bytes) {
        return digest(bytes, "SHA-1");
    }

    private static byte[] digest(byte[] bytes, String algorithm) {
        byte[] digestData = null;
        try {
            final MessageDigest digester = MessageDigest.getInstance(algorithm);
            digester.update(bytes);
            digestData = digester.digest();
        } catch (final GeneralSecurityException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return digestData;
    }

    private static String toHex(byte[] bytes) {
        String s = null;
        final Formatter f = new Formatter();
        try {
            for (byte b : bytes) {
                // Formats each byte as two uppercase hex digits, with negative bytes taken as
                // unsigned: 0x0A gives "0A", and (byte) -1 gives "FF".
                f.format("%02X", b);
            }
            s = f.toString();
        } finally {
            f.close();
        }
        return s;
    }
}
