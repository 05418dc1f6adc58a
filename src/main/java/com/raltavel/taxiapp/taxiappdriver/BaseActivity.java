/*
 * Base activity that holds the server error codes, the activity request codes and the server
 * addresses, plus helpers for alert dialogs, error popups, hiding the keyboard, alert sounds,
 * phone calls and a web page popup. The main path for server failures is displayError, which maps
 * an error code to a message on the UI thread. For session errors it logs out through
 * HomeActivity. The alert and builder fields are shared between showPopUpAdvertisement and its
 * WebView callbacks, which read alert after the method assigns it.
 */
package com.raltavel.taxiapp.taxiappdriver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.thebrownarrow.permissionhelper.ActivityManagePermission;

import okhttp3.MediaType;

public class BaseActivity extends ActivityManagePermission {

    /**
     * Reassigned on each showPopUpAdvertisement call, so it only ever holds the builder of the
     * latest popup.
     */
    public AlertDialog.Builder builder;
    private AudioTrack at;

    /**
     * displayError has no case for this code, so it falls through to the generic network error
     * message.
     */
    public static final int ALREADY_JOINED_GROUP = 14;


    /**
     * Codes returned by the server and decoded by displayError; codes without a case there, such
     * as MOBILE_NOT_FOUND (5) or NOT_CONNECTED (10), show the network error message.
     */
    public static final int DB_ERROR=1, CALL_ERROR=3, LOGIN_ERROR=4, MOBILE_NOT_FOUND=5, ALREADY_APPLIED_GROUP=12
            ,MOBILE_SUSPENDED = 6,GROUP_ALREAY_EXIST = 11, GROUP_NOT_EXIST = 13, MOBILE_ALREADY_REGISTERED = 2,MOBILE_NOT_APPROVED = 7,
    REQUEST_ID_NOT_FOUND = 9,ACCEPT_REQUEST_FAIL = 8, NOT_CONNECTED = 10,COMPLETE_REQUEST_FAIL=15,
    REQUEST_ALREADY_CANCELLED = 16, REQUEST_ALREADY_ACCEPTED = 17, LOCK_REQUEST_FAIL=18, LOGIN_BY_OTHER_DEVICE=19, ADMIN_GROUP_NOT_ALLOW_TO_DELETE = 23,
    MAX_GROUP_EXCEED=22,ALREADY_HAVE_GROUP = 21,ALREADY_IN_GROUP_WITHOUT_PAID=29;

    public static final int ALREADY_HAVE_20_GROUP=28;
    public static final String DOMAIN_URL="driver-api.example";
    /**
     * getUrl and getWebUrl append the api name right after the trailing slash, so getUrl("login")
     * yields this base followed by login with no separator added.
     */
    private static final String baseURL = "https://" + DOMAIN_URL + ":8090/api/";
    private static final String webURL = "https://" + DOMAIN_URL + ":8090/web/";
    /**
     * Websocket address on the same host and port; it is not final, so it can be reassigned at
     * runtime.
     */
    protected static String wsUrl = "wss://" + DOMAIN_URL + ":8090";
    /**
     * Request codes for activity results and permission requests; the twelve values are all
     * distinct and cover 10000 to 10011.
     */
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 10008, REQUEST_CALL_CUSTOMER = 10002, REUQEST_GPS = 10010,
    REQUEST_TAXI_NO_PHOTO = 10001, REQUEST_DRIVER_NO_PHOTO = 10000, HISTORY_REQUEST_CALL_CUSTOMER = 10003 , REQUEST_FROM_TO_VOICE_REG=10004,
     REQUEST_CAR_AREA_TUNNEL_VOICE_REG=10005, REQUEST_CALL_CUSTOMER_AGAIN=10006, REQUEST_CALL_DRIVER=10007,HISTORY_REQUEST_CALL_DRIVER_GROUP=10009,
    REQUEST_TEL_VOICE_REG=10011;


    /**
     * OkHttp media types for building JSON and PNG request bodies.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");


    public static String getUrl(String api)
    {
        return baseURL+api;
    }

    public static String getWebUrl(String api){return webURL + api;}
    /**
     * The id must name an EditText in the current layout; a missing view or another view type
     * throws instead of returning text.
     */
    public String getEditString(int id)
    {
        return ((EditText) this.findViewById(id)).getText().toString();
    }

    /**
     * Written by showPopUpAdvertisement and read by its WebView callbacks to update the popup
     * title.
     */
    public AlertDialog alert;
    /**
     * Returns a dialog that has not been shown, with one confirm button that only dismisses it;
     * callers must call show().
     */
    public static Dialog displayAlert(Context context, String title, String message)
    {
        Builder builder = new Builder(context);
        builder.setTitle(title)
                .setMessage(message).setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        return builder.create();
    }

    public static Dialog displayAlert(Context context, int title, int message)
    {
        Builder builder = new Builder(context);
        builder.setTitle(title).setMessage(message).setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Instance overloads pass this activity as the context to the static builders.
     */
    public Dialog displayAlert(int title, int message)
    {
        return displayAlert(this, title, message);
    }

    public Dialog displayAlert(int title, int message, OnClickListener listener)
    {
        return displayAlert(this, title, message, listener);
    }
    public Dialog displayAlert(String title, String message, OnClickListener listener)
    {
        return displayAlert(this, title, message, listener);
    }

    /**
     * Listener variants give the confirm click to the caller's listener instead of a plain
     * dismiss.
     */
    public static Dialog displayAlert(Context context, int title, int message, OnClickListener listener)
    {
        Builder builder = new Builder(context);
        builder.setTitle(title).setMessage(message).setPositiveButton(R.string.confirm, listener);

        return builder.create();
    }

    public static Dialog displayAlert(Context context, String title, String message, OnClickListener listener)
    {
        Builder builder = new Builder(context);
        builder.setTitle(title).setMessage(message).setPositiveButton(R.string.confirm, listener);

        return builder.create();
    }


    /**
     * Can be called from any thread, because the lookup and the dialog both run inside
     * runOnUiThread; errorTitleId is used as the dialog title for every code.
     */
    public static void displayError(final Activity activity,final int errorCode, final int errorTitleId)
    {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                int messageId;

                // Codes 8 and 17 share the already-accepted message, and codes 1 and 9 both ask
                // the user to try again later. For example, errorCode 5 has no case, reaches
                // default and shows network_error.
                switch(errorCode)
                {
                    case ACCEPT_REQUEST_FAIL:
                    case REQUEST_ALREADY_ACCEPTED:
                        messageId = R.string.already_accepted;
                        break;
                    case ALREADY_HAVE_GROUP:
                        messageId = R.string.already_have_group;
                        break;
                    case ALREADY_HAVE_20_GROUP:
                        messageId = R.string.already_have_20_group;
                        break;
                    case REQUEST_ID_NOT_FOUND:
                        messageId = R.string.try_again_later;
                        break;
                    case DB_ERROR:
                        messageId = R.string.try_again_later;
                        break;
                    case CALL_ERROR:
                        messageId = R.string.verify_fail_error_msg;
                        break;
                    case LOGIN_ERROR:
                        messageId = R.string.invalid_login_token;
                        break;
                    case LOGIN_BY_OTHER_DEVICE:
                        messageId = R.string.logined_in_other_device;
                        break;
                    case MOBILE_ALREADY_REGISTERED:
                        messageId = R.string.already_register_error_msg;
                        break;
                    case MOBILE_NOT_APPROVED:
                        messageId = R.string.mobile_not_yet_approve;
                        break;
                    case REQUEST_ALREADY_CANCELLED:
                        messageId = R.string.request_already_cancelled_error_msg;
                        break;
                    case GROUP_ALREAY_EXIST:
                        messageId = R.string.group_name_already_exist;
                        break;
                    case MAX_GROUP_EXCEED:
                        messageId = R.string.max_group_exceed;
                        break;
                    case ADMIN_GROUP_NOT_ALLOW_TO_DELETE:
                        messageId = R.string.admin_group_not_allow_to_delete;
                        break;
                    case ALREADY_IN_GROUP_WITHOUT_PAID:
                        messageId = R.string.already_in_group_not_paid;
                        break;
                    default:
                        messageId=R.string.network_error;

                }

                // Session errors log the driver out once the dialog is confirmed
                if(messageId == R.string.logined_in_other_device || messageId == R.string.invalid_login_token)
                {
                    // This branch casts the activity to HomeActivity, so LOGIN_ERROR and
                    // LOGIN_BY_OTHER_DEVICE must be reported from a HomeActivity or the confirm
                    // click throws ClassCastException.
                    displayAlert(activity, errorTitleId, messageId, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((HomeActivity)activity).logout();


                        }
                    }).show();
                }
                else{
                    // A RuntimeException from showing the dialog is printed and swallowed, so a
                    // failed popup does not propagate out of the UI thread task.
                    try {
                        displayAlert(activity, errorTitleId, messageId).show();
                    } catch (RuntimeException e) {
                        e.printStackTrace();

                    }
                }


            }});

    }

    /**
     * Uses the given view's window token; flags 0 means no extra hide conditions.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void hideKeyboard(Activity activity) {
        // Setting the window mode to always hidden keeps the keyboard closed when a field later
        // gains focus, not just right now.
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        // With no focused view there is no window token to use, so only the soft input mode is
        // changed.
        if (currentFocusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                    0);
        }
    }

    /**
     * Plays the incoming ride clip through both a SoundPool and a MediaPlayer. The SoundPool is
     * released in the MediaPlayer completion listener, so both objects live until the clip ends. A
     * null from MediaPlayer.create is not caught here.
     */
    public void playIncomingRideAlert() {
        SoundPool sp= new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        int beepSoundId;
        beepSoundId = sp.load(this, R.raw.incoming_alert, 1);
        // Arguments are full left and right volume, priority 0, no loop and normal playback rate.
        sp.play(beepSoundId, 1, 1, 0, 0, 1);
        MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.incoming_alert);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                sp.release();
            }
        });
        mPlayer.start();

    }
    /**
     * Same sequence as playIncomingRideAlert with the alert tones clip, but any exception, such as
     * MediaPlayer.create returning null, is printed instead of thrown.
     */
    public void play() {
        try{
            SoundPool sp= new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            int beepSoundId;
            beepSoundId = sp.load(this, R.raw.alert_tones, 1);
            sp.play(beepSoundId, 1, 1, 0, 0, 1);
            MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.alert_tones);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    sp.release();
                }
            });
            mPlayer.start();}
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * ACTION_CALL dials directly and needs CALL_PHONE. Without that permission, this method only
     * requests it with request code 1 and returns without starting the call.
     */
    public void makePhoneCall (String tel_number){
        Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" +tel_number));
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    1);
        }
        else
            startActivity(phoneIntent);
    }
    /**
     * Shows the page in a WebView inside an AlertDialog. The title is "Loading..." until the page
     * starts, a fixed label while it loads, and then the page's own title when loading finishes.
     * The negative button closes the dialog, and the positive button opens the same URL through
     * ACTION_VIEW.
     */
    public void showPopUpAdvertisement(String localWebsiteUrl){
        final  android.webkit.WebView wv = new android.webkit.WebView(this);
        // Overview mode with a wide viewport scales the page to fit the width of the dialog.
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new android.webkit.WebViewClient() {

            public void onLoadResource (WebView view, String url) {
                super.onLoadResource(view,url);

            }

            public void onPageFinished (WebView view, String url) {
                super.onPageFinished(view, url);
                alert.setTitle(view.getTitle());
            }
            public void onPageStarted (WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                alert.setTitle("廣告");
            }

        });

        wv.setWebChromeClient(new android.webkit.WebChromeClient() {

        });

        wv.loadUrl(localWebsiteUrl);

        // Overwrites the shared builder field on every call.
        builder = new AlertDialog.Builder(this);


        builder.setNegativeButton("Call車App", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        builder.setPositiveButton("在瀏覽器開啟", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(localWebsiteUrl));
                startActivity(i);
            }
        });
        builder.setView(wv);
        builder.setTitle("Loading...");

        // The WebView callbacks above read this field, so it is assigned here before the dialog is
        // shown.
        alert = builder.create();
        alert.show();
    }


}
