/*
 * Exercises the Home screen after a real login: the personal info and driver profile forms,
 * password change, session-error dialogs, the terms page, hotline calls, the ride-arrival sound
 * setting, logout and the pop-up advertisement. Before each test logIn stores a fresh HomeActivity
 * in home; tests that log out or replace the server log in again and overwrite that field. Results
 * are checked on both sides: the fields, toasts and dialogs on screen, the activities started, the
 * shared preferences, and the driver record the test server holds. started() empties the
 * application's record of started activities, so tests call it once to drop earlier starts before
 * the step they check.
 */
package com.raltavel.taxiapp.taxiappdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.raltavel.taxiapp.taxiappdriver.fragment.DriverProfileFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.MyGroupFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.PersonalInfoFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.RequestFragment;
import com.raltavel.taxiapp.taxiappdriver.fragment.TermAndConditionFragment;
import com.raltavel.taxiapp.taxiappdriver.util.SharePreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import dispatch.DispatchServer;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest extends WithServer {

    /**
     * Seed driver shared by most tests; with password 111111 and car AB1234 it logs in.
     */
    private static final String MOBILE = "61234501";
    /**
     * Fully opaque colours; each picked photo is painted in one of them, so a single pixel shows
     * which photo ended up in which image view.
     */
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00;

    private HomeActivity home;

    @Before
    public void logIn() throws Exception {
        // Runs before every test, so each one starts logged in with a new Home.
        home = TestSupport.loginToHome(MOBILE, "111111", "AB1234");
    }

    // ------------------------------------------------------------ helpers

    private void drawer(int itemId) throws InterruptedException {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // The menu action switches fragments; callers that need the new fragment's view still wait
        // for it after this.
        TestSupport.run(100);
    }

    private Fragment shown() {
        // The fragment currently in the frame container is the one the drawer or the last button
        // opened.
        return home.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static SharePreferencesManager prefs() {
        // Built on the application context, so it reads the same preferences no matter which
        // activity wrote them.
        return new SharePreferencesManager(RuntimeEnvironment.getApplication());
    }

    /** The activities started since the last call (emptying the record), as class names or actions. */
    private static List<String> started() {
        List<String> out = new ArrayList<>();
        // Each call removes one intent, and the loop runs until null, which empties the record.
        // Explicit intents give their class name; implicit ones give action and data, so a hotline
        // call reads "android.intent.action.CALL tel:23456790".
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            out.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString());
        }
        return out;
    }

    private static boolean startedLogin() {
        // This drains the record as well, so a second call only sees starts that came later.
        return started().contains(LoginActivity.class.getName());
    }

    /**
     * Depth-first walk that adds every view of the given type, the root included, in child order;
     * the password dialog's EditTexts therefore come out in layout order.
     */
    private static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** Taps the item with the given text in the list of the dialog shown last. */
    private static void tapDialogItem(String text) {
        // Assumes the latest dialog is an androidx AlertDialog with a list; any other dialog fails
        // the cast.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(String.valueOf(adapter.getItem(i)))) {
                // The position is passed both as position and as id, and no item view is needed
                // for the listener to run.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails loudly when no item has the text, rather than silently tapping nothing.
        throw new AssertionError("no item " + text);
    }

    private static List<String> dialogItems() {
        ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    /** Presses a dialog button; the dialog hands the press to its listener through the main looper. */
    private static void press(Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        // Home shows both androidx and platform AlertDialogs, hence the two casts; idling the main
        // looper makes the listener run before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setText(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Taps an upload button and answers the picker as the gallery does: the picked image's Uri. */
    private void pickPhoto(View root, int buttonId, int color) throws Exception {
        // The upload button starts a chooser for a result; its intent is taken from the record so
        // the result can be delivered to it.
        root.findViewById(buttonId).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A real 4x4 PNG is written so that the app decodes an actual image from the Uri.
        File picked = File.createTempFile("picked", ".png");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Sending RESULT_OK with the file Uri as data answers the chooser the way a gallery pick
        // does.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** A pixel of the photo an ImageView shows. */
    private static int pixel(View root, int id) {
        // The whole photo is one colour, so pixel (0,0) identifies it; the cast assumes the view
        // holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private PersonalInfoFragment openPersonalInfo() throws InterruptedException {
        drawer(R.id.personal_info);
        // Waits for the view as well as the fragment, because the view is created after the
        // fragment is attached.
        TestSupport.waitFor(() -> shown() instanceof PersonalInfoFragment && shown().getView() != null);
        return (PersonalInfoFragment) shown();
    }

    private static String login(String password) throws Exception {
        // Logs in over HTTP directly, with basic credentials and a different device id, without
        // the app; the raw body is returned for a text check. Tests use it to check which password
        // the server accepts and to take the session over from the app's device.
        Request request = new Request.Builder().url(BaseActivity.getUrl("login"))
                .header("Authorization", Credentials.basic(MOBILE, password))
                .post(RequestBody.create(BaseActivity.JSON, "{\"car_no\":\"AB1234\",\"device_id\":\"other\"}")).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    // ------------------------------------------------------------ personal info

    @Test
    public void personalInfoChangeWithPhotosIsSentThenLogsOutAndComesBack() throws Exception {
        // The form starts filled from the seed record: the name, the driver number and the NT
        // area.
        View v = openPersonalInfo().getView();
        assertEquals("陳大文", ((EditText) v.findViewById(R.id.driver_name)).getText().toString());
        assertEquals("TD1001", ((EditText) v.findViewById(R.id.driver_no)).getText().toString());
        assertTrue(((RadioButton) v.findViewById(R.id.taxiNtBtn)).isChecked());

        setText(v, R.id.driver_name, "陳小文");
        setText(v, R.id.car_no, "ZZ9999");
        // The Lantau button, which the server then stores as LANTAU.
        v.findViewById(R.id.taxiLantauBtn).performClick();
        pickPhoto(v, R.id.upload_driver_no_btn, RED);
        pickPhoto(v, R.id.upload_taxi_no_btn, GREEN);
        assertEquals(RED, pixel(v, R.id.driverNoImage));
        assertEquals(GREEN, pixel(v, R.id.carNoImage));
        // Empties the started-activity record so that startedLogin below only sees starts caused
        // by the save.
        started();

        // A changed save shows the success toast, finishes Home and starts the login screen.
        v.findViewById(R.id.save_btn).performClick();
        TestSupport.waitFor(() -> home.isFinishing());
        assertEquals("成功更改", ShadowToast.getTextOfLatestToast());
        assertTrue(startedLogin());
        JsonObject d = server.driver(MOBILE);
        assertEquals("陳小文", d.get("name").getAsString());
        assertEquals("ZZ9999", d.get("car_no").getAsString());
        assertEquals("LANTAU", d.get("car_area").getAsString());
        Set<String> images = new HashSet<>();
        d.getAsJsonArray("images").forEach(e -> images.add(e.getAsString()));
        // Compared as a set, so the order in which the server lists the two uploaded images does
        // not matter.
        assertEquals(Set.of("carNoImage", "taxiNoImage"), images);

        // Logs in again with the new car number, since the record now holds ZZ9999.
        home = TestSupport.loginToHome(MOBILE, "111111", "ZZ9999");
        View again = openPersonalInfo().getView();
        assertEquals("陳小文", ((EditText) again.findViewById(R.id.driver_name)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.taxiLantauBtn)).isChecked());
        // The photos shown after the new login come back from the server in the same colours.
        assertEquals(RED, pixel(again, R.id.driverNoImage));
        assertEquals(GREEN, pixel(again, R.id.carNoImage));
    }

    @Test
    public void profileFormsRejectBadInputAndUnchangedSaveKeepsTheSession() throws Exception {
        View v = openPersonalInfo().getView();
        // Each pair is the field to empty and the error message its empty value must produce.
        int[][] cases = {{R.id.driver_name, R.string.input_driver_name_error}, {R.id.car_no, R.string.input_taxi_no_error},
                {R.id.driver_no, R.string.input_car_no_photo_error}};
        for (int[] c : cases) {
            EditText field = v.findViewById(c[0]);
            String before = field.getText().toString();
            // Empties one field at a time and restores it before the next case, so each case meets
            // only its own error.
            field.setText("");
            v.findViewById(R.id.save_btn).performClick();
            assertEquals(home.getString(c[1]), TestSupport.latestDialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
            field.setText(before);
        }
        // With every value restored, the save counts as unchanged: it still shows the success
        // toast, but Home is still open 300 ms later, unlike a changed save, which logs out.
        v.findViewById(R.id.save_btn).performClick();
        TestSupport.waitFor(() -> "成功更改".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.run(300);
        assertFalse(home.isFinishing());

        // Passing null opens the driver profile form.
        home.showUserProfile(null);
        TestSupport.waitFor(() -> shown() instanceof DriverProfileFragment && shown().getView() != null);
        View p = shown().getView();
        // Five characters is over the length limit; the check fails before any request, so the
        // server keeps the old name.
        setText(p, R.id.driver_name, "陳大文文文");
        p.findViewById(R.id.save_btn).performClick();
        assertEquals(home.getString(R.string.driver_name_max_length_error), TestSupport.latestDialogMessage());
        TestSupport.run(300);
        assertEquals("陳大文", server.driver(MOBILE).get("name").getAsString());
    }

    @Test
    public void unchangedSaveOfAnAllAreasDriverKeepsTheSession() throws Exception {
        // This seed driver's area is ALL, and an unchanged save must keep ALL rather than swapping
        // it for one of the form's area buttons.
        home = TestSupport.loginToHome("61234500", "999999", "AD0001");
        openPersonalInfo().getView().findViewById(R.id.save_btn).performClick();
        TestSupport.waitFor(() -> "成功更改".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.run(300);
        assertFalse(home.isFinishing());
        assertEquals("ALL", server.driver("61234500").get("car_area").getAsString());
    }

    // ------------------------------------------------------------ password

    private void changePassword(String oldPass, String newPass, String confirm) throws InterruptedException {
        // Opens the change-password dialog from the personal info page.
        openPersonalInfo().getView().findViewById(R.id.change_password_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> fields = new ArrayList<>();
        // Old, new and confirm fields are taken in layout order.
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        ((EditText) fields.get(0)).setText(oldPass);
        ((EditText) fields.get(1)).setText(newPass);
        ((EditText) fields.get(2)).setText(confirm);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void passwordChangeIsSentAndStored() throws Exception {
        changePassword("111111", "654321", "654321");
        TestSupport.waitFor(() -> "成功更改密碼".equals(ShadowToast.getTextOfLatestToast()));
        // After the change the stored password is the new one, and the server accepts it for a
        // login.
        assertEquals("654321", prefs().getString("loginPassword"));
        assertTrue(login("654321").contains("\"success\":true"));
    }

    @Test
    public void passwordChangeInputErrors() throws Exception {
        // A mismatch is caught on the device and shown as a toast.
        changePassword("111111", "654321", "654322");
        assertEquals("新密碼和確認新密碼並不一樣!", ShadowToast.getTextOfLatestToast());
        // Resetting stops the next check from passing on the leftover toast, since the expected
        // text is the same.
        ShadowToast.reset();
        // Empty new and confirm fields are equal, yet they get the same mismatch toast.
        changePassword("111111", "", "");
        assertEquals("新密碼和確認新密碼並不一樣!", ShadowToast.getTextOfLatestToast());
        // A wrong old password reaches the server, which refuses; the app shows the try-again
        // dialog and keeps the stored password.
        changePassword("wrong", "654321", "654321");
        TestSupport.waitFor(() -> home.getString(R.string.try_again_later).equals(TestSupport.latestDialogMessage()));
        assertEquals("111111", prefs().getString("loginPassword"));
        assertTrue(login("111111").contains("\"success\":true"));
    }

    // ------------------------------------------------------------ driver profile

    @Test
    public void driverProfileNameIsSavedThenMyGroupsOpen() throws Exception {
        home.showUserProfile(null);
        TestSupport.waitFor(() -> shown() instanceof DriverProfileFragment && shown().getView() != null);
        View p = shown().getView();
        // The profile form opens with the seed mobile and name.
        assertEquals(MOBILE, ((EditText) p.findViewById(R.id.contact_no)).getText().toString());
        assertEquals("陳大文", ((EditText) p.findViewById(R.id.driver_name)).getText().toString());
        // The quote in the name tests escaping in the request; the server must store it exactly as
        // typed.
        setText(p, R.id.driver_name, "陳\"文");
        p.findViewById(R.id.save_btn).performClick();
        // A successful profile save moves on to My Groups.
        TestSupport.waitFor(() -> shown() instanceof MyGroupFragment);
        assertEquals("陳\"文", server.driver(MOBILE).get("name").getAsString());
    }

    @Test
    public void sessionErrorsLogOutAfterTheirDialog() throws Exception {
        // 19: the driver has logged in on another device since.
        assertTrue(login("111111").contains("\"success\":true"));
        // The login above from another device id leaves the app's token stale, so this save gets
        // error 19.
        home.showUserProfile(null);
        TestSupport.waitFor(() -> shown() instanceof DriverProfileFragment && shown().getView() != null);
        shown().getView().findViewById(R.id.save_btn).performClick();
        TestSupport.waitFor(() -> home.getString(R.string.logined_in_other_device).equals(TestSupport.latestDialogMessage()));
        // Home stays open until the dialog is confirmed.
        assertFalse(home.isFinishing());
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        assertTrue(startedLogin());

        // 4: the server no longer knows the token.
        home = TestSupport.loginToHome(MOBILE, "111111", "AB1234");
        // A freshly started server does not know the app's token, so the next save gets error 4.
        server.shutdown();
        server = DispatchServer.start();
        home.showUserProfile(null);
        TestSupport.waitFor(() -> shown() instanceof DriverProfileFragment && shown().getView() != null);
        shown().getView().findViewById(R.id.save_btn).performClick();
        TestSupport.waitFor(() -> home.getString(R.string.invalid_login_token).equals(TestSupport.latestDialogMessage()));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        assertTrue(startedLogin());
    }

    // ------------------------------------------------------------ terms, hotline, sound

    @Test
    public void termsOpenFromTheDrawerAndReturn() throws Exception {
        // The drawer item opens the terms fragment, whose web view loads the terms page from the
        // API host.
        drawer(R.id.nav_term_and_condition);
        TestSupport.waitFor(() -> shown() instanceof TermAndConditionFragment && shown().getView() != null);
        WebView web = shown().getView().findViewById(R.id.term_and_condition_web_view);
        assertEquals("https://driver-api.example:8090/web/term_and_condition.html", shadowOf(web).getLastLoadedUrl());
        // Back returns to the request list.
        shown().getView().findViewById(R.id.back_to_home).performClick();
        TestSupport.waitFor(() -> shown() instanceof RequestFragment);
    }

    @Test
    public void hotlineListsAdminContactsAndCallsTheChosenOne() throws Exception {
        drawer(R.id.nav_hotline);
        // Each item is the part before the colon of an admin contact stored at login, e.g.
        // "客服熱線:23456789" gives "客服熱線".
        assertEquals(List.of("客服熱線", "總台"), dialogItems());
        started();
        tapDialogItem("總台");
        // Without CALL_PHONE, tapping asks for the permission and starts no call.
        assertFalse(started().contains(Intent.ACTION_CALL + " tel:23456790"));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        // Once granted, the same tap calls the number after the colon of the chosen contact.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        drawer(R.id.nav_hotline);
        tapDialogItem("總台");
        assertEquals(List.of(Intent.ACTION_CALL + " tel:23456790"), started());
    }

    @Test
    public void soundSettingIsStoredAndAppliedAtOnce() throws Exception {
        // Counts MediaPlayer creations, one for each sound the app sets up.
        AtomicInteger sounds = new AtomicInteger();
        // Gives default media info for any source so that creating a player works under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.incrementAndGet());
        drawer(R.id.sound_setting);
        // The title shows the current setting, which starts on.
        assertEquals("更新聲音設定:(開啟)", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        tapDialogItem("關閉");
        assertFalse(prefs().getBoolean("rideArrivingSound"));
        // Another driver's ride raises Home's request count to 1, and no player is created while
        // sound is off.
        newRideFromAnotherDriver("91111111");
        TestSupport.waitFor(() -> acceptCount().endsWith("(1)"));
        assertEquals(0, sounds.get());

        drawer(R.id.sound_setting);
        assertEquals("更新聲音設定:(關閉)", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        tapDialogItem("開啟");
        assertTrue(prefs().getBoolean("rideArrivingSound"));
        newRideFromAnotherDriver("92222222");
        TestSupport.waitFor(() -> acceptCount().endsWith("(2)"));
        // With sound on, the second ride creates exactly one player.
        assertEquals(1, sounds.get());
    }

    private String acceptCount() {
        return ((TextView) home.findViewById(R.id.accept_request_btn)).getText().toString();
    }

    private void newRideFromAnotherDriver(String customer) throws Exception {
        // Uses the token of another seed driver, 61234502, with area NT and no driver groups, so
        // the request shows up on this driver's Home.
        String body = "{\"token\":\"" + server.tokenFor("61234502") + "\",\"user_mobile\":\"" + customer
                + "\",\"pickup_address\":\"旺角\",\"drop_address\":\"沙田\",\"carArea\":\"NT\",\"fDriverGroup\":[]}";
        assertTrue(TestSupport.post("createRideRequest", body).contains("\"success\":true"));
    }

    // ------------------------------------------------------------ logout, advertisement

    @Test
    public void logoutFromTheBackPressDialogAndFromTheDrawer() throws Exception {
        DrawerLayout drawerLayout = home.findViewById(R.id.drawer_layout);
        // Opens without animation, so the drawer is open at once.
        drawerLayout.openDrawer(GravityCompat.START, false);
        // At this point the newest dialog is the start-up advertisement.
        Dialog ad = ShadowDialog.getLatestDialog();
        // With the drawer open, back shows no new dialog.
        home.onBackPressed();
        assertTrue(ad == ShadowDialog.getLatestDialog());
        drawerLayout.closeDrawer(GravityCompat.START, false);

        // With the drawer closed, back asks the logout question; negative keeps Home open,
        // positive logs out.
        home.onBackPressed();
        assertEquals(home.getString(R.string.logout_question), TestSupport.latestDialogMessage());
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());
        home.onBackPressed();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        assertTrue(startedLogin());

        // Rebuilds Home from the same intent, so it carries the same login extras, to test the
        // drawer's logout item.
        home = Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup().get();
        drawer(R.id.logout);
        assertTrue(home.isFinishing());
        assertTrue(startedLogin());
    }

    @Test
    public void popUpAdvertisementOpensAtHome() throws Exception {
        // alert holds the advertisement dialog Home shows on start.
        android.app.AlertDialog ad = home.alert;
        assertTrue(ad.isShowing());
        List<View> webViews = new ArrayList<>();
        collect(ad.getWindow().getDecorView(), WebView.class, webViews);
        // The first WebView in the dialog loads the advertisement address.
        assertEquals(HomeActivity.URL_POPUP_ADVERTISEMENT, shadowOf((WebView) webViews.get(0)).getLastLoadedUrl());
        started();
        // Positive opens that same address in a browser view intent; negative then closes the
        // dialog.
        press(ad, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(Intent.ACTION_VIEW + " " + HomeActivity.URL_POPUP_ADVERTISEMENT), started());
        press(ad, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ad.isShowing());
    }
}
