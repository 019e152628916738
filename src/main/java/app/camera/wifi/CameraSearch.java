/*
 * Finds a camera over Wi-Fi and hands its address to a CameraHost, which does the connecting. A
 * search cycle first tries one or two fixed addresses through the host, then falls back to
 * discovery: an mDNS browse and an SSDP search run on two threads that meet on the static
 * searchLock. Whichever thread sees a device first sets deviceFound under that lock and reports
 * it. When the joined network is not a camera's, Wi-Fi scans look for camera network names and
 * join one, asking for a password when it is secured. Broadcast receivers rebind the process and
 * restart the cycle on network changes, while start, pauseSearch and stopSearch move the started
 * and stopped flags that every completion path checks.
 */
package app.camera.wifi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.camera.core.R;
import app.camera.util.CameraVendor;
import app.camera.util.WifiApChecker;
import app.resources.ObjectChecks;
import app.camera.model.ServiceRegistry;

import com.ralrovik.ptpandroid.PtpDeviceInfo;
import com.ralrovik.ptpandroid.ConnectCallback;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Also serves as the ConnectCallback for the second fixed-address attempt, so that attempt's
 * messages drive the cycle onward; event, error and warning callbacks are passed to the listener
 * set by setListener.
 */
public class CameraSearch implements ConnectCallback {
    /**
     * Static, so every instance shares it. It guards deviceFound across the mDNS and SSDP threads
     * and is the monitor the mDNS thread waits on.
     */
    private static final Object searchLock = new Object();
    private final String tag = CameraSearch.class.getSimpleName();
    private WifiManager wifiManager;
    /**
     * Set by pauseSearch so the completion paths call stopSearch instead of restarting; start
     * clears it to resume.
     */
    private boolean stopped;
    private boolean ready;
    /**
     * True from start until stopSearch. While it is false, the receivers, callbacks and
     * isNonCameraNetwork do nothing.
     */
    private boolean started;
    /**
     * Makes the location dialog appear once per instance; later starts go by locationGranted
     * instead.
     */
    private boolean permissionAsked;
    private boolean locationGranted;
    private boolean stateReceiverRegistered;
    private boolean scanReceiverRegistered;
    /**
     * Set when a scan has actually started and cleared when its results arrive, so at most one
     * scan is pending.
     */
    private boolean scanStarted;
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver scanReceiver;
    private Handler handler;
    private CameraHost host;
    /**
     * Holds the SSID without quotes, the hotspot label, or an empty value when there is no Wi-Fi.
     * Scan results are compared with it so the joined network is skipped.
     */
    private String currentSsid;
    /**
     * Volatile because both search threads and the main thread read it. Writes that report a
     * device happen under searchLock, so only one device is reported per cycle.
     */
    private volatile boolean deviceFound;
    private ConnectCallback listener;
    private WifiManager.MulticastLock multicastLock;
    private ServiceListener jmdnsListener;
    /**
     * Tells the completion paths to start a fresh cycle instead of idling; requestRestart also
     * sets it.
     */
    private boolean searchTimedOut;
    /**
     * Set on each receiver registration, so the first network-state or connectivity event after it
     * skips logging and the restart.
     */
    private boolean ignoreNextEvent;
    private Thread jmdnsThread;
    private Thread ssdpThread;
    /**
     * Set when the SSDP thread or the failed-address fallback ends. The mDNS thread waits on it,
     * and the state receiver uses it to choose between a new cycle and an interrupt.
     */
    private volatile boolean searchFinished;
    private boolean initialized = false;
    /**
     * The one outstanding network request; each new request unregisters the previous one first.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * The local interface address from the host; both discovery threads bind to it.
     */
    private InetAddress localAddress = null;

    /**
     * Maps the connection's networkId to a configured entry and returns that entry's SSID, still
     * quoted as the system stores it. An entry with the matching id but named <unknown ssid> is
     * skipped and the search goes on, so null means no usable name was found.
     */
    private String findConfiguredSsid(WifiManager mWifiManager, WifiInfo mWifiInfo) {
        List<WifiConfiguration> confs = mWifiManager.getConfiguredNetworks();
        for (int i = 0; i < confs.size(); i++) {
            WifiConfiguration conf = confs.get(i);
            if (conf.networkId == mWifiInfo.getNetworkId()) {
                if ("<unknown ssid>".equals(conf.SSID)) {
                    continue;
                }
                return conf.SSID;
            }
        }
        return null;
    }

    /**
     * Posts one scan after timeout ms, but only when location is granted or the API is below M,
     * and only when the current network is not a camera's. The guard and the network check are
     * repeated inside the delayed task, because scan results or a new connection can arrive in
     * between. The scan receiver is registered here, once.
     */
    private void scheduleWifiScan(int timeout) {
        if (scanStarted) {
            return;
        }
        if ((locationGranted) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            ObjectChecks.requireValid("startWifiScanIfRequired " + timeout);
            if (isNonCameraNetwork(currentSsid)) {
                handler.postDelayed(() -> {
                            if (scanStarted) {
                                return;
                            }
                            if (isNonCameraNetwork(currentSsid)) {
                                if (!scanReceiverRegistered) {
                                    scanReceiverRegistered = true;
                                    host.getActivity().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                                }
                                // If startScan throws, scanStarted stays false, so a later call
                                // may try again.
                                try {
                                    wifiManager.startScan();
                                    scanStarted = true;
                                } catch (Exception e) {
                                }
                            }
                        }
                        , timeout);
            }
        }
    }

    /**
     * Routes this process's traffic through the given network. Returns false before API 24 or when
     * the call throws.
     */
    private boolean bindToNetwork(Network network) {
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ConnectivityManager manager = (ConnectivityManager) host.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                result = manager.bindProcessToNetwork(network);
            }
        } catch (Exception ex) {
        }
        return result;
    }

    // true while the search runs and the given network does not belong to a camera
    private boolean isNonCameraNetwork(String SSID) {
        // An empty name counts as non-camera, so the scan logic still runs after Wi-Fi is lost.
        // For example, while started, HomeNet gives true and DIRECT-xy gives false; before start,
        // or with null, the result is false.
        return (started) && (SSID != null) && !(SSID.startsWith("Nikon")) && !(SSID.startsWith("EOS")) && !(SSID.contains("Canon")) && !(SSID.startsWith("DIRECT-")) && !SSID.startsWith("Z_") && !SSID.startsWith("D500_") && !SSID.startsWith("D750_") && !SSID.startsWith("D7500_") && !SSID.startsWith("D5600_") && !SSID.startsWith("D850_");
    }

    /**
     * Strips the quotes the system adds, so "CAM_1" with its quotes becomes CAM_1, then decides on
     * the UI thread which network to show. A running hotspot replaces the name with the hotspot
     * label. An empty or unknown name with no hotspot shows the no-Wi-Fi message instead.
     */
    private void updateCurrentNetwork(String SSID) {
        if (SSID == null) {
            return;
        }
        final String s = SSID.replaceAll("\"", "");

        ObjectChecks.requireValid("updatecurrentnetwork: " + s);
        // Runs on the UI thread because it updates the host's message, so currentSsid changes only
        // after this method returns.
        host.getActivity().runOnUiThread(() -> {
            boolean isHotspot = false;
            WifiApChecker checker = new WifiApChecker(host.getActivity());
            if ((WifiApChecker.isSupported()) && (checker.isApEnabled())) {
                isHotspot = true;
            }

            if (wifiManager.isWifiEnabled()) {
                currentSsid = s;
                host.logEventDetail("Connect", "Network", currentSsid);
                if ((currentSsid == null) || (currentSsid.length() == 0) || (currentSsid.equals("<unknown ssid>"))) {
                    if (isHotspot) {
                        currentSsid = host.getActivity().getString(R.string.mobile_hotspot);
                        host.showMessage(R.string.searching, currentSsid);
                        return;
                    }
                } else {
                    if (isHotspot) {
                        currentSsid = host.getActivity().getString(R.string.mobile_hotspot);
                    }
                    host.showMessage(R.string.searching, currentSsid);
                    return;
                }
            } else if (isHotspot) {
                currentSsid = host.getActivity().getString(R.string.mobile_hotspot);
                host.showMessage(R.string.searching, currentSsid);
                return;
            }
            // Reached when Wi-Fi is off with no hotspot, or when the SSID is empty with no
            // hotspot. currentSsid becomes "", which isNonCameraNetwork still treats as a non-camera
            // network.
            currentSsid = "";
            host.showMessage(0, host.getActivity().getString(R.string.no_wifi));
        });
    }

    /**
     * Works only from API 28 and only while the device is not itself a hotspot. It binds the
     * process to each network that is Wi-Fi and neither cellular nor Ethernet. A process has one
     * binding at a time, so with several such networks the last successful bind wins.
     */
    private void bindWifiNetworks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean isHotspot = false;
            if ((WifiApChecker.isSupported()) && (new WifiApChecker(this.host.getActivity()).isApEnabled())) {
                isHotspot = true;
            }
            if (!isHotspot) {
                ConnectivityManager manager = (ConnectivityManager) host.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] nwArray = manager.getAllNetworks();
                for (Network nw : nwArray) {
                    try {
                        NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(nw);
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            bindToNetwork(nw);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Undoes the process binding so the next bindWifiNetworks starts from default routing; any
     * exception is ignored.
     */
    private void unbindNetwork() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ConnectivityManager manager = (ConnectivityManager) host.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                // From Android 10 the callback is the camera network's request, which must stay.
                if (networkCallback != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    manager.unregisterNetworkCallback(networkCallback);
                    networkCallback = null;
                }
                // Binding to null restores default routing. Before Android 10 the callback is
                // removed first so it cannot rebind afterward.
                manager.bindProcessToNetwork(null);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Runs once per instance, so later starts keep the receivers, listener and flags built here.
     * host must already be set, because the scan receiver reads its preferences from the host's
     * activity when it is created.
     */
    private void init() {
        if (initialized) {
            return;
        }
        ready = false;
        currentSsid = "";
        handler = new Handler(Looper.getMainLooper());
        started = false;
        stateReceiverRegistered = false;
        scanReceiverRegistered = false;
        permissionAsked = false;
        locationGranted = false;

        // Reacts to network changes. It records the new SSID, then, unless the search is paused,
        // rebinds the process, schedules a scan and moves the search on.
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if ((info != null) && (info.isConnected()) && (info.getType() == ConnectivityManager.TYPE_WIFI)) {
                        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        // The name comes from the configured list, not from the connection itself;
                        // with no match the event is dropped.
                        String newSsid = findConfiguredSsid(wifiManager, wifiInfo);
                        if (newSsid == null) {
                            return;
                        }
                        updateCurrentNetwork(newSsid);
                        if (ignoreNextEvent) {
                            ignoreNextEvent = false;
                            return;
                        }
                        host.logEventDetail("Connect", "Network changed", newSsid);
                    } else {
                        // Not connected over Wi-Fi: the shown network is cleared and nothing more
                        // happens, so a disconnect never restarts the search.
                        updateCurrentNetwork("");
                        return;
                    }
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // Unlike the branch above, the SSID comes from the connection info and is
                    // recorded even when the event is not about a Wi-Fi connection.
                    updateCurrentNetwork(wifiInfo.getSSID());
                    if (ignoreNextEvent) {
                        ignoreNextEvent = false;
                        return;
                    }
                    if ((info == null) || (!info.isConnected()) || (info.getType() != ConnectivityManager.TYPE_WIFI)) {
                        return;
                    }
                    host.logEvent("Connect", "Network changed");
                } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    updateCurrentNetwork(info.getSSID());
                }  else {
                    return;
                }

                // A paused search is left to its threads' completion path, which tears it down.
                if (stopped) {
                    return;
                }
                unbindNetwork();
                bindWifiNetworks();
                scheduleWifiScan(100);
                Log.d(tag, "restart");
                // If the last cycle finished without a device, a new one starts now. Otherwise the
                // running threads are interrupted so they finish and begin a new cycle.
                if ((searchFinished) && !deviceFound) {
                    searchForNikonAndCanon();
                } else {
                    requestRestart();
                }
            }
        };

        // Handles scan results. It joins the first camera-named network that is not the current
        // one; if none matches, it scans again in 5000 ms.
        scanReceiver = new BroadcastReceiver() {
            // Read when init builds this receiver, so the host's activity must exist by then.
            // Saved passwords are kept here under pwd_ followed by the SSID.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.getActivity());
            // Keeps a second password dialog from opening while one is up; only the dialog's
            // buttons clear it.
            boolean dialogShowing;

            // A secured network, one whose capabilities name WEP or WPA, gets a password dialog
            // prefilled with the saved password. Any other network is joined at once with an empty
            // password. Nothing happens once the activity is gone or finishing.
            private void handleNetwork(final String ssid, final String capabilities) {
                if (host.getActivity() == null) {
                    return;
                }
                if (host.getActivity().isFinishing()) {
                    return;
                }
                if (capabilities == null) {
                    return;
                }
                if ((capabilities.toUpperCase(Locale.ENGLISH).contains("WEP")) || (capabilities.toUpperCase(Locale.ENGLISH).contains("WPA"))) {
                    if (dialogShowing) {
                        return;
                    }
                    Dialog dialog = new Dialog(host.getActivity(), R.style.DialogTheme);
                    dialog.setContentView(R.layout.dialog_connect_wifi);
                    dialog.setCanceledOnTouchOutside(false);
                    String dialogHeader = "";
                    try {
                        dialogHeader = host.getActivity().getResources().getString(R.string.connect_to, "");
                    } catch (Exception e) {
                        host.logEventDetail("Connect", "Exception", e.getMessage());
                    }
                    dialog.setTitle(dialogHeader);
                    TextView text = dialog.findViewById(R.id.textSSID1);
                    text.setText(host.getActivity().getResources().getString(R.string.connect_to, ssid));
                    final EditText pwd = dialog.findViewById(R.id.textPassword);
                    pwd.setText(prefs.getString("pwd_" + ssid, ""));
                    Button button = dialog.findViewById(R.id.okButton);
                    // OK saves the typed password for this SSID before connecting, so the next
                    // dialog for it is prefilled.
                    button.setOnClickListener((e) -> {
                        String password = pwd.getText().toString();
                        prefs.edit()
                                .putString("pwd_" + ssid, password)
                                .apply();
                        connectToWifi(password, ssid, capabilities);
                        dialog.dismiss();
                        dialogShowing = false;
                    });
                    button = dialog.findViewById(R.id.cancelButton);
                    // Cancel returns to scanning after 500 ms; the scan still happens only if the
                    // current network is not a camera's.
                    button.setOnClickListener((e) -> {
                        dialog.dismiss();
                        dialogShowing = false;
                        scheduleWifiScan(500);
                    });
                    dialog.show();
                    dialogShowing = true;
                    host.logEventDetail("Connect", "show wifi dialog", ssid);
                } else {
                    connectToWifi("", ssid, capabilities);
                }
            }

            // Builds a legacy configuration for the SSID by security type, adds it, and joins.
            // Below API 29 it joins by enabling the stored entry; from API 29 it uses a network
            // request with a specifier. WEP is tested first, so capabilities naming both WEP and
            // WPA are set up as WEP.
            private void connectToWifi(String password, String ssid, String capabilities) {
                host.logEventDetail("Connect", "try connect to wifi", ssid);
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
                WifiConfiguration wifiConfig = new WifiConfiguration();
                wifiConfig.SSID = "\"" + ssid + "\"";
                wifiConfig.status = WifiConfiguration.Status.ENABLED;
                if (capabilities.toUpperCase(Locale.ENGLISH).contains("WEP")) {
                    Log.v("rht", "Configuring WEP");
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    // A key made only of hex digits is stored raw, and any other key is quoted as
                    // ASCII. For example, 0A1B2C3D4E stays as is, while secret is stored with
                    // quotes around it.
                    if (password.matches("^[0-9a-fA-F]+$")) {
                        wifiConfig.wepKeys[0] = password;
                    } else {
                        wifiConfig.wepKeys[0] = "\"".concat(password).concat("\"");
                    }
                    wifiConfig.wepTxKeyIndex = 0;
                } else if (capabilities.toUpperCase(Locale.ENGLISH).contains("WPA")) {
                    Log.v("rht", "Configuring WPA");
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    wifiConfig.preSharedKey = "\"" + password + "\"";
                } else {
                    Log.v("rht", "Configuring OPEN network");
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wifiConfig.allowedAuthAlgorithms.clear();
                    wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                }

                // The scan receiver is removed before joining, so further results cannot open more
                // dialogs or start another join; scheduleWifiScan registers it again when needed.
                if (scanReceiverRegistered) {
                    scanReceiverRegistered = false;
                    host.getActivity().unregisterReceiver(scanReceiver);
                }
                // If adding the configuration throws, the join is abandoned and no further scan is
                // scheduled from here.
                try {
                    wifiManager.addNetwork(wifiConfig);
                } catch (Exception ex) {
                    return;
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // A Wi-Fi request is placed first, so the process is bound to the network once
                    // it becomes available.
                    requestWifiNetwork();

                    // The stored entry is matched by its quoted SSID. Disconnecting, enabling that
                    // entry and reconnecting makes the system switch to it.
                    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                    if (list != null) {
                        for (WifiConfiguration i : list) {
                            if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                                wifiManager.disconnect();
                                wifiManager.enableNetwork(i.networkId, true);
                                wifiManager.reconnect();
                                Toast.makeText(host.getActivity(), host.getActivity().getString(R.string.connect_to, i.SSID), Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }
                } else {
                    WifiNetworkSpecifier.Builder wifiSpecifierBuilder = new WifiNetworkSpecifier.Builder();
                    wifiSpecifierBuilder.setSsid(ssid);
                    // Only a network whose capabilities name WPA gets a passphrase; any other is
                    // requested without one.
                    if (capabilities.toUpperCase(Locale.ENGLISH).contains("WPA")) {
                        wifiSpecifierBuilder.setWpa2Passphrase(password);
                    }
                    WifiNetworkSpecifier wifiNetworkSpecifier = wifiSpecifierBuilder.build();
                    NetworkRequest.Builder nr = new NetworkRequest.Builder();
                    nr.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .setNetworkSpecifier(wifiNetworkSpecifier);
                    NetworkRequest request = nr.build();

                    host.logEvent("Connect", "send_networkrequest");
                    ConnectivityManager connectivity = (ConnectivityManager) host.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivity != null) {
                        // The previous request is released before it is replaced, since only one
                        // callback is kept.
                        if (networkCallback != null) {
                            connectivity.unregisterNetworkCallback(networkCallback);
                            networkCallback = null;
                        }
                        networkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                bindToNetwork(network);
                            }
                        };
                        // The request gives up after 20000 ms. On success it stays registered,
                        // since releasing it would release the camera network, until stopSearch or the
                        // next request removes it.
                        connectivity.requestNetwork(request, networkCallback, 20000);
                    }
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // Results have arrived, so the next scheduleWifiScan may start another scan.
                scanStarted = false;
                List<ScanResult> list = wifiManager.getScanResults();
                boolean found = false;
                if (list != null) {
                    for (ScanResult result : list) {
                        if (result != null) {
                            String ssid = result.SSID;
                            if ((ssid != null) && (!ssid.equals(currentSsid))) {
                                // Unlike the exclusion list in isNonCameraNetwork, a DIRECT- name also
                                // needs a colon here. The currently joined network is never
                                // offered.
                                if ((ssid.startsWith("Nikon")) || (ssid.startsWith("EOS")) || (ssid.contains("Canon")) || (ssid.startsWith("Z_")) || (ssid.startsWith("D500_")) || (ssid.startsWith("D750_")) || (ssid.startsWith("D7500_")) || (ssid.startsWith("D5600_")) || (ssid.startsWith("D850_")) || (ssid.startsWith("DIRECT-") && ssid.contains(":"))) {
                                    found = true;
                                    // Only the first match is handled, because found ends the loop
                                    // after it.
                                    handleNetwork(result.SSID, result.capabilities);
                                    if (found) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Nothing matched, so a new scan is tried in 5000 ms, subject to the same checks.
                if (!found) {
                    scheduleWifiScan(5000);
                }
            }
        };

        deviceFound = false;

        // Picks up PTP services from the mDNS browse. Added and removed events are ignored; only
        // resolved events carry an address.
        jmdnsListener = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent serviceEvent) {
            }

            @Override
            public void serviceResolved(ServiceEvent serviceEvent) {
                if ((serviceEvent.getInfo().getApplication().equals("ptp"))) {
                    ObjectChecks.requireValid("found device");
                    InetAddress addr = serviceEvent.getInfo().getInetAddress();
                    String nicName = serviceEvent.getInfo().getPropertyString("nicname.canon.com");
                    ObjectChecks.requireValid("ip: " + addr);
                    ObjectChecks.requireValid("port: " + serviceEvent.getInfo().getPort());
                    ObjectChecks.requireValid("name: " + nicName);
                    host.logEventDetail("Connect", "ServiceName", serviceEvent.getName());
                    host.logEventDetail("Connect", "NiceTextString", serviceEvent.getInfo().getNiceTextString());
                    String name = serviceEvent.getName();
                    // The vendor starts at the default value set here and is replaced when the
                    // service name has one of the prefixes tested below.
                    CameraVendor vendor = CameraVendor.Canon;
                    if ((name.startsWith("ILCE-")) || (name.startsWith("DSC-")) || (name.startsWith("NEX-"))) {
                        vendor = CameraVendor.Sony;
                    }
                    if (name.startsWith("Z_")) {
                        vendor = CameraVendor.Nikon;
                    }
                    // notify wakes the mDNS thread so it can close. Because the deviceFound test
                    // uses the same lock as the SSDP handler, only the first find in a cycle
                    // reaches connectCamera.
                    synchronized (searchLock) {
                        searchLock.notify();
                        if (!deviceFound) {
                            deviceFound = true;
                            host.connectCamera(addr, vendor);
                        }
                    }
                }
            }

            @Override
            public void serviceRemoved(ServiceEvent serviceEvent) {
            }
        };

        initialized = true;
    }

    /**
     * Used on the join path below API 29. It asks for any Wi-Fi network and binds the process to
     * it when available, replacing any earlier request. With no timeout, the request stays until
     * stopSearch, unbindNetwork or the next request removes it.
     */
    private void requestWifiNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager manager = (ConnectivityManager) host.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (networkCallback != null) {
                manager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    bindToNetwork(network);
                }
            };
            manager.requestNetwork(builder.build(), networkCallback);
        }
    }

    // The SSDP group, or the camera host setting ("host" or "host:port") where it is set.
    private InetSocketAddress ssdpGroup() {
        String setting = PreferenceManager.getDefaultSharedPreferences(host.getActivity()).getString("camera_host", "");
        String[] target = (setting.isEmpty() ? "239.255.255.250:1900" : setting.contains(":") ? setting : setting + ":1900").split(":");
        return new InetSocketAddress(target[0], Integer.parseInt(target[1]));
    }

    /**
     * The discovery half of a cycle. It resolves the host's local address, then runs the mDNS
     * browse (only when no camera host is set) and the SSDP search on two threads. The end of the
     * SSDP thread is the end of the cycle: it sets searchFinished, wakes the mDNS thread and, if
     * no device was found, restarts or tears down.
     */
    private void startDeviceSearch() {
        if ((host == null) || (host.getActivity() == null)) {
            return;
        }
        // Cleared for each cycle, so each new discovery can report a device again.
        deviceFound = false;

        Log.d(tag, "startCanonSearch");

        String address = host.getHostAddress();
        try {
            localAddress = InetAddress.getByName(address);
        } catch (Exception ex) {
            // With no usable local address, discovery is skipped. After 3000 ms the same
            // completion logic as the SSDP thread runs, and it retries only while the search is
            // running and not paused.
            host.logEventDetail("Connect", "Error InetAddress getByName", address);
            if ((!started) || (stopped)) {
            } else {
                searchTimedOut = true;
            }

            handler.postDelayed(() -> {
                searchFinished = true;
                if (started) {
                    if (stopped) {
                        stopSearch();
                    } else if (searchTimedOut) {
                        searchForNikonAndCanon();
                        return;
                    }
                }
            }, 3000);
            return;
        }

        // Browses for PTP services on the local address and blocks until the cycle ends or the
        // thread is interrupted, then removes the listener and closes the JmDNS instance.
        jmdnsThread = new Thread(() -> {
            try {
                JmDNS jmdns = JmDNS.create(localAddress);
                Log.d(tag, "start jmdns search on " + localAddress);
                jmdns.addServiceListener("_ptp._tcp.local.", jmdnsListener);

                synchronized (searchLock) {
                    try {
                        // Waits until a find or the SSDP thread's end (each notifies after its
                        // flag is set, so a notify before this wait is not lost), or an interrupt.
                        // The listener is removed and closed in either case, because the
                        // InterruptedException is swallowed.
                        while (!deviceFound && !searchFinished) {
                            searchLock.wait();
                        }
                    } catch (InterruptedException ex) {
                    }
                    Log.d(tag, "end jmdns search");
                    jmdns.removeServiceListener("_ptp._tcp.local.", jmdnsListener);
                    jmdns.unregisterAllServices();
                    jmdns.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // mDNS runs only when no camera host is set.
        if (WifiApChecker.cameraHost(host.getActivity(), null) == null) {
            jmdnsThread.start();
        }

        // Ends each cycle. Its completion code sets searchFinished, wakes the mDNS thread, and
        // then stops if a device was found or otherwise restarts or tears down.
        ssdpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MulticastSocket mcSocket = null;
                try {
                    InetSocketAddress ssdpMulticastGroup = ssdpGroup();
                    int discover = 0;
                    // The socket is bound to the local address on a free port, so requests leave
                    // through that interface. The group is joined only when it is a multicast
                    // address, so a unicast camera host receives direct requests.
                    mcSocket = new MulticastSocket(new InetSocketAddress(localAddress, 0));
                    mcSocket.setSoTimeout(7500);
                    NetworkInterface ni = NetworkInterface.getByInetAddress(localAddress);
                    if (ssdpMulticastGroup.getAddress().isMulticastAddress()) {
                        mcSocket.joinGroup(ssdpMulticastGroup, ni);
                    }

                    String ssdpDiscoverCanon = "M-SEARCH * HTTP/1.1\r\n" +
                            "HOST: " + ssdpMulticastGroup.getHostString() + ":" + ssdpMulticastGroup.getPort() + "\r\n" +
                            "ST: urn:schemas-canon-com:service:ICPO-SmartPhoneEOSSystemService:1\r\n" +
                            "MAN: \"ssdp:discover\"\r\n" +
                            "MX: 1\r\n" +
                            "\r\n";
                    DatagramPacket mcSearchCanon = new DatagramPacket(ssdpDiscoverCanon.getBytes(StandardCharsets.UTF_8), ssdpDiscoverCanon.getBytes(StandardCharsets.UTF_8).length, ssdpMulticastGroup);

                    String ssdpDiscoverSony = "M-SEARCH * HTTP/1.1\r\n" +
                            "HOST: " + ssdpMulticastGroup.getHostString() + ":" + ssdpMulticastGroup.getPort() + "\r\n" +
                            "ST: urn:schemas-sony-com:service:ScalarWebAPI:1\r\n" +
                            "MAN: \"ssdp:discover\"\r\n" +
                            "MX: 1\r\n" +
                            "\r\n";
                    DatagramPacket mcSearchSony = new DatagramPacket(ssdpDiscoverSony.getBytes(StandardCharsets.UTF_8), ssdpDiscoverSony.getBytes(StandardCharsets.UTF_8).length, ssdpMulticastGroup);

                    while (true) {
                        byte[] res = new byte[1024];
                        DatagramPacket response = new DatagramPacket(res, res.length);
                        try {
                            mcSocket.send(mcSearchCanon);
                            mcSocket.send(mcSearchSony);
                            discover++;
                            // discover becomes 1 on the first pass, so searchTimedOut is set at
                            // once. The check below then ends the loop after one reply or one 7500
                            // ms timeout, and a cycle with no find goes on to a new one.
                            if (discover >= 1) {
                                searchTimedOut = true;
                            }

                            Log.d(tag, "SSDP discover sent");
                            mcSocket.receive(response);
                            handleResponse(response);
                        } catch (SocketTimeoutException e) {
                        }
                        // Thread.interrupted clears the flag as it reads it. An interrupt does not
                        // break a blocking receive, so a pause or restart takes effect only after
                        // the reply or the timeout.
                        if (Thread.interrupted() || deviceFound || searchTimedOut) {
                            break;
                        }
                    }
                    mcSocket.close();
                } catch (IOException e) {
                    // A socket failure still ends the cycle. If the search is running and not
                    // paused it asks for a retry, and the 3000 ms sleep keeps retries from
                    // spinning.
                    Log.d(tag, e.toString());
                    if (mcSocket != null) {
                        mcSocket.close();
                    }
                    if ((!started) || (stopped)) {
                    } else {
                        searchTimedOut = true;
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (Exception ex2) {
                    }
                }
                Log.d(tag, "end search");
                // Set before the notify under searchLock, so the mDNS thread's wait loop sees it
                // and ends.
                searchFinished = true;
                synchronized (searchLock) {
                    searchLock.notify();
                }


                if (deviceFound) {
                    return;
                }
                // The decision runs on the UI thread. A paused search is torn down, a timed-out
                // one starts a new cycle, and when started is false nothing happens.
                host.getActivity().runOnUiThread(() -> {
                    if (started) {
                        if (stopped) {
                            stopSearch();
                        } else if (searchTimedOut) {
                            searchForNikonAndCanon();
                        }
                    }
                });
            }

            // Accepts replies whose first line starts with NOTIFY or HTTP and that carry a SERVER
            // header. Headers are split at the first colon-space and keyed in upper case; a later
            // duplicate replaces an earlier one.
            private void handleResponse(DatagramPacket response) throws IOException {
                InetAddress address = response.getAddress();
                Log.d(tag, "Response from: " + address);
                ByteArrayInputStream bais = new ByteArrayInputStream(response.getData(), 0, response.getLength());
                BufferedReader reader = new BufferedReader(new InputStreamReader(bais));
                String line = reader.readLine();
                if (line == null) {
                    return;
                }
                if ((!line.startsWith("NOTIFY")) && (!line.startsWith("HTTP"))) {
                    return;
                }
                Log.d(tag, line);
                Hashtable<String, String> headers = new Hashtable<>();
                while ((line = reader.readLine()) != null) {
                    Log.d(tag, line);
                    int p = line.indexOf(": ");
                    if (p != -1) {
                        String header = line.substring(0, p);
                        String value = line.substring(p + 2);
                        headers.put(header.toUpperCase(Locale.ENGLISH), value);
                    }
                }
                if ((headers.get("SERVER") == null)) {
                    return;
                }
                Log.d(tag, "found ip: " + address);
                Log.d(tag, "port: " + response.getPort());
                Log.d(tag, "location: " + headers.get("LOCATION"));
                Log.d(tag, "server: " + headers.get("SERVER"));

                String deviceLoc = headers.get("LOCATION");
                if (deviceLoc != null) {
                    ServiceRegistry device = ServiceRegistry.fromLocation(deviceLoc);
                    if (device != null) {
                        Log.d(tag, device.getFriendlyName());
                        Log.d(tag, device.getModelName());
                        Log.d(tag, device.getManufacturer());

                        for (ServiceRegistry.ServiceEntry s : device.getServices())
                            Log.d(tag, s.getServiceType());

                        // A device with this manufacturer prefix that lists no camera service is
                        // ignored. Under the lock, a device with the prefix is passed on as a UPnP
                        // device, and any other device is connected with the default vendor.
                        if ((device.getManufacturer().startsWith("Sony")) && (!device.hasService("camera"))) {
                            return;
                        }

                        synchronized (searchLock) {
                            if (!deviceFound) {
                                deviceFound = true;

                                if (device.getManufacturer().startsWith("Sony")) {
                                    host.notifyUpnpDevice(device);
                                } else {
                                    host.connectCamera(address, CameraVendor.Canon);
                                }
                            }
                        }
                    } else {
                        Log.d(tag, "device is null");
                    }
                }
                // Also reached when LOCATION is missing or the description could not be built. Any
                // reply that got this far is then connected with the default vendor, unless a
                // device was already reported.
                synchronized (searchLock) {
                    if (!deviceFound) {
                        deviceFound = true;
                        host.connectCamera(address, CameraVendor.Canon);
                    }
                }
            }
        });
        ssdpThread.start();
    }

    @Override
    public void start() {
    }

    /**
     * Begins or resumes the search. A repeat call only resumes a paused search: stopped is
     * cleared, and requestRestart interrupts the threads so their completion path runs a new cycle
     * instead of tearing down. The first call, or the first after stopSearch, acquires the
     * multicast lock, handles the location permission, rebinds the process and starts a cycle.
     */
    public void start(CameraHost mhost) {
        Log.d(tag, "start");
        // host must be set before init, which reads its activity.
        host = mhost;

        init();
        if (started) {
            if (stopped) {
                stopped = false;
                requestRestart();
            }
            return;
        }
        started = true;
        searchTimedOut = false;
        ready = true;
        if (wifiManager == null) {
            wifiManager = (WifiManager) host.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        multicastLock = wifiManager.createMulticastLock("camerasearchlock");
        // The lock is reference counted, so each acquire here is matched by the single release in
        // stopSearch.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
        ObjectChecks.requireValid("isheld: " + multicastLock.isHeld());
        if (!permissionAsked) {
            permissionAsked = true;
            // The permission dialog is shown once per instance. While it waits, neither
            // onLocationGranted nor onLocationDenied runs here, so the state receiver is not yet
            // registered.
            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(host.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                // The dialog only explains the need, then requests both location permissions with
                // the host's request code.
                AlertDialog alert = new AlertDialog.Builder(host.getActivity(), R.style.AlertTheme)
                        .setTitle(host.getActivity().getString(android.R.string.dialog_alert_title))
                        .setMessage(host.getActivity().getString(R.string.grantGps))
                        .setPositiveButton(host.getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(host.getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, host.getLocationRequestCode());
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            } else {
                // Reached when the permission is already held or the API is below M.
                onLocationGranted();
            }
        } else if (!locationGranted) {
            onLocationDenied();
        } else {
            onLocationGranted();
        }
        unbindNetwork();
        bindWifiNetworks();
        searchForNikonAndCanon();
    }

    /**
     * Forwards to the listener from setListener, which must be set before any callback arrives.
     */
    @Override
    public void onEvent(PtpDeviceInfo info) {
        listener.onEvent(info);
    }

    public void setListener(ConnectCallback sink) {
        listener = sink;
    }

    /**
     * Called when the second fixed-address attempt, which uses this object as its callback,
     * reports a message. A paused search is torn down, a timed-out one restarts the cycle, and
     * otherwise discovery begins.
     */
    @Override
    public void onMessage(String s) {
        if (!started) {
            return;
        }
        if (stopped) {
            stopSearch();
        } else if (searchTimedOut) {
            searchForNikonAndCanon();
        } else {
            startDeviceSearch();
        }
    }

    /**
     * Starts a new cycle rather than ending the search.
     */
    @Override
    public void stop() {
        searchForNikonAndCanon();
    }

    /**
     * Logs a fixed found-device event before passing the error on.
     */
    @Override
    public void onError(String errormsg) {
        host.logEventDetail("Connect", "Found Device (Wifi)", "Nikon");
        listener.onError(errormsg);
    }

    /**
     * May hold the hotspot label or an empty value instead of an SSID, and it is updated on the UI
     * thread.
     */
    public String getCurrentSsid() {
        return currentSsid;
    }

    @Override
    public void onWarning(String s) {
        listener.onWarning(s);
    }

    public boolean isActive() {
        return started && (!stopped);
    }

    /**
     * Registers the state receiver without location access. Below API 27 it listens for
     * connectivity and hotspot changes; from API 27 it listens for Wi-Fi network-state changes,
     * where the SSID comes from the configured list. It schedules a scan only below API 23, since
     * from API 23 scheduleWifiScan requires the grant.
     */
    public void onLocationDenied() {
        if ((host == null) || (host.getActivity() == null)) {
            return;
        }
        host.logEvent("Connect", "locationPermissionDenied");
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O_MR1) {
            stateReceiverRegistered = true;
            ignoreNextEvent = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            host.getActivity().registerReceiver(stateReceiver, filter);
        } else {
            stateReceiverRegistered = true;
            ignoreNextEvent = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            host.getActivity().registerReceiver(stateReceiver, filter);
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            scheduleWifiScan(100);
        }
    }

    /**
     * Records the grant first, so a later start comes straight here even when the host has no
     * activity now. It then listens for connectivity and hotspot changes and schedules a scan.
     */
    public void onLocationGranted() {
        locationGranted = true;
        if ((host == null) || (host.getActivity() == null)) {
            return;
        }
        host.logEvent("Connect", "locationPermissionGranted");
        stateReceiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        ignoreNextEvent = true;
        host.getActivity().registerReceiver(stateReceiver, filter);
        scheduleWifiScan(100);
    }

    /**
     * Starts a cycle. It clears the timed-out and finished flags, then tries the camera host
     * address, or a built-in default, through the host; if that does not resolve, discovery starts
     * at once. Messages from that attempt lead to a second fixed address and then to discovery.
     */
    public void searchForNikonAndCanon() {
        Log.d(tag, "searchForNikonAndCanon");
        searchTimedOut = false;
        searchFinished = false;
        InetAddress addr = host.resolveHost(WifiApChecker.cameraHost(host.getActivity(), "192.168.1.1"));
        if (addr != null) {
            host.connectCameraWithListener(addr, CameraVendor.Nikon, new ConnectCallback() {
                @Override
                public void start() {
                }

                @Override
                public void onEvent(PtpDeviceInfo deviceInfo) {
                    listener.onEvent(deviceInfo);
                }

                @Override
                public void onMessage(String s) {
                    if (!started) {
                        return;
                    }
                    if (stopped) {
                        stopSearch();
                    } else if (searchTimedOut) {
                        searchForNikonAndCanon();
                    } else {
                        // The second fixed address is tried with this object as its callback, so
                        // its messages go to the class's own onMessage; if it does not resolve,
                        // discovery starts.
                        InetAddress addr = host.resolveHost(WifiApChecker.cameraHost(host.getActivity(), "192.168.0.10"));
                        if (addr != null) {
                            host.connectCameraWithListener(addr, CameraVendor.Nikon, CameraSearch.this);
                        } else {
                            startDeviceSearch();
                        }
                    }
                }

                @Override
                public void stop() {
                    // Like stop() on the class itself, this restarts the cycle instead of ending
                    // it; only stopSearch tears the search down.
                    searchForNikonAndCanon();
                }

                @Override
                public void onError(String s) {
                    host.logEventDetail("Connect", "Found Device (Wifi)", "Nikon");
                    listener.onError(s);
                }

                @Override
                public void onWarning(String s) {
                    listener.onWarning(s);
                }
            });
        } else {
            startDeviceSearch();
        }
    }

    /**
     * True after start; init resets it to false, and markReady sets it.
     */
    public boolean isReady() {
        return ready;
    }

    public void markReady() {
        ready = true;
    }

    /**
     * Full teardown, only while started. It clears started and stopped, unregisters both
     * receivers, drops the network request on API 24 and up, interrupts the threads and releases
     * the multicast lock. A later start begins a new run but reuses what init built.
     */
    public void stopSearch() {
        if (!started) {
            return;
        }
        started = false;
        stopped = false;
        if (stateReceiverRegistered) {
            stateReceiverRegistered = false;
            host.getActivity().unregisterReceiver(stateReceiver);
        }
        if (scanReceiverRegistered) {
            scanReceiverRegistered = false;
            // Cleared together with the receiver, so a scan left pending cannot block the next
            // run.
            scanStarted = false;
            host.getActivity().unregisterReceiver(scanReceiver);
        }

        if ((networkCallback != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            ConnectivityManager manager = (ConnectivityManager) host.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        interruptSearch();
        if (multicastLock != null) {
            multicastLock.release();
        }
    }

    /**
     * notify alone does not end the mDNS wait, because its loop waits again while neither flag is
     * set; the interrupt is what ends it. The SSDP thread sees its interrupt only after its
     * receive returns.
     */
    public void interruptSearch() {
        synchronized (searchLock) {
            searchLock.notify();
        }
        if (jmdnsThread != null) {
            jmdnsThread.interrupt();
        }
        if (ssdpThread != null) {
            ssdpThread.interrupt();
        }
    }

    /**
     * Makes the running threads finish early with searchTimedOut set, so their completion path
     * starts a fresh cycle. Returns false when the search is not started or is paused.
     */
    public boolean requestRestart() {
        if (!started) {
            return false;
        }
        if (stopped) {
            return false;
        }
        searchTimedOut = true;
        stopped = false;
        interruptSearch();
        return true;
    }

    public void pauseSearch() {
        Log.d(tag, "stop");
        if (!started) {
            return;
        }
        // Pausing lets the threads finish. Their completion path sees stopped and calls stopSearch, so
        // a pause ends in full teardown unless start resumes it first.
        stopped = true;
        if (ssdpThread != null) {
            ssdpThread.interrupt();
        }
        if (jmdnsThread != null) {
            jmdnsThread.interrupt();
        }
    }

    /**
     * Services the search needs from its owner. resolveHost may return null to skip a fixed
     * address, and getHostAddress gives the local address the discovery threads bind to.
     * connectCamera and notifyUpnpDevice receive at most one find per discovery cycle.
     */
    public interface CameraHost {
        int getLocationRequestCode();

        Activity getActivity();

        void logEvent(String bucket, String name);

        void logEventDetail(String bucket, String name, String details);

        void showMessage(int messageId, String param);

        InetAddress resolveHost(String ip);

        void connectCamera(InetAddress address, CameraVendor vendor);

        void connectCameraWithListener(InetAddress address, CameraVendor vendor, ConnectCallback listener);

        void notifyUpnpDevice(ServiceRegistry device);

        String getHostAddress();
    }
}
