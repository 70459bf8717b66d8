/*
 * Shows one pager page of device rows. onCreate reads the page's devices from the "pagedevices"
 * argument list that DevicePagerAdapter supplies. onCreateView then inflates one row per device,
 * setting its name, a status label and a DeviceClickListener.
 */
package com.garrobex.blend;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.pp2p.PP2PDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceListPageFragment extends Fragment {
    /**
     * Starts empty, so a fragment created without arguments renders no rows.
     */
    private List devices = new ArrayList();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.selectdevice_page_fragment, container, false);
        LinearLayout pageLayout = (LinearLayout) rootView.findViewById(R.id.selectdevice_pagecontent);
        
        for (Object deviceObj : devices) {
            PP2PDevice device = (PP2PDevice)deviceObj;
            // Inflated with attachToRoot false, so the row is added to the page explicitly below
            // after it is filled in.
            View deviceView = inflater.inflate(R.layout.selectdevice_details_fragment, pageLayout, false);
            TextView deviceNameView = (TextView)deviceView.findViewById(R.id.selectdevice_label_devicename);
            deviceNameView.setText(Utils.deviceName(getActivity(), device));
            TextView deviceStatusView = (TextView)deviceView.findViewById(R.id.selectdevice_label_devicestatus);
            
            // A device with no IPv6 address shows unavailable, and one with an address and Blend
            // support shows available. A device with an address but no support has its label
            // hidden, though the label still takes up space.
            if (device.ipv6() == null) {
                deviceStatusView.setText(R.string.select_device_status_unavailable);
            } else if (device.isBlendSupported()) {
                deviceStatusView.setText(R.string.select_device_status_available);
            } else {
                deviceStatusView.setVisibility(View.INVISIBLE);
            }
            
            // Every row gets a listener, unavailable ones included; the listener itself ignores
            // devices without an IPv6 address.
            deviceView.setOnClickListener(new DeviceClickListener(this, device));
            pageLayout.addView(deviceView);
        }
        
        return rootView;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle parameters = getArguments();
        
        if (parameters != null) {
            devices = parameters.getParcelableArrayList("pagedevices");
        }
    }
}
