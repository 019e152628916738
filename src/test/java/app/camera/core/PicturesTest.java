/*
 * Follows a new picture from the camera to the phone: StandInCamera serves PTP/IP on loopback, and
 * MainActivity connects to it through the host preference. The activity then shows the picture's
 * thumbnail, downloads the file into the app's files directory, caches its EXIF data, and serves
 * it over HTTP at a URL opened when the thumbnail is tapped. The helpers poll the main looper
 * while the background threads work, and open plain HttpURLConnections to the image server.
 */
package app.camera.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.ralrovik.ptpandroid.ObjectCache;
import com.ralrovik.ptpandroid.PtpDownloadService;
import com.ralrovik.ptpandroid.PtpObjectInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import app.exif.ExifInfo;
import standin.camera.PtpCamera;
import standin.camera.StandInCamera;

/** The camera's pictures through MainActivity against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls for up to 20 s of wall-clock time. Each round sleeps 10 ms so the background threads
     * can work and advances the main looper 10 ms, then the test fails if the condition still does
     * not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * This only prepares the request: the connection opens when the caller reads the status or the
     * body, so the Range header set here goes out with it.
     */
    private static HttpURLConnection get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    /**
     * Reads the whole response and closes the stream; an error status makes getInputStream throw
     * an IOException.
     */
    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * A shot on the camera (a CR2): its thumbnail on the camera screen, downloaded with its EXIF
     * read, its image-server URL answering its bytes whole and in a range.
     */
    @Test
    public void newPictureIsShownDownloadedAndViewed() throws Exception {
        PtpCamera camera = StandInCamera.startPtpIp("canon");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        try {
            PreferenceManager.getDefaultSharedPreferences(app)
                    .edit().putString("camera_host", "127.0.0.1").commit();
            // the phone's Wi-Fi address, where the image server listens
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            MainActivity activity = controller.setup().get();
            await(() -> camera.isSessionOpen() && activity.getPtpManager().isConnected());
            // Runs an operation on the camera; its newest object handle afterwards is taken as the
            // new picture.
            camera.run(0x910F, new int[0], null);
            int handle = camera.objectHandles().get(camera.objectHandles().size() - 1);
            ImageView thumbnail = activity.findViewById(R.id.iv_thumbnail);
            await(() -> thumbnail.getDrawable() != null);
            PtpObjectInfo info = activity.getPtpManager().getObjectInfo(handle);
            // the download service is bound while the picture downloads
            await(() -> shadowOf(app).getUnboundServiceConnections().size() == 1);

            // The bytes the camera returns for the handle are what the downloaded file must equal.
            byte[] picture = camera.run(0x1009, new int[]{handle}, null).data;
            File file = new File(activity.getFilesDir(), info.getFileName());
            assertArrayEquals(picture, Files.readAllBytes(file.toPath()));
            // and is no longer open
            for (File fd : new File("/proc/self/fd").listFiles()) {
                // Canonical paths resolve each descriptor's link, so a descriptor still open on
                // the file would match the file's path.
                assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
            }
            // A fresh ObjectCache keyed by the camera's model reads the EXIF data stored for this
            // handle.
            ObjectCache cache = new ObjectCache(app);
            cache.setDeviceId(camera.model);
            ExifInfo exif = cache.getExifData(handle);
            cache.close();
            assertEquals(200, exif.isoSpeed);

            Intent bind = new Intent(app, PtpDownloadService.class).putExtra("MSG", new Messenger(new Handler(Looper.getMainLooper())));
            PtpDownloadService service = Robolectric.buildService(PtpDownloadService.class, bind).create().get();
            assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());

            thumbnail.performClick();
            // The tap starts an activity whose data is the picture's URL on port 8764, with the
            // handle as a query parameter.
            String url = shadowOf(activity).getNextStartedActivity().getDataString();
            assertEquals("http://127.0.0.1:8764/" + info.getFileName() + "?handle=" + handle, url);
            assertArrayEquals(picture, body(get(url, null)));
            // bytes=100-199 is inclusive at both ends, so it covers 100 bytes, the same as
            // copyOfRange(picture, 100, 200), whose end is exclusive.
            HttpURLConnection part = get(url, "bytes=100-199");
            assertEquals(206, part.getResponseCode());
            assertEquals("bytes 100-199/" + picture.length, part.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(picture, 100, 200), body(part));
            // A range that starts at picture.length lies past the last byte (index length - 1), so
            // the server answers 416.
            assertEquals(416, get(url, "bytes=" + picture.length + "-").getResponseCode());
        } finally {
            // Runs even after a failed assertion, so that the activity and the camera are stopped
            // before later tests.
            controller.pause().stop().destroy();
            StandInCamera.stop();
        }
    }
}
