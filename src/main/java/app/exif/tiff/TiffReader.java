/*
 * Reads a property descriptor packet: a 16-bit code at 0, a 16-bit data type at 2, a settable byte
 * at 4, then the default and current values, a form flag, and range limits or a counted enum list.
 * The element width follows from the data type, while string types store one length byte plus two
 * bytes per character, which shifts every later offset.
 */
package app.exif.tiff;

public class TiffReader extends PtpPacket {

    public static byte typeByte = 0x0001;
    public static byte typeAscii = 0x0002;

    /**
     * Field initializers run after super(data, false) returns. Type code 0xFFFF reads as the short
     * -1, which equals 0xffffffff and marks string types, while odd codes mark signed types.
     */
    private int entrySize = getTypeSize();
    private boolean signedType = readDataType() % 2 == 1;
    private boolean stringType = readDataType() == 0xffffffff;

    public TiffReader(byte[] data) {
        super(data, false);
    }

    /**
     * Walks the string list recursively: each entry is one length byte plus two bytes per
     * character, so a first string of length 3 at offset 40 puts the next one at 47.
     */
    private int getEnumStringOffset(int idx) {
        if (idx < 0) {
            return 0;
        } else if (idx == 0) {
            return getEnumValuesOffset();
        } else {
            int previous = getEnumStringOffset(idx - 1);
            return previous + ((getByte(previous) & 0xff) * 2) + 1;
        }
    }

    /**
     * Returns -1 past the packet end. One- and two-byte signed types are sign-extended, and wider
     * types are read from at most their first four bytes.
     */
    private int readValueAt(int offset) {
        if (entrySize + offset > getLength()) return -1;
        if (entrySize == 1 && signedType) return getByte(offset);
        if (entrySize == 2 && signedType) return getShort(offset);
        return getIntOfLength(offset, Math.min(entrySize, 4));
    }

    public boolean isSettable() {
        return getByte(0x4) != 0x0;
    }

    public int getEnumValuesOffset() {
        if (stringType) {
            int currentValueOffset = getCurrentValueOffset();
            int charCount = getByte(currentValueOffset) & 0xff;
            return currentValueOffset + charCount * 2 + 1 + 3;
        }
        // With element size 2, the default is at 5, the current value at 7, the form flag at 9,
        // the count at 10 and the values from 12.
        return entrySize + 8 + entrySize;
    }

    public int readCurrentValue() {
        return readValueAt(getCurrentValueOffset());
    }

    public int getCurrentValueOffset() {
        if (stringType) {
            return 0x5 + (getByte(getDefaultValueOffset()) & 0xff) * 2 + 1;
        }
        return 0x5 + entrySize;
    }

    public int readEntryValue(int index) {
        return readValueAt(getEnumValuesOffset() + index * entrySize);
    }

    public String readCurrentString() {
        int offset = getCurrentValueOffset();
        return getString(offset + 1);
    }

    public int getDefaultValueOffset() {
        return 0x5;
    }

    public String readStringAt(int idx) {
        int offset = getEnumStringOffset(idx);
        return getString(offset + 1);
    }

    public byte readFormFlag() {
        int enumValuesOffset = getEnumValuesOffset();
        return getByte(enumValuesOffset - 3);
    }

    public short readPropertyCode() {
        return getShort(0x0);
    }

    public int readRangeMaximum() {
        return readValueAt(0x6 + entrySize + entrySize * 2);
    }

    public int readRangeMinimum() {
        // Range fields follow directly after the form flag with no count, so with size 2 the
        // minimum is at 10, the maximum at 12 and the step at 14.
        return readValueAt(0x6 + entrySize + entrySize);
    }

    public int readRangeStep() {
        return readValueAt(0x6 + entrySize + entrySize * 3);
    }

    public short readDataType() {
        return getShort(0x2);
    }

    public int getTypeSize() {
        int dataType = readDataType();
        if (dataType == 1 || dataType == 2) {
            return 1;
        } else if (dataType == 3 || dataType == 4) {
            return 2;
        } else if (dataType == 5 || dataType == 6) {
            return 4;
        } else if (dataType == 7 || dataType == 8) {
            return 8;
        } else if (dataType == 9 || dataType == 10) {
            return 16;
        }
        return -1;
    }

    public boolean isStringType() {
        return stringType;
    }

    public int readEnumCount() {
        int enumValuesOffset = getEnumValuesOffset();
        return getShort(enumValuesOffset - 2);
    }

}
