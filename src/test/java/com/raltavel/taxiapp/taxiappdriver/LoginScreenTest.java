/*
 * Robolectric tests that drive the login screen through its three fields and its buttons against
 * the test server that WithServer supplies, then check the Home intent started, the stored
 * preferences or the dialog shown. The helpers type into the fields, press a button found by its
 * label and idle the main looper, then wait either for a started activity or for a given dialog
 * message. Server replies arrive off the main thread, so the login helpers wait instead of
 * asserting right after the click. Activities built one after another within a test share
 * preferences, and the remember-me test depends on that.
 */
package com.raltavel.taxiapp.taxiappdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.raltavel.taxiapp.taxiappdriver.util.SharePreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends WithServer {

    /**
     * Reads a field's current text as a String so restored values can be compared with what was
     * typed.
     */
    private static String text(LoginActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Overwrites all three login fields; passing an empty string leaves that field empty, which
     * the validation test relies on.
     */
    private static void type(LoginActivity activity, String mobile, String password, String carNo) {
        ((EditText) activity.findViewById(R.id.contact_no)).setText(mobile);
        ((EditText) activity.findViewById(R.id.passwd)).setText(password);
        ((EditText) activity.findViewById(R.id.car_no)).setText(carNo);
    }

    /**
     * The button is found by its visible label, read from the string resource, anywhere under the
     * window's decor view; idling the main looper afterwards runs what the click posted, so a
     * dialog the click shows at once exists when this returns.
     */
    private static void click(LoginActivity activity, int text) {
        TestSupport.findButton(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Intent loginAndWaitForHome(LoginActivity activity) throws InterruptedException {
        click(activity, R.string.login);
        // peek leaves the intent in the record so the next line can take it;
        // getNextStartedActivity removes it, so a later call in the same test sees only newer
        // starts.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void loginAndWaitForDialog(LoginActivity activity, int message) throws InterruptedException {
        click(activity, R.string.login);
        // Waiting on the exact resource text and then finding no started activity shows that the
        // login stopped at this dialog and never reached Home.
        TestSupport.waitFor(() -> activity.getString(message).equals(TestSupport.latestDialogMessage()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Remember me: the next start fills in the last login; without it the next start is empty. The login
     * stores the admin contacts and sends Home everything the server told.
     */
    @Test
    public void rememberMeRestoresLoginOnNextStart() throws Exception {
        // setup drives the activity through create, start and resume, so the layout exists and any
        // remembered values are already filled in.
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(first, "61234501", "111111", "AB1234");
        // One click toggles remember me on before this first login.
        first.findViewById(R.id.remember_me).performClick();
        Intent home = loginAndWaitForHome(first);

        // Expected values are read from the server's seed record, not written into the test, so
        // the checks follow the seed data.
        JsonObject driver = server.driver("61234501");
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // carNo is the number typed on screen, while storedCarNo below is the one the server holds
        // for the driver; Home receives both.
        assertEquals("AB1234", home.getStringExtra("carNo"));
        assertEquals(driver.get("name").getAsString(), home.getStringExtra("name"));
        assertEquals(driver.get("car_no").getAsString(), home.getStringExtra("storedCarNo"));
        assertEquals(driver.get("driver_no").getAsString(), home.getStringExtra("driverNo"));
        assertEquals("111111", home.getStringExtra("passwd"));
        // The -1 default makes a missing extra fail instead of passing as zero.
        assertEquals(10, home.getIntExtra("groupTransitionInterval", -1));
        SharePreferencesManager prefs = new SharePreferencesManager(first);
        // The contacts are stored as a count plus one entry per index, adminContact0,
        // adminContact1 and so on; two entries here.
        assertEquals(2L, (long) prefs.getLong("adminContactSize"));
        assertEquals("客服熱線:23456789", prefs.getString("adminContact0"));
        assertEquals("總台:23456790", prefs.getString("adminContact1"));

        // A second activity built in the same test reads what the first login saved.
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(((CheckBox) second.findViewById(R.id.remember_me)).isChecked());
        assertEquals("61234501", text(second, R.id.contact_no));
        assertEquals("111111", text(second, R.id.passwd));
        assertEquals("AB1234", text(second, R.id.car_no));

        // Clicking the restored, checked box turns remember me off for this login.
        second.findViewById(R.id.remember_me).performClick();
        loginAndWaitForHome(second);
        LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(((CheckBox) third.findViewById(R.id.remember_me)).isChecked());
        // With remember me off, the next start shows an empty phone field, yet loginPhone is still
        // kept in preferences.
        assertEquals("", text(third, R.id.contact_no));
        assertEquals("61234501", prefs.getString("loginPhone"));
    }

    /** An empty password or car number shows its own input error and asks the server nothing. */
    @Test
    public void emptyPasswordOrCarNoShowsItsInputError() {
        // No waiting is needed here: both errors come from input checks that fail before any
        // server call, so the dialog exists once click returns.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, "61234501", "", "AB1234");
        click(activity, R.string.login);
        assertEquals(activity.getString(R.string.input_passwd_error), TestSupport.latestDialogMessage());
        // latestDialogMessage reads the newest dialog, so this second click's car-number error is
        // what gets checked, not the earlier password error.
        type(activity, "61234501", "111111", "");
        click(activity, R.string.login);
        assertEquals(activity.getString(R.string.input_car_no_error), TestSupport.latestDialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A server version above 6.6.5 (compared part by part as numbers) stops the login; a lower one passes. */
    @Test
    public void newerServerVersionShowsVersionDialog() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, "61234501", "111111", "AB1234");
        // Compared part by part as numbers, 6.6.10 is newer than 6.6.5 because its third part 10
        // is above 5, even though the text "10" would sort before "5".
        server.setAppVersion("6.6.10");
        loginAndWaitForDialog(activity, R.string.version_error_msg);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The version dialog keeps the login screen open.
        assertFalse(activity.isFinishing());

        ShadowDialog.getLatestDialog().dismiss();
        // 6.5.9 passes: its second part 5 is below 6, so the third part never decides.
        server.setAppVersion("6.5.9");
        assertEquals(HomeActivity.class.getName(), loginAndWaitForHome(activity).getComponent().getClassName());
    }

    /** A two-part server version equal to the app's major and minor lets the login through. */
    @Test
    public void twoPartServerVersionOfThisAppLetsLoginThrough() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, "61234501", "111111", "AB1234");
        // "6.6" has no third part, and the login still goes through.
        server.setAppVersion("6.6");
        assertEquals(HomeActivity.class.getName(), loginAndWaitForHome(activity).getComponent().getClassName());
    }

    /** An unknown mobile (errorCode 5) and an unreachable server each show their dialog. */
    @Test
    public void unknownMobileAndNetworkFailureShowTheirDialogs() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This mobile is not among the server's seed drivers, so the server answers with errorCode
        // 5.
        type(activity, "69999999", "111111", "AB1234");
        loginAndWaitForDialog(activity, R.string.mobile_not_found);

        // Once the server is shut down the request cannot connect, and the screen reports a
        // network error rather than a server error code.
        server.shutdown();
        loginAndWaitForDialog(activity, R.string.network_error);
        assertFalse(activity.isFinishing());
    }

    /** Forgot password only shows its dialog; download opens the download page in a browser. */
    @Test
    public void forgotPasswordDialogAndDownloadPage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Forgot password only shows a dialog and starts nothing.
        click(activity, R.string.forgot_passwd);
        assertEquals(activity.getString(R.string.forgot_passwd_msg), TestSupport.latestDialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(activity, R.string.download);
        // The download button starts a view intent with the download page's address as its data.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://driver-downloads.example/pub/driver-apk/index.html", browser.getDataString());
    }
}
