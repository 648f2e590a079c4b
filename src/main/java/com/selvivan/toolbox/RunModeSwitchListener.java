/*
 * Reacts to the local/online switch. Flips made by code are ignored through switchSyncing, and a
 * busy local job reverts the switch. Turning local on over a loaded page resets the switch and
 * asks the page whether work would be lost; JsResultCallback then finishes the change.
 */
package com.selvivan.toolbox;

import android.widget.CompoundButton;

// 本机/在线开关切换监听器（切换前校验任务状态并询问会丢失的文件）
public final class RunModeSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public RunModeSwitchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean enabled) {
        MainActivity activity = this.activity;
        // 脚本同步、未变化忽略
        if (activity.switchSyncing || enabled == activity.localMode) {
            return;
        }
        // 本机任务进行中时还原开关并提示
        if (activity.localToolPanel.busy) {
            // switchSyncing is raised around setChecked so the resulting callback returns at the
            // first check instead of re-entering.
            activity.switchSyncing = true;
            activity.localSwitch.setChecked(activity.localMode);
            activity.switchSyncing = false;
            activity.showToast("请先完成或取消本机任务，再切换运行方式");
            return;
        }
        if (enabled && activity.webView.getUrl() != null && !"about:blank".equals(activity.webView.getUrl())) {
            // 读取网页保存的授权码
            activity.webView.evaluateJavascript("localStorage.getItem('selvivanToken')",
                    new JsResultCallback(activity, 0));
            // 网页处理中/未提交时询问是否切换，避免文件丢失
            activity.switchSyncing = true;
            activity.localSwitch.setChecked(false);
            activity.switchSyncing = false;
            // This is true when files are selected or a visible cancel button exists; the answer
            // goes to JsResultCallback action 3.
            activity.webView.evaluateJavascript("Boolean((typeof selectedFiles!=='undefined'&&selectedFiles.length)||document.querySelector('#btn-cancel:not([hidden])'))",
                    new JsResultCallback(activity, 3));
            return;
        }
        activity.setLocalMode(enabled);
    }
}
