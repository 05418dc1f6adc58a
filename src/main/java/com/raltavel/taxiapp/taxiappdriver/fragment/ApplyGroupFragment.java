/*
 * Lists the groups the driver can still join, from DriverGroups.availableGroups, and sends an
 * apply request to the server when a row is tapped. applyGroup shows a progress dialog and posts
 * the token and group id as JSON to the applyGroup endpoint through the shared OkHttp client. The
 * reply is handled on OkHttp's background thread. On success, the code switches to the UI thread
 * so DriverGroups.applyGroup can update the lists and the adapter is refreshed. Network failures
 * and unparseable replies show alert dialogs. The class extends Fragment directly and builds its
 * own request body, which carries no driver id.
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
import com.raltavel.taxiapp.taxiappdriver.adapter.MyApplyGroupRecyclerViewAdapter;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups;
import com.raltavel.taxiapp.taxiappdriver.util.HttpUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class ApplyGroupFragment extends Fragment implements OnGroupListFragmentInteractionListener {
    // the fragment initialization parameters
    private static final String ARG_TOKEN = "token";
    /**
     * Log tag built from the fully qualified class name.
     */
    private static final String TAG=ApplyGroupFragment.class.getName();
    /**
     * Never changed in this class, so the list always uses a LinearLayoutManager.
     */
    private int mColumnCount = 1;
    /**
     * Host activity, set in onAttach and set to null in onDetach. The back button handler
     * dereferences it.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Read from the arguments in onCreate and embedded in the applyGroup request body.
     */
    private String token;
    /**
     * Created in onCreateView. The success callback refreshes it, and rows can only be tapped once
     * it exists.
     */
    private MyApplyGroupRecyclerViewAdapter adapter;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ApplyGroupFragment() {
    }

    @SuppressWarnings("unused")
    public static ApplyGroupFragment newInstance(String token) {
        ApplyGroupFragment fragment = new ApplyGroupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.token = getArguments().getString(ARG_TOKEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_apply_group_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.list);
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        // Backed by DriverGroups.availableGroups. The success path passes the tapped position to
        // DriverGroups.applyGroup before refreshing this adapter.
        adapter = new MyApplyGroupRecyclerViewAdapter(DriverGroups.availableGroups, this, getActivity());
        recyclerView.setAdapter(adapter);

        Button cancelButton = view.findViewById(R.id.back_to_home);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only tells the host to leave this screen; no request is sent.
                mListener.onFragmentInteraction(HomeActivity.cancelApplyJoinGroupUri);
            }
        });

        return view;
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


    /**
     * The action argument is ignored. The row's group id goes into the request, and its list
     * position is kept for DriverGroups.applyGroup once the reply arrives.
     */
    @Override
    public void onGroupListFragmentInteraction(String action, int position, DriverGroups.DriverGroup group) {
        // apply group
        applyGroup(group.id, position);
    }

    /**
     * Both parameters are final because the callbacks capture them. position is the adapter index
     * at tap time and is used unchanged when the reply comes back.
     */
    private void applyGroup(final int groupId, final int position) {
        Log.d(TAG, "applyGroup called");

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading.....");
        // Because the dialog is cancelable, the user can close it, but the request keeps running
        // and its callbacks still fire.
        progressDialog.setCancelable(true);
        progressDialog.show();

        // BaseActivity.JSON is the media type. Example: token abc and group 7 give the body
        // {"token":"abc", "group_id":7}.
        RequestBody body = RequestBody.create(BaseActivity.JSON, getJson(token, groupId));
        Request request = new Request.Builder()
                .url(BaseActivity.getUrl("applyGroup"))
                .post(body)
                .build();
        OkHttpClient client = HttpUtils.getClient();
        // enqueue returns at once. Both callbacks below run on an OkHttp worker thread, not the UI
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Dismissed first so the dialog closes even when the fragment has been detached.
                progressDialog.dismiss();
                Log.e(TAG, "updateProfile result fail", e);
                // getActivity() is null once the fragment is detached, and then there is nowhere
                // to show the alert.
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
                // An OkHttp body can be read only once, so it is kept in a local string for both
                // logging and parsing.
                String body = response.body().string();
                if (getActivity() == null) return;
                try {
                    Log.d(TAG, "update result=" + body);
                    JSONObject json = new JSONObject(body);
                    Log.d(TAG, "update result=" + json + ", res");
                    // getBoolean throws JSONException if success is missing or not boolean-like,
                    // which leads to the catch below.
                    if (json.getBoolean("success")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The shared list and the adapter notification both change on the
                                // UI thread, so the RecyclerView never sees the list altered
                                // without a matching notify.
                                DriverGroups.applyGroup(groupId, position);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        // A failure reply without errorCode throws JSONException here and ends in
                        // the generic alert.
                        final int errorCode = json.getInt("errorCode");
                        BaseActivity.displayError(getActivity(), errorCode, R.string.apply_group_error);
                    }
                } catch (JSONException e) {
                    // Reached when the body is not JSON or lacks the fields read above.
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
     * Builds the body by string joining; the token is placed between quotes exactly as given.
     */
    String getJson (String token, int groupId) {
        StringBuffer sb = new StringBuffer();
        sb.append("{\"token\":\"" + token +"\",");
        sb.append(" \"group_id\":" + groupId + "}");

        return sb.toString();
    }
}
