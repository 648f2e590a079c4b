/*
 * Writes output to a content URI away from the UI thread, in one of two kinds: copying a panel's
 * result file to a chosen document, or writing a byte array for MainActivity. Each kind reports
 * its outcome by posting a task to its owner's UI thread.
 */
package com.selvivan.toolbox;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class UriWriteTask implements Runnable {
    /**
     * Set only by the constructor: 0 for the panel form and 1 for the activity form; run casts
     * owner and payload to match.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final Uri uri;

    public UriWriteTask(LocalToolPanel panel, CompressResult result, Uri target) {
        kind = 0; owner = panel; payload = result; uri = target;
    }

    public UriWriteTask(MainActivity activity, Uri target, byte[] content) {
        kind = 1; owner = activity; uri = target; payload = content;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            CompressResult result = (CompressResult) payload;
            LocalToolPanel panel = (LocalToolPanel) owner;
            Context context = panel.activity;
            try (InputStream input = new FileInputStream(result.file);
                    OutputStream output = context.getContentResolver().openOutputStream(uri)) {
                // openOutputStream can return null, which is turned into an IOException so it
                // takes the same failure path as a write error.
                if (output == null) throw new IOException("未找到保存位置");
                CompressionTools.copyStream(input, output);
                panel.runOnUiThread(new UiUpdate(panel, result, 1));
            } catch (Exception saveError) {
                // Remove the partially written document.
                try {
                    // Cleanup errors are swallowed so the failure message is still posted.
                    DocumentsContract.deleteDocument(context.getContentResolver(), uri);
                } catch (Exception cleanupError) {}
                panel.runOnUiThread(new ActionTask(panel, 8));
            } finally {
                // UI tasks run in the order they are posted, so the success update or the mode 8
                // message always comes before mode 7 clears busy.
                panel.runOnUiThread(new ActionTask(panel, 7));
            }
            return;
        default:
            byte[] content = (byte[]) payload;
            MainActivity activity = (MainActivity) owner;
            try (OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
                if (output == null) throw new IOException("No destination");
                output.write(content);
                // Success posts MainActionTask mode 1, and an IOException posts mode 2.
                activity.runOnUiThread(new MainActionTask(activity, 1));
            } catch (IOException e) {
                activity.runOnUiThread(new MainActionTask(activity, 2));
            }
        }
    }
}
