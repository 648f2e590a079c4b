/*
 * A Runnable whose job is picked by type; target and payload are cast differently in each case.
 * Type 0 downloads the update package with size and SHA-256 checks, then posts type 1 on success
 * or type 2 on failure through runOnMainThread. Types 1 and 2 clear the checking flag, dismiss the
 * progress dialog, and then either install the file or show the error. Types 3 and 4 run a wrapped
 * Runnable only while the activity, and for type 4 the panel, is still alive. Type 5 sets the
 * panel's status text. Any other type waits for the panel's worker and then deletes a file tree.
 */
package com.selvivan.toolbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class UpdateRunnable implements Runnable {
    public final int type;
    public final Object target;
    public final Object payload;

    public UpdateRunnable(Object target, Object payload, int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (type) {
            case 1:
                // In the flow shown, type 0 posts this only after size, digest and package checks
                // pass, with the downloaded file as payload.
                UpdateManager manager = (UpdateManager) target;
                manager.checking = false;
                manager.progressDialog.dismiss();
                manager.apkFile = (File) payload;
                manager.installUpdate();
                return;
            case 2:
                UpdateManager failedManager = (UpdateManager) target;
                failedManager.checking = false;
                failedManager.progressDialog.dismiss();
                failedManager.showMessage("更新失败：" + ((Exception) payload).getMessage() + "。请重新检查更新。");
                return;
            case 3:
                UpdateManager uiManager = (UpdateManager) target;
                // The payload must be a Runnable; it is dropped if the activity is finishing or
                // destroyed.
                if (!uiManager.activity.isFinishing() && !uiManager.activity.isDestroyed()) {
                    ((Runnable) payload).run();
                }
                return;
            case 4:
                LocalToolPanel toolPanel = (LocalToolPanel) target;
                // Also checks the panel's own activityDestroyed flag before the activity state.
                if (!toolPanel.activityDestroyed && !toolPanel.activity.isFinishing() && !toolPanel.activity.isDestroyed()) {
                    ((Runnable) payload).run();
                }
                return;
            case 5:
                ((LocalToolPanel) target).statusText.setText((String) payload);
                return;
            // Any type not listed, negative values included, lands here; the payload is the file
            // or directory to delete.
            default:
                // Wait for the worker to finish before removing its files
                LocalToolPanel cleanupPanel = (LocalToolPanel) target;
                try {
                    // Blocks the calling thread until the worker ends; if interrupted, the wait
                    // stops and deletion goes ahead anyway.
                    cleanupPanel.worker.join();
                } catch (InterruptedException ignored) {
                }
                LocalToolPanel.deleteRecursively((File) payload);
                return;
            // Placed after default but still reached by value, since label order doesn't affect
            // dispatch.
            case 0:
                // Download the update package and verify its size and SHA-256 digest
                UpdateManager downloadManager = (UpdateManager) target;
                JSONObject update = (JSONObject) payload;
                File output = new File(downloadManager.activity.getFilesDir(), "updates/update.apk");
                try {
                    long expectedBytes = update.getLong("bytes");
                    String expectedSha = update.getString("sha256");
                    // Accepts declared sizes from 1 byte to 100 MiB (104,857,600) and exactly 64
                    // hex digits, rejecting bad metadata before any network access.
                    if (expectedBytes <= 0 || expectedBytes > 100 * 1024 * 1024L || !expectedSha.matches("[a-fA-F0-9]{64}")) {
                        throw new IOException("更新信息无效");
                    }
                    output.getParentFile().mkdirs();
                    output.delete();
                    HttpURLConnection connection = UpdateManager.openDownloadConnection(update.getString("downloadUrl"));
                    MessageDigest digest;
                    long total = 0;
                    try {
                        digest = MessageDigest.getInstance("SHA-256");
                        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(output)) {
                            byte[] buffer = new byte[32768];
                            int read;
                            int percent = -1;
                            while ((read = in.read(buffer)) != -1) {
                                total += read;
                                // Checked before writing, so a response larger than declared stops
                                // at the read that crosses the limit and never writes past it.
                                if (total > expectedBytes) throw new IOException("安装包大小不符");
                                out.write(buffer, 0, read);
                                digest.update(buffer, 0, read);
                                // Multiplies before dividing in long arithmetic, so 30,000 of
                                // 2,000,000 bytes gives 1. A mode 2 StateUpdate is posted only
                                // when this integer changes, at most 101 times.
                                int currentPercent = (int) (100 * total / expectedBytes);
                                if (currentPercent != percent) {
                                    percent = currentPercent;
                                    downloadManager.runOnMainThread(new StateUpdate(downloadManager, percent, 2));
                                }
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                    StringBuilder actualSha = new StringBuilder();
                    for (byte value : digest.digest()) {
                        // Masking with 255 maps signed bytes to 0–255, so -1 prints as ff and each
                        // byte gives two lowercase digits.
                        actualSha.append(String.format("%02x", value & 255));
                    }
                    // A stream that ends early leaves total short and fails here. The digest
                    // comparison ignores case because the declared hash may be upper case.
                    if (total != expectedBytes || !actualSha.toString().equalsIgnoreCase(expectedSha)) {
                        throw new IOException("安装包完整性校验失败");
                    }
                    // Any exception from this package check goes to the same failure path, which
                    // deletes the file.
                    downloadManager.verifyPackage(output, update.getLong("versionCode"));
                    downloadManager.runOnMainThread(new UpdateRunnable(downloadManager, output, 1));
                } catch (Exception exception) {
                    // Removes the partial or rejected file before reporting the exception as type
                    // 2.
                    output.delete();
                    downloadManager.runOnMainThread(new UpdateRunnable(downloadManager, exception, 2));
                }
        }
    }
}
