/*
 * Shows the groups the driver has applied to, from the shared DriverGroups.appliedGroups list, and
 * lets the driver withdraw from one. Tapping a row calls BaseFragment.mangeGroupMember with the
 * removeGroupMember action. On server success, postAction moves that group from appliedGroups to
 * availableGroups on the UI thread, and then the adapter is refreshed. The back and join buttons
 * only pass fixed HomeActivity URIs to the host activity. The token and driver id come from the
 * argument bundle that newInstance fills.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.adapter.MyAppliedGroupRecyclerViewAdapter;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class AppliedGroupFragment extends BaseFragment implements OnGroupListFragmentInteractionListener {
    // the fragment initialization parameters
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_TOKEN = "token";
    private static final String ARG_DRIVER_ID= "driver_id";
    /**
     * Nothing in this class changes it from 1, so onCreateView always picks a linear list.
     */
    private int mColumnCount = 1;
    /**
     * Set in onAttach and cleared in onDetach. Both button handlers dereference it, so they rely
     * on the fragment being attached.
     */
    private OnFragmentInteractionListener mListener;
    private MyAppliedGroupRecyclerViewAdapter adapter;
    private String token;
    private int driverId;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AppliedGroupFragment() {
    }

    @Override
    public String getToken(){return this.token;};

    @SuppressWarnings("unused")
    public static AppliedGroupFragment newInstance(String token, int driverId) {
        AppliedGroupFragment fragment = new AppliedGroupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOKEN, token);
        args.putInt(ARG_DRIVER_ID, driverId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, token stays null and driverId stays 0, and those values are sent as
        // they are in requests.
        if (getArguments() != null) {
            token = getArguments().getString(ARG_TOKEN);
            driverId = getArguments().getInt(ARG_DRIVER_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_applied_group_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.list);
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // The adapter is given DriverGroups.appliedGroups, the same list that postAction removes
        // from before the refresh.
        adapter = new MyAppliedGroupRecyclerViewAdapter(DriverGroups.appliedGroups, this, getActivity());
        recyclerView.setAdapter(adapter);

        Button cancelButton = view.findViewById(R.id.back_to_home);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction(HomeActivity.cancelUri);
            }
        });

        // Set the onClick listener for the join group button
        view.findViewById(R.id.join_group_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onFragmentInteraction(HomeActivity.joinGroupUri);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot receive the button URIs, instead of at the first
        // click.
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
        mListener = null;
    }


    @Override
    public void onGroupListFragmentInteraction(String action, int position, DriverGroups.DriverGroup group) {
        // The action string is ignored, so every row interaction is treated as a withdrawal. The
        // position is carried along so postAction can remove the same index.
        this.mangeGroupMember(group.id, position, "removeGroupMember", group, this.driverId);
    }

    @Override
    public void postAction(String api, int position, DriverGroups.DriverGroup group) {
        // Runs on the UI thread after the server reports success. Example: with appliedGroups [A,
        // B] and position 1, B is removed and appended to availableGroups, leaving [A]. The group
        // argument is unused, and position has to still match the list index when the reply
        // arrives.
        DriverGroups.availableGroups.add(DriverGroups.appliedGroups.remove(position));
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        // BaseFragment calls notifyDataSetChanged on this after postAction. It is null until
        // onCreateView has run.
        return this.adapter;
    }
}
