/*
 * Holds the command and event sockets of one PTP/IP connection and gives the transfer code raw
 * packet writes and header and payload reads. openCommand has to run before any command-channel
 * call and openEvent before any event call, since the streams are set only there. Both sockets go
 * to the same address and port.
 */
package camera.ptp.protocol.transport.ip;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The two TCP connections of PTP/IP (command and event) to one camera, carrying packets of
 * [u32 length][u32 type][payload], little-endian.
 */
public class NetworkLink {

    /**
     * Milliseconds allowed for each TCP connect before a SocketTimeoutException.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    private final InetAddress address;
    private final int port;
    private Socket commandSocket;
    private Socket eventSocket;
    private DataInputStream commandIn;
    private OutputStream commandOut;
    private DataInputStream eventIn;
    private OutputStream eventOut;

    public NetworkLink(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    void openCommand() throws IOException {
        commandSocket = new Socket();
        commandSocket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
        // Nagle's delay is off so each small request packet is sent at once instead of being held
        // back.
        commandSocket.setTcpNoDelay(true);
        commandIn = new DataInputStream(commandSocket.getInputStream());
        commandOut = commandSocket.getOutputStream();
    }

    void openEvent() throws IOException {
        eventSocket = new Socket();
        eventSocket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
        eventSocket.setTcpNoDelay(true);
        eventIn = new DataInputStream(eventSocket.getInputStream());
        eventOut = eventSocket.getOutputStream();
    }

    void sendCommand(byte[] packet) throws IOException {
        commandOut.write(packet);
        // Flushed so the whole packet is on the wire before the caller waits for a reply.
        commandOut.flush();
    }

    void sendEvent(byte[] packet) throws IOException {
        eventOut.write(packet);
        eventOut.flush();
    }

    /** Reads the 8-byte header of the next command-channel packet: {length, type}. */
    int[] readCommandHeader() throws IOException {
        return readHeader(commandIn);
    }

    int[] readEventHeader() throws IOException {
        return readHeader(eventIn);
    }

    void readCommand(byte[] buffer, int offset, int length) throws IOException {
        // Blocks until exactly length bytes arrive; a closed stream gives EOFException.
        commandIn.readFully(buffer, offset, length);
    }

    void readEvent(byte[] buffer, int offset, int length) throws IOException {
        eventIn.readFully(buffer, offset, length);
    }

    private static int[] readHeader(DataInputStream in) throws IOException {
        // readInt is big-endian, so the bytes are reversed: 0C 00 00 00 on the wire reads as 12.
        int length = Integer.reverseBytes(in.readInt());
        int type = Integer.reverseBytes(in.readInt());
        return new int[]{length, type};
    }

    boolean isOpen() {
        // Only the command socket is checked; the event socket's state does not count.
        return commandSocket != null && !commandSocket.isClosed();
    }

    String getAddress() {
        return address.getHostAddress() + ":" + port;
    }

    void close() {
        // Both sockets are closed with errors ignored; the fields keep the closed sockets, so
        // isOpen reports false afterwards.
        for (Socket socket : new Socket[]{commandSocket, eventSocket}) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
