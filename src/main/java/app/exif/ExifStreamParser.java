/*
 * Streams a TIFF-structured file chunk by chunk. It copies the embedded JPEG to an output stream
 * and gathers camera metadata from IFD0, a sub-IFD, the EXIF IFD and the GPS IFD into an ExifInfo.
 * Each write call first feeds the chunk to every SegmentBuffer already collecting, then runs fixed
 * stages in order: byte order, IFD0, sub-IFD, EXIF, GPS, the rational values, the XMP rating, and
 * last the JPEG copy. Offsets found in IFD entries are made relative to the current chunk by
 * subtracting bytesSeen, then lowered by each chunk's length until reached. Once the whole JPEG is
 * written, the output is closed, the listener receives the metadata and later writes are ignored.
 */
package app.exif;

import app.exif.tiff.PtpPacket;
import app.resources.ObjectChecks;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One instance serves one stream and must receive it from its first byte, because the byte order
 * and the IFD0 entry count are read at fixed positions of the first chunk; no method resets this
 * state.
 */
public class ExifStreamParser implements StreamParser {

    private OutputStream output;
    private ParseListener listener;

    /**
     * Four-byte scratch array and its wrapping buffer, reused by readInt so each read copies into
     * them instead of allocating.
     */
    private byte[] intBytes;
    private ByteBuffer intBuffer;

    /**
     * Two-byte counterpart of the int scratch pair, used by readShort.
     */
    private byte[] shortBytes;
    private ByteBuffer shortBuffer;

    /**
     * Position of the embedded JPEG relative to the current chunk, and the bytes of it still to
     * write; -1 with the has flags false means no location is known yet.
     */
    private int jpegOffset;
    private int jpegLength;

    private boolean hasJpegOffset;
    private boolean hasJpegLength;

    private boolean hasExif;
    private boolean exifParsed;

    /**
     * headerOffset is where the IFD0 entry count is expected in the first chunk; bytesSeen is the
     * total length of all earlier chunks and turns absolute IFD offsets into chunk-relative ones.
     */
    private int headerOffset;
    private int bytesSeen;

    private boolean orderChecked;
    /**
     * Stays big-endian unless the first byte selects little-endian, and applies to every readInt
     * and readShort.
     */
    private ByteOrder byteOrder;

    /**
     * Each IFD buffer holds entryCount * 12 bytes of entries, collected across chunks if needed.
     */
    private SegmentBuffer ifd0Buffer;
    private boolean ifd0Parsed;
    /**
     * Like the other pending offsets, this is relative to the start of the chunk being processed
     * and shrinks by each chunk's length until its target is reached.
     */
    private int subIfdOffset;
    private boolean hasSubIfd;
    private boolean subIfdParsed;

    private SegmentBuffer subIfdBuffer;

    private SegmentBuffer exifBuffer;
    private int exifOffset;

    private SegmentBuffer gpsBuffer;
    private int gpsOffset;
    private boolean hasGps;
    private boolean gpsParsed;

    /**
     * Each coordinate is three rationals, so these buffers are allocated at 24 bytes.
     */
    private SegmentBuffer latitudeBuffer;
    private int latitudeOffset;
    private boolean hasLatitude;
    private boolean latitudeDone;

    private SegmentBuffer longitudeBuffer;
    private int longitudeOffset;
    private boolean hasLongitude;
    private boolean longitudeDone;

    private ExifInfo metadata;

    /**
     * For each rational tag: has* means the tag was seen, the offset is chunk-relative, and done
     * is set once the value is stored or its offset had already been passed.
     */
    private boolean hasExposureTimeOffset;
    private int exposureTimeOffset;
    private boolean exposureTimeDone;
    private SegmentBuffer exposureTimeBuffer;

    private boolean hasFNumberOffset;
    private int fNumberOffset;
    private boolean fNumberDone;
    private SegmentBuffer fNumberBuffer;

    private boolean hasExposureBiasOffset;
    private int exposureBiasOffset;
    private boolean exposureBiasDone;
    private SegmentBuffer exposureBiasBuffer;

    private boolean hasFocalLengthOffset;
    private int focalLengthOffset;
    private boolean focalLengthDone;
    private SegmentBuffer focalLengthBuffer;

    /**
     * XMP is collected as a fixed 512-byte window starting at its offset.
     */
    private boolean hasXmp;
    private int xmpOffset;
    private boolean xmpDone;
    private SegmentBuffer xmpBuffer;

    /**
     * Set once the JPEG has been fully written; after that write returns at once.
     */
    private boolean finished;

    /**
     * Hemisphere flags from the GPS reference entries; their sign is applied only just before the
     * listener call, so coordinates stay positive until then.
     */
    private boolean latitudeSouth;
    private boolean longitudeWest;

    public ExifStreamParser(OutputStream output, ParseListener listener) {
        this.output = output;
        this.listener = listener;

        intBytes = new byte[4];
        intBuffer = ByteBuffer.wrap(intBytes);

        shortBytes = new byte[2];
        shortBuffer = ByteBuffer.wrap(shortBytes);

        jpegOffset = -1;
        jpegLength = -1;

        hasJpegOffset = false;
        hasJpegLength = false;

        hasExif = false;
        exifParsed = false;

        // IFD0 is taken to start right after the 8-byte TIFF header; the IFD0 offset stored in the
        // header itself is not read.
        headerOffset = 8;
        bytesSeen = 0;

        byteOrder = ByteOrder.BIG_ENDIAN;
        orderChecked = false;

        ifd0Buffer = new SegmentBuffer();
        exifBuffer = new SegmentBuffer();
        gpsBuffer = new SegmentBuffer();
        subIfdBuffer = new SegmentBuffer();

        latitudeBuffer = new SegmentBuffer();
        longitudeBuffer = new SegmentBuffer();
        fNumberBuffer = new SegmentBuffer();
        exposureTimeBuffer = new SegmentBuffer();
        exposureBiasBuffer = new SegmentBuffer();
        focalLengthBuffer = new SegmentBuffer();
        xmpBuffer = new SegmentBuffer();

        metadata = new ExifInfo();

        finished = false;
    }

    /**
     * Copies four bytes at offset into the scratch array and decodes them in the detected order;
     * for example, 00 00 01 2C gives 300 in big-endian. rewind resets the position to 0, since
     * otherwise the second call would throw BufferUnderflowException, and offset + 4 must lie
     * within buffer or arraycopy throws.
     */
    private int readInt(byte[] buffer, int offset) {
        System.arraycopy(buffer, offset, intBytes, 0, 4);
        ((Buffer) intBuffer).rewind();
        return intBuffer.order(byteOrder).getInt();
    }

    /**
     * Same as readInt for 16 bits; callers mask with 0xffff where the value must be unsigned.
     */
    private short readShort(byte[] buffer, int offset) {
        System.arraycopy(buffer, offset, shortBytes, 0, 2);
        ((Buffer) shortBuffer).rewind();
        return shortBuffer.order(byteOrder).getShort();
    }

    /**
     * Handles one chunk, bytes[offset, offset + len). The stages run in fixed order because later
     * ones use offsets and flags set by earlier ones, often within the same call.
     */
    @Override
    public void write(int type, long totalSize, long destOffset, byte[] bytes, int offset, int len) {
        // After the JPEG is complete, further input is dropped and bytesSeen no longer advances.
        if (finished) return;

        // - Feed this chunk to all pending buffers
        ifd0Buffer.fill(bytes, offset, offset + len);
        // This feeding runs before any allocation below. A buffer allocated later in this call
        // therefore takes only the bytes from its target onward and is not fed this chunk twice,
        // while buffers already active from an earlier chunk continue from this chunk's start.
        subIfdBuffer.fill(bytes, offset, offset + len);
        exifBuffer.fill(bytes, offset, offset + len);

        gpsBuffer.fill(bytes, offset, offset + len);
        latitudeBuffer.fill(bytes, offset, offset + len);
        longitudeBuffer.fill(bytes, offset, offset + len);

        fNumberBuffer.fill(bytes, offset, offset + len);
        exposureTimeBuffer.fill(bytes, offset, offset + len);
        exposureBiasBuffer.fill(bytes, offset, offset + len);
        focalLengthBuffer.fill(bytes, offset, offset + len);

        xmpBuffer.fill(bytes, offset, offset + len);

        // - Check byte order
        if (!orderChecked) {
            // Only the very first byte of the stream is examined: 0x4d selects big-endian, 0x49
            // little-endian, and any other value keeps the default.
            if (bytes[offset] == 0x4d) byteOrder = ByteOrder.BIG_ENDIAN;
            if (bytes[offset] == 0x49) byteOrder = ByteOrder.LITTLE_ENDIAN;
            orderChecked = true;
        }

        // - Fill up ifd0 buffer
        if (!ifd0Buffer.isComplete() && !ifd0Buffer.isActive() && len >= headerOffset + 2) {
            // The entry count is the unsigned 16-bit value at byte 8, and each entry is 12 bytes,
            // so 14 entries need 168 bytes. The first chunk must hold at least 10 bytes for this
            // step to run.
            int count = (readShort(bytes, offset + headerOffset) & 0xffff) * 12;
            ifd0Buffer.allocate(count);
            // Entries start after the two count bytes; whatever this chunk lacks is appended by
            // the fill at the top of later calls.
            ifd0Buffer.fill(bytes, offset + headerOffset + 2, offset + len);
        }

        // - Parse ifd0
        if (ifd0Buffer.isComplete() && !ifd0Parsed) {
            ObjectChecks.requireValid("ifd0");
            byte[] buffer = ifd0Buffer.getData();

            // Each 12-byte entry has its tag at +0 and a 4-byte value or offset at +8. Offset
            // values are stored minus bytesSeen so they point into the current chunk; for example,
            // value 2000 read while bytesSeen is 1024 becomes 976.
            for (int i = 0; i < buffer.length; i += 12) {
                short tag = readShort(buffer, i);
                int data = readInt(buffer, i + 8);

                ObjectChecks.requireValid("tag: " + PtpPacket.intToHex(tag) + " value: " + data);

                if (tag == 0x014a) {
                    subIfdOffset = data - bytesSeen;
                    hasSubIfd = true;
                }

                // Tags above 0x7fff need the short cast because the tag is read as a signed short:
                // 0x8769 becomes negative, and the plain int literal would never match.
                if (tag == ((short) 0x8769)) {
                    exifOffset = data - bytesSeen;
                    hasExif = true;
                }

                if (tag == 0x112) {
                    // Read as a short rather than taken from data, because a 16-bit value sits in
                    // the first two bytes of the value field; in big-endian order the int would
                    // carry it in its upper half.
                    metadata.orientation = readShort(buffer, i + 8);
                }

                if (tag == ((short) 0x8825)) {
                    gpsOffset = data - bytesSeen;
                    hasGps = true;
                }

                if (tag == 0x0201) {
                    jpegOffset = data - bytesSeen;
                    hasJpegOffset = true;
                }

                if (tag == 0x0202) {
                    // A byte count, not a position, so it is not rebased on bytesSeen.
                    jpegLength = data;
                    hasJpegLength = true;
                }

                if (tag == 0x02bc) {
                    xmpOffset = data - bytesSeen;
                    hasXmp = true;
                }
            }

            ifd0Parsed = true;
        }

        // - Fill up subIFD buffer
        if (hasSubIfd && !subIfdBuffer.isComplete() && !subIfdBuffer.isActive()) {
            // If the target lies in this chunk and both of its count bytes fit, the entries are
            // allocated and filled from just after the count; otherwise nothing is allocated in
            // this call.
            if (subIfdOffset < len) {
                if (subIfdOffset >= 0 && subIfdOffset + 2 <= len) {
                    int count = (readShort(bytes, subIfdOffset + offset) & 0xffff) * 12;
                    subIfdBuffer.allocate(count);
                    subIfdBuffer.fill(bytes, offset + subIfdOffset + 2, offset + len);
                }
            } else {
                // The target lies at or beyond this chunk's end, so it is rebased onto the next
                // chunk; for example, 5000 with a 4096-byte chunk becomes 904.
                subIfdOffset -= len;
            }
        }

        // - Parse subIFD
        if (subIfdBuffer.isComplete() && !subIfdParsed) {
            ObjectChecks.requireValid("subifd0");
            byte[] buffer = subIfdBuffer.getData();

            for (int i = 0; i < buffer.length; i += 12) {
                short tag = readShort(buffer, i);
                int data = readInt(buffer, i + 8);

                ObjectChecks.requireValid("tag: " + PtpPacket.intToHex(tag) + " value: " + data);

                // Runs after the IFD0 stage, so a JPEG position and length found here replace the
                // ones taken from IFD0.
                if (tag == 0x0201) {
                    jpegOffset = data - bytesSeen;
                    hasJpegOffset = true;
                }

                if (tag == 0x0202) {
                    jpegLength = data;
                    hasJpegLength = true;
                }

                // Width and height are taken from the full 4-byte value field.
                if (tag == 0x0100) {
                    metadata.width = data;
                }

                if (tag == 0x0101) {
                    metadata.height = data;
                }
            }

            subIfdParsed = true;
        }

        // - Fill up EXIF buffer
        if (hasExif && !exifBuffer.isComplete() && !exifBuffer.isActive()) {
            if (exifOffset < len) {
                if (exifOffset >= 0 && exifOffset + 2 <= len) {
                    // Same locate-or-shift steps as the sub-IFD: the count sits at the target, and
                    // the entries are buffered from two bytes after it.
                    int count = (readShort(bytes, exifOffset + offset) & 0xffff) * 12;
                    exifBuffer.allocate(count);
                    exifBuffer.fill(bytes, exifOffset + 2 + offset, offset + len);
                }
            } else {
                exifOffset -= len;
            }
        }

        // - Parse EXIF
        if (exifBuffer.isComplete() && !exifParsed) {
            ObjectChecks.requireValid("exif");
            byte[] exifBytes = exifBuffer.getData();

            for (int i = 0; i < exifBytes.length; i += 12) {
                short tag = readShort(exifBytes, i);
                int data = readInt(exifBytes, i + 8);

                ObjectChecks.requireValid("tag: " + PtpPacket.intToHex(tag) + " value: " + data);

                if (tag == ((short) 0x8827)) {
                    // Masked to unsigned 16 bits, so a stored 0xFFFF gives 65535 rather than -1.
                    metadata.isoSpeed = readShort(exifBytes, i + 8) & 0xffff;
                }

                if (tag == ((short) 0x8832)) {
                    // Uses this tag's 32-bit value only when the ISO held so far is below 50; a
                    // 16-bit reading of 0 is replaced while 400 is kept. The outcome depends on
                    // which of the two entries comes first in the IFD.
                    if (metadata.isoSpeed < 50) metadata.isoSpeed = data;
                }

                if (tag == ((short) 0x829a)) {
                    // Rational tags point to 8 bytes holding a numerator and a denominator, so
                    // only their position is kept here; the rational stages below read the values.
                    hasExposureTimeOffset = true;
                    exposureTimeOffset = data - bytesSeen;
                }

                if (tag == ((short) 0x829d)) {
                    hasFNumberOffset = true;
                    fNumberOffset = data - bytesSeen;
                }

                if (tag == ((short) 0x9204)) {
                    hasExposureBiasOffset = true;
                    exposureBiasOffset = data - bytesSeen;
                }

                if (tag == ((short) 0x920a)) {
                    hasFocalLengthOffset = true;
                    focalLengthOffset = data - bytesSeen;
                }
            }

            exifParsed = true;
        }

        // - Fill up GPS buffer
        if (hasGps && !gpsBuffer.isComplete() && !gpsBuffer.isActive()) {
            if (gpsOffset < len) {
                if (gpsOffset >= 0 && gpsOffset + 2 <= len) {
                    int count = (readShort(bytes, gpsOffset + offset) & 0xffff) * 12;
                    gpsBuffer.allocate(count);
                    gpsBuffer.fill(bytes, gpsOffset + 2 + offset, offset + len);
                }
            } else {
                gpsOffset -= len;
            }
        }

        // GPS entries are parsed like the others but only once the whole GPS IFD is buffered; tags
        // 0x02 and 0x04 give offsets to the 24-byte coordinate values.
        if (gpsBuffer.isComplete() && !gpsParsed) {
            byte[] buffer = gpsBuffer.getData();

            for (int i = 0; i < buffer.length; i += 12) {
                short tag = readShort(buffer, i);
                int data = readInt(buffer, i + 8);

                // The reference entries keep their ASCII character inline at +8, so only that byte
                // is compared.
                if (tag == 0x01) latitudeSouth = buffer[i + 8] == 'S';
                if (tag == 0x03) longitudeWest = buffer[i + 8] == 'W';

                if (tag == 0x02) {
                    latitudeOffset = data - bytesSeen;
                    hasLatitude = true;
                }

                if (tag == 0x04) {
                    longitudeOffset = data - bytesSeen;
                    hasLongitude = true;
                }
            }

            gpsParsed = true;
        }

        // - Parse exposure time
        if (hasExposureTimeOffset && !exposureTimeBuffer.isComplete() && !exposureTimeBuffer.isActive() && !exposureTimeDone) {
            // A negative offset means the value began in an already passed chunk; the value is
            // given up and left unset in metadata.
            if (exposureTimeOffset < 0) {
                exposureTimeDone = true;
            } else if (exposureTimeOffset < len) {
                // When this bounds check passes, both 32-bit halves are read straight from the
                // chunk. Otherwise 8 bytes are buffered from the target and completed in the block
                // below, either in this same call if they already fit or on later chunks.
                if (exposureTimeOffset + 8 + offset < len) {
                    int numerator = readInt(bytes, exposureTimeOffset + 0 + offset);
                    int denominator = readInt(bytes, exposureTimeOffset + 4 + offset);
                    // Numerator over denominator as a double, so 1/250 gives 0.004; a zero
                    // denominator gives Infinity, or NaN for 0/0, rather than an exception.
                    metadata.exposureTime = numerator / ((double) denominator);
                    exposureTimeDone = true;
                } else {
                    exposureTimeBuffer.allocate(8);
                    exposureTimeBuffer.fill(bytes, exposureTimeOffset + offset, offset + len);
                }
            } else {
                exposureTimeOffset -= len;
            }
        }

        // Finishes a value that was buffered, whether it filled at once or across chunk
        // boundaries.
        if (exposureTimeBuffer.isComplete() && !exposureTimeDone) {
            int numerator = readInt(exposureTimeBuffer.getData(), 0);
            int denominator = readInt(exposureTimeBuffer.getData(), 4);
            metadata.exposureTime = numerator / ((double) denominator);
            exposureTimeDone = true;
        }

        // - Parse exposure bias
        if (hasExposureBiasOffset && !exposureBiasBuffer.isComplete() && !exposureBiasBuffer.isActive() && !exposureBiasDone) {
            // Same steps as exposure time; both parts are signed ints, so -2/3 gives about -0.667.
            if (exposureBiasOffset < 0) {
                exposureBiasDone = true;
            } else if (exposureBiasOffset < len) {
                if (exposureBiasOffset + 8 + offset < len) {
                    int numerator = readInt(bytes, exposureBiasOffset + 0 + offset);
                    int denominator = readInt(bytes, exposureBiasOffset + 4 + offset);
                    metadata.exposureBias = numerator / ((double) denominator);
                    exposureBiasDone = true;
                } else {
                    exposureBiasBuffer.allocate(8);
                    exposureBiasBuffer.fill(bytes, exposureBiasOffset + offset, offset + len);
                }
            } else {
                exposureBiasOffset -= len;
            }
        }

        if (exposureBiasBuffer.isComplete() && !exposureBiasDone) {
            int numerator = readInt(exposureBiasBuffer.getData(), 0);
            int denominator = readInt(exposureBiasBuffer.getData(), 4);
            metadata.exposureBias = numerator / ((double) denominator);
            exposureBiasDone = true;
        }

        // - Parse f-number
        if (hasFNumberOffset && !fNumberBuffer.isComplete() && !fNumberBuffer.isActive() && !fNumberDone) {
            // Same steps as exposure time; for example, 28/10 gives 2.8.
            if (fNumberOffset < 0) {
                fNumberDone = true;
            } else if (fNumberOffset < len) {
                if (fNumberOffset + 8 + offset < len) {
                    int numerator = readInt(bytes, fNumberOffset + 0 + offset);
                    int denominator = readInt(bytes, fNumberOffset + 4 + offset);
                    metadata.fNumber = numerator / ((double) denominator);
                    fNumberDone = true;
                } else {
                    fNumberBuffer.allocate(8);
                    fNumberBuffer.fill(bytes, fNumberOffset + offset, offset + len);
                }
            } else {
                fNumberOffset -= len;
            }
        }

        if (fNumberBuffer.isComplete() && !fNumberDone) {
            int numerator = readInt(fNumberBuffer.getData(), 0);
            int denominator = readInt(fNumberBuffer.getData(), 4);
            metadata.fNumber = numerator / ((double) denominator);
            fNumberDone = true;
        }

        // - Parse focal length
        if (hasFocalLengthOffset && !focalLengthBuffer.isComplete() && !focalLengthBuffer.isActive() && !focalLengthDone) {
            // Same steps as exposure time; for example, 50/1 gives 50.0.
            if (focalLengthOffset < 0) {
                focalLengthDone = true;
            } else if (focalLengthOffset < len) {
                if (focalLengthOffset + 8 + offset < len) {
                    int numerator = readInt(bytes, focalLengthOffset + 0 + offset);
                    int denominator = readInt(bytes, focalLengthOffset + 4 + offset);
                    metadata.focalLength = numerator / ((double) denominator);
                    focalLengthDone = true;
                } else {
                    focalLengthBuffer.allocate(8);
                    focalLengthBuffer.fill(bytes, focalLengthOffset + offset, offset + len);
                }
            } else {
                focalLengthOffset -= len;
            }
        }

        if (focalLengthBuffer.isComplete() && !focalLengthDone) {
            int numerator = readInt(focalLengthBuffer.getData(), 0);
            int denominator = readInt(focalLengthBuffer.getData(), 4);
            metadata.focalLength = numerator / ((double) denominator);
            focalLengthDone = true;
        }

        // - Parse Latitude
        if (hasLatitude && !latitudeBuffer.isComplete() && !latitudeBuffer.isActive() && !latitudeDone) {
            if (latitudeOffset < 0) {
                latitudeDone = true;
            } else if (latitudeOffset < len) {
                // Three consecutive rationals, degrees, minutes and seconds, take 24 bytes; the
                // direct read and the buffered path mirror the 8-byte stages above.
                if (latitudeOffset + 24 + offset < len) {
                    int h1 = readInt(bytes, latitudeOffset + 0 + offset);
                    int h2 = readInt(bytes, latitudeOffset + 4 + offset);

                    int m1 = readInt(bytes, latitudeOffset + 8 + offset);
                    int m2 = readInt(bytes, latitudeOffset + 12 + offset);

                    int s1 = readInt(bytes, latitudeOffset + 16 + offset);
                    int s2 = readInt(bytes, latitudeOffset + 20 + offset);

                    // Combined as d + m/60 + s/3600, so 52/1, 30/1 and 36/1 give 52 + 0.5 + 0.01 =
                    // 52.51; the south sign is applied only when the listener is called.
                    metadata.gpsLatitude = (h1 / ((double) h2) +
                        m1 / ((double) m2 * 60.0) +
                        s1 / ((double) s2 * 3600.0));
                    latitudeDone = true;
                } else {
                    latitudeBuffer.allocate(24);
                    latitudeBuffer.fill(bytes, latitudeOffset + offset, offset + len);
                }
            } else {
                latitudeOffset -= len;
            }
        }

        if (latitudeBuffer.isComplete() && !latitudeDone) {
            int h1 = readInt(latitudeBuffer.getData(), 0);
            int h2 = readInt(latitudeBuffer.getData(), 4);

            int m1 = readInt(latitudeBuffer.getData(), 8);
            int m2 = readInt(latitudeBuffer.getData(), 12);

            int s1 = readInt(latitudeBuffer.getData(), 16);
            int s2 = readInt(latitudeBuffer.getData(), 20);

            metadata.gpsLatitude = (h1 / ((double) h2) +
                    m1 / ((double) m2 * 60.0) +
                    s1 / ((double) s2 * 3600.0));
            latitudeDone = true;
        }

        // - Parse Longitude
        if (hasLongitude && !longitudeBuffer.isComplete() && !longitudeBuffer.isActive() && !longitudeDone) {
            // Same layout and arithmetic as latitude, with the west sign applied at the end.
            if (longitudeOffset < 0) {
                longitudeDone = true;
            } else if (longitudeOffset < len) {
                if (longitudeOffset + 24 + offset < len) {
                    int h1 = readInt(bytes, longitudeOffset + 0 + offset);
                    int h2 = readInt(bytes, longitudeOffset + 4 + offset);

                    int m1 = readInt(bytes, longitudeOffset + 8 + offset);
                    int m2 = readInt(bytes, longitudeOffset + 12 + offset);

                    int s1 = readInt(bytes, longitudeOffset + 16 + offset);
                    int s2 = readInt(bytes, longitudeOffset + 20 + offset);

                    metadata.gpsLongitude = (h1 / ((double) h2) +
                            m1 / ((double) m2 * 60.0) +
                            s1 / ((double) s2 * 3600.0));
                    longitudeDone = true;
                } else {
                    longitudeBuffer.allocate(24);
                    longitudeBuffer.fill(bytes, longitudeOffset + offset, offset + len);
                }
            } else {
                longitudeOffset -= len;
            }
        }

        if (longitudeBuffer.isComplete() && !longitudeDone) {
            int h1 = readInt(longitudeBuffer.getData(), 0);
            int h2 = readInt(longitudeBuffer.getData(), 4);

            int m1 = readInt(longitudeBuffer.getData(), 8);
            int m2 = readInt(longitudeBuffer.getData(), 12);

            int s1 = readInt(longitudeBuffer.getData(), 16);
            int s2 = readInt(longitudeBuffer.getData(), 20);

            metadata.gpsLongitude = (h1 / ((double) h2) +
                    m1 / ((double) m2 * 60.0) +
                    s1 / ((double) s2 * 3600.0));
            longitudeDone = true;
        }

        // - Parse XMP
        if  (hasXmp && !xmpBuffer.isComplete() && !xmpBuffer.isActive() && !xmpDone) {
            if (xmpOffset < 0) {
                xmpDone = true;
            } else if (xmpOffset < len) {
                // The 512-byte window is collected regardless of the packet's real length, so only
                // a rating inside those bytes can be found.
                xmpBuffer.allocate(512);
                xmpBuffer.fill(bytes, xmpOffset + offset, offset + len);
            } else {
                xmpOffset -= len;
            }
        }

        if (xmpBuffer.isComplete() && !xmpDone) {
            // Decoded with the platform default charset. The number 12 is the length of
            // "<xmp:Rating>", so the single character after it is read as a digit: "<xmp:Rating>4"
            // gives 4. The test also requires the match to start after index 0.
            String text = new String(xmpBuffer.getData());
            int rating = text.indexOf("<xmp:Rating>");

            if (rating > 0 && rating + 12 < text.length()) {
                metadata.rating = text.charAt(rating + 12) - '0';
            }

            xmpDone = true;
        }

        // This stage runs last so metadata stored in the same chunk as the JPEG's end is parsed
        // before the listener fires; metadata stored after the JPEG's end is never read.
        if (hasJpegOffset && hasJpegLength && jpegOffset >= 0 && jpegLength >= 0) {
            // The JPEG has not been reached yet, so its offset is rebased onto the next chunk.
            if (len < jpegOffset) {
                jpegOffset -= len;
            } else {
                // The rest of the JPEG fits in this chunk: write it, close the output, apply the
                // S/W signs to the coordinates and hand the metadata to the listener.
                if (len - jpegOffset >= jpegLength) {
                    try {
                        output.write(bytes, offset + jpegOffset, jpegLength);
                        output.close();
                        if (latitudeSouth) metadata.gpsLatitude = -metadata.gpsLatitude;
                        if (longitudeWest) metadata.gpsLongitude = -metadata.gpsLongitude;
                        if (listener != null) listener.onParsed(metadata);
                    } catch (IOException e) {
                        // An IOException skips the rest of the try, including the listener call,
                        // yet the parser still marks itself finished below.
                        e.printStackTrace();
                    }

                    finished = true;
                    return;
                }

                // Partial copy from the JPEG start to the chunk end, continuing at the next
                // chunk's first byte. For example, offset 100 in a 1000-byte chunk with 5000 bytes
                // left writes 900 and leaves 4100 at offset 0.
                int write = len - jpegOffset;

                try {
                    output.write(bytes, offset + jpegOffset, write);
                } catch (IOException e) {
                    // A failed partial write is only printed; the counters still advance as if the
                    // bytes had been written.
                    e.printStackTrace();
                }

                jpegLength -= write;
                jpegOffset = 0;
            }
        }

        // Not reached on the finishing call, which returns early.
        bytesSeen += len;
    }

    @Override
    public boolean isDone() {
        return finished;
    }

    @Override
    public int getPosition() {
        // Total length of the chunks processed so far, not counting the chunk that completed the
        // JPEG.
        return bytesSeen;
    }

}
