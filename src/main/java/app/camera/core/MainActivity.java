package app.camera.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrovik.ptpandroid.ConnectCallback;
import com.ralrovik.ptpandroid.PtpDeviceInfo;
import com.ralrovik.ptpandroid.PtpManager;

import java.net.InetAddress;

import app.camera.model.ServiceRegistry;
import app.camera.util.CameraVendor;
import app.camera.util.WifiApChecker;
import app.camera.wifi.CameraSearch;

/**
 * The program's start: the camera screen.
 */
public class MainActivity extends AppCompatActivity implements CameraSearch.CameraHost {

    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        statusView = findViewById(R.id.tv_status);
        statusView.setText(R.string.not_connected);
        createCameraSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraSearch.start(this);
    }

    @Override
    protected void onPause() {
        cameraSearch.pauseSearch();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cameraSearch.stop2();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onLocationResult(requestCode, grantResults);
    }

    // ---- Wi-Fi: finding the camera and joining its network ----

    private static final int LOCATION_REQUEST = 1;
    PtpManager ptpManager = new PtpManager();
    CameraSearch cameraSearch;

    private void createCameraSearch() {
        cameraSearch = new CameraSearch();
        cameraSearch.setListener(new ConnectCallback() {
            @Override
            public void start() {
            }

            @Override
            public void stop() {
            }

            @Override
            public void onMessage(String m) {
                showMessage(0, m);
            }

            @Override
            public void onError(String m) {
                Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onWarning(String m) {
                Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onEvent(PtpDeviceInfo info) {
                showMessage(0, info.getManufacturer() + " " + info.getModel());
            }
        });
    }

    private void onLocationResult(int requestCode, int[] grantResults) {
        if (requestCode != LOCATION_REQUEST) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraSearch.onLocationGranted();
        } else {
            cameraSearch.onLocationDenied();
        }
    }

    @Override
    public int getStatus() {
        return LOCATION_REQUEST;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void logEvent(String bucket, String name) {
        Log.d(bucket, name);
    }

    @Override
    public void logEventDetail(String bucket, String name, String details) {
        Log.d(bucket, name + ": " + details);
    }

    @Override
    public void showMessage(int messageId, String param) {
        statusView.setText(messageId == 0 ? param : getString(messageId, param));
    }

    @Override
    public InetAddress resolveHost(String ip) {
        try {
            return InetAddress.getByName(ip);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void connectCamera(InetAddress address, CameraVendor vendor) {
        ptpManager.connectNetwork(address, cameraSearch);
    }

    @Override
    public void connectCameraWithListener(InetAddress address, CameraVendor vendor, ConnectCallback listener) {
        ptpManager.connectNetwork(address, listener);
    }

    @Override
    public void notifyUpnpDevice(ServiceRegistry device) {
        ptpManager.connectRemoteApi(device, cameraSearch);
    }

    @Override
    public String getHostAddress() {
        return WifiApChecker.getHostAddress(this);
    }
}
