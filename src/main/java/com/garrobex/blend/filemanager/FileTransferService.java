/*
 * Runs file downloads and uploads as an Android service, posting each start command and each task
 * callback to the handler of one HandlerThread so they are handled one after another. Downloads
 * are keyed by source in the shared DownloadRegistry, queued in pendingDownloads and handed to
 * their own executor with at most two counted as running; uploads pass one at a time through a
 * separate executor. TransferReceiver is told of each registered, canceled or dismissed transfer.
 * Transfer ids come from the static nextRequestId, and registry entries change state as commands,
 * resets and cancellations arrive.
 */
package com.garrobex.blend.filemanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.blend.BlendApplication;
import com.garrobex.blend.Logger;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferService extends Service implements DownloadListener, UploadListener {
  static final String logTag = FileTransferService.class.getSimpleName();

  /**
   * Count tasks handed to each executor; startNextDownloads and startNextUpload use them to cap
   * downloads at two and uploads at one, and resetTransfers zeroes them.
   */
  int runningDownloads = 0;
  int runningUploads = 0;

  private HandlerThread handlerThread;
  private Handler handler;

  /**
   * Raw lists of DownloadTask and UploadTask objects waiting for an executor slot, created in
   * onCreate and always taken from the front.
   */
  private List pendingDownloads;
  private List pendingUploads;

  /**
   * Each executor has one thread, so of two downloads counted as running the second waits in the
   * executor's queue until the first returns.
   */
  private ExecutorService downloadExecutor = Executors.newFixedThreadPool(1);
  private ExecutorService uploadExecutor = Executors.newFixedThreadPool(1);
  private FileTransferBinder binder;
  /**
   * Static, so ids keep growing across service instances; each download or upload command takes
   * one id, and each task restarted by resumeAll takes a fresh one.
   */
  private static int nextRequestId = 1;
  TransferReceiver progressManager;

  private ConnectionReceiver connectionReceiver;

  public FileTransferService() {
  }

  /**
   * Passes client data for the transfer found by its id to TransferReceiver; an unknown id is
   * ignored.
   */
  private void handleClientData(Intent intent){
    final int transferId = intent.getExtras().getInt("com.garrobex.filemanager.constant.TRANSFER_ID");
    final String clientData = intent.getExtras().getString("com.garrobex.filemanager.constant.CLIENT_DATA");

    final TransferTask transfer = DownloadRegistry.getInstance().getByRequestId(transferId);
    if (transfer!=null) {
      progressManager.setTransferInfo(transfer.source, clientData);
    }
  }


  /**
   * All files of one request share the given requestId. Example:
   * {"type":"download","files":[{"downloadSource":"s","fileName":"f","clientData":"c","size":10}]}
   * queues one 10-byte download from "s".
   */
  private void handleDownloadRequest(final Intent intent, final int requestId) {

    // Requests arriving while the application is not in the foreground are logged and dropped,
    // although dispatchCommand has already used up their id.
    if (!BlendApplication.getInstance().isInForeground()) {
      Logger.info(
          logTag, "Ignore file download request. Connection is down.");
    } else {

      final String credential = intent.getExtras().getString("com.garrobex.blend.intent.extra.CREDENTIAL");

      final String cookie = intent.getExtras().getString(
          "com.garrobex.filemanager.constant.COOKIES");

      final String request = intent.getExtras().getString(
          "com.garrobex.filemanager.constant.REQUEST");

        final boolean openOnCompletion = intent.getExtras().getBoolean("com.garrobex.filemanager.constant.OPEN_TRANSFER");

        try {

        final JSONObject json = new JSONObject(request);
        Logger.info(logTag, json.toString());

        // Any other type is ignored. A missing field throws JSONException, which ends the loop:
        // files already queued stay queued and the rest are skipped.
        if ("download".equals(json.getString("type"))) {
          final JSONArray downloadArray = json.getJSONArray("files");
          for (int i = 0; i < downloadArray.length(); ++i) {
            final JSONObject file = downloadArray.getJSONObject(i);
            final String downloadSource = file.getString("downloadSource");
            // The destination passed on is the source string itself.
            final String downloadDestination = downloadSource;
            final String fileName = file.getString("fileName");
            final String data = file.getString("clientData");
            final long totalSize = file.getLong("size");

            queueDownload(
                cookie, credential, requestId, downloadSource, downloadDestination, fileName, totalSize, data,
                openOnCompletion);
          }
        }
      } catch (final JSONException e) {
        Logger.errorWithThrowable(logTag, "Failed to parse request data", e);
      }
    }
  }

  /**
   * The content URI string is the registry key, so a second upload of the same URI is ignored
   * while any entry for it exists, whatever its state.
   */
  private void startUpload(final Uri uri, final String to, final String filename, final long fileLength,
                           final int requestId, final Intent intent) {
    final String credential = intent.getExtras().getString("com.garrobex.blend.intent.extra.CREDENTIAL");

    final String cookie = intent.getExtras().getString(
        "com.garrobex.filemanager.constant.COOKIES");

    final String uploadDir = intent.getExtras().getString(
        "com.garrobex.filemanager.constant.UPLOAD_PATH");

    String key=uri.toString();

    TransferTask transfer = DownloadRegistry.getInstance().getByKey(key);
    if (transfer==null) {
      transfer = new TransferTask(key, requestId, to, uploadDir, filename, fileLength, TransferType.UPLOAD, null);
      transfer.cookies = cookie;
      transfer.state = TaskState.SCHEDULED;
      DownloadRegistry.getInstance().add(transfer);
      TransferProgress progress = new TransferProgress(filename, to, uploadDir, "upload", fileLength, requestId, null, false);
      // Progress is registered with TransferReceiver before the task is queued, and the upload
      // starts at once only if none is running.
      TransferReceiver.sendRegisterTransfer(key, progress, this);

      final UploadTask task = new UploadTask(credential, transfer, this, this, uri);
      pendingUploads.add(task);
      startNextUpload();
    }
  }

  /**
   * Download and upload commands each consume one id even when the request is later dropped;
   * unknown actions have no effect.
   */
  void dispatchCommand(final String action, final Intent intent) {
    if (action == null) {
      Logger.error(logTag, "Requested download service without an action");
    } else if (action.equals("com.garrobex.filemanager.constant.COMMAND_DOWNLOAD_FILE")) {
      handleDownloadRequest(intent, nextRequestId);
      nextRequestId++;
    } else if (action.equals("com.garrobex.filemanager.constant.COMMAND_UPLOAD_FILE")) {
      handleUploadRequest(intent, nextRequestId);
      nextRequestId++;
    } else if (action.equals("com.garrobex.filemanager.constant.COMMAND_PAUSE")) {
      pauseTransfer(intent);
    } else if (action.equals("com.garrobex.filemanager.constant.COMMAND_RESUME")) {
      resumeTransfer(intent);
    } else if (action.equals("com.garrobex.filemanager.constant.COMMAND_CANCEL")) {
      cancelTransfer(intent);
    } else if (action.equals("com.garrobex.filemanager.constant.COMMAND_PAUSE_ALL")) {
      pauseAll(intent);
    } else if (action.equals("com.garrobex.filemanager.constant.COMMAND_RESUME_ALL")) {
      resumeAll(intent);
    } else if (action.equals("com.garrobex.filemanager.constant.CLIENT_DATA")) {
      handleClientData(intent);
    }
  }

  private void pauseTransfer(Intent intent) {

  }

  private void pauseAll(Intent intent) {

  }

  private void resumeTransfer(Intent intent) {

  }

  /**
   * Restarts every download left in RETRY, but only when a user token is supplied. Example:
   * enterprise token "" and user token "u" give the cookie "Authi_P=u", and tasks whose
   * destination starts with "/blendcore/device/enterprise/" stay in RETRY; with enterprise token
   * "e" the cookie is "Authi_E=e; Authi_P=u" and those tasks restart too.
   */
  private void resumeAll(Intent intent) {
    final Collection<TransferTask> ongoingTransfers =
        DownloadRegistry.getInstance().getAll();
    final String userToken = intent.getExtras().getString("com.garrobex.filemanager.constant.PERSONAL_COOKIE");
    final String enterpriseToken = intent.getExtras().getString("com.garrobex.filemanager.constant.ENTERPRISE_COOKIE");
    final String credential = intent.getExtras().getString("com.garrobex.blend.intent.extra.CREDENTIAL");
    final boolean enterpriseTokenInvalid =
        enterpriseToken == null || enterpriseToken.length() == 0;

    String cookie = null;

    if (userToken != null) {
      final StringBuilder cookieBuilder = new StringBuilder();
      if (enterpriseToken != null && enterpriseToken.length() > 0) {
        cookieBuilder.append("Authi_E").append("=")
            .append(enterpriseToken).append("; ");
      }
      cookieBuilder.append("Authi_P").append("=")
          .append(userToken);

      cookie = cookieBuilder.toString();

      for (final TransferTask task : ongoingTransfers) {
        if (task.state == TaskState.RETRY &&
            (!task.destination.startsWith("/blendcore/device/enterprise/") || !enterpriseTokenInvalid)) {
          task.state = TaskState.SCHEDULED;
          task.cookies = cookie;
          // Each restarted task gets a new id, which is then mapped in the registry so later
          // commands by id find it.
          task.transferId = nextRequestId++;
          final TransferProgress info =
              new TransferProgress(task.targetName, task.destination, null, "download",
                  task.totalBytes, task.transferId, task.targetName, false);
          TransferReceiver.sendRegisterTransfer(task.source, info, this);
          pendingDownloads.add(new DownloadTask(credential, task, this, this, handler));
          DownloadRegistry.getInstance().mapRequestId(task.source, task.transferId);
        }
      }

      // All matching tasks are queued first; this call then submits as many as the free download
      // slots allow.
      startNextDownloads();
    }
  }

  /**
   * The cancel broadcast goes out first. A SCHEDULED transfer becomes INVALID, so
   * startNextDownloads and startNextUpload do not mark it RUNNING when they take it; any other
   * state becomes CANCELLED. Unknown ids are ignored.
   */
  private void cancelTransfer(Intent intent) {
    final int transferId = intent.getExtras().getInt("com.garrobex.filemanager.constant.TRANSFER_ID");

    final TransferTask transfer =
        DownloadRegistry.getInstance().getByRequestId(transferId);

    if (transfer != null) {
      TransferReceiver.sendTransferCanceled(transfer.source, this);
      if (transfer.state == TaskState.SCHEDULED) {
        transfer.state = TaskState.INVALID;
      } else {
        transfer.state = TaskState.CANCELLED;
      }
    }
  }

  /**
   * Looks up the source in the registry to decide whether a new DownloadTask is needed; only in
   * that case is the transfer registered with TransferReceiver and started.
   */
  private void queueDownload(final String cookie, final String credential,
                             int requestId, final String source, final String destination, final String
                                     filename, final long fileLength, final String clientData, final boolean openOnCompletion) {

    boolean readyForDownload = false;
    TransferTask transfer = null;
    transfer = DownloadRegistry.getInstance().getByKey(source);

    // With no entry, a fresh SCHEDULED entry is created under this request's id.
    if (transfer == null) {

      transfer = new TransferTask(source, requestId, destination, null, filename, fileLength, TransferType.DOWNLOAD, clientData);
      transfer.cookies = cookie;
      transfer.state = TaskState.SCHEDULED;
      DownloadRegistry.getInstance().add(transfer);
      readyForDownload = true;
    } else {
      switch (transfer.state) {
        // INVALID and COMPLETE entries are removed, and the request starts afresh under a new
        // entry.
        case INVALID:
        case COMPLETE:
          DownloadRegistry.getInstance().remove(transfer);
          // The entry was just removed, so the recursive call takes the no-entry branch and queues
          // the task itself; this call's readyForDownload stays false, so nothing is queued twice.
          queueDownload(cookie, credential, requestId, source, destination, filename, fileLength, clientData, openOnCompletion);
          break;
        // A RETRY or STOPPED entry is reused with the new cookie and id, and the id is remapped so
        // lookups by the new id find it.
        case RETRY:
        case STOPPED:
          transfer.state = TaskState.SCHEDULED;
          transfer.cookies = cookie;
          transfer.transferId = requestId;
          DownloadRegistry.getInstance().mapRequestId(transfer.source, transfer.transferId);
          readyForDownload = true;
          break;
        // For these states the request adds nothing: no progress registration and no new task.
        case CANCELLED:
          break;
        case RUNNING:
          break;
        case SCHEDULED:
          break;
        // Any other state queues a new task on the existing entry without changing its state,
        // cookie or id.
        default:
          readyForDownload = true;
          break;
      }
    }

    if (readyForDownload) {
      final TransferProgress progress = new TransferProgress(filename, destination, null, "download", fileLength, requestId, clientData, openOnCompletion);
      TransferReceiver.sendRegisterTransfer(source, progress, this);

      final DownloadTask task = new DownloadTask(credential, transfer, this, this, handler);
      pendingDownloads.add(task);
      startNextDownloads();
    }
  }

  /**
   * Example: with one download running and three pending, selectDownloads is 1, so one task is
   * submitted and two stay pending; with two running, none are submitted.
   */
  final void startNextDownloads() {
    // Run up to 2 downloads in parallel
    int selectDownloads = 2 - runningDownloads;
    for (int i = 0; i < selectDownloads && pendingDownloads.size() > 0; ++i) {
      // The state becomes RUNNING when the task is submitted, before the executor actually starts
      // it. One cancelled while queued stays INVALID, so the task returns at once.
      final DownloadTask task = (DownloadTask)pendingDownloads.remove(0);
      if (task.getRequest().state != TaskState.INVALID) {
        task.getRequest().state = TaskState.RUNNING;
      }
      downloadExecutor.execute(task);
      runningDownloads++;
    }
  }

  /**
   * Clears both queues and counters without touching tasks already handed to the executors. Among
   * registry entries only RUNNING ones change, and all progress displays are then dismissed.
   */
  final void resetTransfers() {
    pendingDownloads.clear();
    runningDownloads = 0;
    pendingUploads.clear();
    runningUploads = 0;

    final Collection<TransferTask> ongoingTransfers =
        DownloadRegistry.getInstance().getAll();

    for (final TransferTask task : ongoingTransfers) {
      switch (task.state) {
        case RUNNING:
          // Schedule incomplete downloads. They can be resumed.
          // Stop all other actions since data cannot be garanteed.
          if (task.type == TransferType.DOWNLOAD) {
            task.state = TaskState.RETRY;
          } else {
            task.state = TaskState.STOPPED;
          }
      }
    }
    TransferReceiver.sendDismissAllProgress(this);
  }

  /**
   * Uploads run strictly one at a time: runningUploads is set to 1 when a task is taken. Only a
   * SCHEDULED transfer is marked RUNNING, so one cancelled while queued keeps its INVALID state.
   */
  final void startNextUpload() {
    if (runningUploads == 0 && pendingUploads.size() > 0) {
      runningUploads = 1;
      final UploadTask task = (UploadTask)pendingUploads.remove(0);
      if (task.getTransfer().state == TaskState.SCHEDULED) {
        task.getTransfer().state = TaskState.RUNNING;
      }
      uploadExecutor.execute(task);
    }
  }

  static public void reportTransferStatus(Context context) {
    TransferReceiver.sendReportTransferStatus(context);
  }

  /**
   * With no TransferReceiver instance, a fixed summary with no files and zero bytes transferred is
   * returned.
   */
  public static String defaultTransferStatus() {
    TransferReceiver receiver = TransferReceiver.getInstance();
    return (receiver == null ? "{\"totalSize\":1, \"totalBytesTransferred\":0,\"files\":[]}"  : receiver.getCompletedSummary());
  }

  /**
   * Reads the display name and size of the content URI and gives up with an error log if the query
   * returns no cursor, the name is null or the size is 0, so zero-byte files and sources without a
   * size column are never uploaded.
   */
  private void handleUploadRequest(final Intent intent, final int requestId) {
    if (!BlendApplication.getInstance().isInForeground()) {
      Logger.info(
          logTag, "Ignore file upload request. Connection is down.");
    } else {
      final Uri srcUri =
          intent.getExtras().getParcelable("com.garrobex.filemanager.constant.SRC_URI");

      Logger.debug(logTag, "Uri is: " + srcUri);

      Cursor cursor = getContentResolver()
          .query(srcUri, null, null, null, null);
      if (cursor == null) {
        Logger.error(logTag, "Failed to get file information for URI: " + srcUri);
        return;
      }

      cursor.moveToFirst();
      int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
      String srcName = "";
      if (columnIndex >= 0) {
        srcName = cursor.getString(columnIndex);
      }
      if (srcName == null) {
        cursor.close();
        Logger.error(logTag, "Can't determine filename for " + srcUri);
        return;
      }

      columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);

      long srcSize = 0;
      if (columnIndex >= 0) {
        srcSize = cursor.getLong(columnIndex);
      }
      // The cursor is closed here, before the size check, so the early return below needs no
      // close.
      cursor.close();

      if (srcSize == 0) {
        Logger.error(logTag, "Can't determine filesize for " + srcUri);
        return;
      }

      // A URI without a path uses "android" as the upload's destination string.
      String fullPath = srcUri.getPath();
      if (fullPath == null) {
        fullPath = "android";
      }

      startUpload(srcUri, fullPath, srcName, srcSize, requestId, intent);

    }
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    // Keeps only RETRY entries in the shared registry, so resumeAll can restart downloads
    // interrupted when an earlier instance was destroyed.
    DownloadRegistry.getInstance().clearExceptRetry();
    handlerThread = new HandlerThread(logTag + "-Thread");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());

    pendingDownloads = new LinkedList();
    pendingUploads = new LinkedList();

    this.binder = new FileTransferBinder(this);
    this.progressManager = TransferReceiver.obtain(this);

    final LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(this);

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.garrobex.filemanager.constant.Transfer.REGISTER_TRANSFER");
    filter.addAction("com.garrobex.filemanager.constant.Transfer.DOWNLOAD_SUCCESS");
    filter.addAction("com.garrobex.filemanager.constant.Transfer.DOWNLOAD_FAILED");
    filter.addAction("com.garrobex.filemanager.constant.Transfer.DOWNLOAD_PROGRESS");
    filter.addAction("com.garrobex.filemanager.constant.Transfer.DOWNLOAD_DISMISS");
    filter.addAction("com.garrobex.filemanager.constant.Transfer.TRANSFER_CANCELED");
    filter.addAction("com.garrobex.filemanager.constant.Transfer.UPLOAD_SUCCESS");
    filter.addAction("com.garrobex.filemanager.constant.Transfer.UPLOAD_FAILED");
    filter.addAction("com.garrobex.filemanager.constant.Transfer.UPLOAD_PROGRESS");
    filter.addAction("com.garrobex.filemanager.constant.Transfer.UPLOAD_DISMISS");
    filter.addAction("com.garrobex.filemanager.constant.Transfer.DISMISS_ALL_PROGRESS");
    filter.addAction("com.garrobex.filemanager.constant.Transfer.REPORT_TRANSFER_STATUS");
    broadcastMgr.registerReceiver(progressManager, filter);

       /*
        * React immediately to connect failed messages.
        */
    connectionReceiver = new ConnectionReceiver(this);
    // connectionReceiver is registered twice, locally for connect failures and with the system for
    // connectivity changes, and onDestroy undoes both.
    broadcastMgr.registerReceiver(connectionReceiver, new IntentFilter("com.garrobex.blend.blendservice.ACTION_CONNECT_FAILED"));

    registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override
  public void onDestroy() {
    // The handler thread stops first, so callbacks posted after this point no longer run;
    // shutdownNow interrupts executing tasks, and resetTransfers then moves RUNNING downloads to
    // RETRY so a later instance can resume them.
    handlerThread.quit();
    downloadExecutor.shutdownNow();
    uploadExecutor.shutdownNow();
    final LocalBroadcastManager broadcastManager =
        LocalBroadcastManager.getInstance(this);

    resetTransfers();

    broadcastManager.unregisterReceiver(this.progressManager);

    broadcastManager.unregisterReceiver(this.connectionReceiver);
    unregisterReceiver(connectionReceiver);
    super.onDestroy();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags,
                            final int startId) {

    // The work moves to the handler thread; START_NOT_STICKY means the system does not restart the
    // service after killing it unless start commands are pending.
    final String action = intent.getAction();
    handler.post(new ServiceIntentTask(this, action, intent));
    return START_NOT_STICKY;
  }

  /**
   * These callbacks come from executor threads running the tasks; each is posted as a task object
   * so it is handled on the handler thread, in order with commands.
   */
  @Override
  public void retryLater(final String source) {
    handler.post(new RetryDownloadTask(this, source));
  }

  @Override
  public void downloadFailed(final String source) {
    handler.post(new FailedDownloadTask(this, source));
  }

  @Override
  public void downloadTaskReturned(final String source) {
    handler.post(new ReturnedDownloadTask(this, source));
  }

  @Override
  public void downloadSucceeded(final String source) {
    handler.post(new CompleteDownloadTask(this, source));
  }

  @Override
  public void uploadTaskReturned(final String source) {
    handler.post(new UploadReturnedTask(this, source));
  }

  @Override
  public void uploadSucceeded(final String source) {
    handler.post(new UploadSucceededTask(this, source));
  }

  @Override
  public void uploadFailed(final String source) {
    handler.post(new UploadFailedTask(this, source));
  }

}
