package app.exif.tiff;

public class TiffReader extends PtpPacket {

    public static byte typeByte = 0x0001;
    public static byte typeAscii = 0x0002;

    private int entrySize = getTypeSize();
    private boolean oddVersion = readVersion() % 2 == 1;
    private boolean bigTiff = readVersion() == 0xffffffff;

    public TiffReader(byte[] data) {
        super(data, false);
    }

    private int getIfdOffset(int idx) {
        if (idx < 0) {
            return 0;
        } else if (idx == 0) {
            return getFirstIfdOffset();
        } else {
            int len = getIfdOffset(idx - 1);
            return len + ((getByte(len) & 0xff) * 2) + 1;
        }
    }

    private int readValueAt(int offset) {
        if (entrySize + offset > getLength()) return -1;
        if (entrySize == 1 && oddVersion) return getByte(offset);
        if (entrySize == 2 && oddVersion) return getShort(offset);
        return getIntOfLength(offset, Math.min(entrySize, 4));
    }

    public boolean hasFirstIfd() {
        return getByte(0x4) != 0x0;
    }

    public int getFirstIfdOffset() {
        if (bigTiff) {
            int nextIfdPointer = getNextIfdPointer();
            int entryCount = getByte(nextIfdPointer) & 0xff;
            return nextIfdPointer + entryCount * 2 + 1 + 3;
        }
        return entrySize + 8 + entrySize;
    }

    public int readNextIfd() {
        return readValueAt(getNextIfdPointer());
    }

    public int getNextIfdPointer() {
        if (bigTiff) {
            return 0x5 + (getByte(getEntryCountOffset()) & 0xff) * 2 + 1;
        }
        return 0x5 + entrySize;
    }

    public int readEntryValue(int offset) {
        return readValueAt(getFirstIfdOffset() + offset * entrySize);
    }

    public String readNextString() {
        int offset = getNextIfdPointer();
        return getString(offset + 1);
    }

    public int getEntryCountOffset() {
        return 0x5;
    }

    public String readStringAt(int idx) {
        int offset = getIfdOffset(idx);
        return getString(offset + 1);
    }

    public byte readTrailingByte() {
        int firstIfdOffset = getFirstIfdOffset();
        return getByte(firstIfdOffset - 3);
    }

    public short readHeaderShort() {
        return getShort(0x0);
    }

    public int readOffsetTriple() {
        return readValueAt(0x6 + entrySize + entrySize * 2);
    }

    public int readOffsetDouble() {
        return readValueAt(0x6 + entrySize + entrySize);
    }

    public int readOffsetQuad() {
        return readValueAt(0x6 + entrySize + entrySize * 3);
    }

    public short readVersion() {
        return getShort(0x2);
    }

    public int getTypeSize() {
        int version = readVersion();
        if (version == 1 || version == 2) {
            return 1;
        } else if (version == 3 || version == 4) {
            return 2;
        } else if (version == 5 || version == 6) {
            return 4;
        } else if (version == 7 || version == 8) {
            return 8;
        } else if (version == 9 || version == 10) {
            return 16;
        }
        return -1;
    }

    public boolean isBigTiff() {
        return bigTiff;
    }

    public int readTrailingShort() {
        int firstIfdOffset = getFirstIfdOffset();
        return getShort(firstIfdOffset - 2);
    }

}
