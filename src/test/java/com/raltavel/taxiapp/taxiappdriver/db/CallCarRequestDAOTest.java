/*
 * Tests the ride-history SQLite DAO under Robolectric. Each test starts from an empty table,
 * stores ride rows with store(), queries them through the DAO and compares the returned ride ids
 * as ordered lists. In the expected lists higher ride ids come first even where the lower id is
 * the newer ride, so each assertion also fixes the DAO's order. Rows created by ME land in the
 * created lists and rows created by OTHER in the accepted lists. PENDING rows appear only in
 * getFromDB.
 */
package com.raltavel.taxiapp.taxiappdriver.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The SQLite rules the history screens rest on: status and creator filters, favourites, the 12-hour window. */
@RunWith(RobolectricTestRunner.class)
public class CallCarRequestDAOTest {

    /**
     * Creator ids written to request_driver_id; they decide which history list a row falls into.
     */
    private static final int ME = 1;
    private static final int OTHER = 2;

    private final Context context = RuntimeEnvironment.getApplication();
    private final CallCarRequestDAO dao = CallCarRequestDAO.getInstance();

    @Before
    public void emptyTable() {
        // DBHelper and the DAO are process-wide singletons: rows of an earlier test would still be there
        DBHelper.getInstance(context).clearAllData(true);
    }

    /**
     * Stores a ride as the app does on accept and create: the server's request JSON parsed by
     * CallCarRequest.fromJson, then CallCarRequestDAO.create. The request time is given as hours
     * before now on SQLite's clock (UTC), which the date filters compare against; the 12-hour
     * purge reads it in the default time zone, UTC here too.
     */
    private void store(int rideId, int creatorId, String status, double hoursAgo) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject json = new JSONObject().put("ride_id", rideId).put("user_mobile", "91112222")
                .put("pickup_address", "旺角").put("drop_address", "尖沙咀").put("status", status)
                .put("request_time", format.format(new Date(System.currentTimeMillis() - (long) (hoursAgo * 3600_000))))
                .put("carArea", "NT").put("tunnel", 0).put("call_type", "P").put("expiry_time", "")
                .put("request_driver_id", creatorId);
        List<CallCarRequests.CallCarRequest> rows = new ArrayList<>();
        rows.add(CallCarRequests.CallCarRequest.fromJson(json, ME, -1, Collections.emptySet()));
        dao.create(rows, context);
    }

    /**
     * Keeps the DAO's row order, so assertEquals on these lists checks order as well as content.
     */
    private static List<Integer> ids(List<CallCarRequests.CallCarRequest> rows) {
        List<Integer> ids = new ArrayList<>();
        for (CallCarRequests.CallCarRequest row : rows) {
            ids.add(row.id);
        }
        return ids;
    }

    @Test
    public void tabsSplitEndedRidesByCreatorAndLeavePendingOut() throws Exception {
        store(1001, OTHER, "ACCEPTED", 0.1);
        store(1002, OTHER, "PICKED", 0.2);
        store(1003, OTHER, "PENDING", 0.1);
        store(1004, ME, "CANCELLED", 0.1);
        store(1005, ME, "PENDING", 0.1);
        store(1006, ME, "PICKED", 0.1);

        // 1003 is left out as PENDING, and 1004 to 1006 are left out as ME's own. 1002 precedes
        // 1001 although it was stored 0.2 hours ago against 0.1.
        assertEquals(List.of(1002, 1001), ids(dao.getAccpetedEndStatusFromDB(context, ME)));
        assertEquals(List.of(1006, 1004), ids(dao.getCreatedEndStatusFromDB(context, ME)));
        // This query takes no driver id and holds both creators' ended rides, leaving out only the
        // PENDING 1003 and 1005.
        assertEquals(List.of(1006, 1004, 1002, 1001), ids(dao.getEndStatusFromDB(context)));
        // clearing the accepted tab keeps my own rides and the open ones
        dao.deleteAcceptedEndStatus(context, ME);
        assertEquals(List.of(), ids(dao.getAccpetedEndStatusFromDB(context, ME)));
        // getFromDB returns every status, so the open rows 1003 and 1005 show that the delete
        // touched only ended rides created by OTHER.
        assertEquals(List.of(1006, 1005, 1004, 1003), ids(dao.getFromDB(dao.getReadableDatabase(context), context)));
    }

    @Test
    public void favouritesAreMyEndedRidesMarkedAndSurviveClearingCreated() throws Exception {
        store(1001, ME, "PICKED", 0.1);
        store(1002, ME, "CANCELLED", 0.1);
        store(1003, OTHER, "PICKED", 0.1);
        dao.markAsFavorite(context, 1001);
        dao.markAsFavorite(context, 1003);

        // 1003 is marked too but was created by OTHER, so it stays out of the created favourites.
        assertEquals(List.of(1001), ids(dao.getFavCreatedEndStatusFromDB(context, ME)));
        // The created list is [1002, 1001], so index 1 is the marked ride 1001.
        assertEquals("Y", dao.getCreatedEndStatusFromDB(context, ME).get(1).isFavorite);
        dao.deleteCreatedEndStatus(context, ME);
        // The unmarked 1002 is deleted; the favourite 1001 is kept.
        assertEquals(List.of(1001), ids(dao.getCreatedEndStatusFromDB(context, ME)));
        dao.unmarkAsFavorite(context, 1001);
        assertEquals(List.of(), ids(dao.getFavCreatedEndStatusFromDB(context, ME)));
    }

    @Test
    public void purgeRemovesOnlyAcceptedRidesOlderThanTwelveHours() throws Exception {
        // 11.8 hours is inside the 12-hour window; 72 hours is far outside it.
        store(1001, OTHER, "PICKED", 11.8);
        store(1002, OTHER, "PICKED", 72);
        store(1003, OTHER, "ACCEPTED", 0);
        store(1004, ME, "PICKED", 72);
        store(1005, OTHER, "PENDING", 72);

        // 1002 is already missing before the purge, so this read applies its own age filter.
        assertEquals(List.of(1003, 1001), ids(dao.getAccpetedEndStatusFromDB(context, ME)));
        dao.deleteAcceptedEndStatusAfter12Hour(context, ME);
        // Only 1002 goes. 1004 is ME's own and 1005 is PENDING, so both stay despite being 72
        // hours old.
        assertEquals(List.of(1005, 1004, 1003, 1001), ids(dao.getFromDB(dao.getReadableDatabase(context), context)));
    }

    @Test
    public void purgeRemovesAcceptedRideOfTheCutOffDayOnceOlderThanTwelveHours() throws Exception {
        // 12.1 hours is just past the mark, while the previous test kept a row at 11.8.
        store(1001, OTHER, "PICKED", 12.1);

        dao.deleteAcceptedEndStatusAfter12Hour(context, ME);
        assertEquals(List.of(), ids(dao.getFromDB(dao.getReadableDatabase(context), context)));
    }
}
