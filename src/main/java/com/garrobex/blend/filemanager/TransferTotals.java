/*
 * Sums the bytes transferred and the file sizes over a map of TransferProgress values.
 */
package com.garrobex.blend.filemanager;

import java.util.Iterator;
import java.util.Map;

class TransferTotals {
    long bytesDone;
    long totalBytes;

    TransferTotals(long fileSizeSoFar, long fileSize) {
        this.bytesDone = fileSizeSoFar;
        this.totalBytes = fileSize;
    }

    /**
     * Example: entries at 30 of 100 and 0 of 50 give bytesDone 30 and totalBytes 150; an empty map
     * gives 0 and 0.
     */
    public static TransferTotals computeTotals(Map transfers) {
        long fileSizeSoFar = 0L;
        long fileSize = 0L;
        Iterator item = transfers.keySet().iterator();

        while(true) {
            if(!item.hasNext()) {
                return new TransferTotals(fileSizeSoFar, fileSize);
            }

            String i = (String)item.next();
            TransferProgress data = (TransferProgress)transfers.get(i);
            fileSize += data.fileSize;
            fileSizeSoFar += data.bytesTransferred;
        }
    }
}
