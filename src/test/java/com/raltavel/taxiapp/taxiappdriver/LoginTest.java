/*
 * Logs a seed driver in through the login screen against WithServer's test server and checks both
 * outcomes. A right password starts Home with the driver's id, a token and the mobile, and
 * finishes the login screen; a wrong password shows the mobile-and-password error dialog and
 * leaves the screen open. typeAndLogin clicks without idling, so each test then waits for the
 * state that the server reply brings about.
 */
package com.raltavel.taxiapp.taxiappdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class LoginTest extends WithServer {

    /**
     * Builds a fresh login screen on each call, so values typed in one test never carry into
     * another.
     */
    private LoginActivity typeAndLogin(String mobile, String password, String carNo) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.contact_no)).setText(mobile);
        ((EditText) activity.findViewById(R.id.passwd)).setText(password);
        ((EditText) activity.findViewById(R.id.car_no)).setText(carNo);
        // No looper idle here; the reply comes on another thread, and callers wait on conditions
        // instead.
        TestSupport.findButton(activity.getWindow().getDecorView(), activity.getString(R.string.login)).performClick();
        return activity;
    }

    @Test
    public void seedDriverLogsInAndHomeOpensWithServerToken() throws Exception {
        // These are the seed driver's mobile, password and car number, so the server accepts the
        // login.
        LoginActivity activity = typeAndLogin("61234501", "111111", "AB1234");
        // The login reply starts Home and finishes the login screen on OkHttp's thread.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null && activity.isFinishing());

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The expected id comes from the server's seed record; the -1 default makes a missing
        // extra fail.
        assertEquals(server.driver("61234501").get("driver_id").getAsInt(), home.getIntExtra("driverId", -1));
        // The token is generated by the server, so only its presence is checked.
        assertFalse(home.getStringExtra("token").isEmpty());
        assertEquals("61234501", home.getStringExtra("mobile"));
    }

    @Test
    public void wrongPasswordShowsErrorAndStays() throws Exception {
        // Any password other than the seed one gets the mobile/password error from the server.
        LoginActivity activity = typeAndLogin("61234501", "wrong", "AB1234");
        TestSupport.waitFor(() -> activity.getString(R.string.input_mobile_passwd_error)
                .equals(TestSupport.latestDialogMessage()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
