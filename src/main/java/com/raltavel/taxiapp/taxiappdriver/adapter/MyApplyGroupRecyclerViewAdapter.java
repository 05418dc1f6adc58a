/*
 * Lists the groups a driver can apply to join, one row per group with its label, owner mobile,
 * image and a button that shows the group description. A tap on the apply button sends the tag
 * "ApplyGroupFragment", the bind-time position and the row's group to the interaction listener, if
 * one was given. Description alerts are shown through the HomeActivity passed as context. Images
 * load through Picasso with a fixed logo as placeholder and error image.
 */
package com.raltavel.taxiapp.taxiappdriver.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups;
import com.raltavel.taxiapp.taxiappdriver.fragment.OnGroupListFragmentInteractionListener;
import com.raltavel.taxiapp.taxiappdriver.util.StringUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link DriverGroups.DriverGroup} and makes a call to the
 * specified {@link OnGroupListFragmentInteractionListener}.
 */
public class MyApplyGroupRecyclerViewAdapter extends RecyclerView.Adapter<MyApplyGroupRecyclerViewAdapter.ViewHolder> {

    /**
     * Log tag for the list-size message written by the constructor.
     */
    private final static String TAG = MyApplyGroupRecyclerViewAdapter.class.getName();
    private final List<DriverGroups.DriverGroup> mValues;
    private final OnGroupListFragmentInteractionListener mListener;
    /**
     * Used as the Picasso context, and cast to HomeActivity to show the description alert, so any
     * other Context type throws ClassCastException when the description button is tapped.
     */
    private final Context mContext;

    public MyApplyGroupRecyclerViewAdapter(List<DriverGroups.DriverGroup> items, OnGroupListFragmentInteractionListener listener, Context context) {
        mValues = items;
        mListener = listener;
        mContext = context;

        Log.d(TAG, "total applyGroupSize=" + items.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_apply_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        DriverGroups.DriverGroup group = mValues.get(position);
        holder.mItem = group;
        // The row label is the group's toString output.
        holder.mIdView.setText(group.toString());
        holder.ownerMobileView.setText(group.ownerMobile);

        // position is fixed when the row is bound and is not updated if items move later, while
        // holder.mItem is read at click time.
        holder.applyJoinGroupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onGroupListFragmentInteraction("ApplyGroupFragment", position, holder.mItem);
                }
            }
        });

        // An empty URL cancels a pending load and shows the placeholder, so a recycled view does
        // not keep the previous row's image.
        if (!TextUtils.isEmpty(mValues.get(position).groupImageUrl)) {
            // The full image address is a fixed base address plus the group's relative path, and
            // the logo covers both loading and failure.
            Picasso.with(mContext)
                    .load("https://images.example:8090/web/" + mValues.get(position).groupImageUrl)
                    .placeholder(R.drawable.taxi_logo_medium)
                    .error(R.drawable.taxi_logo_medium)
                    .into(holder.groupImageView);
        } else {
            Picasso.with(mContext).cancelRequest(holder.groupImageView);
            holder.groupImageView.setImageResource(R.drawable.taxi_logo_medium);
        }

        // Kept final for the click handler below, which runs after binding has finished.
        final String desc = group.desc;
        // The description button shows only when there is text to display; StringUtil.isEmpty
        // decides what counts as empty.
        if(StringUtil.isEmpty(desc)) {
            holder.showDescBtn.setVisibility(View.GONE);
        }
        else {
            holder.showDescBtn.setVisibility(View.VISIBLE);
        }
        holder.showDescBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity activity = (HomeActivity)mContext;
                // The dialog's button handler is empty, so pressing it only dismisses the alert.
                activity.displayAlert("群組簡介", desc, new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the row's views once when the row is created, so rebinding does not repeat the
     * findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final Button applyJoinGroupBtn;
        public final ImageView groupImageView;
        public final TextView ownerMobileView;
        public final Button showDescBtn;
        public DriverGroups.DriverGroup mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.id);
            applyJoinGroupBtn = view.findViewById(R.id.apply_join_group_btn);
            groupImageView = view.findViewById(R.id.group_image);
            ownerMobileView = view.findViewById(R.id.owner_mobile);
            showDescBtn = view.findViewById(R.id.show_desc_btn);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
