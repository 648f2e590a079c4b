/*
 * Runs file jobs entirely on the device: H.264 video re-encoding, JPEG/PNG recompression, PDF
 * image recompression, merging and password changes, OOXML media recompression, and a read-only
 * size breakdown of a file's contents. processFile is the entry point: it checks the licence, then
 * sends the job to compressVideo, compressOffice, the PDF paths built on recompressImages, or the
 * image code. Each compress path tries one or more quality levels or bitrates, re-reads every
 * candidate to verify it, and keeps the smallest one. inspectFile builds a JSON summary that
 * formatInspection turns into text. Every long loop calls checkCancelled, so interrupting the
 * worker thread ends the job with an IOException.
 */
package com.selvivan.toolbox;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.OpenableColumns;
import android.util.Range;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSObject;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.ProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.graphics.PDXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; being abstract it is not instantiated. The helpers share no mutable
 * state, so separate jobs can run on separate threads, each with its own workDir and listener.
 */
public abstract class CompressionTools {
    /**
     * JPEG quality levels, tried from highest to lowest. With a target size, the image, PDF and
     * Office paths try 92, then 88, then 85, and stop at the first result at or under the target.
     * Without a target only 92 is tried. The PDF path also ties 88 to 300 dpi and 85 to 200 dpi
     * downsampling.
     */
    private static final int WEB_QUALITY = 92;
    private static final int BALANCED_QUALITY = 88;
    private static final int SUBMISSION_QUALITY = 85;
    /**
     * 256 MiB; inspectFile gives only basic facts for PDFs or archives above this size, and never
     * opens them.
     */
    private static final long MAX_SINGLE_FILE_BYTES = 256L * 1024L * 1024L;
    /**
     * 1 GiB cap on the sum of declared uncompressed entry sizes in compressOffice, checked as each
     * entry is reached, before any of its data is copied.
     */
    private static final long MAX_TOTAL_FILE_BYTES = 1024L * 1024L * 1024L;
    /**
     * Maximum number of non-directory entries inspectFile will count before it gives up on an
     * archive.
     */
    private static final int MAX_ZIP_ENTRIES = 200_000;
    /**
     * Depth at which collectPdfObjects stops recursing. Objects reachable only below this depth
     * are never classified, so their bytes fall into the structure category.
     */
    private static final int MAX_OBJECT_GRAPH_DEPTH = 80;
    /**
     * Parallel to categoryLabels and to the rows of the categories table in inspectFile. Indexes
     * are 0 images, 1 masks, 2 fonts, 3 content, 4 media, 5 other and 6 structure. Row 6 is never
     * summed; it receives the file bytes left over after the first six rows.
     */
    public static final String[] categoryKeys = {"images", "masks", "fonts", "content", "media", "other", "structure"};

    public static final String[] categoryLabels = {"图片", "蒙版", "嵌入字体", "文字与绘制指令", "音视频", "其他资源", "结构及其余数据"};

    /**
     * Reads the thread's interrupt flag without clearing it, so once a job is interrupted every
     * later check on that thread throws as well. The exception goes through sneakyThrow, so
     * methods without a throws clause, such as collectPdfObjects, can call this too.
     */
    public static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) {
            throw sneakyThrow(new IOException("任务已取消"));
        }
    }

    /**
     * Decodes the single video track onto a surface, re-encodes it as AVC into an MP4, and then
     * copies the AAC audio samples across unchanged. Every candidate is probed again and must
     * match frame count, size, rotation, duration, audio bytes and audio timing, or the whole call
     * fails. With a target size, up to three passes run, each lowering the bitrate in proportion
     * to the overshoot; the smallest verified file is kept.
     */
    public static CompressResult compressVideo(File input, String name, File workDir, long targetBytes, int maxShortSide, int maxFps, ProgressListener listener) throws IOException, InterruptedException {
        checkCancelled();
        listener.report("正在本机分析视频与音轨…");
        VideoInfo source = probeVideo(input);
        // The 0.01 tolerance lets a cap equal to the rounded source rate count as no change. For
        // example, maxFps 30 against a 29.97 fps source keeps original timing.
        boolean originalResolution = maxShortSide == 0 && (maxFps == 0 || maxFps >= source.frameRate - 0.01D);
        // The input may be returned untouched only if it is already AVC in a file named .mp4 and
        // neither size nor frame rate would change.
        boolean sourceFits = "video/avc".equals(source.mime) && getExtension(name).equals(".mp4") && originalResolution;
        // Strips the extension that getExtension found, e.g. "clip.MOV" gives "clip"; the suffix
        // and ".mp4" are added in buildResult.
        String baseName = name.substring(0, name.length() - getExtension(name).length());
        boolean targetKnown = targetBytes > 0L;
        // Shortcut that skips encoding altogether. It applies only with a target, and only when a
        // plain copy would also pass the sourceFits test.
        if (targetKnown && input.length() <= targetBytes && sourceFits) {
            return buildResult(input, baseName, targetBytes, input.length(), source, "原视频已在目标大小以内，保留原文件");
        }

        // Scales so the shorter side meets maxShortSide, never upscaling. Example: 3840×2160 with
        // a cap of 1080 gives scale 1080/2160 = 0.5.
        double scale = maxShortSide > 0 ? Math.min(1.0D, (double) maxShortSide / Math.min(source.width, source.height)) : 1.0D;
        // Rounds each side down to an even number of at least 2; in the 0.5 example the output is
        // 1920×1080.
        int width = Math.max(2, (int) Math.floor(source.width * scale / 2.0D) * 2);
        int height = Math.max(2, (int) Math.floor(source.height * scale / 2.0D) * 2);
        // At original resolution an odd dimension such as a 1081-pixel height would shrink to
        // 1080, so the job is refused instead of silently dropping a row.
        if (maxShortSide == 0 && (width != source.width || height != source.height)) {
            throw new IOException("原分辨率无法直接编码，请选择720P或480P后重试");
        }
        // A frame-rate cap only ever lowers the rate, e.g. 60 fps with maxFps 30 becomes 30.
        double frameRate = maxFps > 0 ? Math.min(source.frameRate, (double) maxFps) : source.frameRate;
        // Pixels per second, used for both the floor and the default bitrate. Example: 1280×720 at
        // 30 fps gives 27,648,000, a floor of max(64,000, 414,720) = 414,720 bps and an untargeted
        // default of 3,870,720 bps.
        double visualWeight = (double) width * (double) height * frameRate;
        long minimumVideoBitrate = Math.max(64_000L, Math.round(visualWeight * 0.015D));
        // Container overhead is estimated as 20 bytes per output frame plus 2048, plus 16 bytes
        // per audio sample, with a minimum of 8192. Example: 60 s at 30 fps with 2,584 AAC samples
        // gives 36,000 + 2,048 + 41,344 = 79,392 bytes.
        long estimatedFrameCount = Math.round((double) source.durationUs / 1_000_000D * frameRate);
        long audioContainerOverhead = estimatedFrameCount * 20L + 2048L;
        long containerOverhead = Math.max(8192L, source.audioSampleCount * 16L + audioContainerOverhead);
        // With a target, the video gets what is left of 97.5 % of the target after the audio and
        // overhead, spread over the duration. Example: target 10,000,000, audio 960,000 and
        // overhead 79,392 over 60 s give 8,710,608 × 8 / 60 = 1,161,414 bps.
        long bitrate = targetKnown
                ? Math.round(((double) targetBytes * 0.975D - source.audioBytes - containerOverhead) * 8D / ((double) source.durationUs / 1_000_000D))
                : Math.min(20_000_000L, Math.round(visualWeight * 0.14D));
        // Without a target, the bitrate is also capped at 75 % of the source's own video bitrate,
        // but never below the floor. Example: a 50,000,000-byte, 60 s file with the audio above
        // has 6,528,081 bps of video; 75 % is 4,896,061, so the 3,870,720 default stands.
        if (!targetKnown) {
            long sourceVideoBytes = Math.max(0L, input.length() - source.audioBytes - containerOverhead);
            long sourceBitrate = Math.round(sourceVideoBytes * 8L / ((double) source.durationUs / 1_000_000D));
            bitrate = Math.min(bitrate, Math.max(minimumVideoBitrate, Math.round(sourceBitrate * 0.75D)));
        }
        // Fails before any encoding when audio and overhead leave less than the quality floor; the
        // audio track is never re-encoded to make room.
        if (bitrate < minimumVideoBitrate) {
            throw new IOException("目标大小过小，保留原音轨后视频码率不足；请调大目标，或选择720P/480P降低分辨率");
        }

        File bestFile = null;
        VideoInfo bestInfo = null;
        // One pass without a target. With a target, up to three passes run, and later passes run
        // only if the previous best is still too large.
        int passes = targetKnown ? 3 : 1;
        for (int pass = 1; pass <= passes; pass++) {
            checkCancelled();
            File candidate = new File(workDir, "video-" + pass + ".mp4");
            listener.report("正在本机编码视频：第 " + pass + " 次，" + width + "×" + height);
            // MediaFormat takes an int bitrate, so very large computed values are clamped before
            // being checked against the encoder's range.
            int appliedBitrate = (int) Math.min(Integer.MAX_VALUE, bitrate);
            // A target gets constant-bitrate mode so the file size follows the bitrate; otherwise
            // variable-bitrate mode is requested.
            boolean encoderHitsTarget = targetKnown;
            MediaExtractor extractor = new MediaExtractor();
            MediaCodec videoDecoder = null;
            MediaCodec videoEncoder = null;
            EncoderSurface surface = null;
            MediaMuxer muxer = null;
            boolean decoderStarted = false, encoderStarted = false, muxerStarted = false;
            int outputFrames = 0;
            try {
                videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaCodecInfo.CodecCapabilities capabilities = videoEncoder.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                // Asks the device's AVC encoder whether it supports this exact size and frame
                // rate, failing early instead of inside configure.
                if (!videoCapabilities.isSizeSupported(width, height)
                        || !videoCapabilities.areSizeAndRateSupported(width, height, frameRate)) {
                    throw new IOException("此手机编码器不支持当前分辨率/帧率，请选择720P或480P后重试");
                }
                Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
                // A bitrate under the encoder's minimum cannot be honoured. A bitrate above its
                // maximum is lowered to the maximum instead.
                if (appliedBitrate < bitrateRange.getLower()) {
                    throw new IOException("目标码率低于手机编码器下限，请增大目标大小");
                }
                appliedBitrate = Math.min(appliedBitrate, bitrateRange.getUpper());
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // Surface color format: frames reach the encoder through its input surface rather
                // than through byte buffers.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_BIT_RATE, appliedBitrate);
                // The frame-rate key is rounded up and kept at 1 or more, e.g. 29.97 becomes 30.
                format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(1, (int) Math.ceil(frameRate)));
                // One key frame every 2 seconds.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
                int mode = encoderHitsTarget
                        ? MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
                        : MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
                // If the device does not support the wanted mode, the key is left out and the
                // encoder keeps its default mode.
                if (capabilities.getEncoderCapabilities().isBitrateModeSupported(mode)) {
                    format.setInteger(MediaFormat.KEY_BITRATE_MODE, mode);
                }
                // Copies whichever of color standard, transfer and range the source declares, so
                // the output carries the same color tags; HDR sources were already refused by
                // probeVideo.
                for (String key : new String[]{MediaFormat.KEY_COLOR_STANDARD,
                        MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.KEY_COLOR_RANGE}) {
                    if (source.format.containsKey(key)) {
                        format.setInteger(key, source.format.getInteger(key));
                    }
                }
                // KEY_MAX_B_FRAMES exists from API 29, so only there are B-frames turned off
                // explicitly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
                }
                // createInputSurface must be called after configure and before start.
                // EncoderSurface is given that surface plus the output and source sizes.
                videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                surface = new EncoderSurface(videoEncoder.createInputSurface(), width, height,
                        source.width, source.height);
                videoEncoder.start();
                encoderStarted = true;
                // Sets the same bitrate again at runtime through setParameters in the targeted
                // case.
                if (encoderHitsTarget) {
                    Bundle parameters = new Bundle();
                    parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, appliedBitrate);
                    videoEncoder.setParameters(parameters);
                }
                extractor.setDataSource(input.getPath());
                extractor.selectTrack(source.videoTrack);
                MediaFormat decoderFormat = extractor.getTrackFormat(source.videoTrack);
                // The decoder is told rotation 0 so frames are drawn in stored orientation. The
                // source rotation is restored only through the muxer hint below, and the
                // verification step checks it.
                decoderFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
                videoDecoder = MediaCodec.createDecoderByType(source.mime);
                videoDecoder.configure(decoderFormat, surface.decoderSurface, null, 0);
                videoDecoder.start();
                decoderStarted = true;
                muxer = new MediaMuxer(candidate.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                muxer.setOrientationHint(source.rotation);

                MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
                MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
                boolean decoderInputEnded = false, decoderOutputEnded = false, encoderOutputEnded = false;
                int outputIndex;
                // Muxer track indexes stay -1 until the encoder reports its output format, since
                // the muxer cannot start before that.
                int videoTrack = -1;
                int audioTrack = -1;
                // A negative value means no frame has been rendered yet, so the first decoded
                // frame is always kept.
                double nextTargetPtsUs = -1D;
                long lastProgressReport = 0L;
                // Stall timer; reset by any step that made progress and checked after each round.
                long lastProgressAt = System.nanoTime();
                while (!encoderOutputEnded) {
                    checkCancelled();
                    boolean progressed = false;
                    // Drain everything the encoder has ready before feeding the decoder again.
                    while (true) {
                        outputIndex = videoEncoder.dequeueOutputBuffer(encoderInfo, 0);
                        if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break;
                        // The first format change adds the video track, then the audio track using
                        // the source's own format, and starts the muxer. A second change after the
                        // start is treated as an error because tracks cannot be added then.
                        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            if (muxerStarted) throw new IOException("视频编码格式异常变化");
                            videoTrack = muxer.addTrack(videoEncoder.getOutputFormat());
                            if (source.audioFormat != null) audioTrack = muxer.addTrack(source.audioFormat);
                            muxer.start();
                            muxerStarted = true;
                            progressed = true;
                        } else if (outputIndex >= 0) {
                            ByteBuffer encodedBuffer = videoEncoder.getOutputBuffer(outputIndex);
                            // Codec-config buffers are not written as samples; their data reaches
                            // the muxer through the output format.
                            if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) encoderInfo.size = 0;
                            if (encoderInfo.size > 0) {
                                // A sample before the muxer has started would have no track to go
                                // to, so it aborts the pass.
                                if (!muxerStarted || encodedBuffer == null) throw new IOException("视频编码器没有输出有效格式");
                                encodedBuffer.position(encoderInfo.offset);
                                encodedBuffer.limit(encoderInfo.offset + encoderInfo.size);
                                muxer.writeSampleData(videoTrack, encodedBuffer, encoderInfo);
                            }
                            // The end-of-stream flag on an encoder buffer is the only way this
                            // loop ends.
                            encoderOutputEnded = (encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                            videoEncoder.releaseOutputBuffer(outputIndex, false);
                            progressed = true;
                            if (encoderOutputEnded) break;
                        }
                    }
                    // Feeds one compressed sample per round, waiting up to 1 ms for a buffer.
                    // Timestamps are shifted by startTimeUs, the earliest sample of either track.
                    // copyAudioTrack uses the same shift, so audio and video keep their relative
                    // offset.
                    if (!decoderInputEnded) {
                        int inputIndex = videoDecoder.dequeueInputBuffer(1_000);
                        if (inputIndex >= 0) {
                            ByteBuffer inputBuffer = videoDecoder.getInputBuffer(inputIndex);
                            if (inputBuffer == null) throw new IOException("视频解码器输入不可用");
                            inputBuffer.clear();
                            int sampleSize = extractor.readSampleData(inputBuffer, 0);
                            if (sampleSize >= 0) {
                                videoDecoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime() - source.startTimeUs, 0);
                                extractor.advance();
                            } else {
                                // An empty buffer flagged end-of-stream tells the decoder no more
                                // input is coming.
                                videoDecoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                decoderInputEnded = true;
                            }
                            progressed = true;
                        }
                    }
                    if (!decoderOutputEnded) {
                        // Waits up to 1 ms for a decoded frame. A format change here needs no
                        // action because the decoder draws to a surface.
                        int decodedIndex = videoDecoder.dequeueOutputBuffer(decoderInfo, 1_000);
                        if (decodedIndex >= 0) {
                            // With a frame-rate cap below the source rate, frames arriving before
                            // the next output slot are dropped.
                            boolean render = decoderInfo.size > 0
                                    && (maxFps == 0 || maxFps >= source.frameRate - 0.01D || nextTargetPtsUs < 0D
                                    || decoderInfo.presentationTimeUs + 1L >= nextTargetPtsUs);
                            // Releasing with render true sends the frame to the decoder surface,
                            // and drawFrame is then given the frame's time. Dropped frames are
                            // released without rendering.
                            videoDecoder.releaseOutputBuffer(decodedIndex, render);
                            if (render) {
                                surface.drawFrame(decoderInfo.presentationTimeUs);
                                outputFrames++;
                                // Next wanted time is outputFrames / frameRate after the first
                                // video time. Example: a 60 fps source capped at 30 starting at 0
                                // gives 33,333.3 µs after one frame. The frame at 16,667 is
                                // dropped, and the one at 33,333 passes because of the +1 µs
                                // tolerance.
                                nextTargetPtsUs = outputFrames * 1_000_000D / frameRate + (source.firstVideoTimeUs - source.startTimeUs);
                            }
                            // With a surface input the encoder learns of the end through
                            // signalEndOfInputStream, not through a flagged buffer.
                            if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                videoEncoder.signalEndOfInputStream();
                                decoderOutputEnded = true;
                            }
                            long now = System.nanoTime();
                            if (now - lastProgressReport > 250_000_000L) {
                                // Progress is reported at most every 250 ms and clamped to 0–99.
                                // Example: a frame at 30,000,000 µs in a 60,000,000 µs clip
                                // reports 50 %.
                                int percent = (int) ((decoderInfo.presentationTimeUs - (source.firstVideoTimeUs - source.startTimeUs)) * 100L / Math.max(1L, source.durationUs));
                                listener.report("本机视频压缩：第 " + pass + " 次 · " + Math.max(0, Math.min(99, percent)) + "%");
                                lastProgressReport = now;
                            }
                            progressed = true;
                        } else if (decodedIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            progressed = true;
                        }
                    }
                    // If no step has dequeued or queued anything for 30 seconds, the pass fails
                    // instead of hanging.
                    if (progressed) lastProgressAt = System.nanoTime();
                    else if (System.nanoTime() - lastProgressAt > 30_000_000_000L) {
                        throw new IOException("手机视频编解码超时，请降低分辨率或使用在线处理");
                    }
                }
                // An encoder that ended without a format or any rendered frame produced nothing
                // usable.
                if (!muxerStarted || outputFrames == 0) throw new IOException("手机未能编码视频画面");
                // Audio is written only after all video, with the shifted times, in one pass over
                // the source.
                if (audioTrack >= 0) {
                    listener.report("正在本机保留原音轨…");
                    copyAudioTrack(input, source, muxer, audioTrack);
                }
                muxer.stop();
            } catch (Throwable throwable) {
                extractor.release();
                if (videoDecoder != null) {
                    if (decoderStarted) try { videoDecoder.stop(); } catch (Exception ignored) {}
                    videoDecoder.release();
                }
                if (videoEncoder != null) {
                    if (encoderStarted) try { videoEncoder.stop(); } catch (Exception ignored) {}
                    videoEncoder.release();
                }
                if (surface != null) surface.close();
                if (muxer != null) {
                    if (muxerStarted) try { muxer.stop(); } catch (Exception ignored) {}
                    muxer.release();
                }
                throw throwable;
            }
            // Normal cleanup. The muxer was already stopped above, so here it is only released.
            extractor.release();
            try { videoDecoder.stop(); } catch (Exception ignored) {}
            videoDecoder.release();
            try { videoEncoder.stop(); } catch (Exception ignored) {}
            videoEncoder.release();
            surface.close();
            muxer.release();
            // Probes the written file as if it were new input; frame count must equal the frames
            // actually rendered, not the source count.
            VideoInfo output = probeVideo(candidate);
            if (!"video/avc".equals(output.mime) || output.width != width || output.height != height
                    || output.rotation != source.rotation || output.frameCount != outputFrames) {
                throw new IOException("视频画面或帧数校验失败，未输出文件");
            }
            // Allowed duration drift is the larger of 150 ms and two frame periods. At 30 fps that
            // is 150,000 µs; at 10 fps it is 200,000 µs.
            if (Math.abs(output.durationUs - source.durationUs) > Math.max(150_000D, 2_000_000D / frameRate)) {
                throw new IOException("视频时长校验失败，未输出文件");
            }
            // Audio is copied byte for byte, so sample count and total bytes must match exactly,
            // and audio must be present in both files or in neither.
            boolean sourceHasAudio = source.audioTrack >= 0;
            if (sourceHasAudio != (output.audioTrack >= 0)
                    || source.audioSampleCount != output.audioSampleCount
                    || source.audioBytes != output.audioBytes) {
                throw new IOException("视频音轨完整性校验失败，未输出文件");
            }
            // The gap from first video to first and to last audio sample may move by at most 2 ms
            // between source and output.
            if (sourceHasAudio
                    && (Math.abs(source.firstAudioTimeUs - source.firstVideoTimeUs
                    - (output.firstAudioTimeUs - output.firstVideoTimeUs)) > 2_000L
                    || Math.abs(source.lastAudioTimeUs - source.firstVideoTimeUs
                    - (output.lastAudioTimeUs - output.firstVideoTimeUs)) > 2_000L)) {
                throw new IOException("视频音画时间校验失败，未输出文件");
            }
            // Only the smallest verified candidate is kept; larger ones are deleted at once.
            if (bestFile == null || candidate.length() < bestFile.length()) {
                if (bestFile != null) bestFile.delete();
                bestFile = candidate;
                bestInfo = output;
            } else {
                candidate.delete();
            }
            if (!targetKnown || bestFile.length() <= targetBytes) break;
            // The next bitrate scales with the overshoot, with a further 8 % margin, and never
            // drops below the floor. Example: an 11,000,000-byte result for a 10,000,000 target at
            // 1,161,414 bps gives 1,161,414 × 10/11 × 0.92 = 971,364 bps.
            long adjusted = Math.max(minimumVideoBitrate,
                    Math.round((double) targetBytes / bestFile.length() * bitrate * 0.92D));
            // If the floor prevents any further reduction, another pass would produce the same
            // size, so the loop ends.
            if (adjusted >= bitrate) break;
            bitrate = adjusted;
        }
        checkCancelled();
        VideoInfo acceptedInfo = source;
        if (bestFile == null) throw new IOException("手机未生成有效视频");
        // An untouched source that already fits the output form is preferred to any re-encode that
        // is not smaller; the reported info then describes the source.
        if (sourceFits && bestFile.length() >= input.length()) {
            bestFile.delete();
            bestFile = input;
        } else {
            acceptedInfo = bestInfo;
        }
        // A re-encode that is not smaller but had to be kept is not described as the original.
        return buildResult(bestFile, baseName, targetBytes, input.length(), acceptedInfo,
                !targetKnown && bestFile != input && bestFile.length() >= input.length()
                        ? "已重新编码，但未能比原视频更小" : null);
    }

    /**
     * Each pass rebuilds the OOXML zip from the original input at maximum deflate level. Entries
     * are copied as they are, except JPEGs under the part root's media folder, which are
     * re-encoded at the pass quality when that makes them smaller. The smallest candidate, or the
     * input itself, is returned; with a target the loop stops at the first candidate at or under
     * it.
     */
    public static File compressOffice(File input, File workDir, String extension, long targetBytes, ProgressListener listener) throws IOException {
        int[] qualities = targetBytes > 0
                ? new int[]{WEB_QUALITY, BALANCED_QUALITY, SUBMISSION_QUALITY}
                : new int[]{WEB_QUALITY};
        File best = input;
        for (int quality : qualities) {
            checkCancelled();
            File candidate = new File(workDir, "office-" + quality + extension);
            // Any extension other than .pptx and .docx is treated as a workbook.
            String root = extension.equals(".pptx") ? "ppt/" : extension.equals(".docx") ? "word/" : "xl/";
            String mainPart = root + (extension.equals(".pptx") ? "presentation.xml"
                    : extension.equals(".docx") ? "document.xml" : "workbook.xml");
            boolean foundMain = false;
            try (ZipFile archive = new ZipFile(input);
                 ZipOutputStream output = new ZipOutputStream(new FileOutputStream(candidate))) {
                output.setLevel(Deflater.BEST_COMPRESSION);
                Enumeration<? extends ZipEntry> values = archive.entries();
                long totalSize = 0L;
                int entries = 0;
                while (values.hasMoreElements()) {
                    checkCancelled();
                    ZipEntry entry = values.nextElement();
                    String entryName = entry.getName();
                    // Finding the main part is recorded here but only checked after the whole
                    // archive is written, so a candidate is built even for an invalid file before
                    // the error.
                    if (entryName.equals(mainPart)) foundMain = true;
                    if (entryName.startsWith("_xmlsignatures/")) {
                        throw new IOException("文档含数字签名，请使用未签名原件");
                    }
                    // A declared size of -1 (unknown) or over 512 MiB rejects the file, since
                    // copyExpectedLength needs an exact length to compare against.
                    if (entry.getSize() < 0L || entry.getSize() > 536_870_912L) {
                        throw new IOException("文档展开体积过大，请使用在线处理");
                    }
                    totalSize += entry.getSize();
                    if (totalSize > MAX_TOTAL_FILE_BYTES) {
                        throw new IOException("文档展开体积过大，请使用在线处理");
                    }
                    // A fresh entry keeps only the name and time, so each entry is written with
                    // the output's default method and the best-compression level set above.
                    ZipEntry copy = new ZipEntry(entryName);
                    if (entry.getTime() >= 0L) copy.setTime(entry.getTime());
                    output.putNextEntry(copy);
                    entries++;
                    listener.report("本机压缩 Office：资源 " + entries + "（质量 " + quality + "）");
                    try (InputStream entryInput = archive.getInputStream(entry)) {
                        String lowerName = entryName.toLowerCase(Locale.ROOT);
                        // Only JPEGs smaller than 32 MiB are loaded into memory for re-encoding;
                        // larger ones are streamed like any other entry.
                        if (entryName.startsWith(root + "media/")
                                && (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg"))
                                && entry.getSize() < 33_554_432L) {
                            ByteArrayOutputStream original = new ByteArrayOutputStream();
                            copyExpectedLength(entryInput, entry.getSize(), original);
                            byte[] bytes = original.toByteArray();
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            bounds.inJustDecodeBounds = true;
                            // Bounds-only decode gives the pixel size without allocating pixels,
                            // so the 12,000,000-pixel limit is checked before a full decode.
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                            Bitmap bitmap = null;
                            // Rotated or oversized images are copied unchanged.
                            if (new ExifInterface(new ByteArrayInputStream(bytes))
                                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                                    <= ExifInterface.ORIENTATION_NORMAL
                                    && bounds.outWidth > 0 && bounds.outHeight > 0
                                    && (long) bounds.outWidth * bounds.outHeight <= 12_000_000L) {
                                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            }
                            // A null bitmap, from the EXIF or size checks or from a failed decode,
                            // means the original bytes are written unchanged.
                            if (bitmap == null) {
                                output.write(bytes);
                            } else {
                                try {
                                    ByteArrayOutputStream recompressed = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, recompressed);
                                    // The re-encoded JPEG replaces the original only when strictly
                                    // smaller; otherwise the original bytes are written.
                                    if (recompressed.size() < bytes.length) {
                                        bytes = recompressed.toByteArray();
                                    }
                                    output.write(bytes);
                                } finally {
                                    bitmap.recycle();
                                }
                            }
                        } else {
                            // copyExpectedLength fails the whole pass if an entry yields more or
                            // fewer bytes than it declared.
                            copyExpectedLength(entryInput, entry.getSize(), output);
                        }
                    }
                    output.closeEntry();
                }
            }
            // With no main part the file is not a document of the declared kind; the message also
            // covers encrypted files.
            if (!foundMain) {
                throw new IOException("不是有效的 Office 文档，或文档已加密");
            }
            // Strictly smaller only, so ties keep the input, and each pass compares against the
            // best so far, not against the previous pass.
            if (candidate.length() < best.length()) best = candidate;
            if (targetBytes > 0 && best.length() <= targetBytes) return best;
        }
        return best;
    }

    /**
     * Walks a resource dictionary and any form XObjects inside it, re-encoding eligible JPEG
     * images in place. An image stream shared by several pages or forms is handled once.
     * compressed maps a stream to null when it was looked at but left alone, or to the image whose
     * stream was rewritten, and later sightings reuse that entry.
     */
    public static void recompressImages(PDResources resources, int quality, int downsamplingDpi,
            Map<COSStream, float[]> imageScales, IdentityHashMap<COSStream, PDImageXObject> compressed,
            Set<COSBase> visited) throws IOException {
        // visited holds resource dictionaries already walked, which also stops recursion through
        // forms that refer back to themselves.
        if (resources == null || !visited.add(resources.getCOSObject())) return;
        // Works from a fixed list of names so that the puts below do not change the collection
        // being walked.
        ArrayList<COSName> names = new ArrayList<>();
        for (COSName name : resources.getXObjectNames()) {
            names.add(name);
        }
        for (COSName name : names) {
            checkCancelled();
            PDXObject xObject = resources.getXObject(name);
            if (xObject instanceof PDFormXObject) {
                recompressImages(((PDFormXObject) xObject).getResources(), quality, downsamplingDpi,
                        imageScales, compressed, visited);
            } else if (xObject instanceof PDImageXObject) {
                PDImageXObject image = (PDImageXObject) xObject;
                COSStream stream = image.getCOSObject();
                // A stream seen before is not decoded again. When it was rewritten, the image is
                // put back under this resource name.
                if (compressed.containsKey(stream)) {
                    PDImageXObject replacement = compressed.get(stream);
                    if (replacement != null) resources.put(name, replacement);
                    continue;
                }
                // Marks the stream as handled even when it is left unchanged.
                compressed.put(stream, null);
                // Only plain 8-bit JPEG images are touched: no stencil, no soft or hard mask, no
                // Decode array, and at most 12,000,000 pixels. Any other image keeps its original
                // bytes.
                if (!"jpg".equals(image.getSuffix()) || image.isStencil() || image.getBitsPerComponent() != 8
                        || stream.containsKey(COSName.SMASK) || stream.containsKey(COSName.MASK)
                        || stream.containsKey(COSName.DECODE)
                        || (long) image.getWidth() * image.getHeight() > 12_000_000L) {
                    continue;
                }
                // Decodes at full resolution, subsampling 1.
                Bitmap bitmap = image.getImage(null, 1);
                if (bitmap == null) continue;
                try {
                    float[] displaySize = imageScales.get(stream);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // Downsampling needs a DPI and a recorded display size; displaySize holds
                    // width and height in points, 72 per inch.
                    if (downsamplingDpi > 0 && displaySize != null) {
                        float displayWidth = displaySize[0];
                        if (displayWidth > 0F && displaySize[1] > 0F) {
                            float dpi = downsamplingDpi;
                            // Needed pixels are display size × dpi / 72, and the larger of the two
                            // ratios is used so neither side drops below what is needed. Example:
                            // 144 × 72 pt at 200 dpi needs 400 × 200. A 2000 × 1000 image gets
                            // scale 0.2 and becomes 400 × 200.
                            double neededWidth = Math.ceil(displayWidth * dpi / 72.0D);
                            double sourceWidth = width;
                            double neededHeight = Math.ceil(displaySize[1] * dpi / 72.0D);
                            double sourceHeight = height;
                            double scale = Math.min(1.0D, Math.max(neededWidth / sourceWidth, neededHeight / sourceHeight));
                            // Reductions of less than 5 % are skipped and the image keeps its
                            // size.
                            if (scale < 0.95D) {
                                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                                        Math.max(1, (int) Math.ceil(sourceWidth * scale)),
                                        Math.max(1, (int) Math.ceil(sourceHeight * scale)), true);
                                // createScaledBitmap may return the same bitmap when the size does
                                // not change, and that one must not be recycled here.
                                if (scaled != bitmap) {
                                    bitmap.recycle();
                                    bitmap = scaled;
                                }
                            }
                        }
                    }
                    ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, encoded);
                    // The new JPEG is kept only if shorter than the stream's current encoded
                    // length; otherwise the stream stays untouched and its cache entry stays null.
                    if (encoded.size() < stream.getLength()) {
                        // The raw output stream stores the bytes with no filter applied, so the
                        // stream dictionary is then set to say how to read them.
                        try (OutputStream output = stream.createRawOutputStream()) {
                            encoded.writeTo(output);
                        }
                        // The Android JPEG encoder writes 8-bit RGB, so filter, color space, depth
                        // and size are all rewritten, and old DecodeParms would no longer apply.
                        stream.setItem(COSName.FILTER, COSName.DCT_DECODE);
                        stream.removeItem(COSName.DECODE_PARMS);
                        stream.setItem(COSName.COLORSPACE, COSName.DEVICERGB);
                        stream.setInt(COSName.BITS_PER_COMPONENT, 8);
                        stream.setInt(COSName.WIDTH, bitmap.getWidth());
                        stream.setInt(COSName.HEIGHT, bitmap.getHeight());
                        compressed.put(stream, image);
                    }
                } finally {
                    // Runs whether or not the image was replaced; after scaling, bitmap refers to
                    // the scaled copy.
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Copies in 32 KiB chunks, checking for cancellation between chunks; neither stream is closed
     * here.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        while (true) {
            int read = input.read(buffer);
            if (read == -1) return;
            checkCancelled();
            output.write(buffer, 0, read);
        }
    }

    /**
     * Appends every sample of the probed audio track to an already started muxer. Times are
     * shifted by the same startTimeUs the video decoder used, so the original offset between the
     * two tracks is kept.
     */
    public static void copyAudioTrack(File input, VideoInfo source, MediaMuxer muxer, int muxerTrack) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(input.getPath());
            extractor.selectTrack(source.audioTrack);
            // The buffer is at least 256 KiB, or larger if the track declares a bigger maximum
            // input size.
            ByteBuffer buffer = ByteBuffer.allocateDirect(Math.max(
                    256 * 1024, getIntOrDefault(source.audioFormat, MediaFormat.KEY_MAX_INPUT_SIZE, 0)));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                checkCancelled();
                buffer.clear();
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) break;
                long time = extractor.getSampleTime() - source.startTimeUs;
                // A negative shifted time could only come from a sample earlier than startTimeUs,
                // which probeVideo rules out for the same file.
                if (time < 0L) throw new IOException("音轨时间戳无效");
                // Only the key-frame bit of the extractor flags is passed to the muxer.
                info.set(0, size, time,
                        extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME);
                // The muxer writes from position to limit, so both are set to the sample just
                // read.
                buffer.position(0);
                buffer.limit(size);
                muxer.writeSampleData(muxerTrack, buffer, info);
                if (!extractor.advance()) break;
            }
        } finally {
            extractor.release();
        }
    }

    /**
     * Copies a stream that must be exactly expectedLength bytes long. Example: with 100 expected,
     * a stream giving 120 fails as soon as the running total passes 100, and one giving 80 fails
     * at the end.
     */
    public static void copyExpectedLength(InputStream input, long expectedLength, OutputStream output) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long written = 0;
        while (true) {
            int read = input.read(buffer);
            if (read == -1) break;
            checkCancelled();
            written += read;
            // The check comes before the write, so excess bytes never reach the output.
            if (written > expectedLength) throw new IOException("文档资源展开大小不符");
            output.write(buffer, 0, read);
        }
        if (written != expectedLength) throw new IOException("文档资源长度不符");
    }

    /**
     * Decodes a whole image file into a bitmap. A bounds-only decode first rejects unreadable
     * files and files over 12,000,000 pixels before any pixel memory is allocated.
     */
    public static Bitmap decodeBitmap(File file) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("无法读取图片");
        }
        if ((long) bounds.outWidth * bounds.outHeight > 12_000_000L) {
            throw new IOException("本机当前支持不超过1200万像素的图片；请改用在线处理");
        }

        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            throw new IOException("图片解码失败");
        }
        return bitmap;
    }

    /**
     * Deletes children before their directory so the directory is empty when its own delete runs.
     * A null listing is skipped, and failed deletes are ignored.
     */
    public static void deleteRecursively(File entry) {
        if (entry.isDirectory()) {
            File[] children = entry.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        entry.delete();
    }

    /**
     * Returns the text from the last dot, lowercased, including the dot. Example: "Report.PDF"
     * gives ".pdf", "a.tar.gz" gives ".gz", and a name with no dot gives "".
     */
    public static String getExtension(String name) {
        int separator = name.lastIndexOf('.');
        return separator < 0 ? "" : name.substring(separator).toLowerCase(Locale.ROOT);
    }

    /**
     * Each fact is a two-element array, label then value, which formatInspection reads back by
     * position.
     */
    public static void addFact(JSONArray facts, String label, Object value) {
        facts.put(new JSONArray().put(label).put(value));
    }

    /**
     * Builds a JSON description of a picked file: name, size, kind, facts, a scope note and, for
     * PDFs and archives, a per-category byte breakdown. status stays "partial" unless a branch
     * finishes with a known size or returns early as "ready". A temporary cache folder is deleted
     * in every case, including early returns and exceptions.
     */
    public static JSONObject inspectFile(MainActivity activity, Uri uri, String name) throws IOException, JSONException {
        // Size from the content provider, -1 if unknown; any failure of the query is ignored and
        // leaves -1.
        long bytes = -1;
        try (Cursor cursor = activity.getContentResolver().query(
                uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                bytes = cursor.getLong(0);
            }
        } catch (Exception ignored) {}
        JSONObject result = new JSONObject()
                .put("name", name).put("bytes", bytes).put("status", "partial")
                .put("facts", new JSONArray()).put("categories", new JSONArray());
        // Only file: URIs get a size from the file system. The JSON already holds the queried
        // value and is updated only when the breakdown completes.
        if (bytes < 0 && "file".equals(uri.getScheme())) bytes = new File(uri.getPath()).length();
        File cacheDir = new File(activity.getCacheDir(), "structure-" + UUID.randomUUID());
        cacheDir.mkdirs();
        // One row per category, in the order of categoryKeys: [0] is encoded bytes and [1] is the
        // object or entry count.
        long[][] categories = new long[7][2];
        JSONArray facts = result.getJSONArray("facts");
        String fileName = name.toLowerCase(Locale.ROOT);
        try {
            if (fileName.endsWith(".pdf")) {
                if (bytes > MAX_SINGLE_FILE_BYTES) {
                    return result.put("scope", "PDF超过256 MiB，暂只显示基础信息，页数及资源占比未知。");
                }
                PDFBoxResourceLoader.init(activity);
                InputStream source = activity.getContentResolver().openInputStream(uri);
                if (source == null) throw new IOException("无法读取文件");
                try (InputStream input = new LimitedInputStream(source)) {
                    // Keeps up to 16 MiB of the parsed PDF in memory, with the rest going to
                    // temporary files in cacheDir with no size limit.
                    MemoryUsageSetting memory = MemoryUsageSetting.setupMixed(16 * 1024 * 1024, -1);
                    memory.setTempDir(cacheDir);
                    try (PDDocument document = PDDocument.load(input, "", null, null, memory)) {
                        // Identity sets, so a PDF object shared by many pages is counted once
                        // however often it is referenced.
                        Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<>());
                        Set<COSBase> fonts = Collections.newSetFromMap(new IdentityHashMap<>());
                        Set<COSBase> masks = Collections.newSetFromMap(new IdentityHashMap<>());
                        Set<COSBase> content = Collections.newSetFromMap(new IdentityHashMap<>());
                        ArrayList<COSStream> streams = new ArrayList<>();
                        // Marks each page's content streams first, whether Contents is a single
                        // stream or an array, so they can be told apart from other streams later.
                        for (PDPage page : document.getPages()) {
                            COSBase contents = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
                            if (contents instanceof COSStream) {
                                content.add(contents);
                            } else if (contents instanceof COSArray) {
                                for (int i = 0; i < ((COSArray) contents).size(); i++) {
                                    COSBase item = ((COSArray) contents).getObject(i);
                                    if (item instanceof COSStream) content.add(item);
                                }
                            }
                        }
                        // Walks every object in the file and then the catalog; the shared seen set
                        // means each object is classified once.
                        for (COSObject object : document.getDocument().getObjects()) {
                            collectPdfObjects(object, seen, fonts, masks, streams, 0);
                        }
                        collectPdfObjects(document.getDocumentCatalog().getCOSObject(),
                                seen, fonts, masks, streams, 0);
                        // Each stream goes into exactly one category, checked in this order: font
                        // program, mask or image mask, image, page content, other. So a mask image
                        // is counted as a mask, not an image.
                        for (COSStream stream : streams) {
                            if (fonts.contains(stream)) {
                                categories[2][0] += stream.getLength();
                                categories[2][1]++;
                            } else if (masks.contains(stream)
                                    || stream.getBoolean(COSName.IMAGE_MASK, null, false)) {
                                categories[1][0] += stream.getLength();
                                categories[1][1]++;
                            } else if (COSName.IMAGE.equals(stream.getCOSName(COSName.SUBTYPE))) {
                                categories[0][0] += stream.getLength();
                                categories[0][1]++;
                            } else if (content.contains(stream)) {
                                categories[3][0] += stream.getLength();
                                categories[3][1]++;
                            } else {
                                categories[5][0] += stream.getLength();
                                categories[5][1]++;
                            }
                        }
                        addFact(facts, "页数", document.getNumberOfPages());
                        addFact(facts, "嵌入字体程序", fonts.size());
                        result.put("kind", "pdf");
                    }
                }
                result.put("scope", "按唯一PDF对象的编码体积统计，共享资源只计一次；未渲染或核验画质，占比不是可压缩下限。");
            } else if (fileName.matches(".*\\.(zip|docx|pptx|xlsx)$")) {
                if (bytes > MAX_SINGLE_FILE_BYTES) {
                    return result.put("scope", "此文件超过256 MiB，本机暂不复制展开目录，内部资源占比未知。");
                }
                // ZipFile needs a real file, so the picked document is first copied into the cache
                // folder.
                File zipFile = new File(cacheDir, "source.zip");
                InputStream source = activity.getContentResolver().openInputStream(uri);
                if (source == null) throw new IOException("无法读取文件");
                try (InputStream input = new LimitedInputStream(source);
                     OutputStream output = new FileOutputStream(zipFile)) {
                    copyStream(input, output);
                }
                int entries = 0, slides = 0, worksheets = 0;
                try (ZipFile archive = new ZipFile(zipFile)) {
                    Enumeration<? extends ZipEntry> values = archive.entries();
                    while (values.hasMoreElements()) {
                        checkCancelled();
                        ZipEntry entry = values.nextElement();
                        // Directory entries are skipped and not counted toward the entry limit.
                        if (entry.isDirectory()) continue;
                        if (++entries > MAX_ZIP_ENTRIES) throw new IOException("目录条目过多");
                        String entryName = entry.getName().toLowerCase(Locale.ROOT);
                        long compressedSize = entry.getCompressedSize();
                        // An entry with no known compressed size cannot be placed in a category,
                        // so the whole breakdown fails.
                        if (compressedSize < 0) throw new IOException("条目大小未知");
                        // Category from the lowercased extension: fonts 2, images 0, audio/video
                        // 4, XML and .rels 3, anything else 5.
                        int category = entryName.matches(".*\\.(ttf|otf|odttf|fntdata|woff2?)$")
                                ? 2
                                : entryName.matches(".*\\.(jpg|jpeg|png|gif|webp|bmp|tiff?|svg|emf|wmf)$")
                                ? 0
                                : entryName.matches(".*\\.(mp4|mov|mkv|avi|mp3|wav|aac|m4a|webm)$")
                                ? 4
                                : entryName.matches(".*\\.(xml|rels)$") ? 3 : 5;
                        categories[category][0] += compressedSize;
                        categories[category][1]++;
                        // Counts only top-level slide and worksheet parts:
                        // "ppt/slides/slide12.xml" matches, but
                        // "ppt/slides/_rels/slide12.xml.rels" does not.
                        if (entryName.matches("ppt/slides/slide[0-9]+\\.xml")) slides++;
                        if (entryName.matches("xl/worksheets/sheet[0-9]+\\.xml")) worksheets++;
                    }
                }
                addFact(facts, "包内文件", entries);
                if (slides > 0) addFact(facts, "幻灯片", slides);
                if (worksheets > 0) addFact(facts, "工作表", worksheets);
                result.put("kind", "archive")
                        .put("scope", "按Office/ZIP目录的压缩条目体积统计；不展开嵌套文件，Word页数需排版后确定。");
                // When the provider gave no size, the copied file's length is used, so the
                // breakdown can still be finished.
                if (bytes < 0) bytes = zipFile.length();
            } else if (fileName.matches(".*\\.(jpg|jpeg|png|webp|gif|bmp)$")) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(input, null, bounds);
                }
                if (bounds.outWidth <= 0) throw new IOException("未读到图片尺寸");
                addFact(facts, "像素尺寸", bounds.outWidth + " × " + bounds.outHeight);
                addFact(facts, "格式", bounds.outMimeType);
                return result.put("kind", "image").put("status", "ready")
                        .put("scope", "仅读取图片尺寸，不解码或重采样；透明通道等未单列体积。");
            } else if (fileName.matches(".*\\.(mp4|mov|m4v|mkv|webm|avi|mp3|m4a|wav|aac|flac)$")) {
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(activity, uri, null);
                    addFact(facts, "轨道数", extractor.getTrackCount());
                    for (int i = 0; i < extractor.getTrackCount(); i++) {
                        MediaFormat format = extractor.getTrackFormat(i);
                        addFact(facts, "轨道" + (i + 1), format.getString(MediaFormat.KEY_MIME));
                        if (format.containsKey(MediaFormat.KEY_WIDTH)
                                && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                            addFact(facts, "轨道尺寸", format.getInteger(MediaFormat.KEY_WIDTH)
                                    + " × " + format.getInteger(MediaFormat.KEY_HEIGHT));
                        }
                        if (format.containsKey(MediaFormat.KEY_DURATION)) {
                            addFact(facts, "轨道时长", String.format(Locale.ROOT, "%.2f 秒",
                                    format.getLong(MediaFormat.KEY_DURATION) / 1_000_000D));
                        }
                    }
                } finally {
                    extractor.release();
                }
                return result.put("kind", "media").put("status", "ready")
                        .put("scope", "读取系统媒体索引，不解码；轨道体积尚未单列，不按估计码率冒充实际占比。");
            } else {
                return result.put("scope", "当前格式暂不支持详细结构读取，显示基础信息。");
            }
            // Without a file size no percentages can be computed, so the result stays "partial"
            // with a note added to the scope.
            if (bytes < 0) {
                return result.put("scope", result.optString("scope") + " 文件大小未知，不显示占比。");
            }
            long accounted = 0;
            for (int i = 0; i < 6; i++) accounted += categories[i][0];
            // A sum larger than the file means the counting is inconsistent, so the call fails
            // rather than showing a negative structure row.
            if (accounted > bytes) throw new IOException("资源体积超过文件大小");
            // Everything not attributed to a category counts as structure.
            categories[6][0] = bytes - accounted;
            JSONArray output = new JSONArray();
            // Percent is bytes × 100 / file size. Example: 400,000 image bytes in a 1,000,000-byte
            // file gives 40.0. The structure row has a null count because it is a remainder, not a
            // set of objects.
            for (int i = 0; i < categories.length; i++) {
                output.put(new JSONObject()
                        .put("key", categoryKeys[i]).put("label", categoryLabels[i])
                        .put("bytes", categories[i][0])
                        .put("count", i == 6 ? JSONObject.NULL : categories[i][1])
                        .put("percent", bytes == 0 ? 0D : categories[i][0] * 100D / bytes));
            }
            return result.put("bytes", bytes).put("status", "ready").put("categories", output);
        } finally {
            deleteRecursively(cacheDir);
        }
    }

    /**
     * Returns defaultValue when the key is missing, and also when reading it throws, such as for a
     * value stored with another type.
     */
    public static int getIntOrDefault(MediaFormat format, String key, int defaultValue) {
        try {
            return format.containsKey(key) ? format.getInteger(key) : defaultValue;
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Reads a video file's tracks and collects what compressVideo needs: the single video track's
     * format, cropped size, rotation, frame count and first and last times, plus AAC audio sample
     * count, byte total and times. It also computes a frame rate, a duration and startTimeUs, the
     * earliest sample time across both tracks, and rejects layouts that could not be copied
     * without loss.
     */
    public static VideoInfo probeVideo(File input) throws IOException {
        VideoInfo info = new VideoInfo();
        // -1 marks tracks and times not yet seen.
        info.videoTrack = -1;
        info.audioTrack = -1;
        info.firstVideoTimeUs = -1;
        info.lastVideoTimeUs = -1;
        info.firstAudioTimeUs = -1;
        info.lastAudioTimeUs = -1;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(input.getPath());
            // Exactly one video track, at most one audio track and only AAC are allowed; any other
            // track type, such as subtitles, rejects the file.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    if (info.videoTrack >= 0) throw new IOException("多视频轨文件请使用在线处理");
                    info.videoTrack = i;
                    info.format = format;
                    info.mime = mime;
                } else if (mime != null && mime.startsWith("audio/")) {
                    if (info.audioTrack >= 0) {
                        throw new IOException("多音轨视频请使用在线处理，避免丢失音轨");
                    }
                    if (!MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
                        throw new IOException("本机当前保留 AAC 音轨；此音频格式请使用在线处理");
                    }
                    info.audioTrack = i;
                    info.audioFormat = format;
                } else {
                    throw new IOException("视频包含字幕或额外轨道，请使用在线处理以保留完整内容");
                }
            }
            if (info.format == null) throw new IOException("文件中未找到视频画面");
            // Treats PQ or HLG transfer, BT.2020 primaries, or a 10-bit or higher profile of HEVC,
            // AVC, AV1 or VP9 as HDR. Those sources are refused because the surface path
            // re-encodes to 8-bit AVC.
            int profile = getIntOrDefault(info.format, MediaFormat.KEY_PROFILE, 0);
            boolean hdr = getIntOrDefault(info.format, MediaFormat.KEY_COLOR_TRANSFER, 0)
                    == MediaFormat.COLOR_TRANSFER_ST2084
                    || getIntOrDefault(info.format, MediaFormat.KEY_COLOR_TRANSFER, 0)
                    == MediaFormat.COLOR_TRANSFER_HLG
                    || getIntOrDefault(info.format, MediaFormat.KEY_COLOR_STANDARD, 0)
                    == MediaFormat.COLOR_STANDARD_BT2020
                    || ("video/hevc".equals(info.mime)
                    && (profile & (MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10
                    | MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10
                    | MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus)) != 0)
                    || ("video/avc".equals(info.mime)
                    && (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10
                    || profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422
                    || profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444))
                    || ("video/av01".equals(info.mime)
                    && (profile & (MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10
                    | MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10
                    | MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10Plus)) != 0)
                    || ("video/x-vnd.on2.vp9".equals(info.mime)
                    && (profile & (MediaCodecInfo.CodecProfileLevel.VP9Profile2
                    | MediaCodecInfo.CodecProfileLevel.VP9Profile3
                    | MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR
                    | MediaCodecInfo.CodecProfileLevel.VP9Profile3HDR
                    | MediaCodecInfo.CodecProfileLevel.VP9Profile2HDR10Plus
                    | MediaCodecInfo.CodecProfileLevel.VP9Profile3HDR10Plus)) != 0);
            if (hdr) throw new IOException("HDR/10位视频暂请使用在线处理，避免亮度或颜色改变");
            int encodedWidth = info.format.getInteger(MediaFormat.KEY_WIDTH);
            int encodedHeight = info.format.getInteger(MediaFormat.KEY_HEIGHT);
            // Crop bounds are inclusive, so the visible width is right − left + 1. Example:
            // 1920×1088 coded with crop bottom 1079 and top 0 gives a 1080-pixel height.
            int cropWidth = info.format.containsKey(MediaFormat.KEY_CROP_RIGHT)
                    ? getIntOrDefault(info.format, MediaFormat.KEY_CROP_RIGHT, encodedWidth - 1)
                    - getIntOrDefault(info.format, MediaFormat.KEY_CROP_LEFT, 0) + 1
                    : encodedWidth;
            int cropHeight = info.format.containsKey(MediaFormat.KEY_CROP_BOTTOM)
                    ? getIntOrDefault(info.format, MediaFormat.KEY_CROP_BOTTOM, encodedHeight - 1)
                    - getIntOrDefault(info.format, MediaFormat.KEY_CROP_TOP, 0) + 1
                    : encodedHeight;
            info.width = cropWidth;
            info.height = cropHeight;
            if (info.width <= 0 || info.height <= 0) throw new IOException("视频分辨率无效");
            info.rotation = getIntOrDefault(info.format, MediaFormat.KEY_ROTATION, 0);
            if (info.rotation % 90 != 0) throw new IOException("此旋转角度暂不支持本机处理");
            // Normalises any multiple of 90 into 0–359, e.g. -90 becomes 270 and 450 becomes 90.
            info.rotation = (info.rotation % 360 + 360) % 360;
            extractor.selectTrack(info.videoTrack);
            // Walks every video sample without reading data, counting frames and noting the first
            // and the largest time. Any encrypted sample rejects the file.
            while (true) {
                checkCancelled();
                long videoTimeUs = extractor.getSampleTime();
                if (videoTimeUs == -1) break;
                if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
                    throw new IOException("受保护的视频无法在本机处理");
                }
                if (info.frameCount == 0) info.firstVideoTimeUs = videoTimeUs;
                info.lastVideoTimeUs = Math.max(info.lastVideoTimeUs, videoTimeUs);
                info.frameCount++;
                if (!extractor.advance()) break;
            }
            if (info.frameCount < 1) throw new IOException("视频没有可解码的画面");
            // The container frame rate may be stored as an int or a float, so both reads are tried
            // before falling back to 0.
            double containerFrameRate;
            try {
                containerFrameRate = info.format.getInteger(MediaFormat.KEY_FRAME_RATE);
            } catch (Exception e) {
                try {
                    containerFrameRate = info.format.getFloat(MediaFormat.KEY_FRAME_RATE);
                } catch (Exception ignored) {
                    containerFrameRate = 0D;
                }
            }
            // Measured rate is (frames − 1) over the time span. Example: 300 frames from 0 to
            // 9,966,667 µs gives 30.0. It is preferred over the container value when it falls in
            // (0, 240]; if neither does, 30 is used.
            double measuredFrameRate = info.frameCount > 1
                    && info.lastVideoTimeUs > info.firstVideoTimeUs
                    ? (info.frameCount - 1) * 1_000_000D / (info.lastVideoTimeUs - info.firstVideoTimeUs)
                    : 0D;
            if (measuredFrameRate > 0D && measuredFrameRate <= 240D) {
                info.frameRate = measuredFrameRate;
            } else if (containerFrameRate > 0D && containerFrameRate <= 240D) {
                info.frameRate = containerFrameRate;
            } else {
                info.frameRate = 30D;
            }
            // Duration adds one frame period for the last frame's display time. In the 30 fps
            // example that is 9,966,667 + 33,333 = 10,000,000 µs.
            long lastDisplayDurationUs = Math.max(1L, Math.round(1_000_000D / info.frameRate));
            info.durationUs = info.lastVideoTimeUs - info.firstVideoTimeUs + lastDisplayDurationUs;
            extractor.unselectTrack(info.videoTrack);

            // A fresh extractor with only the audio track selected reads every audio sample's size
            // to sum the bytes; compressVideo later requires the output to match these totals
            // exactly.
            if (info.audioTrack >= 0) {
                extractor.release();
                extractor = new MediaExtractor();
                extractor.setDataSource(input.getPath());
                extractor.selectTrack(info.audioTrack);
                ByteBuffer inspectionBuffer = ByteBuffer.allocateDirect(Math.max(
                        256 * 1024, getIntOrDefault(info.audioFormat, MediaFormat.KEY_MAX_INPUT_SIZE, 0)));
                while (true) {
                    checkCancelled();
                    long time = extractor.getSampleTime();
                    if (time == -1) break;
                    if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
                        throw new IOException("受保护音轨无法在本机处理");
                    }
                    inspectionBuffer.clear();
                    int size = extractor.readSampleData(inspectionBuffer, 0);
                    if (size < 0) break;
                    if (info.audioSampleCount == 0) info.firstAudioTimeUs = time;
                    info.lastAudioTimeUs = time;
                    info.audioBytes += size;
                    info.audioSampleCount++;
                    if (!extractor.advance()) break;
                }
                if (info.audioSampleCount == 0) throw new IOException("音轨为空或损坏，请使用在线处理检查原文件");
            }
            // The earlier of the first video and first audio time. Both tracks are later shifted
            // by it so the output starts at 0.
            info.startTimeUs = info.audioTrack >= 0
                    ? Math.min(info.firstVideoTimeUs, info.firstAudioTimeUs)
                    : info.firstVideoTimeUs;
            return info;
        } finally {
            extractor.release();
        }
    }

    /**
     * Three checks in order: NativeCore.verifyPackage must return true, the app must not be built
     * as debuggable, and no debugger may be attached or awaited. The first failure throws.
     */
    public static void verifyClient(Context context) throws IOException {
        if (!NativeCore.verifyPackage(context)) {
            throw new IOException("客户端完整性验证失败，请从官方渠道重新安装");
        }
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            throw new IOException("发布版不允许调试模式");
        }
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            throw new IOException("发布版不允许调试连接");
        }
    }

    /**
     * Wraps a finished video as a CompressResult named baseName + "_压缩.mp4". When no message is
     * given, one is chosen by comparing the output with the target, or with the original size when
     * there is no target. The text adds sizes, output dimensions and whether the AAC track was
     * kept.
     */
    public static CompressResult buildResult(File output, String baseName, long targetBytes, long originalBytes, VideoInfo info, String message) {
        if (message == null) {
            if (targetBytes > 0) {
                message = output.length() <= targetBytes
                        ? "已达到目标大小"
                        : "未达到目标大小；已保留分辨率和音轨，请调整目标或选择较低分辨率";
            } else {
                message = output.length() < originalBytes
                        ? "本机视频压缩完成" : "原视频已较精简，保留原文件";
            }
        }
        return new CompressResult(output, baseName + "_压缩.mp4", "video/mp4",
                message + "\n原大小：" + formatSizeCompact(originalBytes) + " → " + formatSizeCompact(output.length())
                        + "\n输出 " + info.width + "×" + info.height + "，"
                        + (info.audioTrack >= 0 ? "保留原 AAC 音轨" : "原视频无音轨")
                        + "\n文件仅在手机本机处理，未上传。");
    }

    /**
     * Licence check, then dispatch: a single .zip with any operation ending in "compress" goes to
     * ArchiveCompressor, "video-compress" goes to compressVideo, "doc-merge" merges PDFs, and the
     * rest are single-file image, PDF password, PDF or Office jobs. Each path verifies its output
     * before returning. Any throwable, checked or not, reaches the caller through sneakyThrow.
     */
    public static CompressResult processFile(MainActivity activity, String operation, List<File> files, List<String> names, File workDir, long targetBytes, String password, ProgressListener listener, int maxShortSide, int maxFps) {
        // Checked exceptions are passed on to the caller unchanged.
        try {
            LicenseManager.ensureLicenseValid(activity);
            checkCancelled();
            // This check runs before the operation itself is examined, so an image or document
            // compress request with a single ZIP also takes the archive path.
            if (files.size() == 1 && operation.endsWith("compress")
                    && getExtension(names.get(0)).equals(".zip")) {
                File file = files.get(0);
                String originalName = names.get(0);
                LicenseManager.ensureLicenseValid(activity);
                return new ArchiveCompressor(activity, workDir, listener)
                        .compress(file, originalName, targetBytes, maxShortSide, maxFps);
            }
            // "archive-compress" without exactly one .zip ends here.
            if (operation.equals("archive-compress")) throw new IOException("整包压缩请选择一个ZIP压缩包");
            if ("video-compress".equals(operation)) {
                if (files.size() != 1) {
                    throw new IOException("本机视频压缩每次选择一个视频；ZIP 请使用在线处理");
                }
                return compressVideo(files.get(0), names.get(0), workDir,
                        targetBytes, maxShortSide, maxFps, listener);
            }
            // PDFBox needs its resources initialised before any PDF is loaded by the paths below.
            PDFBoxResourceLoader.init(activity.getApplicationContext());
            if (!isSupportedOperation(operation)) {
                throw new IOException("此工具尚不支持本机运行，请关闭本机开关后使用在线处理");
            }
            if (files.isEmpty()) throw new IOException("请先选择文件");
            String name = names.get(0);
            String extension = getExtension(name);
            String baseName = name.substring(0, name.length() - extension.length());
            File destination = new File(workDir, "result" + extension);
            // Size of the first input, used only for the before/after line in the message.
            long originalBytes = files.get(0).length();

            if (operation.equals("doc-merge")) {
                // Every name must end in .pdf. Each file is opened and validated, and its pages
                // are summed before merging, so the merged page count can be checked.
                if (files.size() < 2) throw new IOException("至少选择两个 PDF；可分次添加，按列表顺序合并");
                int totalPages = 0;
                for (String fileName : names) {
                    if (!getExtension(fileName).equals(".pdf")) {
                        throw new IOException("本机合并目前支持 PDF；PPT 合并请关闭本机开关使用在线处理");
                    }
                }
                destination = new File(workDir, "result.pdf");
                PDFMergerUtility merger = new PDFMergerUtility();
                for (int i = 0; i < files.size(); i++) {
                    checkCancelled();
                    listener.report("检查 PDF " + (i + 1) + "/" + files.size());
                    MemoryUsageSetting memory = MemoryUsageSetting.setupMixed(16 * 1024 * 1024, -1);
                    memory.setTempDir(workDir);
                    try (PDDocument document = PDDocument.load(files.get(i), "", null, null, memory)) {
                        validatePdf(document);
                        totalPages += document.getNumberOfPages();
                    }
                    // The merger is given the file itself. The document loaded for validation is
                    // closed first, so merging reads each file again.
                    merger.addSource(files.get(i));
                }
                merger.setDestinationFileName(destination.getPath());
                listener.report("按选择顺序合并 PDF");
                MemoryUsageSetting memory = MemoryUsageSetting.setupMixed(16 * 1024 * 1024, -1);
                memory.setTempDir(workDir);
                merger.mergeDocuments(memory);
                // The merged file must have exactly the summed page count and only valid page
                // sizes.
                verifyPdf(destination, workDir, totalPages, "");
                return new CompressResult(destination, "合并文件.pdf", "application/pdf",
                        "已在本机按列表顺序合并，共 " + totalPages + " 页；文件未上传。");
            }

            // Every remaining operation takes exactly one file.
            if (files.size() != 1) throw new IOException("此工具每次选择一个文件");
            String outputMime = "application/pdf";
            String suffix = "_压缩";
            if (operation.equals("image-compress")) {
                if (!extension.equals(".jpg") && !extension.equals(".jpeg") && !extension.equals(".png")) {
                    throw new IOException("本机图片压缩目前支持静态 JPG / PNG；其他格式请使用在线处理");
                }
                File inputFile = files.get(0);
                // Walks the PNG chunks before image data to reject animated PNGs.
                try (DataInputStream stream = new DataInputStream(new FileInputStream(inputFile))) {
                    byte[] signature = new byte[8];
                    stream.readFully(signature);
                    // Only files starting with the PNG signature bytes are walked; a JPEG skips
                    // this block.
                    if (signature[0] == (byte) 0x89 && signature[1] == 0x50) {
                        long offset = 8;
                        // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC.
                        // Example: after the 8-byte signature, IHDR with length 13 skips 17 bytes
                        // and moves the offset from 8 to 33.
                        while (offset < inputFile.length()) {
                            int length = stream.readInt();
                            byte[] chunkName = new byte[4];
                            stream.readFully(chunkName);
                            String chunk = new String(chunkName, "US-ASCII");
                            if (chunk.equals("acTL")) {
                                throw new IOException("动态 PNG 请使用在线处理，避免丢失动画");
                            }
                            // acTL must come before the first IDAT in an animated PNG, so scanning
                            // stops at image data or at the end marker.
                            if (chunk.equals("IDAT") || chunk.equals("IEND")) break;
                            // A length that would run past the file end means a corrupt file.
                            // Example: offset 33 in a 1,000-byte file allows at most 955.
                            if (length < 0 || length > inputFile.length() - offset - 12) {
                                throw new IOException("PNG 文件已损坏");
                            }
                            long remaining = length + 4L;
                            while (remaining > 0) {
                                long skipped = stream.skip(remaining);
                                if (skipped <= 0) throw new EOFException();
                                remaining -= skipped;
                            }
                            offset += length + 12L;
                        }
                    }
                }

                destination = inputFile;
                // Re-encoding is skipped altogether when a target is given and the input already
                // meets it.
                if (targetBytes <= 0 || destination.length() > targetBytes) {
                    if (extension.equals(".png")) {
                        Bitmap bitmap = decodeBitmap(destination);
                        try {
                            File encoded = new File(workDir, "image.png");
                            try (OutputStream output = new FileOutputStream(encoded)) {
                                checkCancelled();
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                if ((long) width * height > 12_000_000L) {
                                    throw new IOException("本机图片不能超过1200万像素");
                                }
                                // width × height is at most 12,000,000 after the check above, so
                                // the int array size cannot overflow.
                                int[] pixels = new int[width * height];
                                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                                output.write(NativeCore.encodePng(pixels, width, height));
                            }
                            // The re-encoded PNG is used only if strictly smaller than the input.
                            if (encoded.length() < destination.length()) destination = encoded;
                        } finally {
                            bitmap.recycle();
                        }
                    } else {
                        int orientation = new ExifInterface(destination.getPath())
                                .getAttributeInt(
                                        ExifInterface.TAG_ORIENTATION,
                                        ExifInterface.ORIENTATION_NORMAL);
                        // Re-encoding through a bitmap would drop the EXIF orientation, so any
                        // rotated or mirrored JPEG is refused.
                        if (orientation > ExifInterface.ORIENTATION_NORMAL) {
                            throw new IOException("此图片包含旋转信息，请使用在线处理以保留正确方向");
                        }
                        Bitmap bitmap = decodeBitmap(destination);
                        try {
                            int[] qualities = targetBytes > 0
                                    ? new int[]{WEB_QUALITY, BALANCED_QUALITY, SUBMISSION_QUALITY}
                                    : new int[]{WEB_QUALITY};
                            for (int quality : qualities) {
                                checkCancelled();
                                File previous = destination;
                                listener.report("本机压缩图片（质量 " + quality + "）");
                                destination = new File(workDir, "image-" + quality + extension);
                                try (OutputStream output = new FileOutputStream(destination)) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
                                }
                                // Each quality is kept only if smaller than the best file so far,
                                // so quality 88 is compared with the 92 result when that one was
                                // kept.
                                if (destination.length() >= previous.length()) destination = previous;
                                if (targetBytes > 0 && destination.length() <= targetBytes) break;
                            }
                        } finally {
                            bitmap.recycle();
                        }
                    }
                }
                outputMime = extension.equals(".png") ? "image/png" : "image/jpeg";
            } else if (operation.equals("doc-encrypt") || operation.equals("doc-decrypt")) {
                if (!extension.equals(".pdf")) {
                    throw new IOException("本机加解密目前支持 PDF；Office 文档请使用在线处理");
                }
                if (password.isEmpty()) throw new IOException("请输入 PDF 密码");
                listener.report("正在本机处理 PDF 密码");
                File inputFile = files.get(0);
                // Decryption opens the file with the given user password; encryption opens it with
                // an empty one and then refuses an already encrypted file.
                String loadPassword = operation.equals("doc-decrypt") ? password : "";
                MemoryUsageSetting memory = MemoryUsageSetting.setupMixed(16 * 1024 * 1024, -1);
                memory.setTempDir(workDir);
                try (PDDocument document = PDDocument.load(inputFile, loadPassword, null, null, memory)) {
                    if (!document.getSignatureDictionaries().isEmpty()) {
                        throw new IOException("文件含数字签名，请使用未签名原件");
                    }
                    if (operation.equals("doc-encrypt")) {
                        if (document.isEncrypted()) throw new IOException("请先解除原密码");
                        // The owner password is a random UUID that is never returned, and the
                        // given password becomes the user password. Full access permissions, AES
                        // and a 256-bit key are set.
                        ProtectionPolicy policy = new StandardProtectionPolicy(
                                UUID.randomUUID().toString(), password, new AccessPermission());
                        policy.setEncryptionKeyLength(256);
                        policy.setPreferAES(true);
                        document.protect(policy);
                        suffix = "_已加密";
                    } else {
                        if (!document.isEncrypted()) throw new IOException("该 PDF 未加密");
                        document.setAllSecurityToBeRemoved(true);
                        suffix = "_已解密";
                    }
                    int pageCount = document.getNumberOfPages();
                    document.save(destination);
                    // The saved file is reopened with the password a reader would use: the new one
                    // after encryption, none after decryption.
                    verifyPdf(destination, workDir, pageCount,
                            operation.equals("doc-encrypt") ? password : "");
                }
                outputMime = "application/pdf";
            } else if (extension.equals(".pdf")) {
                File inputFile = files.get(0);
                destination = inputFile;
                int[] pdfQualities = targetBytes > 0
                        ? new int[]{WEB_QUALITY, BALANCED_QUALITY, SUBMISSION_QUALITY}
                        : new int[]{WEB_QUALITY};
                for (int quality : pdfQualities) {
                    checkCancelled();
                    File next = new File(workDir, "pdf-" + quality + ".pdf");
                    MemoryUsageSetting memory = MemoryUsageSetting.setupMixed(16 * 1024 * 1024, -1);
                    memory.setTempDir(workDir);
                    int pages;
                    try (PDDocument document = PDDocument.load(inputFile, "", null, null, memory)) {
                        validatePdf(document);
                        pages = document.getNumberOfPages();
                        Map<COSStream, float[]> imageScales;
                        // Display sizes are collected only with a target. If collecting fails, the
                        // map is emptied and images are only re-encoded; a cancellation during
                        // collection is rethrown.
                        if (targetBytes > 0) {
                            IdentityHashMap<COSStream, float[]> collected = new IdentityHashMap<>();
                            imageScales = collected;
                            // Without display sizes images are only re-encoded, never downsampled.
                            try {
                                for (PDPage page : document.getPages()) {
                                    checkCancelled();
                                    new ImageScaleCollector(page, collected).processPage(page);
                                }
                            } catch (IOException | RuntimeException ignored) {
                                checkCancelled();
                                collected.clear();
                            }
                        } else {
                            imageScales = Collections.emptyMap();
                        }
                        // Fresh per pass: an image used on several pages is re-encoded once per
                        // pass, and each form's resources are walked once.
                        IdentityHashMap<COSStream, PDImageXObject> compressed = new IdentityHashMap<>();
                        Set<COSBase> visitedForms = Collections.newSetFromMap(new IdentityHashMap<>());
                        int pageIndex = 0;
                        for (PDPage page : document.getPages()) {
                            checkCancelled();
                            pageIndex++;
                            listener.report("本机压缩 PDF：第 " + pageIndex + "/" + pages + " 页（质量 " + quality + "）");
                            PDResources resources = page.getResources();
                            int downsamplingDpi = 0;
                            if (targetBytes > 0) {
                                // Downsampling only with a target: quality 92 keeps pixel size, 88
                                // targets 300 dpi and 85 targets 200 dpi.
                                downsamplingDpi = quality == SUBMISSION_QUALITY ? 200 : quality == BALANCED_QUALITY ? 300 : 0;
                            }
                            recompressImages(resources, quality, downsamplingDpi, imageScales, compressed, visitedForms);
                        }
                        document.save(next);
                    }
                    // The new file must have the original page count and valid page sizes, or the
                    // whole call fails.
                    verifyPdf(next, workDir, pages, "");
                    if (next.length() < destination.length()) destination = next;
                    if (targetBytes > 0 && destination.length() <= targetBytes) break;
                }
                outputMime = "application/pdf";
            } else if (Arrays.asList(".pptx", ".docx", ".xlsx").contains(extension)) {
                destination = compressOffice(files.get(0), workDir, extension, targetBytes, listener);
                outputMime = extension.equals(".pptx")
                        ? "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                        : extension.equals(".docx")
                        ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                        : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            } else {
                throw new IOException("本机文档压缩支持 PDF / PPTX / DOCX / XLSX；旧格式请使用在线处理");
            }

            checkCancelled();
            String message;
            // Messages for compress operations compare the result with the target when one is
            // given, and otherwise with the original size.
            if (operation.endsWith("compress")) {
                long resultBytes = destination.length();
                message = targetBytes > 0
                        ? (resultBytes <= targetBytes
                        ? "已达到目标大小" : "未达到目标大小；已保留清晰度，不继续强压")
                        : (resultBytes < originalBytes
                        ? "已完成清晰优先压缩" : "原文件已较精简，保留原文件");
            } else {
                message = "处理完成";
            }
            return new CompressResult(destination, baseName + suffix + extension, outputMime,
                    message + "\n原大小：" + formatSizeCompact(originalBytes) + " → "
                            + formatSizeCompact(destination.length()) + "\n文件仅在本机处理，未上传。");
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Applied to every PDF before it is compressed or merged: encrypted, signed or empty documents
     * are refused.
     */
    public static void validatePdf(PDDocument document) throws IOException {
        if (document.isEncrypted()) throw new IOException("PDF 已加密，请先使用解除文档密码");
        if (!document.getSignatureDictionaries().isEmpty()) throw new IOException("文件含数字签名，请使用未签名原件");
        if (document.getNumberOfPages() == 0) throw new IOException("PDF 没有页面");
    }

    /**
     * Examples: -1 gives "大小未知", 500 gives "500 B", 1,536 gives "1.5 KiB" and 1,572,864 gives
     * "1.50 MiB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 0L) {
            return "大小未知";
        }
        if (bytes >= 1_048_576L) {
            return String.format(Locale.ROOT, "%.2f MiB", bytes / 1_048_576D);
        }
        if (bytes >= 1024L) {
            return String.format(Locale.ROOT, "%.1f KiB", bytes / 1024D);
        }
        return bytes + " B";
    }

    /**
     * Like formatSize but never in bytes and with no unknown case: 500 gives "0.5 KiB".
     */
    public static String formatSizeCompact(long bytes) {
        return String.format(Locale.ROOT, bytes >= 1_048_576L ? "%.2f MiB" : "%.1f KiB",
                bytes / (bytes >= 1_048_576L ? 1_048_576D : 1024D));
    }

    /**
     * "archive-compress" and "video-compress" are listed, but processFile has already handled both
     * before this check is reached.
     */
    public static boolean isSupportedOperation(String operation) {
        return Arrays.asList("archive-compress", "video-compress", "doc-compress", "doc-merge",
                "image-compress", "doc-encrypt", "doc-decrypt").contains(operation);
    }

    /**
     * Writes one line with the name and size, one line per fact, and one line per category with
     * size and percent, then the scope note, all from the JSON built by inspectFile.
     */
    public static String formatInspection(JSONObject inspection) {
        StringBuilder builder = new StringBuilder(inspection.optString("name"));
        builder.append(" · ");
        builder.append(formatSize(inspection.optLong("bytes", -1L)));
        builder.append("\n");
        JSONArray facts = inspection.optJSONArray("facts");
        if (facts != null) {
            for (int i = 0; i < facts.length(); i++) {
                JSONArray fact = facts.optJSONArray(i);
                if (fact != null) {
                    builder.append(fact.optString(0));
                    builder.append("：");
                    builder.append(fact.optString(1));
                    builder.append("\n");
                }
            }
        }
        JSONArray categories = inspection.optJSONArray("categories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                builder.append(category.optString("label"));
                builder.append("：");
                builder.append(formatSize(category.optLong("bytes")));
                builder.append(" · ");
                builder.append(String.format(Locale.ROOT, "%.1f%%", category.optDouble("percent")));
                builder.append("\n");
            }
        }
        return builder.append(inspection.optString("scope")).toString();
    }

    /**
     * Reopens the written PDF with the given password, then requires the expected page count and a
     * positive media-box width and height on every page.
     */
    public static void verifyPdf(File output, File workDir, int expectedPages, String password) throws IOException {
        checkCancelled();
        MemoryUsageSetting memory = MemoryUsageSetting.setupMixed(16 * 1024 * 1024, -1);
        memory.setTempDir(workDir);
        try (PDDocument document = PDDocument.load(output, password, null, null, memory)) {
            if (document.getNumberOfPages() != expectedPages) throw new IOException("PDF 页数校验失败，未输出文件");
            for (PDPage page : document.getPages()) {
                checkCancelled();
                if (page.getMediaBox().getWidth() <= 0 || page.getMediaBox().getHeight() <= 0) {
                    throw new IOException("PDF 页面尺寸无效");
                }
            }
        }
    }

    /**
     * Depth-first walk over a PDF object graph. It records every stream once, and notes which
     * streams are font programs (FontFile, FontFile2, FontFile3) and which are masks (SMask, Mask,
     * or the G group of a soft-mask dictionary).
     */
    public static void collectPdfObjects(COSBase item, Set<COSBase> seen, Set<COSBase> fonts, Set<COSBase> masks, ArrayList<COSStream> streams, int depth) {
        checkCancelled();
        // An object cut off by the depth limit is not added to seen, so it can still be collected
        // later through a shorter path.
        if (item == null || seen.contains(item) || depth > MAX_OBJECT_GRAPH_DEPTH) return;
        seen.add(item);
        // Indirect references are unwrapped one level deeper, so the referenced object itself is
        // what goes into seen.
        if (item instanceof COSObject) {
            collectPdfObjects(((COSObject) item).getObject(), seen, fonts, masks, streams, depth + 1);
        } else if (item instanceof COSArray) {
            for (COSBase child : (COSArray) item) collectPdfObjects(child, seen, fonts, masks, streams, depth + 1);
        } else if (item instanceof COSDictionary) {
            COSDictionary dictionary = (COSDictionary) item;
            for (String fontKey : new String[]{"FontFile", "FontFile2", "FontFile3"}) {
                COSBase font = dictionary.getDictionaryObject(COSName.getPDFName(fontKey));
                if (font instanceof COSStream) fonts.add(font);
            }
            for (String maskKey : new String[]{"SMask", "Mask"}) {
                COSBase mask = dictionary.getDictionaryObject(COSName.getPDFName(maskKey));
                if (mask instanceof COSStream) masks.add(mask);
                else if (mask instanceof COSDictionary) {
                    COSBase group = ((COSDictionary) mask).getDictionaryObject(COSName.getPDFName("G"));
                    if (group instanceof COSStream) masks.add(group);
                }
            }
            // A stream is also a dictionary here, so it is recorded and its dictionary values are
            // walked like any other dictionary.
            if (item instanceof COSStream) streams.add((COSStream) item);
            for (COSBase child : dictionary.getValues()) collectPdfObjects(child, seen, fonts, masks, streams, depth + 1);
        }
    }

    /**
     * The unchecked cast to a type variable is erased at runtime, so any throwable, checked ones
     * included, leaves a method that does not declare it. The RuntimeException return type lets
     * callers write "throw sneakyThrow(...)" so the compiler sees the path end; it never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
