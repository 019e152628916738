/*
 * Runs PTP operations over USB for TransferApi callers. Every startTransfer variant ends in one
 * synchronized transact. It sends a command container, then a data container when outgoing data is
 * given, and then reads until it holds the response, streaming any incoming data phase to the
 * DataWriter. A response code other than 0x2001, the PTP OK code, is thrown as a
 * ResultCodeException. connect opens the link and sets the active flag, and cancel closes the link
 * and clears the flag. isActive needs both the flag and an open link.
 */
package camera.ptp.protocol.transport.usb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.exif.tiff.PtpPacket;
import app.transfer.api.TransferApi;
import ptp.error.CommandException;
import ptp.error.ConnectionException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import ptp.stream.DataWriter;

/**
 * PTP over USB: each operation is a command container, an optional data container (either way)
 * and a response container, on a UsbDataLink.
 */
public class UsbTransferApi implements TransferApi {

    private final UsbDataLink link;
    /**
     * Empty until connect stores the peer's name.
     */
    private String name = "";
    private boolean active;

    public UsbTransferApi(UsbDataLink link) {
        this.link = link;
    }

    /**
     * Builds a little-endian container: length = 12 + 4 × paramsLen + payload size. Two params and
     * no payload give a 20-byte container whose first u32 is 20. Only the first paramsLen entries
     * of params are written.
     */
    private static byte[] container(int type, short code, int transactionId, int[] params, int paramsLen, byte[] payload) {
        int length = 12 + 4 * paramsLen + (payload == null ? 0 : payload.length);
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(length).putShort((short) type).putShort(code).putInt(transactionId);
        for (int i = 0; i < paramsLen; i++) {
            buffer.putInt(params[i]);
        }
        if (payload != null) {
            buffer.put(payload);
        }
        return buffer.array();
    }

    @Override
    public void connect(byte[] data, String name, Runnable callback) throws ConnectionException {
        // The link is opened before the name and flag are set. If open throws, the state stays as
        // it was and the callback is not run.
        link.open();
        this.name = name;
        active = true;
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    public void startTransfer(short command, int transactionId, int[] params, int paramsLen) throws DataException, ResultCodeException, CommandException {
        transact(null, null, command, transactionId, params, paramsLen);
    }

    @Override
    public void startTransfer(PtpPacket data, short command, int transactionId, int[] params, int paramsLen) throws DataException, ResultCodeException, CommandException {
        transact(data, null, command, transactionId, params, paramsLen);
    }

    @Override
    public void startTransfer(DataWriter writer, short command, int transactionId, int[] params, int paramsLen) throws DataException, ResultCodeException, CommandException {
        transact(null, writer, command, transactionId, params, paramsLen);
    }

    /**
     * Synchronized so that two operations never interleave containers on the link or its shared
     * read buffer.
     */
    private synchronized void transact(PtpPacket data, DataWriter writer, short command, int transactionId, int[] params, int paramsLen) throws DataException, ResultCodeException, CommandException {
        if (!isActive()) {
            throw new CommandException("not connected");
        }
        // Type 1 is the command container, carrying the parameters. Type 2 is the data container,
        // with the same code and transaction id but no parameters.
        link.send(container(1, command, transactionId, params, paramsLen, null));
        if (data != null) {
            link.send(container(2, command, transactionId, null, 0, data.getBytes()));
        }
        PtpPacket response = link.receive(writer);
        // A first container of type 2 was a data phase already streamed to the writer, or read and
        // dropped when the writer is null. The response must follow it.
        if (response.getShort(4) == 2) {
            response = link.receive(writer);
        }
        // The response code sits at offset 6, after the length and type.
        short code = response.getShort(6);
        if (code != 0x2001) {
            throw new ResultCodeException(code);
        }
    }

    @Override
    public boolean isActive() {
        return active && link.isOpen();
    }

    @Override
    public void cancel() {
        // The link is closed only while active, but the flag is cleared either way.
        if (active) {
            link.close();
        }
        active = false;
    }

    @Override
    public String getPeerName() {
        return name;
    }
}
