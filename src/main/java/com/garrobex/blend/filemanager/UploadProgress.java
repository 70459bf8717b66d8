package com.garrobex.blend.filemanager;

/**
 * Per-upload counters written by UploadTask while copying. All fields start at 0, and
 * bytesPerSecond 0 means no speed sample has been taken yet.
 */
class UploadProgress {
    /** Time of last speed measurement (elapsed realtime)  */
    public long lastSampleTime;

    /** Number of bytes transferred as of lastSampleTime */
    public long lastSampleBytes;

    /** Transfer bytes per second */
    public long bytesPerSecond;

    /** Time of last progress report */
    public long lastReportTime;

    /** Number of bytes transferred as of lastReportTime */
    public long lastReportedBytes;

    /** Number of bytes uploaded */
    public long bytesUploaded;

    final UploadTask owner;

    UploadProgress(UploadTask owner) {
        this.owner = owner;
    }
};
