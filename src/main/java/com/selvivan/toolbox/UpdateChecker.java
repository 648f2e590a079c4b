/*
 * Runs in one of two modes. Mode 0 fetches update metadata as JSON, checks that it names this
 * app's package, reads the installed version code, and posts an update dialog task to the main
 * thread. If anything fails, it posts a mode 1 instance instead. Mode 1 clears the checking flag
 * and shows a network failure message only when notifyOnFailure is set.
 */
package com.selvivan.toolbox;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public final class UpdateChecker implements Runnable {
    public final int mode;
    public final UpdateManager host;
    public final boolean notifyOnFailure;

    public UpdateChecker(UpdateManager host, boolean notifyOnFailure, int mode) {
        this.mode = mode;
        this.host = host;
        this.notifyOnFailure = notifyOnFailure;
    }

    @Override
    public final void run() {
        if (this.mode == 0) {
            boolean manual = this.notifyOnFailure;
            UpdateManager manager = this.host;
            Context context = manager.activity;
            try {
                HttpURLConnection connection = UpdateManager.openDownloadConnection(
                    "https://updates.example/downloads/android-release.json?t=" + System.currentTimeMillis());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Fails once the body would pass 64 KiB, so a 70,000-byte body fails on
                        // the read that crosses 65,536.
                        if (out.size() + read > 64 * 1024) throw new IOException("更新信息过大");
                        out.write(buffer, 0, read);
                    }
                } finally {
                    // Disconnecting in finally releases the connection even when reading throws.
                    connection.disconnect();
                }

                JSONObject update = new JSONObject(out.toString("UTF-8"));
                if (!context.getPackageName().equals(update.getString("package"))) throw new IOException("应用信息不匹配");
                long current = UpdateManager.getVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
                manager.runOnMainThread(new UpdateDialogTask(manager, update, current, manual));
            } catch (Exception exception) {
                // Every exception, including JSON parse errors and a package mismatch, takes this
                // path, and the manual flag is carried into mode 1.
                manager.runOnMainThread(new UpdateChecker(manager, manual, 1));
            }
            return;
        }

        UpdateManager manager = this.host;
        // The flag is cleared whether or not the message is shown.
        manager.checking = false;
        if (this.notifyOnFailure) manager.showMessage("检查更新失败，请检查网络后重试。");
    }
}
