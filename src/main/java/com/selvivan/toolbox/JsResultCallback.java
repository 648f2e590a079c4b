/*
 * Receives results of JavaScript evaluated in the WebView and acts on the action code fixed at
 * construction. Action 0 stores the page's token as a suggested license code. Action 1 does the
 * same and then opens the license dialog. Action 2 handles back after the page's own handler has
 * answered. Any other code decides whether switching to local mode needs confirmation first.
 */
package com.selvivan.toolbox;

import android.app.AlertDialog;

// 页面脚本求值结果回调监听器（授权码读取、返回处理、运行方式切换预检等按 action 分发）
public final class JsResultCallback implements android.webkit.ValueCallback<String> {
    public final int action;
    public final MainActivity activity;

    public JsResultCallback(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String result) {
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                // The result is passed on unchanged; evaluateJavascript gives it JSON-encoded,
                // such as a quoted string or null.
                LicenseManager.rememberSuggestedCode(activity, result);
                break;
            case 1:
                LicenseManager.rememberSuggestedCode(activity, result);
                LicenseManager.showLicenseDialog(activity);
                break;
            case 2:
                // Action 2: "true" means the page handled back itself. Anything else goes back in
                // history or, on the first page, asks before exiting. The about:blank that local
                // mode left in history does not count as a page.
                if (!"true".equals(result)) {
                    android.webkit.WebBackForwardList history = activity.webView.copyBackForwardList();
                    // previous is the history entry before the current one; at index 0 it is -1,
                    // so there is nowhere to go back.
                    int previous = history.getCurrentIndex() - 1;
                    if (previous >= 0 && !"about:blank".equals(history.getItemAtIndex(previous).getUrl())) {
                        activity.webView.goBack();
                    } else {
                        // 无法后退时确认退出
                        new AlertDialog.Builder(activity)
                                .setMessage("退出压缩工坊？尚未上传完成的文件可能会中断。")
                                .setNegativeButton("继续使用", null)
                                .setPositiveButton("退出", new DialogButtonListener(activity, 3))
                                .show();
                    }
                }
                break;
            default:
                // The check script answers true when files are selected or a cancel button is
                // visible; then the user must confirm, otherwise the switch happens at once.
                if ("true".equals(result)) {
                    // 页面有未提交文件或进行中的任务时，先确认再切换
                    new AlertDialog.Builder(activity)
                            .setTitle("切换为本机运行")
                            .setMessage("切换将关闭在线页面，未提交的文件需要重新选择。已提交到服务器的任务不会转移到手机。确定切换？")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("切换", new DialogButtonListener(activity, 5))
                            .show();
                } else {
                    activity.setLocalMode(true);
                }
                break;
        }
    }

}
