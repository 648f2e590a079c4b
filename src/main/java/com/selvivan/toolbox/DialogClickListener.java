/*
 * Routes a dialog button press to one of three behaviours chosen by the integer action fixed at
 * construction, casting target and payload to the types that action expects. Action 0 starts an
 * update download for an UpdateManager. Action 1 opens the system app-details screen for a package
 * and finishes the MainActivity. Any other value opens the first entry of a String array as an
 * external link. A target or payload of the wrong type for its action throws ClassCastException
 * only when the button is clicked.
 */
package com.selvivan.toolbox;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;
    public final Object payload;

    public DialogClickListener(Object target, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object payload = this.payload;
        Object target = this.target;
        switch (action) {
            case 0: {
                UpdateManager owner = (UpdateManager) target;
                // The checking flag keeps a second press from starting a parallel download, and it
                // is set before the dialog appears. UpdateDialogTask clears it when it runs.
                if (!owner.checking) {
                    owner.checking = true;
                    owner.progressDialog = new ProgressDialog(owner.activity);
                    owner.progressDialog.setTitle("\u6b63\u5728\u4e0b\u8f7d\u66f4\u65b0");
                    owner.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // A max of 100 puts progress on a 0–100 scale, and the dialog cannot be
                    // cancelled, so it stays open while the download thread works.
                    owner.progressDialog.setMax(100);
                    owner.progressDialog.setCancelable(false);
                    owner.progressDialog.show();
                    // The download runs on a named background thread so the UI thread stays free;
                    // the payload is the release JSON supplied by UpdateDialogTask.
                    new Thread(new UpdateRunnable(owner, (JSONObject) payload, 0), "selvivan-update-download").start();
                }
                return;
            }
            case 1: {
                MainActivity owner = (MainActivity) target;
                owner.startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + ((PackageInfo) payload).packageName)));
                // The activity finishes right after launching the settings screen, so the user is
                // left on that screen.
                owner.finish();
                return;
            }
            default: {
                MainActivity owner = (MainActivity) target;
                owner.openExternalLink(Uri.parse(((String[]) payload)[0]));
                return;
            }
        }
    }

}
