// Stand-in for the camera, for runs and tests under Robolectric: its PTP/IP side (TCP, command
// and event channels) in front of a PtpCamera.
package standin.camera;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * PTP/IP packets: [u32 length][u32 type][payload], little-endian. Types: 1 Init Command Request,
 * 2 Init Command Ack, 3 Init Event Request, 4 Init Event Ack, 5 Init Fail, 6 Operation Request,
 * 7 Operation Response, 8 Event, 9 Start Data, 10 Data, 11 Cancel, 12 End Data, 13 Probe Request,
 * 14 Probe Response.
 */
class PtpIpServer {
    static final int PORT = 15740;
    private static final int DATA_CHUNK = 64 * 1024;
    private static final byte[] GUID = "standin-camera-1".getBytes();

    private final PtpCamera camera;
    private final ServerSocket server;
    volatile boolean refuse;
    private volatile boolean running = true;
    private int connections;
    private final java.util.List<Socket> open = new java.util.concurrent.CopyOnWriteArrayList<>();

    PtpIpServer(PtpCamera camera, int port) throws IOException {
        this.camera = camera;
        server = new ServerSocket();
        server.setReuseAddress(true);
        // Binds to the loopback address only, so initiators on other hosts cannot connect, whereas
        // a camera on a network answers on its own interface address.
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread(this::accept, "standin-ptpip");
        t.setDaemon(true);
        t.start();
    }

    /** Stops listening and drops the open channels. */
    void close() {
        running = false;
        try {
            server.close();
            for (Socket s : open)
                s.close();
        } catch (IOException ignored) {
        }
    }

    private void accept() {
        while (running) {
            try {
                Socket s = server.accept();
                open.add(s);
                Thread t = new Thread(() -> serve(s), "standin-ptpip-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        new DataInputStream(in).readFully(b);
        return b;
    }

    private static int le32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    /** One packet: type in [0], payload from 4 (the length field is dropped). */
    private static byte[] readPacket(InputStream in) throws IOException {
        byte[] head = readFully(in, 4);
        int len = le32(head, 0);
        if (len < 8)
            throw new IOException("bad PTP/IP length " + len);
        return readFully(in, len - 4);
    }

    private static void send(OutputStream out, int type, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(new Images.Buf().u32(8 + payload.length).u32(type).bytes(payload).get());
            out.flush();
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] first = readPacket(in);
            int type = le32(first, 0);
            if (type == 1) {
                // With refuse set, every Init Command Request gets Init Fail and the connection
                // closes, whatever the initiator sent, while Init Event Requests on the second
                // connection are still acknowledged.
                if (refuse) {
                    send(out, 5, new Images.Buf().u32(1).get());   // Init Fail, reason 1: rejected initiator
                    return;
                }
                int conn;
                synchronized (this) {
                    conn = ++connections;
                }
                send(out, 2, new Images.Buf().u32(conn).bytes(GUID).bytes(name(camera.model))
                        .u32(0x00010000).get());
                commands(in, out);
            } else if (type == 3) {
                send(out, 4, new byte[0]);
                events(socket, in, out);
            } else {
                send(out, 5, new Images.Buf().u32(3).get());   // reason 3: unspecified
            }
        } catch (IOException ignored) {
        } finally {
            open.remove(s);
        }
    }

    private static byte[] name(String s) {
        Images.Buf b = new Images.Buf();
        for (char c : s.toCharArray())
            b.u16(c);
        return b.u16(0).get();
    }

    private void commands(InputStream in, OutputStream out) throws IOException {
        try {
            while (running) {
                byte[] p = readPacket(in);
                int type = le32(p, 0);
                if (type == 13) {
                    send(out, 14, new byte[0]);
                    continue;
                }
                if (type != 6)
                    continue;   // stray data or cancel outside a transaction
                int phase = le32(p, 4);
                int op = (p[8] & 0xFF) | (p[9] & 0xFF) << 8;
                int tid = le32(p, 10);
                int[] params = new int[(p.length - 14) / 4];
                for (int i = 0; i < params.length; i++)
                    params[i] = le32(p, 14 + 4 * i);
                byte[] data = null;
                // A data phase is read when the phase field is 2, and also for these four
                // operation codes whatever the phase field says; the command channel then blocks
                // until an End Data or Cancel packet arrives.
                if (phase == 2 || op == 0x1016 || op == 0x9110 || op == 0x100C || op == 0x100D)
                    data = receiveData(in);
                PtpCamera.Reply r = camera.run(op, params, data);
                if (r.data != null) {
                    send(out, 9, new Images.Buf().u32(tid).u64(r.data.length).get());
                    int off = 0;
                    while (r.data.length - off > DATA_CHUNK) {
                        send(out, 10, new Images.Buf().u32(tid)
                                .bytes(Arrays.copyOfRange(r.data, off, off + DATA_CHUNK)).get());
                        off += DATA_CHUNK;
                    }
                    send(out, 12, new Images.Buf().u32(tid)
                            .bytes(Arrays.copyOfRange(r.data, off, r.data.length)).get());
                }
                Images.Buf resp = new Images.Buf().u16(r.code).u32(tid);
                for (int v : r.params)
                    resp.u32(v);
                send(out, 7, resp.get());
            }
        } finally {
            camera.closeSession();
        }
    }

    /** Start Data, then Data packets up to End Data; the bytes after each transaction id. */
    private static byte[] receiveData(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        while (true) {
            byte[] p = readPacket(in);
            int type = le32(p, 0);
            if (type == 10 || type == 12)
                data.write(p, 8, p.length - 8);
            if (type == 12 || type == 11)
                return data.toByteArray();
        }
    }

    /** Sends the camera's standard events as Event packets and answers probes. */
    private void events(Socket socket, InputStream in, OutputStream out) throws IOException {
        socket.setSoTimeout(100);
        while (running && !socket.isClosed()) {
            int[] e;
            while ((e = camera.takeChannelEvent()) != null) {
                Images.Buf b = new Images.Buf().u16(e[0]).u32(0xFFFFFFFF);
                for (int i = 1; i < e.length && i <= 3; i++)
                    b.u32(e[i]);
                send(out, 8, b.get());
            }
            try {
                if (le32(readPacket(in), 0) == 13)
                    send(out, 14, new byte[0]);
            } catch (SocketTimeoutException ignored) {
                // nothing from the initiator in this turn
            }
        }
    }
}
