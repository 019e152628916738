/*
 * Robolectric tests of MainActivity with the camera host preference set to the loopback address
 * and no camera answering there. One test checks the starting screen's status text and controls;
 * the other runs the screen through its whole lifecycle and checks that no thread dies afterwards
 * with an uncaught exception.
 */
package app.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheCameraScreen() {
        // commit() writes synchronously, so the host is stored before setup() creates the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("camera_host", "127.0.0.1").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.tv_status);
        assertEquals("No camera connected", status.getText().toString());
        assertNotNull(activity.findViewById(R.id.btn_capture));
        assertNotNull(activity.findViewById(R.id.wv_shutterspeed));
    }

    @Test
    public void leavingTheScreenWithNoCameraEndsNoThread() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("camera_host", "127.0.0.1").commit();
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A thread with no handler of its own reports here, so a crash in a background connection
        // thread becomes an entry in the list instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // no camera answers the search's fixed-address probe
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Twenty rounds give the main looper 2 s of Robolectric time and the background
            // threads about 400 ms of real time before the screen is torn down.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            controller.pause().stop().destroy();
            // After teardown, waits up to twenty more rounds, and stops early once any exception
            // is caught.
            for (int i = 0; i < 20 && uncaught.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            assertEquals(List.of(), uncaught);
        } finally {
            // Restores the earlier handler so that later tests in the same JVM do not report here.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
