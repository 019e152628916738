// Stand-in for the camera, for runs and tests under Robolectric: the PTP responder (ISO 15740) of
// a camera of a chosen maker and model, with its device info, properties, pictures, events, live
// view and capture. The transports (PtpIpServer, UsbCameraShadow) hand it operations.
package standin.camera;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.IntStream;

/**
 * Transports pass each operation to run. It logs the code for the test accessors and answers
 * Operation Not Supported for codes outside the model's list. It lets GetDeviceInfo and
 * OpenSession through without a session, and dispatches the rest against shared state: the
 * property map, the object map keyed by handle, and the two event queues. Shots and property
 * changes append events to those queues; Nikon and Canon initiators drain the vendor queue with
 * their polling operations, and takeChannelEvent hands out standard events oldest first. The
 * object's monitor guards this state, and awaitOp waits on it for the notifyAll in run.
 */
public class PtpCamera {
    public enum Vendor { NIKON, CANON, SONY }

    // Response codes (PTP standard, and the vendors' "not in live view")
    static final int OK = 0x2001, GENERAL_ERROR = 0x2002, SESSION_NOT_OPEN = 0x2003,
            NOT_SUPPORTED = 0x2005, INVALID_STORAGE = 0x2008, INVALID_HANDLE = 0x2009,
            PROP_NOT_SUPPORTED = 0x200A, ACCESS_DENIED = 0x200F, STORE_NOT_AVAILABLE = 0x2013, NO_THUMBNAIL = 0x2010,
            DEVICE_BUSY = 0x2019, INVALID_PROP_FORMAT = 0x201B, INVALID_PROP_VALUE = 0x201C,
            INVALID_PARAMETER = 0x201D, SESSION_ALREADY_OPEN = 0x201E,
            NIKON_NOT_LIVE_VIEW = 0xA00B, CANON_NOT_READY = 0xA102;
    static final int STORAGE = 0x00010001, FORMAT_JPEG = 0x3801, FORMAT_JFIF = 0x3808;

    /** One reply: response code, response parameters, and the data the camera sends (or null). */
    public static final class Reply {
        public final int code;
        public final int[] params;
        public final byte[] data;

        Reply(int code, byte[] data, int... params) {
            this.code = code;
            this.data = data;
            this.params = params;
        }
    }

    /** A device property: PTP data type, get/set, default and current value, and its form. */
    static final class Prop {
        final int code, type;
        final boolean writable;
        long value, def;
        int[] list;      // enumeration form
        int[] range;     // range form: min, max, step
        String text;     // string properties (type 0xFFFF)
        String[] texts;
        int[] array;     // array value (Canon EOS, e.g. the flash settings 0xD1CB)

        Prop(int code, int type, boolean writable, long value) {
            this.code = code;
            this.type = type;
            this.writable = writable;
            this.value = this.def = value;
        }
    }

    static final class PtpObject {
        final int handle;
        final String name, date;
        final byte[] data, thumb;
        int format = FORMAT_JPEG;

        PtpObject(int handle, String name, String date, byte[] data, byte[] thumb) {
            this.handle = handle;
            this.name = name;
            this.date = date;
            this.data = data;
            this.thumb = thumb;
        }
    }

    public final Vendor vendor;
    public final String manufacturer, model;
    final int[] operations;
    final Map<Integer, Prop> props = new LinkedHashMap<>();
    final Map<Integer, PtpObject> objects = new TreeMap<>();

    // What the camera received, for tests
    final List<String> opsRun = new ArrayList<>();
    int lastPropSet = -1;
    long lastPropValue;
    String lastPropText;
    final List<Long> shutterOfShots = new ArrayList<>();
    int[] lastPropArray;

    // Events: the vendor poll list (Nikon 0x90C7 entries, Canon 0x9116 records), and the
    // standard events for the PTP/IP event channel / USB interrupt pipe
    final List<byte[]> vendorEvents = new ArrayList<>();
    final List<int[]> channelEvents = new ArrayList<>();

    boolean sessionOpen;
    int sessionId;
    boolean liveView;
    int nextHandle = 1, shots, frames, focusX = 3008, focusY = 2008, focusResult;
    boolean busyOnce, released, canonDumped, bulbOpen;
    /** With no card the camera refuses the Nikon release (0x9207) with Store Not Available. */
    public volatile boolean noCard;
    /** Blocks, each [u32 length][u32 type][payload], that a Canon's live-view data carries before the image. */
    public volatile byte[] canonBlocksBefore = new byte[0];
    int remoteMode, eventMode;

    PtpCamera(Vendor vendor, String manufacturer, String model) {
        this.vendor = vendor;
        this.manufacturer = manufacturer;
        this.model = model;
        int[] std = {0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1007, 0x1008, 0x1009, 0x100A, 0x100B,
                0x1014, 0x1015, 0x1016, 0x101B};
        int[] extra;
        if (vendor == Vendor.NIKON) {
            extra = new int[]{0x100E, 0x90C1, 0x90C2, 0x90C7, 0x90C8, 0x9201, 0x9202, 0x9203, 0x9204,
                    0x9205, 0x9207, 0x920A, 0x920B, 0x920C};
            nikonProps();
        } else if (vendor == Vendor.CANON) {
            extra = new int[]{0x910F, 0x9110, 0x9114, 0x9115, 0x9116, 0x9128, 0x9129, 0x913D, 0x913E,
                    0x9153, 0x9154, 0x9155, 0x9158, 0x9159, 0x9160};
            canonProps();
        } else {
            extra = new int[]{0x100E};
            standardProps();
        }
        operations = new int[std.length + extra.length];
        System.arraycopy(std, 0, operations, 0, std.length);
        System.arraycopy(extra, 0, operations, std.length, extra.length);
        addPicture(new Color(40, 110, 200));
        addPicture(new Color(200, 120, 40));
    }

    /**
     * The camera for a model key: nikon (D750), nikonz (Z 6), canon2000d, canonm50, canon5d3,
     * canonr, canon / canon80d (EOS 80D), sony (ILCE-7M3). Unknown keys give the Nikon.
     */
    public static PtpCamera forModel(String key) {
        switch (key == null ? "nikon" : key.toLowerCase(Locale.ENGLISH)) {
            case "nikonz": return new PtpCamera(Vendor.NIKON, "Nikon Corporation", "Z 6");
            case "canon2000d": return new PtpCamera(Vendor.CANON, "Canon Inc.", "Canon EOS 2000D");
            case "canonm50": return new PtpCamera(Vendor.CANON, "Canon Inc.", "Canon EOS M50");
            case "canon5d3": return new PtpCamera(Vendor.CANON, "Canon Inc.", "Canon EOS 5D Mark III");
            case "canonr": return new PtpCamera(Vendor.CANON, "Canon Inc.", "Canon EOS R");
            case "canon":
            case "canon80d": return new PtpCamera(Vendor.CANON, "Canon Inc.", "Canon EOS 80D");
            case "sony": return new PtpCamera(Vendor.SONY, "Sony Corporation", "ILCE-7M3");
            default: return new PtpCamera(Vendor.NIKON, "Nikon Corporation", "D750");
        }
    }

    // ---------------------------------------------------------------- for tests

    /** The operations run so far, oldest first, as "0x1001" ... (the last 1000). */
    public synchronized List<String> opsRun() {
        return new ArrayList<>(opsRun);
    }

    /** Waits up to timeoutMs for the operation to have run; true if it has. */
    public synchronized boolean awaitOp(int op, long timeoutMs) throws InterruptedException {
        String name = String.format(Locale.ENGLISH, "0x%04X", op);
        long end = System.currentTimeMillis() + timeoutMs;
        while (!opsRun.contains(name) && System.currentTimeMillis() < end)
            wait(Math.max(1, end - System.currentTimeMillis()));
        return opsRun.contains(name);
    }

    /** The last property the initiator set (-1 if none), with its value / string value. */
    public synchronized int lastPropSet() {
        return lastPropSet;
    }

    public synchronized long lastPropValue() {
        return lastPropValue;
    }

    public synchronized String lastPropText() {
        return lastPropText;
    }

    /** The last array value the initiator wrote (Canon 0x9110 to an array property), or null. */
    public synchronized int[] lastPropArray() {
        return lastPropArray;
    }

    /** The shutter setting (Nikon 0xD100, Canon 0xD102) of each picture taken, oldest first. */
    public synchronized List<Long> shutterOfShots() {
        return new ArrayList<>(shutterOfShots);
    }

    /** Where the AF area is, in the camera's image coordinates. */
    public synchronized int[] focusPoint() {
        return new int[]{focusX, focusY};
    }

    public synchronized boolean isSessionOpen() {
        return sessionOpen;
    }

    public synchronized boolean isLiveView() {
        return liveView;
    }

    /** The object handles the camera holds. */
    public synchronized List<Integer> objectHandles() {
        return new ArrayList<>(objects.keySet());
    }

    /** A property's current value (Long.MIN_VALUE if the camera has no such property). */
    public synchronized long propValue(int code) {
        Prop p = props.get(code);
        return p == null ? Long.MIN_VALUE : p.value;
    }

    /** Changes a property on the camera's side (a dial turned) and queues its change event. */
    public synchronized void turnDial(int code, long value) {
        Prop p = props.get(code);
        p.value = value;
        propChanged(p);
    }

    // ---------------------------------------------------------------- properties

    private Prop prop(int code, int type, boolean writable, long value) {
        Prop p = new Prop(code, type, writable, value);
        props.put(code, p);
        return p;
    }

    private void en(int code, int type, long value, int... list) {
        prop(code, type, true, value).list = list;
    }

    private void standardProps() {
        prop(0x5001, 2, false, 80).range = new int[]{0, 100, 1};
        en(0x5005, 4, 2, 2, 4, 5, 6, 7, 0x8010, 0x8011, 0x8012, 0x8013);
        en(0x5007, 4, 560, 280, 350, 400, 450, 500, 560, 630, 710, 800, 900, 1000, 1100);
        en(0x500A, 4, 0x8010, 1, 0x8010, 0x8011, 0x8012);
        en(0x500B, 4, 3, 2, 3, 4, 0x8010);
        en(0x500E, 4, 1, 1, 2, 3, 4, 0x8010);
        en(0x500F, 4, 100, 100, 200, 400, 800, 1600, 3200, 6400, 12800);
        en(0x5010, 3, 0, -1000, -666, -333, 0, 333, 666, 1000);
        en(0x5013, 4, 1, 1, 2, 0x8010, 0x8011, 0x8012, 0x8016);
    }

    private void nikonProps() {
        standardProps();
        Prop size = prop(0x5003, 0xFFFF, true, 0);
        size.texts = new String[]{"6016x4016", "4512x3008", "3008x2008"};
        size.text = size.texts[0];
        en(0x5004, 2, 2, 0, 1, 2, 4, 5, 6, 7);
        if (model.startsWith("Z"))
            en(0x5008, 6, 2400, 2400, 3500, 5000, 7000);   // a power-zoom lens: its focal lengths
        else
            prop(0x5008, 6, false, 2400).range = new int[]{2400, 7000, 100};
        prop(0x5018, 4, true, 1).range = new int[]{1, 100, 1};
        // exposure time as numerator << 16 | denominator; 0xFFFFFFFF is bulb
        en(0xD100, 6, 0x0001007D, 0x00010FA0, 0x000107D0, 0x000103E8, 0x000101F4, 0x000100FA,
                0x0001007D, 0x0001003C, 0x0001001E, 0x0001000F, 0x00010008, 0x00010004, 0x00010002,
                0x00010001, 0x00020001, 0x001E0001, 0xFFFFFFFF);
        prop(0xD01E, 2, true, 0x1E).range = new int[]{0, 0x1E, 1};
        en(0xD200, 2, 1, 1, 2, 3, 4, 5, 6, 7, 8);
        en(0xD056, 2, 0, 0, 1);
        en(0xD078, 2, 0, 0, 1);
        en(0xD0A4, 2, 0, 0, 1);
        en(0xD0C0, 2, 0, 0, 1);
        en(0xD0C1, 2, 0, 0, 1, 2, 3);
        en(0xD10B, 2, 0, 0, 1);
        en(0xD1A3, 2, 0, 0, 1, 2, 3, 4, 5);   // live-view zoom ratio: 1x, 2x, 3x, 4x, 6x, 8x
        en(0xD1A4, 2, 0, 0, 1);
        en(0xD1A6, 2, 1, 0, 1);
        en(0xD1B1, 2, 0, 0, 1);
        en(0xD1F0, 2, 0, 0, 1);
        en(0xD1F1, 2, 0, 0, 1);
        prop(0xD1A2, 2, false, 0).list = new int[]{0, 1};   // live view status
    }

    private void canonProps() {
        en(0xD101, 6, 0x28, 0x20, 0x23, 0x25, 0x28, 0x2B, 0x2D, 0x30, 0x33, 0x35, 0x38);
        en(0xD102, 6, 0x68, 0x0C, 0x10, 0x20, 0x30, 0x40, 0x50, 0x58, 0x5D, 0x60, 0x65, 0x68, 0x6D,
                0x70, 0x75, 0x78, 0x80, 0x88, 0x90, 0x98);
        en(0xD103, 6, 0x48, 0x00, 0x48, 0x50, 0x58, 0x60, 0x68, 0x70);
        en(0xD104, 6, 0x00, 0xF8, 0xFB, 0xFD, 0x00, 0x03, 0x05, 0x08);
        en(0xD105, 6, 3, 0, 1, 2, 3, 4);
        en(0xD106, 6, 0x00, 0x00, 0x01, 0x10, 0x11);
        en(0xD107, 6, 3, 1, 3, 4, 5);
        en(0xD108, 6, 0, 0, 1, 2, 3);
        en(0xD109, 6, 0, 0, 1, 2, 3, 4, 5, 8, 9);
        en(0xD10A, 6, 5200, IntStream.rangeClosed(25, 100).map(k -> k * 100).toArray());   // sent as its list
        en(0xD110, 6, 0x81, 0x81, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x21, 0x22, 0x23);
        prop(0xD111, 6, false, 3);          // battery level
        prop(0xD11B, 6, false, 999);        // shots available
        // image format: each value four bytes (size of the entry, kind, image size, quality)
        en(0xD120, 6, 0x10010003, 0x10010003, 0x10010002, 0x10010103, 0x10010203, 0x10060004,
                0x10060104);
        props.get(0xD120).array = new int[]{0x10010003};   // the formats each shot is saved in
        prop(0xD1B0, 6, true, 0);           // EVF output: 0 off, 1 camera screen, 2 PC, 3 both
        prop(0xD1B3, 6, true, 0);
        prop(0xD1B8, 6, true, 0);
        en(0xD1BC, 6, 0, 0, 1);
        prop(0xD1C2, 6, false, 0);
        en(0xD1D9, 6, 0, 0, 3, 5, 8, 0x10); // AEB: off, 1/3, 2/3, 1, 2 EV
        en(0xD1BF, 6, 0, 0, 1);             // mirror: down, up
        en(0xD1D4, 6, 0, 0, 1);             // depth-of-field preview
        // external flash: ready, TTL; firing on; compensation +1, 1st-curtain sync, power 1/1; zoom 50 mm
        prop(0xD1CB, 6, true, 0).array = new int[]{0x1000, 1, 0, 0x08000000, 0x0900, 0, 0, 0, 0, 0, 0, 0};
    }

    // ---------------------------------------------------------------- objects and events

    private String now() {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH).format(new Date());
    }

    private PtpObject addPicture(Color color) {
        int h = nextHandle++;
        String prefix = vendor == Vendor.NIKON ? "DSC_" : vendor == Vendor.CANON ? "IMG_" : "DSC0";
        String name = String.format(Locale.ENGLISH, "%s%04d.JPG", prefix, h);
        String date = now();
        byte[] thumb = Images.jpeg(160, 120, color, h);
        String exifDate = date.substring(0, 4) + ":" + date.substring(4, 6) + ":" + date.substring(6, 8)
                + " " + date.substring(9, 11) + ":" + date.substring(11, 13) + ":" + date.substring(13, 15);
        byte[] data = Images.picture(Images.jpeg(640, 480, color, h), thumb,
                manufacturer.split(" ")[0].toUpperCase(Locale.ENGLISH), model, exifDate, 1, 125, 56, 100);
        PtpObject o = new PtpObject(h, name, date, data, thumb);
        objects.put(h, o);
        return o;
    }

    /**
     * Queues an event. Nikon: an entry (code, first parameter) of the 0x90C7 list; Canon: a
     * 0x9116 record [u32 size][u32 code][u32 params...]. Standard codes (0x4xxx) also go to the
     * PTP/IP event channel and the USB interrupt pipe.
     */
    public synchronized void queueEvent(int code, int... params) {
        if (vendor == Vendor.CANON) {
            Images.Buf b = new Images.Buf().u32(8 + 4 * params.length).u32(code);
            for (int p : params)
                b.u32(p);
            vendorEvents.add(b.get());
        } else {
            vendorEvents.add(new Images.Buf().u16(code).u32(params.length > 0 ? params[0] : 0).get());
        }
        if ((code & 0xF000) == 0x4000 && channelEvents.size() < 100)
            channelEvents.add(concat(new int[]{code}, params));
    }

    private static int[] concat(int[] a, int[] b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    synchronized int[] takeChannelEvent() {
        return channelEvents.isEmpty() ? null : channelEvents.remove(0);
    }

    private void propChanged(Prop p) {
        if (vendor != Vendor.CANON) {
            queueEvent(0x4006, p.code);
        } else if (p.code >= 0xD120 && p.code <= 0xD123) {
            // image formats: the count, then each format as four values (entry size, kind, size, quality)
            Images.Buf b = new Images.Buf().u32(16 + 16 * p.array.length).u32(0xC189).u32(p.code)
                    .u32(p.array.length);
            for (int v : p.array)
                b.u32(v >>> 24).u32(v >> 16 & 0xFF).u32(v >> 8 & 0xFF).u32(v & 0xFF);
            vendorEvents.add(b.get());
        } else if (p.array != null) {
            Images.Buf b = new Images.Buf().u32(16 + 4 * p.array.length).u32(0xC189).u32(p.code)
                    .u32(4 + 4 * p.array.length);
            for (int v : p.array)
                b.u32(v);
            vendorEvents.add(b.get());
        } else {
            queueEvent(0xC189, p.code, (int) p.value);
        }
    }

    /** Canon: the allowed values of an enumerated property, a 0xC18A record (type 3 = list). */
    private void canonList(Prop p) {
        Images.Buf b = new Images.Buf();
        boolean format = p.code >= 0xD120 && p.code <= 0xD123;
        int size = 20 + p.list.length * (format ? 20 : 4);
        b.u32(size).u32(0xC18A).u32(p.code).u32(3).u32(format ? p.list.length * 5 : p.list.length);
        for (int v : p.list) {
            if (format)
                b.u32(1).u32(v >>> 24).u32(v >> 16 & 0xFF).u32(v >> 8 & 0xFF).u32(v & 0xFF);
            else
                b.u32(v);
        }
        vendorEvents.add(b.get());
    }

    private void capture() {
        // a Nikon in continuous drive (high, low) shoots its burst number of frames
        long drive = vendor == Vendor.NIKON ? props.get(0x5013).value : 1;
        for (long n = drive == 2 || drive == 0x8010 ? props.get(0x5018).value : 1; n > 0; n--)
            shoot();
    }

    /** A shot as RAW: Nikon NEF (format 0x3000), Canon CR2 (0xB103), others JPEG. */
    private void shoot() {
        Color color = Color.getHSBColor((shots * 0.17f) % 1f, 0.6f, 0.8f);
        PtpObject o = addPicture(color);
        if (vendor != Vendor.SONY) {
            boolean cr2 = vendor == Vendor.CANON;
            o = new PtpObject(o.handle, o.name.replace(".JPG", cr2 ? ".CR2" : ".NEF"), o.date,
                    Images.raw(cr2, Images.jpeg(640, 480, color, o.handle), 6000, 4000, 1, 125, 56, 200), o.thumb);
            o.format = cr2 ? 0xB103 : 0x3000;
            objects.put(o.handle, o);
        }
        shots++;
        busyOnce = true;
        Prop tv = props.get(vendor == Vendor.CANON ? 0xD102 : 0xD100);
        shutterOfShots.add(tv == null ? 0 : tv.value);
        if (vendor == Vendor.CANON) {
            queueEvent(0xC181, o.handle, STORAGE, o.format, o.data.length, 0);
            Prop left = props.get(0xD11B);
            left.value--;
            propChanged(left);
        } else {
            queueEvent(0x4002, o.handle);
            queueEvent(0x400D, 0);
        }
    }

    // ---------------------------------------------------------------- data sets

    byte[] deviceInfo() {
        int[] propCodes = props.keySet().stream().mapToInt(Integer::intValue).toArray();
        int ext = vendor == Vendor.NIKON ? 0x0A : vendor == Vendor.CANON ? 0x0B : 0x11;
        return new Images.Buf().u16(100).u32(ext).u16(100).str("")
                .u16(0).arr16(operations)
                .arr16(vendor == Vendor.CANON ? new int[]{0x4002, 0x4003, 0x4006, 0x400D}
                        : new int[]{0x4002, 0x4003, 0x4006, 0x400D, 0x400A})
                .arr16(propCodes)
                .arr16(new int[]{FORMAT_JPEG})
                .arr16(new int[]{FORMAT_JPEG, FORMAT_JFIF})
                .str(manufacturer).str(model).str("1.00").str("2026000123").get();
    }

    private byte[] objectInfo(PtpObject o) {
        // Every object reports a 640 x 480, 24-bit image and a 160 x 120 thumbnail, RAW shots
        // included, where a camera gives each file's own pixel sizes.
        return new Images.Buf().u32(STORAGE).u16(o.format).u16(0).u32(o.data.length)
                .u16(FORMAT_JFIF).u32(o.thumb.length).u32(160).u32(120)
                .u32(640).u32(480).u32(24).u32(0).u16(0).u32(0).u32(0)
                .str(o.name).str(o.date).str(o.date).str("").get();
    }

    private byte[] propDesc(Prop p) {
        Images.Buf b = new Images.Buf().u16(p.code).u16(p.type).u8(p.writable ? 1 : 0);
        if (p.type == 0xFFFF) {
            b.str(p.texts != null ? p.texts[0] : p.text).str(p.text);
            if (p.texts == null)
                return b.u8(0).get();
            b.u8(2).u16(p.texts.length);
            for (String s : p.texts)
                b.str(s);
            return b.get();
        }
        b.value(p.type, p.def).value(p.type, p.value);
        if (p.range != null) {
            b.u8(1);
            for (int v : p.range)
                b.value(p.type, v);
        } else if (p.list != null) {
            b.u8(2).u16(p.list.length);
            for (int v : p.list)
                b.value(p.type, v);
        } else {
            b.u8(0);
        }
        return b.get();
    }

    private byte[] propValue(Prop p) {
        return p.type == 0xFFFF ? new Images.Buf().str(p.text).get() : new Images.Buf().value(p.type, p.value).get();
    }

    private static long readValue(byte[] d, int at, int size, boolean signed) {
        long v = 0;
        for (int i = 0; i < size && i < 8 && at + i < d.length; i++)
            v |= (d[at + i] & 0xFFL) << (8 * i);
        if (signed && size < 8 && (v & (1L << (8 * size - 1))) != 0)
            v -= 1L << (8 * size);
        return v;
    }

    private static String readString(byte[] d, int at) {
        int n = d.length > at ? d[at] & 0xFF : 0;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n - 1 && at + 2 + 2 * i < d.length; i++)
            s.append((char) readValue(d, at + 1 + 2 * i, 2, false));
        return s.toString();
    }

    /** Checks and stores a new value; a response code. */
    private int setProp(Prop p, long value, String text) {
        if (!p.writable)
            return ACCESS_DENIED;
        if (p.type == 0xFFFF) {
            if (p.texts != null && !Arrays.asList(p.texts).contains(text))
                return INVALID_PROP_VALUE;
            p.text = text;
        } else {
            if (p.type % 2 == 0 && Images.typeSize(p.type) < 8)
                value &= (1L << (8 * Images.typeSize(p.type))) - 1;
            long v32 = value & 0xFFFFFFFFL;
            if (p.list != null && Arrays.stream(p.list).noneMatch(v -> (v & 0xFFFFFFFFL) == v32))
                return INVALID_PROP_VALUE;
            if (p.range != null && (value < p.range[0] || value > p.range[1]))
                return INVALID_PROP_VALUE;
            p.value = value;
            if (p.code == 0xD1B0)
                liveView = value != 0 && value != 1;
        }
        lastPropSet = p.code;
        lastPropValue = p.value;
        lastPropText = p.text;
        propChanged(p);
        return OK;
    }

    /** Canon image formats written as [size][code][count][four values a format]: one or two. */
    private int setFormats(Prop p, byte[] data) {
        int n = (int) readValue(data, 8, 4, false);
        if (n < 1 || n > 2 || data.length < 12 + 16 * n)
            return INVALID_PARAMETER;
        int[] formats = new int[n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 4; j++)
                formats[i] = formats[i] << 8 | (int) readValue(data, 12 + 16 * i + 4 * j, 4, false) & 0xFF;
            int v = formats[i];
            if (Arrays.stream(p.list).noneMatch(l -> l == v))
                return INVALID_PROP_VALUE;
        }
        p.array = formats;
        p.value = formats[0];
        lastPropSet = p.code;
        lastPropArray = formats;
        propChanged(p);
        return OK;
    }

    private byte[] liveViewFrame() {
        frames++;
        byte[] jpg = Images.jpeg(320, 212, Color.getHSBColor((frames % 36) / 36f, 0.5f, 0.7f), frames);
        if (vendor == Vendor.NIKON)
            return Images.nikonFrame(jpg, focusX, focusY, focusResult);
        if (vendor == Vendor.CANON)
            return Images.canonFrame(canonBlocksBefore, jpg, focusX, focusY, focusResult == 2 ? 17 : 0);
        return Images.sonyFrame(jpg, frames);
    }

    // ---------------------------------------------------------------- operations

    private static int param(int[] params, int i) {
        return i < params.length ? params[i] : 0;
    }

    /** Runs one operation: opcode, its parameters, and the data the initiator sent (or null). */
    public synchronized Reply run(int op, int[] params, byte[] data) {
        opsRun.add(String.format(Locale.ENGLISH, "0x%04X", op));
        if (opsRun.size() > 1000)
            opsRun.remove(0);
        notifyAll();
        int h = param(params, 0);
        if (Arrays.stream(operations).noneMatch(o -> o == op))
            return new Reply(NOT_SUPPORTED, null);
        if (op == 0x1001)
            return new Reply(OK, deviceInfo());
        if (op == 0x1002) {
            if (sessionOpen)
                return new Reply(SESSION_ALREADY_OPEN, null, sessionId);
            if (h == 0)
                return new Reply(INVALID_PARAMETER, null);
            sessionOpen = true;
            sessionId = h;
            return new Reply(OK, null);
        }
        if (!sessionOpen)
            return new Reply(SESSION_NOT_OPEN, null);
        PtpObject o = objects.get(h);
        Prop prop = props.get(h & 0xFFFF);
        switch (op) {
            case 0x1003:
                closeSession();
                return new Reply(OK, null);
            case 0x1004:
                return new Reply(OK, new Images.Buf().u32(1).u32(STORAGE).get());
            case 0x1005:
                if (h != STORAGE)
                    return new Reply(INVALID_STORAGE, null);
                // Capacity, free space and free-image count are fixed here and don't change as
                // shots are added or objects deleted, whereas a camera reports its card's current
                // figures.
                return new Reply(OK, new Images.Buf().u16(4).u16(2).u16(0).u64(32L << 30).u64(16L << 30)
                        .u32(999).str("SD").str(model).get());
            case 0x1007: {
                if (h != -1 && h != STORAGE)
                    return new Reply(INVALID_STORAGE, null);
                // Only the format code filters here, and the association parameter is ignored. A
                // JPEG code gives every handle, RAW shots included, and any other nonzero code
                // gives an empty list, whereas a PTP responder lists just the objects of the
                // requested format.
                int fmt = param(params, 1);
                if (fmt != 0 && fmt != FORMAT_JPEG)
                    return new Reply(OK, new Images.Buf().u32(0).get());
                Images.Buf b = new Images.Buf().u32(objects.size());
                objects.keySet().forEach(b::u32);
                return new Reply(OK, b.get());
            }
            case 0x1008:
                return o == null ? new Reply(INVALID_HANDLE, null) : new Reply(OK, objectInfo(o));
            case 0x1009:
                if (vendor == Vendor.SONY && h == 0xFFFFC002)
                    return new Reply(OK, liveViewFrame());
                return o == null ? new Reply(INVALID_HANDLE, null) : new Reply(OK, o.data);
            case 0x100A:
                return o == null ? new Reply(INVALID_HANDLE, null) : new Reply(OK, o.thumb);
            case 0x101B: {
                if (o == null)
                    return new Reply(INVALID_HANDLE, null);
                int off = param(params, 1), max = param(params, 2);
                if (off < 0 || off > o.data.length)
                    return new Reply(INVALID_PARAMETER, null);
                int n = (int) Math.min(o.data.length - off, max & 0xFFFFFFFFL);
                return new Reply(OK, Arrays.copyOfRange(o.data, off, off + n), n);
            }
            // The format parameter is ignored, so deleting all (0xFFFFFFFF) removes every object,
            // where PTP lets the initiator limit that to one object format.
            case 0x100B: {
                List<Integer> gone = new ArrayList<>();
                if (h == -1)
                    gone.addAll(objects.keySet());
                else if (o != null)
                    gone.add(h);
                else
                    return new Reply(INVALID_HANDLE, null);
                for (int g : gone) {
                    objects.remove(g);
                    queueEvent(vendor == Vendor.CANON ? 0xC182 : 0x4003, g);
                }
                return new Reply(OK, null);
            }
            case 0x9207:
                if (noCard)
                    return new Reply(STORE_NOT_AVAILABLE, null);
                // at bulb (0xFFFFFFFF) the shutter stays open until TerminateCapture
                bulbOpen = props.get(0xD100).value == 0xFFFFFFFFL;
                if (!bulbOpen)
                    capture();
                return new Reply(OK, null);
            // The storage and format parameters of InitiateCapture are ignored: the picture goes
            // to the single storage and, except on the Sony, is kept as RAW whatever format was
            // asked for.
            case 0x100E:
                capture();
                return new Reply(OK, null);
            case 0x1014:
                return prop == null ? new Reply(PROP_NOT_SUPPORTED, null) : new Reply(OK, propDesc(prop));
            case 0x1015:
                return prop == null ? new Reply(PROP_NOT_SUPPORTED, null) : new Reply(OK, propValue(prop));
            case 0x1016: {
                if (prop == null)
                    return new Reply(PROP_NOT_SUPPORTED, null);
                int size = Images.typeSize(prop.type);
                if (data == null || (prop.type != 0xFFFF && data.length < size))
                    return new Reply(INVALID_PROP_FORMAT, null);
                return new Reply(setProp(prop, readValue(data, 0, size, prop.type % 2 == 1),
                        prop.type == 0xFFFF ? readString(data, 0) : null), null);
            }
            // Nikon
            case 0x90C1:
                focusResult = liveView ? 2 : 0;
                return new Reply(OK, null);
            case 0x920C:
                if (bulbOpen)
                    capture();
                bulbOpen = false;
                return new Reply(OK, null);
            case 0x90C2:
                return new Reply(OK, null);
            case 0x90C7: {
                Images.Buf b = new Images.Buf().u16(vendorEvents.size());
                vendorEvents.forEach(b::bytes);
                vendorEvents.clear();
                return new Reply(OK, b.get());
            }
            // Device Busy comes exactly once after a capture, however many frames it took, and OK
            // after that, whereas a Nikon answers busy for as long as it is still processing.
            case 0x90C8:
                if (busyOnce) {
                    busyOnce = false;
                    return new Reply(DEVICE_BUSY, null);
                }
                return new Reply(OK, null);
            case 0x9201:
            case 0x9202: {
                liveView = op == 0x9201;
                Prop status = props.get(0xD1A2);
                status.value = liveView ? 1 : 0;
                propChanged(status);
                return new Reply(OK, null);
            }
            case 0x9203:
                return liveView ? new Reply(OK, liveViewFrame()) : new Reply(NIKON_NOT_LIVE_VIEW, null);
            case 0x9204:
            case 0x920A:
            case 0x920B:
                return liveView ? new Reply(OK, null) : new Reply(NIKON_NOT_LIVE_VIEW, null);
            case 0x9205:
                focusX = param(params, 0);
                focusY = param(params, 1);
                return new Reply(OK, null);
            // Canon EOS
            case 0x9114:
                remoteMode = h;
                return new Reply(OK, null);
            case 0x9115:
                eventMode = h;
                return new Reply(OK, null);
            case 0x9116: {
                if (!canonDumped) {
                    canonDumped = true;
                    List<byte[]> queued = new ArrayList<>(vendorEvents);
                    vendorEvents.clear();
                    for (Prop pr : props.values()) {
                        propChanged(pr);
                        if (pr.list != null)
                            canonList(pr);
                    }
                    vendorEvents.addAll(queued);
                }
                Images.Buf b = new Images.Buf();
                vendorEvents.forEach(b::bytes);
                vendorEvents.clear();
                return new Reply(OK, b.u32(8).u32(0).get());
            }
            case 0x9110: {
                if (data == null || data.length < 12)
                    return new Reply(INVALID_PROP_FORMAT, null);
                Prop target = props.get((int) readValue(data, 4, 4, false));
                if (target == null)
                    return new Reply(PROP_NOT_SUPPORTED, null);
                if (target.code >= 0xD120 && target.code <= 0xD123)
                    return new Reply(setFormats(target, data), null);
                if (target.array != null) {
                    // an array write: [size][code][values...], kept as written
                    lastPropArray = new int[(data.length - 8) / 4];
                    for (int i = 0; i < lastPropArray.length; i++)
                        lastPropArray[i] = (int) readValue(data, 8 + 4 * i, 4, false);
                    lastPropSet = target.code;
                    return new Reply(OK, null);
                }
                return new Reply(setProp(target, readValue(data, 8, 4, false), null), null);
            }
            case 0x910F:
                capture();
                return new Reply(OK, null);
            case 0x9128:
                if (h == 1)
                    focusResult = liveView ? 2 : 0;
                if (h == 2)
                    released = true;
                return new Reply(OK, null);
            case 0x9129:
                if (h == 2 && released) {
                    released = false;
                    capture();
                }
                return new Reply(OK, null);
            case 0x9153:
                return liveView ? new Reply(OK, liveViewFrame()) : new Reply(CANON_NOT_READY, null);
            case 0x9154:
                focusResult = liveView ? 2 : 0;
                return new Reply(OK, null);
            case 0x9159:
                focusX = param(params, 0);
                focusY = param(params, 1);
                return new Reply(OK, null);
            // These answer OK without moving anything, changing state or queueing an event, where
            // the camera would drive its lens or zoom.
            default:
                // 0x913D, 0x913E, 0x9155 drive lens, 0x9158 zoom, 0x9160 AF cancel
                return new Reply(OK, null);
        }
    }

    /** The session ends (CloseSession, or the initiator went away). */
    synchronized void closeSession() {
        sessionOpen = false;
        liveView = false;
        canonDumped = false;
        if (props.containsKey(0xD1A2))
            props.get(0xD1A2).value = 0;
    }

}
