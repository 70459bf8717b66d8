/*
 * Shows the user's devices in a paged view and hands a chosen device to the connect screen.
 * onStart registers for the device-list broadcast. It then asks the engine to load peer devices
 * when the shared list is empty, or shows the list at once. loadDevices gives the shared list to
 * the adapter, and updateViewState switches between the pager and a no-devices message. When the
 * connect screen returns success, the returned device is promoted to the front of the shared list
 * and the web view opens with the returned extras.
 */
package com.garrobex.blend;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.blend.bbid.BbidManager;
import com.garrobex.pp2p.PP2PDevice;

import java.util.List;

public class BlendSelectDeviceActivity extends FragmentActivity {
    private static final String TAG = BlendSelectDeviceActivity.class.getSimpleName();
    /**
     * Registered in onStart and unregistered in onStop, so list updates only arrive while the
     * screen is visible.
     */
    private DeviceListRefreshReceiver deviceListReceiver = new DeviceListRefreshReceiver(this);
    private DevicePagerAdapter deviceAdapter;
    private ViewPager devicePager;

    private void updateViewState() {

        TextView promptView = (TextView) findViewById(R.id.selectdevice_label_title);
        ProgressBar spinnerView = (ProgressBar) findViewById(R.id.selectdevice_progress);
        // The spinner is hidden whenever the state is updated, whether or not any devices were
        // found.
        spinnerView.setVisibility(View.GONE);

        // A count of zero hides the pager and shows the no-devices message instead.
        if (devicePager.getAdapter().getCount() > 0) {
            promptView.setText(R.string.select_device_user_message);
            devicePager.setVisibility(View.VISIBLE);

        } else { // No devices found: error
            promptView.setText(R.string.select_device_none_message);
            devicePager.setVisibility(View.GONE);
        }

        BlendPageIndicator pageIndicator = (BlendPageIndicator) findViewById(R.id.selectdevice_page_indicator);
        // Only if there are multiple
        pageIndicator.setVisibility((devicePager.getAdapter().getCount() > 1) ? View.VISIBLE : View.GONE);

        // Initial position
        devicePager.setCurrentItem(0);
    }

    /**
     * Loads the known devices into the pager.
     */
    final void loadDevices() {
        List devices = BlendApplication.getInstance().getDevices();
        deviceAdapter.setDevices(devices);
        updateViewState();
    }

    /**
     * Consumer-provided handling of a device selection
     *
     * @param device - Selected device
     */
    public void onDeviceSelected(PP2PDevice device) {
        Logger.debug(TAG, device.toString());
        Intent connectIntent = new Intent(this, ConnectToDeviceActivity.class);
        // This extra key is the one onActivityResult reads back from the result intent.
        connectIntent.putExtra("com.garrobex.blend.intent.extra.DEVICE", device);
        // Request code 0 is the only code onActivityResult acts on.
        startActivityForResult(connectIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Once connected, open the web view
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // Promotes the device carried in the result intent, not the one passed to
                // onDeviceSelected.
                BlendApplication.getInstance().promoteDevice(
                        intent.getParcelableExtra("com.garrobex.blend.intent.extra.DEVICE"));
                Intent webViewIntent = new Intent(this, WebViewActivity.class);
                // All result extras are copied, so the web view receives the device and anything
                // else the connect screen returned.
                webViewIntent.putExtras(intent);
                startActivity(webViewIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_device_activity);

        // Can proceed only if logged in
        BbidManager loginManager = BlendApplication.getInstance().getLoginManager();
        // Without an authenticated login, the launch screen is started and this activity is
        // finished.
        if (!loginManager.isAuthenticated()) {
            Logger.warn(TAG, "Relaunch application as BBID is not currently logged in");
            Intent launchApp = new Intent(this, LaunchActivity.class);
            startActivity(launchApp);
            finish();
        }

        // Show the user name
        TextView userLabel = (TextView) findViewById(R.id.selectdevice_label_username);
        userLabel.setText(loginManager.getAccountName());

        // Init device view pager
        deviceAdapter = new DevicePagerAdapter(getSupportFragmentManager());
        devicePager = (ViewPager) findViewById(R.id.selectdevice_pager);
        devicePager.setAdapter(deviceAdapter);
        devicePager.getAdapter().notifyDataSetChanged();

        // Logout handler
        ((TextView) findViewById(R.id.selectdevice_logout_link)).setOnClickListener(new SelectDeviceLogoutClickListener(this));

        // Click on the report issue link
        TextView reportLink = (TextView) findViewById(R.id.selectdevice_error_report_link);
        reportLink.setOnClickListener(new SelectDeviceErrorReportClickListener(this));

        BlendPageIndicator customIndicator = (BlendPageIndicator) findViewById(R.id.selectdevice_page_indicator);
        // Binds the indicator to the pager so it follows the current page.
        customIndicator.setViewPager(devicePager);
        customIndicator.setCurrentPageColor(getResources().getColor(R.color.light_blue));
        customIndicator.setBackgroundColor(getResources().getColor(R.color.light_grey));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register receiver to detect devices available
        IntentFilter intentFilter = new IntentFilter("com.garrobex.blendbroadcastinfo.ACTION_RECEIVED_USER_DEVICES");
        // The receiver is registered before any load is requested, so a list broadcast sent during
        // loading can reach this screen.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(deviceListReceiver, intentFilter);

        BlendApplication app = BlendApplication.getInstance();
        List deviceList = app.getDevices();
        // A null or empty list triggers loadPeerDevices, and the result arrives later through the
        // receiver; otherwise the existing list is shown at once.
        if (deviceList == null || deviceList.size() <= 0) {
            app.getPp2p().loadPeerDevices();
        } else {
            loadDevices();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(deviceListReceiver);
    }
}
