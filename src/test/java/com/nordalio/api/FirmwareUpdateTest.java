/*
 * Tests of the firmware update path through Ugi: listing the updates of a channel with their
 * compatibility, loading a named update file into app storage, running firmwareUpdate with a
 * delegate, and the default UI prompting for an update and installing it. The helpers updates and
 * load turn the asynchronous callbacks into plain return values. They collect each callback into a
 * list and poll it with waitUntil. A file must be loaded with loadUpdateWithName before
 * firmwareUpdate, otherwise the result is NO_FILE. The reader starts at 1.9.2 unless a test sets
 * another version before connecting.
 */
package com.nordalio.api;

import static com.nordalio.api.RegionTest.alert;
import static com.nordalio.api.RegionTest.click;
import static com.nordalio.api.RegionTest.connectWithUi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.nordalio.stubs.ServerStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FirmwareUpdateTest extends SdkTestBase {
    /**
     * The two update files used throughout. With the reader at 1.9.2, V1_9_2 counts as the same
     * version and V1_10_0 as an upgrade; tests that set the reader to 1.8.7 see V1_9_2 as an
     * upgrade instead.
     */
    private static final String V1_10_0 = "NordaLio-1.10.0-05-20-2024.ugif", V1_9_2 = "NordaLio-1.9.2-03-14-2024.ugif";

    /** Records what the update tells its delegate; cancels at the first chance when asked to. */
    static class Progress implements Ugi.FirmwareUpdateDelegate {
        /**
         * When true, the first progress report that allows cancelling asks the update to stop.
         */
        final boolean cancel;
        /**
         * Every amountDone in the order it was reported; the success test needs more than two
         * reports.
         */
        final List<Integer> done = new ArrayList<>();
        /**
         * Stays null until firmwareUpdateCompleted runs, so tests poll it to wait for the end of
         * the update.
         */
        Ugi.FirmwareUpdateReturnValues result;

        Progress(boolean cancel) {
            this.cancel = cancel;
        }

        @Override
        public boolean firmwareUpdateProgress(int amountDone, int amountTotal, boolean canCancel) {
            done.add(amountDone);
            // Returning true asks to cancel, and only when the update says it can be cancelled, so
            // a cancelling Progress takes effect at the first cancellable report.
            return cancel && canCancel;
        }

        @Override
        public void firmwareUpdateCompleted(Ugi.FirmwareUpdateReturnValues result, int seconds) {
            this.result = result;
        }
    }

    /** The default UI, recording the update it is offered and how the interaction ended. */
    static class RecordingUi extends UgiDefaultConfigurationUi {
        final List<UgiFirmwareUpdateInfo> offered = new ArrayList<>();
        /**
         * progressCancellable holds whether a cancel action was passed (false for a reader in its
         * loader), and after holds each updated flag given to afterFirmwareUpdate.
         */
        final List<Boolean> progressCancellable = new ArrayList<>(), after = new ArrayList<>();

        @Override
        public void promptForFirmwareUpdate(UgiFirmwareUpdateInfo info, Runnable update, Runnable later, Runnable skip) {
            offered.add(info);
            super.promptForFirmwareUpdate(info, update, later, skip);
        }

        @Override
        public void displayFirmwareUpdateProgress(Runnable cancel) {
            progressCancellable.add(cancel != null);
            super.displayFirmwareUpdateProgress(cancel);
        }

        @Override
        public void afterFirmwareUpdate(boolean updated) {
            // Records only; the default UI's own afterFirmwareUpdate is not called.
            after.add(updated);
        }
    }

    /**
     * The callback's value is put in a list because a lambda cannot assign a local variable. The
     * value can be null (unknown channel or no reader); ArrayList accepts null, so the list still
     * becomes non-empty and the wait ends.
     */
    private static List<UgiFirmwareUpdateInfo> updates(Ugi ugi, String channel) {
        List<List<UgiFirmwareUpdateInfo>> got = new ArrayList<>();
        ugi.loadUpdatesFromChannel(channel, got::add);
        waitUntil(() -> !got.isEmpty());
        return got.get(0);
    }

    /**
     * Same pattern as updates, for the Boolean that reports whether the named file was fetched and
     * saved.
     */
    private static boolean load(Ugi ugi, String name) {
        List<Boolean> got = new ArrayList<>();
        ugi.loadUpdateWithName(name, got::add);
        waitUntil(() -> !got.isEmpty());
        return got.get(0);
    }

    /**
     * Where loading V1_10_0 stores the file; tests read it back and overwrite it to damage it.
     */
    private File saved() {
        return new File(app.getFilesDir(), "_NordaLioSDK/" + V1_10_0);
    }

    private String version(Ugi ugi) {
        return ugi.getFirmwareVersionMajor() + "." + ugi.getFirmwareVersionMinor() + "." + ugi.getFirmwareVersionBuild();
    }

    /**
     * Lists the release and development channels, then shows the null results for an unknown
     * channel and for a closed connection.
     */
    @Test
    public void updatesOnTheServerAreListedWithTheirCompatibility() {
        Ugi ugi = connect();
        List<UgiFirmwareUpdateInfo> release = updates(ugi, Ugi.FIRMWARE_CHANNEL_RELEASE);
        // Release order is newest first: 1.9.2 (the reader's own version) and then 1.8.7, a
        // downgrade.
        assertEquals(2, release.size());
        assertEquals(V1_9_2, release.get(0).getName());
        assertEquals(Ugi.CompatibilityValues.SAME_VERSION, release.get(0).getCompatibilityValue());
        assertEquals(Ugi.CompatibilityValues.DOWNGRADE, release.get(1).getCompatibilityValue());
        assertEquals(List.of(1, 8, 7), List.of(release.get(1).getSoftwareVersionMajor(), release.get(1).getSoftwareVersionMinor(),
                release.get(1).getSoftwareVersionBuild()));

        // the development channel's ARNIE build does not fit this reader and is left out
        List<UgiFirmwareUpdateInfo> development = updates(ugi, Ugi.FIRMWARE_CHANNEL_DEVELOPMENT);
        assertEquals(2, development.size());
        UgiFirmwareUpdateInfo newest = development.get(0);
        assertEquals(V1_10_0, newest.getName());
        assertEquals(Ugi.CompatibilityValues.UPGRADE, newest.getCompatibilityValue());
        assertEquals(6, newest.getProtocol());
        assertEquals("Beta: new region tables and antenna tuning.", newest.getNotes());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Fixing the zone makes the formatted day match the date in the file name whatever the
        // default zone of the test machine.
        day.setTimeZone(TimeZone.getTimeZone("America/Denver"));
        assertEquals("2024-05-20", day.format(newest.getSofwareVersionDate()));

        // An unknown channel yields null rather than an empty list.
        assertNull("unknown channel", updates(ugi, "beta"));
        ugi.closeConnection();
        waitUntil(() -> !ugi.isConnected());
        assertNull("no reader", updates(ugi, Ugi.FIRMWARE_CHANNEL_RELEASE));
    }

    @Test
    public void readerIsUpdatedFromTheLoadedFileWithProgress() throws Exception {
        Ugi ugi = connect();
        // A name that is not on the server gives false.
        assertFalse(load(ugi, "NordaLio-9.9.9-01-01-2030.ugif"));
        assertTrue(load(ugi, V1_10_0));
        byte[] hex = getClass().getClassLoader().getResourceAsStream("com/nordalio/stubs/server/firmware/NordaLio-1.10.0-05-20-2024.hex").readAllBytes();
        // The saved file must match, byte for byte, what ServerStandIn.ugif makes from the hex
        // resource.
        assertArrayEquals(ServerStandIn.ugif(new String(hex, StandardCharsets.UTF_8)), Files.readAllBytes(saved().toPath()));

        Progress progress = new Progress(false);
        // The return value only says the update started; the final result comes later through
        // firmwareUpdateCompleted.
        assertEquals(Ugi.FirmwareUpdateReturnValues.SUCCESS, ugi.firmwareUpdate(progress));
        waitUntil(() -> progress.result != null);
        assertEquals(Ugi.FirmwareUpdateReturnValues.SUCCESS, progress.result);
        assertTrue(progress.done.size() > 2);
        // The reader reconnects after the update, and only then does it report the new version.
        waitUntil(ugi::isConnected);
        assertEquals("1.10.0", version(ugi));
    }

    @Test
    public void aDamagedFileOrAnUnwantedVersionIsRefused() throws Exception {
        Ugi ugi = connect();
        // No file has been loaded yet, so nothing can be installed.
        assertEquals(Ugi.FirmwareUpdateReturnValues.NO_FILE, ugi.firmwareUpdate(new Progress(false)));
        assertTrue(load(ugi, V1_10_0));
        File saved = saved();
        byte[] file = Files.readAllBytes(saved.toPath());
        byte[] damaged = file.clone();
        // Flipping one bit five bytes from the end keeps the length but breaks the checksum the
        // assertion message names.
        damaged[damaged.length - 5] ^= 1;
        Files.write(saved.toPath(), damaged);
        assertEquals("MD5", Ugi.FirmwareUpdateReturnValues.BAD_FILE, ugi.firmwareUpdate(new Progress(false)));
        // The original content less its last byte fails the length check instead.
        Files.write(saved.toPath(), Arrays.copyOf(file, file.length - 1));
        assertEquals("length", Ugi.FirmwareUpdateReturnValues.BAD_FILE, ugi.firmwareUpdate(new Progress(false)));

        assertTrue(load(ugi, V1_9_2));
        // By default, installing the reader's own version 1.9.2 is refused.
        assertEquals(Ugi.FirmwareUpdateReturnValues.INCOMPATIBLE_VERSION, ugi.firmwareUpdate(new Progress(false)));
        Progress same = new Progress(false);
        // With the flags false and true, the same version is accepted and installed.
        assertEquals(Ugi.FirmwareUpdateReturnValues.SUCCESS, ugi.firmwareUpdate(same, false, true));
        waitUntil(() -> same.result == Ugi.FirmwareUpdateReturnValues.SUCCESS);
        assertEquals("1.9.2", version(ugi));
    }

    @Test
    public void downloadsOfUnknownOrEmptyLengthShowProgressAndComplete() throws Exception {
        CountDownLatch rest = new CountDownLatch(1);
        // Port 0 asks for any free port on the loopback interface; the real port is read back for
        // the base URL.
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A length of -1 sends headers with no body, so the download is empty.
        files.createContext("/empty", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        files.createContext("/unknown", ex -> {
            // After the 10 bytes the handler blocks on the latch, so the download stays open with
            // no known total until the test releases it.
            ex.sendResponseHeaders(200, 0); // chunked: no length
            ex.getResponseBody().write(new byte[10]);
            ex.getResponseBody().flush();
            try {
                rest.await();
            } catch (InterruptedException ignored) {
            }
            ex.close();
        });
        files.start();
        try {
            UgiServer.getSingleton().setServerUrlBase("http://127.0.0.1:" + files.getAddress().getPort());
            Ugi.createSingleton(app, null);
            AppActivity activity = startActivity();
            List<Integer> codes = new ArrayList<>();
            // Each call adds the response code of the finished download to codes.
            UgiServer.getSingleton().loadFileWithCancel(activity, "/unknown", new File(app.getFilesDir(), "unknown"), "Loading", (code, error, cancelled) -> codes.add(code));
            idle(300);
            // With no total size the progress dialog can only show 0%.
            assertEquals("0%", AlertsTest.message(ShadowDialog.getLatestDialog()));
            rest.countDown();
            waitUntil(() -> !codes.isEmpty());

            File empty = new File(app.getFilesDir(), "empty");
            UgiServer.getSingleton().loadFileWithCancel(activity, "/empty", empty, "Loading", (code, error, cancelled) -> codes.add(code));
            waitUntil(() -> codes.size() == 2);
            // Both downloads end with 200, and an empty body still creates the target file.
            assertEquals(List.of(200, 200), codes);
            assertTrue(empty.exists());
            assertTrue(ShadowLog.getLogsForTag("UGI").stream().noneMatch(l -> l.msg.contains("Uncaught exception")));
        } finally {
            // Released again here so a failed assertion cannot leave the handler thread blocked
            // before the server stops.
            rest.countDown();
            files.stop(0);
        }
    }

    @Test
    public void aFailedReloadKeepsTheLoadedDataAndWaitsLongerToRetry() throws Exception {
        // Fetches the release firmware info for one serial number and parses it into a Map.
        UgiServer.FileLoader<Map<?, ?>> loader = new UgiServer.FileLoader<>("/firmware/info?serialNumber=1&channel=release", Map.class);
        waitUntil(() -> loader.getData() != null);
        server.setAvailable(false);
        // Advancing the main looper six hours makes the loader reload while the server is down.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.HOURS);
        // A response code of 0 marks the failed reload, yet the data from the first load is kept.
        waitUntil(() -> loader.getResponseCode() == 0);
        assertNotNull(loader.getData());
        server.setAvailable(true);
        int asked = server.requests().size();
        // One minute later no retry has reached the server, though it is available again.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        idle(200);
        assertEquals("no retry after 10 s", asked, server.requests().size());
        // After four more minutes, five in all, the retry is made.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.MINUTES);
        waitUntil(() -> server.requests().size() > asked);
    }

    @Test
    public void cancellingDuringTheUpdateKeepsTheFirmware() {
        Ugi ugi = connect();
        assertTrue(load(ugi, V1_10_0));
        Progress progress = new Progress(true);
        // The call returns SUCCESS because the update started; cancelling shows only in the
        // delegate's result.
        assertEquals(Ugi.FirmwareUpdateReturnValues.SUCCESS, ugi.firmwareUpdate(progress));
        waitUntil(() -> progress.result != null);
        assertEquals(Ugi.FirmwareUpdateReturnValues.CANCELLED, progress.result);
        // The reader keeps 1.9.2, and no update is left marked in progress.
        assertEquals("1.9.2", version(ugi));
        assertFalse(ugi.isUpdateInProgress());
    }

    @Test
    public void defaultUiOffersAnOlderReaderTheReleaseAndInstallsIt() {
        ReaderStandIn.setFirmwareVersion(1, 8, 7);
        RecordingUi ui = new RecordingUi();
        // The last argument turns on automatic updates, so the 1.9.2 release is offered to the
        // 1.8.7 reader after connecting.
        Ugi ugi = connectWithUi(this, ui, true);
        AlertDialog offer = alert("Firmware version 1.9.2 is available");
        assertEquals(V1_9_2, ui.offered.get(0).getName());
        assertEquals(Ugi.CompatibilityValues.UPGRADE, ui.offered.get(0).getCompatibilityValue());
        // The positive button runs the update, with a progress alert that can be cancelled.
        click(offer, DialogInterface.BUTTON_POSITIVE);
        AlertDialog done = alert("The reader now has version 1.9.2");
        assertEquals(List.of(true), ui.progressCancellable);
        assertTrue("the progress alert reached 100%", ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof AlertDialog && "100%".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        assertEquals("1.9.2", version(ugi));
        click(done, DialogInterface.BUTTON_POSITIVE);
        // The update is reported as done, and it was offered only once, so the newer reader is not
        // offered it again.
        assertEquals(List.of(true), ui.after);
        assertEquals(1, ui.offered.size());
    }

    @Test
    public void withoutAutomaticUpdatesNothingIsOffered() {
        ReaderStandIn.setFirmwareVersion(1, 8, 7);
        RecordingUi ui = new RecordingUi();
        // With automatic updates off, no offer appears even after half a second of idling.
        connectWithUi(this, ui, false);
        idle(500);
        assertTrue(ui.offered.isEmpty());
    }

    @Test
    public void laterIsRememberedForTheReader() {
        ReaderStandIn.setFirmwareVersion(1, 8, 7);
        RecordingUi ui = new RecordingUi();
        Ugi ugi = connectWithUi(this, ui, true);
        // The negative button is "later": afterFirmwareUpdate gets false.
        click(alert("Firmware version 1.9.2 is available"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(false), ui.after);
        ugi.closeConnection();
        waitUntil(() -> !ugi.isConnected());
        ugi.openConnection();
        waitUntil(ugi::isConnected);
        // Even after reconnecting and asking for a new prompt, the offer count stays at one, so
        // "later" holds for this reader.
        ugi.repromptForAutomaticFirmwareUpdateIfAvailable();
        idle(300);
        assertEquals(1, ui.offered.size());
    }

    @Test
    public void aReaderInItsLoaderIsUpdatedWithoutAChoiceToCancel() {
        // A reader in its loader is updated at once: there is no offer, and the progress display
        // gets no cancel action.
        ReaderStandIn.setInLoader(true);
        ReaderStandIn.setFirmwareVersion(1, 8, 7);
        RecordingUi ui = new RecordingUi();
        Ugi ugi = connectWithUi(this, ui, true);
        AlertDialog done = alert("The reader now has version 1.9.2");
        assertTrue(ui.offered.isEmpty());
        assertEquals(List.of(false), ui.progressCancellable);
        // Once updated, the reader no longer needs an update.
        assertFalse(ugi.isUpdateRequired());
        click(done, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(true), ui.after);
    }
}
