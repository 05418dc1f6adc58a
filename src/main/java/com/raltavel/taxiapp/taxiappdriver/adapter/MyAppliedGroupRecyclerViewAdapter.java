/*
 * Lists the groups a driver has applied to or joined, one row per group with its label, owner
 * mobile, image and status panels. A status of 1 shows the joined panel and any other value shows
 * the waiting panel. A tap on the group image opens the group description in an alert shown by the
 * HomeActivity passed as context. Leave and cancel taps go to the interaction listener with the
 * bind-time position and the row's group, and images load through Picasso with a fixed logo as
 * placeholder and error image.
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

public class MyAppliedGroupRecyclerViewAdapter extends RecyclerView.Adapter<MyAppliedGroupRecyclerViewAdapter.ViewHolder> {

    /**
     * Log tag; the constructor logs the list size, so a null list fails as soon as the adapter is
     * built.
     */
    private final static String TAG = MyAppliedGroupRecyclerViewAdapter.class.getName();
    private final List<DriverGroups.DriverGroup> mValues;
    private final OnGroupListFragmentInteractionListener mListener;
    /**
     * Used as the Picasso context, and cast to HomeActivity when the image is tapped, so any other
     * Context type throws ClassCastException on that tap.
     */
    private final Context mContext;

    public MyAppliedGroupRecyclerViewAdapter(List<DriverGroups.DriverGroup> items, OnGroupListFragmentInteractionListener listener, Context context) {
        mValues = items;
        mListener = listener;
        mContext = context;

        Log.d(TAG,"total appliedGroupSize=" + items.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_applied_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        DriverGroups.DriverGroup group = mValues.get(position);
        holder.mItem = group;
        // The row label is the group's own toString output.
        holder.mIdView.setText(group.toString());

        holder.ownerMobileView.setText(group.ownerMobile);

        // Only status 1 counts as joined, so status 0 and status 2 both show the waiting panel.
        // Each branch sets both panels, so a recycled row never keeps the other panel visible.
        if(group.status == 1) {
            holder.alreadyJoinButtonView.setVisibility(View.VISIBLE);
            holder.waitingButtonView.setVisibility(View.GONE);
        }
        else {
            holder.alreadyJoinButtonView.setVisibility(View.GONE);
            holder.waitingButtonView.setVisibility(View.VISIBLE);
        }

        // Kept final so the click handler shows the description of the group bound at this time.
        final String desc = group.desc;
        // The group image also acts as the description button, so with no description the whole
        // image is hidden, while the image load below still runs on the hidden view.
        if(StringUtil.isEmpty(desc)) {
            holder.groupImageView.setVisibility(View.GONE);
        }
        else {
            holder.groupImageView.setVisibility(View.VISIBLE);
        }
        holder.groupImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity activity = (HomeActivity)mContext;
                // The dialog's button handler is empty, so pressing it only closes the alert.
                activity.displayAlert("群組簡介", desc, new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });

        // Leave and cancel send the same tag and the position captured at bind time, so the call
        // does not say which of the two buttons was pressed. holder.mItem is read at click time
        // and gives the group currently bound to the row.
        holder.leaveGroupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onGroupListFragmentInteraction("AppliedGroupFragment", position, holder.mItem);
                }
            }
        });
        holder.cancelJoinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onGroupListFragmentInteraction("AppliedGroupFragment", position, holder.mItem);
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

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final Button cancelJoinBtn;
        public final Button leaveGroupBtn;
        public final View alreadyJoinButtonView;
        public final View waitingButtonView;
        /**
         * Private, yet the outer adapter can still reach it, because Java lets an enclosing class
         * read a nested class's private members.
         */
        private final ImageView groupImageView;
        public final TextView ownerMobileView;
        public DriverGroups.DriverGroup mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.id);
            cancelJoinBtn = view.findViewById(R.id.cancel_join_btn);
            leaveGroupBtn = view.findViewById(R.id.leave_group_btn);
            alreadyJoinButtonView = view.findViewById(R.id.already_join_panel);
            waitingButtonView = view.findViewById(R.id.waiting_panel);
            groupImageView = view.findViewById(R.id.group_image);
            ownerMobileView = view.findViewById(R.id.owner_mobile);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
