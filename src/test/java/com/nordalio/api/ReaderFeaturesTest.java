/*
 * Tests of reader features outside inventory: battery and temperature information, listeners for
 * periodic state reports, the debug adjustments to battery and temperature, speaker sounds,
 * antenna tuning, connection and echo tests, barcode scans, continuous modulation and link
 * diagnostics. Each test sets ReaderStandIn's state before connecting, then calls a Ugi method
 * whose results arrive by callbacks. The callbacks add to lists, and waitUntil polls those lists.
 * Periodic reporting is registered with a token and goes on until every token has been ended.
 */
package com.nordalio.api;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ReaderFeaturesTest extends SdkTestBase {
    @Test
    public void batteryIsReadReportedPeriodicallyAndAdjustable() {
        // 55 percent, charging, with external power connected.
        ReaderStandIn.setBattery(55, true, true);
        // Eight degrees below the limit: within 10 and 20 degrees of the threshold, but not within
        // 5 and not at it.
        ReaderStandIn.setTemperature(ReaderStandIn.TEMPERATURE_LIMIT_C - 8);
        Ugi ugi = connect();
        assertTrue(ugi.getHasBattery());
        assertTrue(ugi.getHasExternalPower());
        Ugi.BatteryInfo info = ugi.getBatteryInfo();
        assertEquals(55, info.percentRemaining);
        assertTrue(info.isCharging && info.externalPowerIsConnected && info.canScan);
        assertEquals(List.of(false, false, true, true), List.of(info.temperatureAtOrAboveThreshold, info.temperatureWithin5DegreesOfThreshold,
                info.temperatureWithin10DegreesOfThreshold, info.temperatureWithin20DegreesOfThreshold));

        List<String> first = new ArrayList<>(), second = new ArrayList<>();
        // The returned token is what later ends this listener's reports.
        Object token = ugi.reportConnectionStateAndBatteryInfoPeriodically((state, op, valid, power, charging, canScan, whileScanning,
                hot, within5, within10, within20, percent, text) -> first.add(state + " " + op + " " + valid + " " + percent));
        waitUntil(() -> !first.isEmpty());
        assertEquals("CONNECTED INACTIVE true 55", first.get(0));
        UgiInventory inventory = ugi.startInventory(new UgiInventoryDelegate() {}, UgiRfidConfiguration.INVENTORY_DISTANCE);
        // While the inventory runs, the reported operation changes from INACTIVE to INVENTORY.
        waitUntil(() -> first.get(first.size() - 1).equals("CONNECTED INVENTORY true 55"));
        inventory.stopInventory();
        // a second listener is reported to at once; reporting goes on until the last one ends
        Object token2 = ugi.reportConnectionStateAndBatteryInfoPeriodically((state, op, valid, power, charging, canScan, whileScanning,
                hot, within5, within10, within20, percent, text) -> second.add(state + " " + op));
        waitUntil(() -> !second.isEmpty());
        ugi.endReportConnectionStateAndBatteryInfoPeriodically(token);
        int firstCount = first.size(), secondCount = second.size();
        // 1.2 seconds is long enough for the second listener to get more reports, and the first,
        // already ended, gets none.
        idle(1200);
        assertEquals(firstCount, first.size());
        assertTrue(second.size() > secondCount);
        assertEquals("CONNECTED INACTIVE", second.get(second.size() - 1));
        ugi.endReportConnectionStateAndBatteryInfoPeriodically(token2);
        secondCount = second.size();
        // With the last listener ended, the reports stop.
        idle(700);
        assertEquals(secondCount, second.size());

        List<Boolean> adjusted = new ArrayList<>();
        // Battery down by 15 and temperature up by 10: 55 becomes 40 percent, and the temperature
        // goes from limit - 8 to limit + 2, which is at or above the threshold, so scanning is no
        // longer allowed.
        ugi.debug_setBatteryOrTemperature(true, -15, adjusted::add);
        ugi.debug_setBatteryOrTemperature(false, 10, adjusted::add);
        waitUntil(() -> adjusted.size() == 2);
        assertEquals(List.of(true, true), adjusted);
        info = ugi.getBatteryInfo();
        assertEquals(40, info.percentRemaining);
        assertTrue(info.temperatureAtOrAboveThreshold);
        assertFalse(info.canScan);
    }

    @Test
    public void withoutAConnectedReaderThereIsNoBatteryInformation() {
        Ugi ugi = Ugi.createSingleton(app, null);
        startActivity();
        // There is no battery information without a connected reader.
        assertNull(ugi.getBatteryInfo());
        List<String> reports = new ArrayList<>();
        Object token = ugi.reportConnectionStateAndBatteryInfoPeriodically((state, op, valid, power, charging, canScan, whileScanning,
                hot, within5, within10, within20, percent, text) -> reports.add(state + " " + valid));
        List<Boolean> adjusted = new ArrayList<>();
        ugi.debug_setBatteryOrTemperature(true, -15, adjusted::add);
        waitUntil(() -> !reports.isEmpty() && !adjusted.isEmpty());
        // A listener still gets a report saying the state is not connected and not valid, and the
        // debug adjustment reports false.
        assertEquals("NOT_CONNECTED false", reports.get(0));
        assertEquals(List.of(false), adjusted);
        ugi.endReportConnectionStateAndBatteryInfoPeriodically(token);
    }

    @Test
    public void soundsSetOnTheReaderReadBackAsSet() {
        Ugi ugi = connect();
        Ugi.GeigerCounterSound geiger = new Ugi.GeigerCounterSound();
        geiger.frequency = 2500;
        geiger.durationMsec = 3;
        geiger.clickRate = 2.5;
        geiger.maxClicksPerSecond = 40;
        geiger.historyDepthMsec = 800;
        ugi.setGeigerCounterSound(geiger);
        Ugi.GeigerCounterSound read = ugi.getGeigerCounterSound();
        // Every field read back equals what was set; clickRate compares as a Double.
        assertEquals(List.of(2500, 3, 2.5, 40, 800), List.of(read.frequency, read.durationMsec, read.clickRate, read.maxClicksPerSecond, read.historyDepthMsec));

        // At least three tones are needed for the found-item sound set next.
        assertTrue(ugi.getMaxTonesInSound() >= 3);
        ugi.setFoundItemSound(new Ugi.SpeakerTone[] {new Ugi.SpeakerTone(440, 100), new Ugi.SpeakerTone(880, 50), new Ugi.SpeakerTone(660, 30)});
        ugi.setFoundLastItemSound(new Ugi.SpeakerTone[] {new Ugi.SpeakerTone(1000, 200)});
        assertEquals("440/100 880/50 660/30", tones(ugi.getFoundItemSound()));
        assertEquals("1000/200", tones(ugi.getFoundLastItemSound()));
    }

    private static String tones(Ugi.SpeakerTone[] tones) {
        // Renders the tones as "frequency/duration" pairs separated by spaces, e.g. "440/100
        // 880/50".
        return Arrays.stream(tones).map(t -> t.getFrequency() + "/" + t.getDurationMsec()).collect(Collectors.joining(" "));
    }

    @Test
    public void antennaTuningReportsEachFrequencyOfTheRegionAndCanBeCancelled() {
        Ugi ugi = connect();
        List<int[]> tuned = new ArrayList<>();
        List<Boolean> completed = new ArrayList<>();
        // tuned.add always returns true, so the negated value is always false and tuning is never
        // cancelled.
        ugi.tuneAntenna((frequency, reflectedPower, numTuned, numTotal) -> !tuned.add(new int[] {frequency, reflectedPower, numTuned, numTotal}),
                completed::add);
        waitUntil(() -> !completed.isEmpty());
        assertEquals(List.of(true), completed);
        // The total reported with the first frequency is the number of frequencies in the region.
        int total = tuned.get(0)[3];
        assertTrue(total > 1);
        assertEquals(total, tuned.size());
        int[] tuning = ugi.getAntennaTuning();
        assertEquals(total, tuning.length);
        for (int i = 0; i < total; i++) {
            assertEquals(i + 1, tuned.get(i)[2]);
            // Reports count 1..total, and each reported reflected power matches the saved tuning
            // for that frequency.
            assertEquals(tuning[i], tuned.get(i)[1]);
        }

        tuned.clear();
        // Here tuned.add's true is returned directly, which cancels after the first report;
        // completion then reports false with fewer reports than frequencies.
        ugi.tuneAntenna((frequency, reflectedPower, numTuned, numTotal) -> tuned.add(new int[] {numTuned}), completed::add);
        waitUntil(() -> completed.size() == 2);
        assertFalse(completed.get(1));
        assertTrue(tuned.size() < total);
    }

    @Test
    public void testConnectionReportsProgressThenTheResult() {
        Ugi ugi = Ugi.createSingleton(app, null);
        startActivity();
        plugIn(true);
        List<String> progress = new ArrayList<>();
        List<Ugi.TestConnectionResults> results = new ArrayList<>();
        AudioConnectionParams params = new AudioConnectionParams();
        // Two echoes; progress gives the state with echoes done out of the total.
        ugi.testConnection(params, 2, (state, done, total) -> progress.add(state + ":" + done + "/" + total), (result, signal, errors) -> results.add(result));
        waitUntil(() -> !results.isEmpty());
        assertEquals(List.of(Ugi.TestConnectionState_CONNECTING + ":0/2", Ugi.TestConnectionState_GETTING_INFO + ":0/2",
                Ugi.TestConnectionState_FIRST_ECHO + ":1/2", Ugi.TestConnectionState_FIRST_ECHO + ":2/2"), progress);
        assertEquals(Ugi.TestConnectionResults.SUCCESS, results.get(0));

        plugIn(false);
        ugi.testConnection(params, 2, (state, done, total) -> progress.add("after unplugging"), (result, signal, errors) -> results.add(result));
        waitUntil(() -> results.size() == 2);
        // With nothing plugged in, the test ends at once with no progress report, so progress
        // keeps its four entries.
        assertEquals(Ugi.TestConnectionResults.NOT_PLUGGED_IN, results.get(1));
        assertEquals(4, progress.size());
    }

    @Test
    public void echoTestReportsStatusUntilCancelledOrDisconnected() {
        Ugi ugi = connect();
        List<String> statuses = new ArrayList<>();
        List<Boolean> ended = new ArrayList<>();
        ugi.echoTest(0.5, 0.9, 32, statuses::add, ended::add);
        waitUntil(() -> statuses.size() >= 2);
        // The end callback is not called while the echo test runs.
        assertTrue(ended.isEmpty());
        ugi.cancelEchoTest();
        waitUntil(() -> !ended.isEmpty());
        // Cancelling ends the test with true, while losing the reader ends it with false.
        assertEquals(List.of(true), ended);

        statuses.clear();
        ugi.echoTest(0.5, 0.9, 32, statuses::add, ended::add);
        waitUntil(() -> !statuses.isEmpty());
        plugIn(false);
        waitUntil(() -> ended.size() == 2);
        assertFalse(ended.get(1));
    }

    @Test
    public void barcodeScanGivesTheBarcodeInFrontOfTheReaderUnlessCancelled() {
        byte[] barcode = "4006381333931".getBytes(US_ASCII);
        ReaderStandIn.setHasBarcodeReader(true);
        ReaderStandIn.setBarcode(barcode);
        Ugi ugi = connect();
        UgiBarcodeConfiguration config = UgiBarcodeConfiguration.getDefaultConfiguration();
        assertEquals(1.0, config.volume, 0);
        List<byte[]> scanned = new ArrayList<>();
        ugi.barcodeScan(config, scanned::add);
        waitUntil(() -> scanned.size() == 1);
        assertArrayEquals(barcode, scanned.get(0));

        // With no barcode present the scan keeps waiting, so cancelling it returns null even
        // though the barcode is restored right after.
        ReaderStandIn.setBarcode(null);
        ugi.barcodeScan(config, scanned::add);
        idle(100);
        ugi.cancelBarcodeScan();
        ReaderStandIn.setBarcode(barcode);
        waitUntil(() -> scanned.size() == 2);
        assertNull(scanned.get(1));
    }

    @Test
    public void continuousModulationRunsUntilStopped() {
        Ugi ugi = connect();
        int[] completions = {0};
        ugi.startContinuousModulation(915000, true, false, 10000, 20, 1.0, () -> completions[0]++);
        idle(300);
        // The completion callback does not run while modulation goes on; it runs exactly once
        // after the stop.
        assertEquals(0, completions[0]);
        ugi.stopContinuousModulation();
        waitUntil(() -> completions[0] == 1);
        idle(100);
        assertEquals(1, completions[0]);
    }

    @Test
    public void diagnosticsCountTheLinkTrafficAndTheAudioJackIsWatched() {
        // The model is set before the singleton is created, and the test waits until the audio
        // configuration comes from the server.
        ShadowBuild.setModel("NLT-100");
        Ugi ugi = Ugi.createSingleton(app, new UgiDefaultConfigurationUi());
        waitUntil(() -> ugi.getAudioConfigurationSource() == Ugi.AudioConfigurationSource.Server);
        startActivity();
        plugIn(true);
        ugi.openConnection();
        waitUntil(ugi::isConnected);
        Ugi.DiagnosticData data = ugi.getDiagnosticData(true);
        assertTrue(data.byteProtocolBytesSent > 0 && data.byteProtocolBytesReceived > 0);
        assertTrue(data.packetProtocolPacketsSent > 0 && data.packetProtocolPacketsReceived > 0);
        // The byte protocol's skew factor is 1.0 within 0.001.
        assertEquals(1.0, data.byteProtocolSkewFactor, 0.001);
        assertEquals(0, ugi.getDiagnosticData(false).byteProtocolBytesSent);

        // a headset without a microphone is something in the jack, but no reader
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 0));
        // The headset broadcast drops the connection to NOT_CONNECTED, while the jack is still
        // reported as in use.
        waitUntil(() -> ugi.getConnectionState() == Ugi.ConnectionStates.NOT_CONNECTED);
        assertTrue(ugi.isAnythingPluggedIntoAudioJack());
    }
}
