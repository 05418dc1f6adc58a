/*
 * Signs a driver in and opens the home screen. On start, the screen refills saved login fields. It
 * checks that phone, password and car number are filled in, then posts the car number and the
 * device's Android ID to the login endpoint, with phone and password as Basic credentials. The
 * OkHttp callbacks run off the UI thread, so each alert they raise is posted through
 * runOnUiThread. On success the code checks the server's minimum app version, caches admin
 * contacts and login details in SharePreferencesManager, and passes the session to HomeActivity.
 * Server error codes and unreadable replies become alerts.
 */
package com.raltavel.taxiapp.taxiappdriver;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.raltavel.taxiapp.taxiappdriver.fragment.OnListFragmentInteractionListener;
import com.raltavel.taxiapp.taxiappdriver.util.HttpUtils;
import com.raltavel.taxiapp.taxiappdriver.util.ScoreUtil;
import com.raltavel.taxiapp.taxiappdriver.util.SharePreferencesManager;
import com.raltavel.taxiapp.taxiappdriver.util.StringUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private final String TAG = LoginActivity.class.getName();
    /**
     * Kept as a field because the network callback reads its checked state after the reply
     * arrives, not when the button is pressed.
     */
    private CheckBox rememberMeCheckBox;
    private AdView mAdView;
    private OnListFragmentInteractionListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        // A default ad request is loaded into the banner each time the screen is created.
        mAdView = findViewById(R.id.adViewLogin);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        // The title text embeds "6.6.5", the same literal that getVersion parses in the login
        // callback for the server version check, so both must change together.
        myToolbar.setTitle("\u7248\u672c: 6.6.5");
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);

        EditText contactNo = findViewById(R.id.contact_no);
        EditText passwd = findViewById(R.id.passwd);
        EditText carNo = findViewById(R.id.car_no);
        rememberMeCheckBox = findViewById(R.id.remember_me);
        SharePreferencesManager sharePreferencesManager = new SharePreferencesManager(this);
        String loginPhone = sharePreferencesManager.getString("loginPhone");
        String defaultCustomerNumber = sharePreferencesManager.getString("defaultCustomerNumber");
        String loginPassword = sharePreferencesManager.getString("loginPassword");
        String loginCarNo = sharePreferencesManager.getString("loginCarNo");
        Boolean loginRememberMe = sharePreferencesManager.getBoolean("loginRememberMe");
        // The sound setting is read from a separate preferences file, defaulting to true. It is
        // copied into the manager's store only when true, so a false value leaves the manager's
        // entry untouched.
        SharedPreferences sharedPref = getSharedPreferences("TAXI_DRIVER_PARAM", MODE_PRIVATE);
        Boolean rideArrivingSound  = sharedPref.getBoolean("rideArrivingSound", true);
        if (rideArrivingSound) {
            sharePreferencesManager.setBoolean("rideArrivingSound", true);
        }
        // Fields are refilled only if the last successful login had remember-me ticked. Empty
        // saved values are skipped, so those fields keep their hints.
        if (loginRememberMe) {
            rememberMeCheckBox.setChecked(true);

            if (!TextUtils.isEmpty(loginPhone)) {
                contactNo.setText(loginPhone);
            }
            if (!TextUtils.isEmpty(loginPassword)) {
                passwd.setText(loginPassword);
            }
            if (!TextUtils.isEmpty(loginCarNo)) {
                carNo.setText(loginCarNo);
            }
        }
    }

    /**
     * Checks phone, then password, then car number, and stops at the first empty one, so only one
     * alert is shown per attempt. Returns true only when all three have text.
     */
    private boolean valid() {
        String mobile = getEditString(R.id.contact_no);
        String passwd = getEditString(R.id.passwd);
        String carNo = getEditString(R.id.car_no);
        if (StringUtil.isEmpty(mobile)) {
            displayAlert(R.string.input_error, R.string.input_mobile_error).show();
            return false;
        }
        if (StringUtil.isEmpty(passwd)) {
            displayAlert(R.string.input_error, R.string.input_passwd_error).show();
            return false;
        }
        if (StringUtil.isEmpty(carNo)) {
            displayAlert(R.string.input_error, R.string.input_car_no_error).show();
            return false;
        }
        return true;
    }

    public void download(View v) {
        // FLAG_ACTIVITY_NEW_TASK lets the page open in whichever app handles ACTION_VIEW, in its
        // own task.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse("https://driver-downloads.example/pub/driver-apk/index.html"));
        startActivity(i);
    }

    /**
     * Button handler: after validation it sends the login request asynchronously. The reply is
     * handled in the callback below, which either shows an alert or stores the session and moves
     * to HomeActivity.
     */
    public void login(View v) {
        if (valid()) {
            Log.d(TAG, "confirmRegister called");
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading.....");
            // Cancelable, so the user can close the dialog with Back while the request keeps
            // running; both callbacks still call dismiss on it.
            progressDialog.setCancelable(true);
            progressDialog.show();

            // Re-read after valid() and held in final locals so the anonymous callback sees the
            // values that were actually sent.
            final String mobile = getEditString(R.id.contact_no);
            final String passwd = getEditString(R.id.passwd);
            final String carNo = getEditString(R.id.car_no);
            String deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // The body carries only car number and device ID; phone and password go in the
            // Authorization header.
            String json = loginJson(carNo, deviceId);

            RequestBody body = RequestBody.create(JSON,json);
            // Builds "Basic " plus the Base64 of "mobile:passwd".
            String credential = Credentials.basic(mobile, passwd);
            Log.d(TAG, "credential prepared");
            Request request = new Request.Builder()
                    .url(getUrl("login"))
                    .header("Authorization", credential)
                    .post(body)
                    .build();
            // enqueue returns at once, and OkHttp calls one of the two methods on its own worker
            // thread.
            HttpUtils.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Reached on transport errors such as no connection or a timeout, not on HTTP
                    // error statuses, which arrive in onResponse.
                    progressDialog.dismiss();
                    Log.e(TAG, "register result fail", e);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            displayAlert(R.string.login_error, R.string.network_error).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    progressDialog.dismiss();
                    // The whole body is read as text. A reply that is not a JSON object makes the
                    // constructor below throw, which ends in the try-again alert.
                    String res = response.body().string();
                    try {
                        JSONObject loginRes = new JSONObject(res);
                        Log.d(TAG, "login result received");
                        // "success" must be present; if it is missing, getBoolean throws and the
                        // catch block handles it.
                        if (loginRes.getBoolean("success")) {
                            // Score is optional and is stored in the ScoreUtil instance only when
                            // the server sends it.
                            if (loginRes.has("score")) {
                                ScoreUtil.getInstance().setScore(loginRes.getInt("score"));
                            }
                            // These five fields are required. If any is missing, a JSONException
                            // skips everything after it, so nothing is stored and no navigation
                            // happens.
                            final String token = loginRes.getString("token");
                            final int driverId = loginRes.getInt("driver_id");
                            final String name = loginRes.getString("name");
                            final String storedCarNo = loginRes.getString("car_no");
                            final String driverNo = loginRes.getString("driver_no");
                            String carArea = loginRes.getString("car_area");
                            // An empty car_area falls back to "NT".
                            if (carArea == null || TextUtils.isEmpty(carArea)) {
                                carArea = "NT";
                            }
                            // Defaults to 10 when the server omits the interval.
                            int groupTransitionIntervalValue = 10;
                            if (loginRes.has("group_transition_interval")) {
                                groupTransitionIntervalValue = loginRes.getInt("group_transition_interval");
                            }
                            final String version;
                            boolean showVersionError = false;
                            if (loginRes.has("version")) {
                                version = loginRes.getString("version");

                                // For example, server "6.7" gives [6,7] against current [6,6,5]:
                                // majors match and 6 < 7, so the error is shown. Server "6.6.6"
                                // reaches the third check, where 5 < 6. Server "6.6" has no third
                                // part and passes.
                                int[] serverVersionInt = getVersion(version);
                                int[] currentVersionInt = getVersion("6.6.5");

                                // the server demands a newer app version than this one
                                if (serverVersionInt.length > 1 && currentVersionInt.length > 1) {
                                    if (currentVersionInt[0] < serverVersionInt[0]) {
                                        showVersionError = true;
                                    } else if (currentVersionInt[0] == serverVersionInt[0] && currentVersionInt[1] < serverVersionInt[1]) {
                                        showVersionError = true;
                                    } else if (currentVersionInt[0] == serverVersionInt[0] && currentVersionInt[1] == serverVersionInt[1] && serverVersionInt.length > 2 && currentVersionInt[2] < serverVersionInt[2]) {
                                        showVersionError = true;
                                    }

                                }

                                // An outdated app gets a blocking alert whose button kills the
                                // process. The return skips all storing and navigation.
                                if (showVersionError) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            displayAlert(R.string.version_error, R.string.version_error_msg, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    android.os.Process.killProcess(android.os.Process.myPid());
                                                    System.exit(1);
                                                }
                                            }).show();
                                        }
                                    });
                                    return;
                                }
                            }
                            final SharePreferencesManager sharePreferencesManager = new SharePreferencesManager(LoginActivity.this);
                            if (loginRes.has("admin_contact")) {
                                JSONObject adminContactJson = loginRes.getJSONObject("admin_contact");

                                // Each entry of codeValues is saved as "description:value" under
                                // keys adminContact0 to adminContact(n-1), with the count in
                                // adminContactSize.
                                JSONArray arr = adminContactJson.getJSONArray("codeValues");
                                sharePreferencesManager.setLong("adminContactSize", arr.length());
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject adminContact = arr.getJSONObject(i);
                                    String adminContactName = adminContact.getString("codeDescription");
                                    String adminContactNo = adminContact.getString("value");
                                    Log.d(TAG, "adminContact " + adminContactName + ":" + adminContactNo);
                                    sharePreferencesManager.setString("adminContact" + i, adminContactName + ":" + adminContactNo);
                                }
                            } else {
                                // The count is reset to 0 when the reply has no admin_contact, so
                                // entries saved at an earlier login fall outside the count.
                                sharePreferencesManager.setLong("adminContactSize", 0);
                            }

                            // The first successful login sets defaultCustomerNumber to the phone
                            // number. Later logins keep whatever value is already there.
                            if (TextUtils.isEmpty(sharePreferencesManager.getString("defaultCustomerNumber"))) {
                                sharePreferencesManager.setString("defaultCustomerNumber", mobile);
                            }

                            // Both branches write the same login values; only the loginRememberMe
                            // flag differs, and onCreate uses that flag to decide whether to
                            // refill the form.
                            if (rememberMeCheckBox.isChecked()) {
                                sharePreferencesManager.setString("loginPhone", mobile);
                                sharePreferencesManager.setString("loginPassword", passwd);
                                sharePreferencesManager.setString("loginCarNo", carNo);
                                sharePreferencesManager.setString("loginDriverName", name);
                                sharePreferencesManager.setString("loginDriverNo", driverNo);
                                sharePreferencesManager.setBoolean("loginRememberMe", true);
                                sharePreferencesManager.setString("loginCarArea", carArea);
                            } else {
                                sharePreferencesManager.setString("loginPhone", mobile);
                                sharePreferencesManager.setString("loginPassword", passwd);
                                sharePreferencesManager.setString("loginCarNo", carNo);
                                sharePreferencesManager.setString("loginDriverName", name);
                                sharePreferencesManager.setString("loginDriverNo", driverNo);
                                sharePreferencesManager.setBoolean("loginRememberMe", false);
                                sharePreferencesManager.setString("loginCarArea", carArea);
                            }
                            // Passes both the car number the user typed and the server's car_no,
                            // since they may differ.
                            gotoHome(token, mobile, carNo, name, storedCarNo, driverNo, driverId, passwd, groupTransitionIntervalValue);

                        } else {
                            // errorCode is required in a failure reply; without it, the catch
                            // block shows the try-again alert instead.
                            final int errorCode = loginRes.getInt("errorCode");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d(TAG, "login fail, display error msg");
                                    // MOBILE_NOT_FOUND and MOBILE_NOT_APPROVED get their own
                                    // messages. Any other code shows the generic wrong phone or
                                    // password message.
                                    switch (errorCode) {
                                        case MOBILE_NOT_FOUND:
                                            displayAlert(R.string.login_error, R.string.mobile_not_found).show();
                                            break;
                                        case MOBILE_NOT_APPROVED:
                                            displayAlert(R.string.login_error, R.string.mobile_not_yet_approve).show();
                                            break;
                                        default:
                                            displayAlert(R.string.login_error, R.string.input_mobile_passwd_error).show();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // Covers both a body that is not JSON and a missing required field.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                displayAlert(R.string.network_error, R.string.try_again_later).show();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        // Takes the first item of R.menu.login as the register entry, so that item must stay
        // first.
        MenuItem register = menu.getItem(0);
        SpannableString s = new SpannableString(getString(R.string.driver_new_register));
        // The span colors the whole title white so it stands out on the toolbar.
        s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
        register.setTitle(s);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.register:
                gotoRegister();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void gotoRegister() {
        // finish() takes login off the back stack, so Back from registration does not return here.
        startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
        finish();
    }

    /**
     * Passes the session values to HomeActivity as intent extras under fixed keys, which the
     * receiver must read by the same names. finish() then removes the login screen.
     */
    public void gotoHome(String token, String mobile, String carNo, String name, String storedCarNo, String driverNo, int driverId, String passwd, int groupTransitionInterval) {
        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
        Log.d(TAG, "login receive token");
        intent.putExtra("token", token);
        intent.putExtra("mobile", mobile);
        intent.putExtra("carNo", carNo);
        intent.putExtra("name", name);
        intent.putExtra("storedCarNo", storedCarNo);
        intent.putExtra("driverNo", driverNo);
        intent.putExtra("driverId", driverId);
        intent.putExtra("passwd", passwd);
        intent.putExtra("groupTransitionInterval", groupTransitionInterval);
        startActivity(intent);
        finish();
    }

    public void forgotPasswd(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.forgot_passwd_msg)
                .setTitle(R.string.forgot_passwd_title);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The button is fetched only after show(), because AlertDialog builds its buttons when it
        // is shown and getButton returns null before that.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.forgot_passwd_btn_color));
    }

    /**
     * JSONObject.quote adds quotes and escapes, so a car number such as AB"1 is sent as "AB\"1"
     * and still yields valid JSON.
     */
    String loginJson(String carNo, String deviceId) {
        return "{\"car_no\":" + JSONObject.quote(carNo) + ",\"device_id\":" + JSONObject.quote(deviceId) + "}";
    }

    /**
     * Splits on dots and converts each part to an int, e.g. "6.6.5" becomes [6,6,5]. If a part
     * fails to parse, the error is logged and that part and the ones after it stay 0, so "6.x.1"
     * gives [6,0,0].
     */
    public int[] getVersion(String version) {
        String[] sArr = version.split("\\.");
        int[] mArr = new int[sArr.length];
        try {
            for (int i = 0; i < sArr.length; i++)
                mArr[i] = Integer.valueOf(sArr[i]);
        } catch (Exception e) {
            Log.e(TAG, "fail to parse version string:" + version, e);
        }
        return mArr;
    }
}
