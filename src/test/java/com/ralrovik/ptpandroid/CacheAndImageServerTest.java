package com.ralrovik.ptpandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The object cache and the image server's answers, with a session holding the objects in memory. */
@RunWith(RobolectricTestRunner.class)
public class CacheAndImageServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static HttpURLConnection get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void imageServerAnswersWholeAndRangeRequests() throws Exception {
        byte[] bytes = new byte[1000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        ObjectFixture camera = new ObjectFixture();
        camera.add(7, "DSC_0007.JPG", bytes, null);
        PtpManager manager = new PtpManager(app, null, null);
        camera.attach(manager);
        manager.onObjectInfoFetched(7, camera.infos.get(7));
        manager.onObjectInfoFetched(8, new ObjectFixture.Info("DSC_0008.JPG", 10));
        PtpImageServer server = new PtpImageServer(app, manager, "127.0.0.1", 0);
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getListeningPort() + "/DSC_0007.JPG?handle=7";
            HttpURLConnection whole = get(url, null);
            assertEquals(206, whole.getResponseCode());
            assertEquals("bytes 0-999/1000", whole.getHeaderField("Content-Range"));
            assertArrayEquals(bytes, body(whole));

            HttpURLConnection part = get(url, "bytes=100-199");
            assertEquals(206, part.getResponseCode());
            assertEquals("bytes 100-199/1000", part.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), body(part));

            assertEquals(416, get(url, "bytes=1000-").getResponseCode());
            // listed, but the camera cannot read it
            assertEquals(403, get("http://127.0.0.1:" + server.getListeningPort() + "/8", null).getResponseCode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void cacheIsKeptAcrossARestart() throws Exception {
        ObjectFixture camera = new ObjectFixture();
        camera.add(5, "IMG_0005.JPG", new byte[100], jpeg());
        List<Integer> added = new ArrayList<>();
        SessionListener events = (SessionListener) Proxy.newProxyInstance(SessionListener.class.getClassLoader(),
                new Class<?>[]{SessionListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onObjectAdded")) added.add((Integer) a[0]);
                    return null;
                });
        PtpManager first = new PtpManager(app, events, null);
        camera.attach(first);
        first.requestObjectInfoThenAdd(5);
        await(() -> added.contains(5));
        assertNotNull(first.getBitmapFromCache(5));

        // after a restart the camera lists the object but answers no info or thumbnail for it
        ObjectFixture again = new ObjectFixture();
        again.data.put(5, new byte[100]);
        PtpManager second = new PtpManager(app, null, null);
        again.attach(second);
        second.loadObjects("");
        await(() -> second.getObjectInfo(5) != null);
        assertEquals("IMG_0005.JPG", second.getObjectInfo(5).getFileName());
        assertNotNull(second.getBitmapFromCache(5));
    }
}
