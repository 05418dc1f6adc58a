/*
 * Shows the people of one group, either its accepted members or its pending applicants, depending
 * on the row layout the adapter is built with. Each row shows driver name, car number and mobile,
 * and the layout decides which of the reject-member, reject-application and accept buttons exist.
 * A tap on a button opens a confirmation dialog. Only the positive choice calls the listener,
 * passing an action string ("reject" or "join"), the bind-time position, the group and the row's
 * member.
 */
package com.raltavel.taxiapp.taxiappdriver.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups;
import com.raltavel.taxiapp.taxiappdriver.fragment.OnGroupMemberListFragmentInteractionListener;

import java.util.List;

public class MyGroupMemberRecyclerViewAdapter extends RecyclerView.Adapter<MyGroupMemberRecyclerViewAdapter.ViewHolder> {

    /**
     * Refers to one of the group's own lists, picked in the constructor, so changes to that list
     * appear here once the RecyclerView rebinds.
     */
    private final List<DriverGroups.DriverGroupMember> members;
    private final OnGroupMemberListFragmentInteractionListener mListener;
    private final DriverGroups.DriverGroup group;
    /**
     * Used both to inflate rows and to choose which of the group's lists is displayed.
     */
    private final int itemLayoutId;
    /**
     * Given to AlertDialog.Builder, so it must be a context that can host dialogs, such as an
     * Activity.
     */
    private Context mContext;

    public MyGroupMemberRecyclerViewAdapter(int itemLayoutId,
                                            Context context,
                                            DriverGroups.DriverGroup group,
                                            OnGroupMemberListFragmentInteractionListener listener) {
        this.group = group;
        mListener = listener;
        this.itemLayoutId = itemLayoutId;
        mContext = context;

        // Only the waiting-member layout selects group.waitingList; any other layout id selects
        // group.members.
        if(itemLayoutId == R.layout.fragment_waiting_member) {
            this.members = group.waitingList;
        }
        else {
            this.members = group.members;
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int itemPosition) {
        // Final so it can be captured, but the dialog callbacks read holder.mItem instead, which
        // is the member bound when the confirm button is pressed.
        final DriverGroups.DriverGroupMember member = members.get(itemPosition);
        holder.mItem = member;
        holder.mMemberNameView.setText(member.driverName);
        holder.mCarNoView.setText(member.carNo);
        holder.mMobileView.setText(member.mobile);

        // A null button means the inflated layout has no view with that id, so each handler is
        // attached only where its layout has the button.
        if(holder.rejectMemberButton != null) {
            holder.rejectMemberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is checked before the dialog opens, so without a listener the
                    // tap shows nothing. The negative button has no handler, so cancelling only
                    // closes the dialog.
                    if (null != mListener) {
                        // Ask for confirmation before notifying the listener.
                        new AlertDialog.Builder(mContext)
                                .setTitle("確認")
                                .setMessage("是否拒絕這個會員?")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removing a member and rejecting an applicant both send
                                        // the action "reject", so the listener gets the same kind
                                        // of call from either button.
                                        mListener.onGroupMemberListFragmentInteraction("reject", itemPosition, group, holder.mItem);
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                }
            });
        }
        if(holder.rejectButton != null) {
            holder.rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        new AlertDialog.Builder(mContext)
                                .setTitle("確認")
                                .setMessage("是否拒絕這個會員申請?")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mListener.onGroupMemberListFragmentInteraction("reject", itemPosition, group, holder.mItem);
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                }
            });
        }
        if(holder.joinButton != null) {
            holder.joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        new AlertDialog.Builder(mContext)
                                .setTitle("加入會員")
                                .setMessage("是否確認這個會員申請?")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // This is the only path that sends "join", and it runs
                                        // only after the user confirms the application.
                                        mListener.onGroupMemberListFragmentInteraction("join", itemPosition, group, holder.mItem);
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * Declares every button, even though a given layout may provide only some of them; the missing
     * ones stay null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mMemberNameView;
        public final TextView mCarNoView;
        public final TextView mMobileView;
        public final Button rejectMemberButton;
        public final Button rejectButton;
        public final Button joinButton;
        public DriverGroups.DriverGroupMember mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mMemberNameView = view.findViewById(R.id.member_name);
            mCarNoView = view.findViewById(R.id.car_no);
            mMobileView = view.findViewById(R.id.mobile);
            rejectMemberButton = view.findViewById(R.id.reject_member);
            rejectButton = view.findViewById(R.id.reject);
            joinButton = view.findViewById(R.id.join);
        }
    }
}
