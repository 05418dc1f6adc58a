/*
 * Drives the driver sign-up flow under Robolectric against the server that WithServer provides.
 * The login menu opens the register form, and a confirmed form leads to the number-verify screen.
 * A ringing call then leads to the details form, whose submission is checked both in the server's
 * stored driver and in the app's shared preferences. Screens are chained by reading the intent
 * each activity started and building the next activity from it, so every step depends on the one
 * before it having queued that intent. Dialog checks compare TestSupport.latestDialogMessage with
 * string resources and then press the newest dialog's positive button.
 */
package com.raltavel.taxiapp.taxiappdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;


/**
 * Extending WithServer gives the tests the server field, whose driver, approveDriver and tokenFor
 * calls read and change the backend data the app talks to.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends WithServer {

    /** Starts the activity the given one asked for, as Android would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        // The next activity starts only after the app finishes its own work, so this polls with
        // peek, which leaves the intent queued.
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue, so a later call to next on the
        // same activity cannot see it again.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Comparing the component class makes a wrong screen fail here, with the class names in
        // the message, rather than at a later lookup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the captured intent hands its extras to the new activity, and setup runs
        // it through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The button is found by its visible label, so the resource passed in must be the text the
     * button shows.
     */
    private static void click(Activity activity, int text) {
        TestSupport.findButton(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
        // Idling the main looper runs the tasks the click posted, such as showing a dialog, before
        // the caller asserts on them.
        ShadowLooper.idleMainLooper();
    }

    /**
     * This presses the positive button of whichever dialog appeared last, so it must follow the
     * dialog the test means to dismiss.
     */
    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The login menu's register item, then the register form filled and confirmed. */
    private static RegisterActivity openRegister() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Toolbar toolbar = login.findViewById(R.id.my_toolbar);
        // performIdentifierAction returns true only when the menu item was handled, which is what
        // starts RegisterActivity.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.register, 0));
        return next(login, RegisterActivity.class);
    }

    private static VerifyNoActivity register(RegisterActivity register, String mobile, String passwd, String name)
            throws InterruptedException {
        type(register, R.id.contact_no, mobile);
        type(register, R.id.passwd, passwd);
        type(register, R.id.driver_name, name);
        click(register, R.string.confirm_register);
        // The form must pass its own checks here, or no VerifyNoActivity intent is ever started.
        return next(register, VerifyNoActivity.class);
    }

    /** Once the verify screen counts down, the server's verify caller rings (permissions granted at the splash). */
    private static void ringVerifyCall(VerifyNoActivity verify) throws InterruptedException {
        // The verify screen works with the call state, so the permissions SplashActivity would
        // have requested are granted first.
        shadowOf(verify.getApplication()).grantPermissions(SplashActivity.permissionAsk);
        // Text in the timer label shows that the countdown has begun and that the screen is
        // listening for calls.
        TestSupport.waitFor(() -> ((TextView) verify.findViewById(R.id.timer_lbl)).length() > 0);
        // Nothing may start before the call rings, so the move to the next screen is caused by the
        // ring alone.
        assertNull(shadowOf(verify).peekNextStartedActivity());
        shadowOf(verify.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "36900000");
    }

    /** Picks a photo with the given picker button, answering as a gallery does: the Uri of a small PNG. */
    private static void pickPhoto(Activity activity, int button, int requestCode, String file) throws Exception {
        activity.findViewById(button).performClick();
        // The picker is started for a result, so it is read from the for-result queue and its
        // request code is checked.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // The same chooser intent also sits in the plain started-activity queue; consuming it here
        // keeps a later next call from finding it.
        assertEquals(picker.intent, shadowOf(activity).getNextStartedActivity());
        File png = new File(activity.getCacheDir(), file);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 4 by 4 bitmap is enough for a real PNG file. The quality value of 100 has no
            // effect on PNG, which is lossless.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK with a file Uri reaches the activity's onActivityResult under the picker's
        // request code, just as a gallery reply would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    @Test
    public void newDriverRegistersWithPhotosAndLogsInOnceApproved() throws Exception {
        VerifyNoActivity verify = register(openRegister(), "61239999", "555555", "張三");
        ringVerifyCall(verify);
        RegisterResultActivity result = next(verify, RegisterResultActivity.class);

        // The town button sets the car area, which the server stores as TOWN and which is checked
        // below.
        result.findViewById(R.id.taxiTownBtn).performClick();
        type(result, R.id.taxi_driver_no, "TD2001");
        type(result, R.id.car_no, "XY4321");
        pickPhoto(result, R.id.upload_taxi_driver_no, BaseActivity.REQUEST_DRIVER_NO_PHOTO, "driver.png");
        pickPhoto(result, R.id.upload_car_no, BaseActivity.REQUEST_TAXI_NO_PHOTO, "car.png");
        // The form is complete at this point: card number, car number and both photos.
        click(result, R.string.submit);
        TestSupport.waitFor(() -> result.getString(R.string.driver_register_success_msg)
                .equals(TestSupport.latestDialogMessage()));

        JsonObject driver = server.driver("61239999");
        assertEquals("張三", driver.get("name").getAsString());
        assertEquals("XY4321", driver.get("car_no").getAsString());
        assertEquals("TD2001", driver.get("driver_no").getAsString());
        assertEquals("TOWN", driver.get("car_area").getAsString());
        // The server lists uploaded image names in order: the driver-card photo first, then the
        // car photo.
        assertEquals("[\"taxiNoImage\",\"carNoImage\"]", driver.getAsJsonArray("images").toString());
        SharedPreferences prefs = result.getSharedPreferences("TAXI_DRIVER_PARAM", Activity.MODE_PRIVATE);
        // Local copies are saved under the folders held in TAXI_DRIVER_PARAM, with the file names
        // as the app writes them.
        assertTrue(new File(prefs.getString("pathDriverNo", null), "driverNoImage").isFile());
        assertTrue(new File(prefs.getString("pathCarNo", null), "taxiNoImage").isFile());
        SharedPreferences profile = result.getSharedPreferences("TAXI_DRIVER_SESSION", Activity.MODE_PRIVATE);
        assertEquals("61239999", profile.getString("mobile", null));
        assertEquals("XY4321", profile.getString("carNo", null));
        // The session stores the driver card number under the key taxiCardName.
        assertEquals("TD2001", profile.getString("taxiCardName", null));

        // Confirming the success dialog is what sends the app back to LoginActivity.
        confirmDialog();
        LoginActivity login = next(result, LoginActivity.class);
        type(login, R.id.contact_no, "61239999");
        type(login, R.id.passwd, "555555");
        type(login, R.id.car_no, "XY4321");
        click(login, R.string.login);
        // Before approval, a correct login only shows the not-yet-approved message.
        TestSupport.waitFor(() -> login.getString(R.string.mobile_not_yet_approve)
                .equals(TestSupport.latestDialogMessage()));
        // No screen may be started while the driver is still unapproved.
        assertNull(shadowOf(login).getNextStartedActivity());

        // Approval happens on the server side, and the same form is then submitted again after the
        // old dialog is dismissed.
        server.approveDriver("61239999");
        confirmDialog();
        click(login, R.string.login);
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The driver id that HomeActivity receives must match the id the server assigned during
        // registration.
        assertEquals(driver.get("driver_id").getAsInt(), home.getIntExtra("driverId", -1));
        assertEquals("TD2001", home.getStringExtra("driverNo"));
    }

    /** Each empty field and a name of over 4 characters stop the form; a registered mobile returns to login. */
    @Test
    public void registerRejectsBadInputAndRegisteredMobile() throws Exception {
        // A single RegisterActivity is reused for every case, so each row overwrites all three
        // fields.
        RegisterActivity register = openRegister();
        // Each row holds the mobile, password, name and expected message, and the fields are
        // checked in that order. The last name has five characters.
        String[][] cases = {
                {"", "555555", "張三", register.getString(R.string.input_mobile_error)},
                {"61239999", "", "張三", register.getString(R.string.input_passwd_error)},
                {"61239999", "555555", "", register.getString(R.string.input_driver_name_error)},
                {"61239999", "555555", "張三李四王", register.getString(R.string.driver_name_max_length_error)}};
        for (String[] c : cases) {
            type(register, R.id.contact_no, c[0]);
            type(register, R.id.passwd, c[1]);
            type(register, R.id.driver_name, c[2]);
            click(register, R.string.confirm_register);
            // Validation runs on the click itself, so the message can be read without waiting.
            assertEquals(c[3], TestSupport.latestDialogMessage());
            confirmDialog();
            // After each rejection, no screen may have been started.
            assertNull(shadowOf(register).getNextStartedActivity());
        }

        // This mobile already belongs to a server driver. The form still passes locally and opens
        // the verify screen, where the server reply turns it back.
        VerifyNoActivity verify = register(register, "61234501", "555555", "張三");
        TestSupport.waitFor(() -> verify.getString(R.string.already_register_error_msg)
                .equals(TestSupport.latestDialogMessage()));
        // The verify screen must not move on until the already-registered dialog is dismissed.
        assertNull(shadowOf(verify).peekNextStartedActivity());
        confirmDialog();
        next(verify, LoginActivity.class);
        // The stored name for this mobile is still the server's own, not the one typed into the
        // form.
        assertEquals("陳大文", server.driver("61234501").get("name").getAsString());
    }

    /** The test mobile skips the server; the details form wants the card number, the car number and the card photo. */
    @Test
    public void detailsFormNeedsCardNoCarNoAndPhoto() throws Exception {
        // No ringVerifyCall is made here; the verify screen moves on to the details form straight
        // away for this mobile.
        RegisterResultActivity result = next(register(openRegister(), "12345678", "555555", "張三"),
                RegisterResultActivity.class);
        // An empty form reports the card number first, then the car number, then the card photo,
        // each only after the one before it is filled.
        click(result, R.string.submit);
        assertEquals(result.getString(R.string.input_taxi_card_name_error), TestSupport.latestDialogMessage());
        type(result, R.id.taxi_driver_no, "TD2001");
        click(result, R.string.submit);
        assertEquals(result.getString(R.string.input_car_no_error), TestSupport.latestDialogMessage());
        type(result, R.id.car_no, "XY4321");
        click(result, R.string.submit);
        assertEquals(result.getString(R.string.input_car_no_photo_error), TestSupport.latestDialogMessage());
        // The view with id button stays enabled after each rejection, so the driver can submit
        // again.
        assertTrue(result.findViewById(R.id.button).isEnabled());
        // No driver record reaches the server while the form is incomplete.
        assertNull(server.driver("12345678"));
        assertFalse(result.isFinishing());
    }

    /** An error reply to the details (the test mobile the server does not know) is no success. */
    @Test
    public void detailsRejectedByServerShowNoSuccess() throws Exception {
        // Only the driver-card photo is picked. The car photo is not required for the request to
        // be sent.
        RegisterResultActivity result = next(register(openRegister(), "12345678", "555555", "張三"),
                RegisterResultActivity.class);
        type(result, R.id.taxi_driver_no, "TD2001");
        type(result, R.id.car_no, "XY4321");
        pickPhoto(result, R.id.upload_taxi_driver_no, BaseActivity.REQUEST_DRIVER_NO_PHOTO, "driver.png");
        click(result, R.string.submit);
        // The server's error reply produces the try-again message instead of the success dialog.
        TestSupport.waitFor(() -> result.getString(R.string.try_again_later).equals(TestSupport.latestDialogMessage()));
        // carNo is not written to the session on failure, so nothing from a failed submission is
        // kept.
        assertNull(result.getSharedPreferences("TAXI_DRIVER_SESSION", Activity.MODE_PRIVATE).getString("carNo", null));
        assertTrue(result.findViewById(R.id.button).isEnabled());
    }
}
