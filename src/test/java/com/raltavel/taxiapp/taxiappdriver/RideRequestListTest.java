/*
 * Tests how ride requests reach the home screen's list and what that list shows. They run against
 * the per-test server from WithServer. Driver 61234501 logs in through TestSupport.loginToHome.
 * Other drivers' actions (create, accept, cancel) are POSTed straight to the server, so they
 * arrive as pushes. Every wait goes through TestSupport.waitFor, which runs the main looper at
 * real-time pace until the list rows or the accept-button count match. The last test skips the UI:
 * it reads one ride with CallCarRequests.fromJson and checks RequestVisibleUtil.isRequestVisible
 * at server times it sets itself.
 */
package com.raltavel.taxiapp.taxiappdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests;
import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests.CallCarRequest;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups.DriverGroup;
import com.raltavel.taxiapp.taxiappdriver.util.AppClockService;
import com.raltavel.taxiapp.taxiappdriver.util.RequestVisibleUtil;
import com.raltavel.taxiapp.taxiappdriver.util.ServerTimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;


/** Live ride requests: receiving them over the WebSocket and what the list shows of them. */
@RunWith(RobolectricTestRunner.class)
public class RideRequestListTest extends WithServer {

    /** POSTs to the stand-in server as another copy of the app would; returns the reply. */
    private static JSONObject post(String api, JSONObject body) throws Exception {
        // The reply body is parsed as a JSON object, so a reply that is not a JSON object makes
        // the test fail with a JSONException.
        return new JSONObject(TestSupport.post(api, body.toString()));
    }

    /** A public request body as CreateRequestFragment builds it. */
    private JSONObject request(String mobile, String customer, String from) throws Exception {
        // The token from server.tokenFor(mobile) makes the server treat the ride as created by
        // that driver, while customer becomes user_mobile. It is a public ride ("P") with no
        // groups. Callers change fields by calling put again on the returned object, which
        // replaces the earlier value.
        return new JSONObject().put("action", "add").put("user_mobile", customer).put("pickup_address", from)
                .put("drop_address", "旺角").put("drop_address2", "").put("pickup_location", "12,14")
                .put("drop_location", "13,12").put("status", "PENDING").put("people", 4)
                .put("fDriverGroup", new JSONArray()).put("request_driver_mobile", mobile).put("carArea", "TOWN")
                .put("tunnel", 0).put("no_of_stop", 1).put("call_type", "P").put("tipsValue", 0)
                .put("hasPet", false).put("accessible", false).put("payment", 0).put("remark", "")
                .put("token", server.tokenFor(mobile)).put("request_time", "").put("expiry_time", "")
                .put("skip_public", "N");
    }

    private static int create(JSONObject request) throws Exception {
        // Only ride_id is read from the reply, and getInt throws if the server left it out.
        return post("createRideRequest", request).getInt("ride_id");
    }

    /** The list rows the driver can see (rows hidden by the visibility rule are left out). */
    private static List<View> shownRows(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.list);
        List<View> shown = new ArrayList<>();
        // The list-visibility check sits in the loop condition, so a hidden list gives no rows.
        // Only rows the RecyclerView has laid out are children. A row hidden by the visibility
        // rule stays a child with its main_view collapsed, so it is counted as a child but left
        // out here.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.main_view).getVisibility() == View.VISIBLE) {
                shown.add(list.getChildAt(i));
            }
        }
        return shown;
    }

    private static String text(View row, int id) {
        // The cast assumes the id names a TextView inside the row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> shownPickups(HomeActivity home) {
        // The list is kept in row order, so tests that compare whole lists check the ordering too.
        List<String> pickups = new ArrayList<>();
        for (View row : shownRows(home)) {
            pickups.add(text(row, R.id.from_addr));
        }
        return pickups;
    }

    private static String acceptButton(HomeActivity home) {
        // The button text carries the number of rides the driver can see, in brackets, for example
        // "接貨 (2)".
        return ((TextView) home.findViewById(R.id.accept_request_btn)).getText().toString();
    }

    @Test
    public void otherDriversRequestsArriveWithAlertAndLeaveWhenTakenOrCancelled() throws Exception {
        // The alert resource's URI is registered with ShadowMediaPlayer (duration 1000 ms, no
        // preparation delay) so the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.alert_tones), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every player created from here on, including the app's alert
        // players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // This ride exists before driver 1 logs in. The second one is created while the home
        // screen is running.
        int early = create(request("61234502", "91112222", "銅鑼灣"));
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        TestSupport.waitFor(() -> shownPickups(home).equals(Collections.singletonList("銅鑼灣")));
        int late = create(request("61234502", "93334444", "北角"));
        // The newer ride is expected first: 北角 above 銅鑼灣, with a count of 2.
        TestSupport.waitFor(() -> shownPickups(home).equals(Arrays.asList("北角", "銅鑼灣"))
                && acceptButton(home).equals("接貨 (2)"));
        // At least one alert player was started by this point.
        assertTrue(players.stream().anyMatch(p -> p.getSourceResId() == R.raw.alert_tones
                && p.getState() == ShadowMediaPlayer.State.STARTED));

        // Driver 3 takes the first: the server pushes remove. Driver 2 cancels the second: cancel.
        post("accept", new JSONObject().put("token", server.tokenFor("61234503")).put("ride_id", early)
                .put("accept_location", "null,null").put("arrival_interval", 0).put("score", 0)
                .put("picked_group_id", 57).put("accept_address", ""));
        // Once driver 61234503 accepts the early ride, only 北角 is left and the count drops to 1.
        TestSupport.waitFor(() -> shownPickups(home).equals(Collections.singletonList("北角"))
                && acceptButton(home).equals("接貨 (1)"));
        // The creator, 61234502, cancels the remaining ride, which empties the list.
        post("cancel", new JSONObject().put("token", server.tokenFor("61234502")).put("ride_id", late));
        TestSupport.waitFor(() -> shownPickups(home).isEmpty() && acceptButton(home).equals("接貨 (0)"));
    }

    /** The new-ride alert's player is released once it has played. */
    @Test
    public void alertPlayerIsReleasedAfterPlaying() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.alert_tones), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        TestSupport.loginToHome("61234501", "111111", "AB1234");
        create(request("61234502", "91112222", "銅鑼灣"));
        // Waiting for an alert player first matters because allMatch on an empty list would pass
        // at once.
        TestSupport.waitFor(() -> players.stream().anyMatch(p -> p.getSourceResId() == R.raw.alert_tones));
        // END is the shadow state after release(), so every player created must have been
        // released.
        TestSupport.waitFor(() -> players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
    }

    /** Driver 1 blacklisted client 98765432: another driver's ride for that client is hidden, his own is not. */
    @Test
    public void blacklistedClientHidesOtherDriversRequestButNotOwn() throws Exception {
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        // Waits until the blacklist is loaded, so the blacklisted client's ride cannot arrive
        // before it.
        TestSupport.waitFor(() -> !home.clientBlackList.isEmpty());
        create(request("61234502", "98765432", "北角"));
        create(request("61234501", "98765432", "西環"));
        // Two rides exist but the count is 1, so the count covers only the rides the driver can
        // see.
        TestSupport.waitFor(() -> shownPickups(home).contains("西環") && acceptButton(home).equals("接貨 (1)"));
        assertEquals(Collections.singletonList("西環"), shownPickups(home));
        // Only the driver's own ride is expected to offer a cancel button.
        assertEquals(View.VISIBLE, shownRows(home).get(0).findViewById(R.id.driver_cancel_btn).getVisibility());
    }

    /** The row that hid a blacklisted client's ride is reused for the driver's own next ride, which shows. */
    @Test
    public void ownRequestShowsInRowThatHidAnotherDriversRequest() throws Exception {
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        TestSupport.waitFor(() -> !home.clientBlackList.isEmpty());
        create(request("61234502", "98765432", "北角"));
        RecyclerView list = home.findViewById(R.id.list);
        // The hidden ride still takes a row: one child, with layout finished before the next ride
        // comes.
        TestSupport.waitFor(() -> list.getChildCount() == 1 && !list.isLayoutRequested());
        create(request("61234501", "91112222", "西環"));
        TestSupport.waitFor(() -> list.getChildCount() == 2 && !list.isLayoutRequested());
        // Runs 1.5 s more so any later rebinding of the two rows happens before the check.
        TestSupport.run(1500);
        assertEquals(Collections.singletonList("西環"), shownPickups(home));
    }

    /** A server request with every option is shown as fromJson reads it; changePrice rewrites its tip. */
    @Test
    public void requestOptionsShowAndChangePriceRewritesTheTip() throws Exception {
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        // Overrides the base request: driver group 58, call type "G", normal price, tip 20, 5
        // people, tunnel 1, 2 stops, and a second drop address.
        int ride = create(request("61234502", "91112222", "銅鑼灣").put("fDriverGroup", new JSONArray().put(58))
                .put("call_type", "G").put("normal_price", true).put("tipsValue", 20).put("people", 5).put("tunnel", 1)
                .put("no_of_stop", 2).put("drop_address2", "尖沙咀"));
        TestSupport.waitFor(() -> shownRows(home).size() == 1);
        View row = shownRows(home).get(0);
        assertEquals("千足金+20 紅的 紅隧 2站", text(row, R.id.option));
        assertEquals("旺角 再去 尖沙咀", text(row, R.id.to_addr));
        // The group name comes from the server's data for group 58.
        assertEquals("大文車隊", text(row, R.id.driver_group));

        // changePrice makes the server push the new tip, and the same row is expected to show it.
        server.changePrice(ride, 30);
        TestSupport.waitFor(() -> text(shownRows(home).get(0), R.id.option).equals("千足金+30 紅的 紅隧 2站"));
        server.changePrice(ride, 0);
        TestSupport.waitFor(() -> text(shownRows(home).get(0), R.id.option).equals("千足金 紅的 紅隧 2站"));
    }

    /** AppClockService moves the server time on; a request goes once its groups expire by that time. */
    @Test
    public void requestExpiresByServerTimeThatTheClockServiceMoves() throws Exception {
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        create(request("61234502", "91112222", "銅鑼灣"));
        TestSupport.waitFor(() -> shownPickups(home).contains("銅鑼灣") && acceptButton(home).equals("接貨 (1)"));

        // Robolectric's bindService creates no service: create it as Android does for the binding.
        ServiceController<AppClockService> clock = Robolectric.buildService(AppClockService.class).create();
        long created = SystemClock.elapsedRealtime();
        long start = ServerTimeUtil.getInstance().getServerTime().getTime();
        // Advances the looper clock by 170 s. That is less than the time the ride lasts before it
        // expires.
        ShadowLooper.idleMainLooper(170, TimeUnit.SECONDS);
        // The clock keeps pace with the time passed, to within one tick.
        long moved = ServerTimeUtil.getInstance().getServerTime().getTime() - start;
        long passed = SystemClock.elapsedRealtime() - created;
        // For example, if 170000 ms pass, the server time must move by more than 169000 ms and no
        // more than 170000 ms.
        assertTrue(moved + " of " + passed, moved <= passed && moved > passed - 1000);
        assertEquals(Collections.singletonList("銅鑼灣"), shownPickups(home));
        // With 185 s passed in total, the ride has expired and both the list and the count are
        // empty.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(shownPickups(home).isEmpty());
        assertEquals("接貨 (0)", acceptButton(home));

        clock.destroy();
        long stopped = ServerTimeUtil.getInstance().getServerTime().getTime();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // After destroy, 5 s more on the looper leave the server time unchanged.
        assertEquals(stopped, ServerTimeUtil.getInstance().getServerTime().getTime());
    }

    /** A ride of driver 2 as the server pushes it, read as HomeActivity reads init (group transition interval 10 s). */
    private static CallCarRequest ride(int driverId, Set<Integer> myGroups, JSONObject extra, JSONObject... windows) throws Exception {
        // extra is copied through its string form, so the caller's object is left unchanged. The
        // fields put after it override any of the same name. The windows become driver_groups.
        JSONObject ride = new JSONObject(extra.toString()).put("id", 1001).put("user_mobile", "91112222")
                .put("pickup_address", "銅鑼灣").put("drop_address", "旺角").put("status", "PENDING")
                .put("request_time", "2030-01-01 10:00:00").put("expiry_time", "2030-01-01 10:03:00")
                .put("carArea", "TOWN").put("tunnel", 0).put("request_driver_id", 2).put("driver_groups", new JSONArray(windows));
        // Passes the driver id, the driver's group ids, 0, and a group transition interval of 10,
        // then returns the single ride read.
        return CallCarRequests.fromJson(new JSONArray().put(ride), driverId, myGroups, 0, 10).get(0);
    }

    private static JSONObject window(int id, String hide, String from) throws Exception {
        // A group window for the given id, named "g" plus the id, open from the given time until
        // 10:03:00. Its hide_request flag is set to hide.
        return new JSONObject().put("id", id).put("name", "g" + id).put("available_time", "2030-01-01 " + from)
                .put("expiry_time", "2030-01-01 10:03:00").put("hide_request", hide);
    }

    private static boolean visibleAt(String time, CallCarRequest ride, String mobile, int... groups) throws Exception {
        // isRequestVisible reads the server time, so it is set first to the moment under test.
        ServerTimeUtil.getInstance().setServerTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-01-01 " + time));
        List<DriverGroup> driverGroups = new ArrayList<>();
        for (int id : groups) {
            // Only the id and the name differ between these groups. The other arguments are the
            // same for each.
            driverGroups.add(new DriverGroup(id, "g" + id, "", "", "", new ArrayList<>(), new ArrayList<>(), 0, "N", 0L));
        }
        // A HomeActivity built without running its lifecycle serves as the activity argument.
        return RequestVisibleUtil.isRequestVisible(ride, driverGroups, Robolectric.buildActivity(HomeActivity.class).get(), mobile);
    }

    @Test
    public void visibilityFollowsRideBlacklistGroupsAndAvailableTime() throws Exception {
        // A public ride whose creator blacklisted driver 61234503.
        CallCarRequest open = ride(1, Set.of(57), new JSONObject().put("call_type", "P").put("black_list", new JSONArray()
                .put(new JSONObject().put("owner_id", 2).put("mobile", "61234503").put("type", "driver"))), window(57, "N", "10:00:00"));
        // The creator's blacklist names 61234503 as a driver, so only that driver is refused.
        assertTrue(visibleAt("10:00:00", open, "61234501", 57));
        assertFalse(visibleAt("10:00:00", open, "61234503", 57));

        // A ride for group 58 (and 60): members see it at once, also those of its second group; others wait
        // the interval, and never see it where the group hides its rides.
        JSONObject grouped = new JSONObject().put("call_type", "G").put("driver_group", 58);
        // A member of group 58 sees the group's ride at once.
        assertTrue(visibleAt("10:00:00", ride(1, Set.of(57, 58), grouped, window(58, "Y", "10:00:00")), "61234501", 57, 58));
        // Driver 3 is not in group 58. He sees the ride at once only because he belongs to its
        // second window's group, 60.
        assertTrue(visibleAt("10:00:00", ride(3, Set.of(57, 60), grouped, window(58, "Y", "10:00:00"),
                window(60, "Y", "10:00:00")), "61234503", 57, 60));
        for (String hide : new String[]{"N", "Y"}) {
            CallCarRequest outsider = ride(3, Set.of(57), grouped, window(58, hide, "10:00:00"));
            // At 10:00:05 the 10 s interval from 10:00:00 has not passed, so an outsider sees
            // nothing.
            assertFalse(visibleAt("10:00:05", outsider, "61234503", 57));
            // At 10:00:20 the outsider sees the ride only when the group's hide_request is "N".
            assertEquals(hide.equals("N"), visibleAt("10:00:20", outsider, "61234503", 57));
        }
    }
}
