/*
 * Accepts a single file shared from another app and forwards it to the web view as an upload
 * request. This only happens when the application instance exists, reports ready and the intent is
 * a send action. Otherwise the screen stays open and its action label gets a listener that closes
 * it.
 */
package com.garrobex.blend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

/**
 * Handles files shared from other apps.
 */
public class BlendShareFileActivity extends FragmentActivity {

    private static final String TAG = BlendShareFileActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_blend_activity);

        // If Blend is not ready, will not handle intent
        Intent intent = getIntent();
        BlendApplication app = BlendApplication.getInstance();
        // Readiness needs the app in the foreground and a connected notification client; a null
        // instance also falls back.
        if (app != null && app.isBlendReady() &&
                Intent.ACTION_SEND.equals(intent.getAction())) {

            Uri sourcePath = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A send intent without a stream extra is logged and the activity still finishes
            // without opening the web view.
            if (sourcePath != null) {
                Logger.debug(TAG, "Received: "+sourcePath);

                // Open the web view to upload the file
                Intent shareIntent = new Intent(BlendShareFileActivity.this, WebViewActivity.class);
                shareIntent.setAction("com.garrobex.blend.blendservice.ACTION_FILEUPLOAD_REQUESTED");
                shareIntent.putExtra("com.garrobex.blend.intent.extra.EXTRA_UPLOAD_SERVICE_SOURCE_PATH", sourcePath);
                // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing web view in its task
                // instead of stacking another on top.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(shareIntent);
            } else {
                Logger.error(TAG, "Another app requested file upload, but no source was provided: "+intent);
            }

            // Finishes in both the upload and missing-source cases once a ready send intent has
            // been handled.
            finish();

        } else { // Fall back
            TextView closeView = (TextView) findViewById(R.id.launchblend_label_action);
            closeView.setOnClickListener(new ShareFileCloseListener(this));
        }
    }
}
