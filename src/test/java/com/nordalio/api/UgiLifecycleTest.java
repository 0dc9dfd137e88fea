/*
 * Tests the Ugi singleton and the app-facing services not tied to tags: creating and releasing it
 * with and without a configuration delegate, following the current activity through activity
 * lifecycles, the audio jack location preference, the jack-on-top lookup from a built-in table or
 * the server, and where log lines go. Tests create singletons directly; the base class's teardown
 * releases whatever is left.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

public class UgiLifecycleTest extends SdkTestBase {
    /**
     * A plain UgiActivity, not the UI kind, to show it reports its lifecycle to Ugi the same way.
     */
    public static class PlainAppActivity extends UgiActivity {
        @Override
        public boolean ugiShouldHandleRotation() {
            return true;
        }
    }

    @Test
    public void createAndRelease() {
        // The one-argument form installs a UgiDefaultConfigurationUi that is linked back to this
        // Ugi.
        Ugi ugi = Ugi.createSingleton(app);
        assertSame(ugi, Ugi.getSingleton());
        assertTrue(ugi.getConfigurationDelegate() instanceof UgiDefaultConfigurationUi);
        assertSame(ugi, ugi.getConfigurationDelegate().getUgi());
        try {
            // A second create while one exists throws IllegalStateException; release below clears
            // the singleton so later creates succeed.
            Ugi.createSingleton(app, null);
            fail("a second create must throw");
        } catch (IllegalStateException expected) {
        }
        ugi.release();
        assertNull(Ugi.getSingleton());

        // A null delegate means no configuration UI at all.
        Ugi plain = Ugi.createSingleton(app, null);
        assertNull(plain.getConfigurationDelegate());
        plain.release();

        UgiDefaultConfigurationUi delegate = new UgiDefaultConfigurationUi();
        // Left unreleased; teardown releases it.
        Ugi withDelegate = Ugi.createSingleton(app, delegate);
        assertSame(delegate, withDelegate.getConfigurationDelegate());
        assertSame(withDelegate, delegate.getUgi());
    }

    @Test
    public void activitiesHandTheirLifecycleToUgi() {
        Ugi ugi = Ugi.createSingleton(app, null);
        List<String> ran = new ArrayList<>();
        // No activity exists yet, so the action is held back.
        ugi.waitForFirstActivity(() -> ran.add("first"));
        assertTrue(ran.isEmpty());

        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // Lets the held-back action run once the activity is up.
        idle(150);
        assertEquals(List.of("first"), ran);
        assertSame(controller.get(), ugi.getCurrentActivity());
        // With an activity already present the action runs at once, as the assertion right after
        // shows without any idling.
        ugi.waitForFirstActivity(() -> ran.add("now"));
        assertEquals(List.of("first", "now"), ran);

        // Pausing clears the current activity; resuming any activity makes it current again, and
        // destroying one clears it.
        controller.pause();
        assertNull(ugi.getCurrentActivity());
        ActivityController<PlainAppActivity> plain = Robolectric.buildActivity(PlainAppActivity.class).setup();
        assertSame(plain.get(), ugi.getCurrentActivity());
        plain.pause().stop().destroy();
        assertNull(ugi.getCurrentActivity());
        controller.resume();
        assertSame(controller.get(), ugi.getCurrentActivity());
        controller.pause().stop().destroy();
        assertNull(ugi.getCurrentActivity());
    }

    @Test
    public void audioJackLocationIsSavedAndReadBack() {
        Ugi ugi = Ugi.createSingleton(app, null);
        assertEquals(Ugi.AudioJackLocation.Default, ugi.getAudioJackLocationPreference());
        ugi.setAudioJackLocation(Ugi.AudioJackLocation.Top);
        assertEquals(Ugi.AudioJackLocation.Top, ugi.getAudioJackLocationPreference());
        ugi.setAudioJackLocation(Ugi.AudioJackLocation.Bottom);
        assertEquals(Ugi.AudioJackLocation.Bottom, ugi.getAudioJackLocationPreference());
    }

    private boolean[] jackOnTop(Ugi ugi) {
        // Element 0 marks that the callback ran, 1 holds recognized and 2 holds onTop.
        boolean[] answer = new boolean[3];
        ugi.getJackOnTop((recognized, onTop) -> {
            answer[0] = true;
            answer[1] = recognized;
            answer[2] = onTop;
        });
        waitUntil(() -> answer[0]);
        return answer;
    }

    @Test
    public void jackOnTopComesFromTheCompiledInDeviceTable() {
        ShadowBuild.setModel("GT-I9000"); // Samsung Galaxy S in AndroidDevices' table
        boolean[] answer = jackOnTop(Ugi.createSingleton(app, null));
        assertTrue(answer[1]);
        assertTrue(answer[2]);
        // No request at all: the table alone answered.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void jackOnTopComesFromTheServerForAModelTheTableLacks() {
        ShadowBuild.setModel("NLT-100");
        UgiDefaultConfigurationUi ui = new UgiDefaultConfigurationUi();
        boolean[] answer = jackOnTop(Ugi.createSingleton(app, ui));
        assertTrue(answer[1]);
        assertTrue(answer[2]);
        // The model is missing from the table, so the answer came from the server's device lookup,
        // its first request.
        assertEquals(Ugi.AudioConfigurationSource.Server, Ugi.getSingleton().getAudioConfigurationSource());
        assertTrue(server.requests().get(0).startsWith("GET /firmware/devices?platform=android&model=NLT-100"));
    }

    @Test
    public void unknownModelWithTheServerAnsweringAnEmpty404IsNotRecognized() {
        ShadowBuild.setModel("NOBODY-1");
        UgiServer.getSingleton().setServerUrlBase(server.baseUrl() + "/gone"); // every path answers 404 with no body
        boolean[] answer = jackOnTop(Ugi.createSingleton(app, new UgiDefaultConfigurationUi()));
        // An empty 404 leaves the model unrecognized rather than failing the lookup.
        assertFalse(answer[1]);
    }

    @Test
    public void loggingGoesToTheAppsDestination() {
        Ugi ugi = Ugi.createSingleton(app, null);
        startActivity();
        List<String> lines = new ArrayList<>();
        ugi.setLoggingDestination(lines::add);
        // Only STATE lines are logged, each prefixed with STATE:.
        ugi.setLoggingStatus(Ugi.LoggingTypes.STATE);
        plugIn(true);
        ugi.openConnection();
        waitUntil(ugi::isConnected);
        assertTrue(lines.contains("STATE: openConnection"));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("STATE: Connection state changed: CONNECTED")));

        lines.clear();
        ugi.setLoggingTimestamp(true);
        Ugi.log("hello");
        // With timestamps on, each line starts with hours, minutes, seconds and milliseconds
        // before the text.
        assertTrue(lines.get(0).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d hello"));
        ugi.setLoggingDestination(null);
        Ugi.log("to logcat");
        // After the destination is set to null nothing more arrives here, so the list keeps only
        // the hello line.
        assertEquals(1, lines.size());
    }
}
