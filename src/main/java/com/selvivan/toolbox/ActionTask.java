/*
 * Dispatches one tool-panel UI action by its integer mode: start a job, end a job, show an error,
 * open the file picker, cancel, open the save dialog, or end a save. Mode 0 copies the panel's
 * current selections into a fresh cache job directory and gives a CompressTask to a named worker
 * thread. For video and archive tools that thread is first handed to LocalProcessingService before
 * it starts. The modes coordinate only through the panel fields busy, worker, jobDir and result,
 * which mode 0 sets and the other modes read or clear.
 */
package com.selvivan.toolbox;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Runs one panel action chosen by mode. UriWriteTask posts modes 7 and 8 through panel.runOnUiThread
 * after a save attempt.
 */
public final class ActionTask implements Runnable {
    /**
     * Selects the branch in run; modes 0 to 7 have their own case, and any other value shows the
     * save-incomplete message.
     */
    public final int mode;
    public final LocalToolPanel owner;

    public ActionTask(LocalToolPanel panel, int mode) {
        this.mode = mode;
        owner = panel;
    }

    @Override
    public void run() {
        switch (mode) {
        case 0:
            LocalToolPanel panel = owner;
            // The licence check comes last in the condition, so it only runs once the panel is
            // idle, not analyzing, and has files queued.
            if (panel.busy || panel.analyzing || panel.pendingFiles.isEmpty()
                    || !LicenseManager.checkLicense(panel.activity)) return;
            boolean compress = panel.selectedToolId().endsWith("compress");
            long targetBytes = 0;
            // Only tools whose id ends in "compress" with mode position 1 read a target size;
            // otherwise targetBytes stays 0.
            if (compress && panel.modeSpinner.getSelectedItemPosition() == 1) {
                try {
                    // Images take the target in KiB, everything else in MiB; the result is in bytes.
                    double requested = Double.parseDouble(panel.targetSizeInput.getText().toString())
                            * (panel.selectedToolId().equals("image-compress") ? 1024 : 1024 * 1024);
                    // Example: "500" for image-compress gives 500 × 1024 = 512000 bytes, and "3"
                    // for another compress tool gives 3 × 1048576 = 3145728 bytes. Text that does
                    // not parse, NaN, infinity, values under 1024 bytes and values over 2 GiB all
                    // reach the catch below.
                    if (!Double.isFinite(requested)
                            || requested < 1024 || requested > 2147483648.0)
                        throw new NumberFormatException();
                    targetBytes = (long) requested;
                } catch (Exception invalidTarget) {
                    panel.statusText.setText("请输入有效目标大小（至少1 KiB，最多2 GiB）。");
                    return;
                }
            }
            // Spinner positions index these arrays directly, so position 0 passes 0 and position 2
            // passes a 720 short-side cap.
            int[] shortSideCaps = new int[] { 0, 1080, 720, 480 };
            int maxShortSide = shortSideCaps[panel.resolutionSpinner.getSelectedItemPosition()];
            int maxFps = new int[] { 0, 30, 25 }[panel.fpsSpinner.getSelectedItemPosition()];
            // The worker gets copies of the pending lists, so later UI edits to pendingFiles or
            // pendingNames do not reach a running job.
            ArrayList<Uri> sources = new ArrayList<Uri>(panel.pendingFiles);
            ArrayList<String> names = new ArrayList<String>(panel.pendingNames);
            String tool = panel.selectedToolId();
            String password = panel.passwordInput.getText().toString();
            // The previous job directory is removed before each start, and each job gets its own
            // UUID-named folder under cache/local-jobs.
            LocalToolPanel.deleteRecursively(panel.jobDir);
            panel.jobDir = new File(panel.activity.getCacheDir(), "local-jobs/" + UUID.randomUUID());
            panel.jobDir.mkdirs();
            // Clearing result keeps mode 6 from saving an old output while the new job runs.
            panel.result = null;
            panel.setBusy(true);
            panel.statusText.setText("正在读取本机文件…");
            // The thread is only created here; it is started further down, after any service
            // hand-off has succeeded.
            panel.worker = new Thread(new CompressTask(panel, sources, panel.jobDir, names,
                    tool, targetBytes, password, maxShortSide, maxFps), "selvivan-local-engine");
            // Long-running jobs run under a foreground service; ask once for notification permission.
            if (tool.equals("video-compress") || tool.equals("archive-compress")) try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && panel.activity.checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                        && !panel.activity.getPreferences(Context.MODE_PRIVATE)
                                .getBoolean("videoNotificationAsked", false)) {
                    // The flag is stored before asking, so the permission request is made at most
                    // once, whatever the user answers.
                    panel.activity.getPreferences(Context.MODE_PRIVATE).edit()
                            .putBoolean("videoNotificationAsked", true).apply();
                    panel.activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 74);
                }
                LocalProcessingService.startTask(panel.activity, panel.worker);
            } catch (RuntimeException serviceError) {
                // If the service cannot start, the thread is never started; busy is cleared and
                // the new job directory is deleted.
                panel.setBusy(false);
                panel.statusText.setText("无法启动本机后台处理，请保持应用在前台后重试。"
                        + serviceError.getMessage());
                LocalToolPanel.deleteRecursively(panel.jobDir);
                panel.jobDir = null;
                return;
            }
            panel.worker.start();
            return;

        case 1:
            panel = owner;
            // When the job left no result, its directory is deleted; when a result exists, the
            // directory is kept.
            panel.setBusy(false);
            if (panel.result == null) {
                LocalToolPanel.deleteRecursively(panel.jobDir);
                panel.jobDir = null;
            }
            return;
        case 2:
            owner.statusText.setText("无法打开 PDF：密码不正确，或文件需要先解除密码。");
            return;
        case 3:
            owner.statusText.setText("手机可用内存不足，未输出文件。请关闭其他应用后重试，或使用在线处理。");
            return;
        case 4:
            panel = owner;
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, panel.selectedToolId().equals("doc-merge"))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            if (panel.selectedToolId().equals("archive-compress"))
                picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                    "application/zip", "application/x-zip-compressed", "application/octet-stream" });
            else if (panel.selectedToolId().equals("video-compress")) picker.setType("video/*");
            else if (panel.selectedToolId().equals("image-compress"))
                picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/jpeg", "image/png" });
            else if (panel.selectedToolId().equals("doc-compress"))
                picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                    "application/pdf",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" });
            else picker.setType("application/pdf");
            try {
                // The broad catch covers devices with no activity that handles
                // ACTION_OPEN_DOCUMENT.
                panel.activity.startActivityForResult(picker, 51);
            } catch (Exception noPicker) {
                panel.statusText.setText("无法打开系统文件选择器");
            }
            return;
        case 5:
            panel = owner;
            // Interrupting only signals the worker; busy stays set here.
            if (panel.worker != null) panel.worker.interrupt();
            panel.statusText.setText("正在取消，请稍候…");
            return;
        case 6:
            panel = owner;
            // Saving needs a finished result and no job or save in progress.
            if (panel.result == null || panel.busy) return;
            try {
                panel.activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType(panel.result.mimeType)
                        .putExtra(Intent.EXTRA_TITLE, panel.result.fileName), 52);
            } catch (Exception noDocumentsUi) {
                panel.statusText.setText("无法打开系统保存界面，请确认文件管理器可用。");
            }
            return;
        case 7:
            // Posted last by every document save, so busy is cleared whether the save succeeded or
            // failed.
            owner.setBusy(false);
            return;
        default:
            owner.statusText.setText("保存未完成，请重新选择保存位置。");
            return;
        }
    }
}
