/*
 * Runnable with two modes that carries one step of license activation. Mode 1, built by the code
 * constructor, is started on a background thread and runs activation for the entered code. Mode 0,
 * built by the error constructor, is posted back to the UI thread to show the failure. The payload
 * field holds either the code string or the exception, so run casts it according to the mode.
 */
package com.selvivan.toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ActivationTask implements Runnable {
    public final Activity activity;
    public final Serializable payload;
    public final AtomicBoolean cancelled;
    public final AlertDialog dialog;
    public final TextView status;
    public final EditText input;
    public final int mode;

    public ActivationTask(Activity activity, String code, AtomicBoolean cancelled, AlertDialog dialog, TextView status, EditText input) {
        this.mode = 1;
        this.activity = activity;
        this.payload = code;
        this.cancelled = cancelled;
        this.dialog = dialog;
        this.status = status;
        this.input = input;
    }

    public ActivationTask(AtomicBoolean cancelled, Activity activity, TextView status, Exception error, AlertDialog dialog, EditText input) {
        this.mode = 0;
        this.cancelled = cancelled;
        this.activity = activity;
        this.status = status;
        this.payload = error;
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public void run() {
        // Any mode other than 0 is treated as the activation step, so only mode 0 reads the
        // payload as an Exception.
        switch (this.mode) {
            case 0:
                LicenseManager.onActivationFailed(this.cancelled, this.activity, this.status, (Exception) this.payload, this.dialog, this.input);
                return;
            default:
                LicenseManager.runActivation(this.activity, (String) this.payload, this.cancelled, this.dialog, this.status, this.input);
        }
    }
}
