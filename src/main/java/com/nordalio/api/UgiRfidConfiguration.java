package com.nordalio.api;

import java.util.Arrays;

/**
 * UgiRfidConfiguration contains settings of how the reader operates during inventory.
 */
public class UgiRfidConfiguration
{
  /// the max bytes that can go in a mask
  public static final int MAX_RFID_CONFIGURATION_MASK_LENGTH_BYTES = 32;

  // internal codes of the memory banks
  private static final int UGI_MEMORY_BANK_RESERVED = 0;
  /**
   * These values also serve as positions in MemoryBank.TABLE. They must stay 0 to 3 with no gaps
   * and keep matching the order of that table.
   */
  private static final int UGI_MEMORY_BANK_EPC = 1;
  private static final int UGI_MEMORY_BANK_TID = 2;
  private static final int UGI_MEMORY_BANK_USER = 3;

  /**
   * Kinds of sounds for epc detection
   */
  public enum SoundTypes
  {
    NONE(0),
    GEIGER_COUNTER(1),
    FIRST_FIND(2),
    /**
     * The codes are not contiguous: 3, 4 and 5 are unused, and TABLE fills those slots with NONE
     * so that 6 can be reached.
     */
    FIRST_FIND_AND_LAST(6);
    /// which int this maps to
    final int value;
    /// map of which enum corresponds to each internal code
    private static final SoundTypes[] TABLE =
       {NONE, GEIGER_COUNTER, FIRST_FIND, NONE, NONE, NONE, FIRST_FIND_AND_LAST};

    public int getInternalCode()
    {
      // This is the value fromInt expects back. It round-trips for all four constants, e.g.
      // FIRST_FIND_AND_LAST gives 6, and TABLE[6] is FIRST_FIND_AND_LAST.
      return value;
    }

    // Private constructor to supply the internal int
    private SoundTypes(int code)
    {
      value = code;
    }

    public static SoundTypes fromInt(int code)
    {
      // The code is used as a position in the seven-slot TABLE, so only 0 to 6 are accepted and
      // anything else throws ArrayIndexOutOfBoundsException. Codes 3, 4 and 5 have no constant of
      // their own and come back as NONE, so fromInt(4).getInternalCode() returns 0, not 4. A new
      // constant needs the TABLE slot at its own code filled in, with any gap before it padded.
      return TABLE[code];
    }
  }

  /**
   * How power is ramped in single-find mode
   */
  public enum SingleFindRampPowerModes
  {
    NONE(0),
    RAMP_UP(1),
    RAMP_DOWN(2);
    /// which int this maps to
    final int value;
    /// map of which enum corresponds to each internal code
    private static final SingleFindRampPowerModes[] TABLE = {NONE, RAMP_UP, RAMP_DOWN};

    public int getInternalCode()
    {
      return value;
    }

    // Private constructor to supply the internal int
    private SingleFindRampPowerModes(int code)
    {
      value = code;
    }

    public static SingleFindRampPowerModes fromInt(int code)
    {
      // Only 0 to 2 are accepted; anything else throws ArrayIndexOutOfBoundsException.
      return TABLE[code];
    }
  }

  /**
   * The various Rfid Memory Banks
   */
  public enum MemoryBank
  {
    Reserved(UGI_MEMORY_BANK_RESERVED), Epc(UGI_MEMORY_BANK_EPC), Tid(
       UGI_MEMORY_BANK_TID), User(UGI_MEMORY_BANK_USER);

    private final int mInternalCode;

    /// list of which memory bank corresponds to what
    private static final MemoryBank[] TABLE = { Reserved, Epc, Tid, User
    };

    /**
     * The constants are declared in code order, so ordinal() currently equals the internal code.
     * Only getInternalCode is tied to the UGI_MEMORY_BANK_* values, though.
     */
    MemoryBank(int code)
    {
      mInternalCode = code;
    }

    public static MemoryBank fromInt(int code)
    {
      // The code is used as a position in TABLE, so only 0 to 3 are accepted and other values
      // throw ArrayIndexOutOfBoundsException. This works only while each bank sits in TABLE at the
      // index equal to its internal code, e.g. Tid at index 2.
      return TABLE[code];
    }

    public int getInternalCode()
    {
      // This is the inverse of fromInt for all four banks, e.g. User gives 3, and TABLE[3] is
      // User.
      return mInternalCode;
    }
  }

  /**
   * UgiRfidConfiguration Builder
   * <p>
   * usage example: UgiRfidConfiguration.Builder builder = new
   * UgiRfidConfiguration.Builder(); builder.withInitialPowerLevel(17.0);
   * builder.withMinPowerLevel(15.0); builder.withMaxPowerLevel(21.0);
   * builder.withInitialQValue(7); builder.withMinQValue(5);
   * builder.withMaxQValue(15); builder.withSession(1);
   * builder.withRoundsWithNoFindsToToggleAB(3); builder.withSensitivity(10);
   * builder.withPowerLevelWrite(196); builder.withSensitivityWrite(-12);
   * <p>
   * configuration = builder.build();
   */
  public static class Builder
  {
    /// which number corresponds to initial pwer level in float format
    private double initialPowerLevel;
    /// which number corresponds to min power level in float format
    private double minPowerLevel;
    /// which number corresponds to max power level in float format
    private double maxPowerLevel;
    /// which number corresponds to initial q value in integer format
    private int initialQValue;
    /// which number corresponds to min q value in integer format
    private int minQValue;
    /// which number corresponds to max q value in integer format
    private int maxQValue;
    /// which number corresponds to session query, integer format
    private int session;
    /// which number corresponds to rounds with no find, integer format
    private int roundsWithNoFindsToToggleAB;
    /// sensitivity of builder object
    private int sensitivity;
    /// which number corresponds to power level for writes, float format
    private double powerLevelWrite;
    /// which number corresponds to sensitivity level for writes, integer format
    private int sensitivityWrite;
    /// whether listen before talk will be set, boolean format
    private boolean setListenBeforeTalk;
    /// whether listen before talk is true, boolean format
    private boolean listenBeforeTalk;
    /// number of rounds for inventory per second, integer format
    private int maxRoundsPerSecond = 0;
    /// min TID length, integer format
    private int minTidBytes = 0;
    /// max TID length, integer format
    private int maxTidBytes = 0;
    /// min user memory bank, integer format
    private int minUserBytes = 0;
    /// max user memory bank, integer format
    private int maxUserBytes = 0;
    /// min reserved memory bank, integer format
    private int minReservedBytes = 0;
    /// max reserved memory bank, integer format
    private int maxReservedBytes = 0;
    /// whether the inventory continues, boolean format
    private boolean continual;
    /// whether the rssi should be returned
    private boolean reportRssi;
    /// whether inventory should include optional detailed per read data
    private boolean detailedPerReadData;
    /// how many reads per round for detailed per read data
    private int detailedPerReadNumReads;
    /// memory bank one from which to read
    private MemoryBank detailedPerReadMemoryBank1 = MemoryBank.User;
    /// offset for memory read 1
    private int detailedPerReadWordOffset1;
    /// memory bank two from which to read
    private MemoryBank detailedPerReadMemoryBank2 = MemoryBank.User;
    /// offset for memory read 2
    private int detailedPerReadWordOffset2;
    /**
     * whether finds of a tag should be reported after it is first found
     */
    private boolean reportSubsequentFinds = true;
    /// the sound type for inventory
    private SoundTypes soundType = SoundTypes.GEIGER_COUNTER;
    /// volume, expressed as a float value
    private double volume = 1.0;
    /// inventory history interval in milliseconds
    private int historyIntervalMSec = 500;
    /// inventory history depth
    private int historyDepth = 20;
    /// if RFID select is enabled, the data to match
    private byte[] selectMask;
    /// if RFID select is enabled, number of bits of byte array to use
    private int selectMaskBitLength;
    /**
     * if RFID select is enabled, offset in bits where select should be
     * performed
     */
    private int selectOffset;
    /**
     * if RFID select is enabled, which bank selectMask should match.
     */
    private MemoryBank selectBank = MemoryBank.Epc;
    // These have no setters: they are kept so that copies keep the source's values.
    private boolean forceTari25;
    private boolean delayAfterSelect;
    private boolean singleFindMode;
    private boolean singleFindContinueInventory;
    private SingleFindRampPowerModes singleFindRampPowerMode = SingleFindRampPowerModes.NONE;
    private boolean hf;
    private boolean hfInventoryISO15693;
    private boolean hfInventoryISO14443A;
    private boolean hfInventoryTopaz;
    private boolean hfInventoryFelica;
    private boolean hfIso15693use16slots;
    private boolean useLocalSoundIfPossible;

    /** Default constructor */
    public Builder()
    {
        // no initializations needed
    }

    /**
     * Construct a builder that is a copy of another.
     * @param source The source UgiRfidConfiguration object that we wish to copy and extend
     */
    public Builder (UgiRfidConfiguration source)
    {
      // A null source throws NullPointerException here. Every field of the configuration is
      // copied. A field added to the class but not listed both here and in the private constructor
      // would silently fall back to the builder's default in copies.
      initialPowerLevel = source.initialPowerLevel;
      minPowerLevel = source.minPowerLevel;
      maxPowerLevel = source.maxPowerLevel;
      initialQValue = source.initialQValue;
      minQValue = source.minQValue;
      maxQValue = source.maxQValue;
      session = source.session;
      roundsWithNoFindsToToggleAB = source.roundsWithNoFindsToToggleAB;
      sensitivity = source.sensitivity;
      powerLevelWrite = source.powerLevelWrite;
      sensitivityWrite = source.sensitivityWrite;
      setListenBeforeTalk = source.setListenBeforeTalk;
      listenBeforeTalk = source.listenBeforeTalk;
      maxRoundsPerSecond = source.maxRoundsPerSecond;
      minTidBytes = source.minTidBytes;
      maxTidBytes = source.maxTidBytes;
      minUserBytes = source.minUserBytes;
      maxUserBytes = source.maxUserBytes;
      minReservedBytes = source.minReservedBytes;
      maxReservedBytes = source.maxReservedBytes;
      continual = source.continual;
      reportRssi = source.reportRssi;
      detailedPerReadData = source.detailedPerReadData;
      detailedPerReadNumReads = source.detailedPerReadNumReads;
      detailedPerReadMemoryBank1 = source.detailedPerReadMemoryBank1;
      detailedPerReadWordOffset1 = source.detailedPerReadWordOffset1;
      detailedPerReadMemoryBank2 = source.detailedPerReadMemoryBank2;
      detailedPerReadWordOffset2 = source.detailedPerReadWordOffset2;
      reportSubsequentFinds = source.reportSubsequentFinds;
      soundType = source.soundType;
      volume = source.volume;
      historyIntervalMSec = source.historyIntervalMSec;
      historyDepth = source.historyDepth;
      // The source's getSelectMask returns a fresh copy, so changing this builder's mask array
      // leaves the source configuration untouched. Every other field here is a primitive or an
      // enum constant and is shared as is.
      selectMask = source.getSelectMask();
      selectMaskBitLength = source.selectMaskBitLength;
      selectOffset = source.selectOffset;
      selectBank = source.selectBank;
      forceTari25 = source.forceTari25;
      delayAfterSelect = source.delayAfterSelect;
      singleFindMode = source.singleFindMode;
      singleFindContinueInventory = source.singleFindContinueInventory;
      singleFindRampPowerMode = source.singleFindRampPowerMode;
      hf = source.hf;
      hfInventoryISO15693 = source.hfInventoryISO15693;
      hfInventoryISO14443A = source.hfInventoryISO14443A;
      hfInventoryTopaz = source.hfInventoryTopaz;
      hfInventoryFelica = source.hfInventoryFelica;
      hfIso15693use16slots = source.hfIso15693use16slots;
      useLocalSoundIfPossible = source.useLocalSoundIfPossible;
    }

    /**
     * Constructor that initializes the builder based on an inventory type.
     * @param sourceInventoryType The source basic configuration that we wish to copy and extend.
     */
    protected Builder(final int sourceInventoryType)
    {
      // The inventory type is used directly as an index into INVENTORY_TYPE_MAP. Type 0 finds the
      // null entry, and the copy constructor then throws NullPointerException. A value below 0 or
      // above 5 throws ArrayIndexOutOfBoundsException. Only types 1 to 5 give a builder, e.g. type
      // 4 starts from LOCATE_SHORT_RANGE.
      this(UgiRfidConfiguration.INVENTORY_TYPE_MAP[sourceInventoryType]);
    }

    /**
     * Build the built configuration with specifications
     *
     * @return the new UgiRfidConfiguration object built
     */
    public UgiRfidConfiguration build()
    {
      // Nothing is range-checked or cross-checked here. For example, a min power above max power,
      // or an initial Q outside min..max, is passed through as given. The limits from
      // getMinAllowablePowerLevel and the related getters are not applied. The builder stays
      // usable after build. Later setter calls do not change configurations already built, except
      // through a shared mask array.
      return new UgiRfidConfiguration(this);
    }

    /**
     * Set with the desired initial power level.
     *
     * @param initialPowerLevel
     *          which level to set initial power at
     * @return the builder object itself
     */
    public Builder withInitialPowerLevel(double initialPowerLevel)
    {
      // Each setter overwrites one field and returns this for chaining. A later call for the same
      // field replaces the earlier value.
      this.initialPowerLevel = initialPowerLevel;
      return this;
    }

    /**
     * Set the desired minimum power level.
     *
     * @param minPowerLevel
     *           The custom power level
     * @return the builder object itself
     */
    public Builder withMinPowerLevel(double minPowerLevel)
    {
      this.minPowerLevel = minPowerLevel;
      return this;
    }

    /**
     * Set the desired maximum power level.
     *
     * @param maxPowerLevel
     *          The custom power level
     * @return the builder object itself
     */
    public Builder withMaxPowerLevel(double maxPowerLevel)
    {
      this.maxPowerLevel = maxPowerLevel;
      return this;
    }

    /**
     * Set the desired initial Q value.
     *
     * @param initialQValue
     *         The customised Q value
     * @return the builder object itself
     */
    public Builder withInitialQValue(int initialQValue)
    {
      this.initialQValue = initialQValue;
      return this;
    }

    /**
     * Set the desired minimum Q value.
     *
     * @param minQValue
     *          The customised min Q power level
     * @return the builder object itself
     */
    public Builder withMinQValue(int minQValue)
    {
      this.minQValue = minQValue;
      return this;
    }

    /**
     * Set the desired max Q value.
     *
     * @param maxQValue
     *          The customised max Q power level
     * @return the builder object itself
     */
    public Builder withMaxQValue(int maxQValue)
    {
      this.maxQValue = maxQValue;
      return this;
    }

    /**
     * Set the desired session value.
     *
     * @param session
     *          The custom desired session
     * @return the builder object itself
     */
    public Builder withSession(int session)
    {
      this.session = session;
      return this;
    }

    /**
     * Set the number of rounds with no finds after which A/B is toggled.
     *
     * @param roundsWithNoFindsToToggleAB
     *          number of rounds
     * @return the builder
     */
    public Builder withRoundsWithNoFindsToToggleAB(
        int roundsWithNoFindsToToggleAB)
    {
      this.roundsWithNoFindsToToggleAB = roundsWithNoFindsToToggleAB;
      return this;
    }

    /**
     * Set the RFID sensitivity.
     *
     * @param sensitivity
     *          how much sensitivity the builder object should have
     * @return the builder
     */
    public Builder withSensitivity(int sensitivity)
    {
      this.sensitivity = sensitivity;
      return this;
    }

    /**
     * This sets the power level used for writes.
     *
     * @param powerLevelWrite
     *          a double value of a power level to set for write
     * @return the builder
     */
    public Builder withPowerLevelWrite(double powerLevelWrite)
    {
      this.powerLevelWrite = powerLevelWrite;
      return this;
    }

    /**
     * This sets the sensitivity used for writes.
     *
     * @param sensitivityWrite
     *          how sensitive the write object should be
     * @return the builder
     */
    public Builder withSensitivityWrite(int sensitivityWrite)
    {
      this.sensitivityWrite = sensitivityWrite;
      return this;
    }

    /**
     * If set to true, the listen-before-talk value will be set to the value that
     * is sent to the builder. If left false, the listenBeforeTalk will not be
     * set.
     *
     * @param set
     * @return the builder
     */
    public Builder withSetListenBeforeTalk(boolean set)
    {
      this.setListenBeforeTalk = set;
      return this;
    }

    /**
     * Set whether "listen before talk" is used.
     *
     * @param listenBeforeTalk
     *          The custom listenBeforeTalk value to set.
     * @return the builder
     */
    public Builder withListenBeforeTalk(boolean listenBeforeTalk)
    {
      // This does not touch setListenBeforeTalk, and both flags start false on a new builder. Per
      // that flag's description, the value given here takes effect only if
      // withSetListenBeforeTalk(true) is also called.
      this.listenBeforeTalk = listenBeforeTalk;
      return this;
    }

    /**
     * Set the maximum number of inventory rounds per second.
     *
     * @param maxRoundsPerSecond
     *          maximum number of rounds per second
     * @return the builder
     */
    public Builder withMaxRoundsPerSecond(int maxRoundsPerSecond)
    {
      this.maxRoundsPerSecond = maxRoundsPerSecond;
      return this;
    }

    /**
     * Sets the minimum number of TID bytes to read.
     *
     * @param minTidBytes
     *          specific minimum value of tidBytes to be used for this
     *          configuration
     * @return the builder
     */
    public Builder withMinTidBytes(int minTidBytes)
    {
      this.minTidBytes = minTidBytes;
      return this;
    }

    /**
     * Sets the maximum number of TID bytes to read.
     *
     * @param maxTidBytes
     *          the maximum number of tid bytes to be used by the builder object
     * @return the builder
     */
    public Builder withMaxTidBytes(int maxTidBytes) {
      this.maxTidBytes = maxTidBytes;
      return this;
    }

    /**
     * Sets the minimum number of USER memory bank bytes to read in an inventory.
     *
     * @param minUserBytes
     *          minimum needed bytes for user memory during inventory.
     * @return the builder
     */
    public Builder withMinUserBytes(int minUserBytes)
    {
      this.minUserBytes = minUserBytes;
      return this;
    }

    /**
     * Sets the maximum number of USER memory bank bytes to read in an inventory.
     *
     * @param maxUserBytes
     *          maximum needed bytes of user memory during inventory
     * @return the builder
     */
    public Builder withMaxUserBytes(int maxUserBytes)
    {
      this.maxUserBytes = maxUserBytes;
      return this;
    }

    /**
     * Sets the minimum number of Reserved memory bank bytes to read in an
     * inventory.
     *
     * @param minReservedBytes
     *          minimum needed bytes for reserved memory bank during inventory
     * @return the builder
     */
    public Builder withMinReservedBytes(int minReservedBytes)
    {
      this.minReservedBytes = minReservedBytes;
      return this;
    }

    /**
     * Sets the maximum number of Reserved memory bank bytes to read in an
     * inventory.
     *
     * @param maxReservedBytes
     *          maximum needed bytes for reserved memory bank during inventory
     * @return the builder
     */
    public Builder withMaxReservedBytes(int maxReservedBytes)
    {
      this.maxReservedBytes = maxReservedBytes;
      return this;
    }

    /**
     * Set whether the inventory is continual.
     *
     * @param continual
     *          A value regarding whether the reader is continually inventorying
     * @return the builder
     */
    public Builder withContinual(boolean continual)
    {
      this.continual = continual;
      return this;
    }

    /**
     * Set whether to report RSSI.
     *
     * @param reportRssi
     *          whether the report RSSI is true or false
     * @return the builder
     */
    public Builder withReportRssi(boolean reportRssi)
    {
      this.reportRssi = reportRssi;
      return this;
    }

    /**
     * Set whether to include detailed per read data
     *
     * @param detailedPerReadData
     *          whether to include detailed per read data
     * @return the builder
     */
    public Builder withDetailedPerReadData(boolean detailedPerReadData)
    {
      this.detailedPerReadData = detailedPerReadData;
      return this;
    }

    /**
     * Set number of reads per round for detailed per read data.
     *
     * @param detailedPerReadNumReads
     *          number of reads per round
     * @return the builder
     */
    public Builder withDetailedPerReadNumReads(int detailedPerReadNumReads)
    {
      this.detailedPerReadNumReads = detailedPerReadNumReads;
      return this;
    }

    /**
     * Set the first bank of data to be returned during detailedPerReadData.
     *
     * @param detailedPerReadMemoryBank1
     *          first bank of data to be returned during detailedPerReadData
     * @return the builder
     */
    public Builder withDetailedPerReadMemoryBank1(MemoryBank detailedPerReadMemoryBank1)
    {
      // A null bank is stored as is; nothing here replaces it with the User default. The same
      // holds for the second detailed-read bank, the select bank and the sound type.
      this.detailedPerReadMemoryBank1 = detailedPerReadMemoryBank1;
      return this;
    }

    /**
     * Set the first bank detailed per read word offset
     *
     * @param detailedPerReadWordOffset1
     *          first bank detailed per read word offset
     * @return the builder
     */
    public Builder withDetailedPerReadWordOffset1(int detailedPerReadWordOffset1)
    {
      this.detailedPerReadWordOffset1 = detailedPerReadWordOffset1;
      return this;
    }

    /**
     * Set the second bank of data to be returned during detailedPerReadData.
     *
     * @param detailedPerReadMemoryBank2
     *          second bank of data to be returned during detailedPerReadData
     * @return the builder
     */
    public Builder withDetailedPerReadMemoryBank2(MemoryBank detailedPerReadMemoryBank2)
    {
      this.detailedPerReadMemoryBank2 = detailedPerReadMemoryBank2;
      return this;
    }

    /**
     * Set the second bank detailed per read word offset
     *
     * @param detailedPerReadWordOffset2
     *          second bank detailed per read word offset
     * @return the builder
     */
    public Builder withDetailedPerReadWordOffset2(int detailedPerReadWordOffset2) {
      this.detailedPerReadWordOffset2 = detailedPerReadWordOffset2;
      return this;
    }

    /**
     * Set whether finds should be reported for tags after a tag is
     * first found.  By default, they are.
     *
     * @param reportSubsequentFinds
     *          whether finds should be reported for tags after a tag has
     *      been found once
     * @return the builder
     */
    public Builder withReportSubsequentFinds(boolean reportSubsequentFinds)
    {
      this.reportSubsequentFinds = reportSubsequentFinds;
      return this;
    }

    /**
     * Set the sound to make during inventory.
     *
     * @param soundType
     *          the type of sound that should be made when a tag is found
     * @return the builder
     */
    public Builder withSoundType(SoundTypes soundType)
    {
      this.soundType = soundType;
      return this;
    }

    /**
     * Set the volume of the sound.
     *
     * @param volume
     *          the volume of the effect sounds
     * @return the builder
     */
    public Builder withVolume(double volume)
    {
      this.volume = volume;
      return this;
    }

    /**
     * Set the inventory history interval in milliseconds.
     *
     * @param historyIntervalMSec
     *          the inventory history interval in milliseconds
     * @return the builder
     */
    public Builder withHistoryIntervalMSec(int historyIntervalMSec)
    {
      this.historyIntervalMSec = historyIntervalMSec;
      return this;
    }

    /**
     * Set the inventory history depth.
     *
     * @param historyDepth the inventory history depth
     * @return the builder
     */
    public Builder withHistoryDepth(int historyDepth)
    {
      this.historyDepth = historyDepth;
      return this;
    }

    /**
     * Configure a mask with which to restrict what tags are read.
     *
     * @param selectMask  bytes to match
     * @return the builder
     */
    public Builder withSelectMask(byte[] selectMask)
    {
      // The array is stored as given, not copied, and build passes the same reference into the
      // configuration. Later writes to it by the caller therefore show up in this builder and in
      // every configuration built from it, until another mask is set. Null is accepted and kept.
      // No length check is made here; a mask of the full MAX_RFID_CONFIGURATION_MASK_LENGTH_BYTES,
      // 32 bytes, holds 256 bits.
      this.selectMask = selectMask;
      return this;
    }

    /**
     * Configure a mask with which to restrict what tags are read.
     *
     * @param selectMaskBitLength  length of mask
     * @return the builder
     */
    public Builder withSelectMaskBitLength(int selectMaskBitLength)
    {
      // The bit length counts bits taken from selectMask, so it should not exceed eight times the
      // mask's length; a 12-bit mask needs at least 2 bytes. The two values are stored separately
      // and are never compared here.
      this.selectMaskBitLength = selectMaskBitLength;
      return this;
    }

    /**
     * Configure a mask with which to restrict what tags are read.
     *
     * @param selectOffset  offset in bits where select should be performed
     * @return the builder
     */
    public Builder withSelectOffset(int selectOffset)
    {
      this.selectOffset = selectOffset;
      return this;
    }

    /**
     * Configure a mask with which to restrict what tags are read.
     *
     * @param selectBank  bank mask should match
     * @return the builder
     */
    public Builder withSelectBank(MemoryBank selectBank)
    {
      this.selectBank = selectBank;
      return this;
    }

    /**
   * Accessor for the initial power level
   *
   * @return the power level
   */
  double getInitialPowerLevel()
  {
    return initialPowerLevel;
  }

  /**
   * Accessor for min power level
   *
   * @return the min power level
   */
  double getMinPowerLevel()
  {
    return minPowerLevel;
  }

  /**
   * Accessor for max power level
   *
   * @return the max power level
   */
  double getMaxPowerLevel()
  {
    return maxPowerLevel;
  }

  /**
   * Accessor for initial Q Value
   *
   * @return the initial Q Value
   */
  int getInitialQValue()
  {
    return initialQValue;
  }

  /**
   * Accessor for min Q Value
   *
   * @return the min Q Value
   */
  int getMinQValue()
  {
    return minQValue;
  }

  /**
   * Accessor for max Q Value
   *
   * @return the max Q Value
   */
  int getMaxQValue()
  {
    return maxQValue;
  }

  /**
   * Accessor for session
   *
   * @return current session
   */
  int getSession()
  {
    return session;
  }

  /**
   * Accessor for rounds with no finds to toggle AB
   *
   * @return the number of rounds with no finds to toggle AB
   */
  int getRoundsWithNoFindsToToggleAB()
  {
    return roundsWithNoFindsToToggleAB;
  }

  /**
   * Accessor for sensitivity
   *
   * @return current sensitivity
   */
  int getSensitivity()
  {
    return sensitivity;
  }

  /**
   * Accessor for power level for writes
   *
   * @return current power level for writes
   */
  double getPowerLevelWrite()
  {
    return powerLevelWrite;
  }

  /**
   * Accessor for sensitivity write
   *
   * @return current sensitivity write
   */
  int getSensitivityWrite()
  {
    return sensitivityWrite;
  }

  /**
   * Accessor for setListenBeforeTalk
   *
   * @return whether setList value return true or false
   */
  boolean getSetListenBeforeTalk()
  {
    return setListenBeforeTalk;
  }

  /**
   * Accessor for whether listen before talk is used
   *
   * @return whether listen before talk is used
   */
  boolean getListenBeforeTalk()
  {
    return listenBeforeTalk;
  }

  /**
   * Accessor for max number of rounds per second
   *
   * @return max number of rounds per second the builder object is set at
   */
  int getMaxRoundsPerSecond()
  {
    return maxRoundsPerSecond;
  }

  /**
   * Accessor for min tidBytes value
   *
   * @return the integer minId value of the builder object
   */
  int getMinTidBytes()
  {
    return minTidBytes;
  }

  /**
   * Accessor for max tid Bytes
   *
   * @return the max integer of tidBytes
   */
  int getMaxTidBytes()
  {
    return maxTidBytes;
  }

  /**
   * Accessor for min user bytes
   *
   * @return the min value of user Bytes
   */
  int getMinUserBytes()
  {
    return minUserBytes;
  }

  /**
   * Accessor for max user bytes
   *
   * @return the max value of user Bytes
   */
  int getMaxUserBytes()
  {
    return maxUserBytes;
  }

  /**
   * Accessor for minimum reserved bytes
   *
   * @return the minimum reserved bytes
   */
  int getMinReservedBytes()
  {
    return minReservedBytes;
  }

  /**
   * Accessor for max reserved bytes
   *
   * @return the max value of reserved bytes
   */
  int getMaxReservedBytes()
  {
    return maxReservedBytes;
  }

  /**
   * A getter method for the possible continual value
   *
   * @return the boolean
   */
  boolean wantsContinual()
  {
    return continual;
  }

  /**
   * A getter method for whether we report Rssi
   *
   * @return the boolean
   */
  boolean wantsReportRssi()
  {
    return reportRssi;
  }

      /**
       * A getter method for whether we report detailed per read data
       *
       * @return whether we report detailed per read data
       */
      boolean wantsDetailedPerReadData()
      {
        return detailedPerReadData;
      }

      /**
       * A getter method for how many reads per round
       *
       * @return number of reads per round
       */
      int getDetailedPerReadNumReads()
      {
        return detailedPerReadNumReads;
      }

      /**
       * A getter method for the first bank from which to read during detailed per
       *      read round
       *
       * @return first bank from which to read during detailed per read round
       */
      MemoryBank getDetailedPerReadMemoryBank1()
      {
        return detailedPerReadMemoryBank1;
      }

      /**
       * Accessor for first bank detailed per read word offset
       * @return first bank detailed per read word offset
       */
      int getDetailedPerReadWordOffset1()
      {
        return detailedPerReadWordOffset1;
      }

      /**
       * A getter method for the second bank from which to read during detailed per
       *      read round
       *
       * @return second bank from which to read during detailed per read round
       */
      MemoryBank getDetailedPerReadMemoryBank2()
      {
        return detailedPerReadMemoryBank2;
      }

      /**
       * Accessor for second bank detailed per read word offset
       * @return second bank detailed per read word offset
       */
      int getDetailedPerReadWordOffset2()
      {
        return detailedPerReadWordOffset2;
      }

      /**
       * A getter method for if you should report subsequent finds
       *
       * @return if reader should report subsequent finds
       */
      boolean wantsReportSubsequentFinds()
      {
        return reportSubsequentFinds;
      }

      /**
       * A getter for the configured sound type.
       *
       * @return the configured sound type
       */
      SoundTypes getSoundType()
      {
        return soundType;
      }

      /**
       * A getter for the configured volume.
       *
       * @return the configured volume
       */
      double getVolume()
      {
        return volume;
      }

      /**
       * A getter for the configured history interval in milliseconds.
       *
       * @return the configured history interval in milliseconds
       */
      int getHistoryIntervalMSec()
      {
        return historyIntervalMSec;
      }

      /**
       * A getter for the configured history depth.
       *
       * @return the configured history depth
       */
      int getHistoryDepth()
      {
        return historyDepth;
      }

      /**
       * A getter for the configured select mask.
       *
       * @return the configured select mask
       */
      byte[] getSelectMask()
      {
        // Unlike the public getter on the configuration, this returns the stored reference itself,
        // with no copy.
        return selectMask;
      }

      /**
       * A getter for the configured select mask bit length.
       *
       * @return the configured select mask bit length
       */
      int getSelectMaskBitLength()
      {
        return selectMaskBitLength;
      }

      /**
       * A getter for the configured select offset.
       *
       * @return the configured select offset
       */
      int getSelectOffset()
      {
        return selectOffset;
      }

      /**
       * A getter for the configured select bank.
       *
       * @return the configured select bank
       */
      MemoryBank getSelectBank()
      {
        return selectBank;
      }
  }

  /// Used by Jni, which sets every field itself after construction
  UgiRfidConfiguration()
  {
  }

  /**
   * Used by Builder.build(). Each value is read from the builder at this moment. The fields are
   * not final: Jni and UgiRfMicron set them after construction.
   */
  private UgiRfidConfiguration(final Builder builder)
  {
    // Anything never set on the builder keeps the builder's default. Numeric values start at 0
    // except volume 1.0, history interval 500 and history depth 20. Both detailed-read banks start
    // as User, the select bank as Epc and the sound as GEIGER_COUNTER, and subsequent finds are
    // reported.
    this.initialPowerLevel = builder.getInitialPowerLevel();
    this.minPowerLevel = builder.getMinPowerLevel();
    this.maxPowerLevel = builder.getMaxPowerLevel();
    this.initialQValue = builder.getInitialQValue();
    this.minQValue = builder.getMinQValue();
    this.maxQValue = builder.getMaxQValue();
    this.session = builder.getSession();
    this.roundsWithNoFindsToToggleAB = builder.getRoundsWithNoFindsToToggleAB();
    this.sensitivity = builder.getSensitivity();
    this.powerLevelWrite = builder.getPowerLevelWrite();
    this.sensitivityWrite = builder.getSensitivityWrite();
    this.setListenBeforeTalk = builder.getSetListenBeforeTalk();
    this.listenBeforeTalk = builder.getListenBeforeTalk();
    this.maxRoundsPerSecond = builder.getMaxRoundsPerSecond();
    this.minTidBytes = builder.getMinTidBytes();
    this.maxTidBytes = builder.getMaxTidBytes();
    this.minUserBytes = builder.getMinUserBytes();
    this.maxUserBytes = builder.getMaxUserBytes();
    this.minReservedBytes = builder.getMinReservedBytes();
    this.maxReservedBytes = builder.getMaxReservedBytes();
    this.continual = builder.wantsContinual();
    this.reportRssi = builder.wantsReportRssi();
    this.detailedPerReadData = builder.wantsDetailedPerReadData();
    this.detailedPerReadNumReads = builder.getDetailedPerReadNumReads();
    this.detailedPerReadMemoryBank1 = builder.getDetailedPerReadMemoryBank1();
    this.detailedPerReadWordOffset1 = builder.getDetailedPerReadWordOffset1();
    this.detailedPerReadMemoryBank2 = builder.getDetailedPerReadMemoryBank2();
    this.detailedPerReadWordOffset2 = builder.getDetailedPerReadWordOffset2();
    this.reportSubsequentFinds = builder.wantsReportSubsequentFinds();
    this.soundType = builder.getSoundType();
    this.volume = builder.getVolume();
    this.historyIntervalMSec = builder.getHistoryIntervalMSec();
    this.historyDepth = builder.getHistoryDepth();
    // The builder's array reference is kept as is, so this configuration shares the array with the
    // builder and with whoever passed it to withSelectMask. The public getSelectMask hands out
    // copies, so the finished configuration itself never exposes the stored array.
    this.selectMask = builder.getSelectMask();
    this.selectMaskBitLength = builder.getSelectMaskBitLength();
    this.selectOffset = builder.getSelectOffset();
    this.selectBank = builder.getSelectBank();
    this.forceTari25 = builder.forceTari25;
    this.delayAfterSelect = builder.delayAfterSelect;
    this.singleFindMode = builder.singleFindMode;
    this.singleFindContinueInventory = builder.singleFindContinueInventory;
    this.singleFindRampPowerMode = builder.singleFindRampPowerMode;
    this.hf = builder.hf;
    this.hfInventoryISO15693 = builder.hfInventoryISO15693;
    this.hfInventoryISO14443A = builder.hfInventoryISO14443A;
    this.hfInventoryTopaz = builder.hfInventoryTopaz;
    this.hfInventoryFelica = builder.hfInventoryFelica;
    this.hfIso15693use16slots = builder.hfIso15693use16slots;
    this.useLocalSoundIfPossible = builder.useLocalSoundIfPossible;
  }

  /// Initial power level
  protected double initialPowerLevel;
  /// min power level
  protected double minPowerLevel;
  /// max power level
  protected double maxPowerLevel;
  /// initial Q value
  protected int initialQValue;
  /// min Q value
  protected int minQValue;
  /// max Q value
  protected int maxQValue;
  /// initial session value
  protected int session;
  /// rounds with no find to toggle ab
  protected int roundsWithNoFindsToToggleAB;
  /// RFID sensitivity setting.
  protected int sensitivity;
  /// power level for writes
  protected double powerLevelWrite;
  /// sensitivity level for writes
  protected int sensitivityWrite;
  /// whether to set listen before talk
  protected boolean setListenBeforeTalk;
  /// whether to use listen before talk
  protected boolean listenBeforeTalk;
  /// max number of rounds per second
  protected int maxRoundsPerSecond;
  /// minimum tid bytes
  protected int minTidBytes;
  /// maximum tid bytes
  protected int maxTidBytes;
  /// minimum user memory bytes
  protected int minUserBytes;
  /// maximum user memory bytes
  protected int maxUserBytes;
  /// minimum reserved bytes
  protected int minReservedBytes;
  /// maximum reserved bytes
  protected int maxReservedBytes;
  /// whether the inventory is continual
  protected boolean continual;
  /// whether the inventory should record RSSI for each EPC
  protected boolean reportRssi;
  /// whether inventory should include optional detailed per read data
  protected boolean detailedPerReadData;
  /// how many reads per round for detailed per read data
  protected int detailedPerReadNumReads;
  /// memory bank one from which to read
  protected MemoryBank detailedPerReadMemoryBank1;
  /// word offset for memory read 1
  protected int detailedPerReadWordOffset1;
  /// memory bank two from which to read
  protected MemoryBank detailedPerReadMemoryBank2;
  /// word offset for memory read 2
  protected int detailedPerReadWordOffset2;
  /**
   * whether finds of a tag should be reported after it is first found
   */
  protected boolean reportSubsequentFinds;
  /// the sound type for inventory
  protected SoundTypes soundType;
  /// volume, expressed as a float value
  protected double volume;
  /// inventory history interval in milliseconds
  protected int historyIntervalMSec;
  /// inventory history depth
  protected int historyDepth;
  /// if RFID select is enabled, the data to match
  protected byte[] selectMask;
  /// if RFID select is enabled, number of bits of byte[] to use
  protected int selectMaskBitLength;
  /**
   * if RFID select is enabled, offset in bits where select should be performed
   */
  protected int selectOffset;
  /**
   * if RFID select is enabled, which bank selectMask should match.
   */
  protected MemoryBank selectBank;
  /// whether Tari 25 is forced
  protected boolean forceTari25;
  /// whether to delay after the select
  protected boolean delayAfterSelect;
  /// whether the inventory runs in single-find mode
  protected boolean singleFindMode;
  /// whether the inventory continues after a single find
  protected boolean singleFindContinueInventory;
  /// how power is ramped in single-find mode
  protected SingleFindRampPowerModes singleFindRampPowerMode;
  /// whether the HF reader is used
  protected boolean hf;
  /// whether the HF inventory looks for ISO 15693 tags
  protected boolean hfInventoryISO15693;
  /// whether the HF inventory looks for ISO 14443A tags
  protected boolean hfInventoryISO14443A;
  /// whether the HF inventory looks for Topaz tags
  protected boolean hfInventoryTopaz;
  /// whether the HF inventory looks for FeliCa tags
  protected boolean hfInventoryFelica;
  /// whether the HF ISO 15693 inventory uses 16 slots
  protected boolean hfIso15693use16slots;
  /// whether the sound is played on the phone if possible
  protected boolean useLocalSoundIfPossible;

  /**
   * Predefined configurations for the inventory types, and a map from
   * inventory type to configuration.
   */
  private static int LOCATE_DISTANCE_TYPE = 1;
  /**
   * The *_TYPE fields are not final, so each must stay declared above the configuration that reads
   * it. A qualified forward reference still compiles, but during static initialization it would
   * read 0. Loading this class makes these five Jni calls before any other use of it.
   */
  public static final UgiRfidConfiguration LOCATE_DISTANCE = Jni.rfidConfigurationFromInventoryType(UgiRfidConfiguration.LOCATE_DISTANCE_TYPE);
  private static int INVENTORY_SHORT_RANGE_TYPE = 2;
  public static final UgiRfidConfiguration INVENTORY_SHORT_RANGE = Jni.rfidConfigurationFromInventoryType(UgiRfidConfiguration.INVENTORY_SHORT_RANGE_TYPE);
  private static int INVENTORY_DISTANCE_TYPE = 3;
  public static final UgiRfidConfiguration INVENTORY_DISTANCE = Jni.rfidConfigurationFromInventoryType(UgiRfidConfiguration.INVENTORY_DISTANCE_TYPE);
  private static int LOCATE_SHORT_RANGE_TYPE = 4;
  public static final UgiRfidConfiguration LOCATE_SHORT_RANGE = Jni.rfidConfigurationFromInventoryType(UgiRfidConfiguration.LOCATE_SHORT_RANGE_TYPE);
  private static int LOCATE_VERY_SHORT_RANGE_TYPE = 5;
  public static final UgiRfidConfiguration LOCATE_VERY_SHORT_RANGE = Jni.rfidConfigurationFromInventoryType(UgiRfidConfiguration.LOCATE_VERY_SHORT_RANGE_TYPE);
  /**
   * Static fields initialize in the order they are written, so this map must stay below the five
   * configurations it lists. Placed above them, it would hold only nulls. Each entry's index
   * equals its inventory type code, e.g. index 3 holds INVENTORY_DISTANCE. Index 0 is null because
   * no configuration has type 0.
   */
  private static final UgiRfidConfiguration[] INVENTORY_TYPE_MAP = {
      null,
      UgiRfidConfiguration.LOCATE_DISTANCE,
      UgiRfidConfiguration.INVENTORY_SHORT_RANGE,
      UgiRfidConfiguration.INVENTORY_DISTANCE,
      UgiRfidConfiguration.LOCATE_SHORT_RANGE,
      UgiRfidConfiguration.LOCATE_VERY_SHORT_RANGE };

  /**
   * Accessor for the initial power level
   *
   * @return the power level
   */
  public double getInitialPowerLevel() {
    return initialPowerLevel;
  }

  /**
   * Accessor for min power level
   *
   * @return the min power level
   */
  public double getMinPowerLevel() {
    return minPowerLevel;
  }

  /**
   * Accessor for max power level
   *
   * @return the max power level
   */
  public double getMaxPowerLevel() {
    return maxPowerLevel;
  }

  /**
   * Accessor for initial Q Value
   *
   * @return the initial Q Value
   */
  public int getInitialQValue() { return initialQValue; }

  /**
   * Accessor for min Q Value
   *
   * @return the min Q Value
   */
  public int getMinQValue() { return minQValue; }

  /**
   * Accessor for max Q Value
   * @return the max Q Value
   */
  public int getMaxQValue() {
    return maxQValue;
  }

  /**
   * Accessor for session
   * @return current session
   */
  public int getSession() {
    return session;
  }

  /**
   * accessor for rounds with no finds to toggle AB
   * @return the number of rounds with no finds to toggle AB
   */
  public int getRoundsWithNoFindsToToggleAB() { return roundsWithNoFindsToToggleAB; }

  /**
   * Accessor for sensitivity
   * @return current sensitivity
   */
  public int getSensitivity() {
    return sensitivity;
  }

  /**
   * Accessor for power level for writes
   * @return current power level for writes
   */
  public double getPowerLevelWrite() { return powerLevelWrite; }

  /**
   * Accessor for sensitivity write
   * @return current sensitivity write
   */
  public int getSensitivityWrite() {
    return sensitivityWrite;
  }

  /**
   * Accessor for setListenBeforeTalk
   * @return whether setList value return true or false
   */
  public boolean getSetListenBeforeTalk() {
  return setListenBeforeTalk;
  }

  /**
   * Accessor for whether listen before talk is used
   * @return whether listen before talk is used
   */
  public boolean getListenBeforeTalk() {
    return listenBeforeTalk;
  }

  /**
   * accessor for max number of rounds per second
   * @return max number of rounds per second
   */
  public int getMaxRoundsPerSecond() {
    return maxRoundsPerSecond;
  }

  /**
   * Accessor for min tidBytes value
   * @return the minimum number of tid bytes
   */
  public int getMinTidBytes() { return minTidBytes; }

  /**
   * accessor for max tid Bytes
   * @return the max integer of tidBytes
   */
  public int getMaxTidBytes() { return maxTidBytes; }

  /**
   * accessor for min user bytes
   * @return the min value of user Bytes
   */
  public int getMinUserBytes() { return minUserBytes; }

  /**
   * accessor for max user bytes
   * @return the max value of user Bytes
   */
  public int getMaxUserBytes() { return maxUserBytes; }

  /**
   * accessor for minimum reserved bytes
   * @return the minimum reserved bytes
   */
  public int getMinReservedBytes() { return minReservedBytes; }

  /**
   * accessor for max reserved bytes
   * @return the max value of reserved bytes
   */
  public int getMaxReservedBytes() { return maxReservedBytes; }

  /**
   * A getter method for the possible continual value
   * @return the boolean
   */
  public boolean wantsContinual() { return continual; }

  /**
   * A getter method for whether we report Rssi
   * @return the boolean
   */
  public boolean wantsReportRssi() { return reportRssi; }

  /**
   * A getter method for whether we report detailed per read data
   *
   * @return whether we report detailed per read data
   */
  public boolean wantsDetailedPerReadData()
  {
    return detailedPerReadData;
  }

  /**
   * A getter method for how many reads per round
   *
   * @return number of reads per round
   */
  public int getDetailedPerReadNumReads()
  {
    return detailedPerReadNumReads;
  }

  /**
   * A getter method for the first bank from which to read during detailed per
   *      read round
   *
   * @return first bank from which to read during detailed per read round
   */
  public MemoryBank getDetailedPerReadMemoryBank1()
  {
    return detailedPerReadMemoryBank1;
  }

  /**
   * Accessor for first bank detailed per read word offset
   * @return first bank detailed per read word offset
   */
  public int getDetailedPerReadWordOffset1()
  {
    return detailedPerReadWordOffset1;
  }

  /**
   * A getter method for the second bank from which to read during detailed per
   *      read round
   *
   * @return second bank from which to read during detailed per read round
   */
  public MemoryBank getDetailedPerReadMemoryBank2()
  {
    return detailedPerReadMemoryBank2;
  }

  /**
   * Accessor for second bank detailed per read word offset
   * @return second bank detailed per read word offset
   */
  public int getDetailedPerReadWordOffset2()
  {
    return detailedPerReadWordOffset2;
  }

  /**
   * A getter method for if you should report subsequent finds
   *
   * @return if reader should report subsequent finds
   */
  public boolean wantsReportSubsequentFinds()
  {
    return reportSubsequentFinds;
  }

  /**
   * A getter for the configured sound type.
   *
   * @return the configured sound type
   */
  public SoundTypes getSoundType()
  {
    return soundType;
  }

  /**
   * A getter for the configured volume.
   *
   * @return the configured volume
   */
  public double getVolume()
  {
    return volume;
  }

  /**
   * A getter for the configured history interval in milliseconds.
   *
   * @return the configured history interval in milliseconds
   */
  public int getHistoryIntervalMSec()
  {
    return historyIntervalMSec;
  }

  /**
   * A getter for the configured history depth.
   *
   * @return the configured history depth
   */
  public int getHistoryDepth()
  {
    return historyDepth;
  }

  /**
   * A getter for the configured select mask.
   *
   * @return a copy of the configured select mask
   */
  public byte[] getSelectMask()
  {
    // Each call returns a new copy, so callers can change the result without changing this
    // configuration. A null mask stays null, and an empty one comes back as a new empty array.
    return selectMask == null ? null : Arrays.copyOf(selectMask, selectMask.length);
  }

  /**
   * A getter for the configured select mask bit length.
   *
   * @return the configured select mask bit length
   */
  public int getSelectMaskBitLength()
  {
    return selectMaskBitLength;
  }

  /**
   * A getter for the configured select offset.
   *
   * @return the configured select offset
   */
  public int getSelectOffset()
  {
    return selectOffset;
  }

  /**
   * A getter for the configured select bank.
   *
   * @return the configured select bank
   */
  public MemoryBank getSelectBank()
  {
    return selectBank;
  }

  // ---------------------------------------------------------------------------
  // Utilities
  // ---------------------------------------------------------------------------
  /**
   * Get the number of inventory types in the implementation layer
   *
   * @return the number of inventory types in the implementation layer
   */
  public static int getNmInventoryTypes()
  {
    // This passes straight through to Jni. The count comes from that call, not from
    // INVENTORY_TYPE_MAP, which holds configurations only for types 1 to 5.
    return Jni.RfidConfigurationGetNumInventoryTypes();
  }

  /**
   * Get string naming the inventory type
   *
   * @param inventoryType  the inventory type whose name is wanted
   * @return string naming the inventory type
   */
  public static String getNameForInventoryType(final int inventoryType)
  {
    // This passes straight through to Jni; no range check is made on inventoryType here.
    return Jni.RfidConfigurationGetInventoryTypeName(inventoryType);
  }

  /**
   * Get the minimum useable power level
   *
   * @return the minimum allowed power
   */
  public static double getMinAllowablePowerLevel()
  {
    // Each call fetches the whole limits array from Jni again and picks one entry by the ordinal
    // of a RfidLimitsFields constant. Entry positions therefore follow that enum's declaration
    // order. Reading several limits makes one fetch per limit.
    return Jni.rfidConfigurationGetLimits()[Jni.RfidLimitsFields.MIN_POWER.ordinal()];
  }

  /**
   * Get the maximum useable power level
   *
   * @return  the maximum allowed power
   */
  public static double getMaxAllowablePowerLevel()
  {
    return Jni.rfidConfigurationGetLimits()[Jni.RfidLimitsFields.MAX_POWER.ordinal()];
  }

  /**
   * Get the minimum useable Q value
   *
   * @return the minimum allowed Q value
   */
  public static int getMinAllowableQValue()
  {
    // The cast narrows the limit entry to int. The other Q, rounds and memory-bank limits below do
    // the same.
    return (int) Jni.rfidConfigurationGetLimits()[Jni.RfidLimitsFields.MIN_Q.ordinal()];
  }

  /**
   * Get the maximum useable q value
   *
   * @return the maximum allowed q value
   */
  public static int getMaxAllowableQValue()
  {
    return (int) Jni.rfidConfigurationGetLimits()[Jni.RfidLimitsFields.MAX_Q.ordinal()];
  }

  /**
   * Get the maximum usable number of rounds with no find to toggle A or B
   *
   * @return the maximum allowed number of rounds with no find to toggle A or B
   */
  public static int getMaxAllowableRoundsWithNoFindsToToggleAB()
  {
    return (int) Jni.rfidConfigurationGetLimits()[Jni.RfidLimitsFields.MAX_ROUNDS_WITH_NO_FINDS_TO_TOGGLE_AB.ordinal()];
  }

  /**
   * Get the maximum allowable number of bytes for a memory bank
   *
   * @return the maximum number of allowable bytes for a memory bank
   */
  public static int getMaxAllowableMemoryBankBytes()
  {
    // The result is a byte count for any one bank. The per-bank min/max byte settings in the
    // builder are not compared against it here.
    return (int) Jni.rfidConfigurationGetLimits()[Jni.RfidLimitsFields.MAX_MEMORY_BANK_BYTES.ordinal()];
  }
}
