/*
 * Drives HomeActivity, logged in as driver 61234501, against the local DispatchServer, and plays
 * other drivers by POSTing to the server directly. It checks the My groups blacklist screens, how
 * a client blacklist entry hides another driver's request until it is deleted, the My score
 * monthly log, the polling of DriverScoreService, and that a score reply arriving after the
 * activity is rebuilt raises no uncaught exception. The rows helper reads the screen through the
 * RecyclerView R.id.list, and the expected rows and scores are what the server answers for these
 * accounts.
 */
package com.raltavel.taxiapp.taxiappdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.raltavel.taxiapp.taxiappdriver.util.DriverScoreService;
import com.raltavel.taxiapp.taxiappdriver.util.ScoreUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;


@RunWith(RobolectricTestRunner.class)
public class BlacklistScoreTest extends WithServer {

    /** POSTs to the stand-in server as another driver would, and returns the reply. */
    private static JSONObject post(String api, JSONObject body) throws Exception {
        // The body goes as JSON text through TestSupport.post; a reply that is not a JSON object
        // throws JSONException.
        return new JSONObject(TestSupport.post(api, body.toString()));
    }

    /** The texts of the visible rows of the list on screen, one string per row. */
    private static List<String> rows(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.list);
        List<String> shown = new ArrayList<>();
        // The null check makes a screen without R.id.list give an empty list instead of throwing,
        // which the waitFor conditions rely on while screens change.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View main = row.findViewById(R.id.main_view);
            // A row counts only if it is visible and, where it has R.id.main_view, that view is
            // visible too, so rows whose main part is hidden are left out.
            if (row.getVisibility() == View.VISIBLE && (main == null || main.getVisibility() == View.VISIBLE)) {
                shown.add(text(row).trim());
            }
        }
        return shown;
    }

    /**
     * Collects text depth-first: a TextView gives its text plus a space, a ViewGroup the
     * concatenation of its children, and any other view an empty string; a row with texts A, B and
     * C reads "A B C" after the trim in rows.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private static void nav(HomeActivity home, int itemId) {
        // performIdentifierAction runs the drawer menu item as if it were selected, without
        // opening the drawer.
        NavigationView navView = home.findViewById(R.id.nav_view);
        navView.getMenu().performIdentifierAction(itemId, 0);
    }

    /** A public request for the customer, as CreateRequestFragment builds it. */
    private static JSONObject rideRequest(String token, String customer, String from) throws Exception {
        return new JSONObject().put("token", token).put("action", "add").put("user_mobile", customer)
                .put("pickup_address", from).put("drop_address", "旺角").put("carArea", "TOWN").put("tunnel", 0)
                .put("fDriverGroup", new JSONArray()).put("call_type", "P").put("skip_public", "N");
    }

    /** The mobiles on a driver's blacklist on the server. */
    private String serverBlacklist(String mobile) throws Exception {
        JSONArray list = post("getBlacklist", new JSONObject().put("token", server.tokenFor(mobile))).getJSONArray("blacklist");
        List<String> mobiles = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            mobiles.add(list.getJSONObject(i).getString("mobile"));
        }
        // The mobiles are comma-joined in the server's order, e.g. "98765432" for one entry and ""
        // for none, so one assertEquals checks the whole list.
        return String.join(",", mobiles);
    }

    private static void deleteRow(HomeActivity home, int row) {
        RecyclerView list = home.findViewById(R.id.list);
        // The index counts laid-out children of the list, not adapter positions.
        list.getChildAt(row).findViewById(R.id.delete_blacklist_btn).performClick();
    }

    /** My groups → my blacklist: only the blacklisted drivers; deleting one leaves the clients alone. */
    @Test
    public void myBlacklistListsDriversAndDeletesEntryOnServer() throws Exception {
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        nav(home, R.id.nav_driver_group);
        TestSupport.waitFor(() -> home.findViewById(R.id.my_blacklist_btn) != null);
        home.findViewById(R.id.my_blacklist_btn).performClick();
        TestSupport.waitFor(() -> !rows(home).isEmpty());
        // Only the driver entry is listed, although the server list also holds the client
        // 98765432, as the last assertion shows.
        assertEquals(List.of("黃志強 -EF9012 61234503 刪除"), rows(home));

        deleteRow(home, 0);
        TestSupport.waitFor(() -> rows(home).isEmpty());
        assertEquals("98765432", serverBlacklist("61234501"));
    }

    /** A client blacklist entry hides driver 2's request for that customer until it is deleted. */
    @Test
    public void clientBlacklistHidesRequestUntilEntryDeleted() throws Exception {
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        // Driver 61234502's token makes both requests come from another driver, so
        // isRequestVisible decides whether they are shown.
        String token2 = server.tokenFor("61234502");
        post("createRideRequest", rideRequest(token2, "98765432", "銅鑼灣"));
        post("createRideRequest", rideRequest(token2, "91112222", "灣仔"));
        TextView acceptButton = home.findViewById(R.id.accept_request_btn);
        // Customer 98765432 is on driver 1's client blacklist, so of the two requests only the
        // second is listed and the accept button counts 1.
        TestSupport.waitFor(() -> rows(home).size() == 1 && acceptButton.getText().toString().equals("接貨 (1)"));
        assertTrue(rows(home).get(0).contains("灣仔"));

        nav(home, R.id.nav_driver_group);
        TestSupport.waitFor(() -> home.findViewById(R.id.my_blacklist_btn) != null);
        home.findViewById(R.id.my_blacklist_btn).performClick();
        TestSupport.waitFor(() -> home.findViewById(R.id.blacklist_client_btn).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.blacklist_client_btn).performClick();
        TestSupport.waitFor(() -> rows(home).equals(List.of("張先生 -[不明] 98765432 刪除")));

        deleteRow(home, 0);
        // The test also waits for home.clientBlackList to empty, because that in-memory list is
        // what isRequestVisible checks.
        TestSupport.waitFor(() -> rows(home).isEmpty() && home.clientBlackList.isEmpty());
        assertEquals("61234503", serverBlacklist("61234501"));

        home.findViewById(R.id.back_to_home).performClick();
        // Back on the list, both requests are visible and counted.
        TestSupport.waitFor(() -> rows(home).size() == 2 && acceptButton.getText().toString().equals("接貨 (2)"));
    }

    /** My score: this month's log, then last month's (its last day included), with the server's score. */
    @Test
    public void scoresOfThisAndLastMonth() throws Exception {
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        nav(home, R.id.nav_my_score);
        Calendar day = Calendar.getInstance();
        // thisMonth is today's "yyyy-MM-" prefix, to which the day numbers are appended.
        String thisMonth = new SimpleDateFormat("yyyy-MM-", Locale.US).format(day.getTime());
        TestSupport.waitFor(() -> rows(home).size() == 2);
        assertEquals(List.of("PICKED 901 " + thisMonth + "01 5", "BONUS 902 " + thisMonth + "01 -3"), rows(home));
        assertEquals("現時分數 :20", ((TextView) home.findViewById(R.id.current_score)).getText().toString());

        home.findViewById(R.id.score_last_btn).performClick();
        // Setting day 1 before going back a month keeps the result inside the previous month
        // whatever today's day is; getActualMaximum then gives that month's last day, e.g. 30 for
        // a 30-day month, so the second row shows that the last day is in range.
        day.set(Calendar.DATE, 1);
        day.add(Calendar.MONTH, -1);
        String lastMonth = new SimpleDateFormat("yyyy-MM-", Locale.US).format(day.getTime());
        String lastDay = lastMonth + day.getActualMaximum(Calendar.DATE);
        // The startsWith check stops the wait from passing on the still-shown rows of this month.
        TestSupport.waitFor(() -> rows(home).size() == 2 && rows(home).get(0).startsWith("PICKED 881"));
        assertEquals(List.of("PICKED 881 " + lastMonth + "12 8", "PICKED 882 " + lastDay + " 10"), rows(home));
    }

    /** Driver 1 (another session) accepts and picks driver 2's public request with a bonus: +bonus on the server. */
    private void pickBonusRide(int bonus) throws Exception {
        // Driver 1's token is taken from the server directly, so these calls run as a second
        // session beside the logged-in screen.
        String token1 = server.tokenFor("61234501");
        int rideId = post("createRideRequest", rideRequest(server.tokenFor("61234502"), "91112222", "灣仔")
                .put("driverBonusScore", bonus)).getInt("ride_id");
        // Group 57 is a public group in RequestVisibleUtil; accept followed by picked completes
        // the ride.
        assertTrue(post("accept", new JSONObject().put("token", token1).put("ride_id", rideId).put("picked_group_id", 57)).getBoolean("success"));
        assertTrue(post("picked", new JSONObject().put("token", token1).put("ride_id", rideId)).getBoolean("success"));
    }

    /**
     * DriverScoreService, bound with the session token as HomeActivity binds it, takes up a score
     * changed on the server at once and then every minute; the request list and history show it.
     */
    @Test
    public void driverScoreServiceKeepsScoreFresh() throws Exception {
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        TextView score = home.findViewById(R.id.score_display);
        TestSupport.waitFor(() -> score.getText().toString().equals("分數: 20"));
        pickBonusRide(5);
        Intent bound = new Intent(home, DriverScoreService.class).putExtra("token", home.getIntent().getStringExtra("token"));
        // Binding fetches at once: 20 + 5 = 25 is shown without any clock advance.
        Robolectric.buildService(DriverScoreService.class, bound).create().bind();
        TestSupport.waitFor(() -> score.getText().toString().equals("分數: 25"));

        pickBonusRide(3);
        // After 1.5 s the screen still shows 25 although the server now has 28, so the service
        // does not fetch again before its minute is up.
        TestSupport.run(1500);
        assertEquals("分數: 25", score.getText().toString());
        // Moves the main looper's clock on by a minute, which runs the service's delayed fetch: 25
        // + 3 = 28 in ScoreUtil and on screen.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> ScoreUtil.getInstance().getScore() == 28 && score.getText().toString().equals("分數: 28"));
        home.findViewById(R.id.show_history_btn).performClick();
        TestSupport.waitFor(() -> ((TextView) home.findViewById(R.id.score_display)).getText().toString().equals("分數: 28"));
    }

    /** The screen is rebuilt (e.g. the phone turned) while My score loads: the old screen's late reply is dropped, no crash. */
    @Test
    public void scoreReplyAfterTheScreenIsGoneIsDropped() throws Exception {
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler catches exceptions thrown on background threads, such as the one
        // that delivers the reply; the old handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // While this lock is held, the server holds back its reply, so the My score request is
            // still open when recreate rebuilds the activity.
            synchronized (server.replyLock()) { // the server answers once the screen is gone
                nav(home, R.id.nav_my_score);
                TestSupport.waitFor(() -> home.findViewById(R.id.current_score) != null);
                home.recreate();
                TestSupport.run(300);
            }
            // Once the lock is released, 1.5 s lets the late reply arrive and be handled.
            TestSupport.run(1500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
    }
}
