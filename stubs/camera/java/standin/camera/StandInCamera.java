// Stand-in for the camera, for runs and tests under Robolectric: the entry that starts one
// (PTP/IP on 127.0.0.1:15740, or a USB device attached to Robolectric's UsbManager) and lets a
// test read what it received and queue its events.
package standin.camera;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.Shadows;

public final class StandInCamera {
    static final Map<String, UsbCameraShadow.Link> usbLinks = new ConcurrentHashMap<>();
    private static PtpCamera camera;
    private static PtpIpServer server;
    private static UsbManager usbManager;
    private static UsbDevice usbDevice;

    private StandInCamera() {
    }

    /**
     * Starts a camera of the given model (see PtpCamera.forModel: nikon, nikonz, canon,
     * canon2000d, canonm50, canon5d3, canonr, canon80d, sony) serving PTP/IP on 127.0.0.1:15740.
     */
    public static synchronized PtpCamera startPtpIp(String model) {
        return startPtpIp(model, false);
    }

    /** As startPtpIp(model); with refuseInitiator the camera answers Init Fail to every initiator. */
    public static synchronized PtpCamera startPtpIp(String model, boolean refuseInitiator) {
        stop();
        camera = PtpCamera.forModel(model);
        try {
            server = new PtpIpServer(camera, PtpIpServer.PORT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.refuse = refuseInitiator;
        return camera;
    }

    /**
     * Attaches a camera of the given model as a USB device with permission granted: interface 0
     * of class 6 (still image) with bulk in 0x81, bulk out 0x02 and interrupt in 0x83. Its
     * transfers reach the camera through UsbCameraShadow.
     */
    public static synchronized UsbDevice attachUsb(Context context, String model) {
        stop();
        camera = PtpCamera.forModel(model);
        UsbEndpoint in = new UsbEndpoint(0x81, 2, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, 2, 512, 0);
        UsbEndpoint events = new UsbEndpoint(0x83, 3, 64, 8);
        UsbInterface iface = new UsbInterface(0, 0, "PTP", 6, 1, 1);
        iface.setEndpoints(new Parcelable[]{in, out, events});
        UsbConfiguration config = new UsbConfiguration(1, "PTP", 0xC0, 50);
        config.setInterfaces(new Parcelable[]{iface});
        int vendorId = camera.vendor == PtpCamera.Vendor.NIKON ? 0x04B0
                : camera.vendor == PtpCamera.Vendor.CANON ? 0x04A9 : 0x054C;
        usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x0440, 0, 0, 0,
                camera.manufacturer, camera.model, "1.00", new UsbConfiguration[]{config}, "2026000123",
                false, false, false, false, false).build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return "2026000123";
                    }
                });
        usbLinks.put(usbDevice.getDeviceName(), new UsbCameraShadow.Link(camera));
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, true);
        return usbDevice;
    }

    /** Stops the PTP/IP server and detaches the USB device. */
    public static synchronized void stop() {
        if (server != null)
            server.close();
        server = null;
        if (usbManager != null && usbDevice != null)
            Shadows.shadowOf(usbManager).removeUsbDevice(usbDevice);
        usbManager = null;
        usbDevice = null;
        usbLinks.clear();
        camera = null;
    }

    /** The running camera (null when none). */
    public static synchronized PtpCamera camera() {
        return camera;
    }
}
