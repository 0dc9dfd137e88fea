/*
 * Tests Ugi's connection life cycle with ReaderStandIn and the server from SdkTestBase. It covers
 * state order on open and close, unplugging and replugging, opening without a reader, the one-time
 * first-connection report, automatic audio configuration on an unknown phone model, and the reader
 * details read once connected. RecordingUi wraps the default configuration UI to record progress
 * steps and successful results while keeping its dialogs.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class ConnectionTest extends SdkTestBase {
    /** The default configuration UI, recording what the SDK tells it about automatic configuration. */
    static class RecordingUi extends UgiDefaultConfigurationUi {
        /**
         * Holds each reportStep in call order; being non-empty shows that automatic configuration
         * reported progress.
         */
        final List<Integer> progressSteps = new ArrayList<>();
        final List<AudioConnectionParams> completed = new ArrayList<>();

        @Override
        public void autoConfigurationProgress(boolean isPluggedIn, AudioConnectionParams params, int bitErrors, int reportStep, int totalSteps) {
            progressSteps.add(reportStep);
            // Calling super keeps the default UI's dialogs, so recording changes nothing the SDK
            // sees.
            super.autoConfigurationProgress(isPluggedIn, params, bitErrors, reportStep, totalSteps);
        }

        @Override
        public void autoConfigurationCompleted(boolean success, AudioConnectionParams params, int backedOffVolumePct) {
            // Only successful results are kept, so completed.size() counts successful
            // configuration runs.
            if (success)
                completed.add(params);
            super.autoConfigurationCompleted(success, params, backedOffVolumePct);
        }
    }

    @Test
    public void openAndCloseConnectionThroughEachState() {
        Ugi ugi = Ugi.createSingleton(app, null);
        startActivity();
        List<Ugi.ConnectionStates> states = new ArrayList<>();
        Ugi.ConnectionStateListener listener = ugi.addConnectionStateListener(states::add);
        plugIn(true);
        // Being plugged in does not open a connection; only openConnection does.
        assertFalse(ugi.isInOpenConnection());
        ugi.openConnection();
        assertTrue(ugi.isInOpenConnection());
        waitUntil(ugi::isConnected);
        // The listener sees CONNECTING and then CONNECTED. The state at the moment it was added is
        // not reported.
        assertEquals(List.of(Ugi.ConnectionStates.CONNECTING, Ugi.ConnectionStates.CONNECTED), states);
        assertEquals(Ugi.ConnectionStates.CONNECTED, ugi.getConnectionState());

        ugi.closeConnection();
        waitUntil(() -> !ugi.isConnected());
        assertFalse(ugi.isInOpenConnection());
        // After closing, the last reported state is NOT_CONNECTED and the connection is no longer
        // open.
        assertEquals(Ugi.ConnectionStates.NOT_CONNECTED, states.get(states.size() - 1));

        ugi.removeConnectionStateListener(listener);
        ugi.openConnection();
        waitUntil(ugi::isConnected);
        // With the listener removed, reconnecting adds nothing, so the list stays at CONNECTING,
        // CONNECTED, NOT_CONNECTED.
        assertEquals(3, states.size());
    }

    @Test
    public void unpluggingDisconnectsAndPluggingBackReconnects() {
        Ugi ugi = connect();
        assertTrue(ugi.isAnythingPluggedIntoAudioJack());
        plugIn(false);
        waitUntil(() -> ugi.getConnectionState() == Ugi.ConnectionStates.NOT_CONNECTED);
        // Unplugging drops the state to NOT_CONNECTED but leaves the connection open, so plugging
        // back in reconnects without another openConnection.
        assertTrue(ugi.isInOpenConnection());
        assertFalse(ugi.isAnythingPluggedIntoAudioJack());
        plugIn(true);
        waitUntil(ugi::isConnected);
    }

    @Test
    public void withoutADelegateReconfiguringReconnectsAutomaticallyConfigured() {
        // A model the server has no entry for forces automatic configuration.
        ShadowBuild.setModel("NOBODY-2");
        Ugi ugi = connect();
        List<Ugi.ConnectionStates> states = new ArrayList<>();
        ugi.addConnectionStateListener(states::add);
        ugi.forceAudioReconfiguration();
        waitUntil(() -> states.contains(Ugi.ConnectionStates.CONNECTED));
        assertEquals(Ugi.AudioConfigurationSource.AutoConfig, ugi.getAudioConfigurationSource());
        // With a null configuration UI, reconfiguring must still reconnect. The log check makes
        // sure no thread died on the way.
        assertTrue(ShadowLog.getLogsForTag("UGI").stream().noneMatch(l -> l.msg.contains("Uncaught exception")));
    }

    @Test
    public void withoutTheReaderPluggedInNothingConnects() {
        Ugi ugi = Ugi.createSingleton(app, null);
        startActivity();
        ugi.openConnection();
        idle(300);
        // Without plugIn, openConnection alone stays NOT_CONNECTED even after 300 ms of idling.
        assertEquals(Ugi.ConnectionStates.NOT_CONNECTED, ugi.getConnectionState());
    }

    @Test
    public void firstConnectionIsReportedOnceWhenTheDelegateAsks() {
        ShadowBuild.setModel("NLT-100");
        Ugi ugi = Ugi.createSingleton(app, new UgiDefaultConfigurationUi());
        startActivity();
        plugIn(true);
        ugi.openConnection();
        // The first connection posts a report holding the phone model and the reader's serial
        // number.
        waitUntil(() -> server.posted("/firmware/deviceFirstConnection").size() == 1);
        String report = server.posted("/firmware/deviceFirstConnection").get(0);
        assertTrue(report, report.contains("\"model\":\"NLT-100\""));
        assertTrue(report, report.contains("\"serialNumber\":" + ugi.getReaderSerialNumber()));
        ugi.closeConnection();
        waitUntil(() -> !ugi.isConnected());
        ugi.openConnection();
        waitUntil(ugi::isConnected);
        // Idling gives a second report time to arrive if one were sent; the count must stay at 1.
        idle(200);
        assertEquals(1, server.posted("/firmware/deviceFirstConnection").size());
    }

    @Test
    public void unknownPhoneIsConfiguredAutomaticallyAndReportedAndCanBeReconfigured() {
        ShadowBuild.setModel("NOBODY-2");
        RecordingUi ui = new RecordingUi();
        Ugi ugi = Ugi.createSingleton(app, ui);
        startActivity();
        plugIn(true);
        ugi.openConnection();
        waitUntil(() -> ugi.isConnected() && ui.completed.size() == 1);
        assertFalse(ui.progressSteps.isEmpty());
        assertEquals(Ugi.AudioConfigurationSource.AutoConfig, ugi.getAudioConfigurationSource());
        AudioConnectionParams found = ui.completed.get(0);
        // The debug info equals the found parameters' toString().
        assertEquals(found.toString(), ugi.getAndroidDeviceDebugInfo());
        waitUntil(() -> server.posted("/firmware/deviceAutoConfig").size() == 1);
        // The result of the automatic configuration is also posted to the server, marked as
        // successful.
        assertTrue(server.posted("/firmware/deviceAutoConfig").get(0).contains("\"success\":true"));

        ugi.forceAudioReconfiguration();
        // Reconfiguring runs automatic configuration again, which adds a second successful result.
        waitUntil(() -> ugi.isConnected() && ui.completed.size() == 2);
        assertEquals(Ugi.AudioConfigurationSource.AutoConfig, ugi.getAudioConfigurationSource());
    }

    @Test
    public void readerInformationComesFromTheConnectedReader() {
        ReaderStandIn.setFirmwareVersion(1, 8, 7);
        Ugi ugi = connect();
        assertEquals(List.of(1, 8, 7), List.of(ugi.getFirmwareVersionMajor(), ugi.getFirmwareVersionMinor(), ugi.getFirmwareVersionBuild()));
        assertEquals(Ugi.ReaderHardwareTypes.GROKKER, ugi.getReaderHardwareType());
        assertEquals("GROKKER", ugi.getReaderHardwareTypeName());
        // The revision is capped at 5 in the model string, so revision 7 gives "GROKKER.5-915".
        assertEquals("GROKKER." + Math.min(ugi.getReaderHardwareRevision(), 5) + "-915", ugi.getReaderHardwareModel());
        String version = ugi.getFirmwareVersionMajor() + "." + ugi.getFirmwareVersionMinor() + "." + ugi.getFirmwareVersionBuild();
        assertEquals("Protocol " + ugi.getReaderProtocolVersion() + ", HW: " + ugi.getReaderHardwareModel() + " (ID " + ugi.getReaderSerialNumber() + "), firmware: " + version + ", region " + ugi.getRegionName(),
                ugi.getReaderDescription());
        assertTrue(ugi.getReaderProtocolVersion() >= ugi.getRequiredProtocolVersion());
        assertTrue(ugi.getSupportedProtocolVersion() >= ugi.getRequiredProtocolVersion());
        assertTrue(ugi.getMaxPower() > 0);
        assertEquals("1.7.17", ugi.getSdkVersionMajor() + "." + ugi.getSdkVersionMinor() + "." + ugi.getSdkVersionBuild());
        assertTrue(ugi.getSdkVersionDateTime().getTime() < System.currentTimeMillis());
        ugi.closeConnection();
        waitUntil(() -> !ugi.isConnected());
        // Once disconnected, the description falls back to "Not connected".
        assertEquals("Not connected", ugi.getReaderDescription());
    }
}
