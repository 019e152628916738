package app.camera.core;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The program's start: the camera screen.
 */
public class MainActivity extends AppCompatActivity {

    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        statusView = findViewById(R.id.tv_status);
        statusView.setText(R.string.not_connected);
    }
}
