/*
 * Shows one row per Score and hides, with View.GONE, each row whose log time falls outside the
 * current calendar month, or outside the previous month when isCurrentMonth is false. Each bind
 * works out both month ranges again from the device clock and tests logTime against the chosen
 * range. It then fills in the reference number, date, type and score text. Hidden rows still count
 * as items.
 */
package com.raltavel.taxiapp.taxiappdriver.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.bean.Score;
import com.raltavel.taxiapp.taxiappdriver.fragment.ScoreFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays {@link Score} entries of the current or previous month.
 */
public class ScoreAdapter extends RecyclerView.Adapter<ScoreAdapter.ViewHolder> {

    /**
     * Used as given, not copied; getItemCount and every bind read it directly.
     */
    private List<Score> mValues;
    private final ScoreFragment fragment;
    /**
     * Must not be null, because it is unboxed in the comparison in onBindViewHolder.
     */
    private Boolean isCurrentMonth = true;

    public ScoreAdapter(List<Score> items, ScoreFragment f, Boolean isCurrentMonth) {
        mValues = items;
        fragment = f;
        this.isCurrentMonth = isCurrentMonth;
    }

    /**
     * Swaps only the reference; the shown rows change only after the caller triggers a
     * RecyclerView notify call.
     */
    public void updateList(List<Score> s) {
        mValues = s;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_score, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem =  mValues.get(position);
        Score score = mValues.get(position);
        // Starts from now and moves to the 1st of this month at 00:00:00.000 local time. The later
        // steps keep changing this same Calendar, so their order matters.
        Calendar aCalendar = Calendar.getInstance();
        // HOUR is set before HOUR_OF_DAY so both resolve to midnight; milliseconds are cleared too.
        aCalendar.set(Calendar.HOUR, 0);
        aCalendar.set(Calendar.MINUTE, 0);
        aCalendar.set(Calendar.SECOND, 0);
        aCalendar.set(Calendar.MILLISECOND, 0);
        aCalendar.set(Calendar.HOUR_OF_DAY, 0);
        aCalendar.set(Calendar.DATE,1);
        Date firstDateOfCurrentMonth = aCalendar.getTime();

        // The upper bound is the end of the last day (the next midnight less 1 ms), so entries
        // logged during the last day of the month are shown too.
        aCalendar.set(Calendar.DATE, aCalendar.getActualMaximum(Calendar.DATE));
        // Example: in a 31-day month the calendar is on the 31st at 00:00, and adding 86 400 000
        // ms minus 1 gives 23:59:59.999 that day.
        Date lastDateOfCurrentMonth = new Date(aCalendar.getTimeInMillis() + 24 * 60 * 60 * 1000 - 1);

        // Going back a month from the last day clamps to the shorter month, for example the 31st
        // to the 30th. The day is set to 1 right after, so the clamp does not affect the bounds.
        aCalendar.add(Calendar.MONTH,-1);
        aCalendar.set(Calendar.DATE, 1);
        Date firstDateOfPreviousMonth = aCalendar.getTime();

        aCalendar.set(Calendar.DATE, aCalendar.getActualMaximum(Calendar.DATE));
        Date lastDateOfPreviousMonth = new Date(aCalendar.getTimeInMillis() + 24 * 60 * 60 * 1000 - 1);
        Log.d("aCalendar",firstDateOfCurrentMonth.toString());
        Log.d("aCalendar",lastDateOfCurrentMonth.toString());
        Log.d("aCalendar",firstDateOfPreviousMonth.toString());
        Log.d("aCalendar",lastDateOfPreviousMonth.toString());

        if(isCurrentMonth == true) {
            // The range check is inclusive at both ends; a score without a log time is hidden.
            if(score.logTime != null && (firstDateOfCurrentMonth.equals(score.logTime) ||
                    firstDateOfCurrentMonth.before(score.logTime)) &&
                    (lastDateOfCurrentMonth.equals(score.logTime) ||
                     lastDateOfCurrentMonth.after(score.logTime))) {
                holder.mMainView.setVisibility(View.VISIBLE);
            } else {
                holder.mMainView.setVisibility(View.GONE);
            }
        } else {
            // The same inclusive test against last month's bounds: a log time at last month's 1st,
            // 00:00, is shown, and one at this month's 1st, 00:00, is hidden.
            if(score.logTime != null && (firstDateOfPreviousMonth.equals(score.logTime) ||
                    firstDateOfPreviousMonth.before(score.logTime)) &&
                    (lastDateOfPreviousMonth.equals(score.logTime) ||
                    lastDateOfPreviousMonth.after(score.logTime))) {
                holder.mMainView.setVisibility(View.VISIBLE);
            } else {
                holder.mMainView.setVisibility(View.GONE);
            }

        }

        // Joining with an empty string turns the int into decimal text, so setText takes a
        // CharSequence instead of reading the number as a resource id.
        holder.scoreRefNo.setText(score.referId + "");
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        if (score.logTime != null) {
            String strDate = dateFormat.format(score.logTime);
            holder.scoreDate.setText(strDate);
        }
        holder.scoreType.setText(score.txType + "");
        holder.scoreNo.setText(score.score + "");
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * mMainView is the part the month filter hides, while mView is the whole row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final View mMainView;
        public final TextView scoreRefNo;
        public final TextView scoreDate;
        public final TextView scoreType;
        public final TextView scoreNo;
        public Score mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mMainView = view.findViewById(R.id.main_view);
            scoreRefNo = view.findViewById(R.id.score_ref_no);
            scoreDate = view.findViewById(R.id.score_date);
            scoreType = view.findViewById(R.id.score_type);
            scoreNo = view.findViewById(R.id.score_no);
        }
    }
}
