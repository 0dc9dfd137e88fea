package com.nordalio.api;

/**
 * Constants in these nested interfaces are implicitly public static final compile-time constants,
 * so callers inline them; changing a value requires recompiling every caller.
 */
public interface UgiInventoryDelegate {

    // Called when the inventory stops; the result is one of the reasons below
    interface InventoryDidStopListener {
        /**
         * The codes are not contiguous: 0 is the success code, 1 to 10 are device conditions and
         * 98 to 99 are link failures. Compare against the named constants rather than assuming a
         * numeric range.
         */
        int UGI_INVENTORY_COMPLETED_OK = 0;                     // Inventory completed successfully
        int UGI_INVENTORY_COMPLETED_ERROR_SENDING = 98;         // Error sending to the device
        int UGI_INVENTORY_COMPLETED_LOST_CONNECTION = 99;       // Connection to the device was lost

        // Hardware failures
        int UGI_INVENTORY_COMPLETED_SPI_NOT_WORKING = 1;            // SPI not working
        int UGI_INVENTORY_COMPLETED_ENABLE_PIN_NOT_WORKING = 2;     // Enable pin not working
        int UGI_INVENTORY_COMPLETED_INTERRUPT_PIN_NOT_WORKING = 3;  // Interrupt pin not working
        int UGI_INVENTORY_COMPLETED_WRONG_CHIP_VERSION = 4;         // Wrong chip version
        int UGI_INVENTORY_COMPLETED_CRYSTAL_NOT_STABLE = 5;         // Crystal not stable
        int UGI_INVENTORY_COMPLETED_PLL_NOT_LOCKED = 6;             // PLL not locked

        // Battery and temperature conditions
        int UGI_INVENTORY_COMPLETED_BATTERY_TOO_LOW = 7;            // Battery too low
        int UGI_INVENTORY_COMPLETED_TEMPERATURE_TOO_HIGH = 8;       // Temperature too high

        // Device setup problems
        int UGI_INVENTORY_COMPLETED_NOT_PROVISIONED = 9;            // Device is not provisioned
        int UGI_INVENTORY_COMPLETED_REGION_NOT_SET = 10;            // Region has not been set

        /**
         * Only UGI_INVENTORY_COMPLETED_OK reports success, so a handler that checks for it alone
         * treats every other code as a failure.
         */
        void inventoryDidStop(int result);
    }

    // Called when the inventory starts
    interface InventoryDidStartListener {
        void inventoryDidStart();
    }


    // InventoryFilterListener - Called with the EPC of a tag; the return value decides whether the tag is kept
    interface InventoryFilterListener {
        boolean inventoryFilter(UgiEpc epc);
    }

    // InventoryFilterLowLevelListener - Same as InventoryFilterListener, but called with the raw data
    interface InventoryFilterLowLevelListener {
        boolean inventoryFilterLowLevel(byte[] data);
    }

    // InventoryTagChangedListener - Called when a tag has changed
    interface InventoryTagChangedListener {
        void inventoryTagChanged(UgiTag tag, boolean userRequestedChanges);
    }

    // InventoryTagFoundListener - Called when a tag is found
    interface InventoryTagFoundListener {
        void inventoryTagFound(UgiTag newData, UgiInventory.DetailedPerReadData[] readData);
    }

    // InventoryTagSubsequentFindsListener - Called when a tag that was already found is found again
    interface InventoryTagSubsequentFindsListener {
        void inventoryTagSubsequentFinds(UgiTag dataCopy, int count, UgiInventory.DetailedPerReadData[] readData);
    }

    // Called at each inventory history interval
    interface InventoryHistoryIntervalListener {
        void inventoryHistoryInterval();
    }
}
