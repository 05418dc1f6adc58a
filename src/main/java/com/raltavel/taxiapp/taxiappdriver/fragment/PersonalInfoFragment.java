/*
 * Lets a logged-in driver view and edit profile details (name, car number, driver number and
 * service area), attach two photos, and change the password. onCreateView fills the fields from
 * values stored under SharePreferencesManager keys. onActivityResult keeps each picked photo in
 * memory and saves a copy to storage. update() validates the form, posts it as multipart to
 * updateProfile, writes the new values back to preferences and logs out when anything changed.
 * changePassword() shows a dialog that posts JSON to updatePasswd. The host must implement
 * OnFragmentInteractionListener and is cast to HomeActivity for alerts, token, URLs and logout.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.raltavel.taxiapp.taxiappdriver.BaseActivity;
import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.util.HttpUtils;
import com.raltavel.taxiapp.taxiappdriver.util.ImagePicker;
import com.raltavel.taxiapp.taxiappdriver.util.SharePreferencesManager;
import com.raltavel.taxiapp.taxiappdriver.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class PersonalInfoFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private static final String TAG = PersonalInfoFragment.class.getName();
    // the fragment initialization parameters
    private static final String ARG_TOKEN = "token";
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
     * which photo slot the picked image fills.
     */
    private static final int REQUEST_DRIVER_NO_PHOTO = 10000;
    private static final int REQUEST_TAXI_NO_PHOTO = 10001;


    private String mParam1;
    private String mParam2;
    private Button changePasswordBtn;

    /**
     * Host activity, set in onAttach and cleared in onDetach, so onButtonPressed does nothing once
     * the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Session token read from the arguments bundle; only changePassword uses it, while update()
     * asks HomeActivity for its token instead.
     */
    private String token;
    private EditText driverName;
    private EditText carNo;
    private EditText driverNo;
    private Button updateButton;
    private Button uploadDriverNoBtn;
    /**
     * Photos picked in this session; each stays null until onActivityResult fills it, and a
     * non-null value is what makes update() attach that image and set its upload flag.
     */
    private Bitmap driverNoBitmap = null;
    private Bitmap taxiNoBitmap = null;
    /**
     * Storage paths of the saved picks; they are written to preferences only after a successful
     * profile update, and onCreateView later reloads the images from those stored paths.
     */
    private String mdriverNoBitmapPath;
    private String mtaxiNoBitmapPath;
    private Button uploadTaxiNoBtn;
    private SegmentedGroup carTypeSegment;
    /**
     * Area code loaded from loginCarArea and then overwritten by onCheckedChanged with TOWN, NT or
     * LANTAU; update() sends it as car_area unless the stored area is ALL.
     */
    private String carArea;
    private RadioButton taxiTownBtn;
    private RadioButton taxiNtBtn;
    private RadioButton taxiLantauBtn;
    private TextView carAreaLabel;

    public PersonalInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param token token.
     * @return A new instance of fragment PersonalInfoFragment.
     */
    public static PersonalInfoFragment newInstance(String token) {
        PersonalInfoFragment fragment = new PersonalInfoFragment();
        // Putting the token in the arguments bundle rather than a field lets the framework restore
        // it when it recreates the fragment.
        Bundle args = new Bundle();
        args.putString(ARG_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent if the fragment was built with the bare constructor; token then
        // stays null and the password request sends a null token.
        if (getArguments() != null) {
            token  = getArguments().getString(ARG_TOKEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layoutView = inflater.inflate(R.layout.fragment_personal_info, container, false);
        driverName = layoutView.findViewById(R.id.driver_name);
        carNo = layoutView.findViewById(R.id.car_no);
        driverNo = layoutView.findViewById(R.id.driver_no);
        // Fields start from the values saved at login, and update() compares against these same
        // keys to decide whether anything changed.
        SharePreferencesManager sharePreferencesManager = new SharePreferencesManager(this.getActivity());
        carNo.setText(sharePreferencesManager.getString("loginCarNo"));
        driverName.setText(sharePreferencesManager.getString("loginDriverName"));
        driverNo.setText(sharePreferencesManager.getString("loginDriverNo"));
        changePasswordBtn = layoutView.findViewById(R.id.change_password_btn);
        updateButton = layoutView.findViewById(R.id.save_btn);
        uploadDriverNoBtn = layoutView.findViewById(R.id.upload_driver_no_btn);
        uploadTaxiNoBtn = layoutView.findViewById(R.id.upload_taxi_no_btn);
        changePasswordBtn.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        uploadDriverNoBtn.setOnClickListener(this);
        uploadTaxiNoBtn.setOnClickListener(this);
        // The tint is set before any button is checked, so the segment has a colour even when the
        // stored area matches none of the three buttons.
        carTypeSegment = layoutView.findViewById(R.id.carTypeSegment);
        carTypeSegment.setTintColor(Color.parseColor("#D0021B"));
        carTypeSegment.setOnCheckedChangeListener(this);
        carAreaLabel = layoutView.findViewById(R.id.car_area_lbl);
        taxiTownBtn = layoutView.findViewById(R.id.taxiTownBtn);
        taxiNtBtn = layoutView.findViewById(R.id.taxiNtBtn);
        taxiLantauBtn = layoutView.findViewById(R.id.taxiLantauBtn);
        carArea = sharePreferencesManager.getString("loginCarArea");
        // Drivers whose area is ALL cannot choose an area: the whole selector is hidden, and
        // update() sends car_area ALL whatever carArea holds.
        if ("ALL".equals(carArea)){
            carAreaLabel.setVisibility(View.GONE);
            carTypeSegment.setVisibility(View.GONE);
            carAreaLabel.setVisibility(View.GONE);
            taxiTownBtn.setVisibility(View.GONE);
            taxiNtBtn.setVisibility(View.GONE);
            taxiLantauBtn.setVisibility(View.GONE);
        }else{
            carAreaLabel.setVisibility(View.VISIBLE);
            carTypeSegment.setVisibility(View.VISIBLE);
            carAreaLabel.setVisibility(View.VISIBLE);
            taxiTownBtn.setVisibility(View.VISIBLE);
            taxiNtBtn.setVisibility(View.VISIBLE);
            taxiLantauBtn.setVisibility(View.VISIBLE);
        }
        // The checked-change listener is already attached, so toggling a button also runs
        // onCheckedChanged, which resets the tint and carArea; ALL or an unknown value leaves no
        // button checked.
        if ("TOWN".equals(carArea)){
            taxiTownBtn.toggle();
        }else if ("NT".equals(carArea)){
            taxiNtBtn.toggle();
        }else if ("LANTAU".equals(carArea)){
            taxiLantauBtn.toggle();
        }
        // Shows any photos whose paths were stored after earlier successful updates.
        ImagePicker.loadImageFromStorage(sharePreferencesManager.getString("pathDriverNo"), "driverNoImage", layoutView);
        ImagePicker.loadImageFromStorage(sharePreferencesManager.getString("pathCarNo"), "taxiNoImage", layoutView);
        return layoutView;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Maps the checked radio id to an area code and a segment tint; any other id leaves
        // carArea unchanged.
        switch (checkedId) {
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
     * Forwards a Uri to the host listener; does nothing after onDetach has cleared it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host lacks the listener, rather than later on first use.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Checks the three text fields in order and stops at the first empty one, showing a single
     * alert for it; returns true only when none is empty. Whether whitespace-only text counts as
     * empty is up to StringUtil.isEmpty.
     */
    private boolean valid() {
        String driverNameString = driverName.getText().toString();
        String carNoString = carNo.getText().toString();
        String driverNoString = driverNo.getText().toString();
        if (StringUtil.isEmpty(driverNameString)) {
            ((HomeActivity) getActivity()).displayAlert(R.string.input_error, R.string.input_driver_name_error).show();
            return false;
        } else if (StringUtil.isEmpty(carNoString)) {
            ((HomeActivity) getActivity()).displayAlert(R.string.input_error, R.string.input_taxi_no_error).show();
            return false;
        } else if (StringUtil.isEmpty(driverNoString)) {
            ((HomeActivity) getActivity()).displayAlert(R.string.input_error, R.string.input_car_no_photo_error).show();
            return false;
        }

        return true;
    }

    private void update() {
        if (valid()) {
            // The dialog is cancelable, so the user can dismiss it while the request carries on;
            // both callbacks dismiss it again when the request ends.
            final ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setMessage("Loading.....");
            progress.setCancelable(true);
            progress.show();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte driverNoFileContent[] = null;
            byte taxiFileContent[] = null;
            // hasNewData later becomes needLogout. It is set by either newly picked photo, or by
            // any text field or the area differing from the stored login values.
            Boolean hasNewData = false;
            Boolean driverNoFileUpload = false;
            Boolean taxiNoFileUpload = false;
            if (driverNoBitmap != null){
                stream = new ByteArrayOutputStream();
                // PNG is lossless, so Bitmap.compress ignores the quality argument 0; the
                // resulting bytes become a file part below.
                driverNoBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                driverNoFileContent = stream.toByteArray();
                hasNewData = true;
                driverNoFileUpload = true;

            }
            if (taxiNoBitmap != null){
                stream = new ByteArrayOutputStream();
                taxiNoBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                taxiFileContent = stream.toByteArray();
                hasNewData = true;
                taxiNoFileUpload = true;

            }

            SharePreferencesManager sharePreferencesManager = new SharePreferencesManager(this.getActivity());
            String loginDriverName = sharePreferencesManager.getString("loginDriverName");
            String loginCarNo = sharePreferencesManager.getString("loginCarNo");
            String loginDriverNo = sharePreferencesManager.getString("loginDriverNo");
            String loginCarArea = sharePreferencesManager.getString("loginCarArea");
            String driverNameString = driverName.getText().toString();
            String carNoString = carNo.getText().toString();
            String driverNoString = driverNo.getText().toString();
            // TextUtils.equals treats two nulls as equal. For example, if only the area moves from
            // TOWN to NT and no photo was picked, this check alone sets hasNewData to true.
            if (!TextUtils.equals(loginCarNo, carNoString) || !TextUtils.equals(loginDriverNo, driverNoString) ||
                    !TextUtils.equals(loginDriverName, driverNameString) ||
                    !TextUtils.equals(loginCarArea,carArea)){
                hasNewData = true;
            }

            MultipartBody.Builder builder = null;
            // Branches on the stored area, not on the current carArea: an ALL driver always sends
            // ALL, and other drivers send the segment's selection. The two builders are otherwise
            // identical.
            if ("ALL".equals(loginCarArea)){
                 // Boolean.toString sends the upload flags as the strings true or false.
                 builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("token", ((HomeActivity)getActivity()).getToken())
                        .addFormDataPart("name", driverName.getText().toString())
                        .addFormDataPart("carNo", carNo.getText().toString())
                        .addFormDataPart("taxiNo", driverNo.getText().toString())
                        .addFormDataPart("car_area", "ALL")
                        .addFormDataPart("driver_no_file_uploaded", driverNoFileUpload.toString())
                        .addFormDataPart("car_no_file_uploaded", taxiNoFileUpload.toString());

            }else{
                 builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("token", ((HomeActivity)getActivity()).getToken())
                        .addFormDataPart("name", driverName.getText().toString())
                        .addFormDataPart("carNo", carNo.getText().toString())
                        .addFormDataPart("taxiNo", driverNo.getText().toString())
                        .addFormDataPart("car_area", carArea)
                        .addFormDataPart("driver_no_file_uploaded", driverNoFileUpload.toString())
                        .addFormDataPart("car_no_file_uploaded", taxiNoFileUpload.toString());

            }
            // Image parts are added only for photos picked in this session, so they match the two
            // upload flags already in the form.
            if (driverNoFileContent != null) {
                builder.addFormDataPart("carNoImage", "carNo.png", RequestBody.create(BaseActivity.MEDIA_TYPE_PNG, driverNoFileContent));
            }
            if (taxiFileContent != null) {
                builder.addFormDataPart("taxiNoImage", "taxiNo.png", RequestBody.create(BaseActivity.MEDIA_TYPE_PNG, taxiFileContent));
            }

            MultipartBody body = builder.build();

            // HomeActivity builds the endpoint URL from the name updateProfile.
            Request request = new Request.Builder().url(((HomeActivity) getActivity()).getUrl("updateProfile"))
                    .post(body)
                    .build();

            // Copied into a final local so the anonymous callback can read it.
            final Boolean needLogout = hasNewData;
            // enqueue runs the request on OkHttp's background threads, and both callbacks run off
            // the main thread, which is why every UI step goes through runOnUiThread.
            HttpUtils.getClient().newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    progress.dismiss();
                    Log.e(TAG, "register result fail", e);
                    // The fragment may be detached before the response arrives; getActivity() is
                    // then null and the alert is skipped.
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((HomeActivity) getActivity()).displayAlert(R.string.update_profile, R.string.network_error).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    progress.dismiss();
                    // string() reads the whole body at once and closes it.
                    String result = response.body().string();
                    Log.d(TAG, "register result=" + result);
                    if (getActivity() == null) return;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // getBoolean throws if success is missing, which lands in the catch and
                        // shows the retry alert. A success of false shows nothing at all, because
                        // the progress dialog has already been dismissed.
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            SharePreferencesManager sharePreferencesManager = new SharePreferencesManager(getActivity());
                            // Stores the submitted text values, so the next change check in
                            // update() compares against them.
                            sharePreferencesManager.setString("loginCarNo", carNoString);
                            sharePreferencesManager.setString("loginDriverName", driverNameString);
                            sharePreferencesManager.setString("loginDriverNo", driverNoString);
                            // These paths are non-null only when a photo was picked, and storing
                            // them makes onCreateView show the new image next time.
                            if (mdriverNoBitmapPath != null){
                                sharePreferencesManager.setString("pathDriverNo", mdriverNoBitmapPath);
                            }

                            if (mtaxiNoBitmapPath != null){
                                sharePreferencesManager.setString("pathCarNo", mtaxiNoBitmapPath);
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "成功更改", Toast.LENGTH_LONG).show();
                                    // Any change to text, area or photos ends the session through
                                    // HomeActivity.logout; a save with nothing changed only shows
                                    // the toast.
                                    if (needLogout){
                                        ((HomeActivity) getActivity()).logout();
                                    }
                                }
                            });

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure or any other exception in the success branch shows a
                        // generic try-again alert.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                BaseActivity.displayAlert(getActivity(), R.string.network_error, R.string.try_again_later).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Builds a three-field password dialog in code. The positive button checks the fields locally
     * and then posts them as JSON, with the outcome reported by toast or alert.
     */
    public void changePassword() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("更改密碼");

        final EditText oldPass = new EditText(getActivity());
        final EditText newPass = new EditText(getActivity());
        final EditText confirmPass = new EditText(getActivity());



        // Masks typed characters in all three fields.
        oldPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPass.setTransformationMethod(PasswordTransformationMethod.getInstance());

        oldPass.setHint("舊密碼");
        newPass.setHint("新密碼");
        confirmPass.setHint("確認新密碼");

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(oldPass);
        layout.addView(newPass);
        layout.addView(confirmPass);

        alert.setView(layout);

        alert.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                // Requires the new and confirm fields to be non-empty and identical. The old
                // password is not checked locally and may be empty.
                if (newPass.getText().length() !=0 && confirmPass.getText().length() !=0 && TextUtils.equals(newPass.getText().toString(), confirmPass.getText().toString())){

                    Map<String, String> params = new HashMap<>();
                    params.put("token", token);
                    // The confirm field's value is sent as the new password; at this point it
                    // equals the new field.
                    params.put("newPassword", confirmPass.getText().toString());
                    params.put("oldPassword", oldPass.getText().toString());

                    // serializeNulls keeps a null token in the JSON as an explicit null instead of
                    // dropping the key.
                    Gson gson = new GsonBuilder().serializeNulls().create();
                    String json = gson.toJson(params);
                    RequestBody body = RequestBody.create(BaseActivity.JSON, json);
                    final Request request = new Request.Builder()
                            .url(((HomeActivity) getActivity()).getUrl("updatePasswd"))
                            .post(body)
                            .build();

                    // As in update(), these callbacks run on a background thread, so every UI step
                    // is posted with runOnUiThread.
                    HttpUtils.getClient().newCall(request).enqueue(new Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, "updatePassword  result fail", e);
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    BaseActivity.displayAlert(getActivity(), R.string.network_error, R.string.try_again_later).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            String result = response.body().string();
                            Log.d(TAG, "updatePassword result=" + result);
                            if (getActivity() == null) return;
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                boolean success = jsonObject.getBoolean("success");
                                if (success){
                                    SharePreferencesManager sharePreferencesManager = new SharePreferencesManager(getActivity());
                                    // Saves the new password under loginPassword only after the
                                    // server reports success.
                                    sharePreferencesManager.setString("loginPassword", confirmPass.getText().toString());
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialog.cancel();
                                            Toast.makeText(getActivity(), "成功更改密碼", Toast.LENGTH_LONG).show();
                                        }
                                    });

                                }else{
                                    int errorCode = jsonObject.getInt("errorCode");
                                    // A false success shows the same generic try-again alert as a
                                    // network failure.
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            BaseActivity.displayAlert(getActivity(), R.string.network_error, R.string.try_again_later).show();
                                        }
                                    });
                                }
                                Log.d(TAG, "updatePassword  result=" + result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        BaseActivity.displayAlert(getActivity(), R.string.network_error, R.string.try_again_later).show();
                                    }
                                });
                            }
                        }
                    });
                }else {
                    // Also shown when either new field is empty, since the condition above rejects
                    // that case together with a mismatch.
                    Toast.makeText(getActivity(), "新密碼和確認新密碼並不一樣!", Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();

    }

    @Override
    public void onClick(View v) {
        // One listener serves all the buttons; the area radio buttons report through
        // onCheckedChanged instead.
        switch (v.getId()){
            case R.id.change_password_btn:
                changePassword();
                break;
            case R.id.save_btn:
                update();
                break;
            // The image-view ids share the picker path with the upload buttons.
            case R.id.carNoImage:
            case R.id.upload_taxi_no_btn:
                // The request code records which photo slot the picked image belongs to when the
                // result comes back.
                startActivityForResult(ImagePicker.getPickImageIntent(getActivity()), REQUEST_TAXI_NO_PHOTO);
                break;
            case R.id.driverNoImage:
            case R.id.upload_driver_no_btn:
                startActivityForResult(ImagePicker.getPickImageIntent(getActivity()), REQUEST_DRIVER_NO_PHOTO);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick is ignored, so any earlier pick stays in place; unknown request codes
        // reach super only when the result is OK.
        if (resultCode == getActivity().RESULT_OK){
            SharePreferencesManager sharePreferencesManager = new SharePreferencesManager(this.getActivity());
            switch (requestCode){
                case REQUEST_TAXI_NO_PHOTO:
                    // Keeps the bitmap for upload, saves a copy to internal storage, shows it from
                    // that path and recolours the button to mark the pick as done. The path
                    // reaches preferences only after a successful update.
                    taxiNoBitmap = ImagePicker.getImageFromResult(getActivity(), resultCode, data);
                    mtaxiNoBitmapPath  = ImagePicker.saveToInternalStorage(taxiNoBitmap, "taxiNoImage", getActivity());
                    ImagePicker.loadImageFromStorage(mtaxiNoBitmapPath, "taxiNoImage", getView());
                    uploadTaxiNoBtn.setBackgroundColor(getResources().getColor(R.color.upload_photo_complete_btn_color));
                    break;
                case REQUEST_DRIVER_NO_PHOTO:
                    // Same steps as the taxi photo, filling the driver-number slot instead.
                    driverNoBitmap = ImagePicker.getImageFromResult(getActivity(), resultCode, data);
                    mdriverNoBitmapPath  = ImagePicker.saveToInternalStorage(driverNoBitmap, "driverNoImage", getActivity());
                    ImagePicker.loadImageFromStorage(mdriverNoBitmapPath, "driverNoImage", getView());
                    uploadDriverNoBtn.setBackgroundColor(getResources().getColor(R.color.upload_photo_complete_btn_color));
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
