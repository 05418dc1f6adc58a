/*
 * Checks, with no test server, that the manifest declares the login screen as the launcher
 * activity, and that pressing login with every field empty shows the missing-phone dialog and
 * starts no other screen.
 */
package com.raltavel.taxiapp.taxiappdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginStartTest {

    /** The manifest's launcher is the login screen; login with no phone number stops at the input error. */
    @Test
    public void launcherIsLoginAndEmptyPhoneShowsInputError() throws Exception {
        // setPackage limits the query to this app so that other apps' launcher entries are not
        // counted.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // Only the first match is checked, so this holds when the login screen is the app's only
        // launcher entry or its first one.
        assertEquals(LoginActivity.class.getName(), found.get(0).activityInfo.name);

        // Starting with the launcher intent runs the activity the way a tap on the app icon would.
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        TestSupport.findButton(activity.getWindow().getDecorView(), activity.getString(R.string.login)).performClick();
        // Idling runs the work the click posted, so the dialog exists before it is read.
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is read from the dialog's standard message view.
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.input_mobile_error), message.getText().toString());
        // No server call: the home screen was never asked for.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
