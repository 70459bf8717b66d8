/*
 * Runnable that stops the service's pairing connection when run.
 */
package com.garrobex.blend;

class ServiceDisconnectRunnable implements Runnable {
    final BlendService service;

    ServiceDisconnectRunnable(final BlendService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.pairingManager.stopConnection();
    }
}
