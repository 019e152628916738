/*
 * Tests PtpManager's jobs, driven from MainActivity, against a camera that StandInCamera starts
 * over PTP/IP or attaches as USB, plus two parser tests that feed hand-built bytes to TiffReader
 * and PtpPacket. Most tests go through connect: it starts the camera, sets the host preference,
 * builds the activity and waits until the status line names the camera. The jobs then run on
 * background threads, so each check polls with await while it advances the main looper. tearDown
 * stops the camera after each test.
 */
package app.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.exif.tiff.PtpPacket;
import app.exif.tiff.TiffReader;

import com.ralrovik.ptpandroid.ConnectCallback;
import com.ralrovik.ptpandroid.PtpDeviceInfo;
import com.ralrovik.ptpandroid.PtpManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.camera.PtpCamera;
import standin.camera.StandInCamera;

/** The PTP jobs through MainActivity and PtpManager against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PtpTest {

    @After
    public void tearDown() {
        StandInCamera.stop();
    }

    /**
     * At most 200 rounds, each a 25 ms sleep plus 25 ms of looper time, so about 5 s of each; then
     * asserts the condition.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * With cameraHost false the preference is left alone, for tests that attach over USB or call
     * connectNetwork themselves.
     */
    private static MainActivity startApp(boolean cameraHost) {
        if (cameraHost) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("camera_host", "127.0.0.1").commit();
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MainActivity connect(String model) throws InterruptedException {
        PtpCamera camera = StandInCamera.startPtpIp(model);
        MainActivity activity = startApp(true);
        TextView status = activity.findViewById(R.id.tv_status);
        // Manufacturer and model joined by a space on the status line is taken as the sign that
        // the connection is made.
        await(() -> status.getText().toString().equals(camera.manufacturer + " " + camera.model));
        return activity;
    }

    @Test
    public void connectsOverPtpIp() throws InterruptedException {
        MainActivity activity = connect("nikon");
        assertTrue(activity.getPtpManager().isConnected());
        assertTrue(StandInCamera.camera().isSessionOpen());
    }

    @Test
    public void connectsOverUsb() throws InterruptedException {
        StandInCamera.attachUsb(RuntimeEnvironment.getApplication(), "canon");
        MainActivity activity = startApp(false);
        TextView status = activity.findViewById(R.id.tv_status);
        await(() -> status.getText().toString().equals("Canon Inc. Canon EOS 80D"));
        assertTrue(activity.getPtpManager().isConnected());
    }

    @Test
    public void evfSessionIsChosenByModel() throws InterruptedException {
        // The three arrays are indexed together: for each model, the operation expected in the
        // camera's log and the value it last set on property 0xD1B0.
        String[] models = {"canon5d3", "canonm50", "canon80d"};
        String[] ops = {"0x1016", "0x1016", "0x9110"};
        int[] outputs = {2, 8, 2};
        for (int i = 0; i < models.length; i++) {
            // Each round calls connect again with the next model, without stopping the previous
            // round's camera first.
            PtpManager manager = connect(models[i]).getPtpManager();
            PtpCamera camera = StandInCamera.camera();
            manager.startLiveView(null);
            await(camera::isLiveView);
            assertTrue(models[i], camera.opsRun().contains(ops[i]));
            assertEquals(models[i], 0xD1B0, camera.lastPropSet());
            assertEquals(models[i], outputs[i], camera.lastPropValue());
        }
    }

    @Test
    public void setPropertyIsReadBack() throws InterruptedException {
        PtpManager manager = connect("nikon").getPtpManager();
        // The descriptor request is asynchronous; the wait covers the reply that sets the value to
        // 560 and fills the allowed values.
        manager.requestPropDescriptor((short) 0x5007, null);
        await(() -> manager.getPropertyValue((short) 0x5007) == 560);
        assertTrue(manager.getAllowedValues((short) 0x5007).contains(400));
        List<Short> replies = new ArrayList<>();
        // replies::add collects the response code that the listener gets, and the value is then
        // checked both through the manager and on the camera.
        manager.widgetSetChoice((short) 0x5007, 400, replies::add);
        await(() -> manager.getPropertyValue((short) 0x5007) == 400);
        assertEquals(Short.valueOf((short) 0x2001), replies.get(0));
        assertEquals(400, StandInCamera.camera().propValue(0x5007));
    }

    /** An INT64 property (data type 7) whose current value is -2 reads back as -2. */
    @Test
    public void int64PropertyValueReadsItsLowFourBytes() {
        // The 22 bytes hold data type 7 at offset 2, and the value at offsets 13 to 20,
        // little-endian. FE followed by seven FF bytes is -2 as eight bytes, and the low four
        // bytes, FE FF FF FF, are -2 as an int as well.
        byte[] desc = new byte[22];
        desc[2] = 7;
        desc[4] = 1;
        Arrays.fill(desc, 13, 21, (byte) 0xFF);
        desc[13] = (byte) 0xFE;
        assertEquals(-2, new TiffReader(desc).readCurrentValue());
    }

    /** A string that runs unterminated to the end of an odd-length packet. */
    @Test
    public void stringEndingAnOddLengthPacketIsRead() {
        assertEquals("A", new PtpPacket(new byte[]{'A', 0, 'B'}, false).getString(0));
    }

    @Test
    public void cameraEventIsDelivered() throws InterruptedException {
        PtpManager manager = connect("canon").getPtpManager();
        // The first wait sees the starting value 0; after that, a dial turned on the camera has to
        // reach the manager as an event, without the test asking for it.
        await(() -> manager.getPropertyValue((short) 0xD104) == 0);
        StandInCamera.camera().turnDial(0xD104, 0x08);
        await(() -> manager.getPropertyValue((short) 0xD104) == 0x08);
    }

    @Test
    public void liveViewFrameIsShown() throws InterruptedException {
        MainActivity activity = connect("nikon");
        activity.getPtpManager().startLiveView(null);
        ImageView liveView = activity.findViewById(R.id.iv_liveview);
        await(() -> liveView.getDrawable() instanceof BitmapDrawable);
        assertEquals(320, ((BitmapDrawable) liveView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void canonFrameWithItsImageAfterOtherBlocksIsShown() throws InterruptedException {
        MainActivity activity = connect("canon");
        // a small block, then one of 10000 bytes: the image is found by scanning the data
        StandInCamera.camera().canonBlocksBefore = ByteBuffer.allocate(16 + 10008).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(16).putInt(11).putLong(0).putInt(10008).putInt(12).array();
        activity.getPtpManager().startLiveView(null);
        ImageView liveView = activity.findViewById(R.id.iv_liveview);
        await(() -> liveView.getDrawable() instanceof BitmapDrawable);
        assertEquals(320, ((BitmapDrawable) liveView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void objectInfoGivesTheParentAndStorage() throws InterruptedException {
        PtpManager manager = connect("nikon").getPtpManager();
        // The first object the camera lists; its info arrives asynchronously, so the test waits
        // for it.
        int handle = StandInCamera.camera().objectHandles().get(0);
        await(() -> manager.getObjectInfo(handle) != null);
        assertEquals(0, manager.getObjectInfo(handle).getParentHandle());
        assertEquals(0x00010001, manager.getObjectInfo(handle).getStorageId());
    }

    /** Records what a connection attempt reports. */
    private static class Recorder implements ConnectCallback {
        final List<String> calls = new ArrayList<>();
        public void start() { calls.add("start"); }
        public void stop() { calls.add("stop"); }
        public void onMessage(String m) { calls.add("message:" + m); }
        public void onError(String m) { calls.add("error:" + m); }
        public void onWarning(String m) { calls.add("warning:" + m); }
        public void onEvent(PtpDeviceInfo info) { calls.add("event"); }
    }

    @Test
    public void refusedConnectionsAreReported() throws Exception {
        PtpManager manager = startApp(false).getPtpManager();
        Recorder nobody = new Recorder();
        // No camera is listening yet, so this attempt fails; the test waits for its message
        // callback.
        manager.connectNetwork(InetAddress.getByName("127.0.0.1"), nobody);
        await(() -> nobody.calls.contains("message:"));

        // The second attempt goes to a camera started with the extra flag true. The test waits for
        // the callback's stop, after which the manager must not be connected.
        StandInCamera.startPtpIp("nikon", true);
        Recorder refused = new Recorder();
        manager.connectNetwork(InetAddress.getByName("127.0.0.1"), refused);
        await(() -> refused.calls.contains("stop"));
        assertFalse(manager.isConnected());
    }

    @Test
    public void badResponseCodeReachesTheListener() throws InterruptedException {
        PtpManager manager = connect("nikon").getPtpManager();
        List<Short> replies = new ArrayList<>();
        // The camera does not take 123: the listener gets 0x201C, and the camera keeps 560.
        manager.widgetSetChoice((short) 0x5007, 123, replies::add);
        await(() -> !replies.isEmpty());
        assertEquals(Short.valueOf((short) 0x201C), replies.get(0));
        assertEquals(560, StandInCamera.camera().propValue(0x5007));
    }
}
