/*
 * Lists the driver's finished ride requests from the local database under three tabs: accepted
 * (mode 1), created (mode 2) and favourite created (mode 3). Each load path refills the one
 * historys list in place and then notifies the adapter, and updateHistory picks the loader by
 * mode. Each tab button's click handler sets the mode, the highlight colours and whether
 * clear-history is visible, and onCreateView fires the starting tab through performClick so that
 * the same setup runs. A Handler loop started in onCreate refreshes the rows and the score text
 * every five seconds until onDestroy removes it.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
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
 * List of requests for history check, data came from local database.
 * Activities containing this fragment MUST implement the
 * {@link OnListFragmentInteractionListener} interface.
 */
public class HistoryFragment extends Fragment {
    private static final String TAG = HistoryFragment.class.getCanonicalName();
    // Customize parameter argument names
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Argument keys for the favourite flag and for the tab that opens first.
     */
    private static final String ARG_SHOW_FAV = "SHOW_FAV";
    private static final String ARG_MODE = "MODE";

    // Customize parameters
    private String mParam1;
    private String mParam2;
    private OnListFragmentInteractionListener mListener;
    private MyRequestRecyclerViewAdapter adapter;
    private Button showAccpetedHistoryBtn, showCreatedHistoryBtn, showFavHistoryBtn;
    private TextView clearHistory;
    private TextView myFavoriteView;
    private TextView scoreView;
    /**
     * Current tab: 1 accepted, 2 created, 3 favourite created. It selects the loader in
     * updateHistory and what clear-history deletes, and stays 1 when the fragment has no
     * arguments.
     */
    private int mode = 1;
    /**
     * Handed to the adapter in onCreateView; the load methods clear and refill this same object
     * rather than assigning a new list.
     */
    private List<CallCarRequests.CallCarRequest> historys = new ArrayList<>();
    /**
     * Bound to the looper of the thread that creates the fragment, so every run of the score timer
     * is posted to that thread.
     */
    private Handler handler = new Handler();
    private Boolean isShowFavorite = false;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public HistoryFragment() {
    }

    public static HistoryFragment newInstance(String param1, String param2, Boolean showFav, int mode) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putBoolean(ARG_SHOW_FAV, showFav);
        args.putInt(ARG_MODE, mode);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            isShowFavorite = getArguments().getBoolean(ARG_SHOW_FAV);
            // A bundle without the mode key yields 0, which matches no tab, so onCreateView clicks
            // none of them.
            mode = getArguments().getInt(ARG_MODE);
        }
        // Starts the 5 s refresh loop. It keeps reposting while the view is away on the back
        // stack, and onDestroy removes it.
        handler.postDelayed(updateScoreTimer, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this removal the timer would keep reposting itself after the fragment is
        // destroyed.
        handler.removeCallbacks(updateScoreTimer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_list, container, false);
        this.myFavoriteView = view.findViewById(R.id.my_favorite);

        this.scoreView = view.findViewById(R.id.score_display);
        this.clearHistory = view.findViewById(R.id.clear_history);
        // Fills the score text as soon as the view exists instead of waiting for the next timer
        // run.
        updateScoreView();

        // Set the history adapter
        RecyclerViewEmptySupport recyclerView = view.findViewById(R.id.list);
        recyclerView.setEmptyView(view.findViewById(R.id.empty));
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // This first load always uses the accepted list for the host's driverId; the performClick
        // calls below reload it to match the starting mode.
        historys = CallCarRequestDAO.getInstance().getAccpetedEndStatusFromDB(getActivity(), ((HomeActivity) getActivity()).driverId);
        adapter = new MyRequestRecyclerViewAdapter(historys, mListener, getContext(), (HomeActivity) getActivity(), true, this, null);
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.historyOption).setVisibility(View.VISIBLE);
        showAccpetedHistoryBtn = view.findViewById(R.id.showAccpetedHistoryBtn);
        showCreatedHistoryBtn = view.findViewById(R.id.showCreatedHistoryBtn);
        showFavHistoryBtn = view.findViewById(R.id.showFavHistoryBtn);
        if (showAccpetedHistoryBtn != null) {
            showAccpetedHistoryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Loads first, then sets colours and mode; updateItems later reads this
                    // button's text colour to tell whether the accepted tab is active, so only the
                    // selected tab may carry the highlight colour.
                    showAcceptedHistory();
                    showAccpetedHistoryBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.request_type_non_member_lbl));
                    showCreatedHistoryBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    showFavHistoryBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    mode = 1;
                    clearHistory.setVisibility(View.VISIBLE);
                }
            });
        }
        if (showCreatedHistoryBtn != null) {
            showCreatedHistoryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCreatedHistory();
                    showAccpetedHistoryBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    showCreatedHistoryBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.request_type_non_member_lbl));
                    showFavHistoryBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    mode = 2;
                    clearHistory.setVisibility(View.VISIBLE);
                }
            });
        }
        if (showFavHistoryBtn != null) {
            showFavHistoryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFavCreatedHistory();
                    showAccpetedHistoryBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    showCreatedHistoryBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    showFavHistoryBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.request_type_non_member_lbl));
                    mode = 3;
                    // Clear-history is hidden on the favourite tab, and its click handler also
                    // does nothing in mode 3.
                    clearHistory.setVisibility(View.INVISIBLE);
                }
            });
        }


        //Default page
        if (mode == 1)  showAccpetedHistoryBtn.performClick();
        // Like mode 1 on the line above, modes 2 and 3 click their own tab so the starting tab
        // gets the same loading, colours and clear-history visibility as a tap.
        if (mode == 2) showCreatedHistoryBtn.performClick();
        if (mode == 3) showFavHistoryBtn.performClick();

        // Acts only in modes 1 and 2, and each path asks for confirmation before deleting.
        clearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 1) confirmToDeleteAllAccpetedRequest();
                if (mode == 2) confirmToDeleteAllUnFavCreatedRequest();
            }
        });

        myFavoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the favourite label goes through the favourite tab's click handler, so
                // mode and colours change too.
                showFavHistoryBtn.performClick();
            }
        });

        return view;
    }

    /**
     * Asks before deleting every accepted finished request for the host's driverId. On confirm it
     * reloads the current tab and then asks the host to update its history count; cancel only
     * closes the dialog.
     */
    public void confirmToDeleteAllAccpetedRequest() {
        new AlertDialog.Builder(getContext())
                .setTitle("確認")
                .setMessage("是否清除所有接貨紀錄?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("清除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        CallCarRequestDAO.getInstance().deleteAcceptedEndStatus(getContext(), ((HomeActivity) getActivity()).driverId);
                        updateHistory();
                        ((HomeActivity) getActivity()).updateHistoryCount();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Same confirm, delete, reload and count sequence, but the delete goes through
     * deleteCreatedEndStatus for created requests.
     */
    public void confirmToDeleteAllUnFavCreatedRequest() {
        new AlertDialog.Builder(getContext())
                .setTitle("確認")
                .setMessage("是否清除所有出貨紀錄?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("清除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        CallCarRequestDAO.getInstance().deleteCreatedEndStatus(getContext(), ((HomeActivity) getActivity()).driverId);
                        updateHistory();
                        ((HomeActivity) getActivity()).updateHistoryCount();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so the listener is set by the time it is passed to
        // the adapter.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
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

    public void showAcceptedHistory() {
        CallCarRequestDAO callCarRequestDAO = CallCarRequestDAO.getInstance();
        // Locks on the list itself so the clear and refill happen as one step for any other code
        // that locks on this object; the adapter is notified after the lock is released, and only
        // once it exists.
        synchronized (historys) {
            historys.clear();
            historys.addAll(callCarRequestDAO.getAccpetedEndStatusFromDB(getActivity(), ((HomeActivity) getActivity()).driverId));
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void showCreatedHistory() {
        CallCarRequestDAO callCarRequestDAO = CallCarRequestDAO.getInstance();
        synchronized (historys) {
            historys.clear();
            historys.addAll(callCarRequestDAO.getCreatedEndStatusFromDB(getActivity(), ((HomeActivity) getActivity()).driverId));
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void showFavCreatedHistory() {
        CallCarRequestDAO callCarRequestDAO = CallCarRequestDAO.getInstance();
        synchronized (historys) {
            historys.clear();
            historys.addAll(callCarRequestDAO.getFavCreatedEndStatusFromDB(getActivity(), ((HomeActivity) getActivity()).driverId));
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads the tab that matches mode; a mode outside 1 to 3 loads nothing.
     */
    public void updateHistory() {
        if (mode==1){
            showAcceptedHistory();
        }
        if (mode==2){
            showCreatedHistory();
        }
        if (mode==3){
            showFavCreatedHistory();
        }
    }

    /**
     * The items argument is only logged. The list is reloaded from the database instead. The
     * accepted tab is detected by the highlight colour; any other tab reloads by its mode.
     */
    public void updateItems(List<CallCarRequests.CallCarRequest> items) {
        CallCarRequestDAO.getInstance();
        try {
            // Nothing reloads before onCreateView has found the tab buttons. If the accepted
            // button shows the highlight colour, the accepted list loads directly; otherwise
            // updateHistory follows mode. Any exception, such as getContext returning null after
            // detach, is printed and ignored.
            if (showAccpetedHistoryBtn != null){
                if (showAccpetedHistoryBtn.getCurrentTextColor() == ContextCompat.getColor(getContext(), R.color.request_type_non_member_lbl)) {
                    showAcceptedHistory();
                } else {
                    updateHistory();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Runs even if the reload failed, and a null items list would throw here.
        Log.d(TAG, "notifyDataSetChanged size=" + items.size());
    }

    private void updateScoreView() {
        if(this.scoreView != null) {
            // scoreView is null until onCreateView finds it, and the timer started in onCreate may
            // fire before then.
            this.scoreView.setText("分數: " + ScoreUtil.getInstance().getScore());
        }
    }

    /**
     * Its first run comes one second after onCreate and each later run five seconds after the
     * previous one: it redraws the list rows, refreshes the score text, then reposts itself.
     */
    private Runnable updateScoreTimer = new Runnable() {
        @Override
        public void run() {
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            updateScoreView();
            handler.postDelayed(this, 5000);
        }
    };
}
