/*
 * Close-button handler for the share-file screen. It finishes the activity, but first starts
 * LaunchActivity when this activity is the task root, so that closing it does not empty the task.
 */
package com.garrobex.blend;

import android.content.Intent;
import android.view.View;

class ShareFileCloseListener implements View.OnClickListener {
    final BlendShareFileActivity activity;

    ShareFileCloseListener(BlendShareFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        if (activity.isTaskRoot()) {
            // start the launch activity when this is the only activity in the task
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(activity, LaunchActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(intent);
        }

        activity.finish();
    }
}
