/*
 * Handles the buttons of the install-permission dialog. Mode 0 discards the pending update
 * package. Any other mode opens the system screen that lets this app install unknown apps; if that
 * screen can't start, it clears the package and shows a message instead.
 */
package com.selvivan.toolbox;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final UpdateManager owner;

    public PermissionDialogListener(UpdateManager owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.mode == 0) {
            owner.apkFile = null;
            return;
        }

        UpdateManager manager = owner;
        MainActivity activity = manager.activity;
        try {
            activity.startActivityForResult(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), 41);
        } catch (Exception ignored) {
            manager.apkFile = null;
            manager.showMessage("无法打开安装权限设置，请在系统设置中授权后重试。");
        }
    }
}
