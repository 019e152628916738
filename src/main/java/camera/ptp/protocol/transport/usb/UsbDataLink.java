/*
 * Moves PTP containers over the bulk transfers of a UsbDeviceLink. send pushes a container in
 * pieces of at most 16384 bytes until every byte is accepted. receive reads into one buffer that
 * every read shares and overwrites. It streams a data container's payload to a DataWriter and
 * gathers any other container whole. Callers therefore see at most one container's bytes per call,
 * and UsbTransferApi's synchronized transact makes each exchange run as a single sequence.
 */
package camera.ptp.protocol.transport.usb;

import com.ralrovik.ptpandroid.UsbDeviceLink;

import app.exif.tiff.PtpPacket;
import ptp.error.CommandException;
import ptp.error.ConnectionException;
import ptp.error.DataException;
import ptp.stream.DataWriter;

/**
 * PTP containers ([u32 length][u16 type][u16 code][u32 transaction id][payload]) over the bulk
 * endpoints of a UsbDeviceLink.
 */
public class UsbDataLink {

    /**
     * Timeout passed to every write and read of the link.
     */
    private static final int TIMEOUT = 5000;
    private static final int CHUNK = 16384;

    private final UsbDeviceLink link;
    /**
     * Reused by every read(), so its contents are only the latest transfer.
     */
    private final byte[] buffer = new byte[CHUNK];

    public UsbDataLink(UsbDeviceLink link) {
        this.link = link;
    }

    void open() throws ConnectionException {
        link.open();
    }

    boolean isOpen() {
        return link.isOpen();
    }

    void close() {
        link.close();
    }

    /** Writes one whole container. */
    void send(byte[] container) throws CommandException {
        int offset = 0;
        while (offset < container.length) {
            // Each write is capped at CHUNK, and offset advances by the bytes accepted. A
            // 40000-byte container goes as 16384, 16384 and 7232.
            int n = link.write(container, offset, Math.min(CHUNK, container.length - offset), TIMEOUT);
            if (n < 0) {
                throw new CommandException("usb write failed");
            }
            offset += n;
        }
    }

    /**
     * Reads one container. A data container's payload goes to the writer chunk by chunk and the
     * 12-byte header is returned; any other container is returned whole.
     */
    PtpPacket receive(DataWriter writer) throws CommandException, DataException {
        int n = read();
        // Zero-length reads are skipped until real bytes arrive.
        while (n == 0) {
            n = read();
        }
        // Fewer than 12 bytes cannot hold the length, type, code and transaction id.
        if (n < 12) {
            throw new DataException("short usb container");
        }
        PtpPacket header = new PtpPacket(buffer, 12);
        int length = header.getInt(0);
        int type = header.getShort(4);
        if (type != 2) {
            // The Math.max keeps room for the 12 header bytes even when the declared length is
            // smaller.
            byte[] container = new byte[Math.max(length, 12)];
            System.arraycopy(buffer, 0, container, 0, Math.min(n, container.length));
            // Later transfers are appended until length bytes are in, and the last copy is trimmed
            // to what remains.
            for (int offset = n; offset < length; ) {
                int m = read();
                System.arraycopy(buffer, 0, container, offset, Math.min(m, length - offset));
                offset += m;
            }
            return new PtpPacket(container, false);
        }
        // The payload counts exclude the header. For length 30000 with a first read of 16384, the
        // writer gets 16372 bytes at payload offset 0, and 13628 remain.
        long total = length - 12;
        long received = n - 12;
        if (writer != null && received > 0) {
            writer.write(type, total, 0, buffer, 12, (int) received);
        }
        while (received < total) {
            int m = read();
            if (writer != null && m > 0) {
                writer.write(type, total, received, buffer, 0, m);
            }
            received += m;
        }
        // Only the header comes back. Its type 2 tells the caller that a response container still
        // follows.
        return header;
    }

    /**
     * A negative result is a failure. Zero is passed back for the caller to retry.
     */
    private int read() throws CommandException {
        int n = link.read(buffer, buffer.length, TIMEOUT);
        if (n < 0) {
            throw new CommandException("usb read failed");
        }
        return n;
    }
}
