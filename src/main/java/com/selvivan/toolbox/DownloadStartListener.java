/*
 * Routes WebView download requests. Blob URLs go to the page's shell script for saving. Other URLs
 * go to MainActivity.requestDownload as a four-element array of URL, user agent, content
 * disposition and MIME type.
 */
package com.selvivan.toolbox;

import org.json.JSONObject;

// 文件下载监听器（标准链接转发保存，blob 交由页面脚本保存）
public final class DownloadStartListener implements android.webkit.DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        MainActivity activity = this.activity;
        // blob: 链接交由页面脚本保存
        if (url.startsWith("blob:")) {
            activity.webView.evaluateJavascript("window.SelviVanAndroidShell&&window.SelviVanAndroidShell.saveBlob("
                    + JSONObject.quote(url) + ",'导出文件')", null);
            return;
        }
        // A null MIME type falls back to application/octet-stream.
        activity.requestDownload(new String[] {url, userAgent, contentDisposition,
                mimeType == null ? "application/octet-stream" : mimeType});
    }
}
