/*
 * Keeps the process in the foreground while clients bind to it. onCreate sets up a silent,
 * minimum-importance notification channel and calls startForeground with a notification built for
 * it. onBind hands back the binder of the Messenger the client sent. The remaining lifecycle
 * overrides only call the superclass.
 */
package com.ralrovik.ptpandroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;

import androidx.core.app.NotificationCompat;

import app.camera.core.R;
import app.resources.StringIds;

// Foreground service whose binder comes from the Messenger passed with the bind intent.
public class PtpDownloadService extends Service {

  /**
   * Static counter that gives each onCreate the next id, starting at 1, so the foreground
   * notification id is never 0.
   */
  private static int notificationId = 1;

  @Override
  public IBinder onBind(Intent intent) {
    // Precondition: the bind intent must carry a Messenger under the key "MSG", otherwise
    // getBinder is called on null.
    Messenger incomingMessenger = intent.getParcelableExtra("MSG");
    return incomingMessenger.getBinder();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
    // Below Android O no channel is created and startForeground is not called, so the service is
    // not made a foreground service there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("Service", getString(StringIds.channelname_service), NotificationManager.IMPORTANCE_MIN);
      // Clearing the channel sound, together with the builder's setSound(null), keeps the
      // notification silent.
      channel.setSound(null, null);
      notificationManager.createNotificationChannel(channel);
      NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), "Service");
      notification.setSmallIcon(R.drawable.ic_downloading);
      notification.setShowWhen(false);
      notification.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
      notification.setSound(null);
      this.startForeground(notificationId++, notification.build());
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onRebind(Intent intent) {
    super.onRebind(intent);
  }

  @Override
  public boolean stopService(Intent name) {
    return super.stopService(name);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return super.onUnbind(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return START_NOT_STICKY; // disable implicit service restart when android kills this service to reclaim memory
  }
}
