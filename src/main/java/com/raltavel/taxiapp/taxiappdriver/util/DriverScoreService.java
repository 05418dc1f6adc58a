package com.raltavel.taxiapp.taxiappdriver.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.raltavel.taxiapp.taxiappdriver.BaseActivity;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps ScoreUtil up to date while the home screen is open: asks "scorelog" for the driver's
 * score at once when bound and then every minute. HomeActivity binds it with the session token
 * in the "token" extra and unbinds it in onDestroy.
 */
public class DriverScoreService extends Service {

    private static final String TAG = DriverScoreService.class.getName();

    /**
     * 60 × 1000 = 60000 ms, which is one minute.
     */
    private static final long POLL_INTERVAL = 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private String token;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // The next poll is queued whether or not the last reply has come back.
            requestScore();
            handler.postDelayed(this, POLL_INTERVAL);
        }
    };

    /**
     * A bound service gets its Intent here only (onStartCommand is not called for a bind).
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The system calls onBind once for equal Intents and hands later binders out from its
        // cache, so a new token in a later bind may never reach here.
        token = intent.getStringExtra("token");
        // Removing the callback first means a repeated onBind restarts the loop instead of running
        // a second one.
        handler.removeCallbacks(poll);
        // This uses post rather than postDelayed, so the first score request goes out at once.
        handler.post(poll);
        return new LocalBinder();
    }

    /** What a bound client gets: a handle on this service. */
    public class LocalBinder extends Binder {
        public DriverScoreService getService() {
            return DriverScoreService.this;
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(poll);
        super.onDestroy();
    }

    private void requestScore() {
        // Same body as ScoreFragment: {"token"}; serializeNulls keeps "token": null when no token
        // was passed.
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        String json = new GsonBuilder().serializeNulls().create().toJson(map);
        RequestBody body = RequestBody.create(BaseActivity.JSON, json);
        Request request = new Request.Builder()
                .url(BaseActivity.getUrl("scorelog"))
                .post(body)
                .build();
        HttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // After a failure, the score keeps its last value until the next poll.
                Log.e(TAG, "scorelog result fail", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                try {
                    JSONObject responseJson = new JSONObject(responseStr);
                    // A top-level "score" is taken whether or not "success" is true, as in
                    // ScoreFragment.
                    if (responseJson.has("score")) {
                        // This runs on OkHttp's thread, not the main thread.
                        ScoreUtil.getInstance().setScore(responseJson.getInt("score"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
