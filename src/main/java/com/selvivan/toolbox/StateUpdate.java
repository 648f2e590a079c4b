/*
 * Applies one of three state changes on the UI thread, chosen by action; generation is the scan
 * counter in the panel cases and a progress value otherwise.
 */
package com.selvivan.toolbox;

public final class StateUpdate implements Runnable {
    public final int action;
    public final Object target;
    public final int generation;

    public StateUpdate(Object target, int generation, int action) {
        this.action = action;
        this.target = target;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (this.action) {
        case 0: {
            // Structure scan timed out: abandon it if it is still the current one
            LocalToolPanel panel = (LocalToolPanel) this.target;
            int generation = this.generation;
            // Acting only while this scan is current and still running stops a late timeout from
            // cancelling a newer scan; the bump makes the running StructureScan quit at its next
            // check.
            if (!panel.activityDestroyed && generation == panel.generation && panel.analyzing) {
                panel.generation++;
                panel.analysisThread.interrupt();
                panel.analyzing = false;
                panel.structureText.append("\n结构读取超时，未读取项保持未知，可继续处理。");
                panel.updateHint();
            }
            return;
        }
        case 1: {
            // Structure scan finished
            LocalToolPanel panel = (LocalToolPanel) this.target;
            // A scan that was timed out or superseded no longer matches, so it cannot clear the
            // flag of a newer scan.
            if (this.generation == panel.generation) {
                panel.analyzing = false;
                panel.updateHint();
            }
            return;
        }
        default:
            ((UpdateManager) this.target).progressDialog.setProgress(this.generation);
            return;
        }
    }
}
