package com.nordalio.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Represents an instance of an active or temporarily stopped inventory on the RFID reader.
 * Details about the inventory operation are available through this {@link UgiInventoryDelegate} protocol.
 */
@SuppressWarnings("unused")
public class UgiInventory {
    /**
     * Reference to appropriate {@link UgiInventoryDelegate} methods that will be called during inventory operation.
     */
    private UgiInventoryDelegate delegate;

    /**
     * Configuration of the RFID reader for the currently active or temporarily stopped inventory.
     */
    private UgiRfidConfiguration rfidConfiguration;

    /**
     * Time the inventory was started.
     */
    private final Date startTime;

    private long inventoryData;

    private int numInventoryRoundsWhenReleased;

    void clearInventoryData(int numInventoryRounds)
    {
        // The round count is kept before the handle is zeroed because getNumInventoryRounds falls
        // back to this value once inventoryData is 0.
        numInventoryRoundsWhenReleased = numInventoryRounds;
        inventoryData = 0L;
    }

    /**
     * Details about a tag read
     */
    public static class DetailedPerReadData
    {
        private final Date timestamp;
        private final int frequency;
        private final double rssiI;
        private final double rssiQ;
        private final int readData1;
        private final int readData2;

        public Date getTimestamp() { return timestamp; }
        public int getFrequency() { return frequency; }
        public double getRssiI() { return rssiI; }
        public double getRssiQ() { return rssiQ; }
        public int getReadData1() { return readData1; }
        public int getReadData2() { return readData2; }

        /**
         * The timestamp is milliseconds since the epoch, as taken by Date.
         */
        DetailedPerReadData(long timestamp, int frequency, double rssiI, double rssiQ, int readData1, int readData2) {
            this.timestamp = new Date(timestamp);
            this.frequency = frequency;
            this.rssiI = rssiI;
            this.rssiQ = rssiQ;
            this.readData1 = readData1;
            this.readData2 = readData2;
        }

        public String toString() {
            // Integer division truncates, so a frequency of 915750000 prints as 915MHz.
            return this.timestamp + ": " + (frequency / 1000000) + "MHz, RSSI: " + rssiI + "/" + rssiQ + ", data1: " + readData1 + ", data2: " + readData2;
        }
    }

    public UgiInventoryDelegate getDelegate() {
        return delegate;
    }

    public UgiRfidConfiguration getRfidConfiguration() {
        return rfidConfiguration;
    }

    public Date getStartTime() {
        return startTime;
    }

    private final Ugi ugi;

    private final Map<UgiEpc, UgiTag> tagsByEpc = new HashMap<>();

    public UgiTag getTagByEpc(UgiEpc epc)
    {
        // Returns null for an EPC never seen or one rejected by the filter.
        return tagsByEpc.get(epc);
    }

    public List<UgiTag> getTags()
    {
        // Returns a copy, so callers may keep or change the list without touching the map.
        return new ArrayList<>(tagsByEpc.values());
    }

    public boolean isPaused()
    {
        // An inventory that is not the active one always reports false, whatever the native state
        // is.
        return (this == ugi.getActiveInventory()) && Jni.InventoryIsStoppedTemporarily(inventoryData);
    }

    public boolean isScanning()
    {
        return (this == ugi.getActiveInventory()) && Jni.InventoryGetIsRunning();
    }

    public int getNumInventoryRounds()
    {
        // While the native handle is live the count comes from the reader. After release it is the
        // value saved by clearInventoryData.
        return (inventoryData != 0) ? Jni.InventoryGetNumberOfInventoryCycles(inventoryData) : numInventoryRoundsWhenReleased;
    }

    private final Set<UgiEpc> ignoredEpcs = new HashSet<>();
    private StopInventoryCompletion stopInventoryCompletion;

    private boolean respondsToDidStart;
    private boolean respondsToDidStop;
    private boolean respondsToFilter;
    private boolean respondsToFilterLowLevel;
    private boolean respondsToTagChanged;
    private boolean respondsToHistoryInterval;
    private boolean respondsToTagFound;
    private boolean respondsToTagSubsequentFinds;

    UgiInventory(Ugi ugi, UgiRfidConfiguration rfidConfiguration, UgiInventoryDelegate delegate) {
        this.ugi = ugi;
        this.rfidConfiguration = rfidConfiguration;
        this.startTime = new Date();
        setDelegate(delegate);
    }

    public void setDelegate(UgiInventoryDelegate delegate) {
        this.delegate = delegate;

        // Listener support is worked out once per delegate from the interfaces it implements, so
        // the callbacks test these flags instead of the delegate.
        respondsToDidStart = delegate instanceof UgiInventoryDelegate.InventoryDidStartListener;
        respondsToDidStop = delegate instanceof UgiInventoryDelegate.InventoryDidStopListener;
        respondsToFilter = delegate instanceof UgiInventoryDelegate.InventoryFilterListener;
        respondsToFilterLowLevel = delegate instanceof UgiInventoryDelegate.InventoryFilterLowLevelListener;
        respondsToTagChanged = delegate instanceof UgiInventoryDelegate.InventoryTagChangedListener;
        respondsToHistoryInterval = delegate instanceof UgiInventoryDelegate.InventoryHistoryIntervalListener;
        respondsToTagFound = delegate instanceof UgiInventoryDelegate.InventoryTagFoundListener;
        respondsToTagSubsequentFinds = delegate instanceof UgiInventoryDelegate.InventoryTagSubsequentFindsListener;
    }

    boolean startInventory(List<UgiEpc> epcs, boolean epcsAreIgnoreList) {
        // A null EPC list counts as empty.
        int numEpcs = epcs != null ? epcs.size() : 0;

        // for logging
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
            Ugi.log("INVENTORY: startInventory: " + numEpcs + " epcs");
        }

        int[] epcLengths = null;
        byte[] rawBytes = null;
        // A null or empty list passes null arrays to the native side. Otherwise EPCs are packed
        // end to end, and epcLengths lets the native side split them again. For example, two
        // 12-byte EPCs give epcLengths {12, 12} and 24 raw bytes, with the second EPC starting at
        // index 12.
        if (numEpcs != 0) {
            epcLengths = new int[numEpcs];

            int totalLength = 0;
            for (int i = 0; i < numEpcs; ++i) {
                assert epcs != null;
                UgiEpc epc = epcs.get(i);
                int len = epc.toBytes().length;
                epcLengths[i] = len;
                totalLength += len;
            }

            rawBytes = new byte[totalLength];

            int index = 0;
            for (int i = 0; i < numEpcs; ++i) {
                assert epcs != null;
                UgiEpc epc = epcs.get(i);
                byte[] epcBytes = epc.toBytes();

                System.arraycopy(epcBytes, 0, rawBytes, index, epcBytes.length);
                index += epcBytes.length;
            }
        }

        // A zero handle from the native side means the start failed. The state notification is
        // still sent, and the method returns false.
        inventoryData = Jni.InventoryStart(epcLengths, rawBytes, epcsAreIgnoreList, rfidConfiguration, respondsToFilterLowLevel, respondsToHistoryInterval, this);
        sendInventoryStateChangedNotification();
        return inventoryData != 0;
    }

    private void sendStopToDelegate(int completedResult)
    {
        if (respondsToDidStop)
            ((UgiInventoryDelegate.InventoryDidStopListener) delegate).inventoryDidStop(completedResult);
    }

    private void sendInventoryStateChangedNotification()
    {
        ugi.sendInventoryStateChanged();
    }

    public void stopInventory(StopInventoryCompletion completion) {
        // Only the active inventory may be stopped, paused or resumed. Any other call throws
        // before the reader is touched.
        if (this != ugi.getActiveInventory())
            throw new IllegalStateException("stopInventory() called when not the active inventory");

        // for logging
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
            Ugi.log("INVENTORY: stopInventory");

        // When InventoryStop returns false, the stop is finished here: the active inventory is
        // cleared, the delegate gets result 0 and the completion runs at once. Otherwise the
        // completion is parked and runs from inventoryStateCallback once the reader reports the
        // stop. The state notification goes out on both paths.
        if (!Jni.InventoryStop(inventoryData))
        {
            ugi.clearActiveInventory();
            sendStopToDelegate(UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_OK);
            if (completion != null) completion.exec();
        }
        else 	// waits for the inventory stopped callback to return (for the thread to complete)
        {
            this.stopInventoryCompletion = completion;
        }
        sendInventoryStateChangedNotification();
    }

    public void stopInventory() {
        stopInventory(null);
    }

    public void pauseInventory() {
        if (this != ugi.getActiveInventory())
            throw new IllegalStateException("pauseInventory() called when not the active inventory");

        // for logging
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
            Ugi.log("INVENTORY: pauseInventory");
        Jni.InventoryStopTemporarily(inventoryData);
        sendInventoryStateChangedNotification();
    }

    public void resumeInventory() {
        resumeInventory((UgiRfidConfiguration) null);
    }

    public void resumeInventory(UgiInventoryDelegate delegate) {
        // The delegate is replaced before the active check, so it stays replaced even when the
        // resume then throws.
        this.setDelegate(delegate);
        resumeInventory((UgiRfidConfiguration) null);
    }

    public void resumeInventory(UgiRfidConfiguration rfidConfiguration) {
        if (this != ugi.getActiveInventory())
            throw new IllegalStateException("resumeInventory() called when not the active inventory");

        Jni.InventoryRestartAfterTemporarilyStop(inventoryData, rfidConfiguration);
        if (rfidConfiguration != null)
            this.rfidConfiguration = rfidConfiguration;
        sendInventoryStateChangedNotification();
    }

    public void resumeInventory(UgiInventoryDelegate delegate, UgiRfidConfiguration rfidConfiguration) {
        this.setDelegate(delegate);
        resumeInventory(rfidConfiguration);
    }

    void inventoryHistoryCallback(int numCurrentlyVisibleTags)
    {
        if (this == ugi.getActiveInventory() && respondsToHistoryInterval)
            ((UgiInventoryDelegate.InventoryHistoryIntervalListener) delegate).inventoryHistoryInterval();
    }

    void inventoryStateCallback(boolean starting, int completedResult, boolean stoppedTemporarily)
    {
        if (starting)
        {
            // for logging
            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
                Ugi.log("INVENTORY: reader started inventory");
            if (respondsToDidStart)
                ((UgiInventoryDelegate.InventoryDidStartListener) delegate).inventoryDidStart();
        }
        else {
            // for logging
            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
                Ugi.log("INVENTORY: reader stopped inventory");

            // Result 0 ends the inventory unless the reader only stopped temporarily, and any
            // other result except 99 always clears the active inventory. For 99 the method returns
            // early when this is no longer the active inventory, so the delegate hears no stop, a
            // pending stop completion stays queued and no state notification goes out.
            switch (completedResult)
            {
                case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_OK:
                    if (!stoppedTemporarily) ugi.clearActiveInventory();
                    break;
                case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_LOST_CONNECTION:
                    if (this != ugi.getActiveInventory()) return;
                    break;
                default:
                    ugi.clearActiveInventory();
                    break;
            }
            sendStopToDelegate(completedResult);
            if (stopInventoryCompletion != null) {
                // complete a pending request to stop the inventory
                stopInventoryCompletion.exec();
                stopInventoryCompletion = null;
            }
        }

        sendInventoryStateChangedNotification();
    }

    boolean inventoryFilterLowLevelCallback(byte[] epc)
    {
        // Returns false without asking the delegate when this inventory is not active or the
        // delegate has no low-level filter.
        return ((this == ugi.getActiveInventory()) && respondsToFilterLowLevel) && ((UgiInventoryDelegate.InventoryFilterLowLevelListener)delegate).inventoryFilterLowLevel(epc);
    }

    void inventoryTagChangedCallback(
            boolean fFirst,
            boolean fChanged,
            int nTotalFinds,
            byte[] epcBytes,
            byte[] tidBytes,
            byte[] userMemBytes,
            byte[] accessPasswordBytes,
            long firstFindTime,
            int numFindsSinceMostRecentFind,
            long mostRecentFindTime,
            double mostRecentRssiI,
            double mostRecentRssiQ,
            boolean visible,
            int[] perTagStats,
            DetailedPerReadData[] detailedPerReadData,
            int[] hfTagData,
            String hfInlayName,
            String hfTagName,
            String hfAssemblyName)
    {
        //No further events if the current inventory was stopped
        if (this != ugi.getActiveInventory()) return;

        UgiEpc epc = new UgiEpc(epcBytes);

        //Tags rejected by the filter are ignored
        if (this.ignoredEpcs.contains(epc)) return;

        UgiTag tag = tagsByEpc.get(epc);
        boolean ignoreTag = false;
        if (tag != null) {
            tag.update(tidBytes, userMemBytes, accessPasswordBytes, visible, numFindsSinceMostRecentFind, mostRecentFindTime, mostRecentRssiI, mostRecentRssiQ, perTagStats);
        } else if (this.respondsToFilter && ((UgiInventoryDelegate.InventoryFilterListener)delegate).inventoryFilter(epc)) {
            ignoredEpcs.add(epc);
            ignoreTag = true;
        } else {
            // A new tag is built and then updated with the same read, so its read state is filled
            // in before it is stored and reported.
            tag = new UgiTag(this, epc, tidBytes, userMemBytes, accessPasswordBytes, firstFindTime, hfTagData, hfInlayName, hfTagName, hfAssemblyName);
            tag.update(tidBytes, userMemBytes, accessPasswordBytes, visible, numFindsSinceMostRecentFind, mostRecentFindTime, mostRecentRssiI, mostRecentRssiQ, perTagStats);
            tagsByEpc.put(epc, tag);
        }

        if (!ignoreTag)
        {
            // for logging
            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
            {
                // The INVENTORY_DETAIL branch belongs to the innermost else, so plain tag-change
                // lines are logged only when the read is neither first nor a visibility change.
                if (fFirst)
                    Ugi.log("INVENTORY: first read: " + tag);
                else if (fChanged)
                    if (tag.getTagReadState().isVisible())
                        Ugi.log("INVENTORY: visible again: " + tag);
                    else
                        Ugi.log("INVENTORY: no longer visible: " + tag);
                else if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY_DETAIL) != 0)
                    Ugi.log("INVENTORY: tag changed, " + nTotalFinds + " finds: " + tag);
            }

            // Delegate calls go in a fixed order: found, then subsequent finds, then changed. A
            // first read never counts as a subsequent find, and a later read with nTotalFinds of 0
            // is not reported as one.
            if ((this.respondsToTagFound) && (fFirst))
                ((UgiInventoryDelegate.InventoryTagFoundListener)delegate).inventoryTagFound(tag, detailedPerReadData);

            if ((this.respondsToTagSubsequentFinds) && ((!fFirst) && (nTotalFinds != 0)))
                ((UgiInventoryDelegate.InventoryTagSubsequentFindsListener)delegate).inventoryTagSubsequentFinds(tag, nTotalFinds, detailedPerReadData);

            if ((this.respondsToTagChanged) && (fChanged))
                ((UgiInventoryDelegate.InventoryTagChangedListener)delegate).inventoryTagChanged(tag, fFirst);
        }
    }

    /**
     * The completion routine that will get called when the accessTag operation completes.
     */
    public interface TagAccessCompletion {
        /**
         * Executes the completion routine.
         * @param tag The tag that was accessed.
         * @param error Error, if any, from the attempt to access the tag.
         */
        void exec(UgiTag tag, TagAccessReturnValues error);
    }

    /**
     * The completion routine that will get called when the custom command operation completes.
     */
    public interface TagCustomCommandCompletion {
        /**
         * @param tag The tag that was read
         * @param headerBit the header bit for this tag if requester
         * @param response the response from the tag
         * @param error Error, if any, from the attempt to perform the custom command
         */
        void exec(UgiTag tag, boolean headerBit, byte[] response, TagAccessReturnValues error);
    }

    /**
     * The completion routine that will get called when the read tag operation completes.
     */
    public interface TagReadCompletion {
        /**
         * Executes the completion routine.
         * @param tag the tag that was read
         * @param data the data that was read from the tag
         * @param error Error, if any, from the attempt to read the tag.
         */
        void exec(UgiTag tag, byte[] data, TagAccessReturnValues error);
    }

    /**
     * The completion routine that will get called when the change power operation completes.
     */
    public interface ChangePowerCompletion {
        /**
         * @param success whether the power level was changed
         */
        void exec(boolean success);
    }

    /**
     * Pass this where a method takes a tag password and the tag has none set.
     */
    public static final int NO_PASSWORD = 0;

    public enum TagAccessReturnValues
    {
        OK,                         // Change was successful
        WRONG_PASSWORD,             // Incorrect password sent in command
        PASSWORD_REQUIRED,          // Command requires a password
        MEMORY_OVERRUN,             // Invalid command or parameter in the program tag function
        TAG_NOT_FOUND,              // The tag went out of range
        GENERAL_ERROR,              // Program tag failed in an unexpected way
        INVENTORY_STOPPED,          // inventory stopped, in case of permissions error
        REQUIRES_AUTHENTICATION;    // the RFID configuration settings require authentication

        /**
         * Index i holds the result for native result code i, so resultInt must be 0 to 7. Any
         * other value throws ArrayIndexOutOfBoundsException in the callbacks.
         */
        private static final UgiInventory.TagAccessReturnValues[] TABLE =
                {
                        OK,
                        WRONG_PASSWORD,
                        PASSWORD_REQUIRED,
                        MEMORY_OVERRUN,
                        TAG_NOT_FOUND,
                        GENERAL_ERROR,
                        INVENTORY_STOPPED,
                        REQUIRES_AUTHENTICATION
                };
    }

    public interface StopInventoryCompletion {
        void exec();
    }

    /**
     * These completion maps are static and keyed by EPC, so they are shared by every inventory. A
     * second request for the same EPC before the first answers replaces the earlier completion,
     * and that earlier completion is never called.
     */
    private static final HashMap<UgiEpc, TagAccessCompletion> accessTagCompletions = new HashMap<>();

    /**
     * Changes the EPC portion of a UHF RFID Class 1 Gen 2 tag.
     * @param existingEpc An UgiEpc object containing the current EPC to be changed.
     * @param newEpc An UgiEpc object containing the new EPC.
     * @param tagAccessPassword An integer indicating the current tag access password (or NO_PASSWORD if not set).
     * @param completion A TagAccessCompletion object containing the completion routine.
     */
    public void programTag(UgiEpc existingEpc, UgiEpc newEpc, int tagAccessPassword, TagAccessCompletion completion)
    {
        // The EPC is rewritten in place, so both EPCs must have the same byte length, or an
        // IllegalArgumentException is thrown.
        if ((existingEpc == null) || (newEpc == null))
            throw new IllegalArgumentException("Must pass in valid oldEpc and newEpc values");
        byte[] oldEpcBytes = existingEpc.toBytes();
        byte[] newEpcBytes = newEpc.toBytes();
        if (oldEpcBytes.length != newEpcBytes.length)
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "oldEpc and newEpc EPC lengths must be the same (%d != %d)", oldEpcBytes.length, newEpcBytes.length));

        // for logging
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
            Ugi.log("INVENTORY: programming tag, changing EPC: " + existingEpc + " to " + newEpc + " with password 0x" + Integer.toHexString(tagAccessPassword));

        // With no completion nothing is registered, and the result is only logged.
        if (completion != null)
            accessTagCompletions.put(existingEpc, completion);
        Jni.InventoryProgramTag(inventoryData, oldEpcBytes, newEpcBytes, tagAccessPassword, this);
    }

    private static void callAccessCompletion(UgiEpc epc, UgiTag tag, TagAccessReturnValues result)
    {
        // Removing the completion means each access result is delivered at most once.
        TagAccessCompletion completion = accessTagCompletions.remove(epc);
        if (completion != null)
            completion.exec(tag, result);
    }

    void inventoryTagProgrammedCallback(byte[] oldEpcBytes, byte[] newEpcBytes, int resultInt)
    {
        // The completion was registered under the old EPC, so it is looked up by oldEpc even after
        // a successful change.
        TagAccessReturnValues result = TagAccessReturnValues.TABLE[resultInt];

        // for logging
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
            Ugi.log("INVENTORY: tag programmed callback, result = " + result);

        UgiEpc oldEpc = new UgiEpc(oldEpcBytes);

        UgiTag tag = tagsByEpc.get(oldEpc);

        if (result == TagAccessReturnValues.OK)
        {
            // On success a tag this inventory has found is moved in the map: the old key is
            // removed before the tag takes its new EPC and is stored again under it, so later
            // reads of the new EPC find the same tag object.
            tagsByEpc.remove(oldEpc);
            UgiEpc newEpc = new UgiEpc(newEpcBytes);
            if (tag != null) {
                tag.changeEpc(newEpc);
                tagsByEpc.put(newEpc, tag);
            }

            // for logging
            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
                Ugi.log("INVENTORY: tag programmed successfully: " + tag);
        }	// success
        else {
            // for logging
            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
                Ugi.log("INVENTORY: tag programming failed: " + tag);
        }

        callAccessCompletion(oldEpc, tag, result);
    }

    /**
     * Writes to a tag's memory bank using an EPC as the filter. Note that this method gets raw bytes, it does not
     * use UTF-8 to get the bytes.
     * @param epc The tag to write to
     * @param memoryBank The memory bank to write to
     * @param offset Offset in bytes
     * @param data Bytes to write at memOffset
     * @param previousData The existing bytes in memory at memOffset
     * @param tagAccessPassword An integer indicating the current tag access password (or NO_PASSWORD if not set).
     * @param completion A completion called with the detailed tag or an error if there was a problem writing to the tag.
     */
    @SuppressWarnings("unused")
    public void writeTag(UgiEpc epc,
                         UgiRfidConfiguration.MemoryBank memoryBank,
                         int offset,
                         byte[] data,
                         byte[] previousData,
                         int tagAccessPassword,
                         TagAccessCompletion completion) {
        // Null data is reported as GENERAL_ERROR through the completion, with a null tag, and the
        // native side is never called.
        if (data == null)
        {
            Ugi.log("ERROR: null data passed to writeTag");
            if (completion != null)
                completion.exec(null, TagAccessReturnValues.GENERAL_ERROR);
            return;
        }

        // for logging
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
            Ugi.log("INVENTORY: writing tag: " + epc + ", memory bank: " + memoryBank + ", offset: " + offset + ", bytes: " + Util.byteArrayToHexString(data) + " with password 0x" + Integer.toHexString(tagAccessPassword));

        // A previousData array of the wrong length is dropped, not rejected, and the write
        // continues without it.
        if ((previousData != null) && (previousData.length != data.length))
        {
            Ugi.log("ERROR: writeTag called with previousData.length != data.length");
            previousData = null;
        }
        if (completion != null)
            accessTagCompletions.put(epc, completion);
        Jni.InventoryWriteTag(inventoryData, epc.toBytes(), memoryBank.getInternalCode(), offset, data, previousData, tagAccessPassword, this);
    }

    void inventoryTagAccessedCallback(byte[] epcBytes, int resultInt)
    {
        TagAccessReturnValues result = TagAccessReturnValues.TABLE[resultInt];

        // Access results for an inventory that is no longer active are dropped, and their
        // completion stays in the map.
        if (this == ugi.getActiveInventory())
        {
            UgiEpc epc = new UgiEpc(epcBytes);
            UgiTag tag = tagsByEpc.get(epc);

            if (result == TagAccessReturnValues.OK)
            {
                // for logging
                if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
                    Ugi.log("INVENTORY: tag accessed successfully: " + tag);
            }	// success
            else {
                // for logging
                if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
                    Ugi.log("INVENTORY: tag access failed: " + tag);
            }

            callAccessCompletion(epc, tag, result);
        }
    }

    /**
     * Sets a new tag access password.
     * @param epc EPC of tag
     * @param oldPassword currently set tag access password, or 0x00000000 if none
     * @param newPassword password to set on tag
     * @param completion TagAccessCompletion to call when password set
     */
    public void setTagAccessPassword (
            UgiEpc epc,
            int oldPassword,
            int newPassword,
            TagAccessCompletion completion) {
        // The password is split big-endian into four bytes: 0x12345678 becomes {0x12, 0x34, 0x56,
        // 0x78}.
        byte[] bytes = {
                (byte)(newPassword>>24),
                (byte)(newPassword>>16),
                (byte)(newPassword>>8),
                (byte)(newPassword)
        };
        // The access password is the four bytes after the kill password in the Reserved bank. The
        // old password authorises the write.
        writeTag(epc, UgiRfidConfiguration.MemoryBank.Reserved, 4, bytes, null, oldPassword, completion); // offset 4, so we skip over the kill password at offset 0
    }

    /**
     * Sets a tag's kill password
     * @param epc EPC of the tag
     * @param myAccessPassword Tag access password of tag, or 0x00000000 if no tag access password yet
     * @param newPassword new kill password to set on tag
     * @param completion TagAccessCompletion to call when the tag accesss completes
     */
    @SuppressWarnings("unused")
    public void setTagKillPassword(
            UgiEpc epc,
            int myAccessPassword,
            int newPassword,
            TagAccessCompletion completion) {
        byte[] bytes = {
                (byte)(newPassword>>24),
                (byte)(newPassword>>16),
                (byte)(newPassword>>8),
                (byte)(newPassword)
        };
        // The kill password takes the first four bytes of the Reserved bank, written with the
        // current access password.
        writeTag(epc, UgiRfidConfiguration.MemoryBank.Reserved, 0, bytes, null, myAccessPassword, completion);
    }

    public static class LockUnlockMaskAndAction
    {
        /**
         * Each field is two bits wide. Mask fields take bits 10 to 19 and action fields take bits
         * 0 to 9. For example, (MASK_CHANGE_WRITABLE << EPC_MASK_BIT_OFFSET) |
         * (ACTION_WRITE_RESTRICTED << EPC_ACTION_BIT_OFFSET) is (2 << 14) | (2 << 4) = 0x8020.
         */
        public static final int KILL_PASSWORD_MASK_BIT_OFFSET = 18;
        public static final int ACCESS_PASSWORD_MASK_BIT_OFFSET = 16;
        public static final int EPC_MASK_BIT_OFFSET = 14;
        public static final int TID_MASK_BIT_OFFSET = 12;
        public static final int USER_MASK_BIT_OFFSET = 10;
        public static final int KILL_PASSWORD_ACTION_BIT_OFFSET = 8;
        public static final int ACCESS_PASSWORD_ACTION_BIT_OFFSET = 6;
        public static final int EPC_ACTION_BIT_OFFSET = 4;
        public static final int TID_ACTION_BIT_OFFSET = 2;
        public static final int USER_ACTION_BIT_OFFSET = 0;

        public static final int MASK_CHANGE_NONE = 0;
        public static final int MASK_CHANGE_PERMALOCK = 1;
        public static final int MASK_CHANGE_WRITABLE = 2;
        public static final int MASK_CHANGE_WRITABLE_AND_PERMALOCK = 3;

        public static final int ACTION_WRITABLE = 0;
        public static final int ACTION_PERMANENTLY_WRITABLE = 1;
        public static final int ACTION_WRITE_RESTRICTED = 2;
        public static final int ACTION_PERMANENTLY_NOT_WRITABLE = 3;
    }

    /**
     * Locks/Unlocks a tag. The tag's current EPC value is used as the filter for locking/unlocking.
     * @param epc EPC of tag to lock/unlock
     * @param maskAndAction Lock/unlock mask and action value, built from the constants in
     *                      {@link LockUnlockMaskAndAction} (only use one value for each item).
     * @param tagAccessPassword Current tag access password, or NO_PASSWORD (0x00000000) if none set.
     * @param completion A completion called with the detailed tag or an error if there was a problem locking/unlocking.
     */
    @SuppressWarnings("unused")
    public void lockUnlockTag(
            UgiEpc epc,
            int maskAndAction,
            int tagAccessPassword,
            TagAccessCompletion completion) {
        // for logging
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
            Ugi.log("INVENTORY: locking/unlocking tag: " + epc + ", maskAndAction: 0x" + Integer.toHexString(maskAndAction) + " with password 0x" + Integer.toHexString(tagAccessPassword));

        if (completion != null)
            accessTagCompletions.put(epc, completion);
        Jni.InventoryLockUnlockTag(inventoryData, epc.toBytes(), maskAndAction, tagAccessPassword, this);
    }

    /**
     * Kills a UHF RFID Class 1 Gen 2 tag.
     * This permanently disables the tag.
     * @param epc EPC of tag to kill
     * @param myKillPassword An integer indicating the kill password.
     * @param completion A completion called with the detailed tag or an error if there was a problem killing the tag.
     */
    public void killTag(
            UgiEpc epc,
            int myKillPassword,
            TagAccessCompletion completion) {
        // for logging
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
            Ugi.log("INVENTORY: kill tag: " + epc + " with password 0x" + Integer.toHexString(myKillPassword));

        if (completion != null)
            accessTagCompletions.put(epc, completion);
        Jni.InventoryKillTag(inventoryData, epc.toBytes(), myKillPassword, this);
    }

    private static final HashMap<UgiEpc, TagReadCompletion> readTagCompletions = new HashMap<>();

    /**
     * Reads tag data. Note that returned bytes are not UTF-8-encoded.
     * @param epc The EPC of the tag to read
     * @param memoryBank The memory bank to read from
     * @param offset Offset in bytes.
     * @param minNumBytes Minimum number of bytes to read. A smaller value will make the operation faster but does not
     *                    guarantee a tag with less than the specified amount of data won't be read, up to the maximum
     *                    value.
     * @param maxNumBytes Maximum number of bytes to read. Must be >= minNumBytes
     * @param completion A completion called with the detailed tag or an error if there was a problem reading the tag.
     */
    @SuppressWarnings("unused")
    public void readTag(
            UgiEpc epc,
            UgiRfidConfiguration.MemoryBank memoryBank,
            int offset,
            int minNumBytes,
            int maxNumBytes,
            TagReadCompletion completion) {
        // Reads without a tag password.
        readTag(epc, memoryBank, offset, minNumBytes, maxNumBytes, NO_PASSWORD, completion);
    }

    /**
     * Reads tag data. Note that returned bytes are not UTF-8-encoded.
     * @param epc The EPC of the tag to read
     * @param memoryBank The memory bank to read from
     * @param offset Offset in bytes.
     * @param minNumBytes Minimum number of bytes to read. A smaller value will make the operation faster but does not
     *                    guarantee a tag with less than the specified amount of data won't be read, up to the maximum
     *                    value.
     * @param maxNumBytes Maximum number of bytes to read. Must be >= minNumBytes
     * @param tagAccessPassword An integer indicating the current tag access password (or NO_PASSWORD if not set).
     * @param completion A completion called with the detailed tag or an error if there was a problem reading the tag.
     */
    public void readTag(
            UgiEpc epc,
            UgiRfidConfiguration.MemoryBank memoryBank,
            int offset,
            int minNumBytes,
            int maxNumBytes,
            int tagAccessPassword,
            TagReadCompletion completion) {
        // for logging
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
            Ugi.log("INVENTORY: reading tag: " + epc + ", memoryBank: " + memoryBank + ", offset: " + offset + ", numBytes: " + minNumBytes + "-" + maxNumBytes + ", password: 0x" + Integer.toHexString(tagAccessPassword));

        // The completion is stored even when null, and the read callback checks for null before
        // calling it.
        readTagCompletions.put(epc, completion);
        Jni.InventoryReadTag(inventoryData, epc.toBytes(), memoryBank.getInternalCode(), offset, minNumBytes, maxNumBytes,
                tagAccessPassword, this);
    }

    void inventoryTagReadCallback(byte[] epcBytes, byte[] dataBytes, int resultInt)
    {
        TagAccessReturnValues result = TagAccessReturnValues.TABLE[resultInt];

        UgiEpc epc = new UgiEpc(epcBytes);
        UgiTag tag = tagsByEpc.get(epc);

        if (result == TagAccessReturnValues.OK)
        {
            // for logging
            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
                Ugi.log("INVENTORY: tag read successfully: " + tag + ": " + Util.byteArrayToHexString(dataBytes));
        }	// success
        else
        {
            // for logging
            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
                Ugi.log("INVENTORY: tag read failed: " + tag + " -- " + UgiUiUtil.getTagAccessErrorMessage(result));
        }

        // Removing the completion means each read result is delivered once. The tag may be null if
        // the EPC is not in tagsByEpc.
        TagReadCompletion completion = readTagCompletions.remove(epc);
        if (completion != null)
            completion.exec(tag, dataBytes, result);
    }

    private static final HashMap<UgiEpc, TagCustomCommandCompletion> customCommandCompletions = new HashMap<>();
    private static ChangePowerCompletion changePowerCompletion;

    public void customCommandToTag(
            UgiEpc existingTagLockedOnto,
            byte[] bytesToSend,
            int actualNumberOfBitsFromtheSentBitsToIncludeInCommand,
            int numberOfResponseBitsWithoutHeaderBit,
            int numberOfResponseBitsWithHeaderBit,
            int receiveTimeoutUsec,
            TagCustomCommandCompletion completion
    ) {
        // for logging
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
            Ugi.log("INVENTORY: custom command to tag: " + existingTagLockedOnto + ", " + actualNumberOfBitsFromtheSentBitsToIncludeInCommand + " command bits: " + Util.byteArrayToHexString(bytesToSend) +
                    ", respNoHdr: " + numberOfResponseBitsWithoutHeaderBit + ", respWithHdr: " + numberOfResponseBitsWithHeaderBit + ", timeout: " + receiveTimeoutUsec);

        // Keyed by the EPC of the tag being addressed, so the callback finds the completion from
        // the EPC the reader reports.
        customCommandCompletions.put(existingTagLockedOnto, completion);
        Jni.InventoryCustomCommandTag(inventoryData, existingTagLockedOnto.toBytes(), actualNumberOfBitsFromtheSentBitsToIncludeInCommand, bytesToSend,
                numberOfResponseBitsWithoutHeaderBit, numberOfResponseBitsWithHeaderBit, receiveTimeoutUsec, this);
    }

    void inventoryCustomCommandCallback(byte[] epcBytes, boolean header_bit, byte[] responseData, int resultInt)
    {
        TagAccessReturnValues result = TagAccessReturnValues.TABLE[resultInt];

        UgiEpc epc = new UgiEpc(epcBytes);
        UgiTag tag = tagsByEpc.get(epc);

        if (result == TagAccessReturnValues.OK)
        {
            // for logging
            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
                Ugi.log("INVENTORY: tag custom command sucess: " + tag);
        }	// success
        else {
            // for logging
            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
                Ugi.log("INVENTORY: tag custom command failed: " + tag);
        }

        TagCustomCommandCompletion completion = customCommandCompletions.remove(epc);
        if (completion != null)
            completion.exec(tag, header_bit, responseData, result);
    }

    /**
     * Change the power level without restarting inventory
     * @param power desireable power level
     * @param minPower allowable min power level
     * @param maxPower allowable max power level
     */
    public void changePower(
            double power,
            double minPower,
            double maxPower,
            ChangePowerCompletion completion) {
        // for logging
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
            Ugi.log("INVENTORY: change power: " + power + "/" + minPower + "/" + maxPower);
        // Only one power change completion is held for all inventories, so a second call before
        // the reply replaces the first.
        changePowerCompletion = completion;
        Jni.CallInventoryChangePower(inventoryData, power, minPower, maxPower, this);
    }

    void inventoryChangePower(
            UgiRfidConfiguration rfidConfiguration)
    {
        // A null configuration means the power change failed. The stored configuration is replaced
        // only on success, with or without a completion.
        // If power was changed, then the configuration is in effect. Swap it out in this Inventory.
        if (rfidConfiguration != null) this.rfidConfiguration = rfidConfiguration;
        if (changePowerCompletion != null) {
            // for logging
            if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
                Ugi.log("INVENTORY: change power, success = " + (rfidConfiguration != null));
            changePowerCompletion.exec(rfidConfiguration != null);
        }
    }

    public interface GetBatteryInfoCompletion {
        void exec(Ugi.BatteryInfo batteryInfo);
    }

    /**
     * Gets information about the battery currently installed on the reader.
     */
    public void getBatteryInfo(GetBatteryInfoCompletion completion)
    {
        // for logging
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0)
            Ugi.log("INVENTORY: get battery");

        // The completion goes straight to the native side, and no result callback in this class
        // handles it.
        Jni.InventoryGetBatteryInfo(inventoryData, completion);
    }
}
