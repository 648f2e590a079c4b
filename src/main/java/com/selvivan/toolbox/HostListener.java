/*
 * Relays each progress text to the panel's UI thread as an UpdateRunnable with code 5, so worker
 * threads never touch views.
 */
package com.selvivan.toolbox;

public final class HostListener implements ProgressListener {
    public final LocalToolPanel host;

    public HostListener(LocalToolPanel host) {
        this.host = host;
    }

    @Override
    public final void report(String text) {
        LocalToolPanel panel = this.host;
        panel.runOnUiThread(new UpdateRunnable(panel, text, 5));
    }
}
