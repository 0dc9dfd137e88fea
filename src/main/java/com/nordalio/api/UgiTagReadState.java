package com.nordalio.api;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * A {@link UgiTagReadState} object stores details about a {@link UgiTag} that are updated as the tag is read.
 * You can get the read state for a tag by calling {@link UgiTag#getTagReadState()}. Although the information is
 * updated as the tag is read, the {@link UgiTagReadState} object returned by the method will not automatically
 * update as new information is read from the tag (i.e. it is a "snapshot"). You must call {@link UgiTag#getTagReadState()}
 * again to get a new object that is current as of that time.
 */
public class UgiTagReadState {
    /**
     * Every field is final, so this object is a fixed snapshot taken when it was constructed.
     */
    private final UgiTag tag;
    private final Date timestamp;
    private final boolean isVisible;
    private final int totalReads;
    private final Date mostRecentRead;
    private final double mostRecentRssiI;
    private final double mostRecentRssiQ;
    private final int[] readHistory;

    /**
     * The tag whose read state this object describes.
     * @return the tag
     */
    public UgiTag getTag() {
        return tag;
    }

    /**
     * When this state content was computed.
     * @return a timestamp
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Whether the tag is in range as of {@link #getTimestamp()}
     * @return true if the tag is in range
     */
    public boolean isVisible() {
        return isVisible;
    }

    /**
     * The total number of reads the tag has had over its lifetime.
     * @return total number of times tag has been read
     */
    public int getTotalReads() {
        return totalReads;
    }

    /**
     * When the tag was most recently read. Note that for tags out of range
     * (i.e. {@link #isVisible()} is false), this is probably not the precise time for the next read.
     * Rather, it is just the most recent actual read.
     * @return when tag was most recently read
     */
    public Date getMostRecentRead() {
        // A new Date is returned so callers cannot change the snapshot's time.
        return new Date(mostRecentRead.getTime());
    }

    /**
     * for most recent read, the in-phase component of the rssi
     * @return in phase component of rssi
     */
    public double getMostRecentRssiI() {
        return mostRecentRssiI;
    }

    /**
     * for most recent read, the quadrature component of the rssi
     * @return quadrature component of rssi
     */
    public double getMostRecentRssiQ() {
        return mostRecentRssiQ;
    }

    /**
     * Return the read history for a tag over the most recent inventory process.
     * Each element in the returned array represents the number of times the tag
     * was read during a single round of identification. Only the first {@link UgiRfidConfiguration}
     * rounds (quantity specified by {@link UgiRfidConfiguration#historyDepth}).
     * <p>
     * Note these are absolutely not intended to be API-stable. They could change
     * radically from version to version. Do not use this data for any purpose other
     * than simple visualization.
     * @see UgiTagReadHistoryView
     * @return read history
     */
    public int[] getReadHistory() {
        // The array is cloned so callers can't alter the snapshot's history. A null history comes
        // back as null.
        return readHistory != null ? readHistory.clone() : null;
    }

    /**
     * The pattern drops trailing zeros, so 1.50 formats as "1.5" and 2.0 formats as "2".
     */
    private static final DecimalFormat twoDigitFormatter = new DecimalFormat("#.##");
    @Override
    public String toString() {
        // Elapsed time is measured from now, not from getTimestamp(), so the text changes each
        // time this is called.
        long sinceLastRead = System.currentTimeMillis()-mostRecentRead.getTime();
        double sinceLastReadSeconds = sinceLastRead / 1000.0;
        String sinceLastReadString = twoDigitFormatter.format(sinceLastReadSeconds);

        if (isVisible) {
            // An RSSI of exactly 0.0 in both components is treated as missing and left out of the
            // text.
            String rssiString = (mostRecentRssiI == 0.0 && mostRecentRssiQ == 0.0) ? "" :
                    "rssi: "+mostRecentRssiI+"dB/"+mostRecentRssiQ+"dB, ";
            return tag+": most recent "+sinceLastReadString+" seconds ago, "+rssiString+
                    "history: "+getReadHistoryString();
        } else {
            return tag+": not seen for "+sinceLastReadString+" seconds";
        }
    }

    /**
     * Returns a string containing a read history for a tag over the most recent inventory process.
     * Each character in the returned string represents the number of times
     * the tag was read during a single round of identification. Only the first
     * {@link UgiRfidConfiguration#historyDepth} rounds (quantity specified by
     * {@link UgiRfidConfiguration#historyDepth}) are encoded.
     * each round number is encoded in an ASCII character:
     * '.'=0, '1'-'9'=1-9, '*'=10 or more
     * <br>
     * e.g. "1251.......".
     * <p>
     * Note these are absolutely not intended to be API-stable. Do not use
     * this data for any purpose other than simple visualization.
     * @see UgiTagReadHistoryView
     * @return read history as a string
     */
    public String getReadHistoryString() {
        if (readHistory != null) {
            // An out-of-range tag reports "Not visible" even when it has a history array.
            if (isVisible) {
                StringBuilder sb = new StringBuilder();
                for (int numReads : readHistory) {
                    // Each round becomes one character. For example, {0, 3, 12} gives ".3*".
                    sb.append((numReads==0) ? '.' :
                            (numReads<10) ? (char)(numReads+'0') : '*');
                }
                return sb.toString();
            } else {
                return "Not visible";
            }
        } else {
            return "No read history";
        }
    }

    /**
     * timestamp is set to the moment of construction, not to the time of the last read.
     */
    UgiTagReadState(UgiTag _tag, boolean _isVisible, int _totalReads, long _mostRecentRead,
                    double _mostRecentRssiI, double _mostRecentRssiQ, int[] _readHistory) {
        tag = _tag;
        timestamp = new Date();
        totalReads = _totalReads;
        mostRecentRead = new Date(_mostRecentRead);
        mostRecentRssiI = _mostRecentRssiI;
        mostRecentRssiQ = _mostRecentRssiQ;
        isVisible = _isVisible;
        readHistory = _readHistory;
    }
}
