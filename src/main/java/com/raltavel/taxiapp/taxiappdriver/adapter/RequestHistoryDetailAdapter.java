package com.raltavel.taxiapp.taxiappdriver.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.bean.RequestDetail;

import java.util.List;

public class RequestHistoryDetailAdapter extends ArrayAdapter<RequestDetail> {

    public RequestHistoryDetailAdapter(Context context, List<RequestDetail> details) {
        super(context, R.layout.request_history_detail_item, details);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final RequestDetail detail = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.request_history_detail_item, parent, false);
        }
        // Rows are recycled, so every text is set, empty ones included, to replace what a previous
        // item left on these views.
        setText(convertView, R.id.history_time, detail.getTime());
        setText(convertView, R.id.history_line1, detail.getDetail1());
        setText(convertView, R.id.history_line2, detail.getDetail2());

        final TextView mClickableView = convertView.findViewById(R.id.clickable_detail);
        // A null link hides the row's clickable view; any non-null link makes it visible again,
        // which a recycled view needs.
        if (detail.getLink() != null) {
            // The literal "null,null" gets a fixed placeholder and no click handler, so a reused
            // view cannot keep an earlier item's handler.
            if (detail.getLink().equals("null,null")) {
                mClickableView.setText("未有紀錄");
                mClickableView.setVisibility(View.VISIBLE);
                mClickableView.setOnClickListener(null);
            } else {
                mClickableView.setVisibility(View.VISIBLE);

                // The accepted address is shown when it has non-blank text; otherwise the raw link
                // itself is the label.
                if (detail.getAcceptAddress() != null && detail.getAcceptAddress().trim().length() > 0) {
                    mClickableView.setText(detail.getAcceptAddress());
                } else {
                    mClickableView.setText(detail.getLink());
                }
                mClickableView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The link is appended unencoded to the Maps place path, so a value such
                        // as "22.3,114.1" opens that coordinate pair.
                        String url = "https://www.google.com/maps/place/" + detail.getLink();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        getContext().startActivity(intent);
                    }
                });
            }
        } else {
            mClickableView.setText("");
            mClickableView.setVisibility(View.GONE);
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Sets the text of the TextView with the given id, an empty text included.
     */
    private void setText(View convertView, int id, String text) {
        // Lookup view for data population
        TextView textView = convertView.findViewById(id);
        textView.setText(text);
    }
}
