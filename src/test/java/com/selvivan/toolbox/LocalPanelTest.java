/*
 * Robolectric tests that drive MainActivity's local tool panel through its widgets, then check the
 * panel's public fields and the views it updates. Each test starts from a fresh activity in local
 * mode. Helpers build zip inputs, feed them back through the file-picker result path, and poll for
 * background analysis. The main looper is idled after each step so that posted UI updates land
 * before the asserts. The last test exercises LocalProcessingService's start, cancel and stop
 * rules for a single current task.
 */
package com.selvivan.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The local panel as MainActivity shows it, and the foreground service behind long jobs. */
@RunWith(RobolectricTestRunner.class)
public class LocalPanelTest {
    private MainActivity activity;
    private LocalToolPanel panel;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so the panel and its widgets
        // exist before local mode is switched on.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setLocalMode(true);
        panel = activity.localToolPanel;
        // Flushes whatever the mode switch posted to the main thread, so each test sees the
        // settled panel.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each entry holds the UTF-8 text "data of " plus its own name, so every entry is non-empty
     * and distinct.
     */
    private File zip(String... names) throws Exception {
        File file = File.createTempFile("input", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("data of " + name).getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * Goes through the add button rather than calling the panel directly, so the picker request
     * and the result handler are both covered.
     */
    private void pick(File... files) {
        panel.addFileButton.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The first file is always the intent's data URI; for a multi-pick it is also the first
        // ClipData item, followed by the rest in order.
        Intent data = new Intent().setData(Uri.fromFile(files[0]));
        if (files.length > 1) {
            data.setClipData(android.content.ClipData.newRawUri("", Uri.fromFile(files[0])));
            for (int i = 1; i < files.length; i++) data.getClipData().addItem(new android.content.ClipData.Item(Uri.fromFile(files[i])));
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
    }

    /**
     * Polls up to 300 times at 20 ms, about six seconds, idling the looper so the background
     * result can reach the panel. On timeout it returns quietly and the caller's asserts fail
     * instead.
     */
    private void awaitAnalysis() throws InterruptedException {
        for (int i = 0; i < 300 && panel.analyzing; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void toolListComesFromAssetWithArchiveFirst() {
        assertEquals(10, panel.toolIds.size());
        assertEquals("archive-compress", panel.toolIds.get(0));
        // The spinner's default selection is doc-compress, not the first listed tool.
        assertEquals("doc-compress", panel.selectedToolId());
        String online = (String) panel.toolSpinner.getAdapter().getItem(panel.toolIds.indexOf("format-convert"));
        // A tool without a local implementation gets this suffix on its label, and selecting it
        // disables adding files.
        assertTrue(online.endsWith("尚未支持本机"));
        panel.toolSpinner.setSelection(panel.toolIds.indexOf("format-convert"));
        ShadowLooper.idleMainLooper();
        assertFalse(panel.addFileButton.isEnabled());
        panel.toolSpinner.setSelection(panel.toolIds.indexOf("doc-encrypt"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, panel.passwordInput.getVisibility());
        assertEquals(View.GONE, panel.modeSpinner.getVisibility());

        // The top bar's 菜单 opens the tool list, but not while a job runs.
        Object list = ReflectionHelpers.getField(panel.toolSpinner, "mPopup");
        // While busy, the menu click must leave the spinner's internal popup closed; once idle,
        // the same click opens it.
        panel.setBusy(true);
        new MultiClickListener(activity, 0).onClick(null);
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(list, "isShowing"));
        panel.setBusy(false);
        new MultiClickListener(activity, 0).onClick(null);
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(list, "isShowing"));
    }

    @Test
    public void addRemoveFilesAndAnalyseZipStructure() throws Exception {
        File first = zip("a.txt", "docs/b.pdf");
        pick(first);
        assertEquals(1, panel.pendingFiles.size());
        assertEquals(first.getName(), panel.pendingNames.get(0));
        awaitAnalysis();
        String report = panel.structureText.getText().toString();
        assertTrue(report, report.startsWith("文件结构分析（本机只读）"));
        assertTrue(panel.startButton.isEnabled());

        pick(zip("c.txt"));
        // Outside doc-merge a second pick must not grow the list past one file.
        assertEquals("one file at a time outside doc-merge", 1, panel.pendingFiles.size());
        panel.toolSpinner.setSelection(panel.toolIds.indexOf("doc-merge"));
        ShadowLooper.idleMainLooper();
        pick(first, zip("d.txt"));
        pick(first);
        // With doc-merge selected, several files may be pending together; the count after the
        // multi-pick and the repeated first file must be three.
        assertEquals(3, panel.pendingFiles.size());

        // Rows in fileListLayout match pendingFiles by index; a row's second child removes its
        // file, so list and layout both drop to two.
        LinearLayout row = (LinearLayout) panel.fileListLayout.getChildAt(1);
        ((Button) row.getChildAt(1)).performClick();
        assertEquals(2, panel.pendingFiles.size());
        assertEquals(2, panel.fileListLayout.getChildCount());
    }

    @Test
    public void startStopsAtLicenceCheck() throws Exception {
        pick(zip("a.txt"));
        awaitAnalysis();
        panel.startButton.performClick();
        ShadowLooper.idleMainLooper();
        // Start only shows the 授权码 dialog here: no worker is created and the panel stays idle.
        assertFalse(panel.busy);
        assertNull(panel.worker);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("授权码", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void savingResultWritesChosenDocument() throws Exception {
        File output = File.createTempFile("out", ".pdf");
        Files.write(output.toPath(), "result bytes".getBytes("UTF-8"));
        // The result is injected directly, so the test needs no compression run; setBusy(false)
        // puts the buttons in their idle state before the save click.
        panel.result = new CompressResult(output, "结果.pdf", "application/pdf", "已压缩");
        panel.setBusy(false);
        panel.saveButton.performClick();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("结果.pdf", create.getStringExtra(Intent.EXTRA_TITLE));
        File target = File.createTempFile("saved", ".pdf");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // Saving copies on a background thread, and the panel is busy with cancel hidden until the
        // copy ends.
        assertTrue(panel.busy);
        assertEquals("cancel cannot stop a save", View.GONE, panel.cancelButton.getVisibility());
        // Waits up to 200 polls of 20 ms for the copy to finish.
        for (int i = 0; i < 200 && panel.busy; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(panel.busy);
        assertEquals("result bytes", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
        // The save appends its own line to the result's message.
        assertEquals("已压缩\n已保存到所选位置。", panel.statusText.getText().toString());
    }

    @Test
    public void splitScreenAndDarkModeKeepTheActivityAndItsJob() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity shown = controller.get();
        Configuration changed = new Configuration(shown.getResources().getConfiguration());
        changed.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        // Raising smallestScreenWidthDp together with night mode imitates a split-screen resize;
        // the instance must survive rather than be recreated.
        changed.smallestScreenWidthDp += 100;
        controller.configurationChange(changed);
        assertFalse("destroying the activity cancels a running local job", shown.isDestroyed());
    }

    @Test
    public void foregroundServiceStartCancelStop() throws Exception {
        Thread task = new Thread(() -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException cancelled) {
                Thread.currentThread().interrupt();
            }
        });
        // startTask only records the task and asks for the service; the thread is started
        // separately by the test.
        LocalProcessingService.startTask(activity, task);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(LocalProcessingService.class.getName(), started.getComponent().getClassName());
        task.start();
        // Creating the service from the recorded intent must post a foreground notification.
        ServiceController<LocalProcessingService> controller = Robolectric.buildService(LocalProcessingService.class, started).create();
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        // A "cancel" command interrupts the task; its sleep throws, the thread ends, and the
        // two-second join returns.
        controller.withIntent(new Intent("cancel")).startCommand(0, 1);
        task.join(2000);
        assertFalse(task.isAlive());
        try {
            // Once the earlier task has finished, a new startTask must not throw
            // IllegalStateException.
            LocalProcessingService.startTask(activity, new Thread());
        } catch (IllegalStateException unexpected) {
            throw new AssertionError("a finished task does not block the next one");
        }
        // stopTask with the old thread must leave the newer task registered as current.
        LocalProcessingService.stopTask(activity, task);
        assertNotNull("an older task cannot stop the newer one", LocalProcessingService.currentTask);
    }
}
