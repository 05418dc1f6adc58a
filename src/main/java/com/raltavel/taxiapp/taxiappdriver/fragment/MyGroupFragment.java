/*
 * Lists the driver's groups from the shared DriverGroups.myGroups list and refreshes that list
 * from the server each time the view is built. onCreateView attaches a MyGroupRecyclerViewAdapter
 * over the shared list and wires the back, new-group and blacklist buttons to host URIs. It then
 * calls getMyGroups, which posts the token and, on success, updates the list through
 * DriverGroups.updateDriverGroup on the UI thread before notifying the adapter. deleteGroup posts
 * a group id and drops the entry at the given position when the server reports success. Group taps
 * from the adapter arrive in onGroupListFragmentInteraction and are forwarded to the host, which
 * must implement both listener interfaces.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.BaseActivity;
import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.adapter.MyGroupRecyclerViewAdapter;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups;
import com.raltavel.taxiapp.taxiappdriver.util.HttpUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGroupFragment extends Fragment implements OnGroupListFragmentInteractionListener{

    private static final String ARG_TOKEN = "token";
    private static final String ARG_DRIVER_ID = "driver_id";

    private String TAG = MyGroupFragment.class.getName();

    /**
     * Nothing in this class changes the column count, so the list always gets a
     * LinearLayoutManager.
     */
    private int mColumnCount = 1;
    private String token;
    /**
     * Passed to DriverGroups.updateDriverGroup with each server result; it is 0 when the fragment
     * has no arguments.
     */
    private int driverId;

    private OnFragmentInteractionListener mListener;
    /**
     * Receives the group taps that onGroupListFragmentInteraction forwards; onDetach clears it
     * together with mListener.
     */
    private OnGroupListFragmentInteractionListener mGroupListener;

    private MyGroupRecyclerViewAdapter adapter;

    public MyGroupFragment() {
    }



    public static MyGroupFragment newInstance(String token, int driverId) {
        MyGroupFragment fragment = new MyGroupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOKEN, token);
        args.putInt(ARG_DRIVER_ID, driverId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.token = getArguments().getString(ARG_TOKEN);
            this.driverId = getArguments().getInt(ARG_DRIVER_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mygroup_list, container, false);

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.list);
        Context context = view.getContext();
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }


        // The adapter is given the shared static list, which getMyGroups and deleteGroup change in
        // place before calling notifyDataSetChanged.
        adapter = new MyGroupRecyclerViewAdapter(DriverGroups.myGroups, this, getActivity());
        recyclerView.setAdapter(adapter);

        Button backToHomeBtn = view.findViewById(R.id.back_to_home);
        backToHomeBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction(HomeActivity.cancelUri);
            }

        });

        View newGroudBtn = view.findViewById(R.id.new_group_btn);
        newGroudBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction(HomeActivity.newGroupUri);
            }
        });


        View myBlacklistBtn = view.findViewById(R.id.my_blacklist_btn);
        myBlacklistBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction(HomeActivity.blacklistDriverUri);
            }
        });

        // The request is sent on every onCreateView, so returning to this screen reloads the
        // groups; until the reply arrives, the adapter shows whatever the shared list already
        // holds.
        getMyGroups();

        return view;
    }

    private void getMyGroups() {
        Log.d(TAG, "getMyGroups called");

        // The dialog is cancelable, so the driver can close it while the request keeps running;
        // each callback dismisses it again before doing any other work.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(true);
        progressDialog.show();

        // The body is the single-field JSON from getJson(token), for example {"token":"abc"} for
        // the token abc.
        RequestBody body = RequestBody.create(BaseActivity.JSON, getJson(this.token));

        Request request = new Request.Builder()
                .url(BaseActivity.getUrl("myGroups"))
                .post(body)
                .build();

        // OkHttp's enqueue runs the request off the main thread and calls back on a background
        // thread, so every UI change below goes through runOnUiThread.
        HttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                Log.e(TAG, "updateProfile result fail", e);
                // A null activity means the fragment was detached before the reply came; the
                // callback then stops without showing anything.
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
                // string() reads the whole body once; invalid JSON or a missing success key lands
                // in the JSONException handler below.
                String responseString = response.body().string();
                if (getActivity() == null) return;
                try {
                    Log.d(TAG, "update result=" + responseString);
                    JSONObject res = new JSONObject(responseString);

                    Log.d(TAG, "update result=" + res + ", res");
                    if ( res.getBoolean("success") ){

                        // parse the group data and display them on the list
                        if ( res.has("groups")){
                            final JSONArray groups = res.getJSONArray("groups");

                            // An empty groups array, or a reply without the key, leaves the shared
                            // list and the adapter untouched, so the groups already shown stay on
                            // screen.
                            if ( groups.length() > 0 ){
                                // The shared list is changed on the UI thread, where the adapter
                                // reads it, just before the adapter is notified.
                                if ( getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                DriverGroups.updateDriverGroup(driverId, groups);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                BaseActivity.displayAlert(getActivity(), R.string.network_error, R.string.try_again_later).show();
                                            }
                                            // notifyDataSetChanged runs even if updateDriverGroup
                                            // threw, so the list redraws whatever state the update
                                            // left behind.
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    }
                    else{
                        // A failure reply without errorCode throws here and is reported by the
                        // catch below; otherwise the code goes to displayError together with this
                        // screen's own message id.
                        int errorCode = res.getInt("errorCode");
                        BaseActivity.displayError(getActivity(), errorCode, R.string.my_driver_group_error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if ( getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BaseActivity.displayAlert(getActivity(), R.string.network_error, R.string.try_again_later).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Asks the server to delete groupId and, on success, removes the entry at position from the
     * shared list. The removal uses the index alone, so position must still point at that group
     * when the reply arrives.
     */
    private void deleteGroup(int groupId, final int position) {

        Log.d(TAG, "deleteGroup called");

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(true);
        progressDialog.show();

        RequestBody body = RequestBody.create(BaseActivity.JSON, getJson(this.token, groupId));

        Request request = new Request.Builder()
                .url(BaseActivity.getUrl("deleteGroup"))
                .post(body)
                .build();

        HttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                Log.e(TAG, "updateProfile result fail", e);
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
                        // successfully delete the group, remove the group from the list
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list is changed on the UI thread, the same thread on which
                                // the adapter reads it, and the adapter is notified straight
                                // after.
                                DriverGroups.myGroups.remove(position);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    else{
                        final int errorCode = res.getInt("errorCode");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "update fail, display error msg");

                                // LOGIN_ERROR gets the invalid-token alert; every other error code
                                // gets the generic try-again alert.
                                if (errorCode != BaseActivity.LOGIN_ERROR) {
                                    BaseActivity.displayAlert(getActivity(), R.string.network_error, R.string.try_again_later).show();
                                } else {
                                    BaseActivity.displayAlert(getActivity(), R.string.login_error, R.string.invalid_login_token).show();
                                }
                            }
                        });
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

    /**
     * Builds the body by plain concatenation, with the token placed between the quotes as it is.
     */
    String getJson(String token){
        return "{\"token\":\""+ token +"\"}";
    }

    String getJson(String token, int groupId){
        // The group id is written unquoted, as a JSON number, for example
        // {"token":"abc","group_id":7}.
        return "{\"token\":\""+ token +"\",\"group_id\":"+groupId+"}";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both listener fields end up holding the same host object cast to each interface; a host
        // missing either interface makes attach throw at once instead of failing later on a null
        // listener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

        if (context instanceof OnGroupListFragmentInteractionListener) {
            mGroupListener = (OnGroupListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnGroupListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mGroupListener = null;
    }

    @Override
    public void onGroupListFragmentInteraction(String action, int position, DriverGroups.DriverGroup group){

        // "MyGroupFragment" is passed through unchanged, and any other action string is replaced
        // by "UpdateGroupFragment", so the host only ever receives one of these two actions from
        // here.
        if ( action.equals("MyGroupFragment")){
            mGroupListener.onGroupListFragmentInteraction(action, position, group);
        }
        else{
            mGroupListener.onGroupListFragmentInteraction("UpdateGroupFragment", position, group);
        }

        return;
    }
}
