/*
 * Checks the streaming metadata parsers against small TIFF, NEF, CR2 and CR3 layouts built in
 * memory with TestFiles and box. Each parser is a DataWriter: the tests push a file through write
 * in chunks, via feed or feedAt, then compare what it streamed to the shared output (the embedded
 * preview, thumbnail or strip) and the ExifInfo it passed to the listener. Several layouts place a
 * directory just before a chunk boundary, and feedAt adds a leading offset inside each array, so
 * data that straddles writes is covered. out and parsed are reset wherever one test runs more than
 * one parse.
 */
package app.exif;

import static app.exif.TestFiles.ASCII;
import static app.exif.TestFiles.LONG;
import static app.exif.TestFiles.RATIONAL;
import static app.exif.TestFiles.SHORT;
import static app.exif.TestFiles.box;
import static app.exif.TestFiles.feed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ptp.stream.DataWriter;

/** The streaming parsers on small files built here, fed in chunks as a download feeds them. */
@RunWith(RobolectricTestRunner.class)
public class ExifParsersTest {

    /**
     * Collects the image bytes each parser writes out.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * A one-element array lets the listener lambda store into it; it holds the last ExifInfo
     * reported.
     */
    private final ExifInfo[] parsed = new ExifInfo[1];
    private final ParseListener listener = info -> parsed[0] = info;

    /**
     * Every byte equals value, so the written-out image can be compared whole.
     */
    private static byte[] fill(int length, int value) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) value);
        return data;
    }

    /** Feeds data in chunks that each sit lead bytes into the array handed over, as USB hands its first one. */
    private static void feedAt(DataWriter parser, byte[] data, int chunk, int lead) {
        // Each write gets the total length and the chunk's file position; the last chunk is
        // shorter when the length is not a multiple of chunk, e.g. 70 bytes in chunks of 64 give
        // writes of 64 and 6.
        for (int pos = 0; pos < data.length; pos += chunk) {
            int len = Math.min(chunk, data.length - pos);
            // The first lead bytes of part stay zero, so the parser must read from offset lead,
            // not 0.
            byte[] part = new byte[lead + len];
            System.arraycopy(data, pos, part, lead, len);
            parser.write(0, data.length, pos, part, lead, len);
        }
    }

    @Test
    public void segmentBufferTakesANewSegmentAfterAFullOne() {
        SegmentBuffer buffer = new SegmentBuffer();
        buffer.allocate(2);
        buffer.fill(new byte[]{1, 2}, 0, 2);
        // A second allocate after a full segment starts a new one rather than appending, so the
        // buffer stays incomplete until its two bytes arrive and then holds only {3, 4}.
        buffer.allocate(2);
        assertFalse(buffer.isComplete());
        buffer.fill(new byte[]{3, 4}, 0, 2);
        assertArrayEquals(new byte[]{3, 4}, buffer.getData());
    }

    @Test
    public void tiffInBothByteOrdersGivesShortsSignedGpsAndRating() {
        // One layout in both byte orders, so every multi-byte field must be read in the file's
        // order.
        for (ByteOrder order : new ByteOrder[]{ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN}) {
            byte[] preview = fill(20, 0x55);
            // The XMP packet padded with zeros to 512 bytes, matching the count of the 0x2BC
            // entry.
            byte[] xmp = Arrays.copyOf("<x:xmpmeta><xmp:Rating>3</xmp:Rating></x:xmpmeta>".getBytes(), 512);
            // IFD0 at 8 gives orientation 6, the 20-byte preview at 800, the EXIF directory at 90,
            // the GPS one at 170 and XMP at 280. Latitude at 230 is 35/1, 30/1, 0/1: 35 + 30/60 =
            // 35.5, negated by ref S; longitude 139 + 45/60 = 139.75, negated by W. Exposure at
            // 120 is 1/250 = 0.004.
            byte[] file = new TestFiles(order, 820, 8)
                    .ifd(8, 0, new int[]{0x112, SHORT, 1, 6}, new int[]{0x201, LONG, 1, 800}, new int[]{0x202, LONG, 1, 20},
                            new int[]{0x8769, LONG, 1, 90}, new int[]{0x8825, LONG, 1, 170}, new int[]{0x2BC, 7, 512, 280})
                    .ifd(170, 0, new int[]{1, ASCII, 2, 'S'}, new int[]{2, RATIONAL, 3, 230},
                            new int[]{3, ASCII, 2, 'W'}, new int[]{4, RATIONAL, 3, 254})
                    .ints(230, 35, 1, 30, 1, 0, 1, 139, 1, 45, 1, 0, 1)
                    .ifd(90, 0, new int[]{0x8827, SHORT, 1, 200}, new int[]{0x829A, RATIONAL, 1, 120})
                    .ints(120, 1, 250).bytes(280, xmp).bytes(800, preview).get();
            out.reset();
            parsed[0] = null;
            ExifStreamParser parser = new ExifStreamParser(out, listener);
            // Chunk size equals the file length, so the file arrives in one write.
            feed(parser, file, file.length);
            assertTrue(parser.isDone());
            assertArrayEquals(preview, out.toByteArray());
            // The byte order's name labels a failure, showing which order broke.
            assertEquals(order.toString(), 6, parsed[0].orientation);
            assertEquals(order.toString(), 200, parsed[0].isoSpeed);
            assertEquals(0.004, parsed[0].exposureTime, 1e-9);
            assertEquals(-35.5, parsed[0].gpsLatitude, 1e-9);
            assertEquals(-139.75, parsed[0].gpsLongitude, 1e-9);
            // Rating 3 can only come from the XMP packet; no TIFF tag carries it.
            assertEquals(3, parsed[0].rating);
        }
    }

    /** The preview named by IFD0 alone, or by a sub-IFD with no width tag, spans several chunks. */
    @Test
    public void streamParserWritesAPreviewSpanningChunks() {
        byte[] preview = fill(40, 0x22);
        // The second file's IFD0 holds only a SubIFDs entry (0x14A) pointing at 40, and the
        // preview tags sit in that sub-directory.
        byte[][] files = {
                new TestFiles(ByteOrder.BIG_ENDIAN, 100, 8)
                        .ifd(8, 0, new int[]{0x201, LONG, 1, 60}, new int[]{0x202, LONG, 1, 40}).bytes(60, preview).get(),
                new TestFiles(ByteOrder.BIG_ENDIAN, 120, 8).ifd(8, 0, new int[]{0x14A, LONG, 1, 40})
                        .ifd(40, 0, new int[]{0x201, LONG, 1, 80}, new int[]{0x202, LONG, 1, 40}).bytes(80, preview).get()};
        for (byte[] file : files) {
            out.reset();
            ExifStreamParser parser = new ExifStreamParser(out, listener);
            // In 16-byte chunks the first file's preview, bytes 60 to 99, touches four writes.
            feed(parser, file, 16);
            assertTrue(parser.isDone());
            assertArrayEquals(preview, out.toByteArray());
        }
    }

    /** The EXIF and GPS directories lie in the last bytes of chunks handed over at a non-zero offset. */
    @Test
    public void streamParserReadsDirectoriesNearTheEndOfOffsetChunks() {
        byte[] preview = fill(20, 0x11);
        // With 64-byte chunks the boundaries fall at 64, 128 and 192; the EXIF directory at 116
        // and the GPS one at 180 each start 12 bytes before one, so their entries run into the
        // next write.
        byte[] file = new TestFiles(ByteOrder.BIG_ENDIAN, 256, 8)
                .ifd(8, 0, new int[]{0x8769, LONG, 1, 116}, new int[]{0x8825, LONG, 1, 180},
                        new int[]{0x201, LONG, 1, 232}, new int[]{0x202, LONG, 1, 20})
                .ifd(116, 0, new int[]{0x8827, SHORT, 1, 400})
                .ifd(180, 0, new int[]{2, RATIONAL, 3, 200}).ints(200, 35, 1, 30, 1, 0, 1).bytes(232, preview).get();
        ExifStreamParser parser = new ExifStreamParser(out, listener);
        feedAt(parser, file, 64, 12);
        assertArrayEquals(preview, out.toByteArray());
        assertEquals(400, parsed[0].isoSpeed);
        // 35 + 30/60 = 35.5, positive because no latitude ref tag is present.
        assertEquals(35.5, parsed[0].gpsLatitude, 1e-9);
    }

    @Test
    public void nefSizeComesFromSubIfd1EvenAcrossChunks() {
        byte[] thumb = fill(40, 0x33);
        // SubIFDs with count 2 stores its two offsets, 120 and 160, at 100 rather than inline.
        // SubIFD0 at 120 names the 40-byte thumbnail at 300, and SubIFD1 at 160 carries 6000 by
        // 4000, which must become the image size.
        byte[] file = new TestFiles(ByteOrder.BIG_ENDIAN, 340, 8)
                .ifd(8, 0, new int[]{0x112, SHORT, 1, 8}, new int[]{0x14A, LONG, 2, 100}, new int[]{0x8769, LONG, 1, 200})
                .ints(100, 120, 160)
                .ifd(120, 0, new int[]{0x201, LONG, 1, 300}, new int[]{0x202, LONG, 1, 40})
                .ifd(160, 0, new int[]{0x100, LONG, 1, 6000}, new int[]{0x101, LONG, 1, 4000})
                .ifd(200, 0, new int[]{0x8827, SHORT, 1, 400}, new int[]{0x829A, RATIONAL, 1, 240})
                .ints(240, 1, 60).bytes(300, thumb).get();
        ExifExtractor parser = new ExifExtractor(out, listener);
        feed(parser, file, 16);
        assertTrue(parser.isDone());
        assertArrayEquals(thumb, out.toByteArray());
        assertEquals(6000, parsed[0].width);
        assertEquals(4000, parsed[0].height);
        assertEquals(8, parsed[0].orientation);
        assertEquals(400, parsed[0].isoSpeed);
    }

    @Test
    public void nefDirectoriesNearTheEndOfOffsetChunksAreRead() {
        byte[] thumb = fill(20, 0x33);
        // The SubIFD offsets at 168 are 180 and 0; 180 holds the thumbnail tags. With 64-byte
        // chunks the EXIF directory at 56 starts 8 bytes before the boundary at 64 and the GPS one
        // at 120 starts 8 bytes before 128.
        byte[] file = new TestFiles(ByteOrder.BIG_ENDIAN, 256, 8)
                .ifd(8, 0, new int[]{0x14A, LONG, 2, 168}, new int[]{0x8769, LONG, 1, 56}, new int[]{0x8825, LONG, 1, 120})
                .ifd(56, 0, new int[]{0x8827, SHORT, 1, 400})
                .ifd(120, 0, new int[]{2, RATIONAL, 3, 140}).ints(140, 35, 1, 30, 1, 0, 1)
                .ints(168, 180, 0).ifd(180, 0, new int[]{0x201, LONG, 1, 232}, new int[]{0x202, LONG, 1, 20})
                .bytes(232, thumb).get();
        ExifExtractor parser = new ExifExtractor(out, listener);
        feedAt(parser, file, 64, 12);
        assertArrayEquals(thumb, out.toByteArray());
        assertEquals(400, parsed[0].isoSpeed);
        assertEquals(35.5, parsed[0].gpsLatitude, 1e-9);
    }

    @Test
    public void cr2ThumbnailFromIfd1AndExifFromExifIfd() {
        byte[] thumb = fill(30, 0x44);
        // CR2 shape: IFD0 at 16 links through its next-directory field to IFD1 at 80, which names
        // the 30-byte thumbnail at 200; the EXIF directory at 120 gives exposure 1/125 = 0.008.
        byte[] file = new TestFiles(ByteOrder.LITTLE_ENDIAN, 230, 16)
                .ifd(16, 80, new int[]{0x100, LONG, 1, 5472}, new int[]{0x101, LONG, 1, 3648},
                        new int[]{0x112, SHORT, 1, 3}, new int[]{0x8769, LONG, 1, 120})
                .ifd(80, 0, new int[]{0x201, LONG, 1, 200}, new int[]{0x202, LONG, 1, 30})
                .ifd(120, 0, new int[]{0x8827, SHORT, 1, 100}, new int[]{0x829A, RATIONAL, 1, 160})
                .ints(160, 1, 125).bytes(200, thumb).get();
        ExifStreamFilter parser = new ExifStreamFilter(out, listener);
        feed(parser, file, file.length);
        assertArrayEquals(thumb, out.toByteArray());
        assertEquals(5472, parsed[0].width);
        assertEquals(3, parsed[0].orientation);
        assertEquals(100, parsed[0].isoSpeed);
        assertEquals(0.008, parsed[0].exposureTime, 1e-9);
    }

    /** Chunks handed over at a non-zero offset, each directory in the last bytes of one. */
    @Test
    public void cr2DirectoriesNearTheEndOfOffsetChunksAreRead() {
        byte[] thumb = fill(20, 0x44);
        // IFD0's next link is 244, 12 bytes before the boundary at 256, as the EXIF directory at
        // 116 is before 128 and the GPS one at 180 before 192.
        byte[] file = new TestFiles(ByteOrder.LITTLE_ENDIAN, 320, 16)
                .ifd(16, 244, new int[]{0x8769, LONG, 1, 116}, new int[]{0x8825, LONG, 1, 180})
                .ifd(116, 0, new int[]{0x8827, SHORT, 1, 400})
                .ifd(180, 0, new int[]{2, RATIONAL, 3, 200}).ints(200, 35, 1, 30, 1, 0, 1)
                .ifd(244, 0, new int[]{0x201, LONG, 1, 280}, new int[]{0x202, LONG, 1, 20}).bytes(280, thumb).get();
        ExifStreamFilter filter = new ExifStreamFilter(out, listener);
        feedAt(filter, file, 64, 12);
        assertArrayEquals(thumb, out.toByteArray());
        assertEquals(400, parsed[0].isoSpeed);
        assertEquals(35.5, parsed[0].gpsLatitude, 1e-9);
    }

    @Test
    public void tiffParserReadsDirectoriesNearTheEndOfOffsetChunks() {
        byte[] strip = fill(20, 0x44);
        // Strip offset (0x111) 232 and strip byte count (0x117) 20 name the image data this parser
        // writes out.
        byte[] tiff = new TestFiles(ByteOrder.LITTLE_ENDIAN, 256, 16)
                .ifd(16, 0, new int[]{0x111, LONG, 1, 232}, new int[]{0x117, LONG, 1, 20},
                        new int[]{0x8769, LONG, 1, 116}, new int[]{0x8825, LONG, 1, 180})
                .ifd(116, 0, new int[]{0x8827, SHORT, 1, 400})
                .ifd(180, 0, new int[]{2, RATIONAL, 3, 200}).ints(200, 35, 1, 30, 1, 0, 1).bytes(232, strip).get();
        TiffMetadataParser parser = new TiffMetadataParser(out, listener);
        feedAt(parser, tiff, 64, 12);
        assertArrayEquals(strip, out.toByteArray());
        assertEquals(400, parsed[0].isoSpeed);
        assertEquals(35.5, parsed[0].gpsLatitude, 1e-9);
    }

    /** CR3: CMT1 gives the image tags; CMT3, the maker note, leaves the GPS fields alone. */
    @Test
    public void cr3BoxesGiveThumbnailPreviewAndTags() {
        byte[] cmt1 = new TestFiles(ByteOrder.LITTLE_ENDIAN, 64, 8)
                .ifd(8, 0, new int[]{0x100, LONG, 1, 6000}, new int[]{0x101, LONG, 1, 4000}, new int[]{0x112, SHORT, 1, 6}).get();
        // The latitude and longitude here are 10/1, 0/1, 0/1, so a nonzero result would show they
        // leaked through.
        byte[] cmt3 = new TestFiles(ByteOrder.LITTLE_ENDIAN, 64, 8)
                .ifd(8, 0, new int[]{2, RATIONAL, 3, 40}, new int[]{4, RATIONAL, 3, 40}).ints(40, 10, 1, 0, 1, 0, 1).get();
        byte[] thumb = fill(20, 0x66);
        byte[] jpeg = fill(30, 0x77);
        // The uuid box starts with its 16-byte extended type; THMB has 16 bytes before the
        // thumbnail data.
        byte[] uuid = box("uuid", new byte[16], box("CMT1", cmt1), box("CMT3", cmt3), box("THMB", new byte[16], thumb));
        byte[] file = cr3(uuid, jpeg);

        // ExifParser writes the THMB thumbnail, while Mp4MetadataFilter below writes the JPEG that
        // co64 locates in mdat.
        ExifParser thumbParser = new ExifParser(out, listener);
        feed(thumbParser, file, file.length);
        assertArrayEquals(thumb, out.toByteArray());
        assertEquals(6000, parsed[0].width);
        assertEquals(6, parsed[0].orientation);
        assertEquals(0.0, parsed[0].gpsLatitude, 0);

        // Cleared so the second parser's output and ExifInfo are checked on their own.
        out.reset();
        parsed[0] = null;
        Mp4MetadataFilter previewParser = new Mp4MetadataFilter(out, listener);
        feed(previewParser, file, file.length);
        assertArrayEquals(jpeg, out.toByteArray());
        assertEquals(4000, parsed[0].height);
        assertEquals(0.0, parsed[0].gpsLongitude, 0);
    }

    /** A CR3 file: ftyp, moov holding the uuid box, mvhd and the trak whose co64 points at jpeg in mdat. */
    private static byte[] cr3(byte[] uuid, byte[] jpeg) {
        // ftyp carries the brand "crx " followed by 12 zero bytes.
        byte[] ftyp = box("ftyp", "crx ".getBytes(), new byte[12]);
        byte[] file = null;
        // Two passes, because co64 holds mdat's offset and that depends on the length of moov,
        // which contains co64. The first pass with mdatAt 0 measures ftyp plus moov; co64's field
        // is a fixed 8 bytes, so the second pass keeps every length and writes the right offset.
        for (int mdatAt = 0, pass = 0; pass < 2; pass++) {
            // stsz gives version and flags 0, a sample size of jpeg.length and one sample; co64
            // gives one 64-bit offset, plus 8 to step past mdat's size and type fields.
            byte[] trak = box("trak", box("tkhd"), box("mdia"), box("hdlr"), box("minf"), box("dinf"), box("stbl"),
                    box("stsz", ByteBuffer.allocate(12).putInt(0).putInt(jpeg.length).putInt(1).array()),
                    box("co64", ByteBuffer.allocate(16).putInt(0).putInt(1).putLong(mdatAt + 8).array()));
            byte[] moov = box("moov", uuid, box("mvhd", new byte[8]), trak);
            mdatAt = ftyp.length + moov.length;
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            whole.write(ftyp, 0, ftyp.length);
            whole.write(moov, 0, moov.length);
            byte[] mdat = box("mdat", jpeg);
            whole.write(mdat, 0, mdat.length);
            file = whole.toByteArray();
        }
        return file;
    }

    /** Each chunk handed over 12 bytes into its buffer, as USB hands over the data after a container's header. */
    @Test
    public void cr3BoxesFoundInChunksAtASourceOffset() {
        byte[] thumb = fill(20, 0x66);
        byte[] jpeg = fill(30, 0x77);
        byte[] file = cr3(box("uuid", new byte[16], box("THMB", new byte[16], thumb)), jpeg);
        ByteArrayOutputStream preview = new ByteArrayOutputStream();
        // 12-byte chunks are smaller than most boxes, so headers and the THMB payload fall across
        // many writes.
        feedAt(new ExifParser(out, listener), file, 12, 12);
        feedAt(new Mp4MetadataFilter(preview, listener), file, 12, 12);
        assertArrayEquals(thumb, out.toByteArray());
        assertArrayEquals(jpeg, preview.toByteArray());
    }

    /** A box in the uuid box whose length field is below 8 (here negative): the scan ends there. */
    @Test
    public void cr3BoxOfBadLengthEndsTheScan() {
        ExifParser parser = new ExifParser(out, listener);
        // The whole file still goes through in 64-byte chunks, yet the parser does not reach done.
        feed(parser, cr3(box("uuid", new byte[16], ByteBuffer.allocate(8).putInt(-32).array()), fill(30, 0x77)), 64);
        assertFalse(parser.isDone());
    }
}
