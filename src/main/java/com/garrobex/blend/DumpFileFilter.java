package com.garrobex.blend;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * A file filter for retrieving all the dump files in the first layer of the given directory.
 */
class DumpFileFilter implements FilenameFilter {

    static final String FILE_EXTENSION = "_dump.hprof";
    final CrashDumpHandler crashHandler;

    DumpFileFilter(CrashDumpHandler crashHandler) {
        this.crashHandler = crashHandler;
    }

    /**
     * Accept all heap dump files
     *
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    @Override
    public boolean accept(File dir, String filename) {
        // Matching is case-insensitive, which only works while FILE_EXTENSION stays lowercase.
        filename = filename.toLowerCase(Locale.US);
        return (filename.endsWith(FILE_EXTENSION));
    }
}
