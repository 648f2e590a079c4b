/*
 * Shared click handler whose action code picks the behaviour and fixes how target is cast. Codes 0
 * to 3 expect a MainActivity and any other code expects a Runnable, so a mismatched target throws
 * ClassCastException on click. Codes 0 to 3 open the tool list or toggle the web menu, open the
 * system downloads view, show the toolbar menu, and retry the online page.
 */
package com.selvivan.toolbox;

import android.view.View;

// 复合点击监听器（菜单、下载目录、重试等按钮共用，由 action 区分）
public final class MultiClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;

    public MultiClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                // 本机模式点击本机面板的菜单按钮，在线模式切换网页菜单
                MainActivity activity = (MainActivity) target;
                if (activity.localMode) {
                    // The tool list stays shut while a job runs, as the disabled spinner itself does.
                    if (activity.localToolPanel.toolSpinner.isEnabled()) activity.localToolPanel.toolSpinner.performClick();
                } else {
                    // The && guard makes this a no-op when the page has not defined the shell
                    // object.
                    activity.webView.evaluateJavascript("window.SelviVanAndroidShell&&window.SelviVanAndroidShell.toggleMenu()",
                            null);
                }
                break;
            case 1:
                MainActivity downloadActivity = (MainActivity) target;
                try {
                    // If no app handles ACTION_VIEW_DOWNLOADS, the user is told where to look
                    // instead.
                    downloadActivity.startActivity(new android.content.Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS));
                } catch (android.content.ActivityNotFoundException exception) {
                    downloadActivity.showToast("请在文件管理器的 Download 文件夹查看下载");
                }
                break;
            case 2:
                {
                    // 弹出右上角菜单
                    MainActivity menuActivity = (MainActivity) target;
                    android.widget.PopupMenu menu = new android.widget.PopupMenu(menuActivity, view);
                    // Refresh is offered only online; these titles must match the strings
                    // MenuItemClickListener compares.
                    if (!menuActivity.localMode) {
                        menu.getMenu().add("刷新页面");
                    }
                    menu.getMenu().add("在浏览器打开");
                    menu.getMenu().add("检查更新");
                    menu.getMenu().add("授权码");
                    menu.getMenu().add("关于应用");
                    menu.setOnMenuItemClickListener(new MenuItemClickListener(menuActivity));
                    menu.show();
                }
                break;
            case 3:
                MainActivity retryActivity = (MainActivity) target;
                // 重试：隐藏离线面板并重新加载在线页面
                retryActivity.offlinePanel.setVisibility(View.GONE);
                // The offline panel is hidden first; ShrinkWebViewClient shows it again if this
                // main-frame load fails too.
                retryActivity.webView.loadUrl(MainActivity.ENTRY_URL);
                break;
            default:
                // 执行传入的任务
                ((Runnable) target).run();
                break;
        }
    }
}
