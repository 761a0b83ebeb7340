/*
 * Tests ArchiveComponent against a gzip archive rebuilt for each test: a hand-framed first member
 * with FNAME and FCOMMENT over 19000 seeded random bytes, then a plain member written by
 * GZIPOutputStream. Recorder acts as the ProgressListener, logging entry starts, ends and runs of
 * progress, collecting bytes sent to data, and optionally skipping one entry or running an action
 * from inside entryStart. The tests cover one member per extract call, skipping, header reading
 * through prepare, mode 1 whole-file decompression of gzip and of .Z files made by the external
 * compress tool, named configuration properties, and error codes.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveComponentTest {

    @TempDir
    Path dir;
    byte[] first = new byte[19000];
    byte[] second = "second member\n".getBytes(StandardCharsets.US_ASCII);
    Path archive;
    Path out;
    Recorder events = new Recorder();

    /** Records events; skips the entries it is told to, and may run an action at entry start. */
    static class Recorder implements ProgressListener {
        List<String> log = new ArrayList<>();
        /**
         * -1 matches no entry index, since indices start at 0, so by default nothing is skipped.
         */
        int skip = -1;
        Runnable onStart;
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        public void entryStart(int index, boolean[] processed) {
            log.add("start" + index);
            // Setting processed[0] to true for the chosen index tells the component not to write
            // that entry; skippedEntryIsReadPastAndStreamSourceWorks shows the next entry is still
            // found after it.
            processed[0] = index == skip;
            if (onStart != null) onStart.run();
        }

        public void entryDone(int index) {
            log.add("done" + index);
        }

        public void progress(int code, long done, long total, int percent) {
            // A run of consecutive progress calls is logged once, so the expected logs do not
            // depend on how many progress events the component raises.
            if (log.isEmpty() || !log.get(log.size() - 1).equals("progress")) log.add("progress");
        }

        public void data(byte[] bytes, int length, String source, long position) {
            data.write(bytes, 0, length);
        }
    }

    /** A gzip member with FNAME and FCOMMENT, then one without, as "ab.gz". */
    @BeforeEach
    void makeArchive() throws IOException {
        new Random(1).nextBytes(first);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // Header: magic 1f 8b, method 8 (deflate), flags 8|16 for FNAME and FCOMMENT, four zero
        // mtime bytes, XFL 0, OS 3.
        gz.write(new byte[] {0x1f, (byte) 0x8b, 8, 8 | 16, 0, 0, 0, 0, 0, 3});
        gz.write("first.txt\0first comment\0".getBytes(StandardCharsets.ISO_8859_1));
        // Raw deflate without a zlib wrapper, because the gzip framing around it is written by
        // hand.
        Deflater deflater = new Deflater(9, true);
        deflater.setInput(first);
        deflater.finish();
        // 40000 bytes is well above the 19000 input even for incompressible random data, so one
        // deflate call emits the whole stream.
        byte[] buf = new byte[40000];
        gz.write(buf, 0, deflater.deflate(buf));
        CRC32 crc = new CRC32();
        crc.update(first);
        // The trailer is CRC32 then ISIZE, each as 4 little-endian bytes; shifting by 8*i selects
        // byte i and write keeps only its low 8 bits.
        for (long v : new long[] {crc.getValue(), first.length}) {
            for (int i = 0; i < 4; i++) gz.write((int) (v >> 8 * i));
        }
        // Closing the GZIPOutputStream finishes the second member, which carries no file name,
        // directly after the first.
        try (GZIPOutputStream member = new GZIPOutputStream(gz)) {
            member.write(second);
        }
        archive = Files.write(dir.resolve("ab.gz"), gz.toByteArray());
        out = dir.resolve("out");
    }

    ArchiveComponent component() {
        ArchiveComponent c = new ArchiveComponent(events, null);
        c.setArchiveFile(archive.toString());
        c.setTargetPath(out.toString());
        return c;
    }

    @Test
    void extractsOneMemberPerCallThenNothing() throws IOException {
        ArchiveComponent c = component();
        c.extract();
        c.extract();
        assertArrayEquals(first, Files.readAllBytes(out.resolve("first.txt")));
        // The nameless second member is written as the archive's base name plus its member index,
        // "ab.1".
        assertArrayEquals(second, Files.readAllBytes(out.resolve("ab.1")));
        // Each extract call handles exactly one member, framed by its start and done events.
        assertEquals(List.of("start0", "progress", "done0", "progress", "start1", "progress", "done1", "progress"), events.log);
        // A third call, with no member left, writes nothing and leaves ab.1 unchanged.
        c.extract();
        assertEquals(2, Files.list(out).count());
        assertArrayEquals(second, Files.readAllBytes(out.resolve("ab.1")));
    }

    @Test
    void skippedEntryIsReadPastAndStreamSourceWorks() throws IOException {
        events.skip = 0;
        ArchiveComponent c = new ArchiveComponent(events, null);
        c.setInputStream(Files.newInputStream(archive));
        c.setTargetPath(out.toString());
        c.extract();
        c.extract();
        assertFalse(Files.exists(out.resolve("first.txt")));
        // With a stream source there is no archive name, so the nameless member becomes
        // ".1.unzipped".
        assertArrayEquals(second, Files.readAllBytes(out.resolve(".1.unzipped")));
    }

    @Test
    void prepareReadsTheHeader() {
        ArchiveComponent c = component();
        c.prepare();
        assertEquals("first.txt", c.getArchiveName());
        assertEquals("first comment", c.config("FileComment"));
        // The size is unknown from a gzip header alone, reported as "-1".
        assertEquals("-1", c.config("FileDecompressedSize"));
    }

    @Test
    void decompressesToAFileInOnePass() throws Exception {
        Path data = Files.write(dir.resolve("data"), first);
        // Needs the compress command on the path; it replaces data with data.Z.
        assertEquals(0, new ProcessBuilder("compress", "-f", data.toString()).start().waitFor());
        ArchiveComponent c = new ArchiveComponent(events, null);
        c.setArchiveFile(dir.resolve("data.Z").toString());
        c.setTargetPath(out.toString());
        c.setMode(1);
        Files.createDirectories(out);
        c.extract();
        assertArrayEquals(first, Files.readAllBytes(out.resolve("data")));
        // Mode 1 decompresses the whole file in one pass, raising progress but no entry start or
        // done events.
        assertEquals(List.of("progress"), events.log);

        c = component();
        c.setMode(1);
        c.extract();
        // On the gzip archive, mode 1 writes both members back to back into one file named after
        // the archive plus ".uncompressed".
        byte[] both = Files.readAllBytes(out.resolve("ab.gz.uncompressed"));
        assertEquals(first.length + second.length, both.length);
        assertArrayEquals(second, java.util.Arrays.copyOfRange(both, first.length, both.length));
    }

    @Test
    void decompressesFileAfterFileAndFromAStream() throws Exception {
        Path data = Files.write(dir.resolve("data"), first), other = Files.write(dir.resolve("other"), second);
        assertEquals(0, new ProcessBuilder("compress", "-f", data.toString(), other.toString()).start().waitFor());
        Files.createDirectories(out);
        ArchiveComponent c = new ArchiveComponent(events, null);
        c.setTargetPath(out.toString());
        c.setMode(1);
        c.setArchiveFile(dir.resolve("data.Z").toString());
        c.prepare();
        assertEquals("-1", c.config("FileDecompressedSize"));
        c.extract();
        // The same component is reused with a new archive file and decompresses it as well.
        c.setArchiveFile(dir.resolve("other.Z").toString());
        c.extract();
        assertArrayEquals(first, Files.readAllBytes(out.resolve("data")));
        assertArrayEquals(second, Files.readAllBytes(out.resolve("other")));

        c = new ArchiveComponent(events, null);
        c.setInputStream(Files.newInputStream(dir.resolve("data.Z")));
        // A stream has no file name, so setArchiveName supplies the output name "copy".
        c.setArchiveName("copy");
        c.setTargetPath(out.toString());
        c.setMode(1);
        c.extract();
        assertArrayEquals(first, Files.readAllBytes(out.resolve("copy")));
    }

    @Test
    void namedProperties() throws IOException {
        ArchiveComponent c = component();
        // Setting a property with "Name=value" returns an empty string, and reading it back
        // ignores letter case.
        assertEquals("", c.config("WriteToProgressEvent=true"));
        assertEquals("true", c.config("writetoprogressevent"));
        c.config("SuggestCompressedName=true");
        assertEquals("true", c.config("SuggestCompressedName"));
        c.config("BufferSize=100");
        assertEquals("100", c.config("BufferSize"));
        // With WriteToProgressEvent on, the first member goes to Recorder.data and no file is
        // created.
        c.extract();
        assertArrayEquals(first, events.data.toByteArray());
        assertFalse(Files.exists(out.resolve("first.txt")));

        c.config("WriteToProgressEvent=false");
        // The filter skips the second member, whose name "ab.1" does not match *.txt.
        c.config("EntryFilter=*.txt");
        c.extract();
        assertFalse(Files.exists(out.resolve("ab.1")));
        ApiException e = assertThrows(ApiException.class, () -> c.config("NoSuchProperty"));
        // An unknown property name fails with code 201.
        assertEquals(201, e.getCode());
    }

    @Test
    void errors() throws IOException {
        // Extracting with neither an archive file nor a stream set fails with code 119.
        assertEquals(119, assertThrows(ApiException.class, () -> new ArchiveComponent(events, null).extract()).getCode());

        // After a failed extract (a folder where the file goes) the next one starts afresh.
        Files.createDirectories(out.resolve("first.txt"));
        ArchiveComponent failed = component();
        // A folder standing where first.txt must go makes this extract fail; removing it lets the
        // same component succeed.
        assertThrows(ApiException.class, failed::extract);
        Files.delete(out.resolve("first.txt"));
        failed.extract();
        assertArrayEquals(first, Files.readAllBytes(out.resolve("first.txt")));

        ArchiveComponent c = component();
        List<Integer> codes = new ArrayList<>();
        // A nested extract from inside entryStart fails with code 125 while the outer call still
        // completes.
        events.onStart = () -> codes.add(assertThrows(ApiException.class, c::extract).getCode());
        c.extract();
        assertEquals(List.of(125), codes);

        Files.write(archive, "not a gzip file".getBytes(StandardCharsets.US_ASCII));
        ApiException e = assertThrows(ApiException.class, component()::extract);
        // Content that is not gzip surfaces as an ApiException wrapping the underlying
        // IOException.
        assertInstanceOf(IOException.class, e.getCause());
    }
}
