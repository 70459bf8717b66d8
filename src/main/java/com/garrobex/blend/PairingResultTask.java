/*
 * Queued by PairingReceiver on the service executor, this passes the confirmed pairing outcome to
 * the pairing manager's onLocalConfirm.
 */
package com.garrobex.blend;

class PairingResultTask implements Runnable {
    final PairingReceiver receiver;
    final boolean success;

    PairingResultTask(PairingReceiver receiver, boolean success) {
        this.receiver = receiver;
        this.success = success;
    }

    @Override
    public void run() {
        receiver.service.pairingManager.onLocalConfirm(success);
    }
}
