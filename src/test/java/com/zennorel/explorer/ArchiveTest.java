/*
 * Exercises zip creation and decompression end to end. The test writes real zip, gzip and
 * hand-built RAR archives into the test storage, drives the activity through the base class's
 * helpers, and then checks the files on disk, the list rows and the result texts. The rar helper
 * assembles a minimal archive block by block, with the CRCs computed over the written bytes. The
 * cancel tests rely on timing: one uses a large input so that the click lands mid-task, and the
 * other answers a file-exists question while the cancel is pending.
 */
package com.zennorel.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zennorel.explorer.standard.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ArchiveTest extends ExplorerTestBase {

    private static void zip(File file, String... namesAndTexts) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // The arguments are read in pairs of name and text; an odd count fails with an index
            // error on the last name.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    /**
     * Writes the lowest `bytes` bytes of value in little-endian order; for example, le(out,
     * 0x8000, 2) writes 0x00 and then 0x80.
     */
    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >>> (8 * i)) & 0xff);
        }
    }

    /** A RAR 4 block: the header CRC (low 16 bits of CRC32 over the rest of the header) first. */
    private static void block(ByteArrayOutputStream out, ByteArrayOutputStream header, byte[] data) throws IOException {
        // The header must be complete before this call, because its CRC covers exactly the bytes
        // written into it so far.
        CRC32 crc = new CRC32();
        crc.update(header.toByteArray());
        le(out, crc.getValue() & 0xffff, 2);
        header.writeTo(out);
        out.write(data);
    }

    /** A RAR 4 archive whose files are stored uncompressed, built byte by byte. */
    private static void rar(File file, String... namesAndTexts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every archive starts with this fixed signature, ahead of the main header block.
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        ByteArrayOutputStream main = new ByteArrayOutputStream();
        main.write(0x73);
        le(main, 0, 2);
        le(main, 13, 2);
        le(main, 0, 6);
        block(out, main, new byte[0]);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            // Names are written as ASCII; the caller's "sub\\b.txt" uses a backslash separator,
            // which decompressRar expects to come out as sub/b.txt.
            byte[] name = namesAndTexts[i].getBytes(StandardCharsets.US_ASCII);
            byte[] data = namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
            CRC32 crc = new CRC32();
            // The CRC32 of the whole data goes into the entry's header, so an extractor can check
            // the stored bytes against it.
            crc.update(data);
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            header.write(0x74);
            le(header, 0x8000, 2);
            le(header, 32 + name.length, 2);
            le(header, data.length, 4);
            le(header, data.length, 4);
            header.write(0);
            le(header, crc.getValue(), 4);
            le(header, (44L << 25) | (1 << 21) | (1 << 16), 4);
            header.write(20);
            header.write(0x30);
            le(header, name.length, 2);
            le(header, 0x20, 4);
            header.write(name);
            block(out, header, data);
        }
        // The end block closes the archive; failuresShowTheFailureTextAndTheMessage cuts 10 bytes
        // off the file to damage it.
        ByteArrayOutputStream end = new ByteArrayOutputStream();
        end.write(0x7b);
        le(end, 0x4000, 2);
        le(end, 7, 2);
        block(out, end, new byte[0]);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            out.writeTo(stream);
        }
    }

    /** Taps the archive and decompresses it into the folder given, or the one shown at first. */
    private String decompress(String archive, String folder) throws Exception {
        tap(archive);
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The decompress dialog must open with the current folder's path already filled in.
        assertEquals(ExplorerActivity.currentDir.getPath(), input.getText().toString());
        answer(folder == null ? input.getText().toString() : folder);
        return progressResult();
    }

    @Test
    public void zipMakesNameZipOfTheCheckedRows() throws Exception {
        write(storage, "a.txt", "a");
        write(storage, "folder/inner.txt", "in");
        new File(storage, "empty").mkdir();
        start();
        check("a.txt", "folder", "empty");
        press(R.id.button_zip);
        answer("pack");
        // The checked rows are "a.txt", "folder" and "empty", and the name answered is "pack", so
        // the archive must appear as pack.zip in the list.
        assertEquals(activity.getString(R.string.message_zipping_progress_success), progressResult());
        assertTrue(rowNames().contains("pack.zip"));
        List<String> entries = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(new File(storage, "pack.zip"))) {
            zip.stream().forEach(e -> entries.add(e.getName()));
        }
        // Entries are sorted first, so the test does not depend on the order in which the task
        // writes them; the empty folder still gets its own "empty/" entry.
        Collections.sort(entries);
        assertEquals(Arrays.asList("a.txt", "empty/", "folder/inner.txt"), entries);
        // Advances the main looper by two seconds and expects the progress dialog to have closed
        // by itself after the success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(progress().isShowing());
    }

    @Test
    public void cancelAbortsAZip() throws Exception {
        // The input is 4 << 20 = 4,194,304 random bytes, which cannot be compressed much, so the
        // zip runs long enough for the cancel to arrive mid-task; the seed keeps the data the same
        // on every run.
        byte[] noise = new byte[4 << 20];
        new Random(1).nextBytes(noise);
        try (FileOutputStream out = new FileOutputStream(new File(storage, "big.bin"))) {
            out.write(noise);
        }
        start();
        check("big.bin");
        press(R.id.button_zip);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("pack");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click is posted to the main looper, so it runs during idle() after the OK handler
        // has already started the zip thread.
        new Handler(Looper.getMainLooper()).post(() -> progressButton().performClick());
        idle();
        assertEquals(activity.getString(R.string.message_zipping_progress_aborted), progressResult());
    }

    @Test
    public void decompressZipIntoAnotherFolder() throws Exception {
        zip(new File(storage, "pack.zip"), "a.txt", "a", "sub/b.txt", "b");
        start();
        File out = new File(storage, "out");
        assertEquals(activity.getString(R.string.message_decompress_success), decompress("pack.zip", out.getPath()));
        assertEquals("a", read(new File(out, "a.txt")));
        assertEquals("b", read(new File(out, "sub/b.txt")));
    }

    @Test
    public void decompressGzDropsOnlyTheLastExtension() throws Exception {
        // The archive "log.txt.gz" must extract to "log.txt", with only the ".gz" removed, and the
        // reloaded list must show the new file.
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(storage, "log.txt.gz")))) {
            out.write("log".getBytes(StandardCharsets.UTF_8));
        }
        start();
        assertEquals(activity.getString(R.string.message_decompress_success), decompress("log.txt.gz", null));
        assertEquals("log", read(new File(storage, "log.txt")));
        assertTrue(rowNames().contains("log.txt"));
    }

    @Test
    public void decompressRar() throws Exception {
        rar(new File(storage, "pack.rar"), "a.txt", "a", "sub\\b.txt", "bb");
        start();
        assertEquals(activity.getString(R.string.message_decompress_success), decompress("pack.rar", null));
        assertEquals("a", read(new File(storage, "a.txt")));
        assertEquals("bb", read(new File(storage, "sub/b.txt")));
        // Each extracted file is closed again.
        List<String> open = new ArrayList<String>();
        // /proc/self/fd holds one symbolic link for each open descriptor of this process, pointing
        // at the opened path.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    open.add(Files.readSymbolicLink(fd).toString());
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        // The path is made canonical so that it compares equal to the link targets, which are
        // absolute and resolved.
        assertFalse(open.contains(new File(storage, "sub/b.txt").getCanonicalPath()));
    }

    @Test
    public void failuresShowTheFailureTextAndTheMessage() throws Exception {
        // The entry "../evil.txt" resolves outside the target folder, so extraction must fail with
        // the status text below and write nothing into storage's parent.
        zip(new File(storage, "evil.zip"), "../evil.txt", "x");
        File damaged = new File(storage, "bad.rar");
        rar(damaged, "a.txt", "cut short");
        try (RandomAccessFile file = new RandomAccessFile(damaged, "rw")) {
            file.setLength(file.length() - 10);
        }
        start();
        assertEquals(activity.getString(R.string.message_decompress_failed), decompress("evil.zip", null));
        assertEquals("Archive entry is outside of the target directory: ../evil.txt",
                ((TextView) progress().findViewById(R.id.text_status)).getText().toString());
        assertFalse(new File(storage.getParentFile(), "evil.txt").exists());
        // The progress button is clicked before the second archive is tapped.
        progressButton().performClick();
        assertEquals(activity.getString(R.string.message_decompress_failed), decompress("bad.rar", null));
    }

    @Test
    public void skipLeavesTheExistingFileAndCancelStopsBetweenEntries() throws Exception {
        zip(new File(storage, "pack.zip"), "a.txt", "new a", "b.txt", "new b", "c.txt", "new c");
        File out = new File(storage, "out");
        write(out, "a.txt", "old a");
        write(out, "b.txt", "old b");
        start();
        tap("pack.zip");
        answer(out.getPath());
        // Row 2 maps to SKIP, so the existing a.txt keeps "old a".
        AlertDialog question = answerExists(null, 2);
        // Waits until the question for b.txt replaces the first one before cancelling.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != question);
        // The cancel is pressed while the worker is still waiting for the b.txt answer.
        progressButton().performClick();
        // Row 0 maps to OVERWRITE, so b.txt still gets "new b"; the cancel then stops the run
        // before c.txt is written.
        answerExists(question, 0);
        assertEquals(activity.getString(R.string.message_decompress_aborted), progressResult());
        assertEquals("old a", read(new File(out, "a.txt")));
        assertEquals("new b", read(new File(out, "b.txt")));
        assertFalse(new File(out, "c.txt").exists());
    }
}
