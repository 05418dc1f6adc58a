/*
 * Looks up the child views of one request row once, so a RecyclerView adapter can bind a
 * CallCarRequests.CallCarRequest without searching the row again. The constructor sets every view
 * field from the row passed in. Only mItem can change afterwards, and it holds whichever request
 * the row currently shows. findViewById returns null for an id the row lacks, so a layout without
 * one of these ids leaves that final field null rather than failing here.
 */
package com.raltavel.taxiapp.taxiappdriver.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests;

public class RequestViewHolder extends RecyclerView.ViewHolder {
    /**
     * The row's root view exactly as passed to the constructor; mainView is a different view, a
     * child found by the main_view id.
     */
    public final View mView;
    public final TextView mIdView;
    public final TextView mCustomerNo;
    public final TextView mDriverNo;
    public final TextView mFromAddr;
    public final TextView mToAddr;
    public final TextView mRequestStatus;
    public final TextView mRequestType;
    public final View mRequestTypeLayout;
    public final View mHistoryDetailLayout;
    public final View mHistoryActionLayout;
    public final TextView mRequestDuration;
    public final TextView mRequestOption;
    public final TextView mTunnelOption;
    public final TextView mDriverGroup;
    public final TextView mDriverGroupId;
    public final TextView mBookingTime;
    public final Button mCallCustomerButton;
    public final Button mReCreateBtn;
    public final Button mCallGroupBtn;
    public final Button mDeleteHistoryBtn;
    public final Button mDriverCancelBtn;
    public final Button mCallSuccesBtn;
    public final Button mCallFailBtn;
    public final TextView mWarningMsg;
    public final View mainView;
    public final TextView mClientName;
    public final TextView mScore;
    public final ImageButton mFavoriteBtn;

    /**
     * Containers for the call-result buttons and the payment icons. This class only looks them up
     * and never changes their visibility.
     */
    public final View mCallHolder;
    public final View mPaymentHolder;
    public final ImageView mPaymentOctopus;
    public final ImageView mPaymentAlipay;
    public final ImageView mPaymentWechat;
    public final ImageView mPaymentPayme;
    public final ImageView mPaymentFPS;

    /**
     * Not final and never set in this class, so it stays null until code outside assigns the
     * request this row shows.
     */
    public CallCarRequests.CallCarRequest mItem;

    /**
     * Each lookup searches the given view and its descendants, so every id must come from the
     * inflated row layout.
     */
    public RequestViewHolder(View view) {
        super(view);
        mView = view;
        mIdView = view.findViewById(R.id.request_id);
        mRequestType  = view.findViewById(R.id.request_type);
        mRequestTypeLayout = view.findViewById(R.id.request_type_layout);
        mHistoryDetailLayout = view.findViewById(R.id.history_detail_row);
        mHistoryActionLayout = view.findViewById(R.id.historyActionLayout);

        mCustomerNo = view.findViewById(R.id.customer_no);
        mDriverNo = view.findViewById(R.id.driver_no);
        mRequestDuration = view.findViewById(R.id.request_duration);
        mRequestStatus = view.findViewById(R.id.request_status);
        mCallCustomerButton = view.findViewById(R.id.call_customer_btn);
        mRequestOption = view.findViewById(R.id.option);
        mFromAddr = view.findViewById(R.id.from_addr);
        mToAddr = view.findViewById(R.id.to_addr);
        mTunnelOption = view.findViewById(R.id.tunnel_option);
        mDriverGroup = view.findViewById(R.id.driver_group);
        mDriverGroupId =  view.findViewById(R.id.driver_group_id);
        mBookingTime = view.findViewById(R.id.booking_time);
        mReCreateBtn = view.findViewById(R.id.re_create_btn);
        mCallGroupBtn = view.findViewById(R.id.call_group_btn);
        mDriverCancelBtn = view.findViewById(R.id.driver_cancel_btn);
        mDeleteHistoryBtn = view.findViewById(R.id.deleteHistoryBtn);
        mWarningMsg =  view.findViewById(R.id.warning_msg);
        mainView = view.findViewById(R.id.main_view);
        mClientName = view.findViewById(R.id.client_name);
        mScore = view.findViewById(R.id.score_view);
        mFavoriteBtn = view.findViewById(R.id.favoriteBtn);
        mCallHolder = view.findViewById( R.id.call_holder );
        mCallSuccesBtn = view.findViewById(R.id.call_success_btn);
        mCallFailBtn = view.findViewById(R.id.call_fail_btn);
        mPaymentHolder = view.findViewById( R.id.payment_holder );
        mPaymentOctopus = view.findViewById( R.id.icon_octopus );
        mPaymentAlipay = view.findViewById( R.id.icon_alipay );
        mPaymentWechat = view.findViewById( R.id.icon_wechat );
        mPaymentPayme = view.findViewById( R.id.icon_payme );
        mPaymentFPS = view.findViewById( R.id.icon_fps );
    }

    /**
     * Appends a space and a single quote to the default ViewHolder description and includes no
     * request data.
     */
    @Override
    public String toString() {
        return super.toString() + " '" ;
    }
}
