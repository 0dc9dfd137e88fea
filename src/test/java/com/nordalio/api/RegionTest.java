/*
 * Drives the SDK's region support against a connected reader and the local test server: loading
 * region names, setting a region from the loaded list or by firmware name, and the default UI's
 * choose, confirm and done dialogs. The helpers turn completion callbacks into return values by
 * storing what the callback delivers and pumping the main looper until it arrives. Every test
 * starts from a reset reader, so each first says whether the user must, or can, set the region
 * before connecting.
 */
package com.nordalio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class RegionTest extends SdkTestBase {
    private static final String FCC = "United States / Canada (FCC)", EUROPE = "Europe (ETSI EN 302 208)", JAPAN = "Japan (ARIB STD-T107)";
    /**
     * The names the server answers with, in its order; the completion's current index and the
     * chooser's item positions both count in this order, EUROPE being 1 and JAPAN 2.
     */
    private static final String[] SERVER_REGIONS = {FCC, EUROPE, JAPAN, "Australia", "China", "Korea"};

    /** What a completion got: the names (or null) and the current index. */
    private static class Names {
        String[] names;
        /**
         * Starts at -2 because the completion reports -1 for no current region, so -2 is what
         * tells regionNames the callback has not run yet.
         */
        int current = -2;
    }

    private Names regionNames(Ugi ugi) {
        Names got = new Names();
        ugi.getRegionNames((names, current) -> {
            got.names = names;
            got.current = current;
        });
        waitUntil(() -> got.current != -2);
        return got;
    }

    /**
     * Returns the first Boolean the completion hands over, waiting up to ten seconds; byName picks
     * setRegionByName, which works from the firmware's names, over setRegion, which fails until
     * names have been loaded from the server.
     */
    private Boolean set(Ugi ugi, String name, boolean byName) {
        List<Boolean> result = new ArrayList<>();
        if (byName)
            ugi.setRegionByName(name, result::add);
        else
            ugi.setRegion(name, result::add);
        waitUntil(() -> !result.isEmpty());
        return result.get(0);
    }

    /** The default configuration UI, recording what the SDK tells it of the region flow. */
    static class RecordingUi extends UgiDefaultConfigurationUi {
        /**
         * Events in arrival order, so a test can assert that exactly one of success or cancelled
         * happened.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void setRegionCancelled() {
            calls.add("cancelled");
            // Calls through so the default UI still does its own handling; the recording only adds
            // to it.
            super.setRegionCancelled();
        }

        @Override
        public void afterSetRegionSuccess() {
            calls.add("success");
            super.afterSetRegionSuccess();
        }
    }

    /** Creates the SDK with the default UI (as an app does) on a known phone, and connects. */
    static Ugi connectWithUi(SdkTestBase test, UgiDefaultConfigurationUi ui, boolean automaticFirmwareUpdate) {
        // NLT-100 is a model the test server answers for in its device lookup, as UgiLifecycleTest
        // shows, so the UI's audio configuration can come from there.
        ShadowBuild.setModel("NLT-100");
        Settings.System.putInt(test.app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        Ugi ugi = Ugi.createSingleton(test.app, ui);
        ui.setDoAutomaticFirmwareUpdate(automaticFirmwareUpdate);
        test.startActivity();
        test.plugIn(true);
        ugi.openConnection();
        waitUntil(ugi::isConnected);
        return ugi;
    }

    /** Waits for the newest dialog to show with this text in its title or message. */
    static AlertDialog alert(String text) {
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the newest dialog is checked, so an older one still showing with the text never
            // matches; String.valueOf turns a null title or message into text, so contains never
            // sees null.
            return d instanceof AlertDialog && d.isShowing() && (String.valueOf(shadowOf((AlertDialog) d).getTitle()).contains(text)
                    || String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Gives the button's handlers 20 ms of looper time before the test looks at what they did.
        idle(20);
    }

    @Test
    public void regionNamesComeFromTheServerAndMarkTheCurrentOnceTheUserHasSetIt() throws Exception {
        // With the user required to set the region there is no current one, so the first load
        // reports -1.
        ReaderStandIn.setUserMustSetRegion(true);
        Ugi ugi = connect();
        Names got = regionNames(ugi);
        assertArrayEquals(SERVER_REGIONS, got.names);
        assertEquals(-1, got.current);
        assertTrue(server.requests().contains("GET /firmware/regions?internalId=" + ugi.getReaderInternalId() + "&serialNumber="
                + ugi.getReaderSerialNumber() + "&hardwareRevision=" + ugi.getReaderHardwareRevision() + "&all=false"));

        assertTrue(set(ugi, JAPAN, false));
        // 2 is JAPAN's position in SERVER_REGIONS.
        assertEquals(2, regionNames(ugi).current);

        // Once the names cannot be loaded the completion gets null and -1, even though JAPAN was
        // set.
        server.setAvailable(false);
        got = regionNames(ugi);
        assertNull(got.names);
        assertEquals(-1, got.current);
    }

    @Test
    public void settingTheRegionTunesTheAntennaAndRecordsTheUsersChoice() {
        ReaderStandIn.setUserMustSetRegion(true);
        Ugi ugi = connect();
        assertTrue(ugi.getUserMustSetRegion(false));
        // setRegion fails while no names are loaded, so the regionNames call below is there only
        // to load them.
        assertFalse("nothing loaded yet", set(ugi, EUROPE, false));
        regionNames(ugi);
        assertTrue(set(ugi, EUROPE, false));
        assertEquals(EUROPE, ugi.getRegionName());
        assertFalse(ugi.getUserMustSetRegion(false));
        assertEquals("a tuning per frequency of the region", 4, ugi.getAntennaTuning().length);
        // An unknown name reports false and leaves the earlier region in place.
        assertFalse(set(ugi, "Atlantis", false));
        assertEquals(EUROPE, ugi.getRegionName());
    }

    @Test
    public void settingByAFirmwareNameNeedsNoServer() {
        ReaderStandIn.setUserMustSetRegion(true);
        Ugi ugi = connect();
        // No names are loaded first, so setting by firmware name needs no server list.
        assertTrue(set(ugi, JAPAN, true));
        assertEquals(JAPAN, ugi.getRegionName());
        assertFalse(ugi.getUserMustSetRegion(true));
        assertFalse(set(ugi, "Atlantis", true));
        assertEquals(JAPAN, ugi.getRegionName());
    }

    @Test
    public void defaultUiLetsTheUserChooseConfirmAndSetTheRegion() {
        // Connecting with the default UI opens the chooser by itself because the user must set the
        // region.
        ReaderStandIn.setUserMustSetRegion(true);
        RecordingUi ui = new RecordingUi();
        Ugi ugi = connectWithUi(this, ui, false);
        AlertDialog choose = alert("Choose the region");
        assertArrayEquals(SERVER_REGIONS, shadowOf(choose).getItems());
        assertEquals("the user must choose", View.GONE, choose.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        shadowOf(choose).clickOnItem(1);
        click(choose, DialogInterface.BUTTON_POSITIVE);
        // A second dialog about radio regulations has to be accepted before the region is set.
        click(alert("radio regulations"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog done = alert("now set to " + EUROPE);
        assertFalse(choose.isShowing());
        assertEquals(EUROPE, ugi.getRegionName());
        assertFalse(ugi.getUserMustSetRegion(false));
        click(done, DialogInterface.BUTTON_POSITIVE);
        // Only success was reported; finishing the flow does not also report a cancel.
        assertEquals(List.of("success"), ui.calls);

        // Reopened once a region is set, the chooser checks the current one, EUROPE at 1, and
        // offers cancel since the choice is no longer required.
        ugi.invokeSetRegion();
        choose = alert("Choose the region");
        assertEquals(1, choose.getListView().getCheckedItemPosition());
        assertEquals(View.VISIBLE, choose.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void aServerFailureOffersToTryAgainAndDisconnectingCancelsTheFlow() throws Exception {
        ReaderStandIn.setUserMustSetRegion(true);
        // The server is down while connecting, so the flow starts with a failure dialog instead of
        // the chooser.
        server.setAvailable(false);
        RecordingUi ui = new RecordingUi();
        Ugi ugi = connectWithUi(this, ui, false);
        AlertDialog failed = alert("internet connection is needed");
        // Brought back before the positive button is clicked, so the retry loads the names.
        server.setAvailable(true);
        click(failed, DialogInterface.BUTTON_POSITIVE);
        AlertDialog choose = alert("Choose the region");

        // Unplugging disconnects the reader, which closes the open chooser and reports exactly one
        // cancel to the UI.
        plugIn(false);
        waitUntil(() -> !ugi.isConnected());
        assertFalse(choose.isShowing());
        assertEquals(List.of("cancelled"), ui.calls);
    }

    @Test
    public void firmwareThatCannotSetRegionsSaysSo() {
        // With region setting unsupported, invokeSetRegion shows only a notice and the region
        // stays FCC, the one the reset reader reports.
        ReaderStandIn.setUserCanSetRegion(false);
        Ugi ugi = connectWithUi(this, new RecordingUi(), false);
        ugi.invokeSetRegion();
        click(alert("does not support region setting"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(FCC, ugi.getRegionName());
    }
}
