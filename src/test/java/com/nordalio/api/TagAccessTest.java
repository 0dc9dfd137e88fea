/*
 * Tests what a running inventory can do to single tags, programming EPCs, reading and writing
 * banks, passwords, locking, killing, custom commands and power changes, plus sensor-tag readings
 * and the UgiEpc value type. Most tests put tags in the reader's field, connect, start an
 * inventory recorded by InventoryTest's Recorder and wait for the finds, because each command
 * addresses a tag by EPC. result() turns any completion into a return value; access and read
 * narrow it to the error code or the data.
 */
package com.nordalio.api;

import static com.nordalio.api.InventoryTest.A;
import static com.nordalio.api.InventoryTest.B;
import static com.nordalio.api.InventoryTest.epc;
import static com.nordalio.api.UgiInventory.LockUnlockMaskAndAction.ACTION_WRITE_RESTRICTED;
import static com.nordalio.api.UgiInventory.LockUnlockMaskAndAction.MASK_CHANGE_WRITABLE;
import static com.nordalio.api.UgiInventory.LockUnlockMaskAndAction.USER_ACTION_BIT_OFFSET;
import static com.nordalio.api.UgiInventory.LockUnlockMaskAndAction.USER_MASK_BIT_OFFSET;
import static com.nordalio.api.UgiInventory.NO_PASSWORD;
import static com.nordalio.api.UgiInventory.TagAccessReturnValues.MEMORY_OVERRUN;
import static com.nordalio.api.UgiInventory.TagAccessReturnValues.OK;
import static com.nordalio.api.UgiInventory.TagAccessReturnValues.PASSWORD_REQUIRED;
import static com.nordalio.api.UgiInventory.TagAccessReturnValues.WRONG_PASSWORD;
import static com.nordalio.api.UgiRfidConfiguration.MemoryBank.Reserved;
import static com.nordalio.api.UgiRfidConfiguration.MemoryBank.User;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.nordalio.api.UgiInventory.TagAccessReturnValues;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TagAccessTest extends SdkTestBase {
    /**
     * They match B's reserved bank, 5566778811223344: the kill password takes the first four
     * bytes, 0x55667788, and the access password the next four, 0x11223344.
     */
    static final int PASSWORD = 0x11223344, KILL = 0x55667788;
    /**
     * Sixteen bytes, so user memory offsets run 0 to 15; tests rely on bytes 0 to 3 reading
     * 00112233.
     */
    static final String USER_MEMORY = "00112233445566778899AABBCCDDEEFF";

    /**
     * JUnit makes a new test instance per test, so this recorder starts empty every time.
     */
    private final InventoryTest.Recorder recorder = new InventoryTest.Recorder();
    private UgiInventory inventory;

    /** Puts A (no passwords) and B (access and kill password) in the field, connects and inventories both. */
    private void inventoryOfTwoTags() {
        ReaderStandIn.addTag(A, "E2801160", USER_MEMORY);
        // E2801160 is each tag's TID, which the custom command test reads back; only B gets
        // passwords.
        ReaderStandIn.addTag(B, "E2801160", USER_MEMORY).reserved("5566778811223344");
        // Subsequent finds are reported so a test can see the tags go on being read after a
        // change.
        inventory = connect().startInventory(recorder, InventoryTest.config().withReportSubsequentFinds(true).build());
        waitUntil(() -> recorder.found.size() == 2);
    }

    /**
     * The completion appends to a list; the first value is returned and any later ones are
     * ignored, with waitUntil's ten-second limit.
     */
    private static <T> T result(Consumer<Consumer<T>> call) {
        List<T> results = new ArrayList<>();
        call.accept(results::add);
        waitUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    private static TagAccessReturnValues access(Consumer<UgiInventory.TagAccessCompletion> call) {
        // Drops the tag and keeps only the error code.
        return result(done -> call.accept((tag, error) -> done.accept(error)));
    }

    private byte[] read(String epc, UgiRfidConfiguration.MemoryBank bank, int offset, int bytes, int password) {
        // The same byte count goes to both length arguments; the data is returned and the error
        // ignored.
        return result(done -> inventory.readTag(epc(epc), bank, offset, bytes, bytes, password, (tag, data, error) -> done.accept(data)));
    }

    @Test
    public void programmingATagChangesItsEpc() {
        inventoryOfTwoTags();
        String newA = "3075A0F6490C0A36FDB44516";
        // Taken before programming, to show afterwards that the same object is kept under the new
        // EPC.
        UgiTag tag = inventory.getTagByEpc(epc(A));
        assertEquals(OK, access(done -> inventory.programTag(epc(A), epc(newA), NO_PASSWORD, done)));
        assertSame(tag, inventory.getTagByEpc(epc(newA)));
        assertNull(inventory.getTagByEpc(epc(A)));
        // Cleared so the wait and the check below see only finds made after the change; none may
        // carry A's old EPC.
        recorder.subsequent.clear();
        waitUntil(() -> recorder.subsequent.contains(tag));
        assertTrue(recorder.subsequent.stream().allMatch(t -> t.getEpc().equals(epc(newA)) || t.getEpc().equals(epc(B))));
        assertEquals(2, inventory.getTags().size());

        // B has an access password, so 0x99 is refused with WRONG_PASSWORD.
        assertEquals(WRONG_PASSWORD, access(done -> inventory.programTag(epc(B), epc(newA), 0x99, done)));
        // A two-byte EPC is refused by a throw at the call itself, so no completion is needed.
        assertThrows(IllegalArgumentException.class, () -> inventory.programTag(epc(B), epc("3008"), PASSWORD, null));
    }

    @Test
    public void programmingATagTheInventoryKeepsOutStillCompletes() {
        ReaderStandIn.addTag(A, null, null);
        class RefuseAll extends InventoryTest.Recorder implements UgiInventoryDelegate.InventoryFilterListener {
            /**
             * Returning true for every EPC keeps every tag out, as the empty tag list at the end
             * shows.
             */
            public boolean inventoryFilter(UgiEpc epc) { return true; }
        }
        inventory = connect().startInventory(new RefuseAll(), InventoryTest.config().build());
        // Lets the inventory run long enough for the filter to have seen the tag.
        idle(200);
        // Programming still completes OK for a tag the inventory never admitted, and the tag stays
        // out.
        assertEquals(OK, access(done -> inventory.programTag(epc(A), epc("3075A0F6490C0A36FDB44516"), NO_PASSWORD, done)));
        assertTrue(inventory.getTags().isEmpty());
    }

    @Test
    public void dataWrittenReadsBackAndPasswordsAreSet() {
        inventoryOfTwoTags();
        byte[] data = Util.hexStringToByteArray("CAFEBABE");
        assertEquals(OK, access(done -> inventory.writeTag(epc(A), User, 4, data, null, NO_PASSWORD, done)));
        // Writing at offset 4 replaced bytes 4 to 7, so reading 8 bytes from 0 gives 00112233
        // followed by CAFEBABE.
        assertEquals("00112233CAFEBABE", Util.byteArrayToHexString(read(A, User, 0, 8, NO_PASSWORD)));
        // Offset 12 plus 8 bytes reaches byte 20, past the 16 bytes of user memory.
        assertEquals(MEMORY_OVERRUN, result(done -> inventory.readTag(epc(A), User, 12, 8, 8, (tag, d, error) -> done.accept(error))));

        // A had no password, so NO_PASSWORD is the current one; after this the kill password
        // change needs PASSWORD.
        assertEquals(OK, access(done -> inventory.setTagAccessPassword(epc(A), NO_PASSWORD, PASSWORD, done)));
        assertEquals(OK, access(done -> inventory.setTagKillPassword(epc(A), PASSWORD, KILL, done)));
        // The reserved bank now reads kill then access password, 55667788 then 11223344, the same
        // as B's.
        assertEquals("5566778811223344", Util.byteArrayToHexString(read(A, Reserved, 0, 8, PASSWORD)));
    }

    @Test
    public void aLockedBankRefusesWritesWithoutTheAccessPassword() {
        inventoryOfTwoTags();
        // Mask and action are each shifted to the user bank's position, so only that bank is made
        // write-restricted.
        int lockUser = (MASK_CHANGE_WRITABLE << USER_MASK_BIT_OFFSET) | (ACTION_WRITE_RESTRICTED << USER_ACTION_BIT_OFFSET);
        // B has an access password, so locking needs PASSWORD.
        assertEquals(OK, access(done -> inventory.lockUnlockTag(epc(B), lockUser, PASSWORD, done)));
        byte[] data = {1, 2};
        // Once locked, the same write needs the access password: without it PASSWORD_REQUIRED,
        // with it OK.
        assertEquals(PASSWORD_REQUIRED, access(done -> inventory.writeTag(epc(B), User, 0, data, null, NO_PASSWORD, done)));
        assertEquals(OK, access(done -> inventory.writeTag(epc(B), User, 0, data, null, PASSWORD, done)));
    }

    @Test
    public void aKilledTagLeavesTheField() {
        inventoryOfTwoTags();
        // A wrong kill password is refused and B stays in the field.
        assertEquals(WRONG_PASSWORD, access(done -> inventory.killTag(epc(B), KILL + 1, done)));
        assertEquals(OK, access(done -> inventory.killTag(epc(B), KILL, done)));
        // The killed tag stays in the inventory's list but stops being visible; A is untouched.
        waitUntil(() -> !inventory.getTagByEpc(epc(B)).isVisible());
        assertTrue(inventory.getTagByEpc(epc(A)).isVisible());
    }

    @Test
    public void customCommandGetsTheTagsResponse() {
        inventoryOfTwoTags();
        // Gen2 Read (0xC2): TID bank (2 bits), word pointer 0 (EBV, 8 bits), 2 words (8 bits)
        byte[] read = {(byte) 0xC2, (byte) 0x80, 0x00, (byte) 0x80};
        byte[] response = result(done -> inventory.customCommandToTag(epc(A), read, 26, 32, 33, 20000, (tag, header, r, error) -> done.accept(r)));
        // The response is the four TID bytes B and A were given, two words read from the start of
        // the TID bank.
        assertEquals("E2801160", Util.byteArrayToHexString(response));
    }

    @Test
    public void powerChangesDuringTheInventoryAndBatteryIsReported() {
        ReaderStandIn.setBattery(64, false, false);
        inventoryOfTwoTags();
        // Accepted, and the running inventory's configuration now starts at level 20.
        assertTrue(result(done -> inventory.changePower(20, 18, 22, done::accept)));
        assertEquals(20, inventory.getRfidConfiguration().getInitialPowerLevel(), 0);
        // Refused, and the earlier level 20 is kept.
        assertFalse(result(done -> inventory.changePower(40, 18, 45, done::accept)));
        assertEquals(20, inventory.getRfidConfiguration().getInitialPowerLevel(), 0);
        assertEquals(64, (int) result(done -> inventory.getBatteryInfo(info -> done.accept(info.percentRemaining))));
    }

    @Test
    public void changingPowerLeavesTheNamedConfigurationAsItWas() {
        ReaderStandIn.addTag(A, null, null);
        double power = UgiRfidConfiguration.INVENTORY_DISTANCE.getInitialPowerLevel();
        // Started with the shared INVENTORY_DISTANCE configuration, to show below that a power
        // change alters only the inventory's own configuration.
        inventory = connect().startInventory(recorder, UgiRfidConfiguration.INVENTORY_DISTANCE);
        assertTrue(result(done -> inventory.changePower(15, 10, 20, done::accept)));
        assertEquals(15, inventory.getRfidConfiguration().getInitialPowerLevel(), 0);
        assertEquals(power, UgiRfidConfiguration.INVENTORY_DISTANCE.getInitialPowerLevel(), 0);
    }

    @Test
    public void rfMicronSensorTagsReportSensorCodeOnChipRssiAndTemperature() {
        ReaderStandIn.addTag(A, null, USER_MEMORY + USER_MEMORY).magnus(401, 321, 5, 0);
        ReaderStandIn.addTag(B, null, USER_MEMORY + USER_MEMORY).magnus(401, 123, 20, 0);
        Ugi ugi = connect();
        UgiRfidConfiguration sensor = UgiRfMicron.configToReadMagnusSensorValue(InventoryTest.config().build(),
                UgiRfMicron.MagnusModels.Model401, UgiRfMicron.RssiLimitTypes.LessThanOrEqual, 10);
        UgiInventory inventory = ugi.startInventory(recorder, sensor);
        waitUntil(() -> recorder.found.size() == 1);
        // Gives B time to be found if the limit were not applied.
        idle(200);
        assertEquals(1, recorder.found.size()); // B's on-chip RSSI is above the limit
        UgiInventory.DetailedPerReadData read = recorder.details.get(epc(A))[0];
        assertEquals(321, UgiRfMicron.getMagnusSensorCode(read));
        assertEquals(5, UgiRfMicron.getMagnusOnChipRssi(read));
        inventory.stopInventory();
        // The next inventory starts only once this one has fully stopped.
        waitUntil(() -> ugi.getActiveInventory() == null);

        // calibration in user bytes 18-23: code 1000 at 20.0 C, 2000 at 40.0 C (tc = 800 + tenths of a degree)
        int tf1 = 1000, tc1 = 1000, tf2 = 2000, tc2 = 1200;
        // Worked through: 1000 << 4 | 1000 >> 7 is 16000 | 7, 3E87; (1000 & 0x7f) << 9 | 2000 >> 3
        // is 104 << 9 | 250, D0FA; (2000 & 7) << 13 | 1200 << 2 is 0 | 4800, 12C0.
        String calibration = String.format("%04X%04X%04X", tf1 << 4 | tc1 >> 7, (tc1 & 0x7f) << 9 | tf2 >> 3, (tf2 & 7) << 13 | tc2 << 2);
        String sensorTag = "E2C0000000000000000000AA";
        // The first 36 hex digits fill bytes 0 to 17, the calibration bytes 18 to 23 and the 16
        // zeros bytes 24 to 31, keeping the 32 bytes the other tags have.
        ReaderStandIn.addTag(sensorTag, null, (USER_MEMORY + USER_MEMORY).substring(0, 36) + calibration + "0000000000000000").magnus(403, 0, 10, 1333);
        InventoryTest.Recorder temperature = new InventoryTest.Recorder();
        ugi.startInventory(temperature, UgiRfMicron.configToReadMagnusTemperature(InventoryTest.config().build()), epc(sensorTag));
        waitUntil(() -> temperature.found.size() == 1);
        UgiTag tag = temperature.found.get(0);
        assertEquals(26.7, UgiRfMicron.getMagnusTemperature(tag, temperature.details.get(tag.getEpc())[0]), 1e-9); // 20 + 20 * 333 / 1000
    }

    @Test
    public void epcsFromHexBytesAndTheReader() {
        Ugi.createSingleton(app, null);
        UgiEpc sgtin = new UgiEpc("3074257BF7194E4000001A85");
        // Upper- and lower-case hex give equal EPCs.
        assertEquals(sgtin, new UgiEpc(Util.hexStringToByteArray("3074257bf7194e4000001a85")));
        assertEquals("urn:epc:tag:sgtin-96:3.0614141.812345.6789", sgtin.toTagURI());
        assertFalse(sgtin.isUnprogrammedEpc());
        // An EPC still holding a chip maker's factory value counts as unprogrammed and names that
        // maker.
        UgiEpc blank = new UgiEpc("E2801160200012345678ABCD");
        assertEquals("Impinj", blank.getManufacturerNameIfUnprogrammed());
        assertTrue(blank.isUnprogrammedEpc());
        // The no-argument constructor makes a 12-byte gid-96 EPC, and two made this way differ.
        UgiEpc fresh = new UgiEpc();
        assertEquals(12, fresh.toBytes().length);
        assertTrue(fresh.toTagURI().startsWith("urn:epc:tag:gid-96:"));
        assertNotEquals(fresh, new UgiEpc());
        // One byte over MAX_EPC_LENGTH is refused.
        assertThrows(IllegalArgumentException.class, () -> new UgiEpc(new byte[UgiEpc.MAX_EPC_LENGTH + 1]));
    }
}
