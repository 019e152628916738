/*
 * Reads a TIFF-structured byte stream that arrives chunk by chunk through write. It gathers
 * orientation, image size, ISO, exposure time and bias, f-number, focal length, GPS position and
 * an XMP rating into an ExifInfo, and copies the embedded JPEG thumbnail to the supplied output
 * stream. Each directory and value is reached through an offset found in an earlier directory, so
 * offsets are rebased onto the current chunk and reduced by each chunk's length until they land
 * inside one. Pieces that cross a chunk boundary are gathered in SegmentBuffer instances. When the
 * thumbnail is fully written, the stream is closed, the listener receives the metadata, and later
 * calls return at once.
 */
package app.exif;

import app.resources.ObjectChecks;
import app.exif.tiff.PtpPacket;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Extracts JPEG thumbnail, EXIF, XMP metadata from a stream of bytes
 * without storing the entire file.
 */
public class ExifExtractor implements StreamParser {

    // offsets and state flags
    private boolean subIfd1Done;
    /**
     * Each Offset field below is measured from the start of the chunk being processed. It starts
     * as the absolute value from a directory minus bytesConsumed. It is then reduced by the chunk
     * length on every call where it still lies beyond that chunk. For example, a value of 5000
     * found while bytesConsumed is 0, with 4096-byte chunks, drops to 904 in the same call because
     * it lies past the first chunk, and is then read 904 bytes into the second chunk.
     */
    private int subIfdsTableOffset;
    private int subIfd0Offset;
    private int subIfd1Offset;
    private int exifOffset;
    private int gpsOffset;
    private int fNumberOffset;
    private int exposureTimeOffset;
    private int exposureBiasOffset;
    private int focalLengthOffset;
    private int latitudeOffset;
    private int longitudeOffset;
    private int xmpOffset;
    private boolean hasSubIfdsTable;
    private boolean hasSubIfd0Offset;
    private boolean hasSubIfd1Offset;
    private boolean hasExif;
    private boolean hasGps;
    private boolean hasFNumber;
    private boolean hasExposureTime;
    private boolean hasExposureBias;
    private boolean hasFocalLength;
    private boolean hasLatitude;
    private boolean hasLongitude;
    private boolean hasXmp;
    /**
     * The main directory's two-byte entry count is taken at this fixed position from the start of
     * the first chunk, with its entries directly after it; the header's own pointer field is not
     * read.
     */
    private int firstIfdOffset;
    /**
     * Stays -1 until sub-IFD 0 supplies the thumbnail position. After the first chunk that holds
     * thumbnail bytes, it is reset to 0 so that later chunks are copied from their start.
     */
    private int thumbnailOffset;
    /**
     * Holds the thumbnail bytes still to be copied; each partial write subtracts what it wrote.
     */
    private int thumbnailLength;
    private boolean hasThumbnailOffset;
    private boolean hasThumbnailLength;
    private boolean exifDone;
    private boolean gpsDone;
    private boolean fNumberDone;
    private boolean exposureTimeDone;
    private boolean exposureBiasDone;
    private boolean focalLengthDone;
    private boolean latitudeDone;
    private boolean longitudeDone;
    private boolean xmpDone;
    /**
     * Set from the GPS reference letters. The sign flip is applied only when the thumbnail
     * finishes, just before the listener is notified.
     */
    private boolean latitudeSouth;
    private boolean longitudeWest;

    // buffers collecting segments that span several chunks
    private SegmentBuffer mainIfdBuffer;
    private SegmentBuffer subIfd0Buffer;
    private SegmentBuffer subIfd1Buffer;
    private SegmentBuffer exifBuffer;
    private SegmentBuffer gpsBuffer;
    private SegmentBuffer exposureTimeBuffer;
    private SegmentBuffer fNumberBuffer;
    private SegmentBuffer exposureBiasBuffer;
    private SegmentBuffer focalLengthBuffer;
    private SegmentBuffer latitudeBuffer;
    private SegmentBuffer longitudeBuffer;
    private SegmentBuffer xmpBuffer;

    // int conversion
    private byte[] intBytes;
    private ByteBuffer intWrapper;
    private byte[] shortBytes;
    private ByteBuffer shortWrapper;

    // misc.
    private int bytesConsumed;
    private OutputStream output;
    /**
     * Set once from the first byte of the first chunk: 'I' selects little-endian, while 'M' or any
     * other byte leaves big-endian. Every later readShort and readInt decodes with it, including
     * reads on buffered data.
     */
    private ByteOrder byteOrder;
    /**
     * Once true, write ignores all further chunks. It is set after a full thumbnail write, or when
     * the thumbnail position or length is negative.
     */
    private boolean done;
    private boolean byteOrderRead;
    /**
     * Filled in place as values are decoded, and handed to the listener only once, when the
     * thumbnail completes.
     */
    private ExifInfo metadata;
    /**
     * May be null; the metadata is then collected but never handed out.
     */
    private ParseListener listener;

    /**
     * Only prepares state; nothing is read until the first write call, whose chunk must begin at
     * the byte-order mark. The parser closes thumbnailOutput itself after the last thumbnail byte,
     * so callers cannot keep writing to it afterwards.
     */
    public ExifExtractor(OutputStream thumbnailOutput,
                         ParseListener listener) {
        this.output = thumbnailOutput;
        this.listener = listener;

        intBytes = new byte[4];
        intWrapper = ByteBuffer.wrap(intBytes);

        shortBytes = new byte[2];
        shortWrapper = ByteBuffer.wrap(shortBytes);

        // A value of -1 together with a false has flag means not yet known. A negative value after
        // discovery means the thumbnail began before the current chunk, and the thumbnail stage
        // then stops parsing.
        thumbnailOffset = -1;
        thumbnailLength = -1;

        hasThumbnailOffset = false;
        hasThumbnailLength = false;

        hasExif = false;
        exifDone = false;
        firstIfdOffset = 8;

        mainIfdBuffer = new SegmentBuffer();
        exifBuffer = new SegmentBuffer();
        gpsBuffer = new SegmentBuffer();
        latitudeBuffer = new SegmentBuffer();
        longitudeBuffer = new SegmentBuffer();
        exposureTimeBuffer = new SegmentBuffer();
        fNumberBuffer = new SegmentBuffer();
        exposureBiasBuffer = new SegmentBuffer();
        focalLengthBuffer = new SegmentBuffer();
        subIfd0Buffer = new SegmentBuffer();
        subIfd1Buffer = new SegmentBuffer();
        xmpBuffer = new SegmentBuffer();

        bytesConsumed = 0;
        byteOrder = ByteOrder.BIG_ENDIAN;
        byteOrderRead = false;

        metadata = new ExifInfo();
        done = false;
    }

    /**
     * Copies four bytes into the shared scratch array and decodes them in the current byteOrder.
     * The offset must leave four bytes in the array, or arraycopy throws
     * IndexOutOfBoundsException. With little-endian order, the bytes 06 00 00 00 give 6.
     */
    private int readInt(byte[] bytes, int offset) {
        System.arraycopy(bytes, offset, intBytes, 0, 4);

        ((Buffer) intWrapper).rewind();
        return intWrapper.order(byteOrder).getInt();
    }

    /**
     * True when start and position are non-negative and size bytes fit at start + position inside
     * the array. For a 4096-byte array with start 0 and size 2, position 4094 passes and position
     * 4095 fails. It checks the array length, not the chunk's length argument.
     */
    private static boolean canRead(byte[] bytes, int start, int position,
                                   int size) {
        return start >= 0 && position >= 0
                && start + position <= bytes.length - size;
    }

    /**
     * Works like readInt for two bytes. The result is signed, so callers mask it with 0xFFFF where
     * it is an unsigned entry count.
     */
    private short readShort(byte[] bytes, int offset) {
        System.arraycopy(bytes, offset, shortBytes, 0, 2);

        ((Buffer) shortWrapper).rewind();
        return shortWrapper.order(byteOrder).getShort();
    }

    /**
     * Handles one chunk in fixed stages. It feeds all buffers, detects byte order, then for each
     * directory locates and collects it before parsing it. It then resolves single values and
     * finally copies thumbnail bytes. A stage that runs later in the same call as the stage that
     * found its offset can act on this very chunk, so the block order matters. bytesConsumed is
     * updated only at the end, so during the call it is the stream position of curBuffer[offset].
     */
    @Override
    public void write(int type, long fileSize,
                      long bytesCompleted, byte[] curBuffer,
                      int offset, int length) {

        // After completion, chunks are dropped without advancing bytesConsumed.
        if(done) {
            return;
        }

        // Every buffer is offered the whole chunk before any allocation below, so a buffer started
        // in an earlier call can take its remaining bytes from this chunk. A buffer allocated
        // later in this call gets its first bytes from the fill that follows its allocate.
        mainIfdBuffer.fill(curBuffer, offset, length + offset);
        exifBuffer.fill(curBuffer, offset, length + offset);
        gpsBuffer.fill(curBuffer, offset, length + offset);
        latitudeBuffer.fill(curBuffer, offset, length + offset);
        longitudeBuffer.fill(curBuffer, offset, length + offset);
        fNumberBuffer.fill(curBuffer, offset, length + offset);
        exposureTimeBuffer.fill(curBuffer, offset, length + offset);
        exposureBiasBuffer.fill(curBuffer, offset, length + offset);
        focalLengthBuffer.fill(curBuffer, offset, length + offset);
        subIfd0Buffer.fill(curBuffer, offset, length + offset);
        subIfd1Buffer.fill(curBuffer, offset, length + offset);
        xmpBuffer.fill(curBuffer, offset, length + offset);

        // Only the first chunk is inspected, at its first byte.
        if(!byteOrderRead) {
            if(curBuffer[offset] == 'M') {
                byteOrder = ByteOrder.BIG_ENDIAN;
            }

            if(curBuffer[offset] == 'I') {
                byteOrder = ByteOrder.LITTLE_ENDIAN;
            }

            byteOrderRead = true;
        }

        // populating main image file directory
        if(!mainIfdBuffer.isComplete()) {
            // The two-byte count at firstIfdOffset must lie inside this chunk. The count times 12
            // gives the size of the entries; for example, 15 entries make a 180-byte buffer,
            // filled from just after the count.
            if(!mainIfdBuffer.isActive()
                    && canRead(curBuffer, offset, firstIfdOffset, 2)) {
                int count = (readShort(curBuffer, firstIfdOffset + offset)
                        & 0xFFFF) * 12;
                mainIfdBuffer.allocate(count);
                mainIfdBuffer.fill(curBuffer, firstIfdOffset + 2 + offset,
                        length + offset);
            }
        }

        // parsing main image file directory
        if(mainIfdBuffer.isComplete() && !hasSubIfdsTable) {
            for(int i = 0; i < mainIfdBuffer.getData().length; i += 12) {
                // 12 byte chunks
                short tag = readShort(mainIfdBuffer.getData(), i);
                int value = readInt(mainIfdBuffer.getData(), i + 8);

                // 0x014a points to a table of sub-IFD offsets, 0x8769 to the EXIF directory,
                // 0x8825 to the GPS directory and 0x02bc to XMP data. Each pointer is rebased onto
                // the current chunk.
                if(tag == (short) 0x014a) {
                    subIfdsTableOffset = value - bytesConsumed;
                    hasSubIfdsTable = true;
                }

                if(tag == (short) 0x8769) {
                    exifOffset = value - bytesConsumed;
                    hasExif = true;
                }

                if(tag == (short) 0x0112) {
                    // A SHORT held in the four-byte value field is read as an int. In big-endian
                    // order it lands in the upper 16 bits: orientation 6 reads as 0x00060000,
                    // which is above 0x3e8, so it is shifted down to 6. Little-endian values are
                    // already small.
                    metadata.orientation = value > 0x3e8 ? value >> 16 : value;
                }

                if(tag == (short) 0x8825) {
                    gpsOffset = value - bytesConsumed;
                    hasGps = true;
                }

                if(tag == (short) 0x02bc) {
                    xmpOffset = value - bytesConsumed;
                    hasXmp = true;
                }
            }
        }

        // reading sub-IFD 0 offset
        if(hasSubIfdsTable && !hasSubIfd0Offset) {
            // The table's first four bytes give the sub-IFD 0 pointer, which is rebased like the
            // table offset. If the table lies beyond this chunk, the table offset is moved on by
            // the chunk length and tried again on the next call.
            if(subIfdsTableOffset < length) {
                if(canRead(curBuffer, offset, subIfdsTableOffset, 4)) {
                    subIfd0Offset = readInt(curBuffer, subIfdsTableOffset +
                            offset) - bytesConsumed;
                    hasSubIfd0Offset = true;
                }
            } else {
                subIfdsTableOffset -= length;
            }
        }

        // reading sub-IFD 1 offset
        if(hasSubIfdsTable && !hasSubIfd1Offset && hasSubIfd0Offset) {
            // The second table entry, four bytes further on, gives sub-IFD 1. It is read only
            // after the first entry has been read.
            if(subIfdsTableOffset + 4 < length) {
                int subIfd1PointerOffset = subIfdsTableOffset + 4;
                if(canRead(curBuffer, offset, subIfd1PointerOffset, 4)) {
                    subIfd1Offset = readInt(curBuffer, subIfd1PointerOffset +
                            offset) - bytesConsumed;
                    hasSubIfd1Offset = true;
                }
            } else {
                subIfdsTableOffset -= length;
            }
        }

        // populating sub-IFD 0
        if(hasSubIfd0Offset && !subIfd0Buffer.isComplete()) {
            // The entry count at the start of the directory is read only when it falls inside this
            // chunk. Otherwise the offset is moved on by the chunk length and tried again on the
            // next call.
            if(!subIfd0Buffer.isActive()) {
                if(subIfd0Offset < length) {
                    if(canRead(curBuffer, offset, subIfd0Offset, 2)) {
                        int count = (readShort(curBuffer, subIfd0Offset +
                                offset) & 0xFFFF) * 12;
                        subIfd0Buffer.allocate(count);
                        subIfd0Buffer.fill(curBuffer, subIfd0Offset + 2 +
                                offset, offset + length);
                    }
                } else {
                    subIfd0Offset -= length;
                }
            }
        }

        // parsing sub-IFD 0
        if(subIfd0Buffer.isComplete() && !hasThumbnailOffset) {
            // Repeats on each call until a 0x0201 entry is found. 0x0201 gives the thumbnail's
            // absolute position, which is rebased here, and 0x0202 gives its byte length, which is
            // kept as is.
            ObjectChecks.requireValid("subifd0");

            for(int i = 0; i < subIfd0Buffer.getData().length; i += 12) {
                short tag = readShort(subIfd0Buffer.getData(), i);
                int value = readInt(subIfd0Buffer.getData(), i + 8);
              
                ObjectChecks.requireValid("tag: " + PtpPacket.intToHex(tag) +
                        " value: " + value);
              
                if(tag == 0x0201) {
                    thumbnailOffset = value - bytesConsumed;
                    hasThumbnailOffset = true;
                }

                if(tag == 0x0202) {
                    thumbnailLength = value;
                    hasThumbnailLength = true;
                }
            }
        }

        // populating sub-IFD 1
        if(hasSubIfd1Offset && !subIfd1Buffer.isComplete()) {
            if(!subIfd1Buffer.isActive()) {
                if(subIfd1Offset < length) {
                    if(canRead(curBuffer, offset, subIfd1Offset, 2)) {
                        int count = (readShort(curBuffer, subIfd1Offset +
                                offset) & 0xFFFF) * 12;
                        subIfd1Buffer.allocate(count);
                        subIfd1Buffer.fill(curBuffer, subIfd1Offset + 2 +
                                offset, offset + length);
                    }
                } else {
                    subIfd1Offset -= length;
                }
            }
        }

        // parsing sub-IFD 1
        if(subIfd1Buffer.isComplete() && !subIfd1Done) {
            // subIfd1Done is set only when a 0x0100 width entry is present, so without one this
            // loop repeats on every call; 0x0101 supplies the height.
            ObjectChecks.requireValid("subifd1");

            for(int i = 0; i < subIfd1Buffer.getData().length; i += 12) {
                short tag = readShort(subIfd1Buffer.getData(), i);
                int value = readInt(subIfd1Buffer.getData(), i + 8);

                ObjectChecks.requireValid("tag: " + PtpPacket.intToHex(tag) +
                        " value: " + value);

                if(tag == (short) 0x0100) {
                    metadata.width = value;
                    subIfd1Done = true;
                }

                if(tag == (short) 0x0101) {
                    metadata.height = value;
                }
            }
        }

        // populating EXIF
        if(hasExif && !exifBuffer.isComplete()) {
            // Follows the same locate-then-collect steps as the sub-IFDs, for the directory that
            // the 0x8769 entry points to.
            if(!exifBuffer.isActive()) {
                if(exifOffset < length) {
                    if(canRead(curBuffer, offset, exifOffset, 2)) {
                        int exifBufferLength = (readShort(curBuffer,
                                exifOffset + offset) & 0xFFFF) * 12;
                        exifBuffer.allocate(exifBufferLength);
                        exifBuffer.fill(curBuffer, exifOffset + 2 +
                                offset, length + offset);
                    }
                } else {
                    exifOffset -= length;
                }
            }
        }

        // parsing EXIF
        if(exifBuffer.isComplete() && !exifDone) {
            // Runs once: exifDone is set after a single pass, whatever tags were found.
            ObjectChecks.requireValid("exif");

            for(int i = 0; i < exifBuffer.getData().length; i += 12) {
                short tag = readShort(exifBuffer.getData(), i);
                int value = readInt(exifBuffer.getData(), i + 8);

                ObjectChecks.requireValid("tag: " + 
                        PtpPacket.intToHex(tag) +
                        " value: " + value);

                // ISO Speed 1
                if(tag == (short) 0x8827) {
                    // A big-endian SHORT arrives in the upper 16 bits. ISO 200 reads as
                    // 0x00C80000, which is above 0x10000, so it is shifted down to 200.
                    metadata.isoSpeed = value > 0x10000 ? value >> 16 : value;
                }

                // ISO Speed 2
                if(tag == (short) 0x8832 && metadata.isoSpeed < 50) {
                    metadata.isoSpeed = value;
                }

                // 0x829d (f-number), 0x829a (exposure time), 0x9204 (exposure bias) and 0x920a
                // (focal length) each point to an 8-byte rational stored elsewhere, so only their
                // positions are recorded here.
                if(tag == (short) 0x829d) {
                    hasFNumber = true;
                    fNumberOffset = value - bytesConsumed;
                }

                if(tag == (short) 0x829a) {
                    hasExposureTime = true;
                    exposureTimeOffset = value - bytesConsumed;
                }

                if(tag == (short) 0x9204) {
                    hasExposureBias = true;
                    exposureBiasOffset = value - bytesConsumed;
                }

                if(tag == (short) 0x920a) {
                    hasFocalLength = true;
                    focalLengthOffset = value - bytesConsumed;
                }
            }

            exifDone = true;
        }

        // populating GPS image file directory
        if(hasGps && !gpsBuffer.isComplete()) {
            if(!gpsBuffer.isActive()) {
                if(gpsOffset < length) {
                    if(canRead(curBuffer, offset, gpsOffset, 2)) {
                        int gpsBufferLength = (readShort(curBuffer,
                                gpsOffset + offset) & 0xFFFF) * 12;
                        gpsBuffer.allocate(gpsBufferLength);
                        gpsBuffer.fill(curBuffer, gpsOffset + 2 +
                                offset, length + offset);
                    }
                } else {
                    gpsOffset -= length;
                }
            }
        }

        // parsing GPS image file directory
        if(gpsBuffer.isComplete() && !gpsDone) {
            // Runs once per directory. 0x0001 and 0x0003 hold a one-letter reference inside the
            // value field itself, so its first byte is compared with 'S' or 'W'. 0x0002 and 0x0004
            // point to three rationals each.
            for(int i = 0; i < gpsBuffer.getData().length; i += 12) {
                short tag = readShort(gpsBuffer.getData(), i);
                int value = readInt(gpsBuffer.getData(), i + 8);

                if(tag == (short) 0x0001) {
                    latitudeSouth = gpsBuffer.getData()[i + 8] == 'S';
                }

                if(tag == (short) 0x0003) {
                    longitudeWest = gpsBuffer.getData()[i + 8] == 'W';
                }

                if(tag == (short) 0x0002) {
                    latitudeOffset = value - bytesConsumed;
                    hasLatitude = true;
                }

                if(tag == (short) 0x0004) {
                    longitudeOffset = value - bytesConsumed;
                    hasLongitude = true;
                }
            }

            gpsDone = true;
        }

        // populating exposure time
        if(hasExposureTime && !exposureTimeBuffer.isComplete()) {
            // A negative offset means the value lay before the current chunk and can no longer be
            // read, so it is given up. If the 8 bytes fit, the rational is decoded at once.
            // Otherwise an 8-byte buffer collects it from its first byte, and the next stage
            // decodes it once complete.
            if(!exposureTimeBuffer.isActive() && !exposureTimeDone) {
                if(exposureTimeOffset < 0) {
                    exposureTimeDone = true;
                } else if(exposureTimeOffset < length) {
                    if(exposureTimeOffset + 8 + offset < length) {
                        int numerator = readInt(curBuffer,
                                exposureTimeOffset + 0 + offset);
                        int denominator = readInt(curBuffer,
                                exposureTimeOffset + 4 + offset);
                        // The division is done in double, so a zero denominator yields Infinity or
                        // NaN rather than an exception.
                        metadata.exposureTime = (double) numerator
                                / (double) denominator;
                        exposureTimeDone = true;
                    } else {
                        exposureTimeBuffer.allocate(8);
                        exposureTimeBuffer.fill(curBuffer, exposureTimeOffset
                                + offset, length + offset);
                    }
                } else {
                    exposureTimeOffset -= length;
                }
            }
        }

        // parsing exposure time
        if(exposureTimeBuffer.isComplete() && !exposureTimeDone) {
            // Decodes the rational gathered across chunks: numerator in the first four bytes,
            // denominator in the next four.
            int numerator = readInt(exposureTimeBuffer.getData(), 0);
            int denominator = readInt(exposureTimeBuffer.getData(), 4);
            metadata.exposureTime = (double) numerator /
                    (double) denominator;
            exposureTimeDone = true;
        }

        // populating exposure bias
        if(hasExposureBias && !exposureBiasBuffer.isComplete()) {
            // Same flow as exposure time. The numerator is read as a signed int, so a stored -1/3
            // gives about -0.333.
            if(!exposureBiasBuffer.isActive() && !exposureBiasDone) {
                if(exposureBiasOffset < 0) {
                    exposureBiasDone = true;
                } else if(exposureBiasOffset < length) {
                    if(exposureBiasOffset + 8 + offset < length) {
                        int numerator = readInt(curBuffer,
                                exposureBiasOffset + 0 + offset);
                        int denominator = readInt(curBuffer,
                                exposureBiasOffset + 4 + offset);
                        metadata.exposureBias = (double) numerator
                                / (double) denominator;
                        exposureBiasDone = true;
                    } else {
                        exposureBiasBuffer.allocate(8);
                        exposureBiasBuffer.fill(curBuffer, exposureBiasOffset
                                + offset, length + offset);
                    }
                } else {
                    exposureBiasOffset -= length;
                }
            }
        }

        // parsing exposure bias
        if(exposureBiasBuffer.isComplete() && !exposureBiasDone) {
            int numerator = readInt(exposureBiasBuffer.getData(), 0);
            int denominator = readInt(exposureBiasBuffer.getData(), 4);
            metadata.exposureBias = (double) numerator /
                    (double) denominator;
            exposureBiasDone = true;
        }

        // populating f-number
        if(hasFNumber && !fNumberBuffer.isComplete()) {
            // Same flow as exposure time; a stored 28/10 gives an f-number of 2.8.
            if(!fNumberBuffer.isActive() && !fNumberDone) {
                if(fNumberOffset < 0) {
                    fNumberDone = true;
                } else if(fNumberOffset < length) {
                    if(fNumberOffset + 8 + offset < length) {
                        int numerator = readInt(curBuffer,
                                fNumberOffset + 0 + offset);
                        int denominator = readInt(curBuffer,
                                fNumberOffset + 4 + offset);
                        metadata.fNumber = (double) numerator
                                / (double) denominator;
                        fNumberDone = true;
                    } else {
                        fNumberBuffer.allocate(8);
                        fNumberBuffer.fill(curBuffer, fNumberOffset +
                                    offset, length + offset);
                    }
                } else {
                    fNumberOffset -= length;
                }
            }
        }

        // Decodes an f-number gathered across chunks.
        if(fNumberBuffer.isComplete() && !fNumberDone) {
            int numerator = readInt(fNumberBuffer.getData(), 0);
            int denominator = readInt(fNumberBuffer.getData(), 4);
            metadata.fNumber = (double) numerator /
                    (double) denominator;
            fNumberDone = true;
        }

        // populating focal length
        if(hasFocalLength && !focalLengthBuffer.isComplete()) {
            // Same flow as exposure time; a stored 50/1 gives a focal length of 50.0.
            if(!focalLengthBuffer.isActive() && !focalLengthDone) {
                if(focalLengthOffset < 0) {
                    focalLengthDone = true;
                } else if(focalLengthOffset < length) {
                    if(focalLengthOffset + 8 + offset < length) {
                        int numerator = readInt(curBuffer,
                                focalLengthOffset + 0 + offset);
                        int denominator = readInt(curBuffer,
                                focalLengthOffset + 4 + offset);
                        metadata.focalLength = (double) numerator
                                / (double) denominator;
                        focalLengthDone = true;
                    } else {
                        focalLengthBuffer.allocate(8);
                        focalLengthBuffer.fill(curBuffer, focalLengthOffset +
                                offset, length + offset);
                    }
                } else {
                    focalLengthOffset -= length;
                }
            }
        }

        // Decodes a focal length gathered across chunks.
        if(focalLengthBuffer.isComplete() && !focalLengthDone) {
            int numerator = readInt(focalLengthBuffer.getData(), 0);
            int denominator = readInt(focalLengthBuffer.getData(), 4);
            metadata.focalLength = (double) numerator /
                    (double) denominator;
            focalLengthDone = true;
        }

        // populating latitude
        if(hasLatitude && !latitudeBuffer.isComplete()) {
            // The value is three 8-byte rationals: degrees, minutes and seconds. When all 24 bytes
            // are in the chunk they are combined directly; otherwise a 24-byte buffer collects
            // them.
            if(!latitudeBuffer.isActive() && !latitudeDone) {
                // 24 = 3 rationals
                if(latitudeOffset < 0) {
                    latitudeDone = true;
                } else if(latitudeOffset < length) {
                    if(latitudeOffset + 24 + offset < length) {
                        int numerator1 = readInt(curBuffer, latitudeOffset + 0 + offset);
                        int denominator1 = readInt(curBuffer, latitudeOffset + 4 + offset);
                        int numerator2 = readInt(curBuffer, latitudeOffset + 8 + offset);
                        int denominator2 = readInt(curBuffer, latitudeOffset + 12 + offset);
                        int numerator3 = readInt(curBuffer, latitudeOffset + 16 + offset);
                        int denominator3 = readInt(curBuffer, latitudeOffset + 20 + offset);
                        // Degrees plus minutes/60 plus seconds/3600. For example, 40/1, 26/1 and
                        // 4632/100 give 40 + 0.43333 + 0.01287, which is about 40.4462, still
                        // unsigned here.
                        metadata.gpsLatitude = (double) numerator1 /
                                (double) denominator1 + (double) numerator2
                                     / (60.0 * (double) denominator2) +
                                 (double) numerator3 / (3600.0 *
                                (double) denominator3);

                        latitudeDone = true;
                    } else {
                        latitudeBuffer.allocate(24);
                        latitudeBuffer.fill(curBuffer,
                                latitudeOffset + offset,
                                length + offset);
                    }
                } else {
                    latitudeOffset -= length;
                }
            }
        }

        // Combines latitude rationals gathered across chunks in the same way.
        if(latitudeBuffer.isComplete() && !latitudeDone) {
            int numerator1 = readInt(latitudeBuffer.getData(), 0);
            int denominator1 = readInt(latitudeBuffer.getData(), 4);
            int numerator2 = readInt(latitudeBuffer.getData(), 8);
            int denominator2 = readInt(latitudeBuffer.getData(), 12);
            int numerator3 = readInt(latitudeBuffer.getData(), 16);
            int denominator3 = readInt(latitudeBuffer.getData(), 20);
            metadata.gpsLatitude = (double) numerator1 /
                    (double) denominator1 + (double) numerator2
                     / (60.0 * (double) denominator2) +
                     (double) numerator3 / (3600.0 *
                    (double) denominator3);
            latitudeDone = true;
        }

        // populating longitude
        if(hasLongitude && !longitudeBuffer.isComplete()) {
            // Same flow as latitude, for the rationals that the 0x0004 entry points to.
            if(!longitudeBuffer.isActive() && !longitudeDone) {
                // 24 = 3 rationals
                if(longitudeOffset < 0) {
                    longitudeDone = true;
                } else if(longitudeOffset < length) {
                    if(longitudeOffset + 24 + offset < length) {
                        int numerator1 = readInt(curBuffer,
                                longitudeOffset + 0 + offset);
                        int denominator1 = readInt(curBuffer,
                                longitudeOffset + 4 + offset);
                        int numerator2 = readInt(curBuffer,
                                longitudeOffset + 8 + offset);
                        int denominator2 = readInt(curBuffer,
                                longitudeOffset + 12 + offset);
                        int numerator3 = readInt(curBuffer,
                                longitudeOffset + 16 + offset);
                        int denominator3 = readInt(curBuffer,
                                longitudeOffset + 20 + offset);
                        metadata.gpsLongitude = (double) numerator1 /
                                (double) denominator1 + (double) numerator2
                                     / (60.0 * (double) denominator2) +
                                 (double) numerator3 / (3600.0 *
                                (double) denominator3);

                        longitudeDone = true;
                    } else {
                        longitudeBuffer.allocate(24);
                        longitudeBuffer.fill(curBuffer,
                                longitudeOffset + offset,
                                length + offset);
                    }
                } else {
                    longitudeOffset -= length;
                }
            }
        }

        // Combines longitude rationals gathered across chunks.
        if(longitudeBuffer.isComplete() && !longitudeDone) {
            int numerator1 = readInt(longitudeBuffer.getData(), 0);
            int denominator1 = readInt(longitudeBuffer.getData(), 4);
            int numerator2 = readInt(longitudeBuffer.getData(), 8);
            int denominator2 = readInt(longitudeBuffer.getData(), 12);
            int numerator3 = readInt(longitudeBuffer.getData(), 16);
            int denominator3 = readInt(longitudeBuffer.getData(), 20);
            metadata.gpsLongitude = (double) numerator1 /
                    (double) denominator1 + (double) numerator2
                     / (60.0 * (double) denominator2) +
                     (double) numerator3 / (3600.0 *
                    (double) denominator3);
            longitudeDone = true;
        }

        // populating XMP
        if(hasXmp && !xmpBuffer.isComplete()) {
            // Only the first 0x200 (512) bytes from the XMP start are gathered, so a rating
            // further into the packet is not found.
            if(!xmpBuffer.isActive() && !xmpDone) {
                if(xmpOffset < 0) {
                    xmpDone = true;
                } else if(xmpOffset < length) {
                    xmpBuffer.allocate(0x200);
                    xmpBuffer.fill(curBuffer, xmpOffset + offset,
                            length + offset);
                } else {
                    xmpOffset -= length;
                }
            }
        }

        // parsing XMP
        if(xmpBuffer.isComplete() && !xmpDone) {
            // The bytes are decoded with the platform default charset.
            String xmpString = new String(xmpBuffer.getData());

            // The rating is taken as the single character right after the 12-character tag, read
            // as a digit, so "<xmp:Rating>4" gives 4. The test is > 0, so a match at index 0 is
            // not accepted.
            int indexOfRating = xmpString.indexOf("<xmp:Rating>");

            if(indexOfRating > 0 && indexOfRating + 12 < xmpString.length()) {
                metadata.rating = xmpString.charAt(indexOfRating + 12) - '0';
            }

            xmpDone = true;
        }

        // extracting thumbnail
        if(hasThumbnailOffset && hasThumbnailLength) {
            // A negative position or length stops parsing without output or notification.
            if(thumbnailOffset < 0 || thumbnailLength < 0) {
                done = true;
            } else if(length < thumbnailOffset) {
                thumbnailOffset -= length;
            } else {
                // The whole remainder fits in this chunk: it is written, the stream is closed, the
                // GPS signs are applied and the listener is notified.
                if(length - thumbnailOffset >= thumbnailLength) {
                    try {
                        output.write(curBuffer,
                                thumbnailOffset + offset,
                                thumbnailLength);
                        output.close();

                        if(latitudeSouth) metadata.gpsLatitude = -metadata.gpsLatitude;
                        if(longitudeWest) metadata.gpsLongitude = -metadata.gpsLongitude;
                        if(listener != null) {
                            listener.onParsed(metadata);
                        }
                    } catch(IOException ex) {
                        // An IOException is only printed, and the listener is skipped if the write
                        // or close threw; done is still set below.
                        ex.printStackTrace();
                    }

                    done = true;
                } else {
                    // Only part of the thumbnail is in this chunk: the rest of the chunk is copied
                    // and the length is counted down. For example, with position 1000, length 5000
                    // and 4096-byte chunks, 3096 bytes are written now and 1904 remain, which the
                    // next chunk completes.
                    int bytesToWrite = length - thumbnailOffset;

                    try {
                        output.write(curBuffer,
                                thumbnailOffset + offset,
                                bytesToWrite);
                    } catch(IOException ex) {
                        ex.printStackTrace();
                    }

                    thumbnailLength -= bytesToWrite;
                }

                // Later chunks continue the thumbnail from their first byte.
                thumbnailOffset = 0;
            }
        }

        // Moves the stream position past this chunk, which the next call's rebasing relies on.
        bytesConsumed += length;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public int getPosition() {
        return bytesConsumed;
    }
}
