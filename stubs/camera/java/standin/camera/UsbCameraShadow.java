// Stand-in for the camera, for runs and tests under Robolectric: its USB side. A shadow of
// UsbDeviceConnection (registered in robolectric.properties) that carries the bulk and interrupt
// transfers of a stand-in camera's device as PTP USB containers; other devices keep Robolectric's
// own behaviour.
package standin.camera;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class UsbCameraShadow extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    private Link link() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device == null ? null : StandInCamera.usbLinks.get(device.getDeviceName());
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Link link = link();
        if (link == null)
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
            return link.out(buffer, offset, length);
        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
            return link.interrupt(buffer, offset, length, timeout);
        return link.in(buffer, offset, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /** Still-image class requests: 0x67 Get Device Status answers OK; 0x64 Cancel and 0x66 Reset are taken. */
    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        Link link = link();
        if (link == null)
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        // Get Device Status always reports OK in a 4-byte block, whatever the camera is doing; a
        // null buffer or one shorter than 4 bytes falls through to -1.
        if (request == 0x67 && buffer != null && length >= 4) {
            byte[] status = new Images.Buf().u16(4).u16(PtpCamera.OK).get();
            System.arraycopy(status, 0, buffer, 0, 4);
            return 4;
        }
        // Cancel and Reset drop any partly received container, the queued replies and a pending
        // command without running it; the camera object itself is not called.
        if (request == 0x66 || request == 0x64) {
            link.reset();
            return 0;
        }
        return -1;
    }

    /**
     * One camera's end of the pipe. Containers: [u32 length][u16 type: 1 command, 2 data,
     * 3 response, 4 event][u16 code][u32 transaction id][payload]. A command runs when its data
     * container arrives, or when the host reads without having sent data.
     */
    static final class Link {
        final PtpCamera camera;
        private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
        private final ArrayDeque<byte[]> toHost = new ArrayDeque<>();
        private byte[] current;
        private int currentPos;
        private int[] pending;   // op, tid, params...

        Link(PtpCamera camera) {
            this.camera = camera;
        }

        private static int le32(byte[] b, int at) {
            return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
        }

        synchronized void reset() {
            partial.reset();
            toHost.clear();
            current = null;
            pending = null;
        }

        synchronized int out(byte[] buffer, int offset, int length) {
            partial.write(buffer, offset, length);
            byte[] all = partial.toByteArray();
            int at = 0;
            while (all.length - at >= 12 && all.length - at >= le32(all, at)) {
                int len = le32(all, at);
                if (len < 12) {
                    at = all.length;   // not a container: dropped
                    break;
                }
                container(Arrays.copyOfRange(all, at, at + len));
                at += len;
            }
            partial.reset();
            partial.write(all, at, all.length - at);
            notifyAll();
            return length;
        }

        private void container(byte[] c) {
            int type = (c[4] & 0xFF) | (c[5] & 0xFF) << 8;
            int code = (c[6] & 0xFF) | (c[7] & 0xFF) << 8;
            int tid = le32(c, 8);
            if (type == 1) {
                runPending(null);
                pending = new int[2 + (c.length - 12) / 4];
                pending[0] = code;
                pending[1] = tid;
                for (int i = 2; i < pending.length; i++)
                    pending[i] = le32(c, 12 + 4 * (i - 2));
            } else if (type == 2 && pending != null && pending[1] == tid) {
                runPending(Arrays.copyOfRange(c, 12, c.length));
            }
        }

        private void runPending(byte[] data) {
            if (pending == null)
                return;
            int op = pending[0], tid = pending[1];
            PtpCamera.Reply r = camera.run(op, Arrays.copyOfRange(pending, 2, pending.length), data);
            pending = null;
            if (r.data != null)
                toHost.add(new Images.Buf().u32(12 + r.data.length).u16(2).u16(op).u32(tid).bytes(r.data).get());
            Images.Buf resp = new Images.Buf().u32(12 + 4 * r.params.length).u16(3).u16(r.code).u32(tid);
            for (int v : r.params)
                resp.u32(v);
            toHost.add(resp.get());
        }

        /** Bulk in: at most one container per transfer, as a short packet ends it on the wire. */
        synchronized int in(byte[] buffer, int offset, int length, int timeout) {
            if (current == null) {
                runPending(null);
                current = toHost.poll();
                currentPos = 0;
            }
            if (current == null) {
                try {
                    // A timeout of 0, which Android takes as no limit, waits only 1 ms here before
                    // answering -1.
                    wait(Math.max(1, timeout));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return -1;
            }
            int n = Math.min(length, current.length - currentPos);
            System.arraycopy(current, currentPos, buffer, offset, n);
            currentPos += n;
            if (currentPos == current.length)
                current = null;
            return n;
        }

        /** Interrupt in: the camera's standard events as event containers. */
        int interrupt(byte[] buffer, int offset, int length, int timeout) {
            int[] e = camera.takeChannelEvent();
            if (e == null) {
                try {
                    // The wait is capped at 200 ms and floored at 1 ms, so a longer timeout, or a
                    // timeout of 0 that Android takes as no limit, still gives -1 within 200 ms.
                    Thread.sleep(Math.max(1, Math.min(timeout, 200)));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                return -1;
            }
            Images.Buf b = new Images.Buf().u32(12 + 4 * Math.min(3, e.length - 1)).u16(4).u16(e[0]).u32(0xFFFFFFFF);
            for (int i = 1; i < e.length && i <= 3; i++)
                b.u32(e[i]);
            byte[] c = b.get();
            int n = Math.min(length, c.length);
            System.arraycopy(c, 0, buffer, offset, n);
            return n;
        }
    }
}
