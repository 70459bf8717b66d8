/*
 * Callbacks from a pairing session: the code to show, then the final outcome.
 */
package com.garrobex.blend.pairing;

public interface PairingListener {

    public void onVerificationCode(String verificationCode);

    public void onPairingResult(PairingError status);
}
