package com.raltavel.taxiapp.taxiappdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;



import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Helpers shared by the tests: waiting for the app's network replies, finding views by text. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper, its clock kept at the pace of the real one (the app's timers and
     * OkHttp's replies both run), until the condition holds; at most 15 s.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            long now = System.currentTimeMillis();
            // The looper clock is advanced by the real time passed since the last pass, so the
            // app's timers keep pace with OkHttp's real-time replies. The first pass advances 0 ms
            // and only runs tasks already due.
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the limit, so a condition met on the last pass still
            // succeeds.
            if (now - start > 15000) {
                throw new AssertionError("condition not met in time");
            }
            // The pause gives OkHttp's own threads real time to deliver replies.
            Thread.sleep(20);
        }
    }

    /** POSTs a JSON body to the stand-in server's API, as another copy of the app would; returns the reply. */
    static String post(String api, String json) throws IOException {
        Request request = new Request.Builder().url(BaseActivity.getUrl(api))
                .post(RequestBody.create(BaseActivity.JSON, json)).build();
        // Closing the response frees its connection; each call builds its own client.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** Runs the app for the given real time, as waitFor does. */
    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Bounded by waitFor's 15 s limit: millis over 15000 ends in its AssertionError.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** Logs in through LoginActivity as a driver does and starts HomeActivity with the intent the login sent. */
    static HomeActivity loginToHome(String mobile, String password, String carNo) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.contact_no)).setText(mobile);
        ((EditText) login.findViewById(R.id.passwd)).setText(password);
        ((EditText) login.findViewById(R.id.car_no)).setText(carNo);
        // findButton returns null when no button has the label, so a missing label fails here with
        // a NullPointerException.
        findButton(login.getWindow().getDecorView(), login.getString(R.string.login)).performClick();
        // Started intents are kept app-wide: skip those an earlier screen left (permission requests).
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // Each pass takes one intent off the queue; once HomeActivity's intent is found it is
            // kept.
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && HomeActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started[0]).setup().get();
        // Gives HomeActivity 500 ms for its first replies before the test uses it.
        run(500);
        return home;
    }

    /** The message of the dialog shown last, or null. */
    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static Button findButton(View view, String text) {
        // Depth-first in child order: the first button with exactly this text wins.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
