package com.selvivan.toolbox;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// WebView 页面导航监听器（页面加载、错误处理、链接拦截）
public final class ShrinkWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public ShrinkWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Writes cookies to storage so they survive the process being killed.
        android.webkit.CookieManager.getInstance().flush();
        MainActivity activity = this.activity;
        activity.progressBar.setVisibility(android.view.View.GONE);
        // mainFrameError is set by a main-frame error and reset in onPageStarted, so only a load
        // without such an error is injected.
        Uri uri = Uri.parse(url);
        // 加载出错时不注入；仅对可信的应用入口页注入
        if (!activity.mainFrameError && MainActivity.isTrustedUrl(uri)
                && "/app".equals(uri.getPath())) {
            // 读取本机保存的网页授权码
            String token = LicenseManager.getWebToken(activity);
            // tokenSentToPage is set on the first token write, so later loads inject straight away;
            // an empty token also injects directly.
            if (activity.tokenSentToPage || token.isEmpty()) {
                webView.evaluateJavascript(MainActivity.readShellScript(activity),
                        new InjectScriptCallback(this, 0));
            } else {
                // 首次将授权码写入页面，与页面现有值不一致时写入并刷新
                activity.tokenSentToPage = true;
                // The script returns true only when it wrote a different token and reloaded.
                // TokenCheckCallback then skips injection, and the reload, with tokenSentToPage now
                // true, injects through the branch above.
                webView.evaluateJavascript("(()=>{const t=" + JSONObject.quote(token)
                        + ";if(localStorage.getItem('selvivanToken')!==t){localStorage.setItem('selvivanToken',t);location.reload();return true;}return false;})()",
                        new TokenCheckCallback(this, webView));
            }
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, android.graphics.Bitmap favicon) {
        MainActivity activity = this.activity;
        activity.mainFrameError = false;
        // 隐藏离线面板，在线模式显示加载进度条
        activity.offlinePanel.setVisibility(android.view.View.GONE);
        activity.progressBar.setVisibility(activity.localMode ? android.view.View.GONE : android.view.View.VISIBLE);
        // 新页面开始加载，关闭旧的原生端口
        this.activity.closeNativePort();
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response) {
        // 仅主框架错误显示离线面板，子资源错误由页面自身处理
        if (activity.localMode || !request.isForMainFrame() || response.getStatusCode() < 400) {
            return;
        }
        // Codes below 400 and subresource errors are ignored; the flag stops onPageFinished from
        // injecting into the error page.
        activity.mainFrameError = true;
        activity.offlinePanel.setVisibility(android.view.View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        // 仅主框架网络失败显示离线面板
        if (activity.localMode || !request.isForMainFrame()) {
            return;
        }
        // 阻止同一导航继续注入
        activity.mainFrameError = true;
        activity.progressBar.setVisibility(android.view.View.GONE);
        activity.offlinePanel.setVisibility(android.view.View.VISIBLE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // 本机模式拦截一切导航；在线模式下主框架导航按下方规则分流
        if (activity.localMode) {
            // Returning true cancels the navigation, so local mode never leaves the current page.
            return true;
        }
        if (request.isForMainFrame()) {
            Uri requestUrl = request.getUrl();
            // getQueryParameter throws on opaque URIs such as mailto:, hence the isHierarchical
            // check.
            String contentDisposition = requestUrl.isHierarchical()
                    ? requestUrl.getQueryParameter("response-content-disposition") : null;
            // This runs before the isTrustedUrl check, so an attachment link on a trusted host is
            // still downloaded, not opened.
            if ("https".equals(requestUrl.getScheme())
                    && contentDisposition != null
                    && contentDisposition.toLowerCase(java.util.Locale.ROOT).contains("attachment")) {
                // 链接声明为附件时按下载处理
                String fileName = MainActivity.resolveFileName(requestUrl.toString(), contentDisposition,
                        "application/octet-stream");
                // Example: a.png gives extension png and image/png; a name without an extension
                // finds no type and falls back to application/octet-stream. The name is not a URL,
                // so Chinese letters and spaces in it are allowed.
                String extension = fileName.substring(fileName.lastIndexOf('.') + 1)
                        .toLowerCase(java.util.Locale.ROOT);
                String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                activity.requestDownload(new String[] {requestUrl.toString(), webView.getSettings().getUserAgentString(),
                        contentDisposition, mimeType == null ? "application/octet-stream" : mimeType});
                return true;
            }
            if (MainActivity.isTrustedUrl(requestUrl)) {
                // false lets the WebView load the page itself.
                return false;
            }
            // blob 链接交由页面脚本保存
            if ("blob".equals(requestUrl.getScheme())) {
                activity.webView.evaluateJavascript("window.SelviVanAndroidShell&&window.SelviVanAndroidShell.saveBlob("
                        + JSONObject.quote(requestUrl.toString()) + ",'导出文件')", null);
                return true;
            }
            // 其余外链需要手势触发并交给系统处理，非本应用页一律不加载
            if (request.hasGesture()
                    && ("https".equals(requestUrl.getScheme()) || "mailto".equals(requestUrl.getScheme())
                    || "tel".equals(requestUrl.getScheme()))) {
                activity.openExternalLink(requestUrl);
            }
            // Links without a gesture or with another scheme are dropped without notice.
            return true;
        }
        // Subframe navigations load normally.
        return false;
    }
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        // 本机开关开启后页面不应有网络请求（about: 页除外），以占位响应拦截残留请求
        if (activity.localMode && !"about".equals(request.getUrl().getScheme())) {
            // Every non-about request gets a plain 200 placeholder, so about:blank can still load.
            return new WebResourceResponse("text/plain", "UTF-8",
                    new ByteArrayInputStream("Local mode".getBytes(StandardCharsets.UTF_8)));
        }
        return null;
    }
}
