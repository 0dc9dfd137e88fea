/*
 * Tests of UgiInventory, run against tags placed in ReaderStandIn before connecting. Recorder
 * implements each optional delegate listener and records the calls. The found helper starts an
 * inventory through a function and lets it run some rounds. It then stops the inventory and waits
 * until Ugi has no active inventory, because only one inventory may be active and starting another
 * throws IllegalStateException. Tests cover find lists, ignore lists and select masks, filters,
 * read history, pause and resume with a new delegate, loss of the link, and the presets and
 * copying of UgiRfidConfiguration.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class InventoryTest extends SdkTestBase {
    /**
     * A and B differ only in their last digit, while C starts differently; the select-mask test
     * relies on this.
     */
    static final String A = "300833B2DDD9014000000001", B = "300833B2DDD9014000000002", C = "E2801160200012345678ABCD";

    /** An app's inventory delegate, recording what the inventory tells it. */
    static class Recorder implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryDidStartListener, UgiInventoryDelegate.InventoryDidStopListener,
            UgiInventoryDelegate.InventoryTagFoundListener, UgiInventoryDelegate.InventoryTagChangedListener,
            UgiInventoryDelegate.InventoryTagSubsequentFindsListener {
        /**
         * Number of inventoryDidStart calls; after a resume the new delegate's count is waited on.
         */
        int started;
        /**
         * Result codes of inventoryDidStop, in order.
         */
        final List<Integer> stops = new ArrayList<>();
        final List<UgiTag> found = new ArrayList<>(), changed = new ArrayList<>(), subsequent = new ArrayList<>();
        /**
         * The read data of the latest find of each EPC.
         */
        final Map<UgiEpc, UgiInventory.DetailedPerReadData[]> details = new HashMap<>();

        public void inventoryDidStart() { started++; }
        public void inventoryDidStop(int result) { stops.add(result); }
        public void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] readData) {
            found.add(tag);
            details.put(tag.getEpc(), readData);
        }
        /**
         * firstFind is ignored; every change is recorded, so a tag regaining visibility adds one
         * entry.
         */
        public void inventoryTagChanged(UgiTag tag, boolean firstFind) { changed.add(tag); }
        public void inventoryTagSubsequentFinds(UgiTag tag, int count, UgiInventory.DetailedPerReadData[] readData) { subsequent.add(tag); }

        Set<String> foundEpcs() { return found.stream().map(t -> t.getEpc().toString()).collect(Collectors.toSet()); }
    }

    /**
     * Adds the history listener, so tests can tell delegates that implement it from those that do
     * not.
     */
    static class HistoryRecorder extends Recorder implements UgiInventoryDelegate.InventoryHistoryIntervalListener {
        int intervals;
        public void inventoryHistoryInterval() { intervals++; }
    }

    /**
     * Builder seeded from the INVENTORY_DISTANCE preset, so tests change only the fields they care
     * about.
     */
    static UgiRfidConfiguration.Builder config() {
        return new UgiRfidConfiguration.Builder(UgiRfidConfiguration.INVENTORY_DISTANCE);
    }

    static UgiEpc epc(String hex) { return new UgiEpc(hex); }

    /** Starts an inventory, lets it run some rounds and stops it; returns the EPCs it found. */
    private Set<String> found(Recorder r, Function<Recorder, UgiInventory> start) {
        UgiInventory inventory = start.apply(r);
        idle(300);
        inventory.stopInventory();
        waitUntil(() -> Ugi.getSingleton().getActiveInventory() == null);
        return r.foundEpcs();
    }

    @Test
    public void inventoryReportsEachTagInTheField() {
        // Only A has TID bytes; the configuration below allows up to 12 to be read.
        ReaderStandIn.addTag(A, "E2801160", null);
        ReaderStandIn.addTag(B, null, null);
        Ugi ugi = connect();
        Recorder r = new Recorder();
        UgiInventory inventory = ugi.startInventory(r, new UgiRfidConfiguration.Builder().withMaxTidBytes(12).build());
        waitUntil(() -> r.found.size() == 2);
        assertEquals(1, r.started);
        assertSame(inventory, ugi.getActiveInventory());
        assertEquals(Set.of(A, B), r.foundEpcs());
        // Each first find is also reported as a change, in the same order.
        assertEquals(r.found, r.changed);
        assertEquals(Set.copyOf(r.found), Set.copyOf(inventory.getTags()));
        UgiTag a = inventory.getTagByEpc(epc(A));
        assertTrue(a.isVisible());
        assertEquals("E2801160", Util.byteArrayToHexString(a.getTidBytes()));
        assertNull(inventory.getTagByEpc(epc(C)));
        assertTrue(inventory.isScanning());
        assertTrue(inventory.getNumInventoryRounds() > 0);
        // A second inventory cannot start while this one is active.
        assertThrows(IllegalStateException.class, () -> ugi.startInventory(new Recorder(), UgiRfidConfiguration.INVENTORY_DISTANCE));
    }

    @Test
    public void findListsIgnoreListsAndTheSelectMaskChooseWhatIsFound() {
        for (String tag : List.of(A, B, C))
            ReaderStandIn.addTag(tag, null, null);
        Ugi ugi = connect();
        UgiRfidConfiguration config = config().build();
        // A find list limits results to the listed EPCs, a single EPC to that one, and an ignore
        // list removes its EPCs from all those present.
        assertEquals(Set.of(A, C), found(new Recorder(), r -> ugi.startInventory(r, config, List.of(epc(A), epc(C)))));
        assertEquals(Set.of(B), found(new Recorder(), r -> ugi.startInventory(r, config, epc(B))));
        assertEquals(Set.of(B, C), found(new Recorder(), r -> ugi.startInventoryIgnoringEpcs(r, config, List.of(epc(A)))));
        // EPC bank from bit 32 (after CRC and PC): the first 12 bits, 0x300
        UgiRfidConfiguration select = config().withSelectBank(UgiRfidConfiguration.MemoryBank.Epc).withSelectOffset(32)
                .withSelectMask(new byte[] {0x30, 0x00}).withSelectMaskBitLength(12).build();
        assertEquals(Set.of(A, B), found(new Recorder(), r -> ugi.startInventory(r, select)));
    }

    @Test
    public void subsequentFindsLostAndFoundTagsAndReadHistory() {
        ReaderStandIn.Tag a = ReaderStandIn.addTag(A, null, null);
        ReaderStandIn.addTag(B, null, null);
        Ugi ugi = connect();
        HistoryRecorder r = new HistoryRecorder();
        // History is kept in 100 ms intervals, five deep, and finds after the first are reported
        // as well.
        UgiInventory inventory = ugi.startInventory(r, config().withReportSubsequentFinds(true).withHistoryIntervalMSec(100).withHistoryDepth(5).build());
        // Waits until both tags are found, two history intervals have passed and a subsequent find
        // has been reported.
        waitUntil(() -> r.found.size() == 2 && r.intervals >= 2 && !r.subsequent.isEmpty());
        UgiTagReadState state = inventory.getTagByEpc(epc(A)).getTagReadState();
        assertTrue(state.getTotalReads() > 1);
        // The read history has as many slots as the history depth.
        assertEquals(5, state.getReadHistory().length);
        assertTrue(Arrays.stream(state.getReadHistory()).sum() > 0);

        ReaderStandIn.removeTag(B);
        waitUntil(() -> !inventory.getTagByEpc(epc(B)).isVisible());
        // A tag that has left the field reports this text instead of a history.
        assertEquals("Not visible", inventory.getTagByEpc(epc(B)).getTagReadState().getReadHistoryString());
        a.rssi(-200); // out of reach
        waitUntil(() -> !inventory.getTagByEpc(epc(A)).isVisible());
        int changes = r.changed.size();
        a.rssi(-45);
        waitUntil(() -> inventory.getTagByEpc(epc(A)).isVisible());
        // Regaining visibility is one more change for A, not a new find.
        assertEquals(changes + 1, r.changed.size());
        assertEquals(2, r.found.size());
    }

    @Test
    public void filtersThatRefuseAnEpcKeepThatTagOut() {
        ReaderStandIn.addTag(A, null, null);
        ReaderStandIn.addTag(B, null, null);
        Ugi ugi = connect();
        class LowLevel extends Recorder implements UgiInventoryDelegate.InventoryFilterLowLevelListener {
            /**
             * Returns true only for A's raw bytes, yet only B is found, so true from a filter
             * keeps the tag out.
             */
            public boolean inventoryFilterLowLevel(byte[] data) { return Arrays.equals(data, epc(A).toBytes()); }
        }
        class Filter extends Recorder implements UgiInventoryDelegate.InventoryFilterListener {
            /**
             * The same rule on the EPC level: true for B leaves only A.
             */
            public boolean inventoryFilter(UgiEpc epc) { return epc.equals(epc(B)); }
        }
        assertEquals(Set.of(B), found(new LowLevel(), r -> ugi.startInventory(r, config().build())));
        assertEquals(Set.of(A), found(new Filter(), r -> ugi.startInventory(r, config().build())));
    }

    @Test
    public void pauseAndResumeWithANewDelegateAndConfigurationThenStop() {
        ReaderStandIn.addTag(A, null, null);
        ReaderStandIn.addTag(B, null, null);
        Ugi ugi = connect();
        HistoryRecorder first = new HistoryRecorder();
        // History intervals run every 50 ms for the first delegate, which implements the history
        // listener.
        UgiInventory inventory = ugi.startInventory(first, config().withHistoryIntervalMSec(50).build());
        waitUntil(() -> first.found.size() == 2);
        inventory.pauseInventory();
        // A pause is reported to the delegate as a stop with COMPLETED_OK, while the inventory
        // stays the active one.
        waitUntil(() -> first.stops.equals(List.of(UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_OK)));
        assertTrue(inventory.isPaused());
        assertFalse(inventory.isScanning());
        assertSame(inventory, ugi.getActiveInventory());

        // the new configuration selects only A; the new delegate has no history listener
        Recorder second = new Recorder();
        UgiRfidConfiguration onlyA = config().withReportSubsequentFinds(true).withHistoryIntervalMSec(50).withSelectOffset(32).withSelectMask(epc(A).toBytes()).build();
        // Resuming swaps in both the delegate and the configuration; the new delegate gets its own
        // start call.
        inventory.resumeInventory(second, onlyA);
        waitUntil(() -> second.started == 1);
        assertTrue(inventory.isScanning());
        assertSame(onlyA, inventory.getRfidConfiguration());
        // With the select mask matching only A, B stops being seen, and the change is reported to
        // the second delegate.
        waitUntil(() -> !inventory.getTagByEpc(epc(B)).isVisible());
        assertTrue(second.changed.contains(inventory.getTagByEpc(epc(B))));
        idle(150); // history intervals go on, and the new delegate is not asked for them
        assertTrue(ShadowLog.getLogsForTag("UGI").stream().noneMatch(l -> l.msg.contains("Uncaught exception")));

        boolean[] completed = {false};
        // The Runnable marks completion; waiting for it makes the checks below see the finished
        // state.
        inventory.stopInventory(() -> completed[0] = true);
        waitUntil(() -> completed[0]);
        assertEquals(List.of(UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_OK), second.stops);
        assertNull(ugi.getActiveInventory());
        assertFalse(inventory.isScanning());
        assertTrue(inventory.getNumInventoryRounds() > 0);
        // After a stop the inventory can no longer be paused.
        assertThrows(IllegalStateException.class, inventory::pauseInventory);
    }

    @Test
    public void unpluggingTheReaderStopsTheInventoryWithTheLinkCode() {
        ReaderStandIn.addTag(A, null, null);
        ReaderStandIn.addTag(B, null, null);
        Ugi ugi = connect();
        Recorder r = new Recorder();
        UgiInventory inventory = ugi.startInventory(r, config().build());
        waitUntil(() -> r.found.size() == 2);
        // Unplugging stops the inventory with the lost-connection code rather than COMPLETED_OK.
        plugIn(false);
        waitUntil(() -> r.stops.equals(List.of(UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_LOST_CONNECTION)));
        assertFalse(inventory.isScanning());
    }

    @Test
    public void presetsBuildersLimitsAndInventoryTypeNames() throws Exception {
        // Preset field names in order of inventory type, starting at type 1.
        String[] names = {"LOCATE_DISTANCE", "INVENTORY_SHORT_RANGE", "INVENTORY_DISTANCE", "LOCATE_SHORT_RANGE", "LOCATE_VERY_SHORT_RANGE"};
        assertEquals(names.length, UgiRfidConfiguration.getNmInventoryTypes());
        for (int type = 1; type <= names.length; type++) {
            // Type names are matched to field names by upper-casing them and turning spaces into
            // underscores.
            assertEquals(names[type - 1], UgiRfidConfiguration.getNameForInventoryType(type).toUpperCase().replace(' ', '_'));
            UgiRfidConfiguration preset = (UgiRfidConfiguration) UgiRfidConfiguration.class.getField(names[type - 1]).get(null);
            // Each preset keeps minimum ≤ initial ≤ maximum power, all within the allowed power
            // range.
            assertTrue(UgiRfidConfiguration.getMinAllowablePowerLevel() <= preset.getMinPowerLevel() && preset.getMinPowerLevel() <= preset.getInitialPowerLevel()
                    && preset.getInitialPowerLevel() <= preset.getMaxPowerLevel() && preset.getMaxPowerLevel() <= UgiRfidConfiguration.getMaxAllowablePowerLevel());
            assertTrue(UgiRfidConfiguration.getMinAllowableQValue() <= preset.getInitialQValue() && preset.getInitialQValue() <= UgiRfidConfiguration.getMaxAllowableQValue());
            assertTrue(preset.getRoundsWithNoFindsToToggleAB() <= UgiRfidConfiguration.getMaxAllowableRoundsWithNoFindsToToggleAB());
        }

        // a copy keeps every field, also those without a setter (here the Magnus temperature ones)
        UgiRfidConfiguration source = UgiRfMicron.configToReadMagnusTemperature(config().build());
        // Copies the configuration and changes only the initial power level to 24.
        UgiRfidConfiguration copy = new UgiRfidConfiguration.Builder(source).withInitialPowerLevel(24).build();
        assertEquals(24, copy.getInitialPowerLevel(), 0);
        // Compares every instance field except the one changed; deepEquals also compares array
        // fields by content.
        for (Field f : UgiRfidConfiguration.class.getDeclaredFields())
            if (!Modifier.isStatic(f.getModifiers()) && !f.getName().equals("initialPowerLevel"))
                assertTrue(f.getName(), Objects.deepEquals(f.get(source), f.get(copy)));
        // Both flags, set by configToReadMagnusTemperature, are still true in the copy.
        assertTrue(copy.forceTari25 && copy.delayAfterSelect);
    }
}
