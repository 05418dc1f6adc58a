/*
 * Collects the driver's car number, taxi card name, service area and up to two photos, then posts
 * them as one multipart form to the "registerDetails" endpoint. onCreate reads the mobile number
 * from the intent, and bindView sets up the label and the area selector, which keeps carArea
 * current through onCheckedChanged. The two upload handlers open the image picker, and
 * onActivityResult decodes each result, saves it to internal storage and flags it as done.
 * gotoHome(View) validates, sends the form off the main thread, and on success stores the profile
 * and the saved image paths before sending the user to login.
 */
package com.raltavel.taxiapp.taxiappdriver;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raltavel.taxiapp.taxiappdriver.session.SessionManager;
import com.raltavel.taxiapp.taxiappdriver.util.HttpUtils;
import com.raltavel.taxiapp.taxiappdriver.util.ImagePicker;
import com.raltavel.taxiapp.taxiappdriver.util.SharePreferencesManager;
import com.raltavel.taxiapp.taxiappdriver.util.StringUtil;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterResultActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * onCreate replaces this initial value with the "mobile" extra before any other method reads
     * it.
     */
    private String mobileNo = "91234567";
    private final String TAG = RegisterResultActivity.class.getName();
    private String carArea;
    private SegmentedGroup carTypeSegment;
    private RadioButton taxiTownBtn,taxiNtBtn,taxiLantauBtn;
    /**
     * Set only when a REQUEST_DRIVER_NO_PHOTO result arrives, and valid() requires it before
     * submission.
     */
    private boolean uploadCarNo = false;
    private boolean uploadTaxiNo = false;
    /**
     * gotoHome compresses this bitmap without a null check, relying on valid() having seen
     * uploadCarNo, which is set in the same result branch.
     */
    private Bitmap driverNoBitmap = null;
    private Bitmap taxiNoBitmap = null;
    /**
     * Paths returned by ImagePicker.saveToInternalStorage, written to shared preferences only
     * after a successful submission.
     */
    private String mDriverNoBitmapPath,mTaxiNoBitmapPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mobileNo = getIntent().getStringExtra("mobile");
        setContentView(R.layout.register_result_activity);
        bindView();
    }

    private void bindView() {
        TextView registerLbl = findViewById(R.id.register_result_lbl);
        String msgA = getString(R.string.register_result_msg1);
        String msgB = getString(R.string.register_result_msg2);
        // The mobile number sits between the two localized message halves.
        registerLbl.setText(msgA+mobileNo+msgB);
        carTypeSegment = findViewById(R.id.carTypeSegment);
        carTypeSegment.setTintColor(Color.parseColor("#D0021B"));
        carTypeSegment.setOnCheckedChangeListener(this);
        taxiTownBtn = findViewById(R.id.taxiTownBtn);
        taxiNtBtn = findViewById(R.id.taxiNtBtn);
        taxiLantauBtn = findViewById(R.id.taxiLantauBtn);
        // Checking the NT button fires this activity's onCheckedChanged, so carArea already holds
        // "NT" before the user touches the selector.
        taxiNtBtn.toggle();

    }

    /**
     * Each area button sets its own tint and the carArea code sent as the "car_area" form field;
     * any other id leaves both unchanged.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId){
            case R.id.taxiTownBtn:
                carTypeSegment.setTintColor(Color.parseColor("#D0021B"));
                carArea = "TOWN";
                break;
            case R.id.taxiNtBtn:
                carTypeSegment.setTintColor(Color.parseColor("#16A085"));
                carArea = "NT";
                break;
            case R.id.taxiLantauBtn:
                carTypeSegment.setTintColor(Color.parseColor("#4A90E2"));
                carArea = "LANTAU";
                break;
        }
    }

    /**
     * Disables the submit button as soon as input is valid so a second tap can't post twice; only
     * the two failure paths enable it again.
     */
    public void gotoHome(View view) {
        if(!valid()) {
            return;
        }
        Button btn = findViewById(R.id.button);
        btn.setEnabled(false);
        Log.d(TAG,"confirmRegister called");
        final ProgressDialog progressDialog = new ProgressDialog(RegisterResultActivity.this);
        progressDialog.setMessage("Loading.....");
        // The dialog can be dismissed with back, but that does not cancel the request already
        // queued.
        progressDialog.setCancelable(true);;
        progressDialog.show();

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 is ignored and the full image is kept.
        driverNoBitmap.compress(Bitmap.CompressFormat.PNG, 0, bao);
        byte[] ba = bao.toByteArray();
        ByteArrayOutputStream bao2 = new ByteArrayOutputStream();
        // With no taxi photo picked, bao2 stays empty and ba2 has length 0, so the check below
        // leaves the "taxiNoImage" part out.
        if (taxiNoBitmap != null) {
            taxiNoBitmap.compress(Bitmap.CompressFormat.PNG, 0, bao2);
        }
        byte[] ba2 = bao2.toByteArray();
        String carNo = getEditString(R.id.car_no);
        String taxiCardName = getEditString(R.id.taxi_driver_no);

        // The bytes from the REQUEST_DRIVER_NO_PHOTO result go into the "carNoImage" part.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("mobile",mobileNo)
                .addFormDataPart("carNo",carNo)
                .addFormDataPart("taxiCardName",taxiCardName)
                .addFormDataPart("car_area", carArea)
                .addFormDataPart("carNoImage", "carNo.png",
                        RequestBody.create(MEDIA_TYPE_PNG, ba));
        if (ba2.length > 0) {
            builder.addFormDataPart("taxiNoImage", "taxiNo.png", RequestBody.create(MEDIA_TYPE_PNG, ba2));
        }
        RequestBody requestBody = builder.build();

        Request request = new Request.Builder()
                .url(getUrl("registerDetails"))
                .post(requestBody)
                .build();


        // OkHttp runs these callbacks on a background thread, so every view change and alert is
        // posted through runOnUiThread.
        HttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                Log.e(TAG,"register result fail",e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btn.setEnabled(true);
                        displayAlert(R.string.driver_register, R.string.network_error).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                progressDialog.dismiss();
                String jsonData = response.body().string();
                Log.d(TAG,"register result="+jsonData);
                // success starts false, so a body that is not JSON or lacks a boolean "success" is
                // treated like a rejection and the user is told to try again later.
                boolean success = false;
                try {
                    success = new JSONObject(jsonData).getBoolean("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn.setEnabled(true);
                            displayAlert(R.string.driver_register, R.string.try_again_later).show();
                        }
                    });
                    return;
                }

                SessionManager sessionManager = new SessionManager(getApplicationContext());

                SharePreferencesManager shareSession = new SharePreferencesManager(RegisterResultActivity.this);

                // Each path is stored only if that photo was picked in this screen, so an earlier
                // stored value is kept when a photo was skipped.
                if(mDriverNoBitmapPath != null)
                    shareSession.setString("pathDriverNo", mDriverNoBitmapPath);

                if(mTaxiNoBitmapPath != null)
                    shareSession.setString("pathCarNo", mTaxiNoBitmapPath);

                sessionManager.storeUserProfile(mobileNo,"",carNo,taxiCardName);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user reaches login only by tapping the success alert's button.
                        displayAlert(R.string.driver_register, R.string.driver_register_success_msg,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gotoLogin();
                            }
                        }).show();
                    }
                });
            }
        });

    }

    private  void gotoHome(){
        Intent intent = new Intent(this,HomeActivity.class);
        startActivity(intent);
        finish();
    }

    private void gotoLogin(){
        Intent intent = new Intent(this,LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Checks run in a fixed order (taxi card name, car number, then the photo flag); the first
     * failure shows its own alert and returns false. The taxi photo is not required.
     */
    private boolean valid(){
        String carNo = getEditString(R.id.car_no);
        String taxiDriverNo = getEditString(R.id.taxi_driver_no);

        if(StringUtil.isEmpty(taxiDriverNo)){
            displayAlert(R.string.input_error, R.string.input_taxi_card_name_error).show();
            return false;
        }
        if(StringUtil.isEmpty(carNo)){
            displayAlert(R.string.input_error, R.string.input_car_no_error).show();
            return false;
        }
        if(!uploadCarNo){
            displayAlert(R.string.input_error, R.string.input_car_no_photo_error).show();
            return false;
        }
        return true;
    }

    /**
     * Its result is handled under REQUEST_DRIVER_NO_PHOTO and fills driverNoBitmap.
     */
    public void uploadTaxiDriverNo(View view) {

        startActivityForResult(ImagePicker.getPickImageIntent(this),
                REQUEST_DRIVER_NO_PHOTO);
    }


    /**
     * Its result is handled under REQUEST_TAXI_NO_PHOTO and fills taxiNoBitmap.
     */
    public void uploadCarNo(View view) {
        startActivityForResult(ImagePicker.getPickImageIntent(this),
                REQUEST_TAXI_NO_PHOTO);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves the bitmap, path and flag from any earlier pick
        // unchanged, and such results are not passed to super.
        if (resultCode == RESULT_OK
                ) {
            switch (requestCode){
                case REQUEST_DRIVER_NO_PHOTO:
                    driverNoBitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                    Button btn_driver = findViewById(R.id.upload_taxi_driver_no);

                    // The returned path is kept until a successful submission writes it to
                    // preferences.
                    mDriverNoBitmapPath = ImagePicker.saveToInternalStorage(driverNoBitmap, "driverNoImage",RegisterResultActivity.this);

                    // Recolouring the button is the only visual sign that this photo has been
                    // picked.
                    btn_driver.setBackgroundColor(getResources().getColor(R.color.upload_photo_complete_btn_color));
                    uploadCarNo = true;
                    break;
                case REQUEST_TAXI_NO_PHOTO:
                    taxiNoBitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                    Button btn = findViewById(R.id.upload_car_no);

                    mTaxiNoBitmapPath = ImagePicker.saveToInternalStorage(taxiNoBitmap, "taxiNoImage",RegisterResultActivity.this);

                    btn.setBackgroundColor(getResources().getColor(R.color.upload_photo_complete_btn_color));
                    uploadTaxiNo = true;
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }

    }
}
