/*
 * Runs the driver's main screen. A WebSocket feeds a shared in-memory list of open ride requests,
 * and fragments for requests, history, groups, blacklists and scores take turns in one frame.
 * Socket messages (init, add, remove, changePrice, cancel) rewrite the static requests list while
 * holding the static lock. A timer on handler runs about once a second: it drops expired requests,
 * recounts the visible ones for the accept button, and can play a sound for ids it has not seen
 * before. A second timer on statusUpdateHandler pings the socket and asks the server about rides
 * the local database holds as pending. It writes their statuses back and shows dialogs. The timers
 * run between onStart and onStop, the socket lives from onCreate to onDestroy, and a close or
 * failure schedules reconnectTimer five seconds later.
 */
package com.raltavel.taxiapp.taxiappdriver;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.raltavel.taxiapp.taxiappdriver.bean.Blacklist;
import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups;
import com.raltavel.taxiapp.taxiappdriver.bean.PendingStatusRequest;
import com.raltavel.taxiapp.taxiappdriver.bean.RequestDriverGroup;
import com.raltavel.taxiapp.taxiappdriver.db.CallCarRequestDAO;
import com.raltavel.taxiapp.taxiappdriver.fragment.AcceptRequestFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.AppliedGroupFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.ApplyGroupFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.BlacklistFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.CreateRequestFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.CreateRequestOptionFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.CreateRequestPaymentOptionFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.DriverProfileFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.ForcePickRequestFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.HistoryDetailFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.HistoryFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.ManageGroupFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.MyGroupFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.NewGroupFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.OnFragmentInteractionListener;
import com.raltavel.taxiapp.taxiappdriver.fragment.OnGroupListFragmentInteractionListener;
import com.raltavel.taxiapp.taxiappdriver.fragment.OnListFragmentInteractionListener;
import com.raltavel.taxiapp.taxiappdriver.fragment.PersonalInfoFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.RequestFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.ScoreFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.TermAndConditionFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.UpdateGroupFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.WaitingListFragment;
import com.raltavel.taxiapp.taxiappdriver.util.AppClockService;
import com.raltavel.taxiapp.taxiappdriver.util.DriverScoreService;
import com.raltavel.taxiapp.taxiappdriver.util.HttpUtils;
import com.raltavel.taxiapp.taxiappdriver.util.RequestVisibleUtil;
import com.raltavel.taxiapp.taxiappdriver.util.ScoreUtil;
import com.raltavel.taxiapp.taxiappdriver.util.ServerTimeUtil;
import com.raltavel.taxiapp.taxiappdriver.util.SharePreferencesManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.thebrownarrow.permissionhelper.PermissionResult;

import java.io.IOException;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the fragment listener interfaces, so every fragment navigates through this activity,
 * and the Play services connection and location callbacks, so location fixes arrive here as well.
 */
public class HomeActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnFragmentInteractionListener, OnListFragmentInteractionListener, OnGroupListFragmentInteractionListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Milliseconds before the next status poll when nothing is pending or the request fails. After
     * a reply is handled, the next poll comes after 1000 ms instead.
     */
    private static final int STATUS_UPDATE_DELAY = 3000;

    /**
     * Session token from the launching intent. It goes into every HTTP body and into the socket
     * init message, and relogin replaces it when a new login succeeds.
     */
    private String token;

    /**
     * Used only by relogin, together with mobile, as the basic-auth password.
     */
    private String passwd;

    /**
     * Sent by relogin as the car_no value of the login body.
     */
    private String carNo;

    private String driverNo;

    /**
     * Passed unchanged to DriverProfileFragment.
     */
    private String storedCarNo;

    /**
     * Intent extra, 0 when absent. It is compared with each request's requestDriverId to find the
     * driver's own requests, and it scopes the accepted-ride queries on the database.
     */
    public int driverId;

    /**
     * Driver's phone number. lockRequest sends it as driver_mobile, RequestVisibleUtil receives it
     * for visibility checks, and updateRideStatus receives it when poll results are saved.
     */
    public String mobile;

    /**
     * Created once in onCreate and reused, so the updateItems calls from socket handlers and
     * timers always reach the fragment that the request tab shows.
     */
    private RequestFragment requestFragement;

    /**
     * Reused accept screen. lockRequest and showAcceptRequest copy the chosen ride and the current
     * coordinates into it before it is shown, and onActivityResult reports unsuccessful calls to
     * it.
     */
    private AcceptRequestFragment acceptRequestFragment;

    /**
     * Replaced by a new instance in onCreate. The status poll refreshes its rows from the
     * database's ended rides after each reply.
     */
    private HistoryFragment historyFragement = new HistoryFragment();

    /**
     * historyDetail replaces this with a new instance each time a ride log loads, and
     * showHistoryDetail shows whichever instance it holds.
     */
    private HistoryDetailFragment historyDetailFragment;


    private Button showHistoryButton;

    private int historyCount = 0;

    private Button acceptRequestButton;

    private Button createRequestButton;

    private Button appliedGroupButton;

    private Button myGroupButton;

    private Button waitingListButton;

    private Button manageMemberButton;

    private Button blacklistDriverButton;

    private Button blacklistClientButton;

    private Button scoreCurrentBtn;

    private Button scoreLastBtn;


    private int pendingRequestCount = 0;

    /**
     * Intent extra. The group menu item checks it first: a null or blank name sends the driver
     * toward the profile screen instead of the group screens.
     */
    private String driverName;

    private String TAG = HomeActivity.class.getName();


    /**
     * Static, so the list outlives a single activity instance. It is kept newest first. Socket
     * callbacks on OkHttp threads and timers on the main thread change or read it inside
     * synchronized (lock).
     */
    private static final List<CallCarRequests.CallCarRequest> requests = new ArrayList<>();

    /**
     * Fragments report navigation by passing one of these constants to onFragmentInteraction. That
     * method compares with ==, so a Uri freshly parsed from the same text would match no branch;
     * callers must pass these exact objects.
     */
    public static Uri cancelUri = Uri.parse("http://app/cancel");

    public static Uri newGroupUri = Uri.parse("http://app/new_group");

    public static Uri myGroupUri = Uri.parse("http://app/my_group");

    public static Uri listRequestsUri = Uri.parse("http://app/list_requests");

    public static Uri manageGroupUri = Uri.parse("http://app/manage_group");

    public static Uri createGroupUri = Uri.parse("http://app/create_group");

    public static Uri cancelCreateGroupUri = Uri.parse("http://app/cancel_create_group");

    public static Uri cancelManageGroupUri = Uri.parse("http://app/cancel_manage_group");

    public static Uri updateGroupUri = Uri.parse("http://app/update_group");

    public static Uri cancelUpdateGroupUri = Uri.parse("http://app/cancel_update_group");

    public static Uri joinGroupUri = Uri.parse("http://app/join_group");

    public static Uri applyJoinGroupUri = Uri.parse("http://app/apply_join_group");

    public static Uri cancelApplyJoinGroupUri = Uri.parse("http://app/cancel_apply_join_group");

    public static Uri historyUri = Uri.parse("http://app/history");

    public static Uri favHistoryUri = Uri.parse("http://app/favHistory");

    public static Uri blacklistDriverUri = Uri.parse("http://app/blacklistDriver");

    public static Uri blacklistClientUri = Uri.parse("http://app/blacklistClient");

    public static Uri scoreCurrentUri = Uri.parse("http://app/scoreCurrent");

    public static Uri scoreLastUri = Uri.parse("http://app/scoreLast");


    private CallCarRequests.CallCarRequest selectedItem;

    /**
     * Shared access to the local ride database. It answers queries for accepted, ended and pending
     * rides and stores status updates from the poll.
     */
    private CallCarRequestDAO dao = CallCarRequestDAO.getInstance();

    /**
     * Main-looper handler for requestUpdateTimer and reconnectTimer. onDestroy removes all of its
     * callbacks at once.
     */
    private Handler handler = new Handler();

    /**
     * Kept apart from handler so the status poll can be removed and reposted without touching the
     * request timer or a pending reconnect.
     */
    private Handler statusUpdateHandler = new Handler();

    /**
     * Index of the group last chosen in MyGroupFragment or UpdateGroupFragment, starting at 0. The
     * manage-member, waiting-list and update screens are built with it.
     */
    private int selectedGroupIndex = 0;

    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;

    /**
     * Groups the driver belongs to, rebuilt from each successful init message. RequestVisibleUtil
     * receives this list to decide which other drivers' requests count as visible.
     */
    private List<DriverGroups.DriverGroup> driverGroups = new ArrayList<>();
    /**
     * Ids of the same groups. Under lock they are cleared and refilled together with driverGroups,
     * then handed to CallCarRequests.fromJson when requests are parsed.
     */
    private Set<Integer> myDriverGroupIdSet = new HashSet<>();

    /**
     * Static, like requests, so every instance synchronizes on the same monitor. Rebuilding the
     * group collections also happens while holding it.
     */
    private static final Object lock = new Object();

    /**
     * Loaded from the rideArrivingSound preference in onStart, changed by the sound setting dialog
     * and cleared by logout. It gates the new-ride sound and the alert sound of both status
     * dialogs.
     */
    private Boolean shouldPlaySound = false;

    /**
     * Set to true on close or failure; cleared by every incoming text frame.
     */
    private Boolean shouldReconnectWs = false;

    /**
     * Passenger entries (type user) from the server blacklist. getBlacklist replaces the whole
     * content on the UI thread.
     */
    public List<Blacklist> clientBlackList = new ArrayList<>();

    /**
     * Stays false until one blacklist fetch succeeds, so every request timer tick calls
     * getBlacklist again until then.
     */
    private Boolean isSyncClientBlacklist = false;

    /**
     * Connectivity as seen on the previous request timer tick. If that tick saw no network, the
     * next tick resends init on the socket before recording the new state.
     */
    private Boolean isConnectedToNetwork = true;

    private ConnectivityManager cm = null;

    /**
     * Passed to CallCarRequests.fromJson with every parsed request. It is set to 0 whenever a
     * server time is parsed.
     */
    private int secondDiff = 0;

    /**
     * Current socket. onCreate opens it, reconnectTimer replaces it, and onDestroy closes it and
     * sets it to null.
     */
    private WebSocket ws;

    /**
     * Intent extra with a default of 10, passed to CallCarRequests.fromJson for every parsed
     * request.
     */
    private int groupTransitionInterval;

    /**
     * Acquired in onCreate and released in onDestroy, so the screen stays dimly awake for the
     * whole life of this activity.
     */
    protected PowerManager.WakeLock mWakeLock;

    /**
     * When true, onCreate shows the popup advertisement loaded from URL_POPUP_ADVERTISEMENT.
     */
    public static final Boolean SHOW_POPUP_ADVERTISEMENT = true;
    public static final String URL_POPUP_ADVERTISEMENT = "https://app-host.example/fp_view/static";

    /**
     * Google Location
     */
    private LocationRequest mLocationRequest;
    /**
     * Last known position, null until the first fix. requestLocation and onLocationChanged update
     * it, and it is copied into AcceptRequestFragment each time that screen is shown.
     */
    public Double currentLatitude;
    public Double currentLongitude;
    /**
     * Built by turnonGps or getCurrentlocation. onResume connects whichever client is stored here,
     * and onPause stops updates and disconnects it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Container whose content every changeFragment call replaces.
     */
    private FrameLayout frame;

    protected AppClockService appClockService;
    protected DriverScoreService driverScoreService;

    @Override
    public void onDestroy() {
        Log.d(TAG, "event: onDestroy");
        // Both timer chains are removed before the socket closes, so no queued tick runs against
        // an activity that is being destroyed.
        handler.removeCallbacksAndMessages(null);
        statusUpdateHandler.removeCallbacksAndMessages(null);
        // Pairs with the acquire in onCreate.
        mWakeLock.release();
        // Each unbind pairs with one of the two bindService calls in onCreate.
        unbindService(mConnection);
        unbindService(mDriverScoreConnection);
        if (ws != null) {
            ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "normal close");
            // With no socket left, the reconnect that onClosing schedules does nothing.
            ws = null;
        }
        super.onDestroy();

    }

    /**
     * Sets up the screen in a fixed order. Theme comes before super, then the wake lock and clock
     * service, the toolbar colour for the car area, the intent extras, the buttons and reusable
     * fragments, and the drawer. After that come the socket and the location permission, then the
     * first screen, and last the forced pick screen if accepted rides remain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "event: onCreate");

        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses the no-action-bar style, which setSupportActionBar below needs in order to install
        // the toolbar.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        setContentView(R.layout.home_activity);

        // Seeds the server clock with the device time. The request timer's expiry checks then have
        // a value before the first init reply brings the server's own time.
        ServerTimeUtil.getInstance().setServerTime(new Time(new Date().getTime()));

        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mWakeLock.acquire();

        // BIND_AUTO_CREATE starts AppClockService if needed and keeps it running while this
        // activity stays bound. onDestroy unbinds it.
        Intent intent = new Intent(this, AppClockService.class);
        bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE);

        SharePreferencesManager sharePreferencesManager = new SharePreferencesManager(this);
        // The saved login car area chooses the toolbar colour. Any value other than TOWN, NT or
        // LANTAU, including null, keeps the layout's default colour.
        String carArea = sharePreferencesManager.getString("loginCarArea");
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        if("TOWN".equals(carArea)){
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.car_area_TOWN_color));
        }else if("NT".equals(carArea)){
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.car_area_NT_color));
        }else if("LANTAU".equals(carArea)){
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.car_area_LANTAU_color));
        }


        setSupportActionBar(toolbar);

        requestFragement = new RequestFragment();
        token = getIntent().getStringExtra("token");
        mobile = getIntent().getStringExtra("mobile");
        carNo = getIntent().getStringExtra("carNo");
        driverName = getIntent().getStringExtra("name");
        storedCarNo = getIntent().getStringExtra("storedCarNo");
        driverNo = getIntent().getStringExtra("driverNo");
        driverId = getIntent().getIntExtra("driverId", 0);
        passwd = getIntent().getStringExtra("passwd");
        // Falls back to 10 when the intent carries no such extra.
        groupTransitionInterval = getIntent().getIntExtra("groupTransitionInterval", 10);


        frame = findViewById(R.id.frame);

        showHistoryButton = findViewById(R.id.show_history_btn);
        acceptRequestButton = findViewById(R.id.accept_request_btn);
        createRequestButton = findViewById(R.id.create_request_btn);
        // Starts at zero. The first request timer tick, three seconds after onStart, replaces it
        // with the visible count.
        acceptRequestButton.setText(getString(R.string.accept_request) + " (0)");
        appliedGroupButton = findViewById(R.id.apply_group_btn);
        myGroupButton = findViewById(R.id.my_group_btn);
        waitingListButton = findViewById(R.id.waiting_list_btn);
        manageMemberButton = findViewById(R.id.manage_member_btn);
        blacklistDriverButton = findViewById(R.id.blacklist_driver_btn);
        blacklistClientButton = findViewById(R.id.blacklist_client_btn);
        scoreCurrentBtn = findViewById(R.id.score_current_btn);
        scoreLastBtn = findViewById(R.id.score_last_btn);

        acceptRequestFragment = AcceptRequestFragment.newInstance(token);
        historyDetailFragment = HistoryDetailFragment.newInstance(token);
        historyFragement = new HistoryFragment();

        setShowHistoryButton();
        // Removes any reconnect already queued on the shared handler before the first socket of
        // this instance is opened further down.
        handler.removeCallbacks(reconnectTimer);


        navigationView = findViewById(R.id.nav_view);
        // Shows the version text as the title of a menu item in the drawer.
        navigationView.getMenu().findItem(R.id.txtAppVersion).setTitle(getAppVersionString());

        mDrawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle
                = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        mDrawerLayout.setDrawerListener(actionBarDrawerToggle);
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                //called when drawer is sliding,
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                //called once the drawer has opened
                hideKeyboard(HomeActivity.this);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                //called once the drawer has closed
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                //called when the state of the drawer changes
            }
        });
        //need to call syncState for the navigation drawer
        actionBarDrawerToggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        // wsUrl comes from the base class. The listener's onOpen sends the init message, and the
        // init reply in onMessage fills the groups and the request list.
        Request request = new Request.Builder().url(wsUrl).build();
        EchoWebSocketListener listener = new EchoWebSocketListener();

        ws = HttpUtils.getClient().newWebSocket(request, listener);

        Log.d(TAG, "GPS request permission!");
        // Location work starts only after permission is granted. If location is off, turnonGps
        // asks to turn it on; otherwise reading starts directly. A denial leaves currentLatitude
        // and currentLongitude null.
        askCompactPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, new PermissionResult() {
            @Override
            public void permissionGranted() {
                // permission granted
                Log.d(TAG, "GPS permissionGranted!");
                if (!GPSEnable()) {
                    Log.d(TAG, "GPS not enabled, try to turn on!");
                    turnonGps();//turn on GPS
                } else {
                    Log.d(TAG, "GPS enabled, getCurrentLocation!");
                    getCurrentlocation();//get latest location
                }
            }

            @Override
            public void permissionDenied() {
                Log.d(TAG, "GPS permissionDenied!");
                //permission denied
            }

            @Override
            public void permissionForeverDenied() {
                Log.d(TAG, "GPS permissionForeverDenied!");
                //user has denied the permission forever
            }
        });

        // The request list is the starting screen. It also sets button group 0 and the accept tab
        // highlight.
        listRequest(null);

        if(SHOW_POPUP_ADVERTISEMENT){
            showPopUpAdvertisement(URL_POPUP_ADVERTISEMENT);
        }
        // Accepted rides stored for this driver lock the screen into ForcePickRequestFragment.
        // Group -1 hides every button and the drawer view, and onCreateOptionsMenu hides the menu
        // items for the same condition.
        List<CallCarRequests.CallCarRequest> acceptedRequests= dao.getAccpetedStatusFromDB(this, driverId);
        if (acceptedRequests.size() > 0) {
            Fragment forcePickRequestFragment = new ForcePickRequestFragment();
            changeFragment(forcePickRequestFragment,"FORCE");
            showButtonGroup(-1);

        }
        // The score service gets the token through the intent used to bind it.
        Intent driverScoreIntent = new Intent(this, DriverScoreService.class);
        driverScoreIntent.putExtra("token", token);
        bindService(driverScoreIntent, mDriverScoreConnection,
                Context.BIND_AUTO_CREATE);

    }

    /**
     * Reports location as on only when the network provider is enabled; the GPS provider is not
     * checked. The result decides whether onCreate calls turnonGps or getCurrentlocation.
     */
    public Boolean GPSEnable() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Getting network status
        boolean isNetworkEnabled = lm
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isNetworkEnabled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing once a client exists, so repeated calls are harmless. Otherwise it builds and
     * connects a Play services client and asks for high-accuracy updates every 30 s, at most every
     * 5 s. It then checks the device settings: SUCCESS starts reading location, and
     * RESOLUTION_REQUIRED shows the system dialog, whose answer returns through onActivityResult.
     */
    public void turnonGps() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mGoogleApiClient.connect();

            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(30 * 1000);
            mLocationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);
            // Asks Play services to always show the enable-location dialog when a resolution is
            // needed.
            builder.setAlwaysShow(true);


            final HomeActivity homeActivity = this;
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(
                    mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    final LocationSettingsStates state = result.getLocationSettingsStates();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            getCurrentlocation();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // The request code REUQEST_GPS is handled in onActivityResult, which
                                // then starts location again.
                                status.startResolutionForResult(homeActivity, REUQEST_GPS);
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Stops location updates and disconnects while the activity is not in the foreground. onResume
     * connects again, and onConnected then requests updates afresh.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "event: onPause");
        super.onPause();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()){
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "event: onResume");
        super.onResume();
        // Connecting leads to onConnected, which checks permission and subscribes for updates
        // again.
        if(mGoogleApiClient != null){
            mGoogleApiClient.connect();
        }
        if (ws == null) {
            Log.d(TAG, "ON resume the ws is null");

        } else {
            Log.d(TAG, "ON resume recall init ");

        }

    }

    /**
     * Replaces the client and the location request with new ones of the same 30 s / 5 s settings
     * but does not connect. Updates begin when onResume connects the stored client and onConnected
     * calls requestLocation.
     */
    public void getCurrentlocation() {
        Log.d(TAG, "GPS start to get CurrentLocation");

        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);
    }


    /**
     * The client's connection is the only trigger for requesting location.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        requestLocation();

    }
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Checks permission again before the location calls, which require it. It takes the last known
     * fix, if any, and subscribes this activity for updates with mLocationRequest. The last fix
     * can be null just after location is turned on; the coordinates then wait for
     * onLocationChanged.
     */
    private void requestLocation() {
        Log.d(TAG, "GPS => onConnected ");
        final HomeActivity listener = this;
        askCompactPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, new PermissionResult() {
            @Override
            public void permissionGranted() {
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                Log.d(TAG, "GPS => lastLocation= " + location);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, listener);
                if (location != null) {
                    currentLatitude = location.getLatitude();
                    currentLongitude = location.getLongitude();

                }
            }

            @Override
            public void permissionDenied() {
            }

            @Override
            public void permissionForeverDenied() {
                // user has denied the permission forever
            }
        });

    }


    /**
     * If Play services offers a resolution, it starts that resolution with
     * CONNECTION_FAILURE_RESOLUTION_REQUEST. Otherwise it only logs the error code.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Error", "Location services connection failed with code " + connectionResult.getErrorCode());
        }

    }



    /**
     * Keeps only the newest coordinates. They are read when a locked ride opens the accept screen
     * or when showAcceptRequest runs.
     */
    @Override
    public void onLocationChanged(Location location) {
        currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();
        Log.d(TAG, "GPS => onLocationChanged= " + location);

    }

    /**
     * Public entry for fragments to refresh the history count shown on the history button.
     */
    public void updateHistoryCount() {
        setShowHistoryButton();
    }

    /**
     * Highlights one of the three request tabs and clears the other two. It then shows either the
     * tab bar or, when showTabBar is false, the title bar in its place, so exactly one of the two
     * bars is visible afterwards.
     */
    private void toggleButton(Button selectedBtn, Button otherBtn1, Button otherBtn2, boolean showTabBar) {
        toggleButton(selectedBtn, true);
        toggleButton(otherBtn1, false);
        toggleButton(otherBtn2, false);
        View tab_bar = findViewById(R.id.tab_bar);
        View tab_title_bar = findViewById(R.id.tab_title_bar);
        tab_bar.setVisibility(showTabBar ? View.VISIBLE : View.GONE);
        tab_title_bar.setVisibility(showTabBar ? View.GONE : View.VISIBLE);

    }

    /**
     * Hides the drawer view and locks the drawer closed so a swipe cannot open it.
     */
    public void disableNavigationView(){
        navigationView.setVisibility(View.GONE);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    // -1 hides everything (forced pick), 0 requests/history, 1 groups, 2 group members, 3 blacklists, 4 scores
    private void showButtonGroup(int buttonGroup) {
        // Group -1 changes visibility only and leaves the drawer lock mode as it was;
        // disableNavigationView is the call that locks it.
        if (buttonGroup == -1) {
            // Rebuilding the options menu lets onCreateOptionsMenu hide or show every item
            // according to whether accepted rides exist. Values outside -1..4 change nothing at
            // all.
            invalidateOptionsMenu();
            navigationView.setVisibility(View.GONE);
            changeButtonVisibility(showHistoryButton, false);
            changeButtonVisibility(acceptRequestButton, false);
            changeButtonVisibility(createRequestButton, false);
            changeButtonVisibility(appliedGroupButton, false);
            changeButtonVisibility(myGroupButton, false);
            changeButtonVisibility(manageMemberButton, false);
            changeButtonVisibility(waitingListButton, false);
            changeButtonVisibility(blacklistDriverButton, false);
            changeButtonVisibility(blacklistClientButton, false);
            changeButtonVisibility(scoreCurrentBtn, false);
            changeButtonVisibility(scoreLastBtn, false);
        }else if(buttonGroup == 0){
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            invalidateOptionsMenu();
            navigationView.setVisibility(View.VISIBLE);
            changeButtonVisibility(showHistoryButton, true);
            changeButtonVisibility(acceptRequestButton, true);
            changeButtonVisibility(createRequestButton, true);
            changeButtonVisibility(appliedGroupButton, false);
            changeButtonVisibility(myGroupButton, false);
            changeButtonVisibility(manageMemberButton, false);
            changeButtonVisibility(waitingListButton, false);
            changeButtonVisibility(blacklistDriverButton, false);
            changeButtonVisibility(blacklistClientButton, false);
            changeButtonVisibility(scoreCurrentBtn, false);
            changeButtonVisibility(scoreLastBtn, false);
        }else if(buttonGroup == 1){
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            invalidateOptionsMenu();
            navigationView.setVisibility(View.VISIBLE);
            changeButtonVisibility(showHistoryButton, false);
            changeButtonVisibility(acceptRequestButton, false);
            changeButtonVisibility(createRequestButton, false);
            changeButtonVisibility(appliedGroupButton, true);
            changeButtonVisibility(myGroupButton, true);
            changeButtonVisibility(manageMemberButton, false);
            changeButtonVisibility(waitingListButton, false);
            changeButtonVisibility(blacklistDriverButton, false);
            changeButtonVisibility(blacklistClientButton, false);
            changeButtonVisibility(scoreCurrentBtn, false);
            changeButtonVisibility(scoreLastBtn, false);
        }else if(buttonGroup == 2){
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            invalidateOptionsMenu();
            navigationView.setVisibility(View.VISIBLE);
            changeButtonVisibility(showHistoryButton, false);
            changeButtonVisibility(acceptRequestButton, false);
            changeButtonVisibility(createRequestButton, false);
            changeButtonVisibility(appliedGroupButton, false);
            changeButtonVisibility(myGroupButton, false);
            changeButtonVisibility(manageMemberButton, true);
            changeButtonVisibility(waitingListButton, true);
            changeButtonVisibility(blacklistDriverButton, false);
            changeButtonVisibility(blacklistClientButton, false);
            changeButtonVisibility(scoreCurrentBtn, false);
            changeButtonVisibility(scoreLastBtn, false);
        }else if(buttonGroup == 3){
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            invalidateOptionsMenu();
            navigationView.setVisibility(View.VISIBLE);
            changeButtonVisibility(showHistoryButton, false);
            changeButtonVisibility(acceptRequestButton, false);
            changeButtonVisibility(createRequestButton, false);
            changeButtonVisibility(appliedGroupButton, false);
            changeButtonVisibility(myGroupButton, false);
            changeButtonVisibility(manageMemberButton, false);
            changeButtonVisibility(waitingListButton, false);
            changeButtonVisibility(blacklistDriverButton, true);
            changeButtonVisibility(blacklistClientButton, true);
            changeButtonVisibility(scoreCurrentBtn, false);
            changeButtonVisibility(scoreLastBtn, false);
        }else if(buttonGroup == 4){
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            invalidateOptionsMenu();
            navigationView.setVisibility(View.VISIBLE);
            changeButtonVisibility(showHistoryButton, false);
            changeButtonVisibility(acceptRequestButton, false);
            changeButtonVisibility(createRequestButton, false);
            changeButtonVisibility(appliedGroupButton, false);
            changeButtonVisibility(myGroupButton, false);
            changeButtonVisibility(manageMemberButton, false);
            changeButtonVisibility(waitingListButton, false);
            changeButtonVisibility(blacklistDriverButton, false);
            changeButtonVisibility(blacklistClientButton, false);
            changeButtonVisibility(scoreCurrentBtn, true);
            changeButtonVisibility(scoreLastBtn, true);
        }
    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons take no layout space in the button row.
     */
    private void changeButtonVisibility(Button btn, boolean isVisible){
        btn.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Two-button form of toggleButton for the group, member, blacklist and score rows, with the
     * same rule that exactly one of the tab bar and the title bar ends up visible.
     */
    private void toggleGroupButton(Button selectedBtn, Button otherBtn, boolean showTabBar) {
        toggleButton(selectedBtn, true);
        toggleButton(otherBtn, false);
        View tab_bar = findViewById(R.id.tab_bar);
        View tab_title_bar = findViewById(R.id.tab_title_bar);
        tab_bar.setVisibility(showTabBar ? View.VISIBLE : View.GONE);
        tab_title_bar.setVisibility(showTabBar ? View.GONE : View.VISIBLE);
    }

    /**
     * A selected button gets the tab colour as background with white text; an unselected one gets
     * a white background with tab-coloured text.
     */
    private void toggleButton(Button btn, boolean isSelected) {
        btn.setBackgroundColor(isSelected ? ContextCompat.getColor(this, R.color.tab_bar_btn_color) : ContextCompat.getColor(this, R.color.white));
        btn.setTextColor(isSelected ? ContextCompat.getColor(this, R.color.white) : ContextCompat.getColor(this, R.color.tab_bar_btn_color));
    }

    /**
     * Back never pops the fragment back stack here. With the drawer open it closes the drawer;
     * otherwise it asks whether to log out and calls logout on confirm.
     */
    @Override
    public void onBackPressed() {
        //check for open in drawer menu
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.logout)
                    .setMessage(R.string.logout_question)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            logout();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        // The database is queried on every menu rebuild. While accepted rides exist every item is
        // hidden, so the group shortcut cannot leave the forced pick screen.
        List<CallCarRequests.CallCarRequest> acceptedRequests= dao.getAccpetedStatusFromDB(this, driverId);
        if (acceptedRequests.size() > 0) {
            for(int i=0;i < menu.size(); i++){
                menu.getItem(i).setVisible(false);
            }
        } else {
            for(int i=0;i < menu.size(); i++){
                menu.getItem(i).setVisible(true);
            }
        }

        return true;
    }

    public void createRequest(View view) {
        // An empty JSON object is the default response payload when no earlier screen supplied
        // one.
        createRequest(view, "{}");
    }

    /**
     * responseJson goes to the fragment unchanged, and the create tab is highlighted with the tab
     * bar shown.
     */
    public void createRequest(View view, String responseJson) {
        CreateRequestFragment createRequestFragment = CreateRequestFragment.newInstance(token, responseJson);
        toggleButton(createRequestButton, acceptRequestButton, showHistoryButton, true);
        changeFragment(createRequestFragment, getString(R.string.create_request));
    }

    public void listRequest(View view) {
        showButtonGroup(0);
        toggleButton(acceptRequestButton, createRequestButton, showHistoryButton, true);
        Log.d("TaxiAppDriver", "switch to RequestFragment");
        // The label here uses the raw list size. The next request timer tick replaces it with the
        // count of requests visible to this driver.
        acceptRequestButton.setText(getString(R.string.accept_request) + " (" + requests.size() + ")");
        changeFragment(requestFragement, getString(R.string.accept_request));
    }

    public void showHistory(View view) {
        showButtonGroup(0);
        toggleButton(showHistoryButton, acceptRequestButton, createRequestButton, true);
        setShowHistoryButton();
        changeFragment(historyFragement, getString(R.string.history));
    }

    /**
     * Opens a new HistoryFragment built with the shown empty strings, the favourite flag set and
     * the value 3. The shared historyFragement is not reused here.
     */
    public void showFavHistory(View view) {
        showButtonGroup(0);
        toggleButton(showHistoryButton, acceptRequestButton, createRequestButton, true);
        setShowHistoryButton();
        HistoryFragment favHistoryFragment = HistoryFragment.newInstance("","", true, 3);
        changeFragment(favHistoryFragment, getString(R.string.history));
    }

    /**
     * Shows whichever instance historyDetailFragment holds. historyDetail stores a freshly filled
     * instance before calling this.
     */
    public void showHistoryDetail(View view) {
        showButtonGroup(0);
        toggleButton(showHistoryButton, acceptRequestButton, createRequestButton, true);
        setShowHistoryButton();
        changeFragment(historyDetailFragment, getString(R.string.history));
    }

    /**
     * The plain label is set first. Only when storage permission is granted does the label get the
     * number of ended rides from the database, for example history (4); without permission it
     * stays without a count.
     */
    private void setShowHistoryButton(){
        showHistoryButton.setText(getString(R.string.history));
        askCompactPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionResult() {
            @Override
            public void permissionGranted() {
                showHistoryButton.setText(getString(R.string.history) + " (" + (dao.getEndStatusFromDB(getApplicationContext()).size()) + ")");
            }

            @Override
            public void permissionDenied() {
                Log.e(TAG, "permissionDenied to write to external storage");
            }

            @Override
            public void permissionForeverDenied() {
                Log.e(TAG, "permissionForeverDenied to write to external storage");
            }
        });

    }

    /**
     * Shows the title bar with an empty title instead of the tab bar. The coordinates are copied
     * into the accept screen at display time, so it gets the latest fix.
     */
    public void showAcceptRequest(View view) {
        showButtonGroup(0);
        setTabBarTitle("");
        toggleButton(acceptRequestButton, createRequestButton, showHistoryButton, false);
        setShowHistoryButton();
        acceptRequestFragment.setCurrentLatitude(currentLatitude);
        acceptRequestFragment.setCurrentLongitude(currentLongitude);
        changeFragment(acceptRequestFragment, getString(R.string.accept_request));
    }

    /**
     * Keeps the create tab highlighted while the option screen is built from the earlier response
     * JSON.
     */
    public void showCreateRequestOption(View view, String responseJson) {
        showButtonGroup(0);
        setTabBarTitle("");
        CreateRequestOptionFragment createRequestOptionFragment = CreateRequestOptionFragment.newInstance(responseJson);
        toggleButton(createRequestButton, acceptRequestButton, showHistoryButton, true);
        changeFragment(createRequestOptionFragment, getString(R.string.create_request));
    }

    /**
     * Same layout as the option screen, with the payment option fragment built from the response
     * JSON.
     */
    public void showCreatePaymentRequestOption(View view, String responseJson) {
        showButtonGroup(0);
        setTabBarTitle("");
        CreateRequestPaymentOptionFragment createRequestPaymentOptionFragment = CreateRequestPaymentOptionFragment.newInstance(responseJson);
        toggleButton(createRequestButton, acceptRequestButton, showHistoryButton, true);
        changeFragment(createRequestPaymentOptionFragment, getString(R.string.create_request));
    }

    private void setTabBarTitle(String title) {
        TextView tab_title = findViewById(R.id.tab_title);
        tab_title.setText(title);
    }

    /**
     * Group 1 shows the my-group and applied-group buttons. The fragment is created new on each
     * call with the token and driverId.
     */
    public void myGroup(View view) {
        showButtonGroup(1);
        toggleGroupButton(myGroupButton, appliedGroupButton, true);
        MyGroupFragment myGroupFragment = MyGroupFragment.newInstance(token, driverId);
        changeFragment(myGroupFragment, getString(R.string.my_group));
    }

    public void appliedGroup(View view) {
        showButtonGroup(1);
        toggleGroupButton(appliedGroupButton, myGroupButton, true);
        AppliedGroupFragment appliedGroupFragment = AppliedGroupFragment.newInstance(token, driverId);
        changeFragment(appliedGroupFragment, getString(R.string.applied_group));
    }

    /**
     * Group 2 shows the member and waiting-list buttons. The screen is built for
     * selectedGroupIndex, which must already point at the group chosen in MyGroupFragment.
     */
    public void manageMember(View view) {
        showButtonGroup(2);
        toggleGroupButton(manageMemberButton, waitingListButton, true);
        ManageGroupFragment manageGroupFragment = ManageGroupFragment.newInstance(selectedGroupIndex, token);
        changeFragment(manageGroupFragment, getString(R.string.my_group));
    }

    public void waitingList(View view) {
        showButtonGroup(2);
        toggleGroupButton(waitingListButton, manageMemberButton, true);
        WaitingListFragment waitingListFragment = WaitingListFragment.newInstance(selectedGroupIndex, token);
        changeFragment(waitingListFragment, getString(R.string.waiting_list));
    }

    /**
     * Keeps the group buttons from group 1 but shows the title bar with the profile title in place
     * of the tab bar.
     */
    public void showUserProfile(View view) {
        showButtonGroup(1);
        toggleGroupButton(myGroupButton, appliedGroupButton, false);
        setTabBarTitle(getString(R.string.user_profile));
        DriverProfileFragment driverProfileFragment = DriverProfileFragment.newInstance(mobile, driverName, storedCarNo, driverNo, token, "DriverGroup");
        changeFragment(driverProfileFragment, getString(R.string.user_profile));
    }

    /**
     * The boolean selects the list: true for drivers, false for passengers. A fixed text is used
     * as the fragment tag.
     */
    public void showBlacklistDriver(View view) {
        showButtonGroup(3);
        toggleGroupButton(blacklistDriverButton, blacklistClientButton, true);
        BlacklistFragment blacklistFragment = BlacklistFragment.newInstance(token, driverId, true);
        changeFragment(blacklistFragment, "司機黑名單");
    }

    public void showBlacklistClient(View view) {
        showButtonGroup(3);
        toggleGroupButton(blacklistClientButton, blacklistDriverButton, true);
        BlacklistFragment blacklistFragment = BlacklistFragment.newInstance(token, driverId, false);
        changeFragment(blacklistFragment, "乘客黑名單");
    }

    /**
     * true builds the current period's scores and false the last period's, matching the two score
     * buttons of group 4.
     */
    public void showScoreCurrent(View view) {
        showButtonGroup(4);
        toggleGroupButton(scoreCurrentBtn, scoreLastBtn, true);
        ScoreFragment scoreFragment = ScoreFragment.newInstance(token, driverId, true);
        changeFragment(scoreFragment, "本月分數");
    }

    public void showScoreLast(View view) {
        showButtonGroup(4);
        toggleGroupButton(scoreLastBtn, scoreCurrentBtn, true);
        ScoreFragment scoreFragment = ScoreFragment.newInstance(token, driverId, false);
        changeFragment(scoreFragment, "上月分數");
    }

    /**
     * Does not call showButtonGroup, so the button row stays as the previous screen left it. The
     * same holds for updateGroup and applyGroup.
     */
    public void newGroup(View view) {
        NewGroupFragment newGroupFragment = NewGroupFragment.newInstance(token);
        changeFragment(newGroupFragment, getString(R.string.create_new_group));
    }


    public void updateGroup(View view) {
        UpdateGroupFragment updateGroupFragment = UpdateGroupFragment.newInstance(selectedGroupIndex, token);
        changeFragment(updateGroupFragment, getString(R.string.update_group));
    }

    public void applyGroup(View view) {
        ApplyGroupFragment applyGroupFragment = ApplyGroupFragment.newInstance(token);
        changeFragment(applyGroupFragment, getString(R.string.join_new_group));
    }

    /**
     * Only the taxi item is handled here, and it opens the my-group screen. Any other item goes to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        hideKeyboard(this);

        if (id == R.id.taxi) {
            myGroup(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        hideKeyboard(this);

        if (id == R.id.nav_home) {
            listRequest(null);
        } else if (id == R.id.nav_driver_group) {
            // Groups require a driver name. A null or blank name shows a dialog whose confirm
            // button opens the profile screen.
            if (driverName == null || driverName.trim().length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.missing_name_error_title)
                        .setMessage(R.string.missing_name_error_msg)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                showUserProfile(null);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                showTab(true);
                myGroup(null);
            }
        } else if (id == R.id.nav_my_score) {
            showTab(true);
            showScoreCurrent(null);
        } else if (id == R.id.nav_hotline) {
            showTab(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            SharePreferencesManager sharePreferencesManager = new SharePreferencesManager(this);
            // Admin contacts are stored as adminContactSize plus the keys adminContact0,
            // adminContact1 and so on, each holding label:number. The text before the first colon
            // becomes the dialog entry and the rest is dialled; for example Desk:12345 lists Desk
            // and calls 12345.
            long size = sharePreferencesManager.getLong("adminContactSize");
            final List<String[]> adminContacts = new ArrayList<>();
            String [] actions= new String[(int) size];
            for(int i = 0; i < size; i++){
                String adminContact = sharePreferencesManager.getString("adminContact"+i);
                int index = adminContact.indexOf(":");
                if(index != -1){
                    String[] adminStr = new String[2];
                    actions[i] = adminStr[0] = adminContact.substring(0, index);
                    adminStr[1] = adminContact.substring(index+1, adminContact.length());
                    adminContacts.add(adminStr);
                }
            }

            builder.setTitle("撥打電話給管理員")
                    .setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            makePhoneCall(adminContacts.get(which)[1]);
                        }
                    });
            builder.create().show();
        } else if (id == R.id.nav_term_and_condition) {
            showTab(false);
            toggleButton(acceptRequestButton, createRequestButton, showHistoryButton, false);
            setTabBarTitle(getString(R.string.term_and_condition));
            changeFragment(new TermAndConditionFragment(), getString(R.string.term_and_condition));
        } else if (id == R.id.personal_info) {
            showTab(false);
            toggleButton(acceptRequestButton, createRequestButton, showHistoryButton, false);
            setTabBarTitle(getString(R.string.personal_info));
            changeFragment(PersonalInfoFragment.newInstance(token), getString(R.string.personal_info));
        } else if (id == R.id.sound_setting) {
            showTab(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final SharePreferencesManager sharePreferencesManager = new SharePreferencesManager(this);
            // The title shows the current setting. Choosing index 0 turns the sound off and index
            // 1 turns it on; the choice is saved to the preference and applied at once to
            // shouldPlaySound.
            boolean isOn = sharePreferencesManager.getBoolean("rideArrivingSound");
            final String [] actions= new String[]{"關閉", "開啟"};
            builder.setTitle(new StringBuilder("更新聲音設定:(").append(isOn ? "開啟" : "關閉").append(")").toString())
                    .setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == 0){
                                sharePreferencesManager.setBoolean("rideArrivingSound", false);
                                shouldPlaySound = false;
                            }else{
                                sharePreferencesManager.setBoolean("rideArrivingSound", true);
                                shouldPlaySound = true;
                            }
                        }
                    });
            builder.create().show();
        } else if (id == R.id.logout) {
            logout();
        }
        // Every branch falls through to here, so the drawer closes even for items that only open a
        // dialog.
        drawer_close();

        return true;
    }

    /**
     * Also hides the soft keyboard, so a keyboard left open by a form does not cover the next
     * screen.
     */
    public void drawer_close(){
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        hideKeyboard(this);
    }



    @Override
    public void onFragmentInteraction(Uri uri) {
        Log.d(TAG, "onFragmentInteraction uri=" + uri);
        // Any navigation clears the remembered ride selection.
        selectedItem = null;
        if (uri == HomeActivity.cancelUri) {
            listRequest(null);
        } else if (uri == HomeActivity.newGroupUri) {
            newGroup(null);
        } else if (uri == HomeActivity.cancelCreateGroupUri) {
            myGroup(null);
        } else if (uri == HomeActivity.createGroupUri) {
            // After a group is created, init is sent on the socket again. Its reply in onMessage
            // rebuilds driverGroups and the request list from the server's data. A send error is
            // only printed.
            myGroup(null);
            try {
                ws.send("{\"action\":\"init\", \"token\":\"" + token + "\", \"version\":\"6.6.5\"}");
            } catch (Exception e) {
                e.printStackTrace();

            }

        } else if (uri == HomeActivity.cancelManageGroupUri) {
            myGroup(null);
        } else if (uri == HomeActivity.updateGroupUri) {
            myGroup(null);
        } else if (uri == HomeActivity.cancelUpdateGroupUri) {
            myGroup(null);
        } else if (uri == HomeActivity.joinGroupUri) {
            applyGroup(null);
        } else if (uri == HomeActivity.applyJoinGroupUri) {
            appliedGroup(null);
        } else if (uri == HomeActivity.cancelApplyJoinGroupUri) {
            appliedGroup(null);
        } else if (uri == HomeActivity.myGroupUri) {
            myGroup(null);
        } else if (uri == HomeActivity.listRequestsUri) {
            listRequest(null);
        } else if (uri == HomeActivity.historyUri) {
            showHistory(null);
        } else if (uri == HomeActivity.favHistoryUri) {
            showFavHistory(null);
        } else if (uri == HomeActivity.blacklistDriverUri) {
            showBlacklistDriver(null);
        } else if (uri == HomeActivity.blacklistClientUri) {
            showBlacklistClient(null);
        } else if (uri == HomeActivity.scoreCurrentUri) {
            showScoreCurrent(null);
        } else if (uri == HomeActivity.scoreLastUri) {
            showScoreLast(null);
        }
    }

    /**
     * fragmentName routes a tapped row. History rows load their ride log and request rows try to
     * lock the ride; any other name is ignored.
     */
    @Override
    public void onListFragmentInteraction(String fragmentName, CallCarRequests.CallCarRequest item) {
        switch (fragmentName) {
            case "HistoryFragment":
                historyDetail(item);
                break;
            case "RequestFragment":
                lockRequest(item);
                break;
        }
    }

    /**
     * Removes the first request with this id while holding the lock, then recounts visible
     * requests on the UI thread for the button label. The fragment receives the full list. An
     * unknown id changes nothing. For example, with one own request, one visible request and one
     * hidden request, the label reads (2).
     */
    public void removeRequestItem(int requestId) {
        synchronized (lock) {
            int index = -1;
            for (int i = 0; i < requests.size(); i++) {
                if (requests.get(i).id == requestId) {
                    index = i;
                    break;
                }
            }
            Log.d(TAG, "remove index=" + index);
            if (index >= 0) {
                requests.remove(index);
                // The recount runs later on the main thread and takes the lock again, so it counts
                // the list as it stands at that moment, not as it stood at removal.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            List<CallCarRequests.CallCarRequest> callCarRequests = new ArrayList<>();
                            for (CallCarRequests.CallCarRequest request : requests) {
                                Boolean isRequestVisible = RequestVisibleUtil.isRequestVisible(request, getDriverGroups(), HomeActivity.this, HomeActivity.this.mobile);
                                // The driver's own requests always count; other drivers' requests
                                // count only when RequestVisibleUtil reports them visible.
                                if (!(request.requestDriverId == driverId)) {
                                    if (isRequestVisible) {

                                        callCarRequests.add(request);
                                    }
                                } else {
                                    callCarRequests.add(request);
                                }
                            }
                            acceptRequestButton.setText(getString(R.string.accept_request) + " (" + callCarRequests.size() + ")");
                            requestFragement.updateItems(requests);
                        }
                    }
                });
            }
        }
    }


    /**
     * Posts the token and ride id to the rideLog endpoint. On success it builds a new detail
     * fragment with the tapped item and the returned log and shows it on the UI thread. success
     * false hands errorCode to displayError. Network failures and unparsable replies show a
     * try-again alert.
     */
    private void historyDetail(final CallCarRequests.CallCarRequest item) {
        try {
            final HomeActivity activity = this;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);
            jsonObject.put("ride_id", item.id);
            RequestBody requestBody = RequestBody.create(JSON, jsonObject.toString());
            String url = getUrl("rideLog");
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            HttpUtils.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "rideLog request result fail", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayAlert(R.string.network_error, R.string.try_again_later).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The response body can be read only once, so it is read into responseStr
                    // before it is parsed and logged.
                    String responseStr = response.body().string();
                    Log.d(TAG, "rideLog request result=" + responseStr);

                    try {
                        JSONObject responseJson = new JSONObject(responseStr);
                        boolean success = responseJson.getBoolean("success");
                        if (success) {
                            // The fragment is built and filled on the OkHttp thread but shown only
                            // from the UI thread.
                            historyDetailFragment = HistoryDetailFragment.newInstance(token);
                            historyDetailFragment.setSelectedItem(item);
                            historyDetailFragment.setLog(responseJson.getJSONArray("log"));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showHistoryDetail(null);
                                }
                            });
                        } else {
                            final int errorCode = responseJson.getInt("errorCode");
                            displayError(activity, errorCode, R.string.accept_request_error);
                        }
                        Log.d(TAG, "rideLog result=" + responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayAlert(R.string.network_error, R.string.try_again_later).show();
                            }
                        });
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayAlert(R.string.history_error, R.string.try_again_later).show();
                }
            });
        }
    }

    /**
     * Asks the server to lock the ride for this driver before the accept screen opens. success
     * true moves to AcceptRequestFragment with the item and the current coordinates; success false
     * shows a fixed alert that the ride was not obtained. Network and parse errors show a
     * try-again alert.
     */
    private void lockRequest(final CallCarRequests.CallCarRequest item) {
        try {
            final HomeActivity activity = this;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "lock");
            jsonObject.put("token", token);
            jsonObject.put("ride_id", item.id);
            jsonObject.put("driver_mobile", mobile);
            RequestBody requestBody = RequestBody.create(JSON, jsonObject.toString());
            String url = getUrl("lock");
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            HttpUtils.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "lock request result fail", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayAlert(R.string.network_error, R.string.try_again_later).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    String responseStr = response.body().string();
                    Log.d(TAG, "lock request result=" + responseStr);
                    try {
                        JSONObject responseJson = new JSONObject(responseStr);
                        boolean success = responseJson.getBoolean("success");
                        if (success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    acceptRequestFragment.setSelectedItem(item);
                                    acceptRequestFragment.setCurrentLatitude(currentLatitude);
                                    acceptRequestFragment.setCurrentLongitude(currentLongitude);
                                    showAcceptRequest(null);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayAlert(activity, "接貨錯誤", "其他司機在接貨中").show();
                                }
                            });
                        }
                        Log.d(TAG, "create RideRequest result=" + responseStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayAlert(R.string.network_error, R.string.try_again_later).show();
                            }
                        });
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayAlert(R.string.accept_request_error, R.string.try_again_later).show();
                }
            });
        }
    }

    /**
     * With CALL_PHONE granted it dials the number directly with ACTION_CALL and waits for a result
     * under the caller's requestCode. A denial only logs, and no call starts.
     */
    public void callCustomer(final String mobile, final int requestCode) {
        askCompactPermission(Manifest.permission.CALL_PHONE, new PermissionResult() {
            @Override
            public void permissionGranted() {
                Intent dialIntent = new Intent(Intent.ACTION_CALL);
                dialIntent.setData(Uri.parse("tel:" + mobile));
                startActivityForResult(dialIntent, requestCode);
            }

            @Override
            public void permissionDenied() {
                Log.d(TAG, "no call permission granted!");
            }

            @Override
            public void permissionForeverDenied() {

            }
        });
    }

    /**
     * MyGroupFragment and UpdateGroupFragment pass the tapped index, which is stored first because
     * the next screens are built from selectedGroupIndex. An ApplyGroupFragment event ignores the
     * index and the item and opens the applied list.
     */
    @Override
    public void onGroupListFragmentInteraction(String fragmentName, int groupIndex, DriverGroups.DriverGroup item) {
        if (fragmentName.equals("MyGroupFragment")) {
            selectedGroupIndex = groupIndex;
            manageMember(null);
        } else if (fragmentName.equals("ApplyGroupFragment")) {
            appliedGroup(null);
        } else if (fragmentName.equals("UpdateGroupFragment")) {
            selectedGroupIndex = groupIndex;
            updateGroup(null);
        }
    }

    /**
     * Starts the login screen and finishes this one. finish leads to onDestroy, which stops the
     * timers, closes the socket, unbinds both services and releases the wake lock.
     */
    public void logout() {
        startActivity(new Intent(this, LoginActivity.class));
        shouldPlaySound = false;
        finish();
    }

    /**
     * Each switch goes on the back stack, replaces the frame's content and uses the title as the
     * fragment tag. An exception, such as a commit after the state has been saved, is logged and
     * the switch does not happen.
     */
    public void changeFragment(Fragment targetFragment, String title) {
        try {
            // The drawer closes first, so navigation from the drawer never leaves it open over the
            // new screen.
            drawer_close();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().addToBackStack(null);
            transaction.replace(R.id.frame, targetFragment, title);
            transaction.commit();
        } catch (Exception ex) {
            Log.e("catch", ex.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CALL_CUSTOMER must equal the requestCode that callCustomer passed to
        // startActivityForResult for the call to be matched here.
        if (requestCode == REQUEST_CALL_CUSTOMER) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "call customer success");
            } else {
                Log.d(TAG, "call customer fail");
                // Any result other than RESULT_OK goes on to the accept screen through finishCall.
                acceptRequestFragment.finishCall();
            }
        } else if (requestCode == REUQEST_GPS) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, data.getStringExtra("result"), Toast.LENGTH_SHORT).show();
                getCurrentlocation();
            }
        }

    }

    /**
     * Returns the live list, not a copy. It is rebuilt under lock whenever an init reply arrives.
     */
    public List<DriverGroups.DriverGroup> getDriverGroups() {
        return driverGroups;
    }

    public Set<Integer> getDriverGroupIdSet() {
        return myDriverGroupIdSet;
    }

    /**
     * Called on every status timer tick to keep the socket in use. If send throws, the socket is
     * closed with the normal-closure code, and any error during that close is ignored.
     */
    public void sendPingToWs() {
        try {
            if (ws != null) {
                ws.send("{\"action\":\"ping\"}");
            }
        } catch (Exception e) {
            if (ws != null) {
                try {
                    ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "normal close");
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Adds a line for each pending ride whose status is PICKED_NO_ANSWER, with the from and to
     * addresses and, if present, the accept location. An empty message shows nothing. Otherwise it
     * may play the ride alert and shows the dialog, which closes itself after 15 seconds.
     */
    private void showCallNoAnswerDialog(Map<Integer, PendingStatusRequest> rideStatusMap){
        StringBuffer message = new StringBuffer(1024);
        for(PendingStatusRequest statusRequest: rideStatusMap.values()){
            if(statusRequest.getStatus().equals("PICKED_NO_ANSWER")){
                message.append(statusRequest.getFromAddr() + " 去 " + statusRequest.getToAddr());
                if(statusRequest.getAcceptLocation() != null){message.append(" 在 " + statusRequest.getAcceptLocation());}
                message.append(" 未能聯絡乘客\n");
            }
        }
        if(message.length()>0){
            if(shouldPlaySound){
                playIncomingRideAlert();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.call_no_answer)
                    .setMessage(message.toString())
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            // Created before the timer so the timer's onFinish can check and dismiss this same
            // dialog.
            Dialog alert = builder.create();
            // auto-dismiss the dialog after 15 seconds
            new CountDownTimer(15000, 1000) {
                public void onTick(long millisUntilFinished) {

                }
                public void onFinish() {
                    if(alert.isShowing()){
                        alert.dismiss();
                    }
                }
            }.start();
            // The timer starts just before show, so the 15 seconds count from about when the
            // dialog appears. The confirm button can still close it sooner.
            alert.show();
        }
    }

    /**
     * Adds a line for each pending ride that carries a driver name, naming that driver and the
     * accept location if present. The status poll sets the name when a PENDING ride turns
     * ACCEPTED, PICKED or PICKED_NO_ANSWER. The dialog uses the same sound and 15-second close as
     * the no-answer dialog.
     */
    private void showRideAcceptDialog(Map<Integer, PendingStatusRequest> rideStatusMap){
        StringBuffer message = new StringBuffer(1024);
        for(PendingStatusRequest statusRequest: rideStatusMap.values()){
            if(statusRequest.getDriverName() != null){
                message.append(statusRequest.getFromAddr() + " 去 " + statusRequest.getToAddr() + " 已被 " + statusRequest.getDriverName());
                if(statusRequest.getAcceptLocation() != null){message.append(" 在 " + statusRequest.getAcceptLocation());}
                message.append(" 接貨\n");
            }
        }
        if(message.length() > 0){
            if(shouldPlaySound){
                playIncomingRideAlert();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.ride_request_accepted)
                    .setMessage(message.toString())
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            Dialog alert = builder.create();
            // auto-dismiss the dialog after 15 seconds
            new CountDownTimer(15000, 1000) {
                public void onTick(long millisUntilFinished) {

                }
                public void onFinish() {
                    if(alert.isShowing()){
                        alert.dismiss();
                    }
                }
            }.start();
            alert.show();
        }
    }

    /**
     * Both timers start three seconds after the activity becomes visible. Any queued copy is
     * removed first, so only one chain of each runs. The sound preference is reloaded each time.
     */
    @Override
    public void onStart() {
        Log.d(TAG, "event: onStart");
        super.onStart();
        handler.removeCallbacks(requestUpdateTimer);
        statusUpdateHandler.removeCallbacks(statusUpdateTimer);
        handler.postDelayed(requestUpdateTimer, 3000);
        statusUpdateHandler.postDelayed(statusUpdateTimer, 3000);
        SharePreferencesManager sharePreferencesManager = new SharePreferencesManager(this);
        shouldPlaySound = sharePreferencesManager.getBoolean("rideArrivingSound");
    }

    /**
     * Removes the queued runs of both timers while the activity is not visible. A pending
     * reconnectTimer stays scheduled.
     */
    @Override
    public void onStop() {
        Log.d(TAG, "event: onStop");
        super.onStop();
        handler.removeCallbacks(requestUpdateTimer);
        statusUpdateHandler.removeCallbacks(statusUpdateTimer);
    }

    /**
     * Current token, which relogin can replace while the activity runs.
     */
    public String getToken() {
        return token;
    }

    /**
     * Callbacks run on OkHttp's socket thread. Changes to requests are made while holding lock,
     * and view changes are posted with runOnUiThread.
     */
    private final class EchoWebSocketListener extends WebSocketListener {
        /**
         * 1000 is the WebSocket close code for a normal closure.
         */
        private static final int NORMAL_CLOSURE_STATUS = 1000;

        @Override
        public void onOpen(WebSocket webSocket, final Response response) {
            // Every new socket, including each one opened by reconnectTimer, identifies itself
            // with the token at once. The init case in onMessage handles the reply.
            webSocket.send("{\"action\":\"init\", \"token\":\"" + token + "\", \"version\":\"6.6.5\"}");

            Log.d(TAG, "ws: opon : ");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {

            // Any text frame shows the connection is alive, so the reconnect flag is cleared.
            shouldReconnectWs = false;
            Log.d(TAG, "ws: Receiving : " + text);
            try {
                JSONObject result = new JSONObject(text);
                if (result.has("action")) {
                    String action = result.getString("action");

                    if (result.has("score")) {
                        int score = result.getInt("score");
                        ScoreUtil.getInstance().setScore(score);
                    }

                    switch (action) {
                        // When success is true, the whole picture is rebuilt: server time, group
                        // membership and the request list are replaced rather than merged.
                        case "init":
                            if (result.getBoolean("success")) {
                                String strCurrentTime = "";
                                Date currentTime = null;
                                if (result.has("currentTime")) {
                                    strCurrentTime = result.getString("currentTime");
                                    try {
                                        // The pattern yyyy-MM-dd HH:mm:ss is parsed in the
                                        // device's default time zone. On a parse failure the stack
                                        // trace is printed and currentTime stays null, so the
                                        // offset block below is skipped.
                                        currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(strCurrentTime);
                                        ServerTimeUtil.getInstance().setServerTime(currentTime.getTime());
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                }

                                if (currentTime != null) {
                                    Calendar deviceTime = Calendar.getInstance();
                                    long diff = Math.abs(deviceTime.getTime().getTime() - currentTime.getTime());
                                    // the clock offset is measured but not applied
                                    secondDiff = 0;
                                }
                                // Groups are parsed before requests because
                                // CallCarRequests.fromJson receives myDriverGroupIdSet, which must
                                // already hold the new ids.
                                if (result.has("my_driver_group")) {
                                    JSONArray myDriverGroup = result.getJSONArray("my_driver_group");
                                    synchronized (lock) {
                                        driverGroups.clear();
                                        myDriverGroupIdSet.clear();
                                        for (int i = 0; i < myDriverGroup.length(); i++) {
                                            JSONObject myDriverGroupJson = myDriverGroup.getJSONObject(i);
                                            int groupId = myDriverGroupJson.getInt("id");
                                            String groupName = myDriverGroupJson.getString("group_name");
                                            String groupImageFile = myDriverGroupJson.getString("group_image_file");
                                            String groupDescription = myDriverGroupJson.getString("group_description");
                                            String ownerMobile = myDriverGroupJson.getString("owner_mobile");
                                            String hideRequest = myDriverGroupJson.getString("hide_request");
                                            // Read as int and widened to long for the DriverGroup
                                            // constructor.
                                            int membershipFee = myDriverGroupJson.getInt("membershipFee");
                                            myDriverGroupIdSet.add(groupId);
                                            DriverGroups.DriverGroup driverGroup = new DriverGroups.DriverGroup(groupId, groupName, ownerMobile, groupDescription, groupImageFile, new ArrayList<>(), new ArrayList<>(), 0, hideRequest, (long)membershipFee);
                                            driverGroups.add(driverGroup);
                                        }
                                    }
                                }

                                if (result.has("requests")) {
                                    JSONArray requestArr = result.getJSONArray("requests");
                                    synchronized (lock) {
                                        Log.d(TAG, "clear hiddenRequest");
                                        // Cleared and refilled in one locked block, so the request
                                        // timer never sees a list that is only half built.
                                        requests.clear();
                                        List<CallCarRequests.CallCarRequest> jsonResult = CallCarRequests.fromJson(requestArr, driverId, myDriverGroupIdSet, secondDiff, groupTransitionInterval);
                                        for (int i = 0; i < jsonResult.size(); i++) {
                                            requests.add(jsonResult.get(i));
                                        }
                                    }
                                }

                            }
                            break;
                        // Updates the server time, then inserts the parsed request at the front
                        // unless a request with the same id is already listed. No view is touched
                        // here; the next request timer tick refreshes the fragment and the count.
                        case "add":
                            if (result.has("currentTime")) {
                                String strCurrentTime = result.getString("currentTime");
                                Date currentTime = null;
                                try {
                                    currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(strCurrentTime);
                                    ServerTimeUtil.getInstance().setServerTime(currentTime.getTime());
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                if (currentTime != null) {
                                    Calendar cal = Calendar.getInstance();
                                    long diff = Math.abs(cal.getTime().getTime() - currentTime.getTime());
                                    secondDiff = 0;
                                }
                            }

                            if (result.has("request")) {
                                Log.d(TAG, "ws : add");

                                // Parsed outside the lock; only the lookup and the insert hold it.
                                CallCarRequests.CallCarRequest request = CallCarRequests.fromJson(result.getJSONObject("request"), driverId, myDriverGroupIdSet, secondDiff, groupTransitionInterval);

                                boolean isContainRequest;
                                synchronized (lock) {
                                    int index = 0;
                                    for (index = 0; index < requests.size(); index++) {
                                        if (requests.get(index).id == request.id) {
                                            break;
                                        }
                                    }
                                    // index equals the size only when the loop ran to the end
                                    // without a match. For example, ids [7, 9] with a new id 5 end
                                    // at index 2, which equals the size, so 5 is not yet listed.
                                    isContainRequest = (index != requests.size());
                                }
                                // add the request only if it is not listed yet
                                if (!isContainRequest) {
                                    Log.d(TAG, "add request to now");
                                    // New requests go to the front, so the list runs newest first.
                                    synchronized (lock) {
                                        requests.add(0, request);
                                    }
                                }
                            }
                            break;
                        // ride_id arrives as a string and is parsed to int. A non-numeric value
                        // throws, and the outer catch drops the frame.
                        case "remove":
                            if (result.has("currentTime")) {
                                String strCurrentTime = result.getString("currentTime");
                                try {
                                    Date currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(strCurrentTime);
                                    ServerTimeUtil.getInstance().setServerTime(currentTime.getTime());
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            if (result.has("ride_id")) {
                                String rideId = result.getString("ride_id");
                                int rideIdToRemove = Integer.parseInt(rideId);

                                //remove request
                                synchronized (lock) {
                                    // Same removal, recount and fragment update as
                                    // removeRequestItem.
                                    int indexToRemove = -1;
                                    for (int i = 0; i < requests.size(); i++) {
                                        if (requests.get(i).id == rideIdToRemove) {
                                            indexToRemove = i;
                                            break;
                                        }
                                    }
                                    Log.d(TAG, "remove index=" + indexToRemove);
                                    if (indexToRemove >= 0) {
                                        requests.remove(indexToRemove);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                synchronized (lock) {
                                                    List<CallCarRequests.CallCarRequest> callCarRequests = new ArrayList<>();
                                                    for (CallCarRequests.CallCarRequest request : requests) {
                                                        Boolean isRequestVisible = RequestVisibleUtil.isRequestVisible(request, getDriverGroups(), HomeActivity.this, HomeActivity.this.mobile);
                                                        if (!(request.requestDriverId == driverId)) {
                                                            if (isRequestVisible) {

                                                                callCarRequests.add(request);
                                                            }
                                                        } else {
                                                            callCarRequests.add(request);
                                                        }
                                                    }
                                                    acceptRequestButton.setText(getString(R.string.accept_request) + " (" + callCarRequests.size() + ")");
                                                    requestFragement.updateItems(requests);
                                                }
                                            }
                                        });
                                    }
                                }

                            }
                            break;
                        // Replaces the tip prefix of requestOption for every request with this id.
                        // If the trimmed option has a space, its first token is dropped and the
                        // rest is kept. For example, 千足金+20 cash with tipsValue 30 becomes 千足金+30
                        // cash, and with tipsValue 0 it becomes 千足金 cash. An option without a
                        // space, such as cash, is kept whole and gets the prefix in front.
                        case "changePrice":
                            int tipsValue = result.getInt("tipsValue");
                            int rideId = result.getInt("ride_id");
                            if (result.has("currentTime")) {
                                String strCurrentTime = result.getString("currentTime");
                                try {
                                    Date currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(strCurrentTime);
                                    ServerTimeUtil.getInstance().setServerTime(currentTime.getTime());
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                            synchronized (lock) {
                                for (CallCarRequests.CallCarRequest request : requests) {
                                    if (request.id == rideId) {
                                        String tempRequestOption = request.requestOption;
                                        String[] requestOptions = tempRequestOption.trim().split(" ", 2);
                                        if (requestOptions.length == 2) {
                                            tempRequestOption = requestOptions[1];
                                        }
                                        // -1 already fails the check for greater than zero, so any
                                        // value of zero or below gives the bare prefix.
                                        if (tipsValue != -1 && tipsValue > 0L) {
                                            request.requestOption = "千足金+" + tipsValue + " " + tempRequestOption;
                                        } else {
                                            request.requestOption = "千足金 " + tempRequestOption;
                                        }
                                    }
                                }
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                            break;
                        // Same removal and recount as remove, but ride_id is read with getInt. A
                        // missing ride_id throws before the time update and drops the frame.
                        case "cancel":
                            int requestId = result.getInt("ride_id");
                            if (result.has("currentTime")) {
                                String strCurrentTime = result.getString("currentTime");
                                try {
                                    Date currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(strCurrentTime);
                                    ServerTimeUtil.getInstance().setServerTime(currentTime.getTime());
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            synchronized (lock) {
                                int removeIndex = -1;
                                for (int i = 0; i < requests.size(); i++) {
                                    if (requests.get(i).id == requestId) {
                                        removeIndex = i;
                                        break;
                                    }
                                }
                                Log.d(TAG, "remove index=" + removeIndex);
                                if (removeIndex >= 0) {
                                    requests.remove(removeIndex);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            synchronized (lock) {
                                                List<CallCarRequests.CallCarRequest> callCarRequests = new ArrayList<>();
                                                for (CallCarRequests.CallCarRequest request : requests) {
                                                    Boolean isRequestVisible = RequestVisibleUtil.isRequestVisible(request, getDriverGroups(), HomeActivity.this, HomeActivity.this.mobile);
                                                    if (!(request.requestDriverId == driverId)) {
                                                        if (isRequestVisible) {
                                                            callCarRequests.add(request);
                                                        }
                                                    } else {
                                                        callCarRequests.add(request);
                                                    }
                                                }
                                                acceptRequestButton.setText(getString(R.string.accept_request) + " (" + callCarRequests.size() + ")");
                                                requestFragement.updateItems(requests);
                                            }
                                        }
                                    });
                                }
                            }
                            break;
                        // Unknown actions are only logged. Their score field has already been
                        // applied above.
                        default:
                            Log.d(TAG, "ws: unhandled action:" + action);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Log.d("HomeActivity", "ws: Receiving bytes : " + bytes.hex());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {

            Log.d("HomeActivity", "ws: Closing : " + code + " / " + reason + ", reconnectTimer=" + String.valueOf(reconnectTimer));
            handler.removeCallbacks(reconnectTimer);
            handler.postDelayed(reconnectTimer, 5 * 1000);
            shouldReconnectWs = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(HomeActivity.this, "網絡錯誤，請檢查網絡及重新登入再試", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Log.d("HomeActivity", "Error : " + t.getMessage());
            Log.d(TAG, "ws: onfailed");
            //try to reconnect after 5 seconds

            Log.d(TAG, "ws: before try to reconnect" + t.getMessage() + ", reconnectTimer=" + String.valueOf(reconnectTimer));
            handler.removeCallbacks(reconnectTimer);
            handler.postDelayed(reconnectTimer, 5 * 1000);
            shouldReconnectWs = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(HomeActivity.this, "網絡錯誤，請檢查網絡及重新登入再試", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Binding with BIND_AUTO_CREATE keeps AppClockService running while this activity is bound.
     * The callbacks only log and take the service from its local binder into a local variable.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("BaseActivity", "onServiceConnected");
            AppClockService clockService = ((AppClockService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d("BaseActivity", "onServiceDisconnected");
        }
    };


    /**
     * Same handling for DriverScoreService, which onCreate binds with the token in the intent.
     */
    private ServiceConnection mDriverScoreConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("BaseActivity", "onServiceConnected");
            DriverScoreService scoreService = ((DriverScoreService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d("BaseActivity", "onServiceDisconnected");
        }
    };


    /**
     * Pager adapter holding fragments and titles in two parallel lists. addFragment appends to
     * both, so position i of one matches position i of the other.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Replaces ws with a new socket and listener when ws is not null. The new listener's onOpen
     * sends init, and its reply rebuilds groups and requests.
     */
    private Runnable reconnectTimer = new Runnable() {
        @Override
        public void run() {
            //reconnect ws again
            Request request = new Request.Builder().url(wsUrl).build();
            EchoWebSocketListener listener = new EchoWebSocketListener();
            if (ws != null) {
                ws = HttpUtils.getClient().newWebSocket(request, listener);
                Log.d(TAG, "try to reconnect ws and send init");
            }

        }
    };

    /**
     * Ids of requests already counted as seen. An id not in the set marks a new ride for the
     * sound. Ids are never removed, so a ride that leaves the list and returns does not sound
     * again.
     */
    Set<Integer> displayedRideSet= new HashSet<>();
    /**
     * Runs about once a second on the main looper. It does occasional cleanup of old rides, tracks
     * connectivity, drops expired requests, counts the visible ones, plays the new-ride sound and
     * fetches the blacklist until that succeeds. It then reposts itself.
     */
    private Runnable requestUpdateTimer = new Runnable() {
        @Override
        public void run() {
            Calendar now = Calendar.getInstance();
            int minute = now.get(Calendar.MINUTE);
            int second = now.get(Calendar.SECOND);
            // The cleanup runs when both the minute and the second are multiples of ten: 10:20:30
            // matches and 10:21:30 does not. Ticks come about a second apart, so it can run up to
            // six times within such a minute.
            if (minute % 10 == 0 && second % 10 == 0) {
                //periodically delete ended rides accepted more than 12 hours ago
                try {
                    dao.deleteAcceptedEndStatusAfter12Hour(getApplicationContext(), driverId);
                    Log.d(TAG, "deleteAcceptedEndStatusAfter12Hour");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, e.getMessage());
                }
            }


            // A null active network counts as disconnected.
            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
            Log.d(TAG, "network status  " + isConnected);
            // If the previous tick saw no network, init is resent on the socket so the reply
            // refreshes groups and requests. The current connectivity is then recorded in both
            // branches.
            if (!isConnectedToNetwork) {
                ws.send("{\"action\":\"init\", \"token\":\"" + token + "\", \"version\":\"6.6.5\"}");
                isConnectedToNetwork = true;
                isConnectedToNetwork = isConnected;
            } else {
                isConnectedToNetwork = isConnected;
            }


            Boolean hasNewRide = false;
            final List<CallCarRequests.CallCarRequest> callCarRequests = new ArrayList<>();

            //refresh request list
            synchronized (lock) {
                Iterator<CallCarRequests.CallCarRequest> iterator = requests.iterator();
                while (iterator.hasNext()) {
                    CallCarRequests.CallCarRequest request = iterator.next();
                    // A request stays only if at least one of its driver groups expires after the
                    // server time. A request with an empty group list is removed as well, because
                    // the flag stays false.
                    Boolean isExpiryTimeInFuture = false;
                    for(RequestDriverGroup driverGroup: request.requestDriverGroupList){
                        if(driverGroup.expiryTime.after(ServerTimeUtil.getInstance().getServerTime())){
                            isExpiryTimeInFuture = true;
                        }
                    }
                    if(!isExpiryTimeInFuture){
                        iterator.remove();
                    }
                }
                // The fragment receives the full pruned list; the visibility filter below affects
                // only the count and the sound.
                requestFragement.updateItems(requests);

                for (CallCarRequests.CallCarRequest request : requests) {
                    Boolean isRequestVisible = RequestVisibleUtil.isRequestVisible(request, getDriverGroups(), HomeActivity.this, HomeActivity.this.mobile);
                    // Own requests always count and can trigger the sound; other drivers' requests
                    // do so only when visible.
                    if (!(request.requestDriverId == driverId)) {
                        if (isRequestVisible) {
                            callCarRequests.add(request);
                            if(!displayedRideSet.contains(request.id)){
                                hasNewRide = true;
                                displayedRideSet.add(request.id);
                            }
                        }
                    } else {
                        callCarRequests.add(request);
                        if(!displayedRideSet.contains(request.id)){
                            hasNewRide = true;
                            displayedRideSet.add(request.id);
                        }
                    }
                }
            }

            // The sound plays at most once per tick, however many new rides arrived.
            if (shouldPlaySound && hasNewRide) {
                play();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    acceptRequestButton.setText(getString(R.string.accept_request) + " (" + callCarRequests.size() + ")");
                }
            });
            // Retries on each tick until a fetch succeeds and sets the flag.
            if (!isSyncClientBlacklist) {
                getBlacklist();
            }

            // Removing before reposting keeps one chain even if onStart already posted another
            // copy.
            handler.removeCallbacks(requestUpdateTimer);
            handler.postDelayed(requestUpdateTimer, 1000);
        }
    };

    /**
     * True while a ride_status request is in flight, so no tick starts a second one. Both
     * callbacks clear it.
     */
    private Boolean isUpdatingStatus = false;
    /**
     * Pings the socket on each tick. When the database holds pending rides and no poll is running,
     * it posts their ids to getRideStatus; otherwise it reposts after STATUS_UPDATE_DELAY.
     */
    private Runnable statusUpdateTimer = new Runnable() {
        @Override
        public void run() {
            // A reply that arrives after onStop posts this again: it stops here, and onStart
            // starts it again.
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                return;
            }
            sendPingToWs();
            // Rides the local database still tracks for status updates, each with its id, stored
            // status and addresses.
            List<PendingStatusRequest> pendingRequests = dao.getConcurrentRideId(getApplicationContext());
            if (pendingRequests.size() > 0 && !isUpdatingStatus) {
                isUpdatingStatus = true;
                //if current ride status is PENDING, it should getRideStatuses from server
                List<Integer> rideIds = new ArrayList<Integer>();
                // Keyed by ride id so each returned ride finds its local record. If an id appears
                // twice, the last entry wins.
                final Map<Integer, PendingStatusRequest> rideStatusMap = new HashMap<>();
                Log.d(TAG, "Found more than on pending history:" + pendingRequests);
                //multiple ride id
                for(PendingStatusRequest statusRequest: pendingRequests){
                    rideIds.add(statusRequest.getRideId());
                    rideStatusMap.put(statusRequest.getRideId(), statusRequest);
                }
                Map<String, Object> map = new HashMap<>();
                map.put("token", token);
                // Gson writes the Integer array as a JSON array; pending ids 12 and 15 give
                // ride_ids [12,15].
                map.put("ride_ids", rideIds.toArray(new Integer[rideIds.size()]));
                map.put("action", "ride_status");
                // serializeNulls keeps a null token in the body as an explicit null field.
                Gson gson = new GsonBuilder().serializeNulls().create();
                String json = gson.toJson(map);
                RequestBody body = RequestBody.create(BaseActivity.JSON, json);
                Request request = new Request.Builder()
                        .url(BaseActivity.getUrl("getRideStatus"))
                        .post(body)
                        .build();
                HttpUtils.getClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failed request retries after STATUS_UPDATE_DELAY and frees the
                        // in-flight flag.
                        statusUpdateHandler.removeCallbacks(statusUpdateTimer);
                        statusUpdateHandler.postDelayed(statusUpdateTimer, STATUS_UPDATE_DELAY);
                        isUpdatingStatus = false;
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        try {
                            String responseStr = response.body().string();
                            Log.d(TAG, "getRideStatus result=" + responseStr);

                            JSONObject responseJson = new JSONObject(responseStr);
                            JSONArray rides = responseJson.getJSONArray("rides");
                            for (int i = 0; i < rides.length(); i++) {

                                JSONObject ride = rides.getJSONObject(i);
                                // Read as long and narrowed with intValue for the database calls
                                // and the map lookup.
                                Long rideId = ride.getLong("ride_id");
                                String status = ride.getString("status");
                                String driverMobile = ride.getString("driver_mobile");
                                String carNo = ride.getString("car_no");
                                String driverName = ride.getString("driver_name");
                                String acceptAddress = null;
                                if (ride.has("accept_address")) {
                                    acceptAddress = ride.getString("accept_address");
                                }
                                // A missing accept_address becomes empty text, so the accept
                                // location stored below is never null.
                                if (acceptAddress == null) {
                                    acceptAddress = "";
                                }
                                List<CallCarRequests.CallCarRequest> requestList = dao.getRideById(HomeActivity.this, rideId.intValue());
                                String groupName = "";
                                if (ride.has("picked_group_name")) {
                                    groupName = ride.getString("picked_group_name");
                                }
                                int score = 0;
                                if (ride.has("score")) {
                                    score = ride.getInt("score");
                                }
                                // Every returned ride is written back to the database before the
                                // dialog checks. picked_group_name defaults to empty text and
                                // score to 0.
                                dao.updateRideStatus(HomeActivity.this, driverMobile, driverName, status, rideId.intValue(), groupName, score, mobile);
                                //manage ride detail

                                PendingStatusRequest statusRequest = rideStatusMap.get(rideId.intValue());
                                // A ride stored as PENDING that is now ACCEPTED, PICKED or
                                // PICKED_NO_ANSWER gets the driver name and accept address, which
                                // puts it into the accept dialog.
                                if(statusRequest != null && statusRequest.getStatus().equals("PENDING") && (status.equals("ACCEPTED")
                                        || status.equals("PICKED") || status.equals("PICKED_NO_ANSWER"))){
                                    statusRequest.setDriverName(driverName);
                                    statusRequest.setAcceptLocation(acceptAddress);
                                }
                                // An ACCEPTED ride that is now PICKED_NO_ANSWER gets that status
                                // for the no-answer dialog only when the first database row for
                                // the ride has requestDriverId equal to driverId.
                                if(statusRequest != null && statusRequest.getStatus().equals("ACCEPTED") && status.equals("PICKED_NO_ANSWER")){
                                    if(requestList.size()>0){
                                        if(requestList.get(0).requestDriverId == driverId){
                                            statusRequest.setStatus(status);
                                        }
                                    }

                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The reply can arrive after the activity is destroyed; in
                                    // that case no fragment is updated and no dialog is shown.
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    // The history list and the history count are both refreshed
                                    // from the ended rides just written.
                                    historyFragement.updateItems(dao.getEndStatusFromDB(HomeActivity.this));
                                    updateHistoryCount();
                                    showRideAcceptDialog(rideStatusMap);
                                    showCallNoAnswerDialog(rideStatusMap);
                                }
                            });
                        } catch (JSONException e) {
                            // malformed response: skip this round
                        } finally {
                            // Runs even after a parse error or a body read error, so the poll
                            // continues one second later and the in-flight flag is always cleared.
                            statusUpdateHandler.removeCallbacks(statusUpdateTimer);
                            statusUpdateHandler.postDelayed(statusUpdateTimer, 1000);
                            isUpdatingStatus = false;
                        }

                    }
                });

            }else{
                // Also taken while a poll is in flight. The reply's finally removes this post and
                // reposts, so only one chain remains.
                statusUpdateHandler.removeCallbacks(statusUpdateTimer);
                statusUpdateHandler.postDelayed(statusUpdateTimer, STATUS_UPDATE_DELAY);
                Log.d(TAG, "NO pending history is found");
            }
        }
    };



    public String getAppVersionString() {
        return getResources().getString(R.string.version) + " 6.6.5";
    }

    /**
     * Logs in again with basic auth from mobile and passwd, sending the car number and ANDROID_ID.
     * On success only token is replaced, which later requests read from the field. Failures and
     * success false are only logged.
     */
    public void relogin() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String msg = loginJson(carNo, deviceId);
        RequestBody body = RequestBody.create(JSON, msg);
        String credential = Credentials.basic(mobile, passwd);
        Request request = new Request.Builder()
                .url(getUrl("login"))
                .header("Authorization", credential)
                .post(body)
                .build();
        HttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "relogin result fail", e);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                String responseStr = response.body().string();
                try {
                    JSONObject responseJson = new JSONObject(responseStr);
                    Log.d(TAG, "login result=" + responseStr);
                    boolean success = responseJson.getBoolean("success");
                    if (success) {
                        token = responseJson.getString("token");
                    } else {
                        int errorCode = responseJson.getInt("errorCode");
                        Log.d(TAG, "login fail, display error code=" + errorCode);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * JSONObject.quote escapes both values. String.valueOf turns null into the text null before
     * quoting, so a null carNo gives "car_no":"null".
     */
    String loginJson(String carNo, String deviceId) {
        return "{\"car_no\":" + JSONObject.quote(String.valueOf(carNo)) + ",\"device_id\":" + JSONObject.quote(String.valueOf(deviceId)) + "}";
    }

    /**
     * Fetches the blacklist and keeps only entries of type user, replacing the content of
     * clientBlackList. car_no is optional and defaults to empty text. Network failures, success
     * false and parse errors leave isSyncClientBlacklist false, so the next timer tick tries
     * again.
     */
    public void getBlacklist() {
        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        Gson gson = new GsonBuilder().serializeNulls().create();
        String json = gson.toJson(map);
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(getUrl("getBlacklist"))
                .post(body)
                .build();

        HttpUtils.getClient().newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String result = response.body().string();
                // Parsing and replacement run on the UI thread, the same thread as the request
                // timer that checks isSyncClientBlacklist.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            JSONObject obj = new JSONObject(result);
                            List<Blacklist> resultList = new ArrayList<>();
                            boolean success = obj.getBoolean("success");
                            if (success) {
                                JSONArray array = obj.getJSONArray("blacklist");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject it = array.getJSONObject(i);
                                    String mobile = it.getString("mobile");
                                    String name = it.getString("name");
                                    String carNo = "";
                                    if (it.has("car_no")) {
                                        carNo = it.getString("car_no");
                                    }
                                    String type = it.getString("type");
                                    Blacklist blacklist = new Blacklist();
                                    blacklist.setCarNo(carNo);
                                    blacklist.setMobile(mobile);
                                    blacklist.setName(name);
                                    if ("user".equals(type)) {
                                        resultList.add(blacklist);
                                    }
                                }
                                clientBlackList.clear();
                                clientBlackList.addAll(resultList);
                                isSyncClientBlacklist = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private void showTab(boolean showTab) {
    }
}
