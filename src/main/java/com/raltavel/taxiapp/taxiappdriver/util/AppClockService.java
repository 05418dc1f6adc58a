package com.raltavel.taxiapp.taxiappdriver.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * Keeps ServerTimeUtil running between WebSocket messages: while the service exists, it adds the
 * time really passed since its last tick to the server time every second, so a late tick loses
 * nothing. HomeActivity binds it in onCreate and unbinds it in onDestroy, so the clock runs for the
 * life of the home screen.
 */
public class AppClockService extends Service {

    private static final String TAG = AppClockService.class.getName();

    private static final long TICK_INTERVAL = 1000;

    /**
     * Ticks run on the main thread. When it is busy they come late, and the measured gap makes up
     * the difference.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private long lastTick;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // If a tick fires 2300 ms after the last one, the clock advances by 2300 ms, not 1000.
            long now = SystemClock.elapsedRealtime();
            ServerTimeUtil.getInstance().advance(now - lastTick);
            lastTick = now;
            handler.postDelayed(this, TICK_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // The baseline is set before the first post, so the first tick adds about 1000 ms.
        lastTick = SystemClock.elapsedRealtime();
        handler.postDelayed(tick, TICK_INTERVAL);
    }

    /** What a bound client gets: a handle on this service. */
    public class LocalBinder extends Binder {
        public AppClockService getService() {
            return AppClockService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Without this, the queued tick would keep advancing the clock after the service is gone.
        handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
