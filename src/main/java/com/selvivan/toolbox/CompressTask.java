/*
 * Copies every selected content URI into a numbered file in outputDir, capping the bytes of the
 * whole batch, then runs CompressionTools.processFile on the copies. It works off the UI thread,
 * so results, errors and the final state are posted to the panel through runOnUiThread, and
 * progress reaches the panel through a HostListener. Cancellation is polled with
 * CompressionTools.checkCancelled before each file and after each read.
 */
package com.selvivan.toolbox;

import android.content.Context;
import android.net.Uri;

import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class CompressTask implements Runnable {
    public final LocalToolPanel host;
    public final ArrayList<Uri> uris;
    public final File outputDir;
    /**
     * Aligned by index with uris and must be at least as long; each name supplies the extension of
     * its local copy.
     */
    public final ArrayList<String> names;
    public final String operation;
    public final long targetBytes;
    public final String password;
    public final int maxShortSide;
    public final int maxFps;

    public CompressTask(LocalToolPanel host, ArrayList<Uri> uris, File outputDir, ArrayList<String> names,
            String operation, long targetBytes, String password, int maxShortSide, int maxFps) {
        this.host = host;
        this.uris = uris;
        this.outputDir = outputDir;
        this.names = names;
        this.operation = operation;
        this.targetBytes = targetBytes;
        this.password = password;
        this.maxShortSide = maxShortSide;
        this.maxFps = maxFps;
    }

    @Override
    public final void run() {
        Context context = this.host.activity;

        try {
            ArrayList<File> inputs = new ArrayList<>();
            long totalBytes = 0L;

            for (int index = 0; index < this.uris.size(); ++index) {
                CompressionTools.checkCancelled();
                // The index keeps the copies distinct, e.g. the second input becomes input-1 plus
                // whatever extension getExtension returns for its name.
                File inputFile = new File(this.outputDir,
                        "input-" + index + CompressionTools.getExtension(this.names.get(index)));

                // Try-with-resources skips closing a null resource, so a provider that returns no
                // stream reaches the explicit check below.
                try (InputStream input = context.getContentResolver().openInputStream(this.uris.get(index));
                     OutputStream output = new FileOutputStream(inputFile)) {
                    if (input == null) {
                        throw new IOException("无法读取文件，请重新选择");
                    }

                    byte[] buffer = new byte[32768];

                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }

                        CompressionTools.checkCancelled();
                        // The total spans the whole batch: two 300 MiB inputs to an image
                        // operation pass the first file but fail partway through the second.
                        totalBytes += read;
                        // Video and archive jobs may copy up to 8 GiB locally, everything else up to 512 MiB
                        long limit = !this.operation.equals("video-compress") && !this.operation.equals("archive-compress")
                                ? 536870912L : 8589934592L;
                        if (totalBytes > limit) {
                            throw new IOException(!this.operation.equals("video-compress")
                                    && !this.operation.equals("archive-compress")
                                    ? "\u672c\u673a\u5355\u6b21\u8f93\u5165\u4e0a\u9650\u4e3a512 MiB\uff0c\u8bf7\u4f7f\u7528\u5728\u7ebf\u5904\u7406"
                                    : "\u672c\u673a\u5355\u6b21\u89c6\u9891\u8f93\u5165\u4e0a\u9650\u4e3a8 GiB\uff0c\u8bf7\u4f7f\u7528\u5728\u7ebf\u5904\u7406");
                        }

                        output.write(buffer, 0, read);
                    }
                }

                inputs.add(inputFile);
            }

            // Processing starts only once every copy has succeeded; UiUpdate with action 0 then
            // stores the result on the panel.
            CompressResult result = CompressionTools.processFile(this.host.activity, this.operation, inputs, this.names,
                    this.outputDir, this.targetBytes, this.password, new HostListener(this.host),
                    this.maxShortSide, this.maxFps);
            this.host.runOnUiThread(new UiUpdate(this.host, result, 0));
        } catch (InvalidPasswordException e) {
            // InvalidPasswordException is an IOException, so this catch must come before the
            // generic one to be reached.
            this.host.runOnUiThread(new ActionTask(this.host, 2));
        } catch (OutOfMemoryError e) {
            // An Error is not an Exception, so memory exhaustion needs its own catch to reach the
            // panel.
            this.host.runOnUiThread(new ActionTask(this.host, 3));
        } catch (Exception e) {
            // After an interrupt, a cancel may surface as any exception type, so the thread's flag
            // is checked as well as the type.
            boolean cancelled = Thread.currentThread().isInterrupted() || e instanceof InterruptedException;
            this.host.runOnUiThread(new ErrorReport(this.host, cancelled, e));
        } finally {
            if (this.operation.equals("video-compress") || this.operation.equals("archive-compress")) {
                LocalProcessingService.stopTask(context, Thread.currentThread());
            }

            // Posted after success or any caught failure, and after the stop call for the two
            // large-input operations.
            this.host.runOnUiThread(new ActionTask(this.host, 1));
        }
    }
}
