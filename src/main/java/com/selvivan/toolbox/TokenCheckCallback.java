/*
 * Receives the token-sync script's answer. Anything but true means the page kept its token, so the
 * shell script is injected now. True means the page is reloading, and injection waits for the next
 * load.
 */
package com.selvivan.toolbox;

// 本地令牌一致性校验结果回调（不一致写入后刷新、一致直接注入）
public final class TokenCheckCallback implements android.webkit.ValueCallback<String> {
    public final ShrinkWebViewClient client;
    public final android.webkit.WebView webView;

    public TokenCheckCallback(ShrinkWebViewClient client, android.webkit.WebView webView) {
        this.client = client;
        this.webView = webView;
    }

    @Override
    public void onReceiveValue(String result) {
        ShrinkWebViewClient client = this.client;
        if (!"true".equals(result)) {
            webView.evaluateJavascript(MainActivity.readShellScript(client.activity),
                    new InjectScriptCallback(client, 1));
        }
    }

}
