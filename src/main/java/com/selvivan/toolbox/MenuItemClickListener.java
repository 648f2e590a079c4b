/*
 * Handles the toolbar popup menu by comparing each item's title text. The license item opens the
 * dialog, first reading the page's stored token when online on a trusted page. Refresh asks before
 * reloading, open in browser hands the entry URL out, and check updates runs an update check. Any
 * other title shows the about dialog.
 */
package com.selvivan.toolbox;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.MenuItem;

// 右上角菜单条目点击监听器
public final class MenuItemClickListener implements android.widget.PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;

    public MenuItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        MainActivity activity = this.activity;
        // Matching is by exact title string, so titles must equal those added in
        // MultiClickListener; an unmatched title falls through to the about dialog.
        String title = menuItem.getTitle().toString();
        if (title.equals("授权码")) {
            // 在线可信页面先读取网页授权码，否则直接打开授权码对话框
            if (activity.localMode
                    || activity.webView.getUrl() == null
                    || !MainActivity.isTrustedUrl(Uri.parse(activity.webView.getUrl()))) {
                LicenseManager.showLicenseDialog(activity);
                return true;
            }
            // The token comes back through JsResultCallback action 1, which remembers it and then
            // shows the license dialog.
            activity.webView.evaluateJavascript("localStorage.getItem('selvivanToken')",
                    new JsResultCallback(activity, 1));
            return true;
        }
        if (title.equals("刷新页面")) {
            // Confirming uses DialogButtonListener action 4, which reloads the WebView.
            new AlertDialog.Builder(activity)
                    .setMessage("刷新可能中断尚未上传完成的文件，确定刷新？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("刷新", new DialogButtonListener(activity, 4))
                    .show();
            return true;
        }
        if (title.equals("在浏览器打开")) {
            // 交给外部浏览器打开
            activity.openExternalLink(Uri.parse(MainActivity.ENTRY_URL));
            return true;
        }
        if (title.equals("检查更新")) {
            // updateManager may be null; the item then does nothing but still counts as handled.
            UpdateManager updateManager = activity.updateManager;
            if (updateManager != null) {
                updateManager.checkForUpdate(true);
            }
            return true;
        }
        new AlertDialog.Builder(activity)
                .setTitle("压缩工坊 1.6.1")
                .setMessage("支持在线与本机处理\n"
                        + "图片、视频、文档压缩与合并、格式转换、AI、翻译及其他现有工具。\n\n"
                        + "关闭本机开关：使用原有授权码登录，功能与网站同步。"
                        + "开启本机开关：使用同一SHRK授权码激活后，已接入工具可离线处理，不上传文件。"
                        + "PNG 使用 C++ 自适应过滤与 DEFLATE 引擎。\n"
                        + "文件下载保存在系统 Download 文件夹。\n\n"
                        + "支持 Android 8.0 及以上。")
                .setPositiveButton("知道了", null)
                .show();
        return true;
    }
}
