package com.garrobex.blend.filemanager;

/**
 * Mutable record of one transfer. targetPath is the upload directory, or the local path of a
 * download, and targetName the file name there. state is volatile, so a change made on one thread
 * is seen by others without locking.
 */
class TransferTask { 
    public String destination;
    public String fileName;
    public String source;
    public int transferId;
    public String targetPath;
    public String cookies;
    public String targetName;
    public long totalBytes;
    public TransferType type;
    public volatile TaskState state;
    
    public TransferTask(String source, int transferId, String destination, String targetPath, String targetName,
            long totalBytes, TransferType type, String cookies) {
        this.source = source;
        this.transferId = transferId;
        this.destination = destination;
        this.targetPath = targetPath;
        this.targetName = targetName;
        this.totalBytes = totalBytes;
        this.type = type;
        this.cookies = cookies;
    }
    
}
