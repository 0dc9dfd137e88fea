/*
 * Bridges Java and the native reader library. A static initializer loads the library, static
 * native methods call into it, and static callback methods receive its results. The callbacks
 * mostly turn flat arrays into Java objects and repost them to the main thread with
 * Util.runOnMainThread, while commands that can take long are started with Util.runInBackground.
 * Per-call completions travel through the native layer as an opaque callbackObject (an info
 * holder, inventory, completion or delegate) and are cast back when results arrive. Static state
 * shared across the class tracks the current Activity, headset plug flags, audio focus and stream
 * volume, and the audio paths depend on init having set audioManager and the listener.
 */
package com.nordalio.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.nordalio.api.Ugi.AudioJackLocation;
import com.nordalio.api.Ugi.BarcodeScanCompletion;
import com.nordalio.api.Ugi.BatteryInfo;
import com.nordalio.api.Ugi.ConnectionStates;
import com.nordalio.api.Ugi.DebugBattTempCompletion;
import com.nordalio.api.Ugi.EchoTestCompletion;
import com.nordalio.api.Ugi.EchoTestStatusCompletion;
import com.nordalio.api.Ugi.FirmwareUpdateDelegate;
import com.nordalio.api.Ugi.FirmwareUpdateReturnValues;
import com.nordalio.api.Ugi.GeigerCounterSound;
import com.nordalio.api.Ugi.OngoingOperations;
import com.nordalio.api.Ugi.RegionEntry;
import com.nordalio.api.Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback;
import com.nordalio.api.Ugi.SetRegionCompletion;
import com.nordalio.api.Ugi.SpeakerTone;
import com.nordalio.api.Ugi.TestConnectionCompletion;
import com.nordalio.api.Ugi.TestConnectionProgressCompletion;
import com.nordalio.api.Ugi.TestConnectionResults;
import com.nordalio.api.Ugi.TuneAntennaCompletion;
import com.nordalio.api.Ugi.TuneAntennaOneFrequencyTunedCompletion;
import com.nordalio.api.UgiRfidConfiguration.MemoryBank;

import java.util.ArrayList;

/**
 * A private class that handles all of the JNI functions to the native layer (libugrokitapi.so).
 */
class Jni {
    /**
     * Set by init only when the audio protocol is enabled. The same object receives headset plug
     * broadcasts and audio-focus changes, and it is the listener passed to both requestAudioFocus
     * and abandonAudioFocus, so both calls refer to one registration.
     */
    private static ActionHeadsetPlugListener actionHeadsetPlugListener;

    /**
     * Stored by init and read by the volume, connection-state and region code, so the callbacks
     * that use it depend on init having run.
     */
    @SuppressLint("StaticFieldLeak")
    private static Ugi ugi;

    /**
     * Assigned only in init when the audio protocol is enabled; the focus and volume methods
     * dereference it, so they depend on init having run with the protocol on.
     */
    static AudioManager audioManager;

    static {
        // Loading the library and calling BridgeInit in the static initializer makes both happen
        // once, the first time the class is used, before any native method below can be called.
        try {
            System.loadLibrary("ugrokitapi");
            // Emulator detection by product name: a value starting with "sdk_" or ending with
            // "_sdk" sets isEmulator, which later makes the headset checks treat a headset as
            // always present. "sdk_phone_x86" matches; a name with "sdk" only in the middle does
            // not.
            String buildProduct = Build.PRODUCT;
            if (buildProduct.startsWith("sdk_") || buildProduct.endsWith("_sdk")) {
                Ugi.log("Emulator detected: Build.PRODUCT = " + buildProduct);
                isEmulator = true;
            }
            // Runs after isEmulator is set and receives the device flag read from DeviceInfo.
            BridgeInit(DeviceInfo.getIsPD67());
        }
        catch (java.lang.UnsatisfiedLinkError e) {
            // The link error is logged and then rethrown, so the class fails to initialize and
            // later references to Jni fail as well instead of reaching missing natives.
            Ugi.log("Loading library: ", e);
            throw e;
        }
    }

    // BridgeInit is used to initialize the library, for those parts of the native layer that require
    // initialization.
    static native void BridgeInit(boolean isPD67);

    /**
     * Records the Ugi instance used by callbacks. With the audio protocol enabled it also obtains
     * the AudioManager and registers for ACTION_HEADSET_PLUG. That is a sticky broadcast, so
     * registering delivers the current plug state to onReceive.
     */
    static void init(Ugi ugi) {
        Jni.ugi = ugi;
        if (Ugi.enableAudioProtocol) {
            actionHeadsetPlugListener = new ActionHeadsetPlugListener();
            audioManager = (AudioManager)ugi.getContext().getSystemService(Context.AUDIO_SERVICE);
            ugi.getContext().registerReceiver(actionHeadsetPlugListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    /**
     * Reverses init. The receiver is unregistered, and if focus is still requested,
     * abandonAudioFocus restores the saved volume and releases focus. Unregistering a receiver
     * that was never registered throws, so this depends on init having run with the same
     * audio-protocol setting.
     */
    static void exit() {
        if (Ugi.enableAudioProtocol) {
            ugi.getContext().unregisterReceiver(actionHeadsetPlugListener);
            actionHeadsetPlugListener = null;
            if (inRequestAudioFocus) {
                abandonAudioFocus();
            }
        }
    }

    /**
     * Renames only the thread that calls it.
     */
    static void setThreadName(String name) {
        Thread.currentThread().setName(name);
    }

    /**
     * Set in activityOnResume and cleared by activityOnPause or activityOnDestroy only for that
     * same activity, so it is null while no activity is resumed through this class.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity currentActivity;

    /**
     * Toggles FLAG_KEEP_SCREEN_ON on the current activity's window: true keeps the screen on,
     * false lets the idle timeout apply again. With no current activity the request is dropped,
     * not kept for a later activity.
     */
    static void enableDisableIdleTimeout(final boolean _disable) {
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread because the activity can be paused, clearing
                    // currentActivity, between posting and running. getWindow can also return
                    // null, and then nothing changes.
                    if (currentActivity != null) {
                        Window window = currentActivity.getWindow();
                        if (window == null) {
                            return;
                        }
                        if (_disable) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        else {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                }
            });
        }
    }

    /**
     * Only stored and returned by the two accessors below; nothing else in this class reads it.
     */
    private static Ugi.LoggingDestination loggingDestination;

    static Ugi.LoggingDestination getLoggingDestination() {
        return loggingDestination;
    }

    static void setLoggingDestination(Ugi.LoggingDestination destination) {
        loggingDestination = destination;
    }

    /**
     * Passes the string straight to Ugi.log, so text arriving here is handled exactly like
     * Java-side log calls.
     */
    static void loggingCallback(String str) {
        Ugi.log(str);
    }

    /**
     * Position matters: localize maps an index to the string at that position, so 0 gives the
     * not-connected text and 13 the barcode scan title. Inserting or reordering entries changes
     * which text each index yields.
     */
    private static final int[] localizeStrings = {
            R.string.UgiBatteryStateNotConnected,
            R.string.UgiBatteryStateConnecting,
            R.string.UgiBatteryStateCharging,
            R.string.UgiBatteryStateFullyCharged,
            R.string.UgiBatteryStateTemperatureTooHot,
            R.string.UgiBatteryStateTemperatureWithin5,
            R.string.UgiBatteryStateTemperatureWithin10,
            R.string.UgiBatteryStateTemperatureWithin20,
            R.string.UgiBatteryStateScanning,
            R.string.UgiBatteryStateFirmwareUpdate,
            R.string.UgiBatteryStateBusy,
            R.string.UgiBatteryStateConnected,
            R.string.UgiBatteryStateBatteryPercent,
            R.string.UgiBarcodeScanTitle
    };

    /**
     * Indices 0 to 13 return the localized resource. Any index at or beyond the table length
     * returns a visible placeholder instead of failing; for example, 20 gives "[localize:20]".
     */
    static String localize(int titleIndex) {
        if (titleIndex < localizeStrings.length) {
            return Ugi.getString(localizeStrings[titleIndex]);
        }
        else {
            return "[localize:" + titleIndex + "]";
        }
    }

    //
    // handling headset plug and unplug
    //
    static boolean isEmulator;
    /**
     * True between requestAudioFocus and abandonAudioFocus. While it is set, plug events,
     * permanent focus loss and activity resume all try to regain focus and report the connection
     * state to the native layer.
     */
    private static boolean inRequestAudioFocus = false;
    /**
     * Any plugged-in headset, taken from the "state" extra of the plug broadcast; it drives screen
     * rotation.
     */
    private static boolean isHeadsetPluggedIn = false;
    /**
     * Plugged in and reporting a microphone. Only this, or the emulator, counts as a possible
     * reader in the volume and connection decisions.
     */
    private static boolean isWiredHeadsetOn = false;
    /**
     * The outcome of the last handleFocusChange, or true throughout when the device configuration
     * says focus is always held.
     */
    private static boolean haveAudioFocus = false;

    /**
     * Set when the main-thread check finds the volume already at maximum; nothing in this class
     * sets it back to false.
     */
    static boolean volumeAtMaximum = false;
    /**
     * Set when a silent attempt to raise the volume did not reach maximum; like the two flags
     * beside it, it is only ever set to true here.
     */
    static boolean failedSettingVolume = false;
    /**
     * Set when raising the volume without showing the system panel reached maximum.
     */
    static boolean successSettingVolume = false;
    /**
     * Latch read by waitForVolumeSetSuccessfully. Once it is true, later waits run at once, and no
     * method here sets it back to false.
     */
    private static boolean volumeSetSuccessfully = false;

    /**
     * Holds at most one pending completion; a second wait before the volume is set replaces the
     * first.
     */
    private static Runnable waitingForVolumeSetSuccessfullyObj = null;
    /**
     * The level found before the first raise to maximum; it is restored when the reader is
     * unplugged or focus is lost.
     */
    private static int savedVolume;
    /**
     * Keeps savedVolume from being overwritten by later raises, so repeated plug or focus events
     * still restore the first level seen, not an intermediate one.
     */
    private static boolean volumeIsSaved = false;
    /**
     * Makes the FLAG_SHOW_UI attempt happen only once per process; later failures go to the
     * delegate's notification instead.
     */
    private static boolean haveTriedSettingVolumeWithShowUI = false;
    /**
     * Generation number for pollForFullVolume. Each new poll increments it, and older polling
     * chains stop once they see that their counter no longer matches.
     */
    private static int pollForFullVolumeCounter = 0;

    /**
     * The emulator always counts as plugged in, so the rotation logic behaves as if a headset were
     * present.
     */
    static boolean isHeadsetPluggedIn() {
        return isEmulator || isHeadsetPluggedIn;
    }

    /**
     * With forOrientation false, focus is required as well as a wired headset with a microphone;
     * with it true, focus is ignored. For example, a headset in but focus lost gives false for the
     * connection check and true for orientation. On the emulator, only the focus part can make it
     * false.
     */
    static boolean isPluggedIn(boolean forOrientation) {
        return (haveAudioFocus || forOrientation) && (isEmulator || isWiredHeadsetOn);
    }

    // called when the audio focus is requested, changed or abandoned, to update haveAudioFocus and the volume
    private static void handleFocusChange(int focusChange) {
        // Device info may not be loaded yet; a null result means the always-have-focus setting is
        // treated as off.
        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoAfterLoaded();
        // if the device is configured to always have audio focus
        boolean alwaysHaveAudioFocus = deviceInfo != null && deviceInfo.configuration.isAlwaysHaveAudioFocus();
        // Focus counts as held only for AUDIOFOCUS_GAIN unless the configuration forces it, so
        // transient and ducking values count as a loss. A requestAudioFocus result passes too when
        // granted, because AUDIOFOCUS_REQUEST_GRANTED has the same value as AUDIOFOCUS_GAIN.
        boolean newHaveAudioFocus = alwaysHaveAudioFocus || focusChange == AudioManager.AUDIOFOCUS_GAIN;
        // Only a real change reaches setOrResetVolume, so repeated gains do not re-save or
        // re-raise the volume. For example, a LOSS while already without focus is only logged.
        if (newHaveAudioFocus != haveAudioFocus) {
            haveAudioFocus = newHaveAudioFocus;
            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                Ugi.log("handleFocusChange: haveAudioFocus = " + haveAudioFocus + " (" + focusChange + ")" + (alwaysHaveAudioFocus ? ", alwaysHaveAudioFocus" : ""));
            }

            // Raises the volume on gaining focus with a reader plugged in, or restores the saved
            // volume on losing focus.
            setOrResetVolume();
        }
        else
        {
            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                Ugi.log("handleFocusChange: ignoring redundant haveAudioFocus = " + haveAudioFocus + (alwaysHaveAudioFocus ? ", alwaysHaveAudioFocus" : ""));
            }
        }
    }

    /**
     * One object in two roles: broadcast receiver for headset plug events and audio-focus
     * listener. Both roles update the shared static state of Jni.
     */
    private static class ActionHeadsetPlugListener extends BroadcastReceiver implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Runs on each plug or unplug. The order matters: the plug flags come first, then volume
         * and rotation, which read them, then the focus request, and last the connected state sent
         * to the native layer, which uses the focus that request produced.
         */
        public void onReceive(Context context, Intent intent) {
            // Any plug change marks the pending pre-configuration step as aborted.
            // beforeAutoConfigAfterConnect clears this flag when it starts, so only changes after
            // that point make the native callback receive an abort.
            abortBeforeAutoConfigAfterConnect = true;
            // A missing extra counts as unplugged. For example, headphones without a microphone
            // give state 1 and microphone 0, so isHeadsetPluggedIn becomes true while
            // isWiredHeadsetOn stays false.
            isHeadsetPluggedIn = intent.getIntExtra("state", 0) == 1;
            isWiredHeadsetOn = isHeadsetPluggedIn && intent.getIntExtra("microphone", 0) == 1;
            setOrResetVolume();
            setRotation(currentActivity);
            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                Ugi.log("ActionHeadsetPlugListener: isHeadsetPluggedIn = " + isHeadsetPluggedIn + ", isWiredHeadsetOn = " + isWiredHeadsetOn + ", inRequestAudioFocus = " + inRequestAudioFocus + ", haveAudioFocus = " + haveAudioFocus);
            }

            // Focus is pursued only while it has been requested; otherwise plug events only update
            // the flags, volume and rotation.
            if (Jni.inRequestAudioFocus) {
                if (!haveAudioFocus) {
                    requestAudioFocus();  // this sets haveAudioFocus for us
                    if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                        Ugi.log("ActionHeadsetPlugListener: called requestAudioFocus(), haveAudioFocus = " + haveAudioFocus);
                    }
                }
                // Sent after the focus request, so the native layer sees the headset and focus
                // state together.
                ByteProtocolHelperHandleReaderConnected(isPluggedIn(false));
            }
        }

        /**
         * Called by AudioManager when focus changes for this listener.
         */
        public void onAudioFocusChange(int focusChange) {
            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                Ugi.log("onAudioFocusChange: focusChange = " + focusChange);
            }
            // try to gain audio focus back when we lose it
            if (inRequestAudioFocus && focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Only a permanent loss is retried, and only while focus is wanted. The result of
                // the new request replaces focusChange, so a granted request is then treated as a
                // gain by handleFocusChange.
                if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                    Ugi.log("onAudioFocusChange: calling audioManager.requestAudioFocus() ti try to gain the focus back");
                }
                focusChange = audioManager.requestAudioFocus(actionHeadsetPlugListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // Every change, retried or not, goes through handleFocusChange so that the volume
            // follows focus.
            handleFocusChange(focusChange);
            // As in onReceive, the native layer hears about the connection only while focus is
            // requested.
            if (Jni.inRequestAudioFocus) {
                ByteProtocolHelperHandleReaderConnected(isPluggedIn(false));
            }
        }
    }

    /**
     * Sets the flag first, so plug and focus callbacks arriving during or after the request know
     * that focus is wanted. The synchronous result is applied at once rather than waiting for
     * onAudioFocusChange.
     */
    static void requestAudioFocus() {
        if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
            Ugi.log("requestAudioFocus (previously " + inRequestAudioFocus + ")");
        }
	    inRequestAudioFocus = true;
        // Asks for permanent focus on the music stream, the same stream whose volume
        // setOrResetVolume raises and restores.
        int focusChange = audioManager.requestAudioFocus(actionHeadsetPlugListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        handleFocusChange(focusChange);
    }

    /**
     * Order matters. The volume is restored while haveAudioFocus can still change, then the
     * request flag is cleared so later plug or loss events do not try to regain focus, and only
     * then is focus released.
     */
    static void abandonAudioFocus() {
        if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
            Ugi.log("abandonAudioFocus: haveAudioFocus = " + haveAudioFocus + " (previously " + inRequestAudioFocus + ")");
        }
        // first, force a call to handleFocusChange(), so that volume gets reset
        if (haveAudioFocus) {
            // A forced loss makes haveAudioFocus false and so restores the saved volume. When the
            // configuration says focus is always held, the forced loss still yields true, so
            // nothing changes and the volume stays raised.
            handleFocusChange(AudioManager.AUDIOFOCUS_LOSS);  // force call to handleFocusChange
        }
	    inRequestAudioFocus = false;
        // Passing the listener used when requesting releases that request.
        audioManager.abandonAudioFocus(actionHeadsetPlugListener);
    }

    /**
     * Runs the completion now if the volume step has already succeeded; otherwise it parks it for
     * setVolumeSetSuccessfully. beforeAutoConfigAfterConnect2 uses this to hold its native
     * callback until the volume is ready.
     */
    private static void waitForVolumeSetSuccessfully(Runnable completion) {
        if (volumeSetSuccessfully) {
            completion.run();
        }
        else {
            waitingForVolumeSetSuccessfullyObj = completion;
        }
    }

    /**
     * Sets the latch before running the waiter, so a waiter that waits again runs at once instead
     * of parking itself.
     */
    private static void setVolumeSetSuccessfully() {
        volumeSetSuccessfully = true;
        if (waitingForVolumeSetSuccessfullyObj != null) {
            // The waiter runs on the thread calling this, which is the main thread when called
            // from setOrResetVolume. It is cleared after running so it runs only once.
            waitingForVolumeSetSuccessfullyObj.run();
            waitingForVolumeSetSuccessfullyObj = null;
        }
    }

    /**
     * Two branches. With a reader plugged in (or the emulator) and focus held, it raises the music
     * volume to maximum on the main thread; otherwise it restores any saved volume right away. A
     * failure to reach maximum escalates in steps: a silent set, then one attempt showing the
     * system volume panel, then asking the user through the configuration delegate while polling.
     */
    private static void setOrResetVolume() {
        if ((isEmulator || isWiredHeadsetOn) && haveAudioFocus) {
            // The raise runs on the main thread, which is also where the waiting completion and
            // the delegate notification end up running.
            Util.runOnMainThread(new Runnable() {
                @Override public void run() {
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Already at maximum: the waiting step is released without touching the
                    // volume, and no level is saved, so nothing is restored later.
                    if (currentVolume == maxVolume) {
                        volumeAtMaximum = true;
                        setVolumeSetSuccessfully();
                        if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                            Ugi.log("setOrResetVolume: volume is already at max (" + currentVolume + "), doing nothing");
                        }
                    }
                    else {
                        // Only the first level seen is saved. For example, at 7 of 15, 7 is saved
                        // and the stream is set to 15; if that fails and this runs again at 10, 7
                        // is kept.
                        if (!volumeIsSaved) {
                            savedVolume = currentVolume;
                            volumeIsSaved = true;
                            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                                Ugi.log("setOrResetVolume: saving volume: " + savedVolume);
                            }
                        }
                        // Flag 0 sets the volume without showing the system volume panel.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                        // Read back because the system can refuse or cap the request, so success
                        // is judged by the resulting level.
                        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (currentVolume == maxVolume) {
                            successSettingVolume = true;
                            setVolumeSetSuccessfully();
                            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                                Ugi.log("setOrResetVolume: set volume to max (without SHOW_UI): " + currentVolume);
                            }
                        }
                        else {
                            // The silent raise did not reach maximum.
                            failedSettingVolume = true;
                            // When a reader is already connected, the waiting step is released
                            // anyway and the user is not notified.
                            if (ugi.isConnected()) {
                                // stop waiting for the volume to be at maximum, so that we can connect
                                setVolumeSetSuccessfully(); // this will resume creation of the connection
                                if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                                    Ugi.log("setOrResetVolume: volume is not max, but connected, so not notifying the user");
                                }
                            }
                            else if (!haveTriedSettingVolumeWithShowUI) {
                                // Set before the attempt so that this branch is taken once; the
                                // next failure goes to the user notification.
                                haveTriedSettingVolumeWithShowUI = true;
                                if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                                    Ugi.log("setOrResetVolume: volume is not max and not connected, trying FLAG_SHOW_UI");
                                }
                                // FLAG_SHOW_UI shows the system volume panel. The level is not
                                // read back here; the poll below checks it.
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
                                // Incrementing first starts a new polling generation and ends any
                                // older chain. With true, each poll repeats the set with
                                // FLAG_SHOW_UI.
                                pollForFullVolume(++pollForFullVolumeCounter, true);
                            }
                            else {
                                if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                                    Ugi.log("setOrResetVolume: volume is not max and not connected, notifying the user");
                                }
                                // we can't turn up the volume ourselves, so ask the user to, and poll until it is at maximum
                                ugi.getConfigurationDelegate().notifyCantSetVolume(new Runnable() {
                                    @Override
                                    public void run() {
                                        setOrResetVolume();
                                    }
                                });
                                // Polls without repeating the set, waiting for the user to raise
                                // the volume; the delegate's runnable calls setOrResetVolume
                                // again.
                                pollForFullVolume(++pollForFullVolumeCounter, false);
                            }
                        }
                    }
                }
            });
        }
        else {
            // Not plugged in or no focus: the volume is restored only if an earlier raise saved a
            // level, and the flag is cleared so the next raise saves afresh.
            if (volumeIsSaved) {
                // Unlike the raise, this restore runs on the caller's thread.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                volumeIsSaved = false;
                if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                    Ugi.log("setOrResetVolume: restored volume to: " + savedVolume + " -- " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
            }
        }
    }

    /**
     * Checks the volume every 100 ms on the main thread while its counter is still current. It
     * stops when AudioManager reports no wired headset or a newer poll has started. On reaching
     * maximum it dismisses the user notification and reruns setOrResetVolume, which then finds
     * maximum and releases the waiting step.
     */
    private static void pollForFullVolume(final int counter, final boolean tryToSetUsingShowUI) {
        // The generation check happens before each scheduling, so a stale chain still runs its
        // already scheduled check once and stops when it tries to reschedule. For example, a chain
        // started with 3 keeps going until a new poll raises the counter to 4.
        if (counter == pollForFullVolumeCounter) {
            Util.runOnMainThreadDelayed(100, new Runnable() {
                @Override
                public void run() {
                    // Uses AudioManager's own wired-headset check rather than the flags from the
                    // plug broadcast.
                    if (!audioManager.isWiredHeadsetOn()) {
                        if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                            Ugi.log("pollForFullVolume(" + counter + "): isWiredHeadsetOn = false, aborting");
                        }
                    }
                    else {
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        if (currentVolume == maxVolume) {
                            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                                Ugi.log("pollForFullVolume(" + counter + "): found full volume");
                            }
                            // found full volume
                            ugi.getConfigurationDelegate().cancelNotifyCantSetVolume();
                            // Calling back into setOrResetVolume lets its at-maximum branch set
                            // the latch and run the waiting completion.
                            setOrResetVolume();
                        }
                        else {
                            // Repeated on every poll of the FLAG_SHOW_UI path, so the system panel
                            // is shown again until maximum is reached.
                            if (tryToSetUsingShowUI) {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
                            }
                            // Reschedules with the same counter and mode; the check at the top
                            // decides whether the chain continues.
                            pollForFullVolume(counter, tryToSetUsingShowUI);
                        }
                    }
                }
            });
        }
        else {
            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                Ugi.log("pollForFullVolume(" + counter + "): counter changed, exiting");
            }
        }
    }

    /**
     * Null while no activity is resumed through activityOnResume.
     */
    static Activity getCurrentActivity() {
        return currentActivity;
    }

	/**
	 * Whether the current activity asked this class to manage its orientation.
	 */
	private static boolean currentHandleRotation = false;
    /**
     * When true, setRotation leaves tablets alone; phones are still rotated.
     */
    private static boolean currentAllowRotationOnTablet = false;
	/**
	 * Default lets the device configuration decide where the jack is; Top and Bottom override it.
	 */
	private static AudioJackLocation jackLocationOverride = AudioJackLocation.Default;

    // set the requested orientation based on where the audio jack is and whether a headset is plugged in
    private static void setRotation(Activity currentActivity) {
		// Does nothing without an activity, when rotation handling is off, or on a tablet whose
		// activity allows rotation there. For example, a tablet with allowRotationOnTablet true is
		// skipped, while a phone with the same setting is handled.
		if (currentActivity != null && currentHandleRotation && (!currentAllowRotationOnTablet || !Ugi.isTablet())) {
			// Portrait applies whenever the jack is not on top or nothing is plugged in.
			int desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			boolean isJackOnTop;
			switch (jackLocationOverride) {
				case Top:
					isJackOnTop = true;
					break;

				case Bottom:
					isJackOnTop = false;
					break;

				// default and Default share a branch, so any other enum value also falls back to
				// the device configuration. Device info that is not loaded yet counts as the jack
				// not being on top.
				default:
				case Default:
					// no override, so use the device configuration
					DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoAfterLoaded();
					isJackOnTop = deviceInfo != null && deviceInfo.configuration.isJackOnTop();
					break;
			}
			// Reverse portrait only when the jack is on top and a headset of any kind is plugged
			// in. A jack on top with nothing plugged in stays in normal portrait.
			if (isJackOnTop && (isEmulator || isHeadsetPluggedIn)) {
				desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
		    // Applied even when the orientation is unchanged, so every call re-asserts it on the
		    // activity.
		    currentActivity.setRequestedOrientation(desiredOrientation);
		}
    }

    /**
     * Takes effect at once by reapplying the rotation to the current activity.
     */
    static void overrideJackLocation(AudioJackLocation override) {
		jackLocationOverride = override;
		setRotation(currentActivity);
	}

	/**
	 * Reapplies the orientation rule with the current state, without changing any setting.
	 */
	static void updateRotation() {
		setRotation(currentActivity);
	}

    /**
     * The activity and its rotation settings are recorded and applied first. Then focus is
     * requested again if it was lost while the activity was away, and the native layer is told the
     * connection state. Only after that is Ugi told the activity changed.
     */
    static void activityOnResume(Activity activity, boolean handleScreenRotation, boolean allowRotationOnTablet) {
        currentActivity = activity;
		currentHandleRotation = handleScreenRotation;
        currentAllowRotationOnTablet = allowRotationOnTablet;
		setRotation(activity);
        // Only when focus is wanted but not held, for example after focus was lost while the
        // activity was in the background.
        if (Jni.inRequestAudioFocus && !haveAudioFocus) {
            requestAudioFocus();  // this sets haveAudioFocus for us
            if ((Ugi.getSingleton().getLoggingStatus() & 0x100) != 0) {
                Ugi.log("activityOnResume: called requestAudioFocus(), haveAudioFocus = " + haveAudioFocus);
            }

            ByteProtocolHelperHandleReaderConnected(isPluggedIn(false));
        }
        Ugi.getSingleton().currentActivityChanged();
    }

    /**
     * Clears the activity only if it is the one recorded. A late pause from an earlier activity,
     * arriving after a new one resumed, leaves the new one in place.
     */
    static void activityOnPause(Activity activity) {
        if (currentActivity != null && currentActivity.equals(activity)) {
            currentActivity = null;
            Ugi.getSingleton().currentActivityChanged();
        }
    }

    /**
     * Same guard as activityOnPause, so destroying any other activity changes nothing.
     */
    static void activityOnDestroy(Activity activity) {
        if (currentActivity != null && currentActivity.equals(activity)) {
            currentActivity = null;
            Ugi.getSingleton().currentActivityChanged();
        }
    }

    /**
     * Compared by reference with the recorded activity, so updates for any other activity are
     * ignored. Turning handling off hands orientation back to the sensor instead of leaving the
     * last forced orientation in place.
     */
    static void activityUpdateHandleScreenRotation(Activity activity, boolean handleScreenRotation, boolean allowRotationOnTablet) {
        if (activity == currentActivity) {
            currentHandleRotation = handleScreenRotation;
            currentAllowRotationOnTablet = allowRotationOnTablet;
            if (currentHandleRotation) {
                setRotation(activity);
            }
            else {
                currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    static native boolean AutoConfigIsRunning();

    // hosttest
    static native int HostTestGetNumTestTypes();
    /**
     * The test-type index ranges over the count from HostTestGetNumTestTypes, and the test index
     * over this count for that type.
     */
    static native int HostTestGetNumTests(int testTypeIndex);
    static native String HostTestGetTestName(int testTypeIndex, int testIndex);
    static native void HostTestInit(int testTypeIndex);
    static native void HostTestExit(int testTypeIndex);
    static native void HostTestRunTest(int testTypeIndex, int testIndex);

    // byteprotocol
    static native void ByteProtocolInit(boolean haveExternalHandler, boolean enableAudioProtocol);

    /**
     * This and the byteProtocol...Callback methods below forward to Ugi.byteProtocolHandler
     * without a null check, so they need the handler that CallByteProtocolInit reports as present.
     */
    static void byteProtocolInitCallback() {
        Ugi.byteProtocolHandler.init();
    }

    static void byteProtocolExitCallback() {
        Ugi.byteProtocolHandler.exit();
    }

    static void byteProtocolResetCallback(boolean becauseOfError) {
        Ugi.byteProtocolHandler.reset(becauseOfError);
    }

    static void byteProtocolOpenCallback() {
        Ugi.byteProtocolHandler.open();
    }

    static void byteProtocolReopenCallback() {
        Ugi.byteProtocolHandler.reopen();
    }

    static void byteProtocolCloseCallback() {
        Ugi.byteProtocolHandler.close();
    }

    /**
     * Returns the handler's value unchanged.
     */
    static int byteProtocolGetProtocolDelayMSCallback() {
        return Ugi.byteProtocolHandler.getProtocolDelayMS();
    }

    static String byteProtocolGetConnectionDescCallback() {
        return Ugi.byteProtocolHandler.getConnectionDesc();
    }

    static void byteProtocolSendCallback(byte[] data) {
        Ugi.byteProtocolHandler.send(data);
    }

    static void byteProtocolAbortSendCallback() {
        Ugi.byteProtocolHandler.abortSend();
    }

    static boolean byteProtocolIsSendingCallback() {
        return Ugi.byteProtocolHandler.isSending();
    }

    /**
     * The handler converts the byte count to milliseconds with its own timing.
     */
    static int byteProtocolGetMSForBytesCallback(int numBytes) {
        return Ugi.byteProtocolHandler.getMSForBytes(numBytes);
    }

    /**
     * Both timestamps come straight from the handler; this class does not interpret them.
     */
    static long byteProtocolGetTimeFinishedSendingCallback() {
        return Ugi.byteProtocolHandler.getTimeFinishedSending();
    }

    static long byteProtocolGetTimeStartedReceivingCallback() {
        return Ugi.byteProtocolHandler.getTimeStartedReceiving();
    }

    static void byteProtocolSetSubsequentReadTimeoutCallback(boolean on) {
        Ugi.byteProtocolHandler.setSubsequentReadTimeout(on);
    }

    /**
     * Tells the native layer whether an external handler is installed and whether the audio
     * protocol is enabled, both read at call time.
     */
    static void CallByteProtocolInit() {
        ByteProtocolInit(Ugi.byteProtocolHandler != null, Ugi.enableAudioProtocol);
    }

    static native void ByteProtocolExit();
    static native void ByteProtocolExternalHelperByteReceived(byte b);
    static native void ByteProtocolExternalHelperSetConnectionState(boolean connected);
    static native void ByteProtocolExternalHelperCallSubsequentReadTimeout();
    static native boolean ByteProtocolIsAudioHandler();
    private static native double[] ByteProtocolGetConfigurationParams();
    /**
     * Decoded with audioConnectionParamsFromArray, the same layout as the open-connection
     * callbacks use.
     */
    static AudioConnectionParams getByteProtocolConfigurationParams() {
        return audioConnectionParamsFromArray(ByteProtocolGetConfigurationParams());
    }
    static native String ByteProtocolGetConnectionDesc();
    static native void ByteProtocolSetDebug(boolean debug);
    static native boolean ByteProtocolGetDebug();
    static native void ByteProtocolSetStateDebug(boolean debug);
    static native boolean ByteProtocolGetStateDebug();
    static native void ByteProtocolSetErrorDebug(boolean debug);
    static native boolean ByteProtocolGetErrorDebug();
    /**
     * The plug, focus and resume paths pass isPluggedIn(false) here.
     */
    static native void ByteProtocolHelperHandleReaderConnected(boolean connected);

    // Internal connection states, passed to connectionStateCallback.
    private static final int RAW_CONNECTION_STATE_NOT_CONNECTED = 0;
    private static final int RAW_CONNECTION_STATE_HANDSHAKING = 1;
    private static final int RAW_CONNECTION_STATE_CONNECTING = 2;
    /**
     * Any raw value above this one counts as connected, both in connectionStateCallback and in
     * connectionStateInternalToExternal.
     */
    private static final int RAW_CONNECTION_STATE_INCOMPATIBLE_READER = 3;
    // connected will be 4 and up

    private static boolean abortBeforeAutoConfigAfterConnect = false;

    /**
     * The raw state goes to Ugi inside a runnable posted to the main thread. The connected-once
     * mark is set on the calling thread, outside that runnable.
     */
    static void connectionStateCallback(int rawConnectionState) {
        // The raw state moves to the main thread, where Ugi converts it.
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ugi.jniConnectionStateChanged(rawConnectionState);
            }
        });

        // While the audio handler is in use, a connected state marks a connection as recorded.
        // beforeAutoConfigAfterConnect checks this before showing its user message.
        if (ByteProtocolIsAudioHandler() && rawConnectionState > RAW_CONNECTION_STATE_INCOMPATIBLE_READER) {
            // For example, raw 4 with the audio handler records the connection, while raw 3
            // (incompatible reader) does not.
            DeviceInfo.setConnectedOnce();
        }
    }

    /**
     * Handshaking and connecting both map to CONNECTING. Any value not listed maps to CONNECTED,
     * such as 4 or 7.
     */
    private static ConnectionStates connectionStateInternalToExternal(int rawConnectionState) {
        switch (rawConnectionState) {
            case RAW_CONNECTION_STATE_NOT_CONNECTED: return ConnectionStates.NOT_CONNECTED;
            case RAW_CONNECTION_STATE_HANDSHAKING: return ConnectionStates.CONNECTING;
            case RAW_CONNECTION_STATE_CONNECTING: return ConnectionStates.CONNECTING;
            case RAW_CONNECTION_STATE_INCOMPATIBLE_READER: return ConnectionStates.INCOMPATIBLE_READER;
            default: return ConnectionStates.CONNECTED;
        }
    }

    // packetprotocol
    static native void PacketProtocolSetDebug(boolean enable);

    // rfidconfiguration
    private static native double[] RfidConfigurationGetInventoryDefaults(int inventoryType);
    static native int RfidConfigurationGetNumInventoryTypes();
    static native String RfidConfigurationGetInventoryTypeName(int inventoryType);
    /**
     * Builds a configuration from the native default array for one inventory type, reading each
     * field from a fixed slot. The slots here have to match the layout of the native array, so
     * adding a field means changing both sides.
     */
    static UgiRfidConfiguration rfidConfigurationFromInventoryType(int inventoryType) {
        double[] defaultValues = RfidConfigurationGetInventoryDefaults(inventoryType);
        UgiRfidConfiguration config = new UgiRfidConfiguration();
        // The mask length is read first because it sizes the mask. The byte count rounds up: 12
        // bits need (12 + 7) / 8 = 2 bytes, 16 bits need 2, and 0 bits leave the mask null.
        config.selectMaskBitLength = (int)defaultValues[30];
        config.selectMask = null;
        if (config.selectMaskBitLength > 0) {
            config.selectMask = new byte[(config.selectMaskBitLength + 7) / 8];
            for (int i = 0; i < (config.selectMaskBitLength + 7) / 8; ++i) {
                // Each mask byte is truncated from a double to a byte.
                config.selectMask[i] = (byte)defaultValues[47 + i];
            }
        }
        config.initialPowerLevel = defaultValues[0];
        config.minPowerLevel = defaultValues[1];
        config.maxPowerLevel = defaultValues[2];
        config.initialQValue = (int)defaultValues[3];
        config.minQValue = (int)defaultValues[4];
        config.maxQValue = (int)defaultValues[5];
        config.session = (int)defaultValues[6];
        config.roundsWithNoFindsToToggleAB = (int)defaultValues[7];
        config.sensitivity = (int)defaultValues[8];
        config.powerLevelWrite = defaultValues[9];
        config.sensitivityWrite = (int)defaultValues[10];
        config.setListenBeforeTalk = defaultValues[11] != 0;
        config.listenBeforeTalk = defaultValues[12] != 0;
        config.maxRoundsPerSecond = (int)defaultValues[13];
        config.minTidBytes = (int)defaultValues[14];
        config.maxTidBytes = (int)defaultValues[15];
        config.minUserBytes = (int)defaultValues[16];
        config.maxUserBytes = (int)defaultValues[17];
        config.minReservedBytes = (int)defaultValues[18];
        config.maxReservedBytes = (int)defaultValues[19];
        config.continual = defaultValues[20] != 0;
        config.reportRssi = defaultValues[21] != 0;
        config.detailedPerReadData = defaultValues[22] != 0;
        config.reportSubsequentFinds = defaultValues[23] != 0;
        config.forceTari25 = defaultValues[24] != 0;
        config.delayAfterSelect = defaultValues[25] != 0;
        // Stored integer codes become enum constants through fromInt.
        config.soundType = UgiRfidConfiguration.SoundTypes.fromInt((int)defaultValues[26]);
        config.volume = defaultValues[27];
        config.historyIntervalMSec = (int)defaultValues[28];
        config.historyDepth = (int)defaultValues[29];

        config.selectOffset = (int)defaultValues[31];
        // Memory bank slots become constants by their position in MemoryBank.values(), so
        // reordering that enum changes which bank each value selects.
        config.selectBank = MemoryBank.values()[(int)defaultValues[32]];
        config.detailedPerReadNumReads = (int)defaultValues[33];
        config.detailedPerReadMemoryBank1 = MemoryBank.values()[(int)defaultValues[34]];
        config.detailedPerReadWordOffset1 = (int)defaultValues[35];
        config.detailedPerReadMemoryBank2 = MemoryBank.values()[(int)defaultValues[36]];
        config.detailedPerReadWordOffset2 = (int)defaultValues[37];

        config.singleFindMode = defaultValues[38] != 0;
        config.singleFindContinueInventory = defaultValues[39] != 0;
        config.singleFindRampPowerMode = UgiRfidConfiguration.SingleFindRampPowerModes.fromInt((int)defaultValues[40]);

        config.hf = defaultValues[41] != 0;
        config.hfInventoryISO15693 = defaultValues[42] != 0;
        config.hfInventoryISO14443A = defaultValues[43] != 0;
        config.hfInventoryTopaz = defaultValues[44] != 0;
        config.hfInventoryFelica = defaultValues[45] != 0;
        config.hfIso15693use16slots = defaultValues[46] != 0;

        return config;
    }

    /**
     * Flattens a configuration into the double array that the native inventory functions take:
     * fixed fields in slots 0 to 46, a select flag in slot 47 and the mask bytes from slot 48.
     * Booleans become 1 or 0, and enums become their internal codes.
     */
    private static double[] rfidConfigurationToArray(UgiRfidConfiguration config) {
        int selectMaskBitLength = 0;
        // Selection is on whenever a mask array is present, even an empty one.
        boolean doSelect = config.selectMask != null;
        if (doSelect) {
            // A positive bit length is used as given; zero or less takes every bit of the array,
            // so a 4-byte mask becomes 32 bits.
            selectMaskBitLength = config.selectMaskBitLength > 0 ? config.selectMaskBitLength : config.selectMask.length * 8;
            // At most 96 bits (12 bytes) are sent. For example, a 16-byte mask with no bit length
            // gives 128 bits, is logged, cut to 96, and only its first 12 bytes are copied.
            if (selectMaskBitLength > 96) {
                Ugi.log("WARNING: Truncating select mask from " + selectMaskBitLength + " to " + 96);
                selectMaskBitLength = 96;
            }
        }

        // A 96-bit mask gives 48 + 12 = 60 slots; with no mask the array has exactly 48.
        double[] d = new double[48 + (selectMaskBitLength + 7) / 8];
        d[47] = doSelect ? 1 : 0;
        // Bytes are copied as signed values, so a byte 0xFF is stored as -1.
        if (config.selectMask != null) {
            for (int i = 0; i < (selectMaskBitLength + 7) / 8; ++i) {
                d[48 + i] = config.selectMask[i];
            }
        }
        d[0] = config.initialPowerLevel;
        d[1] = config.minPowerLevel;
        d[2] = config.maxPowerLevel;
        d[3] = config.initialQValue;
        d[4] = config.minQValue;
        d[5] = config.maxQValue;
        d[6] = config.session;
        d[7] = config.roundsWithNoFindsToToggleAB;
        d[8] = config.sensitivity;
        d[9] = config.powerLevelWrite;
        d[10] = config.sensitivityWrite;
        d[11] = config.setListenBeforeTalk ? 1 : 0;
        d[12] = config.listenBeforeTalk ? 1 : 0;
        d[13] = config.maxRoundsPerSecond;
        d[14] = config.minTidBytes;
        d[15] = config.maxTidBytes;
        d[16] = config.minUserBytes;
        d[17] = config.maxUserBytes;
        d[18] = config.minReservedBytes;
        d[19] = config.maxReservedBytes;
        d[20] = config.continual ? 1 : 0;
        d[21] = config.reportRssi ? 1 : 0;
        d[22] = config.detailedPerReadData ? 1 : 0;
        d[23] = config.reportSubsequentFinds ? 1 : 0;
        d[24] = config.forceTari25 ? 1 : 0;
        d[25] = config.delayAfterSelect ? 1 : 0;
        // soundType must not be null, and neither may the memory banks and the ramp mode below,
        // since all of them are dereferenced.
        d[26] = config.soundType.value;
        d[27] = config.volume;
        d[28] = config.historyIntervalMSec;
        d[29] = config.historyDepth;
        // The value written is the possibly truncated length computed above, not
        // config.selectMaskBitLength.
        d[30] = selectMaskBitLength;
        d[31] = config.selectOffset;
        d[32] = config.selectBank.getInternalCode();
        d[33] = config.detailedPerReadNumReads;
        d[34] = config.detailedPerReadMemoryBank1.getInternalCode();
        d[35] = config.detailedPerReadWordOffset1;
        d[36] = config.detailedPerReadMemoryBank2.getInternalCode();
        d[37] = config.detailedPerReadWordOffset2;
        d[38] = config.singleFindMode ? 1 : 0;
        d[39] = config.singleFindContinueInventory ? 1 : 0;
        d[40] = config.singleFindRampPowerMode.getInternalCode();

        d[41] = config.hf ? 1 : 0;
        d[42] = config.hfInventoryISO15693 ? 1 : 0;
        d[43] = config.hfInventoryISO14443A ? 1 : 0;
        d[44] = config.hfInventoryTopaz ? 1 : 0;
        d[45] = config.hfInventoryFelica ? 1 : 0;
        d[46] = config.hfIso15693use16slots ? 1 : 0;

        return d;
    }

    
    private static native double[] RfidConfigurationGetInventoryLimits();

    enum RfidLimitsFields {
        MIN_POWER,
        MAX_POWER,
        MIN_Q,
        MAX_Q,
        MAX_ROUNDS_WITH_NO_FINDS_TO_TOGGLE_AB,
        MAX_MEMORY_BANK_BYTES
    }

    /**
     * Returns the native limits array unchanged; nothing is decoded here.
     */
    static double[] rfidConfigurationGetLimits() {
        return RfidConfigurationGetInventoryLimits();
    }

    // command
    static native String CommandGetCountryCode();
    static native String CommandGetHardwareModel();
    /**
     * Receives the abort flag as it stands when the volume wait in beforeAutoConfigAfterConnect2
     * completes.
     */
    static native void BeforeAutoConfigAfterConnectCallback(boolean abort);

    /**
     * Clears the abort flag, shows the configured user message if no connection has been recorded
     * yet, and then waits for the volume before answering the native layer. Any headset plug event
     * after the flag is cleared turns that answer into an abort.
     */
    static void beforeAutoConfigAfterConnect() {
        abortBeforeAutoConfigAfterConnect = false;
        final DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoAfterLoaded();
        // All three must hold: no earlier connection recorded, device info loaded and a message
        // configured. Otherwise it continues straight away.
        if (!DeviceInfo.getConnectedOnce() && deviceInfo != null && deviceInfo.configuration.getUserMessage() != null) {
            // show the configured user message before the first connection
            ugi.getConfigurationDelegate().showUserMessageBeforeFirstConnect(deviceInfo.configuration.getUserMessage(), new Runnable() {
                @Override
                public void run() {
                    beforeAutoConfigAfterConnect2();
                }
            });
        }
        else {
            beforeAutoConfigAfterConnect2();
        }
    }

    /**
     * Always passes through the volume wait. The abort flag is read when the wait ends, not when
     * this is called.
     */
    static void beforeAutoConfigAfterConnect2() {
        waitForVolumeSetSuccessfully(new Runnable() {
            @Override
            public void run() {
                BeforeAutoConfigAfterConnectCallback(abortBeforeAutoConfigAfterConnect);
            }
        });
    }

    static native void CommandSetDebug(boolean debug);
    static native void CommandSetProvisioningMode(boolean enable);
    static native int CommandGetProvisioningStatus();
    static native boolean CommandGetFlashIsUnlocked();
    static native boolean CommandProvisionRegister(long id, long key);
    static native boolean CommandProvisionSetStatus(int status);
    static native boolean CommandProvisionSetHasBarcodeReader(boolean hasBarcodeReader);
    static native boolean CommandGetEnforceRegionSetting();
    static native void CommandSetEnforceRegionSetting(boolean enforce);
    static native boolean CommandUserCanSetRegion();
    static native boolean CommandUserMustSetRegion(boolean operational);
    static native boolean CommandReaderNeedsAuthentication();
    static native boolean CommandReaderHasPassword();
    static native int CommandSetPassword(String password);
    static native int CommandAuthenticate(String password);
    static native int CommandReset();

    /**
     * Pairs the two completions of one open-connection request. It is handed to the native layer
     * as callbackObject and cast back in both callbacks.
     */
    private static class OpenConnectionInfo {
        OpenConnectionConfigurationProgressCompletion progressCompletion;
        OpenConnectionConfigurationCompletion configurationCompletion;
    }

    /**
     * Slots 0 to 7 hold fixed parameters, slot 8 holds the filter length, and the filter values
     * follow from slot 9. For example, a[8] = 3 reads a[9], a[10] and a[11], while a[8] = 0 leaves
     * the filter null.
     */
    private static AudioConnectionParams audioConnectionParamsFromArray(double[] a) {
        AudioConnectionParams params = new AudioConnectionParams();
        params.setSamplesPerBit((int)a[0]);
        params.setSampleRate((int)a[1]);
        params.setSendNonSymmetric(a[2] != 0);
        params.setDefeatMicFilteringThreshhold(a[3]);
        params.debugSetNumInputBuffers((int)a[4]);
        params.debugSetInputBufferSize((int)a[5]);
        params.debugSetNumOutputBuffers((int)a[6]);
        params.debugSetOutputBufferSize((int)a[7]);

        if (a[8] == 0) {
            params.setSampleFilter(null);
        } else {
            int[] f = new int[(int)a[8]];
            for (int i = 0; i < f.length; ++i) {
                f[i] = (int)a[9 + i];
            }
            params.setSampleFilter(f);
        }
        return params;
    }

    /**
     * The parameters are decoded on the calling thread, and the progress completion runs on the
     * main thread. Nothing is posted when no progress completion was given.
     */
    static void openConnectionProgressCallback(boolean _isPluggedIn, double[] a, int _configNum, int _progressForConfig, int _totalForConfig, Object callbackObject) {
        final boolean isPluggedIn = _isPluggedIn;
        final AudioConnectionParams params = audioConnectionParamsFromArray(a);
        final int configNum = _configNum;
        final int progressForConfig = _progressForConfig;
        final int totalForConfig = _totalForConfig;
        final OpenConnectionInfo info = (OpenConnectionInfo)callbackObject;

        if (info.progressCompletion != null) {
            Util.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    info.progressCompletion.exec(isPluggedIn, params, configNum, progressForConfig, totalForConfig);
                }
            });
        }
    }
    
    /**
     * Same pattern for the final result: it is decoded on the calling thread and delivered on the
     * main thread only when a configuration completion exists.
     */
    static void openConnectionCallback(boolean _success, double[] a, int _elapsedSeconds, Object callbackObject) {
        final boolean success = _success;
        final AudioConnectionParams params = audioConnectionParamsFromArray(a);
        final OpenConnectionInfo info = (OpenConnectionInfo)callbackObject;
        final int elapsedSeconds = _elapsedSeconds;
        if (info.configurationCompletion != null) {
            Util.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    info.configurationCompletion.exec(success, params, elapsedSeconds);
                }
            });
        }
    }
    
    static native void CommandOpenConnection(boolean requestIfAttached, int samplesPerBit, int sampleRate, int[] sampleFilter, int sampleFilterLength, boolean sendNonSymmetric, double defeatMicFilteringThreshhold, int numInputBuffers, int inputBufferSize, int numOutputBuffers, int outputBufferSize, Object callbackObject);

    /**
     * Turns optional parameters into the native argument list. With null params every numeric
     * argument is 0 and sendNonSymmetric is false.
     */
    static void CallCommandOpenConnection(boolean requestIfAttached, AudioConnectionParams params, OpenConnectionConfigurationProgressCompletion progressCompletion, OpenConnectionConfigurationCompletion configurationCompletion) {
        OpenConnectionInfo info = null;
        // The holder exists only when a configuration completion is given. Otherwise null goes to
        // the native layer, and a progress completion passed alone is not kept.
        if (configurationCompletion != null) {
            info = new OpenConnectionInfo();
            info.progressCompletion = progressCompletion;
            info.configurationCompletion = configurationCompletion;
        }

        // The filter length is taken from the array, so a null filter gives length 0.
        int[] sampleFilter = params != null ? params.getSampleFilter() : null;
        CommandOpenConnection(
                requestIfAttached,
                params != null ? params.getSamplesPerBit() : 0,
                params != null ? params.getSampleRate() : 0,
                sampleFilter,
                sampleFilter != null ? sampleFilter.length : 0,
                params != null ? params.getSendNonSymmetric() : false,
                params != null ? params.getDefeatMicFilteringThreshhold() : 0.0,
                params != null ? params.getNumInputBuffers() : 0,
                params != null ? params.getInputBufferSize() : 0,
                params != null ? params.getNumOutputBuffers() : 0,
                params != null ? params.getOutputBufferSize() : 0,
                info);
    }

    static native void CommandCloseConnection(boolean requestIfAttached);

    /**
     * Holds both completions of one connection test.
     */
    private static class TestConnectionInfo {
        Ugi.TestConnectionProgressCompletion progressCompletion;
        Ugi.TestConnectionCompletion completion;
    }

    /**
     * Progress is posted to the main thread only when a progress completion exists.
     */
    static void testConnectionProgressCallback(int _state, int _numErrors, int _numRetries, Object callbackObject) {
        final int state = _state;
        final int numErrors = _numErrors;
        final int numRetries = _numRetries;
        final TestConnectionInfo info = (TestConnectionInfo)callbackObject;

        if (info.progressCompletion != null) {
            Util.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    info.progressCompletion.exec(state, numErrors, numRetries);
                }
            });
        }
    }

    static void testConnectionCallback(int _result, int _numErrors, int _numRetries, Object callbackObject) {
        // The native result code indexes TestConnectionResults.TABLE directly, so codes have to
        // stay within that table and follow its order.
        final TestConnectionResults result = TestConnectionResults.TABLE[_result];
        final int numErrors = _numErrors;
        final int numRetries = _numRetries;
        final TestConnectionInfo info = (TestConnectionInfo)callbackObject;

        if (info.completion != null) {
            Util.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    info.completion.exec(result, numErrors, numRetries);
                }
            });
        }
    }

    static native void CommandTestConnection(int samplesPerBit, int sampleRate, int[] sampleFilter, int sampleFilterLength, boolean sendNonSymmetric, double defeatMicFilteringThreshhold, int numInputBuffers, int inputBufferSize, int numOutputBuffers, int outputBufferSize, int numEchos, Object callbackObject);

    /**
     * Unlike CallCommandOpenConnection, params must not be null here, and a holder is always
     * created, even with null completions.
     */
    static void CallCommandTestConnection(AudioConnectionParams params, int numEchos, TestConnectionProgressCompletion progressCompletion, TestConnectionCompletion completion) {
        TestConnectionInfo info = new TestConnectionInfo();
        info.progressCompletion = progressCompletion;
        info.completion = completion;

        CommandTestConnection(
                params.getSamplesPerBit(),
                params.getSampleRate(),
                params.getSampleFilter(),
                params.getSampleFilter() != null ? params.getSampleFilter().length : 0,
                params.getSendNonSymmetric(),
                params.getDefeatMicFilteringThreshhold(),
                params.getNumInputBuffers(),
                params.getInputBufferSize(),
                params.getNumOutputBuffers(),
                params.getOutputBufferSize(),
                numEchos,
                info);
    }
    
    /**
     * Both completions are called without a null check in the two callbacks below, so both have to
     * be supplied.
     */
    private static class EchoTestInfo {
        EchoTestStatusCompletion statusCompletion;
        EchoTestCompletion completion;
    }
    
    /**
     * Each status string is delivered separately on the main thread.
     */
    static void echoTestStatusCallback(String _status, Object callbackObject) {
        final String status = _status;
        final EchoTestInfo info = (EchoTestInfo)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override public void run() {
                info.statusCompletion.exec(status);
            }
        });
    }

    /**
     * becauseCancelled is passed through unchanged on the main thread.
     */
    static void echoTestCallback(boolean _becauseCancelled, Object callbackObject) {
        final boolean becauseCancelled = _becauseCancelled;
        final EchoTestInfo info = (EchoTestInfo)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override public void run() {
                info.completion.exec(becauseCancelled);
            }
        });
    }

    static native void CommandEchoTest(double echoMasterStartProbability, double echoMasterFinishProbability, int maxPacketDataSize, Object callbackObject);

    /**
     * The native echo test runs on a background thread, and its results come back through the two
     * callbacks above.
     */
    static void CallCommandEchoTest(final double echoMasterStartProbability, final double echoMasterFinishProbability, final int maxPacketDataSize, EchoTestStatusCompletion statusCompletion, EchoTestCompletion completion) {
        final EchoTestInfo info = new EchoTestInfo();
        info.statusCompletion = statusCompletion;
        info.completion = completion;
        Util.runInBackground(new Runnable() {
            @Override public void run() {
                CommandEchoTest(echoMasterStartProbability, echoMasterFinishProbability, maxPacketDataSize, info);
            }
        });
    }
    
    static native void CommandEchoTestCancel();

    private static native double[] CommandGetGeigerCounterSound();
    /**
     * Slots 0 to 4 hold frequency, duration, click rate, maximum clicks per second and history
     * depth; all except the click rate are truncated to int.
     */
    static GeigerCounterSound getGeigerCounterSound() {
        double[] arr = CommandGetGeigerCounterSound();
        // A null array gives a null sound.
        if (arr == null) {
            return null;
        }
        GeigerCounterSound sound = new GeigerCounterSound();
        sound.frequency = (int)arr[0];
        sound.durationMsec = (int)arr[1];
        sound.clickRate = arr[2];
        sound.maxClicksPerSecond = (int)arr[3];
        sound.historyDepthMsec = (int)arr[4];
        return sound;
    }

    private static native void CommandSetGeigerCounterSound(int frequency, int durationMsec, double clickRate, int maxClicksPerSecond, int historyDepthMsec);
    /**
     * Sends the same five fields in the same order; sound must not be null.
     */
    static void setGeigerCounterSound(GeigerCounterSound sound) {
        CommandSetGeigerCounterSound(sound.frequency, sound.durationMsec, sound.clickRate, sound.maxClicksPerSecond, sound.historyDepthMsec);
    }

    /**
     * Reads consecutive frequency and duration pairs, dropping an odd trailing value, so 5 ints
     * give 2 tones.
     */
    private static SpeakerTone[] getSoundCommon(int[] arr) {
        SpeakerTone[] tones = new SpeakerTone[arr.length / 2];
        for (int i = 0; i < tones.length; ++i) {
            tones[i] = new SpeakerTone(arr[i * 2], arr[i  * 2 + 1]);
        }
        return tones;
    }

    /**
     * For example, 2 tones give 6 ints, [f0, d0, f1, d1, 0, 0], and an empty array gives [0, 0].
     */
    private static int[] setSoundCommon(SpeakerTone[] tones) {
        // pad by 1 so last one can be 0, 0, which terminates it
        int[] arr = new int[(tones.length + 1) * 2];
        for (int i = 0; i < tones.length; ++i) {
            arr[i * 2] = tones[i].getFrequency();
            arr[i * 2 + 1] = tones[i].getDurationMsec();
        }
        // New Java arrays are already zero-filled; these lines make the 0, 0 terminator explicit.
        arr[tones.length * 2] = 0;
        arr[tones.length * 2 + 1] = 0;

        return arr;
    }

    private static native int[] CommandGetFoundItemSound();
    /**
     * The native tone array must not be null, since getSoundCommon reads its length.
     */
    static SpeakerTone[] getFoundItemSound() {
        return getSoundCommon(CommandGetFoundItemSound());
    }

    private static native void CommandSetFoundItemSound(int[] tones);
    /**
     * Stores the tones followed by the terminating zero pair.
     */
    static void setFoundItemSound(SpeakerTone[] tones) {
        CommandSetFoundItemSound(setSoundCommon(tones));
    }

    private static native int[] CommandGetFoundLastItemSound();
    static SpeakerTone[] getFoundLastItemSound() {
        return getSoundCommon(CommandGetFoundLastItemSound());
    }

    private static native void CommandSetFoundLastItemSound(int[] tones);
    static void setFoundLastItemSound(SpeakerTone[] tones) {
        CommandSetFoundLastItemSound(setSoundCommon(tones));
    }

    /**
     * Flattens a region into 15 fixed ints followed by the frequencies, with the frequency count
     * in slot 14. For example, 4 frequencies give 19 ints, with the list in slots 15 to 18.
     * getRegionData reads the same layout back.
     */
    private static int[] getRegionValues(RegionEntry region) {
        // region.frequencies must not be null, because its length sizes the array.
        int[] d = new int[14 + 1 + region.frequencies.length];
        d[0] = region.region;
        d[1] = region.revisionNumber;
        d[2] = region.frequencyBand;
        d[3] = region.maxTimePerFrequency;
        d[4] = region.minMsPerInventoryRound;
        d[5] = region.listenBeforeTalkDefault ? 1 : 0;
        d[6] = region.listenBeforeTalkAllowOverride ? 1 : 0;
        d[7] = region.listenBeforeTalkMS;
        d[8] = region.listenBeforeTalkThreshhold;
        d[9] = region.maxPower;
        d[10] = region.TARI;
        d[11] = region.TRCal;
        d[12] = region.linkFreq;
        d[13] = region.DRMRxFilter;
        d[14] = region.frequencies.length;
        System.arraycopy(region.frequencies, 0, d, 14 + 1, region.frequencies.length);
        return d;

    }

    static native boolean CommandProvisionSetUserHasSetRegion(boolean userHasSetRegion);

    static native boolean CommandSetRegionByName(String name);
    /**
     * The native set runs on a background thread, and its result then goes through setRegion2
     * exactly as in setRegion.
     */
    static void setRegionByName(final Ugi ugi, final String regionName, final SetRegionCompletion completion) {
        Util.runInBackground(new Runnable() {
            public void run() {
                setRegion2(ugi, CommandSetRegionByName(regionName), completion);
            }
        });
    }

    // after the region is set, tune the antenna and then record that the user has set the region
    static void setRegion2(final Ugi ugi, final boolean setRegionResult, final SetRegionCompletion completion) {
        // Every outcome is reported on the main thread: false if the region was not set, false if
        // tuning failed, and otherwise whether recording that the user set the region succeeded.
        Util.runOnMainThread(new Runnable() {
            public void run() {
                if (!setRegionResult) {
                    completion.exec(false);
                }
                else {
                    ugi.tuneAntenna(new Ugi.TuneAntennaOneFrequencyTunedCompletion() {
                        // Always returns false, so the cancel flag stays off for every frequency.
                        public boolean exec(int frequency, int reflectedPower, int numTuned, int numTotal) {
                            return false;
                        }
                    }, new Ugi.TuneAntennaCompletion() {
                        public void exec(boolean success) {
                            if (!success) {
                                completion.exec(false);
                            }
                            else {
                                // The provisioning write runs in the background, and its result is
                                // passed back to the main thread before completion runs.
                                Util.runInBackground(new Runnable() {
                                    public void run() {
                                        final boolean recorded = CommandProvisionSetUserHasSetRegion(true);
                                        Util.runOnMainThread(new Runnable() {
                                            public void run() {
                                                completion.exec(recorded);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    static native boolean CommandSetRegion(int[] region);

    /**
     * Same flow as setRegionByName, but with a full region entry flattened by getRegionValues.
     */
    static void setRegion(final Ugi ugi, final RegionEntry region, final SetRegionCompletion completion) {
        Util.runInBackground(new Runnable() {
            public void run() {
                setRegion2(ugi, CommandSetRegion(getRegionValues(region)), completion);
            }
        });
    }

    static native boolean ValidateRegionEntry(int[] region, String name);
    /**
     * Validates through the native layer with the same flattened layout plus the name.
     */
    static boolean validateRegionEntry(RegionEntry regionEntry) {
        return ValidateRegionEntry(getRegionValues(regionEntry), regionEntry.name);
    }

    static native int[] RegionGetData(int regionIndex);
    /**
     * For example, d[14] = 3 creates a three-element frequency list copied from d[15] to d[17].
     */
    static RegionEntry getRegionData(int regionIndex) {
        int[] d = RegionGetData(regionIndex);
        RegionEntry region = new RegionEntry();
        region.region = d[0];
        region.revisionNumber = d[1];
        region.frequencyBand = d[2];
        region.maxTimePerFrequency = d[3];
        region.minMsPerInventoryRound = d[4];
        region.listenBeforeTalkDefault = d[5] != 0;
        region.listenBeforeTalkAllowOverride = d[6] != 0;
        region.listenBeforeTalkMS = d[7];
        region.listenBeforeTalkThreshhold = d[8];
        region.maxPower = d[9];
        region.TARI = d[10];
        region.TRCal = d[11];
        region.linkFreq = d[12];
        region.DRMRxFilter = d[13];
        region.frequencies = new int[d[14]];
        System.arraycopy(d, 15, region.frequencies, 0, region.frequencies.length);
        return region;
    }

    static native void CommandContinuousTest(int frequency, boolean modulateData, boolean pulseForEtsiTesting, int milliseconds, double powerLevel, double volume);

    /**
     * Only one completion is kept; a new start replaces the previous one.
     */
    private static Runnable continuousModulationCompletion = null;
    /**
     * Stores the completion and clears the cancel flag before starting, so a stop left over from
     * an earlier run does not end the new one.
     */
    static void startContinuousModulation(final int frequency, final boolean modulateData, final boolean pulseForEtsiTesting, final int milliseconds, final double powerLevel, final double volume, Runnable completion) {
        continuousModulationCompletion = completion;
        continuousTestCancelled = false;
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                CommandContinuousTest(frequency, modulateData, pulseForEtsiTesting, milliseconds, powerLevel, volume);
            }
        });
    }

    /**
     * Read by commandContinuousTestPingCallback; once it is true, every later ping reports it
     * until the next start.
     */
    static boolean continuousTestCancelled = false;

    static void stopContinuousModulation() {
        continuousTestCancelled = true;
    }

    /**
     * Returns true once stopContinuousModulation has run, until the next start clears it.
     */
    static boolean commandContinuousTestPingCallback() {
        return continuousTestCancelled;
    }

    /**
     * success is not passed on. The completion runs once on the main thread and is then cleared,
     * so a second completed callback does nothing.
     */
    static void commandContinuousTestCompletedCallback(boolean success) {
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (continuousModulationCompletion != null) {
                    continuousModulationCompletion.run();
                    continuousModulationCompletion = null;
                }
            }
        });
    }

    static native void InventorySetDebug(boolean debug);
    static native boolean InventoryGetIsRunning();
    static native int InventoryGetNumberOfInventoryCycles(long inventoryRef);
    static native boolean InventoryIsStoppedTemporarily(long inventoryRef);
    private static native long InventoryStart(int[] epcLengths, byte[] epcs, boolean epcLengthsAndEpcsAreIgnoreList, double[] config, boolean listenerRespondsToInventoryFilterLowLevel, boolean listenerRespondsToHistory, boolean useLocalSoundIfPossible, Object callbackObject);
    /**
     * Converts the configuration into its array form. The local-sound flag is forced on whenever
     * Ugi.isPD67() is true.
     */
    static long InventoryStart(int[] epcLengths, byte[] epcs, boolean epcLengthsAndEpcsAreIgnoreList, UgiRfidConfiguration config, boolean listenerRespondsToInventoryFilterLowLevel, boolean listenerRespondsToHistory, UgiInventory inventory) {
        // config must not be null here, unlike in the restart path.
        return InventoryStart(epcLengths, epcs, epcLengthsAndEpcsAreIgnoreList, rfidConfigurationToArray(config), listenerRespondsToInventoryFilterLowLevel, listenerRespondsToHistory, Ugi.isPD67() || config.useLocalSoundIfPossible, inventory);
    }
    static native boolean InventoryStop(long inventoryRef);
    static native void InventoryStopTemporarily(long inventoryRef);
    static native void InventoryRestartAfterTemporarilyStop(long inventoryRef, double[] config);
    /**
     * A null configuration is passed on as a null array rather than converted.
     */
    static void InventoryRestartAfterTemporarilyStop(long inventoryRef, UgiRfidConfiguration config) {
        double[] configValues;
        if (config != null) {
            configValues = rfidConfigurationToArray(config);
        }
        else {
            configValues = null;
        }
        InventoryRestartAfterTemporarilyStop(inventoryRef, configValues);
    }

    private static native void ReleaseStateCallbackCallback(long cb, long inv, long userData);
    /**
     * On the main thread, the native state is released first, and then the inventory clears its
     * data for the reported number of rounds.
     */
    static void releaseStateCallback(final long cb, final long inv, final int numInventoryRounds, final long userData, Object callbackObject) {
        final long _cb = cb;
        final long _inv = inv;
        final int _numInventoryRounds = numInventoryRounds;
        final long _userData = userData;
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                ReleaseStateCallbackCallback(_cb, _inv, _userData);
                _inventory.clearInventoryData(_numInventoryRounds);
            }
        });
    }

    /**
     * Moves the visible tag count to the main thread.
     */
    static void historyCallback(final int numVisibleTags, Object callbackObject) {
        final int numCurrentlyVisibleTags = numVisibleTags;
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                _inventory.inventoryHistoryCallback(numCurrentlyVisibleTags);
            }
        });
    }
    /**
     * All three values reach the inventory together on the main thread.
     */
    static void stateCallback(final boolean inventoryStarting, final int completedResultCode, final boolean temporarilyStopped, Object callbackObject) {
        final boolean starting = inventoryStarting;
        final int completedResult = completedResultCode;
        final boolean stoppedTemporarily = temporarilyStopped;
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                _inventory.inventoryStateCallback(starting, completedResult, stoppedTemporarily);
            }
        });
    }

    /**
     * Runs synchronously on the calling thread, unlike the other inventory callbacks, because its
     * boolean answer has to be returned.
     */
    static boolean filterLowLevelCallback(byte[] epc, Object callbackObject) {
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        return _inventory.inventoryFilterLowLevelCallback(epc);
    }
    
    static void tagChangedCallback(
            boolean firstRead,
            boolean changed,
            int numReads,
            byte[] rawEpc,
            byte[] tid,
            byte[] userMemory,
            byte[] reservedMemory,
            long firstReadTime,
            int totalReads,
            long lastReadTime,
            double lastReadI,
            double lastReadQ,
            boolean isVisible,
            int[] times,
            double[] details,
            int[] hfTagData,
            String hfName,
            String hfShortDescription,
            String hfLongDescription,
            Object callbackObject) {
        final UgiInventory.DetailedPerReadData[] _details;
        // details come as groups of 6 values per read
        if (details != null) {
            // For example, 18 values give 3 reads, and a 20-value array still gives 3, dropping
            // the last 2. Slots 0, 1, 4 and 5 of each group are cast to integer types, while slots
            // 2 and 3 stay doubles.
            _details = new UgiInventory.DetailedPerReadData[details.length / 6];
            for (int i = 0; i < _details.length; ++i) {
                _details[i] = new UgiInventory.DetailedPerReadData((long)details[i * 6], (int)details[i * 6 + 1], details[i * 6 + 2], details[i * 6 + 3], (int)details[i * 6 + 4], (int)details[i * 6 + 5]);
            }
        }
        else {
            _details = null;
        }
        // The details are built on the calling thread; the byte arrays and strings are passed on
        // as received.
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                _inventory.inventoryTagChangedCallback(
                        firstRead,
                        changed,
                        numReads,
                        rawEpc,
                        tid,
                        userMemory,
                        reservedMemory,
                        firstReadTime,
                        totalReads,
                        lastReadTime,
                        lastReadI,
                        lastReadQ,
                        isVisible,
                        times,
                        _details,
                        hfTagData,
                        hfName,
                        hfShortDescription,
                        hfLongDescription);
            }
        });
    }

    static native void InventoryProgramTag(long inventoryRef, byte[] oldEpc, byte[] newEpc, int flags, Object callbackObject);
    /**
     * Passes both EPCs and the result code to the inventory on the main thread.
     */
    static void tagProgrammedCallback(byte[] oldEpc, byte[] newEpc, int result, Object callbackObject) {
        final byte[] _oldEpc = oldEpc;
        final byte[] _newEpc = newEpc;
        final int _result = result;
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                _inventory.inventoryTagProgrammedCallback(_oldEpc, _newEpc, _result);
            }
        });
    }

    static native void InventoryWriteTag(long inventoryRef, byte[] epc, int memoryBankIndex, int offset, byte[] data, byte[] password, int numWords, Object callbackObject);
    /**
     * Passes the EPC and result code to the inventory on the main thread.
     */
    static void tagAccessedCallback(byte[] epc, int result, Object callbackObject) {
        final byte[] _epc = epc;
        final int _result = result;
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                _inventory.inventoryTagAccessedCallback(_epc, _result);
            }
        });
    }

    static native void InventoryLockUnlockTag(long inventoryRef, byte[] epc, int memoryBankIndex, int action, Object userData);
    static native void InventoryKillTag(long inventoryRef, byte[] epc, int password, Object userData);
    static native void InventoryReadTag(long inventoryRef, byte[] epc, int memoryBankIndex, int offset, int numWords, int password, int retries, Object callbackObject);
    /**
     * Delivers the EPC, the data read and the result code on the main thread.
     */
    static void tagReadCallback(byte[] epc, byte[] data, int result, Object callbackObject) {
        final byte[] _epc = epc;
        final byte[] _data = data;
        final int _result = result;
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                _inventory.inventoryTagReadCallback(_epc, _data, _result);
            }
        });
    }

    static native void InventoryCustomCommandTag(long inventoryRef, byte[] epc, int command, byte[] commandData, int length, int expectedResponseBitLength, int password, Object userData);
    /**
     * Delivers the header bit and response with the result on the main thread.
     */
    static void tagCustomCommandCallback(byte[] epc, boolean headerBit, byte[] response, int result, Object callbackObject) {
        final byte[] _epc = epc;
        final boolean _headerBit = headerBit;
        final byte[] _response = response;
        final int _result = result;
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                _inventory.inventoryCustomCommandCallback(_epc, _headerBit, _response, _result);
            }
        });
    }

    /**
     * Its outcome arrives in changePowerCallback.
     */
    private static native void InventoryChangePower(long inventoryRef, double initialPowerLevel, double minPowerLevel, double maxPowerLevel, Object callbackObject);
    /**
     * These three hold the levels of the latest CallInventoryChangePower until changePowerCallback
     * uses them; they are shared by all inventories.
     */
    private static double changePower_initialPowerLevel;
    private static double changePower_minPowerLevel;
    private static double changePower_maxPowerLevel;
    /**
     * Saves the requested levels before the native call so that the callback can build the new
     * configuration from them.
     */
    static void CallInventoryChangePower(long inventoryRef, double initialPowerLevel, double minPowerLevel, double maxPowerLevel, Object callbackObject) {
        changePower_initialPowerLevel = initialPowerLevel;
        changePower_minPowerLevel = minPowerLevel;
        changePower_maxPowerLevel = maxPowerLevel;
        InventoryChangePower(inventoryRef, initialPowerLevel, minPowerLevel, maxPowerLevel, callbackObject);
    }
    static void changePowerCallback(boolean success, Object callbackObject) {
        final boolean _success = success;
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                UgiRfidConfiguration config;
                // On success, the three levels are written into a copy of
                // getRfidConfiguration() before it is passed on; on failure, null is passed.
                if (_success) {
                    config = new UgiRfidConfiguration.Builder(_inventory.getRfidConfiguration()).build();
                    config.initialPowerLevel = changePower_initialPowerLevel;
                    config.minPowerLevel = changePower_minPowerLevel;
                    config.maxPowerLevel = changePower_maxPowerLevel;
                }
                else {
                    config = null;
                }
                // The inventory receives either the updated configuration or null.
                _inventory.inventoryChangePower(config);
            }
        });
    }

    static native void InventoryGetBatteryInfo(long inventoryRef, Object callbackObject);
    /**
     * Here the callbackObject is the completion itself rather than an inventory.
     */
    static void getBatteryInfoCallback(final int[] arr, Object callbackObject) {
        final UgiInventory.GetBatteryInfoCompletion completion = (UgiInventory.GetBatteryInfoCompletion)callbackObject;
        Util.runOnMainThread(new Runnable() {
            public void run() {
                BatteryInfo info = batteryInfoFromNative(arr);
                // This path checks the static Ugi.loggingStatus field directly.
                if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
                    Ugi.log("INVENTORY: get battery: " + (info != null ? (info.percentRemaining + "%") : "failure"));
                }
                completion.exec(info);
            }
        });
    }

    static native String UtilEpcToTagUri(byte[] epc);
    static native String UtilEpcGetManufacturerNameIfUnprogrammed(byte[] epc);
    static native byte[] UtilGetNewNordaLioEpc();
    static native boolean UtilIsNordaLioEpc(byte[] epc);

    // general
    static native int GetRequiredProtocolVersion();
    static native int GetSupportedProtocolVersion();
    static native int GetReaderProtocolVersion();
    static native int GetReaderHardwareType();
    static native String GetReaderInternalHardwareTypeName();
    static native int GetReaderHardwareRevision();
    static native int GetSoftwareVersionMajor();
    static native int GetSoftwareVersionMinor();
    static native int GetSoftwareVersionBuild();
    static native int GetHfVersionMajor();
    static native int GetHfVersionMinor();
    static native int GetHfVersionBuild();
    static native int GetBarcodeVersionMajor();
    static native int GetBarcodeVersionMinor();
    static native int GetBarcodeVersionBuild();
    static native int GetReaderSerialNumber();
    static native long GetReaderInternalId();
    static native String GetRegionName();
    static native int GetRegionIndex();
    static native int GetRegionIndexForName(String regionName);
    static native int GetMaxTonesInSound();
    static native double GetMaxPower();
    static native int GetMaxSensitivity();
    static native int GetNumVolumeLevels();
    static native boolean GetSoftwareIsReader();
    static native boolean GetHasBattery();
    static native boolean GetHasExternalPower();
    static native boolean GetHasHfReader();
    static native boolean GetHasBarcodeReader();
    static native boolean GetUserHasSetRegion();
    static native int GetIncludedHwFlags();
    static native void SetIncludedHwFlags(int hwFlags);
    static native int GetBatteryCapacity();
    static native int GetBatteryCapacitymAh();
    static native int GetDeviceInitializationStatus();
    /**
     * Only status 0 counts as success; every other value gives false.
     */
    static boolean GetDeviceInitializedSuccessfully() {
        return GetDeviceInitializationStatus() == 0;
    }

    /**
     * The 18 counters of DiagnosticData, in its field order.
     */
    private static native double[] GetDiagnosticData(boolean resetSinceLastReport);
    /**
     * Slot 0 stays a double, and the other 17 slots are truncated to int.
     */
    static Ugi.DiagnosticData getDiagnosticData(boolean resetSinceLastReport) {
        double[] a = GetDiagnosticData(resetSinceLastReport);
        Ugi.DiagnosticData d = new Ugi.DiagnosticData();
        d.byteProtocolSkewFactor = a[0];
        d.byteProtocolBytesSent = (int)a[1];
        d.byteProtocolBytesReceived = (int)a[2];
        d.byteProtocolSubsequentReadTimeouts = (int)a[3];
        d.packetProtocolPacketsSent = (int)a[4];
        d.packetProtocolPacketsReceived = (int)a[5];
        d.packetProtocolSendFailures = (int)a[6];
        d.packetProtocolSendRetries = (int)a[7];
        d.packetProtocolSendTimeouts = (int)a[8];
        d.packetProtocolInvalidPackets = (int)a[9];
        d.packetProtocolInternalCrcMismatches = (int)a[10];
        d.packetProtocolCrcMismatches = (int)a[11];
        d.rawInventoryRounds = (int)a[12];
        d.rawTagFinds = (int)a[13];
        d.inventoryUnique = (int)a[14];
        d.inventoryForgotten = (int)a[15];
        d.inventoryForgottenNotAcknowledged = (int)a[16];
        d.inventoryForgottenNotSent = (int)a[17];
        return d;
    }
    static native int[] GetTemperature();

    static native boolean CommandSpeakerTest(int frequency, int durationMsec, double volume);

    private static native int[] GetBatteryInfo();
    /**
     * A null array from the native call yields null.
     */
    static BatteryInfo getBatteryInfo() {
        return batteryInfoFromNative(GetBatteryInfo());
    }
    
    /**
     * Seven flags sit in slots 0 to 6, minutes in slot 7, percent in slot 8 and voltage in slot 9.
     */
    private static BatteryInfo batteryInfoFromNative(int[] arr) {
        if (arr == null) {
            return null;
        }
        BatteryInfo d = new BatteryInfo();
        d.canScan = arr[0] != 0;
        d.externalPowerIsConnected = arr[1] != 0;
        d.isCharging = arr[2] != 0;
        d.temperatureAtOrAboveThreshold = arr[3] != 0;
        d.temperatureWithin5DegreesOfThreshold = arr[4] != 0;
        d.temperatureWithin10DegreesOfThreshold = arr[5] != 0;
        d.temperatureWithin20DegreesOfThreshold = arr[6] != 0;
        d.minutesRemaining = arr[7];
        d.percentRemaining = arr[8];
        // Divided by 1000.0, so 3950 becomes 3.95.
        d.voltage = arr[9] / 1000.0;
        return d;
    }

    private static native void BatteryReportInfoPeriodically();
    private static native void BatteryForceReportInfoNow();
    private static native void BatteryEndReportInfoPeriodically();
    static native void BatterySetDebug(boolean debug);
    static native boolean BatteryGetDebug();
    /**
     * Registered listeners. The first addition starts native periodic reporting, and removing the
     * last one ends it. Duplicates are allowed, and a callback added twice is called twice per
     * report.
     */
    private static ArrayList<ReportConnectionStateAndBatteryInfoPeriodicallyCallback> reportBatteryInfoCallbacks = new ArrayList<ReportConnectionStateAndBatteryInfoPeriodicallyCallback>();
    /**
     * Every registration forces an immediate report, so a new listener does not wait for the next
     * period. The callback itself is returned as the handle for ending.
     */
    static Object reportConnectionStateAndBatteryInfoPeriodically(ReportConnectionStateAndBatteryInfoPeriodicallyCallback callback) {
        reportBatteryInfoCallbacks.add(callback);
        if ((Ugi.getSingleton().getLoggingStatus() & 0x8000) != 0) {
            Ugi.log("BATTERY: reportConnectionStateAndBatteryInfoPeriodically: count = " + reportBatteryInfoCallbacks.size());
        }
        if (reportBatteryInfoCallbacks.size() == 1) {
            BatteryReportInfoPeriodically();
            BatteryForceReportInfoNow();
        }
        else {
            // if there's already a callback, then report the info now
            BatteryForceReportInfoNow();
        }
        return callback;
    }

    /**
     * Removes one occurrence, and periodic reporting ends only when the list becomes empty. A
     * handle that is not in the list leaves it unchanged, but if the list is already empty, native
     * reporting is ended again.
     */
    static void endReportConnectionStateAndBatteryInfoPeriodically(Object objFromReportConnectionStateAndBatteryInfoPeriodically) {
        ReportConnectionStateAndBatteryInfoPeriodicallyCallback callback = (ReportConnectionStateAndBatteryInfoPeriodicallyCallback)objFromReportConnectionStateAndBatteryInfoPeriodically;
        reportBatteryInfoCallbacks.remove(callback);
        if ((Ugi.getSingleton().getLoggingStatus() & 0x8000) != 0) {
            Ugi.log("BATTERY: endReportConnectionStateAndBatteryInfoPeriodically: count = " + reportBatteryInfoCallbacks.size());
        }
        if (reportBatteryInfoCallbacks.size() == 0) {
            BatteryEndReportInfoPeriodically();
        }
    }

    /**
     * The raw states are converted on the calling thread. The log, the charger override and the
     * fan-out to all listeners happen on the main thread.
     */
    static void reportBatteryInfoCallback(
            int _rawConnectionState,
            int _rawOngoingOperation,
            boolean batteryInformationIsValid,
            boolean externalPowerIsConnected,
            boolean isCharging,
            boolean canScan,
            boolean canGetBatteryWhileScanning,
            boolean temperatureAtOrAboveThreshold,
            boolean temperatureWithin5DegreesOfThreshold,
            boolean temperatureWithin10DegreesOfThreshold,
            boolean temperatureWithin20DegreesOfThreshold,
            int averagedBatteryPercentage,
            String statusDescription)
    {
        final ConnectionStates connectionState = connectionStateInternalToExternal(_rawConnectionState);
        final OngoingOperations ongoingOperation = ongoingOperationInternalToExternal(_rawOngoingOperation);
        Util.runOnMainThread(new Runnable() {
            public void run() {
                if ((Ugi.getSingleton().getLoggingStatus() & 0x8000) != 0) {
                    Ugi.log("BATTERY: connState=" + connectionState + ", ongoingOp=" + ongoingOperation + ", batInfoValid=" + batteryInformationIsValid + ", extPowerConn=" + externalPowerIsConnected + ", Charging=" + isCharging + ", canScan=" + canScan + ", canGetBatt=" + canGetBatteryWhileScanning + ", aveBattPerc=" + averagedBatteryPercentage + ", tempAtOrAbove=" + temperatureAtOrAboveThreshold + ", tempWithin5=" + temperatureWithin5DegreesOfThreshold + ", tempWithin10=" + temperatureWithin10DegreesOfThreshold + ", tempWithin20=" + temperatureWithin20DegreesOfThreshold + " >>> " + statusDescription);
                }
                // on PD67 the charger state comes from Android
                boolean externalPowerConn = externalPowerIsConnected;
                boolean isChg = isCharging;
                // When Ugi.isPD67() is true, Android's charger state replaces the reader's values
                // for every listener.
                if (Ugi.isPD67()) {
                    externalPowerConn = Util.androidChargerPluggedIn(Ugi.getSingleton().getContext());
                    isChg = Util.androidIsCharging(Ugi.getSingleton().getContext());
                }
                // Iterates the live list, so a listener must not register or end a registration
                // from inside exec.
                for (ReportConnectionStateAndBatteryInfoPeriodicallyCallback callback : reportBatteryInfoCallbacks) {
                    callback.exec(
                            connectionState,
                            ongoingOperation,
                            batteryInformationIsValid,
                            externalPowerConn,
                            isChg,
                            canScan,
                            canGetBatteryWhileScanning,
                            temperatureAtOrAboveThreshold,
                            temperatureWithin5DegreesOfThreshold,
                            temperatureWithin10DegreesOfThreshold,
                            temperatureWithin20DegreesOfThreshold,
                            averagedBatteryPercentage,
                            statusDescription);
                }
            }
        });
    }

    /**
     * 0, 1 and 2 have their own states; any other value gives OTHER.
     */
    private static OngoingOperations ongoingOperationInternalToExternal(int _rawOngoingOperation) {
        switch (_rawOngoingOperation) {
            case 0: return OngoingOperations.INACTIVE;
            case 1: return OngoingOperations.INVENTORY;
            case 2: return OngoingOperations.FIRMWARE_UPDATE;
            default: return OngoingOperations.OTHER;
        }
    }

    // returns success
    private static native boolean SetBatteryOrTemperature(boolean isBattery, int adjustDegreesOrPercent);
    /**
     * The native adjustment runs in the background, and its success flag comes back on the main
     * thread.
     */
    static void debug_setBatteryOrTemperature(final boolean isBattery, final int adjustDegreesOrPercent, final DebugBattTempCompletion completion) {
        Util.runInBackground(new Runnable() {
            @Override public void run() {
                final boolean success = SetBatteryOrTemperature(isBattery, adjustDegreesOrPercent);
                Util.runOnMainThread(new Runnable() {
                    @Override public void run() {
                        completion.exec(success);
                    }
                });
            }
        });
    }

    /**
     * Two slots: the volume, and 1 when local sound should be used, which is forced on when
     * Ugi.isPD67() is true.
     */
    private static double[] barcodeGetParamArray(UgiBarcodeConfiguration config) {
        double[] arr = new double[2];
        arr[0] = config.volume;
        arr[1] = Ugi.isPD67() || config.useLocalSoundIfPossible ? 1d : 0d;
        return arr;
    }

    private static native double[] BarcodeConfigurationGetDefault();
    /**
     * Reads the same two slots back; any nonzero value in slot 1 means true.
     */
    static UgiBarcodeConfiguration barcodeConfigurationDefault() {
        UgiBarcodeConfiguration config = new UgiBarcodeConfiguration();
        double[] arr = BarcodeConfigurationGetDefault();
        config.volume = arr[0];
        config.useLocalSoundIfPossible = arr[1] != 0d;
        return config;
    }

    private static native void CommandBarcodeScan(double[] configValues);
    static native void CancelBarcodeScan();
    /**
     * Only the latest scan's completion is kept; barcodeCallback runs it once and clears it.
     */
    private static BarcodeScanCompletion barcodeScanCompletion;
    /**
     * The completion is stored before the scan starts in the background, so a result that arrives
     * quickly still finds it.
     */
    static void BarcodeScan(final UgiBarcodeConfiguration config, BarcodeScanCompletion completion) {
        barcodeScanCompletion = completion;
        Util.runInBackground(new Runnable() {
            @Override public void run() {
                CommandBarcodeScan(barcodeGetParamArray(config));
            }
        });
    }
    
    static void barcodeCallback(final byte[] barcode) {
        Util.runOnMainThread(new Runnable() {
            @Override public void run() {
                barcodeScanCompletion.exec(barcode);
                // Cleared after running, so a later callback without a new scan finds no
                // completion.
                barcodeScanCompletion = null;
            }
        });
    }

    // platformspecific
    static native void PlatformSpecificSetDebug(boolean debug);
    static native boolean PlatformSpecificGetDebug();
    static native String GetCompileDateTime();

    // tuning / antenna
    private static native void SetCancelTuning(boolean cancelTuning);

    /**
     * Holds both completions of one tuning run; the callbacks call them without a null check.
     */
    private static class TuneAntennaInfo {
        TuneAntennaOneFrequencyTunedCompletion oneFrequencyTunedCompletion;
        TuneAntennaCompletion completion;
    }

    static void tuneOneFrequencyCallback(int _frequency, int _reflectedPower, int _numTuned, int _numTotal, Object callbackObject) {
        final int frequency = _frequency;
        final int reflectedPower = _reflectedPower;
        final int numTuned = _numTuned;
        final int numTotal = _numTotal;
        final TuneAntennaInfo info = (TuneAntennaInfo)callbackObject;
        
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The per-frequency completion's answer becomes the native cancel flag, so
                // returning true sets it.
                boolean cancel = info.oneFrequencyTunedCompletion.exec(frequency, reflectedPower, numTuned, numTotal);
                SetCancelTuning(cancel);
            }
        });
    }
    
    static void tuneCompletedCallback(boolean _success, Object callbackObject) {
        final boolean success = _success;
        final TuneAntennaInfo info = (TuneAntennaInfo)callbackObject;
        
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                info.completion.exec(success);
            }
        });
    }
    
    private static native void CommandTuneAntenna(Object callbackObject);
    
    /**
     * Native tuning runs on a background thread. Per-frequency progress and the final result
     * arrive through the two callbacks above, on the main thread.
     */
    static void tuneAntenna(TuneAntennaOneFrequencyTunedCompletion oneFrequencyTunedCompletion, TuneAntennaCompletion completion) {
        TuneAntennaInfo info = new TuneAntennaInfo();
        info.oneFrequencyTunedCompletion = oneFrequencyTunedCompletion;
        info.completion = completion;
        
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                CommandTuneAntenna(info);
            }
        });
    }

    static native int[] CommandGetAntennaTuning();
    static native int[] CommandGetDetailedAntennaTuning(boolean useExisting);

    // testing
    static native int[] CommandGetTestFlags();
    static native boolean CommandSetTestFlags(int[] testFlags);

    // firmware update
    static native void FirmwareSetDebug(boolean debug);
    static native boolean FirmwareUpdateIsUpdateInProgress();
    static native Object[] FirmwareCheckCompatibility(String requiredReaderFamily, String readerHardwareTypeList);

    private static native void SetCancelUpdate(boolean cancel);

    /**
     * canCancel is true only before the loader is loaded, and the delegate's answer is sent back
     * as the cancel flag.
     */
    static void fuProgressCallback(int _amountDone, int _amountTotal, boolean _loaderLoaded, Object callbackObject) {
        final int amountDone = _amountDone;
        final int amountTotal = _amountTotal;
        final boolean loaderLoaded = _loaderLoaded;
        final FirmwareUpdateDelegate _delegate = (FirmwareUpdateDelegate)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if ((Ugi.getSingleton().getLoggingStatus() & Ugi.LoggingTypes.STATE) != 0) {
                    Ugi.log("STATE: updateFirmwareUpdateProgress: " + amountDone + " / " + amountTotal + ", canCancel = " + (!loaderLoaded ? "YES" : "NO"));
                }
                boolean cancel = _delegate.firmwareUpdateProgress(amountDone, amountTotal, !loaderLoaded);
                SetCancelUpdate(cancel);
            }
        });
    }

    /**
     * The integer result is converted with FirmwareUpdateReturnValues.fromInt before the delegate
     * sees it, together with the seconds.
     */
    static void fuCompletedCallback(int _result, int _seconds, Object callbackObject) {
        final int result = _result;
        final int seconds = _seconds;
        final FirmwareUpdateDelegate _delegate = (FirmwareUpdateDelegate)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override public void run() {
                _delegate.firmwareUpdateCompleted(FirmwareUpdateReturnValues.fromInt(result), seconds);
            }
        });
    }

    static native int FirmwareUpdate(String fileName, String data, String hfName, String hfData, boolean allowDowngrade, boolean checkBatteryLevel, Object delegate);
    static int firmwareUpdate(String fileName, String data, String hfName, String hfData, boolean allowDowngrade, boolean checkBatteryLevel, FirmwareUpdateDelegate delegate) {
        // Unlike tuning and region setting, this runs on the caller's thread without moving to a
        // background thread. It returns the start code; progress and the result come through the
        // delegate.
        return FirmwareUpdate(fileName, data, hfName, hfData, allowDowngrade, checkBatteryLevel, delegate);
    }

    /**
     * Receives the parameters being tried, the configuration number and the progress within that
     * configuration.
     */
    interface OpenConnectionConfigurationProgressCompletion {
        void exec(boolean isPluggedIn, AudioConnectionParams params, int configNum, int progressForConfig, int totalForConfig);
    }

    /**
     * Receives whether a configuration succeeded, its parameters and the elapsed seconds.
     */
    interface OpenConnectionConfigurationCompletion {
        void exec(boolean success, AudioConnectionParams params, int elapsedSeconds);
    }

}
