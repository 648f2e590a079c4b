/*
 * Builds the scrollable "本机处理" panel in code and keeps its controls consistent with the chosen
 * tool, the pending file list and the busy state. The constructor reads the tool list from the
 * local-tools.json asset, puts the built-in archive tool first and restores saved choices;
 * updateHint and updateModeVisibility then decide which buttons are enabled and which inputs are
 * shown. refreshFileList rebuilds the file rows and starts a fresh background structure analysis
 * only when the list really changed, tagging it with a generation number. setBusy locks the inputs
 * during a task and re-runs both refresh paths.
 */
package com.selvivan.toolbox;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tool panel for processing files locally on the phone; files are not uploaded. */
public final class LocalToolPanel {

    /**
     * UI views are created once in the constructor and kept as fields so the update methods can
     * toggle their visibility and enabled state later.
     */
    public final MainActivity activity;
    public final ScrollView scrollView;
    public final LinearLayout contentLayout;
    public final Spinner toolSpinner;
    public final TextView hintText;
    public final Spinner modeSpinner;
    public final TextView targetSizeLabel;
    public final EditText targetSizeInput;
    public final EditText passwordInput;
    public final TextView resolutionLabel;
    public final Spinner resolutionSpinner;
    public final TextView fpsLabel;
    public final Spinner fpsSpinner;
    public final Button addFileButton;
    public final LinearLayout fileListLayout;
    public final TextView structureText;
    public final Button startButton;
    public final Button cancelButton;
    public final TextView statusText;
    public final Button saveButton;
    public final TextView descriptionText;
    /**
     * Parallel to the tool spinner's entries, so a spinner position is also an index into this
     * list.
     */
    public final ArrayList<String> toolIds = new ArrayList<>();
    /**
     * Kept index-aligned with pendingNames; the file rows are numbered from pendingNames and
     * removal is by index.
     */
    public final ArrayList<Uri> pendingFiles = new ArrayList<>();
    public final ArrayList<String> pendingNames = new ArrayList<>();

    /**
     * While true, inputs and remove buttons are disabled and the start and add buttons stay off.
     */
    public boolean busy;
    /**
     * generation is bumped whenever the file list changes, and each analysis and timeout task is
     * handed the value current at its start; volatile makes the latest value visible to other
     * threads. lastKey starts empty, so the first refreshFileList always counts as a change, even
     * with no files, because the key is then "[][]".
     */
    public boolean analyzing; public volatile int generation; public Thread analysisThread; public String lastKey = "";
    public Thread worker;
    public File jobDir;
    public CompressResult result;
    public boolean activityDestroyed;

    /**
     * Depth-first delete: children are removed before their directory, since a non-empty directory
     * cannot be deleted. A null listFiles result skips the children, and delete failures are
     * ignored.
     */
    public static void deleteRecursively(File file) {
        if (file == null) return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) deleteRecursively(child);
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /**
     * Views are added to contentLayout in creation order, which fixes their on-screen order top to
     * bottom.
     */
    public LocalToolPanel(MainActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(MainActivity.BACKGROUND_COLOR);
        contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        contentLayout.setPadding(padding, padding, padding, padding);
        scrollView.addView(contentLayout);

        addLabel(22, "本机处理"); addLabel(14, "文件不上传。关闭顶部开关可继续使用原有在线流程。");
        addButton("授权码", new MainActionTask(activity, 0));
        toolSpinner = new Spinner(activity); toolSpinner.setContentDescription("本机工具"); ArrayList<String> names = new ArrayList<>();
        int defaultIndex = 0;
        // Any missing key or malformed JSON aborts construction with IllegalStateException.
        // defaultIndex records where doc-compress sits in the asset's order.
        try { JSONArray arr = new JSONArray(readLocalToolsJson()); for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.getJSONObject(i); String id = o.getString("id"); toolIds.add(id); names.add(o.getString("name") + (CompressionTools.isSupportedOperation(id) ? " · 本机可用" : " · 尚未支持本机")); if (id.equals("doc-compress")) defaultIndex = i; } }
        catch (Exception error) { throw new IllegalStateException("工具配置读取失败", error); }
        // The archive tool is inserted at index 0 of both lists so names and ids stay aligned.
        toolIds.add(0, "archive-compress"); names.add(0, "压缩包整包压缩 · 本机可用");
        toolSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names)); contentLayout.addView(toolSpinner);
        // The +1 accounts for the inserted archive entry; if doc-compress is the asset's third
        // item (i = 2), it now sits at position 3.
        toolSpinner.setSelection(defaultIndex + 1);
        hintText = addLabel(14, "");
        modeSpinner = new Spinner(activity); modeSpinner.setContentDescription("本机压缩模式"); modeSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"清晰优先", "目标大小（优先保清晰）"})); contentLayout.addView(modeSpinner);
        targetSizeLabel = addLabel(14, "目标大小（MiB）");
        targetSizeInput = new EditText(activity); targetSizeInput.setContentDescription("本机目标大小"); targetSizeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        targetSizeInput.setText("10"); targetSizeInput.setTextColor(Color.WHITE); contentLayout.addView(targetSizeInput);

        passwordInput = new EditText(activity);
        passwordInput.setContentDescription("PDF 密码");
        passwordInput.setHint("请输入 PDF 密码");
        passwordInput.setTextColor(Color.WHITE);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        contentLayout.addView(passwordInput);
        resolutionLabel = addLabel(14, "视频分辨率上限");
        resolutionSpinner = new Spinner(activity); resolutionSpinner.setContentDescription("本机视频分辨率"); resolutionSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"保持原分辨率", "1080P（短边1080）", "720P（短边720）", "480P（短边480）"})); contentLayout.addView(resolutionSpinner);
        fpsLabel = addLabel(14, "视频帧率上限");
        fpsSpinner = new Spinner(activity); fpsSpinner.setContentDescription("本机视频帧率"); fpsSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"保留原帧率", "30帧/秒", "25帧/秒"})); contentLayout.addView(fpsSpinner);
        addFileButton = addButton("添加文件", new ActionTask(this, 4));
        fileListLayout = new LinearLayout(activity); fileListLayout.setOrientation(LinearLayout.VERTICAL); contentLayout.addView(fileListLayout);structureText = addLabel(13, ""); structureText.setContentDescription("文件结构分析"); structureText.setVisibility(View.GONE);
        startButton = addButton("开始本机处理", new ActionTask(this, 0)); cancelButton = addButton("取消任务", new ActionTask(this, 5)); cancelButton.setVisibility(View.GONE);
        statusText = addLabel(15, ""); statusText.setContentDescription("本机处理状态"); saveButton = addButton("保存结果", new ActionTask(this, 6)); saveButton.setEnabled(false);
        descriptionText = addLabel(13, "本机文档压缩保留文字、矢量及页面结构，不把整页转成图片。PDF 暂只优化普通 JPEG 图片；透明层、文字掩膜和特殊图片保持原样。Office 仅优化 JPEG 和 ZIP 封装，保留动画、音视频和其他资源。目标模式可将过高分辨率的 PDF JPEG 图片降到最低200 DPI，质量下限为85；不保证所有文件都能压到指定大小。图片暂支持静态 JPG/PNG，合并和加解密暂支持 PDF。");

        // Listeners are attached only after the defaults are set.
        toolSpinner.setOnItemSelectedListener(new SpinnerListener(this, 0));
        modeSpinner.setOnItemSelectedListener(new SpinnerListener(this, 1));
        if (savedInstanceState != null) {
            // The tool is restored by id rather than by position, so a reordered asset still
            // selects the same tool; an unknown id gives -1 and the default selection stays.
            int restored = toolIds.indexOf(savedInstanceState.getString("localTool", "doc-compress"));
            if (restored >= 0) toolSpinner.setSelection(restored);
            modeSpinner.setSelection(savedInstanceState.getInt("localMode", 0));
            targetSizeInput.setText(savedInstanceState.getString("localTarget", "10"));
            resolutionSpinner.setSelection(savedInstanceState.getInt("localResolution", 0));
            fpsSpinner.setSelection(savedInstanceState.getInt("localFps", 0));
        }
        // Brings button states and input visibility in line with the defaults or restored
        // selections.
        updateHint();
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8; try-with-resources closes both
     * streams even when copying fails.
     */
    public final String readLocalToolsJson() throws IOException {
        try (InputStream input = activity.getAssets().open("local-tools.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            CompressionTools.copyStream(input, output);
            return output.toString("UTF-8");
        }
    }

    public final void refreshFileList() {
        // The key combines both lists' string forms, so any add, remove or reorder of files or
        // names changes it.
        String key = pendingFiles.toString() + pendingNames.toString();
        if (!key.equals(lastKey)) {
            // Interrupting the old thread and bumping generation happen before a new analysis
            // starts, so only the newest run carries the current generation.
            lastKey = key; generation++; if (analysisThread != null) analysisThread.interrupt();
            if (structureText != null) {
                if (pendingFiles.isEmpty()) {
                    analyzing = false;
                    structureText.setText(""); structureText.setVisibility(View.GONE);
                } else {
                    // The analysis gets copies of both lists, so later edits on the UI thread do
                    // not change what it reads.
                    ArrayList<Uri> files = new ArrayList<>(pendingFiles); ArrayList<String> names = new ArrayList<>(pendingNames); int current = generation; analyzing = true; structureText.setVisibility(View.VISIBLE); structureText.setText("文件结构分析\n正在本机读取，不会上传…");
                    analysisThread = new Thread(new StructureScan(this, files, current, names), "selvivan-local-structure"); analysisThread.start();
                    // Schedules StateUpdate action 0 45 seconds later with the same generation
                    // number.
                    scrollView.postDelayed(new StateUpdate(this, current, 0), 45000);
                }
            }
        }
        // The rows are rebuilt on every call, even when the key is unchanged, so the remove
        // buttons pick up the current busy state.
        fileListLayout.removeAllViews();
        for (int i = 0; i < pendingNames.size(); i++) {
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            TextView text = new TextView(activity); text.setText((i + 1) + ". " + pendingNames.get(i)); text.setTextColor(Color.WHITE);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Each listener gets its row index, which matches the position in pendingFiles and
            // pendingNames at the time the row was built.
            Button remove = new Button(activity); remove.setText("移除"); remove.setEnabled(!busy); remove.setOnClickListener(new ItemRemoveListener(this, i));
            row.addView(remove); fileListLayout.addView(row);
        }
    }

    public final void setBusy(boolean value) {
        busy = value; toolSpinner.setEnabled(!value); modeSpinner.setEnabled(!value); targetSizeInput.setEnabled(!value); passwordInput.setEnabled(!value); resolutionSpinner.setEnabled(!value); fpsSpinner.setEnabled(!value);
        // Save needs both an idle panel and a result. refreshFileList and updateHint then
        // re-evaluate the remove, add and start buttons against the new busy value.
        cancelButton.setVisibility(value ? View.VISIBLE : View.GONE); saveButton.setEnabled(!value && result != null); refreshFileList(); updateHint();
    }

    public final TextView addLabel(int size, String value) {
        TextView text = new TextView(activity); text.setText(value); text.setTextColor(Color.rgb(220, 228, 245)); text.setTextSize(size);
        text.setPadding(0, dp(8), 0, dp(8)); contentLayout.addView(text); return text;
    }

    public final Button addButton(String text, Runnable action) {
        // The Runnable is wrapped in MultiClickListener; the returned button lets callers
        // toggle it later.
        Button button = new Button(activity); button.setText(text); button.setOnClickListener(new MultiClickListener(action, 4)); contentLayout.addView(button); return button;
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest integer; at density
     * 2.75, dp(16) gives 44.
     */
    public final int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    public final void runOnUiThread(Runnable action) {
        // The action is wrapped in UpdateRunnable with this panel before being posted to the
        // activity's UI thread.
        activity.runOnUiThread(new UpdateRunnable(this, action, 4));
    }

    public final String selectedToolId() {
        return toolIds.get(toolSpinner.getSelectedItemPosition());
    }

    public final void updateHint() {
        // Unsupported tools only get a notice; the add and start buttons are then disabled.
        boolean supported = CompressionTools.isSupportedOperation(selectedToolId());
        // Ids are checked in order, and the final branch covers every other supported id.
        String hint = !supported
                ? "该工具尚未接入手机引擎。请关闭“本机运行”使用现有在线流程；这里不会自动上传。"
                : selectedToolId().equals("archive-compress")
                ? "ZIP整包目标大小：自动解包、按文件类型压缩、最多三轮容量校正并打包核验。支持嵌套ZIP最多4层/合计200条目/解压8 GiB；保留目录和其他文件。未达标如实显示。"
                : selectedToolId().equals("video-compress")
                ? "手机本机编码，输出 H.264 / MP4，保留一条原 AAC 音轨；无音轨视频保持无音轨。支持目标大小、分辨率和帧率上限，ZIP请选择“压缩包整包压缩”；不支持 HDR / 多音轨。"
                : selectedToolId().equals("doc-merge")
                ? "添加两个或以上 PDF，按下方列表顺序合并；可分次添加。PPT 合并请使用在线处理。"
                : selectedToolId().equals("image-compress")
                ? "静态 JPG / PNG，每次一个。保留像素尺寸和透明通道，不降低分辨率。"
                : selectedToolId().equals("doc-compress")
                ? "支持 PDF / PPTX / DOCX / XLSX，每次一个。优先保留清晰度。"
                : "仅支持 PDF，每次一个；解除密码需要知道原密码。";
        hintText.setText(hint);
        addFileButton.setEnabled(supported && !busy);
        // Start also waits for the structure analysis to finish and needs at least one file.
        startButton.setEnabled(supported && !busy && !analyzing && !pendingFiles.isEmpty());
        updateModeVisibility();
    }

    public final void updateModeVisibility() {
        // The suffix match covers every "...compress" id, including archive-compress,
        // video-compress and image-compress.
        boolean compress = selectedToolId().endsWith("compress");
        // Target size is only offered for compress tools in "target size" mode
        boolean targetMode = compress && modeSpinner.getSelectedItemPosition() == 1;
        modeSpinner.setVisibility(compress ? View.VISIBLE : View.GONE);
        targetSizeInput.setVisibility(targetMode ? View.VISIBLE : View.GONE);
        targetSizeLabel.setVisibility(targetMode ? View.VISIBLE : View.GONE);
        // Images use KiB and every other compress tool uses MiB, so the number in targetSizeInput
        // is read in the unit shown here.
        targetSizeLabel.setText(selectedToolId().equals("image-compress") ? "目标大小（KiB）" : "目标大小（MiB）");
        // The archive tool also shows video limits, presumably because it recompresses videos
        // found inside the archive; the long document description is hidden for both of these
        // tools.
        boolean videoOptions = selectedToolId().equals("video-compress") || selectedToolId().equals("archive-compress");
        resolutionLabel.setVisibility(videoOptions ? View.VISIBLE : View.GONE);
        resolutionSpinner.setVisibility(videoOptions ? View.VISIBLE : View.GONE);
        fpsLabel.setVisibility(videoOptions ? View.VISIBLE : View.GONE);
        fpsSpinner.setVisibility(videoOptions ? View.VISIBLE : View.GONE);
        descriptionText.setVisibility(videoOptions ? View.GONE : View.VISIBLE);
        // The password field appears only for the PDF encrypt and decrypt tools.
        passwordInput.setVisibility(selectedToolId().equals("doc-encrypt") || selectedToolId().equals("doc-decrypt") ? View.VISIBLE : View.GONE);
    }

}
