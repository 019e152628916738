package app.camera.remote.model.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.net.http.HttpFetcher;

/**
 * Reads the camera's live-view stream in the background and keeps the newest packets. Each packet
 * is an 8-byte common header (0xFF, payload type 1 = image / 2 = frame info, sequence, time), a
 * 128-byte payload header (start code 0x24356879, payload size u24, padding size u8, ...), the
 * payload and its padding. A kept packet is the two headers and the payload, as the decoder reads
 * them.
 */
public class LiveviewBuffer {
    private InputStream stream;
    private byte[] image;
    private byte[] frameInfo;
    private boolean infoLast;
    private IOException error;

    public synchronized void load(String url) throws IOException {
        clear();
        final InputStream in = HttpFetcher.openStream(url);
        if (in == null) {
            throw new IOException("no liveview stream at " + url);
        }
        stream = in;
        new Thread(() -> read(in)).start();
    }

    private void read(InputStream in) {
        DataInputStream data = new DataInputStream(in);
        byte[] headers = new byte[136];
        try {
            while (true) {
                data.readFully(headers);
                if ((headers[0] & 0xFF) != 0xFF) {
                    throw new IOException("bad liveview packet");
                }
                int size = (headers[12] & 0xFF) << 16 | (headers[13] & 0xFF) << 8 | (headers[14] & 0xFF);
                int padding = headers[15] & 0xFF;
                byte[] packet = new byte[136 + size];
                System.arraycopy(headers, 0, packet, 0, 136);
                data.readFully(packet, 136, size);
                data.skipBytes(padding);
                synchronized (this) {
                    if (stream != in) {
                        return;
                    }
                    if (headers[1] == 1) {
                        image = packet;
                    } else {
                        frameInfo = packet;
                    }
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                if (stream == in) {
                    error = e;
                }
            }
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Stops reading and drops the packets. The reading thread closes its stream itself, after its
     * current packet, since the stream is not to be used by two threads.
     */
    public synchronized void clear() {
        stream = null;
        image = null;
        frameInfo = null;
        error = null;
    }

    public synchronized boolean hasData() {
        return image != null || frameInfo != null;
    }

    /**
     * The newest packet: a frame-info packet once when one came in (but never twice in a row, so
     * images still come when the camera sends frame info with each frame), otherwise the newest
     * image. When the stream has failed and nothing is kept, that failure is thrown.
     */
    public synchronized byte[] getBytes() throws IOException {
        if (frameInfo != null && !infoLast) {
            byte[] info = frameInfo;
            frameInfo = null;
            infoLast = true;
            return info;
        }
        infoLast = false;
        if (image == null && error != null) {
            throw error;
        }
        return image;
    }
}
