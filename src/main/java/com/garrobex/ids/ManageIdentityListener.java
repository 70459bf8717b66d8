/*
 * Sends managed-identity results as permission-protected broadcasts and waits for them. The two
 * static senders broadcast either success, with the request id and level, or failure, with the
 * request id, result code and info text. start registers one receiver for both actions. The first
 * matching broadcast runs the success or failure callback, then the completion runnable, and the
 * receiver then unregisters itself, so each start handles one result.
 */
package com.garrobex.ids;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

// A facility for waiting for a MANAGE_IDENTITY app-to-app message after requesting a managed identity.
//
class ManageIdentityListener
{

    static public void manageIdentityFailed(Context context, RequestId requestId, int result, String error)
    {
        Ln.t("ManageIdentityListener sending MANAGE_IDENTITY_FAILED request_id=%s", requestId);
        // Only the int request id is sent, not the RequestId object; receivers read it back with
        // getIntExtra.
        context.sendBroadcast(new Intent("com.garrobex.ids.MANAGE_IDENTITY_FAILED").putExtra("com.garrobex.ids.REQUEST_ID", requestId.getRequestId())
                .putExtra("com.garrobex.ids.RESULT", result).putExtra("com.garrobex.ids.INFO", error), ChallengeListener.resultPermission(context));
    }

    static public void manageIdentitySucceeded(Context context, RequestId requestId, int level)
    {
        Ln.t("ManageIdentityListener sending MANAGE_IDENTITY_SUCCEEDED request_id=%s", requestId);
        context.sendBroadcast(new Intent("com.garrobex.ids.MANAGE_IDENTITY_SUCCEEDED").putExtra("com.garrobex.ids.REQUEST_ID", requestId.getRequestId())
                .putExtra("com.garrobex.ids.LEVEL", level), ChallengeListener.resultPermission(context));
    }

    // Hits a callback and a completion method, and ultimately gets everything cleared away.
    public static void start(Context context, final IManageIdentityCallback succeededCallback, final IFailureCallback failureCallback, final Runnable completion)
    {
        final BroadcastReceiver br = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action.equals("com.garrobex.ids.MANAGE_IDENTITY_SUCCEEDED")) {
                    Ln.t("ManageIdentityListener received MANAGE_IDENTITY_SUCCEEDED request_id=%d", intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1));
                    // Missing extras are read as -1.
                    succeededCallback.call(intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1), intent.getIntExtra("com.garrobex.ids.LEVEL", -1));
                    completion.run();
                }
                if (action.equals("com.garrobex.ids.MANAGE_IDENTITY_FAILED")) {
                    Ln.t("ManageIdentityListener received MANAGE_IDENTITY_FAILED request_id=%d", intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1));
                    failureCallback.call(intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1), intent.getIntExtra("com.garrobex.ids.RESULT", -1), intent
                            .getStringExtra("com.garrobex.ids.INFO"));
                    completion.run();
                }
                // Unregistering removes both filter registrations, so this one-time receiver gets
                // no later broadcasts. It runs after the callbacks, so if a callback throws, the
                // receiver stays registered.
                context.unregisterReceiver(this);
                Ln.t("ManageIdentityListener unregistered");
            }
        };
        // The permission limits which apps may send these actions to this receiver.
        context.registerReceiver(br, new IntentFilter("com.garrobex.ids.MANAGE_IDENTITY_SUCCEEDED"), ChallengeListener.resultPermission(context), null);
        context.registerReceiver(br, new IntentFilter("com.garrobex.ids.MANAGE_IDENTITY_FAILED"), ChallengeListener.resultPermission(context), null);
        Ln.t("ManageIdentityListener registered");
    }

}
