/*
 * Click handler for one device row. It hands the device to the hosting select-device activity only
 * if the fragment is still attached and the device has an IPv6 address.
 */
package com.garrobex.blend;

import android.view.View;

import com.garrobex.pp2p.PP2PDevice;

class DeviceClickListener implements View.OnClickListener {
    final DeviceListPageFragment fragment;
    final PP2PDevice device;
    final PP2PDevice selectedDevice;
    
    DeviceClickListener(DeviceListPageFragment fragment, PP2PDevice device) {
        this.fragment = fragment;
        this.device = device;
        this.selectedDevice = device;
    }
    
    @Override
    public void onClick(View v) {
        // getActivity returns null once the fragment is detached, and the check below covers that
        // case.
        BlendSelectDeviceActivity parentActivity = (BlendSelectDeviceActivity)fragment.getActivity();
  
        if (parentActivity != null && selectedDevice.ipv6() != null) {
            parentActivity.onDeviceSelected(selectedDevice);
        }
    }
}
