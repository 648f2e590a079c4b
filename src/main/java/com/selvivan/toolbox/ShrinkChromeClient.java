/*
 * Connects WebView browser events to the activity. Load progress drives the progress bar, and
 * fullscreen video is shown as a custom view over the decor view. A file input opens the system
 * document picker with request code 10, storing the page's pending callback in
 * activity.filePathCallback. resolveDocumentTypes turns the page's accept list into MIME types for
 * the picker.
 */
package com.selvivan.toolbox;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.LinkedHashSet;
import java.util.Locale;

// WebView 浏览器交互监听器（文件选择、全屏视频、加载进度）
public final class ShrinkChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ShrinkChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        activity.progressBar.setProgress(newProgress);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one custom view at a time; a second request is ended at once through its own
        // callback.
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;
        ((FrameLayout) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The custom view fills the decor view while the normal layout is hidden.
        activity.rootLayout.setVisibility(View.GONE);
    }

    @Override
    public void onHideCustomView() {
        activity.exitCustomView();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        // 取消上一次未完成的选择
        MainActivity activity = this.activity;
        // A callback still pending is answered with null, so the page's earlier chooser ends as
        // cancelled.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = filePathCallback;

        // 调用系统文件选择界面并授予读取权限
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String[] acceptedTypes = resolveDocumentTypes(params.getAcceptTypes());
        if (acceptedTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptedTypes);
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, 10);
        } catch (ActivityNotFoundException exception) {
            // On failure the callback is answered with null and cleared, so the page is not left
            // waiting and the next chooser starts fresh.
            activity.filePathCallback.onReceiveValue(null);
            activity.filePathCallback = null;
            activity.showToast("未找到文件选择器，请安装系统文件管理器");
        }
        // true tells WebView this client handles the chooser.
        return true;
    }

    // 将网页 accept 属性转换为 MIME 类型列表；遇到无法识别的扩展名时不限制类型
    private static String[] resolveDocumentTypes(String[] acceptTypes) {
        if (acceptTypes == null) {
            return new String[0];
        }
        LinkedHashSet<String> types = new LinkedHashSet<>();
        for (String acceptType : acceptTypes) {
            for (String part : acceptType.split(",")) {
                String type = part.trim().toLowerCase(Locale.ROOT);
                if (type.startsWith(".")) {
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1));
                    if (type == null) {
                        return new String[0];
                    }
                }
                if (type.contains("/") && !type.equals("*/*")) {
                    types.add(type);
                }
            }
        }
        return types.toArray(new String[0]);
    }
}
