/*
 * Unpacks a ZIP (including ZIPs nested inside it) into a work directory, recompresses each
 * supported member through CompressionTools, and repacks the result into a verified ZIP. compress
 * drives the process: extractZipEntries builds per-archive lists of ArchiveEntry and fills the
 * shared flat entries list, the rounds then swap smaller results into each entry's currentFile,
 * and buildVerifiedZip rebuilds nested archives bottom-up before writing and re-reading the
 * output. The counters and extractedBytes accumulate across all nesting levels, so one instance
 * should handle one compress call.
 */
package com.selvivan.toolbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ArchiveCompressor {
    public final MainActivity activity;
    public final File workDir;
    public final ProgressListener reporter;
    /**
     * Holds only the non-ZIP file members from every nesting level; nested ZIP members live in
     * their parent's children list instead.
     */
    public final ArrayList<ArchiveEntry> entries = new ArrayList<>();
    public int entryCount;
    /**
     * Shared by every temporary file name in workDir, so member, process, best and nested files
     * never collide.
     */
    public int tempNameCounter;
    public long extractedBytes;

    public ArchiveCompressor(MainActivity activity, File workDir, ProgressListener reporter) {
        this.activity = activity;
        this.workDir = workDir;
        this.reporter = reporter;
    }

    public final CompressResult compress(File input, String originalName, long targetBytes, int maxShortSide, int maxFps)
            throws IOException, JSONException {
        reporter.report("正在本机检查、解包并核验ZIP成员…");
        // Returns the top-level members only; the extraction also fills entries and enforces the
        // entry, depth and size limits.
        ArrayList<ArchiveEntry> roots = extractZipEntries(input, "", 1);
        long compressibleBytes = 0;
        int compressibleCount = 0;
        for (ArchiveEntry entry : entries) {
            if (classifyByExtension(entry.name) != null) {
                compressibleBytes += entry.originalFile.length();
                compressibleCount++;
            } else {
                entry.status = "手机暂不支持此格式，原样保留";
            }
        }
        // Starting per-file shrink ratio. For example, a 9 MB target against 30 MB of compressible
        // data gives 9 × 0.9 / 30 = 0.27, and the ratio is never above 0.95. The max(1, …) avoids
        // dividing by zero when nothing is compressible.
        double ratio = targetBytes > 0 ? Math.min(0.95,
                targetBytes * 0.9 / Math.max(1, compressibleBytes)) : 1.0;
        String report = "处理说明.json";
        HashSet<String> names = new HashSet<>();
        for (ArchiveEntry root : roots) names.add(root.outputName.toLowerCase(Locale.ROOT));
        // Keeps the report name distinct from the top-level names regardless of case. If
        // "处理说明.json" is already taken, the loop tries "处理说明(1).json", then "(2)", and so on.
        for (int suffix = 1; names.contains(report.toLowerCase(Locale.ROOT)); suffix++) {
            report = "处理说明(" + suffix + ").json";
        }
        // The report is added only to roots and not to entries, so it is never compressed; it has
        // no originalFile, and its file is rewritten before each repack.
        ArchiveEntry reportEntry = new ArchiveEntry();
        reportEntry.outputName = report;
        reportEntry.name = report;
        reportEntry.currentFile = new File(workDir, "archive-report.json");
        roots.add(reportEntry);

        // Up to three rounds, each shrinking the per-file ratio until the whole archive fits the target.
        File best = null;
        // Without a target, a single round compresses and packs the archive once.
        int rounds = targetBytes > 0 ? 3 : 1;
        for (int round = 0; round < rounds; round++) {
            LicenseManager.ensureLicenseValid(activity);
            long beforeTotal = 0;
            for (ArchiveEntry entry : entries) beforeTotal += entry.currentFile.length();
            int processed = 0;
            for (ArchiveEntry entry : entries) {
                CompressionTools.checkCancelled();
                String operation = classifyByExtension(entry.name);
                if (operation == null) continue;
                String progressLabel = "第" + (round + 1) + "轮 · " + (processed + 1)
                        + "/" + compressibleCount + " · " + entry.name;
                File temp = new File(workDir, "process-" + tempNameCounter++);
                if (!temp.mkdir()) throw new IOException("无法创建处理目录");
                try {
                    // Every round starts again from originalFile, the extracted original, with a floor
                    // of 1024 bytes. With no target the limit is 0.
                    long singleTarget = targetBytes > 0
                            ? Math.max(1024L, (long) (entry.originalFile.length() * ratio)) : 0;
                    CompressResult result = CompressionTools.processFile(activity, operation,
                            Collections.singletonList(entry.originalFile),
                            Collections.singletonList(entry.name), temp, singleTarget,
                            "", new PrefixedLogger(this, progressLabel), maxShortSide, maxFps);
                    // A result is kept only if it beats the current best for this entry, which may
                    // be a smaller result from an earlier round.
                    if (result.file.length() < entry.currentFile.length()) {
                        String outputName = entry.name;
                        if (operation.equals("video-compress")) {
                            // The video tool's output is named as MP4, so the extension is
                            // swapped; for example, "clips/a.mov" becomes "clips/a.mp4".
                            outputName = entry.name.substring(0, entry.name.length()
                                    - CompressionTools.getExtension(entry.name).length()) + ".mp4";
                        }
                        // Copied out of temp because the finally block deletes temp together with
                        // result.file.
                        File replacement = new File(workDir, "best-" + tempNameCounter++);
                        checkFreeSpace(result.file.length());
                        Files.copy(result.file.toPath(), replacement.toPath());
                        // originalFile is never deleted because later rounds recompress from it.
                        if (entry.currentFile != entry.originalFile) entry.currentFile.delete();
                        entry.currentFile = replacement;
                        entry.outputName = outputName;
                    }
                    entry.status = entry.currentFile == entry.originalFile
                            ? "已尝试压缩，原件更小或无收益，原样保留" : "已压缩";
                } catch (Exception e) {
                    // A failed file is recorded and the loop goes on. Whatever it held from an
                    // earlier round stays in place. Catching InterruptedException clears the
                    // interrupt flag, so it is set again for the cancel check.
                    if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                    CompressionTools.checkCancelled();
                    entry.status = (entry.currentFile == entry.originalFile
                            ? "原样保留：" : "保留前轮较小成品；本轮未完成：")
                            + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                } finally {
                    deleteRecursively(temp);
                }
                // Only counts the supported files, so the progress label stays in line with
                // compressibleCount.
                processed++;
            }

            reporter.report("正在重新打包并核验整包大小（第" + (round + 1) + "轮）…");
            JSONArray items = new JSONArray();
            for (ArchiveEntry entry : entries) {
                items.put(new JSONObject().put("input", entry.path)
                        .put("output", entry.path.substring(0,
                                entry.path.length() - entry.name.length())
                                + entry.outputName)
                        .put("inputBytes", entry.originalFile.length())
                        .put("outputBytes", entry.currentFile.length())
                        .put("status", entry.status));
            }
            JSONObject summary = new JSONObject().put("targetScope", "finalZip")
                    .put("targetBytes", targetBytes).put("files", items)
                    .put("notice", "按最终ZIP实际字节数判定达标；不支持或处理失败的文件保留并注明原因；不上传文件。");
            // Must be written before buildVerifiedZip, which copies reportEntry.currentFile into
            // the archive.
            try (OutputStream output = new FileOutputStream(reportEntry.currentFile)) {
                output.write(summary.toString(2).getBytes("UTF-8"));
            }
            File candidate = new File(workDir, "archive-round-" + round + ".zip");
            buildVerifiedZip(candidate, roots);
            // Only the smallest archive so far is kept on disk; any larger candidate is deleted.
            if (best == null || candidate.length() < best.length()) {
                if (best != null) best.delete();
                best = candidate;
            } else {
                candidate.delete();
            }
            if (targetBytes <= 0 || best.length() <= targetBytes) break;
            long afterTotal = 0;
            for (ArchiveEntry entry : entries) afterTotal += entry.currentFile.length();
            // Stop when a further round no longer reduces the members.
            if (round > 0 && afterTotal >= beforeTotal) break;
            // Tightens the ratio by how far the best archive overshoots, capped at 0.8. For
            // example, a 10 MB target with a 20 MB best gives min(0.8, 0.45) = 0.45 times the old
            // ratio.
            ratio *= Math.min(0.8, targetBytes * 0.9 / Math.max(1, best.length()));
        }
        String warning = targetBytes > 0
                ? (best.length() <= targetBytes ? "整包已达到目标大小"
                : "整包未达到目标大小；未删除文件或突破手机压缩质量限制")
                : "整包处理完成";
        return new CompressResult(best,
                originalName.substring(0, originalName.length() - 4) + "_整包压缩.zip",
                "application/zip", warning + "\n原大小："
                + CompressionTools.formatSizeCompact(input.length()) + " → "
                + CompressionTools.formatSizeCompact(best.length()) + "\n共检查"
                + entries.size() + "个文件；详情见包内" + report + "。\n仅在手机本机处理，未上传。");
    }

    /**
     * Flattens one archive's members (with their full in-archive names) into a list in encounter
     * order. path is the prefix that records the nesting for the report. depth starts at 1, so up
     * to three nested levels below the top archive are accepted.
     */
    public final ArrayList<ArchiveEntry> extractZipEntries(File source, String path, int depth)
            throws IOException {
        if (depth > 4) throw new IOException("ZIP嵌套超过4层，未输出文件");
        ArrayList<ArchiveEntry> roots = new ArrayList<>();
        HashSet<String> names = new HashSet<>();
        try (ZipFile zip = new ZipFile(source)) {
            Enumeration<? extends ZipEntry> values = zip.entries();
            while (values.hasMoreElements()) {
                CompressionTools.checkCancelled();
                ZipEntry raw = values.nextElement();
                // entryCount is an instance field, so the 200-entry limit covers the outer archive
                // and every nested one together; directory entries count too.
                if (++entryCount > 200)
                    throw new IOException("压缩包及嵌套包合计最多200个条目");
                String entryName = raw.getName();
                String normalized = entryName.endsWith("/")
                        ? entryName.substring(0, entryName.length() - 1) : entryName;
                // Rejects empty names, backslashes, absolute and drive-style paths, and control
                // characters. UnsafeSegmentFilter then judges each "/"-separated segment; split
                // with -1 keeps empty segments so it sees them.
                if (normalized.isEmpty() || entryName.contains("\\") || entryName.startsWith("/")
                        || entryName.indexOf(':') >= 0 || entryName.matches("(?s).*[\\x00-\\x1F].*")
                        || Arrays.asList(normalized.split("/", -1)).stream()
                        .anyMatch(new UnsafeSegmentFilter()))
                    throw new IOException("ZIP成员路径不安全：" + entryName);
                // Duplicates are detected case-insensitively and with any trailing slash removed,
                // so "Dir/" and "dir" clash.
                if (!names.add(normalized.toLowerCase(Locale.ROOT)))
                    throw new IOException("ZIP包含重复路径：" + entryName);
                ArchiveEntry item = new ArchiveEntry();
                item.name = entryName;
                item.outputName = entryName;
                item.path = path + entryName;
                // directory marks directory entries here; they carry no data.
                item.directory = raw.isDirectory();
                roots.add(item);
                if (item.directory) continue;
                // Rejects an unknown declared size (-1) and any member whose declared size would
                // push the running total past 8 GiB.
                if (raw.getSize() < 0 || raw.getSize() > 8L * 1024 * 1024 * 1024 - extractedBytes)
                    throw new IOException("ZIP解压总量超过8 GiB或成员大小未知");
                checkFreeSpace(raw.getSize());
                File member = new File(workDir, "member-" + tempNameCounter++);
                CRC32 checksum = new CRC32();
                long actual = 0;
                try (InputStream input = zip.getInputStream(raw);
                        OutputStream output = new FileOutputStream(member)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        checkFreeSpace(read);
                        actual += read;
                        // The declared size is enforced again while streaming, because the actual
                        // data may be larger than the header says.
                        if ((extractedBytes += read) > 8L * 1024 * 1024 * 1024 || actual > raw.getSize())
                            throw new IOException("ZIP解压大小超过限制或声明值");
                        checksum.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                }
                // Catches both truncated data and corruption, by comparing the byte count and CRC
                // against the header.
                if (actual != raw.getSize() || checksum.getValue() != raw.getCrc())
                    throw new IOException("ZIP成员CRC或大小核验失败：" + entryName);
                item.currentFile = member;
                item.originalFile = member;
                // Nested archives are expanded recursively and left out of entries; their
                // extracted file is later replaced in buildVerifiedZip by a rebuilt copy.
                if (CompressionTools.getExtension(entryName).equals(".zip")) {
                    item.children = extractZipEntries(member, item.path + "!/", depth + 1);
                } else {
                    entries.add(item);
                }
            }
        }
        // A file name that is also a prefix of another member, such as "a" alongside "a/b.txt",
        // cannot be both a file and a directory.
        for (ArchiveEntry item : roots) {
            if (!item.directory) {
                for (ArchiveEntry other : roots)
                    if (other != item && other.name.toLowerCase(Locale.ROOT)
                            .startsWith(item.name.toLowerCase(Locale.ROOT) + "/"))
                        throw new IOException("ZIP文件与目录路径冲突：" + item.name);
            }
        }
        if (roots.isEmpty()) throw new IOException("ZIP为空，未输出文件");
        return roots;
    }

    /**
     * Writes roots to output in list order. Each nested archive is first rebuilt from its children
     * and swapped into currentFile, and the previous rebuilt copy is deleted (the extracted
     * original is kept). Name clashes are then rejected, and the result is re-read to check it.
     */
    public final File buildVerifiedZip(File output, List<ArchiveEntry> roots) throws IOException {
        HashSet<String> outputNames = new HashSet<>();
        for (ArchiveEntry entry : roots) {
            CompressionTools.checkCancelled();
            if (entry.children != null) {
                File nestedSource = entry.currentFile;
                File nested = new File(workDir, "nested-" + tempNameCounter++ + ".zip");
                buildVerifiedZip(nested, entry.children);
                entry.currentFile = nested;
                if (nestedSource != entry.originalFile) nestedSource.delete();
            }
            String exactName = entry.outputName;
            // The same case-insensitive, slash-trimmed comparison as at extraction, applied to
            // outputName values that may have changed, for example after a rename to .mp4.
            if (!outputNames.add(exactName.toLowerCase(Locale.ROOT).endsWith("/")
                    ? exactName.substring(0, exactName.length() - 1).toLowerCase(Locale.ROOT)
                    : exactName.toLowerCase(Locale.ROOT)))
                throw new IOException("处理后的文件名冲突：" + entry.outputName);
        }
        for (ArchiveEntry entry : roots) {
            if (!entry.directory) for (ArchiveEntry other : roots)
                if (other != entry && other.outputName.toLowerCase(Locale.ROOT)
                        .startsWith(entry.outputName.toLowerCase(Locale.ROOT) + "/"))
                    throw new IOException("处理后的文件与目录路径冲突：" + entry.outputName);
        }
        try (ZipOutputStream writer = new ZipOutputStream(new FileOutputStream(output))) {
            writer.setLevel(Deflater.BEST_COMPRESSION);
            for (ArchiveEntry entry : roots) {
                CompressionTools.checkCancelled();
                ZipEntry zipEntry = new ZipEntry(entry.outputName);
                // A fixed timestamp means the output depends only on the member contents, so
                // candidates from different rounds are compared on data alone.
                zipEntry.setTime(0);
                writer.putNextEntry(zipEntry);
                if (!entry.directory) {
                    try (InputStream input = new FileInputStream(entry.currentFile)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            checkFreeSpace(read);
                            writer.write(buffer, 0, read);
                        }
                    }
                }
                writer.closeEntry();
            }
        }
        // Re-read the written archive and check every member's size and CRC.
        try (ZipFile verified = new ZipFile(output)) {
            Enumeration<? extends ZipEntry> values = verified.entries();
            byte[] buffer = new byte[65536];
            while (values.hasMoreElements()) {
                CompressionTools.checkCancelled();
                ZipEntry entry = values.nextElement();
                CRC32 checksum = new CRC32();
                long size = 0;
                try (InputStream input = verified.getInputStream(entry)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        CompressionTools.checkCancelled();
                        checksum.update(buffer, 0, read);
                        size += read;
                    }
                }
                // Checks the sizes and CRCs recorded by ZipOutputStream against a full
                // decompression of each member.
                if (size != entry.getSize() || checksum.getValue() != entry.getCrc())
                    throw new IOException("成品ZIP完整性检查失败：" + entry.getName());
            }
        }
        return output;
    }

    /**
     * Maps the extension returned by getExtension to the operation name that processFile accepts.
     * null means unsupported, and compress then keeps the file unchanged.
     */
    public static String classifyByExtension(String name) {
        String extension = CompressionTools.getExtension(name);
        if (Arrays.asList(".pdf", ".docx", ".pptx", ".xlsx").contains(extension)) return "doc-compress";
        if (Arrays.asList(".jpg", ".jpeg", ".png").contains(extension)) return "image-compress";
        if (Arrays.asList(".mp4", ".mov", ".mkv", ".avi", ".webm", ".m4v", ".3gp",
                ".ts", ".mts", ".wmv", ".flv", ".mpg", ".mpeg").contains(extension)) return "video-compress";
        return null;
    }

    /**
     * Deletes children before their parent, since a non-empty directory cannot be deleted;
     * listFiles may return null, for example on an I/O error.
     */
    public static void deleteRecursively(File value) {
        if (value.isDirectory()) {
            File[] children = value.listFiles();
            if (children != null) for (File child : children) deleteRecursively(child);
        }
        value.delete();
    }

    public final void checkFreeSpace(long required) throws IOException {
        CompressionTools.checkCancelled();
        // Always keeps 128 MiB in reserve. For example, writing 10 MiB needs at least 138 MiB
        // usable in workDir; a negative value is rejected outright.
        if (required < 0 || workDir.getUsableSpace() < required + 128L * 1024 * 1024)
            throw new IOException("手机存储空间不足，请至少保留128 MiB余量");
    }

}
