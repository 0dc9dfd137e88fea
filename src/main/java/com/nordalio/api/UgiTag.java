/*
 * Holds what is known about one inventoried tag: its EPC, first-read time, optional TID, user and
 * reserved memory bytes, optional HF descriptor fields, and its latest read state. Package-private
 * code builds it, refreshes memory and read state through update, and can replace the EPC. Public
 * getters return copies of the date and byte arrays.
 */
package com.nordalio.api;

import java.util.Date;

/**
 * A loosely-managed wrapper for a passive tag that is inventoried. A UgiTag may or
 * may not be visible at a given point in time.
 */
public class UgiTag
{
    /*
     * Private fields
     */
    private UgiEpc epc;
    /**
     * Set once in the constructor; the getter returns a new Date so callers cannot change it.
     */
    private final Date firstRead;
    /**
     * Each of the three memory arrays may be null; toString skips null ones. The setters below
     * store the array they are given without copying it.
     */
    private byte[] tidBytes;
    private byte[] userBytes;
    private byte[] reservedBytes;

    /**
     * Stays null when the constructor gets no HF data, as do the HF name and description strings.
     */
    private HfTagTypes hfTagType;
    private String hfName;
    private String hfShortDescription;
    private String hfLongDescription;
    /**
     * The constructor fills only the numeric fields of the decoded HF type; all others keep their
     * default of 0.
     */
    private int hfIso15693dsfid;
    private int hfIso15693afi;
    private int hfIso15693infoFlags;
    private int hfIso15693icReference;
    private int hfIso15693numBlocks;
    private int hfIso15693blockSize;
    private int hfIso14443Aatqa;
    private int hfIso14443Asak;
    private int hfIso14443AmemorySize;
    private int hfTopazAtqa;
    private int hfTopazHr;
    private int hfFelicaIcCode;
    private int hfFelicaSystemCode;

    /**
     * Assigned only by update, so it is null until the first update; isVisible depends on it.
     */
    private UgiTagReadState tagReadState;
    private final UgiInventory inventory;

    /*
     * API: Public properties
     */
    public UgiEpc getEpc() { return epc; }

    public Date getFirstRead() { return new Date(firstRead.getTime()); }

    public byte[] getTidBytes() { return Util.copyByteArray(tidBytes); }
    public void setTidBytes(byte[] value) { tidBytes = value; }

    public byte[] getUserBytes() { return Util.copyByteArray(userBytes); }

    public void setUserBytes(byte[] value) { userBytes = value; }
    public byte[] getReservedBytes() { return Util.copyByteArray(reservedBytes); }

    /**
     * fromInt matches the exact codes 1, 2, 4 and 8; any other value gives Unknown, including 0
     * and combinations such as 6.
     */
    public enum HfTagTypes
    {
        Unknown(0),
        Iso15693(1),
        Iso14443A(2),
        Topaz(4),
        Felica(8);

        private final int mInternalCode;
        HfTagTypes(int code) { mInternalCode = code; }

        public static HfTagTypes fromInt(int code) {
            // Unknown is never compared explicitly; it is the fallback for every unmatched code.
            if (code == Iso15693.getInternalCode()) return Iso15693;
            if (code == Iso14443A.getInternalCode()) return Iso14443A;
            if (code == Topaz.getInternalCode()) return Topaz;
            if (code == Felica.getInternalCode()) return Felica;
            return Unknown;
        }
        public int getInternalCode() { return mInternalCode; }
    }
    public HfTagTypes getHfTagType() { return hfTagType; }
    public String getHfName() { return hfName; }
    public String getHfShortDescription() { return hfShortDescription; }
    public String getHfLongDescription() { return hfLongDescription; }
    public int getHfIso15693dsfid() { return hfIso15693dsfid; }
    public int getHfIso15693afi() { return hfIso15693afi; }
    public int getHfIso15693infoFlags() { return hfIso15693infoFlags; }
    public int getHfIso15693icReference() { return hfIso15693icReference; }
    public int getHfIso15693numBlocks() { return hfIso15693numBlocks; }
    public int getHfIso15693blockSize() { return hfIso15693blockSize; }
    public int getHfIso14443Aatqa() { return hfIso14443Aatqa; }
    public int getHfIso14443Asak() { return hfIso14443Asak; }
    public int getHfIso14443AmemorySize() { return hfIso14443AmemorySize; }
    public int getHfTopazAtqa() { return hfTopazAtqa; }
    public int getHfTopazHr() { return hfTopazHr; }
    public int getHfFelicaIcCode() { return hfFelicaIcCode; }
    public int getHfFelicaSystemCode() { return hfFelicaSystemCode; }

    public UgiTagReadState getTagReadState() { return tagReadState; }

    public boolean isVisible() { return tagReadState.isVisible(); }

    public UgiInventory getInventory() { return inventory; }

    /*
     * API: Public methods
     */
    @Override
    public String toString()
    {
        // EPC first, then user, TID and reserved bytes in that order. Each present array adds its
        // length and hex text, for example ", 4 user bytes: " followed by the hex.
        String text = epc.toString();

        if (userBytes != null)
            text += ", " + userBytes.length + " user bytes: " + Util.byteArrayToHexString(userBytes);

        if (tidBytes != null)
            text += ", " + tidBytes.length + " tid bytes: " + Util.byteArrayToHexString(tidBytes);

        if (reservedBytes != null)
            text += ", " + reservedBytes.length + " reserved bytes: " + Util.byteArrayToHexString(reservedBytes);

        return text;
    }

    /*
     * Internal methods
     */
    UgiTag(
            UgiInventory _inventory,
            UgiEpc _epc,
            byte[] tid,
            byte[] user,
            byte[] reserved,
            long firstReadTime,
            int[] hfTagData,
            String hfName,
            String hfShortDescription,
            String hfLongDescription)
    {
        inventory = _inventory;
        epc = _epc;
        tidBytes = tid;
        userBytes = user;
        reservedBytes = reserved;
        firstRead = new Date(firstReadTime);

        // Index 0 holds the type code and the following indices depend on it. Iso15693 reads
        // through index 6, Iso14443A through 3, and Topaz and Felica through 2, so the array must
        // be at least that long.
        if (hfTagData != null)
        {
            hfTagType = HfTagTypes.fromInt(hfTagData[0]);
            this.hfName = hfName;
            this.hfShortDescription = hfShortDescription;
            this.hfLongDescription = hfLongDescription;

            // Unknown keeps the name and descriptions but fills no numeric HF fields.
            switch (hfTagType) {
                case Iso15693:
                    hfIso15693dsfid = hfTagData[1];
                    hfIso15693afi = hfTagData[2];
                    hfIso15693infoFlags = hfTagData[3];
                    hfIso15693icReference = hfTagData[4];
                    hfIso15693numBlocks = hfTagData[5];
                    hfIso15693blockSize = hfTagData[6];
                    break;
                case Iso14443A:
                    hfIso14443Aatqa = hfTagData[1];
                    hfIso14443Asak = hfTagData[2];
                    hfIso14443AmemorySize = hfTagData[3];
                    break;
                case Topaz:
                    hfTopazAtqa = hfTagData[1];
                    hfTopazHr = hfTagData[2];
                    break;
                case Felica:
                    hfFelicaIcCode = hfTagData[1];
                    hfFelicaSystemCode = hfTagData[2];
                    break;
                default:
                    break;
            }
        }
    }

    void update(
            byte[] tid,
            byte[] user,
            byte[] reserved,
            boolean isVisible,
            int totalReads,
            long mostRecentRead,
            double mostRecentRssiI,
            double mostRecentRssiQ,
            int[] readHistory)
    {
        tidBytes = tid;
        userBytes = user;
        reservedBytes = reserved;
        // A fresh UgiTagReadState is built on every call, so a state object a caller already holds
        // keeps its old values.
        tagReadState = new UgiTagReadState(this, isVisible, totalReads, mostRecentRead, mostRecentRssiI, mostRecentRssiQ, readHistory);
    }

    void changeEpc(UgiEpc newEpc)
    {
        // The EPC is replaced in place, so getEpc and toString report the new value from now on.
        epc = newEpc;
    }
}
