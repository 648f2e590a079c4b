/*
 * Decides from a fetched release JSON whether an update is available. If versionCode is no higher
 * than the running one, it optionally shows a message. Otherwise it shows a dialog with the
 * release version and notes, and its download button passes the release to DialogClickListener
 * action 0.
 */
package com.selvivan.toolbox;

import android.app.AlertDialog;

import org.json.JSONObject;

public final class UpdateDialogTask implements Runnable {
    public final UpdateManager owner;
    public final JSONObject release;
    public final long currentVersionCode;
    public final boolean notifyIfLatest;

    public UpdateDialogTask(UpdateManager owner, JSONObject release,
                              long currentVersionCode, boolean notifyIfLatest) {
        this.owner = owner;
        this.release = release;
        this.currentVersionCode = currentVersionCode;
        this.notifyIfLatest = notifyIfLatest;
    }

    @Override
    public final void run() {
        UpdateManager owner = this.owner;
        // Cleared before either branch, so a finished check lets DialogClickListener start a
        // download or a new check begin.
        owner.checking = false;
        JSONObject release = this.release;
        // optLong yields 0 when versionCode is missing, so such a release never counts as newer
        // than a non-negative current code.
        if (release.optLong("versionCode") <= currentVersionCode) {
            // A silent check (notifyIfLatest false) shows nothing when no newer version exists.
            if (notifyIfLatest) {
                owner.showMessage("\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c\uff081.6.1\uff09");
            }
            return;
        }
        new AlertDialog.Builder(owner.activity)
                .setTitle("\u53d1\u73b0\u65b0\u7248\u672c " + release.optString("version"))
                .setMessage(release.optString("notes", "\u4fee\u590d\u95ee\u9898\u5e76\u6539\u5584\u4f7f\u7528\u4f53\u9a8c\u3002")
                        + "\n\n\u4e0b\u8f7d\u540e\u7531\u5b89\u5353\u7cfb\u7edf\u786e\u8ba4\u5b89\u88c5\uff0c\u539f\u6709\u6388\u6743\u4fe1\u606f\u4f1a\u4fdd\u7559\u3002")
                .setNegativeButton("\u7a0d\u540e", null)
                .setPositiveButton("\u4e0b\u8f7d\u66f4\u65b0", new DialogClickListener(owner, release, 0))
                .show();
    }

}
