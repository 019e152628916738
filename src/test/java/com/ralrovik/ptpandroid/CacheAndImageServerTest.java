/*
 * Tests PtpManager's object cache and PtpImageServer's HTTP answers. The camera session is
 * replaced by ObjectFixture's in-memory proxy, and requests go over loopback. Each test builds a
 * manager with null listeners and attaches the fixture before asking for any object. It then
 * queries the manager directly or fetches /<handle> URLs from a server bound to port 0, so the
 * system picks a free port, read back with getListeningPort. await polls a condition while idling
 * the main looper, so work posted there can run.
 */
package com.ralrovik.ptpandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The object cache and the image server's answers, with a session holding the objects in memory. */
@RunWith(RobolectricTestRunner.class)
public class CacheAndImageServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Waits up to 20 s of real time, idling the main looper every 10 ms. The final assert turns a
     * timeout into a test failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A blank 16×12 bitmap compressed at quality 90 gives a small JPEG that decodes, used as the
     * thumbnail.
     */
    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * openConnection does not send anything; the request goes out when the code or the input
     * stream is first read.
     */
    private static HttpURLConnection get(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /** An object listed that the camera cannot read is refused. */
    @Test
    public void imageServerRefusesAnObjectTheCameraCannotRead() throws Exception {
        ObjectFixture camera = new ObjectFixture();
        PtpManager manager = new PtpManager(app, null, null);
        camera.attach(manager);
        // The manager learns of object 8, but the fixture holds no bytes for it, so any read of
        // handle 8 there throws DataException.
        manager.onObjectInfoFetched(8, new ObjectFixture.Info("DSC_0008.JPG", 10));
        PtpImageServer server = new PtpImageServer(app, manager, "127.0.0.1", 0);
        server.start();
        try {
            assertEquals(403, get("http://127.0.0.1:" + server.getListeningPort() + "/8").getResponseCode());
        } finally {
            // Stopped in finally, so a failing assert still frees the port.
            server.stop();
        }
    }

    /** Range requests served at the same time each answer their own bytes. */
    @Test
    public void concurrentRangeRequestsGetTheirOwnBytes() throws Exception {
        ObjectFixture camera = new ObjectFixture();
        byte[] data = new byte[128];
        // Each byte equals its index (0 to 127), so a range holding another request's bytes cannot
        // match its slice.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        camera.add(5, "IMG_0005.JPG", data, jpeg());
        PtpManager manager = new PtpManager(app, null, null);
        camera.attach(manager);
        manager.onObjectInfoFetched(5, camera.infos.get(5));
        PtpImageServer server = new PtpImageServer(app, manager, "127.0.0.1", 0);
        server.start();
        // the object reads queue behind this one until every request is in
        CountDownLatch held = new CountDownLatch(1);
        // A 1-byte read whose callback blocks on the latch until countDown, so the eight client
        // requests arrive while it holds.
        manager.requestPartialBytes(5, 0, 1, bytes -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
        });
        ExecutorService clients = Executors.newFixedThreadPool(8);
        List<Future<byte[]>> answers = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Request i asks for bytes 16i to 16i + 15 inclusive; for i = 2 that is "bytes=32-47".
            String range = "bytes=" + 16 * i + "-" + (16 * i + 15);
            answers.add(clients.submit(() -> {
                HttpURLConnection c = get("http://127.0.0.1:" + server.getListeningPort() + "/5");
                c.setRequestProperty("Range", range);
                try (InputStream in = c.getInputStream()) {
                    return in.readAllBytes();
                }
            }));
        }
        // Half a second of real time for all eight requests to reach the server before the held
        // read is let go.
        Thread.sleep(500);
        held.countDown();
        try {
            for (int i = 0; i < 8; i++) {
                // Each answer must equal its own 16-byte slice, and each future gets 20 s.
                assertArrayEquals(Arrays.copyOfRange(data, 16 * i, 16 * i + 16), answers.get(i).get(20, TimeUnit.SECONDS));
            }
        } finally {
            clients.shutdownNow();
            server.stop();
        }
    }

    /** A download that the disk cannot take (it is full) is reported as failed. */
    @Test
    public void downloadOntoAFullDiskFails() throws Exception {
        ObjectFixture camera = new ObjectFixture();
        camera.add(5, "IMG_0005.JPG", new byte[100], jpeg());
        PtpManager manager = new PtpManager(app, null, null);
        camera.attach(manager);
        List<Boolean> done = new ArrayList<>();
        // On Linux, writes to /dev/full fail with no space left, so the write into the target file
        // cannot succeed. The callback gets the handle and whether it worked.
        manager.requestDownload(5, new File("/dev/full"), null, (handle, ok) -> done.add(ok));
        await(() -> !done.isEmpty());
        assertFalse(done.get(0));
    }

    /** A version 7 database, from before the thumbs and exifdata tables, is upgraded and used. */
    @Test
    public void cacheOfAnOldVersionIsUpgraded() {
        // Creates an empty database file with user_version 7 and no tables, which ObjectCache must
        // then open and upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("CCC.db"), null);
        old.setVersion(7);
        old.close();
        ObjectCache cache = new ObjectCache(app);
        cache.setDeviceId("");
        cache.saveFilename(3, "IMG_0003.JPG");
        // A save and read-back after the upgrade shows that the upgraded tables work.
        assertEquals("IMG_0003.JPG", cache.getFilename(3));
        cache.close();
    }

    @Test
    public void cacheIsKeptAcrossARestart() throws Exception {
        ObjectFixture camera = new ObjectFixture();
        camera.add(5, "IMG_0005.JPG", new byte[100], jpeg());
        List<Integer> added = new ArrayList<>();
        // A dynamic proxy records the handle passed to onObjectAdded and returns null from every
        // call.
        SessionListener events = (SessionListener) Proxy.newProxyInstance(SessionListener.class.getClassLoader(),
                new Class<?>[]{SessionListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onObjectAdded")) added.add((Integer) a[0]);
                    return null;
                });
        PtpManager first = new PtpManager(app, events, null);
        camera.attach(first);
        // Fetches the info and thumbnail through the fixture, which fills the cache, then reports
        // the object as added.
        first.requestObjectInfoThenAdd(5);
        await(() -> added.contains(5));
        assertNotNull(first.getBitmapFromCache(5));

        // after a restart the camera lists the object but answers no info or thumbnail for it
        ObjectFixture again = new ObjectFixture();
        // Only the bytes map is filled, so getObjectInfo and readThumbnail answer null. The name
        // and bitmap must come from the cache that the first manager saved in the same
        // application's database.
        again.data.put(5, new byte[100]);
        PtpManager second = new PtpManager(app, null, null);
        again.attach(second);
        second.loadObjects("");
        await(() -> second.getObjectInfo(5) != null);
        assertEquals("IMG_0005.JPG", second.getObjectInfo(5).getFileName());
        assertNotNull(second.getBitmapFromCache(5));
    }
}
