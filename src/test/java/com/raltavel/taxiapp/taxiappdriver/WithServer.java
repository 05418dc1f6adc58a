package com.raltavel.taxiapp.taxiappdriver;

import androidx.core.content.FileProvider;

import com.raltavel.taxiapp.taxiappdriver.db.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import dispatch.DispatchServer;

/** Tests that run the app against the stand-in server: one server a test. */
abstract class WithServer {

    protected DispatchServer server;

    /**
     * Starts the stand-in server with the app's state cleared that outlives a Robolectric test's
     * application: the DB helper singleton's rides and FileProvider's cached folders.
     */
    @Before
    public void startServer() throws Exception {
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).clearAllData(true);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server = DispatchServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }
}
