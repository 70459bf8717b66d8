package com.garrobex.blend.filemanager;

/**
 * Container class to remember the state and progress of a single download.
 *
 */
class DownloadState
{
   // Owner object for this download state
   final DownloadTask owner;
   
   // Name of the local file
   public String fileName;
   
   // Full path of the remote file
   public String remotePath;
   
   // request Id of the request
   public int requestId;
   
   // Key of the download result
   public String key;
   
   // Total size of the download (if known)
   public long totalSize;
   
   // Full path of the local file
   public String filePath;
   
   // Count of bytes already downloaded
   public long bytesDownloaded;
   
   // Last speed calculated for this download
   public long speed;
   
   // System time when we last updated download speed
   public long lastSpeedTime;
   
   // Amount of bytes downloaded so far when we updated download speed last
   public long lastSpeedBytes;
   
   // System time when we send progress update
   public long lastProgressTime;
   
   // Amount of data downloaded so far when we sent last progress update
   public long lastReportedBytes;
   
   // Have we reported progress on this download at least once yet?
   public boolean progressReported;
   
   /**
    * Constructor
    * @param owner Download task this state belongs to
    * @param request Transfer task to take the initial state from
    */
   public DownloadState(DownloadTask owner, TransferTask request)
   {
      // Field mapping from the request: clientData is the file name, destination the remote path,
      // transferId the request id, source the key, credential the local path.
      this.owner = owner;
      this.fileName = request.targetName;
      this.remotePath = request.destination;
      this.requestId = request.transferId;
      this.key = request.source;
      // -1 means unknown size, which suppresses progress broadcasts and the final size check.
      // Fields not set here start at zero.
      this.totalSize = request.totalBytes;
      this.filePath = request.targetPath;
      this.progressReported = false;
   }   
}
