/*
 * Holds one firmware update's details and decides whether it suits the reader known to ugi. The
 * constructor unpacks the array returned by Jni.FirmwareCheckCompatibility into software and
 * compatibility versions and a date. Only the compatibility verdict can change afterwards, by
 * calling updateCompatibility again.
 */
package com.nordalio.api;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UgiFirmwareUpdateInfo {
	private final String name;
	private final int protocol;
	private final String notes;
	
	/**
	 * Not final because updateCompatibility rewrites it; all other fields are set once in the
	 * constructor.
	 */
	private Ugi.CompatibilityValues compatibilityValue;
	private final int softwareVersionMajor;
	private final int softwareVersionMinor;
	private final int softwareVersionBuild;
	private final int compatibilityMajor;
	private final int compatibilityMinor;
	private final int compatibilityBuild;
	private final Date sofwareVersionDate;
	private final Ugi ugi; 
	private final String compatibilityString;
	/**
	 * When null, no reader is excluded by serial number.
	 */
	private final Collection<Integer> readerSerialNumbers;
	

	public String getName() {
		return name;
	}
	
	public int getProtocol() {
		return protocol;
	}

	public String getNotes() {
		return notes;
	}
	
	public Ugi.CompatibilityValues getCompatibilityValue() {
		return compatibilityValue;
	}
	public int getSoftwareVersionMajor() {
		return softwareVersionMajor;
	}
	
	public int getSoftwareVersionMinor() {
		return softwareVersionMinor;
	}
	
	public int getSoftwareVersionBuild() {
		return softwareVersionBuild;
	}
	
	public int getCompatibilityMajor() {
		return compatibilityMajor;
	}
	
	public int getCompatibilityMinor() {
		return compatibilityMinor;
	}
	
	public int getCompatibilityBuild() {
		return compatibilityBuild;
	}
	
	public Date getSofwareVersionDate() {
		return sofwareVersionDate;
	}
	
	// An update carries no HF firmware: neither the server's update list nor Ugi names one.
	public String getHfName() {
		return null;
	}
	
	public int getHfVersionMajor() {
		return 0;
	}
	
	public int getHfVersionMinor() {
		return 0;
	}
	
	public int getHfVersionBuild() {
		return 0;
	}
	
	UgiFirmwareUpdateInfo(Ugi ugi, String name, int protocol, String compatibility, String notes, Collection<Integer> readerSerialNumbers) {
		this.ugi = ugi;
		this.name = name;
		this.protocol = protocol;
		this.compatibilityString = compatibility;
		this.notes = notes;
		this.readerSerialNumbers = readerSerialNumbers;
		
		Object[] values = Jni.FirmwareCheckCompatibility(name, compatibility);
		// This local shadows the field and only decides whether the remaining array elements are
		// read; the field itself is set by updateCompatibility.
		Ugi.CompatibilityValues compatibilityValue = Ugi.CompatibilityValues.TABLE[(Integer)values[0]];
		// An INVALID result leaves every version at zero and the date null.
		if (compatibilityValue == Ugi.CompatibilityValues.INVALID) {
			softwareVersionMajor = 0;
			softwareVersionMinor = 0;
			softwareVersionBuild = 0;
			compatibilityMajor = 0;
			compatibilityMinor = 0;
			compatibilityBuild = 0;
			sofwareVersionDate = null;
		} else {
			softwareVersionMajor = (Integer)values[2];
			softwareVersionMinor = (Integer)values[3];
			softwareVersionBuild = (Integer)values[4];
			compatibilityMajor = (Integer)values[5];
			compatibilityMinor = (Integer)values[6];
			compatibilityBuild = (Integer)values[7];
		
			// Element 8 is a month-day-year string, read as midnight in the America/Denver time
			// zone.
			String dateString = (String)values[8];
			Date date;
			try {
				SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
				df.setTimeZone(TimeZone.getTimeZone("America/Denver"));
				date = df.parse(dateString);
			} catch (ParseException ex) {
				Log.e("DEBUG", "Can't parse firmware update date: " + dateString, ex);
				// An unparseable date is logged and replaced with the current time instead of
				// failing construction.
				date = new Date();
			}
			sofwareVersionDate = date;
		}
		
		// Must run last, since it reads ugi, name and compatibilityString.
		updateCompatibility();
	}
	
	void updateCompatibility() {
		// The serial-number check comes first and skips the native call, so a reader missing from
		// a non-null list is INCOMPATIBLE whatever the compatibility string says.
		if (readerSerialNumbers != null && !readerSerialNumbers.contains(ugi.getReaderSerialNumber())) {
			compatibilityValue = Ugi.CompatibilityValues.INCOMPATIBLE;
			return;
		}
		// The native check runs again on every call, so the verdict follows whatever it currently
		// returns.
		Object[] values = Jni.FirmwareCheckCompatibility(name, compatibilityString);
		int compatibilityIndex = (Integer)values[0];
		compatibilityValue =  Ugi.CompatibilityValues.TABLE[compatibilityIndex];
	}
	
	@Override
	public String toString() {
		return "UgiFirmwareUpdateInfo: " + name + ", " + protocol + ", " + notes + ", comnpatibility " + compatibilityString;
	}
}
