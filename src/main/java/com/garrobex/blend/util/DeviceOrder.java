/*
 * Loads, applies and saves a preferred device order stored in private shared preferences.
 * applyPreferredOrder first sorts the devices so those with an IPv6 address come first. It then
 * moves each device that has an IPv6 address and whose PIN appears in the saved order to the
 * front, in saved order, and the remaining devices follow in sorted order.
 */
package com.garrobex.blend.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrobex.pp2p.PP2PDevice;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

// Stores and applies the user's preferred device order as a "; "-separated list of PINs
public class DeviceOrder {
  public static String loadPreferredOrder(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("com.garrobex.blend.ACCOUNT_PREFERENCES_NAME", Context.MODE_PRIVATE);
    return prefs.getString("com.garrobex.blend.PREFERRED_DEVICE_ORDER", null);
  }

  /**
   * Sorts the given list in place and, when an order exists, removes matched devices from it, so
   * callers must pass a mutable list and use the returned one.
   */
  public static List applyPreferredOrder(List devices, String preferredOrder) {
    if (preferredOrder != null) {
      sortDevices(devices);
      List sorted = new LinkedList();

      // For saved "B; A; " and devices A and B with IPv6 plus C without, the result is [B, A, C];
      // split drops the empty entry after the trailing separator.
      for (String pin : preferredOrder.split("; ")) {
        int idx = -1;
        for (int i = 0, devicesSize = devices.size(); i < devicesSize; i++) {
          PP2PDevice d = (PP2PDevice) devices.get(i);
          if (d.pin().equals(pin)) {
            idx = i;
            break;
          }
        }
        if (idx != -1) {
          PP2PDevice d = (PP2PDevice) devices.get(idx);
          // A matched device without IPv6 is not moved and stays among the remaining devices.
          if (d.ipv6() != null) {
            devices.remove(d);
            sorted.add(d);
          }
        }
      }
      sorted.addAll(devices);
      devices = sorted;
    } else {
      sortDevices(devices);
    }
    return devices;
  }

  private static void sortDevices(List devices) {
    Collections.sort(devices, new Ipv6Comparator());
  }

  public static void savePreferredOrder(List devices, Context context) {
    StringBuilder builder = new StringBuilder();
    for (Iterator i = devices.iterator(); i.hasNext(); ) {
      PP2PDevice device = (PP2PDevice) i.next();
      // Every PIN, the last included, is followed by "; ", which the split at load time tolerates.
      builder.append(device.pin()+"; ");
    }

    SharedPreferences.Editor prefsEditor =
      context.getSharedPreferences("com.garrobex.blend.ACCOUNT_PREFERENCES_NAME", Context.MODE_PRIVATE).edit();
    // apply writes asynchronously, so a failure to persist is not reported.
    prefsEditor.putString("com.garrobex.blend.PREFERRED_DEVICE_ORDER", builder.toString()).apply();
  }
}
