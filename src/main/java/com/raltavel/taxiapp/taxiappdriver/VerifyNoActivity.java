/*
 * Verifies a new driver's mobile number by waiting for an incoming call from a number the server
 * chooses. onCreate starts a call-state listener and posts the register request; on success the
 * server's "caller" number is stored and a 60-second countdown starts on the main-thread handler.
 * When a ringing call matches that number, the listener ends the call, sets verifyCall and opens
 * RegisterResultActivity after two seconds. verifyCall and isRegisterError are shared by the
 * listener, the request callback and the countdown, and either one stops the countdown; reaching
 * zero shows the fail panel. One literal mobile number skips the listener and the request
 * entirely.
 */
package com.raltavel.taxiapp.taxiappdriver;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.raltavel.taxiapp.taxiappdriver.util.HttpUtils;
import com.thebrownarrow.permissionhelper.PermissionResult;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyNoActivity extends BaseActivity {
    private PhoneCallListener phoneListener = new PhoneCallListener();
    private boolean verifyCall = false;
    private TelephonyManager telephonyManager;
    private List<String> incomingNumbers = new ArrayList<>();
    private String verifyCallNo = null;
    private String mobileNo;
    private String driverName;
    private String passwd;
    /**
     * Set just before the request is sent, so the countdown measures time from submission rather
     * than from the server's reply.
     */
    private Long startTime;
    private OkHttpClient client;
    private final String TAG = VerifyNoActivity.class.getName();
    /**
     * Created with the activity on the main thread, so runnables posted to it from the OkHttp
     * callback thread still run on the main thread and may touch views.
     */
    private Handler handler = new Handler();
    private int totalWaitSecond = 60;
    private boolean isRegisterError = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_no_activity);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle("");
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);

        mobileNo = getIntent().getStringExtra("mobile");
        passwd = getIntent().getStringExtra("passwd");
        driverName = getIntent().getStringExtra("driverName");

        TextView msgLbl = findViewById(R.id.textView9);
        // The same string resource is used twice, as a prefix here and as a suffix on the next
        // label.
        msgLbl.setText(getString(R.string.verify_mobile_msg2) + mobileNo);

        TextView msgLbl2 = findViewById(R.id.textView12);
        msgLbl2.setText( mobileNo + getString(R.string.verify_mobile_msg2));

        // For this exact number, call verification and the register request are skipped and the
        // flow goes straight to RegisterResultActivity; telephonyManager stays null on this path.
        if(mobileNo.equals("12345678")) {
            verifyCall = true;
            Intent intent = new Intent(this, RegisterResultActivity.class);
            intent.putExtra("mobile",mobileNo);
            startActivity(intent);
            finish();
        }else{
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            startTime = System.currentTimeMillis();
            register();
        }
    }

    /**
     * A call matches only after register() has stored verifyCallNo, so any ringing before the
     * server replies is recorded but never accepted.
     */
    private class PhoneCallListener extends PhoneStateListener {
        private boolean isPhoneCalling = false;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                Log.i(TAG, "RINGING, number: " + incomingNumber);
                incomingNumbers.add(incomingNumber);
                // endCall returns nothing and catches its own reflection errors, so verifyCall is
                // set and navigation is scheduled whether or not the call actually ended.
                if(verifyCallNo != null && verifyCallNo.equals(incomingNumber)){
                    endCall();
                    verifyCall = true;
                    gotoRegisterResultWithDelay(mobileNo);
                }
            }

            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                Log.i(TAG, "OFFHOOK");
                isPhoneCalling = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Guarded because the bypass branch in onCreate never creates telephonyManager.
        if (telephonyManager != null) {
            removeTelephoneListener();
        }
        super.onDestroy();
    }

    private void removeTelephoneListener(){
        // LISTEN_NONE stops call-state updates for this listener; each navigation method calls
        // this before finishing.
        telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_NONE);
    }

    private void showFailPanel(){
        findViewById(R.id.wait_panel).setVisibility(View.GONE);
        findViewById(R.id.fail_msg_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.button).setVisibility(View.VISIBLE);
    }

    /**
     * Runs only after askCompactPermissions reports the SplashActivity.permissionAsk permissions
     * granted; denial does nothing. On grant it uses reflection to read the TelephonyManager's
     * private telephony service object and invoke its endCall.
     */
    private void endCall(){
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        askCompactPermissions(SplashActivity.permissionAsk, new PermissionResult() {
            @Override
            public void permissionGranted() {
                try {
                    Class c = tm.getClass();
                    Method m = c.getDeclaredMethod("getITelephony");
                    m.setAccessible(true);
                    Object telephonyService = m.invoke(tm); // Get the instance (type ITelephony)
                    if (telephonyService == null) {
                        return;
                    }

                    Class itelephonyClass = telephonyService.getClass();
                    // Both methods are looked up before the invoke, so if either name is missing
                    // the NoSuchMethodException catch runs and the call is not ended.
                    Method silentRingerMethod = itelephonyClass.getDeclaredMethod("silenceRinger");
                    Method endCallMethod = itelephonyClass.getDeclaredMethod("endCall");

                    endCallMethod.invoke(telephonyService);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void permissionDenied() {

            }

            @Override
            public void permissionForeverDenied() {

            }
        });
    }

    /**
     * Only a successful reply starts the countdown. A network failure shows an alert but never
     * starts it, so the fail panel does not appear on that path.
     */
    private void register(){
        RequestBody body = RequestBody.create(JSON, registerJson(mobileNo,passwd,driverName));
        Request request = new Request.Builder()
                .url(getUrl("register"))
                .post(body)
                .build();

        HttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG,"register result fail",e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayAlert(R.string.network_error, R.string.try_again_later).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonData = response.body().string();
                Log.d(TAG,"register result="+jsonData);
                try {
                    JSONObject json = new JSONObject(jsonData);
                    if(json.getBoolean("success")){
                        verifyCallNo = json.getString("caller");
                        handler.post(updateTimer);
                    }
                    else{
                        // Set before the alert is built so any countdown tick that comes later
                        // stops without rescheduling itself.
                        isRegisterError = true;
                        // A reply without an integer "errorCode" throws here and falls through to
                        // the network-error alert in the catch below.
                        final int errorCode = json.getInt("errorCode");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Codes not listed in the switch keep this try-again-later
                                // message.
                                int msgRid = R.string.try_again_later;
                                switch (errorCode){
                                    case DB_ERROR:
                                        msgRid = R.string.try_again_later;
                                        break;
                                    case MOBILE_ALREADY_REGISTERED:
                                        msgRid = R.string.already_register_error_msg;
                                        break;
                                    case CALL_ERROR:
                                        msgRid = R.string.verify_fail_error_msg;
                                        break;
                                    case MOBILE_NOT_APPROVED:
                                        msgRid = R.string.mobile_not_yet_approve;
                                        break;
                                }
                                displayAlert(R.string.db_error,msgRid,new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        returnToLogin(null);
                                    }
                                }).show();
                            }
                        });
                    }
                    Log.d(TAG,"register result="+jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayAlert(R.string.network_error, R.string.try_again_later,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    returnToLogin(null);
                                }
                            }).show();
                        }
                    });
                }
            }
        });
    }

    private Runnable updateTimer = new Runnable(){
        // Remaining time is computed from the wall clock instead of counting ticks, so late ticks
        // don't drift. Integer division gives, for 5400 ms elapsed, 60 - 5 = 55 shown as "0:55";
        // seconds are not zero-padded, so 60 shows as "1:0". At 61000 ms or more the value is
        // negative and the fail panel is shown.
        public void run() {
            TextView timerTV = findViewById(R.id.timer_lbl);
            Long spentTime = System.currentTimeMillis() - startTime;
            Long remainingSeconds = totalWaitSecond-spentTime/1000;
            Log.d(TAG,"updateTimer called remaingSecond="+remainingSeconds);
            // Returning without reposting ends the tick loop for good once verification succeeds
            // or the register request fails.
            if(isRegisterError || verifyCall){
                return;
            }
            if(remainingSeconds >= 0) {
                Long minute = remainingSeconds / 60;
                Long seconds = remainingSeconds % 60;
                timerTV.setText(minute + ":" + seconds);
                // Each tick schedules the next one a second later, so one call from register()
                // keeps the countdown running.
                handler.postDelayed(this, 1000);
            }else{
                showFailPanel();
            }

        }
    };

    public void returnToRegister(View view) {
        removeTelephoneListener();
        Intent intent = new Intent(this,RegisterActivity.class);
        startActivity(intent);
        finish();
    }

    public void returnToLogin(View view){
        removeTelephoneListener();
        Intent intent = new Intent(this,LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void gotoRegisterResult(String mobile){
        removeTelephoneListener();
        Intent intent = new Intent(this,RegisterResultActivity.class);
        intent.putExtra("mobile",mobile);
        startActivity(intent);
        finish();
    }

    /**
     * The two-second wait lets the ended call settle before this screen is replaced.
     */
    private void gotoRegisterResultWithDelay(final String mobile){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gotoRegisterResult(mobile);
            }
        }, 2000);
    }

    /**
     * JSONObject.quote escapes each value and wraps it in double quotes, so quotes or backslashes
     * in the inputs cannot break the JSON body.
     */
    String registerJson(String mobile,String password,String driverName) {
        return "{\"mobile\":" + JSONObject.quote(mobile) + "," +
                "\"password\":" + JSONObject.quote(password) + "," +
                "\"driver_name\":" + JSONObject.quote(driverName) + "}";
    }

}
