/*
 * Lists the applicants waiting to join one group, taken by index from DriverGroups.myGroups, in a
 * RecyclerView whose adapter reports taps back to this fragment. Each tap becomes a
 * removeGroupMember or approveGroupMember call through mangeGroupMember. postAction then applies
 * the result to the in-memory group: it takes the member off waitingList and, on approval, adds it
 * to members. The token and adapter are exposed through the BaseFragment overrides, and the back
 * button returns to the host through OnFragmentInteractionListener.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.adapter.MyGroupMemberRecyclerViewAdapter;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups;

/**
 * A fragment listing the members waiting to join a group.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class WaitingListFragment extends BaseFragment implements OnGroupMemberListFragmentInteractionListener {
    private static final String ARG_TOKEN = "token";
    private static final String PARAM_SELECTED_GROUP_INDEX = "param1";
    /**
     * Created in onCreateView and returned by getAdapter.
     */
    private MyGroupMemberRecyclerViewAdapter adapter;

    /**
     * Never changed from 1 in this class, so the list always gets a LinearLayoutManager.
     */
    private int mColumnCount = 1;
    private int selectedGroupIndex;
    private String token;

    private OnGroupMemberListFragmentInteractionListener mGroupMemberListener;
    private OnFragmentInteractionListener mListener;

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WaitingListFragment() {
    }

    @SuppressWarnings("unused")
    public static WaitingListFragment newInstance(int selectedGroupIndex, String token) {
        WaitingListFragment fragment = new WaitingListFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_SELECTED_GROUP_INDEX, selectedGroupIndex);
        args.putString(ARG_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the index stays 0 and the token stays null.
            selectedGroupIndex = getArguments().getInt(PARAM_SELECTED_GROUP_INDEX);
            token = getArguments().getString(ARG_TOKEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waiting_list, container, false);

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.list);
        Context context = view.getContext();
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // The index must lie within myGroups; there is no fallback here, so an out-of-range index
        // throws IndexOutOfBoundsException.
        DriverGroups.DriverGroup group = DriverGroups.myGroups.get(selectedGroupIndex);
        // The fragment itself is the adapter's interaction listener, so member taps arrive in
        // onGroupMemberListFragmentInteraction.
        adapter = new MyGroupMemberRecyclerViewAdapter(R.layout.fragment_waiting_member, getActivity(), group, this);
        recyclerView.setAdapter(adapter);

        ((TextView)view.findViewById(R.id.manage_group_name)).setText(group.name);

        ((Button)view.findViewById(R.id.back_to_home)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button signals cancelManageGroupUri to the host.
                mListener.onFragmentInteraction(HomeActivity.cancelManageGroupUri);
            }
        });
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without OnFragmentInteractionListener fails at attach time with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached host.
        mListener = null;
    }


    @Override
    public void onGroupMemberListFragmentInteraction(String action, int position, DriverGroups.DriverGroup group, DriverGroups.DriverGroupMember member) {
        // The member is looked up by position in group.waitingList, and the member argument is not
        // used. The position must still match the list at the moment of the tap.
        DriverGroups.DriverGroupMember selectedMember = group.waitingList.get(position);
        // Any action other than "reject", including null-safe unknown values, is treated as
        // approval. A null action throws here.
        if (action.equals("reject")) {
            // Both branches pass the same group id, position, group and member id; only the API
            // name differs.
            mangeGroupMember(group.id, position, "removeGroupMember", group, selectedMember.id);
        } else {
            mangeGroupMember(group.id, position, "approveGroupMember", group, selectedMember.id);
        }
    }

    @Override
    public void postAction(String api, int position, DriverGroups.DriverGroup group) {
        // Removing shifts later entries down. With waitingList [A, B, C] and position 1, B is
        // taken out, leaving [A, C], and on approval B is appended to members; for
        // removeGroupMember the member is simply dropped.
        DriverGroups.DriverGroupMember selectedMember = group.waitingList.remove(position);
        if (api.equals("approveGroupMember")) {
            group.members.add(selectedMember);
        }
    }
}
