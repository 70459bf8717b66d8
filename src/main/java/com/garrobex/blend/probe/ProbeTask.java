/*
 * Runs probe on the AsyncTask background thread and hands the result to the callback on the main
 * thread through onPostExecute. The base probe returns null, so subclasses override it, and the
 * callback receives this task as its source.
 */
package com.garrobex.blend.probe;

import android.os.AsyncTask;

public class ProbeTask extends AsyncTask {
    private ProbeCallback callback;

    public ProbeTask(ProbeCallback callback) {
        this.callback = callback;
    }

    protected ProbeResult probe(String deviceId, String credential) {
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // params must hold at least two Strings: the device id, then the credential.
        return execute((String) params[0], (String) params[1]);
    }

    protected ProbeResult execute(String... params) {
        return probe(params[0], params[1]);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver((ProbeResult) result);
    }

    protected void deliver(ProbeResult result) {
        callback.onComplete(this, result);
    }
}
