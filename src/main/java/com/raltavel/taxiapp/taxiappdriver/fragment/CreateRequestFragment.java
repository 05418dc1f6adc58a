/*
 * Builds a taxi ride request from a driver's form and posts it to the server. One JSONObject,
 * rideRequest, is seeded from the optional JSON argument. The buttons and dialogs write into it or
 * into the views, and getRideRequest then copies the views into that same object.
 * createRideRequest validates the form, posts the request with OkHttp and, on success, stores a
 * local copy and clears the form. Voice input starts the system speech recognizer and splits the
 * spoken text into addresses or a phone number, while driver groups, the skip-public flag and the
 * resend bonus live in preferences and are chosen from dialogs. onCreate must run before
 * onCreateView, and that before onResume, because each later step reads the state the earlier one
 * set.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.BaseActivity;
import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.R;
import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups;
import com.raltavel.taxiapp.taxiappdriver.db.CallCarRequestDAO;
import com.raltavel.taxiapp.taxiappdriver.db.DBHelper;
import com.raltavel.taxiapp.taxiappdriver.session.SessionManager;
import com.raltavel.taxiapp.taxiappdriver.util.HttpUtils;
import com.raltavel.taxiapp.taxiappdriver.util.ScoreUtil;
import com.raltavel.taxiapp.taxiappdriver.util.SharePreferencesManager;
import com.raltavel.taxiapp.taxiappdriver.util.StringUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the create-request form. The widget fields below are assigned in onCreateView
 * and its init methods, so the click handlers, the reset methods and getRideRequest all depend on
 * onCreateView having finished before they run.
 */
public class CreateRequestFragment extends BaseFragment {
    /**
     * Bundle keys written by newInstance and read once in onCreate. They hold the login token and
     * the ride request JSON; when that JSON is not "{}" it prefills the form and is marked
     * isResent.
     */
    private static final String ARG_TOKEN = "token";
    private static final String ARG_RIDE_REQUEST_JSON = "json";
    private static String TAG = CreateRequestFragment.class.getName();
    private static int VR_TIMEOUT = 10000;
    private Button fromAddr;
    private Button toAddr1;
    private Button toAddr2;
    private Button carArea;
    private Button createRideForPublicButton;
    private Button carTypeButton;
    private Button discountButton;
    private Button normalPriceButton;
    private Button optionBtn;
    private Button paymentOptionBtn;
    private Button addTipsButton;

    private Button tunnelOption;
    private Button tunnelOption1Btn;
    private Button tunnelOption2Btn;
    private Button tunnelOption3Btn;
    private Button tunnelOption4Btn;

    private TextView customerNo;
    /**
     * Tunnel choice sent as the tunnel field, where -1 means nothing chosen yet and valid() turns
     * it into 0. The four tunnel buttons set 1 to 4, the tunnel dialog sets 1, 2, 3 or 0, and the
     * car area button sets 0. Voice parsing sets an index into its seven-name list.
     */
    private int selectedTunnelOption = -1;
    private String[] carAreaOption = {"NT", "TOWN", "LANTAU"};

    private String token;
    /**
     * Working copy of the request. Handlers put option keys straight into it, and getRideRequest
     * fills in the rest from the views and returns this same object. The JSON that is sent, the
     * JSON passed to the option screens and the form state therefore share one instance until
     * resetAll removes the option keys.
     */
    private JSONObject rideRequest;
    /**
     * Host callback set in onAttach and cleared in onDetach; onButtonPressed forwards only while
     * it is set.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Created in onCreate only when the device reports speech recognition support; otherwise it
     * stays null.
     */
    private SpeechRecognizer sr;
    private VRTimer updateTimer;
    /**
     * Click handlers for the two voice buttons, built in onCreateView with their request codes.
     * The code picks the prompt text and the branch of onActivityResult that fills the form.
     */
    private VRButtonListener fromToVRButtonListener;
    private VRButtonListener telVRButtonListener;
    private Handler handler = new Handler();
    private boolean testOnly = true;
    private AdView mAdView;

    public CreateRequestFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 the login token.
     * @param param2 the ride request as JSON.
     * @return A new instance of fragment CreateRequestFragment.
     */
    public static CreateRequestFragment newInstance(String param1, String param2) {
        // Stores both values in the argument Bundle, and onCreate reads and clears them once. A
        // null JSON string is read back as the "{}" default, so it gives an empty form just like
        // "{}".
        CreateRequestFragment fragment = new CreateRequestFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOKEN, param1);
        args.putString(ARG_RIDE_REQUEST_JSON, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * RecognitionListener tied to one BaseActivity voice request code. Final and partial results
     * go through the same parsing that onActivityResult uses: addresses split on a separator, area
     * and tunnel split on "過", or an eight-character phone number. The remaining callbacks only
     * log.
     */
    class VRlistener implements RecognitionListener {
        private int requestCode;

        public VRlistener(int requestCode) {
            this.requestCode = requestCode;
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d(TAG, "vr onReadyForSpeech");
        }

        @Override
        public void onBeginningOfSpeech() {
            Log.d(TAG, "vr onBeginningOfSpeech");
        }

        @Override
        public void onRmsChanged(final float v) {

            Log.d(TAG, "vr onRmsChanged + " + v);
            ObjectAnimator anim;
            // Maps the input level to a pulse scale: below 2 gives 0.4, from 2 up to but not
            // including 5.5 gives 0.8, and 5.5 or more gives 1.2. For example, a level of 3.1
            // selects 0.8. Each pulse lasts 90 ms with linear timing.
            if (v < 2) {
                anim = ObjectAnimator.ofPropertyValuesHolder((Object) null,
                        PropertyValuesHolder.ofFloat("scaleX", 0.4f),
                        PropertyValuesHolder.ofFloat("scaleY", 0.4f));
            } else if (v >= 2 && v < 5.5) {
                anim = ObjectAnimator.ofPropertyValuesHolder((Object) null,
                        PropertyValuesHolder.ofFloat("scaleX", 0.8f),
                        PropertyValuesHolder.ofFloat("scaleY", 0.8f));
            } else {
                anim = ObjectAnimator.ofPropertyValuesHolder((Object) null,
                        PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                        PropertyValuesHolder.ofFloat("scaleY", 1.2f));
            }
            anim.setDuration(90);
            anim.setInterpolator(new LinearInterpolator());
            if (!animating[0]) {
                anim.start();
            }
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating[0] = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animating[0] = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    animating[0] = false;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            Log.d(TAG, "vr onBufferReceived");
        }

        @Override
        public void onEndOfSpeech() {
            Log.d(TAG, "vr onEndofSpeech");
        }

        @Override
        public void onError(int error) {
            Log.d(TAG, "vr error " + error);
        }

        @Override
        public void onResults(Bundle results) {
            String text = new String();
            Log.d(TAG, "vr onResults " + results + ", requestCode=" + requestCode);
            ArrayList<String> strlist = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Each alternative is appended to text only for the log. The check after the loop
            // replaces text with the first alternative, so the results ["A", "B"] leave text as
            // "A". An empty list leaves text empty, which matches no separator and no phone
            // length, so no field changes.
            for (int k = 0; k < strlist.size(); k++) {
                Log.d(TAG, "vr result " + strlist.get(k));
                text += strlist.get(k);
            }
            if (strlist.size() > 0) {
                text = strlist.get(0);
            }
            Log.d(TAG, "vr result " + text);
            // The first recognition result is used; the loop above only logs the alternatives. For
            // REQUEST_FROM_TO_VOICE_REG the text is split on "去", for example "中環去旺角去沙田" gives
            // from 中環, to1 旺角, to2 沙田. "許" is tried only when no "去" is found.
            if (requestCode == BaseActivity.REQUEST_FROM_TO_VOICE_REG) {
                int idx = text.indexOf("去");
                if (idx != -1) {
                    String from = text.substring(0, idx);
                    fromAddr.setText(from);
                    String dest = text.substring(idx + 1, text.length());
                    int idx1 = dest.indexOf("去");
                    if (idx1 == -1) {
                        toAddr1.setText(dest);
                    } else {
                        toAddr1.setText(dest.substring(0, idx1));
                        toAddr2.setText(dest.substring(idx1 + 1, dest.length()));
                    }
                } else {
                    idx = text.indexOf("許");
                    if (idx != -1) {
                        String from = text.substring(0, idx);
                        fromAddr.setText(from);
                        String dest = text.substring(idx + 1, text.length());
                        int idx1 = dest.indexOf("許");
                        if (idx1 == -1) {
                            toAddr1.setText(dest);
                        } else {
                            toAddr1.setText(dest.substring(0, idx1));
                            toAddr2.setText(dest.substring(idx1 + 1, dest.length()));
                        }
                    }
                }

            } else if (requestCode == BaseActivity.REQUEST_CAR_AREA_TUNNEL_VOICE_REG) {
                // Area and tunnel are split at the first "過". For "紅的過東隧", the area "紅的" sets the
                // town label with a red background. The destination "東隧" matches index 1 of the
                // seven names, so selectedTunnelOption becomes 1 and the tunnel button shows that
                // name. An area word outside the listed ones leaves the car area button as it was.
                int idx = text.indexOf("過");
                if (idx != -1) {
                    String area = text.substring(0, idx);
                    String dest = text.substring(idx + 1, text.length());
                    if (area.equals("紅的")) {
                        carArea.setText(R.string.car_area_town);
                        carArea.setBackground(getResources().getDrawable(R.drawable.red_round_button));
                    } else if (area.equals("綠的")) {
                        carArea.setText(R.string.car_area_nt);
                        carArea.setBackground(getResources().getDrawable(R.drawable.taxigreen_round_button));
                    } else if (area.equals("藍的") || area.equals("男的") || area.equals("籃的")) {
                        carArea.setText(R.string.car_area_lantau);
                        carArea.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
                        selectedTunnelOption = 0;
                    }
                    CharSequence[] tunnelOptions = {"紅隧", "東隧", "西隧", "高速", "城隧", "大欖", "大嶼山"};
                    // The loop accepts only names that fit the car area now shown: indexes 0 to 2
                    // need the town label and 3 to 5 need the NT label. Index 6 is outside both
                    // ranges, so after one of the three Lantau words the value stays at the 0 set
                    // above.
                    for (int i = 0; i < 7; i++) {

                        if (i < 3 && TextUtils.equals(carArea.getText().toString(), getText(R.string.car_area_town)) && tunnelOptions[i].equals(dest)) {
                            selectedTunnelOption = i;
                            tunnelOption.setText(tunnelOptions[selectedTunnelOption]);
                            tunnelOption.setBackground(getResources().getDrawable(R.drawable.lightorange_round_button));
                            break;
                        } else if (i > 2 && i < 6 && TextUtils.equals(carArea.getText().toString(), getText(R.string.car_area_nt)) && tunnelOptions[i].equals(dest)) {
                            selectedTunnelOption = i;
                            tunnelOption.setText(tunnelOptions[selectedTunnelOption]);
                            tunnelOption.setBackground(getResources().getDrawable(R.drawable.lightorange_round_button));
                            break;
                        }
                    }
                }
            } else if (requestCode == BaseActivity.REQUEST_TEL_VOICE_REG) {
                // Spaces are removed first, so "1234 5678" becomes "12345678" and is written to
                // the customer number. A result that is not exactly eight characters after this
                // step, such as "123 4567", leaves the field unchanged.
                String tel = text.replace(" ", "");
                if (tel.length() == 8 || tel.matches("^\\d{8}")) {
                    customerNo.setText(tel);
                }
            }
        }

        /**
         * Applies the same parsing to the first partial hypothesis, so fields fill in while the
         * user is still speaking; a later final result can overwrite them. A partial bundle
         * without RESULTS_RECOGNITION changes nothing. The unstable text list is only logged.
         */
        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.d(TAG, "onPartialResults");

            ArrayList<String> unconfirmedList = partialResults.getStringArrayList("android.speech.extra.UNSTABLE_TEXT");
            Log.d(TAG, "vr result " + unconfirmedList);
            String text = new String();
            Log.d(TAG, "vr onResults " + partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) + ", requestCode=" + requestCode);
            if (partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) != null) {
                ArrayList<String> strlist = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                text = strlist.get(0);
                Log.d(TAG, "vr result " + text);
                if (requestCode == BaseActivity.REQUEST_FROM_TO_VOICE_REG) {
                    int idx = text.indexOf("去");
                    if (idx != -1) {
                        String from = text.substring(0, idx);
                        fromAddr.setText(from);
                        String dest = text.substring(idx + 1, text.length());
                        int idx1 = dest.indexOf("去");
                        if (idx1 == -1) {
                            toAddr1.setText(dest);
                        } else {
                            toAddr1.setText(dest.substring(0, idx1));
                            toAddr2.setText(dest.substring(idx1 + 1, dest.length()));
                        }
                    } else {
                        idx = text.indexOf("許");
                        if (idx != -1) {
                            String from = text.substring(0, idx);
                            fromAddr.setText(from);
                            String dest = text.substring(idx + 1, text.length());
                            int idx1 = dest.indexOf("許");
                            if (idx1 == -1) {
                                toAddr1.setText(dest);
                            } else {
                                toAddr1.setText(dest.substring(0, idx1));
                                toAddr2.setText(dest.substring(idx1 + 1, dest.length()));
                            }
                        }
                    }

                } else if (requestCode == BaseActivity.REQUEST_CAR_AREA_TUNNEL_VOICE_REG) {
                    int idx = text.indexOf("過");
                    if (idx != -1) {
                        String area = text.substring(0, idx);
                        String dest = text.substring(idx + 1, text.length());
                        if (area.equals("紅的")) {
                            carArea.setText(R.string.car_area_town);
                            carArea.setBackground(getResources().getDrawable(R.drawable.red_round_button));
                        } else if (area.equals("綠的")) {
                            carArea.setText(R.string.car_area_nt);
                            carArea.setBackground(getResources().getDrawable(R.drawable.taxigreen_round_button));
                        } else if (area.equals("藍的") || area.equals("男的") || area.equals("籃的")) {
                            carArea.setText(R.string.car_area_lantau);
                            carArea.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
                            selectedTunnelOption = 0;
                        }
                        CharSequence[] tunnelOptions = {"紅隧", "東隧", "西隧", "高速", "城隧", "大欖", "大嶼山"};
                        for (int i = 0; i < 7; i++) {

                            if (i < 3 && TextUtils.equals(carArea.getText().toString(), getText(R.string.car_area_town)) && tunnelOptions[i].equals(dest)) {
                                selectedTunnelOption = i;
                                tunnelOption.setText(tunnelOptions[selectedTunnelOption]);
                                tunnelOption.setBackground(getResources().getDrawable(R.drawable.lightorange_round_button));
                                break;
                            } else if (i > 2 && i < 6 && TextUtils.equals(carArea.getText().toString(), getText(R.string.car_area_nt)) && tunnelOptions[i].equals(dest)) {
                                selectedTunnelOption = i;
                                tunnelOption.setText(tunnelOptions[selectedTunnelOption]);
                                tunnelOption.setBackground(getResources().getDrawable(R.drawable.lightorange_round_button));
                                break;
                            }
                        }
                    }
                } else if (requestCode == BaseActivity.REQUEST_TEL_VOICE_REG) {
                    String tel = text.replace(" ", "");
                    if (tel.length() == 8 || tel.matches("^\\d{8}")) {
                        customerNo.setText(tel);
                    }
                }

            }

        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d(TAG, "onEvent " + eventType);
        }

        /**
         * Kept in a final one-element array so the animator listeners can change the flag while
         * the field itself stays final. Every pulse started by this listener instance shares the
         * flag.
         */
        final boolean[] animating = {false};

    }


    /**
     * Attaches a voice listener to the image button with the given id in the inflated view. The id
     * must exist in that layout, or findViewById returns null.
     */
    private void initVrButton(int id, View view, VRButtonListener listener) {
        ImageButton soundBtn = view.findViewById(id);
        soundBtn.setOnClickListener(listener);
    }

    /**
     * Runnable that ends a voice session: it dismisses the dialog passed through setDialog, if
     * there is one, and cancels sr. A dialog set after run has executed is not affected.
     */
    class VRTimer implements Runnable {
        private Dialog dialog;

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void run() {
            if (dialog != null) {
                dialog.dismiss();

            }
            Log.d(TAG, "time out cancel vr");
            sr.cancel();

        }
    }

    /**
     * Click handler for a voice button that does not use sr. It launches the speech recognition
     * activity with startActivityForResult. The answer comes back to this fragment's
     * onActivityResult under the same request code.
     */
    class VRButtonListener implements View.OnClickListener {
        private int textId;
        private int requestCode;
        public Dialog dialog;

        public VRButtonListener(int textId, int requestCode) {
            this.textId = textId;
            this.requestCode = requestCode;
        }

        @Override
        public void onClick(View v) {
            if (BaseActivity.REQUEST_TEL_VOICE_REG == requestCode) {
                Log.d(TAG, "from to voice reg= requestCode" + requestCode);
                // Both branches ask for one result in the zh_HK locale, in free-form mode, with
                // partial results enabled. They differ only in the example prompt: a phone number
                // here, and an origin and destination joined by "去" in the other branch.
                final Intent callbackIntent = new Intent(
                        RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh_HK")
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                                "zh_HK").putExtra(
                                RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
                                "zh_HK")

                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)


                        .putExtra(RecognizerIntent.EXTRA_PROMPT,
                                "例子:1234 5678,\n");
                CreateRequestFragment.this.startActivityForResult(
                        callbackIntent, requestCode);
            } else {
                Log.d(TAG, "from to voice reg= requestCode" + requestCode);
                final Intent callbackIntent = new Intent(
                        RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh_HK")
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                                "zh_HK").putExtra(
                                RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
                                "zh_HK")

                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)


                        .putExtra(RecognizerIntent.EXTRA_PROMPT, "例子:\n" +
                                "中環交易廣場巴士總站 去 九龍灣德福花園\n");
                CreateRequestFragment.this.startActivityForResult(
                        callbackIntent, requestCode);
            }
        }
    }

    /**
     * Reads and clears the arguments, then prepares voice support. rideRequest is assigned only
     * inside the arguments branch, and the other methods read it without a null check, so the
     * fragment relies on having arguments, as newInstance provides.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            token = getArguments().getString(ARG_TOKEN);
            String rideRequestStr = getArguments().getString(ARG_RIDE_REQUEST_JSON, "{}");

            try {
                rideRequest = new JSONObject(rideRequestStr);
                // A non-empty JSON carries an earlier request that is being sent again, and
                // isResent lets getRideRequest add the resend bonus; "{}" stays unmarked.
                // Malformed JSON falls through to the catch block, which starts an empty request
                // and skips clearing the arguments.
                if (!TextUtils.equals("{}", rideRequestStr)) {
                    rideRequest.put("isResent", true);
                }
                // The arguments are cleared once parsed, so the same Bundle does not reseed
                // rideRequest again; a recreated fragment finds no JSON and starts from "{}".
                getArguments().clear();
            } catch (JSONException e) {
                rideRequest = new JSONObject();
                e.printStackTrace();
            }
        }
        updateTimer = new VRTimer();
        // When no recognition service is available a toast is shown and sr stays null. The voice
        // buttons do not use sr because they start the recognizer through an intent.
        if (SpeechRecognizer.isRecognitionAvailable(getContext())) {
            sr = SpeechRecognizer.createSpeechRecognizer(getContext());
        } else {
            Toast.makeText(getActivity(), "未能支援Google 語音輸入，請安裝Google Apps", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs after onCreateView, so the price and tip buttons exist. A positive tipsValue implies
     * normal price: normal_price is set true, and both the normal price button and the tip button
     * are highlighted. For a tipsValue of 10 the tip button reads "+5 貼士($10)". A zero, null or
     * absent value changes nothing, and a value that cannot be read as a long is caught and
     * logged.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (rideRequest.has("tipsValue")) {
            try {
                if (!rideRequest.isNull("tipsValue")) {
                    Long tipsValue = rideRequest.getLong("tipsValue");
                    if (tipsValue.intValue() > 0) {
                        rideRequest.put("normal_price", true);
                        discountButton.setBackgroundResource(R.drawable.black_round_button);
                        discountButton.setTextColor(Color.parseColor("#ffffff"));
                        normalPriceButton.setBackgroundResource(R.drawable.yellow_round_button);
                        normalPriceButton.setTextColor(Color.parseColor("#000000"));
                        addTipsButton.setBackgroundResource(R.drawable.yellow_round_button);
                        addTipsButton.setTextColor(Color.parseColor("#000000"));
                        addTipsButton.setText("+5 貼士($" + tipsValue.toString() + ")");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_request, container, false);
        Log.d(TAG, "view" + (view == null ? null : "not null"));


        // These four buttons are looked up before the try block because initCarAreaButton calls
        // the label setters on them and initTunnelOptionButton attaches their click handlers.
        tunnelOption1Btn = view.findViewById(R.id.tunnel_option_1);
        tunnelOption2Btn = view.findViewById(R.id.tunnel_option_2);
        tunnelOption3Btn = view.findViewById(R.id.tunnel_option_3);
        tunnelOption4Btn = view.findViewById(R.id.tunnel_option_4);


        // Builds a default ad request for the banner view in this layout. loadAd returns without
        // waiting for the ad, so setup continues straight away.
        mAdView = view.findViewById(R.id.adViewCreate);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        // Order matters here: initCarAreaButton sets the car area label before
        // initTunnelOptionButton compares against it to restore a saved tunnel. All the inits
        // share this one try block, so an exception in one skips every init after it, and the view
        // is still returned.
        try {
            initCarTypeButton(view);
            initCarAreaButton(view);

            initTunnelOptionButton(view);
            initCreateRideForGroupButton(view);
            initCreateRideForPublicButton(view);
            initFromAddress(view);
            initToAddress(view);
            initCallCustomerNo(view);
            initOptionButton(view);
            initPaymentOptionButton(view);
            initPriceButton(view);

            // Each listener stores a string id and a request code. The request code decides the
            // prompt and the branch of onActivityResult that fills the form.
            fromToVRButtonListener = new VRButtonListener(R.string.from_to_example, BaseActivity.REQUEST_FROM_TO_VOICE_REG);
            telVRButtonListener = new VRButtonListener(R.string.tel_example, BaseActivity.REQUEST_TEL_VOICE_REG);

            initVrButton(R.id.from_to_vr, view, fromToVRButtonListener);
            initVrButton(R.id.tel_vr, view, telVRButtonListener);

            initAddTipsButton(view);

            initResetAllButton(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * The price choice is three-state in normal_price: true means normal price, false means
     * discount, and JSON null or an absent key means neither. At setup the stored value highlights
     * the matching button; an absent key leaves both buttons as they were inflated.
     */
    private void initPriceButton(View view) {
        Log.d("initPriceButton", rideRequest.toString());
        discountButton = view.findViewById(R.id.discount_price_button);
        normalPriceButton = view.findViewById(R.id.normal_price_button);
        if (rideRequest.has("normal_price")) {
            try {
                if (rideRequest.getBoolean("normal_price")) {
                    normalPriceButton.setBackgroundResource(R.drawable.yellow_round_button);
                    normalPriceButton.setTextColor(Color.parseColor("#000000"));
                } else {
                    discountButton.setBackgroundResource(R.drawable.yellow_round_button);
                    discountButton.setTextColor(Color.parseColor("#000000"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        discountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Discount is selected only when the key exists and is null or true. In that
                    // case it stores false, sets tipsValue to 0 and moves the highlight.
                    // Otherwise, including when the key is absent, it writes JSON null and clears
                    // the discount highlight, so a second tap turns discount off.
                    if (rideRequest.has("normal_price") && (rideRequest.isNull("normal_price") || rideRequest.getBoolean("normal_price"))) {
                        rideRequest.put("normal_price", false);
                        rideRequest.put("tipsValue", 0);
                        discountButton.setBackgroundResource(R.drawable.yellow_round_button);
                        discountButton.setTextColor(Color.parseColor("#000000"));
                        normalPriceButton.setBackgroundResource(R.drawable.black_round_button);
                        normalPriceButton.setTextColor(Color.parseColor("#ffffff"));
                    } else {
                        rideRequest.put("normal_price", JSONObject.NULL);
                        discountButton.setBackgroundResource(R.drawable.black_round_button);
                        discountButton.setTextColor(Color.parseColor("#ffffff"));
                    }
                    // Runs after either branch, so any tap on a price button drops the tip back to
                    // 0 and restores the plain tip button, even when the tip had turned normal
                    // price on.
                    resetAddTips();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        normalPriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Mirrors the discount toggle. Normal price is selected when the key exists
                    // and is null or false, and true is written under both normal_price and
                    // normalPrice; otherwise both become JSON null. resetAll later removes
                    // normalPrice but only sets normal_price to null.
                    if (rideRequest.has("normal_price") && (rideRequest.isNull("normal_price") || !rideRequest.getBoolean("normal_price"))) {
                        rideRequest.put("normal_price", true);
                        rideRequest.put("normalPrice", true);
                        discountButton.setBackgroundResource(R.drawable.black_round_button);
                        discountButton.setTextColor(Color.parseColor("#ffffff"));
                        normalPriceButton.setBackgroundResource(R.drawable.yellow_round_button);
                        normalPriceButton.setTextColor(Color.parseColor("#000000"));
                    } else {
                        rideRequest.put("normal_price", JSONObject.NULL);
                        rideRequest.put("normalPrice", JSONObject.NULL);
                        normalPriceButton.setBackgroundResource(R.drawable.black_round_button);
                        normalPriceButton.setTextColor(Color.parseColor("#ffffff"));
                    }
                    resetAddTips();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Opens the activity's option screen with a snapshot of the current form. The empty group list
     * makes getRideRequest write call_type P and skip_public N. The call also writes the view
     * values and the token into the shared rideRequest, and the local variable is that same
     * object, so the string passed on holds the full request.
     */
    private void initOptionButton(View view) {
        optionBtn = view.findViewById(R.id.option_btn);
        optionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Integer> grps = new ArrayList<Integer>();
                try {
                    JSONObject rideRequest = getRideRequest(grps);
                    ((HomeActivity) getActivity()).showCreateRequestOption(null, rideRequest.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the same snapshot as the option button, but to the payment option screen. Both screens
     * receive the JSON as a string, not as the object.
     */
    private void initPaymentOptionButton(View view) {
        paymentOptionBtn = view.findViewById(R.id.payment_option_btn);
        paymentOptionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Integer> grps = new ArrayList<Integer>();
                try {
                    JSONObject rideRequest = getRideRequest(grps);
                    ((HomeActivity) getActivity()).showCreatePaymentRequestOption(null, rideRequest.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initResetAllButton(View view) {
        Button resetAllBtn = view.findViewById(R.id.reset_all_btn);
        resetAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAll();
            }
        });
    }

    /**
     * Returns the form to its blank state. The view resets put the placeholder labels back, then
     * the option keys are removed from rideRequest. resetCarType writes people as 4, and
     * resetAddTips writes tipsValue as 0, which is removed again further down. Keys such as
     * pickup_address and tunnel stay in the JSON; getRideRequest overwrites them from the views,
     * except carArea, which it replaces only when a known area label is shown.
     */
    private void resetAll() {
        resetFromAddr();
        resetTOAddr();
        resetCarAreaButton();
        resetUserMobile();
        resetTunnelOption();
        resetCarType();
        resetAddTips();
        try {
            // After a reset neither price is selected. getRideRequest later removes the JSON null,
            // so the field is left out of the request.
            rideRequest.put("normal_price", JSONObject.NULL);
        } catch (Exception e) {

        }
        discountButton.setBackgroundResource(R.drawable.black_round_button);
        discountButton.setTextColor(Color.parseColor("#ffffff"));
        normalPriceButton.setBackgroundResource(R.drawable.black_round_button);
        normalPriceButton.setTextColor(Color.parseColor("#ffffff"));

        // These keys are set by the option screens or by the tip button. Removing them lets
        // getRideRequest put its defaults back: tipsValue 0, and false for hasPet and accessible.
        if (rideRequest.has("resvTmr")) {
            rideRequest.remove("resvTmr");
        }
        if (rideRequest.has("resvToday")) {
            rideRequest.remove("resvToday");
        }
        if (rideRequest.has("normalPrice")) {
            rideRequest.remove("normalPrice");
        }
        if (rideRequest.has("tipsValue")) {
            rideRequest.remove("tipsValue");
        }
        if (rideRequest.has("hasPet")) {
            rideRequest.remove("hasPet");
        }
        if (rideRequest.has("accessible")) {
            rideRequest.remove("accessible");
        }

    }


    /**
     * Pickup address field. A saved pickup_address, even an empty one, is copied onto the button.
     * Tapping opens a text dialog that is prefilled with the current address unless the button
     * still shows the placeholder "起\n\n點".
     */
    private void initFromAddress(View view) {
        fromAddr = view.findViewById(R.id.from_addr);
        if (rideRequest.has("pickup_address")) {
            try {
                String oldFromAddr = rideRequest.getString("pickup_address");
                fromAddr.setText(oldFromAddr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        fromAddr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("起點");
                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                try {
                    if (!TextUtils.equals(CreateRequestFragment.this.fromAddr.getText(), "起\n\n點")) {
                        input.setText(CreateRequestFragment.this.fromAddr.getText());
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                builder.setView(input);
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty input puts the placeholder back and stores an empty
                        // pickup_address. Any other input is shown on the button and stored as
                        // typed. Cancel leaves both unchanged.
                        if (TextUtils.isEmpty(input.getText().toString())) {
                            CreateRequestFragment.this.fromAddr.setText("起\n\n點");
                            try {
                                rideRequest.put("pickup_address", "");
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            CreateRequestFragment.this.fromAddr.setText(input.getText().toString());
                            try {
                                rideRequest.put("pickup_address", input.getText().toString());
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }

                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });
    }

    /**
     * Same pattern as the pickup field, applied to two destinations keyed drop_address and
     * drop_address2, with the placeholders "終點1" and "終點2". Unlike the pickup field, an empty
     * saved value does not replace the button text.
     */
    private void initToAddress(View view) {
        toAddr1 = view.findViewById(R.id.to_addr1);
        if (rideRequest.has("drop_address")) {
            try {
                String oldToAddr1 = rideRequest.getString("drop_address");
                if (oldToAddr1.length() > 0) {
                    toAddr1.setText(oldToAddr1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        toAddr1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("終點1");
                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                try {
                    if (!TextUtils.equals(CreateRequestFragment.this.toAddr1.getText(), "終點1")) {
                        input.setText(CreateRequestFragment.this.toAddr1.getText());
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                builder.setView(input);
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (TextUtils.isEmpty(input.getText().toString())) {
                            CreateRequestFragment.this.toAddr1.setText("終點1");
                            try {
                                rideRequest.put("drop_address", "");
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            CreateRequestFragment.this.toAddr1.setText(input.getText().toString());
                            try {
                                rideRequest.put("drop_address", input.getText().toString());
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });
        // getRideRequest sends drop_address2 as "" whenever the button still shows "終點2", so only
        // a second stop that was typed or spoken is sent.
        toAddr2 = view.findViewById(R.id.to_addr2);
        if (rideRequest.has("drop_address2")) {
            try {
                String oldToAddr2 = rideRequest.getString("drop_address2");
                if (oldToAddr2.length() > 0) {
                    toAddr2.setText(oldToAddr2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        toAddr2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("終點2");
                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                try {
                    if (!TextUtils.equals(CreateRequestFragment.this.toAddr2.getText(), "終點2")) {
                        input.setText(CreateRequestFragment.this.toAddr2.getText());
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                builder.setView(input);
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (TextUtils.isEmpty(input.getText().toString())) {
                            CreateRequestFragment.this.toAddr2.setText("終點2");
                            try {
                                rideRequest.put("drop_address2", "");
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            CreateRequestFragment.this.toAddr2.setText(input.getText().toString());
                            try {
                                rideRequest.put("drop_address2", input.getText().toString());
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "from to voice reg= resultCode" + resultCode);
        if (Activity.RESULT_OK == resultCode) {
            // Only REQUEST_FROM_TO_VOICE_REG and REQUEST_TEL_VOICE_REG arrive here from the voice
            // buttons. Results are ignored unless the recognizer reports RESULT_OK.
            if (requestCode == BaseActivity.REQUEST_FROM_TO_VOICE_REG) {
                // The recognizer returns its hypotheses in EXTRA_RESULTS, and with
                // EXTRA_MAX_RESULTS set to 1 the first entry is the one used. An empty list
                // changes nothing.
                ArrayList<String> strlist = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (strlist.size() > 0) {
                    Log.d(TAG, "from to voice reg=" + strlist.get(0));
                    String text = strlist.get(0);

                    Log.d(TAG, "vr onResults " + strlist.get(0) + ", requestCode=" + requestCode);
                    Log.d(TAG, "vr result " + text);
                    if (requestCode == BaseActivity.REQUEST_FROM_TO_VOICE_REG) {
                        int idx = text.indexOf("去");
                        if (idx != -1) {
                            String from = text.substring(0, idx);
                            fromAddr.setText(from);
                            String dest = text.substring(idx + 1, text.length());
                            int idx1 = dest.indexOf("去");
                            if (idx1 == -1) {
                                toAddr1.setText(dest);
                            } else {
                                toAddr1.setText(dest.substring(0, idx1));
                                toAddr2.setText(dest.substring(idx1 + 1, dest.length()));
                            }
                        } else {
                            idx = text.indexOf("許");
                            if (idx != -1) {
                                String from = text.substring(0, idx);
                                fromAddr.setText(from);
                                String dest = text.substring(idx + 1, text.length());
                                int idx1 = dest.indexOf("許");
                                if (idx1 == -1) {
                                    toAddr1.setText(dest);
                                } else {
                                    toAddr1.setText(dest.substring(0, idx1));
                                    toAddr2.setText(dest.substring(idx1 + 1, dest.length()));
                                }
                            }
                        }

                    } else if (requestCode == BaseActivity.REQUEST_CAR_AREA_TUNNEL_VOICE_REG) {
                        int idx = text.indexOf("過");
                        if (idx != -1) {
                            String area = text.substring(0, idx);
                            String dest = text.substring(idx + 1, text.length());
                            if (area.equals("紅的")) {
                                carArea.setText(R.string.car_area_town);
                                carArea.setBackground(getResources().getDrawable(R.drawable.red_round_button));
                            } else if (area.equals("綠的")) {
                                carArea.setText(R.string.car_area_nt);
                                carArea.setBackground(getResources().getDrawable(R.drawable.taxigreen_round_button));
                            } else if (area.equals("藍的") || area.equals("男的") || area.equals("籃的")) {
                                carArea.setText(R.string.car_area_lantau);
                                carArea.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
                                selectedTunnelOption = 0;
                            }
                            CharSequence[] tunnelOptions = {"紅隧", "東隧", "西隧", "高速", "城隧", "大欖", "大嶼山"};
                            for (int i = 0; i < 7; i++) {

                                if (i < 3 && TextUtils.equals(carArea.getText().toString(), getText(R.string.car_area_town)) && tunnelOptions[i].equals(dest)) {
                                    selectedTunnelOption = i;
                                    tunnelOption.setText(tunnelOptions[selectedTunnelOption]);
                                    tunnelOption.setBackground(getResources().getDrawable(R.drawable.lightorange_round_button));
                                    break;
                                } else if (i > 2 && i < 6 && TextUtils.equals(carArea.getText().toString(), getText(R.string.car_area_nt)) && tunnelOptions[i].equals(dest)) {
                                    selectedTunnelOption = i;
                                    tunnelOption.setText(tunnelOptions[selectedTunnelOption]);
                                    tunnelOption.setBackground(getResources().getDrawable(R.drawable.lightorange_round_button));
                                    break;
                                }
                            }
                        }
                    } else if (requestCode == BaseActivity.REQUEST_TEL_VOICE_REG) {
                        Log.d(TAG, "from to voice reg tel=" + strlist.get(0));
                        String tel = text.replace(" ", "");
                        if (tel.length() == 8 || tel.matches("^\\d{8}")) {
                            customerNo.setText(tel);
                        }
                    }
                }
            } else if (requestCode == BaseActivity.REQUEST_TEL_VOICE_REG) {
                // Phone results have their spaces removed and must then be eight characters long.
                // "1234 5678" fills the field with "12345678"; anything else leaves the customer
                // number unchanged.
                ArrayList<String> strlist = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (strlist.size() > 0) {
                    Log.d(TAG, "car tunnel voice reg=" + strlist.get(0));
                    String tel = strlist.get(0).replace(" ", "");
                    if (tel.length() == 8 || tel.matches("^\\d{8}")) {
                        customerNo.setText(tel);
                    }
                }
            }

        }
    }

    /**
     * Returns the size of the default display in pixels as Display.getSize reports it: the width
     * here and the height below. Both need an activity that has a window.
     */
    public static int getScreenWidth(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    public static int getScreenHeight(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }


    /**
     * Working copy of the six preferred group slots while the group-setting dialogs are open, with
     * -1 marking an empty slot. The values are copied from SessionManager when editing starts and
     * are written back only by savePrefGroup.
     */
    private int tempGroup1 = -1;
    private int tempGroup2 = -1;
    private int tempGroup3 = -1;
    private int tempGroup4 = -1;
    private int tempGroup5 = -1;
    private int tempGroup6 = -1;

    /**
     * Empties all six slots. It is called for the reset row, after saving and on cancel, so an
     * abandoned edit does not carry into the next one.
     */
    private void clearTempGroupItem() {
        tempGroup1 = -1;
        tempGroup2 = -1;
        tempGroup3 = -1;
        tempGroup4 = -1;
        tempGroup5 = -1;
        tempGroup6 = -1;
    }

    /**
     * Writes all six working slots, including any -1 values, to the session. The group menu later
     * treats an id of 0 or below as an unset slot.
     */
    private void savePrefGroup() {
        SessionManager sessionManager = new SessionManager(getActivity());
        sessionManager.storePrefGroups(tempGroup1, tempGroup2, tempGroup3, tempGroup4, tempGroup5, tempGroup6);
    }


    /**
     * Lets the user pick a group for one slot. Groups already held in any working slot are left
     * out, so one group cannot fill two slots, and the dialog index points into this filtered
     * list, not the full one. After a pick the slot list is shown again. With no groups at all an
     * error alert appears instead, and if every group is already placed the dialog opens with no
     * items.
     */
    private void selectDriverGroup(final int slot) {
        List<DriverGroups.DriverGroup> all = ((HomeActivity) getActivity()).getDriverGroups();
        if (all.size() > 0) {
            final List<DriverGroups.DriverGroup> visibleGrps = new ArrayList<DriverGroups.DriverGroup>();
            for (int i = 0; i < all.size(); i++) {
                if (!(all.get(i).id == tempGroup1 || all.get(i).id == tempGroup2 || all.get(i).id == tempGroup3 || all.get(i).id == tempGroup4 ||
                        all.get(i).id == tempGroup5 || all.get(i).id == tempGroup6)) {
                    visibleGrps.add(all.get(i));
                }
            }

            String[] grpNames = new String[visibleGrps.size()];
            for (int i = 0; i < visibleGrps.size(); i++) {
                grpNames[i] = visibleGrps.get(i).name;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setTitle(getResources().getString(R.string.group_first));
            builder.setItems(grpNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (slot == 1) {
                        tempGroup1 = visibleGrps.get(i).id;
                        showResetList();
                    } else if (slot == 2) {
                        tempGroup2 = visibleGrps.get(i).id;
                        showResetList();
                    } else if (slot == 3) {
                        tempGroup3 = visibleGrps.get(i).id;
                        showResetList();
                    } else if (slot == 4) {
                        tempGroup4 = visibleGrps.get(i).id;
                        showResetList();
                    } else if (slot == 5) {
                        tempGroup5 = visibleGrps.get(i).id;
                        showResetList();
                    } else if (slot == 6) {
                        tempGroup6 = visibleGrps.get(i).id;
                        showResetList();
                    }
                }
            });
            builder.show();

        } else {
            BaseActivity.displayAlert(getActivity(), R.string.group_first_error, R.string.group_first_error_msg).show();
        }
    }

    /**
     * Shows the six working slots by name, using "(未設定)" for a slot whose id matches no known
     * group, followed by the reset, save and cancel rows. For example, with slot 1 holding id 11
     * named A and the rest at -1, the first row reads "第一群組-A" and the other five show "(未設定)".
     */
    private void showResetList() {
        String grp1 = "(未設定)";
        String grp2 = "(未設定)";
        String grp3 = "(未設定)";
        String grp4 = "(未設定)";
        String grp5 = "(未設定)";
        String grp6 = "(未設定)";

        List<DriverGroups.DriverGroup> all = ((HomeActivity) getActivity()).getDriverGroups();
        for (DriverGroups.DriverGroup item : all) {
            if (item.id == tempGroup1) {
                grp1 = item.name;
            }
            if (item.id == tempGroup2) {
                grp2 = item.name;
            }
            if (item.id == tempGroup3) {
                grp3 = item.name;
            }
            if (item.id == tempGroup4) {
                grp4 = item.name;
            }
            if (item.id == tempGroup5) {
                grp5 = item.name;
            }
            if (item.id == tempGroup6) {
                grp6 = item.name;
            }
        }
        String[] grpArray = {"第一群組-" + grp1, "第二群組-" + grp2,
                "第三群組-" + grp3, "第四群組-" + grp4, "第五群組-" + grp5, "第六群組-" + grp6, "重設群組",
                "儲存", "取消"};

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("設定群組");

        alert.setItems(grpArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rows 0 to 5 pick a group for slots 1 to 6 and then return to this list. Row 6
                // empties every slot and redraws the list, row 7 saves and then empties the
                // working copy, and row 8 discards the edit.
                switch (which) {
                    case 0:
                        showGpSelectionList();
                        selectDriverGroup(1);
                        break;
                    case 1:
                        showGpSelectionList();
                        selectDriverGroup(2);

                        break;
                    case 2:
                        showGpSelectionList();
                        selectDriverGroup(3);

                        break;
                    case 3:
                        showGpSelectionList();
                        selectDriverGroup(4);

                        break;
                    case 4:
                        showGpSelectionList();
                        selectDriverGroup(5);

                        break;
                    case 5:
                        showGpSelectionList();
                        selectDriverGroup(6);

                        break;
                    case 6:
                        clearTempGroupItem();
                        showResetList();
                        break;
                    case 7:
                        savePrefGroup();
                        clearTempGroupItem();
                        break;
                    case 8:
                        clearTempGroupItem();
                        break;
                }
            }
        });
        alert.show();

    }

    private void showGpSelectionList() {
    }

    /**
     * Sends to exactly one group chosen from the full list, without using the preferred slots.
     * With no groups the method shows nothing.
     */
    private void createRequestBySingleGroup() {
        final List<DriverGroups.DriverGroup> all = ((HomeActivity) getActivity()).getDriverGroups();
        if (all.size() > 0) {
            String grpNames[] = new String[all.size()];
            for (int i = 0; i < all.size(); i++) {
                grpNames[i] = all.get(i).name;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setTitle(getResources().getString(R.string.group_first));
            builder.setItems(grpNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    List<Integer> groups = new ArrayList<Integer>();
                    // The chosen group is sent alone, so call_type becomes G and no preferred slot
                    // is read.
                    groups.add(all.get(i).id);
                    createRideRequest(groups);
                }
            });
            builder.show();
        }
    }

    /**
     * Two-item dialog for rideNoPublicSea, where the first item stores true and the second stores
     * false. The title shows the value stored when the dialog opened. getRideRequest turns a true
     * flag into skip_public Y, but only for group requests.
     */
    private void settingRideForPublicSea() {
        SharePreferencesManager mgr = new SharePreferencesManager(getActivity());
        boolean ride_no_public_sea = mgr.getBoolean("rideNoPublicSea");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] item = new String[]{"不入公海", "入公海"};
        builder.setTitle("公海設定:" + "(" + (!ride_no_public_sea ? "入公海" : "不入公海") + ")");
        builder.setItems(item, new DialogInterface.OnClickListener() {

            final SharePreferencesManager preferencesManager = new SharePreferencesManager(getActivity());
            boolean ride_no_public_sea = preferencesManager.getBoolean("rideNoPublicSea");

            @Override
            public void onClick(DialogInterface dialog, int pos) {
                if (pos == 0) {
                    preferencesManager.setBoolean("rideNoPublicSea", true);
                } else {
                    preferencesManager.setBoolean("rideNoPublicSea", false);
                }
            }
        });

        builder.create().show();
    }

    /**
     * Sets rideResentTips, the bonus score added to resent requests. Items 0 to 4 store 0, 5, 10,
     * 15 or 20, item 5 opens a number prompt, and item 6 stores nothing. A missing stored value
     * shows as 0 in the title. createRideRequest resets the value to 0 after each request it
     * queues.
     */
    private void settingResentTips() {
        SharePreferencesManager mgr = new SharePreferencesManager(getActivity());
        Long tipsValue = mgr.getLong("rideResentTips");
        if (tipsValue == null) {
            tipsValue = 0L;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] item = new String[]{"0", "5", "10", "15", "20", "自定附加分數", "取消"};
        builder.setTitle("設定重出訂單附加分數 :" + "(" + tipsValue + ")");
        builder.setItems(item, new DialogInterface.OnClickListener() {

            final SharePreferencesManager preferencesManager = new SharePreferencesManager(getActivity());
            boolean ride_no_public_sea = preferencesManager.getBoolean("rideNoPublicSea");

            @Override
            public void onClick(DialogInterface dialog, int pos) {
                if (pos == 0) {
                    preferencesManager.setLong("rideResentTips", 0L);
                } else if (pos == 1) {
                    preferencesManager.setLong("rideResentTips", 5L);
                } else if (pos == 2) {
                    preferencesManager.setLong("rideResentTips", 10L);
                } else if (pos == 3) {
                    preferencesManager.setLong("rideResentTips", 15L);
                } else if (pos == 4) {
                    preferencesManager.setLong("rideResentTips", 20L);
                } else if (pos == 5) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("自定附加分數");
                    final EditText ExtraValueInput = new EditText(getActivity());
                    ExtraValueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // The input type is number, but the raw input type is phone, which brings up
                    // the phone keypad.
                    ExtraValueInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
                    LinearLayout ll = new LinearLayout(getActivity());
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.addView(ExtraValueInput);
                    builder.setView(ll);

                    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!TextUtils.isEmpty(ExtraValueInput.getText().toString())) {
                                // Input that is not a plain long, for example a value with symbols
                                // typed on the phone keypad, leaves the bonus unchanged.
                                try {
                                    preferencesManager.setLong("rideResentTips", Long.parseLong(ExtraValueInput.getText().toString()));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.create().show();
                }
            }
        });

        builder.create().show();
    }

    /**
     * Group send menu. Slot names come from the SessionManager ids matched against the activity's
     * group list. The last two settings rows show their stored values, and the row index decides
     * the action.
     */
    private void initCreateRideForGroupButton(View view) {
        Button createRideForGroupBtn = view.findViewById(R.id.create_ride_for_group_btn);
        createRideForGroupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                final List<DriverGroups.DriverGroup> all = ((HomeActivity) getActivity()).getDriverGroups();


                final SessionManager sessionManager = new SessionManager(getActivity());

                String grpName1 = "(未設定)";
                String grpName2 = "(未設定)";
                String grpName3 = "(未設定)";
                String grpName4 = "(未設定)";
                String grpName5 = "(未設定)";
                String grpName6 = "(未設定)";

                // A slot whose stored id matches no current group keeps "(未設定)". The ids are read
                // from the session on each click, not from the working copy.
                for (DriverGroups.DriverGroup grp : all) {
                    if (grp.id == sessionManager.getPrefGroupId1()) {
                        grpName1 = grp.name;
                    }
                    if (grp.id == sessionManager.getPrefGroupId2()) {
                        grpName2 = grp.name;
                    }
                    if (grp.id == sessionManager.getPrefGroupId3()) {
                        grpName3 = grp.name;
                    }
                    if (grp.id == sessionManager.getPrefGroupId4()) {
                        grpName4 = grp.name;
                    }
                    if (grp.id == sessionManager.getPrefGroupId5()) {
                        grpName5 = grp.name;
                    }
                    if (grp.id == sessionManager.getPrefGroupId6()) {
                        grpName6 = grp.name;
                    }
                }
                SharePreferencesManager mgr = new SharePreferencesManager(getActivity());
                // The public flag and resend bonus are read on every click, so the rows show the
                // current stored values; a missing bonus shows as 0.
                boolean ride_no_public_sea = mgr.getBoolean("rideNoPublicSea");
                Long tipsValue = mgr.getLong("rideResentTips");
                if (tipsValue == null) {
                    tipsValue = 0L;
                }

                // Rows 0 to 5 stand for the six slots, and the row index plus one is the first
                // slot that is sent.
                String grpArray[] = {
                        "第一群組-" + grpName1,
                        "第二群組-" + grpName2,
                        "第三群組-" + grpName3,
                        "第四群組-" + grpName4,
                        "第五群組-" + grpName5,
                        "第六群組-" + grpName6,
                        "單出群組",
                        "- 設定群組 -",
                        "- 公海設定 - " + "(" + (ride_no_public_sea ? "不入公海" : "入公海") + ")",
                        "- 設定重出訂單附加分數 - " + "(" + tipsValue + ")",
                        "取消"};

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                alert
                        .setTitle(getResources().getString(R.string.group_first));

                alert.setItems(grpArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Picking slot k sends to slot k and to every later slot with an id above
                        // 0, skipping empty slots in between. For example, with slots 1, 3 and 5
                        // set to 11, 27 and 40 and the others at -1, the first row sends [11, 27,
                        // 40] and the third row sends [27, 40]. The second row shows the "請設定第二群組"
                        // alert because slot 2 is empty.
                        switch (which) {
                            case 0:
                                if (sessionManager.getPrefGroupId1() > 0) {

                                    List<Integer> groups = new ArrayList<Integer>();
                                    groups.add(sessionManager.getPrefGroupId1());
                                    if (sessionManager.getPrefGroupId2() > 0) {
                                        groups.add(sessionManager.getPrefGroupId2());
                                    }
                                    if (sessionManager.getPrefGroupId3() > 0) {
                                        groups.add(sessionManager.getPrefGroupId3());
                                    }
                                    if (sessionManager.getPrefGroupId4() > 0) {
                                        groups.add(sessionManager.getPrefGroupId4());
                                    }
                                    if (sessionManager.getPrefGroupId5() > 0) {
                                        groups.add(sessionManager.getPrefGroupId5());
                                    }
                                    if (sessionManager.getPrefGroupId6() > 0) {
                                        groups.add(sessionManager.getPrefGroupId6());
                                    }
                                    createRideRequest(groups);

                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BaseActivity.displayAlert(getActivity(), "錯誤", "請設定第一群組").show();
                                        }
                                    });
                                }

                                break;
                            case 1:
                                if (sessionManager.getPrefGroupId2() > 0) {

                                    List<Integer> groups = new ArrayList<Integer>();
                                    if (sessionManager.getPrefGroupId2() > 0) {
                                        groups.add(sessionManager.getPrefGroupId2());
                                    }
                                    if (sessionManager.getPrefGroupId3() > 0) {
                                        groups.add(sessionManager.getPrefGroupId3());
                                    }
                                    if (sessionManager.getPrefGroupId4() > 0) {
                                        groups.add(sessionManager.getPrefGroupId4());
                                    }
                                    if (sessionManager.getPrefGroupId5() > 0) {
                                        groups.add(sessionManager.getPrefGroupId5());
                                    }
                                    if (sessionManager.getPrefGroupId6() > 0) {
                                        groups.add(sessionManager.getPrefGroupId6());
                                    }
                                    createRideRequest(groups);
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BaseActivity.displayAlert(getActivity(), "錯誤", "請設定第二群組").show();
                                        }
                                    });
                                }

                                break;
                            case 2:

                                if (sessionManager.getPrefGroupId3() > 0) {

                                    List<Integer> groups = new ArrayList<Integer>();
                                    if (sessionManager.getPrefGroupId3() > 0) {
                                        groups.add(sessionManager.getPrefGroupId3());
                                    }
                                    if (sessionManager.getPrefGroupId4() > 0) {
                                        groups.add(sessionManager.getPrefGroupId4());
                                    }
                                    if (sessionManager.getPrefGroupId5() > 0) {
                                        groups.add(sessionManager.getPrefGroupId5());
                                    }
                                    if (sessionManager.getPrefGroupId6() > 0) {
                                        groups.add(sessionManager.getPrefGroupId6());
                                    }
                                    createRideRequest(groups);
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BaseActivity.displayAlert(getActivity(), "錯誤", "請設定第三群組").show();
                                        }
                                    });
                                }

                                break;
                            case 3:
                                if (sessionManager.getPrefGroupId4() > 0) {

                                    List<Integer> groups = new ArrayList<Integer>();
                                    if (sessionManager.getPrefGroupId4() > 0) {
                                        groups.add(sessionManager.getPrefGroupId4());
                                    }
                                    if (sessionManager.getPrefGroupId5() > 0) {
                                        groups.add(sessionManager.getPrefGroupId5());
                                    }
                                    if (sessionManager.getPrefGroupId6() > 0) {
                                        groups.add(sessionManager.getPrefGroupId6());
                                    }
                                    createRideRequest(groups);
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BaseActivity.displayAlert(getActivity(), "錯誤", "請設定第四群組").show();
                                        }
                                    });
                                }

                                break;
                            case 4:
                                if (sessionManager.getPrefGroupId5() > 0) {

                                    List<Integer> groups = new ArrayList<Integer>();
                                    if (sessionManager.getPrefGroupId5() > 0) {
                                        groups.add(sessionManager.getPrefGroupId5());
                                    }
                                    if (sessionManager.getPrefGroupId6() > 0) {
                                        groups.add(sessionManager.getPrefGroupId6());
                                    }
                                    createRideRequest(groups);
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BaseActivity.displayAlert(getActivity(), "錯誤", "請設定第五群組").show();
                                        }
                                    });
                                }

                                break;
                            case 5:
                                if (sessionManager.getPrefGroupId6() > 0) {

                                    List<Integer> groups = new ArrayList<Integer>();
                                    if (sessionManager.getPrefGroupId6() > 0) {
                                        groups.add(sessionManager.getPrefGroupId6());
                                    }
                                    createRideRequest(groups);
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BaseActivity.displayAlert(getActivity(), "錯誤", "請設定第六群組").show();
                                        }
                                    });
                                }

                                break;
                            // Row 6 picks one group for this request only, and row 7 loads the
                            // saved slots into the working copy and opens the editor. Rows 8 and 9
                            // open the public and resend settings, and row 10 does nothing.
                            case 6:
                                createRequestBySingleGroup();
                                break;
                            case 7:
                                tempGroup1 = sessionManager.getPrefGroupId1();
                                tempGroup2 = sessionManager.getPrefGroupId2();
                                tempGroup3 = sessionManager.getPrefGroupId3();
                                tempGroup4 = sessionManager.getPrefGroupId4();
                                tempGroup5 = sessionManager.getPrefGroupId5();
                                tempGroup6 = sessionManager.getPrefGroupId6();
                                showResetList();
                                break;
                            case 8:
                                settingRideForPublicSea();
                                break;
                            case 9:
                                settingResentTips();
                                break;
                        }

                    }
                });
                alert.show();

            }
        });
    }

    /**
     * An empty group list makes the request public, so call_type is P and skip_public is N.
     */
    private void initCreateRideForPublicButton(View view) {
        createRideForPublicButton = view.findViewById(R.id.create_ride_for_public_btn);
        createRideForPublicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Integer> grps = new ArrayList<Integer>();
                createRideRequest(grps);
            }
        });
    }

    /**
     * Validation runs first, and valid() may also fill the customer number from the saved default.
     * The public button is disabled before sending and enabled again once the reply or failure is
     * in. The saved resend bonus is reset to 0 right after the call is queued, without waiting for
     * the response.
     */
    private void createRideRequest(final List<Integer> groups) {
        // valid() returns the string resource id of the first missing field, or 0. A non-zero id
        // only shows an alert, and nothing is sent.
        int errorId = valid();
        if (errorId != 0) {
            BaseActivity.displayAlert(getActivity(), R.string.input_error, errorId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
        } else {
            try {
                // Disabled before the request is built so a second tap cannot post again while
                // this call is in flight. The completion paths below turn it back on while the
                // activity is attached. When the group menu starts the send, this public button is
                // disabled as well.
                createRideForPublicButton.setEnabled(false);
                final JSONObject request = getRideRequest(groups);

                // log a copy without the session token
                JSONObject loggedRequest = new JSONObject(request.toString());
                loggedRequest.remove("token");
                Log.d(TAG, "createRideRequest request=" + loggedRequest);
                // The request is serialized once here, so the keys that onResponse later adds to
                // request do not change what was sent.
                RequestBody body = RequestBody.create(BaseActivity.JSON, request.toString());
                Request.Builder requestBuilder = new Request.Builder();
                HomeActivity mainActivity = (HomeActivity) getActivity();
                Request httpReq = requestBuilder.url(HomeActivity.getUrl("createRideRequest")).post(body).build();

                // OkHttp runs these callbacks off the main thread, so view changes are posted with
                // runOnUiThread. getActivity is checked both before and inside the posted
                // runnables because the fragment can be detached while the call is pending.
                HttpUtils.getClient().newCall(httpReq).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "register result fail", e);
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) return;
                                createRideForPublicButton.setEnabled(true);
                                BaseActivity.displayAlert(getActivity(), R.string.network_error, R.string.try_again_later).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read in full as a string first. A body that is not JSON, or
                        // that lacks success, goes to the JSONException branch.
                        String resString = response.body().string();
                        Log.d(TAG, "register result=" + resString);
                        if (getActivity() == null) return;
                        try {
                            JSONObject json = new JSONObject(resString);
                            Boolean status = json.getBoolean("success");
                            // On success, the server's ride_id and a local request_time in
                            // yyyy-MM-dd HH:mm:ss format are added to the same request object.
                            // That object is then saved through CallCarRequestDAO on this
                            // background thread, and the DAO is invalidated. Only after that does
                            // the UI thread refresh the history count, clear the form and show the
                            // request list.
                            if (status == true) {
                                int rideId = json.getInt("ride_id");
                                request.put("ride_id", rideId);
                                // The time uses the device's default time zone. It is stored only
                                // locally, because the request sent to the server already went out
                                // with an empty request_time.
                                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String now = format.format(new Date());
                                request.put("request_time", now);
                                CallCarRequestDAO dao = CallCarRequestDAO.getInstance();
                                List<CallCarRequests.CallCarRequest> requests = new ArrayList<>();
                                requests.add(CallCarRequests.CallCarRequest.fromJson(request, -1, ((HomeActivity) getActivity()).driverId, ((HomeActivity) getActivity()).getDriverGroupIdSet()));
                                dao.create(requests, DBHelper.getInstance(getActivity().getApplicationContext()).getWritableDatabase(), getActivity().getApplicationContext());
                                dao.invalidate();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null) return;
                                        createRideForPublicButton.setEnabled(true);
                                        ((HomeActivity) getActivity()).updateHistoryCount();
                                        resetAll();
                                        ((HomeActivity) getActivity()).listRequest(null);
                                    }
                                });
                            } else {
                                // A rejected request reports the server's errorCode through
                                // BaseActivity.displayError and enables the button again. The form
                                // keeps its contents, so the user can correct it and send again.
                                int errorCode = json.getInt("errorCode");
                                BaseActivity.displayError(getActivity(), errorCode, R.string.create_request_error);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        createRideForPublicButton.setEnabled(true);
                                    }
                                });
                            }
                            Log.d(TAG, "create RideRequest result=" + resString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) return;
                                    createRideForPublicButton.setEnabled(true);
                                    BaseActivity.displayAlert(getActivity(), R.string.network_error, R.string.try_again_later).show();
                                }
                            });
                        }
                    }

                });
                // The resend bonus is used once: it is cleared as soon as the call is queued,
                // whatever the server later answers, so the next request starts at 0 unless the
                // bonus is set again.
                SharePreferencesManager sharePreferencesManager = new SharePreferencesManager(getActivity());
                sharePreferencesManager.setLong("rideResentTips", 0L);
            } catch (JSONException e) {
                Log.e(TAG, "fail to create Ride Request", e);
            }
        }
    }

    /**
     * Completes rideRequest from the views and preferences and returns that same object rather
     * than a copy, so every caller changes the form state. Values read from views overwrite
     * earlier keys. Keys that are set only when absent, such as people, no_of_stop, tipsValue,
     * hasPet, accessible and payment, keep whatever the option screens or earlier calls stored.
     */
    private JSONObject getRideRequest(List<Integer> groups) throws JSONException {

        SharePreferencesManager sharePreferencesManager = new SharePreferencesManager(getActivity());
        Boolean rideNoPublicSea = false;
        try {
            rideNoPublicSea = sharePreferencesManager.getBoolean("rideNoPublicSea");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // skip_public is Y only when the stored preference is true and at least one group is
        // given; a public request with an empty list gets N.
        if (rideNoPublicSea && groups != null && groups.size() > 0) {
            rideRequest.put("skip_public", "Y");
        } else {
            rideRequest.put("skip_public", "N");
        }
        //如有重出订单flag并设定了值
        Long resentTips = sharePreferencesManager.getLong("rideResentTips");
        if (resentTips == null) {
            resentTips = 0L;
        }
        // The bonus is added only to a resent request, only when the stored rideResentTips is
        // positive, and only when the score left after paying it stays above 0. With a score of 30
        // and a bonus of 10, 30 - 10 = 20 > 0, so driverBonusScore becomes 10. With a score of 10
        // and a bonus of 10 the result is 0 and nothing is added. Once added, the key stays in
        // rideRequest for later calls.
        if (rideRequest.has("isResent") && rideRequest.getBoolean("isResent") && resentTips > 0 && ScoreUtil.getInstance().getScore() - resentTips.intValue() > 0) {
            rideRequest.put("driverBonusScore", resentTips);
        }
        rideRequest.put("action", "add");
        rideRequest.put("user_mobile", customerNo.getText().toString());
        rideRequest.put("pickup_address", fromAddr.getText().toString());
        rideRequest.put("drop_address", toAddr1.getText().toString());
        if (!TextUtils.equals(toAddr2.getText().toString(), "終點2")) {
            rideRequest.put("drop_address2", toAddr2.getText().toString());
        } else {
            rideRequest.put("drop_address2", "");
        }
        rideRequest.put("pickup_location", "12,14");
        rideRequest.put("drop_location", "13,12");
        rideRequest.put("status", "PENDING");
        if (!rideRequest.has("people")) {
            rideRequest.put("people", 4);
        }
        // Group ids are sent in the order given, which for the group menu is slot order.
        JSONArray grpArray = new JSONArray();
        for (int i = 0; i < groups.size(); i++) {
            grpArray.put(groups.get(i));
        }
        rideRequest.put("fDriverGroup", grpArray);
        rideRequest.put("request_driver_mobile", ((HomeActivity) getActivity()).mobile);
        Set<Integer> grpSet = new HashSet<Integer>();
        for (Integer i : groups) {
            grpSet.add(i);
        }
        // The loop stops at the first match, so at most one name is collected: that of the first
        // group in the activity's list whose id is in the set. For groups [27, 11] and a list
        // ordered 11 then 27, driver_group_name is the name of group 11. With no groups, any
        // earlier driver_group_name stays in the JSON.
        List<String> groupNames = new ArrayList<String>();
        if (groups.size() > 0) {
            for (DriverGroups.DriverGroup grp : ((HomeActivity) getActivity()).getDriverGroups()) {
                if (grpSet.contains(grp.id)) {
                    groupNames.add(grp.name);
                    rideRequest.put("driver_group_name", grp.name);
                    break;
                }
            }
        }
        if (groupNames.size() > 0) {
            rideRequest.put("driver_group_name", TextUtils.join(",", groupNames));
        }
        // "NT", "TOWN", "LANTAU"
        String carAreaText = carArea.getText().toString();
        Log.d(TAG, "carArea=[" + carAreaText + "]");

        // Turns the shown label back into an area code. When the button shows none of the three
        // area labels, carArea is not written and any previous value stays.
        if (carAreaText.equals(getResources().getString(R.string.car_area_nt))) {
            rideRequest.put("carArea", "NT");
        } else if (carAreaText.equals(getResources().getString(R.string.car_area_town))) {
            rideRequest.put("carArea", "TOWN");
        } else if (carAreaText.equals(getResources().getString(R.string.car_area_lantau))) {
            rideRequest.put("carArea", "LANTAU");
        }
        // valid() turns -1 into 0 before a send. The option buttons call this method without
        // valid(), so their snapshot can carry -1.
        rideRequest.put("tunnel", selectedTunnelOption);
        if (!rideRequest.has("no_of_stop")) {
            rideRequest.put("no_of_stop", 1);
        }

        if (!rideRequest.has("normal_price")) {
            rideRequest.put("normal_price", JSONObject.NULL);
        }

        // call_type is G for any non-empty group list and P for an empty one.
        if (groups.size() > 0) {
            rideRequest.put("call_type", "G");
        } else {
            rideRequest.put("call_type", "P");
        }
        if (!rideRequest.has("tipsValue")) {
            rideRequest.put("tipsValue", 0);
        }
        if (!rideRequest.has("hasPet")) {
            rideRequest.put("hasPet", false);
        }
        if (!rideRequest.has("accessible")) {
            rideRequest.put("accessible", false);
        }

        if (!rideRequest.has("payment")) {
            rideRequest.put("payment", 0);
        }

        // remark, request_time and expiry_time are blanked on every build. The token from the
        // arguments is added here, and createRideRequest removes it only from the logged copy.
        rideRequest.put("remark", "");
        rideRequest.put("token", token);
        rideRequest.put("request_time", "");
        rideRequest.put("expiry_time", "");
        // A normal_price that is still JSON null, including the one put above, is removed, so the
        // request leaves out the key when neither price is selected. The same applies to the
        // snapshot passed to the option screens.
        if (rideRequest.has("normal_price") && rideRequest.isNull("normal_price")) {
            rideRequest.remove("normal_price");
        }
        return rideRequest;
    }

    /**
     * Checks fields in a fixed order and returns the string resource id of the first problem, or 0
     * when the request can be sent. The order is customer number, pickup, first destination, then
     * car area. A field still showing its placeholder label counts as missing.
     */
    private int valid() {
        String customerNoText = customerNo.getText().toString();
        //若没输入 进行查询
        if (StringUtil.isEmpty(customerNoText)) {
            SharePreferencesManager sharePreferencesManager = new SharePreferencesManager(getActivity());

            // An empty customer number is filled from the saved defaultCustomerNumber and written
            // back to the view, so validation can change the form.
            customerNoText = sharePreferencesManager.getString("defaultCustomerNumber");
            customerNo.setText(customerNoText);
        }
        if (StringUtil.isEmpty(customerNoText)) {
            return R.string.missing_customer_no;
        }

        String fromAddrText = fromAddr.getText().toString();
        if (StringUtil.isEmpty(fromAddrText) || fromAddrText.equals(getResources().getString(R.string.from_addr_lbl))) {
            return R.string.missing_from_addr;
        }

        String toAddr1Text = toAddr1.getText().toString();
        if (StringUtil.isEmpty(toAddr1Text) || toAddr1Text.equals(getResources().getString(R.string.to_addr1_lbl))) {
            return R.string.missing_to_addr;
        }

        String carAreaText = carArea.getText().toString();
        if (StringUtil.isEmpty(carAreaText) || carAreaText.equals(getResources().getString(R.string.car_area_all_lbl))) {
            return R.string.missing_car_area;
        }
        // An unset tunnel becomes 0, the same value that the car area button and the "無所謂" choice
        // in the town and NT dialogs give.
        if (selectedTunnelOption == -1) {
            selectedTunnelOption = 0;
        }
        if (selectedTunnelOption == -1) {
            return R.string.missing_tunnel;
        }
        return 0;
    }

    /**
     * Customer number row; a saved user_mobile is restored first. The call button builds a list
     * made of the default number, two input actions and recent calls, then sets customerNo from
     * the row chosen.
     */
    private void initCallCustomerNo(View view) {
        ImageView callBtn = view.findViewById(R.id.call_customer_btn);
        customerNo = view.findViewById(R.id.customer_no);
        if (rideRequest.has("user_mobile")) {
            try {
                String oldcustomerNo = rideRequest.getString("user_mobile");
                customerNo.setText(oldcustomerNo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> numbers = new ArrayList<>();
                List<String> displayItem = new ArrayList<>();

                final SharePreferencesManager preferencesManager = new SharePreferencesManager(getActivity());
                String defaultCustomerNumber = preferencesManager.getString("defaultCustomerNumber");


                // Both lists are built so that a row index means the same entry in each.
                // displayItem is [default "(預設)", "手動輸入電話", "輸入預設電話", call entries...]. numbers
                // has the default's first token inserted at index 2, giving [action, action,
                // default, call entries...]. Rows 0 to 2 are handled by index, and rows 3 and up
                // read numArray, where both lists hold the same call entry. The call log is
                // queried once for each list.
                numbers.addAll(getIncomingCalllist());
                displayItem.addAll(getIncomingCalllist());
                displayItem.add(0, defaultCustomerNumber + "(預設)");
                try {
                    if (!TextUtils.isEmpty(defaultCustomerNumber)) {

                        String [] temp =defaultCustomerNumber.split(" ", 2);
                        numbers.add(2, temp[0]);
                    } else {
                        // keep the indexes in step with displayItem
                        numbers.add(2, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String displayArray[] = displayItem.toArray(new String[displayItem.size()]);
                final String numArray[] = numbers.toArray(new String[numbers.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder
                        .setTitle(getResources().getString(R.string.customer));
                builder.setItems(displayArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Row 0 reloads the default from preferences, and row 1 sets a number for
                        // this request only. Row 2 sets the number and also saves it as the new
                        // default. Empty input in either prompt changes nothing.
                        if (i == 0) {
                            customerNo.setText(preferencesManager.getString("defaultCustomerNumber"));
                        } else if (i == 1) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("手動輸入電話");
                            final EditText phoneInput = new EditText(getActivity());
                            phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                            phoneInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
                            LinearLayout ll = new LinearLayout(getActivity());
                            ll.setOrientation(LinearLayout.VERTICAL);
                            ll.addView(phoneInput);
                            builder.setView(ll);

                            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!TextUtils.isEmpty(phoneInput.getText().toString())) {
                                        customerNo.setText(phoneInput.getText().toString());
                                    }
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            builder.create().show();

                        } else if (i == 2) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("輸入預設客戶電話");
                            final EditText phoneInput = new EditText(getActivity());
                            phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                            phoneInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
                            LinearLayout ll = new LinearLayout(getActivity());
                            ll.setOrientation(LinearLayout.VERTICAL);
                            ll.addView(phoneInput);
                            builder.setView(ll);

                            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!TextUtils.isEmpty(phoneInput.getText().toString())) {
                                        customerNo.setText(phoneInput.getText().toString());
                                        preferencesManager.setString("defaultCustomerNumber", phoneInput.getText().toString());
                                    }
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            builder.create().show();

                        } else {

                            // Call entries look like "12345678 (name) - 打入", and splitting at the
                            // first space keeps "12345678". Whitespace is removed from the numbers
                            // when the list is built, so the first token is the whole number.
                            String [] temp =numArray[i].split(" ", 2);
                            if(temp.length>0){
                                customerNo.setText(temp[0]);
                            }
                        }

                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Builds the rows for the customer picker from the system call log, newest first. Two action
     * rows come first, then one row for each distinct number once its whitespace is removed.
     * Incoming and missed calls are labelled "打入" and outgoing calls "打出"; other call types and
     * empty numbers are skipped. The list stops at 40 rows, which leaves room for at most 38
     * numbers.
     */
    private List<String> getIncomingCalllist() {
        Log.d(TAG, "start to getIncomingCalllist");
        List<String> callList = new ArrayList<String>();
        callList.add("手動輸入電話");
        callList.add("輸入預設電話");

        Cursor c = null;

        try {
            final String[] projection = new String[]{
                    CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
                    CallLog.Calls.DATE, CallLog.Calls.DURATION};

            c = getActivity().managedQuery(CallLog.Calls.CONTENT_URI, projection, null, null,
                    CallLog.Calls.DATE + " DESC");
            int numberColumn = c.getColumnIndex(CallLog.Calls.NUMBER);
            int typeColumn = c.getColumnIndex(CallLog.Calls.TYPE);
            int dateColumn = c.getColumnIndex(CallLog.Calls.DATE);
            int durationColumn = c.getColumnIndex(CallLog.Calls.DURATION);
            int nameColumn = c.getColumnIndex(CallLog.Calls.CACHED_NAME);
            // Holds the numbers already listed, after whitespace removal, so only the most recent
            // call for each number is shown. "1234 5678" and "12345678" count as one number.
            final Set<String> addedNo = new HashSet<String>();
            while (c.moveToNext()) {
                String number = c.getString(numberColumn);
                number = number.replaceAll("\\s+", "");

                final String type = c.getString(typeColumn);
                String callDate = c.getString(dateColumn);
                String cachedName = c.getString(nameColumn);
                Date date = new Date(Long.valueOf(callDate));
                String duration = c.getString(durationColumn);
                // The type column is parsed as an int to compare with the CallLog constants. The
                // date and duration are read, but only the number and cached name are shown.
                switch (Integer.parseInt(type)) {
                    case CallLog.Calls.INCOMING_TYPE:
                        Log.d(TAG, "callhistory incoming no:" + number);
                        if (!addedNo.contains(number) && !number.isEmpty()) {
                            addedNo.add(number);
                            callList.add(number + (cachedName == null ? "" : " (" + cachedName + ")") + " - 打入");
                        }
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        Log.d(TAG, "callhistory missed no:" + number);
                        if (!addedNo.contains(number) && !number.isEmpty()) {
                            addedNo.add(number);
                            callList.add(number + (cachedName == null ? "" : " (" + cachedName + ")") + " - 打入");
                        }
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        Log.d(TAG, "callhistory outgoing no:" + number);
                        if (!addedNo.contains(number) && !number.isEmpty()) {
                            addedNo.add(number);
                            callList.add(number + (cachedName == null ? "" : " (" + cachedName + ")") + " - 打出");
                        }
                        break;
                }
                // Checked after every row, including skipped ones, so the scan ends as soon as the
                // 40th row is added.
                if (callList.size() >= 40) {
                    break;
                }
            }

        } finally {
            if (Integer.parseInt(Build.VERSION.SDK) < 14) {
                c.close();
            }
        }
        Log.d(TAG, "finish to getIncomingCalllist" + callList);
        return callList;
    }

    /**
     * Relabels the four tunnel buttons for the town area, with the last button as the
     * no-preference choice. The NT setter below uses the same four-button layout and also makes
     * the third and fourth buttons visible.
     */
    public void setRedTunnelOptionLabel() {
        tunnelOption1Btn.setText("紅隧");
        tunnelOption2Btn.setText("東隧");
        tunnelOption3Btn.setText("西隧");
        tunnelOption4Btn.setText("無所謂");
        tunnelOption3Btn.setVisibility(View.VISIBLE);
        tunnelOption4Btn.setVisibility(View.VISIBLE);
    }

    public void setGreenTunnelOptionLabel() {
        tunnelOption1Btn.setText("高速");
        tunnelOption2Btn.setText("城隧");
        tunnelOption3Btn.setText("大欖");
        tunnelOption4Btn.setText("無所謂");
        tunnelOption3Btn.setVisibility(View.VISIBLE);
        tunnelOption4Btn.setVisibility(View.VISIBLE);
    }

    /**
     * Lantau has one named route plus no preference, so the third and fourth buttons are hidden;
     * the town and NT setters make them visible again.
     */
    public void setBlueTunnelOptionLabel() {
        tunnelOption1Btn.setText("大嶼山");
        tunnelOption2Btn.setText("無所謂");
        tunnelOption3Btn.setVisibility(View.GONE);
        tunnelOption4Btn.setVisibility(View.GONE);
    }

    /**
     * Highlights button 1, 2, 3 or 4 and colours the others blue. Any other value, such as the 0
     * used on an area change, leaves all four blue. Only colours change here; the callers set
     * selectedTunnelOption.
     */
    public void setTunnelOptions(int option) {
        if (option == 1) {
            tunnelOption1Btn.setBackground(getResources().getDrawable(R.drawable.lightorange_round_button));
            tunnelOption2Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
            tunnelOption3Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
            tunnelOption4Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
        } else if (option == 2) {
            tunnelOption1Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
            tunnelOption2Btn.setBackground(getResources().getDrawable(R.drawable.lightorange_round_button));
            tunnelOption3Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
            tunnelOption4Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
        } else if (option == 3) {
            tunnelOption1Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
            tunnelOption2Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
            tunnelOption3Btn.setBackground(getResources().getDrawable(R.drawable.lightorange_round_button));
            tunnelOption4Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
        } else if (option == 4) {
            tunnelOption1Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
            tunnelOption2Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
            tunnelOption3Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
            tunnelOption4Btn.setBackground(getResources().getDrawable(R.drawable.lightorange_round_button));
        } else {
            tunnelOption1Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
            tunnelOption2Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
            tunnelOption3Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
            tunnelOption4Btn.setBackground(getResources().getDrawable(R.drawable.blue_round_button));
        }

    }

    private void initTunnelOptionButton(View view) {

        // Each tunnel button stores its own position, 1 to 4, whatever label the current area
        // gives it, so 4 means the last button for both town and NT.
        tunnelOption1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTunnelOption = 1;
                setTunnelOptions(selectedTunnelOption);
            }
        });
        tunnelOption2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTunnelOption = 2;
                setTunnelOptions(selectedTunnelOption);
            }
        });
        tunnelOption3Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTunnelOption = 3;
                setTunnelOptions(selectedTunnelOption);
            }
        });
        tunnelOption4Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTunnelOption = 4;
                setTunnelOptions(selectedTunnelOption);
            }
        });

        tunnelOption = view.findViewById(R.id.tunnel_option);
        CharSequence[] tunnelOptions = {"紅隧", "東隧", "西隧", "高速", "城隧", "大欖", "大嶼山"};

        // Restores a saved positive tunnel by highlighting the button at that position. The car
        // area label must already be set, since only a town, NT or Lantau label leads to the
        // highlight. A value of 0, a negative value or an unknown label leaves the buttons plain.
        if (rideRequest.has("tunnel")) {
            try {
                selectedTunnelOption = rideRequest.getInt("tunnel");
                if (selectedTunnelOption != 0 && selectedTunnelOption > 0) {
                    if (TextUtils.equals(carArea.getText().toString(), getText(R.string.car_area_town))) {
                        tunnelOptions = new CharSequence[]{"紅隧", "東隧", "西隧"};
                        setTunnelOptions(selectedTunnelOption);
                    } else if (TextUtils.equals(carArea.getText().toString(), getText(R.string.car_area_nt))) {
                        tunnelOptions = new CharSequence[]{"高速", "城隧", "大欖"};
                        setTunnelOptions(selectedTunnelOption);
                    } else if (TextUtils.equals(carArea.getText().toString(), getText(R.string.car_area_lantau))) {
                        tunnelOptions = new CharSequence[]{"大嶼山"};
                        setTunnelOptions(selectedTunnelOption);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The separate tunnel button offers route names for the current area. Town and NT choices
        // map through {1, 2, 3, 0}, so for town, picking "西隧" stores 3 and "無所謂" stores 0. The
        // chosen label is then shown on the button.
        tunnelOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.tunnel_option_lbl));

                if (TextUtils.equals(carArea.getText().toString(), getText(R.string.car_area_town))) {
                    CharSequence[] townTunnelOptionLabel = {"紅隧", "東隧", "西隧", "無所謂"};
                    final int[] tunnel = {1, 2, 3, 0};
                    builder.setItems(townTunnelOptionLabel, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedTunnelOption = tunnel[which];

                            tunnelOption.setText(townTunnelOptionLabel[which]);
                            tunnelOption.setBackground(getResources().getDrawable(R.drawable.lightorange_round_button));
                        }
                    });
                } else if (TextUtils.equals(carArea.getText().toString(), getText(R.string.car_area_nt))) {
                    CharSequence[] ntTunnelOptionLabel = {"高速", "城隧", "大欖", "無所謂"};
                    final int[] tunnel = {1, 2, 3, 0};
                    builder.setItems(ntTunnelOptionLabel, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedTunnelOption = tunnel[which];

                            tunnelOption.setText(ntTunnelOptionLabel[which]);
                            tunnelOption.setBackground(getResources().getDrawable(R.drawable.lightorange_round_button));
                        }
                    });
                } else if (TextUtils.equals(carArea.getText().toString(), getText(R.string.car_area_lantau))) {

                    CharSequence[] lantauTunnelOptionLabel = {"大嶼山", "無所謂"};
                    final int[] tunnel = {1, 2, 3, 0};
                    builder.setItems(lantauTunnelOptionLabel, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedTunnelOption = tunnel[which];

                            tunnelOption.setText(lantauTunnelOptionLabel[which]);
                            tunnelOption.setBackground(getResources().getDrawable(R.drawable.lightorange_round_button));
                        }
                    });
                } else {
                    // Without a known area label the dialog shows a single hint row, and clicking
                    // it does nothing.
                    CharSequence[] item = {"請先選擇的士類型"};
                    builder.setItems(item, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
                builder.show();
            }
        });
    }


    /**
     * Goes back to unset (-1) with the placeholder label; valid() turns -1 into 0 on the next
     * send.
     */
    private void resetTunnelOption() {
        selectedTunnelOption = -1;
        tunnelOption.setText(R.string.tunnel_option_lbl);
        tunnelOption.setBackground(getResources().getDrawable(R.drawable.black_round_button));
    }

    /**
     * Goes back to a four-seat request. people is written as 4 rather than removed, so the car
     * type button and the value sent agree.
     */
    private void resetCarType() {
        try {
            rideRequest.put("people", 4);
        } catch (Exception e) {

        }

        carTypeButton.setBackgroundResource(R.drawable.black_round_button);
        carTypeButton.setText(R.string.four_people_car);
    }

    /**
     * Sets the tip in the JSON to 0 and shows the plain label. normal_price and the price buttons
     * are left to the caller.
     */
    private void resetAddTips() {
        try {
            rideRequest.put("tipsValue", 0);
        } catch (Exception e) {

        }

        addTipsButton.setText("+5 貼士");
        addTipsButton.setBackgroundResource(R.drawable.black_round_button);
        addTipsButton.setTextColor(Color.parseColor("#ffffff"));
    }

    /**
     * Each tap raises the tip by 5, so from 0 the label reads $5 and then $10. A saved tipsValue
     * is shown at setup, and a JSON null shows $0.
     */
    private void initAddTipsButton(View view) {
        addTipsButton = view.findViewById(R.id.add_tips_btn);
        if (rideRequest.has("tipsValue")) {
            try {
                if (!rideRequest.isNull("tipsValue")) {
                    Long tipsValue = rideRequest.getLong("tipsValue");
                    addTipsButton.setText("+5 貼士($" + tipsValue.toString() + ")");
                } else {
                    addTipsButton.setText("+5 貼士($" + 0 + ")");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        addTipsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from 0 when tipsValue is absent or not a number, because getLong throws
                // and the catch block keeps the default.
                Long tipsValue = 0L;
                try {
                    tipsValue = rideRequest.getLong("tipsValue");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                tipsValue += 5;
                addTipsButton.setText("+5 貼士($" + tipsValue.toString() + ")");
                try {
                    rideRequest.put("tipsValue", tipsValue);
                    // A tip forces normal price: normal_price becomes true and the highlight moves
                    // to the normal price and tip buttons. A later tap on a price button clears
                    // the tip again through resetAddTips.
                    rideRequest.put("normal_price", true);
                } catch (Exception e) {

                }
                discountButton.setBackgroundResource(R.drawable.black_round_button);
                discountButton.setTextColor(Color.parseColor("#ffffff"));
                normalPriceButton.setBackgroundResource(R.drawable.yellow_round_button);
                normalPriceButton.setTextColor(Color.parseColor("#000000"));
                addTipsButton.setBackgroundResource(R.drawable.yellow_round_button);
                addTipsButton.setTextColor(Color.parseColor("#000000"));
            }
        });
    }

    /**
     * Car type toggles people between 4 and 5 seats. At setup a value of 5 shows the five-seat
     * label in red, and any other value shows the four-seat label. On a tap, 4 becomes 5, any
     * other value becomes 4, and an absent key becomes 5, since the label shown for an absent key
     * is four seats.
     */
    private void initCarTypeButton(View view) {
        carTypeButton = view.findViewById(R.id.car_type_btn);
        if (rideRequest.has("people")) {
            try {
                int peopleOption = (int) rideRequest.getLong("people");
                if (peopleOption == 5) {
                    carTypeButton.setBackgroundResource(R.drawable.red_round_button);
                    carTypeButton.setText(R.string.five_people_car);
                } else {
                    carTypeButton.setBackgroundResource(R.drawable.black_round_button);
                    carTypeButton.setText(R.string.four_people_car);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            carTypeButton.setBackgroundResource(R.drawable.black_round_button);
            carTypeButton.setText(R.string.four_people_car);
        }
        carTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rideRequest.has("people")) {
                    try {
                        int peopleOption = (int) rideRequest.getLong("people");
                        if (peopleOption == 4) {
                            rideRequest.put("people", 5);
                            carTypeButton.setBackgroundResource(R.drawable.red_round_button);
                            carTypeButton.setText(R.string.five_people_car);
                        } else {
                            rideRequest.put("people", 4);
                            carTypeButton.setBackgroundResource(R.drawable.black_round_button);
                            carTypeButton.setText(R.string.four_people_car);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {
                    try {
                        rideRequest.put("people", 5);
                        carTypeButton.setBackgroundResource(R.drawable.red_round_button);
                        carTypeButton.setText(R.string.five_people_car);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The initial area comes from two sources in turn: first the loginCarArea preference, where
     * ALL is shown as NT, then a carArea in the request, which wins. Each known code also relabels
     * the tunnel buttons. An unknown code only sets the green background and keeps the label.
     */
    private void initCarAreaButton(View view) {
        carArea = view.findViewById(R.id.car_area_btn);

        SharePreferencesManager sharePreferencesManager = new SharePreferencesManager(getActivity());
        String loginCarArea = sharePreferencesManager.getString("loginCarArea");
        if (loginCarArea != null || !TextUtils.isEmpty(loginCarArea)) {
            int background = 0;
            if ("NT".equals(loginCarArea) || "ALL".equals(loginCarArea)) {
                carArea.setText(R.string.car_area_nt);
                setGreenTunnelOptionLabel();
                background = R.drawable.taxigreen_round_button;
            } else if ("TOWN".equals(loginCarArea)) {
                carArea.setText(R.string.car_area_town);
                setRedTunnelOptionLabel();
                background = R.drawable.red_round_button;

            } else if ("LANTAU".equals(loginCarArea)) {
                carArea.setText(R.string.car_area_lantau);
                setBlueTunnelOptionLabel();
                background = R.drawable.blue_round_button;
            } else {
                background = R.drawable.green_round_button;
            }
            carArea.setBackground(this.getResources().getDrawable(background));
        }

        if (rideRequest.has("carArea")) {
            try {
                String oldcarArea = rideRequest.getString("carArea");

                int background = 0;
                if (oldcarArea.equals("NT")) {
                    carArea.setText(R.string.car_area_nt);
                    setGreenTunnelOptionLabel();
                    background = R.drawable.taxigreen_round_button;
                } else if (oldcarArea.equals("TOWN")) {
                    carArea.setText(R.string.car_area_town);
                    setRedTunnelOptionLabel();
                    background = R.drawable.red_round_button;
                } else if (oldcarArea.equals("LANTAU")) {
                    carArea.setText(R.string.car_area_lantau);
                    setBlueTunnelOptionLabel();
                    background = R.drawable.blue_round_button;
                } else {
                    background = R.drawable.green_round_button;
                }
                carArea.setBackground(this.getResources().getDrawable(background));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        // Each tap cycles the area: placeholder to town, town to NT, NT to Lantau, and Lantau back
        // to town. Every known step relabels the tunnel buttons and clears their highlight. A
        // label matching none of the four keeps its text and turns green.
        carArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldCarArea = carArea.getText().toString();
                int newBackground = R.drawable.green_round_button;
                if (oldCarArea.equals(getResources().getString(R.string.car_area_all_lbl))) {
                    carArea.setText(R.string.car_area_town);
                    newBackground = R.drawable.red_round_button;
                    setRedTunnelOptionLabel();
                    setTunnelOptions(0);
                } else if (oldCarArea.equals(getResources().getString(R.string.car_area_nt))) {
                    carArea.setText(R.string.car_area_lantau);
                    newBackground = R.drawable.blue_round_button;
                    setBlueTunnelOptionLabel();
                    setTunnelOptions(0);
                } else if (oldCarArea.equals(getResources().getString(R.string.car_area_town))) {
                    carArea.setText(R.string.car_area_nt);
                    newBackground = R.drawable.taxigreen_round_button;
                    setGreenTunnelOptionLabel();
                    setTunnelOptions(0);
                } else if (oldCarArea.equals(getResources().getString(R.string.car_area_lantau))) {
                    carArea.setText(R.string.car_area_town);
                    newBackground = R.drawable.red_round_button;
                    setRedTunnelOptionLabel();
                    setTunnelOptions(0);
                }
                // The tunnel reset runs after every branch, so a tunnel chosen for the old area
                // does not carry over; selectedTunnelOption becomes 0.
                tunnelOption.setText(R.string.tunnel_option_lbl);
                tunnelOption.setBackground(getResources().getDrawable(R.drawable.black_round_button));
                selectedTunnelOption = 0;
                carArea.setBackground(getResources().getDrawable(newBackground));
            }
        });
    }

    private void resetFromAddr() {
        fromAddr.setText(R.string.from_addr_lbl);
    }

    private void resetTOAddr() {
        toAddr1.setText(R.string.to_addr1_lbl);
        toAddr2.setText(R.string.to_addr2_lbl);
    }

    /**
     * Shows the area placeholder, which valid() rejects. The tunnel button labels stay as the last
     * area set them.
     */
    private void resetCarAreaButton() {
        carArea.setText(R.string.car_area_all_lbl);
        carArea.setBackground(getResources().getDrawable(R.drawable.green_round_button));
    }

    private void resetUserMobile() {
        customerNo.setText("");
    }




    @Override
    public RecyclerView.Adapter getAdapter() {
        return null;
    }

    @Override
    public String getToken() {
        return null;
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host context must implement OnFragmentInteractionListener; any other context throws a
     * RuntimeException, so attaching to a different activity fails straight away.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
    public void postAction(String api, int position, DriverGroups.DriverGroup group) {

    }

}
