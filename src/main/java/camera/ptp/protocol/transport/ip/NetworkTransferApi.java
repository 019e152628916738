/*
 * Carries PTP over TCP for TransferClient. connect runs the init: it opens the command channel,
 * sends the init command request with guid and name, takes the connection number from the
 * acknowledgement and sends it on the event channel, and only then marks the link active. Every
 * operation then goes through transact, which writes the request and any outgoing data and reads
 * packets until the operation response, streaming incoming data to a writer. An I/O failure during
 * an operation cancels the link, so later calls fail at the isActive check.
 */
package camera.ptp.protocol.transport.ip;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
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
 * PTP/IP over a NetworkLink: the init handshake on the command and event channels, then each
 * operation as Operation Request, optional Start Data / Data / End Data, and Operation Response.
 */
public class NetworkTransferApi implements TransferApi {

    private static final int INIT_COMMAND_REQUEST = 1;
    private static final int INIT_COMMAND_ACK = 2;
    private static final int INIT_EVENT_REQUEST = 3;
    private static final int INIT_EVENT_ACK = 4;
    private static final int INIT_FAIL = 5;
    private static final int OPERATION_REQUEST = 6;
    private static final int OPERATION_RESPONSE = 7;
    private static final int START_DATA = 9;
    private static final int DATA = 10;
    private static final int END_DATA = 12;
    private static final int CHUNK = 65536;
    /**
     * Incoming data of every transaction is read through this one 64 KiB buffer.
     */
    private final byte[] chunk = new byte[CHUNK];

    private final NetworkLink link;
    private boolean active;

    public NetworkTransferApi(NetworkLink link) {
        this.link = link;
    }

    private static ByteBuffer packet(int length, int type) {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.putInt(length).putInt(type);
    }

    /**
     * Used only when opening the command socket fails; later failures inside connect become
     * Timeout or Disconnected.
     */
    private static ConnectionException failure(IOException e) {
        if (e instanceof UnknownHostException) {
            return new ConnectionException(ConnectionException.Reason.HostNotFound);
        }
        if (e instanceof SocketTimeoutException) {
            return new ConnectionException(ConnectionException.Reason.Timeout);
        }
        return new ConnectionException(ConnectionException.Reason.NoConnection);
    }

    @Override
    public void connect(byte[] guid, String name, Runnable callback) throws ConnectionException {
        try {
            link.openCommand();
        } catch (IOException e) {
            throw failure(e);
        }
        try {
            // Header, 16-byte guid, the name as two-byte characters with a terminator, then a
            // four-byte value. A given guid needs at least 16 bytes and only the first 16 are
            // sent; null sends zeros.
            ByteBuffer request = packet(8 + 16 + PtpPacket.stringByteLength(name) + 4, INIT_COMMAND_REQUEST);
            request.put(guid == null ? new byte[16] : guid, 0, 16);
            for (int i = 0; i < name.length(); i++) {
                request.putChar(name.charAt(i));
            }
            request.putChar((char) 0).putInt(0x00010000);
            link.sendCommand(request.array());
            // The callback runs after the request is sent and before the wait for the
            // acknowledgement.
            if (callback != null) {
                callback.run();
            }
            int[] header = link.readCommandHeader();
            // The length in the header counts its own 8 bytes, so a 12-byte packet has a 4-byte
            // payload.
            byte[] payload = new byte[header[0] - 8];
            link.readCommand(payload, 0, payload.length);
            if (header[1] == INIT_FAIL) {
                throw new ConnectionException(ConnectionException.Reason.NotAcknowledged);
            }
            if (header[1] != INIT_COMMAND_ACK) {
                throw new ConnectionException(ConnectionException.Reason.InvalidPacket);
            }
            // The first four payload bytes are the connection number that ties the event channel
            // to this command channel.
            int connectionNumber = new PtpPacket(payload, false).getInt(0);

            link.openEvent();
            link.sendEvent(packet(12, INIT_EVENT_REQUEST).putInt(connectionNumber).array());
            header = link.readEventHeader();
            link.readEvent(new byte[header[0] - 8], 0, header[0] - 8);
            if (header[1] == INIT_FAIL) {
                throw new ConnectionException(ConnectionException.Reason.NotAcknowledged);
            }
            if (header[1] != INIT_EVENT_ACK) {
                throw new ConnectionException(ConnectionException.Reason.InvalidPacket);
            }
            // Set only after both acknowledgements; any throw above leaves it false.
            active = true;
        } catch (SocketTimeoutException e) {
            throw new ConnectionException(ConnectionException.Reason.Timeout);
        } catch (IOException e) {
            throw new ConnectionException(ConnectionException.Reason.Disconnected);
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
     * Synchronized so one operation at a time owns the command channel and the shared chunk
     * buffer.
     */
    private synchronized void transact(PtpPacket data, DataWriter writer, short command, int transactionId, int[] params, int paramsLen) throws DataException, ResultCodeException, CommandException {
        if (!isActive()) {
            throw new CommandException("not connected");
        }
        try {
            // 18 bytes cover the header, the data-phase field, the code and the transaction id;
            // two parameters make 26 bytes.
            ByteBuffer request = packet(18 + 4 * paramsLen, OPERATION_REQUEST);
            // The data-phase field is 2 when this request sends data, 1 otherwise.
            request.putInt(data != null ? 2 : 1).putShort(command).putInt(transactionId);
            for (int i = 0; i < paramsLen; i++) {
                request.putInt(params[i]);
            }
            link.sendCommand(request.array());
            if (data != null) {
                byte[] bytes = data.getBytes();
                // Start Data carries the id and the full 8-byte length; the whole payload then
                // goes in one End Data packet of 12 bytes plus the data.
                link.sendCommand(packet(20, START_DATA).putInt(transactionId).putLong(bytes.length).array());
                link.sendCommand(packet(12 + bytes.length, END_DATA).putInt(transactionId).put(bytes).array());
            }
            long total = 0;
            long received = 0;
            while (true) {
                int[] header = link.readCommandHeader();
                int length = header[0] - 8;
                if (length < 0) {
                    throw new DataException("invalid packet length " + header[0]);
                }
                if (header[1] == START_DATA) {
                    byte[] start = new byte[length];
                    link.readCommand(start, 0, length);
                    // The expected total sits after the 4-byte transaction id and is only passed
                    // on to the writer with each piece.
                    total = new PtpPacket(start, false).getLong(4);
                } else if (header[1] == DATA || header[1] == END_DATA) {
                    // The first 4 payload bytes are the transaction id and are dropped; the rest
                    // is streamed in pieces of at most 64 KiB, with received counting bytes across
                    // all data packets.
                    link.readCommand(chunk, 0, 4);
                    length -= 4;
                    while (length > 0) {
                        int n = Math.min(length, chunk.length);
                        link.readCommand(chunk, 0, n);
                        if (writer != null) {
                            writer.write(DATA, total, received, chunk, 0, n);
                        }
                        received += n;
                        length -= n;
                    }
                } else if (header[1] == OPERATION_RESPONSE) {
                    byte[] response = new byte[length];
                    link.readCommand(response, 0, length);
                    // Any response code other than 0x2001 becomes a ResultCodeException; a
                    // response is the only way out of the loop.
                    short code = new PtpPacket(response, false).getShort(0);
                    if (code != 0x2001) {
                        throw new ResultCodeException(code);
                    }
                    return;
                } else {
                    // Packets of any other type are read and dropped.
                    while (length > 0) {
                        int n = Math.min(length, chunk.length);
                        link.readCommand(chunk, 0, n);
                        length -= n;
                    }
                }
            }
        } catch (IOException e) {
            // Cancelling closes both sockets and clears active, so after an I/O error later
            // operations throw "not connected".
            cancel();
            throw new CommandException(e.toString());
        }
    }

    @Override
    public boolean isActive() {
        // Needs both a completed connect and an open command socket.
        return active && link.isOpen();
    }

    @Override
    public void cancel() {
        active = false;
        link.close();
    }

    @Override
    public String getPeerName() {
        return link.getAddress();
    }
}
