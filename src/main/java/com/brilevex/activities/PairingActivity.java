/*
 * Pairing screen that sets its layout and leaves the pairing work to AbstractPairingActivity.
 * While that background work runs, it shows a progress dialog that cannot be cancelled. When the
 * work ends the dialog is dismissed, and the activity finishes if the status is false. The success
 * and failure handlers only defer to the parent.
 */
package com.brilevex.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.brilevex.pairing.AbstractPairingActivity;

import proguard.annotation.Keep;

import telsavan.res.Res;

public class PairingActivity extends AbstractPairingActivity {
    /**
     * Created in backgroundProcessingStart and dismissed in backgroundProcessingEnd, so End needs
     * Start to have run first or it hits a null dialog.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.LayoutRes.activity_pairing);
    }

    @Override
    @Keep
    protected void handlePairingSuccess() {
        super.handlePairingSuccess();
    }

    @Override
    @Keep
    protected void handlePairingFailure(int errorCode, String message) {
        super.handlePairingFailure(errorCode, message);
    }

    @Override
    @Keep
    protected void backgroundProcessingStart() {
        progressDialog = ProgressDialog.show(this,
                "Setup",
                "Device must be registered with Google Cloud Messaging and Acme portal. Please ensure device is connected to the internet and has at least one Google Account"
        );
        // Not cancellable, so the user cannot dismiss the wait while registration is in progress.
        progressDialog.setCancelable(false);
    }

    @Override
    @Keep
    protected void backgroundProcessingEnd(boolean status) {
        progressDialog.dismiss();
        // Only a failed run closes the screen; on success the activity stays open.
        if (!status) {
            finish();
        }
    }
}
