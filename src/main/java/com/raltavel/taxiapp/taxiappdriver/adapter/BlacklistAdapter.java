/*
 * Binds each blacklist entry into a row showing name, car number and mobile, and sends the row's
 * delete tap back to the owning fragment along with that entry. The list, the fragment and a
 * driver flag are set at construction. updateList swaps only the list reference, so the
 * RecyclerView shows the new data once the caller notifies it.
 */
package com.raltavel.taxiapp.taxiappdriver.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.bean.Blacklist;
import com.raltavel.taxiapp.taxiappdriver.fragment.BlacklistFragment;

import java.util.List;

public class BlacklistAdapter extends RecyclerView.Adapter<BlacklistAdapter.ViewHolder> {

    private List<Blacklist> mValues;
    private final BlacklistFragment fragment;
    /**
     * Chooses whether the car number column shows the entry's own car number or the fixed
     * placeholder label; it is auto-unboxed on every bind.
     */
    private Boolean isDriver;

    public BlacklistAdapter(List<Blacklist> values, BlacklistFragment fragment, Boolean isDriver) {
        this.mValues = values;
        this.fragment = fragment;
        this.isDriver = isDriver;
    }

    /**
     * Replaces the backing list without calling any notify method, so getItemCount and binding
     * read the new list only when the RecyclerView next asks for them.
     */
    public void updateList(List<Blacklist> values) {
        this.mValues = values;
    }

    @Override
    public BlacklistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_blacklist, parent, false);
        return new BlacklistAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BlacklistAdapter.ViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);

        // Compares against the literal text "null", not a null reference, so a name stored as that
        // text shows the placeholder label instead.
        if ("null".equals(mValues.get(position).getName())) {
            holder.blacklistName.setText("[不明]");
        } else {
            holder.blacklistName.setText(mValues.get(position).getName());
        }

        // With the flag set, the car number gets a dash prefix, so car number 1234 shows as -1234;
        // without it, the dash comes before the placeholder label.
        if(isDriver) {
            holder.blacklistCarNo.setText("-" + mValues.get(position).getCarNo().toString());
        } else {
            holder.blacklistCarNo.setText("-[不明]");
        }

        holder.blacklistMobile.setText(mValues.get(position).getMobile());

        // Kept final so the click handler, which runs after onBindViewHolder returns, deletes the
        // entry bound here.
        final Blacklist blackListItem = mValues.get(position);
        holder.deleteBlacklistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.deleteBlacklist(blackListItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView blacklistName;
        public final TextView blacklistCarNo;
        public final TextView blacklistMobile;
        public final Button deleteBlacklistBtn;
        public Blacklist mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            blacklistName = view.findViewById(R.id.blacklist_name);
            blacklistCarNo = view.findViewById(R.id.blacklist_carno);
            blacklistMobile = view.findViewById(R.id.blacklist_mobile);
            deleteBlacklistBtn = view.findViewById(R.id.delete_blacklist_btn);
        }
    }
}
