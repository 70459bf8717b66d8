package com.garrobex.blend;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Check device support status
 */
public class DeviceSupportChecker {

    static final String logTag = DeviceSupportChecker.class.getSimpleName();

    /**
     * Get whether the Blend client can run on this device
     *
     * @param context
     *            The context used to read the screen configuration
     * @return SUPPORTED if this device can support Blend client
     */
    public static SupportStatus getDeviceSupport(final Context context) {
        SupportStatus result = SupportStatus.SUPPORTED;
        // Reject the RIM/BlackBerry android runtime
        if (Build.MANUFACTURER.equalsIgnoreCase("RIM") || Build.MANUFACTURER.equalsIgnoreCase("BlackBerry")) {
            Logger.error(logTag, "Disallow RIM/BlackBerry android runtime");
            result = SupportStatus.UNSUPPORTED_RUNTIME;
        }
        // Reject device with screen width smaller than 600dp
        else {
            final Configuration configuration = context.getResources().getConfiguration();
            // The smallest width does not depend on orientation: 599dp is rejected, 600dp passes.
            if (configuration.smallestScreenWidthDp < 600) {
                Logger.error(logTag,
                        String.format("Unsupported smallestScreenWidthDp: %d", configuration.smallestScreenWidthDp));
                result = SupportStatus.UNSUPPORTED_SCREENSIZE;
            }
        }
        return result;
    }

}
