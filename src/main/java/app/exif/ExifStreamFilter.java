package app.exif;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ExifStreamFilter implements StreamParser {

    private int dataOffset;
    private int dataLength;
    private boolean hasDataOffset;
    private boolean hasDataLength;

    private int firstIfdOffset;
    private SegmentBuffer headerBuffer;

    //Pointers to SUB Ifd
    private boolean hasSubIfd;
    private boolean subIfdDone;
    private int subIfdOffset;
    private SegmentBuffer subIfdBuffer;

    //Pointers to EXIF Ifd
    private boolean hasExifIfd;
    private boolean exifIfdDone;
    private int exifIfdOffset;
    private SegmentBuffer exifIfdBuffer;

    //Pointers to first Ifd (Main)
    private boolean hasMainIfd;
    private boolean mainIfdDone;
    private boolean mainIfdParsed;
    private int mainIfdOffset;
    private int mainIfdValue;
    private SegmentBuffer ifdBuffer;

    //Pointers to coordinates in exif ifd
    private boolean hasCoordinateA;
    private boolean coordinateADone;
    private int coordinateOffsetA;
    private SegmentBuffer coordinateABuffer;

    private boolean hasCoordinateB;
    private boolean coordinateBDone;
    private int coordinateOffsetB;
    private SegmentBuffer coordinateBBuffer;

    //Pointers to rational values in sub ifd
    private boolean hasRationalA;
    private boolean rationalADone;
    private int rationalOffsetA;
    private SegmentBuffer rationalABuffer;

    private boolean hasRationalB;
    private boolean rationalBDone;
    private int rationalOffsetB;
    private SegmentBuffer rationalBBuffer;

    private boolean hasRationalC;
    private boolean rationalCDone;
    private int rationalOffsetC;
    private SegmentBuffer rationalCBuffer;

    private boolean hasRationalD;
    private boolean rationalDDone;
    private int rationalOffsetD;
    private SegmentBuffer rationalDBuffer;

    //Pointer to rating location
    private boolean hasRating;
    private boolean ratingDone;
    private int ratingOffset;
    private SegmentBuffer ratingBuffer;

    private boolean widthFound;
    private boolean latitudeSouth;
    private boolean longitudeWest;

    private int bytesSeen;
    private OutputStream output;

    private byte[] intBytes;
    private ByteBuffer intBuffer;
    private byte[] shortBytes;
    private ByteBuffer shortBuffer;

    private ParseListener callback;
    private ExifInfo metadata;
    private boolean finished;

    public ExifStreamFilter(OutputStream output, ParseListener callback){
        this.output = output;
        this.callback = callback;
        dataOffset = 0;
        dataLength = 0;
        hasDataOffset = false;
        hasDataLength = false;
        firstIfdOffset = 16;
        headerBuffer = new SegmentBuffer();
        hasSubIfd = false;
        subIfdDone = false;
        subIfdBuffer = new SegmentBuffer();
        hasExifIfd = false;
        exifIfdDone = false;
        exifIfdBuffer = new SegmentBuffer();
        ifdBuffer = new SegmentBuffer();
        coordinateABuffer = new SegmentBuffer();
        coordinateBBuffer = new SegmentBuffer();
        rationalDBuffer = new SegmentBuffer();
        rationalCBuffer = new SegmentBuffer();
        rationalBBuffer = new SegmentBuffer();
        rationalABuffer = new SegmentBuffer();
        ratingBuffer = new SegmentBuffer();
        intBytes = new byte[4];
        intBuffer = ByteBuffer.wrap(intBytes);
        shortBytes = new byte[2];
        shortBuffer = ByteBuffer.wrap(shortBytes);
        metadata = new ExifInfo();
        finished = false;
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

    @Override
    public void write(int bytesWritten, long start, long end, byte[] bytes, int srcOffset, int length) {

        if(finished){ return; }

        headerBuffer.fill(bytes, srcOffset, srcOffset + length);
        subIfdBuffer.fill(bytes, srcOffset, srcOffset + length);
        exifIfdBuffer.fill(bytes, srcOffset, srcOffset + length);
        ifdBuffer.fill(bytes, srcOffset, srcOffset + length);
        coordinateABuffer.fill(bytes, srcOffset, srcOffset + length);
        coordinateBBuffer.fill(bytes, srcOffset, srcOffset + length);
        rationalDBuffer.fill(bytes, srcOffset, srcOffset + length);
        rationalCBuffer.fill(bytes, srcOffset, srcOffset + length);
        rationalBBuffer.fill(bytes, srcOffset, srcOffset + length);
        rationalABuffer.fill(bytes, srcOffset, srcOffset + length);
        ratingBuffer.fill(bytes, srcOffset, srcOffset + length);

        //Inject into header buffer
        if(!headerBuffer.isComplete() && !headerBuffer.isActive()){
            int headerCount = (readShortLE(bytes, srcOffset + firstIfdOffset) & 0xFFFF) * 12;
            headerBuffer.allocate(headerCount);
            mainIfdOffset = headerCount + firstIfdOffset + 2;
            hasMainIfd = true;

            headerBuffer.fill(bytes, srcOffset + firstIfdOffset + 2, srcOffset + length);
        }

        //Read IFD when ready
        if(headerBuffer.isComplete() && !widthFound){
            for(int i = 0; i < headerBuffer.getData().length; i += 12){
                short tag = readShortLE(headerBuffer.getData(), i);
                int value = readIntLE(headerBuffer.getData(), i + 8);

                if((int)tag == -30871){
                    subIfdOffset = value - bytesSeen;
                    hasSubIfd = true;
                }
                if((int)tag == -30683){
                    exifIfdOffset = value - bytesSeen;
                    hasExifIfd = true;
                }
                if((int)tag == 0x112){
                    metadata.orientation = value;
                }
                if((int)tag == 0x100){
                    metadata.width = value;
                    widthFound = true;
                }
                if((int)tag == 0x101){
                    metadata.height = value;
                }
                if((int)tag == 0x2bc){
                    ratingOffset = value - bytesSeen;
                    hasRating = true;
                }
            }
        }

        //Get Offset when available
        if(hasMainIfd && !mainIfdDone){
            if(mainIfdOffset < length) {
                mainIfdValue = readIntLE(bytes, mainIfdOffset + srcOffset) - bytesSeen;
                mainIfdDone = true;
            }
            else{ mainIfdOffset -= length; }
        }

        //Acquire exif ifd, if available
        if(hasExifIfd && !exifIfdBuffer.isComplete() && !exifIfdBuffer.isActive()){
            if(exifIfdOffset < length) {
                int ifdEntries = (readShortLE(bytes, exifIfdOffset + srcOffset) & 0xFFFF) * 12;
                exifIfdBuffer.allocate(ifdEntries);
                exifIfdBuffer.fill(bytes, exifIfdOffset + 2 + srcOffset, srcOffset + length);
            }
            else{ exifIfdOffset -= length; }
        }

        //Parse exif ifd, when ready
        if(exifIfdBuffer.isComplete() && !exifIfdDone){
            for(int i = 0; i < exifIfdBuffer.getData().length; i += 12){
                short tag = readShortLE(exifIfdBuffer.getData(), i);
                int value = readIntLE(exifIfdBuffer.getData(), i + 8);

                if((int)tag == 0x1){ latitudeSouth = exifIfdBuffer.getData()[i + 8] == 'S'; }
                if((int)tag == 0x3){ longitudeWest = exifIfdBuffer.getData()[i + 8] == 'W'; }
                if((int)tag == 0x2){
                    coordinateOffsetA = value - bytesSeen;
                    hasCoordinateA = true;
                }
                if((int)tag == 0x4){
                    coordinateOffsetB = value - bytesSeen;
                    hasCoordinateB = true;
                }
            }

            exifIfdDone = true;
        }

        //Get main ifd entry count, when available
        if(mainIfdDone && !ifdBuffer.isComplete() && !ifdBuffer.isActive()){
            if(mainIfdValue < length) {
                int ifdEntries = (readShortLE(bytes, mainIfdValue + srcOffset) & 0xFFFF) * 12;
                ifdBuffer.allocate(ifdEntries);
                ifdBuffer.fill(bytes, mainIfdValue + 2 + srcOffset, srcOffset + length);
            }
            else{ mainIfdValue -= length; }
        }

        //Read main ifd, when ready
        if(ifdBuffer.isComplete() && !mainIfdParsed){
            for(int i = 0; i < ifdBuffer.getData().length; i += 12){
                short tag = readShortLE(ifdBuffer.getData(), i);
                int value = readIntLE(ifdBuffer.getData(), i + 8);

                if((int)tag == 0x201){
                    dataOffset = value - bytesSeen;
                    hasDataOffset = true;
                }
                if((int)tag == 0x202){
                    dataLength = value;
                    hasDataLength = true;
                }
            }

            mainIfdParsed = true;
        }

        //Acquire sub ifd, if available
        if(hasSubIfd && !subIfdBuffer.isComplete() && !subIfdBuffer.isActive()){
            if(subIfdOffset < length) {
                int ifdEntries = (readShortLE(bytes, subIfdOffset + srcOffset) & 0xFFFF) * 12;
                subIfdBuffer.allocate(ifdEntries);
                subIfdBuffer.fill(bytes, subIfdOffset + 2 + srcOffset, srcOffset + length);
            }
            else{ subIfdOffset -= length; }
        }

        //Parse ifd when available
        if(subIfdBuffer.isComplete() && !subIfdDone){
            for(int i = 0; i < subIfdBuffer.getData().length; i += 12){
                short tag = readShortLE(subIfdBuffer.getData(), i);
                int value = readIntLE(subIfdBuffer.getData(), i + 8);

                if((int)tag == -30681){
                    metadata.isoSpeed = value;
                }
                if((int)tag == -30670){
                    if(metadata.isoSpeed < 50) {
                        metadata.isoSpeed = value;
                    }
                }

                if((int)tag == -32102){
                    hasRationalC = true;
                    rationalOffsetC = value - bytesSeen;
                }

                if((int)tag == -32099){
                    hasRationalD = true;
                    rationalOffsetD = value - bytesSeen;
                }

                if((int)tag == -28156){
                    hasRationalB = true;
                    rationalOffsetB = value - bytesSeen;
                }

                if((int)tag == -28150){
                    hasRationalA = true;
                    rationalOffsetA = value - bytesSeen;
                }
            }

            subIfdDone = true;
        }

        //Get rationals in one parse, if they fit, use data
        if(hasRationalC && !rationalCBuffer.isComplete() && !rationalCBuffer.isActive() && !rationalCDone){
            if(rationalOffsetC < length) {
                if(rationalOffsetC + 8 + srcOffset < length) {
                    int value1 = readIntLE(bytes, rationalOffsetC + 0 + srcOffset);
                    int value2 = readIntLE(bytes, rationalOffsetC + 4 + srcOffset);
                    metadata.exposureTime = (double) value1 / (double) value2;
                    rationalCDone = true;
                }
                else{
                    rationalCBuffer.allocate(8);
                    rationalCBuffer.fill(bytes, rationalOffsetC + srcOffset, srcOffset + length);
                }
            }
            else{ rationalOffsetC -= length; }
        }


        //Read rational values when ready
        if(rationalCBuffer.isComplete() && !rationalCDone){
            int value1 = readIntLE(rationalCBuffer.getData(), 0);
            int value2 = readIntLE(rationalCBuffer.getData(), 4);

            metadata.exposureTime = (double)value1/(double)value2;
            rationalCDone = true;
        }

        //Get rationals in one parse, if they fit, use data
        if(hasRationalD && !rationalDBuffer.isComplete() && !rationalDBuffer.isActive() && !rationalDDone){
            if(rationalOffsetD < length) {
                if (rationalOffsetD + 8 + srcOffset < length) {
                    int value1 = readIntLE(bytes, rationalOffsetD + 0 + srcOffset);
                    int value2 = readIntLE(bytes, rationalOffsetD + 4 + srcOffset);
                    metadata.fNumber = (double) value1 / (double) value2;
                    rationalDDone = true;
                }
                else{
                    rationalDBuffer.allocate(8);
                    rationalDBuffer.fill(bytes, rationalOffsetD + srcOffset, srcOffset + length);
                }
            }
            else{ rationalOffsetD -= length; }
        }

        //Read rational values when ready
        if(rationalDBuffer.isComplete() && !rationalDDone){
            int value1 = readIntLE(rationalDBuffer.getData(), 0);
            int value2 = readIntLE(rationalDBuffer.getData(), 4);

            metadata.fNumber = (double)value1/(double)value2;
            rationalDDone = true;
        }

        //Get rationals in one parse, if they fit, use data
        if(hasRationalB && !rationalBBuffer.isComplete() && !rationalBBuffer.isActive() && !rationalBDone){
            if(rationalOffsetB < length) {
                if (rationalOffsetB + 8 + srcOffset < length) {
                    int value1 = readIntLE(bytes, rationalOffsetB + 0 + srcOffset);
                    int value2 = readIntLE(bytes, rationalOffsetB + 4 + srcOffset);
                    metadata.exposureBias = (double) value1 / (double) value2;
                    rationalBDone = true;
                }
                else{
                    rationalBBuffer.allocate(8);
                    rationalBBuffer.fill(bytes, rationalOffsetB + srcOffset, srcOffset + length);
                }
            }
            else{ rationalOffsetB -= length; }
        }


        //Read rational values when ready
        if(rationalBBuffer.isComplete() && !rationalBDone){
            int value1 = readIntLE(rationalBBuffer.getData(), 0);
            int value2 = readIntLE(rationalBBuffer.getData(), 4);

            metadata.exposureBias = (double)value1/(double)value2;
            rationalBDone = true;
        }

        //Get rationals in one parse, if they fit, use data
        if(hasRationalA && !rationalABuffer.isComplete() && !rationalABuffer.isActive() && !rationalADone){
            if(rationalOffsetA < length) {
                if (rationalOffsetA + 8 + srcOffset < length) {
                    int value1 = readIntLE(bytes, rationalOffsetA + 0 + srcOffset);
                    int value2 = readIntLE(bytes, rationalOffsetA + 4 + srcOffset);
                    metadata.focalLength = (double) value1 / (double) value2;
                    rationalADone = true;
                }
                else{
                    rationalABuffer.allocate(8);
                    rationalABuffer.fill(bytes, rationalOffsetA + srcOffset, srcOffset + length);
                }
            }
            else{ rationalOffsetA -= length; }
        }


        //Read rational values when ready
        if(rationalABuffer.isComplete() && !rationalADone){
            int value1 = readIntLE(rationalABuffer.getData(), 0);
            int value2 = readIntLE(rationalABuffer.getData(), 4);

            metadata.focalLength = (double)value1/(double)value2;
            rationalADone = true;
        }

        //Get coordinates in one parse, if they fit, use data
        if(hasCoordinateA && !coordinateABuffer.isComplete() && !coordinateABuffer.isActive() && !coordinateADone){
            if(coordinateOffsetA < length) {
                if (coordinateOffsetA + 24 + srcOffset < length) {
                    int degrees1 = readIntLE(bytes, coordinateOffsetA + 0 + srcOffset);
                    int degrees2 = readIntLE(bytes, coordinateOffsetA + 4 + srcOffset);

                    int minutes1 = readIntLE(bytes, coordinateOffsetA + 8 + srcOffset);
                    int minutes2 = readIntLE(bytes, coordinateOffsetA + 12 + srcOffset);

                    int seconds1 = readIntLE(bytes, coordinateOffsetA + 16 + srcOffset);
                    int seconds2 = readIntLE(bytes, coordinateOffsetA + 20 + srcOffset);

                    metadata.gpsLatitude = (double)degrees1/(double)degrees2 +
                            (double)minutes1/((double)minutes2 * 60.0) +
                            (double)seconds1/((double)seconds2 * 3600);
                    coordinateADone = true;
                }
                else{
                    coordinateABuffer.allocate(24);
                    coordinateABuffer.fill(bytes, coordinateOffsetA + srcOffset, srcOffset + length);
                }
            }
            else{ coordinateOffsetA -= length; }
        }


        //Read rational values when ready
        if(coordinateABuffer.isComplete() && !coordinateADone){
            int degrees1 = readIntLE(coordinateABuffer.getData(), 0);
            int degrees2 = readIntLE(coordinateABuffer.getData(), 4);

            int minutes1 = readIntLE(coordinateABuffer.getData(), 8);
            int minutes2 = readIntLE(coordinateABuffer.getData(), 12);

            int seconds1 = readIntLE(coordinateABuffer.getData(), 16);
            int seconds2 = readIntLE(coordinateABuffer.getData(), 20);

            metadata.gpsLatitude = (double)degrees1/(double)degrees2 +
                    (double)minutes1/((double)minutes2 * 60.0) +
                    (double)seconds1/((double)seconds2 * 3600);
            coordinateADone = true;
        }

        //Get coordinates in one parse, if they fit, use data
        if(hasCoordinateB && !coordinateBBuffer.isComplete() && !coordinateBBuffer.isActive() && !coordinateBDone){
            if(coordinateOffsetB < length) {
                if (coordinateOffsetB + 24 + srcOffset < length) {
                    int degrees1 = readIntLE(bytes, coordinateOffsetB + 0 + srcOffset);
                    int degrees2 = readIntLE(bytes, coordinateOffsetB + 4 + srcOffset);

                    int minutes1 = readIntLE(bytes, coordinateOffsetB + 8 + srcOffset);
                    int minutes2 = readIntLE(bytes, coordinateOffsetB + 12 + srcOffset);

                    int seconds1 = readIntLE(bytes, coordinateOffsetB + 16 + srcOffset);
                    int seconds2 = readIntLE(bytes, coordinateOffsetB + 20 + srcOffset);

                    metadata.gpsLongitude = (double)degrees1/(double)degrees2 +
                            (double)minutes1/((double)minutes2 * 60.0) +
                            (double)seconds1/((double)seconds2 * 3600);
                    coordinateBDone = true;
                }
                else{
                    coordinateBBuffer.allocate(24);
                    coordinateBBuffer.fill(bytes, coordinateOffsetB + srcOffset, srcOffset + length);
                }
            }
            else{ coordinateOffsetB -= length; }
        }


        //Read rational values when ready
        if(coordinateBBuffer.isComplete() && !coordinateBDone){
            int degrees1 = readIntLE(coordinateBBuffer.getData(), 0);
            int degrees2 = readIntLE(coordinateBBuffer.getData(), 4);

            int minutes1 = readIntLE(coordinateBBuffer.getData(), 8);
            int minutes2 = readIntLE(coordinateBBuffer.getData(), 12);

            int seconds1 = readIntLE(coordinateBBuffer.getData(), 16);
            int seconds2 = readIntLE(coordinateBBuffer.getData(), 20);

            metadata.gpsLongitude = (double)degrees1/(double)degrees2 +
                    (double)minutes1/((double)minutes2 * 60.0) +
                    (double)seconds1/((double)seconds2 * 3600);
            coordinateBDone = true;
        }


        //Buffer rating data, when reachable
        if(hasRating && !ratingBuffer.isComplete() && !ratingBuffer.isActive() && !ratingDone){
            if(ratingOffset < length) {
                int ratingSize = 512;
                ratingBuffer.allocate(ratingSize);
                ratingBuffer.fill(bytes, ratingOffset + srcOffset, srcOffset + length);

            }
            else{ ratingOffset -= length; }
        }


        //Read rating when ready
        if(ratingBuffer.isComplete() && !ratingDone){
            String metadata = new String(ratingBuffer.getData());

            int offset = metadata.indexOf("<xmp:Rating>");
            if(offset > 0 && offset + 12 < metadata.length()){
                int value = metadata.charAt(offset + 12) - 48;
                this.metadata.flags = value;
            }

            ratingDone = true;
        }


        //If all are aquired, just stream the rest of the data
        if(hasDataOffset && hasDataLength){

            if(length < dataOffset){
                dataOffset -= length;
            }
            else{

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

                try {
                    output.write(bytes, dataOffset + srcOffset, length - dataOffset);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                dataLength -= (length - dataOffset);
                dataOffset = 0;
            }
        }

        //Keep track of position to maintain offset integrity
        bytesSeen += length;
    }

    @Override
    public boolean isDone() { return finished; }

    @Override
    public int getPosition() { return bytesSeen; }

}
