package com.selvivan.toolbox;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Update flow: checking is true while a manifest check or a download runs; apkFile is the verified
 * package waiting to be installed. The installer reports back to MainActivity with the action
 * INSTALL_STATUS.
 */
public final class UpdateManager {
    public static final String INSTALL_STATUS = "com.selvivan.toolbox.INSTALL_STATUS";

    public final MainActivity activity;
    public File apkFile;
    public volatile boolean checking;
    public ProgressDialog progressDialog;

    public UpdateManager(MainActivity activity) {
        this.activity = activity;
    }

    public void checkForUpdate(boolean manual) {
        // A check or a download is already running. A manual request is told so, since a start-up
        // check reports only a newer version.
        if (checking) {
            if (manual) showMessage("正在检查更新，请稍候。");
            return;
        }
        checking = true;
        new Thread(new UpdateChecker(this, manual, 0), "selvivan-update-check").start();
    }

    public void runOnMainThread(Runnable runnable) {
        activity.runOnUiThread(new UpdateRunnable(this, runnable, 3));
    }

    public void showMessage(String message) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity).setTitle("提示").setMessage(message).setPositiveButton("确定", null).show();
    }

    // GET with 15 s timeouts and no caches; anything but 200 is an IOException.
    public static HttpURLConnection openDownloadConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        connection.connect();
        int code = connection.getResponseCode();
        if (code != 200) {
            connection.disconnect();
            throw new IOException("服务器响应异常（" + code + "）");
        }
        return connection;
    }

    public static long getVersionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    // The archive must be this package, at that version code, signed with the installed app's certificates.
    public void verifyPackage(File apk, long versionCode) throws Exception {
        PackageManager pm = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), flags);
        if (info == null) throw new IOException("安装包无法解析");
        if (!activity.getPackageName().equals(info.packageName)) throw new IOException("安装包应用信息不匹配");
        if (getVersionCode(info) != versionCode) throw new IOException("安装包版本不匹配");
        Set<Signature> archive = signers(info);
        if (archive.isEmpty() || !archive.equals(signers(pm.getPackageInfo(activity.getPackageName(), flags)))) {
            throw new IOException("安装包签名不匹配");
        }
    }

    private static Set<Signature> signers(PackageInfo info) {
        Signature[] signatures = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? info.signatures
                : info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        return signatures == null ? new HashSet<>() : new HashSet<>(Arrays.asList(signatures));
    }

    public void installUpdate() {
        File apk = apkFile;
        if (apk == null || !apk.exists()) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // The settings screen returns with request code 41, and MainActivity calls installUpdate again.
            new AlertDialog.Builder(activity)
                    .setTitle("需要安装权限")
                    .setMessage("安装更新需要允许压缩工坊安装应用。请在接下来的设置中开启，返回后将继续安装。")
                    .setNegativeButton("取消", new PermissionDialogListener(this, 0))
                    .setPositiveButton("去设置", new PermissionDialogListener(this, 1))
                    .setCancelable(false)
                    .show();
            return;
        }
        // The file is handed to the system installer once; a later install needs a new download.
        apkFile = null;
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        int sessionId = -1;
        try {
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(activity.getPackageName());
            sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    CompressionTools.copyStream(in, out);
                    session.fsync(out);
                }
                // SINGLE_TOP delivers the status to the running MainActivity through onNewIntent.
                Intent status = new Intent(activity, MainActivity.class).setAction(INSTALL_STATUS)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                session.commit(PendingIntent.getActivity(activity, 0, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (Exception exception) {
            if (sessionId != -1) {
                try {
                    installer.abandonSession(sessionId);
                } catch (Exception ignored) {
                }
            }
            showMessage("安装更新失败：" + exception.getMessage());
        }
    }
}
