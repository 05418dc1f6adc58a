/*
 * Shows one half of the driver's blacklist and lets its rows delete entries, talking to the server
 * through the private post helper. onCreateView builds the adapter over dataList and then calls
 * getBlacklist, whose reply replaces dataList and refreshes the adapter. deleteBlacklist removes
 * an entry on the server first and locally only after success. post shows a progress dialog, sends
 * the map as JSON and switches to the UI thread only while the fragment still has an activity, so
 * replies that arrive after detaching are dropped. The host activity must implement
 * OnFragmentInteractionListener.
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
import com.raltavel.taxiapp.taxiappdriver.adapter.BlacklistAdapter;
import com.raltavel.taxiapp.taxiappdriver.bean.Blacklist;
import com.raltavel.taxiapp.taxiappdriver.util.HttpUtils;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the driver's blacklist, either the blacklisted drivers or the blacklisted clients
 * (entries of type "user"), and deletes entries on request of the adapter's rows.
 */
public class BlacklistFragment extends Fragment {

    private static final String ARG_TOKEN = "token";
    private static final String ARG_DRIVER_ID = "driver_id";
    private static final String ARG_IS_DRIVER = "isDriver";

    private String TAG = BlacklistFragment.class.getName();

    private int mColumnCount = 1;
    private String token;
    private int driverId;
    private Boolean isDriver = true;

    private OnFragmentInteractionListener mListener;

    private BlacklistAdapter adapter;

    private List<Blacklist> dataList = new ArrayList<Blacklist>();

    public BlacklistFragment() {
    }

    /**
     * The values go into the arguments Bundle rather than into fields, so they survive the system
     * recreating the fragment; onCreate reads them back.
     */
    public static BlacklistFragment newInstance(String token, int driverId, Boolean isDriver) {
        BlacklistFragment fragment = new BlacklistFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOKEN, token);
        args.putInt(ARG_DRIVER_ID, driverId);
        args.putBoolean(ARG_IS_DRIVER, isDriver);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: token null, driverId 0 and isDriver
        // true.
        if (getArguments() != null) {
            token = getArguments().getString(ARG_TOKEN);
            driverId = getArguments().getInt(ARG_DRIVER_ID);
            isDriver = getArguments().getBoolean(ARG_IS_DRIVER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blacklist_list, container, false);

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.list);
        Context context = view.getContext();
        // mColumnCount is never changed in this class, so this always takes the linear, one-column
        // branch.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // The adapter starts on the empty dataList; getBlacklist hands it the loaded list later.
        adapter = new BlacklistAdapter(dataList, this, isDriver);
        recyclerView.setAdapter(adapter);

        Button backToHome = view.findViewById(R.id.back_to_home);
        backToHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button reports cancelUri to the host activity through the listener.
                mListener.onFragmentInteraction(HomeActivity.cancelUri);
            }
        });

        // The list is fetched on every onCreateView, after the adapter exists.
        getBlacklist();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching fails with a RuntimeException.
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
        // Cleared so the detached fragment keeps no reference to the activity.
        mListener = null;
    }

    /**
     * Loads the whole blacklist and keeps the entries of this list: type "user" for the client
     * list, every other type for the driver list.
     */
    private void getBlacklist() {
        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        post("getBlacklist", map, new OnSuccess() {
            @Override
            public void run(JSONObject obj) throws JSONException {
                // A fresh list is filled and swapped in only at the end, so a JSONException
                // partway through leaves dataList as it was and reaches post's error alert
                // instead.
                List<Blacklist> resultList = new ArrayList<>();
                JSONArray array = obj.getJSONArray("blacklist");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // car_no is optional and stays "" when absent, while mobile, name and type are
                    // required and a missing one throws JSONException.
                    String carNo = "";
                    if (entry.has("car_no")) {
                        carNo = entry.getString("car_no");
                    }
                    String type = entry.getString("type");
                    Blacklist blacklist = new Blacklist();
                    blacklist.setMobile(entry.getString("mobile"));
                    blacklist.setName(entry.getString("name"));
                    blacklist.setCarNo(carNo);
                    blacklist.setType(type);
                    // For example, an entry of type "user" is kept only when isDriver is false; an
                    // entry of any other type is kept only when isDriver is true.
                    if (isDriver ? !"user".equals(type) : "user".equals(type)) {
                        resultList.add(blacklist);
                    }
                }
                // dataList is replaced, not mutated, so the list the adapter was built with stays
                // untouched and updateList has to pass the new one.
                dataList = resultList;
                adapter.updateList(dataList);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Deletes the entry on the server and, once that succeeds, removes it from this list. A client
     * entry also makes HomeActivity reload its clientBlackList.
     */
    public void deleteBlacklist(final Blacklist item) {
        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        map.put("mobile", item.getMobile());
        map.put("type", item.getType());
        post("deleteBlacklist", map, new OnSuccess() {
            @Override
            public void run(JSONObject obj) {
                // Blacklist does not override equals, so remove matches by reference: item must be
                // the same object that getBlacklist put into dataList.
                dataList.remove(item);
                adapter.updateList(dataList);
                adapter.notifyDataSetChanged();
                if ("user".equals(item.getType())) {
                    ((HomeActivity) getActivity()).getBlacklist();
                }
            }
        });
    }

    /**
     * Declaring JSONException lets the handlers read fields directly; post catches whatever they
     * throw.
     */
    private interface OnSuccess {
        void run(JSONObject obj) throws JSONException;
    }

    /**
     * Posts the map as JSON to the api and, on the UI thread, runs onSuccess with a successful
     * reply; an errorCode goes to displayError, a failure to the network error alert.
     */
    private void post(final String api, Map<String, Object> map, final OnSuccess onSuccess) {
        Log.d(TAG, api + " called");

        // setCancelable(true) lets the user close the dialog, but the call keeps running and its
        // reply is still handled.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(true);
        progressDialog.show();

        // serializeNulls keeps a null value, such as a missing token, as an explicit null in the
        // JSON.
        String json = new GsonBuilder().serializeNulls().create().toJson(map);
        RequestBody body = RequestBody.create(BaseActivity.JSON, json);

        Request request = new Request.Builder()
                .url(BaseActivity.getUrl(api))
                .post(body)
                .build();

        // enqueue runs the call on OkHttp's threads, so both callbacks arrive off the UI thread,
        // hence runOnUiThread before any UI work.
        HttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                Log.e(TAG, api + " result fail", e);
                // With no activity left the failure is only logged.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseActivity.displayAlert(getActivity(), R.string.login_error, R.string.network_error).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                progressDialog.dismiss();
                // The body is read on the OkHttp thread, before the switch to the UI thread.
                final String result = response.body().string();
                Log.d(TAG, api + " result=" + result);
                // A detached fragment drops the reply, so onSuccess never runs.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject obj = new JSONObject(result);
                            // A missing "success" throws JSONException and ends in the try-again
                            // alert, as does any exception from onSuccess.
                            if (obj.getBoolean("success")) {
                                onSuccess.run(obj);
                            } else {
                                // The server's errorCode goes to displayError together with
                                // network_error.
                                BaseActivity.displayError(getActivity(), obj.getInt("errorCode"), R.string.network_error);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            BaseActivity.displayAlert(getActivity(), R.string.network_error, R.string.try_again_later).show();
                        }
                    }
                });
            }
        });
    }
}
