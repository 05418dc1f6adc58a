/*
 * Shows the driver's score log for either the current or the last month, together with the current
 * score. onCreate reads the token, driver id and month flag from the arguments and at once posts
 * the token to the scorelog endpoint. onCreateView builds the label, the list over dataList and a
 * back button. OkHttp runs the request off the UI thread. The response is then parsed on the UI
 * thread: a top-level score updates the shared ScoreUtil value, and each entry of score_log
 * becomes a Score object handed to the adapter. The host must implement
 * OnFragmentInteractionListener, which receives cancelUri when the back button is pressed.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.BaseActivity;
import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.adapter.ScoreAdapter;
import com.raltavel.taxiapp.taxiappdriver.bean.Score;
import com.raltavel.taxiapp.taxiappdriver.util.HttpUtils;
import com.raltavel.taxiapp.taxiappdriver.util.ScoreUtil;
import com.raltavel.taxiapp.taxiappdriver.util.SharePreferencesManager;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment representing a list of score log items.
 */
public class ScoreFragment extends Fragment {

    private static final String ARG_TOKEN = "token";
    private static final String ARG_DRIVER_ID = "driver_id";
    private static final String ARG_IS_CURRENT_MONTH="isCurrentMonth";

    /**
     * Nothing in this class assigns it again, so the list always uses a LinearLayoutManager.
     */
    private int mColumnCount = 1;

    private OnFragmentInteractionListener mListener;
    private TextView currentScoreView;

    private ScoreAdapter adapter;

    private String TAG = ScoreFragment.class.getName();

    private String token;
    private int driverId;
    private String mobile;

    /**
     * Starts empty and is given to the adapter in onCreateView; each successful response builds a
     * new list and passes it through adapter.updateList.
     */
    private List<Score> dataList = new ArrayList<Score>();
    /**
     * Stays true when the fragment has no arguments, which gives the current-month label.
     */
    private Boolean isCurrentMonth=true;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ScoreFragment() {
    }

    @SuppressWarnings("unused")
    public static ScoreFragment newInstance(String token, int driverId, Boolean isCurrentMonth) {
        ScoreFragment fragment = new ScoreFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOKEN, token);
        args.putInt(ARG_DRIVER_ID, driverId);
        args.putBoolean(ARG_IS_CURRENT_MONTH,isCurrentMonth);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            token = getArguments().getString(ARG_TOKEN);
            driverId = getArguments().getInt(ARG_DRIVER_ID);
            isCurrentMonth=getArguments().getBoolean(ARG_IS_CURRENT_MONTH);
        }
        // The request is sent in onCreate, before the view exists, so the response handler depends
        // on onCreateView having already run.
        getScoreList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_score_list, container, false);
        TextView scoreTypeView=view.findViewById(R.id.score_type);
        // isCurrentMonth is a boxed Boolean and is unboxed here, so it must be non-null.
        if(isCurrentMonth) {
            scoreTypeView.setText(getText(R.string.score_current_month));
        }else{
            scoreTypeView.setText(getText(R.string.score_last_month));
        }
        currentScoreView = view.findViewById(R.id.current_score);
        // Shows ScoreUtil's cached score until the response supplies a newer one.
        currentScoreView.setText("\u73fe\u6642\u5206\u6578 :"+ ScoreUtil.getInstance().getScore());


        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.list);
        Context context = view.getContext();
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        adapter=new ScoreAdapter(dataList,this,isCurrentMonth);
        recyclerView.setAdapter(adapter);


        Button backToHome=view.findViewById(R.id.back_to_home);
        backToHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancelUri tells the host to leave this screen.
                mListener.onFragmentInteraction(HomeActivity.cancelUri);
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
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Posts the stored token to the scorelog endpoint and fills the list and score label from the
     * reply. A progress dialog is shown meanwhile and dismissed on every path.
     */
    public void getScoreList() {


// setup some loading screen
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading.....");
        // The user can dismiss the dialog, but the request keeps running and its result is still
        // applied.
        progressDialog.setCancelable(true);
        progressDialog.show();

        new SharePreferencesManager(getActivity());

        Map<String, String> postParams = new HashMap<>();
        postParams.put("token", token);
        // serializeNulls makes a missing token go out as {"token":null} instead of {}.
        String json = new GsonBuilder().serializeNulls().create().toJson(postParams);

        //post method

        final RequestBody body = RequestBody.create(BaseActivity.JSON, json);




        final Request request = new Request.Builder()
                .url(BaseActivity.getUrl("scorelog"))
                .post(body)
                .build();
        OkHttpClient client = HttpUtils.getClient();
        // enqueue returns at once; both callbacks run on an OkHttp worker thread, not the UI
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // request failed
                progressDialog.dismiss();
                Log.e(TAG, "updateProfile result fail", e);
                // getActivity() returns null once the fragment is detached, and a late callback
                // then shows nothing. The network call runs off the UI thread, so the alert must be
                // posted back to it.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.displayAlert(getActivity(),
                                R.string.login_error, R.string.network_error).show();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, final @NonNull Response response) throws IOException {
                // parse the return json to JavaObject
                final String res = response.body().string();
                // A detached fragment has no activity to post to, so the reply is dropped after
                // the dialog is dismissed.
                if (getActivity() == null) {
                    progressDialog.dismiss();
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressDialog.dismiss();
                            final JSONObject json = new JSONObject(res);
                            // The top-level score is read before the success check, so it updates
                            // the shared ScoreUtil value even when success is false.
                            if(json.has("score")){
                                ScoreUtil.getInstance().setScore(json.getInt("score"));
                            }
                            currentScoreView.setText("\u73fe\u6642\u5206\u6578 :"+ ScoreUtil.getInstance().getScore());
                            // Replaced with a new list rather than cleared, so the list the
                            // adapter got at creation is left alone; the adapter receives this one
                            // through updateList.
                            dataList=new ArrayList<Score>();
                            //parse "success" field from the json result
                            if (json.getBoolean("success")) {

                                JSONArray scores = json.getJSONArray("score_log");
                                for(int i=0;i<scores.length();i++){
                                    JSONObject score=scores.getJSONObject(i);
                                    Score s=new Score();
                                    // Every field is optional; a key absent from the entry leaves
                                    // that Score field at its default.
                                    if(score.has("id")){
                                        s.id=score.getInt("id");
                                    }

                                    if(score.has("driver_id")){
                                        s.driverId=score.getInt("driver_id");
                                    }
                                    if(score.has("refer_id")){
                                        s.referId=score.getInt("refer_id");
                                    }
                                    if(score.has("info")){
                                        s.info=score.getString("info");
                                    }

                                    if(score.has("score")){
                                        s.score=score.getInt("score");
                                    }
                                    if(score.has("log_time")){
                                        // The pattern has no zone, so the text is read in the
                                        // device's default time zone, and parse(String) ignores
                                        // any characters after the milliseconds. A string that
                                        // fails to parse throws, which abandons the entire list
                                        // update.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                                        s.logTime = new Time(sdf.parse(score.getString("log_time")).getTime());
                                    }

                                    if(score.has("tx_type")){
                                        s.txType=score.getString("tx_type");
                                    }
                                    if(score.has("status")){
                                        s.status=score.getString("status");
                                    }
                                    dataList.add(s);

                                }
                                // The adapter only gets new data when success is true and every
                                // entry parsed.
                                adapter.updateList(dataList);
                                adapter.notifyDataSetChanged();

                            }
                        }catch(Exception e){
                            // Any JSON, date or view failure lands here and is only printed; the
                            // dialog was already dismissed at the start of the runnable.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }

}
