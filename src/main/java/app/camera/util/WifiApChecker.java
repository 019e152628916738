package app.camera.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Whether the phone's own hotspot is on (WifiManager.isWifiApEnabled, looked up by reflection),
 * the phone's address on the camera network, and the camera host setting.
 */
public class WifiApChecker {
    private static Method isWifiApEnabled;
    private final Context context;

    public WifiApChecker(Context context) {
        this.context = context;
    }

    public static boolean isSupported() {
        for (Method method : WifiManager.class.getDeclaredMethods()) {
            if (method.getName().equals("isWifiApEnabled")) {
                isWifiApEnabled = method;
            }
        }
        return isWifiApEnabled != null;
    }

    public boolean isApEnabled() {
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager == null) {
                return false;
            }
            return (Boolean) isWifiApEnabled.invoke(manager);
        } catch (Exception e) {
            Log.v("Error", e.toString(), e);
            return false;
        }
    }

    /**
     * The camera host setting ("camera_host", default preferences) where set, else the given address.
     * A ":port" after the host is not part of it.
     */
    public static String cameraHost(Context context, String address) {
        String host = PreferenceManager.getDefaultSharedPreferences(context).getString("camera_host", "");
        return host.isEmpty() ? address : host.split(":")[0];
    }

    /**
     * The phone's IPv4 address on Wi-Fi, or its hotspot address while the hotspot is on.
     */
    public static String getHostAddress(Context context) {
        if (isSupported() && new WifiApChecker(context).isApEnabled()) {
            return cameraHost(context, "192.168.43.1");
        }
        int ipAddress = readIpAddress((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                ipAddress & 0xff,
                (ipAddress >> 8) & 0xff,
                (ipAddress >> 16) & 0xff,
                (ipAddress >> 24) & 0xff);
    }

    private static int readIpAddress(final WifiManager wifiManager) {
        AsyncTask<WifiManager, Void, Integer> task = new AsyncTask<WifiManager, Void, Integer>() {
            @Override
            protected Integer doInBackground(WifiManager... managers) {
                return managers[0].getConnectionInfo().getIpAddress();
            }
        };
        try {
            return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, wifiManager).get();
        } catch (InterruptedException | ExecutionException ignored) {
            return 0;
        }
    }
}
