/*
 * Handles a dialog button press by the action code fixed at construction. Codes 0 to 3 finish the
 * activity, 4 reloads the WebView, and any other code switches to local mode.
 */
package com.selvivan.toolbox;

import android.content.DialogInterface;

// 点击对话框按钮回调监听器（按钮种类由 action 区分）
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public DialogButtonListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        MainActivity activity = this.activity;
        // The which argument is ignored, so the same instance behaves the same on any button.
        switch (action) {
            case 0:
            case 1:
            case 2:
            case 3:
                // 退出压缩工坊
                activity.finish();
                break;
            case 4:
                // 刷新页面
                activity.webView.reload();
                break;
            default:
                // 切换为本机运行
                activity.setLocalMode(true);
                break;
        }
    }
}
