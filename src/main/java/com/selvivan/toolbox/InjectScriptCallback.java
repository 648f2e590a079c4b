/*
 * Runs after the shell script has been evaluated and attaches the native port to the activity; the
 * script result and the action code are unused.
 */
package com.selvivan.toolbox;

// 外壳脚本注入完成回调（注入后绑定原生端口）
public final class InjectScriptCallback implements android.webkit.ValueCallback<String> {
    public final int action;
    public final ShrinkWebViewClient client;

    public InjectScriptCallback(ShrinkWebViewClient client, int action) {
        this.action = action;
        this.client = client;
    }

    @Override
    public void onReceiveValue(String result) {
        MainActivity.attachNativePort(client.activity);
    }
}
