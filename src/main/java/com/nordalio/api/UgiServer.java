/*
 * Singleton client for a JSON HTTP service and for file downloads, with logging gated by a debug
 * level. JSON calls flow from apiGet or apiPost through apiCommonJson, which treats only HTTP 200
 * as success and parses the body into a caller-given class, then down to apiGeneric, which
 * prefixes serverUrlBase and hands the request to Util. Downloads either go through Util
 * (loadFile) or run an HttpURLConnection copy loop in the background (loadFileWithProgress), which
 * the main thread can cancel through a shared synchronized token list. loadFileWithCancel wraps
 * that loop with a progress dialog, and FileLoader keeps one endpoint's parsed result fresh by
 * reloading it on a timer and notifying listeners.
 */
package com.nordalio.api;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class UgiServer {


    // ====================================================================================================================================================
    // Global singleton instance
    // ====================================================================================================================================================

    private static final UgiServer singleton = new UgiServer();
    public static UgiServer getSingleton() {
        return singleton;
    }

    /**
     * Private so that the singleton is the only instance.
     */
    private UgiServer() {}



    // ====================================================================================================================================================
    // Properties
    // ====================================================================================================================================================

    private String serverUrlBase = "https://api.server.example";

    public String getServerUrlBase() {
        return serverUrlBase;
    }
    public void setServerUrlBase(String serverUrlBase) {
        this.serverUrlBase = serverUrlBase;
    }


    /**
     * Used for both connect and read timeouts; loadFileWithProgress multiplies it by 1000 and
     * truncates to int, so 15 becomes 15,000 ms and 2.5 becomes 2,500 ms.
     */
    private double timeoutSeconds = 15;
    public double getTimeoutSeconds() {
        return timeoutSeconds;
    }
    public void setTimeoutSeconds(double timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Order matters: the checks below compare ordinals, so each level includes every level before
     * it, and reordering the constants changes which messages are logged.
     */
    public enum DebugLevels {
        None, Error, OneLine, Data, Verbose
    }

    private DebugLevels debugLevel = DebugLevels.None;
    public DebugLevels getDebugLevel() {
        return debugLevel;
    }
    public void setDebugLevel(DebugLevels value) {
        debugLevel = value;
    }

    /**
     * True when the current level is at or past the asked level; with the level set to Data
     * (ordinal 3), asking for OneLine (2) gives true and asking for Verbose (4) gives false. With
     * None set, every check fails except one for None itself.
     */
    public boolean isDebugLevelOrAbove(DebugLevels argDebugLevel) {
        return debugLevel.ordinal() >= argDebugLevel.ordinal();
    }

    /**
     * Same result as isDebugLevelOrAbove(DebugLevels.Verbose).
     */
    public boolean useVerboseDebug() {
        return debugLevel.ordinal() >= DebugLevels.Verbose.ordinal();
    }



    // ====================================================================================================================================================
    // API
    // ====================================================================================================================================================

    public interface ApiGenericCompletion {
        void exec (byte[] data, int responseCode, String message);
    }
    public interface ApiJsonCompletion<T> {
        /**
         * data is null whenever the status is not 200 or the body is absent, so callers must check
         * it before use.
         */
        void exec (T data, int responseCode);
    }

    /**
     * Sends every request with a JSON content type, even when requestData is null as for GET; the
     * target URL is serverUrlBase followed by path. Response headers from Util are dropped here.
     */
    public void apiGeneric (String path, String method, byte[] requestData, final ApiGenericCompletion completion) {
        final ApiGenericCompletion _completion = completion;
        Util.loadUrlToByteArrayLow(
                serverUrlBase + path,
                method,
                requestData, "application/json; charset=utf-8",
                timeoutSeconds,
                isDebugLevelOrAbove(DebugLevels.Verbose),
                new Util.LoadUrlToByteArrayCompletion() {
                    @Override
                    public void exec(byte[] data, int responseCode, String message, Map<String, List<String>> responseHeaders) {
                        // Logs the body size, counting a null body as 0 bytes.
                        if (isDebugLevelOrAbove(DebugLevels.Data))
                            Ugi.log("   RETURN: " + (data == null ? 0 : data.length) + " bytes");
                        _completion.exec(data, responseCode, message);
                    }
                }
        );
    }

    /**
     * Any status other than 200, including other 2xx codes such as 204, yields null, as does a 200
     * with no body. The cast to T is unchecked, so jsonClass must match the T the caller expects,
     * or a ClassCastException surfaces where the caller uses the result.
     */
    public <T> void apiCommonJson (String path, String method, byte[] requestData, final Class jsonClass, final ApiJsonCompletion<T> completion) {
        final ApiJsonCompletion<T> _completion = completion;
        apiGeneric(path, method, requestData, new ApiGenericCompletion() {
            @Override
            public void exec(byte[] data, int responseCode, String message) {

                if (responseCode != HttpURLConnection.HTTP_OK) {

                    // An error was signaled by the server (4XX, 5XX)
                    if (isDebugLevelOrAbove(DebugLevels.Error))
                        Ugi.log( "   SERVER ERROR: " + responseCode);
                    _completion.exec(null, responseCode);

                } else {

                    // Successful result was received from the server
                    if (data == null) {
                        _completion.exec(null, responseCode);
                    } else {
                        T result = (T) Util.jsonObjectFromByteArray(data, jsonClass);
                        _completion.exec(result, responseCode);
                    }
                }
            }
        });
    }


    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // API GET
    // ----------------------------------------------------------------------------------------------------------------------------------------------------

    public void apiGet (String path, final Class jsonClass, final ApiJsonCompletion<?> completion) {
        // GET carries no request body, so null is passed as requestData.
        if (isDebugLevelOrAbove(DebugLevels.OneLine))
            Ugi.log("GET: " + path);
        apiCommonJson(path, "GET", null, jsonClass, completion);
    }
    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // API POST
    // ----------------------------------------------------------------------------------------------------------------------------------------------------

    public void apiPost (String path, Object requestParams, final Class jsonClass, final ApiJsonCompletion<?> completion) {
        if (isDebugLevelOrAbove(DebugLevels.OneLine))
            Ugi.log("PUT: " + path);

        // The request object is serialized to a JSON string before the call, so it must be
        // something Util.jsonObjectToString can serialize.
        String requestStringJson = Util.jsonObjectToString(requestParams, false);
        if (isDebugLevelOrAbove(DebugLevels.Data))
            Ugi.log("   PARAMS: " + requestStringJson);

        // String.getBytes() uses the platform default charset, which on Android is UTF-8, matching
        // the charset named in apiGeneric's content type.
        byte[] requestData = requestStringJson.getBytes();
        apiCommonJson(path, "POST", requestData, jsonClass, completion);
    }
    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // API Utility
    // ----------------------------------------------------------------------------------------------------------------------------------------------------

    public static String urlEncode (String val)  {
        // On an encoding failure the input is logged and returned unencoded rather than throwing.
        try {
            return URLEncoder.encode(val, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Ugi.log("urlEncode: " + val, ex);
            return val;
        }
    }


    // ====================================================================================================================================================
    // Load file
    // ====================================================================================================================================================

    //----------------------------------------------------------------------------
    // loadFile
    //----------------------------------------------------------------------------

    public interface LoadFileCompletion {
        void exec (int responseCode, String error, Map<String, List<String>> responseHeaders);
    }

    /**
     * Unlike loadFileWithProgress, path is passed to Util as given, without serverUrlBase in
     * front, so it must be a full URL. The length logged on success is read from destinationFile
     * on disk.
     */
    public void loadFile (final String path, final File destinationFile, final LoadFileCompletion completion) {

        Util.loadUrlToFile(
                path,
                destinationFile,
                "GET",
                null, null,
                timeoutSeconds,
                isDebugLevelOrAbove(DebugLevels.Verbose),
                new Util.LoadUrlToFileCompletion() {
                    @Override
                    public void exec(int responseCode, String error, int length, Map<String, List<String>> responseHeaders) {
                        if (isDebugLevelOrAbove(DebugLevels.OneLine)) {
                            if (responseCode == HttpURLConnection.HTTP_OK)
                                Ugi.log("LOAD FILE: " + path + " -- " + destinationFile.length() + " bytes");
                            else
                                Ugi.log("LOAD FILE: " + path + " -- error " + responseCode + " -- " + error);
                        }

                        completion.exec(responseCode, error, responseHeaders);
                    }
                }
        );
    }
    // ----------------------------------------------------------------------------
    // loadFileWithCancel
    // ----------------------------------------------------------------------------

    public void loadFileWithCancel (final Context context, final String path, final File destinationFile, final String title, final LoadFileWithProgressCompletion completion) {

        // Clears any file from an earlier run before the download starts writing.
        destinationFile.delete();

        // One-element array so the cancel Runnable, built before loadFileWithProgress returns the
        // token, can read the token once it is stored below; a captured local would have to be
        // final and already assigned.
        final Object[] token = new Object[1];

        // The dialog starts at 0%, and its cancel action removes the token, which stops the
        // background loop at its next chunk.
        final Object dialog = UgiUiUtil.showCancel(
                context,
                title,
                "0%",
                new Runnable() {
                    @Override
                    public void run() {
                        loadFileCancel (token[0]);
                    }
                }
        );


        token[0] = loadFileWithProgress(
                path,
                destinationFile,
                new LoadFileWithProgressCompletion() {
                    @Override
                    public void exec(int responseCode, String error, boolean cancelled) {
                        // The dialog is hidden on every reported outcome, including cancellation,
                        // before the caller's completion runs.
                        UgiUiUtil.hideUI(dialog);
                        completion.exec(responseCode, error, cancelled);
                    }
                },
                new LoadFileProgressCallback() {
                    @Override
                    public void exec(final int bytesRead, final int bytesTotal) {
                        // Progress arrives on the background download thread, so the dialog update
                        // is posted to the main thread.
                        Util.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The 100L forces long arithmetic. For example, 30,000,000 bytes ×
                                // 100 = 3,000,000,000, which exceeds the int maximum of
                                // 2,147,483,647. As a worked case, 1,500,000 of 3,000,000 bytes
                                // gives 50. An empty or unknown length (0 or -1) shows 0.
                                int percent = (bytesTotal > 0) ? (int)(bytesRead * 100L / bytesTotal) : 0;

                                UgiUiUtil.updateAlert(dialog, percent + "%");
                            }
                        });
                    }
                }
        );

    }
    // ----------------------------------------------------------------------------
    // loadFileWithProgress
    // ----------------------------------------------------------------------------

    public interface LoadFileProgressCallback {
        /**
         * Called on the background thread, once with 0 bytes read before any data and then after
         * each chunk; bytesTotal is the reported content length, which may be -1.
         */
        void exec (int bytesRead, int bytesTotal);
    }

    public interface LoadFileWithProgressCompletion {
        /**
         * cancelled is true only when the token was removed during the copy loop, and then
         * responseCode is 0 and error is null; an IOException gives responseCode -1 and the
         * exception message.
         */
        void exec (int responseCode, String error, boolean cancelled);
    }

    private final Random tokenRandom = new Random();
    /**
     * Tokens of downloads still running; the main thread removes them to cancel or on completion
     * while the background loop checks membership, hence the synchronized wrapper.
     */
    private final List<Long> loadFileTokens = Collections.synchronizedList(new ArrayList<Long>());

    /**
     * Returns the token at once and does the download on a background thread; pass the token to
     * loadFileCancel to stop it. Completions are posted to the main thread.
     */
    public Object loadFileWithProgress (final String path, final File destinationFile, final LoadFileWithProgressCompletion completion, final LoadFileProgressCallback fileProgressCallback) {

        if (isDebugLevelOrAbove(DebugLevels.OneLine))
            Ugi.log("LOAD FILE: " + path + " -- start");

        // Registered before the background work starts, so the loop's first check finds it unless
        // it was already cancelled.
        final long token = tokenRandom.nextLong();
        loadFileTokens.add(token);

        Util.runInBackground(new Runnable() {
            @Override
            public void run() {

                InputStream in = null;
                FileOutputStream out = null;
                HttpURLConnection urlConnection = null;

                int responseCode, contentLength;
                String responseMessage;

                try {
                    URL url = new URL(serverUrlBase + path);

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // Truncation to int turns a timeout below one millisecond into 0, which
                    // HttpURLConnection treats as no timeout.
                    urlConnection.setConnectTimeout((int)(timeoutSeconds * 1000));
                    urlConnection.setReadTimeout((int)(timeoutSeconds * 1000));
                    urlConnection.connect();

                    responseCode = urlConnection.getResponseCode();
                    responseMessage = urlConnection.getResponseMessage();

                    // Only a 200 body is copied; any other status skips the body and deletes the
                    // destination file.
                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        contentLength = urlConnection.getContentLength();
                        // getContentLength gives -1 when the server sends no length, and that
                        // value is what progress reports carry as the total.
                        fileProgressCallback.exec(0, contentLength);

                        in = urlConnection.getInputStream();
                        out = new FileOutputStream(destinationFile);

                        byte[] data = new byte[4096];
                        int total = 0, count;
                        while (true) {

                            // Checked before each 4096-byte read, so a cancel takes effect after
                            // at most one more chunk; the token is already gone, so this path does
                            // not remove it, and the finally block still closes the output and
                            // disconnects.
                            if (! loadFileTokens.contains(token)) {
                                if (isDebugLevelOrAbove(DebugLevels.OneLine))
                                    Ugi.log("LOAD FILE: " + path + " -- cancelled");
                                Util.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        completion.exec(0, null, true);
                                    }
                                });
                                return;
                            }

                            count = in.read(data);
                            // read returns -1 at end of stream; 0 is treated as the end as well.
                            if (count <= 0)
                                break;
                            total += count;

                            out.write(data, 0, count);

                            fileProgressCallback.exec(total, contentLength);
                        }

                        if (isDebugLevelOrAbove(DebugLevels.OneLine))
                            Ugi.log("LOAD FILE: " + path + " -- finish, " + destinationFile.length() + " bytes" + (contentLength == destinationFile.length() ? "" : " -- expected " + contentLength + " bytes"));
                        // A file whose size differs from the reported length is deleted; -1 never
                        // equals a file length, so downloads with no reported length are deleted
                        // too. The completion still reports the HTTP status, so a 200 does not by
                        // itself mean the file exists.
                        if (contentLength != destinationFile.length())
                            destinationFile.delete();

                    } else {

                        if (isDebugLevelOrAbove(DebugLevels.OneLine))
                            Ugi.log("LOAD FILE: " + path + " -- error " + responseCode + " -- " + responseMessage);
                        destinationFile.delete();

                    }


                    // The token is removed on the main thread just before the completion, so a
                    // later loadFileCancel finds nothing to remove.
                    Util.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            loadFileTokens.remove(token);
                            completion.exec(responseCode, responseMessage, false);
                        }
                    });

                }

                catch (final IOException ex) {

                    if (isDebugLevelOrAbove(DebugLevels.OneLine))
                        Ugi.log("LOAD FILE: " + path +  " -- exception " + ex.getMessage());
                    destinationFile.delete();

                    Util.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            loadFileTokens.remove(token);
                            completion.exec(-1, ex.getMessage(), false);
                        }
                    });

                }

                finally {
                    // Also runs after the cancel return; out is still null when no body was
                    // copied.
                    Util.silentClose(out);
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            }
        });

        return token;
    }
    /**
     * Removing the token is the whole cancel and only matters while the background loop is
     * running. The token is the boxed Long returned by loadFileWithProgress, and
     * List.remove(Object) matches it by equals.
     */
    public void loadFileCancel (Object token) {
        loadFileTokens.remove(token);
    }


    //----------------------------------------------------------------------------
    // FileLoader class
    //----------------------------------------------------------------------------

    public static class FileLoader<JsonClass> {

        /**
         * FileLoader fetches path with apiGet as soon as it is built, keeps the last parsed
         * result, and reloads on a timer, notifying listeners after each completed load.
         */
        private String path;
        private final Class jsonClass;
        /**
         * Holds the last non-null result; a failed reload leaves it unchanged, and only setPath
         * clears it.
         */
        private JsonClass data;
        /**
         * Status of the most recent completed load, whether or not it succeeded.
         */
        private int responseCode;
        public JsonClass getData() {
            return data;
        }
        public int getResponseCode() {
            return responseCode;
        }
        /**
         * Set when the path changes while a request may be in flight, so the completion for the
         * old path discards its result and loads again.
         */
        private boolean channelChangedSinceLoad = false;
        public FileLoader (String endpointPath, Class endpointResultClass) {
            path = endpointPath;
            jsonClass = endpointResultClass;
            // Created before load() so the list exists when the completion calls callListeners.
            listeners = new ArrayList<Runnable>();
            load();
        }
        private final List<Runnable> listeners;
        /**
         * Clears data and notifies listeners at once, so they see null until the new path loads.
         * If a request is already running, load() returns early and the flag makes its completion
         * restart with the new path.
         */
        public void setPath (String val) {
            path = val;
            data = null;
            channelChangedSinceLoad = true;
            load();
            callListeners();
        }
        /**
         * A listener added after data has loaded runs immediately instead of waiting for the next
         * reload; returning it lets the caller create it inline and keep it for removeListener.
         */
        public Runnable addListener (Runnable listener) {
            listeners.add(listener);
            if (data != null)
                listener.run();
            return listener;
        }
        public void removeListener (Runnable listener) {
            listeners.remove(listener);
        }
        protected void callListeners() {
            // Listeners run synchronously in the order added, on whichever thread calls this.
            for (Runnable r : listeners)
                r.run();
        }

        private boolean loading = false;
        /**
         * The loading flag allows one request at a time; calls made while one is running return
         * without effect. The completion clears the flag first so that its follow-up load can
         * start.
         */
        public void load() {

            if (loading)
                return;
            loading = true;
            channelChangedSinceLoad = false;

            UgiServer.getSingleton().apiGet(path, jsonClass, new UgiServer.ApiJsonCompletion<JsonClass>() {
                @Override
                public void exec(JsonClass data, int responseCode) {
                    loading = false;

                    // The result belongs to the old path, so it is dropped and a new request
                    // starts right away with no delay.
                    if (channelChangedSinceLoad) {
                        load();
                        return;
                    }

                    // A failed reload keeps the data of the last successful load.
                    FileLoader.this.responseCode = responseCode;
                    if (data != null)
                        FileLoader.this.data = data;
                    callListeners();

                    // The first argument tells whether any load has succeeded. For example, a
                    // success gives 6 × 60 × 60 = 21,600 s, while a first-time error gives 10 s.
                    int reloadSeconds = getReloadDelaySeconds(FileLoader.this.data != null, responseCode == HttpURLConnection.HTTP_OK);
                    // Each completed load schedules the next, so reloads keep going; 21,600 s
                    // becomes 21,600,000 ms, well within int range.
                    Util.runOnMainThreadDelayed(reloadSeconds * 1000, new Runnable() {
                        @Override
                        public void run() {
                            load();
                        }
                    });
                }
            });
        }

        private final int RELOAD_AFTER_ERROR_WITH_NEVER_SUCCESSFUL_SECONDS = 10;
        private final int RELOAD_AFTER_ERROR_WITH_PREVIOUSLY_SUCCESSFUL_SECONDS = 5 * 60;
        private final int RELOAD_AFTER_SUCCESS_SECONDS = 6 * 60 * 60;

        /**
         * With no data held, the delay is 10 s whatever the status; with data held, a 200 gives 6
         * hours and any other status gives 5 minutes. After setPath clears data, errors fall back
         * to 10 s until the new path succeeds.
         */
        protected int getReloadDelaySeconds (boolean haveLoadedSuccessfully, boolean previousLoadWasSuccessful) {

            if (! haveLoadedSuccessfully) {
                return RELOAD_AFTER_ERROR_WITH_NEVER_SUCCESSFUL_SECONDS;
            } else if (previousLoadWasSuccessful) {
                return RELOAD_AFTER_SUCCESS_SECONDS;
            } else {
                return RELOAD_AFTER_ERROR_WITH_PREVIOUSLY_SUCCESSFUL_SECONDS;
            }
        }

    }


}
