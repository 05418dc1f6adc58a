/*
 * Shows one selected ride request to the driver and takes it through accepting it, phoning the
 * customer and reporting whether the call got through. setSelectedItem has to run before the view
 * is built and started: it resets the timers and flags, onCreateView binds the item and wires the
 * buttons, and onStart starts a countdown that cancels the screen unless the driver picks an
 * arrival window. Picking a window posts an accept, stores the accepted ride locally and asks the
 * activity to phone the customer. finishCall then switches to the call-result panel, whose buttons
 * post the outcome through updateRideStatus. One Handler runs both countdowns, and results reach
 * the host activity as OnFragmentInteractionListener URIs.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.BaseActivity;
import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.adapter.MyRequestRecyclerViewAdapter;
import com.raltavel.taxiapp.taxiappdriver.adapter.RequestViewHolder;
import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups;
import com.raltavel.taxiapp.taxiappdriver.db.CallCarRequestDAO;
import com.raltavel.taxiapp.taxiappdriver.db.DBHelper;
import com.raltavel.taxiapp.taxiappdriver.util.HttpUtils;
import com.raltavel.taxiapp.taxiappdriver.util.ScoreUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptRequestFragment extends BaseFragment {
    private static final String TAG = AcceptRequestFragment.class.getName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_TOKEN = "token";
    private String mParam1;
    private String mParam2;
    private String token;
    private View driverRequestPanel;
    private View callResultPanel;
    private View acceptRequestPanel;
    private OnFragmentInteractionListener mListener;
    /**
     * Static, so the list is shared by every instance of this fragment. onCreateView inserts the
     * current item at index 0 each time it runs.
     */
    private static List<CallCarRequests.CallCarRequest> requests = new ArrayList<CallCarRequests.CallCarRequest>();
    private MyRequestRecyclerViewAdapter adapter;
    /**
     * The ride shown on this screen. It must be set through setSelectedItem before onCreateView,
     * because the click handlers, showAcceptRequest and the JSON builders all dereference it.
     */
    private CallCarRequests.CallCarRequest selectedItem;
    private TelephonyManager telephonyManager;
    /**
     * Registered in onCreate and removed in onDetach. It only logs call-state changes.
     */
    private PhoneCallListener phoneListener = new PhoneCallListener();
    private Button cancelButton;
    private Button oneToFiveButton;
    private Button fiveToTenButton;
    private Button callCustomerButtonForCustomerRequest;
    private Button callCustomerButtonForDriverRequest;
    private Button callDriverButtonForDriverRequest;

    /**
     * Buttons on the call-result panel. The picked timer enables them when that panel is shown.
     */
    private Button callSuccessButton;
    private Button callFailButton;
    /**
     * Its click does nothing. The picked timer uses it as a label that tells the driver a call
     * result must be reported.
     */
    private Button backButton;
    /**
     * Set by setSelectedItem and cleared by onStart, so each new item starts the lock countdown
     * only once, even if the fragment is started again.
     */
    private boolean newItem = false;
    /**
     * Created on the thread that constructs the fragment, so both countdown runnables run on that
     * thread's looper, normally the main thread, and may touch views directly.
     */
    private Handler handler = new Handler();
    /**
     * Seconds shown on the cancel button before the screen cancels itself. Starting from 3 at a
     * 300 ms first delay, the labels read 3, 2, 1, 0 about a second apart, and the tick at roughly
     * 4.3 s finds -1 and cancels.
     */
    private int lockCountDown = 3;
    /**
     * This class only sets it to -1 and decrements it, so the picked timer ticks every second
     * until cancelPickedCountDown is set or the fragment detaches.
     */
    private int pickedCountDown = -1;
    /**
     * Set when the driver picks an arrival window, so the lock timer stops at its next tick
     * instead of cancelling an accept that is in progress.
     */
    private boolean cancelLockCountDown = false;
    /**
     * Set by either call-result button so the picked timer stops re-enabling the buttons and
     * re-posting itself.
     */
    private boolean cancelPickedCountDown = false;
    private Runnable requestLockCountDownTimer = new Runnable() {
        @Override
        public void run() {
            try {
                // The runnable keeps re-posting itself until onDetach removes it from the handler,
                // so while attached this flag is the only way to stop it.
                if (cancelLockCountDown) {
                    Log.d(TAG, "countDown cancelled");
                    return;
                }

                // Running out of time disables both window buttons, so no accept can start while
                // the cancel URI is being handled.
                if (lockCountDown < 0) {
                    oneToFiveButton.setEnabled(false);
                    fiveToTenButton.setEnabled(false);
                    mListener.onFragmentInteraction(HomeActivity.cancelUri);
                    return;
                }
                cancelButton.setText(AcceptRequestFragment.this.getResources().getString(R.string.cancel) +
                        "(" + lockCountDown + AcceptRequestFragment.this.getResources().getString(R.string.second) + ")");
                lockCountDown--;
                handler.postDelayed(requestLockCountDownTimer, 1000);
            } catch (Exception e) {

            }
        }
    };
    private Runnable requestPickedCountDownTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if (cancelPickedCountDown) {
                    Log.d(TAG, "picked countDown cancelled");
                    return;
                }

                // a negative countdown keeps waiting for the driver to report the call result
                if (pickedCountDown >= 0) {
                    callSuccessButton.setEnabled(false);
                    callFailButton.setEnabled(false);
                    callCustomerButtonForCustomerRequest.setEnabled(false);
                    callCustomerButtonForDriverRequest.setEnabled(false);
                    callDriverButtonForDriverRequest.setEnabled(false);

                    mListener.onFragmentInteraction(HomeActivity.historyUri);
                    updateRideStatus("pickedNoAnswer");
                    return;
                }

                // Each tick re-enables both result buttons and locks the navigation drawer and
                // options menu, so the driver is held on this panel until a result is reported.
                callSuccessButton.setEnabled(true);
                callFailButton.setEnabled(true);
                backButton.setText("請回報是否已聯絡乘客, 否則不能進行任何操作");

                pickedCountDown -=1;

                handler.postDelayed(requestPickedCountDownTimer, 1000);

                getActivity().invalidateOptionsMenu();
                ((HomeActivity)getActivity()).disableNavigationView();
            } catch (Exception e)  {
                e.printStackTrace();
            }
        }
    };

    public AcceptRequestFragment() {
        // Required empty public constructor
    }

    /**
     * Coordinates come from the caller. They feed accept_location in every JSON body and the
     * reverse geocode in acceptRequest, so they should be set before the driver picks a window.
     */
    public void setCurrentLatitude(Double currentLatitude) {
        this.currentLatitude = currentLatitude;
    }

    public void setCurrentLongitude(Double currentLongitude) {
        this.currentLongitude = currentLongitude;
    }

    private Double currentLatitude;
    private Double currentLongitude;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param token the driver's login token.
     *
     * @return A new instance of fragment AcceptRequestFragment.
     */
    public static AcceptRequestFragment newInstance(String token) {
        // The token goes through the arguments Bundle, so onCreate can restore it when the system
        // recreates the fragment.
        AcceptRequestFragment fragment = new AcceptRequestFragment();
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

        // Call-state listening starts here rather than in onCreateView, so it spans the fragment's
        // whole attachment until onDetach removes it.
        telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void removeTelephoneListener() {
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_accept_request, container, false);

        cancelButton = view.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction(HomeActivity.cancelUri);
            }
        });

        backButton = view.findViewById(R.id.return_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        oneToFiveButton = view.findViewById(R.id.one_to_five_btn);
        oneToFiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both window buttons are disabled before the accept is sent so a second tap
                // cannot post a second accept. Failure paths in acceptRequest re-enable them.
                // arrivalInterval is sent as 0 for this button and 1 for the 5–10 minute one.
                disableMinuteButton();
                Log.d(TAG, "1-5 minute clicked, call customer no=" + selectedItem.customerNo);
                cancelLockCountDown = true;
                selectedItem.arrivalInterval = 0;
                acceptRequest(selectedItem);
            }
        });

        fiveToTenButton = view.findViewById(R.id.five_to_ten_btn);
        fiveToTenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableMinuteButton();
                Log.d(TAG, "5-10 minute clicked, call customer no=" + selectedItem.customerNo);
                cancelLockCountDown = true;
                selectedItem.arrivalInterval = 1;
                acceptRequest(selectedItem);
            }
        });
        // The item is inserted at index 0 and then bound at position 0, so the card always shows
        // the current selectedItem. The adapter is used only to fill this one holder built on the
        // fragment's own root view, not attached to a RecyclerView.
        requests.add(0, selectedItem);
        adapter = new MyRequestRecyclerViewAdapter(requests,
                null, getContext(), ((HomeActivity) this.getActivity()), false, null, null);
        RequestViewHolder holder = new RequestViewHolder(view);
        adapter.onBindViewHolder(holder, 0);

        callResultPanel = view.findViewById(R.id.call_result_panel);
        acceptRequestPanel = view.findViewById(R.id.accept_request_panel);
        driverRequestPanel = view.findViewById(R.id.driver_request_panel);

        callCustomerButtonForCustomerRequest = view.findViewById(R.id.call_customer_client_req_btn);
        callCustomerButtonForCustomerRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).callCustomer(selectedItem.customerNo, BaseActivity.REQUEST_CALL_CUSTOMER_AGAIN);
            }
        });

        callCustomerButtonForDriverRequest = view.findViewById(R.id.call_customer_driver_req_btn);
        callCustomerButtonForDriverRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).callCustomer(selectedItem.customerNo, BaseActivity.REQUEST_CALL_CUSTOMER_AGAIN);
            }
        });

        callDriverButtonForDriverRequest = view.findViewById(R.id.call_request_driver_btn);
        callDriverButtonForDriverRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).callCustomer(selectedItem.requestDriverMobile, BaseActivity.REQUEST_CALL_DRIVER);
            }
        });

        callSuccessButton = view.findViewById(R.id.accept_call_success_btn);
        callSuccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPickedCountDown = true;
                updateRideStatus("picked");
            }
        });

        callFailButton = view.findViewById(R.id.accept_call_fail_btn);
        callFailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPickedCountDown = true;

                // On a failed call, the requesting driver is also phoned when the ride came from a
                // driver, that is when an id other than -1 and a mobile number are present. The
                // no-answer status is posted either way.
                if (selectedItem.requestDriverId != -1 && !TextUtils.isEmpty(selectedItem.requestDriverMobile)) {
                    ((HomeActivity) getActivity()).callCustomer(selectedItem.requestDriverMobile, BaseActivity.REQUEST_CALL_DRIVER);
                }

                updateRideStatus("pickedNoAnswer");
            }
        });

        // The fragment always opens on the accept panel. finishCall switches it to the call-result
        // panel later.
        showAcceptRequest(true);
        return view;
    }

    /**
     * Posts a ride status change to the endpoint the activity maps from the status string. Every
     * status sends token, ride id and accept_location. "picked" also sends the absolute score and
     * the picked group's id and name, so a selectedScore of -4 is sent as 4. Success refreshes the
     * request list and moves to history.
     */
    private void updateRideStatus(final String status) {
        Log.d(TAG, "updateRideStatus called");
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(true);
        progressDialog.show();

        String jsonData = registerJson(this.token, selectedItem.id);
        RequestBody body = RequestBody.create(BaseActivity.JSON, jsonData);

        if (TextUtils.equals("picked", status)) {
            jsonData = registerJson(this.token, selectedItem.id, selectedItem.driverGroup,
                    Math.abs(selectedItem.selectedScore), selectedItem.driverGroupId);
            body = RequestBody.create(BaseActivity.JSON, jsonData);
        }
        okhttp3.Request request = new Request.Builder()
                .url(((HomeActivity) getActivity()).getUrl(status)).post(body).build();
        HttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                Log.e(TAG, "updateRideStatus result fail", e);
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.displayAlert(AcceptRequestFragment.this.getActivity(), R.string.contact_customer_error, R.string.network_error).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                progressDialog.dismiss();
                String result = response.body().string();
                Log.d(TAG, "register result=" + result);
                if (getActivity() == null) return;
                try {
                    final JSONObject jsonResult = new JSONObject(result);

                    // The server may return an updated score with any reply, success or not, and
                    // it is stored before the success flag is checked.
                    if (jsonResult.has("score")) {
                        int score = jsonResult.getInt("score");
                        ScoreUtil.getInstance().setScore(score);
                    }

                    if (jsonResult.getBoolean("success")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((HomeActivity)getActivity()).listRequest(null);
                                mListener.onFragmentInteraction(HomeActivity.historyUri);
                            }
                        });
                    } else if (jsonResult.has("errorCode")) {
                        final int errorCode = jsonResult.getInt("errorCode");
                        BaseActivity.displayError(AcceptRequestFragment.this.getActivity(), errorCode, R.string.contact_customer_error);
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BaseActivity.displayAlert(AcceptRequestFragment.this.getActivity(), R.string.contact_customer_error, R.string.network_error).show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseActivity.displayAlert(AcceptRequestFragment.this.getActivity(), R.string.contact_customer_error, R.string.network_error).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posted 300 ms late rather than run at once.
        if (newItem) {
            // The lock countdown only starts once for each new item setSelectedItem supplies.
            handler.postDelayed(requestLockCountDownTimer, 300);
            newItem = false;
        }
    }

    /**
     * Switches between the accept panel (true) and the call-result panel (false), and picks the
     * button layout by request type. A positive requestDriverId shows separate customer and
     * requesting-driver buttons; otherwise there is one customer button. Nothing happens when no
     * item is selected.
     */
    private void showAcceptRequest(boolean show) {
        if (selectedItem != null) {
            acceptRequestPanel.setVisibility(show? View.VISIBLE: View.GONE);
            callResultPanel.setVisibility(show? View.GONE: View.VISIBLE);

            if (selectedItem.requestDriverId > 0) {
                callCustomerButtonForDriverRequest.setText(AcceptRequestFragment.this.getResources().getString(R.string.customer) + "\n"+
                        selectedItem.customerNo);
                callDriverButtonForDriverRequest.setText(AcceptRequestFragment.this.getResources().getString(R.string.request_driver) + "\n"+
                        selectedItem.requestDriverMobile);
                callCustomerButtonForCustomerRequest.setVisibility(View.GONE);
                driverRequestPanel.setVisibility(View.VISIBLE);
            } else {
                callCustomerButtonForCustomerRequest.setText(AcceptRequestFragment.this.getResources().getString(R.string.customer) + "\n" +
                        selectedItem.customerNo);
                callCustomerButtonForCustomerRequest.setVisibility(View.VISIBLE);
                driverRequestPanel.setVisibility(View.GONE);
            }

            // Showing the result panel starts the picked timer immediately. That timer holds the
            // driver on the panel until a result button is pressed.
            if (!show) {
                handler.postDelayed(requestPickedCountDownTimer, 0);
            }
        }
    }
    private void disableMinuteButton() {
        oneToFiveButton.setEnabled(false);
        fiveToTenButton.setEnabled(false);
    }

    private void enableMinuteButton() {
        // The button references are copied at call time so the posted runnable enables the buttons
        // that existed when the failure was handled. enableMinuteButton is called from OkHttp
        // callback threads, hence the hop to the UI thread.
        final Button localOneToFiveButton = oneToFiveButton;
        final Button localFiveToTenButton = fiveToTenButton;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                localOneToFiveButton.setEnabled(true);
                localFiveToTenButton.setEnabled(true);
            }
        });
    }
    /**
     * Sends the accept with the chosen arrival window, the reverse-geocoded address and a score.
     * On success it marks the item ACCEPTED, saves it through the DAO and has the activity update
     * the history count and phone the customer. Any refusal or parse error re-enables the window
     * buttons and, except for an exception outside JSON parsing, posts the cancel URI.
     */
    private void acceptRequest(final CallCarRequests.CallCarRequest requestItem) {
        Log.d(TAG, "acceptRequest called");
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(true);
        progressDialog.show();

        // Any failure, including unset coordinates, is caught below and leaves street empty. The
        // accept is then sent without an address. The lookup can block on the network, so it and
        // the send run off the UI thread.
        final Geocoder geocoder = new Geocoder(getContext(), Locale.TRADITIONAL_CHINESE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String street = "";
                try {
                    List<Address> addresses =
                            geocoder.getFromLocation(currentLatitude.doubleValue(), currentLongitude.doubleValue(), 1);
                    if (null != addresses && addresses.size() > 0) {
                        Address address = addresses.get(0);

                        // Address lines are joined with no separator, so lines "A" and "B" give
                        // "AB".
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            street = street + address.getAddressLine(i);
                        }
                    }

                } catch (IOException e) {
                    Log.e(TAG, "fail to get current address", e);
                } catch (Exception e) {
                    Log.e(TAG, "fail to get coder", e);
                }

                // the score is only sent for requests without a group or in group 57
                int fixedScore = ((requestItem.driverGroupId == -1 || requestItem.driverGroupId == CallCarRequests.CallCarRequest.DEFAULT_DRIVER_GROUP)
                        && requestItem.selectedScore > 0)? requestItem.selectedScore : 0;

                String jsonData = registerJson(token, requestItem.id, requestItem.arrivalInterval,
                        street,
                        fixedScore, requestItem.driverGroupId);
                RequestBody body = RequestBody.create(BaseActivity.JSON, jsonData);
                okhttp3.Request request = new Request.Builder()
                        .url(((HomeActivity) getActivity()).getUrl("accept")).post(body).build();
                HttpUtils.getClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        progressDialog.dismiss();
                        if (getActivity() == null) return;
                        enableMinuteButton();

                        Log.e(TAG, "acceptRequest onFailure", e);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BaseActivity.displayAlert(AcceptRequestFragment.this.getActivity(), R.string.accept_request_error, R.string.network_error).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        progressDialog.dismiss();
                        String result = response.body().string();
                        Log.d(TAG, "acceptRequest=" + result);
                        if (getActivity() == null) return;
                        try {
                            JSONObject jsonResult = new JSONObject(result);
                            if (jsonResult.getBoolean("success")) {
                                requestItem.status = "ACCEPTED";
                                // The accepted ride is written to the local database before the
                                // activity is told, so updateHistoryCount, which runs afterwards
                                // on the UI thread, can see it. invalidate is called after the
                                // write.
                                CallCarRequestDAO dao = CallCarRequestDAO.getInstance();
                                List<CallCarRequests.CallCarRequest> items = new ArrayList<CallCarRequests.CallCarRequest>();
                                items.add(requestItem);
                                dao.create(items, DBHelper.getInstance(getActivity().getApplicationContext()).getWritableDatabase(),
                                        getActivity().getApplicationContext());

                                dao.invalidate();
                                Log.d(TAG, "after dao.updateSelectedGroupAndScore()");

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((HomeActivity) getActivity()).updateHistoryCount();
                                        ((HomeActivity) getActivity()).callCustomer(requestItem.customerNo, BaseActivity.REQUEST_CALL_CUSTOMER);
                                    }
                                });
                            } else {
                                if (jsonResult.has("errorCode")) {
                                    final int errorCode = jsonResult.getInt("errorCode");

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BaseActivity.displayError(AcceptRequestFragment.this.getActivity(),
                                                    errorCode, R.string.accept_request_error);
                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BaseActivity.displayAlert(AcceptRequestFragment.this.getActivity(), R.string.accept_request_error, R.string.network_error).show();
                                        }
                                    });
                                }

                                // A refused accept, with or without an error code, always leaves
                                // the screen through the cancel URI after the alert.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mListener.onFragmentInteraction(HomeActivity.cancelUri);
                                    }
                                });
                                enableMinuteButton();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BaseActivity.displayAlert(AcceptRequestFragment.this.getActivity(), R.string.accept_request_error, R.string.network_error).show();
                                    mListener.onFragmentInteraction(HomeActivity.cancelUri);
                                }
                            });
                            enableMinuteButton();
                        } catch (Exception e) {
                            e.printStackTrace();
                            enableMinuteButton();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Forwards the URI only while attached; after onDetach the listener is null and the call is
     * ignored.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Every navigation out of this screen goes
        // through it.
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
        // Stops call-state callbacks registered in onCreate and both countdowns once the fragment
        // leaves its activity.
        removeTelephoneListener();

        mListener = null;
        // Runnables still queued would otherwise fire after detach and dereference the null
        // listener.
        handler.removeCallbacks(requestLockCountDownTimer);
        handler.removeCallbacks(requestPickedCountDownTimer);
    }

    /**
     * Must be called before the fragment's view is created and started. It resets both countdowns
     * to their starting values and clears the cancel flags, so a fragment instance can be reused
     * for the next request.
     */
    public void setSelectedItem(CallCarRequests.CallCarRequest selectedItem) {
        this.selectedItem = selectedItem;

        newItem = true;
        lockCountDown = 3;
        pickedCountDown = -1;
        cancelPickedCountDown = false;
        cancelLockCountDown = false;
        // Timers still running for an earlier item, for example a call report the driver left
        // through a tab, stop here rather than run on against the new item.
        handler.removeCallbacks(requestLockCountDownTimer);
        handler.removeCallbacks(requestPickedCountDownTimer);
    }

    /**
     * Called when the customer call ends. It moves to the call-result panel, which starts the
     * picked timer.
     */
    public void finishCall() {
        Log.d(TAG, "switch to call finished panel");
        showAcceptRequest(false);
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        return null;
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public void postAction(String action, int position, DriverGroups.DriverGroup group) {
    }

    /**
     * JSON for a status change without score or group. Coordinates are concatenated into one
     * string, so latitude 25.04 and longitude 121.5 give "25.04,121.5"; unset coordinates give
     * "null,null". The token is escaped through JSONObject.quote.
     */
    String registerJson(final String token, final int rideId) {
        return "{\"token\":" + JSONObject.quote(token) + "," +
                "\"ride_id\":" + rideId + "," +
                "\"accept_location\":\"" + currentLatitude + "," + currentLongitude+ "\"}";
    }

    /**
     * The "picked" variant adds the score and the picked group's id and name. The group name is
     * escaped through JSONObject.quote.
     */
    String registerJson(final String token, final int rideId, final String driverGroup, final int fixedScore,
                        final int driverGroupId) {
        return "{\"token\":" + JSONObject.quote(token) + "," +
                "\"ride_id\":" + rideId + "," +
                "\"score\":" + fixedScore + "," +
                "\"picked_group_id\":" + driverGroupId + "," +
                "\"picked_group_name\":" + JSONObject.quote(driverGroup) + "," +
                "\"accept_location\":\"" + currentLatitude + "," + currentLongitude+ "\"}";
    }

    /**
     * Accept body: arrival_interval 0 or 1 from the window buttons, the geocoded address, possibly
     * empty, escaped through JSONObject.quote, and the score worked out in acceptRequest.
     */
    String registerJson(final String token, final int rideId, final int arrivalInterval, final String acceptAddress,
                        final int fixedScore, final int driverGroupId) {
        return "{\"token\":" + JSONObject.quote(token) + "," +
                "\"ride_id\":"+rideId+"," +
                "\"accept_location\":\"" + currentLatitude + "," + currentLongitude+ "\"," +
                "\"arrival_interval\":"+arrivalInterval+"," +
                "\"score\":" + fixedScore + "," +
                "\"picked_group_id\":" + driverGroupId + "," +
                "\"accept_address\":" + JSONObject.quote(acceptAddress) + "}";
    }

    /**
     * Remembers whether the phone went off-hook so that a return to idle can be told apart as the
     * end of a call or as an idle state with no call. It only logs and drives no fragment state.
     */
    private class PhoneCallListener extends PhoneStateListener {

        private boolean isPhoneCalling = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                Log.d(TAG, "RINGING, number: " + incomingNumber);
            }
            else if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                Log.d(TAG, "OFFHOOK");
                isPhoneCalling = true;
            }
            else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (isPhoneCalling) {
                    Log.d(TAG, "call idle");
                    isPhoneCalling = false;
                } else{
                    Log.d(TAG, "call idle without calling");
                }
            } else {
                Log.d(TAG, "UNHANDLED call state=" + state);
            }
        }
    }
}
