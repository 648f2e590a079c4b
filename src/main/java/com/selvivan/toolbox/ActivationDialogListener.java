/*
 * Show listener for the activation dialog: when the dialog appears, it hands the captured dialog,
 * input field, status line, activity and shared cancel flag to LicenseManager. LicenseManager
 * attaches the Activate button's click handler at that point, once the dialog's buttons exist.
 */
package com.selvivan.toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ActivationDialogListener implements DialogInterface.OnShowListener {
    public final Activity activity;
    public final TextView status;
    public final EditText input;
    public final AlertDialog dialog;
    public final AtomicBoolean cancelled;

    public ActivationDialogListener(Activity activity, AlertDialog dialog, EditText input, TextView status, AtomicBoolean cancelled) {
        this.dialog = dialog;
        this.input = input;
        this.status = status;
        this.activity = activity;
        this.cancelled = cancelled;
    }

    @Override
    public void onShow(DialogInterface watched) {
        LicenseManager.onDialogShown(this.dialog, this.input, this.status, this.activity, this.cancelled, watched);
    }
}
