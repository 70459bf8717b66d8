/*
 * Carries the outcome of an identity challenge from the code that performs it to a one-shot
 * listener, using package-scoped broadcasts guarded by a permission derived from the package name.
 * `challengeSucceeded` and `challengeFailed` build and send the two broadcasts. `start` registers
 * a single receiver that handles whichever outcome arrives first and then unregisters itself. On
 * success the receiver writes the nonce, server entropy, request token and challenge code to IDS
 * storage before it notifies the callbacks. `start` must therefore run before either send, or the
 * outcome is missed.
 */
package com.garrobex.ids;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class ChallengeListener {

    public static final String EXTRA_NONCE = "com.garrobex.ids.EXTRA_NONCE";
    public static final String EXTRA_SERVER_ENTROPY = "com.garrobex.ids.EXTRA_SERVER_ENTROPY";
    public static final String EXTRA_REQ_TOKEN = "com.garrobex.ids.EXTRA_REQ_TOKEN";
    public static final String EXTRA_CHALLENGE_CODE = "com.garrobex.ids.EXTRA_CHALLENGE_CODE";

    private ChallengeListener() {}

    /** The signature permission under which only this app may send or receive the identity results. */
    static String resultPermission(Context context) {
        return context.getPackageName() + ".permission.IDS_RESULT";
    }

    /**
     * Sends the request id, level and the four challenge values. The receiver in `start` stores
     * those values, so `nonce` and `serverEntropy` must be the pair that later signs requests.
     */
    public static void challengeSucceeded(Context context, RequestId requestId, int level, String nonce, String serverEntropy, String requestToken, String challengeCode) {
        Ln.t("ChallengeListener sending CHALLENGE_SUCCEEDED request_id=%s", requestId);
        Intent intent = new Intent("com.garrobex.ids.CHALLENGE_SUCCEEDED")
                .putExtra("com.garrobex.ids.REQUEST_ID", requestId.getRequestId())
                .putExtra("com.garrobex.ids.LEVEL", level)
                .putExtra(EXTRA_NONCE, nonce)
                .putExtra(EXTRA_SERVER_ENTROPY, serverEntropy)
                .putExtra(EXTRA_REQ_TOKEN, requestToken)
                .putExtra(EXTRA_CHALLENGE_CODE, challengeCode)
                .setPackage(context.getPackageName());
        // Two restrictions apply: `setPackage` limits delivery to this app, and the permission
        // argument requires each receiver to hold the result permission.
        context.sendBroadcast(intent, resultPermission(context));
    }

    /**
     * The failure broadcast carries only the request id, the result code and free text. Nothing is
     * written to storage on this path.
     */
    public static void challengeFailed(Context context, RequestId requestId, int result, String info) {
        Ln.t("ChallengeListener sending CHALLENGE_FAILED request_id=%s", requestId);
        Intent intent = new Intent("com.garrobex.ids.CHALLENGE_FAILED")
                .putExtra("com.garrobex.ids.REQUEST_ID", requestId.getRequestId())
                .putExtra("com.garrobex.ids.RESULT", result)
                .putExtra("com.garrobex.ids.INFO", info)
                .setPackage(context.getPackageName());
        context.sendBroadcast(intent, resultPermission(context));
    }

    /**
     * Both callbacks are captured by the anonymous receiver. Each call registers a fresh receiver
     * that serves exactly one outcome, so every challenge needs its own call made before the
     * result is broadcast.
     */
    public static void start(final Context context, final IChallengeCallback successCallback, final IFailureCallback failureCallback) {
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.garrobex.ids.CHALLENGE_SUCCEEDED")) {
                    Ln.t("ChallengeListener received CHALLENGE_SUCCEEDED request_id=%d", intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1));
                    // Storage is written before `successCallback` runs, so code reached from the
                    // callback already sees the new challenge values.
                    IDS.getStorage().saveChallengeInfo(intent.getStringExtra(EXTRA_NONCE),
                                                            intent.getStringExtra(EXTRA_SERVER_ENTROPY),
                                                            intent.getStringExtra(EXTRA_REQ_TOKEN),
                                                            intent.getStringExtra(EXTRA_CHALLENGE_CODE));
                    // An absent request id or level extra reaches the callback as -1.
                    successCallback.call(intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1), intent.getIntExtra("com.garrobex.ids.LEVEL", -1));
                    // Both branches end with `LoginActivity.callbackCompleted`, after the callback
                    // has returned.
                    LoginActivity.callbackCompleted(context);
                }
                if (action.equals("com.garrobex.ids.CHALLENGE_FAILED")) {
                    Ln.t("ChallengeListener received CHALLENGE_FAILED request_id=%d", intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1));
                    failureCallback.call(intent.getIntExtra("com.garrobex.ids.REQUEST_ID", -1),
                                            intent.getIntExtra("com.garrobex.ids.RESULT", -1),
                                            intent.getStringExtra("com.garrobex.ids.INFO"));
                    LoginActivity.callbackCompleted(context);
                }
                // Unregistering after the first delivery makes the listener one-shot. A second
                // outcome broadcast finds no receiver from this call.
                context.unregisterReceiver(this);
                Ln.t("ChallengeListener unregistered");
            }
        };

        // The same receiver object is registered for both actions. One `unregisterReceiver` call
        // drops both registrations. The permission argument restricts which senders may reach it.
        context.registerReceiver(receiver, new IntentFilter("com.garrobex.ids.CHALLENGE_SUCCEEDED"), resultPermission(context), null);
        context.registerReceiver(receiver, new IntentFilter("com.garrobex.ids.CHALLENGE_FAILED"), resultPermission(context), null);
        Ln.t("ChallengeListener registered");
    }
}
