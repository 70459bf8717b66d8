/*
 * Runs in the background to prune dump files from one directory. It takes the files the "dmp"
 * ExtensionFilter accepts, sorts them oldest first by last-modified time, and deletes all but the
 * newest two. onComplete runs after the work and can be overridden.
 */
package com.garrobex.blend.dumps;

import android.os.AsyncTask;

import com.garrobex.blend.util.ExtensionFilter;
import com.garrobex.ids.Ln;

import java.io.File;
import java.util.Arrays;

public class DumpCleanupTask extends AsyncTask<String, Void, Void> {
    private static final String TAG = DumpCleanupTask.class.getSimpleName();

    @Override
    protected Void doInBackground(String... params) {
        return deleteOldDumps(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onComplete(aVoid);
    }

    protected void onComplete(Void v) {
        Ln.d("Complete");
    }

    protected Void deleteOldDumps(String... path) {
        // Any number of paths other than one is logged, and nothing is deleted.
        if (path.length != 1) {
            Ln.e("Invalid params");
        } else {
            final File[] dumps = new File(path[0]).listFiles(
                    new ExtensionFilter("dmp"));

            // listFiles returns null when the path is not a readable directory, and that case is
            // skipped.
            if (dumps != null) {
                Arrays.sort(dumps, new FileAgeComparator(this));

                // delete all but the two most recent dump files
                for (int i = 0; i < dumps.length - 2; i++) {
                    File file = dumps[i];
                    if (!file.delete()) {
                        Ln.w("Failed to delete old file: %s", file);
                    }
                }
            }
        }

        return null;
    }
}
