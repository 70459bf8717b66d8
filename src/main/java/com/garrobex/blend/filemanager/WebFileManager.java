/*
 * Entry point for file picking and transfers. A picker request stores the target path and calls
 * the FilePickerListener. Transfer control and download requests go to TransferCommands, with
 * cookies and credential taken from the AuthInfoSource on each call.
 */
package com.garrobex.blend.filemanager;

import android.content.Context;

import com.garrobex.blend.AuthInfoSource;

public class WebFileManager {

    private String filePath;
    private Context context;
    private FilePickerListener pickerCallback;
    private AuthInfoSource authSource;

    public WebFileManager(AuthInfoSource authInfoSource, Context context, FilePickerListener pickerCallback) {
        this.authSource = authInfoSource;
        this.context = context;
        this.pickerCallback = pickerCallback;
    }

    /**
     * Returns null until a picker request has stored a path.
     */
    public String currentFilePath() {
        return filePath;
    }

    /**
     * Without a callback the path is not stored and nothing happens.
     */
    public void displayFilePicker(String path) {
        if (pickerCallback != null) {
            filePath = path;
            pickerCallback.showFilePicker();
        }
    }

    /**
     * Asks the service to report its status, then returns FileTransferService's default status
     * value.
     */
    public String getTransferStatus() {
        FileTransferService.reportTransferStatus(context);
        return FileTransferService.defaultTransferStatus();
    }

    public void nativeTransferControl(String command, int transId, String clientData) {
        // Only cancel and clientData are handled; any other command is ignored, and a null command
        // throws NullPointerException.
        if (command.equals("cancel")) {
            TransferCommands.cancelTransfer(authSource.getCookies(), authSource.getCredential(),  context, transId);
        } else if (command.equals("clientData")) {
            TransferCommands.sendClientData(authSource.getCookies(), authSource.getCredential(), context, transId, clientData);
        }
    }

    public void requestNativeFileTransfer(String params) {
        // params is forwarded unchanged as the request, with false for openTransfer, unlike the
        // request from OpenFileService.
        TransferCommands.requestDownload(params, authSource.getCookies(), authSource.getCredential(), false, context);
    }

}
