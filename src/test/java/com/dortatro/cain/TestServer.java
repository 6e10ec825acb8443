/*
 * Shares one StubServer across every test in the class loader and publishes its address as the
 * cain.baseUrl and cain.ipUrl system properties. setUp also hands the current CainApplication to
 * the static app fields of UserParamsHelper and LevelHelper. waitFor polls a condition while
 * idling the main looper.
 */
package com.dortatro.cain;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import app.util.LevelHelper;
import app.util.UserParamsHelper;
import server.StubServer;

/**
 * Test helper: one stub server per class loader, on a free loopback port, with the app's
 * baseUrl pointed at it before ApiUrls is first read.
 */
public class TestServer {

    private static StubServer server;

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port. A failure to start is rethrown
                // unchecked, so callers need no throws clause.
                server = new StubServer(0, StubServer.defaultDataDir());
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Set on every call, not only the first, so the properties hold the server's address even
        // if something cleared them.
        System.setProperty("cain.baseUrl", server.baseUrl());
        System.setProperty("cain.ipUrl", server.baseUrl() + "/getip");
        return server;
    }

    /** Starts the server and points the helpers that keep the application in a static field at this test's one. */
    public static StubServer setUp() {
        StubServer s = server();
        UserParamsHelper.app = CainApplication.getInstance();
        LevelHelper.app = CainApplication.getInstance();
        return s;
    }

    /** Runs the main looper until the condition holds (replies reach the UI thread through it). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds. The final assert checks once more, so a
        // condition that turns true right at the deadline still passes; otherwise it fails, naming
        // what.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }
}
