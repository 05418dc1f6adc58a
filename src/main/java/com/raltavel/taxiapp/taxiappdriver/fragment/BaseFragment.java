/*
 * Base for fragments that change a driver's group membership on the server. mangeGroupMember posts
 * the token, group id and driver id to the endpoint named by api. On success it calls the
 * subclass's postAction and then refreshes the getAdapter adapter on the UI thread, so the local
 * list changes only after the server accepts the request. An error reply whose code equals
 * BaseActivity.LOGIN_ERROR gets a login alert. Other codes and unreadable bodies get a retry
 * alert. Subclasses supply the token, the adapter and the local update.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.app.ProgressDialog;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.BaseActivity;
import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups;
import com.raltavel.taxiapp.taxiappdriver.util.HttpUtils;
import com.thebrownarrow.permissionhelper.FragmentManagePermission;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFragment extends FragmentManagePermission {
    private static final String TAG=BaseFragment.class.getName();

    /**
     * Read when the request body is built, so it needs a value before mangeGroupMember is called.
     */
    public abstract String getToken();
    /**
     * Has to return the adapter showing the list that postAction edits. It is called on the UI
     * thread after success.
     */
    public abstract RecyclerView.Adapter getAdapter ();
    public abstract void postAction (final String api, final int position, 	final DriverGroups.DriverGroup group);
    /**
     * api names the server action passed to BaseActivity.getUrl; postAction runs on the UI thread
     * just before the adapter refresh.
     */
    public void mangeGroupMember(int groupId, final int position, final String api, final DriverGroups.DriverGroup group, int driverId) {
        Log.d(TAG, "mangeGroupMember called");

        // Built from getActivity(), so mangeGroupMember has to be called while the fragment is
        // attached.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(true);
        progressDialog.show();

        // Example: token abc, group 7 and driver 12 give {"token":"abc", "group_id":7,
        // "driver_id":12}.
        RequestBody body = RequestBody.create(BaseActivity.JSON, getJson(getToken(), groupId, driverId));
        Request request = new Request.Builder()
                .url(BaseActivity.getUrl(api))
                .post(body)
                .build();
        OkHttpClient client = HttpUtils.getClient();
        // The callbacks run on an OkHttp worker thread, so all view and list work inside them is
        // posted to the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on OkHttp's background thread; getActivity() is null if the fragment is
                // detached, and then nothing is left to show.
                progressDialog.dismiss();
                Log.e(TAG, api + " result fail", e);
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
                // Dismissed before the attach check so the dialog does not stay open after the
                // fragment is gone.
                progressDialog.dismiss();
                // string() consumes the body, so it is read once and reused for the log and the
                // parse.
                String body = response.body().string();
                if (getActivity() == null) return;
                try {
                    Log.d(TAG, "update result=" + body);
                    JSONObject json = new JSONObject(body);
                    Log.d(TAG, "update result=" + json + ", res");
                    // A missing or non-boolean success field throws JSONException and ends in the
                    // retry alert below.
                    if (json.getBoolean("success")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // postAction runs first so the adapter sees the updated list when
                                // it is notified.
                                postAction (api, position, group);
                                getAdapter().notifyDataSetChanged();
                            }
                        });
                    } else {
                        // The code is read on the worker thread, and only the dialog choice is
                        // posted to the UI thread.
                        final int errorCode = json.getInt("errorCode");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "update fail, display error msg");
                                // Only LOGIN_ERROR gets the token-specific message; every other
                                // code shares the generic retry alert.
                                if (errorCode == BaseActivity.LOGIN_ERROR) {
                                    BaseActivity.displayAlert(getActivity(), R.string.login_error,
                                            R.string.invalid_login_token).show();
                                } else {
                                    BaseActivity.displayAlert(getActivity(), R.string.network_error,
                                            R.string.try_again_later).show();
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Reached when the body is not JSON, or lacks success or, on a failure reply,
                    // errorCode.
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
     * Same format as ApplyGroupFragment.getJson with driver_id added; values are inserted as
     * given.
     */
    String getJson (String token, int groupId, int driverId) {
        StringBuffer sb = new StringBuffer();
        sb.append("{\"token\":\"" + token +"\",");
        sb.append(" \"group_id\":" + groupId + ",");
        sb.append(" \"driver_id\":" + driverId + "}");

        return sb.toString();
    }
}
