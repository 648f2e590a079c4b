/*
 * Applies a finished CompressResult to the panel on the UI thread: action 0 stores it and shows
 * its summary, while any other action only shows the summary with an added note.
 */
package com.selvivan.toolbox;

public final class UiUpdate implements Runnable {
    public final int action;
    public final LocalToolPanel host;
    public final CompressResult result;

    public UiUpdate(LocalToolPanel host, CompressResult result, int action) {
        this.action = action;
        this.host = host;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.action) {
        case 0:
            LocalToolPanel panel = this.host;
            panel.result = this.result;
            panel.statusText.setText(panel.result.summary);
            break;
        default:
            this.host.statusText.setText(this.result.summary + "\n已保存到所选位置。");
        }
    }
}
