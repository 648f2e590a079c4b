/*
 * Pads the view by the system bar and display cutout insets so content stays clear of them.
 */
package com.selvivan.toolbox;

// 状态栏与底部导航安全区内边距监听器（按系统栏与输入法标记统一应用）
public final class InsetsPaddingListener implements android.view.View.OnApplyWindowInsetsListener {
    @Override
    public android.view.WindowInsets onApplyWindowInsets(android.view.View view, android.view.WindowInsets windowInsets) {
        int mask = android.view.WindowInsets.Type.systemBars() | android.view.WindowInsets.Type.displayCutout();
        android.graphics.Insets systemBars = windowInsets.getInsets(mask);
        android.graphics.Insets ime = windowInsets.getInsets(android.view.WindowInsets.Type.ime());
        // The bottom takes the larger of bars and keyboard, e.g. bar 48 and IME 800 gives 800.
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, Math.max(systemBars.bottom, ime.bottom));
        return windowInsets;
    }
}
