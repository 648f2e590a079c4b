/*
 * Handles spinner selections for the tool panel. Mode 0 handles a tool change: it drops the queued
 * files and any result, disables saving and refreshes the hint, unless a job is running. Every
 * other mode only refreshes which mode-dependent controls are visible.
 */
package com.selvivan.toolbox;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final LocalToolPanel owner;

    public SpinnerListener(LocalToolPanel panel, int mode) {
        this.mode = mode;
        owner = panel;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (mode) {
        case 0:
            LocalToolPanel panel = owner;
            // While busy, the running job's files and result stay untouched, although the spinner
            // still shows the new selection.
            if (panel.busy) return;
            panel.pendingFiles.clear();
            panel.pendingNames.clear();
            panel.refreshFileList();
            panel.saveButton.setEnabled(false);
            panel.result = null;
            panel.updateHint();
            return;
        default:
            owner.updateModeVisibility();
            return;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
