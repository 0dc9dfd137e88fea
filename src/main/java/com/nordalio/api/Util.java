/*
 * Static helpers shared across the package: hex and UTF-8 conversions, thread dispatch, HTTP
 * requests, file and stream copying, Gson-based JSON reading and writing, and Android battery
 * queries. An HTTP load runs its blocking request on a fresh background thread through
 * loadUrlToByteArrayOrFile, which fills one-element arrays and a header map. The caller's callback
 * is then posted to the Handler made in init. init must therefore run before any runOnMainThread
 * call or URL load, and on the thread meant to receive callbacks. File and JSON helpers build on
 * copyStreamToStream and close their own streams through the silentClose overloads.
 */
package com.nordalio.api;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; the only state is the Handler that init sets.
 */
public class Util {
    /********************************************************
                        LOW LEVEL 
     ********************************************************/
    private static Handler mainThreadHandler;

    /**
     * Handler with no arguments binds to the Looper of the calling thread, so whichever thread
     * calls init is where runOnMainThread and runOnMainThreadDelayed run their work; calling init
     * again replaces the Handler.
     */
    static void init() {
        mainThreadHandler = new Handler();
    }

    /**
     * Two nulls are equal and a null never equals a non-null; otherwise String.equals decides.
     */
    public static boolean stringsEqual(String s1, String s2) {
        if (s1 != null)
            return s1.equals(s2);
        else
            return (s2 == null);
    }

    public static byte[] copyByteArray(byte[] source) {
        // A null source yields null rather than an exception; clone gives a new array holding the
        // same bytes.
        return ((source != null) ? source.clone() : null);
    }

    public static String byteArrayToHexString(byte[] ba) {
        if (ba == null)
            return null;

        // Two hex digits per byte, so the builder is sized exactly; output uses uppercase A-F with
        // no separators.
        StringBuilder sb = new StringBuilder(ba.length * 2);
        for (byte b : ba) {
            // Java bytes are signed, so b >> 4 sign-extends: for 0xAB (-85) it gives -6, and & 0xf
            // turns that into 10, which becomes 'A'; without the mask negative bytes would give
            // wrong characters.
            sb.append(NibbleToChar(b >> 4 & 0xf));
            sb.append(NibbleToChar(b & 0xf));
        }
        return sb.toString();
    }

    private static char NibbleToChar(int nibble) {
        // Values 0-9 count up from '0' and 10-15 count up from 'A' after subtracting 10, e.g. 11
        // gives 'A' - 10 + 11 = 'B'.
        return (char)(nibble + ((nibble < 10) ? '0' : 'A' - 10));
    }

    public static String byteArrayToUTF8String(byte[] ba) {
        if (ba == null)
            return null;

        // Every Java platform must support UTF-8, so the catch is not expected to run; if it did,
        // the result would be null.
        try {
            return new String(ba, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Ugi.log("byteArrayToUTF8String", ex);
        }
        return null;
    }

    public static byte[] hexStringToByteArray(String s) {
        // Each output byte takes two characters, read from the start; length / 2 rounds down, so
        // with an odd length the last character is not read. A null s throws.
        byte[] ba = new byte[s.length() / 2];
        for (int i=0; i<ba.length; i++) {
            int highNibble = CharToNibble(s.charAt(i * 2));
            if (highNibble == -1)
                return null;    // Illegal hex digit

            int lowNibble = CharToNibble(s.charAt(i * 2 + 1));
            if (lowNibble == -1)
                return null;    // Illegal hex digit

            // For "0aFF", '0' and 'a' give 0x0A, then 'F' and 'F' give 0xFF, stored as byte -1.
            ba[i] = (byte)((highNibble << 4) | lowNibble);
        }
        return ba;
    }

    public static int hexStringToInt(String s) {
        // Each digit shifts the total left four bits. Parsing stops at the first non-hex character
        // and returns the value built so far, e.g. "1Fz" yields 0x1F = 31, while "" or "z" yields
        // 0.
        int ret = 0;
        for (int i=0; i<s.length(); i++) {
            int nibble = CharToNibble(s.charAt(i));
            if (nibble == -1)
                return ret;

            ret = (ret << 4) | nibble;
        }
        return ret;
    }

    /**
     * Accepts both letter cases; -1 marks a non-hex character for the callers above.
     */
    private static int CharToNibble(char c) {
        if (c >= '0' && c <= '9')
            return (c - '0');

        if (c >= 'a' && c <= 'f')
            return (c - 'a' + 10);

        if (c >= 'A' && c <= 'F')
            return (c - 'A' + 10);

        return -1;
    }

    /**
     * Null in gives null out; an encoding failure is logged together with the string and also
     * returns null.
     */
    public static byte[] utf8StringToBytes(String s) {
        if (s != null) {
            try {
                return s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                Ugi.log("utf8StringToBytes: " + s, ex);
            }
        }

        return null;
    }


    /********************************************************
                        GENERAL PLATFORM APIS 
     ********************************************************/
    public static void runInBackground(final Runnable runnable) {
        // Starts a new thread on every call, with no pooling. Any Throwable from the runnable is
        // logged and swallowed, so the thread ends quietly instead of reaching the default
        // uncaught-exception handler.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    Ugi.log("Uncaught exception in runInBackground", t);
                }

            }
        });
        thread.start();
    }

    public static void runOnMainThread(final Runnable runnable) {
        // Posts to the Handler from init, which must already have run; the runnable executes later
        // on that Handler's thread, not inside this call, and anything it throws is logged and
        // dropped.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    Ugi.log("Uncaught exception in runOnMainThread", t);
                }
            }
        });
    }

    public static void runOnMainThreadDelayed(long milliseconds, final Runnable runnable) {
        // Behaves like runOnMainThread, but the work is queued to run once the given number of
        // milliseconds has passed.
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    Ugi.log("Uncaught exception in runOnMainThread", t);
                }
            }
        }, milliseconds);
    }

    /**
     * Receives the outcome of loadUrlToFile on the Handler thread. responseCode is 0 when the
     * request failed with an IOException, and responseMessage then holds the exception text.
     */
    public interface LoadUrlToFileCompletion {
        public void exec(int responseCode, String responseMessage, int elapsedMilliseconds, Map<String, List<String>> headerFields);
    }

    /**
     * Returns no data; the body is written to file only when the server answers 200.
     * elapsedMilliseconds covers the whole blocking request, including the file write.
     */
    public static void loadUrlToFile(final String urlString, final File file, final String method, final byte[] requestData, final String contentType,
                                     final double timeoutSeconds, final boolean verboseDebug, final LoadUrlToFileCompletion callback) {

        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                // One-element arrays act as out-parameters: loadUrlToByteArrayOrFile fills them,
                // and the posted callback, an anonymous class that can only capture final
                // variables, reads them.
                final int[] responseCode = new int[1];
                final String[] responseMessage = new String[1];
                final Map<String, List<String>> responseHeaders = new HashMap<>();
                long before = System.currentTimeMillis();
                loadUrlToByteArrayOrFile(urlString, method, requestData, contentType, timeoutSeconds, verboseDebug, responseCode, responseMessage, responseHeaders, file);
                // Difference of wall-clock milliseconds narrowed to int; a start at 1000 and an
                // end at 3500 give 2500.
                final int elapsed = (int) (System.currentTimeMillis() - before);
                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.exec(responseCode[0], responseMessage[0], elapsed, responseHeaders);
                    }
                });
            }
        });
    }

    /**
     * results may be null after an IOException, and for a non-200 reply it holds the error body,
     * so responseCode should be checked before the data.
     */
    public interface LoadUrlToByteArrayCompletion {
        public void exec(byte[] results, int responseCode, String responseMessage, Map<String, List<String>> headerFields);
    }

    public static void loadUrlToByteArray(final String urlString, final String method, final byte[] requestData, final String contentType,
                                          final double timeoutSeconds, final LoadUrlToByteArrayCompletion callback) {
        // Logs the request line only at OneLine level or above, and the request body as text only
        // at Verbose.
        if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.OneLine)) {
            Ugi.log("LOAD URL: " + method + ": " + urlString + ((requestData != null) ? (": " + requestData.length + " bytes passed") : ""));
            if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.Verbose) && requestData != null)
                Ugi.log("    " + (new String(requestData)));
        }

        // Wraps the caller's callback so the response is logged, according to level, on the
        // Handler thread before the caller sees it.
        loadUrlToByteArrayLow(urlString, method, requestData, contentType, timeoutSeconds, UgiServer.getSingleton().useVerboseDebug(),
            new LoadUrlToByteArrayCompletion() {
                @Override
                public void exec(byte[] results, int responseCode, String responseMessage,
                                 Map<String, List<String>> headerFields) {
                    // Any code other than 200, including 0 for an IOException, is logged as an
                    // error; the caller's callback below still runs in every case.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.Error))
                            Ugi.log("   ERROR: " + responseCode + ": " + responseMessage);
                    } else {
                        if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.Data)) {
                            if (results != null && results.length > 0) {
                                Ugi.log("   RETURN: " + results.length + " bytes: " + (new String(results)));
                            } else {
                                Ugi.log("   RETURN: no data");
                            }
                        } else if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.OneLine)) {
                            if (results != null && results.length > 0) {
                                Ugi.log("   RETURN: " + results.length + " bytes");
                            }
                        }
                    }

                    callback.exec(results, responseCode, responseMessage, headerFields);
                }
            });
    }

    /**
     * Package-level variant without the level-based logging; verboseDebug goes straight through to
     * the request.
     */
    static void loadUrlToByteArrayLow(final String urlString, final String method, final byte[] requestData, final String contentType,
                                      final double timeoutSeconds, final boolean verboseDebug, final LoadUrlToByteArrayCompletion callback) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                final int[] responseCode = new int[1];
                final String[] responseMessage = new String[1];
                final Map<String, List<String>> responseHeaders = new HashMap<>();
                // Passing a null file selects the byte-array branch, so the Object result is a
                // byte[] or null.
                final byte[] data = (byte[])loadUrlToByteArrayOrFile(urlString, method, requestData, contentType, timeoutSeconds, verboseDebug, responseCode, responseMessage, responseHeaders, null);

                Util.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.exec(data, responseCode[0], responseMessage[0], responseHeaders);
                    }
                });
            }
        });
    }

    /**
     * Blocks on the calling thread. It returns destinationFile after writing it, a byte[] body, or
     * null, and callers know which from whether they passed a file. responseCode, responseMessage
     * and responseHeaders are filled in place.
     */
    private static Object loadUrlToByteArrayOrFile(final String urlString, final String method, final byte[] requestData, final String contentType,
                                            final double timeoutSeconds, final boolean verboseDebug, final int[] responseCode,
                                            final String[] responseMessage, final Map<String, List<String>> responseHeaders, File destinationFile) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod(method);
            // The same limit applies to connecting and to each read, so 2.5 seconds gives 2500 ms.
            // Fractions below a millisecond are cut off, and for URLConnection a value of 0 means
            // no timeout.
            urlConnection.setConnectTimeout((int)(timeoutSeconds * 1000));
            urlConnection.setReadTimeout((int)(timeoutSeconds * 1000));
            if (requestData != null) {
                if (contentType != null)
                    urlConnection.setRequestProperty("Content-Type", contentType);          // e.g. "application/json".
                // setDoOutput must come before getOutputStream. Writing the body opens the
                // connection, which is why the Content-Type header is set before it.
                urlConnection.setDoOutput(true);
                urlConnection.getOutputStream().write(requestData);
            }

            if (verboseDebug) {
                Ugi.log("REQUEST: " + method + ": " + urlString + ((requestData != null) ? (", " + requestData.length + " bytes") : ""));
            }

            // URLConnection ignores connect() once the connection is open, as it is after a body
            // was written; for requests without a body the connection opens here.
            urlConnection.connect();

            if (verboseDebug) {
                if (urlConnection.getHeaderFields() == null) {
                    Ugi.log("   (No response header fields)");
                } else {
                    for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
                        Ugi.log("   RESPONSE HEADER: " + entry.getKey() + " = " + entry.getValue());
                    }
                }
            }

            // Reading the code waits for the response. Headers are copied into the caller's map so
            // they stay available after the disconnect in finally.
            responseCode[0] = urlConnection.getResponseCode();
            responseMessage[0] = urlConnection.getResponseMessage();
            if (urlConnection.getHeaderFields() != null) {
                for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
                    responseHeaders.put(entry.getKey(), entry.getValue());
                }
            }

            // In file mode only a 200 reply is saved. For any other code the file is never opened
            // and null is returned, with the code still set for the caller.
            if (destinationFile != null) {
                if (verboseDebug)
                    Ugi.log("RESPONSE CODE: " + responseCode[0]);
                if (responseCode[0] == HttpURLConnection.HTTP_OK) {
                    steamToFile(urlConnection.getInputStream(), destinationFile);
                    return destinationFile;
                }
                return null;
            }

            // A non-200 response still returns its body, read from the error stream, so callers
            // must check the code as well as the data. An empty error body has no stream.
            InputStream inputStream = ((responseCode[0] == HttpURLConnection.HTTP_OK) ? urlConnection.getInputStream() : urlConnection.getErrorStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (inputStream != null)
                copyStreamToStream(inputStream, out);

            // An empty body or a missing error stream gives a zero-length array, not null.
            byte[] results = out.toByteArray();
            if (verboseDebug)
                Ugi.log("RESPONSE CODE: " + responseCode[0] + ", data: " + results.length + " bytes");
            return results;
        }
        catch (IOException ex) {
            // 0 marks a transport failure, distinct from any HTTP status. The message falls back
            // from localized text to the plain message to the class name, so it is never null.
            responseCode[0] = 0;
            responseMessage[0] = (ex.getLocalizedMessage() != null) ? ex.getLocalizedMessage() :
                                 ((ex.getMessage() != null) ? ex.getMessage() :
                                 ex.getClass().getSimpleName());
            Ugi.log("Can't load URL: " + urlString + ": " + responseMessage[0]);
            return null;
        }
        finally {
            // Runs on every path, including the early returns, so the connection is released.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }



    /********************************************************
                        FILE OPERATIONS
     ********************************************************/
    public static int copyFileToFile(File sourceFile, File destFile) throws IOException {
        // Returns the number of bytes copied. Opening destFile truncates any existing content, and
        // both streams are closed even if the copy throws.
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(destFile);
            return copyStreamToStream(inputStream, outputStream);
        }
        finally {
            silentClose(inputStream);
            silentClose(outputStream);
        }
    }

    public static void stringToFile(File file, String data) throws IOException {
        // Encodes as UTF-8 and overwrites the file; a null data throws.
        byteArrayToFile(file, data.getBytes("UTF-8"));
    }

    public static void byteArrayToFile(File file, byte[] data) throws IOException {
        FileOutputStream out = null;
        try {
            // Without the append flag, FileOutputStream truncates the file before writing.
            out = new FileOutputStream(file);
            out.write(data);
        } finally {
            silentClose(out);
        }
    }

    public static void byteArrayAppendToFile(File file, byte[] data) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, true);     // true=append=write at end.
            out.write(data);
        } finally {
            silentClose(out);
        }
    }

    /**
     * Closes only the file; the input stream stays open and belongs to the caller.
     */
    public static void steamToFile(InputStream inputStream, File file) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            copyStreamToStream(inputStream, out);
        } finally {
            silentClose(out);
        }
    }

    /**
     * Reads the whole file into memory and closes it, even when the read throws.
     */
    public static byte[] byteArrayFromFile(File file) throws IOException {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return byteArrayFromStream(inputStream);
        }
        finally {
            silentClose(inputStream);
        }
    }

    /**
     * Any IOException, including a missing file, gives null instead of throwing.
     */
    public static String stringFromFile(File file) {
        try {
            byte[] ba = byteArrayFromFile(file);
            return byteArrayToUTF8String(ba);
        } catch (IOException ex) {
            return null;
        }
    }

    public static void recursiveDelete(File file) {
        // If it's a directory, recursively delete the files in it first.
        if (file.isDirectory())
            deleteAllFilesInDir(file);

        file.delete();
    }

    public static void deleteAllFilesInDir(File dir) {
        // listFiles returns null when dir is not a directory or cannot be read, and then nothing
        // is deleted. The directory itself is kept.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files)
                recursiveDelete(file);
        }
    }

    /**
     * Prints a header line, then the entry at indent 2; a missing path gets only the header with a
     * note.
     */
    public static void logFiles(File file, boolean recursive) {
        if (file.exists()) {
            Ugi.log("------ Dump files at " + file.getAbsolutePath());
            logFiles2(file, 2, recursive);
        }
        else {
            Ugi.log("------ Dump files at " + file.getAbsolutePath() + " ---- DOES NOT EXIST");
        }
    }

    private static void logFiles2(File file, int indent, boolean recursive) {
        // The format pads a space to indent characters, then prints 'd' for directories, then the
        // length right-aligned in six columns. At indent 2, a 4096-byte folder named x prints as
        // two spaces, 'd', three spaces, "  4096", three spaces and "x".
        Ugi.log(String.format("%" + indent + "c%c   %6d   %s", ' ', ((file.isDirectory()) ? 'd' : ' '), file.length(), file.getName()));
        // Children are logged four columns deeper than their parent; with recursive false only the
        // given entry is logged.
        if (recursive && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files)
                    logFiles2(child, indent+4, true);
            }
        }
    }




    /********************************************************
                        JSON OPERATIONS
     ********************************************************/
    public static String jsonObjectToString(Object o, boolean prettyPrint) {
        // A Gson instance is built on each call; any serialization error is logged and an empty
        // string returned.
        try {
            Gson gson = prettyPrint ? (new GsonBuilder().setPrettyPrinting().create()) : (new Gson());
            return gson.toJson(o);
        } catch (Exception ex) {
            Ugi.log("Util.jsonObjectToString: " + o, ex);
        }
        return "";
    }

    public static void jsonObjectToFile(Object object, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);

            // Closing the writer flushes its buffered characters into out; silentClose(out) only
            // closes the byte stream, so without this close the file could be left short.
            Writer writer = new OutputStreamWriter(out);
            Gson gson = new Gson();
            gson.toJson(object, writer);
            writer.close();
        } catch (IOException ex) {
            Ugi.log("While saving " + file.getAbsolutePath(), ex);
        } finally {
            silentClose(out);
        }
    }

    /**
     * Returns null if the file cannot be opened. T comes from the caller's assignment and is not
     * checked against resultClass.
     */
    public static <T> T jsonObjectFromFile(File file, Class resultClass) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return Util.jsonObjectFromStream(inputStream, resultClass);
        } catch (IOException ex) {
            Ugi.log("While loading " + file.getAbsolutePath());
        } finally {
            silentClose(inputStream);
        }
        return null;
    }

    public static <T> T jsonObjectFromByteArray(byte[] data, Class resultClass) {
        // A null data throws; parse errors give null, as in jsonObjectFromStream.
        return jsonObjectFromStream(new ByteArrayInputStream(data), resultClass);
    }

    /**
     * Leaves the stream open for the caller. Only JsonSyntaxException is caught and turned into
     * null, and the cast to T is unchecked.
     */
    public static <T> T jsonObjectFromStream(InputStream inputStream, Class resultClass) {
        try {
            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(inputStream);
            return (T)gson.fromJson(reader, resultClass);
        } catch (JsonSyntaxException e) {
            Ugi.log("While parsing", e);
        }
        return null;
    }

    public static boolean isValidJson(String jsonStr) {
        // Null is invalid; otherwise the text is valid if it parses as a JSON object or, failing
        // that, as an array. "[1,2]" fails the object parse and passes the array parse, while "42"
        // fails both and gives false.
        boolean result = jsonStr != null;

        if (result) {
            try {
                JSONObject jo = new JSONObject(jsonStr);
            } catch (JSONException ex) {
                try {
                    JSONArray ja = new JSONArray(jsonStr);
                } catch (JSONException ex2) {
                    result = false;
                }
            }
        }

        return result;
    }



    /********************************************************
                        I/O Stream operations
     ********************************************************/
    public static int copyStreamToStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 4096-byte chunks until read returns a count no greater than zero, then returns
        // the total. Neither stream is closed or flushed here.
        byte[] buf = new byte[4096];
        int total = 0;
        for (int len; (len = in.read(buf)) > 0; ) {
            total += len;
            out.write(buf, 0, len);
        }
        return total;
    }

    /**
     * Reads to the end of the stream; the input stream is not closed.
     */
    public static byte[] byteArrayFromStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        copyStreamToStream(inputStream, baos);
        return baos.toByteArray();
    }

    public static String stringFromStream(InputStream inputStream) throws IOException {
        byte[] ba = byteArrayFromStream(inputStream);
        // Decodes with the platform default charset, unlike the UTF-8 helpers above.
        return new String(ba);
    }

    /**
     * Reads one byte at a time and turns each byte into one char. A '\n' ends the line and is not
     * returned, while a '\r' before it stays. At end of stream it returns what was gathered, or ""
     * if nothing was read.
     */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (;;) {
            int i = in.read();
            if (i == -1)
                return sb.toString();

            char ch = (char)i;
            if (i == '\n')
                return sb.toString();

            sb.append(ch);
        }
    }

    /**
     * Null is skipped. A close failure is logged rather than thrown, so the call can sit in a
     * finally block without hiding an earlier exception.
     */
    public static void silentClose(InputStream in) {
        try {
            if (in != null)
                in.close();
        } catch (IOException ex) {
            Ugi.log ("silentClose", ex);
        }
    }

    /**
     * Same contract as the InputStream overload.
     */
    public static void silentClose(OutputStream out) {
        try {
            if (out != null)
                out.close();
        } catch (IOException ex) {
            Ugi.log ("silentClose", ex);
        }
    }

    /**
     * Same contract as the InputStream overload.
     */
    public static void silentClose(Reader r) {
        try {
            if (r != null)
                r.close();
        } catch (IOException ex) {
            Ugi.log ("silentClose", ex);
        }
    }

    /**
     * Same contract as the InputStream overload.
     */
    public static void silentClose(Writer w) {
        try {
            if (w != null)
                w.close();
        } catch (IOException ex) {
            Ugi.log ("silentClose", ex);
        }
    }



    /***********************************************************************************
     *                   some handy methods to see if we are charging.
     ***********************************************************************************/
    public static boolean androidChargerPluggedIn(Context context) {
        // registerReceiver with a null receiver registers nothing and returns the sticky battery
        // intent. EXTRA_PLUGGED defaults to -1, which matches no charger source and so gives
        // false.
        boolean result = false;

        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        result |= (plugged == BatteryManager.BATTERY_PLUGGED_AC);
        result |= (plugged == BatteryManager.BATTERY_PLUGGED_USB);
        // BATTERY_PLUGGED_WIRELESS exists from API 17 (JELLY_BEAN_MR1), so it is checked only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            result |= (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
        }
        return result;
    }

    public static boolean androidIsCharging(Context context) {
        boolean result;
        // BatteryManager.isCharging exists from API 23; older devices use the battery intent
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){                // Marshmallow+
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            result = bm.isCharging();
        }
        else {      // alternate method
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent intent = context.registerReceiver(null, filter);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // In this branch a FULL status counts as charging, as does CHARGING; a missing extra
            // gives -1 and so false.
            result = ((status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL));
        }
        return result;
    }

}
