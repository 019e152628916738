/*
 * Reads a file that arrives in chunks through write. It pulls camera metadata out of
 * little-endian, 12-byte-entry IFDs and copies one embedded byte range to the output stream. Each
 * stage turns a stream offset into one relative to the current chunk by subtracting bytesSeen,
 * then shrinks it by each chunk's length until it lands inside a chunk. There it either reads the
 * bytes directly or starts a SegmentBuffer that keeps filling on later calls. The first IFD leads
 * to the EXIF, GPS and IFD 1 tables and to the rating text; those in turn lead to rational values
 * and to the copied range. When the range has been written, the output is closed, GPS signs are
 * applied, the listener receives the ExifInfo and further writes are ignored.
 */
package app.exif;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ExifStreamFilter implements StreamParser {

    /**
     * Start of the byte range to copy, relative to the current chunk. It shrinks by each chunk's
     * length until the range begins inside a chunk, and is set to 0 once copying has begun, so
     * later chunks copy from their first byte.
     */
    private int dataOffset;
    /**
     * Bytes of the range still to copy. It is reduced after each partial write, so the final chunk
     * writes exactly what remains.
     */
    private int dataLength;
    private boolean hasDataOffset;
    private boolean hasDataLength;

    /**
     * Chunk-relative position of the first IFD's two-byte entry count; the count is read from the
     * first chunk at this position.
     */
    private int firstIfdOffset;
    /**
     * Collects the first IFD's entries, 12 bytes per entry, beginning just after the count.
     */
    private SegmentBuffer headerBuffer;

    //Pointers to EXIF Ifd
    private boolean hasExifIfd;
    /**
     * Makes the EXIF table parse run exactly once, on the call where its buffer completes.
     */
    private boolean exifIfdDone;
    private int exifIfdOffset;
    private SegmentBuffer exifIfdBuffer;

    //Pointers to GPS Ifd
    private boolean hasGpsIfd;
    private boolean gpsIfdDone;
    private int gpsIfdOffset;
    private SegmentBuffer gpsIfdBuffer;

    //Pointers to Ifd 1
    private boolean hasIfd1Pointer;
    /**
     * Set once the four-byte pointer after the first IFD's entries has been read into ifd1Offset.
     */
    private boolean ifd1PointerRead;
    private boolean ifd1Parsed;
    /**
     * Chunk-relative position of the IFD 1 pointer, counted down by chunk lengths until it falls
     * inside a chunk.
     */
    private int ifd1PointerOffset;
    private int ifd1Offset;
    private SegmentBuffer ifd1Buffer;

    //Pointers to coordinates in gps ifd
    private boolean hasLatitude;
    private boolean latitudeDone;
    private int latitudeOffset;
    private SegmentBuffer latitudeBuffer;

    private boolean hasLongitude;
    private boolean longitudeDone;
    private int longitudeOffset;
    private SegmentBuffer longitudeBuffer;

    //Pointers to rational values in exif ifd
    private boolean hasFocalLength;
    private boolean focalLengthDone;
    private int focalLengthOffset;
    private SegmentBuffer focalLengthBuffer;

    private boolean hasExposureBias;
    private boolean exposureBiasDone;
    private int exposureBiasOffset;
    private SegmentBuffer exposureBiasBuffer;

    private boolean hasExposureTime;
    private boolean exposureTimeDone;
    private int exposureTimeOffset;
    private SegmentBuffer exposureTimeBuffer;

    private boolean hasFNumber;
    private boolean fNumberDone;
    private int fNumberOffset;
    private SegmentBuffer fNumberBuffer;

    //Pointer to rating location
    private boolean hasRating;
    private boolean ratingDone;
    private int ratingOffset;
    private SegmentBuffer ratingBuffer;

    /**
     * Gates the first IFD parse: the loop over its entries is repeated on every call until an
     * entry has supplied the width.
     */
    private boolean widthFound;
    private boolean latitudeSouth;
    private boolean longitudeWest;

    /**
     * Total bytes of the chunks consumed by earlier calls. Subtracting it from a stream offset
     * gives an offset relative to the start of the current chunk.
     */
    private int bytesSeen;
    private OutputStream output;

    /**
     * Scratch arrays and their wrapping buffers are reused by every read, so each read overwrites
     * the bytes of the one before.
     */
    private byte[] intBytes;
    private ByteBuffer intBuffer;
    private byte[] shortBytes;
    private ByteBuffer shortBuffer;

    private ParseListener callback;
    /**
     * Filled in as each value is parsed, and handed to the listener only when the copied range is
     * complete.
     */
    private ExifInfo metadata;
    /**
     * Set after the final write. From then on write returns at once and bytesSeen stops advancing.
     */
    private boolean finished;

    /**
     * write closes the output stream after the last byte of the range. When callback is null, the
     * parsed metadata is never delivered.
     */
    public ExifStreamFilter(OutputStream output, ParseListener callback){
        this.output = output;
        this.callback = callback;
        dataOffset = 0;
        dataLength = 0;
        hasDataOffset = false;
        hasDataLength = false;
        // The first chunk is expected to hold the entry count this many bytes in;
        // ifd1PointerOffset is derived from it.
        firstIfdOffset = 16;
        headerBuffer = new SegmentBuffer();
        hasExifIfd = false;
        exifIfdDone = false;
        exifIfdBuffer = new SegmentBuffer();
        hasGpsIfd = false;
        gpsIfdDone = false;
        gpsIfdBuffer = new SegmentBuffer();
        ifd1Buffer = new SegmentBuffer();
        latitudeBuffer = new SegmentBuffer();
        longitudeBuffer = new SegmentBuffer();
        fNumberBuffer = new SegmentBuffer();
        exposureTimeBuffer = new SegmentBuffer();
        exposureBiasBuffer = new SegmentBuffer();
        focalLengthBuffer = new SegmentBuffer();
        ratingBuffer = new SegmentBuffer();
        intBytes = new byte[4];
        intBuffer = ByteBuffer.wrap(intBytes);
        shortBytes = new byte[2];
        shortBuffer = ByteBuffer.wrap(shortBytes);
        metadata = new ExifInfo();
        finished = false;
    }

    /**
     * Copies four bytes at offset into the shared scratch array and decodes them as a
     * little-endian int. The source must hold offset + 4 bytes or arraycopy throws. Rewinding is
     * required because the previous getInt left the position at 4, where a second getInt would
     * underflow.
     */
    private int readIntLE(byte[] source, int offset){
        System.arraycopy(source, offset, intBytes, 0, 4);
        ((Buffer) intBuffer).rewind();
        return intBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Same as readIntLE for two bytes, returning a signed short; callers mask with 0xFFFF where
     * they need an unsigned count.
     */
    private short readShortLE(byte[] source, int offset){
        System.arraycopy(source, offset, shortBytes, 0, 2);
        ((Buffer) shortBuffer).rewind();
        return shortBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    /**
     * Handles one chunk, bytes[srcOffset, srcOffset + length); type, totalSize and destOffset are
     * not used. The stages run in a fixed order on every call, so an offset found by one stage can
     * be acted on by a later stage in the same chunk. bytesSeen is advanced only at the end, so
     * every stage uses the same base.
     */
    @Override
    public void write(int type, long totalSize, long destOffset, byte[] bytes, int srcOffset, int length) {

        // Once the range has been written, further chunks are ignored entirely.
        if(finished){ return; }

        // Runs before any allocation below. A buffer that is allocated later in this call
        // therefore gets only its explicit fill from its own start offset, not this whole chunk as
        // well.
        headerBuffer.fill(bytes, srcOffset, srcOffset + length);
        exifIfdBuffer.fill(bytes, srcOffset, srcOffset + length);
        gpsIfdBuffer.fill(bytes, srcOffset, srcOffset + length);
        ifd1Buffer.fill(bytes, srcOffset, srcOffset + length);
        latitudeBuffer.fill(bytes, srcOffset, srcOffset + length);
        longitudeBuffer.fill(bytes, srcOffset, srcOffset + length);
        fNumberBuffer.fill(bytes, srcOffset, srcOffset + length);
        exposureTimeBuffer.fill(bytes, srcOffset, srcOffset + length);
        exposureBiasBuffer.fill(bytes, srcOffset, srcOffset + length);
        focalLengthBuffer.fill(bytes, srcOffset, srcOffset + length);
        ratingBuffer.fill(bytes, srcOffset, srcOffset + length);

        //Inject into header buffer
        if(!headerBuffer.isComplete() && !headerBuffer.isActive()){
            // The count is an unsigned 16-bit value, hence the & 0xFFFF, and each entry takes 12
            // bytes. With 10 entries, 120 bytes are collected starting at 18, and the four-byte
            // IFD 1 pointer sits at 16 + 2 + 120 = 138.
            int headerCount = (readShortLE(bytes, srcOffset + firstIfdOffset) & 0xFFFF) * 12;
            headerBuffer.allocate(headerCount);
            ifd1PointerOffset = headerCount + firstIfdOffset + 2;
            hasIfd1Pointer = true;

            headerBuffer.fill(bytes, srcOffset + firstIfdOffset + 2, srcOffset + length);
        }

        //Read IFD when ready
        if(headerBuffer.isComplete() && !widthFound){
            // Each 12-byte entry holds a 2-byte tag at i and a 4-byte value at i + 8. For the
            // pointer tags the value is a stream offset, made chunk-relative by subtracting
            // bytesSeen.
            for(int i = 0; i < headerBuffer.getData().length; i += 12){
                short tag = readShortLE(headerBuffer.getData(), i);
                int value = readIntLE(headerBuffer.getData(), i + 8);

                // Tags above 0x7FFF need the short cast: readShortLE sign-extends them to negative
                // values, so comparing with the positive int literal would never match. Smaller
                // tags such as 0x112 compare correctly without it.
                if(tag == (short) 0x8769){
                    exifIfdOffset = value - bytesSeen;
                    hasExifIfd = true;
                }
                if(tag == (short) 0x8825){
                    gpsIfdOffset = value - bytesSeen;
                    hasGpsIfd = true;
                }
                if(tag == 0x112){
                    metadata.orientation = value;
                }
                if(tag == 0x100){
                    metadata.width = value;
                    widthFound = true;
                }
                if(tag == 0x101){
                    metadata.height = value;
                }
                if(tag == 0x2bc){
                    ratingOffset = value - bytesSeen;
                    hasRating = true;
                }
            }
        }

        //Get Offset when available
        if(hasIfd1Pointer && !ifd1PointerRead){
            // The pointer is read only once it falls inside this chunk; otherwise it is moved one
            // chunk closer. For example, 138 with 100-byte chunks becomes 38 and is read in the
            // second chunk.
            if(ifd1PointerOffset < length) {
                // The pointed-to offset is converted to chunk-relative form the same way as the
                // IFD pointer values.
                ifd1Offset = readIntLE(bytes, ifd1PointerOffset + srcOffset) - bytesSeen;
                ifd1PointerRead = true;
            }
            else{ ifd1PointerOffset -= length; }
        }

        //Acquire gps ifd, if available
        if(hasGpsIfd && !gpsIfdBuffer.isComplete() && !gpsIfdBuffer.isActive()){
            // When the GPS IFD starts in this chunk, its count sizes the buffer and the entries
            // are gathered from two bytes past it. Otherwise the offset shrinks by this chunk's
            // length.
            if(gpsIfdOffset < length) {
                int ifdEntries = (readShortLE(bytes, gpsIfdOffset + srcOffset) & 0xFFFF) * 12;
                gpsIfdBuffer.allocate(ifdEntries);
                gpsIfdBuffer.fill(bytes, gpsIfdOffset + 2 + srcOffset, srcOffset + length);
            }
            else{ gpsIfdOffset -= length; }
        }

        //Parse gps ifd, when ready
        if(gpsIfdBuffer.isComplete() && !gpsIfdDone){
            for(int i = 0; i < gpsIfdBuffer.getData().length; i += 12){
                short tag = readShortLE(gpsIfdBuffer.getData(), i);
                int value = readIntLE(gpsIfdBuffer.getData(), i + 8);

                // The reference letter is stored inline as the first byte of the value field. Only
                // the flags are kept here; the sign is applied when the copy finishes.
                if(tag == 0x1){ latitudeSouth = gpsIfdBuffer.getData()[i + 8] == 'S'; }
                if(tag == 0x3){ longitudeWest = gpsIfdBuffer.getData()[i + 8] == 'W'; }
                // These values point to three rationals each, which the coordinate stages below
                // pick up.
                if(tag == 0x2){
                    latitudeOffset = value - bytesSeen;
                    hasLatitude = true;
                }
                if(tag == 0x4){
                    longitudeOffset = value - bytesSeen;
                    hasLongitude = true;
                }
            }

            gpsIfdDone = true;
        }

        //Get ifd 1 entry count, when available
        if(ifd1PointerRead && !ifd1Buffer.isComplete() && !ifd1Buffer.isActive()){
            // Same locate-then-collect pattern as the GPS IFD, using the offset read from the
            // pointer after the first IFD.
            if(ifd1Offset < length) {
                int ifdEntries = (readShortLE(bytes, ifd1Offset + srcOffset) & 0xFFFF) * 12;
                ifd1Buffer.allocate(ifdEntries);
                ifd1Buffer.fill(bytes, ifd1Offset + 2 + srcOffset, srcOffset + length);
            }
            else{ ifd1Offset -= length; }
        }

        //Read ifd 1, when ready
        if(ifd1Buffer.isComplete() && !ifd1Parsed){
            for(int i = 0; i < ifd1Buffer.getData().length; i += 12){
                short tag = readShortLE(ifd1Buffer.getData(), i);
                int value = readIntLE(ifd1Buffer.getData(), i + 8);

                if(tag == 0x201){
                    // Only the 0x201 value is a position and gets converted; the 0x202 value is a
                    // byte count and is used as is.
                    dataOffset = value - bytesSeen;
                    hasDataOffset = true;
                }
                if(tag == 0x202){
                    dataLength = value;
                    hasDataLength = true;
                }
            }

            ifd1Parsed = true;
        }

        //Acquire exif ifd, if available
        if(hasExifIfd && !exifIfdBuffer.isComplete() && !exifIfdBuffer.isActive()){
            // Same locate-then-collect pattern as the other IFDs, for the EXIF table.
            if(exifIfdOffset < length) {
                int ifdEntries = (readShortLE(bytes, exifIfdOffset + srcOffset) & 0xFFFF) * 12;
                exifIfdBuffer.allocate(ifdEntries);
                exifIfdBuffer.fill(bytes, exifIfdOffset + 2 + srcOffset, srcOffset + length);
            }
            else{ exifIfdOffset -= length; }
        }

        //Parse ifd when available
        if(exifIfdBuffer.isComplete() && !exifIfdDone){
            for(int i = 0; i < exifIfdBuffer.getData().length; i += 12){
                short tag = readShortLE(exifIfdBuffer.getData(), i);
                int value = readIntLE(exifIfdBuffer.getData(), i + 8);

                if(tag == (short) 0x8827){
                    metadata.isoSpeed = value;
                }
                if(tag == (short) 0x8832){
                    // 0x8827 always overwrites, so this value survives only if it is seen while
                    // isoSpeed is below 50 and no 0x8827 entry follows it.
                    if(metadata.isoSpeed < 50) {
                        metadata.isoSpeed = value;
                    }
                }

                if(tag == (short) 0x829a){
                    hasExposureTime = true;
                    exposureTimeOffset = value - bytesSeen;
                }

                if(tag == (short) 0x829d){
                    hasFNumber = true;
                    fNumberOffset = value - bytesSeen;
                }

                if(tag == (short) 0x9204){
                    hasExposureBias = true;
                    exposureBiasOffset = value - bytesSeen;
                }

                if(tag == (short) 0x920a){
                    hasFocalLength = true;
                    focalLengthOffset = value - bytesSeen;
                }
            }

            exifIfdDone = true;
        }

        //Get rationals in one parse, if they fit, use data
        if(hasExposureTime && !exposureTimeBuffer.isComplete() && !exposureTimeBuffer.isActive() && !exposureTimeDone){
            // A rational is two little-endian ints, numerator then denominator. If the eight bytes
            // pass the inner bound check they are read straight from this chunk; otherwise an
            // 8-byte buffer collects them across calls and the next block reads it.
            if(exposureTimeOffset < length) {
                if(exposureTimeOffset + 8 + srcOffset < length) {
                    int value1 = readIntLE(bytes, exposureTimeOffset + 0 + srcOffset);
                    int value2 = readIntLE(bytes, exposureTimeOffset + 4 + srcOffset);
                    // Division is done in double: 1 and 250 give 0.004, and a zero denominator
                    // yields infinity or NaN rather than throwing.
                    metadata.exposureTime = (double) value1 / (double) value2;
                    exposureTimeDone = true;
                }
                else{
                    exposureTimeBuffer.allocate(8);
                    exposureTimeBuffer.fill(bytes, exposureTimeOffset + srcOffset, srcOffset + length);
                }
            }
            else{ exposureTimeOffset -= length; }
        }


        //Read rational values when ready
        if(exposureTimeBuffer.isComplete() && !exposureTimeDone){
            // Reached only through the buffered path; the done flag keeps it from running twice.
            int value1 = readIntLE(exposureTimeBuffer.getData(), 0);
            int value2 = readIntLE(exposureTimeBuffer.getData(), 4);

            metadata.exposureTime = (double)value1/(double)value2;
            exposureTimeDone = true;
        }

        //Get rationals in one parse, if they fit, use data
        if(hasFNumber && !fNumberBuffer.isComplete() && !fNumberBuffer.isActive() && !fNumberDone){
            // Same two-path rational read as for exposure time.
            if(fNumberOffset < length) {
                if (fNumberOffset + 8 + srcOffset < length) {
                    int value1 = readIntLE(bytes, fNumberOffset + 0 + srcOffset);
                    int value2 = readIntLE(bytes, fNumberOffset + 4 + srcOffset);
                    metadata.fNumber = (double) value1 / (double) value2;
                    fNumberDone = true;
                }
                else{
                    fNumberBuffer.allocate(8);
                    fNumberBuffer.fill(bytes, fNumberOffset + srcOffset, srcOffset + length);
                }
            }
            else{ fNumberOffset -= length; }
        }

        //Read rational values when ready
        if(fNumberBuffer.isComplete() && !fNumberDone){
            int value1 = readIntLE(fNumberBuffer.getData(), 0);
            int value2 = readIntLE(fNumberBuffer.getData(), 4);

            metadata.fNumber = (double)value1/(double)value2;
            fNumberDone = true;
        }

        //Get rationals in one parse, if they fit, use data
        if(hasExposureBias && !exposureBiasBuffer.isComplete() && !exposureBiasBuffer.isActive() && !exposureBiasDone){
            // Same two-path rational read; the numerator may be negative, giving a negative bias.
            if(exposureBiasOffset < length) {
                if (exposureBiasOffset + 8 + srcOffset < length) {
                    int value1 = readIntLE(bytes, exposureBiasOffset + 0 + srcOffset);
                    int value2 = readIntLE(bytes, exposureBiasOffset + 4 + srcOffset);
                    metadata.exposureBias = (double) value1 / (double) value2;
                    exposureBiasDone = true;
                }
                else{
                    exposureBiasBuffer.allocate(8);
                    exposureBiasBuffer.fill(bytes, exposureBiasOffset + srcOffset, srcOffset + length);
                }
            }
            else{ exposureBiasOffset -= length; }
        }


        //Read rational values when ready
        if(exposureBiasBuffer.isComplete() && !exposureBiasDone){
            int value1 = readIntLE(exposureBiasBuffer.getData(), 0);
            int value2 = readIntLE(exposureBiasBuffer.getData(), 4);

            metadata.exposureBias = (double)value1/(double)value2;
            exposureBiasDone = true;
        }

        //Get rationals in one parse, if they fit, use data
        if(hasFocalLength && !focalLengthBuffer.isComplete() && !focalLengthBuffer.isActive() && !focalLengthDone){
            // Same two-path rational read as for exposure time.
            if(focalLengthOffset < length) {
                if (focalLengthOffset + 8 + srcOffset < length) {
                    int value1 = readIntLE(bytes, focalLengthOffset + 0 + srcOffset);
                    int value2 = readIntLE(bytes, focalLengthOffset + 4 + srcOffset);
                    metadata.focalLength = (double) value1 / (double) value2;
                    focalLengthDone = true;
                }
                else{
                    focalLengthBuffer.allocate(8);
                    focalLengthBuffer.fill(bytes, focalLengthOffset + srcOffset, srcOffset + length);
                }
            }
            else{ focalLengthOffset -= length; }
        }


        //Read rational values when ready
        if(focalLengthBuffer.isComplete() && !focalLengthDone){
            int value1 = readIntLE(focalLengthBuffer.getData(), 0);
            int value2 = readIntLE(focalLengthBuffer.getData(), 4);

            metadata.focalLength = (double)value1/(double)value2;
            focalLengthDone = true;
        }

        //Get coordinates in one parse, if they fit, use data
        if(hasLatitude && !latitudeBuffer.isComplete() && !latitudeBuffer.isActive() && !latitudeDone){
            // The value is three rationals, 24 bytes in all: degrees, minutes and seconds.
            if(latitudeOffset < length) {
                if (latitudeOffset + 24 + srcOffset < length) {
                    int degrees1 = readIntLE(bytes, latitudeOffset + 0 + srcOffset);
                    int degrees2 = readIntLE(bytes, latitudeOffset + 4 + srcOffset);

                    int minutes1 = readIntLE(bytes, latitudeOffset + 8 + srcOffset);
                    int minutes2 = readIntLE(bytes, latitudeOffset + 12 + srcOffset);

                    int seconds1 = readIntLE(bytes, latitudeOffset + 16 + srcOffset);
                    int seconds2 = readIntLE(bytes, latitudeOffset + 20 + srcOffset);

                    // Degrees plus minutes/60 plus seconds/3600. For example, 37/1, 46/1 and
                    // 3000/100 give 37 + 0.7667 + 0.0083 = 37.775. The result stays positive until
                    // the hemisphere flags are applied after the copy.
                    metadata.gpsLatitude = (double)degrees1/(double)degrees2 +
                            (double)minutes1/((double)minutes2 * 60.0) +
                            (double)seconds1/((double)seconds2 * 3600);
                    latitudeDone = true;
                }
                else{
                    latitudeBuffer.allocate(24);
                    latitudeBuffer.fill(bytes, latitudeOffset + srcOffset, srcOffset + length);
                }
            }
            else{ latitudeOffset -= length; }
        }


        //Read rational values when ready
        if(latitudeBuffer.isComplete() && !latitudeDone){
            // Same formula on the 24 buffered bytes.
            int degrees1 = readIntLE(latitudeBuffer.getData(), 0);
            int degrees2 = readIntLE(latitudeBuffer.getData(), 4);

            int minutes1 = readIntLE(latitudeBuffer.getData(), 8);
            int minutes2 = readIntLE(latitudeBuffer.getData(), 12);

            int seconds1 = readIntLE(latitudeBuffer.getData(), 16);
            int seconds2 = readIntLE(latitudeBuffer.getData(), 20);

            metadata.gpsLatitude = (double)degrees1/(double)degrees2 +
                    (double)minutes1/((double)minutes2 * 60.0) +
                    (double)seconds1/((double)seconds2 * 3600);
            latitudeDone = true;
        }

        //Get coordinates in one parse, if they fit, use data
        if(hasLongitude && !longitudeBuffer.isComplete() && !longitudeBuffer.isActive() && !longitudeDone){
            // Longitude uses the same layout and formula as latitude.
            if(longitudeOffset < length) {
                if (longitudeOffset + 24 + srcOffset < length) {
                    int degrees1 = readIntLE(bytes, longitudeOffset + 0 + srcOffset);
                    int degrees2 = readIntLE(bytes, longitudeOffset + 4 + srcOffset);

                    int minutes1 = readIntLE(bytes, longitudeOffset + 8 + srcOffset);
                    int minutes2 = readIntLE(bytes, longitudeOffset + 12 + srcOffset);

                    int seconds1 = readIntLE(bytes, longitudeOffset + 16 + srcOffset);
                    int seconds2 = readIntLE(bytes, longitudeOffset + 20 + srcOffset);

                    metadata.gpsLongitude = (double)degrees1/(double)degrees2 +
                            (double)minutes1/((double)minutes2 * 60.0) +
                            (double)seconds1/((double)seconds2 * 3600);
                    longitudeDone = true;
                }
                else{
                    longitudeBuffer.allocate(24);
                    longitudeBuffer.fill(bytes, longitudeOffset + srcOffset, srcOffset + length);
                }
            }
            else{ longitudeOffset -= length; }
        }


        //Read rational values when ready
        if(longitudeBuffer.isComplete() && !longitudeDone){
            int degrees1 = readIntLE(longitudeBuffer.getData(), 0);
            int degrees2 = readIntLE(longitudeBuffer.getData(), 4);

            int minutes1 = readIntLE(longitudeBuffer.getData(), 8);
            int minutes2 = readIntLE(longitudeBuffer.getData(), 12);

            int seconds1 = readIntLE(longitudeBuffer.getData(), 16);
            int seconds2 = readIntLE(longitudeBuffer.getData(), 20);

            metadata.gpsLongitude = (double)degrees1/(double)degrees2 +
                    (double)minutes1/((double)minutes2 * 60.0) +
                    (double)seconds1/((double)seconds2 * 3600);
            longitudeDone = true;
        }


        //Buffer rating data, when reachable
        if(hasRating && !ratingBuffer.isComplete() && !ratingBuffer.isActive() && !ratingDone){
            if(ratingOffset < length) {
                // A fixed 512 bytes from the rating offset are collected, whatever the entry's own
                // count, and then searched as text.
                int ratingSize = 512;
                ratingBuffer.allocate(ratingSize);
                ratingBuffer.fill(bytes, ratingOffset + srcOffset, srcOffset + length);

            }
            else{ ratingOffset -= length; }
        }


        //Read rating when ready
        if(ratingBuffer.isComplete() && !ratingDone){
            // Decoded with the platform default charset; the search needs only the ASCII marker
            // and the digit after it.
            String xmpString = new String(ratingBuffer.getData());

            // The marker is 12 characters long, so offset + 12 is the first character after it,
            // and subtracting 48 ('0') turns a digit into its value: '4' gives 4. A match at index
            // 0 is not used, because the test requires offset > 0.
            int offset = xmpString.indexOf("<xmp:Rating>");
            if(offset > 0 && offset + 12 < xmpString.length()){
                this.metadata.rating = xmpString.charAt(offset + 12) - 48;
            }

            // Marked done even when no marker is found, which leaves the rating unchanged.
            ratingDone = true;
        }


        //If all are aquired, just stream the rest of the data
        if(hasDataOffset && hasDataLength){

            // Until the range starts inside a chunk, its offset just shrinks: 5000 with 4096-byte
            // chunks becomes 904 after the first chunk.
            if(length < dataOffset){
                dataOffset -= length;
            }
            else{

                // When the rest of this chunk covers the remaining count, exactly that many bytes
                // are written and the stream is closed. An IOException skips the signs and the
                // callback, but finished is still set.
                if(length - dataOffset >= dataLength) {
                    try {
                        output.write(bytes, dataOffset + srcOffset, dataLength);
                        output.close();

                        if(latitudeSouth){ metadata.gpsLatitude = -metadata.gpsLatitude; }
                        if(longitudeWest){ metadata.gpsLongitude = -metadata.gpsLongitude; }
                        if(callback != null){ callback.onParsed(metadata); }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    finished = true;
                    return;
                }

                // Otherwise the rest of the chunk is written and the counters are adjusted, so the
                // next chunk continues from its first byte. With offset 1000, count 5000 and a
                // 4096-byte chunk, 3096 bytes are written now and 1904 are left for the next
                // chunk.
                try {
                    output.write(bytes, dataOffset + srcOffset, length - dataOffset);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // The count is reduced even when the write above threw.
                dataLength -= (length - dataOffset);
                dataOffset = 0;
            }
        }

        //Keep track of position to maintain offset integrity
        bytesSeen += length;
    }

    /**
     * True once the copy has been closed out, whether or not its write succeeded.
     */
    @Override
    public boolean isDone() { return finished; }

    /**
     * Bytes consumed before the finishing call; that call returns early, so its chunk is not
     * added.
     */
    @Override
    public int getPosition() { return bytesSeen; }

}
