package app.camera.core;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrovik.ptpandroid.PtpDownloadService;
import com.ralrovik.ptpandroid.PtpManager;
import com.ralrovik.ptpandroid.PtpObjectInfo;
import com.ralrovik.ptpandroid.SessionListener;

import java.io.File;
import java.util.ArrayList;

/**
 * The program's start: the camera screen.
 */
public class MainActivity extends AppCompatActivity implements SessionListener {

    private TextView statusView;
    private PtpManager ptpManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        statusView = findViewById(R.id.tv_status);
        statusView.setText(R.string.not_connected);
        ptpManager = new PtpManager(this, this, null);
        setupPictures();
    }

    // ---- pictures: the newest one's thumbnail, its download, and viewing it in another app ----
    private ImageView thumbnailView;
    private int newestPicture;

    private void setupPictures() {
        thumbnailView = findViewById(R.id.iv_thumbnail);
        thumbnailView.setOnClickListener(v -> viewNewestPicture());
    }

    /** Shows a new picture's thumbnail and downloads it into the app's storage. */
    private void showNewPicture(int handle) {
        PtpObjectInfo info = ptpManager.getObjectInfo(handle);
        if (info == null) {
            return;
        }
        newestPicture = handle;
        thumbnailView.setImageBitmap(ptpManager.getBitmapFromCache(handle));
        downloadPicture(handle, new File(getFilesDir(), info.getFileName()));
    }

    /** The download service is bound, so its notification shows, until the download ends. */
    private void downloadPicture(int handle, File file) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent service = new Intent(this, PtpDownloadService.class);
        service.putExtra("MSG", new Messenger(new Handler(Looper.getMainLooper())));
        bindService(service, connection, BIND_AUTO_CREATE);
        ptpManager.requestDownload(handle, file, null, (h, ok) -> unbindService(connection));
    }

    private void viewNewestPicture() {
        String url = ptpManager.getObjectUrl(this, newestPicture);
        if (url == null || url.isEmpty()) {
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.parse(url), "image/*");
        try {
            startActivity(view);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    // ---- SessionListener ----
    @Override
    public void onObjectAdded(int handle) {
        showNewPicture(handle);
    }

    @Override
    public void onObjectRemoved(int handle) {
        if (handle == newestPicture) {
            newestPicture = 0;
            thumbnailView.setImageDrawable(null);
        }
    }

    @Override
    public void handleObjectRemoved(int handle) {
    }

    @Override
    public void onStoreChanged(int handle) {
    }

    @Override
    public void onPropertyChanged(String m, String deviceName) {
    }

    @Override
    public void sendOperationWithParam(short opCode, int object) {
    }

    @Override
    public void sendOperation(short opCode) {
    }

    @Override
    public void sendOperationWithParams(short opCode, ArrayList<Integer> params) {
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
    }

    @Override
    public void refresh() {
    }
}
