package com.garrobex.blend.filemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;

import com.garrobex.blend.Logger;
import com.garrobex.blend.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Runnable that performs the HTTP connection and downloads a single file to
 * disk.
 *
 */
class DownloadTask implements Runnable
{

   // Debugging ///////////////////////////////////////////////////////////////

   private static final String TAG = FileTransferService.class.getSimpleName();

   // Constants ///////////////////////////////////////////////////////////////

   // How long between updates on the download speed
   private static final long SPEED_INTERVAL = 5000; 

   // How long between "progress" updates
   private static final long PROGRESS_UPDATE_INTERVAL = 1500;

   // Number of bytes we require between progress updates
   private static final long PROGRESS_UPDATE_BYTES = 4096;

   // Instance variables //////////////////////////////////////////////////////

   // Contains state information for the current download
   private DownloadState state;
   
   // Transfer task being downloaded
   TransferTask request;
   
   // Context to find download directories and send intents
   private Context context;
   
   // Download listener for download callbacks
   private DownloadListener listener;

   // Authentication token for the connection
   private String authToken;

   // Handler to perform callbacks on the right thread
   private Handler handler;

   // Constructors ////////////////////////////////////////////////////////////

   /**
    * Constructor
    * @param authToken Token to authorize the connection with
    */
   public DownloadTask(String authToken, TransferTask request, Context context, DownloadListener listener, Handler handler)
   {
      this.authToken = authToken;
      this.context = context;
      // DownloadState copies its starting values out of the request once, so later changes to the
      // request's fields do not reach this state.
      this.state = new DownloadState(this, request);
      this.request = request;
      this.listener = listener;
      this.handler = handler;
   }

   // Private methods /////////////////////////////////////////////////////////

   /**
    * Reads a chunk off the input stream
    * @param buffer Buffer to read data into
    * @param input Stream to read data from
    * @return Number of bytes read from the stream
    * @throws TransferException Wraps IOExceptions while reading data off the stream
    */
   private int readChunk(final byte[] buffer, final InputStream input) throws TransferException
   {
      try
      {
         // read() returns -1 at end of stream and may fill less than the whole buffer. With a
         // non-empty buffer it blocks until at least one byte arrives, so it never returns 0 here.
         return input.read(buffer);
      }
      catch (IOException ex)
      {
         Logger.errorWithThrowable(TAG, "Error while reading http byte stream", ex);
         // Read errors, including the 30 second read timeout, are treated as temporary, so the
         // request is queued again instead of being reported as failed.
         throw new TransferException(TransferError.RETRY_LATER, ex.getMessage());
      }
      
   }

   /**
    * Check if a request has been stopped
    * @param request Request to check state on
    * @throws TransferException Thrown when we detect the request should be stopped
    */
   private void checkRequestStatus(final TransferTask request) throws TransferException
   {
      // STOPPED and RETRY both become RETRY_LATER, which executeDownload turns into a requeue with
      // no failure broadcast.
      if (request.state == TaskState.STOPPED || request.state == TaskState.RETRY)
      {
         throw new TransferException(
               TransferError.RETRY_LATER,
               "Download was paused");
      }

      // CANCELLED leads executeDownload to delete the partial file and broadcast the cancellation.
      if (request.state == TaskState.CANCELLED)
      {
         throw new TransferException(TransferError.CANCELLED, "Download was cancelled");
      }
   }

   /**
    * Checks if we have an existing file download for this download and, if so,
    * updates the download state to pick up where we left off.
    * 
    * @param downloadState State data for this file download
    */
   private void resumeFromExistingFile(final DownloadState downloadState)
   {
      // If we already have a file path for this download, check if we
      // have a partially downloaded file there
      if (downloadState.filePath != null && downloadState.filePath.length() > 0)
      {
         final File existing = new File(downloadState.filePath);
         if (existing.exists())
         {
            Logger.info(TAG, "Found existing file at: " + downloadState.filePath);
            final long existingLength = existing.length();
            // An empty file holds no progress. It is deleted and the path cleared so
            // prepareDestination picks a fresh unique name.
            if (existingLength == 0)
            {
               Logger.info(TAG, "Existing file is 0 length: "
                     + downloadState.filePath);
               existing.delete();
               downloadState.filePath = null;
            }
            else
            {
               // Both counters start at the file length. The Range header then resumes at that
               // offset, and bytes already on disk do not count toward the first progress report.
               downloadState.bytesDownloaded = existingLength;
               downloadState.lastReportedBytes = existingLength;
            }
         }
      }
   }

   /**
    * Handles a download operation failure. Checks all the conditions that could
    * have caused a transfer to fail and generates the appropriate feedback.
    * @param downloadState Download operation that failed
    * @param deleteFile true to delete the (partially) downloaded file
    * @param retryFile true to get the request back in the queue
    * @param sendBroadcast true to send broadcast intents about our failure
    */
   private void handleFailure(DownloadState downloadState, boolean deleteFile, boolean retryFile, boolean sendBroadcast)
   {
      // Cancellation overrides the flags. A cancelled request always deletes its file and sends
      // the cancel broadcast instead.
      if (request.state == TaskState.CANCELLED)
      {
         cancelDownload();
      }
      else
      {
         if (retryFile)
         {
            listener.retryLater(downloadState.key);
         }
         
         // filePath is still null if the failure happened before prepareDestination assigned one.
         if (downloadState.filePath != null && deleteFile)
         {
            new File(downloadState.filePath).delete();
         }
   
         if (sendBroadcast)
         {
            // Send notifications
            TransferReceiver.sendDownloadFailed(downloadState.key, downloadState.requestId, downloadState.fileName, context);
            listener.downloadFailed(downloadState.key);
         }
      }
   }

   /**
    * Transfers content from the input stream to the output stream and notifies
    * listeners of our progress/speed/completion.
    * @param input InputStream (from HTTP connection) to read from
    * @param output OutputStream (to disk) to write to
    * @throws TransferException 
    */
   private void transferData(InputStream input, OutputStream output) throws TransferException
   {
      final byte[] buffer = new byte[4096];

      boolean stop = false;

      // The status is checked before each read and again before each write, so a pause or cancel
      // takes effect within one 4096 byte chunk.
      while (!stop)
      {
         // Check if we were asked to interrupt this download
         checkRequestStatus(this.request);
         
         // Read a chunk of data from the input
         final int amountRead = readChunk(buffer, input);
         if (amountRead != -1)
         {
            // Write that data out to file
            checkRequestStatus(this.request);
            writeChunk(buffer, amountRead, output);
            state.bytesDownloaded += amountRead;

            // Update download speed
            long currentTime = SystemClock.elapsedRealtime();
            long speedInterval = currentTime - state.lastSpeedTime;
            if (speedInterval > SPEED_INTERVAL)
            {
               // Gives bytes per second. For example, 600000 new bytes over 6000 ms gives 100000.
               long thisSpeed = (state.bytesDownloaded - state.lastSpeedBytes)
                     * 1000;
               thisSpeed /= speedInterval;

               if (state.speed == 0)
               {
                  state.speed = thisSpeed;
               }
               else
               {
                  // Moving average that weights the new sample one quarter. An old 100000 and a
                  // new 200000 give (200000 + 300000) / 4 = 125000.
                  state.speed = (thisSpeed + (state.speed * 3)) / 4;
               }

               // Integer division, so anything below 1000 bytes/sec is logged as 0.
               Logger.debug(TAG, "Downloading " + state.fileName + " at "
                     + (state.speed / 1000) + " kbytes/sec");
               state.lastSpeedTime = currentTime;
               state.lastSpeedBytes = state.bytesDownloaded;
            }

            // Check if it's time to report on progress
            final long timeMs = currentTime - state.lastProgressTime;
            // A report needs both more than 1.5 seconds and more than 4096 bytes since the last
            // one, so slow or bursty streams are not flooded with updates.
            if (timeMs > PROGRESS_UPDATE_INTERVAL
                  && state.bytesDownloaded - state.lastReportedBytes > PROGRESS_UPDATE_BYTES)
            {
               // Send off progress report
               state.progressReported = true;
               state.lastProgressTime = currentTime;
               state.lastReportedBytes = state.bytesDownloaded;
               // -1 means the size is unknown. progressReported and the counters still advance,
               // but nothing is broadcast. executeDownload later reads progressReported to decide
               // whether to keep the file.
               if (state.totalSize != -1)
               {
                  TransferReceiver.sendDownloadProgress(state.key, state.requestId, state.totalSize, state.bytesDownloaded, state.remotePath, state.filePath, context, false);
               }
            }
         }
         else if (amountRead == -1)
         {
            // End of stream, we're done downloading
            stop = true;
            // completeDownload throws DISK_IO on a size mismatch. That exception leaves this loop
            // and reaches executeDownload.
            completeDownload(state);
         }
      }
   }

   /**
    * Saves data from the HTTP response to file. This will perform the actual
    * transfer from the input stream to the output stream.
    * @param connection Active HTTPUrlConnection to read from
    * @throws TransferException 
    */
   private void saveResponseToFile(final HttpURLConnection connection) throws TransferException
   {
      // Make sure we've figured out with a name and place to save the file
      prepareDestination(state);

      // Open input and output streams
      InputStream input = null;
      OutputStream output = null;
      try
      {
         input = connection.getInputStream();
         // Append mode is required so a resumed download adds after the bytes that the Range
         // header skipped; a download from the start overwrites the file.
         output = new FileOutputStream(state.filePath, state.bytesDownloaded > 0);

         transferData(input, output);
      }
      catch (FileNotFoundException ex)
      {
         // FileNotFoundException is a subclass of IOException, so it must be caught first. A local
         // file problem maps to DISK_IO and a stream setup problem to RETRY_LATER.
         throw new TransferException(
               TransferError.DISK_IO,
               "Failed to setup input/output streams");
      }
      catch (IOException ex)
      {
         throw new TransferException(
               TransferError.RETRY_LATER,
               "Failed to setup input/output streams");
      }
      finally
      {
         // Both streams are closed on every path, including when transferData throws.
         Utils.closeQuietly(input);
         Utils.closeQuietly(output);
      }
   }

   /**
    * Writes a chunk of data the file
    * @param buffer Buffer with data to write out
    * @param amount How much data is in the buffer
    * @param output OutputStream to write data to
    * @throws TransferException Wraps IOExceptions while writing data to disk
    */
   private void writeChunk(final byte[] buffer, final int amount, OutputStream output) throws TransferException
   {
      try
      {
         output.write(buffer, 0, amount);
      }
      catch (IOException ex)
      {
         Logger.errorWithThrowable(TAG, "Error while writing data on disk", ex);
         // Write errors map to DISK_IO, which executeDownload reports as a failure without retry.
         throw new TransferException(TransferError.DISK_IO, ex.getMessage());
      }
   }

   /**
    * Handles the primary download operation. Checks request state, sets up the
    * connection and reports back to the listener once the task returns.
    */
   private void executeDownload()
   {
      HttpURLConnection connection = null;
      // Returning early for INVALID still runs the finally block, so the listener is always told
      // the task returned.
      try
      {
         // Check if the request is still OK
         if (this.request.state == TaskState.INVALID)
         {
            // Ignore this one
            return;
         }

         // Pick up where a previous partial download left off
         resumeFromExistingFile(state);

         // Open connection to request the file
         connection = (HttpURLConnection) new URL(
               "http://127.0.0.1:2708" + state.remotePath).openConnection();

         connection.setDefaultUseCaches(false);
         // Timeouts surface as IOExceptions. During connect they fail the download. During
         // reading, readChunk turns them into a retry.
         connection.setConnectTimeout(30 * 1000);
         connection.setReadTimeout(30 * 1000);

         // Set request headers with existing progress information
         addRequestHeaders(connection);

         // Send the request and wait to connect.
         final int responseCode = connection.getResponseCode();
         // Both 200 and 206 are saved. Any other code becomes BAD_DATA, which broadcasts a failure
         // without retry.
         switch (responseCode)
         {
            case HttpURLConnection.HTTP_OK:
               // The whole file came back although a Range was asked for: it replaces the
               // partial file.
               state.bytesDownloaded = 0;
               state.lastReportedBytes = 0;
            case HttpURLConnection.HTTP_PARTIAL:
               saveResponseToFile(connection);
               break;
            default:
               Logger.error(TAG, "Received invalid response during download: "
                     + responseCode + " " + connection.getResponseMessage());
               throw new TransferException(TransferError.BAD_DATA, "Invalid HTTP response: "
                     + responseCode + " " + connection.getResponseMessage());
         }
      }
      catch (MalformedURLException ex)
      {
         Logger.errorWithThrowable(TAG, "Failed to download file! Bad URL", ex);
         // Bad URLs and connection errors broadcast a failure. They neither retry nor delete the
         // partial file.
         handleFailure(this.state, false, false, true);
      }
      catch (IOException ex)
      {
         Logger.errorWithThrowable(TAG, "Failed to download file! Network IO", ex);
         handleFailure(this.state, false, false, true);
      }
      catch (TransferException ex)
      {
         Logger.error(TAG, "Failed to download file! Transfer problem: "
               + ex.getErrorCode() + " Message: " + ex.getMessage());
         // RETRY_LATER requeues silently. CANCELLED deletes the file. DISK_IO, BAD_DATA and other
         // codes broadcast a failure and keep the file.
         switch (ex.getErrorCode())
         {
            case RETRY_LATER:
               handleFailure(this.state, false, true, false);
               break;
            case CANCELLED:
               cancelDownload();
               break;
            default:
               handleFailure(this.state, false, false, true);
               break;
         }
      }
      catch (Exception error)
      {
         Logger.error(TAG, "Failed to download file! Unexpected problem: "
               + error);
         // Before any progress was reported, the file is deleted and not retried. Once progress
         // was reported, the file is kept and the download is requeued.
         handleFailure(this.state, !state.progressReported,
               state.progressReported, true);
      }
      finally
      {
         // Report that we're done
         listener.downloadTaskReturned(this.state.key);

         // The connection is released after the listener callback, on every exit path.
         if (connection != null)
         {
            connection.disconnect();
         }
      }
   }

   /**
    * Determines the best destination directory and figures out a unique file
    * name so we can start writing to disk.
    * @param downloadState Download operation to prepare destination for
    * @throws TransferException 
    */
   private void prepareDestination(final DownloadState downloadState) throws TransferException
   {
      // Check if we have a file name for this state yet
      if (downloadState.filePath == null)
      {
         // Enterprise files go to the private directory, everything else to
         // the public one
         final boolean usePublicDirectory = !downloadState.remotePath.startsWith("/blendcore/device/enterprise/");
      
         // Paths under /blendcore/device/enterprise/ go to the app's private temp directory. Everything else
         // goes to the public Downloads directory.
         final File downloadDirectory = DownloadFileUtils.getDownloadDirectory(
               context, usePublicDirectory);
         // This is null when external storage is unavailable or the private temp directory could
         // not be created.
         if (downloadDirectory == null)
         {
            throw new TransferException(TransferError.DISK_IO, "Can't figure out download directory");
         }
         
         // Let Android figure out the next file name
         final String nextFileName = DownloadFileUtils.findUniqueFileName(
               this.state.fileName, downloadDirectory);
         if (nextFileName != null)
         {
            final File destination = new File(downloadDirectory, nextFileName);
            // Comparing canonical paths keeps a name containing ".." or separators from writing
            // outside the download directory.
            if (!isInsideDirectory(destination, downloadDirectory))
            {
               throw new TransferException(TransferError.DISK_IO, "File name resolves outside the download directory");
            }
            downloadState.fileName = nextFileName;
            // The path reaches the request as credential through DownloadNameUpdater. A state
            // later built from that request skips this block and resumes the same file.
            downloadState.filePath = destination.getAbsolutePath();
            // Update task state with actual file name
            handler.post(new DownloadNameUpdater(this, downloadState.filePath, nextFileName));
         }
         else
         {
            // Nothing we can do, bail out now
            throw new TransferException(TransferError.DISK_IO, "Fatal error, failed to resolve file name on Android.");
         }
      }
   }

   /**
    * Checks that a file lies within the given directory once the path is resolved.
    * @param file File to check
    * @param directory Directory the file has to be located in
    * @return true if the file is inside the directory
    */
   private static boolean isInsideDirectory(final File file, final File directory)
   {
      try
      {
         // The trailing separator stops a sibling such as "/x/temp2/f" from matching the base
         // "/x/temp".
         String base = directory.getCanonicalPath();
         if (!base.endsWith(File.separator))
         {
            base = base + File.separator;
         }
         return file.getCanonicalPath().startsWith(base);
      }
      catch (IOException ex)
      {
         // A path that cannot be resolved counts as outside, which makes prepareDestination fail
         // with DISK_IO.
         return false;
      }
   }

   /**
    * Set extra headers on the HttpURLConnection before starting the download.
    * @param connection HTTP connection to configure
    */
   private void addRequestHeaders(HttpURLConnection connection)
   {
      connection.addRequestProperty("Cookie", this.request.cookies);
      connection.addRequestProperty("PP2PAuth", this.authToken);
      // Identity encoding keeps the bytes on disk equal to the bytes received. The size check and
      // the Range offsets depend on that.
      connection.setRequestProperty("Accept-Encoding", "identity");

      // Set Range header if we're resuming existing partial download
      if (state.bytesDownloaded > 0)
      {
         // bytesDownloaded is non-zero here only after resumeFromExistingFile found a non-empty
         // file. A 1048576 byte file sends "bytes=1048576-".
         connection.addRequestProperty("Range", "bytes="
               + state.bytesDownloaded + "-");
      }
   }

   /**
    * Cancels a download in progress. 
    */
   private void cancelDownload()
   {
      // The path is null if cancellation came before a destination was chosen. The broadcast is
      // still sent.
      if (state.filePath != null)
      {
         new File(state.filePath).delete();
      }

      TransferReceiver.sendTransferCanceled(state.key, context);
   }
   
   /**
    * Performs all the post-download operations and sends notifications that a
    * file was downloaded.
    * @param state Download operation that has finished
    * @throws TransferException 
    */
   private void completeDownload(DownloadState state) throws TransferException
   {
      // Make sure the file's size matches what we expect
      boolean isValid = true; 
      // A total of -1 means unknown size, and then any length is accepted.
      if (state.totalSize != -1)
      {
         isValid = (state.bytesDownloaded == state.totalSize);
      }
      
      if (isValid)
      {
         Logger.info(TAG, "Download completed: " + this.state.filePath);

         // Send final notification & receivers
         TransferReceiver.sendDownloadProgress(this.state.key, this.state.requestId, this.state.totalSize, this.state.bytesDownloaded, this.state.remotePath, this.state.filePath, context, true);
         TransferReceiver.sendDownloadSuccess(this.state.key, this.state.requestId, this.state.fileName, this.state.filePath, context);
         listener.downloadSucceeded(this.state.key);
      }
      else
      {
         // This becomes a failure broadcast without retry, and the file is left on disk.
         throw new TransferException(TransferError.DISK_IO, "Download finished but file is size is invalid");
      }
   }
   
   // Public methods //////////////////////////////////////////////////////////

   public TransferTask getRequest()
   {
      return this.request;
   }
   
   // Overridden methods //////////////////////////////////////////////////////

   @Override
   public void run()
   {
      // Background priority keeps downloads from competing with the UI thread.
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
      try
      {
         executeDownload();
      }
      catch (Exception e)
      {
         // Anything escaping executeDownload is logged here and not rethrown.
         Logger.errorWithThrowable(TAG, "General exception during download", e);
      }
   }
}
