/*
 * Lists the groups the driver owns, one row per group with its label, owner mobile and image, plus
 * buttons to manage members or cancel the group. Each button calls the interaction listener with
 * its own tag, "MyGroupFragment" or "MyGroupFragment-cancel", together with the row's current
 * adapter position and its group. Images load through Picasso with a fixed logo as placeholder and
 * error image.
 */
package com.raltavel.taxiapp.taxiappdriver.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups;
import com.raltavel.taxiapp.taxiappdriver.fragment.OnGroupListFragmentInteractionListener;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link DriverGroups.DriverGroup} and makes a call to the
 * specified {@link OnGroupListFragmentInteractionListener}.
 */
public class MyGroupRecyclerViewAdapter extends RecyclerView.Adapter<MyGroupRecyclerViewAdapter.ViewHolder> {

    private final List<DriverGroups.DriverGroup> mValues;
    private final OnGroupListFragmentInteractionListener mListener;
    /**
     * Used here only as the Picasso context.
     */
    private final Context mContext;

    public MyGroupRecyclerViewAdapter(List<DriverGroups.DriverGroup> items, OnGroupListFragmentInteractionListener listener, Context context) {
        mValues = items;
        mListener = listener;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_mygroup, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // The row label is the group's toString output.
        holder.mIdView.setText(mValues.get(position).toString());

        holder.ownerMobileView.setText(mValues.get(position).ownerMobile);

        holder.gotoManageMemberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onGroupListFragmentInteraction("MyGroupFragment", holder.getAdapterPosition(), holder.mItem);
                }
            }
        });
        holder.cancelGroupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onGroupListFragmentInteraction("MyGroupFragment-cancel", holder.getAdapterPosition(), holder.mItem);
                }
            }
        });
        // An empty URL cancels a pending load and shows the placeholder, so a recycled view does
        // not keep the previous row's image.
        if (!TextUtils.isEmpty(mValues.get(position).groupImageUrl)) {
            // The group's relative image path is added to a fixed base address, and the logo shows
            // while the image loads and if the load fails.
            Picasso.with(mContext)
                    .load("https://images.example:8090/web/" + mValues.get(position).groupImageUrl)
                    .placeholder(R.drawable.taxi_logo_medium)
                    .error(R.drawable.taxi_logo_medium)
                    .into(holder.groupImageView);
        } else {
            Picasso.with(mContext).cancelRequest(holder.groupImageView);
            holder.groupImageView.setImageResource(R.drawable.taxi_logo_medium);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the views once per inflated row and reuses them on every rebind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final Button gotoManageMemberBtn;
        public final Button cancelGroupBtn;
        /**
         * Set on each bind and read at click time, so a handler reports the group shown in this
         * row when it is tapped.
         */
        public DriverGroups.DriverGroup mItem;
        public final ImageView groupImageView;
        public final TextView ownerMobileView;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.id);
            gotoManageMemberBtn = view.findViewById(R.id.goto_manage_member);
            cancelGroupBtn = view.findViewById(R.id.cancel_group);
            groupImageView = view.findViewById(R.id.group_image);
            ownerMobileView = view.findViewById(R.id.owner_mobile);
        }

    }
}
