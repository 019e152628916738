/*
 * Drives the app's camera search end to end under Robolectric. Each test stores a camera host in
 * the default shared preferences, builds and resumes MainActivity, then watches what reaches a
 * local endpoint or the shadowed Wi-Fi and connectivity services. The SSDP test runs a JSON-RPC
 * camera on a free port and polls its call log. The PTP/IP test listens on port 15740 and waits
 * for a probe. The two Wi-Fi tests plant one scan result, broadcast that results are ready and
 * check the join, with location permission granted before each test and the activity torn down
 * after it.
 */
package app.camera.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.camera.core.MainActivity;
import app.camera.core.R;
import standin.rpc.RpcCamera;

/**
 * MainActivity's search for the camera (CameraSearch as the program starts it), with the camera
 * host set to 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSearchTest {
    /**
     * Robolectric's application; the tests read preferences and system services from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until startApp runs, so close must check it.
     */
    private ActivityController<MainActivity> activity;

    @Before
    public void grantLocation() {
        // Android returns Wi-Fi scan results only with location permission, so it is granted
        // before any activity starts searching.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void close() {
        if (activity != null) {
            // Takes the activity through pause, stop and destroy so each test begins with a fresh
            // activity.
            activity.pause().stop().destroy();
        }
    }

    private void startApp(String cameraHost) {
        // commit writes synchronously, so the host is stored before setup creates the activity
        // that reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("camera_host", cameraHost).commit();
        // setup runs create, start and resume and makes the activity visible, which starts the
        // search.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds: each advances the main looper's clock by 100 ms, running posted work,
        // then sleeps 50 ms of real time so background threads progress, about 15 s of wall time
        // at most.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void ssdpFindsTheJsonRpcCameraAndConnects() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free UDP port; the socket closes at once so the
        // camera can bind that port.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        RpcCamera camera = new RpcCamera(port);
        camera.start();
        try {
            // Host and port go together as host:port.
            startApp("127.0.0.1:" + port);
            // the connect sequence: record mode on, then the camera's state read again
            await(() -> camera.calls.contains("startRecMode")
                    && camera.calls.lastIndexOf("getEvent") > camera.calls.indexOf("startRecMode"));
            // The first recorded call must be getApplicationInfo, so the app asked the camera
            // about itself before anything else.
            assertEquals("getApplicationInfo", camera.calls.get(0));
        } finally {
            // In finally so the camera's socket is released even when await fails.
            camera.stop();
        }
    }

    @Test
    public void fixedAddressProbeReachesThePtpIpPort() throws Exception {
        // 15740 is the PTP/IP port; a backlog of 1 suffices for the single probe expected.
        try (ServerSocket ptpIp = new ServerSocket(15740, 1, InetAddress.getLoopbackAddress())) {
            // accept throws SocketTimeoutException after 10 s instead of hanging when no probe
            // arrives.
            ptpIp.setSoTimeout(10000);
            // No port given, so the app must probe the fixed address on the PTP/IP port.
            startApp("127.0.0.1");
            try (Socket probe = ptpIp.accept()) {
                assertTrue(probe.getInetAddress().isLoopbackAddress());
            }
        }
    }

    @Test
    public void joinsTheCameraAccessPointWithTheTypedPassword() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // One WPA2-PSK access point, so joining it needs a password.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("EOS-R_0042", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -40, 2437)));
        startApp("127.0.0.1");
        // Lets start-up work run so the activity is listening before the scan-results broadcast is
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // The password dialog is the latest one shown; its SSID line is filled from the connect_to
        // string.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.connect_to, "EOS-R_0042"), ((TextView) dialog.findViewById(R.id.textSSID1)).getText().toString());
        ((EditText) dialog.findViewById(R.id.textPassword)).setText("secret12");
        dialog.findViewById(R.id.okButton).performClick();

        // The typed password is kept under pwd_ followed by the SSID.
        assertEquals("secret12", PreferenceManager.getDefaultSharedPreferences(app).getString("pwd_EOS-R_0042", null));
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        // WifiConfiguration holds SSID and preSharedKey as quoted strings, so the quotes belong to
        // the expected values.
        assertEquals("\"EOS-R_0042\"", joined.SSID);
        assertEquals("\"secret12\"", joined.preSharedKey);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one network callback means the app also requested the network through
        // ConnectivityManager.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    @Test
    public void joinsAnOpenCameraAccessPointAtOnce() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Capabilities of [ESS] alone carry no security flags, so the network is open.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Nikon_WU2_0042", "00:11:22:33:44:56", "[ESS]", -40, 2437)));
        startApp("127.0.0.1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // No dialog: an open network is joined without asking for a password.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("\"Nikon_WU2_0042\"", wifi.getConfiguredNetworks().get(0).SSID);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());

        // joined, and the phone reports Wi-Fi connected: the request stays, or the network goes
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
        // The same CONNECTED Wi-Fi info is sent twice, so a repeated broadcast must neither add
        // nor drop a network request.
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(connected);
        app.sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        // Still one callback after onAvailable and both broadcasts.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    }
}
