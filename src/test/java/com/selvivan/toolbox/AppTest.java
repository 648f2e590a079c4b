/*
 * Robolectric tests that build a fresh MainActivity before each case and drive it through its
 * helper classes: the web view client's navigation, error and page-finished hooks, the message
 * port handler, the chooser and download listener, the menu listener, back handling, the run-mode
 * switch and the licence dialog. Outcomes are read mostly from Robolectric shadows, such as the
 * last loaded URL or evaluated script, started activities, queued downloads, toasts and the latest
 * alert dialog. Answers the page would send back are supplied by constructing JsResultCallback by
 * hand with the expected value.
 */
package com.selvivan.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The app as MainActivity joins it: the online shell, the run-mode switch and the local panel. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Rebuilt by start before every test, so mode, dialogs and pending callbacks never carry over
     * between cases.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through creation and resume, so the top bar exists and the
        // entry page has been requested before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Minimal request for calling the client directly: only the URL, the main-frame flag and the
     * gesture flag vary, the method is always GET with no headers, and it is never a redirect.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Null until the activity has evaluated any script, which the error-page test relies on.
     */
    private String lastJs() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /**
     * Consumes one intent from the shadow's queue per call, so null means nothing further was
     * started.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Launch state: the switch carries its label and is unchecked, the web view is visible, the
     * local panel's scroll view is gone, and the entry page is loaded with the desktop=1 query.
     */
    @Test
    public void startShowsTopBarAndRequestsEntryPage() {
        assertEquals("本机运行", activity.localSwitch.getText().toString());
        assertFalse(activity.localSwitch.isChecked());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.localToolPanel.scrollView.getVisibility());
        assertEquals("https://toolbox.example/app?desktop=1", shadowOf(activity.webView).getLastLoadedUrl());
    }

    /**
     * Walks the client's decisions in order. In-app main-frame URLs and any subframe load return
     * false and stay in the web view. Attachment links are queued with DownloadManager, blob URLs
     * go to the page's saveBlob script, and foreign main-frame URLs are always overridden but open
     * another app only with a user gesture and an http(s) scheme. Local mode then overrides
     * main-frame loads and answers subresources itself.
     */
    @Test
    public void navigationRules() {
        ShrinkWebViewClient client = new ShrinkWebViewClient(activity);
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://toolbox.example/app/x", true, false)));
        assertFalse("subframes load", client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/", false, false)));

        // The query decodes to attachment; filename="…pdf", with %3B%20 giving "; " and %22 the
        // quotes, so the queued title is the decoded name inside the quotes, space and CJK
        // characters included, and the MIME type is application/pdf.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView,
                request("https://toolbox.example/f?response-content-disposition=attachment%3B%20filename%3D%22%E6%9C%88%E6%8A%A5%202026.pdf%22", true, false)));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest queued = shadowOf(downloads.getRequest(0));
        assertEquals("月报 2026.pdf", queued.getTitle().toString());
        assertEquals("application/pdf", queued.getMimeType().toString());

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("blob:https://toolbox.example/1", true, false)));
        // The blob URL reaches the script JSON-escaped, which is why its slashes appear as \/ in
        // the expected text.
        assertTrue(lastJs().contains("saveBlob(\"blob:https:\\/\\/toolbox.example\\/1\""));

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/", true, false)));
        assertNull("no gesture, no external app", nextStarted());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/", true, true)));
        assertEquals(Uri.parse("https://other.example/"), nextStarted().getData());
        // An ftp link is refused even with a gesture: true keeps the web view from loading it, yet
        // no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("ftp://other.example/", true, true)));
        assertNull(nextStarted());

        // A non-null intercept result means the client serves the subresource itself; about:blank
        // returns null and loads normally.
        activity.setLocalMode(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://toolbox.example/app", true, true)));
        assertTrue(client.shouldInterceptRequest(activity.webView, request("https://toolbox.example/a.js", false, false)) != null);
        assertNull(client.shouldInterceptRequest(activity.webView, request("about:blank", true, false)));
    }

    /**
     * Only main-frame errors show the offline panel, so the failed image request leaves it hidden.
     * A page finishing after the error gets no shell script.
     */
    @Test
    public void mainFrameErrorShowsOfflinePanelAndRetryReloads() {
        ShrinkWebViewClient client = new ShrinkWebViewClient(activity);
        client.onReceivedError(activity.webView, request("https://toolbox.example/a.png", false, false), null);
        assertEquals(View.GONE, activity.offlinePanel.getVisibility());
        client.onReceivedError(activity.webView, request("https://toolbox.example/app", true, false), null);
        assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());
        client.onPageFinished(activity.webView, "https://toolbox.example/app");
        assertNull("no shell in an error page", lastJs());

        // Loading about:blank first shows that the retry button, child 1 of the panel, hides the
        // panel and reloads the entry page rather than the last URL.
        activity.webView.loadUrl("about:blank");
        activity.offlinePanel.getChildAt(1).performClick();
        assertEquals(View.GONE, activity.offlinePanel.getVisibility());
        assertEquals("https://toolbox.example/app?desktop=1", shadowOf(activity.webView).getLastLoadedUrl());
    }

    /**
     * Start precedes finish as in a real load. The finished page, even with the desktop query
     * added, receives exactly the script readShellScript returns, which defines
     * window.SelviVanAndroidShell.
     */
    @Test
    public void pageFinishedInjectsShellAndSyncsToken() {
        ShrinkWebViewClient client = new ShrinkWebViewClient(activity);
        client.onPageStarted(activity.webView, "https://toolbox.example/app", null);
        client.onPageFinished(activity.webView, "https://toolbox.example/app?desktop=1");
        assertEquals(MainActivity.readShellScript(activity), lastJs());
        assertTrue(lastJs().contains("window.SelviVanAndroidShell"));

        // A token JSON in the local-license-v1 preferences makes the next finished page copy its
        // webToken into localStorage as selvivanToken and set tokenSentToPage.
        activity.getSharedPreferences("local-license-v1", Context.MODE_PRIVATE).edit()
                .putString("token", "{\"webToken\":\"t-1\"}").commit();
        client.onPageFinished(activity.webView, "https://toolbox.example/app");
        assertTrue(lastJs().contains("const t=\"t-1\";") && lastJs().contains("localStorage.setItem('selvivanToken',t)"));
        assertTrue(activity.tokenSentToPage);
    }

    /**
     * Messages are JSON strings with a type field. copyText puts the text on the clipboard.
     * saveBlob opens ACTION_CREATE_DOCUMENT with the MIME parameters dropped and the slash in the
     * name turned into an underscore, keeps the decoded data pending, and writes it to the URI the
     * picker returns.
     */
    @Test
    public void nativePortCopiesTextAndSavesBlob() throws Exception {
        WebMessageHandler handler = new WebMessageHandler(activity);
        handler.onMessage(new FakePort(), new WebMessage("{\"type\":\"copyText\",\"text\":\"你好\"}"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("你好", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        handler.onMessage(new FakePort(), new WebMessage("{\"type\":\"saveBlob\",\"name\":\"a/b.txt\",\"mime\":\"text/plain;charset=utf-8\",\"data\":\"aGVsbG8=\"}"));
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("text/plain", create.getType());
        assertEquals("a_b.txt", create.getStringExtra(Intent.EXTRA_TITLE));

        File target = File.createTempFile("saved", ".txt");
        // RESULT_OK clears pendingSaveData at once, but the write is not assumed finished, so the
        // loop polls for up to about 2 s (100 × 20 ms) until the file is non-empty.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertNull(activity.pendingSaveData);
        for (int i = 0; i < 100 && target.length() == 0; i++) Thread.sleep(20);
        assertEquals("hello", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * No-op port: the handler only needs a port argument, and nothing posted back is checked.
     */
    static final class FakePort extends android.webkit.WebMessagePort {
        public void postMessage(WebMessage message) {}
        public void close() {}
        public void setWebMessageCallback(WebMessageCallback callback) {}
        public void setWebMessageCallback(WebMessageCallback callback, android.os.Handler handler) {}
    }

    /**
     * filePathCallback is cleared so the download runs with no chooser pending; a null disposition
     * still yields one queued request and a toast naming report.pdf from the URL path. The chooser
     * half starts a request with code 10, and the activity's result handling delivers the picked
     * URI to filePathCallback and then releases it.
     */
    @Test
    public void fileChooserAndDownload() {
        // One-element arrays let the lambda store the delivered URIs, since captured locals must
        // be effectively final.
        android.webkit.ValueCallback<Uri[]>[] answered = new android.webkit.ValueCallback[1];
        Uri[][] value = new Uri[1][];
        answered[0] = uris -> value[0] = uris;
        activity.filePathCallback = null;
        new DownloadStartListener(activity).onDownloadStart("https://toolbox.example/d/report.pdf", "UA", null, "application/pdf", 10);
        assertEquals(1, shadowOf((android.app.DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("report.pdf"));

        activity.filePathCallback = answered[0];
        Intent picked = new Intent().setData(Uri.parse("content://docs/1"));
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT), 10);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, picked);
        assertEquals(Uri.parse("content://docs/1"), value[0][0]);
        assertNull(activity.filePathCallback);
    }

    /**
     * The listener acts on the item title, so items added to a fresh PopupMenu reach each branch.
     * Opening in the browser starts a view of the entry page, and refreshing shows a dialog. The
     * about item puts the version in the dialog title, the licence item runs script touching
     * selvivanToken, and the update item leaves checking set because a check has begun.
     */
    @Test
    public void topRightMenuItems() {
        android.widget.PopupMenu menu = new android.widget.PopupMenu(activity, activity.webView);
        MenuItemClickListener listener = new MenuItemClickListener(activity);
        assertTrue(listener.onMenuItemClick(menu.getMenu().add("在浏览器打开")));
        assertEquals(Uri.parse("https://toolbox.example/app?desktop=1"), nextStarted().getData());
        listener.onMenuItemClick(menu.getMenu().add("刷新页面"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        listener.onMenuItemClick(menu.getMenu().add("关于应用"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("1.6.1"));
        listener.onMenuItemClick(menu.getMenu().add("授权码"));
        assertTrue(lastJs().contains("selvivanToken"));
        listener.onMenuItemClick(menu.getMenu().add("检查更新"));
        assertTrue(activity.updateManager.checking);
    }

    /**
     * Back works in layers. An open full-screen custom view is closed first, restoring rootLayout.
     * Otherwise the page is asked through handleBack(), and a false answer (callback code 2) goes
     * back one history entry. When the previous entry is the about:blank left by a local-mode
     * round trip, a false answer shows an exit dialog instead, and accepting it finishes the
     * activity.
     */
    @Test
    public void backClosesCustomViewThenAsksPageThenConfirmsExit() {
        View video = new View(activity);
        new ShrinkChromeClient(activity).onShowCustomView(video, () -> {});
        assertEquals(View.GONE, activity.rootLayout.getVisibility());
        new BackInvokedListener(activity).onBackInvoked();
        assertNull(activity.customView);
        assertEquals(View.VISIBLE, activity.rootLayout.getVisibility());

        activity.handleBack();
        assertTrue(lastJs().contains("handleBack()"));
        shadowOf(activity.webView).pushEntryToHistory("https://toolbox.example/app?desktop=1");
        shadowOf(activity.webView).pushEntryToHistory("https://toolbox.example/app/x");
        new JsResultCallback(activity, 2).onReceiveValue("false");
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        // After a switch to local mode and back, the page before is the about:blank local mode left.
        shadowOf(activity.webView).pushEntryToHistory("about:blank");
        shadowOf(activity.webView).pushEntryToHistory("https://toolbox.example/app?desktop=1");
        new JsResultCallback(activity, 2).onReceiveValue("false");
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work so the dialog's click has taken effect before isFinishing
        // is read.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /**
     * Checking the switch leaves the mode unchanged until the page answers. Answer true (code 3)
     * brings a dialog whose positive button enters local mode, shows the local panel and loads
     * about:blank. Unchecking while the panel is busy is refused with a toast and the switch snaps
     * back to checked. Once not busy, unchecking leaves local mode and reloads the entry page.
     */
    @Test
    public void switchToLocalModeAndBack() {
        activity.localSwitch.setChecked(true);
        assertFalse("waits for the page", activity.localMode);
        new JsResultCallback(activity, 3).onReceiveValue("true");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.localMode);
        assertTrue(activity.localSwitch.isChecked());
        assertEquals(View.VISIBLE, activity.localToolPanel.scrollView.getVisibility());
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());

        activity.localToolPanel.busy = true;
        activity.localSwitch.setChecked(false);
        assertTrue(activity.localMode);
        assertTrue(activity.localSwitch.isChecked());
        assertEquals("请先完成或取消本机任务，再切换运行方式", ShadowToast.getTextOfLatestToast());

        activity.localToolPanel.busy = false;
        activity.localSwitch.setChecked(false);
        assertFalse(activity.localMode);
        assertEquals("https://toolbox.example/app?desktop=1", shadowOf(activity.webView).getLastLoadedUrl());
    }

    /**
     * "abc" fails the client-side format check and sets the status text below the input. A
     * lower-case SHRK code passes that check, and the loop pumps the looper for up to about 4 s
     * (200 × 20 ms) while the input stays disabled. The result is the client-integrity message,
     * because the package check fails in this environment.
     */
    @Test
    public void licenceDialogRefusesMalformedCodeAndStopsAtClientCheck() throws Exception {
        LicenseManager.showLicenseDialog(activity);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText("abc");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TextView status = statusOf(input);
        assertEquals("请输入网站后台生成的 SHRK 授权码", status.getText().toString());

        input.setText("shrk-abcd-efgh-jkmn");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 200 && !input.isEnabled(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("客户端完整性验证失败，请从官方渠道重新安装", status.getText().toString());
    }

    /**
     * Depends on the dialog layout placing the status TextView as the input's next sibling.
     */
    private static TextView statusOf(EditText input) {
        android.view.ViewGroup parent = (android.view.ViewGroup) input.getParent();
        return (TextView) parent.getChildAt(parent.indexOfChild(input) + 1);
    }

    /**
     * Depth-first search returning the first view of the type, or null when the tree holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
