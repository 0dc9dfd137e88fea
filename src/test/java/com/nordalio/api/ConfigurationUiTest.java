/*
 * Tests UgiDefaultConfigurationUi, which asks the user for what the connection needs: the
 * microphone permission through UgiMarshmallowPermissionActivity, the audio jack location,
 * reconfiguration, the auto-rotation warning, the volume notice, and a per-device message. Each
 * test creates the Ugi singleton with this UI, starts an activity, and drives the dialogs with
 * AlertsTest's helpers, checking titles, messages and the resulting connection state.
 */
package com.nordalio.api;

import static com.nordalio.api.AlertsTest.latest;
import static com.nordalio.api.AlertsTest.message;
import static com.nordalio.api.AlertsTest.pick;
import static com.nordalio.api.AlertsTest.press;
import static com.nordalio.api.AlertsTest.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationUiTest extends SdkTestBase {
    private static final String[] RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO};

    /** The permission activity the configuration UI started, and the user's answer to its request. */
    private void answerPermissionRequest(Activity from, int answer) {
        // Robolectric only records the started intent. The test therefore starts the permission
        // activity itself and plays the system's reply to its request.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(UgiMarshmallowPermissionActivity.class.getName(), intent.getComponent().getClassName());
        UgiMarshmallowPermissionActivity asking = startActivity(UgiMarshmallowPermissionActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertArrayEquals(RECORD_AUDIO, request.requestedPermissions);
        // The reply reuses the activity's own request code. The activity must finish after either
        // answer.
        asking.onRequestPermissionsResult(request.requestCode, RECORD_AUDIO, new int[] {answer});
        assertTrue(asking.isFinishing());
        // Idling gives the configuration UI time to react to the answer before the caller checks
        // dialogs.
        idle(150);
    }

    @Test
    public void withoutTheMicrophonePermissionItIsAskedForAndARefusalWarns() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Ugi ugi = Ugi.createSingleton(app, new UgiDefaultConfigurationUi());
        Activity a = startActivity();
        plugIn(true);
        ugi.openConnection();
        // A refusal leads to a warning dialog and no connection. Pressing its OK asks for the
        // permission again.
        answerPermissionRequest(a, PackageManager.PERMISSION_DENIED);
        Dialog warning = latest();
        assertEquals("Warning", title(warning));
        assertEquals("The reader needs permission to record audio. Please allow it.", message(warning));
        assertFalse(ugi.isConnected());
        press(warning, "OK"); // asks again
        // The permission is granted on the application as well as answered, so a later permission
        // check passes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answerPermissionRequest(a, PackageManager.PERMISSION_GRANTED);
        waitUntil(ugi::isConnected);
    }

    @Test
    public void audioJackLocationIsChosenInItsPrompt() {
        Ugi ugi = Ugi.createSingleton(app, new UgiDefaultConfigurationUi());
        startActivity();
        ugi.invokeAudioJackLocation();
        AlertDialog prompt = (AlertDialog) latest();
        assertEquals("Audio Jack Location", title(prompt));
        // Rows follow AudioJackLocation order, as the preselected Default row's ordinal shows, so
        // picking row 2 and pressing Set stores Bottom.
        assertEquals(Ugi.AudioJackLocation.Default.ordinal(), prompt.getListView().getCheckedItemPosition());
        pick(prompt, 2);
        press(prompt, "Set");
        assertEquals(Ugi.AudioJackLocation.Bottom, ugi.getAudioJackLocationPreference());
    }

    @Test
    public void reconfigurationPromptRunsTheAutomaticConfigurationShowingProgressAndResult() {
        Ugi ugi = UiViewsTest.createOnQuietPhone(server);
        startActivity();
        plugIn(true);
        ugi.openConnection();
        idle(300);
        // On this phone the connection is still connecting after 300 ms of idling, so the
        // reconfiguration prompt is raised mid-connection.
        assertEquals(Ugi.ConnectionStates.CONNECTING, ugi.getConnectionState());
        ugi.invokeAudioReconfiguration();
        Dialog prompt = latest();
        assertEquals("Audio Configuration", title(prompt));
        assertEquals("The audio configuration came from the server. Reconfigure the audio?", message(prompt));
        // Choosing Reconfigure runs automatic configuration. It shows one "Automatic
        // Configuration" dialog for progress, which is later closed, and a second for the result,
        // which stays open.
        press(prompt, "Reconfigure");
        waitUntil(ugi::isConnected);
        List<Dialog> shown = ShadowDialog.getShownDialogs().stream().filter(d -> title(d).equals("Automatic Configuration")).collect(Collectors.toList());
        assertEquals(2, shown.size());
        assertTrue(message(shown.get(0)), message(shown.get(0)).startsWith("Trying configuration"));
        assertFalse(shown.get(0).isShowing());
        assertTrue(message(shown.get(1)), message(shown.get(1)).startsWith("Automatic configuration finished in"));
        assertTrue(shown.get(1).isShowing());
    }

    @Test
    public void autoRotationOffIsNoticedWhenTheJackIsOnTop() {
        ShadowBuild.setModel("GT-I9000"); // jack on top, in the compiled-in table
        // A value of 0 turns screen auto-rotation off.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        Ugi.createSingleton(app, new UgiDefaultConfigurationUi());
        startActivity();
        // The warning appears without openConnection, from creating the UI and starting the
        // activity alone.
        waitUntil(() -> latest() != null && title(latest()).equals("Warning"));
        assertEquals("Screen auto-rotation is off. Turn it on in the device settings.", message(latest()));
    }

    /** The volume notice the reader's link raises (Jni calls it) runs its completion when closed, not when cancelled. */
    @Test
    public void volumeNoticeRunsItsCompletionWhenClosedNotWhenCancelled() {
        UgiDefaultConfigurationUi ui = new UgiDefaultConfigurationUi();
        Ugi.createSingleton(app, ui);
        startActivity();
        List<String> ran = new ArrayList<>();
        ui.notifyCantSetVolume(() -> ran.add("volume"));
        assertEquals("Volume", title(latest()));
        press(latest(), "OK");
        ui.notifyCantSetVolume(() -> ran.add("not run"));
        Dialog notice = latest();
        ui.cancelNotifyCantSetVolume(); // the volume is up now
        // Cancelling closes the notice without running its completion, so only "volume" from the
        // first, pressed notice is recorded.
        assertFalse(notice.isShowing());
        assertEquals(List.of("volume"), ran);
    }

    @Test
    public void theDevicesUserMessageIsShownBeforeTheFirstConnectionOnly() {
        ShadowBuild.setModel("NLT-T800"); // the server's entry for it carries a user message
        Ugi ugi = Ugi.createSingleton(app, new UgiDefaultConfigurationUi());
        startActivity();
        plugIn(true);
        ugi.openConnection();
        waitUntil(() -> latest() != null && "Message for This Device".equals(title(latest())));
        assertEquals("Set the media volume to maximum before plugging in the reader.", message(latest()));
        // The connection waits for the user to close the device message and only completes after
        // OK.
        assertFalse(ugi.isConnected());
        press(latest(), "OK");
        waitUntil(ugi::isConnected);
        Dialog message = latest();
        ugi.closeConnection();
        waitUntil(() -> !ugi.isConnected());
        ugi.openConnection();
        waitUntil(ugi::isConnected);
        // No new dialog appears on the second connection, so the message is shown before the first
        // connection only.
        assertSame(message, latest());
    }
}
