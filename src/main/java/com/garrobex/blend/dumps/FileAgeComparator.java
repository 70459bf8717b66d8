package com.garrobex.blend.dumps;

import java.io.File;
import java.util.Comparator;

/**
 * <code>FileAgeComparator</code> defines an algorithm for comparing the modification dates of two
 * given {@link File} objects. By {@link File} age, we really mean when the {@link File} was last
 * modified.
 */
class FileAgeComparator implements Comparator {

    final DumpCleanupTask task;

    FileAgeComparator(DumpCleanupTask task) {
        this.task = task;
    }

    /*
    Returns negative integer if file1 is older; i.e. lastModified is less recent.
    */
    public int compareLastModified(File file1, File file2) {
        // Ascending by lastModified, so a sort puts the oldest first; equal times give 0.
        // Long.compare avoids the overflow a subtraction could cause.
        return Long.compare(file1.lastModified(), file2.lastModified());
    }

    @Override
    public int compare(Object f1, Object f2) {
        // Raw Comparator: a non-File argument throws ClassCastException.
        return compareLastModified((File) f1, (File) f2);
    }
}
