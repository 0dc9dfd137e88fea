/*
 * Picks and saves the audio configuration for the current phone model. It tries, in order, the
 * copy saved in SharedPreferences, the compiled-in JSON device list, a placeholder for emulators
 * and then an asynchronous server lookup; device lists are searched for an exact model match
 * before a prefix match. The result is held in the static theDeviceInfo and saved as JSON together
 * with the source it came from. A server load raises loadingFromServerFlag, and getDeviceInfo()
 * callers wait on loadingFromServerMonitor in a background thread until the load clears it. init()
 * must run first, because every preference access goes through the stored Ugi's context.
 */
package com.nordalio.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nordalio.api.Ugi.AudioConfigurationSource;

import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class DeviceInfo
{
    private static final boolean DEBUG_LOG = false;
    private static final boolean DEBUG_REMOVE_PREFERENCES_IN_INIT = false;
    private static final boolean DEBUG_DONT_FIND_LOCAL = false;
    private static final boolean DEBUG_DONT_LOAD_FROM_SERVER = false;
    private static final boolean DEBUG_ALWAYS_SEND_FIRST_CONNECTION = false;
            
    /**
     * Gson fills name, models and configuration from each JSON device entry; models holds the
     * names compared against Build.MODEL.
     */
    public String name;
    public List<String> models;
    public DeviceConfiguration configuration;
    
    /**
     * Set by init() and needed by getPreferences(), so preference methods cannot run before
     * init().
     */
    @SuppressLint("StaticFieldLeak")
    private static Ugi ugi;
    /**
     * The chosen entry, or null when none is known. determineDeviceInfo(), the server callback and
     * setAudioConfigurationFromAutoConfig replace it.
     */
    private static DeviceInfo theDeviceInfo;
    
    /**
     * Shape of both the compiled-in JSON and the server response; only devices is read here.
     */
    private static class DeviceInfoList
    {
        public int version;
        public String date;
        public List<DeviceInfo> devices;
    }
    
    /**
     * Returns null when the entry passes, or when it has no configuration or params. It returns
     * only the first problem found. Example: rate 32000 gives "Bad sample rate: 32000" before
     * samples per bit is checked.
     */
    private String validate()
    {
        if (configuration != null)
        {
            AudioConnectionParams params = configuration.getAudioConnectionParams();
            if (params != null)
            {
                int value = params.getSampleRate();
                if (value != 44100 && value != 48000)
                    return "Bad sample rate: " + value;

                value = params.getSamplesPerBit();
                if (value != 8 && value != 10 && value != 12 && value != 16 && value != 20 && value != 24 && value != 36 &&
                    value != 48 && value != 72)
                    return "Bad samples/bit: " + value;
            }
        }
        return null;
    }
    
    /**
     * Returns null on malformed JSON.
     */
    private static DeviceInfoList getCompiledInDevices()
    {
        // Parses the compiled-in JSON string again on every call; the reader is closed in finally
        // whether or not parsing succeeds.
        Gson gson = new Gson();
        Reader reader = null;
        try
        {
            reader = new StringReader(AndroidDevices.devices);
            return gson.fromJson(reader, DeviceInfoList.class);
        }
        catch (JsonSyntaxException ex)
        {
            Ugi.log("getCompiledInDevices: While parsing", ex);
            return null;
        }
        finally
        {
            Util.silentClose(reader);
        }
    }
    
    /**
     * Two passes: an exact match anywhere in the list wins over any prefix match. Example: with
     * entries "SM-G900" and then "SM-G900F", a device reporting "SM-G900F" gets the second entry.
     * Entries that fail validate() are logged but can still match. A null list gives null.
     */
    private static DeviceInfo findDeviceInList(String source, DeviceInfoList deviceInfoList)
    {            
        if (deviceInfoList != null)
        {
            String model = Build.MODEL;

            for (DeviceInfo info : deviceInfoList.devices)
            {
                String problem = info.validate();
                if (problem != null)
                    Ugi.log("Bad device info from " + source + ": " + info.name + ": " + problem);

                for (String knownModel : info.models)
                {
                    if (model.equals(knownModel))
                        return info;
                }
            }
            
            for (DeviceInfo info : deviceInfoList.devices)
            {
                for (String knownModel : info.models)
                {
                    if (model.startsWith(knownModel))
                        return info;
                }
            }
        }

        return null;
    }

    /**
     * The flag is raised before a server load is scheduled. Both exits of the server task clear it
     * under this lock and call notifyAll.
     */
    private static final Object loadingFromServerMonitor = new Object();
    private static boolean loadingFromServerFlag = false;
    
    public static interface GetDeviceInfoCompletion
    {
        /**
         * waitedForServer is true when the result was delivered after waiting for a server load.
         */
        void exec(DeviceInfo result, boolean waitedForServer);
    }
    
    public static void init(Ugi u, boolean loadIfNeeded)
    {
        // Stored before logging or lookup, because getPreferences() reads its context.
        ugi = u;
        logPreferences("init()");

        determineDeviceInfo(true, loadIfNeeded);
    }

    private static void determineDeviceInfo(boolean useCompiledIn, boolean loadIfNeeded)
    {
        // Cleared first, so an earlier choice does not survive when every source fails.
        theDeviceInfo = null;

        SharedPreferences shared = getPreferences();
        String deviceInfoJson = shared.getString(DEVICE_INFO_KEY, null);
        if (deviceInfoJson != null)
        {
            // A missing key reads as 0 and goes through AudioConfigurationSource.fromInt.
            AudioConfigurationSource infoSource = AudioConfigurationSource.fromInt(shared.getInt(INFO_SOURCE_KEY, 0));
            if (infoSource == AudioConfigurationSource.Local)
            {            
                // For a saved Local choice, the compiled-in list is searched again, so its current
                // entry takes priority over the saved copy. The saved JSON is the fallback when
                // the model is no longer listed.
                DeviceInfoList list = getCompiledInDevices();
                theDeviceInfo = findDeviceInList("compiled-in", list);
            }

            if (theDeviceInfo == null)
            {
                Gson gson = new Gson();
                theDeviceInfo = gson.fromJson(deviceInfoJson, DeviceInfo.class);
            }
        }

        if (theDeviceInfo == null)
        {
            if (useCompiledIn)
            {
                DeviceInfoList list = getCompiledInDevices();
                theDeviceInfo = findDeviceInList("compiled-in", list);
            }

            // Emulators get a placeholder with a default configuration and a time-stamped name, so
            // an emulator always ends with an entry here.
            if (Jni.isEmulator && theDeviceInfo == null)
            {
                theDeviceInfo = new DeviceInfo();
                theDeviceInfo.configuration = new DeviceConfiguration();
                theDeviceInfo.models = new ArrayList<>();
                theDeviceInfo.models.add(Build.MODEL);
                theDeviceInfo.name = "Emulator " + new Date().toString();                
            }

            // Anything found in this branch, including the emulator placeholder, is saved as
            // Local. On the next run that placeholder is not in the compiled-in list, so the saved
            // JSON is used. A server load starts only if allowed and the list was never loaded
            // from the server.
            if (theDeviceInfo != null)
                saveDeviceInfo(AudioConfigurationSource.Local);
            else if (loadIfNeeded && !shared.getBoolean(LIST_LOADED_FROM_SERVER_KEY, false))
            {
                // Raised before scheduling, so getDeviceInfo() calls made in the meantime wait
                // rather than return early.
                loadingFromServerFlag = true;
                loadDevicesFromServer();
            }
        }
    }
    
    /**
     * Writes the current entry as JSON, or removes the key when it is null; the source is written
     * in both cases, in one apply().
     */
    private static void saveDeviceInfo(AudioConfigurationSource infoSource)
    {
        SharedPreferences shared = getPreferences();
        SharedPreferences.Editor editor = shared.edit();

        if (theDeviceInfo != null)
        {
            Gson gson = new Gson();
            String json = gson.toJson(theDeviceInfo);
            editor.putString(DEVICE_INFO_KEY, json);
        }
        else
            editor.remove(DEVICE_INFO_KEY);

        editor.putInt(INFO_SOURCE_KEY, infoSource.getInt()).apply();

        logPreferences("saveDeviceInfo(" + infoSource + ")");
    }

    private static void loadDevicesFromServer()
    {
        // The delegate is checked when the task runs, not when it is scheduled.
        Util.runOnMainThreadDelayed(10, new Runnable()
        {
            @Override public void run()
            {
                // Checking is disabled, or there is no delegate: release waiters without touching theDeviceInfo.
                if (ugi.getConfigurationDelegate() == null || !ugi.getConfigurationDelegate().getCheckServerForUnknownDevices())
                {
                    synchronized (loadingFromServerMonitor)
                    {
                        loadingFromServerFlag = false;
                        loadingFromServerMonitor.notifyAll();
                    }

                    return;
                }

                String uri = "/firmware/devices?platform=android&model=" + UgiServer.urlEncode(Build.MODEL);
                UgiServer.getSingleton().apiGet(uri, DeviceInfoList.class, new UgiServer.ApiJsonCompletion<DeviceInfoList>()
                {
                    @Override
                    public void exec(DeviceInfoList result, int response)
                    {
                        if (result == null)
                            Ugi.log("Cannot load device list from server: " + response);
                        else
                        {
                            // This may set theDeviceInfo to null when no model matches. The save
                            // below then removes the stored JSON but still records Server as the
                            // source, and the loaded flag stops later lookups.
                            theDeviceInfo = findDeviceInList("server", result);
                            
                            SharedPreferences shared = getPreferences();
                            shared.edit().putBoolean(LIST_LOADED_FROM_SERVER_KEY, true).apply();

                            saveDeviceInfo(AudioConfigurationSource.Server);
                            Jni.updateRotation();
                        }

                        // Waiters are released whether the request succeeded or failed.
                        synchronized (loadingFromServerMonitor)
                        {
                            loadingFromServerFlag = false;
                            loadingFromServerMonitor.notifyAll();
                        }
                    }
                });
            }
        });
    }

    public static DeviceInfo getDeviceInfoAfterLoaded()
    {
        // Returns the current value at once, without waiting for a pending server load.
        return theDeviceInfo;
    }

    /**
     * With no load pending, the completion runs on the caller's thread with false, and the method
     * returns false. Otherwise a background thread waits for the load, the completion runs on the
     * main thread with true, and the method returns true.
     */
    public static boolean getDeviceInfo(final GetDeviceInfoCompletion completion)
    {
        if (!loadingFromServerFlag)
        {
            completion.exec(theDeviceInfo, false);
            return false;
        }

        Util.runInBackground(new Runnable()
        {
            @Override public void run()
            {
                // The flag is tested under the lock before each wait, so a load that ends first is
                // not missed. The outer loop waits again after an interrupt.
                do
                {
                    try
                    {
                        synchronized (loadingFromServerMonitor)
                        {
                            while (loadingFromServerFlag)
                                loadingFromServerMonitor.wait();
                        }
                    }
                    catch (InterruptedException ex)
                    {
                        Ugi.log("Interrupted while waiting in getDeviceInfo");
                    }
                }
                while (loadingFromServerFlag);

                Util.runOnMainThread(new Runnable()
                {
                    @Override public void run()
                    {
                        completion.exec(theDeviceInfo, true);
                    }
                });
            }
        });

        return true;
    }
    
    public static void setAudioConfigurationFromAutoConfig(Ugi ugi, boolean success, AudioConnectionParams params, int elapsedSeconds)
    {
        // A null params is replaced by a new one holding the current defaults.
        if (params == null)
            params = new AudioConnectionParams();
        
        // With no entry yet, an "Unknown" entry for this model is created, so the auto-configured
        // params have somewhere to live.
        if (theDeviceInfo == null)
        {
            theDeviceInfo = new DeviceInfo();
            theDeviceInfo.configuration = new DeviceConfiguration();
            theDeviceInfo.models = new ArrayList<>();
            theDeviceInfo.models.add(Build.MODEL);
            theDeviceInfo.name = "Unknown " + new Date().toString();
        }
        
        theDeviceInfo.configuration.setAudioConnectionParams(params);
        // The params are saved as AutoConfig whether or not success is true; success only goes
        // into the report.
        saveDeviceInfo(AudioConfigurationSource.AutoConfig);
        reportAutoConfig(ugi, success, elapsedSeconds);
    }
    
    /**
     * Payload passed to apiPost for the automatic-configuration report.
     */
    private static class AutoConfigReport
    {
        DeviceInfo deviceInfo;
        boolean success;
        int apiLevel;
        String androidManufacturer;
        String androidProduct;
        String androidBrand;
        String androidDevice;
        String sdkVersion;
        String firmwareVersion;
        int hardwareRevision;
        Date date;
        int defaultSampleRate;
        int elapsedSeconds;
        boolean volumeAtMaximum;
        boolean failedSettingVolume;
        boolean successSettingVolume;
        int serialNumber;
    }
    
    /**
     * Sent only if there is a delegate and it allows it, and the response is ignored. serialNumber
     * stays 0 unless the delegate allows sending it.
     */
    private static void reportAutoConfig(Ugi ugi, boolean success, int elapsedSeconds)
    {
        if (ugi.getConfigurationDelegate() == null || !ugi.getConfigurationDelegate().getSendFirstConnectionAndAutomaticConfigurationReports())
        {
            Ugi.log("Automatic configuration report not sent");
            return;
        }
        
        AutoConfigReport argument = new AutoConfigReport();
        
        // Built fresh, so the report carries the sample rate that defaults give on this device,
        // not the rate in the saved params.
        AudioConnectionParams defaults = new AudioConnectionParams();
        argument.defaultSampleRate = defaults.getSampleRate();
        argument.androidManufacturer = Build.MANUFACTURER;
        argument.androidProduct = Build.PRODUCT;
        argument.androidBrand = Build.BRAND;
        argument.androidDevice = Build.DEVICE;
        argument.deviceInfo = theDeviceInfo;
        argument.success = success;
        argument.apiLevel = Build.VERSION.SDK_INT;
        argument.sdkVersion = ugi.getSdkVersionMajor() + "." + ugi.getSdkVersionMinor() + "." + ugi.getSdkVersionBuild();
        argument.firmwareVersion = ugi.getFirmwareVersionMajor() + "." + ugi.getFirmwareVersionMinor() + "." + ugi.getFirmwareVersionBuild();
        argument.hardwareRevision = ugi.getReaderHardwareRevision();
        argument.date = new Date();
        argument.elapsedSeconds = elapsedSeconds;
        argument.volumeAtMaximum = Jni.volumeAtMaximum;
        argument.failedSettingVolume = Jni.failedSettingVolume;
        argument.successSettingVolume = Jni.successSettingVolume;
        // serialNumber stays 0 unless the delegate allows sending the reader's serial number.
        if (ugi.getConfigurationDelegate().getSendGrokkerSerialNumber())
            argument.serialNumber = ugi.getReaderSerialNumber();

        UgiServer.getSingleton().apiPost("/firmware/deviceAutoConfig", argument, String.class, new UgiServer.ApiJsonCompletion<Object>()
        {
            @Override public void exec(Object result, int responseCode)
            {
            }
        });
    }
    
    /**
     * Payload passed to apiPost for the first-connection report.
     */
    private static class FirstConnectionReport
    {
        String model;
        AudioConfigurationSource audioConfigurationSource;
        DeviceInfo deviceInfo;
        int apiLevel;
        String androidManufacturer;
        String androidProduct;
        String androidBrand;
        String androidDevice;
        String sdkVersion;
        String firmwareVersion;
        int hardwareRevision;
        Date date;
        boolean volumeAtMaximum;
        boolean failedSettingVolume;
        boolean successSettingVolume;
        int serialNumber;
    }
    
    /**
     * The delegate is called with no null check, so one must be set before this runs. The report
     * is skipped once a post has been recorded as reported.
     */
    public static void reportConnectedIfFirstConnection(Ugi ugi)
    {
        if (!ugi.getConfigurationDelegate().getSendFirstConnectionAndAutomaticConfigurationReports())
            return;
        
        SharedPreferences shared = getPreferences();    
        if (shared.getBoolean(CONNECTION_REPORTED_KEY, false))
            return;
        
        FirstConnectionReport argument = new FirstConnectionReport();
        
        argument.model = Build.MODEL;
        argument.audioConfigurationSource = ugi.getAudioConfigurationSource();
        argument.androidManufacturer = Build.MANUFACTURER;
        argument.androidProduct = Build.PRODUCT;
        argument.androidBrand = Build.BRAND;
        argument.androidDevice = Build.DEVICE;
        argument.deviceInfo = theDeviceInfo;
        argument.apiLevel = Build.VERSION.SDK_INT;
        argument.sdkVersion = ugi.getSdkVersionMajor() + "." + ugi.getSdkVersionMinor() + "." + ugi.getSdkVersionBuild();
        argument.firmwareVersion = ugi.getFirmwareVersionMajor() + "." + ugi.getFirmwareVersionMinor() + "." + ugi.getFirmwareVersionBuild();
        argument.hardwareRevision = ugi.getReaderHardwareRevision();
        argument.date = new Date();
        argument.volumeAtMaximum = Jni.volumeAtMaximum;
        argument.failedSettingVolume = Jni.failedSettingVolume;
        argument.successSettingVolume = Jni.successSettingVolume;
        if (ugi.getConfigurationDelegate().getSendGrokkerSerialNumber())
            argument.serialNumber = ugi.getReaderSerialNumber();
        
        UgiServer.getSingleton().apiPost("/firmware/deviceFirstConnection", argument, String.class, new UgiServer.ApiJsonCompletion<Object>()
        {
            @Override public void exec(Object result, int responseCode)
            {
                // The reported flag is set only on HTTP 200, so a failed post is tried again on a
                // later call.
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    SharedPreferences shared = getPreferences();
                    shared.edit().putBoolean(CONNECTION_REPORTED_KEY, true).apply();
                }
            }
        });
    }
        
    public static boolean getConnectedOnce()
    {
        // The connected-once flag is stored apart from the reported flag. deletePreferences() is
        // the only method here that clears it.
        return getPreferences().getBoolean(CONNECTED_ONCE_KEY, false);
    }
    
    public static void setConnectedOnce()
    {
        SharedPreferences shared = getPreferences();
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(CONNECTED_ONCE_KEY, true).apply();
    }
    
    /**
     * Removes all five keys in one apply(), which also clears the server-loaded and
     * connection-reported flags.
     */
    private static void deletePreferences()
    {
        SharedPreferences shared = getPreferences();
        SharedPreferences.Editor e = shared.edit();
        e.remove(DEVICE_INFO_KEY);
        e.remove(LIST_LOADED_FROM_SERVER_KEY);
        e.remove(INFO_SOURCE_KEY);
        e.remove(CONNECTION_REPORTED_KEY);
        e.remove(CONNECTED_ONCE_KEY);
        e.apply();
    }
        
    // Cycles the configuration source: auto-config -> local -> server -> auto-config
    public static void resetPreferences(Ugi ugi)
    {
        SharedPreferences shared = getPreferences();
        // The source is read before the delete, which would otherwise reset it to the default.
        AudioConfigurationSource infoSource = AudioConfigurationSource.fromInt(shared.getInt(INFO_SOURCE_KEY, 0));
        deletePreferences();
        
        switch (infoSource)
        {
            case Local:
                // STATE logging enables these state messages.
                if ((ugi.getLoggingStatus() & Ugi.LoggingTypes.STATE) != 0)
                    Ugi.log("STATE: resetPreferences: moving from local to server");
                // With nothing saved any more, this skips the compiled-in list; because the
                // server-loaded flag was cleared, a server load starts unless an emulator
                // placeholder is made.
                determineDeviceInfo(false, true);
                break;
                
            case Server:
                if ((ugi.getLoggingStatus() & Ugi.LoggingTypes.STATE) != 0)
                    Ugi.log("STATE: resetPreferences: moving from server to auto-config");
                // Neither the compiled-in list nor the server is used, so outside an emulator
                // theDeviceInfo stays null and nothing is saved, which leaves the choice to
                // auto-config.
                determineDeviceInfo(false, false);
                break;

            default:
                if ((ugi.getLoggingStatus() & Ugi.LoggingTypes.STATE) != 0)
                    Ugi.log("STATE: resetPreferences: moving from auto-config to local");
                determineDeviceInfo(true, true);
                break;
        }
    }
    
    public static AudioConfigurationSource getAudioConfigurationSource()
    {
        SharedPreferences shared = getPreferences();
        // Returns fromInt(0) when no source was ever saved.
        int value = shared.getInt(INFO_SOURCE_KEY, 0);
        return AudioConfigurationSource.fromInt(value);
    }

    // Keys for SDK preferences
    private static final String DEVICE_INFO_KEY = "deviceInfo";
    private static final String LIST_LOADED_FROM_SERVER_KEY = "listLoadedFromServer";
    private static final String INFO_SOURCE_KEY = "configSource";
    private static final String CONNECTION_REPORTED_KEY = "connectionReported";
    private static final String CONNECTED_ONCE_KEY = "connectedOnce";
    
    /**
     * Every key lives in one private preferences file, reached through the context of the Ugi
     * stored by init().
     */
    private static SharedPreferences getPreferences()
    {
        return ugi.getContext().getSharedPreferences("com.nordalio.discovergrok", Context.MODE_PRIVATE);        
    }
    
    private static void logPreferences(String event)
    {
    }
    
    private static boolean isPD67 = false;
    private static boolean isPD67_initialized = false;

    /**
     * The prefix test on Build.MODEL runs on the first call only; later calls return the cached
     * result.
     */
    public static boolean getIsPD67()
    {
        if (!isPD67_initialized)
        {
            isPD67 = Build.MODEL.startsWith("TURCK-PD67");
            isPD67_initialized = true;
        }

        return isPD67;
    }

    
    @Override
    public String toString()
    {
        // Reads models.size(), so models must be non-null when this is called.
        return "name: " + name + ", " + models.size() + " models, " + configuration;
    }
}
