/*
 * Static helpers that turn each file-transfer operation into a startService intent for
 * FileTransferService. Each public method fills a new Bundle with its own arguments and hands it
 * to sendCommand. sendCommand adds the cookies and credential, sets the command string as the
 * intent action and starts the service. Nothing is returned, so any failure is visible only inside
 * the service.
 */
package com.garrobex.blend.filemanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class TransferCommands {

    /**
     * The source Uri travels as a Parcelable next to the upload destination path.
     */
    public static final void uploadFile(Uri src, String destination, String cookies, String credential, Context context) {
        Bundle arguments = new Bundle();

        arguments.putString("com.garrobex.filemanager.constant.UPLOAD_PATH", destination);
        arguments.putParcelable("com.garrobex.filemanager.constant.SRC_URI", src);

        sendCommand("com.garrobex.filemanager.constant.COMMAND_UPLOAD_FILE", cookies, credential, context, arguments);
    }

    /**
     * The transfer is identified only by its integer id.
     */
    public static final void cancelTransfer(String cookies, String credential, Context context, int transferId) {
        Bundle arguments = new Bundle();

        arguments.putInt("com.garrobex.filemanager.constant.TRANSFER_ID", transferId);

        sendCommand("com.garrobex.filemanager.constant.COMMAND_CANCEL", cookies, credential, context, arguments);
    }

    /**
     * The same constant string serves both as the intent action and as the key for the data.
     */
    public static final void sendClientData(String cookies, String credential, Context context, int transferId, String clientData) {
        Bundle arguments = new Bundle();

        arguments.putInt("com.garrobex.filemanager.constant.TRANSFER_ID", transferId);
        arguments.putString("com.garrobex.filemanager.constant.CLIENT_DATA", clientData);

        sendCommand("com.garrobex.filemanager.constant.CLIENT_DATA", cookies, credential, context, arguments);
    }

    /**
     * The cookies go under separate personal and enterprise keys, and the shared COOKIES key is
     * set to null.
     */
    public static final void resumeAllTransfers(String personalCookie, String enterpriseCookie, String credential, Context context) {

        Bundle arguments = new Bundle();

        arguments.putString("com.garrobex.filemanager.constant.PERSONAL_COOKIE", personalCookie);
        arguments.putString("com.garrobex.filemanager.constant.ENTERPRISE_COOKIE", enterpriseCookie);

        sendCommand("com.garrobex.filemanager.constant.COMMAND_RESUME_ALL", null, credential, context, arguments);
    }

    /**
     * The given bundle is modified in place; cookies and credential go under the COOKIES and
     * CREDENTIAL keys.
     */
    private static final void sendCommand(String command, String cookies, String credential, Context context, Bundle arguments) {
        arguments.putString("com.garrobex.filemanager.constant.COOKIES", cookies);
        arguments.putString("com.garrobex.blend.intent.extra.CREDENTIAL", credential);
        Intent serviceCommand = new Intent(context, FileTransferService.class);
        serviceCommand.setAction(command);
        serviceCommand.putExtras(arguments);
        context.startService(serviceCommand);
    }

    /**
     * request is the JSON string built by OpenFileService, which passes true for openTransfer, or
     * the string WebFileManager receives, which passes false.
     */
    public static final void requestDownload(String request, String cookies, String credential, boolean openTransfer, Context context) {
        Bundle arguments = new Bundle();

        arguments.putString("com.garrobex.filemanager.constant.REQUEST", request);
        arguments.putBoolean("com.garrobex.filemanager.constant.OPEN_TRANSFER", openTransfer);

        sendCommand("com.garrobex.filemanager.constant.COMMAND_DOWNLOAD_FILE", cookies, credential, context, arguments);
    }

}
