/*
 * Drives the create-request form of HomeActivity against the local DispatchServer: filling it
 * through dialogs, the call log and speech results, visiting the option and payment screens,
 * sending to the public pool or to a preferred group, re-creating from history, and the refusals
 * and failures along the way. Each test logs in and opens the form; after a send it checks what
 * arrived in three places: the row in RequestFragment's live list, the JSON the server stored, and
 * the row CallCarRequestDAO kept locally. Dialogs are driven through ShadowDialog's latest dialog,
 * and an idle after each click lets posted main-thread work finish first.
 */
package com.raltavel.taxiapp.taxiappdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests;
import com.raltavel.taxiapp.taxiappdriver.db.CallCarRequestDAO;
import com.raltavel.taxiapp.taxiappdriver.fragment.CreateRequestFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.CreateRequestOptionFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.CreateRequestPaymentOptionFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.HistoryFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.RequestFragment;
import com.raltavel.taxiapp.taxiappdriver.util.SharePreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dispatch.DispatchServer;


/** Creating a ride request for a customer: the form, its option screens, group sending, re-create and voice input. */
@RunWith(RobolectricTestRunner.class)
public class CreateRequestTest extends WithServer {

    /**
     * Set by each test from TestSupport.loginToHome; shown, lastRideId and localRow all read it,
     * so it must be set before any of them runs.
     */
    private HomeActivity home;

    /** The phone's call log as the content provider would answer it: newest first. */
    public static class CallLogProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns come from the caller's projection, but every row has five values, so the
            // app's query must ask for exactly five columns in the order number, name, type and
            // two more; MatrixCursor throws when a row's length differs.
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] call : new Object[][]{
                    {"9123 4567", "陳先生", CallLog.Calls.INCOMING_TYPE},
                    {"91234567", null, CallLog.Calls.MISSED_TYPE},
                    {"98887777", null, CallLog.Calls.OUTGOING_TYPE}}) {
                c.addRow(new Object[]{call[0], call[1], String.valueOf(call[2]), "1700000000000", "30"});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only: writes change nothing and report no rows touched.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A phone's call log that the driver allowed the app to read. */
    private static void seedCallLog() {
        // Grants READ_CALL_LOG and registers CallLogProvider under the call-log authority, so the
        // app's CallLog queries reach the rows above; both tests that use it call it before
        // logging in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }

    private Fragment shown() {
        // The fragment now in the R.id.frame container, or null if there is none.
        return home.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private View openForm() throws InterruptedException {
        home.findViewById(R.id.create_request_btn).performClick();
        // Also waits for the fragment's view, since the form's findViewById calls need it created.
        TestSupport.waitFor(() -> shown() instanceof CreateRequestFragment && shown().getView() != null);
        return shown().getView();
    }

    private View waitForScreen(Class<? extends Fragment> type) throws InterruptedException {
        TestSupport.waitFor(() -> type.isInstance(shown()) && shown().getView() != null);
        return shown().getView();
    }

    private static void idle() {
        // Runs the main looper's tasks that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        // Idling after each click lets the dialogs and fragment changes that the click posts
        // appear before the test looks for them.
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Types into the text dialog the button opens and confirms it. */
    private static void type(View form, int buttonId, String value) {
        click(form, buttonId);
        enter(value);
    }

    /** Types into the text dialog shown last and confirms it. */
    private static void enter(String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the item of the list dialog shown last that starts with the given text. */
    private static void pick(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matching is by prefix of the adapter item's text, so an earlier item that starts the
            // same way would be picked first.
            if (items.getItem(i).toString().startsWith(item)) {
                dialog.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Fails the test with the missing label when no item starts with it.
        throw new AssertionError(item + " not offered");
    }

    /**
     * Depth-first, pre-order: returns the view itself if it matches, else the first match among
     * its children in order, or null.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sends the form to the public pool and waits for the live list to show the request back. */
    private View sendPubliclyAndWaitForRow(View form) throws InterruptedException {
        click(form, R.id.create_ride_for_public_btn);
        return waitForOwnRow();
    }

    private View waitForOwnRow() throws InterruptedException {
        // A send leads to RequestFragment; once its list has a row, the first laid-out row is
        // returned.
        RecyclerView list = waitForScreen(RequestFragment.class).findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    private int lastRideId() {
        // The first ride id in the local table; each test calls it after a single send, so it is
        // the request just created, and it throws IndexOutOfBoundsException when nothing is
        // stored.
        return CallCarRequestDAO.getInstance().getConcurrentRideId(home).get(0).getRideId();
    }

    private CallCarRequests.CallCarRequest localRow(int rideId) {
        // The local copy of a ride; throws if the DAO has no row for the id.
        return CallCarRequestDAO.getInstance().getRideById(home, rideId).get(0);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void requestSentPubliclyIsStoredAndComesBackToOwnListWithCancel() throws Exception {
        seedCallLog();
        home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        View form = openForm();

        click(form, R.id.call_customer_btn);
        // The offered text shows the first log row's number without its space, with its name;
        // picking it sets the customer number checked below.
        pick("91234567 (陳先生) - 打入");
        type(form, R.id.from_addr, "中環");
        type(form, R.id.to_addr1, "旺角");
        type(form, R.id.to_addr2, "沙田");
        click(form, R.id.car_area_btn);   // NT (the login area) -> Lantau
        click(form, R.id.car_area_btn);   // -> town
        assertEquals("紅的", text(form, R.id.car_area_btn));
        click(form, R.id.tunnel_option_2);
        // One click on the car type gives the 5-person option, which the local copy stores as
        // peopleOption.
        click(form, R.id.car_type_btn);
        click(form, R.id.add_tips_btn);
        assertEquals("91234567", text(form, R.id.customer_no));

        View row = sendPubliclyAndWaitForRow(form);
        assertEquals("中環", text(row, R.id.from_addr));
        // Both destinations come back joined in order, first then second.
        assertEquals("旺角 再去 沙田", text(row, R.id.to_addr));
        assertTrue(text(row, R.id.option), text(row, R.id.option).startsWith("千足金+5 紅的 東隧"));
        // The creator's own row offers a cancel button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.driver_cancel_btn).getVisibility());

        int rideId = lastRideId();
        // The request is pending both on the server and in the local copy kept by
        // CallCarRequestDAO.
        assertEquals("PENDING", server.rideStatus(rideId));
        CallCarRequests.CallCarRequest stored = localRow(rideId);
        assertEquals("PENDING", stored.status);
        assertEquals("91234567", stored.customerNo);
        assertEquals("5人", stored.peopleOption);
    }

    @Test
    public void requestSentToPreferredGroupSkipsThePublicPoolWhenSet() throws Exception {
        home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        View form = openForm();
        type(form, R.id.from_addr, "大埔");
        type(form, R.id.to_addr1, "粉嶺");

        click(form, R.id.create_ride_for_group_btn);
        // A first group must be saved through the group menu before it can be chosen: set group,
        // first slot, the group, save.
        pick("- 設定群組 -");
        pick("第一群組-(未設定)");
        pick("大文車隊");
        pick("儲存");
        click(form, R.id.create_ride_for_group_btn);
        // Choosing not to enter the public pool shows in the server record as skip_public "Y".
        pick("- 公海設定 -");
        pick("不入公海");
        click(form, R.id.create_ride_for_group_btn);
        // Choosing the saved first group sends the request.
        pick("第一群組-大文車隊");

        waitForOwnRow();
        JsonObject sent = server.rideRequest(lastRideId());
        // Unlike a public send (empty fDriverGroup, call_type "P", skip_public "N"), a group send
        // carries the group's id and call type "G".
        assertEquals("[58]", sent.get("fDriverGroup").toString());
        assertEquals("G", sent.get("call_type").getAsString());
        assertEquals("Y", sent.get("skip_public").getAsString());
        assertEquals("大文車隊", sent.get("driver_group_name").getAsString());
        // Only the chosen group's window is sent, with no public one beside it.
        JsonArray windows = sent.getAsJsonArray("driver_groups");
        assertEquals(1, windows.size());
        assertEquals(58, windows.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals("PENDING", localRow(lastRideId()).status);
    }

    @Test
    public void optionsAndPaymentMeansAreCarriedIntoTheRequest() throws Exception {
        home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        View form = openForm();
        type(form, R.id.from_addr, "機場");
        type(form, R.id.to_addr1, "東涌");
        click(form, R.id.create_ride_for_group_btn);
        // A resend bonus of 10 is picked from the group menu and later arrives as
        // driverBonusScore.
        pick("- 設定重出訂單附加分數 -");
        pick("10");

        click(form, R.id.option_btn);
        View options = waitForScreen(CreateRequestOptionFragment.class);
        click(options, R.id.resv_tmr);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets 08:05 on the picker before its positive button confirms it.
        picker.updateTime(8, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(options, R.id.tips);
        // A tip of 20 shows on the form's tip button and arrives as tipsValue.
        pick("HKD 20");
        click(options, R.id.has_pet);
        click(options, R.id.accessible_taxi);
        click(options, R.id.confirm_option_button);

        form = waitForScreen(CreateRequestFragment.class);
        assertEquals("+5 貼士($20)", text(form, R.id.add_tips_btn));
        click(form, R.id.option_btn);
        options = waitForScreen(CreateRequestOptionFragment.class);
        // Reopening the options screen shows the reservation box still checked and the tip label
        // kept, so the choices survive the trip back to the form.
        assertTrue(((CheckBox) options.findViewById(R.id.resv_tmr)).isChecked());
        assertEquals("貼士 + 20", text(options, R.id.tip_lbl));
        click(options, R.id.confirm_option_button);

        form = waitForScreen(CreateRequestFragment.class);
        click(form, R.id.payment_option_btn);
        View payment = waitForScreen(CreateRequestPaymentOptionFragment.class);
        click(payment, R.id.payment_octopus);
        click(payment, R.id.payment_fps);
        click(payment, R.id.confirm_payment_option_button);
        form = waitForScreen(CreateRequestFragment.class);
        // The address typed before the option and payment screens is still in the form.
        assertEquals("機場", text(form, R.id.from_addr));

        View row = sendPubliclyAndWaitForRow(form);
        // The row shows the 08:05 reservation.
        assertEquals("預約明日08:05", text(row, R.id.booking_time));
        JsonObject sent = server.rideRequest(lastRideId());
        assertEquals("08:05", sent.get("resvTmr").getAsString());
        assertEquals(20, sent.get("tipsValue").getAsInt());
        assertTrue(sent.get("normal_price").getAsBoolean());
        // Only the normal_price spelling of the key is sent.
        assertFalse(sent.has("normal_pirce"));
        assertTrue(sent.get("hasPet").getAsBoolean());
        assertTrue(sent.get("accessible").getAsBoolean());
        // payment is the sum of one value per chosen means; the two picked give 1 + 16 = 17.
        assertEquals(1 + 16, sent.get("payment").getAsInt());
        assertEquals(10, sent.get("driverBonusScore").getAsInt());
        // After a send the stored resend bonus reads 0, so the 10 chosen above does not carry over
        // to the next request.
        assertEquals(Long.valueOf(0), new SharePreferencesManager(home).getLong("rideResentTips"));
    }

    @Test
    public void reCreateFromHistoryPrefillsTheForm() throws Exception {
        home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        View form = openForm();
        type(form, R.id.from_addr, "銅鑼灣");
        type(form, R.id.to_addr1, "尖沙咀");
        type(form, R.id.to_addr2, "紅磡");
        click(form, R.id.car_area_btn);
        click(form, R.id.car_area_btn);
        click(form, R.id.tunnel_option_1);
        click(form, R.id.car_type_btn);
        sendPubliclyAndWaitForRow(form);
        int rideId = lastRideId();

        // The cancel goes to the server directly with the creator's token, as if from elsewhere;
        // waiting for CANCELLED in the local row shows the app took up the change.
        JsonObject cancel = new JsonObject();
        cancel.addProperty("ride_id", rideId);
        cancel.addProperty("token", server.tokenFor("61234501"));
        assertTrue(TestSupport.post("cancel", cancel.toString()).contains("\"success\":true"));
        TestSupport.waitFor(() -> "CANCELLED".equals(localRow(rideId).status));

        click(home.getWindow().getDecorView(), R.id.show_history_btn);
        View history = waitForScreen(HistoryFragment.class);
        // The created-requests tab lists the request just cancelled, which offers re_create_btn.
        click(history, R.id.showCreatedHistoryBtn);
        RecyclerView list = history.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        View reCreate = list.getChildAt(0).findViewById(R.id.re_create_btn);
        assertEquals(View.VISIBLE, reCreate.getVisibility());
        reCreate.performClick();

        form = waitForScreen(CreateRequestFragment.class);
        // The first send used the customer number the form started with, and re-create brings back
        // 61234501.
        assertEquals("61234501", text(form, R.id.customer_no));
        assertEquals("銅鑼灣", text(form, R.id.from_addr));
        assertEquals("尖沙咀", text(form, R.id.to_addr1));
        assertEquals("紅磡", text(form, R.id.to_addr2));
        assertEquals("紅的", text(form, R.id.car_area_btn));
        // Every field set for the first send, including the one-click car type, is prefilled.
        assertEquals(home.getString(R.string.five_people_car), text(form, R.id.car_type_btn));
        // Sending the prefilled form gives a row with the same destinations and tunnel.
        View again = sendPubliclyAndWaitForRow(form);
        assertEquals("尖沙咀 再去 紅磡", text(again, R.id.to_addr));
        assertTrue(text(again, R.id.option).contains("紅的 紅隧"));
    }

    @Test
    public void voiceInputFillsTheAddressesAndTheCustomerNumber() throws Exception {
        home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        View form = openForm();
        ShadowActivity activity = shadowOf(home);

        click(form, R.id.from_to_vr);
        Intent asked = activity.getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("zh_HK", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // receiveResult delivers the recognizer's answer as onActivityResult would; the single
        // phrase is split at each 去 into the from address and the two destinations.
        activity.receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("中環去旺角去沙田"))));
        idle();
        assertEquals("中環", text(form, R.id.from_addr));
        assertEquals("旺角", text(form, R.id.to_addr1));
        assertEquals("沙田", text(form, R.id.to_addr2));

        click(form, R.id.tel_vr);
        asked = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("9876 5432"))));
        idle();
        // The spoken number's space is dropped before it becomes the customer number.
        assertEquals("98765432", text(form, R.id.customer_no));
    }

    // ------------------------------------------------------------------ error paths

    @Test
    public void incompleteFormAndPastReservationAreRefused() throws Exception {
        seedCallLog();
        home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        // Clearing the default customer number makes the form open with none, so the first send is
        // refused for that.
        new SharePreferencesManager(home).setString("defaultCustomerNumber", "");
        View form = openForm();

        click(form, R.id.create_ride_for_public_btn);
        assertEquals(home.getString(R.string.missing_customer_no), TestSupport.latestDialogMessage());
        click(form, R.id.call_customer_btn);
        // A default number entered through the call menu fills the customer number.
        pick("輸入預設電話");
        enter("92223333");
        click(form, R.id.create_ride_for_public_btn);
        assertEquals(home.getString(R.string.missing_from_addr), TestSupport.latestDialogMessage());
        type(form, R.id.from_addr, "荃灣");
        click(form, R.id.create_ride_for_public_btn);
        assertEquals(home.getString(R.string.missing_to_addr), TestSupport.latestDialogMessage());
        // Reset clears the addresses and the car area but not the customer number, so the next
        // missing field reported is the car area.
        click(form, R.id.reset_all_btn);
        type(form, R.id.from_addr, "荃灣");
        type(form, R.id.to_addr1, "葵涌");
        click(form, R.id.create_ride_for_public_btn);
        assertEquals(home.getString(R.string.missing_car_area), TestSupport.latestDialogMessage());
        assertEquals("92223333", text(form, R.id.customer_no));
        click(form, R.id.create_ride_for_group_btn);
        // With no first group saved, the group send is refused with a prompt to set one.
        pick("第一群組");
        assertEquals("請設定第一群組", TestSupport.latestDialogMessage());

        click(form, R.id.option_btn);
        View options = waitForScreen(CreateRequestOptionFragment.class);
        // At 00:00, one minute back is 23:59, which as a time today lies ahead rather than past;
        // waiting out that minute keeps the picked time in the past.
        while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0 && Calendar.getInstance().get(Calendar.MINUTE) == 0) {
            Thread.sleep(1000);
        }
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        click(options, R.id.resv_today);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker gets the time one minute ago, e.g. 14:29 at 14:30.
        picker.updateTime(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(home.getString(R.string.already_pass), TestSupport.latestDialogMessage());
        assertFalse(((CheckBox) options.findViewById(R.id.resv_today)).isChecked());
        // None of the refused sends stored a ride locally.
        assertTrue(CallCarRequestDAO.getInstance().getConcurrentRideId(home).isEmpty());
    }

    @Test
    public void publicSendIsOfferedAgainAfterAFailedSend() throws Exception {
        home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        View form = openForm();
        type(form, R.id.from_addr, "中環");
        type(form, R.id.to_addr1, "旺角");
        // With the server down the send fails, and the public button must be enabled again for a
        // retry.
        server.shutdown();
        click(form, R.id.create_ride_for_public_btn);
        TestSupport.waitFor(() -> home.getString(R.string.try_again_later).equals(TestSupport.latestDialogMessage()));
        assertTrue(form.findViewById(R.id.create_ride_for_public_btn).isEnabled());
        // The field gets a running server again after the shutdown above.
        server = DispatchServer.start();
    }

    @Test
    public void reservationPickerDismissedWithoutATimeUnchecksTheBox() throws Exception {
        home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        click(openForm(), R.id.option_btn);
        View options = waitForScreen(CreateRequestOptionFragment.class);
        click(options, R.id.resv_tmr);
        // cancel() dismisses the picker without its positive button, so no time is set.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertFalse(((CheckBox) options.findViewById(R.id.resv_tmr)).isChecked());
    }

    @Test
    public void customResendBonusWithAKeypadSymbolIsIgnored() throws Exception {
        home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        View form = openForm();
        // The stored bonus before the attempt; it may be null if none was ever set, and
        // assertEquals compares null too.
        Long bonus = new SharePreferencesManager(home).getLong("rideResentTips");
        click(form, R.id.create_ride_for_group_btn);
        pick("- 設定重出訂單附加分數 -");
        pick("自定附加分數");
        // "5#" is not a number, so the custom bonus is dropped and the stored value stays as it
        // was.
        enter("5#");
        assertEquals(bonus, new SharePreferencesManager(home).getLong("rideResentTips"));
    }

    @Test
    public void screenRecreatedBeforeTheSendIsAnsweredDoesNotCrash() throws Exception {
        home = TestSupport.loginToHome("61234501", "111111", "AB1234");
        View form = openForm();
        type(form, R.id.from_addr, "中環");
        type(form, R.id.to_addr1, "旺角");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // The server answers only once the screen has been recreated (as on rotation).
        synchronized (server.replyLock()) {
            // The send goes out while the lock holds back the reply, and recreate rebuilds the
            // activity before the answer comes.
            click(form, R.id.create_ride_for_public_btn);
            home.recreate();
            idle();
        }
        // Waits until the server holds ride 1001, which shows the send was handled after the lock
        // was let go.
        TestSupport.waitFor(() -> server.rideStatus(1001) != null);
        // One more second lets the reply reach the old screen's callback; any exception it throws
        // on a background thread lands in crashes.
        TestSupport.run(1000);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(List.of(), crashes);
    }
}
