package com.garrobex.stubs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Hands the app's service starts, stops and binds to the AndroidHost stand-in, which runs the
 * services as the system would. Without a host, Robolectric's own behaviour stays.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowHostContextImpl extends ShadowContextImpl {

    @Override
    @Implementation
    protected ComponentName startService(Intent service) {
        AndroidHost host = AndroidHost.current;
        if (host == null) {
            return super.startService(service);
        }
        host.startService(service);
        return service.getComponent();
    }

    @Override
    @Implementation
    protected boolean stopService(Intent service) {
        AndroidHost host = AndroidHost.current;
        if (host == null) {
            return super.stopService(service);
        }
        host.stopService(service);
        // This always returns true, whereas Android's stopService returns false when no matching
        // service was running.
        return true;
    }

    @Override
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        AndroidHost host = AndroidHost.current;
        if (host == null) {
            return super.bindService(service, connection, flags);
        }
        host.bindService(service, connection);
        return true;
    }

    @Override
    @Implementation
    protected void unbindService(ServiceConnection connection) {
        AndroidHost host = AndroidHost.current;
        if (host == null) {
            super.unbindService(connection);
        } else {
            host.unbindService(connection);
        }
    }
}
