// Stand-in for the camera, for runs and tests under Robolectric: the pictures it holds and the
// live-view frames it sends, drawn with javax.imageio (a JPEG with EXIF and a thumbnail, a RAW
// (NEF, CR2) around a JPEG, and each vendor's frame layout around a JPEG).
package standin.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

final class Images {
    private Images() {
    }

    /**
     * A JPEG of the given size and colour with a white mark placed by the number, without its
     * JFIF APP0 block, so it starts FF D8 FF DB. (No text: drawing text needs fonts.)
     */
    static byte[] jpeg(int w, int h, Color color, int mark) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new java.awt.GradientPaint(0, 0, color, w, h, color.darker().darker()));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect((mark * 13) % (w - w / 8), (mark * 7) % (h - h / 8), w / 8, h / 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return withSegment(out.toByteArray(), null);
    }

    /** Drops the APPn blocks after SOI and puts app1 (if given) in their place. */
    static byte[] withSegment(byte[] jpg, byte[] app1) {
        int p = 2;
        while ((jpg[p + 1] & 0xF0) == 0xE0)
            p += 2 + ((jpg[p + 2] & 0xFF) << 8 | (jpg[p + 3] & 0xFF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xD8);
        if (app1 != null) {
            out.write(0xFF);
            out.write(0xE1);
            out.write((app1.length + 2) >> 8);
            out.write(app1.length + 2);
            out.write(app1, 0, app1.length);
        }
        out.write(jpg, p, jpg.length - p);
        return out.toByteArray();
    }

    /** A camera picture: JPEG with an EXIF block (make, model, date, exposure) holding the thumbnail. */
    static byte[] picture(byte[] main, byte[] thumb, String make, String model, String date,
                          int expNum, int expDen, int fNum10, int iso) {
        Buf t = new Buf();
        t.u8('I').u8('I').u16(42).u32(8);
        // IFD0: Make, Model, DateTime, ExifIFD pointer; data area after the entries
        int ifd0 = 8, n0 = 4, data = ifd0 + 2 + n0 * 12 + 4;
        byte[] mk = asciiz(make), md = asciiz(model), dt = asciiz(date);
        int exif = data + mk.length + md.length + dt.length;
        int n1 = 4, exifData = exif + 2 + n1 * 12 + 4;
        int ifd1 = exifData + 16 + dt.length;
        t.u16(n0);
        t.u16(0x10F).u16(2).u32(mk.length).u32(data);
        t.u16(0x110).u16(2).u32(md.length).u32(data + mk.length);
        t.u16(0x132).u16(2).u32(dt.length).u32(data + mk.length + md.length);
        t.u16(0x8769).u16(4).u32(1).u32(exif);
        t.u32(ifd1).bytes(mk).bytes(md).bytes(dt);
        t.u16(n1);
        t.u16(0x829A).u16(5).u32(1).u32(exifData);
        t.u16(0x829D).u16(5).u32(1).u32(exifData + 8);
        t.u16(0x8827).u16(3).u32(1).u16(iso).u16(0);
        t.u16(0x9003).u16(2).u32(dt.length).u32(exifData + 16);
        t.u32(0).u32(expNum).u32(expDen).u32(fNum10).u32(10).bytes(dt);
        // IFD1: the thumbnail
        int thumbAt = ifd1 + 2 + 3 * 12 + 4;
        t.u16(3);
        t.u16(0x103).u16(3).u32(1).u16(6).u16(0);
        t.u16(0x201).u16(4).u32(1).u32(thumbAt);
        t.u16(0x202).u16(4).u32(1).u32(thumb.length);
        t.u32(0).bytes(thumb);
        Buf app1 = new Buf().bytes("Exif".getBytes(StandardCharsets.US_ASCII)).u16(0).bytes(t.get());
        return withSegment(main, app1.get());
    }

    /**
     * A RAW picture in the layout its maker's parser reads, little-endian TIFF: Nikon NEF (IFD0 at
     * 8 with the SubIFDs table: SubIFD0 the JPEG preview, SubIFD1 the image size) or Canon CR2
     * (IFD0 at 16 with the image size, IFD1 the JPEG); both with the EXIF IFD (exposure, f-number, ISO).
     */
    static byte[] raw(boolean cr2, byte[] jpg, int w, int h, int expNum, int expDen, int fNum10, int iso) {
        Buf b = new Buf().u8('I').u8('I').u16(42);
        int exif;
        if (cr2) {
            b.u32(16).u8('C').u8('R').u16(2).u32(0);
            exif = 88;
            ifd(b, 58, new int[]{0x100, 4, w}, new int[]{0x101, 4, h}, new int[]{0x8769, 4, exif});
            ifd(b, 0, new int[]{0x201, 4, exif + 58}, new int[]{0x202, 4, jpg.length});
        } else {
            exif = 106;
            b.u32(8);
            ifd(b, 0, new int[]{0x14A, 4, 38}, new int[]{0x8769, 4, exif});
            b.u32(46).u32(76);
            ifd(b, 0, new int[]{0x201, 4, exif + 58}, new int[]{0x202, 4, jpg.length});
            ifd(b, 0, new int[]{0x100, 4, w}, new int[]{0x101, 4, h});
        }
        ifd(b, 0, new int[]{0x829A, 5, exif + 42}, new int[]{0x829D, 5, exif + 50}, new int[]{0x8827, 3, iso});
        return b.u32(expNum).u32(expDen).u32(fNum10).u32(10).bytes(jpg).get();
    }

    /** An IFD of entries {tag, type, value} (count 1; SubIFDs count 2) and the next IFD's offset. */
    private static void ifd(Buf b, int next, int[]... entries) {
        b.u16(entries.length);
        for (int[] e : entries)
            b.u16(e[0]).u16(e[1]).u32(e[0] == 0x14A ? 2 : 1).u32(e[2]);
        b.u32(next);
    }

    private static byte[] asciiz(String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[b.length + 1];
        System.arraycopy(b, 0, r, 0, b.length);
        return r;
    }

    /**
     * Nikon GetLiveViewImg data: a 0x180-byte header (big-endian fields: @16/@18 the whole image
     * size, @28/@30 the focus point, byte @48 the focus result) and the JPEG to the end.
     */
    static byte[] nikonFrame(byte[] jpg, int focusX, int focusY, int focusResult) {
        byte[] f = new byte[0x180 + jpg.length];
        be16(f, 0, 640);
        be16(f, 2, 424);
        be16(f, 16, 6016);
        be16(f, 18, 4016);
        be16(f, 24, 320);
        be16(f, 26, 212);
        be16(f, 28, focusX);
        be16(f, 30, focusY);
        f[48] = (byte) focusResult;
        System.arraycopy(jpg, 0, f, 0x180, jpg.length);
        return f;
    }

    /**
     * Canon GetViewFinderData data: blocks [u32 length][u32 type][payload], the given blocks
     * (none by default), the JPEG (type 1), then the AF position (5), the image size (14) and the
     * focus colour (8).
     */
    static byte[] canonFrame(byte[] before, byte[] jpg, int afX, int afY, int colourPart) {
        return new Buf().bytes(before).u32(8 + jpg.length).u32(1).bytes(jpg)
                .u32(16).u32(5).u32(afX).u32(afY)
                .u32(16).u32(14).u32(6000).u32(4000)
                .u32(16).u32(8).u32(0).u32(colourPart).get();
    }

    /**
     * Sony live-view image packet: 8-byte common header (FF, type 1, sequence, time stamp),
     * 128-byte payload header (start code 24 35 68 79, 3-byte JPEG size @12), then the JPEG.
     */
    static byte[] sonyFrame(byte[] jpg, int seq) {
        byte[] f = new byte[0x88 + jpg.length];
        f[0] = (byte) 0xFF;
        f[1] = 1;
        be16(f, 2, seq);
        f[8] = 0x24;
        f[9] = 0x35;
        f[10] = 0x68;
        f[11] = 0x79;
        f[12] = (byte) (jpg.length >> 16);
        be16(f, 13, jpg.length);
        System.arraycopy(jpg, 0, f, 0x88, jpg.length);
        return f;
    }

    private static void be16(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    /** Little-endian byte builder, as PTP data sets are written. */
    static final class Buf {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Buf u8(int v) {
            out.write(v);
            return this;
        }

        Buf u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Buf u32(long v) {
            return u16((int) v).u16((int) (v >> 16));
        }

        Buf u64(long v) {
            return u32(v).u32(v >>> 32);
        }

        Buf bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        /** PTP string: u8 count of UTF-16 units with the NUL, the units; "" is a single 0. */
        Buf str(String s) {
            if (s == null || s.isEmpty())
                return u8(0);
            u8(s.length() + 1);
            for (char c : s.toCharArray())
                u16(c);
            return u16(0);
        }

        Buf arr16(int[] a) {
            u32(a.length);
            for (int v : a)
                u16(v);
            return this;
        }

        Buf value(int type, long v) {
            int size = typeSize(type);
            for (int i = 0; i < size; i++)
                u8(i < 8 ? (int) (v >> (8 * i)) : (v < 0 ? 0xFF : 0));
            return this;
        }

        int size() {
            return out.size();
        }

        byte[] get() {
            return out.toByteArray();
        }
    }

    /** Size of a PTP simple data type: INT8/UINT8 1 ... INT128/UINT128 16. */
    static int typeSize(int type) {
        switch (type) {
            case 1: case 2: return 1;
            case 3: case 4: return 2;
            case 5: case 6: return 4;
            case 7: case 8: return 8;
            case 9: case 10: return 16;
            default: return 0;
        }
    }
}
