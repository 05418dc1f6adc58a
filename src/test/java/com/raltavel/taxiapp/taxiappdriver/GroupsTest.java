/*
 * Robolectric tests that drive the driver-group screens of HomeActivity with real taps. Each test
 * checks the outcome in two places: the app's static DriverGroups lists, and the server, which the
 * test queries over HTTP with a token for a separate session. A test logs in through TestSupport,
 * opens a screen, and waits until its fragment and RecyclerView have settled before it touches
 * anything. It then taps visible views, answers chooser intents as the gallery would, and confirms
 * dialogs. Server-side helpers read groups through the first account's myGroups call. The static
 * lists outlive one activity, so they must be cleared before each new load.
 */
package com.raltavel.taxiapp.taxiappdriver;

import static com.raltavel.taxiapp.taxiappdriver.TestSupport.latestDialogMessage;
import static com.raltavel.taxiapp.taxiappdriver.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups;
import com.raltavel.taxiapp.taxiappdriver.fragment.AppliedGroupFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.ApplyGroupFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.DriverProfileFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.ManageGroupFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.MyGroupFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.NewGroupFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.UpdateGroupFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.WaitingListFragment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


/** Driver groups (My Groups menu): own groups, joining, members, waiting list, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends WithServer {

    /**
     * The fragment now in the R.id.frame container, which is where HomeActivity swaps its screens.
     * It can be null before the first transaction is committed.
     */
    private static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /**
     * Fragment transactions and view creation finish asynchronously, so the view read right after
     * a tap could still belong to the previous screen. This blocks until the frame holds a
     * fragment of the requested type that has created its view, then returns that view.
     */
    private static View screen(HomeActivity home, Class<? extends Fragment> type) throws Exception {
        waitFor(() -> type.isInstance(shown(home)) && shown(home).getView() != null);
        return shown(home).getView();
    }

    /**
     * Assumes the current screen has a view containing a RecyclerView with id list. If the
     * fragment has no view yet, getView() returns null and this throws.
     */
    private static RecyclerView list(HomeActivity home) {
        return shown(home).getView().findViewById(R.id.list);
    }

    /** Waits for the screen and its list, laid out with the given number of rows. */
    private static void waitForList(HomeActivity home, Class<? extends Fragment> type, int rows) throws Exception {
        // The list wait needs three things: the adapter holds exactly the given number of items,
        // no layout pass is pending, and, when rows are expected, at least one child view exists.
        // Only then can row() find a bound view holder. With rows 0 the child check is skipped,
        // because an empty list has no children.
        screen(home, type);
        waitFor(() -> list(home).getAdapter().getItemCount() == rows && !list(home).isLayoutRequested()
                && (rows == 0 || list(home).getChildCount() > 0));
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, and
     * reading itemView then throws. Call this only after waitForList.
     */
    private static View row(HomeActivity home, int row) {
        return list(home).findViewHolderForAdapterPosition(row).itemView;
    }

    /** Clicks a view the driver can see. */
    private static void tap(View view) {
        // performClick fires even on hidden or gone views. The assertion makes the test fail where
        // a driver could not actually tap.
        assertTrue(view.isShown());
        view.performClick();
    }

    private static void tapInRow(HomeActivity home, int row, int id) {
        tap(row(home, row).findViewById(id));
    }

    private static void confirm() {
        // button1 is the positive button of the most recent dialog, so this presses OK on whatever
        // dialog opened last.
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
    }

    private static HomeActivity login(String mobile, String password, String carNo) throws Exception {
        return TestSupport.loginToHome(mobile, password, carNo);
    }

    /** Logs in, opens My Groups from the drawer and waits for the server's groups. */
    private static HomeActivity openMyGroups(String mobile, String password, String carNo, int rows) throws Exception {
        // Returns a HomeActivity that is already past the login screen.
        HomeActivity home = login(mobile, password, carNo);
        // the lists are static: clear what an earlier app loaded
        DriverGroups.myGroups.clear();
        DriverGroups.appliedGroups.clear();
        DriverGroups.availableGroups.clear();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_driver_group, 0);
        // The load is detected by appliedGroups becoming non-empty. A driver whose server answer
        // leaves that list empty would time out here.
        waitFor(() -> !DriverGroups.appliedGroups.isEmpty());
        waitForList(home, MyGroupFragment.class, rows);
        return home;
    }

    /** Answers the image chooser the app started as the gallery would, with a PNG of the given size. */
    private static void pickImage(HomeActivity home, int width, int height) throws Exception {
        // The next activity started for a result must be the chooser that the upload tap launched.
        // Otherwise the assertion fails.
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a blank RGB image of the requested size as PNG. Its width later identifies which
        // image a view shows; see imageWidth.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        // The URI ends in the width, so a 37-pixel pick registers ".../media/37". Picks of
        // different widths in one process get separate URIs.
        Uri photo = Uri.parse("content://media/external/images/media/" + width);
        // After this, opening the URI through the content resolver yields the PNG bytes.
        shadowOf(home.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // Delivers RESULT_OK with the URI as data to the activity, answering the chooser intent it
        // started.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /**
     * Returns -1 for a null drawable or any non-bitmap drawable, such as a vector placeholder. -1
     * never matches the widths the tests wait for.
     */
    private static int imageWidth(ImageView view) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    /** Calls the server as another session of the given driver. */
    private JsonObject api(String mobile, String endpoint, String fields) throws Exception {
        // The JSON body is built by concatenation, so fields must be empty or start with a comma.
        // For example, ",\"group_id\":58" gives {"token":"…","group_id":58}. The token comes from
        // server.tokenFor, a session separate from the app's login.
        String body = "{\"token\":\"" + server.tokenFor(mobile) + "\"" + fields + "}";
        return JsonParser.parseString(TestSupport.post(endpoint, body)).getAsJsonObject();
    }

    /** The group on the server, or null. */
    private JsonObject serverGroup(int groupId) throws Exception {
        // Reads the first account's myGroups answer and searches its groups array by id. A group
        // missing from that answer is reported as null.
        for (JsonElement g : api("61234501", "myGroups", "").getAsJsonArray("groups")) {
            if (g.getAsJsonObject().get("id").getAsInt() == groupId) {
                return g.getAsJsonObject();
            }
        }
        return null;
    }

    /** A driver's member status in a group on the server (1 member, 2 waiting), 0 when not listed. */
    private int memberStatus(int groupId, int driverId) throws Exception {
        // serverGroup returns null for an unknown group, so this throws rather than returning 0 in
        // that case.
        for (JsonElement m : serverGroup(groupId).getAsJsonArray("members")) {
            if (m.getAsJsonObject().get("driver_id").getAsInt() == driverId) {
                return m.getAsJsonObject().get("status").getAsInt();
            }
        }
        return 0;
    }

    /**
     * Counts the groups with the given owner_id, as seen through the first account's myGroups
     * answer.
     */
    private int serverGroupCount(int ownerId) throws Exception {
        int count = 0;
        // Adds 1 for each group whose owner_id matches, 0 otherwise.
        for (JsonElement g : api("61234501", "myGroups", "").getAsJsonArray("groups")) {
            count += g.getAsJsonObject().get("owner_id").getAsInt() == ownerId ? 1 : 0;
        }
        return count;
    }

    @Test
    public void createGroupWithImage() throws Exception {
        // The first account starts with one own group.
        HomeActivity home = openMyGroups("61234501", "111111", "AB1234", 1);
        tap(shown(home).getView().findViewById(R.id.new_group_btn));
        View form = screen(home, NewGroupFragment.class);
        ((EditText) form.findViewById(R.id.group_name)).setText("新隊");
        ((EditText) form.findViewById(R.id.group_description)).setText("港島夜更");
        ((EditText) form.findViewById(R.id.group_membership_fee)).setText("30");
        tap(form.findViewById(R.id.upload_group_image_btn));
        // The chooser must be answered right after the upload tap, before anything else starts an
        // activity for a result. Width 37 marks this image.
        pickImage(home, 37, 23);
        tap(form.findViewById(R.id.confirm_new_group));

        // Creating a group returns to My Groups, where the new group is expected as the second
        // row, index 1.
        waitForList(home, MyGroupFragment.class, 2);
        DriverGroups.DriverGroup created = DriverGroups.myGroups.get(1);
        assertEquals("新隊", created.name);
        assertEquals(30L, (long) created.membershipFee);
        // The description is checked on the server, since the app's DriverGroup is only checked
        // for name and fee here.
        assertEquals("港島夜更", serverGroup(created.id).get("group_description").getAsString());
        // the row loads the uploaded image back from the server
        waitFor(() -> imageWidth(row(home, 1).findViewById(R.id.group_image)) == 37);
        // the WebSocket init sent again brings the new group into the driver's groups
        waitFor(() -> home.getDriverGroupIdSet().contains(created.id));
    }

    @Test
    public void updateGroup() throws Exception {
        HomeActivity home = openMyGroups("61234501", "111111", "AB1234", 1);
        // Tapping cancel_group in a row opens UpdateGroupFragment for that group, as the following
        // screen wait requires.
        tapInRow(home, 0, R.id.cancel_group);
        View form = screen(home, UpdateGroupFragment.class);
        // The form is expected to be prefilled from the group, including its fee of 20.
        assertEquals("大文車隊", ((EditText) form.findViewById(R.id.group_name)).getText().toString());
        assertEquals("20", ((EditText) form.findViewById(R.id.group_membership_fee)).getText().toString());
        ((EditText) form.findViewById(R.id.group_description)).setText("全港司機");
        ((EditText) form.findViewById(R.id.group_membership_fee)).setText("0");
        // On the update screen, tapping the image view itself starts the chooser.
        tap(form.findViewById(R.id.group_image));
        pickImage(home, 41, 29);
        tap(form.findViewById(R.id.update_group_btn));

        waitForList(home, MyGroupFragment.class, 1);
        // The new description reaches DriverGroups only after the list reloads, so the test waits
        // instead of reading it at once.
        waitFor(() -> "全港司機".equals(DriverGroups.myGroups.get(0).desc));
        assertEquals(0L, (long) DriverGroups.myGroups.get(0).membershipFee);
        // the row loads the new image from images.example, the update screen from taxiapp.example
        waitFor(() -> imageWidth(row(home, 0).findViewById(R.id.group_image)) == 41);
        // Reopening the update screen checks that it also loads the new image (width 41), not only
        // the list row.
        tapInRow(home, 0, R.id.cancel_group);
        View again = screen(home, UpdateGroupFragment.class);
        waitFor(() -> imageWidth(again.findViewById(R.id.group_image)) == 41);
    }

    @Test
    public void deleteGroupAfterConfirm() throws Exception {
        HomeActivity home = openMyGroups("61234501", "111111", "AB1234", 1);
        tapInRow(home, 0, R.id.cancel_group);
        // Deletion runs only after the confirmation dialog's OK is pressed.
        tap(screen(home, UpdateGroupFragment.class).findViewById(R.id.delet_group_btn));
        confirm();

        // Waiting for zero rows skips the child-count check, so only the adapter count and layout
        // are awaited.
        waitForList(home, MyGroupFragment.class, 0);
        assertTrue(DriverGroups.myGroups.isEmpty());
        // Group 58 is the first account's only own group, so afterwards the server must no longer
        // list it.
        assertNull(serverGroup(58));
    }

    @Test
    public void applyThenOwnerApprovesFromWaitingList() throws Exception {
        // The third account has no own groups, so My Groups shows 0 rows.
        HomeActivity applicant = openMyGroups("61234503", "333333", "EF9012", 0);
        tap(applicant.findViewById(R.id.apply_group_btn));
        // Before applying, the applied list shows one group.
        waitForList(applicant, AppliedGroupFragment.class, 1);
        tap(shown(applicant).getView().findViewById(R.id.join_group_btn));
        // The apply screen offers exactly one group to join.
        waitForList(applicant, ApplyGroupFragment.class, 1);
        tapInRow(applicant, 0, R.id.apply_join_group_btn);
        // Applying removes the row from the apply screen. On the server, the applicant (driver 3)
        // is now waiting in group 58, which is status 2.
        waitForList(applicant, ApplyGroupFragment.class, 0);
        assertEquals(2, memberStatus(58, 3));
        tap(shown(applicant).getView().findViewById(R.id.back_to_home));
        // Back on the applied list, the new application is row 1, and it offers cancel_join_btn.
        waitForList(applicant, AppliedGroupFragment.class, 2);
        assertTrue(row(applicant, 1).findViewById(R.id.cancel_join_btn).isShown());

        // A second HomeActivity logs in as the owner in the same process. openMyGroups clears the
        // static lists, so the owner's data is not mixed with the applicant's.
        HomeActivity owner = openMyGroups("61234501", "111111", "AB1234", 1);
        tapInRow(owner, 0, R.id.goto_manage_member);
        // The owner's member screen lists one current member before the waiting list is opened.
        waitForList(owner, ManageGroupFragment.class, 1);
        tap(owner.findViewById(R.id.waiting_list_btn));
        waitForList(owner, WaitingListFragment.class, 1);
        // Approving the waiting driver needs a confirmation. Afterwards the server shows driver 3
        // as a member, status 1.
        tapInRow(owner, 0, R.id.join);
        confirm();
        waitForList(owner, WaitingListFragment.class, 0);
        assertEquals(1, memberStatus(58, 3));
    }

    @Test
    public void applyingWhereAlreadyAppliedShowsServerError() throws Exception {
        HomeActivity home = openMyGroups("61234503", "333333", "EF9012", 0);
        tap(home.findViewById(R.id.apply_group_btn));
        tap(screen(home, AppliedGroupFragment.class).findViewById(R.id.join_group_btn));
        waitForList(home, ApplyGroupFragment.class, 1);
        // the same driver applies from another device meanwhile
        api("61234503", "applyGroup", ",\"group_id\":58");
        tapInRow(home, 0, R.id.apply_join_group_btn);
        waitFor(() -> home.getString(R.string.network_error).equals(latestDialogMessage()));
        assertEquals(1, list(home).getAdapter().getItemCount());
    }

    /** The row that hid the image of a group without description shows it for the next group to reuse it. */
    @Test
    public void appliedGroupWithDescriptionShowsImageInRowReusedFromOneWithout() throws Exception {
        // Driver 3 creates one group without a description and one with a description. Their ids
        // are read from the createGroup answers.
        int bare = api("61234503", "createGroup", ",\"group_name\":\"無介\"").get("group_id").getAsInt();
        int described = api("61234503", "createGroup", ",\"group_name\":\"有介\",\"group_description\":\"九龍\"").get("group_id").getAsInt();
        // The first account applies to both groups. Its applied list then has 3 rows, with the
        // group without description at index 1.
        api("61234501", "applyGroup", ",\"group_id\":" + bare);
        api("61234501", "applyGroup", ",\"group_id\":" + described);
        HomeActivity home = openMyGroups("61234501", "111111", "AB1234", 1);
        tap(home.findViewById(R.id.apply_group_btn));
        waitForList(home, AppliedGroupFragment.class, 3);
        // A group without a description shows no image: the image view is GONE.
        assertEquals(View.GONE, row(home, 1).findViewById(R.id.group_image).getVisibility());
        // Cancelling row 1 moves the described group into position 1, where the RecyclerView can
        // rebind the holder whose image was GONE. The assertion checks that visibility is set back
        // to VISIBLE.
        tapInRow(home, 1, R.id.cancel_join_btn);
        waitForList(home, AppliedGroupFragment.class, 2);
        assertEquals("有介", DriverGroups.appliedGroups.get(1).name);
        assertEquals(View.VISIBLE, row(home, 1).findViewById(R.id.group_image).getVisibility());
    }

    /** The row that showed a group's image shows the placeholder for the group without image that reuses it. */
    @Test
    public void appliedGroupWithoutImageDoesNotKeepImageOfRowItReuses() throws Exception {
        // A group with an image must be created through a multipart form, because api() sends only
        // JSON. The form sends the same fields as createGroup plus group_image_file.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", png);
        okhttp3.RequestBody form = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("token", server.tokenFor("61234503")).addFormDataPart("group_name", "有圖")
                .addFormDataPart("group_description", "九龍").addFormDataPart("group_image_file", "g.png",
                        okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/png"), png.toByteArray())).build();
        try (okhttp3.Response created = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(BaseActivity.getUrl("createGroup")).post(form).build()).execute()) {
            // The group_id JsonElement is concatenated through its toString, which gives the
            // number's text.
            api("61234501", "applyGroup", ",\"group_id\":" + JsonParser.parseString(created.body().string()).getAsJsonObject().get("group_id"));
        }
        // This second group, made through plain JSON, has a description but no image.
        int bare = api("61234503", "createGroup", ",\"group_name\":\"無圖\",\"group_description\":\"新界\"").get("group_id").getAsInt();
        api("61234501", "applyGroup", ",\"group_id\":" + bare);
        HomeActivity home = openMyGroups("61234501", "111111", "AB1234", 1);
        tap(home.findViewById(R.id.apply_group_btn));
        waitForList(home, AppliedGroupFragment.class, 3);
        // Row 1 must first show the 37-pixel image, so its holder carries a bitmap when it is
        // reused.
        waitFor(() -> imageWidth(row(home, 1).findViewById(R.id.group_image)) == 37);
        tapInRow(home, 1, R.id.cancel_join_btn);
        waitForList(home, AppliedGroupFragment.class, 2);
        // Lets 500 pass before the check, so an image load still under way for the reused row
        // would have landed and would show up as a wrong drawable.
        TestSupport.run(500);
        assertEquals("無圖", DriverGroups.appliedGroups.get(1).name);
        ImageView image = row(home, 1).findViewById(R.id.group_image);
        // getCreatedFromResId shows the image view now holds the taxi_logo_medium placeholder
        // rather than the previous group's bitmap.
        assertEquals(R.drawable.taxi_logo_medium, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void memberLeavesGroup() throws Exception {
        // The second account has no own groups and is a member of group 58, listed at index 1 of
        // its applied groups.
        HomeActivity home = openMyGroups("61234502", "222222", "CD5678", 0);
        tap(home.findViewById(R.id.apply_group_btn));
        waitForList(home, AppliedGroupFragment.class, 2);
        assertEquals("大文車隊", DriverGroups.appliedGroups.get(1).name);
        // Leaving needs no confirmation here: the row disappears, the server no longer lists
        // driver 2 in group 58, and the group moves into availableGroups.
        tapInRow(home, 1, R.id.leave_group_btn);
        waitForList(home, AppliedGroupFragment.class, 1);
        assertEquals(0, memberStatus(58, 2));
        assertEquals("大文車隊", DriverGroups.availableGroups.get(0).name);
    }

    @Test
    public void ownerRemovesMember() throws Exception {
        HomeActivity home = openMyGroups("61234501", "111111", "AB1234", 1);
        // The owner's member screen lists driver 2. Rejecting and confirming removes that driver
        // from group 58 on the server.
        tapInRow(home, 0, R.id.goto_manage_member);
        waitForList(home, ManageGroupFragment.class, 1);
        tapInRow(home, 0, R.id.reject_member);
        confirm();
        waitForList(home, ManageGroupFragment.class, 0);
        assertEquals(0, memberStatus(58, 2));
    }

    @Test
    public void groupFormsRejectBadInputAndShowServerErrors() throws Exception {
        // the server allows three own groups: driver 1 has 58 and makes two more elsewhere
        api("61234501", "createGroup", ",\"group_name\":\"一隊\"");
        api("61234501", "createGroup", ",\"group_name\":\"二隊\"");
        HomeActivity home = openMyGroups("61234501", "111111", "AB1234", 3);
        tap(shown(home).getView().findViewById(R.id.new_group_btn));
        View form = screen(home, NewGroupFragment.class);
        // Each case holds a name, a fee and the expected dialog text. Empty fee, blank name,
        // five-character name, fee 101, and the existing name of group 58 are each refused. The
        // last, otherwise valid, case passes only because none of the earlier ones created a
        // group, which leaves the owner at the three-group limit.
        String[][] cases = {
                {"新隊", "", home.getString(R.string.membership_fee_error)},
                {" ", "10", home.getString(R.string.input_group_error)},
                {"五個字群組", "10", home.getString(R.string.group_name_max_length_error)},
                {"新隊", "101", home.getString(R.string.membership_fee_error)},
                {"大文車隊", "10", home.getString(R.string.group_name_already_exist)},
                {"新隊", "10", home.getString(R.string.max_group_exceed)},
        };
        for (String[] c : cases) {
            ((EditText) form.findViewById(R.id.group_name)).setText(c[0]);
            ((EditText) form.findViewById(R.id.group_membership_fee)).setText(c[1]);
            tap(form.findViewById(R.id.confirm_new_group));
            waitFor(() -> c[2].equals(latestDialogMessage()));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // None of the cases may have created a group, so the owner still has exactly three on the
        // server.
        assertEquals(3, serverGroupCount(1));

        tap(form.findViewById(R.id.back_to_home));
        waitForList(home, MyGroupFragment.class, 3);
        tapInRow(home, 0, R.id.cancel_group);
        View update = screen(home, UpdateGroupFragment.class);
        // Editing group 58: fee -1, an overlong name, and the name of the owner's other group "一隊"
        // must each be refused.
        String[][] updateCases = {
                {"大文車隊", "-1", home.getString(R.string.membership_fee_error)},
                {"五個字群組", "10", home.getString(R.string.group_name_max_length_error)},
                {"一隊", "10", home.getString(R.string.group_name_already_exist)},
        };
        for (String[] c : updateCases) {
            ((EditText) update.findViewById(R.id.group_name)).setText(c[0]);
            ((EditText) update.findViewById(R.id.group_membership_fee)).setText(c[1]);
            tap(update.findViewById(R.id.update_group_btn));
            waitFor(() -> c[2].equals(latestDialogMessage()));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // The refused updates must leave the group's name unchanged on the server.
        assertEquals("大文車隊", serverGroup(58).get("group_name").getAsString());
    }

    @Test
    public void driverWithoutNameIsOfferedProfileFirst() throws Exception {
        // Empties the third account's name on the server before the app logs in.
        api("61234503", "updateProfile", ",\"name\":\"\"");
        HomeActivity home = login("61234503", "333333", "EF9012");
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_driver_group, 0);
        // Here openMyGroups is not used, because no group list appears. The test expects the
        // missing-name dialog instead, and OK leads to the profile screen.
        TestSupport.run(100);
        assertEquals(home.getString(R.string.missing_name_error_msg), latestDialogMessage());
        confirm();
        screen(home, DriverProfileFragment.class);
    }

    @Test
    public void feeTooLargeForANumberShowsTheFeeAlert() throws Exception {
        HomeActivity home = openMyGroups("61234501", "111111", "AB1234", 1);
        tap(shown(home).getView().findViewById(R.id.new_group_btn));
        View form = screen(home, NewGroupFragment.class);
        ((EditText) form.findViewById(R.id.group_name)).setText("新隊");
        ((EditText) form.findViewById(R.id.group_membership_fee)).setText("10000000000");
        tap(form.findViewById(R.id.confirm_new_group));
        assertEquals(home.getString(R.string.membership_fee_error), latestDialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        tap(form.findViewById(R.id.back_to_home));
        waitForList(home, MyGroupFragment.class, 1);
        tapInRow(home, 0, R.id.cancel_group);
        View update = screen(home, UpdateGroupFragment.class);
        ((EditText) update.findViewById(R.id.group_membership_fee)).setText("10000000000");
        tap(update.findViewById(R.id.update_group_btn));
        assertEquals(home.getString(R.string.membership_fee_error), latestDialogMessage());
        // The refused update leaves the server's fee at its starting value of 20.
        assertEquals(20, serverGroup(58).get("membershipFee").getAsInt());
    }

    @Test
    public void manageScreenRestoredAfterProcessDeathReturnsToMyGroups() throws Exception {
        HomeActivity home = openMyGroups("61234501", "111111", "AB1234", 1);
        tapInRow(home, 0, R.id.goto_manage_member);
        waitForList(home, ManageGroupFragment.class, 1);
        Bundle state = new Bundle();
        // Saves the activity's state into a Bundle, as the system does before the process can be
        // killed.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, state);
        DriverGroups.myGroups.clear(); // the new process starts with empty lists
        // Builds a new HomeActivity from the old intent and the saved state. The test expects My
        // Groups with its one group reloaded, rather than the member screen that was showing.
        HomeActivity restored = Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup(state).get();
        waitForList(restored, MyGroupFragment.class, 1);
    }
}
