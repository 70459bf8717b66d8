/*
 * Pages the application's device list two devices per page. The constructor copies the
 * application's current list, and setDevices replaces it and refreshes the pager. getItem builds a
 * DeviceListPageFragment whose arguments hold that page's one or two devices.
 */
package com.garrobex.blend;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garrobex.pp2p.PP2PDevice;

import java.util.ArrayList;
import java.util.List;

class DevicePagerAdapter extends FragmentStatePagerAdapter {
    private List devices;
    
    public DevicePagerAdapter(FragmentManager fm) {
        super(fm);
        
        this.devices = new ArrayList();
        
        BlendApplication application = BlendApplication.getInstance();
        
        if (application.getDevices() != null && application.getDevices().size() > 0) {
            devices.addAll(application.getDevices());
        }
    }
    
    /**
     * Page index maps to devices 2*index and 2*index+1. With five devices, page 2 gets only device
     * 4, because index 5 is past the end.
     */
    private ArrayList getPageDevices(int index) {
        ArrayList pageDevices = new ArrayList();
        pageDevices.add(devices.get(index * 2));
        
        if ((index * 2 + 1) < devices.size()) {
            pageDevices.add(devices.get(index * 2 + 1));
        }
        
        return pageDevices;
    }
    
    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager recreate every page after notifyDataSetChanged,
        // so the pages show the new list.
        return POSITION_NONE;
    }
    
    @Override
    public Fragment getItem(int index) {
        ArrayList pageDevices = getPageDevices(index);
        Bundle args = new Bundle();
        args.putParcelableArrayList("pagedevices", pageDevices);
        
        DeviceListPageFragment fragment = new DeviceListPageFragment();
        fragment.setArguments(args);
        
        return fragment;
    }
    
    public void setDevices(List devices) { 
        // Clears and refills the adapter's own list instead of keeping the caller's list object.
        this.devices.clear();
        this.devices.addAll(devices);
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        // two devices per page, rounded up
        return devices.size() / 2 + devices.size() % 2;
    }
}
