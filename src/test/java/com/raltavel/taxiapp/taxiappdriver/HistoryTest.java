/*
 * Robolectric tests of the history screen: its accepted, created and favourite tabs, and the
 * ride-log detail. Each test first builds rides on the server over HTTP, using tokens for the
 * first account ("me") and the second ("other"). It writes matching local rows through
 * CallCarRequestDAO, as the app would, and only then logs in. Rows are read back from the
 * RecyclerView as "id status" text. Waits key on layout, dialog text, or the number of
 * "getRideStatus result=" lines HomeActivity logs. The tall screen qualifier lets every row lay
 * out at once, which rows() depends on.
 */
package com.raltavel.taxiapp.taxiappdriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests;
import com.raltavel.taxiapp.taxiappdriver.db.CallCarRequestDAO;
import com.raltavel.taxiapp.taxiappdriver.db.DBHelper;
import com.raltavel.taxiapp.taxiappdriver.fragment.HistoryDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import dispatch.DispatchServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * History, favourites and history detail. The rides are made on the stand-in server before the
 * driver logs in, and stored locally through the DAO calls the app makes on accept, on create and
 * on the ride-status poll.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class HistoryTest extends WithServer {

    /**
     * The first account's driver id, passed to CallCarRequests.fromJson.
     */
    private static final int ME = 1;
    /**
     * Group ids passed to fromJson as the driver's groups.
     */
    private static final Set<Integer> MY_GROUPS = Set.of(57, 58);
    /**
     * One client shared by all WebSocket calls in the class.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Context app = RuntimeEnvironment.getApplication();
    private final CallCarRequestDAO dao = CallCarRequestDAO.getInstance();
    private String me;
    private String other;

    @Before
    public void tokensAndStoragePermission() {
        // Tokens for the first and second accounts, valid for the server that is running when the
        // test starts.
        me = server.tokenFor("61234501");
        other = server.tokenFor("61234502");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static JSONObject post(String api, JSONObject body) throws Exception {
        return new JSONObject(TestSupport.post(api, body.toString()));
    }

    private static String localTime(long millis) {
        // Formats in the JVM's default time zone, in the same pattern as the request_time strings
        // stored with rides.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** A public ride as CreateRequestFragment sends it, with the server's ride_id put in. */
    private static JSONObject createRide(String token) throws Exception {
        // Builds a public ride: call_type P and an empty fDriverGroup. It is posted to
        // createRideRequest, and the returned ride_id is added to the same object.
        JSONObject ride = new JSONObject().put("action", "add").put("user_mobile", "91112222").put("pickup_address", "旺角")
                .put("drop_address", "尖沙咀").put("drop_address2", "").put("status", "PENDING").put("people", 4)
                .put("fDriverGroup", new JSONArray()).put("carArea", "NT").put("tunnel", 0).put("no_of_stop", 1)
                .put("call_type", "P").put("tipsValue", 0).put("hasPet", false).put("accessible", false).put("payment", 0)
                .put("remark", "").put("token", token).put("request_time", "").put("expiry_time", "");
        return ride.put("ride_id", post("createRideRequest", ride).getInt("ride_id"));
    }

    /** The request JSON the server pushes for an open ride, from a WebSocket init. */
    private JSONObject pushedRequest(int rideId) throws Exception {
        // The first message after the init is taken as the init answer with its requests array.
        // get() throws TimeoutException if none arrives within 5 seconds.
        CompletableFuture<String> init = new CompletableFuture<>();
        WebSocket ws = CLIENT.newWebSocket(new Request.Builder().url("wss://driver-api.example:8090").build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send("{\"action\":\"init\",\"token\":\"" + me + "\"}");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                init.complete(text);
            }
        });
        JSONArray open = new JSONObject(init.get(5, TimeUnit.SECONDS)).getJSONArray("requests");
        // Closes with the normal-closure code 1000 once the answer is read.
        ws.close(1000, null);
        for (int i = 0; i < open.length(); i++) {
            if (open.getJSONObject(i).getInt("ride_id") == rideId) {
                return open.getJSONObject(i);
            }
        }
        // Fails the test when the ride is not among the requests the server pushes as open.
        throw new AssertionError("ride " + rideId + " not pushed");
    }

    /**
     * dao.create takes a list, so the single item is wrapped.
     */
    private void store(CallCarRequests.CallCarRequest item) {
        List<CallCarRequests.CallCarRequest> items = new ArrayList<>();
        items.add(item);
        dao.create(items, DBHelper.getInstance(app).getWritableDatabase(), app);
    }

    /** Driver 2's ride, accepted and reported picked by me; requested the given hours ago. */
    private int acceptedRide(int hoursAgo) throws Exception {
        int rideId = createRide(other).getInt("ride_id");
        // Only the local copy gets the back-dated request_time. For example, 72 hours gives
        // 259,200,000 ms before now. The L literal makes the product long.
        JSONObject pushed = pushedRequest(rideId).put("request_time", localTime(System.currentTimeMillis() - hoursAgo * 3600_000L));
        // The ride goes through lock, accept and picked in that order, all with my token, so the
        // server's log holds each step.
        post("lock", new JSONObject().put("token", me).put("ride_id", rideId));
        post("accept", new JSONObject().put("token", me).put("ride_id", rideId).put("arrival_interval", 0)
                .put("accept_location", "22.3,114.1").put("accept_address", "彌敦道"));
        post("picked", new JSONObject().put("token", me).put("ride_id", rideId).put("score", 0)
                .put("picked_group_name", "公開").put("accept_location", "22.3,114.1"));
        // as AcceptRequestFragment stores it on accept, then as the status poll updates it
        CallCarRequests.CallCarRequest item = CallCarRequests.fromJson(pushed, ME, MY_GROUPS, 0, 10);
        // Stored first as ACCEPTED, then moved to PICKED by updateRideStatus, following the order
        // the app uses.
        item.status = "ACCEPTED";
        store(item);
        dao.updateRideStatus(app, "61234501", "陳大文", "PICKED", rideId, "公開", 0, "61234501");
        return rideId;
    }

    /** My own ride as CreateRequestFragment stores it; cancelled (as the status poll records it) or left open. */
    private int createdRide(boolean cancel) throws Exception {
        // My ride's local copy carries the current time as request_time.
        JSONObject ride = createRide(me).put("request_time", localTime(System.currentTimeMillis()));
        int rideId = ride.getInt("ride_id");
        store(CallCarRequests.CallCarRequest.fromJson(ride, -1, ME, MY_GROUPS));
        if (cancel) {
            post("cancel", new JSONObject().put("token", me).put("ride_id", rideId));
            // Cancels on the server and records CANCELLED locally, so both sides agree.
            dao.updateRideStatus(app, "", "", "CANCELLED", rideId, "", 0, "61234501");
        }
        return rideId;
    }

    private static RecyclerView openHistory(HomeActivity home) throws InterruptedException {
        // The history controls are shown once historyOption becomes visible. The list is read from
        // the activity only after that.
        home.findViewById(R.id.show_history_btn).performClick();
        TestSupport.waitFor(() -> home.findViewById(R.id.historyOption) != null
                && home.findViewById(R.id.historyOption).getVisibility() == View.VISIBLE);
        return home.findViewById(R.id.list);
    }

    /** Each shown row as "id status", once the list is laid out. */
    private static List<String> rows(RecyclerView list) throws InterruptedException {
        // Ends when the list is GONE, the empty state, or when every adapter item has a child view
        // and no layout is pending. Rows are then read in child order.
        TestSupport.waitFor(() -> list.getVisibility() == View.GONE
                || !list.isLayoutRequested() && list.getChildCount() == list.getAdapter().getItemCount());
        if (list.getVisibility() == View.GONE) {
            return new ArrayList<>();
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView warning = row.findViewById(R.id.warning_msg);
            // Each row is its request_id text, followed by a space and the warning text when that
            // is visible. An example is "#0000" plus the id, then " 已接貨".
            rows.add(((TextView) row.findViewById(R.id.request_id)).getText()
                    + (warning.getVisibility() == View.VISIBLE ? " " + warning.getText() : ""));
        }
        return rows;
    }

    private static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    /** The next activity the app started with this action (null: an explicit one), past permission requests. */
    private static Intent started(HomeActivity home, String action) {
        Intent intent;
        // Skips started activities whose action differs, including permission requests. A null
        // action matches an explicit intent without an action. When the queue is exhausted, the
        // result is null.
        do {
            intent = shadowOf(home).getNextStartedActivity();
        } while (intent != null && !Objects.equals(action, intent.getAction()));
        return intent;
    }

    /** Waits for two more answers to the app's ride-status poll, after each of which it refreshes the history. */
    private static void awaitStatusPolls() throws InterruptedException {
        // A poll already under way when this is called can count as one answer. Waiting for two
        // more guarantees that a poll started after this call has been answered.
        int before = statusPolls();
        TestSupport.waitFor(() -> statusPolls() >= before + 2);
    }

    private static int statusPolls() {
        int answers = 0;
        // Counts every matching line logged so far in the test, so callers compare against an
        // earlier count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(HomeActivity.class.getName())) {
            answers += item.msg.startsWith("getRideStatus result=") ? 1 : 0;
        }
        return answers;
    }

    private static String historyButton(HomeActivity home) {
        // The button shows the stored record count, such as "紀錄 (3)".
        return ((Button) home.findViewById(R.id.show_history_btn)).getText().toString();
    }

    @Test
    public void historyTabsListRidesAcceptedWithinTwelveHoursAndMyOwn() throws Exception {
        // Three local records: an accepted ride from now, one from 72 hours ago, and my cancelled
        // ride. The button counts all three, but the accepted tab lists only the recent ride.
        int accepted = acceptedRide(0);
        acceptedRide(72);
        int created = createdRide(true);
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        assertEquals("紀錄 (3)", historyButton(home));

        RecyclerView list = openHistory(home);
        assertEquals(List.of("#0000" + accepted + " 已接貨"), rows(list));
        home.findViewById(R.id.showCreatedHistoryBtn).performClick();
        assertEquals(List.of("#0000" + created + "出 已取消"), rows(list));

        // Deleting my ride empties the created tab, and the button count drops from 3 to 2.
        list.getChildAt(0).findViewById(R.id.deleteHistoryBtn).performClick();
        assertEquals(List.of(), rows(list));
        assertEquals("紀錄 (2)", historyButton(home));

        home.findViewById(R.id.showAccpetedHistoryBtn).performClick();
        // Clearing the accepted tab after confirming removes both accepted rides, including the
        // old one that was not listed. The count goes to 0.
        home.findViewById(R.id.clear_history).performClick();
        assertEquals("是否清除所有接貨紀錄?", TestSupport.latestDialogMessage());
        confirmDialog();
        assertEquals(List.of(), rows(list));
        assertEquals("紀錄 (0)", historyButton(home));
    }

    @Test
    public void starKeepsMyRideInFavourites() throws Exception {
        // Two cancelled rides plus one open ride. The created tab lists newer rides first, so
        // second is above first.
        int first = createdRide(true);
        int second = createdRide(true);
        createdRide(false);  // still open, so the status poll runs
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");

        RecyclerView list = openHistory(home);
        home.findViewById(R.id.showCreatedHistoryBtn).performClick();
        assertEquals(List.of("#0000" + second + "出 已取消", "#0000" + first + "出 已取消"), rows(list));
        // Stars the lower row, which is ride first. rows() then waits for the relayout before the
        // icon is checked.
        list.getChildAt(1).findViewById(R.id.favoriteBtn).performClick();
        rows(list);
        assertEquals(R.drawable.favorite_24,
                shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.favoriteBtn)).getDrawable()).getCreatedFromResId());

        home.findViewById(R.id.showFavHistoryBtn).performClick();
        // The favourites tab is compared only after two status-poll answers, after each of which
        // the history refreshes.
        awaitStatusPolls();
        assertEquals(List.of("#0000" + first + "出 已取消"), rows(list));

        // the "my favourite" link of the request list, then the star again to unmark
        home.findViewById(R.id.accept_request_btn).performClick();
        TestSupport.waitFor(() -> home.findViewById(R.id.historyOption) != null
                && home.findViewById(R.id.historyOption).getVisibility() == View.GONE);
        home.findViewById(R.id.my_favorite).performClick();
        TestSupport.waitFor(() -> home.findViewById(R.id.historyOption).getVisibility() == View.VISIBLE);
        RecyclerView favourites = home.findViewById(R.id.list);
        assertEquals(List.of("#0000" + first + "出 已取消"), rows(favourites));
        // Tapping the star again removes the ride from the favourites list.
        favourites.getChildAt(0).findViewById(R.id.favoriteBtn).performClick();
        assertEquals(List.of(), rows(favourites));
    }

    @Test
    public void tappingRideShowsItsLogFromServer() throws Exception {
        int accepted = acceptedRide(0);
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        RecyclerView list = openHistory(home);
        rows(list);
        list.getChildAt(0).performClick();
        TestSupport.waitFor(() -> home.findViewById(R.id.request_detail_list_view) != null);
        ListView log = home.findViewById(R.id.request_detail_list_view);
        // The server's log for this ride has four entries, shown newest first.
        TestSupport.waitFor(() -> log.getChildCount() == 4);

        List<String> lines = new ArrayList<>();
        for (int i = 0; i < log.getChildCount(); i++) {
            View row = log.getChildAt(i);
            TextView place = row.findViewById(R.id.clickable_detail);
            lines.add(((TextView) row.findViewById(R.id.history_line1)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.history_line2)).getText()
                    + (place.getVisibility() == View.VISIBLE ? "|" + place.getText() : ""));
        }
        assertEquals(List.of("司機: 陳大文 AB1234|已接貨 群組:公開|22.3,114.1",
                "司機: 陳大文 AB1234|1-5分鐘到達, 接貨位置: |彌敦道",
                "司機: 陳大文 AB1234|處理中",
                "新增柯打| "), lines);

        // Tapping the place in the accept row opens an ACTION_VIEW maps link. The link is built
        // from the accept coordinates, not from the address shown.
        log.getChildAt(1).findViewById(R.id.clickable_detail).performClick();
        assertEquals("https://www.google.com/maps/place/22.3,114.1", started(home, Intent.ACTION_VIEW).getDataString());

        // Returning from the detail shows the accepted tab again with the same ride.
        home.findViewById(R.id.return_btn).performClick();
        TestSupport.waitFor(() -> home.findViewById(R.id.historyOption) != null);
        assertEquals(List.of("#0000" + accepted + " 已接貨"), rows(home.findViewById(R.id.list)));
    }

    @Test
    public void rideLogFailuresShowTheirDialogs() throws Exception {
        acceptedRide(0);
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        RecyclerView list = openHistory(home);
        rows(list);

        // With the server down, opening the log shows the try_again_later dialog.
        server.shutdown();
        list.getChildAt(0).performClick();
        TestSupport.waitFor(() -> home.getString(R.string.try_again_later).equals(TestSupport.latestDialogMessage()));

        // a restarted server no longer knows the session: invalid token, and OK logs out
        server = DispatchServer.start();
        // The restarted server does not know the old token. The expected invalid-token dialog,
        // once confirmed, finishes HomeActivity and starts LoginActivity through an explicit
        // intent.
        list.getChildAt(0).performClick();
        TestSupport.waitFor(() -> home.getString(R.string.invalid_login_token).equals(TestSupport.latestDialogMessage()));
        confirmDialog();
        TestSupport.waitFor(home::isFinishing);
        assertEquals(LoginActivity.class.getName(), started(home, null).getComponent().getClassName());
    }

    @Test
    public void createdTabStaysSelectedWhenHistoryIsShownAgain() throws Exception {
        acceptedRide(0);
        int created = createdRide(true);
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        openHistory(home);
        home.findViewById(R.id.showCreatedHistoryBtn).performClick();
        // Leaving history and opening it again must keep the created tab selected.
        home.findViewById(R.id.accept_request_btn).performClick();
        TestSupport.waitFor(() -> home.findViewById(R.id.historyOption).getVisibility() == View.GONE);
        assertEquals(List.of("#0000" + created + "出 已取消"), rows(openHistory(home)));
    }

    @Test
    public void rideLogKeepsItsRowsWhenTheDetailIsRecreated() throws Exception {
        acceptedRide(0);
        HomeActivity home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        RecyclerView list = openHistory(home);
        rows(list);
        list.getChildAt(0).performClick();
        TestSupport.waitFor(() -> home.findViewById(R.id.request_detail_list_view) != null);
        FragmentManager fragments = home.getSupportFragmentManager();
        Fragment detail = fragments.findFragmentById(R.id.frame);
        // Detach and attach rebuild the fragment's view. The log must still hold its 4 rows right
        // after the attach, without waiting.
        fragments.beginTransaction().detach(detail).commitNow();
        fragments.beginTransaction().attach(detail).commitNow();
        assertEquals(4, ((ListView) home.findViewById(R.id.request_detail_list_view)).getAdapter().getCount());

        // as the system restores it from its saved state
        HistoryDetailFragment restored = new HistoryDetailFragment();
        // A fresh fragment given the old one's saved state, as on restore, must also show the 4
        // rows as soon as its view exists.
        restored.setInitialSavedState(fragments.saveFragmentInstanceState(detail));
        home.changeFragment(restored, home.getString(R.string.history));
        TestSupport.waitFor(() -> restored.getView() != null);
        assertEquals(4, ((ListView) restored.getView().findViewById(R.id.request_detail_list_view)).getAdapter().getCount());
    }
}
