/*
 * Shows the detail page for one past ride request: a header bound from the selected request, its
 * request time, and a list of status rows built from a JSON log array. Callers supply the request
 * and the log through setSelectedItem and setLog before the view is created, while the token comes
 * from the fragment arguments. onSaveInstanceState writes the request and the log as JSON strings,
 * and onCreate reads them back so both survive recreation. onCreateView turns the log into
 * RequestDetail rows through toRequestDetails, gives them to a list adapter, and then stretches
 * the list to the total height of its rows.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.adapter.MyRequestRecyclerViewAdapter;
import com.raltavel.taxiapp.taxiappdriver.adapter.RequestHistoryDetailAdapter;
import com.raltavel.taxiapp.taxiappdriver.adapter.RequestViewHolder;
import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests;
import com.raltavel.taxiapp.taxiappdriver.bean.RequestDetail;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDetailFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the token and onCreate reads it back.
     */
    private static final String ARG_TOKEN = "token";

    private String token;
    private OnFragmentInteractionListener mListener;
    private CallCarRequests.CallCarRequest selectedItem;
    private MyRequestRecyclerViewAdapter adapter;
    /**
     * Raw log entries, one JSON object each, whose info field holds a nested JSON string; null
     * until setLog is called or saved state is restored.
     */
    private JSONArray logs;
    private ListView requestDetails;
    private RequestHistoryDetailAdapter historyDetailAdapter;
    /**
     * Parses each entry's log_time, which must follow this layout, for example 2-digit month and
     * day after the year and a T before the time, for parsing to succeed.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    /**
     * Display format with month and day first, then the time; toRequestDetails turns its space
     * into a line break so the time sits on a second line.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 HH:mm:ss");
    /**
     * Rows shown in the status list; this same list object goes to the adapter, and onCreateView
     * clears it before refilling so that a recreated view does not show each entry twice.
     */
    private List<RequestDetail> details = new ArrayList<>();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param token the token.
     * @return A new instance of fragment HistoryDetailFragment.
     */
    public static HistoryDetailFragment newInstance(String token) {
        // The token goes into the arguments Bundle so the framework hands it back when it
        // recreates the fragment.
        HistoryDetailFragment fragment = new HistoryDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }

    public HistoryDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.token = getArguments().getString(ARG_TOKEN);
        }
        // selectedItem and logs are set by callers through setters, not arguments. They survive
        // recreation only through the strings saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Gson rebuilds the request from the JSON written in onSaveInstanceState; a null
            // result leaves selectedItem unset.
            String selectedItemJson = savedInstanceState.getString("selectedItem");
            if (selectedItemJson != null) {
                CallCarRequests.CallCarRequest tmpItem = new Gson().fromJson(selectedItemJson, CallCarRequests.CallCarRequest.class);
                if (tmpItem != null) {
                    setSelectedItem(tmpItem);
                }
            }
            String logsJson = savedInstanceState.getString("logs");
            if (logsJson != null) {
                // This must read the same form that onSaveInstanceState writes, JSONArray.toString().
                try {
                    setLog(new JSONArray(logsJson));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each value is stored only when present, so onCreate must handle either key being absent.
        CallCarRequests.CallCarRequest selectedItem = getSelectedItem();
        JSONArray logs = getLogs();
        if (selectedItem != null) {
            outState.putString("selectedItem", new Gson().toJson(selectedItem));
        }
        if (logs != null) {
            outState.putString("logs", logs.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history_detail, container, false);

        // Set the updated information to the detail object.
        final List<CallCarRequests.CallCarRequest> tmpList = new ArrayList<>();
        // The selected request is wrapped in a one-item list so the list adapter's row binding can
        // fill the header; selectedItem may still be null at this point.
        tmpList.add(selectedItem);
        // The holder is built over the whole fragment view, and binding position 0 fills it from
        // the single item in tmpList.
        final RequestViewHolder holder = new RequestViewHolder(view);
        adapter = new MyRequestRecyclerViewAdapter(tmpList, null, getContext(), (HomeActivity) getActivity(), false, null, null);
        adapter.onBindViewHolder(holder, 0);

        // The bound header includes a cancel button, which is hidden on this detail page.
        Button cancelBtn = view.findViewById(R.id.driver_cancel_btn);
        cancelBtn.setVisibility(View.GONE);
        TextView rideDate = view.findViewById(R.id.ride_date);
        // With no request or no request time, the date view keeps whatever the layout gives it.
        if (selectedItem != null && selectedItem.requestTime != null) {
            rideDate.setText(dateFormat.format(selectedItem.requestTime));
        }
        //Draw detail states:
        details.clear();
        // toRequestDetails only appends, so the clear above is what keeps rows from piling up
        // across view recreations.
        toRequestDetails(this.logs);
        historyDetailAdapter = new RequestHistoryDetailAdapter(getContext(), details);
        requestDetails = view.findViewById(R.id.request_detail_list_view);
        requestDetails.setAdapter(historyDetailAdapter);
        // Must run after setAdapter, because the helper measures rows through the list's adapter
        // and returns early when there is none.
        setListViewHeightBasedOnChildren(requestDetails);
        Button returnBtn = view.findViewById(R.id.return_btn);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands historyUri to the host, which onAttach required to implement the listener
                // interface.
                mListener.onFragmentInteraction(HomeActivity.historyUri);
            }
        });
        return view;
    }

    public void setSelectedItem(CallCarRequests.CallCarRequest item) {
        this.selectedItem = item;
    }

    public CallCarRequests.CallCarRequest getSelectedItem() {
        return this.selectedItem;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here at attach time with a
        // RuntimeException.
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
        // Dropped so the fragment keeps no reference to the host after detaching.
        mListener = null;
    }


    public void setLog(JSONArray log) {
        this.logs = log;
    }

    public JSONArray getLogs() {
        return this.logs;
    }


    /**
     * Sizes the list to show every row at once: each row is built and measured with unspecified
     * specs, a fixed 50 is added per row, and divider heights are added between rows. For example,
     * three rows measuring 120 each with a divider height of 2 give 3 × 170 + 2 × 2 = 514.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView){
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;
        int totHeight = 0;
        int adapterCount = listAdapter.getCount();
        for (int i = 0; i < adapterCount; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));
            totHeight += listItem.getMeasuredHeight();
            totHeight += 50;
            Log.w("HEIGHT" + i, String.valueOf(totHeight));
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totHeight + (listView.getDividerHeight() * (adapterCount - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Walks the log from its last index to its first, so rows appear in reverse array order. An
     * entry is kept only when driver_id is positive or the action is create. An entry missing
     * info, action, log_time, driver_name or driver_id throws JSONException and only that entry is
     * skipped.
     */
    private void toRequestDetails(JSONArray logs) {
        if (logs.length() > 0) {
            Date d;
            JSONObject target;
            JSONObject info;
            String action = "";
            for (int i = logs.length() - 1; i > -1; i--) {
                try {
                    target = logs.getJSONObject(i);
                    // info holds a JSON object encoded as a string, so it is parsed a second time.
                    info = new JSONObject(target.getString("info"));
                    action = info.getString("action");
                    String carNo = info.has("car_no") ? info.getString("car_no") : "";
                    String time = target.getString("log_time");
                    String driverName = target.getString("driver_name");
                    // A JSON null driver name comes back from getString as the text null, which is
                    // shown as empty instead.
                    if (TextUtils.equals(driverName, "null")) driverName = "";
                    int driverId = target.getInt("driver_id");
                    String location = info.has("accept_location") ? info.getString("accept_location") : null;
                    String address = info.has("accept_address") ? info.getString("accept_address") : null;
                    // Missing optional fields get defaults: -1 for arrival interval, so no arrival
                    // text is added, and 0 for score, so no score is appended.
                    int arrivalInterval = info.has("arrival_interval") ? info.getInt("arrival_interval") : -1;
                    String groupName = info.has("picked_group_name") ? info.getString("picked_group_name") : "";
                    int score = info.has("score") ? info.getInt("score") : 0;
                    String statusText = "";
                    if (driverId > 0 || TextUtils.equals(action, "create")) {
                        try {
                            // A time that does not match sdf leaves d null, which selects the
                            // substring fallback further down.
                            d = sdf.parse(time);
                        } catch (Exception e) {
                            e.printStackTrace();
                            d = null;
                        }
                        String driverCarInfo = getActivity().getResources().getString(R.string.driver) + ": " + driverName + " " + carNo;
                        // A create entry replaces the driver line with its own label and uses a
                        // single space as status text. An action matching none of the branches
                        // keeps the driver line with empty status text and is still added.
                        if ("create".equals(action)) {
                            driverCarInfo = "新增柯打";
                            statusText = " ";
                        } else if (action.equals("lock")) {
                            statusText = getActivity().getResources().getString(R.string.processing_ride_request);
                        } else if (action.equals("accept")) {
                            // Only intervals 0 and 1 have an arrival label; any other value,
                            // including the -1 default, goes straight to the accept location
                            // label.
                            if (arrivalInterval == 0) {
                                statusText = getActivity().getResources().getString(R.string.arrive_one_to_five) + ", ";
                            } else if (arrivalInterval == 1) {
                                statusText = getActivity().getResources().getString(R.string.arrive_five_to_ten) + ", ";
                            }
                            statusText += getActivity().getResources().getString(R.string.accept_location) + ": ";
                        } else if (action.equals("complete")) {
                            statusText = getActivity().getResources().getString(R.string.completed_ride_request);
                        } else if (action.equals("picked")) {
                            statusText = getActivity().getResources().getString(R.string.picked_ride_request);
                            if(!TextUtils.isEmpty(groupName)) {
                                statusText += " 群組:" + groupName;
                            }
                            if(score != 0) {
                                statusText += " 分數:" + score;
                            }
                        } else if (action.equals("picked_no_answer")) {
                            statusText = getActivity().getResources().getString(R.string.picked_no_answer_ride_request);
                        }
                        RequestDetail detail;
                        if (d == null) {
                            // The fallback keeps characters 11 to 15 of the raw text, which in the
                            // sdf layout are the hour and minute; for example a value whose time
                            // part reads 14:05:30.000 yields 14:05.
                            detail = new RequestDetail(time.substring(11, 16), driverCarInfo, statusText, location, address);
                        } else {
                            // The space in dateFormat's output becomes a newline, so the date sits
                            // above the time in the row.
                            detail = new RequestDetail(dateFormat.format(d).replace(' ','\n'), driverCarInfo, statusText, location, address);
                        }
                        this.details.add(detail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
