package com.raltavel.taxiapp.taxiappdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.raltavel.taxiapp.taxiappdriver.db.DBHelper;
import com.raltavel.taxiapp.taxiappdriver.util.AppClockService;
import com.raltavel.taxiapp.taxiappdriver.util.DriverScoreService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import dispatch.DispatchServer;

/** Tests that run the app against the stand-in server: one server a test. */
abstract class WithServer {

    protected DispatchServer server;

    /**
     * Starts the stand-in server with the app's state cleared that outlives a Robolectric test's
     * application: the DB helper singleton's rides and FileProvider's cached folders. HomeActivity's
     * bindService gets each service's binder, as Android hands it (Robolectric would give null); the
     * services themselves run only where a test builds them.
     */
    @Before
    public void startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The binder comes from a service instance that is built but not created; its onCreate
        // does not run here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AppClockService.class),
                new ComponentName(app, AppClockService.class),
                Robolectric.buildService(AppClockService.class).get().new LocalBinder());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DriverScoreService.class),
                new ComponentName(app, DriverScoreService.class),
                Robolectric.buildService(DriverScoreService.class).get().new LocalBinder());
        DBHelper.getInstance(app).clearAllData(true);
        // getDeclaredField throws NoSuchFieldException if FileProvider has no field by this name,
        // and every test then fails in setup.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The server starts only after the app's leftover state is cleared.
        server = DispatchServer.start();
    }

    @After
    public void stopServer() throws Exception {
        // Each test gets its own server, shut down here even when the test fails.
        server.shutdown();
    }
}
