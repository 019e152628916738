/*
 * Wraps a TransferApi with the PTP operations the app uses, numbering each request with a
 * transaction id. The constructor opens a session under id 0; after that every operation goes
 * through run, send or receive, which are synchronized so concurrent callers get distinct,
 * increasing ids and do not interleave on the transport. Operations that return data use collect
 * to gather the whole data phase into one PtpPacket, and the handle list and the two event lists
 * split that packet into records. close ends the session and then cancels the transport.
 */
package camera.ptp.protocol.transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import app.exif.tiff.PtpPacket;
import app.transfer.api.TransferApi;
import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import ptp.stream.DataAccumulator;
import ptp.stream.DataWriter;

/**
 * The PTP operations of one session, sent over a TransferApi (USB or PTP/IP). Opens the session
 * when it is made; each operation gets the next transaction id.
 */
public class TransferClient {

    private final TransferApi transfer;
    /**
     * Incremented after each use: 0 for the session open, then 1, 2 and so on, one per operation;
     * it is never reset.
     */
    private int transactionId;

    public TransferClient(TransferApi transfer) {
        this.transfer = transfer;
        try {
            // Sent with the single parameter 1. A failure is only printed, so the client is built
            // even when no session opened, and later operations fail on their own.
            transfer.startTransfer((short) 0x1002, transactionId++, new int[]{1}, 1);
        } catch (DataException | ResultCodeException | CommandException e) {
            e.printStackTrace();
        }
    }

    private synchronized void run(short code, int[] params) throws DataException, ResultCodeException, CommandException {
        // A null params array is sent as zero parameters.
        transfer.startTransfer(code, transactionId++, params, params == null ? 0 : params.length);
    }

    private synchronized void send(short code, int[] params, byte[] data) throws DataException, ResultCodeException, CommandException {
        transfer.startTransfer(new PtpPacket(data, false), code, transactionId++, params, params == null ? 0 : params.length);
    }

    private synchronized void receive(DataWriter writer, short code, int... params) throws DataException, ResultCodeException, CommandException {
        // Varargs give an empty array when no parameters are passed, so the count is 0 then.
        transfer.startTransfer(writer, code, transactionId++, params, params.length);
    }

    private PtpPacket collect(short code, int... params) throws DataException, ResultCodeException, CommandException {
        // The whole data phase is held in memory before returning; object downloads use receive
        // with the caller's writer instead.
        DataAccumulator accumulator = new DataAccumulator();
        receive(accumulator, code, params);
        return accumulator.toPacket();
    }

    private static ByteBuffer buffer(int size) {
        // PTP data is little-endian, so values put here go out low byte first: putShort of 0x0102
        // gives the bytes 02 01.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** GetDeviceInfo. */
    public PtpPacket getDeviceInfo(boolean controlTransfer) throws DataException, ResultCodeException, CommandException {
        return collect((short) 0x1001);
    }

    /** GetDevicePropValue. */
    public PtpPacket getPacket(short property) throws DataException, ResultCodeException, CommandException {
        // The mask keeps the property code unsigned: (short) 0xD1A0 is negative, and unmasked it
        // would be sent as 0xFFFFD1A0 instead of 0x0000D1A0.
        return collect((short) 0x1015, property & 0xffff);
    }

    public PtpPacket getPropPacket(short property) throws DataException, ResultCodeException, CommandException {
        return getPacket(property);
    }

    /** Canon EOS GetViewFinderData: one live-view frame. */
    public PtpPacket getViewFinderData(int param) throws DataException, ResultCodeException, CommandException {
        return collect((short) 0x9153, param);
    }

    /** GetDevicePropDesc. */
    public PtpPacket getRawProp(short property) throws DataException, ResultCodeException, CommandException {
        return collect((short) 0x1014, property & 0xffff);
    }

    /** GetObjectHandles. */
    public List<Integer> getObjectHandleList(int storageId, int format) throws DataException, ResultCodeException, CommandException {
        PtpPacket packet = collect((short) 0x1007, storageId, format);
        List<Integer> handles = new ArrayList<>();
        if (packet == null) {
            return handles;
        }
        // The first four bytes hold the count; the loop also stops where the data ends, so a
        // 12-byte packet claiming 5 handles yields the two at offsets 4 and 8.
        int count = packet.getInt(0);
        for (int i = 0; i < count && 4 + i * 4 + 4 <= packet.getLength(); i++) {
            handles.add(packet.getInt(4 + i * 4));
        }
        return handles;
    }

    /** GetObjectInfo. */
    public PtpPacket getObjectInfo(int handle) throws DataException, ResultCodeException, CommandException {
        return collect((short) 0x1008, handle);
    }

    public PtpPacket getObjectInfoPacket(int handle) throws DataException, ResultCodeException, CommandException {
        return getObjectInfo(handle);
    }

    /** GetObject into the writer. */
    public void downloadObject(int handle, DataWriter writer) throws DataException, ResultCodeException, CommandException {
        receive(writer, (short) 0x1009, handle);
    }

    public void readObject(int handle, DataWriter writer) throws DataException, ResultCodeException, CommandException {
        downloadObject(handle, writer);
    }

    /** GetPartialObject into the writer. */
    public void readPartial(int handle, int offset, int maxBytes, DataWriter writer) throws DataException, ResultCodeException, CommandException {
        receive(writer, (short) 0x101B, handle, offset, maxBytes);
    }

    /** GetThumb. */
    public PtpPacket getThumb(int handle, int size) throws DataException, ResultCodeException, CommandException {
        return collect((short) 0x100A, handle);
    }

    /** SetDevicePropValue with a one-byte value. */
    public void setByte(short property, byte value) throws DataException, ResultCodeException, CommandException {
        send((short) 0x1016, new int[]{property & 0xffff}, new byte[]{value});
    }

    /** SetDevicePropValue with a two-byte value. */
    public void setShort(short property, short value) throws DataException, ResultCodeException, CommandException {
        send((short) 0x1016, new int[]{property & 0xffff}, buffer(2).putShort(value).array());
    }

    /** SetDevicePropValue with a four-byte value. */
    public void setInt(short property, int value) throws DataException, ResultCodeException, CommandException {
        send((short) 0x1016, new int[]{property & 0xffff}, buffer(4).putInt(value).array());
    }

    /** SetDevicePropValue with a PTP string. */
    public void setString(short property, String value) throws DataException, ResultCodeException, CommandException {
        // Layout: one count byte for the characters plus terminator, each character as two
        // little-endian bytes, then a zero character; "ab" becomes 03, 61 00, 62 00, 00 00.
        ByteBuffer data = buffer(1 + PtpPacket.stringByteLength(value));
        data.put((byte) (value.length() + 1));
        for (int i = 0; i < value.length(); i++) {
            data.putChar(value.charAt(i));
        }
        send((short) 0x1016, new int[]{property & 0xffff}, data.putChar((char) 0).array());
    }

    /** An operation with parameters and no data phase. */
    public void sendDataArray(short code, int[] params) throws DataException, ResultCodeException, CommandException {
        run(code, params);
    }

    /** An operation with parameters that sends the data. */
    public void sendData(short code, int[] params, byte[] data) throws DataException, ResultCodeException, CommandException {
        send(code, params, data);
    }

    /** Nikon GetLiveViewImg: one live-view frame. */
    public PtpPacket getLiveViewImage() throws DataException, ResultCodeException, CommandException {
        return collect((short) 0x9203);
    }

    /** Nikon GetEvent: a count, then six-byte records [u16 code][u32 parameter]. */
    public List<PtpPacket> listPackets() throws DataException, ResultCodeException, CommandException {
        PtpPacket packet = collect((short) 0x90C7);
        List<PtpPacket> events = new ArrayList<>();
        if (packet == null || packet.getLength() < 2) {
            return events;
        }
        // The count is read as an unsigned 16-bit value; records start at offset 2 and a packet
        // cut short ends the list early.
        int count = packet.getShort(0) & 0xffff;
        for (int i = 0, offset = 2; i < count && offset + 6 <= packet.getLength(); i++, offset += 6) {
            // Each record is copied into its own six-byte packet, with the code at 0 and the
            // parameter at 2.
            events.add(new PtpPacket(packet.getBytesRange(offset, 6), false));
        }
        return events;
    }

    /** Canon EOS GetEvent: records [u32 size][u32 code][payload], up to a record of code 0. */
    public List<PtpPacket> listEventRecords() throws DataException, ResultCodeException, CommandException {
        PtpPacket packet = collect((short) 0x9116);
        List<PtpPacket> events = new ArrayList<>();
        if (packet == null) {
            return events;
        }
        int offset = 0;
        while (offset + 8 <= packet.getLength()) {
            int size = packet.getInt(offset);
            // A size under 8 would stall or misread the walk, a code of 0 marks the end, and a
            // record running past the data ends the list; records of 12 and 8 bytes followed by an
            // 8-byte code-0 record give two entries.
            if (size < 8 || packet.getInt(offset + 4) == 0 || offset + size > packet.getLength()) {
                break;
            }
            events.add(new PtpPacket(packet.getBytesRange(offset, size), false));
            offset += size;
        }
        return events;
    }

    /** CloseSession, then drops the transport. */
    public void close() {
        try {
            run((short) 0x1003, null);
        } catch (DataException | ResultCodeException | CommandException e) {
            e.printStackTrace();
        }
        // The transport is cancelled even when CloseSession fails.
        transfer.cancel();
    }
}
