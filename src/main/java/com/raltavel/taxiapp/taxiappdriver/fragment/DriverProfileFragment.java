/*
 * Shows the driver's profile from values passed as arguments and lets the driver save a new name.
 * onCreate copies the arguments into fields, and onCreateView writes them into EditTexts. Saving
 * checks the name length, then posts the token and name as JSON to the updateProfile endpoint
 * through the shared HTTP client. After a success reply the host listener is asked to navigate: to
 * the group screen when the profile was opened from "DriverGroup", otherwise to the request list.
 * Network failures, error codes and unreadable replies each produce an alert.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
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

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverProfileFragment extends Fragment {

    private String TAG  = DriverProfileFragment.class.getName();
    private static final String ARG_MOBILE = "mobile";
    private static final String ARG_NAME = "name";
    private static final String ARG_CAR_NO = "carNo";
    private static final String ARG_DRIVER_NO = "driverNo";
    private static final String ARG_FROM = "from";
    private static final String ARG_TOKEN = "token";

    private String mobile;
    private String name;
    private String carNo;
    private String driverNo;
    /**
     * Names the screen that opened the profile; after a successful save it is compared with
     * "DriverGroup" to choose where to return, so it must be non-null by then.
     */
    private String from;
    /**
     * Sent as the "token" field of the update body.
     */
    private String token;

    private OnFragmentInteractionListener mListener;

    public DriverProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Stores each value as a string argument so onCreate can restore it. A null value is allowed
     * and shows as empty text.
     */
    public static DriverProfileFragment newInstance(String mobile, String name, String carNo, String driverNo, String token, String from) {
        DriverProfileFragment fragment = new DriverProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MOBILE, mobile);
        args.putString(ARG_NAME, name);
        args.putString(ARG_CAR_NO, carNo);
        args.putString(ARG_DRIVER_NO, driverNo);
        args.putString(ARG_TOKEN, token);
        args.putString(ARG_FROM, from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mobile = getArguments().getString(ARG_MOBILE);
            name = getArguments().getString(ARG_NAME);
            carNo = getArguments().getString(ARG_CAR_NO);
            driverNo = getArguments().getString(ARG_DRIVER_NO);
            token = getArguments().getString(ARG_TOKEN);
            from = getArguments().getString(ARG_FROM);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_profile, container, false);
        setText(view,R.id.contact_no,mobile);
        setText(view,R.id.driver_name,name);
        // The password field gets fixed text, not a value from the arguments.
        setText(view, R.id.password,"123456");
        setText(view, R.id.driver_no_lbl,driverNo);
        setText(view,R.id.car_no_lbl,carNo);

        // Only the name field is read back on save; edits to the other fields are not sent.
        final EditText driverName = view.findViewById(R.id.driver_name);
        final Button saveBtn = view.findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(valid()){
                    Log.d(TAG,"saveProfile called");
                    final ProgressDialog pd = new ProgressDialog(getActivity());
                    pd.setMessage("Loading.....");
                    // Cancelable, so the user can close the dialog while the call still runs; both
                    // callbacks dismiss it anyway.
                    pd.setCancelable(true);
                    pd.show();

                    // Builds the body with getJson below, from the stored token and the current
                    // name text.
                    RequestBody body = RequestBody.create(BaseActivity.JSON,getJson(token,driverName.getText().toString()));
                    Request request = new Request.Builder()
                            .url(BaseActivity.getUrl("updateProfile"))
                            .post(body)
                            .build();

                    // enqueue runs the call off the main thread, so callbacks switch to the UI
                    // thread before touching views.
                    HttpUtils.getClient().newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            pd.dismiss();
                            Log.e(TAG,"updateProfile result fail",e);
                            // getActivity() returns null if the fragment was detached before the
                            // reply arrived; then nothing is shown.
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BaseActivity.displayAlert(getActivity(),R.string.login_error,R.string.network_error)
                                            .show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            pd.dismiss();

                            // The response body can be read only once; it is read before the
                            // detach check so it is consumed in either case.
                            String res = response.body().string();
                            if (getActivity() == null) return;
                            try {
                                Log.d(TAG,"update result="+res);
                                JSONObject result = new JSONObject(res);
                                Log.d(TAG,"update result="+result+", res");
                                // The reply must hold a boolean "success", and a false reply must
                                // also hold an int "errorCode"; a missing key lands in the
                                // JSONException branch.
                                if (result.getBoolean("success") == true) {
                                    // The host switches screens, so this goes to the UI thread too.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(from.equals("DriverGroup")){
                                                mListener.onFragmentInteraction(HomeActivity.myGroupUri);
                                            }else{
                                                mListener.onFragmentInteraction(HomeActivity.listRequestsUri);
                                            }
                                        }
                                    });

                                } else {
                                    int errorCode = result.getInt("errorCode");
                                    // Called directly on the callback thread, unlike the alerts in
                                    // the other branches, which go through runOnUiThread.
                                    BaseActivity.displayError(getActivity(), errorCode, R.string.update_profile_error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        BaseActivity.displayAlert(getActivity(), R.string.network_error,
                                                R.string.try_again_later)
                                                .show();
                                    }
                                });
                            }
                        }
                    });


                }
            }

            // Values are quoted and escaped so they cannot break the JSON body
            String getJson(String token,String driverName){
                return "{\"token\":"+JSONObject.quote(token)+",\"name\":"+JSONObject.quote(driverName)+"}";
            }

            // Rejects, with an alert and no request, any name longer than four characters; for
            // example, five characters gives length 5 > 4, so isValid becomes false. Any name of
            // up to four characters passes, including an empty one.
            private boolean valid() {
                boolean isValid = true;
                String dName = driverName.getText().toString();
                if (dName != null && dName.length() > 4) {
                    isValid = false;
                    Log.d(TAG, "invalid driverName=" + dName);
                    BaseActivity.displayAlert(getActivity(), R.string.input_error, R.string.driver_name_max_length_error)
                            .show();
                }
                return isValid;
            }
        });

        return view;
    }

    /**
     * The id must name an EditText inside v, as setText is called on the found view.
     */
    private void setText(View v, int id, String text){
        final EditText editText = v.findViewById(id);
        editText.setText(text);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so the save callback can call mListener without a type check.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener)context;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach. A reply that arrives later stops at the getActivity null check before
        // it reaches the listener.
        mListener = null;
    }

}
