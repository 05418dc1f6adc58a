/*
 * Shows the members of one driver group, picked by its index in the shared DriverGroups.myGroups
 * list, and turns the approve and reject taps that come back through the listener interface into
 * member-management requests. onCreate reads the index and token from the arguments that
 * newInstance stored. onCreateView resolves the group and hands it, with this fragment as
 * listener, to the member adapter. A tap becomes a mangeGroupMember call with the server action
 * name, and postAction then applies that action to the group's members and waitingList. getToken
 * and getAdapter expose the token and adapter through the same interface.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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

public class ManageGroupFragment extends BaseFragment implements OnGroupMemberListFragmentInteractionListener {

    private static final String TAG = ManageGroupFragment.class.getName();

    private static final String ARG_GROUP_INDEX = "param1";
    private static final String ARG_TOKEN = "token";

    /**
     * Nothing in this class changes the column count, so the list always gets a
     * LinearLayoutManager.
     */
    private int mColumnCount = 1;
    private String token;
    private int selectedGroupIndex = 0;
    private DriverGroups.DriverGroup group;

    private OnFragmentInteractionListener mListener;
    private MyGroupMemberRecyclerViewAdapter adapter;

    public ManageGroupFragment() {
    }

    /**
     * The index and token go into the argument bundle rather than fields, so the framework can
     * hand them back to onCreate when it recreates the fragment.
     */
    public static ManageGroupFragment newInstance(int groupIndex, String token) {
        ManageGroupFragment fragment = new ManageGroupFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GROUP_INDEX, groupIndex);
        args.putString(ARG_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the index stays 0 and the token stays null.
            selectedGroupIndex = getArguments().getInt(ARG_GROUP_INDEX);
            token = getArguments().getString(ARG_TOKEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_group_list, container, false);

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.list);
        Context context = view.getContext();
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // The index refers to the shared static list as it stands now, so if that list was
        // reloaded since newInstance, this can pick a different group. A list without it (a new
        // process restoring this screen) sends the driver back to the group list.
        if (selectedGroupIndex >= DriverGroups.myGroups.size()) {
            // mListener is set in onAttach, which runs before onCreateView, so it is available
            // here; the view returned on this path has no adapter and no button listener.
            mListener.onFragmentInteraction(HomeActivity.cancelManageGroupUri);
            return view;
        }
        group = DriverGroups.myGroups.get(selectedGroupIndex);

        // This fragment is passed as the adapter's listener, so member taps come back to
        // onGroupMemberListFragmentInteraction.
        adapter = new MyGroupMemberRecyclerViewAdapter(R.layout.fragment_manage_group,getActivity(), group, this);
        recyclerView.setAdapter(adapter);

        TextView groupNameText = view.findViewById(R.id.manage_group_name);
        groupNameText.setText(group.name);
        TextView membersText = view.findViewById(R.id.member_count);
        // The count is written once per view creation; postAction changes group.members but does
        // not rewrite this text.
        membersText.setText("  會員人數 - "+group.members.size());

        Button backToHomeBtn = view.findViewById(R.id.back_to_home);
        backToHomeBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction(HomeActivity.cancelManageGroupUri);
            }

        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        mListener = null;
    }

    @Override
    public void onGroupMemberListFragmentInteraction(String action, int position, DriverGroups.DriverGroup group,
                                                     DriverGroups.DriverGroupMember item) {
        // The member is looked up by position, not taken from the passed item: in group.members
        // for a removal, in group.waitingList for an approval, as postAction changes them.
        DriverGroups.DriverGroupMember pendingDriver = (action.equals("reject") ? group.members : group.waitingList).get(position);

        // Only "reject" maps to removal; any other action string, whatever its text, is sent as an
        // approval.
        if ( action.equals("reject") ){
            mangeGroupMember(group.id, position, "removeGroupMember", group, pendingDriver.id);
        }
        else {
            mangeGroupMember(group.id, position, "approveGroupMember", group, pendingDriver.id);
        }

        return;
    }

    @Override
    public String getToken(){
        // Returns the token from the arguments, or null if the fragment was created without them.
        return this.token;
    }

    @Override
    public RecyclerView.Adapter getAdapter(){
        return this.adapter;
    }

    @Override
    public void postAction(String action, int position, DriverGroups.DriverGroup group){

        if ( TextUtils.equals(action, "removeGroupMember")){
            // member removed, drop from the member list
            group.members.remove(position);
        }

        if (action.equals("approveGroupMember")){
            // An approval removes from waitingList and adds to members, so position indexes
            // waitingList here, as in onGroupMemberListFragmentInteraction.
            DriverGroups.DriverGroupMember approvedDriver = group.waitingList.remove(position);
            // Removing and then adding moves the driver: with waitingList [A, B] and members [C],
            // approving position 1 leaves waitingList [A] and members [C, B].
            group.members.add(approvedDriver);
        }

        return;
    }
}
