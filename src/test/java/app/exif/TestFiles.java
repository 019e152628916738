package app.exif;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ptp.stream.DataWriter;

/** Builds the small TIFF / CR3 files the parser tests feed in. */
public class TestFiles {

    public static final int ASCII = 2, SHORT = 3, LONG = 4, RATIONAL = 5;

    private final ByteBuffer b;

    /** A TIFF header in the given order whose first IFD sits at firstIfd. */
    public TestFiles(ByteOrder order, int size, int firstIfd) {
        b = ByteBuffer.allocate(size).order(order);
        b.put((byte) (order == ByteOrder.LITTLE_ENDIAN ? 'I' : 'M')).put(b.get(0)).putShort((short) 42).putInt(firstIfd);
    }

    /** An IFD at pos; entries are {tag, type, count, value}; a single SHORT sits in the first two value bytes. */
    public TestFiles ifd(int pos, int next, int[]... entries) {
        b.position(pos);
        b.putShort((short) entries.length);
        for (int[] e : entries) {
            b.putShort((short) e[0]).putShort((short) e[1]).putInt(e[2]);
            if (e[1] == SHORT && e[2] == 1) b.putShort((short) e[3]).putShort((short) 0);
            else if (e[1] == ASCII) b.put((byte) e[3]).put((byte) 0).putShort((short) 0);
            else b.putInt(e[3]);
        }
        b.putInt(next);
        return this;
    }

    public TestFiles ints(int pos, int... values) {
        b.position(pos);
        for (int v : values) b.putInt(v);
        return this;
    }

    public TestFiles bytes(int pos, byte[] data) {
        b.position(pos);
        b.put(data);
        return this;
    }

    public byte[] get() {
        return b.array();
    }

    /** An ISO box: big-endian size, type, then the content. */
    public static byte[] box(String type, byte[]... content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 8;
        for (byte[] c : content) size += c.length;
        out.write(ByteBuffer.allocate(4).putInt(size).array(), 0, 4);
        out.write(type.getBytes(), 0, 4);
        for (byte[] c : content) out.write(c, 0, c.length);
        return out.toByteArray();
    }

    /** Feeds data to the parser in chunks of the given size, as a download does. */
    public static void feed(DataWriter parser, byte[] data, int chunk) {
        for (int pos = 0; pos < data.length; pos += chunk) {
            int len = Math.min(chunk, data.length - pos);
            byte[] part = new byte[len];
            System.arraycopy(data, pos, part, 0, len);
            parser.write(0, data.length, pos, part, 0, len);
        }
    }
}
