/*
 * Finishes the activity whenever the dialog it is attached to is cancelled, for example by
 * pressing back.
 */
package com.selvivan.toolbox;

import android.content.DialogInterface;

// 对话框取消监听器（取消时退出）
public final class CancelFinishListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public CancelFinishListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activity.finish();
    }
}
