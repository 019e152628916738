/*
 * Pulls camera metadata out of a TIFF stream that arrives in chunks, and copies the stream's image
 * data bytes to an output stream. Each write call first feeds the chunk to a set of
 * SegmentBuffers. It then reads the first directory once its entries are gathered, and follows the
 * pointers found there to the Exif and GPS directories, to single rational values and to an XMP
 * block. Each absolute file offset becomes a position relative to the current chunk by subtracting
 * the bytes consumed so far. Once the image data's start and length are known, its bytes are
 * forwarded. When the last one is written, the output is closed, hemisphere signs are applied and
 * the listener receives the collected ExifInfo. Later calls then do nothing.
 */
package app.exif;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * All fields carry state from one write call to the next, so one instance serves one stream from
 * its first byte; the int and short scratch buffers are reused by every read.
 */
public class TiffMetadataParser implements StreamParser
{

    /**
     * Bytes to pass, counted from the start of the chunk being examined, before the image data
     * begins; reduced by each chunk's length until the data starts inside a chunk.
     */
    private int pendingSkip = 0;
    /**
     * Image data bytes not yet written to the output, starting from the length entry's value and
     * reduced as chunks are forwarded.
     */
    private int remainingBytes = 0;
    private boolean stripOffsetFound = false;
    private boolean sizeKnown = false;
    private OutputStream output;
    private ParseListener listener;
    /**
     * Position of the first directory's entry count within the chunk being examined; unlike the
     * other offsets it is never reduced by chunk length.
     */
    private int ifdOffset;
    /**
     * Collects the first directory's 12-byte entries, which may span several chunks.
     */
    private SegmentBuffer headerBuffer;
    private boolean exifIfdSeen;
    private boolean exifIfdDone;
    private SegmentBuffer exifIfdBuffer;
    private boolean gpsIfdSeen;
    private boolean gpsIfdDone;
    private SegmentBuffer gpsIfdBuffer;
    /**
     * Like each other offset field, this is chunk-relative: it drops by the chunk length while the
     * target lies in a later chunk, and once negative the target bytes are already past and the
     * guards below skip it.
     */
    private int exifIfdOffset;
    private int longitudeOffset;
    private int gpsIfdOffset;
    private boolean longitudeFound;
    private boolean longitudeDone;
    private boolean latitudeFound;
    private boolean latitudeDone;
    private int latitudeOffset;
    private int exposureTimeOffset;
    private boolean exposureTimeFound;
    private boolean exposureTimeDone;
    private int fNumberOffset;
    private boolean fNumberFound;
    private boolean fNumberDone;
    private int focalLengthOffset;
    private boolean focalLengthDone;
    private int exposureBiasOffset;
    private boolean exposureBiasDone;
    private boolean focalLengthFound;
    private boolean exposureBiasFound;
    private int xmpOffset;
    private boolean xmpFound;

    private SegmentBuffer latitudeBuffer;
    private SegmentBuffer longitudeBuffer;
    private SegmentBuffer fNumberBuffer;
    private SegmentBuffer exposureTimeBuffer;
    private SegmentBuffer exposureBiasBuffer;
    private SegmentBuffer focalLengthBuffer;
    private SegmentBuffer xmpBuffer;
    /**
     * Scratch storage for readIntLE; shared between calls, so a result must be used before the
     * next read.
     */
    private byte[] intBytes;
    private ByteBuffer intBuffer;
    private ByteBuffer shortBuffer;
    private byte[] shortBytes;

    /**
     * Sum of the lengths of all earlier write calls, which is the absolute stream position of the
     * current chunk's first byte.
     */
    private int bytesConsumed;
    private ExifInfo metadata;
    /**
     * Set once the image data is fully forwarded; every later write call returns at once.
     */
    private boolean finished;

    private boolean ratingDone;
    /**
     * Recorded from the GPS reference entries and applied only just before the listener is called.
     */
    private boolean latitudeSouth;
    private boolean longitudeWest;

    public TiffMetadataParser(OutputStream stream, ParseListener listener)
    {
        this.output = stream;
        this.listener = listener;
        this.ifdOffset = 16;
        this.headerBuffer = new SegmentBuffer();
        this.exifIfdSeen = false;
        this.exifIfdDone = false;
        this.exifIfdBuffer = new SegmentBuffer();
        this.gpsIfdSeen = false;
        this.gpsIfdDone = false;
        this.gpsIfdBuffer = new SegmentBuffer();
        this.latitudeBuffer = new SegmentBuffer();
        this.longitudeBuffer = new SegmentBuffer();
        this.fNumberBuffer = new SegmentBuffer();
        this.exposureTimeBuffer = new SegmentBuffer();
        this.exposureBiasBuffer = new SegmentBuffer();
        this.focalLengthBuffer = new SegmentBuffer();
        this.xmpBuffer = new SegmentBuffer();
        this.intBytes = new byte[4];
        this.intBuffer = ByteBuffer.wrap(intBytes);
        this.shortBytes = new byte[2];
        this.shortBuffer = ByteBuffer.wrap(shortBytes);
        this.metadata = new ExifInfo();
        this.finished = false;
    }

    /**
     * Copies four bytes into the scratch array and decodes them as a little-endian signed int; for
     * example, bytes 10 00 00 00 give 16. An offset closer than four bytes to the array's end
     * makes System.arraycopy throw.
     */
    private int readIntLE(byte[] buffer, int offset) {
        System.arraycopy(buffer, offset+0, intBytes, 0, 4);
        ((Buffer) intBuffer).rewind();
        return intBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Same as readIntLE for two bytes; the result is signed, so callers mask it or compare against
     * short-cast constants.
     */
    private short readShortLE(byte[] buffer, int offset) {
        System.arraycopy(buffer, offset+0, shortBytes, 0, 2);
        ((Buffer) shortBuffer).rewind();
        return shortBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    @Override
    public void write(int type, long totalSize, long destOffset, byte[] buffer, int offset, int length) {


        // Once the image data is done, no further metadata is read, even if some lies later in the
        // stream.
        if(finished) return;

        // Every buffer is offered the whole chunk before any allocation in this call, so a buffer
        // allocated in an earlier call can take up the bytes that follow.
        headerBuffer.fill(buffer, offset, offset+length);
        exifIfdBuffer.fill(buffer, offset, offset+length);
        gpsIfdBuffer.fill(buffer, offset, offset+length);
        latitudeBuffer.fill(buffer, offset, offset + length);
        longitudeBuffer.fill(buffer, offset, offset + length);
        fNumberBuffer.fill(buffer, offset, offset + length);
        exposureTimeBuffer.fill(buffer, offset, offset + length);
        exposureBiasBuffer.fill(buffer, offset, offset + length);
        focalLengthBuffer.fill(buffer, offset, offset + length);
        xmpBuffer.fill(buffer, offset, offset + length);

        // Each directory entry is 12 bytes, preceded by a 2-byte entry count
        if(!headerBuffer.isComplete() && !headerBuffer.isActive() && ifdOffset + 2 <= length)
        {
            // Masking turns the signed short into an unsigned count; for example, FF FF becomes
            // 65535 rather than -1.
            int dirSize = readShortLE(buffer, ifdOffset + offset) & 0xFFFF;
            headerBuffer.allocate(dirSize*12);
            // The entries start just after the two-byte count.
            headerBuffer.fill(buffer, ifdOffset+2+offset, offset+length);
        }

        // The stripOffsetFound flag keeps this pass from running again once the image data's start
        // is known.
        if(headerBuffer.isComplete() && ! stripOffsetFound)
        {
            /** Read sub-IFD pointers and image tags from the first directory */
            for(int i = 0; i < headerBuffer.getData().length; i+=12)
            {
                // Within each entry the tag is at byte 0 and the four-byte value or pointer at
                // byte 8.
                short entry = readShortLE(headerBuffer.getData(), i);
                int value = readIntLE(headerBuffer.getData(), i+8);
                // A pointer of 5000 read while bytesConsumed is 4096 gives offset 904 into the
                // current chunk.
                if(entry==(short)0x8769) { exifIfdOffset = value-bytesConsumed; exifIfdSeen = true; }
                if(entry==(short)0x8825) { gpsIfdOffset = value-bytesConsumed; gpsIfdSeen = true; }
                if(entry==(short)0x0112) { metadata.orientation = value; }
                if(entry==(short)0x0111){ pendingSkip = value-bytesConsumed; stripOffsetFound = true; }
                if(entry==(short)0x0117){ remainingBytes = value; sizeKnown = true; }
                if(entry==(short)0x0100){ metadata.width = value; }
                if(entry==(short)0x0101){ metadata.height = value; }
                if(entry==(short)0x02BC){ xmpOffset = value-bytesConsumed; xmpFound = true; };
            }
        }

        // A directory is located only once its pointer is known and not already behind the stream
        // position.
        if(exifIfdSeen && exifIfdOffset >= 0 && !exifIfdBuffer.isComplete() && !exifIfdBuffer.isActive()) {
            // The two-byte entry count must lie inside this chunk; otherwise the offset is moved
            // on to the next chunk.
            if (exifIfdOffset + 2 <= length) {
                int entries = readShortLE(buffer, exifIfdOffset + offset) & 0xFFFF;
                exifIfdBuffer.allocate(entries * 12);
                exifIfdBuffer.fill(buffer, exifIfdOffset + 2 + offset, offset + length);
            } else {
                exifIfdOffset -= length;
            }
        }

        // The Exif directory is read once; the Done flag stops repeats in later calls.
        if(exifIfdBuffer.isComplete() && !exifIfdDone)
        {
            for(int i = 0; i < exifIfdBuffer.getData().length; i+=12)
            {
                short entry = readShortLE(exifIfdBuffer.getData(), i);
                int value = readIntLE(exifIfdBuffer.getData(), i+8);
                if(entry == (short)0x8827){ metadata.isoSpeed = value; }
                // A later 0x8832 entry replaces the value only if the 0x8827 value was below 50,
                // so entry order matters: 25 followed by 6400 gives 6400.
                if(entry == (short)0x8832){ if(metadata.isoSpeed < 50) metadata.isoSpeed = value; }
                // These entries hold pointers to rationals, made chunk-relative like the directory
                // pointers.
                if(entry == (short)0x829a){ exposureTimeFound = true; exposureTimeOffset = value-bytesConsumed; }
                if(entry == (short)0x829d){ fNumberFound = true; fNumberOffset = value - bytesConsumed; }
                if(entry == (short)0x920a){ focalLengthFound = true; focalLengthOffset = value - bytesConsumed; }
                if(entry == (short)0x9204){ exposureBiasFound = true; exposureBiasOffset = value - bytesConsumed; }
            }
            exifIfdDone = true;
        }


        if(gpsIfdSeen && gpsIfdOffset >= 0 && !gpsIfdBuffer.isComplete() && !gpsIfdBuffer.isActive()) {
            if (gpsIfdOffset + 2 <= length) {
                int entries = readShortLE(buffer, gpsIfdOffset + offset) & 0xFFFF;
                gpsIfdBuffer.allocate(entries * 12);
                gpsIfdBuffer.fill(buffer, gpsIfdOffset + 2 + offset, offset + length);
            } else {
                gpsIfdOffset -= length;
            }
        }

        if(gpsIfdBuffer.isComplete() && !gpsIfdDone)
        {
            for(int i = 0; i < gpsIfdBuffer.getData().length; i+=12)
            {
                short entry = readShortLE(gpsIfdBuffer.getData(), i);
                int value = readIntLE(gpsIfdBuffer.getData(), i+8);
                // The reference letter sits in the value bytes of the entry itself, so its first
                // byte is tested directly rather than followed as a pointer.
                if(entry == (short)0x0001){ latitudeSouth = gpsIfdBuffer.getData()[i+8] == 'S'; }
                if(entry == (short)0x0003){ longitudeWest = gpsIfdBuffer.getData()[i+8] == 'W'; }
                // Latitude and longitude values are pointers to three rationals each, made
                // chunk-relative.
                if(entry == (short)0x0002){ latitudeFound = true; latitudeOffset = value-bytesConsumed; }
                if(entry == (short)0x0004){ longitudeFound = true; longitudeOffset = value-bytesConsumed; }
            }
            gpsIfdDone = true;
        }

        // The exposure time is fetched in one of two ways: it is read from the chunk in place when
        // the test below shows all eight bytes present, and otherwise an 8-byte buffer collects it
        // across chunks.
        if(exposureTimeFound && exposureTimeOffset >= 0 && !exposureTimeBuffer.isComplete() && !exposureTimeBuffer.isActive() && !exposureTimeDone)
        {
            if (exposureTimeOffset < length) {
                // If this test fails, the buffer is used even when some of the bytes are in this
                // chunk.
                if (exposureTimeOffset + 8 + offset < length) {
                    int num = readIntLE(buffer, exposureTimeOffset+0+offset);
                    int den = readIntLE(buffer, exposureTimeOffset+4+offset);
                    // Signed ints are divided as doubles, so 1/250 gives 0.004 and a zero
                    // denominator yields Infinity or NaN rather than an exception.
                    metadata.exposureTime = (double)num/(double)den;
                    exposureTimeDone = true;
                }
                    else {
                        exposureTimeBuffer.allocate(8);
                        exposureTimeBuffer.fill(buffer, exposureTimeOffset + offset, offset + length);
                    }
            } else {
                // The value starts in a later chunk, so the offset is shifted to stay relative to
                // that chunk.
                exposureTimeOffset -= length;
            }
        }

        // The buffer may complete in this call or in a later one; the Done flag ensures the value
        // is decoded only once.
        if (exposureTimeBuffer.isComplete() && !exposureTimeDone) {
            int num = readIntLE(exposureTimeBuffer.getData(), 0);
            int den = readIntLE(exposureTimeBuffer.getData(), 4);
            metadata.exposureTime = (double)num/(double)den;
            exposureTimeDone = true;
        }

        // Same two-way fetch as the exposure time; the signed read lets a numerator of -1 over 3
        // give about -0.333.
        if(exposureBiasFound && exposureBiasOffset >= 0 && !exposureBiasBuffer.isComplete() && !exposureBiasBuffer.isActive() && !exposureBiasDone)
        {
            if (exposureBiasOffset < length) {
                if (exposureBiasOffset + 8 + offset < length) {
                    int num = readIntLE(buffer, exposureBiasOffset+0+offset);
                    int den = readIntLE(buffer, exposureBiasOffset+4+offset);
                    metadata.exposureBias = (double)num/(double)den;
                    exposureBiasDone = true;
                }
                    else {
                        exposureBiasBuffer.allocate(8);
                        exposureBiasBuffer.fill(buffer, exposureBiasOffset + offset, offset + length);
                    }
            } else {
                exposureBiasOffset -= length;
            }
        }

        if (exposureBiasBuffer.isComplete() && !exposureBiasDone) {
            int num = readIntLE(exposureBiasBuffer.getData(), 0);
            int den = readIntLE(exposureBiasBuffer.getData(), 4);
            metadata.exposureBias = (double)num/(double)den;
            exposureBiasDone = true;
        }

        // Same fetch again; for example, 28/10 gives an f-number of 2.8.
        if(fNumberFound && fNumberOffset >= 0 && !fNumberBuffer.isComplete() && !fNumberBuffer.isActive() && !fNumberDone)
        {
            if (fNumberOffset < length) {
                if (fNumberOffset + 8 + offset < length) {
                    int num = readIntLE(buffer, fNumberOffset+0+offset);
                    int den = readIntLE(buffer, fNumberOffset+4+offset);
                    metadata.fNumber = (double)num/(double)den;
                    fNumberDone = true;
                }
                    else {
                        fNumberBuffer.allocate(8);
                        fNumberBuffer.fill(buffer, fNumberOffset + offset, offset + length);
                    }
            } else {
                fNumberOffset -= length;
            }
        }

        if (fNumberBuffer.isComplete() && !fNumberDone) {
            int num = readIntLE(fNumberBuffer.getData(), 0);
            int den = readIntLE(fNumberBuffer.getData(), 4);
            metadata.fNumber = (double)num/(double)den;
            fNumberDone = true;
        }

        // Same fetch for the focal length, in the units of the stored rational.
        if(focalLengthFound && focalLengthOffset >= 0 && !focalLengthBuffer.isComplete() && !focalLengthBuffer.isActive() && !focalLengthDone)
        {
            if (focalLengthOffset < length) {
                if (focalLengthOffset + 8 + offset < length) {
                    int num = readIntLE(buffer, focalLengthOffset+0+offset);
                    int den = readIntLE(buffer, focalLengthOffset+4+offset);
                    metadata.focalLength = (double)num/(double)den;
                    focalLengthDone = true;
                }
                    else {
                        focalLengthBuffer.allocate(8);
                        focalLengthBuffer.fill(buffer, focalLengthOffset + offset, offset + length);
                    }
            } else {
                focalLengthOffset -= length;
            }

        }

        if (focalLengthBuffer.isComplete() && !focalLengthDone) {
            int num = readIntLE(focalLengthBuffer.getData(), 0);
            int den = readIntLE(focalLengthBuffer.getData(), 4);
            metadata.focalLength = (double)num/(double)den;
            focalLengthDone = true;
        }

        // GPS coordinates are stored as three rationals: degrees, minutes, seconds
        if(latitudeFound && latitudeOffset >= 0 && !latitudeBuffer.isComplete() && !latitudeBuffer.isActive() && !latitudeDone)
        {
            // Coordinates need 24 bytes, so the in-place read and the buffer size both use 24
            // instead of 8.
            if (latitudeOffset < length) {
                if (latitudeOffset + 24 + offset < length) {
                    int numDeg = readIntLE(buffer, latitudeOffset+0+offset);
                    int denDeg = readIntLE(buffer, latitudeOffset+4+offset );
                    int numMin = readIntLE(buffer, latitudeOffset+8+offset );
                    int denMin = readIntLE(buffer, latitudeOffset+12+offset );
                    int numSec = readIntLE(buffer, latitudeOffset+16+offset );
                    int denSec = readIntLE(buffer, latitudeOffset+20+offset );
                    // Degrees, minutes and seconds combine as decimal degrees: 52/1, 30/1 and
                    // 1800/100 give 52 + 0.5 + 0.005 = 52.505.
                    metadata.gpsLatitude = (double)numDeg/(double)denDeg + (double)numMin/((double)denMin*60.0) + (double)numSec/((double)denSec*3600.0);
                    latitudeDone = true;
                }
                    else {
                        // The buffer gathers all six ints when they cross the chunk end.
                        latitudeBuffer.allocate(24);
                        latitudeBuffer.fill(buffer, latitudeOffset + offset, offset + length);
                    }
            } else {
                latitudeOffset -= length;
            }
        }

        // The buffered coordinate is decoded the same way once all 24 bytes have arrived.
        if (latitudeBuffer.isComplete() && !latitudeDone) {
            int numDeg = readIntLE(latitudeBuffer.getData(), 0);
            int denDeg = readIntLE(latitudeBuffer.getData(), 4 );
            int numMin = readIntLE(latitudeBuffer.getData(), 8 );
            int denMin = readIntLE(latitudeBuffer.getData(), 12 );
            int numSec = readIntLE(latitudeBuffer.getData(), 16 );
            int denSec = readIntLE(latitudeBuffer.getData(), 20 );
            metadata.gpsLatitude = (double)numDeg/(double)denDeg + (double)numMin/((double)denMin*60.0) + (double)numSec/((double)denSec*3600.0);
            latitudeDone = true;
        }

        // Same handling as the latitude; any west sign is applied at the end.
        if(longitudeFound && longitudeOffset >= 0 && !longitudeBuffer.isComplete() && !longitudeBuffer.isActive() && !longitudeDone)
        {
            if (longitudeOffset < length) {
                if (longitudeOffset + 24 + offset < length) {
                    int numDeg = readIntLE(buffer, longitudeOffset+0+offset);
                    int denDeg = readIntLE(buffer, longitudeOffset+4+offset );
                    int numMin = readIntLE(buffer, longitudeOffset+8+offset );
                    int denMin = readIntLE(buffer, longitudeOffset+12+offset );
                    int numSec = readIntLE(buffer, longitudeOffset+16+offset );
                    int denSec = readIntLE(buffer, longitudeOffset+20+offset );
                    metadata.gpsLongitude = (double)numDeg/(double)denDeg + (double)numMin/((double)denMin*60.0) + (double)numSec/((double)denSec*3600.0);
                    longitudeDone = true;
                }
                    else {
                        longitudeBuffer.allocate(24);
                        longitudeBuffer.fill(buffer, longitudeOffset + offset, offset + length);
                    }
            } else {
                longitudeOffset -= length;
            }

        }

        if (longitudeBuffer.isComplete() && !longitudeDone) {
            int numDeg = readIntLE(longitudeBuffer.getData(), 0);
            int denDeg = readIntLE(longitudeBuffer.getData(), 4 );
            int numMin = readIntLE(longitudeBuffer.getData(), 8 );
            int denMin = readIntLE(longitudeBuffer.getData(), 12 );
            int numSec = readIntLE(longitudeBuffer.getData(), 16 );
            int denSec = readIntLE(longitudeBuffer.getData(), 20 );
            metadata.gpsLongitude = (double)numDeg/(double)denDeg + (double)numMin/((double)denMin*60.0) + (double)numSec/((double)denSec*3600.0);
            longitudeDone = true;
        }

        // Only the first 512 bytes of the XMP block are gathered; a rating tag beyond them is
        // never seen.
        if (xmpFound && xmpOffset >= 0 && !xmpBuffer.isComplete() && !xmpBuffer.isActive() && !ratingDone) {
            if (xmpOffset < length) {
                xmpBuffer.allocate(512);
                xmpBuffer.fill(buffer, xmpOffset + offset, offset + length);
            } else {
                xmpOffset -= length;
            }
        }

        if(xmpBuffer.isComplete() && !ratingDone){
            // Bytes are decoded with the platform's default charset.
            String s = new String(xmpBuffer.getData());
            // The tag is 12 characters long, so the value starts at index rating + 12; a match at
            // index 0 is not accepted by the test below.
            int rating = s.indexOf("<xmp:Rating>");
            // The rating is the single digit following the opening tag
            if (rating > 0 && rating + 12 < s.length()) metadata.rating = s.charAt(rating + 12) - 0x30;
            // Marked done whether or not a rating was found, so the block is scanned only once.
            ratingDone = true;
        }


        // Forward the image data to the output once its offset and size are known
        if(stripOffsetFound && sizeKnown && pendingSkip >= 0 && remainingBytes >= 0)
        {
            // The image data starts in a later chunk, so this whole chunk is skipped and the skip
            // count reduced.
            if (length < pendingSkip)
            {
                pendingSkip -= length;

            }
            else
                {
                // All remaining image bytes fit in this chunk. For example, with a skip of 0, a
                // length of 4096 and 1908 bytes remaining, only those 1908 are written.
                if (length - pendingSkip >= remainingBytes) {
                        try {
                            output.write(buffer, offset + pendingSkip, remainingBytes);
                            // If writing or closing throws, the sign changes and the listener call
                            // are skipped, but parsing still ends below.
                            output.close();
                            // Signs are applied once, here, after the coordinates could have been
                            // read from any earlier chunk.
                            if (latitudeSouth) metadata.gpsLatitude = -metadata.gpsLatitude;
                            if (longitudeWest) metadata.gpsLongitude = -metadata.gpsLongitude;
                            if (listener != null) listener.onParsed(metadata);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        finished = true;
                        // Returning here leaves bytesConsumed without this final chunk's length.
                        return;
                } else {
                    try {
                        // Writes from the data start to the chunk end. For example, a skip of 100
                        // in a 4096-byte chunk with 10000 remaining writes 3996 bytes and leaves
                        // 6004.
                        output.write(buffer, offset + pendingSkip, length - pendingSkip);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    remainingBytes -= length - pendingSkip;
                    // Later chunks are written from their first byte.
                    pendingSkip = 0;
                }
            }
        }

        // This must come last, because every offset computed above is relative to the current
        // chunk's start.
        bytesConsumed+=length;
    }

    @Override
    public boolean isDone(){
        // True only after the last image byte was written and the listener, if any, was called.
        return finished;
    }

    @Override
    public int getPosition() {
        // Position of the start of the current chunk: the total length of all completed calls,
        // which excludes the final call that finished the parse.
        return bytesConsumed;
    }
}
