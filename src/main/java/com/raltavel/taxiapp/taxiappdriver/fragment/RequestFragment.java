/*
 * Shows the driver's list of call-car requests in a list or grid, with a score label above it and
 * an ad banner. From onCreate on, a handler loop runs once a second, redrawing every row and
 * re-reading the score from ScoreUtil. The host calls updateItems with a fresh list. That list is
 * sorted newest id first and copied into the requests list the adapter was built with, and the
 * banner is shown only while the list is empty. The host context must implement both listener
 * interfaces, which onAttach checks before any click can reach them.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.adapter.MyRequestRecyclerViewAdapter;
import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests;
import com.raltavel.taxiapp.taxiappdriver.util.RecyclerViewEmptySupport;
import com.raltavel.taxiapp.taxiappdriver.util.ScoreUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * fragment to handle the request list changes
 */
public class RequestFragment extends Fragment {

    /**
     * Class-name tag used for the debug log in updateItems.
     */
    private final static String TAG = RequestFragment.class.getName();

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * A value of 1 or less gives a single-column LinearLayoutManager; anything larger gives a
     * GridLayoutManager with that many columns.
     */
    private int mColumnCount = 1; // default 1 column
    private OnListFragmentInteractionListener mListener;
    private OnFragmentInteractionListener mFragmentInteractionListener;
    private MyRequestRecyclerViewAdapter adapter;
    private AdView mAdView;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the runnable below runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Reposts itself after each run, so once started in onCreate it rebinds every row and
     * refreshes the score label every 1000 ms.
     */
    private Runnable updateUnpickedCountDownTimer = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            updateScoreView();
            handler.postDelayed(updateUnpickedCountDownTimer, 1000);
        }
    };

    // current list handles in this fragment
    private List<CallCarRequests.CallCarRequest> requests = new ArrayList<CallCarRequests.CallCarRequest>();

    /**
     * scoreView for current available count of the score
     */
    private TextView scoreView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
     */
    public RequestFragment() {
    }

    @SuppressWarnings("unused")
    public static RequestFragment newInstance(int columnCount) {
        RequestFragment fragment = new RequestFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // The loop starts before any view exists; updateScoreView's null check and the adapter
        // null check keep the early ticks harmless.
        handler.postDelayed(updateUnpickedCountDownTimer, 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_list, container, false);

        scoreView = view.findViewById(R.id.score_display);
        TextView myFavoriteView = view.findViewById(R.id.my_favorite);
        mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        myFavoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the host to show the favourites history; the listener is set in onAttach
                // and cleared in onDetach.
                mFragmentInteractionListener.onFragmentInteraction(HomeActivity.favHistoryUri);
            }
        });
        updateScoreView();
        // Set the adapter
        RecyclerViewEmptySupport recyclerView = view.findViewById(R.id.list);
        if (recyclerView instanceof RecyclerViewEmptySupport) {
            Context context = view.getContext();

            recyclerView.setEmptyView(view.findViewById(R.id.empty));

            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            Log.d("TaxiAppDriver", "is recyclerview");
            // The adapter is reused when the view is rebuilt while the fragment stays attached;
            // onDetach nulls it, so the next attach creates a new one.
            if (adapter == null) {
                adapter = new MyRequestRecyclerViewAdapter(requests, mListener, getContext(), (HomeActivity) getActivity(), false, null, null);
            }
            recyclerView.setAdapter(adapter);
        } else {
            Log.d("TaxiAppDriver", "not recyclerview");
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both interfaces are required, and the host fails at attach time rather than on the first
        // click.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
        mFragmentInteractionListener = (OnFragmentInteractionListener) context;

        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the adapter means later updateItems calls still refill requests but notify
        // nothing.
        adapter = null;
        mListener = null;
        mFragmentInteractionListener = null;
    }


    /**
     * Update the list handled in this fragment
     *
     * @param list the list handles in this fragment
     */
    public void updateItems(List<CallCarRequests.CallCarRequest> list) {
        updateScoreView();
        // make sure the list is ordered by id, newest first
        Collections.sort(list, new Comparator<CallCarRequests.CallCarRequest>() {
            @Override
            public int compare(CallCarRequests.CallCarRequest o1, CallCarRequests.CallCarRequest o2) {
                // Descending by id: for ids 3 and 7, compare(3, 7) returns 4, so 7 sorts first.
                return o2.id - o1.id;
            }
        });
        // Clearing and refilling happen under one lock on the shared list, so code that locks the
        // same object sees either the old contents or the new ones.
        synchronized (requests) {
            requests.clear();
            requests.addAll(list);
            // One or more requests hides the ad banner, and an empty list shows it.
            if (requests.size() > 0) {
                mAdView.setVisibility(View.GONE);
            } else {
                mAdView.setVisibility(View.VISIBLE);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            Log.d(TAG, "Requset  notifyDataSetChanged size=" + list.size());
        }

    }

    private void updateScoreView() {
        // scoreView stays null until onCreateView, and the timer may call this earlier.
        if (scoreView != null) {
            int score = ScoreUtil.getInstance().getScore();
            scoreView.setText("\u5206\u6578: " + score);
        }
    }
}
