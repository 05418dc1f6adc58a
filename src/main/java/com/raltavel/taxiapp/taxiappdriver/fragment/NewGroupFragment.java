/*
 * Collects a new group's name, description, membership fee and optional picture, checks them, and
 * posts them as a multipart form to the createGroup endpoint. The confirm button checks the fee
 * and that the name is not blank, then calls createGroup, which applies the length check in
 * valid() before building the request. The upload button starts an image picker with
 * REQUEST_GROUP_PHOTO, and onActivityResult stores the picked bitmap, which createGroup later
 * encodes as PNG and attaches. On success the host is sent createGroupUri, while the back button
 * sends cancelCreateGroupUri.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.raltavel.taxiapp.taxiappdriver.BaseActivity;
import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.util.HttpUtils;
import com.raltavel.taxiapp.taxiappdriver.util.ImagePicker;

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

public class NewGroupFragment extends Fragment implements View.OnClickListener{
    private static final String TAG = NewGroupFragment.class.getName();
    /**
     * The request code that onActivityResult matches to recognise the image picker's result.
     */
    private static final int REQUEST_GROUP_PHOTO = 10003;

    private static final String ARG_TOKEN = "token";

    private String token;

    private Button uploadGroupImageBtn;

    private EditText groupNameText;
    private EditText descriptionText;
    private EditText membershipFeeText;

    private OnFragmentInteractionListener mListener;

    /**
     * Stays null until a picture is picked; in that case createGroup sends the form without an
     * image part.
     */
    private Bitmap groupImageBitmap = null;

    public NewGroupFragment() {
    }

    public static NewGroupFragment newInstance(String token) {
        NewGroupFragment fragment = new NewGroupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            token = getArguments().getString(ARG_TOKEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_group, container, false);
        Button backToHomeBtn = view.findViewById(R.id.back_to_home);
        backToHomeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mListener is set in onAttach, which runs before onCreateView, so it is available
                // by the time the button can be tapped.
                mListener.onFragmentInteraction(HomeActivity.cancelCreateGroupUri);
            }

        });

        Button confirmNewGroupBtn = view.findViewById(R.id.confirm_new_group);

        groupNameText = view.findViewById(R.id.group_name);
        descriptionText = view.findViewById(R.id.group_description);
        membershipFeeText = view.findViewById(R.id.group_membership_fee);

        confirmNewGroupBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String groupName = groupNameText.getText().toString();
                // Spaces are stripped only for the blank check below, so a name made only of
                // spaces is rejected; createGroup still receives the original text, spaces
                // included.
                groupName = groupName.replace(" ", "");
                // The fee must be an integer from 0 to 100; anything else, even too many digits for
                // an int, gets the alert.
                if (TextUtils.isEmpty(membershipFeeText.getText().toString())|| !membershipFeeText.getText().toString().matches("\\d{1,3}")|| Integer.parseInt(membershipFeeText.getText().toString())>100){
                    // For example "150" matches the digit pattern but fails the range check, while
                    // "1000" already fails the pattern, so parseInt never sees a number too large
                    // for an int.
                    BaseActivity.displayAlert(getActivity(), R.string.input_error, R.string.membership_fee_error).show();
                    return ;
                }

                if ( TextUtils.isEmpty(groupNameText.getText().toString()) || TextUtils.isEmpty(groupName)){
                    BaseActivity.displayAlert(getActivity(), R.string.db_error, R.string.input_group_error).show();
                }else{
                    // Long.parseLong cannot fail here, because the fee has already matched one to
                    // three digits.
                    createGroup(groupNameText.getText().toString(), descriptionText.getText().toString(),Long.parseLong(membershipFeeText.getText().toString()));
                }
            }

        });

        uploadGroupImageBtn = view.findViewById(R.id.upload_group_image_btn);
        uploadGroupImageBtn.setOnClickListener(this);
        return view;
    }

    /**
     * Does nothing when the fragment is not attached, since onDetach clears mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    private void createGroup(String groupName, String groupDescription,Long membershipFee) {

        // valid() runs before the dialog is shown, so a rejected name leaves no progress dialog
        // open.
        if ( valid() == false ) return;

        Log.d(TAG, "newGroup called");

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(true);
        progressDialog.show();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] bytes = null;

        if ( this.groupImageBitmap != null) {
            stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 does not change the image.
            this.groupImageBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            bytes = stream.toByteArray();
        }

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", ((HomeActivity)getActivity()).getToken())
                .addFormDataPart("group_name", groupName)
                .addFormDataPart("group_description", groupDescription)
                .addFormDataPart("membership_fee", membershipFee.toString());

        if ( bytes !=  null ) {
            // The image is a file part named groupImage.png with the PNG media type; without a
            // picked picture the form has only the four text fields.
            bodyBuilder.addFormDataPart("group_image_file", "groupImage.png",RequestBody.create(HomeActivity.MEDIA_TYPE_PNG, bytes));
        }
        RequestBody body = bodyBuilder.build();

        Request request = new Request.Builder()
                .url(BaseActivity.getUrl("createGroup"))
                .post(body)
                .build();

        HttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                Log.e(TAG, "createGroup result fail", e);
                // If the fragment was detached before the callback, nothing further happens.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.displayAlert(getActivity(), R.string.login_error, R.string.network_error).show();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                progressDialog.dismiss();
                String responseString = response.body().string();
                if (getActivity() == null) return;
                try {
                    Log.d(TAG, "update result=" + responseString);
                    JSONObject res = new JSONObject(responseString);

                    Log.d(TAG, "update result=" + res + ", res");
                    if ( res.getBoolean("success") ){
                        // successfully created group, go back to mygroup main list
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Sent on the UI thread; the host decides what createGroupUri
                                // shows next.
                                mListener.onFragmentInteraction(HomeActivity.createGroupUri);
                            }
                        });
                    }
                    else{
                        int errorCode = res.getInt("errorCode");
                        // A failure reply without errorCode throws here and falls to the catch
                        // below, which shows the generic alert.
                        BaseActivity.displayError(getActivity(), errorCode, R.string.create_new_group_error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseActivity.displayAlert(getActivity(), R.string.network_error, R.string.try_again_later).show();
                        }
                    });
                }
            }
        });
    }

    private boolean valid() {
        String groupName = groupNameText.getText().toString();

        // Names longer than four characters are refused, spaces included: "abcd" passes, while
        // "abcde" and "ab cd" get the max-length alert. toString never returns null, so the null
        // test always passes.
        if ( groupName != null && groupName.length() > 4  ) {
            Log.d(TAG, "invalid groupName="+groupName);
            BaseActivity.displayAlert(getActivity(), R.string.input_error, R.string.group_name_max_length_error).show();
            return false;
        }

        return true;
    }

    String getJson(String token, String groupName, String groupDescription){
        // Builds the JSON by concatenation, for example
        // {"token":"t","group_name":"g","group_description":"d"} for those three values.
        return "{\"token\":\""+ token +"\",\"group_name\":\""+ groupName + "\",\"group_description\":\""+ groupDescription + "\"}";
    }

    @Override
    public void onClick(View view) {
        // In onCreateView only the upload button is registered with this listener.
        if ( view.getId() == R.id.upload_group_image_btn ) {
            startActivityForResult(ImagePicker.getPickImageIntent(getActivity()), REQUEST_GROUP_PHOTO);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed pick is ignored entirely, leaving any earlier bitmap and button
        // colour in place.
        if ( resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case REQUEST_GROUP_PHOTO:
                    this.groupImageBitmap = ImagePicker.getImageFromResult(getActivity(), resultCode, data);
                    // The colour marks that a picture is ready; nothing in this class resets it.
                    this.uploadGroupImageBtn.setBackgroundColor(getResources().getColor(R.color.upload_photo_complete_btn_color));

                    break;
                default:
                    // Other request codes with a successful result go to the base class.
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }
}
