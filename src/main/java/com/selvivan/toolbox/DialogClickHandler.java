package com.selvivan.toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds references only and forwards each click to LicenseManager.onActivateClicked. The busy flag
 * passed in is the same instance given to the constructor.
 */
public final class DialogClickHandler implements View.OnClickListener {
    public final Activity activity;
    public final AlertDialog dialog;
    public final EditText input;
    public final TextView statusView;
    public final AtomicBoolean busy;

    public DialogClickHandler(Activity activity, AlertDialog dialog, EditText input,
            TextView statusView, AtomicBoolean busy) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
        this.statusView = statusView;
        this.busy = busy;
    }

    @Override public final void onClick(View view) {
        LicenseManager.onActivateClicked(input, statusView, dialog, activity, busy, view);
    }
}
