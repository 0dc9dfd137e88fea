/*
 * Keeps one process-wide object between the app's activities and the native reader layer reached
 * through Jni. Activity lifecycle calls feed a count of active activities, and that count decides
 * when an open reader connection is paused or resumed. Most reader queries and commands go
 * straight through to Jni, and connection state changes fan out to the configuration delegate and
 * to listeners. A background thread, guarded by a lock and condition, reloads the firmware update
 * list from the server; downloaded update files are checked and decoded before being handed to
 * Jni. With a configuration delegate, the code also drives the region-selection and
 * firmware-update dialogs. createSingleton must run before anything else, each activity must
 * report onCreate, onResume, onPause and onDestroy, and openConnection must come before an
 * inventory is started.
 */
package com.nordalio.api;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The constructor is private, so instances come only from createSingleton, and only one exists
 * until release() clears the static reference.
 */
public class Ugi {
    /**
     * Name of the SharedPreferences file shared by setAudioJackLocation and
     * getAudioJackLocationPreference; both open it in private mode, so the saved jack location
     * lives here.
     */
    static final String PREFERENCES_KEY = "com.nordalio.discovergrok";

	//
	// ----- general init ---
	//

    private static HashMap<Activity, Boolean> handleRotationMap = new HashMap<Activity, Boolean>();
    /**
     * Static per-activity flags, filled together in activityOnCreate, read in activityOnResume and
     * removed in activityOnDestroy so entries do not outlive their activity; both maps are keyed
     * by the Activity instance itself.
     */
    private static HashMap<Activity, Boolean> allowRotationOnTabletMap = new HashMap<Activity, Boolean>();
    /**
     * Tasks queued by waitForFirstActivity while no activity exists; they are drained either by
     * the delayed runnable from activityOnCreate or by currentActivityChanged, whichever comes
     * first.
     */
    private ArrayList<Runnable> waitingForActivityList = new ArrayList<Runnable>();

    // runs the task now if there is a current activity, otherwise once the next activity has been created
    public void waitForFirstActivity(final Runnable completion) {
        // A non-null current activity means the completion runs at once on the caller's thread;
        // otherwise it only runs after some activity has been created or becomes current.
        Activity activity = Jni.getCurrentActivity();
        if (activity != null)
            completion.run();
        else
            waitingForActivityList.add(completion);
    }

    // called from each activity's onCreate method
    public void activityOnCreate(final Activity activity, boolean handleScreenRotation, boolean allowRotationOnTablet) {
        // The flags are stored before anything else so that activityOnResume, which follows
        // onCreate, finds an entry; an activity missing from the map is never passed to
        // Jni.activityOnResume.
        handleRotationMap.put(activity, handleScreenRotation);
        allowRotationOnTabletMap.put(activity, allowRotationOnTablet);
        // Nothing is scheduled when the queue is empty, so an ordinary activity creation costs no
        // delayed task.
        if (waitingForActivityList.size() > 0) {

            // we delay long enough so that the new activity is current
            Util.runOnMainThreadDelayed(100, new Runnable() {
                @Override
                public void run() {
                    // The queue may already have been drained by currentActivityChanged during the
                    // 100 ms wait, in which case this loop runs nothing; any task still queued at
                    // this point runs once and the list is then emptied.
                    for (Runnable completion: waitingForActivityList)
                        completion.run();
                    waitingForActivityList.clear();
                }
            });
        }
    }

    // called from each activity's onDestroy method
    public void activityOnDestroy(Activity activity) {
        // Jni is told about the destroyed activity first, then both flag entries are dropped so
        // the maps do not keep the Activity reachable.
        Jni.activityOnDestroy(activity);
        handleRotationMap.remove(activity);
        allowRotationOnTabletMap.remove(activity);
    }

    // called from each activity's onResume method
    public void activityOnResume(Activity activity) {
        // Counts the activity as active before rotation handling; it is balanced by
        // appOrServiceIsNotActive in activityOnPause, so every resume must be matched by one
        // pause.
        appOrServiceIsActive();
        // A null result means this activity never went through activityOnCreate, and then Jni is
        // not told about the resume at all.
        Boolean b = handleRotationMap.get(activity);
        if (b != null)
            Jni.activityOnResume(activity, b, allowRotationOnTabletMap.get(activity));
    }

    // called from each activity's onPause method
    public void activityOnPause(Activity activity) {
        // The count is lowered before Jni is told about the pause; when it reaches zero, the
        // connection pause follows 100 ms later, not immediately.
        appOrServiceIsNotActive();
        Jni.activityOnPause(activity);
    }

    /**
     * Number of activities or services currently resumed; openConnection and closeConnection read
     * it to decide whether the native open or close command is sent now or left to
     * appDidBecomeActive and appDidBecomeNotActive.
     */
    private int activeActivityCount = 0;
    public void appOrServiceIsActive() {
        // Example: activity A pauses (1 to 0) and schedules a check for 100 ms later; activity B
        // resumes (0 to 1) within that time, appIsActive is still true so appDidBecomeActive is
        // not called again, and the delayed check sees a count of 1 and does nothing.
        activeActivityCount++;
        if (activeActivityCount == 1 && !appIsActive) { // when it goes to 0, becoming inactive is delayed so that going back to 1 within 100 ms is ignored
            appIsActive = true;
            appDidBecomeActive();
        }
    }
    public void appOrServiceIsNotActive() {
        activeActivityCount--;
        // Only the step down to zero schedules a check; going from 2 to 1 leaves the app active.
        if (activeActivityCount == 0) {
            Util.runOnMainThreadDelayed(100, new Runnable() { // ignore transitions in and out of services
                @Override
                public void run() {
                    // Both values are re-read after the delay: the count may have risen again, and
                    // the appIsActive test keeps several queued checks from calling
                    // appDidBecomeNotActive more than once.
                    if (activeActivityCount == 0 && appIsActive) {
                        appIsActive = false;
                        appDidBecomeNotActive();
                    }
                }
            });
        }
    }

    /**
     * Lags behind activeActivityCount on purpose: it turns true as soon as the count first reaches
     * 1, but turns false only after the count has stayed at zero for 100 ms.
     */
    private boolean appIsActive = false;
    /**
     * One hour in milliseconds; appDidBecomeActive compares it with time spent in the background.
     * Example: back after 30 minutes keeps the set of postponed readers, back after 61 minutes
     * clears it so those readers are prompted for updates again.
     */
    private final long DELAY_AFTER_USER_POSTPONES_UPDATE_BEFORE_ASKING_AGAIN = 60 * 60 * 1000; // one hour
    /**
     * Set only if still null, so a second inactivity before reactivation keeps the first time;
     * appDidBecomeActive resets it to null after using it.
     */
    private Date enteredBackgroundDate; // valid only when the application is not active

    /**
     * Assigned by createSingleton and cleared by release; the static log and getString methods
     * read it, and getString needs it non-null.
     */
    private static Ugi singleton;

    /**
     * Return the Ugi singleton, or null if it has not been created.
     * @return The singleton
     */
    public static Ugi getSingleton()
        {
        return singleton;
        }

    /**
     * Log a line to the logging destination if one is set, otherwise to the Android log.
     * @param s The line to log
     */
    public static void log(String s)
        {
        // The time prefix is added only when the singleton exists and timestamps are on; Locale.US
        // keeps the digits ASCII, giving lines such as "14:03:07.250 STATE: openConnection".
        if (singleton != null && singleton.loggingTimestamp)
            s = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + s;
        // The destination is held by Jni; when none is set, the line goes to logcat at info level
        // under TAG.
        LoggingDestination destination = Jni.getLoggingDestination();
        if (destination != null)
            destination.logString(s);
        else
            Log.i(TAG, s);
        }

    /**
     * Log a line followed by the stack trace of the throwable.
     */
    public static void log(String s, Throwable t)
        {
        // The stack trace is appended after a newline, so a custom destination receives the
        // message and trace as a single string.
        log(s + "\n" + Log.getStackTraceString(t));
        }

    static String getString(int resId)
        {
        // Needs the singleton to exist; calling it before createSingleton or after release
        // dereferences null.
        return singleton.context.getString(resId);
        }

    public static boolean isPD67()
        {
        // Delegates to DeviceInfo; nothing in this class sets or caches the value.
        return DeviceInfo.getIsPD67();
        }

    static boolean isTablet()
        {
        // Masks the size bits of the system configuration's screenLayout; because LARGE and XLARGE
        // are the two highest size constants, both count as tablets while SMALL and NORMAL do not.
        return (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

    /**
     * Whether the reader is reached through the audio jack. Read in static initialisers, so set it before the singleton is created.
     */
    public static boolean enableAudioProtocol = true;

    // called by Jni when the current activity changes: tasks waiting for an activity run once there is one
    void currentActivityChanged()
        {
        // Acts only when Jni reports a current activity and something is queued; with no activity
        // the queue is left for a later change or for activityOnCreate.
        if (Jni.getCurrentActivity() != null && waitingForActivityList.size() > 0)
            {
            // The queue is copied and cleared before running, so a completion that calls
            // waitForFirstActivity does not alter the list being iterated, and each queued task
            // runs exactly once.
            ArrayList<Runnable> waiting = new ArrayList<Runnable>(waitingForActivityList);
            waitingForActivityList.clear();
            for (Runnable completion: waiting)
                completion.run();
            }
        }

    //
    // ---- external byte protocol handler (e.g. USB) ---
    //

    /**
     * A handler for a byte link other than the audio jack; the native layer calls it through Jni.
     */
    public interface ByteProtocolHandler
        {
        /**
         * Every method of an installed handler may be called by the native layer via Jni; this
         * class only stores the handler and forwards the two helper callbacks below.
         */
        void init();
        void exit();
        void reset(boolean becauseOfError);
        void open();
        void reopen();
        void close();
        int getProtocolDelayMS();
        String getConnectionDesc();
        void send(byte[] data);
        void abortSend();
        boolean isSending();
        int getMSForBytes(int numBytes);
        long getTimeFinishedSending();
        long getTimeStartedReceiving();
        void setSubsequentReadTimeout(boolean on);
        }

    /**
     * Static and separate from the singleton: it survives release() and can be installed before
     * createSingleton runs.
     */
    static ByteProtocolHandler byteProtocolHandler;

    /**
     * Plain assignment; it does not notify Jni, and passing null simply clears the stored handler.
     */
    public static void setByteProtocolHandler(ByteProtocolHandler handler)
        {
        byteProtocolHandler = handler;
        }

    public static void byteProtocolHandlerHelper_setConnectionState(boolean connected)
        {
        // Lets a handler report that its link went up or down; the call is forwarded unchanged to
        // Jni.
        Jni.ByteProtocolExternalHelperSetConnectionState(connected);
        }

    public static void byteProtocolHandlerHelper_byteReceived(byte b)
        {
        // Lets a handler deliver each received byte, one call per byte, straight to Jni.
        Jni.ByteProtocolExternalHelperByteReceived(b);
        }

    /**
     * Runs once per transition from inactive to active, after appOrServiceIsActive sees the first
     * activity.
     */
    private void appDidBecomeActive() {
        // Reopens only a connection that openConnection started and closeConnection has not ended;
        // resuming is true when the open command had already been sent before the pause, so Jni
        // gets no connection parameters, and false when openConnection ran with no activity
        // active, so a full first open with parameters is made.
        if (inOpenConnection) {
            if ((loggingStatus & LoggingTypes.STATE) != 0)
                log("STATE: Activity active, resuming connection");
            CallJniCallCommandOpenConnection(commandOpenConnectionCalled);
        }

        // Asks for a firmware list reload but only if at least ten minutes have passed since the
        // last load; before automatic checking has started this call does nothing.
        forceFirmwareChannelReload(true);

        if (enteredBackgroundDate != null) {
            // Milliseconds spent in the background, from the first moment of inactivity to now.
            long interval = (new Date()).getTime() - enteredBackgroundDate.getTime();
            if (interval >= DELAY_AFTER_USER_POSTPONES_UPDATE_BEFORE_ASKING_AGAIN) {
                firmwareUpdateReaderIdsCancelled.clear();
            }
            // Cleared so the next inactive period records a fresh start time.
            enteredBackgroundDate = null;
        }
    }

    /**
     * Runs once after the active count has stayed at zero for 100 ms.
     */
    private void appDidBecomeNotActive() {
        // inOpenConnection stays true here, so appDidBecomeActive later knows to reopen; the
        // native close is only sent if the open command was actually issued, and it passes true,
        // unlike closeConnection which passes false.
        if (inOpenConnection) {
            if ((loggingStatus & LoggingTypes.STATE) != 0)
                log("STATE: No activities active, pausing connection");
            if (commandOpenConnectionCalled)
                Jni.CommandCloseConnection(true);
        }

        // Keeps the earliest time the app went inactive if this runs more than once before
        // reactivation.
        if (enteredBackgroundDate == null)
            enteredBackgroundDate = new Date();
    }

	//
	// ---- screen orientation ---
	//

    /**
	 * Change whether the SDK handles screen rotation for the given activity.
	 */
    public void activityUpdateHandleScreenRotation(Activity activity, boolean handleScreenRotation)
        {
        // Updating the map makes the next activityOnResume use the new value too;
        // Boolean.TRUE.equals turns a missing tablet entry into false instead of failing on a
        // null.
        handleRotationMap.put(activity, handleScreenRotation);
        Jni.activityUpdateHandleScreenRotation(activity, handleScreenRotation, Boolean.TRUE.equals(allowRotationOnTabletMap.get(activity)));
        }

    /**
     * Return the current activity, which may be null.
     * @return Return the current activity, which may be null.
     */
    public Activity getCurrentActivity()
        {
        return Jni.getCurrentActivity();
        }

	//
	// ---- audio jack location ---
	//

	/**
	 * Location of the audio jack on the device.
	 */
	public enum AudioJackLocation
	{
		/**
		 * The enum order is not used for storage; getInt and fromInt define the stored numbers
		 * instead.
		 */
		Default,	// no correction
		Top,		// the top of the screen
		Bottom;		// the bottom of the screen

		/**
		 * 1 gives Top and 2 gives Bottom; any other value, including 0, negatives and numbers
		 * saved by unknown code, gives Default.
		 */
		public static AudioJackLocation fromInt(int i)
		{
			if (i == 1)
				return Top;
			else if (i == 2)
				return Bottom;
			return Default;
		}

		/**
		 * Inverse of fromInt: Default 0, Top 1, Bottom 2. These numbers are what is saved in
		 * preferences, so they must stay stable for saved values to read back correctly.
		 */
		public int getInt()
			{
			if (this == Default)
				return 0;
			if (this == Top)
				return 1;
			return 2;
			}

	}

	/**
	 * Set the location of the audio jack on the device and save it in the preferences.
	 * @param audioJackLocation Location of the audio jack on the device
	 */
	public void setAudioJackLocation(AudioJackLocation audioJackLocation)
		{
        // The preference is written first with commit, which writes synchronously, and only then
        // is Jni told about the override.
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(AUDIO_JACK_LOCATION_KEY, audioJackLocation.getInt());
		editor.commit();

        Jni.overrideJackLocation(audioJackLocation);
		}

	/**
	 * Key of the saved jack location inside the PREFERENCES_KEY file.
	 */
	private static final String AUDIO_JACK_LOCATION_KEY = "audioJackLocation";

	/**
	 * Get the saved location of the audio jack. By default, the location is AudioJackLocation.Default.
	 * @return The location of the jack
	 */
	public AudioJackLocation getAudioJackLocationPreference()
		{
		// read this from preferences:
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_KEY, Activity.MODE_PRIVATE);
		// When nothing has been saved, the default is Default's number 0, so fromInt returns
		// Default.
		int i = settings.getInt(AUDIO_JACK_LOCATION_KEY, AudioJackLocation.Default.getInt());
		return AudioJackLocation.fromInt(i);
		}

    //
    // ---- initialization ---
    //
    /**
     * Create the Ugi singleton without a configuration delegate.
     *
     * @param application
     */
    @Deprecated
    public static Ugi create(Application application)
        {
        // Passes a null delegate, so no configuration UI runs, doAutomaticConfiguration stays
        // false and configOnCreate is skipped.
        return createSingleton(application, null);
        }

    /**
     * Create the Ugi singleton using the default configuration UI.
     * @param context
     * @return The singleton
     */
    public static Ugi createSingleton(Context context)
        {
        // Supplies a new UgiDefaultConfigurationUi, so automatic configuration and the
        // configuration flows are on.
        return createSingleton(context, new UgiDefaultConfigurationUi());
        }

    /**
     * Create the Ugi singleton using the given configuration delegate, which may be null.
     * @param context
     * @param configurationDelegate
     * @return The singleton
     */
    public static Ugi createSingleton(Context context, UgiConfigurationDelegate configurationDelegate)
        {
        // A second call throws until release() sets the static reference back to null.
        if (singleton != null)
            throw new IllegalStateException("Only one Ugi object may be created");
        // The reference is assigned before usb.afterCreateSingleton and configOnCreate run, so
        // anything they reach through getSingleton already sees the new object.
        singleton = new Ugi(context, configurationDelegate);
        singleton.usb.afterCreateSingleton();
        // The configuration flow (auto-rotate check, then automatic firmware checking) starts only
        // when a delegate was given.
        if (singleton.configurationDelegate != null)
            singleton.configOnCreate();
        return singleton;
        }

    /**
     * Release associated resources.
     */
    public void release()
        {
        // Shuts down the byte protocol and Jni, then resets firstInitDone so the next constructor
        // repeats the one-time Util, Jni and DeviceInfo setup; the static activity maps and
        // byteProtocolHandler are left as they are.
        Jni.ByteProtocolExit();
        Jni.exit();
        firstInitDone = false;
        singleton = null;
        }

	//
	// ---- variables --
	//
    static boolean firstInitDone = false;
    /**
     * Folder for downloaded update files; loadUpdateInternal writes into it, and getUpdateFile and
     * removeUpdatesInUgiDirectory scan it for names ending in ".ugif".
     */
    private final File directory;
    private final UgiConfigurationDelegate configurationDelegate;
    /**
     * True from construction with a delegate and after forceAudioReconfiguration; cleared once
     * device info is known or an auto-configuration run completes. It decides whether the open
     * command gets auto-configuration callbacks.
     */
    private boolean doAutomaticConfiguration;
    private Context context;
    /**
     * True from openConnection's device-info completion until closeConnection; pausing the app
     * leaves it set so the connection can be resumed.
     */
    private boolean inOpenConnection;
    /**
     * Also passed as the resuming flag when the app becomes active again.
     */
    private boolean commandOpenConnectionCalled; // whether CommandOpenConnection has been called for the current open connection
    private UgiUsb usb;

    public UgiConfigurationDelegate getConfigurationDelegate()
        {
        return configurationDelegate;
        }

    public boolean getDoAutomaticConfiguration()
        {
        return doAutomaticConfiguration;
        }

    /**
     * Setting this to true before openConnection makes the next open run auto-configuration,
     * unless openConnection finds device info and clears it.
     */
    public void setDoAutomaticConfiguration(boolean doAutomaticConfiguration)
        {
        this.doAutomaticConfiguration = doAutomaticConfiguration;
        }

    Context getContext()
        {
        return context;
        }

    private Ugi(Context context, UgiConfigurationDelegate configurationDelegate)
        {
        // Stored before the one-time init because setAudioJackLocation and
        // getAudioJackLocationPreference below read this.context.
        this.context = context;

        // Process-wide setup runs only when the static flag is false, that is on the first
        // construction and again after release().
        if (!firstInitDone)
            {
            Util.init();
            Jni.init(this);
            DeviceInfo.init(this, configurationDelegate != null);

            // Reads the saved jack location and pushes it to Jni; setAudioJackLocation also writes
            // the same value back to preferences.
            setAudioJackLocation(getAudioJackLocationPreference());

            firstInitDone = true;
            }

        this.configurationDelegate = configurationDelegate;
        // The delegate gets a back reference, and automatic configuration is switched on only when
        // one exists.
        if (configurationDelegate != null)
            {
            doAutomaticConfiguration = true;
            configurationDelegate.setUgi(this);
            }

        // Logging starts at STATE only; the field is set directly, so none of the Jni debug
        // switches that setLoggingStatus sets are called here.
        loggingStatus = LoggingTypes.STATE;

        // Uses the application context's files directory; the result of mkdir is not checked, and
        // a later listFiles on a missing directory returns null, which the scanners handle.
        directory = new File(context.getApplicationContext().getFilesDir(), "_NordaLioSDK");
        if (!directory.exists())
            directory.mkdir();

        usb = new UgiUsb();
        // The byte protocol is initialised last, after the usb object exists.
        Jni.CallByteProtocolInit();
        }

    public static interface GetJackOnTopCompletion
        {
        /**
         * Invoked when the jack position is known.
         @param deviceRecognized Whether device information is available
         @param jackOnTop Valid if deviceRecognized is set. Whether the audio jack is on top.
         */
        void exec(boolean deviceRecognized, boolean jackOnTop);
        }

    /**
     * When DeviceInfo has no information, the completion gets deviceRecognized false and jackOnTop
     * false, so callers must check the first flag before trusting the second.
     */
    public void getJackOnTop(final GetJackOnTopCompletion completion)
        {
        DeviceInfo.getDeviceInfo(new DeviceInfo.GetDeviceInfoCompletion() {
            @Override
            public void exec(DeviceInfo deviceInfo, boolean waitedForServer) {
                if (deviceInfo != null)
                    completion.exec(true, deviceInfo.configuration.isJackOnTop());
                else
                    completion.exec(false, false);
                }
            });
        }

    /**
     * Open the connection to the reader. Call closeConnection when finished.
     */
    public void openConnection()
        {
        // Only the audio link with a delegate present is gated on the microphone permission;
        // without a delegate the open continues whether or not the permission is granted.
        if (enableAudioProtocol && configurationDelegate != null && context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
            // The delegate gets a runnable that re-enters openConnection, which checks the
            // permission again, so the open proceeds only once it has been granted.
            configurationDelegate.permissionNeeded(new Runnable() { // the audio link needs the microphone
                public void run() { openConnection(); }
                });
            return;
            }
        // Everything after the device lookup happens in this completion, so inOpenConnection
        // becomes true only when DeviceInfo reports back.
        DeviceInfo.GetDeviceInfoCompletion completion = new DeviceInfo.GetDeviceInfoCompletion() {
            @Override
            public void exec(DeviceInfo deviceInfo, boolean waitedForServer) {
                // Closes the background action that configBeforeGetDeviceInfo opened when the
                // lookup had to wait for the server.
                if (waitedForServer && configurationDelegate != null)
                    configAfterGetDeviceInfo();
                if (deviceInfo != null)
                    doAutomaticConfiguration = false; // device info is known, no automatic configuration needed
                inOpenConnection = true;
                if ((loggingStatus & LoggingTypes.STATE) != 0)
                    log("STATE: openConnection");
                // Reset first, so that if no activity is active now, appDidBecomeActive later
                // performs a full first open (resuming false) rather than a resume.
                commandOpenConnectionCalled = false; // if no activity is active, this happens when one becomes active
                if (activeActivityCount > 0)
                    CallJniCallCommandOpenConnection(false);
                }
            };

        // The returned flag says whether the lookup waits for the server; only then is a
        // background action shown, and the completion ends it with configAfterGetDeviceInfo.
        boolean waitedForServer = DeviceInfo.getDeviceInfo(completion);
        if (waitedForServer && configurationDelegate != null)
            configBeforeGetDeviceInfo();
        }

    // resuming: whether the connection is being resumed because an activity became active
    private void CallJniCallCommandOpenConnection(boolean resuming) {
        // Resuming sends null parameters; a fresh open takes them from the loaded device
        // configuration, or from a default AudioConnectionParams when no device info is loaded.
        AudioConnectionParams acp;
        if (resuming)
            acp = null; // no connection params are passed when resuming
        else {
            DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoAfterLoaded();
            if (deviceInfo != null)
                acp = deviceInfo.configuration.getAudioConnectionParams();
            else
                acp = new AudioConnectionParams();
            }

        // Both callbacks are built only when automatic configuration is on at the moment of the
        // call; otherwise Jni receives null for both.
        Jni.CallCommandOpenConnection(resuming, acp, doAutomaticConfiguration ? new Jni.OpenConnectionConfigurationProgressCompletion() {
            @Override
            public void exec(boolean isPluggedIn, AudioConnectionParams acp, int configurationIndex, int progress, int total) {
                // Progress is logged with the sample rate and samples per bit being tried; when
                // nothing is plugged in, a short disconnected line is logged instead.
                if ((loggingStatus & LoggingTypes.STATE) != 0) {
                    if (isPluggedIn)
                        log("STATE: auto config progress: #" + configurationIndex + " " + progress + "/" + total + ": " + acp.getSampleRate() + " samples/second, " + acp.getSamplesPerBit() + " samples/bit");
                    else
                        log("STATE: auto config progress: disconnected");
                    }

                if (configurationDelegate != null)
                    configurationDelegate.autoConfigurationProgress(isPluggedIn, acp, configurationIndex, progress, total);
                }
            } : null, doAutomaticConfiguration ? new Jni.OpenConnectionConfigurationCompletion() { // completedCompletion
            @Override
            public void exec(boolean success, AudioConnectionParams acp, int seconds) {
                if ((loggingStatus & LoggingTypes.STATE) != 0) {
                    if (success)
                        log("STATE: auto config completed successfully (" + seconds + " seconds): " + acp.getSampleRate() + " samples/second, " + acp.getSamplesPerBit() + " samples/bit");
                    else
                        log("STATE: auto config failed (" + seconds + " seconds)");
                }

                // Cleared before the result is saved through DeviceInfo, so a later reopen does
                // not start auto-configuration again, whether this run succeeded or failed.
                doAutomaticConfiguration = false;
                DeviceInfo.setAudioConfigurationFromAutoConfig(Ugi.this, success, acp, seconds);

                if (configurationDelegate != null)
                    configurationDelegate.autoConfigurationCompleted(success, acp, seconds);
                }
            } : null);
        // Set after the Jni call; appDidBecomeNotActive needs it to decide whether a native close
        // is required, and appDidBecomeActive passes it as the resuming flag.
        commandOpenConnectionCalled = true;
        }

    /**
     * Close the connection to the reader.
     */
    public void closeConnection()
        {
        // Any running inventory is stopped before the connection goes away.
        if (activeInventory != null)
            activeInventory.stopInventory();
        // With no active activity, the native connection was already closed by
        // appDidBecomeNotActive, so no second close is sent.
        if (activeActivityCount > 0)
            Jni.CommandCloseConnection(false);
        if ((loggingStatus & LoggingTypes.STATE) != 0)
            log("STATE: closeConnection called");
        // Clearing this stops appDidBecomeActive from reopening; commandOpenConnectionCalled is
        // left alone and is reset by the next openConnection.
        inOpenConnection = false;
        }

    /**
     * Return whether openConnection has been called without a matching closeConnection (even if the device is not plugged in).
     * @return Whether a connection is open
     */
    public boolean isInOpenConnection()
        {
        return inOpenConnection;
        }

    //
    // ---- connection ---
    //

    /**
     * Indicate whether or not there is something in the audio jack. Note that something could be in the jack but not a reader.
     * @return Whether or not there is something in the audio jack
     */
    public boolean isAnythingPluggedIntoAudioJack()
        {
        // Reports a headset-style plug only, as the note above says; it is not a reader check.
        return Jni.isHeadsetPluggedIn();
        }

    /**
     * Connection state values, returned by getConnectionState.
     */
    public enum ConnectionStates {
        /**
         * not connected
         */
        NOT_CONNECTED,
        /**
         * handshaking or connecting to the reader
         */
        CONNECTING,
        /**
         * the reader's firmware is not compatible with this SDK
         */
        INCOMPATIBLE_READER,
        /**
         * connected to a reader
         */
        CONNECTED
    }

    /**
     * Changed only inside sendConnectionStateChanged, so listeners and getConnectionState always
     * see the same sequence of values.
     */
    private ConnectionStates connectionState = ConnectionStates.NOT_CONNECTED;

    /**
     * Get the connection state of the reader.
     * @return Current connection state
     */
    public ConnectionStates getConnectionState()
        {
        return connectionState;
        }

    /**
     * Add a listener for changes in the connection state.
     * @param csl
     */
    public ConnectionStateListener addConnectionStateListener(ConnectionStateListener csl)
        {
        // No duplicate check: adding the same listener twice means it is called twice per change;
        // the argument is returned so callers can keep it for removal.
        connectionStateListeners.add(csl);
        return csl;
        }

    /**
     * Remove a listener added with addConnectionStateListener.
     * @param csl
     */
    public void removeConnectionStateListener(ConnectionStateListener csl)
        {
        // ArrayList.remove(Object) removes only the first matching entry.
        connectionStateListeners.remove(csl);
        }

    /**
     * A Connection state listener interface
     */
    public interface ConnectionStateListener
        {
        /**
         * Connection state changed
         * @param connectionState The current connection state
         */
        public void connectionStateChanged(ConnectionStates connectionState);
        }

    /**
     * raw states returned by the JNI layer
     */
    private static final int RAW_CONNECTION_STATE_NOT_CONNECTED = 0;
    /**
     * Raw codes from Jni; jniConnectionStateChanged maps 1 and 2 both to CONNECTING, and treats
     * any code other than 0 to 3 as CONNECTED.
     */
    private static final int RAW_CONNECTION_STATE_HANDSHAKING = 1;
    private static final int RAW_CONNECTION_STATE_CONNECTING = 2;
    private static final int RAW_CONNECTION_STATE_INCOMPATIBLE_READER = 3;

    private ArrayList<ConnectionStateListener> connectionStateListeners = new ArrayList<ConnectionStateListener>();

    /**
     * Repeating the current state does nothing, so logging, firmware checks and listeners run once
     * per real change.
     */
    private void sendConnectionStateChanged(ConnectionStates newConnectionState) {
        if (connectionState != newConnectionState) {
            connectionState = newConnectionState;

            if ((loggingStatus & Ugi.LoggingTypes.STATE) != 0) {
                String readerDescription = "";
                // Reader details are added only for CONNECTED and INCOMPATIBLE_READER, the states
                // in which the reader has answered; " - LOADER" is appended when the reader runs
                // the loader rather than reader firmware.
                if (connectionState == ConnectionStates.CONNECTED || connectionState == ConnectionStates.INCOMPATIBLE_READER) {
                    AudioConnectionParams acp = Jni.getByteProtocolConfigurationParams();
                    readerDescription = " at " + acp.getSamplesPerBit() + " samples/bit, " + acp.getSampleRate() + " samples/second, " + (acp.getSendNonSymmetric() ? "non-symmetric, " : "") + getReaderDescription() + (getSoftwareIsReader() ? "" : " - LOADER");
                    }
                log("STATE: Connection state changed: " + connectionState + readerDescription);
                }

            if (newConnectionState == ConnectionStates.CONNECTED) {
                // Compares the connected reader with the one the cached update list belongs to;
                // for a different reader the cache is dropped and a reload is forced at once, for
                // the same reader a reload happens only if ten minutes have passed.
                boolean differentGrokker = Jni.GetReaderInternalId() != automaticCheckInternalId;
                if (differentGrokker) { // the previously loaded update info belongs to a different reader
                    automaticCheckInfos = null;
                    automaticCheckInternalId = 0;
                    }
                forceFirmwareChannelReload(!differentGrokker);
                // The DeviceInfo report is made only for apps that use a configuration delegate.
                if (configurationDelegate != null)
                    DeviceInfo.reportConnectedIfFirstConnection(this);
                }

            // The delegate's handling (aborting firmware dialogs, starting or cancelling region
            // setup) runs before the public listeners are told.
            if (configurationDelegate != null)
                configConnectionStateChanged(connectionState);

            for (ConnectionStateListener listener: connectionStateListeners)
                {
                listener.connectionStateChanged(connectionState);
                }

            // Runs on every change; it does nothing unless the new state is CONNECTED.
            forceFirmwareGrokkerCheck();
            }
        }

    /**
     * Example: raw 2 gives CONNECTING, raw 3 gives INCOMPATIBLE_READER, and raw 7 falls through to
     * CONNECTED.
     */
    void jniConnectionStateChanged(int rawConnectionState)
        {
        if (rawConnectionState == RAW_CONNECTION_STATE_NOT_CONNECTED)
            sendConnectionStateChanged(ConnectionStates.NOT_CONNECTED);
        else if (rawConnectionState == RAW_CONNECTION_STATE_HANDSHAKING)
            sendConnectionStateChanged(ConnectionStates.CONNECTING);
        else if (rawConnectionState == RAW_CONNECTION_STATE_CONNECTING)
            sendConnectionStateChanged(ConnectionStates.CONNECTING);
        else if (rawConnectionState == RAW_CONNECTION_STATE_INCOMPATIBLE_READER)
            sendConnectionStateChanged(ConnectionStates.INCOMPATIBLE_READER);
        else
            sendConnectionStateChanged(ConnectionStates.CONNECTED);
        }

    /**
     * Return whether we are connected, as established by the CONNECTED connection state.
     * @return Whether we are connected
     */
    public boolean isConnected()
        {
        return connectionState == ConnectionStates.CONNECTED;
        }

    //
    // ----- inventory ---
    //
    private UgiInventory activeInventory = null;

    /**
     * Listeners are plain Runnables; the Runnable passed in also serves as the removal token.
     */
    private ArrayList<Runnable> inventoryStateListeners = new ArrayList<Runnable>();

    /**
     * Add a listener that runs whenever an inventory starts, stops, pauses or resumes.
     * @return The object to pass to removeInventoryStateListener
     */
    public Object addInventoryStateListener(Runnable listener)
        {
        inventoryStateListeners.add(listener);
        return listener;
        }

    public void removeInventoryStateListener(Object listener)
        {
        inventoryStateListeners.remove(listener);
        }

    void sendInventoryStateChanged()
        {
        // Iterates over a copy so a listener may remove itself, or add another, while being
        // notified.
        for (Runnable listener: new ArrayList<Runnable>(inventoryStateListeners))
            listener.run();
        }

    /**
     * This will normally be null, except when an inventory is in progress.
     * @return The inventory in progress, or null
     */
    public UgiInventory getActiveInventory() { return activeInventory; }
    /**
     * After this, startInventory may run again; it is the package-level way to end the active
     * inventory.
     */
    void clearActiveInventory() { activeInventory = null; }

    private static final boolean USE_ALL_REGIONS_FOR_TESTING = false;

    /**
     * Start an RFID inventory. A connection must already be open.
     * @param delegate A delegate to receive inventory information
     * @param config The inventory configuration
     * @param epcs The EPCs to find (epcsAreIgnoreList false), or the EPCs to ignore (epcsAreIgnoreList true)
     * @return The inventory in progress, or null if it could not be started
     */
    private UgiInventory startInventory(UgiInventoryDelegate delegate, final UgiRfidConfiguration config, List<UgiEpc> epcs, boolean epcsAreIgnoreList)
        {
        // Only one inventory at a time; a second start throws instead of returning null.
        if (activeInventory != null)
            throw new IllegalStateException("Can't start inventory when one is already active");

        // The field is set before the start call so getActiveInventory returns it while it starts;
        // a failed start resets it to null so the next start is allowed.
        activeInventory = new UgiInventory(this, config, delegate);
        if (!activeInventory.startInventory(epcs, epcsAreIgnoreList))
            activeInventory = null;
        return activeInventory;
        }

    /**
     * Start an RFID inventory that ignores the given EPCs. A connection must already be open.
     * @param delegate A delegate to receive inventory information
     * @param config The inventory configuration
     * @param epcsToIgnore EPCs to ignore
     * @return The inventory in progress, or null if it could not be started
     */
    public UgiInventory startInventoryIgnoringEpcs(UgiInventoryDelegate delegate, final UgiRfidConfiguration config, List<UgiEpc> epcsToIgnore)
        {
        // Routes through the private overload with the list treated as EPCs to skip.
        return startInventory(delegate, config, epcsToIgnore, true);
        }

    /**
     * Start an RFID inventory. A connection must already be open.
     * @param delegate A delegate to receive inventory information
     * @param config The inventory configuration
     * @param epcs If non-null, inventory finds only the listed EPCs
     * @return The inventory in progress, or null if it could not be started
     */
    public UgiInventory startInventory(UgiInventoryDelegate delegate, final UgiRfidConfiguration config, List<UgiEpc> epcs)
        {
        return startInventory(delegate, config, epcs, false);
        }

    /**
     * Start an RFID inventory. A connection must already be open.
     * @param delegate A delegate to receive inventory information
     * @param config The inventory configuration
     * @return The inventory in progress, or null if it could not be started
     */
    public UgiInventory startInventory(UgiInventoryDelegate delegate, final UgiRfidConfiguration config)
        {
        return startInventory(delegate, config, null, false);
        }

    /**
     * Start an RFID inventory for a single EPC. A connection must already be open.
     * @param delegate A delegate to receive inventory information
     * @param config The inventory configuration
     * @param epc The EPC to find
     * @return The inventory in progress, or null if it could not be started
     */
    public UgiInventory startInventory(UgiInventoryDelegate delegate, final UgiRfidConfiguration config, UgiEpc epc)
        {
        // Wraps the single EPC in a one-element list used as a find list.
        List<UgiEpc> epcs = new ArrayList<UgiEpc>(1);
        epcs.add(epc);
        return startInventory(delegate, config, epcs, false);
        }

    public int getRequiredProtocolVersion()
        {
        return Jni.GetRequiredProtocolVersion();
        }

    public int getSupportedProtocolVersion()
        {
        return Jni.GetSupportedProtocolVersion();
        }

    //
    // --- reader info ---
    //

    /**
     * Get the protocol version of the reader.
     * @return The reader's protocol version
     */
    public int getReaderProtocolVersion()
        {
        return Jni.GetReaderProtocolVersion();
        }

    /**
     * The hardware types of the readers
     */
    public enum ReaderHardwareTypes { UNKNOWN, PROTOTYPE_SILABS_BOARD, PROTOTYPE_ROGER, PROTOTYPE_MICROREADER, PROTOTYPE_ARNIE, GROKKER;
        /**
         * Index order matches Jni's numeric hardware type, so code 5 gives GROKKER;
         * getReaderHardwareType returns UNKNOWN for codes at or past the table length, such as 9.
         */
        private static final ReaderHardwareTypes[] TABLE = { UNKNOWN, PROTOTYPE_SILABS_BOARD, PROTOTYPE_ROGER, PROTOTYPE_MICROREADER, PROTOTYPE_ARNIE, GROKKER };
        }

    /**
     * Get the model name for the reader.
     * @return The model name for the reader
     */
    public String getReaderHardwareModel() {
        // Revisions above 5 are reported as 5, and the "-915" suffix is always added. Example:
        // type name N with revision 7 gives "N.5-915", with revision 3 gives "N.3-915".
        int revision = getReaderHardwareRevision();
        if (revision > 5)
            revision = 5;
        return getReaderHardwareTypeName() + "." + revision + "-915";
        }

    /**
     * Get the hardware type of the reader.
     * @return The hardware type of the reader, or UNKNOWN
     */
    public ReaderHardwareTypes getReaderHardwareType() {
        int i = Jni.GetReaderHardwareType();
        return i < ReaderHardwareTypes.TABLE.length ? ReaderHardwareTypes.TABLE[i] : ReaderHardwareTypes.UNKNOWN;
        }

    public String getReaderHardwareTypeName()
        {
        return Jni.GetReaderInternalHardwareTypeName();
        }

    /**
     * Get the hardware revision number for the reader.
     * @return Hardware revision number for the reader
     */
    public int getReaderHardwareRevision()
        {
        return Jni.GetReaderHardwareRevision();
        }

    /**
     * Get the major version number of the reader's firmware.
     * @return The major version number.
     */
    public int getFirmwareVersionMajor()
        {
        return Jni.GetSoftwareVersionMajor();
        }

    /**
     * Get the minor version number of the reader's firmware.
     * @return The minor version number.
     */
    public int getFirmwareVersionMinor()
        {
        return Jni.GetSoftwareVersionMinor();
        }

    /**
     * Get the build version number of the reader's firmware.
     * @return The build version number.
     */
    public int getFirmwareVersionBuild()
        {
        return Jni.GetSoftwareVersionBuild();
        }

    /**
     * Return the serial number of the reader. Only valid if a reader is connected or recently connected.
     * @return The serial number of the reader.
     */
    public int getReaderSerialNumber() {
        return Jni.GetReaderSerialNumber();
        }

    /**
     * Package-level; used in the server query strings and to tell whether cached update infos
     * belong to the connected reader.
     */
    long getReaderInternalId()
        {
        return Jni.GetReaderInternalId();
        }

    /**
     * Return the name of the reader's region. Only valid when a reader is attached.
     * @return The name of the reader's region
     */
    public String getRegionName() {
        return Jni.GetRegionName();
        }

    /**
     * Return the index of the reader's region. Only valid when a reader is attached.
     * @return The index of the reader's region
     */
    int getRegionIndex() { return Jni.GetRegionIndex(); }

    /**
     * The maximum number of tones that can be in a sound.
     * @return The maximum number of tones that can be in a sound.
     */
    public int getMaxTonesInSound() { return Jni.GetMaxTonesInSound(); }

    /**
     * The maximum power for the reader. Only valid when a reader is attached.
     * @return The maximum power for the reader.
     */
    public double getMaxPower() {
        return Jni.GetMaxPower();
        }

    /**
     * The maximum sensitivity for the reader. Only valid when a reader is attached.
     * @return The maximum sensitivity for the reader.
     */
    public int getMaxSensitivity() { return Jni.GetMaxSensitivity(); }

    /**
     * The number of reader volume levels. Only valid if a reader is connected or recently connected.
     * @return The number of reader volume levels.
     */
    public int getNumVolumeLevels() { return Jni.GetNumVolumeLevels(); }

    /**
     * Whether the software in the reader is reader firmware, as opposed to the loader.
     * Only valid if a reader is connected or recently connected.
     * @return Whether the software in the reader is reader firmware.
     */
    private boolean getSoftwareIsReader() { return Jni.GetSoftwareIsReader(); }

    /**
     * Whether the reader has a battery.
     * Only valid if a reader is connected or recently connected.
     * @return Whether the reader has a battery.
     */
    public boolean getHasBattery() { return Jni.GetHasBattery(); }

    /**
     * Whether the reader has external power.
     * Only valid if a reader is connected or recently connected.
     * @return Whether the reader has external power.
     */
    public boolean getHasExternalPower() { return Jni.GetHasExternalPower(); }

    /**
     * Whether the reader has an HF reader, and the version of its firmware.
     * Only valid if a reader is connected or recently connected.
     */
    public boolean getHasHfReader() { return Jni.GetHasHfReader(); }
    public int getHfVersionMajor() { return Jni.GetHfVersionMajor(); }
    public int getHfVersionMinor() { return Jni.GetHfVersionMinor(); }
    public int getHfVersionBuild() { return Jni.GetHfVersionBuild(); }

    /**
     * Whether the reader has a barcode reader, and the version of its firmware.
     * Only valid if a reader is connected or recently connected.
     */
    public boolean getHasBarcodeReader() { return Jni.GetHasBarcodeReader(); }
    public int getBarcodeVersionMajor() { return Jni.GetBarcodeVersionMajor(); }
    public int getBarcodeVersionMinor() { return Jni.GetBarcodeVersionMinor(); }
    public int getBarcodeVersionBuild() { return Jni.GetBarcodeVersionBuild(); }

    /**
     * Whether the user can set the region for the reader.
     * Only valid if a reader is connected or recently connected.
     * @return Whether the user can set the region for the reader.
     */
    public boolean getUserCanSetRegion() { return Jni.CommandUserCanSetRegion(); }

    /**
     * Whether the user must set the region for the reader.
     * Only valid if a reader is connected or recently connected.
     * @return Whether the user must set the region for the reader.
     */
    public boolean getUserMustSetRegion(boolean operational) { return Jni.CommandUserMustSetRegion(operational); }

    /**
     * The capacity of the reader's battery.
     * Only valid if a reader is connected or recently connected.
     * @return The capacity of the reader's battery.
     */
    public int getBatteryCapacity() { return Jni.GetBatteryCapacity(); }

    /**
     * The capacity of the reader's battery, in mAh.
     * Only valid if a reader is connected or recently connected.
     * @return The capacity of the reader's battery, in mAh.
     */
    public int getBatteryCapacity_mAh() { return Jni.GetBatteryCapacitymAh(); } // capacity in mAh

    /**
     * Whether the reader's device initialized successfully.
     * @return Whether the reader's device initialized successfully.
     */
    public boolean getDeviceInitializedSuccessfully() { return Jni.GetDeviceInitializedSuccessfully(); }

    /**
     * Return a description of the attached reader, or "Not connected".
     * @return A description of the attached reader, or "Not connected".
     */
    public String getReaderDescription() {
        String readerInfo;

        // INCOMPATIBLE_READER is described too, because the reader answered the handshake even
        // though it cannot be used.
        if (!isConnected() && connectionState != ConnectionStates.INCOMPATIBLE_READER)
            readerInfo = "Not connected";
        else {
            // Joins the three firmware numbers with dots, for example 1, 2 and 30 become "1.2.30".
            String firmwareVersion = getFirmwareVersionMajor() + "." + getFirmwareVersionMinor() + "." + getFirmwareVersionBuild();
            readerInfo = "Protocol " + getReaderProtocolVersion() + ", HW: " + getReaderHardwareModel() + " (ID " + getReaderSerialNumber() + ")" + ", firmware: " + firmwareVersion + ", region " + getRegionName();
            }
        return readerInfo;
        }

    //
    // ---- geiger counter ---
    //
    /**
     * The geiger counter sound configuration for the reader.
     */
    public static class GeigerCounterSound
        {
        /**
         * The frequency of the sound in Hz.
         */
        public int frequency;
        /**
         * The duration of the sound, in milliseconds.
         */
        public int durationMsec;
        /**
         * The click rate.
         */
        public double clickRate;
        /**
         * The maximum number of clicks per second.
         */
        public int maxClicksPerSecond;
        /**
         * Number of milliseconds of history to keep
         */
        public int historyDepthMsec;
        }

    /**
     * Get the current geiger counter sound of the reader.
     * @return The current geiger counter sound of the reader.
     */
    public GeigerCounterSound getGeigerCounterSound()
        {
        return Jni.getGeigerCounterSound();
        }

    /**
     * Change the geiger counter sound of the reader.
     */
    public void setGeigerCounterSound(GeigerCounterSound gcs)
        {
        Jni.setGeigerCounterSound(gcs);
        }

    //
    // ---- found items sounds ---
    //
    /**
     * A tone at a frequency in Hz for a duration in milliseconds.
     */
    public static class SpeakerTone
        {
        /**
         * Set only in the constructor and exposed through getters, so a SpeakerTone cannot change
         * after creation.
         */
        private int frequency; // frequency in Hz
        private int durationMsec;

        /**
         * The frequency of the tone in Hz.
         */
        public int  getFrequency() { return frequency; }

        /**
         * The duration of the tone in milliseconds.
         */
        public int  getDurationMsec() { return durationMsec; }

        public SpeakerTone(int frequency, int durationMsec)
            {
            this.frequency = frequency;
            this.durationMsec = durationMsec;
            }
        }

    /**
     * Get the current found item sound of the reader.
     * @return The current found item sound of the reader.
     */
    public SpeakerTone[] getFoundItemSound()
        {
        return Jni.getFoundItemSound();
        }

    /**
     * Change the found item sound of the reader.
     */
    public void setFoundItemSound(SpeakerTone[] tones)
        {
        Jni.setFoundItemSound(tones);
        }

    /**
     * Get the current found last item sound of the reader.
     * @return The current found last item sound of the reader.
     */
    public SpeakerTone[] getFoundLastItemSound()
        {
        return Jni.getFoundLastItemSound();
        }

    /**
     * Change the found last item sound of the reader.
     */
    public void setFoundLastItemSound(SpeakerTone[] tones)
        {
        Jni.setFoundLastItemSound(tones);
        }

    //
    // ---- diagnostics ---
    //

    /**
     * Counters useful for diagnosing communication and inventory problems.
     */
    public static class DiagnosticData
        {
        /**
         * A plain holder whose values are returned by Jni.getDiagnosticData; it is a snapshot, and
         * later counts need another call.
         */
        public double byteProtocolSkewFactor;
        public int byteProtocolBytesSent;
        public int byteProtocolBytesReceived;
        public int byteProtocolSubsequentReadTimeouts;
        public int packetProtocolPacketsSent; // SDK -> reader
        public int packetProtocolPacketsReceived; // reader -> SDK
        public int packetProtocolSendFailures;
        public int packetProtocolSendRetries;
        public int packetProtocolSendTimeouts;
        public int packetProtocolInvalidPackets;
        public int packetProtocolInternalCrcMismatches;
        public int packetProtocolCrcMismatches;
        public int rawInventoryRounds;
        public int rawTagFinds;
        public int inventoryUnique;
        public int inventoryForgotten;
        public int inventoryForgottenNotAcknowledged;
        public int inventoryForgottenNotSent;
        }

    /**
     * Return packet counts, error counts, etc. that are useful for diagnosing problems during development.
     * @param resetSinceLastReport Whether to reset the counters
     */
    public DiagnosticData getDiagnosticData(boolean resetSinceLastReport)
        {
        // With resetSinceLastReport true, the next call reports only what happened after this one.
        return Jni.getDiagnosticData(resetSinceLastReport);
        }

    //
    // ---- battery data ---
    //

    public static class BatteryInfo
        {
        /**
         * Plain fields returned by Jni.getBatteryInfo; nothing here checks that they are
         * consistent with each other.
         */
        public boolean canScan, isCharging, externalPowerIsConnected;
        public boolean temperatureAtOrAboveThreshold, temperatureWithin5DegreesOfThreshold, temperatureWithin10DegreesOfThreshold, temperatureWithin20DegreesOfThreshold;
        public int percentRemaining, minutesRemaining;
        public double voltage;
        }

    public BatteryInfo getBatteryInfo()
        {
        return Jni.getBatteryInfo();
        }

    /**
     * What the reader is doing, as reported with the battery information.
     */
    public enum OngoingOperations { INACTIVE, INVENTORY, FIRMWARE_UPDATE, OTHER }

    public interface ReportConnectionStateAndBatteryInfoPeriodicallyCallback
        {
        void exec(ConnectionStates connectionState, OngoingOperations ongoingOperation, boolean batteryInformationIsValid,
                  boolean externalPowerIsConnected, boolean isCharging, boolean canScan, boolean canGetBatteryWhileScanning,
                  boolean temperatureAtOrAboveThreshold, boolean temperatureWithin5DegreesOfThreshold,
                  boolean temperatureWithin10DegreesOfThreshold, boolean temperatureWithin20DegreesOfThreshold,
                  int averagedBatteryPercentage, String statusDescription);
        }

    /**
     * Call back now and periodically with the connection state and battery information.
     * @return The object to pass to endReportConnectionStateAndBatteryInfoPeriodically
     */
    public Object reportConnectionStateAndBatteryInfoPeriodically(ReportConnectionStateAndBatteryInfoPeriodicallyCallback callback)
        {
        // The returned object is a token from Jni; it must be handed to
        // endReportConnectionStateAndBatteryInfoPeriodically to stop the callbacks.
        return Jni.reportConnectionStateAndBatteryInfoPeriodically(callback);
        }

    public void endReportConnectionStateAndBatteryInfoPeriodically(Object obj)
        {
        Jni.endReportConnectionStateAndBatteryInfoPeriodically(obj);
        }

    public interface DebugBattTempCompletion
        {
        void exec(boolean success);
        }

    /**
     * For testing only: adjust the battery level (isBattery) or the temperature the reader reports.
     */
    public void debug_setBatteryOrTemperature(boolean isBattery, int adjustDegreesOrPercent, DebugBattTempCompletion completion)
        {
        // The completion receives success or failure from Jni; the value adjusts either battery
        // percent or degrees, depending on isBattery.
        Jni.debug_setBatteryOrTemperature(isBattery, adjustDegreesOrPercent, completion);
        }

    //
    // ---- echo test ---
    //
    public interface EchoTestStatusCompletion
        {
        void exec(String status);
        }

    public interface EchoTestCompletion
        {
        void exec(boolean becauseCancelled);
        }

    public void echoTest(double echoMasterStartProbability, double echoMasterFinishProbability, int maxPacketDataSize, EchoTestStatusCompletion statusCompletion, EchoTestCompletion completion)
        {
        // Every argument is passed straight to Jni; the status completion reports progress text
        // and the final completion says whether the test stopped because it was cancelled.
        Jni.CallCommandEchoTest(echoMasterStartProbability, echoMasterFinishProbability, maxPacketDataSize, statusCompletion, completion);
        }

    public void cancelEchoTest()
        {
        Jni.CommandEchoTestCancel();
        }

    //
    // ---- barcode ---
    //
    public interface BarcodeScanCompletion
        {
        /**
         * @param barcode The barcode scanned, or null if none
         */
        void exec(byte[] barcode);
        }

    public void barcodeScan(UgiBarcodeConfiguration config, BarcodeScanCompletion completion)
        {
        // The scan result, or null when none was scanned, arrives in the completion from Jni.
        Jni.BarcodeScan(config, completion);
        }

    public void cancelBarcodeScan()
        {
        Jni.CancelBarcodeScan();
        }

    //
    // ---- continuous modulation (RF testing) ---
    //
    public void startContinuousModulation(int frequency, boolean modulateData, boolean pulseForEtsiTesting, int milliseconds, double powerLevel, double volume, Runnable completion)
        {
        // All parameters go unchanged to Jni; the completion runnable is handed over with them.
        Jni.startContinuousModulation(frequency, modulateData, pulseForEtsiTesting, milliseconds, powerLevel, volume, completion);
        }

    public void stopContinuousModulation()
        {
        Jni.stopContinuousModulation();
        }

    //
    // --- region configuration ---
    //
	public interface GetRegionNamesCompletion
		{
		/**
		 * Return the names of the available regions, or null on error, and the index of the region currently set, or -1.
		 */
        void exec(String[] regionNames, int currentRegion);
		}

    public void getRegionNames(GetRegionNamesCompletion completion)
        {
        // The public form always asks for the normal region list, never the debug list of all
        // regions.
        getRegionNames(completion, false);
        }

    /**
     * Classes for the web service for retrieving region information.
     */

    static class RegionEntry
        {
        /**
         * Filled from the server reply through apiGet with RegionFile.class; whole entries are
         * passed to Jni.setRegion and Jni.validateRegionEntry, so the field set is the shape both
         * sides rely on.
         */
        public String name;
        public int region;
        public int revisionNumber;
        public int frequencyBand;
        public int[] frequencies;
        public int maxTimePerFrequency;
        public int minMsPerInventoryRound;
        public boolean listenBeforeTalkDefault, listenBeforeTalkAllowOverride;
        public int listenBeforeTalkMS;
        public int listenBeforeTalkThreshhold;
        public int maxPower;
        public int TARI, TRCal, linkFreq, DRMRxFilter;
        }

    private static class RegionFile
        {
        /**
         * The only field read from the region reply; its order gives the order of names passed to
         * the completion.
         */
        public List<RegionEntry> regions;
        }

    /**
     * Replaced on every successful getRegionNames and null before the first; setRegion accepts
     * only names from the most recent list.
     */
    private List<RegionEntry> lastRegionsLoaded = null;

    private void getRegionNames(final GetRegionNamesCompletion completion, boolean debug_doAll)
        {
        // The query carries the reader's internal id, serial number and hardware revision; the
        // boolean becomes "true" or "false", as in "&all=false".
        String path = "/firmware/regions?internalId=" + getReaderInternalId() + "&serialNumber=" + getReaderSerialNumber() + "&hardwareRevision=" + getReaderHardwareRevision() + "&all=" + debug_doAll; // all is a boolean

        final GetRegionNamesCompletion _completion = completion;
        final boolean _debug_doAll = debug_doAll;

        UgiServer.getSingleton().apiGet(path, RegionFile.class, new UgiServer.ApiJsonCompletion<RegionFile>() {
            @Override
            public void exec(RegionFile regionFile, int status)
                {
                // A null reply gives a null array and index -1; the HTTP status is not inspected.
                if (regionFile == null)
                    _completion.exec(null, -1);
                else
                    {
                    // The cache is stored before the names are built, so setRegion can use the
                    // list as soon as the completion runs.
                    lastRegionsLoaded = regionFile.regions;
                    String[] ret = new String[lastRegionsLoaded.size()];
                    int foundindex = -1;
                    for (int i = 0; i < lastRegionsLoaded.size(); i++)
                        {
                        RegionEntry region = lastRegionsLoaded.get(i);
                        // Validation runs only for the debug list; an entry that fails is logged
                        // but still included in the names.
                        if (_debug_doAll && !Jni.validateRegionEntry(region))
                            Log.e(TAG, "Region validation error: " + region.name);
                        ret[i] = region.name;

                        // While the user still has to set a region, the reader's current index
                        // does not count and the completion gets -1; otherwise the entry whose
                        // region equals getRegionIndex() is selected, the last one if several
                        // match.
                        if (!getUserMustSetRegion(false)) // the current region only counts if it has been set
                            {
                            if (region.region == getRegionIndex())
                                foundindex = i;
                            }
                        }
                    _completion.exec(ret, foundindex);
                    }
                }
            });
        }

    public interface SetRegionCompletion
		{
		void exec(boolean success);
		}

    public void setRegion(String regionName, SetRegionCompletion completion)
		{
		// With no loaded list, the completion gets false at once.
		if (lastRegionsLoaded == null)
		    completion.exec(false);
		else
			{
            for (RegionEntry entry: lastRegionsLoaded)
				{
				// Names must match exactly (case-sensitive); the first matching entry goes to Jni,
				// which calls the completion itself, so this method returns without calling it.
				if (entry.name.equals(regionName))
					{
					Jni.setRegion(this, entry, completion);
					return;
					}
				}
            // No entry with that name: the completion is called synchronously with false.
            completion.exec(false);
		    }
		}

    /**
     * Set the region by a name the reader's firmware knows.
     */
    public void setRegionByName(String regionName, SetRegionCompletion completion)
        {
        // Unlike setRegion, no loaded list is needed; the name goes straight to Jni.
        Jni.setRegionByName(this, regionName, completion);
        }

    /**
     * Return the name of a region for display.
     */
    public String getLocalizedRegionName(String regionName)
        {
        // Returns its argument unchanged.
        return regionName; // the server's region names are display names
        }

	/**
	 * For debugging only: clears the flag recording that the user has set the region,
	 * so the user must set the region again.
	 */
    public boolean debug_unsetRegionConfiguredFlag() {
        // Passes false to the provisioning command, so the reader again reports that the region
        // must be set.
        return Jni.CommandProvisionSetUserHasSetRegion(false);
        }

    /**
     * Called once per tuned frequency; returning true asks for the tuning to stop.
     */
    public static interface TuneAntennaOneFrequencyTunedCompletion
        {
        /**
         * Return true to cancel the operation.
         */
        public boolean exec(int bestSquelch, int bestQToolAntenna1, int bestQToolAntenna2, int completedCount);
        }

    public static interface TuneAntennaCompletion
        {
        public void exec(boolean success);
        }

    /**
     * Perform automatic antenna tuning for the currently connected reader.
	 */
    public void tuneAntenna(TuneAntennaOneFrequencyTunedCompletion oneFrequencyTunedCompletion,
        TuneAntennaCompletion completion)
        {
        Jni.tuneAntenna(oneFrequencyTunedCompletion, completion);
        }

    /**
     * Return the currently stored antenna tuning values.
     * @return The currently stored antenna tuning values.
     */
    public int[] getAntennaTuning()
        {
        return Jni.CommandGetAntennaTuning();
        }

	//
	// ----- firmware update ---
	//

    public static final String FIRMWARE_CHANNEL_RELEASE = "release";
    public static final String FIRMWARE_CHANNEL_DEVELOPMENT = "development";

    public static interface AutomaticCheckForFirmwareUpdateCompletion {
        /**
         * Indicates the results when automatically checking for firmware updates.
         * @param info The update that is ready, or null if none could be loaded
         * @param required Whether a firmware update is required
         */
        public void updateReady(UgiFirmwareUpdateInfo info, boolean required);
        }

    /**
     * Created by automaticCheckForFirmwareUpdate and null until then; forceFirmwareChannelReload
     * and doFirmwareGrokkerCheck test the condition for null to know whether automatic checking
     * has started.
     */
    private Lock automaticCheckLock;
    private Condition automaticCheckCondition;
    /**
     * True while a channel load is outstanding; the wait loop keeps sleeping until the load's
     * completion clears it and signals.
     */
    private boolean automaticCheckLoading;
    private String automaticCheckChannel;
    /**
     * Internal id of the reader that automaticCheckInfos was loaded for; 0 together with null
     * infos means nothing is cached.
     */
    private long automaticCheckInternalId;
    /**
     * Non-null only after a load returned at least one entry, so get(0) on it is safe; dropped
     * when a different reader connects.
     */
    private ArrayList<UgiFirmwareUpdateInfo> automaticCheckInfos;

    private AutomaticCheckForFirmwareUpdateCompletion automaticCheckCompletion;
    /**
     * The last value is when the latest load started, used for the ten-minute rule; the next value
     * is when the background thread should wake to load again.
     */
    private Date automaticCheckLastLoad, automaticCheckNextLoad;

    /**
     * All three delays are in seconds and are multiplied by 1000 where used, for example 300
     * seconds become 300000 ms.
     */
    private static final long DELAY_AFTER_SUCCESSFUL_FIRMWARE_FILE_READ = 86400; // seconds: one day
    private static final long DELAY_AFTER_ERROR_READING_FIRMWARE_FILE = 300; // seconds: five minutes
    private static final long DELAY_BEFORE_REREADING_FIRMWARE_FILE = 600; // seconds: ten minutes

    public void automaticCheckForFirmwareUpdate(final String channel, final AutomaticCheckForFirmwareUpdateCompletion completion)
        {
        // Each call stores the channel and completion and creates a new lock, condition and
        // background thread.
        this.automaticCheckChannel = channel;
        this.automaticCheckCompletion = completion;

        automaticCheckLock = new ReentrantLock();
        automaticCheckCondition = automaticCheckLock.newCondition();
        automaticCheckLoading = false;
        // Time zero, so the first forceFirmwareChannelReload with the ten-minute rule is not held
        // back.
        automaticCheckLastLoad = new Date(0);
        // Now, so the first pass through the loop does not wait.
        automaticCheckNextLoad = new Date(); // right away

        // background thread that periodically loads the update info from the channel
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    for (;;)
                        {
                        automaticCheckLock.lock();
                        // The thread sleeps while a load is outstanding or the next load time is
                        // still ahead; while loading, the deadline is pushed a day out so the
                        // wake-up normally comes from the completion's signal, and the loop
                        // re-checks after every wake-up since awaitUntil may return early.
                        while (automaticCheckLoading || automaticCheckNextLoad.after(new Date()))
                            {
                            if (automaticCheckLoading)
                                automaticCheckNextLoad = new Date(System.currentTimeMillis() + DELAY_AFTER_SUCCESSFUL_FIRMWARE_FILE_READ * 1000);
                            automaticCheckCondition.awaitUntil(automaticCheckNextLoad);
                            }
                        // Sets the next regular load a day ahead before releasing the lock; if the
                        // reader is not connected, the loop then simply sleeps until that time or
                        // until a forced reload.
                        automaticCheckNextLoad = new Date(System.currentTimeMillis() + DELAY_AFTER_SUCCESSFUL_FIRMWARE_FILE_READ * 1000);
                        automaticCheckLock.unlock();

                        // Loads only while connected, since the query includes the connected
                        // reader's id and serial number.
                        if (isConnected())
                            {
                            automaticCheckLock.lock();
                            automaticCheckLastLoad = new Date();
                            automaticCheckLoading = true;
                            automaticCheckLock.unlock();

                            // loadUpdatesFromChannelInternal posts its result to the main thread,
                            // so this completion, doFirmwareGrokkerCheck and updateReady all run
                            // there, not on the checking thread.
                            loadUpdatesFromChannelInternal(automaticCheckChannel, new Ugi.LoadUpdatesFromChannelCompletion() {
                                @Override
                                public void exec(final ArrayList<UgiFirmwareUpdateInfo> infos) {
                                    // A failed or empty load retries after five minutes instead of
                                    // a day; a successful one keeps the one-day deadline set
                                    // above.
                                    if (infos == null || infos.size() <= 0)
                                        automaticCheckNextLoad = new Date(System.currentTimeMillis() + DELAY_AFTER_ERROR_READING_FIRMWARE_FILE * 1000); // error; no data found
                                    else
                                        {
                                        automaticCheckInfos = infos;
                                        // Stamps the list with the current reader's internal id,
                                        // so later connections can tell whether it still applies.
                                        automaticCheckInternalId = Jni.GetReaderInternalId();
                                        doFirmwareGrokkerCheck();
                                        }
                                    // The flag is cleared and the condition signalled so the
                                    // waiting thread wakes and recomputes, instead of sleeping
                                    // until its day-ahead deadline.
                                    automaticCheckLoading = false;
                                    automaticCheckLock.lock();
                                    automaticCheckCondition.signal();
                                    automaticCheckLock.unlock();
                                    }
                                });
                            }
                        }
                    } catch (InterruptedException e) { // interrupted: stop checking
                    }
                }
        });
    }

    /**
     * Does nothing before automatic checking has started.
     */
    public void forceFirmwareChannelReload(boolean onlyIfSomeTimeHasPassed)
        {
        if (automaticCheckCondition != null)
            {
            if (onlyIfSomeTimeHasPassed)
                {
                // With the ten-minute rule, a load started 5 minutes ago makes this return, while
                // one started 11 minutes ago lets the reload go ahead.
                if (new Date(automaticCheckLastLoad.getTime() + DELAY_BEFORE_REREADING_FIRMWARE_FILE * 1000).after(new Date())) // loaded too recently
                    return;
                }
            // Moves the next load to now and wakes the thread; while a load is outstanding, the
            // wait loop replaces this time with its day-ahead value, so no second load is queued.
            automaticCheckNextLoad = new Date();
            automaticCheckLock.lock();
            automaticCheckCondition.signal();
            automaticCheckLock.unlock();
            }
        }

    /**
     * Returns true only when an update was reported right away; otherwise a reload is requested,
     * and the loaded list's completion runs the check later.
     */
    public boolean forceFirmwareGrokkerCheck()
        {
        if (isConnected())
            {
            // Cached infos are used only if they were loaded for the reader now connected, matched
            // by internal id.
            if (automaticCheckInfos != null && automaticCheckInternalId == Jni.GetReaderInternalId())
                return doFirmwareGrokkerCheck();
            else
                {
                forceFirmwareChannelReload(false);
                return false;
                }
            }
        else
            return false;
        }

    // check whether an update is required or available for the connected reader, and report it
    private boolean doFirmwareGrokkerCheck() {
        // Checks only once automatic checking has started, while connected, with no update running
        // and no region still to be set.
        if (automaticCheckCondition != null && isConnected() && !isUpdateInProgress() && !getUserMustSetRegion(false)) { // after the region is set, another check is done
            // A required update is always reported as mandatory and the method returns true
            // whatever is found: an existing downloaded file is used first, then the best cached
            // entry is downloaded, otherwise null is reported.
            if (isUpdateRequired())
                {
                File file = getUpdateFile();
                if (file != null)
                    {
                    String name = file.getAbsolutePath();
                    // Keeps only the file name, so "a/b/c.ugif" becomes "c.ugif".
                    int pos = name.lastIndexOf(File.separatorChar);
                    if (pos != -1)
                        name = name.substring(pos + 1); // just the filename, without path
                    // A leftover file has no server entry, so the info is built from its name with
                    // the SDK's supported protocol version and empty notes.
                    UgiFirmwareUpdateInfo info = new UgiFirmwareUpdateInfo(this, name, getSupportedProtocolVersion(), null, "", null);
                    automaticCheckCompletion.updateReady(info, true);
                    }
                else if (automaticCheckInfos != null)
                    {
                    // Sorting puts the highest usable version first and unusable entries last, so
                    // an unusable entry at index 0 means none can be used.
                    updateFirmwareInfoCompatibility(automaticCheckInfos);
                    final UgiFirmwareUpdateInfo info = automaticCheckInfos.get(0);
                    if (info.getCompatibilityValue() == CompatibilityValues.INVALID || info.getCompatibilityValue() == CompatibilityValues.INCOMPATIBLE)
                        automaticCheckCompletion.updateReady(null, true); // no update found
                    else
                        loadUpdateWithName(info.getName(), new LoadUpdateWithNameCompletion() {
                            public void updateLoaded(boolean success)
                                {
                                if (success)
                                    automaticCheckCompletion.updateReady(info, true);
                                else
                                    automaticCheckCompletion.updateReady(null, true);
                                }
                            });
                    }
                else
                    automaticCheckCompletion.updateReady(null, true); // no update found
                return true;
                }
            else if (activeInventory == null && automaticCheckInfos != null)
                {
                updateFirmwareInfoCompatibility(automaticCheckInfos);
                // In the debug mode, index 1 is taken to move to the previous version instead of
                // the newest.
                int best = debug_forceFirmwareUpdateToPreviousVersion ? 1 : 0; // for debugging, update to the previous version
                // There must be an entry at that index; with one entry in debug mode the method
                // returns false.
                if (automaticCheckInfos.size() > best)
                    {
                    UgiFirmwareUpdateInfo info = automaticCheckInfos.get(best);
                    // Only an UPGRADE is offered (or a DOWNGRADE in the debug mode); SAME_VERSION
                    // and the rest fall through to return false.
                    if (info.getCompatibilityValue() == CompatibilityValues.UPGRADE || (debug_forceFirmwareUpdateToPreviousVersion && info.getCompatibilityValue() == CompatibilityValues.DOWNGRADE))
                        {
                        automaticCheckCompletion.updateReady(info, false);
                        return true;
                        }
                    }
                else
                    return false;
                }

            }
        return false;
        }

    private boolean debug_forceFirmwareUpdateToPreviousVersion = false;

    /**
     * For debugging only. If true, automatic firmware update checking chooses the previous firmware version.
     * @return Whether the previous firmware version is chosen
     */
    public boolean debug_getForceFirmwareUpdateToPreviousVersion()
        {
        return debug_forceFirmwareUpdateToPreviousVersion;
        }

    /**
     * For debugging only. If true, automatic firmware update checking chooses the previous firmware version.
     * @param value Whether to choose the previous firmware version
     */
    public void debug_setForceFirmwareUpdateToPreviousVersion(boolean value)
    {
        // Also changes the default flags of the one-argument firmwareUpdate, which then allows
        // downgrades and same-version updates.
        debug_forceFirmwareUpdateToPreviousVersion = value;
        if (value)
            log("FOR DEBUGGING -- will update to the PREVIOUS firmware version");
    }

    public interface LoadUpdateWithNameCompletion {
        /**
         * Invoked when a firmware update is loaded.
         * @param success Whether or not the load was successful
         */
        public void updateLoaded(boolean success);
        }

    public void loadUpdateInternal(final String path, final String name, final LoadUpdateWithNameCompletion completion)
    {
        // Every existing ".ugif" file is deleted before the download, so getUpdateFile afterwards
        // finds at most the new file, and none if the download failed.
        removeUpdatesInUgiDirectory();

        final LoadUpdateWithNameCompletion _completion = completion;
        final String _name = name;

        UgiServer.getSingleton().apiGeneric(path, "GET", null, new UgiServer.ApiGenericCompletion() {
            @Override
            public void exec(byte[] data, int responseCode, String message)
                {
                // Any response other than 200 counts as failure and the body is ignored.
                if (responseCode != HttpURLConnection.HTTP_OK)
                    _completion.updateLoaded(false);
                else
                    {
                    // The file takes the given name as is; getUpdateFile only finds it when that
                    // name ends in ".ugif".
                    File file = new File(directory, _name);
                    try
                        {
                        Util.byteArrayToFile(file, data);
                        _completion.updateLoaded(true);
                        }
                    catch (IOException ex)
                        {
                        Log.e(TAG, "Saving update file: " + file.getAbsolutePath(), ex);
                        _completion.updateLoaded(false);
                        }
                    }
                }
            });
    }

    public void loadUpdateWithName(String name, LoadUpdateWithNameCompletion completion)
        {
        // The same name appears in the request path and as the local file name.
        String path = "/firmware/update/" + name + "?internalId=" + getReaderInternalId() + "&serialNumber=" + getReaderSerialNumber();
        loadUpdateInternal(path, name, completion);
        }

    private void removeUpdatesInUgiDirectory()
        {
        // listFiles returns null when the directory is missing or cannot be read, and then nothing
        // is deleted.
        File[] files = directory.listFiles();
        if (files != null)
            {
            for (File file: files)
                {
                String name = file.getName();
                if (name.endsWith(".ugif"))
                    file.delete();
                }
            }
        }

    private File getUpdateFile()
        {
        // Returns the first ".ugif" file in listing order; because loadUpdateInternal clears old
        // files first, there is normally just one.
        File[] files = directory.listFiles();
        if (files != null)
            {
            for (File file: files)
                {
                String name = file.getName();
                if (name.endsWith(".ugif"))
                    return file;
                }
            }
        return null;
        }

    public enum FirmwareUpdateReturnValues
        {
        /**
         * The numbers are result codes from Jni.firmwareUpdate; CRC_MISMATCH is the only one below
         * 100 apart from SUCCESS.
         */
        SUCCESS(0),
        NO_FILE(100),
        BAD_FILE(101),
        INCOMPATIBLE_HARDWARE(102),
        INCOMPATIBLE_VERSION(103),
        CRC_MISMATCH(3),
        PROTOCOL_FAILURE(104),
        CANT_RECONNECT(105),
        CANCELLED(106),
        BATTERY_TOO_LOW(107);
        final int value;
        FirmwareUpdateReturnValues(int value) { this.value = value; }
        /**
         * A linear search over the listed codes; a code not in the list falls through to SUCCESS,
         * so 999 maps to SUCCESS.
         */
        static FirmwareUpdateReturnValues fromInt(int i)
            {
            if (i == SUCCESS.value)
                return SUCCESS;
            if (i == NO_FILE.value)
                return NO_FILE;
            if (i == BAD_FILE.value)
                return BAD_FILE;
            if (i == INCOMPATIBLE_HARDWARE.value)
                return INCOMPATIBLE_HARDWARE;
            if (i == INCOMPATIBLE_VERSION.value)
                return INCOMPATIBLE_VERSION;
            if (i == CRC_MISMATCH.value)
                return CRC_MISMATCH;
            if (i == PROTOCOL_FAILURE.value)
                return PROTOCOL_FAILURE;
            if (i == CANT_RECONNECT.value)
                return CANT_RECONNECT;
            if (i == CANCELLED.value)
                return CANCELLED;
            if (i == BATTERY_TOO_LOW.value)
                return BATTERY_TOO_LOW;
            return SUCCESS;
            }
        }

    /**
     * Progress arrives as amounts done and total; returning true from firmwareUpdateProgress asks
     * for cancellation.
     */
    public interface FirmwareUpdateDelegate {
        /**
         * Indicates the current progress of the firmware update
         * @param amountDone
         * @param amountTotal
         * @param canCancel
         * @return Whether to cancel the update
         */
        boolean firmwareUpdateProgress(int amountDone, int amountTotal, boolean canCancel);

        /**
         * Indicate that the firmware update is completed, successfully or not.
         * @param result
         * @param updateValue Duration of the update in seconds
         */
        void firmwareUpdateCompleted(FirmwareUpdateReturnValues result, int updateValue);
        }

    /**
     * True only while firmwareUpdate runs, which includes reading and decoding the file before Jni
     * takes over; isUpdateInProgress ORs it with Jni's own flag.
     */
    private boolean updateInProgress = false;
    /**
     * Holds reader serial numbers, not internal ids, of readers whose optional update the user
     * postponed; cleared after an hour in the background.
     */
    private Set<Integer> firmwareUpdateReaderIdsCancelled = new HashSet<Integer>();

    public FirmwareUpdateReturnValues firmwareUpdate(FirmwareUpdateDelegate delegate) {
        // Both permission flags follow the debug setting, so both are normally false.
        return firmwareUpdate(delegate, debug_forceFirmwareUpdateToPreviousVersion, debug_forceFirmwareUpdateToPreviousVersion);
    }

    /**
     * Update the reader's firmware from the loaded update file.
     * @param delegate
     * @param allowDowngrade
     * @param allowSameVersion
     * @return The result of starting the update
     */
    public FirmwareUpdateReturnValues firmwareUpdate(FirmwareUpdateDelegate delegate, boolean allowDowngrade, boolean allowSameVersion) {

        // Set first; the outer finally clears it on every return path, including the early
        // NO_FILE.
        updateInProgress = true;

        try {
            BufferedInputStream bis = null;
            int encoding, format, numBytes;

            File ff = getUpdateFile(); // normally only one, may be none
            // A missing or unreadable update file gives NO_FILE before any decoding begins.
            if (ff == null || !ff.canRead())
                return FirmwareUpdateReturnValues.NO_FILE;

            try {
                bis = new BufferedInputStream(new FileInputStream(ff));
                StringBuffer sb = new StringBuffer();
                // Reads the first line byte by byte up to but not including '\n', casting each
                // byte to a char; reaching the end first gives BAD_FILE.
                for (;;) {
                    int c = bis.read();
                    if (c == -1)
                        return FirmwareUpdateReturnValues.BAD_FILE; // no complete preamble line
                    if (c == '\n')
                        break;
                    sb.append((char)c);
                }
                // The whole first line must match, so a trailing '\r' from a CRLF line ending
                // fails the match and gives BAD_FILE.
                Matcher m = preamblePattern.matcher(sb.toString());
                if (!m.matches())
                    return FirmwareUpdateReturnValues.BAD_FILE;

                // The pattern allows empty digit groups; parseInt then throws, and the catch below
                // turns that into BAD_FILE.
                encoding = Integer.parseInt(m.group(1)); // 1 = plain, 2 = AES encrypted + hex
                format = Integer.parseInt(m.group(2));
                numBytes = Integer.parseInt(m.group(3)); // length of the firmware data
                String md5Hex = m.group(4); // MD5 of the firmware data, in hex

                byte[] expectedMd5;
                byte[] data;

                // Two hex digits per byte; an odd digit count drops the last digit because the
                // length is halved. Example: "0aff" gives the bytes 0x0a and 0xff.
                BufferedReader br = new BufferedReader(new StringReader(md5Hex));
                expectedMd5 = new byte[md5Hex.length() / 2];
                for (int i = 0; i < expectedMd5.length; i++)
                    expectedMd5[i] = (byte)ReadHex(br, 1);	// 2 hex digits per byte

                //check format version
                if (format != 1)
                    return FirmwareUpdateReturnValues.BAD_FILE;

                // Format must be 1. Encoding 1 copies the rest of the file as is; encoding 2 reads
                // hex text, skipping newlines, and AES-CBC-decrypts it with KEY and IV; any other
                // encoding gives BAD_FILE.
                switch (encoding)
                    {
                    case 1:
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int i;
                        while ((i = bis.read(buf)) != -1)
                            baos.write(new String(buf, 0, i).getBytes());
                        data = baos.toByteArray();
                        break;

                    case 2:
                        ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                        for (;;) {
                            // -1 marks the end of the hex text, also when the last pair has only
                            // one digit, in which case that digit is dropped.
                            int ii = ReadHexSkipEOL(bis);
                            if (ii == -1)
                                break;
                            baos2.write(ii);
                            }
                        byte[] encryptedData = baos2.toByteArray();
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                        SecretKeySpec key = new SecretKeySpec(KEY, "AES");
                        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
                        // Wrong padding or a ciphertext length that is not a multiple of 16 makes
                        // doFinal throw, which ends as BAD_FILE.
                        data = cipher.doFinal(encryptedData);
                        break;

                    default:
                        return FirmwareUpdateReturnValues.BAD_FILE;
                    }
                // The decoded length must equal the preamble's count: a preamble of 1024 with 1000
                // decoded bytes gives BAD_FILE.
                if (data.length != numBytes)
                    return FirmwareUpdateReturnValues.BAD_FILE;

                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(data);
                byte[] actualMd5 = md.digest();
                // An MD5 digest is 16 bytes, so the preamble must carry exactly 32 hex digits; any
                // other length is rejected before the byte-by-byte comparison.
                if (expectedMd5.length != actualMd5.length)
                    return FirmwareUpdateReturnValues.BAD_FILE;
                for (int i = 0; i < expectedMd5.length; i++)
                    if (expectedMd5[i] != actualMd5[i])
                        return FirmwareUpdateReturnValues.BAD_FILE;

                // The verified bytes are turned into a String with the default charset and passed
                // with the file name; allowDowngrade and allowSameVersion are merged into a single
                // flag, and the delegate receives Jni's progress and completion calls.
                String content = new String(data);
                int totalReturn = Jni.firmwareUpdate(ff.getName(), content, null, null, allowDowngrade || allowSameVersion, true, delegate);
                return FirmwareUpdateReturnValues.fromInt(totalReturn);
                }
            catch (Exception ex)
                {
                // Any exception while reading, parsing, decrypting or hashing is logged and
                // reported as BAD_FILE.
                Log.e(TAG, "Reading update file", ex);
                return FirmwareUpdateReturnValues.BAD_FILE;
                }
            finally
                {
                // The stream is closed on every path, including the early BAD_FILE returns inside
                // the try.
                if (bis != null)
                    Util.silentClose(bis);
                }
            }
        finally {
            updateInProgress = false;
            }
        }

    /**
     * Accepts upper and lower case; -1 (end of input) and any non-hex character throw IOException.
     * Example: 'B' gives 11.
     */
    private static int HexCharToNum(int c) throws IOException
        {
        if (c == -1)
            throw new IOException("Expected hex digit, got EOF");
        else if (c >= '0' && c <= '9')
            return c - '0';
        else if (c >= 'a' && c <= 'f')
            return c - 'a' + 10;
        else if (c >= 'A' && c <= 'F')
            return c - 'A' + 10;
        throw new IOException("Can't parse hex digit: " + c);
        }

    /**
     * Reads cbread bytes of two hex characters each, most significant first. Example: cbread 2 and
     * "1a2B" give 0x1A2B, which is 6699.
     */
    private static int ReadHex(Reader r, int cbread) throws IOException
        {
        int i = 0;
        while (cbread-- > 0)
            {
            int t1 = HexCharToNum(r.read());
            int t2 = HexCharToNum(r.read());
            // Each pass shifts the earlier bytes up by 8 bits and appends the new byte built from
            // its high and low digits.
            i = (i << 8) | (t1 << 4) | t2;
            }
        return i;
        }

    private static int ReadHexSkipEOL(InputStream is) throws IOException
        {
        int t1, t2, c;

        // Only '\n' is skipped, and only before a pair; a '\r' reaches HexCharToNum and throws.
        // Example: "3f\n41" yields 0x3f and then 0x41.
        for (;;)
            {
            c = is.read();
            if (c == -1)
                return -1;
            else if (c != '\n')
                break;
            }

        t1 = HexCharToNum(c);
        c = is.read();
        if (c == -1)
            return -1;
        t2 = HexCharToNum(c);
        return (t1 << 4) | t2;
        }

    /**
     * Groups 1 to 4 hold the encoding, format, byte count and MD5 hex after a fixed prefix; every
     * group may be empty because of the star.
     */
    private static final Pattern preamblePattern = Pattern.compile("^UGrokIt\\.e([0-9]*)\\.f([0-9]*)\\.([0-9]*)\\.([0-9a-fA-F]*)$");

    // set to the firmware decryption key
    private static final byte[] KEY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Must be 16 bytes long, the AES block size that CBC decryption requires for its
     * initialisation vector.
     */
    private static final byte[] IV = { 0, 0, 0,	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,0, 0,0 };

    //
    // ----- properties for display ---
    //

    /**
     * Compatibility between a firmware update and the connected reader.
     */
    public enum CompatibilityValues { INVALID, INCOMPATIBLE, DOWNGRADE, SAME_VERSION, UPGRADE;
        /**
         * Indexed by the integer Jni.FirmwareCheckCompatibility returns, so the order must match
         * those codes.
         */
        static final CompatibilityValues[] TABLE = { INVALID, INCOMPATIBLE, DOWNGRADE, SAME_VERSION, UPGRADE };
        }

    public interface LoadUpdatesFromChannelCompletion {
        /**
         * Return the list of UgiFirmwareUpdateInfo objects describing the updates, or null on error.
         */
        void exec(ArrayList<UgiFirmwareUpdateInfo> updates);
        }

    public void loadUpdatesFromChannel(String channel, final LoadUpdatesFromChannelCompletion completion) {
        // Loads only when connected or when an update is required (an INCOMPATIBLE_READER is not
        // isConnected); otherwise the completion gets null synchronously.
        if (!isConnected() && !isUpdateRequired()) {
            completion.exec(null);
            return;
            }

        final LoadUpdatesFromChannelCompletion _completion = completion;
        loadUpdatesFromChannelInternal(channel, new LoadUpdatesFromChannelCompletion() {
            public void exec(ArrayList<UgiFirmwareUpdateInfo> array)
                {
                if (array != null)
                    {
                    // Removes unusable entries in place; i is stepped back after a removal so the
                    // next entry is not skipped. Example: [bad A, B] removes A at 0, i becomes -1,
                    // then B is checked at 0.
                    for (int i = 0; i < array.size(); i++)
                        {
                        UgiFirmwareUpdateInfo fui = array.get(i);
                        fui.updateCompatibility();
                        if (fui.getCompatibilityValue() == CompatibilityValues.INVALID || fui.getCompatibilityValue() == CompatibilityValues.INCOMPATIBLE) // unusable
                            {
                            array.remove(i);
                            i--;
                            }
                        }
                    // The surviving entries are then re-evaluated and sorted newest first.
                    updateFirmwareInfoCompatibility(array);
                    }
                _completion.exec(array);
                }
            });
        }

    /**
     * Built from the server's update list; readerSerialNumbers and the compatibility string are
     * passed unchanged into UgiFirmwareUpdateInfo.
     */
    private static class FirmwareEntry {
        public String name;
        public int protocol;
        public String compatibility;
        public String notes;
        public Collection<Integer> readerSerialNumbers;
        }

    /**
     * The channel field is read from the reply but not used here; only updates is converted.
     */
    private static class FirmwareFile {
        public String channel;
        public List<FirmwareEntry> updates;
        }

    private void loadUpdatesFromChannelInternal(final String channel, final LoadUpdatesFromChannelCompletion completion) {
        final LoadUpdatesFromChannelCompletion _completion = completion;
        // The channel string is appended as given, for example "release" or "development".
        String path = "/firmware/info?internalId=" + getReaderInternalId() + "&serialNumber=" + getReaderSerialNumber() + "&channel=" + channel;

        UgiServer.getSingleton().apiGet(path, FirmwareFile.class, new UgiServer.ApiJsonCompletion<FirmwareFile>() {
            @Override
            public void exec(FirmwareFile firmwareFile, int status)
                {
                // A null reply gives null; the HTTP status is not inspected, and both outcomes are
                // posted to the main thread so callers always receive them there.
                if (firmwareFile == null)
                    {
                    Util.runOnMainThread(new Runnable() {
                        @Override public void run() { _completion.exec(null); } });
                    }
                else
                    {
                    ArrayList<UgiFirmwareUpdateInfo> infos = new ArrayList<UgiFirmwareUpdateInfo>();
                    // Entries keep the order the server sent them; sorting is left to
                    // updateFirmwareInfoCompatibility.
                    for (FirmwareEntry fe: firmwareFile.updates)
                        {
                        UgiFirmwareUpdateInfo info = new UgiFirmwareUpdateInfo(Ugi.this, fe.name, fe.protocol, fe.compatibility, fe.notes, fe.readerSerialNumbers);
                        infos.add(info);
                        }

                    final ArrayList<UgiFirmwareUpdateInfo> _infos = infos;

                    Util.runOnMainThread(new Runnable() {
                        @Override public void run() { _completion.exec(_infos); } });
                    }
                }
            });
        }

    /**
     * Recomputes each entry's compatibility and then sorts the list in place.
     */
    public void updateFirmwareInfoCompatibility(ArrayList<UgiFirmwareUpdateInfo> infos) {
        for (UgiFirmwareUpdateInfo info: infos) {
            info.updateCompatibility();
            }
        // Unusable entries go last; usable ones sort by major, minor and build version, highest
        // first, then by date, newest first. Example: 2.1.0 comes before 1.9.5.
        Collections.sort(infos, new Comparator<UgiFirmwareUpdateInfo>() { // sort by decreasing version, unusable ones last
            public int compare(UgiFirmwareUpdateInfo f1, UgiFirmwareUpdateInfo f2)
                {
                if (f1.getCompatibilityValue() == CompatibilityValues.INVALID || f1.getCompatibilityValue() == CompatibilityValues.INCOMPATIBLE)
                    return 1;
                if (f2.getCompatibilityValue() == CompatibilityValues.INVALID || f2.getCompatibilityValue() == CompatibilityValues.INCOMPATIBLE)
                    return -1;
                if (f1.getSoftwareVersionMajor() != f2.getSoftwareVersionMajor())
                    return f2.getSoftwareVersionMajor() - f1.getSoftwareVersionMajor();
                if (f1.getSoftwareVersionMinor() != f2.getSoftwareVersionMinor())
                    return f2.getSoftwareVersionMinor() - f1.getSoftwareVersionMinor();
                if (f1.getSoftwareVersionBuild() != f2.getSoftwareVersionBuild())
                    return f2.getSoftwareVersionBuild() - f1.getSoftwareVersionBuild();
                return f2.getSofwareVersionDate().compareTo(f1.getSofwareVersionDate());
                }
            });
        }

    /**
     * Indicates if a firmware update is in progress.
     */
    public boolean isUpdateInProgress() {
        // True if either Jni reports an update or firmwareUpdate is still reading the file.
        return Jni.FirmwareUpdateIsUpdateInProgress() || updateInProgress;
        }

    /**
     * Indicate whether a firmware update is required: the reader is incompatible, or is running the loader.
     *
     * @return Whether a firmware update is currently required
     */
    public boolean isUpdateRequired() {
        // Needs an open connection; then an incompatible reader, or a connected reader running the
        // loader, makes an update required. With the connection closed this returns false even for
        // a loader.
        return isInOpenConnection() && (getConnectionState() == ConnectionStates.INCOMPATIBLE_READER || (!getSoftwareIsReader() && getConnectionState() == ConnectionStates.CONNECTED));
        }

    /**
     * Checks the compatibility of a firmware file with the connected reader.
     * @param intelHex
     * @param compatibility
     * @return The compatibility value
     */
    public CompatibilityValues firmwareCheckCompatibility(String intelHex, String compatibility) {
        // Jni returns an object array whose first element is an Integer index into
        // CompatibilityValues.TABLE; the rest of the array is not used here.
        Object[] o = Jni.FirmwareCheckCompatibility(intelHex, compatibility);
        int i = (Integer)o[0];
        return CompatibilityValues.TABLE[i];
        }

    //
    // --- test connection ---
    //
    public enum TestConnectionResults {
        /**
         * success
         */
        SUCCESS,
        /**
         * nothing is plugged in
         */
        NOT_PLUGGED_IN,
        /**
         * the device did not respond to the handshake
         */
        CANNOT_HANDSHAKE,
        /**
         * the device did not respond to the information requests
         */
        CANNOT_GET_INFO;
        /**
         * Index order follows the declaration, so result code 0 is SUCCESS and 3 is
         * CANNOT_GET_INFO.
         */
        static final TestConnectionResults[] TABLE = { SUCCESS, NOT_PLUGGED_IN, CANNOT_HANDSHAKE, CANNOT_GET_INFO };
        }

    /**
     * State codes that TestConnectionProgressCompletion receives as its first argument.
     */
    public static final int TestConnectionState_CONNECTING = 0;
    public static final int TestConnectionState_GETTING_INFO = 1;
    public static final int TestConnectionState_FIRST_ECHO = 2;

    public interface TestConnectionProgressCompletion {
        /**
         * Reports the progress of testConnection.
         *
         * @param state
         * @param progress
         * @param total
         */
        void exec(final int state, int progress, int total);
        }

    public interface TestConnectionCompletion {
        /**
         * Reports the result of testConnection.
         *
         * @param result
         * @param signalStrength
         * @param errors
         */
        void exec(final TestConnectionResults result, int signalStrength, int errors);
        }

    public void testConnection(AudioConnectionParams acp, int numEchos, TestConnectionProgressCompletion progressCompletion, TestConnectionCompletion completion)
        {
        // Parameters and both completions are passed straight to Jni.
        Jni.CallCommandTestConnection(acp, numEchos, progressCompletion, completion);
        }

    //
    // --- debug status ---
    //
	/**
	 * Values for logging, as may be set by setLoggingStatus.
	 */
	public static class LoggingTypes
    {
        /**
         * Bit flags meant to be ORed together: the low seven bits switch Jni's internal debug
         * output in setLoggingStatus, and the higher bits are tested in Java code, such as STATE
         * in this class. Example: STATE | INTERNAL_COMMAND is 4112.
         */
        public static final int INTERNAL_BYTE_PROTOCOL = 1;
        public static final int INTERNAL_CONNECTION_ERRORS = 2;
        public static final int INTERNAL_CONNECTION_STATE = 4;
        public static final int INTERNAL_PACKET_PROTOCOL = 8;
        public static final int INTERNAL_COMMAND = 16;
        public static final int INTERNAL_INVENTORY = 32;
        public static final int INTERNAL_FIRMWARE_UPDATE = 64;

        public static final int STATE = 4096; // summary information on the state of the SDK
        public static final int INVENTORY = 8192; // summary information on inventory
        public static final int INVENTORY_DETAIL = 16384; // detailed information on inventory
    }

    /**
     * Static and package-level, so it is shared by every instance and by other classes in the
     * package; the constructor sets it to STATE.
     */
    static int loggingStatus;

    /**
     * Get the types of debug data that will be logged.
     * @return The logging types
     */
    public int getLoggingStatus()
      {
      return loggingStatus;
      }

    /**
     * Set the types of debug data that will be logged. Valid values come from LoggingTypes.
     * @param i The logging types
     */
    public void setLoggingStatus(int i)
        {
        // Each internal bit is forwarded as an on or off switch. Example: 4097 (STATE plus
        // INTERNAL_BYTE_PROTOCOL) turns byte protocol debug on and the other six Jni switches off.
        loggingStatus = i;
        Jni.ByteProtocolSetDebug((i & LoggingTypes.INTERNAL_BYTE_PROTOCOL) != 0);
        Jni.ByteProtocolSetErrorDebug((i & LoggingTypes.INTERNAL_CONNECTION_ERRORS) != 0);
        Jni.ByteProtocolSetStateDebug((i & LoggingTypes.INTERNAL_CONNECTION_STATE) != 0);
        Jni.PacketProtocolSetDebug((i & LoggingTypes.INTERNAL_PACKET_PROTOCOL) != 0);
        Jni.CommandSetDebug((i & LoggingTypes.INTERNAL_COMMAND) != 0);
        Jni.InventorySetDebug((i & LoggingTypes.INTERNAL_INVENTORY) != 0);
        Jni.FirmwareSetDebug((i & LoggingTypes.INTERNAL_FIRMWARE_UPDATE) != 0);
        }

    /**
     * Read by the static log method through the singleton; it is false until set.
     */
    private boolean loggingTimestamp;
    public boolean getLoggingTimestamp() { return loggingTimestamp; }
    public void setLoggingTimestamp(boolean value) { loggingTimestamp = value; }

    /**
     * Allow log messages to be intercepted.
     */
    public interface LoggingDestination {
        /**
         * Allow log messages to be intercepted.
         * @param logString String to log
         */
        public void logString(String logString);
        }

    /**
     * The destination for log strings.
     * @return The destination, or null for the default
     */
    public LoggingDestination getLoggingDestination()
    {
       // Same value the static log method consults before falling back to logcat.
       return Jni.getLoggingDestination();
    }

    /**
     * Set the destination for log strings.
     * @param ld The destination, or null for the default
     */
    public void setLoggingDestination(LoggingDestination ld)
        {
        Jni.setLoggingDestination(ld);
        }
	
	//
	// ---- misc ---
	//
    private boolean setRegionInProgress;
    /**
     * firmwareUpdateInProgress covers the whole firmware dialog flow from prompt to
     * afterFirmwareUpdate, and setRegionInProgress the region flow until success or disconnect;
     * configConnectionStateChanged uses both to abort dialogs that can no longer finish.
     */
    private boolean firmwareUpdateInProgress;


    public String getAndroidDeviceDebugInfo() {
        // Returns the text form of Jni's current byte protocol parameters.
        return Jni.getByteProtocolConfigurationParams().toString();
    }

    /**
     * Return the major version of the SDK.
     * @return The major version of the SDK.
     */
    public int getSdkVersionMajor() { return 1; }

    /**
     * Return the minor version of the SDK.
     * @return The minor version of the SDK.
     */
    public int getSdkVersionMinor() { return 7; }

    /**
     * Return the build version of the SDK.
     * @return The build version of the SDK.
     */
    public int getSdkVersionBuild() { return 17; }

    public Date getSdkVersionDateTime() {
        Date d;
        try
            {
            // Jni's build time string has an abbreviated English month, then day, year and 24-hour
            // time; it is parsed as UTC with US month names.
            String ds = Jni.GetCompileDateTime();
            SimpleDateFormat df = new SimpleDateFormat("MMM d yyyy HH:mm:ss", Locale.US);
            df.setTimeZone(new SimpleTimeZone(0, "UTC"));
            d = df.parse(ds);
            }
        catch (ParseException ex)
            {
            // A string that does not parse is logged with an empty tag and the current time is
            // returned instead.
            Log.e("", "Parsing date", ex);
            d = new Date();
            }
        return d;
        }

    //
    // ---- automatic configuration ---
    //

    private interface GetAutoRotateIsOffCompletion {
        void exec(boolean isOff); // if true, auto-rotate is off and the jack is on top
        }

    /**
     * The system setting is read only when the jack is known to be on top; for an unknown device
     * jackOnTop is false and the answer is false.
     */
    private void getAutoRotateIsOff(final GetAutoRotateIsOffCompletion completion) {
        getJackOnTop(new GetJackOnTopCompletion() {
            public void exec(boolean validDevice, boolean jackOnTop)
                {
                boolean isOff = false;
                if (jackOnTop)
                    {
                    int val = 0;
                    try
                        {
                        // ACCELEROMETER_ROTATION is 0 when auto-rotate is off; if the read throws,
                        // val stays 0 and auto-rotate is treated as off.
                        val = Settings.System.getInt(getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
                        }
                    catch (Exception ex)
                        {
                        Log.w(TAG, "Can't get ACCELEROMETER_ROTATION. Continuing.", ex);
                        }
                    if (val == 0)
                        isOff = true;
                    }
                completion.exec(isOff);
                }
            });
        }

    /**
     * Order: wait for the delegate to be ready, check auto-rotate, notify the user if it is off,
     * and only then start automatic firmware checking.
     */
    private void configOnCreate() {
        configurationDelegate.waitUntilReady(new Runnable() {
            public void run()
                {
                getAutoRotateIsOff(new GetAutoRotateIsOffCompletion() {
                    public void exec(boolean isOff)
                        {
                        if (isOff)
                            {
                            configurationDelegate.notifyAutoRotateOff(new Runnable() {
                                public void run()
                                    {
                                    configAfterCreateAfterAutoRotate();
                                    }
                                });
                            }
                        else
                            configAfterCreateAfterAutoRotate();
                        }
                    });
                }
            });
        }

    /**
     * Chooses the release channel unless this constant is changed.
     */
    private final boolean DEBUG_USE_DEVELOPMENT_CHANNEL_FOR_FIRMWARE_UPDATES = false;

    /**
     * Set by the cancel action of the progress display and returned on the next progress callback;
     * startFirmwareUpdate resets it.
     */
    private boolean cancelUpdate;

    private void configAfterCreateAfterAutoRotate() {
        // Automatic checking starts only when the delegate asks for automatic firmware updates.
        if (configurationDelegate.getDoAutomaticFirmwareUpdate())
            automaticCheckForFirmwareUpdate(DEBUG_USE_DEVELOPMENT_CHANNEL_FOR_FIRMWARE_UPDATES ? FIRMWARE_CHANNEL_DEVELOPMENT : FIRMWARE_CHANNEL_RELEASE, new AutomaticCheckForFirmwareUpdateCompletion() {
                public void updateReady(final UgiFirmwareUpdateInfo info, boolean mandatory)
                    {
                    // doFirmwareGrokkerCheck passes null only as mandatory; a mandatory info
                    // already has its file downloaded, so the update starts without a prompt.
                    if (info == null || mandatory)
                        {
                        if (info == null)
                            {
                            firmwareUpdateInProgress = false;
                            if ((loggingStatus & LoggingTypes.STATE) != 0)
                                log("STATE: notifyFirmwareUpdateErrorLoadingUpdate (required)");
                            configurationDelegate.notifyFirmwareUpdateErrorLoadingUpdate(new Runnable() {
                                public void run() { sendAfterFirmwareUpdate(false); }
                                });
                            }
                        else
                            startFirmwareUpdate();
                        }
                    else if (!firmwareUpdateReaderIdsCancelled.contains(getReaderSerialNumber())) // don't prompt again for a reader the user has postponed
                        {
                        final UgiFirmwareUpdateInfo _info = info;
                        if ((loggingStatus & LoggingTypes.STATE) != 0)
                            log("STATE: promptForFirmwareUpdate: version " + info.getSoftwareVersionMajor() + "." + info.getSoftwareVersionMinor() + "." + info.getSoftwareVersionBuild());
                        // Set before the prompt so that a connection change while the prompt is
                        // open aborts it in configConnectionStateChanged.
                        firmwareUpdateInProgress = true;
                        // Three actions follow: accept downloads the file and starts the update,
                        // postpone remembers the reader's serial number, and decline only ends the
                        // flow.
                        configurationDelegate.promptForFirmwareUpdate(info, new Runnable() {
                            public void run()
                                {
                                configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.LoadingFirmwareUpdate);
                                loadUpdateWithName(_info.getName(), new LoadUpdateWithNameCompletion() {
                                    public void updateLoaded(boolean success)
                                        {
                                        configurationDelegate.finishBackgroundAction();
                                        firmwareUpdateInProgress = false;
                                        if (success)
                                            startFirmwareUpdate();
                                        else
                                            {
                                            if ((loggingStatus & LoggingTypes.STATE) != 0)
                                                log("STATE: notifyFirmwareUpdateErrorLoadingUpdate");
                                            configurationDelegate.notifyFirmwareUpdateErrorLoadingUpdate(new Runnable() {
                                                public void run() { sendAfterFirmwareUpdate(false); }
                                                });
                                            }
                                        }
                                    });
                                }
                            }, new Runnable() {
                            public void run()
                                {
                                // Keyed by serial number, which is also what the check above and
                                // repromptForAutomaticFirmwareUpdateIfAvailable look up.
                                firmwareUpdateReaderIdsCancelled.add(getReaderSerialNumber()); // the user postponed the update
                                sendAfterFirmwareUpdate(false);
                                }
                            }, new Runnable() {
                            public void run()
                                {
                                sendAfterFirmwareUpdate(false);
                                }
                            });
                        }
                    }
                });
        }

    /**
     * The single exit of every firmware flow: clears the flow flag and tells the delegate whether
     * the reader was updated.
     */
    private void sendAfterFirmwareUpdate(boolean updated)
        {
        firmwareUpdateInProgress = false;
        configurationDelegate.afterFirmwareUpdate(updated);
        }

    public void repromptForAutomaticFirmwareUpdateIfAvailable()
        {
        // Postponed readers are skipped; for others a check is run, which may report at once or
        // after a reload.
        if (!firmwareUpdateReaderIdsCancelled.contains(getReaderSerialNumber()))
            forceFirmwareGrokkerCheck();
        }

    /**
     * The file is decoded on a background thread; its result is handled on the main thread, and a
     * successful start shows progress while the outcome arrives later through
     * FirmwareUpdateDelegateImpl.
     */
    private void startFirmwareUpdate() {
        firmwareUpdateInProgress = true;
        cancelUpdate = false;
        configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.StartingUpdate);

        Util.runInBackground(new Runnable() {
            public void run()
                {
                final FirmwareUpdateReturnValues result = firmwareUpdate(new FirmwareUpdateDelegateImpl());
                Util.runOnMainThread(new Runnable() {
                    public void run()
                        {
                        configurationDelegate.finishBackgroundAction();
                        // A failed start, for example NO_FILE or BAD_FILE, shows an error and ends
                        // the flow when the user dismisses it.
                        if (result != FirmwareUpdateReturnValues.SUCCESS)
                            {
                            if ((loggingStatus & LoggingTypes.STATE) != 0)
                                log("STATE: notifyFirmwareUpdateErrorStartingUpdate: " + result);
                            configurationDelegate.notifyFirmwareUpdateErrorStartingUpdate(new Runnable() {
                                public void run() { sendAfterFirmwareUpdate(false); }
                                });
                            }
                        else
                            {
                            // Evaluated once when progress display starts; while an update is
                            // required, no cancel action is offered.
                            boolean canCancel = !isUpdateRequired(); // a required update can't be cancelled
                            if ((loggingStatus & LoggingTypes.STATE) != 0)
                                log("STATE: displayFirmwareUpdateProgressWithCancelCompletion: canCancel = " + (canCancel ? "YES" : "NO"));
                            configurationDelegate.displayFirmwareUpdateProgress(canCancel ? new Runnable() {
                                public void run()
                                    {
                                    // Cancelling only sets flags; the update stops when Jni next
                                    // calls firmwareUpdateProgress and receives true.
                                    firmwareUpdateInProgress = false;
                                    cancelUpdate = true;
                                    }
                                } : null);
                            }
                        }
                    });
                }
            });
        }

    private class FirmwareUpdateDelegateImpl implements FirmwareUpdateDelegate
        {
        public boolean firmwareUpdateProgress(int amountDone, int amountTotal, boolean canCancel)
            {
            if ((loggingStatus & LoggingTypes.STATE) != 0)
                log("STATE: updateFirmwareUpdateProgress: " + amountDone + " / " + amountTotal + ", canCancel = " + (canCancel ? "YES" : "NO"));
            configurationDelegate.updateFirmwareUpdateProgress(amountDone, amountTotal, canCancel);
            // The cancel flag goes back to Jni on every progress report; that report is how a
            // cancel reaches the update.
            return cancelUpdate;
            }

        public void firmwareUpdateCompleted(FirmwareUpdateReturnValues result, int updateValue)
            {
            firmwareUpdateInProgress = false;
            // CANCELLED ends the flow without a message; SUCCESS shows the success notice before
            // ending with true; any other result offers a retry only while still connected.
            if (result == FirmwareUpdateReturnValues.CANCELLED)
                sendAfterFirmwareUpdate(false);
            else if (result == FirmwareUpdateReturnValues.SUCCESS)
                {
                if ((loggingStatus & LoggingTypes.STATE) != 0)
                    log("STATE: notifyFirmwareUpdateSuccess: " + updateValue + " seconds");
                configurationDelegate.notifyFirmwareUpdateSuccess(updateValue, new Runnable() {
                    public void run() { sendAfterFirmwareUpdate(true); }
                    });
                }
            else
                {
                if ((loggingStatus & LoggingTypes.STATE) != 0)
                    log("STATE: notifyFirmwareUpdateFailure: " + result);
                configurationDelegate.notifyFirmwareUpdateFailure(isUpdateRequired(), result,
                    isConnected() ? new Runnable() {
                        // A retry starts the whole sequence again and reads the same downloaded
                        // file.
                        public void run() { startFirmwareUpdate(); }
                        } : null, new Runnable() {
                    public void run() { sendAfterFirmwareUpdate(false); }
                    });
                }
            }
        }

    /**
     * Called on every connection state change when a delegate exists.
     */
    private void configConnectionStateChanged(ConnectionStates connectionState) {
        // A firmware dialog is open but no update file is being processed, so the dialog is
        // aborted and the flow ended.
        if (firmwareUpdateInProgress && !updateInProgress)
            {
            if ((loggingStatus & LoggingTypes.STATE) != 0)
                log("STATE: abortFirmwareUpdateInteraction");
            configurationDelegate.abortFirmwareUpdateInteraction();
            sendAfterFirmwareUpdate(false);
            }

        // Since sendConnectionStateChanged ignores repeats, region setup starts once per change
        // into a connected state that still needs a region.
        if (isConnected() && getUserMustSetRegion(false))
            invokeSetRegion();
        // Losing the connection during region setup cancels that flow and clears its flag.
        if (!isConnected() && setRegionInProgress)
            {
            if ((loggingStatus & LoggingTypes.STATE) != 0)
                log("STATE: setRegionCancelled");
            configurationDelegate.setRegionCancelled();
            setRegionInProgress = false;
            }
        }

    private static final String TAG = "UGI";

    public void invokeSetRegion()
        {
        // Does nothing unless connected; firmware that cannot set a region gets a notice instead
        // of the region list.
        if (isConnected())
            {
            if (getUserCanSetRegion())
                loadRegions();
            else
                configurationDelegate.notifyFirmwareDoesNotSupportSetRegion();
            }
        }

    private void loadRegions() {
        // Set before loading; cleared on success in regionsLoaded or by a disconnect in
        // configConnectionStateChanged.
        setRegionInProgress = true;

        configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.LoadingRegions);

        getRegionNames(new GetRegionNamesCompletion() {
            public void exec(final String[] regionNames, final int selectedIndex)
                {
                // The background action is always closed first, even when the result is then
                // ignored.
                configurationDelegate.finishBackgroundAction();

                // A reply that arrives after the reader disconnected is dropped.
                if (isConnected())
                    {
                    if (regionNames == null)
                        {
                        if ((loggingStatus & LoggingTypes.STATE) != 0)
                            log("STATE: notifyLoadRegionFailure");
                        configurationDelegate.notifyLoadRegionFailureWithCompletion(new Runnable() {
                            // The failure notice's action loads the regions again, so the user may
                            // retry as often as they like.
                            public void run() { loadRegions(); }
                            });
                        }
                    else
                        regionsLoaded(regionNames, selectedIndex);
                    }
                }
            }, false);
        }

    /**
     * Chain: choose a region, confirm it, then set it; a rejected confirmation or a failed set
     * goes back to the chooser with the same names and selected index.
     */
    private void regionsLoaded(final String[] regionNames, final int selectedIndex)
        {
        if (isConnected())
            {
            if ((loggingStatus & LoggingTypes.STATE) != 0)
                log("STATE: chooseRegionFromRegions: " + regionNames.length + " regions");
            final String[] _regionNames = regionNames;
            final int _selectedIndex = selectedIndex;
            configurationDelegate.chooseRegionFromRegions(regionNames, selectedIndex, new UgiConfigurationDelegate.ChooseRegionCompletion() {
                public void exec(final String regionName)
                    {
                    if ((loggingStatus & LoggingTypes.STATE) != 0)
                        log("STATE: confirmRegion: " + regionName);
                     configurationDelegate.confirmRegion(regionName, new UgiConfigurationDelegate.ConfirmRegionCompletion() {
                        public void exec(final boolean chose)
                            {
                            if (chose)
                                {
                                configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.SettingRegion);
                                // setRegion only finds names from the list loaded by loadRegions,
                                // which is the list the user picked from.
                                setRegion(regionName, new Ugi.SetRegionCompletion() {
                                    public void exec(final boolean success)
                                        {
                                        configurationDelegate.finishBackgroundAction();
                                        if (success)
                                            {
                                            setRegionInProgress = false;
                                            if ((loggingStatus & LoggingTypes.STATE) != 0)
                                                log("STATE: notifySetRegionSuccess: " + regionName);
                                            configurationDelegate.notifySetRegionSuccess(regionName, new Runnable() {
                                                public void run()
                                                    {
                                                    if ((loggingStatus & LoggingTypes.STATE) != 0)
                                                        log("STATE: afterSetRegionSuccess");
                                                    configurationDelegate.afterSetRegionSuccess();
                                                    // The firmware check was skipped while a region was
                                                    // still needed, so it is run once the region is set.
                                                    doFirmwareGrokkerCheck(); // force check
                                                    }
                                                });
                                            }
                                        else
                                            {
                                            if ((loggingStatus & LoggingTypes.STATE) != 0)
                                                log("STATE: notifySetRegionFailure: " + regionName);
                                            configurationDelegate.notifySetRegionFailure(regionName, new Runnable() {
                                                public void run() { regionsLoaded(_regionNames, _selectedIndex); }
                                                });
                                            }
                                        }
                                    });
                                }
                            else
                                regionsLoaded(_regionNames, _selectedIndex);
                            }
                        });
                    }
                });
            }
        }

    /**
     * Paired with configAfterGetDeviceInfo, which openConnection's completion calls when the
     * lookup had to wait for the server.
     */
    private void configBeforeGetDeviceInfo() {
        if ((loggingStatus & LoggingTypes.STATE) != 0)
            log("STATE: configBeforeGetDeviceInfo");
        configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.LoadingDeviceList);
        }

    /**
     * Closes the background action opened by configBeforeGetDeviceInfo.
     */
    private void configAfterGetDeviceInfo() {
        if ((loggingStatus & LoggingTypes.STATE) != 0)
            log("STATE: configAfterGetDeviceInfo");
        configurationDelegate.finishBackgroundAction();
        }

    public void invokeAudioReconfiguration()
        {
        if (configurationDelegate != null)
            {
            if ((loggingStatus & LoggingTypes.STATE) != 0)
                log("STATE: invokeAudioReconfiguration");
            // Without a delegate, invokeAudioReconfiguration does nothing.
            configurationDelegate.promptAudioReconfiguration();
            }
        }

    public void forceAudioReconfiguration()
        {
        // Saved audio settings are reset and automatic configuration is turned on before
        // reopening.
        DeviceInfo.resetPreferences(this);
        doAutomaticConfiguration = true;
        if (isInOpenConnection())
            {
            // Closing and reopening makes the new open pass the auto-configuration callbacks to
            // Jni; a closed connection is left closed.
            closeConnection();
            openConnection();
            }
        }

    public enum AudioConfigurationSource { Unknown, Local, Server, AutoConfig;
        /**
         * Index order matches getInt: Unknown 0, Local 1, Server 2, AutoConfig 3.
         */
        private static AudioConfigurationSource TABLE[] = { Unknown, Local, Server, AutoConfig };
        static AudioConfigurationSource fromInt(int i)
            {
            // Out-of-range numbers give Unknown, so 3 is AutoConfig and 7 is Unknown.
            return i >= 0 && i < TABLE.length ? TABLE[i] : Unknown;
            }
        int getInt()
            {
            return this == Local ? 1 : this == Server ? 2 : this == AutoConfig ? 3 : 0;
            } }

    /**
     * Return the source of the current audio configuration: local, server, or auto-configuration.
     * @return The source of the current audio configuration
     */
    public AudioConfigurationSource getAudioConfigurationSource()
        {
        // The value comes from DeviceInfo; this class does not cache it.
        return DeviceInfo.getAudioConfigurationSource();
        }

    public void invokeAudioJackLocation()
        {
        if (configurationDelegate != null)
            {
            if ((loggingStatus & LoggingTypes.STATE) != 0)
                log("STATE: invokeAudioJackLocation");
            // Does nothing without a delegate, like invokeAudioReconfiguration.
            configurationDelegate.promptAudioJackLocation();
            }
        }

    }
