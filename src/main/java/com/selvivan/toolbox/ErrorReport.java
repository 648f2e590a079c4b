/*
 * Turns a failed CompressTask into the panel's status line; it is posted through runOnUiThread
 * because it writes to a TextView.
 */
package com.selvivan.toolbox;

import android.widget.TextView;

public final class ErrorReport implements Runnable {
    public final LocalToolPanel host;
    public final boolean cancelled;
    public final Exception error;

    public ErrorReport(LocalToolPanel host, boolean cancelled, Exception error) {
        this.host = host;
        this.cancelled = cancelled;
        this.error = error;
    }

    @Override
    public final void run() {
        TextView statusText = host.statusText;
        String text;

        if (this.cancelled) {
            text = "任务已取消，未上传文件。";
        } else {
            StringBuilder builder = new StringBuilder("处理未完成：");
            Exception error = this.error;
            // getMessage can be null, e.g. for a bare new IOException(), and then the simple class
            // name IOException follows the prefix.
            text = builder.append(error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()).toString();
        }

        statusText.setText(text);
    }
}
