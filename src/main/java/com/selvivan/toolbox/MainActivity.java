/*
 * The app's only screen. A top bar (title, the 本机运行 switch, menu, downloads and the top-right
 * menu) sits above one content area that shows either the toolbox web page in a WebView or the
 * local tool panel. The WebView gets the app's clients, the shell script and a native message
 * port; activity results come back here by request code: 10 file chooser, 11 exported blob, 41
 * install permission, 51 local files picked, 52 local result saved.
 */
package com.selvivan.toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public final class MainActivity extends Activity {
    /**
     * The same dark color fills the offline panel, so switching panels shows no flash.
     */
    public static final int BACKGROUND_COLOR = Color.rgb(15, 17, 22);
    /**
     * Loaded at start and every time local mode is switched off.
     */
    public static final String ENTRY_URL = "https://toolbox.example/app?desktop=1";

    public LinearLayout rootLayout;
    public Switch localSwitch;
    public ProgressBar progressBar;
    public WebView webView;
    public LinearLayout offlinePanel;
    public LocalToolPanel localToolPanel;
    public UpdateManager updateManager;
    /**
     * This app's end of the current page channel. It is closed before a new channel opens, on
     * entering local mode and in onDestroy.
     */
    public WebMessagePort nativePort;
    /**
     * Answered exactly once in result 10 and then cleared, since the chooser callback accepts one
     * reply.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    /** Bytes of a page export waiting for the create-document screen, and their MIME type. */
    public byte[] pendingSaveData;
    public String pendingSaveMimeType;
    /** True while the local panel is shown instead of the web page. */
    public boolean localMode;
    /** Set while the code itself moves the switch, so its listener ignores the change. */
    public boolean switchSyncing;
    /** Set by a main-frame load error; the shell script is not injected into that page. */
    public boolean mainFrameError;
    /** Set once the stored token was handed to the page, cleared by a new activation. */
    public boolean tokenSentToPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Building a WebView throws when the system WebView is missing or disabled. onCreate then
        // only shows the dialog and returns, which leaves webView and localToolPanel null;
        // onDestroy checks both for null.
        try {
            webView = new WebView(this);
        } catch (Exception noWebView) {
            // 系统 WebView 不可用：说明原因，可打开其设置页，然后退出
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("无法打开压缩工坊")
                    .setMessage("系统 WebView 组件不可用，请在系统设置或应用商店中启用或更新 Android System WebView 后重试。")
                    .setPositiveButton("退出", new DialogButtonListener(this, 0))
                    .setOnCancelListener(new CancelFinishListener(this));
            PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
            if (webViewPackage != null) {
                builder.setNeutralButton("打开 WebView 设置", new DialogClickListener(this, webViewPackage, 1));
            }
            builder.show();
            return;
        }
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(BACKGROUND_COLOR);

        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("压缩工坊");
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setSingleLine(true);
        title.setPadding(dp(12), 0, dp(8), 0);
        // Width 0 with weight 1 gives the title whatever space is left, so the switch and buttons
        // keep their natural sizes.
        topBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        localSwitch = new Switch(this);
        localSwitch.setText("本机运行");
        localSwitch.setTextColor(Color.WHITE);
        topBar.addView(localSwitch);
        // The number passed is the MultiClickListener action: 0 menu, 1 downloads, 2 more. The
        // retry button uses 3.
        addBarButton(topBar, "菜单", 0);
        addBarButton(topBar, "下载", 1);
        addBarButton(topBar, "更多", 2);
        rootLayout.addView(topBar);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // The bar is 3 dp tall and uses a 0–100 scale, matching page load percentages.
        rootLayout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        FrameLayout content = new FrameLayout(this);
        content.addView(webView);
        // The saved state goes to the panel, so the choices stored in onSaveInstanceState can come
        // back. The panel stays hidden until local mode.
        localToolPanel = new LocalToolPanel(this, savedInstanceState);
        localToolPanel.scrollView.setVisibility(View.GONE);
        content.addView(localToolPanel.scrollView);
        offlinePanel = new LinearLayout(this);
        offlinePanel.setOrientation(LinearLayout.VERTICAL);
        offlinePanel.setGravity(Gravity.CENTER);
        offlinePanel.setBackgroundColor(BACKGROUND_COLOR);
        TextView offlineText = new TextView(this);
        offlineText.setText("无法连接在线服务，请检查网络后重试；也可打开“本机运行”离线处理文件。");
        offlineText.setTextColor(Color.WHITE);
        offlineText.setGravity(Gravity.CENTER);
        offlineText.setPadding(dp(24), dp(24), dp(24), dp(24));
        offlinePanel.addView(offlineText);
        Button retry = new Button(this);
        retry.setText("重试");
        retry.setOnClickListener(new MultiClickListener(this, 3));
        offlinePanel.addView(retry);
        offlinePanel.setVisibility(View.GONE);
        // The three views share one FrameLayout cell, and their visibility decides which one is
        // seen.
        content.addView(offlinePanel);
        rootLayout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(rootLayout);
        // On API 30 and up the window no longer fits system windows, so InsetsPaddingListener pads
        // the root for the bars instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.disableFitsSystemWindows(getWindow());
            rootLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
        }
        // On API 33 and up, back gestures go through the dispatcher callback; older versions reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCallbackHelper.registerBackCallback(getOnBackInvokedDispatcher(), new BackInvokedListener(this));
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new ShrinkWebViewClient(this));
        webView.setWebChromeClient(new ShrinkChromeClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));
        // The switch listener goes on after the clients are set, and before the first load.
        localSwitch.setOnCheckedChangeListener(new RunModeSwitchListener(this));
        webView.loadUrl(ENTRY_URL);

        updateManager = new UpdateManager(this);
        updateManager.checkForUpdate(false);
    }

    private void addBarButton(LinearLayout bar, String text, int action) {
        Button button = new Button(this);
        button.setText(text);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setOnClickListener(new MultiClickListener(this, action));
        bar.addView(button);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(12) = 33.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * True only for https with exactly the app's host, compared without regard to case.
     * Subdomains, other schemes and a null Uri all give false.
     */
    public static boolean isTrustedUrl(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && "toolbox.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * The generic binary type is passed as null, so guessFileName keeps the extension from the URL
     * or the header instead of deriving one from that type.
     */
    public static String resolveFileName(String url, String contentDisposition, String mimeType) {
        return sanitizeFileName(URLUtil.guessFileName(url, contentDisposition,
                "application/octet-stream".equals(mimeType) ? null : mimeType));
    }

    /** Replaces characters that a file name may not hold; an empty name becomes 下载文件. */
    public static String sanitizeFileName(String name) {
        // Backslash, slash, colon, *, ?, double quote, <, >, | and control characters 0x00–0x1F
        // each become an underscore, then the result is trimmed and cut to 120 chars; "a/b:c.pdf"
        // becomes "a_b_c.pdf".
        String clean = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_").trim();
        if (clean.length() > 120) clean = clean.substring(0, 120);
        return clean.isEmpty() ? "下载文件" : clean;
    }

    /**
     * Reads the bundled script as UTF-8. Any failure returns an empty string instead of throwing.
     */
    public static String readShellScript(MainActivity activity) {
        try (InputStream input = activity.getAssets().open("android-shell.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            CompressionTools.copyStream(input, output);
            return output.toString("UTF-8");
        } catch (Exception missing) {
            return "";
        }
    }

    /** Opens a message channel: this side gets WebMessageHandler, the page gets the other port. */
    public static void attachNativePort(MainActivity activity) {
        // Only one channel is live at a time; the previous port is closed before the new pair is
        // made.
        activity.closeNativePort();
        WebMessagePort[] ports = activity.webView.createWebMessageChannel();
        activity.nativePort = ports[0];
        ports[0].setWebMessageCallback(new WebMessageHandler(activity));
        // The target origin means only a page loaded from the app's https host receives ports[1].
        activity.webView.postWebMessage(new WebMessage("selvivan-native-port", new WebMessagePort[] {ports[1]}),
                Uri.parse("https://toolbox.example"));
    }

    public void closeNativePort() {
        if (nativePort != null) {
            nativePort.close();
            nativePort = null;
        }
    }

    /**
     * Removes the full-screen video view from the decor, shows the normal layout again and tells
     * WebView the view is hidden.
     */
    public void exitCustomView() {
        if (customView == null) return;
        ((FrameLayout) getWindow().getDecorView()).removeView(customView);
        customView = null;
        rootLayout.setVisibility(View.VISIBLE);
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    /**
     * Back is handled in this order: leave full-screen video, then confirm exit in local mode,
     * else ask the page's shell script. The script's boolean result goes to JsResultCallback.
     */
    public void handleBack() {
        if (customView != null) {
            exitCustomView();
        } else if (localMode) {
            new AlertDialog.Builder(this)
                    .setMessage("退出压缩工坊？正在进行的本机任务会被取消。")
                    .setNegativeButton("继续使用", null)
                    .setPositiveButton("退出", new DialogButtonListener(this, 3))
                    .show();
        } else {
            webView.evaluateJavascript("Boolean(window.SelviVanAndroidShell&&window.SelviVanAndroidShell.handleBack())",
                    new JsResultCallback(this, 2));
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    public void setLocalMode(boolean local) {
        localMode = local;
        // switchSyncing brackets setChecked so RunModeSwitchListener ignores this programmatic
        // change.
        switchSyncing = true;
        localSwitch.setChecked(local);
        switchSyncing = false;
        webView.setVisibility(local ? View.GONE : View.VISIBLE);
        localToolPanel.scrollView.setVisibility(local ? View.VISIBLE : View.GONE);
        offlinePanel.setVisibility(View.GONE);
        if (local) {
            progressBar.setVisibility(View.GONE);
            // Entering local mode drops the page channel and blanks the WebView. Leaving it
            // reloads the entry page from scratch, so earlier page state is not kept.
            closeNativePort();
            webView.loadUrl("about:blank");
        } else {
            webView.loadUrl(ENTRY_URL);
        }
    }

    /** args: url, user agent, content disposition, MIME type. */
    public void requestDownload(String[] args) {
        // Any failure here, such as a bad URI or a missing service, falls through to the dialog
        // that offers the link to a browser.
        try {
            String fileName = resolveFileName(args[0], args[2], args[3]);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(args[0]))
                    .setMimeType(args[3])
                    .setTitle(fileName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            // The WebView's user agent and the cookies for this URL are copied so the download
            // request carries the same session as the page.
            if (args[1] != null) request.addRequestHeader("User-Agent", args[1]);
            String cookies = CookieManager.getInstance().getCookie(args[0]);
            if (cookies != null) request.addRequestHeader("Cookie", cookies);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            showToast("正在下载：" + fileName);
        } catch (Exception error) {
            new AlertDialog.Builder(this)
                    .setMessage("无法开始下载，可在浏览器中打开链接下载。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("在浏览器打开", new DialogClickListener(this, args, 2))
                    .show();
        }
    }

    public void openExternalLink(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException noApp) {
            showToast("未找到可以打开此链接的应用");
        }
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * A multiple selection arrives as ClipData, a single one as getData. Null data gives an empty
     * list.
     */
    private static ArrayList<Uri> pickedUris(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (data == null) return uris;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /**
     * Asks the provider for its display name. A failed query or a missing row falls back to the
     * last path segment, then to 文件.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null ? "文件" : last;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean ok = resultCode == RESULT_OK;
        // Set only for a successful result that carries data.
        Uri target = ok && data != null ? data.getData() : null;
        switch (requestCode) {
            case 10:
                // A cancelled or empty pick reports null, which the WebView treats as no file
                // chosen.
                if (filePathCallback != null) {
                    ArrayList<Uri> picked = ok ? pickedUris(data) : new ArrayList<>();
                    filePathCallback.onReceiveValue(picked.isEmpty() ? null : picked.toArray(new Uri[0]));
                    filePathCallback = null;
                }
                return;
            case 11:
                // The write runs on its own thread. The pending bytes are dropped whether or not a
                // target was chosen.
                if (target != null && pendingSaveData != null) {
                    new Thread(new UriWriteTask(this, target, pendingSaveData), "selvivan-save").start();
                }
                pendingSaveData = null;
                return;
            case 41:
                // Returning from the install-permission screen retries the install.
                if (updateManager != null) updateManager.installUpdate();
                return;
            case 51:
                LocalToolPanel panel = localToolPanel;
                ArrayList<Uri> picked = ok ? pickedUris(data) : new ArrayList<>();
                // Nothing is added when the pick is empty or a local job is running.
                if (picked.isEmpty() || panel.busy) return;
                // 只有 PDF 合并可分次添加多个文件，其他工具每次一个
                if (!panel.selectedToolId().equals("doc-merge")) {
                    panel.pendingFiles.clear();
                    panel.pendingNames.clear();
                    // Other tools keep only the first pick; with 3 URIs, subList(1, 3) is cleared
                    // and 1 remains.
                    picked.subList(1, picked.size()).clear();
                }
                for (Uri uri : picked) {
                    panel.pendingFiles.add(uri);
                    panel.pendingNames.add(displayName(uri));
                }
                panel.refreshFileList();
                panel.updateHint();
                return;
            case 52:
                // The panel is marked busy before the save thread starts, so no new job begins
                // while the result is being written.
                if (target != null && localToolPanel.result != null) {
                    localToolPanel.setBusy(true);
                    // Cancel stops only a job's worker, not the save.
                    localToolPanel.cancelButton.setVisibility(View.GONE);
                    new Thread(new UriWriteTask(localToolPanel, localToolPanel.result, target), "selvivan-save").start();
                }
                return;
            default:
        }
    }

    /** The update installer reports here; a confirmation screen is started for the user. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Other intents are ignored. A missing status counts as failure.
        if (!UpdateManager.INSTALL_STATUS.equals(intent.getAction())) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The installer needs the user's consent, so its confirmation intent is started. Success
        // shows nothing.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) startActivity(confirm);
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            showToast("安装更新失败：" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LocalToolPanel panel = localToolPanel;
        if (panel == null) return;
        outState.putString("localTool", panel.selectedToolId());
        // Spinner positions are stored, not values, so they only mean the same thing if the lists
        // keep their order.
        outState.putInt("localMode", panel.modeSpinner.getSelectedItemPosition());
        outState.putString("localTarget", panel.targetSizeInput.getText().toString());
        outState.putInt("localResolution", panel.resolutionSpinner.getSelectedItemPosition());
        outState.putInt("localFps", panel.fpsSpinner.getSelectedItemPosition());
    }

    @Override
    protected void onDestroy() {
        LocalToolPanel panel = localToolPanel;
        if (panel != null) {
            // The flag is set before the worker is interrupted. A running worker's folder is
            // deleted on a separate thread (UpdateRunnable, action 6) so the UI thread does not
            // wait; an idle one's folder is deleted at once.
            panel.activityDestroyed = true;
            if (panel.worker != null) {
                panel.worker.interrupt();
                new Thread(new UpdateRunnable(panel, panel.jobDir, 6), "selvivan-cleanup").start();
            } else {
                LocalToolPanel.deleteRecursively(panel.jobDir);
            }
        }
        // The port is closed before the WebView that owns the channel is destroyed.
        closeNativePort();
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
