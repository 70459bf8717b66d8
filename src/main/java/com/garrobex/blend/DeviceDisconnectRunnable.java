/*
 * UI-thread task that opens the disconnect screen on the receiver's activity.
 */
package com.garrobex.blend;

class DeviceDisconnectRunnable implements Runnable {
	final DeviceDisconnectReceiver receiver;

	DeviceDisconnectRunnable(DeviceDisconnectReceiver ownerReceiver) {
		receiver = ownerReceiver;
	}

	@Override
	public void run() {
		receiver.activity.launchDisconnectScreen();
	}
}
