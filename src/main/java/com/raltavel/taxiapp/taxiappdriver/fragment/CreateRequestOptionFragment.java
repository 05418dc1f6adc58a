/*
 * Lets the user adjust the options of a ride request held as JSON before it is sent: a reservation
 * time for today or tomorrow, a tip amount, a pet flag and an accessible-taxi flag. The JSON
 * arrives as a string argument and is parsed in onCreate. The init methods called from
 * onCreateView read existing keys to preset the check boxes and labels. Clicks on the boxes update
 * resvTmrString, resvTodayString and tipsValue through dialogs. The confirm button copies those
 * fields and the two flags back into the same JSONObject and passes its string to
 * HomeActivity.createRequest.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.raltavel.taxiapp.taxiappdriver.BaseActivity;
import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateRequestOptionFragment extends Fragment {

    private static final String TAG = CreateRequestOptionFragment.class.getName();

    /**
     * Bundle key under which newInstance stores the ride request string and onCreate reads it
     * back.
     */
    private static final String ARG_RIDE_REQUEST_JSON = "json";

    // Behavior
    private OnFragmentInteractionListener mListener;

    // Data
    private JSONObject rideRequest;

    // UI
    private CheckBox resvTmr;
    private TextView resvTmrLbl;
    private CheckBox resvToday;
    private TextView resvTodayLbl;
    private CheckBox tips;
    private TextView tipsLabel;
    private CheckBox hasPet;
    private TextView hasPetTextView;
    private CheckBox fivePeoleCar;
    private CheckBox accessibleTaxi;
    private TextView accessibleTaxiTextView;

    /**
     * Reservation times in "HH:mm" form, empty when not set. The reservation click handlers empty
     * one string whenever the other box is checked. On submit, a non-empty string is written to
     * the JSON and an empty one removes that key.
     */
    private String resvTmrString = "";
    private String resvTodayString = "";

    /**
     * Tip amount sent with the request, where 0 means no tip. It is set to ten times the chosen
     * preset index, or to a positive custom entry.
     */
    private int tipsValue = 0;
    /**
     * 24-hour pattern used both to check reservation strings carried in the input and to seed the
     * time picker. Parsing fills only the hour and minute fields.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

    public CreateRequestOptionFragment() {
    }

    /**
     * The JSON is stored unparsed. onCreate parses it from the arguments Bundle, which the
     * fragment keeps when it is re-created.
     */
    public static CreateRequestOptionFragment newInstance(String rideRequestJson) {
        CreateRequestOptionFragment fragment = new CreateRequestOptionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RIDE_REQUEST_JSON, rideRequestJson);
        Log.d(TAG, "input rideRequest=" + rideRequestJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String recvdRideRequest = getArguments().getString(ARG_RIDE_REQUEST_JSON);
            try {
                rideRequest = new JSONObject(recvdRideRequest);
            } catch (JSONException e) {
                // Unparseable input becomes an empty object, so every later has() check finds
                // nothing and each option starts from its layout default.
                rideRequest = new JSONObject();
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_create_request_option, container, false);

        Button submitButton = fragmentView.findViewById(R.id.confirm_option_button);

        // The tip label is looked up before the init calls because initPriceAndTips and handleTips
        // write to it. It starts as the bare label and gains " +amount" once a tip is chosen.
        tipsLabel = fragmentView.findViewById(R.id.tip_lbl);
        tipsLabel.setText("貼士");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For each reservation, a non-empty string is written and an empty one removes any
                // key carried over from the input, so a cleared reservation is not sent. A
                // JSONException is only logged, and the request is still handed to createRequest
                // with null as its first argument.
                try {
                    if (resvTmrString.length() > 0) {
                        rideRequest.put("resvTmr", resvTmrString);
                    } else if (rideRequest.has("resvTmr")) {
                        rideRequest.remove("resvTmr");
                    }
                    if (resvTodayString.length() > 0) {
                        rideRequest.put("resvToday", resvTodayString);
                    } else if (rideRequest.has("resvToday")) {
                        rideRequest.remove("resvToday");
                    }

                    // tipsValue is written in either state of the tips box. After the box is
                    // unchecked, handleTips has already reset it to 0.
                    if (tips.isChecked()) {
                        rideRequest.put("tipsValue", tipsValue);
                    } else {
                        rideRequest.put("tipsValue", tipsValue);
                    }
                    rideRequest.put("hasPet", hasPet.isChecked());

                    rideRequest.put("accessible", accessibleTaxi.isChecked());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((HomeActivity) getActivity()).createRequest(null, rideRequest.toString() );
            }
        });

        // initResvTime assigns resvTmrLbl and resvTodayLbl, which the label listeners below
        // dereference, so these calls must come first.
        initResvTime(fragmentView);
        initPriceAndTips(fragmentView);
        initHasPet(fragmentView);
        initAccessibleTaxi(fragmentView);

        // Each label forwards taps to its box through performClick. This toggles the box and also
        // runs the box's own click listener, so tapping a label behaves like tapping the box.
        hasPetTextView = fragmentView.findViewById(R.id.has_pet_lbl);
        accessibleTaxiTextView = fragmentView.findViewById(R.id.accessible_taxi_lbl);
        hasPetTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hasPet.performClick();
            }
        });
        accessibleTaxiTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accessibleTaxi.performClick();
            }
        });
        tipsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tips.performClick();
            }
        });
        resvTmrLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resvTmr.performClick();
            }
        });
        resvTodayLbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resvToday.performClick();
            }
        });

        return fragmentView;
    }

    /**
     * The box is checked only when the key holds true. A false value leaves the layout default,
     * and a value getBoolean cannot read is logged and ignored.
     */
    private void initAccessibleTaxi(View view) {
        accessibleTaxi = view.findViewById(R.id.accessible_taxi);
        if (rideRequest.has("accessible")) {
            try {
                if (rideRequest.getBoolean("accessible")) {
                    accessibleTaxi.setChecked(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same rule as the accessible flag: only a stored true checks the box.
     */
    private void initHasPet(View view) {
        hasPet = view.findViewById(R.id.has_pet);
        if (rideRequest.has("hasPet")) {
            try {
                if (rideRequest.getBoolean("hasPet")) {
                    hasPet.setChecked(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * When clicked is true, a list of six choices is shown. Index 0 opens a numeric input dialog,
     * and indices 1 to 5 set the tip directly. When clicked is false, the tip is cleared to 0 and
     * the label is reset. Cancelling the list with back or an outside tap unchecks the tips box
     * and leaves tipsValue as it was.
     */
    public void handleTips(boolean clicked){
        if (clicked){
            final String[] items = {"自訂貼士","HKD 10","HKD 20","HKD 30","HKD 40","HKD 50"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setTitle("自訂貼士").setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 asks for a custom amount in a second dialog whose input accepts
                    // digits only.
                    if (which == 0){
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle("自訂貼士");
                        final EditText tipsValueInput = new EditText(getActivity());
                        tipsValueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                        tipsValueInput.setRawInputType(Configuration.KEYBOARD_12KEY);

                        LinearLayout layout = new LinearLayout(getActivity());

                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.addView(tipsValueInput);
                        alertDialogBuilder.setView(layout);
                        alertDialogBuilder.setPositiveButton("確定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface confirm, int id) {

                                        Integer tips_value;
                                        try {
                                            // Empty text, or a number beyond int range, throws
                                            // NumberFormatException, and the dialog closes with
                                            // tipsValue unchanged. A value of zero or less is also
                                            // ignored. For example, entering 25 sets tipsValue to
                                            // 25 and appends " +25" to the label.
                                            tips_value = new Integer(tipsValueInput.getText().toString());
                                        } catch (NumberFormatException e) {
                                            return;
                                        }
                                        if(tips_value > 0){
                                            tipsValue = tips_value;
                                            tipsLabel.setText("貼士 +" + tips_value.toString());
                                        }

                                    }
                                });
                        alertDialogBuilder.setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        // Cancel closes only this input dialog; the tips box stays
                                        // checked and tipsValue keeps its current value.
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    }
                    else{
                        // The preset amounts follow the index: "HKD 20" sits at index 2 and gives
                        // 10 * 2 = 20.
                        tipsValue = 10 * which;
                        tipsLabel.setText("貼士 +" + tipsValue);
                    }
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    tips.setChecked(false);
                }
            });
            builder.create().show();
        }
        else{
            // Unchecking clears the tip, so a later submit sends tipsValue 0.
            tipsValue = 0;
            tipsLabel.setText("貼士");
        }
    }

    /**
     * Presets the tips box from a positive tipsValue in the input. A zero or negative value leaves
     * the box unchecked and tipsValue at 0.
     */
    private void initPriceAndTips(View view){
        tips = view.findViewById(R.id.tips);
        if (rideRequest.has("tipsValue")) {
            try {
                int tips_value = rideRequest.getInt("tipsValue");
                if (tips_value > 0) {
                    tips.setChecked(true);
                    // A positive tip implies normal price, as on the request form.
                    rideRequest.put("normal_price",true);
                    if (rideRequest.has("tipsValue")){
                        // This path writes the label with a space after the plus sign, unlike the
                        // dialog paths.
                        tipsLabel.setText("貼士 + " + rideRequest.get("tipsValue").toString());
                    }
                    tipsValue = tips_value;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The box's checked state has already flipped when onClick runs. isChecked therefore gives
        // the new state: checked opens the tip dialog, unchecked clears the tip.
        tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tips.isChecked()){
                    handleTips(true);
                }else{
                    handleTips(false);
                }
            }
        });
    }


    /**
     * Restores a reservation from the input. A stored value is used only if it is non-empty and
     * parses with the HH:mm pattern; otherwise the box stays unchecked and its string stays empty.
     * It then installs handlers that keep the two reservation boxes exclusive.
     */
    private void initResvTime(View view) {
        resvTmr = view.findViewById(R.id.resv_tmr);
        resvTmrLbl = view.findViewById(R.id.resv_tmr_lbl);
        resvToday = view.findViewById(R.id.resv_today);
        resvTodayLbl = view.findViewById(R.id.resv_today_lbl);

        String rideRequestStr = "";
        // First priority was resv tomorrow
        if (rideRequest.has("resvTmr")) {
            try {
                rideRequestStr = rideRequest.getString("resvTmr");
                if (rideRequestStr.length() > 0) {
                    try {
                        sdf.parse(rideRequestStr);
                        resvTmrString = rideRequestStr;
                        resvTmrLbl.setText(getResources().getString(R.string.resv_tmr) + " - " + resvTmrString);
                        resvTmr.setChecked(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Second priority was resv today
        if (!resvTmr.isChecked() && rideRequest.has("resvToday")) {
            try {
                rideRequestStr = rideRequest.getString("resvToday");
                if (rideRequestStr.length() > 0) {
                    try {
                        sdf.parse(rideRequestStr);
                        resvTodayString = rideRequestStr;
                        resvTodayLbl.setText(getResources().getString(R.string.resv_today) + " - " + resvTodayString);
                        resvToday.setChecked(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        resvTmr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking tomorrow first clears today's box, label and string, then opens the
                // picker. Cancelling the picker unchecks tomorrow again. Unchecking tomorrow
                // resets its label and string.
                if (resvTmr.isChecked()) {
                    if (resvToday.isChecked()) {
                        resvToday.setChecked(false);
                        resvTodayLbl.setText(R.string.resv_today);
                        resvTodayString = "";
                    }
                    showTimePickerDialog(false);
                } else {
                    resvTmrLbl.setText(R.string.resv_tmr);
                    resvTmrString = "";
                }
            }
        });

        resvToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the tomorrow handler, with the roles of the two boxes swapped.
                if (resvToday.isChecked()) {
                    if (resvTmr.isChecked()) {
                        resvTmr.setChecked(false);
                        resvTmrLbl.setText(R.string.resv_tmr);
                        resvTmrString = "";
                    }
                    showTimePickerDialog(true);
                } else {
                    resvTodayLbl.setText(R.string.resv_today);
                    resvTodayString = "";
                }
            }
        });
    }

    /**
     * Seeds the picker with the stored time for the chosen day, or with the current time when none
     * is set. A parse failure is logged and falls back to the current time. The last constructor
     * argument, true, makes the picker use 24-hour format.
     */
    private void showTimePickerDialog(final boolean isResvToday){
        Calendar c = Calendar.getInstance();
        try {
            if(isResvToday){
                if (resvTodayString.length() > 0){
                    c.setTime(sdf.parse(resvTodayString));
                }
            }else{
                if(resvTmrString.length() > 0 ){
                    c.setTime(sdf.parse(resvTmrString));
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // A time earlier than now is rejected, comparing hours first and then minutes. For
                // example, at 14:30 the choice 14:29 is rejected and 14:30 is accepted. A
                // rejection shows an alert and unchecks the box without changing resvTodayString
                // or its label.
                if (isResvToday) {
                    // Resv today
                    Calendar calNow = Calendar.getInstance();
                    int hourOfDay = calNow.get(Calendar.HOUR_OF_DAY);
                    int minute = calNow.get(Calendar.MINUTE);

                    if (selectedHour < hourOfDay) {
                        BaseActivity.displayAlert(getContext(), R.string.resv_today_error, R.string.already_pass).show();
                        resvToday.setChecked(false);
                        return;
                    }
                    if (selectedHour == hourOfDay) {
                        if (selectedMinute < minute) {
                            BaseActivity.displayAlert(getContext(), R.string.resv_today_error, R.string.already_pass).show();
                            resvToday.setChecked(false);
                            return;
                        }
                    }

                    resvTodayString = formatTime(selectedHour) + ":" + formatTime(selectedMinute);
                    resvTodayLbl.setText(getResources().getString(R.string.resv_today) + " - " + resvTodayString);
                } else {
                    // Resv tomorrow
                    resvTmrString = formatTime(selectedHour) + ":" + formatTime(selectedMinute);
                    // Any time of day is accepted for tomorrow.
                    resvTmrLbl.setText(getResources().getString(R.string.resv_tmr) + " - " + resvTmrString);
                }
            }
        }, hourOfDay, minute, true);
        if (isResvToday) {
            mTimePicker.setTitle(R.string.resv_today);
        } else {
            mTimePicker.setTitle(R.string.resv_tmr);
        }
        // Closing the picker without a time leaves no reservation, so its box is cleared.
        mTimePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (isResvToday) {
                    resvToday.setChecked(false);
                } else {
                    resvTmr.setChecked(false);
                }
            }
        });
        mTimePicker.show();
    }

    /**
     * Pads to two digits by prefixing "0" and keeping the last two characters: 7 becomes "07", and
     * 12 becomes "012", then "12". Hours 0–23 and minutes 0–59 always fit.
     */
    private String formatTime(int i) {
        String t = "0" + i;
        return t.substring(t.length() - 2, t.length());
    }

    /**
     * Forwards a URI to the host's listener. Nothing happens while the fragment is detached and
     * mListener is null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener; otherwise attaching fails
        // with a RuntimeException.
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
        // Drops the host reference so the fragment holds no listener after detaching.
        mListener = null;
    }
}
