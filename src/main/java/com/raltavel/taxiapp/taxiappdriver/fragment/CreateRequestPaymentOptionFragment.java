/*
 * Lets the driver choose which payment means a ride request accepts, then sends the request on.
 * The request JSON arrives as a fragment argument and is parsed in onCreate. When the view is
 * built, its optional "payment" integer ticks five checkboxes, one bit each (1, 2, 4, 8, 16). An
 * extra "all" box shows whether all five are ticked and can tick or clear them together. On
 * confirm, the ticked bits are summed back into "payment" and the updated JSON goes to the hosting
 * HomeActivity's createRequest.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateRequestPaymentOptionFragment extends Fragment {

    private static final String TAG = CreateRequestPaymentOptionFragment.class.getName();
    private static final String ARG_RIDE_REQUEST_JSON = "json";

    /**
     * Parsed request, edited in place and serialized on confirm. It is set only when arguments
     * exist, so the fragment must be built through newInstance before initPaymentOption and the
     * confirm button read it.
     */
    private JSONObject rideRequest;
    private int paymentOption = 0;

    private CheckBox payment_octopus;
    private TextView payment_octopusLbl;
    private CheckBox payment_alipay;
    private TextView payment_alipayLbl;
    private CheckBox payment_wechat;
    private TextView payment_wechatLbl;
    private CheckBox payment_payme;
    private TextView payment_paymeLbl;
    private CheckBox payment_fps;
    private TextView payment_fpsLbl;
    private CheckBox payment_all;
    private TextView payment_allLbl;

    private OnFragmentInteractionListener mListener;

    /**
     * Keeps the raw JSON text under the "json" argument key and leaves parsing to onCreate, so the
     * text is still there when the fragment is recreated from its arguments.
     */
    public static CreateRequestPaymentOptionFragment newInstance(String rideRequestJson) {
        CreateRequestPaymentOptionFragment fragment = new CreateRequestPaymentOptionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RIDE_REQUEST_JSON, rideRequestJson);
        Log.d(TAG,"input rideRequest="+rideRequestJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String rideRequestJson = getArguments().getString(ARG_RIDE_REQUEST_JSON);
            try {
                this.rideRequest = new JSONObject(rideRequestJson);
            } catch (JSONException e) {
                this.rideRequest = new JSONObject();
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_request_payment_option, container, false);

        final Button confirmBtn = view.findViewById(R.id.confirm_payment_option_button);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The chosen mask replaces any earlier "payment" value; for example, the 2 and
                    // 16 boxes ticked gives 2 + 16 = 18.
                    rideRequest.put("payment", calcPaymentMeanValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((HomeActivity)getActivity()).createRequest(null, rideRequest.toString());
            }
        });


        // Must run before the listeners below, because it assigns the checkbox fields they use and
        // ticks boxes from any saved code.
        initPaymentOption(view);

        // Sets all five boxes to match "all". setChecked does not fire click listeners, so the
        // per-box handlers below do not run from here.
        payment_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (payment_all.isChecked()) {
                    payment_octopus.setChecked(true);
                    payment_alipay.setChecked(true);
                    payment_wechat.setChecked(true);
                    payment_payme.setChecked(true);
                    payment_fps.setChecked(true);

                } else {
                    payment_octopus.setChecked(false);
                    payment_alipay.setChecked(false);
                    payment_wechat.setChecked(false);
                    payment_payme.setChecked(false);
                    payment_fps.setChecked(false);
                }
            }
        });
        // By the time onClick runs the box has already toggled, so isChecked gives the new state.
        // Unticking clears "all"; ticking sets "all" only once the mask reaches 31. The other four
        // boxes follow the same pattern.
        payment_octopus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!payment_octopus.isChecked()) {
                    payment_octopus.setChecked(false);
                    payment_all.setChecked(false);
                }else{
                    payment_octopus.setChecked(true);
                    if(isAllPaymentMean()){
                        payment_all.setChecked(true);
                    }
                }
            }
        });

        payment_alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!payment_alipay.isChecked()) {
                    payment_alipay.setChecked(false);
                    payment_all.setChecked(false);
                }else{
                    payment_alipay.setChecked(true);
                    if(isAllPaymentMean()){
                        payment_all.setChecked(true);
                    }
                }
            }
        });

        payment_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!payment_wechat.isChecked()) {
                    payment_wechat.setChecked(false);
                    payment_all.setChecked(false);
                }else{
                    payment_wechat.setChecked(true);
                    if(isAllPaymentMean()){
                        payment_all.setChecked(true);
                    }
                }
            }
        });

        payment_payme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!payment_payme.isChecked()) {
                    payment_payme.setChecked(false);
                    payment_all.setChecked(false);
                }else{
                    payment_payme.setChecked(true);
                    if(isAllPaymentMean()){
                        payment_all.setChecked(true);
                    }
                }
            }
        });

        payment_fps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!payment_fps.isChecked()) {
                    payment_fps.setChecked(false);
                    payment_all.setChecked(false);
                }else{
                    payment_fps.setChecked(true);
                    if(isAllPaymentMean()){
                        payment_all.setChecked(true);
                    }
                }
            }
        });


        return view;
    }

    private boolean isAllPaymentMean() {
        // 31 is 1 + 2 + 4 + 8 + 16, every one of the five bits set.
        if(calcPaymentMeanValue()==31){
            return true;
        }
        return false;
    }

    /**
     * Each ticked box adds its own power of two, so every combination gives a distinct sum, from 0
     * with none ticked to 31 with all ticked.
     */
    private int calcPaymentMeanValue() {
        int sum=0;
        if(payment_octopus.isChecked()){
            sum+=1;
        }
        if(payment_alipay.isChecked()){
            sum+=2;
        }
        if(payment_wechat.isChecked()){
            sum+=4;
        }
        if(payment_payme.isChecked()){
            sum+=8;
        }
        if(payment_fps.isChecked()){
            sum+=16;
        }
        return sum;
    }

    /**
     * Binds the checkbox fields and, when the request already carries a "payment" code, ticks each
     * box whose bit is set. For example, code 5 (binary 101) ticks the bit-1 and bit-4 boxes only,
     * and "all" stays clear because 5 is not 31.
     */
    private void initPaymentOption(View v){
        payment_all = v.findViewById(R.id.payment_allmean);
        payment_octopus = v.findViewById(R.id.payment_octopus);
        payment_alipay =v.findViewById(R.id.payment_alipay);
        payment_wechat = v.findViewById(R.id.payment_wechat);
        payment_payme = v.findViewById(R.id.payment_payme);
        payment_fps = v.findViewById(R.id.payment_fps);


        if(rideRequest.has("payment")){
            try {
                int paymentCode = rideRequest.getInt("payment");
                payment_octopus.setChecked( (paymentCode & (1)) == 1 );
                payment_alipay.setChecked( (paymentCode & (2)) == 2 );
                payment_wechat.setChecked( (paymentCode & (4)) == 4 );
                payment_payme.setChecked( (paymentCode & (8)) == 8 );
                payment_fps.setChecked( (paymentCode & (16)) == 16 );
                payment_all.setChecked(isAllPaymentMean());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards a Uri to the host listener, and does nothing after onDetach has cleared it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so later listener calls need no type check.
        if(!(context instanceof OnFragmentInteractionListener)){
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
