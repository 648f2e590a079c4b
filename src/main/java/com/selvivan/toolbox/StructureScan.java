/*
 * Reads the structure of each selected file on a worker thread and posts the cumulative report to
 * the panel after each file, so the text grows as the scan proceeds. It stops quietly once
 * interrupted or once the panel's generation has moved on, which is how a StateUpdate timeout or a
 * newer scan cancels it.
 */
package com.selvivan.toolbox;

import android.net.Uri;

import java.util.ArrayList;

public final class StructureScan implements Runnable {
    public final LocalToolPanel host;
    public final ArrayList<Uri> uris;
    public final int generation;
    public final ArrayList<String> names;

    public StructureScan(LocalToolPanel host, ArrayList<Uri> uris, int generation, ArrayList<String> names) {
        this.host = host;
        this.uris = uris;
        this.generation = generation;
        this.names = names;
    }

    @Override
    public final void run() {
        StringBuilder builder = (new StringBuilder()).append("文件结构分析（本机只读）\n");

        for (int i = 0; i < this.uris.size(); ++i) {
            // Stop once cancelled or superseded by a newer scan
            if (Thread.currentThread().isInterrupted() || this.generation != this.host.generation) {
                // Returning here also skips the completion post; the timeout path clears analyzing
                // itself.
                return;
            }

            try {
                builder.append("\n");
                builder.append(CompressionTools.formatInspection(
                        CompressionTools.inspectFile(this.host.activity, this.uris.get(i), this.names.get(i))));
                builder.append("\n");
            } catch (Exception e) {
                builder.append(this.names.get(i));
                builder.append("：结构读取未完成，可能加密、损坏或暂不支持；可继续原有处理。\n");
            }

            // The whole text so far is sent each time, not only the newest part.
            this.host.runOnUiThread(new ResultUpdate(this.host, this.generation, builder.toString()));
        }

        this.host.runOnUiThread(new StateUpdate(this.host, this.generation, 1));
    }
}
