/*
 * Runs HomeActivity's live-ride handling against the WithServer server. Each test logs in driver 1
 * through LoginActivity and builds HomeActivity from the intent it started, while other drivers
 * act directly on the server API through post. Checks read three sources: the server's ride status
 * and log, the local rows in CallCarRequestDAO, and the views of the fragment held in R.id.frame.
 * The saved homeController lets a test destroy Home and log in again to get a fresh one. Most
 * checks poll with TestSupport.waitFor because list refreshes and status changes arrive
 * asynchronously.
 */
package com.raltavel.taxiapp.taxiappdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests.CallCarRequest;
import com.raltavel.taxiapp.taxiappdriver.db.CallCarRequestDAO;
import com.raltavel.taxiapp.taxiappdriver.db.DBHelper;
import com.raltavel.taxiapp.taxiappdriver.fragment.AcceptRequestFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.ForcePickRequestFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.HistoryFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.RequestFragment;
import com.raltavel.taxiapp.taxiappdriver.util.ScoreUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;


/** Live ride requests: lock, accept, call, report, cancel, status polling and the forced pick. */
@RunWith(RobolectricTestRunner.class)
public class RideHandlingTest extends WithServer {

    /**
     * Each call to login replaces this controller, so a test must destroy the old Home through it
     * before logging in again.
     */
    private ActivityController<HomeActivity> homeController;

    /** Logs in as driver 1 and starts HomeActivity, keeping its controller for a restart. */
    private HomeActivity login() throws Exception {
        // The login fields are filled with the server's driver 1 credentials, the same mobile that
        // the tests use as the creator in creatorCancelsOwnLiveRequest.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.contact_no)).setText("61234501");
        ((EditText) login.findViewById(R.id.passwd)).setText("111111");
        ((EditText) login.findViewById(R.id.car_no)).setText("AB1234");
        TestSupport.findButton(login.getWindow().getDecorView(), login.getString(R.string.login)).performClick();
        // This is a one-slot array because the lambda cannot assign a local variable.
        Intent[] home = new Intent[1];
        TestSupport.waitFor(() -> {
            // Every started intent is consumed, and any intent that does not target HomeActivity
            // is dropped while waiting.
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(HomeActivity.class.getName())) {
                home[0] = next;
            }
            return home[0] != null;
        });
        // Home is built from the login intent, so it receives that intent's extras, and the
        // controller is kept for a later destroy.
        homeController = Robolectric.buildActivity(HomeActivity.class, home[0]).setup();
        // Home's start-up work gets 500 ms through TestSupport.run before the activity is
        // returned.
        TestSupport.run(500);
        return homeController.get();
    }

    /** One API call as the driver with this mobile. */
    private JsonObject post(String mobile, String api, JsonObject body) throws Exception {
        // The token is added to the caller's body object, so the server takes the call as coming
        // from the driver with this mobile.
        body.addProperty("token", server.tokenFor(mobile));
        return JsonParser.parseString(TestSupport.post(api, body.toString())).getAsJsonObject();
    }

    /**
     * This builds a body with only ride_id, which is enough for lock, cancel, pickedNoAnswer and
     * rideLog.
     */
    private JsonObject post(String mobile, String api, int rideId) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("ride_id", rideId);
        return post(mobile, api, body);
    }

    /** A public request from → 沙田 for customer 91112222, with the body CreateRequestFragment builds. */
    private static JsonObject rideRequest(String mobile, String from) {
        // Gson's lenient parse accepts the single-quoted keys and values. from and mobile are
        // joined in without escaping, so they must not contain a quote.
        return JsonParser.parseString("{action:'add',user_mobile:'91112222',pickup_address:'" + from + "',drop_address:'沙田',"
                + "drop_address2:'',pickup_location:'12,14',drop_location:'13,12',status:'PENDING',people:4,fDriverGroup:[],"
                + "request_driver_mobile:'" + mobile + "',carArea:'NT',tunnel:0,no_of_stop:1,call_type:'P',tipsValue:0,"
                + "hasPet:false,accessible:false,payment:0,remark:'',request_time:'',expiry_time:'',skip_public:'N'}").getAsJsonObject();
    }

    private int createRide(String mobile, String from) throws Exception {
        // The server's reply carries the new ride's ride_id, which later checks use to look the
        // ride up.
        return post(mobile, "createRideRequest", rideRequest(mobile, from)).get("ride_id").getAsInt();
    }

    /** The accept entry of the ride's server log. */
    private JsonObject acceptLog(int rideId) throws Exception {
        // The third log entry, index 2, is taken, and its info field is a JSON string that gets
        // parsed a second time.
        return JsonParser.parseString(post("61234502", "rideLog", rideId).getAsJsonArray("log").get(2)
                .getAsJsonObject().get("info").getAsString()).getAsJsonObject();
    }

    private static Fragment shown(HomeActivity home) {
        // The fragment currently shown in R.id.frame decides which screen the tests are on.
        return home.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** The shown row with this pickup in the live or forced-pick list, or null. */
    private static View row(HomeActivity home, String from) {
        // Each step tolerates null, because during a switch there may be no fragment, no view or
        // no list.
        View screen = shown(home) == null ? null : shown(home).getView();
        RecyclerView list = screen == null ? null : screen.findViewById(R.id.list);
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
            // Only rows that are bound are checked, since findViewHolderForAdapterPosition returns
            // null for a position that is not laid out.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A row counts only when main_view is visible; contentEquals compares the pickup text
            // as a CharSequence.
            if (holder != null && holder.itemView.findViewById(R.id.main_view).getVisibility() == View.VISIBLE
                    && from.contentEquals(((TextView) holder.itemView.findViewById(R.id.from_addr)).getText())) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** Taps the row once it shows and waits for the accept screen. */
    private static void lockRow(HomeActivity home, String from) throws Exception {
        // The row shows only after the list refreshes, and the accept screen appears only after
        // the lock reply, so there are two waits.
        TestSupport.waitFor(() -> row(home, from) != null);
        // The row is fetched again rather than reused, because the list may rebind between the
        // wait and the click.
        row(home, from).performClick();
        TestSupport.waitFor(() -> shown(home) instanceof AcceptRequestFragment && shown(home).getView() != null);
    }

    /** The next phone call the app starts, past unanswered permission requests. */
    private static IntentForResult nextCall(HomeActivity home) throws Exception {
        IntentForResult[] call = new IntentForResult[1];
        TestSupport.waitFor(() -> {
            // Every for-result intent is consumed until one carries ACTION_CALL.
            IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
            if (next != null && Intent.ACTION_CALL.equals(next.intent.getAction())) {
                call[0] = next;
            }
            return call[0] != null;
        });
        return call[0];
    }

    @Test
    public void lockAcceptCallCustomerAndReportPicked() throws Exception {
        // With location and call permissions granted, both the accept position and the dial come
        // from the app itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        HomeActivity home = login();
        Location fix = new Location("fused");
        fix.setLatitude(22.3193);
        fix.setLongitude(114.1694);
        // The fix is fed directly into Home's listener, and it must appear unchanged as
        // accept_location in the server log.
        home.onLocationChanged(fix);
        // Resent with a bonus of 3 for whoever picks it up from the public pool.
        JsonObject resent = rideRequest("61234502", "旺角");
        resent.addProperty("isResent", true);
        resent.addProperty("driverBonusScore", 3);
        // The ride is created by driver 2, so driver 1 sees it as someone else's request in the
        // public list.
        int rideId = post("61234502", "createRideRequest", resent).get("ride_id").getAsInt();

        lockRow(home, "旺角");
        // This button accepts the ride. The log then shows an arrival_interval of 0 for it.
        home.findViewById(R.id.one_to_five_btn).performClick();
        IntentForResult call = nextCall(home);
        // After accepting, the app dials the customer's mobile from the request.
        assertEquals("tel:91112222", call.intent.getDataString());
        assertEquals("ACCEPTED", server.rideStatus(rideId));
        assertEquals("22.3193,114.1694", acceptLog(rideId).get("accept_location").getAsString());
        assertEquals(0, acceptLog(rideId).get("arrival_interval").getAsInt());
        // The local row is updated to ACCEPTED as well as the server ride.
        assertEquals("ACCEPTED", CallCarRequestDAO.getInstance().getRideById(home, rideId).get(0).status);
        // The history tab's label counts the accepted ride.
        assertEquals("紀錄 (1)", ((TextView) home.findViewById(R.id.show_history_btn)).getText().toString());

        // Back from the dialler, the call-result panel shows.
        shadowOf(home).receiveResult(call.intent, Activity.RESULT_CANCELED, null);
        TestSupport.waitFor(() -> home.findViewById(R.id.call_result_panel).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.accept_call_success_btn).performClick();
        // Reporting success sets the ride to PICKED on the server and switches to the history
        // list.
        TestSupport.waitFor(() -> "PICKED".equals(server.rideStatus(rideId)) && shown(home) instanceof HistoryFragment);
        // The server's score and ScoreUtil's copy must both read 23 after the pick.
        assertEquals(23, server.driver("61234501").get("score").getAsInt());
        assertEquals(23, ScoreUtil.getInstance().getScore());
    }

    @Test
    public void lockHeldByAnotherDriverOrAcceptOfCancelledRideShowsErrorAndStaysOnList() throws Exception {
        HomeActivity home = login();
        int held = createRide("61234502", "旺角");
        TestSupport.waitFor(() -> row(home, "旺角") != null);
        // Driver 3 locks the ride through the API first, so driver 1's tap is refused.
        assertTrue(post("61234503", "lock", held).get("success").getAsBoolean());
        row(home, "旺角").performClick();
        TestSupport.waitFor(() -> "其他司機在接貨中".equals(TestSupport.latestDialogMessage()));
        // After the refusal the app stays on the live list instead of opening the accept screen.
        assertTrue(shown(home) instanceof RequestFragment);

        // Another ride is cancelled between lock and accept.
        int cancelled = createRide("61234502", "太子");
        lockRow(home, "太子");
        // The creator cancels after driver 1 has already locked, so the accept press below arrives
        // too late.
        assertTrue(post("61234502", "cancel", cancelled).get("success").getAsBoolean());
        home.findViewById(R.id.five_to_ten_btn).performClick();
        TestSupport.waitFor(() -> "此柯打已被取消".equals(TestSupport.latestDialogMessage()) && shown(home) instanceof RequestFragment);
        // The cancelled ride is removed from the local database, not just hidden.
        assertTrue(CallCarRequestDAO.getInstance().getRideById(home, cancelled).isEmpty());
    }

    @Test
    public void creatorCancelsOwnLiveRequest() throws Exception {
        HomeActivity home = login();
        // Driver 1 creates this ride, so its own row offers driver_cancel_btn.
        int rideId = createRide("61234501", "旺角");
        TestSupport.waitFor(() -> row(home, "旺角") != null);
        View cancel = row(home, "旺角").findViewById(R.id.driver_cancel_btn);
        assertEquals(View.VISIBLE, cancel.getVisibility());

        cancel.performClick();
        TestSupport.waitFor(() -> "已取消柯打".equals(TestSupport.latestDialogMessage()));
        assertEquals("CANCELLED", server.rideStatus(rideId));
        // The row disappears once the cancellation reaches the list.
        TestSupport.waitFor(() -> row(home, "旺角") == null);
    }

    @Test
    public void statusPollingShowsAcceptedByAndCallNoAnswerDialogs() throws Exception {
        // The dialogs play this sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.incoming_alert), new ShadowMediaPlayer.MediaInfo(1000, 0));
        HomeActivity home = login();
        // Driver 1's own request, stored as PENDING the way CreateRequestFragment does.
        JsonObject body = rideRequest(home.mobile, "旺角");
        int rideId = post(home.mobile, "createRideRequest", body).get("ride_id").getAsInt();
        // request_time is set to the current time in the same format the app stores, so the local
        // row reads as a fresh request.
        JSONObject request = new JSONObject(body.toString()).put("ride_id", rideId)
                .put("request_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        CallCarRequestDAO dao = CallCarRequestDAO.getInstance();
        // The request is written straight into the local database as PENDING, so Home's status
        // polling picks it up as driver 1's own ride.
        dao.create(Collections.singletonList(CallCarRequest.fromJson(request, -1, home.driverId, home.getDriverGroupIdSet())),
                DBHelper.getInstance(home.getApplicationContext()).getWritableDatabase(), home.getApplicationContext());
        dao.invalidate();

        assertTrue(post("61234502", "lock", rideId).get("success").getAsBoolean());
        JsonObject accept = JsonParser.parseString("{accept_location:'22.33,114.18',arrival_interval:1,accept_address:'彌敦道'}").getAsJsonObject();
        accept.addProperty("ride_id", rideId);
        // Driver 2 locks and accepts through the API. Driver 1 learns of it only through polling,
        // which raises the accepted-by dialog.
        assertTrue(post("61234502", "accept", accept).get("success").getAsBoolean());
        TestSupport.waitFor(() -> "旺角 去 沙田 已被 李小明 在 彌敦道 接貨\n".equals(TestSupport.latestDialogMessage()));
        // Polling also copies the accepting driver's mobile and the new status into the local row.
        assertEquals("61234502", dao.getRideById(home, rideId).get(0).acceptDriverMobile);
        assertEquals("ACCEPTED", dao.getRideById(home, rideId).get(0).status);

        // A later no-answer report by driver 2 raises a second dialog and updates the local status
        // again.
        assertTrue(post("61234502", "pickedNoAnswer", rideId).get("success").getAsBoolean());
        TestSupport.waitFor(() -> "旺角 去 沙田 未能聯絡乘客\n".equals(TestSupport.latestDialogMessage()));
        assertEquals("PICKED_NO_ANSWER", dao.getRideById(home, rideId).get(0).status);
    }

    @Test
    public void acceptedRideForcesPickScreenAfterRestartUntilReported() throws Exception {
        // Only the call permission is granted, so the app has no position to send when it accepts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        HomeActivity first = login();
        int rideId = createRide("61234502", "旺角");
        lockRow(first, "旺角");
        first.findViewById(R.id.one_to_five_btn).performClick();
        nextCall(first);
        // No location permission: accepted without a position.
        assertEquals("null,null", acceptLog(rideId).get("accept_location").getAsString());

        // Home is destroyed and login runs again, which acts as a restart that keeps the server
        // state and the local database.
        homeController.pause().stop().destroy();
        HomeActivity home = login();
        // Because an accepted ride has no call result reported yet, the new Home opens on the
        // forced-pick screen and hides the accept button, the navigation view and the taxi menu
        // item.
        assertTrue(shown(home) instanceof ForcePickRequestFragment);
        assertEquals(View.GONE, home.findViewById(R.id.accept_request_btn).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.nav_view).getVisibility());
        assertFalse(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.taxi).isVisible());

        TestSupport.waitFor(() -> row(home, "旺角") != null);
        // call_fail_btn dials the ride's requesting mobile, and the ride is then reported as
        // picked with no answer.
        row(home, "旺角").findViewById(R.id.call_fail_btn).performClick();
        assertEquals("tel:61234502", nextCall(home).intent.getDataString());
        // Once the report lands, Home returns to the live list and shows the accept button again.
        TestSupport.waitFor(() -> "PICKED_NO_ANSWER".equals(server.rideStatus(rideId)) && shown(home) instanceof RequestFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.accept_request_btn).getVisibility());
        TestSupport.waitFor(() -> "PICKED_NO_ANSWER".equals(CallCarRequestDAO.getInstance().getRideById(home, rideId).get(0).status));

        homeController.pause().stop().destroy();
        // After a second restart, nothing is left to force, so Home opens on the normal list with
        // the taxi item visible.
        HomeActivity after = login();
        assertTrue(shown(after) instanceof RequestFragment);
        assertTrue(((Toolbar) after.findViewById(R.id.toolbar)).getMenu().findItem(R.id.taxi).isVisible());
    }

    @Test
    public void nextRideStopsTheCallReportTimerOfTheRideLeft() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        HomeActivity home = login();
        createRide("61234502", "旺角");
        lockRow(home, "旺角");
        home.findViewById(R.id.one_to_five_btn).performClick();
        // Returning from the dialler starts the call-report state for the first ride.
        shadowOf(home).receiveResult(nextCall(home).intent, Activity.RESULT_CANCELED, null);
        TestSupport.waitFor(() -> home.findViewById(R.id.call_result_panel).getVisibility() == View.VISIBLE);
        // The driver leaves through the history tab, then locks the next ride.
        home.findViewById(R.id.show_history_btn).performClick();
        home.findViewById(R.id.accept_request_btn).performClick();
        createRide("61234502", "太子");
        lockRow(home, "太子");
        // A 1500 ms run gives any timer left over from the first ride time to fire.
        TestSupport.run(1500);
        // The return button must still show the report-call label, unchanged by work from the ride
        // that was left.
        assertEquals(home.getString(R.string.report_call_result), ((TextView) home.findViewById(R.id.return_btn)).getText().toString());
    }

    /** Leaving Home closes its socket, and no reconnect opens another. */
    @Test
    public void destroyedHomeClosesItsSocket() throws Exception {
        login();
        // One login opens exactly one socket to the server.
        assertEquals(1, server.openSockets());
        homeController.pause().stop().destroy();
        // Destroying Home must bring the server's socket count to zero.
        TestSupport.waitFor(() -> server.openSockets() == 0);
        // After a further 6000 ms the count must still be zero, so any reconnect attempt would
        // raise it and fail the test.
        TestSupport.run(6000);
        assertEquals(0, server.openSockets());
    }
}
