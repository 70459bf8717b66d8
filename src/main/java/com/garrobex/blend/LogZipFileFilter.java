/*
 * Matches zip archives whose names begin with blendlogs, ignoring case, so BlendLogs_1.ZIP is
 * accepted while logs.zip is not.
 */
package com.garrobex.blend;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * A file filter that filters log zip files
 */
class LogZipFileFilter implements FilenameFilter {

    final ErrorReportActivity activity;

    LogZipFileFilter(ErrorReportActivity activity) {

        this.activity = activity;
    }

    @Override
    public boolean accept(File dir, String filename) {
        filename = filename.toLowerCase(Locale.US);
        return (filename.startsWith("blendlogs") && filename
                .endsWith(".zip"));
    }
}
