/*
 * Robolectric tests for the local processing engine, each run against a fresh MainActivity and a
 * new temporary directory, with PDFBox resources initialised from the app context. Helpers write
 * stored ZIPs and blank PDFs to that directory and read every ZIP entry back as UTF-8 text for
 * comparison. Another helper captures the message of whatever a call throws. The cases cover the
 * licence gate before local jobs and native calls, Office and PDF compression and checks,
 * inspection, ZIP extraction, rebuilding and rejection, extension classification, the 256 MiB read
 * limit, and update dialogs and manifest checks.
 */
package com.selvivan.toolbox;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.util.Matrix;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * The message every licence-gated path is expected to raise here, since the package check
     * fails in this environment.
     */
    private static final String LICENSE_FAIL = "客户端完整性验证失败，请从官方渠道重新安装";
    /**
     * Sixty-four 'a' characters, the length of a hex SHA-256 digest; replacing a with g below
     * keeps the length but makes it non-hex.
     */
    private static final String SHA = new String(new char[64]).replace('\0', 'a');
    private MainActivity activity;
    private File dir;

    @Before
    public void setUp() throws IOException {
        // PDFBox needs its resource loader initialised with a context before documents are created
        // or parsed.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dir = Files.createTempDirectory("engine").toFile();
        PDFBoxResourceLoader.init(activity.getApplicationContext());
    }

    /**
     * Arguments alternate entry name and UTF-8 content, so an odd count fails on the missing
     * content. Level 0 leaves the content effectively uncompressed, so repacking at a real level
     * gives a measurably smaller file.
     */
    private File zip(String name, String... pairs) throws IOException {
        File file = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.setLevel(0);
            for (int i = 0; i < pairs.length; i += 2) {
                out.putNextEntry(new ZipEntry(pairs[i]));
                out.write(pairs[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * Blank pages, with the count in the name, so PDFs of different sizes in one test don't
     * overwrite each other.
     */
    private File pdf(int pages) throws IOException {
        File file = new File(dir, "doc" + pages + ".pdf");
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) document.addPage(new PDPage());
            document.save(file);
        }
        return file;
    }

    /**
     * A TreeMap orders entries by name, so two archives compare equal when names and contents
     * match whatever the entry order.
     */
    private static Map<String, String> read(File file) throws IOException {
        Map<String, String> result = new TreeMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                try (InputStream in = zip.getInputStream(e)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    CompressionTools.copyStream(in, bytes);
                    result.put(e.getName(), bytes.toString("UTF-8"));
                }
            }
        }
        return result;
    }

    /**
     * Returns the message of anything thrown, Errors included. fail sits after the try, so its
     * AssertionError is not caught when the body returns normally.
     */
    private static String message(ThrowingRunnable body) {
        try {
            body.run();
        } catch (Throwable t) {
            return t.getMessage();
        }
        fail("expected failure");
        return null;
    }

    interface ThrowingRunnable { void run() throws Throwable; }

    /**
     * verifyPackage is false under Robolectric. The input file is never created, so both job kinds
     * must stop on the licence check before reading it. Native calls first need an app context and
     * report a separate English message without one, then hit the licence check; the finally
     * restores the shared static for other tests.
     */
    @Test
    public void licenceCheckStopsLocalJobsAndNativeCalls() {
        assertFalse(NativeCore.verifyPackage(activity));
        File input = new File(dir, "a.pdf");
        assertEquals(LICENSE_FAIL, message(() -> CompressionTools.processFile(activity, "doc-compress",
                Collections.singletonList(input), Collections.singletonList("a.pdf"), dir, 0, "",
                m -> {}, 0, 0)));
        assertEquals(LICENSE_FAIL, message(() -> CompressionTools.processFile(activity, "archive-compress",
                Collections.singletonList(input), Collections.singletonList("a.zip"), dir, 0, "",
                m -> {}, 0, 0)));
        Context saved = NativeCore.appContext;
        try {
            NativeCore.appContext = null;
            String noContext = message(() -> NativeCore.encodePng(new int[4], 2, 2));
            assertEquals("Native processing requires a valid local license", noContext);
            NativeCore.appContext = activity.getApplicationContext();
            assertEquals(LICENSE_FAIL, message(() -> NativeCore.encodePng(new int[4], 2, 2)));
        } finally {
            NativeCore.appContext = saved;
        }
    }

    /**
     * Two thousand repeated paragraphs stored uncompressed make the repacked copy smaller, while
     * entry names and contents stay identical. A package lacking word/document.xml is refused as
     * invalid or encrypted, and one with an _xmlsignatures entry is refused as signed.
     */
    @Test
    public void officeCompressionRepacksAndRejectsBadDocuments() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 2000; i++) text.append("<w:p>hello</w:p>");
        File docx = zip("in.docx", "[Content_Types].xml", "<Types/>", "word/document.xml", text.toString());
        File out = CompressionTools.compressOffice(docx, dir, ".docx", 0, m -> {});
        assertNotEquals(docx, out);
        assertTrue(out.length() < docx.length());
        assertEquals(read(docx), read(out));

        File noMain = zip("x.docx", "word/other.xml", "x");
        assertEquals("不是有效的 Office 文档，或文档已加密",
                message(() -> CompressionTools.compressOffice(noMain, dir, ".docx", 0, m -> {})));
        File signed = zip("s.docx", "word/document.xml", "x", "_xmlsignatures/sig1.xml", "y");
        assertEquals("文档含数字签名，请使用未签名原件",
                message(() -> CompressionTools.compressOffice(signed, dir, ".docx", 0, m -> {})));
    }

    /**
     * Passes quietly when the expected page count matches and throws the page-count message
     * otherwise.
     */
    @Test
    public void verifyPdfChecksPageCount() throws Exception {
        File file = pdf(2);
        CompressionTools.verifyPdf(file, dir, 2, "");
        assertEquals("PDF 页数校验失败，未输出文件",
                message(() -> CompressionTools.verifyPdf(file, dir, 3, "")));
    }

    /**
     * Only the JPEG is drawn on the page, as a 72 pt square; the lossless image is merely added to
     * the resources. ImageScaleCollector records each drawn stream's scale. Recompression at
     * quality 50 and 72 dpi shrinks the JPEG and resamples it to 72 px wide, since 72 pt is one
     * inch at 72 dpi. The lossless image is entered in done with a null value and keeps its
     * length.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recompressesOnlyJpegImagesInPdf() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        // Red follows x and blue is random in 0–31, giving the JPEG detail that a lower quality
        // can shed.
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) bitmap.setPixel(x, y, 0xff000000 | (x * 255 / 300) << 16 | random.nextInt(32));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            PDImageXObject photo = JPEGFactory.createFromByteArray(document, jpeg.toByteArray());
            PDImageXObject lossless = LosslessFactory.createFromImage(document, bitmap);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.drawImage(photo, new Matrix(72, 0, 0, -72, 0, 72)); // mirrored, 72 pt square
            }
            PDResources resources = page.getResources();
            resources.add(lossless);
            IdentityHashMap<COSStream, float[]> scales = new IdentityHashMap<>();
            new ImageScaleCollector(page, scales).processPage(page);
            long before = photo.getCOSObject().getLength(), losslessBefore = lossless.getCOSObject().getLength();
            IdentityHashMap<COSStream, PDImageXObject> done = new IdentityHashMap<>();
            CompressionTools.recompressImages(resources, 50, 72, scales, done, new HashSet<>());
            assertTrue(photo.getCOSObject().getLength() < before);
            assertEquals("downsampled to 72 dpi", 72, photo.getCOSObject().getInt(COSName.WIDTH));
            assertNotNull(done.get(photo.getCOSObject()));
            assertTrue(done.containsKey(lossless.getCOSObject()));
            assertNull(done.get(lossless.getCOSObject()));
            assertEquals(losslessBefore, lossless.getCOSObject().getLength());
        }
    }

    /**
     * For a PDF, inspectFile reports kind, status, byte size and seven categories, and
     * formatInspection starts with the name and a separator, with a line for the page count. A
     * two-file ZIP is inspected as an archive listing two members.
     */
    @Test
    public void inspectsPdfAndZipStructure() throws Exception {
        File file = pdf(3);
        JSONObject info = CompressionTools.inspectFile(activity, Uri.fromFile(file), "doc.pdf");
        assertEquals("pdf", info.getString("kind"));
        assertEquals("ready", info.getString("status"));
        assertEquals(file.length(), info.getLong("bytes"));
        assertEquals(7, info.getJSONArray("categories").length());
        String text = CompressionTools.formatInspection(info);
        assertTrue(text, text.startsWith("doc.pdf · "));
        assertTrue(text, text.contains("页数：3\n"));

        File archive = zip("pack.zip", "a.txt", "hello", "b/c.txt", "world");
        JSONObject zipInfo = CompressionTools.inspectFile(activity, Uri.fromFile(archive), "pack.zip");
        assertEquals("archive", zipInfo.getString("kind"));
        assertEquals("ready", zipInfo.getString("status"));
        assertTrue(CompressionTools.formatInspection(zipInfo).contains("包内文件：2\n"));
    }

    /**
     * The source holds a directory entry, a text file and a nested ZIP. Extraction returns three
     * roots, but compressor.entries holds two. The rebuilt archive keeps every name and the text,
     * and the nested ZIP, copied out to its own file, has the same members as before.
     */
    @Test
    public void archiveExtractAndRebuildRoundTrips() throws Exception {
        File inner = zip("inner.zip", "x.txt", "nested");
        File source = new File(dir, "src.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(source))) {
            out.putNextEntry(new ZipEntry("dir/"));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("dir/a.txt"));
            out.write("alpha".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("inner.zip"));
            out.write(Files.readAllBytes(inner.toPath()));
            out.closeEntry();
        }
        ArchiveCompressor compressor = new ArchiveCompressor(activity, dir, m -> {});
        ArrayList<ArchiveEntry> roots = compressor.extractZipEntries(source, "", 1);
        assertEquals(3, roots.size());
        assertEquals(2, compressor.entries.size());
        File rebuilt = compressor.buildVerifiedZip(new File(dir, "out.zip"), roots);
        Map<String, String> after = read(rebuilt);
        assertEquals(read(source).keySet(), after.keySet());
        assertEquals("alpha", after.get("dir/a.txt"));
        File nested = new File(dir, "nested-check.zip");
        try (ZipFile zip = new ZipFile(rebuilt); InputStream in = zip.getInputStream(zip.getEntry("inner.zip"));
             OutputStream out = new FileOutputStream(nested)) {
            CompressionTools.copyStream(in, out);
        }
        assertEquals(read(inner), read(nested));
    }

    /**
     * Each unsafe name (parent segment, empty segment, absolute path, drive prefix, backslash,
     * line break) is refused with the name in the message. Docs/ and docs, differing only by case
     * and a trailing slash, count as duplicates.
     */
    @Test
    public void archiveRejectsUnsafeDuplicateAndCorruptMembers() throws Exception {
        for (String bad : new String[]{"../x", "a//b", "/abs", "c:x", "a\\b", "a\r\nb"}) {
            File file = zip("bad.zip", bad, "x");
            String msg = message(() -> new ArchiveCompressor(activity, dir, m -> {})
                    .extractZipEntries(file, "", 1));
            assertEquals("ZIP成员路径不安全：" + bad, msg);
        }
        File dup = zip("dup.zip", "Docs/", "", "docs", "x");
        assertEquals("ZIP包含重复路径：docs", message(() -> new ArchiveCompressor(activity, dir, m -> {})
                .extractZipEntries(dup, "", 1)));

        // Every little-endian 4-byte window equal to the real CRC has its low bit flipped. At
        // least two are found, covering the local header and the central directory, so the stored
        // CRC no longer matches the data and extraction names the member.
        File crc = zip("crc.zip", "a.txt", "hello");
        byte[] bytes = Files.readAllBytes(crc.toPath());
        CRC32 real = new CRC32();
        real.update("hello".getBytes(StandardCharsets.UTF_8));
        int patched = 0;
        for (int i = 0; i + 4 <= bytes.length; i++) {
            long v = (bytes[i] & 0xffL) | (bytes[i + 1] & 0xffL) << 8 | (bytes[i + 2] & 0xffL) << 16
                    | (bytes[i + 3] & 0xffL) << 24;
            if (v == real.getValue()) { bytes[i] ^= 1; patched++; }
        }
        assertTrue(patched >= 2);
        Files.write(crc.toPath(), bytes);
        String msg = message(() -> new ArchiveCompressor(activity, dir, m -> {}).extractZipEntries(crc, "", 1));
        assertEquals("ZIP成员CRC或大小核验失败：a.txt", msg);
    }

    /**
     * Extensions match regardless of case: PDF and Office go to document compression, JPEG to
     * image, MKV to video. Unknown or missing extensions give null.
     */
    @Test
    public void classifiesByExtension() {
        assertEquals("doc-compress", ArchiveCompressor.classifyByExtension("A.PDF"));
        assertEquals("doc-compress", ArchiveCompressor.classifyByExtension("b.xlsx"));
        assertEquals("image-compress", ArchiveCompressor.classifyByExtension("c.jpeg"));
        assertEquals("video-compress", ArchiveCompressor.classifyByExtension("d.mkv"));
        assertNull(ArchiveCompressor.classifyByExtension("e.txt"));
        assertNull(ArchiveCompressor.classifyByExtension("noext"));
    }

    /**
     * The endless source reports each buffer full without writing, so 256 reads of 1 MiB reach
     * exactly LIMIT (256 × 1,048,576 bytes), and the next single-byte read throws the limit
     * message.
     */
    @Test
    public void limitedInputStreamFailsPast256MiB() throws Exception {
        InputStream zeros = new InputStream() {
            @Override public int read() { return 0; }
            @Override public int read(byte[] b, int off, int len) { return len; }
        };
        LimitedInputStream in = new LimitedInputStream(zeros);
        byte[] buffer = new byte[1 << 20];
        for (int i = 0; i < 256; i++) assertEquals(buffer.length, in.read(buffer, 0, buffer.length));
        assertEquals(LimitedInputStream.LIMIT, in.count);
        assertEquals("文件超过256 MiB", message(in::read));
    }

    /**
     * With checking already set, a manual check only shows the wait message. Equal version codes
     * (5 and 5, manual) clear checking and report the app as up to date. A higher code (6 over 5)
     * titles the dialog with the manifest's version. Each bad manifest (zero bytes, one byte over
     * 100 MiB, or a non-hex digest) passed to UpdateRunnable with code 0 clears checking and shows
     * the invalid-information message.
     */
    @Test
    public void updateFlowComparesVersionsAndRejectsInvalidManifest() throws Exception {
        UpdateManager manager = new UpdateManager(activity);
        manager.checking = true;
        manager.checkForUpdate(true);
        assertEquals("正在检查更新，请稍候。", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        new UpdateDialogTask(manager, new JSONObject().put("versionCode", 5), 5, true).run();
        ShadowLooper.idleMainLooper();
        assertFalse(manager.checking);
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Shadows.shadowOf(latest).getMessage().toString().startsWith("当前已是最新版本"));

        new UpdateDialogTask(manager, new JSONObject().put("versionCode", 6).put("version", "9.9"), 5, false).run();
        ShadowLooper.idleMainLooper();
        assertEquals("发现新版本 9.9", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        for (JSONObject bad : new JSONObject[]{
                new JSONObject().put("bytes", 0).put("sha256", SHA),
                new JSONObject().put("bytes", 100 * 1024 * 1024L + 1).put("sha256", SHA),
                new JSONObject().put("bytes", 10).put("sha256", SHA.replace('a', 'g'))}) {
            // A fresh progress dialog and checking set to true for each manifest let the clearing
            // be observed case by case.
            manager.progressDialog = new ProgressDialog(activity);
            manager.checking = true;
            new UpdateRunnable(manager, bad, 0).run();
            ShadowLooper.idleMainLooper();
            assertFalse(manager.checking);
            assertEquals("更新失败：更新信息无效。请重新检查更新。",
                    Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }
}
