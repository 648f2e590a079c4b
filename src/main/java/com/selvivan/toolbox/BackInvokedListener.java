/*
 * Passes each platform back-invoked callback straight to MainActivity.handleBack, keeping the
 * activity as its only state.
 */
package com.selvivan.toolbox;

// 返回键回调监听器
public final class BackInvokedListener implements android.window.OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.handleBack();
    }
}
