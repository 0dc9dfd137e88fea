/*
 * After each test it takes things down in a fixed order: activities first, then any running
 * inventory, the connection, the reader unplugged, a short wait, and only then the Ugi singleton's
 * release, so the next test's createSingleton finds none. Tests let posted callbacks and the SDK's
 * background work progress only by calling waitUntil or idle, which pump the main looper in small
 * steps between real sleeps.
 */
package com.nordalio.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.nordalio.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What every SDK test needs, as the example's runner does it: the server replacement that
 * UgiServer points at, a reset reader stand-in, the microphone permission, and ways to plug the
 * reader in and to let the main looper run until something has happened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected ServerStandIn server;
    protected Application app;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Reader state is static, so it is cleared before each test and no tag or region flag from
        // an earlier test carries over.
        ReaderStandIn.reset();
        server = new ServerStandIn();
        // The UgiServer singleton outlives a test, so it is pointed at each new server's base URL.
        UgiServer.getSingleton().setServerUrlBase(server.start());
    }

    @After
    public void stopStandIns() {
        for (ActivityController<?> controller : activities)
            controller.pause().stop().destroy();
        // Null when the test never created the SDK or already released it itself.
        if (Ugi.getSingleton() != null) {
            if (Ugi.getSingleton().getActiveInventory() != null)
                Ugi.getSingleton().getActiveInventory().stopInventory();
            Ugi.getSingleton().closeConnection();
            plugIn(false);
            idle(200);
            // Released last, after the 200 ms idle lets disconnect work finish, so a later
            // createSingleton does not throw for an existing singleton.
            Ugi.getSingleton().release();
        }
        server.stop();
    }

    /** A headset with a microphone (the reader) plugged into, or taken out of, the audio jack. */
    protected void plugIn(boolean in) {
        // state and microphone are both 1 when plugged in and both 0 when taken out; the 10 ms
        // idle lets receivers handle the broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0).putExtra("microphone", in ? 1 : 0));
        idle(10);
    }

    /** An app's activity; the SDK opens the connection only while one is active. */
    public static class AppActivity extends UgiUiActivity {
    }

    /**
     * Every controller a test starts, so teardown can pause, stop and destroy each.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();

    protected <T extends Activity> T startActivity(Class<T> activityClass) {
        // setup() takes the activity through create, start and resume, so it is the active one
        // when this returns.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        activities.add(controller);
        return controller.get();
    }

    protected AppActivity startActivity() {
        return startActivity(AppActivity.class);
    }

    /** Creates the SDK without configuration UI, starts an activity, plugs the reader in and connects. */
    protected Ugi connect() {
        Ugi ugi = Ugi.createSingleton(app, null);
        startActivity();
        plugIn(true);
        ugi.openConnection();
        waitUntil(ugi::isConnected);
        return ugi;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time; the condition is tested before any idling, so one
        // already true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
        }
    }

    /** Runs the main looper, and lets the stand-in's threads work, for about ms milliseconds. */
    protected static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // Each pass advances the looper's clock 10 ms but sleeps only 5 ms, so looper time
            // runs ahead of wall time; the do-while makes even idle(0) run one pass.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it; the loop still runs to its
                // deadline.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }
}
