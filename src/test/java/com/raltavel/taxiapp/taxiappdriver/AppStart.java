/*
 * Starts a local DispatchServer, finds the app's launcher activity through the package manager,
 * builds it under Robolectric and saves what its window draws as a PNG. The server is shut down in
 * the finally block, so an exception on the way still stops it.
 */
package com.raltavel.taxiapp.taxiappdriver;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import dispatch.DispatchServer;

/**
 * The app's start on this machine (README): with the stand-in dispatch server up, launches the
 * manifest's launcher activity under Robolectric and writes a screenshot of the first screen to
 * target/screenshots/start.png. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        DispatchServer server = DispatchServer.start();
        try {
            // setPackage limits the query to this app's own activities.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0);
            // The first match is taken; with no launcher activity, found.get(0) throws
            // IndexOutOfBoundsException.
            Class<? extends Activity> activityClass =
                    Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
            // setup() runs create, start and resume and makes the window visible; idling the main
            // looper then runs work the activity posted, so the first screen is laid out before it
            // is drawn.
            Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            // The size comes from the w400dp-h800dp qualifier; createBitmap throws on a zero width
            // or height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screenshots/start.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + activityClass.getName() + "; screenshot: " + file.getAbsolutePath());
        } finally {
            server.shutdown();
        }
    }
}
