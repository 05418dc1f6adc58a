/*
 * Lists the driver's ride requests that are in accepted status in the local database, with the
 * driver's score shown above the list. onCreateView loads the rows through CallCarRequestDAO for
 * the host HomeActivity's driverId and hands them to a MyRequestRecyclerViewAdapter. An empty view
 * is shown when there are no rows. showAcceptedHistory, also reached through updateHistory,
 * reloads the rows into the same list and tells the adapter to redraw.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.adapter.MyRequestRecyclerViewAdapter;
import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests;
import com.raltavel.taxiapp.taxiappdriver.db.CallCarRequestDAO;
import com.raltavel.taxiapp.taxiappdriver.util.RecyclerViewEmptySupport;
import com.raltavel.taxiapp.taxiappdriver.util.ScoreUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class ForcePickRequestFragment extends Fragment {

    private static final String TAG = ForcePickRequestFragment.class.getName();

    private OnListFragmentInteractionListener mListener;
    /**
     * Replaced once in onCreateView, then refilled in place, so the list object handed to the
     * adapter stays the same one.
     */
    private List<CallCarRequests.CallCarRequest> historys= new ArrayList<CallCarRequests.CallCarRequest>();
    private MyRequestRecyclerViewAdapter adapter;
    private TextView scoreView;


    private Handler handler = new Handler();

    private Boolean isShowFavorite = false;

    public ForcePickRequestFragment() {
    }

    public static ForcePickRequestFragment newInstance(String status, String requestId, Boolean showFavorite, int columnCount){
        ForcePickRequestFragment fragment = new ForcePickRequestFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_force_pick_request_list, container, false);

        scoreView = view.findViewById(R.id.score_display);
        // The score text is set once each time the view is created; updateHistory does not refresh
        // it.
        updateScoreView();

        RecyclerViewEmptySupport recyclerView = view.findViewById(R.id.list);
        recyclerView.setEmptyView(view.findViewById(R.id.empty));

        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // The host must be a HomeActivity, since driverId is read through that cast.
        historys = CallCarRequestDAO.getInstance().getAccpetedStatusFromDB(getActivity(), ((HomeActivity)getActivity()).driverId);
        recyclerView.setAdapter(adapter = new MyRequestRecyclerViewAdapter(historys, mListener, getContext(), (HomeActivity) getActivity(), true, null, this));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnListFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        mListener = (OnListFragmentInteractionListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void showAcceptedHistory(){
        CallCarRequestDAO dao = CallCarRequestDAO.getInstance();
        // Clears and refills under the list's own lock, so other code synchronizing on it never
        // sees a half-filled list.
        synchronized (historys){
            historys.clear();
            historys.addAll(dao.getAccpetedStatusFromDB(getActivity(), ((HomeActivity)getActivity()).driverId));
        }

        // adapter stays null until onCreateView has run; before that only the list is refilled.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void updateHistory(){
        showAcceptedHistory();
    }

    private void updateScoreView(){
        // scoreView is null before the view exists, and then no text is set.
        if(scoreView != null)
            scoreView.setText("分數: "+ScoreUtil.getInstance().getScore());
    }
}
