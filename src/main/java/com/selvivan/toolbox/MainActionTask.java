/*
 * Runnable that performs one of three UI actions on the main activity, chosen by mode: 0 opens the
 * license dialog, 1 toasts a successful save, and any other value toasts a save failure.
 */
package com.selvivan.toolbox;

public final class MainActionTask implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public MainActionTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0 : {
                LicenseManager.showLicenseDialog(activity);
                return;
            } case 1 : {
                activity.showToast("文件已保存");
                return;
            } default : {
                activity.showToast("文件保存失败，请检查剩余空间后重试");
            }
        }
    }
}
