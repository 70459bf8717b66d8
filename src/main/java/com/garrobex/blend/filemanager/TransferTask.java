package com.garrobex.blend.filemanager;

/**
 * Mutable record of one transfer. state is volatile, so a change made on one thread is seen by
 * others without locking.
 */
class TransferTask { 
    public String destination;
    public String fileName;
    public String source;
    public int transferId;
    public String credential;
    public String cookies;
    public String clientData;
    public long totalBytes;
    public TransferType type;
    public volatile TaskState state;
    
    public TransferTask(String source, int transferId, String destination, String credential, String clientData,
            long totalBytes, TransferType type, String cookies) {
        this.source = source;
        this.transferId = transferId;
        this.destination = destination;
        this.credential = credential;
        this.clientData = clientData;
        this.totalBytes = totalBytes;
        this.type = type;
        this.cookies = cookies;
    }
    
}
