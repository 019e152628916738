/*
 * Tests CameraApi and NetConnection against RpcCamera, a JSON-RPC camera served on loopback.
 * Before each test a free port is found by binding a UDP socket to port 0 and reading its number.
 * The camera starts there, and the ServiceRegistry is built from its location; after each test the
 * camera stops. The tests cover error codes, how failed calls map to exception types, splitting
 * live-view frames from the stream, downloads that are cut short, and refusal of an old API
 * version.
 */
package com.ralrovik.ptpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;

import app.camera.model.CameraApi;
import app.camera.model.ServiceRegistry;
import ptp.error.CommandException;
import ptp.error.DataException;
import ptp.error.ResultCodeException;
import standin.rpc.RpcCamera;

/**
 * The JSON-RPC camera through CameraApi and NetConnection, against the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class NetConnectionTest {
    private RpcCamera camera;
    private ServiceRegistry registry;

    @Before
    public void startCamera() throws Exception {
        // try-with-resources closes the socket before the camera starts, so the port is free again
        // when the camera uses it.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            camera = new RpcCamera(free.getLocalPort());
        }
        camera.start();
        registry = ServiceRegistry.fromLocation(camera.location());
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    /**
     * Runs the call and returns the code of the ResultCodeException it throws. Any other exception
     * propagates to the test, and no exception at all fails the test. The return after fail never
     * runs, because fail throws.
     */
    private static short codeOf(ThrowingCall call) throws Exception {
        try {
            call.run();
        } catch (ResultCodeException e) {
            return e.getCode();
        }
        fail("no error code");
        return 0;
    }

    /**
     * A Runnable that may throw checked exceptions, so method references such as api::takePicture
     * can be passed to codeOf.
     */
    interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    public void jsonRpcCallsAndTheirErrorCodes() throws Exception {
        CameraApi api = new CameraApi(registry);
        // 40401 "camera not ready" before record mode, narrowed to a short as the code keeps it
        assertEquals((short) 40401, codeOf(api::takePicture));
        api.startRecMode();
        api.setFNumber("5.6");
        // The f-number that was set comes back in the next event.
        assertEquals("5.6", api.getEvent(false).fNumber);
        // Shutter speed "1/3" is refused with code 3.
        assertEquals(3, codeOf(() -> api.setShutterSpeed("1/3")));
        assertEquals(1, api.takePicture().size());
    }

    @Test
    public void failedCallsBecomeTheirExceptions() {
        // Port 1 on loopback gives no device description, and fromLocation answers null rather
        // than throwing.
        assertNull(ServiceRegistry.fromLocation("http://127.0.0.1:1/dd.xml"));
        try {
            // the guide service answers 404: the empty body is not JSON
            new CameraApi(registry).getMethodTypes("guide");
            fail();
        } catch (DataException expected) {
        } catch (Exception e) {
            fail(e.toString());
        }
        // Once the camera is stopped, the call fails before any answer arrives, and that failure
        // is expected as CommandException.
        camera.stop();
        try {
            new CameraApi(registry).getApplicationInfo();
            fail();
        } catch (CommandException expected) {
        } catch (Exception e) {
            fail(e.toString());
        }
    }

    @Test
    public void liveViewFramesAreSplitFromTheStream() throws Exception {
        NetConnection net = new NetConnection(new PtpManager(RuntimeEnvironment.getApplication(), null, null));
        assertTrue(net.connectCamera(registry, null, null));
        net.startLiveView();
        byte[] frame = new byte[0];
        // Polls up to 50 × 100 ms for a frame whose byte 1 is 1, the image packet type that
        // Images.sonyFrame writes.
        for (int i = 0; i < 50 && (frame.length == 0 || frame[1] != 1); i++) {
            Thread.sleep(100);
            frame = net.getRawData();
        }
        assertEquals(1, frame[1]);
        assertEquals((byte) 0xFF, frame[0x88]);
        assertEquals((byte) 0xD8, frame[0x89]);
        // The JPEG size is 3 big-endian bytes at offset 12. For example, 00 12 34 gives 4660, so
        // the frame must be 0x88 + 4660 = 4796 bytes long, with the JPEG's FF D8 at 0x88.
        int size = (frame[12] & 0xFF) << 16 | (frame[13] & 0xFF) << 8 | (frame[14] & 0xFF);
        assertEquals(0x88 + size, frame.length);
        // The split frame must also decode as an active frame with a bitmap.
        LiveViewFrame decoded = new HeaderPreviewSource(new PtpManager(RuntimeEnvironment.getApplication(), null, null)).decode(frame, false, false);
        assertTrue(decoded.isActive());
        assertNotNull(decoded.getBitmap());
        net.stopLiveView();
    }

    @Test
    public void aPictureCutShortFailsItsDownload() throws Exception {
        NetConnection net = new NetConnection(new PtpManager(RuntimeEnvironment.getApplication(), null, null));
        assertTrue(net.connectCamera(registry, null, null));
        int handle = net.getObjectHandles().get(0);
        // Set after connecting, so the handle list above is read in full; per the test's name, the
        // picture is then sent cut short.
        camera.pictureCut = 100;
        try {
            net.downloadObject(handle, File.createTempFile("DSC", ".JPG"), null, null);
            fail();
        } catch (DataException expected) {
        }
    }

    @Test
    public void anOldRemoteApiVersionIsRefused() {
        camera.appVersion = "1.0.3";
        assertFalse(new NetConnection(new PtpManager(RuntimeEnvironment.getApplication(), null, null)).connectCamera(registry, null, null));
        // getMethodTypes was never called, so the version check refuses the camera before the
        // methods are looked up.
        assertFalse(camera.calls.contains("getMethodTypes"));
    }
}
