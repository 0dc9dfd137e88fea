/*
 * Scheduled steps capture the connection generation gen and do nothing once it has changed, so
 * reset, a disconnect or a new attempt drops pending work without tracking each task. Connection
 * states run 0, 1, 2, then 3 when the reader's protocol is under the required one or 4 when
 * usable, and most commands refuse below 4. All state is static, so it outlives a test unless
 * reset is called.
 */
package com.nordalio.api;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.nordalio.api.Ugi.FirmwareUpdateReturnValues;
import com.nordalio.api.UgiInventoryDelegate.InventoryDidStopListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the native reader library libugrokitapi.so (the reader's protocol engine that Jni
 * loads) and for the reader device it talks to. Registered with Robolectric as the shadow of Jni
 * (robolectric.properties: shadows=com.nordalio.api.ReaderStandIn): each Jni native that Java code
 * calls runs the @Implementation method of the same signature here.
 *
 * It keeps a simulated reader (hardware, versions, region, sounds, battery, temperature, audio link)
 * and a field of tags (EPC, TID, user and reserved memory, locks, killed). Every answer is computed
 * from that state and from what a test put in front of the reader through the public static
 * methods below. Natives run on the caller's thread; what the real library does later (connecting,
 * inventory rounds, tag access, reports, firmware update) runs on this class's own daemon threads,
 * which call Jni's static callbacks, and those post to the main thread.
 */
@Implements(className = "com.nordalio.api.Jni", isInAndroidSdk = false)
public class ReaderStandIn {
    /** Inventory stops with code 8 at or above this reader temperature (degrees C). */
    public static final int TEMPERATURE_LIMIT_C = 60;
    /** Inventory stops with code 7 at or below this battery level, unless on external power. */
    public static final int BATTERY_EMPTY_PERCENT = 5;
    /** FirmwareUpdate with checkBatteryLevel refuses (107) below this level without external power. */
    public static final int UPDATE_MIN_BATTERY_PERCENT = 20;

    private static final int REQUIRED_PROTOCOL = 5, SUPPORTED_PROTOCOL = 6, HW_MAX_POWER = 30;
    private static final String COMPILE_DATE_TIME = "Jun 12 2024 10:00:00";
    private static final int RESERVED = 0, EPC = 1, TID = 2, USER = 3;
    private static final int FORGET_ROUNDS = 4, ACCESS_MS = 15, BARCODE_SCAN_MS = 1000;
    private static final int NORDALIO_MANAGER = 0x4E4C0A1, NORDALIO_CLASS = 1;
    // debug flags, as Ugi.LoggingTypes' INTERNAL_* bits
    private static final int DEBUG_BYTES = Ugi.LoggingTypes.INTERNAL_BYTE_PROTOCOL, DEBUG_ERRORS = Ugi.LoggingTypes.INTERNAL_CONNECTION_ERRORS,
            DEBUG_STATE = Ugi.LoggingTypes.INTERNAL_CONNECTION_STATE, DEBUG_PACKETS = Ugi.LoggingTypes.INTERNAL_PACKET_PROTOCOL,
            DEBUG_COMMAND = Ugi.LoggingTypes.INTERNAL_COMMAND, DEBUG_INVENTORY = Ugi.LoggingTypes.INTERNAL_INVENTORY,
            DEBUG_FIRMWARE = Ugi.LoggingTypes.INTERNAL_FIRMWARE_UPDATE;

    /** A tag in the reader's field. addTag returns it; a test may keep it and change it. */
    public static final class Tag {
        private byte[] epc, tid, user, reserved = new byte[8]; // reserved: kill password 0-3, access password 4-7
        // lock state of kill password, access password, EPC, TID, user: bit 1 password-restricted,
        // bit 0 permanent (UgiInventory.LockUnlockMaskAndAction's actions); TID permalocked as shipped
        private final int[] lock = {0, 0, 0, 3, 0};
        private boolean killed;
        private int rssi = -45; // dBm seen at full power (30 dBm); lower is farther away
        private int magnus, sensorCode, onChipRssi, temperatureCode;

        private Tag(byte[] epc, byte[] tid, byte[] user) {
            this.epc = epc;
            this.tid = tid;
            this.user = user;
        }

        /** Sets the reserved memory (kill password at bytes 0-3, access password at 4-7). */
        public Tag reserved(String hex) {
            synchronized (ReaderStandIn.class) { reserved = bytes(hex); }
            return this;
        }

        /** Sets how strongly the tag answers: its RSSI in dBm at full power (default -45). */
        public Tag rssi(int dBm) {
            synchronized (ReaderStandIn.class) { rssi = dBm; }
            return this;
        }

        /**
         * Makes this an RF Micron Magnus sensor tag (model 401, 402 or 403, as UgiRfMicron.MagnusModels)
         * whose sensor registers hold these values: the sensor code, the on-chip RSSI and (403) the
         * temperature code, which the chip only measures after the temperature select. The temperature
         * calibration is in user memory bytes 18-23, as UgiRfMicron reads it.
         */
        public Tag magnus(int model, int sensorCode, int onChipRssi, int temperatureCode) {
            synchronized (ReaderStandIn.class) {
                magnus = model;
                this.sensorCode = sensorCode;
                this.onChipRssi = onChipRssi;
                this.temperatureCode = temperatureCode;
            }
            return this;
        }

        public String epcHex() {
            synchronized (ReaderStandIn.class) { return Util.byteArrayToHexString(epc); }
        }

        /** The memory bank as stored (0 reserved, 1 EPC with CRC and PC, 2 TID, 3 user), in hex. */
        public String memoryHex(int bank) {
            synchronized (ReaderStandIn.class) { return Util.byteArrayToHexString(bank == EPC ? epcBank(epc) : stored(this, bank)); }
        }

        public boolean isKilled() {
            synchronized (ReaderStandIn.class) { return killed; }
        }
    }

    /** The reader device. */
    private static final class Reader {
        int hardwareType = 5, revision = 3, serial = 10234;
        String hardwareName = Ugi.ReaderHardwareTypes.values()[hardwareType].name();
        long internalId = 0x4E4C0000000027FAL;
        int major = 1, minor = 9, build = 2, protocol = 5, initStatus = 0;
        boolean inLoader, hasHf, hasBarcode, hasBattery = true, batteryWhileScanning = true;
        int[] hf = {1, 2, 0}, barcodeVersion = {3, 1, 7};
        int[] region = REGIONS.get(0).values.clone();
        boolean userHasSetRegion, mustSetRegion, canSetRegion = true;
        double[] geiger = {3000, 2, 1.0, 20, 500};
        int[] foundItem = {1200, 100}, foundLastItem = {1600, 80, 2000, 120};
        int maxTones = 8, volumeLevels = 4, maxSensitivity = -80;
        int battery = 80, capacitymAh = 1200, temperature = 30, clockPpm = 50;
        boolean charging, externalPower;
        int minSamplesPerBit = 8, antennaCenterKHz = 915000;
        int[] tuning = tune(this, region);
        byte[] barcode;
    }

    private record Region(String name, int[] values) {}

    // the regions the reader's firmware knows, in the layout of Jni.getRegionValues (frequencies kHz,
    // maxPower dBm, TARI/TRCal ns, linkFreq kHz); the same as the maker's server lists
    private static final List<Region> REGIONS = List.of(
            region("United States / Canada (FCC)", steps(902750, 927250, 500), 1, 4, 1, 400, 0, 0, 0, 0, 0, 30, 12500, 25000, 320, 0),
            region("Europe (ETSI EN 302 208)", new int[] {865700, 866300, 866900, 867500}, 2, 3, 2, 4000, 100, 0, 1, 5, -74, 31, 25000, 85333, 250, 1),
            region("Japan (ARIB STD-T107)", new int[] {916800, 918000, 919200, 920400, 920600, 920800}, 3, 2, 3, 4000, 50, 1, 0, 5, -74, 30, 25000, 85333, 250, 1),
            region("Australia", steps(920250, 925750, 500), 4, 2, 4, 400, 0, 0, 0, 0, 0, 30, 12500, 25000, 320, 0),
            region("China", steps(920625, 924375, 250), 5, 2, 5, 2000, 0, 0, 0, 0, 0, 30, 25000, 85333, 250, 1),
            region("Korea", steps(917300, 920300, 600), 6, 1, 6, 400, 0, 0, 0, 0, 0, 30, 12500, 25000, 320, 0),
            region("Test: single frequency 915 MHz", new int[] {915000}, 100, 1, 1, 400, 0, 0, 0, 0, 0, 20, 6250, 17778, 450, 0),
            region("Test: wide band 860-960 MHz", steps(860000, 960000, 10000), 101, 1, 0, 200, 0, 0, 1, 5, -74, 10, 25000, 85333, 250, 1));
    // frequency range (kHz) of each frequency band code
    private static final int[][] BANDS = {{860000, 960000}, {902000, 928000}, {865000, 868000}, {916000, 921000},
            {920000, 926000}, {920000, 925000}, {917000, 921000}};

    // inventory presets 1-5, as UgiRfidConfiguration names them
    private static final String[] PRESET_NAMES = {"Locate distance", "Inventory short range", "Inventory distance",
            "Locate short range", "Locate very short range"};
    private static final double[][] PRESETS = {
            preset(30, 27, 30, 4, 0, 0, -80, 1),
            preset(20, 18, 22, 4, 1, 4, -65, 2),
            preset(30, 27, 30, 4, 1, 4, -80, 2),
            preset(20, 18, 22, 4, 0, 0, -65, 1),
            preset(15, 15, 17, 2, 0, 0, -62, 1)};
    // min power, max power, min Q, max Q, max rounds with no finds to toggle A/B, max memory bank bytes
    private static final double[] LIMITS = {10, HW_MAX_POWER, 0, 15, 32, 128};

    private static final Map<Integer, String> MANUFACTURERS = Map.ofEntries(Map.entry(1, "Impinj"),
            Map.entry(2, "Texas Instruments"), Map.entry(3, "Alien Technology"), Map.entry(5, "Atmel"),
            Map.entry(6, "NXP Semiconductors"), Map.entry(7, "STMicroelectronics"), Map.entry(11, "EM Microelectronic"),
            Map.entry(12, "Renesas"), Map.entry(15, "Quanray"), Map.entry(16, "Fujitsu"), Map.entry(28, "Invengo"),
            Map.entry(29, "Kiloway"), Map.entry(36, "RF Micron"));

    private static final Pattern UPDATE_NAME = Pattern.compile("NordaLio-(\\d+)\\.(\\d+)\\.(\\d+)-(\\d\\d-\\d\\d-\\d{4})\\.ugif");
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
    private static final Pattern IMAGE_HEADER = Pattern.compile("^NordaLio firmware (\\d+\\.\\d+\\.\\d+) \\d\\d-\\d\\d-\\d{4} ");

    // ---- state: everything below is guarded by ReaderStandIn.class ----
    private static Reader reader = new Reader();
    private static final List<Tag> field = new ArrayList<>();
    private static ScheduledExecutorService worker = newWorker();
    private static boolean externalHandler, audioEnabled = true, pd67;
    private static int debugFlags;
    // the link: open (CommandOpenConnection until CommandCloseConnection), what is plugged in, state
    private static boolean open, audioPlugged, usbUp, known, connecting, waitingBeforeAutoConfig, autoConfigRunning;
    private static int state, gen; // gen changes whenever a connection attempt starts or ends
    private static Object openCallback;
    private static double[] params; // the audio link parameters in use, audioConnectionParamsFromArray's layout
    private static final double[] diag = new double[18];
    private static Inventory inv;
    private static long lastHandle;
    private static int busy; // other operations going on (tuning, echo test, barcode scan, continuous test)
    private static boolean cancelTuning, cancelEcho, cancelBarcode, updating;
    private static Boolean cancelUpdateAnswer;
    private static ScheduledFuture<?> batteryReports;

    private static final class Inventory {
        final long handle;
        final Object cb;
        double[] cfg;
        final List<byte[]> list;
        final boolean ignoreList, lowLevel, history;
        boolean paused;
        int rounds;
        long lastHistory = System.currentTimeMillis();
        ScheduledFuture<?> task;
        final Map<Tag, Seen> seen = new LinkedHashMap<>();

        Inventory(long handle, Object cb, double[] cfg, List<byte[]> list, boolean ignoreList, boolean lowLevel, boolean history) {
            this.handle = handle;
            this.cb = cb;
            this.cfg = cfg;
            this.list = list;
            this.ignoreList = ignoreList;
            this.lowLevel = lowLevel;
            this.history = history;
        }
    }

    /** What an inventory knows of one tag. */
    private static final class Seen {
        long first, last;
        int total, sinceReport, missed;
        double rssi;
        boolean visible, filtered;
        int[] history; // reads per history interval, most recent first
        final List<double[]> reads = new ArrayList<>(); // detailed per-read data since the last report
    }

    // =====================================================================================
    // Test API
    // =====================================================================================

    /** Everything back to a default reader (GROKKER, firmware 1.9.2, protocol 5, region 1), empty field, not attached. */
    public static synchronized void reset() {
        boolean reporting = batteryReports != null; // Jni's listeners outlive a test, as the library's reporting outlives a Ugi
        worker.shutdownNow();
        worker = newWorker();
        gen++;
        reader = new Reader();
        field.clear();
        open = audioPlugged = usbUp = known = connecting = waitingBeforeAutoConfig = autoConfigRunning = false;
        cancelTuning = cancelEcho = cancelBarcode = updating = false;
        state = busy = 0;
        openCallback = null;
        params = null;
        inv = null;
        batteryReports = null;
        if (reporting)
            BatteryReportInfoPeriodically();
        cancelUpdateAnswer = null;
        Arrays.fill(diag, 0);
        ReaderStandIn.class.notifyAll();
    }

    /** Puts a tag in the field; TID and user memory may be null (none). */
    public static synchronized Tag addTag(String epcHex, String tidHex, String userHex) {
        Tag tag = new Tag(bytes(epcHex), bytes(tidHex), bytes(userHex));
        field.add(tag);
        return tag;
    }

    /** Takes the (first) tag with this EPC out of the field. */
    public static synchronized boolean removeTag(String epcHex) {
        byte[] epc = bytes(epcHex);
        for (Tag t : field)
            if (Arrays.equals(t.epc, epc))
                return field.remove(t);
        return false;
    }

    /** The barcode in front of the reader's scanner, or null for none. */
    public static synchronized void setBarcode(byte[] barcode) {
        reader.barcode = barcode == null ? null : barcode.clone();
        ReaderStandIn.class.notifyAll();
    }

    public static synchronized void setBattery(int percent, boolean charging, boolean externalPower) {
        reader.battery = Math.max(0, Math.min(100, percent));
        reader.charging = charging;
        reader.externalPower = externalPower;
    }

    public static synchronized void setTemperature(int celsius) {
        reader.temperature = celsius;
    }

    public static synchronized void setFirmwareVersion(int major, int minor, int build) {
        reader.major = major;
        reader.minor = minor;
        reader.build = build;
    }

    /** The protocol the reader's firmware speaks; below 5 (the required one) it connects as INCOMPATIBLE_READER. */
    public static synchronized void setProtocolVersion(int protocol) {
        reader.protocol = protocol;
    }

    /** Whether the reader runs its loader instead of the reader firmware (a firmware update is then required). */
    public static synchronized void setInLoader(boolean inLoader) {
        reader.inLoader = inLoader;
    }

    public static synchronized void setHasBarcodeReader(boolean has) {
        reader.hasBarcode = has;
    }

    public static synchronized void setHasHfReader(boolean has) {
        reader.hasHf = has;
    }

    /** Whether the reader has a battery it reports on (without one, its reports carry no battery information). */
    public static synchronized void setHasBattery(boolean has) {
        reader.hasBattery = has;
    }

    /** Whether the reader can measure its battery while an inventory runs. */
    public static synchronized void setBatteryWhileScanning(boolean can) {
        reader.batteryWhileScanning = can;
    }

    /** Whether the reader needs the user to choose a region (until one has been set by the user). */
    public static synchronized void setUserMustSetRegion(boolean must) {
        reader.mustSetRegion = must;
    }

    /** Whether the reader's firmware lets the user set the region. */
    public static synchronized void setUserCanSetRegion(boolean can) {
        reader.canSetRegion = can;
    }

    // =====================================================================================
    // Library, link and connection
    // =====================================================================================

    @Implementation
    protected static synchronized void BridgeInit(boolean isPD67) {
        pd67 = isPD67;
        log(DEBUG_STATE, "bridge initialized" + (isPD67 ? " (PD67)" : ""));
    }

    @Implementation
    protected static synchronized String GetCompileDateTime() {
        return COMPILE_DATE_TIME;
    }

    @Implementation protected static synchronized void ByteProtocolSetDebug(boolean on) { debug(DEBUG_BYTES, on); }
    @Implementation protected static synchronized void ByteProtocolSetErrorDebug(boolean on) { debug(DEBUG_ERRORS, on); }
    @Implementation protected static synchronized void ByteProtocolSetStateDebug(boolean on) { debug(DEBUG_STATE, on); }
    @Implementation protected static synchronized void PacketProtocolSetDebug(boolean on) { debug(DEBUG_PACKETS, on); }
    @Implementation protected static synchronized void CommandSetDebug(boolean on) { debug(DEBUG_COMMAND, on); }
    @Implementation protected static synchronized void InventorySetDebug(boolean on) { debug(DEBUG_INVENTORY, on); }
    @Implementation protected static synchronized void FirmwareSetDebug(boolean on) { debug(DEBUG_FIRMWARE, on); }

    @Implementation
    protected static synchronized void ByteProtocolInit(boolean haveExternalHandler, boolean enableAudioProtocol) {
        externalHandler = haveExternalHandler;
        audioEnabled = enableAudioProtocol;
        if (externalHandler)
            Jni.byteProtocolInitCallback();
    }

    @Implementation
    protected static synchronized void ByteProtocolExit() {
        open = false;
        update();
        if (externalHandler)
            Jni.byteProtocolExitCallback();
    }

    @Implementation
    protected static synchronized void CommandOpenConnection(boolean requestIfAttached, int samplesPerBit, int sampleRate, int[] sampleFilter,
            int sampleFilterLength, boolean sendNonSymmetric, double defeatMicFilteringThreshhold, int numInputBuffers, int inputBufferSize,
            int numOutputBuffers, int outputBufferSize, Object callbackObject) {
        if (!requestIfAttached || params == null) // resuming keeps the parameters in use
            params = samplesPerBit > 0 && sampleRate > 0 ? linkParams(samplesPerBit, sampleRate, sendNonSymmetric, defeatMicFilteringThreshhold,
                    numInputBuffers, inputBufferSize, numOutputBuffers, outputBufferSize, sampleFilter, sampleFilterLength) : phoneDefaults();
        openCallback = callbackObject;
        open = true;
        log(DEBUG_STATE, "open connection" + (requestIfAttached ? " (resuming)" : "") + ", " + (int) params[0] + " samples/bit, " + (int) params[1] + " samples/s");
        if (externalHandler)
            Jni.byteProtocolOpenCallback();
        if (audioEnabled) {
            Jni.requestAudioFocus();
            audioPlugged = Jni.isPluggedIn(false);
        }
        update();
    }

    @Implementation
    protected static synchronized void CommandCloseConnection(boolean requestIfAttached) {
        log(DEBUG_STATE, "close connection" + (requestIfAttached ? " (pausing)" : ""));
        open = false;
        update();
        usbUp = false; // the library closes the external link
        if (audioEnabled)
            Jni.abandonAudioFocus();
        if (externalHandler)
            Jni.byteProtocolCloseCallback();
    }

    @Implementation
    protected static synchronized void ByteProtocolHelperHandleReaderConnected(boolean connected) {
        audioPlugged = connected;
        update();
    }

    @Implementation
    protected static synchronized void ByteProtocolExternalHelperSetConnectionState(boolean connected) {
        usbUp = connected;
        update();
    }

    @Implementation
    protected static synchronized void ByteProtocolExternalHelperByteReceived(byte b) {
        diag[2]++;
    }

    @Implementation
    protected static synchronized boolean ByteProtocolIsAudioHandler() {
        return audioEnabled && !usbUp;
    }

    @Implementation
    protected static synchronized double[] ByteProtocolGetConfigurationParams() {
        return (params != null ? params : phoneDefaults()).clone();
    }

    @Implementation
    protected static synchronized boolean AutoConfigIsRunning() {
        return autoConfigRunning;
    }

    /** Jni.beforeAutoConfigAfterConnect's answer (main thread): go on connecting, or abort. */
    @Implementation
    protected static synchronized void BeforeAutoConfigAfterConnectCallback(boolean abort) {
        if (!waitingBeforeAutoConfig)
            return;
        waitingBeforeAutoConfig = false;
        int g = gen;
        if (abort) { // something was plugged or unplugged meanwhile: start over if the reader is still there
            connecting = false;
            setState(0);
            at(50, () -> { if (g == gen) update(); });
        }
        else if (openCallback != null && !usbUp)
            autoConfigure(g);
        else
            handshake(g);
    }

    // connects when the reader is there, disconnects when it is gone
    private static void update() {
        boolean there = open && (usbUp || (audioEnabled && audioPlugged));
        if (!there && (state != 0 || connecting))
            disconnect(InventoryDidStopListener.UGI_INVENTORY_COMPLETED_LOST_CONNECTION);
        else if (there && state == 0 && !connecting) {
            connecting = true;
            int g = ++gen;
            at(10, () -> {
                if (g != gen)
                    return;
                setState(1);
                if (usbUp) // the user message, volume wait and automatic configuration are the audio link's
                    handshake(g);
                else {
                    waitingBeforeAutoConfig = true;
                    Util.runOnMainThread(Jni::beforeAutoConfigAfterConnect);
                }
            });
        }
    }

    // tries link settings from the fastest on, and keeps the first the phone's audio path carries
    private static void autoConfigure(int g) {
        autoConfigRunning = true;
        long start = System.currentTimeMillis();
        Object cb = openCallback;
        double[] base = params;
        int phoneRate = (int) phoneDefaults()[1];
        int delay = 0, configNum = 0;
        for (int rate : new int[] {phoneRate, phoneRate == 44100 ? 48000 : 44100}) {
            for (int spb : new int[] {8, 10, 12, 16, 24, 36, 48}) {
                double[] tried = base.clone();
                tried[0] = spb;
                tried[1] = rate;
                boolean works = linkWorks(tried);
                int num = configNum++;
                for (int step = 1; step <= (works ? 3 : 1); step++) { // handshake, reader info, echo
                    int progress = step;
                    at(delay += 5, () -> { if (g == gen) Jni.openConnectionProgressCallback(true, tried, num, progress, 3, cb); });
                }
                if (works) {
                    at(delay + 5, () -> {
                        if (g != gen)
                            return;
                        autoConfigRunning = false;
                        params = tried;
                        Jni.openConnectionCallback(true, tried, seconds(start), cb);
                        handshake(g);
                    });
                    return;
                }
            }
        }
        at(delay + 5, () -> { // nothing works: the connection stays in the handshake until the next plug change
            if (g != gen)
                return;
            autoConfigRunning = false;
            Jni.openConnectionCallback(false, base, seconds(start), cb);
        });
    }

    private static void handshake(int g) {
        if (!usbUp && !linkWorks(params)) {
            log(DEBUG_ERRORS, "no answer to the handshake at " + (int) params[0] + " samples/bit, " + (int) params[1] + " samples/s");
            return;
        }
        at(10, () -> {
            if (g != gen)
                return;
            traffic(8, 24);
            setState(2);
            at(10, () -> {
                if (g != gen)
                    return;
                traffic(16, 64);
                known = true;
                connecting = false;
                setState(reader.protocol < REQUIRED_PROTOCOL ? 3 : 4);
            });
        });
    }

    private static void disconnect(int inventoryCode) {
        gen++;
        connecting = waitingBeforeAutoConfig = false;
        if (autoConfigRunning) {
            autoConfigRunning = false;
            if (openCallback != null) {
                Jni.openConnectionProgressCallback(false, params, 0, 0, 0, openCallback);
                Jni.openConnectionCallback(false, params, 0, openCallback);
            }
        }
        if (inv != null)
            stopInventory(inventoryCode);
        if (state != 0)
            setState(0);
    }

    private static void setState(int s) {
        state = s;
        log(DEBUG_STATE, "connection state " + s);
        Jni.connectionStateCallback(s);
    }

    // the reader's audio link works at these settings
    private static boolean linkWorks(double[] p) {
        return p[0] >= reader.minSamplesPerBit && (p[1] == 44100 || p[1] == 48000);
    }

    private static double[] phoneDefaults() {
        AudioConnectionParams p = new AudioConnectionParams();
        int[] filter = p.getSampleFilter();
        return linkParams(p.getSamplesPerBit(), p.getSampleRate(), p.getSendNonSymmetric(), p.getDefeatMicFilteringThreshhold(), p.getNumInputBuffers(),
                p.getInputBufferSize(), p.getNumOutputBuffers(), p.getOutputBufferSize(), filter, filter == null ? 0 : filter.length);
    }

    private static double[] linkParams(int spb, int rate, boolean nonSymmetric, double defeat, int numIn, int inSize, int numOut, int outSize,
            int[] filter, int filterLength) {
        int n = filter == null ? 0 : Math.min(filterLength, filter.length);
        double[] a = new double[9 + n];
        double[] head = {spb, rate, nonSymmetric ? 1 : 0, defeat, numIn, inSize, numOut, outSize, n};
        System.arraycopy(head, 0, a, 0, 9);
        for (int i = 0; i < n; i++)
            a[9 + i] = filter[i];
        return a;
    }

    @Implementation
    protected static synchronized double[] GetDiagnosticData(boolean resetSinceLastReport) {
        double[] d = diag.clone();
        d[0] = state >= 3 ? 1 + reader.clockPpm / 1e6 : 0; // the reader's clock against the phone's
        if (resetSinceLastReport)
            Arrays.fill(diag, 0);
        return d;
    }

    // =====================================================================================
    // Reader information (what the library learned at the last handshake)
    // =====================================================================================

    @Implementation protected static synchronized int GetRequiredProtocolVersion() { return REQUIRED_PROTOCOL; }
    @Implementation protected static synchronized int GetSupportedProtocolVersion() { return SUPPORTED_PROTOCOL; }
    @Implementation protected static synchronized int GetReaderProtocolVersion() { return known ? reader.protocol : 0; }
    @Implementation protected static synchronized int GetReaderHardwareType() { return known ? reader.hardwareType : 0; }
    @Implementation protected static synchronized String GetReaderInternalHardwareTypeName() { return known ? reader.hardwareName : null; }
    @Implementation protected static synchronized int GetReaderHardwareRevision() { return known ? reader.revision : 0; }
    @Implementation protected static synchronized int GetSoftwareVersionMajor() { return known ? reader.major : 0; }
    @Implementation protected static synchronized int GetSoftwareVersionMinor() { return known ? reader.minor : 0; }
    @Implementation protected static synchronized int GetSoftwareVersionBuild() { return known ? reader.build : 0; }
    @Implementation protected static synchronized boolean GetSoftwareIsReader() { return known && !reader.inLoader; }
    @Implementation protected static synchronized boolean GetHasHfReader() { return known && reader.hasHf; }
    @Implementation protected static synchronized int GetHfVersionMajor() { return known && reader.hasHf ? reader.hf[0] : 0; }
    @Implementation protected static synchronized int GetHfVersionMinor() { return known && reader.hasHf ? reader.hf[1] : 0; }
    @Implementation protected static synchronized int GetHfVersionBuild() { return known && reader.hasHf ? reader.hf[2] : 0; }
    @Implementation protected static synchronized boolean GetHasBarcodeReader() { return known && reader.hasBarcode; }
    @Implementation protected static synchronized int GetBarcodeVersionMajor() { return known && reader.hasBarcode ? reader.barcodeVersion[0] : 0; }
    @Implementation protected static synchronized int GetBarcodeVersionMinor() { return known && reader.hasBarcode ? reader.barcodeVersion[1] : 0; }
    @Implementation protected static synchronized int GetBarcodeVersionBuild() { return known && reader.hasBarcode ? reader.barcodeVersion[2] : 0; }
    @Implementation protected static synchronized int GetReaderSerialNumber() { return known ? reader.serial : 0; }
    @Implementation protected static synchronized long GetReaderInternalId() { return known ? reader.internalId : 0; }
    @Implementation protected static synchronized int GetMaxTonesInSound() { return known ? reader.maxTones : 0; }
    @Implementation protected static synchronized double GetMaxPower() { return known ? maxPower() : 0; }
    @Implementation protected static synchronized int GetMaxSensitivity() { return known ? reader.maxSensitivity : 0; }
    @Implementation protected static synchronized int GetNumVolumeLevels() { return known ? reader.volumeLevels : 0; }
    @Implementation protected static synchronized boolean GetHasBattery() { return known && reader.hasBattery; }
    @Implementation protected static synchronized boolean GetHasExternalPower() { return known && reader.externalPower; }
    @Implementation protected static synchronized int GetBatteryCapacity() { return known ? reader.capacitymAh * 37 / 10 : 0; } // mWh at 3.7 V
    @Implementation protected static synchronized int GetBatteryCapacitymAh() { return known ? reader.capacitymAh : 0; }
    @Implementation protected static synchronized int GetDeviceInitializationStatus() { return known ? reader.initStatus : -1; }

    // =====================================================================================
    // Region and antenna
    // =====================================================================================

    @Implementation protected static synchronized String GetRegionName() { return known ? region(reader.region[0]).name : null; }
    @Implementation protected static synchronized int GetRegionIndex() { return known ? reader.region[0] : -1; }
    @Implementation protected static synchronized boolean GetUserHasSetRegion() { return known && reader.userHasSetRegion; }
    @Implementation protected static synchronized boolean CommandUserCanSetRegion() { return known && reader.canSetRegion; }

    @Implementation
    protected static synchronized boolean CommandUserMustSetRegion(boolean operational) {
        return known && reader.mustSetRegion && !reader.userHasSetRegion;
    }

    @Implementation
    protected static synchronized int GetRegionIndexForName(String name) {
        for (Region r : REGIONS)
            if (r.name.equals(name))
                return r.values[0];
        return -1;
    }

    @Implementation
    protected static synchronized int[] RegionGetData(int regionIndex) {
        if (regionIndex == reader.region[0])
            return reader.region.clone();
        Region r = region(regionIndex);
        return r == null ? null : r.values.clone();
    }

    @Implementation
    protected static synchronized boolean ValidateRegionEntry(int[] region, String name) {
        return validRegion(region) && region(region[0]).name.equals(name);
    }

    @Implementation
    protected static synchronized boolean CommandSetRegion(int[] region) {
        if (state < 4 || !reader.canSetRegion || !validRegion(region))
            return false;
        traffic(region.length * 2, 4);
        reader.region = region.clone();
        log(DEBUG_COMMAND, "region set to " + region(region[0]).name);
        return true;
    }

    @Implementation
    protected static synchronized boolean CommandSetRegionByName(String name) {
        int index = GetRegionIndexForName(name);
        return index >= 0 && CommandSetRegion(region(index).values);
    }

    @Implementation
    protected static synchronized boolean CommandProvisionSetUserHasSetRegion(boolean userHasSetRegion) {
        if (state < 4)
            return false;
        traffic(4, 4);
        reader.userHasSetRegion = userHasSetRegion;
        return true;
    }

    @Implementation
    protected static synchronized void SetCancelTuning(boolean cancel) {
        cancelTuning = cancel;
    }

    /** Runs on the SDK's background thread, as the real call blocks until tuning is done. */
    @Implementation
    protected static void CommandTuneAntenna(Object callbackObject) {
        int[] freqs, tuned;
        int g;
        synchronized (ReaderStandIn.class) {
            if (state < 4) {
                Jni.tuneCompletedCallback(false, callbackObject);
                return;
            }
            g = gen;
            cancelTuning = false;
            busy++;
            freqs = frequencies(reader.region);
            tuned = tune(reader, reader.region);
        }
        boolean ok = true;
        for (int i = 0; i < freqs.length && ok; i++) {
            synchronized (ReaderStandIn.class) {
                ok = !cancelTuning && g == gen;
                if (ok) {
                    traffic(8, 8);
                    Jni.tuneOneFrequencyCallback(freqs[i], tuned[i], i + 1, freqs.length, callbackObject);
                }
            }
            sleep(2);
        }
        synchronized (ReaderStandIn.class) {
            busy--;
            if (ok) {
                reader.tuning = tuned;
                for (int reflected : tuned)
                    ok &= reflected <= -10;
            }
        }
        Jni.tuneCompletedCallback(ok, callbackObject);
    }

    @Implementation
    protected static synchronized int[] CommandGetAntennaTuning() {
        return reader.tuning.clone();
    }

    // reflected power (dBm) per frequency after tuning: the antenna can be pulled 60 MHz from its center
    private static int[] tune(Reader r, int[] region) {
        int[] freqs = frequencies(region), tuned = new int[freqs.length];
        for (int i = 0; i < freqs.length; i++)
            tuned[i] = -30 + Math.max(0, Math.abs(freqs[i] - r.antennaCenterKHz) - 60000) / 1000;
        return tuned;
    }

    // =====================================================================================
    // Sounds
    // =====================================================================================

    @Implementation protected static synchronized double[] CommandGetGeigerCounterSound() { return reader.geiger.clone(); }
    @Implementation protected static synchronized int[] CommandGetFoundItemSound() { return reader.foundItem.clone(); }
    @Implementation protected static synchronized int[] CommandGetFoundLastItemSound() { return reader.foundLastItem.clone(); }

    @Implementation
    protected static synchronized void CommandSetGeigerCounterSound(int frequency, int durationMsec, double clickRate, int maxClicksPerSecond, int historyDepthMsec) {
        traffic(12, 4);
        reader.geiger = new double[] {frequency, durationMsec, clickRate, maxClicksPerSecond, historyDepthMsec};
    }

    @Implementation
    protected static synchronized void CommandSetFoundItemSound(int[] tones) {
        reader.foundItem = tones(tones);
    }

    @Implementation
    protected static synchronized void CommandSetFoundLastItemSound(int[] tones) {
        reader.foundLastItem = tones(tones);
    }

    // frequency/duration pairs up to the (0, 0) end mark, at most as many tones as the reader holds
    private static int[] tones(int[] tones) {
        int n = 0;
        while (n < reader.maxTones && 2 * n + 1 < tones.length && (tones[2 * n] != 0 || tones[2 * n + 1] != 0))
            n++;
        traffic(4 * n + 4, 4);
        return Arrays.copyOf(tones, 2 * n);
    }

    @Implementation
    protected static synchronized boolean CommandSpeakerTest(int frequency, int durationMsec, double volume) {
        if (state < 4 || frequency <= 0 || durationMsec <= 0)
            return false;
        traffic(10, 4);
        return true;
    }

    // =====================================================================================
    // Battery and temperature
    // =====================================================================================

    @Implementation
    protected static synchronized int[] GetBatteryInfo() {
        return batteryInfo();
    }

    private static int[] batteryInfo() {
        if (state < 4)
            return null;
        Reader r = reader;
        int t = r.temperature, lim = TEMPERATURE_LIMIT_C;
        int minutes = r.battery * r.capacitymAh * 60 / 100 / (inv != null && !inv.paused ? 300 : 60); // mA drawn scanning / idle
        return new int[] {canScan() ? 1 : 0, r.externalPower ? 1 : 0, r.charging ? 1 : 0, t >= lim ? 1 : 0, t >= lim - 5 ? 1 : 0,
                t >= lim - 10 ? 1 : 0, t >= lim - 20 ? 1 : 0, minutes, r.battery, 3400 + r.battery * 8};
    }

    private static boolean canScan() {
        return (reader.battery > BATTERY_EMPTY_PERCENT || reader.externalPower) && reader.temperature < TEMPERATURE_LIMIT_C;
    }

    @Implementation
    protected static synchronized void BatteryReportInfoPeriodically() {
        if (batteryReports == null)
            batteryReports = worker.scheduleAtFixedRate(() -> guarded(ReaderStandIn::reportBattery), 500, 500, MILLISECONDS);
    }

    @Implementation
    protected static synchronized void BatteryForceReportInfoNow() {
        at(0, ReaderStandIn::reportBattery);
    }

    @Implementation
    protected static synchronized void BatteryEndReportInfoPeriodically() {
        if (batteryReports != null)
            batteryReports.cancel(false);
        batteryReports = null;
    }

    private static void reportBattery() {
        if (Ugi.getSingleton() == null) // the texts come from the SDK's resources
            return;
        int[] b = batteryInfo();
        boolean valid = b != null && reader.hasBattery;
        int op = updating ? 2 : inv != null && !inv.paused ? 1 : busy > 0 ? 3 : 0;
        List<String> text = new ArrayList<>();
        text.add(Jni.localize(state == 0 ? 0 : state < 3 ? 1 : op == 2 ? 9 : op == 1 ? 8 : op == 3 ? 10 : 11));
        if (valid) {
            for (int i = 3; i <= 6; i++)
                if (b[i] != 0) {
                    text.add(Jni.localize(i + 1)); // too hot, within 5, 10, 20 degrees
                    break;
                }
            if (b[2] != 0)
                text.add(Jni.localize(2));
            else if (b[1] != 0 && b[8] >= 100)
                text.add(Jni.localize(3));
            text.add(String.format(Jni.localize(12), b[8]));
        }
        traffic(valid ? 4 : 0, valid ? 16 : 0);
        Jni.reportBatteryInfoCallback(state, op, valid, valid && b[1] != 0, valid && b[2] != 0, valid && b[0] != 0, reader.batteryWhileScanning,
                valid && b[3] != 0, valid && b[4] != 0, valid && b[5] != 0, valid && b[6] != 0, valid ? b[8] : 0, String.join(", ", text));
    }

    @Implementation
    protected static synchronized boolean SetBatteryOrTemperature(boolean isBattery, int adjustDegreesOrPercent) {
        if (state < 4)
            return false;
        traffic(6, 4);
        if (isBattery)
            reader.battery = Math.max(0, Math.min(100, reader.battery + adjustDegreesOrPercent));
        else
            reader.temperature += adjustDegreesOrPercent;
        return true;
    }

    // =====================================================================================
    // Inventory
    // =====================================================================================

    @Implementation
    protected static synchronized double[] RfidConfigurationGetInventoryDefaults(int inventoryType) {
        return inventoryType >= 1 && inventoryType <= PRESETS.length ? PRESETS[inventoryType - 1].clone() : null;
    }

    @Implementation
    protected static synchronized int RfidConfigurationGetNumInventoryTypes() {
        return PRESETS.length;
    }

    @Implementation
    protected static synchronized String RfidConfigurationGetInventoryTypeName(int inventoryType) {
        return inventoryType >= 1 && inventoryType <= PRESETS.length ? PRESET_NAMES[inventoryType - 1] : null;
    }

    @Implementation
    protected static synchronized double[] RfidConfigurationGetInventoryLimits() {
        return LIMITS.clone();
    }

    @Implementation
    protected static synchronized long InventoryStart(int[] epcLengths, byte[] epcs, boolean epcLengthsAndEpcsAreIgnoreList, double[] config,
            boolean listenerRespondsToInventoryFilterLowLevel, boolean listenerRespondsToHistory, boolean useLocalSoundIfPossible, Object callbackObject) {
        if (state < 4 || reader.inLoader || inv != null || updating) {
            log(DEBUG_INVENTORY, "inventory refused: " + (state < 4 ? "not connected" : reader.inLoader ? "loader" : inv != null ? "already running" : "updating"));
            return 0;
        }
        List<byte[]> list = new ArrayList<>();
        for (int i = 0, pos = 0; epcLengths != null && i < epcLengths.length; pos += epcLengths[i++])
            list.add(Arrays.copyOfRange(epcs, pos, pos + epcLengths[i]));
        Inventory i = inv = new Inventory(++lastHandle, callbackObject, config.clone(), list, epcLengthsAndEpcsAreIgnoreList,
                listenerRespondsToInventoryFilterLowLevel, listenerRespondsToHistory);
        traffic(config.length + (epcs == null ? 0 : epcs.length) + 8, 4);
        log(DEBUG_INVENTORY, "inventory " + i.handle + " started, " + list.size() + (i.ignoreList ? " EPCs ignored" : " EPCs to find"));
        Jni.stateCallback(true, 0, false, callbackObject);
        Jni.enableDisableIdleTimeout(true);
        schedule(i);
        return i.handle;
    }

    @Implementation
    protected static synchronized boolean InventoryStop(long inventoryRef) {
        if (inv == null || inv.handle != inventoryRef)
            return false;
        stopInventory(InventoryDidStopListener.UGI_INVENTORY_COMPLETED_OK);
        return true;
    }

    @Implementation
    protected static synchronized void InventoryStopTemporarily(long inventoryRef) {
        if (inv != null && inv.handle == inventoryRef && !inv.paused) {
            inv.paused = true;
            traffic(4, 4);
            Jni.stateCallback(false, InventoryDidStopListener.UGI_INVENTORY_COMPLETED_OK, true, inv.cb);
        }
    }

    @Implementation
    protected static synchronized void InventoryRestartAfterTemporarilyStop(long inventoryRef, double[] config) {
        if (inv == null || inv.handle != inventoryRef)
            return;
        if (config != null) {
            inv.cfg = config.clone();
            schedule(inv);
        }
        traffic(config == null ? 4 : config.length + 4, 4);
        if (inv.paused) {
            inv.paused = false;
            Jni.stateCallback(true, 0, false, inv.cb);
        }
    }

    @Implementation
    protected static synchronized boolean InventoryGetIsRunning() {
        return inv != null && !inv.paused;
    }

    @Implementation
    protected static synchronized boolean InventoryIsStoppedTemporarily(long inventoryRef) {
        return inv != null && inv.handle == inventoryRef && inv.paused;
    }

    @Implementation
    protected static synchronized int InventoryGetNumberOfInventoryCycles(long inventoryRef) {
        return inv != null && inv.handle == inventoryRef ? inv.rounds : 0;
    }

    @Implementation
    protected static synchronized void ReleaseStateCallbackCallback(long cb, long inventoryRef, long userData) {
        log(DEBUG_INVENTORY, "inventory " + inventoryRef + " released");
    }

    private static void schedule(Inventory i) {
        if (i.task != null)
            i.task.cancel(false);
        long ms = Math.max(i.cfg[13] > 0 ? Math.max(20, (long) (1000 / i.cfg[13])) : 25, reader.region[4]);
        i.task = worker.scheduleWithFixedDelay(() -> guarded(() -> round(i)), ms, ms, MILLISECONDS);
    }

    private static void stopInventory(int code) {
        Inventory i = inv;
        inv = null;
        i.task.cancel(false);
        traffic(4, 4);
        log(DEBUG_INVENTORY, "inventory " + i.handle + " stopped (" + code + ") after " + i.rounds + " rounds");
        Jni.stateCallback(false, code, false, i.cb);
        Jni.releaseStateCallback(i.handle, i.handle, i.rounds, 0, i.cb);
        Jni.enableDisableIdleTimeout(false);
    }

    // one inventory round: every tag that answers is reported (first find, later finds, found again),
    // every tag gone quiet or out of the field is reported not visible
    private static void round(Inventory i) {
        if (inv != i || i.paused)
            return;
        int stop = reader.mustSetRegion && !reader.userHasSetRegion ? InventoryDidStopListener.UGI_INVENTORY_COMPLETED_REGION_NOT_SET
                : reader.temperature >= TEMPERATURE_LIMIT_C ? InventoryDidStopListener.UGI_INVENTORY_COMPLETED_TEMPERATURE_TOO_HIGH
                : !canScan() ? InventoryDidStopListener.UGI_INVENTORY_COMPLETED_BATTERY_TOO_LOW : InventoryDidStopListener.UGI_INVENTORY_COMPLETED_OK;
        if (stop != InventoryDidStopListener.UGI_INVENTORY_COMPLETED_OK) {
            stopInventory(stop);
            return;
        }
        i.rounds++;
        diag[12]++;
        long now = System.currentTimeMillis();
        int[] freqs = frequencies(reader.region);
        int freqHz = freqs[i.rounds % freqs.length] * 1000;
        double power = power(i.cfg[0]);
        List<Tag> tags = new ArrayList<>(field);
        for (Tag t : i.seen.keySet())
            if (!field.contains(t))
                tags.add(t);
        for (Tag t : tags) {
            Seen s = i.seen.get(t);
            boolean inField = field.contains(t) && !t.killed;
            boolean answers = inField && listed(i, t.epc) && selected(t, i.cfg) && rssiAt(t, power) >= sensitivity(i.cfg[8]);
            if (answers && s == null && i.lowLevel && Jni.filterLowLevelCallback(t.epc.clone(), i.cb)) {
                s = new Seen();
                s.filtered = true;
                i.seen.put(t, s);
            }
            if (s != null && s.filtered)
                continue;
            if (answers) {
                diag[13]++;
                traffic(0, 8 + t.epc.length);
                found(i, t, s, now, freqHz, power);
            }
            else if (s != null && s.visible && (!inField || ++s.missed >= FORGET_ROUNDS)) {
                s.visible = false;
                diag[15]++;
                report(i, t, s, false, true);
            }
        }
        if (i.cfg[28] > 0 && now - i.lastHistory >= i.cfg[28]) {
            i.lastHistory = now;
            int visible = 0;
            for (Seen s : i.seen.values()) {
                if (s.visible)
                    visible++;
                if (s.history != null) {
                    System.arraycopy(s.history, 0, s.history, 1, s.history.length - 1);
                    s.history[0] = 0;
                }
            }
            if (i.history)
                Jni.historyCallback(visible, i.cb);
        }
    }

    private static void found(Inventory i, Tag t, Seen s, long now, int freqHz, double power) {
        boolean first = s == null;
        if (first) {
            s = new Seen();
            s.first = now;
            s.history = i.cfg[29] > 0 ? new int[(int) i.cfg[29]] : null;
            i.seen.put(t, s);
            diag[14]++;
        }
        boolean again = !first && !s.visible;
        s.visible = true;
        s.total++;
        s.sinceReport++;
        s.missed = 0;
        s.last = now;
        s.rssi = rssiAt(t, power);
        if (s.history != null)
            s.history[0]++;
        if (i.cfg[22] != 0 && s.reads.size() < 64) {
            boolean temp = temperatureSelect(i.cfg);
            s.reads.add(new double[] {now, freqHz, s.rssi, s.rssi, word(t, (int) i.cfg[34], (int) i.cfg[35], temp),
                    i.cfg[33] >= 2 ? word(t, (int) i.cfg[36], (int) i.cfg[37], temp) : 0});
        }
        if (first || again || i.cfg[23] != 0)
            report(i, t, s, first, first || again);
    }

    private static void report(Inventory i, Tag t, Seen s, boolean first, boolean changed) {
        double rssi = i.cfg[21] != 0 && s.visible ? s.rssi : 0;
        double[] details = null;
        if (i.cfg[22] != 0 && s.visible && !s.reads.isEmpty()) {
            details = new double[6 * s.reads.size()];
            for (int k = 0; k < s.reads.size(); k++)
                System.arraycopy(s.reads.get(k), 0, details, 6 * k, 6);
        }
        boolean temp = temperatureSelect(i.cfg);
        Jni.tagChangedCallback(first, changed, s.visible ? s.sinceReport : 0, t.epc.clone(), inventoried(t, TID, i.cfg[14], i.cfg[15], temp),
                inventoried(t, USER, i.cfg[16], i.cfg[17], temp), inventoried(t, RESERVED, i.cfg[18], i.cfg[19], temp), s.first, s.total, s.last,
                rssi, rssi, s.visible, s.history == null ? null : s.history.clone(), details, null, null, null, null, i.cb);
        s.sinceReport = 0;
        s.reads.clear();
    }

    // the memory an inventory reads along with the EPC: null when not asked for or not readable
    private static byte[] inventoried(Tag t, int bank, double min, double max, boolean temp) {
        byte[] m = memory(t, bank, temp);
        int n = Math.min((int) max, m.length);
        if (max <= 0 || n < min || (bank == RESERVED && (locked(t, 0, n) || locked(t, 4, n))))
            return null;
        return Arrays.copyOf(m, n);
    }

    // a password the inventory cannot read (it gives no access password)
    private static boolean locked(Tag t, int passwordOffset, int length) {
        return length > passwordOffset && (t.lock[passwordOffset / 4] & 2) != 0 && accessPassword(t) != 0;
    }

    private static boolean listed(Inventory i, byte[] epc) {
        if (i.list.isEmpty())
            return true;
        boolean inList = i.list.stream().anyMatch(e -> Arrays.equals(e, epc));
        return inList != i.ignoreList;
    }

    // the select of the configuration (cfg[47] on, mask at cfg[48..], cfg[30] bits at bit cfg[31] of bank cfg[32])
    private static boolean selected(Tag t, double[] cfg) {
        if (cfg.length < 48 || cfg[47] == 0)
            return true;
        int bits = (int) cfg[30], offset = (int) cfg[31], bank = (int) cfg[32];
        byte[] mask = new byte[(bits + 7) / 8];
        for (int k = 0; k < mask.length && 48 + k < cfg.length; k++)
            mask[k] = (byte) cfg[48 + k];
        if (t.magnus != 0 && bank == USER && bits == 8 && offset == (t.magnus == 403 ? 208 : 160)) { // Magnus on-chip RSSI limit
            int threshold = mask[0] & 0x1f;
            return (mask[0] & 0x20) == 0 ? t.onChipRssi <= threshold : t.onChipRssi >= threshold;
        }
        byte[] m = memory(t, bank, false);
        for (int k = 0; k < bits; k++)
            if (offset + k >= m.length * 8 || bit(m, offset + k) != bit(mask, k))
                return false;
        return true;
    }

    // the select a Magnus 403 takes as "measure the temperature"
    private static boolean temperatureSelect(double[] cfg) {
        return cfg.length >= 48 && cfg[47] != 0 && cfg[32] == USER && cfg[31] == 0xe0;
    }

    private static double power(double asked) {
        return asked <= 0 ? maxPower() : Math.min(asked, maxPower());
    }

    private static double maxPower() {
        return Math.min(HW_MAX_POWER, reader.region[9]);
    }

    private static double sensitivity(double asked) {
        return asked >= 0 ? reader.maxSensitivity : Math.max(asked, reader.maxSensitivity);
    }

    private static double rssiAt(Tag t, double power) {
        return t.rssi - (HW_MAX_POWER - power);
    }

    // =====================================================================================
    // Tag access (on the tag in the field, during an inventory)
    // =====================================================================================

    private interface Access { int on(Tag t); }

    private static final class Out {
        byte[] data;
        boolean header;
    }

    // runs the access on the reader's thread: 6 when the inventory is gone, 4 when the tag does not answer
    private static void access(long ref, byte[] epc, String what, Access op, IntConsumer done) {
        at(ACCESS_MS, () -> {
            Inventory i = inv;
            int result = 6;
            if (i != null && i.handle == ref) {
                Tag tag = null;
                for (Tag t : field)
                    if (tag == null && !t.killed && Arrays.equals(t.epc, epc) && rssiAt(t, power(i.cfg[9])) >= sensitivity(i.cfg[10]))
                        tag = t;
                result = tag == null ? 4 : op.on(tag);
                traffic(16 + epc.length, 8);
            }
            log(DEBUG_INVENTORY, what + " " + Util.byteArrayToHexString(epc) + ": " + result);
            done.accept(result);
        });
    }

    @Implementation
    protected static synchronized void InventoryProgramTag(long inventoryRef, byte[] oldEpc, byte[] newEpc, int accessPassword, Object callbackObject) {
        access(inventoryRef, oldEpc, "program", t -> {
            int r = allowed(t, accessPassword, 2, true);
            if (r == 0 && newEpc.length != t.epc.length)
                r = 3;
            if (r == 0)
                t.epc = newEpc.clone();
            return r;
        }, r -> Jni.tagProgrammedCallback(oldEpc, newEpc, r, callbackObject));
    }

    @Implementation
    protected static synchronized void InventoryWriteTag(long inventoryRef, byte[] epc, int bank, int offset, byte[] data, byte[] previousData,
            int accessPassword, Object callbackObject) {
        access(inventoryRef, epc, "write", t -> write(t, bank, offset, data, previousData, accessPassword),
                r -> Jni.tagAccessedCallback(epc, r, callbackObject));
    }

    @Implementation
    protected static synchronized void InventoryReadTag(long inventoryRef, byte[] epc, int bank, int offset, int minBytes, int maxBytes,
            int accessPassword, Object callbackObject) {
        Out out = new Out();
        access(inventoryRef, epc, "read", t -> read(t, bank, offset, minBytes, maxBytes, accessPassword, out),
                r -> Jni.tagReadCallback(epc, r == 0 ? out.data : null, r, callbackObject));
    }

    @Implementation
    protected static synchronized void InventoryLockUnlockTag(long inventoryRef, byte[] epc, int maskAndAction, int accessPassword, Object callbackObject) {
        access(inventoryRef, epc, "lock", t -> lock(t, maskAndAction, accessPassword), r -> Jni.tagAccessedCallback(epc, r, callbackObject));
    }

    @Implementation
    protected static synchronized void InventoryKillTag(long inventoryRef, byte[] epc, int killPassword, Object callbackObject) {
        access(inventoryRef, epc, "kill", t -> {
            int tagKillPassword = intAt(t.reserved, 0);
            if (tagKillPassword == 0) // a tag with a zero kill password cannot be killed
                return 2;
            if (killPassword != tagKillPassword)
                return 1;
            t.killed = true;
            return 0;
        }, r -> Jni.tagAccessedCallback(epc, r, callbackObject));
    }

    @Implementation
    protected static synchronized void InventoryCustomCommandTag(long inventoryRef, byte[] epc, int commandBits, byte[] command,
            int responseBitsWithoutHeader, int responseBitsWithHeader, int receiveTimeoutUsec, Object callbackObject) {
        Out out = new Out();
        access(inventoryRef, epc, "custom command", t -> custom(t, commandBits, command, responseBitsWithoutHeader, out),
                r -> Jni.tagCustomCommandCallback(epc, out.header, out.data, r, callbackObject));
    }

    @Implementation
    protected static synchronized void InventoryChangePower(long inventoryRef, double initial, double min, double max, Object callbackObject) {
        at(ACCESS_MS, () -> {
            Inventory i = inv;
            boolean ok = i != null && i.handle == inventoryRef && min <= initial && initial <= max && initial >= LIMITS[0] && initial <= maxPower();
            if (ok) {
                i.cfg[0] = initial;
                i.cfg[1] = min;
                i.cfg[2] = max;
                traffic(16, 4);
            }
            Jni.changePowerCallback(ok, callbackObject);
        });
    }

    @Implementation
    protected static synchronized void InventoryGetBatteryInfo(long inventoryRef, Object completion) {
        at(ACCESS_MS, () -> {
            traffic(4, 16);
            Jni.getBatteryInfoCallback(batteryInfo(), completion);
        });
    }

    // 0 when this access password lets the access read or write the lock field (0 kill password,
    // 1 access password, 2 EPC, 3 TID, 4 user), else the result code
    private static int allowed(Tag t, int password, int lockField, boolean write) {
        int tagPassword = accessPassword(t);
        if (password != 0 && password != tagPassword)
            return 1;
        if (!write && lockField >= 2)
            return 0;
        int lock = t.lock[lockField];
        if (lock == 3)
            return 5;
        return lock == 2 && password == 0 && tagPassword != 0 ? 2 : 0;
    }

    // the lock fields a byte range of a bank touches
    private static int[] lockFields(int bank, int offset, int length) {
        if (bank != RESERVED)
            return new int[] {bank + 1};
        List<Integer> f = new ArrayList<>();
        for (int p = 0; p < 2; p++)
            if (offset < 4 * p + 4 && offset + length > 4 * p)
                f.add(p);
        return f.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int write(Tag t, int bank, int offset, byte[] data, byte[] previous, int password) {
        byte[] m = bank == EPC ? epcBank(t.epc) : stored(t, bank);
        if (password != 0 && password != accessPassword(t))
            return 1;
        if (offset < (bank == EPC ? 4 : 0) || offset + data.length > m.length) // CRC and PC are the tag's own
            return 3;
        for (int f : lockFields(bank, offset, data.length)) {
            int r = allowed(t, password, f, true);
            if (r != 0)
                return r;
        }
        for (int k = 0; k < data.length; k++)
            if (previous == null || previous[k] != data[k]) // words known to hold the data already are not written
                m[offset + k] = data[k];
        if (bank == EPC)
            t.epc = Arrays.copyOfRange(m, 4, m.length);
        return 0;
    }

    private static int read(Tag t, int bank, int offset, int min, int max, int password, Out out) {
        if (password != 0 && password != accessPassword(t))
            return 1;
        byte[] m = memory(t, bank, false);
        if (offset < 0 || offset + min > m.length)
            return 3;
        int n = Math.min(Math.max(min, max), m.length - offset);
        for (int f : lockFields(bank, offset, n)) {
            int r = allowed(t, password, f, false);
            if (r != 0)
                return r;
        }
        out.data = Arrays.copyOfRange(m, offset, offset + n);
        return 0;
    }

    private static int lock(Tag t, int maskAndAction, int password) {
        int tagPassword = accessPassword(t);
        if (password != 0 && password != tagPassword)
            return 1;
        if (password == 0 && tagPassword != 0) // Lock needs the secured state
            return 2;
        int[] next = t.lock.clone();
        for (int f = 0; f < 5; f++) {
            int mask = (maskAndAction >> (18 - 2 * f)) & 3, action = (maskAndAction >> (8 - 2 * f)) & 3;
            if ((mask & 2) != 0)
                next[f] = (next[f] & 1) | (action & 2);
            if ((mask & 1) != 0)
                next[f] = (next[f] & 2) | (action & 1);
            if ((t.lock[f] & 1) != 0 && next[f] != t.lock[f]) // permanent
                return 5;
        }
        System.arraycopy(next, 0, t.lock, 0, 5);
        return 0;
    }

    // a Gen2 command sent as raw bits; the tag understands Read (0xC2: bank, EBV word pointer, word count)
    private static int custom(Tag t, int nBits, byte[] cmd, int responseBits, Out out) {
        if (cmd == null || nBits < 26 || nBits > cmd.length * 8 || bits(cmd, 0, 8) != 0xc2)
            return 5; // the tag does not answer
        int bank = bits(cmd, 8, 2), p = 10, pointer = 0, more;
        do {
            if (p + 8 > nBits)
                return 5;
            more = bits(cmd, p, 1);
            pointer = (pointer << 7) | bits(cmd, p + 1, 7);
            p += 8;
        } while (more == 1);
        if (p + 8 > nBits)
            return 5;
        int count = bits(cmd, p, 8);
        byte[] m = memory(t, bank, false);
        int from = pointer * 2, length = count == 0 ? m.length - from : count * 2;
        boolean lockedPassword = false; // a custom command gives no access password
        for (int f : bank == RESERVED ? lockFields(bank, from, length) : new int[0])
            lockedPassword |= (t.lock[f] & 2) != 0 && accessPassword(t) != 0;
        if (from > m.length || from + length > m.length || lockedPassword) { // the tag answers with an error code
            out.header = true;
            out.data = new byte[] {(byte) (lockedPassword ? 0x04 : 0x03)};
            return 0;
        }
        out.data = Arrays.copyOfRange(m, from, from + (responseBits > 0 ? Math.min(length, (responseBits + 7) / 8) : length));
        return 0;
    }

    // =====================================================================================
    // Tag memory
    // =====================================================================================

    private static byte[] stored(Tag t, int bank) {
        return switch (bank) {
            case RESERVED -> t.reserved;
            case TID -> t.tid;
            case USER -> t.user;
            default -> throw new IllegalArgumentException("bank " + bank);
        };
    }

    // a bank as the tag answers it: the EPC bank with CRC and PC, Magnus sensor registers in place
    private static byte[] memory(Tag t, int bank, boolean temperatureSelect) {
        byte[] m = bank == EPC ? epcBank(t.epc) : stored(t, bank).clone();
        int[][] registers = switch (t.magnus) { // bank, word, value
            case 401 -> new int[][] {{USER, 11, t.sensorCode}, {USER, 9, t.onChipRssi}};
            case 402 -> new int[][] {{RESERVED, 11, t.sensorCode}, {RESERVED, 13, t.onChipRssi}};
            case 403 -> new int[][] {{RESERVED, 12, t.sensorCode}, {RESERVED, 13, t.onChipRssi},
                    {RESERVED, 14, temperatureSelect ? t.temperatureCode : 0}};
            default -> new int[0][];
        };
        for (int[] r : registers)
            if (r[0] == bank) {
                if (m.length < 2 * r[1] + 2)
                    m = Arrays.copyOf(m, 2 * r[1] + 2);
                m[2 * r[1]] = (byte) (r[2] >> 8);
                m[2 * r[1] + 1] = (byte) r[2];
            }
        return m;
    }

    private static int word(Tag t, int bank, int wordOffset, boolean temperatureSelect) {
        byte[] m = memory(t, bank, temperatureSelect);
        return 2 * wordOffset + 1 < m.length ? (m[2 * wordOffset] & 0xff) << 8 | (m[2 * wordOffset + 1] & 0xff) : 0;
    }

    private static byte[] epcBank(byte[] epc) {
        byte[] m = new byte[4 + epc.length];
        int pc = ((epc.length + 1) / 2) << 11;
        m[2] = (byte) (pc >> 8);
        m[3] = (byte) pc;
        System.arraycopy(epc, 0, m, 4, epc.length);
        int crc = 0xffff; // CRC-16 of Gen2 (CCITT, preset ones, sent inverted) over PC and EPC
        for (int i = 2; i < m.length; i++) {
            crc ^= (m[i] & 0xff) << 8;
            for (int b = 0; b < 8; b++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        crc = ~crc & 0xffff;
        m[0] = (byte) (crc >> 8);
        m[1] = (byte) crc;
        return m;
    }

    private static int accessPassword(Tag t) {
        return intAt(t.reserved, 4);
    }

    private static int intAt(byte[] b, int at) {
        int v = 0;
        for (int i = at; i < at + 4; i++)
            v = v << 8 | (i < b.length ? b[i] & 0xff : 0);
        return v;
    }

    private static int bit(byte[] b, int k) {
        return (b[k >> 3] >> (7 - (k & 7))) & 1;
    }

    private static int bits(byte[] b, int from, int n) {
        int v = 0;
        for (int k = from; k < from + n; k++)
            v = v << 1 | bit(b, k);
        return v;
    }

    // =====================================================================================
    // EPC utilities
    // =====================================================================================

    @Implementation
    protected static String UtilEpcToTagUri(byte[] epc) {
        String raw = "urn:epc:raw:" + epc.length * 8 + ".x" + Util.byteArrayToHexString(epc);
        if (epc.length != 12)
            return raw;
        BigInteger v = new BigInteger(1, epc);
        int header = epc[0] & 0xff, filter = (int) bitsOf(v, 8, 3), partition = (int) bitsOf(v, 11, 3);
        int[] prefixBits = {40, 37, 34, 30, 27, 24, 20};
        if (header == 0x35)
            return "urn:epc:tag:gid-96:" + bitsOf(v, 8, 28) + "." + bitsOf(v, 36, 24) + "." + bitsOf(v, 60, 36);
        if ((header != 0x30 && header != 0x31) || partition > 6)
            return raw;
        int bits = prefixBits[partition], digits = 12 - partition;
        String prefix = pad(bitsOf(v, 14, bits), digits);
        if (header == 0x30) // SGTIN-96: item reference (with indicator digit), then serial
            return "urn:epc:tag:sgtin-96:" + filter + "." + prefix + "." + pad(bitsOf(v, 14 + bits, 44 - bits), 13 - digits) + "." + bitsOf(v, 58, 38);
        return "urn:epc:tag:sscc-96:" + filter + "." + prefix + "." + pad(bitsOf(v, 14 + bits, 58 - bits), 17 - digits); // SSCC-96
    }

    @Implementation
    protected static String UtilEpcGetManufacturerNameIfUnprogrammed(byte[] epc) {
        if (epc.length < 4 || (epc[0] & 0xff) != 0xe2) // an unprogrammed tag's EPC starts like its TID: E2, flags, mask designer id
            return null;
        return MANUFACTURERS.get(((epc[1] & 0xff) << 4 | (epc[2] & 0xff) >> 4) & 0x1ff);
    }

    @Implementation
    protected static byte[] UtilGetNewNordaLioEpc() {
        BigInteger v = BigInteger.valueOf(0x35).shiftLeft(28).or(BigInteger.valueOf(NORDALIO_MANAGER)) // GID-96
                .shiftLeft(24).or(BigInteger.valueOf(NORDALIO_CLASS))
                .shiftLeft(36).or(BigInteger.valueOf(new SecureRandom().nextLong() & 0xfffffffffL));
        byte[] b = v.toByteArray();
        return Arrays.copyOfRange(b, b.length - 12, b.length);
    }

    @Implementation
    protected static boolean UtilIsNordaLioEpc(byte[] epc) {
        return epc.length == 12 && (epc[0] & 0xff) == 0x35 && bitsOf(new BigInteger(1, epc), 8, 28) == NORDALIO_MANAGER;
    }

    private static long bitsOf(BigInteger v, int from, int n) {
        return v.shiftRight(96 - from - n).and(BigInteger.ONE.shiftLeft(n).subtract(BigInteger.ONE)).longValue();
    }

    private static String pad(long value, int digits) {
        return String.format("%0" + Math.max(1, digits) + "d", value);
    }

    // =====================================================================================
    // Firmware
    // =====================================================================================

    /**
     * {compatibility 0-4 (INVALID..UPGRADE), unused, major, minor, build, compatibility major, minor,
     * build, "MM-dd-yyyy"} of update file "NordaLio-M.m.b-MM-dd-yyyy.ugif" for the connected reader.
     * compatibility: comma (or space) separated hardware types as Ugi.ReaderHardwareTypes names them,
     * and optionally "M.m.b", the oldest reader firmware the update applies to; null or empty: any.
     */
    @Implementation
    protected static synchronized Object[] FirmwareCheckCompatibility(String name, String compatibility) {
        Matcher m = UPDATE_NAME.matcher(name == null ? "" : name);
        if (!m.matches())
            return new Object[] {0, 0, 0, 0, 0, 0, 0, 0, ""};
        int[] v = {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))}, min = {0, 0, 0};
        boolean anyHardware = true, hardwareOk = false;
        for (String token : (compatibility == null ? "" : compatibility).split("[,\\s]+")) {
            Matcher mv = VERSION.matcher(token);
            if (mv.matches())
                min = new int[] {Integer.parseInt(mv.group(1)), Integer.parseInt(mv.group(2)), Integer.parseInt(mv.group(3))};
            else if (!token.isEmpty()) {
                anyHardware = false;
                hardwareOk |= known && token.equalsIgnoreCase(reader.hardwareName);
            }
        }
        int[] current = known ? new int[] {reader.major, reader.minor, reader.build} : new int[3];
        int cmp = compare(v, current), code;
        if (!(anyHardware || hardwareOk) || (!reader.inLoader && compare(current, min) < 0))
            code = 1;
        else
            code = reader.inLoader || cmp > 0 ? 4 : cmp == 0 ? 3 : 2;
        return new Object[] {code, 0, v[0], v[1], v[2], min[0], min[1], min[2], m.group(4)};
    }

    @Implementation
    protected static synchronized boolean FirmwareUpdateIsUpdateInProgress() {
        return updating;
    }

    @Implementation
    protected static synchronized void SetCancelUpdate(boolean cancel) {
        cancelUpdateAnswer = cancel;
        ReaderStandIn.class.notifyAll();
    }

    /**
     * Starts updating from the content (Intel HEX) of update file fileName and returns at once: 0
     * started, else a Ugi.FirmwareUpdateReturnValues value. The first quarter of the image goes
     * while the reader still runs its firmware and can be cancelled; then the loader takes over.
     */
    @Implementation
    protected static synchronized int FirmwareUpdate(String fileName, String data, String hfName, String hfData, boolean allowDowngrade,
            boolean checkBatteryLevel, Object delegate) {
        if (state < 3 || updating || inv != null)
            return FirmwareUpdateReturnValues.PROTOCOL_FAILURE.value; // no reader to talk to, or it is busy
        Matcher m = UPDATE_NAME.matcher(fileName == null ? "" : fileName);
        if (!m.matches())
            return FirmwareUpdateReturnValues.BAD_FILE.value;
        byte[] image;
        try {
            image = intelHex(data);
        }
        catch (IllegalStateException e) {
            return FirmwareUpdateReturnValues.CRC_MISMATCH.value;
        }
        if (image == null || image.length == 0)
            return FirmwareUpdateReturnValues.BAD_FILE.value;
        int[] v = {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
        String header = new String(image, StandardCharsets.ISO_8859_1);
        Matcher h = IMAGE_HEADER.matcher(header);
        if (h.find()) { // the image names its version and hardware
            if (!h.group(1).equals(v[0] + "." + v[1] + "." + v[2]))
                return FirmwareUpdateReturnValues.BAD_FILE.value;
            String hardware = null;
            for (Ugi.ReaderHardwareTypes type : Ugi.ReaderHardwareTypes.values())
                if (header.startsWith(type.name(), h.end()) && (hardware == null || type.name().length() > hardware.length()))
                    hardware = type.name();
            if (hardware != null && !hardware.equals(reader.hardwareName))
                return FirmwareUpdateReturnValues.INCOMPATIBLE_HARDWARE.value;
        }
        if (hfName != null && !reader.hasHf)
            return FirmwareUpdateReturnValues.INCOMPATIBLE_HARDWARE.value;
        if (!reader.inLoader && compare(v, new int[] {reader.major, reader.minor, reader.build}) <= 0 && !allowDowngrade)
            return FirmwareUpdateReturnValues.INCOMPATIBLE_VERSION.value;
        if (checkBatteryLevel && reader.battery < UPDATE_MIN_BATTERY_PERCENT && !reader.externalPower)
            return FirmwareUpdateReturnValues.BATTERY_TOO_LOW.value;
        Matcher hf = UPDATE_NAME.matcher(hfName == null ? "" : hfName);
        int[] hfVersion = hf.matches() ? new int[] {Integer.parseInt(hf.group(1)), Integer.parseInt(hf.group(2)), Integer.parseInt(hf.group(3))} : null;
        updating = true;
        int g = gen, size = image.length;
        Thread t = new Thread(() -> flash(g, size, v, hfVersion, delegate), "ReaderStandIn-update");
        t.setDaemon(true);
        t.start();
        log(DEBUG_FIRMWARE, "updating to " + fileName + ", " + image.length + " bytes");
        return FirmwareUpdateReturnValues.SUCCESS.value;
    }

    private static void flash(int g, int total, int[] version, int[] hfVersion, Object delegate) {
        long start = System.currentTimeMillis();
        int chunk = Math.max(1, total / 20), loaderAt = total / 4, result = FirmwareUpdateReturnValues.SUCCESS.value;
        for (int done = 0; ; done = Math.min(total, done + chunk)) {
            boolean canCancel = done < loaderAt;
            synchronized (ReaderStandIn.class) {
                if (g != gen) { // the link was lost
                    result = FirmwareUpdateReturnValues.PROTOCOL_FAILURE.value;
                    break;
                }
                if (!canCancel)
                    reader.inLoader = true; // the reader firmware is being replaced
                cancelUpdateAnswer = null;
                traffic(canCancel ? 8 : chunk + 8, 4);
                Jni.fuProgressCallback(done, total, !canCancel, delegate);
                if (canCancel) { // wait for the delegate's answer
                    long until = System.currentTimeMillis() + 1000;
                    while (cancelUpdateAnswer == null && g == gen && System.currentTimeMillis() < until)
                        waitLock(until - System.currentTimeMillis());
                    if (Boolean.TRUE.equals(cancelUpdateAnswer)) {
                        result = FirmwareUpdateReturnValues.CANCELLED.value;
                        break;
                    }
                }
                if (done >= total)
                    break;
            }
            if (!canCancel)
                sleep(10);
        }
        synchronized (ReaderStandIn.class) {
            updating = false;
            if (result == FirmwareUpdateReturnValues.SUCCESS.value) {
                reader.major = version[0];
                reader.minor = version[1];
                reader.build = version[2];
                reader.inLoader = false;
                reader.protocol = Math.max(reader.protocol, REQUIRED_PROTOCOL);
                if (hfVersion != null)
                    reader.hf = hfVersion;
            }
            log(DEBUG_FIRMWARE, "update finished: " + result);
            Jni.fuCompletedCallback(result, seconds(start), delegate);
            if (result == FirmwareUpdateReturnValues.SUCCESS.value && g == gen) { // the reader restarts with the new firmware and shakes hands again
                setState(2);
                at(20, () -> { if (g == gen) setState(reader.protocol < REQUIRED_PROTOCOL ? 3 : 4); });
            }
        }
    }

    // the data bytes of an Intel HEX text; null when it is not one, IllegalStateException on a checksum error
    private static byte[] intelHex(String text) {
        if (text == null)
            return null;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            if (line.isEmpty())
                continue;
            byte[] r = line.startsWith(":") && line.length() >= 11 && line.length() % 2 == 1 ? Util.hexStringToByteArray(line.substring(1)) : null;
            if (r == null || r.length != (r[0] & 0xff) + 5)
                return null;
            int sum = 0;
            for (byte b : r)
                sum += b;
            if ((sum & 0xff) != 0)
                throw new IllegalStateException("checksum");
            if (r[3] == 0)
                out.write(r, 4, r[0] & 0xff);
            else if (r[3] == 1)
                break;
        }
        return out.toByteArray();
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < 3; i++)
            if (a[i] != b[i])
                return Integer.compare(a[i], b[i]);
        return 0;
    }

    // =====================================================================================
    // Test connection, echo test, barcode, continuous test
    // =====================================================================================

    @Implementation
    protected static synchronized void CommandTestConnection(int samplesPerBit, int sampleRate, int[] sampleFilter, int sampleFilterLength,
            boolean sendNonSymmetric, double defeatMicFilteringThreshhold, int numInputBuffers, int inputBufferSize, int numOutputBuffers,
            int outputBufferSize, int numEchos, Object callbackObject) {
        double[] p = linkParams(samplesPerBit, sampleRate, sendNonSymmetric, defeatMicFilteringThreshhold, numInputBuffers, inputBufferSize,
                numOutputBuffers, outputBufferSize, sampleFilter, sampleFilterLength);
        at(10, () -> {
            if (!usbUp && !(audioEnabled && Jni.isPluggedIn(true))) {
                Jni.testConnectionCallback(1, 0, 0, callbackObject); // NOT_PLUGGED_IN
                return;
            }
            Jni.testConnectionProgressCallback(Ugi.TestConnectionState_CONNECTING, 0, numEchos, callbackObject);
            if (!usbUp && !linkWorks(p)) {
                Jni.testConnectionCallback(2, 0, 3, callbackObject); // CANNOT_HANDSHAKE after 3 tries
                return;
            }
            traffic(8, 64);
            Jni.testConnectionProgressCallback(Ugi.TestConnectionState_GETTING_INFO, 0, numEchos, callbackObject);
            for (int k = 1; k <= numEchos; k++) {
                traffic(32, 32);
                Jni.testConnectionProgressCallback(Ugi.TestConnectionState_FIRST_ECHO, k, numEchos, callbackObject);
            }
            Jni.testConnectionCallback(0, 0, 0, callbackObject);
        });
    }

    /**
     * Runs on the SDK's background thread until cancelled or disconnected: echo packets of random size
     * (at most maxPacketDataSize), started by the phone with echoMasterStartProbability, answered at
     * once with echoMasterFinishProbability (otherwise retried).
     */
    @Implementation
    protected static void CommandEchoTest(double echoMasterStartProbability, double echoMasterFinishProbability, int maxPacketDataSize, Object callbackObject) {
        int echoes = 0, byPhone = 0, retries = 0, bytes = 0;
        Random random;
        synchronized (ReaderStandIn.class) {
            cancelEcho = false;
            if (state < 4) {
                Jni.echoTestStatusCallback("Not connected", callbackObject);
                Jni.echoTestCallback(false, callbackObject);
                return;
            }
            busy++;
            random = new Random(reader.serial);
        }
        String status = "";
        boolean cancelled;
        for (;;) {
            synchronized (ReaderStandIn.class) {
                if (cancelEcho || state < 4)
                    break;
                int size = 1 + random.nextInt(Math.max(1, maxPacketDataSize));
                byPhone += random.nextDouble() < echoMasterStartProbability ? 1 : 0;
                retries += random.nextDouble() < echoMasterFinishProbability ? 0 : 1;
                traffic(size + 6, size + 6);
                echoes++;
                bytes += size;
                status = echoes + " echoes (" + byPhone + " started by the phone), " + bytes + " bytes, " + retries + " retries";
                if (echoes % 10 == 0)
                    Jni.echoTestStatusCallback(status, callbackObject);
            }
            sleep(5);
        }
        synchronized (ReaderStandIn.class) {
            busy--;
            cancelled = cancelEcho;
        }
        Jni.echoTestStatusCallback(status, callbackObject);
        Jni.echoTestCallback(cancelled, callbackObject);
    }

    @Implementation
    protected static synchronized void CommandEchoTestCancel() {
        cancelEcho = true;
    }

    @Implementation
    protected static synchronized double[] BarcodeConfigurationGetDefault() {
        return new double[] {1.0, pd67 ? 1 : 0}; // volume, local sound
    }

    /** Runs on the SDK's background thread: answers the barcode in front of the scanner, waiting a while for one. */
    @Implementation
    protected static void CommandBarcodeScan(double[] configValues) {
        byte[] found = null;
        synchronized (ReaderStandIn.class) {
            if (state >= 4 && reader.hasBarcode) {
                cancelBarcode = false;
                busy++;
                long end = System.currentTimeMillis() + BARCODE_SCAN_MS;
                while (reader.barcode == null && !cancelBarcode && state >= 4 && System.currentTimeMillis() < end)
                    waitLock(Math.min(20, end - System.currentTimeMillis()));
                found = reader.barcode == null || cancelBarcode || state < 4 ? null : reader.barcode.clone();
                traffic(8, found == null ? 4 : found.length + 4);
                busy--;
            }
        }
        Jni.barcodeCallback(found);
    }

    @Implementation
    protected static synchronized void CancelBarcodeScan() {
        cancelBarcode = true;
        ReaderStandIn.class.notifyAll();
    }

    /** Runs on the SDK's background thread: transmits until the SDK's ping says stop or the time is up. */
    @Implementation
    protected static void CommandContinuousTest(int frequency, boolean modulateData, boolean pulseForEtsiTesting, int milliseconds, double powerLevel, double volume) {
        int g;
        synchronized (ReaderStandIn.class) {
            if (state < 4 || powerLevel > maxPower()) {
                Jni.commandContinuousTestCompletedCallback(false);
                return;
            }
            g = gen;
            busy++;
            traffic(16, 4);
        }
        long end = System.currentTimeMillis() + milliseconds;
        while (System.currentTimeMillis() < end && !Jni.commandContinuousTestPingCallback() && g == gen)
            sleep(20);
        boolean ok;
        synchronized (ReaderStandIn.class) {
            busy--;
            ok = g == gen;
        }
        Jni.commandContinuousTestCompletedCallback(ok);
    }

    // =====================================================================================
    // Helpers
    // =====================================================================================

    private static ScheduledExecutorService newWorker() {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ReaderStandIn");
            t.setDaemon(true);
            return t;
        });
    }

    // runs r on the reader's thread after ms milliseconds, holding the lock
    private static void at(long ms, Runnable r) {
        worker.schedule(() -> guarded(r), ms, MILLISECONDS);
    }

    private static void guarded(Runnable r) {
        synchronized (ReaderStandIn.class) {
            try {
                r.run();
            }
            catch (RuntimeException e) {
                Ugi.log("ReaderStandIn: ", e);
            }
        }
    }

    private static void waitLock(long ms) {
        try {
            if (ms > 0)
                ReaderStandIn.class.wait(ms);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static int seconds(long since) {
        return (int) Math.round((System.currentTimeMillis() - since) / 1000.0);
    }

    // a packet each way over the link, counted for GetDiagnosticData (4 bytes of framing each)
    private static void traffic(int sent, int received) {
        diag[1] += sent + 4;
        diag[4]++;
        if (received > 0) {
            diag[2] += received + 4;
            diag[5]++;
        }
    }

    private static void debug(int flag, boolean on) {
        debugFlags = on ? debugFlags | flag : debugFlags & ~flag;
    }

    private static void log(int flag, String text) {
        if ((debugFlags & flag) != 0)
            Jni.loggingCallback("READER: " + text);
    }

    private static byte[] bytes(String hex) {
        if (hex == null)
            return new byte[0];
        byte[] b = Util.hexStringToByteArray(hex.replaceAll("\\s", ""));
        if (b == null || hex.replaceAll("\\s", "").length() % 2 != 0)
            throw new IllegalArgumentException("not hex: " + hex);
        return b;
    }

    private static Region region(int index) {
        for (Region r : REGIONS)
            if (r.values[0] == index)
                return r;
        return null;
    }

    private static boolean validRegion(int[] v) {
        if (v == null || v.length < 15 || v[14] <= 0 || v.length != 15 + v[14] || region(v[0]) == null || v[2] < 0 || v[2] >= BANDS.length
                || v[9] <= 0 || v[9] > 36)
            return false;
        for (int f : frequencies(v))
            if (f < BANDS[v[2]][0] || f > BANDS[v[2]][1])
                return false;
        return true;
    }

    private static int[] frequencies(int[] region) {
        return Arrays.copyOfRange(region, 15, 15 + region[14]);
    }

    // a region: name, frequencies, then the 14 values before them in Jni.getRegionValues' layout
    private static Region region(String name, int[] frequencies, int... values) {
        int[] v = Arrays.copyOf(values, 15 + frequencies.length);
        v[14] = frequencies.length;
        System.arraycopy(frequencies, 0, v, 15, frequencies.length);
        return new Region(name, v);
    }

    private static int[] steps(int from, int to, int step) {
        int[] f = new int[(to - from) / step + 1];
        for (int i = 0; i < f.length; i++)
            f[i] = from + i * step;
        return f;
    }

    // an inventory type's defaults, in the layout Jni.rfidConfigurationFromInventoryType reads (no select mask)
    private static double[] preset(double power, double minPower, double maxPower, int q, int session, int toggleAB, int sensitivity, int sound) {
        double[] d = new double[47];
        double[] head = {power, minPower, maxPower, q, 0, 15, session, toggleAB, sensitivity, power, sensitivity, 0, 0, 0};
        System.arraycopy(head, 0, d, 0, head.length);
        d[20] = 1; // continual
        d[21] = 1; // report RSSI
        d[23] = 1; // report subsequent finds
        d[26] = sound;
        d[27] = 1.0; // volume
        d[28] = 500; // history interval ms
        d[29] = 20; // history depth
        d[32] = EPC; // select bank
        d[34] = USER;
        d[36] = USER;
        return d;
    }
}
