/*
 * Once the file transfer service binds, hands the activity to its binder's queue; the binder must
 * be a FileTransferBinder or the cast throws. Disconnection does nothing.
 */
package com.garrobex.blend;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garrobex.blend.filemanager.FileTransferBinder;

class FileManagerServiceConnection implements ServiceConnection {

	final WebViewActivity activity;

	FileManagerServiceConnection(WebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		((FileTransferBinder) service).enqueue(activity);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}
