package app.camera.control;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Calls onTick repeatedly on the handler's thread with milliseconds since start(). elapsedRealtime
 * also counts deep sleep.
 */
public abstract class RepeatingTimer {
    private final long intervalMillis;
    private long startTime;
    private boolean running;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message message) {
            synchronized (RepeatingTimer.this) {
                final long elapsedRealtime = SystemClock.elapsedRealtime() - startTime;
                onTick(elapsedRealtime);
                // The next tick is queued only after onTick returns, and not once onTick has
                // stopped the timer. With a 100 ms interval and 5 ms of work, ticks arrive about
                // 105 ms apart.
                if (running) {
                    sendMessageDelayed(obtainMessage(1), intervalMillis);
                }
            }
        }
    };

    public RepeatingTimer(final long intervalMillis) {
        this.intervalMillis = intervalMillis;
        running = false;
    }

    public abstract void onTick(final long elapsedMillis);

    public boolean isRunning() {
        return running;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
        handler.removeMessages(1);
        handler.sendMessage(handler.obtainMessage(1));
        running = true;
    }

    public void stop() {
        running = false;
        handler.removeMessages(1);
    }
}
