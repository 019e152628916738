/*
 * Scans a box-structured stream, passed in chunks, for metadata held in little-endian IFD entries
 * inside child boxes whose type starts with CMT. It also scans for stsz and co64 values and then
 * copies the byte range they describe to the output. Box headers are a big-endian size followed by
 * a four-character type. The first box's size locates a second box whose children hold the CMT
 * data, and the box after that one is scanned for the count and start of the range. Offsets are
 * kept chunk-relative and shrunk by each chunk's length, while SegmentBuffers gather boxes that
 * span chunks. Once the range is written, the output closes, GPS signs are applied and the
 * listener gets the ExifInfo.
 */
package app.exif;

import app.resources.ObjectChecks;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Mp4MetadataFilter implements StreamParser {

    private boolean hasBox;
    /**
     * Chunk-relative start of the second box, set to the first box's size plus 8 and shrunk per
     * chunk until it is reached.
     */
    private int boxOffset;
    private SegmentBuffer boxBuffer;

    private boolean hasCmtStart;
    /**
     * Chunk-relative end of the box holding the CMT children; the next box's size is read there.
     */
    private int cmtOffset;
    private SegmentBuffer cmtBuffer;
    private boolean cmtDone;

    private boolean hasTagsOffset;
    /**
     * Chunk-relative start of the box that is scanned for stsz and co64.
     */
    private int tagsOffset;
    private SegmentBuffer tagBuffer;
    private boolean tagsDone;

    /**
     * Bytes consumed before the current chunk; used to make the co64 value chunk-relative.
     */
    private int position;

    private OutputStream output;
    private ParseListener callback;

    private ExifInfo metadata;

    /**
     * Start of the range to copy relative to the current chunk, set to 0 once copying spans
     * chunks.
     */
    private int chunkOffset;
    /**
     * Bytes still to copy: first taken from stsz, then reduced by each partial write.
     */
    private int sampleSize;

    private boolean finished;
    private boolean latitudeSouth;
    private boolean longitudeWest;

    private byte[] intBytes;
    private ByteBuffer intBuffer;
    private byte[] shortBytes;
    private ByteBuffer shortBuffer;

    public Mp4MetadataFilter(OutputStream output, ParseListener callback){
        this.output = output;
        this.callback = callback;
        metadata = new ExifInfo();
        finished = false;
        boxBuffer = new SegmentBuffer();
        cmtBuffer = new SegmentBuffer();
        tagBuffer = new SegmentBuffer();
        hasBox = false;
        cmtDone = false;
        position = 0;
        tagsDone = false;
        intBytes = new byte[4];
        intBuffer = ByteBuffer.wrap(intBytes);
        shortBytes = new byte[2];
        shortBuffer = ByteBuffer.wrap(shortBytes);
    }

    /**
     * Box headers are big-endian while IFD data is little-endian. Both readers share intBuffer, so
     * each one sets the byte order on every call instead of relying on the last call.
     */
    private int readIntBE(byte[] source, int offset){
        System.arraycopy(source, offset, intBytes, 0, 4);
        ((Buffer) intBuffer).rewind();
        return intBuffer.order(ByteOrder.BIG_ENDIAN).getInt();
    }

    /**
     * Bounds test in long arithmetic, so pos + value cannot wrap around int. For example, pos 10
     * with value -20 gives start -2 and is rejected.
     */
    private static boolean inRange(byte[] data, long start, int count){
        return start >= 0 && start + count <= data.length;
    }

    /**
     * Reads one IFD inside a CMT box that starts at pos; length is an absolute end index into
     * boxData, not a size. The entry count sits 16 bytes in and the 12-byte entries start at 18.
     * Pointed-to data is read at pos + value + 8, so value offsets count from 8 bytes into the
     * box.
     */
    private void parseIfdEntries(byte[] boxData, int pos, int length){
        int offset = 4;

        offset += 4;
        offset += 10;

        // Gives up if the count itself lies beyond the box bound or the array.
        if((long) pos + offset > length || !inRange(boxData, (long) pos + offset - 2, 2)){
            return;
        }

        int entries = readShortLE(boxData, pos + offset - 2) & 0xFFFF;
        for(int i = 0; i < entries; i++){

            // Each entry is checked against both the box end and the array, so a count larger than
            // the data actually present ends the loop early.
            if((long) pos + offset + 12 > length || !inRange(boxData, (long) pos + offset, 12)){
                break;
            }

            short tag = readShortLE(boxData, pos + offset);
            int value = readIntLE(boxData, pos + offset + 8);

            // Hemisphere letters are inline in the value field. Only flags are stored here; the
            // signs are applied when the copy finishes.
            if(tag == 0x1){ latitudeSouth = boxData[pos + offset + 8] == 'S'; }
            if(tag == 0x3){ longitudeWest = boxData[pos + offset + 8] == 'W'; }

            // Three rationals need 24 bytes at pos + value + 8; for example, pos 24 and value 200
            // are read from index 232.
            if(tag == 0x2 && inRange(boxData, (long) pos + value + 8, 24)){

                int offset1 = value + 8;
                int degrees1 = readIntLE(boxData, pos + offset1 + 0);
                int degrees2 = readIntLE(boxData, pos + offset1 + 4);

                int minutes1 = readIntLE(boxData, pos + offset1 + 8);
                int minutes2 = readIntLE(boxData, pos + offset1 + 12);

                int seconds1 = readIntLE(boxData, pos + offset1 + 16);
                int seconds2 = readIntLE(boxData, pos + offset1 + 20);

                // Degrees + minutes/60 + seconds/3600, kept positive until the flags are applied.
                metadata.gpsLatitude = (double)degrees1/(double)degrees2 +
                        (double)minutes1/((double)minutes2 * 60.0) +
                        (double)seconds1/((double)seconds2 * 3600);
            }

            if(tag == 0x4 && inRange(boxData, (long) pos + value + 8, 24)){


                int offset1 = value + 8;
                int degrees1 = readIntLE(boxData, pos + offset1 + 0);
                int degrees2 = readIntLE(boxData, pos + offset1 + 4);

                int minutes1 = readIntLE(boxData, pos + offset1 + 8);
                int minutes2 = readIntLE(boxData, pos + offset1 + 12);

                int seconds1 = readIntLE(boxData, pos + offset1 + 16);
                int seconds2 = readIntLE(boxData, pos + offset1 + 20);

                metadata.gpsLongitude = (double)degrees1/(double)degrees2 +
                        (double)minutes1/((double)minutes2 * 60.0) +
                        (double)seconds1/((double)seconds2 * 3600);
            }

            if(tag == 0x112){
                metadata.orientation = value;
            }

            if(tag == 0x111){
                ObjectChecks.check(value);
            }

            if(tag == 0x100){
                metadata.width = value;
            }

            if(tag == 0x101){
                metadata.height = value;
            }

            //ISO Speed
            if(tag == (short) 0x8827){
                metadata.isoSpeed = value;
            }

            //ISO Speed, used when the first value is below 50
            if(tag == (short) 0x8832){
                // 0x8827 overwrites unconditionally, so this value survives only if it comes while
                // isoSpeed is below 50 and no 0x8827 entry follows it.
                if(metadata.isoSpeed < 50) {
                    metadata.isoSpeed = value;
                }
            }

            //Exposure Time
            if(tag == (short) 0x829a && inRange(boxData, (long) pos + value + 8, 8)){
                // Numerator and denominator sit at pos + value + 8 and pos + value + 12. Double
                // division means a zero denominator gives infinity or NaN.
                int offset1 = value;
                int value1 = readIntLE(boxData, pos + offset1 + 8);
                int value2 = readIntLE(boxData, pos + offset1 + 4 + 8);

                metadata.exposureTime = (double)value1/(double)value2;
            }

            //Aperture (F number)
            if(tag == (short) 0x829d && inRange(boxData, (long) pos + value + 8, 8)){
                int offset1 = value;
                int value1 = readIntLE(boxData, pos + offset1 + 8);
                int value2 = readIntLE(boxData, pos + offset1 + 4 + 8);

                metadata.fNumber = (double)value1/(double)value2;
            }

            //Exposure Bias
            if(tag == (short) 0x9204 && inRange(boxData, (long) pos + value + 8, 8)){
                int offset1 = value;
                int value1 = readIntLE(boxData, pos + offset1 + 8);
                int value2 = readIntLE(boxData, pos + offset1 + 4 + 8);

                metadata.exposureBias = (double)value1/(double)value2;
            }

            //Focal Length
            if(tag == (short) 0x920a && inRange(boxData, (long) pos + value + 8, 8)){
                int offset1 = value;
                int value1 = readIntLE(boxData, pos + offset1 + 8);
                int value2 = readIntLE(boxData, pos + offset1 + 4 + 8);

                metadata.focalLength = (double)value1/(double)value2;
            }

            // Advanced only at the end, so the tag and value reads above stay aligned with the
            // start of the entry.
            offset += 12;
        }
    }

    private int readIntLE(byte[] source, int offset){
        System.arraycopy(source, offset, intBytes, 0, 4);
        ((Buffer) intBuffer).rewind();
        return intBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private short readShortLE(byte[] source, int offset){
        System.arraycopy(source, offset, shortBytes, 0, 2);
        ((Buffer) shortBuffer).rewind();
        return shortBuffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    /**
     * Handles one chunk, bytes[srcOffset, srcOffset + length); command, totalSize and destOffset
     * are not used. The stages run in order, so an offset learned earlier in a call can be used
     * later in the same call.
     */
    @Override
    public void write(int command, long totalSize, long destOffset, byte[] bytes, int srcOffset, int length) {

        if(finished){ return; }

        // Runs before any allocation below, so a buffer allocated in this call is filled only by
        // its own explicit fill.
        boxBuffer.fill(bytes, srcOffset, srcOffset + length);
        cmtBuffer.fill(bytes, srcOffset, srcOffset + length);
        tagBuffer.fill(bytes, srcOffset, srcOffset + length);

        if(!boxBuffer.isComplete() && !boxBuffer.isActive()){
            // On the first chunk, the first four bytes give the first box's size. That box is
            // collected from the chunk start, and the next box is looked for at size + 8.
            int boxSize = readIntBE(bytes, srcOffset);

            boxBuffer.allocate(boxSize);
            boxBuffer.fill(bytes, srcOffset, srcOffset + length);
            boxOffset = boxSize + 8;
            hasBox = true;
        }


        //Get the offset of CMT box
        if(hasBox && !cmtBuffer.isComplete() && !cmtBuffer.isActive()){
            // When the box start falls in this chunk, its size sizes cmtBuffer and its end becomes
            // cmtOffset. Otherwise the offset shrinks by the chunk length.
            if(boxOffset < length){
                int boxSize = readIntBE(bytes, boxOffset + srcOffset);

                cmtOffset = boxOffset + boxSize;
                hasCmtStart = true;
                cmtBuffer.allocate(boxSize);
                cmtBuffer.fill(bytes, boxOffset + srcOffset, srcOffset + length);
            }
            else{ boxOffset -= length; }

        }

        //Start scrapping CMT boxes
        if(cmtBuffer.isComplete() && !cmtDone){

            byte[] boxData = cmtBuffer.getData();

            // Children are scanned from 24 bytes into the box; each is a big-endian size followed
            // by a four-character type.
            int i = 24;

            while(i + 8 <= boxData.length){

                int size = readIntBE(boxData, i);
                // A size under 8 cannot cover its own header and would stop the index from
                // advancing, so scanning ends.
                if(size < 8){ break; }

                String type = new String(new byte[]{
                        boxData[i + 4],
                        boxData[i + 5],
                        boxData[i + 6],
                        boxData[i + 7]});

                // Types that begin with CMT, other than CMT3, are parsed as IFDs, bounded to the
                // bytes actually present.
                if(type.startsWith("CMT") && !type.equals("CMT3")){
                    parseIfdEntries(boxData, i, i + Math.min(size, boxData.length - i));
                }

                // A child claiming more bytes than remain ends the scan, after it has been parsed.
                if(size > boxData.length - i){ break; }
                i += size;
            }

            cmtDone = true;
        }

        //Aquire offset to tags of video
        if(hasCmtStart && !hasTagsOffset){
            // At the end of the CMT-holding box, the next box's size gives the start of the box
            // after it.
            if(cmtOffset < length) {
                int size = readIntBE(bytes, cmtOffset + srcOffset);

                tagsOffset = cmtOffset + size;
                hasTagsOffset = true;
            }
            else{ cmtOffset -= length; }
        }

        //Aquire tags box
        if(hasTagsOffset && !tagBuffer.isActive() && !tagBuffer.isComplete()){
            if(tagsOffset < length) {
                // That box is collected whole so its children can be scanned.
                int size = readIntBE(bytes, tagsOffset + srcOffset);

                tagBuffer.allocate(size);
                tagBuffer.fill(bytes, tagsOffset + srcOffset, srcOffset + length);
            }
            else{ tagsOffset -= length; }
        }

        if(tagBuffer.isComplete() && !tagsDone){

            byte[] boxData = tagBuffer.getData();

            // Children start after the 8-byte header of the collected box.
            int index = 8;

            while(index + 8 <= boxData.length && !tagsDone){

                int size = readIntBE(boxData, index);
                if(size < 8){ break; }

                String tag = new String(new byte[]{
                        boxData[index + 4],
                        boxData[index + 5],
                        boxData[index + 6],
                        boxData[index + 7]});

                if(tag.equals("tkhd") || tag.equals("hdlr") || tag.equals("dinf")){
                    index += 8;
                }
                else{
                    // For stsz, the value 12 bytes in, after the size, type and 4-byte
                    // version/flags fields, is taken as the byte count to copy.
                    if(tag.equals("stsz") && inRange(boxData, (long) index + 12, 4)){
                        sampleSize = readIntBE(boxData, index + 12);
                    }

                    // co64 entries are 64-bit and follow the version/flags and a 4-byte entry
                    // count, so index + 20 holds the low four bytes of the first entry.
                    // Subtracting position makes it chunk-relative, and finding it ends the scan.
                    if(tag.equals("co64") && inRange(boxData, (long) index + 20, 4)){
                        chunkOffset = readIntBE(boxData, index + 20) - position;
                        tagsDone = true;
                    }
                }

                if(size > boxData.length - index){ break; }
                index += size;
            }
        }

        //Write out the mdat data
        if(tagsDone){
            // Until the range starts in a chunk its offset shrinks. When it equals length, the
            // else branch runs with nothing of this chunk left to write, and the next chunk starts
            // at 0.
            if(chunkOffset > length){
                chunkOffset -= length;
            }
            else {
                // When the rest of the chunk covers the remaining count, exactly that many bytes
                // are written and the stream is closed. An IOException skips the signs and the
                // callback, but finished is still set.
                if (length - chunkOffset >= sampleSize) {
                    try {
                        output.write(bytes, chunkOffset + srcOffset, sampleSize);
                        output.close();

                        if(latitudeSouth){ metadata.gpsLatitude = -metadata.gpsLatitude; }
                        if(longitudeWest){ metadata.gpsLongitude = -metadata.gpsLongitude; }
                        if(callback != null){ callback.onParsed(metadata); }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    finished = true;
                    return;

                } else {
                    // Otherwise everything from chunkOffset to the chunk end is written: offset
                    // 500, count 10000 and a 4096-byte chunk write 3596 bytes and leave 6404.
                    int left = length - chunkOffset;
                    try {
                        output.write(bytes, chunkOffset + srcOffset, left);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    sampleSize -= left;
                    chunkOffset = 0;
                }
            }
        }

        // Not reached on the finishing call, so position excludes that chunk.
        position += length;
    }

    @Override
    public boolean isDone() { return finished; }

    @Override
    public int getPosition() { return position; }
}
