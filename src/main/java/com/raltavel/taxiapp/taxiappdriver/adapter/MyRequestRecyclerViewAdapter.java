/*
 * Shows ride requests as rows of a RecyclerView, either as the live list of open requests or, when
 * isHistory is set, as the driver's history. onBindViewHolder fills each row from its
 * CallCarRequest, from state read off HomeActivity (driverId, driver groups, mobile) and from
 * ServerTimeUtil's server time. It then attaches click handlers that call back into HomeActivity,
 * the list listener, the fragments or CallCarRequestDAO. updateRideStatus and cancelRideRequest
 * post JSON through the shared OkHttp client asynchronously; their callbacks run off the main
 * thread and post most UI work with runOnUiThread. getRideRequest turns a stored request's display
 * text back into the server's request fields so the request can be recreated, and the context
 * passed in is cast to HomeActivity throughout.
 */
package com.raltavel.taxiapp.taxiappdriver.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.BaseActivity;
import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests.CallCarRequest;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups.DriverGroup;
import com.raltavel.taxiapp.taxiappdriver.bean.RequestDriverGroup;
import com.raltavel.taxiapp.taxiappdriver.db.CallCarRequestDAO;
import com.raltavel.taxiapp.taxiappdriver.db.DBHelper;
import com.raltavel.taxiapp.taxiappdriver.fragment.ForcePickRequestFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.HistoryFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.OnListFragmentInteractionListener;
import com.raltavel.taxiapp.taxiappdriver.util.HttpUtils;
import com.raltavel.taxiapp.taxiappdriver.util.RequestVisibleUtil;
import com.raltavel.taxiapp.taxiappdriver.util.ScoreUtil;
import com.raltavel.taxiapp.taxiappdriver.util.ServerTimeUtil;
import com.raltavel.taxiapp.taxiappdriver.util.SharePreferencesManager;

import java.io.IOException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} that can display a {@link CallCarRequest} and makes a call to the
 * specified {@link OnListFragmentInteractionListener}.
 */
public class MyRequestRecyclerViewAdapter extends RecyclerView.Adapter<RequestViewHolder> {
    private static final String TAG = MyRequestRecyclerViewAdapter.class.getCanonicalName();

    /**
     * This is the caller's list itself, not a copy: the delete handler removes entries from it
     * through an iterator, and the row click handler writes group and score values into its
     * elements.
     */
    private final List<CallCarRequest> mValues;
    private final OnListFragmentInteractionListener mListener;
    private final Context context;
    /**
     * Final, so each adapter binds rows in only one mode; colours set only on live rows never have
     * to be undone for history rows of the same adapter.
     */
    private final boolean isHistory;
    private final HomeActivity homeActivity;
    private HistoryFragment mHistoryFragment;
    /**
     * Starts true and turns false only when a ForcePickRequestFragment is given; it decides
     * whether history rows show the delete button.
     */
    private Boolean isAllowDelete=true;
    private ForcePickRequestFragment mForcePickRequestFragment;
    /**
     * Overwritten during binding (acceptDriverName for the driver's own requests,
     * requestDriverName and requestDriverMobile for other drivers' requests), so they hold the
     * last bound row's values rather than those of any one row.
     */
    String requestDriverName;
    String requestDriverMobile;
    String acceptDriverName;
    String acceptDriverMobile;


    /**
     * Stores the references as given; either fragment may be null, in which case the favourite
     * toggle skips its refresh, and passing a ForcePickRequestFragment hides the history delete
     * button.
     */
    public MyRequestRecyclerViewAdapter(List<CallCarRequest> items, OnListFragmentInteractionListener listener, Context context,
                                        HomeActivity homeActivity, boolean isHistory, HistoryFragment historyFragment, ForcePickRequestFragment forcePickRequestFragment) {
        mValues = items;
        mListener = listener;
        this.context = context;
        this.isHistory = isHistory;
        this.homeActivity = homeActivity;
        this.mHistoryFragment = historyFragment;
        this.mForcePickRequestFragment = forcePickRequestFragment;
        if (forcePickRequestFragment != null) {
            this.isAllowDelete = false;
        }

        Log.d("TaxiAppDriver", "mValues.size=" + mValues.size());
    }



    @Override
    public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself; every row uses
        // the same layout whatever viewType is.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_request, parent, false);
        return new RequestViewHolder(view);
    }

    /**
     * Binds one row in three stages: labels and visibility, chosen by isHistory and by whether
     * this driver made the request (requestDriverId equal to HomeActivity.driverId); then the
     * countdown, addresses and call target; then the click handlers. Because holders are recycled,
     * a view left unset on some path keeps what an earlier row gave it. Any exception is printed
     * and leaves the row partly filled.
     */
    @Override
    public void onBindViewHolder(final RequestViewHolder holder, final int position) {
        try {
            // A position past the end of mValues leaves the holder untouched instead of throwing.
            if (mValues.size() > position) {
                Log.d("TaxiAppDriver", "set text and value for position=" + position);
                // Kept on the holder so the row click handler later reads and updates this same
                // CallCarRequest object.
                holder.mItem = mValues.get(position);

                //Set Payment
                if (mValues.get(position).paymentOption != 0) {
                    // paymentOption is a bit mask with one bit per payment means (1, 2, 4, 8, 16),
                    // and zero hides the whole payment strip. Example: 6 shows Alipay and WeChat
                    // only.
                    holder.mPaymentHolder.setVisibility(View.VISIBLE);
                    holder.mPaymentOctopus.setVisibility(getPaymentMeanVisibility(mValues.get(position).paymentOption, 1));
                    holder.mPaymentAlipay.setVisibility(getPaymentMeanVisibility(mValues.get(position).paymentOption, 2));
                    holder.mPaymentWechat.setVisibility(getPaymentMeanVisibility(mValues.get(position).paymentOption, 4));
                    holder.mPaymentPayme.setVisibility(getPaymentMeanVisibility(mValues.get(position).paymentOption, 8));
                    holder.mPaymentFPS.setVisibility(getPaymentMeanVisibility(mValues.get(position).paymentOption, 16));
                } else {
                    holder.mPaymentHolder.setVisibility(View.GONE);
                    holder.mPaymentOctopus.setVisibility(View.GONE);
                    holder.mPaymentAlipay.setVisibility(View.GONE);
                    holder.mPaymentWechat.setVisibility(View.GONE);
                    holder.mPaymentPayme.setVisibility(View.GONE);
                    holder.mPaymentFPS.setVisibility(View.GONE);
                }

                //Set request score
                if (isHistory) {
                    // In history the sign of the stored selectedScore depends on who made the
                    // request and whether it went to a public group (id -1 or
                    // DEFAULT_DRIVER_GROUP). Example with score 3: another driver's public request
                    // shows "+3", another driver's group request "-3", the driver's own public
                    // request "-3" and own group request "3".
                    if (mValues.get(position).selectedScore != 0) {
                        holder.mScore.setVisibility(View.VISIBLE);
                        if (mValues.get(position).requestDriverId != ((HomeActivity) context).driverId) { //被叫時
                            holder.mScore.setText("-" + mValues.get(position).selectedScore);

                            // Replaces the "-" text set just above; this public case is the only
                            // one in the history score branch that changes the background colour.
                            if(mValues.get(position).driverGroupId == -1 || mValues.get(position).driverGroupId == CallCarRequest.DEFAULT_DRIVER_GROUP){ //公開單
                                holder.mScore.setText("+" + mValues.get(position).selectedScore);
                                holder.mScore.setBackgroundColor(ContextCompat.getColor(context, R.color.request_type_public_lbl));
                            }
                        } else {
                            holder.mScore.setText("" + mValues.get(position).selectedScore);
                            if(mValues.get(position).driverGroupId == -1 || mValues.get(position).driverGroupId == CallCarRequest.DEFAULT_DRIVER_GROUP){ //公開單
                                holder.mScore.setText("-" + mValues.get(position).selectedScore);
                            }
                        }
                    }else{
                        // INVISIBLE keeps the label's space in the layout, unlike GONE.
                        holder.mScore.setVisibility(View.INVISIBLE);
                    }

                } else {
                    CallCarRequest tempRequest = mValues.get(position);

                    // Whether another driver's request is shown is decided by RequestVisibleUtil
                    // from this driver's groups and mobile; the driver's own requests are always
                    // shown.
                    List<DriverGroup> driverGroups = ((HomeActivity) context).getDriverGroups();

                    Boolean show = RequestVisibleUtil.isRequestVisible(tempRequest, driverGroups, (HomeActivity) context, ((HomeActivity) context).mobile);
                    if (mValues.get(position).requestDriverId != ((HomeActivity) context).driverId) {//被叫時
                        if (!show) {
                            // hide the whole item from the view
                            holder.mRequestTypeLayout.setVisibility(View.GONE);
                            // Hiding the views does not remove the item: it still counts in
                            // getItemCount and keeps its position.
                            holder.mainView.setVisibility(View.GONE);
                        } else {
                            holder.mRequestTypeLayout.setVisibility(View.VISIBLE);
                            holder.mainView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.mRequestTypeLayout.setVisibility(View.VISIBLE);
                        holder.mainView.setVisibility(View.VISIBLE);
                    }
                    // Cleared here so a group-less row does not keep an earlier binding's labels.
                    holder.mScore.setVisibility(View.GONE);
                    holder.mScore.setText("");
                    holder.mDriverGroup.setVisibility(View.GONE);
                    holder.mDriverGroup.setText("");
                    holder.mDriverGroupId.setText("");
                }

                // Only groups whose window covers the server time (start inclusive, expiry
                // exclusive) are applied. Each matching group overwrites the score and group
                // labels, so the last matching group in the list wins. If no group matches, the
                // labels stay cleared outside history.
                for (RequestDriverGroup requestDriverGroup : mValues.get(position).requestDriverGroupList) {
                    //set score based on time; groups outside their time window are skipped
                    Time currentTime = ServerTimeUtil.getInstance().getServerTime();
                    // Server time is read again for every group. Example: a group open from 10:00
                    // to 10:05 applies at 10:00:00 and 10:04:59 but not at 10:05:00.
                    if ((currentTime.equals(requestDriverGroup.availableTime) || currentTime.after(requestDriverGroup.availableTime)) && currentTime.before(requestDriverGroup.expiryTime)) {
                        if (requestDriverGroup.rideScore != 0) {
                            holder.mScore.setVisibility(View.VISIBLE);
                            // This text is what the row click handler parses back into
                            // selectedScore, so the sign is part of the value: "-5" becomes -5,
                            // and a public group's "+5" becomes 5, as Integer.parseInt accepts a
                            // leading plus.
                            holder.mScore.setText("-" + requestDriverGroup.rideScore);
                            holder.mScore.setBackgroundColor(ContextCompat.getColor(context, R.color.request_type_non_member_lbl));

                            //Start 公開單
                            if (requestDriverGroup.id == -1 || requestDriverGroup.id == CallCarRequest.DEFAULT_DRIVER_GROUP) {//-1 或 57 是公開單
                                // For public groups the "+" text replaces the "-" one set above,
                                // and the public colour is applied only when rideScore is
                                // positive.
                                holder.mScore.setText("+" + requestDriverGroup.rideScore);
                                if (requestDriverGroup.rideScore > 0) {
                                    holder.mScore.setBackgroundColor(ContextCompat.getColor(context, R.color.request_type_public_lbl));
                                }
                            }//End 公開單
                        } else {
                            // "0" is written even though the label is hidden, so a later click
                            // parses selectedScore as 0, which passes the score check.
                            holder.mScore.setVisibility(View.GONE);
                            holder.mScore.setText("0");
                        }

                        // The group id is kept as text in the hidden mDriverGroupId view for the
                        // click handler to parse into driverGroupId; for id -1 the name label is
                        // hidden but "-1" is still stored.
                        if (requestDriverGroup.id != -1) {
                            holder.mDriverGroup.setVisibility(View.VISIBLE);
                            holder.mDriverGroup.setText(requestDriverGroup.name );
                            holder.mDriverGroupId.setText(requestDriverGroup.id+"");
                        } else {

                            holder.mDriverGroup.setVisibility(View.GONE);
                            holder.mDriverGroup.setText("");
                            holder.mDriverGroupId.setText("-1");

                        }
                    }
                }



                // History rows show the detail and action areas; the call outcome buttons start
                // hidden here and appear below only for accepted requests from other drivers.
                if (isHistory) {
                    holder.mHistoryDetailLayout.setVisibility(View.VISIBLE);
                    holder.mHistoryActionLayout.setVisibility(View.VISIBLE);
                    //delete button visibility
                    if (isAllowDelete) {
                        holder.mDeleteHistoryBtn.setVisibility(View.VISIBLE);
                    } else {
                        holder.mDeleteHistoryBtn.setVisibility(View.GONE);
                    }
                    holder.mFavoriteBtn.setVisibility(View.GONE);
                    holder.mCallHolder.setVisibility(View.GONE);
                    holder.mCallSuccesBtn.setVisibility(View.GONE);
                    holder.mCallFailBtn.setVisibility(View.GONE);
                    // Left-pads the id to eight digits by prefixing zeros and keeping the last
                    // eight characters. Example: id 1234 gives "000000001234", shown as
                    // "#00001234"; an id longer than eight digits keeps only its last eight.
                    String id = "00000000" + mValues.get(position).id;
                    if (mValues.get(position).requestDriverId == ((HomeActivity) context).driverId) {

                        // The driver's own requests get the extra suffix character and the
                        // favourite toggle, whose filled icon appears only when isFavorite is
                        // exactly "Y".
                        holder.mIdView.setText("#" + id.substring(id.length() - 8, id.length()) + "出");
                        holder.mRequestOption.setText(Html.fromHtml(mValues.get(position).requestOption));
                        holder.mFavoriteBtn.setVisibility(View.VISIBLE);
                        if (TextUtils.equals("Y", mValues.get(position).isFavorite)) {
                            holder.mFavoriteBtn.setImageResource(R.drawable.favorite_24);
                        } else {
                            holder.mFavoriteBtn.setImageResource(R.drawable.favorite_border_24);
                        }
                    } else {
                        holder.mIdView.setText("#" + id.substring(id.length() - 8, id.length()));
                        // Another driver's client name is put in parentheses before the options
                        // unless it contains "客-"; an empty name gives a leading "() ". clientName
                        // must not be null here, or the outer catch ends this row's binding.
                        if (mValues.get(position).clientName.isEmpty() || !mValues.get(position).clientName.contains("客-")) {
                            holder.mRequestOption.setText("(" + mValues.get(position).clientName + ") " + Html.fromHtml(mValues.get(position).requestOption));
                        } else {
                            holder.mRequestOption.setText(Html.fromHtml(mValues.get(position).requestOption));
                        }
                        // Only ACCEPTED requests from other drivers offer the buttons that report
                        // "picked" or "pickedNoAnswer".
                        if (TextUtils.equals(mValues.get(position).status, "ACCEPTED")) {
                            holder.mCallHolder.setVisibility(View.VISIBLE);
                            holder.mCallSuccesBtn.setVisibility(View.VISIBLE);
                            holder.mCallFailBtn.setVisibility(View.VISIBLE);
                        }
                    }
                    holder.mCustomerNo.setText(mValues.get(position).customerNo);
                    holder.mRequestStatus.setVisibility(View.GONE);
                    // History rows always offer calling the customer; live rows hide this button
                    // further down.
                    holder.mCallCustomerButton.setVisibility(View.VISIBLE);
                    holder.mCallCustomerButton.setText("客");
                    //delete button visibility
                    if (isAllowDelete) {
                        holder.mDeleteHistoryBtn.setVisibility(View.VISIBLE);
                    } else {
                        holder.mDeleteHistoryBtn.setVisibility(View.GONE);
                    }


                    // The countdown and the cancel button belong to live rows only.
                    holder.mRequestDuration.setVisibility(View.GONE);
                    holder.mDriverCancelBtn.setVisibility(View.GONE);
                    //if status is PICKED_NO_ANSWER | PICKED | TIMEOUT(未有司機接貨) | CANCELLED
                    if (TextUtils.equals(mValues.get(position).status, "PICKED_NO_ANSWER")||TextUtils.equals(mValues.get(position).status, "PICKED")
                            ||TextUtils.equals(mValues.get(position).status, "CANCELLED")
                            ||TextUtils.equals(mValues.get(position).status, "TIMEOUT")
                    ) {
                        // The four listed statuses get a warning line in the area colour; every
                        // other status hides it.
                        holder.mWarningMsg.setVisibility(View.VISIBLE);
                        holder.mWarningMsg.setTextColor(ContextCompat.getColor(context, R.color.car_area_TOWN_color));
                         // The checks are independent ifs, but the statuses are mutually
                         // exclusive, so at most one text is set. Only PICKED changes the text
                         // colour from the layout's one set just above.
                         if(TextUtils.equals(mValues.get(position).status, "PICKED_NO_ANSWER")) {
                             holder.mWarningMsg.setText("接貨司機未能聯絡客人");
                         }if(TextUtils.equals(mValues.get(position).status, "CANCELLED")) {
                             holder.mWarningMsg.setText("已取消");
                        }if(TextUtils.equals(mValues.get(position).status, "PICKED")) {
                             holder.mWarningMsg.setText("已接貨");
                             holder.mWarningMsg.setTextColor(Color.BLUE);
                        }
                         if(TextUtils.equals(mValues.get(position).status, "TIMEOUT")) {
                             holder.mWarningMsg.setText("未有司機接貨");
                         }
                    }else{
                        holder.mWarningMsg.setVisibility(View.GONE);
                    }

                    holder.mClientName.setVisibility(View.GONE);

                } else {
                    //被叫單
                    holder.mIdView.setVisibility(View.GONE);
                    // Live rows hide every history-only control, including the row id.
                    holder.mHistoryDetailLayout.setVisibility(View.GONE);
                    holder.mHistoryActionLayout.setVisibility(View.GONE);
                    holder.mRequestStatus.setVisibility(View.GONE);
                    holder.mCallCustomerButton.setVisibility(View.GONE);
                    holder.mDeleteHistoryBtn.setVisibility(View.GONE);
                    holder.mFavoriteBtn.setVisibility(View.GONE);
                    holder.mWarningMsg.setVisibility(View.GONE);



                    // Only the driver's own live requests show the remaining time and can be
                    // cancelled.
                    if (mValues.get(position).requestDriverId == ((HomeActivity) context).driverId) {
                        holder.mDriverCancelBtn.setVisibility(View.VISIBLE);
                        holder.mRequestDuration.setVisibility(View.VISIBLE);
                    } else {
                        holder.mDriverCancelBtn.setVisibility(View.GONE);
                        holder.mRequestDuration.setVisibility(View.GONE);
                    }
                    holder.mCallHolder.setVisibility(View.GONE);
                    holder.mCallSuccesBtn.setVisibility(View.GONE);
                    holder.mCallFailBtn.setVisibility(View.GONE);


                    // Colours are reset on every live bind, so the yellow addresses set below for
                    // "千足金" requests do not carry over into a recycled row.
                    holder.mainView.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
                    holder.mTunnelOption.setTextColor(ContextCompat.getColor(context, R.color.orange));

                    holder.mFromAddr.setTextColor(ContextCompat.getColor(context, R.color.white));
                    holder.mToAddr.setTextColor(ContextCompat.getColor(context, R.color.white));

                    holder.mRequestOption.setTextColor(ContextCompat.getColor(context, R.color.white));
                    holder.mRequestDuration.setTextColor(ContextCompat.getColor(context, R.color.white));
                    // The same marker makes getRideRequest send normalPrice true when a request is
                    // recreated.
                    if (mValues.get(position).requestOption.contains("千足金")) {
                        holder.mFromAddr.setTextColor(ContextCompat.getColor(context, R.color.yellow));
                        holder.mToAddr.setTextColor(ContextCompat.getColor(context, R.color.yellow));
                    }
                    holder.mDriverGroup.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                    holder.mBookingTime.setTextColor(ContextCompat.getColor(context, R.color.white));

                    holder.mClientName.setVisibility(View.VISIBLE);
                    holder.mClientName.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                    String car = "";
                    //Car area colour of the requesting driver
                    if(!TextUtils.isEmpty(mValues.get(position).requestDriverCarArea)){
                        // Appends a colour tag for the requesting driver's car area: NT and ALL
                        // share one tag, TOWN and LANTAU each have their own, and any other or
                        // empty value leaves the label blank.
                        String carArea = mValues.get(position).requestDriverCarArea;

                        if("NT".equals(carArea)||"ALL".equals(carArea)){
                            car = " (綠)";
                        }else{
                            if("TOWN".equals(carArea)){
                                car = " (紅)";
                            }else{
                                if("LANTAU".equals(carArea)){
                                    car = " (藍)";
                                }}}}
                    holder.mClientName.setText(car);

                    holder.mRequestOption.setText(Html.fromHtml(mValues.get(position).requestOption));
                }
                // In history the stored driverGroup name replaces any label the group loop set
                // above, and a blank or null name hides the label.
                if (isHistory) {
                    try {
                        String driveGroup = mValues.get(position).driverGroup;
                        if (driveGroup != null && driveGroup.trim().length() > 0) {
                            holder.mDriverGroup.setVisibility(View.VISIBLE);
                            holder.mDriverGroup.setText(driveGroup);
                        } else {
                            holder.mDriverGroup.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Starts from the stored requestDurationSecond and, while server time is not past
                // expiryTime, replaces it with the seconds left. Example: expiry 95.9 s ahead
                // gives 95, shown as "1" + minute + "35" + second. Once expired, the stored
                // duration is shown, and the text only changes when the row is rebound.
                int durationSecond = mValues.get(position).requestDurationSecond;
                if (mValues.get(position).expiryTime != null ) {

                    if (!ServerTimeUtil.getInstance().getServerTime().after(mValues.get(position).expiryTime)) {

                        long expiryTimeLong = mValues.get(position).expiryTime.getTime();
                        long currentTime = ServerTimeUtil.getInstance().getServerTime().getTime();

                        long diff = expiryTimeLong-currentTime;
                        // toSeconds truncates, so partial seconds are dropped.
                        long second = TimeUnit.MILLISECONDS.toSeconds(diff);
                        durationSecond = (int) second;
                    }
                }
                String durationStr = "";
                // Exactly 60 gives only the minute part, and 0 or a negative value gives an empty
                // string.
                if (durationSecond >= 60) {
                    durationStr = (durationSecond / 60) + context.getString(R.string.minute);
                }
                if (durationSecond % 60 > 0) {
                    durationStr += (durationSecond % 60) + context.getString(R.string.second);
                }
                // Count down
                holder.mRequestDuration.setText(durationStr);

                holder.mFromAddr.setText(mValues.get(position).fromAddr);
                holder.mToAddr.setText(mValues.get(position).toAddr);
                String peopleOpt="";
                // Newlines are removed before the check; only a people option containing "5人" is
                // shown, in red, in the tunnel option view, which is otherwise cleared.
                if(mValues.get(position).peopleOption!=null && mValues.get(position).peopleOption.length()>0) {
                     peopleOpt = mValues.get(position).peopleOption.replace("\n", "").trim();
                }
                if(peopleOpt.contains("5人")){
                    holder.mTunnelOption.setText(peopleOpt);
                    holder.mTunnelOption.setTextColor(Color.RED);
                }else{
                    holder.mTunnelOption.setText("");
                }

                // A missing or empty bookingTime hides the label.
                if(mValues.get(position).bookingTime!=null && mValues.get(position).bookingTime.length()>0) {
                    holder.mBookingTime.setText( mValues.get(position).bookingTime);
                    holder.mBookingTime.setTextColor(Color.CYAN);
                    holder.mBookingTime.setVisibility(View.VISIBLE);
                }else{
                    holder.mBookingTime.setVisibility(View.GONE);
                }

                //get DriverNo
                if (mValues.get(position).requestDriverId == ((HomeActivity) context).driverId){//出單打畀被叫司機/出貨司機
                    // The call button targets the accepting driver on the driver's own request and
                    // the requester on another driver's request, using a default label when
                    // requestDriverName is empty; requestDriverId -1 hides both views.
                    acceptDriverName = mValues.get(position).acceptDriverName;
                    holder.mCallGroupBtn.setText(acceptDriverName);
                    holder.mDriverNo.setText((mValues.get(position).acceptDriverMobile));
                }
                else if(mValues.get(position).requestDriverId != -1) {//被叫單 - 打畀出單司機
                    requestDriverName = TextUtils.isEmpty(mValues.get(position).requestDriverName)?"出貨司機":mValues.get(position).requestDriverName;
                    requestDriverMobile = mValues.get(position).requestDriverMobile.toString();
                    holder.mCallGroupBtn.setText(requestDriverName);
                    holder.mDriverNo.setText((mValues.get(position).requestDriverMobile));

                }else{
                    // The requestType switch and the status check below can change this visibility
                    // again.
                    holder.mCallGroupBtn.setVisibility(View.INVISIBLE);
                    holder.mDriverNo.setVisibility(View.INVISIBLE);
                }


                // requestType 0 and 1 get the member and public labels; any other value is treated
                // as non-member with a yellow band. In history the call button shows on member
                // requests that have a requesting driver and on all public requests, and the
                // recreate button shows only on the driver's own requests.
                switch (mValues.get(position).requestType) {
                    case 0: //member group request
                        holder.mRequestType.setText(context.getString(R.string.request_type_member));
                        holder.mRequestTypeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.request_type_public_lbl));


                        if (isHistory) {
                            if(mValues.get(position).requestDriverId == -1) {
                                holder.mCallGroupBtn.setVisibility(View.INVISIBLE);
                                holder.mDriverNo.setVisibility(View.INVISIBLE);
                            } else {
                                holder.mCallGroupBtn.setVisibility(View.VISIBLE);
                                holder.mDriverNo.setVisibility(View.VISIBLE);
                            }
                                if (mValues.get(position).requestDriverId == ((HomeActivity) context).driverId) {
                                holder.mReCreateBtn.setVisibility(View.VISIBLE);
                            } else {
                                holder.mReCreateBtn.setVisibility(View.INVISIBLE);
                            }
                        }
                        break;
                    case 1: //public request

                            holder.mRequestType.setText(context.getString(R.string.request_type_public));
                            holder.mRequestTypeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.request_type_public_lbl));

                            if (isHistory) {
                                holder.mCallGroupBtn.setVisibility(View.VISIBLE);
                                holder.mDriverNo.setVisibility(View.VISIBLE);
                                if (mValues.get(position).requestDriverId == ((HomeActivity) context).driverId) {
                                    holder.mReCreateBtn.setVisibility(View.VISIBLE);
                                } else {
                                    holder.mReCreateBtn.setVisibility(View.INVISIBLE);
                                }
                            }

                        break;
                    default:
                        holder.mRequestType.setText(context.getString(R.string.request_type_non_member));
                        holder.mRequestTypeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.yellow));
                        holder.mReCreateBtn.setVisibility(View.INVISIBLE);
                        // A non-member history request made by someone else that ended as
                        // PICKED_NO_ANSWER points the call button at the contact saved under
                        // "adminContact1". Other non-member rows hide it, except this driver's own
                        // PICKED_NO_ANSWER rows, which keep the visibility set earlier.
                        if (isHistory && TextUtils.equals(mValues.get(position).status, "PICKED_NO_ANSWER")){//接貨司機未能聯絡客人: show the admin contact
                            if (!(mValues.get(position).requestDriverId == ((HomeActivity) context).driverId)) {
                                SharePreferencesManager pref = new SharePreferencesManager(homeActivity);
                                String adminContact = pref.getString("adminContact1");
                                holder.mCallGroupBtn.setVisibility(View.VISIBLE);
                                holder.mDriverNo.setVisibility(View.VISIBLE);
                                holder.mCallGroupBtn.setText("管理處");
                                // Shows the text after the first ":" of the stored contact.
                                // Example: "abc:123" gives "123"; with no ":" indexOf is -1 and
                                // the whole string is kept.
                                holder.mDriverNo.setText(adminContact.substring(adminContact.indexOf(":") + 1, adminContact.length()));
                            }
                        } else{
                                holder.mCallGroupBtn.setVisibility(View.INVISIBLE);
                                holder.mDriverNo.setVisibility(View.INVISIBLE);
                        }
                        break;
                }

                // Listeners capture this bind's position and read mValues at it when clicked; the
                // delete handler's notifyDataSetChanged rebinds rows, which replaces these
                // listeners with ones holding current positions.
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            if (isHistory) {
                                mListener.onListFragmentInteraction("HistoryFragment", holder.mItem);
                            } else {
                                // In live mode only other drivers' requests respond to a click;
                                // clicks on the driver's own rows do nothing.
                                if (!(mValues.get(position).requestDriverId == ((HomeActivity) context).driverId)) {

                                    // holder.mItem is the list element itself, so the group name,
                                    // id and score read back from the row's views are written into
                                    // the stored request, and the check below sees them through
                                    // mValues.get(position).
                                    CallCarRequest tempRequest = holder.mItem;
                                    tempRequest.driverGroup = holder.mDriverGroup.getText().toString();
                                    if (!TextUtils.isEmpty(holder.mDriverGroupId.getText())) {
                                        tempRequest.driverGroupId = Integer.parseInt(holder.mDriverGroupId.getText().toString());
                                    }

                                    if(!TextUtils.isEmpty(holder.mScore.getText())){
                                        // An empty score label leaves selectedScore as it was.
                                        // Example: "-5" sets -5 and "0" sets 0.
                                        tempRequest.selectedScore = Integer.parseInt(holder.mScore.getText().toString());
                                    }

                                    List<DriverGroup> driverGroups = ((HomeActivity) context).getDriverGroups();

                                    // The request must pass RequestVisibleUtil's send check for
                                    // this driver's groups, or a not-in-group alert is shown.
                                    if (!RequestVisibleUtil.canRequestSendToServer(mValues.get(position), driverGroups, ((HomeActivity) context), ((HomeActivity) context).mobile)) {
                                        BaseActivity.displayAlert(homeActivity, R.string.score_accpet_error, R.string.not_in_group).show();
                                    } else {
                                        // Math.abs(x) > 0 is the same as x != 0, so the request is
                                        // passed on when it carries no score or when ScoreUtil's
                                        // score is positive. Example: selectedScore -5 with a
                                        // ScoreUtil score of 0 shows the score error.
                                        if (tempRequest.selectedScore == 0 || (Math.abs(tempRequest.selectedScore) > 0 && ScoreUtil.getInstance().getScore() > 0)) {
                                            mListener.onListFragmentInteraction("RequestFragment", tempRequest);
                                        } else {
                                            BaseActivity.displayAlert(homeActivity, R.string.score_accpet_error, R.string.score_error).show();
                                        }
                                    }
                                }

                            }
                        }
                    }
                });

                holder.mCallCustomerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request code tells HomeActivity whether the call came from history
                        // or from the live list.
                        int requestCode = BaseActivity.REQUEST_CALL_CUSTOMER;
                        if(isHistory){
                            requestCode = BaseActivity.HISTORY_REQUEST_CALL_CUSTOMER;
                        }
                        homeActivity.callCustomer(mValues.get(position).customerNo, requestCode);

                    }
                });


                //Create Button
                final CallCarRequest callCarRequest = mValues.get(position);
                // Builds a new request from this one with getRideRequest and hands the JSON text
                // to HomeActivity.createRequest; a JSON error is only printed.
                holder.mReCreateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            homeActivity.createRequest(null, getRideRequest(callCarRequest).toString());
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                //Hide call button for cancelled or timed-out requests
                if(TextUtils.equals(mValues.get(position).status, "CANCELLED")||TextUtils.equals(mValues.get(position).status, "TIMEOUT")) {
                    // Runs after the requestType switch, so cancelled and timed-out requests hide
                    // the call button whatever the switch set.
                    holder.mCallGroupBtn.setVisibility(View.INVISIBLE);
                    holder.mDriverNo.setVisibility(View.INVISIBLE);
                }
                //Clients contact for driver → 出車司機- 被叫司機
                holder.mCallGroupBtn.setOnClickListener(new View.OnClickListener() {
                    // Chooses the number the same way binding chose the label: the accepting
                    // driver for own requests, the requester for other drivers' requests, and the
                    // admin contact only when requestDriverId is -1 and the button shows the admin
                    // label; otherwise nothing is dialled.
                    @Override
                    public void onClick(View v) {
                        if (mValues.get(position).requestDriverId == ((HomeActivity) context).driverId) {
                            homeActivity.callCustomer(mValues.get(position).acceptDriverMobile, BaseActivity.HISTORY_REQUEST_CALL_DRIVER_GROUP);
                        } else { //被叫單
                            if(mValues.get(position).requestDriverId != -1) {
                                homeActivity.callCustomer(mValues.get(position).requestDriverMobile, BaseActivity.HISTORY_REQUEST_CALL_DRIVER_GROUP);
                            }else{
                            if(mValues.get(position).requestDriverId == -1&& TextUtils.equals(holder.mCallGroupBtn.getText(), "管理處")) {
                                    SharePreferencesManager pref = new SharePreferencesManager(homeActivity);
                                    String adminContact = pref.getString("adminContact1");
                                    homeActivity.callCustomer(adminContact.substring(adminContact.indexOf(":") + 1, adminContact.length()), BaseActivity.HISTORY_REQUEST_CALL_DRIVER_GROUP);
                                }
                            }
                        }
                    }
                });

                // Sends a cancel for this request; on success HomeActivity removes the item by id.
                holder.mDriverCancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelRideRequest(callCarRequest);
                    }
                });
                //Delete the row of history
                holder.mDeleteHistoryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // requestList and mValues are the same list, so removal changes both the
                        // adapter's data and the caller's list.
                        List<CallCarRequest> requestList = mValues;
                        int id = mValues.get(position).id;
                        // Removal goes through the iterator so the loop can continue without
                        // ConcurrentModificationException. Every entry with the same id is
                        // removed, and for each one the database delete, the history count update
                        // and notifyDataSetChanged run again.
                        Iterator<CallCarRequest> iter = requestList.iterator();
                        while (iter.hasNext()) {
                            CallCarRequest request = iter.next();
                            if (id == request.id) {
                                iter.remove();
                                CallCarRequestDAO.getInstance().delete(id, DBHelper.getInstance(homeActivity.getApplicationContext()).getWritableDatabase(), homeActivity.getApplicationContext());
                                homeActivity.updateHistoryCount();
                                notifyDataSetChanged();
                            }
                        }
                    }
                });

                //Favorite the row of history
                holder.mFavoriteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks or unmarks the request in the database according to its current
                        // isFavorite; the row's isFavorite field is not changed here, and each
                        // non-null fragment is then asked to update its history.
                        CallCarRequestDAO callCarRequestDAO = CallCarRequestDAO.getInstance();
                        if (TextUtils.equals("Y", mValues.get(position).isFavorite)) {
                            callCarRequestDAO.unmarkAsFavorite(homeActivity.getApplicationContext(), mValues.get(position).id);
                            if (mHistoryFragment != null) {
                                mHistoryFragment.updateHistory();
                            }
                            if (mForcePickRequestFragment != null) {
                                mForcePickRequestFragment.updateHistory();
                            }
                        } else {
                            callCarRequestDAO.markAsFavorite(homeActivity.getApplicationContext(), mValues.get(position).id);
                            if (mHistoryFragment != null) {
                                mHistoryFragment.updateHistory();
                            }
                            if (mForcePickRequestFragment != null) {
                                mForcePickRequestFragment.updateHistory();
                            }
                        }
                    }
                });

                //Driver response to request in history
                holder.mCallSuccesBtn.setOnClickListener(new View.OnClickListener() {
                    // Reports a successful pickup; updateRideStatus sends the stored score and
                    // group only for this status.
                    @Override
                    public void onClick(View v) {
                        updateRideStatus("picked", mValues.get(position));
                    }
                });
                holder.mCallFailBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts a call to the requesting driver when one is known (id not -1 and
                        // mobile not empty), then reports the no-answer status.
                        if(mValues.get(position).requestDriverId != -1 && !"".equals(mValues.get(position).requestDriverMobile)) {
                            homeActivity.callCustomer(mValues.get(position).requestDriverMobile, BaseActivity.REQUEST_CALL_DRIVER);
                        }
                        updateRideStatus("pickedNoAnswer", mValues.get(position));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the body by string concatenation, with accept_location taken from HomeActivity's
     * current coordinates as "lat,lon". Example: token "t", rideId 7, latitude 22.3 and longitude
     * 114.1 give {"token":"t","ride_id":7,"accept_location":"22.3,114.1"}.
     */
    String registerJson(String token, int rideId) {
        String lat = String.valueOf(homeActivity.currentLatitude);
        String lon = String.valueOf(homeActivity.currentLongitude);

        return "{" + "\"token\":\"" + token + "\",\"ride_id\":" + rideId+",\"accept_location\":\""+lat+","+lon+"\""+ "}";
    }

    /**
     * Adds score and picked_group_name to the fields of the shorter form. Example: groupName "A"
     * and score 5 add "score":5,"picked_group_name":"A"; a null groupName is written as the text
     * null inside quotes.
     */
    String registerJson(String token, int rideId, String groupName, int score, int groupId) {
        String lat = String.valueOf(homeActivity.currentLatitude);
        String lon = String.valueOf(homeActivity.currentLongitude);

        return "{" + "\"token\":\"" + token + "\",\"ride_id\":" + rideId + ",\"score\":" + score + ",\"picked_group_name\":\"" + groupName + "\"" + "," + "\"accept_location\":\"" + lat + "," + lon+"\""+ "}";
    }

    /**
     * Posts a status change for one ride to the URL HomeActivity.getUrl gives for the status
     * string, with a cancellable progress dialog until a callback runs. Callbacks run on OkHttp's
     * thread; the alerts and the list reload go through runOnUiThread.
     */
    private void updateRideStatus(String status, final CallCarRequest request) {
        Log.d(TAG, "updateRideStatus called");


        final ProgressDialog progressDialog = new ProgressDialog(homeActivity);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(true);
        progressDialog.show();

        RequestBody body;
        // Every status first gets score 0 and group id -1; only "picked" replaces this with the
        // absolute selectedScore and the stored group. Example: selectedScore -5 sends score 5.
        body = RequestBody.create(BaseActivity.JSON, registerJson(homeActivity.getToken(), request.id, request.driverGroup, 0, -1));
        if (TextUtils.equals("picked", status)) {
            body = RequestBody.create(BaseActivity.JSON, registerJson(homeActivity.getToken(), request.id, request.driverGroup, Math.abs(request.selectedScore), request.driverGroupId));
        }

        Request httpRequest = new Request.Builder()
                .url(HomeActivity.getUrl(status))
                .post(body)
                .build();

        HttpUtils.getClient().newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                Log.e(TAG, "updateRideStatus result fail",e);
                homeActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.displayAlert(homeActivity, R.string.contact_customer_error, R.string.network_error).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                progressDialog.dismiss();
                // A response body can be read only once, so it is kept in responseString for
                // parsing and logging.
                String responseString = response.body().string();

                Log.d(TAG, "register result=" + responseString);
                try {
                    JSONObject rootJson = new JSONObject(responseString);
                    //update score
                    if(rootJson.has("score") ){
                        // A score in the reply updates ScoreUtil before success is checked, so it
                        // is applied even when the reply reports failure.
                        int score = rootJson.getInt("score");
                        ScoreUtil.getInstance().setScore(score);

                    }
                    // A missing "success" key throws JSONException and ends in the network-error
                    // alert below.
                    if (rootJson.getBoolean("success")) {
                        homeActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                homeActivity.listRequest(null);
                            }
                        });
                    } else {
                        // With an errorCode the error goes through displayError; without one a
                        // generic network alert is shown.
                        if (rootJson.has("errorCode")) {
                            int errorCode = rootJson.getInt("errorCode");
                            BaseActivity.displayError(homeActivity, errorCode, R.string.contact_customer_error);
                        } else {
                            homeActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BaseActivity.displayAlert(homeActivity, R.string.contact_customer_error, R.string.network_error).show();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    homeActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseActivity.displayAlert(homeActivity, R.string.contact_customer_error, R.string.network_error).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Counts every entry, including rows whose views binding hides.
     */
    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Posts the payload built by getRideRequest to the createRideRequest URL and, on success,
     * stores the new ride locally; a failure to build the payload is only logged.
     */
    private void createRideRequest(final CallCarRequest callCarRequest) {

        try {
            final JSONObject request = getRideRequest(callCarRequest);
            Log.d(TAG, "createRideRequest request=" + request);
            RequestBody body = RequestBody.create(BaseActivity.JSON, request.toString());
            Request httpRequest = new Request.Builder()
                    .url(HomeActivity.getUrl("createRideRequest"))
                    .post(body)
                    .build();

            HttpUtils.getClient().newCall(httpRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "register result fail",e);
                    homeActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseActivity.displayAlert(homeActivity, R.string.network_error, R.string.try_again_later).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = response.body().string();
                    Log.d(TAG, "register result=" + responseString);
                    try {
                        JSONObject rootJson = new JSONObject(responseString);
                        if (rootJson.getBoolean("success")) {
                            int rideId = rootJson.getInt("ride_id");
                            // The returned ride_id is added to the captured payload so
                            // CallCarRequest.fromJson builds the stored entry with the server's
                            // id.
                            request.put("ride_id", rideId);
                            CallCarRequestDAO callCarRequestDAO = CallCarRequestDAO.getInstance();
                            List<CallCarRequest> requestList = new ArrayList<>();
                            // fromJson gets this driver's id, -1 and the driver's group id set;
                            // the single entry is written through the DAO, followed by invalidate
                            // on it.
                            CallCarRequest callCarRequest = CallCarRequest.fromJson(request, homeActivity.driverId, -1, homeActivity.getDriverGroupIdSet());
                            requestList.add(callCarRequest);
                            callCarRequestDAO.create(requestList, DBHelper.getInstance(homeActivity.getApplicationContext()).getWritableDatabase(), homeActivity.getApplicationContext());
                            callCarRequestDAO.invalidate();

                            homeActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    homeActivity.updateHistoryCount();
                                    BaseActivity.displayAlert(homeActivity, R.string.create_request, R.string.create_request_success).show();
                                }
                            });
                        } else {
                            // A failed reply without errorCode throws JSONException and shows the
                            // network alert.
                            int errorCode = rootJson.getInt("errorCode");
                            BaseActivity.displayError(homeActivity, errorCode, R.string.create_request_error);

                        }
                        Log.d(TAG, "create RideRequest result=" + responseString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        homeActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BaseActivity.displayAlert(homeActivity, R.string.network_error, R.string.try_again_later).show();
                            }
                        });
                    }
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "fail to create Ride Request",e);
        }
    }

    /**
     * Posts ride_id and token to the cancel URL; on success the history count is refreshed, a
     * success alert is shown and HomeActivity removes the item by id.
     */
    private void cancelRideRequest(final CallCarRequest callCarRequest) {

        try {
            final JSONObject request = getCancelRequest(callCarRequest);
            Log.d(TAG, "cancelRideRequest request=" + request);
            RequestBody body = RequestBody.create(BaseActivity.JSON, request.toString());
            Request httpRequest = new Request.Builder()
                    .url(HomeActivity.getUrl("cancel"))
                    .post(body)
                    .build();

            HttpUtils.getClient().newCall(httpRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "cancel result fail",e);
                    homeActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseActivity.displayAlert(homeActivity, R.string.network_error, R.string.try_again_later).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = response.body().string();
                    Log.d(TAG, "register result=" + responseString);
                    try {
                        JSONObject rootJson = new JSONObject(responseString);
                        if (rootJson.getBoolean("success")) {
                            homeActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    homeActivity.updateHistoryCount();

                                    BaseActivity.displayAlert(homeActivity, R.string.create_request, R.string.cancel_request_success).show();
                                    homeActivity.removeRequestItem(callCarRequest.id);
                                }
                            });
                        } else {
                            int errorCode = rootJson.getInt("errorCode");
                            BaseActivity.displayError(homeActivity, errorCode, R.string.create_request_error);

                        }
                        Log.d(TAG, "cancel RideRequest result=" + responseString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        homeActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BaseActivity.displayAlert(homeActivity, R.string.network_error, R.string.try_again_later).show();
                            }
                        });
                    }
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "fail to cancel Ride Request",e);
        }
    }

    /**
     * The cancel payload holds only the ride id and the token from HomeActivity.getToken.
     */
    private JSONObject getCancelRequest(CallCarRequest callCarRequest) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("ride_id", callCarRequest.id);
        request.put("token", homeActivity.getToken());
        return request;
    }

    /**
     * Rebuilds server fields from a stored request's display text: marker strings in toAddr,
     * requestOption and bookingTime are parsed back into separate fields, and fixed defaults fill
     * the rest. It backs the recreate button.
     */
    private JSONObject getRideRequest(CallCarRequest callCarRequest) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("action", "add");
        request.put("user_mobile", callCarRequest.customerNo);
        request.put("pickup_address", callCarRequest.fromAddr);
        String toAddress = callCarRequest.toAddr;
        // The second drop-off follows the four-character marker " 再去 ", which pos + 4 skips.
        // Example: "A 再去 B" gives pos 1, drop_address "A" and drop_address2 "B"; without the
        // marker drop_address2 is empty.
        int pos = toAddress.indexOf(" 再去 ");
        if (pos != -1) {
            request.put("drop_address", toAddress.substring(0, pos));
            request.put("drop_address2", toAddress.substring(pos + 4, toAddress.length()));
        } else {
            request.put("drop_address", callCarRequest.toAddr);
            request.put("drop_address2", "");
        }
        request.put("pickup_location", "");
        request.put("drop_location", "");
        request.put("status", "PENDING");
        // Four people unless peopleOption is exactly "5人" or requestOption contains it further
        // down.
        request.put("people", 4);
        if ("5人".equals(callCarRequest.peopleOption)) {
            request.put("people", 5);
        }
        request.put("payment", callCarRequest.paymentOption);

        //driver group id
        request.put("fDriverGroup", callCarRequest.driverGroupId);


        // JSONObject.put with a null value removes the key, so a null mobile leaves
        // request_driver_mobile out of the payload.
        request.put("request_driver_mobile", callCarRequest.requestDriverMobile);


        // The group name is looked up by id in this driver's groups, first match wins; -1 or an
        // unknown id leaves driver_group_name out.
        if (callCarRequest.driverGroupId != -1) {
            List<DriverGroup> driverGroups = homeActivity.getDriverGroups();
            for (DriverGroup driverGroup : driverGroups) {
                if (driverGroup.id == callCarRequest.driverGroupId) {
                    request.put("driver_group_name", driverGroup.name);
                    break;
                }
            }
        }

        request.put("carArea", callCarRequest.carArea);
        Log.d(TAG, "carArea=[" + callCarRequest.carArea + "]");

        // Tunnel labels map to codes 1 to 3, with several labels sharing a code; an unknown or
        // null tunnelOption sends 0.
        Map<String, Integer> tunnelMap = new HashMap<>();
        tunnelMap.put("紅隧", 1);
        tunnelMap.put("東隧", 2);
        tunnelMap.put("西隧", 3);
        tunnelMap.put("高速", 1);
        tunnelMap.put("城隧", 2);
        tunnelMap.put("大欖", 3);
        tunnelMap.put("大嶼山", 1);

        if (tunnelMap.containsKey(callCarRequest.tunnelOption)) {
            request.put("tunnel", tunnelMap.get(callCarRequest.tunnelOption));
        } else {
            request.put("tunnel", 0);
        }

        // No earlier step puts no_of_stop, so 1 is sent.
        if (!request.has("no_of_stop")) {
            request.put("no_of_stop", 1);
        }


        // Without requestOption, accessible and hasPet are false and no price flag or tip is read.
        String requestOption = callCarRequest.requestOption;
        if (requestOption == null) {
            request.put("accessible", false);
            request.put("hasPet", false);

        } else {
            // The price flag is sent under both key spellings; when neither marker is present both
            // keys are left out.
            if (requestOption.indexOf("千足金") != -1) {
                request.put("normalPrice", true);
                request.put("normal_price", true);
            } else if (requestOption.indexOf("九仔") != -1) {
                request.put("normalPrice", false);
                request.put("normal_price", false);
            }

            // Each feature is a substring test on the display text and defaults to false.
            if (requestOption.indexOf("無障礙") != -1) {
                request.put("accessible", true);
            } else {
                request.put("accessible", false);
            }
            if (requestOption.indexOf("竉物") != -1) {
                request.put("hasPet", true);
            } else {
                request.put("hasPet", false);
            }

            // A "5人" anywhere in requestOption also forces five people.
            if (requestOption.indexOf("5人") != -1) {
                request.put("people", 5);

            }

            // The tip is read from up to three characters after the first "+" and cut at the first
            // space. For example, "+20 元" gives "20". A value that fails to parse is left out, so
            // 0 is sent below.
            pos = requestOption.indexOf("+");
            if (pos != -1) {
                // Only three characters are taken, so "+1000" gives "100"; the split on a space
                // drops anything after the number.
                String tips = requestOption.substring(pos + 1, Math.min(pos + 4, requestOption.length()));
                String tipsParts[] = tips.split(" ");
                Log.d(TAG, "tips=" + tips);
                try {
                    request.put("tipsValue", Integer.valueOf(tipsParts[0]));
                } catch (Exception e) {
                }
            }
        }


        // Any non-null driverGroup, even an empty one, makes a group call "G"; only null gives
        // "P".
        if (callCarRequest.driverGroup != null) {
            request.put("call_type", "G");
        } else {
            request.put("call_type", "P");
        }
        if (!request.has("tipsValue")) {
            request.put("tipsValue", 0);
        }
        request.put("remark", "");
        request.put("token", homeActivity.getToken());

        //request_time
        request.put("request_time", "");
        // Both times are sent as empty strings.
        request.put("expiry_time", "");

        // Booking text after either four-character marker goes to resvToday or resvTmr. Example:
        // "預約今日 10:30" gives resvToday " 10:30", keeping the leading space; text with neither
        // marker sends neither key.
        if (callCarRequest.bookingTime != null) {
            pos = callCarRequest.bookingTime.indexOf("預約今日");

            if (pos != -1) {

                String bookingTime = callCarRequest.bookingTime.substring(pos + 4, callCarRequest.bookingTime.length());
                request.put("resvToday", bookingTime);

            } else {
                pos = callCarRequest.bookingTime.indexOf("預約明日");
                if (pos != -1) {
                    String bookingTime = callCarRequest.bookingTime.substring(pos + 4, callCarRequest.bookingTime.length());
                    request.put("resvTmr", bookingTime);
                }
            }
        }

        return request;
    }


    //Method to get visibility of Payment Mean
    private int getPaymentMeanVisibility(int paymentOption, int mean) {
        //All five payment means accepted
        if((paymentOption == 31)){
            return View.VISIBLE;
        }
        // Each test masks one bit and compares it with mean, so only the test whose bit equals
        // mean can succeed. Example: paymentOption 6 with mean 2 gives 6 & 2 = 2, so VISIBLE; with
        // mean 1 no test yields 1, so GONE.
        if((paymentOption & 1) == mean){
            return View.VISIBLE;
        }
        if((paymentOption & 2) == mean){
            return View.VISIBLE;
        }
        if((paymentOption & 4) == mean){
            return View.VISIBLE;
        }
        if((paymentOption & 8) == mean){
            return View.VISIBLE;
        }
        if((paymentOption & 16) == mean){
            return View.VISIBLE;
        }
        return View.GONE;
    }

}
