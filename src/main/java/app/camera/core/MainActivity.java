package app.camera.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ralrovik.ptpandroid.ConnectCallback;
import com.ralrovik.ptpandroid.LiveViewFrame;
import com.ralrovik.ptpandroid.PreviewController;
import com.ralrovik.ptpandroid.PtpDeviceInfo;
import com.ralrovik.ptpandroid.PtpManager;
import com.ralrovik.ptpandroid.SessionListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * The program's start: the camera screen.
 */
public class MainActivity extends AppCompatActivity implements ConnectCallback, SessionListener, PreviewController {

    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        statusView = findViewById(R.id.tv_status);
        statusView.setText(R.string.not_connected);
        startPtp();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(usbPermissionReceiver);
        super.onDestroy();
    }

    // ---- PTP: the camera over USB or PTP/IP ----
    private static final String ACTION_USB_PERMISSION = "app.camera.core.USB_PERMISSION";

    private PtpManager ptpManager;
    private ImageView liveView;

    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                ptpManager.connectUsb((UsbManager) getSystemService(USB_SERVICE), device.getDeviceId(), MainActivity.this);
            }
        }
    };

    private void startPtp() {
        liveView = findViewById(R.id.iv_liveview);
        ptpManager = new PtpManager(this, this, this);
        ContextCompat.registerReceiver(this, usbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED);
        connectUsbCamera();
        connectCameraHost();
    }

    /** Connects the attached USB device, asking for the permission first where it is missing. */
    private void connectUsbCamera() {
        UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (manager.hasPermission(device)) {
                ptpManager.connectUsb(manager, device.getDeviceId(), this);
            } else {
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
                manager.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent,
                        Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            }
            return;
        }
    }

    /** Connects over PTP/IP to the host the "camera_host" setting names. */
    private void connectCameraHost() {
        String host = PreferenceManager.getDefaultSharedPreferences(this).getString("camera_host", null);
        if (host == null) {
            return;
        }
        new Thread(() -> {
            try {
                ptpManager.connectNetwork(InetAddress.getByName(host), this);
            } catch (UnknownHostException e) {
                runOnUiThread(() -> onError(e.getMessage()));
            }
        }).start();
    }

    PtpManager getPtpManager() {
        return ptpManager;
    }

    /** The camera is identified: shows its maker and model. */
    void onCameraConnected(PtpDeviceInfo info) {
        statusView.setText(info.getManufacturer() + " " + info.getModel());
    }

    private void showConnectMessage(String m) {
        if (m == null || m.isEmpty()) {
            statusView.setText(R.string.not_connected);
        } else {
            statusView.setText(m);
        }
    }

    // ConnectCallback
    @Override
    public void start() {
    }

    @Override
    public void stop() {
        showConnectMessage(null);
    }

    @Override
    public void onMessage(String m) {
        showConnectMessage(m);
    }

    @Override
    public void onError(String m) {
        showConnectMessage(m);
    }

    @Override
    public void onWarning(String m) {
        showConnectMessage(m);
    }

    @Override
    public void onEvent(PtpDeviceInfo info) {
        onCameraConnected(info);
    }

    // PreviewController
    @Override
    public void setPreviewFrame(LiveViewFrame frame) {
        liveView.setImageBitmap(frame.getBitmap());
    }

    @Override
    public boolean isRunning() {
        return !isFinishing();
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    // SessionListener
    @Override
    public void onObjectAdded(int handle) {
    }

    @Override
    public void onObjectRemoved(int handle) {
    }

    @Override
    public void handleObjectRemoved(int handle) {
    }

    @Override
    public void onStoreChanged(int handle) {
    }

    @Override
    public void onPropertyChanged(String title, String text) {
        Toast.makeText(this, title + ": " + text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void sendOperationWithParam(short prop, int value) {
    }

    @Override
    public void sendOperation(short opCode) {
    }

    @Override
    public void sendOperationWithParams(short prop, ArrayList<Integer> allowed) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void selectObject(int id) {
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
        showConnectMessage(null);
    }

    @Override
    public void refresh() {
    }
}
